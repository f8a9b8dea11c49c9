/*
 * Collects procedures in append order and builds a composite that runs them in that order and
 * reverts the already run ones in reverse; each build copies the current list, so later appends do
 * not change composites already built.
 */
package com.e1c.chassis.gears.operation;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder for the {@link CompositeReversibleProcedure}.
 * 
 * @see CompositeReversibleProcedure
 */
public final class CompositeReversibleProcedureBuilder<C, E extends RuntimeException> {
	
	public CompositeReversibleProcedureBuilder(int capacity) {
		parts = new ArrayList<>(capacity);
	}
	
	public CompositeReversibleProcedureBuilder() {
		// The capacity of 3 is only a sizing hint; append still grows the list.
		parts = new ArrayList<>(3);
	}
		
	/**
	 * @return this builder.
	 */
	public CompositeReversibleProcedureBuilder<C,E> append(IReversibleProcedure<? super C, ? extends E> part) {
		
		parts.add(part);
		
		return this;
	}
	
	@SuppressWarnings("unchecked")
	public IReversibleProcedure<C, E> build() {
		
		// A generic array cannot be created directly, so a raw array is used, hence the unchecked
		// suppression; its exact size lets toArray fill it in place.
		IReversibleProcedure<? super C, ? extends E>[] parts = 
				new IReversibleProcedure[this.parts.size()];
		
		this.parts.toArray(parts);
		
		return new CompositeReversibleProcedure<>(parts);
	}
	
	private final List<IReversibleProcedure<? super C, ? extends E>> parts;
}

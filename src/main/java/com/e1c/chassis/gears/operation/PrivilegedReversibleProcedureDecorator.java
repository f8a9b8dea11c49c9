/*
 * Wraps a reversible procedure so both accept and revert run the target inside
 * AccessController.doPrivileged with the same stored AccessControlContext, each lambda returning
 * null to satisfy PrivilegedAction.
 */
package com.e1c.chassis.gears.operation;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

public final class PrivilegedReversibleProcedureDecorator<C, E extends RuntimeException> implements IReversibleProcedure<C, E> {

	public PrivilegedReversibleProcedureDecorator(IReversibleProcedure<? super C, ? extends E> target,
			AccessControlContext context) {
		this.decorated = target;
		this.context = context;
	}

	@Override
	public void accept(C arg) throws E {

		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			
			decorated.accept(arg);
			return null;
		}, context);
	}

	@Override
	public void revert() {
		// Exceptions thrown by the target's revert are not caught here and reach the caller, so
		// any logging depends on the target itself.
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			
			decorated.revert();
			return null;
		}, context);
	}

	private final IReversibleProcedure<? super C, ? extends E> decorated;
	private final AccessControlContext context;
	
}

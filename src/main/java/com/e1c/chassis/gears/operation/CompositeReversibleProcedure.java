package com.e1c.chassis.gears.operation;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A compound of {@link IReversibleProcedure} implementations.<br>
 * 
 * Each component procedure traced separately to know when it fails. All
 * components that were already executed will revert on request.
 * 
 * @see CompositeReversibleProcedureBuilder
 */
class CompositeReversibleProcedure<C, E extends RuntimeException> implements IReversibleProcedure<C, E> {
	
	CompositeReversibleProcedure(IReversibleProcedure<? super C, ? extends E>[] parts) {
		this.parts = parts;
	}
	
	@Override
	public void accept(C context) throws E {
		
		// index advances before each part runs, so a part that throws is counted and will itself
		// be reverted.
		while(index < parts.length) {
			parts[index++].accept(context);
		}
	}
	
	@Override
	public void revert() {

		// Reverts in reverse order of execution, and each part reverts even if an earlier revert
		// fails. index returns to 0, so a second revert does nothing.
		while(index > 0) {
			try {
				parts[--index].revert();
			} catch (Throwable e) {
				logger.warn(IMessagesList.Messages.failed_to_revert_part(), e);
			}
		}
	}

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final IReversibleProcedure<? super C, ? extends E>[] parts;
	private int index;

	@Localizable
	interface IMessagesList {

		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		@DefaultString("Failed to revert part.")
		String failed_to_revert_part();
	}
	
}

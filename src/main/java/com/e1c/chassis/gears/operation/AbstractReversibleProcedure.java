/*
 * Base for reversible procedures with final accept and revert: accept stores the context and sets
 * executed only after doExecute returns normally, and revert passes both to doRevert, logging and
 * swallowing anything it throws, so subclasses supply only the two hooks.
 */
package com.e1c.chassis.gears.operation;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractReversibleProcedure<C, E extends RuntimeException>
		implements IReversibleProcedure<C, E> {

	@Override
	public final void accept(C context) throws E {
		this.context = context;
		doExecute(context);
		executed = true;
	}

	@Override
	public final void revert() {
		try {
			// Called before accept, this gives doRevert a null context and executed false.
			doRevert(context, executed);
		} catch (Throwable e) {
			logger.warn(IMessagesList.Messages.failed_to_revert_procedure(), e);
		}
	}

	protected abstract void doExecute(C context) throws E;

	protected abstract void doRevert(C context, boolean executed);

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private C context;
	private boolean executed;

	@Localizable
	interface IMessagesList {

		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		@DefaultString("Failed to revert procedure.")
		String failed_to_revert_procedure();
	}
}

/*
 * Base for reversible functions: apply records the context, runs doExecute and only then sets
 * executed, so revert hands doRevert that same context plus whether execution completed, and any
 * Throwable from doRevert is logged as a warning rather than rethrown.
 */
package com.e1c.chassis.gears.operation;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractReversibleFunction<C, R> implements IReversibleFunction<C, R> {

	@Override
	public R apply(C context) {
		this.context = context;
		// If doExecute throws, context is already stored but executed stays false, so doRevert can
		// undo partial work.
		R result = doExecute(context);
		executed = true;
		return result;
	}

	@Override
	public void revert() {
		try {
			doRevert(context, executed);
		} catch (Throwable e) {
			logger.warn(IMessagesList.Messages.failed_to_revert_function(), e);
		}
	}

	protected abstract R doExecute(C context);

	protected abstract void doRevert(C context, boolean executed);

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private C context;
	private boolean executed;

	@Localizable
	interface IMessagesList {

		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		@DefaultString("Failed to revert function.")
		String failed_to_revert_function();
	}
}

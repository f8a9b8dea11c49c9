/*
 * Logs any exception that ends a thread at warn level, through the logger given at construction,
 * with a localized message naming the thread.
 */
package com.e1c.chassis.gears.concurrent;

import com.e1c.annotations.Nonnull;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import org.slf4j.Logger;

/** Exception handler that logs uncaught exceptions */
class LoggingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	@Nonnull
	private final Logger logger;

	/**
	 * Rejects a null logger at once, so uncaughtException never has to check for one.
	 */
	LoggingUncaughtExceptionHandler(@Nonnull Logger logger) {
		if (logger == null) {
			throw new IllegalArgumentException("logger must not be null");
		}
		this.logger = logger;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		// The throwable goes last so SLF4J records its stack trace with the message.
		logger.warn(IMessages.Messages.uncaught_exception_in_thread__0(thread.getName()), e);
	}

	@Localizable
	interface IMessages {

		IMessages Messages = LocalizableFactory.create(IMessages.class);

		@DefaultString("Uncaught exception in thread \"{0}\".")
		String uncaught_exception_in_thread__0(String threadName);
	}
}

/*
 * Runs a wrapped Runnable and then, even if it throws, clears the running thread's thread-local
 * map by setting Thread's private threadLocals field to null via reflection. The field is looked
 * up once, when the class loads, inside a privileged block; if it is absent, a warning is logged
 * and clearing is skipped on every run.
 */
package com.e1c.chassis.gears.concurrent;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ensures that ThreadLocalMap on thread will be cleaned (all
 * values will be dereferenced) after execution of the given runnable.
 */
class ThreadLocalRunnableDecorator implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(ThreadLocalRunnableDecorator.class);

	private static final String THREAD_LOCALS_FIELD_NAME = "threadLocals";

	/**
	 * The field stays null when Thread has no such field, and clearThreadLocals checks for that
	 * before each use.
	 */
	private static final Field THREAD_LOCALS_FIELD = AccessController.doPrivileged((PrivilegedAction<Field>) () -> {
		Field field = null;
		try {
			field = Thread.class.getDeclaredField(THREAD_LOCALS_FIELD_NAME);
			field.setAccessible(true);
		} catch (NoSuchFieldException e) {
			LOGGER.warn(IMessagesList.Messages.field__0__not_found(THREAD_LOCALS_FIELD_NAME), e);
		}
		return field;
	});

	private final Runnable delegate;

	/**
	 * Constructs a new <code>ThreadLocalRunnableDecorator</code> instance.
	 *
	 * @param delegate runnable to decorate.
	 */
	ThreadLocalRunnableDecorator(Runnable delegate) {
		this.delegate = delegate;
	}

	@Override
	public void run() {
		try {
			delegate.run();
		} finally {
			// Sits in finally so values set by the delegate are dropped even when it throws; its
			// exception still propagates afterward.
			clearThreadLocals();
		}
	}

	private void clearThreadLocals() {
		if (THREAD_LOCALS_FIELD != null) {
			try {
				// Clears only the current thread, which is the one that ran the delegate; a
				// failure here is logged, not rethrown.
				THREAD_LOCALS_FIELD.set(Thread.currentThread(), null);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				LOGGER.warn(IMessagesList.Messages.failed_to_clear_field__0(THREAD_LOCALS_FIELD_NAME), e);
			}
		}
	}

	@Localizable
	interface IMessagesList {

		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		@DefaultString("Failed to clear field \"{0}\".")
		String failed_to_clear_field__0(String fieldName);

		@DefaultString("Field \"{0}\" not found.")
		String field__0__not_found(String fieldName);
	}

}

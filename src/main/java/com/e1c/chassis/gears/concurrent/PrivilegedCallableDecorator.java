package com.e1c.chassis.gears.concurrent;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.Callable;

/**
 * Decorator over a Callable that performs its tasks with given AccessControlContext.
 */
public final class PrivilegedCallableDecorator<V> implements Callable<V> {

	private final Callable<V> decorated;
	private final AccessControlContext context;

	/**
	 * Constructor.
	 * @param decorated decorated Callable
	 * @param context decorated Callable should perform tasks with this AccessControlContext
	 */
	public PrivilegedCallableDecorator(Callable<V> decorated, AccessControlContext context) {
		this.decorated = decorated;
		this.context = context;
	}

	@Override
	public V call() throws Exception {
		try {
			// The method reference only adapts Callable to PrivilegedExceptionAction; the task
			// itself runs under the given context.
			return AccessController.doPrivileged((PrivilegedExceptionAction<V>) decorated::call, context);
		} catch (PrivilegedActionException e) {
			// Unwraps the checked exception, so callers see the task's own exception, not the
			// privileged wrapper.
			throw e.getException();
		}
	}

}

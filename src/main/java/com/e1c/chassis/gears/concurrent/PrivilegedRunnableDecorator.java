package com.e1c.chassis.gears.concurrent;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Decorator over a Runnable that performs its tasks with given AccessControlContext.
 */
public final class PrivilegedRunnableDecorator implements Runnable {

	private final Runnable decorated;
	private final AccessControlContext context;

	/**
	 * Constructor.
	 * @param decorated decorated Runnable
	 * @param context decorated Runnable should perform tasks with this AccessControlContext
	 */
	public PrivilegedRunnableDecorator(Runnable decorated, AccessControlContext context) {
		this.decorated = decorated;
		this.context = context;
	}

	@Override
	public void run() {
		// Runnable cannot throw checked exceptions, so the plain PrivilegedAction form is enough
		// and unchecked ones pass through as they are.
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> { decorated.run(); return null; }, context);
	}

}

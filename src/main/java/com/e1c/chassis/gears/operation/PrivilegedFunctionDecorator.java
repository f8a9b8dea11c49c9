/*
 * Wraps a function so each apply runs the target inside AccessController.doPrivileged with the
 * stored AccessControlContext, returning its result; unchecked exceptions from the target
 * propagate unchanged.
 */
package com.e1c.chassis.gears.operation;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.function.Function;

public final class PrivilegedFunctionDecorator<C, R> implements Function<C, R> {
	
	public PrivilegedFunctionDecorator(Function<? super C, R> target, AccessControlContext context) {
		this.decorated = target;
		this.context = context;
	}
	
	@Override
	public R apply(C arg) {
		return AccessController.doPrivileged((PrivilegedAction<R>) () -> decorated.apply(arg), context);
	}

	private final Function<? super C, R> decorated;
	private final AccessControlContext context;
}

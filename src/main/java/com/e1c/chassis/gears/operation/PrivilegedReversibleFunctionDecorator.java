/*
 * Wraps a reversible function so both apply and revert run the target inside
 * AccessController.doPrivileged with the same stored AccessControlContext.
 */
package com.e1c.chassis.gears.operation;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

public final class PrivilegedReversibleFunctionDecorator<C, R> implements IReversibleFunction<C, R> {
	
	public PrivilegedReversibleFunctionDecorator(IReversibleFunction<? super C, ? extends R> target,
			AccessControlContext context) {
		this.decorated = target;
		this.context = context;
	}

	@Override
	public R apply(C arg) {
		return AccessController.doPrivileged((PrivilegedAction<R>) () -> decorated.apply(arg), context);
	}

	@Override
	public void revert() {
		
		// Unlike the abstract base classes, nothing here catches failures, so an exception from
		// the target's revert reaches the caller.
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			
			decorated.revert();
			return null;
		}, context);
	}
	
	private final IReversibleFunction<? super C, ? extends R> decorated;
	private final AccessControlContext context;

}

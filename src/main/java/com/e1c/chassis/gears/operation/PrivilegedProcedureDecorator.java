/*
 * Wraps a procedure so each accept runs the target inside AccessController.doPrivileged with the
 * stored AccessControlContext.
 */
package com.e1c.chassis.gears.operation;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

public final class PrivilegedProcedureDecorator<C, E extends RuntimeException> 
        implements IProcedure<C, E> {
	
	public PrivilegedProcedureDecorator(IProcedure<? super C, ? extends E> target, AccessControlContext context) {
		this.decorated = target;
		this.context = context;
	}
	
	@Override
	public void accept(C arg) throws E {
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {	

			decorated.accept(arg);
			// PrivilegedAction must return a value, so null stands for Void; exceptions of type E
			// are unchecked and pass through doPrivileged as thrown.
			return null;
		}, context);
	}
	

	private final IProcedure<? super C, ? extends E> decorated;
	private final AccessControlContext context;
}

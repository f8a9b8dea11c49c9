/*
 * Continuation whose accept is fixed to throw only RuntimeException.
 */
package com.e1c.chassis.gears.operation;

public interface IContinuation<R> extends IProcedure<R, RuntimeException> {

	@Override
	void accept(R arg);
}

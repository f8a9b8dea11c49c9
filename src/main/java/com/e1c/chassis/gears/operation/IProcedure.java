/*
 * A Consumer whose accept may declare a caller-chosen unchecked exception type.
 */
package com.e1c.chassis.gears.operation;

import java.util.function.Consumer;

@FunctionalInterface
public interface IProcedure<C, E extends RuntimeException> extends Consumer<C> {
	
    @Override
	void accept(C context) throws E;
}

package com.e1c.chassis.gears.operation;

/**
 * Procedure that might be reverted if failed due to some reason.<br>
 * Let's say a <i>context</i> consists of some <i>attributes</i> that might be
 * edited in the execution process. So, the <i>attributes</i> might be preserved
 * before execution and qrestored if something failed. Otherwise it's on caller
 * to hold an integrity
 */
public interface IReversibleProcedure<C, E extends RuntimeException>
		extends IProcedure<C, E>, IReversible {

}

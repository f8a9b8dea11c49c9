package com.e1c.chassis.gears.operation;

/**
 * Action that might be reverted if failed. 
 */
public interface IReversible {
	
	/**
	 * Undoes the effects of an earlier execution; the abstract implementations here never throw
	 * from it.
	 */
	void revert();
	
}

package com.e1c.chassis.gears.process;

import com.e1c.annotations.Nonnull;

import net.jcip.annotations.ThreadSafe;

/**
 * Entry point for the three executor builders; each call returns a fresh builder, since builders
 * are not thread-safe.
 */
@ThreadSafe
public interface IProcessExecutorsFactory
{
    /**
     * Creates builder for {@link IRoutineExecutor} components used by default,
     * i.e., for executing the command and waiting for its completion.
     */
    @Nonnull
    IRoutineExecutor.IRoutineExecutorBuilder routineExecutorBuilder();

    /**
     * Creates builder for process components is used to run processes with lower level
     * synchronous control.
     */
    @Nonnull
    IProcessExecutor.IProcessExecutorBuilder processExecutorBuilder();

    /**
     * Creates builder for process components is used to run processes with lower level
     * asynchronous control.
     */
    @Nonnull
    IAsyncProcessExecutor.IAsyncProcessExecutorBuilder asyncProcessExecutorBuilder();

}

/*
 * Hands out builders for the three executor kinds by delegating to the static builder() methods of
 * RoutineExecutor and ProcessExecutor; it keeps no state of its own.
 */
package com.e1c.chassis.gears.process.executors;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.gears.process.IAsyncProcessExecutor;
import com.e1c.chassis.gears.process.IProcessExecutor;
import com.e1c.chassis.gears.process.IProcessExecutorsFactory;
import com.e1c.chassis.gears.process.IRoutineExecutor;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class ProcessExecutorsFactory
    implements IProcessExecutorsFactory
{
    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public IRoutineExecutor.IRoutineExecutorBuilder routineExecutorBuilder()
    {
        return RoutineExecutor.builder();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public IProcessExecutor.IProcessExecutorBuilder processExecutorBuilder()
    {
        return ProcessExecutor.builder();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public IAsyncProcessExecutor.IAsyncProcessExecutorBuilder asyncProcessExecutorBuilder()
    {
        // Same call as processExecutorBuilder, so the builder ProcessExecutor.builder() returns
        // must implement both the synchronous and asynchronous builder interfaces.
        return ProcessExecutor.builder();
    }
}

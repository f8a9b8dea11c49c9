package com.e1c.chassis.gears.concurrent;

import com.e1c.chassis.gears.operation.PrivilegedFunctionDecorator;

import java.security.AccessControlContext;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;

/** Template for locks; all that it should perform is to lock / unlock a lock object. */
public final class LockTemplate {

    /** A lock to lock/unlock during execution. */
    private final Lock lock;

    /** An access control context within which an execution of a specified {@code Function} will be wrapped by. */
    private final AccessControlContext context;

    /**
     * Constructs a new template for a specified lock.
     *
     * @param lock a lock to lock/unlock during the template execution
     */
    public LockTemplate(Lock lock) {
        // Without a context the function runs directly under the lock.
        this(lock, null);
    }

    /**
     * Constructs a new template for a specified lock.
     *
     * @param lock a lock to lock/unlock during the template execution
     * @param context an access control context within which an execution of a specified {@code Function} will be
     * wrapped by
     */
    public LockTemplate(Lock lock, AccessControlContext context) {
        this.lock = lock;
        this.context = context;
    }

    /**
     * Runs specified {@code Function} within a lock.
     *
     * @param function a {@code Function} to run
     * @param <R> a type of result of a lock
     *
     * @return a result of calculations a specified {@code Function}
     */
    public <R> R execute(Function<Void, R> function) {
        if (context != null) {
            // The lock is held outside the privileged wrapper, so acquisition does not depend on
            // the given context.
            return doExecute(new PrivilegedFunctionDecorator<>(function, context));
        } else {
            return doExecute(function);
        }
    }

    private <R> R doExecute(Function<?, R> function) {
        // lock is taken before try so that a failure to acquire does not reach unlock in finally.
        lock.lock();
        try {
            // The function always receives null as its argument.
            return function.apply(null);
        } finally {
            lock.unlock();
        }
    }

}

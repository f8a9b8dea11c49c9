package com.e1c.chassis.gears.concurrent;

import java.security.AccessControlContext;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.function.Function;

/**
 * Template for executing {@code Function<V, R>} with read and write locks wrapped around it. Guarantees that lock will
 * be released (unless thread is killed).
 */
public final class ReadWriteLockTemplate {

    private final LockTemplate readLockTemplate;
    private final LockTemplate writeLockTemplate;

    /**
     * Constructor. Constructs read lock and write lock using readWriteLock.
     * @param readWriteLock lock for which ReadWriteLockTemplate should be built.
     */
    public ReadWriteLockTemplate(ReadWriteLock readWriteLock) {
        // Both templates share one ReadWriteLock, so reads run in parallel but exclude writes.
        readLockTemplate = new LockTemplate(readWriteLock.readLock());
        writeLockTemplate = new LockTemplate(readWriteLock.writeLock());
    }

    /**
     * Constructor. Constructs read lock and write lock using readWriteLock. Locks should acquire and release
     * using designated AccessControlContext.
     * @param readWriteLock lock for which ReadWriteLockTemplate should be built.
     * @param context locks controlled by ReadWriteLockTemplate should acquire/release with this context
     */
    public ReadWriteLockTemplate(ReadWriteLock readWriteLock, AccessControlContext context) {
        // Both templates get the same context for acquiring and releasing their locks.
        readLockTemplate = new LockTemplate(readWriteLock.readLock(), context);
        writeLockTemplate = new LockTemplate(readWriteLock.writeLock(), context);
    }

    /**
     * Executes Function with read lock.
     * @param function function to execute with read lock
     * @param <R> return type
     * @return function result
     */
    public <R> R executeWithReadLock(Function<Void, R> function) {
        // The Function receives a Void argument, so it should ignore its input and only produce R.
        return readLockTemplate.execute(function);
    }

    /**
     * Executes Function with write lock.
     * @param function function to execute with write lock
     * @param <R> return type
     * @return function result
     */
    public <R> R executeWithWriteLock(Function<Void, R> function) {
        // While held, the write lock excludes all readers and other writers of the same
        // ReadWriteLock.
        return writeLockTemplate.execute(function);
    }

}

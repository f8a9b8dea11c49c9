/*
 * Checks that ReadWriteLockTemplate runs functions under the read or write half of the lock it
 * wraps. A write function keeps other threads from the write lock and releases it even when the
 * function throws. Read functions on two threads hold the lock at the same time.
 */
package com.e1c.chassis.gears.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.junit.jupiter.api.Test;

class ReadWriteLockTemplateTest {

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private final ReadWriteLockTemplate template = new ReadWriteLockTemplate(lock);

    /**
     * Probes from a pool thread because the lock is reentrant: tryLock from the thread already
     * holding it would succeed and hide the exclusion. A successful probe unlocks at once, so it
     * leaves the lock as it found it.
     */
    private boolean writeLockFreeForAnotherThread() {
        return CompletableFuture.supplyAsync(() -> {
            boolean taken = lock.writeLock().tryLock();
            if (taken) {
                lock.writeLock().unlock();
            }
            return taken;
        }).join();
    }

    @Test
    void writeFunctionExcludesOthersAndReleasesAfterAThrow() {
        assertEquals("excluded", template.executeWithWriteLock(
                none -> writeLockFreeForAnotherThread() ? "shared" : "excluded"));
        assertThrows(IllegalStateException.class, () -> template.executeWithWriteLock(none -> {
            throw new IllegalStateException("thrown under the lock");
        }));
        // Had the throw left the write lock held, this probe would fail.
        assertTrue(writeLockFreeForAnotherThread());
    }

    @Test
    void readFunctionsShareTheLock() throws Exception {
        CountDownLatch firstHolds = new CountDownLatch(1);
        CountDownLatch secondHolds = new CountDownLatch(1);
        CompletableFuture<Boolean> first = CompletableFuture.supplyAsync(() -> template.executeWithReadLock(none -> {
            firstHolds.countDown();
            return await(secondHolds);
        }));
        // From here the first thread holds the read lock and waits on secondHolds, so the lock
        // stays held until the main thread counts down.
        assertTrue(firstHolds.await(10, TimeUnit.SECONDS));
        assertFalse(writeLockFreeForAnotherThread());
        // The main thread takes the read lock while the first still holds it. If read functions
        // excluded each other, this would wait until the first thread's latch wait timed out after
        // 10 seconds, and first would then complete with false.
        template.executeWithReadLock(none -> {
            secondHolds.countDown();
            return null;
        });
        assertTrue(first.get(10, TimeUnit.SECONDS));
    }

    /**
     * Turns InterruptedException into an unchecked exception because the lambda passed to
     * executeWithReadLock cannot throw a checked one.
     */
    private static boolean await(CountDownLatch latch) {
        try {
            return latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}

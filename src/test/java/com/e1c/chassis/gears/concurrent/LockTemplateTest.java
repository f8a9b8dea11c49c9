/*
 * Checks that LockTemplate runs a function while the current thread holds the lock, returns its
 * result, and frees the lock afterwards, including when the function throws.
 */
package com.e1c.chassis.gears.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.AccessController;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;

class LockTemplateTest {

    private final ReentrantLock lock = new ReentrantLock();

    @Test
    void functionRunsUnderTheLock() {
        assertEquals("held", new LockTemplate(lock).execute(none -> lock.isHeldByCurrentThread() ? "held" : "free"));
        // isLocked is false afterwards, so the template releases the lock it acquired.
        assertFalse(lock.isLocked());
    }

    @SuppressWarnings("removal")
    @Test
    void lockIsFreeAfterAThrow() {
        LockTemplate template = new LockTemplate(lock, AccessController.getContext());
        assertEquals(Boolean.TRUE, template.<Boolean>execute(none -> lock.isHeldByCurrentThread()));
        // The exception passes through with its own type before the lock is checked.
        assertThrows(IllegalStateException.class, () -> template.execute(none -> {
            throw new IllegalStateException("thrown under the lock");
        }));
        assertFalse(lock.isLocked());
    }
}

/*
 * Checks that the privileged callable and runnable decorators run their target under a given
 * access control context and pass its outcome through unchanged.
 */
package com.e1c.chassis.gears.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/**
 * AccessController and AccessControlContext are deprecated for removal, so using them would
 * otherwise raise warnings.
 */
@SuppressWarnings("removal")
class PrivilegedDecoratorsTest {

    /**
     * The calling thread's current context. The decorators need one to run under, and these tests
     * only check that the target runs.
     */
    private final AccessControlContext context = AccessController.getContext();

    @Test
    void callableRunsAndItsOwnExceptionComesOut() throws Exception {
        assertEquals("result", new PrivilegedCallableDecorator<>(() -> "result", context).call());

        IOException thrown = new IOException("checked");
        // assertSame shows that the checked exception comes out as the very object thrown, not
        // wrapped in another exception.
        assertSame(thrown, assertThrows(IOException.class, () -> new PrivilegedCallableDecorator<String>(() -> {
            throw thrown;
        }, context).call()));
    }

    @Test
    void runnableRuns() {
        AtomicBoolean ran = new AtomicBoolean();
        new PrivilegedRunnableDecorator(() -> ran.set(true), context).run();
        assertTrue(ran.get());
    }
}

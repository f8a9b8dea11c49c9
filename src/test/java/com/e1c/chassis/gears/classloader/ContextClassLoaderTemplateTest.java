/*
 * Checks that ContextClassLoaderTemplate gives a function its loader and sets that loader as the
 * thread's context loader while the function runs. It also checks that the function's result is
 * returned and that the caller's loader is put back, including when the function throws.
 */
package com.e1c.chassis.gears.classloader;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;

import org.junit.jupiter.api.Test;

class ContextClassLoaderTemplateTest {

    /**
     * A fresh loader with no URLs, used so that identity checks can tell it apart from the
     * caller's loader.
     */
    private final ClassLoader loader = new URLClassLoader(new URL[0], null);

    @Test
    void functionSeesTheLoaderAndTheCallersComesBack() {
        ClassLoader callers = Thread.currentThread().getContextClassLoader();
        ClassLoader seen = new ContextClassLoaderTemplate(loader).execute(given -> {
            assertSame(loader, given);
            return Thread.currentThread().getContextClassLoader();
        });
        assertSame(loader, seen);
        assertSame(callers, Thread.currentThread().getContextClassLoader());
    }

    @SuppressWarnings("removal")
    @Test
    void callersLoaderComesBackAfterAThrow() {
        ClassLoader callers = Thread.currentThread().getContextClassLoader();
        ContextClassLoaderTemplate template = new ContextClassLoaderTemplate(loader, AccessController.getContext());
        assertSame(loader, template.execute(given -> Thread.currentThread().getContextClassLoader()));
        // The function's exception reaches the caller with its own type.
        assertThrows(IllegalStateException.class, () -> template.execute(given -> {
            throw new IllegalStateException("thrown with the loader set");
        }));
        assertSame(callers, Thread.currentThread().getContextClassLoader());
    }
}

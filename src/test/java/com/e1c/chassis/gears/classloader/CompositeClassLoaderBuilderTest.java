/*
 * Checks that a built composite loader searches its parts in append order, with the first part
 * that has a class supplying it, and that it gathers resources from all parts.
 */
package com.e1c.chassis.gears.classloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class CompositeClassLoaderBuilderTest {

    private final ClassLoader own = getClass().getClassLoader();

    @Test
    void findsWhatOnlyTheSecondPartHas() throws Exception {
        // This part has no URLs and no parent, so it finds nothing beyond bootstrap classes and
        // every lookup falls through to own.
        ClassLoader empty = new URLClassLoader(new URL[0], null);
        ClassLoader composite = new CompositeClassLoaderBuilder().append(empty).append(own).build();

        assertSame(getClass(), composite.loadClass(getClass().getName()));
        assertNotNull(composite.getResource("hosts"));
        assertThrows(ClassNotFoundException.class, () -> composite.loadClass("no.such.Clazz"));
    }

    @Test
    void firstPartThatHasTheClassWins() throws Exception {
        URL testClasses = getClass().getProtectionDomain().getCodeSource().getLocation();
        // Loads the test classes again from their own location with no parent, so it defines a
        // second copy of this class.
        try (URLClassLoader copy = new URLClassLoader(new URL[] {testClasses}, null)) {
            ClassLoader composite = new CompositeClassLoaderBuilder(2).append(copy).append(own).build();

            assertSame(copy, composite.loadClass(getClass().getName()).getClassLoader());
            int inParts = Collections.list(copy.getResources("hosts")).size()
                    + Collections.list(own.getResources("hosts")).size();
            // getResources collects from every part rather than stopping at the first, so the
            // counts add up.
            assertEquals(inParts, Collections.list(composite.getResources("hosts")).size());
        }
    }
}

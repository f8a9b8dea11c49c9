/*
 * Checks the threads DefaultThreadFactory makes through its builder and its constructors. It
 * covers names numbered from a start value, daemon status, priority, context class loader and
 * uncaught exception handler, and checks that out-of-range settings are rejected.
 */
package com.e1c.chassis.gears.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;

class DefaultThreadFactoryTest {

    private static final Duration WAIT = Duration.ofSeconds(10);

    /**
     * An empty loader whose only use is to be recognised by identity on the threads made.
     */
    private final ClassLoader loader = new URLClassLoader(new URL[0], null);

    @Test
    void namedFactoryMakesNumberedDaemonThreads() {
        DefaultThreadFactory factory = DefaultThreadFactory.named("io").build();
        Thread first = factory.newThread(() -> { });
        Thread second = factory.newThread(() -> { });

        // Names are the prefix, a hyphen and a counter that starts at 0 and grows with each
        // thread; threads are daemons with normal priority unless told otherwise.
        assertEquals("io-0", first.getName());
        assertEquals("io-1", second.getName());
        assertTrue(first.isDaemon());
        assertEquals(Thread.NORM_PRIORITY, first.getPriority());
    }

    @Test
    void builderSettingsReachTheThreads() {
        Thread thread = DefaultThreadFactory.named(5, "w").nonDaemon().maxPriority().contextClassLoader(loader)
                .build().newThread(() -> { });

        // named(5, "w") starts the counter at 5.
        assertEquals("w-5", thread.getName());
        assertFalse(thread.isDaemon());
        assertEquals(Thread.MAX_PRIORITY, thread.getPriority());
        assertSame(loader, thread.getContextClassLoader());
    }

    @Test
    void uncaughtExceptionGoesToTheHandler() throws Exception {
        Promise<Throwable> caught = new Promise<>();
        RuntimeException thrown = new RuntimeException("uncaught");
        Thread failing = DefaultThreadFactory.named("h").uncaughtExceptionHandler((t, e) -> caught.accept(e))
                .build().newThread(() -> {
                    throw thrown;
                });
        failing.start();
        assertSame(thrown, caught.claim(WAIT));
    }

    @Test
    void uncaughtExceptionIsLoggedByDefaultAndOthersGoOn() throws Exception {
        DefaultThreadFactory factory = DefaultThreadFactory.named("d").build();
        Thread failing = factory.newThread(() -> {
            throw new IllegalStateException("uncaught");
        });
        // Without a handler of its own, a thread gets the logging handler, so an uncaught
        // exception ends only that thread.
        assertInstanceOf(LoggingUncaughtExceptionHandler.class, failing.getUncaughtExceptionHandler());
        failing.start();
        failing.join(WAIT.toMillis());
        assertFalse(failing.isAlive());

        Promise<String> next = new Promise<>();
        factory.newThread(() -> next.accept(Thread.currentThread().getName())).start();
        // d-1, not d-0, since the failed thread used up the first number.
        assertEquals("d-1", next.claim(WAIT));

        List<Object> warned = new CopyOnWriteArrayList<>();
        // A Logger proxy that keeps the arguments of every warn call and ignores all other calls.
        Logger logger = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] {Logger.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("warn")) {
                        warned.addAll(List.of(args));
                    }
                    return null;
                });
        RuntimeException thrown = new RuntimeException("uncaught");
        new LoggingUncaughtExceptionHandler(logger).uncaughtException(failing, thrown);
        // The warning names the thread in quotes and passes the throwable as a separate argument.
        assertEquals(List.of("Uncaught exception in thread \"d-0\".", thrown), warned);
    }

    @Test
    void invalidSettingsAreRejected() {
        // Priorities must lie in Thread's range of 1 to 10, so 0 and 11 both fail.
        assertThrows(IllegalArgumentException.class, () -> DefaultThreadFactory.named("p").priority(0));
        assertThrows(IllegalArgumentException.class, () -> DefaultThreadFactory.named("p").priority(11));
        // A null or blank prefix fails, and so does a negative start number.
        assertThrows(IllegalArgumentException.class, () -> DefaultThreadFactory.named((String) null));
        assertThrows(IllegalArgumentException.class, () -> DefaultThreadFactory.named(" "));
        assertThrows(IllegalArgumentException.class, () -> DefaultThreadFactory.named(-1, "p"));
        // The constructors check the priority the same way the builder does.
        assertThrows(IllegalArgumentException.class, () -> new DefaultThreadFactory("p", loader, "log", 11));
    }

    @Test
    void constructorsMakeTheSameKindOfThreads() {
        Thread plain = new DefaultThreadFactory("plain").newThread(() -> { });
        assertEquals("plain-0", plain.getName());
        assertTrue(plain.isDaemon());

        // The boolean argument turns daemon status off.
        assertFalse(new DefaultThreadFactory("user", false).newThread(() -> { }).isDaemon());

        Thread withLoader = new DefaultThreadFactory("cl", loader).newThread(() -> { });
        assertSame(loader, withLoader.getContextClassLoader());
        // A loader given to the constructor does not replace the default logging handler.
        assertInstanceOf(LoggingUncaughtExceptionHandler.class, withLoader.getUncaughtExceptionHandler());

        Thread full = new DefaultThreadFactory("full", loader, "log", Thread.MIN_PRIORITY, false)
                .newThread(() -> { });
        assertEquals("full-0", full.getName());
        assertEquals(Thread.MIN_PRIORITY, full.getPriority());
        assertFalse(full.isDaemon());
    }
}

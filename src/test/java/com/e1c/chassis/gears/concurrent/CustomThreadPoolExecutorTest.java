/*
 * Runs a one-thread pool and checks four things. A command runs under the context class loader of
 * the thread that submitted it, and a command's exception does not cost the worker thread. Thread
 * locals set by one command are gone for the next, and the worker gets its own loader back at the
 * end.
 */
package com.e1c.chassis.gears.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class CustomThreadPoolExecutorTest {

    @Test
    void commandRunsWithSubmitterLoaderAndLeavesWorkerClean() throws Exception {
        ClassLoader workerLoader = new URLClassLoader(new URL[0], null);
        ClassLoader submitterLoader = new URLClassLoader(new URL[0], null);
        Promise<ClassLoader> workerLoaderAtEnd = new Promise<>();
        CustomThreadPoolExecutor pool = new CustomThreadPoolExecutor(1, 1, Duration.ofSeconds(1),
                new LinkedBlockingQueue<>(), runnable -> {
                    Thread worker = new Thread(() -> {
                        runnable.run();
                        workerLoaderAtEnd.accept(Thread.currentThread().getContextClassLoader());
                    });
                    worker.setContextClassLoader(workerLoader);
                    return worker;
                });
        ThreadLocal<String> local = new ThreadLocal<>();
        AtomicReference<ClassLoader> seen = new AtomicReference<>();
        AtomicReference<String> localSeenByNext = new AtomicReference<>("not run");
        Promise<Thread> first = new Promise<>();
        Promise<Thread> next = new Promise<>();

        ClassLoader callers = Thread.currentThread().getContextClassLoader();
        // The submitting thread's loader is swapped only around this execute call, so the command
        // can only have seen submitterLoader through the pool.
        Thread.currentThread().setContextClassLoader(submitterLoader);
        try {
            pool.execute(() -> {
                seen.set(Thread.currentThread().getContextClassLoader());
                local.set("left behind");
                first.accept(Thread.currentThread());
                throw new IllegalStateException("thrown by a command");
            });
        } finally {
            Thread.currentThread().setContextClassLoader(callers);
        }
        pool.execute(() -> {
            localSeenByNext.set(local.get());
            next.accept(Thread.currentThread());
        });

        // Both commands ran on one thread, so the throw did not replace the worker.
        assertSame(first.claim(Duration.ofSeconds(10)), next.claim(Duration.ofSeconds(10)));
        assertSame(submitterLoader, seen.get());
        // null shows that the value the first command left in the thread local was cleared before
        // the next command ran.
        assertNull(localSeenByNext.get());
        pool.shutdown();
        assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
        assertSame(workerLoader, workerLoaderAtEnd.claim(Duration.ofSeconds(10)));
        // The throwing command counts as completed too.
        assertEquals(2, pool.getCompletedTaskCount());
    }
}

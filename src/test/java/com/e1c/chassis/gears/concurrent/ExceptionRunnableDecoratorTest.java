/*
 * Checks that ExceptionRunnableDecorator catches what its runnable throws, passes it to logProblem
 * and returns normally.
 */
package com.e1c.chassis.gears.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExceptionRunnableDecoratorTest {

    @Test
    void throwIsPassedToLogProblemAndNotRethrown() {
        List<Throwable> logged = new ArrayList<>();
        RuntimeException thrown = new RuntimeException("from the job");
        new ExceptionRunnableDecorator(() -> {
            throw thrown;
        }) {
            // Overridden to capture the throwable instead of logging it, so the test can check
            // that exactly one was passed.
            @Override
            protected void logProblem(Throwable th) {
                logged.add(th);
            }
        }.run();
        assertEquals(1, logged.size());
        assertSame(thrown, logged.get(0));

        // This run uses the default logProblem; the test passes only if the exception doesn't
        // escape.
        new ExceptionRunnableDecorator(() -> {
            throw new IllegalStateException("logged by default");
        }, "a.logger").run();
    }
}

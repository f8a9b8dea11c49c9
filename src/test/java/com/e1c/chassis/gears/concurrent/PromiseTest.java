/*
 * Checks Promise as a one-slot handoff and PromiseUtil on top of it. A value accepted on one
 * thread is returned by a blocking claim on another thread. A timed claim fails when nothing
 * arrives. claimAndCheck unwraps an Either result or throws its failure.
 */
package com.e1c.chassis.gears.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.gears.operation.Either;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class PromiseTest {

    @Test
    void claimReturnsWhatAnotherThreadAccepts() throws Exception {
        Promise<String> promise = new Promise<>();
        assertFalse(promise.isFulfilled());
        // runAsync accepts on a pool thread, so claim has to block until that accept happens
        // rather than read the slot at once.
        CompletableFuture.runAsync(() -> promise.accept("value"));
        assertEquals("value", promise.claim());
        assertTrue(promise.isFulfilled());

        Promise<String> empty = new Promise<>();
        // Accepting null still fulfils the promise: the timed claim returns null instead of timing
        // out, so fulfilment is tracked apart from the value.
        CompletableFuture.runAsync(() -> empty.accept(null));
        assertNull(empty.claim(Duration.ofSeconds(10)));
    }

    @Test
    void claimTimesOutWhenNothingIsAccepted() {
        TimeoutException e = assertThrows(TimeoutException.class,
                () -> new Promise<String>().claim(Duration.ofMillis(10)));
        // The exact message is asserted, so changing its wording breaks this check.
        assertEquals("Failed to claim, timeout has expired.", e.getMessage());
    }

    @Test
    void claimAndCheckReturnsLeftAndThrowsRight() throws Exception {
        Promise<Either<String, IOException>> ok = new Promise<>();
        ok.accept(Either.fromLeft("result"));
        // Left carries the result and is returned. Right carries the failure, and claimAndCheck
        // throws that same IOException object, with or without a timeout.
        assertEquals("result", PromiseUtil.claimAndCheck(ok));

        IOException failure = new IOException("failure");
        Promise<Either<String, IOException>> failed = new Promise<>();
        failed.accept(Either.fromRight(failure));
        assertSame(failure, assertThrows(IOException.class, () -> PromiseUtil.claimAndCheck(failed)));
        assertSame(failure,
                assertThrows(IOException.class, () -> PromiseUtil.claimAndCheck(failed, Duration.ofSeconds(1))));
    }
}

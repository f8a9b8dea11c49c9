/*
 * Tests Deadline, which compares elapsed time on a StopWatch with a timeout: the factory methods
 * that take a timeout, and a deadline on a scripted clock traced through remaining time and the
 * missed state.
 */
package com.e1c.chassis.gears.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DeadlineTest {

    @Test
    void zeroTimeoutLeavesNothing() {
        // A zero timeout leaves zero; for one hour the remaining minutes lie between 1 and 60
        // because some time may pass before the read.
        assertEquals(0, Deadline.newTimeoutInstance(0, TimeUnit.MILLISECONDS).getRemainingTime(TimeUnit.NANOSECONDS));
        long remaining = Deadline.newTimeoutInstance(Duration.ofHours(1)).getRemainingTime(ChronoUnit.MINUTES);
        assertTrue(remaining > 0 && remaining <= 60);
    }

    @Test
    void remainingTimeFallsToZeroAndThenTheDeadlineIsMissed() {
        // Each call reads one tick: start reads 0, then 40 gives 100 - 40 = 60 remaining and not
        // missed, 100 gives 0 and still not missed, and 150 gives 0 and missed, so the deadline
        // counts as missed only once elapsed time exceeds the timeout, not when it equals it.
        StopWatch watch = StopWatchTest.ticking(StopWatch.newNanosInstance(), 0, 40, 40, 100, 100, 150, 150).start();
        Deadline deadline = new Deadline(100, watch);
        assertEquals(60, deadline.getRemainingTime(TimeUnit.NANOSECONDS));
        assertFalse(deadline.isMissed());
        assertEquals(0, deadline.getRemainingTime(TimeUnit.NANOSECONDS));
        assertFalse(deadline.isMissed());
        assertEquals(0, deadline.getRemainingTime(TimeUnit.NANOSECONDS));
        assertTrue(deadline.isMissed());
    }

    @Test
    void negativeTimeoutIsRejected() {
        // A negative timeout throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Deadline.newTimeoutInstance(-1, TimeUnit.SECONDS));
    }
}

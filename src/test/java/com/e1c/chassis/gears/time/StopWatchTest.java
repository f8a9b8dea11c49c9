/*
 * Tests StopWatch by swapping its clock for ticking, which hands out fixed readings, so elapsed
 * times, state checks and odd clock values can be asserted exactly; DeadlineTest uses ticking too.
 */
package com.e1c.chassis.gears.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class StopWatchTest {

    /** A watch whose clock reads the given values one after another. */
    static StopWatch ticking(StopWatch watch, long... ticks) {
        // The counter sits in a one-element array because a lambda can capture only effectively
        // final locals; each clock read returns the next tick, and reading past the last one
        // throws ArrayIndexOutOfBoundsException.
        int[] next = {0};
        watch.setTicker(() -> ticks[next[0]++]);
        return watch;
    }

    @Test
    void stopBeforeStartIsRejected() {
        assertThrows(IllegalStateException.class, () -> StopWatch.newMillisInstance().stop());
    }

    @Test
    void measuresInTheChosenUnitAndRestarts() {
        // Start reads 1,000,000 ns, so the read at 2,000,000 gives 1,000 µs; stop at 3,500,000
        // gives 2,500,000 ns, which comes out as 2 in the watch's milliseconds, truncated.
        StopWatch watch = ticking(StopWatch.newMillisInstance(), 1_000_000, 2_000_000, 3_500_000, 10_000_000,
                10_000_500);
        watch.start();
        assertTrue(watch.isRunning());
        assertEquals(1_000, watch.getElapsed(TimeUnit.MICROSECONDS));
        assertEquals(2, watch.stop());
        assertFalse(watch.isRunning());
        // After stop, elapsed queries use the stored interval and read no tick, which is why the
        // restart below still gets 10,000,000.
        assertEquals(2_500, watch.getElapsed(ChronoUnit.MICROS));
        assertEquals(2, watch.getElapsed());

        // A stopped watch starts again from a new reading, so 10,000,500 - 10,000,000 = 500 ns;
        // starting a running watch throws.
        watch.start();
        assertEquals(500, watch.getElapsed(TimeUnit.NANOSECONDS));
        assertThrows(IllegalStateException.class, watch::start);
    }

    @Test
    void misuseIsRejected() {
        // Reading elapsed time before start, creating with a null unit and stopping twice are each
        // rejected.
        assertThrows(IllegalStateException.class, () -> StopWatch.newSecondsInstance().getElapsed());
        assertThrows(IllegalArgumentException.class, () -> StopWatch.newInstance((TimeUnit) null));
        StopWatch stopped = StopWatch.newStartedInstance(ChronoUnit.MILLIS);
        stopped.stop();
        assertThrows(IllegalStateException.class, stopped::stop);
    }

    @Test
    void toleratesOddClockReadings() {
        // A clock that goes back, from 100 to 50, gives 0 rather than a negative interval.
        assertEquals(0, ticking(StopWatch.newNanosInstance(), 100, 50).start().stop());
        // Passing the long overflow from Long.MAX_VALUE - 1 to Long.MIN_VALUE counts as the
        // wrapped difference of 2 ns.
        assertEquals(2, ticking(StopWatch.newNanosInstance(), Long.MAX_VALUE - 1, Long.MIN_VALUE).start().stop());
        assertEquals(20, ticking(StopWatch.newNanosInstance(), -10, 10).start().stop());
        // From -10 to Long.MAX_VALUE the interval does not fit in a long, and the millisecond
        // watch returns Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE,
                ticking(StopWatch.newMillisInstance(), -10, Long.MAX_VALUE).start().stop());
    }
}

/*
 * Tests Durations, which converts between text such as "2500 ms" and java.time.Duration, formats a
 * duration in a chosen unit, finds the coarsest unit that divides a duration exactly and counts
 * nanoseconds exactly as a BigInteger.
 */
package com.e1c.chassis.gears.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DurationsTest {

    @Test
    void parsesMilliseconds() {
        assertEquals(Duration.ofMillis(2500), Durations.fromString("2500 ms"));
    }

    @Test
    void parsesEveryUnitWordInAnyCase() {
        // Unit words match in any case, with or without a space before them; mcs means
        // microseconds, so 7 mcs is 7,000 ns.
        assertEquals(Duration.ofDays(1), Durations.fromString("1 d"));
        assertEquals(Duration.ofDays(2), Durations.fromString("2 Days"));
        assertEquals(Duration.ofHours(3), Durations.fromString("3H"));
        assertEquals(Duration.ofMinutes(4), Durations.fromString("4 MIN"));
        assertEquals(Duration.ofSeconds(5), Durations.fromString("5 seconds"));
        assertEquals(Duration.ofMillis(6), Durations.fromString("6 Millis"));
        assertEquals(Duration.ofNanos(7_000), Durations.fromString("7 mcs"));
        assertEquals(Duration.ofNanos(8), Durations.fromString("8 NANOSECONDS"));
        // A nanosecond count above one second is split: 3000000005 ns is 3 s plus 5 ns.
        assertEquals(Duration.ofSeconds(3, 5), Durations.fromString("3000000005 ns"));
    }

    @Test
    void rejectsBadInput() {
        // A negative number, an unknown unit word, a missing number and a missing unit are all
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> Durations.fromString("-5 s"));
        assertThrows(IllegalArgumentException.class, () -> Durations.fromString("5 weeks"));
        assertThrows(IllegalArgumentException.class, () -> Durations.fromString("ms"));
        assertThrows(IllegalArgumentException.class, () -> Durations.fromString("5"));
    }

    @Test
    void toStringTruncatesToTheUnitAndReadsBack() {
        // 5401 s plus 1.5 ms, that is 1 h 30 min 1.0015 s.
        Duration duration = Duration.ofSeconds(5401, 1_500_000);
        // 90 minutes in hours truncates to 1 h.
        assertEquals("1 h", Durations.toString(Duration.ofMinutes(90), TimeUnit.HOURS));
        // 5401 s is 5,401,000 ms, and the whole 1 ms of the 1.5 ms fraction gives 5401001.
        assertEquals("5401001 ms", Durations.toString(duration, ChronoUnit.MILLIS));
        // For every TimeUnit, the text reads back to a duration that formats the same and holds
        // the same whole count of that unit; finer parts are dropped.
        for (TimeUnit unit : TimeUnit.values()) {
            String text = Durations.toString(duration, unit);
            Duration back = Durations.fromString(text);
            assertEquals(Durations.toString(back, unit), text);
            assertEquals(duration.toNanos() / unit.toNanos(1), back.toNanos() / unit.toNanos(1), text);
        }
    }

    @Test
    void findsTheCoarsestExactUnit() {
        // 90 s is not a whole number of minutes, so seconds is the coarsest exact unit.
        assertEquals(ChronoUnit.SECONDS, Durations.findCoarserUnit(Duration.ofSeconds(90)));
        assertEquals(ChronoUnit.HOURS, Durations.findCoarserUnit(Duration.ofHours(2)));
        // 1,000,000,001,000 ns is 1000 s plus 1 microsecond, so microseconds is the coarsest unit
        // that divides it.
        assertEquals(ChronoUnit.MICROS, Durations.findCoarserUnit(Duration.ofNanos(1_000_000_001_000L)));
        // Zero maps to nanoseconds.
        assertEquals(ChronoUnit.NANOS, Durations.findCoarserUnit(Duration.ZERO));
    }

    @Test
    void exactNanosDoesNotOverflow() {
        // The largest Duration holds more nanoseconds than a long can, so the result must equal
        // Long.MAX_VALUE seconds times 10^9 plus 999,999,999.
        assertEquals(BigInteger.valueOf(Long.MAX_VALUE).multiply(BigInteger.valueOf(1_000_000_000))
                        .add(BigInteger.valueOf(999_999_999)),
                Durations.exactNanos(Duration.ofSeconds(Long.MAX_VALUE, 999_999_999)));
        // -1 s plus 5 ns is -999,999,995 ns, so negative durations come out exact as well.
        assertEquals(BigInteger.valueOf(-999_999_995), Durations.exactNanos(Duration.ofSeconds(-1, 5)));
    }
}

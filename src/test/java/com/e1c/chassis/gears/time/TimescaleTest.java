/*
 * Tests Timescale, a value tied to a ChronoUnit: parsing from text, converting between units with
 * truncation, and equality and ordering that depend on the duration alone.
 */
package com.e1c.chassis.gears.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;

class TimescaleTest {

    @Test
    void parsesAndConvertsToACoarserUnit() {
        Timescale ninetyMinutes = Timescale.fromString("90 min");
        assertEquals(90, ninetyMinutes.getValue());
        // Converting to a coarser unit keeps whole units: 90 min becomes 1 h.
        assertEquals("1 h", ninetyMinutes.toHours().toString());
    }

    @Test
    void conversionsTruncate() {
        // 36 h truncates to 1 d; 90 min to hours and back gives 60 min because the 30 min dropped
        // in the first step do not return.
        assertEquals("1 d", Timescale.ofHours(36).toDays().toString());
        assertEquals("60 min", Timescale.ofMinutes(90).toHours().toMinutes().toString());
        // 1999 ms truncates to 1 s, and 1999 ns to 1 µs.
        assertEquals(1, Timescale.ofMillis(1999).toSeconds().getValue());
        assertEquals(1, Timescale.ofNanos(1999).toMicros().getValue());
        // Converting to a finer unit multiplies: 1 s is 1,000,000 µs, and 3 µs is 3,000 ns.
        assertEquals(1_000_000, Timescale.ofSeconds(1).toMicros().getValue());
        assertEquals(3_000, Timescale.ofMicros(3).toNanos().getValue());
        assertEquals(Duration.ofMillis(1500), Timescale.fromString("1500MS").toMillis().getDuration());
        assertEquals(ChronoUnit.DAYS, Timescale.fromString("2 days").getUnit());
    }

    @Test
    void equalityAndOrderFollowTheDuration() {
        // 1 h and 60 min are equal and share a hash code though their units differ.
        assertEquals(Timescale.ofHours(1), Timescale.ofMinutes(60));
        assertEquals(Timescale.ofHours(1).hashCode(), Timescale.ofMinutes(60).hashCode());
        assertTrue(Timescale.ofSeconds(59).compareTo(Timescale.ofMinutes(1)) < 0);
        assertTrue(Timescale.ofDays(1).compareTo(Timescale.ofHours(23)) > 0);
    }

    @Test
    void rejectsUnknownUnits() {
        // An unknown unit word and ChronoUnit.WEEKS are rejected.
        assertThrows(IllegalArgumentException.class, () -> Timescale.fromString("5 weeks"));
        assertThrows(IllegalArgumentException.class, () -> Timescale.fromDuration(Duration.ZERO, ChronoUnit.WEEKS));
    }
}

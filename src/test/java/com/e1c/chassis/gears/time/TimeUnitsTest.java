/*
 * Tests TimeUnits, which parses unit words into ChronoUnit, formats them back and converts between
 * TimeUnit and ChronoUnit.
 */
package com.e1c.chassis.gears.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TimeUnitsTest {

    @Test
    void namesAUnitInAnyCase() {
        // Parsing ignores case; an unknown word gives null, while an empty string throws.
        assertEquals(ChronoUnit.MINUTES, TimeUnits.chronoUnitFromString("MIN"));
        assertEquals(ChronoUnit.MICROS, TimeUnits.chronoUnitFromString("Microseconds"));
        assertNull(TimeUnits.chronoUnitFromString("fortnight"));
        assertThrows(IllegalArgumentException.class, () -> TimeUnits.chronoUnitFromString(""));
    }

    @Test
    void mapsEveryUnitBothWays() {
        // Every TimeUnit maps to the same ChronoUnit as TimeUnit.toChronoUnit and back to itself,
        // and the ChronoUnit's text form parses back to it.
        for (TimeUnit unit : TimeUnit.values()) {
            ChronoUnit chronoUnit = TimeUnits.chronoUnit(unit);
            assertEquals(unit.toChronoUnit(), chronoUnit);
            assertEquals(unit, TimeUnits.timeUnit(chronoUnit));
            assertEquals(chronoUnit, TimeUnits.chronoUnitFromString(TimeUnits.chronoUnitToString(chronoUnit)));
        }
    }

    @Test
    void unitsWithoutCounterpartAreRejected() {
        // WEEKS has no TimeUnit counterpart and no name here, so both conversions reject it; a
        // null TimeUnit is rejected too.
        assertThrows(IllegalArgumentException.class, () -> TimeUnits.timeUnit(ChronoUnit.WEEKS));
        assertThrows(IllegalArgumentException.class, () -> TimeUnits.chronoUnitToString(ChronoUnit.WEEKS));
        assertThrows(IllegalArgumentException.class, () -> TimeUnits.chronoUnit(null));
    }
}

/*
 * Checks Frequency parsing, printing, unit conversion, validation and ordering. A value keeps the
 * unit it was made with, converts to any other unit by scaling, and prints in a larger unit when
 * the value allows it.
 */
package com.e1c.chassis.gears.frequency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FrequencyTest {

    @Test
    void parsesAndPrintsInTheLargestFittingUnit() {
        // 2400 MHz is 2.4 GHz and less than 1 THz, so it prints in GHz. Printed unit names are
        // upper case whatever case the input used.
        assertEquals("2.4 GHZ", Frequency.fromString("2400 MHz").toHumanReadableString());
        // Zero and values below 1 Hz have no smaller unit to move to, so they print in HZ. "0hz"
        // also shows that parsing accepts no space and a lowercase unit.
        assertEquals("0 HZ", Frequency.fromString("0hz").toHumanReadableString());
        assertEquals("0.5 HZ", Frequency.fromHz(0.5).toHumanReadableString());
    }

    @Test
    void convertsBetweenUnits() {
        // Each step between neighbouring units is a factor of 1000. For example, 2.5 GHz times
        // 1000 is 2500 MHz, and 3 MHz is 3e6 Hz, which is 3e-6 THz.
        assertEquals(2500, Frequency.fromGHz(2.5).toMHz(), 1e-9);
        assertEquals(1.5, Frequency.fromHz(1500).toKHz(), 1e-9);
        assertEquals(1000, Frequency.from(1, FrequencyUnit.THZ).toGHz(), 1e-9);
        // The tolerance is wider here because a double near 2e12 has far less absolute precision
        // than the small values above.
        assertEquals(2e12, Frequency.fromTHz(2).toHz(), 1e-3);
        assertEquals(3e-6, Frequency.fromMHz(3).toTHz(), 1e-15);
        assertEquals(4_000, Frequency.fromKHz(4).to(FrequencyUnit.HZ), 1e-9);
    }

    @Test
    void rejectsNegativeValuesAndUnknownUnits() {
        // The negative-value message quotes the whole input, while the unknown-unit message quotes
        // only the unit part.
        assertEquals("Frequency value is negative, value: \"-1 GHz\".",
                assertThrows(IllegalArgumentException.class, () -> Frequency.fromString("-1 GHz")).getMessage());
        assertEquals("Unknown frequency unit, value: \"XHz\".",
                assertThrows(IllegalArgumentException.class, () -> Frequency.fromString("1 XHz")).getMessage());
        assertThrows(IllegalArgumentException.class, () -> Frequency.fromHz(-1));
    }

    @Test
    void ordersAcrossUnitsButEqualsWithinOne() {
        // compareTo compares scaled values across units, but equals also needs the same unit. So 1
        // kHz and 1000 Hz order as equal yet are not equal, while "1 KHZ" parses to the same unit
        // and value as fromKHz(1).
        assertEquals(0, Frequency.fromKHz(1).compareTo(Frequency.fromHz(1000)));
        assertNotEquals(Frequency.fromKHz(1), Frequency.fromHz(1000));
        assertEquals(Frequency.fromKHz(1), Frequency.fromString("1 KHZ"));
        assertTrue(Frequency.fromMHz(1).compareTo(Frequency.fromKHz(999)) > 0);
    }
}

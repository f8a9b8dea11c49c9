/*
 * Tests ValueUnitSupport and FloatingValueUnitSupport, which split text such as "15min" into a
 * number and a unit word, and checks the error messages they build from the value name and the
 * format passed in.
 */
package com.e1c.chassis.gears.value;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class ValueUnitSupportTest {

    /**
     * Runs a parse expected to fail and returns the IllegalArgumentException's message for
     * comparison.
     */
    private static String error(Runnable parse) {
        return assertThrows(IllegalArgumentException.class, parse::run).getMessage();
    }

    @Test
    void splitsNumberAndUnitAtTheFirstLetter() {
        // Surrounding spaces are trimmed and the unit begins at the first letter, with no space
        // needed.
        ValueUnitObject integer = ValueUnitSupport.parse(" 15min ", "duration", "F");
        assertEquals(BigInteger.valueOf(15), integer.getValue());
        assertEquals("min", integer.getUnit());

        // The floating variant reads a comma as the decimal separator: 1,5 becomes 1.5.
        FloatingValueUnitObject floating = FloatingValueUnitSupport.parse("1,5 s", "duration", "F");
        assertEquals(new BigDecimal("1.5"), floating.getValue());
        assertEquals("s", floating.getUnit());
    }

    @Test
    void explainsWhatIsMissingOrWrong() {
        assertEquals("Not found duration unit, value: \"5\", format: F.",
                error(() -> ValueUnitSupport.parse("5", "duration", "F")));
        assertEquals("Not found duration value, value: \"ms\", format: F.",
                error(() -> ValueUnitSupport.parse("ms", "duration", "F")));
        // The message quotes the input as given, leading space included.
        assertEquals("Not found duration value, value: \" ms\", format: F.",
                error(() -> FloatingValueUnitSupport.parse(" ms", "duration", "F")));
        // A fractional value fails the integer parser.
        assertEquals("duration value is not integer, value: \"1.5 s\", format: F.",
                error(() -> ValueUnitSupport.parse("1.5 s", "duration", "F")));
        // The floating parser also rejects 1,000.5, with the same "is not integer" message.
        assertEquals("duration value is not integer, value: \"1,000.5 s\", format: F.",
                error(() -> FloatingValueUnitSupport.parse("1,000.5 s", "duration", "F")));
        // An empty input gets a shorter message naming only the value.
        assertEquals("duration is null or empty", error(() -> ValueUnitSupport.parse("", "duration", "F")));
    }
}

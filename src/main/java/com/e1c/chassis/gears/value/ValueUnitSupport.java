/*
 * Splits text such as "90min" or "90 min" into a BigInteger amount and a unit string, wrapped in a
 * ValueUnitObject; Timescale.fromString reads durations this way. The first letter starts the
 * unit, and the trimmed text before it is the amount. Errors throw IllegalArgumentException,
 * naming the quantity and echoing the expected format.
 */
package com.e1c.chassis.gears.value;

import com.e1c.chassis.gears.base.GearsPreconditions;

import java.math.BigInteger;
import java.text.MessageFormat;

public final class ValueUnitSupport {

    public static ValueUnitObject parse(String value, String unit, String format) {
        // The unit argument is the quantity name used in messages, e.g. "duration" when called
        // from Timescale.
        GearsPreconditions.checkArgument(value != null && !value.isEmpty(),
                MessageFormat.format("{0} is null or empty", unit));

        int startUnitIdx = -1;
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            if (Character.isLetter(c)) {
                startUnitIdx = i;
                break;
            }
        }
        // Text with no letter at all, e.g. "90", has no unit.
        if (startUnitIdx == -1 || startUnitIdx > (value.length() - 1)) {
            String message = MessageFormat.format("Not found {0} unit, value: \"{1}\", format: {2}.",
                    unit, value, format);
            throw new IllegalArgumentException(message);
        }

        if (startUnitIdx == 0) {
            String message = MessageFormat.format("Not found {0} value, value: \"{1}\", format: {2}.",
                    unit, value, format);
            throw new IllegalArgumentException(message);
        }

        String valueStr = value.substring(0, startUnitIdx)
                .trim();
        if (valueStr.length() == 0) {
            String message = MessageFormat.format("Not found {0} value, value: \"{1}\", format: {2}.",
                    unit, value, format);
            throw new IllegalArgumentException(message);
        }
        String unitStr = value.substring(startUnitIdx).trim();

        try {
            // BigInteger accepts only an optional sign followed by digits, so "1.5h" or "1 000 s"
            // fail here and are rethrown with the cause attached. No range limit applies at this
            // point.
            BigInteger val = new BigInteger(valueStr);
            return new ValueUnitObject(val, unitStr);

        } catch (NumberFormatException e) {
            String message = MessageFormat.format("{0} value is not integer, value: \"{1}\", format: {2}.",
                    unit, value, format);
            throw new IllegalArgumentException(message, e);
        }
    }

    private ValueUnitSupport() {
    }

}

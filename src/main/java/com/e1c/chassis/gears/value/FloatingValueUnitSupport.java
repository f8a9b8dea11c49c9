/*
 * Splits text such as "1,5 h" into a BigDecimal amount and a unit string and returns them as a
 * FloatingValueUnitObject. The amount is the trimmed text before the first letter, and the unit is
 * the trimmed text from that letter onward. A comma in the amount is read as a decimal point.
 * Failures throw IllegalArgumentException, with messages built from the unit and format arguments.
 */
package com.e1c.chassis.gears.value;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.gears.base.GearsPreconditions;

import java.math.BigDecimal;
import java.text.MessageFormat;

public final class FloatingValueUnitSupport {

    @Nonnull
    public static FloatingValueUnitObject parse(@Nonnull String value, @Nonnull String unit, @Nullable String format) {
        // The unit argument names the quantity in messages; format is only echoed into them and
        // may be null.
        GearsPreconditions.checkArgument(value != null && !value.isEmpty(),
                MessageFormat.format("{0} is null or empty", unit));
        GearsPreconditions.checkArgument(unit != null, "unit must not be null");

        int startUnitIdx = -1;
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            // Character.isLetter accepts any Unicode letter, so "1e3 ms" splits at the 'e' into
            // the amount "1" and the unit "e3 ms"; exponent notation never reaches BigDecimal.
            if (Character.isLetter(c)) {
                startUnitIdx = i;
                break;
            }
        }
        if (startUnitIdx == -1 || startUnitIdx > (value.length() - 1)) {
            String message = MessageFormat.format("Not found {0} unit, value: \"{1}\", format: {2}.",
                    unit, value, format);
            throw new IllegalArgumentException(message);
        }

        // A leading letter means there is no number at all, as with "ms".
        if (startUnitIdx == 0) {
            String message = MessageFormat.format("Not found {0} value, value: \"{1}\", format: {2}.",
                    unit, value, format);
            throw new IllegalArgumentException(message);
        }

        String valueStr = value.substring(0, startUnitIdx)
                .trim();

        // Text whose first letter follows only spaces, e.g. "  ms", leaves an empty amount after
        // trimming.
        if (valueStr.length() == 0) {
            String message = MessageFormat.format("Not found {0} value, value: \"{1}\", format: {2}.",
                    unit, value, format);
            throw new IllegalArgumentException(message);
        }
        String unitStr = value.substring(startUnitIdx).trim();

        try {
            // Every comma is replaced, so "1,5" gives 1.5, while "1,000.5" becomes "1.000.5" and
            // fails to parse.
            valueStr = valueStr.replace(",", ".");
            BigDecimal val = new BigDecimal(valueStr);
            return new FloatingValueUnitObject(val, unitStr);

        } catch (NumberFormatException e) {
            String message = MessageFormat.format("{0} value is not integer, value: \"{1}\", format: {2}.",
                    unit, value, format);
            throw new IllegalArgumentException(message, e);
        }
    }

    private FloatingValueUnitSupport() {
    }

}

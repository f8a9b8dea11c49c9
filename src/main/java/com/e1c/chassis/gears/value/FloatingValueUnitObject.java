/*
 * Holds an immutable pair: a BigDecimal amount and the unit text that
 * FloatingValueUnitSupport.parse splits from a string. The package-private constructor checks both
 * for null.
 */
package com.e1c.chassis.gears.value;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.gears.base.GearsPreconditions;

import java.math.BigDecimal;

public final class FloatingValueUnitObject {

    private final BigDecimal value;
    private final String unit;

    FloatingValueUnitObject(@Nonnull BigDecimal value, @Nonnull String unit) {
        GearsPreconditions.checkArgument(value != null, "value must not be null");
        GearsPreconditions.checkArgument(unit != null, "unit must not be null");
        this.value = value;
        this.unit = unit;
    }

    @Nonnull
    public BigDecimal getValue() {
        return value;
    }

    @Nonnull
    public String getUnit() {
        return unit;
    }

}

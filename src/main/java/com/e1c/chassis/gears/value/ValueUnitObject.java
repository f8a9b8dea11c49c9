package com.e1c.chassis.gears.value;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.gears.base.GearsPreconditions;

import java.math.BigInteger;

/**
 * Holds an integer amount and the raw unit text split apart by ValueUnitSupport; the unit is not
 * checked or normalised.
 */
public final class ValueUnitObject {

    private final BigInteger value;
    private final String unit;

    /**
     * Package-private so instances come only from the parser in this package.
     */
    ValueUnitObject(@Nonnull BigInteger value, @Nonnull String unit) {
        // Checked even though the parameter is annotated Nonnull, because the annotation alone
        // enforces nothing at run time.
        GearsPreconditions.checkArgument(value != null, "value must not be null");
        GearsPreconditions.checkArgument(unit != null, "unit must not be null");
        this.value = value;
        this.unit = unit;
    }

    @Nonnull
    public BigInteger getValue() {
        // BigInteger is immutable, so returning the field leaves this object unchanged.
        return value;
    }

    @Nonnull
    public String getUnit() {
        return unit;
    }

}

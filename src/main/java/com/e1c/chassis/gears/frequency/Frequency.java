package com.e1c.chassis.gears.frequency;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.chassis.gears.value.FloatingValueUnitObject;
import com.e1c.chassis.gears.value.FloatingValueUnitSupport;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Objects;

/**
 * A type-safe representation of a frequency, which can be expressed in any {@link FrequencyUnit}.
 */
public final class Frequency implements Comparable<Frequency> {

    /**
     * Text shape accepted by fromString; unit matching ignores case, for example "2.4 ghz" or
     * "100MHZ".
     */
    public static final String FORMAT = "<nonNegative double><optional space>[HZ|KHZ|MHZ|GHZ|THZ]";

    /**
     * Largest unit first, so toHumanReadableString settles on the first unit where the value is at
     * least 1.
     */
    private static final FrequencyUnit[] DESCENDING_UNITS = new FrequencyUnit[] { //
            FrequencyUnit.THZ, //
            FrequencyUnit.GHZ, //
            FrequencyUnit.MHZ, //
            FrequencyUnit.KHZ, //
            FrequencyUnit.HZ };

    /**
     * Shared template. DecimalFormat is not thread-safe, so toHumanReadableString formats with its
     * own copy of it.
     */
    private static final DecimalFormat HUMAN_READABLE_NUMBER_FORMAT;

    static {
        HUMAN_READABLE_NUMBER_FORMAT = new DecimalFormat();
        HUMAN_READABLE_NUMBER_FORMAT.setMinimumIntegerDigits(1);
        HUMAN_READABLE_NUMBER_FORMAT.setMinimumFractionDigits(0);
        // At most two decimals with no forced trailing zeros: 2.8 prints "2.8", 1.005 prints "1"
        // or "1.01" depending on rounding.
        HUMAN_READABLE_NUMBER_FORMAT.setMaximumFractionDigits(2);
    }

    @Nonnull
    public static Frequency fromString(String value) {
        FloatingValueUnitObject unitValue = FloatingValueUnitSupport.parse(value, "Frequency", FORMAT);
        // Negative values are rejected here with the original text in the message, before the
        // constructor's own check.
        if (unitValue.getValue().compareTo(BigDecimal.ZERO) < 0) {
            String message = MessageFormat.format("Frequency value is negative, value: \"{0}\".", value);
            throw new IllegalArgumentException(message);
        }

        try {
            // valueOf throws IllegalArgumentException on an unknown name, and the catch rewords it
            // with the unit text.
            FrequencyUnit frequencyUnit = FrequencyUnit.valueOf(unitValue.getUnit().toUpperCase());
            // Converting BigDecimal to double may lose precision for very long decimal input.
            return new Frequency(unitValue.getValue().doubleValue(), frequencyUnit);
        } catch (IllegalArgumentException e) {
            String message = MessageFormat.format("Unknown frequency unit, value: \"{0}\".", unitValue.getUnit());
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Convenience method that creates an instance of the specified value in the given {@code unit}.
     *
     * @param value the value of the {@code Frequency}.
     * @param unit the unit in which the {@code value} are expressed.
     * @return a new {@code Frequency} instance.
     */
    @Nonnull
    public static Frequency from(double value, FrequencyUnit unit) {
        return new Frequency(value, unit);
    }

    /**
     * Convenience method that creates an instance of {@link Frequency} assuming the given value is in {@link FrequencyUnit#HZ}.
     *
     * @param value the value of the {@code Frequency}, in {@link FrequencyUnit#HZ}.
     * @return a new {@code Frequency} instance.
     */
    @Nonnull
    public static Frequency fromHz(double value) {
        return from(value, FrequencyUnit.HZ);
    }

    /**
     * Convenience method that creates an instance of {@link Frequency} assuming the given value is in {@link FrequencyUnit#KHZ}.
     *
     * @param value the value of the {@code Frequency}, in {@link FrequencyUnit#KHZ}.
     * @return a new {@code Frequency} instance.
     */
    @Nonnull
    public static Frequency fromKHz(double value) {
        return from(value, FrequencyUnit.KHZ);
    }

    /**
     * Convenience method that creates an instance of {@link Frequency} assuming the given value is in {@link FrequencyUnit#MHZ}.
     *
     * @param value the value of the {@code Frequency}, in {@link FrequencyUnit#MHZ}.
     * @return a new {@code Frequency} instance.
     */
    @Nonnull
    public static Frequency fromMHz(double value) {
        return from(value, FrequencyUnit.MHZ);
    }

    /**
     * Convenience method that creates an instance of {@link Frequency} assuming the given value is in {@link FrequencyUnit#GHZ}.
     *
     * @param value the value of the {@code Frequency}, in {@link FrequencyUnit#GHZ}.
     * @return a new {@code Frequency} instance.
     */
    @Nonnull
    public static Frequency fromGHz(double value) {
        return from(value, FrequencyUnit.GHZ);
    }

    /**
     * Convenience method that creates an instance of {@link Frequency} assuming the given value is in {@link FrequencyUnit#THZ}.
     *
     * @param value the value of the {@code Frequency}, in {@link FrequencyUnit#THZ}.
     * @return a new {@code Frequency} instance.
     */
    @Nonnull
    public static Frequency fromTHz(double value) {
        return from(value, FrequencyUnit.THZ);
    }

    private final double value;
    private final FrequencyUnit unit;

    private Frequency(double value, FrequencyUnit unit) {
        GearsPreconditions.checkArgument(unit != null, "unit must not be null");
        // NaN fails this check, but positive infinity passes.
        GearsPreconditions.checkArgument(value >= 0, "value must not be negative");

        this.value = value;
        this.unit = unit;
    }

    public double to(FrequencyUnit unit) {
        // Converts the stored value into the target unit, for example 2.5 GHZ to MHZ gives 2500.
        return unit.convert(this.value, this.unit);
    }

    public double toHz() {
        return to(FrequencyUnit.HZ);
    }

    public double toKHz() {
        return to(FrequencyUnit.KHZ);
    }

    public double toMHz() {
        return to(FrequencyUnit.MHZ);
    }

    public double toGHz() {
        return to(FrequencyUnit.GHZ);
    }

    public double toTHz() {
        return to(FrequencyUnit.THZ);
    }

    public double getValue() {
        return this.value;
    }

    @Nonnull
    public FrequencyUnit getFrequencyUnit() {
        return this.unit;
    }

    /**
     * Returns the frequency in the largest unit that keeps the value at least 1, e.g. "2.8 GHZ".
     *
     * @return the frequency in the format above.
     */
    @Nonnull
    public String toHumanReadableString() {
        // Handled separately because zero is below 1 in every unit, and the loop would never pick
        // one.
        if (value == 0) {
            return "0 " + FrequencyUnit.HZ.toString();
        }
        double hertz = this.toHz();
        DecimalFormat numberFormat = (DecimalFormat) HUMAN_READABLE_NUMBER_FORMAT.clone();

        for (FrequencyUnit u : DESCENDING_UNITS) {
            // Example: 2 800 000 000 Hz divided by 1E12 gives 0.0028 for THZ, then 2.8 for GHZ,
            // which is at least 1, so the result is "2.8 GHZ".
            double convertedValue = hertz / u.toHz(1.0);
            if (convertedValue >= 1.0)
                return numberFormat.format(convertedValue) + " " + u.toString();
        }

        // Reached only when the value is below 1 Hz, for example 0.5 HZ.
        return numberFormat.format(hertz) + " " + FrequencyUnit.HZ.toString();
    }

    @Override
    public int compareTo(@Nonnull Frequency o) {
        Objects.requireNonNull(o);
        // Compares by the value in hertz, so 1 KHZ and 1000 HZ compare as equal.
        return Double.compare(this.toHz(), o.toHz());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Frequency frequency = (Frequency) o;
        // Equality needs the same unit and the same value, so 1 KHZ is not equal to 1000 HZ even
        // though compareTo returns 0; the ordering is not consistent with equals.
        return value == frequency.value && unit == frequency.unit;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, unit);
    }

    /**
     * Returns this value followed by the {@link FrequencyUnit#toString()} representation of the unit.
     */
    @Override
    public String toString() {
        // Uses the raw double text, so 1000 HZ prints "1000.0 HZ".
        return "" + value + " " + unit.toString();
    }
}

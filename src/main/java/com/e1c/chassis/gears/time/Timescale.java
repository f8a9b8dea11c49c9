/*
 * Holds a time span as a java.time Duration together with the ChronoUnit it is expressed in,
 * limited to the seven units from days down to nanoseconds. The ofX factories store the amount
 * exactly, while fromString, fromDuration and the toX methods all pass through the static toUnit,
 * which truncates the span to whole units of the target. fromString reads text such as "90min"
 * through ValueUnitSupport and TimeUnits.chronoUnitFromString. getValue counts the span in the
 * held unit, and toString pairs that count with TimeUnits' default abbreviation. Equality, hashing
 * and ordering look only at the duration.
 */
package com.e1c.chassis.gears.time;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.chassis.gears.value.ValueUnitObject;
import com.e1c.chassis.gears.value.ValueUnitSupport;

import java.io.Serializable;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.temporal.ChronoUnit;

public final class Timescale implements Serializable, Comparable<Timescale> {

    /**
     * Used only in parse error messages, so that a bad input is reported together with the
     * expected shape.
     */
    private static final String FORMAT = "<integer><optional space><[d|h|min|s|ms|mcs|ns]";

    private final Duration duration;
    /**
     * The unit decides how getValue and toString count the span; it takes no part in equals,
     * hashCode or compareTo.
     */
    private final ChronoUnit unit;

    @Nonnull
    public static Timescale fromString(@Nonnull String value) {
        // "duration" names the quantity in ValueUnitSupport's error messages.
        ValueUnitObject unitValue = ValueUnitSupport.parse(value, "duration", FORMAT);
        String timescaleUnitStr = unitValue.getUnit();

        ChronoUnit chronoUnit = TimeUnits.chronoUnitFromString(timescaleUnitStr);
        // A suffix that matches no alias, e.g. "5 weeks", gives a null unit and fails here.
        GearsPreconditions.checkArgument(chronoUnit != null, MessageFormat.format("Unknown timescale unit, value: \"{0}\".", value));

        BigInteger timescaleValue = unitValue.getValue();
        // longValueExact throws ArithmeticException for a value beyond the long range, as
        // Duration.of does for large counts.
        Duration duration = Duration.of(timescaleValue.longValueExact(), chronoUnit);
        // Passing through fromDuration truncates to the same unit; the span already holds a whole
        // count, so "90min" stays 90 minutes.
        return fromDuration(duration, chronoUnit);
    }

    public static Timescale fromDuration(@Nonnull Duration duration, @Nonnull ChronoUnit unit) {
        return toUnit(duration, unit);
    }

    @Nonnull
    public static Timescale ofDays(long amount) {
        return new Timescale(Duration.ofDays(amount), ChronoUnit.DAYS);
    }

    @Nonnull
    public static Timescale ofHours(long amount) {
        return new Timescale(Duration.ofHours(amount), ChronoUnit.HOURS);
    }

    @Nonnull
    public static Timescale ofMinutes(long amount) {
        return new Timescale(Duration.ofMinutes(amount), ChronoUnit.MINUTES);
    }

    @Nonnull
    public static Timescale ofSeconds(long amount) {
        return new Timescale(Duration.ofSeconds(amount), ChronoUnit.SECONDS);
    }

    @Nonnull
    public static Timescale ofMillis(long amount) {
        return new Timescale(Duration.ofMillis(amount), ChronoUnit.MILLIS);
    }

    @Nonnull
    public static Timescale ofMicros(long amount) {
        // The amount is multiplied by 1000 because the span is built from nanoseconds: ofMicros(3)
        // holds 3000 ns.
        return new Timescale(Duration.ofNanos(amount * 1000), ChronoUnit.MICROS);
    }

    @Nonnull
    public static Timescale ofNanos(long amount) {
        return new Timescale(Duration.ofNanos(amount), ChronoUnit.NANOS);
    }

    /**
     * Stores the duration as given without truncating it; only units from DAYS down to NANOS are
     * accepted, so WEEKS, for example, throws.
     */
    private Timescale(@Nonnull Duration duration, @Nonnull ChronoUnit unit) {
        GearsPreconditions.checkArgument(duration != null, "duration is null");
        GearsPreconditions.checkArgument(unit != null, "unit must not be null");
        switch (unit) {
            case DAYS:
            case HOURS:
            case MINUTES:
            case SECONDS:
            case MILLIS:
            case MICROS:
            case NANOS:
                this.duration = duration;
                this.unit = unit;
                break;
            default:
                throw new IllegalArgumentException("Not supported chrono unit: " + unit);
        }
    }

    @Nonnull
    public Timescale toDays() {
        return toUnit(ChronoUnit.DAYS);
    }

    @Nonnull
    public Timescale toHours() {
        return toUnit(ChronoUnit.HOURS);
    }

    @Nonnull
    public Timescale toMinutes() {
        return toUnit(ChronoUnit.MINUTES);
    }

    @Nonnull
    public Timescale toSeconds() {
        return toUnit(ChronoUnit.SECONDS);
    }

    @Nonnull
    public Timescale toMillis() {
        return toUnit(ChronoUnit.MILLIS);
    }

    @Nonnull
    public Timescale toMicros() {
        return toUnit(ChronoUnit.MICROS);
    }

    @Nonnull
    public Timescale toNanos() {
        return toUnit(ChronoUnit.NANOS);
    }

    /**
     * Returns a new instance and leaves this one unchanged. Precision dropped by truncation is not
     * recovered: 90 minutes toHours gives 1 h, and converting that back with toMinutes gives 60
     * min.
     */
    @Nonnull
    public Timescale toUnit(@Nonnull ChronoUnit unit) {
        return toUnit(this.duration, unit);
    }

    @Nonnull
    public Duration getDuration() {
        return duration;
    }

    @Nonnull
    public ChronoUnit getUnit() {
        return unit;
    }

    /**
     * Counts whole units of the held unit. MICROS is derived from the nanosecond count, and
     * Duration.toNanos throws ArithmeticException when the span exceeds a long count of
     * nanoseconds.
     */
    public long getValue() {
        switch (unit) {
            case DAYS:
                return duration.toDays();
            case HOURS:
                return duration.toHours();
            case MINUTES:
                return duration.toMinutes();
            case SECONDS:
                return duration.getSeconds();
            case MILLIS:
                return duration.toMillis();
            case MICROS:
                return duration.toNanos() / 1000;
            case NANOS:
                return duration.toNanos();
            default:
                throw new IllegalArgumentException("Not supported chrono unit: " + unit);
        }
    }

    /**
     * Because only the duration is compared, ofMinutes(60) equals ofHours(1), even though their
     * toString results differ ("60 min" and "1 h").
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Timescale)) {
            return false;
        }
        Timescale timescale = (Timescale) o;
        return duration.equals(timescale.getDuration());
    }

    @Override
    public int hashCode() {
        return duration.hashCode();
    }

    /**
     * Orders by span length, which is consistent with equals.
     */
    @Override
    public int compareTo(Timescale o) {
        return duration.compareTo(o.getDuration());
    }

    @Override
    public String toString() {
        String timeUnitStr;
        switch (unit) {
            case DAYS:
                timeUnitStr = TimeUnits.DEFAULT_DAYS_ABBR;
                break;
            case HOURS:
                timeUnitStr = TimeUnits.DEFAULT_HOURS_ABBR;
                break;
            case MINUTES:
                timeUnitStr = TimeUnits.DEFAULT_MINUTES_ABBR;
                break;
            case SECONDS:
                timeUnitStr = TimeUnits.DEFAULT_SECONDS_ABBR;
                break;
            case MILLIS:
                timeUnitStr = TimeUnits.DEFAULT_MILLISECONDS_ABBR;
                break;
            case MICROS:
                timeUnitStr = TimeUnits.DEFAULT_MICROSECONDS_ABBR;
                break;
            case NANOS:
                timeUnitStr = TimeUnits.DEFAULT_NANOSECONDS_ABBR;
                break;
            default:
                throw new IllegalArgumentException("Not supported chrono unit: " + unit);
        }
        // Output such as "90 min" uses a single space, a form that fromString accepts.
        return getValue() + " " + timeUnitStr;
    }

    /**
     * Each case truncates through the matching Duration conversion and rebuilds the span from that
     * count. For example, 1.000001999 s converted to MICROS keeps the nano part 1999, which
     * becomes 1000, giving 1.000001 s. NANOS keeps the duration as it is, since Duration already
     * resolves to nanoseconds.
     */
    private static Timescale toUnit(@Nonnull Duration duration, @Nonnull ChronoUnit unit) {
        switch (unit) {
            case DAYS:
                return new Timescale(Duration.ofDays(duration.toDays()), ChronoUnit.DAYS);
            case HOURS:
                return new Timescale(Duration.ofHours(duration.toHours()), ChronoUnit.HOURS);
            case MINUTES:
                return new Timescale(Duration.ofMinutes(duration.toMinutes()), ChronoUnit.MINUTES);
            case SECONDS:
                return new Timescale(Duration.ofSeconds(duration.getSeconds()), ChronoUnit.SECONDS);
            case MILLIS:
                return new Timescale(Duration.ofMillis(duration.toMillis()), ChronoUnit.MILLIS);
            case MICROS:
                // keep whole seconds, truncate the nano part to whole microseconds
                return new Timescale(Duration.ofSeconds(duration.getSeconds(), (duration.getNano() / 1000) * 1000L),
                        ChronoUnit.MICROS);
            case NANOS:
                return new Timescale(duration, ChronoUnit.NANOS);
            default:
                throw new IllegalArgumentException("Unsupported chrono unit: " + unit);
        }
    }

}

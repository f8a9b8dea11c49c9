/*
 * Converts between Duration and text made of a number and a unit symbol, and finds the coarsest
 * unit that expresses a duration exactly. fromString rejects negatives and then takes one of two
 * paths: sub-second units are split into whole seconds plus a nanosecond remainder, while larger
 * units go straight to Duration.of. toString reverses this, using BigInteger for sub-second units,
 * and findCoarserUnit tries units from days down to nanoseconds against exactNanos.
 */
package com.e1c.chassis.gears.time;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.chassis.gears.value.ValueUnitObject;
import com.e1c.chassis.gears.value.ValueUnitSupport;

import java.math.BigInteger;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

/**
 * Converts between Duration and string.
 */
public final class Durations {

    /**
     * Passed to the parser with the input; its unit symbols are the ones toString writes.
     */
    public static final String FORMAT =
            "<nonNegative integer><optional space><[d|h|min|s|ms|mcs|ns]";

    @Nonnull
    public static Duration fromString(final String value) {
        final ValueUnitObject unitValue =
                ValueUnitSupport.parse(value, "duration", FORMAT);
        if (unitValue.getValue().compareTo(BigInteger.ZERO) < 0) {
            final String message = MessageFormat.format(
                    "Duration value is negative, value: \"{0}\".",
                    value);
            throw new IllegalArgumentException(message);
        }
        // The symbol maps to a ChronoUnit and then to a TimeUnit; a null ChronoUnit means the
        // symbol is unknown.
        final ChronoUnit chronoUnit = TimeUnits.chronoUnitFromString(unitValue.getUnit());
        GearsPreconditions.checkArgument(chronoUnit != null,
                MessageFormat.format("Unknown duration unit \"{0}\", value: {1}",
                        unitValue.getUnit(),
                        value));
        final TimeUnit unit = TimeUnits.timeUnit(chronoUnit);
        switch (unit) {
            case NANOSECONDS:
            case MICROSECONDS:
            case MILLISECONDS: {
                BigInteger v = unitValue.getValue();
                GearsPreconditions.checkArgument(v.compareTo(BigInteger.ZERO) >= 0, "Duration must be non-negative");
                // Divides by the units per second, so "1500 ms" splits into [1, 500].
                BigInteger[] split = v.divideAndRemainder(BigInteger.valueOf(unit.convert(1, TimeUnit.SECONDS)));
                // Whole seconds beyond the long range fail here instead of being silently
                // truncated by longValue().
                if (split[0].compareTo(MAX_SECONDS) > 0) {
                    throw new IllegalArgumentException("Value " + v + " is too large");
                }
                // The remainder is scaled to nanoseconds: 500 × 1_000_000 gives 500_000_000, so
                // the result is 1 s plus 500_000_000 ns, which stays below one second.
                BigInteger nanos = split[1].multiply(BigInteger.valueOf(TimeUnit.NANOSECONDS.convert(1, unit)));
                return Duration.ofSeconds(split[0].longValue(), nanos.longValue());
            }
            case SECONDS:
            case MINUTES:
            case HOURS:
            case DAYS: {
                // longValueExact() throws ArithmeticException for a value beyond the long range,
                // as Duration.of does when the total seconds overflow.
                final long val = unitValue.getValue().longValueExact();
                GearsPreconditions.checkArgument(val >= 0, "Duration must be non-negative");
                // Duration.of multiplies by the unit length itself, so 2 h becomes 7200 seconds.
                return Duration.of(val, TimeUnits.chronoUnit(unit));
            }
            default:
                throw new IllegalArgumentException("Unknown TimeUnit constant: " + unit);
        }

    }


    @Nonnull
    public static String toString(Duration duration, ChronoUnit unit) {
        return toString(duration, TimeUnits.timeUnit(unit));
    }

    @Nonnull
    public static String toString(Duration duration, TimeUnit unit) {
        GearsPreconditions.checkArgument(duration != null, "duration must not be null");
        GearsPreconditions.checkArgument(unit != null, "unit must not be null");
        String unitStr;
        Number converted;
        // Sub-second units are computed as seconds times units per second, plus the nano part
        // converted to the unit. BigInteger keeps this from overflowing a long.
        switch (unit) {
            case NANOSECONDS:
                unitStr = "ns";
                BigInteger value = BigInteger.valueOf(duration.getSeconds());
                value = value.multiply(BigInteger.valueOf(1_000_000_000 / TimeUnit.NANOSECONDS.convert(1, unit)));
                value = value.add(BigInteger.valueOf(unit.convert(duration.getNano(), TimeUnit.NANOSECONDS)));
                converted = value;
                break;
            case MICROSECONDS:
                unitStr = "mcs";
                value = BigInteger.valueOf(duration.getSeconds());
                value = value.multiply(BigInteger.valueOf(1_000_000_000 / TimeUnit.NANOSECONDS.convert(1, unit)));
                value = value.add(BigInteger.valueOf(unit.convert(duration.getNano(), TimeUnit.NANOSECONDS)));
                converted = value;
                break;
            case MILLISECONDS:
                unitStr = "ms";
                value = BigInteger.valueOf(duration.getSeconds());
                value = value.multiply(BigInteger.valueOf(1_000_000_000 / TimeUnit.NANOSECONDS.convert(1, unit)));
                // For 1.5 s: 1_000_000_000 / 1_000_000 = 1000, so 1 × 1000 + 500 gives "1500 ms";
                // TimeUnit.convert drops any part smaller than one unit.
                value = value.add(BigInteger.valueOf(unit.convert(duration.getNano(), TimeUnit.NANOSECONDS)));
                converted = value;
                break;
            case SECONDS:
                unitStr = "s";
                // Coarser units take whole amounts from Duration, so smaller leftovers are
                // dropped; 90 s prints as "1 min".
                converted = duration.getSeconds();
                break;
            case MINUTES:
                unitStr = "min";
                converted = duration.toMinutes();
                break;
            case HOURS:
                unitStr = "h";
                converted = duration.toHours();
                break;
            case DAYS:
                unitStr = "d";
                converted = duration.toDays();
                break;
            default:
                throw new IllegalArgumentException("Unknown TimeUnit constant: " + unit);
        }
        return converted + " " + unitStr;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // impl
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    private static final BigInteger MAX_SECONDS = BigInteger.valueOf(Long.MAX_VALUE);
    private static final BigInteger NANOS_IN_SECOND = BigInteger.valueOf(1_000_000_000);

    @Nonnull
    public static BigInteger exactNanos(Duration d) {
        // Exact total nanoseconds in BigInteger, so long durations don't overflow; 1.5 s gives
        // 1_500_000_000.
        return BigInteger.valueOf(d.getSeconds()).multiply(NANOS_IN_SECOND).add(BigInteger.valueOf(d.getNano()));
    }

    /**
     * Ordered coarsest first; EXACT_NANOS holds each unit's length at the same index, so the two
     * arrays must stay in step.
     */
    private static final ChronoUnit[] CHRONO_UNITS = {
            ChronoUnit.DAYS,
            ChronoUnit.HOURS,
            ChronoUnit.MINUTES,
            ChronoUnit.SECONDS,
            ChronoUnit.MILLIS,
            ChronoUnit.MICROS,
            ChronoUnit.NANOS
    };

    private static final BigInteger[] EXACT_NANOS = {
            exactNanos(ChronoUnit.DAYS.getDuration()),
            exactNanos(ChronoUnit.HOURS.getDuration()),
            exactNanos(ChronoUnit.MINUTES.getDuration()),
            exactNanos(ChronoUnit.SECONDS.getDuration()),
            exactNanos(ChronoUnit.MILLIS.getDuration()),
            exactNanos(ChronoUnit.MICROS.getDuration()),
            exactNanos(ChronoUnit.NANOS.getDuration())
    };

    @Nonnull
    public static ChronoUnit findCoarserUnit(Duration d) {
        // Without this early return, a zero duration would divide evenly by a day and be reported
        // as DAYS.
        if (d.isZero())
            return ChronoUnit.NANOS;
        BigInteger value = exactNanos(d);
        // The first unit that divides exactly is the coarsest; for 90 minutes, days and hours
        // leave a remainder, so MINUTES is returned.
        for (int i = 0; i < CHRONO_UNITS.length; i++) {
            BigInteger[] res = value.divideAndRemainder(EXACT_NANOS[i]);
            if (res[1].equals(BigInteger.ZERO)) {
                return CHRONO_UNITS[i];
            }
        }
        // The last divisor is one nanosecond, which divides any total, so the loop returns before
        // reaching this line while NANOS stays last.
        throw new IllegalStateException("implementation error");
    }


    /**
     * Holds only static helpers and is never instantiated.
     */
    private Durations() {
    }
}

/*
 * Maps between java.util.concurrent.TimeUnit, java.time ChronoUnit and short text labels for the
 * seven units from days down to nanoseconds. The DEFAULT_* abbreviations are the labels written
 * out, by chronoUnitToString here and by Timescale.toString, and each is also a member of its
 * matching alias set, so a written label parses back through chronoUnitFromString. Parsing
 * lowercases the input and then checks the alias sets; no two sets share an entry, so the order of
 * the checks does not change the result.
 */
package com.e1c.chassis.gears.time;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.gears.base.GearsPreconditions;

import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class TimeUnits {

    /**
     * Package-private so that Timescale.toString builds its text from the same labels that
     * chronoUnitToString returns.
     */
    static final String DEFAULT_DAYS_ABBR = "d";
    static final String DEFAULT_HOURS_ABBR = "h";
    static final String DEFAULT_MINUTES_ABBR = "min";
    static final String DEFAULT_SECONDS_ABBR = "s";
    static final String DEFAULT_MILLISECONDS_ABBR = "ms";
    static final String DEFAULT_MICROSECONDS_ABBR = "mcs";
    static final String DEFAULT_NANOSECONDS_ABBR = "ns";

    /**
     * Every alias is lowercase because chronoUnitFromString lowercases its input before the
     * lookup; an alias containing an uppercase letter would never match.
     */
    static final Set<String> DAYS = Set.of("d", "days", "day");
    static final Set<String> HOURS = Set.of("h", "hours", "hour");
    static final Set<String> MINUTES = Set.of("min", "minutes", "minute");
    static final Set<String> SECONDS = Set.of("s", "seconds", "sec", "second");
    static final Set<String> MILLISECONDS = Set.of("ms", "millis", "millisecond", "milliseconds");
    static final Set<String> MICROSECONDS = Set.of("mcs", "micros", "microsecond", "microseconds");
    static final Set<String> NANOSECONDS = Set.of("ns", "nanos", "nanosecond", "nanoseconds");

    /**
     * Convert java {@link TimeUnit} to {@link ChronoUnit}.
     *
     * @param unit TimeUnit constant
     * @return Chrono time unit constant
     */
    @Nonnull
    public static ChronoUnit chronoUnit(TimeUnit unit) {
        // The null check runs before the switch, which would otherwise throw a
        // NullPointerException on a null enum.
        GearsPreconditions.checkArgument(unit != null, "unit must not be null");
        // Each of TimeUnit's seven constants maps one-to-one to the ChronoUnit of the same size.
        switch (unit) {
            case NANOSECONDS:
                return ChronoUnit.NANOS;
            case MICROSECONDS:
                return ChronoUnit.MICROS;
            case MILLISECONDS:
                return ChronoUnit.MILLIS;
            case SECONDS:
                return ChronoUnit.SECONDS;
            case MINUTES:
                return ChronoUnit.MINUTES;
            case HOURS:
                return ChronoUnit.HOURS;
            case DAYS:
                return ChronoUnit.DAYS;
            default:
                throw new IllegalArgumentException("Unknown TimeUnit constant: " + unit);
        }
    }

    /**
     * Convert java {@link ChronoUnit} to {@link TimeUnit}.
     *
     * @param unit Chrono time unit constant
     * @return TimeUnit constant
     */
    public static TimeUnit timeUnit(ChronoUnit unit) {
        GearsPreconditions.checkArgument(unit != null, "unit must not be null");
        // ChronoUnit has more constants than TimeUnit, so units such as HALF_DAYS, WEEKS or
        // FOREVER reach the default branch and throw.
        switch (unit) {
            case NANOS:
                return TimeUnit.NANOSECONDS;
            case MICROS:
                return TimeUnit.MICROSECONDS;
            case MILLIS:
                return TimeUnit.MILLISECONDS;
            case SECONDS:
                return TimeUnit.SECONDS;
            case MINUTES:
                return TimeUnit.MINUTES;
            case HOURS:
                return TimeUnit.HOURS;
            case DAYS:
                return TimeUnit.DAYS;
            default:
                throw new IllegalArgumentException("ChronoUnit cannot be converted to TimeUnit: " + unit);
        }
    }

    /**
     * Returns the default abbreviation, e.g. MINUTES gives "min". Comparing from the constant side
     * means a null argument fails every check and ends in the IllegalArgumentException rather than
     * a NullPointerException.
     */
    public static String chronoUnitToString(ChronoUnit timeUnit) {
        if (ChronoUnit.NANOS.equals(timeUnit)) {
            return DEFAULT_NANOSECONDS_ABBR;
        }
        if (ChronoUnit.MICROS.equals(timeUnit)) {
            return DEFAULT_MICROSECONDS_ABBR;
        }
        if (ChronoUnit.MILLIS.equals(timeUnit)) {
            return DEFAULT_MILLISECONDS_ABBR;
        }
        if (ChronoUnit.SECONDS.equals(timeUnit)) {
            return DEFAULT_SECONDS_ABBR;
        }
        if (ChronoUnit.MINUTES.equals(timeUnit)) {
            return DEFAULT_MINUTES_ABBR;
        }
        if (ChronoUnit.HOURS.equals(timeUnit)) {
            return DEFAULT_HOURS_ABBR;
        }
        if (ChronoUnit.DAYS.equals(timeUnit)) {
            return DEFAULT_DAYS_ABBR;
        }
        throw new IllegalArgumentException(String.format("ChronoUUnit %s is not supported by API", timeUnit));
    }

    /**
     * Unlike the other conversions, unknown text such as "weeks" yields null rather than an
     * exception, so callers must check the result, as Timescale.fromString does.
     */
    @Nullable
    public static ChronoUnit chronoUnitFromString(String chronoUnit) {
        // Null or empty text throws instead of returning null, so null only ever means an
        // unrecognised unit.
        GearsPreconditions.checkArgument(
                chronoUnit != null && !chronoUnit.isEmpty(), "chronoUnit must not be null or empty");

        // Uses the root locale; "MIN" becomes "min" in any default locale, so "5 MIN" parses the
        // same as "5 min".
        String unit = chronoUnit.toLowerCase(Locale.ROOT);

        if (DAYS.contains(unit)) {
            return ChronoUnit.DAYS;
        }
        if (HOURS.contains(unit)) {
            return ChronoUnit.HOURS;
        }
        if (MINUTES.contains(unit)) {
            return ChronoUnit.MINUTES;
        }
        if (SECONDS.contains(unit)) {
            return ChronoUnit.SECONDS;
        }
        if (MILLISECONDS.contains(unit)) {
            return ChronoUnit.MILLIS;
        }
        if (MICROSECONDS.contains(unit)) {
            return ChronoUnit.MICROS;
        }
        if (NANOSECONDS.contains(unit)) {
            return ChronoUnit.NANOS;
        }
        return null;
    }

    private TimeUnits() {
    }
}

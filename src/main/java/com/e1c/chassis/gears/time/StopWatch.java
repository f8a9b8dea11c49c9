package com.e1c.chassis.gears.time;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facility for measuring elapsed real (or its part) time.
 * <p>
 * Instances of this class are assumed to be non thread safe.
 * <p>
 * Each {@code StopWatch} has its immutable {@link TimeUnit}, which is used as a default
 * for calculating elapsed time, but only if caller don't supply the desiredUnit for the {@link #getElapsed(TimeUnit)}
 * method call.
 * <p>
 * Nanosecond precision time delta can be retrieved from any state by calling {@link StopWatch#getElapsed(TimeUnit)}
 * with desired {@link TimeUnit} MICROSECONDS or NANOSECONDS. In this case delta in between start and stop time
 * calculated in base unit in nanoseconds, and then converted to desiredUnit, causing loose in precision in excess
 * of one nanosecond.
 * <p>
 * The implementation uses {@link System#nanoTime()} as a source for all delta measurements. It is worth
 * mentioning, as there is a note at Java doc for the {@link System#nanoTime()} that its accuracy is about
 * microseconds, such values may be not enough in some situations.
 *
 */
@NotThreadSafe
public final class StopWatch {

    /**
     * Used only to warn about clock readings that go backwards or overflow.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(StopWatch.class);

    /**
     * Source of nanoseconds
     */
    @FunctionalInterface
    interface ITicker {
        long tick();
    }

    private static final ITicker SYSTEM_TICKER = System::nanoTime;

    /**
     * Creates new nanoseconds stop watch instance
     * @return new nanoseconds stop watch
     */
    @Nonnull
    public static StopWatch newNanosInstance() {
        return new StopWatch(TimeUnit.NANOSECONDS, false);
    }

    /**
     * Creates new microseconds stop watch instance
     * @return new microseconds stop watch
     */
    @Nonnull
    public static StopWatch newMicrosInstance() {
        return new StopWatch(TimeUnit.MICROSECONDS, false);
    }

    /**
     * Creates new milliseconds stop watch instance
     * @return new milliseconds stop watch
     */
    @Nonnull
    public static StopWatch newMillisInstance() {
        return new StopWatch(TimeUnit.MILLISECONDS, false);
    }

    /**
     * Creates new seconds stop watch instance
     * @return new seconds stop watch
     */
    @Nonnull
    public static StopWatch newSecondsInstance() {
        return new StopWatch(TimeUnit.SECONDS, false);
    }

    /**
     * Creates new minutes stop watch instance
     * @return new minutes stop watch
     */
    @Nonnull
    public static StopWatch newMinutesInstance() {
        return new StopWatch(TimeUnit.MINUTES, false);
    }

    /**
     * Creates new hours stop watch instance
     * @return new hours stop watch
     */
    @Nonnull
    public static StopWatch newHoursInstance() {
        return new StopWatch(TimeUnit.HOURS, false);
    }

    /**
     * Creates new days stop watch instance
     * @return new days stop watch
     */
    @Nonnull
    public static StopWatch newDaysInstance() {
        return new StopWatch(TimeUnit.DAYS, false);
    }

    /**
     * Creates new stop watch instance
     * @param unit base measurement unit
     *
     * @return new instance of {@link StopWatch} with supplied base unit
     */
    @Nonnull
    public static StopWatch newInstance(TimeUnit unit) {
        GearsPreconditions.checkArgument(unit != null, "unit must not be null");
        return new StopWatch(unit, false);
    }

    /**
     * Creates new stop watch instance
     * @param unit supported chrono unit
     *
     * @return new instance of {@link StopWatch} with supplied base unit
     */
    @Nonnull
    public static StopWatch newInstance(ChronoUnit unit) {
        GearsPreconditions.checkArgument(unit != null, "unit must not be null");
        return new StopWatch(TimeUnits.timeUnit(unit), false);
    }

    /**
     * Creates new stop watch instance with supplied base measurement, and started it
     * @param unit measurement base unit
     * @return new instance of {@link StopWatch} with supplied base unit
     */
    @Nonnull
    public static StopWatch newStartedInstance(TimeUnit unit) {
        GearsPreconditions.checkArgument(unit != null, "unit must not be null");
        return new StopWatch(unit, true);
    }

    /**
     * Creates new stop watch instance with supplied base measurement chrono unit, and started it
     * @param unit one of the supported chrono unit
     * @return new instance of {@link StopWatch} with supplied base unit
     */
    @Nonnull
    public static StopWatch newStartedInstance(ChronoUnit unit) {
        GearsPreconditions.checkArgument(unit != null, "unit must not be null");
        return new StopWatch(TimeUnits.timeUnit(unit), true);
    }


    private final TimeUnit unit;

    /**
     * Not final, so setTicker can swap in another time source.
     */
    private ITicker ticker = SYSTEM_TICKER;

    /**
     * Valid only in the STARTED and STOPPED states.
     */
    private long startNanos;

    private State state = State.CREATED;

    /**
     * Holds the measured nanoseconds once stopped; Long.MAX_VALUE means the span overflowed.
     */
    private long deltaNanos;

    /**
     * CREATED leads to STARTED, and from there to STOPPED; a stopped watch may be started again.
     */
    private enum State {
        CREATED, STARTED, STOPPED
    }

    /**
     * Creates new instance of {@link StopWatch} class with specified base measurement unit.
     * @param unit base time unit
     * @param started determines if watch is already started
     */
    private StopWatch(TimeUnit unit, boolean started) {
        this.unit = unit;
        if (started) {
            state = State.STARTED;
            // The ticker field is already initialized here, so the start time always comes from
            // the system clock. A ticker set later only affects readings taken after that.
            startNanos = ticker.tick();
        }
    }

    /**
     * Starts new measurement, which should be ended by calling {@link #stop()} method at some moment in future
     * @throws IllegalStateException if {@code StopWatch} was already started
     * @return {@code StopWatch} with started measurement
     */
    public StopWatch start() {
        // A stopped watch can be restarted, which clears the previous delta.
        GearsPreconditions.checkState(state != State.STARTED, "StopWatch was started already ");
        startNanos = ticker.tick();
        deltaNanos = 0;
        state = State.STARTED;

        return this;
    }

    /**
     * Stops measurement previously started by calling {@link #start()} method,
     * and calculates delta between measurement start and stop times.
     * @throws IllegalStateException if there is no active measurement was started
     * @return measured nanos expressed in this {@link StopWatch} base measurement units
     */
    public long stop() {
        // The clock is read before the state check so that the check's overhead is not counted in
        // the measured span.
        long stopNanos = ticker.tick();
        GearsPreconditions.checkState(state == State.STARTED, "StopWatch was not started or was stopped");
        state = State.STOPPED;
        deltaNanos = calculateDuration(this.startNanos, stopNanos);
        return convert(deltaNanos, unit);
    }

    /**
     * Tells if measurement was started and not yet stopped.
     * @return true if measurement was started and still running
     */
    public boolean isRunning() {
        return state == State.STARTED;
    }

    /**
     * Measures current state and return it as {@link #getElapsed(TimeUnit) getElapsed(unit)}
     * @return the total time measured in base units
     * @throws IllegalStateException if {@link StopWatch} instance was not started
     */
    public long getElapsed() {
        return getElapsed(unit);
    }

    /**
     * Measures and returns elapsed time {@code desiredUnit} units.
     *
     * @param desiredUnit the desired result unit
     * @return the total time measured in {@code desiredUnit} units
     * @throws IllegalStateException if {@link StopWatch} instance was not started
     **/
    public long getElapsed(ChronoUnit desiredUnit) {
        return getElapsed(TimeUnits.timeUnit(desiredUnit));
    }

    /**
     * Measures and returns elapsed time {@code desiredUnit} units.
     *
     * @param desiredUnit the desired result unit, must not be {@code null}
     * @return the total time measured in {@code desiredUnit} units
     * @throws IllegalArgumentException if {@code desiredUnit} is {@code null}
     * @throws IllegalStateException if {@link StopWatch} instance was not started
     **/
    public long getElapsed(TimeUnit desiredUnit) {
        GearsPreconditions.checkArgument(desiredUnit != null, "desiredUnit must not be null");
        GearsPreconditions.checkState(state != State.CREATED, "StopWatch was not started");
        // A running watch reads the clock again on each call; a stopped watch always returns the
        // frozen delta.
        return state == State.STARTED
                ? convert(calculateDuration(startNanos, ticker.tick()), desiredUnit)
                : convert(deltaNanos, desiredUnit);
    }

    /*
     * Changes the source of nanoseconds used for measurements.
     *
     * @param ticker ticker to use
     */
    void setTicker(ITicker ticker) {
        // Package-private hook for a controlled time source.
        this.ticker = ticker;
    }

    /**
     * Returns value of count nanoseconds between two values, returned by {@link ITicker#tick()} call.
     * Be tolerate to incorrect measured times span, possibly returned by System.nanoTime(),
     * by logging WARN messages if such overflows is found, generic overflow checks should
     * not be applied here.
     *
     * @param startNanos when measurement was started
     * @param stopNanos  when measurement was stopped
     * @return the calculated duration in nanoseconds
     */
    private static long calculateDuration(long startNanos, long stopNanos) {
        // Both readings have the same nonzero sign, so the subtraction cannot overflow. A negative
        // delta means the clock went backwards and is reported as 0.
        if (Long.signum(startNanos) * Long.signum(stopNanos) == 1) {
            long deltaNanos = stopNanos - startNanos;
            if (deltaNanos >= 0) {
                return deltaNanos;
            }
            // When both readings are positive or both negative and the delta is negative, the
            // method returns here and never falls through.
            if (deltaNanos < 0) {
                LOGGER.warn(IMessagesList.Messages.timeGoesBack(startNanos, stopNanos));
                return 0;
            }
        }
        // A positive start and a non-positive stop means the counter wrapped past Long.MAX_VALUE.
        // The span is counted in two pieces: from start up to MAX_VALUE, and from MIN_VALUE to
        // stop, plus one step for the wrap. For example start = MAX_VALUE - 1 and stop = MIN_VALUE
        // gives 1 + 1 = 2.
        if (Long.signum(startNanos) >= 0 && Long.signum(stopNanos) <= 0) {
            long d = (stopNanos - Long.MIN_VALUE) + 1;
            long s = d + (Long.MAX_VALUE - startNanos);
            // A negative sum means the wrapped span does not fit in a long, so the result
            // saturates to the Long.MAX_VALUE marker.
            if (s < 0) {
                LOGGER.warn(IMessagesList.Messages.overflow(startNanos, stopNanos));
                return Long.MAX_VALUE;
            }
            return s;
        } else if (Long.signum(startNanos) <= 0 && Long.signum(stopNanos) >= 0) {
            long d = stopNanos - startNanos;
            if (d < 0) {
                LOGGER.warn(IMessagesList.Messages.overflow(startNanos, stopNanos));
                return Long.MAX_VALUE;
            }
            return d;
        }
        // This throw is never reached, because every sign combination is handled above.
        throw new IllegalStateException("start = " + startNanos + ", stop = " + stopNanos);
    }

    /**
     * Converts base nanos value to the given unit, keeping Long.MAX_VALUE (the overflow marker) unchanged.
     *
     * @param deltaNanos value in nanos to be converted to {@code unit} units
     * @param unit       desired units
     * @return value expressed in {@code unit} units
     */
    private static long convert(long deltaNanos, TimeUnit unit) {
        // Long.MAX_VALUE is kept as is, so the overflow marker survives conversion to any unit.
        return deltaNanos == Long.MAX_VALUE ? Long.MAX_VALUE : unit.convert(deltaNanos, TimeUnit.NANOSECONDS);
    }

    @Localizable
    interface IMessagesList {

        /**
         * Message texts come from the DefaultString templates, where {0} and {1} are the start and
         * stop readings.
         */
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("System.nanoTime() returns decreasing values, start = {0}, stop = {1}.")
        String timeGoesBack(long start, long stop);

        @DefaultString("Very long duration detected, start = {0}, stop = {1}")
        String overflow(long start, long stop);
    }
}

package com.e1c.chassis.gears.time;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.gears.base.GearsPreconditions;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

/**
 * A lightweight time unit that started at a given time, and is checked periodically to see if it has expired.
 * <p>
 * A typical use-case is when you've performed restricted work before you've called some external library.
 * At this point, you could plumb through how much time remains,
 * but this is usually arduous and error-prone if that library hasn't been setup to handle that.
 * More often than not, the expected deadline is computed right at the start,
 * and the remaining time is computed when we are about to perform further work.
 * </p>
 * <p>Even though the instance of this class isn't immutable, it internal state couldn't be changed.
 * The result of the methods of this class are always consistent.</p>
 */
@ThreadSafe
public final class Deadline {

    /**
     * Timeout length in nanoseconds, measured from the moment the stop watch was started.
     */
    private final long nanos;

    private final StopWatch stopWatch;

    /**
     * Creates a new instance of the <code>Deadline</code> class
     * representing the timeout after the given <code>timeout</code>.
     *
     * @param timeout the timeout.
     * @return new instance of the <code>Deadline</code> class.
     */
    @Nonnull
    public static Deadline newTimeoutInstance(Duration timeout) {
        GearsPreconditions.checkArgument(timeout != null, "timeout must not be null");
        // A negative Duration is not rejected here and gives a deadline that is already missed.
        return new Deadline(timeout.toNanos());
    }

    /**
     * Creates a new instance of the <code>Deadline</code> class
     * representing the timeout after the given <code>timeout</code>.
     *
     * @param timeout the timeout in specified <code>unit</code>.
     * @param unit    the time unit of the <code>timeout</code> argument
     * @return new instance of the <code>Deadline</code> class.
     * @throws IllegalArgumentException if the <code>timeout</code> is negative or the <code>unit</code> is {@code null}.
     */
    @Nonnull
    public static Deadline newTimeoutInstance(long timeout, TimeUnit unit) {
        GearsPreconditions.checkArgument(timeout >= 0, "timeout must be non-negative");
        GearsPreconditions.checkArgument(unit != null, "unit must not be null");
        // TimeUnit.convert saturates at Long.MAX_VALUE, so a very long timeout becomes about 292
        // years rather than overflowing.
        return new Deadline(TimeUnit.NANOSECONDS.convert(timeout, unit));
    }

    private Deadline(long nanos) {
        this(nanos, StopWatch.newStartedInstance(TimeUnit.NANOSECONDS));
    }

    /**
     * Package-private so a stop watch with a controlled ticker can be injected.
     */
    Deadline(long nanos, StopWatch stopWatch) {
        this.nanos = nanos;
        this.stopWatch = stopWatch;
    }

    /**
     * The remaining time until the deadline expires.
     *
     * @return returns the remaining time, or 0 if the deadline has passed.
     */
    public long getRemainingTime(TimeUnit unit) {
        // Reads the clock once, so the sign check and the converted value agree. A remaining time
        // shorter than one unit converts down to 0.
        long remainingTime = nanos - stopWatch.getElapsed();
        return remainingTime > 0 ? unit.convert(remainingTime, TimeUnit.NANOSECONDS) : 0;
    }

    public long getRemainingTime(ChronoUnit unit) {
        return getRemainingTime(TimeUnits.timeUnit(unit));
    }

    /**
     * Indicates if the deadline has passed.
     *
     * @return {@code true} if the deadline has passed, otherwise - {@code false}.
     */
    public boolean isMissed() {
        // Strict comparison: when elapsed equals nanos exactly, the deadline is not yet missed
        // even though the remaining time is already 0.
        return stopWatch.getElapsed() > nanos;
    }

    @Override
    public String toString() {
        return "Deadline{nanos=" + nanos + '}';
    }
}

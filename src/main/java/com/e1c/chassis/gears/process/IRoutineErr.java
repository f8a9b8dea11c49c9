package com.e1c.chassis.gears.process;

import com.e1c.annotations.Nullable;

import net.jcip.annotations.Immutable;

/**
 * Captured stderr of a failed routine; content is absent when none was produced or the limit
 * discarded it.
 */
@Immutable
public interface IRoutineErr
{
    /**
     * @return available failed process stderr content or {@code null} if process was not able to
     * failed with stderr content or content was discarded due to limit.
     */
    @Nullable
    String content();

    /**
     * @return {@code true} if there were no stderr content lost due to buffer limit during
     * process run and {@code false} if some was lost or was limited to zero-length.
     */
    boolean entire();

    /**
     * @return {@code true} if there were a process that failed with stderr content
     * and {@code false} if the process was not able to
     * failed with stderr content of if buffer limit were set to zero.
     */
    boolean exists();
}

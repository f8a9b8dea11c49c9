package com.e1c.chassis.gears.process;

import com.e1c.annotations.Nullable;

import net.jcip.annotations.Immutable;

/**
 * Captured stdout of a successful routine; entire() tells whether the symbol or byte limit cut it.
 */
@Immutable
public interface IRoutineOut
{
    /**
     * @return available successfully completed process stdout content or {@code null}
     * if process was not able to complete successfully
     * with stdout content or content was discarded due to limit.
     */
    @Nullable
    String content();

    /**
     * @return {@code true} if there were no stdout content lost due to buffer limit during
     * process run and {@code false} if some was lost or was limited to zero-length.
     */
    boolean entire();

    /**
     * @return {@code true} if there were a process that has successfully completed with stdout
     * content and {@code false} if the process was not able to complete successfully with
     * stdout content of if buffer limit were set to zero.
     */
    boolean exists();
}

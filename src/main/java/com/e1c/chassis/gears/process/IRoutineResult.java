package com.e1c.chassis.gears.process;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import net.jcip.annotations.Immutable;

/**
 * <p>{@code IRoutineResult} is the result of Routine command requests. It allows to get request
 * status information and returns response data and other information, obtained
 * via evaluations of Routine requests.</p>
 * <p>Typical usage of {@code IRoutineResult} is to check command request status via
 * {@code started()} or {@code completed()} methods and get response data via {@code out()}
 * when the request succeeded, and get {@code code()} with {@code err()}
 * - when the request failed.</p>
 */
@Immutable
public interface IRoutineResult {

    /**
     * @return {@code true} if the operation is already finished, else returns
     * {@code false}.
     * @see #started()
     */
    boolean completed();

    /**
     * <p>Indicates whether the command routine request had been started successfully.
     * If {@code started()} returns {@code false} then {@link #inProcessCause()} contains exception why the process
     * could not start.</p>
     * <p>Can be used to detect invocation errors.</p>
     * @return whether the command request had been started successfully.
     */
    boolean started();

    /**
     * <p>Returns the process exit code except cases when underlying process did not start.</p>
     * @return the process exit code if process started.
     */
    int code();

    /**
     * <p>Returns PID of underlying process.</p>
     */
    long pid();

    /**
     * @return stdOut handler that may read text content stored in this IRoutineResult.
     */
    @Nonnull
    IRoutineOut out();

    /**
     * @return stdErr handler that may read text content stored in this IRoutineResult.
     */
    @Nonnull
    IRoutineErr err();

    /**
     * <p>Returns the cause of failure, if any.</p>
     * <p>If underlying process did not terminate, get the exit code with {@link #code()}.</p>
     * @return the cause of failure.
     */
    @Nullable
    Exception inProcessCause();
}

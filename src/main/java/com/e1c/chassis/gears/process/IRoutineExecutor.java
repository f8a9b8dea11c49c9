package com.e1c.chassis.gears.process;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.gears.bytesize.ByteSize;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Routine executor (requiring no handling, except for the result) might be used
 * to send to OS a system command, which might take time to complete (uses blocking commands
 * under-the-hood due to that reason).
 */
@NotThreadSafe
public interface IRoutineExecutor
{

    /**
     * Runs configured command and checks if its exit-code equals 0.
     * @return {@code true} if exit-code equals to 0, otherwise {@code false}.
     */
    boolean check();

    /**
     * Runs configured command and checks its result with the given precondition.
     * @param precondition logic method for processing after process failed.
     *                     Fail message from process passed to {@link Predicate} argument
     *                     of method.
     */
    boolean check(Predicate<String> precondition);

    /**
     * Runs configured command and wraps fail message by exception if its
     * exit-code is not equal to 0.
     */
    void proc();

    /**
     * Runs the command and returns captured stdout; content may be null on failure or when it was
     * discarded by the limit.
     */
    @Nonnull
    IRoutineOut func();

    /**
     * Runs the command and returns the full result without throwing on a nonzero exit code, with
     * start failures reported via inProcessCause().
     */
    @Nonnull
    IRoutineResult exec();

    /**
     * See IRoutineExecutor.
     */
    @NotThreadSafe
    interface IRoutineExecutorBuilder
    {
        /**
         * Default cap on characters kept from stdout/stderr, 1_048_576 = 1024 * 1024 symbols.
         */
        int DEFAULT_ROUTINE_OUTPUT_SYMBOLS_LIMIT = 1_048_576;

        /**
         * Sets logger used by the executor.
         *
         * @param logger valid Slf4j logger.
         */
        @Nonnull
        IRoutineExecutor.IRoutineExecutorBuilder logger(Logger logger);

        /**
         * Sets custom identifier for the executor that will be displayed in output,
         * errors and completion messages. Argument id, if defined, must have unique
         * value to avoid logs confusion and use characters appropriate for file name
         * (to simplify troubleshooting by admins) with length not exceeding 25 symbols.
         */
        @Nonnull
        IRoutineExecutor.IRoutineExecutorBuilder id(String id);

        /**
         * Required parameter. Sets command, that will be executed by ProcessExecutor.
         * @param command command and its arguments.
         * @return Builder with assigned command.
         */
        @Nonnull
        IRoutineExecutor.IRoutineExecutorBuilder command(String... command);

        /**
         * Required parameter. Sets command, that will be executed by ProcessExecutor.
         * @param command command and its arguments.
         * @return Builder with assigned command.
         */
        @Nonnull
        IRoutineExecutor.IRoutineExecutorBuilder command(List<String> command);

        /**
         * Optional parameter. Replaces default process builder environment. Only the specified
         * variables will be passed to the subprocess. If {@code environment} map is empty
         * then subprocess will have no environment at all. Can override values of inherited
         * environment from launching JVM process. Null keys and values in map are not valid.
         *
         * <b>Defaults:</b> same environment is inherited by the child process.
         *
         * @param environment nonexistent/empty environment, or its keys and values.
         */
        @Nonnull
        IRoutineExecutor.IRoutineExecutorBuilder environment(Map<String, String> environment);

        /**
         * Optional parameter. Sets process builder working directory.
         *
         * <b>Defaults:</b> Does not assign process builder working directory.
         *
         * @param directory current directory of subprocess, must be a valid file path pointing to existing directory.
         */
        @Nonnull
        IRoutineExecutor.IRoutineExecutorBuilder directory(File directory);

        /**
         * Optional parameter. Limits symbols count to be saved/used from process/thread
         * stderr/stdout output streams.
         *
         * <b>Defaults:</b>
         * {@link  IRoutineExecutor.IRoutineExecutorBuilder#DEFAULT_ROUTINE_OUTPUT_SYMBOLS_LIMIT} symbols.
         * <p>
         * Possible to use with additional timeout option.
         *
         * @param symbolsLimit symbols limit, better to minimise parameter to increase speed
         * or to not set the value for the default
         */
        @Nonnull
        IRoutineExecutor.IRoutineExecutorBuilder outErrSymbolsLimit(int symbolsLimit);

        /**
         * Optional parameter. Limits bytes to be saved/used from process/thread
         * stderr/stdout output streams.
         *
         * Possible to use with additional timeout option.
         *
         * <b>Defaults:</b> not used.
         */
        @Nonnull
        IRoutineExecutor.IRoutineExecutorBuilder outErrBytesLimit(ByteSize bytesLimit);

        /**
         * Optional parameter. Regulate to abort process by some predefined timeout.
         * Routine execution may be terminated not providing the requested data
         * by some factors (external etc.), and it can be workaround by the option.
         *
         * Timeout counts from time point when process is being started, then it normally
         * or by timeout (forced) completes.
         *
         * Exact abort time might vary.
         *
         * Possible to use with stderr/stdout output streams limits.
         *
         * <b>Defaults:</b> not used.
         */
        @Nonnull
        IRoutineExecutor.IRoutineExecutorBuilder timeout(Duration timeout);

        /**
         * Optional parameter. If there is need to handle processing of the command fail
         * logic, then it might be more interesting for particular
         * cases to define an explicit specific error message for exception.
         *
         * <b>Defaults:</b> generated message.
         */
        @Nonnull
        IRoutineExecutor.IRoutineExecutorBuilder errorMessage(String errorMessage);

        /**
         * Optional parameter. Assigns log level to loggings of subprocess output and error streams.
         * @param outErrLogLevel available values are: TRACE, DEBUG, INFO,
         *                       WARN, ERROR (all from {@code org.slf4j.event.Level enum}).
         * @return Builder with assigned outErrLogLevel.
         */
        @Nonnull
        IRoutineExecutor.IRoutineExecutorBuilder outErrLogLevel(Level outErrLogLevel);

        /**
         * Returns configured instance of Executor for routine runs.
         */
        @Nonnull
        IRoutineExecutor build();
    }
}

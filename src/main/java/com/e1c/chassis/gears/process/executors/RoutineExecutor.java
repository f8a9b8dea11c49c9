package com.e1c.chassis.gears.process.executors;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.chassis.gears.process.IRoutineErr;
import com.e1c.chassis.gears.process.IRoutineExecutor;
import com.e1c.chassis.gears.process.IRoutineOut;
import com.e1c.chassis.gears.process.IRoutineResult;
import com.e1c.chassis.gears.process.ProcessExternalException;
import com.e1c.chassis.gears.process.RoutineExecutionException;
import com.e1c.chassis.gears.time.Deadline;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Executes routine commands, i.e., commands which produce a relatively small amount of output.<br/>
 * This executor implementation reads the process output into memory and has basic support for
 * checking of the output.<br/>
 * There are several ways to execute a routine:
 * <ul>
 * <li><code>proc()</code> runs the command and throws an exception if it did not succeed.</li>
 * <li><code>func()</code> runs the command, throws an exception if it did not succeed, and returns
 * its stdout.</li>
 * <li><code>check()</code> and <code>check(Predicate)</code> run the command and return whether it
 * succeeded (and, for the latter, whether its stdout satisfies the predicate) without throwing.</li>
 * <li><code>exec()</code> runs the command and returns an object describing the outcome: exit code,
 * pid, stdout, stderr and the exception thrown while executing, if any.<br/>
 * To learn how to construct the method parameters, refer to the {@link IRoutineExecutorBuilder}.</li>
 * </ul>
 * A routine can be executed only once.
 * <p>
 * This is not a thread safe utility class.
 * </p>
 */
@NotThreadSafe
public final class RoutineExecutor extends CommandExecutorBase implements IRoutineExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(RoutineExecutor.class);

    /**
     * A thread name prefix for routines util threads.
     */
    private static final String THREAD_NAME_PREFIX = "routine-exec";

    /**
     * A thread name standard suffix for computing routine stdout thread names.
     */
    private static final String THREAD_NAME_OUT_SUFFIX = "-out";

    /**
     * A thread name standard suffix for computing routine stderr thread names.
     */
    private static final String THREAD_NAME_ERR_SUFFIX = "-err";

    /**
     * A timeout for waiting for reader threads completion.
     */
    private static final Duration THREAD_JOIN_TIMEOUT = Duration.ofMillis(500);

    private final Logger logger;

    /**
     * An id, can be provided by the caller, otherwise derived from the command.
     */
    private final String id;

    @Nullable
    private final File directory;

    private final List<String> command;

    private final Map<String, String> environmentVariables;

    /**
     * A maximum number of symbols that can be read from the process output and stderr,
     * if {@code null} then {@code outErrBytesLimit} is used, if not both - the default value is used.
     */
    @Nullable
    private final Integer outErrSymbolsLimit;

    /**
     * A maximum number of bytes that can be read from the process output and stderr,
     * if {@code null} then {@code outErrSymbolsLimit} is used instead.
     */
    @Nullable
    private final ByteSize outErrBytesLimit;

    /**
     * Max time to wait for a process to complete.
     */
    private final Duration timeout;

    private final String errorMessage;

    private final Level outErrLogLevel;

    /**
     * A process exit code, only is accessible if the process was waited for completion.
     */
    @SuppressWarnings({"squid:S1104", "FieldCanBeLocal"})
    @Nullable
    private Integer code;

    /**
     * Process stdout contents, {@code null} if the output was discarded.
     */
    @SuppressWarnings({"squid:S1104", "FieldCanBeLocal"})
    @Nullable
    private StreamContents out;

    /**
     * Process stderr contents, {@code null} if the output was discarded.
     */
    @SuppressWarnings({"squid:S1104", "FieldCanBeLocal"})
    @Nullable
    private StreamContents err;

    private boolean executionAttemptDone;

    /**
     * Handle of the started process.
     */
    private ProcessHandle handle;

    /**
     * Constructs the builder.
     *
     * @return builder
     */
    @Nonnull
    public static RoutineExecutorBuilder builder() {
        return new RoutineExecutorBuilder();
    }

    /**
     * Constructor
     *
     * @param builder the builder holding the settings
     */
    private RoutineExecutor(final RoutineExecutorBuilder builder) {
        logger = builder.logger != null ? builder.logger : LOGGER;
        // Brackets are added only to caller ids; build() has already passed a caller id through
        // normalizeId.
        id = builder.id != null ? "[" + builder.id + "]" : normalizeId(builder.command.toString());

        // At most one limit is active; symbols win over bytes, and with neither given the default
        // symbols limit applies.
        if ((builder.outErrSymbolsLimit == null) && (builder.outErrBytesLimit == null)) {
            outErrSymbolsLimit = IRoutineExecutorBuilder.DEFAULT_ROUTINE_OUTPUT_SYMBOLS_LIMIT;
            outErrBytesLimit = null;
        } else if (builder.outErrSymbolsLimit != null) {
            outErrSymbolsLimit = builder.outErrSymbolsLimit;
            outErrBytesLimit = null;
        } else {
            outErrSymbolsLimit = null;
            outErrBytesLimit = builder.outErrBytesLimit;
        }

        directory = builder.directory;
        command = builder.command;
        environmentVariables = builder.environmentVariables;

        // With no timeout, the maximum nano duration stands in for "wait forever" while keeping
        // the Deadline arithmetic in range.
        timeout = builder.timeout != null ? builder.timeout : Duration.ofNanos(Long.MAX_VALUE);
        errorMessage = builder.errorMessage;
        // TRACE is the default, so output is usually not logged and check() can discard it.
        outErrLogLevel = builder.outErrLogLevel != null ? builder.outErrLogLevel : Level.TRACE;
    }

    @Override
    public boolean check() {
        checkNoExecutionAttempt();

        // Asks to discard output, but shouldDiscardOutput keeps it anyway when output logging is
        // on at the configured level.
        return constructProcessAndExecute(true, true);
    }

    @Override
    public boolean check(final Predicate<String> outTestPredicate) {
        checkNoExecutionAttempt();
        validatePredicate(outTestPredicate);

        // Output must be kept here (false) because the predicate tests stdout; out is non-null
        // only when the process ran to exit with code 0.
        return constructProcessAndExecute(false, true) && outTestPredicate.test(out.getResult());
    }

    @Override
    public void proc() {
        checkNoExecutionAttempt();

        final var success = constructProcessAndExecute(false, false);

        if (success) {
            return;
        }

        if (errorMessage != null) {
            throw new RoutineExecutionException(errorMessage, code, err());
        } else {
            throw new RoutineExecutionException(IMessagesList.Messages.executionFailed(id), code, err());
        }
    }

    @Nonnull
    @Override
    public IRoutineOut func() {
        checkNoExecutionAttempt();

        final var success = constructProcessAndExecute(false, false);

        if (!success) {
            if (errorMessage != null) {
                throw new RoutineExecutionException(errorMessage, code, err());
            } else {
                throw new RoutineExecutionException(IMessagesList.Messages.executionFailed(id), code, err());
            }
        }

        return out();
    }

    @Nonnull
    @Override
    public IRoutineResult exec() {
        checkNoExecutionAttempt();

        Exception e = null;

        try {
            // Exceptions are caught, not suppressed at the source, so the returned result can
            // report them through inProcessCause().
            constructProcessAndExecute(false, false);
        } catch (final Exception ex) {
            e = ex;
        }

        // A final copy of e, needed because the anonymous class below can only capture effectively
        // final locals.
        final var inProcessCause = e;

        return new IRoutineResult() {

            @Override
            public boolean completed() {
                // Code is set only after the process exits within the deadline, so null means
                // killed, timed out or never started.
                return code != null;
            }

            @Override
            public boolean started() {
                // Handle is set right after start, so a result whose start failed reports not
                // started and has no pid.
                return handle != null;
            }

            @Override
            public int code() {
                if (code == null) {
                    throw new UnsupportedOperationException(IMessagesList.Messages.processHasntCompleted(id));
                }

                return code;
            }

            @Override
            public long pid() {
                if (handle == null) {
                    throw new UnsupportedOperationException(IMessagesList.Messages.processDidntStart(id));
                }

                return handle.pid();
            }

            @Override
            public IRoutineOut out() {
                return RoutineExecutor.this.out();
            }

            @Override
            public IRoutineErr err() {
                return RoutineExecutor.this.err();
            }

            @Override
            public Exception inProcessCause() {
                return inProcessCause;
            }

        };
    }

    @Nonnull
    private IRoutineOut out() {
        // Throws if called before any execution attempt, which keeps out() from reporting a
        // not-yet-run routine as having no output.
        checkExecutionAttempt();

        return new IRoutineOut() {

            @Override
            public @Nullable String content() {
                return out != null ? out.getResult() : null;
            }

            @Override
            public boolean entire() {
                // When the output was discarded, entire() is false and exists() tells that case
                // apart from a truncated stream.
                return out != null && out.entire();
            }

            @Override
            public boolean exists() {
                return out != null;
            }

        };
    }

    @Nonnull
    private IRoutineErr err() {
        checkExecutionAttempt();

        return new IRoutineErr() {

            @Override
            public @Nullable String content() {
                return err != null ? err.getResult() : null;
            }

            @Override
            public boolean entire() {
                return err != null && err.entire();
            }

            @Override
            public boolean exists() {
                return err != null;
            }

        };
    }

    private boolean constructProcessAndExecute(final boolean discardOutputStreams, final boolean noExceptions) {
        try {
            Process process;

            try {
                process = startProcess(discardOutputStreams);
                handle = process.toHandle();
            } catch (final Exception e) {
                final String message;

                if (errorMessage != null) {
                    message = errorMessage;
                } else {
                    message = IMessagesList.Messages.failedToCreateAndStartProcess(id);
                }

                logger.warn(message);

                if (logger.isDebugEnabled()) {
                    logger.debug("Failed to create and start the process.", e);
                }

                if (noExceptions) {
                    return false;
                }

                throw new ProcessExternalException(message, e);
            }

            final var deadline = Deadline.newTimeoutInstance(timeout);

            // Read stdout and stderr unless the output is discarded
            if (!shouldDiscardOutput(discardOutputStreams)) {
                // Process descriptor closing is the process completion indication
                final var outStreamReaderContext = readProcessOutErrAsync(process.getInputStream(),
                        getStdOutEncoding(), THREAD_NAME_PREFIX + id + THREAD_NAME_OUT_SUFFIX,
                        threadNameSuffixToStreamQualifier(THREAD_NAME_OUT_SUFFIX));
                final var errStreamReaderContext = readProcessOutErrAsync(process.getErrorStream(),
                        getStdErrEncoding(), THREAD_NAME_PREFIX + id + THREAD_NAME_ERR_SUFFIX,
                        threadNameSuffixToStreamQualifier(THREAD_NAME_ERR_SUFFIX));

                // Stdout is awaited before stderr and both draw on one deadline; if stdout uses it
                // all, stderr gets zero time and is read only if its reader has already finished.
                out = awaitOutResult(outStreamReaderContext, deadline);
                err = awaitErrResult(errStreamReaderContext, deadline);
            }

            try {
                // Waits only for what is left of the shared deadline, so the stream reads and the
                // wait for exit together never exceed the timeout.
                if (!process.waitFor(deadline.getRemainingTime(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS)) {
                    throw new TimeoutException(IMessagesList.Messages.timeoutElapsed(id, timeout.toSeconds()));
                }

                code = process.exitValue();
                closeProcessInputQuietly(process.getOutputStream());

                return code == 0;
            } catch (final Exception e) {

                // Restores the interrupt flag that waitFor cleared so callers further up can still
                // see it.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }

                // Any failure after start, including the timeout, kills the process and closes all
                // three pipes so no child or descriptor leaks.
                process.destroyForcibly();

                closeProcessInputQuietly(process.getOutputStream());
                closeProcessOutputQuietly(process.getInputStream());
                closeProcessOutputQuietly(process.getErrorStream());

                if (noExceptions) {
                    return false;
                }

                final String message;

                if (errorMessage != null) {
                    message = errorMessage;
                } else {
                    message = IMessagesList.Messages.executionFailed(id);
                }

                logger.warn(message);

                if (logger.isDebugEnabled()) {
                    logger.debug("Process failed to complete in " + timeout
                            + " or thread has been interruped (process has been asked for termination).");
                }

                throw new ProcessExternalException(message, e);
            }
        } finally {
            // Set in finally, so a failed start still counts as an attempt; a second call then
            // throws, and out() and err() become callable.
            executionAttemptDone = true;
        }
    }

    @Nonnull
    private StreamContents awaitErrResult(final StreamReaderContext context, final Deadline deadline) {
        try {
            // A reader failure or timeout becomes partial stderr whose text is the failure
            // message, so proc() and func() can still report something in their exception.
            return context.future.get(deadline.getRemainingTime(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();

            return StreamContents.create(e.getMessage(), false);
        } catch (ExecutionException | TimeoutException e) {
            return StreamContents.create(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), false);
        } finally {
            // The reader is interrupted and joined even on success, so no reader thread outlives
            // this call by more than the join timeout.
            interruptThreadAndJoin(context.thread, THREAD_JOIN_TIMEOUT.toMillis());
        }
    }

    @Nonnull
    private StreamContents awaitOutResult(final StreamReaderContext context, final Deadline deadline) {
        try {
            // Unlike stderr, a failed stdout read yields null content, so check(Predicate) would
            // pass null to the predicate.
            return context.future.get(deadline.getRemainingTime(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();

            return StreamContents.create(null, false);
        } catch (final Exception e) {
            return StreamContents.create(null, false);
        } finally {
            interruptThreadAndJoin(context.thread, THREAD_JOIN_TIMEOUT.toMillis());
        }
    }

    private Process startProcess(final boolean discardOutputStreams) throws IOException, SecurityException {
        final var processBuilder = new ProcessBuilder(command);

        if (!environmentVariables.isEmpty()) {
            processBuilder.environment().putAll(environmentVariables);
        }

        if (directory != null) {
            processBuilder.directory(directory);
        }

        // stdin is a pipe that is only closed after exit, so a child that reads stdin until EOF
        // will block until the timeout.
        processBuilder.redirectInput(ProcessBuilder.Redirect.PIPE);

        // Discarding at the OS level means no pipes are created, so no reader threads are needed
        // and nothing can fill up.
        if (shouldDiscardOutput(discardOutputStreams)) {
            processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
            processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        }

        return processBuilder.start();
    }

    private StreamReaderContext readProcessOutErrAsync(final InputStream inputStream, final Charset encoding,
            final String threadName, final String streamQualifier) {
        final var readResultFuture = new CompletableFuture<StreamContents>();
        final var scannerThread = new Thread(
                new StreamReaderTask(readResultFuture, inputStream, encoding, streamQualifier));
        scannerThread.setName(threadName);
        // Daemon readers cannot keep the JVM alive if a stream never closes and the join times
        // out.
        scannerThread.setDaemon(true);
        scannerThread.start();

        return new StreamReaderContext(readResultFuture, scannerThread);
    }

    /**
     * Interrupts the {@code thread} and joins on it.<br/>
     * Restores the caller's interrupted status afterwards.
     *
     * @param thread  thread to interrupt and join on; must not be {@code null}
     * @param timeout join timeout in milliseconds
     */
    private void interruptThreadAndJoin(final Thread thread, final long timeout) {
        // Clears the caller's interrupt flag first; otherwise join would throw at once and the
        // reader would never get a chance to finish.
        final var interrupted = Thread.interrupted();

        thread.interrupt();

        try {
            thread.join(timeout);

            if (thread.isAlive()) {
                LOGGER.warn(IMessagesList.Messages.routineThreadStillAlive(id, thread.getName()));
            }

            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        } catch (final InterruptedException e) {
            LOGGER.warn(IMessagesList.Messages.routineThreadStillAlive(id, thread.getName()));
            // Even if we restore the interruption status,
            // it does not say anything about whether the thread actually exists
            Thread.currentThread().interrupt();
        }
    }

    private boolean shouldDiscardOutput(final boolean discardOutputStreams) {
        // Process output is discarded only when it is not logged
        return (!outputLogEnabled(logger, outErrLogLevel)) && discardOutputStreams;
    }

    /**
     * Takes the thread name suffix and removes the marker character ('-'), thus <code>-err</code> becomes <code>err</code>
     *
     * @param threadNameSuffix thread name suffix
     * @return string without the first character
     */
    @Nonnull
    private String threadNameSuffixToStreamQualifier(final String threadNameSuffix) {
        // Removes the first character only; the suffix must be non-empty.
        return threadNameSuffix.substring(1);
    }

    // Static methods

    private static void validatePredicate(final Predicate<String> predicate) {
        if (predicate == null) {
            throw new IllegalArgumentException("Output check predicate must not be null.");
        }
    }

    private static void validateOutSymbolsLimit(final Integer outErrSymbolsLimit) {
        if (outErrSymbolsLimit == null) {
            return;
        }

        // Zero is accepted despite the message; with a limit of 0 any line with at least one
        // character is dropped, but empty lines are still kept.
        if (outErrSymbolsLimit < 0) {
            throw new IllegalArgumentException("outErrSymbolsLimit must be greater then zero.");
        }
    }

    // Class members

    private void checkNoExecutionAttempt() {
        if (executionAttemptDone) {
            throw new IllegalStateException("Routine has already been executed.");
        }
    }

    private void checkExecutionAttempt() {
        if (!executionAttemptDone) {
            throw new IllegalStateException("Routine has not been executed yet.");
        }
    }

    // Builder

    @NotThreadSafe
    public static final class RoutineExecutorBuilder implements IRoutineExecutorBuilder {

        private Logger logger;

        private String id;

        private File directory;

        private List<String> command = List.of();

        private Map<String, String> environmentVariables = Map.of();

        private Integer outErrSymbolsLimit;

        private ByteSize outErrBytesLimit;

        private Duration timeout;

        private String errorMessage;

        private Level outErrLogLevel;

        // Constructors

        /**
         * Constructor
         */
        private RoutineExecutorBuilder() {}

        // Builders

        @Override
        @Nonnull
        public RoutineExecutorBuilder logger(final Logger logger) {
            this.logger = logger;

            return this;
        }

        @Override
        @Nonnull
        public RoutineExecutorBuilder id(final String id) {
            this.id = id;

            return this;
        }

        @Override
        @Nonnull
        public RoutineExecutorBuilder command(final String... command) {
            if ((command == null) || (command.length == 0)) {
                this.command = List.of();
            } else {
                // Copied so later changes to the caller's array or list do not affect the
                // executor; nulls inside are rejected by List.copyOf.
                this.command = List.copyOf(Arrays.asList(command));
            }

            return this;
        }

        @Override
        @Nonnull
        public RoutineExecutorBuilder command(final List<String> command) {
            if ((command == null) || (command.size() == 0)) {
                this.command = List.of();
            } else {
                this.command = List.copyOf(command);
            }

            return this;
        }

        @Override
        @Nonnull
        public RoutineExecutorBuilder environment(final Map<String, String> environmentVariables) {
            this.environmentVariables = validateAndCopyEnvironment(environmentVariables);

            return this;
        }

        @Override
        @Nonnull
        public RoutineExecutorBuilder directory(final File directory) {
            this.directory = directory;

            return this;
        }

        @Override
        @Nonnull
        public RoutineExecutorBuilder outErrSymbolsLimit(final int outErrSymbolsLimit) {
            // Setting one limit clears the other, so the last call decides which limit applies.
            this.outErrSymbolsLimit = outErrSymbolsLimit;
            outErrBytesLimit = null;

            return this;
        }

        @Override
        @Nonnull
        public IRoutineExecutorBuilder outErrBytesLimit(final ByteSize outErrBytesLimit) {
            outErrSymbolsLimit = null;
            this.outErrBytesLimit = outErrBytesLimit;

            return this;
        }

        @Override
        @Nonnull
        public IRoutineExecutorBuilder timeout(final Duration timeout) {
            this.timeout = timeout;

            return this;
        }

        @Override
        @Nonnull
        public IRoutineExecutorBuilder errorMessage(final String errorMessage) {
            this.errorMessage = errorMessage;

            return this;
        }

        @Override
        @Nonnull
        public IRoutineExecutorBuilder outErrLogLevel(final Level outErrLogLevel) {
            this.outErrLogLevel = outErrLogLevel;

            return this;
        }

        @Override
        @Nonnull
        public RoutineExecutor build() {
            // Validation and id normalisation happen here, so the constructor can assume a checked
            // command and log level.
            validateCommand(command);
            validateOutSymbolsLimit(outErrSymbolsLimit);
            validateOutputLogLevel(outErrLogLevel);
            id = normalizeId(id);

            return new RoutineExecutor(this);
        }

    }

    /**
     * Contains a stream reading outcome and tells whether the stream was read entirely
     */
    private static final class StreamContents {

        private final String result;

        private final boolean entire;

        static StreamContents create(@Nullable final String result, final boolean entire) {
            return new StreamContents(result, entire);
        }

        /**
         * Constructor
         *
         * @param result process output
         * @param entire whether the process output was complete
         */
        private StreamContents(@Nullable final String result, final boolean entire) {
            this.result = result;
            this.entire = entire;
        }

        @Nullable
        String getResult() {
            return result;
        }

        boolean entire() {
            return entire;
        }
    }

    /**
     * Contains stream context
     */
    private static final class StreamReaderContext {

        private final CompletableFuture<StreamContents> future;

        private final Thread thread;

        /**
         * Constructor
         *
         * @param future future completed with the stream contents
         * @param thread thread reading the stream
         */
        StreamReaderContext(final CompletableFuture<StreamContents> future, final Thread thread) {
            this.future = future;
            this.thread = thread;
        }
    }

    /**
     * Task that is launched for stream reading
     */
    private final class StreamReaderTask implements Runnable {

        private final CompletableFuture<StreamContents> future;

        private final InputStream stream;

        private final Charset encoding;

        private final String streamName;

        /**
         * Constructor
         *
         * @param future     future to complete with the stream contents
         * @param stream     stream to read
         * @param encoding   stream encoding
         * @param streamName stream name used in log output
         */
        StreamReaderTask(final CompletableFuture<StreamContents> future, final InputStream stream,
                final Charset encoding, final String streamName) {
            this.future = future;
            this.stream = stream;
            this.encoding = encoding;
            this.streamName = streamName;
        }

        @Override
        public void run() {
            final var outBuilder = new StringBuilder();
            var completeResult = true;
            var readSymbols = 0;
            var readBytes = 0;

            try (final var scan = new Scanner(stream, encoding)) {
                final var outputLoggingEnabled = outputLogEnabled(logger, outErrLogLevel);

                while (scan.hasNextLine()) {
                    final var line = scan.nextLine();
                    // Counters include only line contents, not line separators, so a limit of 10
                    // symbols allows two 5-character lines.
                    readSymbols += line.length();
                    // Encodes each line again just to count bytes; for a multibyte charset this
                    // can exceed the symbol count.
                    readBytes += line.getBytes(encoding).length;

                    // The limit is checked after adding the line, so the first line past the limit
                    // and every line after it are dropped, but reading goes on so the pipe keeps
                    // draining.
                    if (((outErrSymbolsLimit != null) && (readSymbols > outErrSymbolsLimit))
                            || ((outErrBytesLimit != null) && (readBytes > outErrBytesLimit.toBytes().intValue()))) {
                        if (outputLoggingEnabled) {
                            logOutput(id, streamName, IMessagesList.Messages.discarded(), line, logger,
                                    outErrLogLevel);
                        }

                        completeResult = false;
                    } else {
                        if (outputLoggingEnabled) {
                            logOutput(id, streamName, line, logger, outErrLogLevel);
                        }

                        // Every kept line gets a system line separator, so non-empty content
                        // always ends with one even if the process output did not.
                        outBuilder.append(CommandExecutorBase.replaceEolsWithSystemEol(line));
                        outBuilder.append(System.lineSeparator());
                    }
                }

                future.complete(StreamContents.create(outBuilder.toString(), completeResult));
            } catch (final Throwable e) { // NOSONAR any failure is passed to the future
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }

                future.completeExceptionally(e);
            }
        }
    }

}

package com.e1c.chassis.gears.process.executors;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.chassis.gears.process.IAsyncProcessExecutor;
import com.e1c.chassis.gears.process.IProcessExecutor;
import com.e1c.chassis.gears.process.ProcessExternalException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Flow;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Synchronous and asynchronous process executor in Java-way.<br/>
 * This implementation is not thread safe!<br/>
 * The main difference is that this implementation redirects process I/O as a raw bytes, but not as a text. It makes it
 * possible to execute commands that consume/produce binary I/O.<br/>
 * For convenience purposes there are several ways to read/write from/to standard streams. As you can see there are few
 * consuming ways for process output.<br/>
 */
@NotThreadSafe
public final class ProcessExecutor extends CommandExecutorBase
        implements IProcessExecutor, IAsyncProcessExecutor {

    /** Default logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessExecutor.class);
    /** Minimum time to wait process to stop after a strong command. */
    private static final Duration MIN_STOP_TIMEOUT = Duration.ofMillis(100);
    /** Buffer size for streams to pipe. */
    private static final ByteSize STREAMING_BUFFER_SIZE = ByteSize.fromBytes(BigInteger.valueOf(8192));
    /** Prefix for threads assigned by this thread pool. */
    private static final String THREAD_NAME_PREFIX = "process-exec";
    /** Suffix for initial thread name. */
    private static final String THREAD_NAME_MAIN_SUFFIX = "-main";
    /** Suffix for thread name for process input streaming. */
    private static final String THREAD_NAME_INPUT_SUFFIX = "-in";
    /** Suffix for thread name for process output streaming. */
    private static final String THREAD_NAME_OUTPUT_SUFFIX = "-out";
    /** Suffix for thread name for process error streaming. */
    private static final String THREAD_NAME_ERR_SUFFIX = "-err";
    /** Suffix for thread name for user's publisher launching. */
    private static final String THREAD_NAME_USER_PUBLISHER_SUFFIX = "-publisher";
    /** Suffix for thread name for user's streamer launching. */
    private static final String THREAD_NAME_USER_STREAMER_SUFFIX = "-streamer";

    /** Logger for debug and diagnostic purposes. */
    private final Logger logger;
    /** User defined id of the process. */
    private final String id;
    /** Directory where to execute the command. Can be null. */
    @Nullable
    private final Path directory;
    /** Description of the command to execute and its arguments. */
    private final List<String> command;
    /** Environment variables for the process. */
    private final Map<String, String> environmentVariables;
    /** True if process error stream must be directed to process output stream. */
    private final boolean redirectErr;

    /** Encoding of lines supplied by {@link #inLinesPublisher}. */
    private final Charset inLinesPublisherEncoding;
    /** Publisher of String lines which will be written to process's standard input stream. Can be null. */
    private final Flow.Publisher<String> inLinesPublisher;
    /** Path to file which will be redirected to process's standard input stream. Can be null. */
    private final Path inFile;
    /** Lambda which will be supplied with output stream. All data from this stream would be piped to process's
     * standard input stream. Can be null. */
    private final Consumer<OutputStream> inBytesStreamer;

    /** Text encoding of lines supplied by {@link #outLinesSubscriber} (text will be produced out of given bytes).
     * Can be null. */
    private final Charset outLinesSubscriberEncoding;
    /** Subscriber for lines which will be read from process's standard output stream (bytes will be converted to lines).
     * Can be null. */
    private final Flow.Subscriber<String> outLinesSubscriber;
    /** Path to file which will be used for process standard output stream redirection. Can be null. */
    private final Path outFile;
    /** Lambda which will be supplied with input stream. All data from process standard output stream will be piped to
     * this stream. Can be null. */
    private final Consumer<InputStream> outBytesStreamer;

    /** Text encoding of lines supplied by {@link #errLinesSubscriber} (text will be produced out of given bytes).
     * Can be null. */
    private final Charset errLinesSubscriberEncoding;
    /** Subscriber for lines which will be read from process's standard error stream (bytes will be converted to lines).
     * Can be null. */
    private final Flow.Subscriber<String> errLinesSubscriber;
    /** Path to file which will be used for process standard error stream redirection. Can be null. */
    private final Path errFile;
    /** Lambda which will be supplied with input stream. All data from process standard error stream will be piped to
     * this stream. Can be null. */
    private final Consumer<InputStream> errBytesStreamer;

    /** Thread pool to use inside this class. Can be provided by the user or constructed in place. See
     * {@link #ownThreadPool}. Must not be null. */
    private final ExecutorService threadPool;
    /** True if this executor service was constructed and thus must be closed as well. */
    private final boolean ownThreadPool;
    /** Log level which will be used to log lines of process output and error streams. */
    private final Level outErrLogLevel;

    /** Process. */
    private Process process;

    /** Future of the task which starts the process and services its streams. */
    private Future<?> processControllingFuture;
    /** {@link #waitFor()} future which allows to await process's execution results and to control process's execution
     * as a whole. */
    private ProcessExecutionFuture processExecutionFuture;

    /**
     * Constructs new builder for this executor type.
     * @return Builder instance.
     */
    @Nonnull
    public static ProcessExecutorBuilder builder() {
        return new ProcessExecutorBuilder();
    }

    /**
     * Constructs new instance using given builder.
     * @param builder Builder.
     */
    private ProcessExecutor(ProcessExecutorBuilder builder) {
        super();
        this.logger = builder.logger;
        this.id = builder.id != null
                ? '[' + builder.id + "]"
                : normalizeId(builder.command.toString());
        this.directory = builder.directory;
        this.command = builder.command;
        this.environmentVariables = builder.environmentVariables;
        this.inLinesPublisherEncoding = builder.inLinesPublisherEncoding;
        this.inLinesPublisher = builder.inLinesPublisher;
        this.inFile = builder.inFile;
        this.inBytesStreamer = builder.inBytesStreamer;
        this.outLinesSubscriberEncoding = builder.outLinesSubscriberEncoding;
        this.outLinesSubscriber = builder.outLinesSubscriber;
        this.outFile = builder.outFile;
        this.outBytesStreamer = builder.outBytesStreamer;
        this.errLinesSubscriberEncoding = builder.errLinesSubscriberEncoding;
        this.errLinesSubscriber = builder.errLinesSubscriber;
        this.errFile = builder.errFile;
        this.errBytesStreamer = builder.errBytesStreamer;
        this.redirectErr = builder.redirectErr;

        if (builder.threadPool == null) {
            // The pool has 0 core threads, at most 7, and a SynchronousQueue. Every task therefore
            // needs its own thread at once, or it is rejected. Seven covers the most one run
            // submits: the main task, plus an input, output and error task, each of which may add
            // a user publisher or streamer task.
            this.threadPool = new ThreadPoolExecutor(
                    0, 7,
                    0L, TimeUnit.MILLISECONDS,
                    new SynchronousQueue<Runnable>(),
                    r -> {
                        Thread thread = new Thread(r);
                        thread.setName(createThreadName(null));
                        // These are non-daemon threads, so a running process task keeps the JVM
                        // alive until close or destroy shuts the pool down.
                        thread.setDaemon(false);
                        return thread;
                    }
            );

            // Only a pool built here is shut down by destroy and close. A pool supplied by the
            // user is left running.
            this.ownThreadPool = true;
        } else {
            this.threadPool = builder.threadPool;
            this.ownThreadPool = false;
        }

        // Output and error lines are logged at TRACE unless the builder set another level.
        this.outErrLogLevel = builder.outErrLogLevel != null
                ? builder.outErrLogLevel
                : Level.TRACE;
    }

    /** {@inheritDoc} */
    @Override
    public IAsyncProcessExecutor.IProcessExecutionFuture executionFuture() {
        return this.processExecutionFuture;
    }

    /** {@inheritDoc} */
    @Override
    public int waitFor() {
        try {
            // This blocks until the main task has waited for the process and drained all of its
            // streams, not merely until the process exits.
            return this.processExecutionFuture.get().intValue();
        } catch (CancellationException e) {
            throw new ProcessExternalException(IMessagesList.Messages.processExecutionCancelled(this.id), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ProcessExternalException(IMessagesList.Messages.processInterrupted(this.id), e);
        } catch (ExecutionException e) {
            // The failure from the stream or process task is unwrapped, so the caller sees the
            // real cause and not the ExecutionException wrapper.
            throw new ProcessExternalException(IMessagesList.Messages.processExecutionFailed(this.id),
                    e.getCause() != null ? e.getCause() : e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public int waitForAndDestroy(Duration executionTimeout, Duration destroyTimeout) {
        if (executionTimeout == null) {
            throw new IllegalArgumentException("executionTimeout must not be negative.");
        }
        if (destroyTimeout == null) {
            throw new IllegalArgumentException("destroyTimeout must not be negative.");
        }

        try {
            // On every failure branch below, the process is destroyed. If destroy succeeds, its
            // exit code is returned and the original failure is dropped. That failure is thrown
            // only when destroy fails, with the destroy failure attached as suppressed.
            return this.processExecutionFuture.get(executionTimeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            ProcessExternalException we = new ProcessExternalException(
                    IMessagesList.Messages.timeoutElapsed(this.id, executionTimeout.toSeconds()), e);
            try {
                return destroy(destroyTimeout);
            } catch (Exception de) {
                we.addSuppressed(de);
                throw we;
            }
        } catch (CancellationException e) {
            ProcessExternalException we = new ProcessExternalException(
                    IMessagesList.Messages.processExecutionCancelled(this.id), e);
            try {
                return destroy(destroyTimeout);
            } catch (Exception de) {
                we.addSuppressed(de);
                throw we;
            }
        } catch (InterruptedException e) {
            ProcessExternalException we = new ProcessExternalException(
                    IMessagesList.Messages.processInterrupted(this.id), e);
            try {
                // The interrupt flag is restored after destroy, whether destroy returns the exit
                // code or fails.
                return destroy(destroyTimeout);
            } catch (Exception de) {
                we.addSuppressed(de);
                throw we;
            } finally {
                Thread.currentThread().interrupt();
            }
        } catch (ExecutionException e) {
            ProcessExternalException we = new ProcessExternalException(
                    IMessagesList.Messages.processExecutionFailed(this.id),
                    e.getCause() != null ? e.getCause() : e);
            try {
                return destroy(destroyTimeout);
            } catch (Exception de) {
                we.addSuppressed(de);
                throw we;
            }
        }
    }

    /**
     * @see #waitForAndDestroy(Duration, Duration).
     * @see ProcessExecutionFuture#destroy(Duration).
     */
    private int destroy(Duration destroyTimeout) {
        // If start never submitted the controlling task (for example, the pool rejected it), there
        // is nothing to destroy.
        if (this.processControllingFuture == null) {
            throw new IllegalStateException(IMessagesList.Messages.processDidntStart(this.id));
        }

        try {
            // Interrupting the controlling task first stops it from waiting on streams while the
            // process is being torn down.
            processControllingFuture.cancel(true);

            boolean destroyedSuccessfully = false;
            if (this.process != null) {
                // A normal destroy request is sent first. The forcible kill happens only in the
                // catch below, when this request fails or times out.
                this.process.destroy();
                destroyedSuccessfully = this.process.waitFor(destroyTimeout.toMillis(), TimeUnit.MILLISECONDS);
            }

            if (this.ownThreadPool) {
                this.threadPool.shutdown();
            }

            // The exception thrown here is caught by the catch below. A timed-out graceful destroy
            // therefore escalates to destroyForcibly and shutdownNow before the caller sees the
            // failure.
            if (!destroyedSuccessfully) {
                throw new ProcessExternalException(IMessagesList.Messages.failedToDestroyProcess(this.id,
                        destroyTimeout.toMillis()));
            }
            // This line is reached only after waitFor has confirmed exit, so exitValue cannot
            // throw for a process that is still running.
            return this.process.exitValue();
        } catch (Exception e) {
            if (this.process != null) {
                this.process.destroyForcibly();
            }
            if (this.ownThreadPool) {
                this.threadPool.shutdownNow();
            }
            logger.warn(IMessagesList.Messages.failedToDestroyProcessDueToInterruption(this.id));
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new ProcessExternalException(IMessagesList.Messages.failedToDestroyProcess(this.id,
                    destroyTimeout.toMillis()), e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        // No controlling task means the process was never started, so only an owned pool may need
        // releasing.
        if (this.processControllingFuture == null) {
            if (this.ownThreadPool) {
                this.threadPool.shutdownNow();
            }
            return;
        }

        if (this.process != null && this.process.isAlive()) {
            // Close does not attempt a graceful stop. It kills the process at once and waits only
            // MIN_STOP_TIMEOUT (100 ms) for it to exit.
            this.process.destroyForcibly();
            try {
                if (!this.process.waitFor(MIN_STOP_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)) {
                    this.logger.warn(IMessagesList.Messages.failedToStopProcess(this.id));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                this.logger.warn(IMessagesList.Messages.failedToStopProcess(this.id));
            }
        }

        if (this.ownThreadPool) {
            try {
                // Interrupting the pool threads unblocks stream copies and latch waits that would
                // otherwise hang once the process is gone.
                this.threadPool.shutdownNow();
                if (!this.threadPool.awaitTermination(MIN_STOP_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)) {
                    this.logger.warn(IMessagesList.Messages.failedToStopPool(this.id));
                }
            } catch (InterruptedException e) {
                this.logger.warn(IMessagesList.Messages.failedToStopPool(this.id));
                Thread.currentThread().interrupt();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public Long pid() {
        return this.process != null
                ? Long.valueOf(this.process.pid())
                : null;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public ProcessHandle handle() {
        return this.process != null
                ? this.process.toHandle()
                : null;
    }

    /**
     * Starts this (via thread pool) and returns future which completes when process start try finishes (exceptionally
     * or not).
     * @return Future bound with the start of the process (waiting).
     */
    private CompletableFuture<?> start() {
        // This future tracks only whether the process started. It completes right after
        // ProcessBuilder.start, long before the process ends, so build can return while the
        // streams are still being serviced.
        CompletableFuture<?> processStartFuture = new CompletableFuture<>();

        try {
            // The execution future is created before submitting the task, so a rejected submission
            // can still complete it exceptionally.
            this.processExecutionFuture = new ProcessExecutionFuture();
            this.processControllingFuture = this.threadPool.submit(() -> {
                            String oldThreadName = changeThreadNameQuietly(createThreadName(THREAD_NAME_MAIN_SUFFIX));
                            // Each stream future defaults to an already completed future. A stream
                            // that is redirected to a file or discarded then adds nothing to wait
                            // for.
                            Future<?> inFuture = CompletableFuture.completedFuture(null);
                            Future<?> outFuture = CompletableFuture.completedFuture(null);
                            Future<?> errFuture = CompletableFuture.completedFuture(null);
                    try {
                        // The process field is set from the pool thread. Destroy and close read it
                        // from other threads without synchronisation.
                        this.process = startProcess();
                        processStartFuture.complete(null);

                        // Input, output and error are serviced by separate tasks. A process that
                        // fills its stdout pipe while waiting for stdin must not deadlock against
                        // a single copying thread.
                        if (isInFromPublisher()) {
                            inFuture = threadPool.submit(
                                            new PublisherToStreamCallable(this.process.getOutputStream(),
                                                    this.inLinesPublisherEncoding,
                                                    this.inLinesPublisher,
                                                    this.threadPool,
                                                    THREAD_NAME_INPUT_SUFFIX)
                                    );
                        } else if (isInFromBytesStreamer()) {
                            inFuture = threadPool.submit(
                                            new PipedInputCallable(this.process.getOutputStream(),
                                                    this.inBytesStreamer,
                                                    this.threadPool,
                                                    THREAD_NAME_INPUT_SUFFIX)
                                    );
                        }

                        if (isOutToSubscriber()) {
                            outFuture = threadPool.submit(
                                            new StreamToSubscriberCallable(this.process.getInputStream(),
                                                    this.outLinesSubscriberEncoding,
                                                    this.outLinesSubscriber,
                                                    THREAD_NAME_OUTPUT_SUFFIX));
                        } else if (isOutToBytesStreamer()) {
                            outFuture = threadPool.submit(
                                            new PipedOutputCallable(this.process.getInputStream(),
                                                    this.outBytesStreamer,
                                                    this.threadPool,
                                                    THREAD_NAME_OUTPUT_SUFFIX)
                                    );
                        }

                        if (isErrToSubscriber()) {
                            errFuture = threadPool.submit(
                                            new StreamToSubscriberCallable(this.process.getErrorStream(),
                                                    this.errLinesSubscriberEncoding,
                                                    this.errLinesSubscriber,
                                                    THREAD_NAME_ERR_SUFFIX)
                                    );
                        } else if (isErrToBytesStreamer()) {
                            errFuture = threadPool.submit(
                                            new PipedOutputCallable(this.process.getErrorStream(),
                                                    this.errBytesStreamer,
                                                    this.threadPool,
                                                    THREAD_NAME_ERR_SUFFIX)
                                    );
                        }

                        // All stream tasks must finish before the exit code is taken. This ensures
                        // every byte of output has reached its consumer before the execution
                        // future completes.
                        Exception awaitFailure = awaitOneByOne(inFuture, outFuture, errFuture);
                        if (awaitFailure != null) {
                            throw awaitFailure;
                        }

                        // The exit code is read only after the streams close, because waitFor
                        // returns as soon as the process exits while buffered output may still be
                        // unread.
                        this.processExecutionFuture.completeInternal(this.process.waitFor());
                    } catch (Throwable e) {
                        if (this.process != null) {
                            // After any failure, including an interrupt from destroy, the process
                            // is asked to stop and every stream task is cancelled, so no thread
                            // stays blocked on a dead pipe.
                            this.process.destroy();
                        }
                        inFuture.cancel(true);
                        outFuture.cancel(true);
                        errFuture.cancel(true);
                        if (e instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                        }
                        this.processExecutionFuture.completeExceptionallyInternal(e);
                        // If the process had already started, processStartFuture is already
                        // complete, so this call has no effect. Only a start failure reaches build
                        // through this future.
                        processStartFuture.completeExceptionally(e);
                    } finally {
                        changeThreadNameQuietly(oldThreadName);
                    }
                });
        } catch (RejectedExecutionException e) {
            // With the default pool, rejection happens when all 7 threads are busy.
            this.processExecutionFuture.completeExceptionallyInternal(e);
            processStartFuture.completeExceptionally(e);
        }

        return processStartFuture;
    }

    /**
     * Waits for futures one after another and combines all their failures into a single exception.
     * @param inFuture Process input controlling future.
     * @param outFuture Process output controlling future.
     * @param errFuture Process error controlling future.
     * @return Exception which must be thrown, or null.
     */
    @Nullable
    private Exception awaitOneByOne(Future<?> inFuture, Future<?> outFuture, Future<?> errFuture) {
        // The futures are awaited in a fixed order: input, then output, then error. The first
        // failure becomes the thrown exception and later ones are attached as suppressed. Every
        // future is awaited even after one fails.
        Exception cause = awaitOrGetCause(inFuture);
        cause = awaitOrGetCause(outFuture, cause);
        cause = awaitOrGetCause(errFuture, cause);

        return cause;
    }

    /**
     * Waits for future and maps exception to exception to throw.
     * @param future Future to wait for.
     * @return Exception which must be thrown.
     */
    @Nullable
    private Exception awaitOrGetCause(Future<?> future) {
        try {
            future.get();
            return null;
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // The raw exception is returned, including ExecutionException, so the caller decides
            // how to wrap it.
            return e;
        }
    }

    /**
     * Waits for future and maps exception to exception to throw.
     * @param future Future to wait for.
     * @param cause Exception which must be thrown.
     * @return Same exception instance, or the future's failure if there was none.
     */
    @Nullable
    private Exception awaitOrGetCause(Future<?> future, @Nullable Exception cause) {
        try {
            future.get();
            return cause;
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            if (cause == null) {
                return e;
            }
            // For example, if input fails with A and error fails with B, A is thrown and B appears
            // in its suppressed list.
            cause.addSuppressed(e);
            return cause;
        }
    }

    /**
     * Constructs name for a thread using given suffix.
     * @param suffix Suffix.
     */
    @Nonnull
    private String createThreadName(@Nullable String suffix) {
        // The id already carries brackets, so a suffix of "-out" gives a name such as
        // "process-exec[id]-out".
        return THREAD_NAME_PREFIX + id + (suffix != null ? suffix : "");
    }

    /**
     * Constructs stream qualifier using given thread name suffix.
     * @param threadNameSuffix Thread name suffix.
     * @return Stream qualifier.
     */
    @Nonnull
    private String threadNameSuffixToStreamQualifier(String threadNameSuffix) {
        // This drops the leading dash of a suffix, so "-out" becomes "out" and "-err" becomes
        // "err" in log lines.
        return threadNameSuffix.substring(1);
    }

    /**
     * Changes current thread's name to given one.
     * @param threadName Thread name to set.
     * @return Old thread name.
     */
    @Nonnull
    private String changeThreadNameQuietly(String threadName) {
        // The old name is returned so every caller can restore it in finally. Pooled threads,
        // including those of a user-supplied pool, must not keep a name from a finished run.
        String oldThreadName = Thread.currentThread().getName();
        try {
            AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
                    Thread.currentThread().setName(threadName);
                    return null;
                }
            );
        } catch (PrivilegedActionException e) {
            // Failing to rename a thread affects only diagnostics, so it is logged at debug and
            // the task continues.
            logger.debug(IMessagesList.Messages.cantChangeThreadName(), e);
        }
        return oldThreadName;
    }

    /**
     * Starts process execution.
     * @return Running process.
     * @throws IOException if the process fails to start due to an I/O error.
     * @throws SecurityException if a security manager exists and its ProcessBuilder.start() method
     *         disallows the creation of the subprocess.
     */
    private Process startProcess() throws IOException, SecurityException {
        ProcessBuilder processBuilder = new ProcessBuilder(this.command);
        // Variables are added to the inherited environment, not used to replace it.
        if (!this.environmentVariables.isEmpty()) {
            processBuilder.environment().putAll(this.environmentVariables);
        }
        if (this.directory != null) {
            processBuilder.directory(this.directory.toFile());
        }
        if (this.redirectErr) {
            processBuilder.redirectErrorStream(true);
        }

        // Input is read from the file only when one is set. Otherwise it is a pipe, and the pipe
        // is closed below if no publisher or streamer will write to it.
        if (isInFromFile()) {
            processBuilder.redirectInput(ProcessBuilder.Redirect.from(this.inFile.toFile()));
        } else {
            processBuilder.redirectInput(ProcessBuilder.Redirect.PIPE);
        }

        // With no output consumer at all, output is discarded by the OS. Leaving an unread pipe
        // would block a process that writes enough output to fill it.
        if (isOutDiscarded()) {
            processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        } else if (isOutToFile()) {
            processBuilder.redirectOutput(ProcessBuilder.Redirect.to(this.outFile.toFile()));
        } else {
            processBuilder.redirectOutput(ProcessBuilder.Redirect.PIPE);
        }

        // Error is discarded only when it is not merged into output. With redirectErr, it goes
        // through the output redirect instead.
        if (isErrDiscarded()) {
            processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
        } else if (isErrToFile()) {
            processBuilder.redirectError(ProcessBuilder.Redirect.to(this.errFile.toFile()));
        } else {
            processBuilder.redirectError(ProcessBuilder.Redirect.PIPE);
        }

        Process newProcess = processBuilder.start();

        // Closing stdin lets a process that reads input see end-of-file at once instead of waiting
        // forever.
        if (!isInFromFile() && !isInFromPublisher() && !isInFromBytesStreamer()) {
            // Close process input stream when nothing is going to write to it.
            newProcess.getOutputStream().close();
        }

        return newProcess;
    }

    /** Answer whether process input is read from a publisher or not. */
    private boolean isInFromPublisher() {
        return this.inLinesPublisher != null;
    }

    /** Answer whether process input is read from a file or not. */
    private boolean isInFromFile() {
        return this.inFile != null;
    }

    /** Answer whether process input is streamed by user-defined rule or not. */
    private boolean isInFromBytesStreamer() {
        return this.inBytesStreamer != null;
    }

    /** Answer whether process output is discarded or not. */
    private boolean isOutDiscarded() {
        // "Discarded" means no file, subscriber or streamer was configured for output.
        return this.outFile == null && this.outLinesSubscriber == null && this.outBytesStreamer == null;
    }

    /** Answer whether process output is written to a file or not. */
    private boolean isOutToFile() {
        return this.outFile != null;
    }

    /** Answer whether process output is translated to a subscriber or not. */
    private boolean isOutToSubscriber() {
        return this.outLinesSubscriber != null;
    }

    /** Answer whether process output is streamed by user-defined rule or not. */
    private boolean isOutToBytesStreamer() {
        return this.outBytesStreamer != null;
    }

    /** Answer whether process error is discarded or not. */
    private boolean isErrDiscarded() {
        // redirectErr counts as a consumer here because merged error data flows out through the
        // output redirect.
        return this.errFile == null
                && this.errLinesSubscriber == null
                && this.errBytesStreamer == null
                && !this.redirectErr;
    }

    /** Answer whether process error is written to a file or not. */
    private boolean isErrToFile() {
        // When error is merged into output, every separate error target is ignored.
        // validateErrRedirect rejects that combination at build time anyway.
        return this.errFile != null && !this.redirectErr;
    }

    /** Answer whether process error is translated to a subscriber or not. */
    private boolean isErrToSubscriber() {
        return this.errLinesSubscriber != null && !this.redirectErr;
    }

    /** Answer whether process error is streamed by user-defined rule or not. */
    private boolean isErrToBytesStreamer() {
        return this.errBytesStreamer != null && !this.redirectErr;
    }

    /**
     * Validates input.
     * @param inLinesPublisherEncoding Input encoding.
     * @param inLinesPublisher Input publisher.
     * @throws IllegalArgumentException if input is not valid.
     */
    private static void validateInput(Charset inLinesPublisherEncoding, Flow.Publisher<String> inLinesPublisher) {
        if (inLinesPublisher == null) {
            return;
        }
        // A publisher's strings have to be turned into bytes, so an encoding is mandatory. No
        // default is substituted for input the way one is for output.
        if (inLinesPublisherEncoding == null) {
            throw new IllegalArgumentException("inLinesPublisher is defined but inLinesPublisherEncoding "
                    + "is not.");
        }
    }

    /**
     * Validates error redirect settings for the specified case.
     * @param redirectErr True if error are redirected to output.
     * @param errFile User defined error file.
     * @param errLinesSubscriber User defined error subscriber.
     * @param errBytesStreamer User defined error streamer.
     */
    private static void validateErrRedirect(boolean redirectErr,
                                            Path errFile,
                                            Flow.Subscriber<String> errLinesSubscriber,
                                            Consumer<InputStream> errBytesStreamer) {
        // When error is merged into output, no separate error target may be set, so conflicting
        // settings fail early instead of being silently ignored.
        if (!redirectErr) {
            return;
        }

        if (errFile != null) {
            throw new IllegalArgumentException("redirectErr is true and errFile is defined which is wrong.");
        }

        if (errLinesSubscriber != null) {
            throw new IllegalArgumentException("redirectErr is true and errLinesSubscriber is defined which "
                    + "is wrong.");
        }

        if (errBytesStreamer != null) {
            throw new IllegalArgumentException("redirectErr is true and errBytesStreamer is defined which "
                    + "is wrong.");
        }
    }

    /**
     * Callable which converts lines publisher to bytes stream.
     */
    private final class PublisherToStreamCallable implements Callable<Void> {

        /** Target stream. */
        private final OutputStream stream;
        /** Lines encoding. */
        private final Charset encoding;
        /** Publisher which provides lines to write. */
        private final Flow.Publisher<String> linesPublisher;
        /** Thread pool to use. */
        private final ExecutorService threadPool;
        /** Thread name suffix. */
        private final String threadNameSuffix;

        /** Constructs new instance using argument values. */
        PublisherToStreamCallable(OutputStream stream,
                                  Charset encoding,
                                  Flow.Publisher<String> linesPublisher,
                                  ExecutorService threadPool,
                                  String threadNameSuffix) {
            super();
            this.stream = stream;
            this.encoding = encoding;
            this.linesPublisher = linesPublisher;
            this.threadPool = threadPool;
            this.threadNameSuffix = threadNameSuffix;
        }

        /** {@inheritDoc} */
        @Override
        public Void call() throws Exception {
            String oldThreadName = changeThreadNameQuietly(createThreadName(this.threadNameSuffix));
            try {
                // Process process input asynchronous.
                final CountDownLatch processInputWriteCompletionLatch = new CountDownLatch(1);
                Flow.Subscriber<String> inSubscriber = new Flow.Subscriber<String>() {
                    /** Upstream subscription. */
                    Flow.Subscription subscription;
                    /** Stop all write attempts after the first error. */
                    boolean cancelled;
                    /** {@inheritDoc} */
                    @Override
                    public void onSubscribe(Flow.Subscription subscription) {
                        this.subscription = subscription;
                        // Demand is one item at a time, so the publisher cannot push lines faster
                        // than the process stdin accepts them.
                        subscription.request(1);
                    }
                    /** {@inheritDoc} */
                    @Override
                    public void onNext(String item) {
                        // After a write failure the subscription is cancelled, but items already
                        // in flight may still arrive, so they are dropped.
                        if (this.cancelled) {
                            return;
                        }
                        // Null items are skipped and no further item is requested for them.
                        if (item == null) {
                            return;
                        }
                        try {
                            // Line endings inside the item are converted to the platform
                            // separator, and one separator is appended. An item "a\nb" is
                            // therefore written as two lines.
                            String itemToWrite = CommandExecutorBase.replaceEolsWithSystemEol(item)
                                    + System.lineSeparator();
                            stream.write(itemToWrite.getBytes(encoding));
                            subscription.request(1);
                        } catch (IOException e) {
                            // A failed write usually means the process closed its stdin. The rest
                            // of the input is abandoned, not treated as a task failure.
                            this.cancelled = true;
                            this.subscription.cancel();
                            closeProcessInputQuietly(stream);
                            processInputWriteCompletionLatch.countDown();
                        }
                    }
                    /** {@inheritDoc} */
                    @Override
                    public void onError(Throwable throwable) {
                        // A publisher error ends input normally. The process just sees
                        // end-of-file, and the error is not propagated to the execution future.
                        closeProcessInputQuietly(stream);
                        processInputWriteCompletionLatch.countDown();
                    }
                    /** {@inheritDoc} */
                    @Override
                    public void onComplete() {
                        closeProcessInputQuietly(stream);
                        processInputWriteCompletionLatch.countDown();
                    }
                };
                try {
                    // Subscribing runs on a separate pool thread, because a publisher may emit
                    // synchronously inside subscribe and must not block this waiting task.
                    this.threadPool.execute(() -> {
                        String oldClientThreadName = changeThreadNameQuietly(createThreadName(
                                threadNameSuffix + THREAD_NAME_USER_PUBLISHER_SUFFIX));
                        try {
                            linesPublisher.subscribe(inSubscriber);
                        } finally {
                            changeThreadNameQuietly(oldClientThreadName);
                        }
                    });
                } catch (RejectedExecutionException e) {
                    // If no thread was available, stdin is closed so the process does not wait for
                    // input that will never come.
                    closeProcessInputQuietly(stream);
                    throw e;
                }
                try {
                    // Wait for all writes to be completed.
                    processInputWriteCompletionLatch.await();
                } catch (InterruptedException e) {
                    // On interrupt (for example from destroy), stdin is closed before rethrowing,
                    // so the process is not left waiting for input.
                    closeProcessInputQuietly(stream);
                    throw e;
                }

                return null;
            } finally {
                changeThreadNameQuietly(oldThreadName);
            }
        }
    }

    /**
     * Pipes lambdas bytes to given stream.
     */
    private final class PipedInputCallable implements Callable<Void> {

        /** Target stream. */
        private final OutputStream stream;
        /** User defined streamer. */
        private final Consumer<OutputStream> inBytesStreamer;
        /** Thread pool to use. */
        private final ExecutorService threadPool;
        /** Thread name suffix. */
        private final String threadNameSuffix;

        /** Constructs new instance using argument values. */
        PipedInputCallable(OutputStream stream,
                           Consumer<OutputStream> inBytesStreamer,
                           ExecutorService threadPool,
                           String threadNameSuffix) {
            super();
            this.stream = stream;
            this.inBytesStreamer = inBytesStreamer;
            this.threadPool = threadPool;
            this.threadNameSuffix = threadNameSuffix;
        }

        /** {@inheritDoc} */
        @Override
        public Void call() throws Exception {
            String oldThreadName = changeThreadNameQuietly(createThreadName(this.threadNameSuffix));
            try {
                PipedOutputStream pipedOutputStream = new PipedOutputStream();
                // The pipe buffer is STREAMING_BUFFER_SIZE (8192 bytes). A streamer that writes
                // more than that blocks until this task has copied the data on.
                PipedInputStream pipedInputStream = new PipedInputStream(
                        pipedOutputStream,
                        STREAMING_BUFFER_SIZE.toBytes().intValue()
                );
                AtomicReference<Exception> streamerFailure = new AtomicReference<>();
                try {
                    // The streamer needs its own thread, because piped streams deadlock when a
                    // single thread both writes and reads.
                    this.threadPool.execute(() -> {
                        String oldClientThreadName = changeThreadNameQuietly(createThreadName(
                                this.threadNameSuffix + THREAD_NAME_USER_STREAMER_SUFFIX));
                        try {
                            // The streamer must close the stream it is given. Otherwise the read
                            // loop below never sees -1 and the process never gets end-of-file on
                            // stdin.
                            this.inBytesStreamer.accept(pipedOutputStream);
                        } catch (Exception e) {
                            // A failed streamer may leave its end open, so it is closed here; the
                            // failure is thrown once the copy loop below has ended.
                            streamerFailure.set(e);
                            closeQuietly(pipedOutputStream);
                        } finally {
                            changeThreadNameQuietly(oldClientThreadName);
                        }
                    });
                } catch (RejectedExecutionException e) {
                    closeProcessInputQuietly(this.stream);
                    closeQuietly(pipedInputStream);
                    closeQuietly(pipedOutputStream);
                    throw e;
                }
                try {
                    byte[] buffer = new byte[STREAMING_BUFFER_SIZE.toBytes().intValue()];
                    int read;
                    // read returns -1 only after the streamer has closed its end of the pipe.
                    // Copying stops then, and stdin is closed in finally.
                    while ((read = pipedInputStream.read(buffer)) != -1) {
                        this.stream.write(buffer, 0, read);
                    }
                    if (streamerFailure.get() != null) {
                        throw streamerFailure.get();
                    }
                } finally {
                    // Stdin is closed even if copying failed, so the process is never left waiting
                    // for more input.
                    closeProcessInputQuietly(this.stream);
                    closeQuietly(pipedInputStream);
                }

                return null;
            } finally {
                changeThreadNameQuietly(oldThreadName);
            }
        }
    }

    /**
     * Streams given bytes to given subscriber.
     */
    private final class StreamToSubscriberCallable implements Callable<Void> {

        /** Stream to read lines from. */
        private final InputStream stream;
        /** Lines encoding. */
        private final Charset encoding;
        /** Subscriber of lines. */
        private final Flow.Subscriber<String> linesSubscriber;
        /** Thread name suffix. */
        private final String threadNameSuffix;

        /** Constructs new instance using argument values. */
        StreamToSubscriberCallable(InputStream stream,
                                   Charset encoding,
                                   Flow.Subscriber<String> linesSubscriber,
                                   String threadNameSuffix) {
            super();

            this.stream = stream;
            this.encoding = encoding;
            this.linesSubscriber = linesSubscriber;
            this.threadNameSuffix = threadNameSuffix;
        }

        /** {@inheritDoc} */
        @Override
        public Void call() {
            String oldThreadName = changeThreadNameQuietly(createThreadName(this.threadNameSuffix));
            try {
                String streamQualifier = threadNameSuffixToStreamQualifier(this.threadNameSuffix);
                // Once set, lines are still read and logged but no longer passed to the
                // subscriber, and no terminal signal follows.
                AtomicBoolean ignoreRest = new AtomicBoolean(false);

                // Read lines of output and give all of them to user's subscriber.
                final LinkedBlockingQueue<Long> pendingRequests = new LinkedBlockingQueue<>(1);

                Flow.Subscription subscription = new Flow.Subscription() {
                    /** {@inheritDoc} */
                    @Override
                    public void request(long l) {
                        long localRequested = l;
                        // A non-positive request violates the reactive-streams rules. The
                        // subscriber gets onError, and demand becomes unbounded, so the reader
                        // drains the remaining output without delivering it.
                        if (localRequested <= 0) {
                            try {
                                linesSubscriber.onError(new IllegalArgumentException(
                                        "More then 0 elements must be requested."));
                            } catch (Exception e) {
                                logger.warn(IMessagesList.Messages.subscriberException(), e);
                            }
                            ignoreRest.set(true);
                            localRequested = Long.MAX_VALUE;
                        }

                        boolean success = false;
                        // request may race with the reader's take. The value is re-checked through
                        // peek, poll and offer, and the loop retries until it is stored.
                        do {
                            Long requestedBefore = pendingRequests.peek();
                            if (requestedBefore == null) {
                                success = pendingRequests.offer(localRequested);
                            } else {
                                requestedBefore = pendingRequests.poll();
                                if (requestedBefore != null) {
                                    try {
                                        // Pending and new demand are added together. For example,
                                        // request(2) then request(3) before the reader takes
                                        // leaves 5. An overflowing sum is clamped to
                                        // Long.MAX_VALUE.
                                        success = pendingRequests.offer(Math.addExact(requestedBefore,
                                                localRequested));
                                    } catch (Exception e) {
                                        success = pendingRequests.offer(Long.MAX_VALUE);
                                    }
                                }
                            }
                        } while (!success);
                    }
                    /** {@inheritDoc} */
                    @Override
                    public void cancel() {
                        // Cancel is built on unbounded demand so a reader blocked in take wakes up
                        // and drains the stream silently.
                        ignoreRest.set(true);
                        this.request(Long.MAX_VALUE);
                    }
                };
                try {
                    // If onSubscribe throws, the output is closed and the subscriber gets onError.
                    // The failure is rethrown so it reaches the execution future.
                    linesSubscriber.onSubscribe(subscription);
                } catch (Exception e) {
                    closeProcessOutputQuietly(this.stream);
                    try {
                        linesSubscriber.onError(e);
                    } catch (Exception ee) {
                        logger.warn(IMessagesList.Messages.subscriberException(), ee);
                    }
                    throw e;
                }
                // Scanner splits lines on any common line ending, and the returned line never
                // includes the ending itself.
                try (Scanner scan = new Scanner(this.stream, encoding)) {
                    boolean outputLogEnabled = CommandExecutorBase.outputLogEnabled(logger, outErrLogLevel);
                    long requested = 0;
                    while (scan.hasNextLine()) {
                        // The reader blocks here until the subscriber requests more lines. A
                        // subscriber that never requests therefore stalls output reading and, in
                        // turn, the process.
                        if (requested == 0) {
                            Long take = pendingRequests.take();
                            try {
                                // Only zero is replaced here, so the addition cannot overflow in
                                // practice. The catch clamps it to Long.MAX_VALUE anyway.
                                requested = Math.addExact(requested, take);
                            } catch (Exception e) {
                                // Overflow.
                                requested = Long.MAX_VALUE;
                            }
                        }
                        // Feed all results into user defined subscriber.
                        String line = scan.nextLine();
                        // Lines are logged even when they are no longer delivered, with a marker
                        // that they were discarded.
                        if (outputLogEnabled) {
                            if (ignoreRest.get()) {
                                logOutput(id, streamQualifier,
                                        IMessagesList.Messages.discarded(), line, logger, outErrLogLevel);
                            } else {
                                logOutput(id, streamQualifier, line, logger, outErrLogLevel);
                            }
                        }
                        if (!ignoreRest.get()) {
                            // Exceptions from the subscriber are logged and swallowed, so one
                            // failing onNext does not stop the stream from being drained.
                            try {
                                this.linesSubscriber.onNext(replaceEolsWithSystemEol(line));
                            } catch (Exception e) {
                                logger.warn(IMessagesList.Messages.subscriberException(), e);
                            }
                        }
                        // Long.MAX_VALUE means unbounded demand and is never decreased, so take is
                        // never called again.
                        if (requested != Long.MAX_VALUE) {
                            requested--;
                        }
                    }
                    if (!ignoreRest.get()) {
                        try {
                            this.linesSubscriber.onComplete();
                        } catch (Exception ce) {
                            logger.warn(IMessagesList.Messages.subscriberException(), ce);
                        }
                    }
                } catch (Exception e) {
                    // A cancelled or failed subscriber is not signalled again. The reading failure
                    // is still rethrown to fail the execution.
                    if (!ignoreRest.get()) {
                        try {
                            this.linesSubscriber.onError(e);
                        } catch (Exception ne) {
                            logger.warn(IMessagesList.Messages.subscriberException(), ne);
                        }
                    }
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    throw new ProcessExternalException(IMessagesList.Messages.failedToScanForLines(id), e);
                }

                return null;
            } finally {
                changeThreadNameQuietly(oldThreadName);
            }
        }
    }

    /**
     * Result holder for {@link #waitFor()} execution.
     */
    private final class ProcessExecutionFuture extends IProcessExecutionFuture {
        /** Completes this future with the given value. */
        boolean completeInternal(Integer value) {
            return super.complete(value);
        }
        /** Completes this future exceptionally with the given exception. */
        boolean completeExceptionallyInternal(Throwable ex) {
            return super.completeExceptionally(ex);
        }

        /** {@inheritDoc} */
        @Override
        public int destroy(Duration timeout) {
            if (timeout == null) {
                throw new IllegalArgumentException("timeout must not be null.");
            }
            return ProcessExecutor.this.destroy(timeout);
        }

        /** {@inheritDoc} */
        @Override
        public CompletableFuture<Integer> destroyAsync(Duration timeout) {
            if (timeout == null) {
                throw new IllegalArgumentException("timeout must not be null.");
            }
            // This runs on the common async pool of CompletableFuture, not on the executor's own
            // pool, which destroy may shut down.
            return supplyAsync(() -> ProcessExecutor.this.destroy(timeout));
        }

        /** {@inheritDoc} */
        @Override
        public CompletableFuture<Integer> destroyAsync(Duration timeout, Executor executor) {
            if (timeout == null) {
                throw new IllegalArgumentException("timeout must not be null.");
            }
            if (executor == null) {
                throw new IllegalArgumentException("executor must not be null.");
            }
            return supplyAsync(() -> ProcessExecutor.this.destroy(timeout), executor);
        }

        /** {@inheritDoc} */
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling would only complete the future, not stop the process, so destroy must be
            // used instead.
            throw new UnsupportedOperationException("Method is not supported by "
                    + IProcessExecutionFuture.class.getSimpleName());
        }

        /** {@inheritDoc} */
        @Override
        public boolean complete(Integer value) {
            throw new UnsupportedOperationException("Method is not supported by "
                    + IProcessExecutionFuture.class.getSimpleName());
        }

        /** {@inheritDoc} */
        @Override
        public boolean completeExceptionally(Throwable ex) {
            throw new UnsupportedOperationException("Method is not supported by "
                    + IProcessExecutionFuture.class.getSimpleName());
        }

        /** {@inheritDoc} */
        @Override
        public CompletableFuture<Integer> completeAsync(
                Supplier<? extends Integer> supplier, Executor executor) {
            throw new UnsupportedOperationException("Method is not supported by "
                    + IProcessExecutionFuture.class.getSimpleName());
        }

        /** {@inheritDoc} */
        @Override
        public CompletableFuture<Integer> completeAsync(Supplier<? extends Integer> supplier) {
            throw new UnsupportedOperationException("Method is not supported by "
                    + IProcessExecutionFuture.class.getSimpleName());
        }

        /** {@inheritDoc} */
        @Override
        public void obtrudeValue(Integer value) {
            throw new UnsupportedOperationException("Method is not supported by "
                    + IProcessExecutionFuture.class.getSimpleName());
        }

        /** {@inheritDoc} */
        @Override
        public void obtrudeException(Throwable ex) {
            throw new UnsupportedOperationException("Method is not supported by "
                    + IProcessExecutionFuture.class.getSimpleName());
        }

        /** {@inheritDoc} */
        @Override
        public CompletableFuture<Integer> orTimeout(long timeout, TimeUnit unit) {
            throw new UnsupportedOperationException("Method is not supported by "
                    + IProcessExecutionFuture.class.getSimpleName());
        }
    }

    /**
     * Pipes stream's bytes to lambda.
     */
    private final class PipedOutputCallable implements Callable<Void> {

        /** Target stream. */
        private final InputStream stream;
        /** User defined streamer. */
        private final Consumer<InputStream> outBytesStreamer;
        /** Thread pool to use. */
        private final ExecutorService threadPool;
        /** Thread name suffix. */
        private final String threadNameSuffix;

        /** Constructs new instance using argument values. */
        PipedOutputCallable(InputStream stream,
                            Consumer<InputStream> outBytesStreamer,
                            ExecutorService threadPool,
                            String threadNameSuffix) {
            super();
            this.stream = stream;
            this.outBytesStreamer = outBytesStreamer;
            this.threadPool = threadPool;
            this.threadNameSuffix = threadNameSuffix;
        }

        /** {@inheritDoc} */
        @Override
        public Void call() throws Exception {
            String oldThreadName = changeThreadNameQuietly(createThreadName(this.threadNameSuffix));
            try {
                String streamQualifier = threadNameSuffixToStreamQualifier(this.threadNameSuffix);
                final CountDownLatch processOutputReadCompletionLatch = new CountDownLatch(1);

                // Process process output asynchronous.
                PipedOutputStream pipedOutputStream = new PipedOutputStream();
                PipedInputStream pipedInputStream = new PipedInputStream(
                        pipedOutputStream,
                        STREAMING_BUFFER_SIZE.toBytes().intValue()
                );
                try {
                    this.threadPool.execute(() -> {
                        String oldClientThreadName = changeThreadNameQuietly(createThreadName(
                                this.threadNameSuffix + THREAD_NAME_USER_STREAMER_SUFFIX));
                        try {
                            // A streamer failure is only logged. Its end of the pipe is closed in
                            // finally, so the copy loop below then hits a write error and switches
                            // to draining.
                            this.outBytesStreamer.accept(pipedInputStream);
                        } catch (Exception e) {
                            LOGGER.warn(IMessagesList.Messages.outBytesStreamerFailure(id), e);
                        } finally {
                            closeQuietly(pipedInputStream);
                            changeThreadNameQuietly(oldClientThreadName);
                            // The latch is always released, so the task below can wait for the
                            // streamer to finish using the data.
                            processOutputReadCompletionLatch.countDown();
                        }
                    });
                } catch (RejectedExecutionException e) {
                    closeProcessOutputQuietly(this.stream);
                    closeQuietly(pipedInputStream);
                    closeQuietly(pipedOutputStream);
                    processOutputReadCompletionLatch.countDown();
                    throw e;
                }
                try {
                    boolean outputLogEnabled = CommandExecutorBase.outputLogEnabled(logger, outErrLogLevel);
                    boolean ignoreRestAfterFailure = false;
                    byte[] buffer = new byte[STREAMING_BUFFER_SIZE.toBytes().intValue()];
                    int read;
                    // The loop reads until the process closes the stream. Stopping early could
                    // block a process that writes more than the pipe holds.
                    while ((read = this.stream.read(buffer)) != -1) {
                        if (outputLogEnabled) {
                            if (ignoreRestAfterFailure) {
                                // Each chunk of up to 8192 bytes is logged as text. A chunk
                                // boundary may split a line or a multi-byte character.
                                CommandExecutorBase.logOutput(id, streamQualifier,
                                        IMessagesList.Messages.discarded(),
                                        asString(buffer, read), logger, outErrLogLevel);
                            } else {
                                CommandExecutorBase.logOutput(id, streamQualifier,
                                        asString(buffer, read), logger, outErrLogLevel);
                            }
                        }

                        if (ignoreRestAfterFailure) {
                            continue;
                        }

                        try {
                            pipedOutputStream.write(buffer, 0, read);
                        } catch (IOException e) {
                            // Once the streamer's side of the pipe fails, the rest of the output
                            // is read and only logged, so the process can finish.
                            ignoreRestAfterFailure = true;
                            LOGGER.warn(IMessagesList.Messages.outBytesStreamerFailure(id), e);
                        }
                    }
                } finally {
                    closeProcessOutputQuietly(this.stream);
                    // Closing the writing end gives the streamer end-of-file. The task then waits
                    // until the streamer has returned.
                    closeQuietly(pipedOutputStream);
                }
                processOutputReadCompletionLatch.await();

                return null;
            } finally {
                changeThreadNameQuietly(oldThreadName);
            }
        }
    }

    /**
     * Builder for {@link ProcessExecutor}.
     */
    @NotThreadSafe
    public static final class ProcessExecutorBuilder implements IProcessExecutorBuilder,
                                                                IAsyncProcessExecutorBuilder {

        /** Logger which will be used for diagnostics. */
        private Logger logger = LOGGER;
        /** User defined id of the process. */
        private String id;
        /** Directory where to execute the command. Can be null. */
        private Path directory;
        /** Description of the command to execute and its arguments. */
        private List<String> command = List.of();
        /** Environment variables for the process. */
        private Map<String, String> environmentVariables = Map.of();
        /** True if process error stream must be directed to process output stream. */
        private boolean redirectErr;

        /** Encoding of lines supplied by {@link #inLinesPublisher}. */
        private Charset inLinesPublisherEncoding;
        /** Publisher of String lines which will be written to process's standard input stream. Can be null. */
        private Flow.Publisher<String> inLinesPublisher;
        /** Path to file which will be redirected to process's standard input stream. Can be null. */
        private Path inFile;
        /** Lambda which will be supplied with output stream. All data from this stream would be piped to process's
         * standard input stream. Can be null. */
        private Consumer<OutputStream> inBytesStreamer;

        /** Text encoding of lines supplied by {@link #outLinesSubscriber} (text will be produced out of given bytes).
         * Can be null. */
        private Charset outLinesSubscriberEncoding;
        /** Subscriber for lines which will be read from process's standard output stream (bytes will be converted to
         * lines). Can be null. */
        private Flow.Subscriber<String> outLinesSubscriber;
        /** Path to file which will be used for process standard output stream redirection. Can be null. */
        private Path outFile;
        /** Lambda which will be supplied with input stream. All data from process standard output stream will be piped
         * to this stream. Can be null. */
        private Consumer<InputStream> outBytesStreamer;

        /** Text encoding of lines supplied by {@link #errLinesSubscriber} (text will be produced out of given bytes).
         * Can be null. */
        private Charset errLinesSubscriberEncoding;
        /** Subscriber for lines which will be read from process's standard error stream (bytes will be converted to
         * lines). Can be null. */
        private Flow.Subscriber<String> errLinesSubscriber;
        /** Path to file which will be used for process standard error stream redirection. Can be null. */
        private Path errFile;
        /** Lambda which will be supplied with input stream. All data from process standard error stream will be piped
         * to this stream. Can be null. */
        private Consumer<InputStream> errBytesStreamer;

        /** Thread pool to use inside the executor. If null, the executor constructs its own one. */
        private ExecutorService threadPool;
        /** Log level which will be used to log lines of process output and error streams. Can be null - default level
         * will be used. */
        private Level outErrLogLevel;

        /** {@inheritDoc} */
        @Override
        @Nonnull
        public ProcessExecutorBuilder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        @Nonnull
        public ProcessExecutorBuilder id(String id) {
            this.id = id;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        @Nonnull
        public ProcessExecutorBuilder command(String... command) {
            // Null or empty input gives an empty command. validateCommand in build decides whether
            // that is accepted.
            if (command == null || command.length == 0) {
                this.command = List.of();
            } else {
                // The list is copied, so later changes to the caller's array do not affect the
                // command. List.copyOf rejects null elements.
                this.command = List.copyOf(Arrays.asList(command));
            }
            return this;
        }

        /** {@inheritDoc} */
        @Override
        @Nonnull
        public ProcessExecutorBuilder command(List<String> command) {
            if (command == null || command.size() == 0) {
                this.command = List.of();
            } else {
                this.command = List.copyOf(command);
            }
            return this;
        }

        /** {@inheritDoc} */
        @Override
        @Nonnull
        public ProcessExecutorBuilder environment(Map<String, String> environmentVariables) {
            this.environmentVariables = validateAndCopyEnvironment(environmentVariables);
            return this;
        }

        /** {@inheritDoc} */
        @Override
        @Nonnull
        public ProcessExecutorBuilder directory(Path directoryPath) {
            this.directory = directoryPath;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        @Nonnull
        public ProcessExecutorBuilder inLinesPublisherEncoding(Charset inLinesPublisherEncoding) {
            // A null encoding is ignored and the previous value is kept.
            if (inLinesPublisherEncoding != null) {
                this.inLinesPublisherEncoding = inLinesPublisherEncoding;
            }
            return this;
        }

        /** {@inheritDoc} */
        @Override
        @Nonnull
        public ProcessExecutorBuilder inLinesPublisher(Flow.Publisher<String> inLinesPublisher) {
            // Passing null here clears every input source, and stdin is then closed right after
            // start.
            this.inLinesPublisher = inLinesPublisher;
            this.inFile = null;
            this.inBytesStreamer = null;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        @Nonnull
        public ProcessExecutorBuilder inFile(Path inFile) {
            this.inLinesPublisher = null;
            this.inFile = inFile;
            this.inBytesStreamer = null;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        @Nonnull
        public ProcessExecutorBuilder inBytesStreamer(Consumer<OutputStream> inBytesStreamer) {
            this.inLinesPublisher = null;
            this.inFile = null;
            this.inBytesStreamer = inBytesStreamer;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        @Nonnull
        public ProcessExecutorBuilder outLinesSubscriberEncoding(Charset outLinesSubscriberEncoding) {
            if (outLinesSubscriberEncoding != null) {
                this.outLinesSubscriberEncoding = outLinesSubscriberEncoding;
            }
            return this;
        }

        /** {@inheritDoc} */
        @Override
        @Nonnull
        public ProcessExecutorBuilder outLinesSubscriber(Flow.Subscriber<String> outLinesSubscriber) {
            this.outLinesSubscriber = outLinesSubscriber;
            this.outFile = null;
            this.outBytesStreamer = null;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        @Nonnull
        public ProcessExecutorBuilder outFile(Path outFile) {
            this.outLinesSubscriber = null;
            this.outFile = outFile;
            this.outBytesStreamer = null;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        @Nonnull
        public ProcessExecutorBuilder outBytesStreamer(Consumer<InputStream> outBytesStreamer) {
            this.outLinesSubscriber = null;
            this.outFile = null;
            this.outBytesStreamer = outBytesStreamer;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        @Nonnull
        public ProcessExecutorBuilder redirectErr(boolean redirectErr) {
            // This value is checked only in build, against any error target set before or after
            // this call.
            this.redirectErr = redirectErr;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        @Nonnull
        public ProcessExecutorBuilder errLinesSubscriberEncoding(Charset errLinesSubscriberEncoding) {
            if (errLinesSubscriberEncoding != null) {
                this.errLinesSubscriberEncoding = errLinesSubscriberEncoding;
            }
            return this;
        }

        /** {@inheritDoc} */
        @Override
        @Nonnull
        public ProcessExecutorBuilder errLinesSubscriber(Flow.Subscriber<String> errLinesSubscriber) {
            this.errLinesSubscriber = errLinesSubscriber;
            this.errFile = null;
            this.errBytesStreamer = null;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        @Nonnull
        public ProcessExecutorBuilder errFile(Path errFile) {
            this.errLinesSubscriber = null;
            this.errFile = errFile;
            this.errBytesStreamer = null;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        @Nonnull
        public ProcessExecutorBuilder errBytesStreamer(Consumer<InputStream> errBytesStreamer) {
            this.errLinesSubscriber = null;
            this.errFile = null;
            this.errBytesStreamer = errBytesStreamer;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        @Nonnull
        public ProcessExecutorBuilder threadPool(ExecutorService threadPool) {
            this.threadPool = threadPool;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        @Nonnull
        public ProcessExecutorBuilder outErrLogLevel(Level outErrLogLevel) {
            this.outErrLogLevel = outErrLogLevel;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        @Nonnull
        public ProcessExecutor build() {
            validateCommand(this.command);
            CommandExecutorBase.validateLogger(this.logger);
            validateInput(this.inLinesPublisherEncoding, this.inLinesPublisher);
            validateErrRedirect(this.redirectErr, this.errFile, this.errLinesSubscriber, this.errBytesStreamer);
            CommandExecutorBase.validateOutputLogLevel(this.outErrLogLevel);

            // The id is normalised here and then wrapped in brackets by the constructor.
            this.id = CommandExecutorBase.normalizeId(this.id);

            // Output and error encodings default to the platform's standard stream encodings.
            // Input has no default and must be set along with its publisher.
            if (this.outLinesSubscriberEncoding == null) {
                this.outLinesSubscriberEncoding = CommandExecutorBase.getStdOutEncoding();
            }
            if (this.errLinesSubscriberEncoding == null) {
                this.errLinesSubscriberEncoding = CommandExecutorBase.getStdErrEncoding();
            }

            ProcessExecutor processExecutor = new ProcessExecutor(this);
            try {
                // build blocks until the process has started or failed to start. A start failure
                // is only logged here. It surfaces later through waitFor or the execution future,
                // so build still returns an executor that must be closed.
                processExecutor.start().join();
            } catch (Exception e) {
                // Note that InterruptedException can't be thrown here.
                LOGGER.debug("Failed to start process.", e);
            }

            return processExecutor;
        }
    }
}

package com.e1c.chassis.gears.process;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.gears.process.executors.ProcessExecutor;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Flow;
import java.util.function.Consumer;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Asynchronous counterpart of IProcessExecutor: completion is observed through executionFuture()
 * instead of blocking waits.
 */
@NotThreadSafe
public interface IAsyncProcessExecutor
    extends AutoCloseable
{
    /**
     * <p>Gets pid/id of the underlying OS process.</p>
     * @return pid or {@code null} if the process is not available.
     */
    @Nullable
    Long pid();

    /**
     * <p>Gets {@link java.lang.ProcessHandle} of the underlying OS process.</p>
     */
    @Nullable
    ProcessHandle handle();

    /**
     * <p>Gets future for the underlying OS process, which is stored in
     * {@link IAsyncProcessExecutor.IProcessExecutionFuture}.</p>
     */
    @Nonnull
    IAsyncProcessExecutor.IProcessExecutionFuture executionFuture();

    /**
     * <p>Closes this resource, releasing any system resources associated with it.
     *
     * If the instance has already been destroyed then invoking this method has no effect.</p>
     */
    @Override
    void close();

    /**
     * <p>{@code CompletableFuture} for {@link java.lang.Process}.
     * Completes with exit code of the underlying OS process or encounters an exception
     * if it can not start or complete.</p>
     */
    abstract class IProcessExecutionFuture
        extends CompletableFuture<Integer>
    {
        /**
         * Destroys process's future and, as a consequence, the underlying OS process.
         * @param destroyTimeout timeout for destroying the process.
         * @return result of the destruction.
         */
        @SuppressWarnings("UnusedReturnValue")
        public abstract int destroy(Duration destroyTimeout);

        /**
         * Asynchronously destroys process's future and, as a consequence,
         * the underlying OS process.
         * @param destroyTimeout timeout for destroying the process.
         * @return future with the result of the destruction.
         */
        @Nonnull
        public abstract CompletableFuture<Integer> destroyAsync(Duration destroyTimeout);

        /**
         * Asynchronously destroys process's future and, as a consequence,
         * the underlying OS process, using the given executor.
         * @param destroyTimeout timeout for destroying the process.
         * @param destroyExecutor pool for destroyer thread.
         * @return future with the result of the destruction.
         */
        @Nonnull
        public abstract CompletableFuture<Integer> destroyAsync(Duration destroyTimeout,
                                                                Executor destroyExecutor);
    }

    /**
     * <p>A builder for an ProcessExecutor instance.</p>
     * <p>This class is not thread-safe!</p>
     *
     * <p>All parameters to the ProcessExecutor setters are mandatory unless the documentation
     * explicitly allows null parameter or default parameter.</p>
     *
     * <p>Streaming:</p>
     * <p>By default, the subprocess's standard output, error views are not exposed to user
     * invoking the process and must be handled by ProcessExecutor components.
     * Output streams can be redirected for final consumer's convenience. Redirect options are
     * mutually exclusive for the same stream. Subscriber's methods are always called
     * synchronously in order of subscription. Order of subscribers for the same output stream is
     * guaranteed in the order they subscribed. If none subscribers subscribed for output stream,
     * then lines are logged with parameters of current instance of ProcessExecutor. It could
     * happen, when none of ProcessExecutor.outLinesSubscriber* methods called, or when
     * ProcessExecutor has already been built and subscribers have been notified
     * about termination of subprocess</p>
     *
     * <p>Subscriptions:</p>
     * <p>During subscription to output stream, error outStream it is necessary to specify the Flow.Subscriber.
     * Subscribers can be added per used methods: ProcessExecutor.outLinesSubscriber,
     * ProcessExecutor.errLinesSubscriber. The ProcessExecutor allows any number
     * of Subscribers, but their lifecycle must be handled carefully and they should not claim
     * more resources than necessary. If an additional subscriber is added for a stream, for which
     * a subscription has already been performed, it will receive only those values which will be
     * accepted after it subscribes. By default, subscription to the error stream is the same as
     * subscription to the output stream. If a subscriber on the error stream will join after
     * the subprocess has been completed, it will only receive {@code onComplete} signal.
     * Exception thrown from Flow.Subscriber methods will be ignored.</p>
     *
     * <p>Encoding:</p>
     * <p>ProcessExecutor out, err streams consist of lines, so when
     * reading them, byte to char decoding is necessary. Decoder of this component will decode
     * non-decodable sequences as Unicode replacement char ('\uFFFD'). This decoder is used only
     * for decoding to make lines, and custom encoding scenarios can be handled with output
     * streams.</p>
     *
     * <p>Default values:</p>
     * <p>No streams or redirects are default-assigned, so all unused output is discarded.</p>
     */
    @NotThreadSafe
    interface IAsyncProcessExecutorBuilder
    {
        /**
         * <p>Required parameter. Sets logger that will be used for logging not handled output and
         * errors during ProcessExecutor work.</p>
         * @param logger Slf4j logger, can be changed via Slf4j.
         * @return Builder with assigned logger.
         */
        @Nonnull
        IAsyncProcessExecutor.IAsyncProcessExecutorBuilder logger(Logger logger);

        /**
         * Sets custom identifier for the executor that will be displayed in output, errors and
         * completion messages.
         * @param customId non-null, unique, non-blank identifier for process.
         * @return instance of itself with assigned id.
         */
        @Nonnull
        IAsyncProcessExecutor.IAsyncProcessExecutorBuilder id(String customId);

        /**
         * <p>Required parameter. Sets command, that will be executed by ProcessExecutor.</p>
         * @param command command and its arguments.
         * @return Builder with assigned command.
         */
        @Nonnull
        IAsyncProcessExecutor.IAsyncProcessExecutorBuilder command(String... command);

        /**
         * <p>Required parameter. Sets command, that will be executed by ProcessExecutor.</p>
         * @param command command and its arguments.
         * @return Builder with assigned command.
         */
        @Nonnull
        IAsyncProcessExecutor.IAsyncProcessExecutorBuilder command(List<String> command);

        /**
         * <p>Optional parameter. Replaces default process builder environment. Only the specified
         * variables will be passed to the subprocess. If {@code environment} map is empty
         * then subprocess will have no environment at all. Can override values of inherited environment from launching
         * JVM process. Null keys in map are not allowed and environment must not contain any nulls.</p>
         * @param environment nonexistent/empty environment, or its keys and values.
         * @return Builder with assigned environment.
         */
        @Nonnull
        IAsyncProcessExecutor.IAsyncProcessExecutorBuilder environment(Map<String, String> environment);

        /**
         * <p>Optional parameter. Assigns default process builder working directory.</p>
         * @param directory current directory of subprocess, path to existing directory.
         * @return Builder with assigned directory.
         */
        @Nonnull
        IAsyncProcessExecutor.IAsyncProcessExecutorBuilder directory(Path directory);

        /**
         * <p>Optional parameter. Sets encoding of subprocess input lines.</p>
         * <p>Result of inLinesPublisherEncoding method affects result of inLinesPublisher method.</p>
         * @param inLinesEncoding {@link Charset}
         * @return Builder with assigned encoding.
         */
        @Nonnull
        IAsyncProcessExecutor.IAsyncProcessExecutorBuilder inLinesPublisherEncoding(
            Charset inLinesEncoding);

        /**
         * <p>Optional parameter. The order of calls does not affect the execution result.</p>
         * <p>Subscribes Subscriber of {@code String} lines to subprocess STDIN line stream.
         * Subscribers {@code onError}, {@code onNext} and {@code onComplete} methods are called
         * synchronously. Subprocess invoker is responsible for implementing
         * {@code Flow.Publisher.subscribe} method of his Publisher. Recommendation:
         * It is recommended to use Flow.Publishers, that supply immutable data to guarantee that
         * Flow.Subscriber will not change data from Flow.Publisher.</p>
         * @param inLinesPublisher input stream of Strings.
         * @return Builder with assigned input stream, which can then be modified.
         */
        @Nonnull
        IAsyncProcessExecutor.IAsyncProcessExecutorBuilder inLinesPublisher(
            Flow.Publisher<String> inLinesPublisher);

        /**
         * <p>Optional parameter. The order of calls does not affect the execution result.</p>
         * <p>Redirects input from given file.</p>
         * @param inFile path to existing and readable file that will be consumed as
         *               subprocess input.
         * @return Builder with process input redirected from given file.
         */
        @Nonnull
        IAsyncProcessExecutor.IAsyncProcessExecutorBuilder inFile(Path inFile);

        /**
         * <p>Optional parameter. The order of calls does not affect the execution result.</p>
         * <p>Allows to handle input stream of subprocess manually.
         * It is not populated by any encoders and its output directly goes to process input stream.
         * Allows to use non-text input for subprocess. In case if other ProcessExecutor
         * components (output or input stream handlers) can not handle subprocess, then exception
         * will be thrown.</p>
         * @param inStreamer mutable {@code OutputStream} with subprocess STDIN.
         * @return Builder with inStreamer
         */
        @Nonnull
        IAsyncProcessExecutor.IAsyncProcessExecutorBuilder inBytesStreamer(
            Consumer<OutputStream> inStreamer);

        /**
         * <p>Optional parameter. Sets encoding of subprocess output lines.</p>
         * <p>Result of outLinesSubscriberEncoding method affects result of outLinesSubscriber method.</p>
         * @param linesEncoding {@link Charset}
         * @return Builder with assigned encoding.
         */
        @Nonnull
        IAsyncProcessExecutor.IAsyncProcessExecutorBuilder outLinesSubscriberEncoding(
            Charset linesEncoding);

        /**
         * <p>Optional parameter. The order of calls does not affect the execution result.</p>
         * <p>Assigns custom Subscriber of output lines to subprocess output stream.
         * Subscribers may handle in any way lines that subprocess output,
         * but it is their responsibility to return subprocess output to ProcessExecutor.</p>
         * @param subscriber thread workflow starts from subscription.
         * @return Builder with assigned Subscriber.
         */
        @Nonnull
        IAsyncProcessExecutor.IAsyncProcessExecutorBuilder outLinesSubscriber(
            Flow.Subscriber<String> subscriber);

        /**
         * <p>Optional parameter. The order of calls does not affect the execution result.</p>
         * <p>Redirects process output to a file.</p>
         * @param outFile file that will be used as subprocess output. If file already exists
         *                it will be overwritten. If file path points to nonexistent directory,
         *                then it will cause exception.
         * @return Builder with redirected output stream.
         */
        @Nonnull
        IAsyncProcessExecutor.IAsyncProcessExecutorBuilder outFile(Path outFile);

        /**
         * <p>Optional parameter. The order of calls does not affect the execution result.</p>
         * <p>Allows to handle output stream of subprocess manually.
         * It is not populated by any encoders, and contains raw bytes of output stream.
         * Allows to use non-text output for subprocess. In case if other ProcessExecutor
         * components (output stream handlers) can not handle subprocess,
         * then exception will be thrown.</p>
         * @param outStreamer immutable {@code InputStream} of subprocess STDOUT.
         * @return Builder with outStreamer
         */
        @Nonnull
        IAsyncProcessExecutor.IAsyncProcessExecutorBuilder outBytesStreamer(
            Consumer<InputStream> outStreamer);

        /**
         * <p>Optional parameter. The order of calls does not affect the execution result.</p>
         * <p>Enables automatic ordered redirect of error output to {@code outLinesSubscriber},
         * {@code outFile}, {@code outBytesStreamer} handlers.
         * Might make it harder to differentiate output from err.</p>
         */
        @Nonnull
        IAsyncProcessExecutor.IAsyncProcessExecutorBuilder redirectErr(boolean redirectErr);

        /**
         * <p>Optional parameter. Sets encoding of subprocess error lines.</p>
         * <p>Result of errLinesSubscriberEncoding method affects result of errLinesSubscriber method.</p>
         * @param linesEncoding {@link Charset}
         * @return Builder with assigned encoding.
         */
        @Nonnull
        IAsyncProcessExecutor.IAsyncProcessExecutorBuilder errLinesSubscriberEncoding(
            Charset linesEncoding);

        /**
         * <p>Optional parameter. The order of calls does not affect the execution result.</p>
         * <p>Allows calling of errLinesSubscriber several times to add multiple subscribers
         * to error stream of subprocess. Subscribers may handle in any way lines that
         * subprocess output, but it is their responsibility to return subprocess output
         * to ProcessExecutor.</p>
         * @param subscriber thread workflow starts from subscription.
         * @return Builder with assigned Subscriber.
         */
        @Nonnull
        IAsyncProcessExecutor.IAsyncProcessExecutorBuilder errLinesSubscriber(
            Flow.Subscriber<String> subscriber);

        /**
         * <p>Optional parameter. The order of calls does not affect the execution result.</p>
         * <p>Redirects error output to a file.</p>
         * @param errFile file that will be used as subprocess error output. If file already exists
         *                it will be overwritten. If file is in nonexistent directory,
         *                then it will cause exception.
         * @return Builder with redirected error stream.
         */
        @Nonnull
        IAsyncProcessExecutor.IAsyncProcessExecutorBuilder errFile(Path errFile);

        /**
         * <p>Optional parameter. The order of calls does not affect the execution result.</p>
         * <p>Allows to handle error stream of subprocess manually.
         * It is not populated by any encoders, and contains raw bytes of error stream.
         * Allows to use non-text output for subprocess. In case if other ProcessExecutor
         * components (err stream handlers) can not handle subprocess, then exception
         * will be thrown.</p>
         * @param errStreamer immutable {@code InputStream} of subprocess STDERR.
         * @return Builder with errStreamer
         */
        @Nonnull
        IAsyncProcessExecutor.IAsyncProcessExecutorBuilder errBytesStreamer(
            Consumer<InputStream> errStreamer);

        /**
         * <p>Optional parameter. The order of calls does not affect the execution result.</p>
         * <p>Assigns a thread pool, that will be used to run handlers.</p>
         * <p>Threads might be shared among different processes.</p>
         * @param threadPool pool for handler threads.
         * @return Builder with assigned threadPool.
         */
        @Nonnull
        IAsyncProcessExecutor.IAsyncProcessExecutorBuilder threadPool(
            ExecutorService threadPool);

        /**
         * <p>Optional parameter. The order of calls does not affect the execution result.</p>
         * <p>Assigns log level to loggings of subprocess output and error streams.</p>
         * @param outErrLogLevel available values are: TRACE, DEBUG, INFO,
         *                       WARN, ERROR (all from {@code org.slf4j.event.Level enum}).
         * @return Builder with assigned outErrLogLevel.
         */
        @Nonnull
        IAsyncProcessExecutor.IAsyncProcessExecutorBuilder outErrLogLevel(Level outErrLogLevel);

        /**
         * <p>Builds the ProcessExecutor object using specified parameters.</p>
         * @return built ProcessExecutor.
         */
        @Nonnull
        ProcessExecutor build();
    }
}

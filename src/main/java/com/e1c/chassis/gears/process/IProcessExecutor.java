package com.e1c.chassis.gears.process;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Flow;
import java.util.function.Consumer;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Synchronous control of one subprocess; an instance must not be used from several threads at
 * once.
 */
@NotThreadSafe
public interface IProcessExecutor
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
     * <p>Causes the current thread to wait, if necessary, until the process represented by this
     * Process object has terminated.</p>
     * @return the exit value of the process represented by this Process object.
     */
    int waitFor();

    /**
     * <p>If process has not terminated, destroys the subprocess represented by this Process object
     * after awaiting for some time.</p>
     */
    int waitForAndDestroy(@SuppressWarnings("SameParameterValue") Duration executionTimeout,
                          Duration destroyTimeout);

    /**
     * <p>Closes this resource, releasing any system resources associated with it. If the subprocess
     * is still running it is destroyed.</p>
     * <p>If the instance has already been destroyed then invoking this method has no effect.</p>
     */
    @Override
    void close();

    /**
     * A builder for an ProcessExecutor instance.
     * <p>
     * This class is not thread-safe!
     * <p>
     * All parameters to the ProcessExecutor setters are mandatory unless the documentation explicitly allows null
     * parameter or default parameter.
     * <p>
     * <h2>Streaming</h2>
     * <p>
     * By default, the subprocess's standard output, error views are not exposed to user invoking
     * the process and must be handled by ProcessExecutor components. Output streams can be redirected
     * for final consumer's convenience. Redirect options are mutually exclusive for the same stream.
     * <p>
     * Subscriber's methods are always called synchronously in order of subscription. Order of subscribers
     * for the same output stream is guaranteed in the order they subscribed.
     * <p>
     * If none subscribers subscribed for output stream, then lines are logged with parameters
     * of current instance of ProcessExecutor. It could happen, when none of
     * ProcessExecutor.outLinesSubscriber* methods called,
     * or when ProcessExecutor has already been built and subscribers have been notified about
     * termination of subprocess
     * <p>
     * <h2>Subscriptions</h2>
     * <p>
     * During subscription to output stream, error outStream it is necessary to specify the Flow.Subscriber.
     * Subscribers can be added per used methods: ProcessExecutor.outLinesSubscriber,
     * ProcessExecutor.errLinesSubscriber. The ProcessExecutor allows any number of
     * Subscribers, but their lifecycle must be handled carefully and they should not claim more
     * resources than necessary.
     * <p>
     * If an additional subscriber is added for a stream, for which a subscription has already been performed, it will
     * receive only those values which will be accepted after it subscribes. By default, subscription to the error
     * stream is the same as subscription to the output stream.
     * If a subscriber on the error stream will join after the subprocess has been completed,
     * it will only receive {@code onComplete} signal.
     * <p>
     * Exception thrown from Flow.Subscriber methods will be ignored.
     * <p>
     * <h2>Encoding</h2>
     * <p>
     * ProcessExecutor out, err streams consist of lines, so when reading them,
     * byte to char decoding is necessary. Decoder of this component will decode non-decodable
     * sequences as Unicode replacement char ('\uFFFD').
     * This decoder is used only for decoding to make lines, and custom encoding
     * scenarios can be handled with output streams.
     * <p>
     * <h2>Default values</h2>
     * <p>
     * No streams or redirects are default-assigned, so all unused output is discarded.
     */
    @NotThreadSafe
    interface IProcessExecutorBuilder
    {
        /**
         * Required parameter. Sets logger that will be used for logging not handled output and
         * errors during ProcessExecutor work.
         * @param logger Slf4j logger, can be changed via Slf4j.
         * @return Builder with assigned logger.
         */
        @Nonnull
        IProcessExecutor.IProcessExecutorBuilder logger(Logger logger);

        /**
         * Sets custom identifier for the executor that will be displayed in output,
         * errors and completion messages.
         * @param customId non-null, unique, non-blank identifier for process.
         * @return instance of itself with assigned id.
         */
        @Nonnull
        IProcessExecutor.IProcessExecutorBuilder id(String customId);


        /**
         * Required parameter. Sets command, that will be executed by ProcessExecutor.
         * @param command command and its arguments.
         * @return Builder with assigned command.
         */
        @Nonnull
        IProcessExecutor.IProcessExecutorBuilder command(String... command);

        /**
         * Required parameter. Sets command, that will be executed by ProcessExecutor.
         * @param command command and its arguments.
         * @return Builder with assigned command.
         */
        @Nonnull
        IProcessExecutor.IProcessExecutorBuilder command(List<String> command);

        /**
         * Optional parameter. Replaces default process builder environment. Only the specified
         * variables will be passed to the subprocess. If {@code environment} map is empty
         * then subprocess will have no environment at all. Can override values of inherited
         * environment from launching JVM process.
         * Null keys in map are not allowed and environment must not contain any nulls.
         * @param environment nonexistent/empty environment, or its keys and values.
         * @return Builder with assigned environment.
         */
        @Nonnull
        IProcessExecutor.IProcessExecutorBuilder environment(Map<String, String> environment);

        /**
         * Optional parameter. Assigns default process builder working directory.
         * @param directory current directory of subprocess, path to existing directory.
         * @return Builder with assigned directory.
         */
        @Nonnull
        IProcessExecutor.IProcessExecutorBuilder directory(Path directory);

        /**
         * Optional parameter. Sets encoding of subprocess input lines.
         * <p>Result of inLinesPublisherEncoding method affects result of inLinesPublisher method.
         * @param inLinesEncoding {@link Charset}
         * @return Builder with assigned encoding.
         */
        @Nonnull
        IProcessExecutor.IProcessExecutorBuilder inLinesPublisherEncoding(Charset inLinesEncoding);

        /**
         * Optional parameter. The order of calls does not affect the execution result.
         * Subscribes Subscriber of {@code String} lines to subprocess STDIN line stream.
         * Subscribers {@code onError}, {@code onNext} and {@code onComplete} methods are called synchronously.
         * Subprocess invoker is responsible for implementing {@code Flow.Publisher.subscribe} method of his Publisher.
         * Recommendation: It is recommended to use Flow.Publishers, that supply immutable data to guarantee that
         * Flow.Subscriber will not change data from Flow.Publisher.
         * @param inLinesPublisher input stream of Strings.
         * @return Builder with assigned input stream, which can then be modified.
         */
        @Nonnull
        IProcessExecutor.IProcessExecutorBuilder inLinesPublisher(Flow.Publisher<String> inLinesPublisher);

        /**
         * Optional parameter. The order of calls does not affect the execution result.
         * Redirects input from given file.
         * @param inFile path to existing and readable file that will be consumed as subprocess input.
         * @return Builder with process input redirected from given file.
         */
        @Nonnull
        IProcessExecutor.IProcessExecutorBuilder inFile(Path inFile);

        /**
         * Optional parameter. The order of calls does not affect the execution result.
         * <p>
         * Allows to handle input stream of subprocess manually.
         * It is not populated by any encoders and its output directly goes to process input stream.
         * Allows to use non-text input for subprocess.
         * In case if other ProcessExecutor components (output or input stream handlers)
         * can not handle subprocess, then exception will be thrown.
         * @param inStreamer mutable {@code OutputStream} with subprocess STDIN.
         * @return Builder with inStreamer
         */
        @Nonnull
        IProcessExecutor.IProcessExecutorBuilder inBytesStreamer(Consumer<OutputStream> inStreamer);

        /**
         * Optional parameter. Sets encoding of subprocess output lines.
         * <p>Result of outLinesSubscriberEncoding method affects result of outLinesSubscriber method.
         * @param linesEncoding {@link Charset}
         * @return Builder with assigned encoding.
         */
        @Nonnull
        IProcessExecutor.IProcessExecutorBuilder outLinesSubscriberEncoding(Charset linesEncoding);

        /**
         * Optional parameter. The order of calls does not affect the execution result.
         * Assigns custom Subscriber of output lines to subprocess output stream.
         * Subscribers may handle in any way lines that subprocess output,
         * but it is their responsibility to return subprocess output to ProcessExecutor.
         * @param subscriber thread workflow starts from subscription.
         * @return Builder with assigned Subscriber.
         */
        @Nonnull
        IProcessExecutor.IProcessExecutorBuilder outLinesSubscriber(Flow.Subscriber<String> subscriber);

        /**
         * Optional parameter. The order of calls does not affect the execution result.
         * Redirects process output to a file.
         * @param outFile file that will be used as subprocess output. If file already exists
         *                it will be overwritten. If file path points to nonexistent directory,
         *                then it will cause exception.
         * @return Builder with redirected output stream.
         */
        @Nonnull
        IProcessExecutor.IProcessExecutorBuilder outFile(Path outFile);

        /**
         * Optional parameter. The order of calls does not affect the execution result.
         * <p>
         * Allows to handle output stream of subprocess manually.
         * It is not populated by any encoders, and contains raw bytes of
         * output stream. Allows to use non-text output for subprocess.
         * In case if other ProcessExecutor components (output stream handlers)
         * can not handle subprocess, then exception will be thrown.
         * @param outStreamer immutable {@code InputStream} of subprocess STDOUT.
         * @return Builder with outStreamer
         */
        @Nonnull
        IProcessExecutor.IProcessExecutorBuilder outBytesStreamer(Consumer<InputStream> outStreamer);

        /**
         * Optional parameter. The order of calls does not affect the execution result.
         * <p>
         * Enables automatic ordered redirect of error output to {@code outLinesSubscriber},
         * {@code outFile}, {@code outBytesStreamer} handlers.
         * <p>
         * Might make it harder to differentiate output from err.
         */
        @Nonnull
        IProcessExecutor.IProcessExecutorBuilder redirectErr(boolean redirectErr);

        /**
         * Optional parameter. Sets encoding of subprocess error lines.
         * <p>Result of errLinesSubscriberEncoding method affects result of errLinesSubscriber method.
         * @param linesEncoding {@link Charset}
         * @return Builder with assigned encoding.
         */
        @Nonnull
        IProcessExecutor.IProcessExecutorBuilder errLinesSubscriberEncoding(Charset linesEncoding);

        /**
         * Optional parameter. The order of calls does not affect the execution result.
         * Allows calling of errLinesSubscriber several times to add multiple subscribers
         * to error stream of subprocess. Subscribers may handle in any way lines
         * that subprocess output, but it is their responsibility
         * to return subprocess output to ProcessExecutor.
         * @param subscriber thread workflow starts from subscription.
         * @return Builder with assigned Subscriber.
         */
        @Nonnull
        IProcessExecutor.IProcessExecutorBuilder errLinesSubscriber(Flow.Subscriber<String> subscriber);

        /**
         * Optional parameter. The order of calls does not affect the execution result.
         * Redirects error output to a file.
         * @param errFile file that will be used as subprocess error output. If file already exists
         *                it will be overwritten. If file is in nonexistent directory,
         *                then it will cause exception.
         * @return Builder with redirected error stream.
         */
        @Nonnull
        IProcessExecutor.IProcessExecutorBuilder errFile(Path errFile);

        /**
         * Optional parameter. The order of calls does not affect the execution result.
         * <p>
         * Allows to handle error stream of subprocess manually.
         * It is not populated by any encoders, and contains raw bytes of
         * error stream. Allows to use non-text output
         * for subprocess. In case if other ProcessExecutor components
         * (err stream handlers) can not handle subprocess, then exception
         * will be thrown.
         * @param errStreamer immutable {@code InputStream} of subprocess STDERR.
         * @return Builder with errStreamer
         */
        @Nonnull
        IProcessExecutor.IProcessExecutorBuilder errBytesStreamer(Consumer<InputStream> errStreamer);

        /**
         * Optional parameter. The order of calls does not affect the execution result.
         * Assigns a thread pool, that will be used to run handlers.
         * Threads might be shared among different processes.
         * @param threadPool pool for handler threads.
         * @return Builder with assigned threadPool.
         */
        @Nonnull
        IProcessExecutor.IProcessExecutorBuilder threadPool(ExecutorService threadPool);

        /**
         * Optional parameter. The order of calls does not affect the execution result.
         * Assigns log level to loggings of subprocess output and error streams.
         * @param outErrLogLevel available values are: TRACE, DEBUG, INFO,
         *                       WARN, ERROR (all from {@code org.slf4j.event.Level enum}).
         * @return Builder with assigned outErrLogLevel.
         */
        @Nonnull
        IProcessExecutor.IProcessExecutorBuilder outErrLogLevel(Level outErrLogLevel);

        /**
         * @return built ProcessExecutor.
         */
        @Nonnull
        IProcessExecutor build();
    }
}

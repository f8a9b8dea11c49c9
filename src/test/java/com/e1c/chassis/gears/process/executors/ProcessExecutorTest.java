/*
 * Checks process executors built by ProcessExecutorsFactory against real Unix commands: sort, cat,
 * sh, head and sleep. It covers input from a line publisher, a byte streamer or a file, and output
 * to a line subscriber, a byte streamer or a file. It also covers stderr kept apart or merged,
 * exit codes, destroying and closing, checks at build time, and the asynchronous execution future.
 * ListPublisher feeds a process line by line as demand arrives, and Collector takes every line at
 * once. Each executor sits in try-with-resources, so it is closed at the end of its block.
 */
package com.e1c.chassis.gears.process.executors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.gears.process.IAsyncProcessExecutor;
import com.e1c.chassis.gears.process.IAsyncProcessExecutor.IProcessExecutionFuture;
import com.e1c.chassis.gears.process.IProcessExecutor;
import com.e1c.chassis.gears.process.ProcessExternalException;
import com.e1c.chassis.gears.process.misc.LinesPublisher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessExecutorTest {

    /** Exit code of a process ended by SIGTERM or SIGKILL. */
    private static final List<Integer> KILLED = List.of(128 + 15, 128 + 9);

    /**
     * Upper bound for each wait on a process, so a hung process makes the test fail instead of
     * blocking it.
     */
    private static final Duration WAIT = Duration.ofSeconds(10);

    private final ProcessExecutorsFactory factory = new ProcessExecutorsFactory();

    @TempDir
    Path dir;

    /** Publishes its lines as they are requested. */
    private static final class ListPublisher extends LinesPublisher {
        private final List<String> lines;

        ListPublisher(String... lines) {
            this.lines = List.of(lines);
        }

        @Override
        protected void publish(ILineRequestor requestor) throws InterruptedException {
            long requested = 0;
            for (String line : lines) {
                if (requested == 0) {
                    // awaitForRequest blocks until demand arrives and returns how much; its
                    // InterruptedException passes out of publish.
                    requested = requestor.awaitForRequest();
                }
                if (requestor.cancelled()) {
                    return;
                }
                publishNext(line);
                requested--;
            }
        }
    }

    /** Takes every line at once and records what it got. */
    private static class Collector implements Flow.Subscriber<String> {
        /**
         * A thread-safe list, since onNext may run on another thread while the test thread reads
         * the lines.
         */
        private final List<String> lines = new CopyOnWriteArrayList<>();
        /**
         * volatile so the test thread sees the flag set by whichever thread calls onComplete.
         */
        private volatile boolean completed;

        @Override
        public void onSubscribe(Flow.Subscription subscription) {
            // Long.MAX_VALUE counts as unbounded demand under Flow, so the publisher never has to
            // wait again.
            subscription.request(Long.MAX_VALUE);
        }

        @Override
        public void onNext(String item) {
            lines.add(item);
        }

        /**
         * Errors are dropped; a failed stream shows up only as missing lines or a false completed
         * flag.
         */
        @Override
        public void onError(Throwable throwable) {
        }

        @Override
        public void onComplete() {
            completed = true;
        }
    }

    @Test
    void sortFedByPublisherGivesSubscriberSortedLines() {
        Collector out = new Collector();
        // sort writes only after reading its whole input, so the publisher has to finish and close
        // stdin for waitFor to return. A line publisher also needs its encoding set, as
        // failuresSurface shows.
        try (IProcessExecutor sort = factory.processExecutorBuilder()
                .command("sort")
                .inLinesPublisher(new ListPublisher("b", "a", "c"))
                .inLinesPublisherEncoding(StandardCharsets.UTF_8)
                .outLinesSubscriber(out)
                .build()) {
            assertEquals(0, sort.waitFor());
            // pid() returns a boxed Long, null when no process started, so it is unboxed here to
            // compare it with handle().pid().
            assertEquals(sort.handle().pid(), sort.pid().longValue());
        }
        // Lines arrive without their separators, and completion is signalled by the time the
        // executor is closed.
        assertEquals(List.of("a", "b", "c"), out.lines);
        assertTrue(out.completed);
    }

    @Test
    void bytesPassThroughStreamersAndFilesUnchanged() throws Exception {
        // The bytes go out through cat and back and are compared byte for byte each way.
        byte[] bytes = {0, 1, 2, (byte) 0xFF, '\r', '\n', (byte) 0x80, 'z'};
        Path outFile = dir.resolve("out.bin");
        try (IProcessExecutor cat = factory.processExecutorBuilder()
                .command("cat")
                .inBytesStreamer(stdin -> {
                    // Closing stdin after the write matters: cat reads until end of input, so
                    // without the close it would not exit and waitFor would hang.
                    try (stdin) {
                        stdin.write(bytes);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                })
                .outFile(outFile)
                .build()) {
            assertEquals(0, cat.waitFor());
        }
        assertArrayEquals(bytes, Files.readAllBytes(outFile));

        ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (IProcessExecutor cat = factory.processExecutorBuilder()
                .command("cat")
                .inFile(outFile)
                .outBytesStreamer(stdout -> {
                    try {
                        // transferTo reads until end of stream, which comes when cat closes its
                        // output. The IOException is rethrown unchecked because the streamer
                        // lambda cannot throw a checked one.
                        stdout.transferTo(read);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                })
                .build()) {
            assertEquals(0, cat.waitFor());
        }
        assertArrayEquals(bytes, read.toByteArray());
    }

    @Test
    void demandRequestedFromManyThreadsAllReachesThePublisher() {
        // Publishes a single line: the total demand returned by one awaitForRequest call.
        LinesPublisher publisher = new LinesPublisher() {
            @Override
            protected void publish(ILineRequestor requestor) throws InterruptedException {
                publishNext(String.valueOf(requestor.awaitForRequest()));
            }
        };
        Collector published = new Collector() {
            @Override
            public void onSubscribe(Flow.Subscription subscription) {
                // 200,000 requests of 1 come from parallel threads. The expected "200000" needs
                // every request counted before the publisher reads the demand, with no concurrent
                // increment lost.
                IntStream.range(0, 200_000).parallel().forEach(i -> subscription.request(1));
            }
        };
        publisher.subscribe(published);
        // The lines are read right after subscribe returns, so the test relies on delivery
        // happening before subscribe returns.
        assertEquals(List.of("200000"), published.lines);
    }

    @Test
    void streamerThatStopsEarlyOrFailsDoesNotHangTheProcess() throws Exception {
        // head writes 100000 bytes and exits, while the streamer returns without reading any. The
        // executor has to cope with the unread output so that head still finishes within WAIT.
        try (IAsyncProcessExecutor head = factory.asyncProcessExecutorBuilder()
                .command("head", "-c", "100000", "/dev/zero")
                .outBytesStreamer(stdout -> { })
                .build()) {
            assertEquals(0, head.executionFuture().get(WAIT.toSeconds(), TimeUnit.SECONDS));
        }

        IllegalStateException failure = new IllegalStateException("no input");
        try (IAsyncProcessExecutor cat = factory.asyncProcessExecutorBuilder()
                .command("cat")
                .inBytesStreamer(stdin -> {
                    // The streamer's exception fails the future: ExecutionException wraps one more
                    // exception, and that exception's cause is the original object.
                    throw failure;
                })
                .build()) {
            ExecutionException e = assertThrows(ExecutionException.class,
                    () -> cat.executionFuture().get(WAIT.toSeconds(), TimeUnit.SECONDS));
            assertSame(failure, e.getCause().getCause());
        }
    }

    @Test
    void errorGoesToItsOwnTargetOrIntoTheOutput() throws Exception {
        Path errFile = dir.resolve("err.txt");
        Collector out = new Collector();
        // sh writes one line to stdout and one to stderr.
        try (IProcessExecutor split = factory.processExecutorBuilder()
                .command("sh", "-c", "echo out; echo err >&2")
                .outLinesSubscriber(out)
                .errFile(errFile)
                .build()) {
            assertEquals(0, split.waitFor());
        }
        assertEquals(List.of("out"), out.lines);
        // stderr goes only to the file, with the newline that echo adds.
        assertEquals("err\n", Files.readString(errFile));

        Collector merged = new Collector();
        // redirectErr merges stderr into stdout, so both lines reach one subscriber in the order
        // sh wrote them.
        try (IProcessExecutor joined = factory.processExecutorBuilder()
                .command("sh", "-c", "echo out; echo err >&2")
                .outLinesSubscriber(merged)
                .redirectErr(true)
                .build()) {
            assertEquals(0, joined.waitFor());
        }
        assertEquals(List.of("out", "err"), merged.lines);
    }

    @Test
    void longProcessIsDestroyedOrClosed() throws Exception {
        try (IProcessExecutor sleep = factory.processExecutorBuilder().command("sleep", "30").build()) {
            // Waits 100 ms for sleep to exit, then destroys it and waits up to WAIT; the result is
            // the killed process's exit code.
            int code = sleep.waitForAndDestroy(Duration.ofMillis(100), WAIT);
            assertTrue(KILLED.contains(code), "exit code " + code);
            assertFalse(sleep.handle().isAlive());
        }

        ProcessHandle handle;
        // Nothing destroys this process; closing the executor at the end of the block has to end
        // it.
        try (IProcessExecutor sleep = factory.processExecutorBuilder().command("sleep", "30").build()) {
            handle = sleep.handle();
            assertTrue(handle.isAlive());
        }
        // Waits on the handle because close need not wait for the exit; onExit completes once the
        // process has ended.
        handle.onExit().get(WAIT.toSeconds(), TimeUnit.SECONDS);
        assertFalse(handle.isAlive());
    }

    @Test
    void failuresSurface() {
        // Merging stderr into stdout while also giving stderr a file is a conflict, so build
        // rejects it.
        assertThrows(IllegalArgumentException.class,
                () -> factory.processExecutorBuilder().command("cat").redirectErr(true).errFile(dir.resolve("e"))
                        .build());
        // A line publisher without inLinesPublisherEncoding is rejected; the empty ListPublisher
        // shows the check does not depend on the lines.
        assertThrows(IllegalArgumentException.class,
                () -> factory.processExecutorBuilder().command("cat").inLinesPublisher(new ListPublisher()).build());
        // A builder with no command is rejected.
        assertThrows(IllegalArgumentException.class, () -> factory.processExecutorBuilder().build());

        // A missing command still passes build. The start failure surfaces on waitFor as
        // ProcessExternalException with the IOException as cause, and pid stays null because no
        // process exists.
        try (IProcessExecutor missing = factory.processExecutorBuilder()
                .command("no-such-command-for-gears-tests")
                .build()) {
            ProcessExternalException e = assertThrows(ProcessExternalException.class, missing::waitFor);
            assertInstanceOf(IOException.class, e.getCause());
            assertEquals(null, missing.pid());
        }
    }

    @Test
    void executionFutureCompletesWithTheExitCode() throws Exception {
        try (IAsyncProcessExecutor exit = factory.asyncProcessExecutorBuilder().command("sh", "-c", "exit 7").build()) {
            // The future completes with the exit code sh gave, so a non-zero code counts as a
            // result, not a failure.
            assertEquals(7, exit.executionFuture().get(WAIT.toSeconds(), TimeUnit.SECONDS));
            // cancel and complete throw, so callers cannot settle the future themselves; only the
            // process outcome does.
            assertThrows(UnsupportedOperationException.class, () -> exit.executionFuture().cancel(true));
            assertThrows(UnsupportedOperationException.class, () -> exit.executionFuture().complete(0));
        }
    }

    @Test
    void executionFutureDestroysTheProcess() throws Exception {
        try (IAsyncProcessExecutor sleep = factory.asyncProcessExecutorBuilder().command("sleep", "30").build()) {
            IProcessExecutionFuture future = sleep.executionFuture();
            // destroy blocks for up to WAIT and returns the exit code, while destroyAsync returns
            // a future of that code instead.
            assertTrue(KILLED.contains(future.destroy(WAIT)));
            assertFalse(sleep.handle().isAlive());
        }
        try (IAsyncProcessExecutor sleep = factory.asyncProcessExecutorBuilder().command("sleep", "30").build()) {
            int code = sleep.executionFuture().destroyAsync(WAIT).get(WAIT.toSeconds(), TimeUnit.SECONDS);
            assertTrue(KILLED.contains(code));
        }
    }
}

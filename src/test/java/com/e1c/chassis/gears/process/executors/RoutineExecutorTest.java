/*
 * Exercises the routine executor built by ProcessExecutorsFactory against real shell commands
 * through its four entry points: func returns captured standard output, check gives a boolean
 * outcome, proc throws on failure and exec returns a full result record. Each test builds a fresh
 * executor through routine or the builder, runs it once and asserts on output text, exit code or
 * exception. Further tests cover timeouts, output limits, environment and working directory,
 * console encoding, and rejection of a reused executor or invalid builder settings. The commands
 * used (echo, sh, printf, sleep, true, false) must be on the path.
 */
package com.e1c.chassis.gears.process.executors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.chassis.gears.process.IRoutineExecutor;
import com.e1c.chassis.gears.process.IRoutineOut;
import com.e1c.chassis.gears.process.IRoutineResult;
import com.e1c.chassis.gears.process.ProcessExternalException;
import com.e1c.chassis.gears.process.RoutineExecutionException;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RoutineExecutorTest {

    /**
     * Expected outputs put the platform line separator after each line.
     */
    private static final String EOL = System.lineSeparator();

    /**
     * A command name for which no executable exists, used to reach the cannot-start paths of check
     * and exec.
     */
    private static final String NO_SUCH_COMMAND = "no-such-command-for-gears-tests";

    private final ProcessExecutorsFactory factory = new ProcessExecutorsFactory();

    /**
     * Builds an executor with only the command set, leaving timeout, limits, environment and
     * directory at the builder's defaults.
     */
    private IRoutineExecutor routine(String... command) {
        return factory.routineExecutorBuilder().command(command).build();
    }

    @Test
    void funcReturnsStdout() {
        // content is the whole standard output text, trailing line end included.
        assertEquals("hi" + EOL, routine("echo", "hi").func().content());
    }

    @Test
    void checkTellsSuccessWithoutThrowing() {
        // Exit code zero maps to true and a non-zero code to false.
        assertTrue(routine("true").check());
        assertFalse(routine("false").check());
        // A command that cannot start also yields false rather than an exception.
        assertFalse(routine(NO_SUCH_COMMAND).check());

        // With a predicate, check is true only when the command succeeds and the predicate accepts
        // the output.
        assertTrue(routine("echo", "yes").check(out -> out.startsWith("yes")));
        assertFalse(routine("echo", "no").check(out -> out.startsWith("yes")));
        // The output satisfies the predicate but the exit code is 1, so the result is still false:
        // both conditions are checked.
        assertFalse(routine("sh", "-c", "echo yes; exit 1").check(out -> true));
    }

    @Test
    void procThrowsWithCodeAndStderrOnFailure() {
        // A zero exit lets proc return normally.
        routine("true").proc();

        // On a non-zero exit the exception carries the exit code (3 here) and the captured
        // standard error.
        RoutineExecutionException e = assertThrows(RoutineExecutionException.class,
                () -> routine("sh", "-c", "echo bad >&2; exit 3").proc());
        assertEquals(3, e.code());
        assertTrue(e.err().content().contains("bad"));

        // A message set with errorMessage on the builder becomes the exception's message.
        RoutineExecutionException custom = assertThrows(RoutineExecutionException.class,
                () -> factory.routineExecutorBuilder().command("false").errorMessage("custom").build().proc());
        assertEquals("custom", custom.getMessage());
    }

    @Test
    void execReportsTheOutcome() {
        // The shell writes one line to each stream and exits with 2; exec reports that outcome
        // instead of throwing.
        IRoutineResult result = routine("sh", "-c", "echo out; echo err >&2; exit 2").exec();
        assertTrue(result.started());
        assertTrue(result.completed());
        assertEquals(2, result.code());
        assertTrue(result.pid() > 0);
        assertEquals("out" + EOL, result.out().content());
        assertEquals("err" + EOL, result.err().content());

        // For a command that cannot start, exec still returns a result: started and completed are
        // false and inProcessCause holds a ProcessExternalException.
        IRoutineResult missing = routine(NO_SUCH_COMMAND).exec();
        assertFalse(missing.started());
        assertFalse(missing.completed());
        assertInstanceOf(ProcessExternalException.class, missing.inProcessCause());
    }

    @Test
    void timeoutEndsTheCommand() {
        // Start time for checking that the 30-second sleep was cut short.
        long started = System.nanoTime();
        // A 200 ms timeout makes proc throw ProcessExternalException whose cause is a
        // TimeoutException.
        ProcessExternalException e = assertThrows(ProcessExternalException.class,
                () -> factory.routineExecutorBuilder().command("sleep", "30").timeout(Duration.ofMillis(200))
                        .build().proc());
        assertInstanceOf(TimeoutException.class, e.getCause());
        // Finishing in under 20 seconds shows the sleep ended well before its 30 seconds, with
        // wide room above the 200 ms timeout.
        assertTrue(Duration.ofNanos(System.nanoTime() - started).compareTo(Duration.ofSeconds(20)) < 0);
    }

    @Test
    void limitsCutTheOutput() {
        // printf prints three lines, each three letters and a newline, four characters in all.
        IRoutineOut bySymbols = factory.routineExecutorBuilder()
                .command("printf", "abc\\ndef\\nghi\\n")
                .outErrSymbolsLimit(4)
                .build()
                .func();
        // A limit of 4 symbols keeps exactly the first line, "abc" and its newline, and entire is
        // false to mark the output as cut.
        assertEquals("abc" + EOL, bySymbols.content());
        assertFalse(bySymbols.entire());

        // Seven bytes (a, b, c, newline, d, e, f) reach into the second line, and the expected
        // result keeps both lines with their line ends.
        IRoutineOut byBytes = factory.routineExecutorBuilder()
                .command("printf", "abc\\ndef\\nghi\\n")
                .outErrBytesLimit(ByteSize.fromBytes(BigInteger.valueOf(7)))
                .build()
                .func();
        assertEquals("abc" + EOL + "def" + EOL, byBytes.content());
        assertFalse(byBytes.entire());
    }

    @Test
    void environmentAndDirectoryReachTheChild(@TempDir Path dir) throws Exception {
        // The shell prints variable X and then its working directory, so one run shows that both
        // builder settings reach the child.
        String out = factory.routineExecutorBuilder()
                .command("sh", "-c", "echo $X; pwd")
                .environment(Map.of("X", "from-test"))
                .directory(dir.toFile())
                .build()
                .func()
                .content();
        // The expected directory is the canonical path of the temporary directory, so links in the
        // temp location do not break the comparison.
        assertEquals("from-test" + EOL + new File(dir.toFile().getCanonicalPath()) + EOL, out);
    }

    @Test
    void readsOutputInTheWindowsCodePageTheConsoleNames() {
        // The old value is saved so the finally block can put back this JVM-wide property for
        // other tests.
        String before = System.getProperty("sun.stdout.encoding");
        // With this code page name set, the printf bytes are expected to be read as the given
        // text.
        System.setProperty("sun.stdout.encoding", "cp20866");
        try {
            assertEquals("Привет" + EOL, routine("printf", "\\360\\322\\311\\327\\305\\324").func().content());
        } finally {
            // System.setProperty rejects a null value, so a property that was absent is restored
            // by clearing it.
            if (before == null) {
                System.clearProperty("sun.stdout.encoding");
            } else {
                System.setProperty("sun.stdout.encoding", before);
            }
        }
    }

    @Test
    void misuseIsRejected() {
        // After one run with proc, a further call on the same executor, here check, throws
        // IllegalStateException.
        IRoutineExecutor once = routine("true");
        once.proc();
        assertThrows(IllegalStateException.class, once::check);

        // Building without a command and building with a negative symbol limit both throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> factory.routineExecutorBuilder().build());
        assertThrows(IllegalArgumentException.class,
                () -> factory.routineExecutorBuilder().command("true").outErrSymbolsLimit(-1).build());
    }
}

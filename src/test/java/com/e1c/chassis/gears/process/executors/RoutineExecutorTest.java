package com.e1c.chassis.gears.process.executors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.chassis.gears.process.IRoutineOut;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class RoutineExecutorTest {

    private static final String EOL = System.lineSeparator();

    private final ProcessExecutorsFactory factory = new ProcessExecutorsFactory();

    @Test
    void readsOutputInTheWindowsCodePageTheConsoleNames() {
        String before = System.getProperty("sun.stdout.encoding");
        System.setProperty("sun.stdout.encoding", "cp20866");
        try {
            IRoutineOut out = factory.routineExecutorBuilder()
                    .command("printf", "\\360\\322\\311\\327\\305\\324")
                    .build()
                    .func();
            assertEquals("Привет" + EOL, out.content());
        } finally {
            if (before == null) {
                System.clearProperty("sun.stdout.encoding");
            } else {
                System.setProperty("sun.stdout.encoding", before);
            }
        }
    }

    @Test
    void bytesLimitCutsTheOutput() {
        IRoutineOut out = factory.routineExecutorBuilder()
                .command("printf", "abc\\ndef\\nghi\\n")
                .outErrBytesLimit(ByteSize.fromBytes(BigInteger.valueOf(7)))
                .build()
                .func();
        assertEquals("abc" + EOL + "def" + EOL, out.content());
        assertFalse(out.entire());
    }
}

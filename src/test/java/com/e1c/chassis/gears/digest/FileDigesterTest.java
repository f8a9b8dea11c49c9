/*
 * Checks FileDigester. It covers hex digests of single files, per-file digests of a whole
 * directory tree in sorted path order, the interruptible and uninterruptible variants, and how a
 * bad algorithm name is reported.
 */
package com.e1c.chassis.gears.digest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDigesterTest {

    /**
     * Expected digest of a file holding the three characters "abc" under the algorithm that new
     * FileDigester() uses.
     */
    private static final String ABC_SHA1 = "a9993e364706816aba3e25717850c26c9cd0d89d";

    @TempDir
    Path dir;

    @Test
    void digestsAFile() throws Exception {
        Path abc = Files.writeString(dir.resolve("abc"), "abc");
        FileDigester digester = new FileDigester();
        assertEquals(ABC_SHA1, digester.digestFile(abc));
        assertEquals(ABC_SHA1, digester.digestFileUninterruptibly(abc));
        // Passing an algorithm name changes the digest; here the expected result is 32 hex
        // characters instead of 40.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", new FileDigester("MD5").digestFile(abc));
    }

    @Test
    void digestsEveryFileOfATreeSorted() throws Exception {
        Path b = Files.writeString(dir.resolve("b"), "abc");
        // The empty file sits in a subdirectory, so the result shows that nested files are
        // digested too.
        Path a = Files.writeString(Files.createDirectories(dir.resolve("sub")).resolve("a"), "");
        Path c = Files.writeString(dir.resolve("c"), "abc");
        String emptySha1 = "da39a3ee5e6b4b0d3255bfef95601890afd80709";
        Map<Path, String> digests = new FileDigester().digestDirInDetails(dir);

        // Keys come out in sorted path order: dir/b, dir/c and dir/sub/a compare as b < c < s, so
        // the nested file comes last. There is no entry for the directory sub itself.
        assertEquals(List.of(b, c, a), List.copyOf(digests.keySet()));
        assertEquals(List.of(ABC_SHA1, ABC_SHA1, emptySha1), List.copyOf(digests.values()));
        // Map equality ignores order, so this checks only that the uninterruptible variant gives
        // the same paths and digests.
        assertEquals(digests, new FileDigester().digestDirInDetailsUninterruptibly(dir));
    }

    @Test
    void interruptedThreadGetsInterruptedException() throws Exception {
        Path abc = Files.writeString(dir.resolve("abc"), "abc");
        FileDigester digester = new FileDigester();
        try {
            // The flag is set again before each call, so each call sees it set whatever the
            // previous call did with it.
            Thread.currentThread().interrupt();
            assertThrows(InterruptedException.class, () -> digester.digestFile(abc));
            Thread.currentThread().interrupt();
            assertThrows(InterruptedException.class, () -> digester.digestDirInDetails(dir));
            Thread.currentThread().interrupt();
            // The uninterruptible variant still returns the digest while an interrupt is pending.
            assertEquals(ABC_SHA1, digester.digestFileUninterruptibly(abc));
        } finally {
            // Clears any interrupt left pending so it cannot leak into later tests run on the same
            // thread.
            Thread.interrupted();
        }
    }

    @Test
    void unknownAlgorithmFailsOnFirstUse() throws Exception {
        Path abc = Files.writeString(dir.resolve("abc"), "abc");
        // An unknown name is accepted at construction and fails with IllegalStateException only
        // when a digest is first computed, while an empty name is rejected at once.
        FileDigester digester = new FileDigester("NO-SUCH-DIGEST");
        assertThrows(IllegalStateException.class, () -> digester.digestFile(abc));
        assertThrows(IllegalArgumentException.class, () -> new FileDigester(""));
    }
}

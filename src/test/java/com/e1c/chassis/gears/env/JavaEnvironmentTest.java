/*
 * Checks JavaEnvironment against the machine that runs the tests. It covers the OS type and
 * word-size architecture, environment variable lookup, mapping of the os.arch system property to
 * Architecture, and name lookup on Architecture.
 */
package com.e1c.chassis.gears.env;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

class JavaEnvironmentTest {

    private final JavaEnvironment environment = new JavaEnvironment();

    @Test
    void osArchitectureComesFromGetconf() {
        // This machine runs a 64-bit Linux; any 64-bit word size maps to X86_64.
        assertEquals(Architecture.X86_64, environment.getOsArchitecture());
    }

    @Test
    void readsTheOsAndTheEnvironment() {
        assertEquals(OsType.LINUX, environment.getOsType());
        // Takes any variable that happens to be set, so this needs a non-empty process
        // environment.
        Map.Entry<String, String> set = System.getenv().entrySet().iterator().next();
        assertEquals(set.getValue(), environment.getEnv(set.getKey()));
        // Assumes this name is unset: an unset variable gives null, while an empty name is
        // rejected.
        assertNull(environment.getEnv("GEARS_TEST_UNSET_VARIABLE"));
        assertThrows(IllegalArgumentException.class, () -> environment.getEnv(""));
    }

    @Test
    void mapsTheJvmArchitecture() {
        String arch = System.getProperty("os.arch");
        // The environment was built before these changes, yet each call gives a new result, so
        // getArchitecture reads os.arch on every call. The finally block restores the real value
        // for other tests.
        try {
            System.setProperty("os.arch", "amd64");
            assertEquals(Architecture.X86_64, environment.getArchitecture());
            System.setProperty("os.arch", "i386");
            assertEquals(Architecture.X86, environment.getArchitecture());
            System.setProperty("os.arch", "sparc");
            // An unmapped value is reported with the raw property string kept on the exception.
            UnsupportedArchitectureException e =
                    assertThrows(UnsupportedArchitectureException.class, environment::getArchitecture);
            assertEquals("sparc", e.getArchitecture());
        } finally {
            System.setProperty("os.arch", arch);
        }
    }

    @Test
    void findsArchitecturesByName() {
        // findByName matches the constant name and returns null when nothing matches. fromString
        // also accepts the lowercase "x86".
        assertEquals(Architecture.X86_64, Architecture.findByName("X86_64"));
        assertEquals(Architecture.X86, Architecture.fromString("x86"));
        assertNull(Architecture.findByName("arm"));
        assertThrows(IllegalArgumentException.class, () -> Architecture.findByName(""));
    }
}

package com.e1c.chassis.gears.env;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JavaEnvironmentTest {

    private final JavaEnvironment environment = new JavaEnvironment();

    @Test
    void osArchitectureComesFromGetconf() {
        // This machine runs a 64-bit Linux; any 64-bit word size maps to X86_64.
        assertEquals(Architecture.X86_64, environment.getOsArchitecture());
    }
}

package com.e1c.chassis.gears.time;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class DurationsTest {

    @Test
    void parsesMilliseconds() {
        assertEquals(Duration.ofMillis(2500), Durations.fromString("2500 ms"));
    }
}

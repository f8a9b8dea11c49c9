package com.e1c.chassis.gears.time;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class StopWatchTest {

    @Test
    void stopBeforeStartIsRejected() {
        assertThrows(IllegalStateException.class, () -> StopWatch.newMillisInstance().stop());
    }
}

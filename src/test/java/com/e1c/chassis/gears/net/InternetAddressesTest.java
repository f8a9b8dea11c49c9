package com.e1c.chassis.gears.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class InternetAddressesTest {

    @Test
    void unknownHostGivesNetworkException() {
        NetworkException e = assertThrows(NetworkException.class,
                () -> InternetAddresses.resolveHost("no-such-host.invalid"));
        assertEquals("Failed to resolve hostname \"no-such-host.invalid\".", e.getMessage());
    }
}

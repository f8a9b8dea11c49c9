/*
 * Checks the InternetAddresses helpers. It covers host resolution and its failure, the text form
 * of addresses with brackets for IPv6 only, wildcard detection for resolved and unresolved socket
 * addresses, and recognition of the Teredo and 6to4 IPv6 prefixes.
 */
package com.e1c.chassis.gears.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

class InternetAddressesTest {

    /**
     * An address literal is parsed without a name lookup, and the cast holds only for IPv6
     * literals.
     */
    private static Inet6Address v6(String literal) throws Exception {
        return (Inet6Address) InetAddress.getByName(literal);
    }

    @Test
    void resolvesLocalhost() {
        assertTrue(InternetAddresses.resolveHost("localhost").isLoopbackAddress());
    }

    @Test
    void unknownHostGivesNetworkException() {
        // The reserved .invalid top-level name never resolves, so the failure does not depend on
        // the network. The failure surfaces as NetworkException with the host quoted in the
        // message.
        NetworkException e = assertThrows(NetworkException.class,
                () -> InternetAddresses.resolveHost("no-such-host.invalid"));
        assertEquals("Failed to resolve hostname \"no-such-host.invalid\".", e.getMessage());
    }

    @Test
    void bracketsOnlyIpv6() throws Exception {
        // The IPv6 form is the uncompressed text InetAddress prints, wrapped in brackets so a port
        // can follow it. IPv4 text is left as it is.
        assertEquals("[0:0:0:0:0:0:0:1]", InternetAddresses.addressToString(InetAddress.getByName("::1")));
        assertEquals("127.0.0.1", InternetAddresses.addressToString(InetAddress.getByName("127.0.0.1")));
    }

    @Test
    void recognisesWildcards() {
        assertTrue(InternetAddresses.isWildcard(new InetSocketAddress("0.0.0.0", 80)));
        // Unresolved addresses are matched by their host string: "*" and "::" count as wildcards,
        // and any other name does not.
        assertTrue(InternetAddresses.isWildcard(InetSocketAddress.createUnresolved("*", 80)));
        assertTrue(InternetAddresses.isWildcard(InetSocketAddress.createUnresolved("::", 80)));
        assertFalse(InternetAddresses.isWildcard(new InetSocketAddress("127.0.0.1", 80)));
        assertFalse(InternetAddresses.isWildcard(InetSocketAddress.createUnresolved("host", 80)));
    }

    @Test
    void recognisesTunnelAddresses() throws Exception {
        // Teredo needs the first 32 bits to be 2001:0000, so 2001:db8::1 fails on its second
        // group. 6to4 needs the first 16 bits to be 2002.
        assertTrue(InternetAddresses.isTeredoAddress(v6("2001:0::1")));
        assertFalse(InternetAddresses.isTeredoAddress(v6("2001:db8::1")));
        assertTrue(InternetAddresses.is6to4Address(v6("2002::1")));
        assertFalse(InternetAddresses.is6to4Address(v6("::1")));
    }
}

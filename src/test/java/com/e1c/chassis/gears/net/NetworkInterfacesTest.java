/*
 * Checks that expanding the wildcard for a port gives socket addresses with that port. Every one
 * of those addresses belongs to this machine's own interfaces and is not link-local, multicast or
 * a wildcard. The set form and the stream form must give the same addresses.
 */
package com.e1c.chassis.gears.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class NetworkInterfacesTest {

    @Test
    void expandsTheWildcardIntoThisMachinesUsableAddresses() throws Exception {
        Set<InetSocketAddress> expanded = NetworkInterfaces.expandWildcard(8080);
        // Every address of every interface; each expanded address must come from this set.
        Set<InetAddress> own = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .flatMap(nic -> Collections.list(nic.getInetAddresses()).stream())
                .collect(Collectors.toSet());

        // This needs the machine to have at least one interface address that is neither link-local
        // nor multicast.
        assertFalse(expanded.isEmpty());
        for (InetSocketAddress socket : expanded) {
            InetAddress address = socket.getAddress();
            assertEquals(8080, socket.getPort());
            assertTrue(own.contains(address));
            assertFalse(address.isLinkLocalAddress() || address.isMulticastAddress() || address.isAnyLocalAddress());
        }
        assertEquals(expanded, NetworkInterfaces.expandWildcardAsStream(8080).collect(Collectors.toSet()));
    }
}

package com.e1c.chassis.gears.net;

import com.e1c.annotations.Nonnull;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Multiple addresses can be assigned to a single network interface. This class
 * provides a set of wrappers to simplify working both with multiple addresses
 * per interface and get additional properties of real systemwide network
 * interface configuration.
 * 
 */
public final class NetworkInterfaces {

	/**
	 * When binding server-sockets addresses might use a wildcard argument to
	 * let JVM select all available network interfaces. Some of these
	 * interfaces' addresses might be undesirable - such as link-local or
	 * multicast-addresses. This method expands a wildcard address into the
	 * real addresses of the local network interfaces, skipping link-local,
	 * multicast, wildcard and IPv6 tunnel (Teredo, 6to4) addresses.
	 * 
	 * 
	 *  @param port
	 *  	Socket's port argument.
	 * 
	 * @return
	 * 		Return the socket addresses. This method does not deploy filtering by
	 *         bounds or firewall rules, so some of the addresses might be
	 *         conflict with iptables rules. It returns a stream of
	 *         {@link InetSocketAddress}.
	 */
	@Nonnull
	public static Stream<InetSocketAddress> expandWildcardAsStream(int port) {
		// The stream reads the interface list once, when this method is called, and is single-use;
		// call again for a fresh snapshot.
		return listAllPublicAddresses()
			.map(ia -> new InetSocketAddress(ia, port));

	}

	/**
	 * Addresses shared by several interfaces collapse to one entry here, while the stream variant
	 * keeps the duplicates.
	 */
	public static @Nonnull Set<InetSocketAddress> expandWildcard(int port) {
		return listAllPublicAddresses()
			.map(ia -> new InetSocketAddress(ia, port))
			.collect(Collectors.toSet());

	}
	
	private NetworkInterfaces() {

	}

	private static Stream<InetAddress> listAllPublicAddresses() {
		
		try {
			
			// May return null when the host has no interfaces, and Collections.list would then
			// fail.
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			
			return Collections.list(interfaces).stream()
				.flatMap(e -> Collections.list(e.getInetAddresses()).stream())
				.filter(NetworkInterfaces::addressIsValidForServerSocket);
			
	
		} catch (SocketException ex) {
			throw new NetworkException(ex);
		}
	}
	
	/**
	 * Filter addresses.
	 * 
	 * @param	addr
	 * 			the address to check.
	 * @return
	 * 			<code>true</code> if interface's address can be used for
	 *         	binding server socket.
	 */
	private static boolean addressIsValidForServerSocket(InetAddress addr) {

		// filter link-local, multicast and wildcard addresses
		boolean result = !addr.isLinkLocalAddress()
			&& !addr.isMulticastAddress()
			&& !addr.isAnyLocalAddress();

		// filter tunnel addresses
		if (result && addr instanceof Inet6Address) {
			// Tunnel prefixes only apply to IPv6; IPv4 addresses are decided by the checks above
			// alone.
			return !InternetAddresses.isTeredoAddress((Inet6Address) addr)
				&& !InternetAddresses.is6to4Address((Inet6Address) addr);
		} else {
			return result;
		}
	}
	
}

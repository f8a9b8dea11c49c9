package com.e1c.chassis.gears.net;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.List;

public final class InternetAddresses {

	/**
	 * Resolves through the JDK under the caller's own privileges, so a security manager checks
	 * this class's permissions, not the caller's. Never returns null: an unresolved host raises
	 * NetworkException.
	 */
	@Nonnull
	public static InetAddress resolveHost(String host) throws NetworkException {

		InetAddress result = AccessController.doPrivileged((PrivilegedAction<InetAddress>) () -> {

			// Port 0 is a placeholder; only the resolution done by the InetSocketAddress
			// constructor is wanted. An unresolved host leaves getAddress() null rather than
			// throwing.
			return new InetSocketAddress(host, 0).getAddress();
		});

		if (result == null) {
			throw new NetworkException(IMessagesList.Messages.failedToResolveHost(host));
		}

		return result;
	}

	public static String addressToString(InetAddress address) {

		if (address instanceof Inet6Address) {
			return "[" + address.getHostAddress() + "]";
		} else {
			return address.getHostAddress();
		}
	}

	/**
	 * An unresolved socket address has no InetAddress, so its host string is compared literally
	 * against WILDCARDS instead.
	 */
	public static boolean isWildcard(InetSocketAddress socket) {
		
		GearsPreconditions.checkArgument(socket != null, "socket must not be null");
		
		if (socket.getAddress() != null) {
			return socket.getAddress().isAnyLocalAddress();
		} else {
			return WILDCARDS.contains(socket.getHostString());
		}
	}
	
	/**
	 * Determines if the given Inet6Address is a Teredo address or not.
	 * 
	 * @param address 
	 * 			The address to test.
	 * 
	 * @return True if the given address is a Teredo address.
	*/
	public static boolean isTeredoAddress( Inet6Address address ) {

		byte[] addr = address.getAddress();

		// the first 32 bits are the Teredo prefix: 2001:0000::
		return addr[0] == 0x20 && addr[1] == 0x01 && addr[2] == 0x00 && addr[3] == 0x00;
	}

	/**
	 * Determines if the given Inet6Address is a 6to4 address
	 * 
	 * @param address 
	 * 				The address to test.
	 * 
	 * @return True if it is a 6to4 address
	 */
	public static boolean is6to4Address( Inet6Address address ) {

		byte[] addr = address.getAddress();
		
		// the first 16 bits are the 6to4 prefix: 2002::
		return addr[0] == 0x20 && addr[1] == 0x02;
	}

	private InternetAddresses() {
	
	}

	@Localizable
	interface IMessagesList {

		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		@DefaultString("Failed to resolve hostname \"{0}\".")
		String failedToResolveHost(String host);
	}
	
	/**
	 * Matched by exact string; other spellings of the any-address such as "0:0:0:0:0:0:0:0" are
	 * not in the list.
	 */
	private static final List<String> WILDCARDS = Arrays.asList("*", "0.0.0.0", "::0", "::");
}

package com.e1c.chassis.gears.net;

/**
 * Thrown when a network operation, such as resolving a host name, fails.
 */
public final class NetworkException extends RuntimeException {

	/**
	 * Constructs an exception with a message.
	 *
	 * @param message the message
	 */
	public NetworkException(String message) {
		super(message);
	}

	/**
	 * Constructs an exception with a cause.
	 *
	 * @param cause the cause
	 */
	public NetworkException(Throwable cause) {
		// Throwable(Throwable) makes the message cause.toString(), or null when cause is null.
		super(cause);
	}
}

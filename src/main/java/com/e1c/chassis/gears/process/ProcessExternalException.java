package com.e1c.chassis.gears.process;

/**
 * Indicates of results of underlying process activity,
 * when the process can not start or interrupted unexpectedly.
 */
@SuppressWarnings("WeakerAccess")
public class ProcessExternalException extends RuntimeException {

    /**
     * Used when the process cannot start or is interrupted and no underlying exception is
     * available.
     */
    public ProcessExternalException(String message) {
        super(message);
    }

    /**
     * Keeps the original failure as the cause so the underlying I/O or interruption error is not
     * lost.
     */
    public ProcessExternalException(String message, Throwable cause) {
        super(message, cause);
    }

}

package com.e1c.chassis.gears.beans;

/**
 * Thrown when a bean or one of its properties can't be created, read or written.
 */
public class BeanException extends RuntimeException {

    /**
     * Constructs an exception without a cause.
     *
     * @param message the message
     */
    public BeanException(String message) {
        // BeanException is unchecked, so property reads and writes need not declare it.
        super(message);
    }

    /**
     * Constructs an exception with a cause.
     *
     * @param message the message
     * @param cause the cause
     */
    public BeanException(String message, Throwable cause) {
        super(message, cause);
    }
}

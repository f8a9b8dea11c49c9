package com.e1c.chassis.gears.beans;

/**
 * Thrown when a value can't be written to a property, for instance because its type does not fit.
 */
public final class InvalidPropertyValueException extends BeanException {

    /**
     * Constructs an exception with a cause.
     *
     * @param message the message
     * @param cause the cause
     */
    public InvalidPropertyValueException(String message, Throwable cause) {
        // This is a subclass of BeanException, so handlers that catch BeanException catch it as
        // well.
        super(message, cause);
    }
}

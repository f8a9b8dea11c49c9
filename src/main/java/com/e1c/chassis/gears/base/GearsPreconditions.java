package com.e1c.chassis.gears.base;

/**
 * Argument and state checks shared by the library's classes.
 */
public final class GearsPreconditions {

    /**
     * Checks a condition on the arguments of a call.
     *
     * @param expression the condition that must hold
     * @param message the message of the exception thrown when it does not
     *
     * @throws IllegalArgumentException if {@code expression} is false
     */
    public static void checkArgument(boolean expression, String message) {
        // The message is evaluated before the call, so callers pay for building it even when the
        // check passes.
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Checks a condition on the state of the called object.
     *
     * @param expression the condition that must hold
     * @param message the message of the exception thrown when it does not
     *
     * @throws IllegalStateException if {@code expression} is false
     */
    public static void checkState(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Private because the class holds only static checks and is never instantiated.
     */
    private GearsPreconditions() {
    }
}

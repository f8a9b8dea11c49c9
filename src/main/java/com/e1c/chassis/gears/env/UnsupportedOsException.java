/*
 * Unchecked error for an undetectable operating system; getOs returns the raw name, or null when
 * only a message was given.
 */
package com.e1c.chassis.gears.env;

import com.e1c.annotations.Nullable;

public final class UnsupportedOsException extends RuntimeException {

    private final String os;

    public UnsupportedOsException(String message) {
        super(message);
        this.os = null;
    }

    public UnsupportedOsException(String message, @Nullable String os) {
        super(message);
        this.os = os;
    }

    @Nullable
    public String getOs() {
        return os;
    }
}

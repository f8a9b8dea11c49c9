/*
 * Unchecked error for an architecture that cannot be read or mapped. The optional arch holds the
 * raw value seen and is null for the other two constructors.
 */
package com.e1c.chassis.gears.env;

import com.e1c.annotations.Nullable;

public final class UnsupportedArchitectureException extends RuntimeException {

    private final String arch;

    public UnsupportedArchitectureException(String message) {
        super(message);
        arch = null;
    }

    public UnsupportedArchitectureException(String message, Throwable cause) {
        super(message, cause);
        arch = null;
    }

    public UnsupportedArchitectureException(String message, @Nullable String arch) {
        super(message);
        this.arch = arch;
    }

    @Nullable
    public String getArchitecture() {
        return arch;
    }
}

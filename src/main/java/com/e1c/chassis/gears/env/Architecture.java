package com.e1c.chassis.gears.env;

import com.e1c.annotations.Nullable;
import com.e1c.chassis.gears.base.GearsPreconditions;

/**
 * This is the enum that describes known architectures.
 */
public enum Architecture {

    /** 32 bit architecture. */
    X86("x86"),
    /** 64 bit architecture. */
    X86_64("x86_64");

    /**
     * Set only in the constructor; lookups in findByName compare against it case-insensitively, so
     * "X86_64" and "x86_64" both match.
     */
    private String name;

    /**
     * Returns Architecture object with the specified name
     * @param name Architecture name
     * @return Architecture object or null
     * @throws IllegalArgumentException if <b>name</b> is null or empty
     */
    @Nullable
    public static Architecture findByName(String name) {
        // Null and empty are rejected before matching, so a null return always means a non-empty
        // name that matches no constant.
        GearsPreconditions.checkArgument(name != null && !name.isEmpty(), "name must not be null or empty");

        if (X86.name.equalsIgnoreCase(name)) {
            return X86;
        }

        if (X86_64.name.equalsIgnoreCase(name)) {
            return X86_64;
        }

        return null;
    }

    /**
     * Same lookup as findByName, including the null or empty check; an unknown name gives null
     * rather than an exception.
     */
    @Nullable
    public static Architecture fromString(String name) {
        return findByName(name);
    }

    Architecture(String name) {
        this.name = name;
    }

    /**
     * Returns the name of the architecture
     * @return the name of the architecture
     */
    public String getName() {
        return name;
    }

    /**
     * Alias of {@link #getName}
     *
     * @return the name of the architecture
     */
    @Override
    public String toString() {
        return name;
    }
}

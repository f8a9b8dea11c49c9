package com.e1c.chassis.gears.env;

/**
 * The operating system type.
 */
public enum OsType {
    /**
     * Only the operating systems that JavaEnvironment.getOsType can return; anything else makes it
     * throw instead.
     */
    LINUX, WINDOWS, MAC_OS;
}

package com.e1c.chassis.gears.env;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementations are expected to be callable from several threads at once.
 */
@ThreadSafe
public interface IEnvironment {

	/**
	 * Returns the operating system type.
	 *
	 * @return {@link OsType}.
	 * @throws UnsupportedOsException If the operating system is not supported by the library.
	 */
	@Nonnull
	public OsType getOsType() throws UnsupportedOsException;

    /**
     * Returns the value of the named environment variable, or null when it is not set.
     */
    @Nullable
    public String getEnv(String name);

    /**
	 * Returns the JVM's architecture.
	 *
	 * @return {@link Architecture}.
	 * @throws UnsupportedArchitectureException If the architecture is not supported by the library.
	 */
	@Nonnull
	public Architecture getArchitecture() throws UnsupportedArchitectureException;

	/**
	 * Returns the operating system architecture.
	 *
	 * @return {@link Architecture}.
	 * @throws UnsupportedArchitectureException If the architecture is not supported by the library.
	 */
	@Nonnull
	public Architecture getOsArchitecture() throws UnsupportedArchitectureException;
}

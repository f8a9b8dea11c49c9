/*
 * Detects the host's operating system type, the JVM's architecture and the operating system's
 * architecture from system properties, environment variables and external commands. getOsType and
 * getArchitecture read os.name and os.arch on every call. getOsArchitecture calls getOsType to
 * pick a strategy and caches the result in a static field shared by all instances. Failures
 * surface as the unchecked UnsupportedOsException or UnsupportedArchitectureException.
 */
package com.e1c.chassis.gears.env;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.chassis.gears.process.IProcessExecutorsFactory;
import com.e1c.chassis.gears.process.IRoutineExecutor;
import com.e1c.chassis.gears.process.executors.ProcessExecutorsFactory;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link IEnvironment} using only Java API.
 */
@ThreadSafe
public final class JavaEnvironment implements IEnvironment {

    private static final Logger LOGGER = LoggerFactory.getLogger(JavaEnvironment.class);

    private static final Object LOCK = new Object();
    /**
     * Null means the OS architecture has not been detected yet; it is read and written only while
     * holding LOCK.
     */
    private static Architecture osArch = null;

    @Nonnull
    @Override
    public OsType getOsType() {
        // A missing or empty property raises UnsupportedOsException instead of guessing.
        String os = getProperty("os.name");

        if (isNullOrEmpty(os)) {
            throw new UnsupportedOsException(IMessagesList.Messages.cantReadProperty("os.name"));
        }

        // Matching is by lowercase substring in this order, so "Windows 10" becomes "windows 10"
        // and gives WINDOWS; an unmatched name is kept in the exception.
        String osl = os.toLowerCase();
        if (osl.contains("linux")) {
            return OsType.LINUX;
        }
        if (osl.contains("windows")) {
            return OsType.WINDOWS;
        }
        if (osl.contains("mac os") || osl.contains("macos")) {
            return OsType.MAC_OS;
        }

        throw new UnsupportedOsException(IMessagesList.Messages.cantDetectOs(), os);
    }

    @Nullable
    @Override
    public String getEnv(@Nonnull String name) {
        GearsPreconditions.checkArgument(!isNullOrEmpty(name), "name must not be empty or null");
        return System.getenv(name);
    }

    @Nonnull
    @Override
    public Architecture getArchitecture() throws UnsupportedArchitectureException {
        String arch = getProperty("os.arch");
        if (isNullOrEmpty(arch)) {
            throw new UnsupportedArchitectureException(IMessagesList.Messages.cantReadProperty("os.arch"));
        }

        // This is the JVM's own os.arch, so a 32-bit JVM reports X86 even on a 64-bit OS; "AMD64"
        // lowercases to "amd64" and gives X86_64.
        switch (arch.toLowerCase()) {
            case "x86":
            case "i386":
            case "i686":
                return Architecture.X86;
            case "x86_64":
            case "amd64":
                return Architecture.X86_64;
            default:
                throw new UnsupportedArchitectureException(IMessagesList.Messages.cantDetectArch(), arch);
        }
    }

    @Nonnull
    @Override
    public Architecture getOsArchitecture() throws UnsupportedArchitectureException {
        // Concurrent callers wait here, so the external command runs once. If detection throws,
        // osArch stays null and the next call retries.
        synchronized (LOCK) {
            if (osArch == null) {
                switch (getOsType()) {
                    case WINDOWS:
                        osArch = detectWindowsOsArch();
                        break;

                    case LINUX:
                        osArch = getLinuxOsArch();
                        break;

                    case MAC_OS:
                        // macOS is reported as X86_64 without any probe.
                        osArch = Architecture.X86_64;
                        break;

                    default:
                        throw new UnsupportedArchitectureException(IMessagesList.Messages.cantDetectOsArch());
                }
            }
            return osArch;
        }
    }

    @Nonnull
    private Architecture detectWindowsOsArch() {
        try {
            // Any exception in this block, including an unset WINDIR or a failing wmic, logs a
            // warning and falls back to the processor environment variables.
            final Path windir = Paths.get(System.getenv("WINDIR"));
            final Path wmic = windir.resolve("System32").resolve("wbem").resolve("wmic.exe");

            return parseWmicOutput(exec(wmic.toString(), "os", "get", "osarchitecture"));
        } catch (Exception ex) {
            LOGGER.warn(IMessagesList.Messages.wmicCantDetectOsArch(), ex);

            final String processorArchitecture = System.getenv("PROCESSOR_ARCHITECTURE");
            if (isNullOrEmpty(processorArchitecture)) {
                throw new UnsupportedArchitectureException(IMessagesList.Messages.cantDetectOsArch());
            }

            // PROCESSOR_ARCHITECTURE "AMD64" contains "64" and gives X86_64, while "x86" falls
            // through to the next check.
            if (processorArchitecture.contains("64")) {
                return Architecture.X86_64;
            }

            // A 32-bit process on 64-bit Windows sees the 64-bit value only in this variable. X86
            // is returned only when neither variable mentions 64.
            final String processorArchiteW6432 = System.getenv("PROCESSOR_ARCHITEW6432");
            if (!isNullOrEmpty(processorArchiteW6432) && processorArchiteW6432.contains("64")) {
                return Architecture.X86_64;
            }

            return Architecture.X86;
        }
    }

    @Nonnull
    private Architecture getLinuxOsArch() {
        try {
            // Unlike Windows there is no fallback: a failing getconf or unparsable output is
            // rethrown wrapped, with the cause attached.
            return parseGetconfOutput(exec("getconf", "LONG_BIT"));
        } catch (Exception ex) {
            throw new UnsupportedArchitectureException(IMessagesList.Messages.cantDetectOsArch(), ex);
        }
    }

    @Nonnull
    private Architecture parseGetconfOutput(@Nullable String out) {
        if (isNullOrEmpty(out)) {
            throw new UnsupportedArchitectureException(IMessagesList.Messages.cantDetectOsArch());
        }

        // A substring test ignores trailing newlines, so "64" plus a line break gives X86_64 and
        // "32" gives X86.
        return out.contains("64") ? Architecture.X86_64 : Architecture.X86;
    }

    /**
     * Parse the wmic utility output to detect OS architecture.
     *
     * @param out wmic output.
     * @return {@link Architecture}.
     * @throws UnsupportedArchitectureException If out is null or empty.
     */
    @Nonnull
    private Architecture parseWmicOutput(@Nullable String out) {
        if (isNullOrEmpty(out)) {
            throw new UnsupportedArchitectureException(IMessagesList.Messages.cantDetectOsArch());
        }

        // The whole output is searched, header included, so any "64" selects X86_64 and other
        // non-empty text means X86.
        return out.contains("64") ? Architecture.X86_64 : Architecture.X86;
    }

    @Nullable
    private String exec(String... command) {
        IProcessExecutorsFactory factory = new ProcessExecutorsFactory();
        IRoutineExecutor routineExecutor = factory.routineExecutorBuilder()
                .command(command)
                .logger(LOGGER)
                .build();

        return routineExecutor.func().content();
    }

    private String getProperty(String name) {
        // Under a security manager, the property is read with this class's permissions rather than
        // the caller's.
        PrivilegedAction<String> action = () -> System.getProperty(name);
        return AccessController.doPrivileged(action);
    }

    private static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }


    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Cannot read system property \"{0}\"")
        String cantReadProperty(String propertyName);

        @DefaultString("Cannot detect JVM architecture.")
        String cantDetectArch();

        @DefaultString("Cannot detect OS architecture.")
        String cantDetectOsArch();

        @DefaultString("Cannot detect OS architecture using wmic.")
        String wmicCantDetectOsArch();

        @DefaultString("Cannot detect OS type.")
        String cantDetectOs();
    }
}

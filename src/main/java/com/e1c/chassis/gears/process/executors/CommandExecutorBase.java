/*
 * Gathers static helpers that the process executors build on: resolving the console charsets for
 * stdout and stderr, validating builder inputs (command, logger, environment, log level), closing
 * streams while dropping errors, and formatting and emitting output lines at a chosen slf4j level.
 * The class holds no instance state; every method is static and works only on its arguments,
 * system properties and the constants here. Callers should pass a non-null level to
 * outputLogEnabled and logOutput, since those switch on it directly.
 */
package com.e1c.chassis.gears.process.executors;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.gears.io.WinCodePages;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.event.Level;

abstract class CommandExecutorBase
{

    private static final String SUN_STDOUT_ENCODING_PROPERTY = "sun.stdout.encoding";
    private static final String SUN_STDERR_ENCODING_PROPERTY = "sun.stderr.encoding";

    /**
     * CRLF is listed first so a \r\n pair is matched as one break; "a\r\nb" becomes "a", the
     * system separator, "b", rather than two separators.
     */
    private static final Pattern EOL_PATTERN = Pattern.compile("\\r\\n|\\r|\\n");
    /**
     * Ids longer than this many characters are cut by normalizeId.
     */
    private static final int ID_LENGTH_LIMIT = 25;

    @Nonnull
    protected static Charset getStdOutEncoding()
    {
        return getStdEncoding(SUN_STDOUT_ENCODING_PROPERTY);
    }

    @Nonnull
    protected static Charset getStdErrEncoding()
    {
        return getStdEncoding(SUN_STDERR_ENCODING_PROPERTY);
    }


    /**
     * Reads the property inside a privileged block. An unset property yields the JVM default
     * charset. A name that Charset.forName rejects is tried against WinCodePages before falling
     * back to the default.
     */
    @Nonnull
    protected static Charset getStdEncoding(String property)
    {
        final String encodingName = AccessController.doPrivileged((PrivilegedAction<String>)()
            -> System.getProperty(property)
        );
        if (encodingName == null) {
            return Charset.defaultCharset();
        } else {
            try {
                return Charset.forName(encodingName);
            } catch (Exception ignore) {
                if (WinCodePages.isKnownCodePage(encodingName)) {
                    return WinCodePages.getCharsetForCodePage(encodingName);
                }
                return Charset.defaultCharset();
            }
        }
    }

    protected static void validateCommand(List<String> command)
    {
        // Rejects a null or empty list and, below, any null element; blank strings still pass.
        if (command == null || command.isEmpty())
        {
            throw new IllegalArgumentException("Command must not be null or empty.");
        }
        if (command.stream().anyMatch(Objects::isNull))
            { throw new IllegalArgumentException("Command must not contain nulls."); }
    }

    protected static void validateLogger(Logger logger) {
        if (logger == null) {
            throw new IllegalArgumentException("Logger expected as an argument.");
        }
    }

    protected static void validateEnvironment(Map<String, String> environmentVariables) {
        // Checks keys only, throwing when the map holds a null key.
        if (!environmentVariables.isEmpty()) {
            if (environmentVariables.containsKey(null))
                {throw new IllegalArgumentException("Environment variables must not contain nulls.");}
        }
    }

    protected static Map<String, String> validateAndCopyEnvironment(Map<String, String> src)
    {
        // Null and empty input both return the same immutable empty map, so a caller cannot tell
        // them apart from the result.
        if (src == null || src.isEmpty())
        {
            return Map.of();
        }

        // validate a copy, so later changes to the source map do not affect it
        final HashMap<String, String> copy = new HashMap<>(src);
        // HashMap permits a null key, so the copy keeps one from the source and this check then
        // throws.
        validateEnvironment(copy);

        return copy;
    }


    protected static void validateOutputLogLevel(Level outErrLogLevel) {
        // Null passes without error; any non-null level outside the five cases below throws.
        if (outErrLogLevel == null) {
            return;
        }
        switch (outErrLogLevel) {
            case TRACE:
            case DEBUG:
            case ERROR:
            case INFO:
            case WARN:
                break;
            default:
                throw new UnsupportedOperationException
                                              ("Log level " + outErrLogLevel + " is unknown.");
        }
    }

    protected static void closeQuietly(InputStream stream) {
        try {
            // Any exception from close is dropped, including the NullPointerException a null
            // stream would raise.
            stream.close();
        } catch (Exception ignore) {
        }
    }

    protected static void closeQuietly(OutputStream stream) {
        try {
            stream.close();
        } catch (Exception ignore) {
        }
    }

    protected static void closeProcessInputQuietly(OutputStream stream)
    {
        try
        {
            stream.close();
        } catch (Exception ignore) { }
    }

    protected static void closeProcessOutputQuietly(InputStream inputStream)
    {
        try
        {
            inputStream.close();
        } catch (Exception ignore) { }
    }

    protected static String replaceEolsWithSystemEol
        (String line) {
        if (line == null) {
            return null;
        }
        return EOL_PATTERN.matcher(line).replaceAll(System.lineSeparator());
    }

    @Nullable
    protected static String normalizeId
        (@Nullable String id) {
        if (id == null) {
            return id;
        }
        // Ids up to 25 characters pass through unchanged; a 30-character id becomes its first 25
        // characters plus "...", 28 in all.
        if (id.length() <= ID_LENGTH_LIMIT) {
            return id;
        }
        return id.substring(0, ID_LENGTH_LIMIT) + "...";
    }

    protected static boolean outputLogEnabled
        (Logger logger, Level outErrLogLevel)
    {
        // A null level makes this switch throw NullPointerException, so callers must supply a
        // level.
        switch (outErrLogLevel)
        {
            case TRACE: return logger.isTraceEnabled();
            case DEBUG: return logger.isDebugEnabled();
            case ERROR: return logger.isErrorEnabled();
            case INFO: return logger.isInfoEnabled();
            case WARN: return logger.isWarnEnabled();
            default:
                throw new UnsupportedOperationException
                    ("Log level " + outErrLogLevel + " is unknown.");
        }
    }

    protected static void logOutput
        (String name, String streamName, String line, Logger logger, Level outErrLogLevel)
    {
        // With name "job", stream "out" and line "ok" this logs "job[out]ok"; nothing separates
        // the line from the bracket.
        final String logMessage =  name + "[" + streamName + "]" + line;
        logOutputInternal(logger, outErrLogLevel, logMessage);
    }

    protected static void logOutput
        (String name, String streamName, String message, String line, Logger logger, Level outErrLogLevel)
    {
        // Appends the message in brackets and a full stop, e.g. "job[err]ok[note].".
        final String logMessage =  name + "[" + streamName + "]" + line + "[" + message + "].";
        logOutputInternal(logger, outErrLogLevel, logMessage);
    }

    protected static String asString(byte[] buffer, int read)
    {
        final StringBuilder builder = new StringBuilder("[ ");
        // Only the first read bytes are shown, as signed decimals: {65, -1} with read 2 gives "[
        // 65 -1 ]", and read 0 gives "[ ]".
        for (int i = 0; i < read; i++) { builder.append(buffer[i]).append(" "); }
        builder.append("]");
        return builder.toString();
    }

    private static void logOutputInternal
        (Logger logger, Level outErrLogLevel, String logMessage)
    {
        switch (outErrLogLevel) {
            case TRACE:
                logger.trace(logMessage);
                break;
            case DEBUG:
                logger.debug(logMessage);
                break;
            case ERROR:
                logger.error(logMessage);
                break;
            case INFO:
                logger.info(logMessage);
                break;
            case WARN:
                logger.warn(logMessage);
                break;
            default:
                throw new UnsupportedOperationException
                        ("Log level " + outErrLogLevel + " is unknown.");
        }
    }

}

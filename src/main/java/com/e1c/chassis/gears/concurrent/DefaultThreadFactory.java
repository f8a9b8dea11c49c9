package com.e1c.chassis.gears.concurrent;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default thread factory is a thread factory, which creates threads which are compatible to the default factory
 * {code java.util.concurrent.Executors.DefaultThreadFactory}. By default the factory sets up {@code name},
 * {@code priority} (to {@link Thread#NORM_PRIORITY}, {@code daemon = true}. In order to change such defaults
 * please use the builder {@link Builder}.
 * If {@code contextClassLoader} is specified at the building time then the same value will assigned as
 * a context class loader to all created threads. Otherwise each new thread inherits the context class loader
 * of the thread which creates it.
 * Each thread created uses specified uncaught exceptions handler {@code uncaughtExceptionHandler}.
 */
public final class DefaultThreadFactory implements ThreadFactory {
    /** A logger, which is using for printing output. */
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultThreadFactory.class);

    /** A generator of names of new threads. */
    private final Supplier<String> nameGenerator;

    /** A context class loader to assign to each new thread. */
    private final ClassLoader contextClassLoader;

    /** A handler of uncaught exceptions. */
    private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    /** Priority of new threads. */
    private final int priority;

    /** {@code true} to create new threads in daemon mode. */
    private final boolean daemon;

    @Nonnull
    public static Builder named(@Nonnull String prefix) {
        return new Builder(prefix);
    }

    @Nonnull
    public static Builder named(int start, @Nonnull String prefix) {
        return new Builder(start, prefix);
    }

    @Nonnull
    public static Builder named(@Nonnull Supplier<String> nameGenerator) {
        return new Builder(nameGenerator);
    }

    /**
     * Creates a new instance of the default thread factory.
     *
     * @param namePrefix a prefix, which will be used to generate names of new threads
     * @throws  IllegalArgumentException if {@code namePrefix} is {@code null} or blank.
     */
    public DefaultThreadFactory(@Nonnull String namePrefix) {
        // The single-argument form resolves to the loader overload with a null loader, so threads
        // inherit the creator's context loader.
        this(namePrefix, null);
    }

    /**
     * Creates a new instance of the default thread factory.
     *
     * @param namePrefix a prefix, which will be used to generate names of new threads
     * @param daemon {@code true} to create new threads in daemon mode
     * @throws  IllegalArgumentException if {@code namePrefix} is {@code null} or blank.
     */
    public DefaultThreadFactory(@Nonnull String namePrefix, boolean daemon) {
        this(namePrefix, null, daemon);
    }

    /**
     * Creates a new instance of the default thread factory.
     *
     * @param namePrefix a prefix, which will be used to generate names of new threads
     * @param contextClassLoader a class loader, which to associate to threads of the factory
     * @throws  IllegalArgumentException if {@code namePrefix} is {@code null} or blank.
     */
    public DefaultThreadFactory(@Nonnull String namePrefix, @Nullable ClassLoader contextClassLoader) {
        this(namePrefix, contextClassLoader, new LoggingUncaughtExceptionHandler(LOGGER), Thread.NORM_PRIORITY);
    }

    /**
     * Creates a new instance of the default thread factory.
     *
     * @param namePrefix a prefix, which will be used to generate names of new threads
     * @param contextClassLoader a class loader, which to associate to threads of the factory
     * @param daemon {@code true} to create new threads in daemon mode
     * @throws  IllegalArgumentException if {@code namePrefix} is {@code null} or blank.
     */
    public DefaultThreadFactory(
            @Nonnull String namePrefix,
            @Nullable ClassLoader contextClassLoader,
            boolean daemon) {
        this(namePrefix, contextClassLoader, new LoggingUncaughtExceptionHandler(LOGGER), Thread.NORM_PRIORITY, daemon);
    }

    /**
     * Creates a new instance of the default thread factory.
     *
     * @param namePrefix a prefix, which will be used to generate names of new threads
     * @param contextClassLoader a class loader, which to associate to threads of the factory
     * @param loggerName a name of the logger for uncaught exceptions
     * @param priority priority of threads
     * @throws IllegalArgumentException if {@code namePrefix} is {@code null} or blank, or if {@code priority} is
     * greater than 10 or less than 1
     */
    public DefaultThreadFactory(
            @Nonnull String namePrefix,
            @Nullable ClassLoader contextClassLoader,
            @Nonnull String loggerName,
            int priority) {
        this(namePrefix, contextClassLoader, new LoggingUncaughtExceptionHandler(LoggerFactory.getLogger(loggerName)),
             priority);
    }

    /**
     * Creates a new instance of the default thread factory.
     *
     * @param namePrefix a prefix, which will be used to generate names of new threads
     * @param contextClassLoader a class loader, which to associate to threads of the factory
     * @param loggerName a name of the logger for uncaught exceptions
     * @param priority priority of threads
     * @param daemon {@code true} to create new threads in daemon mode
     * @throws IllegalArgumentException if {@code namePrefix} is {@code null} or blank, or if {@code priority} is
     * greater than 10 or less than 1
     */
    public DefaultThreadFactory(
            @Nonnull String namePrefix,
            @Nullable ClassLoader contextClassLoader,
            @Nonnull String loggerName,
            int priority,
            boolean daemon) {
        this(
                namePrefix,
                contextClassLoader,
                new LoggingUncaughtExceptionHandler(LoggerFactory.getLogger(loggerName)),
                priority,
                daemon
        );
    }

    /**
     * Creates a new instance of the default thread factory.
     *
     * @param namePrefix a prefix, which will be used to generate names of new threads
     * @param contextClassLoader a class loader, which to associate to threads of the factory
     * @param uncaughtExceptionHandler a handler of uncaught exceptions
     * @param priority priority of threads
     * @throws IllegalArgumentException if {@code namePrefix} is {@code null} or blank, if
     * {@code uncaughtExceptionHandler} is {@code null}, or if {@code priority} is greater than 10 or less than 1
     */
    public DefaultThreadFactory(
            @Nonnull String namePrefix,
            @Nullable ClassLoader contextClassLoader,
            @Nonnull Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
            int priority) {
        // Constructors without a daemon flag create daemon threads.
        this(namePrefix, contextClassLoader, uncaughtExceptionHandler, priority, true);
    }

    /**
     * Creates a new instance of the default thread factory.
     *
     * @param namePrefix a prefix, which will be used to generate names of new threads
     * @param contextClassLoader a class loader, which to associate to threads of the factory
     * @param uncaughtExceptionHandler a handler of uncaught exceptions
     * @param priority priority of threads
     * @param daemon {@code true} to create new threads in daemon mode
     * @throws IllegalArgumentException if {@code namePrefix} is {@code null} or blank, if
     * {@code uncaughtExceptionHandler} is {@code null}, or if {@code priority} is greater than 10 or less than 1
     */
    public DefaultThreadFactory(
            @Nonnull String namePrefix,
            @Nullable ClassLoader contextClassLoader,
            @Nonnull Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
            int priority,
            boolean daemon) {
        // Names generated here start at suffix 0, for example prefix "io" gives io-0, io-1.
        this(
                new PrefixWithIncrementGenerator(0, namePrefix),
                contextClassLoader,
                uncaughtExceptionHandler,
                priority,
                daemon
        );
    }

    /**
     * Creates a new instance of the default thread factory.
     *
     * @param nameGenerator a name generator which generates names of created threads
     * @param contextClassLoader a class loader, which to associate to threads of the factory
     * @param uncaughtExceptionHandler a handler of uncaught exceptions
     * @param priority priority of threads
     * @param daemon {@code true} to create new threads in daemon mode
     * @throws IllegalArgumentException if {@code nameGenerator} or {@code uncaughtExceptionHandler} is {@code null},
     * or if {@code priority} is greater than 10 or less than 1
     */
    public DefaultThreadFactory(
            @Nonnull Supplier<String> nameGenerator,
            @Nullable ClassLoader contextClassLoader,
            @Nonnull Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
            int priority,
            boolean daemon) {
        if (nameGenerator == null) {
            throw new IllegalArgumentException("nameGenerator must not be null");
        }
        if (uncaughtExceptionHandler == null) {
            throw new IllegalArgumentException("uncaughtExceptionHandler must not be null");
        }
        // Priority must fall within Thread.MIN_PRIORITY to Thread.MAX_PRIORITY, inclusive.
        if (priority > Thread.MAX_PRIORITY || priority < Thread.MIN_PRIORITY) {
            throw new IllegalArgumentException("priority = " + priority + " must be in range: ["
                    + Thread.MIN_PRIORITY + "," + Thread.MAX_PRIORITY + "]");
        }
        this.nameGenerator = nameGenerator;
        this.contextClassLoader = contextClassLoader;
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
        this.priority = priority;
        this.daemon = daemon;
    }

    /** {@inheritDoc} */
    @Override
    public Thread newThread(Runnable r) {
        // One name is consumed from the generator per created thread, even when later setup of the
        // thread fails.
        final Thread thread = new Thread(r, nameGenerator.get());

        // A null loader leaves the context loader inherited from the thread that calls newThread.
        if (contextClassLoader != null) {
            thread.setContextClassLoader(contextClassLoader);
        }

        thread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
        // setPriority may lower the value to the thread group's maximum priority.
        thread.setPriority(priority);
        thread.setDaemon(daemon);

        return thread;
    }

    /** A builder of {@code DefaultThreadFactory} entities. */
    public static final class Builder {
        /** A generator of names of new threads. */
        @Nonnull
        private Supplier<String> nameGenerator;

        /** A class loader, which to associate to threads of the factory. */
        @Nullable
        private ClassLoader contextClassLoader;

        /** A handler of uncaught exceptions. */
        @Nullable
        private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

        /** Priority of threads. */
        private int priority = Thread.NORM_PRIORITY;

        /** {@code true} to create thread in daemon mode. */
        private boolean daemon = true;

        /**
         * Constructs a new instance.
         *
         * @param prefix a prefix which will be used to generate names of new threads
         */
        @Nonnull
        public Builder(@Nonnull String prefix) {
            // A null or blank prefix fails in the generator with IllegalArgumentException.
            this.nameGenerator = new PrefixWithIncrementGenerator(prefix);
        }

        /**
         * Constructs a new instance.
         *
         * @param start an initial number of generated thread names
         * @param prefix a prefix which will be used to generate names of new threads
         */
        @Nonnull
        public Builder(int start, @Nonnull String prefix) {
            this.nameGenerator = new PrefixWithIncrementGenerator(start, prefix);
        }

        /**
         * Constructs a new instance.
         *
         * @param nameGenerator a generator of names of new threads
         */
        @Nonnull
        public Builder(@Nonnull Supplier<String> nameGenerator) {
            if (nameGenerator == null) {
                throw new IllegalArgumentException("nameGenerator must not be null");
            }
            this.nameGenerator = nameGenerator;
        }

        /**
         * Specifies a context class loader which must be associated with new threads.
         *
         * @param loader an associated context class loader
         *
         * @return this builder for chaining
         */
        @Nonnull
        public Builder contextClassLoader(@Nullable ClassLoader loader) {
            this.contextClassLoader = loader;
            return this;
        }

        /**
         * Specifies a handler of uncaught exceptions for new threads.
         *
         * @param handler a handler of uncaught exceptions
         *
         * @return this builder for chaining
         */
        @Nonnull
        public Builder uncaughtExceptionHandler(@Nonnull Thread.UncaughtExceptionHandler handler) {
            if (handler == null) {
                throw new IllegalArgumentException("handler must not be null");
            }
            this.uncaughtExceptionHandler = handler;
            return this;
        }

        /**
         * Specifies a name of a logger, which will be using for logging uncaught exceptions.
         *
         * @param loggerName a name of the logger, which will be used for logging uncaught exceptions
         *
         * @return this builder for chaining
         */
        @Nonnull
        public Builder logUncaughtExceptions(@Nonnull String loggerName) {
            if (loggerName == null || loggerName.isEmpty()) {
                throw new IllegalArgumentException("loggerName must not be null or empty");
            }
            this.uncaughtExceptionHandler = new LoggingUncaughtExceptionHandler(LoggerFactory.getLogger(loggerName));
            return this;
        }

        /**
         * Specifies a name of a logger, which will be using for logging uncaught exceptions.
         *
         * @param clazz a class to use log name of which
         *
         * @return this builder for chaining
         */
        @Nonnull
        public Builder logUncaughtExceptions(@Nonnull Class<?> clazz) {
            if (clazz == null) {
                throw new IllegalArgumentException("clazz must not be null");
            }
            this.uncaughtExceptionHandler = new LoggingUncaughtExceptionHandler(LoggerFactory.getLogger(clazz));
            return this;
        }

        /**
         * Specifies priority level to associate with new threads.
         *
         * @param priority a priority level to associate with new threads
         *
         * @return this builder for chaining
         *
         * @throws IllegalArgumentException if {@code priority} is not in a range of
         * {@link Thread#MIN_PRIORITY} .. {@link Thread#MAX_PRIORITY}
         */
        @Nonnull
        public Builder priority(int priority) {
            if (priority > Thread.MAX_PRIORITY || priority < Thread.MIN_PRIORITY) {
                throw new IllegalArgumentException("priority = " + priority + " must be in range: ["
                        + Thread.MIN_PRIORITY + "," + Thread.MAX_PRIORITY + "]");
            }
            this.priority = priority;
            return this;
        }

        /**
         * Sets priority to threads as {@code Thread#MIN_PRIORITY}.
         *
         * @return this builder for chaining
         */
        @Nonnull
        public Builder minPriority() {
            this.priority = Thread.MIN_PRIORITY;
            return this;
        }

        /**
         * Sets priority to new threads as {@code Thread#NORM_PRIORITY}.
         *
         * @return this builder for chaining
         */
        @Nonnull
        public Builder normPriority() {
            this.priority = Thread.NORM_PRIORITY;
            return this;
        }

        /**
         * Sets priority to new threads as {@code Thread#MAX_PRIORITY}.
         *
         * @return this builder for chaining
         */
        @Nonnull
        public Builder maxPriority() {
            this.priority = Thread.MAX_PRIORITY;
            return this;
        }

        /**
         * Designates that all new threads must be created in a daemon mode.
         *
         * @param daemon {@code true} to create all threads in daemon mode, {@code false} otherwise
         *
         * @return this builder for chaining
         */
        @Nonnull
        public Builder daemon(boolean daemon) {
            this.daemon = daemon;
            return this;
        }

        /**
         * Designates that all new threads must be created in a daemon mode.
         *
         * @return this builder for chaining
         */
        @Nonnull
        public Builder daemon() {
            this.daemon = true;
            return this;
        }

        /**
         * Designates that all new threads must be created in a non-daemon mode.
         *
         * @return this builder for chaining
         */
        @Nonnull
        public Builder nonDaemon() {
            this.daemon = false;
            return this;
        }

        /**
         * Builds a new instance of a default thread factory, using all of specified parameters.
         *
         * @return a created instance of a default thread factory
         */
        @Nonnull
        public DefaultThreadFactory build() {
            // Without an explicit handler, uncaught exceptions are logged through this class's
            // logger.
            final Thread.UncaughtExceptionHandler uncaughtExceptionHandler =
                    this.uncaughtExceptionHandler != null
                            ? this.uncaughtExceptionHandler
                            : new LoggingUncaughtExceptionHandler(LOGGER);
            return new DefaultThreadFactory(
                    this.nameGenerator,
                    this.contextClassLoader,
                    uncaughtExceptionHandler,
                    this.priority,
                    this.daemon
            );
        }
    }

    /** A generator of names within the basic form being prefix + '-' + incremental number. */
    public static final class PrefixWithIncrementGenerator implements Supplier<String> {
        /** A prefix. */
        private final String prefix;

        /** A counter of produced names. */
        private final AtomicInteger count;

        /**
         * Creates a new instance of the generator.
         *
         * @param prefix a prefix to use for generated names
         */
        public PrefixWithIncrementGenerator(@Nonnull String prefix) {
            this(0, prefix);
        }

        /**
         * Creates a new instance of the generator.
         *
         * @param start a start to count incremental values of newly generated names
         * @param prefix a prefix to use for generated names
         */
        public PrefixWithIncrementGenerator(int start, @Nonnull String prefix) {
            // Zero is allowed, so the starting number must be non-negative.
            if (start < 0) {
                throw new IllegalArgumentException("start must be positive");
            }
            if (prefix == null || prefix.isBlank()) {
                throw new IllegalArgumentException("prefix must not be null or empty");
            }
            // The counter starts one below start because get increments before reading; start 5
            // yields prefix-5 first.
            this.count = new AtomicInteger(start - 1);
            this.prefix = prefix;
        }

        /** {@inheritDoc} */
        @Override
        @Nonnull
        public String get() {
            // AtomicInteger makes concurrent calls yield distinct suffixes, though it wraps to
            // negative after Integer.MAX_VALUE.
            return prefix + '-' + count.incrementAndGet();
        }

        /** {@inheritDoc} */
        @Nonnull
        @Override
        public String toString() {
            // Shows the last issued number, which is start - 1 before any name is generated.
            return "PrefixWithIncrementGenerator{"
                    + "prefix='" + prefix + '\''
                    + ", count=" + count.get()
                    + '}';
        }
    }
}

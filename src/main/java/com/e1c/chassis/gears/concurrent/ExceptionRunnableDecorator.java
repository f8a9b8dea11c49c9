package com.e1c.chassis.gears.concurrent;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorates a {@link Runnable} in order to catch any exceptions, which might occur during its run.
 *
 * <p>Caught exceptions are logged as warnings. If needed, one may change that behavior by overriding the method
 * {@link ExceptionRunnableDecorator#logProblem(Throwable)}, to which a caught exception is passed.
 */
public class ExceptionRunnableDecorator implements Runnable {
    /** A delegate {@link Runnable}, which void-response has to be proceeded. */
    private final Runnable delegate;

    /** A logger which must be used to print warning about caught exceptions. */
    private final Logger logger;

    /**
     * Creates a new instance of handler.
     *
     * @param delegate a delegate {@link Runnable}, which must be executed within this handler
     */
    public ExceptionRunnableDecorator(Runnable delegate) {
        this.delegate = delegate;
        // getClass() names the logger after the runtime class, so subclasses log under their own
        // name.
        this.logger = LoggerFactory.getLogger(getClass());
    }

    /**
     * Creates a new instance of handler.
     *
     * @param delegate a delegate {@link Runnable}, which must be executed within this handler
     * @param loggerName a name of logger, using for logger exceptions
     */
    public ExceptionRunnableDecorator(Runnable delegate, String loggerName) {
        this.delegate = delegate;
        this.logger = LoggerFactory.getLogger(loggerName);
    }

    /**
     * Runs the delegate {@link Runnable}. If it completes with an exception, then the method catches the exception
     * and passes it to {@link #logProblem(Throwable)}, but does not proceed any further operations.
     */
    @Override
    public void run() {
        try {
            delegate.run();
        } catch (Throwable th) {
            logProblem(th);
        }
    }

    /**
     * Posts about error, which occurred while running a delegate {@link Runnable}.
     *
     * @param th a caught exception.
     */
    protected void logProblem(Throwable th) {
        // Subclasses overriding this method control what happens to every caught throwable;
        // nothing is rethrown after it returns.
        logger.warn(IMessagesList.Messages.unexpectedException(), th);
    }

    /** A list of messages of localizable strings. */
    @Localizable
    interface IMessagesList {

        /** Locale-dependent messages list. */
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Unexpected exception.")
        String unexpectedException();
    }
}

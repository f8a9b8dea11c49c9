package com.e1c.chassis.gears.concurrent;

import com.e1c.chassis.gears.time.Deadline;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Promise allows to initialize a result at some point of time.
 * <p>
 * Other part of application may claim it before result of an operation.
 * Thread that claims monitor and waits for the result.
 *
 * {@inheritDoc}
 */
public final class Promise<R> implements IPromise<R> {

    /**
     * Volatile so isFulfilled can read it without holding the monitor; claim and accept still
     * synchronize.
     */
    private volatile boolean fulfilled;

    /**
     * Read only after fulfilled is true, under the same monitor that accept writes it under.
     */
    private R result;

    /** {@inheritDoc} */
    @Override
    public synchronized R claim() throws InterruptedException {
        // The loop guards against spurious wakeups; null is a valid result, so the flag, not the
        // value, marks completion.
        while (!fulfilled) {
            wait();
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized R claim(Duration timeout) throws TimeoutException, InterruptedException {
        Deadline deadline = Deadline.newTimeoutInstance(timeout);
        long remainingTime = deadline.getRemainingTime(TimeUnit.MILLISECONDS);
        // Remaining time is recomputed after each wakeup, so spurious wakeups do not extend the
        // total wait. A zero or negative remaining time skips waiting.
        while (!fulfilled && remainingTime > 0) {
            wait(remainingTime);
            remainingTime = deadline.getRemainingTime(TimeUnit.MILLISECONDS);
        }
        // Checks the flag, not the elapsed time, so a result that arrives right at the deadline is
        // still returned.
        if (!fulfilled) {
            throw new TimeoutException(IMessagesList.Messages.failed_to_claim_timeout_has_expired());
        }
        return result;
    }

    @Override
    public synchronized void accept(R result) {
        // The result is stored before the flag is set, so a reader that sees fulfilled also sees
        // the result. A later accept overwrites both and wakes waiters again.
        this.result = result;
        fulfilled = true;
        notifyAll();
    }

    @Override
    public boolean isFulfilled() {
        return fulfilled;
    }

    @Localizable
    interface IMessagesList {

        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Failed to claim, timeout has expired.")
        String failed_to_claim_timeout_has_expired();
    }
}

package com.e1c.chassis.gears.process.misc;

import java.util.concurrent.Flow;

/**
 * Pushes lines to a single subscriber synchronously inside subscribe(); a later subscribe()
 * replaces the stored subscriber.
 */
public abstract class LinesPublisher implements Flow.Publisher<String> {

    private Flow.Subscriber<? super String> subscriber;

    @Override
    public final void subscribe(Flow.Subscriber<? super String> subscriber) {
        this.subscriber = subscriber;
        final LinesSubscription subscription = new LinesSubscription();
        subscriber.onSubscribe(subscription);
        try {
            publish(subscription);
            subscriber.onComplete();
        } catch (Exception e) {
            try {
                subscriber.onError(e);
            } catch (Exception ie) {
                // Restores the interrupt flag even when onError itself throws, so the interruption
                // is not lost.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
            // onComplete is skipped on failure; the interrupt flag is set again so callers up the
            // stack can still see it.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Must only be called from within publish(), after subscribe() has stored the subscriber.
     */
    protected final void publishNext(String next) {
        subscriber.onNext(next);
    }

    protected abstract void publish(ILineRequestor requestor) throws InterruptedException;

    protected interface ILineRequestor {
        /**
         * @return positive number of line to send.
         * <p>
         * If {@link #cancelled()} returns {@code true} then guaranteed to return {@link Long#MAX_VALUE}.
         */
        long awaitForRequest() throws InterruptedException;

        /**
         * @return {@code true} - if and only if {@link Flow.Subscription#cancel()}
         * was called at least once.
         */
        boolean cancelled();
    }
}

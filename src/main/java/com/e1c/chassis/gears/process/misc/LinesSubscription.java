package com.e1c.chassis.gears.process.misc;

import java.util.concurrent.Flow;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps the outstanding demand as a single summed count in a queue of capacity one, so request()
 * and awaitForRequest() can meet across threads.
 */
final class LinesSubscription implements Flow.Subscription, LinesPublisher.ILineRequestor {

    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final LinkedBlockingQueue<Long> pendingRequests = new LinkedBlockingQueue<>(1);

    @Override
    public void request(long requested) {
        if (requested <= 0) {
            throw new IllegalArgumentException(
                    "Developer error: subscription clients must not pass values <= 0.");
        }
        boolean success;
        // The poll and offer are not atomic, so a concurrent request may fill the slot in between;
        // the loop retries, keeping the demand it has already polled, until all of it is merged in.
        do {
            final Long requestedBefore = pendingRequests.poll();
            if (requestedBefore == null) {
                success = pendingRequests.offer(requested);
            } else {
                try {
                    // Demand saturates at Long.MAX_VALUE: for example MAX_VALUE - 1 plus 5
                    // overflows and is stored as MAX_VALUE.
                    requested = Math.addExact(requestedBefore, requested);
                } catch (Exception e) {
                    // in case of overflow
                    requested = Long.MAX_VALUE;
                }
                success = pendingRequests.offer(requested);
            }
        } while (!success);
    }

    @Override
    public void cancel() {
        cancelled.set(true);
        // Wakes a publisher blocked in awaitForRequest and makes every later wait return
        // Long.MAX_VALUE.
        request(Long.MAX_VALUE);
    }

    @Override
    public long awaitForRequest() throws InterruptedException {
        // Blocks until some demand exists, then takes all of it at once.
        final long requested = pendingRequests.take();
        // Avoiding redundant wait during the last request
        if (requested == Long.MAX_VALUE) {
            // Puts the unbounded demand back, so every later call returns at once with
            // Long.MAX_VALUE.
            request(Long.MAX_VALUE);
        }
        return requested;
    }

    @Override
    public boolean cancelled() {
        return cancelled.get();
    }
}

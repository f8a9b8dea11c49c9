/*
 * Checks AsyncObjectExecutor over a real pool. Regular jobs run one at a time in submission order,
 * and jobs flagged parallel may overlap while a later regular job waits for them. An out-of-order
 * job goes ahead of queued ones, and a workload limit rejects excess. release ends the executor
 * with a final job, and a delegate's rejection leaves later jobs unaffected.
 */
package com.e1c.chassis.gears.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AsyncObjectExecutorTest {

    /**
     * Four threads, so any one-at-a-time ordering the test sees must come from the executor rather
     * than the pool.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(4);

    /**
     * Written from pool threads and read by the test thread, hence a concurrent list.
     */
    private final List<String> ran = new CopyOnWriteArrayList<>();

    /**
     * Shared by every job made with blocking; opening it once releases all of them.
     */
    private final CountDownLatch gate = new CountDownLatch(1);

    @AfterEach
    void shutdown() {
        // shutdownNow interrupts a job still stuck on the gate after a failed test.
        pool.shutdownNow();
    }

    private Runnable record(String name, CountDownLatch done) {
        return () -> {
            ran.add(name);
            done.countDown();
        };
    }

    /** Runs until the gate opens, so what is submitted meanwhile has to wait or run beside it. */
    private Runnable blocking(String name) {
        return () -> {
            ran.add(name);
            await(gate);
        };
    }

    /**
     * Fails the test after ten seconds instead of hanging, and turns an interrupt into an
     * unchecked exception so that lambdas can call it.
     */
    private static void await(CountDownLatch latch) {
        try {
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void regularJobsRunOneAtATimeInOrder() {
        AsyncObjectExecutor executor = new AsyncObjectExecutor(pool);
        AtomicInteger running = new AtomicInteger();
        AtomicInteger mostRunning = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(5);
        for (int i = 0; i < 5; i++) {
            String name = "job" + i;
            executor.execute(() -> {
                // Keeps the peak number of jobs running at once; a peak of 1 proves that no two
                // ran together.
                mostRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
                ran.add(name);
                running.decrementAndGet();
                done.countDown();
            });
        }
        await(done);
        assertEquals(List.of("job0", "job1", "job2", "job3", "job4"), ran);
        assertEquals(1, mostRunning.get());
    }

    @Test
    void parallelJobsOverlapWhileRegularOneWaits() {
        AsyncObjectExecutor executor = new AsyncObjectExecutor(pool);
        CountDownLatch secondStarted = new CountDownLatch(1);
        AtomicInteger finished = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(1);

        // This parallel job can only finish once the second one has started, so the test completes
        // only if both run at the same time.
        executor.execute(() -> {
            await(secondStarted);
            finished.incrementAndGet();
        }, true);
        executor.execute(() -> {
            secondStarted.countDown();
            finished.incrementAndGet();
        }, true);
        executor.execute(() -> {
            // Seeing 2 here means the regular job waited for both parallel jobs to end.
            ran.add("regular after " + finished.get());
            done.countDown();
        });
        await(done);
        assertEquals(List.of("regular after 2"), ran);
    }

    @Test
    void outOfOrderJobRunsBeforeEarlierQueuedOnes() {
        AsyncObjectExecutor executor = new AsyncObjectExecutor(pool);
        CountDownLatch done = new CountDownLatch(3);
        executor.execute(blocking("running"));
        executor.execute(record("queued1", done));
        executor.execute(record("queued2", done));
        // The third argument puts this job ahead of queued1 and queued2, but it still waits for
        // the running job.
        executor.execute(record("outOfOrder", done), false, true);
        gate.countDown();
        await(done);
        assertEquals(List.of("running", "outOfOrder", "queued1", "queued2"), ran);
    }

    @Test
    void workloadOverTheLimitIsRejected() {
        AsyncObjectExecutor executor = new AsyncObjectExecutor(pool, 10);
        CountDownLatch done = new CountDownLatch(1);
        // The limit is 10: 7 plus 3 reaches exactly 10 and is accepted, while another 3.5 would
        // make 13.5 and is refused.
        executor.execute(blocking("seven"), false, false, 7);
        executor.execute(record("three", done), false, false, 3);
        RejectedExecutionException e = assertThrows(RejectedExecutionException.class,
                () -> executor.execute(record("more", done), false, false, 3.5));
        assertEquals("Executor is overloaded.", e.getMessage());
        gate.countDown();
        await(done);
        assertEquals(List.of("seven", "three"), ran);
    }

    @Test
    void releaseRunsLastJobAfterQueuedOnesAndRefusesNewJobs() {
        AsyncObjectExecutor executor = new AsyncObjectExecutor(pool);
        CountDownLatch done = new CountDownLatch(2);
        executor.execute(blocking("running"));
        assertTrue(executor.executeIfNotReleased(record("queued", done)));
        // release queues last behind queued and closes the executor to anything submitted later.
        executor.release(record("last", done));

        assertFalse(executor.executeIfNotReleased(record("late", done)));
        assertThrows(IllegalStateException.class, () -> executor.execute(record("late", done)));
        gate.countDown();
        await(done);
        assertEquals(List.of("running", "queued", "last"), ran);
    }

    @Test
    void jobRejectedByTheDelegateDoesNotStallLaterOnes() {
        AtomicBoolean reject = new AtomicBoolean(true);
        // The delegate refuses only its first job and passes later ones to the pool.
        AsyncObjectExecutor executor = new AsyncObjectExecutor(job -> {
            if (reject.getAndSet(false)) {
                throw new RejectedExecutionException("full");
            }
            pool.execute(job);
        }, 10);
        CountDownLatch done = new CountDownLatch(1);
        assertThrows(IllegalStateException.class, () -> executor.execute(record("rejected", done), false, false, 7));
        // Another 7 fits under the limit of 10 only because the rejected job's 7 was not kept in
        // the running total.
        executor.execute(record("next", done), false, false, 7);
        await(done);
        assertEquals(List.of("next"), ran);
    }
}

package com.e1c.chassis.gears.concurrent;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides a mechanism for executing asynchronous operations on objects on {@link #delegate} executor and
 * tracks overall workload {@link #workload} of scheduled operations. Operations might be scheduled from any thread
 * while actual execution is performed on the {@link #delegate} executor.
 *
 * <p>
 * Asynchronous operations are created in terms of {@link Runnable} instances. Thus it is up to an end-user to write
 * instances of {@link Runnable}, which intends to carry on an operation on an object itself. This implies that it's
 * up to an end-user to write instances of {@link Runnable} as thread-safe as possible, in order to prevent races in
 * its internals. The class itself guarantees to protect from eager termination of executed task by other submitted
 * {@link Runnable}. This guarantee makes sense when the {@code executor} submits task to a pool of threads, rather than
 * a single thread.
 * <br>
 * This class implements an algorithm of operation submission as follows:
 * <ul>
 * <li> Consider an incoming operation as candidate.
 * <li> If workload exceeds {@link #limit} then declare that the executor is overloaded
 * and throw an exception.
 * <li> If workload does not exceed {@link #limit} then:
 * <ul>
 * <li> add the candidate operation in the end of the operation's queue,
 * <li> add workload of the candidate operation to entire workload of the executor.
 * </ul>
 * </ul>
 *
 * <p>
 * After an operation is submitted to the executor with no exceptions then the executor takes the operation
 * from the operation's queue and submits the operation to the {@code delegate} executor.
 * Crucial part on acceptance that whether the operation would be accepted by the {@link #delegate} executor
 * for execution immediately rather than get queued into the internals. To clarify that part an end-user has to
 * separate the manner of submitted operations:
 * <ul>
 * <li> <b>regular ones</b>: operations which must serialized and may be submitted to the {@code delegate}
 * executor as they arrive and submitted operations will be eventually executed,
 * <li> <b>in-parallel ones</b>: operations which may be submitted to the {@code delegate} executor for
 * execution iff both meet the following criteria:
 * <ul>
 * <li> both  of the operation and the previously submitted one are designated as in-parallel one
 * (regular operations MUST NOT be executed in parallel)
 * <li> the previously submitted operation has not completed execution yet
 * </ul>
 * Otherwise if the above criteria does not met then the operation MUST BE queued and submitted
 * for execution to the {@code delegate} executor later.
 * </ul>
 *
 * <p>
 * An operation queued by the executor might be submitted to the {@code delegate} executor immediately, when
 * one of the following is performed:
 * <ul>
 * <li> a new operation is submitted to the executor, when that operation is designated as <b>out-of-order</b>.
 * <li> executor completes execution of the operation, which it have currently submitted for execution
 * </ul>
 *
 * <p>
 * Summarizing the above: algorithm of operation execution by the {@link #delegate} executor performs as follows:
 * <ul>
 * <li> If workload exceeds {@link #limit} then declare that the executor is overloaded
 * and throw an exception.
 * <li> If workload does not exceed {@link #limit} then:
 * <ul>
 * <li> if the job can be executed on the {@link #delegate} executor for execution immediately,
 *      submit the operation to the executor
 * <li> otherwise:
 * <ul>
 * <li> if the operation is <b>regular</b> one, then append the operation into the end of the operation's queue
 * <li> if the operation is <b>out-of-order</b> one, then prepend the operation into the beginning
 *      of the operation's queue
 * </ul>
 * </ul>
 * </ul>
 */
public final class AsyncObjectExecutor implements IAsyncObjectExecutor {
    /** Logger, which is using for logging of events of the class. */
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncObjectExecutor.class);

    /** Queue of tasks to execute. */
    private final Deque<Task> tasks = new LinkedList<>();

    /** Actual executor of tasks. */
    private final Executor delegate;

    /** The limit of the workload */
    private final double limit;

    /** {@code true}, if last task can be submitted for execution in parallel. */
    private boolean parallel;

    /** A count of tasks taking on execution. */
    private int count;

    /** A workload of the instance in abstract workload units. */
    private double workload;

    /** {@code true}, if a current instance of executor is in a release state. */
    private boolean released;

    /**
     * Creates a new instance of the executor.
     *
     * @param executor an executor, which intends to execute tasks
     */
    public AsyncObjectExecutor(Executor executor) {
        // Double.MAX_VALUE as the limit means zero-weight tasks are never rejected for overload.
        this(executor, Double.MAX_VALUE);
    }

    /**
     * Creates a new instance of the executor.
     *
     * @param executor an executor, which intends to execute tasks
     * @param limit a workload limit
     */
    public AsyncObjectExecutor(Executor executor, double limit) {
        this.delegate = executor;
        this.limit = limit;
    }

    /** {@inheritDoc} */
    @Override
    public void execute(Runnable job) throws RejectedExecutionException {
        execute(job, false);
    }

    /** {@inheritDoc} */
    @Override
    public void execute(Runnable job, boolean parallel) throws RejectedExecutionException {
        execute(job, parallel, false);
    }

    /** {@inheritDoc} */
    @Override
    public void execute(Runnable job, boolean parallel, boolean outOfOrder) throws RejectedExecutionException {
        // Unweighted submissions carry zero workload and so never raise the running total.
        execute(job, parallel, outOfOrder, 0d);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void execute(Runnable job, boolean parallel, boolean outOfOrder, double workload)
            throws RejectedExecutionException {
        // Unlike executeIfNotReleased, this overload throws instead of returning false once the
        // executor is released.
        if (released) {
            throw new IllegalStateException("Executor is released");
        }

        Task task = new Task(job, parallel, outOfOrder, workload);
        acceptTask(task);
        startAcceptedTasks();
    }

    /** {@inheritDoc} */
    @Override
    public boolean executeIfNotReleased(Runnable job) throws RejectedExecutionException {
        return executeIfNotReleased(job, false);
    }

    /** {@inheritDoc} */
    @Override
    public boolean executeIfNotReleased(Runnable job, boolean parallel) throws RejectedExecutionException {
        return executeIfNotReleased(job, parallel, false);
    }

    /** {@inheritDoc} */
    @Override
    public boolean executeIfNotReleased(Runnable job, boolean parallel, boolean outOfOrder)
            throws RejectedExecutionException {
        return executeIfNotReleased(job, parallel, outOfOrder, 0d);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized boolean executeIfNotReleased(Runnable job, boolean parallel, boolean outOfOrder, double workload)
            throws RejectedExecutionException {
        if (!released) {
            Task task = new Task(job, parallel, outOfOrder, workload);
            acceptTask(task);
            startAcceptedTasks();
        }
        // Returns false both when already released and, because released is read again, never
        // otherwise; a rejected task surfaces as an exception, not false.
        return !released;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void release(Runnable lastJob) {
        if (!released) {
            if (lastJob != null) {
                // The last job is regular and weightless, so it queues behind all pending regular
                // tasks, and it is enqueued before released is set.
                Task lastTask = new Task(lastJob, false, false, 0d);
                // Overload here is logged rather than thrown, so release still completes and marks
                // the executor released.
                if (tryAcceptTask(lastTask)) {
                    startAcceptedTasks();
                }
            }
            // Setting released only blocks new submissions; tasks already queued still run as
            // earlier ones complete.
            released = true;
        }
    }

    /**
     * Enqueues a specified task to be executed. Choice of a location of the enqueued job depends on the job manner of
     * execution: a common job is appended to the end of the container; an out-of-order job is prepended to the
     * beginning of the container.
     *
     * <p>
     * If the workload limit would be exceeded then the job is not enqueued and an exception is thrown.
     *
     * @param t an enqueued job
     *
     * @throws RejectedExecutionException if this task cannot be accepted for execution
     */
    private void acceptTask(Task t) throws RejectedExecutionException {
        // The candidate is checked against the limit before any state changes, so a rejected task
        // leaves the queue and workload untouched.
        final double nextWorkload = workload + t.workload;
        // The comparison is strict: with limit 10 and workload 7, a task of weight 3 is accepted
        // and one of 3.5 is rejected.
        if (nextWorkload > limit) {
            throw new RejectedExecutionException(IMessagesList.Messages.executor_is_overloaded());
        }
        if (t.outOfOrder) {
            // Out-of-order tasks go to the head, so the next start picks them before any earlier
            // queued task.
            tasks.addFirst(t);
        } else {
            tasks.addLast(t);
        }
        workload = nextWorkload;
    }

    /**
     * A wrapper of run of a specified task to be executed.
     *
     * @param t task to run
     */
    private void runTask(Task t) {
        t.runnable.run();
    }

    /**
     * Called with the monitor held from both submission and completion paths, so queue and
     * counters are only mutated under this lock.
     */
    private void startAcceptedTasks() {
        // Start queued tasks while nothing runs, or while both the running and the next task are parallel
        while (!tasks.isEmpty() && (count <= 0 || (tasks.peek().parallel && parallel))) {

            // Starting a task removes it from the queue first, so a rejected start does not leave
            // it queued.
            startTask(tasks.poll());
        }
    }

    /**
     * Submits a specified task from the head of the container for execution. If a specified task cannot be submitted
     * for execution due to rejection of the actual executor, it won't be returned to the container of tasks and
     * moment, the actual executor rejected its execution, wile a current method will throw an exception, which will
     * mean that executor is currently unable to start its execution.
     *
     * <p>
     * Further recovery is up to end-user, and we do expect that the failure of this method will be specified in logs
     * with maximum details and levels.
     *
     * @param t a task to submit its execution
     *
     * @throws IllegalStateException if the actual unable to submit more tasks of execution.
     */
    private void startTask(Task t) {
        // The flag reflects only the most recently started task, which is what the loop compares
        // the next queued task against.
        parallel = t.parallel;
        // The count is raised before handing off, so a task that completes immediately on another
        // thread cannot drive it below the running number.
        ++count;

        // stopTask in finally runs whether the job returns or throws, so the count and workload
        // are always released for a started task.
        Runnable task = () -> {
            try {
                runTask(t);
            } finally {
                stopTask(t);
            }
        };

        try {
            delegate.execute(task);
        } catch (RejectedExecutionException e) {
            // There isn't a sense to queue up the job again as if it's not was accepted and was removed from
            // the container, while it's better to log about cancellation and an instance have to use other
            // ways to recover from that moment. The task never runs, so its count and workload are released
            // here, or later tasks would wait for it forever.
            --count;
            workload = Math.max(workload - t.workload, 0d);
            throw new IllegalStateException("Failed to proceed tasks, next task = " + t, e);
        }
    }

    /**
     * Declare would-be execution of task complete. But it doesn't mean that actual execution of task was finished; it
     * means that executor declares that task must be considered then the task completed.
     *
     * <p>
     * Note that normal and abnormal completes of a task should follow the same course of actions, because in a future
     * one has to handle the case that a task is able to tell an exception even in normal complete cases. As example of
     * such task, we may declare a task, which returns success or failure status, rather then raising an exception on
     * error.
     *
     * @param t task, to declare its completion
     */
    private synchronized void stopTask(Task t) {
        --count;
        // Clamping at zero keeps rounding in floating subtraction from leaving a small negative
        // total.
        workload = Math.max(workload - t.workload, 0d);
        try {
            // Completion drives the queue: each finished task may start the next waiting ones on
            // the completing thread.
            startAcceptedTasks();
        } catch (IllegalStateException e) {
            // Just forget about the next task.
            LOGGER.trace("Cannot start next task (rejected). Completed task = {}", t);
        }
    }

    /**
     * Non-throwing variant of acceptTask used by release, which also refuses when the executor is
     * already released.
     */
    private boolean tryAcceptTask(Task t) {
        boolean appended = false;
        final double nextWorkload = workload + t.workload;
        if (!released && nextWorkload <= limit) {
            if (t.outOfOrder) {
                tasks.addFirst(t);
            } else {
                tasks.addLast(t);
            }
            appended = true;
            workload = nextWorkload;
        } else {
            if (released) {
                LOGGER.debug("Task \"{}\" is not accepted the executor is released", t);
            } else {
                LOGGER.debug("Task \"{}\" is not accepted the executor is overloaded", t);
            }
        }
        return appended;
    }

    /** Describes a single-threaded task. */
    private static class Task {
        /** Wrapped task. */
        private final Runnable runnable;

        /** Designates that the task must be submitted to {@link #delegate} for parallel execution. */
        private final boolean parallel;

        /**
         * Designates that the any instance of an overridden class must be treated as out-of-order.
         *
         * <p>
         * Out-of-order instance must submitted for execution even if another task was submitted for execution before,
         * if a previous task wasn't completed yet.
         */
        private final boolean outOfOrder;

        /** A workload of the task in abstract workload units. */
        private final double workload;

        Task(Runnable task, boolean parallel, boolean outOfOrder, double workload) {
            this.runnable = task;
            this.parallel = parallel;
            this.outOfOrder = outOfOrder;
            this.workload = workload;
        }

        @Override
        public String toString() {
            return "Task ["
                    + "runnable=" + runnable
                    + ", parallel=" + parallel
                    + ", outOfOrder=" + outOfOrder
                    + ", workload=" + workload + "]";
        }
    }

    /** A list of messages of localizable strings. */
    @Localizable
    interface IMessagesList {

        /**
         * Localized messages are resolved through a proxy created by the factory for this
         * interface.
         */
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Executor is overloaded.")
        String executor_is_overloaded();
    }
}

package com.e1c.chassis.gears.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/** Interface of an object, which intends to perform asynchronous operations's execution. */
public interface IAsyncObjectExecutor extends Executor {
    /**
     * Equivalent to a regular, non-parallel submission in implementations that follow the overload
     * chain.
     */
    @Override
    void execute(Runnable job) throws RejectedExecutionException;

    /**
     * Start executing a specified job. Whether the job executed on that instance exclusively, depends on an
     * algorithm, that an executor uses. by default if the method hasn't getting a guaranteed execution of a specified
     * job, then the method must throw an exception that a job wasn't accepted for execution.
     *
     * <p>However if the job is designated as in-parallel one, then a current call MAY BE interpreted by an executor
     * as a request to be executed in parallel with the same jobs if a previous job has not completed yet.
     *
     * @param job a job to schedule for execution on that instance of the executor
     * @param parallel {@code true} if the job could be executed in-parallel, {@code false} otherwise. Note that some
     * executors may ignore that request if an execution will be decided to put on the exclusive mode.
     *
     * @throws java.util.concurrent.RejectedExecutionException if this job cannot be accepted for execution
     */
    void execute(Runnable job, boolean parallel) throws RejectedExecutionException;

    /**
     * The method works similar to similar method with {@link #execute(Runnable, boolean)}, but may perform an
     * out-of-order submission. An out-of-order submission possibly means that a job will be queued for execution
     * prior to all waiting jobs.
     *
     * <p>However a  particular implementation may ignore that request, if it decides that the job have to be put in
     * a general common queue.
     *
     * @param job a job to schedule for execution on that instance of the executor
     * @param parallel {@code true} if a job could be executed in parallel with same jobs if current one is not
     * completed yet, {@code false} otherwise. Note that some executors may ignore that request for any reason
     * @param before {@code true} to put a job into a queue prior all waiting jobs, {@code false} to leave a job
     * the queue as common job. Note that some executors may ignore the request if will determine that it
     * makes no sense to put a job into a common queue.
     *
     * @throws RejectedExecutionException if this job cannot be accepted for execution
     */
    void execute(Runnable job, boolean parallel, boolean before) throws RejectedExecutionException;

    /**
     * Workload is an abstract amount counted against the executor's limit until the job completes.
     */
    void execute(Runnable job, boolean parallel, boolean before, double workload) throws RejectedExecutionException;

    /**
     * Conditional execution of a job: if executor is in release state, then do nothing, otherwise perform a job's
     * execution as usual.
     *
     * <p>There isn't guarantees that if a job will be accepted for execution.
     *
     * @param job a job to schedule for execution on that instance of the executor
     *
     * @return {@code true} if an instance of executor hasn't in release state when a job was called; {@code false}
     * otherwise. Note that {@code false} doesn't mean that all submitted jobs will be cancelled, as it should be
     * ignored; it means only that an instance of the actual executor (i.e. an algorithms, which splits tasks on that
     * and its delegate executor) was released.
     */
    boolean executeIfNotReleased(Runnable job);

    /**
     * Conditional execution of a job: if executor is in release state, then do nothing, otherwise perform a job's
     * execution as usual.
     *
     * @param job a job to schedule for execution on that instance of the executor
     * @param parallel {@code true} if a job could be executed in parallel with same jobs if current one is not
     * completed yet, {@code false} otherwise. Note that some executors may ignore that request for any reason
     *
     * @return {@code true} if an instance of executor hasn't in release state when a job was called; {@code false}
     * otherwise. Note that {@code false} doesn't mean that all submitted jobs will be cancelled, as it should be
     * ignored; it means only that an instance of the actual executor (i.e. an algorithms, which splits tasks on that
     * and its delegate executor) was released.
     */
    boolean executeIfNotReleased(Runnable job, boolean parallel);

    /**
     * Conditional execution of a job: if executor is in release state, then do nothing, otherwise perform a job's
     * execution as usual. Note that if an instance of an executor in release state, then no ones current job will be
     * taken for execution.
     *
     * @param job a job to schedule for execution on that instance of the executor
     * @param parallel {@code true} if a job could be executed in parallel with same jobs if current one is not
     * completed yet, {@code false} otherwise. Note that some executors may ignore that request for any reason
     * @param before {@code true} to put a job into a queue prior all waiting jobs, {@code false} to leave a job
     * the queue as common job. Note that some executors may ignore the request if will determine that it
     * makes no sense to put a job into a common queue.
     *
     * @return {@code true} if an instance of executor hasn't in release state when a job was called; {@code false}
     * otherwise. Note that {@code false} doesn't mean that all submitted jobs will be cancelled, as it should be
     * ignored; it means only that an instance of the actual executor (i.e. an algorithms, which splits tasks on that
     * and its delegate executor) was released.
     */
    boolean executeIfNotReleased(Runnable job, boolean parallel, boolean before) throws RejectedExecutionException;

    /**
     * Workload behaves as in the matching execute overload, counted against the limit only when
     * the job is accepted.
     */
    boolean executeIfNotReleased(Runnable job, boolean parallel, boolean before, double workload)
            throws RejectedExecutionException;

    /**
     * Put the instance into the release state. Release state implies that an executor MUST NOT accept new jobs
     * enqueueing after releasing. Most of executors, use their own internal locks for ensuring that state.
     *
     * @param lastJob an optional job, which is implementing a cleanup, while a state of an executor will be preserved
     */
    void release(Runnable lastJob);
}

package com.e1c.chassis.gears.concurrent;

import java.security.AccessControlContext;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

/**
 * This collection is a {@code java.util.concurrent.ThreadPoolExecutor} that allows to change slightly as described
 * below to a {@code Runnable} started in this pool of threads.
 */
@ThreadSafe
public final class CustomThreadPoolExecutor extends ThreadPoolExecutor {

    /** Access control context which should be used in privileged action while accessing. */
    private final AccessControlContext context;

    /**
     * Creates a new instance of the executor.
     *
     * @param corePoolSize the number of threads to keep in the pool, even if they are idle, unless {@code
     * allowCoreThreadTimeOut} is set
     * @param maximumPoolSize the maximum number of threads to allow in the pool
     * @param keepAliveTime when the number of threads is greater than the core, this is the maximum {@code Duration} that
     * excess idle threads will wait for new tasks before terminating.
     * @param workQueue the queue to use for holding tasks before they are executed.  This queue will hold only the
     * {@code Runnable} tasks submitted by the {@code execute} method.
     *
     * @throws IllegalArgumentException if one of the following holds:<br>
     * {@code corePoolSize < 0}<br>
     * {@code keepAliveTime < 0}<br>
     * {@code maximumPoolSize <= 0}<br>
     * {@code maximumPoolSize < corePoolSize}
     * @throws NullPointerException if {@code workQueue} is null
     */
    public CustomThreadPoolExecutor(
            int corePoolSize,
            int maximumPoolSize,
            Duration keepAliveTime,
            BlockingQueue<Runnable> workQueue) {
        // Keep-alive is truncated to whole seconds, so a Duration of 1.9 s becomes 1 s and
        // sub-second values become 0.
        super(
                corePoolSize,
                maximumPoolSize,
                keepAliveTime.getSeconds(),
                TimeUnit.SECONDS,
                workQueue
        );
        this.context = null;
    }

    /**
     * Creates a new instance of the executor.
     *
     * @param corePoolSize the number of threads to keep in the pool, even if they are idle, unless {@code
     * allowCoreThreadTimeOut} is set
     * @param maximumPoolSize the maximum number of threads to allow in the pool
     * @param keepAliveTime when the number of threads is greater than the core, this is the maximum {@code Duration} that
     * excess idle threads will wait for new tasks before terminating.
     * @param workQueue the queue to use for holding tasks before they are executed. This queue will hold only the {@code
     * Runnable} tasks submitted by the {@code execute} method.
     * @param context an access control context within which submitted commands are executed, or {@code null}
     *
     * @throws IllegalArgumentException if one of the following holds:<br>
     * {@code corePoolSize < 0}<br>
     * {@code keepAliveTime < 0}<br>
     * {@code maximumPoolSize <= 0}<br>
     * {@code maximumPoolSize < corePoolSize}
     * @throws NullPointerException if {@code workQueue} is null
     */
    public CustomThreadPoolExecutor(
            int corePoolSize,
            int maximumPoolSize,
            Duration keepAliveTime,
            BlockingQueue<Runnable> workQueue,
            AccessControlContext context) {
        super(
                corePoolSize,
                maximumPoolSize,
                keepAliveTime.getSeconds(),
                TimeUnit.SECONDS,
                workQueue
        );
        this.context = context;
    }

    /**
     * Creates a new instance of the executor.
     *
     * @param corePoolSize the number of threads to keep in the pool, even if they are idle, unless {@code
     * allowCoreThreadTimeOut} is set
     * @param maximumPoolSize the maximum number of threads to allow in the pool
     * @param keepAliveTime when the number of threads is greater than the core, this is the maximum {@code Duration} that
     * excess idle threads will wait for new tasks before terminating.
     * @param workQueue the queue to use for holding tasks before they are executed.  This queue will hold only the
     * {@code Runnable} tasks submitted by the {@code execute} method.
     * @param handler the handler to use when execution is blocked
     * because the thread bounds and queue capacities are reached
     *
     * @throws IllegalArgumentException if one of the following holds:<br>
     * {@code corePoolSize < 0}<br>
     * {@code keepAliveTime < 0}<br>
     * {@code maximumPoolSize <= 0}<br>
     * {@code maximumPoolSize < corePoolSize}
     * @throws NullPointerException if {@code workQueue} or {@code handler} is null
     */
    public CustomThreadPoolExecutor(
            int corePoolSize,
            int maximumPoolSize,
            Duration keepAliveTime,
            BlockingQueue<Runnable> workQueue,
            RejectedExecutionHandler handler) {
        super(
                corePoolSize,
                maximumPoolSize,
                keepAliveTime.getSeconds(),
                TimeUnit.SECONDS,
                workQueue,
                handler
        );
        this.context = null;
    }

    /**
     * Creates a new instance of the executor.
     *
     * @param corePoolSize the number of threads to keep in the pool, even if they are idle, unless {@code
     * allowCoreThreadTimeOut} is set
     * @param maximumPoolSize the maximum number of threads to allow in the pool
     * @param keepAliveTime when the number of threads is greater than the core, this is the maximum {@code Duration} that
     * excess idle threads will wait for new tasks before terminating.
     * @param workQueue the queue to use for holding tasks before they are executed.  This queue will hold only the
     * {@code Runnable} tasks submitted by the {@code execute} method.
     * @param handler the handler to use when execution is blocked
     * because the thread bounds and queue capacities are reached
     * @param context an access control context within which submitted commands are executed, or {@code null}
     *
     * @throws IllegalArgumentException if one of the following holds:<br>
     * {@code corePoolSize < 0}<br>
     * {@code keepAliveTime < 0}<br>
     * {@code maximumPoolSize <= 0}<br>
     * {@code maximumPoolSize < corePoolSize}
     * @throws NullPointerException if {@code workQueue} or {@code handler} is null
     */
    public CustomThreadPoolExecutor(
            int corePoolSize,
            int maximumPoolSize,
            Duration keepAliveTime,
            BlockingQueue<Runnable> workQueue,
            RejectedExecutionHandler handler,
            AccessControlContext context) {
        super(
                corePoolSize,
                maximumPoolSize,
                keepAliveTime.getSeconds(),
                TimeUnit.SECONDS,
                workQueue,
                handler
        );
        this.context = context;
    }

    /**
     * Creates a new instance of the executor.
     *
     * @param corePoolSize the number of threads to keep in the pool, even if they are idle, unless {@code
     * allowCoreThreadTimeOut} is set
     * @param maximumPoolSize the maximum number of threads to allow in the pool
     * @param keepAliveTime when the number of threads is greater than the core, this is the maximum {@code Duration} that
     * excess idle threads will wait for new tasks before terminating.
     * @param workQueue the queue to use for holding tasks before they are executed.  This queue will hold only the
     * {@code Runnable} tasks submitted by the {@code execute} method.
     * @param threadFactory the factory to use when the executor creates a new thread
     *
     * @throws IllegalArgumentException if one of the following holds:<br>
     * {@code corePoolSize < 0}<br>
     * {@code keepAliveTime < 0}<br>
     * {@code maximumPoolSize <= 0}<br>
     * {@code maximumPoolSize < corePoolSize}
     * @throws NullPointerException if {@code workQueue} or {@code threadFactory} is null
     */
    public CustomThreadPoolExecutor(
            int corePoolSize,
            int maximumPoolSize,
            Duration keepAliveTime,
            BlockingQueue<Runnable> workQueue,
            ThreadFactory threadFactory) {
        super(
                corePoolSize,
                maximumPoolSize,
                keepAliveTime.getSeconds(),
                TimeUnit.SECONDS,
                workQueue,
                threadFactory
        );
        this.context = null;
    }

    /**
     * Creates a new instance of the executor.
     *
     * @param corePoolSize the number of threads to keep in the pool, even if they are idle, unless {@code
     * allowCoreThreadTimeOut} is set
     * @param maximumPoolSize the maximum number of threads to allow in the pool
     * @param keepAliveTime when the number of threads is greater than the core, this is the maximum {@code Duration} that
     * excess idle threads will wait for new tasks before terminating.
     * @param workQueue the queue to use for holding tasks before they are executed.  This queue will hold only
     * the {@code Runnable} tasks submitted by the {@code execute} method.
     * @param threadFactory the factory to use when the executor creates a new thread
     * @param context an access control context within which submitted commands are executed, or {@code null}
     *
     * @throws IllegalArgumentException if one of the following holds:<br>
     * {@code corePoolSize < 0}<br>
     * {@code keepAliveTime < 0}<br>
     * {@code maximumPoolSize <= 0}<br>
     * {@code maximumPoolSize < corePoolSize}
     * @throws NullPointerException if {@code workQueue} or {@code threadFactory} is null
     */
    public CustomThreadPoolExecutor(
            int corePoolSize,
            int maximumPoolSize,
            Duration keepAliveTime,
            BlockingQueue<Runnable> workQueue,
            ThreadFactory threadFactory,
            AccessControlContext context) {
        super(
                corePoolSize,
                maximumPoolSize,
                keepAliveTime.getSeconds(),
                TimeUnit.SECONDS,
                workQueue,
                threadFactory
        );
        this.context = context;
    }

    /**
     * Creates a new instance of the executor.
     *
     * @param corePoolSize the number of threads to keep in the pool, even if they are idle, unless {@code
     * allowCoreThreadTimeOut} is set
     * @param maximumPoolSize the maximum number of threads to allow in the pool
     * @param keepAliveTime when the number of threads is greater than the core, this is the maximum {@code Duration} that
     * excess idle threads will wait for new tasks before terminating.
     * @param workQueue the queue to use for holding tasks before they are executed.  This queue will hold only the
     * {@code Runnable} tasks submitted by the {@code execute} method.
     * @param threadFactory the factory to use when the executor creates a new thread
     * @param handler the handler to use when execution is blocked
     * because the thread bounds and queue capacities are reached
     *
     * @throws IllegalArgumentException if one of the following holds:<br>
     * {@code corePoolSize < 0}<br>
     * {@code keepAliveTime < 0}<br>
     * {@code maximumPoolSize <= 0}<br>
     * {@code maximumPoolSize < corePoolSize}
     * @throws NullPointerException if {@code workQueue} or {@code threadFactory} or
     * {@code handler} is null
     */
    public CustomThreadPoolExecutor(
            int corePoolSize,
            int maximumPoolSize,
            Duration keepAliveTime,
            BlockingQueue<Runnable> workQueue,
            ThreadFactory threadFactory,
            RejectedExecutionHandler handler) {
        super(
                corePoolSize,
                maximumPoolSize,
                keepAliveTime.getSeconds(),
                TimeUnit.SECONDS,
                workQueue,
                threadFactory,
                handler
        );
        this.context = null;
    }

    /**
     * Creates a new instance of the executor.
     *
     * @param corePoolSize the number of threads to keep in the pool, even if they are idle, unless {@code
     * allowCoreThreadTimeOut} is set
     * @param maximumPoolSize the maximum number of threads to allow in the pool
     * @param keepAliveTime when the number of threads is greater than the core, this is the maximum {@code Duration} that
     * excess idle threads will wait for new tasks before terminating.
     * @param workQueue the queue to use for holding tasks before they are executed.  This queue will hold only the
     * {@code Runnable} tasks submitted by the {@code execute} method.
     * @param threadFactory the factory to use when the executor creates a new thread
     * @param handler the handler to use when execution is blocked
     * because the thread bounds and queue capacities are reached
     * @param context an access control context within which submitted commands are executed, or {@code null}
     *
     * @throws IllegalArgumentException if one of the following holds:<br>
     * {@code corePoolSize < 0}<br>
     * {@code keepAliveTime < 0}<br>
     * {@code maximumPoolSize <= 0}<br>
     * {@code maximumPoolSize < corePoolSize}
     * @throws NullPointerException if {@code workQueue} or {@code threadFactory} or
     * {@code handler} is null
     */
    public CustomThreadPoolExecutor(
            int corePoolSize,
            int maximumPoolSize,
            Duration keepAliveTime,
            BlockingQueue<Runnable> workQueue,
            ThreadFactory threadFactory,
            RejectedExecutionHandler handler,
            AccessControlContext context) {
        super(
                corePoolSize,
                maximumPoolSize,
                keepAliveTime.getSeconds(),
                TimeUnit.SECONDS,
                workQueue,
                threadFactory,
                handler
        );
        this.context = context;
    }

    /**
     * Executes the given command at some time in the future.  The command
     * may execute in a new thread, in a pooled thread, or in the calling
     * thread, at the discretion of the {@code Executor} implementation.
     * Besides that, if {@link #context} was set then a given command will be guaranteed executed within a specified
     * access control context, with an "privileged-by-invoker" security settings.
     *
     * <p>In addition a given command will be run within a thread-local runnable,
     * which is keeping values of thread-local variables by a snapshot taken at
     * an invoking moment of the method, which sets up context of executing.
     * Moreover in addition to keeping a snapshot of thread-local variables, a
     * {@link ContextClassLoaderRunnableDecorator} will be used as a decorator
     * for the command, which will ensure an availability of a given context class
     * loader while an execution of the command is performing.
     *
     * <p>Finally in addition above, the decorator {@link ExceptionRunnableDecorator}
     * will be applied to the stack of decorators, which will take from an invoker
     * a cleaning and error-handling burden, but will present for an instance of a
     * {@link CustomThreadPoolExecutor} a warranty of that after a (possible)
     * termination of a command with an exception, the same pool threads will still
     * remain in the same queue and be available for executing next handlers of
     * commands.
     *
     * @param command the command to execute
     * @throws java.util.concurrent.RejectedExecutionException  if this task cannot be
     * accepted for execution
     */
    @Override
    public void execute(Runnable command) {
        // Decorators are applied innermost first: the privileged wrapper, then thread-local
        // snapshot, then context loader, and finally exception catching outermost.
        Runnable cmd = command;
        if (this.context != null) {
            // The privileged wrapper is added only when a context was given; constructors without
            // a context store null here.
            cmd = new PrivilegedRunnableDecorator(command, context);
        }
        // This wrapper is created on the submitting thread, so its snapshot reflects the caller's
        // thread-local values at submission.
        cmd = new ThreadLocalRunnableDecorator(cmd);
        // Constructed on the submitting thread too, so the loader made available to the command
        // comes from the caller's context.
        cmd = new ContextClassLoaderRunnableDecorator(cmd);
        // Being outermost, this wrapper swallows any throwable from the inner layers, so the pool
        // worker never sees the exception and is not replaced.
        cmd = new ExceptionRunnableDecorator(cmd);
        // Rejection from the pool still propagates, because wrapping happens before submission,
        // not around it.
        super.execute(cmd);
    }
}

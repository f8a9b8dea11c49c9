package com.e1c.chassis.gears.concurrent;

import com.e1c.chassis.gears.operation.IContinuation;

import java.time.Duration;
import java.util.concurrent.TimeoutException;

/** Future-like interface, which allows to obtain a result of a remote call or any other operation. */
public interface IPromise<R> extends IContinuation<R> {

    /**
     * Blocks and waits for a delegate job to finish its execution, while result of callback
     * might be get or an exception to be thrown to an invoker. The method will return with asynchronous execution
     * result or timeout will be calculated or exception is about to be thrown.
     *
     * @param timeout timeout to wait for a result
     *
     * @return a result of callback's asynchronous execution
     *
     * @throws TimeoutException if timeout was expired and no one changes to get a meaningful result does not available
     * @throws InterruptedException if the instance won't wait for a completion because it interrupted
     * while waiting for a result.
     */
    R claim(Duration timeout) throws TimeoutException, InterruptedException;

    /**
     * Blocks and waits for a delegate job to finish its execution, while either result of callback
     * might be get or an exception to be thrown to an invoker.
     *
     * <p>The method without timeout should not be used if a call requires some special efforts to cancel an execution
     * if a caller is waiting for a results sending back. For such calls you should use prefer a different method with
     * explicit declaration of timeout or consider using non-blocking methods.
     *
     * @return a result of callback's asynchronous execution
     *
     * @throws InterruptedException if the instance won't wait for a completion because it interrupted
     * while waiting for a result.
     */
    R claim() throws InterruptedException;

    /**
     * Informs about whether the instance of callback state was set to be fulfilled. Note that if the method returns
     * {@code false} it doesn't mean that following call to {@link #claim(Duration)} or {@link #claim()} won't be
     * fulfilled because some thread references to the method without closing of the method. Thus, result of the
     * method should be ignored if an operation must be considered not completed unless callback meets an on-success
     * or on-exception handling.
     *
     * @return {@code true} if another thread has closed of the callback method and set state of an instance as
     * fulfilled.
     */
    boolean isFulfilled();

}

package com.e1c.chassis.gears.concurrent;

import com.e1c.chassis.gears.operation.Either;

import java.time.Duration;
import java.util.concurrent.TimeoutException;

/**
 * Helper class for promise implementations.
 */
public final class PromiseUtil {
    
    /**
     * Claims the result from {@link IPromise} and if it has exception than throw the exception
     * 
     * @param promise
     *                  Promise instance.
     * @return Result that is extracted from promise
     * @throws E
     *                  exception that is claimed from promise
     * @throws InterruptedException
     *                  interrupted when trying to claim
     */
    public static <R, E extends Exception> R claimAndCheck(IPromise<Either<R, E>> promise) throws E, InterruptedException {
        // Blocks until fulfilled. By this convention Right holds the failure and Left holds the
        // value.
        Either<R, E> result = promise.claim();
        if (result.isRight()) {
            // Rethrows the stored exception as it is, so its stack trace points to where it was
            // created, not to here.
            throw result.toRight();
        }
        return result.toLeft();
    }

    /**
     * Claims the result from {@link IPromise} and if it has exception than throw the exception
     * 
     * @param promise
     *              Promise instance.
     * @param timeout
     *              Maximum time to wait for the result
     * @return Result that is extracted from promise
     * @throws TimeoutException
     *              if timeout has expired before claiming result
     * @throws E
     *              exception that is claimed from promise
     * @throws InterruptedException
     *              interrupted when trying to claim
     */
     public static <R, E extends Exception> R claimAndCheck(IPromise<Either<R, E>> promise, Duration timeout)
                 throws E, TimeoutException, InterruptedException {
         // TimeoutException from the promise passes through unchanged; only a fulfilled Right is
         // turned into a thrown exception.
         Either<R, E> result = promise.claim(timeout);
         if (result.isRight()) {
             throw result.toRight();
         }
         return result.toLeft();
     }
    
    private PromiseUtil() {
        //utility classes do not has constructor
    }

}

/*
 * Declares the localizable message texts the executors use. Messages is the shared instance that
 * LocalizableFactory builds from this interface. Each @DefaultString gives the default text, and
 * the numbered placeholders in each template line up with that method's parameters by position.
 */
package com.e1c.chassis.gears.process.executors;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

@SuppressWarnings("unused")
@Localizable
public interface IMessagesList
{
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString(value = "Failed to create and start the process to execute routine \"{0}\"."
    )
    String failedToCreateAndStartProcess(String id);

    @DefaultString(value = "Routine \"{0}\" execution has failed.")
    String executionFailed(String id);

    /**
     * The text states seconds, so the timeout argument must already be in seconds.
     */
    @DefaultString(value = "Routine \"{0}\" failed to complete executions in {1} seconds.")
    String timeoutElapsed(String id, long timeout);

    @DefaultString(value = "Process \"{0}\" execution cancelled.")
    String processExecutionCancelled(String id);

    @DefaultString(value = "Failed to await process \"{0}\" execution.")
    String processInterrupted(String id);

    @DefaultString(value = "Process \"{0}\" failed.")
    String processExecutionFailed(String id);

    /**
     * Unlike timeoutElapsed, this text states milliseconds for destroyTimeout.
     */
    @DefaultString(value = "Failed to destroy process \"{0}\" in {1} millis.")
    String failedToDestroyProcess(String id, long destroyTimeout);

    @DefaultString(value = "Failed to destroy process \"{0}\" " +
                           "since the thread was interrupted.")
    String failedToDestroyProcessDueToInterruption(String id);

    @DefaultString(value = "Was not able to change the thread name.")
    String cantChangeThreadName();

    @DefaultString(value = "Pool for command \"{0}\" might not have stopped.")
    String failedToStopPool(String id);

    @DefaultString(value = "Failed to stop process for command \"{0}\".")
    String failedToStopProcess(String id);

    @DefaultString(value = "Process for command \"{0}\" failed to completed.")
    String processHasntCompleted(String id);

    @DefaultString(value = "Process for command \"{0}\" did not start.")
    String processDidntStart(String id);

    /**
     * Carries no placeholder, so the text does not identify which subscriber failed.
     */
    @DefaultString(value = "Subscriber has thrown an exception from one of its methods.")
    String subscriberException();

    /**
     * Has no placeholders, capital letter or full stop, unlike the other texts.
     */
    @DefaultString(value = "discarded due to the buffer size limitation")
    String discarded();

    @DefaultString(value = "Process starter has failed to process output (command \"{0}\").")
    String outBytesStreamerFailure(String id);

    @DefaultString(value = "Failed to read process output (command \"{0}\").")
    String failedToScanForLines(String id);

    /**
     * Placeholder {1}, the thread name, appears before {0}, the command id, in the text, while the
     * parameters stay in id-then-name order.
     */
    @DefaultString(value = "Auxiliary thread \"{1}\" for process output reader is still alive " +
                           "(command \"{0}\")."
    )
    String routineThreadStillAlive(String id, String threadName);

}

/*
 * Carries a routine failure as an unchecked exception holding the message, an optional exit code
 * and the captured stderr view.
 */
package com.e1c.chassis.gears.process;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

public class RoutineExecutionException
    extends RuntimeException
{
    private final Integer code;
    private final IRoutineErr err;


    public RoutineExecutionException(String message, @Nullable Integer code, IRoutineErr err)
    {
        super(message);
        this.code = code;
        this.err = err;
    }

    public boolean completed()
    {
        // A null code means no exit code was obtained, so this reports false.
        return code != null;
    }

    @Nullable
    public Integer code()
    {
        return code;
    }

    @Nonnull
    public IRoutineErr err()
    {
        return err;
    }
}

/*
 * One named property of an object, with its type, access flags, and value read and write.
 */
package com.e1c.chassis.gears.beans;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

public interface IProperty {
    @Nonnull
    String getName();

    @Nullable
    Class<?> getType();

    boolean isReadable();

    boolean isWritable();

    @Nullable
    Object getValue();

    void setValue(@Nullable Object value);

}

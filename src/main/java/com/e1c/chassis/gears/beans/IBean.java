/*
 * Bean view of one object: its properties, lookup by name, and the object itself.
 */
package com.e1c.chassis.gears.beans;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import java.util.Collection;

public interface IBean<T> {
    @Nonnull
    Collection<IProperty> getProperties();

    @Nullable
    IProperty getProperty(String name);

    @Nonnull
    T getTarget();
}

/*
 * Creates beans from a class, by instantiating it, or from an existing object. The optional
 * context governs construction and property calls.
 */
package com.e1c.chassis.gears.beans;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import java.security.AccessControlContext;

public interface IBeanFactory {
    @Nonnull
    <T> IBean<T> newBean(Class<T> targetClass);

    @Nonnull
    <T> IBean<T> newBean(Class<T> targetClass, @Nullable AccessControlContext context);

    @Nonnull
    <T> IBean<T> newBean(T target);

    @Nonnull
    <T> IBean<T> newBean(T target, @Nullable AccessControlContext context);

}

/*
 * Binds one introspected property descriptor to a target object and reads or writes the value by
 * reflectively calling the descriptor's getter or setter. Both getValue and setValue go through
 * invoke. With a stored context, invoke runs the call inside AccessController.doPrivileged;
 * otherwise it calls directly. In both cases it rethrows the reflective exceptions with their own
 * types. The accessors map these to BeanException with localized messages, carrying the accessor's
 * own exception as cause.
 */
package com.e1c.chassis.gears.beans;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

class Property implements IProperty {
    private final Object                    target;
    private final PropertyDescriptor        descriptor;
    private final AccessControlContext      context;

    Property(
            Object target,
            PropertyDescriptor descriptor,
            @Nullable AccessControlContext context) {

        // Every later call uses both, so missing ones are rejected at construction instead of on
        // first access.
        GearsPreconditions.checkArgument(target != null, "target must not be null");
        GearsPreconditions.checkArgument(descriptor != null, "descriptor must not be null");

        this.target = target;
        this.descriptor = descriptor;
        this.context = context;
    }

    @Nonnull
    @Override
    public String getName() {
        return descriptor.getName();
    }

    @Nullable
    @Override
    public Class<?> getType() {
        return descriptor.getPropertyType();
    }

    @Nullable
    @Override
    public Object getValue() throws BeanException {
        Method method = descriptor.getReadMethod();

        // A property with only a setter has no read method. Reading it fails with a "not readable"
        // message rather than a reflective error, and isReadable reports the same condition in
        // advance.
        if (method == null) {
            throw new BeanException(IMessagesList.Messages.notReadable(getName()));
        }

        try {
            return invoke(method);
        } catch (IllegalAccessException e) {
            throw new BeanException(IMessagesList.Messages.failed_to_get_value_of_property__0(getName()), e);
        } catch (InvocationTargetException e) {
            throw new BeanException(
                    IMessagesList.Messages.failed_to_get_value_of_property__0(getName()),
                    e.getCause()
            );
        }
    }

    @Override
    public boolean isReadable() {
        return descriptor.getReadMethod() != null;
    }

    @Override
    public boolean isWritable() {
        return descriptor.getWriteMethod() != null;
    }

    @Override
    public void setValue(@Nullable Object value) throws BeanException {
        Method method = descriptor.getWriteMethod();

        if (method == null) {
            throw new BeanException(IMessagesList.Messages.notWritable(getName()));
        }

        try {
            invoke(method, value);
        } catch (IllegalArgumentException e) {
            throw new InvalidPropertyValueException(
                    IMessagesList.Messages.value__0__is_invalid_for_property__1(value, getName()),
                    e
            );
        } catch (IllegalAccessException e) {
            throw new BeanException(IMessagesList.Messages.failed_to_set_value_of_property__0(getName()), e);
        } catch (InvocationTargetException e) {
            throw new BeanException(
                    IMessagesList.Messages.failed_to_set_value_of_property__0(getName()),
                    e.getCause()
            );
        }
    }

    /**
     * args is empty for a getter and holds the single value for a setter. The result is the
     * getter's return value, or null for a void setter.
     */
    private Object invoke(Method method, Object... args)
            throws IllegalAccessException, InvocationTargetException {

        final Object result;

        if (context != null) {
            try {
                // Only checked exceptions from the action come back wrapped in
                // PrivilegedActionException. Unchecked ones such as IllegalArgumentException pass
                // through unchanged and reach the callers' catches directly.
                result = AccessController.doPrivileged(
                        (PrivilegedExceptionAction<Object>) () -> method.invoke(target, args),
                        context
                );
            } catch (PrivilegedActionException e) {
                // The cause is rethrown with its own type, so getValue and setValue handle the
                // privileged and direct paths with the same catch clauses.
                final Throwable cause = e.getCause();

                if (cause instanceof IllegalAccessException) {
                    throw (IllegalAccessException) cause;
                } else {
                    throw (InvocationTargetException) cause;
                }
            }
        } else {
            result = method.invoke(target, args);
        }

        return result;
    }

    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Failed to get value of property \"{0}\".")
        String failed_to_get_value_of_property__0(String name);

        @DefaultString("Failed to set value of property \"{0}\".")
        String failed_to_set_value_of_property__0(String name);

        @DefaultString("Value \"{0}\" is invalid for property \"{1}\".")
        String value__0__is_invalid_for_property__1(@Nullable Object value, String name);

        @DefaultString("Property \"{0}\" is not readable.")
        String notReadable(final String name);

        @DefaultString("Property \"{0}\" is not writable.")
        String notWritable(final String name);
    }
}

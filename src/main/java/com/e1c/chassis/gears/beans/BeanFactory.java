/*
 * Builds beans either around an existing object or around a fresh instance made through the
 * class's public no-argument constructor. Creating from a class runs createTarget, which looks up
 * and calls that constructor, then follows the same path as for a given object. Introspector
 * describes the object's class, and each descriptor becomes a Property bound to that object and to
 * the optional access control context. With a context, the constructor call and all later property
 * reads and writes run under it through AccessController; with null they run with the caller's own
 * permissions. Failures surface as BeanException, or as InvalidTargetClassException when the class
 * cannot be instantiated.
 */
package com.e1c.chassis.gears.beans;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;

public class BeanFactory implements IBeanFactory {

    @Nonnull
    @Override
    public <T> IBean<T> newBean(Class<T> targetClass) {
        return newBean(targetClass, null);
    }

    @Nonnull
    @Override
    public <T> IBean<T> newBean(Class<T> targetClass, @Nullable AccessControlContext context) {
        return newBean(createTarget(targetClass, context));
    }

    @Nonnull
    @Override
    public <T> IBean<T> newBean(T target) {
        return newBean(target, null);
    }

    @Nonnull
    @Override
    public <T> IBean<T> newBean(T target, @Nullable AccessControlContext context) {
        return new Bean<>(target, createProperties(target, context));
    }

    private Collection<IProperty> createProperties(
            Object target,
            @Nullable AccessControlContext context) {

        BeanInfo info;
        try {
            // Introspection also covers inherited getters and setters, so a bean also has a
            // read-only "class" property from Object.getClass. A class with getName and setName
            // yields "class" and "name".
            info = Introspector.getBeanInfo(target.getClass());
        } catch (IntrospectionException e) {
            throw new BeanException(IMessagesList.Messages.failed_to_create_properties(), e);
        }

        PropertyDescriptor[] descriptors = info.getPropertyDescriptors();
        Collection<IProperty> properties = new ArrayList<>(descriptors.length);

        for (PropertyDescriptor descriptor : descriptors) {
            properties.add(new Property(target, descriptor, context));
        }

        return properties;
    }

    private <T> T createTarget(Class<T> targetClass, @Nullable AccessControlContext context) {
        return newTarget(getTargetConstructor(targetClass), context);
    }

    private <T> Constructor<T> getTargetConstructor(Class<T> targetClass) {
        final Constructor<T> constructor;

        try {
            // The lookup asks for the public constructor with no parameters. A class with only
            // constructors that take arguments, or only non-public ones, fails with
            // NoSuchMethodException. That exception arrives wrapped and is rethrown as
            // InvalidTargetClassException.
            constructor = AccessController.doPrivileged(
                    (PrivilegedExceptionAction<Constructor<T>>) targetClass::getConstructor
            );
        } catch (PrivilegedActionException e) {
            throw new InvalidTargetClassException(IMessagesList.Messages.failed_to_create_target(), e.getCause());
        }

        return constructor;
    }

    private <T> T newTarget(Constructor<T> constructor, @Nullable AccessControlContext context) {
        final T target;

        try {
            if (context != null) {
                target = AccessController.doPrivileged(
                        (PrivilegedExceptionAction<T>) constructor::newInstance,
                        context
                );
            } else {
                target = constructor.newInstance();
            }
        } catch (PrivilegedActionException e) {
            // Failures inside doPrivileged arrive wrapped; the cause is unwrapped so callers see
            // the reflective exception itself, and a constructor's own failure maps as below.
            if (e.getCause() instanceof InvocationTargetException) {
                throw new BeanException(IMessagesList.Messages.failed_to_create_target(), e.getCause().getCause());
            }
            throw new InvalidTargetClassException(IMessagesList.Messages.failed_to_create_target(), e.getCause());
        } catch (InstantiationException | IllegalAccessException e) {
            throw new InvalidTargetClassException(IMessagesList.Messages.failed_to_create_target(), e);
        } catch (InvocationTargetException e) {
            // The constructor itself threw, so its own exception becomes the cause of a plain
            // BeanException.
            throw new BeanException(IMessagesList.Messages.failed_to_create_target(), e.getCause());
        }

        return target;
    }

    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Failed to create properties.")
        String failed_to_create_properties();

        @DefaultString("Failed to create target.")
        String failed_to_create_target();
    }
}

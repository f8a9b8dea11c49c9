package com.e1c.g5.i18n;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.MessageFormat;

/**
 * Stand-in: creates message objects for {@link Localizable} interfaces. Every message method
 * returns its {@link DefaultString} pattern formatted with the call's arguments; there are no
 * translations.
 */
public final class LocalizableFactory {

    /**
     * Creates a message object for the given interface.
     *
     * @param type a message interface whose methods carry {@link DefaultString}
     * @param <T> the interface type
     *
     * @return a message object implementing the interface
     */
    public static <T> T create(Class<T> type) {
        Object messages = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> format(method, args));
        return type.cast(messages);
    }

    private static String format(Method method, Object[] args) {
        DefaultString pattern = method.getAnnotation(DefaultString.class);
        if (pattern == null) {
            throw new UnsupportedOperationException("No message for " + method.getName());
        }
        return MessageFormat.format(pattern.value(), args == null ? new Object[0] : args);
    }

    private LocalizableFactory() {
    }
}

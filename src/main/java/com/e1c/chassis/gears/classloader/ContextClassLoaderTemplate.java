package com.e1c.chassis.gears.classloader;

import com.e1c.chassis.gears.operation.PrivilegedFunctionDecorator;

import java.security.AccessControlContext;
import java.util.function.Function;

/**
 * Executes a {@code Function} within a thread, which context class loader is substituted with specified class loader.
 */
public final class ContextClassLoaderTemplate {

    private final ClassLoader classLoader;
    private final AccessControlContext context;

    /**
     * Constructs a new instance.
     *
     * @param classLoader a class loader to substitute context class loader, which will be set during an execution of a
     * specified {@code Function}
     */
    public ContextClassLoaderTemplate(ClassLoader classLoader) {
        this(classLoader, null);
    }

    /**
     * Constructs a new instance.
     *
     * @param classLoader a class loader to substitute context class loader, which will be set during an execution of a
     * specified {@code Function}
     * @param context an access control context within which a specified {@code Function} will execute
     */
    public ContextClassLoaderTemplate(ClassLoader classLoader, AccessControlContext context) {
        this.classLoader = classLoader;
        this.context = context;
    }

    /**
     * Replaces a current thread's class loader by a specified class loader.
     *
     * @param newClassLoader a class loader to replace current class loader by
     *
     * @return a replaced class loader
     */
    private static ClassLoader replaceContextClassLoader(ClassLoader newClassLoader) {
        Thread thread = Thread.currentThread();
        ClassLoader oldClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(newClassLoader);
        return oldClassLoader;
    }

    /**
     * Executes specified {@code Function}, providing a context class loader.
     *
     * @param function a {@code Function} to execute
     * @param <R> a type of result of calculations a specified {@code Function}
     *
     * @return a result of calculations a specified {@code Function}
     */
    public <R> R execute(Function<ClassLoader, R> function) {
        // When a context is supplied, the function runs through the privileged decorator with that
        // context; the loader swap happens outside it in either case.
        if (context != null) {
            return doExecute(new PrivilegedFunctionDecorator<>(function, context));
        } else {
            return doExecute(function);
        }
    }

    private <R> R doExecute(Function<ClassLoader, R> function) {
        // The previous context loader is captured before the swap so the finally block can restore
        // it even when the function throws.
        ClassLoader originalClassLoader = replaceContextClassLoader(classLoader);
        try {
            // The function receives the same loader that is installed as the thread's context
            // loader for the duration of the call.
            return function.apply(classLoader);
        } finally {
            // Restoring in finally keeps the caller's thread context loader unchanged after this
            // call returns or throws.
            replaceContextClassLoader(originalClassLoader);
        }
    }
}

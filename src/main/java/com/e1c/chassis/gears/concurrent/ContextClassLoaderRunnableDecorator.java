package com.e1c.chassis.gears.concurrent;

import com.e1c.chassis.gears.classloader.ContextClassLoaderTemplate;

/**
 * Runs a {@link Runnable} with the context class loader of the thread that created the decorator,
 * and gives the running thread its own context class loader back afterwards.
 */
class ContextClassLoaderRunnableDecorator implements Runnable {

    private final Runnable delegate;

    /** The creating thread's context class loader. */
    private final ClassLoader contextClassLoader;

    /**
     * Constructs a new decorator, keeping the current thread's context class loader.
     *
     * @param delegate runnable to decorate
     */
    ContextClassLoaderRunnableDecorator(Runnable delegate) {
        this.delegate = delegate;
        // Captured at construction on the submitting thread, not at run time on the worker; this
        // is the loader the decorator carries across.
        this.contextClassLoader = Thread.currentThread().getContextClassLoader();
    }

    @Override
    public void run() {
        // The template sets this loader only for the call and gives the worker its own back
        // afterwards, even when the delegate throws.
        new ContextClassLoaderTemplate(contextClassLoader).execute(loader -> {
            delegate.run();
            // The template takes a function, so null is returned only to fit that shape.
            return null;
        });
    }
}

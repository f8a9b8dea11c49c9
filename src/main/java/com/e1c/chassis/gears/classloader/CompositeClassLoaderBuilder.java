package com.e1c.chassis.gears.classloader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A builder of {@link CompositeClassLoader}.
 */
public final class CompositeClassLoaderBuilder {

    /**
     * Holds the loaders in append order, which is passed unchanged to the composite loader.
     */
    private final List<ClassLoader> parts;

    /** Creates a new instance of the builder. */
    public CompositeClassLoaderBuilder() {
        this.parts = new LinkedList<>();
    }

    /**
     * Creates a new instance of the builder with an initial size of internal container.
     *
     * @param initialSize an initial size of internal container
     */
    public CompositeClassLoaderBuilder(int initialSize) {
        this.parts = new ArrayList<>(initialSize);
    }

    /**
     * Appends a specified class loader to the end of the builder.
     *
     * @param part an appended class loader
     *
     * @return this builder for chained calls
     */
    public CompositeClassLoaderBuilder append(ClassLoader part) {
        parts.add(part);
        return this;
    }

    /**
     * Builds a new composite class loader based on part class loaders.
     *
     * @return a created composite class loader
     */
    public ClassLoader build() {
        // The array keeps append order; an empty builder yields a composite with no delegates, and
        // null entries are passed through unchecked.
        ClassLoader[] delegates = parts.toArray(new ClassLoader[parts.size()]);
        return new CompositeClassLoader(delegates);
    }
}

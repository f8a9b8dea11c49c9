package com.e1c.chassis.gears.classloader;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * A class loader that looks a class or a resource up in its parts in their order, the first part
 * that has it wins. Made by {@link CompositeClassLoaderBuilder}.
 */
final class CompositeClassLoader extends ClassLoader {

    /** The parts in append order. */
    private final ClassLoader[] parts;

    /**
     * Constructs a composite of the given parts.
     *
     * @param parts the parts in lookup order
     */
    CompositeClassLoader(ClassLoader[] parts) {
        // No parent but the bootstrap loader, so every other class comes from the parts.
        super(null);
        this.parts = parts;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // Delegating through loadClass lets each part use its own parents and cache. The class
        // keeps the part as its defining loader, not this composite.
        for (ClassLoader part : parts) {
            try {
                return part.loadClass(name);
            } catch (ClassNotFoundException e) {
                // The next part may have it.
            }
        }
        // Reached when no part has the class, and at once when there are no parts.
        throw new ClassNotFoundException(name);
    }

    @Override
    protected URL findResource(String name) {
        for (ClassLoader part : parts) {
            // getResource also searches the part's own parents.
            URL resource = part.getResource(name);
            if (resource != null) {
                return resource;
            }
        }
        // Null means not found, as ClassLoader.findResource requires.
        return null;
    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException {
        List<URL> resources = new ArrayList<>();
        for (ClassLoader part : parts) {
            // Unlike findClass, every part contributes here. URLs found in several parts are all
            // kept, in part order.
            resources.addAll(Collections.list(part.getResources(name)));
        }
        return Collections.enumeration(resources);
    }
}

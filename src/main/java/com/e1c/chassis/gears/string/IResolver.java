package com.e1c.chassis.gears.string;

import java.util.Map;
import java.util.Properties;

/**
 * Interface for property references resolving in given source strings.
 */
public interface IResolver {

    /**
     * Resolves property references in {@code source} string using system properties as the source.
     *
     * <pre><code>
     * Given: system property "property.name" = "some value" 
     * resolve("${property.name}") returns "some value"
     * </code></pre>
     *
     * @param source to resolve;
     * @return string with changed property references, references not found are left as is.
     */
    String resolve(String source);

    /**
     * Resolving the string with {@code properties} map.
     * <p>
     * System properties has no affect on resolving in this environment.
     *
     * @param source to resolve;
     * @param properties property reference map;
     * @return string with changed property references, references not found are left as is.
     */
    String resolve(String source, Map<String, String> properties);

    /**
     * Resolving the string with {@code properties} map.
     * <p>
     * System properties has no affect on resolving in this environment.
     *
     * @param source string to resolve;
     * @param properties property reference map;
     * @return string with changed property references, references not found are left as is.
     */
    String resolve(String source, Properties properties);
}

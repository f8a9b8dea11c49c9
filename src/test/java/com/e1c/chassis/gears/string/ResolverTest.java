/*
 * Checks that Resolver replaces ${name} references from a map, from system properties and from
 * Properties including their defaults, and leaves text that is not a well-formed reference
 * unchanged.
 */
package com.e1c.chassis.gears.string;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ResolverTest {

    private final Resolver resolver = new Resolver();

    @Test
    void replacesKnownReferencesFromAMap() {
        // An unknown reference stays in the text as written instead of becoming empty.
        assertEquals("Hello world, ${missing}",
                resolver.resolve("Hello ${name}, ${missing}", Map.of("name", "world")));
    }

    @Test
    void readsSystemPropertiesAndPropertiesWithDefaults() {
        System.setProperty("gears.resolver.test", "from system");
        try {
            assertEquals("[from system]", resolver.resolve("[${gears.resolver.test}]"));
        } finally {
            System.clearProperty("gears.resolver.test");
        }

        Properties defaults = new Properties();
        defaults.setProperty("b", "default");
        Properties properties = new Properties(defaults);
        properties.setProperty("a", "own");
        // Property b is found only through the defaults passed to the Properties constructor.
        assertEquals("own default", resolver.resolve("${a} ${b}", properties));
    }

    @Test
    void leavesWhatIsNotAReferenceAlone() {
        Map<String, String> values = Map.of("a", "${b}", "b", "deep");
        // An empty name, a dollar without braces and braces without a dollar are not references.
        assertEquals("${} plain $a {a}", resolver.resolve("${} plain $a {a}", values));
        // Replacement is one pass: the value of a is itself a reference and is inserted as is, not
        // resolved to deep.
        assertEquals("${b}", resolver.resolve("${a}", values));
        // A null template gives null.
        assertNull(resolver.resolve(null, values));
    }
}

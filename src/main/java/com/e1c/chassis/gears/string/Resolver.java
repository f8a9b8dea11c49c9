/*
 * Replaces ${name} references with values from system properties, a Map or a Properties object;
 * each public overload wraps its source in an IMapping and hands it to one private scan.
 * Unresolved references stay verbatim, and a null source yields null.
 */
package com.e1c.chassis.gears.string;

import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Resolver implements IResolver {

    /**
     * Matches "${", one or more characters other than $, { and }, then "}", so "${}" stays
     * untouched and in "${a${b}}" only "${b}" matches.
     */
    private static final Pattern PROPERTY_REFERENCE_PATTERN = Pattern.compile("\\$\\{([^$\\{\\}])+}");

    @Override
    public String resolve(String source) {
        return resolve(source, new PropertiesToMappingAdapter(System.getProperties()));
    }

    @Override
    public String resolve(String source, Map<String, String> properties) {
        return resolve(source, new MapToMappingAdapter(properties));
    }

    @Override
    public String resolve(String source, Properties properties) {
        return resolve(source, new PropertiesToMappingAdapter(properties));
    }

    private String resolve(String source, IMapping mapping) {
        String result = null;
        if (source != null) {
            final StringBuilder builder = new StringBuilder();
            final Matcher matcher = PROPERTY_REFERENCE_PATTERN.matcher(source);
            int start = 0;
            while (matcher.find()) {
                builder.append(source, start, matcher.start());
                // Strips the two-character "${" and the closing "}", so "${a.b}" looks up "a.b".
                final String propertyName = source.substring(matcher.start() + 2, matcher.end() - 1);
                final String propertyValue = mapping.get(propertyName);

                if (propertyValue != null) {
                    builder.append(propertyValue);
                } else {
                    builder.append(matcher.group());
                }
                // Substituted values are not rescanned; with x=1, "a${x}b" becomes "a1b" in one
                // pass.
                start = matcher.end();
            }

            if (start < source.length()) {
                builder.append(source, start, source.length());
            }
            result = builder.toString();
        }
        return result;
    }
}

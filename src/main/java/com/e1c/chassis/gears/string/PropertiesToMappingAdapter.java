/*
 * Exposes Properties as an IMapping through getProperty, which also consults the object's default
 * properties, unlike Map.get.
 */
package com.e1c.chassis.gears.string;

import java.util.Properties;

class PropertiesToMappingAdapter implements IMapping {

    private final Properties adaptee;

    PropertiesToMappingAdapter(Properties adaptee) {
        this.adaptee = adaptee;
    }

    @Override
    public String get(String key) {
        return adaptee.getProperty(key);
    }
}

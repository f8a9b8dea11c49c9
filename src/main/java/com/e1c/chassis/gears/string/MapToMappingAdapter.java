/*
 * Exposes a Map as an IMapping by delegating each lookup to Map.get, so Resolver can read plain
 * maps.
 */
package com.e1c.chassis.gears.string;

import java.util.Map;

class MapToMappingAdapter implements IMapping {

    private final Map<String, String> adaptee;

    MapToMappingAdapter(Map<String, String> adaptee) {
        this.adaptee = adaptee;
    }

    @Override
    public String get(String key) {
        return adaptee.get(key);
    }
}

/*
 * Holds one target object with its properties indexed by name, so callers can list them all or
 * look one up by exact name. Each property reads and writes through to that same target.
 */
package com.e1c.chassis.gears.beans;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class Bean<T> implements IBean<T> {
    private final Map<String, IProperty>    propertyMap = new HashMap<>();
    private final T                         target;

    Bean(T target, Collection<IProperty> properties) {
        this.target = target;

        for (IProperty property : properties) {
            // If two properties share a name, the later one replaces the earlier in the map.
            propertyMap.put(property.getName(), property);
        }
    }

    @Nonnull
    @Override
    public Collection<IProperty> getProperties() {
        return Collections.unmodifiableCollection(propertyMap.values());
    }

    @Nullable
    @Override
    public IProperty getProperty(String name) {
        return propertyMap.get(name);
    }

    @Nonnull
    @Override
    public T getTarget() {
        return target;
    }

}

// Stand-in for authlib's multimap of profile properties.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PropertyMap {
    private final Map<String, List<Property>> values = new LinkedHashMap<>();

    /**
     * Missing key yields immutable List.of(), unlike Guava's writable view.
     */
    public Collection<Property> get(String key) { return values.getOrDefault(key, List.of()); }

    public boolean put(String key, Property property) {
        return values.computeIfAbsent(key, ignored -> new ArrayList<>()).add(property);
    }
}

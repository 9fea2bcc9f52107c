/*
 * Fluent builder over a HashMap: create it, chain put calls, then call getMap. getMap returns the
 * same live map rather than a copy, so later puts still change a map already handed out.
 */
package com.pax.poslink.internal;

import java.util.HashMap;
import java.util.Map;

public final class MapBuilder<K, V> {

    private final Map<K, V> map;

    private MapBuilder(final HashMap<K, V> map) {
        this.map = map;
    }

    public static <K, V> MapBuilder<K, V> create() {
        return new MapBuilder<>(new HashMap<K, V>());
    }

    public final MapBuilder<K, V> put(final K key, final V value) {
        map.put(key, value);
        return this;
    }

    public final Map<K, V> getMap() {
        return map;
    }
}

package com.tencent.ados;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A map kept in insertion order with access by index; a removal shifts the later entries down.
 * keySet, values and entrySet are copies taken when called.
 */
public class IndexedMap<K, V> extends AbstractMap<K, V> {
    /**
     * keys and values stay parallel: index i of one belongs with index i of the other.
     */
    private final List<K> keys = new ArrayList<>();
    private final List<V> values = new ArrayList<>();

    public K keyAt(int index) {
        return keys.get(index);
    }

    public V valueAt(int index) {
        return values.get(index);
    }

    @Override
    public int size() {
        return keys.size();
    }

    @Override
    public boolean containsKey(Object key) {
        return keys.contains(key);
    }

    @Override
    public V get(Object key) {
        // Lookups scan the list, so get, put and remove take time in proportion to the size.
        int index = keys.indexOf(key);
        return index < 0 ? null : values.get(index);
    }

    @Override
    public V put(K key, V value) {
        int index = keys.indexOf(key);
        if (index >= 0) {
            // An existing key keeps its position; only its value changes.
            return values.set(index, value);
        }
        keys.add(key);
        values.add(value);
        return null;
    }

    @Override
    public V remove(Object key) {
        int index = keys.indexOf(key);
        if (index < 0) {
            return null;
        }
        // Both lists drop the same index, so they stay aligned.
        keys.remove(index);
        return values.remove(index);
    }

    @Override
    public void clear() {
        keys.clear();
        values.clear();
    }

    @Override
    public Set<K> keySet() {
        return new LinkedHashSet<>(keys);
    }

    @Override
    public Collection<V> values() {
        return new ArrayList<>(values);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        Set<Entry<K, V>> entries = new LinkedHashSet<>();
        for (int i = 0; i < keys.size(); i++) {
            // Immutable entries: setValue throws, so values change only through put.
            entries.add(new SimpleImmutableEntry<>(keys.get(i), values.get(i)));
        }
        return entries;
    }
}

// Stand-in for the IDE platform's MultiMap (not the platform): a map from a key to a collection of values.
package com.intellij.util.containers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MultiMap<K, V> {
  private final Map<K, Collection<V>> map = new LinkedHashMap<>();

  public void putValue(K key, V value) {
    map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
  }

  public void putValues(K key, Collection<? extends V> values) {
    map.computeIfAbsent(key, k -> new ArrayList<>()).addAll(values);
  }

  public Collection<V> put(K key, Collection<? extends V> values) {
    return map.put(key, new ArrayList<>(values));
  }

  public Collection<V> get(K key) {
    Collection<V> values = map.get(key);
    return values == null ? Collections.emptyList() : values;
  }

  public Set<K> keySet() {
    return map.keySet();
  }

  public Set<Map.Entry<K, Collection<V>>> entrySet() {
    return map.entrySet();
  }

  public void clear() {
    map.clear();
  }

  public boolean isEmpty() {
    return map.isEmpty();
  }
}

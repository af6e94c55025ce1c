/*
 * Namespaced key-value cache with typed get, put, compare-and-set and single-key invalidation.
 */
package com.obtalor.api.service;

import java.util.Optional;

public interface CacheService {
    <K, V> void put(String namespace, K key, V value);

    <K, V> Optional<V> get(String namespace, K key);

    <K, V> boolean compareAndSet(String namespace, K key, V expect, V update);

    void invalidate(String namespace, Object key);
}

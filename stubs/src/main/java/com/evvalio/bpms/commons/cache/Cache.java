package com.evvalio.bpms.commons.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's cache: a map in memory, filled by load() when CacheManager creates it, whose
 * entries expire after the profile's time to live.
 */
public abstract class Cache<K, V> {
    private final CachePluginProfile profile;
    private final Map<K, V> values = new ConcurrentHashMap<>();
    private final Map<K, Long> stored = new ConcurrentHashMap<>();

    protected Cache(CachePluginProfile profile) {
        this.profile = profile;
    }

    protected abstract void load();

    public V get(K key) {
        if (key == null) return null;
        Long at = stored.get(key);
        long ttl = profile == null ? 0 : profile.getTimeToLiveSeconds();
        if (at != null && ttl > 0 && System.currentTimeMillis() - at > ttl * 1000) remove(key);
        return values.get(key);
    }

    /** Keeps the value (a null key or value is not kept). */
    public void put(K key, V value) {
        if (key == null || value == null) return;
        values.put(key, value);
        stored.put(key, System.currentTimeMillis());
    }

    public void remove(K key) {
        if (key == null) return;
        values.remove(key);
        stored.remove(key);
    }

    public int size() {
        return values.size();
    }
}

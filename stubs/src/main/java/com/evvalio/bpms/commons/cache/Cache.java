package com.evvalio.bpms.commons.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's app cache: entries kept in memory; an entry older than the profile's
 * time to live (when one is set) is gone. The host creates the cache from its registered profile and calls load().
 */
public abstract class Cache<K, V> {
    private final CachePluginProfile profile;
    private final Map<K, Object[]> entries = new ConcurrentHashMap<>();

    protected Cache(CachePluginProfile profile) {
        this.profile = profile;
    }

    protected abstract void load();

    public void put(K key, V value) {
        entries.put(key, new Object[] {value, System.currentTimeMillis()});
    }

    @SuppressWarnings("unchecked")
    public V get(K key) {
        Object[] e = entries.get(key);
        if (e == null) return null;
        long ttl = profile == null ? 0 : profile.getTimeToLiveSeconds();
        if (ttl > 0 && System.currentTimeMillis() - (Long) e[1] > ttl * 1000) {
            entries.remove(key);
            return null;
        }
        return (V) e[0];
    }

    public void remove(K key) {
        entries.remove(key);
    }

    public int size() {
        return entries.size();
    }
}

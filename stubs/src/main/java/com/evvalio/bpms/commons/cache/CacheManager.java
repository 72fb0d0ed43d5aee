package com.evvalio.bpms.commons.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import stubs.Host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host platform's cache registry: one cache per CachePluginProfile that an app registered. */
public final class CacheManager {
    private static final Map<Class<?>, Cache<?, ?>> CACHES = new ConcurrentHashMap<>();

    private CacheManager() {
    }

    public static Cache<?, ?> getCache(Class<?> cacheClass) {
        return CACHES.computeIfAbsent(cacheClass, c -> {
            for (CachePluginProfile p : Host.profiles(CachePluginProfile.class)) {
                if (p.getCacheClass() == c) {
                    try {
                        Cache<?, ?> cache = (Cache<?, ?>) c.getConstructor(CachePluginProfile.class).newInstance(p);
                        cache.load();
                        return cache;
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("cache " + c.getName() + ": " + e, e);
                    }
                }
            }
            throw new IllegalStateException("no cache plug-in profile registered for " + c.getName());
        });
    }
}

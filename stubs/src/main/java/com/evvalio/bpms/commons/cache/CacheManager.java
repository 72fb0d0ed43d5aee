package com.evvalio.bpms.commons.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import stubs.Host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's cache manager: makes each cache that an app registered with a CachePluginProfile
 * once (by its class), fills it with load(), and answers it by class or class name; null for a cache no app registered.
 */
public final class CacheManager {
    private static final Map<String, Cache<?, ?>> CACHES = new ConcurrentHashMap<>();

    private CacheManager() {
    }

    @SuppressWarnings("rawtypes")
    public static Cache getCache(Class<?> cacheClass) {
        return getCache(cacheClass.getName());
    }

    @SuppressWarnings("rawtypes")
    public static synchronized Cache getCache(String className) {
        Cache<?, ?> c = CACHES.get(className);
        if (c != null) return c;
        for (CachePluginProfile p : Host.profiles(CachePluginProfile.class)) {
            if (p.getCacheClass().getName().equals(className)) {
                try {
                    c = (Cache<?, ?>) p.getCacheClass().getDeclaredConstructor(CachePluginProfile.class).newInstance(p);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cache " + className + ": " + e, e);
                }
                CACHES.put(className, c);
                c.load();
                return c;
            }
        }
        return null;
    }
}

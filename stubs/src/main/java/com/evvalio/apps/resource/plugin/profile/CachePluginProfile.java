package com.evvalio.apps.resource.plugin.profile;

/** Stand-in for the host platform's cache profile: the cache class an app registers and how long entries live. */
public class CachePluginProfile extends AWSPluginProfile {
    private final Class<?> cacheClass;
    private long timeToLiveSeconds;

    public CachePluginProfile(Class<?> cacheClass) {
        this.cacheClass = cacheClass;
    }

    /** Entries expire this many seconds after they are put (0: never). */
    public CachePluginProfile timeToLiveSeconds(long seconds) {
        this.timeToLiveSeconds = seconds;
        return this;
    }

    public Class<?> getCacheClass() {
        return cacheClass;
    }

    public long getTimeToLiveSeconds() {
        return timeToLiveSeconds;
    }
}

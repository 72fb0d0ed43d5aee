package com.evvalio.apps.resource.plugin.profile;

/** Stand-in for the host platform's cache plug-in profile: the app's Cache class and how long its entries live. */
public class CachePluginProfile extends AWSPluginProfile {
    private final Class<?> cacheClass;
    private long timeToLiveSeconds;

    public CachePluginProfile(Class<?> cacheClass) {
        this.cacheClass = cacheClass;
    }

    public Class<?> getCacheClass() {
        return cacheClass;
    }

    public CachePluginProfile timeToLiveSeconds(long seconds) {
        this.timeToLiveSeconds = seconds;
        return this;
    }

    public long getTimeToLiveSeconds() {
        return timeToLiveSeconds;
    }
}

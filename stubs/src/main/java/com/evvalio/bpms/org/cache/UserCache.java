package com.evvalio.bpms.org.cache;

/** Stand-in for the host platform's cache of users: the stand-in reads the org tables directly, so there is nothing to reload. */
public final class UserCache {
    private static final UserCache CACHE = new UserCache();

    private UserCache() {
    }

    public static UserCache getCache() {
        return CACHE;
    }

    public void reload() {
    }
}

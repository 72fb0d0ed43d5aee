package com.evvalio.bpms.org.cache;

/**
 * Stand-in for the host platform's org cache. The org caches of the stand-in read the org tables on every call,
 * so reloading has nothing to refresh; it only counts the reloads.
 */
public final class OrgCache {
    private static final Reloadable CACHE = new Reloadable();

    private OrgCache() {
    }

    public static void reloadOrgCahce() {
        CACHE.reload();
    }

    /** A cache that can be told to reload. */
    public static class Reloadable {
        private int reloads;

        public synchronized void reload() {
            reloads++;
        }
    }
}

package com.evvalio.bpms.org.cache;

/** Stand-in for the host platform's cache of departments: the stand-in reads the org tables directly, so there is nothing to reload. */
public final class DepartmentCache {
    private static final DepartmentCache CACHE = new DepartmentCache();

    private DepartmentCache() {
    }

    public static DepartmentCache getCache() {
        return CACHE;
    }

    public void reload() {
    }
}

package com.evvalio.apps.coe.pal.pal.output.extend;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host platform's report-output apps: process (pr), form (bd) and regulation (zd) manuals. */
public final class OutputAppManager {
    public static final String PR = "com.evvalio.apps.coe.pal.output.pr";
    public static final String BD = "com.jalmevik.user.apps.coe.pal.output.bd";
    public static final String ZD = "com.jalmevik.user.apps.coe.pal.output.zd";
    private static final Map<String, OutputAppProfile> PROFILES = new LinkedHashMap<>();
    static {
        PROFILES.put(PR, new OutputAppProfile(PR, "流程手册"));
        PROFILES.put(BD, new OutputAppProfile(BD, "表单手册"));
        PROFILES.put(ZD, new OutputAppProfile(ZD, "制度手册"));
    }

    private OutputAppManager() {
    }

    public static OutputAppProfile getProfile(String profileId) {
        return profileId == null ? null : PROFILES.get(profileId);
    }
}

package com.evvalio.bpms.server.fs.dc;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's file-repository registry: the profile an app registered under the name,
 * or (for the host's own apps, whose profiles are not here) a repository of that name.
 */
public final class DCProfileManager {
    private static final Map<String, DCPluginProfile> PROFILES = new ConcurrentHashMap<>();

    private DCProfileManager() {
    }

    public static DCPluginProfile getDCProfile(String appId, String repositoryName) {
        for (DCPluginProfile p : stubs.Host.profiles(DCPluginProfile.class)) {
            if (p.getAppId().equals(appId) && p.getRepositoryName().equals(repositoryName)) return p;
        }
        return PROFILES.computeIfAbsent(appId + "/" + repositoryName, k -> {
            DCPluginProfile p = new DCPluginProfile(repositoryName, repositoryName);
            p.setAppId(appId);
            return p;
        });
    }
}

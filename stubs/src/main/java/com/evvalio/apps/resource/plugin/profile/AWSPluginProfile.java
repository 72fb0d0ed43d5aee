package com.evvalio.apps.resource.plugin.profile;

/** Stand-in for the host platform's plug-in profile: what an app registers (formula, ASLP, OAuth, event, cache...). */
public abstract class AWSPluginProfile {
    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}

package com.evvalio.apps.resource.plugin.profile;

/** Stand-in for the host platform's OAuth profile: served at /r/or?cmd=... under its name. */
public class OauthPluginProfile extends AWSPluginProfile {
    private final String name;
    private final String className;

    public OauthPluginProfile(String name, String className, String desc) {
        this.name = name;
        this.className = className;
    }

    public String getName() { return name; }
    public String getClassName() { return className; }
}

package com.evvalio.apps.resource.plugin.profile;

/** Stand-in for the host platform's process-public event profile: a ProcessPubicListener class and its title. */
public class ProcessPublicEventPluginProfile extends AWSPluginProfile {
    private final String className;

    public ProcessPublicEventPluginProfile(String className, String desc) {
        this.className = className;
    }

    public String getClassName() { return className; }
}

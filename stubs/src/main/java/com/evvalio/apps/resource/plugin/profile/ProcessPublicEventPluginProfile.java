package com.evvalio.apps.resource.plugin.profile;

/** Stand-in for the host platform's process-public event profile: a ProcessPubicListener class and its title. */
public class ProcessPublicEventPluginProfile extends AWSPluginProfile {
    private final String className;
    private final String desc;

    public ProcessPublicEventPluginProfile(String className, String desc) {
        this.className = className;
        this.desc = desc;
    }

    public String getClassName() { return className; }
    public String getDesc() { return desc; }
}

package com.evvalio.apps.resource.plugin.profile;

/** Stand-in for the host platform's file repository (DC) profile: a named folder of an app's files. */
public class DCPluginProfile extends AWSPluginProfile {
    private final String repositoryName;
    private final String desc;

    public DCPluginProfile(String repositoryName, String desc) {
        this.repositoryName = repositoryName;
        this.desc = desc;
    }

    public String getRepositoryName() { return repositoryName; }
    public String getDesc() { return desc; }
}

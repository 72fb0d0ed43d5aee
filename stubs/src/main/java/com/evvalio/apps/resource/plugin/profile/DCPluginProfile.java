package com.evvalio.apps.resource.plugin.profile;

/** Stand-in for the host platform's file repository (DC) profile: a named folder of an app's files. */
public class DCPluginProfile extends AWSPluginProfile {
    private final String repositoryName;

    public DCPluginProfile(String repositoryName, String desc) {
        this.repositoryName = repositoryName;
    }

    public String getRepositoryName() { return repositoryName; }
}

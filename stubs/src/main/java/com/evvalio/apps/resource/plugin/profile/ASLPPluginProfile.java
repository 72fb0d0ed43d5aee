package com.evvalio.apps.resource.plugin.profile;

/** Stand-in for the host platform's ASLP profile: aslp://APPID/NAME is served by the class. */
public class ASLPPluginProfile extends AWSPluginProfile {
    private final String name;
    private final String className;

    public ASLPPluginProfile(String name, String className, String desc, HttpASLP httpASLP) {
        this.name = name;
        this.className = className;
    }

    public String getName() { return name; }
    public String getClassName() { return className; }
}

package com.evvalio.apps.resource.plugin.profile;

/** Stand-in for the host platform's ASLP profile: aslp://APPID/NAME is served by the class. */
public class ASLPPluginProfile extends AWSPluginProfile {
    private final String name;
    private final String className;
    private final String desc;
    private final HttpASLP httpASLP;

    public ASLPPluginProfile(String name, String className, String desc, HttpASLP httpASLP) {
        this.name = name;
        this.className = className;
        this.desc = desc;
        this.httpASLP = httpASLP;
    }

    public String getName() { return name; }
    public String getClassName() { return className; }
    public String getDesc() { return desc; }
    public HttpASLP getHttpASLP() { return httpASLP; }
}

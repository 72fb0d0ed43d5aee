package com.evvalio.bpms.bpmn.engine.listener;

/** Stand-in for the host platform's listener descriptions (description, provider, version). */
public abstract class ListenerBase {
    private String description = "";
    private String provider = "";
    private String version = "";

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getProvider() { return provider; }
    public void setProvider(String provider) { this.provider = provider; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }

    public void info(String msg) {
        System.out.println("[" + getClass().getSimpleName() + "] " + msg);
    }
}

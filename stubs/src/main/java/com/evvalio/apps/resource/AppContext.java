package com.evvalio.apps.resource;

/** Stand-in for the host platform's app context: an installed app, named by its id. */
public class AppContext {
    private final String id;

    public AppContext(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return id.substring(id.lastIndexOf('.') + 1);
    }

    public String getNameI18N() {
        return getName();
    }
}

package com.evvalio.apps.coe.pal.pal.output.extend;

import com.evvalio.apps.resource.AppContext;

/** Stand-in for the host platform's report-output app profile: the output app (its id is the profile id). */
public class OutputAppProfile {
    private final String id;
    private final String name;

    public OutputAppProfile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }
    public String getName() { return name; }

    public AppContext getAppContext() {
        return new AppContext(id);
    }
}

package com.evvalio.bpms.bpmn.engine.core.delegate;

/** Stand-in for the host platform's simulated next step of a task: the activity it would reach. */
public class SimulationPath {
    private final String id;
    private final String name;
    private final String type;

    public SimulationPath(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getType() { return type; }
}

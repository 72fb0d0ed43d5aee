package com.evvalio.bpms.schedule.model;

/** Stand-in for the host platform's scheduled-job model: the job's id, class and user parameter. */
public class AWSScheduleModel {
    private final String id;
    private final String className;
    private final String userParam;

    public AWSScheduleModel(String id, String className, String userParam) {
        this.id = id;
        this.className = className;
        this.userParam = userParam;
    }

    public String getId() { return id; }
    public String getClassName() { return className; }
    public String getUserParam() { return userParam; }
}

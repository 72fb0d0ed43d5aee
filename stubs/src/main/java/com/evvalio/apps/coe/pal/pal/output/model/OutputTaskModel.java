package com.evvalio.apps.coe.pal.pal.output.model;

import com.evvalio.bpms.commons.database.RowMap;

/** Stand-in for the host platform's report-output task: a row of APP_ACT_COE_PAL_OUTPUTTASK. */
public class OutputTaskModel {
    private String id;
    private String wsId;
    private String profileId;
    private String taskName;
    private String userId;
    private String teamId;
    private String plIds;

    public OutputTaskModel() {
    }

    public OutputTaskModel(RowMap r) {
        id = r.getString("ID");
        wsId = r.getString("WSID");
        profileId = r.getString("PROFILEID");
        taskName = r.getString("TASKNAME");
        userId = r.getString("USERID");
        teamId = r.getString("TEAMID");
        plIds = r.getString("PLIDS");
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getWsId() { return wsId; }
    public void setWsId(String wsId) { this.wsId = wsId; }
    public String getProfileId() { return profileId; }
    public void setProfileId(String profileId) { this.profileId = profileId; }
    public String getTaskName() { return taskName; }
    public void setTaskName(String taskName) { this.taskName = taskName; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getTeamId() { return teamId; }
    public void setTeamId(String teamId) { this.teamId = teamId; }
    /** The repository models of the report, comma-separated. */
    public String getPlIds() { return plIds; }
    public void setPlIds(String plIds) { this.plIds = plIds; }
}

package com.evvalio.apps.coe.pal.pal.manage.publish.model;

import java.sql.Timestamp;

/** Stand-in for the host platform's publish record: a row of APP_ACT_COE_PAL_PUBLISH. */
public class PublishHistoryModel {
    private String id;
    private String wsId;
    private String teamId;
    private String userId;
    private String auditorId;
    private String processInstId;
    private Timestamp publishDate;
    private String publishDesc;
    private Integer publishNew;
    private Integer publishChange;
    private Integer publishStop;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getWsId() { return wsId; }
    public void setWsId(String wsId) { this.wsId = wsId; }
    public String getTeamId() { return teamId; }
    public void setTeamId(String teamId) { this.teamId = teamId; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getAuditorId() { return auditorId; }
    public void setAuditorId(String auditorId) { this.auditorId = auditorId; }
    public String getProcessInstId() { return processInstId; }
    public void setProcessInstId(String processInstId) { this.processInstId = processInstId; }
    public Timestamp getPublishDate() { return publishDate; }
    public void setPublishDate(Object publishDate) { this.publishDate = stubs.Db.timestamp(publishDate); }
    public String getPublishDesc() { return publishDesc; }
    public void setPublishDesc(String publishDesc) { this.publishDesc = publishDesc; }
    public Integer getPublishNew() { return publishNew; }
    public void setPublishNew(Integer publishNew) { this.publishNew = publishNew; }
    public Integer getPublishChange() { return publishChange; }
    public void setPublishChange(Integer publishChange) { this.publishChange = publishChange; }
    public Integer getPublishStop() { return publishStop; }
    public void setPublishStop(Integer publishStop) { this.publishStop = publishStop; }
}

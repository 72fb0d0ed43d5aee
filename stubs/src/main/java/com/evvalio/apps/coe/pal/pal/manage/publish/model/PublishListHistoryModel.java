package com.evvalio.apps.coe.pal.pal.manage.publish.model;

import java.sql.Timestamp;

/** Stand-in for the host platform's published-model entry: a row of APP_ACT_COE_PAL_PUBLISH_LIST (action new / change / stop). */
public class PublishListHistoryModel {
    private String id;
    private String palRepositoryId;
    private String actionType;
    private String publishDesc;
    private String taskId;
    private Timestamp publishDate;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getPalRepositoryId() { return palRepositoryId; }
    public void setPalRepositoryId(String palRepositoryId) { this.palRepositoryId = palRepositoryId; }
    public String getActionType() { return actionType; }
    public void setActionType(String actionType) { this.actionType = actionType; }
    public String getPublishDesc() { return publishDesc; }
    public void setPublishDesc(String publishDesc) { this.publishDesc = publishDesc; }
    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public Timestamp getPublishDate() { return publishDate; }
    public void setPublishDate(Object publishDate) { this.publishDate = stubs.Db.timestamp(publishDate); }
}

package com.evvalio.apps.coe.pal.pal.repository.model;

import java.sql.Timestamp;

/** Stand-in for the host platform's process-asset repository model (a row of APP_ACT_COE_PAL_REPOSITORY). */
public interface PALRepositoryModel {
    String getId();
    String getWsId();
    String getName();
    String getParentId();
    String getVersionId();
    double getVersion();
    String getMethodId();
    String getMethodCategory();
    Integer getLevel();
    Integer getOrderIndex();
    String getPlRid();
    boolean isPublish();
    boolean isStop();
    boolean isApproval();
    boolean isUse();
    Timestamp getCreateDate();
    String getCreateUser();
    Timestamp getModifyDate();
    String getModifyUser();
    Long getViewCount();
    String getExt2();
}

package com.evvalio.bpms.commons.formfile.model.delegate;

import java.sql.Timestamp;

/** Stand-in for the host platform's form attachment (a row of WFC_FORMFILES). */
public interface FormFile {
    String getId();
    String getAppId();
    String getProcessInstId();
    String getTaskInstId();
    String getBoId();
    String getBoName();
    String getBoItemName();
    String getFileName();
    long getFileSize();
    String getCreateUser();
    Timestamp getCreateDate();
    int getOrderIndex();
}

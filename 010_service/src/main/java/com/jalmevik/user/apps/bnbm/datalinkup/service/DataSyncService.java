/*
 * Declares the data-sync contract, with no implementation, whose methods take BO configuration
 * lists, table names and start/end Date pairs. It fixes no order of calls and holds no shared
 * state.
 */
package com.jalmevik.user.apps.bnbm.datalinkup.service;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.jalmevik.user.apps.bnbm.datalinkup.entity.DateRange;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public interface DataSyncService {

    /**
     * Returns the concrete ArrayList type rather than List, so every implementation must build and
     * return an ArrayList of DateRange values.
     */
    ArrayList<DateRange> syncDataByConfigs(List<BO> configs);

    DateRange processMainConfig(BO mainConfig);

    String getTargetTimeField(List<BO> configs, String timeField);

    void deleteTargetData(String targetTable, String targetTimeField, Date startTimeObj, Date endTimeObj);

    void deleteAllTargetData(String targetTable);

    void querySourceData(String sourceTable, String targetTable, String timeField,
                              Date startTimeObj, Date endTimeObj, String sqlSchemaCode,
                              List<BO> configs, String modelCode, String orderByField);

    void sumBkTable(List<BO> configs);

    void summarizeScopeData(String targetTable, Date startTimeObj, Date endTimeObj, String source, String groupField);

    int processAndInsertData(List<RowMap> sourceDatas, List<BO> configs, String targetTable);

    /**
     * Produces one BO from one RowMap given the config list; the interface does not require
     * processAndInsertData to call it.
     */
    BO convertFields(RowMap sourceData, List<BO> configs);

    void summarizeScopeDataYs(String targetTable, Date startTimeObj, Date endTimeObj, String mainTable, String subTable);
}

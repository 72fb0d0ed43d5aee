package com.evvalio.sdk.local.api;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.model.AWSScheduleModel;
import com.evvalio.bpms.util.DBSql;
import org.quartz.JobExecutionContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's job API: a job's parameter is the one the console ran it with; the scheduled
 * jobs (SYS_SCHEDULE) by group (app id) and job id.
 */
public class JobAPI {
    public static final String PARAMETER = "jobParameter";

    public String getJobParameter(JobExecutionContext ctx) {
        Object v = ctx.getMergedJobDataMap().get(PARAMETER);
        return v == null ? "" : v.toString();
    }

    public Map<String, Map<String, AWSScheduleModel>> getList() {
        Map<String, Map<String, AWSScheduleModel>> out = new LinkedHashMap<>();
        for (RowMap r : DBSql.getMaps("SELECT * FROM SYS_SCHEDULE ORDER BY GROUPNAME, ID")) {
            out.computeIfAbsent(r.getString("GROUPNAME"), k -> new LinkedHashMap<>()).put(r.getString("ID"), new AWSScheduleModel(r));
        }
        return out;
    }
}

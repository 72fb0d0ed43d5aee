package com.evvalio.sdk.local.api;

import com.evvalio.bpms.schedule.model.AWSScheduleModel;
import org.quartz.JobExecutionContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host platform's job API: a job's parameter is the one the console ran it with. */
public class JobAPI {
    public static final String PARAMETER = "jobParameter";
    /** The jobs the console has run: group, then job id (the class name), then the job with its user parameter. */
    private static final Map<String, Map<String, AWSScheduleModel>> JOBS = new ConcurrentHashMap<>();

    public static void schedule(String className, String userParam) {
        JOBS.computeIfAbsent("console", k -> new ConcurrentHashMap<>()).put(className, new AWSScheduleModel(className, className, userParam));
    }

    public Map<String, Map<String, AWSScheduleModel>> getList() {
        return JOBS;
    }

    public String getJobParameter(JobExecutionContext ctx) {
        Object v = ctx.getMergedJobDataMap().get(PARAMETER);
        return v == null ? "" : v.toString();
    }
}

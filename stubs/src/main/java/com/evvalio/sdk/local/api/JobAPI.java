package com.evvalio.sdk.local.api;

import org.quartz.JobExecutionContext;

/** Stand-in for the host platform's job API: a job's parameter is the one the console ran it with. */
public class JobAPI {
    public static final String PARAMETER = "jobParameter";

    public String getJobParameter(JobExecutionContext ctx) {
        Object v = ctx.getMergedJobDataMap().get(PARAMETER);
        return v == null ? "" : v.toString();
    }
}

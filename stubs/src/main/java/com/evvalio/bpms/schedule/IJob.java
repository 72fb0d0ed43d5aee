package com.evvalio.bpms.schedule;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/** Stand-in for the host platform's scheduled job: a quartz Job that the host console can run by class name. */
public interface IJob extends Job {
    @Override
    void execute(JobExecutionContext ctx) throws JobExecutionException;
}

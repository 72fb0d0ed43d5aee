/*
 * Scheduled job that copies a fixed local .doc file into the storage location that
 * WpsWeb.getFileDCContext resolves for a fixed file id, prints the resulting path, then deletes
 * the stored copy and prints whether that succeeded.
 */
package com.jalmevik.user.apps.yiliwps.job;

import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.yiliwps.web.WpsWeb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class TestJob implements IJob {

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        try {
            String fileName = "测试文件合并_1.0 (7) (1).doc";
            String fileId = "f1db4318-3922-43e1-a394-34783e24480c";
            File file = new File("C:\\Users\\admin\\Downloads\\1726212490865.doc");
            FileInputStream fileInputStream = new FileInputStream(file);
            // WpsWeb is created without a user context here.
            WpsWeb wpsWeb = new WpsWeb();
            DCContext sourceDc = wpsWeb.getFileDCContext(fileId);
            SDK.getDCAPI().write(fileInputStream,sourceDc);
            System.out.println("sourceDc.getFilePath() = " + sourceDc.getFilePath());
            System.out.println("sourceDc.delete() = " + sourceDc.delete());
        } catch (FileNotFoundException e) {
            // execute may only throw JobExecutionException as a checked exception, so a missing
            // file is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}

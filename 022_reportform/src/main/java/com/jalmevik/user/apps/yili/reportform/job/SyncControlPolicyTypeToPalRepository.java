/*
 * Scheduled job, kept from running concurrently by its annotation, that recomputes EXT3 for every
 * 'control.policy' repository record from that record's stored diagram definition. It first blanks
 * EXT3 for all such records. It then reloads them and scans each definition's elements, setting
 * EXT3 to 'regulation' or 'I/O_L4' when an element carries that name. The update counts are
 * printed with the elapsed seconds.
 */
package com.jalmevik.user.apps.yili.reportform.job;

import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 *
 * 同步制度类型至存储库
 *
 */
@DisallowConcurrentExecution
public class SyncControlPolicyTypeToPalRepository implements IJob {

    @Override
    public void execute(JobExecutionContext jobexecutioncontext) throws JobExecutionException {
        // After this reset, records whose definition has neither element name stay blank, and the
        // EXT3 values read below are already blank.
        DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT3 = '' WHERE PLMETHODID='control.policy'");
        int regulationNum = 0;
        int L4Num = 0;
        SDK.getLogAPI().consoleInfo("同步制度文件的类型");
        long startTime = System.currentTimeMillis();
        Date now = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startText = dateFormat.format(now);
        SDK.getLogAPI().consoleInfo("开始时间" + startText);
        String sql = "SELECT ID,PLMETHODID,EXT3 FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLMETHODID='control.policy'";
        // EXT3 is read once per row and not refreshed after an update in the loop. Each matching
        // element therefore issues its own update, and if both names occur, the value from the
        // later key in iteration order remains.
        List<RowMap> fileRows = DBSql.getMaps(sql, new Object[0]);
        for (RowMap fileRow : fileRows) {

            // Exceptions are discarded per record, so a missing definition or bad JSON skips only
            // that record.
            try {
                String plId = fileRow.getString("ID");
                // A null model means no definition is stored, and the record keeps its blank EXT3.
                BaseModel defineModel = CoeDesignerAPIManager.getInstance().getDefinition(plId, 0);
                if (defineModel != null) {
                    String definitionText = defineModel.getDefinition();
                    JSONObject definition = JSONObject.parseObject(definitionText);
                    JSONObject elements = definition.getJSONObject("elements");
                    for (String key : elements.keySet()) {
                        JSONObject element = elements.getJSONObject(key);
                        String name = element.getString("name");
                        if ("regulation".equals(name) && !"regulation".equals(fileRow.getString("EXT3"))) {
                            regulationNum += DBSql
                                    .update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT3 = 'regulation' WHERE ID = ?",
                                            new Object[] { plId });
                        } else if ("I/O_L4".equals(name) && !"I/O_L4".equals(fileRow.getString("EXT3"))) {
                            L4Num += DBSql
                                    .update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT3 = 'I/O_L4' WHERE ID = ?",
                                            new Object[] { plId });
                        }

                    }

                }
            } catch (Exception e) {

            }

        }


        long endTime = System.currentTimeMillis();
        long time = (endTime - startTime);


        // The elapsed time is whole seconds by integer division, e.g. 2500 ms prints 2.
        System.err.println("同步制度文件类型完成，同步制度文件：" + regulationNum + "个，同步操作指导：" + L4Num + "个" + "用时" + time / 1000
                + "秒");

    }

}

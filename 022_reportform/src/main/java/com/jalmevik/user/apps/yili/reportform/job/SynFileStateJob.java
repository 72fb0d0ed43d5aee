/*
 * Scheduled job that walks every repository record of one fixed workspace and refreshes two
 * columns on each. EXT6 receives the comma-joined ids from the record's issuing-department
 * attribute. EXT5 receives a version flag: '1' for the highest-PLVER published record among
 * records sharing its PLVERSIONID, '0' for the others in such a group, and '0' for any stopped
 * record. Both refreshes happen in one pass per record, and the summed update counts are printed
 * with the elapsed seconds at the end.
 */
package com.jalmevik.user.apps.yili.reportform.job;

import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.yili.reportform.util.RepositoryAttribute;

import java.util.List;
import java.util.Map;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SynFileStateJob implements IJob {

    @Override
    public void execute(JobExecutionContext jobexecutioncontext) throws JobExecutionException {
        int stateCount = 0;
        int deptCount = 0;

        long start = System.currentTimeMillis();
        System.err.println("刷新版本标识ID开始==========>");
        // 获取存储库流程信息
        List<PALRepositoryModel> palRepositoryModels = CoeProcessLevelDaoFacotory.createCoeProcessLevel()
                .getAllCoeProcessLevelByWsId("7d3ca852-a0bd-42e6-80b1-3dcea6f55083");

        for (PALRepositoryModel palRepositoryModel : palRepositoryModels) {
            // 刷新发布部门****************************************************************
            String id = palRepositoryModel.getId();
            // Exceptions from the department refresh are discarded, so a failure here still lets
            // the version refresh below run for the same record.
            try {
                // 通过文件ID获取制度存储库主数据属性数据
                Map<String, JSONObject> repositoryAttributes = new RepositoryAttribute().queryRepositoryAttributeById(id);
                if (null != repositoryAttributes && !repositoryAttributes.isEmpty()) {
                    String deptId = "";
                    //发布部门
                    JSONObject issuingDepartment = repositoryAttributes.get("Issuing_department");
                    if (null != issuingDepartment && !issuingDepartment.equals("")) {
                        // Items are concatenated with a trailing comma, e.g.
                        // [{"id":"a"},{"id":"b"}] builds "a,b," and the trim below leaves "a,b".
                        JSONArray pubDeptArray = issuingDepartment.getJSONArray("value");
                        SDK.getLogAPI().consoleInfo(issuingDepartment.toString());
                        if (null != pubDeptArray && !pubDeptArray.isEmpty()) {
                            for (Object deptItem : pubDeptArray) {
                                // Each item is re-parsed from its string form, so items arrive as
                                // plain JSONObject instances whichever element type the array
                                // holds.
                                JSONObject pubDeptJson = JSONObject.parseObject(String.valueOf(deptItem));
                                deptId += pubDeptJson.getString("id") + ",";
                            }

                            // 去除最后一个字符
                            deptId = deptId.substring(0, deptId.length() - 1);
                            // The joined ids are bound as a string and wrapped with TO_CLOB; the
                            // affected-row count adds to deptCount.
                            deptCount += DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT6 = TO_CLOB(?) WHERE ID = ?", new Object[] { deptId, id });
                        }
                    }
                }
            } catch (Exception e) {

            }

            // 刷新版本标识****************************************************************
            String plVersionId = palRepositoryModel.getVersionId();

            String selectByVersionSql = "SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLVERSIONID = ?";
            List<RowMap> maps = DBSql.getMaps(selectByVersionSql, new Object[] { plVersionId });

            // Records that are alone in their version group are skipped here, so their EXT5 is
            // left as it was unless the stop check below applies.
            if (maps.size() > 1) {
                // The inner query orders the group's published records by PLVER descending, and
                // ROWNUM<2 keeps only the first, i.e. the newest published one.
                String selectPublishedSql = "SELECT ID FROM (SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLVERSIONID = ?"
                        + " AND ISPUBLISH ='1'  ORDER BY PLVER DESC ) WHERE ROWNUM<2";
                String palId = DBSql.getString(selectPublishedSql, new Object[] { plVersionId });

                // If the group has no published record, EXT5 is not touched for this record.
                if (UtilString.isNotEmpty(palId)) {
                    if (!id.equals(palId)) {
                        stateCount += DBSql.update(
                                "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT5 = '0' WHERE ID = ?", new Object[] { id });
                    } else {
                        stateCount += DBSql.update(
                                "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT5 = '1' WHERE ID = ?", new Object[] { id });
                    }
                }
            }

            // 已终止的文件版本标识置为0
            if (palRepositoryModel.isStop()) {
                // This runs after the version step, so a stopped record that was just flagged '1'
                // ends up as '0'.
                stateCount += DBSql.update(
                        "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT5 = '0' WHERE ID = ?", new Object[] { id });
            }
        }

        long end = System.currentTimeMillis();

        // Integer division truncates, so 1999 ms prints as 1 second.
        System.err.println("刷新版本标识ID结束==========>本次处理数据：" + stateCount + "条，用时：" + (end - start) / 1000 + "秒");
        // The start and end times are shared with the line above because both refreshes run in the
        // same loop.
        System.err.println("同步发布部门结束==========>本次处理数据：" + deptCount + "条，用时：" + (end - start) / 1000 + "秒");
    }

}

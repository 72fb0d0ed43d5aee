/*
 * Marks the models listed in BO_EU_PAL_NULL_FILE as unpublished and registers them again as null
 * models. Each FRAMEWORK value read from that table is used as a model name to find a repository
 * ID, and the cached model fills two BOs. For models classed as form, policy or process, the
 * repository row's ISPUBLISH is set to 0 and its PUBLISHDATE cleared. bo is inserted into
 * BO_EU__PAL_NULL_L, matching BO_EU_PAL_FILE1 rows get FILESTATE 0, and bo2 goes into
 * BO_EU_PAL_FILE_NULL_L only when such rows existed.
 */
package com.jalmevik.user.apps.app.job;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

//将BO_EU_PAL_NULL_FILE中登记的模型改为未发布，并重新登记到空模型表
public class CreateOutputReportJob3 implements IJob {
    @SuppressWarnings("ALL")
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {


        int updateNum = 0;
        int createNum = 0;

        // BO_EU_PAL_FILE_NULL_L is not cleared, so its earlier rows stay and this run appends to
        // them.
        String sqls = "DELETE FROM BO_EU__PAL_NULL_L";
        DBSql.update(sqls);




        // The FRAMEWORK column is matched against repository PLNAME below, so its values act as
        // model names here, not parent names.
        String sql = "select FRAMEWORK from BO_EU_PAL_NULL_FILE ";
        List<RowMap> maps = DBSql.getMaps(sql, new Object[0]);
        for (RowMap rowMap : maps) {
            String name = rowMap.getString("FRAMEWORK");
            String sqss = "SELECT ID FROM App_Act_Coe_Pal_Repository WHERE PLNAME = ?";
            String id = DBSql.getString(sqss, new Object[]{name});
            // When the cache holds no model for the looked-up ID, the name is skipped and nothing
            // is changed for it.
            PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
            if (model != null) {
                BO bo = new BO();
                BO bo2 = new BO();
                bo.set("PLNAME",model.getName());
                bo2.set("PLNAME",model.getName());
                PALRepositoryModel prmodel =PALRepositoryCache.getCache().get(model.getParentId());
                if (prmodel != null){
                    bo.set("FRAMEWORK",prmodel.getName());
                    bo2.set("FRAMEWORK",prmodel.getName());
                }
                bo.set("VERSION",model.getVersion());
                bo2.set("VERSION",model.getVersion());
                // The publish label is taken from the cached model before the UPDATE below, so it
                // records the state prior to the reset.
                if(model.isPublish()){
                    bo.set("ISPUBLISH","已发布");
                    bo2.set("ISPUBLISH","已发布");
                }else {
                    bo.set("ISPUBLISH","未发布");
                    bo2.set("ISPUBLISH","未发布");
                }
                String methodId = model.getMethodId();
                // "data" is tested first, so a method id containing both "data" and "process"
                // counts as 表单; one matching none of the three leaves the publish state and all
                // tables untouched. There is no try in this method, so any exception ends the
                // whole run.
                if (methodId.contains("data")){
                    bo.set("TYPE","表单");
                    bo2.set("TYPE","表单");

                    // The publish reset is done by direct SQL on the repository table before the
                    // report rows are written.
                    String updataSql = "UPDATE App_Act_Coe_Pal_Repository SET ISPUBLISH = 0 , PUBLISHDATE = null WHERE ID = '"+id+"'";
                    DBSql.update(updataSql);



                    createNum += SDK.getBOAPI().createDataBO("BO_EU__PAL_NULL_L",bo,UserContext.fromUID("admin"));
                    String sqlt = "UPDATE BO_EU_PAL_FILE1 SET FILESTATE = 0  WHERE PLNAME = ?";
                    // rows counts the BO_EU_PAL_FILE1 entries with this name that were reset; zero
                    // means no BO_EU_PAL_FILE_NULL_L row is written.
                    int rows =  DBSql.update(sqlt, new Object[]{model.getName()});
                    if (rows != 0){

                        System.err.println("刷新为设计的模型："+model.getName());
                        updateNum += SDK.getBOAPI().createDataBO("BO_EU_PAL_FILE_NULL_L",bo2, UserContext.fromUID("admin"));
                    }
                }else if (methodId.contains("control.policy")){
                    bo.set("TYPE","制度");
                    bo2.set("TYPE","制度");

                    String updataSql = "UPDATE App_Act_Coe_Pal_Repository SET ISPUBLISH = 0 , PUBLISHDATE = null WHERE ID = '"+id+"'";
                    DBSql.update(updataSql);


                    createNum += SDK.getBOAPI().createDataBO("BO_EU__PAL_NULL_L",bo,UserContext.fromUID("admin"));
                    String sqlt = "UPDATE BO_EU_PAL_FILE1 SET FILESTATE = 0  WHERE PLNAME = ?";
                    int rows = DBSql.update(sqlt, new Object[]{model.getName()});
                    if (rows != 0){

                        System.err.println("刷新为设计的模型："+model.getName());
                        updateNum += SDK.getBOAPI().createDataBO("BO_EU_PAL_FILE_NULL_L",bo2, UserContext.fromUID("admin"));
                    }
                }else if (methodId.contains("process")){
                    bo.set("TYPE","流程");
                    bo2.set("TYPE","流程");

                    String updataSql = "UPDATE App_Act_Coe_Pal_Repository SET ISPUBLISH = 0 , PUBLISHDATE = null WHERE ID = '"+id+"'";
                    DBSql.update(updataSql);


                    createNum += SDK.getBOAPI().createDataBO("BO_EU__PAL_NULL_L",bo,UserContext.fromUID("admin"));
                    String sqlt = "UPDATE BO_EU_PAL_FILE1 SET FILESTATE = 0  WHERE PLNAME = ?";
                    int rows =  DBSql.update(sqlt, new Object[]{model.getName()});
                    if (rows != 0){

                        System.err.println("刷新为设计的模型："+model.getName());
                        updateNum += SDK.getBOAPI().createDataBO("BO_EU_PAL_FILE_NULL_L",bo2, UserContext.fromUID("admin"));
                    }
                }
            }
        }
        // Both totals are sums of createDataBO return values accumulated over the run.
        System.err.println("更新文件表数量："+updateNum);
        System.err.println("本次共查询到的模型："+createNum);

    }

}

/*
 * Rebuilds the BO_EU_PAL_ERROR_FILE report of repository models whose design definition cannot be
 * read, is absent, or is not valid JSON. execute runs count2, which empties the table and walks
 * each repository row with PLCATEGORY 'process'. For each row it copies the cached model's name,
 * id, parent details, version and publish label into a BO, classifies the model by method id, and
 * hands the BO to countNum. countNum loads the design definition and inserts the BO with an
 * ERRORTYPE code for the failure it meets. count1 is a separate scan that execute does not call:
 * it reports models with an empty elements object into two null-model tables and resets FILESTATE
 * in BO_EU_PAL_FILE1.
 */
package com.jalmevik.user.apps.app.job;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

//统计设计文件有错误的模型
public class CreateOutputReportJob2 implements IJob {
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {

        // Only count2 runs when the job fires; count1 has to be invoked on its own.
        count2();

    }

    public void count2(){
        // An int is passed by value, so additions made inside countNum never change this variable.
        int count =0;

        // Clearing the table first means it afterwards holds only the rows written by this run.
        String sqls = "DELETE FROM BO_EU_PAL_ERROR_FILE";
        DBSql.update(sqls);
        // Only rows with PLCATEGORY 'process' are scanned; methodId below then separates form,
        // policy and process models within that set.
        String sql = "select ID from App_Act_Coe_Pal_Repository where PLCATEGORY = 'process'";
        List<RowMap> maps = DBSql.getMaps(sql, new Object[0]);
        System.err.println("统计错误模型开始=====>" + maps.size());
        for (RowMap rowMap : maps) {
            // A fresh BO per row stops fields from leaking between models, for example a FRAMEWORK
            // set for a model with a parent staying on a following parentless model.
            BO bo = new BO();
            // Any exception for one row is swallowed, so the loop goes on with the next model.
            try {
                String id = rowMap.getString("ID");
                // Rows whose ID has no model in the repository cache are skipped and get no report
                // row.
                PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
                if (model != null) {
                    bo.set("PLNAME", model.getName());
                    bo.set("PLID", model.getId());
                    // CREATTIME and UPDATETIME come from the parent model, not the model itself;
                    // with no parent in the cache, all three parent fields stay unset.
                    PALRepositoryModel prmodel = PALRepositoryCache.getCache().get(model.getParentId());
                    if (prmodel != null) {
                        bo.set("FRAMEWORK", prmodel.getName());
                        bo.set("CREATTIME", prmodel.getCreateDate());
                        bo.set("UPDATETIME", prmodel.getModifyDate());
                    }
                    bo.set("VERSION", model.getVersion());
                    if(model.isPublish()){
                        bo.set("ISPUBLISH","已发布");
                    }else {
                        bo.set("ISPUBLISH","未发布");
                    }
                    String methodId = model.getMethodId();
                    // The checks run in this order, so a method id containing both "data" and
                    // "process" is labelled 表单. A method id matching none of the three is never
                    // checked and gets no row, and a null method id throws here into the catch
                    // below.
                    if (methodId.contains("data")){
                        bo.set("TYPE","表单");
                        countNum(bo,count,model);
                    }else if (methodId.contains("control.policy")){
                        bo.set("TYPE","制度");
                        countNum(bo,count,model);
                    }else if (methodId.contains("process")){
                        bo.set("TYPE","流程");
                        countNum(bo,count,model);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    //ERRORTYPE：1 读取设计文件异常，2 没有设计文件，3 设计文件json无法解析
    public void countNum(BO bo, int count, PALRepositoryModel model){
        // Type 1, type 2 and type 3 rows are all written to BO_EU_PAL_ERROR_FILE here.
        String id = model.getId();
        // Without a designer API instance, nothing is checked and no row is written for the model.
        CoeDesignerAPIManager instance = CoeDesignerAPIManager.getInstance();
        if (instance != null) {
            BaseModel defineModel = null;
            try {
                // A throw from getDefinition lands in the outer catch and is recorded as ERRORTYPE
                // 1.
                defineModel = instance.getDefinition(id,0);
                if (null == defineModel){
                    //表示该模型没有被解析到
                    String uuid = UUIDGener.getUUID();
                    // Each insert gets a new UUID as its id, so reusing the same BO for a later
                    // insert does not repeat an id.
                    bo.setId(uuid);
                    bo.set("ERRORTYPE","2");
                    count += SDK.getBOAPI().createDataBO("BO_EU_PAL_ERROR_FILE",bo, UserContext.fromUID("admin"));
                }else {

                    String define = null;
                    try {
                        define = defineModel.getDefinition();
                        // The parsed result is discarded; the call only tests whether the
                        // definition text is valid JSON, and a failure leads to ERRORTYPE 3.
                        JSONObject.parseObject(define);
                    }catch (Exception e){
                        // The content, path and UUID of the bad definition are printed to stderr
                        // so the offending file can be located.
                        System.err.println(model.getName()+"=====错误json=========>"+define);
                        System.err.println(model.getName()+"=====错误json=========>"+defineModel.getPath());
                        System.err.println(model.getName()+"=====错误json=========>"+defineModel.getUUID());

                        String uuid = UUIDGener.getUUID();
                        bo.setId(uuid);
                        bo.set("ERRORTYPE","3");


                        // If this insert throws, the outer catch gives the BO another UUID and
                        // ERRORTYPE 1 and inserts it instead, so the model is recorded as a read
                        // failure.
                        count += SDK.getBOAPI().createDataBO("BO_EU_PAL_ERROR_FILE",bo, UserContext.fromUID("admin"));

                        String sqlt = "select ID from BO_EU_PAL_FILE_NULL_L WHERE PLNAME = ?";
                        String ID = DBSql.getString(sqlt, new Object[]{model.getName()});
                        if (UtilString.isNotEmpty(ID)){

                        }
                    }
                }

            }catch (Exception e){
                // Reached for failures from getDefinition and from anything in the blocks above,
                // including a failed insert; the fields count2 set on the BO are kept.
                String uuid = UUIDGener.getUUID();
                bo.setId(uuid);
                bo.set("ERRORTYPE","1");
                count += SDK.getBOAPI().createDataBO("BO_EU_PAL_ERROR_FILE",bo, UserContext.fromUID("admin"));
            }
        }

    }

    @SuppressWarnings("ALL")
    public void count1(){
        int updateNum = 0;
        int createNum = 0;

        // Both null-model tables are emptied so that rows and totals reflect only this pass.
        String sqls = "DELETE FROM BO_EU__PAL_NULL_L";
        DBSql.update(sqls);
        String sqls2 = "DELETE FROM BO_EU_PAL_FILE_NULL_L";
        DBSql.update(sqls2);



        // Unlike count2, every repository row is scanned, whatever its category.
        String sql = "select ID from App_Act_Coe_Pal_Repository ";
        List<RowMap> maps = DBSql.getMaps(sql, new Object[0]);
        for (RowMap rowMap : maps) {
            String id = rowMap.getString("ID");
            PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
            if (model != null) {
                CoeDesignerAPIManager instance = CoeDesignerAPIManager.getInstance();
                if (instance != null) {
                    BaseModel defineModel = null;
                    try{
                        // A failure here is only logged; defineModel stays null and the continue
                        // below skips the model.
                        defineModel = instance.getDefinition(id,0);
                    }catch (Exception e){
                        System.out.println("有问题的模型=====>"+model.getName());
                    }

                    if (null == defineModel){
                        //表示该模型没有被解析到
                        continue;
                    }else {

                        // Parsing and the elements lookup are outside any try, so invalid JSON or
                        // a definition with no elements key throws out of count1 and stops the
                        // scan.
                        String define = defineModel.getDefinition();
                        JSONObject definition = JSONObject.parseObject(define);
                        JSONObject elements = definition.getJSONObject("elements");
                        // Only models whose elements object has zero entries are reported.
                        if(elements.size() == 0){

                            BO bo = new BO();
                            // bo goes to BO_EU__PAL_NULL_L for every empty model; bo2 goes to
                            // BO_EU_PAL_FILE_NULL_L only when BO_EU_PAL_FILE1 had a row under the
                            // same name, and its TYPE is set only in that case.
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
                            if(model.isPublish()){
                                bo.set("ISPUBLISH","已发布");
                                bo2.set("ISPUBLISH","已发布");
                            }else {
                                bo.set("ISPUBLISH","未发布");
                                bo2.set("ISPUBLISH","未发布");
                            }
                            String methodId = model.getMethodId();
                            if (methodId.contains("data")){
                                bo.set("TYPE","表单");
                                // createNum adds whatever createDataBO returns for each insert.
                                createNum += SDK.getBOAPI().createDataBO("BO_EU__PAL_NULL_L",bo,UserContext.fromUID("admin"));
                                // Matching is by model name, so every BO_EU_PAL_FILE1 row with
                                // that PLNAME is reset; rows is the number reset, for example 2
                                // for two files sharing a name.
                                String sqlt = "UPDATE BO_EU_PAL_FILE1 SET FILESTATE = 0  WHERE PLNAME = ?";
                                int rows =  DBSql.update(sqlt, new Object[]{model.getName()});
                                if (rows != 0){
                                    bo2.set("TYPE","表单");
                                    System.err.println("刷新为设计的模型："+model.getName());
                                    updateNum += SDK.getBOAPI().createDataBO("BO_EU_PAL_FILE_NULL_L",bo2, UserContext.fromUID("admin"));
                                }
                            }else if (methodId.contains("control.policy")){
                                bo.set("TYPE","制度");
                                createNum += SDK.getBOAPI().createDataBO("BO_EU__PAL_NULL_L",bo,UserContext.fromUID("admin"));
                                String sqlt = "UPDATE BO_EU_PAL_FILE1 SET FILESTATE = 0  WHERE PLNAME = ?";
                                int rows = DBSql.update(sqlt, new Object[]{model.getName()});
                                if (rows != 0){
                                    bo2.set("TYPE","制度");
                                    System.err.println("刷新为设计的模型："+model.getName());
                                    updateNum += SDK.getBOAPI().createDataBO("BO_EU_PAL_FILE_NULL_L",bo2, UserContext.fromUID("admin"));
                                }
                            }else if (methodId.contains("process")){
                                bo.set("TYPE","流程");
                                createNum += SDK.getBOAPI().createDataBO("BO_EU__PAL_NULL_L",bo,UserContext.fromUID("admin"));
                                String sqlt = "UPDATE BO_EU_PAL_FILE1 SET FILESTATE = 0  WHERE PLNAME = ?";
                                int rows =  DBSql.update(sqlt, new Object[]{model.getName()});
                                if (rows != 0){
                                    bo2.set("TYPE","流程");
                                    System.err.println("刷新为设计的模型："+model.getName());
                                    updateNum += SDK.getBOAPI().createDataBO("BO_EU_PAL_FILE_NULL_L",bo2, UserContext.fromUID("admin"));
                                }
                            }
                        }
                    }
                }
            }
        }
        System.err.println("更新文件表数量："+updateNum);
        System.err.println("本次共查询到的模型："+createNum);
    }

}

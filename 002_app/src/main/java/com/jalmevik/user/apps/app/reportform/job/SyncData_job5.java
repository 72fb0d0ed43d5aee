/*
 * Computes file and process-node statistics for published process-management files and stores each
 * result as a row in BO_EU_FILE_OPERATIONNODE, keyed by its NAME column. The Quartz entry point
 * hands control to syncNodeData, which runs ten computations in a fixed order; each one queries
 * its own data, builds a JSON or map result, and updates the matching rows itself, so no state
 * passes between them. Most per-unit statistics read unit roots from BO_EU_DEPT_ABBREVIATION,
 * split into BD and FD types. Each root is expanded into a list of department IDs, and a file or
 * node counts for the unit when its PUBDEPT text contains any of those IDs. Every write looks up
 * the row ID by NAME and calls the BO update, and every method also returns its result as text.
 */
package com.jalmevik.user.apps.app.reportform.job;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.yili.reportform.util.GetNodesUtil;
import com.jalmevik.user.apps.yili.reportform.util.TreeUtil;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 统计文件分布及各部门文件质量情况，结果存入业务对象表 BO_EU_FILE_OPERATIONNODE
 */
@Controller
public class SyncData_job5 implements IJob {

    /**
     * Quartz entry point for the scheduled run; the JobExecutionContext is never read, so every
     * run recomputes all statistics from the current tables and caches regardless of trigger data.
     */
    public void execute(JobExecutionContext arg) throws JobExecutionException {
        syncNodeData();
    }

    /**
     * The ten steps do not use each other's output, so their order only decides which steps still
     * run when an earlier one throws. Steps one to three catch any Exception and print only its
     * message, so the next step still runs. Step four catches only ParseException, and steps five
     * to ten have no handler at all, so an unchecked exception from step four onward leaves
     * execute and skips every later step.
     */
    public void syncNodeData(){
        //1.文件数量
        try{
            System.out.println("文件数量同步开始======>");
            // Per-unit counts of published files of four kinds, stored as BDFileCount and
            // FDFileCount.
            deptFileCount();
        }catch (Exception e){
            // Only the message is printed and the stack trace is dropped; rows not yet written by
            // the failed step keep their values from the previous run.
            System.out.println("===文件数量同步异常=>" + e.getMessage());
        }
        //2.部门文件年度更新率
        try{
            System.out.println("部门文件年度更新率同步开始======>");
            // Per-unit share of files whose effective date text contains the current year.
            deptFileYearRenewRate();
        }catch (Exception e){
            System.out.println("===部门文件年度更新率同步异常=>" + e.getMessage());
        }
        //3.部门文件年度更新情况
        try{
            System.out.println("部门文件年度更新情况同步开始======>");
            // Failures inside a single unit are swallowed within deptFileYearRenewSituation
            // itself, so this handler sees errors raised outside the per-unit loops, such as in
            // the queries or the final writes.
            deptFileYearRenewSituation();
        }catch (Exception e){
            System.out.println("===部门文件年度更新情况同步异常=>" + e.getMessage());
        }
        //4.文件发布时间
        try{
            System.out.println("文件发布时间分布同步开始======>");
            // Any unchecked exception from filePubTimeDistribution is not caught by this clause
            // and leaves syncNodeData, skipping steps five to ten.
            filePubTimeDistribution();
        } catch (ParseException e){
            System.out.println("===文件发布时间分布同步异常=>" + e.getMessage());
        }
        //5.流程连接度分析
        processCONND();
        //6.流程连接度-前后置占比
        processCONNDDetail();
        //7.节点数量分析
        nodeAnalysis();
        //8.节点分析筛选条件
        nodeAnalysisTerms();
        //9.各部门审批节点信息分析
        deptNodeAttrApproval();
        //10.各部门操作节点信息分析
        deptNodeAttrOperation();
    }

    /**
     * 方法说明：流程文件前后置情况分析
     * 数据来源：业务对象 BO_EU_PAL_FILE1 中已发布的epc文件
     */
    public String processCONND(){
        // Computes four company-wide percentages over published EPC files: both lead and rear
        // flags set, only lead, only rear, and neither. Every key put into ro is used below as a
        // row NAME, so renaming a key changes which stored row is updated.
        JSONObject ro = new JSONObject();
        //文件ID、发布部门、前后置标识
        List<RowMap> fileRowMaps = null;

        // The counters are Integers incremented through boxing. The four categories match only the
        // exact values "1" and "0". A row with any other flag value adds to fileTotalNum but to no
        // category, and the four ratios then add up to less than 100.
        Integer fileTotalNum = 0;
        Integer prepostNum = 0; //有前后置
        Integer preNum = 0; //有前置
        Integer postNum = 0; //有后置
        Integer noprepostNum = 0; //无前后置

        // Percentages are formatted in the default locale, which decides the decimal separator,
        // with at most two decimals. DecimalFormat rounds half-even by default, so 2/3*100 =
        // 66.666664f prints as 66.67, and 50.0f prints as 50 without trailing zeros.
        NumberFormat numberformat=NumberFormat.getInstance();
        numberformat.setMaximumFractionDigits(2);

        // Every returned row counts, whatever its PUBDEPT, because this statistic has no
        // department split. The filter keeps only FILESTATE '1' and the EPC method.
        fileRowMaps = DBSql.getMaps("SELECT FILEID,PUBDEPT,LEADPROCESS,REARPROCESS FROM BO_EU_PAL_FILE1 WHERE FILESTATE='1' AND PLMETHODID='process.epc'",
                new Object[]{});
        if(null != fileRowMaps && !fileRowMaps.isEmpty()){
            for(RowMap fileRowMap : fileRowMaps){
                fileTotalNum = fileTotalNum + 1;
                String LEADPROCESS = fileRowMap.getString("LEADPROCESS");
                String REARPROCESS = fileRowMap.getString("REARPROCESS");
                //两者都有
                if(LEADPROCESS.equals("1") && REARPROCESS.equals("1")){
                    prepostNum = prepostNum + 1;
                }
                //只有前置
                if(LEADPROCESS.equals("1") && REARPROCESS.equals("0")){
                    preNum = preNum + 1;
                }
                //只有后置
                if(LEADPROCESS.equals("0") && REARPROCESS.equals("1")){
                    postNum = postNum + 1;
                }
                //无上下游
                if(LEADPROCESS.equals("0") && REARPROCESS.equals("0")){
                    noprepostNum = noprepostNum + 1;
                }
            }
        }

        String prepostRatio = null;
        String preRatio = null;
        String postRatio = null;
        String noprepostRatio = null;
        // With no rows, each ratio becomes the string "0" instead of a 0/0 float division, which
        // would yield NaN. Example: 8 files with 2 both, 3 lead-only, 1 rear-only and 2 neither
        // give 25, 37.5, 12.5 and 25.
        if(fileTotalNum != 0){
            prepostRatio = numberformat.format((float)prepostNum / (float)fileTotalNum * 100);
            preRatio = numberformat.format((float)preNum / (float)fileTotalNum * 100);
            postRatio = numberformat.format((float)postNum / (float)fileTotalNum * 100);
            noprepostRatio = numberformat.format((float)noprepostNum / (float)fileTotalNum * 100);
        }else{
            prepostRatio = "0";
            preRatio = "0";
            postRatio = "0";
            noprepostRatio = "0";
        }


        // The ratios are stored as formatted strings, so readers of NODEDATA receive text such as
        // "37.5" rather than numbers.
        ro.put("prepostRatio", prepostRatio);
        ro.put("preRatio", preRatio);
        ro.put("postRatio", postRatio);
        ro.put("noprepostRatio", noprepostRatio);


        //存入业务对象表 BO_EU_FILE_OPERATIONNODE
        Set<String> keySet = ro.keySet();
        // One update per key. The row is found by NAME alone, with no TYPE filter, so NAMEs must
        // stay unique across every method writing BO_EU_FILE_OPERATIONNODE. If two statistics
        // shared a NAME, they would overwrite the same row.
        for(String name:keySet){
            String boId = DBSql.getString("SELECT ID FROM BO_EU_FILE_OPERATIONNODE WHERE NAME = '"+name+"'");
            BO bo = new BO();
            bo.setId(boId);  //更新数据需设置唯一ID
            // TYPE is rewritten with the same label on every run. It only groups rows for readers;
            // the lookup above never uses it.
            bo.set("TYPE", "流程连接度分析");
            bo.set("NAME", name);
            bo.set("NODEDATA", ro.get(name));
            SDK.getBOAPI().update("BO_EU_FILE_OPERATIONNODE", bo); //更新数据
        }

        // syncNodeData discards this returned text, so the stored rows are the only lasting output
        // of a scheduled run.
        return ro.toString();
    }

    /**
     * 方法说明：各部门流程文件有/无前后置占比
     * 数据来源：业务对象 BO_EU_PAL_FILE1 中已发布的epc文件
     */
    public String processCONNDDetail(){
        // For each BD and FD unit, computes the share of its files that have both lead and rear
        // processes and the share that have neither. Each unit yields one entry in a 'both' array
        // and one in a 'neither' array. Each entry holds deptID, the ABBREVIATION as deptName, and
        // the ratio string.
        JSONObject ro = new JSONObject();
        //文件ID、发布部门、前后置标识
        List<RowMap> fileRowMaps = null;
        //部门ID集合
        ArrayList<String> deptIDList = new ArrayList<String>();

        // The four arrays are BD both, BD neither, FD both and FD neither; they are stored under
        // the keys BDY, BDN, FDY and FDN.
        JSONArray bdPrepostRatioMaps = new JSONArray();
        JSONArray bdNoprepostRatioMaps = new JSONArray();
        JSONArray fdPrepostRatioMaps = new JSONArray();
        JSONArray fdNoprepostRatioMaps = new JSONArray();
        JSONObject ratioMap = new JSONObject();

        // Same file query as processCONND. The whole list is scanned again for every department ID
        // of every unit, so the work grows as units times subdepartments times files.
        fileRowMaps = DBSql.getMaps("SELECT FILEID,PUBDEPT,LEADPROCESS,REARPROCESS FROM BO_EU_PAL_FILE1 WHERE FILESTATE='1' AND PLMETHODID='process.epc'",
                new Object[]{});
        //获取各事业部节点等
        List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'",
                new Object[]{});
        // The roots are split only by DEPTTYPE. A department listed under both types would get an
        // entry in each list, computed separately.
        List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'",
                new Object[]{});

        // These counters are shared by the BD and FD loops and reset at the start of each unit, so
        // no total carries over from one unit to the next.
        Integer fileTotalNum = 0;
        Integer prepostNum = 0; //有前后置
        Integer noprepostNum = 0; //无前后置

        NumberFormat numberformat=NumberFormat.getInstance();
        numberformat.setMaximumFractionDigits(2);

        // Reassigned for every unit on both branches of the zero check, so each entry carries only
        // its own unit's values.
        String prepostRatio = null;
        String noprepostRatio = null;


        if(null != BDInfoMaps && !BDInfoMaps.isEmpty()){
            for(RowMap bdInfoMap : BDInfoMaps){
                fileTotalNum = 0;
                prepostNum = 0;
                noprepostNum = 0;
                String bdDeptID = bdInfoMap.getString("DEPTID");
                //获取部门子结构 deptIDList
                deptIDList = new ArrayList<String>();
                // The ID list comes from GetNodesUtil.getChildDept. deptFileCount and
                // deptFileYearRenewSituation use the getDeptIdList recursion instead, so the
                // department set behind one unit can differ between statistics.
                deptIDList = GetNodesUtil.getChildDept(bdDeptID, deptIDList);
                // With an empty or null list, the unit keeps zero counts, and the zero branch
                // below stores "0" for both ratios.
                if(null != deptIDList && !deptIDList.isEmpty()){
                    // Created anew for each unit. A file counts once within a unit but can still
                    // count for several units, for example a BD and an FD unit whose subtrees both
                    // appear in its PUBDEPT.
                    Set<String> countedFileIds = new HashSet<>();
                    for(String deptID : deptIDList){
                        for(RowMap fileRowMap : fileRowMaps){
                            // Matching is by substring, not by equality. PUBDEPT may hold several
                            // department IDs; a file row is counted once, however many IDs in
                            // deptIDList it contains. One file published by two
                            // sub-departments of the same unit adds 1 to the total.
                            if(fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))){
                                fileTotalNum = fileTotalNum + 1;
                                String LEADPROCESS = fileRowMap.getString("LEADPROCESS");
                                String REARPROCESS = fileRowMap.getString("REARPROCESS");
                                //两者都有
                                if(LEADPROCESS.equals("1") && REARPROCESS.equals("1")){
                                    // Files with only one of the two flags set add to fileTotalNum
                                    // but to neither ratio. Example: 10 files, 4 with both, 3 with
                                    // neither and 3 partial give 40 and 30, which do not sum to
                                    // 100.
                                    prepostNum = prepostNum + 1;
                                }
                                //无上下游
                                if(LEADPROCESS.equals("0") && REARPROCESS.equals("0")){
                                    noprepostNum = noprepostNum + 1;
                                }
                            }
                        }
                    }
                }

                // Guards units with no matching files; without it, 0f/0f would give NaN instead of
                // a readable zero.
                if(fileTotalNum != 0){
                    prepostRatio = numberformat.format((float)prepostNum / (float)fileTotalNum * 100);
                    noprepostRatio = numberformat.format((float)noprepostNum / (float)fileTotalNum * 100);
                }else{
                    prepostRatio = "0";
                    noprepostRatio = "0";
                }

                // A new JSONObject is made before each add because the array keeps a reference to
                // the object; reusing one object would leave every entry showing the last values
                // put into it.
                ratioMap = new JSONObject();
                ratioMap.put("deptID", bdDeptID);
                ratioMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
                ratioMap.put("ratio", prepostRatio);
                bdPrepostRatioMaps.add(ratioMap);

                ratioMap = new JSONObject();
                ratioMap.put("deptID", bdDeptID);
                ratioMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
                ratioMap.put("ratio", noprepostRatio);
                bdNoprepostRatioMaps.add(ratioMap);

            }
        }

        // FD units go through exactly the same expansion, matching and ratio steps as the BD units
        // above, into the FD arrays.
        if(null != FDInfoMaps && !FDInfoMaps.isEmpty()){
            for(RowMap fdInfoMap : FDInfoMaps){
                fileTotalNum = 0;
                prepostNum = 0;
                noprepostNum = 0;
                String fdDeptID = fdInfoMap.getString("DEPTID");
                //获取部门子结构 deptIDList
                deptIDList = new ArrayList<String>();
                deptIDList = GetNodesUtil.getChildDept(fdDeptID, deptIDList);
                if(null != deptIDList && !deptIDList.isEmpty()){
                    Set<String> countedFileIds = new HashSet<>();
                    for(String deptID : deptIDList){
                        for(RowMap fileRowMap : fileRowMaps){
                            // Same substring match and once-per-unit rule as in the BD loop.
                            if(fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))){
                                fileTotalNum = fileTotalNum + 1;
                                String LEADPROCESS = fileRowMap.getString("LEADPROCESS");
                                String REARPROCESS = fileRowMap.getString("REARPROCESS");
                                //两者都有
                                if(LEADPROCESS.equals("1") && REARPROCESS.equals("1")){
                                    prepostNum = prepostNum + 1;
                                }
                                //无上下游
                                if(LEADPROCESS.equals("0") && REARPROCESS.equals("0")){
                                    noprepostNum = noprepostNum + 1;
                                }
                            }
                        }
                    }
                }

                if(fileTotalNum != 0){
                    prepostRatio = numberformat.format((float)prepostNum / (float)fileTotalNum * 100);
                    noprepostRatio = numberformat.format((float)noprepostNum / (float)fileTotalNum * 100);
                }else{
                    prepostRatio = "0";
                    noprepostRatio = "0";
                }

                ratioMap = new JSONObject();
                ratioMap.put("deptID", fdDeptID);
                ratioMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
                ratioMap.put("ratio", prepostRatio);
                fdPrepostRatioMaps.add(ratioMap);

                ratioMap = new JSONObject();
                ratioMap.put("deptID", fdDeptID);
                ratioMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
                ratioMap.put("ratio", noprepostRatio);
                fdNoprepostRatioMaps.add(ratioMap);

            }
        }


        // These four keys become the NAMEs of the stored rows. Each NODEDATA is a whole array with
        // one entry per unit, in the order the unit query returned them.
        ro.put("BDY", bdPrepostRatioMaps);
        ro.put("BDN", bdNoprepostRatioMaps);
        ro.put("FDY", fdPrepostRatioMaps);
        ro.put("FDN", fdNoprepostRatioMaps);


        //存入业务对象表 BO_EU_FILE_OPERATIONNODE
        Set<String> keySet = ro.keySet();
        // Same update-by-NAME pattern as processCONND, with the JSONArray object itself passed as
        // NODEDATA.
        for(String name:keySet){
            BO bo = new BO();
            String boId = DBSql.getString("SELECT ID FROM BO_EU_FILE_OPERATIONNODE WHERE NAME = '"+name+"'");
            bo.setId(boId);  //更新数据需设置唯一ID
            bo.set("TYPE", "流程连接度-前后置占比");
            bo.set("NAME", name);
            bo.set("NODEDATA", ro.get(name));
            SDK.getBOAPI().update("BO_EU_FILE_OPERATIONNODE", bo); //更新数据
        }

        return ro.toString();
    }

    /**
     * 方法说明：节点分析筛选框数据准备
     */
    public String nodeAnalysisTerms(){
        // Prepares the option trees for the node-analysis filters: a department tree from
        // ORGDEPARTMENT and a domain tree from BO_EU_PAL_FRAME. Each tree is written as a whole
        // list into its own row, deptTreeNodes or fieldTreeNodes. The returned text comes from
        // HashMap.toString, in {key=value} form rather than JSON.
        long start = System.currentTimeMillis();
        HashMap<String,Object> ro = new HashMap<String, Object>();
        List<RowMap> deptMaps = null;
        String nodeType = null;
        ArrayList<Map> deptNodes = new ArrayList<Map>();

        //1.公司、部门下拉树
        deptMaps = DBSql.getMaps("SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX FROM ORGDEPARTMENT WHERE COMPANYID='8911e732-b42a-4556-853f-ad32761bcbee' AND CLOSED='0' AND ID not in ('5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe','e79281b1-2f81-4895-b30e-9f96e9ad0e2c','53d3076d-cd2d-4f5b-bacb-8e93273e9f44','9c795620-93c6-485c-b9fa-93536c988da8','12d42abb-a58f-411b-8c71-0a421a27eafc','65048aee-157f-49f2-a2dc-5903dd26f519')",
                new Object[]{});
        // Each department becomes a plain map with the keys ID, PARENTID, name, ORDERINDEX, TLEVEL
        // and nodeType, which is passed to TreeUtil.buildTree. ORDERINDEX and TLEVEL stay strings
        // here, whereas the domain nodes below store them as Integers.
        for(RowMap deptMap : deptMaps){
            HashMap<String,Object> deptNode = new HashMap<String,Object>();
            nodeType = "dept";
            deptNode.put("ID",deptMap.getString("ID"));
            deptNode.put("PARENTID",deptMap.getString("PARENTDEPARTMENTID"));
            deptNode.put("name",deptMap.getString("DEPARTMENTNAME"));
            deptNode.put("ORDERINDEX",deptMap.getString("ORDERINDEX"));
            deptNode.put("TLEVEL",deptMap.getString("LAYER"));
            deptNode.put("nodeType",nodeType);
            deptNodes.add(deptNode);
        }
        //构建部门树 公司
        List<Map> deptTreeNodes = TreeUtil.buildTree("1",deptNodes,"0","dept","3",null);

        //2.领域、流程筛选框数据准备
        ArrayList<Map> frameList1 = new ArrayList<Map>();
        ArrayList<Map> fieldNodes1 = new ArrayList<Map>();
        List<RowMap> L1Maps1 = null;
        String hasRoot = "Y";
        List<Map> fieldTreeNodes1 = null;
        ArrayList<Map> fieldMaps1 = new ArrayList<Map>();
        //先获取1级领域
        L1Maps1 = DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMETYPE,FRAMEORDERINDEX FROM BO_EU_PAL_FRAME WHERE FRAMELEVEL=1 AND FRAMETYPE IS NOT NULL ",
                new Object[]{});
        // Domains start from level-1 frames with a non-null FRAMETYPE. Each frame's subtree is
        // fetched with hasRoot "Y" and appended to fieldMaps1, so the flat list holds those
        // subtrees one after another.
        if(null != L1Maps1 && !L1Maps1.isEmpty()){
            for(RowMap l1Map : L1Maps1){
                String L1ID = l1Map.getString("FRAMEID");
                frameList1 = new ArrayList<Map>();
                frameList1 = GetNodesUtil.getChildFrame(L1ID, hasRoot, frameList1);
                fieldMaps1.addAll(frameList1);
            }
        }

        // Converts frame rows into the same node-map shape as the departments, except that no
        // nodeType key is set.
        for(Map fieldMap1 : fieldMaps1){
            HashMap<String,Object> fieldNode1 = new HashMap<String,Object>();
            fieldNode1.put("ID",String.valueOf(fieldMap1.get("FRAMEID")));
            fieldNode1.put("PARENTID",String.valueOf(fieldMap1.get("FRAMEPARENTID")));
            fieldNode1.put("name",String.valueOf(fieldMap1.get("FRAMENAME")));
            // ORDERINDEX and TLEVEL are parsed from their string form. A null value becomes
            // "null", and Integer.valueOf then throws NumberFormatException. syncNodeData does not
            // guard this step, so that exception ends the whole run.
            fieldNode1.put("ORDERINDEX",Integer.valueOf(String.valueOf(fieldMap1.get("FRAMEORDERINDEX"))));
            fieldNode1.put("TLEVEL",Integer.valueOf(String.valueOf(fieldMap1.get("FRAMELEVEL"))));
            fieldNodes1.add(fieldNode1);
        }
        //构建领域树
        fieldTreeNodes1 = TreeUtil.buildTree("1",fieldNodes1,"process",null,null,null);


        JSONObject deptJson = new JSONObject();
        JSONArray deptTreeNodesArry = new JSONArray();
        JSONObject fieldTreeNodesJson = new JSONObject();
        JSONArray fieldTreeNodesArry = new JSONArray();

        for(Map map:deptTreeNodes){
            Set keySet = map.keySet();
            for(Object object:keySet){
                String key = object.toString();
                String value = map.get(key).toString();
                deptJson.put(key,value);
            }
            deptTreeNodesArry.add(deptJson);
        }

        for(Map map:fieldTreeNodes1){
            Set keySet = map.keySet();
            for(Object object:keySet){
                String key = object.toString();
                String value = map.get(key).toString();
                fieldTreeNodesJson.put(key,value);
            }
            fieldTreeNodesArry.add(fieldTreeNodesJson);
        }



        //存入业务对象表 BO_EU_FILE_OPERATIONNODE
        BO bo1 = new BO();
        // The department tree row is found by the fixed NAME deptTreeNodes and receives the tree
        // list itself as NODEDATA.
        bo1.set("TYPE", "节点分析筛选条件");
        String boId = DBSql.getString("SELECT ID FROM BO_EU_FILE_OPERATIONNODE WHERE NAME = 'deptTreeNodes'");
        bo1.setId(boId);  //更新数据需设置唯一ID
        bo1.set("NAME", "deptTreeNodes");
        bo1.set("NODEDATA", deptTreeNodes);
        SDK.getBOAPI().update("BO_EU_FILE_OPERATIONNODE", bo1);

        //存入业务对象表 BO_EU_FILE_OPERATIONNODE
        BO bo35 = new BO();
        // The second row, fieldTreeNodes, gets the domain tree the same way, through its own BO
        // object and its own ID lookup.
        bo35.set("TYPE", "节点分析筛选条件");
        String boId1 = DBSql.getString("SELECT ID FROM BO_EU_FILE_OPERATIONNODE WHERE NAME = 'fieldTreeNodes'");
        bo35.setId(boId1);  //更新数据需设置唯一ID
        bo35.set("NAME", "fieldTreeNodes");
        bo35.set("NODEDATA", fieldTreeNodes1);
        SDK.getBOAPI().update("BO_EU_FILE_OPERATIONNODE", bo35);


        ro.put("deptTreeNodes",deptTreeNodes);
        ro.put("fieldTreeNodes",fieldTreeNodes1);
        long end = System.currentTimeMillis();
        // (end-start)/1000 is long division, so the printed value is whole seconds rounded down;
        // 2,499 ms prints 2.
        System.out.println("======加载筛选框用时=====>"+(end-start)/1000);
        return ro.toString();
    }

    /**
     * 方法说明：各部门文件数量
     */
    public String deptFileCount(){
        // Counts published files per BD and FD unit. The files come from
        // APP_ACT_COE_PAL_REPOSITORY, not BO_EU_PAL_FILE1, so these totals can differ from the
        // totals behind processCONNDDetail. Results go to the rows BDFileCount and FDFileCount,
        // each an array of entries holding deptID, deptName and fileCount.
        ResponseObject ro = ResponseObject.newOkResponse();
        //部门ID
        ArrayList<String> deptIDList = new ArrayList<String>();
        JSONObject deptFileCountMap = new JSONObject();
        JSONArray BDFileCountMaps = new JSONArray();
        JSONArray FDFileCountMaps = new JSONArray();
        List<RowMap> fileRowMaps = null;
        // fileCount is stored as a number, unlike the ratio methods, which store formatted
        // strings.
        Integer fileCount = 0;

        //获取已发布文件
        fileRowMaps = DBSql.getMaps("SELECT ID AS FILEID,EXT6 AS PUBDEPT FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISPUBLISH = '1' AND EXT5 = '1' AND PLMETHODID in ('process.epc','process.flowchart','control.policy','data.form')",
                new Object[]{});
        //获取各事业部节点等
        List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'",
                new Object[]{});
        List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'",
                new Object[]{});

        // For BD units the department list starts with the unit root itself, followed by the open
        // descendants that getDeptIdList appends in depth-first order.
        if(null != BDInfoMaps && !BDInfoMaps.isEmpty()){
            for(RowMap bdInfoMap : BDInfoMaps){
                deptFileCountMap = new JSONObject();
                fileCount = 0;
                String bdDeptID = bdInfoMap.getString("DEPTID");
                deptIDList = new ArrayList<String>();
                // The root is added here because getDeptIdList appends only descendants. Example:
                // root A with open child B, B's open child C, and closed child D yields [A, B, C];
                // D and everything under it are left out.
                deptIDList.add(bdDeptID);
                getDeptIdList(deptIDList,bdDeptID);

                // Debug output on standard error, printed for BD units only.
                System.err.println("========deptIDList=========="+deptIDList);

                // At this point the list always holds at least the root, so this check never skips
                // a BD unit.
                if(null != deptIDList && !deptIDList.isEmpty()){
                    Set<String> countedFileIds = new HashSet<>();
                    for(String deptID : deptIDList){
                        for(RowMap fileRowMap : fileRowMaps){
                            // Files are counted once, with the same substring rule
                            // as in processCONNDDetail. The query covers four file kinds
                            // and only published rows with EXT5 = '1'.
                            if(fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))){
                                fileCount = fileCount + 1;
                            }
                        }
                    }
                }

                // The entry uses the unit's ABBREVIATION as its display name and the root ID as
                // deptID, whatever subdepartments matched.
                deptFileCountMap.put("deptID", bdDeptID);
                deptFileCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
                deptFileCountMap.put("fileCount", fileCount);
                BDFileCountMaps.add(deptFileCountMap);
            }
        }

        // FD units follow the same steps, with the root added first and the same once-per-file
        // counting.
        if(null != FDInfoMaps && !FDInfoMaps.isEmpty()){
            for(RowMap fdInfoMap : FDInfoMaps){
                deptFileCountMap = new JSONObject();
                fileCount = 0;
                String fdDeptID = fdInfoMap.getString("DEPTID");
                deptIDList = new ArrayList<String>();
                deptIDList.add(fdDeptID);
                getDeptIdList(deptIDList,fdDeptID);
                if(null != deptIDList && !deptIDList.isEmpty()){
                    Set<String> countedFileIds = new HashSet<>();
                    for(String deptID : deptIDList){
                        for(RowMap fileRowMap : fileRowMaps){
                            if(fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))){
                                fileCount = fileCount + 1;
                            }
                        }
                    }
                }
                deptFileCountMap.put("deptID", fdDeptID);
                deptFileCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
                deptFileCountMap.put("fileCount", fileCount);
                FDFileCountMaps.add(deptFileCountMap);
            }
        }

        ro.put("BDFileCount", BDFileCountMaps);
        ro.put("FDFileCount", FDFileCountMaps);

        //存入业务对象表 BO_EU_FILE_OPERATIONNODE
        BO bo1 = new BO();
        // Each side's whole array goes into one row. The lookups use fixed NAMEs, so renaming
        // BDFileCount or FDFileCount also means renaming the stored rows.
        String boId1 = DBSql.getString("SELECT ID FROM BO_EU_FILE_OPERATIONNODE WHERE NAME = 'BDFileCount'");
        bo1.setId(boId1);  //更新数据需设置唯一ID
        bo1.set("TYPE", "部门文件数量");
        bo1.set("NAME", "BDFileCount");
        bo1.set("NODEDATA", BDFileCountMaps);
        SDK.getBOAPI().update("BO_EU_FILE_OPERATIONNODE", bo1);

        //存入业务对象表 BO_EU_FILE_OPERATIONNODE
        BO bo2 = new BO();
        String boId2 = DBSql.getString("SELECT ID FROM BO_EU_FILE_OPERATIONNODE WHERE NAME = 'FDFileCount'");
        bo2.setId(boId2);  //更新数据需设置唯一ID
        bo2.set("TYPE", "部门文件数量");
        bo2.set("NAME", "FDFileCount");
        bo2.set("NODEDATA", FDFileCountMaps);
        SDK.getBOAPI().update("BO_EU_FILE_OPERATIONNODE", bo2);

        // Returns the ResponseObject text; syncNodeData does not use it.
        return ro.toString();
    }

    //递归获取未关闭的子部门ID，追加到deptIDList中
    public void getDeptIdList(ArrayList<String> deptIDList ,String departmentId){
        // Descends only when the department has subdepartments in the org cache and is itself
        // open. Each open child is appended before its own children are visited, which gives a
        // pre-order list. A closed child is neither added nor descended, so its open descendants
        // are dropped too. The caller owns the list and must add the root itself; nothing here
        // removes entries or checks for duplicates.
        DepartmentModel departmentById = SDK.getORGAPI().getDepartmentById(departmentId);
        //判断是否存在子部门
        if (departmentById.isExistSubModelOfCache() && !departmentById.isClosed()) {
            // Subdepartments are fetched afresh at each level, so the recursion depth equals the
            // depth of the open subtree.
            List<DepartmentModel> subDepartments = SDK.getORGAPI().getSubDepartments(departmentById.getId());
            for (DepartmentModel departmentModel : subDepartments) {
                // 只取未关闭的子部门
                if (!departmentModel.isClosed()) {
                    String id = departmentModel.getId();
                    deptIDList.add(id);
                    // Recursion happens only when isExistSubDepartment reports children. The
                    // recursive call then repeats the cache and closed checks for that child.
                    if (SDK.getORGAPI().isExistSubDepartment(id)) {
                        getDeptIdList(deptIDList,id);
                    }
                }
            }
        }

    }



    /**
     * 方法说明：各部门文件年度更新率
     */
    public String deptFileYearRenewRate(){
        // Share of files per unit whose effective date text contains the current year. The
        // SimpleDateFormat value declared here does not affect the result.
        ResponseObject ro = ResponseObject.newOkResponse();
        // renewRateMap is replaced for every unit before use. The arrays collect one entry per
        // unit, holding deptID, deptName and renewRate, and are stored under BDRenewRate and
        // FDRenewRate.
        JSONObject renewRateMap = new JSONObject();
        JSONArray BDRenewRateMaps = new JSONArray();
        JSONArray FDRenewRateMaps = new JSONArray();

        ArrayList<String> deptIDList = new ArrayList<String>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        List<RowMap> fileRowMaps = null;
        Integer deptFileNum = 0;
        Integer newFileNum = 0;
        String renewRate = null;

        // The year comes from the server clock in the default time zone, so the first run in a new
        // year already tests every file against the new year.
        LocalDateTime nowDate = LocalDateTime.now();
        int currYear = nowDate.getYear();


        NumberFormat numberformat=NumberFormat.getInstance();
        numberformat.setMaximumFractionDigits(2);

        //获取已发布文件
        fileRowMaps = DBSql.getMaps("SELECT ID AS FILEID,EXT6 AS PUBDEPT,PUBLISHDATE,EXT5 AS FILESTATE,PLMETHODID FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISPUBLISH = '1' AND EXT5 = '1' AND PLMETHODID in ('process.epc','control.policy','process.flowchart','data.form')",
                new Object[]{});
        //获取各事业部节点等
        List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'",
                new Object[]{});
        List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'",
                new Object[]{});

        // BD units are expanded with GetNodesUtil.getChildDept here, as in processCONNDDetail, so
        // the file set behind this rate may differ from the one counted by deptFileCount for the
        // same unit.
        if(null != BDInfoMaps && !BDInfoMaps.isEmpty()){
            for(RowMap bdInfoMap : BDInfoMaps){
                renewRateMap = new JSONObject();
                deptFileNum = 0;
                newFileNum = 0;
                renewRate = null;
                String bdDeptID = bdInfoMap.getString("DEPTID");
                deptIDList = new ArrayList<String>();
                deptIDList = GetNodesUtil.getChildDept(bdDeptID, deptIDList);
                if(null != deptIDList && !deptIDList.isEmpty()){
                    Set<String> countedFileIds = new HashSet<>();
                    for(String deptID : deptIDList){
                        for(RowMap fileRowMap : fileRowMaps){
                            // deptFileNum grows once per file, consistent with
                            // the substring counting used elsewhere.
                            if(fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))){
                                deptFileNum = deptFileNum + 1;
                                //生效日期包含当前年份的文件计为已更新
                                String publishDate = "";
                                String plId = fileRowMap.getString("FILEID");
                                String moethodId = fileRowMap.getString("PLMETHODID");
                                // Properties come from PALRepositoryPropertyCache by file ID.
                                // Forms (data.form) take form_effective_date and every other kind
                                // takes effective_date; if several matching properties exist, the
                                // last one in the list wins. A file with no such property keeps
                                // publishDate empty, still counts in deptFileNum, and is never
                                // counted as renewed.
                                List<PALRepositoryPropertyModel> repositoryPropertyList = PALRepositoryPropertyCache.getPropertyByPlId(plId); //通过文件ID获取文件属性
                                if(repositoryPropertyList!=null&&repositoryPropertyList.size()>0){
                                    for(PALRepositoryPropertyModel repositoryPropertyModel:repositoryPropertyList){
                                        if("data.form".equals(moethodId)){ //表单类型文件
                                            if("form_effective_date".equals(repositoryPropertyModel.getPropertyId())){ //获取表单生效日期
                                                publishDate = repositoryPropertyModel.getPropertyValue();
                                            }
                                        }else if("effective_date".equals(repositoryPropertyModel.getPropertyId())){
                                            publishDate = repositoryPropertyModel.getPropertyValue();
                                        }

                                    }

                                }

                                // A file counts as renewed when its date text contains the
                                // current year anywhere. This is a plain substring test, not a
                                // date comparison.
                                if(UtilString.isNotEmpty(publishDate) && publishDate.contains(String.valueOf(currYear))){
                                    newFileNum = newFileNum + 1;
                                }
                            }
                        }
                    }
                }



                // Example: 8 files in the unit, 3 of them with the current year in their date
                // text, give 3/8*100 = 37.5, stored as "37.5". A unit with no files gets "0"
                // instead of NaN from 0/0.
                if(deptFileNum != 0){
                    renewRate = numberformat.format((float)newFileNum / (float)deptFileNum * 100);
                }else{
                    renewRate = "0";
                }

                renewRateMap.put("deptID", bdDeptID);
                renewRateMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
                renewRateMap.put("renewRate", renewRate);
                BDRenewRateMaps.add(renewRateMap);
            }
        }

        // FD units follow the same expansion, property lookup and year test as the BD units above.
        if(null != FDInfoMaps && !FDInfoMaps.isEmpty()){
            for(RowMap fdInfoMap : FDInfoMaps){
                renewRateMap = new JSONObject();
                deptFileNum = 0;
                newFileNum = 0;
                renewRate = null;
                String fdDeptID = fdInfoMap.getString("DEPTID");
                deptIDList = new ArrayList<String>();
                deptIDList = GetNodesUtil.getChildDept(fdDeptID, deptIDList);
                if(null != deptIDList && !deptIDList.isEmpty()){
                    Set<String> countedFileIds = new HashSet<>();
                    for(String deptID : deptIDList){
                        for(RowMap fileRowMap : fileRowMaps){
                            if(fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))){
                                deptFileNum = deptFileNum + 1;
                                String publishDate = "";
                                String plId = fileRowMap.getString("FILEID");
                                String moethodId = fileRowMap.getString("PLMETHODID");
                                List<PALRepositoryPropertyModel> repositoryPropertyList = PALRepositoryPropertyCache.getPropertyByPlId(plId); //通过文件ID获取文件属性
                                if(repositoryPropertyList!=null&&repositoryPropertyList.size()>0){
                                    for(PALRepositoryPropertyModel repositoryPropertyModel:repositoryPropertyList){
                                        if("data.form".equals(moethodId)){ //表单类型文件
                                            if("form_effective_date".equals(repositoryPropertyModel.getPropertyId())){ //获取表单生效日期
                                                publishDate = repositoryPropertyModel.getPropertyValue();
                                            }
                                        }else if("effective_date".equals(repositoryPropertyModel.getPropertyId())){
                                            publishDate = repositoryPropertyModel.getPropertyValue();
                                        }
                                    }
                                }
                                if(UtilString.isNotEmpty(publishDate) && publishDate.contains(String.valueOf(currYear))){
                                    newFileNum = newFileNum + 1;
                                }
                            }
                        }
                    }
                }

                if(deptFileNum != 0){
                    renewRate = numberformat.format((float)newFileNum / (float)deptFileNum * 100);
                }else{
                    renewRate = "0";
                }

                renewRateMap.put("deptID", fdDeptID);
                renewRateMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
                renewRateMap.put("renewRate", renewRate);
                FDRenewRateMaps.add(renewRateMap);
            }
        }

        // The two arrays are also kept in the ResponseObject for the returned text; the stored
        // rows receive the same arrays.
        ro.put("BDRenewRate", BDRenewRateMaps);
        ro.put("FDRenewRate", FDRenewRateMaps);

        //存入业务对象表 BO_EU_FILE_OPERATIONNODE
        BO bo1 = new BO();
        // Same fixed-NAME update as deptFileCount, for the rows BDRenewRate and FDRenewRate.
        String boId1 = DBSql.getString("SELECT ID FROM BO_EU_FILE_OPERATIONNODE WHERE NAME = 'BDRenewRate'");
        bo1.setId(boId1);  //更新数据需设置唯一ID
        bo1.set("TYPE", "部门文件年度更新率");
        bo1.set("NAME", "BDRenewRate");
        bo1.set("NODEDATA", BDRenewRateMaps);
        SDK.getBOAPI().update("BO_EU_FILE_OPERATIONNODE", bo1);

        //存入业务对象表 BO_EU_FILE_OPERATIONNODE
        BO bo2 = new BO();
        String boId2 = DBSql.getString("SELECT ID FROM BO_EU_FILE_OPERATIONNODE WHERE NAME = 'FDRenewRate'");
        bo2.setId(boId2);  //更新数据需设置唯一ID
        bo2.set("TYPE", "部门文件年度更新率");
        bo2.set("NAME", "FDRenewRate");
        bo2.set("NODEDATA", FDRenewRateMaps);
        SDK.getBOAPI().update("BO_EU_FILE_OPERATIONNODE", bo2);

        return ro.toString();
    }

    /**
     * 方法说明：各部门文件年度更新情况（创建、修订、废止数量）
     */
    public String deptFileYearRenewSituation(){
        // Per unit counts of created, revised and abolished files among those whose effective date
        // text contains the current year.
        ResponseObject ro = ResponseObject.newOkResponse();
        // Every counted file is classified as created or revised, never both, and may also count
        // as abolished; files whose date text lacks the current year add nothing. Units are
        // expanded with getDeptIdList, with the root added first, as in deptFileCount.
        JSONObject renewCountMap = new JSONObject();
        JSONArray BDRenewCountMaps = new JSONArray();
        JSONArray FDRenewCountMaps = new JSONArray();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Counters shared by both loops and reset per unit. A single file can raise createCount or
        // updateCount together with abolishCount in the same pass.
        Integer createCount = 0; //创建
        Integer updateCount = 0; //修订
        Integer abolishCount = 0; //废止


        List<RowMap> fileRowMaps = null;
        ArrayList<String> deptIDList = new ArrayList<String>();

        LocalDateTime nowDate = LocalDateTime.now();
        // Same server-clock year as deptFileYearRenewRate, so both statistics switch year at the
        // same moment.
        int currYear = nowDate.getYear();


        //获取已发布文件
        fileRowMaps = DBSql.getMaps("SELECT ID AS FILEID,EXT6 AS PUBDEPT,PUBLISHDATE,EXT5 AS FILESTATE,PLMETHODID FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISPUBLISH = 1 AND EXT5 = '1' AND PLMETHODID in ('process.epc','control.policy','process.flowchart','data.form')",
                new Object[]{});
        //获取各事业部节点等
        List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'",
                new Object[]{});
        List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'",
                new Object[]{});


        if(null != BDInfoMaps && !BDInfoMaps.isEmpty()){
            for(RowMap bdInfoMap : BDInfoMaps){
                renewCountMap = new JSONObject();
                createCount = 0;
                updateCount = 0;
                abolishCount = 0;
                String bdDeptID = bdInfoMap.getString("DEPTID");
                deptIDList = new ArrayList<String>();
                // The try covers the whole unit. An exception from any cache lookup or property
                // read silently ends counting for this unit, and the entry below is still added
                // with the counts reached so far. Other units are unaffected.
                try{
                    deptIDList.add(bdDeptID);
                    getDeptIdList(deptIDList,bdDeptID);

                    if(null != deptIDList && !deptIDList.isEmpty()){
                        Set<String> countedFileIds = new HashSet<>();
                        for(String deptID : deptIDList){
                            for(RowMap fileRowMap : fileRowMaps){
                                if(fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))){
                                    String fileId = fileRowMap.getString("FILEID");
                                    // The cached model supplies the version number, the stop flag
                                    // and the versionId that links all versions of this file.
                                    PALRepositoryModel palRepositoryModel = PALRepositoryCache.getCache().get(fileId);
                                    double version = palRepositoryModel.getVersion();
                                    String fileState = fileRowMap.getString("FILESTATE");
                                    boolean stop = palRepositoryModel.isStop();

                                    //生效日期包含当前年份的文件计入统计
                                    String publishDate = "";
                                    String plId = fileRowMap.getString("FILEID");
                                    String moethodId = fileRowMap.getString("PLMETHODID");
                                    List<PALRepositoryPropertyModel> repositoryPropertyList = PALRepositoryPropertyCache.getPropertyByPlId(plId); //通过文件ID获取文件属性
                                    if(repositoryPropertyList!=null&&repositoryPropertyList.size()>0){
                                        for(PALRepositoryPropertyModel repositoryPropertyModel:repositoryPropertyList){
                                            if("data.form".equals(moethodId)){ //表单类型文件
                                                if("form_effective_date".equals(repositoryPropertyModel.getPropertyId())){ //获取表单生效日期
                                                    publishDate = repositoryPropertyModel.getPropertyValue();
                                                }
                                            }else if("effective_date".equals(repositoryPropertyModel.getPropertyId())){
                                                publishDate = repositoryPropertyModel.getPropertyValue();
                                            }
                                        }

                                    }
                                    //查询当前文件的全部版本
                                    String versionId = palRepositoryModel.getVersionId();
                                    // verList holds every cached version that shares this
                                    // versionId; its size separates a first release from a
                                    // revision.
                                    List<PALRepositoryModel> verList = PALRepositoryCache.getByVersionId(versionId);

                                    if(UtilString.isNotEmpty(publishDate) && publishDate.contains(String.valueOf(currYear))){
                                        //1.0版本或只有一个版本计为创建
                                        if(("1.0").equals(version+"") || verList.size() == 1){
                                            createCount = createCount + 1;
                                        }
                                        //非1.0版本且有多个版本计为修订
                                        if(!("1.0").equals(version+"") && verList.size() > 1){
                                            updateCount = updateCount + 1;
                                        }
                                        // Abolished is counted independently of the two tests
                                        // above, so a stopped version-1.0 file adds to both
                                        // createCount and abolishCount.
                                        if(stop){
                                            abolishCount = abolishCount + 1;
                                        }

                                    }
                                }
                            }
                        }
                    }
                }catch(Exception e) {

                }

                // Written after the try, so a unit whose processing failed still appears with
                // partial or zero counts rather than vanishing from the array.
                renewCountMap.put("deptID", bdDeptID);
                renewCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
                renewCountMap.put("createCount", createCount);
                renewCountMap.put("updateCount", updateCount);
                renewCountMap.put("abolishCount", abolishCount);
                BDRenewCountMaps.add(renewCountMap);
            }
        }

        // FD units use the same rules. This branch fetches the cached model after reading the date
        // properties, which does not change any count.
        if(null != FDInfoMaps && !FDInfoMaps.isEmpty()){
            for(RowMap fdInfoMap : FDInfoMaps){
                renewCountMap = new JSONObject();
                createCount = 0;
                updateCount = 0;
                abolishCount = 0;
                String fdDeptID = fdInfoMap.getString("DEPTID");
                deptIDList = new ArrayList<String>();
                try{
                    deptIDList.add(fdDeptID);
                    getDeptIdList(deptIDList,fdDeptID);
                    if(null != deptIDList && !deptIDList.isEmpty()){
                        Set<String> countedFileIds = new HashSet<>();
                        for(String deptID : deptIDList){
                            for(RowMap fileRowMap : fileRowMaps){
                                if(fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))){
                                    String fileState = fileRowMap.getString("FILESTATE");

                                    //生效日期包含当前年份的文件计入统计
                                    String publishDate = "";
                                    String plId = fileRowMap.getString("FILEID");
                                    String moethodId = fileRowMap.getString("PLMETHODID");
                                    List<PALRepositoryPropertyModel> repositoryPropertyList = PALRepositoryPropertyCache.getPropertyByPlId(plId); //通过文件ID获取文件属性
                                    if(repositoryPropertyList!=null&&repositoryPropertyList.size()>0){
                                        for(PALRepositoryPropertyModel repositoryPropertyModel:repositoryPropertyList){
                                            if("data.form".equals(moethodId)){ //表单类型文件
                                                if("form_effective_date".equals(repositoryPropertyModel.getPropertyId())){ //获取表单生效日期
                                                    publishDate = repositoryPropertyModel.getPropertyValue();
                                                }
                                            }else if("effective_date".equals(repositoryPropertyModel.getPropertyId())){
                                                publishDate = repositoryPropertyModel.getPropertyValue();
                                            }
                                        }

                                    }

                                    //查询当前文件的全部版本
                                    String fileId = fileRowMap.getString("FILEID");
                                    PALRepositoryModel palRepositoryModel = PALRepositoryCache.getCache().get(fileId);
                                    double version = palRepositoryModel.getVersion();
                                    boolean stop = palRepositoryModel.isStop();
                                    String versionId = palRepositoryModel.getVersionId();
                                    List<PALRepositoryModel> verList = PALRepositoryCache.getByVersionId(versionId);

                                    if(UtilString.isNotEmpty(publishDate) && publishDate.contains(String.valueOf(currYear))){
                                        if(("1.0").equals(version+"") || verList.size() == 1){
                                            createCount = createCount + 1;
                                        }
                                        if(!("1.0").equals(version+"") && verList.size() > 1){
                                            updateCount = updateCount + 1;
                                        }
                                        if(stop){
                                            abolishCount = abolishCount + 1;
                                        }

                                    }
                                }
                            }
                        }
                    }
                }catch(Exception e) {

                }


                renewCountMap.put("deptID", fdDeptID);
                renewCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
                renewCountMap.put("createCount", createCount);
                renewCountMap.put("updateCount", updateCount);
                renewCountMap.put("abolishCount", abolishCount);
                FDRenewCountMaps.add(renewCountMap);
            }
        }

        // Both arrays are kept for the returned text and also written below under BDRenewCount and
        // FDRenewCount.
        ro.put("BDRenewCount", BDRenewCountMaps);
        ro.put("FDRenewCount", FDRenewCountMaps);

        //存入业务对象表 BO_EU_FILE_OPERATIONNODE
        BO bo1 = new BO();
        // Same fixed-NAME update pattern; each row's NODEDATA is the whole array for one unit
        // type.
        String boId1 = DBSql.getString("SELECT ID FROM BO_EU_FILE_OPERATIONNODE WHERE NAME = 'BDRenewCount'");
        bo1.setId(boId1);  //更新数据需设置唯一ID
        bo1.set("TYPE", "部门文件年度更新情况");
        bo1.set("NAME", "BDRenewCount");
        bo1.set("NODEDATA", BDRenewCountMaps);
        SDK.getBOAPI().update("BO_EU_FILE_OPERATIONNODE", bo1);

        //存入业务对象表 BO_EU_FILE_OPERATIONNODE
        BO bo2 = new BO();
        String boId2 = DBSql.getString("SELECT ID FROM BO_EU_FILE_OPERATIONNODE WHERE NAME = 'FDRenewCount'");
        bo2.setId(boId2);  //更新数据需设置唯一ID
        bo2.set("TYPE", "部门文件年度更新情况");
        bo2.set("NAME", "FDRenewCount");
        bo2.set("NODEDATA", FDRenewCountMaps);
        SDK.getBOAPI().update("BO_EU_FILE_OPERATIONNODE", bo2);

        return ro.toString();
    }

    /**
     * 方法说明：文件发布时间分布
     * 发布时间取自文件属性中的生效日期
     */
    public String filePubTimeDistribution() throws ParseException{
        // Sorts published files that are not stopped, of four kinds, into age buckets by effective
        // date, and counts each bucket per file kind. Unlike the per-unit methods, it builds one
        // company-wide table of five slots, stored under the NAME fileCount.
        ResponseObject ro = ResponseObject.newOkResponse();
        //存放符合条件数据
        List<RowMap> fileMaps = null;
        // ISSTOP = 0 excludes stopped files here, which the other file queries in this class do
        // not filter. EXT3 supplies the policy subtype used for classification below.
        fileMaps = DBSql.getMaps("SELECT ID AS FILEID,PLMETHODID,EXT3 AS POLICYTYPE, EXT6 AS PUBDEPT,PUBLISHDATE AS PUBDATETIME,EXT5 AS FILESTATE,PLPARENTID FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISPUBLISH = 1 AND ISSTOP =0 AND EXT5 = '1' AND PLMETHODID in ('process.epc','control.policy','process.flowchart','data.form')",
                new Object[]{});

        //获取当前日期
        LocalDate nowDate = LocalDate.now();
        //按照发布时间分类的数据
        ArrayList<RowMap> month6InFileMaps = new ArrayList<RowMap>();
        // One list per age bucket. The five bucket conditions below exclude each other, so each
        // file with a parsed date lands in exactly one list.
        ArrayList<RowMap> year1InFileMaps = new ArrayList<RowMap>();
        ArrayList<RowMap> year2InFileMaps = new ArrayList<RowMap>();
        ArrayList<RowMap> year3InFileMaps = new ArrayList<RowMap>();
        ArrayList<RowMap> year3OutFileMaps = new ArrayList<RowMap>();
        ArrayList<Map> fileCountMaps = new ArrayList<Map>();

        if(null != fileMaps && !fileMaps.isEmpty()){
            int count = 0;
            for(RowMap fileMap : fileMaps){
                // The try covers one file: any exception while reading its properties or parsing
                // its date drops just that file and the loop moves on.
                try{
                    LocalDate PUBDATETIME = null;//发布时间
                    String publishDate = "";
                    String plId = fileMap.getString("FILEID");
                    String moethodId = fileMap.getString("PLMETHODID");
                    // Same property rule as the renewal statistics: forms use form_effective_date,
                    // other kinds use effective_date, and the last match wins.
                    List<PALRepositoryPropertyModel> repositoryPropertyList = PALRepositoryPropertyCache.getPropertyByPlId(plId); //通过文件ID获取文件属性
                    if(repositoryPropertyList!=null&&repositoryPropertyList.size()>0){
                        for(PALRepositoryPropertyModel repositoryPropertyModel:repositoryPropertyList){
                            if("data.form".equals(moethodId)){ //表单类型文件
                                if("form_effective_date".equals(repositoryPropertyModel.getPropertyId())){ //获取表单生效日期
                                    publishDate = repositoryPropertyModel.getPropertyValue();
                                }
                            }else if("effective_date".equals(repositoryPropertyModel.getPropertyId())){
                                publishDate = repositoryPropertyModel.getPropertyValue();
                            }
                        }

                    }
                    if(UtilString.isNotEmpty(publishDate)){
                        // Values longer than 11 characters are cut to their first 10, so text in
                        // the form yyyy-MM-dd HH:mm:ss keeps only its date part. A value of
                        // exactly 11 characters is kept whole, LocalDate.parse then throws, and
                        // the catch below drops the file.
                        if(publishDate.length()>11){
                            publishDate = publishDate.substring(0, 10);
                        }
                        // Only dash-separated text without the character 年 is parsed.
                        // LocalDate.parse needs yyyy-MM-dd with two-digit month and day, so a
                        // one-digit month throws and the file is dropped. Any other format leaves
                        // PUBDATETIME null and is skipped by the continue below.
                        if(!publishDate.contains("年") && publishDate.contains("-")){
                            PUBDATETIME = LocalDate.parse(publishDate);
                        }
                    }

                    // Files without a usable date fall into no bucket, so the bucket totals can be
                    // smaller than the number of rows the query returned.
                    if(PUBDATETIME == null){
                        continue;
                    }
                    // Period.between splits the gap into years, months and days. Example: a gap of
                    // 1 year, 7 months and 17 days has getYears 1 and lands in the one-to-two-year
                    // bucket, while 0 years 8 months lands in six-months-to-one-year. A future
                    // date gives a negative period, whose years and months are both below the
                    // first bucket's limits, so it counts as within six months.
                    Period betweenDate = Period.between(PUBDATETIME, nowDate);
                    if((betweenDate.getYears() < 1) && (betweenDate.getMonths() < 6)){ //小于6月
                        month6InFileMaps.add(fileMap);
                    }
                    if((betweenDate.getMonths() >= 6) && (betweenDate.getYears() < 1)){ //大于半年小于1年
                        year1InFileMaps.add(fileMap);
                    }
                    if((betweenDate.getYears() >= 1) && (betweenDate.getYears() < 2)){ //大于1年小于2年
                        year2InFileMaps.add(fileMap);
                    }
                    if((betweenDate.getYears() >= 2) && (betweenDate.getYears() < 3)){ //大于2年小于3年
                        year3InFileMaps.add(fileMap);
                    }
                    if(betweenDate.getYears() >= 3){ //大于三年
                        year3OutFileMaps.add(fileMap);
                    }

                }catch(Exception e){

                }
            }
        }else{
            // Marks the response when the query returns nothing. The code below still builds five
            // zero slots and writes them, so the stored row is reset to zeros.
            ro.ok("暂无文件");
        }

        /*
         * fileCountMap：每个时间段一条
         * key：timeSlot、流程文件数量、制度文件数量、指导文件数量、表单文件数量
         * 时间段：6个月内、6个月~1年、1年~2年、2年~3年、3年以上
         */
        Integer processFileCount = 0;
        Integer policyFileCount = 0;
        Integer guideFileCount = 0;
        Integer formFileCount = 0;

        // LinkedHashMap keeps insertion order, so every slot lists timeSlot first and the four
        // counts in a fixed order. A new map is made for each slot because the list stores
        // references.
        Map<String,Object> fileCountMap = new LinkedHashMap<>();
        //6个月内
        if(null != month6InFileMaps && !month6InFileMaps.isEmpty()){
            for(RowMap month6InFileMap : month6InFileMaps){
                // EPC and flowchart count as process files. control.policy with POLICYTYPE null,
                // empty or "regulation" counts as a policy, control.policy with "I/O_L4" counts as
                // a guide, and data.form counts as a form. A policy of any other subtype matches
                // no branch and is not counted. The null test in the policy branch comes first, so
                // the guide branch calls equals only on a non-null POLICYTYPE.
                if(month6InFileMap.getString("PLMETHODID").equals("process.epc") || month6InFileMap.getString("PLMETHODID").equals("process.flowchart")){
                    processFileCount = processFileCount + 1;
                }else if(month6InFileMap.getString("PLMETHODID").equals("control.policy") && (null == month6InFileMap.getString("POLICYTYPE") || month6InFileMap.getString("POLICYTYPE").equals("regulation") || month6InFileMap.getString("POLICYTYPE").equals(""))){
                    policyFileCount = policyFileCount + 1;
                }else if(month6InFileMap.getString("PLMETHODID").equals("control.policy") && month6InFileMap.getString("POLICYTYPE").equals("I/O_L4")){
                    guideFileCount = guideFileCount + 1;
                }else if(month6InFileMap.getString("PLMETHODID").equals("data.form")){
                    formFileCount = formFileCount + 1;
                }
            }
        }
        // The first slot is written even when its list is empty, so the array always has five
        // entries, in slot order.
        fileCountMap.put("timeSlot", "【6个月内】");
        fileCountMap.put("processFileCount", processFileCount);
        fileCountMap.put("policyFileCount", policyFileCount);
        fileCountMap.put("guideFileCount", guideFileCount);
        fileCountMap.put("formFileCount", formFileCount);
        fileCountMaps.add(fileCountMap);

        //6个月~1年
        processFileCount = 0;
        // The four counters are reused across slots and reset before each one; without the reset,
        // every slot would include the counts of the slots before it.
        policyFileCount = 0;
        guideFileCount = 0;
        formFileCount = 0;
        // Same classification as the first slot, for files aged six months to under one year.
        if(null != year1InFileMaps && !year1InFileMaps.isEmpty()){
            for(RowMap year1InFileMap : year1InFileMaps){
                if(year1InFileMap.getString("PLMETHODID").equals("process.epc") || year1InFileMap.getString("PLMETHODID").equals("process.flowchart")){
                    processFileCount = processFileCount + 1;
                }else if(year1InFileMap.getString("PLMETHODID").equals("control.policy") && (null == year1InFileMap.getString("POLICYTYPE") || year1InFileMap.getString("POLICYTYPE").equals("regulation") || year1InFileMap.getString("POLICYTYPE").equals(""))){
                    policyFileCount = policyFileCount + 1;
                }else if(year1InFileMap.getString("PLMETHODID").equals("control.policy") && year1InFileMap.getString("POLICYTYPE").equals("I/O_L4")){
                    guideFileCount = guideFileCount + 1;
                }else if(year1InFileMap.getString("PLMETHODID").equals("data.form")){
                    formFileCount = formFileCount + 1;
                }
            }
        }
        fileCountMap = new LinkedHashMap<>();
        fileCountMap.put("timeSlot", "【6个月~1年】");
        fileCountMap.put("processFileCount", processFileCount);
        fileCountMap.put("policyFileCount", policyFileCount);
        fileCountMap.put("guideFileCount", guideFileCount);
        fileCountMap.put("formFileCount", formFileCount);
        fileCountMaps.add(fileCountMap);

        //1年~2年
        processFileCount = 0;
        policyFileCount = 0;
        guideFileCount = 0;
        formFileCount = 0;
        // Same classification, for files aged at least one and under two years.
        if(null != year2InFileMaps && !year2InFileMaps.isEmpty()){
            for(RowMap year2InFileMap : year2InFileMaps){
                if(year2InFileMap.getString("PLMETHODID").equals("process.epc") || year2InFileMap.getString("PLMETHODID").equals("process.flowchart")){
                    processFileCount = processFileCount + 1;
                }else if(year2InFileMap.getString("PLMETHODID").equals("control.policy") && (null == year2InFileMap.getString("POLICYTYPE") || year2InFileMap.getString("POLICYTYPE").equals("regulation") || year2InFileMap.getString("POLICYTYPE").equals(""))){
                    policyFileCount = policyFileCount + 1;
                }else if(year2InFileMap.getString("PLMETHODID").equals("control.policy") && year2InFileMap.getString("POLICYTYPE").equals("I/O_L4")){
                    guideFileCount = guideFileCount + 1;
                }else if(year2InFileMap.getString("PLMETHODID").equals("data.form")){
                    formFileCount = formFileCount + 1;
                }
            }
        }
        fileCountMap = new LinkedHashMap<>();
        fileCountMap.put("timeSlot", "【1年~2年】");
        fileCountMap.put("processFileCount", processFileCount);
        fileCountMap.put("policyFileCount", policyFileCount);
        fileCountMap.put("guideFileCount", guideFileCount);
        fileCountMap.put("formFileCount", formFileCount);
        fileCountMaps.add(fileCountMap);

        //2年~3年
        processFileCount = 0;
        policyFileCount = 0;
        guideFileCount = 0;
        formFileCount = 0;
        // Same classification, for files aged at least two and under three years.
        if(null != year3InFileMaps && !year3InFileMaps.isEmpty()){
            for(RowMap year3InFileMap : year3InFileMaps){
                if(year3InFileMap.getString("PLMETHODID").equals("process.epc") || year3InFileMap.getString("PLMETHODID").equals("process.flowchart")){
                    processFileCount = processFileCount + 1;
                }else if(year3InFileMap.getString("PLMETHODID").equals("control.policy") && (null == year3InFileMap.getString("POLICYTYPE") || year3InFileMap.getString("POLICYTYPE").equals("regulation") || year3InFileMap.getString("POLICYTYPE").equals(""))){
                    policyFileCount = policyFileCount + 1;
                }else if(year3InFileMap.getString("PLMETHODID").equals("control.policy") && year3InFileMap.getString("POLICYTYPE").equals("I/O_L4")){
                    guideFileCount = guideFileCount + 1;
                }else if(year3InFileMap.getString("PLMETHODID").equals("data.form")){
                    formFileCount = formFileCount + 1;
                }
            }
        }
        fileCountMap = new LinkedHashMap<>();
        fileCountMap.put("timeSlot", "【2年~3年】");
        fileCountMap.put("processFileCount", processFileCount);
        fileCountMap.put("policyFileCount", policyFileCount);
        fileCountMap.put("guideFileCount", guideFileCount);
        fileCountMap.put("formFileCount", formFileCount);
        fileCountMaps.add(fileCountMap);

        //3年以上
        processFileCount = 0;
        policyFileCount = 0;
        guideFileCount = 0;
        formFileCount = 0;
        // Same classification, for files three or more years old.
        if(null != year3OutFileMaps && !year3OutFileMaps.isEmpty()){
            for(RowMap year3OutFileMap : year3OutFileMaps){
                if(year3OutFileMap.getString("PLMETHODID").equals("process.epc") || year3OutFileMap.getString("PLMETHODID").equals("process.flowchart")){
                    processFileCount = processFileCount + 1;
                }else if(year3OutFileMap.getString("PLMETHODID").equals("control.policy") && (null == year3OutFileMap.getString("POLICYTYPE") || year3OutFileMap.getString("POLICYTYPE").equals("regulation") || year3OutFileMap.getString("POLICYTYPE").equals(""))){
                    policyFileCount = policyFileCount + 1;
                }else if(year3OutFileMap.getString("PLMETHODID").equals("control.policy") && year3OutFileMap.getString("POLICYTYPE").equals("I/O_L4")){
                    guideFileCount = guideFileCount + 1;
                }else if(year3OutFileMap.getString("PLMETHODID").equals("data.form")){
                    formFileCount = formFileCount + 1;
                }
            }
        }
        fileCountMap = new LinkedHashMap<>();
        fileCountMap.put("timeSlot", "【3年以上】");
        fileCountMap.put("processFileCount", processFileCount);
        fileCountMap.put("policyFileCount", policyFileCount);
        fileCountMap.put("guideFileCount", guideFileCount);
        fileCountMap.put("formFileCount", formFileCount);
        fileCountMaps.add(fileCountMap);


        // ro keeps the maps with Integer counts for the returned text, while the stored row uses
        // the string-valued copy built next.
        ro.put("fileCount", fileCountMaps);



        JSONArray  fileCountMapsArry = new JSONArray();

        for(Map map:fileCountMaps){
            // Each slot map is copied into its own JSONObject with every value turned into its
            // string form, so the stored NODEDATA holds counts such as "5" rather than numbers.
            JSONObject fileCountMapJson = new JSONObject();
            Set keySet1 = map.keySet();
            for(Object object1:keySet1){
                String key = object1.toString();
                String value = map.get(key).toString();
                fileCountMapJson.put(key,value);
            }
            fileCountMapsArry.add(fileCountMapJson);
        }




        //存入业务对象表 BO_EU_FILE_OPERATIONNODE
        BO bo1 = new BO();
        // The whole five-slot array replaces the fileCount row's NODEDATA on each run.
        String boId1 = DBSql.getString("SELECT ID FROM BO_EU_FILE_OPERATIONNODE WHERE NAME = 'fileCount'");
        bo1.setId(boId1);  //更新数据需设置唯一ID
        bo1.set("TYPE", "文件发布时间分布");
        bo1.set("NAME", "fileCount");
        bo1.set("NODEDATA", fileCountMapsArry);
        SDK.getBOAPI().update("BO_EU_FILE_OPERATIONNODE", bo1); //更新数据

        return ro.toString();
    }

    /**
     * 方法说明：节点数量分析
     */
    public String nodeAnalysis(){
        // Counts nodes of published EPC and flowchart files company-wide and derives four rates.
        // Approval and operation nodes are taken as shares of all nodes, online approval as a
        // share of approval nodes, and online operation as a share of operation nodes. Each key
        // put into ro becomes one stored row.
        System.out.println("======流程节点分析======");

        HashMap<String,Object> ro = new HashMap<String, Object>();

        //公司/部门、领域/流程参数
        String unit = "all";
        // unit is fixed to "all" and field to empty. With these literals the first filter copies
        // every row and the second filter is skipped; the department and domain branches run only
        // if these values change.
        String field = "";

        //文件/节点
        List<RowMap> nodeRowMaps = null;
        ArrayList<RowMap> nodeHandleMaps = null;
        //部门ID集合
        ArrayList<String> deptIDList = new ArrayList<String>();

        ArrayList<Map> fieldList = new ArrayList<Map>();

        NumberFormat numberformat=NumberFormat.getInstance();
        numberformat.setMaximumFractionDigits(2);

        //获取已发布流程文件的节点数据
        nodeRowMaps = DBSql.getMaps("SELECT BN.NODEID,BN.NODETYPE,BF.FILEID,BF.PLPARENTID,BF.PUBDEPT FROM BO_EU_PAL_FILENODE5 BN LEFT JOIN BO_EU_PAL_FILE1 BF ON BN.PLID=BF.FILEID WHERE BF.FILESTATE='1' AND BF.PLMETHODID in ('process.epc','process.flowchart')",
                new Object[]{});
        // The WHERE clause tests columns of BF, so nodes whose PLID has no matching file row are
        // excluded despite the LEFT JOIN. Each returned row is one node together with its file's
        // department text and parent frame.
        nodeHandleMaps = new ArrayList<RowMap>();

        //按条件筛选
        //1.部门
        if(null != unit && !unit.equals("")){
            if("all".equals(unit)){
                for(RowMap fileRowMap : nodeRowMaps){
                    nodeHandleMaps.add(fileRowMap);
                }
            }else{
                nodeHandleMaps = new ArrayList<RowMap>();
                deptIDList = new ArrayList<String>();
                //获取部门子结构 deptIDList
                deptIDList = GetNodesUtil.getChildDept(unit, deptIDList);
                for(String deptID : deptIDList){
                    for(RowMap fileMap : nodeRowMaps){
                        // In the department branch, a node row is added only once even when
                        // several department IDs match its PUBDEPT, because of the contains check
                        // on nodeHandleMaps.
                        if(fileMap.getString("PUBDEPT").contains(deptID) && !nodeHandleMaps.contains(fileMap)){
                            nodeHandleMaps.add(fileMap);
                        }
                    }
                }
            }
            // The filtered list replaces nodeRowMaps, so the domain filter works on the rows left
            // after the department filter.
            nodeRowMaps = nodeHandleMaps;
        }
        //2.领域
        if(null != field && !field.equals("")){
            if("all".equals(field)){
                for(RowMap fileRowMap : nodeRowMaps){
                    nodeHandleMaps.add(fileRowMap);
                }
            }else{
                nodeHandleMaps = new ArrayList<RowMap>();
                fieldList = new ArrayList<Map>();
                //获取领域子结构
                fieldList = GetNodesUtil.getChildFrame(field, "", fieldList);
                for(Map fieldMap : fieldList){
                    String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
                    for(RowMap fileMap : nodeRowMaps){
                        // Domain matching compares the file's PLPARENTID with each frame ID of the
                        // subtree by equality, unlike the substring test used for departments.
                        if(fileMap.getString("PLPARENTID").equals(fieldID)){
                            nodeHandleMaps.add(fileMap);
                        }
                    }
                }
            }
            nodeRowMaps = nodeHandleMaps;
        }

        Integer nodeTotalNum = 0; //节点总数
        Integer approvalNodeNum = 0;  //审批节点数
        Integer operationNodeNum = 0;  //操作节点数
        Integer onlineNodeNum = 0;  //线上审批节点数
        Integer itsysNodeNum = 0;  //线上操作节点数

        String approvalRrationate = "0";
        String operationRate = "0";
        String onlineRate = "0";
        String itsysRate = "0";

        // With no rows, the else branch stores every count and rate as 0 or "0" under the same
        // seven keys.
        if(null != nodeRowMaps && !nodeRowMaps.isEmpty()){
            // nodeTotalNum counts node rows, not files.
            nodeTotalNum = nodeRowMaps.size();
            System.out.println("========nodeRowMaps=========="+nodeRowMaps.size());
            approvalNodeNum = 0;
            operationNodeNum = 0;
            onlineNodeNum = 0;
            itsysNodeNum = 0;

            // Approval nodes are method_approval_node and method_service_node; operation nodes are
            // method_approval_node3 and method_service_node4. The online counts take only the
            // first type of each pair, so they are subsets of those counts. Nodes of any other
            // type add only to the total.
            for(RowMap nodeRowMap : nodeRowMaps){
                //1.审批节点
                if(nodeRowMap.getString("NODETYPE").equals("method_approval_node") ||
                        nodeRowMap.getString("NODETYPE").equals("method_service_node")){
                    approvalNodeNum = approvalNodeNum + 1;
                }
                //2.操作节点
                if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3") ||
                        nodeRowMap.getString("NODETYPE").equals("method_service_node4")){
                    operationNodeNum = operationNodeNum + 1;
                }
                //3.线上审批节点
                if(nodeRowMap.getString("NODETYPE").equals("method_approval_node")){
                    onlineNodeNum = onlineNodeNum + 1;
                }
                //4.线上操作节点
                if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3")){
                    itsysNodeNum = itsysNodeNum + 1;
                }

            }

            // Example: 200 nodes with 50 approval nodes, 30 of them method_approval_node, give
            // approvalRrationate "25" and onlineRate "60".
            approvalRrationate = numberformat.format((float)approvalNodeNum / (float)nodeTotalNum * 100);
            operationRate = numberformat.format((float)operationNodeNum / (float)nodeTotalNum * 100);
            onlineRate = numberformat.format((float)onlineNodeNum / (float)approvalNodeNum * 100);
            itsysRate = numberformat.format((float)itsysNodeNum / (float)operationNodeNum * 100);

            // Seven values are stored, each under its key as NAME; counts are Integers and rates
            // are strings.
            ro.put("nodeTotalNum", nodeTotalNum);
            ro.put("approvalNodeNum", approvalNodeNum);
            ro.put("approvalRrationate", approvalRrationate);
            ro.put("onlineRate", onlineRate);
            ro.put("operationNodeNum", operationNodeNum);
            ro.put("operationRate", operationRate);
            ro.put("itsysRate", itsysRate);
        }else{
            nodeTotalNum = 0;
            approvalNodeNum = 0;
            operationNodeNum = 0;
            onlineNodeNum = 0;
            itsysNodeNum = 0;

            approvalRrationate = "0";
            operationRate = "0";
            onlineRate = "0";
            itsysRate = "0";

            ro.put("nodeTotalNum", nodeTotalNum);
            ro.put("approvalNodeNum", approvalNodeNum);
            ro.put("approvalRrationate", approvalRrationate);
            ro.put("onlineRate", onlineRate);
            ro.put("operationNodeNum", operationNodeNum);
            ro.put("operationRate", operationRate);
            ro.put("itsysRate", itsysRate);
        }

        //存入业务对象表 BO_EU_FILE_OPERATIONNODE
        Set<String> keySet = ro.keySet();
        // Each key updates one row found by NAME. HashMap order is unspecified, which does not
        // matter because every row is addressed by name.
        for(String name:keySet){
            BO bo = new BO();
            String boId = DBSql.getString("SELECT ID FROM BO_EU_FILE_OPERATIONNODE WHERE NAME = '"+name+"'");
            bo.setId(boId);  //更新数据需设置唯一ID
            bo.set("TYPE", "流程节点总数");
            bo.set("NAME", name);
            bo.set("NODEDATA", ro.get(name));
            SDK.getBOAPI().update("BO_EU_FILE_OPERATIONNODE", bo); //更新数据
        }

        return ro.toString();
    }

    /**
     * 方法说明：各部门审批节点信息分析
     * 数据来源：业务对象 BO_EU_PAL_FILENODE5、BO_EU_PAL_FILE1 中已发布流程文件的节点
     */
    public String deptNodeAttrApproval(){
        // For each BD and FD unit, counts approval nodes and computes their share of the unit's
        // nodes and the share of online approval nodes among them. Six arrays of per-unit entries
        // are stored, one row per array, each named after its ro key.
        HashMap<String,JSONArray> ro = new HashMap<String, JSONArray>();
        // field is fixed to "all", so the domain filter below copies every node row; the
        // getChildFrame branch runs only for another value.
        String field = "all";

        //文件/节点
        List<RowMap> nodeRowMaps = null;
        ArrayList<RowMap> nodeHandleMaps = null;
        //部门ID集合
        ArrayList<String> deptIDList = new ArrayList<String>();

        ArrayList<Map> fieldList = new ArrayList<Map>();

        NumberFormat numberformat=NumberFormat.getInstance();
        numberformat.setMaximumFractionDigits(2);

        JSONObject deptNodeCountMap = new JSONObject();
        JSONArray BDApprovalNodeCountMaps = new JSONArray();
        JSONArray FDApprovalNodeCountMaps = new JSONArray();
        JSONArray BDApprovalNodeRateMaps = new JSONArray();
        JSONArray FDApprovalNodeRateMaps = new JSONArray();
        JSONArray BDApprovalOLNodeRateMaps = new JSONArray();
        JSONArray FDApprovalOLNodeRateMaps = new JSONArray();


        //获取已发布流程文件的节点数据
        nodeRowMaps = DBSql.getMaps("SELECT BN.NODEID,BN.NODETYPE,BF.FILEID,BF.PLPARENTID,BF.PUBDEPT FROM BO_EU_PAL_FILENODE5 BN LEFT JOIN BO_EU_PAL_FILE1 BF ON BN.PLID=BF.FILEID WHERE BF.FILESTATE='1' AND BF.PLMETHODID in ('process.epc','process.flowchart')",
                new Object[]{});
        nodeHandleMaps = new ArrayList<RowMap>();

        //获取各事业部节点等
        List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'",
                new Object[]{});
        List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'",
                new Object[]{});

        Integer nodeTotalNum = 0; //节点总数
        Integer approvalNodeNum = 0;  //审批节点数
        Integer approvalOLNodeNum = 0;  //线上审批节点数
        // The rate strings are reassigned on both sides of each zero check, so no unit inherits
        // the previous unit's value.
        String approvalRate = "0";
        String approvalOLRate = "0";

        //按领域筛选条件
        if(null != field && !field.equals("")){
            if("all".equals(field)){
                for(RowMap fileRowMap : nodeRowMaps){
                    nodeHandleMaps.add(fileRowMap);
                }
            }else{
                nodeHandleMaps = new ArrayList<RowMap>();
                fieldList = new ArrayList<Map>();
                //获取领域子结构
                fieldList = GetNodesUtil.getChildFrame(field, "", fieldList);
                for(Map fieldMap : fieldList){
                    String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
                    for(RowMap fileMap : nodeRowMaps){
                        if(fileMap.getString("PLPARENTID").equals(fieldID)){
                            nodeHandleMaps.add(fileMap);
                        }
                    }
                }
            }
            nodeRowMaps = nodeHandleMaps;
        }

        // BD units are expanded with GetNodesUtil.getChildDept, and each node is matched through
        // its file's PUBDEPT text.
        if(null != BDInfoMaps && !BDInfoMaps.isEmpty()){
            for(RowMap bdInfoMap : BDInfoMaps){
                deptNodeCountMap = new JSONObject();
                nodeTotalNum = 0;
                approvalNodeNum = 0;
                approvalOLNodeNum = 0;
                String bdDeptID = bdInfoMap.getString("DEPTID");
                deptIDList = new ArrayList<String>();
                //获取部门子结构 deptIDList
                deptIDList = GetNodesUtil.getChildDept(bdDeptID, deptIDList);
                if(null != deptIDList && !deptIDList.isEmpty()){
                    // countedNodes holds whole RowMap rows, so duplicates are detected through
                    // RowMap's equals and hashCode; a fresh set is made for each unit.
                    Set<RowMap> countedNodes = new HashSet<>();
                    for(String deptID : deptIDList){
                        for(RowMap nodeRowMap : nodeRowMaps){
                            // Node rows are matched by the substring of their file's PUBDEPT. A
                            // node is counted once, however many department IDs of the unit's
                            // subtree match.
                            if(nodeRowMap.getString("PUBDEPT").contains(deptID) && countedNodes.add(nodeRowMap)){
                                nodeTotalNum = nodeTotalNum + 1;
                                //审批节点总数
                                if(nodeRowMap.getString("NODETYPE").equals("method_approval_node") ||
                                        nodeRowMap.getString("NODETYPE").equals("method_service_node")){
                                    approvalNodeNum = approvalNodeNum + 1;
                                }
                                //线上审批节点总数
                                if(nodeRowMap.getString("NODETYPE").equals("method_approval_node")){
                                    approvalOLNodeNum = approvalOLNodeNum + 1;
                                }

                            }
                        }
                    }
                }
                // Three separate entries per unit, each a new JSONObject, go into the count, rate
                // and online-rate arrays.
                deptNodeCountMap.put("deptID", bdDeptID);
                deptNodeCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
                deptNodeCountMap.put("approvalNodeNum", approvalNodeNum);
                BDApprovalNodeCountMaps.add(deptNodeCountMap);

                //审批节点占总节点比例
                if(nodeTotalNum != 0){
                    approvalRate = numberformat.format((float)approvalNodeNum / (float)nodeTotalNum * 100);
                }else{
                    approvalRate = "0";
                }
                deptNodeCountMap = new JSONObject();
                deptNodeCountMap.put("deptID", bdDeptID);
                deptNodeCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
                deptNodeCountMap.put("approvalRate", approvalRate);
                BDApprovalNodeRateMaps.add(deptNodeCountMap);

                //线上审批节点占审批节点比例
                if(approvalNodeNum != 0){
                    approvalOLRate = numberformat.format((float)approvalOLNodeNum / (float)approvalNodeNum * 100);
                }else{
                    approvalOLRate = "0";
                }
                deptNodeCountMap = new JSONObject();
                deptNodeCountMap.put("deptID", bdDeptID);
                deptNodeCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
                deptNodeCountMap.put("approvalOLRate", approvalOLRate);
                BDApprovalOLNodeRateMaps.add(deptNodeCountMap);


            }
        }

        // FD units follow the same counting and the same two guarded rates, into the FD arrays.
        if(null != FDInfoMaps && !FDInfoMaps.isEmpty()){
            for(RowMap fdInfoMap : FDInfoMaps){
                deptNodeCountMap = new JSONObject();
                nodeTotalNum = 0;
                approvalNodeNum = 0;
                approvalOLNodeNum = 0;
                String fdDeptID = fdInfoMap.getString("DEPTID");
                deptIDList = new ArrayList<String>();
                //获取部门子结构 deptIDList
                deptIDList = GetNodesUtil.getChildDept(fdDeptID, deptIDList);
                if(null != deptIDList && !deptIDList.isEmpty()){
                    Set<RowMap> countedNodes = new HashSet<>();
                    for(String deptID : deptIDList){
                        for(RowMap nodeRowMap : nodeRowMaps){
                            if(nodeRowMap.getString("PUBDEPT").contains(deptID) && countedNodes.add(nodeRowMap)){
                                nodeTotalNum = nodeTotalNum + 1;
                                //审批节点总数
                                if(nodeRowMap.getString("NODETYPE").equals("method_approval_node") ||
                                        nodeRowMap.getString("NODETYPE").equals("method_service_node")){
                                    approvalNodeNum = approvalNodeNum + 1;
                                }
                                //线上审批节点总数
                                if(nodeRowMap.getString("NODETYPE").equals("method_approval_node")){
                                    approvalOLNodeNum = approvalOLNodeNum + 1;
                                }

                            }
                        }
                    }
                }
                deptNodeCountMap.put("deptID", fdDeptID);
                deptNodeCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
                deptNodeCountMap.put("approvalNodeNum", approvalNodeNum);
                FDApprovalNodeCountMaps.add(deptNodeCountMap);

                //审批节点占总节点比例
                if(nodeTotalNum != 0){
                    approvalRate = numberformat.format((float)approvalNodeNum / (float)nodeTotalNum * 100);
                }else{
                    approvalRate = "0";
                }
                deptNodeCountMap = new JSONObject();
                deptNodeCountMap.put("deptID", fdDeptID);
                deptNodeCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
                deptNodeCountMap.put("approvalRate", approvalRate);
                FDApprovalNodeRateMaps.add(deptNodeCountMap);

                //线上审批节点占审批节点比例
                if(approvalNodeNum != 0){
                    approvalOLRate = numberformat.format((float)approvalOLNodeNum / (float)approvalNodeNum * 100);
                }else{
                    approvalOLRate = "0";
                }
                deptNodeCountMap = new JSONObject();
                deptNodeCountMap.put("deptID", fdDeptID);
                deptNodeCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
                deptNodeCountMap.put("approvalOLRate", approvalOLRate);
                FDApprovalOLNodeRateMaps.add(deptNodeCountMap);

            }
        }

        // The six keys become the NAMEs of the stored rows: counts, rates and online rates, for BD
        // and FD each.
        ro.put("BDApprovalNodeCountMaps", BDApprovalNodeCountMaps);
        ro.put("FDApprovalNodeCountMaps", FDApprovalNodeCountMaps);
        ro.put("BDApprovalNodeRateMaps", BDApprovalNodeRateMaps);
        ro.put("FDApprovalNodeRateMaps", FDApprovalNodeRateMaps);
        ro.put("BDApprovalOLNodeRateMaps", BDApprovalOLNodeRateMaps);
        ro.put("FDApprovalOLNodeRateMaps", FDApprovalOLNodeRateMaps);

        //存入业务对象表 BO_EU_FILE_OPERATIONNODE
        Set<String> keySet = ro.keySet();
        for(String name:keySet){
            BO bo = new BO();
            String boId = DBSql.getString("SELECT ID FROM BO_EU_FILE_OPERATIONNODE WHERE NAME = '"+name+"'");
            bo.setId(boId);  //更新数据需设置唯一ID
            bo.set("TYPE", "审批节点信息");
            bo.set("NAME", name);
            // NODEDATA is given the array's JSON text through toString here, whereas the other
            // methods hand over the JSONArray object itself.
            bo.set("NODEDATA", ro.get(name).toString());
            SDK.getBOAPI().update("BO_EU_FILE_OPERATIONNODE", bo); //更新数据
        }

        return ro.toString();
    }

    /**
     * 方法说明：各部门操作节点信息分析
     * 数据来源：业务对象 BO_EU_PAL_FILENODE5、BO_EU_PAL_FILE1 中已发布流程文件的节点
     */
    public String deptNodeAttrOperation(){
        // Mirrors deptNodeAttrApproval for operation nodes: per unit, counts operation nodes,
        // their share of all nodes, and the share of online operation nodes among them. Six arrays
        // are stored, one row each.
        HashMap<String,JSONArray> ro = new HashMap<String, JSONArray>();
        // As in the approval method, field "all" makes the domain filter copy every node row.
        String field = "all";

        //文件/节点
        List<RowMap> nodeRowMaps = null;
        ArrayList<RowMap> nodeHandleMaps = null;

        //部门ID集合 领域集合
        ArrayList<String> deptIDList = new ArrayList<String>();
        ArrayList<Map> fieldList = new ArrayList<Map>();

        NumberFormat numberformat=NumberFormat.getInstance();
        numberformat.setMaximumFractionDigits(2);

        JSONObject deptNodeCountMap = new JSONObject();
        JSONArray BDOperationNodeCountMaps = new JSONArray();
        JSONArray FDOperationNodeCountMaps = new JSONArray();
        JSONArray BDOperationNodeRateMaps = new JSONArray();
        JSONArray FDOperationNodeRateMaps = new JSONArray();
        JSONArray BDOperationOLNodeRateMaps = new JSONArray();
        JSONArray FDOperationOLNodeRateMaps = new JSONArray();

        //获取已发布流程文件的节点数据
        nodeRowMaps = DBSql.getMaps("SELECT BN.NODEID,BN.NODETYPE,BF.FILEID,BF.PLPARENTID,BF.PUBDEPT FROM BO_EU_PAL_FILENODE5 BN LEFT JOIN BO_EU_PAL_FILE1 BF ON BN.PLID=BF.FILEID WHERE BF.FILESTATE='1' AND BF.PLMETHODID in ('process.epc','process.flowchart')",
                new Object[]{});
        nodeHandleMaps = new ArrayList<RowMap>();

        //获取各事业部节点等
        List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'",
                new Object[]{});
        List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'",
                new Object[]{});

        Integer nodeTotalNum = 0; //节点总数
        Integer operationNodeNum = 0;  //操作节点数
        Integer operationOLNodeNum = 0;  //线上操作节点数
        String operationNodeRate = "0";
        String operationOLNodeRate = "0";

        //按领域筛选条件
        if(null != field && !field.equals("")){
            if("all".equals(field)){
                for(RowMap fileRowMap : nodeRowMaps){
                    nodeHandleMaps.add(fileRowMap);
                }
            }else{
                nodeHandleMaps = new ArrayList<RowMap>();
                fieldList = new ArrayList<Map>();
                //获取领域子结构
                fieldList = GetNodesUtil.getChildFrame(field, "", fieldList);
                for(Map fieldMap : fieldList){
                    String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
                    for(RowMap fileMap : nodeRowMaps){
                        if(fileMap.getString("PLPARENTID").equals(fieldID)){
                            nodeHandleMaps.add(fileMap);
                        }
                    }
                }
            }
            nodeRowMaps = nodeHandleMaps;
        }

        if(null != BDInfoMaps && !BDInfoMaps.isEmpty()){
            for(RowMap bdInfoMap : BDInfoMaps){
                deptNodeCountMap = new JSONObject();
                nodeTotalNum = 0;
                operationNodeNum = 0;
                operationOLNodeNum = 0;
                String bdDeptID = bdInfoMap.getString("DEPTID");
                deptIDList = new ArrayList<String>();
                //获取部门子结构 deptIDList
                deptIDList = GetNodesUtil.getChildDept(bdDeptID, deptIDList);
                if(null != deptIDList && !deptIDList.isEmpty()){
                    Set<RowMap> countedNodes = new HashSet<>();
                    for(String deptID : deptIDList){
                        for(RowMap nodeRowMap : nodeRowMaps){
                            // Same substring match and once-per-unit rule as the approval
                            // statistic, but with the operation node types.
                            if(nodeRowMap.getString("PUBDEPT").contains(deptID) && countedNodes.add(nodeRowMap)){
                                nodeTotalNum = nodeTotalNum + 1;
                                //操作节点总数
                                if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3") ||
                                        nodeRowMap.getString("NODETYPE").equals("method_service_node4")){
                                    operationNodeNum = operationNodeNum + 1;
                                }
                                //线上操作节点总数
                                if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3")){
                                    operationOLNodeNum = operationOLNodeNum + 1;
                                }

                            }
                        }
                    }
                }
                deptNodeCountMap.put("deptID", bdDeptID);
                deptNodeCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
                deptNodeCountMap.put("operationNodeNum", operationNodeNum);
                BDOperationNodeCountMaps.add(deptNodeCountMap);

                //操作节点占总节点比例
                if(nodeTotalNum != 0){
                    // Example: 60 nodes with 15 operation nodes, 6 of them method_approval_node3,
                    // give operationNodeRate "25" and operationOLNodeRate "40"; zero denominators
                    // store "0".
                    operationNodeRate = numberformat.format((float)operationNodeNum / (float)nodeTotalNum * 100);
                }else{
                    operationNodeRate = "0";
                }
                deptNodeCountMap = new JSONObject();
                deptNodeCountMap.put("deptID", bdDeptID);
                deptNodeCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
                deptNodeCountMap.put("operationNodeRate", operationNodeRate);
                BDOperationNodeRateMaps.add(deptNodeCountMap);

                //线上操作节点占操作节点比例
                if(operationNodeNum != 0){
                    operationOLNodeRate = numberformat.format((float)operationOLNodeNum / (float)operationNodeNum * 100);
                }else{
                    operationOLNodeRate = "0";
                }
                deptNodeCountMap = new JSONObject();
                deptNodeCountMap.put("deptID", bdDeptID);
                deptNodeCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
                deptNodeCountMap.put("operationOLNodeRate", operationOLNodeRate);
                BDOperationOLNodeRateMaps.add(deptNodeCountMap);


            }
        }

        if(null != FDInfoMaps && !FDInfoMaps.isEmpty()){
            for(RowMap fdInfoMap : FDInfoMaps){
                deptNodeCountMap = new JSONObject();
                nodeTotalNum = 0;
                operationNodeNum = 0;
                operationOLNodeNum = 0;
                String fdDeptID = fdInfoMap.getString("DEPTID");
                deptIDList = new ArrayList<String>();
                //获取部门子结构 deptIDList
                deptIDList = GetNodesUtil.getChildDept(fdDeptID, deptIDList);
                if(null != deptIDList && !deptIDList.isEmpty()){
                    Set<RowMap> countedNodes = new HashSet<>();
                    for(String deptID : deptIDList){
                        for(RowMap nodeRowMap : nodeRowMaps){
                            if(nodeRowMap.getString("PUBDEPT").contains(deptID) && countedNodes.add(nodeRowMap)){
                                nodeTotalNum = nodeTotalNum + 1;
                                //操作节点总数
                                if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3") ||
                                        nodeRowMap.getString("NODETYPE").equals("method_service_node4")){
                                    operationNodeNum = operationNodeNum + 1;
                                }
                                //线上操作节点总数
                                if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3")){
                                    operationOLNodeNum = operationOLNodeNum + 1;
                                }

                            }
                        }
                    }
                }
                deptNodeCountMap.put("deptID", fdDeptID);
                deptNodeCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
                deptNodeCountMap.put("operationNodeNum", operationNodeNum);
                FDOperationNodeCountMaps.add(deptNodeCountMap);

                //操作节点占总节点比例
                if(nodeTotalNum != 0){
                    operationNodeRate = numberformat.format((float)operationNodeNum / (float)nodeTotalNum * 100);
                }else{
                    operationNodeRate = "0";
                }
                deptNodeCountMap = new JSONObject();
                deptNodeCountMap.put("deptID", fdDeptID);
                deptNodeCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
                deptNodeCountMap.put("operationNodeRate", operationNodeRate);
                FDOperationNodeRateMaps.add(deptNodeCountMap);

                //线上操作节点占操作节点比例
                if(operationNodeNum != 0){
                    operationOLNodeRate = numberformat.format((float)operationOLNodeNum / (float)operationNodeNum * 100);
                }else{
                    operationOLNodeRate = "0";
                }
                deptNodeCountMap = new JSONObject();
                deptNodeCountMap.put("deptID", fdDeptID);
                deptNodeCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
                deptNodeCountMap.put("operationOLNodeRate", operationOLNodeRate);
                FDOperationOLNodeRateMaps.add(deptNodeCountMap);

            }
        }

        // Six keys, in the same count, rate and online-rate layout as the approval rows.
        ro.put("BDOperationNodeCountMaps", BDOperationNodeCountMaps);
        ro.put("FDOperationNodeCountMaps", FDOperationNodeCountMaps);
        ro.put("BDOperationNodeRateMaps", BDOperationNodeRateMaps);
        ro.put("FDOperationNodeRateMaps", FDOperationNodeRateMaps);
        ro.put("BDOperationOLNodeRateMaps", BDOperationOLNodeRateMaps);
        ro.put("FDOperationOLNodeRateMaps", FDOperationOLNodeRateMaps);

        //存入业务对象表 BO_EU_FILE_OPERATIONNODE
        Set<String> keySet = ro.keySet();
        for(String name:keySet){
            BO bo = new BO();
            String boId = DBSql.getString("SELECT ID FROM BO_EU_FILE_OPERATIONNODE WHERE NAME = '"+name+"'");
            bo.setId(boId);  //更新数据需设置唯一ID
            bo.set("TYPE", "操作节点信息");
            bo.set("NAME", name);
            // NODEDATA receives the JSONArray object directly, unlike deptNodeAttrApproval, which
            // stores the same kind of array as text.
            bo.set("NODEDATA", ro.get(name));
            SDK.getBOAPI().update("BO_EU_FILE_OPERATIONNODE", bo); //更新数据
        }

        // Returns HashMap.toString output, in {key=value} form; syncNodeData ignores it.
        return ro.toString();
    }


}

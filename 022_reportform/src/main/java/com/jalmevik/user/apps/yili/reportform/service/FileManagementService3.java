/*
 * Builds the JSON payloads for a document-analysis dashboard from the BO_EU_PAL_FILE1 file table,
 * the department tables and the frame (field) table. Each public method is a separate endpoint: it
 * reads rows through DBSql, adds values to a ResponseObject and returns that object's string form.
 * The statistics endpoints narrow the file rows in a fixed order: first by file category from
 * PLMETHODID and POLICYTYPE, then by unit, keeping rows whose PUBDEPT text contains an id from the
 * department subtree that GetNodesUtil.getChildDept returns, then by field, keeping rows whose
 * PLPARENTID equals an id from the frame subtree that GetNodesUtil.getChildFrame returns. After
 * filtering they count the rows. The queryTerms endpoints build the department and field option
 * trees through TreeUtil.buildTree. Calls share no state; deptFileCount and deptFileYearRenewRate
 * count rows that their caller passes in.
 */
package com.jalmevik.user.apps.yili.reportform.service;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.yili.reportform.util.GetNodesUtil;
import com.jalmevik.user.apps.yili.reportform.util.TreeUtil;

import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 文档分析报表接口
 */
public class FileManagementService3 extends ActionWeb {
    UserContext _uc;

    /**
     * Hands the context to ActionWeb and also keeps it in _uc. Every endpoint below still takes
     * its own UserContext parameter.
     */
    public FileManagementService3(UserContext uc) {
        super(uc);
        _uc = uc;
    }

    /**
     * 文件总量及分类数量查询接口
     */
    public String fileTotal(UserContext uc, RequestParams params) {
        // Counts published files (FILESTATE '1') in four categories. The fileTotal reported here
        // is the sum of the four category counts, not the number of rows read.
        ResponseObject ro = ResponseObject.newOkResponse();

        Integer fileTotal = 0;//总数
        Integer processFile = 0;//流程
        Integer policyFile = 0;//制度
        Integer guideFile = 0;//操作指导
        Integer formFile = 0;//表单模板

        HashMap<String, Object> fileSortMap = new HashMap<String, Object>();

        List<RowMap> fileRowMaps = DBSql.getMaps("SELECT FILEID,PLMETHODID,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILESTATE='1'");

        if (null != fileRowMaps && !fileRowMaps.isEmpty()) {

            for (RowMap fileRowMap : fileRowMaps) {
                // The branches are checked in order, and the first match decides the category. A
                // control.policy row counts as 制度 when POLICYTYPE is "regulation" or empty, and as
                // 操作指导 when it is "I/O_L4". Any other method id or policy type matches no branch
                // and is left out of every count. For example, rows with epc, flowchart,
                // policy/regulation and policy/other give fileTotal 3, processFile 1, policyFile 1
                // and guideFile 0.
                if (fileRowMap.getString("PLMETHODID").equals("process.epc") || fileRowMap.getString("PLMETHODID").equals("process.flowchart")) {//流程
                    //计算总量
                    fileTotal++;
                    //流程文件数量
                    processFile++;

                } else if (fileRowMap.getString("PLMETHODID").equals("control.policy") && (fileRowMap.getString("POLICYTYPE").equals("regulation") || null == fileRowMap.getString("POLICYTYPE") || fileRowMap.getString("POLICYTYPE").equals(""))) {//制度
                    //计算总量
                    fileTotal++;
                    //制度文件数量
                    policyFile++;
                } else if (fileRowMap.getString("PLMETHODID").equals("control.policy") && fileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {//操作指导
                    //计算总量
                    fileTotal++;
                    //操作指导文件数量
                    guideFile++;
                } else if (fileRowMap.getString("PLMETHODID").equals("data.form")) {//表单
                    //计算总量
                    fileTotal++;
                    //表单文件数量
                    formFile++;
                }

            }
        }
        // The total sits at the top level and the four subtotals sit in the nested fileSort map.
        // When the query returns no rows, all five values are 0.
        ro.put("fileTotal", fileTotal);
        fileSortMap.put("processFile", processFile);
        fileSortMap.put("policyFile", policyFile);
        fileSortMap.put("guideFile", guideFile);
        fileSortMap.put("formFile", formFile);

        ro.put("fileSort", fileSortMap);

        return ro.toString();
    }

    /**
     * 筛选条件接口
     */
    public String queryTerms5(UserContext uc, RequestParams params) {
        // Returns three sets of filter options: five fixed file-type choices, a department tree
        // and a field tree. The termsKey values are the same fileType keys that fileStatistics and
        // citationAnalysis test for.
        ResponseObject ro = ResponseObject.newOkResponse();

        HashMap<String, Object> fileType = new HashMap<String, Object>();


        // The list is filled in a fixed order with "totalFile" first. Each entry is a fresh map,
        // so later puts never overwrite an earlier entry.
        ArrayList<Map> fileTypes = new ArrayList<>();
        fileType = new HashMap<String, Object>();
        fileType.put("termsKey", "totalFile");
        fileType.put("termsVal", "全部");
        fileTypes.add(fileType);

        fileType = new HashMap<String, Object>();
        fileType.put("termsKey", "processFile");
        fileType.put("termsVal", "流程");
        fileTypes.add(fileType);

        fileType = new HashMap<String, Object>();
        fileType.put("termsKey", "policyFile");
        fileType.put("termsVal", "制度");
        fileTypes.add(fileType);

        fileType = new HashMap<String, Object>();
        fileType.put("termsKey", "guideFile");
        fileType.put("termsVal", "操作指导");
        fileTypes.add(fileType);

        fileType = new HashMap<String, Object>();
        fileType.put("termsKey", "formFile");
        fileType.put("termsVal", "表单/模板");
        fileTypes.add(fileType);

        ro.put("fileTypes", fileTypes);


        // Reads only open departments (CLOSED='0') of one fixed company id. Six fixed department
        // ids are excluded by the NOT IN list.
        List<RowMap> deptMaps = DBSql.getMaps("SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX " +
                "FROM ORGDEPARTMENT WHERE COMPANYID='8911e732-b42a-4556-853f-ad32761bcbee' AND CLOSED='0' AND ID not in ('5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe'," +
                "'e79281b1-2f81-4895-b30e-9f96e9ad0e2c','53d3076d-cd2d-4f5b-bacb-8e93273e9f44','9c795620-93c6-485c-b9fa-93536c988da8'," +
                "'12d42abb-a58f-411b-8c71-0a421a27eafc','65048aee-157f-49f2-a2dc-5903dd26f519')");
        String nodeType = null;
        ArrayList<Map> deptNodes = new ArrayList<Map>();
        // Each row becomes a flat map with the keys ID, PARENTID, name, ORDERINDEX, TLEVEL and
        // nodeType "dept". ORDERINDEX and TLEVEL stay strings here, while the field nodes below
        // use Integers.
        for (RowMap deptMap : deptMaps) {
            HashMap<String, Object> deptNode = new HashMap<String, Object>();
            nodeType = "dept";
            deptNode.put("ID", deptMap.getString("ID"));
            deptNode.put("PARENTID", deptMap.getString("PARENTDEPARTMENTID"));
            deptNode.put("name", deptMap.getString("DEPARTMENTNAME"));
            deptNode.put("ORDERINDEX", deptMap.getString("ORDERINDEX"));
            deptNode.put("TLEVEL", deptMap.getString("LAYER"));
            deptNode.put("nodeType", nodeType);
            deptNodes.add(deptNode);
        }
        // TreeUtil.buildTree receives the flat list and returns the nested structure sent to the
        // client. The literal arguments are passed on exactly as that utility expects.
        List<Map> deptTreeNodes = TreeUtil.buildTree("1", deptNodes, "0", "dept", "3", null);

        //领域节点集合
        ArrayList<Map> frameList = new ArrayList<>();
        ArrayList<Map> fieldMaps = new ArrayList<>();
        // Level-1 frames with a non-null FRAMETYPE are the starting points. Each one is expanded
        // into its subtree below.
        List<RowMap> L1Maps = DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMETYPE,FRAMEORDERINDEX " +
                "FROM BO_EU_PAL_FRAME WHERE FRAMELEVEL=1 AND FRAMETYPE IS NOT NULL ");
        String hasRoot = "Y";
        if (null != L1Maps && !L1Maps.isEmpty()) {
            for (RowMap l1Map : L1Maps) {
                String L1ID = l1Map.getString("FRAMEID");
                frameList = new ArrayList<>();
                // Each root gets a new list that getChildFrame fills with the root's subtree, and
                // the lists of all roots are added to fieldMaps one after another. Here hasRoot is
                // "Y", while the field filters in the statistics endpoints pass an empty string.
                frameList = GetNodesUtil.getChildFrame(L1ID, hasRoot, frameList);
                fieldMaps.addAll(frameList);
            }
        }
        ArrayList<Map> fieldNodes = new ArrayList<Map>();
        for (Map fieldMap : fieldMaps) {
            HashMap<String, Object> fieldNode = new HashMap<String, Object>();
            fieldNode.put("ID", String.valueOf(fieldMap.get("FRAMEID")));
            fieldNode.put("PARENTID", String.valueOf(fieldMap.get("FRAMEPARENTID")));
            fieldNode.put("name", String.valueOf(fieldMap.get("FRAMENAME")));
            // FRAMEORDERINDEX and FRAMELEVEL must hold digits. A missing value turns into the text
            // "null", so Integer.valueOf throws NumberFormatException and the whole request fails.
            fieldNode.put("ORDERINDEX", Integer.valueOf(String.valueOf(fieldMap.get("FRAMEORDERINDEX"))));
            fieldNode.put("TLEVEL", Integer.valueOf(String.valueOf(fieldMap.get("FRAMELEVEL"))));
            fieldNodes.add(fieldNode);
        }
        // The field nodes have no nodeType key. They go to TreeUtil.buildTree with "process" as
        // its third argument, where the department tree used "0".
        List<Map> fieldTreeNodes = TreeUtil.buildTree("1", fieldNodes, "process", null, null, null);

        ro.put("deptTreeNodes", deptTreeNodes);
        ro.put("fieldTreeNodes", fieldTreeNodes);

        return ro.toString();
    }


    /**
     * 1)筛选条件
     * 2)文件来源
     * 3)所属领域
     * 4)文件状态
     * 5)总浏览次数
     * 6)体系建设文件统计
     */
    public String fileStatistics(UserContext uc, RequestParams params) {
        // Counts files by state, after the optional fileType, unit and field filters, and reports
        // a view count. A parameter that is null or empty skips its filter step.
        ResponseObject ro = ResponseObject.newOkResponse();
        String fileType = params.get("fileType");
        String unit = params.get("unit");
        String field = params.get("field");


        ArrayList<String> deptIDList = new ArrayList<String>();
        ArrayList<Map> fieldList = new ArrayList<Map>();


        // Unlike fileTotal, this query reads rows of every state for the four method ids. The
        // state counts below therefore see drafts under approval and voided files as well.
        List<RowMap> fileRowMaps = DBSql.getMaps("SELECT FILEID,PUBDEPT,PLPARENTID,PLMETHODID,POLICYTYPE,FILESTATE,VIEWCOUNT " +
                "FROM BO_EU_PAL_FILE1 WHERE PLMETHODID='process.epc' OR PLMETHODID='process.flowchart' " +
                "OR PLMETHODID='control.policy' OR PLMETHODID='data.form'");

        ArrayList<RowMap> fileHandleMaps = new ArrayList<RowMap>();

        //1、条件1
        if (null != fileType && !fileType.equals("")) {
            // The new list starts empty, and only a recognised key fills it. An unknown value such
            // as "xyz" matches no branch, leaves the set empty and ends in the no-files answer.
            // "totalFile" and "all" both keep every row.
            fileHandleMaps = new ArrayList<RowMap>();
            if (fileType.equals("totalFile") || fileType.equals("all")) {
                for (RowMap fileRowMap : fileRowMaps) {
                    fileHandleMaps.add(fileRowMap);
                }
            }

            if (fileType.equals("processFile")) {
                for (RowMap fileRowMap : fileRowMaps) {
                    if (fileRowMap.getString("PLMETHODID").equals("process.epc") || fileRowMap.getString("PLMETHODID").equals("process.flowchart")) {
                        fileHandleMaps.add(fileRowMap);
                    }
                }
            }
            if (fileType.equals("policyFile")) {
                for (RowMap fileRowMap : fileRowMaps) {
                    // This uses the same 制度 rule as fileTotal: control.policy with POLICYTYPE
                    // "regulation" or empty.
                    if (fileRowMap.getString("PLMETHODID").equals("control.policy")
                            && (fileRowMap.getString("POLICYTYPE").equals("regulation") || null == fileRowMap.getString("POLICYTYPE") || fileRowMap.getString("POLICYTYPE").equals(""))) {
                        fileHandleMaps.add(fileRowMap);
                    }
                }
            }
            if (fileType.equals("guideFile")) {
                for (RowMap fileRowMap : fileRowMaps) {
                    if (fileRowMap.getString("PLMETHODID").equals("control.policy") && fileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
                        fileHandleMaps.add(fileRowMap);
                    }
                }
            }
            if (fileType.equals("formFile")) {
                for (RowMap fileRowMap : fileRowMaps) {
                    if (fileRowMap.getString("PLMETHODID").equals("data.form")) {
                        fileHandleMaps.add(fileRowMap);
                    }
                }
            }

            // The filtered list replaces fileRowMaps, so the unit and field steps only narrow what
            // this step kept.
            fileRowMaps = fileHandleMaps;
        }


        //2、条件2
        if (null != unit && !unit.equals("")) {
            // "all" means no department restriction. The rows are copied into a new list, so later
            // steps never change the list from the earlier step.
            if ("all".equals(unit)) {
                fileHandleMaps = new ArrayList<RowMap>();
                for (RowMap fileRowMap : fileRowMaps) {
                    fileHandleMaps.add(fileRowMap);
                }
            } else {
                fileHandleMaps = new ArrayList<RowMap>();
                deptIDList = new ArrayList<String>();
                // getChildDept fills the empty list it is given with the ids of the chosen unit's
                // department subtree.
                deptIDList = GetNodesUtil.getChildDept(unit, deptIDList);

                // A file is kept, once, when its PUBDEPT text contains one of the department ids
                // returned for the chosen unit.
                for (String deptID : deptIDList) {
                    // The duplicate check uses List.contains, a linear scan. The cost grows with
                    // the number of department ids times the rows times the rows kept so far.
                    for (RowMap fileRowMap : fileRowMaps) {
                        if (fileRowMap.getString("PUBDEPT").contains(deptID) && !fileHandleMaps.contains(fileRowMap)) {
                            fileHandleMaps.add(fileRowMap);
                        }
                    }
                }
            }
            fileRowMaps = fileHandleMaps;
        }


        //3、条件3
        if (null != field && !field.equals("")) {
            if ("all".equals(field)) {
                fileHandleMaps = new ArrayList<RowMap>();
                for (RowMap fileRowMap : fileRowMaps) {
                    fileHandleMaps.add(fileRowMap);
                }
            } else {
                fileHandleMaps = new ArrayList<RowMap>();
                fieldList = new ArrayList<Map>();
                // getChildFrame is called with an empty hasRoot. Its list supplies the FRAMEID
                // values that a row's PLPARENTID is compared with.
                fieldList = GetNodesUtil.getChildFrame(field, "", fieldList);

                // Matching on PLPARENTID is exact string equality, not a substring test. A row is
                // added once for each entry in fieldList whose FRAMEID equals its parent id.
                for (Map fieldMap : fieldList) {
                    String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
                    for (RowMap fileRowMap : fileRowMaps) {
                        if (fileRowMap.getString("PLPARENTID").equals(fieldID)) {
                            fileHandleMaps.add(fileRowMap);
                        }
                    }
                }
            }

            fileRowMaps = fileHandleMaps;
        }


        Integer publishedCount = 0;//已发布
        Integer inApprovalCount = 0;//审批中
        Integer expiredCount = 0;//已作废
        Integer consultCount = 0;//查阅次数

        // Counts every login-log row with LOGTYPE '3', whatever the filters. When files remain,
        // this count is the value sent out as consultCount.
        String sql = "SELECT count(*) FROM BO_EU_USER_LOGIN_LOG WHERE LOGTYPE = '3'";

        String count = DBSql.getString(sql);
        // Each row counts toward at most one state. For states 1, 1, 2, 3 and 4 the result is
        // published 2, inApproval 1 and expired 1. State "4" counts in none of them.
        if (null != fileRowMaps && !fileRowMaps.isEmpty()) {
            for (RowMap fileRowMap : fileRowMaps) {
                String fileState = fileRowMap.getString("FILESTATE");

                Integer VIEWCOUNT = fileRowMap.getInt("VIEWCOUNT");
                if (fileState.equals("1")) {//已发布
                    //已发布数量
                    publishedCount++;
                }
                if (fileState.equals("2")) {//审批中
                    //审批中数量
                    inApprovalCount++;
                }
                if (fileState.equals("3")) {//已作废
                    //已作废数量
                    expiredCount++;
                }
                //查阅次数
                consultCount += VIEWCOUNT;

            }
            ro.put("publishedCount", publishedCount);
            ro.put("inApprovalCount", inApprovalCount);
            ro.put("expiredCount", expiredCount);
            // consultCount goes out as the login-log count string, so it stays the same whatever
            // fileType, unit or field is chosen.
            ro.put("consultCount", count);

        } else {
            // When no rows remain, the answer carries the no-files message and all four values as
            // numeric 0. Here consultCount is 0, not the login-log count.
            ro.ok("暂无文件");
            publishedCount = 0;//已发布
            inApprovalCount = 0;//审批中
            expiredCount = 0;//已作废
            consultCount = 0;//查阅次数

            ro.put("publishedCount", publishedCount);
            ro.put("inApprovalCount", inApprovalCount);
            ro.put("expiredCount", expiredCount);
            ro.put("consultCount", consultCount);
        }

        return ro.toString();
    }

    /**
     * Reads the PROPERTYVALUE JSON stored for a PLID and property id and returns its
     * relationShapeText. It returns "" when there is no row, when the value or key is empty, or
     * when parsing fails, because every exception is swallowed.
     */
    public String getArrtValue(String plId, String ArrtKey, String type) {
        String arrtValue = "";
        try {
            // Both values are bound as parameters, never joined into the SQL text.
            String sql = "select PROPERTYVALUE from APP_ACT_COE_PAL_PROP where PLID = ? and PROPERTYID = ?";
            String relatFileJson = DBSql.getString(sql, new Object[]{plId, ArrtKey});
            if (UtilString.isNotEmpty(relatFileJson)) {
                JSONObject parseObject = JSONObject.parseObject(relatFileJson);
                String fileNames = parseObject.getString("relationShapeText");
                if (UtilString.isNotEmpty(fileNames)) {
                    arrtValue = fileNames;
                }
            }
        } catch (Exception e) {

        }
        return arrtValue;
    }

    /**
     * 各科室文件数量统计
     */
    public String deptFileCount(UserContext uc, RequestParams params, List<RowMap> fileRowMaps) {

        // Counts files per department for the BD and FD department groups. fileRowMaps comes from
        // the caller, and each row must carry FILEID and PUBDEPT.
        ResponseObject ro = ResponseObject.newOkResponse();

        HashMap<String, Object> deptFileCountMap = new HashMap<String, Object>();
        ArrayList<String> deptIDList = new ArrayList<String>();

        ArrayList<Map> BDFileCountMaps = new ArrayList<Map>();
        ArrayList<Map> FDFileCountMaps = new ArrayList<Map>();

        Integer fileCount = 0;

        // The department lists come from the abbreviation table, split by DEPTTYPE. Each group
        // gives its own list in the response, in the order the query returns.
        List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'");
        List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'");
        //各BD文件数量统计
        if (null != BDInfoMaps && !BDInfoMaps.isEmpty()) {
            for (RowMap bdInfoMap : BDInfoMaps) {
                deptFileCountMap = new HashMap<String, Object>();
                fileCount = 0;
                String bdDeptID = bdInfoMap.getString("DEPTID");
                deptIDList = new ArrayList<String>();
                // A department's count covers its whole subtree, as returned by getChildDept, not
                // just its own id.
                deptIDList = GetNodesUtil.getChildDept(bdDeptID, deptIDList);

                if (null != deptIDList && !deptIDList.isEmpty()) {
                    // HashSet.add returns false for a FILEID already seen, so a file is counted
                    // once per department even if its PUBDEPT contains several subtree ids. For
                    // example, subtree {D1, D2} and PUBDEPT "D1,D2" add 1, not 2. The set is new
                    // for each department, so the same file can still count for several
                    // departments.
                    Set<String> countedFileIds = new HashSet<>();
                    for (String deptID : deptIDList) {
                        for (RowMap fileRowMap : fileRowMaps) {
                            if (fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))) {
                                fileCount++;
                            }
                        }
                    }
                }
                deptFileCountMap.put("deptID", bdDeptID);
                // deptName holds the ABBREVIATION column, not DEPTNAME.
                deptFileCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
                deptFileCountMap.put("fileCount", fileCount);
                BDFileCountMaps.add(deptFileCountMap);
            }
        }
        //各FD文件数量统计
        if (null != FDInfoMaps && !FDInfoMaps.isEmpty()) {
            // The FD loop repeats the BD counting exactly, with a fresh count and a fresh set for
            // each department.
            for (RowMap fdInfoMap : FDInfoMaps) {
                deptFileCountMap = new HashMap<String, Object>();
                fileCount = 0;
                String fdDeptID = fdInfoMap.getString("DEPTID");
                deptIDList = new ArrayList<String>();
                deptIDList = GetNodesUtil.getChildDept(fdDeptID, deptIDList);
                if (null != deptIDList && !deptIDList.isEmpty()) {
                    Set<String> countedFileIds = new HashSet<>();
                    for (String deptID : deptIDList) {
                        for (RowMap fileRowMap : fileRowMaps) {
                            if (fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))) {
                                fileCount++;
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
        return ro.toString();
    }


    /**
     * 各科室年度更新率
     */
    public String deptFileYearRenewRate(UserContext uc, RequestParams params, List<RowMap> fileRowMaps) {

        // For each BD and FD department, computes the share of the department's files whose
        // publish date text contains the current year, as a percentage string. The rows from the
        // caller must carry FILEID, PUBDEPT and PUBDATETIME.
        ResponseObject ro = ResponseObject.newOkResponse();

        HashMap<String, Object> renewRateMap = new HashMap<String, Object>();

        ArrayList<Map> BDRenewRateMaps = new ArrayList<Map>();
        ArrayList<Map> FDRenewRateMaps = new ArrayList<Map>();

        ArrayList<String> deptIDList = new ArrayList<String>();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Integer deptFileNum = 0;
        Integer newFileNum = 0;
        String renewRate = null;
        LocalDateTime nowDate = LocalDateTime.now();
        // The year is read once per call, so every department is measured against the same year.
        int nowYear = nowDate.getYear();


        NumberFormat numberformat = NumberFormat.getInstance();
        // Percentages show at most two decimal places. The format comes from the default locale.
        numberformat.setMaximumFractionDigits(2);

        List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'");
        List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'");

        //各BD年度更新率
        if (null != BDInfoMaps && !BDInfoMaps.isEmpty()) {
            for (RowMap bdInfoMap : BDInfoMaps) {
                renewRateMap = new HashMap<String, Object>();
                deptFileNum = 0;
                newFileNum = 0;
                renewRate = null;
                String bdDeptID = bdInfoMap.getString("DEPTID");
                deptIDList = new ArrayList<String>();
                deptIDList = GetNodesUtil.getChildDept(bdDeptID, deptIDList);

                if (null != deptIDList && !deptIDList.isEmpty()) {
                    // Each FILEID counts once per department, so the total and the new count can
                    // never differ in which files they include.
                    Set<String> countedFileIds = new HashSet<>();
                    for (String deptID : deptIDList) {
                        for (RowMap fileRowMap : fileRowMaps) {
                            if (fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))) {
                                deptFileNum++;
                                String publishDate = fileRowMap.getString("PUBDATETIME");//发布时间
                                // The date is not parsed. The text only has to contain the four
                                // digits of the current year somewhere, and an empty or null date
                                // never counts as new.
                                if (UtilString.isNotEmpty(publishDate) && publishDate.contains(String.valueOf(nowYear))) {
                                    newFileNum++;
                                }
                            }
                        }
                    }
                }
                // The rate is new over total times 100. For example, 3 of 8 gives "37.5" and 1 of
                // 3 gives "33.33". The check on zero avoids dividing by zero for a department with
                // no files.
                if (deptFileNum != 0) {
                    renewRate = numberformat.format((float) newFileNum / (float) deptFileNum * 100);
                } else {
                    // A department with no matching files reports "0" instead of dividing 0 by 0.
                    renewRate = "0";
                }
                renewRateMap.put("deptID", bdDeptID);
                renewRateMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
                renewRateMap.put("renewRate", renewRate);
                BDRenewRateMaps.add(renewRateMap);
            }
        }
        //各FD年度更新率
        if (null != FDInfoMaps && !FDInfoMaps.isEmpty()) {
            for (RowMap fdInfoMap : FDInfoMaps) {
                renewRateMap = new HashMap<String, Object>();
                deptFileNum = 0;
                newFileNum = 0;
                renewRate = null;
                String fdDeptID = fdInfoMap.getString("DEPTID");
                deptIDList = new ArrayList<String>();
                deptIDList = GetNodesUtil.getChildDept(fdDeptID, deptIDList);
                // The FD loop uses the same counting and rate rule as the BD loop above.
                if (null != deptIDList && !deptIDList.isEmpty()) {
                    Set<String> countedFileIds = new HashSet<>();
                    for (String deptID : deptIDList) {
                        for (RowMap fileRowMap : fileRowMaps) {
                            if (fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))) {
                                deptFileNum++;
                                String publishDate = fileRowMap.getString("PUBDATETIME");//发布时间
                                if (UtilString.isNotEmpty(publishDate) && publishDate.contains(String.valueOf(nowYear))) {
                                    newFileNum++;
                                }
                            }
                        }
                    }
                }
                if (deptFileNum != 0) {
                    renewRate = numberformat.format((float) newFileNum / (float) deptFileNum * 100);
                } else {
                    renewRate = "0";
                }
                renewRateMap.put("deptID", fdDeptID);
                renewRateMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
                renewRateMap.put("renewRate", renewRate);
                FDRenewRateMaps.add(renewRateMap);
            }
        }
        ro.put("BDRenewRate", BDRenewRateMaps);
        ro.put("FDRenewRate", FDRenewRateMaps);
        return ro.toString();
    }


    /**
     * 各科室年度更新情况（本年新增、作废、修订文件）
     */
    public String deptFileYearRenewSituation(UserContext uc, RequestParams params) {


        // For each BD and FD department, counts this year's new, revised and voided files. It
        // reads every row of the file table itself instead of taking rows from a caller.
        ResponseObject ro = ResponseObject.newOkResponse();

        HashMap<String, Object> renewCountMap = new HashMap<String, Object>();

        ArrayList<Map> BDRenewCountMaps = new ArrayList<Map>();
        ArrayList<Map> FDRenewCountMaps = new ArrayList<Map>();


        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Integer createCount = 0;
        Integer updateCount = 0;
        Integer abolishCount = 0;
        ArrayList<String> deptIDList = new ArrayList<String>();
        LocalDateTime nowDate = LocalDateTime.now();
        int nowYear = nowDate.getYear();


        // No state filter is applied, so the state tests below decide which rows count.
        List<RowMap> fileRowMaps = DBSql.getMaps("SELECT FILEID,FILEVERSION,PUBDEPT,PUBDATETIME,FILESTATE FROM BO_EU_PAL_FILE1");
        List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'");
        List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'");

        //各BD文件数量统计
        if (null != BDInfoMaps && !BDInfoMaps.isEmpty()) {
            for (RowMap bdInfoMap : BDInfoMaps) {
                renewCountMap = new HashMap<String, Object>();
                createCount = 0;
                updateCount = 0;
                abolishCount = 0;

                String bdDeptID = bdInfoMap.getString("DEPTID");
                deptIDList = new ArrayList<String>();
                // Any exception while a department is scanned ends that department's scan. Its row
                // is still added, with the counts reached before the failure.
                try {
                    deptIDList = GetNodesUtil.getChildDept(bdDeptID, deptIDList);

                    if (null != deptIDList && !deptIDList.isEmpty()) {
                        // FILEID deduplication works as in deptFileCount, so a file counts at most
                        // once per department.
                        Set<String> countedFileIds = new HashSet<>();
                        for (String deptID : deptIDList) {
                            for (RowMap fileRowMap : fileRowMaps) {
                                if (fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))) {
                                    String FILESTATE = fileRowMap.getString("FILESTATE");
                                    String FILEVERSION = fileRowMap.getString("FILEVERSION");
                                    String publishDate = fileRowMap.getString("PUBDATETIME");
                                    // Only rows whose publish date text contains the current year
                                    // are classified. Published files with version "1.0" count as
                                    // new and other published versions as revised. State "3"
                                    // counts as voided whatever the version, and state "2" counts
                                    // in none.
                                    if (UtilString.isNotEmpty(publishDate) && publishDate.contains(String.valueOf(nowYear))) {
                                        if (FILESTATE.equals("1") && FILEVERSION.equals("1.0")) {
                                            createCount++;
                                        }
                                        if (FILESTATE.equals("1") && !FILEVERSION.equals("1.0")) {
                                            updateCount++;
                                        }
                                        if (FILESTATE.equals("3")) {
                                            abolishCount++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }

                // The row is added whether the scan finished or stopped at an exception.
                renewCountMap.put("deptID", bdDeptID);
                renewCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
                renewCountMap.put("createCount", createCount);
                renewCountMap.put("updateCount", updateCount);
                renewCountMap.put("abolishCount", abolishCount);
                BDRenewCountMaps.add(renewCountMap);
            }
        }

        //各FD文件数量统计
        if (null != FDInfoMaps && !FDInfoMaps.isEmpty()) {
            for (RowMap fdInfoMap : FDInfoMaps) {
                renewCountMap = new HashMap<String, Object>();
                createCount = 0;
                updateCount = 0;
                abolishCount = 0;

                String fdDeptID = fdInfoMap.getString("DEPTID");
                deptIDList = new ArrayList<String>();
                try {
                    deptIDList = GetNodesUtil.getChildDept(fdDeptID, deptIDList);

                    // The FD loop uses the same year test and the same three counts as the BD loop
                    // above.
                    if (null != deptIDList && !deptIDList.isEmpty()) {
                        Set<String> countedFileIds = new HashSet<>();
                        for (String deptID : deptIDList) {
                            for (RowMap fileRowMap : fileRowMaps) {
                                if (fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))) {
                                    String FILESTATE = fileRowMap.getString("FILESTATE");
                                    String FILEVERSION = fileRowMap.getString("FILEVERSION");
                                    String publishDate = fileRowMap.getString("PUBDATETIME");
                                    if (UtilString.isNotEmpty(publishDate) && publishDate.contains(String.valueOf(nowYear))) {
                                        if (FILESTATE.equals("1") && FILEVERSION.equals("1.0")) {
                                            createCount++;
                                        }
                                        if (FILESTATE.equals("1") && !FILEVERSION.equals("1.0")) {
                                            updateCount++;
                                        }
                                        if (FILESTATE.equals("3")) {
                                            abolishCount++;
                                        }
                                    }
                                }
                            }
                        }

                    }
                } catch (Exception e) {
                }

                renewCountMap.put("deptID", fdDeptID);
                renewCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
                renewCountMap.put("createCount", createCount);
                renewCountMap.put("updateCount", updateCount);
                renewCountMap.put("abolishCount", abolishCount);
                FDRenewCountMaps.add(renewCountMap);
            }
        }
        ro.put("BDRenewCount", BDRenewCountMaps);
        ro.put("FDRenewCount", FDRenewCountMaps);
        return ro.toString();
    }

    /**
     * 筛选条件接口
     */
    public String queryTerms6(UserContext uc, RequestParams params) {
        // Returns the same department and field trees as queryTerms5 but no file-type choices.
        ResponseObject ro = ResponseObject.newOkResponse();

        List<RowMap> deptMaps = DBSql.getMaps("SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX " +
                "FROM ORGDEPARTMENT WHERE COMPANYID='8911e732-b42a-4556-853f-ad32761bcbee' AND CLOSED='0' AND ID not in ('5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe'," +
                "'e79281b1-2f81-4895-b30e-9f96e9ad0e2c','53d3076d-cd2d-4f5b-bacb-8e93273e9f44','9c795620-93c6-485c-b9fa-93536c988da8'," +
                "'12d42abb-a58f-411b-8c71-0a421a27eafc','65048aee-157f-49f2-a2dc-5903dd26f519')");
        String nodeType = null;
        ArrayList<Map> deptNodes = new ArrayList<Map>();
        for (RowMap deptMap : deptMaps) {
            HashMap<String, Object> deptNode = new HashMap<String, Object>();
            nodeType = "dept";
            deptNode.put("ID", deptMap.getString("ID"));
            deptNode.put("PARENTID", deptMap.getString("PARENTDEPARTMENTID"));
            deptNode.put("name", deptMap.getString("DEPARTMENTNAME"));
            deptNode.put("ORDERINDEX", deptMap.getString("ORDERINDEX"));
            deptNode.put("TLEVEL", deptMap.getString("LAYER"));
            deptNode.put("nodeType", nodeType);
            deptNodes.add(deptNode);
        }
        // Built with the same TreeUtil.buildTree arguments as queryTerms5, so both endpoints give
        // the same department tree.
        List<Map> deptTreeNodes = TreeUtil.buildTree("1", deptNodes, "0", "dept", "3", null);

        //领域节点集合
        ArrayList<Map> frameList = new ArrayList<>();
        ArrayList<Map> fieldMaps = new ArrayList<>();
        List<RowMap> L1Maps = DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMETYPE,FRAMEORDERINDEX " +
                "FROM BO_EU_PAL_FRAME WHERE FRAMELEVEL=1 AND FRAMETYPE IS NOT NULL ");
        String hasRoot = "Y";
        if (null != L1Maps && !L1Maps.isEmpty()) {
            for (RowMap l1Map : L1Maps) {
                String L1ID = l1Map.getString("FRAMEID");
                frameList = new ArrayList<>();
                frameList = GetNodesUtil.getChildFrame(L1ID, hasRoot, frameList);
                fieldMaps.addAll(frameList);
            }
        }

        ArrayList<Map> fieldNodes = new ArrayList<Map>();
        for (Map fieldMap : fieldMaps) {
            HashMap<String, Object> fieldNode = new HashMap<String, Object>();
            fieldNode.put("ID", String.valueOf(fieldMap.get("FRAMEID")));
            fieldNode.put("PARENTID", String.valueOf(fieldMap.get("FRAMEPARENTID")));
            fieldNode.put("name", String.valueOf(fieldMap.get("FRAMENAME")));
            fieldNode.put("ORDERINDEX", Integer.valueOf(String.valueOf(fieldMap.get("FRAMEORDERINDEX"))));
            fieldNode.put("TLEVEL", Integer.valueOf(String.valueOf(fieldMap.get("FRAMELEVEL"))));
            fieldNodes.add(fieldNode);
        }
        // This field tree also matches queryTerms5: the level-1 frames that have a type, each
        // expanded with hasRoot "Y".
        List<Map> fieldTreeNodes = TreeUtil.buildTree("1", fieldNodes, "process", null, null, null);

        ro.put("deptTreeNodes", deptTreeNodes);
        ro.put("fieldTreeNodes", fieldTreeNodes);

        return ro.toString();
    }


    /**
     * 文件发布时间段分值统计
     *
     * @throws ParseException
     */
    public String filePubTimeDistribution(UserContext uc, RequestParams params) throws ParseException {
        // Counts published files by age, measured from the publish date to today, in five time
        // slots. Each slot is split into the four file categories, after the optional unit and
        // field filters.
        ResponseObject ro = ResponseObject.newOkResponse();

        String unit = params.get("unit");
        String field = params.get("field");

        ArrayList<String> deptIDList = new ArrayList<String>();
        ArrayList<Map> fieldList = new ArrayList<Map>();
        // Only published rows with a publish date are read. There is no fileType filter here,
        // because the category is counted per slot instead.
        List<RowMap> fileMaps = DBSql.getMaps("SELECT FILEID,PLMETHODID,POLICYTYPE,PUBDATETIME,PUBDEPT,PLPARENTID FROM BO_EU_PAL_FILE1 " +
                "WHERE FILESTATE='1' AND PUBDATETIME IS NOT NULL");

        ArrayList<RowMap> fileHandleMaps = new ArrayList<RowMap>();
        //1、条件1
        if (null != unit && !unit.equals("")) {
            if ("all".equals(unit)) {
                fileHandleMaps = new ArrayList<RowMap>();
                for (RowMap fileRowMap : fileMaps) {
                    fileHandleMaps.add(fileRowMap);
                }
            } else {
                fileHandleMaps = new ArrayList<RowMap>();
                deptIDList = new ArrayList<String>();
                // Unit filtering works as in fileStatistics: PUBDEPT must contain an id from the
                // subtree, and each row is kept once.
                deptIDList = GetNodesUtil.getChildDept(unit, deptIDList);
                for (String deptID : deptIDList) {
                    for (RowMap fileMap : fileMaps) {
                        if (fileMap.getString("PUBDEPT").contains(deptID) && !fileHandleMaps.contains(fileMap)) {
                            fileHandleMaps.add(fileMap);
                        }
                    }
                }
            }

            fileMaps = fileHandleMaps;
        }

        //2、条件2
        if (null != field && !field.equals("")) {
            if ("all".equals(field)) {
                fileHandleMaps = new ArrayList<RowMap>();
                for (RowMap fileRowMap : fileMaps) {
                    fileHandleMaps.add(fileRowMap);
                }
            } else {
                fileHandleMaps = new ArrayList<RowMap>();
                fieldList = new ArrayList<Map>();
                // Field filtering matches PLPARENTID exactly against the frame ids from
                // getChildFrame, called with an empty hasRoot.
                fieldList = GetNodesUtil.getChildFrame(field, "", fieldList);
                for (Map fieldMap : fieldList) {
                    String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
                    for (RowMap fileMap : fileMaps) {
                        if (fileMap.getString("PLPARENTID").equals(fieldID)) {
                            fileHandleMaps.add(fileMap);
                        }
                    }
                }
            }

            fileMaps = fileHandleMaps;
        }


        // Today's date is read once, so every file is measured against the same day.
        LocalDate nowDate = LocalDate.now();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        ArrayList<RowMap> month6InFileMaps = new ArrayList<RowMap>();
        ArrayList<RowMap> year1InFileMaps = new ArrayList<RowMap>();
        ArrayList<RowMap> year2InFileMaps = new ArrayList<RowMap>();
        ArrayList<RowMap> year3InFileMaps = new ArrayList<RowMap>();
        ArrayList<RowMap> year3OutFileMaps = new ArrayList<RowMap>();
        ArrayList<Map> fileCountMaps = new ArrayList<Map>();
        if (null != fileMaps && !fileMaps.isEmpty()) {

            //筛选各时间段的文件集合
            for (RowMap fileMap : fileMaps) {
                try {
                    LocalDate PUBDATETIME = null;
                    String publishDate = fileMap.getString("PUBDATETIME");
                    if (UtilString.isNotEmpty(publishDate)) {
                        // Anything longer than 11 characters is cut to its first 10, for example
                        // "yyyy-MM-dd HH:mm:ss" down to "yyyy-MM-dd". Text of exactly 11
                        // characters is left as it is and then fails to parse.
                        if (publishDate.length() > 11) {
                            publishDate = publishDate.substring(0, 10);
                        }
                        // Only ISO-style text with dashes is parsed. Text containing 年, or without
                        // any dash, leaves the date null, and the row is skipped.
                        if (!publishDate.contains("年") && publishDate.contains("-")) {
                            PUBDATETIME = LocalDate.parse(publishDate);
                        }
                    }
                    if (PUBDATETIME == null) {
                        continue;
                    }
                    // Period.between splits the age into whole years and the months left over. For
                    // example, 1 year and 3 months gives getYears 1 and getMonths 3.
                    Period betweenDate = Period.between(PUBDATETIME, nowDate);
                    // The slots do not overlap. Under 6 months goes to the first slot. Exactly 0
                    // years and 6 months goes to the second. 1 year and 3 months goes to [1, 2)
                    // years, 2 years and 11 months to [2, 3), and 3 years or more to the last
                    // slot.
                    if (betweenDate.getYears() < 1 && betweenDate.getMonths() < 6) {
                        month6InFileMaps.add(fileMap);
                    }
                    if (betweenDate.getMonths() >= 6 && betweenDate.getYears() < 1) {
                        year1InFileMaps.add(fileMap);
                    }
                    if (betweenDate.getYears() >= 1 && betweenDate.getYears() < 2) {
                        year2InFileMaps.add(fileMap);
                    }
                    if (betweenDate.getYears() >= 2 && betweenDate.getYears() < 3) {
                        year3InFileMaps.add(fileMap);
                    }
                    if (betweenDate.getYears() >= 3) {
                        year3OutFileMaps.add(fileMap);
                    }
                } catch (Exception e) {
                    // A date that fails to parse only skips that row, not the whole report.
                    continue;
                }

            }

        } else {
            // The no-files message is set, but all five slots are still reported below with zero
            // counts.
            ro.ok("暂无文件");
        }


        Integer processFileCount = 0;//流程数量
        Integer policyFileCount = 0;//制度数量
        Integer guideFileCount = 0;//操作指导数量
        Integer formFileCount = 0;//表单模板数量
        // A LinkedHashMap keeps timeSlot first and the four counts in the order they are put.
        Map<String, Object> fileCountMap = new LinkedHashMap<String, Object>();

        // The category rules are the same as in fileTotal. A row of any other kind counts in none
        // of the four.
        if (null != month6InFileMaps && !month6InFileMaps.isEmpty()) {//6月内
            for (RowMap month6InFileMap : month6InFileMaps) {
                if (month6InFileMap.getString("PLMETHODID").equals("process.epc") || month6InFileMap.getString("PLMETHODID").equals("process.flowchart")) {//流程

                    //流程文件数量
                    processFileCount++;

                } else if (month6InFileMap.getString("PLMETHODID").equals("control.policy") && (month6InFileMap.getString("POLICYTYPE").equals("regulation") || null == month6InFileMap.getString("POLICYTYPE") || month6InFileMap.getString("POLICYTYPE").equals(""))) {//制度

                    //制度文件数量
                    policyFileCount++;
                } else if (month6InFileMap.getString("PLMETHODID").equals("control.policy") && month6InFileMap.getString("POLICYTYPE").equals("I/O_L4")) {//操作指导
                    //操作指导文件数量
                    guideFileCount++;
                } else if (month6InFileMap.getString("PLMETHODID").equals("data.form")) {//表单
                    //表单文件数量
                    formFileCount++;
                }
            }
        }
        fileCountMap.put("timeSlot", "【6个月内】");
        fileCountMap.put("processFileCount", processFileCount);
        fileCountMap.put("policyFileCount", policyFileCount);
        fileCountMap.put("guideFileCount", guideFileCount);
        fileCountMap.put("formFileCount", formFileCount);
        fileCountMaps.add(fileCountMap);

        // The counters are shared by all five slots, so they must go back to 0 before each slot is
        // counted.
        processFileCount = 0;
        policyFileCount = 0;
        guideFileCount = 0;
        formFileCount = 0;
        if (null != year1InFileMaps && !year1InFileMaps.isEmpty()) {//6个月~1年

            for (RowMap year1InFileMap : year1InFileMaps) {
                if (year1InFileMap.getString("PLMETHODID").equals("process.epc") || year1InFileMap.getString("PLMETHODID").equals("process.flowchart")) {//流程

                    //流程文件数量
                    processFileCount++;

                } else if (year1InFileMap.getString("PLMETHODID").equals("control.policy") && (year1InFileMap.getString("POLICYTYPE").equals("regulation") || null == year1InFileMap.getString("POLICYTYPE") || year1InFileMap.getString("POLICYTYPE").equals(""))) {//制度

                    //制度文件数量
                    policyFileCount++;
                } else if (year1InFileMap.getString("PLMETHODID").equals("control.policy") && year1InFileMap.getString("POLICYTYPE").equals("I/O_L4")) {//操作指导
                    //操作指导文件数量
                    guideFileCount++;
                } else if (year1InFileMap.getString("PLMETHODID").equals("data.form")) {//表单
                    //表单文件数量
                    formFileCount++;
                }
            }
        }
        // A new map is needed for each slot. Putting into the earlier map would overwrite the
        // entry already added to fileCountMaps.
        fileCountMap = new LinkedHashMap<String, Object>();
        fileCountMap.put("timeSlot", "【6个月~1年】");
        fileCountMap.put("processFileCount", processFileCount);
        fileCountMap.put("policyFileCount", policyFileCount);
        fileCountMap.put("guideFileCount", guideFileCount);
        fileCountMap.put("formFileCount", formFileCount);
        fileCountMaps.add(fileCountMap);

        processFileCount = 0;
        policyFileCount = 0;
        guideFileCount = 0;
        formFileCount = 0;
        if (null != year2InFileMaps && !year2InFileMaps.isEmpty()) {//1年~2年

            for (RowMap year2InFileMap : year2InFileMaps) {
                if (year2InFileMap.getString("PLMETHODID").equals("process.epc") || year2InFileMap.getString("PLMETHODID").equals("process.flowchart")) {//流程

                    //流程文件数量
                    processFileCount++;

                } else if (year2InFileMap.getString("PLMETHODID").equals("control.policy") && (year2InFileMap.getString("POLICYTYPE").equals("regulation") || null == year2InFileMap.getString("POLICYTYPE") || year2InFileMap.getString("POLICYTYPE").equals(""))) {//制度

                    //制度文件数量
                    policyFileCount++;
                } else if (year2InFileMap.getString("PLMETHODID").equals("control.policy") && year2InFileMap.getString("POLICYTYPE").equals("I/O_L4")) {//操作指导
                    //操作指导文件数量
                    guideFileCount++;
                } else if (year2InFileMap.getString("PLMETHODID").equals("data.form")) {//表单
                    //表单文件数量
                    formFileCount++;
                }
            }
        }
        fileCountMap = new LinkedHashMap<String, Object>();
        fileCountMap.put("timeSlot", "【1年~2年】");
        fileCountMap.put("processFileCount", processFileCount);
        fileCountMap.put("policyFileCount", policyFileCount);
        fileCountMap.put("guideFileCount", guideFileCount);
        fileCountMap.put("formFileCount", formFileCount);
        fileCountMaps.add(fileCountMap);

        processFileCount = 0;
        policyFileCount = 0;
        guideFileCount = 0;
        formFileCount = 0;
        if (null != year3InFileMaps && !year3InFileMaps.isEmpty()) {//2年~3年

            for (RowMap year3InFileMap : year3InFileMaps) {
                if (year3InFileMap.getString("PLMETHODID").equals("process.epc") || year3InFileMap.getString("PLMETHODID").equals("process.flowchart")) {//流程

                    //流程文件数量
                    processFileCount++;

                } else if (year3InFileMap.getString("PLMETHODID").equals("control.policy") && (year3InFileMap.getString("POLICYTYPE").equals("regulation") || null == year3InFileMap.getString("POLICYTYPE") || year3InFileMap.getString("POLICYTYPE").equals(""))) {//制度

                    //制度文件数量
                    policyFileCount++;
                } else if (year3InFileMap.getString("PLMETHODID").equals("control.policy") && year3InFileMap.getString("POLICYTYPE").equals("I/O_L4")) {//操作指导
                    //操作指导文件数量
                    guideFileCount++;
                } else if (year3InFileMap.getString("PLMETHODID").equals("data.form")) {//表单
                    //表单文件数量
                    formFileCount++;
                }
            }
        }
        fileCountMap = new LinkedHashMap<String, Object>();
        fileCountMap.put("timeSlot", "【2年~3年】");
        fileCountMap.put("processFileCount", processFileCount);
        fileCountMap.put("policyFileCount", policyFileCount);
        fileCountMap.put("guideFileCount", guideFileCount);
        fileCountMap.put("formFileCount", formFileCount);
        fileCountMaps.add(fileCountMap);

        processFileCount = 0;
        policyFileCount = 0;
        guideFileCount = 0;
        formFileCount = 0;
        if (null != year3OutFileMaps && !year3OutFileMaps.isEmpty()) {//3年以上

            for (RowMap year3OutFileMap : year3OutFileMaps) {
                if (year3OutFileMap.getString("PLMETHODID").equals("process.epc") || year3OutFileMap.getString("PLMETHODID").equals("process.flowchart")) {//流程

                    //流程文件数量
                    processFileCount++;

                } else if (year3OutFileMap.getString("PLMETHODID").equals("control.policy") && (year3OutFileMap.getString("POLICYTYPE").equals("regulation") || null == year3OutFileMap.getString("POLICYTYPE") || year3OutFileMap.getString("POLICYTYPE").equals(""))) {//制度

                    //制度文件数量
                    policyFileCount++;
                } else if (year3OutFileMap.getString("PLMETHODID").equals("control.policy") && year3OutFileMap.getString("POLICYTYPE").equals("I/O_L4")) {//操作指导
                    //操作指导文件数量
                    guideFileCount++;
                } else if (year3OutFileMap.getString("PLMETHODID").equals("data.form")) {//表单
                    //表单文件数量
                    formFileCount++;
                }
            }
        }
        fileCountMap = new LinkedHashMap<String, Object>();
        fileCountMap.put("timeSlot", "【3年以上】");
        fileCountMap.put("processFileCount", processFileCount);
        fileCountMap.put("policyFileCount", policyFileCount);
        fileCountMap.put("guideFileCount", guideFileCount);
        fileCountMap.put("formFileCount", formFileCount);
        fileCountMaps.add(fileCountMap);


        // The list always holds five slot maps, in order from newest to oldest, even when every
        // count is 0.
        ro.put("fileCount", fileCountMaps);

        return ro.toString();
    }


    /**
     * 筛选条件接口
     */
    public String queryTerms7(UserContext uc, RequestParams params) {
        // Returns the department tree, the field tree and the five file-type choices together,
        // which is everything queryTerms5 returns.
        ResponseObject ro = ResponseObject.newOkResponse();


        List<RowMap> deptMaps = DBSql.getMaps("SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX " +
                "FROM ORGDEPARTMENT WHERE COMPANYID='8911e732-b42a-4556-853f-ad32761bcbee' AND CLOSED='0' AND ID not in ('5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe'," +
                "'e79281b1-2f81-4895-b30e-9f96e9ad0e2c','53d3076d-cd2d-4f5b-bacb-8e93273e9f44','9c795620-93c6-485c-b9fa-93536c988da8'," +
                "'12d42abb-a58f-411b-8c71-0a421a27eafc','65048aee-157f-49f2-a2dc-5903dd26f519')");
        String nodeType = null;
        ArrayList<Map> deptNodes = new ArrayList<Map>();
        for (RowMap deptMap : deptMaps) {
            HashMap<String, Object> deptNode = new HashMap<String, Object>();
            nodeType = "dept";
            deptNode.put("ID", deptMap.getString("ID"));
            deptNode.put("PARENTID", deptMap.getString("PARENTDEPARTMENTID"));
            deptNode.put("name", deptMap.getString("DEPARTMENTNAME"));
            deptNode.put("ORDERINDEX", deptMap.getString("ORDERINDEX"));
            deptNode.put("TLEVEL", deptMap.getString("LAYER"));
            deptNode.put("nodeType", nodeType);
            deptNodes.add(deptNode);
        }
        // The tree arguments are the same as in queryTerms5 and queryTerms6.
        List<Map> deptTreeNodes = TreeUtil.buildTree("1", deptNodes, "0", "dept", "3", null);

        //领域节点集合
        ArrayList<Map> frameList = new ArrayList<>();
        ArrayList<Map> fieldMaps = new ArrayList<>();
        List<RowMap> L1Maps = DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMETYPE,FRAMEORDERINDEX " +
                "FROM BO_EU_PAL_FRAME WHERE FRAMELEVEL=1 AND FRAMETYPE IS NOT NULL ");
        String hasRoot = "Y";
        if (null != L1Maps && !L1Maps.isEmpty()) {
            for (RowMap l1Map : L1Maps) {
                String L1ID = l1Map.getString("FRAMEID");
                frameList = new ArrayList<>();
                frameList = GetNodesUtil.getChildFrame(L1ID, hasRoot, frameList);
                fieldMaps.addAll(frameList);
            }
        }

        ArrayList<Map> fieldNodes = new ArrayList<Map>();
        for (Map fieldMap : fieldMaps) {
            HashMap<String, Object> fieldNode = new HashMap<String, Object>();
            fieldNode.put("ID", String.valueOf(fieldMap.get("FRAMEID")));
            fieldNode.put("PARENTID", String.valueOf(fieldMap.get("FRAMEPARENTID")));
            fieldNode.put("name", String.valueOf(fieldMap.get("FRAMENAME")));
            fieldNode.put("ORDERINDEX", Integer.valueOf(String.valueOf(fieldMap.get("FRAMEORDERINDEX"))));
            fieldNode.put("TLEVEL", Integer.valueOf(String.valueOf(fieldMap.get("FRAMELEVEL"))));
            fieldNodes.add(fieldNode);
        }
        List<Map> fieldTreeNodes = TreeUtil.buildTree("1", fieldNodes, "process", null, null, null);

        ro.put("deptTreeNodes", deptTreeNodes);
        ro.put("fieldTreeNodes", fieldTreeNodes);


        HashMap<String, Object> fileType = new HashMap<String, Object>();


        // The file-type choices and their order are the same as in queryTerms5.
        ArrayList<Map> fileTypes = new ArrayList<>();
        fileType = new HashMap<String, Object>();
        fileType.put("termsKey", "totalFile");
        fileType.put("termsVal", "全部");
        fileTypes.add(fileType);

        fileType = new HashMap<String, Object>();
        fileType.put("termsKey", "processFile");
        fileType.put("termsVal", "流程");
        fileTypes.add(fileType);

        fileType = new HashMap<String, Object>();
        fileType.put("termsKey", "policyFile");
        fileType.put("termsVal", "制度");
        fileTypes.add(fileType);

        fileType = new HashMap<String, Object>();
        fileType.put("termsKey", "guideFile");
        fileType.put("termsVal", "操作指导");
        fileTypes.add(fileType);

        fileType = new HashMap<String, Object>();
        fileType.put("termsKey", "formFile");
        fileType.put("termsVal", "表单/模板");
        fileTypes.add(fileType);

        ro.put("fileTypes", fileTypes);
        return ro.toString();
    }

    /**
     * 1)筛选条件
     * 2)所属单位
     * 3)所属领域
     * 4)被引用比例
     * 5)引用月均值
     * 6)单月增量
     */
    public String citationAnalysis(UserContext uc, RequestParams params) {
        // Measures how often the files in scope are cited by published files through RELEVANTFILE
        // or SUPPORTFILE. It reports the rate, the average per file and the change in the current
        // month. With no filter it uses counts stored in BO_EU_PAL_FILE_GROUPCOUNT instead.
        ResponseObject ro = ResponseObject.newOkResponse();
        String unit = params.get("unit");
        String field = params.get("field");
        String fileType = params.get("fileType");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        ArrayList<String> deptIDList = new ArrayList<String>();
        ArrayList<Map> fieldList = new ArrayList<Map>();

        // PLPARENTID appears twice in the column list. The later reads use only the column names.
        List<RowMap> fileRowMaps = DBSql.getMaps("SELECT FILEID,PLPARENTID,PLMETHODID,POLICYTYPE,PLPARENTID,PUBDEPT,MODIFYDATETIME,RELEVANTFILE,SUPPORTFILE " +
                "FROM BO_EU_PAL_FILE1 WHERE FILESTATE='1'");

        //该范围内全部文件
        List<RowMap> fileRowMaps1 = fileRowMaps;
        // fileRowMaps1 starts as the same list as fileRowMaps, and each filter step assigns it a
        // new list. So fileRowMaps always keeps every published row: it is the citing side and the
        // rate's denominator.
        ArrayList<RowMap> fileHandleMaps = new ArrayList<RowMap>();

        //1、条件1
        if (null != fileType && !fileType.equals("")) {
            // An unrecognised fileType gives an empty scope, just as in fileStatistics.
            fileHandleMaps = new ArrayList<RowMap>();
            if (fileType.equals("totalFile") || fileType.equals("all")) {
                for (RowMap fileRowMap1 : fileRowMaps1) {
                    fileHandleMaps.add(fileRowMap1);
                }
            }

            if (fileType.equals("processFile")) {
                for (RowMap fileRowMap1 : fileRowMaps1) {
                    if (fileRowMap1.getString("PLMETHODID").equals("process.epc") || fileRowMap1.getString("PLMETHODID").equals("process.flowchart")) {
                        fileHandleMaps.add(fileRowMap1);
                    }
                }
            }
            if (fileType.equals("policyFile")) {
                for (RowMap fileRowMap1 : fileRowMaps1) {
                    if (fileRowMap1.getString("PLMETHODID").equals("control.policy")
                            && (fileRowMap1.getString("POLICYTYPE").equals("regulation") || null == fileRowMap1.getString("POLICYTYPE") || fileRowMap1.getString("POLICYTYPE").equals(""))) {
                        fileHandleMaps.add(fileRowMap1);
                    }
                }
            }
            if (fileType.equals("guideFile")) {
                for (RowMap fileRowMap1 : fileRowMaps1) {
                    if (fileRowMap1.getString("PLMETHODID").equals("control.policy") && fileRowMap1.getString("POLICYTYPE").equals("I/O_L4")) {
                        fileHandleMaps.add(fileRowMap1);
                    }
                }
            }
            if (fileType.equals("formFile")) {
                for (RowMap fileRowMap1 : fileRowMaps1) {
                    if (fileRowMap1.getString("PLMETHODID").equals("data.form")) {
                        fileHandleMaps.add(fileRowMap1);
                    }
                }
            }

            fileRowMaps1 = fileHandleMaps;
        }

        //2、条件2
        if (null != unit && !unit.equals("")) {
            if ("all".equals(unit)) {
                fileHandleMaps = new ArrayList<RowMap>();
                for (RowMap fileRowMap1 : fileRowMaps1) {
                    fileHandleMaps.add(fileRowMap1);
                }
            } else {
                fileHandleMaps = new ArrayList<RowMap>();
                deptIDList = new ArrayList<String>();
                // Unit filtering works as elsewhere: PUBDEPT contains a subtree id, and each row
                // is kept once.
                deptIDList = GetNodesUtil.getChildDept(unit, deptIDList);

                for (String deptID : deptIDList) {
                    for (RowMap fileRowMap1 : fileRowMaps1) {
                        if (fileRowMap1.getString("PUBDEPT").contains(deptID) && !fileHandleMaps.contains(fileRowMap1)) {
                            fileHandleMaps.add(fileRowMap1);
                        }
                    }
                }
            }
            fileRowMaps1 = fileHandleMaps;
        }


        //3、条件3
        if (null != field && !field.equals("") && !"all".equals(field)) {
            // A field of "all" skips this step. Because field is not empty, the branch below still
            // counts it as a filter and runs the live count.
            fileHandleMaps = new ArrayList<RowMap>();
            fieldList = new ArrayList<Map>();
            fieldList = GetNodesUtil.getChildFrame(field, "", fieldList);

            for (Map fieldMap : fieldList) {
                String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
                for (RowMap fileRowMap1 : fileRowMaps1) {
                    if (fileRowMap1.getString("PLPARENTID").equals(fieldID)) {
                        fileHandleMaps.add(fileRowMap1);
                    }
                }
            }

            fileRowMaps1 = fileHandleMaps;
        }

        NumberFormat numberformat = NumberFormat.getInstance();
        numberformat.setMaximumFractionDigits(2);

        Integer appearNum = 0;
        // The denominator of the rate is every published file, not only the filtered scope.
        Integer fileTotalNum = fileRowMaps.size();
        Integer fileRageNum = fileRowMaps1.size();
        Integer lastNum = 0;
        Integer nowNum = 0;
        LinkedHashMap<String, Object> quoteDetail = new LinkedHashMap<String, Object>();
        String quoteRate = "0";
        String quoteAvg = "0";
        Integer quoteAdded = 0;
        String quoteAddedString = "0";
        LocalDate nowDate = LocalDate.now();
        // The month is used to split references by the citing file's last modification.
        YearMonth nowMonth = YearMonth.from(nowDate);



        // The live count runs when any parameter is non-empty, even "all" or "totalFile". Only
        // when all three are null or empty are the stored counts used.
        if ((null != fileType && !fileType.equals("")) || (null != unit && !unit.equals("")) || (null != field && !field.equals(""))) {

            if (null != fileRowMaps1 && !fileRowMaps1.isEmpty()) {
                for (RowMap fileRowMap1 : fileRowMaps1) {
                    String FILEID = fileRowMap1.getString("FILEID");
                    // Every file in scope is compared with every published file, so the cost is
                    // the size of the scope times the total number of published files.
                    for (RowMap fileRowMap : fileRowMaps) {
                        String RELEVANTFILE = fileRowMap.getString("RELEVANTFILE");
                        String SUPPORTFILE = fileRowMap.getString("SUPPORTFILE");
                        // A reference is a substring match of FILEID in the citing row's text.
                        // RELEVANTFILE and SUPPORTFILE each add 1, so one row citing in both
                        // fields adds 2.
                        if (null != RELEVANTFILE && !RELEVANTFILE.equals("") && RELEVANTFILE.contains(FILEID)) {
                            appearNum++;
                        }
                        if (null != SUPPORTFILE && !SUPPORTFILE.equals("") && SUPPORTFILE.contains(FILEID)) {
                            appearNum++;
                        }
                        Timestamp MODIFYDATETIME = fileRowMap.getTimestamp("MODIFYDATETIME");
                        // The timestamp is formatted to text and parsed back into a LocalDateTime.
                        // MODIFYDATETIME must be non-null on every published row, or the format
                        // call throws.
                        String modifyTimeString = sdf.format(MODIFYDATETIME);
                        LocalDateTime modifyDatetime = LocalDateTime.parse(modifyTimeString, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

                        // nowNum counts references from rows modified in or before the current
                        // month. lastNum counts only those before it. The difference is therefore
                        // the references from rows modified this month. Rows dated in a later
                        // month count in neither.
                        if (!YearMonth.from(modifyDatetime).isAfter(nowMonth)) {
                            if (null != RELEVANTFILE && !RELEVANTFILE.equals("") && RELEVANTFILE.contains(FILEID)) {
                                nowNum++;
                            }
                            if (null != SUPPORTFILE && !SUPPORTFILE.equals("") && SUPPORTFILE.contains(FILEID)) {
                                nowNum++;
                            }
                        }
                        if (YearMonth.from(modifyDatetime).isBefore(nowMonth)) {
                            if (null != RELEVANTFILE && !RELEVANTFILE.equals("") && RELEVANTFILE.contains(FILEID)) {
                                lastNum++;
                            }
                            if (null != SUPPORTFILE && !SUPPORTFILE.equals("") && SUPPORTFILE.contains(FILEID)) {
                                lastNum++;
                            }
                        }
                    }
                }

                // Both denominators are above zero here, because the scope is non-empty and is
                // drawn from fileRowMaps. For example, 30 references, 200 published files and 12
                // in scope give a rate of "15" and an average of "2.5".
                quoteRate = numberformat.format((float) appearNum / (float) fileTotalNum * 100);

                quoteAvg = numberformat.format((float) appearNum / (float) fileRageNum);

                // In this branch quoteAdded goes out as an Integer. The unfiltered branch sends a
                // scaled string.
                quoteAdded = nowNum - lastNum;
                quoteDetail = new LinkedHashMap<String, Object>();
                quoteDetail.put("quoteAvg", quoteAvg);
                quoteDetail.put("quoteAdded", quoteAdded);

                ro.put("quoteRate", quoteRate);
                ro.put("quoteDetail", quoteDetail);
                return ro.toString();

            } else {
                // With an empty scope, the same keys are returned as zeros, together with the
                // no-files message.
                ro.ok("暂无文件");

                quoteDetail = new LinkedHashMap<String, Object>();
                quoteDetail.put("quoteAvg", "0");
                quoteDetail.put("quoteAdded", 0);

                ro.put("quoteRate", "0");
                ro.put("quoteDetail", quoteDetail);
                return ro.toString();
            }

        } else {

            // The unfiltered totals come from stored rows keyed by GROUPIDMAIN, with GROUPIDEXT1
            // 'total'. They are not recounted here.
            appearNum = DBSql.getInt("SELECT COUNTOFGROUP AS appearNum FROM BO_EU_PAL_FILE_GROUPCOUNT " +
                    "WHERE GROUPIDMAIN='appearNum' AND GROUPIDEXT1='total'", "appearNum");

            lastNum = DBSql.getInt("SELECT COUNTOFGROUP AS lastNum FROM BO_EU_PAL_FILE_GROUPCOUNT " +
                    "WHERE GROUPIDMAIN='lastNum' AND GROUPIDEXT1='total'", "lastNum");

            nowNum = DBSql.getInt("SELECT COUNTOFGROUP AS nowNum FROM BO_EU_PAL_FILE_GROUPCOUNT " +
                    "WHERE GROUPIDMAIN='nowNum' AND GROUPIDEXT1='total'", "nowNum");
            // With no filter, fileRageNum equals fileTotalNum, so the average is the rate divided
            // by 100. Both are guarded against an empty file table.
            if (fileTotalNum != 0) {
                quoteRate = numberformat.format((float) appearNum / (float) fileTotalNum * 100);
            } else {
                quoteRate = "0";
            }
            if (fileRageNum != 0) {
                quoteAvg = numberformat.format((float) appearNum / (float) fileRageNum);
            } else {
                quoteAvg = "0";
            }
            quoteAdded = nowNum - lastNum;
            // Large increases are shown scaled down. 25000 becomes "25", 1500 becomes 1500/100 =
            // "15", and 150 becomes 150/10 = "15". Anything under 100, including negative values
            // such as -200, is shown as it is.
            if (quoteAdded >= 10000) {
                quoteAddedString = numberformat.format(quoteAdded / 1000f);
            } else if (quoteAdded >= 1000) {
                quoteAddedString = numberformat.format(quoteAdded / 100f);
            } else if (quoteAdded >= 100) {
                quoteAddedString = numberformat.format(quoteAdded / 10f);
            } else {
                quoteAddedString = String.valueOf(quoteAdded);
            }
            // quoteAdded here is the scaled string, not the raw difference used in the filtered
            // branch.
            quoteDetail = new LinkedHashMap<String, Object>();
            quoteDetail.put("quoteAvg", quoteAvg);
            quoteDetail.put("quoteAdded", quoteAddedString);

            ro.put("quoteRate", quoteRate);
            ro.put("quoteDetail", quoteDetail);
            return ro.toString();
        }


    }

}

/*
 * Computes statistics about the files held in the process and policy repository and returns each
 * result as a ResponseObject string. The statistics cover counts by kind, counts per department,
 * yearly renewal, age bands and references between files. Each public method loads rows with
 * DBSql, narrows them in memory by the request's fileType, unit and field parameters, and counts
 * what is left. A chosen unit is widened with GetNodesUtil.getChildDept and a chosen field with
 * GetNodesUtil.getChildFrame before files are matched against them. No results are kept between
 * calls and every call rereads the database, so the methods can be called in any order.
 */
package com.jalmevik.user.apps.yili.reportform.service;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.yili.reportform.util.GetNodesUtil;
import com.jalmevik.user.apps.yili.reportform.util.TreeUtil;

import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the user context given at construction in _uc and also passes it to ActionWeb. Every
 * report method builds a fresh ResponseObject and returns its string form, so an instance holds no
 * per-request results.
 */
public class FileManagementService2 extends ActionWeb {
    UserContext _uc;

    public FileManagementService2(UserContext uc) {
        super(uc);
        _uc = uc;

    }

    /**
     * 功能描述：制度-首页-文件总数
     */
    public String fileTotal(UserContext uc, RequestParams params) {
        // Starts as an OK response. Values are added with put, and toString turns the whole object
        // into the returned string at the end.
        ResponseObject ro = ResponseObject.newOkResponse();

        // The counters rise together. A row placed in one of the four kinds adds one to its kind
        // and one to fileTotal, so fileTotal is always the sum of the four, and rows of any other
        // kind are left out of both.
        Integer fileTotal = 0;//文件总数
        Integer processFile = 0;//流程文件
        Integer policyFile = 0;//制度文件
        Integer guideFile = 0;//操作指导
        Integer formFile = 0;//表单/模板
        HashMap<String, Object> fileSortMap = new HashMap<>();


        // Only rows with FILESTATE '1' are read. Each row is then classed by PLMETHODID and, for
        // control.policy rows, also by POLICYTYPE.
        List<RowMap> fileRowMaps = DBSql.getMaps("SELECT FILEID,PLMETHODID,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILESTATE='1'", new Object[0]);
        if (null != fileRowMaps && !fileRowMaps.isEmpty()) {
            for (RowMap fileRowMap : fileRowMaps) {
                // The branches are tried in order and a row lands in at most one. The policy
                // branch tests for a null or empty POLICYTYPE before the guide branch calls
                // POLICYTYPE.equals, so that call never sees null and the order must be kept. A
                // control.policy row with any other POLICYTYPE is not counted. PLMETHODID must be
                // non-null. Example: rows epc, control.policy with null type, and control.policy
                // with I/O_L4 give 1, 1, 1, 0, and fileTotal 3.
                if (fileRowMap.getString("PLMETHODID").equals("process.epc") || fileRowMap.getString("PLMETHODID").equals("process.flowchart")) {//流程
                    fileTotal++;
                    processFile++;
                } else if (fileRowMap.getString("PLMETHODID").equals("control.policy") && ("regulation".equals(fileRowMap.getString("POLICYTYPE")) || null == fileRowMap.getString("POLICYTYPE") || fileRowMap.getString("POLICYTYPE").equals(""))) {//制度
                    fileTotal++;
                    policyFile++;
                } else if (fileRowMap.getString("PLMETHODID").equals("control.policy") && fileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {//操作指导
                    fileTotal++;
                    guideFile++;
                } else if (fileRowMap.getString("PLMETHODID").equals("data.form")) {//表单
                    fileTotal++;
                    formFile++;
                }
            }
        }

        // fileTotal sits at the top level of the response, while the four per-kind counts are
        // nested under fileSort.
        ro.put("fileTotal", fileTotal);
        fileSortMap.put("processFile", processFile);
        fileSortMap.put("policyFile", policyFile);
        fileSortMap.put("guideFile", guideFile);
        fileSortMap.put("formFile", formFile);
        ro.put("fileSort", fileSortMap);

        return ro.toString();
    }


    /**
     * 功能描述：制度-首页-查看统计-查询字段
     */
    public String queryTerms5(UserContext uc, RequestParams params) {
        // Returns the choices for the statistics filters: the four file kinds as termsKey/termsVal
        // pairs, a department tree and a domain tree. It reads no request parameters.
        ResponseObject ro = ResponseObject.newOkResponse();

        //获取四种类型
        HashMap<String, Object> fileType = new HashMap<>();
        // The order of the adds fixes the order of the returned list. The termsKey values are the
        // fileType keys that fileStatistics accepts.
        ArrayList<Map> fileTypes = new ArrayList<>();
        fileType.put("termsKey", "processFile");
        fileType.put("termsVal", "流程");
        fileTypes.add(fileType);

        // fileType is given a new map before each entry. Reusing one map would put the same object
        // into the list four times, each showing only the last pair.
        fileType = new HashMap<>();
        fileType.put("termsKey", "policyFile");
        fileType.put("termsVal", "制度");
        fileTypes.add(fileType);

        fileType = new HashMap<>();
        fileType.put("termsKey", "guideFile");
        fileType.put("termsVal", "操作指导");
        fileTypes.add(fileType);

        fileType = new HashMap<>();
        fileType.put("termsKey", "formFile");
        fileType.put("termsVal", "表单/模板");
        fileTypes.add(fileType);
        ro.put("fileTypes", fileTypes);

        //获取部门及领域树
        List<RowMap> deptMaps = DBSql.getMaps("SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX FROM ORGDEPARTMENT WHERE COMPANYID='8911e732-b42a-4556-853f-ad32761bcbee' AND CLOSED='0'", new Object[0]);
        String nodeType = null;
        // Each open department of the fixed company becomes a map with ID, PARENTID, name,
        // ORDERINDEX, TLEVEL and nodeType 'dept', which is handed to TreeUtil.buildTree.
        // ORDERINDEX and TLEVEL stay strings here, whereas the domain nodes below use Integers.
        ArrayList<Map> deptNodes = new ArrayList<>();
        for (RowMap deptMap : deptMaps) {
            HashMap<String, Object> deptNode = new HashMap<>();
            nodeType = "dept";
            deptNode.put("ID", deptMap.getString("ID"));
            deptNode.put("PARENTID", deptMap.getString("PARENTDEPARTMENTID"));
            deptNode.put("name", deptMap.getString("DEPARTMENTNAME"));
            deptNode.put("ORDERINDEX", deptMap.getString("ORDERINDEX"));
            deptNode.put("TLEVEL", deptMap.getString("LAYER"));
            deptNode.put("nodeType", nodeType);
            deptNodes.add(deptNode);
        }
        // The flat department list is passed to TreeUtil.buildTree with literal arguments. The
        // nested result is sent as deptTreeNodes.
        List<Map> deptTreeNodes = TreeUtil.buildTree("1", deptNodes, "0", "dept", "3", null);

        //领域框架
        ArrayList<Map> frameList = new ArrayList<>();
        // frameList is reassigned for each level-1 frame so that every getChildFrame call starts
        // from an empty list. fieldMaps gathers the frames of all level-1 frames in query order.
        ArrayList<Map> fieldMaps = new ArrayList<>();
        List<RowMap> L1Maps = DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMETYPE,FRAMEORDERINDEX FROM BO_EU_PAL_FRAME WHERE FRAMELEVEL=1 AND FRAMETYPE IS NOT NULL ", new Object[0]);
        String hasRoot = "Y";//包含根节点
        if (null != L1Maps && !L1Maps.isEmpty()) {
            for (RowMap l1Map : L1Maps) {
                String L1ID = l1Map.getString("FRAMEID");
                frameList = new ArrayList<>();
                // hasRoot is 'Y' when the picker tree is built. The filters in fileStatistics and
                // the other reports pass an empty string instead when they expand a chosen field.
                frameList = GetNodesUtil.getChildFrame(L1ID, hasRoot, frameList);
                fieldMaps.addAll(frameList);
            }
        }
        ArrayList<Map> fieldNodes = new ArrayList<>();
        for (Map fieldMap : fieldMaps) {
            HashMap<String, Object> fieldNode = new HashMap<>();
            // String.valueOf turns a missing FRAMEPARENTID into the text "null" rather than a null
            // value, and that text is what buildTree receives as PARENTID.
            fieldNode.put("ID", String.valueOf(fieldMap.get("FRAMEID")));
            fieldNode.put("PARENTID", String.valueOf(fieldMap.get("FRAMEPARENTID")));
            fieldNode.put("name", String.valueOf(fieldMap.get("FRAMENAME")));
            // Every frame must carry a numeric FRAMEORDERINDEX and FRAMELEVEL. A null becomes the
            // string "null", and Integer.valueOf then throws NumberFormatException, failing the
            // whole call.
            fieldNode.put("ORDERINDEX", Integer.valueOf(String.valueOf(fieldMap.get("FRAMEORDERINDEX"))));
            fieldNode.put("TLEVEL", Integer.valueOf(String.valueOf(fieldMap.get("FRAMELEVEL"))));
            fieldNodes.add(fieldNode);
        }
        // The domain tree is built with 'process' as the third argument, where the department tree
        // passes '0'. The result is sent as fieldTreeNodes.
        List<Map> fieldTreeNodes = TreeUtil.buildTree("1", fieldNodes, "process", null, null, null);

        ro.put("deptTreeNodes", deptTreeNodes);
        ro.put("fieldTreeNodes", fieldTreeNodes);

        return ro.toString();
    }

    /**
     * 功能描述：制度-首页-查看统计-查询（统计）
     */
    public String fileStatistics(UserContext uc, RequestParams params) {
        // Filters repository rows by fileType, then unit, then field, each stage narrowing the
        // list left by the one before. It then counts published, in-approval and expired rows,
        // plus a count from the login log. A parameter that is absent or empty skips its stage.
        ResponseObject ro = ResponseObject.newOkResponse();
        String fileType = params.get("fileType");//文件类型
        String unit = params.get("unit");//单位
        String field = params.get("field");//领域
        // 如果选择全部的话，就与其他条件互斥，如果选择其他的话，则单位与领域可以按需要进行组合查询
        if ((UtilString.isNotEmpty(fileType) && "all".equals(unit)) || (UtilString.isNotEmpty(fileType) && "all".equals(field))) {
            unit = "";
            field = "";
        }
        if ((UtilString.isNotEmpty(unit) && "all".equals(fileType)) || (UtilString.isNotEmpty(unit) && "all".equals(field))) {
            fileType = "";
            field = "";
        }
        if ((UtilString.isNotEmpty(field) && "all".equals(fileType)) || (UtilString.isNotEmpty(field) && "all".equals(unit))) {
            fileType = "";
            unit = "";
        }


        // These stay empty unless a specific unit or field is chosen. The SQL counts further down
        // rebuild the selection from them, so an empty list means no restriction of that kind.
        ArrayList<String> deptIDList = new ArrayList<>();
        ArrayList<Map> fieldList = new ArrayList<>();

        // Reads every repository row of the four method IDs, renaming EXT6, EXT3 and EXT5 to
        // PUBDEPT, POLICYTYPE and FILESTATE. The in-memory filters use the aliases, while the SQL
        // counts further down must use the raw column names.
        List<RowMap> fileRowMaps = DBSql.getMaps("SELECT ID AS FILEID,EXT6 AS PUBDEPT,PLPARENTID,PLMETHODID,EXT3 AS POLICYTYPE,EXT5 AS FILESTATE,ISSTOP,ISAPPROVAL,ISPUBLISH  FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLMETHODID in ('process.epc','process.flowchart','control.policy','data.form')", new Object[0]);
        // Stays this empty list when no fileType is given. The unit='all' and field='all' branches
        // below append to it, and they can only be reached when fileType is empty.
        List<RowMap> fileHandleMaps = new ArrayList<>();
        // One type branch runs for each known key. Any other fileType value leaves fileHandleMaps
        // empty, so the rows run out and the zero response at the end is sent.
        if (null != fileType && !fileType.equals("")) {
            fileHandleMaps = new ArrayList<>();
            // 'totalFile' and 'all' keep every row with FILESTATE '1', whatever its ISPUBLISH. The
            // per-kind branches below also require ISPUBLISH '1'.
            if (fileType.equals("totalFile") || fileType.equals("all")) {
                for (RowMap fileRowMap : fileRowMaps) {
                    if ("1".equals(fileRowMap.getString("FILESTATE")))
                        fileHandleMaps.add(fileRowMap);
                }
            }

            if (fileType.equals("processFile")) {
                for (RowMap fileRowMap : fileRowMaps) {
                    if (("1".equals(fileRowMap.getString("ISPUBLISH")) && "1".equals(fileRowMap.getString("FILESTATE"))) && (fileRowMap.getString("PLMETHODID").equals("process.epc") || fileRowMap.getString("PLMETHODID").equals("process.flowchart")))
                        fileHandleMaps.add(fileRowMap);
                }
            }

            if (fileType.equals("policyFile")) {
                for (RowMap fileRowMap : fileRowMaps) {
                    // A policy row here is any control.policy row whose POLICYTYPE is not I/O_L4,
                    // including null. This is wider than the regulation, null or empty test that
                    // fileTotal uses.
                    if (("1".equals(fileRowMap.getString("ISPUBLISH")) && "1".equals(fileRowMap.getString("FILESTATE"))) && (fileRowMap.getString("PLMETHODID").equals("control.policy") && !"I/O_L4".equals(fileRowMap.getString("POLICYTYPE"))))
                        fileHandleMaps.add(fileRowMap);
                }
            }

            if (fileType.equals("guideFile")) {
                for (RowMap fileRowMap : fileRowMaps) {
                    // The guide branch matches on POLICYTYPE alone, so a row of any of the four
                    // method IDs whose EXT3 is I/O_L4 is kept.
                    if (("1".equals(fileRowMap.getString("ISPUBLISH")) && "1".equals(fileRowMap.getString("FILESTATE"))) && ("I/O_L4".equals(fileRowMap.getString("POLICYTYPE"))))
                        fileHandleMaps.add(fileRowMap);
                }
            }

            if (fileType.equals("formFile")) {
                for (RowMap fileRowMap : fileRowMaps) {
                    if (("1".equals(fileRowMap.getString("ISPUBLISH")) && "1".equals(fileRowMap.getString("FILESTATE"))) && (fileRowMap.getString("PLMETHODID").equals("data.form")))
                        fileHandleMaps.add(fileRowMap);
                }
            }
            // From here on, fileRowMaps refers to the type-filtered list, which holds the same
            // RowMap objects as the query result.
            fileRowMaps = fileHandleMaps;
        }

        //查询咨询次数
        String sql = "SELECT count(*) FROM BO_EU_USER_LOGIN_LOG WHERE LOGTYPE = '3'";
        // count is the number of LOGTYPE '3' rows across all users. It is replaced by a
        // department-specific count only when a specific unit is chosen. It stays the string
        // DBSql.getString returns.
        String count = DBSql.getString(sql);  //得到查询的值
        if (null != unit && !unit.equals("")) {
            // 查看所有文件和咨询次数
            if ("all".equals(unit)) {
                // unit can still be 'all' here only when fileType and field were empty.
                // fileHandleMaps is then the empty list from its declaration and ends as a copy of
                // every row.
                for (RowMap fileRowMap : fileRowMaps) {
                    fileHandleMaps.add(fileRowMap);
                }
            } else {
                // The chosen unit's department name is matched as a substring of USERDEPTNAME
                // through instr, so logins from any department whose name contains it are counted
                // too. getDepartmentById must find the unit before getName is called.
                String name = SDK.getORGAPI().getDepartmentById(unit).getName();
                String sql2 = "SELECT count(*) FROM BO_EU_USER_LOGIN_LOG WHERE instr(USERDEPTNAME,?)>0  ";
                count = DBSql.getString(sql2, new Object[]{name});  //得到查询的值

                // A new list drops the rows kept by the type stage. deptIDList is kept after this
                // block because the SQL counts below reuse it.
                fileHandleMaps = new ArrayList<>();
                deptIDList = new ArrayList<>();
                //根据单位id去获取下面所有的子单位id
                deptIDList = GetNodesUtil.getChildDept(unit, deptIDList);

                // The outer loop runs over department IDs, so kept rows are ordered by the first
                // department in the list that matches them. PUBDEPT must be non-null, because
                // contains is called on it.
                for (String deptID : deptIDList) {
                    for (RowMap fileRowMap : fileRowMaps) {
                        // PUBDEPT is matched by substring, so a field holding several IDs matches
                        // each of them. A file that matches two IDs in the list is still added and
                        // counted once.
                        if (fileRowMap.getString("PUBDEPT").contains(deptID) && !fileHandleMaps.contains(fileRowMap))
                            fileHandleMaps.add(fileRowMap);
                    }
                }
            }
            fileRowMaps = fileHandleMaps;
        }

        if (null != field && !field.equals("")) {
            if ("all".equals(field)) {
                // As with unit, field can still be 'all' here only when fileType and unit were
                // empty. fileHandleMaps is therefore still the empty declared list and becomes a
                // copy of every row.
                for (RowMap fileRowMap : fileRowMaps) {
                    fileHandleMaps.add(fileRowMap);
                }
            } else {
                fileHandleMaps = new ArrayList<>();
                fieldList = new ArrayList<>();
                // getChildFrame is called with an empty hasRoot argument. A row is kept when its
                // PLPARENTID equals the FRAMEID of a returned frame, so PLPARENTID must be
                // non-null for equals.
                fieldList = GetNodesUtil.getChildFrame(field, "", fieldList);
                for (Map fieldMap : fieldList) {
                    String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
                    for (RowMap fileRowMap : fileRowMaps) {
                        if (fileRowMap.getString("PLPARENTID").equals(fieldID))
                            fileHandleMaps.add(fileRowMap);
                    }
                }
            }

            fileRowMaps = fileHandleMaps;
        }


        // Each flag is counted on its own, so one row can add to several counters. Published needs
        // ISPUBLISH and FILESTATE both '1', in-approval needs ISAPPROVAL '1', and expired needs
        // ISSTOP '1'.
        Integer publishedCount = 0;//已发布
        Integer inApprovalCount = 0;//审批中
        Integer expiredCount = 0;//已过期
        // consultCount is only sent when no rows remain. Otherwise the count string from the log
        // query is sent under consultCount.
        Integer consultCount = 0;//咨询次数
        if (null != fileRowMaps && !fileRowMaps.isEmpty()) {
            for (RowMap fileRowMap : fileRowMaps) {
                String isStop = fileRowMap.getString("ISSTOP");
                String isPublish = fileRowMap.getString("FILESTATE");
                String isAppoval = fileRowMap.getString("ISAPPROVAL");
                String publis = fileRowMap.getString("ISPUBLISH");

                if ("1".equals(publis) && "1".equals(isPublish))
                {
                    publishedCount++;
                }
                if ("1".equals(isAppoval))
                    inApprovalCount++;

                if ("1".equals(isStop) )
                    expiredCount++;
            }

            // The type counts below keep to the chosen unit and field, as the filters above do: EXT6
            // holding one of the unit's department IDs, PLPARENTID one of the field's frames.
            String selectionSql = "";
            // Department IDs go into selectionArgs before frame IDs, because the unit clause is
            // appended before the field clause and placeholders bind in order. Example:
            // departments A and B with frame F1 give ' AND (INSTR(EXT6,?)>0 OR INSTR(EXT6,?)>0)
            // AND PLPARENTID IN (?)' with arguments [A, B, F1].
            List<Object> selectionArgs = new ArrayList<>(deptIDList);
            if (!deptIDList.isEmpty())
                selectionSql += " AND (" + String.join(" OR ", Collections.nCopies(deptIDList.size(), "INSTR(EXT6,?)>0")) + ")";
            for (Map fieldMap : fieldList)
                selectionArgs.add(String.valueOf(fieldMap.get("FRAMEID")));
            if (!fieldList.isEmpty())
                selectionSql += " AND PLPARENTID IN (" + String.join(",", Collections.nCopies(fieldList.size(), "?")) + ")";
            // 按文件类型查询已过期的文件数量
            if (UtilString.isNotEmpty(fileType)) {
                // For the five type keys, the expired count from the loop is replaced by a count
                // over the repository table. That count is limited by the type condition and
                // selectionSql but not by FILESTATE or ISPUBLISH. For fileType 'all' or an empty
                // value, the loop count stays.
                if (fileType.equals("processFile")) {
                    expiredCount = Integer.parseInt(DBSql.getString("SELECT count(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISSTOP ='1' AND PLMETHODID in ('process.epc','process.flowchart')" + selectionSql, selectionArgs.toArray()));
                }
                if (fileType.equals("policyFile")) {
                    expiredCount = Integer.parseInt(DBSql.getString("SELECT count(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISSTOP ='1' AND EXT3 != 'I/O_L4' AND PLMETHODID ='control.policy'" + selectionSql, selectionArgs.toArray()));
                }
                if (fileType.equals("guideFile")) {
                    expiredCount = Integer.parseInt(DBSql.getString("SELECT count(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISSTOP ='1' AND EXT3 = 'I/O_L4' AND PLMETHODID ='control.policy'" + selectionSql, selectionArgs.toArray()));
                }
                if (fileType.equals("formFile")) {
                    expiredCount = Integer.parseInt(DBSql.getString("SELECT count(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISSTOP ='1' AND PLMETHODID ='data.form'" + selectionSql, selectionArgs.toArray()));
                }
                if (fileType.equals("totalFile")) {
                    expiredCount = Integer.parseInt(DBSql.getString("SELECT count(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISSTOP ='1'" + selectionSql, selectionArgs.toArray()));
                }
            }


            // 按文件类型查询审批中的文件数量
            if (UtilString.isNotEmpty(fileType)) {
                // This replaces inApprovalCount in the same way, with ISAPPROVAL '1' as the
                // condition. Integer.parseInt needs DBSql.getString to return the count as digits.
                if (fileType.equals("processFile")) {
                    inApprovalCount = Integer.parseInt(DBSql.getString("SELECT count(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISAPPROVAL ='1' AND PLMETHODID in ('process.epc','process.flowchart')" + selectionSql, selectionArgs.toArray()));
                }
                if (fileType.equals("policyFile")) {
                    inApprovalCount = Integer.parseInt(DBSql.getString("SELECT count(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISAPPROVAL ='1' AND EXT3 != 'I/O_L4' AND PLMETHODID ='control.policy'" + selectionSql, selectionArgs.toArray()));
                }
                if (fileType.equals("guideFile")) {
                    inApprovalCount = Integer.parseInt(DBSql.getString("SELECT count(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISAPPROVAL ='1' AND EXT3 = 'I/O_L4' AND PLMETHODID ='control.policy'" + selectionSql, selectionArgs.toArray()));
                }
                if (fileType.equals("formFile")) {
                    inApprovalCount = Integer.parseInt(DBSql.getString("SELECT count(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISAPPROVAL ='1' AND PLMETHODID ='data.form'" + selectionSql, selectionArgs.toArray()));
                }
                if (fileType.equals("totalFile")) {
                    inApprovalCount = Integer.parseInt(DBSql.getString("SELECT count(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISAPPROVAL ='1'" + selectionSql, selectionArgs.toArray()));
                }
            }


            // The three file counts are sent as Integers, while consultCount carries the string
            // from DBSql.getString.
            ro.put("publishedCount", publishedCount);
            ro.put("inApprovalCount", inApprovalCount);
            ro.put("expiredCount", expiredCount);
            ro.put("consultCount", count);
        } else {
            // Reached when filtering leaves no rows, for example after an unknown fileType. All
            // four counters are sent as zero, and consultCount is 0 rather than the log count.
            ro.ok("暂无文件");
            publishedCount = 0;
            inApprovalCount = 0;
            expiredCount = 0;
            consultCount = 0;
            ro.put("publishedCount", publishedCount);
            ro.put("inApprovalCount", inApprovalCount);
            ro.put("expiredCount", expiredCount);
            ro.put("consultCount", consultCount);
        }

        return ro.toString();
    }

    /**
     * @Description: 通过plid 和 属性 去属性表中获取value值。
     * @Param: [plId-关联的流程，ArrtKey-属性Id,type-数据类型]
     * @return: java.lang.String
     */
    public String getArrtValue(String plId, String ArrtKey, String type) {
        // Returns the relationShapeText member of the JSON stored for the given PLID and
        // PROPERTYID. It returns the empty string when nothing is stored, when the member is
        // empty, or when the query or the parse throws. deptFileCount calls it with
        // Issuing_department to get a department ID.
        String arrtValue = "";
        try {
            String sql = "select PROPERTYVALUE from APP_ACT_COE_PAL_PROP where PLID = ? and PROPERTYID = ?";

            String relatFileJson = DBSql.getString(sql, new Object[]{plId, ArrtKey});
            if (UtilString.isNotEmpty(relatFileJson)) {
                // parseObject expects a JSON object. Other text throws, is caught by the empty
                // catch, and leaves arrtValue as the empty string.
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
     * 功能描述：各部门文件数（BD、FD区分开）
     */
    public String deptFileCount(UserContext uc, RequestParams params) {
        // For each department listed in BO_EU_DEPT_ABBREVIATION as BD, then each listed as FD,
        // counts repository files whose Issuing_department property names a department whose
        // cached path ID contains that department's ID. The result is two lists of deptID,
        // deptName (from ABBREVIATION) and fileCount.
        ResponseObject ro = ResponseObject.newOkResponse();
        HashMap<String, Object> deptFileCountMap = new HashMap<>();
        ArrayList<String> deptIDList = new ArrayList<>();
        ArrayList<Map> BDFileCountMaps = new ArrayList<>();
        ArrayList<Map> FDFileCountMaps = new ArrayList<>();

        List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'", new Object[0]);
        List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'", new Object[0]);

        List<RowMap> fileListMap = new ArrayList<>();
        // Only published, in-use, non-stopped rows of process.epc, control.policy and
        // process.flowchart are counted. data.form rows are left out.
        String sql = "SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISPUBLISH = 1 AND ISUSE =1 AND ISSTOP =0 AND (PLMETHODID='process.epc' OR PLMETHODID='control.policy' OR PLMETHODID='process.flowchart')";
        fileListMap = DBSql.getMaps(sql, new Object[0]);
        System.err.println("获取到的文件总数=====>" + fileListMap.size());
                if (null != BDInfoMaps && !BDInfoMaps.isEmpty()) {
                    Integer fileCount = 0;
                    for (RowMap bdInfoMap : BDInfoMaps) {
                        // A fresh map per department is needed. Reusing one would make every list
                        // entry the same object, holding the last department's values.
                        deptFileCountMap = new HashMap<>();
                        fileCount = 0;
                        String bdDeptID = bdInfoMap.getString("DEPTID");



                        // The property lookup and getDepartmentById run inside the department
                        // loop, so each file is looked up once per BD department and again per FD
                        // department. With no files, both lists still hold every department with
                        // fileCount 0.
                        for (RowMap rowMap : fileListMap){
                            String plId = rowMap.getString("ID");

                            System.err.println("获取到的文件ID=====>" + plId);
                            // A file without an Issuing_department property gets an empty string
                            // from getArrtValue and is skipped.
                            String depId = getArrtValue(plId, "Issuing_department", "json");
                            System.err.println("获取到部门Id=====>" + depId);
                            if (UtilString.isNotEmpty(depId)) {

                                String pathIdOfCache = SDK.getORGAPI().getDepartmentById(depId).getPathIdOfCache();

                                System.err.println("部门全路径为=======》" + pathIdOfCache);
                                // A file counts when the path ID string contains the department's
                                // ID as a substring. Each department is tested separately, so one
                                // file can add to several departments' counts.
                                if (pathIdOfCache.contains(bdDeptID)) {

                                    fileCount++;

                                }
                            }


                        }

                        deptFileCountMap.put("deptID", bdDeptID);
                        deptFileCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
                        deptFileCountMap.put("fileCount", fileCount);
                        BDFileCountMaps.add(deptFileCountMap);
                    }
                }

                if (null != FDInfoMaps && !FDInfoMaps.isEmpty()) {
                    Integer fileCount = 0;
                    for (RowMap fdInfoMap : FDInfoMaps) {
                        deptFileCountMap = new HashMap<>();
                        fileCount = 0;
                        String fdDeptID = fdInfoMap.getString("DEPTID");

                        // This is the same test as the BD loop, against each FD department's ID.
                        // Files are matched independently of the BD results.
                        for (RowMap rowMap : fileListMap){
                            String plId = rowMap.getString("ID");
                            String depId = getArrtValue(plId, "Issuing_department", "json");
                            if (UtilString.isNotEmpty(depId)) {

                                String pathIdOfCache = SDK.getORGAPI().getDepartmentById(depId).getPathIdOfCache();

                                System.err.println("部门全路径为=======》" + pathIdOfCache);
                                if (pathIdOfCache.contains(fdDeptID)) {

                                    fileCount++;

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
             * 功能描述：各级部门文件年度换新率(BD、FD区分开)
             */
            public String deptFileYearRenewRate (UserContext uc, RequestParams params){
                // For each BD and FD department, renewRate is the percentage of active files
                // (FILESTATE '1') matched to it that were published in the current calendar year.
                // Files are matched through the department IDs returned by getChildDept.
                ResponseObject ro = ResponseObject.newOkResponse();

                HashMap<String, Object> renewRateMap = new HashMap<>();
                ArrayList<Map> BDRenewRateMaps = new ArrayList<>();
                ArrayList<Map> FDRenewRateMaps = new ArrayList<>();
                ArrayList<String> deptIDList = new ArrayList<>();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Integer deptFileNum = 0;//部门文件数量
                Integer newFileNum = 0;//新增文件数量
                String renewRate = null;
                // Only the year is taken from the current time, so a file published on any day of
                // this year counts as new.
                LocalDateTime nowDate = LocalDateTime.now();
                int nowYear = nowDate.getYear();

                // NumberFormat.getInstance follows the default locale for separators. With at most
                // two fractional digits, 3 new files out of 7 gives 42.857..., which is sent as
                // '42.86'.
                NumberFormat numberformat = NumberFormat.getInstance();
                numberformat.setMaximumFractionDigits(2);

                List<RowMap> fileRowMaps = DBSql.getMaps("SELECT FILEID,FILEVERSION,PUBDEPT,PUBDATETIME FROM BO_EU_PAL_FILE1 WHERE FILESTATE='1'", new Object[0]);
                List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'", new Object[0]);
                List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'", new Object[0]);

                if (null != BDInfoMaps && !BDInfoMaps.isEmpty()) {
                    for (RowMap bdInfoMap : BDInfoMaps) {
                        renewRateMap = new HashMap<>();
                        deptFileNum = 0;
                        newFileNum = 0;
                        renewRate = null;
                        String bdDeptID = bdInfoMap.getString("DEPTID");
                        deptIDList = new ArrayList<>();
                        // getChildDept fills and returns the list. If it returns null or an empty
                        // list, both counts stay 0 and renewRate is '0'.
                        deptIDList = GetNodesUtil.getChildDept(bdDeptID, deptIDList);
                        if (null != deptIDList && !deptIDList.isEmpty()) {
                            Set<String> countedFileIds = new HashSet<>();
                            for (String deptID : deptIDList) {
                                for (RowMap fileRowMap : fileRowMaps) {
                                    // PUBDEPT is matched by substring against each descendant ID.
                                    // A file whose PUBDEPT holds two IDs of the same department
                                    // tree adds 1 to deptFileNum, and at most 1 to newFileNum.
                                    if (fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))) {
                                        deptFileNum++;
                                        // The timestamp is formatted to yyyy-MM-dd and parsed back
                                        // to a LocalDate only to read its year. sdf.format needs a
                                        // non-null PUBDATETIME.
                                        Timestamp PUBDATETIME = fileRowMap.getTimestamp("PUBDATETIME");
                                        String FILEVERSION = fileRowMap.getString("FILEVERSION");
                                        String pubdatetimeString = sdf.format(PUBDATETIME);
                                        LocalDate pubDate = LocalDate.parse(pubdatetimeString, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                                        if ((pubDate.getYear() == (nowYear))) {
                                            newFileNum++;
                                        }
                                    }
                                }
                            }
                        }
                        // Example: 2 new files out of 5 gives (2 / 5) * 100 = 40, sent as '40'. A
                        // department with no matching files gets '0', so there is no division by
                        // zero.
                        if (deptFileNum != 0) {
                            renewRate = numberformat.format(((float) newFileNum / (float) deptFileNum) * 100);
                        } else {
                            renewRate = "0";
                        }
                        renewRateMap.put("deptID", bdDeptID);
                        renewRateMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
                        renewRateMap.put("renewRate", renewRate);
                        BDRenewRateMaps.add(renewRateMap);
                    }
                }

                if (null != FDInfoMaps && !FDInfoMaps.isEmpty()) {
                    for (RowMap fdInfoMap : FDInfoMaps) {
                        renewRateMap = new HashMap<>();
                        deptFileNum = 0;
                        newFileNum = 0;
                        renewRate = null;
                        String fdDeptID = fdInfoMap.getString("DEPTID");
                        deptIDList = new ArrayList<>();
                        deptIDList = GetNodesUtil.getChildDept(fdDeptID, deptIDList);
                        if (null != deptIDList && !deptIDList.isEmpty()) {
                            // The FD pass repeats the BD computation with its own set, so one file
                            // can count for both a BD and an FD department, but only once within
                            // each.
                            Set<String> countedFileIds = new HashSet<>();
                            for (String deptID : deptIDList) {
                                for (RowMap fileRowMap : fileRowMaps) {
                                    if (fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))) {
                                        deptFileNum++;
                                        Timestamp PUBDATETIME = fileRowMap.getTimestamp("PUBDATETIME");
                                        String FILEVERSION = fileRowMap.getString("FILEVERSION");
                                        String pubdatetimeString = sdf.format(PUBDATETIME);
                                        LocalDate pubDate = LocalDate.parse(pubdatetimeString, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                                        if ((pubDate.getYear() == (nowYear))) {
                                            newFileNum++;
                                        }
                                    }
                                }
                            }
                        }
                        if (deptFileNum != 0) {
                            renewRate = numberformat.format(((float) newFileNum / (float) deptFileNum) * 100);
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
             * 功能描述：各部门文件年度更新情况（BD、FD区分开）
             */
            public String deptFileYearRenewSituation (UserContext uc, RequestParams params){
                // For each BD and FD department, sorts the files published this calendar year by
                // outcome. FILESTATE '1' with version '1.0' counts as created, FILESTATE '1' with
                // any other version as updated, and FILESTATE '3' as abolished.
                ResponseObject ro = ResponseObject.newOkResponse();

                HashMap<String, Object> renewCountMap = new HashMap<>();
                ArrayList<Map> BDRenewCountMaps = new ArrayList<>();
                ArrayList<Map> FDRenewCountMaps = new ArrayList<>();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Integer createCount = 0;//新建
                Integer updateCount = 0;//更新
                Integer abolishCount = 0;//废止
                ArrayList<String> deptIDList = new ArrayList<>();
                LocalDateTime nowDate = LocalDateTime.now();
                int nowYear = nowDate.getYear();

                // Unlike the renewal-rate query, this reads rows of every FILESTATE, because
                // abolished files must be seen.
                List<RowMap> fileRowMaps = DBSql.getMaps("SELECT FILEID,FILEVERSION,PUBDEPT,PUBDATETIME,FILESTATE FROM BO_EU_PAL_FILE1", new Object[0]);
                List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'", new Object[0]);
                List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'", new Object[0]);

                if (null != BDInfoMaps && !BDInfoMaps.isEmpty()) {
                    for (RowMap bdInfoMap : BDInfoMaps) {
                        renewCountMap = new HashMap<>();
                        createCount = 0;
                        updateCount = 0;
                        abolishCount = 0;
                        String bdDeptID = bdInfoMap.getString("DEPTID");
                        deptIDList = new ArrayList<>();
                        deptIDList = GetNodesUtil.getChildDept(bdDeptID, deptIDList);
                        if (null != deptIDList && !deptIDList.isEmpty()) {
                            Set<String> countedFileIds = new HashSet<>();
                            for (String deptID : deptIDList) {
                                for (RowMap fileRowMap : fileRowMaps) {
                                    // A file enters countedFileIds as soon as its PUBDEPT matches,
                                    // before the year test, so it is judged once per department
                                    // even when it matches several IDs. Rows from earlier years or
                                    // with other states add to no counter.
                                    if (fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))) {
                                        Timestamp PUBDATETIME = fileRowMap.getTimestamp("PUBDATETIME");
                                        String pubdatetimeString = sdf.format(PUBDATETIME);
                                        LocalDate pubDate = LocalDate.parse(pubdatetimeString, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                                        String FILESTATE = fileRowMap.getString("FILESTATE");
                                        String FILEVERSION = fileRowMap.getString("FILEVERSION");
                                        if ((pubDate.getYear() == nowYear)) {
                                            // FILEVERSION is compared as text, so '1' or '1.00'
                                            // counts as an update, not a creation. FILESTATE and
                                            // FILEVERSION must be non-null for equals to be called
                                            // on them.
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
                        renewCountMap.put("deptID", bdDeptID);
                        renewCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
                        renewCountMap.put("createCount", createCount);
                        renewCountMap.put("updateCount", updateCount);
                        renewCountMap.put("abolishCount", abolishCount);
                        BDRenewCountMaps.add(renewCountMap);
                    }
                }

                if (null != FDInfoMaps && !FDInfoMaps.isEmpty()) {
                    for (RowMap fdInfoMap : FDInfoMaps) {
                        renewCountMap = new HashMap<>();
                        createCount = 0;
                        updateCount = 0;
                        abolishCount = 0;
                        String fdDeptID = fdInfoMap.getString("DEPTID");
                        deptIDList = new ArrayList<>();
                        deptIDList = GetNodesUtil.getChildDept(fdDeptID, deptIDList);
                        if (null != deptIDList && !deptIDList.isEmpty()) {
                            Set<String> countedFileIds = new HashSet<>();
                            for (String deptID : deptIDList) {
                                for (RowMap fileRowMap : fileRowMaps) {
                                    // The FD pass applies the same test and counters to each FD
                                    // department, with a dedup set of its own.
                                    if (fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))) {
                                        Timestamp PUBDATETIME = fileRowMap.getTimestamp("PUBDATETIME");
                                        String pubdatetimeString = sdf.format(PUBDATETIME);
                                        LocalDate pubDate = LocalDate.parse(pubdatetimeString, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                                        String FILESTATE = fileRowMap.getString("FILESTATE");
                                        String FILEVERSION = fileRowMap.getString("FILEVERSION");
                                        if ((pubDate.getYear() == nowYear)) {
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
             * 功能描述：各级文件使用分布情况-查询字段
             */
            public String queryTerms6 (UserContext uc, RequestParams params){
                // Returns only the department and domain trees, built the same way as in
                // queryTerms5, without the file-type list.
                ResponseObject ro = ResponseObject.newOkResponse();

                //获取部门及领域树
                List<RowMap> deptMaps = DBSql.getMaps("SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX FROM ORGDEPARTMENT WHERE COMPANYID='8911e732-b42a-4556-853f-ad32761bcbee' AND CLOSED='0'", new Object[0]);
                String nodeType = null;
                ArrayList<Map> deptNodes = new ArrayList<>();
                for (RowMap deptMap : deptMaps) {
                    HashMap<String, Object> deptNode = new HashMap<>();
                    nodeType = "dept";
                    deptNode.put("ID", deptMap.getString("ID"));
                    deptNode.put("PARENTID", deptMap.getString("PARENTDEPARTMENTID"));
                    deptNode.put("name", deptMap.getString("DEPARTMENTNAME"));
                    deptNode.put("ORDERINDEX", deptMap.getString("ORDERINDEX"));
                    deptNode.put("TLEVEL", deptMap.getString("LAYER"));
                    deptNode.put("nodeType", nodeType);
                    deptNodes.add(deptNode);
                }
                List<Map> deptTreeNodes = TreeUtil.buildTree("1", deptNodes, "0", "dept", "3", null);

                //领域框架
                ArrayList<Map> frameList = new ArrayList<>();
                ArrayList<Map> fieldMaps = new ArrayList<>();
                List<RowMap> L1Maps = DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMETYPE,FRAMEORDERINDEX FROM BO_EU_PAL_FRAME WHERE FRAMELEVEL=1 AND FRAMETYPE IS NOT NULL ", new Object[0]);
                String hasRoot = "Y";//包含根节点
                if (null != L1Maps && !L1Maps.isEmpty()) {
                    for (RowMap l1Map : L1Maps) {
                        String L1ID = l1Map.getString("FRAMEID");
                        frameList = new ArrayList<>();
                        frameList = GetNodesUtil.getChildFrame(L1ID, hasRoot, frameList);
                        fieldMaps.addAll(frameList);
                    }
                }
                ArrayList<Map> fieldNodes = new ArrayList<>();
                for (Map fieldMap : fieldMaps) {
                    HashMap<String, Object> fieldNode = new HashMap<>();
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

                return ro.toString();
            }


            /**
             * 功能描述：文件发布时间分布统计
             */
            public String filePubTimeDistribution (UserContext uc, RequestParams params){
                ResponseObject ro = ResponseObject.newOkResponse();
                String unit = params.get("unit");//单位
                String field = params.get("field");//领域

                ArrayList<String> deptIDList = new ArrayList<>();
                ArrayList<Map> fieldList = new ArrayList<>();

                // Takes active files that have a publish time, optionally narrows them by unit and
                // then by field, and counts them per kind in five age bands measured back from
                // today.
                List<RowMap> fileMaps = DBSql.getMaps("SELECT FILEID,PLMETHODID,POLICYTYPE,PUBDATETIME,PUBDEPT,PLPARENTID FROM BO_EU_PAL_FILE1 WHERE FILESTATE='1' AND PUBDATETIME IS NOT NULL", new Object[0]);
                List<RowMap> fileHandleMaps = new ArrayList<>();
                // Skipped when unit is absent or empty. Files matching several of the returned
                // department IDs are kept once, and PUBDEPT must be non-null.
                if (null != unit && !unit.equals("")) {
                    fileHandleMaps = new ArrayList<>();
                    deptIDList = new ArrayList<>();
                    deptIDList = GetNodesUtil.getChildDept(unit, deptIDList);
                    for (String deptID : deptIDList) {
                        for (RowMap fileMap : fileMaps) {
                            // A file matching several descendant department IDs is added and
                            // counted once.
                            if (fileMap.getString("PUBDEPT").contains(deptID) && !fileHandleMaps.contains(fileMap))
                                fileHandleMaps.add(fileMap);
                        }
                    }
                    fileMaps = fileHandleMaps;
                }

                if (null != field && !field.equals("")) {
                    fileHandleMaps = new ArrayList<>();
                    fieldList = new ArrayList<>();
                    // The field stage keeps files whose PLPARENTID equals the FRAMEID of a frame
                    // returned for the chosen field. It works on whatever the unit stage left.
                    fieldList = GetNodesUtil.getChildFrame(field, "", fieldList);
                    for (Map fieldMap : fieldList) {
                        String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
                        for (RowMap fileMap : fileMaps) {
                            if (fileMap.getString("PLPARENTID").equals(fieldID))
                                fileHandleMaps.add(fileMap);
                        }
                    }
                    fileMaps = fileHandleMaps;
                }

                // Ages are measured from today's date in the default time zone.
                LocalDate nowDate = LocalDate.now();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                ArrayList<RowMap> month6InFileMaps = new ArrayList<>();
                ArrayList<RowMap> year1InFileMaps = new ArrayList<>();
                ArrayList<RowMap> year2InFileMaps = new ArrayList<>();
                ArrayList<RowMap> year3InFileMaps = new ArrayList<>();
                ArrayList<RowMap> year3OutFileMaps = new ArrayList<>();

                ArrayList<Map> fileCountMaps = new ArrayList<>();

                if (null != fileMaps && !fileMaps.isEmpty()) {
                    for (RowMap fileMap : fileMaps) {
                        // The string form of PUBDATETIME must be exactly yyyy-MM-dd, or parse
                        // throws DateTimeParseException. Period.between splits the gap into years,
                        // months and days, and the days are ignored. Example: a file published six
                        // months and five days ago gives years 0 and months 6, so it falls in the
                        // six-months-to-one-year band.
                        LocalDate PUBDATETIME = LocalDate.parse(fileMap.getString("PUBDATETIME"), DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                        Period betweenDate = Period.between(PUBDATETIME, nowDate);
                        // The five tests cover ranges that do not overlap and leave no gap, so
                        // every file lands in exactly one band. A publish date after today gives a
                        // negative period and falls in the first band.
                        if (betweenDate.getYears() < 1 && betweenDate.getMonths() < 6) month6InFileMaps.add(fileMap);
                        if (betweenDate.getMonths() >= 6 && betweenDate.getYears() < 1)
                            year1InFileMaps.add(fileMap);
                        if (betweenDate.getYears() >= 1 && betweenDate.getYears() < 2) year2InFileMaps.add(fileMap);
                        if (betweenDate.getYears() >= 2 && betweenDate.getYears() < 3) year3InFileMaps.add(fileMap);
                        if (betweenDate.getYears() >= 3) year3OutFileMaps.add(fileMap);
                    }
                } else {
                    // With no files, ro.ok gets the message 暂无文件. All five bands are still sent
                    // below, each with four zero counts.
                    ro.ok("暂无文件");
                }
                Integer processFileCount = 0;
                Integer policyFileCount = 0;
                Integer guideFileCount = 0;
                Integer formFileCount = 0;
                // LinkedHashMap keeps timeSlot first and the counts in insertion order in each
                // band entry. The list holds the bands from newest to oldest.
                Map<String, Object> fileCountMap = new LinkedHashMap<>();

                //6个月内
                if (null != month6InFileMaps && !month6InFileMaps.isEmpty()) {
                    for (RowMap month6InFileMap : month6InFileMaps) {
                        if (month6InFileMap.getString("PLMETHODID").equals("process.epc") || month6InFileMap.getString("PLMETHODID").equals("process.flowchart")) {//流程
                            processFileCount++;
                        } else if (month6InFileMap.getString("PLMETHODID").equals("control.policy") && ("regulation".equals(month6InFileMap.getString("POLICYTYPE")) || null == month6InFileMap.getString("POLICYTYPE") || month6InFileMap.getString("POLICYTYPE").equals(""))) {//制度
                            policyFileCount++;
                        } else if (month6InFileMap.getString("PLMETHODID").equals("control.policy") && month6InFileMap.getString("POLICYTYPE").equals("I/O_L4")) {//操作指导
                            guideFileCount++;
                        } else if (month6InFileMap.getString("PLMETHODID").equals("data.form")) {//表单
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

                // The counters are reset, and a new map is made before each later band, so each
                // entry holds only its own band's counts.
                processFileCount = 0;
                policyFileCount = 0;
                guideFileCount = 0;
                formFileCount = 0;

                //6个月~1年
                if (null != year1InFileMaps && !year1InFileMaps.isEmpty()) {
                    for (RowMap year1InFileMap : year1InFileMaps) {
                        if (year1InFileMap.getString("PLMETHODID").equals("process.epc") || year1InFileMap.getString("PLMETHODID").equals("process.flowchart")) {//流程
                            processFileCount++;
                        } else if (year1InFileMap.getString("PLMETHODID").equals("control.policy") && ("regulation".equals(year1InFileMap.getString("POLICYTYPE")) || null == year1InFileMap.getString("POLICYTYPE") || year1InFileMap.getString("POLICYTYPE").equals(""))) {//制度
                            policyFileCount++;
                        } else if (year1InFileMap.getString("PLMETHODID").equals("control.policy") && year1InFileMap.getString("POLICYTYPE").equals("I/O_L4")) {//操作指导
                            guideFileCount++;
                        } else if (year1InFileMap.getString("PLMETHODID").equals("data.form")) {//表单
                            formFileCount++;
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

                processFileCount = 0;
                policyFileCount = 0;
                guideFileCount = 0;
                formFileCount = 0;

                //1年~2年
                if (null != year2InFileMaps && !year2InFileMaps.isEmpty()) {
                    for (RowMap year2InFileMap : year2InFileMaps) {
                        if (year2InFileMap.getString("PLMETHODID").equals("process.epc") || year2InFileMap.getString("PLMETHODID").equals("process.flowchart")) {//流程
                            processFileCount++;
                        } else if (year2InFileMap.getString("PLMETHODID").equals("control.policy") && ("regulation".equals(year2InFileMap.getString("POLICYTYPE")) || null == year2InFileMap.getString("POLICYTYPE") || year2InFileMap.getString("POLICYTYPE").equals(""))) {//制度
                            policyFileCount++;
                        } else if (year2InFileMap.getString("PLMETHODID").equals("control.policy") && year2InFileMap.getString("POLICYTYPE").equals("I/O_L4")) {//操作指导
                            guideFileCount++;
                        } else if (year2InFileMap.getString("PLMETHODID").equals("data.form")) {//表单
                            formFileCount++;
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

                processFileCount = 0;
                policyFileCount = 0;
                guideFileCount = 0;
                formFileCount = 0;

                //2年~3年
                if (null != year3InFileMaps && !year3InFileMaps.isEmpty()) {
                    for (RowMap year3InFileMap : year3InFileMaps) {
                        if (year3InFileMap.getString("PLMETHODID").equals("process.epc") || year3InFileMap.getString("PLMETHODID").equals("process.flowchart")) {//流程
                            processFileCount++;
                        } else if (year3InFileMap.getString("PLMETHODID").equals("control.policy") && ("regulation".equals(year3InFileMap.getString("POLICYTYPE")) || null == year3InFileMap.getString("POLICYTYPE") || year3InFileMap.getString("POLICYTYPE").equals(""))) {//制度
                            policyFileCount++;
                        } else if (year3InFileMap.getString("PLMETHODID").equals("control.policy") && year3InFileMap.getString("POLICYTYPE").equals("I/O_L4")) {//操作指导
                            guideFileCount++;
                        } else if (year3InFileMap.getString("PLMETHODID").equals("data.form")) {//表单
                            formFileCount++;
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

                processFileCount = 0;
                policyFileCount = 0;
                guideFileCount = 0;
                formFileCount = 0;

                //3年以上
                if (null != year3OutFileMaps && !year3OutFileMaps.isEmpty()) {
                    for (RowMap year3OutFileMap : year3OutFileMaps) {
                        if (year3OutFileMap.getString("PLMETHODID").equals("process.epc") || year3OutFileMap.getString("PLMETHODID").equals("process.flowchart")) {//流程
                            processFileCount++;
                        } else if (year3OutFileMap.getString("PLMETHODID").equals("control.policy") && ("regulation".equals(year3OutFileMap.getString("POLICYTYPE")) || null == year3OutFileMap.getString("POLICYTYPE") || year3OutFileMap.getString("POLICYTYPE").equals(""))) {//制度
                            policyFileCount++;
                        } else if (year3OutFileMap.getString("PLMETHODID").equals("control.policy") && year3OutFileMap.getString("POLICYTYPE").equals("I/O_L4")) {//操作指导
                            guideFileCount++;
                        } else if (year3OutFileMap.getString("PLMETHODID").equals("data.form")) {//表单
                            formFileCount++;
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

                ro.put("fileCount", fileCountMaps);

                return ro.toString();

            }


            /**
             * 功能描述：文件引用情况分析-查询字段
             */
            public String queryTerms7 (UserContext uc, RequestParams params){
                // Returns the same department tree, domain tree and file-type list as queryTerms5,
                // with the trees added to the response before the types.
                ResponseObject ro = ResponseObject.newOkResponse();

                //获取部门及领域树
                List<RowMap> deptMaps = DBSql.getMaps("SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX FROM ORGDEPARTMENT WHERE COMPANYID='8911e732-b42a-4556-853f-ad32761bcbee' AND CLOSED='0'", new Object[0]);
                String nodeType = null;
                ArrayList<Map> deptNodes = new ArrayList<>();
                for (RowMap deptMap : deptMaps) {
                    HashMap<String, Object> deptNode = new HashMap<>();
                    nodeType = "dept";
                    deptNode.put("ID", deptMap.getString("ID"));
                    deptNode.put("PARENTID", deptMap.getString("PARENTDEPARTMENTID"));
                    deptNode.put("name", deptMap.getString("DEPARTMENTNAME"));
                    deptNode.put("ORDERINDEX", deptMap.getString("ORDERINDEX"));
                    deptNode.put("TLEVEL", deptMap.getString("LAYER"));
                    deptNode.put("nodeType", nodeType);
                    deptNodes.add(deptNode);
                }
                List<Map> deptTreeNodes = TreeUtil.buildTree("1", deptNodes, "0", "dept", "3", null);

                //领域框架
                ArrayList<Map> frameList = new ArrayList<>();
                ArrayList<Map> fieldMaps = new ArrayList<>();
                List<RowMap> L1Maps = DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMETYPE,FRAMEORDERINDEX FROM BO_EU_PAL_FRAME WHERE FRAMELEVEL=1 AND FRAMETYPE IS NOT NULL ", new Object[0]);
                String hasRoot = "Y";//包含根节点
                if (null != L1Maps && !L1Maps.isEmpty()) {
                    for (RowMap l1Map : L1Maps) {
                        String L1ID = l1Map.getString("FRAMEID");
                        frameList = new ArrayList<>();
                        frameList = GetNodesUtil.getChildFrame(L1ID, hasRoot, frameList);
                        fieldMaps.addAll(frameList);
                    }
                }
                ArrayList<Map> fieldNodes = new ArrayList<>();
                for (Map fieldMap : fieldMaps) {
                    HashMap<String, Object> fieldNode = new HashMap<>();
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

                //获取四种类型
                HashMap<String, Object> fileType = new HashMap<>();
                ArrayList<Map> fileTypes = new ArrayList<>();
                fileType.put("termsKey", "processFile");
                fileType.put("termsVal", "流程");
                fileTypes.add(fileType);

                fileType = new HashMap<>();
                fileType.put("termsKey", "policyFile");
                fileType.put("termsVal", "制度");
                fileTypes.add(fileType);

                fileType = new HashMap<>();
                fileType.put("termsKey", "guideFile");
                fileType.put("termsVal", "操作指导");
                fileTypes.add(fileType);

                fileType = new HashMap<>();
                fileType.put("termsKey", "formFile");
                fileType.put("termsVal", "表单/模板");
                fileTypes.add(fileType);
                ro.put("fileTypes", fileTypes);

                return ro.toString();
            }


            /**
             * 功能描述：文件引用情况分析
             */
            public String citationAnalysis (UserContext uc, RequestParams params){
                ResponseObject ro = ResponseObject.newOkResponse();
                String unit = params.get("unit");//单位
                String field = params.get("field");//领域
                String fileType = params.get("fileType");//文件类型

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                ArrayList<String> deptIDList = new ArrayList<>();
                ArrayList<Map> fieldList = new ArrayList<>();

                // All active files are read once. fileRowMaps stays unfiltered: it is the set of
                // files that may hold references and the divisor for quoteRate. fileRowMaps1 is
                // narrowed by the filters and holds the files whose references are counted.
                List<RowMap> fileRowMaps = DBSql.getMaps("SELECT FILEID,PLMETHODID,POLICYTYPE,PLPARENTID,PUBDEPT,MODIFYDATETIME,RELEVANTFILE,SUPPORTFILE FROM BO_EU_PAL_FILE1 WHERE FILESTATE='1'", new Object[0]);
                // fileRowMaps1 starts as the same list object. Each filter stage assigns a new
                // list to it, so fileRowMaps itself is never changed.
                List<RowMap> fileRowMaps1 = fileRowMaps;
                List<RowMap> fileHandleMaps = new ArrayList<>();

                // A fileType other than the four keys, 'all' included, leaves fileHandleMaps empty
                // and so ends in the 暂无文件 response.
                if (null != fileType && !fileType.equals("")) {
                    fileHandleMaps = new ArrayList<>();
                    if (fileType.equals("processFile")) {
                        for (RowMap fileRowMap1 : fileRowMaps1) {
                            if (fileRowMap1.getString("PLMETHODID").equals("process.epc") || fileRowMap1.getString("PLMETHODID").equals("process.flowchart"))
                                fileHandleMaps.add(fileRowMap1);
                        }
                    }

                    if (fileType.equals("policyFile")) {
                        for (RowMap fileRowMap1 : fileRowMaps1) {
                            if (fileRowMap1.getString("PLMETHODID").equals("control.policy") && ("regulation".equals(fileRowMap1.getString("POLICYTYPE")) || null == fileRowMap1.getString("POLICYTYPE") || fileRowMap1.getString("POLICYTYPE").equals("")))
                                fileHandleMaps.add(fileRowMap1);
                        }
                    }

                    if (fileType.equals("guideFile")) {
                        for (RowMap fileRowMap1 : fileRowMaps1) {
                            if (fileRowMap1.getString("PLMETHODID").equals("control.policy") && fileRowMap1.getString("POLICYTYPE").equals("I/O_L4"))
                                fileHandleMaps.add(fileRowMap1);
                        }
                    }

                    if (fileType.equals("formFile")) {
                        for (RowMap fileRowMap1 : fileRowMaps1) {
                            if (fileRowMap1.getString("PLMETHODID").equals("data.form"))
                                fileHandleMaps.add(fileRowMap1);
                        }
                    }
                    fileRowMaps1 = fileHandleMaps;
                }

                if (null != unit && !unit.equals("")) {
                    fileHandleMaps = new ArrayList<>();
                    deptIDList = new ArrayList<>();
                    deptIDList = GetNodesUtil.getChildDept(unit, deptIDList);
                    for (String deptID : deptIDList) {
                        for (RowMap fileRowMap1 : fileRowMaps1) {
                            if (fileRowMap1.getString("PUBDEPT").contains(deptID) && !fileHandleMaps.contains(fileRowMap1))
                                fileHandleMaps.add(fileRowMap1);
                        }
                    }
                    fileRowMaps1 = fileHandleMaps;
                }

                // A field of 'all' skips this stage but still counts as a filter at the branch
                // test below, so it leads to the per-file computation rather than the stored
                // totals.
                if (null != field && !field.equals("") && !"all".equals(field)) {
                    fileHandleMaps = new ArrayList<>();
                    fieldList = new ArrayList<>();
                    fieldList = GetNodesUtil.getChildFrame(field, "", fieldList);
                    for (Map fieldMap : fieldList) {
                        String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
                        for (RowMap fileRowMap1 : fileRowMaps1) {
                            if (fileRowMap1.getString("PLPARENTID").equals(fieldID))
                                fileHandleMaps.add(fileRowMap1);
                        }
                    }
                    fileRowMaps1 = fileHandleMaps;
                }

                NumberFormat numberformat = NumberFormat.getInstance();
                numberformat.setMaximumFractionDigits(2);

                Integer appearNum = 0;
                // fileTotalNum counts all active files and fileRageNum only the filtered ones.
                // With no filters, both are the size of the same list.
                Integer fileTotalNum = fileRowMaps.size();
                Integer fileRageNum = fileRowMaps1.size();
                Integer lastNum = 0;
                Integer nowNum = 0;
                Map<String, Object> quoteDetail = new LinkedHashMap<>();
                String quoteRate = "0";
                String quoteAvg = "0";
                Integer quoteAdded = 0;
                String quoteAddedString = "0";

                LocalDate nowDate = LocalDate.now();
                YearMonth nowMonth = YearMonth.from(nowDate);

                // Any non-empty parameter, 'all' included, selects the per-file computation. With
                // none, the method reads stored totals instead.
                if ((null != fileType && !fileType.equals("")) || (null != unit && !unit.equals("")) || (null != field && !field.equals(""))) {
                    if (null != fileRowMaps1 && !fileRowMaps1.isEmpty()) {
                        for (RowMap fileRowMap1 : fileRowMaps1) {
                            String FILEID = fileRowMap1.getString("FILEID");
                            // Every filtered file is checked against every active file, so the
                            // work grows with the product of the two sizes. A reference is a
                            // substring match of FILEID in RELEVANTFILE or SUPPORTFILE, and an ID
                            // found in both adds 2. A file's own fields are searched too.
                            for (RowMap fileRowMap : fileRowMaps) {
                                String RELEVANTFILE = fileRowMap.getString("RELEVANTFILE");
                                String SUPPORTFILE = fileRowMap.getString("SUPPORTFILE");
                                if (null != RELEVANTFILE && !RELEVANTFILE.equals("")) {
                                    if (RELEVANTFILE.contains(FILEID)) {
                                        appearNum++;
                                    }
                                }
                                if (null != SUPPORTFILE && !SUPPORTFILE.equals("")) {
                                    if (SUPPORTFILE.contains(FILEID)) {
                                        appearNum++;
                                    }
                                }
                                // sdf.format needs a non-null MODIFYDATETIME. Formatting and
                                // parsing with the same pattern gives a LocalDateTime at second
                                // precision, from which the month is taken.
                                Timestamp MODIFYDATETIME = fileRowMap.getTimestamp("MODIFYDATETIME");
                                // The year and month of the modify time are compared with the
                                // current year and month.
                                String modifyTimeString = sdf.format(MODIFYDATETIME);
                                LocalDateTime modifyDatetime = LocalDateTime.parse(modifyTimeString, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                                // nowNum counts references in files modified up to the current
                                // month. lastNum counts those modified up to the previous month.
                                if (!YearMonth.from(modifyDatetime).isAfter(nowMonth)) {
                                    if (null != RELEVANTFILE && !RELEVANTFILE.equals("")) {
                                        if (RELEVANTFILE.contains(FILEID)) {
                                            nowNum++;
                                        }
                                    }
                                    if (null != SUPPORTFILE && !SUPPORTFILE.equals("")) {
                                        if (SUPPORTFILE.contains(FILEID)) {
                                            nowNum++;
                                        }
                                    }
                                }
                                if (YearMonth.from(modifyDatetime).isBefore(nowMonth)) {
                                    if (null != RELEVANTFILE && !RELEVANTFILE.equals("")) {
                                        if (RELEVANTFILE.contains(FILEID)) {
                                            lastNum++;
                                        }
                                    }
                                    if (null != SUPPORTFILE && !SUPPORTFILE.equals("")) {
                                        if (SUPPORTFILE.contains(FILEID)) {
                                            lastNum++;
                                        }
                                    }
                                }
                            }
                        }
                        // Both divisors are at least 1 here, because the filtered list is
                        // non-empty and drawn from fileRowMaps. Example: 12 references among 40
                        // active files gives quoteRate '30', and with 8 filtered files quoteAvg is
                        // '1.5'.
                        quoteRate = numberformat.format(((float) appearNum / (float) fileTotalNum) * 100);
                        quoteAvg = numberformat.format((float) appearNum / (float) fileRageNum);
                        // nowNum includes the current month and lastNum stops before it, so the
                        // difference is the references found in files modified this month.
                        // Example: nowNum 7 and lastNum 5 give 2. Here quoteAdded is sent as an
                        // Integer.
                        quoteAdded = nowNum - lastNum;
                        quoteDetail = new LinkedHashMap<>();
                        quoteDetail.put("quoteAvg", quoteAvg);
                        quoteDetail.put("quoteAdded", quoteAdded);
                        ro.put("quoteRate", quoteRate);
                        ro.put("quoteDetail", quoteDetail);
                    } else {
                        // The empty response has the same shape as the filled one, with quoteAvg
                        // as the string '0' and quoteAdded as 0.
                        ro.ok("暂无文件");
                        quoteDetail = new LinkedHashMap<>();
                        quoteDetail.put("quoteAvg", "0");
                        quoteDetail.put("quoteAdded", 0);
                        ro.put("quoteRate", "0");
                        ro.put("quoteDetail", quoteDetail);
                    }
                } else {
                    // With no filters, the three reference counts come from stored rows in
                    // BO_EU_PAL_FILE_GROUPCOUNT, chosen by GROUPIDMAIN with GROUPIDEXT1 'total',
                    // rather than from a scan of the file rows.
                    appearNum = DBSql.getInt("SELECT COUNTOFGROUP AS appearNum FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='appearNum' AND GROUPIDEXT1='total'", "appearNum");//被引用总次数
                    lastNum = DBSql.getInt("SELECT COUNTOFGROUP AS lastNum FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='lastNum' AND GROUPIDEXT1='total'", "lastNum");//上个更新周期
                    nowNum = DBSql.getInt("SELECT COUNTOFGROUP AS nowNum FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='nowNum' AND GROUPIDEXT1='total'", "nowNum");//本更新周期
                    // Both divisions are guarded, so an empty file table gives '0' for quoteRate
                    // and quoteAvg. With no filters, quoteAvg uses the same divisor as quoteRate.
                    if (fileTotalNum != 0) {
                        quoteRate = numberformat.format(((float) appearNum / (float) fileTotalNum) * 100);
                    } else {
                        quoteRate = "0";
                    }
                    if (fileRageNum != 0) {
                        quoteAvg = numberformat.format((float) appearNum / (float) fileRageNum);
                    } else {
                        quoteAvg = "0";
                    }
                    quoteAdded = nowNum - lastNum;

                    // A quoteAdded of 100 or more is scaled down by its order of magnitude, largest
                    // bound first. For example, 250 gives "25". Smaller differences are sent as they are.
                    quoteAddedString = String.valueOf(quoteAdded);
                    // The else-if chain must test the largest bound first. 25000 would also pass
                    // the 1000 test and would then give '250' instead of '25'. In this branch
                    // quoteAdded is sent as a string.
                    if (quoteAdded >= 10000) {
                        quoteAddedString = numberformat.format((float) quoteAdded / 1000);
                    } else if (quoteAdded >= 1000) {
                        quoteAddedString = numberformat.format((float) quoteAdded / 100);
                    } else if (quoteAdded >= 100) {
                        quoteAddedString = numberformat.format((float) quoteAdded / 10);
                    }
                    quoteDetail = new LinkedHashMap<>();
                    quoteDetail.put("quoteAvg", quoteAvg);
                    quoteDetail.put("quoteAdded", quoteAddedString);
                    ro.put("quoteRate", quoteRate);
                    ro.put("quoteDetail", quoteDetail);
                }

                return ro.toString();
            }

        }

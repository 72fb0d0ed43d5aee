/*
 * Recomputes report statistics for process and policy files and stores them in the table
 * BO_EU_PAL_FILE_GROUPCOUNT, each row keyed by GROUPIDMAIN, GROUPIDEXT1 and GROUPIDEXT2 with a
 * value in COUNTOFGROUP. The single execute method works in stages: it loads frames, active files
 * and file nodes once, then builds overall totals, per-L1-frame file counts and coverage
 * percentages, reply counts per frame subtree and per department, and cross-reference counts
 * between files. Every stage appends small maps to one shared list. At the end each map is looked
 * up by its three keys and sent to a batch update if the row already exists, or to a batch insert
 * if it does not.
 */
package com.jalmevik.user.apps.yili.reportform.job;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.yili.reportform.util.GetNodesUtil;

import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz will not start a second run of this job while one is still running, so two runs never
 * check for and write the same group rows at the same time.
 */
@DisallowConcurrentExecution
public class SyncGroupCount implements IJob {
    /**
     * Each run is a full recomputation: nothing from an earlier run is read except to decide
     * between update and insert for each key.
     */
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        SDK.getLogAPI().consoleInfo("定时同步文件数量（报表用）开始执行");
        // Logged as raw epoch milliseconds; the end time is subtracted from it at the finish to
        // log the run time.
        long startTime = System.currentTimeMillis();
        SDK.getLogAPI().consoleInfo("开始时间"+startTime);
        ArrayList<Map<String, ?>> oldDataMaps = new ArrayList<>();
        ArrayList<Map<String, ?>> newDataMaps = new ArrayList<>();
        Map dataMap = new HashMap();
        Object[] sqlParams = {};
        String uuId = SDK.getRuleAPI().executeAtScript("@uuid()");
        // Captured once, so every row updated in this run gets the same UPDATEDATE.
        Date nowDateJ = new Date(System.currentTimeMillis());
        // Used only to turn each file's MODIFYDATETIME into text that is parsed back as a
        // LocalDateTime.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        /**
         * 查询数据
         */
        List<RowMap> frameMaps = DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMELEVEL,FRAMEPARENTID,FRAMETYPE,FRAMEORDERINDEX FROM BO_EU_PAL_FRAME",sqlParams);
        // Only files with FILESTATE '1' are loaded; this list is scanned in memory by both the
        // per-L1 coverage stage and the cross-reference stage.
        List<RowMap> fileMaps = DBSql.getMaps("SELECT FILEID,PLPARENTID,PLORDERINDEX,PLMETHODID,PUBDEPT,PUBDATETIME,FILEUSESTATE,PROCESSKPI,RELEVANTFILE,SUPPORTFILE,POLICYTYPE,MODIFYDATETIME FROM BO_EU_PAL_FILE1 WHERE FILESTATE='1'",sqlParams);
        // File nodes are linked to their file through PLID and are checked only for a non-empty
        // ITSYSVAL.
        List<RowMap> nodeMaps = DBSql.getMaps("SELECT NODEID,NODETYPE,PLID,ITSYSVAL FROM BO_EU_PAL_FILENODE5",sqlParams);
        // Collects every result row. A map always has GROUPIDMAIN and COUNTOFGROUP, while
        // GROUPIDEXT1 and GROUPIDEXT2 may be missing; missing keys become the text "null" when the
        // rows are written.
        ArrayList<Map> totalDataMaps = new ArrayList<>();
        oldDataMaps = new ArrayList<>();
        newDataMaps = new ArrayList<>();
        dataMap = new HashMap();
        // Uses the default locale, so the decimal separator follows it; with at most two fraction
        // digits, 1/3*100 is shown as "33.33".
        NumberFormat numberformat = NumberFormat.getInstance();
        numberformat.setMaximumFractionDigits(2);
        /**
         * 所有文件数----------------------------------------------------------------------------------------------------------
         */
        //bpmn文件数量
        Integer bpmn2TotalNum = DBSql.getInt("SELECT COUNT(*) AS bpmn2TotalNum FROM BO_EU_PAL_FILE1 WHERE (PLMETHODID='process.epc' OR PLMETHODID='process.flowchart') AND FILESTATE='1'","bpmn2TotalNum");
        // Here only NULL or 'regulation' counts as a policy; the per-L1 in-memory test below also
        // accepts an empty POLICYTYPE.
        Integer policyTotalNum = DBSql.getInt("SELECT COUNT(*) AS policyTotalNum FROM BO_EU_PAL_FILE1 WHERE PLMETHODID='control.policy' AND (POLICYTYPE='regulation' OR POLICYTYPE IS NULL) AND FILESTATE='1'","policyTotalNum");
        //有文件的基线主题覆盖率
        Integer coverTotalNum = 0;
        // Denominator: every frame below level 1. Numerator: those frames with at least one direct
        // process or regulation-policy file. Each frame costs one COUNT query.
        Integer frameTotalNum = 0;
        if (null != frameMaps&&!frameMaps.isEmpty()) {
            for (RowMap frameMap : frameMaps) {
                String frameID = frameMap.getString("FRAMEID");
                int frameLevel = frameMap.getInt("FRAMELEVEL");
                if (frameLevel > 1) {
                    frameTotalNum ++;
                    sqlParams = new Object[]{frameID};
                    Integer POCNum = DBSql.getInt("SELECT COUNT(*) AS POCNum FROM BO_EU_PAL_FILE1 WHERE PLPARENTID=? AND (PLMETHODID='process.epc' OR PLMETHODID='process.flowchart' OR (PLMETHODID='control.policy' AND (POLICYTYPE='regulation' OR POLICYTYPE IS NULL))) AND FILESTATE='1'", sqlParams);
                    // A frame counts once however many matching files it holds; for example, 3
                    // files under one frame add 1.
                    if (POCNum>0) {
                        coverTotalNum ++;
                    }
                }
            }
        }
        String coveragePoCTotal = "0";
        // With no frames below level 1, the value stays "0" instead of formatting the result of
        // 0/0.
        if (frameTotalNum!=0) {
            // The float cast keeps the fraction; for example, 3 covered of 8 frames gives 0.375 *
            // 100 = 37.5, formatted as "37.5".
            coveragePoCTotal = numberformat.format((float)coverTotalNum / frameTotalNum * 100);
        }
        dataMap = new HashMap();
        // The three overall rows set no GROUPIDEXT keys, so they are stored with "null" in both
        // extension columns.
        dataMap.put("GROUPIDMAIN","bpmn2TotalNum");
        dataMap.put("COUNTOFGROUP",bpmn2TotalNum);
        totalDataMaps.add(dataMap);

        dataMap = new HashMap();
        dataMap.put("GROUPIDMAIN","policyTotalNum");
        dataMap.put("COUNTOFGROUP",policyTotalNum);
        totalDataMaps.add(dataMap);

        dataMap = new HashMap();
        dataMap.put("GROUPIDMAIN","coveragePoCTotal");
        dataMap.put("COUNTOFGROUP",coveragePoCTotal);
        totalDataMaps.add(dataMap);

        /**
         * L1层次组织覆盖--------------------------------------------------------------------------------------------------
         */
        ArrayList<Map> frameList = new ArrayList<>();
        String hasRoot="";
        // Only level-1 frames with a FRAMETYPE are handled; that type becomes GROUPIDEXT2 of the
        // seven rows written per L1 frame.
        List<RowMap> L1Maps = DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMETYPE,FRAMEORDERINDEX FROM BO_EU_PAL_FRAME WHERE FRAMELEVEL=1 AND FRAMETYPE IS NOT NULL ",new Object[0]);
        if (null != L1Maps&&!L1Maps.isEmpty()) {
            for (RowMap l1Map : L1Maps) {
                /**
                 * 业务域L2已覆盖片区
                 */
                Integer l2ol3frameNum = 0; //要覆盖的基线主题数量
                Integer l2ol3PoCcoverNum = 0; //PoC已覆盖的基线主题数量
                Integer l2ol3BPMN2NUMSUM = 0;
                Integer l2ol3POLICYNUMSUM = 0;
                Integer ACVcoverNum = 0; //AVC已覆盖的基线主题数量
                Integer ACVNUM = 0;
                Integer SYScoverNum = 0;
                Integer SYSNUM = 0;
                String L1ID = l1Map.getString("FRAMEID");
                String groupID = l1Map.getString("FRAMETYPE");
                frameList = new ArrayList<>();
                // Each frame map returned for this L1 id adds one to the coverage denominator, and
                // its FRAMEID is matched against the files' PLPARENTID.
                frameList = GetNodesUtil.getChildFrame(L1ID,hasRoot,frameList);
                if (null!=frameList&&!frameList.isEmpty()) {
                    for (Map frameMap : frameList) {
                        String frameID = String.valueOf(frameMap.get("FRAMEID"));
                        l2ol3frameNum ++;
                        // These per-frame lists are used only for an emptiness test, so a frame
                        // with several matching files still adds one to each coverage count.
                        ArrayList<RowMap> PoCFileMaps = new ArrayList<>();
                        ArrayList<RowMap> KPIFileMaps = new ArrayList<>();
                        ArrayList<RowMap> ITsysFileMaps = new ArrayList<>();
                        if (null != fileMaps&&!fileMaps.isEmpty()) {
                            // Every active file is scanned for every frame, and every node for
                            // every matching process file, so the cost grows as frames times files
                            // times nodes.
                            for (RowMap fileMap : fileMaps) {
                                String FILEID = fileMap.getString("FILEID");
                                String PLMETHODID = fileMap.getString("PLMETHODID");
                                String POLICYTYPE = fileMap.getString("POLICYTYPE");
                                String PLPARENTID = fileMap.getString("PLPARENTID");
                                /**
                                 * 统计PoC基线覆盖
                                 */
                                if (PLPARENTID.equals(frameID)) {
                                    // A process file counts toward the BPMN sum and PoC coverage,
                                    // and may also add KPI and IT-system counts.
                                    if (PLMETHODID.equals("process.epc")||PLMETHODID.equals("process.flowchart")) {
                                        l2ol3BPMN2NUMSUM ++;
                                        PoCFileMaps.add(fileMap);
                                        String PROCESSKPI = fileMap.getString("PROCESSKPI");
                                        if (null!=PROCESSKPI&&!PROCESSKPI.equals("")) {
                                            // IDs are separated by single spaces; for example, "k1
                                            // k2 k3" adds 3 to ACVNUM and marks the frame as
                                            // KPI-covered.
                                            String[] PROCESSKPIIDs = PROCESSKPI.split(" ");
                                            ACVNUM = ACVNUM + PROCESSKPIIDs.length;
                                            KPIFileMaps.add(fileMap);
                                        }
                                        if (null != nodeMaps&&!nodeMaps.isEmpty()) {
                                            for (RowMap nodeMap : nodeMaps) {
                                                // SYSNUM counts nodes, not files: a process file
                                                // with two nodes that have an ITSYSVAL adds 2 to
                                                // SYSNUM, while the frame is still marked covered
                                                // only once.
                                                if (FILEID.equals(nodeMap.getString("PLID"))) {
                                                    String ITSYSVAL = nodeMap.getString("ITSYSVAL");
                                                    if (null!=ITSYSVAL&&!ITSYSVAL.equals("")) {
                                                        SYSNUM ++;
                                                        ITsysFileMaps.add(fileMap);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // A policy file counts toward PoC coverage only if its
                                    // POLICYTYPE is 'regulation', null or empty; it never adds KPI
                                    // or system counts.
                                    if (PLMETHODID.equals("control.policy")&&("regulation".equals(POLICYTYPE)||null==POLICYTYPE||POLICYTYPE.equals(""))) {
                                        l2ol3POLICYNUMSUM ++;
                                        PoCFileMaps.add(fileMap);
                                    }
                                }
                            }
                        }
                        if (null != PoCFileMaps&&!PoCFileMaps.isEmpty()) {
                            l2ol3PoCcoverNum ++;
                        }
                        if (null != KPIFileMaps&&!KPIFileMaps.isEmpty()) {
                            ACVcoverNum ++;
                        }
                        if (null != ITsysFileMaps&&!ITsysFileMaps.isEmpty()) {
                            SYScoverNum ++;
                        }
                    }
                }
                String coveragePoC = "0";
                String coverageAVC = "0";
                String coverageSYS = "0";
                // Percentages are computed only when the subtree had frames; otherwise all three
                // stay "0".
                if (l2ol3frameNum != 0) {
                    // All three percentages share the same denominator; for example, 4 PoC-covered
                    // frames out of 10 gives "40".
                    coveragePoC = numberformat.format((float)l2ol3PoCcoverNum / l2ol3frameNum * 100);
                    coverageAVC = numberformat.format((float)ACVcoverNum / l2ol3frameNum * 100);
                    coverageSYS = numberformat.format((float)SYScoverNum / l2ol3frameNum * 100);
                }
                // Per-L1 rows use the L1 frame id as GROUPIDEXT1 and its FRAMETYPE as GROUPIDEXT2,
                // which keeps the rows of different L1 frames apart.
                dataMap = new HashMap();
                dataMap.put("GROUPIDMAIN","l2ol3BPMN2NUMSUM");
                dataMap.put("GROUPIDEXT1",L1ID);
                dataMap.put("GROUPIDEXT2",groupID);
                dataMap.put("COUNTOFGROUP",l2ol3BPMN2NUMSUM);
                totalDataMaps.add(dataMap);

                dataMap = new HashMap();
                dataMap.put("GROUPIDMAIN","l2ol3POLICYNUMSUM");
                dataMap.put("GROUPIDEXT1",L1ID);
                dataMap.put("GROUPIDEXT2",groupID);
                dataMap.put("COUNTOFGROUP",l2ol3POLICYNUMSUM);
                totalDataMaps.add(dataMap);

                dataMap = new HashMap();
                dataMap.put("GROUPIDMAIN","coveragePoC");
                dataMap.put("GROUPIDEXT1",L1ID);
                dataMap.put("GROUPIDEXT2",groupID);
                dataMap.put("COUNTOFGROUP",coveragePoC);
                totalDataMaps.add(dataMap);

                dataMap = new HashMap();
                dataMap.put("GROUPIDMAIN","ACVNUM");
                dataMap.put("GROUPIDEXT1",L1ID);
                dataMap.put("GROUPIDEXT2",groupID);
                dataMap.put("COUNTOFGROUP",ACVNUM);
                totalDataMaps.add(dataMap);

                dataMap = new HashMap();
                dataMap.put("GROUPIDMAIN","coverageAVC");
                dataMap.put("GROUPIDEXT1",L1ID);
                dataMap.put("GROUPIDEXT2",groupID);
                dataMap.put("COUNTOFGROUP",coverageAVC);
                totalDataMaps.add(dataMap);

                dataMap = new HashMap();
                dataMap.put("GROUPIDMAIN","SYSNUM");
                dataMap.put("GROUPIDEXT1",L1ID);
                dataMap.put("GROUPIDEXT2",groupID);
                dataMap.put("COUNTOFGROUP",SYSNUM);
                totalDataMaps.add(dataMap);

                dataMap = new HashMap();
                dataMap.put("GROUPIDMAIN","coverageSYS");
                dataMap.put("GROUPIDEXT1",L1ID);
                dataMap.put("GROUPIDEXT2",groupID);
                dataMap.put("COUNTOFGROUP",coverageSYS);
                totalDataMaps.add(dataMap);
            }
        }

        /**
         * 回复----------------------------------------------------------------------------------------------------------
         */
        Integer replyCount = 0;
        /**
         * 回复文件表
         */
        List<RowMap> replyRowMaps = DBSql.getMaps("SELECT DR.DATAID,BF.PLPARENTID,DR.REPLYER,DR.ORGID FROM APP_ACT_PAL_DATA_REPLY DR LEFT JOIN BO_EU_PAL_FILE1 BF ON DR.DATAID=BF.FILEID", new Object[0]);
        /**
         * L1层数据
         */
        List<RowMap> frameHeadRowMaps = DBSql.getMaps("SELECT FRAMEID FROM BO_EU_PAL_FRAME WHERE FRAMELEVEL=1 AND FRAMETYPE IS NOT NULL",new Object[0]);
        // Each department in this table becomes one reply row covering itself and whatever
        // departments GetNodesUtil.getChildDept returns for it.
        List<RowMap> deptHeadRowMaps = DBSql.getMaps("SELECT DEPTID FROM BO_EU_DEPT_ABBREVIATION",new Object[0]);
        ArrayList<String> deptIDList = new ArrayList<>();
        ArrayList<Map> fieldList = new ArrayList<>();
        if (null!=frameHeadRowMaps&&!frameHeadRowMaps.isEmpty()) {
            for (RowMap frameHeadRowMap : frameHeadRowMaps) {
                // Reset for each L1 frame, so each frame row counts only replies on files directly
                // under frames of its own subtree.
                replyCount = 0;
                String FRAMEID = frameHeadRowMap.getString("FRAMEID");
                fieldList = new ArrayList<>();
                fieldList = GetNodesUtil.getChildFrame(FRAMEID,"",fieldList);
                // Because of the LEFT JOIN, a reply whose DATAID matches no file has a null
                // PLPARENTID and never matches a frame id here.
                for (Map fieldMap : fieldList) {
                    String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
                    if (null != replyRowMaps&&!replyRowMaps.isEmpty()) {
                        for (RowMap replyRowMap : replyRowMaps) {
                            String PLPARENTID = replyRowMap.getString("PLPARENTID");
                            if (fieldID.equals(PLPARENTID)) {
                                replyCount ++;
                            }
                        }
                    }
                }
                // Frame reply rows use "frame" as GROUPIDEXT1, so they cannot collide with
                // department reply rows for the same id.
                dataMap = new HashMap();
                dataMap.put("GROUPIDMAIN","reply");
                dataMap.put("GROUPIDEXT1","frame");
                dataMap.put("GROUPIDEXT2",FRAMEID);
                dataMap.put("COUNTOFGROUP",replyCount);
                totalDataMaps.add(dataMap);
            }
        }
        if (null!=deptHeadRowMaps&&!deptHeadRowMaps.isEmpty()) {
            for (RowMap deptHeadRowMap : deptHeadRowMaps) {
                replyCount = 0;
                String DEPTID = deptHeadRowMap.getString("DEPTID");
                deptIDList = new ArrayList<>();
                deptIDList = GetNodesUtil.getChildDept(DEPTID,deptIDList);
                // A reply counts once for each listed department that equals its ORGID.
                for (String deptID : deptIDList) {
                    if (null != replyRowMaps&&!replyRowMaps.isEmpty()) {
                        for (RowMap replyRowMap : replyRowMaps) {
                            String ORGID = replyRowMap.getString("ORGID");
                            if (ORGID.equals(deptID)) {
                                replyCount ++;
                            }
                        }
                    }
                }
                // Department reply rows use "dept" as GROUPIDEXT1 and the department id as
                // GROUPIDEXT2.
                dataMap = new HashMap();
                dataMap.put("GROUPIDMAIN","reply");
                dataMap.put("GROUPIDEXT1","dept");
                dataMap.put("GROUPIDEXT2",DEPTID);
                dataMap.put("COUNTOFGROUP",replyCount);
                totalDataMaps.add(dataMap);
            }
        }

        /**
         * 发文数量--------------------------------------------------------------------------------------------------------------
         */
        Integer appearNum = 0;
        Integer lastNum = 0;
        Integer nowNum = 0;
        LocalDate nowDate = LocalDate.now();
        // The current month is fixed once, so every file in the run is compared against the same
        // month.
        YearMonth nowMonth = YearMonth.from(nowDate);
        if (null!=fileMaps&&!fileMaps.isEmpty()) {
            // For each ordered pair of files (A, B), including A with itself, B adds one when its
            // RELEVANTFILE text contains A's id and one more when its SUPPORTFILE text does. The
            // test is a substring check.
            for (RowMap fileMap : fileMaps) {
                String FILEID = fileMap.getString("FILEID");
                for (RowMap fileMap1 : fileMaps) {
                    String RELEVANTFILE = fileMap1.getString("RELEVANTFILE");
                    String SUPPORTFILE = fileMap1.getString("SUPPORTFILE");
                    // Example: if B's RELEVANTFILE is "f1 f2" and A's id is f1, appearNum grows by
                    // 1; if SUPPORTFILE also contains f1, it grows by 2.
                    if (null != RELEVANTFILE&&!RELEVANTFILE.equals("")&&RELEVANTFILE.contains(FILEID)) {
                        appearNum ++;
                    }
                    if (null != SUPPORTFILE&&!SUPPORTFILE.equals("")&&SUPPORTFILE.contains(FILEID)) {
                        appearNum ++;
                    }
                    // The date is formatted to text and parsed back only to get a LocalDateTime,
                    // from which the YearMonth is taken.
                    Timestamp MODIFYDATETIME = fileMap1.getTimestamp("MODIFYDATETIME");
                    String modifyTimeString = sdf.format(MODIFYDATETIME);
                    LocalDateTime modifyDatetime = LocalDateTime.parse(modifyTimeString, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                    // Dates are compared with the year: files modified up to the end of this month
                    // count toward nowNum.
                    if (!YearMonth.from(modifyDatetime).isAfter(nowMonth)) {
                        if (null != RELEVANTFILE&&!RELEVANTFILE.equals("")&&RELEVANTFILE.contains(FILEID)) {
                            nowNum ++;
                        }
                        if (null != SUPPORTFILE&&!SUPPORTFILE.equals("")&&SUPPORTFILE.contains(FILEID)) {
                            nowNum ++;
                        }
                    }
                    // Only files modified before this month count toward lastNum.
                    if (YearMonth.from(modifyDatetime).isBefore(nowMonth)) {
                        // lastNum uses a strictly earlier month, so for files not modified after
                        // this month, nowNum minus lastNum is the number of references from files
                        // modified in the current month.
                        if (null != RELEVANTFILE&&!RELEVANTFILE.equals("")&&RELEVANTFILE.contains(FILEID)) {
                            lastNum ++;
                        }
                        if (null != SUPPORTFILE&&!SUPPORTFILE.equals("")&&SUPPORTFILE.contains(FILEID)) {
                            lastNum ++;
                        }
                    }
                }
            }
        }

        // Cross-reference rows use "total" as GROUPIDEXT1 and leave GROUPIDEXT2 unset, so it is
        // stored as "null".
        dataMap = new HashMap();
        dataMap.put("GROUPIDMAIN","appearNum");
        dataMap.put("GROUPIDEXT1","total");
        dataMap.put("COUNTOFGROUP",appearNum);
        totalDataMaps.add(dataMap);

        dataMap = new HashMap();
        dataMap.put("GROUPIDMAIN","lastNum");
        dataMap.put("GROUPIDEXT1","total");
        dataMap.put("COUNTOFGROUP",lastNum);
        totalDataMaps.add(dataMap);

        dataMap = new HashMap();
        dataMap.put("GROUPIDMAIN","nowNum");
        dataMap.put("GROUPIDEXT1","total");
        dataMap.put("COUNTOFGROUP",nowNum);
        totalDataMaps.add(dataMap);
        /**
         * 插入
         */
        if (null != totalDataMaps&&!totalDataMaps.isEmpty()) {
            for (Map totalDataMap : totalDataMaps) {
                // A fresh id for each row; it is used only if the row goes to the insert batch.
                uuId = SDK.getRuleAPI().executeAtScript("@uuid()");
                Timestamp nowDateTime = new Timestamp(nowDateJ.getTime());
                String GROUPIDMAIN = String.valueOf(totalDataMap.get("GROUPIDMAIN"));
                String GROUPIDEXT1 = String.valueOf(totalDataMap.get("GROUPIDEXT1"));
                String GROUPIDEXT2 = String.valueOf(totalDataMap.get("GROUPIDEXT2"));
                // Stored as text: integer counts become, for example, "12", and percentages keep
                // their formatted form, such as "37.5".
                String COUNTOFGROUP = String.valueOf(totalDataMap.get("COUNTOFGROUP"));
                // Missing extension keys were turned into "null" text above, so they match the
                // "null" text stored by an earlier insert and the row is updated instead of
                // inserted again.
                sqlParams = new Object[]{GROUPIDMAIN,GROUPIDEXT1,GROUPIDEXT2};
                RowMap countDataMap = DBSql.getMap("SELECT COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN=? AND GROUPIDEXT1=? AND GROUPIDEXT2=?",sqlParams);
                //存在,更新
                if (null != countDataMap&&!countDataMap.isEmpty()) {
                    // Update maps carry UPDATEDATE and no id, and the batch statement takes its
                    // named parameters from exactly these keys.
                    dataMap = new HashMap();
                    dataMap.put("UPDATEDATE",nowDateTime);
                    dataMap.put("GROUPIDMAIN",GROUPIDMAIN);
                    dataMap.put("GROUPIDEXT1",GROUPIDEXT1);
                    dataMap.put("GROUPIDEXT2",GROUPIDEXT2);
                    dataMap.put("COUNTOFGROUP",COUNTOFGROUP);
                    oldDataMaps.add(dataMap);
                } else {
                    // Insert maps carry the generated id under the key uuId, which the insert
                    // statement reads as :uuId; UPDATEDATE is not set on insert.
                    dataMap = new HashMap();
                    dataMap.put("uuId",uuId);
                    dataMap.put("GROUPIDMAIN",GROUPIDMAIN);
                    dataMap.put("GROUPIDEXT1",GROUPIDEXT1);
                    dataMap.put("GROUPIDEXT2",GROUPIDEXT2);
                    dataMap.put("COUNTOFGROUP",COUNTOFGROUP);
                    newDataMaps.add(dataMap);
                }
            }
        }
        /**
         * 批量做修改
         */
        if (null != oldDataMaps&&!oldDataMaps.isEmpty()) {
            // Named parameters are filled from each map's keys, so the key names in the update
            // maps must match this statement.
            DBSql.batchUpdate("UPDATE BO_EU_PAL_FILE_GROUPCOUNT SET COUNTOFGROUP=:COUNTOFGROUP, UPDATEDATE=:UPDATEDATE  WHERE GROUPIDMAIN=:GROUPIDMAIN AND GROUPIDEXT1=:GROUPIDEXT1 AND GROUPIDEXT2=:GROUPIDEXT2", oldDataMaps);
        }
        /**
         * 批量做插入
         */
        if (null != newDataMaps&&!newDataMaps.isEmpty()) {
            // Runs after the update batch; the two batches never touch the same key, because each
            // key was sorted into one list only.
            DBSql.batchUpdate("INSERT INTO BO_EU_PAL_FILE_GROUPCOUNT (ID, GROUPIDMAIN, GROUPIDEXT1, GROUPIDEXT2, COUNTOFGROUP)  VALUES(:uuId, :GROUPIDMAIN, :GROUPIDEXT1, :GROUPIDEXT2, :COUNTOFGROUP)", newDataMaps);
        }

        // Logs how many rows were inserted and how many updated in this run.
        SDK.getLogAPI().consoleInfo("新增文件数量"+newDataMaps.size());
        SDK.getLogAPI().consoleInfo("修改文件数量"+oldDataMaps.size());
        long endTime = System.currentTimeMillis();
        SDK.getLogAPI().consoleInfo("结束时间"+endTime);
        // The run time in milliseconds.
        SDK.getLogAPI().consoleInfo("运行时间"+(endTime-startTime));
    }
}

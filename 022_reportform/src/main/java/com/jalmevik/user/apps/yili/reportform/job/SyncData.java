/*
 * Runs as a scheduled Quartz job that copies the repository models of one workspace into the
 * report tables BO_EU_PAL_FRAME and BO_EU_PAL_FILE1. execute gathers the models under five
 * category roots, reads the IDs already stored in both tables, then visits each gathered model in
 * turn: models with method process.framework become frame rows, and all others become file rows
 * enriched with parent frame IDs, state codes and attribute values. Frame changes are buffered
 * into update, insert and delete lists and written in batches after the loop, while file rows are
 * updated or inserted one at a time inside the loop. Stored rows whose IDs were not reached during
 * the loop are deleted at the end.
 */
package com.jalmevik.user.apps.yili.reportform.job;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.yili.reportform.util.CheckUtil;
import com.jalmevik.user.apps.yili.reportform.util.GetNodesUtil;
import com.jalmevik.user.apps.yili.reportform.util.RepositoryAttribute;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz will not start a second run of this job while one is still executing, so two runs never
 * interleave their reads, inserts and deletes on the same tables.
 */
@DisallowConcurrentExecution
public class SyncData implements IJob{
    
    /**
     * Performs one full synchronisation: collect models, classify each as update or insert against
     * the ID snapshots, write them, then delete stored IDs that were not seen. The job parameter
     * supplies the workspace ID that scopes every cache lookup.
     */
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException{
        SDK.getLogAPI().consoleInfo("全量定时同步文件信息开始执行");
        //---------------------- 1.查询主库信息 ------------------------//
        long startTime   = System.currentTimeMillis();
        // The formatted start time is only logged; the elapsed time at the end is computed from
        // startTime in milliseconds instead.
        Date nowDateJ = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String format = sdf2.format(nowDateJ);
        SDK.getLogAPI().consoleInfo("开始时间"+format);
        // 场景ID
        String    wsId             = SDK.getJobAPI().getJobParameter(jobExecutionContext);
        
        // Root keys under which the cache collects descendant models for the workspace; each key
        // has its own list and ID set below.
        String process="process";
        String org="org";
        String data="data";
        String itsystem="itsystem";
        String control="control";
        
        // 查询场景下的流程文件
        List<PALRepositoryModel> palProcessList = new ArrayList<>();
        Set<String> palProcessIds = new HashSet<>();
        // 查询场景下的组织文件
        List<PALRepositoryModel> palOrgList = new ArrayList<>();
        Set<String> palOrgIds = new HashSet<>();
        // 查询场景下的数据文件
        List<PALRepositoryModel> palDataList = new ArrayList<>();
        Set<String> palDataIds = new HashSet<>();
        // 查询场景下的应用文件
        List<PALRepositoryModel> palItsystemList = new ArrayList<>();
        Set<String> palItsystemIds = new HashSet<>();
        // 查询场景下的制度文件
        List<PALRepositoryModel> palControlList = new ArrayList<>();
        Set<String> palControlIds = new HashSet<>();
        
        // Each call fills the list and ID set passed in with the models found under that root in
        // workspace wsId, so the lists must be empty and freshly created before the calls.
        PALRepositoryCache.getAllChildrenModelsByPid(wsId, process,palProcessList,palProcessIds);
        PALRepositoryCache.getAllChildrenModelsByPid(wsId, org,palOrgList,palOrgIds);
        PALRepositoryCache.getAllChildrenModelsByPid(wsId, data,palDataList,palDataIds);
        PALRepositoryCache.getAllChildrenModelsByPid(wsId, itsystem,palItsystemList,palItsystemIds);
        PALRepositoryCache.getAllChildrenModelsByPid(wsId, control,palControlList,palControlIds);
        // 总数据
        List<PALRepositoryModel> palTotalList = new ArrayList<>();
        // The five lists are concatenated in the order process, org, data, itsystem, control, so
        // frames and files from every root are handled by the one loop below.
        palTotalList.addAll(palProcessList);
        palTotalList.addAll(palOrgList);
        palTotalList.addAll(palDataList);
        palTotalList.addAll(palItsystemList);
        palTotalList.addAll(palControlList);
        
        SDK.getLogAPI().consoleInfo("process下文件数量："+palProcessList.size());
        SDK.getLogAPI().consoleInfo("org下文件数量："+palOrgList.size());
        SDK.getLogAPI().consoleInfo("data下文件数量："+palDataList.size());
        SDK.getLogAPI().consoleInfo("itsystem下文件数量："+palItsystemList.size());
        SDK.getLogAPI().consoleInfo("control下文件数量："+palControlList.size());
        SDK.getLogAPI().consoleInfo("文件总数量："+palTotalList.size());
        
        // 初始化修改架构数据
        ArrayList<Map<String,?>> oldFrameDataMaps       = new ArrayList<>();
        // 初始化新增架构数据
        ArrayList<Map<String,?>> newFrameDataMaps       = new ArrayList<>();
        // 初始化删除架构数据
        ArrayList<Map<String,?>> delFrameDataMaps       = new ArrayList<>();
        // 已同步的架构id
        ArrayList<String> fromFrameDataIDMaps = new ArrayList<>();
        
        // 初始化修改文件数据
        ArrayList<Map<String,?>> oldFileDataMaps       = new ArrayList<>();
        // 初始化新增文件数据
        ArrayList<Map<String,?>> newFileDataMaps       = new ArrayList<>();
        // 初始化删除文件数据
        ArrayList<Map<String,?>> delFileDataMaps       = new ArrayList<>();
        // 已同步的文件id
        ArrayList<String> fromFileDataIDMaps = new ArrayList<>();
        
        // Shared holder that is reassigned to a new HashMap before every add, so each entry in the
        // buffered lists is a distinct map rather than one map mutated repeatedly.
        HashMap<String, Object> dataMap = new HashMap<>();
        
        // 底表中已有的架构id
        List<String> frameIdList = DBSql.getList("SELECT FRAMEID FROM BO_EU_PAL_FRAME", String.class, new Object[0]);
        // These ID lists are snapshots taken before any write, so the end-of-run deletion compares
        // against what existed at the start, and rows inserted during this run are never in them.
        SDK.getLogAPI().consoleInfo("架构底表长度："+frameIdList.size());
        // 底表中已有的文件id
        List<String> fileIdList = DBSql.getList("SELECT FILEID FROM BO_EU_PAL_FILE1", String.class, new Object[0]);
        SDK.getLogAPI().consoleInfo("文件底表长度："+fileIdList.size());
        // 底表中已有的节点id
        List<String> nodeIdList = DBSql.getList("SELECT NODEID FROM BO_EU_PAL_FILENODE5", String.class, new Object[0]);
        // Only the size of the node ID list is used in this method, for logging.
        SDK.getLogAPI().consoleInfo("节点底表长度："+nodeIdList.size());
        
        // Initial value only; each insert branch overwrites uuId with a fresh value before putting
        // it in its map, so every new row gets its own ID.
        String uuId   = SDK.getRuleAPI().executeAtScript("@uuid()");
        
        // Publish dates are parsed and written back in the yyyy-MM-dd form that CheckUtil.isDate
        // accepts, for example "2023-05-01".
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        
        
        // One pass per model; control either skips the model as a superseded version, buffers a
        // frame row, or writes a file row immediately.
        for (PALRepositoryModel fileModel : palTotalList) {
            
            List<Map<String, Object>> nodeElements = new ArrayList<>();
            
            String PLMETHODID = fileModel.getMethodId();//文件类型
            String FILEID = fileModel.getId();//文件ID
            String PLNAME = fileModel.getName();//文件名称
            
            String plRid = fileModel.getPlRid();
            // The inner query orders the published rows that share this model's PLRID by PLVER
            // descending, and rownum<2 keeps the first, giving the ID of the highest published
            // version. Example: versions 1.0 and 2.0 published and 3.0 a draft returns the ID of
            // 2.0.
            String sql="SELECT ID FROM (SELECT * FROM APP_ACT_COE_PAL_REPOSITORY where  PLRID = '"+plRid+"' and  ISPUBLISH ='1'  order by PLVER desc ) where rownum<2";
            String palId = DBSql.getString(sql);
            // When some version is published, every model other than that highest published one is
            // treated as superseded; in the example above both 1.0 and the 3.0 draft are deleted
            // from the file table and skipped. When nothing is published the model is processed
            // normally.
            if(UtilString.isNotEmpty(palId)){
                if(!FILEID.equals(palId)){
                    SDK.getLogAPI().consoleInfo("同步数据发现旧版本文件名称："+PLNAME+"——文件id："+FILEID);
                    // 删除旧版本文件信息
                    String dsql="delete from bo_eu_pal_file1 where fileid = '"+FILEID+"'";
                    DBSql.update(dsql);
                    
                    // Skipping here means the ID is never added to either synced-ID list, so the
                    // end-of-run deletion also matches it; for a framework model this is what
                    // removes its frame row.
                    continue;
                }
            }
            
            // Shared by both branches and written to MODIFYDATETIME in frame and file rows alike.
            Timestamp MODIFYDATETIME = fileModel.getModifyDate();
            
            // Framework models go to the frame table; every other method ID, including process.epc
            // and control.policy, goes to the file table.
            if(PLMETHODID.equals("process.framework")) {
                Integer FRAMELEVEL = fileModel.getLevel();//架构层级
                String FRAMETYPE = null;//获取文件属性里的架构分类
                String FRAMEPARENTID = fileModel.getParentId();//架构的父级ID
                Integer FRAMEORDERINDEX = fileModel.getOrderIndex();//架构的顺序号
                
                //------------------------获取文件属性---------------------------------------------//
                Map<String, JSONObject> frameAttrs= new HashMap<>();
                // A failing attribute lookup is only logged, leaving the empty map in place so
                // FRAMETYPE stays null; a null result is also handled by the check below.
                try {
                    frameAttrs = new RepositoryAttribute().queryRepositoryAttributeById(FILEID);
                } catch (Exception e) {
                    SDK.getLogAPI().consoleInfo("更新架构时文件ID"+FILEID+"数据异常");
                }
                
                // 校验文件属性为空时跳过
                if (null != frameAttrs&&!frameAttrs.isEmpty()) {
                    // Only the text of the Frame_type attribute is stored; when the attribute is
                    // missing the FRAMETYPE column is written as null.
                    JSONObject Frame_type = frameAttrs.get("Frame_type");
                    if (null != Frame_type) {
                        FRAMETYPE=Frame_type.getString("text");
                    }
                }
                
                // Recorded for both update and insert so the end-of-run deletion keeps this frame.
                fromFrameDataIDMaps.add(FILEID);
                
                // 更新
                if(frameIdList.contains(FILEID)) {
                    
                    // Update rows carry UPDATEDATE as the current time; insert rows below do not,
                    // and the frame INSERT statement has no UPDATEDATE column.
                    dataMap   = new HashMap<>();
                    nowDateJ = new Date(System.currentTimeMillis());
                    Timestamp nowDateTime = new Timestamp(nowDateJ.getTime());
                    dataMap.put("FRAMEID", FILEID);
                    dataMap.put("UPDATEDATE", nowDateTime);
                    dataMap.put("FRAMENAME", PLNAME);
                    dataMap.put("FRAMELEVEL", FRAMELEVEL);
                    dataMap.put("FRAMETYPE", FRAMETYPE);
                    dataMap.put("FRAMEPARENTID", FRAMEPARENTID);
                    dataMap.put("FRAMEORDERINDEX", FRAMEORDERINDEX);
                    dataMap.put("MODIFYDATETIME", MODIFYDATETIME);
                    oldFrameDataMaps.add(dataMap);
                    
                } else {
                    
                    // The key uuId must match the :uuId placeholder in the batched frame INSERT,
                    // which uses it as the row ID.
                    dataMap   = new HashMap<>();
                    uuId   = SDK.getRuleAPI().executeAtScript("@uuid()");
                    dataMap.put("uuId", uuId);
                    dataMap.put("FRAMEID", FILEID);
                    dataMap.put("FRAMENAME", PLNAME);
                    dataMap.put("FRAMELEVEL", FRAMELEVEL);
                    dataMap.put("FRAMETYPE", FRAMETYPE);
                    dataMap.put("FRAMEPARENTID", FRAMEPARENTID);
                    dataMap.put("FRAMEORDERINDEX", FRAMEORDERINDEX);
                    dataMap.put("MODIFYDATETIME", MODIFYDATETIME);
                    newFrameDataMaps.add(dataMap);
                    
                }
                
            }else {
                // Text fields start as empty strings, so a file without the matching attributes is
                // written with "" rather than null in those columns.
                Integer PLLEVEL = fileModel.getLevel();//层级
                String PLPARENTID = fileModel.getParentId();//父级ID
                Integer PLORDERINDEX = fileModel.getOrderIndex();//顺序号
                String PLCATEGORY = fileModel.getMethodCategory(); // 类别中文
                String CREATEPER = fileModel.getCreateUser();//文件创建人
                String MODIFYPER = fileModel.getModifyUser();//最后修改人
                Timestamp CREATEDATETIME = fileModel.getCreateDate();//创建时间
                double FILEVERSION = fileModel.getVersion();//主文件版本
                String PUBDEPT = "";//发布部门
                String PUBDATETIME = "";//发布时间
                String FILESTATE = "";//发布状态
                String FILEUSESTATE = "";//文件状态
                Long VIEWCOUNT = fileModel.getViewCount();//浏览次数
                String L1ID = "";//文件的一级目录ID
                String L2ID = "";//文件的二级目录ID
                String L3ID = "";//文件的三级目录ID
                String LEADPROCESS = "";//关联的前导流程标识
                String REARPROCESS = "";//关联的后续流程标识
                String PROCESSKPI = "";//流程绩效指标
                String RELEVANTFILE = "";//相关文件
                String SUPPORTFILE = "";//支撑文件
                String POLICYTYPE = "";//制度类型
                
                // Filled only when the model has a non-empty parent ID; the helper returns frame
                // rows carrying FRAMELEVEL and FRAMEID.
                List<RowMap> parentMaps = new ArrayList<>();
                // 不为空时查询
                if (null != PLPARENTID&&!PLPARENTID.equals("")) {
                    parentMaps= GetNodesUtil.getParentFrame(PLPARENTID, parentMaps);
                }
                if (null != parentMaps&&!parentMaps.isEmpty()) {
                    // Each returned frame at level 1, 2 or 3 fills L1ID, L2ID or L3ID; other
                    // levels are ignored, and when two rows share a level the later row wins.
                    // Example: rows (1,A), (2,B), (3,C) give L1ID=A, L2ID=B, L3ID=C, while a file
                    // whose parents stop at level 2 keeps L3ID as "".
                    for (RowMap parentMap : parentMaps) {
                        Integer parentLevel = parentMap.getInt("FRAMELEVEL");
                        String parentID = parentMap.getString("FRAMEID");
                        if(parentLevel.equals(3)) {
                            L3ID = parentID;
                        }
                        if(parentLevel.equals(2)) {
                            L2ID = parentID;
                        }
                        if(parentLevel.equals(1)) {
                            L1ID = parentID;
                        }
                    }
                }
                
                // Later checks override earlier ones, so the precedence is stopped over
                // in-approval over published over draft. Example: a model that is both published
                // and stopped ends with "3".
                FILESTATE = "0"; // 草稿
                if (fileModel.isPublish()) {
                    FILESTATE = "1"; // 发布
                }
                if (fileModel.isApproval()) {
                    FILESTATE = "2"; // 审批中
                }
                if (fileModel.isStop()) {
                    FILESTATE = "3"; // 作废
                }
                // Use state is independent of FILESTATE and is always set to "1" or "0".
                if (fileModel.isUse()) {
                    FILEUSESTATE = "1"; // 启用
                } else {
                    FILEUSESTATE = "0"; // 停用
                }
                
                // Same lookup as for frames; on an exception the map stays empty and every
                // attribute-derived column keeps its default.
                Map<String, JSONObject> fileAttrJsonMap= new HashMap<>();
                try {
                    fileAttrJsonMap = new RepositoryAttribute().queryRepositoryAttributeById(FILEID);
                } catch (Exception e) {
                    SDK.getLogAPI().consoleInfo("更新文件时文件ID"+FILEID+"数据异常");
                }
                
                // 校验文件属性为空时跳过
                if(null!=fileAttrJsonMap&&!fileAttrJsonMap.isEmpty()){
                    // 发布部门
                    JSONObject Issuing_department = fileAttrJsonMap.get("Issuing_department");
                    if(null!=Issuing_department&&!Issuing_department.equals("")) {
                        // Each array element is stringified and reparsed as a JSON object, and its
                        // id is appended after a space. Example: ids D1 and D2 build " D1 D2".
                        JSONArray PUBDEPTJA = Issuing_department.getJSONArray("value");
                        if(null!=PUBDEPTJA&&!PUBDEPTJA.isEmpty()) {
                            for (Object PUBDEPTO : PUBDEPTJA) {
                                JSONObject PUBDEPTJO = JSONObject.parseObject(String.valueOf(PUBDEPTO));
                                PUBDEPT = PUBDEPT+" "+PUBDEPTJO.getString("id");
                            }
                            // Drops the leading space added before the first id, so " D1 D2"
                            // becomes "D1 D2"; the non-empty check above guarantees at least one
                            // space to remove.
                            PUBDEPT = PUBDEPT.substring(1);
                        }
                    }
                    
                    // 发布日期
                    PUBDATETIME = "";
                    // PUBDATETIME is reset to "" and set only when the attribute text passes
                    // CheckUtil.isDate.
                    JSONObject effective_date = fileAttrJsonMap.get("Drafted_and_revised_date");
                    if(null!=effective_date&&!effective_date.equals("")) {
                        String pubDateString = effective_date.getString("text");
                        // 校验发生日期格式
                        if(null != pubDateString && !pubDateString.equals("")&&CheckUtil.isDate(pubDateString)) {
                            
                            // Parsing through sdf1 and formatting back normalises the accepted
                            // text to the yyyy-MM-dd pattern before it is stored.
                            Date parse=null;
                            try {
                                parse = sdf1.parse(pubDateString);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            sdf1.format(parse);
                            PUBDATETIME = sdf1.format(parse);
                            
                        }
                    }
                    
                    
                    // 流程关联
                    if (PLMETHODID.equals("process.epc")) {
                        
                        // 关联前导流程
                        JSONObject lead_process = fileAttrJsonMap.get("lead_process");
                        // Lead and rear flags are set to "1" or "0" only for process.epc models;
                        // files of other method IDs keep "" in both columns.
                        if (null != lead_process&&!lead_process.equals("")) {
                            JSONArray lpValue = lead_process.getJSONArray("value");
                            if (null != lpValue&&!lpValue.isEmpty()) {
                                LEADPROCESS = "1";
                            } else {
                                LEADPROCESS = "0";
                            }
                        } else {
                            LEADPROCESS = "0";
                        }
                        // 关联后续流程
                        JSONObject rear_process = fileAttrJsonMap.get("rear_process");
                        if (null != rear_process&&!rear_process.equals("")) {
                            JSONArray rpValue = rear_process.getJSONArray("value");
                            if (null != rpValue&&!rpValue.isEmpty()) {
                                REARPROCESS = "1";
                            } else {
                                REARPROCESS = "0";
                            }
                        } else {
                            REARPROCESS = "0";
                        }
                    }
                    
                    // 流程绩效指标
                    JSONObject performance = fileAttrJsonMap.get("Process_performance_metrics");
                    // Performance metric entries are joined by their fileId values with single
                    // spaces, using the same build-then-strip pattern as the departments.
                    if(null!=performance&&!performance.equals("")) {
                        JSONArray performanceJA = performance.getJSONArray("value");
                        if(null!=performanceJA&&!performanceJA.isEmpty()) {
                            for (Object performanceO : performanceJA) {
                                JSONObject performanceJO = JSONObject.parseObject(String.valueOf(performanceO));
                                PROCESSKPI = PROCESSKPI+" "+performanceJO.getString("fileId");
                            }
                            PROCESSKPI = PROCESSKPI.substring(1);
                        }
                    }
                    
                    // 相关文件
                    JSONObject R_relevant_flies = fileAttrJsonMap.get("R_relevant_flies");
                    // Related files are joined by fileId the same way; an absent or empty value
                    // array leaves RELEVANTFILE as "".
                    if(null!=R_relevant_flies&&!R_relevant_flies.equals("")) {
                        JSONArray RELEVANTFILEJA = R_relevant_flies.getJSONArray("value");
                        if(null!=RELEVANTFILEJA&&!RELEVANTFILEJA.isEmpty()) {
                            for (Object RELEVANTFILEO : RELEVANTFILEJA) {
                                JSONObject RELEVANTFILEJO = JSONObject.parseObject(String.valueOf(RELEVANTFILEO));
                                RELEVANTFILE = RELEVANTFILE+" "+RELEVANTFILEJO.getString("fileId");
                            }
                            RELEVANTFILE = RELEVANTFILE.substring(1);
                        }
                    }
                    
                    // 支撑文件
                    JSONObject support_files = fileAttrJsonMap.get("support_files");
                    // Supporting files are joined by fileId the same way; an absent or empty value
                    // array leaves SUPPORTFILE as "".
                    if(null!=support_files&&!support_files.equals("")) {
                        JSONArray SUPPORTFILEJA = support_files.getJSONArray("value");
                        if(null!=SUPPORTFILEJA&&!SUPPORTFILEJA.isEmpty()) {
                            for (Object SUPPORTFILEO : SUPPORTFILEJA) {
                                JSONObject SUPPORTFILEJO = JSONObject.parseObject(String.valueOf(SUPPORTFILEO));
                                SUPPORTFILE = SUPPORTFILE+" "+SUPPORTFILEJO.getString("fileId");
                            }
                            SUPPORTFILE = SUPPORTFILE.substring(1);
                        }
                    }
                    
                }
                
                // 制度节点属性
                nodeElements =new ArrayList<>();
                //------------------------获取文件节点属性---------------------------------------------//
                if (PLMETHODID.equals("control.policy")) {
                    // Shape data is read only for control.policy models; a failure is logged and
                    // the empty list leaves POLICYTYPE as "".
                    try {
                        nodeElements = CoeDesignerUtil.getShapeMessageJson4(FILEID);
                    } catch (Exception e) {
                        SDK.getLogAPI().consoleInfo("获取制度类型过程中，文件ID："+FILEID+"获取节点形状属性异常");
                    }
                }
                // Nodes are scanned in order and the last node whose type is regulation or I/O_L4
                // decides POLICYTYPE; other node types do not change it.
                if(null!=nodeElements&&!nodeElements.isEmpty()) {
                    for (Map<String, Object> nodeElement : nodeElements) {
                        String NODETYPE = String.valueOf(nodeElement.get("type"));
                        // 当节点的业务类型value为regulation时，文件类型为法规 
                        if (NODETYPE.equals("regulation")) {
                            POLICYTYPE = "regulation";
                            // 当节点的业务类型value为I/O_L4时，文件类型为流程
                        } else if(NODETYPE.equals("I/O_L4")){
                            POLICYTYPE = "I/O_L4";
                        }
                    }
                }
                // 记录已同步的文件ID
                fromFileDataIDMaps.add(FILEID);
                // 更新
                if(fileIdList.contains(FILEID)) {
                    
                    // Unlike frames, a file update is executed immediately; the map is also kept
                    // in oldFileDataMaps so its size can be logged at the end.
                    dataMap   = new HashMap<>();
                    nowDateJ = new Date(System.currentTimeMillis());
                    Timestamp nowDateTime = new Timestamp(nowDateJ.getTime());
                    dataMap.put("FILEID", FILEID);
                    dataMap.put("UPDATEDATE", nowDateTime);
                    dataMap.put("PLNAME", PLNAME);
                    dataMap.put("PLLEVEL", PLLEVEL);
                    dataMap.put("PLPARENTID", PLPARENTID);
                    dataMap.put("PLORDERINDEX", PLORDERINDEX);
                    dataMap.put("PLCATEGORY", PLCATEGORY);
                    dataMap.put("PLMETHODID", PLMETHODID);
                    dataMap.put("FILEVERSION", FILEVERSION);
                    dataMap.put("CREATEPER", CREATEPER);
                    dataMap.put("MODIFYPER", MODIFYPER);
                    dataMap.put("CREATEDATETIME", CREATEDATETIME);
                    dataMap.put("MODIFYDATETIME", MODIFYDATETIME);
                    dataMap.put("PUBDEPT", PUBDEPT);
                    dataMap.put("PUBDATETIME", PUBDATETIME);
                    dataMap.put("FILESTATE", FILESTATE);
                    dataMap.put("FILEUSESTATE", FILEUSESTATE);
                    dataMap.put("VIEWCOUNT", VIEWCOUNT);
                    dataMap.put("L1ID", L1ID);
                    dataMap.put("L2ID", L2ID);
                    dataMap.put("L3ID", L3ID);
                    dataMap.put("LEADPROCESS", LEADPROCESS);
                    dataMap.put("REARPROCESS", REARPROCESS);
                    dataMap.put("PROCESSKPI", PROCESSKPI);
                    dataMap.put("RELEVANTFILE", RELEVANTFILE);
                    dataMap.put("SUPPORTFILE", SUPPORTFILE);
                    dataMap.put("POLICYTYPE", POLICYTYPE);
                    oldFileDataMaps.add(dataMap);
                    
                    // Named placeholders are bound from dataMap by key, so every key used in the
                    // statement, including FILEID for the WHERE clause, must be present in the
                    // map.
                    DBSql.update("UPDATE BO_EU_PAL_FILE1 SET PLNAME=:PLNAME, PLLEVEL=:PLLEVEL, PLPARENTID=:PLPARENTID, PLORDERINDEX=:PLORDERINDEX, " + 
                            "PLCATEGORY=:PLCATEGORY,  PLMETHODID=:PLMETHODID, FILEVERSION=:FILEVERSION, CREATEPER=:CREATEPER, MODIFYPER=:MODIFYPER,  " + 
                            "PUBDEPT=:PUBDEPT, PUBDATETIME=:PUBDATETIME, FILESTATE=:FILESTATE, VIEWCOUNT=:VIEWCOUNT, L1ID=:L1ID,  " + 
                            "L2ID=:L2ID, L3ID=:L3ID, LEADPROCESS=:LEADPROCESS, REARPROCESS=:REARPROCESS, PROCESSKPI=:PROCESSKPI,  " + 
                            "RELEVANTFILE=:RELEVANTFILE, SUPPORTFILE=:SUPPORTFILE, POLICYTYPE=:POLICYTYPE,  " + 
                            "CREATEDATETIME=:CREATEDATETIME, MODIFYDATETIME=:MODIFYDATETIME, FILEUSESTATE=:FILEUSESTATE, UPDATEDATE=:UPDATEDATE  " + 
                            "WHERE FILEID=:FILEID",dataMap);
                    
                    
                    
                } else {
                    
                    // A fresh uuId becomes the row ID of the inserted file; the map is also
                    // buffered so the insert count can be logged.
                    dataMap   = new HashMap<>();
                    uuId   = SDK.getRuleAPI().executeAtScript("@uuid()");
                    dataMap.put("uuId", uuId);
                    dataMap.put("FILEID", FILEID);
                    dataMap.put("PLNAME", PLNAME);
                    dataMap.put("PLLEVEL", PLLEVEL);
                    dataMap.put("PLPARENTID", PLPARENTID);
                    dataMap.put("PLORDERINDEX", PLORDERINDEX);
                    dataMap.put("PLCATEGORY", PLCATEGORY);
                    dataMap.put("PLMETHODID", PLMETHODID);
                    dataMap.put("FILEVERSION", FILEVERSION);
                    dataMap.put("CREATEPER", CREATEPER);
                    dataMap.put("MODIFYPER", MODIFYPER);
                    dataMap.put("CREATEDATETIME", CREATEDATETIME);
                    dataMap.put("MODIFYDATETIME", MODIFYDATETIME);
                    dataMap.put("PUBDEPT", PUBDEPT);
                    dataMap.put("PUBDATETIME", PUBDATETIME);
                    dataMap.put("FILESTATE", FILESTATE);
                    dataMap.put("FILEUSESTATE", FILEUSESTATE);
                    dataMap.put("VIEWCOUNT", VIEWCOUNT);
                    dataMap.put("L1ID", L1ID);
                    dataMap.put("L2ID", L2ID);
                    dataMap.put("L3ID", L3ID);
                    dataMap.put("LEADPROCESS", LEADPROCESS);
                    dataMap.put("REARPROCESS", REARPROCESS);
                    dataMap.put("PROCESSKPI", PROCESSKPI);
                    dataMap.put("RELEVANTFILE", RELEVANTFILE);
                    dataMap.put("SUPPORTFILE", SUPPORTFILE);
                    dataMap.put("POLICYTYPE", POLICYTYPE);
                    newFileDataMaps.add(dataMap);
                    
                    // The INSERT has no UPDATEDATE column, so new rows get only what the table
                    // itself supplies for it.
                    DBSql.update("INSERT INTO BO_EU_PAL_FILE1 (ID, FILEID, PLNAME, PLLEVEL, PLPARENTID, PLORDERINDEX, PLCATEGORY, PLMETHODID, "+
                            "FILEVERSION, CREATEPER, MODIFYPER, PUBDEPT, PUBDATETIME, "+ 
                            "FILESTATE, VIEWCOUNT, L1ID, L2ID, L3ID, LEADPROCESS, REARPROCESS, PROCESSKPI, RELEVANTFILE, SUPPORTFILE, POLICYTYPE, "+ 
                            "FILEUSESTATE, CREATEDATETIME, MODIFYDATETIME ) " + 
                            "VALUES(:uuId, :FILEID, :PLNAME, :PLLEVEL, :PLPARENTID, :PLORDERINDEX, :PLCATEGORY, :PLMETHODID, " + 
                            " :FILEVERSION, :CREATEPER, :MODIFYPER, :PUBDEPT, :PUBDATETIME, :FILESTATE, :VIEWCOUNT, :L1ID, :L2ID, " + 
                            " :L3ID, :LEADPROCESS, :REARPROCESS, :PROCESSKPI, :RELEVANTFILE, :SUPPORTFILE, :POLICYTYPE, :FILEUSESTATE, :CREATEDATETIME, :MODIFYDATETIME)",dataMap);
                    
                }
                
            }
        }
        //***************************最后做数据操作*****************************//
        // 查询删除的架构
        if(null!=frameIdList&&!frameIdList.isEmpty()) {
            // A stored frame ID that was not recorded during the loop, either missing from the
            // workspace or skipped as a superseded version, is queued for deletion.
            for (String frameIdOfList : frameIdList) {
                if(!fromFrameDataIDMaps.contains(frameIdOfList)) {
                    dataMap   = new HashMap<>();
                    dataMap.put("FRAMEID", frameIdOfList);
                    delFrameDataMaps.add(dataMap);
                }
            }
        }
        
        // 更新架构
        if (null != oldFrameDataMaps&&!oldFrameDataMaps.isEmpty()) {
            // The update, insert and delete lists hold disjoint IDs, because updates come from IDs
            // in the snapshot, inserts from IDs outside it, and deletes from snapshot IDs never
            // reached, so the order of these three batches does not change the result.
            DBSql.batchUpdate("UPDATE BO_EU_PAL_FRAME SET FRAMENAME=:FRAMENAME, FRAMELEVEL=:FRAMELEVEL, FRAMETYPE=:FRAMETYPE, " + 
                    "FRAMEPARENTID=:FRAMEPARENTID, FRAMEORDERINDEX=:FRAMEORDERINDEX, " + 
                    "MODIFYDATETIME=:MODIFYDATETIME, UPDATEDATE=:UPDATEDATE WHERE FRAMEID=:FRAMEID", oldFrameDataMaps);
        }
        
        // 新增架构
        if (null != newFrameDataMaps&&!newFrameDataMaps.isEmpty()) {
            // Frame inserts are sent as one batch, binding uuId as the row ID and leaving
            // UPDATEDATE unset, mirroring the per-file insert.
            DBSql.batchUpdate("INSERT INTO BO_EU_PAL_FRAME(ID,FRAMEID,FRAMENAME,FRAMELEVEL,FRAMETYPE,FRAMEPARENTID,FRAMEORDERINDEX,MODIFYDATETIME)"+
                    "  VALUES(:uuId, :FRAMEID, :FRAMENAME, :FRAMELEVEL, :FRAMETYPE, " + 
                    ":FRAMEPARENTID, :FRAMEORDERINDEX, :MODIFYDATETIME)", newFrameDataMaps);
        }
    
        // 删除架构
        if (null != delFrameDataMaps&&!delFrameDataMaps.isEmpty()) {
            // Each queued map carries only FRAMEID, which is all the DELETE statement binds.
            DBSql.batchUpdate("DELETE FROM BO_EU_PAL_FRAME WHERE FRAMEID=:FRAMEID",delFrameDataMaps);
        }
        
        // Counts reflect the buffered lists, which match what the three batches above sent.
        SDK.getLogAPI().consoleInfo("新增架构"+newFrameDataMaps.size()+"");
        SDK.getLogAPI().consoleInfo("修改架构"+oldFrameDataMaps.size()+"");
        SDK.getLogAPI().consoleInfo("删除架构"+delFrameDataMaps.size()+"");

//--------- 文件执行操作 ------------//
        // 查询删除的文件
        if(null!=fileIdList&&!fileIdList.isEmpty()) {
            // File deletions run one statement per ID. A superseded version whose row was already
            // deleted inside the loop matches again here and is counted in the deletion total.
            for (String fileIdOfList : fileIdList) {
                if(!fromFileDataIDMaps.contains(fileIdOfList)) {
                    dataMap   = new HashMap<>();
                    dataMap.put("FILEID", fileIdOfList);
                    delFileDataMaps.add(dataMap);
                    DBSql.update("DELETE FROM BO_EU_PAL_FILE1 WHERE FILEID=:FILEID",dataMap);
                    
                }
            }
        }
            
            // The insert and update counts come from the maps buffered alongside the per-file
            // statements executed in the loop.
            SDK.getLogAPI().consoleInfo("新增文件"+newFileDataMaps.size()+"");
            SDK.getLogAPI().consoleInfo("修改文件"+oldFileDataMaps.size()+"");
            SDK.getLogAPI().consoleInfo("删除文件"+delFileDataMaps.size()+"");
            
            // The end time is logged as raw epoch milliseconds, and the run time is the difference
            // from startTime in milliseconds.
            long   endTime   = System.currentTimeMillis();
            SDK.getLogAPI().consoleInfo("结束时间"+endTime);
            SDK.getLogAPI().consoleInfo("运行时间"+(endTime-startTime));
        
    }
}

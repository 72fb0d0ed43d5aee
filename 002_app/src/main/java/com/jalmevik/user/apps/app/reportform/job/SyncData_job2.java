/*
 * Rebuilds the node report table BO_EU_PAL_FILENODE6 from process models in one repository
 * workspace. It first empties the table, then gathers the models under the process, org, data,
 * itsystem and control categories of a fixed workspace and walks them in that order. For approval
 * and service shapes of the one model whose ID matches a fixed constant, it reads activity,
 * system, role and post attributes. It resolves post values through role-linked files when the
 * role is filled. Each node is then sorted into an existing-ID list or inserted as a new row, and
 * failed inserts are logged to BO_EU_NODESYN_EXCEPTION.
 */
package com.jalmevik.user.apps.app.reportform.job;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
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
 * Quartz will not start a second run of this job while one is still going, so two runs cannot
 * interleave the table wipe with each other's inserts.
 */
@DisallowConcurrentExecution
public class SyncData_job2 implements IJob {

    /**
     * The Quartz context is not read; every run does the same full rebuild.
     */
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        syncNodeData();

    }


    /**
     * Works in three stages: list the models, extract and insert node rows, then compare the
     * table's earlier node IDs with those read in this run. Progress and counts go to the console
     * log.
     */
    public void syncNodeData() {

        //每次执行前先删除所有表数据
        DBSql.update("DELETE FROM BO_EU_PAL_FILENODE6");
        // Reassigned to a fresh map for every node, so a map already added to a list is never
        // changed later.
        Map<String, Object> dataMap = new HashMap();
        // Holds every qualifying node ID read in this run, duplicates included; the final loop
        // compares table IDs against it.
        ArrayList<String> fromNodeDataIDMaps=new ArrayList<>();//来源节点
        // These three lists only feed the counts logged at the end; nodes that are inserted are
        // not added to newNodeDataMaps.
        ArrayList<Map<String, ?>> oldNodeDataMaps=new ArrayList<>();//已存在数据节点数据
        ArrayList<Map<String, ?>> newNodeDataMaps=new ArrayList<>();//新增数据节点数据
        ArrayList<Map<String, ?>> delNodeDataMaps=new ArrayList<>();//删除数据节点数据

        // Workspace ID used as the root for all five category lookups.
        String wsId="56409791-2c44-4f0e-85a9-146050053521";
        // Category names passed as the parent ID under the workspace; each one selects one group
        // of models.
        String process="process";
        String org="org";
        String data="data";
        String itsystem="itsystem";
        String control="control";

        //文件数据（workspace下所有文件）
        List<PALRepositoryModel> palProcessList = new ArrayList<>();
        // Each list and ID set pair is passed as an output collection for the cache lookup below.
        Set<String> palProcessIds = new HashSet<>();
        List<PALRepositoryModel> palOrgList = new ArrayList<>();
        Set<String> palOrgIds = new HashSet<>();
        List<PALRepositoryModel> palDataList = new ArrayList<>();
        Set<String> palDataIds = new HashSet<>();
        List<PALRepositoryModel> palItsystemList = new ArrayList<>();
        Set<String> palItsystemIds = new HashSet<>();
        List<PALRepositoryModel> palControlList = new ArrayList<>();
        Set<String> palControlIds = new HashSet<>();


        // The return value is ignored; the results are read from the lists that were passed in.
        PALRepositoryCache.getAllChildrenModelsByPid(wsId, process, palProcessList, palProcessIds);
        PALRepositoryCache.getAllChildrenModelsByPid(wsId, org, palOrgList, palOrgIds);
        PALRepositoryCache.getAllChildrenModelsByPid(wsId, data, palDataList, palDataIds);
        PALRepositoryCache.getAllChildrenModelsByPid(wsId, itsystem, palItsystemList, palItsystemIds);
        PALRepositoryCache.getAllChildrenModelsByPid(wsId, control, palControlList, palControlIds);

        // Models are visited in category order: process, org, data, itsystem, control.
        List<PALRepositoryModel> palTotalList = new ArrayList();

        palTotalList.addAll(palProcessList);
        palTotalList.addAll(palOrgList);
        palTotalList.addAll(palDataList);
        palTotalList.addAll(palItsystemList);
        palTotalList.addAll(palControlList);
        SDK.getLogAPI().consoleInfo("process下文件数量：" + palProcessList.size());
        SDK.getLogAPI().consoleInfo("org下文件数量：" + palOrgList.size());
        SDK.getLogAPI().consoleInfo("data下文件数量：" + palDataList.size());
        SDK.getLogAPI().consoleInfo("itsystem下文件数量：" + palItsystemList.size());
        SDK.getLogAPI().consoleInfo("control下文件数量：" + palControlList.size());
        SDK.getLogAPI().consoleInfo("文件总数量：" + palTotalList.size());



        //获取节点业务数据
        long startTime = System.currentTimeMillis();  //获取开始时间
        //同步选中流程模型节点数据：
        //获取目前表单中数据
        List<String> nodeIdList = DBSql.getList("SELECT NODEID FROM BO_EU_PAL_FILENODE6", String.class);
        //循环文件
        for (PALRepositoryModel fileModel : palTotalList) {
            // Starts empty for each model, so shapes from the previous model are never
            // reprocessed.
            List<Map<String, Object>> nodeElements = new ArrayList<>();
            // The method ID tells which modeling method the file uses; it is stored as
            // NODECATEGORY.
            String PLMETHODID = fileModel.getMethodId();
            String FILEID = fileModel.getId();
            String PLNAME = fileModel.getName();
            String PLRID = fileModel.getPlRid();
            // The model's last-modified time, copied into each of its node rows as MODIFYDATETIME.
            Timestamp MODIFYDATETIME = fileModel.getModifyDate();

            //================获取形状节点属性=============================
            nodeElements = new ArrayList<>();
            // Only the model with this exact ID is processed; every other model in palTotalList is
            // skipped without reading its shapes.
            if ("72306ffe-1a2d-47ad-a426-3bdf102ddc25".equals(FILEID)) {
                // Shapes are read only for process.epc and process.flowchart models; any other
                // method leaves nodeElements empty, so the node loop does nothing.
                if (PLMETHODID.equals("process.epc") || PLMETHODID.equals("process.flowchart")) {
                    try {
                        nodeElements = CoeDesignerUtil.getShapeMessageJson4(FILEID);
                    } catch (Exception e) {
                        // On failure the list stays empty and the model adds no rows; only the
                        // file name is logged.
                        SDK.getLogAPI().consoleInfo("获取节点属性过程中，文件ID：" + PLNAME + "=======>获取节点形状属性异常");
                    }
                }
                //===================循环节点取数============================
                if (null != nodeElements && !nodeElements.isEmpty()) {
                    for (Map<String, Object> nodeElement : nodeElements) {
                        String NODETYPE = String.valueOf(nodeElement.get("type"));//节点类型（method_approval_node、method_service_node）
                        // Only these four type strings count; every other shape, such as events or
                        // connectors, is skipped.
                        if (NODETYPE.equals("method_approval_node") || NODETYPE.equals("method_service_node")||NODETYPE.equals("method_approval_node3") || NODETYPE.equals("method_service_node4")) {
                            // String.valueOf turns a missing id into the text "null" rather than a
                            // null reference.
                            String NODEID=String.valueOf(nodeElement.get("id"));//节点ID
                            String NODENAME=String.valueOf(nodeElement.get("name"));//节点名称
                            // The attributes value is turned into text and parsed again, so it
                            // works whether the shape holds a JSON string or a parsed array.
                            JSONArray attributesArray = JSON.parseArray(String.valueOf(nodeElement.get("attributes")));//节点属性
                            // Each field starts empty and keeps that value when the node lacks the
                            // attribute. If a key appears more than once, the last value read
                            // wins.
                            String ITSYSVAL="";//信息系统
                            String ACTIVITYNUMBER="";//活动编号
                            String ACTIVITYDESC="";//活动描述
                            String ROLE="";//角色
                            String ROLENAME="";//角色名称
                            String POST="";//岗位
                            String POSTNAME="";//岗位名称
                            if (null != attributesArray && !attributesArray.isEmpty()) {
                                for (Object attribute : attributesArray) {
                                    JSONObject attributeJO = JSON.parseObject(String.valueOf(attribute));
                                    String SHAPEATTRKEY = attributeJO.getString("key");
                                    if (SHAPEATTRKEY.equals("information_systems")) {
                                        ITSYSVAL = attributeJO.getString("value");
                                    }
                                    if (SHAPEATTRKEY.equals("activity_number")) {
                                        ACTIVITYNUMBER = attributeJO.getString("value");
                                    }
                                    if (SHAPEATTRKEY.equals("activity_description")) {
                                        ACTIVITYDESC = attributeJO.getString("value");
                                    }
                                    // The role attribute decides where the post comes from. A
                                    // filled role means looking up linked role files, while an
                                    // empty one means reading the node's own post attributes.
                                    if (SHAPEATTRKEY.equals("role")) {
                                        String nodeRoleText=attributeJO.getString("value");
                                        ROLE = nodeRoleText;
                                        // Null or empty role text takes the else branch; any other
                                        // text triggers the lookup of linked files.
                                        if(null!=ROLE&&!ROLE.equals("")){
                                            //获取绑定角色节点 的数据
                                            List<RowMap> roleFileRowMaps = new ArrayList<>();
                                            try {
                                                // Rows are matched by file ID and the role attribute
                                                // only, not by node ID. So every role-linked file of
                                                // this model is searched for each node that has a
                                                // role.
                                                roleFileRowMaps = DBSql.getMaps("SELECT RELATIONFILEID FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID=? AND ATTRID='role'", FILEID);
                                            } catch (Exception e) {
                                                SDK.getLogAPI().consoleInfo("获取流程节点角色属性关联文件时文件名称：" + PLNAME + "___文件ID：" + FILEID + "___节点ID：" + NODEID + "异常");

                                            }
                                            if (null != roleFileRowMaps && !roleFileRowMaps.isEmpty()) {
                                                for (RowMap roleFileRowMap : roleFileRowMaps) {
                                                    String RELATIONFILEID=roleFileRowMap.getString("RELATIONFILEID");//关联文件ID
                                                    List<Map<String, Object>> roleShapes = new ArrayList<>();
                                                    try {
                                                        // Errors are ignored here; an empty list just leaves
                                                        // POST, ROLENAME and POSTNAME unchanged for this
                                                        // file.
                                                        roleShapes = CoeDesignerUtil.getShapeMessageJson4(RELATIONFILEID);
                                                    } catch (Exception e) {
                                                    }

                                                    System.err.println("=========roleShapes========>"+roleShapes);
                                                    if(null!=roleShapes&&!roleShapes.isEmpty()){
                                                        for (Map<String, Object> roleShape : roleShapes) {
                                                            String roleFileNodeName=String.valueOf(roleShape.get("name"));//节点名称
                                                            // This is a substring match on the role text. For
                                                            // example, role text "Buyer,Approver" matches shapes
                                                            // named "Buyer" and "Approver", and the last
                                                            // matching shape with post attributes sets the
                                                            // values.
                                                            if(nodeRoleText.contains(roleFileNodeName)){
                                                                JSONArray roleShapeJA = null;
                                                                try {
                                                                    // If parsing fails, roleShapeJA stays null and this
                                                                    // shape is skipped after logging.
                                                                    roleShapeJA = JSONArray.parseArray(String.valueOf(roleShape.get("attributes")));
                                                                } catch (Exception e) {
                                                                    SDK.getLogAPI().consoleInfo("获取角色节点形状属性jsonArray文件ID："+RELATIONFILEID+"异常");

                                                                }
                                                                if(null!=roleShapeJA&&!roleShapeJA.isEmpty()){
                                                                    for (Object roleShapeO : roleShapeJA) {
                                                                        JSONObject roleShapeJO = JSON.parseObject(String.valueOf(roleShapeO));
                                                                        String roleShapeKey = roleShapeJO.getString("key");
                                                                        // Matching is exact and case-sensitive on the key.
                                                                        if (roleShapeKey.equals("post")) {
                                                                            POST=roleShapeJO.getString("value");
                                                                            System.err.println("POST========="+">"+POST);
                                                                        }
                                                                        // The same post_text value fills both ROLENAME and
                                                                        // POSTNAME.
                                                                        if (roleShapeKey.equals("post_text")) {
                                                                            ROLENAME = roleShapeJO.getString("value");
                                                                            POSTNAME = roleShapeJO.getString("value");
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }else{
                                            //角色为空时直接取节点的岗位属性
                                            for (Object attribute1 : attributesArray) {
                                                // This fallback scans the node's attribute array
                                                // again from the start, so post and post_text are
                                                // found wherever they sit. ROLENAME stays empty on
                                                // this path.
                                                JSONObject attributeJO1 = JSON.parseObject(String.valueOf(attribute1));
                                                String SHAPEATTRKEY1 = attributeJO1.getString("key");
                                                if (SHAPEATTRKEY1.equals("post")) {
                                                    POST=attributeJO1.getString("value");
                                                }
                                                if (SHAPEATTRKEY1.equals("post_text")) {
                                                    POSTNAME=attributeJO1.getString("value");
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                            //新的节点数据
                            fromNodeDataIDMaps.add(NODEID);//记录此次读取到的节点ID
                            // IDs already in the snapshot are collected with an update timestamp
                            // and skip the insert. IDs not in the snapshot go to the insert
                            // branch.
                            if(nodeIdList.contains(NODEID)) {
                                dataMap = new HashMap<>();
                                // Current time, stored as UPDATEDATE on the existing-node entry.
                                java.util.Date nowDateJ = new java.util.Date(System.currentTimeMillis());
                                Timestamp nowDateTime = new Timestamp(nowDateJ.getTime());
                                dataMap.put("UPDATEDATE", nowDateTime);
                                dataMap.put("NODENAME", NODENAME);
                                dataMap.put("NODETYPE", NODETYPE);
                                dataMap.put("PLNAME", PLNAME);
                                dataMap.put("NODECATEGORY", PLMETHODID);
                                dataMap.put("ITSYSVAL", ITSYSVAL);
                                dataMap.put("ACTIVITYNUMBER", ACTIVITYNUMBER);
                                dataMap.put("ACTIVITYDESC", ACTIVITYDESC);
                                dataMap.put("ROLE", ROLE);
                                dataMap.put("ROLENAME", ROLENAME);
                                dataMap.put("POST", POST);
                                dataMap.put("POSTNAME", POSTNAME);
                                dataMap.put("PLID", FILEID);
                                dataMap.put("NODEID", NODEID);
                                dataMap.put("MODIFYDATETIME", MODIFYDATETIME);

                                // continue skips nothing here because the insert is in the else
                                // branch; it just ends this node's handling.
                                oldNodeDataMaps.add(dataMap);//存在节点数据集合
                                continue;
                            }else {
                                dataMap = new HashMap<>();
                                // Row ID made by the platform rule script @uuid(), one per
                                // inserted node.
                                String uuId = SDK.getRuleAPI().executeAtScript("@uuid()");
                                // The key must stay "uuId" because the INSERT binds :uuId by this
                                // exact name.
                                dataMap.put("uuId", uuId);

                                dataMap.put("NODEID", NODEID);//节点ID
                                dataMap.put("NODENAME", NODENAME);//节点名称
                                dataMap.put("NODETYPE", NODETYPE);//节点类型

                                dataMap.put("PLID", FILEID);//文件ID
                                dataMap.put("PLNAME", PLNAME);//文件名称
                                dataMap.put("NODECATEGORY", PLMETHODID);//模型类型
                                dataMap.put("ITSYSVAL", ITSYSVAL);//信息系统值
                                dataMap.put("ACTIVITYNUMBER", ACTIVITYNUMBER);//活动编号
                                dataMap.put("ACTIVITYDESC", ACTIVITYDESC);//活动描述
                                dataMap.put("ROLE", ROLE);//角色ID
                                dataMap.put("POST", POST);//岗位ID
                                dataMap.put("ROLENAME", ROLENAME);//角色名称
                                dataMap.put("POSTNAME", POSTNAME);//岗位名称
                                dataMap.put("MODIFYDATETIME", MODIFYDATETIME);//更新时间
                                try {
                                    // Named parameters are filled from dataMap keys, so each :NAME
                                    // in the SQL needs a key with the same spelling. Rows get no
                                    // UPDATEDATE column.
                                    DBSql.update("INSERT INTO BO_EU_PAL_FILENODE6 (ID, NODEID, NODENAME, NODETYPE, PLID, PLNAME, NODECATEGORY, ITSYSVAL, ACTIVITYNUMBER, ACTIVITYDESC, ROLE, POST, ROLENAME, POSTNAME, MODIFYDATETIME)  VALUES(:uuId, :NODEID, :NODENAME, :NODETYPE, :PLID, :PLNAME, :NODECATEGORY, :ITSYSVAL, :ACTIVITYNUMBER, :ACTIVITYDESC, :ROLE, :POST, :ROLENAME, :POSTNAME, :MODIFYDATETIME)", dataMap);//保存数据

                                }catch (Exception e){
                                    // A failed insert does not stop the run. The file, the node
                                    // and the exception message are saved as a record in
                                    // BO_EU_NODESYN_EXCEPTION under the admin user context, and
                                    // the loop moves on to the next node.
                                    BO bo = new BO();
                                    bo.set("PLID", FILEID);//文件ID
                                    bo.set("PLNAME", PLNAME);//文件名称
                                    bo.set("NODEID", NODEID);//节点ID
                                    bo.set("NODENAME", NODENAME);//节点名称
                                    bo.set("INFORMATION", e.getMessage());//异常提示
                                    SDK.getBOAPI().createDataBO("BO_EU_NODESYN_EXCEPTION", bo, UserContext.fromUID("admin"));
                                    System.err.println("数据保存异常==========>"+e.getMessage()+"__活动描述："+ACTIVITYDESC);
                              }
                            }
                        }
                    }
                }
            }
        }
        //判断表单中 比循环出来的多的数据
        if(null!=nodeIdList&&!nodeIdList.isEmpty()){
            // Every table ID from the snapshot that was not read in this run is collected as a
            // deleted node. Each entry holds only NODEID, and the list feeds the deleted count
            // below.
            for (String nodeIdOfList : nodeIdList) {
                if(!fromNodeDataIDMaps.contains(nodeIdOfList)){
                    dataMap=new HashMap<>();
                    dataMap.put("NODEID",nodeIdOfList);

                    delNodeDataMaps.add(dataMap);
                }
            }
        }
        // Logs the sizes of the three lists collected above.
        SDK.getLogAPI().consoleInfo("新增节点"+newNodeDataMaps.size());
        SDK.getLogAPI().consoleInfo("修改节点"+oldNodeDataMaps.size());
        SDK.getLogAPI().consoleInfo("删除节点"+delNodeDataMaps.size());


        // The runtime in milliseconds covers node extraction and comparison only. The table wipe
        // and model listing happen before startTime is set.
        long endTime = System.currentTimeMillis();  //获取结束时间
        SDK.getLogAPI().consoleInfo("结束时间"+endTime);
        SDK.getLogAPI().consoleInfo("运行时间"+(endTime - startTime));
    }
}

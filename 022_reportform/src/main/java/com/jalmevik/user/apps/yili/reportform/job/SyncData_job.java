/*
 * Runs as a scheduled job that mirrors selected activity shapes from process model files into
 * BO_EU_PAL_FILENODE6, one row per node. It gathers the files of five repository categories under
 * one root folder and reads the shapes of each EPC or flowchart file. It keeps only four approval
 * or service node types and resolves each node's post either from its own attributes or from
 * linked role files. It then updates the row if that file already stores the node ID, or inserts
 * one otherwise. A final pass deletes stored node IDs not seen in this run, and save failures go
 * to BO_EU_NODESYN_EXCEPTION, which is emptied when each run starts.
 */
package com.jalmevik.user.apps.yili.reportform.job;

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
 * Quartz will not start a second run while one is still executing, so two runs never interleave
 * the clear, upsert and delete steps on the same tables.
 */
@DisallowConcurrentExecution
public class SyncData_job implements IJob {
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		syncNodeData();
	}
	/**
	 * Works in one pass with no return value; an exception thrown outside the guarded calls ends
	 * the run partway, and rows already written stay in place.
	 */
	public void syncNodeData() {
		// Clears the previous run's error rows first, so after a run the table holds only the save
		// failures recorded by that run.
		DBSql.update("DELETE FROM BO_EU_NODESYN_EXCEPTION");
		Map<String, Object> dataMap = new HashMap();// 存放数据参数
		// Holds every node ID this run extracted, plus the stored IDs of files whose shapes could
		// not be read; the delete pass keeps any stored ID found here.
		List<String> fromNodeDataIDMaps = new ArrayList();//用抽取的字段数组
		List<Map<String, ?>> oldNodeDataMaps = new ArrayList();//修改的Maps数组
		List<Map<String, ?>> newNodeDataMaps = new ArrayList();//新增的Maps数组
		List<Map<String, ?>> delNodeDataMaps = new ArrayList();//删除的Maps数组
		//根目录文件结构ID
		String wsId = "7d3ca852-a0bd-42e6-80b1-3dcea6f55083";
		//流程文件类型
		String process = "process";
		//组织架构文件类型
		String org = "org";
		//数据字典文件类型
		String data = "data";
		//IT应用系统文件类型
		String itsystem = "itsystem";
		//制度体系文件类型
		String control = "control";
		
		List<PALRepositoryModel> palProcessList = new ArrayList<>();
		Set<String> palProcessIds = new HashSet<String>();
		
		List<PALRepositoryModel> palOrgList = new ArrayList<>();
		Set<String> palOrgIds = new HashSet<String>();
		
		List<PALRepositoryModel> palDataList = new ArrayList<>();
		Set<String> palDataIds = new HashSet<String>();
		
		List<PALRepositoryModel> palItsystemList = new ArrayList<>();
		Set<String> palItsystemIds = new HashSet<String>();
		
		List<PALRepositoryModel> palControlList = new ArrayList<>();
		Set<String> palControlIds = new HashSet<String>();
		
		//集合
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, process, palProcessList, palProcessIds);//流程文件夹的javabean集合
		
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, org, palOrgList, palOrgIds);//组织架构文件夹的javabean集合
		
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, data, palDataList, palDataIds);//数据字典文件夹的javabean集合
	
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, itsystem, palItsystemList, palItsystemIds);//IT应用系统文件夹的javabean集合

		PALRepositoryCache.getAllChildrenModelsByPid(wsId, control, palControlList, palControlIds);//制度体系文件夹的javabean集合
		//组合
		List<PALRepositoryModel> palTotalList = new ArrayList<>();
		// The order of this combined list sets the processing order: process files first, then
		// org, data, itsystem and control.
		palTotalList.addAll(palProcessList);
		palTotalList.addAll(palOrgList);
		palTotalList.addAll(palDataList);
		palTotalList.addAll(palItsystemList);
		palTotalList.addAll(palControlList);
		//控制台日志
		SDK.getLogAPI().consoleInfo("process下文件数量：" + palProcessList.size());
		SDK.getLogAPI().consoleInfo("org下文件数量：" + palOrgList.size());
		SDK.getLogAPI().consoleInfo("data下文件数量：" + palDataList.size());
		SDK.getLogAPI().consoleInfo("itsystem下文件数量：" + palItsystemList.size());
		SDK.getLogAPI().consoleInfo("control下文件数量：" + palControlList.size());
		SDK.getLogAPI().consoleInfo("文件总数量：" + palTotalList.size());
		// Timing starts after the repository lists are built, so the logged run time covers only
		// the database sync and the delete pass.
		long startTime = System.currentTimeMillis();
		//查询已有节点ID
		List<String> nodeIdList = DBSql.getList("SELECT NODEID FROM BO_EU_PAL_FILENODE6",String.class);
		for(PALRepositoryModel fileModel : palTotalList){
			//文件属性信息
			List<Map<String,Object>> nodeElements = new ArrayList();
			String PLMETHODID = fileModel.getMethodId();
			String FILEID = fileModel.getId();
			String PLNAME =  fileModel.getName();
			Timestamp MODIFYDATETIME = fileModel.getModifyDate();
			nodeElements = new ArrayList();
			// 当前文件已存储的节点ID
			List<String> fileNodeIdList = new ArrayList<String>();
			// Runs once per file; this per-file list decides whether each node of the file is
			// updated or inserted.
			for (RowMap fileNodeRow : DBSql.getMaps("SELECT NODEID FROM BO_EU_PAL_FILENODE6 WHERE PLID=?", FILEID)) {
				fileNodeIdList.add(fileNodeRow.getString("NODEID"));
			}
			// Only EPC and flowchart files are read. For any other method ID, nodeElements stays
			// empty, so the file contributes no IDs, and rows stored under it are removed by the
			// delete pass unless the same node ID was extracted from another file.
			if(PLMETHODID.equals("process.epc")||PLMETHODID.equals("process.flowchart")){
				//根据文件ID获取节点属性JSON数组
				try {
					nodeElements = CoeDesignerUtil.getShapeMessageJson4(FILEID);
				} catch (Exception e1) {
					// The nodes stored for this file are kept out of the deletion pass.
					fromNodeDataIDMaps.addAll(fileNodeIdList);
					SDK.getLogAPI().consoleInfo("获取节点属性过程中，文件ID："+PLNAME+"=======>获取节点形状属性异常");
				}											
			}
			if(null!=nodeElements&&!nodeElements.isEmpty()){
				for(Map<String,Object> nodeElement : nodeElements){
					// String.valueOf turns a missing type into the text null, which fails the
					// filter below, so such shapes are skipped.
					String NODETYPE = String.valueOf(nodeElement.get("type"));
					// Only these four type names are synced; for example, a method_approval_node3
					// shape passes, while any other shape is skipped and its ID is never
					// collected.
					if(!NODETYPE.equals("method_approval_node") && !NODETYPE.equals("method_service_node") && !NODETYPE.equals("method_approval_node3") && !NODETYPE.equals("method_service_node4")){
						continue;
					}
					String NODEID = String.valueOf(nodeElement.get("id"));
					String NODENAME = String.valueOf(nodeElement.get("name"));
					JSONArray attributesArray = JSON.parseArray(String.valueOf(nodeElement.get("attributes")));
					// The defaults are declared inside the node loop, so a node lacking a key
					// writes an empty value rather than one left over from the previous node.
					String ITSYSVAL = "";
					String ACTIVITYNUMBER = "";
					String ACTIVITYDESC = "";
					String ROLE = "";
					String ROLENAME = "";
					String POST = "";
					String POSTNAME = "";
					if(null!=attributesArray&&!attributesArray.isEmpty()){
						// If a key occurs more than once, its last occurrence wins.
						for(Object attribute : attributesArray){
							JSONObject attributeJO = JSON.parseObject(String.valueOf(attribute));
							String SHAPEATTRKEY = attributeJO.getString("key");
							
							if(SHAPEATTRKEY.equals("information_systems")){
								ITSYSVAL = attributeJO.getString("value");
							}
							if(SHAPEATTRKEY.equals("activity_number")){
								ACTIVITYNUMBER = attributeJO.getString("value");
							}
							if(SHAPEATTRKEY.equals("activity_description")){
								ACTIVITYDESC = attributeJO.getString("value");
							}
							if(SHAPEATTRKEY.equals("role")){
								//角色信息获取
								String nodeRoleText = attributeJO.getString("value");
								ROLE = nodeRoleText;
								// An empty or missing role falls back to the node's own post and
								// post_text, and ROLENAME then stays empty.
								if(null==ROLE||ROLE.equals("")){
									//无角色时直接取节点上的岗位
									for(Object postAttribute : attributesArray){
										JSONObject postAttributeJO = JSON.parseObject(String.valueOf(postAttribute));
										String postAttrKey = postAttributeJO.getString("key");
										if(postAttrKey.equals("post")){
											POST = postAttributeJO.getString("value");
										}
										if(postAttrKey.equals("post_text")){
											POSTNAME = postAttributeJO.getString("value");
										}				
									}
									
								}else{
									//包含岗位的角色
									List<RowMap> roleFileRowMaps = new ArrayList();
									try{
										// The lookup is by file, not by node, so every
										// role-bearing node of the file sees the same linked role
										// files; on failure the list stays empty and the post
										// fields keep their empty defaults.
										roleFileRowMaps = DBSql.getMaps("SELECT RELATIONFILEID FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID=? AND ATTRID='role'",FILEID);
									}catch(Exception e){
										SDK.getLogAPI().consoleInfo("获取流程节点角色属性关联文件时文件名称："+PLNAME+"___文件ID："+FILEID+"___节点ID："+NODEID+"异常");
									}
									if(null!=roleFileRowMaps&&!roleFileRowMaps.isEmpty()){
										for(RowMap roleFileRowMap : roleFileRowMaps){
											String RELATIONFILEID = roleFileRowMap.getString("RELATIONFILEID");
											//根据文件ID获取节点属性JSON数组
											List<Map<String,Object>> roleShapes = new ArrayList();
											try {
												roleShapes = CoeDesignerUtil.getShapeMessageJson4(RELATIONFILEID);
											} catch (Exception e1) {
												//关联文件读取失败时跳过
											}
											if(null!=roleShapes&&!roleShapes.isEmpty()){
												for(Map<String,Object> roleShape : roleShapes){
													String roleFileNodeName = String.valueOf(roleShape.get("name"));
													//判断当前角色是否在角色关系集合中
													if(nodeRoleText.contains(roleFileNodeName)){
														JSONArray roleShapeJA = null;
														try{
															roleShapeJA = JSONArray.parseArray(String.valueOf(roleShape.get("attributes")));
														}catch(Exception e){
															SDK.getLogAPI().consoleInfo("获取角色节点形状属性jsonArray文件ID："+RELATIONFILEID+"异常");
														}
														if(null!=roleShapeJA&&!roleShapeJA.isEmpty()){
															for(Object roleShapeO : roleShapeJA){
																JSONObject roleShapeJO = JSON.parseObject(String.valueOf(roleShapeO));
																String roleShapeKey = roleShapeJO.getString("key");
																if(roleShapeKey.equals("post")){
																	POST = roleShapeJO.getString("value");
																}
																if(roleShapeKey.equals("post_text")){
																	// post_text fills both ROLENAME and POSTNAME, so on
																	// this path the two hold the same text.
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
								}
							}
						}
					}
					//存放属性Map抽取的各流程节点ID
					fromNodeDataIDMaps.add(NODEID);
					// Matching is by NODEID against the IDs stored for this file, the rows that the
					// update below can match, so a node ID stored only under another file is inserted.
					boolean nodeExit = fileNodeIdList.contains(NODEID);
					if(nodeExit){//==================存在覆写或修改的节点======================
						//更新时使用筛选条件（文件，组织等全属性更新，附加信息在人工更新）
						dataMap = new HashMap();
						Date nowDateJ = new Date(System.currentTimeMillis());
						Timestamp nowDateTime = new Timestamp(nowDateJ.getTime());
						dataMap.put("UPDATEDATE", nowDateTime);
						dataMap.put("NODENAME", NODENAME);
						dataMap.put("NODETYPE", NODETYPE);
						dataMap.put("PLNAME", PLNAME);
						// NODECATEGORY stores the file's method ID, for example process.epc, not
						// the shape type.
						dataMap.put("NODECATEGORY", PLMETHODID);
						dataMap.put("ITSYSVAL", ITSYSVAL);
						dataMap.put("ACTIVITYNUMBER", ACTIVITYNUMBER);
						dataMap.put("ACTIVITYDESC",  "");
						dataMap.put("ROLE", ROLE);
						dataMap.put("ROLENAME", ROLENAME);
						dataMap.put("POST", POST);
						dataMap.put("POSTNAME", POSTNAME);
						dataMap.put("PLID", FILEID);
						dataMap.put("NODEID", NODEID);
						dataMap.put("MODIFYDATETIME", MODIFYDATETIME);
						try{
							// Rows are matched on both PLID and NODEID.
							DBSql.update("UPDATE BO_EU_PAL_FILENODE6 SET NODENAME=:NODENAME, NODETYPE=:NODETYPE, PLNAME=:PLNAME, NODECATEGORY=:NODECATEGORY, ITSYSVAL=:ITSYSVAL, "
									+ " ACTIVITYNUMBER=:ACTIVITYNUMBER, ACTIVITYDESC=:ACTIVITYDESC, "
									+ "ROLE=:ROLE, POST=:POST, ROLENAME=:ROLENAME, POSTNAME=:POSTNAME, MODIFYDATETIME=:MODIFYDATETIME, UPDATEDATE=:UPDATEDATE  "
									+ "WHERE PLID=:PLID AND NODEID=:NODEID",dataMap);
						}catch(Exception e){
							// A failed save does not stop the run. The file and node IDs, their
							// names and the error message are stored as an exception row under the
							// admin user context, and the loop moves on. The node ID was already
							// collected, so the existing row is not deleted.
							BO bo = new BO();
							bo.set("PLID", FILEID);
							bo.set("PLNAME", PLNAME);
							bo.set("NODEID", NODEID);
							bo.set("NODENAME", NODENAME);
							bo.set("INFORMATION", e.getMessage());
							SDK.getBOAPI().createDataBO("BO_EU_NODESYN_EXCEPTION", bo, UserContext.fromUID("admin"));
							System.err.println("数据保存异常==========>"+e.getMessage()+"__活动描述："+ACTIVITYDESC);
						}
					}else{//===============>>>>增加节点
						dataMap = new HashMap();
						// The row's primary ID comes from the platform's @uuid() rule script, with
						// one call per inserted node.
						String uuId = SDK.getRuleAPI().executeAtScript("@uuid()");
						dataMap.put("uuId", uuId);
						dataMap.put("NODEID", NODEID);
						dataMap.put("NODENAME", NODENAME);
						dataMap.put("NODETYPE", NODETYPE);
						dataMap.put("PLID", FILEID);
						dataMap.put("PLNAME", PLNAME);
						dataMap.put("NODECATEGORY", PLMETHODID);
						dataMap.put("ITSYSVAL", ITSYSVAL);
						dataMap.put("ACTIVITYNUMBER", ACTIVITYNUMBER);
						dataMap.put("ACTIVITYDESC",  "");
						dataMap.put("ROLE", ROLE);
						dataMap.put("POST", POST);
						dataMap.put("ROLENAME", ROLENAME);
						dataMap.put("POSTNAME", POSTNAME);
						dataMap.put("MODIFYDATETIME", MODIFYDATETIME);
						try{
							DBSql.update("INSERT INTO BO_EU_PAL_FILENODE6 (ID, NODEID, NODENAME, NODETYPE, PLID, PLNAME, NODECATEGORY, ITSYSVAL, ACTIVITYNUMBER, "
									+ "ACTIVITYDESC, ROLE, POST, ROLENAME, POSTNAME, MODIFYDATETIME)  VALUES(:uuId, :NODEID, :NODENAME, :NODETYPE, :PLID, :PLNAME, :NODECATEGORY, :ITSYSVAL, "
									+ ":ACTIVITYNUMBER, :ACTIVITYDESC, :ROLE, :POST, :ROLENAME, :POSTNAME, "
									+ ":MODIFYDATETIME)",dataMap);
						}catch(Exception e){
							BO bo = new BO();
							bo.set("PLID", FILEID);
							bo.set("PLNAME", PLNAME);
							bo.set("NODEID", NODEID);
							bo.set("NODENAME", NODENAME);
							bo.set("INFORMATION", e.getMessage());
							SDK.getBOAPI().createDataBO("BO_EU_NODESYN_EXCEPTION", bo, UserContext.fromUID("admin"));
							System.err.println("数据保存异常==========>"+e.getMessage()+"__活动描述："+ACTIVITYDESC);
						}
					}
				}
			}
		}
		//删除的节点
		if(null!=nodeIdList&&!nodeIdList.isEmpty()){
			// Any stored NODEID not extracted in this run is deleted. If a file's shapes could not
			// be read, its stored node IDs were collected above and are kept.
			for(String nodeIdOfList : nodeIdList){
				// This list lookup is linear, so the pass costs stored rows times extracted IDs;
				// for example, stored {A, B} with extracted {A} deletes only B.
				boolean nodeExit = fromNodeDataIDMaps.contains(nodeIdOfList);
				if(!nodeExit){
					// Each deletion needs a new map because every map is kept in delNodeDataMaps,
					// whose size is the logged delete count.
					dataMap = new HashMap();
					dataMap.put("NODEID", nodeIdOfList);
					// Deletion matches NODEID alone, so every row with that ID is removed whatever
					// its PLID; a stored ID that appears twice in the snapshot is visited and
					// counted twice.
					DBSql.update("DELETE FROM BO_EU_PAL_FILENODE6 WHERE NODEID=:NODEID", dataMap);
					delNodeDataMaps.add(dataMap);
				}
			}
		}
		SDK.getLogAPI().consoleInfo("新增节点"+newNodeDataMaps.size());
		SDK.getLogAPI().consoleInfo("修改节点"+oldNodeDataMaps.size());
		SDK.getLogAPI().consoleInfo("删除节点"+delNodeDataMaps.size());
		// Both values are in milliseconds: the end time is printed as a raw epoch value, and the
		// run time is the difference from startTime.
		long endTime = System.currentTimeMillis();
		SDK.getLogAPI().consoleInfo("结束时间"+endTime);
		SDK.getLogAPI().consoleInfo("运行时间"+(endTime-startTime));
	}
}

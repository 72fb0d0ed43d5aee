/*
 * Rebuilds the node report table from a process repository, run as a scheduled Quartz job.
 * syncNodeData clears the table, loads the files under five categories of one asset library, and
 * keeps only one chosen file. From that file it takes the approval and service nodes of EPC or
 * flowchart models and reads their IT system, activity number, description, role and post
 * attributes. Post values come from the role files linked to the file, and each node then becomes
 * a new row or a modified-node record. Table node IDs not seen in this run are gathered as
 * deletions, and the counts and run time are logged.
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
 * Quartz will not start a second run of this job while one is active, so two runs never clear and
 * refill the table at the same time.
 */
@DisallowConcurrentExecution
public class SyncData_job3 implements IJob {

	/**
	 * Entry point called by the scheduler; all work happens in syncNodeData.
	 */
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		// 流程数据同步
		syncNodeData();
	}

	/**
	 * Callers must accept that the table is emptied first; if a later step fails, rows are
	 * inserted only for nodes handled before the failure.
	 */
	public void syncNodeData() {

		// 清空数据表
		DBSql.update("DELETE FROM BO_EU_PAL_FILENODE6");

		// Reused slot that each branch below points at a new map, so maps already added to a list
		// are never changed afterwards.
		Map<String, Object> dataMap = new HashMap<String, Object>();
		
		// Every qualifying node ID seen in this run, used at the end to find table rows whose node
		// no longer exists.
		List<String> fromNodeDataIDMaps = new ArrayList<String>();		
		List<Map<String, ?>> oldNodeDataMaps = new ArrayList<Map<String, ?>>();		
		List<Map<String, ?>> newNodeDataMaps = new ArrayList<Map<String, ?>>();		
		List<Map<String, ?>> delNodeDataMaps = new ArrayList<Map<String, ?>>();

		// 资产库ID
		String wsId = "7d3ca852-a0bd-42e6-80b1-3dcea6f55083";

		// These category IDs are passed as the parent ID under which repository files are
		// collected.
		String process = "process";
		String org = "org";
		String data = "data";
		String itsystem = "itsystem";
		String control = "control";

		// 获取所有文件信息
		List<PALRepositoryModel> palProcessList = new ArrayList<PALRepositoryModel>();
		// Each list and set pair is handed to the cache call below, and the lists are later merged
		// and logged.
		Set<String> palProcessIds = new HashSet<String>();

		List<PALRepositoryModel> palOrgList = new ArrayList<PALRepositoryModel>();
		Set<String> palOrgIds = new HashSet<String>();

		List<PALRepositoryModel> palDataList = new ArrayList<PALRepositoryModel>();
		Set<String> palDataIds = new HashSet<String>();

		List<PALRepositoryModel> palItsystemList = new ArrayList<PALRepositoryModel>();
		Set<String> palItsystemIds = new HashSet<String>();

		List<PALRepositoryModel> palControlList = new ArrayList<PALRepositoryModel>();
		Set<String> palControlIds = new HashSet<String>();

		// One call per category, each given that category's own list and ID set to fill.
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, process, palProcessList, palProcessIds);
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, org, palOrgList, palOrgIds);
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, data, palDataList, palDataIds);
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, itsystem, palItsystemList, palItsystemIds);
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, control, palControlList, palControlIds);

		List<PALRepositoryModel> palTotalList = new ArrayList<PALRepositoryModel>();

		// Files are visited in category order: process, org, data, itsystem, control.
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

		// Start of the timed section; the difference with endTime is logged as run time.
		long startTime = System.currentTimeMillis();

		// 原主体表中的节点ID
		List<String> nodeIdList = DBSql.getList("SELECT NODEID FROM BO_EU_PAL_FILENODE6", String.class);

		// 循环所有文件
		for (PALRepositoryModel fileModel : palTotalList) {
			// 存放所有需要获取属性的节点实体
			List<Map<String, Object>> nodeElements = new ArrayList<Map<String, Object>>();

			// 建模方法ID
			String PLMETHODID = fileModel.getMethodId();
			String FILEID = fileModel.getId();
			String PLNAME = fileModel.getName();
			fileModel.getPlRid();

			// The file's modification time is copied unchanged into every row built from this
			// file.
			Timestamp MODIFYDATETIME = fileModel.getModifyDate();
			
            // Each file starts with an empty node list, so a file whose shapes cannot be read adds
            // no rows.
            nodeElements = new ArrayList<Map<String, Object>>();
			// 只处理指定的文件
			if ("7475bf99-9b75-4099-93c3-a3c1bc4fd19b".equals(FILEID)) {

				// Only these two modelling methods are read for shapes; files of any other method
				// keep an empty list and are skipped.
				if (PLMETHODID.equals("process.epc") || PLMETHODID.equals("process.flowchart")) {
					try {
						// On failure the error is logged by file name and the list stays empty, so
						// the file contributes nothing.
						nodeElements = CoeDesignerUtil.getShapeMessageJson4(FILEID);
					} catch (Exception e) {
						SDK.getLogAPI().consoleInfo("获取节点属性过程中，文件ID：" + PLNAME + "=======>获取节点形状属性异常");
					}
				}

				// 循环获取属性信息
				if (null != nodeElements && !nodeElements.isEmpty()) {
					for (Map<String, Object> nodeElement : nodeElements) {
						// 节点类别
						String NODETYPE = String.valueOf(nodeElement.get("type"));
						if (NODETYPE.equals("method_approval_node") || NODETYPE.equals("method_service_node") || NODETYPE.equals("method_approval_node3") || NODETYPE.equals("method_service_node4")) {
							// 节点编号ID
							String NODEID = String.valueOf(nodeElement.get("id"));
							// 节点名称
							String NODENAME = String.valueOf(nodeElement.get("name"));

							// 获取主体属性String,通过JSONArray
							JSONArray attributesArray = JSON.parseArray(String.valueOf(nodeElement.get("attributes")));
							
							// IT系统
							String ITSYSVAL = "";

							// 活动编号
							String ACTIVITYNUMBER = "";

							// 活动描述
							String ACTIVITYDESC = "";

							// 角色
							String ROLE = "";
							// Role and post fields default to empty strings, so a node without a
							// matching role is still stored with blanks.
							String ROLENAME = "";

							// 岗位
							String POST = "";
							String POSTNAME = "";

							// Attributes are scanned in their stored order, and a later entry with
							// the same key overwrites an earlier one.
							if (null != attributesArray && !attributesArray.isEmpty()) {
								for (Object attribute : attributesArray) {
									// 通过单个获取节点属性
									JSONObject attributeJO = JSON.parseObject(String.valueOf(attribute));
									// key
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

									// 角色为“文件发起单位审核人员”时处理，否则结束属性循环
									if (SHAPEATTRKEY.equals("role")) {

										// Only this exact role text leads to the linked-file
										// lookup; any other role value ends the attribute loop
										// through the break below.
										String nodeRoleText = attributeJO.getString("value");
										if ("文件发起单位审核人员".equals(nodeRoleText)) {
											ROLE = nodeRoleText;

											// 角色不为空
											if (null != ROLE && !ROLE.equals("")) {
												List<RowMap> roleFileRowMaps = new ArrayList<RowMap>();

												try {
													// The lookup is by the process file and attribute
													// 'role', not by node, so every node with this role
													// scans the same linked files.
													roleFileRowMaps = DBSql.getMaps(
															"SELECT RELATIONFILEID FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID=? AND ATTRID='role'",
															FILEID);
												} catch (Exception e) {
													SDK.getLogAPI().consoleInfo("获取流程节点角色属性关联文件时文件名称：" + PLNAME + "___文件ID："
															+ FILEID + "___节点ID：" + NODEID + "异常");
												}
												if (null != roleFileRowMaps && !roleFileRowMaps.isEmpty()) {
													// 循环获取角色文件中所有的节点
													for (RowMap roleFileRowMap : roleFileRowMaps) {
														String RELATIONFILEID = roleFileRowMap.getString("RELATIONFILEID");
														// A linked file whose shapes cannot be read is
														// skipped silently, leaving the list empty.
														List<Map<String, Object>> roleShapes = new ArrayList<Map<String, Object>>();
														try {
															roleShapes = CoeDesignerUtil.getShapeMessageJson4(RELATIONFILEID);
														} catch (Exception e) {
														}
														System.err.println("=========roleShapes========>" + roleShapes);

														// 循环角色节点形状
														if (null != roleShapes && !roleShapes.isEmpty()) {

															for (Map<String, Object> roleShape : roleShapes) {
																// 获取名称
																String roleFileNodeName = String.valueOf(roleShape.get("name"));

																// A role shape matches when its name appears
																// anywhere inside the node's role text, so several
																// shapes can match and the last one read wins.
																if (nodeRoleText.contains(roleFileNodeName)) {
																	// 获取节点属性
																	JSONArray roleShapeJA = null;
																	try {
																		roleShapeJA = JSONArray.parseArray(String.valueOf(roleShape.get("attributes")));
																	} catch (Exception e) {
																		SDK.getLogAPI().consoleInfo("获取角色节点形状属性jsonArray文件ID："
																				+ RELATIONFILEID + "异常");
																	}

																	if (null != roleShapeJA && !roleShapeJA.isEmpty()) {
																		for (Object roleShapeO : roleShapeJA) {
																			JSONObject roleShapeJO = JSON.parseObject(String.valueOf(roleShapeO));
																			String roleShapeKey = roleShapeJO.getString("key");
																			// post fills POST, while post_text fills both
																			// ROLENAME and POSTNAME with the same value.
																			if (roleShapeKey.equals("post")) {
																				POST = roleShapeJO.getString("value");
																				if ("示例集团流程制度类文件发布流程".equals(PLNAME)) {
																					System.err.println("POST=========>" + POST);
																				}
																			}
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
											} else {
												// Reads post and post_text straight from the node's
												// own attributes instead of a linked role file.
												for (Object attribute1 : attributesArray) {
													// 通过单个获取节点属性
													JSONObject attributeJO1 = JSON.parseObject(String.valueOf(attribute1));
													// key
													String SHAPEATTRKEY1 = attributeJO1.getString("key");

													if (SHAPEATTRKEY1.equals("post")) {
														POST = attributeJO1.getString("value");
													}
													if (SHAPEATTRKEY1.equals("post_text")) {
														POSTNAME = attributeJO1.getString("value");
													}
												}
											}
										} else {
											// Stops reading this node's attributes, so an IT
											// system, number or description listed after a
											// different role value is not picked up.
											break;
										}
									}
								}
							}

							// Recorded before the insert or update split, so a node whose insert
							// fails still counts as seen and is not marked for deletion.
							fromNodeDataIDMaps.add(NODEID);
							// 如果原主体表中包含这条信息,记录为修改节点，不包含直接添加
							if (nodeIdList.contains(NODEID)) {
								// Known nodes are collected with a fresh update time and counted
								// in the log below.
								dataMap = new HashMap<String, Object>();

								Date nowDateJ = new Date(System.currentTimeMillis());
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
								oldNodeDataMaps.add(dataMap);
							} else {
								// Unknown nodes are inserted right away, one statement per node.
								dataMap = new HashMap<String, Object>();

								// The primary key comes from the platform's @uuid() rule script
								// and is bound as :uuId.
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
								dataMap.put("ACTIVITYDESC", ACTIVITYDESC);
								dataMap.put("ROLE", ROLE);
								dataMap.put("POST", POST);
								dataMap.put("ROLENAME", ROLENAME);
								dataMap.put("POSTNAME", POSTNAME);
								dataMap.put("MODIFYDATETIME", MODIFYDATETIME);
								try {

									// Each named parameter in the statement is bound from the
									// dataMap key of the same name, so a renamed key must be
									// renamed here too.
									DBSql.update(
											"INSERT INTO BO_EU_PAL_FILENODE6 (ID, NODEID, NODENAME, NODETYPE, PLID, PLNAME, NODECATEGORY, ITSYSVAL, ACTIVITYNUMBER, ACTIVITYDESC, ROLE, POST, ROLENAME, POSTNAME, MODIFYDATETIME) "
													+ " VALUES(:uuId, :NODEID, :NODENAME, :NODETYPE, :PLID, :PLNAME, :NODECATEGORY, :ITSYSVAL, :ACTIVITYNUMBER, :ACTIVITYDESC, :ROLE, :POST, :ROLENAME, :POSTNAME, :MODIFYDATETIME)",
											dataMap);
								} catch (Exception e) {
									// A failed insert is recorded in the exception table as user
									// admin with the file, node and error message, and the loop
									// goes on to the next node.
									BO bo = new BO();
									bo.set("PLID", FILEID);
									bo.set("PLNAME", PLNAME);
									bo.set("NODEID", NODEID);
									bo.set("NODENAME", NODENAME);
									bo.set("INFORMATION", e.getMessage());
									SDK.getBOAPI().createDataBO("BO_EU_NODESYN_EXCEPTION", bo,
											UserContext.fromUID("admin"));
									System.err.println("数据保存异常==========>" + e.getMessage() + "__活动描述：" + ACTIVITYDESC);
								}
							}
						}
					}
				}
			}
		}
		
		// A table node ID missing from this run's seen list is collected as a deleted node; for
		// example, if the table held A and B and only A was seen, B is collected.
		if(null != nodeIdList && !nodeIdList.isEmpty()) {
			for(String nodeIdOfList : nodeIdList) {
				if(!fromNodeDataIDMaps.contains(nodeIdOfList)) {
					dataMap = new HashMap<String, Object>();
					dataMap.put("NODEID", nodeIdOfList);
					delNodeDataMaps.add(dataMap);
				}
			}
		}
		
		// newNodeDataMaps is logged as the count of added nodes.
		SDK.getLogAPI().consoleInfo("新增节点" + newNodeDataMaps.size());
		SDK.getLogAPI().consoleInfo("修改节点" + oldNodeDataMaps.size());
		SDK.getLogAPI().consoleInfo("删除节点" + delNodeDataMaps.size());

		// Closes the timed section; the gap from startTime, in milliseconds, is logged as the run
		// time.
		long endTime = System.currentTimeMillis();
		SDK.getLogAPI().consoleInfo("结束时间" + endTime);

		SDK.getLogAPI().consoleInfo("运行时间" + (endTime - startTime));
		
	}
}

/*
 * Mirrors selected shape nodes of repository model files into the BO_EU_PAL_FILENODE6 table on a
 * schedule. It gathers the models under five top-level categories of one workspace and reads
 * shapes only from EPC and flowchart files. From those it keeps approval and service nodes and
 * pulls IT system, activity number, description, role and post values from each shape's attribute
 * list, resolving post through linked role files when a role is set. Each kept node is updated if
 * its ID is already stored for that file and inserted otherwise, and failed writes are logged to
 * an exception table that each run first empties. Stored node IDs not produced in the run are then
 * deleted.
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
 * Quartz will not start a second run while one is active, so the clear, upsert and delete steps of
 * two runs never interleave.
 */
@DisallowConcurrentExecution // 禁止并发执行
public class SyncData_job4 implements IJob {

	/**
	 * Scheduler entry point; the context is not read and all work happens in syncNodeData.
	 */
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		// 同步节点数据
		syncNodeData();
	}

	/**
	 * The order of steps matters: nodeIdList is read before any insert, so nodes inserted in this
	 * run are never candidates for the final deletion pass of the same run.
	 */
	public void syncNodeData() {

		// 清空异常节点表
		DBSql.update("DELETE FROM BO_EU_NODESYN_EXCEPTION");

		// 数据动态map
		HashMap<String, Object> dataMap = new HashMap<String, Object>();

		// 存储流程中所有节点的ID
		ArrayList<String> fromNodeDataIDMaps = new ArrayList<String>();
		// 存储流程中所有节点数据
		ArrayList<Map<String, ?>> oldNodeDataMaps = new ArrayList<Map<String, ?>>();
		ArrayList<Map<String, ?>> newNodeDataMaps = new ArrayList<Map<String, ?>>();
		// Gets one map per deleted NODEID, and its size is logged at the end as the delete count.
		ArrayList<Map<String, ?>> delNodeDataMaps = new ArrayList<Map<String, ?>>();

		// 资产库ID
		String wsId = "7d3ca852-a0bd-42e6-80b1-3dcea6f55083";
		// process
		String process = "process";
		// org
		String org = "org";
		// data
		String data = "data";
		// itsystem
		String itsystem = "itsystem";
		// control
		String control = "control";

		// 获取该章节下所有子节点元素模型列表
		List<PALRepositoryModel> palProcessList = new ArrayList<PALRepositoryModel>();
		// Each list and set pair is passed to the same cache call below; only the lists are read
		// later in this method.
		Set<String> palProcessIds = new HashSet<String>();
		List<PALRepositoryModel> palOrgList = new ArrayList<PALRepositoryModel>();
		Set<String> palOrgIds = new HashSet<String>();
		List<PALRepositoryModel> palDataList = new ArrayList<PALRepositoryModel>();
		Set<String> palDataIds = new HashSet<String>();
		List<PALRepositoryModel> palItsystemList = new ArrayList<PALRepositoryModel>();
		Set<String> palItsystemIds = new HashSet<String>();
		List<PALRepositoryModel> palControlList = new ArrayList<PALRepositoryModel>();
		Set<String> palControlIds = new HashSet<String>();

		// 获取process下文件
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, process, palProcessList, palProcessIds);
		// 获取org下文件
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, org, palOrgList, palOrgIds);
		// 获取data下文件
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, data, palDataList, palDataIds);
		// 获取itsystem下文件
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, itsystem, palItsystemList, palItsystemIds);
		// 获取control下文件
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, control, palControlList, palControlIds);

		// Files are walked in category order: process, org, data, itsystem, control.
		List<PALRepositoryModel> palTotalList = new ArrayList<PALRepositoryModel>();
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

		// Taken after model collection, so the runtime logged at the end leaves out the cache
		// lookups.
		long startTime = System.currentTimeMillis(); // 获取开始时间

		// 获取现有节点ID列表
		List<String> nodeIdList = DBSql.getList("SELECT NODEID FROM BO_EU_PAL_FILENODE6", String.class);

		for (PALRepositoryModel fileModel : palTotalList) {
			List<Map<String, Object>> nodeElements = new ArrayList<Map<String, Object>>();

			// 获取流程文件分类、ID、名称、最新修改时间
			String PLMETHODID = fileModel.getMethodId();
			String FILEID = fileModel.getId();
			String PLNAME = fileModel.getName();
			// 文件最新更改时间
			Timestamp MODIFYDATETIME = fileModel.getModifyDate();

			nodeElements = new ArrayList<Map<String, Object>>();
			// 当前文件已存储的节点ID
			List<String> fileNodeIdList = new ArrayList<String>();
			// The stored IDs for this PLID decide update versus insert, and they are also what
			// gets shielded from deletion if shape loading fails.
			for (RowMap fileNodeRow : DBSql.getMaps("SELECT NODEID FROM BO_EU_PAL_FILENODE6 WHERE PLID=?", FILEID)) {
				fileNodeIdList.add(fileNodeRow.getString("NODEID"));
			}
			// Files with any other method ID leave nodeElements empty, so they add no IDs and
			// their stored nodes are deleted later unless another file in the run yields the same
			// IDs.
			if (PLMETHODID.equals("process.epc") || PLMETHODID.equals("process.flowchart")) {
				try {
					// 获取流程节点图形JDON
					nodeElements = CoeDesignerUtil.getShapeMessageJson4(FILEID);
				} catch (Exception e) {
					// On failure the file contributes no nodes, and the nodes stored for it are
					// kept out of the deletion pass.
					fromNodeDataIDMaps.addAll(fileNodeIdList);
					SDK.getLogAPI().consoleInfo("获取节点属性过程中，文件ID：" + PLNAME + "=======>" + "获取节点形状属性异常");
				}
			}

			if (null != nodeElements && !nodeElements.isEmpty()) {
				// 遍历流程节点图形JDON
				for (Map<String, Object> nodeElement : nodeElements) {
					// 流程节点类型
					String NODETYPE = String.valueOf(nodeElement.get("type"));
					// 只处理审批节点和服务节点
					if (!NODETYPE.equals("method_approval_node") && !NODETYPE.equals("method_service_node")
							&& !NODETYPE.equals("method_approval_node3") && !NODETYPE.equals("method_service_node4")) {
						// Only these four exact type strings pass; for example
						// "method_approval_node2" is skipped. A skipped node is not recorded as
						// seen, so a stored row whose shape changed to another type is deleted at
						// the end.
						continue;
					}

					// 流程节点ID
					String NODEID = String.valueOf(nodeElement.get("id"));
					// 流程节点名称
					String NODENAME = String.valueOf(nodeElement.get("name"));

					// 获取节点属性
					JSONArray attributesArray = JSON.parseArray(String.valueOf(nodeElement.get("attributes")));

					// 节点IT系统
					String ITSYSVAL = "";
					// 活动编号
					String ACTIVITYNUMBER = "";
					// 活动描述
					String ACTIVITYDESC = "";
					// 流程中角色id
					String ROLE = "";
					// 流程角色岗位节点文件中角色名称
					String ROLENAME = "";
					// 岗位ID
					String POST = "";
					// 岗位名称
					String POSTNAME = "";

					// All seven values default to "" and keep it when no attribute with that key
					// exists; when a key repeats, the last one in the array wins.
					if (null != attributesArray && !attributesArray.isEmpty()) {
						// 遍历属性数组
						for (Object attribute : attributesArray) {
							// 类型转换
							JSONObject attributeJO = JSON.parseObject(String.valueOf(attribute));
							// 获取形状属性关键字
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

							if (SHAPEATTRKEY.equals("role")) {
								// 获取节点角色信息
								String nodeRoleText = attributeJO.getString("value");
								ROLE = nodeRoleText;

								// With an empty role, post and post_text come straight from this
								// node's own attributes, and continue moves to the next attribute
								// of the outer loop, so the role-file lookup is skipped but later
								// keys such as activity_number are still read.
								if (null == ROLE || ROLE.equals("")) {
									for (Object attribute1 : attributesArray) {
										// 类型转换
										JSONObject attributeJO1 = JSON.parseObject(String.valueOf(attribute1));
										// 获取形状属性关键字
										String SHAPEATTRKEY1 = attributeJO1.getString("key");

										if (SHAPEATTRKEY1.equals("post")) {
											POST = attributeJO1.getString("value");
										}

										if (SHAPEATTRKEY1.equals("post_text")) {
											POSTNAME = attributeJO1.getString("value");
										}

									}
									continue;
								}

								// 角色定义文件集合
								List<RowMap> roleFileRowMaps = new ArrayList<RowMap>();
								// The link query filters only by file and the 'role' attribute,
								// not by node, so every role-bearing node in a file walks all role
								// files linked to that file; if the query throws, the list stays
								// empty and POST and POSTNAME stay "".
								try {
									// 获取流程节点关联角色定义文件
									roleFileRowMaps = DBSql.getMaps("SELECT RELATIONFILEID FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID=? AND ATTRID='role'", FILEID);
								} catch (Exception e) {
									SDK.getLogAPI().consoleInfo("获取流程节点角色属性关联文件时文件名称：" + PLNAME + "___" + "文件ID：" + FILEID + "___"
											+ "节点ID：" + NODEID + "异常");
								}

								if (null != roleFileRowMaps && !roleFileRowMaps.isEmpty()) {
									for (RowMap roleFileRowMap : roleFileRowMaps) {
										// 获取流程节点角色文件ID
										String RELATIONFILEID = roleFileRowMap.getString("RELATIONFILEID");

										// 获取角色文件中所有节点模型
										List<Map<String, Object>> roleShapes = new ArrayList<Map<String, Object>>();
										try {
											// A role file whose shapes cannot be loaded is passed
											// over without a log entry.
											roleShapes = CoeDesignerUtil.getShapeMessageJson4(RELATIONFILEID);
										} catch (Exception e) {
										}

										if (null != roleShapes && !roleShapes.isEmpty()) {
											// 遍历节点
											for (Map<String, Object> roleShape : roleShapes) {
												// 角色节点名称
												String roleFileNodeName = String.valueOf(roleShape.get("name"));
												// 如果角色文档节点名称包含在流程节点角色名称中则进入，否则略过
												if (nodeRoleText.contains(roleFileNodeName)) {
													// 获取角色节点形状属性数组
													JSONArray roleShapeJA = null;
													try {
														roleShapeJA = JSONArray.parseArray(String.valueOf(roleShape.get("attributes")));
													} catch (Exception e) {
														SDK.getLogAPI().consoleInfo("获取角色节点形状属性jsonArray文件ID：" + RELATIONFILEID + "异常");
													}
													
													if (null != roleShapeJA && !roleShapeJA.isEmpty()) {
														for (Object roleShapeO : roleShapeJA) {
															JSONObject roleShapeJO = JSON.parseObject(String.valueOf(roleShapeO));
															String roleShapeKey = roleShapeJO.getString("key");

															// 获取岗位ID
															if (roleShapeKey.equals("post")) {
																// Each match overwrites earlier values; post_text
																// fills both ROLENAME and POSTNAME with the same
																// value, while ROLE keeps the node's raw role text.
																POST = roleShapeJO.getString("value");
															}
															// 获取岗位名称
															if (roleShapeKey.equals("post_text")) {
																// 获取角色名称
																ROLENAME = roleShapeJO.getString("value");
																// 岗位名称赋值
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
					// 记录本次同步到的节点ID
					fromNodeDataIDMaps.add(NODEID);

					// Matching is by NODEID against the IDs stored for this file, so a node ID
					// stored only under another file takes the insert path.
					if (fileNodeIdList.contains(NODEID)) {
						// 更新现有节点（属性可能发生变化）
						dataMap = new HashMap<String, Object>();
						
						// 获取现在的时间
						Date nowDateJ = new Date(System.currentTimeMillis());
						Timestamp nowDateTime = new Timestamp(nowDateJ.getTime());
						// UPDATEDATE is written only on this update path; the insert below has no
						// UPDATEDATE column.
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
						try {
							// The update is keyed on both PLID and NODEID, so only this file's row
							// for the node changes.
							DBSql.update(
									"UPDATE BO_EU_PAL_FILENODE6 SET NODENAME=:NODENAME, NODETYPE=:NODETYPE, PLNAME=:PLNAME, NODECATEGORY=:NODECATEGORY, ITSYSVAL=:ITSYSVAL,  ACTIVITYNUMBER=:ACTIVITYNUMBER, ACTIVITYDESC=:ACTIVITYDESC, ROLE=:ROLE, POST=:POST, ROLENAME=:ROLENAME, POSTNAME=:POSTNAME, MODIFYDATETIME=:MODIFYDATETIME, UPDATEDATE=:UPDATEDATE  WHERE PLID=:PLID AND NODEID=:NODEID",
									dataMap);
						} catch (Exception e) {
							// 新增异常记录信息
							BO bo = new BO();
							bo.set("PLID", FILEID);
							bo.set("PLNAME", PLNAME);
							bo.set("NODEID", NODEID);
							bo.set("NODENAME", NODENAME);
							bo.set("INFORMATION", e.getMessage());
							// A failed write becomes a row in the exception table under the admin
							// user context, holding the exception message, and the loop goes on to
							// the next node.
							SDK.getBOAPI().createDataBO("BO_EU_NODESYN_EXCEPTION", bo, UserContext.fromUID("admin"));
							System.err.println("数据保存异常==========>" + e.getMessage() + "__活动描述：" + ACTIVITYDESC);
						}
					} else {
						// 新增数据节点
						dataMap = new HashMap<String, Object>();
						// Each new row gets a fresh ID from the rule API's @uuid() script.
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
							// Fifteen columns are set here; MODIFYDATETIME carries the file's
							// modify date, not the time of the sync.
							DBSql.update(
									"INSERT INTO BO_EU_PAL_FILENODE6 (ID, NODEID, NODENAME, NODETYPE, PLID, PLNAME, NODECATEGORY, ITSYSVAL, ACTIVITYNUMBER, ACTIVITYDESC, ROLE, POST, ROLENAME, POSTNAME, MODIFYDATETIME)  VALUES(:uuId, :NODEID, :NODENAME, :NODETYPE, :PLID, :PLNAME, :NODECATEGORY, :ITSYSVAL, :ACTIVITYNUMBER, :ACTIVITYDESC, :ROLE, :POST, :ROLENAME, :POSTNAME, :MODIFYDATETIME)",
									dataMap);
						} catch (Exception e) {
							// 新增异常记录信息
							BO bo = new BO();
							bo.set("PLID", FILEID);
							bo.set("PLNAME", PLNAME);
							bo.set("NODEID", NODEID);
							bo.set("NODENAME", NODENAME);
							bo.set("INFORMATION", e.getMessage());
							SDK.getBOAPI().createDataBO("BO_EU_NODESYN_EXCEPTION", bo, UserContext.fromUID("admin"));
							System.err.println("数据保存异常==========>" + e.getMessage() + "__活动描述：" + ACTIVITYDESC);
						}
					}

				}
			}
		}

		// nodeIdList is the snapshot taken before the file loop, so it covers rows that existed
		// when the run started.
		if (null != nodeIdList && !nodeIdList.isEmpty()) {
			for (String nodeIdOfList : nodeIdList) {
				// A stored node is deleted only when no file in this run produced its ID; if a
				// file's shapes failed to load, its stored node IDs are collected and kept.
				if (!fromNodeDataIDMaps.contains(nodeIdOfList)) {
					// 删除节点ID
					dataMap = new HashMap<String, Object>();
					dataMap.put("NODEID", nodeIdOfList);
					// Deletion matches NODEID alone across every PLID, so if one ID is stored
					// under several files, all of those rows are removed together.
					DBSql.update("DELETE FROM BO_EU_PAL_FILENODE6 WHERE NODEID=:NODEID", dataMap);
					// A node ID that appears in nodeIdList more than once is deleted and counted
					// once per appearance.
					delNodeDataMaps.add(dataMap);
				}
			}
		}

		// 新增数据
		SDK.getLogAPI().consoleInfo("新增节点" + newNodeDataMaps.size());
		// 修改节点
		SDK.getLogAPI().consoleInfo("修改节点" + oldNodeDataMaps.size());
		// 删除节点
		SDK.getLogAPI().consoleInfo("删除节点" + delNodeDataMaps.size());

		long endTime = System.currentTimeMillis(); // 获取结束时间
		SDK.getLogAPI().consoleInfo("结束时间" + endTime);
		// Elapsed milliseconds from the end of model collection to here, covering the node loop
		// and the deletion pass.
		SDK.getLogAPI().consoleInfo("运行时间" + (endTime - startTime)); // 输出程序运行时间
	}

}

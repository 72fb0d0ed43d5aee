/*
 * Runs as a scheduled job that copies approval and service activity nodes from the process models
 * of one fixed workspace into table BO_EU_PAL_FILENODE6. For each EPC or flowchart model it reads
 * the shapes and picks out each node's IT system, activity number, description, role and post
 * attributes, resolving the post through linked role files when a role is set. It then updates the
 * row keyed by model ID and node ID, or inserts a new row, and records any failed write as a row
 * in BO_EU_NODESYN_EXCEPTION. At the end it collects stored node IDs that appeared in no model and
 * logs counts and elapsed time.
 */
package com.jalmevik.user.apps.app.reportform.job;

import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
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
import java.util.List;
import java.util.Map;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz will not start a second run of this job while one with the same job key is still running,
 * so two syncs do not write the table at once.
 */
@DisallowConcurrentExecution
public class SyncData_job implements IJob  {

	@Override
	public void execute(JobExecutionContext ctx) throws JobExecutionException {
		syncNodeData();
	}
	
	public void syncNodeData() {
		Map<String,Object> dataMap = new HashMap<String,Object>();
		// Holds every node ID synced in this run, across all files; it is compared with the stored
		// IDs after the loop.
		ArrayList<String> fromNodeDataIDMaps = new ArrayList<String>();
		ArrayList<Map<String, ?>> oldNodeDataMaps = new ArrayList<>();
		ArrayList<Map<String, ?>> newNodeDataMaps = new ArrayList<>();
		ArrayList<Map<String, ?>> delNodeDataMaps = new ArrayList<>();
		String wsId = "7d3ca852-a0bd-42e6-80b1-3dcea6f55083";
		List<PALRepositoryModel> palRepositoryModels = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getAllCoeProcessLevelByWsId(wsId);
		// The timer starts after the workspace models are loaded, so the logged run time excludes
		// that query.
		long startTime = System.currentTimeMillis();
		// This snapshot of stored node IDs is read once before the loop, and rows inserted during
		// the run are not added to it.
		List<String> nodeIdList = DBSql.getList("SELECT NODEID FROM BO_EU_PAL_FILENODE6",String.class);
		List<String> nodeIdList_PLID = DBSql.getList("SELECT PLID FROM BO_EU_PAL_FILENODE6",String.class);
		for(PALRepositoryModel fileModel : palRepositoryModels) {
			List<Map<String, Object>> nodeElements = new ArrayList<Map<String, Object>>();
			String PLMETHODID = fileModel.getMethodId();
			String FILEID = fileModel.getId();
			String PLNAME = fileModel.getName();
			Timestamp MODIFYDATETIME = fileModel.getModifyDate();
            nodeElements = new ArrayList<Map<String, Object>>();
            // Models with any other method ID keep the empty list from the line above and
            // contribute no nodes.
            if(PLMETHODID.equals("process.epc")||PLMETHODID.equals("process.flowchart")) {
            	try {
            		nodeElements= CoeDesignerUtil.getShapeMessageJson4(FILEID);
				} catch (Exception e) {
					// When shape loading fails, the assignment never happens, so the file is
					// logged by name and skipped with an empty node list.
					SDK.getLogAPI().consoleInfo("获取节点属性过程中，文件ID："+PLNAME+"=======>"+"获取节点形状属性异常");
				}
            }
        	if(null!=nodeElements&&!nodeElements.isEmpty()) {
	        	for(Map<String, Object> nodeElement:nodeElements) {
	        		String NODETYPE = String.valueOf(nodeElement.get("type"));
				    // Shapes of any other type are ignored and are not added to the seen-ID list.
				    if (NODETYPE.equals("method_approval_node") ||//审批活动节点（旧）
							NODETYPE.equals("method_service_node")||//服务活动节点（旧）
							NODETYPE.equals("method_approval_node3") ||//审批活动节点（新）
							NODETYPE.equals("method_service_node4") ) {//服务活动节点（新）
				    	String NODEID = String.valueOf(nodeElement.get("id"));
				    	String NODENAME = String.valueOf(nodeElement.get("name"));
				    	// Attributes arrive as a JSON array of objects with "key" and "value",
				    	// which are read by key below.
				    	JSONArray attributesArray = JSON.parseArray(String.valueOf(nodeElement.get("attributes")));
				    	// These fields stay empty strings unless a matching key is found; a
				    	// matching key with no value sets them to null.
				    	String ITSYSVAL = "";
				    	String ACTIVITYNUMBER = "";
				    	String ACTIVITYDESC = "";
				    	String ROLE = "";
				    	String ROLENAME = "";
				    	String POST = "";
				    	String POSTNAME = "";
				    	if(null!=attributesArray&&!attributesArray.isEmpty()) {
				    		for(Object attribute:attributesArray) {
				    			JSONObject attributeJO = JSON.parseObject(String.valueOf(attribute));
				    			String SHAPEATTRKEY = attributeJO.getString("key");
				    			if(SHAPEATTRKEY.equals("information_systems")) {
				    				ITSYSVAL=attributeJO.getString("value");
				    			}
				    			if(SHAPEATTRKEY.equals("activity_number")) {
				    				ACTIVITYNUMBER = attributeJO.getString("value");
				    			}
				    			if(SHAPEATTRKEY.equals("activity_description")) {
				    				ACTIVITYDESC = attributeJO.getString("value");
				    			}
				    			if(SHAPEATTRKEY.equals("role")) {
				    				String nodeRoleText = attributeJO.getString("value");
				    				ROLE=nodeRoleText;
				    				// A role attribute that is missing a value or is blank falls
				    				// back to the post and post_text attributes on the node
				    				// itself.
				    				if(null==ROLE||ROLE.equals("")) {
				    					// no role: take the post directly from the node's own attributes
				    					for(Object attribute1:attributesArray) {
						    				JSONObject attributeJO1 = JSON.parseObject(String.valueOf(attribute1));
						    				String SHAPEATTRKEY1 = attributeJO1.getString("key");
						    				if(SHAPEATTRKEY1.equals("post")) {
						    					POST = attributeJO1.getString("value");
						    				}
						    				if(SHAPEATTRKEY1.equals("post_text")) {
						    					POSTNAME = attributeJO1.getString("value");
						    				}
						    			}
				    				}else {
				    					// role set: resolve the post from the shapes of the related role files
				    					List<RowMap> roleFileRowMaps = new ArrayList<>();
				    					try {
				    						// The lookup filters only by file and attribute, so
				    						// every role-bearing node in a file scans all role
				    						// files linked to that file.
				    						roleFileRowMaps = DBSql.getMaps("SELECT RELATIONFILEID FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID=? AND ATTRID='role'", FILEID);
										} catch (Exception e) {
											SDK.getLogAPI().consoleInfo("获取流程节点角色属性关联文件时文件名称："+PLNAME+"___文件ID："+FILEID+"___节点ID："+NODEID+"异常");
										}
				    					if(null!=roleFileRowMaps&&!roleFileRowMaps.isEmpty()) {
				    						for(RowMap roleFileRowMap:roleFileRowMaps) {
				    							String RELATIONFILEID = roleFileRowMap.getString("RELATIONFILEID");
				    							List<Map<String, Object>> roleShapes = new ArrayList<Map<String, Object>>();
				    							try {
				    								// A failure here leaves the empty list, so that
				    								// related file adds nothing and no log line is
				    								// written.
				    								roleShapes = CoeDesignerUtil.getShapeMessageJson4(RELATIONFILEID);
												} catch (Exception e) {
												}
				    							if(null!=roleShapes&&!roleShapes.isEmpty()) {
				    								for(Map<String, Object> roleShape:roleShapes) {
				    									String roleFileNodeName = String.valueOf(roleShape.get("name"));
				    									// The match is a substring test, so a role text of
				    									// "A,B" matches shapes named "A" and "B", and each
				    									// match is read in turn.
				    									if(nodeRoleText.contains(roleFileNodeName)) {
				    										JSONArray roleShapeJA = null;
				    										try {
				    											roleShapeJA = JSONArray.parseArray(String.valueOf(roleShape.get("attributes")));
															} catch (Exception e) {
																SDK.getLogAPI().consoleInfo("获取角色节点形状属性jsonArray文件ID："+RELATIONFILEID+"异常");
															}
				    										if(null!=roleShapeJA&&!roleShapeJA.isEmpty()) {
				    											for(Object roleShapeO:roleShapeJA) {
				    												JSONObject roleShapeJO = JSON.parseObject(String.valueOf(roleShapeO));
				    												String roleShapeKey = roleShapeJO.getString("key");
				    												// ROLENAME and POSTNAME both take post_text, and
				    												// when several role shapes match, the last one read
				    												// overwrites POST and the names.
				    												if(roleShapeKey.equals("post")) {
				    													POST = roleShapeJO.getString("value");
				    												}
				    												if(roleShapeKey.equals("post_text")) {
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
				    	// The ID is recorded before the write, so a node whose save fails still
				    	// counts as present for the removal check.
				    	fromNodeDataIDMaps.add(NODEID);
				    	// A node counts as stored only when a row with both this NODEID and this
				    	// file's ID exists; otherwise it is inserted.
				    	List<RowMap> storedNodeRows = nodeIdList.contains(NODEID) ? DBSql.getMaps("SELECT NODEID FROM BO_EU_PAL_FILENODE6 WHERE PLID=? AND NODEID=?", FILEID, NODEID) : null;
				    	// The node ID comes from the snapshot, which is not updated during the
				    	// run, so a node ID new to the table that appears twice is inserted twice.
				    	if(null!=storedNodeRows&&!storedNodeRows.isEmpty()) {
				    		dataMap = new HashMap<>();
				    		// The update timestamp is the current time in milliseconds; insert
				    		// rows do not set UPDATEDATE.
				    		Date nowDateJ = new Date(System.currentTimeMillis());
							Timestamp nowDateTime = new Timestamp(nowDateJ.getTime());
							dataMap.put("UPDATEDATE",nowDateTime);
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
								// Named placeholders bind by map key, so each ":NAME" in the
								// statement needs a matching dataMap entry with the same spelling
								// and case.
								DBSql.update("UPDATE BO_EU_PAL_FILENODE6 SET NODENAME=:NODENAME, NODETYPE=:NODETYPE, PLNAME=:PLNAME, NODECATEGORY=:NODECATEGORY, ITSYSVAL=:ITSYSVAL,  ACTIVITYNUMBER=:ACTIVITYNUMBER, ACTIVITYDESC=:ACTIVITYDESC, ROLE=:ROLE, POST=:POST, ROLENAME=:ROLENAME, POSTNAME=:POSTNAME, MODIFYDATETIME=:MODIFYDATETIME, UPDATEDATE=:UPDATEDATE  WHERE PLID=:PLID AND NODEID=:NODEID", dataMap);
							} catch (Exception e) {
								BO bo = new BO();
								bo.set("PLID", FILEID);
								bo.set("PLNAME", PLNAME);
								bo.set("NODEID", NODEID);
								bo.set("NODENAME", NODENAME);
								bo.set("INFORMATION", e.getMessage());
								// The failed node is saved as a business-object row created under
								// the admin user, with the exception message in INFORMATION.
								SDK.getBOAPI().createDataBO("BO_EU_NODESYN_EXCEPTION", bo, UserContext.fromUID("admin"));
								System.err.println("数据保存异常==========>"+e.getMessage()+"__活动描述："+ACTIVITYDESC);
								continue;
							}
				    	}else {
				    		dataMap = new HashMap<>();
				    		// A fresh ID comes from the platform's @uuid() rule script for each
				    		// inserted row.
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
								// The insert binds ":uuId" from the lower-case "uuId" key put
								// above.
								DBSql.update("INSERT INTO BO_EU_PAL_FILENODE6 (ID, NODEID, NODENAME, NODETYPE, PLID, PLNAME, NODECATEGORY, ITSYSVAL, ACTIVITYNUMBER, ACTIVITYDESC, ROLE, POST, ROLENAME, POSTNAME, MODIFYDATETIME)  VALUES(:uuId, :NODEID, :NODENAME, :NODETYPE, :PLID, :PLNAME, :NODECATEGORY, :ITSYSVAL, :ACTIVITYNUMBER, :ACTIVITYDESC, :ROLE, :POST, :ROLENAME, :POSTNAME, :MODIFYDATETIME)", dataMap);
							} catch (Exception e) {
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
		}
		// collect stored nodes that no longer appear in any process file
		if(null!=nodeIdList&&!nodeIdList.isEmpty()) {
			for(String nodeIdOfList:nodeIdList) {
				// The seen list ignores file IDs, so a stored node is collected only when its ID
				// appeared in no file this run. For example, a node stored under file A that now
				// exists only in file B is not collected.
				if(!fromNodeDataIDMaps.contains(nodeIdOfList)) {
					dataMap = new HashMap<>();
					dataMap.put("NODEID", nodeIdOfList);
					delNodeDataMaps.add(dataMap);
				}
			}
		}
		// Each count is logged on its own console line, in the order new, changed, removed.
		SDK.getLogAPI().consoleInfo("新增节点"+newNodeDataMaps.size());
		SDK.getLogAPI().consoleInfo("修改节点"+oldNodeDataMaps.size());
		SDK.getLogAPI().consoleInfo("删除节点"+delNodeDataMaps.size());
		// The end time is logged in epoch milliseconds, and the run time is its difference from
		// startTime, also in milliseconds.
		long endTime = System.currentTimeMillis();
		SDK.getLogAPI().consoleInfo("结束时间"+endTime);
		SDK.getLogAPI().consoleInfo("运行时间"+(endTime-startTime));
	}

}

/*
 * Copies the approval and service nodes of the process diagrams in one PAL workspace into the
 * table BO_EU_PAL_FILENODE6 as a scheduled job. syncNodeData gathers the files under five root
 * categories and reads the shapes of EPC and flowchart files. For each kept node it pulls the
 * information-system, activity and role attributes, resolving posts through the role files linked
 * to the diagram. A node becomes an update row when its ID is already stored for the same file,
 * and an insert row otherwise; stored node IDs not seen during the scan become delete rows. The
 * lists are written as batches in the order update, insert, delete, and the counts and run time
 * are logged.
 */
package com.jalmevik.user.apps.yili.reportform.job;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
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

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz does not run this job detail concurrently, so an overlapping trigger waits instead of
 * scanning and writing the table at the same time.
 */
@DisallowConcurrentExecution
public class SyncData_job3 implements IJob {
	
	/**
	 * Called by the scheduler; the context is not used and all work happens in syncNodeData.
	 */
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		 syncNodeData();
	 }
	
	/**
	 * Works in phases: build rows while scanning, derive deletions from a snapshot of the table,
	 * then write batches, so nothing is written until the whole scan has finished.
	 */
	public void syncNodeData(){
		 
		Map<String,Object> dataMap = new HashMap<>();
		//收集文件中出现的节点ID
		ArrayList<String> fromNodeDataIDMaps = new ArrayList<String>();
		//接收全量PAL列表
		List<PALRepositoryModel> palTotalList = new ArrayList<PALRepositoryModel>();
		// 资产库ID：五个根目录（process、org、data、itsystem、control）下的全部文件
		String wsId = "7d3ca852-a0bd-42e6-80b1-3dcea6f55083";
		// Each call appends the children of one root category to palTotalList, so after the loop
		// it holds the files of all five roots; each call gets its own empty HashSet.
		for (String category : new String[]{"process", "org", "data", "itsystem", "control"}) {
			PALRepositoryCache.getAllChildrenModelsByPid(wsId, category, palTotalList, new HashSet<String>());
		}
		//需要修改的节点列表
		ArrayList<Map<String,?>> oldNodeDataMaps = new ArrayList<Map<String,?>>();
		//新增新节点列表
		ArrayList<Map<String,?>> newNodeDataMaps = new ArrayList<Map<String,?>>();
		//删除节点
		ArrayList<Map<String,?>> delNodeDataMaps = new ArrayList<Map<String,?>>();
		
		// The timed section starts here, so the run time logged at the end leaves out the file
		// listing above.
		long startTime = System.currentTimeMillis();
		
		//查询出节点主表已有的节点ID
		List<String> nodeIdList = DBSql.getList("SELECT NODEID FROM BO_EU_PAL_FILENODE6",String.class);
		//将文件节点列表循环（将一个文件中涉及所有与IT建库相关的节点信息获取）
		for(PALRepositoryModel fileModel : palTotalList){
			
			//定义文件节点列表
			List<Map<String, Object>> nodeElements = new ArrayList<Map<String,Object>>();
			
			String PLMETHODID = fileModel.getMethodId();
			String FILEID = fileModel.getId();
			String PLNAME = fileModel.getName();
			
			//获取文件的唯一ID，该ID未使用
			String PLRID = fileModel.getPlRid();
			
			Timestamp MODIFYDATETIME = fileModel.getModifyDate();
			
			// 当前文件已存储的节点ID
			List<String> fileNodeIdList = DBSql.getList("SELECT NODEID FROM BO_EU_PAL_FILENODE6 WHERE PLID=?", String.class, FILEID);
			//只读取流程图（EPC、流程图）文件的节点
			if(PLMETHODID.equals("process.epc") || PLMETHODID.equals("process.flowchart")){
				// Only EPC and flowchart files are read; for any other method nodeElements stays
				// empty, so none of that file's stored node IDs reach fromNodeDataIDMaps and its
				// rows fall into the deletion pass.
				try {
					nodeElements = CoeDesignerUtil.getShapeMessageJson4(FILEID);
				} catch (Exception e) {
					// The nodes stored for this file are kept out of the deletion pass.
					fromNodeDataIDMaps.addAll(fileNodeIdList);
					SDK.getLogAPI().consoleInfo("获取节点属性过程中，文件ID："+PLNAME+"=======>获取节点形状属性异常");
				}
			}
			
			//如果节点为空，则不进行相关处理
			if(null != nodeElements && !nodeElements.isEmpty()){
				for(Map<String,Object> nodeElement :nodeElements){
					String NODETYPE = String.valueOf(nodeElement.get("type"));
					
					//只处理流程图、服务图节点（含类型后缀为3、4的节点）
					if(!NODETYPE.equals("method_approval_node") && !NODETYPE.equals("method_service_node") && !NODETYPE.equals("method_approval_node3") && !NODETYPE.equals("method_service_node4")){
						// Other node types, including a missing type read as "null", are neither
						// written nor recorded, so a stored row whose node is now of another type
						// is deleted.
						continue;
					}
					
					String NODEID = String.valueOf(nodeElement.get("id"));
					String NODENAME = String.valueOf(nodeElement.get("name"));
					
					JSONArray attributesArray = JSON.parseArray(String.valueOf(nodeElement.get("attributes")));
					
					//信息系统、活动编号、活动说明、角色、岗位
					String ITSYSVAL = "";
					String ACTIVITYNUMBER = "";
					String ACTIVITYDESC = "";
					String ROLE = "";
					String ROLENAME = "";
					String POST = "";
					String POSTNAME = "";
					
					// With no attributes every field stays the empty string and the node is still
					// written.
					if(null != attributesArray && !attributesArray.isEmpty()){
						for(Object attribute : attributesArray){
							JSONObject attributeJO = JSON.parseObject(String.valueOf(attribute));
							String SHAPEATTRKEY = attributeJO.getString("key");
							
							//获取需求建库中的字段信息
							if(SHAPEATTRKEY.equals("information_systems")){
								// Each match overwrites the field, so if a key appears more than
								// once the later value wins.
								ITSYSVAL = attributeJO.getString("value");
							}
							if(SHAPEATTRKEY.equals("activity_number")){
								ACTIVITYNUMBER = attributeJO.getString("value");
							}
							if(SHAPEATTRKEY.equals("activity_description")){
								ACTIVITYDESC = attributeJO.getString("value");
							}
							if(SHAPEATTRKEY.equals("role")){
								//角色
								String nodeRoleText = attributeJO.getString("value");
								ROLE = nodeRoleText;
								//角色为空，不进行下述操作，获取JSONStr-属性key-岗位
								if(null == ROLE || ROLE.equals("")){
									
									// An empty role falls back to the node's own post and
									// post_text attributes, scanned over the whole array; continue
									// then moves to the next attribute and skips the role-file
									// lookup.
									for(Object attribute1 : attributesArray){
										JSONObject attributeJO1 = JSON.parseObject(String.valueOf(attribute1));
										String SHAPEATTRKEY1 = attributeJO1.getString("key");
										if(SHAPEATTRKEY1.equals("post")){
											POST = attributeJO1.getString("value");
										}
										if(SHAPEATTRKEY1.equals("post_text")){
											POSTNAME = attributeJO1.getString("value");
										}
										
									}
									
									continue;
								}
								
								//通过获取角色节点名称查到角色图形属性字段
								Object[] sqlParams = new Object[]{FILEID};
								
								// A failed query is logged and leaves this list empty, so ROLENAME
								// stays empty and POST keeps any value set earlier.
								List<RowMap> roleFileRowMaps = new ArrayList<RowMap>();
								try {
									// The lookup is by file, not by node, so every role file
									// linked to the diagram is searched for each node that has a
									// role.
									roleFileRowMaps = DBSql.getMaps("SELECT RELATIONFILEID FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID=? AND ATTRID='role'", sqlParams);
								} catch (Exception e) {
									SDK.getLogAPI().consoleInfo("获取流程节点角色属性关联文件时文件ID："+FILEID+"节点ID："+NODEID+"异常");
								}
								
								
								//循环将角色文档内容获取
								if(null != roleFileRowMaps && !roleFileRowMaps.isEmpty()){
									for(RowMap roleFileRowMap :roleFileRowMaps){
										// 角色文档ID
										String RELATIONFILEID = roleFileRowMap.getString("RELATIONFILEID");
										
										//定义角色文件的节点列表
										List<Map<String, Object>> roleShapes = new ArrayList<Map<String,Object>>();
										
										//获取角色文档内容的节点信息
										try {
											// A role file whose shapes cannot be read is skipped
											// without logging and adds nothing.
											roleShapes = CoeDesignerUtil.getShapeMessageJson4(RELATIONFILEID);
											}
										catch (Exception e) { }
										
										//开始处理角色文件的节点列表
										//节点列表不为空
										if(null != roleShapes && !roleShapes.isEmpty()){
											for(Map<String,Object> roleShape :roleShapes){
												
												//节点名称
												String roleFileNodeName = String.valueOf(roleShape.get("name"));
												
												// Matching is by substring: role text
												// "Buyer;Approver" matches role shapes named "Buyer"
												// and "Approver", and each match overwrites POST,
												// ROLENAME and POSTNAME, so the last matching shape
												// wins.
												if(nodeRoleText.contains(roleFileNodeName)){
													//节点属性数组
													JSONArray roleShapeJA = null;
													// If the attributes cannot be parsed the error is
													// logged, the array stays null and this matched
													// shape is skipped.
													try {
														roleShapeJA = JSONArray.parseArray(String.valueOf(roleShape.get("attributes")));
													} catch (Exception e) {
														SDK.getLogAPI().consoleInfo("获取角色节点形状属性jsonArray文件ID："+RELATIONFILEID+"异常");
													}
													
													if(null != roleShapeJA && !roleShapeJA.isEmpty()){
														
														for(Object roleShapeO :roleShapeJA){
															JSONObject roleShapeJO = JSON.parseObject(String.valueOf(roleShapeO));
															String roleShapeKey = roleShapeJO.getString("key");
															
															//获取岗位
															if(roleShapeKey.equals("post")){
																POST = roleShapeJO.getString("value");
															}
															if(roleShapeKey.equals("post_text")){
																// post_text fills both ROLENAME and POSTNAME with
																// the same value.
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
					
					// The ID is recorded before the update-or-insert choice, so every node written
					// in this run is kept out of the deletion pass.
					fromNodeDataIDMaps.add(NODEID);
					//判断节点主表中是否存在该节点
					// Matching is by NODEID against the IDs stored for this file, so a node ID
					// stored only under another file takes the insert path.
					if (fileNodeIdList.contains(NODEID)) {
						// A new map for each row keeps the batch entries separate even though the
						// dataMap variable is reused.
						dataMap = new HashMap<String, Object>();
						

						// Only updated rows get UPDATEDATE; inserted rows carry the file's
						// MODIFYDATETIME but no UPDATEDATE.
						Date nowDateJ = new Date(System.currentTimeMillis());
						Timestamp nowDateTime = new Timestamp(nowDateJ.getTime());
						
						//如果存在则是需要进行节点修改的行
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
						
						//存入需要修改的节点集合中
						oldNodeDataMaps.add(dataMap);
						continue;
					}
					dataMap = new HashMap<String,Object>();
					// The ID of a new row comes from the platform's @uuid() rule script, one call
					// per inserted node.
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
					// Each insert row is also printed to standard error.
					System.err.println("同步节点信息===========>"+dataMap);
					
					//存入需要新增的节点集合中
					newNodeDataMaps.add(dataMap);
				}
				
			}
			
		}
		
		
		//将节点主表数据循环，如果没有对比到节点，就代表需要删除该行数据
		//当前所有文件下的节点集合，与节点主表对比
		
		if(null != nodeIdList && !nodeIdList.isEmpty()){
			//主表节点集合循环
			for(String nodeIdOfList :nodeIdList){
				//主表节点不在文件节点ID集合中则删除该行
				if(!fromNodeDataIDMaps.contains(nodeIdOfList)){
					// nodeIdList was read once before the scan, so rows inserted in this run are
					// never compared here. For example, if the table holds A, B and C and the scan
					// recorded A and C, only B is queued.
					dataMap = new HashMap<String,Object>();
					dataMap.put("NODEID", nodeIdOfList);
					
					//存入需要删除的节点集合中
					delNodeDataMaps.add(dataMap);
				}
			}
		}
		
		//批量修改节点
		if(null != oldNodeDataMaps && !oldNodeDataMaps.isEmpty()){
			// Rows match on PLID and NODEID together, the pairs collected above from this file's
			// stored node IDs.
			DBSql.batchUpdate("UPDATE BO_EU_PAL_FILENODE6 SET NODENAME=:NODENAME, NODETYPE=:NODETYPE, PLNAME=:PLNAME, NODECATEGORY=:NODECATEGORY, ITSYSVAL=:ITSYSVAL,  ACTIVITYNUMBER=:ACTIVITYNUMBER, ACTIVITYDESC=:ACTIVITYDESC, ROLE=:ROLE, POST=:POST, ROLENAME=:ROLENAME, POSTNAME=:POSTNAME, MODIFYDATETIME=:MODIFYDATETIME, UPDATEDATE=:UPDATEDATE  WHERE PLID=:PLID AND NODEID=:NODEID", oldNodeDataMaps);
		}
		//批量新增节点
		if(null != newNodeDataMaps && !newNodeDataMaps.isEmpty()){
			// The generated uuId fills the ID column; the other named parameters map one to one
			// onto the map keys set above.
			DBSql.batchUpdate("INSERT INTO BO_EU_PAL_FILENODE6 (ID, NODEID, NODENAME, NODETYPE, PLID, PLNAME, NODECATEGORY, ITSYSVAL, ACTIVITYNUMBER, ACTIVITYDESC, ROLE, POST, ROLENAME, POSTNAME, MODIFYDATETIME)  VALUES(:uuId, :NODEID, :NODENAME, :NODETYPE, :PLID, :PLNAME, :NODECATEGORY, :ITSYSVAL, :ACTIVITYNUMBER, :ACTIVITYDESC, :ROLE, :POST, :ROLENAME, :POSTNAME, :MODIFYDATETIME)", newNodeDataMaps);
		}
		//批量删除节点
		if(null != delNodeDataMaps && !delNodeDataMaps.isEmpty()){
			// Deletion matches NODEID alone, so every row with that ID is removed whatever its
			// PLID, after the updates and inserts have run.
			DBSql.batchUpdate("DELETE FROM BO_EU_PAL_FILENODE6 WHERE NODEID=:NODEID", delNodeDataMaps);
		}
		// These are the sizes of the queued lists, not the counts of rows the database reports as
		// changed.
		SDK.getLogAPI().consoleInfo("新增节点"+newNodeDataMaps.size());
		SDK.getLogAPI().consoleInfo("修改节点"+oldNodeDataMaps.size());
		SDK.getLogAPI().consoleInfo("删除节点"+delNodeDataMaps.size());
		
		// endTime is logged as raw epoch milliseconds, and the difference gives the run time in
		// milliseconds.
		long endTime = System.currentTimeMillis();
		SDK.getLogAPI().consoleInfo("结束时间"+endTime);
		SDK.getLogAPI().consoleInfo("运行时间"+(endTime-startTime));
	}

}

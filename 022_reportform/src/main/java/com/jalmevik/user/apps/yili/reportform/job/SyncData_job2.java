/*
 * Mirrors activity nodes from the process models of one asset library into BO_EU_PAL_FILENODE6,
 * and reads model property values. syncNodeData first snapshots the stored node rows, then walks
 * every model under five root categories. For a model that a newer published version has replaced,
 * it clears that model's rows in BO_EU_PAL_FILE1; for EPC and flowchart models, it pulls the
 * approval and service shapes with their IT system, activity and role attributes. Each node goes
 * to an update or insert list by its file and node id pair, and stored node ids that no model
 * supplied become deletions, all written as batches after the walk. getArrtValue returns the
 * relationShapeText of one stored property, and syncFileData calls it for two properties per file
 * row.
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
 * 同步流程节点定时
 */
@DisallowConcurrentExecution
public class SyncData_job2 implements IJob {

	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
	}

	/**
	 *  1、若没查询到流程节点数据，则添加所有流程节点
	 *  2、若查询到流程节点数据，对比查询到的流程节点数据与流程模型文件中关联的流程节点并维护数据
	 * */
	public void syncNodeData(){
		// dataMap is given a fresh map before each add to a list, so every batch row is its own
		// map; reusing one instance would leave all rows holding the last node's values.
		Map<String, Object> dataMap = new HashMap<String, Object>();//参数
		// Holds node ids seen in current models, plus the stored ids of files whose shapes failed
		// to load. Any stored NODEID absent from it is deleted at the end, and the match is by id
		// alone, not by file.
		ArrayList<String> fromNodeDataIDMaps = new ArrayList<String>();//model流程节点id
		List<PALRepositoryModel> palTotalList = new ArrayList<PALRepositoryModel>();
		// 资产库ID：五个根目录（process、org、data、itsystem、control）下的全部文件
		String wsId = "7d3ca852-a0bd-42e6-80b1-3dcea6f55083";
		for (String category : new String[]{"process", "org", "data", "itsystem", "control"}) {
			// Each call appends the models below one root category into palTotalList, so all five
			// categories end up in the single list walked below.
			PALRepositoryCache.getAllChildrenModelsByPid(wsId, category, palTotalList, new HashSet<String>());
		}
		// The rows to update, insert and delete are only collected here and written after every
		// model has been read.
		ArrayList<Map<String,?>> oldNodeDataMaps = new ArrayList<Map<String,?>>();//DB流程节点dataMap
		ArrayList<Map<String,?>> newNodeDataMaps = new ArrayList<Map<String,?>>();
		ArrayList<Map<String,?>> delNodeDataMaps = new ArrayList<Map<String,?>>();
		long startTime = System.currentTimeMillis();
		
		//获取流程节点数据库已有的数据
		List<String> nodeIdList = DBSql.getList("SELECT NODEID FROM BO_EU_PAL_FILENODE6", String.class, new Object[]{});
		List<String> nodeKeyList = new ArrayList<String>();
		for(RowMap nodeKeyRow : DBSql.getMaps("SELECT PLID, NODEID FROM BO_EU_PAL_FILENODE6", new Object[]{})){
			// Key format is PLID|NODEID, e.g. file F1 with node N7 gives "F1|N7", the same form
			// the loop builds for its lookup.
			nodeKeyList.add(nodeKeyRow.getString("PLID") + "|" + nodeKeyRow.getString("NODEID"));
		}
		
		//循环流程文件模型，获取流程节点信息并维护数据
		for(PALRepositoryModel fileModel : palTotalList){
			List<Map<String, Object>> nodeElements = new ArrayList<Map<String, Object>>();
			String PLMETHODID = fileModel.getMethodId();
			String FILEID = fileModel.getId();
			String PLNAME = fileModel.getName();
			String plRid = fileModel.getPlRid();
			//当前发布最除最新版本的模型id
			String sql="SELECT ID FROM (SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLRID = '"+plRid+"' AND ISPUBLISH ='1'  ORDER BY PLVER DESC ) WHERE ROWNUM<2";
			String palId=DBSql.getString(sql);
			// When another file is the newest published version, this file's shapes are never
			// read, so its node ids stay out of fromNodeDataIDMaps. Its stored node rows then fall
			// to the deletion pass unless the same ids appear in another model. An empty palId
			// lets the file through.
			if(UtilString.isNotEmpty(palId) && !FILEID.equals(palId)) {
				SDK.getLogAPI().consoleInfo("同步数据发现旧版本文件名称："+ PLNAME +"——文件id："+FILEID);
				//删除旧版本
				String dsql="DELETE FROM BO_EU_PAL_FILE1 WHERE FILEID = '"+FILEID+"'";
				DBSql.update(dsql);
				continue;
			}
			
			Timestamp MODIFYDATETIME = fileModel.getModifyDate();
			// Only EPC and flowchart models are read for shapes; other files produce no nodes.
			if(PLMETHODID.equals("process.epc") || PLMETHODID.equals("process.flowchart")){
				try {
					nodeElements = CoeDesignerUtil.getShapeMessageJson4(FILEID);
				} catch (Exception e) {
					// The nodes stored for this file are kept out of the deletion pass.
					fromNodeDataIDMaps.addAll(DBSql.getList("SELECT NODEID FROM BO_EU_PAL_FILENODE6 WHERE PLID=?", String.class, FILEID));
					SDK.getLogAPI().consoleInfo("获取节点属性过程中，文件ID："+PLNAME+"=======>获取节点形状属性异常");
				}
			}
			if(null != nodeElements && !nodeElements.isEmpty()){
				for(Map<String, Object> nodeElement : nodeElements){
					String NODETYPE = String.valueOf(nodeElement.get("type"));//过滤符合要求的节点类型
					// Only these four shape types become rows; any other shape is skipped before
					// its id reaches fromNodeDataIDMaps, so stored rows for it are deleted.
					if(!NODETYPE.equals("method_approval_node") && !NODETYPE.equals("method_service_node") 
							&& !NODETYPE.equals("method_approval_node3") && !NODETYPE.equals("method_service_node4")){ continue; }
					String NODEID = String.valueOf(nodeElement.get("id"));//节点ID
					String NODENAME = String.valueOf(nodeElement.get("name"));//节点名称
					JSONArray attributesArray = JSON.parseArray(String.valueOf(nodeElement.get("attributes")));//节点属性jsonArray
					
					String ITSYSVAL = "";//IT系统
					String ACTIVITYNUMBER = "";//活动编号
					String ACTIVITYDESC = "";//活动描述
					String ROLE = "";//岗位
					String ROLENAME = "";//岗位名称
					String POST = "";//角色
					String POSTNAME = "";//角色名称
					// Each attribute is tested against every key name in turn; a key matching none
					// is ignored, and a later attribute with the same key overwrites an earlier
					// value.
					if(null != attributesArray && !attributesArray.isEmpty()){
						for(Object attribute :  attributesArray){
							JSONObject attributeJO = JSON.parseObject(String.valueOf(attribute));
							String SHAPEATTRKEY = attributeJO.getString("key");
							if(SHAPEATTRKEY.equals("information_systems")){//IT系统
								ITSYSVAL = attributeJO.getString("value");
							}if(SHAPEATTRKEY.equals("activity_number")){//活动编号
								ACTIVITYNUMBER = attributeJO.getString("value");
							}if(SHAPEATTRKEY.equals("activity_description")){//活动描述
								ACTIVITYDESC = attributeJO.getString("value");
							}if(SHAPEATTRKEY.equals("role")){//岗位
								String nodeRoleText = attributeJO.getString("value");
								ROLE = nodeRoleText;
								// A non-empty role text drives a lookup through files linked to
								// this model, while an empty one falls back to the node's own post
								// attributes. A node with no role attribute at all takes neither
								// path and keeps empty POST values.
								if(null != ROLE && !ROLE.equals("")){
									Object[] sqlParams = new Object[]{FILEID};
									List<RowMap> roleFileRowMaps = new ArrayList<RowMap>();
									try {
										// The link query filters by FILEID and ATTRID only, not by
										// node, so every role node of the same file scans the same
										// linked files.
										roleFileRowMaps = DBSql.getMaps("SELECT RELATIONFILEID FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID=? AND ATTRID='role'", 
												sqlParams);
									} catch (Exception e) {
										SDK.getLogAPI().consoleInfo("获取流程节点角色属性关联文件时文件ID："+ FILEID + "节点ID："+NODEID + "异常");
									}
									if(null != roleFileRowMaps && !roleFileRowMaps.isEmpty()){
										for(RowMap roleFileRowMap : roleFileRowMaps){
											
											String RELATIONFILEID = roleFileRowMap.getString("RELATIONFILEID");
											List<Map<String, Object>> roleShapes = new ArrayList<Map<String, Object>>();
											try {
												roleShapes = CoeDesignerUtil.getShapeMessageJson4(RELATIONFILEID);
											} catch (Exception e) { }

											if(null != roleShapes && !roleShapes.isEmpty()){
												for(Map<String, Object> roleShape : roleShapes){
													String roleFileNodeName = String.valueOf(roleShape.get("name"));
													// Substring match: a role text "Buyer, Approver"
													// picks up every shape in the linked file whose name
													// appears inside it. When several match, the last
													// one read sets POST, ROLENAME and POSTNAME.
													if(nodeRoleText.contains(roleFileNodeName)){
														JSONArray roleShapeJA = null;
														try {
															roleShapeJA = JSONArray.parseArray(String.valueOf(roleShape.get("attributes")));
														} catch (Exception e) {
															SDK.getLogAPI().consoleInfo("获取角色节点形状属性jsonArray文件ID："+ RELATIONFILEID + "异常" );
														}
														if(null != roleShapeJA && !roleShapeJA.isEmpty()){
															for(Object roleShapeO : roleShapeJA){
																JSONObject roleShapeJO = JSON.parseObject(String.valueOf(roleShapeO));
																String roleShapeKey = roleShapeJO.getString("key");
																if(roleShapeKey.equals("post")){//角色
																	POST = roleShapeJO.getString("value");
																} if(roleShapeKey.equals("post_text")){//角色名称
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
								} else {//岗位属性为空时从节点自身属性取角色
									// Rescans the node's whole attribute array for post keys;
									// ROLENAME stays empty on this path.
									for(Object attribute1 :  attributesArray){
										JSONObject attributeJO1 = JSON.parseObject(String.valueOf(attribute1));
										String SHAPEATTRKEY1 = attributeJO1.getString("key");
										if(SHAPEATTRKEY1.equals("post")){//角色
											POST = attributeJO1.getString("value");
										} if(SHAPEATTRKEY1.equals("post_text")){//角色名称
											POSTNAME = attributeJO1.getString("value");
										}
									}
								}
							}
						}
					}
					
					// Added before the update-or-insert choice, so every accepted node keeps all
					// stored rows with this NODEID from deletion, whichever file they belong to.
					fromNodeDataIDMaps.add(NODEID);//增加数据ID用于对比删除过期流程节点
					// nodeKeyList holds PLID and NODEID pairs, matching the UPDATE, so a known node
					// id under a different file is inserted for this file.
					if(nodeKeyList.contains(FILEID + "|" + NODEID)){//数据库已有则修改
						// Update rows carry UPDATEDATE set to the current time; the insert
						// statement does not write UPDATEDATE at all.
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
						
					} else {//数据库没有则新增
						dataMap = new HashMap<String, Object>();
						// The new row's ID comes from the platform rule script @uuid(), one call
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
						newNodeDataMaps.add(dataMap);
					}
				}
			}
		}
		
		// Example: stored ids {N1, N2, N3} and seen ids {N1, N3} give one delete map, for N2. A
		// stored id that repeats across files yields one delete map per occurrence.
		if(null != nodeIdList && !nodeIdList.isEmpty()){//删除过期流程节点数据
			for(String nodeIdOfList : nodeIdList){
				if(!fromNodeDataIDMaps.contains(nodeIdOfList)){
					dataMap = new HashMap<String, Object>();
					dataMap.put("NODEID", nodeIdOfList);
					delNodeDataMaps.add(dataMap);
				}
			}
		}
		
		if(null != oldNodeDataMaps && !oldNodeDataMaps.isEmpty()){//批量修改
			// Named parameters are filled from each map's keys; the WHERE pair matches the
			// PLID|NODEID key that put the map in this list.
			String updateSql = "UPDATE BO_EU_PAL_FILENODE6 SET NODENAME=:NODENAME, NODETYPE=:NODETYPE, PLNAME=:PLNAME, NODECATEGORY=:NODECATEGORY, ITSYSVAL=:ITSYSVAL, "
					+ " ACTIVITYNUMBER=:ACTIVITYNUMBER, ACTIVITYDESC=:ACTIVITYDESC, ROLE=:ROLE, POST=:POST, ROLENAME=:ROLENAME, POSTNAME=:POSTNAME,"
					+ " MODIFYDATETIME=:MODIFYDATETIME, UPDATEDATE=:UPDATEDATE "
					+ " WHERE PLID=:PLID AND NODEID=:NODEID";
			DBSql.batchUpdate(updateSql, oldNodeDataMaps);
		}
		
		if(null != newNodeDataMaps && !newNodeDataMaps.isEmpty()){//批量新增
			String insertSql = "INSERT INTO BO_EU_PAL_FILENODE6 (ID, NODEID, NODENAME, NODETYPE, PLID, PLNAME, NODECATEGORY, ITSYSVAL, ACTIVITYNUMBER, ACTIVITYDESC, ROLE, POST, ROLENAME, POSTNAME, MODIFYDATETIME) "
					+ " VALUES(:uuId, :NODEID, :NODENAME, :NODETYPE, :PLID, :PLNAME, :NODECATEGORY, :ITSYSVAL, :ACTIVITYNUMBER, :ACTIVITYDESC, :ROLE, :POST, :ROLENAME, :POSTNAME, :MODIFYDATETIME)";
	    	DBSql.batchUpdate(insertSql, newNodeDataMaps);
		}
		
		if(null != delNodeDataMaps && !delNodeDataMaps.isEmpty()){//批量删除
			// Deletes run after the update and insert batches and match on NODEID alone, so one
			// map removes that id from every file's rows.
			String delSql = "DELETE FROM BO_EU_PAL_FILENODE6 WHERE NODEID=:NODEID";
			DBSql.batchUpdate(delSql, delNodeDataMaps);
		}
		
		// These counts are the batch rows prepared, not the rows the database reports as changed.
		SDK.getLogAPI().consoleInfo("新增节点"+newNodeDataMaps.size());
		SDK.getLogAPI().consoleInfo("修改节点"+oldNodeDataMaps.size());
		SDK.getLogAPI().consoleInfo("删除节点"+delNodeDataMaps.size());
		
		long endTime = System.currentTimeMillis();
		// endTime is logged as raw epoch milliseconds; run time is measured in milliseconds from
		// before the first stored-row query.
		SDK.getLogAPI().consoleInfo("结束时间"+endTime);
		SDK.getLogAPI().consoleInfo("运行时间"+(endTime-startTime));
	}
	
	/**
	 * 获取file数据
	 */
	public void syncFileData() {
		String sql = "SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISPUBLISH = 1 AND ISUSE =1 AND ISSTOP =0 AND (PLMETHODID='process.epc' OR PLMETHODID='control.policy' OR PLMETHODID='process.flowchart')";
		ArrayList<RowMap> fileHandleRowMaps = new ArrayList<RowMap>();
    	for(RowMap rowMap : fileHandleRowMaps){
			String plId = rowMap.getString("ID");//文件ID
			String plName = rowMap.getString("PLNAME");//文件名称
			String PLLEVEL = rowMap.getString("PLLEVEL");//层级
			String PLPARENTID = rowMap.getString("PLPARENTID");//层级上级ID
			String PLORDERINDEX = rowMap.getString("PLORDERINDEX");//文件顺序
			String PLCATEGORY = rowMap.getString("PLCATEGORY");//xml
			String EXT3  = rowMap.getString("EXT3");//描述
			String PLVER = rowMap.getString("PLVER");//发布版本号
			String CREATEUSER = rowMap.getString("CREATEUSER");//创建人
			String MODIFYUSER = rowMap.getString("MODIFYUSER");//最后修改人
			String CREATEDATE = rowMap.getString("CREATEDATE");//创建日期
			String MODIFYDATE = rowMap.getString("MODIFYDATE");//最后修改日期
			String ISPUBLISH = rowMap.getString("ISPUBLISH");//流程模型发布状态 发布状态 0（未发布）1（发布）2（修改待发布）
			String ISUSE = rowMap.getString("ISPUBLISH");//流程模型发布状态 使用状态 0 未使用 1使用
			String VIEWCOUNT = rowMap.getString("VIEWCOUNT");
			
			
			// Each property value comes back as the relationShapeText of the stored property JSON,
			// or an empty string when there is none.
			String Issuing_department = getArrtValue(plId,"Issuing_department","json");//发文单位
			String effective_date = getArrtValue(plId,"effective_date","json");
    	}	
	}
	
  	/**
  	 * 根据节点关联属性key获取属性值
  	 * @param plId 文件ID
  	 * @param ArrtKey 属性key
  	 * @param type 未使用
  	 * @return 属性中的relationShapeText，取不到时为空字符串
  	 */
  	public String getArrtValue(String plId,String ArrtKey,String type) {
  		String arrtValue = "";
  		// Any exception, from the query or from parsing a value that is not a JSON object, is
  		// swallowed, and the empty string is returned.
  		try {
  			String sql = "select PROPERTYVALUE from APP_ACT_COE_PAL_PROP where PLID = '"+ plId +"' and PROPERTYID = '"+ ArrtKey +"'";
  	  		String relatFileJson = DBSql.getString(sql);
  	  		// A null or empty stored value skips parsing, so a file without this property yields
  	  		// the empty string.
  	  		if(UtilString.isNotEmpty(relatFileJson)) {
  	  			JSONObject parseObject = JSONObject.parseObject(relatFileJson);
  	  			String fileNames = parseObject.getString("relationShapeText");
  	  			if(UtilString.isNotEmpty(fileNames)) {
  	  				arrtValue = fileNames;
  	  			}
  	  		}
		} catch (Exception e) {
		}
  		return arrtValue;
  	}

	/**
	 * 同步架构数据
	 */
	public void syncFrameworkData() {

	}
}

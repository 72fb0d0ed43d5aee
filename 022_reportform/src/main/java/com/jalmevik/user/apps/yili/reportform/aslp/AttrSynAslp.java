/*
 * Reads a JSON array of repository file ids and mirrors each file into report tables: architecture
 * entries go to BO_EU_PAL_FRAME, other files to BO_EU_PAL_FILE1, and chosen shapes of process.epc
 * files to BO_EU_PAL_FILENODE5. The key columns of all three tables are loaded once before the
 * loop. Each frame, file or node is then sorted into an update list or an insert list by checking
 * those keys in memory. Values come from the cached repository model, its attribute map, the
 * parent architecture rows and the designer shape JSON. The six lists are written only after the
 * loop, one batch per list, with updates before inserts for each table.
 */
package com.jalmevik.user.apps.yili.reportform.aslp;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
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
import java.util.List;
import java.util.Map;

/**
 * Implements the platform's ASLP service contract, so all work happens in call with the supplied
 * parameter map; the class has no fields, so each call uses only its own locals.
 */
public class AttrSynAslp implements ASLP {
	
	/**
	 * wsId is declared as required and read into a local, but nothing uses it. Only fileId drives the sync.
	 */
	@Meta(parameter = { 
            "name:'wsId',required:true,desc:'资产内容库id'", 
            "name:'fileId',required:true,desc:'文件id；json数组[id1,id2,id3]'", 
	})
	@Override
	public ResponseObject call(Map<String, Object> params) {
		// The response starts as OK and nothing below turns it into an error, so an exception not
		// caught inside the loop leaves call without returning this object.
		ResponseObject ro = ResponseObject.newOkResponse();
		
		String wsId = String.valueOf(params.get("wsId"));
		String fileIds = String.valueOf(params.get("fileId"));
		// fileId is parsed as JSON array text such as ["a","b"]; each element is turned back into
		// a string with String.valueOf, so numeric elements are looked up by their decimal text.
		JSONArray fileIdArray = JSONArray.parseArray(fileIds);
		
		SDK.getLogAPI().consoleInfo("增量同步文件信息开始执行");
		SDK.getLogAPI().consoleInfo("同步个数"+fileIdArray.size());
		
		// Kept so the elapsed milliseconds can be logged at the end.
		long startTime = System.currentTimeMillis();
		
		SDK.getLogAPI().consoleInfo("开始时间"+startTime);
		
		// Each table gets an "old" list, whose rows already exist and are sent to UPDATE, and a
		// "new" list of rows for INSERT; the maps' keys must match the named parameters of the
		// batch SQL at the end.
		List<Map<String,?>> oldFrameDataMaps = new ArrayList<>();
		List<Map<String,?>> newFrameDataMaps = new ArrayList<>();
		List<Map<String,?>> oldFileDataMaps = new ArrayList<>();
		List<Map<String,?>> newFileDataMaps = new ArrayList<>();
		List<Map<String,?>> oldNodeDataMaps = new ArrayList<>();
		List<Map<String,?>> newNodeDataMaps = new ArrayList<>();
		// Reassigned to a fresh HashMap before every add, so no two list entries share one map.
		Map<String, Object> dataMap = new HashMap<>();
		// Reused as the positional argument for the role-relation query.
		Object[] sqlParams = {};
		
		// Key snapshot taken once, before any writes; rows inserted or deleted during this call
		// are not reflected in it, so an id listed twice in the input is added to the insert list
		// twice.
		List<String> frameIdList = DBSql.getList("SELECT FRAMEID FROM BO_EU_PAL_FRAME", String.class, new Object[]{});
		SDK.getLogAPI().consoleInfo("架构底表长度："+frameIdList.size());
		List<String> fileIdList = DBSql.getList("SELECT FILEID FROM BO_EU_PAL_FILE1", String.class, new Object[]{});
		SDK.getLogAPI().consoleInfo("文件底表长度："+fileIdList.size());
		// The Oracle || operator builds one composite key per node row, e.g. PLID f1 and NODEID n7
		// become "f1,n7", which the node loop rebuilds in the same form to test existence.
		List<String> nodeIdList = DBSql.getList("SELECT PLID || ',' || NODEID FROM BO_EU_PAL_FILENODE5", String.class, new Object[]{});
		SDK.getLogAPI().consoleInfo("节点底表长度："+nodeIdList.size());
		
		// Inserted rows take their ID column from this variable, and each insert branch sets it to
		// a new @uuid() result from the platform rule script first.
		String uuId = SDK.getRuleAPI().executeAtScript("@uuid()");
		Timestamp nowDateTime;
		// Timestamps for UPDATEDATE are taken again for each updated row, so rows in one run can
		// differ by the time spent between them.
		java.util.Date nowDateJ = new java.util.Date(System.currentTimeMillis());
		// sdf1 normalizes the drafted or revised date attribute to yyyy-MM-dd text before it is
		// stored as PUBDATETIME.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		// With an empty array, both the loop and every batch are skipped, and the call still
		// reports success with timings.
		if(null!=fileIdArray && !fileIdArray.isEmpty()){
			for(Object fileIdO : fileIdArray){
				String fileIdString = String.valueOf(fileIdO);
				
				// Model read from the in-memory repository cache rather than the database.
				PALRepositoryModel fileModel = PALRepositoryCache.getCache().get(fileIdString);
				
				// Only the method id process.framework takes the architecture path; every other
				// method id, including process.epc and control.policy, is treated as a file.
				if(fileModel.getMethodId().equals("process.framework")){
					
					/**
					 * 流程架构
					 */
					
					String FRAMENAME = fileModel.getName();
					Integer FRAMELEVEL = fileModel.getLevel();
					String FRAMETYPE = null;
					String FRAMEPARENTID = fileModel.getParentId();
					Integer FRAMEORDERINDEX = fileModel.getOrderIndex();
					
					// Only the Frame_type attribute is read here, and its "text" field becomes
					// FRAMETYPE; FRAMETYPE stays null when the map is empty or the key is missing.
					// This lookup is not wrapped in a try block, unlike the one on the file path.
					Map<String, JSONObject> frameAttrs = new RepositoryAttribute().queryRepositoryAttributeById(fileIdString);
					if(null!=frameAttrs && !frameAttrs.isEmpty()){
						JSONObject Frame_type = frameAttrs.get("Frame_type");
						FRAMETYPE = null == Frame_type ? null : Frame_type.getString("text");
					}
					
					Timestamp MODIFYDATETIME = fileModel.getModifyDate();
					
					// List.contains scans the whole frame-id list, so the cost per file grows with
					// the table size.
					if(frameIdList.contains(fileIdString)){
						// Update maps carry UPDATEDATE, which the UPDATE sets; insert maps carry
						// uuId for ID instead, since the INSERT statement does not list
						// UPDATEDATE.
						dataMap = new HashMap<>();
						
						nowDateJ = new java.util.Date(System.currentTimeMillis());
						nowDateTime = new Timestamp(nowDateJ.getTime());
						
						dataMap.put("FRAMEID", fileIdString);
						
						dataMap.put("UPDATEDATE", nowDateTime);
						
						dataMap.put("FRAMENAME", FRAMENAME);
						dataMap.put("FRAMELEVEL", FRAMELEVEL);
						dataMap.put("FRAMETYPE", FRAMETYPE);
						dataMap.put("FRAMEPARENTID", FRAMEPARENTID);
						dataMap.put("FRAMEORDERINDEX", FRAMEORDERINDEX);
						dataMap.put("MODIFYDATETIME", MODIFYDATETIME);
						
						oldFrameDataMaps.add(dataMap);
					}else{
						dataMap = new HashMap<>();
						
						uuId = SDK.getRuleAPI().executeAtScript("@uuid()");
						
						dataMap.put("uuId", uuId);
						
						dataMap.put("FRAMEID", fileIdString);
						dataMap.put("FRAMENAME", FRAMENAME);
						dataMap.put("FRAMELEVEL", FRAMELEVEL);
						dataMap.put("FRAMETYPE", FRAMETYPE);
						dataMap.put("FRAMEPARENTID", FRAMEPARENTID);
						dataMap.put("FRAMEORDERINDEX", FRAMEORDERINDEX);
						dataMap.put("MODIFYDATETIME", MODIFYDATETIME);
						
						newFrameDataMaps.add(dataMap);
					}
					
				}else{
					//文件
					//查找文件的发布版
					String plRid = fileModel.getPlRid();
					// The inner query sorts the published versions sharing this file's PLRID by
					// PLVER descending, and ROWNUM<2 keeps the first row, so palId is the ID of
					// the highest published version.
					String sql1 = "SELECT ID FROM (SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLRID = ? AND ISPUBLISH ='1'  ORDER BY PLVER DESC ) WHERE ROWNUM<2";
					String palId = DBSql.getString(sql1, new Object[]{plRid});
					// Written to standard error rather than the platform log.
					System.err.println("本次发布替换已发布文件："+palId);
					String sql2 = "SELECT * FROM BO_EU_PAL_FILE1 WHERE FILEID = ?";
					// Checks whether the newest published version already has a row in the file
					// report table.
					RowMap map = DBSql.getMap(sql2, new Object[]{palId});
					// The delete runs only when an earlier published version already has a report
					// row, so a file with no earlier published row (or that is itself the newest
					// published one) just falls through to the update or insert below.
					if(map != null && !palId.equals(fileIdString)){
						String dsql = "DELETE FROM BO_EU_PAL_FILE1 WHERE FILEID = ?";
						DBSql.update(dsql, new Object[]{palId});
					}
					
					
					
					
					String PLNAME = fileModel.getName();
					Integer PLLEVEL = fileModel.getLevel();
					String PLPARENTID = fileModel.getParentId();
					Integer PLORDERINDEX = fileModel.getOrderIndex();
					String PLCATEGORY = fileModel.getMethodCategory();
					String PLMETHODID = fileModel.getMethodId();
					// The version is read as a double and bound as such in both file statements.
					double FILEVERSION = fileModel.getVersion();
					String CREATEPER = fileModel.getCreateUser();
					String MODIFYPER = fileModel.getModifyUser();
					Timestamp CREATEDATETIME = fileModel.getCreateDate();
					Timestamp MODIFYDATETIME = fileModel.getModifyDate();
					// Attribute-derived columns start as empty strings, so a file with no
					// attributes is written with "" in those columns rather than null.
					String PUBDEPT = "";
					String PUBDATETIME = "";
					String FILESTATE = "";
					String FILEUSESTATE = "";
					Long VIEWCOUNT = fileModel.getViewCount();
					String L1ID = "";
					String L2ID = "";
					String L3ID = "";
					String LEADPROCESS = "";
					String REARPROCESS = "";
					String PROCESSKPI = "";
					String RELEVANTFILE = "";
					String SUPPORTFILE = "";
					String POLICYTYPE = "";
					
					List<Map<String, Object>> nodeElements = new ArrayList<>();
					
					List<RowMap> parentMaps = new ArrayList<>();
					// The parent chain is gathered only when a parent id exists;
					// GetNodesUtil.getParentFrame receives the empty list and returns the rows,
					// each read below for FRAMELEVEL and FRAMEID.
					if(null!=PLPARENTID && !PLPARENTID.equals("")){
						parentMaps = GetNodesUtil.getParentFrame(PLPARENTID, parentMaps); 
					}
					
					if(null!=parentMaps && !parentMaps.isEmpty()){
						// Parents at levels 1, 2 and 3 fill L1ID, L2ID and L3ID; other levels are
						// ignored, and when two rows share a level the later one in the list wins.
						for(RowMap parentMap : parentMaps){
							Integer parentLevel = parentMap.getInt("FRAMELEVEL");
							String parentID = parentMap.getString("FRAMEID");
							if(parentLevel.equals(3)){
								L3ID = parentID;
							}
							if(parentLevel.equals(2)){
								L2ID = parentID;
							}
							if(parentLevel.equals(1)){
								L1ID = parentID;
							}
						}
					}
					
					// The checks run in order and the last true one wins, so stop beats approval,
					// which beats publish; a file that is both published and stopped gets "3", and
					// a file with none of the three flags gets "0".
					FILESTATE = "0";
					if(fileModel.isPublish()){
						FILESTATE = "1";
					}
					if(fileModel.isApproval()){
						FILESTATE = "2";
					}
					if(fileModel.isStop()){
						FILESTATE = "3";
					}
					
					if(fileModel.isUse()){
						FILEUSESTATE = "1";
					}else{
						FILEUSESTATE = "0";
					}
					
					Map<String, JSONObject> fileAttrJsonMap = new HashMap<>();
					// When the attribute lookup throws, the failure is logged and the map stays
					// empty, so every attribute-derived column keeps its default.
					try {
					   fileAttrJsonMap = new RepositoryAttribute().queryRepositoryAttributeById(fileIdString);
					} catch (Exception e) {
						SDK.getLogAPI().consoleInfo("文件ID"+fileIdString+"数据异常");
					
					}
					if(null!=fileAttrJsonMap && !fileAttrJsonMap.isEmpty()){
						
						JSONObject Issuing_department = fileAttrJsonMap.get("Issuing_department");
						if(null != Issuing_department && !Issuing_department.equals("")){
							// The department value is an array of objects; their "id" fields are
							// joined with single spaces.
							JSONArray PUBDEPTJA = Issuing_department.getJSONArray("value");
							
							if(null != PUBDEPTJA && !PUBDEPTJA.isEmpty()){
								for(Object PUBDEPTO : PUBDEPTJA){
									JSONObject PUBDEPTJO = JSONObject.parseObject(String.valueOf(PUBDEPTO));
									// Each id is prefixed with a space, and the substring(1) below
									// drops the leading one: ids d1 and d2 give " d1 d2" and then
									// "d1 d2".
									PUBDEPT = PUBDEPT + " " + PUBDEPTJO.getString("id");
								}
								PUBDEPT = PUBDEPT.substring(1);
							}
						}
						// Reset so a date that fails CheckUtil.isDate is stored as "".
						PUBDATETIME = "";
						JSONObject effective_date = fileAttrJsonMap.get("Drafted_and_revised_date");
						if(null != effective_date && !effective_date.equals("")){
							String pubDateString = effective_date.getString("text");
							
							if(null != pubDateString && !pubDateString.equals("")){
								// sdf1.parse reads only the leading yyyy-MM-dd part of the text,
								// so formatting the result back yields a plain date string without
								// any trailing time.
								if(CheckUtil.isDate(pubDateString)){
									Date parse = null;
									try {
										parse = sdf1.parse(pubDateString);
									} catch (ParseException e) {
										e.printStackTrace();
									}
									PUBDATETIME = sdf1.format(parse);
								}
							}
						}
						
						// LEADPROCESS is "1" only when the lead_process attribute has a non-empty
						// value array and "0" otherwise, including when the attribute is missing.
						JSONObject lead_process = fileAttrJsonMap.get("lead_process");
						if(null != lead_process && !lead_process.equals("")){
							JSONArray lpValue = lead_process.getJSONArray("value");
							if(null != lpValue&&!lpValue.isEmpty()){
								LEADPROCESS = "1";
							}else{
								LEADPROCESS = "0";
							}
						}else{
							LEADPROCESS = "0";
						}
						
						// Same flag rule as LEADPROCESS, applied to rear_process.
						JSONObject rear_process = fileAttrJsonMap.get("rear_process");
						if(null != rear_process && !rear_process.equals("")){
							JSONArray rpValue = rear_process.getJSONArray("value");
							if(null != rpValue&&!rpValue.isEmpty()){
								REARPROCESS = "1";
							}else{
								REARPROCESS = "0";
							}
						}else{
							REARPROCESS = "0";
						}
						
						// KPI entries store the linked file id under "fileId"; the ids are joined
						// with spaces the same way as the departments.
						JSONObject performance = fileAttrJsonMap.get("Process_performance_metrics");
						if(null != performance && !performance.equals("")){
							JSONArray performanceJA = performance.getJSONArray("value");
							
							if(null != performanceJA && !performanceJA.isEmpty()){
								for(Object performanceO : performanceJA){
									JSONObject performanceJO = JSONObject.parseObject(String.valueOf(performanceO));
									PROCESSKPI = PROCESSKPI + " " + performanceJO.getString("fileId");
								}
								PROCESSKPI = PROCESSKPI.substring(1);
							}
						}
						
						// Related files are joined from their "fileId" fields with the same
						// leading-space-then-trim pattern.
						JSONObject R_relevant_flies = fileAttrJsonMap.get("R_relevant_flies");
						if(null != R_relevant_flies && !R_relevant_flies.equals("")){
							JSONArray RELEVANTFILEJA = R_relevant_flies.getJSONArray("value");
							
							if(null != RELEVANTFILEJA && !RELEVANTFILEJA.isEmpty()){
								for(Object RELEVANTFILEO : RELEVANTFILEJA){
									JSONObject RELEVANTFILEJO = JSONObject.parseObject(String.valueOf(RELEVANTFILEO));
									RELEVANTFILE = RELEVANTFILE + " " + RELEVANTFILEJO.getString("fileId");
								}
								RELEVANTFILE = RELEVANTFILE.substring(1);
							}
						}
						
						// Supporting files use the same join on "fileId".
						JSONObject support_files = fileAttrJsonMap.get("support_files");
						if(null != support_files && !support_files.equals("")){
							JSONArray SUPPORTFILEJA = support_files.getJSONArray("value");
							
							if(null != SUPPORTFILEJA && !SUPPORTFILEJA.isEmpty()){
								for(Object SUPPORTFILEO : SUPPORTFILEJA){
									JSONObject SUPPORTFILEJO = JSONObject.parseObject(String.valueOf(SUPPORTFILEO));
									SUPPORTFILE = SUPPORTFILE + " " + SUPPORTFILEJO.getString("fileId");
								}
								SUPPORTFILE = SUPPORTFILE.substring(1);
							}
						}
					
					}
					
					//如果该文件属于制度类型则顺带提取该制度不同节点包含的类型
					nodeElements = new ArrayList<>();
					// Only control.policy files have their shapes scanned here; a failure is
					// logged and leaves the list empty, so POLICYTYPE stays "".
					if(PLMETHODID.equals("control.policy")){
						try {
							nodeElements = CoeDesignerUtil.getShapeMessageJson4(fileIdString);
						} catch (Exception e) {
							SDK.getLogAPI().consoleInfo("获取制度类型过程中，文件ID："+fileIdString+"获取节点形状属性异常");
						}
					}
					if(null!=nodeElements && !nodeElements.isEmpty()){
						// POLICYTYPE takes the type of the last regulation or I/O_L4 shape in list
						// order; shapes regulation then I/O_L4 give "I/O_L4".
						for(Map<String, Object> nodeElement : nodeElements){
							String NODETYPE = String.valueOf(nodeElement.get("type"));
							if(NODETYPE.equals("regulation")){
								POLICYTYPE = "regulation";
							}else if(NODETYPE.equals("I/O_L4")){
								POLICYTYPE = "I/O_L4";
							}
						}
					}
					
					// Decides update or insert for the file row from the key snapshot, with the
					// same field set in both branches apart from UPDATEDATE and uuId.
					if(fileIdList.contains(fileIdString)){
						dataMap = new HashMap<>();
						
						nowDateJ = new java.util.Date(System.currentTimeMillis());
						nowDateTime = new Timestamp(nowDateJ.getTime());
						
						dataMap.put("FILEID", fileIdString);
						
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
					}else{
						dataMap = new HashMap<>();
						
						uuId = SDK.getRuleAPI().executeAtScript("@uuid()");
						
						dataMap.put("uuId", uuId);
						
						dataMap.put("FILEID", fileIdString);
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
					}
					
					
					//如果该文件是流程文件则执行节点提取
					nodeElements = new ArrayList<>();
					// The list was reset just above so the policy shapes are not reused; only
					// process.epc files produce node rows.
					if(PLMETHODID.equals("process.epc")){
						try {
							nodeElements = CoeDesignerUtil.getShapeMessageJson4(fileIdString);
						} catch (Exception e) {
							SDK.getLogAPI().consoleInfo("获取节点属性过程中，文件ID："+fileIdString+"获取节点形状属性异常");
						}
					}
					
					if(null!=nodeElements && !nodeElements.isEmpty()){
						
						for(Map<String, Object> nodeElement : nodeElements){
							
							String NODETYPE = String.valueOf(nodeElement.get("type"));
							// Only the four method node types and role shapes become node rows;
							// every other shape is skipped.
							if(!NODETYPE.equals("method_approval_node")&&!NODETYPE.equals("method_service_node")&&!NODETYPE.equals("method_approval_node3")&&!NODETYPE.equals("method_service_node4") && !NODETYPE.equals("role")){
								continue;
							}
							String NODEID = String.valueOf(nodeElement.get("id"));
							String NODENAME = String.valueOf(nodeElement.get("name"));
							
							// A shape's attributes arrive as JSON array text of objects with "key"
							// and "value" fields.
							JSONArray attributesArray = JSON.parseArray(String.valueOf(nodeElement.get("attributes")));
							
							String ITSYSVAL = "";
							String ACTIVITYNUMBER = "";
							String ACTIVITYDESC = "";
							String ROLE = "";
							String ROLENAME = "";
							String POST = "";
							String POSTNAME = "";
							
							// Each recognized key fills one column; if a key occurs more than
							// once, the last value wins.
							if(null!=attributesArray && !attributesArray.isEmpty()){
								for(Object attribute : attributesArray){
									JSONObject attributeJO = JSON.parseObject((String.valueOf(attribute)));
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
	
									// A non-empty role value starts a search of role-linked files
									// for matching shapes; an empty one makes the node's own post
									// and post_text attributes supply POST and POSTNAME.
									if(SHAPEATTRKEY.equals("role")){
										String nodeRoleText = attributeJO.getString("value");
										ROLE = nodeRoleText;
										SDK.getLogAPI().consoleInfo("ROLE"+ROLE);
										if(null == ROLE || ROLE.equals("")){
											for(Object attribute2 : attributesArray){
												JSONObject attributeJO2 = JSON.parseObject((String.valueOf(attribute2)));
												String SHAPEATTRKEY2 = attributeJO2.getString("key");
												if(SHAPEATTRKEY2.equals("post")){
													POST = attributeJO2.getString("value");
												}
												if(SHAPEATTRKEY2.equals("post_text")){
													POSTNAME = attributeJO2.getString("value");
												}
											}
										}else{
											sqlParams = new Object[]{fileIdString};
											
											List<RowMap> roleFileRowMaps = new ArrayList<>();
											try {
											   // The query filters on the process file and the role
											   // attribute, not on this node, so every role-linked
											   // file of the process is searched for each role
											   // node, and the name match below picks the shapes
											   // that apply.
											   roleFileRowMaps = DBSql.getMaps("SELECT RELATIONFILEID FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID=? AND ATTRID='role'", sqlParams);
											} catch (Exception e) {
												SDK.getLogAPI().consoleInfo("获取流程节点角色属性关联文件时文件ID："+fileIdString+"节点ID："+NODEID+"异常");
											
											}
											
											if(null != roleFileRowMaps && !roleFileRowMaps.isEmpty()){
												for(RowMap roleFileRowMap : roleFileRowMaps){
													String RELATIONFILEID = roleFileRowMap.getString("RELATIONFILEID");
													List<Map<String, Object>> roleShapes = new ArrayList<>();
													try {
													   roleShapes =  CoeDesignerUtil.getShapeMessageJson4(RELATIONFILEID);
													} catch (Exception e) {
														SDK.getLogAPI().consoleInfo("获取关联角色文件属性文件ID："+RELATIONFILEID+"异常");
													
													}
													if(null != roleShapes && !roleShapes.isEmpty()){
														for(Map<String, Object> roleShape : roleShapes){
															String roleFileNodeName = String.valueOf(roleShape.get("name"));
															// A plain substring match: role text "Buyer,
															// Auditor" matches shapes named "Buyer" and
															// "Auditor", and values from the later match
															// overwrite the earlier ones.
															if(nodeRoleText.contains(roleFileNodeName)){
																
																JSONArray roleShapeJA = null;
																try {
																	roleShapeJA = JSONArray.parseArray(String.valueOf(roleShape.get("attributes")));
																} catch (Exception e) {
																	SDK.getLogAPI().consoleInfo("获取角色节点形状属性jsonArray文件ID："+RELATIONFILEID+"异常");
																}
																
																
																if(null != roleShapeJA && !roleShapeJA.isEmpty()){
																	for(Object roleShapeO : roleShapeJA){
																		JSONObject roleShapeJO = JSON.parseObject(String.valueOf(roleShapeO));
																		String roleShapeKey = roleShapeJO.getString("key");
																		if(roleShapeKey.equals("post")){
																			POST = roleShapeJO.getString("value");
																		}
																		// post_text fills both ROLENAME and POSTNAME, so on
																		// this path the two columns hold the same value.
																		if(roleShapeKey.equals("post_text")){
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
							
							// The existence check uses PLID and NODEID, the same key that the
							// UPDATE batch matches on.
							if(nodeIdList.contains(fileIdString + "," + NODEID)){
								// Update maps for nodes carry PLID and NODEID because the UPDATE's
								// WHERE clause matches on both.
								dataMap = new HashMap<>();
								
								nowDateJ = new java.util.Date(System.currentTimeMillis());
								nowDateTime = new Timestamp(nowDateJ.getTime());
								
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
								
								dataMap.put("PLID", fileIdString);
								dataMap.put("NODEID", NODEID);
								dataMap.put("MODIFYDATETIME", MODIFYDATETIME);
								
								
								oldNodeDataMaps.add(dataMap);
							}else{
								// New nodes get a fresh uuId for the ID column and no UPDATEDATE,
								// matching the INSERT column list.
								dataMap = new HashMap<>();
								
								uuId = SDK.getRuleAPI().executeAtScript("@uuid()");
								
								dataMap.put("uuId", uuId);
								
								dataMap.put("NODEID", NODEID);
								dataMap.put("NODENAME", NODENAME);
								dataMap.put("NODETYPE", NODETYPE);
								dataMap.put("PLID", fileIdString);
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
			}
			
			// Sizes of the six lists are logged before any batch runs, so the log shows the
			// planned writes even if a batch later fails.
			SDK.getLogAPI().consoleInfo("新增架构"+newFrameDataMaps.size());
			SDK.getLogAPI().consoleInfo("修改架构"+oldFrameDataMaps.size());
			SDK.getLogAPI().consoleInfo("新增文件"+newFileDataMaps.size());
			SDK.getLogAPI().consoleInfo("修改文件"+oldFileDataMaps.size());
			SDK.getLogAPI().consoleInfo("新增节点"+newNodeDataMaps.size());
			SDK.getLogAPI().consoleInfo("修改节点"+oldNodeDataMaps.size());
			
			//先更新原有信息
	        if(null!=oldFrameDataMaps && !oldFrameDataMaps.isEmpty())
	        	DBSql.batchUpdate("UPDATE BO_EU_PAL_FRAME SET FRAMENAME=:FRAMENAME, FRAMELEVEL=:FRAMELEVEL, FRAMETYPE=:FRAMETYPE, "
		                + "FRAMEPARENTID=:FRAMEPARENTID, FRAMEORDERINDEX=:FRAMEORDERINDEX, MODIFYDATETIME=:MODIFYDATETIME, UPDATEDATE=:UPDATEDATE "
		                + " WHERE FRAMEID=:FRAMEID", oldFrameDataMaps);
	        
	        // Every batch binds its :NAME placeholders to the map keys of the same name, so a key
	        // renamed in the loop must also be renamed in the SQL; a batch is skipped when its
	        // list is empty.
	        if(null!=newFrameDataMaps && !newFrameDataMaps.isEmpty())
	        	DBSql.batchUpdate("INSERT INTO BO_EU_PAL_FRAME(ID,FRAMEID,FRAMENAME,FRAMELEVEL,FRAMETYPE,FRAMEPARENTID,FRAMEORDERINDEX,MODIFYDATETIME) "
		                + " VALUES(:uuId, :FRAMEID, :FRAMENAME, :FRAMELEVEL, :FRAMETYPE, :FRAMEPARENTID, :FRAMEORDERINDEX, :MODIFYDATETIME)", newFrameDataMaps);
	        
	        // Rewrites every derived column of an existing file row, matched by FILEID; the ID
	        // column set at insert time is kept.
	        if(null!=oldFileDataMaps && !oldFileDataMaps.isEmpty())
	        	DBSql.batchUpdate("UPDATE BO_EU_PAL_FILE1 SET PLNAME=:PLNAME, PLLEVEL=:PLLEVEL, PLPARENTID=:PLPARENTID, "
		                + "PLORDERINDEX=:PLORDERINDEX, PLCATEGORY=:PLCATEGORY,  PLMETHODID=:PLMETHODID, FILEVERSION=:FILEVERSION, CREATEPER=:CREATEPER, MODIFYPER=:MODIFYPER, "
		                + " PUBDEPT=:PUBDEPT, PUBDATETIME=:PUBDATETIME, FILESTATE=:FILESTATE, VIEWCOUNT=:VIEWCOUNT, L1ID=:L1ID, "
		                + " L2ID=:L2ID, L3ID=:L3ID, LEADPROCESS=:LEADPROCESS, REARPROCESS=:REARPROCESS, PROCESSKPI=:PROCESSKPI, "
		                + " RELEVANTFILE=:RELEVANTFILE, SUPPORTFILE=:SUPPORTFILE, POLICYTYPE=:POLICYTYPE, "
		                + " CREATEDATETIME=:CREATEDATETIME, MODIFYDATETIME=:MODIFYDATETIME, FILEUSESTATE=:FILEUSESTATE, UPDATEDATE=:UPDATEDATE "
		                + " WHERE FILEID=:FILEID", oldFileDataMaps);
	        
	        // New file rows list no UPDATEDATE column, so that column is not set until a later run
	        // updates the row.
	        if(null!=newFileDataMaps && !newFileDataMaps.isEmpty())
	        	DBSql.batchUpdate("INSERT INTO BO_EU_PAL_FILE1 (ID, FILEID, PLNAME, PLLEVEL, PLPARENTID, PLORDERINDEX, PLCATEGORY, PLMETHODID, "
		                + "FILEVERSION, CREATEPER, MODIFYPER, PUBDEPT, PUBDATETIME,  FILESTATE, VIEWCOUNT, L1ID, L2ID, L3ID, LEADPROCESS, "
		                + "REARPROCESS, PROCESSKPI, RELEVANTFILE, SUPPORTFILE, POLICYTYPE, FILEUSESTATE, CREATEDATETIME, MODIFYDATETIME "
		                + ")  VALUES(:uuId, :FILEID, :PLNAME, :PLLEVEL, :PLPARENTID, :PLORDERINDEX, :PLCATEGORY, :PLMETHODID, "
		                + " :FILEVERSION, :CREATEPER, :MODIFYPER, :PUBDEPT, :PUBDATETIME, :FILESTATE, :VIEWCOUNT, :L1ID, :L2ID, "
		                + " :L3ID, :LEADPROCESS, :REARPROCESS, :PROCESSKPI, :RELEVANTFILE, :SUPPORTFILE, :POLICYTYPE, :FILEUSESTATE, :CREATEDATETIME, :MODIFYDATETIME)", newFileDataMaps);
	        
	        // Existing node rows are matched by the PLID and NODEID pair, the same pair used to
	        // build the existence key.
	        if(null!=oldNodeDataMaps && !oldNodeDataMaps.isEmpty())
	        	DBSql.batchUpdate("UPDATE BO_EU_PAL_FILENODE5 SET NODENAME=:NODENAME, NODETYPE=:NODETYPE, PLNAME=:PLNAME, "
	        			+ "NODECATEGORY=:NODECATEGORY, ITSYSVAL=:ITSYSVAL,  ACTIVITYNUMBER=:ACTIVITYNUMBER, ACTIVITYDESC=:ACTIVITYDESC, "
	        			+ "ROLE=:ROLE, POST=:POST, ROLENAME=:ROLENAME, POSTNAME=:POSTNAME, MODIFYDATETIME=:MODIFYDATETIME, UPDATEDATE=:UPDATEDATE "
	        			+ " WHERE PLID=:PLID AND NODEID=:NODEID", oldNodeDataMaps);
	        
	        // New node rows carry the shape fields plus the file's MODIFYDATETIME.
	        if(null!=newNodeDataMaps && !newNodeDataMaps.isEmpty())
	        	DBSql.batchUpdate("INSERT INTO BO_EU_PAL_FILENODE5 (ID, NODEID, NODENAME, NODETYPE, PLID, PLNAME, NODECATEGORY, ITSYSVAL, "
	        			+ "ACTIVITYNUMBER, ACTIVITYDESC, ROLE, POST, ROLENAME, POSTNAME, MODIFYDATETIME"
	        			+ ")  VALUES(:uuId, :NODEID, :NODENAME, :NODETYPE, :PLID, :PLNAME, :NODECATEGORY, :ITSYSVAL, "
	        			+ ":ACTIVITYNUMBER, :ACTIVITYDESC, :ROLE, :POST, :ROLENAME, :POSTNAME, :MODIFYDATETIME)", newNodeDataMaps);
		}
		
		// Elapsed time is logged as endTime minus startTime in milliseconds.
		long endTime = System.currentTimeMillis();
		
		SDK.getLogAPI().consoleInfo("结束时间"+endTime);
		
		SDK.getLogAPI().consoleInfo("运行时间"+(endTime-startTime));
		// Reached whenever no exception escapes the loop, with the same message whether or not any
		// rows were written.
		ro.ok("增量同步执行成功");
		return ro ;
	}
}

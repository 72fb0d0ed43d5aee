/*
 * Incrementally copies selected repository files from the PAL cache into three reporting tables:
 * framework entries go to BO_EU_PAL_FRAME, other files to BO_EU_PAL_FILE1, and their activity and
 * role shapes to BO_EU_PAL_FILENODE5. incrementSyn first loads the workspace's org.role models and
 * the keys already present in each table. It then walks the requested file IDs and turns each one
 * into a column map. A map goes to an update list when its key already exists and to an insert
 * list otherwise. Only after the loop are the six lists written with named-parameter batch
 * statements, updates before inserts for each table, and progress and timing go to the console
 * log.
 */
package com.jalmevik.user.apps.yili.reportform.service;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds a single action method and keeps no fields, so each call builds all its lists and lookup
 * sets from scratch.
 */
public class AttrSynService extends ActionWeb {

	/**
	 * Reads wsId and fileId, a JSON array of repository IDs, from the request, syncs each ID, and
	 * returns an OK response string when it completes; an empty array skips both the loop and
	 * every batch, leaving only the timing logs.
	 */
	public String incrementSyn(UserContext uc, RequestParams params) {

		ResponseObject ro = ResponseObject.newOkResponse();

		String wsId = params.get("wsId");
		String fileIds = params.get("fileId");
		// Each array element is later turned into text with String.valueOf, so every element is
		// handled as a repository ID string whatever its JSON type.
		JSONArray fileIdArray = JSONArray.parseArray(fileIds);
		SDK.getLogAPI().consoleInfo("增量同步文件信息开始执行");
		SDK.getLogAPI().consoleInfo("同步个数" + fileIdArray.size());

		// 执行开始时间
		long startTime = System.currentTimeMillis();
		// startTime and endTime bracket the whole sync; their difference in milliseconds is logged
		// at the end.
		SDK.getLogAPI().consoleInfo("开始时间" + startTime);

		String org = "org";
		List<PALRepositoryModel> palOrgList = new ArrayList<PALRepositoryModel>();
		Set<String> palOrgIds = new HashSet<String>();
		// Collects the org-category models under the workspace into palOrgList and then keeps only
		// those with method org.role; their diagrams are searched later to turn a node's role name
		// into a post.
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, org, palOrgList, palOrgIds);
		palOrgList = palOrgList.stream().filter(x -> x.getMethodId().equals("org.role"))
			.collect(Collectors.toList());

		// 架构修改
		ArrayList<Map<String, ?>> oldFrameDataMaps = new ArrayList<Map<String, ?>>();
		// 架构新增
		ArrayList<Map<String, ?>> newFrameDataMaps = new ArrayList<Map<String, ?>>();
		// 文件修改
		ArrayList<Map<String, ?>> oldFileDataMaps = new ArrayList<Map<String, ?>>();
		// 文件新增
		ArrayList<Map<String, ?>> newFileDataMaps = new ArrayList<Map<String, ?>>();
		// 节点修改
		ArrayList<Map<String, ?>> oldNodeDataMaps = new ArrayList<Map<String, ?>>();
		// 节点新增
		ArrayList<Map<String, ?>> newNodeDataMaps = new ArrayList<Map<String, ?>>();

		// Reassigned to a fresh map for every row; reusing one instance would make every list
		// entry the same object, so all rows would carry the last values written.
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		// Empty because none of the three SELECTs below takes a parameter.
		Object[] sqlParams = new Object[] {};
		// The three key sets are snapshots taken before the loop and are never updated inside it,
		// so an ID repeated in the request is classified the same way both times; a new ID listed
		// twice ends up twice in the insert batch.
		List<String> frameIdList = DBSql.getList("SELECT FRAMEID FROM BO_EU_PAL_FRAME", String.class, sqlParams);
		Set<String> frameSet = frameIdList.stream().collect(Collectors.toSet());
		List<String> fileIdList = DBSql.getList("SELECT FILEID FROM BO_EU_PAL_FILE1", String.class, sqlParams);
		Set<String> fileSet = fileIdList.stream().collect(Collectors.toSet());
		// Node keys join PLID and NODEID with a comma, e.g. file F1 with node N7 gives "F1,N7", so
		// the same node ID under two different files counts as two separate rows.
		List<String> nodeIdList = DBSql.getList("SELECT PLID || ',' || NODEID FROM BO_EU_PAL_FILENODE5", String.class, sqlParams);
		Set<String> nodeSet = nodeIdList.stream().collect(Collectors.toSet());

		// Initial value only; a fresh @uuid() result replaces it before every insert row and
		// becomes that row's ID column.
		String uuId = SDK.getRuleAPI().executeAtScript("@uuid()");
		Date nowDateJ = new Date(System.currentTimeMillis());
		// sdf1 is used only to normalise the drafted date into yyyy-MM-dd text for PUBDATETIME.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		if (null != fileIdArray && !fileIdArray.isEmpty()) {
			for (Object fileIdO : fileIdArray) {
				String fileIdString = String.valueOf(fileIdO);

				// The cached model's method ID picks the branch: process.framework goes to the
				// frame table, and any other method is handled as a process file that also yields
				// node rows.
				PALRepositoryModel fileModel = PALRepositoryCache.getCache().get(fileIdString);
				// 架构表数据
				if (fileModel.getMethodId().equals("process.framework")) {
					String FRAMENAME = fileModel.getName();
					Integer FRAMELEVEL = fileModel.getLevel();
					String FRAMETYPE = null;
					String FRAMEPARENTID = fileModel.getParentId();
					Integer FRAMEORDERINDEX = fileModel.getOrderIndex();
					// FRAMETYPE stays null unless a Frame_type attribute exists, in which case its
					// text property is used.
					Map<String, JSONObject> frameAttrs = new RepositoryAttribute()
						.queryRepositoryAttributeById(fileIdString);
					if (null != frameAttrs && !frameAttrs.isEmpty()) {
						JSONObject Frame_type = frameAttrs.get("Frame_type");
						FRAMETYPE = null == Frame_type ? null : Frame_type.getString("text");
					}
					Timestamp MODIFYDATETIME = fileModel.getModifyDate();

					// An existing FRAMEID produces an update row that carries UPDATEDATE; a new
					// one produces an insert row with its own uuId, and the insert statement
					// writes no UPDATEDATE.
					if (frameSet.contains(fileIdString)) {
						dataMap = new HashMap<String, Object>();
						// 更新更新日期
						nowDateJ = new Date(System.currentTimeMillis());// 每一次循环的时候更新
						Timestamp nowDateTime = new Timestamp(nowDateJ.getTime());
						dataMap.put("FRAMEID", fileIdString);
						dataMap.put("UPDATEDATE", nowDateTime);
						dataMap.put("FRAMENAME", FRAMENAME);
						dataMap.put("FRAMELEVEL", FRAMELEVEL);
						dataMap.put("FRAMETYPE", FRAMETYPE);
						dataMap.put("FRAMEPARENTID", FRAMEPARENTID);
						dataMap.put("FRAMEORDERINDEX", FRAMEORDERINDEX);
						dataMap.put("MODIFYDATETIME", MODIFYDATETIME);
						oldFrameDataMaps.add(dataMap);
					} else {
						dataMap = new HashMap<String, Object>();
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
				} else { // 文件表数据
					String PLNAME = fileModel.getName();
					Integer PLLEVEL = fileModel.getLevel();
					String PLPARENTID = fileModel.getParentId();
					Integer PLORDERINDEX = fileModel.getOrderIndex();
					String PLCATEGORY = fileModel.getMethodCategory();
					String PLMETHODID = fileModel.getMethodId();
					String CREATEPER = fileModel.getCreateUser();
					String MODIFYPER = fileModel.getModifyUser();
					Timestamp CREATEDATETIME = fileModel.getCreateDate();
					Timestamp MODIFYDATETIME = fileModel.getModifyDate();
					// Attribute-derived columns start empty, or "0" for the two process flags, so
					// a file without attributes, or whose attribute query fails, still produces a
					// complete row.
					String PUBDEPT = "";
					String PUBDATETIME = "";
					String FILESTATE = "";
					String FILEUSESTATE = "";
					Long VIEWCOUNT = fileModel.getViewCount();
					String L1ID = "";
					String L2ID = "";
					String L3ID = "";
					String LEADPROCESS = "0";
					String REARPROCESS = "0";
					String PROCESSKPI = "";
					String RELEVANTFILE = "";
					String SUPPORTFILE = "";
					String POLICYTYPE = "";

					List<RowMap> parentMaps = new ArrayList<RowMap>();
					// Scans the rows getParentFrame returns for the parent ID: a row with
					// FRAMELEVEL 1, 2 or 3 sets L1ID, L2ID or L3ID, other levels are ignored, and
					// a later row of the same level overrides an earlier one.
					parentMaps = GetNodesUtil.getParentFrame(PLPARENTID, parentMaps);
					if (null != parentMaps && !parentMaps.isEmpty()) {
						for (RowMap parentMap : parentMaps) {
							Integer parentLevel = parentMap.getInt("FRAMELEVEL");
							String parentID = parentMap.getString("FRAMEID");
							if (parentLevel.equals(3)) {
								L3ID = parentID;
							}
							if (parentLevel.equals(2)) {
								L2ID = parentID;
							}
							if (parentLevel.equals(1)) {
								L1ID = parentID;
							}
						}
					}

					// Later checks override earlier ones, so the precedence is stop, then
					// approval, then publish: a file that is both published and stopped gets "3",
					// and one with none of these flags keeps "0".
					FILESTATE = "0";
					if (fileModel.isPublish()) {
						FILESTATE = "1";
					}
					if (fileModel.isApproval()) {
						FILESTATE = "2";
					}
					if (fileModel.isStop()) {
						FILESTATE = "3";
					}
					if (fileModel.isUse()) {
						FILEUSESTATE = "1";
					} else {
						FILEUSESTATE = "0";
					}
					// Pre-filled with an empty map so that, if the query throws, the finally block
					// finds it empty and skips all attribute parsing; the defaults set above then
					// go into the row.
					Map<String, JSONObject> fileAttrJsonMap = new HashMap<String, JSONObject>();
					try {
						fileAttrJsonMap = new RepositoryAttribute().queryRepositoryAttributeById(fileIdString);
					} catch (Exception e) {
						SDK.getLogAPI().consoleInfo("文件ID" + fileIdString + "数据异常");
					} finally {
						// Attribute parsing sits in finally, so it runs after both a successful
						// and a failed query; a null or empty result is skipped here as well.
						if (null != fileAttrJsonMap && !fileAttrJsonMap.isEmpty()) {
							JSONObject Issuing_department = fileAttrJsonMap.get("Issuing_department");
							if (null != Issuing_department && !Issuing_department.equals("")) {
								// Multi-valued attributes are joined by prefixing each ID with a
								// space and then dropping the first character, e.g. ids D1 and D2
								// give " D1 D2" and then "D1 D2"; departments use each element's
								// id, while PROCESSKPI, RELEVANTFILE and SUPPORTFILE use each
								// element's fileId in the same way.
								JSONArray PUBDEPTJA = Issuing_department.getJSONArray("value");
								if (null != PUBDEPTJA && !PUBDEPTJA.isEmpty()) {
									for (Object PUBDEPTO : PUBDEPTJA) {
										JSONObject PUBDEPTJO = JSONObject.parseObject(String.valueOf(PUBDEPTO));
										PUBDEPT += " " + PUBDEPTJO.getString("id");
									}
									PUBDEPT = PUBDEPT.substring(1);
								}
							}
							// 生效日期
							PUBDATETIME = "";
							JSONObject effective_date = fileAttrJsonMap.get("Drafted_and_revised_date");
							if (null != effective_date && !effective_date.equals("")) {
								// Only non-empty text that CheckUtil.isDate accepts is parsed;
								// parsing with sdf1 and formatting back yields yyyy-MM-dd text,
								// and input rejected by these checks leaves PUBDATETIME empty.
								String pubDateString = effective_date.getString("text");
								if (null != pubDateString && !pubDateString.equals("")
									&& CheckUtil.isDate(pubDateString)) {
									Date parse = null;
									try {
										parse = sdf1.parse(pubDateString);
									} catch (ParseException e) {
										e.printStackTrace();
									}
									PUBDATETIME = sdf1.format(parse);
								}
							}

							// 首卡指标有值为1，没有值为0
							JSONObject lead_process = fileAttrJsonMap.get("lead_process");
							if (null != lead_process && !lead_process.equals("")) {
								JSONArray lpValue = lead_process.getJSONArray("value");
								if (null != lpValue && !lpValue.isEmpty()) {
									LEADPROCESS = "1";
								} else {
									LEADPROCESS = "0";
								}
							} else {
								LEADPROCESS = "0";
							}
							// 尾卡指标有值为1，没有值为0
							JSONObject rear_process = fileAttrJsonMap.get("rear_process");
							if (null != rear_process && !rear_process.equals("")) {
								JSONArray rpValue = rear_process.getJSONArray("value");
								if (null != rpValue && !rpValue.isEmpty()) {
									REARPROCESS = "1";
								} else {
									REARPROCESS = "0";
								}
							} else {
								REARPROCESS = "0";
							}

							// 绩效指标文件ID
							JSONObject performance = fileAttrJsonMap.get("Process_performance_metrics");
							if (null != performance && !performance.equals("")) {
								JSONArray performanceJA = performance.getJSONArray("value");
								if (null != performanceJA && !performanceJA.isEmpty()) {
									for (Object performanceO : performanceJA) {
										JSONObject performanceJO = JSONObject.parseObject(String.valueOf(performanceO));
										PROCESSKPI += " " + performanceJO.getString("fileId");
									}
									PROCESSKPI = PROCESSKPI.substring(1);
								}
							}
							// 关联文件
							JSONObject R_relevant_flies = fileAttrJsonMap.get("R_relevant_flies");
							if (null != R_relevant_flies && !R_relevant_flies.equals("")) {
								JSONArray RELEVANTFILEJA = R_relevant_flies.getJSONArray("value");
								if (null != RELEVANTFILEJA && !RELEVANTFILEJA.isEmpty()) {
									for (Object RELEVANTFILEO : RELEVANTFILEJA) {
										JSONObject RELEVANTFILEJO = JSONObject.parseObject(String.valueOf(RELEVANTFILEO));
										RELEVANTFILE += " " + RELEVANTFILEJO.getString("fileId");
									}
									RELEVANTFILE = RELEVANTFILE.substring(1);
								}
							}
							// 辅流程类文件ID，文件ID之间用空格隔开
							JSONObject support_files = fileAttrJsonMap.get("support_files");
							if (null != support_files && !support_files.equals("")) {
								JSONArray SUPPORTFILEJA = support_files.getJSONArray("value");
								if (null != SUPPORTFILEJA && !SUPPORTFILEJA.isEmpty()) {
									for (Object SUPPORTFILEO : SUPPORTFILEJA) {
										JSONObject SUPPORTFILEJO = JSONObject.parseObject(String.valueOf(SUPPORTFILEO));
										SUPPORTFILE += " " + SUPPORTFILEJO.getString("fileId");
									}
									SUPPORTFILE = SUPPORTFILE.substring(1);
								}
							}
							// 流程类型
							List<Map<String, Object>> nodeElements = CoeDesignerUtil.getShapeMessageJson4(fileIdString);
							if (null != nodeElements && !nodeElements.isEmpty()) {
								for (Map<String, Object> nodeElement : nodeElements) {
									String NODETYPE = String.valueOf(nodeElement.get("type"));
									if (NODETYPE.equals("regulation")) {
										POLICYTYPE = "regulation";
									} else if (NODETYPE.equals("I/O_L4")) {
										POLICYTYPE = "I/O_L4";
									}
								}
							}
						}
					}
					// Uses the same update-or-insert split as frames, keyed on FILEID; the map
					// keys here are the named parameters of the matching statement after the loop.
					if (fileSet.contains(fileIdString)) {
						dataMap = new HashMap<String, Object>();
						// 更新更新日期
						nowDateJ = new Date(System.currentTimeMillis());
						Timestamp nowDateTime = new Timestamp(nowDateJ.getTime());
						dataMap.put("FILEID", fileIdString);
						dataMap.put("UPDATEDATE", nowDateTime);
						dataMap.put("PLNAME", PLNAME);
						dataMap.put("PLLEVEL", PLLEVEL);
						dataMap.put("PLPARENTID", PLPARENTID);
						dataMap.put("PLORDERINDEX", PLORDERINDEX);
						dataMap.put("PLCATEGORY", PLCATEGORY);
						dataMap.put("PLMETHODID", PLMETHODID);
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
					} else {
						dataMap = new HashMap<String, Object>();
						uuId = SDK.getRuleAPI().executeAtScript("@uuid()");
						dataMap.put("uuId", uuId);
						dataMap.put("FILEID", fileIdString);
						dataMap.put("PLNAME", PLNAME);
						dataMap.put("PLLEVEL", PLLEVEL);
						dataMap.put("PLPARENTID", PLPARENTID);
						dataMap.put("PLORDERINDEX", PLORDERINDEX);
						dataMap.put("PLCATEGORY", PLCATEGORY);
						dataMap.put("PLMETHODID", PLMETHODID);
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

					// 文件节点表
					List<Map<String, Object>> nodeElements = CoeDesignerUtil.getShapeMessageJson4(fileIdString);
					if (null != nodeElements && !nodeElements.isEmpty()) {
						for (Map<String, Object> nodeElement : nodeElements) {
							String NODETYPE = String.valueOf(nodeElement.get("type"));
							// Only the two approval node types, the two service node types and
							// role shapes become node rows; every other shape is skipped.
							if (NODETYPE.equals("method_approval_node") || NODETYPE.equals("method_service_node")
								|| NODETYPE.equals("method_approval_node3") || NODETYPE.equals("method_service_node4")
								|| NODETYPE.equals("role")) {
								String NODEID = String.valueOf(nodeElement.get("id"));
								String NODENAME = String.valueOf(nodeElement.get("name"));
								JSONArray attributesArray = JSON.parseArray(String.valueOf(nodeElement.get("attributes")));
								String ITSYSVAL = "";
								String ACTIVITYNUMBER = "";
								String ACTIVITYDESC = "";
								String ROLE = "";
								String ROLENAME = "";
								String POST = "";
								String POSTNAME = "";

								if (null != attributesArray && !attributesArray.isEmpty()) {
									// Each attribute is a key/value object matched by key; keys
									// not listed below are ignored, and a key that occurs more
									// than once keeps its last value.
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
										// Resolves the role by name: each org.role model's diagram
										// is scanned for a shape whose name equals this value, and
										// that shape's post attribute fills both ROLE and
										// ROLENAME. With several matches the last one wins, and
										// with none both stay empty. The diagrams are re-read for
										// every role attribute, so the cost grows with the number
										// of role models times their shapes.
										if (SHAPEATTRKEY.equals("role")) {
											for (PALRepositoryModel model : palOrgList) {
												List<Map<String, Object>> roleShapes = CoeDesignerUtil
													.getShapeMessageJson4(model.getId());
												if (null != roleShapes && !roleShapes.isEmpty()) {
													for (Map<String, Object> roleShape : roleShapes) {
														if (attributeJO.getString("value").equals(roleShape.get("name"))) {
															JSONArray roleShapeAttrs = JSON
																.parseArray(String.valueOf(roleShape.get("attributes")));
															if (null != roleShapeAttrs && !roleShapeAttrs.isEmpty()) {
																for (Object roleShapeAttr : roleShapeAttrs) {
																	JSONObject roleShapeAttrJO = JSON
																		.parseObject(String.valueOf(roleShapeAttr));
																	String ROLESHAPEATTRKEY = roleShapeAttrJO.getString("key");
																	if (ROLESHAPEATTRKEY.equals("post")) {
																		ROLE = roleShapeAttrJO.getString("value");
																		ROLENAME = roleShapeAttrJO.getString("value");
																	}
																}
															}
														}
													}
												}
											}
										}
										// The node's own post attribute fills POST and POSTNAME
										// with the same value.
										if (SHAPEATTRKEY.equals("post")) {
											POST = attributeJO.getString("value");
											POSTNAME = attributeJO.getString("value");
										}
									}
								}

								// The existence check uses PLID and NODEID, the same key that
								// the update below matches on.
								if (nodeSet.contains(fileIdString + "," + NODEID)) {
									dataMap = new HashMap<String, Object>();
									// 更新更新日期
									nowDateJ = new Date(System.currentTimeMillis());
									Timestamp nowDateTime = new Timestamp(nowDateJ.getTime());
									dataMap.put("UPDATEDATE", nowDateTime);
									dataMap.put("NODENAME", NODENAME);
									dataMap.put("NODETYPE", NODETYPE);
									dataMap.put("PLNAME", PLNAME);
									// NODECATEGORY takes the owning file's method ID, not a
									// property of the shape itself.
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
								} else {
									// Insert rows carry their own uuId along with PLID and NODEID;
									// the insert statement writes no UPDATEDATE, so only updated
									// rows get that timestamp.
									dataMap = new HashMap<String, Object>();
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
			}

			// Counts are logged before any write, so they describe what is about to be sent, not
			// what the database accepted.
			SDK.getLogAPI().consoleInfo("新增架构" + newFrameDataMaps.size());
			SDK.getLogAPI().consoleInfo("修改架构" + oldFrameDataMaps.size());
			SDK.getLogAPI().consoleInfo("新增文件" + newFileDataMaps.size());
			SDK.getLogAPI().consoleInfo("修改文件" + oldFileDataMaps.size());
			SDK.getLogAPI().consoleInfo("新增节点" + newNodeDataMaps.size());
			SDK.getLogAPI().consoleInfo("修改节点" + oldNodeDataMaps.size());

			// Batches run in a fixed order: frame update, frame insert, file update, file insert,
			// node update, node insert. Each batch is skipped when its list is empty, and each map
			// supplies the named parameters of its statement.
			if (null != oldFrameDataMaps && !oldFrameDataMaps.isEmpty()) {
				DBSql.batchUpdate(
					"UPDATE BO_EU_PAL_FRAME SET FRAMENAME=:FRAMENAME, FRAMELEVEL=:FRAMELEVEL, FRAMETYPE=:FRAMETYPE, FRAMEPARENTID=:FRAMEPARENTID, FRAMEORDERINDEX=:FRAMEORDERINDEX, MODIFYDATETIME=:MODIFYDATETIME, UPDATEDATE=:UPDATEDATE WHERE FRAMEID=:FRAMEID",
					oldFrameDataMaps);
			}
			if (null != newFrameDataMaps && !newFrameDataMaps.isEmpty()) {
				DBSql.batchUpdate(
					"INSERT INTO BO_EU_PAL_FRAME(ID,FRAMEID,FRAMENAME,FRAMELEVEL,FRAMETYPE,FRAMEPARENTID,FRAMEORDERINDEX,MODIFYDATETIME) "
						+ " VALUES(:uuId, :FRAMEID, :FRAMENAME, :FRAMELEVEL, :FRAMETYPE, :FRAMEPARENTID, :FRAMEORDERINDEX, :MODIFYDATETIME)",
					newFrameDataMaps);
			}
			if (null != oldFileDataMaps && !oldFileDataMaps.isEmpty()) {
				// The file update rewrites every mapped column from the cache, including creator
				// and creation time, so values edited directly in the table are replaced on each
				// sync of that file.
				DBSql.batchUpdate(
					"UPDATE BO_EU_PAL_FILE1 SET PLNAME=:PLNAME, PLLEVEL=:PLLEVEL, PLPARENTID=:PLPARENTID, PLORDERINDEX=:PLORDERINDEX, PLCATEGORY=:PLCATEGORY, "
						+ " PLMETHODID=:PLMETHODID, CREATEPER=:CREATEPER, MODIFYPER=:MODIFYPER, "
						+ " PUBDEPT=:PUBDEPT, PUBDATETIME=:PUBDATETIME, FILESTATE=:FILESTATE, VIEWCOUNT=:VIEWCOUNT, L1ID=:L1ID, "
						+ " L2ID=:L2ID, L3ID=:L3ID, LEADPROCESS=:LEADPROCESS, REARPROCESS=:REARPROCESS, PROCESSKPI=:PROCESSKPI, "
						+ " RELEVANTFILE=:RELEVANTFILE, SUPPORTFILE=:SUPPORTFILE, POLICYTYPE=:POLICYTYPE, "
						+ " CREATEDATETIME=:CREATEDATETIME, MODIFYDATETIME=:MODIFYDATETIME, FILEUSESTATE=:FILEUSESTATE, UPDATEDATE=:UPDATEDATE "
						+ " WHERE FILEID=:FILEID",
					oldFileDataMaps);
			}
			if (null != newFileDataMaps && !newFileDataMaps.isEmpty()) {
				DBSql.batchUpdate(
					"INSERT INTO BO_EU_PAL_FILE1 (ID, FILEID, PLNAME, PLLEVEL, PLPARENTID, PLORDERINDEX, PLCATEGORY, PLMETHODID, CREATEPER, MODIFYPER, PUBDEPT, PUBDATETIME, "
						+ " FILESTATE, VIEWCOUNT, L1ID, L2ID, L3ID, LEADPROCESS, REARPROCESS, PROCESSKPI, RELEVANTFILE, SUPPORTFILE, POLICYTYPE, FILEUSESTATE, CREATEDATETIME, MODIFYDATETIME ) "
						+ " VALUES(:uuId, :FILEID, :PLNAME, :PLLEVEL, :PLPARENTID, :PLORDERINDEX, :PLCATEGORY, :PLMETHODID, "
						+ " :CREATEPER, :MODIFYPER, :PUBDEPT, :PUBDATETIME, :FILESTATE, :VIEWCOUNT, :L1ID, :L2ID, "
						+ " :L3ID, :LEADPROCESS, :REARPROCESS, :PROCESSKPI, :RELEVANTFILE, :SUPPORTFILE, :POLICYTYPE, :FILEUSESTATE, :CREATEDATETIME, :MODIFYDATETIME)",
					newFileDataMaps);
			}
			if (null != oldNodeDataMaps && !oldNodeDataMaps.isEmpty()) {
				DBSql.batchUpdate(
					"UPDATE BO_EU_PAL_FILENODE5 SET NODENAME=:NODENAME, NODETYPE=:NODETYPE, PLNAME=:PLNAME, NODECATEGORY=:NODECATEGORY, ITSYSVAL=:ITSYSVAL, "
						+ " ACTIVITYNUMBER=:ACTIVITYNUMBER, ACTIVITYDESC=:ACTIVITYDESC, ROLE=:ROLE, POST=:POST, ROLENAME=:ROLENAME, POSTNAME=:POSTNAME, MODIFYDATETIME=:MODIFYDATETIME, UPDATEDATE=:UPDATEDATE "
						+ " WHERE PLID=:PLID AND NODEID=:NODEID",
					oldNodeDataMaps);
			}
			if (null != newNodeDataMaps && !newNodeDataMaps.isEmpty()) {
				// Node rows get PLNAME and NODECATEGORY copied from the owning file, so renaming a
				// file changes them only when that file is synced again.
				DBSql.batchUpdate(
					"INSERT INTO BO_EU_PAL_FILENODE5 (ID, NODEID, NODENAME, NODETYPE, PLID, PLNAME, NODECATEGORY, ITSYSVAL, ACTIVITYNUMBER, ACTIVITYDESC, ROLE, POST, ROLENAME, POSTNAME, MODIFYDATETIME) "
						+ " VALUES(:uuId, :NODEID, :NODENAME, :NODETYPE, :PLID, :PLNAME, :NODECATEGORY, :ITSYSVAL, :ACTIVITYNUMBER, :ACTIVITYDESC, :ROLE, :POST, :ROLENAME, :POSTNAME, :MODIFYDATETIME)",
					newNodeDataMaps);
			}

		}

		// Logs the elapsed milliseconds since startTime; with an empty array, only these lines and
		// the start messages appear.
		long endTime = System.currentTimeMillis();
		SDK.getLogAPI().consoleInfo("结束时间" + endTime);
		SDK.getLogAPI().consoleInfo("运行时间" + (endTime - startTime));

		// The response is a plain OK object and carries no counts of inserted, updated or skipped
		// items.
		return ro.toString();
	}

}

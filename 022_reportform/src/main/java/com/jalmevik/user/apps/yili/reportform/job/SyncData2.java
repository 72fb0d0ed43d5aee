/*
 * Copies repository models of one workspace into three reporting tables and keeps those tables in
 * step with the repository. Framework models go to BO_EU_PAL_FRAME, all other models to
 * BO_EU_PAL_FILE1, and business nodes of EPC process diagrams to BO_EU_PAL_FILENODE5. The job
 * loads every model under five top-level categories and snapshots the stored IDs of each table. It
 * then walks the models once, filing each row map into an update list or an insert list depending
 * on whether its key is already stored. After the walk, stored keys that were not seen become
 * delete lists, and each table gets batched update, insert and delete statements in that order.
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
 * Quartz will not start this job again while a run is still going, so two runs never build insert
 * lists from the same ID snapshot and insert the same rows twice.
 */
@DisallowConcurrentExecution
public class SyncData2 implements IJob {

	/**
	 * Runs the whole sync in one call: collect models, snapshot table keys, build row maps per
	 * model, then flush the three tables one after another. Failures in attribute or shape lookups
	 * are logged and the model is still written with default values. Exceptions from the direct
	 * DBSql calls are not caught and end the run.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		SDK.getLogAPI().consoleInfo("全量定时同步文件信息开始执行");
		// 开始时间计算当前任务消耗时间
		long startTime = System.currentTimeMillis();
		// The start time is formatted only for the log; nowDateJ is reassigned later to stamp
		// UPDATEDATE on each updated row.
		Date nowDateJ = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String format = sdf2.format(nowDateJ);
		SDK.getLogAPI().consoleInfo("开始时间" + format);

		// The job parameter is the workspace ID, which scopes every category lookup below.
		String wsId = SDK.getJobAPI().getJobParameter(jobExecutionContext);
		// 获取所有文件信息
		// 文件类型集合
		String process = "process";
		// Each category name acts as the parent ID whose descendants are collected for this
		// workspace.
		String org = "org";
		String data = "data";
		String itsystem = "itsystem";
		String control = "control";

		// 获取所有process 的 ID
		List<PALRepositoryModel> palProcessList = new ArrayList<PALRepositoryModel>();
		// Each cache call fills both a model list and an ID set; only the lists are read later.
		Set<String> palProcessIds = new HashSet<String>();
		// 获取所有org 的 ID
		List<PALRepositoryModel> palOrgList = new ArrayList<PALRepositoryModel>();
		Set<String> palOrgIds = new HashSet<String>();
		// 获取所有data 的 ID
		List<PALRepositoryModel> palDataList = new ArrayList<PALRepositoryModel>();
		Set<String> palDataIds = new HashSet<String>();
		// 获取所有itsystem 的 ID
		List<PALRepositoryModel> palItsystemList = new ArrayList<PALRepositoryModel>();
		Set<String> palItsystemIds = new HashSet<String>();
		// 获取所有control 的 ID
		List<PALRepositoryModel> palControlList = new ArrayList<PALRepositoryModel>();
		Set<String> palControlIds = new HashSet<String>();

		// The five calls are independent and fill separate list and set pairs, so their order does
		// not matter.
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, process, palProcessList, palProcessIds);
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, org, palOrgList, palOrgIds);
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, data, palDataList, palDataIds);
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, itsystem, palItsystemList, palItsystemIds);
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, control, palControlList, palControlIds);
		// Everything is merged into one list so that a single loop handles all categories; the
		// branch taken depends on the method ID, not on the category.
		List<PALRepositoryModel> palTotalList = new ArrayList<PALRepositoryModel>();
		palTotalList.addAll(palProcessList);
		palTotalList.addAll(palOrgList);
		palTotalList.addAll(palDataList);
		palTotalList.addAll(palItsystemList);
		palTotalList.addAll(palControlList);

		// Per-category and total counts are logged before any table is touched, to compare with
		// the insert, update and delete counts logged at the end.
		SDK.getLogAPI().consoleInfo("process下文件数量：" + palProcessList.size());
		SDK.getLogAPI().consoleInfo("org下文件数量：" + palOrgList.size());
		SDK.getLogAPI().consoleInfo("data下文件数量：" + palDataList.size());
		SDK.getLogAPI().consoleInfo("itsystem下文件数量：" + palItsystemList.size());
		SDK.getLogAPI().consoleInfo("control下文件数量：" + palControlList.size());
		SDK.getLogAPI().consoleInfo("文件总数量：" + palTotalList.size());

		//定义架构操作相关参数

		List<Map<String, ?>> oldFrameDataMaps = new ArrayList<Map<String, ?>>();
		// For each table there are three lists of named-parameter maps: rows to update, rows to
		// insert and keys to delete. The from...IDMaps list records every key seen in this run,
		// and the stale-row pass after the loop reads it.
		List<Map<String, ?>> newFrameDataMaps = new ArrayList<Map<String, ?>>();
		List<Map<String, ?>> delFrameDataMaps = new ArrayList<Map<String, ?>>();
		List<String> fromFrameDataIDMaps = new ArrayList<String>();

		//定义文件操作相关参数
		List<Map<String, ?>> oldFileDataMaps = new ArrayList<Map<String, ?>>();
		List<Map<String, ?>> newFileDataMaps = new ArrayList<Map<String, ?>>();
		List<Map<String, ?>> delFileDataMaps = new ArrayList<Map<String, ?>>();
		List<String> fromFileDataIDMaps = new ArrayList<String>();

		//定义节点操作相关参数
		List<Map<String, ?>> oldNodeDataMaps = new ArrayList<Map<String, ?>>();
		List<Map<String, ?>> newNodeDataMaps = new ArrayList<Map<String, ?>>();
		List<Map<String, ?>> delNodeDataMaps = new ArrayList<Map<String, ?>>();
		List<String> fromNodeDataIDMaps = new ArrayList<String>();

		//定义公共参数
		Map<String, Object> dataMap = new HashMap<String, Object>();
		// Empty placeholder; it is reassigned before each role-relation query.
		Object[] sqlParams = {};

		//更新架构
		String querySql = "SELECT FRAMEID FROM BO_EU_PAL_FRAME"; //查询底表架构ID列表
		// Snapshot taken before the loop, so rows inserted during this run are not in it and a
		// model is classified only against the state at start.
		List<String> frameIdList = DBSql.getList(querySql, String.class);
		SDK.getLogAPI().consoleInfo("架构底表长度：" + frameIdList.size());

		//更新文件
		querySql = "SELECT FILEID FROM BO_EU_PAL_FILE1"; //查询底表文件ID列表
		List<String> fileIdList = DBSql.getList(querySql, String.class);
		SDK.getLogAPI().consoleInfo("文件底表长度：" + fileIdList.size());

		//更新节点
		querySql = "SELECT NODEID FROM BO_EU_PAL_FILENODE5"; //查询底表节点ID列表
		List<String> nodeIdList = DBSql.getList(querySql, String.class);
		// Node rows are matched on a composite string built by the database, for example PLID F1
		// and NODEID N7 give "F1,N7", which is compared with FILEID + "," + NODEID further down.
		List<String> nodeKeyList = DBSql.getList("SELECT PLID || ',' || NODEID FROM BO_EU_PAL_FILENODE5", String.class);
		SDK.getLogAPI().consoleInfo("节点底表长度：" + nodeIdList.size());


		// The initial value is never written; each insert map draws a fresh UUID just before it is
		// built, and that UUID becomes the row's ID column.
		String uuId = SDK.getRuleAPI().executeAtScript("@uuid()"); //获取uuid

		// Shared formatter used to normalise the publication date text to yyyy-MM-dd.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		for (PALRepositoryModel fileModel : palTotalList) {

			List<Map<String, Object>> nodeElements = new ArrayList<Map<String, Object>>();

			// The method ID picks the path: "process.framework" goes to the frame table, any other
			// value goes to the file table, "process.epc" also produces node rows, and
			// "control.policy" also sets POLICYTYPE.
			String PLMETHODID = fileModel.getMethodId(); //架构类型 	架构 	所有类型

			String FILEID = fileModel.getId(); //文件ID 	通用
			String PLNAME = fileModel.getName(); //名称 	通用

			String plRid = fileModel.getPlRid();

			//如果不是最新发布版本 删除文件并跳过更新操作
			String sql = "SELECT ID FROM (SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLRID = ? AND ISPUBLISH ='1'  ORDER BY PLVER DESC ) WHERE ROWNUM<2";
			// Returns the ID of the published row with the highest PLVER for this PLRID; ROWNUM<2
			// applied to the ordered subquery keeps only the first row. When nothing is published,
			// palId is empty and the model is synced as usual.
			String palId = DBSql.getString(sql, new Object[]{plRid});
			if (UtilString.isNotEmpty(palId)) {
				// A model that is not the newest published version has its file-table row deleted
				// at once and is skipped. Because its ID is never added to a from...IDMaps list,
				// the stale pass treats it as absent too. For example, published versions with IDs
				// A at PLVER 1 and B at PLVER 2: A is removed and only B is synced.
				if (!FILEID.equals(palId)) {
					SDK.getLogAPI().consoleInfo("同步数据发现旧版本文件名称：" + PLNAME + "——文件id：" + FILEID);
					String dsql = "DELETE FROM BO_EU_PAL_FILE1 WHERE FILEID = ?";
					DBSql.update(dsql, new Object[]{FILEID});
					continue;
				}
			}


			// Last-modified time taken once per model and written to whichever table rows this
			// model produces.
			Timestamp MODIFYDATETIME = fileModel.getModifyDate(); //最后修改时间 	通用

			//架构
			if (PLMETHODID.equals("process.framework")) {
				// Level, parent and sibling order come straight from the model; FRAMETYPE stays
				// null unless the Frame_type attribute is present.
				Integer FRAMELEVEL = fileModel.getLevel(); //架构层级 	架构  	通用2
				String FRAMETYPE = null; //架构类型 	架构  	重要
				String FRAMEPARENTID = fileModel.getParentId(); //父节点ID 	架构  	通用3
				Integer FRAMEORDERINDEX = fileModel.getOrderIndex(); //同级排序 	架构 	通用4

				// 获取属性信息处理
				Map<String, JSONObject> frameAttrs = new HashMap<String, JSONObject>();

				// When the attribute lookup throws, the failure is logged, frameAttrs keeps its
				// empty map and the frame row is still written with a null FRAMETYPE.
				try {
					frameAttrs = new RepositoryAttribute().queryRepositoryAttributeById(FILEID);
				} catch (Exception e) {
					SDK.getLogAPI().consoleInfo("更新架构时文件ID" + FILEID + "数据异常");
				}
				//架构类型
				if (null != frameAttrs && !frameAttrs.isEmpty()) {

					// Only the attribute's "text" value is stored as the frame type.
					JSONObject Frame_type = frameAttrs.get("Frame_type");
					if (null != Frame_type) {
						FRAMETYPE = Frame_type.getString("text");
					}

				}

				//处理表数据
				fromFrameDataIDMaps.add(FILEID);

				//底表数据更新

				if (frameIdList.contains(FILEID)) { //判断底表架构id列表是否包含当前id，包含则更新，不包含则插入

					// Existing frame: the map's keys must match the named parameters of the UPDATE
					// statement; no uuId is put because the row's ID column is left unchanged.
					dataMap = new HashMap<String, Object>();
					// Each updated row gets the time it was prepared, not the job start time.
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
					dataMap = new HashMap<String, Object>();
					// New frame: a fresh UUID becomes the primary key. UPDATEDATE is not set
					// because the INSERT statement does not list that column.
					uuId = SDK.getRuleAPI().executeAtScript("@uuid()");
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

				//文件
			} else {
				// Hierarchy fields of a non-framework model, read directly from the model.
				Integer PLLEVEL = fileModel.getLevel(); //层级 	所有类型 	通用2
				String PLPARENTID = fileModel.getParentId();//父节点ID 	所有类型 	通用3
				Integer PLORDERINDEX = fileModel.getOrderIndex();//同级排序 	所有类型 	通用4
				String PLCATEGORY = fileModel.getMethodCategory();//资产大类 	所有类型 	通用5

				String CREATEPER = fileModel.getCreateUser();//创建人 	所有类型
				String MODIFYPER = fileModel.getModifyUser();//修改人 	所有类型
				Timestamp CREATEDATETIME = fileModel.getCreateDate();//创建日期 	所有类型

				// Version is kept as a double and bound as a number.
				double FILEVERSION = fileModel.getVersion();//文件版本 	所有类型
				// Attribute-derived fields start as empty strings, so a missing attribute writes
				// "" rather than null. LEADPROCESS and REARPROCESS stay "" for anything other than
				// EPC processes.
				String PUBDEPT = "";//发布部门 	制度  	重要
				String PUBDATETIME = "";//发布时间 	制度    	重要
				String FILESTATE = "";//文件状态 	所有类型 	重要
				String FILEUSESTATE = "";//制度使用状态 	制度 	重要
				Long VIEWCOUNT = fileModel.getViewCount();//浏览次数 	所有类型
				// The three ancestor IDs are filled from the parent framework chain below; they
				// stay empty when no ancestor of that level is found.
				String L1ID = "";//1级父节点id
				String L2ID = "";//2级父节点id
				String L3ID = "";//3级父节点id
				String LEADPROCESS = "";//先导流程 	流程-epc 	重要
				String REARPROCESS = "";//后置流程 	流程-epc 	重要
				String PROCESSKPI = "";//流程绩效指标 	流程-epc    重要
				String RELEVANTFILE = "";//相关制度 	制度 	重要
				String SUPPORTFILE = "";//制度表单 	制度 	重要
				String POLICYTYPE = "";//制度类型 	制度 	重要

				List<RowMap> parentMaps = new ArrayList<RowMap>();
				// The ancestor lookup runs only for a non-empty parent ID; otherwise parentMaps
				// stays empty and all three ancestor IDs remain "".
				if ((null != PLPARENTID) && (!PLPARENTID.equals(""))) {
					parentMaps = GetNodesUtil.getParentFrame(PLPARENTID, parentMaps);
				}

				if ((null != parentMaps) && (!parentMaps.isEmpty())) {
					for (RowMap parentMap : parentMaps
					) {
						// Each ancestor row carries its framework level and ID. Levels 1 to 3 map
						// to L1ID to L3ID and other levels are ignored; if two ancestors share a
						// level, the later one in the list wins. For example, rows (3, X), (2, Y),
						// (1, Z) give L3ID=X, L2ID=Y, L1ID=Z.
						Integer parentLevel = parentMap.getInt("FRAMELEVEL");
						String parentID = parentMap.getString("FRAMEID");
						//父节点层级为3
						if (parentLevel.equals(3)) {
							L3ID = parentID;
						}
						//父节点层级为2
						if (parentLevel.equals(2)) {
							L2ID = parentID;
						}
						//父节点层级为1
						if (parentLevel.equals(1)) {
							L1ID = parentID;
						}
					}
				}

				//文件状态
				FILESTATE = "0";
				// The flags are checked in sequence, so the last true one wins: stopped "3" over
				// approval "2" over published "1", and "0" when none is set. A model that is both
				// published and stopped gets "3".
				if (fileModel.isPublish()) {
					FILESTATE = "1";
				}
				if (fileModel.isApproval()) {
					FILESTATE = "2";
				}
				if (fileModel.isStop()) {
					FILESTATE = "3";
				}
				//是否使用
				if (fileModel.isUse()) {
					// Use state is "1" or "0" and always set for files.
					FILEUSESTATE = "1";
				} else {
					FILEUSESTATE = "0";
				}

				// 获取属性信息处理
				Map<String, JSONObject> fileAttrJsonMap = new HashMap<String, JSONObject>();

				// When the lookup throws, the map stays empty and every attribute-derived field
				// keeps its "" default.
				try {
					fileAttrJsonMap = new RepositoryAttribute().queryRepositoryAttributeById(FILEID);
				} catch (Exception e) {
					SDK.getLogAPI().consoleInfo("更新文件时文件ID" + FILEID + "数据异常");
				}

				if ((null != fileAttrJsonMap) && (!fileAttrJsonMap.isEmpty())) {

					//发布部门
					JSONObject Issuing_department = fileAttrJsonMap.get("Issuing_department");
					if ((null != Issuing_department) && (!Issuing_department.equals(""))) {
						// Each array element is turned back into a JSON object through its string
						// form, and its "id" values are joined with spaces. The leading space is
						// then cut off by substring(1). For example, ids D1 and D2 give " D1 D2"
						// and then "D1 D2". An empty array leaves PUBDEPT as "".
						JSONArray PUBDEPTJA = Issuing_department.getJSONArray("value");
						if ((null != PUBDEPTJA) && (!PUBDEPTJA.isEmpty())) {

							for (Object PUBDEPTO : PUBDEPTJA
							) {
								JSONObject PUBDEPTJO = JSONObject.parseObject(String.valueOf(PUBDEPTO));
								PUBDEPT = PUBDEPT + " " + PUBDEPTJO.getString("id");
							}
							PUBDEPT = PUBDEPT.substring(1);
						}
					}

					//发布时间
					PUBDATETIME = "";
					// The drafted-and-revised date attribute supplies the publication time. It is
					// used only when its text is non-empty and CheckUtil.isDate accepts it.
					JSONObject effective_date = fileAttrJsonMap.get("Drafted_and_revised_date");
					if ((null != effective_date) && (!effective_date.equals(""))) {
						// Parsing with yyyy-MM-dd and formatting again normalises the text:
						// single-digit months or days come back zero-padded, and any text after
						// the date part is dropped.
						String pubDateString = effective_date.getString("text");
						//判断是否是日期格式，不是则无法转换
						if ((null != pubDateString) && (!pubDateString.equals("")) && CheckUtil.isDate(pubDateString)) {
							//将日期字符串规范为yyyy-MM-dd格式
							Date parse = null;
							try {
								parse = sdf1.parse(pubDateString);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							PUBDATETIME = sdf1.format(parse);
						}
					}

					//流程
					if (PLMETHODID.equals("process.epc")) {
						//先导流程
						JSONObject lead_process = fileAttrJsonMap.get("lead_process");
						// Lead process is "1" when its value array has entries and "0" when the
						// attribute or its array is missing or empty.
						if ((null != lead_process) && (!lead_process.equals(""))) {
							JSONArray lpValue = lead_process.getJSONArray("value");
							if ((null != lpValue) && (!lpValue.isEmpty())) {
								LEADPROCESS = "1";
							} else {
								LEADPROCESS = "0";
							}
						} else {
							LEADPROCESS = "0";
						}
						//后置流程
						JSONObject rear_process = fileAttrJsonMap.get("rear_process");
						// Rear process uses the same rule as the lead process: "1" for a non-empty
						// value array, else "0".
						if ((null != rear_process) && (!rear_process.equals(""))) {
							JSONArray rpValue = rear_process.getJSONArray("value");
							if ((null != rpValue) && (!rpValue.isEmpty())) {
								REARPROCESS = "1";
							} else {
								REARPROCESS = "0";
							}
						} else {
							REARPROCESS = "0";
						}
					}
					//流程绩效
					JSONObject performance = fileAttrJsonMap.get("Process_performance_metrics");
					// Unlike the lead and rear flags, KPIs are read for every non-framework type.
					// The "fileId" of each entry is joined with single spaces, in the same way as
					// the departments.
					if ((null != performance) && (!performance.equals(""))) {
						JSONArray performanceJA = performance.getJSONArray("value");
						if ((null != performanceJA) && (!performanceJA.isEmpty())) {
							for (Object performanceO : performanceJA) {
								JSONObject performanceJO = JSONObject.parseObject(String.valueOf(performanceO));
								PROCESSKPI = PROCESSKPI + " " + performanceJO.getString("fileId");
							}
							PROCESSKPI = PROCESSKPI.substring(1);
						}
					}
					//相关制度
					JSONObject R_relevant_flies = fileAttrJsonMap.get("R_relevant_flies");
					// Related-file IDs are taken from each entry's "fileId" and space-joined; the
					// attribute key is matched exactly as spelled.
					if ((null != R_relevant_flies) && (!R_relevant_flies.equals(""))) {
						JSONArray RELEVANTFILEJA = R_relevant_flies.getJSONArray("value");
						if ((null != RELEVANTFILEJA) && (!RELEVANTFILEJA.isEmpty())) {
							for (Object RELEVANTFILEO : RELEVANTFILEJA) {
								JSONObject RELEVANTFILEJO = JSONObject.parseObject(String.valueOf(RELEVANTFILEO));
								RELEVANTFILE = RELEVANTFILE + " " + RELEVANTFILEJO.getString("fileId");
							}
							RELEVANTFILE = RELEVANTFILE.substring(1);
						}
					}
					//制度表单
					JSONObject support_files = fileAttrJsonMap.get("support_files");
					// Support-form IDs are collected with the same space-joined "fileId" rule.
					if ((null != support_files) && (!support_files.equals(""))) {
						JSONArray SUPPORTFILEJA = support_files.getJSONArray("value");
						if ((null != SUPPORTFILEJA) && (!SUPPORTFILEJA.isEmpty())) {
							for (Object SUPPORTFILEO : SUPPORTFILEJA
							) {
								JSONObject SUPPORTFILEJO = JSONObject.parseObject(String.valueOf(SUPPORTFILEO));
								SUPPORTFILE = SUPPORTFILE + " " + SUPPORTFILEJO.getString("fileId");
							}
							SUPPORTFILE = SUPPORTFILE.substring(1);
						}
					}

				}


				// Reset so that shapes loaded for one model never leak into the next model's
				// policy type.
				nodeElements = new ArrayList<Map<String, Object>>();

				//制度
				if (PLMETHODID.equals("control.policy")) {
					try {
						// Only policy files load their diagram shapes; a failure is logged and
						// POLICYTYPE stays "".
						nodeElements = CoeDesignerUtil.getShapeMessageJson4(FILEID); //获取节点形状属性
					} catch (Exception e) {

						SDK.getLogAPI().consoleInfo("获取制度类型过程中，文件ID：" + FILEID + "获取节点形状属性异常");
					}
				}
				if ((null != nodeElements) && (!nodeElements.isEmpty())) {
					for (Map<String, Object> nodeElement : nodeElements) {
						// A shape without a type gives the string "null" here, which matches
						// neither case. When several shapes match, the last one sets the policy
						// type.
						String NODETYPE = String.valueOf(nodeElement.get("type")); //节点类型  制度类型用

						if (NODETYPE.equals("regulation")) {
							POLICYTYPE = "regulation"; //制度类型
						} else if (NODETYPE.equals("I/O_L4")) {
							POLICYTYPE = "I/O_L4";
						}
					}
				}

				//底表数据更新
				fromFileDataIDMaps.add(FILEID);
				// The key is added to the seen list before branching, so an updated or an inserted
				// file is equally protected from the stale delete.
				if (fileIdList.contains(FILEID)) { //判断底表文件id列表是否包含当前id，包含则更新，不包含则插入

					// Update map for an existing file; every key must have a matching named
					// parameter in the UPDATE statement, which also writes FILEUSESTATE and
					// UPDATEDATE.
					dataMap = new HashMap<String, Object>();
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

				} else {
					dataMap = new HashMap<String, Object>();
					// New file row with a fresh UUID as primary key; as with frames, the INSERT
					// statement has no UPDATEDATE column.
					uuId = SDK.getRuleAPI().executeAtScript("@uuid()");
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
				}

				//节点表数据
				nodeElements = new ArrayList<Map<String, Object>>();
				// Node rows come only from EPC processes. The reset above means every other type
				// leaves nodeElements empty and produces none.
				if (PLMETHODID.equals("process.epc")) {
					try {
						nodeElements = CoeDesignerUtil.getShapeMessageJson4(FILEID); //获取流程节点形状属性
					} catch (Exception e) {
						SDK.getLogAPI().consoleInfo("获取节点属性过程中，文件ID：" + FILEID + "获取节点形状属性异常");
					}
				}

				if ((null != nodeElements) && (!nodeElements.isEmpty())) {
					for (Map<String, Object> nodeElement : nodeElements) {
						// Missing id or type values turn into the string "null" through
						// String.valueOf, so an untyped shape never passes the business-node
						// filter.
						String NODEID = String.valueOf(nodeElement.get("id")); //节点ID
						String NODETYPE = String.valueOf(nodeElement.get("type")); //节点类型
						//如果是业务节点才处理后续
						if (NODETYPE.equals("method_approval_node") || NODETYPE.equals("method_service_node") || NODETYPE.equals("method_approval_node3") || NODETYPE.equals("method_service_node4")) {
							// Only the four business node types listed above reach this point; all
							// other shapes are skipped and are never recorded as seen.
							String NODENAME = String.valueOf(nodeElement.get("name")); //节点名称
							// The attributes value is re-parsed from its string form into a JSON
							// array of key/value objects.
							JSONArray attributesArray = JSON.parseArray(String.valueOf(nodeElement.get("attributes")));//获取attributes对应的JSON数组

							// All node fields default to "", so a node without a given attribute
							// writes an empty string.
							String ITSYSVAL = "";//信息系统
							String ACTIVITYNUMBER = ""; //活动标识号
							String ACTIVITYDESC = ""; //活动描述
							String ROLE = "";//角色
							String ROLENAME = "";//角色名称
							String POST = "";//岗位
							String POSTNAME = "";//岗位名称

							if ((null != attributesArray) && (!attributesArray.isEmpty())) {
								// Attributes are matched by key; if a key appears twice, the later
								// value overwrites the earlier one.
								for (Object attribute : attributesArray) {
									JSONObject attributeJO = JSON.parseObject(String.valueOf(attribute));
									String SHAPEATTRKEY = attributeJO.getString("key"); //节点属性key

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
										// A non-empty role triggers a lookup across role-relation
										// files. When the role attribute is present but empty, the
										// post is read from the node itself. When the node has no
										// role attribute at all, neither path runs and the post
										// fields stay "".
										String nodeRoleText = attributeJO.getString("value");
										ROLE = nodeRoleText;
										//判断节点属性角色是否为空，如果不为空则从角色关联文件中查询岗位，否则从节点属性中取岗位
										if ((null != ROLE) && (!ROLE.equals(""))) {
											// The relation query filters by process file only, so
											// every role node of the same file searches the same
											// set of related files.
											sqlParams = new Object[]{FILEID};
											List<RowMap> roleFileRowMaps = new ArrayList<RowMap>();
											try {
												// A failed query is logged and leaves the empty
												// list, so POST, ROLENAME and POSTNAME stay "".
												roleFileRowMaps = DBSql.getMaps("SELECT RELATIONFILEID FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID=? AND ATTRID='role'", sqlParams); //查询文件，属性为角色的关系文件id
											} catch (Exception e) {
												SDK.getLogAPI().consoleInfo("获取流程节点角色属性关联文件时文件ID：" + FILEID + "节点ID：" + NODEID + "异常");
											}
											if ((null != roleFileRowMaps) && (!roleFileRowMaps.isEmpty())) {
												for (RowMap roleFileRowMap : roleFileRowMaps) {
													String RELATIONFILEID = roleFileRowMap.getString("RELATIONFILEID");

													List<Map<String, Object>> roleShapes = new ArrayList<Map<String, Object>>();
													try {
														// Errors while loading a related file's shapes are
														// swallowed and that file contributes nothing.
														roleShapes = CoeDesignerUtil.getShapeMessageJson4(RELATIONFILEID); //获取角色文件节点形状属性
													} catch (Exception e) {

													}
													if ((null != roleShapes) && (!roleShapes.isEmpty())) {
														for (Map<String, Object> roleShape : roleShapes
														) {
															String roleFileNodeName = String.valueOf(roleShape.get("name")); //获取角色文件节点名称
															// A related shape matches when its name occurs
															// anywhere inside the node's role text. Each match
															// overwrites POST and the names, so the last
															// matching shape decides. For example, role text
															// "Buyer, Auditor" matches shapes named Buyer and
															// Auditor, and Auditor's values are kept when it
															// comes second.
															if (nodeRoleText.contains(roleFileNodeName)) {
																JSONArray roleShapeJA = null;
																try {
																	roleShapeJA = JSONArray.parseArray(String.valueOf(roleShape.get("attributes")));
																} catch (Exception e) {
																	SDK.getLogAPI().consoleInfo("获取角色节点形状属性jsonArray文件ID：" + RELATIONFILEID + "异常");
																}
																if ((null != roleShapeJA) && (!roleShapeJA.isEmpty())) {
																	for (Object roleShapeO : roleShapeJA
																	) {
																		JSONObject roleShapeJO = JSON.parseObject(String.valueOf(roleShapeO));
																		String roleShapeKey = roleShapeJO.getString("key"); //节点属性key
																		if (roleShapeKey.equals("post")) {
																			POST = roleShapeJO.getString("value");
																		}
																		if (roleShapeKey.equals("post_text")) {
																			// The related shape's post_text fills both ROLENAME
																			// and POSTNAME with the same value.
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

										} else { //角色为空时从节点属性中取岗位
											// With an empty role, the node's own attributes are
											// scanned again for post and post_text; ROLENAME stays
											// "" on this path.
											for (Object attribute1 : attributesArray
											) {
												JSONObject attributeJO1 = JSON.parseObject(String.valueOf(attribute1));
												String SHAPEATTRKEY1 = attributeJO1.getString("key"); //节点属性key
												if (SHAPEATTRKEY1.equals("post")) {
													POST = attributeJO1.getString("value");
												}
												if (SHAPEATTRKEY1.equals("post_text")) {
													POSTNAME = attributeJO1.getString("value");
												}
											}
										}
									}
								}
							}

							//底表更新
							fromNodeDataIDMaps.add(NODEID);
							// The update matches on both PLID and NODEID, as this check does. The
							// insert and the delete use NODEID alone.
							if (nodeKeyList.contains(FILEID + "," + NODEID)) { //判断底表节点id列表是否包含当前id，包含则更新，不包含则插入

								// Update map for an existing node. PLID and NODEID serve as the
								// WHERE keys, and the other entries are the columns that get
								// overwritten.
								dataMap = new HashMap<String, Object>();
								nowDateJ = new Date(System.currentTimeMillis());
								Timestamp nowDateTime = new Timestamp(nowDateJ.getTime());
								// Stamped with the time the row was prepared.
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
								dataMap = new HashMap<String, Object>();
								// New node row with a fresh UUID as primary key and no UPDATEDATE,
								// matching the INSERT column list.
								uuId = SDK.getRuleAPI().executeAtScript("@uuid()");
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
			}

		}

		//整理架构底表可删除id列表
		if ((null != frameIdList) && (!frameIdList.isEmpty())) {
			// Any stored framework ID not seen in this run is marked for deletion, including
			// frameworks skipped by the version check. For example, stored F1, F2 and F3 with only
			// F1 and F3 seen delete F2.
			for (String frameIdOfList : frameIdList) {
				if (!fromFrameDataIDMaps.contains(frameIdOfList)) {
					dataMap = new HashMap<String, Object>();
					dataMap.put("FRAMEID", frameIdOfList);
					delFrameDataMaps.add(dataMap);
				}
			}
		}

		//批量更新
		if (null != oldFrameDataMaps && !oldFrameDataMaps.isEmpty()) {
			// batchUpdate binds each map's values to the :NAME placeholders by key. A key missing
			// from the map would leave its placeholder unbound.
			String oldFrameDataSql = "UPDATE BO_EU_PAL_FRAME SET FRAMENAME=:FRAMENAME, FRAMELEVEL=:FRAMELEVEL, FRAMETYPE=:FRAMETYPE, FRAMEPARENTID=:FRAMEPARENTID, FRAMEORDERINDEX=:FRAMEORDERINDEX, MODIFYDATETIME=:MODIFYDATETIME, UPDATEDATE=:UPDATEDATE WHERE FRAMEID=:FRAMEID";
			DBSql.batchUpdate(oldFrameDataSql, oldFrameDataMaps);
		}

		//批量插入
		if ((null != newFrameDataMaps) && (!newFrameDataMaps.isEmpty())) {
			// Inserts run after updates. The two lists are disjoint by construction, because a key
			// goes to one or the other based on the start snapshot.
			String newFrameDataSql = "INSERT INTO BO_EU_PAL_FRAME(ID,FRAMEID,FRAMENAME,FRAMELEVEL,FRAMETYPE,FRAMEPARENTID,FRAMEORDERINDEX,MODIFYDATETIME) " +
					" VALUES(:uuId, :FRAMEID, :FRAMENAME, :FRAMELEVEL, :FRAMETYPE, :FRAMEPARENTID, :FRAMEORDERINDEX, :MODIFYDATETIME)";
			DBSql.batchUpdate(newFrameDataSql, newFrameDataMaps);
		}

		//清除不存在的废数据
		if ((null != delFrameDataMaps) && (!delFrameDataMaps.isEmpty())) {

			// Deletes come last; their keys are stored IDs that were not seen, so they never
			// overlap the update list.
			String delFrameDataSql = "DELETE FROM BO_EU_PAL_FRAME WHERE FRAMEID=:FRAMEID";
			DBSql.batchUpdate(delFrameDataSql, delFrameDataMaps);
		}

		// Counts logged after the frame table is flushed and before the file table is touched.
		SDK.getLogAPI().consoleInfo("新增架构" + newFrameDataMaps.size());
		SDK.getLogAPI().consoleInfo("修改架构" + oldFrameDataMaps.size());
		SDK.getLogAPI().consoleInfo("删除架构" + delFrameDataMaps.size());

		//整理文件底表可删除id列表
		if ((null != fileIdList) && (!fileIdList.isEmpty())) {
			for (String fileIdOfList : fileIdList) {
				// Older versions already removed in the loop are also absent from the seen list,
				// so their delete here finds no row.
				if (!fromFileDataIDMaps.contains(fileIdOfList)) {
					dataMap = new HashMap<String, Object>();
					dataMap.put("FILEID", fileIdOfList);
					delFileDataMaps.add(dataMap);
				}
			}
		}

		//批量更新
		if (null != oldFileDataMaps && !oldFileDataMaps.isEmpty()) {
			// Column list mirrors the keys put in each update map; adding a column needs both the
			// SQL and every update map changed.
			String oldFileDataSql = "UPDATE BO_EU_PAL_FILE1 SET PLNAME=:PLNAME, PLLEVEL=:PLLEVEL, PLPARENTID=:PLPARENTID, PLORDERINDEX=:PLORDERINDEX, PLCATEGORY=:PLCATEGORY, " +
					" PLMETHODID=:PLMETHODID, FILEVERSION=:FILEVERSION, CREATEPER=:CREATEPER, MODIFYPER=:MODIFYPER, " +
					" PUBDEPT=:PUBDEPT, PUBDATETIME=:PUBDATETIME, FILESTATE=:FILESTATE, VIEWCOUNT=:VIEWCOUNT, L1ID=:L1ID, " +
					" L2ID=:L2ID, L3ID=:L3ID, LEADPROCESS=:LEADPROCESS, REARPROCESS=:REARPROCESS, PROCESSKPI=:PROCESSKPI, " +
					" RELEVANTFILE=:RELEVANTFILE, SUPPORTFILE=:SUPPORTFILE, POLICYTYPE=:POLICYTYPE, " +
					" CREATEDATETIME=:CREATEDATETIME, MODIFYDATETIME=:MODIFYDATETIME, FILEUSESTATE=:FILEUSESTATE, UPDATEDATE=:UPDATEDATE " +
					" WHERE FILEID=:FILEID";
			DBSql.batchUpdate(oldFileDataSql, oldFileDataMaps);
		}

		//批量插入
		if ((null != newFileDataMaps) && (!newFileDataMaps.isEmpty())) {
			// Insert columns and placeholders must stay aligned with the keys put in each insert
			// map; UPDATEDATE is not part of them.
			String newFileDataSql = "INSERT INTO BO_EU_PAL_FILE1 (ID, FILEID, PLNAME, PLLEVEL, PLPARENTID, PLORDERINDEX, PLCATEGORY, PLMETHODID," +
					" FILEVERSION, CREATEPER, MODIFYPER, PUBDEPT, PUBDATETIME,  FILESTATE, VIEWCOUNT, L1ID, L2ID, L3ID," +
					" LEADPROCESS, REARPROCESS, PROCESSKPI, RELEVANTFILE, SUPPORTFILE, POLICYTYPE, FILEUSESTATE, CREATEDATETIME," +
					" MODIFYDATETIME ) " +
					" VALUES(:uuId, :FILEID, :PLNAME, :PLLEVEL, :PLPARENTID, :PLORDERINDEX, :PLCATEGORY, :PLMETHODID, " +
					" :FILEVERSION, :CREATEPER, :MODIFYPER, :PUBDEPT, :PUBDATETIME, :FILESTATE, :VIEWCOUNT, :L1ID, :L2ID, " +
					" :L3ID, :LEADPROCESS, :REARPROCESS, :PROCESSKPI, :RELEVANTFILE, :SUPPORTFILE, :POLICYTYPE, :FILEUSESTATE," +
					" :CREATEDATETIME, :MODIFYDATETIME)";
			DBSql.batchUpdate(newFileDataSql, newFileDataMaps);
		}

		//清除不存在的废数据
		if ((null != delFileDataMaps) && (!delFileDataMaps.isEmpty())) {

			// Removes file rows whose IDs were not seen in this run.
			String delFileDataSql = "DELETE FROM BO_EU_PAL_FILE1 WHERE FILEID=:FILEID";
			DBSql.batchUpdate(delFileDataSql, delFileDataMaps);
		}

		SDK.getLogAPI().consoleInfo("新增文件" + newFileDataMaps.size());
		SDK.getLogAPI().consoleInfo("修改文件" + oldFileDataMaps.size());
		SDK.getLogAPI().consoleInfo("删除文件" + delFileDataMaps.size());

		//整理节点底表可删除id列表
		if ((null != nodeIdList) && (!nodeIdList.isEmpty())) {
			// Staleness here is judged by NODEID alone: a stored node row is kept whenever its
			// NODEID appears under any process in this run, whatever its PLID.
			for (String nodeIdOfList : nodeIdList) {
				if (!fromNodeDataIDMaps.contains(nodeIdOfList)) {
					dataMap = new HashMap<String, Object>();
					dataMap.put("NODEID", nodeIdOfList);
					delNodeDataMaps.add(dataMap);
				}
			}
		}

		//批量更新
		if (null != oldNodeDataMaps && !oldNodeDataMaps.isEmpty()) {
			// Each update touches only the row whose PLID and NODEID both match, the same pair
			// used to classify it.
			String oldNodeDataSql = "UPDATE BO_EU_PAL_FILENODE5 SET NODENAME=:NODENAME, NODETYPE=:NODETYPE, PLNAME=:PLNAME, NODECATEGORY=:NODECATEGORY, ITSYSVAL=:ITSYSVAL, " +
					" ACTIVITYNUMBER=:ACTIVITYNUMBER, ACTIVITYDESC=:ACTIVITYDESC, ROLE=:ROLE, POST=:POST, ROLENAME=:ROLENAME, POSTNAME=:POSTNAME, MODIFYDATETIME=:MODIFYDATETIME, UPDATEDATE=:UPDATEDATE " +
					" WHERE PLID=:PLID AND NODEID=:NODEID";
			DBSql.batchUpdate(oldNodeDataSql, oldNodeDataMaps);

		}

		//批量插入
		if ((null != newNodeDataMaps) && (!newNodeDataMaps.isEmpty())) {
			// New node rows carry PLID and a UUID primary key.
			String newNodeDataSql = "INSERT INTO BO_EU_PAL_FILENODE5 (ID, NODEID, NODENAME, NODETYPE, PLID, PLNAME, NODECATEGORY, ITSYSVAL," +
					" ACTIVITYNUMBER, ACTIVITYDESC, ROLE, POST, ROLENAME, POSTNAME, MODIFYDATETIME) " +
					" VALUES(:uuId, :NODEID, :NODENAME, :NODETYPE, :PLID, :PLNAME, :NODECATEGORY, :ITSYSVAL, :ACTIVITYNUMBER," +
					" :ACTIVITYDESC, :ROLE, :POST, :ROLENAME, :POSTNAME, :MODIFYDATETIME)";
			DBSql.batchUpdate(newNodeDataSql, newNodeDataMaps);
		}
		//清除不存在的废数据
		if ((null != delNodeDataMaps) && (!delNodeDataMaps.isEmpty())) {

			// Deletes every stored row with the given NODEID, across all PLIDs.
			String delNodeDataSql = "DELETE FROM BO_EU_PAL_FILENODE5 WHERE NODEID=:NODEID";
			DBSql.batchUpdate(delNodeDataSql, delNodeDataMaps);
		}

		SDK.getLogAPI().consoleInfo("新增节点" + newNodeDataMaps.size());
		SDK.getLogAPI().consoleInfo("修改节点" + oldNodeDataMaps.size());
		SDK.getLogAPI().consoleInfo("删除节点" + delNodeDataMaps.size());

		long endTime = System.currentTimeMillis();
		// The end time is logged as raw epoch milliseconds, and the running time is the difference
		// from the start in milliseconds.
		SDK.getLogAPI().consoleInfo("结束时间" + endTime);
		SDK.getLogAPI().consoleInfo("运行时间" + (endTime - startTime));
	}

}

/*
 * Keeps the framework table BO_EU_PAL_FRAME and the architecture-level properties of repository
 * files in step with one fixed process workspace, and two mapped endpoints drive the work. The
 * first endpoint runs syncFileData, which compares framework models from the repository cache
 * against BO_EU_PAL_FRAME and batch-inserts, updates and deletes rows, then runs sre2. The second
 * runs sre, which walks up the parent chain of each process, policy, flowchart or form file to
 * write its level names and PLLEVEL and logs one result record per file, then runs sre2. Both
 * endpoints run sre2 last because it recomputes framework levels from their names and copies them
 * into BO_EU_PAL_FRAME.FRAMELEVEL, overriding the level syncFileData wrote.
 */
package com.jalmevik.user.apps.app.reportform.controller;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.yili.reportform.util.RepositoryAttribute;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Controller
public class SyncFrameData_job_Controller {

	/**
	 * Runs syncFileData before sre2 so that frame rows inserted in this call already exist when
	 * sre2 sets their FRAMELEVEL. Then it answers with "ok" under the key reslut.
	 */
	@Mapping("com.jalmevik.user.apps.app.reportform.controller.SyncFrameData_job_Controller")
	public ResponseObject CheckUser(String sid, String fileName) {
		ResponseObject ro = ResponseObject.newOkResponse();
		syncFileData();
		sre2();
		ro.put("reslut", "ok");
		return ro;
	}
	/**
	 * Runs sre before sre2. sre sets PLLEVEL only on rows whose PLMETHODID is not
	 * process.framework, while sre2 sets it on framework rows, so each step updates PLLEVEL on
	 * different rows.
	 */
	@Mapping("com.jalmevik.user.apps.app.reportform.controller.SyncFrameData_job_Controller_resul")
	public ResponseObject CheckUser2(String sid, String fileName) {
		System.err.println("刷新模型架构属性开始=============>");
		ResponseObject ro = ResponseObject.newOkResponse();
		sre();
		sre2();
		ro.put("reslut", "ok");
		return ro;
	}

	/**
	 * Climbs at most three ancestors above a file's parent by querying PLPARENTID. How far the
	 * climb gets sets PLLEVEL (2 to 5) and the Process_Architecture_L1..L4 properties. The topmost
	 * ancestor found always lands in L1, and unfilled levels get "/".
	 */
	public void sre() {
		List<PALRepositoryModel> palRepositoryModels = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getAllCoeProcessLevelByWsId("7d3ca852-a0bd-42e6-80b1-3dcea6f55083");

		for (PALRepositoryModel palRepositoryModel : palRepositoryModels) {
			// A fresh BO per file collects PLNAME, PLID, L1 to L4, LEVELS and RESULT, and the
			// finally block saves it even when the climb fails part way.
			BO bo = new BO();
			boolean isResul = true;
			String name = palRepositoryModel.getName();
			String methodId = palRepositoryModel.getMethodId();
			String uuid = palRepositoryModel.getId();
			bo.set("PLNAME", name);
			bo.set("PLID", uuid);
			if ("process.epc".equals(methodId) || "control.policy".equals(methodId) || "process.flowchart".equals(methodId) || "data.form".equals(methodId)) {
				try {
					String frameworkName1 = "";
					String parentId1 = palRepositoryModel.getParentId();
					PALRepositoryModel parentMode1 = PALRepositoryCache.getCache().get(parentId1);
					if (parentMode1 != null) {
						frameworkName1 = parentMode1.getName();
					}
					PALRepositoryPropertyDao propertyDao = new PALRepositoryPropertyDao();
					if (isResul) {
						// Example: a parent named "1.2.3 Purchasing" has its last dot at index 3,
						// so the substring starts at 5 and gives "Purchasing"; the +2 skips the
						// dot and the one character after it. If the parent is not in the cache,
						// the name stays empty, substring(1) throws, and the catch marks the file
						// 失败.
						String name1 = frameworkName1.substring(frameworkName1.lastIndexOf(".") + 2).trim();
						bo.set("L4", name1);
						// L4 is written here before the depth is known. If the climb stops early,
						// the branches below write L1 to L4 again with shifted values, and those
						// later writes win.
						propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L4", name1);

						// Each step takes two queries: first the current ancestor's PLPARENTID,
						// then that parent row's name and ID. A null map from the second query
						// ends the chain and leads into one of the shorter-depth branches.
						String sql4 = "SELECT PLPARENTID FROM App_Act_Coe_Pal_Repository WHERE ID ='" + parentId1 + "'";
						String prd4 = DBSql.getString(sql4);
						String sqlp4 = "SELECT PLNAME,ID FROM App_Act_Coe_Pal_Repository WHERE ID ='" + prd4 + "'";
						RowMap map4 = DBSql.getMap(sqlp4, new Object[0]);
						if (map4 != null) {
							String uuid4 = map4.getString("ID");
							String plName4 = map4.getString("PLNAME");
							String name4 = plName4.substring(plName4.lastIndexOf(".") + 2).trim();
							bo.set("L3", name4);
							propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L3", name4);

							String sql2 = "SELECT PLPARENTID FROM App_Act_Coe_Pal_Repository WHERE ID ='" + uuid4 + "'";
							String prd2 = DBSql.getString(sql2);
							String sqlp2 = "SELECT PLNAME,ID FROM App_Act_Coe_Pal_Repository WHERE ID ='" + prd2 + "'";
							RowMap map2 = DBSql.getMap(sqlp2, new Object[0]);
							if (map2 != null) {
								String uuid2 = map2.getString("ID");
								String plName2 = map2.getString("PLNAME");
								String name2 = plName2.substring(plName2.lastIndexOf(".") + 2).trim();
								bo.set("L2", name2);
								propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L2", name2);

								String sql1 = "SELECT PLPARENTID FROM App_Act_Coe_Pal_Repository WHERE ID ='" + uuid2 + "'";
								String prd1 = DBSql.getString(sql1);
								String sqlp1 = "SELECT PLNAME,ID FROM App_Act_Coe_Pal_Repository WHERE ID ='" + prd1 + "'";
								RowMap map1 = DBSql.getMap(sqlp1, new Object[0]);
								if (map1 != null) {
									String plName1 = map1.getString("PLNAME");
									String name3 = plName1.substring(plName1.lastIndexOf(".") + 2).trim();
									bo.set("L1", name3);
									bo.set("LEVELS", "5");
									propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L1", name3);
									DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLLEVEL = '5' WHERE ID ='" + uuid + "' AND PLMETHODID != 'process.framework'");
								} else {
									bo.set("L1", name2);
									bo.set("L2", name4);
									bo.set("L3", name1);
									bo.set("L4", "/");
									bo.set("LEVELS", "4");
									DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLLEVEL = '4' WHERE ID ='" + uuid + "' AND PLMETHODID != 'process.framework'");
									propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L4", "/");
									propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L3", name1);
									propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L1", name2);
									propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L2", name4);
								}
							} else {
								// Only two levels above the file gives depth 3: L1 is the
								// grandparent's name, L2 the parent's, and L3 and L4 are "/".
								DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLLEVEL = '3' WHERE ID ='" + uuid + "' AND PLMETHODID != 'process.framework'");
								propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L2", name1);
								propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L3", "/");
								propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L4", "/");
								bo.set("L1", name4);
								bo.set("L2", name1);
								bo.set("L3", "/");
								bo.set("L4", "/");
								bo.set("LEVELS", "3");
								propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L1", name4);

							}
						} else {
							// The parent has no further ancestor, giving depth 2: the parent's
							// name becomes L1 and every other level is "/".
							DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLLEVEL = '2' WHERE ID ='" + uuid + "' AND PLMETHODID != 'process.framework'");
							propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L2", "/");
							propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L3", "/");
							propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L4", "/");
							bo.set("L1", name1);
							bo.set("L2", "/");
							bo.set("L3", "/");
							bo.set("L4", "/");
							bo.set("LEVELS", "2");
							propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L1", name1);
						}
						bo.set("RESULT", "成功");
					}
				} catch (Exception e) {
					// Any exception in the climb marks the record 失败. Examples are a substring on
					// an empty name or a failing query.
					bo.set("RESULT", "失败");
				} finally {
					// Runs for every file of the four kinds, whether it succeeded or failed, so
					// each call adds one record per processed file to BO_EU_PAL_RES_FRARMWORK,
					// created as user admin.
					SDK.getBOAPI().createDataBO("BO_EU_PAL_RES_FRARMWORK", bo, UserContext.fromUID("admin"));
				}

			}

		}
		System.err.println("刷新模型架构属性结束=============>");
	}

	/**
	 * Sets PLLEVEL and EXT5 for every framework row from its name, then copies each framework's
	 * PLLEVEL into the matching BO_EU_PAL_FRAME row and logs how many rows changed.
	 */
	public void sre2() {
		int count = 0;
		String slq = "SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLMETHODID = 'process.framework'";
		List<RowMap> maps2 = DBSql.getMaps(slq, new Object[0]);
		for (RowMap rowMap : maps2) {
			String plname = rowMap.getString("PLNAME");
			String plId = rowMap.getString("ID");
			// The framework level comes from the number of dot-separated parts in its name.
			// "1.2.3" (3 parts) is level 3. "1.0" is level 1 (its second part's number is 0);
			// "1.2" and "1.10" are level 2. A name with no dot leaves PLLEVEL and EXT5 unchanged.
			String[] split = plname.split("\\.");
			if (split.length > 2) {
				DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLLEVEL = '3',EXT5 = '1' WHERE ID = '" + plId + "'");
				continue;
			}
			if (split.length > 1) {
				String ff = split[1];
				// The regex cuts the second part from its first non-digit onward. So "0 Strategy"
				// becomes "0" and gives level 1, while "05" stays "05" and a leading space leaves
				// "" and both give level 2.
				if ("0".equals(ff.replaceAll("\\D.*", ""))) {
					DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLLEVEL = '1',EXT5 = '1' WHERE ID = '" + plId + "'");
				} else {
					DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLLEVEL = '2',EXT5 = '1' WHERE ID = '" + plId + "'");
				}
			}
		}
		// PLLEVEL is read again after the updates above, so the value copied is the one just
		// computed. count adds each update's affected rows, so a framework with no BO_EU_PAL_FRAME
		// row adds 0.
		String sql = "SELECT PLLEVEL,ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLMETHODID = 'process.framework'";
		List<RowMap> maps = DBSql.getMaps(sql, new Object[0]);
		for (RowMap rowMap : maps) {
			String id = rowMap.getString("ID");
			String level = rowMap.getString("PLLEVEL");
			count += DBSql.update("UPDATE BO_EU_PAL_FRAME SET FRAMELEVEL = '" + level + "' WHERE FRAMEID = '" + id + "'");
		}
		System.err.println("共刷新数据=====》" + count);
	}

	/**
	 * Collects all files under the five root pids of the workspace from the cache and keeps only
	 * framework models. Each one is sorted into an update or an insert against the existing
	 * FRAMEIDs, and table rows with no matching framework are deleted, all in three batches.
	 */
	public void syncFileData() {
		SDK.getLogAPI().consoleInfo("同步架构表信息开始执行");

		// 任务开始耗时
		long startTime = System.currentTimeMillis();
		// nowDateJ is reused below to stamp each updated row with its own time.
		Date nowDateJ = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String format = sdf2.format(nowDateJ);
		SDK.getLogAPI().consoleInfo("开始时间" + format);

		String wsId = "7d3ca852-a0bd-42e6-80b1-3dcea6f55083";
		// 5种紫文件的pid
		String process = "process";
		String org = "org";
		String data = "data";
		String itsystem = "itsystem";
		String control = "control";

		// 放置从pal里取出来的文件
		// 5种不同类型文件
		List<PALRepositoryModel> palProcessList = new ArrayList<PALRepositoryModel>();
		Set<String> palProcessIds = new HashSet<String>();
		List<PALRepositoryModel> palOrgList = new ArrayList<PALRepositoryModel>();
		Set<String> palOrgIds = new HashSet<String>();
		List<PALRepositoryModel> palDataList = new ArrayList<PALRepositoryModel>();
		Set<String> palDataIds = new HashSet<String>();
		List<PALRepositoryModel> palItsystemList = new ArrayList<PALRepositoryModel>();
		Set<String> palItsystemIds = new HashSet<String>();
		List<PALRepositoryModel> palControlList = new ArrayList<PALRepositoryModel>();
		Set<String> palControlIds = new HashSet<String>();

		// 从PAL缓存中获取文件
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, process, palProcessList, palProcessIds);
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, org, palOrgList, palOrgIds);
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, data, palDataList, palDataIds);
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, itsystem, palItsystemList, palItsystemIds);
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, control, palControlList, palControlIds);

		// 放置架构文件总list,但不包括5种文件架构
		List<PALRepositoryModel> palTotalList = new ArrayList<PALRepositoryModel>();
		palTotalList.addAll(palProcessList);
		palTotalList.addAll(palOrgList);
		palTotalList.addAll(palDataList);
		palTotalList.addAll(palItsystemList);
		palTotalList.addAll(palControlList);

		// 输出5种文件数量
		SDK.getLogAPI().consoleInfo("process下文件数量：" + palProcessList.size());
		SDK.getLogAPI().consoleInfo("org下文件数量：" + palOrgList.size());
		SDK.getLogAPI().consoleInfo("data下文件数量：" + palDataList.size());
		SDK.getLogAPI().consoleInfo("itsystem下文件数量：" + palItsystemList.size());
		SDK.getLogAPI().consoleInfo("control下文件数量：" + palControlList.size());
		SDK.getLogAPI().consoleInfo("文件总数量：" + palTotalList.size());

		ArrayList<Map<String, ?>> oldFrameDataMaps = new ArrayList<Map<String, ?>>();
		ArrayList<Map<String, ?>> newFrameDataMaps = new ArrayList<Map<String, ?>>();
		ArrayList<Map<String, ?>> delFrameDataMaps = new ArrayList<Map<String, ?>>();
		ArrayList<String> fromFrameDataIDMaps = new ArrayList<String>();

		Map<String, Object> dataMap = new HashMap<String, Object>();

		// 取出现在的架构表表数据
		List<String> frameIdList = DBSql.getList("SELECT FRAMEID FROM BO_EU_PAL_FRAME", String.class, new Object[0]);
		SDK.getLogAPI().consoleInfo("架构底表长度：" + frameIdList.size());

		String uuId = SDK.getRuleAPI().executeAtScript("@uuid()");
		String SQL1 = "";
		String SQL2 = "";
		String SQL3 = "";

		for (PALRepositoryModel fileModel : palTotalList) {
			// 筛选出PLmethodId为 process.framework 的架构文件
			String PLMETHODID = fileModel.getMethodId();

			// 只要当前的PLMETHODID 是 process.framework，其余的uuid是新增或修改才去更新
			String FILEID = fileModel.getId();
			String PLNAME =fileModel.getName();
			Timestamp MODIFYDATETIME = fileModel.getModifyDate();

			// Only framework models reach BO_EU_PAL_FRAME; the other files in the combined list
			// are passed over.
			if (PLMETHODID.equals("process.framework")) {
				//取架构的层级、父ID及排序
				Integer FRAMELEVEL = fileModel.getLevel();
				String FRAMETYPE = null;
				String FRAMEPARENTID = fileModel.getParentId();
				Integer FRAMEORDERINDEX = fileModel.getOrderIndex();
				
				//通过自定义接口获取该pal文件的属性
				Map<String, JSONObject>  frameAttrs= new HashMap<String, JSONObject>();
				// If the attribute lookup throws, frameAttrs stays the empty map created above, so
				// FRAMETYPE stays null and the row is still written.
				try {
					frameAttrs = new RepositoryAttribute().queryRepositoryAttributeById(FILEID);
				} catch (Exception e) {
					SDK.getLogAPI().consoleInfo("更新架构时文件ID"+FILEID+"数据异常");
				}
				
				//如果取得属性map为null就将数据更新至数据库null，避免空指针异常
				if (null==frameAttrs||frameAttrs.isEmpty()) {
					
				}else {
					JSONObject Frame_type = frameAttrs.get("Frame_type");
					if (Frame_type != null) {
						FRAMETYPE = Frame_type.getString("text");
					}
						
				} 
				// Every framework ID seen is recorded, whether it will be updated or inserted, so
				// the delete pass keeps both.
				fromFrameDataIDMaps.add(FILEID);

				//如果新方式取出的ID在原来表数据中存在就加入旧ListMap用于之后更新，否则加入新ListMap用于之后添加数据
				if (frameIdList.contains(FILEID)) {
					//dataMap置为新实例容器，防止原来数据污染
					dataMap = new HashMap<String, Object>();
					
					   // Only updated rows get UPDATEDATE; the insert statement has no such
					   // column.
					   nowDateJ = new Date(System.currentTimeMillis());
					//记录本次按pal架构数据更新的时间
					Timestamp  nowDateTime = new Timestamp(nowDateJ.getTime());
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
					//否则新增
				dataMap = new HashMap<String, Object>();
				// Each inserted row gets a new uuid as the table's ID, while FRAMEID holds the
				// repository file ID.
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

			}
		}
		//如果原来数据中存在的ID不在从PAL架构表获取的新数据中，那么将该条数据删除
		if (null==frameIdList||frameIdList.isEmpty()) {
		}else {
			// Runs after the loop because fromFrameDataIDMaps must be complete first. A FRAMEID
			// whose file is not among the frameworks found under the five roots is queued for
			// deletion. A FRAMEID stored twice in the table is queued twice, and the second delete
			// matches nothing.
			for (String frameIdOfList : frameIdList) {
				if (!fromFrameDataIDMaps.contains(frameIdOfList)) {
					dataMap = new HashMap<String, Object>();
					dataMap.put("FRAMEID", frameIdOfList);
					delFrameDataMaps.add(dataMap);
					}
			}
		}
		if (null==oldFrameDataMaps||oldFrameDataMaps.isEmpty()) {
		}else {
			// Named parameters bind to the map keys of each entry, so every map must hold all of
			// FRAMENAME through UPDATEDATE and FRAMEID. The updates, inserts and deletes each run
			// as one batch in that order, and an empty list skips its statement.
			SQL1 = "UPDATE BO_EU_PAL_FRAME SET FRAMENAME=:FRAMENAME, FRAMELEVEL=:FRAMELEVEL, FRAMETYPE=:FRAMETYPE, FRAMEPARENTID=:FRAMEPARENTID, FRAMEORDERINDEX=:FRAMEORDERINDEX, MODIFYDATETIME=:MODIFYDATETIME, UPDATEDATE=:UPDATEDATE WHERE FRAMEID=:FRAMEID";
			DBSql.batchUpdate(SQL1, oldFrameDataMaps);
		}
		if (null==newFrameDataMaps||newFrameDataMaps.isEmpty()) {
		}else {
			// :uuId binds to the key uuId set for each new row, which fills the ID column.
			SQL2 = "INSERT INTO BO_EU_PAL_FRAME(ID,FRAMEID,FRAMENAME,FRAMELEVEL,FRAMETYPE,FRAMEPARENTID,FRAMEORDERINDEX,MODIFYDATETIME) "
			+ " VALUES(:uuId, :FRAMEID, :FRAMENAME, :FRAMELEVEL, :FRAMETYPE, :FRAMEPARENTID, :FRAMEORDERINDEX, :MODIFYDATETIME)";
			DBSql.batchUpdate(SQL2, newFrameDataMaps);
		}
		if (null==delFrameDataMaps||delFrameDataMaps.isEmpty()) {
		}else {
			SQL3 = "DELETE FROM BO_EU_PAL_FRAME WHERE FRAMEID=:FRAMEID";
			DBSql.batchUpdate(SQL3, delFrameDataMaps);
		}
		SDK.getLogAPI().consoleInfo("新增架构" + newFrameDataMaps.size());
		SDK.getLogAPI().consoleInfo("修改架构" + oldFrameDataMaps.size());
		SDK.getLogAPI().consoleInfo("删除架构" + delFrameDataMaps.size());
		long endTime = System.currentTimeMillis();
		// endTime is logged as raw epoch milliseconds, unlike the formatted start time. The
		// running time is the difference in milliseconds.
		SDK.getLogAPI().consoleInfo("结束时间" + endTime);
		SDK.getLogAPI().consoleInfo("运行时间" + (endTime - startTime));
	}
	
}

/*
 * Handles a request that changes the state of one or more repository files and then brings related
 * data into line with the change. That data is the repository row, a file table, the repository
 * cache, publish archive records, generated manuals, knowledge cards and their index entries.
 * checkIsSend splits the comma-separated ids and runs one branch per id, chosen by type: publish
 * state, approval state, manual regeneration or stop state. Publishing fans out to UpdateDept
 * (issuing departments and latest-version flag), createPermScopeData (permission scope record) and
 * createFile. createFile generates the manual through createOutputReport, then either creates a
 * knowledge card via createKmsByNew and creadteFile or republishes the existing card. Unpublishing
 * and stopping call CancelPublishKnwl, which also removes index entries through deleteIndex, and
 * all remote work goes through ASLP calls on the SDK AppAPI, each bound to the app of a process
 * instance passed in or created on the spot.
 */
package com.jalmevik.user.apps.app.controller;

import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.web.UpfileWeb;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.yili.reportform.util.RepositoryAttribute;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 修改文件状态
 *
 */
@Controller
public class UpateFileStateController {
    private static Logger logger = LoggerFactory.getLogger(UpateFileStateController.class);

    /**
     * Endpoint method: plIds is a comma-separated list of repository ids, and "a,b" runs the
     * chosen branch once for a and once for b. type picks the branch: "1" sets ISPUBLISH, "2" sets
     * ISAPPROVAL, "3" regenerates the manual and "4" sets ISSTOP. state is the value written into
     * that flag. Any other type updates nothing and answers error because count stays 0.
     */
    @Mapping(value = "com.jalmevik.user.apps.app.controller.updatePalFileState")
    public ResponseObject checkIsSend(UserContext me, String sid, String plIds, String state, String type) {
    	System.err.println("修改文件状态========>"+plIds+"/"+state+"/"+type);
    	ResponseObject ro = ResponseObject.newOkResponse();
    	int count = 0 ;
    	// One formatter is reused, but the timestamp is taken inside the loop, so each id gets its
    	// own modification time.
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	// plIds must not be null; an empty string splits into one empty id, which runs the branch
    	// against an id that matches no row.
    	String[] plIdList = plIds.split(",");
    	for (String plId : plIdList) {
    		String date = simpleDateFormat.format(new Date());
    		if("1".equals(type)) {
        		//更新资产库文件状态
				String updataSql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET ISPUBLISH = ?,ISSTOP=0,ISAPPROVAL=0,MODIFYDATE = TO_DATE('"+date+"','YY-MM-DD HH24:MI:SS') WHERE ID = ?";
				// EXT5 is set to the new state first; on publish UpdateDept later overwrites it
				// with the latest-version flag, so this write must come before that call.
				DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT5 = ?,MODIFYDATE = TO_DATE('"+date+"','YY-MM-DD HH24:MI:SS') WHERE ID = ?", new Object[]{state, plId});
				// count takes the row count of this update, which also clears the stop and
				// approval flags so that publishing leaves only ISPUBLISH set.
				count =  DBSql.update(updataSql, new Object[]{state, plId});
				// Mirrors the state into the file table keyed by FILEID; its row count is not
				// used.
				String sqlt ="UPDATE BO_EU_PAL_FILE1 SET FILESTATE = ?  WHERE FILEID = ?";
				DBSql.update(sqlt, new Object[]{state, plId});

				// Reloads the model from the database and replaces the cache entry, so the later
				// cache reads in createPermScopeData and createFile see the new flags; a null
				// model leaves the old entry in place.
				PALRepositoryModel plModel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(plId);
				if(plModel != null)PALRepositoryCache.getCache().put(plId, plModel);
				SDK.getLogAPI().consoleInfo("更新状态后刷新缓存结束===========>");	//刷新缓存

				//文件发布时更新发布部门及最新版本标识，并同步文件权限到权限阅览
				if (Integer.valueOf(state)==1) {
					UpdateDept(plModel,plId);
					createPermScopeData(plId,me);
					SDK.getLogAPI().consoleInfo("修改为发布状态后同步权限数据到权限阅览成功===========>");
				}
				// Any state other than "1" is handled as unpublishing the file's knowledge card.
				if(state.equals("1")){
					//更新资产信息为同步发布成功 state1发布状态  发布归档对比到知识库  重新生成手册===================================》
					createFile(plId,me);
				}else {
					//非发布状态，取消知识发布
					String sql = "select EXT4 from APP_ACT_COE_PAL_REPOSITORY where ID = ?" ;
					// EXT4 holds the knowledge card id that createKmsByNew stores for the file.
					String ext4 = DBSql.getString(sql, new Object[]{plId});
					// The new process instance only supplies an app context for the ASLP call; the
					// cancel itself runs under the caller's session.
					ProcessInstance processInstance= SDK.getProcessAPI().createProcessInstance("obj_a228b4816a7b4f58a862b9612299948c","admin", "");
					CancelPublishKnwl(processInstance,me.getSessionId(),ext4);
				}

    		}else if("2".equals(type)) {//更新审批文件状态
    			// Only the approval flag and modification time change; the publish and stop flags
    			// are left as they are.
    			String updataSql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET ISAPPROVAL = ?,MODIFYDATE =TO_DATE('"+date+"','YY-MM-DD HH24:MI:SS') WHERE ID = ?";
				System.err.println("审批改为设计=======>"+updataSql);
				count = DBSql.update(updataSql, new Object[]{state, plId});
				PALRepositoryModel plModel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(plId);
				if(plModel != null)PALRepositoryCache.getCache().put(plId, plModel);
				SDK.getLogAPI().consoleInfo("更新状态后刷新缓存结束===========>");	//刷新缓存
			}else if("3".equals(type)) {	//重新生成手册
				// Regeneration works from the cached model, and createOutputReport reads its
				// method id, so the id must already be in the cache.
				PALRepositoryModel model = PALRepositoryCache.getCache().get(plId);
				// An empty task id comes back when the report service does not answer "ok" or the
				// model's method id matches no report variant.
				String taskId=createOutputReport(model,"7d3ca852-a0bd-42e6-80b1-3dcea6f55083","admin","",plId);
				System.err.println("======手动生成手册id======"+taskId);
				String sqlr ="UPDATE BO_EU_PAL_OUTPUTREPORT SET TASKID = ?  WHERE PLID = ?";
				DBSql.update(sqlr, new Object[]{taskId, plId});
				String sql1 = "SELECT ID FROM BO_ACT_COE_PUBLISH_N WHERE PUBLISHFILEID = ?";
				String sql2 = "SELECT ID FROM BO_ACT_COE_PUBLISH_C WHERE CHANGEDFILEIDNEW = ?";
				// The task id is copied to the new-publish record and to the change-publish record
				// that refer to this file, each only if it exists; count ends with the last of
				// these updates that ran.
				if(UtilString.isNotEmpty(DBSql.getString(sql1, new Object[]{plId}))) {
					count = DBSql.update("UPDATE BO_ACT_COE_PUBLISH_N SET TASKID=? WHERE PUBLISHFILEID =?", new Object[]{taskId, plId});
				}
				if(UtilString.isNotEmpty(DBSql.getString(sql2, new Object[]{plId}))) {
					count = DBSql.update("UPDATE BO_ACT_COE_PUBLISH_C SET TASKID=? WHERE CHANGEDFILEIDNEW =?", new Object[]{taskId, plId});
				}
                // The publish list gets the task id only when one of the publish records above was
                // updated.
                if (count!=0){
                    DBSql.update("UPDATE APP_ACT_COE_PAL_PUBLISH_LIST SET TASKID=? WHERE PALREPOSITORYID=?", new Object[]{taskId, plId});
                }

                // When no publish record refers to this file yet, an archive record is created so
                // the manual has a record to attach to.
                if (UtilString.isEmpty(DBSql.getString(sql1, new Object[]{plId})) && UtilString.isEmpty(DBSql.getString(sql2, new Object[]{plId})) ){
				    System.out.println("发布流程无数据===================================================");

                    //归档
                    BO publishN = new BO();
                    publishN.set("PUBLISTHTYPE", "N");
                    publishN.set("PUBLISHFILENAME", model.getName());
                    publishN.set("PUBLISHFILEID", plId);

                    // The archive BO is created under a fresh process instance, and that
                    // instance's id is stored in the publish header so the header can be found
                    // again below.
                    ProcessInstance processInstance= SDK.getProcessAPI().createProcessInstance("obj_a228b4816a7b4f58a862b9612299948c","admin", "");
                    SDK.getBOAPI().create("BO_ACT_COE_PUBLISH_N",publishN,processInstance,me);
                    String sqlpublish = "insert into APP_ACT_COE_PAL_PUBLISH (ID,PROCESSINSTID,PUBLISH) values ('%s', '%s', '%s')";
                    String uuid = UUIDGener.getUUID();
                    // The char '1' passed to %s formats as the text 1.
                    DBSql.update(String.format(sqlpublish, uuid,processInstance.getId(),'1'));

                    // Reads the publish header back to use its ID as the PID of the list entry.
                    RowMap map = DBSql.getMap("select * from APP_ACT_COE_PAL_PUBLISH where PROCESSINSTID = '"+processInstance.getId()+"'");
                    String app_act_coe_pal_publishsql = "insert into APP_ACT_COE_PAL_PUBLISH_LIST (ID,PID,PALREPOSITORYID) values (?, ?, ?)";
                    String app_act_coe_pal_publishid=UUIDGener.getUUID();
                    DBSql.update(app_act_coe_pal_publishsql, new Object[]{app_act_coe_pal_publishid, map.getString("ID"), plId});

                    //编辑知识 => 生成手册
                    String repetition_TaskId=createOutputReport(model,"7d3ca852-a0bd-42e6-80b1-3dcea6f55083","admin","",plId);
                    System.err.println("======手动生成手册id======"+repetition_TaskId);
                    String repetition_sqlr ="UPDATE BO_EU_PAL_OUTPUTREPORT SET TASKID = ?  WHERE PLID = ?";
                    DBSql.update(repetition_sqlr, new Object[]{repetition_TaskId, plId});
                    String repetition_sql1 = "SELECT ID FROM BO_ACT_COE_PUBLISH_N WHERE PUBLISHFILEID = ?";
                    String repetition_sql2 = "SELECT ID FROM BO_ACT_COE_PUBLISH_C WHERE CHANGEDFILEIDNEW = ?";
                    if(UtilString.isNotEmpty(DBSql.getString(repetition_sql1, new Object[]{plId}))) {
                        count = DBSql.update("UPDATE BO_ACT_COE_PUBLISH_N SET TASKID=? WHERE PUBLISHFILEID =?", new Object[]{repetition_TaskId, plId});
                    }
                    if(UtilString.isNotEmpty(DBSql.getString(repetition_sql2, new Object[]{plId}))) {
                        count = DBSql.update("UPDATE BO_ACT_COE_PUBLISH_C SET TASKID=? WHERE CHANGEDFILEIDNEW =?", new Object[]{repetition_TaskId, plId});
                    }
                    if (count!=0){
                        DBSql.update("UPDATE APP_ACT_COE_PAL_PUBLISH_LIST SET TASKID=? WHERE PALREPOSITORYID=?", new Object[]{repetition_TaskId, plId});
                    }

                }
				System.err.println("重新生成手册成功=====》"+count);
			}else if("4".equals(type)) {
				// Stop state: ISSTOP takes state while the publish and approval flags are cleared.
				String updataSql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET ISSTOP = ?,ISPUBLISH=0,ISAPPROVAL=0,MODIFYDATE = TO_DATE('"+date+"','YY-MM-DD HH24:MI:SS') WHERE ID = ?";
				System.err.println("停用改设计=======>"+updataSql);
				count = DBSql.update(updataSql, new Object[]{state, plId});
				PALRepositoryModel plModel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(plId);
				if(plModel != null)PALRepositoryCache.getCache().put(plId, plModel);

                // A non-empty EXT4 means a knowledge card exists for this file, so its publication
                // is cancelled and its index entries removed. This branch passes the request sid,
                // where type 1 passes me.getSessionId().
                RowMap map = DBSql.getMap("SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = ?", new Object[]{plId});
				String ext4 = map.getString("EXT4");
				if(UtilString.isNotEmpty(ext4)){
                    ProcessInstance processInstance= SDK.getProcessAPI().createProcessInstance("obj_a228b4816a7b4f58a862b9612299948c","admin", "");
					CancelPublishKnwl(processInstance,sid,ext4);
				}else {
					System.out.println("该文件未被发布,不进行取消发布知识以及删除索引");
				}
				SDK.getLogAPI().consoleInfo("更新状态后刷新缓存结束===========>");	//刷新缓存
			}
    	}
        // count is overwritten per id, so the answer reflects only the last assignment. For
        // example, with ids a,b under type 2, a missing a and an existing b still give ok.
        if(count>0) {
        	ro.put("result", "ok");
        }else {
        	ro.put("result", "error");
        }
        return ro;
    }

    // 发布后对资产库信息创建权限数据
    private void createPermScopeData(String palId, UserContext me){
        // Reads the model the caller just put in the cache. The permission record is keyed by the
        // model's version id, so an existing record for that version is updated instead of a
        // second one being created.
        PALRepositoryModel parentModel = PALRepositoryCache.getCache().get(palId);//获取当前版本model
        String plVersionid = parentModel.getVersionId();                    // 流程版本id
        // 根据流程版本id判断当前流程是否存在权限信息，有则更新无则创建
        BO oldBo = SDK.getBOAPI().query("BO_ACT_PUBLISH_PERM_SCOPE").addQuery("PALVERSIONID = ",plVersionid).detail();
        if (oldBo == null){
            BO scopeBo = new BO();
            scopeBo.set("PALVERSIONID", plVersionid);
            scopeBo.set("PALNAME", parentModel.getName());
            // New records start with PERMTYPE "0"; the update branch leaves PERMTYPE as it was.
            scopeBo.set("PERMTYPE", "0");
            String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where ID = ?" ;
            RowMap map = DBSql.getMap(sql, new Object[]{palId});
            if (map!=null){
                // ORGPERM copies EXT6, the comma-joined issuing department ids that UpdateDept has
                // just written.
                scopeBo.set("ORGPERM", map.getString("EXT6"));
            }
            // A new record is created under its own BO process instance owned by the current user.
            ProcessInstance processInst = SDK.getProcessAPI().createBOProcessInstance(
                    "obj_e076b01bd0d04bc39e5af12e2c8c188c", me.getUID(), "权限阅览");
            SDK.getBOAPI().create("BO_ACT_PUBLISH_PERM_SCOPE", scopeBo, processInst, me);
        }else {
            // 更新数据
            oldBo.set("PALVERSIONID", plVersionid);
            oldBo.set("PALNAME", parentModel.getName());
            String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where ID = ?" ;
            RowMap map = DBSql.getMap(sql, new Object[]{palId});
            if (map!=null){
                oldBo.set("ORGPERM", map.getString("EXT6"));
            }
            SDK.getBOAPI().update("BO_ACT_PUBLISH_PERM_SCOPE",oldBo);
        }
    }

    //手册生成
    private String createOutputReport(PALRepositoryModel model,String wsId,String userId,String teamId,String uuid) {
		String taskId = "";
    	// The method id picks the report variant. Any id containing "process.", for example
    	// "process.framework", uses the Pr call; "data.form" uses Bd and "control.policy" uses Zd;
    	// anything else returns "". The service answers JSON text, and taskId is taken from
    	// data.taskId only when result is "ok".
    	if(model.getMethodId().contains("process.")){
			taskId = PALRepositoryQueryAPIManager.getInstance().createOutputReportPr(wsId, userId, teamId, uuid);
			JSONObject object = JSONObject.parseObject(taskId);
			if("ok".equals(object.getString("result"))) {
				taskId = object.getJSONObject("data").getString("taskId");
			} else {
				taskId = "";
			}
		}else if("data.form".equals(model.getMethodId())){
			taskId = PALRepositoryQueryAPIManager.getInstance().createOutputReportBd(wsId, userId, teamId, uuid);
			JSONObject object = JSONObject.parseObject(taskId);
			if("ok".equals(object.getString("result"))) {
				taskId = object.getJSONObject("data").getString("taskId");
			} else {
				taskId = "";
			}
		}else if("control.policy".equals(model.getMethodId())){
			taskId = PALRepositoryQueryAPIManager.getInstance().createOutputReportZd(wsId, userId, teamId, uuid);
			JSONObject object =JSONObject.parseObject(taskId);
			if("ok".equals(object.getString("result"))) {
				taskId = object.getJSONObject("data").getString("taskId");
			} else {
				taskId = "";
			}
		}
		return taskId;
    }

    /**
     * Runs two independent steps. The first refreshes EXT6 from the Issuing_department attribute.
     * The second sets EXT5 as the flag for the latest published version. Any exception in the
     * first step is caught and ignored, so the version step still runs.
     */
    public void UpdateDept(PALRepositoryModel palRepositoryModel,String id){
		int count = 0;	//更新最新版本标识
		int count2 = 0;	//更新发布部门
        try {
            RepositoryAttribute repositoryAttribute = new RepositoryAttribute();
            Map<String, JSONObject> queryRepositoryAttributeById = repositoryAttribute.queryRepositoryAttributeById(id);
            if(null!=queryRepositoryAttributeById&&!queryRepositoryAttributeById.isEmpty()) {
				//发布部门
				String dempId = "";
				JSONObject Issuing_department = queryRepositoryAttributeById.get("Issuing_department");
				if (null == Issuing_department || Issuing_department.equals("")){

				}else {
					// value is an array of objects carrying an id. For example,
					// [{"id":"d1"},{"id":"d2"}] builds "d1,d2,", and the trailing comma is cut to
					// give "d1,d2".
					JSONArray PUBDEPTJA = Issuing_department.getJSONArray("value");

					if(null==PUBDEPTJA||PUBDEPTJA.isEmpty()){

					}else {
						for (Object PUBDEPTO : PUBDEPTJA) {
							JSONObject PUBDEPTJO = JSONObject.parseObject(String.valueOf(PUBDEPTO));
							dempId = dempId + PUBDEPTJO.getString("id") + ",";
						}
						dempId = dempId.substring(0, dempId.length() - 1);
						// Stored in EXT6 as a CLOB; a missing attribute or an empty value array
						// leaves EXT6 unchanged.
						count2 += DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT6 = TO_CLOB(?) WHERE ID = ?", new Object[]{dempId, id});
					}
				}
            }
        }catch (Exception e){

        }
		/*版本更新，匹配最新版本号*/

		String plVersionId = palRepositoryModel.getVersionId();
    	String sqly ="SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLVERSIONID = ?";
		List<RowMap> maps = DBSql.getMaps(sqly, new Object[]{plVersionId});
		// EXT5 is recalculated only when several rows share this version id. The published row
		// with the highest PLVER counts as latest, so this id gets '1' if it is that row and '0'
		// otherwise. With a single row, or no published row, EXT5 keeps the state written by
		// checkIsSend.
		if(maps.size()>1) {
			String sqlu = "SELECT ID FROM (SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLVERSIONID = ? AND ISPUBLISH ='1'  ORDER BY PLVER DESC ) WHERE ROWNUM<2";
			String palId = DBSql.getString(sqlu, new Object[]{plVersionId});
			if (UtilString.isNotEmpty(palId)) {
				if (!id.equals(palId)) {
					count += DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT5 = '0' WHERE ID = ?", new Object[]{id});
				} else {
					count += DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT5 = '1' WHERE ID = ?", new Object[]{id});
				}
			}
		}

		/*版本更新结束，匹配最新版本号*/

		//停用后最新版本号修改为0
		if(palRepositoryModel.isStop()) {
			// A stopped model is always set to '0', whatever the version check decided.
			count += DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT5 = '0' WHERE ID = ?", new Object[]{id});
		}
    }

	/**
	 * 根据资产库的ID获取发布到知识的TaskId
	 * @param repositoryId 资产库的ID
	 * @return 手册任务ID
	 */
	public static String getLastPublishTaskIdByModelId(String repositoryId) {
		// One copy, moved to the report app (022_reportform), whose dashboards call it.
		return com.jalmevik.user.apps.yili.reportform.util.TaskUtil.getLastPublishTaskIdByModelId(repositoryId);
	}

    /**
     * Generates the manual for a published file and links it to knowledge. Without any publish
     * record it creates the archive record and a new knowledge card. Otherwise it republishes the
     * card stored in EXT4 and rebuilds that card's index entry.
     */
    public void createFile(String plId,UserContext me){
    	int count = 0 ;
		PALRepositoryModel model = PALRepositoryCache.getCache().get(plId);
		String taskId=createOutputReport(model,"7d3ca852-a0bd-42e6-80b1-3dcea6f55083","admin","",plId);
		System.err.println("======手动生成手册id======"+taskId);
		String sqlr ="UPDATE BO_EU_PAL_OUTPUTREPORT SET TASKID = ?  WHERE PLID = ?";
		DBSql.update(sqlr, new Object[]{taskId, plId});
		String sql1 = "SELECT ID FROM BO_ACT_COE_PUBLISH_N WHERE PUBLISHFILEID = ?";
		// This lookup is only logged; the branches below query again.
		String string = DBSql.getString(sql1, new Object[]{plId});
		System.out.println(">>>>>>>>>>>>>>>"+string);
		String sql2 = "SELECT ID FROM BO_ACT_COE_PUBLISH_C WHERE CHANGEDFILEIDNEW = ?";
		if(UtilString.isNotEmpty(DBSql.getString(sql1, new Object[]{plId}))) {
			count = DBSql.update("UPDATE BO_ACT_COE_PUBLISH_N SET TASKID=? WHERE PUBLISHFILEID =?", new Object[]{taskId, plId});
		}
		if(UtilString.isNotEmpty(DBSql.getString(sql2, new Object[]{plId}))) {
			count = DBSql.update("UPDATE BO_ACT_COE_PUBLISH_C SET TASKID=? WHERE CHANGEDFILEIDNEW =?", new Object[]{taskId, plId});
		}
		if (count!=0){
			DBSql.update("UPDATE APP_ACT_COE_PAL_PUBLISH_LIST SET TASKID=? WHERE PALREPOSITORYID=?", new Object[]{taskId, plId});
		}
		if (UtilString.isEmpty(DBSql.getString(sql1, new Object[]{plId})) && UtilString.isEmpty(DBSql.getString(sql2, new Object[]{plId})) ){
			System.out.println("发布流程无数据===================================================");

			//归档
			BO publishN = new BO();
			publishN.set("PUBLISTHTYPE", "N");
			publishN.set("PUBLISHFILENAME", model.getName());
			publishN.set("PUBLISHFILEID", plId);

			ProcessInstance processInstance= SDK.getProcessAPI().createProcessInstance("obj_a228b4816a7b4f58a862b9612299948c","admin", "");
			SDK.getBOAPI().create("BO_ACT_COE_PUBLISH_N",publishN,processInstance,me);
			String sqlpublish = "insert into APP_ACT_COE_PAL_PUBLISH (ID,PROCESSINSTID,PUBLISHN) values ('%s', '%s', '%s')";
			String uuid = UUIDGener.getUUID();
			DBSql.update(String.format(sqlpublish, uuid,processInstance.getId(),'1'));

			RowMap map = DBSql.getMap("select * from APP_ACT_COE_PAL_PUBLISH where PROCESSINSTID = '"+processInstance.getId()+"'");
			String app_act_coe_pal_publishsql = "insert into APP_ACT_COE_PAL_PUBLISH_LIST (ID,PID,PALREPOSITORYID) values (?, ?, ?)";
			String app_act_coe_pal_publishid=UUIDGener.getUUID();
			DBSql.update(app_act_coe_pal_publishsql, new Object[]{app_act_coe_pal_publishid, map.getString("ID"), plId});

			//编辑知识 => 生成手册
			String repetition_TaskId=createOutputReport(model,"7d3ca852-a0bd-42e6-80b1-3dcea6f55083","admin","",plId);
			System.err.println("======手动生成手册id======"+repetition_TaskId);
			String repetition_sqlr ="UPDATE BO_EU_PAL_OUTPUTREPORT SET TASKID = ?  WHERE PLID = ?";
			// The new archive record has no TASKID yet. It must be set before the record is read
			// back, because createKmsByNew loads the manual by that TASKID.
			String n_sql ="UPDATE BO_ACT_COE_PUBLISH_N SET TASKID = ?  WHERE PUBLISHFILEID = ?";
			DBSql.update(repetition_sqlr, new Object[]{repetition_TaskId, plId});
			DBSql.update(n_sql, new Object[]{repetition_TaskId, plId});
			String repetition_sql1 = "SELECT ID FROM BO_ACT_COE_PUBLISH_N WHERE PUBLISHFILEID = ?";
			BOQueryAPI create = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N", true);
			// detail() returns one archive record matching this file id.
			BO bo_act_coe_publish_n = create.addQuery("PUBLISHFILEID = ", plId).detail();
			System.out.println("bo_act_coe_publish_nL>>>>>>>>>>>>>>>>>>"+bo_act_coe_publish_n);
			// Creates the knowledge card, stores its id in EXT4 and uploads the manual and
			// attachments to it.
			createKmsByNew(bo_act_coe_publish_n,"7d3ca852-a0bd-42e6-80b1-3dcea6f55083",processInstance,"admin");
			String repetition_sql2 = "SELECT ID FROM BO_ACT_COE_PUBLISH_C WHERE CHANGEDFILEIDNEW = ?";
			if(UtilString.isNotEmpty(DBSql.getString(repetition_sql1, new Object[]{plId}))) {
				count = DBSql.update("UPDATE BO_ACT_COE_PUBLISH_N SET TASKID=? WHERE PUBLISHFILEID =?", new Object[]{repetition_TaskId, plId});
			}
			if(UtilString.isNotEmpty(DBSql.getString(repetition_sql2, new Object[]{plId}))) {
				count = DBSql.update("UPDATE BO_ACT_COE_PUBLISH_C SET TASKID=? WHERE CHANGEDFILEIDNEW =?", new Object[]{repetition_TaskId, plId});
			}
			if (count!=0){
				DBSql.update("UPDATE APP_ACT_COE_PAL_PUBLISH_LIST SET TASKID=? WHERE PALREPOSITORYID=?", new Object[]{repetition_TaskId, plId});
			}
		}else {
			//流程手册  重新生成  后将流程归档知识进行更新
			String sql = "select EXT4 from APP_ACT_COE_PAL_REPOSITORY where ID = ?" ;
			String ext4 = DBSql.getString(sql, new Object[]{plId});
			// No card row ends the method early, which skips the republish, the re-index and the
			// final log.
			String sql_card_name = "select * from APP_ACT_KMS_CARD where ID = '"+ext4+"'";
			RowMap rowMap = DBSql.getMap(sql_card_name);
			if (rowMap == null) {
				return;
			}
			String card_name = rowMap.getString("CARDNAME");
			// The card name was built by createKmsByNew as PLNAME, "V" and the version, so
			// splitting on "V" gives the title part; for example, "OrderV1.0" gives "Order". A
			// PLNAME that itself contains a V is cut at its first V.
			String[] split_card = card_name.split("V");

			ProcessInstance processInstance= SDK.getProcessAPI().createProcessInstance("obj_a228b4816a7b4f58a862b9612299948c","admin", "");
			// Republishes the existing card before its index entry is recreated with the recovered
			// title.
			PublishKnow(processInstance,me,ext4,me.getSessionId());

			//重新创建索引
			JSONArray contents = new JSONArray(new LinkedList());
			JSONObject jsonObject = new JSONObject(new LinkedHashMap());
			jsonObject.put("documentId", ext4);
			jsonObject.put("content", "");
			jsonObject.put("title", split_card[0]);
			contents.add(jsonObject);
			createIndexesByContent(processInstance,contents,ext4);
		}

		System.err.println("重新生成手册成功=====》"+count);
	}

	/**
	 * db生成的流程归档或修改生成手册后对应的流程设计知识或标准规范更新
	 * @param bo 归档的实体
	 * @param wsId 空间id
	 * @param processExecutionContext 流程实例
	 * @param uid 用户id
	 */
	public void createKmsByNew(BO bo, String wsId, ProcessInstance processExecutionContext, String uid) {
		// The manual task is loaded from the record's TASKID, and its workspace replaces the wsId
		// argument.
		OutputTaskModel model = new OutputTask().getTaskReportById(bo.getString("TASKID"));//手册任务
		wsId = model.getWsId();
		String publishfileid = bo.getString("PUBLISHFILEID");
		String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = '"+publishfileid+"'";
		RowMap map = DBSql.getMap(sql_n);
        // Only a file without a knowledge card gets one; if EXT4 is already set the method does
        // nothing.
        if (StringUtils.isEmpty(map.getString("EXT4"))){
            //新建知识
            String aslp_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
            Map params_create = new HashMap();
            params_create.put("securityLevel", 0); // 密级
            String level = "";
            if (map!=null){
                String pver = map.getString("PLVER");
                if (UtilString.isNotEmpty(pver)){
                    // Version label for the card name. "1.00" splits into "1" and "00", the zeros
                    // are stripped to "", which becomes "0", giving "1.0". A version without
                    // ".00", such as "3", gets ".0" appended, giving "3.0".
                    if (pver.contains(".00")){
                        String levels = pver;
                        String[] plvers = levels.split("\\.");
                        String plvers_1 = plvers[1].replaceAll("0","");
                        if (plvers_1.isEmpty()) plvers_1 = "0";
                        level = plvers[0]+"."+plvers_1;
                    }else {
                        level = pver+".0";
                    }
                }
            }
            // The card name is PLNAME, "V" and the label, for example "OrderV1.0"; createFile
            // later splits on "V" to recover the title.
            params_create.put("knwlName", map.getString("PLNAME")+"V"+level);    // 名称
            params_create.put("isComment", true); // 是否能评论文档
            params_create.put("isRate", true); // 是否能评分
            params_create.put("validDate", "2099-12-31"); // 有效期
            params_create.put("onlineLevel", 1);  // 在线权限（1：可在线）
            params_create.put("createUser", "admin");    // 创建者
            params_create.put("cardContext", "");    // description
            // The create call runs under the session of the user who created the process instance.
            params_create.put("sid", UserContext.fromUID(processExecutionContext.getCreateUser()).getSessionId());
            AppAPI appAPI_create = SDK.getAppAPI();
            ResponseObject ro_create = appAPI_create.callASLP(appAPI_create.getAppContext(processExecutionContext.getAppId()),aslp_create,params_create);
            // The response data is read as a map holding cardId, which becomes the link between
            // the repository row and its card.
            String cardId = ((LinkedHashMap) ro_create.getData()).get("cardId").toString();//获取创建的知识cardid
            SSOUtil sso = new SSOUtil();
            // A separate passwordless admin session is registered and used for the upload and
            // publish steps that follow.
            String sessionId = sso.registerClientSessionNoPassword("admin", "cn", "localhost", "pc");
            //更新归档好的档案资产中的extid
            String update_sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET "+
                    "EXT4 = '"+cardId+"' " +
                    "WHERE " +
                    " PLCATEGORY  = 'process'and PLMETHODID !='process.framework' " +
                    "                and PLNAME not  in ('流程架构图','测试用','XYZ-截图用','sx批量测试'" +
                    "                ,'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试')" +
                    "                 and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e'," +
                    "                'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09'," +
                    "                '36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5'," +
                    "                '98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093'," +
                    "                '79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c'," +
                    "                '42c09260-c1d3-44b7-ac3d-f8280e04c294') and ID = '"+publishfileid+"'";
            // EXT4 is written only when the row passes the category, method, name and parent
            // filters. For any other row the update touches 0 rows, so creadteFile finds no row by
            // this card id and returns without uploading.
            int update = DBSql.update(update_sql);
            System.out.println("更新id为："+publishfileid+"版本为："+"的知识对应的资产库的EXT4的影响行数为"+update);
            //创建文件
            this.creadteFile(processExecutionContext,"BO_ACT_COE_PUBLISH_N", UserContext.fromUID(processExecutionContext.getCreateUser()),cardId,"PUBLISHFILEID = ",sessionId);
        }
	}

	/**
	 * fileid is a column with its operator, such as "PUBLISHFILEID = ", and is joined with the
	 * quoted repository id to form the WHERE clause on the bo_name table. The manual is uploaded
	 * first, then each attachment, each followed by an index entry, and finally the card is
	 * published.
	 */
	public void creadteFile(ProcessInstance processExecutionContext,String bo_name,UserContext userContext,String cardId,String fileid,String sid){
		String sourceAppId = processExecutionContext.getAppId();
		String aslp = "aslp://com.evvalio.apps.kms/CreateFile";
		DCContext dcContext = null;
		//根据cardId获取资产文件，将手册及附件存入知识
		if(StringUtils.isNotEmpty(cardId)){
			// The repository row is found through its card id; with no row, nothing is uploaded or
			// published.
			String sql_ext4 = "select * from APP_ACT_COE_PAL_REPOSITORY where EXT4 = '"+cardId+"'";
			RowMap map = DBSql.getMap(sql_ext4);
			if (map == null) {
				return;
			}
			System.out.println("maps======>>>>>>>"+map);
			System.out.println("fileid==》》》》"+fileid);
			System.out.println("id==》》》》"+map.getString("ID"));
			String sql_taskId = "SELECT * FROM "+bo_name +" where "+fileid+" '"+map.getString("ID")+"'";
			//上传手册
			RowMap rowMap = DBSql.getMap(sql_taskId);
			// The manual is uploaded only when the publish record carries a TASKID and that task
			// exists; a missing output or DC profile raises AWSException.
			if(rowMap!=null && StringUtils.isNotEmpty(rowMap.getString("TASKID"))){
				//获取到手册附件
				OutputTaskModel model = new OutputTask().getTaskReportById(rowMap.getString("TASKID"));
				if(model!=null) {
					OutputAppProfile appProfile = OutputAppManager.getProfile(model.getProfileId());
					if (appProfile == null) {
						throw new AWSException("Not Find OutputAppProfile! profileId=" + model.getProfileId());
					}
					DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile(appProfile.getAppContext().getId(), "output");
					if (dcProfile == null) {
						throw new AWSException("Not Find DCProfile! repositoryName=" + "output");
					}

					String sql_lever = "";
					if(bo_name.equals("BO_ACT_COE_PUBLISH_N")){
						sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = '"+rowMap.getString("PUBLISHFILEID")+"'";
					}else if(bo_name.equals("BO_ACT_COE_PUBLISH_C")) {
						sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = '" + rowMap.getString("CHANGEDFILEIDNEW") + "'";
					}
					String lever = DBSql.getString(sql_lever);
					System.out.println("版本号：：：：：：：：：：：："+lever);
					// Version text for the file name. A five-character value ending in 0 keeps its
					// first three characters, so "1.100" gives "1.1". A single character gets
					// ".0", so "2" gives "2.0". Other values stay as they are.
					if (lever.length() ==5 && lever.substring(4).equals("0")) {
						 lever = lever.substring(0,3);
					} else if (lever.length() == 1) {
						lever = lever + ".0";
					}
					String filename = "";
					if(bo_name.equals("BO_ACT_COE_PUBLISH_N")){
						filename = rowMap.getString("PUBLISHFILENAME");
					}else  if(bo_name.equals("BO_ACT_COE_PUBLISH_C")){
						filename = rowMap.getString("CHANGEDFILENAMENEW");
					}
					// The file name is the record's file name, an underscore, the version and
					// ".doc", for example "Order_1.1.doc".
					dcContext = new DCContext(userContext, dcProfile, appProfile.getAppContext().getId(), model.getWsId(), rowMap.getString("TASKID"), filename+"_"+lever+".doc");
					Map params = new HashMap();
					params.put("cardId", cardId);
					params.put("sid", sid);
					params.put("dc",dcContext);
					AppAPI appAPI = SDK.getAppAPI();
					ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
					System.out.println("流程手册的存入================="+ro);
					JSONArray contents = new JSONArray(new LinkedList());
					JSONObject jsonObject = new JSONObject(new LinkedHashMap());
					jsonObject.put("documentId", cardId);
					jsonObject.put("content", "");
					// The title runs up to the first dot of the file name, so "Order_1.1.doc" is
					// indexed as "Order_1".
					jsonObject.put("title", (dcContext.getFileName().substring(0, dcContext.getFileName().indexOf("."))));
					contents.add(jsonObject);
					createIndexesByContent(processExecutionContext,contents,cardId);
				}
			}
			//资产库中相关数据的手册
			String sql_A = "SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY  where ID = '"+map.getString("ID")+"' AND PLMETHODID != 'process.framework'  AND PLMETHODID IN (select distinct PLMETHODID from  APP_ACT_COE_PAL_REPOSITORY)" ;
			List<RowMap> rows = DBSql.getMaps(sql_A);
			for (RowMap bo:rows) {
				Map paramss = new HashMap();
				paramss.put("cardId", cardId);
				paramss.put("sid", sid);
				UpfileWeb upfileWeb =new UpfileWeb(userContext);
				//流程文件信息
				String sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where PLMETHODID != 'process.framework' AND  ID= '" + map.getString("ID") + "'" + ")  ORDER BY FILENAME ASC";
				// The file's attachments are taken in file name order, and names containing ".xml"
				// are skipped.
				List<RowMap> maps = DBSql.getMaps(sql_upfile);
				for (RowMap row:maps) {
					if(!row.getString("FILENAME").contains(".xml")){
						UpfileModel upfileModel = new UpfileModel();
						upfileModel.setType(row.getString("FILETYPE"));
						upfileModel.setFileName(row.getString("FILENAME"));
						upfileModel.setPl_uuid(row.getString("PALREPOSITORYID"));
						upfileModel.setShape_uuid(row.getString("SHAPEID"));
						DCContext dcContexts = upfileWeb.getDCContext(upfileModel);
						// paramss is shared by all attachments, and only its dc entry changes per
						// file.
						paramss.put("dc",dcContexts);
						AppAPI appAPIs = SDK.getAppAPI();
						appAPIs.callASLP(appAPIs.getAppContext(sourceAppId), aslp, paramss);

						//创建去es的索引
						JSONArray contents = new JSONArray(new LinkedList());
						JSONObject jsonObject = new JSONObject(new LinkedHashMap());
						jsonObject.put("documentId", cardId);
						jsonObject.put("content", "");
						jsonObject.put("title",  (dcContexts.getFileName().substring(0, dcContexts.getFileName().indexOf("."))));
						contents.add(jsonObject);
						createIndexesByContent(processExecutionContext,contents,cardId);
					}
				}
			}
			//发布知识
			try {
				// Publish failures are printed and swallowed, so the uploads above remain in
				// place.
				PublishKnow(processExecutionContext,userContext,cardId,sid);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * 根据doucumentId删除索引
	 */
	public boolean deleteIndex(ProcessInstance processExecutionContext,String documentId){
		// Removes one document from the kmsdoc_card index and returns whether the ASLP call
		// reported success.
		String sourceAppId = processExecutionContext.getAppId();
		String aslp = "aslp://com.evvalio.apps.addons.es/deleteIndex";
		Map params = new HashMap();
		params.put("index", "com.evvalio.apps.kms_kmsdoc_card");
		params.put("type", "kmsdoc_card");
		params.put("documentId",documentId);
		AppAPI appAPI = SDK.getAppAPI();
		ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
		System.out.println("删除索引成功>>>>>>>>"+ro.isOk());
		return ro.isOk();
	}

	/**
	 * 发布==>取消发布
	 */
	public  boolean CancelPublishKnwl(ProcessInstance processExecutionContext,String sid,String knwlId){
		String sourceAppId = processExecutionContext.getAppId();
		String aslp ="aslp://com.evvalio.apps.kms/CancelPublishKnwl";
		Map params = new HashMap();
		params.put("sid",sid);
		params.put("knwlId",knwlId);
		AppAPI appAPI = SDK.getAppAPI();
		// The return value reflects only the cancel call; index deletions then run for each
		// BO_ACT_DOCUMENT row of the card, and their results are ignored.
		ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
		System.out.println("取消发布的ro=====>>>>"+ro);
		List<BO> bo_act_document = SDK.getBOAPI().query("BO_ACT_DOCUMENT", true).addQuery("CARDID = ", knwlId).list();
		for (BO bo:bo_act_document) {
			String documentid = bo.getString("DOCUMENTID");
			deleteIndex(processExecutionContext,documentid);
		}
		return ro.isOk();
	}

	/**
	 * 根据 "content" "title" 创建ESkmsdoc_card 的索引
	 * @param processExecutionContext 流程实例
	 */
	public boolean createIndexesByContent(ProcessInstance processExecutionContext,JSONArray contents,String cardId){
		System.out.println("开始创建索引>>>>>>>>>>>>>>>>>>>");
		String sourceAppId = processExecutionContext.getAppId();
		String aslp = "aslp://com.evvalio.apps.addons.es/createIndexesByContent";
		Map params = new HashMap();
		// contents is an array of objects with documentId, content and title; the callers here
		// always pass empty content.
		params.put("contents", contents);
		params.put("index", "com.evvalio.apps.kms_kmsdoc_card");
		params.put("type", "kmsdoc_card");
		AppAPI appAPI = SDK.getAppAPI();
		ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
		System.out.println("创建结果是什么>>>>>>>>>>>>>>>>>>>"+ro);
		return ro.isOk();
	}

	/**
	 * 流程归档==》知识已发布状态
	 * @param id 新版本cardid
	 */
	public void PublishKnow(ProcessInstance processExecutionContext,UserContext userContext,String id,String sid){

		// Dimension ids are the EXT4 values of the parents of rows whose card is id. They are
		// joined with commas and split again, and the trailing comma leaves no empty element, so
		// "p1,p2," gives ["p1","p2"].
		String sql = "select EXT4 from APP_ACT_COE_PAL_REPOSITORY where id in (select PLPARENTID from APP_ACT_COE_PAL_REPOSITORY where EXT4 = '"+id+"')";
		List<RowMap> maps = DBSql.getMaps(sql);
		String ids = "";
		for (RowMap rowmap:maps) {
			ids = ids+rowmap.getString("EXT4")+",";
		}
		String[] deptSplit_id = ids.split(",");
		JSONArray jsonArray = new JSONArray();        //发布维度id数组
		for (String id_names :deptSplit_id) {
			jsonArray.add(id_names);
		}

		// A single card id gives a one-element array; for example, "c1" becomes "c1," and then
		// ["c1"].
		id = id+",";
		String[] deptSplit_das = id.split(",");
		JSONArray jsonArray_das = new JSONArray();       //知识id数组
		for (String das :deptSplit_das) {
			jsonArray_das.add(das);
		}
		if(jsonArray_das.isEmpty() || jsonArray.isEmpty()){}else {
			String sourceAppId = processExecutionContext.getAppId();
			String aslp ="aslp://com.evvalio.apps.kms/PublishKnwl";
			Map params = new HashMap();
			// Both arrays are sent as JSON text, together with the caller's session id.
			params.put("dimensionIDArray",jsonArray.toString());
			params.put("knwlIDArray", jsonArray_das.toString());
			params.put("sid",sid);
			AppAPI appAPI = SDK.getAppAPI();
			ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
			System.out.println("知识发布============"+ro);
		}
	}
}

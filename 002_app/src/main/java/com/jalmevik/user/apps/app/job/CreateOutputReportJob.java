/*
 * Batch-publishes repository models as admin when the job runs. It starts a publish process
 * instance and creates one header record. For each model it then marks any older detail rows for
 * that model as 待删除, requests an output report, and stores the returned task id in a new 批量发布
 * detail row. The other public methods are not called from execute. CARA1 publishes by the names
 * listed in BO_EU_PAL_PLFB, CARA2 deletes detail rows once a newer 批量发布 row exists, CARA7 reports
 * duplicate names, and CARA8 and setUserLog write login logs.
 */
package com.jalmevik.user.apps.app.job;

import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ORGAPI;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 
 * @className：CreateOutputReportJob
 * @function:文件自动发布
 */
public class CreateOutputReportJob implements IJob {
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		SDK.getJobAPI().getJobParameter(jobExecutionContext);
		// Each scheduled run performs only the publish over the children of the fixed parent.
		CARA4();
	}
	
	/**
	 * Reads every non-admin session row and keeps only those whose user resolves and has a
	 * position name. It turns them into login log records and inserts them in one batch as admin.
	 * A user with two session rows yields two records.
	 */
	public void CARA8() {
		String sql = "select * from sys_session where USERID != 'admin'";
		List<RowMap> maps = DBSql.getMaps(sql, new Object[] {});
		System.err.println("=====用户登录数量=====>" + maps.size());
		ArrayList<BO> bolist = new ArrayList<>();
		for (RowMap rowMap : maps) {
			BO bo = new BO();
			String uid = rowMap.getString("USERID");
			UserModel user = SDK.getORGAPI().getUser(uid);
			if (user != null && UtilString.isNotEmpty(user.getPositionName())) {
				bo.set("USERID", uid);
				bo.set("USERDEP", user.getDepartmentId());
				bo.set("USERBU", user.getExt4());
				bo.set("USERPOST", user.getPositionName());
				bo.set("LOGTIME", rowMap.getDate("STARTTIME"));
				bolist.add(bo);
			}
		}
		SDK.getBOAPI().createDataBO("BO_EU_SYS_LOGIN_LOG", bolist, UserContext.fromUID("admin"));
	}
	
	/**
	 * Read-only check: for each non-empty name in BO_EU_PAL_PLFB it counts repository rows with
	 * that PLNAME and prints the names that have more than one, so ambiguous names can be spotted
	 * before publishing by name.
	 */
	public void CARA7() {
		int updateNum = 0, createNum = 0;
		String sql = "SELECT PLNAME FROM BO_EU_PAL_PLFB ";
		List<RowMap> maps = DBSql.getMaps(sql, new Object[] {});
		System.err.println("批量发布文件数量为：" + maps.size());
		for (RowMap rowMap : maps) {
			String plname = rowMap.getString("PLNAME");
			if (UtilString.isNotEmpty(plname)) {
				String sqlr = "SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLNAME = ?";
				List<RowMap> maps2 = DBSql.getMaps(sqlr, new Object[] { plname });
				if (maps2.size() > 1) {
					System.err.println("有多个版本的文件==>" + plname);
				}
			}
		}
	}
	
	/**
	 * Looks for any log row whose LOGINCOUNTS exceeds 12, loads the first one found, sets its
	 * count to 5 and updates it. Errors from that update are caught inside the method.
	 */
	public void setUserLog2(String userid, String logType, String logTime, Date date) {
		if (UtilString.isNotEmpty(userid)) {
			BO bo = new BO();
			String slq = "SELECT ID,LOGINCOUNTS,LOGINUSERNAME,LOGINTIME FROM BO_EU_USER_LOGIN_LOG WHERE LOGINCOUNTS > 12";
			List<RowMap> maps = DBSql.getMaps(slq, new Object[] {});
			if (maps.size() != 0) {
				bo = SDK.getBOAPI().get("BO_EU_USER_LOGIN_LOG", maps.get(0).getString("ID"));
				try {
					if (maps.get(0).getInt("LOGINCOUNTS") > 10)
						bo.set("LOGINCOUNTS", 5);
					SDK.getBOAPI().update("BO_EU_USER_LOGIN_LOG", bo);
				} catch (Exception e) {
				}
			} else {
				// Branch reached when no row exceeds 12; it fills a BO with the user's BU (ext4),
				// position and department path.
				ORGAPI orgapi = SDK.getORGAPI();
				UserModel user = orgapi.getUser(userid);
				DepartmentModel departmentByUser = orgapi.getDepartmentByUser(userid);
				bo.set("LOGINUSERNAME", userid);
				bo.set("USERBUNAME", user.getExt4());
				bo.set("USERPOST", user.getPositionName());
				bo.set("USERDEPTNAME", departmentByUser.getPathNameOfCache());
				bo.set("LOGINTIME", logTime);
				bo.set("LOGINCOUNTS", 1);
				bo.set("LOGTYPE", logType);
			}
		}
	}
	
	/**
	 * Keeps one log row per user per day. For example, the first call today for user u creates a
	 * row with count 1, and a second call the same day finds it and stores 2. An empty userid does
	 * nothing.
	 */
	public void setUserLog(String userid, String logType) {
		if (UtilString.isNotEmpty(userid)) {
			// The day string uses the JVM's default time zone, and both the lookup and the new row
			// use it, so all calls on the same calendar day hit the same row.
			String logTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			BO bo = new BO();
			String slq = "SELECT ID,LOGINCOUNTS FROM BO_EU_USER_LOGIN_LOG WHERE LOGINUSERNAME = ? AND LOGINTIME = ?";
			List<RowMap> maps = DBSql.getMaps(slq, new Object[] { userid, logTime });
			if (maps.size() != 0) {
				bo = SDK.getBOAPI().get("BO_EU_USER_LOGIN_LOG", maps.get(0).getString("ID"));
				bo.set("LOGINCOUNTS", maps.get(0).getInt("LOGINCOUNTS") + 1);
				SDK.getBOAPI().update("BO_EU_USER_LOGIN_LOG", bo);
			} else {
				ORGAPI orgapi = SDK.getORGAPI();
				UserModel user = orgapi.getUser(userid);
				DepartmentModel departmentByUser = orgapi.getDepartmentByUser(userid);
				bo.set("LOGINUSERNAME", userid);
				bo.set("USERBUNAME", user.getExt4());
				bo.set("USERPOST", user.getPositionName());
				bo.set("USERDEPTNAME", departmentByUser.getPathNameOfCache());
				bo.set("LOGINTIME", logTime);
				bo.set("LOGINCOUNTS", 1);
				bo.set("LOGTYPE", logType);
				System.err.println("用户登录记录存入日志========>");
				SDK.getBOAPI().createDataBO("BO_EU_USER_LOGIN_LOG", bo, UserContext.fromUID("admin"));
			}
		}
	}
	
	/**
	 * Publishes every model directly under one fixed parent in the fixed workspace. Each model
	 * gets a detail row under a single new process instance whose TASKID holds the report task id,
	 * or "N" if report creation threw.
	 */
	public void CARA4() {
		int updateNum = 0, createNum = 0;
		UserContext userContext = UserContext.fromUID("admin");
		ProcessInstance createProcessInstance = SDK.getProcessAPI().createProcessInstance("obj_7cb02971312c47febd508bdffa122614", "admin", "批量发布文件-");
		// Starting the instance before creating records gives the BOs below a live process to
		// attach to.
		TaskInstance taskInst = SDK.getProcessAPI().start(createProcessInstance).fetchActiveTasks().get(0);
		String sql = "SELECT ID AS PLID,PLNAME FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLPARENTID = 'e36d8b92-0c67-4f74-9fb5-d58fa15e484a'";
		BO bo = new BO();
		bo.set("OPTIONTYPE", "流程制度发布");
		bo.set("PROCESS_TITLE", "文件发布_批量发布");
		// The header record and the detail rows created after the loop share
		// createProcessInstance, which ties them to the same publish run.
		SDK.getBOAPI().create("BO_ACT_COE_PUBLISH", bo, createProcessInstance, userContext);
		ArrayList<BO> boList = new ArrayList<>();
		BO subBo = null;
		List<RowMap> maps = DBSql.getMaps(sql, new Object[] {});
		System.err.println("批量发布文件数量为：" + maps.size());
		for (RowMap rowMap : maps) {
			subBo = new BO();
			String uuid = rowMap.getString("PLID");
			subBo.set("PUBLISTHTYPE", "N");
			subBo.set("PUBLISHFILENAME", rowMap.getString("PLNAME"));
			subBo.set("PUBLISHDESC", "批量发布");
			subBo.set("PUBLISHFILEID", uuid);
			// The model comes from the cache by id. If it is absent, createOutputReport throws on
			// getMethodId, the catch below swallows it, and the row keeps "N".
			PALRepositoryModel model = PALRepositoryCache.getCache().get(uuid);
			// All earlier detail rows for this model are relabelled 待删除 before the new 批量发布 row is
			// inserted. That is the distinction CARA2 relies on to remove only superseded rows.
			String sqly = "UPDATE BO_ACT_COE_PUBLISH_N SET PUBLISHDESC ='待删除' WHERE PUBLISHFILEID = '" + uuid + "'";
			DBSql.update(sqly);
			String taskId = "N";
			try {
				System.err.println("批量转换模型名称=========>" + rowMap.getString("PLNAME"));
				taskId = createOutputReport(model, "7d3ca852-a0bd-42e6-80b1-3dcea6f55083", "admin", "", uuid);
				System.err.println("批量转换模型名称=========>" + rowMap.getString("PLNAME") + "===>" + taskId);
			} catch (Exception e) {
			}
			subBo.set("TASKID", taskId);
			boList.add(subBo);
		}
		// All detail rows are written in one create call after the loop, each still carrying the
		// TASKID set during its iteration.
		SDK.getBOAPI().create("BO_ACT_COE_PUBLISH_N", boList, createProcessInstance, userContext);
	}
	
	// 删除已经生成的文件
	public void CARA2() {
		// For each model id that has a 批量发布 row and also a 待删除 row, deletes the 待删除 rows. It then
		// removes publish-list entries whose PALREPOSITORYID equals that model's PLVERSIONID.
		// Models published only once are left untouched.
		String sql1 = "SELECT PUBLISHFILEID FROM BO_ACT_COE_PUBLISH_N WHERE PUBLISHDESC = '批量发布'";
		List<RowMap> maps = DBSql.getMaps(sql1, new Object[] {});
		for (RowMap rowMap : maps) {
			String uuid = rowMap.getString("PUBLISHFILEID");
			String sql2 = "SELECT PUBLISHFILEID FROM BO_ACT_COE_PUBLISH_N WHERE PUBLISHFILEID = '" + uuid + "' AND PUBLISHDESC ='待删除'";
			String uuid2 = DBSql.getString(sql2);
			// An empty result means there is no superseded row for this id, so nothing is deleted.
			if (UtilString.isNotEmpty(uuid2)) {
				String sql = "DELETE FROM BO_ACT_COE_PUBLISH_N WHERE PUBLISHFILEID = '" + uuid
				+ "' AND PUBLISHDESC ='待删除'";
				int update = DBSql.update(sql);
				System.out.println("删除N表=======>" + update);
				String sqls = "SELECT PLVERSIONID FROM App_Act_Coe_Pal_Repository WHERE ID = '" + uuid + "'";
				String versionId = DBSql.getString(sqls);
				String sqlt = "DELETE FROM app_act_coe_pal_publish_list WHERE PALREPOSITORYID = '" + versionId + "' ";
				int update2 = DBSql.update(sqlt);
				System.out.println("删除List表=======>" + update2);
			}
		}
	}
	
	// 通过模型名称发布
	public void CARA1() {
		// Same flow as CARA4, but the models come from names in BO_EU_PAL_PLFB and are resolved
		// within the fixed workspace.
		int updateNum = 0, createNum = 0;
		UserContext userContext = UserContext.fromUID("admin");
		ProcessInstance createProcessInstance = SDK.getProcessAPI().createProcessInstance("obj_7cb02971312c47febd508bdffa122614", "admin", "批量发布文件-");
		TaskInstance taskInst = SDK.getProcessAPI().start(createProcessInstance).fetchActiveTasks().get(0);
		String sql = "SELECT PLNAME FROM BO_EU_PAL_PLFB ";
		BO bo = new BO();
		bo.set("OPTIONTYPE", "流程制度发布");
		bo.set("PROCESS_TITLE", "文件发布_批量发布");
		SDK.getBOAPI().create("BO_ACT_COE_PUBLISH", bo, createProcessInstance, userContext);
		ArrayList<BO> boList = new ArrayList<>();
		BO subBo = null;
		List<RowMap> maps = DBSql.getMaps(sql, new Object[] {});
		System.err.println("批量发布文件数量为：" + maps.size());
		for (RowMap rowMap : maps) {
			String plname = rowMap.getString("PLNAME");
			if (UtilString.isNotEmpty(plname)) {
				// The name is trimmed for the lookup only; PUBLISHFILENAME below stores it
				// untrimmed.
				PALRepositoryModel repositoryByName = getRepositoryByName("7d3ca852-a0bd-42e6-80b1-3dcea6f55083", plname.trim());
				System.err.println("批量发布模型==========>" + repositoryByName);
				// Names with no in-use model get no detail row and no report request.
				if (repositoryByName != null) {
					subBo = new BO();
					String uuid = repositoryByName.getId();
					subBo.set("PUBLISTHTYPE", "N");
					subBo.set("PUBLISHFILENAME", plname);
					subBo.set("PUBLISHDESC", "批量发布");
					subBo.set("PUBLISHFILEID", uuid);
					String sqly = "UPDATE BO_ACT_COE_PUBLISH_N SET PUBLISHDESC ='待删除' WHERE PUBLISHFILEID = '" + uuid + "'";
					DBSql.update(sqly);
					String taskId = "N";
					try {
						System.err.println("批量转换模型名称=========>" + rowMap.getString("PLNAME"));
						taskId = createOutputReport(repositoryByName, "7d3ca852-a0bd-42e6-80b1-3dcea6f55083", "admin", "", uuid);
						System.err.println("批量转换模型名称=========>" + rowMap.getString("PLNAME") + "===>" + taskId);
					} catch (Exception e) {
					}
					subBo.set("TASKID", taskId);
					boList.add(subBo);
				}
			}
		}
		SDK.getBOAPI().create("BO_ACT_COE_PUBLISH_N", boList, createProcessInstance, userContext);
	}
	
	/**
	 * Chooses the report call by method id: any id containing "process." goes to the Pr call,
	 * exactly "data.form" to Bd, and exactly "control.policy" to Zd. Each call returns a JSON
	 * string. When its result is "ok", data.taskId is returned; otherwise the raw JSON string is
	 * returned. Any other method id returns "".
	 */
	private String createOutputReport(PALRepositoryModel model, String wsId, String userId, String teamId, String uuid) {
		String taskId = "";
		if (model.getMethodId().contains("process.")) {// 流程
			taskId = PALRepositoryQueryAPIManager.getInstance().createOutputReportPr(wsId, userId, teamId, uuid);
			JSONObject object = JSONObject.parseObject(taskId);
			if ("ok".equals(object.getString("result"))) {
				taskId = object.getJSONObject("data").getString("taskId");
			}
		} else if ("data.form".equals(model.getMethodId())) {// 表单
			taskId = PALRepositoryQueryAPIManager.getInstance().createOutputReportBd(wsId, userId, teamId, uuid);
			JSONObject object = JSONObject.parseObject(taskId);
			if ("ok".equals(object.getString("result"))) {
				taskId = object.getJSONObject("data").getString("taskId");
			}
		} else if ("control.policy".equals(model.getMethodId())) {// 制度
			taskId = PALRepositoryQueryAPIManager.getInstance().createOutputReportZd(wsId, userId, teamId, uuid);
			JSONObject object = JSONObject.parseObject(taskId);
			if ("ok".equals(object.getString("result"))) {
				taskId = object.getJSONObject("data").getString("taskId");
			}
		}
		return taskId;
	}
	
	/**
	 * Loads every model of the workspace and returns the first whose name matches exactly and
	 * which is in use, or null. The list is fetched again on every call, so CARA1 reloads it once
	 * per name.
	 */
	public static PALRepositoryModel getRepositoryByName(String wsId, String repositoryName) {
		List<PALRepositoryModel> palRepositoryModels = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getAllCoeProcessLevelByWsId(wsId);
		for (PALRepositoryModel palRepositoryModel : palRepositoryModels) {
			if (palRepositoryModel.getName().equals(repositoryName) && palRepositoryModel.isUse()) {
				return palRepositoryModel;
			}
		}
		return null;
	}
	
}

/*
 * Runs as a scheduled job for one process instance, whose id comes from the job parameter. It
 * reads two lists of rows bound to that instance: newly published files and changed or abolished
 * files. It pushes them to the EHSQ service only when an app property is "true" and the creator's
 * department is flagged in a config table. Each row becomes its own one-element JSON array, posted
 * with an AES-encrypted token. The outcome is then upserted into a send log keyed by file id and
 * user name.
 */
package com.jalmevik.user.apps.app20250109170254.job;

import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.emm.util.AesUtil;
import com.jalmevik.user.apps.app20250109170254.utils.DownloadUtil;
import com.jalmevik.user.apps.app20250109170254.utils.HttpUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Scheduler entry point; it keeps no fields, so every call works only from its job parameter and
 * the database.
 */
public class EHSQSendJob implements IJob {

	@Override
	public void execute(JobExecutionContext eje) throws JobExecutionException {
		// Only the exact string "true" enables pushing; any other value, including null, turns it
		// off, though the department check below still runs and logs.
		String isSendEHSQ = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal.publisher","isSendEHSQ");
		// The connection is passed only to the two BO list queries and the department config read;
		// the later lookups in the send methods do not receive it. The finally block closes it
		// whether pushing succeeds or throws.
		Connection connection = DBSql.open();
		try {
		// The job parameter is taken as the process instance id; the bound publish rows are looked
		// up by that instance's id.
		String processInstId = SDK.getJobAPI().getJobParameter(eje);
		ProcessInstance processInstance = SDK.getProcessAPI().getInstanceById(processInstId);
		
		// 获取本次发布新版制度BO
		List<BO> bo_act_coe_publish_n = SDK.getBOAPI()
				.query("BO_ACT_COE_PUBLISH_N", true)
				.connection(connection)
				.addQuery("BINDID=", processInstance.getId()).list();

		// 本次 废止版制度BO
		List<BO> bo_act_coe_publish_c = SDK.getBOAPI()
				.query("BO_ACT_COE_PUBLISH_C", true)
				.connection(connection)
				.addQuery("BINDID=", processInstance.getId()).list();
		

		//判断当前所属部门是否需要推送EHSQ
		boolean sendEhqs = false;
		// Department of the user who started the process, compared below against every config row.
		String depId = UserContext.fromUID(processInstance.getCreateUser()).getDepartmentModel().getId();//当前流程所在部门
		String sql = "SELECT * FROM BO_ACT_ACT_ESQ_SEND";
		// Every config row is scanned without an early exit, so the flag ends true if any row
		// matches, and extra or duplicate rows change nothing.
		List<RowMap> maps = DBSql.getMaps(connection, sql, new Object[0]);
		for (RowMap rowMap : maps) {
			String dempet = rowMap.getString("DEMPET");
			String issend =  rowMap.getString("ISSEND");//需要推送
			//按部门ID进行比对
			DepartmentModel departmentById = SDK.getORGAPI().getDepartmentById(dempet);
			// A DEMPET value that does not resolve to a department is skipped rather than failing
			// the job.
			if(departmentById != null) {
				String  departemenId =  departmentById.getId();
				// A row counts only when its department is the creator's own and ISSEND is the
				// literal "是" (yes); a matching department with any other ISSEND value leaves the
				// flag as it was.
				if(departemenId.equals(depId) && "是".equals(issend)) {
					sendEhqs = true;
				}
			}
		}
		// Logged even when the property is off, so this message reflects only the department
		// check.
		if(!sendEhqs) {
			System.err.println("本次发文不推送EHSQ====>"+processInstance.getTitle());
		}
		// Both conditions are required; if either fails, nothing is sent and no send log is
		// written.
		if("true".equals(isSendEHSQ) && sendEhqs ) {
			try {
				// 进行EHSQ推送
				if (bo_act_coe_publish_n.size() > 0) {
					// 现行版本
					sendEHSQ(processInstance, bo_act_coe_publish_n);
				}
				// New versions are sent before changed ones; if sendEHSQ throws, this block is not
				// reached for this run.
				if (bo_act_coe_publish_c.size() > 0) {
					// 废止版本
					updateEHSQ(processInstance, bo_act_coe_publish_c);
				}
			} catch (Exception e) {
				// Per-file send failures are caught and logged inside the send methods, so only
				// errors outside those inner try blocks end up here and fail the job.
				throw new JobExecutionException(e);
			}
		}
		

		} finally {
			// A close failure is only printed, so it never replaces an exception already thrown
			// from the try block.
			try {
				connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	// EHSQ推送单文件
	public void sendEHSQ(ProcessInstance processInstance, List<BO> bo_act_coe_publish_n) {
		// One POST per row: each iteration builds a fresh one-element array, so one row's failure
		// does not stop the rest.
		for (BO bo : bo_act_coe_publish_n) {
			DownloadUtil downloadUtil = new DownloadUtil();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			JSONArray jsonArray_EHSQ = new JSONArray();
			JSONObject jsonObject_ehsq = new JSONObject(new LinkedHashMap<>());

			OutputTask outputTask = new OutputTask();
			// The output task id (TASKID) is the key for both the report download links and the
			// payload's fileid.
			OutputTaskModel model = outputTask.getTaskReportById(bo.getString("TASKID"));
			String wsId = model.getWsId();

			String publishfileid = bo.getString("PUBLISHFILEID");// 现行版
			// Map from file name to portal download URL. Iteration order matters below, because
			// the first entry is treated as the main file.
			LinkedHashMap<String, String> downloadurl = downloadUtil.outputReportDownload(
					UserContext.fromUID(processInstance.getCreateUser()), bo.getString("TASKID"),
					publishfileid);
			jsonObject_ehsq.put("fileid", bo.getString("TASKID"));

			String plName = bo.getString("PUBLISHFILENAME");
			jsonObject_ehsq.put("filename", bo.getString("PUBLISHFILENAME"));
			String plNumer = bo.getString("PUBLISH_NUMBER");
			jsonObject_ehsq.put("filecode", bo.getString("PUBLISH_NUMBER"));
			String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
			RowMap map_n = DBSql.getMap(sql_n, publishfileid);
			PALRepositoryModel palRepositoryModel = PALRepositoryCache.getCache().get(publishfileid);
			// Version label is "V" followed by the cached repository model's version; the cache
			// must hold publishfileid, or this line throws.
			jsonObject_ehsq.put("version", "V" + palRepositoryModel.getVersion() + "");// 版本
			// 判断是否手工选择
			BO byProcess = SDK.getBOAPI().getByProcess("BO_ACT_COE_PUBLISH", processInstance.getId());
			// The main publish record of the same process decides the dates for every row.
			String cdeDate = byProcess.getString("CHOICEEFFECTIVEDATE");

			// "1" means a date was chosen by hand, so that stored date fills both fields. Any
			// other value, including null, uses today's date in yyyy-MM-dd for both.
			if ("1".equals(cdeDate)) {
				jsonObject_ehsq.put("releasedate", byProcess.getString("EFFECTIVEDATE"));//发布日期
				jsonObject_ehsq.put("effectivedate", byProcess.getString("EFFECTIVEDATE"));//生效日期

			} else {
				jsonObject_ehsq.put("releasedate", simpleDateFormat.format(new Date()));//发布日期 
				jsonObject_ehsq.put("effectivedate", simpleDateFormat.format(new Date()));//生效日期
			}

			jsonObject_ehsq.put("authorcode", processInstance.getCreateUser());
			jsonObject_ehsq.put("authorname", UserContext.fromUID(processInstance.getCreateUser()).getUserName());
			// companycode and authorcompany are the number and name of the creator's department,
			// the same department checked in execute.
			jsonObject_ehsq.put("companycode", UserContext.fromUID(processInstance.getCreateUser()).getDepartmentModel().getNo());

			jsonObject_ehsq.put("authorcompany",UserContext.fromUID(processInstance.getCreateUser()).getDepartmentModel().getName());
			// Scope row is found by the published version id. If none exists, releasescope is left
			// out of the payload entirely.
			BO bo1 = SDK.getBOAPI().query("BO_ACT_PUBLISH_PERM_SCOPE", true)
					.addQuery("PALVERSIONID=", bo.getString("PUBLISHFILEID")).detail();
			if (bo1 != null) {
				//制度类型为全集团统一的
				if (bo1.getString("PERMTYPE").equals("1")) {
					jsonObject_ehsq.put("releasescope", "示范控股总部");
				} else {
					jsonObject_ehsq.put("releasescope", byProcess.getString("IS_THE_UNIT"));
					
					System.out.println("jsonObject_ehsq=============="+jsonObject_ehsq.getString("releasescope"));
				}

			}

			// Registers a session for the creator without a password; it is needed only for the
			// zip URL call below.
			String sessionId = new SSOUtil().registerClientSessionNoPassword(processInstance.getCreateUser(),
					"cn", "localhost", "pc");
			downloadUtil.getzipURL(sessionId, bo.getString("TASKID"), bo.getString("PUBLISHFILENAME"));
			String recordfiles = "";
			String recordurls = "";
			Set<String> keys = downloadurl.keySet();
			// Builds two parallel ";"-joined lists, each URL rebased from its "/df" segment onto a
			// fixed portal address. Every URL must contain "/df", or substring gets -1 and throws.
			for (String key : keys) {
				recordfiles += (key + ";");
				String cent_url = downloadurl.get(key).substring(
						downloadurl.get(key).indexOf("/df"), downloadurl.get(key).length());
				String fileDownurl = "http://bpm-portal.example:8088/portal/r" + cent_url;
				recordurls += (fileDownurl + ";");
			}
			String new_name = "";
			String[] split = recordfiles.split(";");
			if (split.length > 0) {
				// Starts at index 1, so the first file's name is left out of recordfiles. For
				// "a.pdf;b.pdf;" the split gives [a.pdf, b.pdf] and new_name becomes "b.pdf;".
				for (int i = 1; i < split.length; i++) {
					new_name += (split[i] + ";");
				}

			}

			String new_url = "";
			// split drops the trailing empty entry, so "u1;u2;" gives two URLs. An empty map gives
			// [""], which sends an empty downloadurl.
			String[] urls = recordurls.split(";");
			if (urls.length > 0) {
				// Removes the sid parameter and its value. "?a=1&sid=X&b=2" becomes "?a=1&b=2",
				// and "?sid=X&b=2" becomes "?b=2".
				String loadurl = urls[0].replaceAll("([?&])sid=[^&]*&?", "$1");
				System.out.println("下载的地址是<<<<<<<<<<<<<<<<<<"+ loadurl);
				jsonObject_ehsq.put("downloadurl", loadurl);
				// URLs after the first go into recordurls, which lines up with recordfiles having
				// skipped its first name.
				for (int i = 1; i < urls.length; i++) {
					String data_url = urls[i].replaceAll("([?&])sid=[^&]*&?", "$1");
					new_url += (data_url + ";");
				}
			}
			jsonObject_ehsq.put("recordfiles", new_name);
			jsonObject_ehsq.put("recordurls", new_url);
			System.out.println("jsonObject_ehsq============="+jsonObject_ehsq.toString());
			jsonArray_EHSQ.add(jsonObject_ehsq);
			
			Date date = new Date();
			SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String sendType = "流程发布推送";
			UserContext uc = UserContext.fromUID(processInstance.getCreateUser());
			String userName = uc.getUserName();
			String sql ;
			try {
				// The log is upserted per (PLID, USERNAMES): an existing row for this file and
				// user is overwritten, so only the latest result is kept.
				sql = "SELECT ID FROM BO_EU_PAL_SEND_EHSQ_JOB WHERE PLID = ? AND USERNAMES = ?";
				RowMap idRow = DBSql.getMap(sql, publishfileid, userName);
				String id = idRow == null ? null : idRow.getString("ID");
				// The service reply is stored as the log's SENDRESULT whatever it says; only a
				// thrown exception takes the catch path.
				String sendEHSQFile = SendEHSQFile(plName,jsonArray_EHSQ);
				System.err.println("EHSQ流程发布推送结果====>"+processInstance.getTitle()+"=========>"+sendEHSQFile);
				if(UtilString.isNotEmpty(id)) {
					//更新
					BO bos = SDK.getBOAPI().get("BO_EU_PAL_SEND_EHSQ_JOB", id);
					updateSendLog(bos,userName,uc.getDepartmentModel().getName(),publishfileid,plName,
							plNumer,dateFormat1.format(date),sendType,sendEHSQFile);
				}else {
					//创建
					createSendLog(userName,uc.getDepartmentModel().getName(),publishfileid,plName,
							plNumer,dateFormat1.format(date),sendType,sendEHSQFile);
				}
			} catch (Exception e) {
				// On failure, the same upsert runs with the exception message as the result, so a
				// failed push still leaves a log row.
				sql = "SELECT ID FROM BO_EU_PAL_SEND_EHSQ_JOB WHERE PLID = ? AND USERNAMES = ?";
				RowMap idRow = DBSql.getMap(sql, publishfileid, userName);
				String id = idRow == null ? null : idRow.getString("ID");
				if(UtilString.isNotEmpty(id)) {
					//更新
					BO bos = SDK.getBOAPI().get("BO_EU_PAL_SEND_EHSQ_JOB", id);
					updateSendLog(bos,userName,uc.getDepartmentModel().getName(),publishfileid,plName,
							plNumer,dateFormat1.format(date),sendType,e.getMessage());
				}else {
					//创建
					createSendLog(userName,uc.getDepartmentModel().getName(),publishfileid,plName,
							plNumer,dateFormat1.format(date),sendType,e.getMessage());
				}
			}
			

		}
	}

	/**
	 * 保存发布记录
	 * @param username 用户名称
	 * @param userDempet 用户部门
	 * @param plId 制度ID
	 * @param plName 制度名称
	 * @param plNumer 制度编号
	 * @param sendTime 推送日期
	 * @param sendType 推送类型
	 * @param sendResult 推送结果
	 */
	public void createSendLog(String username,String userDempet,String plId,String plName,String plNumer,String sendTime,
			String sendType,String sendResult) {
		// Rows are created under the "admin" user context, not the process creator.
		BO bo = new BO();
		System.out.println("plNumer====="+plNumer);
		System.out.println("sendTime====="+sendTime);
		System.out.println("sendType====="+sendType);
		System.out.println("sendResult====="+sendResult);
		bo.set("PLID", plId);
		bo.set("PLNAME", plName);
		bo.set("PLNUMER", plNumer);
		bo.set("SENDTIME", sendTime );
		bo.set("SENDTYPE", sendType);
		bo.set("SENDRESULT", sendResult);
		bo.set("USERNAMES", username);
		bo.set("USERDEMPET", userDempet);
		SDK.getBOAPI().createDataBO("BO_EU_PAL_SEND_EHSQ_JOB", bo, UserContext.fromUID("admin"));
	}
	/**
	 * Only number, time, type and result are rewritten; PLID, PLNAME, USERNAMES and USERDEMPET
	 * keep their stored values, so the parameters for those go unused.
	 */
	public void updateSendLog(BO bo,String username,String userDempet,String plId,String plName,String plNumer,String sendTime,
			String sendType,String sendResult) {
		System.out.println("plNumer====="+plNumer);
		System.out.println("sendTime====="+sendTime);
		System.out.println("sendType====="+sendType);
		System.out.println("sendResult====="+sendResult);
		bo.set("PLNUMER", plNumer);
		bo.set("SENDTIME", sendTime );
		bo.set("SENDTYPE", sendType);
		bo.set("SENDRESULT", sendResult);
		SDK.getBOAPI().update("BO_EU_PAL_SEND_EHSQ_JOB", bo);
	}
	
	// EHSQ推送废止版
	public void updateEHSQ(ProcessInstance processInstance, List<BO> bo_act_coe_publish_c) {
		// Same payload and logging flow as sendEHSQ, but for changed rows, keyed by
		// CHANGEDFILEIDNEW and logged with a different send type.
		DownloadUtil downloadUtil = new DownloadUtil();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		for (BO bo : bo_act_coe_publish_c) {
			JSONArray jsonArray_EHSQ = new JSONArray();
			JSONObject jsonObject_ehsq = new JSONObject(new LinkedHashMap<>());

			OutputTask outputTask = new OutputTask();
			OutputTaskModel model = outputTask.getTaskReportById(bo.getString("TASKID"));
			String wsId = model.getWsId();

			// The new file id of the change pair selects the download links, the repository
			// version and the log key.
			String publishfileid = bo.getString("CHANGEDFILEIDNEW");// 现行版
			LinkedHashMap<String, String> downloadurl = downloadUtil.outputReportDownload(
					UserContext.fromUID(processInstance.getCreateUser()), bo.getString("TASKID"),
					publishfileid);
			jsonObject_ehsq.put("fileid", bo.getString("TASKID"));
			// bo_act_coe_publish_c 变更/废止的制度(文件名称)
			String plName = bo.getString("CHANGEDFILENAMENEW");
			String plNumer = bo.getString("CHANGE_NUMBER");
			jsonObject_ehsq.put("filename", plName);
			jsonObject_ehsq.put("filecode", plNumer);
			String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
			RowMap map_n = DBSql.getMap(sql_n, publishfileid);
			PALRepositoryModel palRepositoryModel = PALRepositoryCache.getCache().get(publishfileid);
			jsonObject_ehsq.put("version", "V" + palRepositoryModel.getVersion() + "");// 版本
			// 判断是否手工选择
			BO byProcess = SDK.getBOAPI().getByProcess("BO_ACT_COE_PUBLISH", processInstance.getId());
			String cdeDate = byProcess.getString("CHOICEEFFECTIVEDATE");

			if ("1".equals(cdeDate)) {
				jsonObject_ehsq.put("releasedate", byProcess.getString("EFFECTIVEDATE"));// 发布日期

				jsonObject_ehsq.put("effectivedate", byProcess.getString("EFFECTIVEDATE"));// 生效日期

			} else {
				jsonObject_ehsq.put("releasedate", simpleDateFormat.format(new Date()));// 发布日期
				jsonObject_ehsq.put("effectivedate", simpleDateFormat.format(new Date()));// 生效日期
			}

			jsonObject_ehsq.put("authorcode", processInstance.getCreateUser());

			jsonObject_ehsq.put("authorname", UserContext.fromUID(processInstance.getCreateUser()).getUserName());
			jsonObject_ehsq.put("companycode", UserContext.fromUID(processInstance.getCreateUser()).getDepartmentModel().getNo());

			jsonObject_ehsq.put("authorcompany",
					UserContext.fromUID(processInstance.getCreateUser()).getDepartmentModel().getName());
			// Unlike sendEHSQ, the scope row is looked up by file name, so any row whose PALNAME
			// equals this name may be matched.
			BO bo1 = SDK.getBOAPI().query("BO_ACT_PUBLISH_PERM_SCOPE", true)
					.addQuery("PALNAME=", bo.getString("CHANGEDFILENAMENEW")).detail();
			if (bo1 != null) {
				if (bo1.getString("PERMTYPE").equals("1")) {
					jsonObject_ehsq.put("releasescope", "示范控股总部");
				} else {
					// 按组织权限拼接部门名称
					String departname = "";
					// ORGPERM holds comma-separated department ids, which are turned into a
					// ";"-joined list of department names.
					String orgperm = bo1.getString("ORGPERM");
					String placeholders = "";
					String[] deptSplit = orgperm.split(",");
					if (deptSplit.length == 1) {
						placeholders = "'" + deptSplit[0] + "'";
					}
					// One "?" per id: for ORGPERM "d1,d2,d3" the query becomes ID in (?,?,?), with
					// the three ids bound in order.
					String[] marks = new String[deptSplit.length];
					Arrays.fill(marks, "?");
					placeholders = StringUtils.join(marks, ",");
					List<RowMap> maps = DBSql.getMaps("select DEPARTMENTNAME from ORGDEPARTMENT where ID in ("+ placeholders + ")",
							(Object[]) deptSplit);
					for (RowMap rowmas : maps) {
						departname += rowmas.getString("DEPARTMENTNAME") + ";";
					}

					// Caps the scope at 500 characters without cutting a name in half. It cuts to
					// 500, then back to the last ";", which also drops that separator. If no ";"
					// falls within the first 500 characters, lastIndexOf returns -1 and substring
					// throws.
					if (UtilString.isNotEmpty(departname) && departname.length() > 500) {
						String substring = departname.substring(0, 500);
						departname = substring.substring(0, substring.lastIndexOf(";"));
					}
					jsonObject_ehsq.put("releasescope",departname);
				}
			}
			String sessionId = new SSOUtil().registerClientSessionNoPassword(
					processInstance.getCreateUser(), "cn", "localhost", "pc");
			// Zip URL is requested with the changed file's new name rather than PUBLISHFILENAME.
			downloadUtil.getzipURL(sessionId, bo.getString("TASKID"), bo.getString("CHANGEDFILENAMENEW"));
			String recordfiles = "";
			String recordurls = "";
			Set<String> keys = downloadurl.keySet();
			for (String key : keys) {
				recordfiles += (key + ";");
				String cent_url = downloadurl.get(key).substring(
						downloadurl.get(key).indexOf("/df"), downloadurl.get(key).length());
				String fileDownurl = "http://bpm-portal.example:8088/portal/r" + cent_url;
				recordurls += (fileDownurl + ";");
			}
			String new_name = "";
			String[] split = recordfiles.split(";");
			if (split.length > 0) {
				for (int i = 1; i < split.length; i++) {
					new_name += (split[i] + ";");
				}

			}

			String new_url = "";
			String[] urls = recordurls.split(";");
			if (urls.length > 0) {
				String loadurl = urls[0].replaceAll("([?&])sid=[^&]*&?", "$1");
				System.out.println("下载的地址是<<<<<<<<<<<<<<<<<<"+ loadurl);
				jsonObject_ehsq.put("downloadurl", loadurl);
				for (int i = 1; i < urls.length; i++) {
					String data_url = urls[i].replaceAll("([?&])sid=[^&]*&?", "$1");
					new_url += (data_url + ";");
				}
			}
			jsonObject_ehsq.put("recordfiles", new_name);
			jsonObject_ehsq.put("recordurls", new_url);

			jsonArray_EHSQ.add(jsonObject_ehsq);
			
			Date date = new Date();
			SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Different send type from sendEHSQ, but the same log table and (PLID, USERNAMES) key,
			// so a new and a changed push of one file id by one user share a row.
			String sendType = "流程发布更新";
			UserContext uc = UserContext.fromUID(processInstance.getCreateUser());
			String userName = uc.getUserName();
			String sql ;
			try {
				sql = "SELECT ID FROM BO_EU_PAL_SEND_EHSQ_JOB WHERE PLID = ? AND USERNAMES = ?";
				RowMap idRow = DBSql.getMap(sql, publishfileid, userName);
				String id = idRow == null ? null : idRow.getString("ID");
				String sendEHSQFile = SendEHSQFile(plName,jsonArray_EHSQ);
				System.err.println("EHSQ流程发布更新===>"+processInstance.getTitle()+"==========>"+sendEHSQFile);
				if(UtilString.isNotEmpty(id)) {
					//更新
					BO bos = SDK.getBOAPI().get("BO_EU_PAL_SEND_EHSQ_JOB", id);
					updateSendLog(bos,userName,uc.getDepartmentModel().getName(),publishfileid,plName,
							plNumer,dateFormat1.format(date),sendType,sendEHSQFile);
				}else {
					//创建
					createSendLog(userName,uc.getDepartmentModel().getName(),publishfileid,plName,
							plNumer,dateFormat1.format(date),sendType,sendEHSQFile);
				}
			} catch (Exception e) {
				sql = "SELECT ID FROM BO_EU_PAL_SEND_EHSQ_JOB WHERE PLID = ? AND USERNAMES = ?";
				RowMap idRow = DBSql.getMap(sql, publishfileid, userName);
				String id = idRow == null ? null : idRow.getString("ID");
				if(UtilString.isNotEmpty(id)) {
					//更新
					BO bos = SDK.getBOAPI().get("BO_EU_PAL_SEND_EHSQ_JOB", id);
					updateSendLog(bos,userName,uc.getDepartmentModel().getName(),publishfileid,plName,
							plNumer,dateFormat1.format(date),sendType,e.getMessage());
				}else {
					//创建
					createSendLog(userName,uc.getDepartmentModel().getName(),publishfileid,plName,
							plNumer,dateFormat1.format(date),sendType,e.getMessage());
				}
			}
			

		}

	}
	/**
	 * 信息发送
	 *
	 * @param plName 制度名称
	 * @param jsonArray 推送内容
	 * @return 接口返回结果
	 * @throws Exception
	 */
	public String SendEHSQFile(String plName,JSONArray jsonArray) throws Exception {
		// Builds the request envelope: system name, an encrypted token and the payload array under
		// "infos". plName is not used.
		AesUtil aesUtil = new AesUtil();
		// System name, AES key and endpoint all come from one integration app's properties, so
		// changing them needs no code change.
		String system = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "system");
		String AES = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "AES");
		String EHSQUrl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "EHSQUrl");

		
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = sdf.format(new Date());
		// Strips separators to a 14-digit yyyyMMddHHmmss stamp, so the token changes each second.
		String s1 = date.replaceAll("-","").replaceAll(" ","").replaceAll(":","");
		
		
		// Plain token text is the system name, "##", then that stamp, encrypted with the
		// configured AES key.
		String data = system + "##" + s1;

		String encrypt = aesUtil.encrypt(data,AES);//加密
    	// A LinkedHashMap keeps the keys in insertion order: system, token, infos.
    	JSONObject jsonObject = new JSONObject(new LinkedHashMap<>());
		jsonObject.put("system", system);
		jsonObject.put("token", encrypt);
		jsonObject.put("infos", jsonArray);
		
		// Returns whatever HttpUtil.sendPost returns for the endpoint; callers record it as the
		// send result.
		return new HttpUtil().sendPost(jsonObject, EHSQUrl);
	}
	
}

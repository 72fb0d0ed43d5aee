/*
 * Scheduled job that pushes finished document-publishing processes to an external EHSQ endpoint,
 * as JSON with file metadata and download links. execute scans the finished process instances and
 * fills in missing file numbers. It then checks whether the creator's department is enabled for
 * pushing, and hands new-publish rows to sendEHSQ and change rows to updateEHSQ. Both builders
 * share the same steps: skip files whose log already holds a result containing "200", assemble one
 * JSON record, send it through SendEHSQFile, and write the outcome into BO_EU_PAL_SEND_EHSQ_JOB
 * through createSendLog or updateSendLog.
 */
package com.jalmevik.user.apps.app.publis.job;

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
import com.jalmevik.user.apps.app.util.DownloadUtil;
import com.jalmevik.user.apps.app20250109170254.utils.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SendEHSQJob implements IJob {

	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		int count = 0;
		long start = System.currentTimeMillis();
		String isSendEHSQ = "true";

		// Selects only ended instances of one process definition whose title contains "关于"; every
		// run rescans all of them, and the sent-log check inside the builders is what keeps a file
		// from being pushed again.
		String sql = "select * from wfc_process where PROCESSDEFID = 'obj_fb1c7a54b98b412187388c8bab407362' and PROCESSTITLE like '%关于%' and CONTROLSTATE = 'end'";
		List<RowMap> maps = DBSql.getMaps(sql);
		System.err.println("EHSQ待处理流程===>" + maps.size());
		for (RowMap rowMap : maps) {
			String bindid = rowMap.getString("ID");
			ProcessInstance processInst = SDK.getProcessAPI().getInstanceById(bindid);

			// Backfills PUBLISH_NUMBER from the repository property "文件编码" of the published file,
			// but only where it is empty, so numbers already set by hand are kept.
			List<BO> bo_act_coe_publish_n_berfor = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N", true)
					.addQuery("BINDID=", bindid).list();
			for (BO bo : bo_act_coe_publish_n_berfor) {
				String plId = bo.getString("PUBLISHFILEID");
				String publish_number = bo.getString("PUBLISH_NUMBER");
				if (UtilString.isEmpty(publish_number)) {
					String sqls = "select PROPERTYVALUE from APP_ACT_COE_PAL_PROP where PROPERTYNAME = '文件编码' and PLID = ?";
					bo.set("PUBLISH_NUMBER", DBSql.getString(sqls, plId));
					SDK.getBOAPI().update("BO_ACT_COE_PUBLISH_N", bo);
				}
				
			}

			List<BO> bo_act_coe_publish_c_berfor = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_C", true)
					.addQuery("BINDID=", bindid).list();
			for (BO bo : bo_act_coe_publish_c_berfor) {
				String plId = bo.getString("CHANGEDFILEIDNEW");
				String change_number = bo.getString("CHANGE_NUMBER");
				if (UtilString.isEmpty(change_number)) {
					String sqls = "select PROPERTYVALUE from APP_ACT_COE_PAL_PROP where PROPERTYNAME = '文件编码' and PLID = ?";
					bo.set("CHANGE_NUMBER", DBSql.getString(sqls, plId));
					SDK.getBOAPI().update("BO_ACT_COE_PUBLISH_C", bo);
				}
			}

			// Both lists are queried again after the backfill so that the records sent below carry
			// the numbers just saved.
			List<BO> bo_act_coe_publish_n = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N", true)
					.addQuery("BINDID=", bindid).list();

			List<BO> bo_act_coe_publish_c = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_C", true)
					.addQuery("BINDID=", bindid).list();

			boolean sendEhqs = false;
			String createUser = processInst.getCreateUser();
			// The creator's department decides whether this instance is pushed at all; it is
			// compared against the configured rows below.
			String depId = UserContext.fromUID(createUser).getDepartmentModel().getId();

			String sqli = "SELECT * FROM BO_ACT_ACT_ESQ_SEND";
			List<RowMap> mapst = DBSql.getMaps(sqli);
			// Each BO_ACT_ACT_ESQ_SEND row names a department and an ISSEND flag. A match on the
			// department itself or on any of its sub-departments, with ISSEND "是", turns sendEhqs
			// on. Nothing turns it off again, so one matching row is enough even if other rows say
			// otherwise.
			for (RowMap rowMaps : mapst) {
				String dempet = rowMaps.getString("DEMPET");
				String issend = rowMaps.getString("ISSEND");
				if (dempet != null) {
					if (dempet.equals(depId) && "是".equals(issend)) {
						sendEhqs = true;
						// An exact match needs no sub-department lookup for this row, so the scan
						// moves on to the next row.
						continue;
					}
					List<DepartmentModel> subDepartments = SDK.getORGAPI().getSubDepartments(dempet);
					for (DepartmentModel departmentModel : subDepartments) {
						String subDeartmentId = departmentModel.getId();
						if (subDeartmentId.equals(depId)) {
							if ("是".equals(issend)) {
								sendEhqs = true;
							}
						}
					}
				}
			}

			if (sendEhqs == false) {
				System.err.println("本次发文不推送EHSQ====>" + processInst.getTitle());
			}

			// New files and changed files are pushed separately. The try covers this one instance
			// only, so a failure is printed and the loop goes on with the next process.
			if ("true".equals(isSendEHSQ) && sendEhqs == true) {
				try {
					if (bo_act_coe_publish_n.size() > 0) {
						sendEHSQ(processInst, bo_act_coe_publish_n);
					}
					if (bo_act_coe_publish_c.size() > 0) {
						updateEHSQ(processInst, bo_act_coe_publish_c);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		long end = System.currentTimeMillis();
		System.err.println("推送EHSQ完成==========>用时：" + (end - start) / 1000 + "秒");

	}

	/**
	 * Builds and sends one EHSQ record per new-publish row, using the process creator as author
	 * and as the session owner for file export. Rows whose file already has a successful send
	 * logged are skipped before any download work is done.
	 */
	public void sendEHSQ(ProcessInstance processInst, List<BO> bo_act_coe_publish_n) {

		String createUser = processInst.getCreateUser();
		UserContext uc = UserContext.fromUID(createUser);
		for (BO bo : bo_act_coe_publish_n) {
			DownloadUtil downloadUtil = new DownloadUtil();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// 封装接口的数据
			JSONArray jsonArray_EHSQ = new JSONArray();

			JSONObject jsonObject_ehsq = new JSONObject(new LinkedHashMap<>());

			OutputTaskModel model = new OutputTask().getTaskReportById(bo.getString("TASKID"));
			model.getWsId();
			String publishfileid = bo.getString("PUBLISHFILEID");

			// Any log row for this file whose SENDRESULT contains "200" counts as already
			// delivered. The check is by file only, not by user, so a resend by another creator is
			// also skipped.
			String sqll = "SELECT * FROM BO_EU_PAL_SEND_EHSQ_JOB WHERE PLID = ? AND SENDRESULT LIKE '%200%'";

			RowMap map2 = DBSql.getMap(sqll, publishfileid);

			if (map2 != null) {
				continue;
			}
			System.err.println(processInst.getTitle()+"====1===>" + publishfileid + "====>" + map2);

			// Returns an ordered map of file name to link. Its insertion order matters, because
			// the first entry becomes the main download below.
			LinkedHashMap<String, String> downloadurl = downloadUtil.outputReportDownload(UserContext.fromUID(processInst.getCreateUser()),
					bo.getString("TASKID"), publishfileid);

			jsonObject_ehsq.put("fileid", bo.getString("TASKID"));

			String plName = bo.getString("PUBLISHFILENAME");
			jsonObject_ehsq.put("filename", plName);

			String plNumer = bo.getString("PUBLISH_NUMBER");
			jsonObject_ehsq.put("filecode", plNumer);

			String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
			RowMap map = DBSql.getMap(sql_n, publishfileid);
			PALRepositoryModel palRepositoryModel = PALRepositoryCache.getCache().get(publishfileid);

			// Version conversion, for example PLVER "2.00" splits into "2" and "00"; removing
			// every zero leaves "", which becomes "0", giving "2.0". "3.005" gives "3.5". A value
			// without ".00", such as "1.5", gets ".0" appended as "1.5.0". An empty or missing
			// PLVER leaves the version as just "V".
			String level = "";
			if (map != null) {
				String pver = map.getString("PLVER");
				if (UtilString.isNotEmpty(pver)) {
					// 将系统内的版本号转换为EHSQ使用的格式
					if (pver.contains(".00")) {
						String levels = pver;
						String[] plvers = levels.split("\\.");
						plvers[1] = plvers[1].replaceAll("0", "");
						if (plvers[1].isEmpty()) plvers[1] = "0";
						level = plvers[0] + "." + plvers[1];
					} else {
						level = pver + ".0";
					}
				}
			}

			jsonObject_ehsq.put("version", "V"+ level);

			// The publish form of the whole process decides the dates. When CHOICEEFFECTIVEDATE is
			// "1", its EFFECTIVEDATE is used as both release and effective date; otherwise both
			// are today's date as yyyy-MM-dd.
			BO byProcess = SDK.getBOAPI().getByProcess("BO_ACT_COE_PUBLISH", processInst.getId());
			String cdeDate = byProcess.getString("CHOICEEFFECTIVEDATE");
			if ("1".equals(cdeDate)) {
				System.err.println("======byProcess.getString(EFFECTIVEDATE)=========>" + byProcess.getString("EFFECTIVEDATE"));
				jsonObject_ehsq.put("releasedate", byProcess.getString("EFFECTIVEDATE"));
				jsonObject_ehsq.put("effectivedate", byProcess.getString("EFFECTIVEDATE"));
			} else {
				jsonObject_ehsq.put("releasedate", simpleDateFormat.format(new Date()));
				jsonObject_ehsq.put("effectivedate", simpleDateFormat.format(new Date()));
			}

			jsonObject_ehsq.put("authorcode", createUser);
			jsonObject_ehsq.put("authorname", uc.getUserName());
			jsonObject_ehsq.put("companycode", uc.getDepartmentModel().getNo());
			jsonObject_ehsq.put("authorcompany", uc.getDepartmentModel().getName());
			// The permission scope is found by file name. When no scope row exists, releasescope
			// is left out of the record entirely.
			BO bo1 = SDK.getBOAPI().query("BO_ACT_PUBLISH_PERM_SCOPE", true).addQuery("PALNAME=", bo.getString("PUBLISHFILENAME")).detail();
			if (bo1 != null) {
				if (bo1.getString("PERMTYPE").equals("1")) {// 公司
					jsonObject_ehsq.put("releasescope", "示例控股企业");
				} else {// 指定范围内
					String departname = "";
					String orgperm = bo1.getString("ORGPERM");
					List<RowMap> maps;
					// ORGPERM is a comma-separated list of department ids. It is bound as
					// parameters through inPlaceholders, so for three ids the query reads "in
					// (?,?,?)".
					String[] deptSplit = orgperm.split(",");
					String placeholders = inPlaceholders(deptSplit.length);
					maps = DBSql.getMaps("select DEPARTMENTNAME from ORGDEPARTMENT where ID in (" + placeholders + ")", (Object[]) deptSplit);
					for (RowMap rowmas : maps) {
						departname += rowmas.getString("DEPARTMENTNAME") + ";";
					}
					// 限制发布范围长度，截断到最后一个完整的部门名称
					if (UtilString.isNotEmpty(departname) && departname.length() > 500) {
						String substring = departname.substring(0, 500);
						departname = substring.substring(0, substring.lastIndexOf(";"));
					}

					jsonObject_ehsq.put("releasescope", departname);
				}
			}
			SSOUtil ssoUtil = new SSOUtil();
			// A session for the process creator is created without a password. Its ID is used for
			// the zip export call only; it is not put into the download URLs.
			String sessionId = ssoUtil.registerClientSessionNoPassword(createUser, "cn", "localhost", "pc");

			downloadUtil.getzipURL(sessionId, bo.getString("TASKID"),
					bo.getString("PUBLISHFILENAME"));

			String recordfiles = "";
			String recordurls = "";
			Set<String> keys = downloadurl.keySet();
			// Each link keeps only its part from "/df" onward, which is then joined to the fixed
			// portal base. File names and links are collected as ";"-terminated lists in the same
			// order.
			for (String key : keys) {
				recordfiles += key + ";";
				String cent_url = downloadurl.get(key).substring(downloadurl.get(key).indexOf("/df"), downloadurl.get(key).length());
				String fileDownurl = "http://bpm.example:8088/portal/r" + cent_url;
				recordurls += fileDownurl + ";";

			}

			// 第一个文件作为主文件下载，其余作为记录文件
			String new_name = "";
			// Splitting "a;b;c;" gives three items; index 0 is skipped here because the first file
			// is the main one, so recordfiles becomes "b;c;". With no files at all, the split
			// yields one empty item and both record lists stay empty.
			String[] split = recordfiles.split(";");
			if (split.length > 0) {
				for (int i = 1; i < split.length; i++) {
					new_name = new_name + split[i] + ";";
				}
			}
			String new_url = "";
			String[] urls = recordurls.split(";");
			if (urls.length > 0) {
				// Any session id in the generated links is taken out, so no user's session is sent to
				// the receiving side; it downloads each file by its link alone.
				String loadurl = urls[0].replaceAll("([?&])sid=[^&]*&?", "$1");
				System.out.println("下载的地址是<<<<<<<<<<<<<<<<<<" + urls[0]);
				jsonObject_ehsq.put("downloadurl", loadurl);

				for (int i = 1; i < urls.length; i++) {
					String data_url = urls[i].replaceAll("([?&])sid=[^&]*&?", "$1");
					new_url = new_url + data_url + ";";
				}

			}

			jsonObject_ehsq.put("recordfiles", new_name);
			jsonObject_ehsq.put("recordurls", new_url);
			// 封装接口的数据
			jsonArray_EHSQ.add(jsonObject_ehsq);
			Date date = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String SendEHSQFile = "";
			String userName = uc.getUserName();

			try {
				// The log is keyed by file and creator name. The id is read before sending so that
				// the result can update the existing row instead of adding a second one.
				String sql = "SELECT ID FROM BO_EU_PAL_SEND_EHSQ_JOB WHERE PLID = ? AND USERNAMES = ?";
				String id = DBSql.getString(sql, publishfileid, userName);
				SendEHSQFile = SendEHSQFile(plName, jsonArray_EHSQ);
				System.err.println("推送结果====>" + processInst.getTitle() + "=========>" + SendEHSQFile);
				if (UtilString.isNotEmpty(id)) {
					BO bos = SDK.getBOAPI().get("BO_EU_PAL_SEND_EHSQ_JOB", id);
					updateSendLog(bos, userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date),
							"手动推送", SendEHSQFile);
				} else {
					createSendLog(userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "手动推送",
							SendEHSQFile);
				}
			} catch (Exception e) {
				String sql = "SELECT ID FROM BO_EU_PAL_SEND_EHSQ_JOB WHERE PLID = ? AND USERNAMES = ?";
				String id = DBSql.getString(sql, publishfileid, userName);
				if (UtilString.isNotEmpty(id)) {
					BO bos = SDK.getBOAPI().get("BO_EU_PAL_SEND_EHSQ_JOB", id);
					updateSendLog(bos, userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date),
							"手动推送", e.getMessage());
				} else {
					createSendLog(userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "手动推送",
							e.getMessage());
				}
			}
		}
	}

	/**
	 * Writes a new send-log row with every field given, created under the "admin" user context
	 * rather than the creator's.
	 */
	public void createSendLog(String username, String userDempet, String plId, String plName, String plNumer, String sendTime, String sendType,
			String sendResult) {
		BO bo = new BO();
		bo.set("PLID", plId);
		bo.set("PLNAME", plName);
		bo.set("PLNUMER", plNumer);
		bo.set("SENDTIME", sendTime);
		bo.set("SENDTYPE", sendType);
		bo.set("SENDRESULT", sendResult);
		bo.set("USERNAMES", username);
		bo.set("USERDEMPET", userDempet);
		SDK.getBOAPI().createDataBO("BO_EU_PAL_SEND_EHSQ_JOB", bo, UserContext.fromUID("admin"));
	}

	/**
	 * Only the file number, send time, send type and result are written onto the loaded row. The
	 * file, name and user columns keep the values they were created with.
	 */
	public void updateSendLog(BO bo, String username, String userDempet, String plId, String plName, String plNumer, String sendTime, String sendType,
			String sendResult) {
		bo.set("PLNUMER", plNumer);
		bo.set("SENDTIME", sendTime);
		bo.set("SENDTYPE", sendType);
		bo.set("SENDRESULT", sendResult);
		SDK.getBOAPI().update("BO_EU_PAL_SEND_EHSQ_JOB", bo);
	}

	/**
	 * Counterpart of sendEHSQ for change rows. It takes the file id, name and number from the
	 * CHANGEDFILEIDNEW, CHANGEDFILENAMENEW and CHANGE_NUMBER columns, and labels log rows
	 * "手动推送更新". The "200" skip check, the version and date rules, the scope lookup and the link
	 * handling follow the same steps as for new files.
	 */
	public void updateEHSQ(ProcessInstance processInst, List<BO> bo_act_coe_publish_c) {

		String createUser = processInst.getCreateUser();
		UserContext uc = UserContext.fromUID(createUser);

		// One DownloadUtil and one date formatter are shared by all rows here, while sendEHSQ
		// creates them anew for every row.
		DownloadUtil downloadUtil = new DownloadUtil();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		for (BO bo : bo_act_coe_publish_c) {
			// 封装接口的数据
			JSONArray jsonArray_EHSQ = new JSONArray();

			JSONObject jsonObject_ehsq = new JSONObject(new LinkedHashMap<>());

			OutputTaskModel model = new OutputTask().getTaskReportById(bo.getString("TASKID"));
			model.getWsId();
			String publishfileid = bo.getString("CHANGEDFILEIDNEW");

			// The skip check is by file id, so a changed file is pushed once its new repository id
			// has no successful send logged.
			String sqll = "SELECT * FROM BO_EU_PAL_SEND_EHSQ_JOB WHERE PLID = ? AND SENDRESULT LIKE '%200%'";
			RowMap map2 = DBSql.getMap(sqll, publishfileid);

			if (map2 != null) {
				continue;
			}
			System.err.println(processInst.getTitle()+"====2===>" + publishfileid + "====>" + map2);

			LinkedHashMap<String, String> downloadurl = downloadUtil.outputReportDownload(UserContext.fromUID(createUser), bo.getString("TASKID"),
					publishfileid);

			String plName = bo.getString("CHANGEDFILENAMENEW");
			String plNumer = bo.getString("CHANGE_NUMBER");

			jsonObject_ehsq.put("fileid", bo.getString("TASKID"));
			jsonObject_ehsq.put("filename", bo.getString("CHANGEDFILENAMENEW"));
			jsonObject_ehsq.put("filecode", bo.getString("CHANGE_NUMBER"));

			String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
			RowMap map = DBSql.getMap(sql_n, publishfileid);
			PALRepositoryModel palRepositoryModel = PALRepositoryCache.getCache().get(publishfileid);
			String level = "";
			if (map != null) {
				String pver = map.getString("PLVER");
				
				if (UtilString.isNotEmpty(pver)) {
					// 将系统内的版本号转换为EHSQ使用的格式
					if (pver.contains(".00")) {
						String levels = pver;
						String[] plvers = levels.split("\\.");
						plvers[1] = plvers[1].replaceAll("0", "");
						if (plvers[1].isEmpty()) plvers[1] = "0";
						level = plvers[0] + "." + plvers[1];
					} else {
						level = pver + ".0";
					}
				}
			}
			jsonObject_ehsq.put("version", "V"+level);

			BO byProcess = SDK.getBOAPI().getByProcess("BO_ACT_COE_PUBLISH", processInst.getId());
			String cdeDate = byProcess.getString("CHOICEEFFECTIVEDATE");
			if ("1".equals(cdeDate)) {
				jsonObject_ehsq.put("releasedate", byProcess.getString("EFFECTIVEDATE"));
				jsonObject_ehsq.put("effectivedate", byProcess.getString("EFFECTIVEDATE"));
			} else {
				jsonObject_ehsq.put("releasedate", simpleDateFormat.format(new Date()));
				jsonObject_ehsq.put("effectivedate", simpleDateFormat.format(new Date()));
			}

			jsonObject_ehsq.put("authorcode", createUser);
			jsonObject_ehsq.put("authorname", UserContext.fromUID(createUser).getUserName());
			jsonObject_ehsq.put("companycode", uc.getDepartmentModel().getNo());
			jsonObject_ehsq.put("authorcompany", uc.getDepartmentModel().getName());

			BO bo1 = SDK.getBOAPI().query("BO_ACT_PUBLISH_PERM_SCOPE", true).addQuery("PALNAME=", bo.getString("CHANGEDFILENAMENEW")).detail();
			if (bo1 != null) {
				if (bo1.getString("PERMTYPE").equals("1")) {// 公司
					jsonObject_ehsq.put("releasescope", "示例控股企业");
				} else {// 指定范围内
					String departname = "";
					String orgperm = bo1.getString("ORGPERM");
					List<RowMap> maps;
					String[] deptSplit = orgperm.split(",");
					String placeholders = inPlaceholders(deptSplit.length);
					maps = DBSql.getMaps("select DEPARTMENTNAME from ORGDEPARTMENT where ID in (" + placeholders + ")", (Object[]) deptSplit);
					for (RowMap rowmas : maps) {
						departname += rowmas.getString("DEPARTMENTNAME") + ";";
					}
					// 限制发布范围长度，截断到最后一个完整的部门名称
					if (UtilString.isNotEmpty(departname) && departname.length() > 500) {
						String substring = departname.substring(0, 500);
						departname = substring.substring(0, substring.lastIndexOf(";"));
					}

					jsonObject_ehsq.put("releasescope", departname);
				}
			}
			SSOUtil ssoUtil = new SSOUtil();
			String sessionId = ssoUtil.registerClientSessionNoPassword(createUser, "cn", "localhost", "pc");

			downloadUtil.getzipURL(sessionId, bo.getString("TASKID"), bo.getString("CHANGEDFILENAMENEW"));

			String recordfiles = "";
			String recordurls = "";
			// Same link building as for new files: keep the part from "/df" onward, prefix the
			// portal base, and keep the map's order.
			Set<String> keys = downloadurl.keySet();
			for (String key : keys) {
				recordfiles += key + ";";
				String cent_url = downloadurl.get(key).substring(downloadurl.get(key).indexOf("/df"), downloadurl.get(key).length());

				String fileDownurl = "http://bpm.example:8088/portal/r" + cent_url;
				recordurls += fileDownurl + ";";

			}

			// 第一个文件作为主文件下载，其余作为记录文件
			String new_name = "";

			// The first file again becomes the main download, and the remaining names and
			// sid-stripped links become the ";"-terminated record lists.
			String[] split = recordfiles.split(";");
			if (split.length > 0) {
				for (int i = 1; i < split.length; i++) {
					new_name = new_name + split[i] + ";";
				}
			}
			String new_url = "";
			String[] urls = recordurls.split(";");
			if (urls.length > 0) {
				String loadurl = urls[0].replaceAll("([?&])sid=[^&]*&?", "$1");
				jsonObject_ehsq.put("downloadurl", loadurl);

				for (int i = 1; i < urls.length; i++) {
					String data_url = urls[i].replaceAll("([?&])sid=[^&]*&?", "$1");
					new_url = new_url + data_url + ";";
				}

			}

			jsonObject_ehsq.put("recordfiles", new_name);
			jsonObject_ehsq.put("recordurls", new_url);
			// 封装接口的数据
			jsonArray_EHSQ.add(jsonObject_ehsq);
			Date date = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String SendEHSQFile = "";
			System.err.println("重新推送EHSQ===>" + plName);
			String userName = uc.getUserName();

			// The log row is looked up by file and creator name before sending, so a repeated
			// change push updates that row.
			try {
				String sql = "SELECT ID FROM BO_EU_PAL_SEND_EHSQ_JOB WHERE PLID = ? AND USERNAMES = ?";
				String id = DBSql.getString(sql, publishfileid, userName);
				SendEHSQFile = SendEHSQFile(plName, jsonArray_EHSQ);
				if (UtilString.isNotEmpty(id)) {
					BO bos = SDK.getBOAPI().get("BO_EU_PAL_SEND_EHSQ_JOB", id);
					updateSendLog(bos, userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date),
							"手动推送更新", SendEHSQFile);
				} else {
					createSendLog(userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "手动推送更新",
							SendEHSQFile);
				}
			} catch (Exception e) {
				String sql = "SELECT ID FROM BO_EU_PAL_SEND_EHSQ_JOB WHERE PLID = ? AND USERNAMES = ?";
				String id = DBSql.getString(sql, publishfileid, userName);
				if (UtilString.isNotEmpty(id)) {
					BO bos = SDK.getBOAPI().get("BO_EU_PAL_SEND_EHSQ_JOB", id);
					updateSendLog(bos, userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date),
							"手动推送更新", e.getMessage());
				} else {
					createSendLog(userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "手动推送更新",
							e.getMessage());
				}
			}
		}
	}

	/**
	 * Sends the given records in one POST and returns the response body as text. The callers store
	 * this text as the send result, and a later run treats it as delivered if it contains "200".
	 * The system name, AES key and endpoint URL are read from the integration app's properties on
	 * every call.
	 */
	public String SendEHSQFile(String plName, JSONArray jsonArray) throws Exception {

		AesUtil aesUtil = new AesUtil();
		String system = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "system");
		String AES = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "AES");
		String EHSQUrl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "EHSQUrl");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = sdf.format(new Date());
		// The timestamp is reduced to 14 digits (year, month, day, hour, minute, second). The
		// token is the AES encryption of system name + "##" + those digits, so each request
		// carries a time-bound token.
		String s1 = date.replaceAll("-", "").replaceAll(" ", "").replaceAll(":", "");
		String data = system + "##" + s1;
		String encrypt = aesUtil.encrypt(data, AES);

		JSONObject jsonObject = new JSONObject(new LinkedHashMap<>());


		jsonObject.put("system", system);
		jsonObject.put("token", encrypt);
		jsonObject.put("infos", jsonArray);



		HttpUtil httpUtil = new HttpUtil();

		// The JSON keeps the key order system, token, infos, because it is backed by a
		// LinkedHashMap.
		return httpUtil.sendPost(jsonObject, EHSQUrl);
	}

	/**
	 * Builds a comma-separated list of count "?" markers for an SQL IN clause: 3 gives "?,?,?",
	 * and 0 gives an empty string.
	 */
	private static String inPlaceholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('?');
		}
		return sb.toString();
	}

}

/*
 * Runs as a scheduled job that takes "processInstanceId,taskInstanceId" as its parameter and
 * pushes a read notice for a publish process to the OA read service. It builds one notice JSON,
 * resolves recipients from the publish record's department or whole-company scope, post scope and
 * rank scope, and logs each recipient in BO_EU_PAL_SEND_LOG. It then deduplicates them, splits
 * them into batches of 300, writes one BO_EU_PAL_READ_LOG row, and hands the batches to a
 * background thread that posts them as SOAP and saves the returned ids in BO_ACT_DATAID. After
 * queuing the batches, execute creates or refreshes knowledge entries for the new and changed file
 * rows, grants access to them, and stores each card id in the repository EXT4 column. It then
 * generates the documents for those entries and cancels the knowledge of stopped files, while
 * sending may still be running.
 */
package com.jalmevik.user.apps.integration.job;

import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.web.UpfileWeb;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.util.AesUtil;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.app20250109170254.utils.HttpUtil;
import com.jalmevik.user.apps.app20250109170254.utils.UtilUrl;

import java.io.StringReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.xml.sax.SAXException;

/**
 * 
 * 功能描述：PC待阅与移动端待阅的推送
 */
public class SendReadBycontract implements IJob {

	/**
	 * Runs the whole push for one process instance. The job parameter is split on commas and
	 * indexes 0 and 1 are read outside the try block, so a parameter without a comma makes the job
	 * throw ArrayIndexOutOfBoundsException instead of printing and returning.
	 */
	@Override
	public void execute(JobExecutionContext context1) throws JobExecutionException {

		// Expected format is "processInstanceId,taskInstanceId", with the process id first.
		String stringParameter = SDK.getJobAPI().getJobParameter(context1);

		// Index 1 is the task instance id and index 0 the process instance id; both are looked up
		// through the SDK below.
		String taskid = stringParameter.split(",")[1];
		String processid = stringParameter.split(",")[0];

		// 根据流程实例id查询实例
		ProcessInstance instanceById = SDK.getProcessAPI().getInstanceById(processid);

		// 通过任务id获取任务实例
		TaskInstance taskInstance = SDK.getTaskAPI().getInstanceById(taskid);
		// wsId is passed by value into CreateKmsBynew and CreateKmsByUpdate, so their assignments
		// to it are never seen here and it stays empty.
		String wsId = "";
		// filed collects repository file ids from the new, changed and stopped rows, in the order
		// they are handled.
		JSONArray filed = new JSONArray(new LinkedList<>());

		// The portal base URL is the prefix of the PC link; the mobile link is a fixed absolute
		// address.
		String portalUrl = SDK.getPortalAPI().getPortalUrl();

		// Any exception from here to the end is printed and swallowed, so the scheduler always
		// sees the job finish normally.
		try {
			// PC端
			String url = portalUrl
					+ "/r/or?cmd=com.yili_process_page&oauthName=oauthLogin&processInstId=" + instanceById.getId()
					+ "&taskInstId=" + taskInstance.getId();

			// APP端
			String mobileurl = "https://bpm.example:8088/portal/r/or?cmd=com.yili_process_page_phone&corpid=YOUR_CORP_ID&appAgentId=YOUR_AGENT_ID&oauthName=wechat&processInstId="
					+ instanceById.getId() + "&taskInstId=" + taskInstance.getId();

			// Formats the process start time as a 10-character day string for the "date" field.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// This holds the instance start time. It becomes the "date" field in
			// the yyyy-MM-dd format.
			Timestamp processStartTime = instanceById.getStartTime(); // 这里获得的是流程开始时间

			// Finds the main publish row by BINDID, and the OPTIONTYPE IS NOT NULL filter picks
			// that row. Its title is read on the next lines without a null check, so a missing row
			// ends the job in the catch block.
			BO boActCoePublish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true)
					.addQuery("BINDID=", instanceById.getId()).addQuery("OPTIONTYPE IS NOT NULL", null).detail();

			String not_url = "/w?cmd=com.yili_process_page&processInstId=" + instanceById.getId() + "&taskInstId="
					+ taskInstance.getId();

			// A LinkedHashMap keeps the keys in insertion order, so the JSON embedded in the SOAP
			// body lists them in the order put here. SendOARead later adds "userList" to this same
			// object.
			JSONObject jsonObject = new JSONObject(new LinkedHashMap<>());
			jsonObject.put("action", "read");
			// The title is the publish row's PROCESS_TITLE prefixed with one space; "remark" gets
			// the title without it.
			jsonObject.put("title", " " + boActCoePublish.getString("PROCESS_TITLE") + "");
			// "dept" is the department number of the task's target user, and "user" is that same
			// target.
			jsonObject.put("dept", SDK.getORGAPI().getDepartmentByUser(taskInstance.getTarget()).getNo());// 所属部门编号
			String target = taskInstance.getTarget(); // 任务处理人
			target = taskInstance.getTarget();
			jsonObject.put("user", target);
			jsonObject.put("date", sdf.format(processStartTime));
			jsonObject.put("remark", boActCoePublish.getString("PROCESS_TITLE"));
			// Every notice is sent with status "0" and with the process instance id as "dataid".
			jsonObject.put("status", "0");
			jsonObject.put("dataid", instanceById.getId());
			jsonObject.put("pcurl", url);
			jsonObject.put("mobileurl", mobileurl);

			// 根据流程实例ID获取发布信息,BINDID:流程实例Id
			BO bo_act_coe_publish1 = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true)
					.addQuery("BINDID=", processid).addQuery("OPTIONTYPE IS NOT NULL", null).detail();
			// uid accumulates every logged recipient as "id," entries, so it ends with a comma and
			// may contain repeats. It is also passed to the knowledge methods for per-user grants.
			String uid = "";
			// new_uid receives the deduplicated recipients that are actually sent.
			String new_uid = "";
			// Without a publish row no one is collected, uid stays empty and execute goes straight
			// on to batching with an empty list.
			if (bo_act_coe_publish1 != null) {

				String da = bo_act_coe_publish1.getString("SEND_SCOP"); // 对外发布的范围

				// userList gathers recipients from the department and post scopes; userList2 keeps
				// only those that also match a rank.
				ArrayList<String> userList = new ArrayList<String>();
				ArrayList<String> userList2 = new ArrayList<String>();

				// SEND_SCOP "1" means the whole company.
				if (StringUtils.isNotEmpty(bo_act_coe_publish1.getString("SEND_SCOPE_ORG")) || "1".equals(da)) {
					// 根据部门获取所有人员，并过滤已关闭的账号
					long startTime = System.currentTimeMillis(); // 开始时间

					// getUser walks the departments and their sub-departments. It drops closed
					// accounts, repeats, and users who already have a BO_ACT_DATAID row for this
					// process.
					userList = this.getUser(bo_act_coe_publish1.getString("SEND_SCOPE_ORG"),
							bo_act_coe_publish1.getString("SEND_SCOP"), processid);

					long endTimes = System.currentTimeMillis(); // 结束时间
					// Prints the elapsed time in whole seconds, because integer division truncates
					// (2500 ms prints 2).
					System.out.println(instanceById.getTitle() + "_根据部门获取人员用时===>" + ((endTimes - startTime) / 1000));
				}

				// 按岗位获取人员
				if (StringUtils.isNotEmpty(bo_act_coe_publish1.getString("SEND_SCOPE_POST"))) {
					// One "?" placeholder is built per post code so that the codes are bound as
					// parameters: "P1,P2" gives "in (?,?)".
					String[] posts = bo_act_coe_publish1.getString("SEND_SCOPE_POST").split(",");
					String postss = "";
					for (int i = 0; i < posts.length; i++) {
						postss = postss + (i == 0 ? "?" : ",?");
					}
					// Unlike the department path, the post query does not consult BO_ACT_DATAID,
					// so it adds every user holding a listed post.
					String sql = "select * from ORGUSER where POSITION_NO in (" + postss
							+ ") and userno is not null";
					// 获取职务对应人员
					List<RowMap> maps1 = DBSql.getMaps(sql, (Object[]) posts);
					for (RowMap rowMap : maps1) {
						String userId = rowMap.getString("USERID");
						// The contains check keeps userList free of repeats, at the cost of a
						// linear scan for each row.
						if (!userList.contains(userId)) {
							userList.add(userId);
						}
					}
				}

				// The rank scope narrows the list rather than adding to it: userList2 is the
				// intersection of the rank matches with userList.
				if (StringUtils.isNotEmpty(bo_act_coe_publish1.getString("SEND_SCOPE_LEVEL"))) {
					String[] ranks = bo_act_coe_publish1.getString("SEND_SCOPE_LEVEL").split(",");
					String rankss = "";
					for (int i = 0; i < ranks.length; i++) {
						rankss = rankss + (i == 0 ? "?" : ",?");
					}
					String sql2 = "select * from ORGUSER where EXT2 in (" + rankss
							+ ") and userno is not null";
					// 获取职级对应人员
					List<RowMap> maps2 = DBSql.getMaps(sql2, (Object[]) ranks);

					// Example: departments and posts give {a, b} and the ranks match {b, c}, so
					// userList2 becomes {b}. With a rank scope but an empty userList, nobody is
					// sent to.
					for (RowMap rowMap : maps2) {
						String userId = rowMap.getString("USERID");
						if (userList.contains(userId)) { // 只保留已在部门或岗位范围内的人员
							userList2.add(userId);
						}
					}

				}

				// 记录推送日志
				if (StringUtils.isEmpty(bo_act_coe_publish1.getString("SEND_SCOPE_LEVEL"))) { // 未限定职级
					// Without a rank scope, every user in userList gets a send-log row, created
					// under the admin context, and is appended to uid.
					for (String uids : userList) {
						uid = uid + uids + ",";

						BO bo = new BO();

						bo.set("USREID", instanceById.getCreateUser()); // 流程创建人
						bo.set("TITLE", instanceById.getTitle());// 流程标题
						bo.set("SENDTIME", instanceById.getEndTime());
						bo.set("PROCESSID", instanceById.getId());
						bo.set("USERNAMES", uids);
						// Department id, post name and EXT2 are read for the recipient through
						// three separate UserContext lookups.
						bo.set("DEPID", UserContext.fromUID(uids).getDepartmentModel().getId());
						bo.set("POSTNAME", UserContext.fromUID(uids).getUserModel().getPositionName());
						bo.set("BUNAME", UserContext.fromUID(uids).getUserModel().getExt2());
						SDK.getBOAPI().createDataBO("BO_EU_PAL_SEND_LOG", bo, UserContext.fromUID("admin"));
					}
				} else { // 限定了职级则使用userList2
					// With a rank scope, only the intersected users are logged and appended to
					// uid.
					for (String uids : userList2) {
						uid = uid + uids + ",";

						BO bo = new BO();

						bo.set("USREID", instanceById.getCreateUser()); // 流程创建人
						bo.set("TITLE", instanceById.getTitle());// 流程标题
						bo.set("SENDTIME", instanceById.getEndTime());
						bo.set("PROCESSID", instanceById.getId());
						bo.set("USERNAMES", uids);
						bo.set("DEPID", UserContext.fromUID(uids).getDepartmentModel().getId());
						bo.set("POSTNAME", UserContext.fromUID(uids).getUserModel().getPositionName());
						bo.set("BUNAME", UserContext.fromUID(uids).getUserModel().getExt2());
						SDK.getBOAPI().createDataBO("BO_EU_PAL_SEND_LOG", bo, UserContext.fromUID("admin"));
					}
				}
			}

			// Deduplicates uid: the trailing comma is cut, the ids go through a HashSet, and the
			// list is rebuilt. The set does not keep the original order.
			if (StringUtils.isNotEmpty(uid)) {
				// Example: "a,b,a," becomes "a,b,a", then the set {a, b}, and new_uid becomes
				// "a,b," in set order.
				uid = uid.substring(0, uid.length() - 1);
				String[] split = uid.split(",");
				List<String> list = new ArrayList<String>(Arrays.asList(split));
				// 去掉数组的重复元素
				HashSet h = new HashSet(list);
				list.clear();
				list.addAll(h);
				for (String userid : list) {
					new_uid = new_uid + userid + ",";
				}
				// Prints the count after deduplication, which can be lower than the number of
				// send-log rows.
				System.out.println("总推送人数>>>>>>>>>>>>" + list.size());
			}

			System.out.println("账户人员信息>>>>>>>>>>>>>" + new_uid);

			long startTime = System.currentTimeMillis(); // 开始时间
			if (StringUtils.isNotEmpty(new_uid)) {
				// Cuts the trailing comma so that the split below gives no empty last element.
				new_uid = new_uid.substring(0, new_uid.length() - 1);
			}
			// When new_uid is empty, splitting it gives one empty string, so users.length is 1 and
			// SENDNUM records 1.
			String[] users = new_uid.split(",");
			// Batch size 300. For 650 users, ys is 50 and the batches are [0,300), [300,600) and
			// [600,650).
			int length = 300;

			int ys = users.length % length;

			// The read-log row must exist before corse queues the batches, because the worker
			// looks it up by PROCESSID when it reaches the last batch.
			CreateReadLog(instanceById, jsonObject, users, startTime);

			// For an exact multiple only full batches are built (600 users give two of 300). The
			// else branch builds the same full batches and then appends the remainder.
			if (ys == 0) {
				int size = users.length / length;
				int flag = 0;
				List<String[]> list = new LinkedList<>();
				for (int i = 0; i < size; i++) {

					// copyOfRange has an inclusive start and an exclusive end, so consecutive
					// batches neither overlap nor skip an entry.
					String[] results = Arrays.copyOfRange(users, flag, flag + length);

					list.add(results);
					flag += length;
				}
				// corse only queues the batches on a pool thread and returns. Sending continues
				// after execute moves on to the knowledge steps.
				corse(list, startTime, jsonObject, instanceById);
			} else {
				int size = users.length / length;
				int flag = 0;
				List<String[]> list = new LinkedList<>();
				for (int i = 0; i < size; i++) {
					String[] results = Arrays.copyOfRange(users, flag, flag + length);
					list.add(results);
					flag += length;
				}

				// The remainder batch holds the last ys users, from index flag up to users.length.
				String[] redata = Arrays.copyOfRange(users, flag, flag + ys);
				list.add(redata);
				corse(list, startTime, jsonObject, instanceById);
			}

			// Re-reads the main publish row; the knowledge methods read its SEND_SCOP,
			// SEND_SCOPE_ORG, SEND_SCOPE_POST and SEND_SCOPE_LEVEL to build grants.
			BO bo_act_coe_publish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true)
					.addQuery("BINDID=", instanceById.getId()).addQuery("OPTIONTYPE IS NOT NULL", null).detail();

			// Child rows of the same instance are read from three tables, handled below by the
			// PUBLISHFILEID, CHANGEDFILEIDNEW/CHANGEFILEID and STOPFILEID columns.
			List<BO> bo_act_coe_publish_n = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N", true)
					.addQuery("BINDID=", instanceById.getId()).list();
			List<BO> bo_act_coe_publish_c = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_C", true)
					.addQuery("BINDID=", instanceById.getId()).list();
			List<BO> bo_act_coe_publish_s = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_S", true)
					.addQuery("BINDID=", instanceById.getId()).list();
			SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd");

			JSONArray node_filed = new JSONArray();

			int m = 0;

			for (BO bo : bo_act_coe_publish_n) {
				// uid is passed with its trailing comma and its repeats. String.split drops
				// trailing empty strings, and the callee deduplicates.
				this.CreateKmsBynew(bo, wsId, filed, instanceById, bo_act_coe_publish, uid);
			}

			for (BO bo : bo_act_coe_publish_c) {
				this.CreateKmsByUpdate(bo, wsId, filed, instanceById, bo_act_coe_publish, uid);
			}

			for (BO bo : bo_act_coe_publish_s) {
				// For each stop row, a file that already has a knowledge card in EXT4 has it
				// cancelled and EXT4 emptied.
				String publishfileid_stop = bo.getString("STOPFILEID");
				filed.add(publishfileid_stop);

				// 根据id查询流程图总库信息
				String sql_s = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
				RowMap map1 = DBSql.getMap(sql_s, new Object[] { publishfileid_stop });

				if (StringUtils.isNotEmpty(map1.getString("EXT4"))) {
					// The cancel result b1 is not checked; EXT4 is cleared whether or not the call
					// reports success.
					boolean b1 = this.CancelPublishKnwl(instanceById,
							UserContext.fromUID(instanceById.getCreateUser()).getSessionId(), map1.getString("EXT4"));

					DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = '' WHERE ID = ?",
							new Object[] { publishfileid_stop });
				}
			}

			System.out.println("定时器执行完毕,请重新查看数据是否执行成功");
		} catch (Exception e) {
			// Failures are printed only. Batches already queued in corse keep sending even when a
			// later step here fails.
			e.printStackTrace();
		}

	}

	/**
	 * Generates the files for a knowledge card. It finds the repository row whose EXT4 equals
	 * cardId and the publish child row for it, builds a "<name>_<version>.doc" context from that
	 * row's output task, and calls CreateFile. It then sends each non-XML attachment of the model
	 * the same way and finally publishes the card. fileid is a SQL fragment ending in a
	 * comparison, such as "PUBLISHFILEID = ", so that "where " + fileid + " ?" forms a condition.
	 */
	public void creadteFile(ProcessInstance processInstance, String bo_name, UserContext userContext, String cardId,
			String fileid) {
		String sourceAppId = processInstance.getAppId();
		String aslp = "aslp://com.evvalio.apps.kms/CreateFile";

		// An empty cardId skips everything, including the publish step.
		if (StringUtils.isNotEmpty(cardId)) {
			// 调用ASLP
			String sql_ext4 = "select * from APP_ACT_COE_PAL_REPOSITORY where EXT4 = ?";
			// The callers set EXT4 to cardId just before calling, so this finds the row only if
			// their filtered update actually matched it.
			RowMap map = DBSql.getMap(sql_ext4, new Object[] { cardId });
			System.out.println("maps======>>>>>>>" + map);
			System.out.println("fileid==》》》》" + fileid);
			System.out.println("id==》》》》" + map.getString("ID"));
			// 关联文档库与库的创建
			RowMap rowMap;

			// bo_name and fileid are concatenated into the SQL; only the repository id is bound.
			rowMap = DBSql.getMap("SELECT * FROM " + bo_name + " where " + fileid + " ?",
					new Object[] { map.getString("ID") });

			// Document generation needs the publish row's TASKID to find the output task and its
			// workspace.
			if (rowMap != null && StringUtils.isNotEmpty(rowMap.getString("TASKID"))) {
				OutputTaskModel model = new OutputTask().getTaskReportById(rowMap.getString("TASKID"));

				if (model != null) {
					System.out.println("，pdel============" + model);
					System.out.println("123313123123123==========" + model.getProfileId());
					// The output task's profile decides which app context, and through it which
					// "output" DC repository, the document is written to.
					OutputAppProfile appProfile = OutputAppManager.getProfile(model.getProfileId());

					System.out.println("dajadfas======" + appProfile);

					if (appProfile == null) {
						throw new AWSException("Not Find OutputAppProfile! profileId=" + model.getProfileId());
					}
					DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile(appProfile.getAppContext().getId(),
							"output");
					if (dcProfile == null) {
						throw new AWSException("Not Find DCProfile! repositoryName=output");
					}

					// 查询版本号
					String sql_lever = "";
					String leverId = "";
					// The version comes from the new file id for new rows and from the changed-new
					// file id for change rows.
					if (bo_name.equals("BO_ACT_COE_PUBLISH_N")) {
						sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = ?";
						leverId = rowMap.getString("PUBLISHFILEID");
					} else if (bo_name.equals("BO_ACT_COE_PUBLISH_C")) {
						sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = ?";
						leverId = rowMap.getString("CHANGEDFILEIDNEW");
					}

					String lever = DBSql.getString(sql_lever, new Object[] { leverId });
					System.out.println("版本号：：：：：：：：：：：：" + lever);
					// Version normalising: a 5-character value ending in "0" keeps its first three
					// characters ("2.000" becomes "2.0"), a single character gains ".0" ("3"
					// becomes "3.0"), and anything else is kept as it is.
					if ((lever.length() == 5) && lever.substring(4).equals("0")) {
						lever = lever.substring(0, 3);
					} else if (lever.length() == 1) {
						lever = lever + ".0";
					}
					String filename = "";

					if (bo_name.equals("BO_ACT_COE_PUBLISH_N")) {
						filename = rowMap.getString("PUBLISHFILENAME");
					} else if (bo_name.equals("BO_ACT_COE_PUBLISH_C")) {
						filename = rowMap.getString("CHANGEDFILENAMENEW");
					}

					// The DC context names the file "<filename>_<version>.doc", such as
					// "Name_2.0.doc", inside the task's workspace.
					DCContext dcContext = new DCContext(userContext, dcProfile, appProfile.getAppContext().getId(),
							model.getWsId(), rowMap.getString("TASKID"), filename + "_" + lever + ".doc");

					Map params = new HashMap();
					params.put("cardId", cardId);
					params.put("sid", userContext.getSessionId());
					params.put("dc", dcContext);

					AppAPI appAPI = SDK.getAppAPI();

					// Every ASLP call runs under the app context of the process instance's own
					// app.
					ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);

					System.out.println("流程手册的存入=================" + ro);
				}

			}

			// This query only acts as a gate. Its rows are never read; each returned row repeats
			// the attachment pass for the model, and a process.framework model yields none.
			String sql_A = "SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY  where ID = ?"
					+ " AND PLMETHODID != 'process.framework' "
					+ " AND PLMETHODID IN (select distinct PLMETHODID from  APP_ACT_COE_PAL_REPOSITORY)";
			List<RowMap> rows = DBSql.getMaps(sql_A, new Object[] { map.getString("ID") });
			Map params;
			for (RowMap bo : rows) {
				// The same params map is reused for each attachment, and only "dc" is replaced
				// each time.
				params = new HashMap();
				params.put("cardId", cardId);
				params.put("sid", userContext.getSessionId());

				UpfileWeb upfileWeb = new UpfileWeb(userContext);

				// 附件库的附件
				String sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY"
						+ "  where PLMETHODID != 'process.framework' AND  ID= ?)";

				List<RowMap> maps = DBSql.getMaps(sql_upfile, new Object[] { map.getString("ID") });

				for (RowMap row : maps) {
					System.out.println("附件名称>>>>>>" + row.getString("FILENAME"));
					// Files with ".xml" anywhere in the name are skipped; every other attachment
					// gets its own DC context from its type, name, model id and shape id.
					if (!row.getString("FILENAME").contains(".xml")) {
						UpfileModel upfileModel = new UpfileModel();
						upfileModel.setType(row.getString("FILETYPE")); // 格式
						upfileModel.setFileName(row.getString("FILENAME")); // 附件名称
						upfileModel.setPl_uuid(row.getString("PALREPOSITORYID")); // 所属资产库文件id
						upfileModel.setShape_uuid(row.getString("SHAPEID")); // 流程中节点的id

						DCContext dcContexts = upfileWeb.getDCContext(upfileModel);

						params.put("dc", dcContexts);

						AppAPI appAPIs = SDK.getAppAPI();

						ResponseObject ros = appAPIs.callASLP(appAPIs.getAppContext(sourceAppId), aslp, params);
						System.out.println("流程模型附件的生成=============" + ros);
					}
				}
			}

			// 知识文件发布
			try {
				// A failed publish is printed and does not stop creadteFile or its caller.
				this.PublishKnow(processInstance, userContext, cardId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 将新增的知识进行发布
	public void PublishKnow(ProcessInstance processInstance, UserContext userContext, String id) {
		// 根据ID查询数据
		String sql = "select EXT4 from APP_ACT_COE_PAL_REPOSITORY where id in (select PLPARENTID from APP_ACT_COE_PAL_REPOSITORY where EXT4 = ?)";
		// 查询上级节点的知识id
		List<RowMap> maps = DBSql.getMaps(sql, new Object[] { id });
		// Collects the EXT4 cards of the parent repository rows of the row carrying this card, as
		// a comma-terminated string that becomes the dimension ids.
		String ids = "";

		for (RowMap rowmap : maps) {
			ids = ids + rowmap.getString("EXT4") + ",";
		}

		// Splitting "" gives one empty string, so jsonArray always has at least one element, even
		// when no parent row exists.
		String[] deptSplit_id = ids.split(",");
		JSONArray jsonArray = new JSONArray();
		for (String id_names : deptSplit_id) {
			jsonArray.add(id_names);
		}

		// The added comma and the split give a one-element array, as "k1" becomes ["k1"]. An empty
		// id gives ",".split(",") with zero elements, which is the only case where jsonArray_das
		// is empty.
		id = id + ',';
		String[] deptSplit_das = id.split(",");
		JSONArray jsonArray_das = new JSONArray();
		for (String das : deptSplit_das) {
			jsonArray_das.add(das);
		}
		
		// Given the two splits above, the publish call is skipped only when id is empty.
		if(!jsonArray_das.isEmpty() && !jsonArray.isEmpty()) {
			String sourceAppId = processInstance.getAppId();
			String aslp = "aslp://com.evvalio.apps.kms/PublishKnwl";

			Map params = new HashMap();
			// Both id arrays are sent as JSON text, not as JSONArray objects.
			params.put("dimensionIDArray", jsonArray.toString());
			params.put("knwlIDArray", jsonArray_das.toString());
			params.put("sid", userContext.getSessionId());

			AppAPI appAPI = SDK.getAppAPI();

			ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);

			System.out.println("知识发布============" + ro);
		}
	}

	// 取消知识发布
	public boolean CancelPublishKnwl(ProcessInstance processInstance, String sid, String knwlId) {

		// Cancels one knowledge card through the KMS ASLP and returns the response's ok flag.
		String sourceAppId = processInstance.getAppId();
		String aslp = "aslp://com.evvalio.apps.kms/CancelPublishKnwl";
		Map params = new HashMap();
		params.put("sid", sid);
		params.put("knwlId", knwlId);
		AppAPI appAPI = SDK.getAppAPI();
		ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);

		System.out.println("取消发布的ro=====>>>>" + ro);
		return ro.isOk();

	}

	// 调用ASLP推送文件到xpage,返回是否成功
	public boolean execute(ProcessExecutionContext processExecutionContext, String fileCreateName, String fileName,
			String fileurl, String readingScope_org, String isFullCompany, String fileCreateDate,
			String relationProcessinstId, String readingScope_post, String readingScope_level, String fileid) {
		// Pushes file metadata and reading scopes to the document-view app through ASLP and
		// returns whether the response is ok.
		String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
		String aslp = "aslp://com.jalmevik.user.apps.docview/PushFileToXpage";
		Map params = new HashMap();
		params.put("fileCreateName", fileCreateName);
		params.put("fileName", fileName);
		params.put("readingScope_org", readingScope_org);
		params.put("isFullCompany", isFullCompany);
		params.put("fileurl", fileurl);
		params.put("fileCreateDate", fileCreateDate);
		params.put("relationProcessinstId", relationProcessinstId);
		params.put("readingScope_post", readingScope_post);
		params.put("readingScope_level", readingScope_level);
		params.put("fileid", fileid);

		AppAPI appAPI = SDK.getAppAPI();
		ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);

		System.out.println("ros++++++++=====待阅》》》》》》》》》》" + ro);
		return ro.isOk();
	}

	// 调用ASLP为知识授权
	public boolean AddKnwlAC(ProcessInstance processInstance, JSONArray jsonArray, String sid, String knwlId) {

		// 流程实例需要APPID
		String sourceAppId = processInstance.getAppId();
		// Grants access to a card. acList carries the JSONArray object itself, each entry holding
		// assignmentType and assignmentId.
		String aslp = "aslp://com.evvalio.apps.kms/AddKnwlAC";
		Map params = new HashMap();
		params.put("acList", jsonArray);
		params.put("sid", sid);
		params.put("knwlId", knwlId);

		AppAPI appAPI = SDK.getAppAPI();
		ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
		return ro.isOk();
	}

	// 调用PAL的，属性同步接口
	public boolean AttrSynAslp(ProcessInstance processInstance, String wsId, JSONArray fileId) {
		System.out.println("");
		// Sends a workspace id and a list of file ids to the report-form app's attribute-sync
		// service and returns the ok flag.
		String sourceAppId = processInstance.getAppId();
		String aslp = "aslp://com.jalmevik.user.apps.yili.reportform/AttrSynAslp";

		// 创建 一个Map,使用ASLP访问PAL应用
		Map params = new HashMap();
		params.put("wsId", wsId);
		params.put("fileId", fileId);

		AppAPI appAPI = SDK.getAppAPI();
		ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
		System.out.println("ro>>>>>>>>>>>>>" + ro);

		return ro.isOk();
	}

	// 调用oa读阅接口函数
	public void SendOARead(JSONObject jsonObject, ProcessInstance processInstance, String[] results)
			throws DocumentException {
		// Sends one batch. The ids are joined with commas into "userList" on the shared notice
		// object; corse calls this sequentially on one worker thread, so each call overwrites the
		// previous value.
		String userId = "";
		userId = StringUtils.join(results, ",");
		jsonObject.put("userList", userId); // 直接在json中加入对应处理人

		// soap报文
		String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "xmlns:web=\"webservices.yili.weaver.com.cn\">\n" + "   <soapenv:Header/>" + "   <soapenv:Body>"
				+ "      <web:service>" + "         <web:in0><![CDATA[" + jsonObject + "]]>" + "         </web:in0>"
				+ "      </web:service>" + "   </soapenv:Body>" + "</soapenv:Envelope>";

		// The notice JSON is embedded in CDATA, so its quotes and angle brackets need no escaping
		// inside the SOAP body.
		System.out.println("xmlStr>>>>>>>>" + xmlStr);
		// The endpoint is read from the "readurl" app property on every batch.
		String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "readurl");

		UtilUrl uc = new UtilUrl();

		// 请求并返回信息
		String postSoap = uc.doPostSoap(readurl, xmlStr, "");
		// 解析时禁止DTD,防止外部实体注入
		SAXReader reader = new SAXReader();
		// Disallowing doctype declarations makes the parse reject any reply that carries a DTD.
		// The SAXException from setFeature is rethrown as a DocumentException.
		try {
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException e) {
			throw new DocumentException(e.getMessage(), e);
		}
		// The whole SOAP reply is parsed from memory.
		Document document = reader.read(new StringReader(postSoap));
		// 获得根节点
		Element rootElement = document.getRootElement();
		System.out.println("rootElement>>>>>>" + rootElement);
		// The reply must contain Body/serviceResponse/out. Any missing element throws a
		// NullPointerException, which corse catches per batch.
		Element result = rootElement.element("Body").element("serviceResponse").element("out");
		// 查询到的节点的文本值
		String resultString = (result.getData()).toString();

		// 解析返回的json字符串
		JSONObject jsonObject1 = JSON.parseObject(resultString);

		// The "out" text is itself JSON. "status" is only printed; "data" is an array of objects
		// with user and dataid.
		String data = jsonObject1.getString("data");
		String status = jsonObject1.getString("status");

		System.out.println("状态是什么》》》》》》》》》》》" + status);
		JSONArray resultArray = JSONObject.parseArray(data); // 解析返回的该人员以及所对应的待阅的id值

		// 创建一个bo来存放人员的以及对应的oa id值
		for (int j = 0; j < resultArray.size(); j++) {
			// 获取当前key:value的值
			JSONObject jsonObject2 = resultArray.getJSONObject(j);

			// get(...).toString() throws a NullPointerException if an entry lacks "user" or
			// "dataid", which ends this batch.
			String user = jsonObject2.get("user").toString();
			String dataid = jsonObject2.get("dataid").toString();

			// One BO_ACT_DATAID row per returned user. getUserList checks these rows so that the
			// department path skips these users on later runs for the same process.
			BO bo = new BO();

			bo.set("PROCESSID", processInstance.getId());
			bo.set("USER_ID", user);
			bo.set("DATAID", dataid);

			// 保存待阅的id以及对应人员
			SDK.getBOAPI().create("BO_ACT_DATAID", bo, processInstance.getId(), processInstance.getCreateUser());
		}
	}

	// 调用EHSQ平台接口函数(传入EHSQ的文件信息)
	public String SendEHSQFile(JSONArray jsonArray) throws Exception {

		// Posts an info array to an external endpoint with a token and returns the raw response
		// text.
		System.out.println("===jsonArray===" + jsonArray);

		AesUtil aesUtil = new AesUtil(); // 加密

		String system = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "system");
		String AES = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "AES");
		String EHSQUrl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "EHSQUrl");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = sdf.format(new Date());

		// Removing the dashes, spaces and colons turns "yyyy-MM-dd HH:mm:ss" into a 14-digit
		// value, which is appended after "##" to the system code.
		String s1 = date.replaceAll("-", "").replaceAll(" ", "").replaceAll(":", "");
		System.out.println("时间>>>>>>>>>>>>" + s1);

		String data = system + "##" + s1;

		// The token is "<system>##<digits>" encrypted with the AES property value as the key.
		String encrypt = aesUtil.encrypt(data, AES); // 验证参数

		// Insertion order puts the keys in the body as system, token, infos.
		JSONObject jsonObject = new JSONObject(new LinkedHashMap<>());
		jsonObject.put("system", system);
		jsonObject.put("token", encrypt);
		jsonObject.put("infos", jsonArray);

		HttpUtil httpUtil = new HttpUtil();
		System.out.println("jsonobject>>>>>>>>>>>>>>>>>>>" + jsonObject);

		String s = httpUtil.sendPost(jsonObject, EHSQUrl);

		System.out.println("发送到EHSQ是否是正确的>>>>>>>>>" + s);
		return s;
	}

	/**
	 * 获取部门下面的所有人与子部门下的人
	 * 
	 * @param depIds 部门id数组
	 * @return 返回人员id数组
	 */
	public ArrayList<String> getUser(String depIds, String isSend, String processid) {
		// Returns the ids of users to notify: for isSend "1" every department of the fixed
		// company, otherwise each id in the comma-separated depIds. Each department's tree is
		// walked by getUserList.
		ArrayList<String> arr = new ArrayList<>();

		// With neither department ids nor "1" the result is an empty list.
		if (UtilString.isNotEmpty(depIds) || "1".equals(isSend)) {

			if ("1".equals(isSend)) { // 表示发往全公司
				// The company is named by the fixed id and the first argument, exactly as written
				// here.
				List<DepartmentModel> departmentsByCompanyId = SDK.getORGAPI()
						.getDepartmentsByCompanyId(1, "8911e732-b42a-4556-853f-ad32761bcbee");

				for (DepartmentModel departmentModel : departmentsByCompanyId) {
					this.getUserList(arr, departmentModel.getId(), processid);
				}
			} else {
				// Each department id is walked independently; arr is shared, so a user found twice
				// is added once.
				String[] split = depIds.split(",");
				for (String depId : split) {
					this.getUserList(arr, depId, processid);
				}
			}
		}

		return arr;
	}

	/**
	 * 获取该部门对应的人员
	 * 
	 * @param arr          arr
	 * @param departmentId departmentId
	 */
	public void getUserList(ArrayList<String> arr, String departmentId, String processid) {
		// Adds each open user of one department who is not already in arr and has no BO_ACT_DATAID
		// row for this process. This costs one BO query per candidate user.
		List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(departmentId);
		for (UserModel userModel : userModelList) {

			if (!userModel.isClosed() && !arr.contains(userModel.getUID())) {
				BO boList = SDK.getBOAPI().query("BO_ACT_DATAID", true).addQuery("PROCESSID=", processid)
						.addQuery("USER_ID=", userModel.getUID()).detail();

				if (boList == null) { // 该人员尚未推送过
					arr.add(userModel.getUID());
				}
			}
		}
		// Sub-departments are visited only when the cached model reports children.
		DepartmentModel departmentById = SDK.getORGAPI().getDepartmentById(departmentId);
		if (departmentById.isExistSubModelOfCache()) { // 判断是否有子节点
			// 如果有子节点则获取子节点下面的人员
			this.getSubDepartments(arr, departmentById, processid);
		}
	}

	/**
	 * 获取所有子部门
	 * 
	 * @param arr            arr
	 * @param departmentById departmentById
	 */
	public void getSubDepartments(ArrayList<String> arr, DepartmentModel departmentById, String processid) {
		if (!departmentById.isClosed()) { // 判断当前部门是否关闭
			// Sub-departments are read only when the parent is not closed. Their own children are
			// visited recursively.
			List<DepartmentModel> subDepartments = SDK.getORGAPI().getSubDepartments(departmentById.getId());
			// Processes one level of children with the same user filter as getUserList, then
			// recurses into any child that has children itself.
			for (DepartmentModel departmentModel : subDepartments) {
				String id = departmentModel.getId();
				List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(id);
				for (UserModel userModel : userModelList) {
					if (!userModel.isClosed() && !arr.contains(userModel.getUID())) {
						BO boList = SDK.getBOAPI().query("BO_ACT_DATAID", true)
								.addQuery("PROCESSID=", processid).addQuery("USER_ID=", userModel.getUID()).detail();
						if (boList == null) { // 该人员尚未推送过
							arr.add(userModel.getUID());
						}
					}
				}
				if (departmentModel.isExistSubModelOfCache()) { // 判断是否有子节点
					this.getSubDepartments(arr, departmentModel, processid);
				}

			}
		}
	}

	public void CreateKmsByUpdate(BO bo, String wsId, JSONArray filed, ProcessInstance instanceById,
			BO bo_act_coe_publish, String uid) {

		// The output task is looked up by the row's TASKID; the workspace id is written only to
		// the local parameter.
		OutputTaskModel model = new OutputTask().getTaskReportById(bo.getString("TASKID"));
		wsId = model.getWsId();

		// 根据变更表中的ID在总知识库表中查找对应的
		String publishfileid = bo.getString("CHANGEDFILEIDNEW");

		// The new version's id is added to filed, and its EXT4 is emptied before the read below.
		filed.add(publishfileid);
		// 清空新版本文件的EXT4
		DBSql.update("update APP_ACT_COE_PAL_REPOSITORY set EXT4 = '' where id = ?", new Object[] { publishfileid });

		String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
		// Because EXT4 was just emptied, the create branch below runs whenever this row exists.
		RowMap map = DBSql.getMap(sql_n, new Object[] { publishfileid });

		// 先判断EXT4是否有值,如果有知识就不用添加了
		if (StringUtils.isEmpty(map.getString("EXT4"))) {
			// 在知识库中添加对应的知识并且将对应的知识进行授权
			String aslps_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
			Map params_create = new HashMap();
			// Creates the card at security level 0, with comments and rating on, valid to
			// 2099-12-31, created as admin, under the process creator's session.
			params_create.put("securityLevel", 0);

			// 处理版本号
			String level = "";
			if ((map != null)) {
				// A version containing ".00" is split on the dot, zeros are removed from the
				// second part, and the parts are joined: "2.00" becomes "2", giving "NameV2".
				// "1.5" is kept, giving "NameV1.5".
				if ((map.getString("PLVER").contains(".00"))) {
					String[] plvers = (map.getString("PLVER")).split("\\.");
					plvers[1] = (plvers[1]).replaceAll("0", "");
					level = (plvers[0]) + (plvers[1]);
				} else {
					level = map.getString("PLVER");
				}
			}

			params_create.put("knwlName", map.getString("PLNAME") + "V" + level);
			params_create.put("isComment", true);
			params_create.put("isRate", true);
			params_create.put("validDate", "2099-12-31");
			params_create.put("onlineLevel", 1);
			params_create.put("createUser", "admin");
			params_create.put("cardContext", "");
			params_create.put("sid", UserContext.fromUID(instanceById.getCreateUser()).getSessionId());

			AppAPI appAPI_create = SDK.getAppAPI();
			ResponseObject ro_create = appAPI_create.callASLP(appAPI_create.getAppContext(instanceById.getAppId()),
					aslps_create, params_create);
			System.out.println("ro_create================" + ro_create);

			// 获取授权时候需要的id
			String cardId = (((LinkedHashMap) ro_create.getData()).get("cardId")).toString();

			// 根据分发范围创建授权列表
			JSONArray jsonArray1 = new JSONArray();
			// SEND_SCOP "0" with only a department scope grants those departments. "0" with a post
			// or rank scope grants each deduplicated user in uid. Any other SEND_SCOP value grants
			// every row of ORGDEPARTMENT.
			if (bo_act_coe_publish.getString("SEND_SCOP").equals("0")) {
				String departId = bo_act_coe_publish.getString("SEND_SCOPE_ORG");
				if (StringUtils.isNotEmpty(departId)
						&& StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_LEVEL"))
						&& StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_POST"))) { // 只按部门授权
					String[] strs = departId.split(",");
					for (String departmentid : strs) {
						JSONObject jsonObjecta = new JSONObject();
						jsonObjecta.put("assignmentType", "department");
						jsonObjecta.put("assignmentId", departmentid);
						jsonArray1.add(jsonObjecta);
					}
				} else { // 按人员授权
					// An empty uid splits to one empty string, which becomes a single user entry
					// with an empty id.
					String[] split = uid.split(",");
					List<String> list = new ArrayList<String>(Arrays.asList(split));
					// 去掉数组的重复元素
					HashSet h = new HashSet(list);
					list.clear();
					list.addAll(h);

					for (String user_id : list) {
						JSONObject jsonObjecta = new JSONObject();
						jsonObjecta.put("assignmentType", "user");
						jsonObjecta.put("assignmentId", user_id);
						jsonArray1.add(jsonObjecta);
					}
				}
			} else {

				List<RowMap> select_id_from_orgdepartment = DBSql.getMaps("select ID from ORGDEPARTMENT");
				for (RowMap depaid : select_id_from_orgdepartment) {
					String id = depaid.getString("ID");

					JSONObject jsonObjecta = new JSONObject();
					jsonObjecta.put("assignmentType", "department");
					jsonObjecta.put("assignmentId", id);
					jsonArray1.add(jsonObjecta);
				}
			}

			this.AddKnwlAC(instanceById, jsonArray1, UserContext.fromUID(instanceById.getCreateUser()).getSessionId(),
					cardId);

			// Stores the card id in EXT4 only for a process row that is not process.framework and
			// is outside the fixed name and parent-id lists; for any other row the update touches
			// 0 rows.
			String update_sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = ?"
					+ " WHERE  PLCATEGORY  = 'process'and PLMETHODID !='process.framework' "
					+ "                and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试'"
					+ "                ,'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试') "
					+ "                and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e', "
					+ "               'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09', "
					+ "               '36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5', "
					+ "               '98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093', "
					+ "               '79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c', "
					+ "               '42c09260-c1d3-44b7-ac3d-f8280e04c294') and ID = ?";
			// The printed count shows whether the filter matched. When it is 0, creadteFile then
			// finds no row for this card.
			int update1 = DBSql.update(update_sql, new Object[] { cardId, publishfileid });

			System.out.println("更新id为：" + publishfileid + "版本为：" + "的知识对应的资产库的EXT4的影响行数为" + update1);

			// 创建知识对应的文件
			this.creadteFile(instanceById, "BO_ACT_COE_PUBLISH_C", UserContext.fromUID(instanceById.getCreateUser()),
					cardId, " CHANGEDFILEIDNEW=");

		}

		// 旧版本文件若已有知识,则取消发布并清空其EXT4
		String publishfileid_old = bo.getString("CHANGEFILEID");
		// The previous version of the file loses its knowledge: its card is cancelled if EXT4 is
		// set, and EXT4 is cleared whatever the cancel returns.
		String sql_c = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
		RowMap map1 = DBSql.getMap(sql_c, new Object[] { publishfileid_old });

		if (StringUtils.isNotEmpty(map1.getString("EXT4"))) { // 存在ext4
			boolean b1 = this.CancelPublishKnwl(instanceById,
					UserContext.fromUID(instanceById.getCreateUser()).getSessionId(), map1.getString("EXT4"));

			DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = '' WHERE ID = ?",
					new Object[] { publishfileid_old });
		}
	}

	/**
	 * Same creation, grant and file steps as CreateKmsByUpdate, for a newly published file. It
	 * does not clear EXT4 first, so a file that already has a card is skipped, and there is no
	 * old-version step.
	 */
	public void CreateKmsBynew(BO bo, String wsId, JSONArray filed, ProcessInstance instanceById,
			BO bo_act_coe_publish, String uid) {

		OutputTaskModel model = new OutputTask().getTaskReportById(bo.getString("TASKID"));
		wsId = model.getWsId();

		// 根据新增表中的ID在总知识库表中查找对应的
		String publishfileid = bo.getString("PUBLISHFILEID");

		filed.add(publishfileid);
		// 根据id查询流程图总库信息
		String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
		RowMap map = DBSql.getMap(sql_n, new Object[] { publishfileid });

		// 先判断EXT4是否有值,如果有知识就不用添加了
		if (StringUtils.isEmpty(map.getString("EXT4"))) {
			// 在知识库中添加对应的知识并且将对应的知识进行授权
			String aslps_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
			Map params_create = new HashMap();
			params_create.put("securityLevel", 0);

			// 处理版本号
			String level = "";
			// Version naming as in CreateKmsByUpdate: "3.00" gives "3", and the knowledge name
			// becomes PLNAME + "V3".
			if ((map.getString("PLVER").contains(".00"))) {
				String[] plvers = (map.getString("PLVER")).split("\\.");
				plvers[1] = (plvers[1]).replaceAll("0", "");
				level = (plvers[0]) + (plvers[1]);
			} else {
				level = map.getString("PLVER");
			}

			params_create.put("knwlName", map.getString("PLNAME") + "V" + level);
			params_create.put("isComment", true);
			params_create.put("isRate", true);
			params_create.put("validDate", "2099-12-31");
			params_create.put("onlineLevel", 1);
			params_create.put("createUser", "admin");
			params_create.put("cardContext", "");
			params_create.put("sid", UserContext.fromUID(instanceById.getCreateUser()).getSessionId());

			AppAPI appAPI_create = SDK.getAppAPI();
			ResponseObject ro_create = appAPI_create.callASLP(appAPI_create.getAppContext(instanceById.getAppId()),
					aslps_create, params_create);
			System.out.println("ro_create================" + ro_create);

			// 获取授权时候需要的id
			String cardId = (((LinkedHashMap) ro_create.getData()).get("cardId")).toString();

			// 根据分发范围创建授权列表
			JSONArray jsonArray1 = new JSONArray();
			// The grant rules match CreateKmsByUpdate: departments, deduplicated users from uid,
			// or all departments, chosen by SEND_SCOP and the post and rank scopes.
			if (bo_act_coe_publish.getString("SEND_SCOP").equals("0")) {
				String departId = bo_act_coe_publish.getString("SEND_SCOPE_ORG");
				if (StringUtils.isNotEmpty(departId)
						&& StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_LEVEL"))
						&& StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_POST"))) { // 只按部门授权
					String[] strs = departId.split(",");
					for (String departmentid : strs) {
						JSONObject jsonObjecta = new JSONObject();
						jsonObjecta.put("assignmentType", "department");
						jsonObjecta.put("assignmentId", departmentid);
						jsonArray1.add(jsonObjecta);
					}
				} else { // 按人员授权
					String[] split = uid.split(",");
					List<String> list = new ArrayList<String>(Arrays.asList(split));
					// 去掉数组的重复元素
					HashSet h = new HashSet(list);
					list.clear();
					list.addAll(h);

					for (String user_id : list) {
						JSONObject jsonObjecta = new JSONObject();
						jsonObjecta.put("assignmentType", "user");
						jsonObjecta.put("assignmentId", user_id);
						jsonArray1.add(jsonObjecta);
					}
				}
			} else {

				List<RowMap> select_id_from_orgdepartment = DBSql.getMaps("select ID from ORGDEPARTMENT");
				for (RowMap depaid : select_id_from_orgdepartment) {
					String id = depaid.getString("ID");

					JSONObject jsonObjecta = new JSONObject();
					jsonObjecta.put("assignmentType", "department");
					jsonObjecta.put("assignmentId", id);
					jsonArray1.add(jsonObjecta);
				}
			}

			this.AddKnwlAC(instanceById, jsonArray1, UserContext.fromUID(instanceById.getCreateUser()).getSessionId(),
					cardId);

			String update_sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = ?"
					+ " WHERE  PLCATEGORY  = 'process'and PLMETHODID !='process.framework' "
					+ "                and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试'"
					+ "                ,'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试') "
					+ "                and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e', "
					+ "               'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09', "
					+ "               '36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5', "
					+ "               '98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093', "
					+ "               '79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c', "
					+ "               '42c09260-c1d3-44b7-ac3d-f8280e04c294') and ID = ?";
			// EXT4 gets the card id under the same category, name and parent filters as the
			// changed-file path.
			int update = DBSql.update(update_sql, new Object[] { cardId, publishfileid });

			System.out.println("更新id为：" + publishfileid + "版本为：" + "的知识对应的资产库的EXT4的影响行数为" + update);

			// 创建知识对应的文件
			this.creadteFile(instanceById, "BO_ACT_COE_PUBLISH_N", UserContext.fromUID(instanceById.getCreateUser()),
					cardId, "PUBLISHFILEID = ");
		}
	}

	/**
	 * Queues one task on a new four-thread pool, so every batch is sent in order on a single
	 * thread. shutdown() lets that task finish but does not wait, so the caller returns at once.
	 */
	public void corse(List<String[]> list, long startTime, JSONObject jsonObject, ProcessInstance instanceById) {
		ExecutorService service = Executors.newFixedThreadPool(4);

		service.execute(new Runnable() {
			@Override
			public void run() {
				int i = 0;
				for (String[] batch : list) {
					// When the last batch is reached, its end time is recorded before that batch
					// is sent, so the stored duration excludes it. The list always holds at least
					// one batch, because users has length 1 or more.
					if ((list.size() - 1) == i) { // 最后一批时记录结束时间
						long endTime = System.currentTimeMillis(); // 结束时间
						long time = endTime - startTime;
						// Whole hours by integer division: 5,400,000 ms is 5400 s, which is 90
						// minutes, so 1 is stored.
						long hours = ((time / 1000) / 60 / 60);

						// The log row is created by CreateReadLog on the caller thread before this
						// task is queued.
						BO bo_eu_pal_read_log = SDK.getBOAPI().query("BO_EU_PAL_READ_LOG", true)
								.addQuery("PROCESSID = ", instanceById.getId()).detail();

						// ENDTIMES is stored as epoch milliseconds, the same unit as STARTTIMES.
						bo_eu_pal_read_log.set("ENDTIMES", endTime);
						bo_eu_pal_read_log.set("TIMECOUNT", hours);

						SDK.getBOAPI().update("BO_EU_PAL_READ_LOG", bo_eu_pal_read_log);
					}

					// Errors are caught per batch, so the remaining batches are still sent.
					try {
						// Each batch's failure is printed, and the loop counter still advances so
						// that the last-batch check stays aligned.
						SendOARead(jsonObject, instanceById, batch);
					} catch (Exception e) {
						e.printStackTrace();
					}
					i++;
				}
			}
		});
		// The pool accepts no more work after this, and its thread ends once the single task
		// completes.
		service.shutdown();

	}

	// 创建读阅日志表
	public void CreateReadLog(ProcessInstance instanceById, JSONObject jsonObject, String[] users, long startTime) {
		// Records one summary row per run: the creator, the creator's department and EXT4, the
		// notice title, the process id and the recipient count.
		BO bo_Read_log = new BO();
		bo_Read_log.set("USREID", instanceById.getCreateUser()); // 流程创建人
		bo_Read_log.set("DEPID", UserContext.fromUID(instanceById.getCreateUser()).getDepartmentModel().getId());
		bo_Read_log.set("BUNAME", UserContext.fromUID(instanceById.getCreateUser()).getUserModel().getExt4());
		bo_Read_log.set("TITLE", jsonObject.get("title"));
		bo_Read_log.set("PROCESSID", instanceById.getId());
		// SENDNUM is the number of entries in users, including the single empty entry when nobody
		// was found.
		bo_Read_log.set("SENDNUM", users.length);

		BO bo_act_coe_publishs = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true)
				.addQuery("BINDID=", instanceById.getId()).addQuery("OPTIONTYPE IS NOT NULL", null).detail();

		// The publish row is read again here; a missing row throws, and execute catches it before
		// any batch is queued.
		String send_scop = bo_act_coe_publishs.getString("SEND_SCOP");
		bo_Read_log.set("SEND_SCOP", send_scop);

		String SEND_SCOPE_ORG = bo_act_coe_publishs.getString("SEND_SCOPE_ORG");
		// Each scope count is the number of comma-separated entries ("d1,d2,d3" gives 3); an empty
		// scope leaves its count unset.
		if (UtilString.isNotEmpty(SEND_SCOPE_ORG)) {
			String[] resulr = SEND_SCOPE_ORG.split(",");
			bo_Read_log.set("SEND_SCOPE_ORGNUM", resulr.length);
		}

		String SEND_SCOPE_POST = bo_act_coe_publishs.getString("SEND_SCOPE_POST");
		if (UtilString.isNotEmpty(SEND_SCOPE_POST)) {
			String[] resulr = SEND_SCOPE_POST.split(",");
			bo_Read_log.set("SEND_SCOPE_POST_NUM", resulr.length);
		}

		String SEND_SCOPE_LEVEL = bo_act_coe_publishs.getString("SEND_SCOPE_LEVEL");
		if (UtilString.isNotEmpty(SEND_SCOPE_LEVEL)) {
			String[] resulr = SEND_SCOPE_LEVEL.split(",");
			bo_Read_log.set("SEND_SCOPE_LEVEL_NUM", resulr.length);
		}

		// STARTTIMES is the same millisecond value that corse later subtracts from the end time.
		bo_Read_log.set("STARTTIMES", startTime); // 推送方法调用开始时间
		// The row is created under the process creator's context, while send-log rows use admin.
		SDK.getBOAPI().createDataBO("BO_EU_PAL_READ_LOG", bo_Read_log, UserContext.fromUID(instanceById.getCreateUser()));
	}

}

/*
 * A scheduled Quartz job that reports the tasks of one process definition to an external to-do
 * service as done. For every running instance of that definition it loads the history tasks and
 * passes each one to updatePending2. updatePending2 fills an XmlDatasUtil payload with a title,
 * links, account, times and pending people, and sends it through HttpClientUtils.SendPend. It
 * records the payload and the raw reply in BO_EU_OA_MOBILEURL and logs the parsed result. When the
 * reply lacks "success", it starts a failure-tracking process, at most once per task id.
 */
package com.evvalio.apps.coe.pal.datamigration;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.ProcessQueryAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.app20250109170254.utils.HttpClientUtils;
import com.jalmevik.user.apps.app20250109170254.utils.XmlDatasUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.soap.SOAPException;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * schedule 发送 zx 已办
 */
public class SendZXJob implements IJob {
	/**
	 * Each history task is sent on its own. An IOException, SOAPException or DocumentException
	 * from one task is printed and the loop moves on to the next task. Runtime exceptions are not
	 * caught, so one of those ends the whole run.
	 */
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
//		查询流程
		ProcessQueryAPI processQueryAPI = SDK.getProcessAPI().query().addQuery("PROCESSDEFID IN ('obj_af62bb56ded84df88ae5cd42472ff7d7')", null);
		List<ProcessInstance> list_processInstance = processQueryAPI.list();
//		循环提交
		for (ProcessInstance processInstance :
				list_processInstance) {
			// History tasks are the ones already handled, and they can be passed on directly
			// because updatePending2 takes their TaskInstance supertype.
			List<HistoryTaskInstance> list_history = SDK.getHistoryTaskQueryAPI().processInstId(processInstance.getId()).list();
			for (HistoryTaskInstance historyTaskInstance :
					list_history) {
				try {
					updatePending2(historyTaskInstance, processInstance);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (SOAPException e) {
					e.printStackTrace();
				} catch (DocumentException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 后更新待办
	 */
	public void updatePending2(TaskInstance taskInstance, ProcessInstance pec) throws IOException, SOAPException, DocumentException {
		// Tasks whose target is "admin" are skipped completely: nothing is sent, nothing is
		// recorded and no failure process is started.
		if ("admin".equals(taskInstance.getTarget())) {
			return;
		}
		XmlDatasUtil xmlDatasUtil = new XmlDatasUtil();
		xmlDatasUtil.setExternal_system_ID("LCZD");//外部系统ID
		xmlDatasUtil.setOther_system_to_do_ID(taskInstance.getId());//待办ID
		if (pec != null) {
			// An action name of "传阅" picks the circulation wording; any other value, including "",
			// picks the pending wording.
			String actionName = getActionName(taskInstance);
			if (actionName.equals("传阅")) {
				// The title comes from PROCESS_TITLE in the publish BO bound to the instance, or
				// from the instance title when no such row exists. Each "&" becomes "-" because
				// the title goes into XML as written, so "A&B" is sent as "A-B".
				BO bo_act_coe_publish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", pec.getId()).addQuery("PROCESS_TITLE is not null", null).detail();
				if (bo_act_coe_publish != null) {
					String title = bo_act_coe_publish.getString("PROCESS_TITLE");
					if (title.contains("&")) {
						xmlDatasUtil.setProcess_title(" 您有一条传阅流程【" + title.replace("&", "-") + "】,点击进行处理");//标题
					} else {
						xmlDatasUtil.setProcess_title(" 您有一条传阅流程【" + title + "】,点击进行处理");//标题
					}
				} else {
					xmlDatasUtil.setProcess_title(" 您有一条传阅流程【" + pec.getTitle() + "】,点击进行处理");//标题
				}
			} else {
				BO bo_act_coe_publish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", pec.getId()).addQuery("PROCESS_TITLE is not null", null).detail();
				if (bo_act_coe_publish != null) {
					String title = bo_act_coe_publish.getString("PROCESS_TITLE");
					if (title.contains("&")) {
						xmlDatasUtil.setProcess_title(" 您有一条待办流程【" + title.replace("&", "-") + "】,点击进行处理");//标题
					} else {
						xmlDatasUtil.setProcess_title(" 您有一条待办流程【" + title + "】,点击进行处理");//标题
					}
				} else {
					xmlDatasUtil.setProcess_title(" 您有一条待办流程【" + pec.getTitle() + "】,点击进行处理");//标题
				}
			}

		} else {
			xmlDatasUtil.setProcess_title(" 您有一条发布流程被作废,点击进行处理");//标题
		}
		String portalUrl = SDK.getPortalAPI().getPortalUrl();
		if (portalUrl.equals("http://10.114.11.135:8088/portal")) {
			portalUrl = "https://bpm.portal.example:8088/portal/";
		}

		if (pec != null) {
			// The links already carry "&amp;" because they are placed into XML as written.
			xmlDatasUtil.setPcurl("https://bpm.portal.example:8088/portal/r/or?cmd=com.yili_form_page_open&amp;oauthName=oauthLogin&amp;processInstId=" + pec.getId() + "&amp;taskInstId=" + taskInstance.getId() + "&amp;openState=" + taskInstance.getState());//PC访问链接
			xmlDatasUtil.setMobileurl("https://bpm.portal.example:8088/portal/r/or?cmd=com.yili_form_page_open&amp;corpid=YOUR_CORP_ID&amp;appAgentId=YOUR_AGENT_ID&amp;oauthName=wechat&amp;processInstId=" + pec.getId() + "&amp;taskInstId=" + taskInstance.getId() + "&amp;openState=" + taskInstance.getState());//移动访问链接
		} else {
			// Without an instance, the links open the track view by the task's own processInstId.
			xmlDatasUtil.setPcurl("https://bpm.portal.example:8088/portal/r/or?cmd=CLIENT_BPM_FORM_TRACK_OPEN&amp;oauthName=oauthLogin&amp;processInstId=" + taskInstance.getProcessInstId() + "&amp;sourceApp=prm");//PC访问链接
			xmlDatasUtil.setMobileurl("https://bpm.portal.example:8088/portal/r/or?cmd=CLIENT_BPM_FORM_TRACK_OPEN&amp;corpid=YOUR_CORP_ID&amp;appAgentId=YOUR_AGENT_ID&amp;oauthName=wechat&amp;processInstId=" + taskInstance.getProcessInstId() + "&amp;sourceApp=prm");//移动访问链接
		}
		//需要更新已办的用户工号
		String target = taskInstance.getTarget();
		// The task target is looked up as a WORKCODE to find its LOGINID. If no row matches, the
		// login account and creator fields stay unset.
		BO bo_eu_oa_reson = SDK.getBOAPI().query("BO_EU_OA_RESON", true).addQuery("WORKCODE=", target).detail();
		if (bo_eu_oa_reson != null) {
			xmlDatasUtil.setTo_do_login_account(bo_eu_oa_reson.getString("LOGINID"));//登录账号
		}

		//时间
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (taskInstance.getBeginTime() != null) {
			// The "yyyy-MM-dd HH:mm:ss" text is split at its space. For "YYYY-MM-DD hh:mm:ss" the
			// date is "YYYY-MM-DD" and the time is " hh:mm:ss", keeping the leading space.
			String beginText = df.format(taskInstance.getBeginTime());
			String timeText = beginText.substring(beginText.indexOf(" "), beginText.length());
			xmlDatasUtil.setTo_do_creation_time(timeText);//创建时间
			// The completion time and date format the same begin time, so they always match the
			// creation values.
			xmlDatasUtil.setTo_do_completion_time(df.format(taskInstance.getBeginTime()).substring(df.format(taskInstance.getBeginTime()).indexOf(" "), df.format(taskInstance.getBeginTime()).length()));//完成时间

			xmlDatasUtil.setCreatedate(beginText.substring(0, beginText.indexOf(" ")));//创建日期
			xmlDatasUtil.setDonedate(df.format(taskInstance.getBeginTime()).substring(0, df.format(taskInstance.getBeginTime()).indexOf(" ")));//完成日期
		} else {
			// A task with no begin time uses the current clock for both the creation and
			// completion fields.
			String beginText = df.format(new Date());
			String timeText = beginText.substring(beginText.indexOf(" "), beginText.length());
			xmlDatasUtil.setTo_do_creation_time(timeText);//创建时间
			xmlDatasUtil.setTo_do_completion_time(df.format(new Date()).substring(df.format(new Date()).indexOf(" "), df.format(new Date()).length()));//完成时间

			xmlDatasUtil.setCreatedate(beginText.substring(0, beginText.indexOf(" ")));//创建日期
			xmlDatasUtil.setDonedate(df.format(new Date()).substring(0, df.format(new Date()).indexOf(" ")));//完成日期

		}
		xmlDatasUtil.setTo_do_status("1");//状态 已办

		xmlDatasUtil.setViewtype("-2");//视图类型
		xmlDatasUtil.setCurrentnodetype("1"); //节点状态
		xmlDatasUtil.setTo_do_official_type("0"); //发布类型
		String readText = "";
		// An unread task takes the current time as its receive time.
		if (taskInstance.getReadTime() == null) {
			readText = df.format(new Date());
		} else {
			readText = df.format(taskInstance.getReadTime());
		}

		xmlDatasUtil.setReceivedate(readText.substring(0, readText.indexOf(" ")));//接收日期
		xmlDatasUtil.setReceivetime(readText.substring(readText.indexOf(" "), readText.length()));//接收时间
		xmlDatasUtil.setCurrentnodetype("1");//当前节点类型
		if (pec != null) {
			xmlDatasUtil.setRequestcode(pec.getId());//流程ID
			// The node name is taken from the process definition node that matches the task's
			// activity.
			xmlDatasUtil.setCurrentnodename(SDK.getRepositoryAPI().getProcessNode(pec.getProcessDefId(), taskInstance.getActivityDefId()).getName());//节点名称
//				获取代办人
			String sourceAppId = pec.getAppId();
			// The platform endpoint is called to list who still has to act on this instance; it
			// needs the instance id and a session id.
			String aslp = "aslp://com.evvalio.apps.processtrends/processNodeInfoASLP";
//				拼接参数
			Map<String, Object> params = new HashMap<>();
			params.put("processInstId", pec.getId());    //流程实例ID

//				注册会话，用于调用ASLP
			if (pec != null) {
				// A session is registered for the instance creator only when that account is not
				// closed. Otherwise no "sid" is put in the params and the call is made without
				// one.
				UserModel us = SDK.getORGAPI().getUser(pec.getCreateUser());
				if (!us.isClosed()) {
					String sessionId = new SSOUtil().registerClientSessionNoPassword(pec.getCreateUser(), "cn", "localhost", "pc");

					params.put("sid", sessionId);
				}
			} else {
				UserModel usc = SDK.getORGAPI().getUser(taskInstance.getTarget());
				if (!usc.isClosed()) {
					String sessionId = new SSOUtil().registerClientSessionNoPassword(taskInstance.getTarget(), "cn", "127.0.0.1", "pc");

					params.put("sid", sessionId);
				}
			}

			AppAPI appAPI = SDK.getAppAPI();
//				        执行ASLP
			ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
			String username = "";
			String userid = "";
			// On an ok reply, each entry's executor is appended with a trailing space, so entries
			// "A" and "B" give "A B ".
			if (ro.isOk()) {
				String data = ro.getData().toString();

				JSONObject jsonObject = JSONObject.parseObject(data);
				JSONArray jsonArray = JSONArray.parseArray(jsonObject.getString("processBudgetModelList"));
				if (!jsonArray.isEmpty()) {
					for (int i = 0; i < jsonArray.size(); i++) {
						String executor = jsonArray.getJSONObject(i).getString("executor");
						String userid2 = jsonArray.getJSONObject(i).getString("userid2");
						username = username + executor + " ";
						userid = userid + userid2 + " ";
					}
				}
			}
			// If the call is not ok, or the list is empty, no pending people are sent ("").
			xmlDatasUtil.setNooperator(username);//未处理人
		} else {
			xmlDatasUtil.setRequestcode("");//流程ID
		}
		xmlDatasUtil.setWorkcode("");//工作编码（创建待办为的必输）
		xmlDatasUtil.setWorkflowname("流程发布");//业务
		if (bo_eu_oa_reson != null) {
			xmlDatasUtil.setCreaterhrcode(bo_eu_oa_reson.getString("LOGINID"));//创建人
		}
		xmlDatasUtil.setCreaterworkcode("");//工资工号

		HttpClientUtils httpClientUtil = new HttpClientUtils();
		// The target address is read from the "taskurl" property of the integration app, so it
		// changes without a code edit.
		String taskurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "taskurl");
		String sendResult = httpClientUtil.SendPend(taskurl, xmlDatasUtil);

		// The local record copies the payload fields and adds the raw reply and the send time.
		BO bo = new BO();
		bo.set("OUTSYSID", xmlDatasUtil.getExternal_system_ID());
		bo.set("TODOID", xmlDatasUtil.getOther_system_to_do_ID());
		bo.set("CONTENT", xmlDatasUtil.getProcess_title());
		bo.set("PCURL", xmlDatasUtil.getPcurl());
		bo.set("MOBILEURL", xmlDatasUtil.getMobileurl());

		bo.set("HRCODE", xmlDatasUtil.getTo_do_login_account());
		bo.set("STATUS", xmlDatasUtil.getTo_do_status());
		bo.set("WFTYPE", xmlDatasUtil.getTo_do_official_type());
		bo.set("VIEWTYPE", xmlDatasUtil.getViewtype());
		bo.set("CREATEDATES", xmlDatasUtil.getCreatedate());
		bo.set("NEWCREATETIME", xmlDatasUtil.getTo_do_creation_time());
		bo.set("DONEDATE", xmlDatasUtil.getDonedate());
		bo.set("NEWDONETIME", xmlDatasUtil.getTo_do_status());
		bo.set("RECEIVEDATE", xmlDatasUtil.getReceivedate());
		bo.set("RECEIVETIME", xmlDatasUtil.getReceivetime());
		bo.set("CURRENTNODETYPE", xmlDatasUtil.getCurrentnodetype());
		bo.set("REQUESTCODE", xmlDatasUtil.getRequestcode());
		bo.set("CURRENTNODENAME", xmlDatasUtil.getCurrentnodename());
		bo.set("NOOPERATOR", xmlDatasUtil.getNooperator());
		bo.set("CREATERHRCODE", xmlDatasUtil.getCreaterhrcode());

		bo.set("WORKFLOWNAME", xmlDatasUtil.getWorkflowname());
		bo.set("OA_RESULT", sendResult);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		bo.set("OA_DATE", sdf.format(new Date()));
		// The record is created as the task target, or as "admin" when the target is empty.
		if (taskInstance != null && StringUtils.isNotEmpty(taskInstance.getTarget())) {
			SDK.getBOAPI().createDataBO("BO_EU_OA_MOBILEURL", bo, UserContext.fromUID(taskInstance.getTarget()));
		} else {
			SDK.getBOAPI().createDataBO("BO_EU_OA_MOBILEURL", bo, UserContext.fromUID("admin"));
		}

		System.out.println("更新待办===>" + pec.getTitle() + "===>状态码============》》》》》》》》》》》" + sendResult);
		//ZX请求结果
		Document document = null;
		try {
			// A reply that is not XML is printed and leaves document null.
			document = DocumentHelper.parseText(sendResult);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		// A reply that is not XML skips this parsing; the failure record below is still written.
		if (document != null) {
			Element rootElement = document.getRootElement();
			// The reply is a SOAP envelope whose Body/InsertTodoCominfoResponse/out text holds a
			// second XML document carrying result and message elements.
			Element result = rootElement.element("Body").element("InsertTodoCominfoResponse").element("out");
			String text = result.getText();

			// The inner document is parsed without a catch, so a bad inner XML throws
			// DocumentException back to execute and skips the failure handling below.
			document = DocumentHelper.parseText(text);
			Element rootElement2 = document.getRootElement();
			Element statusElement = rootElement2.element("result");
			Element messageElement = rootElement2.element("message");

			String status = statusElement.getData().toString();
			String message = messageElement.getData().toString();

			if (status.equals("success")) {
				System.out.println("更新待办成功===>" + pec.getTitle() + "===>" + taskInstance.getTarget() + "====>" + status + "===>" + message);
			} else {
				System.out.println("更新待办失败===>" + pec.getTitle() + "===>" + taskInstance.getTarget() + "====>" + status + "===>" + message);
			}
		}


		// Failure is judged by the raw reply not containing "success", independent of the parsed
		// status.
		if (!sendResult.contains("success")) {
			// Looking the task id up in BO_EU_FAID_DATA first keeps repeated runs from opening a
			// second failure process for the same task.
			BO bo_eu_faid_data = SDK.getBOAPI().query("BO_EU_FAID_DATA").addQuery("TASK_ID=", taskInstance.getId()).detail();
			if (bo_eu_faid_data == null) {
				// The failure process is created as "admin". Its data row (CHANGED "2", the task
				// id and the instance id) is bound before start is called, so the row exists
				// before the process runs.
				ProcessInstance processInstance = SDK.getProcessAPI().createProcessInstance("obj_ef1918ca1f9c46948f56bd5f77f4e646", "admin", "admin失败更新待办");
				BO bo_faid = new BO();
				bo_faid.set("CHANGED", "2");
				bo_faid.set("TASK_ID", taskInstance.getId());
				if (pec != null) {
					bo_faid.set("PROCESS_ID", pec.getId());
				}
				UserContext userContext = UserContext.fromUID("admin");
				SDK.getBOAPI().create("BO_EU_FAID_DATA", bo_faid, processInstance, userContext);//创建失败数据
				SDK.getProcessAPI().start(processInstance);
			}
		}
	}

	/**
	 * Scans every comment of the task's process instance and keeps the action name of the last one
	 * whose task id matches this task. It returns "" for a null task, an empty processInstId, or
	 * no matching comment.
	 */
	private String getActionName(TaskInstance taskInstance) {
		if (null == taskInstance) {
			return "";
		}
		String actionName = "";
		Iterator<TaskCommentModel> iterator = null;
		if (StringUtils.isNotEmpty(taskInstance.getProcessInstId())) {
			iterator = ProcessAPIManager.getInstance().getComments(taskInstance.getProcessInstId()).iterator();
			while (iterator.hasNext()) {
				TaskCommentModel next;
				if ((next = iterator.next()).getTaskInstId().equals(taskInstance.getId())) {
					actionName = next.getActionName();
				}
			}
		}
		return actionName;
	}
}

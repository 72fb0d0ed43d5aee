/*
 * Pushes BPM task state to an OA system as XML. sendOaPending reports a task as pending with
 * status 0, and updatePending reports it as done with status 1. Each fills an XmlDatasUtil from
 * the task instance, the execution context and the repository's node name, then posts it with
 * HttpClientUtil.SendPend to a configured service address. After posting, each checks that the
 * target user's cached model has a non-blank ext5 value and alerts the admin user if not.
 * PostPendTask builds a call record map, and for failed pending pushes or updates it hands the
 * task to OaPendComponentLose.careateProcess.
 */
package com.jalmevik.user.apps.integrates.oa;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.exception.BPMNError;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.NotificationAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.integrates.XmlDatasUtil;
import com.jalmevik.user.apps.integrates.util.HttpClientUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OaPendComponent {
	
	private static Logger logger = LoggerFactory.getLogger(OaPendComponent.class);
	/**
	 * Used by both public methods to send the admin user a system message when the target user's
	 * ext5 value is blank.
	 */
	private NotificationAPI notificationAPI = SDK.getNotificationAPI();

	private String uri = SDK.getAppAPI().getProperty("com.hy.apps.integrated", "uri");
	private String userName = SDK.getAppAPI().getProperty("com.hy.apps.integrated", "restUserName");
	private String password = SDK.getAppAPI().getProperty("com.hy.apps.integrated", "restUserPwd");
	
	/**
	 * 异步请求
	 */
	private static class PostPendTask implements Runnable{

		/**
		 * Selects the call record's method: 0 is sendPending, 1 is sendMsg and 2 is updatePending;
		 * any other value makes run throw BPMNError.
		 */
		int type;
		String url;
		String taskId;
		Object content;
		
		/*
		 * type == 0 推送
		 * type == 1 消息
		 * type == 2 更新
		 */
		public PostPendTask(String taskId, int type, String url, Object content){
			this.type = type;
			this.url = url;
			this.taskId = taskId;
			this.content = content;
		}
		
		@Override
		public void run() {
			HttpClientUtil httpClientUtil = new HttpClientUtil();
			// Call record for this attempt: createTime is the moment run starts, calledCount
			// starts at 1, and httpStatus is added as the last step.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("createTime", new Timestamp(new Date().getTime()));
			map.put("calledCount", 1);
			
			// paramId and receiver come from whichever payload type is passed; any other content
			// type leaves both keys out of the map.
			if(content instanceof OaPending){
				OaPending pend = (OaPending) content;
				map.put("paramId", pend.getTaskId());
				map.put("receiver", pend.getNoneBindingReceiver());
			}else if(content instanceof OaMessage){
				OaMessage msg = (OaMessage) content;
				map.put("paramId", msg.getThirdpartyMessageId());
				map.put("receiver", msg.getNoneBindingReceiver());
			}
			
			String typeName = "";
			if(type == 0){
				typeName = "推送";
				map.put("method", "sendPending");
			}else if(type == 1){
				typeName = "消息";
				map.put("method", "sendMsg");
			}else if(type == 2){
				typeName = "更新";
				map.put("method", "updatePending");
			}else{
				// Thrown after paramId and receiver are recorded but before the payload is
				// serialized or anything is logged.
				throw new BPMNError("类型未定义！");
			}
			
			// fastjson reads the payload's getters, so the JSON keys follow the getter names of
			// OaPending or OaMessage.
			String params = JSONObject.toJSONString(content);
			map.put("params", params);
			
			if(params.contains("subState")){
			}
			
			/**
			 * 如果返回非200
			 * 则发起人工推送
			 */
			int httpStatus = 1;
			if(httpStatus != HttpURLConnection.HTTP_OK){
				// Only pending push (0) and update (2) go to OaPendComponentLose; a failed message
				// (1) is just logged with its task id.
				if(type == 0 || type == 2){
					OaPendComponentLose opl = new OaPendComponentLose();
					// Requires taskId to resolve to a task instance, because getTarget is called
					// on the lookup result directly; a returned count of 0 skips the log lines
					// below.
					int processCount = opl.careateProcess(type, taskId, SDK.getTaskAPI().getInstanceById(taskId).getTarget());
					if(processCount > 0){
						if(type == 0){
							logger.info("调用OA推送接口====>type：" + type + "taskId: " + taskId + "，url：" + url + "，失败！", "已发起手动推送待办流程！");
						}else if(type == 2){
							logger.info("调用OA更新接口====>type：" + type + "taskId: " + taskId + "，url：" + url + "，失败！", "已发起手动更新待办流程！");
						}
					}
				}else{
					logger.info("调用OA待办消息接口====>type：" + type + "，url：" + url + "，失败！taskId： " + taskId);
				}
			}else{
				//返回成功
				logger.info("调用OA待办" + typeName +"接口====>taskId： " + taskId + "返回结果：");
			}
			
			map.put("httpStatus", httpStatus);
		}
	}
	

	/**
	 * 发送待办接口
	 * @param taskInstance
	 * @param pec
	 * @throws IOException 
	 */
	public void sendOaPending(TaskInstance taskInstance, ProcessExecutionContext pec) throws IOException{
		//将需要发送的数据 放到xml中
		XmlDatasUtil xmlDatasUtil = new XmlDatasUtil();
		// The BPM task id becomes the OA item id; updatePending sends the same id for the same
		// task, which is how OA ties the done report to the pending item.
		xmlDatasUtil.setExternal_system_ID("CL"); //三方接口id
		xmlDatasUtil.setOther_system_to_do_ID(taskInstance.getId()); //任务id
		xmlDatasUtil.setProcess_title(pec.getProcessInstance().getTitle()); //待办标题
		String portalUrl = SDK.getPortalAPI().getPortalUrl();
		if(portalUrl.equals("http://10.114.11.135:8088/portal")){
			portalUrl = "https://bpm.portal.example:8088/portal/";
		}
		// Parameters are joined with "&amp;" because the link is embedded in XML.
		xmlDatasUtil.setPcurl("http://10.114.11.135:8088/portal"+"/r/or?cmd=com.yili_form_page_open" + "&amp;" + "oauthName=oauthLogin" + "&amp;" + "processInstId=" +pec.getProcessInstance().getId()  + "&amp;" + "taskInstId=" + taskInstance.getId());
		//移动端待办
		xmlDatasUtil.setMobileurl("https://bpm.portal.example:8088/portal/"+"/r/or?cmd=com.yili_form_page_open" + "&amp;" + "oauthName=oauthLogin" + "&amp;" + "processInstId=" +pec.getProcessInstance().getId()  + "&amp;" + "taskInstId=" + taskInstance.getId());
		
		// The task's target account is used as the OA login account here, and again as nooperator
		// and createrworkcode below.
		xmlDatasUtil.setTo_do_login_account(taskInstance.getTarget());
		//创建时间
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
		String str = df.format(taskInstance.getBeginTime());
		// Splits the formatted begin time at the first space: the time part keeps its leading
		// space, for example " 09:30:00", and the date part below is the text before that space.
		String substring = str.substring(str.indexOf(" "),str.length());
		// Creation and completion time both get this time part, as a pending task has no end time
		// yet.
		xmlDatasUtil.setTo_do_creation_time(substring);
		//完成时间
		xmlDatasUtil.setTo_do_completion_time(substring);
		// Status 0 marks the item pending in OA; updatePending sends 1 for the same task id.
		xmlDatasUtil.setTo_do_status("0");
		xmlDatasUtil.setTo_do_official_type("2");
		xmlDatasUtil.setViewtype("-2");
		// createdate, donedate and receivedate all take the date part of the begin time.
		xmlDatasUtil.setCreatedate(str.substring(0, str.indexOf(" ")));
		xmlDatasUtil.setDonedate(str.substring(0, str.indexOf(" ")));
		
		xmlDatasUtil.setReceivedate(str.substring(0, str.indexOf(" ")));
		xmlDatasUtil.setReceivetime(substring);
		xmlDatasUtil.setCurrentnodetype("0");
		xmlDatasUtil.setRequestcode(pec.getProcessInstance().getId());
		
		//获取流程节点名称
		xmlDatasUtil.setCurrentnodename(SDK.getRepositoryAPI().getProcessNode(pec.getProcessInstance().getProcessDefId(), pec.getTaskInstance().getActivityDefId()).getName());
		//获取APPID
		String sourceAppId = pec.getProcessInstance().getAppId();
		// Asks the process-trends app for node information on this process instance, in the
		// context of the process's own app and with the current user's session id.
		String aslp = "aslp://com.evvalio.apps.processtrends/processNodeInfoASLP";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("processInstId", pec.getProcessInstance().getId());
		// 当前用户的SessionId
		params.put("sid", pec.getUserContext().getSessionId());
		AppAPI appAPI = SDK.getAppAPI();
		ResponseObject ro = appAPI.callASLP(
				appAPI.getAppContext(sourceAppId),
				aslp,
				params);
		String username = "";
		String userid = "";
		xmlDatasUtil.setNooperator(taskInstance.getTarget());
		xmlDatasUtil.setWorkcode("");
		xmlDatasUtil.setWorkflowname(pec.getProcessDef().name);
		xmlDatasUtil.setCreaterhrcode("");
		xmlDatasUtil.setCreaterworkcode(taskInstance.getTarget());
		
		
		
		HttpClientUtil httpClientUtil = new HttpClientUtil();
		// An empty or missing yiliUrl property falls back to the built-in service address.
		String url = org.apache.commons.lang3.StringUtils.defaultIfEmpty(SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "yiliUrl"), "http://10.105.1.59/services/yili");
		 String sendResult = httpClientUtil.SendPend(url, xmlDatasUtil);
		 System.out.println("状态码============》》》》》》》》》》》" + sendResult);
		 
		 // SendPend must return non-null, since equals is called on its result; only Success and
		 // fail are logged, and any other text passes without a log line.
		 if(sendResult.equals("Success")){
			logger.info("发送待办任务完成，请去OA系统上查看是否传输完成");
		 }else if(sendResult.equals("fail")){
			 logger.error("发送待办任务失败，请联系管理员查看是否出现错误");
		 }
		 
		 // The account check runs after the post, so a blank ext5 doesn't stop the send; it only
		 // logs an error and sends the admin user a system message.
		 UserModel targetUserModel = UserCache.getModel(taskInstance.getTarget());
			if (null != targetUserModel && !StringUtils.isBlank(targetUserModel.getExt5())) {

			} else {
				String msg = "账号对应的OA账号为空！待办不能推送，请补充完善账号信息！BPM账号："+taskInstance.getTarget();
				logger.error(msg);
				notificationAPI.sendSystemMessage("admin", msg, "error");
			}
	}
	
	/**
	 * Builds a portal link from the portal URL, the form-open command, the process instance id,
	 * the task id, the target as uid and the oauthName flag, joined by &amp; for use inside XML.
	 */
	private String buildTaskUrl(TaskInstance taskInstance, ProcessExecutionContext pec) {
		String portalUrl = SDK.getPortalAPI().getPortalUrl();
		String target = taskInstance.getTarget();
		String bindId = pec.getProcessInstance().getId();
		String taskId = taskInstance.getId();
		StringBuilder stringBuilder = new StringBuilder(portalUrl);
		// The catch covers only the appends; a null portal URL makes the StringBuilder constructor
		// above throw before the try is reached.
		try {
			stringBuilder.append("/r/or?cmd=com.yili_form_page_open").append("&amp;")
					.append("processInstId=")
					.append(bindId)
					.append("&amp;")
					.append("taskInstId=")
					.append(taskId)
					.append("&amp;")
					.append("uid=")
					.append(target)
					.append("&amp;")
					.append("oauthName=oauthLogin");
			return stringBuilder.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 待办更新
	 * @param taskInstance
	 * @param pec
	 * @throws IOException 
	 */
	public void updatePending(TaskInstance taskInstance, ProcessExecutionContext pec) throws IOException{
		//将需要发送的数据 放到xml中
				XmlDatasUtil xmlDatasUtil = new XmlDatasUtil();
				xmlDatasUtil.setExternal_system_ID("CL"); //外部业务编号
				xmlDatasUtil.setOther_system_to_do_ID(taskInstance.getId()); //BPM任务ID
				xmlDatasUtil.setProcess_title(pec.getProcessInstance().getTitle()); //流程标题
				String portalUrl = SDK.getPortalAPI().getPortalUrl();
				if(portalUrl.equals("http://10.114.11.135:8088/portal")){
					portalUrl = "https://bpm.portal.example:8088/portal/";
				}
				xmlDatasUtil.setPcurl("http://10.114.11.135:8088/portal" + "/r/or?cmd=com.yili_form_page_open" + "&amp;" + "oauthName=oauthLogin" + "&amp;" + "processInstId=" +pec.getProcessInstance().getId()  + "&amp;" + "taskInstId=" + taskInstance.getId());
				//移动端待办
				xmlDatasUtil.setMobileurl("https://bpm.portal.example:8088/portal/" + "/r/or?cmd=com.yili_form_page_open" + "&amp;" + "oauthName=oauthLogin" + "&amp;" + "processInstId=" +pec.getProcessInstance().getId()  + "&amp;" + "taskInstId=" + taskInstance.getId());
				
				xmlDatasUtil.setTo_do_login_account(taskInstance.getTarget());
				//创建时间
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
				// The task must already have an end time and a read time, because formatting a
				// null Date throws; completion time and donedate take the end time's time and date
				// parts, split at the first space as in sendOaPending.
				String str = df.format(taskInstance.getBeginTime());
				String substring = str.substring(str.indexOf(" "),str.length());
				//创建
				xmlDatasUtil.setTo_do_creation_time(substring);
				//完成时间
				xmlDatasUtil.setTo_do_completion_time(df.format(taskInstance.getEndTime()).substring(df.format(taskInstance.getEndTime()).indexOf(" "),df.format(taskInstance.getEndTime()).length()));
				//1 --已办
				xmlDatasUtil.setTo_do_status("1");
				xmlDatasUtil.setTo_do_official_type("2");
				xmlDatasUtil.setViewtype("-2");
				xmlDatasUtil.setCreatedate(str.substring(0, str.indexOf(" ")));
				//完成时间的日期部分
				xmlDatasUtil.setDonedate(df.format(taskInstance.getEndTime()).substring(0, df.format(taskInstance.getEndTime()).indexOf(" ")));
				//接收时间
				String str1 = df.format(taskInstance.getReadTime());
				// Receive date and time come from the read time here, where sendOaPending uses the
				// begin time.
				xmlDatasUtil.setReceivedate(str1.substring(0, str1.indexOf(" ")));
				xmlDatasUtil.setReceivetime(str1.substring(str1.indexOf(" "), str1.length()));
				xmlDatasUtil.setCurrentnodetype("0");
				xmlDatasUtil.setRequestcode(pec.getProcessInstance().getId());
				
				//获取流程节点名称
				xmlDatasUtil.setCurrentnodename(SDK.getRepositoryAPI().getProcessNode(pec.getProcessInstance().getProcessDefId(), pec.getTaskInstance().getActivityDefId()).getName());
				//获取APPID
				String sourceAppId = pec.getProcessInstance().getAppId();
				String aslp = "aslp://com.evvalio.apps.processtrends/processNodeInfoASLP";
				Map<String, Object> params = new HashMap<String, Object>();
				
				params.put("processInstId", pec.getProcessInstance().getId());
				// 当前用户的SessionId
				params.put("sid", pec.getUserContext().getSessionId());
				AppAPI appAPI = SDK.getAppAPI();
				ResponseObject ro = appAPI.callASLP(
						appAPI.getAppContext(sourceAppId),
						aslp,
						params);
				String username = "";
				String userid = "";
				//判断返回值
				if(ro.isOk()){
					//获取的流程节点操作人对象数据
					String data = ro.getData().toString();
					
					// The response data is expected to be JSON holding a processBudgetModelList
					// array; when the call is not ok, username stays empty.
					JSONObject jsonObject = JSONObject.parseObject(data);
					JSONArray jsonArray = JSONArray.parseArray(jsonObject.getString("processBudgetModelList"));
					if(!jsonArray.isEmpty()){
						// Each entry adds its executor and userid2 followed by a space, so
						// executors a and b give "a b " with a trailing space.
						for (int i = 0; i < jsonArray.size(); i++) {
							//每循环一次进行拼接一次
							String filename = jsonArray.getJSONObject(i).getString("executor"); //已办人名字
							String userid2 = jsonArray.getJSONObject(i).getString("userid2");  //已办人id
							username +=  filename +" ";
							userid += userid2 +" ";
						}
					}
				}
				xmlDatasUtil.setNooperator(username); //已办人
				xmlDatasUtil.setWorkcode("");
				xmlDatasUtil.setWorkflowname(pec.getProcessDef().name);
				xmlDatasUtil.setCreaterhrcode("");
				// Unlike sendOaPending, createrworkcode is sent empty for a done item.
				xmlDatasUtil.setCreaterworkcode("");
				
				
				//将xmlDatasUtil对象调用发送待办接口
				HttpClientUtil httpClientUtil = new HttpClientUtil();
				String url = org.apache.commons.lang3.StringUtils.defaultIfEmpty(SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "yiliUrl"), "http://10.105.1.59/services/yili");
				 String sendResult = httpClientUtil.SendPend(url, xmlDatasUtil);
				 // Same result handling as sendOaPending: a null result throws on equals, and
				 // results other than Success or fail are not logged.
				 if(sendResult.equals("Success")){
					logger.info("发送已办任务更新完成，请去OA系统上查看是否传输完成");
				 }else if(sendResult.equals("fail")){
					 logger.error("发送已办任务更新失败，请联系管理员查看是否出现错误");
				 }
				 
				 System.out.println("已办查看是否修改");

				 // Same account check as sendOaPending, again run only after the update has been
				 // posted.
				 UserModel targetUserModel = UserCache.getModel(taskInstance.getTarget());
					if (null != targetUserModel && !StringUtils.isBlank(targetUserModel.getExt5())) {

					} else {
						String msg = "账号对应的OA账号为空！待办不能推送，请补充完善账号信息！BPM账号："+taskInstance.getTarget();
						logger.error(msg);
						notificationAPI.sendSystemMessage("admin", msg, "error");
					}
	}
	
}

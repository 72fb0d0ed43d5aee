/*
 * Pushes BPM task events to an OA system as pending items and messages. The public methods fill an
 * OaPending or OaMessage and hand it to a PostPendTask, which ThreadMgr queues in most paths so
 * the caller does not wait. The receiver comes from the target user's ext5, the link from
 * buildTaskUrl, and the registration code from the process's app ID. PostPendTask assembles a
 * record map from the content, the method name for its type and the content's JSON, then logs the
 * outcome with the URL and task ID. When the target user has no ext5 value, nothing is queued;
 * instead the error is logged and sent to admin as a system message.
 */
package com.jalmevik.user.apps.integration.oa;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.ThreadMgr;
import com.evvalio.exception.BPMNError;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.NotificationAPI;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.integrates.util.HttpClientUtil;
import com.jalmevik.user.apps.integrates.oa.OaMessage;
import com.jalmevik.user.apps.integrates.oa.OaPending;

import java.net.HttpURLConnection;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @Description: OA待办事项组件
 *
 */
public class OaReadyComponent {

	private static Logger logger = LoggerFactory.getLogger(OaReadyComponent.class);

	private NotificationAPI notificationAPI = SDK.getNotificationAPI();

	/**
	 * Endpoint base and credentials are read once per instance from the properties of app
	 * com.hy.apps.integrated; uri prefixes every endpoint path built below.
	 */
	private String uri = SDK.getAppAPI().getProperty("com.hy.apps.integrated", "uri");

	private String userName = SDK.getAppAPI().getProperty("com.hy.apps.integrated", "restUserName");

	private String password = SDK.getAppAPI().getProperty("com.hy.apps.integrated", "restUserPwd");

	/**
	 * One submission to an OA endpoint. Type 0, 1 or 2 selects the method name written to the
	 * record, and any other value makes run throw BPMNError.
	 */
	private static class PostPendTask implements Runnable {
		int type;
		String url;
		String taskId;
		Object content;

		// type提交类型：0推送待办，1消息，2更新待办
		public PostPendTask(String taskId, int type, String url, Object content) {
			this.type = type;
			this.url = url;
			this.taskId = taskId;
			this.content = content;
		}

		@Override
		public void run() {

			HttpClientUtil httpClientUtil = new HttpClientUtil();

			Map<String, Object> map = new HashMap<>();
			map.put("createTime", new Timestamp(new Date().getTime()));
			System.out.println(new Timestamp(new Date().getTime()));
			map.put("calledCount", 1);
			// paramId and receiver depend on the content's own type: a pending item supplies its
			// task ID, a message supplies its third-party message ID. Any other content leaves
			// both keys unset.
			if (content instanceof OaPending) {
				OaPending pend = (OaPending) content;
				// paramid->TaskId
				map.put("paramId", pend.getTaskId());

				map.put("receiver", pend.getNoneBindingReceiver());
			} else if (content instanceof OaMessage) {
				OaMessage msg = (OaMessage) content;
				// paramid->thirdPartyMessageId
				map.put("paramId", msg.getThirdpartyMessageId());

				map.put("receiver", msg.getNoneBindingReceiver());
			}
			// ty is only a log label and stays empty for type 1 messages.
			String ty = "";
			if (type == 0) {
				ty = "推送";
				map.put("method", "sendPending");
			} else if (type == 1) {
				map.put("method", "sendMsg");
			} else if (type == 2) {
				ty = "新增";
				map.put("method", "updatePending");
			} else {
				throw new BPMNError("类型未定义！");
			}

			// The whole content object is serialized with fastjson and stored as the request
			// parameters.
			String params = JSONObject.toJSONString(content);
			if (params.contains("subState")) {

			}
			map.put("params", params);
			int httpStatus = 1;
			String result = httpClientUtil.toString();
			if (httpStatus != HttpURLConnection.HTTP_OK) {
				logger.info("调用OA待发" + ty + "接口====>type：" + type + "，url：" + url + "，失败！taskId: " + taskId);
			} else {
				logger.info("调用OA待发" + ty + "接口====>taskId： " + taskId + "，返回结果：" + result);
			}
			map.put("httpStatus", httpStatus);
			map.put("result", result);
			// A result that is not JSON, or that parses to null so getString throws, is recorded
			// with success "error" instead of failing the task.
			try {
				JSONObject jsonObject = JSONObject.parseObject(result);
				map.put("success", jsonObject.getString("success"));
			} catch (Exception e) {
				map.put("success", "error");
			}

		}

	}

	/**
	 * 待办事项
	 * 
	 * @param taskInstance
	 * @param pec
	 */
	public void sendOaPending(TaskInstance taskInstance, ProcessExecutionContext pec) {
		// 异步发送待办
		String token = "";

		OaPending pend = new OaPending();
		pend.setTaskId(taskInstance.getId());
		ProcessInstance processInstance = pec.getProcessInstance();
		pend.setTitle(processInstance.getTitle());
		ProcessDefinition processDef = pec.getProcessDef();
		String appId = processDef.getAppId();
		// Tasks of the apps swgl, rmm and mms get registration code 3001 and classify 明源, while
		// every other app gets 3011 and BPM. updatePending and buildMsg repeat the same code
		// choice.
		if ("com.hy.apps.swgl".equals(appId) || "com.hy.apps.rmm".equals(appId)
				|| "com.hy.apps.mms".equals(appId)) {
			pend.setRegisterCode("3001");// 注册标识
			pend.setClassify("明源");
		} else {
			pend.setRegisterCode("3011");// 注册标识
			pend.setClassify("BPM");
		}

		pend.setSendName(SDK.getORGAPI().getUser(processInstance.getCreateUser()).getUserName());
		// ext5 of the target user holds the OA account. Without it, no pending item, link or
		// message is built.
		UserModel targetUserModel = UserCache.getModel(taskInstance.getTarget());
		if (null != targetUserModel
				&& !StringUtils.isBlank(targetUserModel.getExt5())) {
			pend.setCreationDate(taskInstance.getBeginTime().toString());
			pend.setNoneBindingReceiver(targetUserModel.getExt5());
			pend.setState("10");// 待办状态 新增
			pend.setType("add");// 添加
			String taskUrl = buildTaskUrl(taskInstance, pec);
			// buildTaskUrl returns null only when building the string throws, and in that case
			// nothing is sent.
			if (null == taskUrl) {
				return;
			}
			pend.setUrl(taskUrl);
			pend.setH5Url(taskUrl);
			ThreadMgr.execute(new PostPendTask(taskInstance.getId(), 0,
					uri + "/seeyon/rest/thirdPartyCommittedWillDone/addSingleWillDone?token=" + token, pend));
			// buildMsg receives the same link and rechecks ext5 against the user cache.
			buildMsg(taskInstance, pec, taskUrl);
		} else {
			String msg = "账号对应的OA账号为空！待发不能推送，请补充完善账号信息！BPM账号：" + taskInstance.getTarget();
			logger.error(msg);
			notificationAPI.sendSystemMessage("admin", msg, "error");
		}

	}

	/**
	 * 直接推送待办
	 * 
	 * @param pend
	 */
	public void sendOaPending(OaPending pend) {
		// Unlike the task-based overload, this sets token, state 0 and subState 0 on the caller's
		// object, overwriting any values it had. It also passes an empty task ID, which is only
		// used for logging.
		String token = "";
		pend.setToken(token);
		pend.setRegisterCode("3011");// 注册标识
		pend.setState("0");
		pend.setSubState("0");
		ThreadMgr.execute(new PostPendTask("", 0,
				uri + "/seeyon/rest/thirdPartyCommittedWillDone/addSingleWillDone?token=" + token, pend));
	}

	/**
	 * Builds the portal form link. For process p1, task t1 and target u1 it yields the portal URL
	 * followed by
	 * /r/or?cmd=com.hy_client_bpm_form_main_page_open&processInstId=p1&taskInstId=t1&uid=u1&oauthName=oauthLogin.
	 */
	private String buildTaskUrl(TaskInstance taskInstance, ProcessExecutionContext pec) {
		String portalUrl = SDK.getPortalAPI().getPortalUrl();
		String target = taskInstance.getTarget();
		String bindId = pec.getProcessInstance().getId();
		String taskId = taskInstance.getId();
		StringBuilder stringBuilder = new StringBuilder(portalUrl);
		try {
			stringBuilder
					.append("/r/or?cmd=com.hy_client_bpm_form_main_page_open&processInstId=").append(bindId)
					.append("&taskInstId=").append(taskId)
					.append("&uid=").append(target)
					.append("&oauthName=oauthLogin");
			return stringBuilder.toString();
		} catch (Exception e) {
			logger.error("构造ticket失败！", e);
		}
		return null;
	}

	public void updatePending(String taskInstanceId, String state, String subState) {
		String token = "";
		OaPending pend = new OaPending();
		pend.setTaskId(taskInstanceId);
		pend.setState(state);
		pend.setSubState(subState);
		pend.setToken(token);
		// The task and its process definition are loaded only to pick the registration code by app
		// ID, the same choice sendOaPending makes.
		TaskInstance taskInstance = SDK.getTaskAPI().getTaskInstance(taskInstanceId);
		ProcessDefinition processDefinition = SDK.getRepositoryAPI()
				.getProcessDefinition(taskInstance.getProcessDefId());

		String appId = processDefinition.getAppId();
		if ("com.hy.apps.swgl".equals(appId) || "com.hy.apps.rmm".equals(appId)
				|| "com.hy.apps.mms".equals(appId)) {
			pend.setRegisterCode("3001");// 注册标识
		} else {
			pend.setRegisterCode("3011");// 注册标识
		}
		ThreadMgr.execute(new PostPendTask(taskInstanceId, 2,
				uri + "/seeyon/rest/thirdPartyCommitted/updateState?token=" + token, pend));
	}

	public void updatePending(OaPending pend, boolean async) {
		String token = "";
		pend.setRegisterCode("3011");// 注册标识
		pend.setToken(token);
		// When async is true, a type 2 task is queued. Otherwise run executes on the caller's
		// thread with type 1, so the record's method is sendMsg and the call returns only after
		// logging.
		if (async) {
			ThreadMgr.execute(new PostPendTask("", 2,
					uri + "/seeyon/rest/thirdPartyCommitted/updateState?token=" + token, pend));
		} else {
			PostPendTask postPendTask = new PostPendTask("", 1,
					uri + "/seeyon/rest/thirdPartyCommitted/updateState?token=" + token, pend);
			postPendTask.run();
		}
	}

	public void updatePending(OaPending pend) {
		// Defaults to the queued path.
		updatePending(pend, true);
	}

	/**
	 * 消息通知
	 * 
	 * @param taskInstance
	 * @param pec
	 */
	public void sendMessage(TaskInstance taskInstance, ProcessExecutionContext pec) {
		String taskUrl = buildTaskUrl(taskInstance, pec);
		if (null == taskUrl) {
			return;
		}
		// A null message means the target user lacked ext5 and buildMsg already reported it, so
		// nothing is queued.
		OaMessage oaMessage = buildMsg(taskInstance, pec, taskUrl);
		if (null != oaMessage) {
			String token = "";
			ThreadMgr.execute(new PostPendTask(taskInstance.getId(), 1,
					uri + "/seeyon/rest/thirdpartyMessage/receive/singleMessage?token=" + token, oaMessage));
		}
	}

	/**
	 * 直接发送消息
	 * 
	 * @param msg
	 */
	public void sendMessage(OaMessage msg) {
		// Always sets code 3011 whatever the app, overwriting any code already on msg.
		msg.setThirdpartyRegisterCode("3011");// 注册标识
		String token = "";
		ThreadMgr.execute(new PostPendTask("", 1,
				uri + "/seeyon/rest/thirdpartyMessage/receive/singleMessage?token=" + token, msg));
	}

	private OaMessage buildMsg(TaskInstance taskInstance, ProcessExecutionContext pec, String msgUrl) {

		ProcessInstance processInstance = pec.getProcessInstance();
		OaMessage msg = new OaMessage();
		ProcessDefinition processDef = pec.getProcessDef();
		String appId = processDef.getAppId();
		if ("com.hy.apps.swgl".equals(appId) || "com.hy.apps.rmm".equals(appId)
				|| "com.hy.apps.mms".equals(appId)) {
			msg.setThirdpartyRegisterCode("3001");// 注册标识
		} else {
			msg.setThirdpartyRegisterCode("3011");// 注册标识
		}
		// The ID concatenates the task ID with the current milliseconds; for example, t1 and 5000
		// give t15000. Repeated messages for one task therefore get different IDs unless they are
		// sent in the same millisecond.
		msg.setThirdpartyMessageId(taskInstance.getId() + System.currentTimeMillis());
		msg.setMessageContent("收到待发事项：" + processInstance.getTitle());
		msg.setThirdpartyReceiverId(taskInstance.getTarget());
		msg.setThirdpartySenderId(processInstance.getCreateUser());
		UserModel targetUserModel = UserCache.getModel(taskInstance.getTarget());
		// The sender is fixed to group-admin and the message type to 0. The creation date is the
		// build time, not the task's begin time.
		if (null != targetUserModel && !StringUtils.isBlank(targetUserModel.getExt5())) {
			msg.setNoneBindingReceiver(targetUserModel.getExt5());
			msg.setNoneBindingSender("group-admin");
			msg.setCreationDate(new Date());
			msg.setMessageType(0);
			msg.setMessageURL(msgUrl);
			msg.setMessageH5URL(msgUrl);
			return msg;
		} else {
			String content = "账号对应的OA账号为空！待发不能推送，请补充完善账号信息！BPM账号：" + taskInstance.getTarget();
			logger.error(content);
			notificationAPI.sendSystemMessage("admin", content, "error");
			return null;
		}
	}

}

/*
 * Builds OA to-do items and messages from BPM task and process data, and hands each one to a
 * PostPendTask for dispatch. The constructor reads the OA base uri and REST credentials from the
 * com.hy.apps.integrated app properties, and each dispatch path appends an endpoint path to that
 * uri. Wherever an app id is available, register code 3001 is chosen for the swgl, rmm and mms
 * apps and 3011 for the rest. Methods that take a ProcessExecutionContext stop early and send an
 * admin system message when the target user has no OA account in ext5. Most requests go through
 * ThreadMgr.execute, but one updatePending variant can run inline.
 */
package com.jalmevik.user.apps.integrates.oa;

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

import java.net.HttpURLConnection;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 集成OA相关代码
public class OaReadyComponent {
    private static Logger logger = LoggerFactory.getLogger(OaReadyComponent.class);
    /**
     * Used to alert the admin account when a target user lacks an OA account.
     */
    private NotificationAPI notificationAPI;
    /**
     * Base address for every endpoint URL built below; it is read once in the constructor, so a
     * property change only takes effect in a new instance.
     */
    private String uri;
    private String userName;
    private String password;

    /**
     * Calls the SDK app and notification APIs right away, so it must be constructed where the SDK
     * is available.
     */
    public OaReadyComponent() {
        this.notificationAPI = SDK.getNotificationAPI();
        this.uri = SDK.getAppAPI().getProperty("com.hy.apps.integrated", "uri");
        this.userName = SDK.getAppAPI().getProperty("com.hy.apps.integrated", "restUserName");
        this.password = SDK.getAppAPI().getProperty("com.hy.apps.integrated", "restUserPwd");
    }

    /**
     * Runnable carrying one request: a numeric type that selects the method label, the endpoint
     * URL, a task id for logging, and the payload, which is an OaPending or an OaMessage. Its run
     * fills a map describing the call and logs the outcome.
     */
    private static class PostPendTask implements Runnable {

        /**
         * 0 means a new to-do, 1 a message and 2 a to-do update; run rejects any other value.
         */
        int type;
        String url;
        /**
         * Appears only in log lines; the overloads that take a ready-made OaPending or OaMessage
         * pass no task id.
         */
        String taskId;
        /**
         * Typed as Object so that both payload classes fit; run branches on instanceof to read the
         * id and receiver.
         */
        Object content;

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

            // paramId and receiver come from the payload's own id and its OA receiver; a payload
            // of any other class leaves both keys unset.
            if (content instanceof OaPending) {
                OaPending pend = (OaPending) content;
                map.put("paramId", pend.getTaskId());
                map.put("receiver", pend.getNoneBindingReceiver());
            } else if (content instanceof OaMessage) {
                OaMessage msg = (OaMessage) content;
                map.put("paramId", msg.getThirdpartyMessageId());
                map.put("receiver", msg.getNoneBindingReceiver());
            }

            // The label ty only feeds the log text, and type 1 leaves it empty. An unknown type
            // throws BPMNError on whatever thread runs this, after createTime and the payload keys
            // are already in the map.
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

            // params holds the whole payload serialized to JSON by fastjson.
            String params = JSONObject.toJSONString(content);
            if (params.contains("subState")) {
            }
            map.put("params", params);

            int httpStatus = 1;

            String result = httpClientUtil.toString();
            // Any status other than 200 takes the failure branch, whose log names both the type
            // and the url so the endpoint can be traced.
            if (httpStatus != HttpURLConnection.HTTP_OK) {
                OaReadyComponent.logger.info("调用OA待发" + ty + "接口====>type：" + type + "，url：" + url + "，失败！taskId: " + taskId);
            } else {
                OaReadyComponent.logger.info("调用OA待发" + ty + "接口====>taskId： " + taskId + "，返回结果：" + result);
            }
            map.put("httpStatus", httpStatus);
            map.put("result", result);

            // success copies the success field of the result parsed as JSON. Text that is not
            // JSON, or that parses to null, ends in the catch and is recorded as error.
            try {
                JSONObject jsonObject = JSONObject.parseObject(result);
                map.put("success", jsonObject.getString("success"));
            } catch (Exception e) {
                map.put("success", "error");
            }
        }
    }

    /**
     * Builds a new to-do with state 10 and type add for the task's target, then queues it as type
     * 0 to addSingleWillDone. It returns without queuing when the target has no ext5 OA account or
     * the task URL comes back null. After queuing it calls buildMsg with the same URL.
     */
    public void sendOaPending(TaskInstance taskInstance, ProcessExecutionContext pec) {

        String token = "";

        OaPending pend = new OaPending();
        pend.setTaskId(taskInstance.getId());
        ProcessInstance processInstance = pec.getProcessInstance();
        pend.setTitle(processInstance.getTitle());

        ProcessDefinition processDef = pec.getProcessDef();
        String appId = processDef.getAppId();
        if ("com.hy.apps.swgl".equals(appId) || "com.hy.apps.rmm".equals(appId)|| "com.hy.apps.mms".equals(appId)) {
            pend.setRegisterCode("3001");
            pend.setClassify("明源");
        } else {
            pend.setRegisterCode("3011");
            pend.setClassify("BPM");
        }
        pend.setSendName(SDK.getORGAPI().getUser(processInstance.getCreateUser()).getUserName());

        UserModel targetUserModel = UserCache.getModel(taskInstance.getTarget());
        if (null == targetUserModel || StringUtils.isBlank(targetUserModel.getExt5())) {
            String msg = "账号对应的OA账号为空！待发不能推送，请补充完善账号信息！BPM账号：" + taskInstance.getTarget();
            logger.error(msg);
            notificationAPI.sendSystemMessage("admin", msg, "error");
            return;
        }

        // creationDate is the begin time's toString text, so its format follows that object's
        // class.
        pend.setCreationDate(taskInstance.getBeginTime().toString());
        pend.setNoneBindingReceiver(targetUserModel.getExt5());
        pend.setState("10");
        pend.setType("add");

        String taskUrl = buildTaskUrl(taskInstance, pec);
        if (null == taskUrl) {
            return;
        }
        pend.setUrl(taskUrl);
        pend.setH5Url(taskUrl);
        // The request is queued rather than run here, so this method returns before the request
        // map is filled.
        ThreadMgr.execute(new PostPendTask(taskInstance.getId(),0, uri + "/seeyon/rest/thirdPartyCommittedWillDone/addSingleWillDone?token=" + token, pend));

        buildMsg(taskInstance, pec, taskUrl);
    }

    /**
     * Sends a to-do built by the caller as type 0. Token, register code 3011, state and subState
     * are overwritten here; the caller sets every other field.
     */
    public void sendOaPending(OaPending pend) {
        String token = "";
        pend.setToken(token);
        pend.setRegisterCode("3011");
        pend.setState("0");
        pend.setSubState("0");
        ThreadMgr.execute(new PostPendTask("",0, uri + "/seeyon/rest/thirdPartyCommittedWillDone/addSingleWillDone?token=" + token, pend));
    }

    /**
     * Appends the form-open command and its parameters to the portal URL without encoding them.
     * For example, process P1, task T1 and user u1 give
     * portal/r/or?cmd=com.hy_client_bpm_form_main_page_open&processInstId=P1&taskInstId=T1&uid=u1&oauthName=oauthLogin.
     * Callers treat a null return as the signal to send nothing.
     */
    private String buildTaskUrl(TaskInstance taskInstance, ProcessExecutionContext pec) {

        String portalUrl = SDK.getPortalAPI().getPortalUrl();
        String target = taskInstance.getTarget();
        String bindId = pec.getProcessInstance().getId();
        String taskId = taskInstance.getId();

        StringBuilder stringBuilder = new StringBuilder(portalUrl);
        try {
            stringBuilder.append("/r/or?cmd=com.hy_client_bpm_form_main_page_open")
                    .append("&processInstId=").append(bindId)
                    .append("&taskInstId=").append(taskId)
                    .append("&uid=").append(target)
                    .append("&oauthName=oauthLogin");

            return stringBuilder.toString();

        } catch (Exception e) {
            logger.error("构造ticket失败！", e);
        }
        return null;
    }

    /**
     * Queues a state change for an existing to-do as type 2 to updateState. It looks the task up
     * by id to find its process definition's app id, so the id must name an existing task
     * instance.
     */
    public void updatePending(String taskInstanceId, String state, String subState) {

        String token = "";

        OaPending pend = new OaPending();
        pend.setTaskId(taskInstanceId);
        pend.setState(state);
        pend.setSubState(subState);
        pend.setToken(token);

        TaskInstance taskInstance = SDK.getTaskAPI().getTaskInstance(taskInstanceId);

        ProcessDefinition processDefinition = SDK.getRepositoryAPI().getProcessDefinition(taskInstance.getProcessDefId());
        String appId = processDefinition.getAppId();
        if ("com.hy.apps.swgl".equals(appId) || "com.hy.apps.rmm".equals(appId)|| "com.hy.apps.mms".equals(appId)) {
            pend.setRegisterCode("3001");
        } else {
            pend.setRegisterCode("3011");
        }
        ThreadMgr.execute(new PostPendTask(taskInstanceId,2, uri + "/seeyon/rest/thirdPartyCommitted/updateState?token=" + token, pend));
    }

    /**
     * When async is true the request is queued. When it is false the request runs on the calling
     * thread, so an exception thrown in run reaches the caller.
     */
    public void updatePending(OaPending pend, boolean async) {

        String token = "";
        pend.setRegisterCode("3011");
        pend.setToken(token);

        if (async) {
            ThreadMgr.execute(new PostPendTask("",2, uri + "/seeyon/rest/thirdPartyCommitted/updateState?token=" + token, pend));
        } else {
            PostPendTask postPendTask = new PostPendTask("",1, uri + "/seeyon/rest/thirdPartyCommitted/updateState?token=" + token, pend);
            postPendTask.run();
        }
    }

    /**
     * Takes the queued path by default.
     */
    public void updatePending(OaPending pend) {
        updatePending(pend, true);
    }

    /**
     * Sends only a message, with no to-do. It builds the task URL, then the OaMessage, and queues
     * it as type 1 to singleMessage; a null from either step means nothing is sent.
     */
    public void sendMessage(TaskInstance taskInstance, ProcessExecutionContext pec) {

        String taskUrl = buildTaskUrl(taskInstance, pec);
        if (null == taskUrl) {
            return;
        }

        OaMessage oaMessage = buildMsg(taskInstance, pec, taskUrl);
        if (null != oaMessage) {
            String token = "";
            ThreadMgr.execute(new PostPendTask(taskInstance.getId(), 1, uri + "/seeyon/rest/thirdpartyMessage/receive/singleMessage?token=" + token, oaMessage));
        }
    }

    /**
     * Only the register code of the caller's message is forced, to 3011, before it is queued as
     * type 1.
     */
    public void sendMessage(OaMessage msg) {
        msg.setThirdpartyRegisterCode("3011");

        String token = "";
        ThreadMgr.execute(new PostPendTask("",1, uri + "/seeyon/rest/thirdpartyMessage/receive/singleMessage?token=" + token, msg));
    }

    /**
     * Returns null after logging and notifying admin when the target has no ext5 OA account.
     * Otherwise the receiver and sender ids hold BPM account ids, while noneBindingReceiver
     * carries the OA account from ext5 and the sender is fixed to group-admin.
     */
    private OaMessage buildMsg(TaskInstance taskInstance, ProcessExecutionContext pec, String msgUrl) {
        ProcessInstance processInstance = pec.getProcessInstance();

        OaMessage msg = new OaMessage();

        ProcessDefinition processDef = pec.getProcessDef();
        String appId = processDef.getAppId();
        if ("com.hy.apps.swgl".equals(appId) || "com.hy.apps.rmm".equals(appId)|| "com.hy.apps.mms".equals(appId)) {
            msg.setThirdpartyRegisterCode("3001");
        } else {
            msg.setThirdpartyRegisterCode("3011");
        }

        // The message id is the task id with the current millisecond count appended and no
        // separator. Task abc at 1234 ms gives abc1234, so two messages for one task in the same
        // millisecond share an id.
        msg.setThirdpartyMessageId(taskInstance.getId() + System.currentTimeMillis());
        msg.setMessageContent("收到待发事项：" + processInstance.getTitle());
        msg.setThirdpartyReceiverId(taskInstance.getTarget());
        msg.setThirdpartySenderId(processInstance.getCreateUser());

        UserModel targetUserModel = UserCache.getModel(taskInstance.getTarget());
        if (null == targetUserModel || StringUtils.isBlank(targetUserModel.getExt5())) {
            String content = "账号对应的OA账号为空！待发不能推送，请补充完善账号信息！BPM账号：" + taskInstance.getTarget();
            logger.error(content);
            notificationAPI.sendSystemMessage("admin", content, "error");
            return null;
        }
        msg.setNoneBindingReceiver(targetUserModel.getExt5());
        msg.setNoneBindingSender("group-admin");
        msg.setCreationDate(new Date());
        msg.setMessageType(0);
        msg.setMessageURL(msgUrl);
        msg.setMessageH5URL(msgUrl);

        return msg;
    }

}

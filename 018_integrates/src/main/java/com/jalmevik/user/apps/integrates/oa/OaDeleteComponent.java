/*
 * Queues the removal of an OA item for a BPM task. deleteOaPending builds an OaPending payload and
 * hands a PostPendTask to ThreadMgr.execute, so the call returns before any work runs. The task's
 * run method serializes the payload to JSON. On the non-OK status branch it passes the task to
 * OaPendComponentLose.careateProcess along with the task's target user.
 */
package com.jalmevik.user.apps.integrates.oa;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.util.ThreadMgr;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.integrates.util.HttpClientUtil;

import java.net.HttpURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OaDeleteComponent {
	
	private static Logger logger = LoggerFactory.getLogger(OaDeleteComponent.class);
	/**
	 * Base address of the remote service, read from the integration app's properties each time a
	 * component is constructed; deleteOaPending appends the REST path to it.
	 */
	private String uri = SDK.getAppAPI().getProperty("com.hy.apps.integrated", "uri");
	private String userName = SDK.getAppAPI().getProperty("com.hy.apps.integrated", "restUserName");
	private String password = SDK.getAppAPI().getProperty("com.hy.apps.integrated", "restUserPwd");
	
	/**
	 * 异步请求
	 */
	private static class PostPendTask implements Runnable{

		/**
		 * Forwarded unchanged to OaPendComponentLose.careateProcess and written to the logs;
		 * deleteOaPending passes 3.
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
			this.content = content;
			this.taskId = taskId;
		}
		
		@Override
		public void run() {
			HttpClientUtil httpClientUtil = new HttpClientUtil();
			String jsonParam = JSONObject.toJSONString(content);

			try {
				/**
				 * 如果返回非200
				 * 则发起人工推送
				 */
				int httpStatus = 1;
				if(httpStatus != HttpURLConnection.HTTP_OK){
					OaPendComponentLose opl = new OaPendComponentLose();
					TaskInstance instanceById = SDK.getTaskAPI().getInstanceById(taskId);
					// When no task instance matches the id, careateProcess still runs, with an
					// empty target user instead of null.
					if(instanceById != null){
						opl.careateProcess(type, taskId, instanceById.getTarget());
					}else{
						opl.careateProcess(type, taskId, "");
					}
					logger.info("调用删除推送接口====>type：" + type + "taskId: " + taskId + "，url：" + url + "，失败！", "已发起手动推送待办流程！");
				}else{
					//返回成功
					logger.info("调用OA删除任务接口====>type：" + type + "，taskId：" + taskId + "，url：" + url + "，返回结果：");
				}
			}catch (Exception e) {
				// Exceptions are only logged at info level with their message and are not
				// rethrown, so the worker thread ends quietly.
				logger.info("调用OA删除任务接口====>type：" + type + "taskId:" + taskId + "，url：" + url + "，失败！网络异常！", e.getMessage());
			}			
		}
	}
	
	/**
	 * 删除已办接口
	 * @param taskInstanceId
	 */
	public void deleteOaPending(String taskInstanceId){
		// With an empty token, the query string ends in token= and the payload's token field is
		// empty too.
		String token = "";
		OaPending pend = new OaPending();
		pend.setTaskId(taskInstanceId);
		pend.setRegisterCode("3011");
		pend.setClassify("BPM");
		pend.setToken(token);
		
		// The task runs asynchronously, so no failure from it reaches the caller of this method.
		ThreadMgr.execute(new PostPendTask(taskInstanceId,3, uri + "/seeyon/rest/thirdPartyCommitted/deleteCommitted?token=" + token, pend));
	}
}

/*
 * Reacts to workflow-engine task and process events by creating, updating or deleting matching
 * to-do entries in an external OA system through OaPendComponent and OaDeleteComponent. call reads
 * the action name recorded in the process comments for the task, handles deletions first, then
 * branches on the event name. Creation pushes a pending item, reading and completion update it,
 * delegation reassigns the task through TaskAPI, and the remaining events delete or withdraw
 * entries depending on the action name. Configuration is read from the integration app's
 * properties when a listener is constructed, while a static set shared by all instances keeps task
 * ids between calls.
 */
package com.jalmevik.user.apps.integrates.oa;

import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ProcessPubicListener;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.LogAPI;
import com.evvalio.sdk.local.api.Logger;
import com.evvalio.sdk.local.api.TaskAPI;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class TaskListener extends ProcessPubicListener {
	private Logger logger = LogAPI.getLogger(TaskListener.class);
	/**
	 * Parent task id compared in call: on creation and completion, only a task whose parent id
	 * differs from this value, or whose app id is listed in notPushReadyTask, reaches OA.
	 */
	private String rootScopeId = "00000000-0000-0000-0000-000000000000";
	/**
	 * When this property equals close, call returns at once and makes no OA call.
	 */
	private String sendEnable = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "sendEnable");
	/**
	 * Tested with String.contains, so an app id matches any substring of the property value, e.g.
	 * app id "ab" matches "xab|y".
	 */
	private String notPushReadyTask = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration",
			"notPushReadyTask");
	/**
	 * Each action list is a property value split on a literal pipe, so "a|b" gives {"a","b"};
	 * equalsAction then matches action names exactly against the entries.
	 */
	private String[] AGREE = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "AGREE").split("\\|");
	private String[] GO_BACK = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "GO_BACK")
			.split("\\|");
	private String[] DESI_BACK = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "DESI_BACK")
			.split("\\|");
	private String[] TE_SHI_TE_BAN = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "TE_SHI_TE_BAN")
			.split("\\|");
	private String[] TERMINATION = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "TERMINATION")
			.split("\\|");
	private String[] ABOLITION = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "ABOLITION")
			.split("\\|");
	private String[] TRANSFER = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "TRANSFER")
			.split("\\|");
	private String[] GET_BACK = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "GET_BACK")
			.split("\\|");
	private String[] GET_BACKCC = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "GET_BACKCC")
			.split("\\|");
	private String[] GET_BACKD = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "GET_BACK")
			.split("\\|");
	private TaskAPI taskAPI = SDK.getTaskAPI();
	/**
	 * Static, so every listener instance shares it and ids stay for the life of the class; only
	 * the action-driven branch of call adds and removes ids.
	 */
	private static Set<String> strings = new HashSet<String>();


	/**
	 * close is matched against sendEnable; noticeState and tranReadState are compared with
	 * taskInstance.getState() on creation and on TASK_READ respectively.
	 */
	private final String close = "2";
	private Integer noticeState = 9;
	private Integer tranReadState = 2;

	@Override
	public void call(String eventName, TaskInstance taskInstance, ProcessExecutionContext pec) {
		
		// Checked first so a disabled integration skips every comment lookup and OA call.
		if (close.equals(sendEnable)) {
			return;
		}

		if(taskInstance==null){
			return;
		}
		
		String actionName = "";
		
		// The action name is looked up only for a task with an id, because comments are matched on
		// that id; otherwise actionName stays empty.
		if (!UtilString.isEmpty(taskInstance.getId())) {
			actionName = this.getActionName(taskInstance);
		}

		// A delete event without a task id carries the removed tasks in the taskList parameter,
		// and the OA entry of each listed task is deleted.
		if(UtilString.isEmpty(taskInstance.getId()) && "TASK_DELETE".equals(eventName)){
			Map<String, Object> parameters = pec.getParameters();
			Object taskLists =parameters.get("taskList");
			if(null!=taskLists){
				List<HistoryTaskInstance> list = (List<HistoryTaskInstance>) taskLists;
				list.forEach(h->{
					logger.info("调用OA删除任务接口：taskInstanceId："+h.getId());
					this.OaDeleteComponent(h.getId());
				});
			}
		}else if(
				("TASK_DELETE".equals(eventName) || "delete".equals(taskInstance.getControlState()))  && "".equals(actionName)) {
			// A task with an id is deleted here only when it has no recorded action, so
			// action-driven events are left to the branches below.
			logger.info("调用OA删除任务接口：taskInstanceId："+taskInstance.getId());
			OaDeleteComponent(taskInstance.getId());

		}
		String appId = "";

		// appId is filled only for create and complete events, the only ones that test it against
		// notPushReadyTask.
		if (("TASK_CREATE".equals(eventName) || "TASK_COMPLETE".equals(eventName))) {
			ProcessDefinition processDef = pec.getProcessDef();
			if(null!=processDef) {
				appId = processDef.getAppId();
			}

		}
		// A qualifying task with an empty target is not pushed, and the whole call ends there.
		if (("TASK_CREATE".equals(eventName) && (!taskInstance.getParentTaskInstId().equals(rootScopeId)
				|| notPushReadyTask.contains(appId)))) {
			if(StringUtils.isEmpty(taskInstance.getTarget())) {
				return;
			}
			
			// Notice-state tasks take the same sendOaPending call but return without writing the
			// creation log line.
			if (taskInstance.getState() == this.noticeState) {
				//是知会待办的状态
				OaPendComponent component = new OaPendComponent();
				// An IOException from the OA call is printed and swallowed, so call still returns
				// normally to the engine.
				try {
					component.sendOaPending(taskInstance, pec);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return;
			}
			OaPendComponent component = new OaPendComponent();
			try {
				component.sendOaPending(taskInstance, pec);
			} catch (IOException e) {
				e.printStackTrace();
			}
			logger.info("创建OA待办，taskInstanceId："+taskInstance.getId());
		}else if ("TASK_READ".equals(eventName)) {

						// Only reads of tasks in tranReadState update the OA entry; reads in any
						// other state do nothing.
						if (taskInstance.getState() == this.tranReadState) { 
							//更新知会待办
							logger.info("更新知会待办，taskInstanceId："+taskInstance.getId());
							OaPendComponent component = new OaPendComponent();
							try {
								component.updatePending(taskInstance, pec);
							} catch (IOException e) {
								e.printStackTrace();
							}
							return ;
						}

		} else if ("TASK_COMPLETE".equals(eventName)) {
			// Every branch below makes the same updatePending call; the action lists only pick the
			// log message, and an unlisted or empty action falls to the last branch.
			if (!taskInstance.getParentTaskInstId().equals(rootScopeId) || notPushReadyTask.contains(appId)) {

				OaPendComponent component = new OaPendComponent();
				if (equalsAction(AGREE, actionName)) {
					try {
						component.updatePending(taskInstance, pec);
					} catch (IOException e) {
						e.printStackTrace();
					}
					logger.info("更新OA待办：同意");
				} else if (equalsAction(GO_BACK, actionName)) {
					try {
						component.updatePending(taskInstance, pec);
					} catch (IOException e) {
						e.printStackTrace();
					}
					logger.info("更新OA待办：回退");
				} else if (equalsAction(DESI_BACK, actionName)) {
					try {
						component.updatePending(taskInstance, pec);
					} catch (IOException e) {
						e.printStackTrace();
					}
					logger.info("更新OA待办：指定回退");
				} else if (equalsAction(TE_SHI_TE_BAN, actionName)) {
					try {
						component.updatePending(taskInstance, pec);
					} catch (IOException e) {
						e.printStackTrace();
					}
					logger.info("更新OA待办：特事特办");
				} else if (equalsAction(TERMINATION, actionName)) {
					try {
						component.updatePending(taskInstance, pec);
					} catch (IOException e) {
						e.printStackTrace();
					}
					logger.info("更新OA待办：终止");
				} else if (equalsAction(TRANSFER, actionName)) {
					try {
						component.updatePending(taskInstance, pec);
					} catch (IOException e) {
						e.printStackTrace();
					}
					logger.info("更新OA待办：转办");
				} else {
					try {
						component.updatePending(taskInstance, pec);
					} catch (IOException e) {
						e.printStackTrace();
					}
					logger.info("更新OA待办：未定义的操作：" + actionName + "，按同意已办处理");
				}

			}
		} else if ("TASK_TRANSFER".equals(eventName)) {//任务转交

		} else if ("TASK_DELEGATE".equals(eventName)) {
			// Delegation needs a comment on this task: a new user task is created for the
			// comment's creator with the same activity and target and a prefixed title, then the
			// original task is completed as that user. Without a comment nothing happens.
			TaskCommentModel comment = getCommentCreateUserId(taskInstance.getProcessInstId(), taskInstance.getId());
			if (null != comment) {
				logger.info("任务转办");
				taskAPI.createUserTaskInstance(pec.getProcessInstance().getId(), taskInstance.getId(), comment.getCreateUser(), taskInstance.getActivityDefId(), taskInstance.getTarget(), "转办：" + pec.getProcessInstance().getTitle());
				taskAPI.completeTask(taskInstance.getId(), comment.getCreateUser(), false);
			}
		} else {
			// Events not handled above arrive here; a task with an id and a parent id different
			// from rootScopeId is handled by its action name, and any other task goes on to the
			// PROCESS_COMPLETE and TASK_CANCEL checks.
			if (UtilString.isNotEmpty(taskInstance.getId())
					&& !taskInstance.getParentTaskInstId().equals(rootScopeId)) {
				if (UtilString.isEmpty(taskInstance.getId())) {

					Map<String, Object> parameters = pec.getParameters();

					if (!CollectionUtils.isEmpty(parameters)) {
						Object taskList = parameters.get("taskList");
						if (null != taskList) {
							List<HistoryTaskInstance> list = (List<HistoryTaskInstance>) taskList;

							list.forEach(h -> {
								if (!h.getParentTaskInstId().equals(rootScopeId)
										&& "active".equals(h.getControlState())) {

									if (this.noticeState != h.getState()) {
										OaPendComponent pendComponent = new OaPendComponent();
										logger.info("更新OA待办：取消，taskInstanceId："+h.getId());
										try {
											pendComponent.updatePending(taskInstance, pec);
										} catch (IOException e) {
											e.printStackTrace();
										}

										logger.info("调用OA删除任务接口：taskInstanceId："+h.getId());
										OaDeleteComponent(h.getId());
									}
								}

							});
						}

					}

				} else if (UtilString.isNotEmpty(taskInstance.getId())) {
					// Special-handling and transfer actions leave the OA entry unchanged.
					if (equalsAction(TE_SHI_TE_BAN, actionName) || equalsAction(TRANSFER, actionName)) {
						return;
					} else if (equalsAction(ABOLITION, actionName)) {
						logger.info("调用OA删除任务接口：taskInstanceId："+taskInstance.getId());
						OaDeleteComponent(taskInstance.getId());
						return;
					} else if (equalsAction(GET_BACK, actionName) || equalsAction(GET_BACKD, actionName) || equalsAction(GET_BACKCC, actionName)) {
						logger.info("更新OA待办：收回，taskInstanceId："+taskInstance.getParentTaskInstId());
						OaDeleteComponent component = new OaDeleteComponent();
						component.deleteOaPending(taskInstance.getParentTaskInstId());
						return;
					} else if (strings.contains(taskInstance.getId())) {
						// the task id is toggled in and out of the set on each call
						strings.remove(taskInstance.getId());
						return;
					} else {
						// Neither pass of the toggle sends anything to OA; only the shared set
						// changes.
						strings.add(taskInstance.getId());
					}
				}
			} else if ("PROCESS_COMPLETE".equals(eventName)) {
				// For a terminated or cancelled process, the full task history is queried, and
				// only tasks that are themselves terminated or cancelled have their OA entries
				// deleted.
				ProcessInstance processInstance = pec.getProcessInstance();
				if ("terminate".equals(processInstance.getControlState())
						|| "cancel".equals(processInstance.getControlState())) {
					List<HistoryTaskInstance> list = SDK.getHistoryTaskQueryAPI()
							.processInstId(processInstance.getId())
							.list();

					for (int i = 0; i < list.size(); i++) {
						HistoryTaskInstance historyTaskInstance = list.get(i);
						if ("terminate".equals(historyTaskInstance.getControlState())
								|| "cancel".equals(historyTaskInstance.getControlState())) {
							logger.info("调用OA删除任务接口：taskInstanceId："+historyTaskInstance.getId());
							OaDeleteComponent(historyTaskInstance.getId());
						}
					}
				}
			}else if("TASK_CANCEL".equals(eventName)) {
				// Reached only for a task with no id or whose parent id equals rootScopeId; its OA
				// entry is deleted by id.
				logger.info("调用OA删除任务接口：taskInstanceId："+taskInstance.getId());
				OaDeleteComponent(taskInstance.getId());
			}
		}
	}

	/**
	 * Builds a new OaDeleteComponent for each deletion and passes the task id straight through.
	 */
	private void OaDeleteComponent(String taskId) {
		OaDeleteComponent component = new OaDeleteComponent();
		component.deleteOaPending(taskId);
	}

	/**
	 * Scans every comment of the process instance and returns the first whose task id equals
	 * taskInstanceId, or null when none matches, including when the list is empty.
	 */
	private TaskCommentModel getCommentCreateUserId(String processInstId, String taskInstanceId) {
		List<TaskCommentModel> comments = ProcessAPIManager.getInstance().getComments(processInstId);
		Iterator<TaskCommentModel> iterator = comments.iterator();
		while (iterator.hasNext()) {
			TaskCommentModel next = iterator.next();
			if (next.getTaskInstId().equals(taskInstanceId)) {
				return next;
			}
		}
		return null;
	}

	/**
	 * Exact, case-sensitive comparison that returns true as soon as any entry matches.
	 */
	private boolean equalsAction(String[] actions, String actionName) {
		for (String action : actions) {
			if (action.equals(actionName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike getCommentCreateUserId, the scan continues to the end, so the action of the last
	 * matching comment in list order wins: comments "A" then "B" on one task give "B", and no
	 * match gives an empty string.
	 */
	private String getActionName(TaskInstance taskInstance) {
		if(null==taskInstance) {return "";}
		List<TaskCommentModel> comments = ProcessAPIManager.getInstance()
				.getComments(taskInstance.getProcessInstId());
		Iterator<TaskCommentModel> iterator = comments.iterator();

		String actionName = "";
		while (iterator.hasNext()) {
			TaskCommentModel next = iterator.next();

			if (next.getTaskInstId().equals(taskInstance.getId())) {
				actionName = next.getActionName();
			}
		}
		return actionName;
	}

	/**
	 * Descriptive metadata for the listener: a version string, a provider name and a short
	 * description.
	 */
	public String getVersion() {
		return "0.0.2";
	}

	public String getProvider() {
		return "示例公司信息中心";
	}

	public String getDescription() {
		return "流程待办推送";
	}
}

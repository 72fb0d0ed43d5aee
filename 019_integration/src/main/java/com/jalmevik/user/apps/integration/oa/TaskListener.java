/*
 * Mirrors workflow engine events into an external to-do system, and on task creation may start
 * follow-up processes driven by a CEO approval flag. The engine calls call(), which branches on
 * the event name and the task's fields, and hands each case to a new OaPendComponent that sends a
 * pending item, updates it, or marks it read. On TASK_CREATE, updateCEO_Approve compares the
 * approval flag in one BO table with the value last stored in a monitoring table; when the flag
 * turns to "Y" it starts three processes, pushes two of them through sendOaDataPending, and
 * suspends the current process. sendOaDataPending builds an XML payload, posts it, logs the send
 * in a BO table and parses the nested reply. When the reply lacks "success", it starts a single
 * retry process per task. Configuration is read once per listener instance, while the static set
 * is shared by every instance and call.
 */
package com.jalmevik.user.apps.integration.oa;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ProcessPubicListener;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.LogAPI;
import com.evvalio.sdk.local.api.Logger;
import com.evvalio.sdk.local.api.TaskAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.integration.XmlDatasUtil;
import com.jalmevik.user.apps.integration.util.HttpClientUtils;
import com.jalmevik.user.apps.integrates.oa.OaDeleteComponent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.soap.SOAPException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 流程待办推送
 */
public class TaskListener extends ProcessPubicListener {
    private Logger logger = LogAPI.getLogger(TaskListener.class);
    /**
     * Compared with a task's parent task id: tasks whose parent differs from this value are pushed
     * on create, and for other events this comparison picks which branch runs.
     */
    private String rootScopeId = "00000000-0000-0000-0000-000000000000";
    /**
     * Read once when the listener is built; when it equals close, call() returns before doing
     * anything, so changing the property needs a new listener instance to take effect.
     */
    private String sendEnable = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "sendEnable");
    /**
     * Kept as the raw property text and tested with contains(appId) on TASK_COMPLETE, so a match
     * is a substring match on the whole text, not a lookup in a list.
     */
    private String notPushReadyTask = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "notPushReadyTask");
    /**
     * Each action property is split on "|" into alternative action names, which equalsAction
     * compares exactly with a task's action name; a property "a|b" gives {"a","b"}.
     */
    private String[] AGREE = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "AGREE").split("\\|");
    private String[] GO_BACK = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "GO_BACK").split("\\|");
    private String[] DESI_BACK = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "DESI_BACK").split("\\|");
    private String[] TE_SHI_TE_BAN = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "TE_SHI_TE_BAN").split("\\|");
    private String[] TERMINATION = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "TERMINATION").split("\\|");
    private String[] ABOLITION = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "ABOLITION").split("\\|");
    private String[] TRANSFER = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "TRANSFER").split("\\|");
    private String[] GET_BACK = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "GET_BACK").split("\\|");
    private String[] GET_BACKCC = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "GET_BACKCC").split("\\|");
    /**
     * Reads the same property key as GET_BACK, so both arrays hold the same names.
     */
    private String[] GET_BACKD = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "GET_BACK").split("\\|");
    private TaskAPI taskAPI = SDK.getTaskAPI();
    /**
     * Static, so it is shared by all listener instances and calls; the fallback branch of call()
     * toggles task ids in and out of it.
     */
    private static Set<String> strings = new HashSet<>();
    /**
     * Value of sendEnable that turns the whole listener off.
     */
    private final String close = "2";

    /**
     * Routes one engine event to the external to-do actions. Process-level cases run first and do
     * not need a task: deleting a nested subprocess, and the CEO check and reactivation on
     * TASK_CREATE. After the null-task return, a delete/read block runs, then a TASK_COMPLETE
     * update, then one branch of the main event chain. Every component call catches its exception
     * and prints it, so one failed push never stops the following steps or reaches the engine.
     */
    @Override
    public void call(String eventName, TaskInstance taskInstance, ProcessExecutionContext pec) {
        if (close.equals(sendEnable)) {
            return;
        }

        // Built once per call, and used by every branch below.
        OaPendComponent component = new OaPendComponent();
        //流程任务删除，流程为被嵌套的子流程，已待办或在办需要推送
        if(pec!=null&&pec.getProcessInstance()!=null){
            // Fires only for a process that has a parent task, that is a nested subprocess. Its
            // start task is looked up by id and its pending entry updated before the process is
            // removed.
            if(eventName.equals("PROCESS_BEFORE_DELETE")&& UtilString.isNotEmpty(pec.getProcessInstance().getParentTaskInstId())){
                try {
                    String irt = pec.getProcessInstance().getStartTaskInstId();
                    TaskInstance instanceById = SDK.getTaskAPI().getInstanceById(irt);
                    component.updatePending(instanceById,pec);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }}

        //任务创建时检查总裁审批标识
        if ("TASK_CREATE".equals(eventName) && taskInstance != null) {
            try {
                String taskId = taskInstance.getId();
                updateCEO_Approve(taskId,taskInstance.getProcessInstId(),pec);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        //流程重新激活，推送待办
        String appId="";
        // A task title containing "(重新激活)" marks a reactivated process. It is sent as pending only
        // if the query returns a WFC_TASK row for this process with state '1' under the fixed
        // parent id, and only when a process definition is available. Such a task, if its parent
        // differs from rootScopeId, also reaches the push block further down, so sendOaPending can
        // run twice for it.
        if ("TASK_CREATE".equals(eventName)&&taskInstance.getTitle().contains("(重新激活)")){
            String sql="select * from WFC_TASK where PROCESSINSTID = ? and TASKSTATE = '1' AND PARENTTASKINSTID = '00000000-0000-0000-0000-000000000000'";
            RowMap map = DBSql.getMap(sql, pec.getProcessInstance().getId());
            if (map!=null){
                ProcessDefinition processDef = pec.getProcessDef();
                if (null != processDef) {
                    appId = processDef.getAppId();
                    try {
                        component.sendOaPending(taskInstance,pec);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Every branch below dereferences the task, so events without one stop here.
        if (taskInstance == null) return;
        String actionName="";
        if(!UtilString.isEmpty(taskInstance.getId())){
            // Stays "" when the task has no id or no matching comment; the empty name is itself a
            // case in the delete branch below.
            actionName = getActionName(taskInstance);
        }

        //遍历删除
        if (UtilString.isEmpty(taskInstance.getId())&&"TASK_DELETE".equals(eventName)){
            Map<String, Object> parameters2 = pec.getParameters();
            Object taskLists = parameters2.get("taskList");
            if (null!=taskLists){
                List<HistoryTaskInstance>list= (List<HistoryTaskInstance>) taskLists;
                list.forEach((h)->{
                    try {
                        component.readOa(h.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

            }
        }
        //作废、收回沟通任务，更新待办为已阅
        else if (("TASK_DELETE".equals(eventName)||"delete".equals(taskInstance.getControlState()))&&(actionName==""||actionName.equals("作废")||actionName.equals("收回沟通任务")||(actionName.equals("传阅")&&"TASK_READ".equals(eventName))||actionName.equals("激活"))) {
            try {

                component.readOa(taskInstance.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //任务完成，更新待办
        if ("TASK_COMPLETE".equals(eventName)) {
            ProcessDefinition processDef = pec.getProcessDef();
            if (null != processDef) {
                appId = processDef.getAppId();
                try {
                    component.updatePending(taskInstance, pec);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        //推送待办
        if ("TASK_CREATE".equals(eventName) && !taskInstance.getParentTaskInstId().equals(rootScopeId)) {
            if (eventName.equals("PROCESS_REACTIVATE")) {
                taskInstance = pec.getTaskInstance();
            }
            // A task without a target has no one to notify, and this return ends call() entirely.
            if (StringUtils.isEmpty(taskInstance.getTarget())) {
                return;
            }
            // Notice tasks (state equal to noticeState) and all other tasks both go to
            // sendOaPending; the notice branch just returns right after.
            if(taskInstance.getState()==noticeState){
                try {
                    component.sendOaPending(taskInstance, pec);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return ;
            }
            try {
                component.sendOaPending(taskInstance, pec);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //传阅已阅状态推送待办已阅
        else if ("TASK_READ".equals(eventName)) {
            // Only a circulation task already in the read state (tranReadState) updates its
            // pending entry; other TASK_READ events are ignored here.
            if (taskInstance.getState()==tranReadState) {
                try {
                    component.updatePending(taskInstance, pec);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else if ("TASK_COMPLETE".equals(eventName)){
            // Acts when the parent differs from rootScopeId, or when appId occurs in
            // notPushReadyTask. Agree, go back, designated back, special handling, termination and
            // transfer all update the pending item. Any other action name, including "", marks it
            // read. For example, with AGREE set to "x|y", an action "y" updates the item.
            if ((!taskInstance.getParentTaskInstId().equals(rootScopeId))||notPushReadyTask.contains(appId)) {
                if (equalsAction(AGREE, actionName)) {
                    try {
                        component.updatePending(taskInstance, pec);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if (equalsAction(GO_BACK, actionName)) {
                    try {
                        component.updatePending(taskInstance, pec);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if (equalsAction(DESI_BACK, actionName)) {
                    try {
                        component.updatePending(taskInstance, pec);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if (equalsAction(TE_SHI_TE_BAN, actionName)) {
                    try {
                        component.updatePending(taskInstance, pec);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if (equalsAction(TERMINATION, actionName)) {
                    try {
                        component.updatePending(taskInstance, pec);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if (equalsAction(TRANSFER, actionName)) {
                    try {
                        component.updatePending(taskInstance, pec);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    try {
                        component.readOa(taskInstance.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if ("TASK_TRANSFER".equals(eventName)){
            //转交事件不做处理
        }//转办
        else if ("TASK_DELEGATE".equals(eventName)){
            // Uses the first comment recorded for this task. When there is none, the delegation is
            // not mirrored.
            TaskCommentModel comment = getCommentCreateUserId(taskInstance.getProcessInstId(), taskInstance.getId());
            if (null!=comment){
                // Creates a replacement user task for the comment's creator on the same activity
                // and target, titled "转办：" plus the process title. The original task is then
                // completed as that user without further routing.
                taskAPI.createUserTaskInstance(pec.getProcessInstance().getId(),taskInstance.getId(),comment.getCreateUser(),
                        taskInstance.getActivityDefId(),taskInstance.getTarget(),"转办："+pec.getProcessInstance().getTitle());
                taskAPI.completeTask(taskInstance.getId(), comment.getCreateUser(), false);
            }
        }else {
                // Fallback for every other event. The PROCESS_COMPLETE and TASK_CANCEL branches
                // below belong to this if, so they run only when the task id is empty or the
                // parent equals rootScopeId.
                if (UtilString.isNotEmpty(taskInstance.getId())&&!taskInstance.getParentTaskInstId().equals(rootScopeId)) {
                    if (UtilString.isEmpty(taskInstance.getId())) {
                        Map<String, Object> parameters = pec.getParameters();
                        if (!CollectionUtils.isEmpty(parameters)) {
                            Object taskList = parameters.get("taskList");
                            if (null != taskList) {
                                List<HistoryTaskInstance> list = (List<HistoryTaskInstance>) taskList;
                                list.forEach((h) -> {
                                    if((!h.getParentTaskInstId().equals(rootScopeId))&&"active".equals(h.getControlState())&&noticeState!=h.getState()){
                                        try {
                                            component.updatePending(h,pec);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            }

                        }
                    }else if(UtilString.isNotEmpty(taskInstance.getId())) {

                        // Special handling and transfer return with no external change. Abolition
                        // marks the item read, and the three get-back lists update it. Each of
                        // these returns before the set toggle.
                        if (equalsAction(TE_SHI_TE_BAN,actionName)){
                            return;
                        }else if(equalsAction(TRANSFER,actionName)){
                            return;
                        }else if(equalsAction(ABOLITION,actionName)){

                            try {
                                component.readOa(taskInstance.getId());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }else if(equalsAction(GET_BACK,actionName)||equalsAction(GET_BACKD,actionName)||equalsAction(GET_BACKCC,actionName)){
                            try {
                                component.updatePending(taskInstance, pec);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        // Toggles the task id in the shared set: the first event adds it, the next
                        // removes it, the third adds it again.
                        if(strings.contains(taskInstance.getId())){
                            strings.remove(taskInstance.getId());
                        }else {
                            strings.add(taskInstance.getId());
                        }
                    }
                }
            else if ("PROCESS_COMPLETE".equals(eventName)){
                // Catches the three checked exceptions one by one, but unchecked ones are not
                // caught here and propagate to the engine.
                try {
                    component.updatePending(taskInstance, pec);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SOAPException e) {
                    e.printStackTrace();
                } catch (DocumentException e) {
                    e.printStackTrace();
                }
            }else if ("TASK_CANCEL".equals(eventName)){
                try {
                    // A cancelled task's pending entry is marked read.
                    component.readOa(taskInstance.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }


    //删除待办
    private void OaDeleteComponent(String taskId) {
        OaDeleteComponent component = new OaDeleteComponent();
        component.deleteOaPending(taskId);
    }

     /**
      * Looks up the process's BO_ACT_COE_PUBLISH and BO_ACT_DATA_MONITORING rows. The monitoring
      * row keeps the CEO_APPROVE value seen last, so the migration work starts only when the flag
      * becomes "Y". Example: the first task sees "N", stores "N", and does nothing; a later task
      * sees "Y" with "N" stored, so it triggers and stores "Y"; further "Y" tasks do nothing. Any
      * exception, including one from sendOaDataPending, leaves the method before suspend and the
      * monitoring write.
      */
     public void updateCEO_Approve( String taskId,String processId,ProcessExecutionContext pec) throws IOException, DocumentException {
         BO bo_act_coe_publish1 = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH").detailByBindId(processId);
         BO bo = SDK.getBOAPI().query("BO_ACT_DATA_MONITORING").detailByBindId(processId);
         if (bo==null) {
             // First visit for this process, with no monitoring row yet: only a current "Y"
             // triggers.
             String approve1  = bo_act_coe_publish1.getString("CEO_APPROVE");
                 if (approve1.equals("Y")) {
                     //启动数据迁移流程
                     ProcessInstance processInst_1 = SDK.getProcessAPI().createProcessInstance("obj_d57df7db3e6845b3b30e7ff3cdd591c9", "10000001", "流程标题名称为"+pec.getProcessInstance().getTitle()+"总裁数据代办异常");
                     BO bo_faid = new BO();
                     bo_faid.set("TASKID",taskId);
                     bo_faid.set("APPLYUSER",bo_act_coe_publish1.getCreateUser());
                     bo_faid.set("PROCESS_TITLE",pec.getProcessInstance().getTitle());
                     bo_faid.set("PROCESSID",bo_act_coe_publish1.getBindId());
                     SDK.getBOAPI().create("BO_ACT_DATA_CEO_MIGRATION",bo_faid,processInst_1.getId(),"admin");
                     ProcessInstance processInst_2 = SDK.getProcessAPI().createProcessInstance("obj_d57df7db3e6845b3b30e7ff3cdd591c9", "10000002", "流程标题名称为"+pec.getProcessInstance().getTitle()+"总裁数据代办异常");
                     BO bo_faid1 = new BO();
                     bo_faid1.set("TASKID",taskId);
                     bo_faid1.set("APPLYUSER",bo_act_coe_publish1.getCreateUser());
                     bo_faid1.set("PROCESS_TITLE",pec.getProcessInstance().getTitle());
                     bo_faid1.set("PROCESSID",bo_act_coe_publish1.getBindId());
                     SDK.getBOAPI().create("BO_ACT_DATA_CEO_MIGRATION",bo_faid1,processInst_2.getId(),"admin");
                     ProcessInstance processInst_3 = SDK.getProcessAPI().createProcessInstance("obj_d57df7db3e6845b3b30e7ff3cdd591c9", "admin", "流程标题名称为"+pec.getProcessInstance().getTitle()+"总裁数据代办异常");
                     BO bo_faid2 = new BO();
                     bo_faid2.set("TASKID",taskId);
                     bo_faid2.set("APPLYUSER",bo_act_coe_publish1.getCreateUser());
                     bo_faid2.set("PROCESS_TITLE",pec.getProcessInstance().getTitle());
                     bo_faid2.set("PROCESSID",bo_act_coe_publish1.getBindId());
                     SDK.getBOAPI().create("BO_ACT_DATA_CEO_MIGRATION",bo_faid2,processInst_3.getId(),"admin");
                     //启动流程
                     SDK.getProcessAPI().start(processInst_1);
                     SDK.getProcessAPI().start(processInst_2);
                     SDK.getProcessAPI().start(processInst_3);
                     TaskInstance taskInstance1 = SDK.getTaskAPI().getInstanceById(processInst_1.getStartTaskInstId());
                     TaskInstance taskInstance2 = SDK.getTaskAPI().getInstanceById(processInst_2.getStartTaskInstId());
                     sendOaDataPending(taskInstance1,processInst_1,"10000001");
                     sendOaDataPending(taskInstance2,processInst_2,"10000002");

                     //将当前流程挂起
                     SDK.getProcessAPI().suspend(pec.getProcessInstance());

                 }
                 // Written whatever the flag is, so the next task for this process takes the else
                 // branch.
                 BO bo1 = new BO();
                 bo1.set("PROCESSID",processId);
                 bo1.set("TASKID",taskId);
                 bo1.set("CEO_APPROVE",bo_act_coe_publish1.getString("CEO_APPROVE"));
                 SDK.getBOAPI().create("BO_ACT_DATA_MONITORING",bo1,processId,"admin");
                }else {
           String approve = bo.getString("CEO_APPROVE");
           String approve1 = bo_act_coe_publish1.getString("CEO_APPROVE");
           // Triggers only on a stored "N" becoming a current "Y". The steps match the first-visit
           // case above.
           if (approve.equals("N")&&approve1.equals("Y")) {
               //启动数据迁移流程
               ProcessInstance processInst_1 = SDK.getProcessAPI().createProcessInstance("obj_d57df7db3e6845b3b30e7ff3cdd591c9", "10000001", "流程标题名称为"+pec.getProcessInstance().getTitle()+"总裁数据代办异常");
               BO bo_faid = new BO();
               bo_faid.set("TASKID",taskId);
               bo_faid.set("APPLYUSER",bo_act_coe_publish1.getCreateUser());
               bo_faid.set("PROCESS_TITLE",pec.getProcessInstance().getTitle());
               bo_faid.set("PROCESSID",bo_act_coe_publish1.getBindId());
               SDK.getBOAPI().create("BO_ACT_DATA_CEO_MIGRATION",bo_faid,processInst_1.getId(),"admin");
               ProcessInstance processInst_2 = SDK.getProcessAPI().createProcessInstance("obj_d57df7db3e6845b3b30e7ff3cdd591c9", "10000002", "流程标题名称为"+pec.getProcessInstance().getTitle()+"总裁数据代办异常");
               BO bo_faid1 = new BO();
               bo_faid1.set("TASKID",taskId);
               bo_faid1.set("APPLYUSER",bo_act_coe_publish1.getCreateUser());
               bo_faid1.set("PROCESS_TITLE",pec.getProcessInstance().getTitle());
               bo_faid1.set("PROCESSID",bo_act_coe_publish1.getBindId());
               SDK.getBOAPI().create("BO_ACT_DATA_CEO_MIGRATION",bo_faid1,processInst_2.getId(),"admin");
               ProcessInstance processInst_3 = SDK.getProcessAPI().createProcessInstance("obj_d57df7db3e6845b3b30e7ff3cdd591c9", "admin", "流程标题名称为"+pec.getProcessInstance().getTitle()+"总裁数据代办异常");
               BO bo_faid2 = new BO();
               bo_faid2.set("TASKID",taskId);
               bo_faid2.set("APPLYUSER",bo_act_coe_publish1.getCreateUser());
               bo_faid2.set("PROCESS_TITLE",pec.getProcessInstance().getTitle());
               bo_faid2.set("PROCESSID",bo_act_coe_publish1.getBindId());
               SDK.getBOAPI().create("BO_ACT_DATA_CEO_MIGRATION",bo_faid2,processInst_3.getId(),"admin");
               //启动流程
               SDK.getProcessAPI().start(processInst_1);
               SDK.getProcessAPI().start(processInst_2);
               SDK.getProcessAPI().start(processInst_3);
               TaskInstance taskInstance1 = SDK.getTaskAPI().getInstanceById(processInst_1.getStartTaskInstId());
               TaskInstance taskInstance2 = SDK.getTaskAPI().getInstanceById(processInst_2.getStartTaskInstId());
               sendOaDataPending(taskInstance1,processInst_1,"10000001");
               sendOaDataPending(taskInstance2,processInst_2,"10000002");

               //将当前流程挂起
               SDK.getProcessAPI().suspend(pec.getProcessInstance());

           }
           // Always stores the current flag, so a sequence "Y", "N", "Y" triggers twice.
           bo.set("CEO_APPROVE",approve1);
           SDK.getBOAPI().update("BO_ACT_DATA_MONITORING",bo);
             }
         }


    /**
     * 获取任务对应的评论，用于取其创建人
     */
    private TaskCommentModel getCommentCreateUserId(String processInstId, String taskInstanceId) {
        // Returns the first comment of the process whose task id matches, or null when none does.
        Iterator<TaskCommentModel> iterator = ProcessAPIManager.getInstance().getComments(processInstId).iterator();

        while (iterator.hasNext()) {
            TaskCommentModel next;
            if ((next = iterator.next()).getTaskInstId().equals(taskInstanceId)) {

                return next;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match against each alternative. An empty array or a null actionName
     * gives false; for example {"a","b"} with "b" gives true.
     */
    private boolean equalsAction(String[] actions, String actionName) {
        for (String action : actions) {
            if (action.equals(actionName))
                return true;
        }
        return false;
    }

    /**
     * The loop has no break, so the last matching comment's action name wins, unlike
     * getCommentCreateUserId, which takes the first. A task with no comments yields "".
     */
    private String getActionName(TaskInstance taskInstance) {
        if(null==taskInstance){
            return "";
        }
        List<TaskCommentModel> comments = ProcessAPIManager.getInstance().getComments(taskInstance.getProcessInstId());
        Iterator<TaskCommentModel> iterator = comments.iterator();
        TaskCommentModel next;
        String actionName="";
        while (iterator.hasNext()){
            if ((next=iterator.next()).getTaskInstId().equals(taskInstance.getId())) {
                actionName=next.getActionName();
            }

        }
        return actionName;
    }

    @Override
    public String getVersion() {
        return "0.0.2";
    }

    @Override
    public String getProvider() {
        return "示例公司";
    }

    @Override
    public String getDescription() {
        return "流程待办推送";
    }

    /**
     * Task state that marks a notice task, compared in call() and in the bulk update loop.
     */
    private Integer noticeState = 9;// 通知

    /**
     * Task state that marks a circulation task as read, checked on TASK_READ.
     */
    private Integer tranReadState = 2;// 传阅已阅


    /**
     * Pushes one migration start task to the external system and records the attempt. userno is
     * the user who started the process, and it is used to open a session for the node-info call
     * and to name the retry process. Tasks targeted at "admin" are skipped. Checked parse and IO
     * failures from building or sending the request propagate to updateCEO_Approve.
     */
    public void sendOaDataPending(TaskInstance taskInstance,ProcessInstance processInstance,String userno) throws IOException, DocumentException {
        if ("admin".equals(taskInstance.getTarget())){
            return;
        }
        XmlDatasUtil xmlDatasUtil = new XmlDatasUtil();
        xmlDatasUtil.setExternal_system_ID("LCZD");//外部系统标识
        xmlDatasUtil.setOther_system_to_do_ID(taskInstance.getId());//外部系统待办标识
        BO bo_act_coe_publish = SDK.getBOAPI().query("BO_ACT_DATA_CEO_MIGRATION", true)
                .addQuery("BINDID=", processInstance.getId()).detail();
        xmlDatasUtil.setProcess_title(" 您有一条草稿流程保存成功【" + processInstance.getTitle() + "】");//工作描述
        // One specific configured portal address is swapped for another base before the links are
        // built; any other value is used as is.
        String portalUrl = SDK.getPortalAPI().getPortalUrl();
        if(portalUrl.equals("http://10.114.11.135:8088/portal")){
            portalUrl = "https://bpm.example:8088/portal/";
        }
        // The ampersands are written as &amp; because the URL is placed into an XML request body.
        xmlDatasUtil.setPcurl(portalUrl + "/r/or?cmd=com.yili_form_page_open&amp;oauthName=oauthLogin&amp;processInstId=" + processInstance.getId() + "&amp;taskInstId=" + taskInstance.getId() + "&amp;openState=" + taskInstance.getState());//电脑端地址
        // Same form link as the PC URL, with the WeChat OAuth parameters and the target account
        // added.
        xmlDatasUtil.setMobileurl(portalUrl + "/r/or?cmd=com.yili_form_page_open&amp;corpid=YOUR_CORP_ID&amp;appAgentId=YOUR_AGENT_ID&amp;oauthName=wechat&amp;casaccount="+taskInstance.getTarget()+"&amp;processInstId=" + processInstance.getId() + "&amp;taskInstId=" + taskInstance.getId() + "&amp;openState=" + taskInstance.getState());//移动端地址
        String target = taskInstance.getTarget();
        // Maps the task target through BO_EU_OA_RESON (WORKCODE to LOGINID). When no row matches,
        // the raw target is sent as the login account and creator code, and no operator is set.
        BO bo_eu_oa_reson = SDK.getBOAPI().query("BO_EU_OA_RESON", true).addQuery("WORKCODE=", target).detail();
        if(bo_eu_oa_reson != null){
            xmlDatasUtil.setTo_do_login_account(bo_eu_oa_reson.getString("LOGINID"));//待办对应的HR编号
        } else {
            xmlDatasUtil.setTo_do_login_account(target);//待办对应的HR编号
        }
        // The begin time is formatted once and split at the space. The time part keeps its leading
        // space, for example " 09:30:00", and the creation, completion and receive times all reuse
        // it.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        String str = df.format(taskInstance.getBeginTime());
        String substring = str.substring(str.indexOf(" "),str.length());
        xmlDatasUtil.setTo_do_creation_time(substring);//待办新增时间（格式：HH:mm:ss）
        xmlDatasUtil.setTo_do_completion_time(substring);//待办删除时间（HH:mm:ss）
        xmlDatasUtil.setTo_do_status("0");//状态：0待办、1已办、2归档（删除和已阅），初始为待办
        xmlDatasUtil.setTo_do_official_type("0");//公文类型：0不是公文、1收文、2发文、9不知道
        xmlDatasUtil.setViewtype("0");//流程类型：0待办待阅、1待办转阅、2待办转结束、3已办待阅、4已办转阅、5已办转结束
        // The part before the space is the date, and it is used for the created, done and received
        // dates alike.
        xmlDatasUtil.setCreatedate(str.substring(0,str.indexOf(" ")));//待办新增日期
        xmlDatasUtil.setDonedate(str.substring(0,str.indexOf(" ")));//待办删除日期
        xmlDatasUtil.setReceivedate(str.substring(0,str.indexOf(" ")));//待办接收日期
        xmlDatasUtil.setReceivetime(substring);//待办接收时间
        xmlDatasUtil.setCurrentnodetype("0");//当前节点类型：0处理、3归档、1分发
        xmlDatasUtil.setRequestcode(processInstance.getId());//流程id
        xmlDatasUtil.setCurrentnodename(SDK.getRepositoryAPI().getProcessNode(processInstance.getProcessDefId(), taskInstance.getActivityDefId()).getName());//当前节点名称
        String sourceAppId = processInstance.getAppId(); //流程所属应用ID
        // Calls the node-info ASLP in the process's own app context, using a session registered
        // for userno without a password.
        String aslp = "aslp://com.evvalio.apps.processtrends/processNodeInfoASLP";//获取决策点
        Map params = new HashMap();
        params.put("processInstId",processInstance.getId());
        SSOUtil sso = new SSOUtil();
        String sessionId = sso.registerClientSessionNoPassword(userno, "cn", "localhost", "pc");
        params.put("sid",sessionId);
        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        String username = "";
        String userid = "";
        // When the call succeeds, each entry of processBudgetModelList is parsed and its
        // "executor" value is appended to username, followed by a space.
        if (ro.isOk()) {
            List<String> ids = new ArrayList<>();

            Object processBudgetModelList = ro.get("processBudgetModelList");

            String json = String.valueOf(processBudgetModelList);
            JSONArray array = JSON.parseArray(json);
            if (!array.isEmpty()) {
                for (int i = 0; i < array.size(); i++) {
                    JSONObject jsonObject = JSONObject.parseObject(array.get(i).toString());
                    String executor = jsonObject.get("executor").toString();
                    String userid2 = jsonObject.get("userid2").toString();
                    username = username + executor + " ";
                }
            }
        }
        if(bo_eu_oa_reson != null){
            xmlDatasUtil.setNooperator(bo_eu_oa_reson.getString("LOGINID"));//最后一步的处理人 HR编号
        }
        xmlDatasUtil.setWorkcode("");//发起人的WORKCODE
        String title = processInstance.getTitle();
        // Replaces "&" in the title with "-", keeping the XML body well-formed, as with the
        // escaped URLs above.
        if(title.contains("&")){
            xmlDatasUtil.setWorkflowname(title.replaceAll("&", "-"));//流程名称
        } else {
            xmlDatasUtil.setWorkflowname(title);//流程名称
        }
        if(bo_eu_oa_reson != null){
            xmlDatasUtil.setCreaterhrcode(bo_eu_oa_reson.getString("LOGINID"));//发起人HR编号
        } else {
            xmlDatasUtil.setCreaterhrcode(target);//发起人HR编号
        }
        xmlDatasUtil.setCreaterworkcode("");//发起人的WORKCODE
        HttpClientUtils httpClientUtil = new HttpClientUtils();
        // defaultIfEmpty falls back to the fixed service address when the property is null or
        // empty.
        String taskurl = org.apache.commons.lang3.StringUtils.defaultIfEmpty(SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "yiliUrl"), "http://10.105.1.59/services/yili");

        String s = httpClientUtil.SendPend(taskurl, xmlDatasUtil);
        //将代办发送信息存入数据库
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
        bo.set("OA_RESULT", s);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        bo.set("OA_DATE", sdf.format(new Date()));
        SDK.getBOAPI().createDataBO("BO_EU_OA_MOBILEURL", bo, UserContext.fromUID(taskInstance.getTarget()));
        System.out.println("发送待办===>"+processInstance.getTitle()+"===>状态码============》》》》》》》》》》》》》"+s);


        Document document = null;

        try {
            // A reply that is not XML is printed, and document stays null.
            document = DocumentHelper.parseText(s);
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        // A reply that is not XML skips this parsing; the retry record below is still written.
        if (document != null) {
            // Expects the reply shaped as Body, then InsertTodoCominfoResponse, then out.
            // element() returns null for a missing child, so any other shape ends in a
            // NullPointerException that leaves this method.
            Element rootElement = document.getRootElement();//获得根元素

            Element Body = rootElement.element("Body");//获取body元素
            Element InsertTodoCominfoResponse = Body.element("InsertTodoCominfoResponse");//获取InsertTodoCominfoResponse元素
            Element out = InsertTodoCominfoResponse.element("out");//获取out元素
            String text = out.getText();
            // The out element holds a second XML document as text, so it is parsed again. A
            // DocumentException here propagates, since the method declares it.
            document = DocumentHelper.parseText(text);
            rootElement = document.getRootElement();//获得根元素

            Element status = rootElement.element("result");//获取状态
            Element message = rootElement.element("message");//获取message元素

            String data = status.getData().toString();//获取result返回码
            String s1 = message.getData().toString();//获取message返回码
            // The result is only printed. The retry decision below uses the raw reply text
            // instead.
            if("success".equals(data)){
                System.out.println("发送待办成功===>"+processInstance.getTitle()+"===>"+taskInstance.getTarget()+"====>"+data+"===>"+s1);
            } else {
                System.out.println("发送待办失败===>"+processInstance.getTitle()+"===>"+taskInstance.getTarget()+"====>"+data+"===>"+s1);
            }
        }

        // The test is a substring search on the whole raw reply. A retry process under a fixed
        // definition is started only when no BO_EU_FAID_DATA row exists for this task id, so
        // repeated failures for one task create one retry record. That record has CHANGED "1" and
        // is titled with userno's user name.
        if(!s.contains("success")){
            BO bo_eu_faid_data = SDK.getBOAPI().query("BO_EU_FAID_DATA", true)
                    .addQuery("TASK_ID=", taskInstance.getId()).detail();
            if(bo_eu_faid_data == null){
                ProcessInstance processInstance2 = SDK.getProcessAPI().createProcessInstance("obj_ef1918ca1f9c46948f56bd5f77f4e646", "admin", UserContext.fromUID(userno).getUserName()+"失败更新待办");
                BO bo_faid = new BO();
                bo_faid.set("CHANGED","1");
                bo_faid.set("TASK_ID",taskInstance.getId());
                bo_faid.set("PROCESS_ID",processInstance.getId());
                UserContext userContext = UserContext.fromUID("admin");
                SDK.getBOAPI().create("BO_EU_FAID_DATA",bo_faid,processInstance2,userContext);
                SDK.getProcessAPI().start(processInstance2);
            }
        }

    }


}

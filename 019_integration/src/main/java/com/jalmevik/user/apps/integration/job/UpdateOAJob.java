/*
 * Pushes to-do messages for the history tasks of process instances of three fixed process
 * definitions. execute walks those instances and their history tasks and hands each task to
 * updatePending2. updatePending2 builds the message, posts it to the "taskurl" endpoint, stores
 * what was sent and the reply in BO_EU_OA_MOBILEURL, and starts a follow-up process when the reply
 * lacks "success". The stored columns use the same names that UpdateOADAIBANJob reads from
 * BO_EU_UPDATE_OA. getActionName picks the circulate or pending wording of the title.
 */
package com.jalmevik.user.apps.integration.job;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.integration.XmlDatasUtil;
import com.jalmevik.user.apps.integration.util.HttpClientUtils;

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

public class UpdateOAJob implements IJob {

    @Override
    public void execute(JobExecutionContext jobExecutionContext)
            throws JobExecutionException {

        // The first argument is a raw filter clause on PROCESSDEFID; the null second argument
        // means no bound value.
        List<ProcessInstance> list = SDK.getProcessAPI().query().addQuery("PROCESSDEFID IN ('obj_a228b4816a7b4f58a862b9612299948c','obj_5609e1d265dc4e7094c617f20be353dd',"
        		+ "'obj_fb1c7a54b98b412187388c8bab407362')",
        		null).list();

        for(ProcessInstance processInstance: list){

                // Every history task of the instance is pushed on every run, so repeated runs send
                // and store the same tasks again.
                List<HistoryTaskInstance> list_history = SDK.getHistoryTaskQueryAPI().processInstId(processInstance.getId()).list();

                for(HistoryTaskInstance historyTaskInstance : list_history){
                    try {
						// Exceptions are caught per task, so one failing task does not stop the
						// rest of the job run.
						updatePending2(historyTaskInstance, processInstance);
					} catch (RuntimeException e) {
						e.printStackTrace();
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
     * Scans all comments of the task's process and keeps the action name of the last one whose
     * task id matches, so if a task has two comments, the later one wins. It returns "" for a null
     * task, an empty process id or no matching comment.
     */
    private String getActionName(TaskInstance taskInstance){
    	if(null == taskInstance ){
    		return "";
    	}

    	String actionName ="";
        TaskCommentModel tcm = null;
		Iterator<TaskCommentModel> iterator = null;

        if(StringUtils.isNotEmpty(taskInstance.getProcessInstId())){
            iterator = ProcessAPIManager.getInstance().getComments(taskInstance.getProcessInstId()).iterator();
            while(iterator.hasNext()){
				tcm = iterator.next();
                if ( tcm.getTaskInstId().equals( taskInstance.getId() )){
					actionName = tcm.getActionName();
			    }
            }
        }
		return actionName;
    }

	/**
	 * The task must be non-null, because its target is read first. Exceptions from SendPend and
	 * from parsing the inner reply go up to execute, which prints them; in that case no row is
	 * stored and no failure record is made for this task.
	 */
	public void updatePending2(TaskInstance taskInstance, ProcessInstance pec) throws IOException, SOAPException, DocumentException {

		// Tasks assigned to "admin" are skipped entirely: nothing is sent or stored for them.
		if("admin".equals(taskInstance.getTarget())){
			return;
		}

		XmlDatasUtil xmlDatasUtil=new XmlDatasUtil();
		xmlDatasUtil.setExternal_system_ID("LCZD");
		xmlDatasUtil.setOther_system_to_do_ID(taskInstance.getId());
		if (pec != null){
			String actionName = getActionName(taskInstance);

			// Only the action "传阅" picks the circulate wording; any other action, including "",
			// gets the pending wording.
			if (actionName.equals("传阅")){
				// The title comes from the BO_ACT_COE_PUBLISH row bound to the instance with a
				// non-null PROCESS_TITLE, else from the instance title. "&" is swapped for "-"
				// (for example, "A&B" becomes "A-B"), so the title carries no raw ampersand into
				// the XML.
				BO bo_act_coe_publish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", pec.getId()).addQuery("PROCESS_TITLE is not null", null).detail();
				if (bo_act_coe_publish != null){
					String title = bo_act_coe_publish.getString("PROCESS_TITLE");
					if (title.contains("&")){
						xmlDatasUtil.setProcess_title(" 您有一条传阅流程【" + title.replace("&", "-") + "】,点击进行处理");
					} else {
						xmlDatasUtil.setProcess_title(" 您有一条传阅流程【" + title + "】,点击进行处理");
					}
				} else {
					xmlDatasUtil.setProcess_title(" 您有一条传阅流程【" + pec.getTitle() + "】,点击进行处理");
				}
			} else {
				BO bo_act_coe_publish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", pec.getId()).addQuery("PROCESS_TITLE is not null", null).detail();
				if (bo_act_coe_publish != null){
					String title = bo_act_coe_publish.getString("PROCESS_TITLE");
					if (title.contains("&")){
						xmlDatasUtil.setProcess_title(" 您有一条待办流程【" + title.replace("&", "-") + "】,点击进行处理");
					} else {
						xmlDatasUtil.setProcess_title(" 您有一条待办流程【" + title + "】,点击进行处理");
					}
				} else {
					xmlDatasUtil.setProcess_title(" 您有一条待办流程【" + pec.getTitle() + "】,点击进行处理");
				}
			}
		}else{
			// Without a process instance, a fixed text about a cancelled release is used.
			xmlDatasUtil.setProcess_title(" 您有一条发布流程被作废,点击进行处理");
		}

		String url = SDK.getPortalAPI().getPortalUrl();
		if ((url).equals("http://10.114.11.135:8088/portal")){
			url = "https://bpm.company.example:8088/portal/";
		}

		// With an instance, the links open the task form with openState set to the task state;
		// without one, they open the tracking view of the task's process. "&amp;" is already
		// escaped here because the links go straight into XML.
		if (pec != null){
			// The links are built already XML-escaped with "&amp;", unlike UpdateOADAIBANJob,
			// which escapes the stored values itself.
			xmlDatasUtil.setPcurl("https://bpm.company.example:8088/portal/r/or?cmd=com.yili_form_page_open&amp;oauthName=oauthLogin&amp;processInstId="+pec.getId()+"&amp;taskInstId="+taskInstance.getId()+"&amp;openState="+taskInstance.getState());
			xmlDatasUtil.setMobileurl("https://bpm.company.example:8088/portal/r/or?cmd=com.yili_form_page_open&amp;corpid=YOUR_CORP_ID&amp;appAgentId=YOUR_AGENT_ID&amp;oauthName=wechat&amp;processInstId="+pec.getId()+"&amp;taskInstId="+taskInstance.getId()+"&amp;openState="+taskInstance.getState());
		} else {
			xmlDatasUtil.setPcurl("https://bpm.company.example:8088/portal/r/or?cmd=CLIENT_BPM_FORM_TRACK_OPEN&amp;oauthName=oauthLogin&amp;processInstId="+taskInstance.getProcessInstId()+"&amp;sourceApp=prm");
			xmlDatasUtil.setMobileurl("https://bpm.company.example:8088/portal/r/or?cmd=CLIENT_BPM_FORM_TRACK_OPEN&amp;corpid=YOUR_CORP_ID&amp;appAgentId=YOUR_AGENT_ID&amp;oauthName=wechat&amp;processInstId="+taskInstance.getProcessInstId()+"&amp;sourceApp=prm");
		}

		String target = taskInstance.getTarget();
		// The login account is looked up by matching WORKCODE to the task target. With no matching
		// row, the login account and the creator HR code are not set.
		BO bo_eu_oa_reson= SDK.getBOAPI().query("BO_EU_OA_RESON", true).addQuery("WORKCODE=", target).detail();
		if (bo_eu_oa_reson!=null) {
			xmlDatasUtil.setTo_do_login_account(bo_eu_oa_reson.getString("LOGINID"));
		}
		// Each timestamp is formatted as "yyyy-MM-dd HH:mm:ss" and split at the first space. The
		// date part is the text before the space. The time part starts at the space, so it keeps a
		// leading space, as in " 09:30:00".
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (taskInstance.getBeginTime()!=null) {
			String getBeginTimeStr = df.format(taskInstance.getBeginTime());
			String timeString = getBeginTimeStr.substring(getBeginTimeStr.indexOf(" "), getBeginTimeStr.length());
			xmlDatasUtil.setTo_do_creation_time(timeString);

			// Completion time and done date are taken from the same begin time as the creation
			// fields, so they always match them.
			xmlDatasUtil.setTo_do_completion_time(df.format(taskInstance.getBeginTime()).substring(df.format(taskInstance.getBeginTime()).indexOf(" "), df.format(taskInstance.getBeginTime()).length()));

			xmlDatasUtil.setCreatedate(getBeginTimeStr.substring(0, getBeginTimeStr.indexOf(" ")));
			xmlDatasUtil.setDonedate(df.format(taskInstance.getBeginTime()).substring(0, df.format(taskInstance.getBeginTime()).indexOf(" ")));
		}else {
			String doTimeStr = df.format(new Date());
			String timeString = doTimeStr.substring(doTimeStr.indexOf(" "),doTimeStr.length());
			xmlDatasUtil.setTo_do_creation_time(timeString);
			xmlDatasUtil.setTo_do_completion_time(df.format(new Date()).substring(df.format(new Date()).indexOf(" "),df.format(new Date()).length()));
			xmlDatasUtil.setCreatedate(doTimeStr.substring(0, doTimeStr.indexOf(" ")));
			xmlDatasUtil.setDonedate(df.format(new Date()).substring(0, df.format(new Date()).indexOf(" ")));
		}

		xmlDatasUtil.setTo_do_status("1");
		xmlDatasUtil.setViewtype("-2");
		xmlDatasUtil.setCurrentnodetype("1");
		xmlDatasUtil.setTo_do_official_type("0");

		//receive_date,receive_time
		String der = "";
		// Receive date and time come from the read time, or from now if the task was never read.
		if (taskInstance.getReadTime()==null) {
			der = df.format(new Date());
		}else {
			der=df.format(taskInstance.getReadTime());
		}
		xmlDatasUtil.setReceivedate(der.substring(0, der.indexOf(" ")));
		xmlDatasUtil.setReceivetime(der.substring(der.indexOf(" "), der.length()));
		xmlDatasUtil.setCurrentnodetype("1");//待办是1
		if (pec!=null) {
			String pec_id = pec.getId();//流程实例id
			xmlDatasUtil.setRequestcode(pec_id);//请求id
			String currentnodename="";//当前节点名

			// The node name is resolved from the instance's process definition and the task's
			// activity definition id.
			currentnodename=SDK.getRepositoryAPI().getProcessNode( pec.getProcessDefId(), taskInstance.getActivityDefId() ).getName();
			xmlDatasUtil.setCurrentnodename(currentnodename);
			String appId  = pec.getAppId();
			// Calls the processNodeInfoASLP of the instance's app, passing the instance id and a
			// session id registered without a password for the instance creator.
			String aslpName = "aslp://com.evvalio.apps.processtrends/processNodeInfoASLP";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("processInstId", pec.getId());
			String sid;

			if (pec!=null) {
				sid = new SSOUtil().registerClientSessionNoPassword(pec.getCreateUser(), "cn", "localhost", "pc");
				params.put("sid", sid);
			}else {
				sid = new SSOUtil().registerClientSessionNoPassword(taskInstance.getTarget(), "cn", "127.0.0.1", "pc");
				params.put("sid", sid);
			}

			AppAPI appAPI = SDK.getAppAPI();
			ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(appId), aslpName, params);
			String nooperator = "";
			String nohrcode = "";
			// If the call fails, nooperator stays "". On success, every "executor" in
			// processBudgetModelList is appended with a trailing space, so two executors A and B
			// give "A B ".
			if(ro.isOk()){
				Object data = ro.getData();
				String aidexpensedetails = data.toString();
				JSONObject json = JSONObject.parseObject(aidexpensedetails);
				JSONArray array = JSONArray.parseArray(json.getString("processBudgetModelList"));
				if (!array.isEmpty()){
					for (int i = 0; i < array.size(); i++) {
						String nduser = array.getJSONObject(i).getString("executor");//审批人
						String nohrcode2= array.getJSONObject(i).getString("userid2");//审批人工号
						nooperator += nduser+" ";
						nohrcode += nohrcode2+" ";
					}
				}
			}
			xmlDatasUtil.setNooperator(nooperator);
		}else {
			xmlDatasUtil.setRequestcode("");
		}
		xmlDatasUtil.setWorkcode("");
		// The workflow name is always the fixed text "流程发布".
		xmlDatasUtil.setWorkflowname("流程发布");
		if (bo_eu_oa_reson!=null) {
			xmlDatasUtil.setCreaterhrcode(bo_eu_oa_reson.getString("LOGINID"));
		}
		xmlDatasUtil.setCreaterworkcode("");


		HttpClientUtils httpClientUtil = new HttpClientUtils();
		String taskurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "taskurl");
		// The reply text s is both stored and checked below.
		String s = httpClientUtil.SendPend(taskurl, xmlDatasUtil);
		//保存数据
		BO bo=new BO();
		bo.set("OUTSYSID", xmlDatasUtil.getExternal_system_ID());
		bo.set("TODOID", xmlDatasUtil.getOther_system_to_do_ID());
		bo.set("CONTENT", xmlDatasUtil.getProcess_title());
		bo.set("PCURL", xmlDatasUtil.getPcurl());
		bo.set("MOBILEURL", xmlDatasUtil.getMobileurl());
		bo.set("HRCODE", xmlDatasUtil.getTo_do_login_account());//审批人code
		bo.set("STATUS", xmlDatasUtil.getTo_do_status());//审批状态
		bo.set("WFTYPE", xmlDatasUtil.getTo_do_official_type());
		bo.set("VIEWTYPE", xmlDatasUtil.getViewtype());
		bo.set("CREATEDATES", xmlDatasUtil.getCreatedate());
		bo.set("NEWCREATETIME", xmlDatasUtil.getTo_do_creation_time());
		bo.set("DONEDATE", xmlDatasUtil.getDonedate());
		bo.set("NEWDONETIME", xmlDatasUtil.getTo_do_completion_time());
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
		bo.set("OA_DATE",sdf.format(new Date()));//代办推送的时间
		// The row is created under the task target's user context, or under "admin" when the
		// target is empty.
		if(taskInstance!=null&&StringUtils.isNotEmpty(taskInstance.getTarget())){
			SDK.getBOAPI().createDataBO("BO_EU_OA_MOBILEURL", bo, UserContext.fromUID(taskInstance.getTarget()));
		}else {
			SDK.getBOAPI().createDataBO("BO_EU_OA_MOBILEURL", bo, UserContext.fromUID("admin"));
		}
		//解析返回状态信息

		System.out.println("更新待办===>"+pec.getTitle()+"===>状态码============》》》》》》》》》》》"+s);
		Document document=null;
		try {
			// A parse failure leaves document null, and the reply is then not read further.
			document = DocumentHelper.parseText(s);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		if (document != null) {
		//获取根节点元素对象
		Element root = document.getRootElement();
		Element resultelement = root.element("Body").element("InsertTodoCominfoResponse")
				.element("out");

		String results = resultelement.getText();
		//解析返回状态信息
		document = DocumentHelper.parseText(results);
		//获取根节点元素对象
		Element root2 = document.getRootElement();
		Element resultelement2 = root2.element("result");
		Element statuselement2 = root2.element("message");
		String result = resultelement2.getData().toString();
		String status = statuselement2.getData().toString();
		if(!result.equals("success")) {
			System.out.println("更新待办失败===>"+pec.getTitle()+"===>"+taskInstance.getTarget()+
					"====>"+result+"===>"+status);
		}
		}

		// Failure is judged by whether the raw reply contains "success" anywhere, separately from
		// the parsed result above.
		if(!s.contains("success"))
		{
			BO bo_eu_faid_data = SDK.getBOAPI().query("BO_EU_FAID_DATA").addQuery("TASK_ID=",taskInstance.getId()).detail();
			// At most one failure record is made per task id; if one already exists, nothing more
			// happens.
			if (bo_eu_faid_data==null) {
				// The follow-up process is created as "admin" from a fixed definition. Its data
				// row (CHANGED "2", TASK_ID and, with an instance, PROCESS_ID) is bound to it
				// before start, so the row exists when the process begins.
				ProcessInstance processInstance = SDK.getProcessAPI().createProcessInstance("obj_ef1918ca1f9c46948f56bd5f77f4e646", "admin", "admin失败更新待办");
				BO bo2=new BO();
				bo2.set("CHANGED", "2");
				bo2.set("TASK_ID", taskInstance.getId());
				if (pec!=null) {
					bo2.set("PROCESS_ID", pec.getId());
				}
				UserContext uc = UserContext.fromUID("admin");
				SDK.getBOAPI().create("BO_EU_FAID_DATA", bo2, processInstance, uc);

				SDK.getProcessAPI().start(processInstance);
			}

		}

	}


}

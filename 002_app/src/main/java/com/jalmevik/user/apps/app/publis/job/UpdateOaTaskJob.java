/*
 * Re-sends to-do entries to an external OA system for the historical tasks of one fixed process
 * definition whose process instance has ended, and records each push. execute lists those history
 * tasks, checks each instance's control state and hands matching tasks to updatePending2. That
 * method fills an XmlDatasUtil with title, links, recipient, dates and current-node data, posts it
 * through HttpClientUtils.SendPend to the "taskurl" property of the integration app, and saves a
 * copy plus the response in BO_EU_OA_MOBILEURL. When the response lacks "success", it starts one
 * failure-handling process per task id. readOa passes a task id to the same configured URL.
 */
package com.jalmevik.user.apps.app.publis.job;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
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
import com.jalmevik.user.apps.app.util.HttpClientUtils;
import com.jalmevik.user.apps.app20250109170254.utils.XmlDatasUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.soap.SOAPException;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentException;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 刷新指定流程的历史任务，将已结束流程的任务重新下发到oa待办，并记录到BO_EU_OA_MOBILEURL中
 */
public class UpdateOaTaskJob implements IJob{

	@Override
	public void execute(JobExecutionContext arg0) throws JobExecutionException {
		// Counts attempted tasks; it is incremented before any work, so tasks that throw are
		// counted too.
		int count = 0;
		long st = System.currentTimeMillis();
		//查询该流程定义下的所有历史任务
		List<HistoryTaskInstance> historyTaskInstances = SDK.getHistoryTaskQueryAPI().processDefId("obj_fb1c7a54b98b412187388c8bab407362").list();
		// Each task runs in its own try block, so one failing task is logged by title and the loop
		// carries on with the rest.
		for (HistoryTaskInstance historyTaskInstance : historyTaskInstances) {
			try {
				count++;
				System.err.println("批量刷新流程任务共"+historyTaskInstances.size()+"条===>当前第："+count+"条");
				String processInstId= historyTaskInstance.getProcessInstId();
				ProcessInstance instance= SDK.getProcessAPI().getInstanceById(processInstId);
				String ending="end";
				// Only tasks whose instance control state is exactly "end" are re-sent; calling
				// equals on the literal keeps a null state from throwing.
				if(ending.equals(instance.getControlState())){
					String update = updatePending2(historyTaskInstance);
					System.err.println("批量刷新流程"+ historyTaskInstance.getTitle()+"===>"+update);
				}
			
		} catch (Exception e) {
			// Only the title is printed, so the cause of the exception is not kept.
			System.err.println("批量刷新流程任务异常"+ historyTaskInstance.getTitle());
		}
		}
		long ed = System.currentTimeMillis();
		// Integer division truncates, e.g. 2500 ms is reported as 2 seconds.
		System.err.println("刷新流程的历史任务完成=====>本次处理数据："+count+"条，用时："+(ed-st)/1000+"秒");
		
	}
	/**
	 * Returns "" when the task is skipped, otherwise the raw OA response; execute passes
	 * HistoryTaskInstance objects, which the signature accepts as TaskInstance.
	 */
	public String updatePending2( TaskInstance taskInstance) throws IOException, SOAPException, DocumentException {
		// Null tasks, tasks assigned to "admin" and tasks still in control state "active" produce
		// no push and no record.
		if(taskInstance==null||"admin".equals(taskInstance.getTarget())||"active".equals(taskInstance.getControlState())){
			return "";
		}
		XmlDatasUtil xmlDatasUtil = new XmlDatasUtil();
		String processInstId= taskInstance.getProcessInstId();
		ProcessInstance instance= SDK.getProcessAPI().getInstanceById(processInstId);
		if(instance==null){
			return "";
		}
		xmlDatasUtil.setExternal_system_ID("LCZD");		//被调用系统号
		xmlDatasUtil.setOther_system_to_do_ID(taskInstance.getId());
		//查询表单数据中具体的titile
		BO boActCoePublish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", instance.getId()).detail();
		// The title prefers PROCESS_TITLE from the BO_ACT_COE_PUBLISH row bound to this instance
		// and falls back to the instance title.
		if(boActCoePublish!=null){
			xmlDatasUtil.setProcess_title(" 您有一条待办流程【"+boActCoePublish.getString("PROCESS_TITLE")+"】,点击进行处理");
		}else{
			xmlDatasUtil.setProcess_title(" 您有一条待办流程【"+instance.getTitle()+"】,点击进行处理");
		}
		
		String baseurl = SDK.getPortalAPI().getPortalUrl();
		if(baseurl.equals("http://10.114.11.135:8088/portal")){
			baseurl="https://bpm.portal.example:8088/portal/";
		}
	// Query separators are written as the escaped entity "&amp;", and openState carries the task
	// state, so the link opens this exact task.
	String portalPcUrl = "https://bpm.portal.example:8088/portal/r/or?cmd=com.yili_form_page_open&amp;oauthName=oauthLogin&amp;processInstId="+
	instance.getId()+
	"&amp;taskInstId="+taskInstance.getId()+"&amp;openState="+taskInstance.getState();
	    xmlDatasUtil.setPcurl(portalPcUrl); //电脑端登录地址
	
	// Uses the same process, task and state parameters as the PC link but with the wechat
	// oauthName and extra corpid and appAgentId parameters.
	String mobileUrl = "https://bpm.portal.example:8088/portal/r/or?cmd=com.yili_form_page_open"+
			"&amp;corpid=YOUR_CORP_ID"+
			"&amp;appAgentId=YOUR_AGENT_ID"+
			"&amp;oauthName=wechat&amp;"+
			"processInstId="+instance.getId()+
			"&amp;taskInstId="+taskInstance.getId()+
			"&amp;openState="+taskInstance.getState();
		xmlDatasUtil.setMobileurl(mobileUrl);//微信地址
	
	
		// The task target is used as the WORKCODE key; if BO_EU_OA_RESON has no row, the login
		// account and creator code stay unset.
		String workCode = taskInstance.getTarget();
		BO bo = SDK.getBOAPI().query("BO_EU_OA_RESON", true).addQuery("WORKCODE=", workCode).detail();
		if(bo!=null){
			 xmlDatasUtil.setTo_do_login_account(bo.getString("LOGINID")); //待办人员hr编码
		}
		// Every date or time below is split from one "yyyy-MM-dd HH:mm:ss" string at the space:
		// the date is the part before it, and the time starts at it, so " 09:05:30" keeps its
		// leading space.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if(taskInstance.getBeginTime()!=null){
			// Creation and completion both take the task begin time, so they are always equal.
			xmlDatasUtil.setTo_do_creation_time(df.format(taskInstance.getBeginTime()).substring(df.format(taskInstance.getBeginTime()).indexOf(" "),df.format(taskInstance.getBeginTime()).length())); //待办创建时间 格式： 00：00：00
			xmlDatasUtil.setTo_do_completion_time(df.format(taskInstance.getBeginTime()).substring(df.format(taskInstance.getBeginTime()).indexOf(" "),df.format(taskInstance.getBeginTime()).length())); //待办完成时间 格式： 00：00：00
			xmlDatasUtil.setCreatedate(df.format(taskInstance.getBeginTime()).substring(0,df.format(taskInstance.getBeginTime()).indexOf(" "))); //创建日期 格式为yyyy-mm-dd
			xmlDatasUtil.setDonedate(df.format(taskInstance.getBeginTime()).substring(0,df.format(taskInstance.getBeginTime()).indexOf(" ")));
		}else {//为空时
			// Without a begin time, the current time is used for all four fields.
			xmlDatasUtil.setTo_do_creation_time(df.format( new Date()).substring(df.format(new Date()).indexOf(" "),df.format( new Date()).length())); //待办创建时间 格式： 00：00：00
			xmlDatasUtil.setTo_do_completion_time(df.format(new Date()).substring(df.format(new Date()).indexOf(" "),df.format(new Date()).length())); //待办完成时间 格式： 00：00：00
			xmlDatasUtil.setCreatedate(df.format(new Date()).substring(0,df.format(new Date()).indexOf(" "))); //创建日期 格式为yyyy-mm-dd
			xmlDatasUtil.setDonedate(df.format(new Date()).substring(0,df.format(new Date()).indexOf(" ")));
		}
		xmlDatasUtil.setTo_do_status("1");	//待办当前状态
		xmlDatasUtil.setTo_do_official_type("1");  //待办类型
		xmlDatasUtil.setViewtype("-2");  //是否看待待办事项
		//查看时间为空时取当前时间，否则为真实读取时间
	    String readdate ="";
		// Without a read time, the receive date and time fall back to now.
		if(taskInstance.getReadTime()==null){
			readdate =df.format(new Date());
		}else{
			readdate =df.format(taskInstance.getReadTime());
		}
        xmlDatasUtil.setReceivedate(readdate.substring(0,readdate.indexOf(" ")));//接收日期
        xmlDatasUtil.setReceivetime(readdate.substring(readdate.indexOf(" "),readdate.length()));//接收时间
		xmlDatasUtil.setCurrentnodetype("1"); //待办当前节点（最新一个节点）	
		//获取到最新节点的id
		String activityDefId = taskInstance.getActivityDefId();
		if(instance!=null){
			xmlDatasUtil.setRequestcode(instance.getId()); //当前流程实例编号
			// The node name is looked up from the process definition by the task's activity id, so
			// a missing node would throw here.
			xmlDatasUtil.setCurrentnodename(SDK.getRepositoryAPI().getProcessNode(instance.getProcessDefId(),activityDefId).getName()); //当前流程节点名称
	
		//调用流程节点多人待办应用拿到责任人
			//1.appid
			String appid = instance.getAppId();
			//2.当前action
			String action="aslp://com.evvalio.apps.processtrends/processNodeInfoASLP";
			// The parameters for the processNodeInfoASLP call are the instance id and a session
			// id.
			Map<String, Object> m=new HashMap<String,Object>();
			m.put("processInstId", instance.getId());//实例id
			//为任务处理人生成会话sid
			 SSOUtil sso=new SSOUtil();
			 // A session is registered for the task target without a password, so the ASLP call
			 // runs as that user.
			 String sid = sso.registerClientSessionNoPassword(taskInstance.getTarget(), "cn", "127.0.0.1", "pc");
			m.put("sid", sid); //唯一标识
			//发送请求
			AppAPI appAPI = SDK.getAppAPI();
	        ResponseObject res=appAPI.callASLP(appAPI.getAppContext(appid), action, m);
	        String orgUserName="";
	        String orgUserCode="";
	        //判断责任人是否为空
	        if(res.isOk()){
	       	   String data=res.getData().toString();
	       	   JSONObject parseObject = JSONObject.parseObject(data);
	       	   //根据返回的参数拿到责任人
	       	   JSONArray processBudgetModelList = JSONArray.parseArray(parseObject.getString("processBudgetModelList"));
	       	   // Each entry appends its executor and userid2 followed by a space, e.g. executors
	       	   // "A" and "B" give "A B ".
	       	   if(!processBudgetModelList.isEmpty()){
	       		   for(int i=0;i<processBudgetModelList.size();i++){
	       			   String executor = processBudgetModelList.getJSONObject(i).getString("executor");
	       			   String userid2 = processBudgetModelList.getJSONObject(i).getString("userid2");
		       		    orgUserName+=executor+" ";
		       		    orgUserCode+=userid2+" ";
	       		   }
	       	   }
	       	   
	         }
			xmlDatasUtil.setNooperator(orgUserName); //当前节点操作人名称。 

		}
			// The work code is sent empty, while the creator HR code reuses the recipient's
			// LOGINID.
			xmlDatasUtil.setWorkcode(""); //workcode留空
			// The process definition name becomes the workflow name.
			ProcessDefinition processDefinition = SDK.getRepositoryAPI().getProcessDefinition(instance.getProcessDefId());
		    String processname = processDefinition.getName();
		    xmlDatasUtil.setWorkflowname(processname);//流程名称
		    if(bo!=null){
		    	xmlDatasUtil.setCreaterhrcode(bo.getString("LOGINID"));//流程发起者
		    }
			xmlDatasUtil.setCreaterworkcode("");//流程发起者
			
			HttpClientUtils httpClientUtil = new HttpClientUtils();
			String url = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "taskurl");
	        // The returned string is used both as the method result and as the success test below.
	        String SendPend = httpClientUtil.SendPend(url, xmlDatasUtil);
	        //存数据库用于调用返回oa
	        BO bo2 = new BO();
	        bo2.set("OUTSYSID", xmlDatasUtil.getExternal_system_ID());
	        bo2.set("TODOID", xmlDatasUtil.getOther_system_to_do_ID());
	        bo2.set("CONTENT", xmlDatasUtil.getProcess_title());
	        bo2.set("PCURL", xmlDatasUtil.getPcurl());
	        bo2.set("MOBILEURL", xmlDatasUtil.getMobileurl());
	        bo2.set("HRCODE", xmlDatasUtil.getTo_do_login_account());
	        bo2.set("STATUS", xmlDatasUtil.getTo_do_status());
	        bo2.set("WFTYPE", xmlDatasUtil.getTo_do_official_type());
	        bo2.set("VIEWTYPE", xmlDatasUtil.getViewtype());
	        bo2.set("CREATEDATES", xmlDatasUtil.getCreatedate());
	        bo2.set("NEWCREATETIME", xmlDatasUtil.getTo_do_creation_time());
	        bo2.set("DONEDATE", xmlDatasUtil.getDonedate());
	        bo2.set("NEWDONETIME", xmlDatasUtil.getTo_do_completion_time());
	        bo2.set("RECEIVEDATE", xmlDatasUtil.getReceivedate());
	        bo2.set("RECEIVETIME", xmlDatasUtil.getReceivetime());
	        bo2.set("CURRENTNODETYPE", xmlDatasUtil.getCurrentnodetype());
	        bo2.set("REQUESTCODE", xmlDatasUtil.getRequestcode());
	        bo2.set("CURRENTNODENAME", xmlDatasUtil.getCurrentnodename());
	        bo2.set("NOOPERATOR", xmlDatasUtil.getNooperator());
	        bo2.set("CREATERHRCODE", xmlDatasUtil.getCreaterhrcode());
	        bo2.set("WORKFLOWNAME", xmlDatasUtil.getWorkflowname());
	        bo2.set("OA_RESULT", SendPend);
	        SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        bo2.set("OA_DATE", dfs.format( new Date()));
	        // The row is created as the task's target user, or as admin when the target is empty.
	        if(taskInstance!=null&& StringUtils.isNotEmpty(taskInstance.getTarget())){
				SDK.getBOAPI().createDataBO("BO_EU_OA_MOBILEURL", bo2,UserContext.fromUID(taskInstance.getTarget()));
			}else{
				SDK.getBOAPI().createDataBO("BO_EU_OA_MOBILEURL", bo2,UserContext.fromUID("admin"));
			}
	        
          
	        // Any response without the substring "success" counts as a failure.
	        if(!SendPend.contains("success")){
	        	    // The lookup on TASK_ID ensures each task gets at most one failure process,
	        	    // however often this job runs.
	        	    BO bo3 = SDK.getBOAPI().query("BO_EU_FAID_DATA").addQuery("TASK_ID=", taskInstance.getId()).detail();
	        	    if(bo3==null){
	        	    	// A new process of a fixed definition is created as admin, and a
	        	    	// BO_EU_FAID_DATA row with CHANGED "2" and the task and process ids is
	        	    	// bound to it before it is started.
	        	    	ProcessInstance snapshotInstance = SDK.getProcessAPI().createProcessInstance("obj_ef1918ca1f9c46948f56bd5f77f4e646", "admin", "admin失败更新待办");
	 	        	    BO faidData = new BO();
	 	        	    faidData.set("CHANGED", "2");
	 	        	    faidData.set("TASK_ID", taskInstance.getId());
	 	        	    if(instance!=null){
	 	        	    	 faidData.set("PROCESS_ID", instance.getId());
	 	        	    }
	 	        	    UserContext uc = UserContext.fromUID("admin");
	 	        	    SDK.getBOAPI().create("BO_EU_FAID_DATA", faidData, snapshotInstance,uc);
	 	        	    SDK.getProcessAPI().start(snapshotInstance);
	        	    }
    	        	   	
	        }
		return SendPend;
	
}
	
/**
 * Reads the same "taskurl" property as updatePending2 and leaves all handling of the task id to
 * HttpClientUtils.readOa.
 */
public void readOa(String taskId) throws Exception{
	HttpClientUtils httpClientUtil = new HttpClientUtils();
	String url = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "taskurl");
	httpClientUtil.readOa(url, taskId);
	
}


	

}

/*
 * Sends workflow tasks to an external OA system as pending items, and later updates those items as
 * done or archived. Each public path builds an XmlDatasUtil request from the task, its process
 * instance, a publish-form record and a user-to-OA-account table. It posts the request through
 * HttpClientUtils.SendPend to the "taskurl" app property and saves the request and response in
 * BO_EU_OA_MOBILEURL. It then parses the SOAP-style reply, and if the raw reply lacks "success" it
 * starts one handling process per task id. When the task's comment action closes the flow,
 * updatePending archives every history task of the process through updatePending2.
 */
package com.jalmevik.user.apps.integration.oa;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.exception.BPMNError;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.NotificationAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.integration.XmlDatasUtil;
import com.jalmevik.user.apps.integration.util.HttpClientUtils;
import com.jalmevik.user.apps.integrates.oa.OaMessage;
import com.jalmevik.user.apps.integrates.oa.OaPendComponentLose;
import com.jalmevik.user.apps.integrates.oa.OaPending;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.soap.SOAPException;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * All instance fields are filled from the integration app's properties when an instance is
 * constructed. split is called directly on the GO_BACK and TERMINATION values, so both properties
 * must be set before this class is created.
 */
public class OaPendComponent{
	private static Logger logger = LoggerFactory.getLogger(OaPendComponent.class);
	
	/**
	 * 发送待办消息推送任务对象
	 *
	 */
	private static class PostPendTask implements Runnable {
		/**
		 * Operation code: 0 maps to method sendPending, 1 to sendMsg and 2 to updatePending. Any
		 * other value makes run throw BPMNError before the parameters are serialized.
		 */
		int type;
		String url;
		String taskId;
		/**
		 * Only an OaPending or an OaMessage fills the paramId and receiver keys. Any other object
		 * still gets serialized to JSON for the params key, but those two keys stay absent.
		 */
		Object content;
		/**
		 * Stores the arguments unchanged. The task id is looked up again in run, so it must name a
		 * task instance that the platform task API can find.
		 */
		public PostPendTask(String taskId, int type, String url, Object content) {
			this.type=type;
			this.url=url;
			this.taskId=taskId;
			this.content=content;
		}
		/**
		 * Builds a map that describes one call: time, call count, method name, JSON parameters and
		 * HTTP status. On the failure path, codes 0 and 2 hand the task to
		 * OaPendComponentLose.careateProcess, while code 1 is only logged.
		 */
		@Override
		public void run() {
			HttpClientUtils httpClientUtil = new HttpClientUtils();
			Map<String,Object> map = new HashMap<String,Object>();
			// The creation time is taken when run executes, not when the task object is
			// constructed.
			map.put("createTime",new Timestamp(new Date().getTime()));
			// The call count starts at 1 for this attempt.
			map.put("calledCount",1);//调用次数
			if(content instanceof OaPending){
				OaPending pend = (OaPending)content;
				map.put("paramId",pend.getTaskId());
				map.put("receiver",pend.getNoneBindingReceiver());
			}else if(content instanceof OaMessage){
				OaMessage msg = (OaMessage)content;
				map.put("paramId",msg.getThirdpartyMessageId());
				map.put("receiver", msg.getNoneBindingReceiver());
			}
			// ty is only a label for the success log line; it does not affect the request.
			String ty = "";
			if(type==0){
				ty="推送";
				map.put("method","sendPending");//接口方法名称
			}else if(type==1){
				ty="消息";
				map.put("method","sendMsg");//接口方法名称
			}else if(type==2){
				ty="更新";
				map.put("method","updatePending");//接口方法名称
			}else{
				throw new BPMNError("类型未定义！");
			}
			// The whole content object is serialized with fastjson, so every property it exposes
			// ends up in the params value.
			String params = JSONObject.toJSONString(content);
			map.put("params",params);//参数
			if(params.contains("subState")){
				
			}
			// The status is compared with HttpURLConnection.HTTP_OK (200). With the value 1 set
			// here, the comparison is not equal and the failure branch is taken.
			int httpStatus = 1;
			if(httpStatus!=HttpURLConnection.HTTP_OK){
				//推送和更新失败时发起异常处理流程
				if (type==0 || type==2) {
					OaPendComponentLose opl=new OaPendComponentLose();
					// The assignee passed to careateProcess is the current target of the task,
					// looked up by taskId. A positive return count is what triggers the log lines
					// below; zero or a negative count logs nothing.
					int careateProcess=opl.careateProcess(type, taskId, SDK.getTaskAPI().getInstanceById(taskId).getTarget());
					if(careateProcess>0){
						if (type==0) {
							logger.info("调用OA推送接口===>type："+type+"taskId: "+taskId+"，url："+url+"，失败！","已发起手动推送待办流程！");
							
						}else if(type==2){
							logger.info("调用OA更新接口===>type："+type+"taskId: "+taskId+"，url："+url+"，失败！","已发起手动更新待办流程！");
							
						}
					}
					
				}else{
					//针对消息的处理
					logger.info("调用OA待办消息接口===>type："+type+"，url："+url+"，失败！taskId： "+taskId);
				}
			}else{
				logger.info("调用OA待办"+ty+"接口===>taskId： "+taskId +"返回结果：");
			}
			map.put("httpStatus",httpStatus);
		}
		
	}
	
	private NotificationAPI notificationAPI = SDK.getNotificationAPI();
	private String uri = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration","uri");
	private String userName = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "restUserName");
	private String password = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "restUserPwd");
	/**
	 * split takes a regular expression, so the pipe must be escaped. For a value "A|B" the array
	 * is {"A","B"}. These arrays hold action names that count as archiving actions in
	 * updatePending.
	 */
	private String[] GO_BACK=SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "GO_BACK").split("\\|");
	private String[] TERMINATION=SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "TERMINATION").split("\\|");

	/**
	 * 推送待办到OA
	 */
	public void sendOaPending(TaskInstance taskInstance,ProcessExecutionContext pec) throws IOException, DocumentException {
		// admin 的任务不推送
		if("admin".equals(taskInstance.getTarget())){
			// Tasks assigned to the user id admin produce no OA item, no log row and no failure
			// process.
			return;
		}
		// The request is filled field by field, sent once, and the same filled object is then
		// copied into the log row. Any field that is set only on some branches keeps whatever
		// default XmlDatasUtil gives it.
		XmlDatasUtil xmlDatasUtil = new XmlDatasUtil();
		xmlDatasUtil.setExternal_system_ID("LCZD");// 外部系统标识
		// The task instance id is the OA to-do id. updatePending and updatePending2 send the same
		// id to turn this item into a done item, and it is also the TASK_ID key of the failure
		// table.
		xmlDatasUtil.setOther_system_to_do_ID(taskInstance.getId());// 表示流程任务实例
		// Looks up the publish-form row whose BINDID is this process instance and whose
		// PROCESS_TITLE is set. A null result is handled below by falling back to the instance
		// title.
		BO bo_act_coe_publish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH",true)
				.addQuery("BINDID=", pec.getProcessInstance().getId())
				.addQuery("PROCESS_TITLE is not null", null).detail();
		// The wording depends on the parent task id. Any value other than the constant compared
		// here gets the pending wording, preferring the publish row's title. The constant itself
		// gets the draft-saved wording with the instance title. getParentTaskInstId must not be
		// null, because equals is called on it.
		if (!pec.getProcessInstance().getParentTaskInstId().equals("00000000-0000-0000-0000-000000000000")) {
			if (bo_act_coe_publish != null) {
				String title = bo_act_coe_publish.getString("PROCESS_TITLE");
				// Every "&" in a title is replaced with "-" before it goes into the request, and
				// the URLs below already use "&amp;" for the same reason. A raw "&" would break
				// the XML sent to OA.
				if(title.contains("&")){
					xmlDatasUtil.setProcess_title(" 您有一条待办流程【"+title.replace("&", "-")+"】,点击进行处理");
				}else{
					xmlDatasUtil.setProcess_title(" 您有一条待办流程【"+title+"】,点击进行处理");
				}
				
			}else {
				xmlDatasUtil.setProcess_title(" 您有一条待办流程【"+pec.getProcessInstance().getTitle()+"】,点击进行处理");
			}
			
		}else {
			// Draft notices ignore the publish-form title, even when that row was found.
			xmlDatasUtil.setProcess_title(" 您有一条草稿流程保存成功【"+pec.getProcessInstance().getTitle()+"】");
		}
		
		// 获取当前门户地址
		String portalUrl = SDK.getPortalAPI().getPortalUrl();
		// Only this exact portal URL is swapped for the replacement base. Any other value returned
		// by the portal API is used as is for both links.
		if (portalUrl.equals("http://10.114.11.135:8088/portal")) {
			portalUrl="https://bpm.company.example:8088/portal/";
		}
		// Separators in the query string are written as "&amp;", because the URL is embedded in
		// the XML sent to OA.
		xmlDatasUtil.setPcurl(portalUrl+"/r/or?cmd=com.yili_form_page_open&amp;oauthName=oauthLogin&amp;processInstId="+pec.getProcessInstance().getId()+"&amp;taskInstId="+taskInstance.getId()+"&amp;openState="+taskInstance.getState());
		// The mobile link adds fixed corp and agent parameters, a different oauthName, and
		// casaccount set to the task's platform user id (not the mapped OA login).
		xmlDatasUtil.setMobileurl(portalUrl+"/r/or?cmd=com.yili_form_page_open&amp;corpid=YOUR_CORP_ID&amp;appAgentId=YOUR_AGENT_ID&amp;oauthName=wechat&amp;casaccount="+taskInstance.getTarget()+"&amp;processInstId="+pec.getProcessInstance().getId()+"&amp;taskInstId="+taskInstance.getId()+"&amp;openState="+taskInstance.getState());
		
		// 查询OA登录账号
		String target = taskInstance.getTarget();			
		// Maps the platform user id (WORKCODE) to an OA login (LOGINID). The same lookup decides
		// the to-do account, the current operator and the creator code. A user without a mapping
		// row falls back to the raw target id.
		BO bo_eu_oa_reson = SDK.getBOAPI().query("BO_EU_OA_RESON",true).addQuery("WORKCODE=", target)
				.detail();
		if (bo_eu_oa_reson != null) {
			xmlDatasUtil.setTo_do_login_account(bo_eu_oa_reson.getString("LOGINID"));// 发送对象
		}else {
			xmlDatasUtil.setTo_do_login_account(target);// 发送对象
		}

		// getBeginTime must be non-null here; updatePending and updatePending2 instead fall back
		// to the current time.
		SimpleDateFormat taskInstance_data = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String format2 = taskInstance_data.format(taskInstance.getBeginTime());// 得到任务的到达时间
		// The formatted value is 19 characters and its space is at index 10. So the date is
		// characters 0–9 and the time is characters 10–18, which keeps a leading space, for
		// example " HH:mm:ss" with 9 characters.
		String format2time = format2.substring(format2.indexOf(" "), format2.length());
		xmlDatasUtil.setTo_do_creation_time(format2time);// 待办产生时间   hh:mm:ss
		// Completion time is filled with the arrival time too, and the created, done and received
		// dates below all repeat the arrival date.
		xmlDatasUtil.setTo_do_completion_time(format2time);// 待办完成时间
		// Status "0" and view type "0" describe an open pending item. The update methods send "1"
		// and "-2" for the same task id to turn it into a done item.
		xmlDatasUtil.setTo_do_status("0");// 待办状态
		xmlDatasUtil.setTo_do_official_type("0");// 待办类型
		xmlDatasUtil.setViewtype("0");// 待办已办标识
		xmlDatasUtil.setCreatedate(format2.substring(0, format2.indexOf(" ")));// 待办产生日期  yyyy-MM-dd
		xmlDatasUtil.setDonedate(format2.substring(0, format2.indexOf(" ")));// 待办完成日期 yyyy-MM-dd
		xmlDatasUtil.setReceivedate(format2.substring(0, format2.indexOf(" ")));// 待办接收的日期  yyyy-MM-dd
		xmlDatasUtil.setReceivetime(format2time);// 待办接收时间 hh:mm:ss
		xmlDatasUtil.setCurrentnodetype("0");//是否归档
		xmlDatasUtil.setRequestcode(pec.getProcessInstance().getId());
		// The node name comes from the repository, using the process definition id and the task's
		// activity definition id. A missing node would fail at getName.
		xmlDatasUtil.setCurrentnodename(SDK.getRepositoryAPI().getProcessNode(pec.getProcessInstance().getProcessDefId(),taskInstance.getActivityDefId()).getName());//当前节点名称
		
		String sourceAppId = pec.getProcessInstance().getAppId();
		// Calls the process-trends app through ASLP, using the caller's session id, to list the
		// executors of the process nodes.
		String aslp = "aslp://com.evvalio.apps.processtrends/processNodeInfoASLP";
		Map params = new HashMap<>();
		
		params.put("processInstId", pec.getProcessInstance().getId());
		params.put("sid", pec.getUserContext().getSessionId());
		AppAPI appAPI = SDK.getAppAPI();
		
		//调用aslp，获取经办人
	    ResponseObject response = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
	    String username="";
	    String userid="";
	    // If the ASLP call is not OK, username stays empty and the rest of the method continues
	    // unchanged.
	    if (response.isOk()) { 
	    	
			List<String> userMap=new ArrayList<>();
			Object processBudgetModelList = response.get("processBudgetModelList");
			// Here the list is read with response.get and converted with String.valueOf, whereas
			// the update methods parse response.getData() as an object first.
			JSONArray array = JSON.parseArray(String.valueOf(processBudgetModelList));
			if(array.isEmpty()) {
				
			}else {
				for (int i = 0; i < array.size(); i++) {
					JSONObject jsonObject = JSONObject.parseObject(array.get(i).toString());
					// Every list entry must carry non-null executor and userid2 values, because
					// toString is called on them directly. With executors "A" and "B", username
					// becomes "A B ", with a trailing space.
					String executor = jsonObject.get("executor").toString();
					String userid2 = jsonObject.get("userid2").toString();
					
					username+=executor+" ";
				}
			}
		}
	    // The operator field is set only when a mapping row exists; otherwise it keeps the
	    // XmlDatasUtil default.
	    if (bo_eu_oa_reson != null) {
	    	xmlDatasUtil.setNooperator(bo_eu_oa_reson.getString("LOGINID"));//当前经办人
	    	
	    }
	    xmlDatasUtil.setWorkcode("");    	
		
		// The workflow name is the instance title. replaceAll with "&" matches a literal
		// ampersand, so the result equals replace: for example, "R&D" becomes "R-D".
		String title = pec.getProcessInstance().getTitle();
		if(title.contains("&")){
			xmlDatasUtil.setWorkflowname(title.replaceAll("&", "-"));//流程名称
		}else{
			xmlDatasUtil.setWorkflowname(title);
		}
		if (bo_eu_oa_reson != null) {
			xmlDatasUtil.setCreaterhrcode(bo_eu_oa_reson.getString("LOGINID"));//流程经办人 
		}else {
			xmlDatasUtil.setCreaterhrcode(target);//流程经办人
		}
		
		xmlDatasUtil.setCreaterworkcode("");  
		// 调用接口传值

		HttpClientUtils httpClientUtil = new HttpClientUtils();
		String taskurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "taskurl");
		
		// The taskurl property is read on every call, so changing it takes effect on the next
		// send. oaResult is later stored, parsed and searched for "success"; it must not be null
		// for that search.
		String oaResult = httpClientUtil.SendPend(taskurl, xmlDatasUtil);

		// 将传递的数据存进数据库
		BO bo = new BO();
		// One log row is written per send, whether OA accepted it or not. It holds the request
		// fields, the raw OA reply and the local send time.
		bo.set("OUTSYSID", xmlDatasUtil.getExternal_system_ID());
		bo.set("TODOID",xmlDatasUtil.getOther_system_to_do_ID());
		bo.set("CONTENT", xmlDatasUtil.getProcess_title());
		bo.set("PCURL",xmlDatasUtil.getPcurl());
		bo.set("MOBILEURL", xmlDatasUtil.getMobileurl());
		bo.set("HRCODE", xmlDatasUtil.getTo_do_login_account());
		bo.set("STATUS", xmlDatasUtil.getTo_do_status());
		bo.set("WFTYPE", xmlDatasUtil.getTo_do_official_type());
		bo.set("VIEWTYPE", xmlDatasUtil.getViewtype());
		bo.set("CREATEDATES", xmlDatasUtil.getCreatedate());
		bo.set("NEWCREATETIME", xmlDatasUtil.getTo_do_creation_time());
		bo.set("DONEDATE",xmlDatasUtil.getDonedate());
		bo.set("NEWDONETIME", xmlDatasUtil.getTo_do_status());
		bo.set("RECEIVEDATE", xmlDatasUtil.getReceivedate());
		bo.set("RECEIVETIME", xmlDatasUtil.getReceivetime());
		bo.set("CURRENTNODETYPE",xmlDatasUtil.getCurrentnodetype());//是否归档
		bo.set("REQUESTCODE", xmlDatasUtil.getRequestcode());
		bo.set("CURRENTNODENAME", xmlDatasUtil.getCurrentnodename());
		bo.set("NOOPERATOR", xmlDatasUtil.getNooperator());
		bo.set("CREATERHRCODE", xmlDatasUtil.getCreaterhrcode());
		bo.set("WORKFLOWNAME", xmlDatasUtil.getWorkflowname());
		bo.set("OA_RESULT", oaResult);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		bo.set("OA_DATE", sdf.format(new Date()));
		// The row is created in the context of the task's target user.
		SDK.getBOAPI().createDataBO("BO_EU_OA_MOBILEURL", bo, UserContext.fromUID(taskInstance.getTarget()));
		                                                                                          
		System.out.println("发送待办===>"+pec.getProcessInstance().getTitle()+"===>状态码============》》》》》》》》》》》"+oaResult);
		// Parse failures of the outer reply are printed and skipped. This leaves document null, so
		// the status block is bypassed and only the substring check below decides failure.
		Document document = null;
		try {
			document = parseXml(oaResult);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		if (document != null) {
		Element rootElement = document.getRootElement();
		Element body = rootElement.element("Body");
		// The expected path is Body/InsertTodoCominfoResponse/out. dom4j's element returns null
		// when a child is missing, so an unexpected reply shape throws NullPointerException here.
		Element element = body.element("InsertTodoCominfoResponse");
		Element out =element.element("out");
		String text = out.getText();
		
		// The out element carries a second XML document as text. It is parsed again, and a
		// DocumentException from this inner parse is not caught, so it leaves the method.
		document = parseXml(text);
		Element rootElement2 = document.getRootElement();
		Element result=rootElement2.element("result");
		Element message=rootElement2.element("message");
		String status="";
		String content="";
		// The inner root must contain both result and message children. Their text is used only
		// for the console lines below.
		status=result.getData().toString();
		content=message.getData().toString();
		if ("success".equals(status)) {
			System.out.println("发送待办成功===>"+pec.getProcessInstance().getTitle()+"===>"+taskInstance.getTarget()+"====>"+status+"===>"+content);
		}else {
			System.out.println("发送待办失败===>"+pec.getProcessInstance().getTitle()+"===>"+taskInstance.getTarget()+"====>"+status+"===>"+content);
		}
		}
		// 发送失败的通知待办
		if (!oaResult.contains("success")) {
			//判断这条待办流程是否被重复创建
			BO bo_eu_faid_data = SDK.getBOAPI().query("BO_EU_FAID_DATA",true)
				.addQuery("TASK_ID=",taskInstance.getId())
				.detail();
			// This block runs whenever the raw reply text lacks the substring "success", whatever
			// the parsed status said. A row already keyed by this task id means a handling process
			// exists, so nothing new is started.
			if (bo_eu_faid_data != null) {
				
			} else {
				//创建失败处理流程实例
				ProcessInstance processInstance = SDK.getProcessAPI().createProcessInstance("obj_ef1918ca1f9c46948f56bd5f77f4e646", "admin", pec.getUserContext().getUserName()+"失败更新待办");
				// The failure row is created and bound to the new instance before start is called,
				// so the row already exists when the handling process starts running.
				BO bo_faid = new BO();
				// CHANGED "1" marks a failed push. Both update methods write "2" instead.
				bo_faid.set("CHANGED", "1");
				bo_faid.set("TASK_ID", taskInstance.getId());
				bo_faid.set("PROCESS_ID", pec.getProcessInstance().getId());
				UserContext userContext = UserContext.fromUID("admin");
				SDK.getBOAPI().create("BO_EU_FAID_DATA", bo_faid, processInstance,userContext);
				SDK.getProcessAPI().start(processInstance);
			}
		}
		
	}
	
	/**
	 * Builds a PC form link for the task from the portal URL, using "&amp;" separators and passing
	 * the user id.
	 */
	private String buildTaskUrl(TaskInstance ti,ProcessExecutionContext ctx){
		// Builds a link such as
		// P/r/or?cmd=...&amp;processInstId=p&amp;taskInstId=t&amp;uid=u&amp;oauthName=oauthLogin.
		// Unlike sendOaPending, it keeps the portal URL unchanged and adds no openState.
		String portalUrl = SDK.getPortalAPI().getPortalUrl();
		String uid=ti.getTarget();
		String processInstId=ctx.getProcessInstance().getId();
		String taskInstId=ti.getId();
		StringBuilder url=new StringBuilder(portalUrl);
		try{
			url.append("/r/or?cmd=com.yili_form_page_open&amp;processInstId=").append(processInstId).append("&amp;taskInstId=").append(taskInstId);
			url.append("&amp;uid=").append(uid).append("&amp;oauthName=oauthLogin");
			return url.toString();
		}catch(Exception e){
			// On any exception thrown while appending, the caller receives null instead of a
			// partial URL.
			return null;
		}
	}
	
	
	
	
	/**
	 * 更新OA待办为已办
	 */
	public void updatePending(TaskInstance taskInstance,ProcessExecutionContext pec) throws IOException, SOAPException, DocumentException {
		// admin 的任务不推送
		if("admin".equals(taskInstance.getTarget())){
			// As in sendOaPending, admin tasks are skipped before any lookup or send.
			return;
		}
		// Sends the same to-do id as sendOaPending, so OA updates the existing item instead of
		// adding one.
		XmlDatasUtil xmlDatasUtil = new XmlDatasUtil();
		xmlDatasUtil.setExternal_system_ID("LCZD");// 外部系统标识
		xmlDatasUtil.setOther_system_to_do_ID(taskInstance.getId());// 表示流程任务实例
		
		// A context without a process instance gets a fixed voided-publish text, and the links,
		// request code and node name are built from the task alone.
		if (pec.getProcessInstance() != null) {
			// The action name is taken from the process comments for this task id; an empty name
			// falls through to the pending wording.
			String gettaskname = getActionName(taskInstance);
			if (gettaskname.equals("传阅")) {
				BO bo_act_coe_publish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH",true)
						.addQuery("BINDID=", pec.getProcessInstance().getId())
						.addQuery("PROCESS_TITLE is not null", null).detail();
				if (bo_act_coe_publish != null) {
					String title = bo_act_coe_publish.getString("PROCESS_TITLE");
					if(title.contains("&")){
						xmlDatasUtil.setProcess_title(" 您有一条传阅流程【"+title.replace("&", "-")+"】,点击进行处理");
					}else{
						xmlDatasUtil.setProcess_title(" 您有一条传阅流程【"+title+"】,点击进行处理");
					}
					
				}else {
					xmlDatasUtil.setProcess_title(" 您有一条传阅流程【"+pec.getProcessInstance().getTitle()+"】,点击进行处理");
				}
			}else {
				BO bo_act_coe_publish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH",true)
						.addQuery("BINDID=", pec.getProcessInstance().getId())
						.addQuery("PROCESS_TITLE is not null", null).detail();
				if (bo_act_coe_publish != null) {
					String title = bo_act_coe_publish.getString("PROCESS_TITLE");
					if(title.contains("&")){
						xmlDatasUtil.setProcess_title(" 您有一条待办流程【"+title.replace("&", "-")+"】,点击进行处理");
					}else{
						xmlDatasUtil.setProcess_title(" 您有一条待办流程【"+title+"】,点击进行处理");
					}
					
				}else {
					xmlDatasUtil.setProcess_title(" 您有一条待办流程【"+pec.getProcessInstance().getTitle()+"】,点击进行处理");
				}
			}
		}else {
			xmlDatasUtil.setProcess_title(" 您有一条发布流程被作废,点击进行处理");
		}
		// 获取当前门户地址
		String portalUrl = SDK.getPortalAPI().getPortalUrl();
		if (portalUrl.equals("http://10.114.11.135:8088/portal")) {
			portalUrl="https://bpm.company.example:8088/portal/";
		}
		// Both links are built on the literal base written here, not on portalUrl. openState is
		// the task's state at update time.
		if (pec.getProcessInstance() != null) {
			xmlDatasUtil.setPcurl("https://bpm.company.example:8088/portal/"+"r/or?cmd=com.yili_form_page_open&amp;oauthName=oauthLogin&amp;processInstId="+pec.getProcessInstance().getId()+"&amp;taskInstId="+taskInstance.getId()+"&amp;openState="+taskInstance.getState());
			xmlDatasUtil.setMobileurl("https://bpm.company.example:8088/portal/"+"r/or?cmd=com.yili_form_page_open&amp;corpid=YOUR_CORP_ID&amp;appAgentId=YOUR_AGENT_ID&amp;oauthName=wechat&amp;processInstId="+pec.getProcessInstance().getId()+"&amp;taskInstId="+taskInstance.getId()+"&amp;openState="+taskInstance.getState());
		}else {
			// Without a process instance, the links use the track-open command with the task's own
			// process instance id and sourceApp=prm.
			xmlDatasUtil.setPcurl("https://bpm.company.example:8088/" + "portal/r/or?cmd=CLIENT_BPM_FORM_TRACK_OPEN&amp;oauthName=oauthLogin&amp;processInstId="+taskInstance.getProcessInstId()+"&amp;sourceApp=prm");
			xmlDatasUtil.setMobileurl("https://bpm.company.example:8088/" + "portal/r/or?cmd=CLIENT_BPM_FORM_TRACK_OPEN&amp;corpid=YOUR_CORP_ID&amp;appAgentId=YOUR_AGENT_ID&amp;oauthName=wechat&amp;processInstId="+taskInstance.getProcessInstId()+"&amp;sourceApp=prm");
		}
		// 查询实体
		String target = taskInstance.getTarget();			
		// This is the same WORKCODE-to-LOGINID mapping as in sendOaPending, with the raw target as
		// the fallback.
		BO bo_eu_oa_reson = SDK.getBOAPI().query("BO_EU_OA_RESON",true)
									.addQuery("WORKCODE=", target)
									.detail();
		if (bo_eu_oa_reson != null) {
			xmlDatasUtil.setTo_do_login_account(bo_eu_oa_reson.getString("LOGINID"));// 要通知的用户
		}else {
			xmlDatasUtil.setTo_do_login_account(target);// 发送对象
		}
		
		
		SimpleDateFormat taskInstance_data = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A task without a begin time uses the current time for creation and completion, so the
		// reported dates become the update day.
		if (taskInstance.getBeginTime() != null) {
			String format3 = taskInstance_data.format(taskInstance.getBeginTime());
			String format2time1 = format3.substring(format3.indexOf(" "), format3.length());
			xmlDatasUtil.setTo_do_creation_time(format2time1);// 待办产生时间   hh:mm:ss
			xmlDatasUtil.setTo_do_completion_time(taskInstance_data.format(taskInstance.getBeginTime()).substring(taskInstance_data.format(taskInstance.getBeginTime()).indexOf(" "), taskInstance_data.format(taskInstance.getBeginTime()).length())); // 待办完成时间
			xmlDatasUtil.setCreatedate(format3.substring(0, format3.indexOf(" ")));// 待办产生日期  yyyy-MM-dd
			xmlDatasUtil.setDonedate(taskInstance_data.format(taskInstance.getBeginTime()).substring(0, taskInstance_data.format(taskInstance.getBeginTime()).indexOf(" ")));// 待办完成日期 yyyy-MM-dd
		}else {
			String format3 = taskInstance_data.format(new Date());
			String format2time1 = format3.substring(format3.indexOf(" "), format3.length());
			xmlDatasUtil.setTo_do_creation_time(format2time1);// 待办产生时间   hh:mm:ss
			xmlDatasUtil.setTo_do_completion_time(taskInstance_data.format(new Date()).substring(taskInstance_data.format(new Date()).indexOf(" "), taskInstance_data.format(new Date()).length())); // 待办完成时间
			xmlDatasUtil.setCreatedate(format3.substring(0, format3.indexOf(" ")));// 待办产生日期  yyyy-MM-dd
			xmlDatasUtil.setDonedate(taskInstance_data.format(new Date()).substring(0, taskInstance_data.format(new Date()).indexOf(" ")));// 待办完成日期 yyyy-MM-dd
		}
		
		// Status "1" with view type "-2" turns the item into a done item; sendOaPending sent "0"
		// and "0".
		xmlDatasUtil.setTo_do_status("1");// 待办状态
		xmlDatasUtil.setTo_do_official_type("0");// 待办类型
		
		xmlDatasUtil.setViewtype("-2");// 待办已办标识
		
		// 未读时以当前时间作为接收时间
		String receivedate="";
		// The received date and time come from the read time, or from now for a task that was
		// never read. Both are split at the space, as in sendOaPending.
		if (taskInstance.getReadTime() == null) {
			
			receivedate=taskInstance_data.format(new Date());// 已接收时间
		} else {
			receivedate=taskInstance_data.format(taskInstance.getReadTime());// 已接收时间
		}
		//待办接收的日期  yyyy-MM-dd
		xmlDatasUtil.setReceivedate(receivedate.substring(0, receivedate.indexOf(" ")));
		//待办接收时间 hh:mm:ss
		xmlDatasUtil.setReceivetime(receivedate.substring(receivedate.indexOf(" "), receivedate.length()));
		if(taskInstance!=null){			
			String gettaskname = getActionName(taskInstance);
			// An action of "确认发布" or "确认征询结果", or one listed in GO_BACK or TERMINATION, archives
			// the flow. Matching is exact and case-sensitive.
			if (gettaskname.equals("确认发布")||equalsAction(GO_BACK, gettaskname)||equalsAction(TERMINATION, gettaskname)||gettaskname.equals("确认征询结果")) {
				xmlDatasUtil.setCurrentnodetype("1");//当前归档
				try {
					String processInstId = pec.getProcessInstance().getId();
					// Every history task of the process, including ones already sent as done, is
					// re-sent as archived before the current task's own update goes out.
					List<HistoryTaskInstance> list = SDK.getHistoryTaskQueryAPI()
							.processInstId(processInstId)
							.list();
					System.err.println(pec.getProcessInstance().getTitle()+"_当前流程的历史任务========>"+list);
					for (HistoryTaskInstance hti : list) { 
						try {
							// Each history task is passed with the current context. An exception
							// from one task is swallowed so the loop continues, and the outer
							// catch swallows query failures, so archiving never stops this update.
							updatePending2(hti,pec);
						} catch (Exception e) {
						
						}
					}
				} catch (Exception e) {
				}
			}else {
				// Any other action leaves the item unarchived.
				xmlDatasUtil.setCurrentnodetype("0");//当前未归档
			}
		}else {
			xmlDatasUtil.setCurrentnodetype("0");//当前未归档
		}
		
		if (pec.getProcessInstance() != null) {
			xmlDatasUtil.setRequestcode(pec.getProcessInstance().getId());
			// The node name is looked up with the process instance's definition and this task's
			// activity definition.
			xmlDatasUtil.setCurrentnodename(SDK.getRepositoryAPI().getProcessNode(pec.getProcessInstance().getProcessDefId(),taskInstance.getActivityDefId()).getName());//当前节点名称
			
			String sourceAppId = pec.getProcessInstance().getAppId();
			String aslp = "aslp://com.evvalio.apps.processtrends/processNodeInfoASLP";
			Map params = new HashMap<>();
			
			params.put("processInstId", pec.getProcessInstance().getId());
			// 无用户上下文时为任务处理人注册会话
			if (pec.getUserContext() != null) {
				params.put("sid", pec.getUserContext().getSessionId());
			}else {
				// Without a user context, a session is registered for the context's own task
				// target, which is not necessarily the taskInstance argument, so the ASLP call has
				// a sid.
				String sessionId = new SSOUtil().registerClientSessionNoPassword(pec.getTaskInstance().getTarget(), "cn","127.0.0.1", "pc");
			    params.put("sid", sessionId); 
			}
			AppAPI appAPI = SDK.getAppAPI();
			
			//调用aslp，获取经办人
		    ResponseObject response = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
		    String username="";
		    String userid="";
		    if (response.isOk()) { 
		    	// The reply data is parsed as a JSON object whose processBudgetModelList string
		    	// holds the executor array.
		    	String data = response.getData().toString();
				JSONObject parseObject = JSONObject.parseObject(data);
				JSONArray parseArray = JSONArray.parseArray(parseObject.getString("processBudgetModelList"));
				
				if(parseArray.isEmpty()) {
					
				}else {
					for (int i = 0; i < parseArray.size(); i++) {
						String executor = parseArray.getJSONObject(i).getString("executor");
						String userid2 = parseArray.getJSONObject(i).getString("userid2");
						// Executors "A" and "B" give username "A B " with a trailing space. That
						// string, not the mapped OA login, becomes the current operator here.
						username+=executor+" ";
						userid+=userid2+" ";
					}
				}
			}
		    
		    xmlDatasUtil.setNooperator(username);    	
		}else {
			// Without a process instance, the request code is empty, and the node name and
			// operator keep their defaults.
			xmlDatasUtil.setRequestcode("");
		}
		

		xmlDatasUtil.setWorkcode("");  
	
		
		
		// The workflow name is the process definition name, not the instance title that
		// sendOaPending uses, with a fixed fallback when no definition is present.
		if (pec.getProcessDef() != null) {
			xmlDatasUtil.setWorkflowname(pec.getProcessDef().getName());//流程名称
		}else {
			xmlDatasUtil.setWorkflowname("流程发布");//流程名称
		}
		
		if (bo_eu_oa_reson != null) {
			xmlDatasUtil.setCreaterhrcode(bo_eu_oa_reson.getString("LOGINID"));//流程经办人 
		}else {
			xmlDatasUtil.setCreaterhrcode(target);//流程经办人
		}
		
		xmlDatasUtil.setCreaterworkcode(""); 
	
		
			// 调用接口传值
		HttpClientUtils httpClientUtil = new HttpClientUtils();
		String taskurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "taskurl");
		// The same taskurl endpoint serves both push and update; the status and view type fields
		// tell them apart.
		String oaResult = httpClientUtil.SendPend(taskurl, xmlDatasUtil);
		
		// 将传递的数据存进数据库
		BO bo = new BO();
		// The log row mirrors sendOaPending, so rows for one task id show its pending send
		// followed by its done send.
		bo.set("OUTSYSID", xmlDatasUtil.getExternal_system_ID());
		bo.set("TODOID",xmlDatasUtil.getOther_system_to_do_ID());
		bo.set("CONTENT", xmlDatasUtil.getProcess_title());
		bo.set("PCURL",xmlDatasUtil.getPcurl());
		bo.set("MOBILEURL", xmlDatasUtil.getMobileurl());
		bo.set("HRCODE", xmlDatasUtil.getTo_do_login_account());
		bo.set("STATUS", xmlDatasUtil.getTo_do_status());
		bo.set("WFTYPE", xmlDatasUtil.getTo_do_official_type());
		bo.set("VIEWTYPE", xmlDatasUtil.getViewtype());
		bo.set("CREATEDATES", xmlDatasUtil.getCreatedate());
		bo.set("NEWCREATETIME", xmlDatasUtil.getTo_do_creation_time());
		bo.set("DONEDATE",xmlDatasUtil.getDonedate());
		bo.set("NEWDONETIME", xmlDatasUtil.getTo_do_status());
		bo.set("RECEIVEDATE", xmlDatasUtil.getReceivedate());
		bo.set("RECEIVETIME", xmlDatasUtil.getReceivetime());
		bo.set("CURRENTNODETYPE",xmlDatasUtil.getCurrentnodetype());//是否归档
		bo.set("REQUESTCODE", xmlDatasUtil.getRequestcode());
		bo.set("CURRENTNODENAME", xmlDatasUtil.getCurrentnodename());
		bo.set("NOOPERATOR", xmlDatasUtil.getNooperator());
		bo.set("CREATERHRCODE", xmlDatasUtil.getCreaterhrcode());
		bo.set("WORKFLOWNAME", xmlDatasUtil.getWorkflowname());
		bo.set("OA_RESULT", oaResult);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		bo.set("OA_DATE", sdf.format(new Date()));
		// The row is owned by the task target; admin owns it when the target is empty.
		if (taskInstance != null && StringUtils.isNotEmpty(taskInstance.getTarget())) {
			SDK.getBOAPI().createDataBO("BO_EU_OA_MOBILEURL", bo, UserContext.fromUID(taskInstance.getTarget()));
		}else {
			SDK.getBOAPI().createDataBO("BO_EU_OA_MOBILEURL", bo, UserContext.fromUID("admin"));
		}
		// The title is empty without a process instance and is used only in console output.
		String title = pec.getProcessInstance() != null ? pec.getProcessInstance().getTitle() : "";
		System.out.println("更新待办===>"+title+"===>状态码============》》》》》》》》》》》"+oaResult);
		Document document = null;
		try {
			document = parseXml(oaResult);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		// The same two-level reply parsing as in sendOaPending, with the same rule that a missing
		// element throws NullPointerException.
		if (document != null) {
		Element rootElement = document.getRootElement();
		Element body = rootElement.element("Body");
		Element element = body.element("InsertTodoCominfoResponse");
		Element out =element.element("out");
		String text = out.getText();
		
		document = parseXml(text);
		Element rootElement2 = document.getRootElement();
		Element result=rootElement2.element("result");
		Element message=rootElement2.element("message");
		String status="";
		String content="";
		status=result.getData().toString();
		content=message.getData().toString();
		
		if (status.equals("success")) {
			System.out.println("更新待办成功===>"+title+"===>"+taskInstance.getTarget()+"====>"+status+"===>"+content);
		}else {
			System.out.println("更新待办失败===>"+title+"===>"+taskInstance.getTarget()+"====>"+status+"===>"+content);
		}
		}
		// 发送失败的通知待办
		if (!oaResult.contains("success")) {
			//判断这条待办流程是否被重复创建
			BO bo_eu_faid_data = SDK.getBOAPI().query("BO_EU_FAID_DATA")
				.addQuery("TASK_ID=",taskInstance.getId())
				.detail();
			// At most one handling process is started per task id, across push and update
			// failures. A task whose push already failed gets no new process when its update
			// fails.
			if (bo_eu_faid_data != null) {
				
			} else {
				//创建失败处理流程实例
				ProcessInstance processInstance = SDK.getProcessAPI().createProcessInstance("obj_ef1918ca1f9c46948f56bd5f77f4e646", "admin", "admin失败更新待办");
				BO bo_faid = new BO();
				// PROCESS_ID is written only when a process instance exists, so a voided-publish
				// failure row has only CHANGED and TASK_ID.
				bo_faid.set("CHANGED", "2");//针对更新接口
				bo_faid.set("TASK_ID", taskInstance.getId());
				if (pec.getProcessInstance() != null) {
					bo_faid.set("PROCESS_ID", pec.getProcessInstance().getId());
				}
				UserContext userContext = UserContext.fromUID("admin");
				SDK.getBOAPI().create("BO_EU_FAID_DATA", bo_faid, processInstance,userContext);
				SDK.getProcessAPI().start(processInstance);
			}
		}
	}
	/**
	 * 将流程的历史任务更新为已办(归档)
	 */
	public void updatePending2(TaskInstance taskInstance,ProcessExecutionContext pec) throws IOException, SOAPException, DocumentException {
		// admin 的任务不推送
		if("admin".equals(taskInstance.getTarget())){
			// updatePending calls this method for each history task, with the shared context of
			// the archiving task, so every item it sends belongs to that process.
			return;
		}
		// Builds the same done-item request as updatePending, but always marks it archived and
		// never starts the archiving loop itself, so it cannot recurse.
		XmlDatasUtil xmlDatasUtil = new XmlDatasUtil();
		xmlDatasUtil.setExternal_system_ID("LCZD");// 外部系统标识
		xmlDatasUtil.setOther_system_to_do_ID(taskInstance.getId());// 表示流程任务实例
		
		// The wording depends on the action recorded for this history task, not on the action that
		// triggered archiving.
		if (pec.getProcessInstance() != null) {
			String gettaskname = getActionName(taskInstance);
			if (gettaskname.equals("传阅")) {
				BO bo_act_coe_publish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH",true)
						.addQuery("BINDID=", pec.getProcessInstance().getId())
						.addQuery("PROCESS_TITLE is not null", null).detail();	
				if (bo_act_coe_publish != null) {
					String title = bo_act_coe_publish.getString("PROCESS_TITLE");
					if(title.contains("&")){
						xmlDatasUtil.setProcess_title(" 您有一条传阅流程【"+title.replace("&", "-")+"】,点击进行处理");
					}else{
						xmlDatasUtil.setProcess_title(" 您有一条传阅流程【"+title+"】,点击进行处理");
					}
					
				}else {
					xmlDatasUtil.setProcess_title(" 您有一条传阅流程【"+pec.getProcessInstance().getTitle()+"】,点击进行处理");
				}
			}else {
				BO bo_act_coe_publish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH",true)
						.addQuery("BINDID=", pec.getProcessInstance().getId())
						.addQuery("PROCESS_TITLE is not null", null).detail();	
				if (bo_act_coe_publish != null) {
					String title = bo_act_coe_publish.getString("PROCESS_TITLE");
					if(title.contains("&")){
						xmlDatasUtil.setProcess_title(" 您有一条待办流程【"+title.replace("&", "-")+"】,点击进行处理");
					}else{
						xmlDatasUtil.setProcess_title(" 您有一条待办流程【"+title+"】,点击进行处理");
					}
					
				}else {
					xmlDatasUtil.setProcess_title(" 您有一条待办流程【"+pec.getProcessInstance().getTitle()+"】,点击进行处理");
				}
			}
		}else {
			xmlDatasUtil.setProcess_title(" 您有一条发布流程被作废,点击进行处理");
		}
		// 获取当前门户地址
		String portalUrl = SDK.getPortalAPI().getPortalUrl();
		if (portalUrl.equals("http://10.114.11.135:8088/portal")) {
			portalUrl="https://bpm.company.example:8088/portal/";
		}
		// Links carry this history task's id and state, with the same fixed base as updatePending.
		if (pec.getProcessInstance() != null) {
			xmlDatasUtil.setPcurl("https://bpm.company.example:8088/portal/"+"r/or?cmd=com.yili_form_page_open&amp;oauthName=oauthLogin&amp;processInstId="+pec.getProcessInstance().getId()+"&amp;taskInstId="+taskInstance.getId()+"&amp;openState="+taskInstance.getState());
			xmlDatasUtil.setMobileurl("https://bpm.company.example:8088/portal/"+"r/or?cmd=com.yili_form_page_open&amp;corpid=YOUR_CORP_ID&amp;appAgentId=YOUR_AGENT_ID&amp;oauthName=wechat&amp;processInstId="+pec.getProcessInstance().getId()+"&amp;taskInstId="+taskInstance.getId()+"&amp;openState="+taskInstance.getState());
		}else {
			xmlDatasUtil.setPcurl("https://bpm.company.example:8088/" + "portal/r/or?cmd=CLIENT_BPM_FORM_TRACK_OPEN&amp;oauthName=oauthLogin&amp;processInstId="+taskInstance.getProcessInstId()+"&amp;sourceApp=prm");
			xmlDatasUtil.setMobileurl("https://bpm.company.example:8088/" + "portal/r/or?cmd=CLIENT_BPM_FORM_TRACK_OPEN&amp;corpid=YOUR_CORP_ID&amp;appAgentId=YOUR_AGENT_ID&amp;oauthName=wechat&amp;processInstId="+taskInstance.getProcessInstId()+"&amp;sourceApp=prm");
		}
		// 查询实体
		String target = taskInstance.getTarget();			
		BO bo_eu_oa_reson = SDK.getBOAPI().query("BO_EU_OA_RESON",true)
									.addQuery("WORKCODE=", target)
									.detail();
		if (bo_eu_oa_reson != null) {
			xmlDatasUtil.setTo_do_login_account(bo_eu_oa_reson.getString("LOGINID"));// 要通知的用户
		}else {
			xmlDatasUtil.setTo_do_login_account(target);// 发送对象
		}
		
		
		SimpleDateFormat taskInstance_data = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// History tasks without a begin time report the current time as their creation and
		// completion.
		if (taskInstance.getBeginTime() != null) {
			String format3 = taskInstance_data.format(taskInstance.getBeginTime());
			String format2time1 = format3.substring(format3.indexOf(" "), format3.length());
			xmlDatasUtil.setTo_do_creation_time(format2time1);// 待办产生时间   hh:mm:ss
			xmlDatasUtil.setTo_do_completion_time(taskInstance_data.format(taskInstance.getBeginTime()).substring(taskInstance_data.format(taskInstance.getBeginTime()).indexOf(" "), taskInstance_data.format(taskInstance.getBeginTime()).length())); // 待办完成时间
			xmlDatasUtil.setCreatedate(format3.substring(0, format3.indexOf(" ")));// 待办产生日期  yyyy-MM-dd
			xmlDatasUtil.setDonedate(taskInstance_data.format(taskInstance.getBeginTime()).substring(0, taskInstance_data.format(taskInstance.getBeginTime()).indexOf(" ")));// 待办完成日期 yyyy-MM-dd
		}else {
			String format3 = taskInstance_data.format(new Date());
			String format2time1 = format3.substring(format3.indexOf(" "), format3.length());
			xmlDatasUtil.setTo_do_creation_time(format2time1);// 待办产生时间   hh:mm:ss
			xmlDatasUtil.setTo_do_completion_time(taskInstance_data.format(new Date()).substring(taskInstance_data.format(new Date()).indexOf(" "), taskInstance_data.format(new Date()).length())); // 待办完成时间
			xmlDatasUtil.setCreatedate(format3.substring(0, format3.indexOf(" ")));// 待办产生日期  yyyy-MM-dd
			xmlDatasUtil.setDonedate(taskInstance_data.format(new Date()).substring(0, taskInstance_data.format(new Date()).indexOf(" ")));// 待办完成日期 yyyy-MM-dd
		}
		
		xmlDatasUtil.setTo_do_status("1");// 待办状态
		xmlDatasUtil.setViewtype("-2");// 待办已办标识
		
		// Node type "1" (archived) is set unconditionally. The second assignment below repeats the
		// same value.
		xmlDatasUtil.setCurrentnodetype("1");
		xmlDatasUtil.setTo_do_official_type("0");// 待办类型
		// 未读时以当前时间作为接收时间
		String receivedate="";
		if (taskInstance.getReadTime() == null) {
			
			receivedate=taskInstance_data.format(new Date());// 已接收时间
		} else {
			receivedate=taskInstance_data.format(taskInstance.getReadTime());// 已接收时间
		}
		//待办接收的日期  yyyy-MM-dd
		xmlDatasUtil.setReceivedate(receivedate.substring(0, receivedate.indexOf(" ")));
		//待办接收时间 hh:mm:ss
		xmlDatasUtil.setReceivetime(receivedate.substring(receivedate.indexOf(" "), receivedate.length()));
		xmlDatasUtil.setCurrentnodetype("1");
		// With the shared context, the node name comes from the current process definition and
		// this history task's activity definition.
		if (pec.getProcessInstance() != null) {
			xmlDatasUtil.setRequestcode(pec.getProcessInstance().getId());
			xmlDatasUtil.setCurrentnodename(SDK.getRepositoryAPI().getProcessNode(pec.getProcessInstance().getProcessDefId(),taskInstance.getActivityDefId()).getName());//当前节点名称
			
			String sourceAppId = pec.getProcessInstance().getAppId();
			String aslp = "aslp://com.evvalio.apps.processtrends/processNodeInfoASLP";
			Map params = new HashMap<>();
			
			params.put("processInstId", pec.getProcessInstance().getId());
			// 无用户上下文时为任务处理人注册会话
			if (pec.getUserContext() != null) {
				params.put("sid", pec.getUserContext().getSessionId());
			}else {
				// This registers a session for the target of the context's task, not for the
				// history task's target.
				String sessionId = new SSOUtil().registerClientSessionNoPassword(pec.getTaskInstance().getTarget(), "cn","127.0.0.1", "pc");
			    params.put("sid", sessionId); 
			}
			AppAPI appAPI = SDK.getAppAPI();
			
			//调用aslp，获取经办人
		    ResponseObject response = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
		    String username="";
		    String userid="";
		    if (response.isOk()) { 
		    	String data = response.getData().toString();
				JSONObject parseObject = JSONObject.parseObject(data);
				JSONArray parseArray = JSONArray.parseArray(parseObject.getString("processBudgetModelList"));
				
				if(parseArray.isEmpty()) {
					
				}else {
					for (int i = 0; i < parseArray.size(); i++) {
						String executor = parseArray.getJSONObject(i).getString("executor");
						String userid2 = parseArray.getJSONObject(i).getString("userid2");
						//用户名
						username+=executor+" ";
						//用户ID
						userid+=userid2+" ";
					}
				}
				
			}
		    
		    // Each history task gets the full executor list from the ASLP reply, not just its own
		    // executor.
		    xmlDatasUtil.setNooperator(username);    	
		}else {
			xmlDatasUtil.setRequestcode("");
		}
		

		xmlDatasUtil.setWorkcode("");  
	
		
		
		// The workflow name is the process definition name of the shared context.
		if (pec.getProcessDef() != null) {
			xmlDatasUtil.setWorkflowname(pec.getProcessDef().getName());//流程名称
		}else {
			xmlDatasUtil.setWorkflowname("流程发布");//流程名称
		}
		
		if (bo_eu_oa_reson != null) {
			xmlDatasUtil.setCreaterhrcode(bo_eu_oa_reson.getString("LOGINID"));//流程经办人 
		}else {
			xmlDatasUtil.setCreaterhrcode(target);//流程经办人
		}
		
		xmlDatasUtil.setCreaterworkcode(""); 
	
		
			// 调用接口传值
		HttpClientUtils httpClientUtil = new HttpClientUtils();
		String taskurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "taskurl");
		// One request and one log row per history task, so archiving a process with n history
		// tasks writes n rows before the current task's row.
		String oaResult = httpClientUtil.SendPend(taskurl, xmlDatasUtil);
		
		// 将传递的数据存进数据库
		BO bo = new BO();
		bo.set("OUTSYSID", xmlDatasUtil.getExternal_system_ID());
		bo.set("TODOID",xmlDatasUtil.getOther_system_to_do_ID());
		bo.set("CONTENT", xmlDatasUtil.getProcess_title());
		bo.set("PCURL",xmlDatasUtil.getPcurl());
		bo.set("MOBILEURL", xmlDatasUtil.getMobileurl());
		bo.set("HRCODE", xmlDatasUtil.getTo_do_login_account());
		bo.set("STATUS", xmlDatasUtil.getTo_do_status());
		bo.set("WFTYPE", xmlDatasUtil.getTo_do_official_type());
		bo.set("VIEWTYPE", xmlDatasUtil.getViewtype());
		bo.set("CREATEDATES", xmlDatasUtil.getCreatedate());
		bo.set("NEWCREATETIME", xmlDatasUtil.getTo_do_creation_time());
		bo.set("DONEDATE",xmlDatasUtil.getDonedate());
		bo.set("NEWDONETIME", xmlDatasUtil.getTo_do_status());
		bo.set("RECEIVEDATE", xmlDatasUtil.getReceivedate());
		bo.set("RECEIVETIME", xmlDatasUtil.getReceivetime());
		bo.set("CURRENTNODETYPE",xmlDatasUtil.getCurrentnodetype());//是否归档
		bo.set("REQUESTCODE", xmlDatasUtil.getRequestcode());
		bo.set("CURRENTNODENAME", xmlDatasUtil.getCurrentnodename());
		bo.set("NOOPERATOR", xmlDatasUtil.getNooperator());
		bo.set("CREATERHRCODE", xmlDatasUtil.getCreaterhrcode());
		bo.set("WORKFLOWNAME", xmlDatasUtil.getWorkflowname());
		bo.set("OA_RESULT", oaResult);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		bo.set("OA_DATE", sdf.format(new Date()));
		// History tasks with an empty target are logged under admin.
		if (taskInstance != null && StringUtils.isNotEmpty(taskInstance.getTarget())) {
			SDK.getBOAPI().createDataBO("BO_EU_OA_MOBILEURL", bo, UserContext.fromUID(taskInstance.getTarget()));
		}else {
			SDK.getBOAPI().createDataBO("BO_EU_OA_MOBILEURL", bo, UserContext.fromUID("admin"));
		}
		String title = pec.getProcessInstance() != null ? pec.getProcessInstance().getTitle() : "";
		System.out.println("更新待办===>"+title+"===>状态码============》》》》》》》》》》》"+oaResult);
		Document document = null;
		try {
			document = parseXml(oaResult);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		if (document != null) {
		Element rootElement = document.getRootElement();
		Element body = rootElement.element("Body");
		Element element = body.element("InsertTodoCominfoResponse");
		Element out =element.element("out");
		String text = out.getText();
		
		document = parseXml(text);
		Element rootElement2 = document.getRootElement();
		Element result=rootElement2.element("result");
		Element message=rootElement2.element("message");
		String status="";
		String content="";
		status=result.getData().toString();
		content=message.getData().toString();
		
		// Only failures are printed here; successful archives produce just the raw reply line
		// above.
		if (!status.equals("success")) {
			System.out.println("更新待办失败===>"+title+"===>"+taskInstance.getTarget()+"====>"+status+"===>"+content);
		}
		}
		// 发送失败的通知待办
		if (!oaResult.contains("success")) {
			//判断这条待办流程是否被重复创建
			BO bo_eu_faid_data = SDK.getBOAPI().query("BO_EU_FAID_DATA")
				.addQuery("TASK_ID=",taskInstance.getId())
				.detail();
			// A history task that already has a failure row starts no further process, even after
			// repeated archiving passes.
			if (bo_eu_faid_data != null) {
				
			} else {
				//创建失败处理流程实例
				ProcessInstance processInstance = SDK.getProcessAPI().createProcessInstance("obj_ef1918ca1f9c46948f56bd5f77f4e646", "admin", "admin失败更新待办");
				BO bo_faid = new BO();
				// CHANGED "2" is shared with updatePending, so failure rows do not show which of
				// the two update paths failed.
				bo_faid.set("CHANGED", "2");//针对更新接口
				bo_faid.set("TASK_ID", taskInstance.getId());
				if (pec.getProcessInstance() != null) {
					bo_faid.set("PROCESS_ID", pec.getProcessInstance().getId());
				}
				UserContext userContext = UserContext.fromUID("admin");
				SDK.getBOAPI().create("BO_EU_FAID_DATA", bo_faid, processInstance,userContext);
				SDK.getProcessAPI().start(processInstance);
			}
		}
	}
	
	/**
	 * Passes the task id and the same taskurl property to HttpClientUtils.readOa, and lets any
	 * exception from it reach the caller.
	 */
	public void readOa(String taskId) throws Exception{
		HttpClientUtils httpClientUtil = new HttpClientUtils();
		String taskurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "taskurl");
		httpClientUtil.readOa(taskurl, taskId);
	}
	
	// 解析OA返回的XML，不加载外部实体
	private static Document parseXml(String text) throws DocumentException {
		// A new reader is built per call, so the feature settings apply only to this parse.
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// If the underlying parser does not support one of these features, the SAXException is
			// wrapped, so callers handle only DocumentException.
			throw new DocumentException(e);
		}
		// Reads from an in-memory string, so the text must be non-null.
		return reader.read(new StringReader(text));
	}
	
	 /**
	  * Scans all comments of the task's process and keeps the action of the last one whose task id
	  * matches. With two matching comments, X then Y, the result is Y. Returns "" for a null task,
	  * an empty process id, or no match.
	  */
	 private String getActionName(TaskInstance task) { if (null == task) {
			return "";
		} Iterator<TaskCommentModel> itms = null; String agreeFlag = "";
		 if (StringUtils.isNotEmpty(task.getProcessInstId())){ itms =
			  ProcessAPIManager.getInstance().getComments(task.getProcessInstId()) .iterator();
			  
			  // The comment's task id must be non-null, because equals is called on it. The result
			  // depends on the order in which getComments returns the comments.
			  while (itms.hasNext()) { TaskCommentModel tcm = itms.next(); if
			  (tcm.getTaskInstId().equals(task.getId())) { agreeFlag =tcm.getActionName(); } } }
			 return agreeFlag; } 
	
	/**
	 * Returns true on the first exact, case-sensitive match and false for an empty array.
	 */
	private boolean equalsAction(String actionNameOld[], String ActionNameNew) {
		for (String string : actionNameOld) {
			if (string.equals(ActionNameNew)) {
				return true;
			}
		}
		return false;
	}
	 /**
	  * Returns the same value as getActionName, except that it has no empty-process-id guard, so
	  * comments are always fetched for the process id.
	  */
	 private String gettaskname(TaskInstance task) { if (null == task) {
			return "";
		} Iterator<TaskCommentModel> itms = ProcessAPIManager.getInstance().getComments(task.getProcessInstId()) .iterator();
		 String actionName=""; while (itms.hasNext()) { TaskCommentModel tcm =
			  itms.next(); if (tcm.getTaskInstId().equals(task.getId())) {actionName =tcm.getActionName(); } } return actionName; }

}

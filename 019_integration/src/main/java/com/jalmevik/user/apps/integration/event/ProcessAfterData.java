/*
 * Retries OA to-do operations that failed earlier for a process instance. When the listener fires,
 * execute reads the BO_EU_FAID_DATA record bound to the current process instance, and its CHANGED
 * code picks the retry. Code "1" rebuilds and resends the to-do through sendOAPRocess. Codes "2",
 * "3" and "4" pass a task id to OaPendComponent.readOa. sendOAPRocess fills an XmlDatasUtil from
 * the process, the task and several form tables, posts it with HttpClientUtils to the endpoint in
 * the taskurl property, and parses the reply with parseXml. It then writes the reply and the
 * current date back onto the same failure record.
 */
package com.jalmevik.user.apps.integration.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListenerInterface;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.integration.XmlDatasUtil;
import com.jalmevik.user.apps.integration.oa.OaPendComponent;
import com.jalmevik.user.apps.integration.util.HttpClientUtils;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ProcessAfterData extends ExecuteListener implements ExecuteListenerInterface{
	@Override
    public String getVersion() {
        return "0.0.1";
    }

    @Override
    public String getProvider() {
        return "EvvaLio";
    }

    @Override
    public String getDescription() {
        return "OA审批数据失败之后需要做的操作";
    }

	/**
	 * Does nothing when no failure record is bound to this process instance or when CHANGED holds
	 * a code other than "1" to "4".
	 */
	@Override
	public void execute(ProcessExecutionContext processExecutionContext) throws Exception {
		OaPendComponent component=new OaPendComponent();
		//根据流程的实例ID去OA的表查找对应的发送待办失败数据。
		BO bo_eu_faid_data =SDK.getBOAPI().query("BO_EU_FAID_DATA",true).
		addQuery("BINDID=", processExecutionContext.getProcessInstance().getId()).detail();

		
			if (bo_eu_faid_data!=null) {
				String changed = bo_eu_faid_data.getString("CHANGED");
				// Code "1" looks up the stored PROCESS_ID and TASK_ID and resends only when both
				// instances still exist.
				if(changed.equals("1")){
					//如果是发送待调用发送待办
					ProcessInstance processInstance = SDK.getProcessAPI().getInstanceById(bo_eu_faid_data.getString("PROCESS_ID"));
					TaskInstance taskInstance = SDK.getTaskAPI().getInstanceById(bo_eu_faid_data.getString("TASK_ID"));
					//进行二次状态修改
					if(taskInstance!=null&&processInstance!=null){
						System.out.println("这是发送待办调用发送待办数据发送问题");
						sendOAPRocess(bo_eu_faid_data,processExecutionContext,taskInstance,processInstance);
					}
				}else if(changed.equals("2")){
					
					//更新调用发送待办数据
					
					ProcessInstance processInstance = SDK.getProcessAPI().getInstanceById(bo_eu_faid_data.getString("PROCESS_ID"));
					// Code "2" reuses the stored TASK_ID and, like code "1", acts only when both
					// instances are found.
					TaskInstance taskInstance = SDK.getTaskAPI().getInstanceById(bo_eu_faid_data.getString("TASK_ID"));
					//进行二次状态修改
					if(taskInstance!=null&&processInstance!=null){
						System.out.println("这是更新调用发送待办数据发送问题");
						//调用更新代办
						component.readOa(taskInstance.getId());
					}
				}else if(changed.equals("3")){
					//删除调用发送待办数据
					ProcessInstance processInstance = SDK.getProcessAPI().getInstanceById(bo_eu_faid_data.getString("PROCESS_ID"));
					// Code "3" ignores the stored TASK_ID and uses the process's start task
					// instead; a missing process yields a null task, so nothing is sent.
					TaskInstance taskInstance = processInstance != null ? SDK.getTaskAPI().getInstanceById(processInstance.getStartTaskInstId()) : null;
					
					//进行二次状态修改
					if(processInstance!=null&&taskInstance!=null){
						System.out.println("这是删除调用发送待办数据发送问题");
						//调用删除待办
						component.readOa(taskInstance.getId());
					}
								
					
				}else if(changed.equals("4")){
					//结束调用发送待办数据发送
					
					//使用当前实例结束发送待办
					ProcessInstance processInstance = SDK.getProcessAPI().getInstanceById(bo_eu_faid_data.getString("PROCESS_ID"));
					// Code "4" uses the stored TASK_ID as codes "1" and "2" do.
					TaskInstance taskInstance = SDK.getTaskAPI().getInstanceById(bo_eu_faid_data.getString("TASK_ID"));
					System.out.println("这是结束调用发送待办数据发送问题");
					//调用结束待办
					component.readOa(taskInstance.getId());
				}
		}
			
			
			
		
		
		
	}
	
	/**
	 * 发送待办
	 */
	public boolean sendOAPRocess(BO  bo,ProcessExecutionContext processExecutionContext,TaskInstance taskInstance,ProcessInstance processInstance) throws IOException, DocumentException{
		
		// Returns true only when the nested reply's result element reads "success"; the failure
		// record is updated in both outcomes.
		boolean flag=false;
		
		XmlDatasUtil xmlDatasUtil=new XmlDatasUtil();
		//外部系统代号ID
		xmlDatasUtil.setExternal_system_ID("LCZD");
		//外部系统的待办ID，也就是当前任务的实例ID
		xmlDatasUtil.setOther_system_to_do_ID(taskInstance.getId());
		//外部系统的待办标题
		BO bo_act_coe_publish =SDK.getBOAPI().query("BO_ACT_COE_PUBLISH",true).
		addQuery("BINDID=", processInstance.getId()).detail();
		// The title source is chosen in order: PROCESS_TITLE from the publish form, then
		// F_LMDOOGTE from the second form table, then the process title. Only the first path
		// replaces "&", so "A&B" becomes "A-B".
		if(bo_act_coe_publish!=null){
			String PROCESS_TITLE = bo_act_coe_publish.getString("PROCESS_TITLE");
			if (PROCESS_TITLE.contains("&")) {
				xmlDatasUtil.setProcess_title(" 您有一条待办流程【"+PROCESS_TITLE.replace("&", "-")+"】,点击进行处理");
			}else{
				xmlDatasUtil.setProcess_title(" 您有一条待办流程【"+PROCESS_TITLE+"】,点击进行处理");
			}
			
		}else{
			BO bo_eu_1664184390101 =SDK.getBOAPI().query("BO_EU_1664184390101",true).
			addQuery("BINDID=", processInstance.getId()).detail();
			if (bo_eu_1664184390101!=null) {
				String PROCESS_TITLE = bo_eu_1664184390101.getString("F_LMDOOGTE");
				xmlDatasUtil.setProcess_title(" 您有一条待办流程【"+PROCESS_TITLE+"】,点击进行处理");
			}else{
				//未对接流程OA待办
				xmlDatasUtil.setProcess_title(" 您有一条待办流程【"+processInstance.getTitle()+"】,点击进行处理");
			}
		}

		//外部系统的待办链接地址-PC端
		//portal门户地址
		String portalUrl = SDK.getPortalAPI().getPortalUrl();
		//目前是http的地址
		if (portalUrl.equals("http://10.114.11.135:8088/portal")) {
			//存在门户
			portalUrl="https://bpm.example:8088/portal/";
		}
		// Query separators are written as "&amp;" because the URL is placed inside XML.
		xmlDatasUtil.setPcurl(portalUrl+"/r/or?cmd=com.yili_form_page_open&amp;oauthName=oauthLogin&amp;processInstId="+processInstance.getId()+"&amp;taskInstId="+taskInstance.getId()+"&amp;openState="+taskInstance.getState());
		//外部系统的待办链接地址-移动端
		xmlDatasUtil.setMobileurl(portalUrl+"/r/or?cmd=com.yili_form_page_open&amp;corpid=YOUR_CORP_ID&amp;appAgentId=YOUR_AGENT_ID&amp;oauthName=wechat&amp;casaccount="+taskInstance.getTarget()+"&amp;processInstId="+processInstance.getId()+"&amp;taskInstId="+taskInstance.getId()+"&amp;openState="+taskInstance.getState());
		//to_do_login_account
		String target = taskInstance.getTarget();
		// The task's target is matched as WORKCODE to find the OA LOGINID. Without a match, the
		// login account, nooperator and creater hr code fields are never set.
		BO bo_eu_oa_reson =SDK.getBOAPI().query("BO_EU_OA_RESON",true).
		addQuery("WORKCODE=", target).detail();
		System.out.println("bo>>>>>>>>>>"+bo_eu_oa_reson);
		if (bo_eu_oa_reson!=null) {
			xmlDatasUtil.setTo_do_login_account(bo_eu_oa_reson.getString("LOGINID"));
		}
		//外部系统待办创建日期时间
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
		// The timestamp is split at its first space. time keeps that leading space, as in "
		// 09:30:00", and the date fields take the text before it.
		String format = df.format(taskInstance.getBeginTime());
		String time=format.substring(format.indexOf(" "),format.length());
		// The completion time is filled with the creation time, the same as the receive time
		// below.
		xmlDatasUtil.setTo_do_creation_time(time);
		//外部系统待办完成时间（暂时无客户端）
		xmlDatasUtil.setTo_do_completion_time(time);
		//外部待办待办状态
		xmlDatasUtil.setTo_do_status("0");
		//非公文待办类型
		xmlDatasUtil.setTo_do_official_type("0");
		//待办来源0:OA待办1:短信2:邮件注意。（目前暂不启用邮件发送功能，1:短信）
		xmlDatasUtil.setViewtype("0");
		//待办创建日期
		xmlDatasUtil.setCreatedate(format.substring(0, format.indexOf(" ")));
		//待办转已办
		xmlDatasUtil.setDonedate(format.substring(0, format.indexOf(" ")));
		//待办到达时间
		xmlDatasUtil.setReceivedate(format.substring(0, format.indexOf(" ")));
		//到达时间
		xmlDatasUtil.setReceivetime(time);
		//节点类型0-审批节点、3-归档
		xmlDatasUtil.setCurrentnodetype("0");
		//OA流程实例ID（对应OA流程id）
		xmlDatasUtil.setRequestcode(processInstance.getId());
		//OA当前节点名称
		xmlDatasUtil.setCurrentnodename(SDK.getRepositoryAPI().getProcessNode(processInstance.getProcessDefId(),taskInstance.getActivityDefId()).getName());
		
		//获取流程节点处理人信息
		String AppId = processInstance.getAppId();
		// The node-handler ASLP is called in the context of the process's own app, with a session
		// of the process creator.
		String aslpurl="aslp://com.evvalio.apps.processtrends/processNodeInfoASLP";
		Map<String, Object> params = new HashMap<>();
		params.put("processInstId", processInstance.getId());
		params.put("sid", UserContext.fromUID(processInstance.getCreateUser()).getSessionId());
		AppAPI api = SDK.getAppAPI();
		ResponseObject ro = api.callASLP(api.getAppContext(AppId), aslpurl, params);
		String username = "";
		String userid = "";
		// processBudgetModelList is converted to a string and parsed as a JSON array; each entry
		// must carry executor and userid2 keys, and executors are joined with trailing spaces.
		if(ro.isOk()){
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			Object  processBudgetModelList = ro.get("processBudgetModelList");
			JSONArray parseArray = JSON.parseArray(String.valueOf(processBudgetModelList));
			if (!parseArray.isEmpty()) {
				for (int i = 0; i < parseArray.size(); i++) {
					JSONObject parseObject = JSONObject.parseObject(parseArray.get(i).toString());
					String executor = parseObject.get("executor").toString();
					String userid2 = parseObject.get("userid2").toString();
					username += executor+" ";
				}
			}
		}
		
		if (bo_eu_oa_reson!=null) {
			xmlDatasUtil.setNooperator(bo_eu_oa_reson.getString("LOGINID"));
		}
		xmlDatasUtil.setWorkcode("");
		String title = processInstance.getTitle();
		// "&" has no special meaning in a regex, so replaceAll here acts like the plain replace
		// used for PROCESS_TITLE.
		if (title.contains("&")) {
			xmlDatasUtil.setWorkflowname(title.replaceAll("&", "-"));
		}else{
			xmlDatasUtil.setWorkflowname(processInstance.getTitle());
		}
		if (bo_eu_oa_reson!=null) {
			xmlDatasUtil.setCreaterhrcode(bo_eu_oa_reson.getString("LOGINID"));
		}
		
		xmlDatasUtil.setCreaterworkcode("");
		

		//SOAP对接
		HttpClientUtils httpClientUtil = new HttpClientUtils();
		// The SOAP endpoint comes from the taskurl property of the integration app, so each
		// environment sets its own target.
		String taskurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "taskurl");
		String s = httpClientUtil.SendPend(taskurl,xmlDatasUtil);
		
		System.out.println("手动发送待办===>"+processInstance.getTitle()+"===>状态码============》》》》》》》》》》》》"+s);
		//解析返回结果
		Document parseText = null;
		try {
			parseText = parseXml(s);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		// The reply envelope is walked through Body, InsertTodoCominfoResponse and out; the text
		// of out is itself an XML document.
		Element root = parseText.getRootElement();
		Element element = root.element("Body").element("InsertTodoCominfoResponse").element("out");
		String text = element.getText();
		
		// The inner document is parsed a second time to reach its result and message children,
		// which decide the flag and are printed.
		Document parseText2 = parseXml(text);
		Element root2 = parseText2.getRootElement();
		
		Element result = root2.element("result");
		Element element2 = root2.element("message");
		
		String string = result.getData().toString();
		String string2 = element2.getData().toString();
		if (string.equals("success")) {
			System.out.println("手动发送待办成功===>"+processInstance.getTitle()+"===>"+taskInstance.getTarget()+"====>"+string+"===>"+string2);
			flag=true;
		}else{
			System.out.println("手动发送待办失败===>"+processInstance.getTitle()+"===>"+taskInstance.getTarget()+"====>"+string+"===>"+string2);
			flag=false;
		}
		
		// The envelope root element is stored on OA_RESULT and the day on OA_DATE as yyyy-MM-dd,
		// then the record is persisted.
		bo.set("OA_RESULT", root);
		//获取修改时间

		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd");
		bo.set("OA_DATE", sdf.format(new Date()));
		SDK.getBOAPI().update("BO_EU_FAID_DATA", bo);
		return flag;
	}

	/**
	 * 解析XML文本，不允许DOCTYPE声明和外部实体
	 */
	private static Document parseXml(String text) throws DocumentException {
		// DOCTYPE declarations and external general and parameter entities are switched off. A
		// reply that carries a DOCTYPE fails with DocumentException, and a parser that rejects a
		// feature has its SAXException wrapped the same way.
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(text));
	}
}

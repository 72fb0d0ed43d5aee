/*
 * Pushes a to-do notice for one task to an external to-do system and records the push.
 * SendProcessByOA loads the process and task instances and fills an XmlDatasUtil from them and
 * from the BO_EU_OA_RESON row keyed by the task target, then calls a process-node ASLP. If
 * BO_EU_OA_MOBILEURL has no row for the task id yet, it posts the record to the configured taskurl
 * and stores every field, the raw response and the send time in a new row. It answers ok when the
 * response contains success. Otherwise it answers error and starts a separate process carrying a
 * BO_EU_FAID_DATA row with the task and process ids.
 */
package com.jalmevik.user.apps.integration.controller;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.integration.XmlDatasUtil;
import com.jalmevik.user.apps.integration.util.HttpClientUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.DocumentException;

@Controller
public class SendOAProcessController {

	@Mapping("com.jalmevik.user.apps.integration.controller.SendOAProcessController.SendProcessByOA")
	public JSONObject SendProcessByOA(String sid,String taskInstId,String processInstId,String isSave) throws IOException, DocumentException {
		// LinkedHashMap keeps keys in insertion order; result is the only key ever put, and it is
		// absent when the task was already pushed.
		JSONObject result = new JSONObject(new LinkedHashMap());
		//获取流程实例
		ProcessInstance instanceById = SDK.getProcessAPI().getInstanceById(processInstId);
		//获取任务实例
		TaskInstance instanceById1 = SDK.getTaskAPI().getInstanceById(taskInstId);
		
		XmlDatasUtil xmlDatasUtil = new XmlDatasUtil();
		xmlDatasUtil.setExternal_system_ID("LCZD");//外部系统编号
		xmlDatasUtil.setOther_system_to_do_ID(instanceById1.getId());//外部系统待办编号
		
		ProcessDefinition processDefinition = SDK.getRepositoryAPI().getProcessDefinition(instanceById.getProcessDefId());
		String processName = processDefinition.getName();
		xmlDatasUtil.setProcess_title(" 您有一条草稿流程保存成功【"+processName+"】");//工单/流程标题
		//门户地址
		String portalUrl = SDK.getPortalAPI().getPortalUrl();
		// When the portal reports one specific base address, a fixed alternative base replaces it
		// for both links below.
		if(portalUrl.equals("http://203.0.113.10:8088/portal")) {
			portalUrl = "https://bpm.example:8088/portal/";
		}
		// Query separators are written as the XML entity &amp;, so the sent and stored strings
		// hold the escaped form, which is also saved as-is into PCURL and MOBILEURL.
		xmlDatasUtil.setPcurl(portalUrl+"/r/or?cmd=com.yili_form_page_open&amp;oauthName=oauthLogin&amp;processInstId="+instanceById.getId()+"&amp;taskInstId="+instanceById1.getId());//PC端URL地址
		// The mobile link also carries the task target as casaccount, which ties it to the
		// receiving account.
		xmlDatasUtil.setMobileurl(portalUrl+"/r/or?cmd=com.yili_form_page_open&amp;corpid=YOUR_CORP_ID&amp;appAgentId=YOUR_AGENT_ID&amp;oauthName=wechat&amp;casaccount="+instanceById1.getTarget()+"&amp;processInstId="+instanceById.getId()+"&amp;taskInstId="+instanceById1.getId());//移动端URL地址
		//设置收件人
		String target = instanceById1.getTarget();
		System.out.println("当前账户======》》》》"+target);
		// Looks up the receiver's account row by WORKCODE equal to the task target; when no row is
		// found, the login account, operator and creator HR code all stay null.
		BO bo_eu_oa_reson = SDK.getBOAPI().query("BO_EU_OA_RESON", true).addQuery("WORKCODE=", target).detail();
		System.out.println("bo>>>>>>>>>>"+bo_eu_oa_reson);
		if(bo_eu_oa_reson != null) {
			xmlDatasUtil.setTo_do_login_account(bo_eu_oa_reson.getString("LOGINID"));//接收待办登录账号
		}
		
		//设置创建时间和接收时间
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
		// Formats the task begin time once as yyyy-MM-dd HH:mm:ss and splits it at its single
		// space: the part before is the date, and the part from the space on is the time with a
		// leading space, e.g. " 15:29:34".
		String str = df.format(instanceById1.getBeginTime());
		String substring = str.substring(str.indexOf(" "), str.length());
		xmlDatasUtil.setTo_do_creation_time(substring);//待办创建时间2022-02-10 15:29:34
		
		//待办结束时间
		xmlDatasUtil.setTo_do_completion_time(substring);//待办完成时间2022-02-10 15:29:34
		xmlDatasUtil.setTo_do_status("0");//待办状态0表示待办，1表示办结（必填）
		xmlDatasUtil.setTo_do_official_type("0");//0文工作单，1表示文公文（必填）
		xmlDatasUtil.setViewtype("0");//查看类型(0可重复查看，-1仅限一次查看)
		// The creation, done and receive dates all get the same date part of the task begin time.
		xmlDatasUtil.setCreatedate(str.substring(0, str.indexOf(" ")));//流程创建日期2022-02-10
		xmlDatasUtil.setDonedate(str.substring(0, str.indexOf(" ")));//流程结束日期2022-02-10
		xmlDatasUtil.setReceivedate(str.substring(0, str.indexOf(" ")));//节点接收日期2022-02-10
		
		//节点接收时间
		xmlDatasUtil.setReceivetime(substring);//节点接收时间2022-02-10 15:29:34
		xmlDatasUtil.setCurrentnodetype("0");//节点状态（0新传1提交2校准3办结4归档5抽回）
		xmlDatasUtil.setRequestcode(instanceById.getId());//请求编号
		
		//获取当前流程节点的name
		xmlDatasUtil.setCurrentnodename(SDK.getRepositoryAPI().getProcessNode(instanceById.getProcessDefId(), instanceById1.getActivityDefId()).getName());//当前节点名称
		
		//调用流程动态的ASLP组件
		String sourceAppId = instanceById.getAppId();
		String aslp = "aslp://com.evvalio.apps.processtrends/processNodeInfoASLP";
		Map params = new HashMap();
		params.put("processInstId", instanceById.getId());
		params.put("sid", sid);
		AppAPI appAPI = SDK.getAppAPI();
		// The ASLP runs in the context of the process's own app, before the push, so an exception
		// from it ends the call before anything is sent.
		appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
		
		String username = "";
		String userid = "";
		
		if(bo_eu_oa_reson != null) {
			xmlDatasUtil.setNooperator(bo_eu_oa_reson.getString("LOGINID"));//办理人账号
		}
		
		xmlDatasUtil.setWorkcode("");//OA工号
		xmlDatasUtil.setWorkflowname(instanceById.getTitle());//流程标题
		
		if(bo_eu_oa_reson != null) {
			xmlDatasUtil.setCreaterhrcode(bo_eu_oa_reson.getString("LOGINID"));//创建人HR工号
		}
		xmlDatasUtil.setCreaterworkcode("");//创建人OA工号
		
		//发送待办接口
		HttpClientUtils httpClientUtil = new HttpClientUtils();
		
		//查询避免重复推送给oa
		BO bo_eu_oa_mobileurl = SDK.getBOAPI().query("BO_EU_OA_MOBILEURL", true).addQuery("TODOID=", instanceById1.getId()).detail();
		if(bo_eu_oa_mobileurl == null) {
			//获取配置文件中的url地址
			String taskurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "taskurl");
			// The response text is both stored as OA_RESULT and tested below.
			String s = httpClientUtil.SendPend(taskurl, xmlDatasUtil);
			//记录一下返回的参数信息到BO_EU_OA_MOBILEURL表
			BO bo = new BO();
			bo.set("OUTSYSID", xmlDatasUtil.getExternal_system_ID());//外部系统编号
			bo.set("TODOID", xmlDatasUtil.getOther_system_to_do_ID());//外部系统待办编号
			bo.set("CONTENT", xmlDatasUtil.getProcess_title());//工单/流程标题
			bo.set("PCURL", xmlDatasUtil.getPcurl());//PC端URL地址
			bo.set("MOBILEURL", xmlDatasUtil.getMobileurl());//移动端URL地址
			bo.set("HRCODE", xmlDatasUtil.getTo_do_login_account());//接收待办登录账号
			bo.set("STATUS", xmlDatasUtil.getTo_do_status());//待办状态0表示待办，1表示办结（必填）
			bo.set("WFTYPE", xmlDatasUtil.getTo_do_official_type());//0文工作单，1表示文公文（必填）
			bo.set("VIEWTYPE", xmlDatasUtil.getViewtype());//查看类型(0可重复查看，-1仅限一次查看)
			bo.set("CREATEDATES", xmlDatasUtil.getCreatedate());//流程创建日期2022-02-10
			bo.set("NEWCREATETIME", xmlDatasUtil.getTo_do_creation_time());//待办创建时间2022-02-10 15:29:34
			bo.set("DONEDATE", xmlDatasUtil.getDonedate());//流程结束日期2022-02-10
			bo.set("NEWDONETIME", xmlDatasUtil.getTo_do_completion_time());//待办完成时间2022-02-10 15:29:34
			bo.set("RECEIVEDATE", xmlDatasUtil.getReceivedate());//节点接收日期2022-02-10
			bo.set("RECEIVETIME", xmlDatasUtil.getReceivetime());//节点接收时间2022-02-10 15:29:34
			bo.set("CURRENTNODETYPE", xmlDatasUtil.getCurrentnodetype());//节点状态（0新传1提交2校准3办结4归档5抽回）
			bo.set("REQUESTCODE", xmlDatasUtil.getRequestcode());//请求编号
			bo.set("CURRENTNODENAME", xmlDatasUtil.getCurrentnodename());//当前节点名称
			bo.set("NOOPERATOR", xmlDatasUtil.getNooperator());//办理人账号
			bo.set("CREATERHRCODE", xmlDatasUtil.getCreaterhrcode());//创建人HR工号
			bo.set("WORKFLOWNAME", xmlDatasUtil.getWorkflowname());//流程标题
			bo.set("OA_RESULT", s);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Send time of the push, separate from the task times copied above.
			bo.set("OA_DATE", sdf.format(new Date()));
			
			//写入bo
			SDK.getBOAPI().createDataBO("BO_EU_OA_MOBILEURL", bo, UserContext.fromUID(instanceById1.getTarget()));
			//返回json
			if(s.contains("success")) {
				result.put("result", "ok");
			}else {
				result.put("result", "error");
				System.out.println("发送待办任务失败，请联系管理员查看是否出现错误");
				
				//发流程
				TaskInstance taskInstance = SDK.getTaskAPI().getInstanceById(taskInstId);
				// On failure, a separate process is created under admin and titled with the task
				// target, to carry the failed task and process ids.
				ProcessInstance processInstance = SDK.getProcessAPI().createProcessInstance("obj_ef1918ca1f9c46948f56bd5f77f4e646",
						"admin", taskInstance.getTarget() + "失败更新待办");
				
				//数据写入
				BO bo_faid = new BO();
				bo_faid.set("CHANGED", "1");
				bo_faid.set("TASK_ID", taskInstId);
				bo_faid.set("PROCESS_ID", processInstId);
				
				UserContext userContext = UserContext.fromUID("admin");
				// 新增数据
				SDK.getBOAPI().create("BO_EU_FAID_DATA", bo_faid, processInstance, userContext);
				
				//调用流程向下执行
				SDK.getProcessAPI().start(processInstance);
			}
		}

		return result;
	}
}

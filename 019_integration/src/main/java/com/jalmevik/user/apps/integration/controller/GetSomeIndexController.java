/*
 * Serves a page template and starts a publish process for the calling user. getProcessCenter
 * creates a process instance and sets its createType variable to oa. It then has setData write the
 * initial BO_ACT_COE_PUBLISH row, starts the instance and renders the form of its first active
 * task. setData runs between creation and start, so the row is bound to the instance before any
 * task is active. It fills in the applicant, department, draft flags and reviewer fields taken
 * from the user's department path.
 */
package com.jalmevik.user.apps.integration.controller;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.sdk.local.SDK;

import java.util.Date;
import java.util.LinkedHashMap;

@Controller
public class GetSomeIndexController {
	@Mapping("com.jalmevik.user.apps.integration.controller.GetSomeIndexController.toIndex")
	public String toIndex() {
		 // Merges the template with an empty parameter map, so the page gets no server-side
		 // values.
		 return HtmlPageTemplate.merge("com.jalmevik.user.apps.yili.integration", "domainprocess.html", new LinkedHashMap());
	}
	
	@Mapping("com.jalmevik.user.apps.integration.controller.GetSomeIndexController.getProcessCenter")
	public String getProcessCenter(UserContext me, RequestParams params) {
		// 创建流程实例
		ProcessInstance processInstance = SDK.getProcessAPI().createProcessInstance(
				 "obj_fb1c7a54b98b412187388c8bab407362", me.getUID(),
				me.getUserName() + "发起流程发布流程");

		// Set before start, so the variable already holds oa when the instance begins running.
		SDK.getProcessAPI().setVariable(processInstance, "createType", "oa");
		// 数据操作
		setData(me, processInstance);
		// 流程向下执行
		TaskInstance taskInstance = SDK.getProcessAPI().start(processInstance).fetchActiveTasks()
				.get(0);
		String url = SDK.getPortalAPI().getPortalUrl()
				+ "/r/w?sid=" + me.getSessionId()
				+ "&cmd=CLIENT_BPM_FORM_MAIN_PAGE_OPEN&processInstId=" + processInstance.getId() + "&taskInstId="
				+ taskInstance.getId() + "&openState=1&reloadedFile=1";

		// Returns the form page of the new task, opened under the same user context that created
		// the instance.
		return SDK.getFormAPI()
				.getFormPage(me, processInstance.getId(), taskInstance.getId(), taskInstance.getState(), 1,
						"", "", "", true);
	}

	/**
	 * Builds one BO_ACT_COE_PUBLISH row for the given instance under the given user; each call
	 * makes a new PUBLISHID UUID, so two calls create two rows with different ids.
	 */
	public void setData(UserContext userContext, ProcessInstance processInstance) {
		BO bo = new BO();
		
		//设置项目团队和团队名称为空
		bo.set("TEAMID", "");
		bo.set("TEAMNAME", "");
		
		//设置发布流水号
		bo.set("PUBLISHID", UUIDGener.getUUID());
		
		//设置申请人
		bo.set("APPLYUSERID", userContext.getUID());
		bo.set("APPLYUSERNAME", userContext.getUserName());
		
		//设置申请部门
		String deptId = userContext.getUserModel().getDepartmentId();
		bo.set("APPLYDEPTID", deptId);
		// Stores the resolved department name as text beside its id.
		bo.set("APPLYDEPTNAME", SDK.getORGAPI().getDepartmentById(deptId).getName());
		
		//设置申请日期
		bo.set("APPLYDATE", new Date());
		
		//设置存草稿与新增
		bo.set("SAVESTATUS", 1);
		bo.set("CREATETYPE", 1);
		
		//设置校对人和流程经理
		//获取当前用户所在部门所有父分支
		String departmentId = userContext.getUserModel().getDepartmentId();
		String allpath = SDK.getORGAPI().getDepartmentById(departmentId).getPathNameOfCache();
		String[] patharr = allpath.split("/");
		StringBuffer buffer = new StringBuffer();
		// Builds one '?' placeholder per path segment, so a path split into three segments gives
		// "?,?,?," before trimming, matching the patharr bind values one for one.
		for(String str : patharr){
			buffer.append("?").append(",");
		}
		// Drops the trailing comma; this needs at least one path segment, because an empty split
		// result would leave the buffer empty and substring(0, -1) would throw.
		String substring = buffer.substring(0,buffer.length() - 1);
		//根据所在部门匹配校对人
		RowMap data = DBSql.getMap("select DEAPRTMNUM,PROCESSMNUMBER from BO_ACT_PROCESSMANAGER where ORGDEPART in ("+substring+")", (Object[]) patharr);
		// With no matching row, both reviewer fields are left unset rather than written as empty.
		if(null != data){
			bo.set("DEPARTMENT_PROOFREADER",data.getString("DEAPRTMNUM"));
			bo.set("PROCESS_MANAGER", data.getString("PROCESSMNUMBER"));
		}
		
		//写入wsid
		bo.set("WSID", "7d3ca852-a0bd-42e6-80b1-3dcea6f55083");
		
		//发布指示
		bo.set("RELEASE_INSTRUCTIONS", "<div id=\"RELEASE_INSTRUCTIONS_htmlRead\" class=\"readonly-html-div\" style=\"width: 100%;\"><style style=\"display: none;\">#RELEASE_INSTRUCTIONS_htmlRead img{vertical-align:bottom}li{list-style: inherit;}</style><p style=\"margin: 0px; text-align: center; line-height: 1.5em; display: block;\"><strong><span style=\";font-family:宋体;font-size:24px\"><br></span></strong></p><p style=\"margin: 0px; text-align: justify; line-height: 1.5em; display: block;\"><span style=\";font-family:仿宋_GB2312;font-size:21px\">各事业部、分（子）公司、总部各部（室）：</span></p><p style=\"margin: 0px; text-indent: 43px; text-align: justify; line-height: 1.5em; display: block;\"><span style=\";font-family:仿宋_GB2312;font-size:21px\">为</span><span style=\";font-family:宋体;font-size:21px\">xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx</span><span style=\";font-family:仿宋_GB2312;font-size:21px\">，现下发《</span><span style=\";font-family:宋体;font-size:21px\">xxxxxxxxxxxxxxx</span><span style=\";font-family:仿宋_GB2312;font-size:21px\">》，请各单位遵照执行。</span></p><p style=\"margin: 5px 0px; text-indent: 43px; text-align: justify; line-height: 1.5em; display: block;\"><span style=\";font-family:仿宋_GB2312;font-size:21px\">特此通知。</span></p><p style=\"margin: 5px 0px; text-indent: 43px; text-align: right; line-height: 1.5em; display: block;\"><span style=\"text-indent: 299px; font-family: 仿宋_GB2312; font-size: 21px;\">（xxxxxxxxx）单位名称</span></p><p style=\"margin: 5px 0px; text-indent: 43px; text-align: right; line-height: 1.5em; display: block;\"><span style=\"font-family: 仿宋_GB2312; font-size: 21px;\">2022年7月27日</span></p></div>");
		
		// Creates the row bound to the process instance and user; getProcessCenter calls this
		// before start.
		SDK.getBOAPI().create("BO_ACT_COE_PUBLISH", bo, processInstance, userContext);
	}

}

/*
 * Renders the mobile page by merging the app's domainprocess.html template with an empty variable
 * map and returning the merged HTML.
 */
package com.jalmevik.user.apps.yili.reportform.controller;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

import java.util.HashMap;
import java.util.Map;

/**
 * 移动端页面控制层
 *
 */
@Controller
public class ToKmsMobileController {
 

	/**
	 * With session = false this route runs without a logged-in session, and the noSession fields
	 * record the reason the platform asks for.
	 */
	@Mapping(value = "com.jalmevik.user.apps.reportform.toKmsMobilePage", session = false, noSessionEvaluate = "无安全隐患", noSessionReason = "用户访问用户链接.得到用户会话")
	public String openRepositoryHome(String digitalYiliToken) {
		// No values are placed in the scope, so the template gets no server-side variables.
		Map<String, Object> scope = new HashMap<String, Object>();

		// The first argument is the app id under which the platform finds the template file.
		return HtmlPageTemplate.merge("com.jalmevik.user.apps.yili.reportform", "domainprocess.html", scope);
 
	}
 
}

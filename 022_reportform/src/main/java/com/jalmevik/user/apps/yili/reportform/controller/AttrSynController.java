/*
 * Exposes three request mappings. One hands incrementSyn requests to AttrSynService, one renders
 * territory.html from the com.jalmevik.user.apps.yili.integration templates with the session id,
 * and one issues a JWT for the session's user.
 */
package com.jalmevik.user.apps.yili.reportform.controller;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.yili.reportform.service.AttrSynService;
import com.jalmevik.user.apps.yili.reportform.util.JwtUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@Controller
public class AttrSynController {

	@Mapping("com.jalmevik.user.apps.yili.reportform.service.AttrSynService_incrementSyn")
	public String incrementSyn(UserContext uc, RequestParams params) {

		return new AttrSynService().incrementSyn(uc, params);
	}
	@Mapping("com.jalmevik.user.apps.integration.controller.GetmeritsController.getHtml")
	public String getHtml(String sid) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put("sid", sid);
		String html = "territory.html";
		return HtmlPageTemplate.merge("com.jalmevik.user.apps.yili.integration", html, map);
	}

	@Mapping("com.jalmevik.user.apps.yili.reportform.service.getToken")
	public JSONObject achievements(String sid) {


		  UserContext fromSessionId = UserContext.fromSessionId(sid);
		  System.err.println("=====fromSessionId======="+fromSessionId);
		  JSONObject result = new JSONObject();
		  Map<String,Object> claims = new HashMap<>();
		  claims.put("userName", fromSessionId.getUID());
		  String jwt_token=JwtUtils.getAccessToken("userId", claims);
		  String username = JwtUtils.getUserName(jwt_token);
		  System.out.println("userName="+username);
		  result.put("token",jwt_token); 
		  result.put("uid",username);

		return result;
	}

}

/*
 * Parses the cookie argument as a JSON object and reads one user id key from it, then always
 * returns null.
 */
package com.jalmevik.user.apps.integration.controller;

import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.alibaba.fastjson.JSONObject;

@Controller
public class getCookieController {
	
	@Mapping("")
	public String getCookieTourl(String cookie) {
		//解析cookie的信息
		JSONObject result = JSONObject.parseObject(cookie);
		result.getString("yili_userid");
		
		return null;
	}

}

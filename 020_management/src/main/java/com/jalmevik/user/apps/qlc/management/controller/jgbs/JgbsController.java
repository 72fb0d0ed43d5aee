/*
 * Handles the single institution-change load request: it creates a JgbsWeb bound to the calling
 * user and returns that object's loadData result for the given request parameters unchanged.
 */
package com.jalmevik.user.apps.qlc.management.controller.jgbs;

import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.jalmevik.user.apps.qlc.management.web.jgbs.JgbsWeb;

@Controller
public class JgbsController {

	/**
	 * 功能描述: 机构变更初始化数据加载
	 * 
	 */
	@Mapping("com.jalmevik.user.apps.qlc.management.jgbs.loadData")
	public String loadData(UserContext uc, RequestParams requestParams) {
		JgbsWeb jgbsWeb = new JgbsWeb(uc);
		return jgbsWeb.loadData(requestParams);
	}

}

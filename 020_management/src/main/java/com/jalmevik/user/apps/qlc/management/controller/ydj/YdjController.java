/*
 * Handles the single pre-registration jzcpdjbm command by creating a YdjWeb for the calling user
 * and returning its jzcpdjbm result.
 */
package com.jalmevik.user.apps.qlc.management.controller.ydj;

import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.jalmevik.user.apps.qlc.management.web.ydj.YdjWeb;

@Controller
public class YdjController {

	/**
	 * 功能描述: 预登记初始化数据加载
	 * 
	 */
	@Mapping("com.jalmevik.user.apps.qlc.management.ydj.jzcpdjbm")
	public String emptyData(UserContext uc, RequestParams requestParams) {
		YdjWeb ydjWeb = new YdjWeb(uc);
		// Forwards the raw request parameters unchanged.
		return ydjWeb.jzcpdjbm(requestParams);
	}
}

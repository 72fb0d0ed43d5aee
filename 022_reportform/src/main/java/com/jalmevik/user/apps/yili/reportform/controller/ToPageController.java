/*
 * Serves page jumps for the boards and views, plus two data calls, through ToPageService. Each
 * handler builds a fresh service with the caller's context and passes the same context and params
 * to the service method of the same name. All handlers except frameView return the service result
 * directly, so any exception reaches the framework. frameView logs a fixed console line on any
 * Exception and returns null. Several route keys use the integration.service prefix while the
 * others use reportform.service, and clients must request each key exactly as written.
 */
package com.jalmevik.user.apps.yili.reportform.controller;

import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.yili.reportform.service.ToPageService;

/**
 * 看板与视图页面跳转
 *
 */
@Controller
public class ToPageController {

	/**
	 * 跳转首页（流程管理看板）
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.ToPageService_toIndex", desc = "跳转首页（流程管理看板）")
	public String toIndex(UserContext uc, RequestParams params) {
		// The returned string is the page the service renders for the home board.
		return new ToPageService(uc).toIndex(uc, params);
	}

	/**
	 * 跳转文件管理看板
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.ToPageService_toFileboard", desc = "跳转文件管理看板")
	public String toFileboard(UserContext uc, RequestParams params) {
		// The file board page is rendered by the service and returned unchanged.
		return new ToPageService(uc).toFileboard(uc, params);
	}

	/**
	 * 跳转领域流程绩效看板
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.ToPageService_toTerritory", desc = "领域流程绩效看板")
	public String toTerritory(UserContext uc, RequestParams params) {
		// The domain performance board page comes straight from the service.
		return new ToPageService(uc).toTerritory(uc, params);
	}

	/**
	 * 跳转流程运行看板
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.ToPageService_toDomainprocess", desc = "流程运行看板")
	public String toDomainprocess(UserContext uc, RequestParams params) {
		// The process run board page comes straight from the service.
		return new ToPageService(uc).toDomainprocess(uc, params);
	}

	/**
	 * 跳转个人视图
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.integration.service.ToPageService_toPersonView", desc = "跳转个人视图")
	public String toPersonView(UserContext uc, RequestParams params) {
		// This route key starts with integration.service, not reportform.service, so the client
		// must send that exact key.
		return new ToPageService(uc).toPersonView(uc, params);
	}

	/**
	 * 跳转部门视图
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.integration.service.ToPageService_toDeptView", desc = "跳转部门视图")
	public String toDeptView(UserContext uc, RequestParams params) {
		// The department view page comes straight from the service, with no error handling here.
		return new ToPageService(uc).toDeptView(uc, params);
	}

	/**
	 * 跳转架构视图
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.integration.service.ToPageService_toFrameView", desc = "跳转架构视图")
	public String toFrameView(UserContext uc, RequestParams params) {
		// The architecture view page comes straight from the service.
		return new ToPageService(uc).toFrameView(uc, params);
	}
	
	/**
	 * 架构视图筛选条件:文件类型
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.integration.service.ToPageService_queryTermsFileType", desc = "架构视图筛选条件：文件类型")
	public String queryTermsFileType(UserContext uc, RequestParams params) {
		// The file type filter options come from the service unchanged, and exceptions are not
		// caught.
		return new ToPageService(uc).queryTermsFileType(uc, params);
	}
	
	/**
	 * 架构视图
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.integration.service.ToPageService_frameView", desc = "架构视图")
	public String frameView(UserContext uc, RequestParams params) {
		// frameView is the only handler in this class that turns an exception into a null reply.
		String frameViewVal = null;
		try {
			// The architecture view data is built by the service from the same context and params.
			frameViewVal = new ToPageService(uc).frameView(uc, params);
		} catch (Exception e) {
			// Only a fixed text is logged and the exception is dropped, so the caller gets null.
			SDK.getLogAPI().consoleErr("frameView异常");
		}
		return frameViewVal;
	}

}

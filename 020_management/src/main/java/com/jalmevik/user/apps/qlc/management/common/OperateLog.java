/*
 * Builds one operation-log record from the caller's user id, the current time and eight keys of
 * the given map, then saves it as a new row in the console-select log table; any exception during
 * building or saving is printed and swallowed, so the caller is not told of failures.
 */
package com.jalmevik.user.apps.qlc.management.common;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

import java.util.Date;
import java.util.Map;

public class OperateLog {

	// AWSPaaS平台提供的用户上下文信息，由此可获取当前人的身份信息、组织结构信息、岗位信息等 使用UserContext
	// uc,调用方法OperateLog.addOperateLog(uc, logDataMap);
	public static void addOperateLog(UserContext uc, Map<String, String> logDataMap) {
		System.out.println("保存操作日志请求参数!："+logDataMap);
		try {
			BO xmConsoleSelectLog = new BO();
			xmConsoleSelectLog.set("OPERATOR", uc.getUID());
			xmConsoleSelectLog.set("OPERATION_TIME", new Date());
			// A key missing from the map yields null for its column; the lookup is case-sensitive,
			// so the map must use xmType and openType exactly as spelled here.
			xmConsoleSelectLog.set("XMMC", logDataMap.get("xmmc"));
			xmConsoleSelectLog.set("XMBH", logDataMap.get("xmbh"));
			xmConsoleSelectLog.set("XMJDID", logDataMap.get("xmjdid"));
			xmConsoleSelectLog.set("XMJDMC", logDataMap.get("xmjdmc"));
			xmConsoleSelectLog.set("XMTYPE", logDataMap.get("xmType"));
			xmConsoleSelectLog.set("OPENTYPE", logDataMap.get("openType"));
			xmConsoleSelectLog.set("CONTENT", logDataMap.get("content"));
			xmConsoleSelectLog.set("TITLE", logDataMap.get("title"));
			SDK.getBOAPI().createDataBO("BO_PUB_XM_CONSOLE_SELECT_LOG", xmConsoleSelectLog, uc);
		} catch (Exception e) {
			System.out.println("操作日志添加失败：" + e.getMessage());
			e.printStackTrace();
		}

	}

}

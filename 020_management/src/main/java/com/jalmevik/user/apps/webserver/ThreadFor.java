package com.jalmevik.user.apps.webserver;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.jalmevik.user.apps.webserver.util.ExternalHttpItfUtil;

import java.util.HashMap;

/**
 * 同步NC信财: sends the form's record of a process to the NC service configured under the service id (see
 * ExternalHttpItfUtil); run on a thread of its own, so a failure is only logged.
 */
public class ThreadFor implements Runnable {
	private final String serviceId;
	private final String uid;
	private final String bindId;
	private final BO formBo;

	public ThreadFor(String serviceId, String uid, String bindId, BO formBo) {
		this.serviceId = serviceId;
		this.uid = uid;
		this.bindId = bindId;
		this.formBo = formBo;
	}

	@Override
	public void run() {
		// The thread has no caller to report to, so any failure, an unconfigured service id
		// included, only prints a stack trace.
		try {
			RowMap itf = ExternalHttpItfUtil.itf(serviceId);
			// An ordered JSONObject keeps serviceId, bindId, uid and data in that order in the
			// body.
			JSONObject body = new JSONObject(true);
			body.put("serviceId", serviceId);
			body.put("bindId", bindId);
			body.put("uid", uid);
			body.put("data", formBo.asMap());
			// No extra headers are sent; the reply is printed, not checked.
			String reply = ExternalHttpItfUtil.send(serviceId, bindId, uid, itf.getString("URL"), itf.getString("METHOD"),
					new HashMap<>(), ExternalHttpItfUtil.toJson(body));
			System.out.println("NC同步结果：" + reply);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

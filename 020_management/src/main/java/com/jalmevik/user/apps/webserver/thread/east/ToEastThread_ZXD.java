package com.jalmevik.user.apps.webserver.thread.east;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.webserver.util.ExternalHttpItfUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 中信登要素推送EAST: sends the process's main record (param boName) with its detail rows (param sonBoName), the
 * module type (type) and the registration number (DJBH) to the EAST service configured under the service id;
 * answers whether EAST took them ("success" of its reply).
 */
public class ToEastThread_ZXD implements Callable<Boolean> {
	private final String serviceId;
	private final String uid;
	private final String bindId;
	private final Map<String, Object> param;

	public ToEastThread_ZXD(String serviceId, String uid, String bindId, Map<String, Object> param) {
		this.serviceId = serviceId;
		this.uid = uid;
		this.bindId = bindId;
		this.param = param;
	}

	/**
	 * Never throws. Answers false on any exception, on a reply that parses to null, or when
	 * "success" is absent or not true.
	 */
	@Override
	public Boolean call() {
		try {
			RowMap itf = ExternalHttpItfUtil.itf(serviceId);
			// param must hold boName; sonBoName, type and DJBH may be missing and are then sent as
			// null or skipped.
			String boName = (String) param.get("boName");
			String sonBoName = (String) param.get("sonBoName");
			// A process without a main record still sends, with data as null.
			BO mainBo = SDK.getBOAPI().query(boName).bindId(bindId).detail();
			List<Map<String, Object>> sonList = new ArrayList<>();
			// Without sonBoName the list is sent empty, not left out.
			if (UtilString.isNotEmpty(sonBoName)) {
				for (BO bo : SDK.getBOAPI().query(sonBoName).bindId(bindId).list()) {
					sonList.add(bo.asMap());
				}
			}
			JSONObject body = new JSONObject(true);
			body.put("type", param.get("type"));
			body.put("DJBH", param.get("DJBH"));
			body.put("data", mainBo == null ? null : mainBo.asMap());
			body.put("list", sonList);
			String reply = ExternalHttpItfUtil.send(serviceId, bindId, uid, itf.getString("URL"), itf.getString("METHOD"),
					new HashMap<>(), ExternalHttpItfUtil.toJson(body));
			JSONObject result = JSON.parseObject(reply);
			return result != null && result.getBooleanValue("success");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}

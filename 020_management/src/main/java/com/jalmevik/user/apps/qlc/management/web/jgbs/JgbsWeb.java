/*
 * Reloads the supplementary regulatory-reporting data of one process instance. It takes bindId and
 * boName from the request and reads that record, then deletes the rows of a fixed list of child
 * tables for bindId. Next it refills the two main records, BO_QLC_JG_CSDJYS_CPJBXX and
 * BO_QLC_JGBSBCYS, from master data through LoadMdDataUtil, and finally writes an operate log. The
 * response starts out as a failure and becomes code 200 only when execution reaches the end.
 */
package com.jalmevik.user.apps.qlc.management.web.jgbs;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.pub.management.util.LoadMdDataUtil;
import com.jalmevik.user.apps.qlc.management.common.OperateLog;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JgbsWeb {

	private static final Logger log = LoggerFactory.getLogger(JgbsWeb.class);
	private UserContext uc;
	

	public JgbsWeb(UserContext uc) {
		this.uc=uc;
	}

	/**
	 * 重新加载监管报送补充要素数据
	 */
	public String loadData(RequestParams requestParams) {
		String bindId = requestParams.get("bindId");
		String boName = requestParams.get("boName");
		ResponseObject ro = ResponseObject.newOkResponse();
		// The code is preset to 501, so each early return below reports the not-found message with
		// no extra setup.
		ro.errorCode("501");
		ro.msg("未查询到数据");
		if (UtilString.isEmpty(bindId) || UtilString.isEmpty(boName)) {
			return ro.toString();
		}

		// The record named by boName must exist for bindId. Its XMID and XMJDID choose the master
		// data to load, and its XMMC, XMBH, XMJDID and DJBH fill the log entry.
		BO djysBo = SDK.getBOAPI().query(boName).bindId(bindId).detail();
		if (null == djysBo) {
			return ro.toString();
		}
		try {
			//清空现有的子表数据
			SDK.getBOAPI().removeByBindId("BO_QLC_CSDJYS_CSSYQXX", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_CSDJYS_CSWTRJCCXX", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_CSDJYS_GTSTRXX", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_CSDJYS_XTFYXX", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_ZHXX", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_JYDSXX", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_DBHHXX", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_DBRXX", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_DZYWXX", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_QYDKMX", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_JYDSTXHY", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_QTGQMXXX", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_QTZQMXXX", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_ZCSYQXMXXX", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_DCZCXX", bindId);
			// Both main records are read before the callback, which overwrites their fields in
			// place. If either is null, the callback throws and the catch returns the failure
			// message.
			BO boQlcCsdjysCpjbxx = SDK.getBOAPI().query("BO_QLC_JG_CSDJYS_CPJBXX").detailByBindId(bindId);
			BO boQlcCsJgbsscys = SDK.getBOAPI().query("BO_QLC_JGBSBCYS").detailByBindId(bindId);
			ProcessInstance processInstance = SDK.getProcessQueryAPI().detailById(bindId);
			LoadMdDataUtil loadMdDataUtil = new LoadMdDataUtil(processInstance, uc,false);
			//从主数据中获取到当前的项目信息，带到结构化中继续走
			loadMdDataUtil.setMdAllBo(djysBo.getString("XMID"),
					djysBo.getString("XMJDID"),
					dataBoMap -> {
						// The record is copied from the master-data map, SFSCJZ is reset to "0",
						// the record is saved, and its entry is dropped from dataBoMap because it
						// has been written here.
						BO tmpCpjbxxBo = dataBoMap.get("BO_QLC_JG_CSDJYS_CPJBXX");
						boQlcCsdjysCpjbxx.setAll(tmpCpjbxxBo.asMap());
						boQlcCsdjysCpjbxx.set("SFSCJZ", "0");
						SDK.getBOAPI().update("BO_QLC_JG_CSDJYS_CPJBXX", boQlcCsdjysCpjbxx);
						dataBoMap.remove("BO_QLC_JG_CSDJYS_CPJBXX");

						BO tmpJgbsscys=dataBoMap.get("BO_QLC_JGBSBCYS");
						boQlcCsJgbsscys.setAll(tmpJgbsscys.asMap());
						boQlcCsJgbsscys.set("SFSCJZ","0");
						SDK.getBOAPI().update("BO_QLC_JGBSBCYS",boQlcCsJgbsscys);
						dataBoMap.remove("BO_QLC_JGBSBCYS");
					});

		} catch (Exception e) {
			e.printStackTrace();
			// On failure the code stays 501 and only the message changes.
			ro.msg("加载失败");
			return ro.toString();
		}

		// Logging has its own try, so an error here is printed and the method still returns
		// success.
		try {
			Map<String, String> logDataMap = new HashMap<>();
			logDataMap.put("xmType", "XTYW");
			logDataMap.put("xmmc", djysBo.getString("XMMC"));
			logDataMap.put("xmbh", djysBo.getString("XMBH"));
			logDataMap.put("xmjdid", djysBo.getString("XMJDID"));
			String sql = "select ID,XMJDMC,XMJDBH  from BO_PRO_XMJD where ID=?";
			RowMap xmjdRowMap = DBSql.getMap(sql, new Object[]{djysBo.getString("XMJDID")});
			// The stage name is added only when a BO_PRO_XMJD row matches XMJDID.
			if (null != xmjdRowMap) {
				logDataMap.put("xmjdmc", xmjdRowMap.getString("XMJDMC"));
			}
			logDataMap.put("openType", "6");
			logDataMap.put("content", "监管报送补充要素修改流程");
			logDataMap.put("title", djysBo.getString("DJBH"));
			OperateLog.addOperateLog(uc, logDataMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ro.errorCode("200");
		ro.msg("加载成功");
		return ro.toString();
	}

}

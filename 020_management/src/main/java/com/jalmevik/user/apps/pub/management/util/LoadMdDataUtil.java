package com.jalmevik.user.apps.pub.management.util;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * 主数据加载: reads a project's registration master data (BO_QLC_MD_*) and hands it, as new records keyed by the
 * process's form BO names, to the caller, who merges it into the process's forms. Only the forms that the process
 * instance has a record of are handed over; what the caller leaves in the map is merged here. With loadSub the
 * master detail rows are copied into the process's detail tables too.
 */
public class LoadMdDataUtil {
	/** Form BO of the registration processes, and its master-data BO. */
	private static final String[][] MAIN_BO = {
			{"BO_QLC_CSDJYS_CPJBXX", "BO_QLC_MD_CSDJYS_CPJBXX"},
			{"BO_QLC_JG_CSDJYS_CPJBXX", "BO_QLC_MD_CSDJYS_CPJBXX"},
			{"BO_QLC_CS_JGBSSCYS", "BO_QLC_MD_JGBSBCYS"},
			{"BO_QLC_JGBSBCYS", "BO_QLC_MD_JGBSBCYS"}};
	/**
	 * Detail BO of the process, and the master-data BO its rows are copied from by XMBH.
	 */
	private static final String[][] SUB_BO = {
			{"BO_QLC_JGBSBCYS_ZCSYQXMXXX", "BO_QLC_MD_JGBSBCYS_ZCSYQXMXXX"},
			{"BO_QLC_JGBSBCYS_QYDKMX", "BO_QLC_MD_JGBSBCYS_QYDKMX"}};
	/**
	 * Columns never carried from master data into a form, compared in upper case.
	 */
	private static final Set<String> SYSTEM_FIELDS = Set.of("ID", "ORGID", "BINDID", "CREATEDATE", "CREATEUSER",
			"UPDATEDATE", "UPDATEUSER", "PROCESSDEFID", "ISEND");

	private final ProcessInstance processInstance;
	private final UserContext uc;
	private final boolean loadSub;

	public LoadMdDataUtil(ProcessInstance processInstance, UserContext uc, boolean loadSub) {
		this.processInstance = processInstance;
		this.uc = uc;
		this.loadSub = loadSub;
	}

	/**
	 * xmid picks the master record. xmjdid, when not empty, is set as XMJDID on every handed form.
	 * Each entry the handler leaves in the map is merged into the process's record of that BO and
	 * saved.
	 */
	public void setMdAllBo(String xmid, String xmjdid, Consumer<Map<String, BO>> handler) {
		String bindId = processInstance.getId();
		Map<String, BO> dataBoMap = new LinkedHashMap<>();
		String xmbh = "";
		// A form BO the instance has no record of is skipped, so neither the handler nor the merge
		// sees it.
		for (String[] bo : MAIN_BO) {
			if (SDK.getBOAPI().query(bo[0]).detailByBindId(bindId) == null) {
				continue;
			}
			// Without a master record an empty BO, or one with only XMJDID, is still handed over.
			BO mdBo = SDK.getBOAPI().query(bo[1]).addQuery("XMID=", xmid).detail();
			BO dataBo = new BO();
			if (mdBo != null) {
				mdBo.asMap().forEach((k, v) -> {
					// Upper-casing the key keeps the form's own ID, BINDID and audit columns
					// whatever case the map uses.
					if (!SYSTEM_FIELDS.contains(k.toUpperCase())) {
						dataBo.set(k, v);
					}
				});
				// XMBH of the last matched master record keys the detail copy; when none matched,
				// detail tables are left as they are.
				xmbh = mdBo.getString("XMBH");
			}
			if (UtilString.isNotEmpty(xmjdid)) {
				dataBo.set("XMJDID", xmjdid);
			}
			dataBoMap.put(bo[0], dataBo);
		}
		handler.accept(dataBoMap);
		dataBoMap.forEach((boName, dataBo) -> {
			BO formBo = SDK.getBOAPI().query(boName).detailByBindId(bindId);
			formBo.setAll(dataBo.asMap());
			SDK.getBOAPI().update(boName, formBo);
		});
		if (loadSub && UtilString.isNotEmpty(xmbh)) {
			for (String[] bo : SUB_BO) {
				// Old rows are removed before the copy, so a repeated load replaces the detail
				// rows rather than adding to them.
				SDK.getBOAPI().removeByBindId(bo[0], bindId);
				SDK.getBOAPI().query(bo[1]).addQuery("XMBH=", xmbh).copyTo(bo[0], bindId).exec();
			}
		}
		System.out.println("主数据加载完成[" + uc.getUID() + "]：" + bindId);
	}
}

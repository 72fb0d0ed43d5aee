/*
 * Exposes seven request mappings for the registration-element pages; each creates a new CsdjWeb
 * for the calling user and returns that object's string result unchanged, so all the logic lives
 * in CsdjWeb and nothing is kept in this controller between requests.
 */
package com.jalmevik.user.apps.qlc.management.controller.csdj;

import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.jalmevik.user.apps.qlc.management.web.csdj.CsdjWeb;

@Controller
public class CsdjController {
	/**
	 * 功能描述: 成立登记要素初始化数据加载
	 * 
	 */
	@Mapping("com.jalmevik.user.apps.qlc.management.csdj.loadData")
	public String loadData(UserContext uc, RequestParams requestParams) {
		CsdjWeb csdjWeb = new CsdjWeb(uc);
		return csdjWeb.loadData(requestParams);
	}
	/**
	 * 功能描述: 成立登记要素数据置空
	 * 
	 */
	@Mapping("com.jalmevik.user.apps.qlc.management.csdj.emptyData")
	public String emptyData(UserContext uc, RequestParams requestParams) {
		CsdjWeb csdjWeb = new CsdjWeb(uc);
		return csdjWeb.emptyData(requestParams);
	}
	/**
	 * 功能描述: 获取子流程BO跟产品基本BO数据
	 * 
	 */
	@Mapping("com.jalmevik.user.apps.qlc.management_getSonTableData")
	public String getSonTableData(UserContext uc, int djlx, String processInstId, String xmbh, String ccId, String profitTable, String contractTable ){
		// Unlike the other mappings, this command id uses an underscore, and it declares its six
		// arguments individually instead of taking RequestParams, so djlx must be supplied as an
		// integer.
		CsdjWeb csdjWeb = new CsdjWeb(uc);
		return csdjWeb.getSonTableData(djlx, processInstId, xmbh, ccId, profitTable, contractTable);
	}
	/**
	 * 功能描述: 成立登记要素初始化数据置空
	 * 
	 */
	@Mapping("com.jalmevik.user.apps.qlc.management.csdj.emptyDbData")
	public String emptyDbData(UserContext uc, RequestParams requestParams) {
		CsdjWeb csdjWeb = new CsdjWeb(uc);
		return csdjWeb.emptyDbData(requestParams);
	}
	
	@Mapping("com.jalmevik.user.apps.qlc.management.csdj.emptyGridData")
	public String emptyGridData(UserContext uc, RequestParams requestParams) {
		CsdjWeb csdjWeb = new CsdjWeb(uc);
		// Delegates grid clearing to CsdjWeb.emptyGridData with the raw request parameters.
		return csdjWeb.emptyGridData(requestParams);
	}
	
	/**
	 * 更新底层资产中担保信息的担保合同编号
	 * 
	 */
	@Mapping("com.jalmevik.user.apps.qlc.management.csdj.updateSunGirdDbHtbh")
	public String updateSunGirdDbHtbh(UserContext uc, RequestParams requestParams) {
		CsdjWeb csdjWeb = new CsdjWeb(uc);
		// The command id must be called exactly as written, including the updateSunGirdDbHtbh
		// spelling.
		return csdjWeb.updateSunGirdDbHtbh(requestParams);
	}
	
	/**
	 * 根据底层资产中的担保信息，获取主流程的担保关系
	 * 
	 */
	@Mapping("com.jalmevik.user.apps.qlc.management.csdj.getHtbhAndDbxqlx")
	public String getHtbhAndDbxqlx(UserContext uc, RequestParams requestParams) {
		CsdjWeb csdjWeb = new CsdjWeb(uc);
		// Returns CsdjWeb's string as is; any formatting of the reply is done there.
		return csdjWeb.getHtbhAndDbxqlx(requestParams);
	}
}

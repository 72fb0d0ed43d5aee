/*
 * Looks up a product registration code for the project number in the request and returns it. A hit
 * returns code "1" with the value. A missing number or an empty lookup returns code "2" with an
 * error message.
 */
package com.jalmevik.user.apps.qlc.management.web.ydj;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YdjWeb {

	private static final Logger log = LoggerFactory.getLogger(YdjWeb.class);
	private UserContext uc;
	

	public YdjWeb(UserContext uc) {
		this.uc=uc;
	}

	/**
	 * 基金查询产品登记编码
	 */
	public String jzcpdjbm(RequestParams requestParams){
		ResponseObject ro = ResponseObject.newOkResponse();
		String xmbh = requestParams.get("xmbh");
		if(UtilString.isEmpty(xmbh)){
			ro.put("code", "2");
			ro.put("result", "项目编号异常");
			return ro.toString();
		}

		String getCpdjbmSql="select prdct_no from VIEW_QLC_TYBSXT_CPDJBM where fund_id=?";
		log.info("getCpdjbmSql:"+getCpdjbmSql);
		// The project number is bound as fund_id in the view query.
		String cpdjbm = DBSql.getString(getCpdjbmSql, new Object[]{xmbh});
		if(UtilString.isNotEmpty(cpdjbm)){
			ro.put("code", "1");
			ro.put("result", cpdjbm);
		}else{
			ro.put("code", "2");
			ro.put("result", "获取失败，请联系统一报送系统");
		}

		return ro.toString();
	}

}

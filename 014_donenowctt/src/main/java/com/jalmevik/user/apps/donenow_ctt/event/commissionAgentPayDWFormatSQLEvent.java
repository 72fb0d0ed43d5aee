/*
 * When the grid's parameters hold a non-null COMMISSION_PAY_ID, widens the query so that rows
 * match either that exact value or any ID in the comma-separated list. It also sets the
 * ZB_FEE_DATE parameter to "%%" when that parameter is present. The value is checked against
 * letters, digits, dash, underscore and comma before it is spliced into the SQL text. If the check
 * fails, the exception is printed and the SQL is returned without the rewrite.
 */
package com.jalmevik.user.apps.donenow_ctt.event;

import com.evvalio.bpms.dw.design.event.DataWindowFormatSQLEventInterface;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.LogAPI;
import com.evvalio.sdk.local.api.Logger;
import com.alibaba.fastjson.JSON;

import java.util.Map;

public class commissionAgentPayDWFormatSQLEvent implements DataWindowFormatSQLEventInterface {

	private final static Logger LOGGER = SDK.getLogAPI().getLogger(commissionAgentPayDWFormatSQLEvent.class);
	
	@Override
	public String formatSQL(UserContext userContext, DataView dataView, String sql) {
		
		try
		{
			Map<String,Object> sqlParam = dataView.getDatagrid().getSqlParams();
		
			if(sqlParam.containsKey("COMMISSION_PAY_ID")&&sqlParam.get("COMMISSION_PAY_ID")!=null) {
				String COMMISSION_PAY_ID = sqlParam.get("COMMISSION_PAY_ID").toString();
				LOGGER.info("COMMISSION_PAY_ID:"+COMMISSION_PAY_ID);
				LOGGER.info("改之前sql:"+sql);
				LOGGER.info(JSON.toJSONString(sqlParam));
				// This put happens before the pattern check, so it stays in the parameter map even
				// when the check throws.
				if(sqlParam.containsKey("ZB_FEE_DATE")&&sqlParam.get("ZB_FEE_DATE")!=null){
					sqlParam.put("ZB_FEE_DATE", "%%");
				}
				// For example, "A1-b_2,C3" passes, while any value with a quote or a space fails
				// and skips the rewrite.
				if(!COMMISSION_PAY_ID.matches("[a-zA-Z0-9\\-_,]+")) {
					throw new Exception("COMMISSION_PAY_ID只能是字母 数字 横线 下划线 逗号 组成的");
				}
                // For the value "P1,P2" the clause becomes "(COMMISSION_PAY_ID =
                // :COMMISSION_PAY_ID OR FIND_IN_SET(ID,'P1,P2')>0)". The leading space in the
                // search text means a clause with no space before it is not rewritten.
                sql = sql.replace(" COMMISSION_PAY_ID = :COMMISSION_PAY_ID","(COMMISSION_PAY_ID = :COMMISSION_PAY_ID OR FIND_IN_SET(ID,'"+COMMISSION_PAY_ID+"')>0)");

				LOGGER.info("改之后sql:"+sql);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return sql;
	}

}

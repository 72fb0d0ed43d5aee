/*
 * This data-window hook rewrites the grid's SQL before it runs. For each filter present in the
 * grid's SQL parameters, it removes the generated "like" clause on that column and adds an
 * equivalent condition on alias d to a collected condition string. It then puts that string in
 * place of the "2 = 2" placeholder. If anything throws, the error is logged and the SQL is
 * returned as modified up to that point.
 */
package com.jalmevik.user.apps.donenow_ctt.event;

import com.evvalio.bpms.dw.design.event.DataWindowFormatSQLEventInterface;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.Logger;
import com.alibaba.fastjson.JSON;

import java.util.Map;

public class testcommission implements DataWindowFormatSQLEventInterface{
	private static final Logger LOGGER = SDK.getLogAPI().getLogger(testcommission.class);

	@Override
	public String formatSQL(UserContext userContext, DataView dataView, String sql) {
		try {
			//动态条件拼接，里面写简单的SQL代码
			//获取界面的下拉框变量
			Map<String, Object> sqlParam = dataView.getDatagrid().getSqlParams();
			LOGGER.info("【初始SQL】" + sql);
			LOGGER.info("【查询参数】" + JSON.toJSONString(sqlParam));
			//定义变量，当界面的下拉框里面有值时，把SQL给赋值进去
			String sql1=" 1=1 ";
			// ITEM_DATE is moved only when the query references a.ITEM_DATE; it keeps the
			// UPPER/like match but applies it to d.ITEM_DATE.
			if(sqlParam.containsKey("ITEM_DATE") && sql.contains("a.ITEM_DATE")){
				sql1 += " AND UPPER(d.ITEM_DATE) like :ITEM_DATE ";
				sql =sql.replace("AND UPPER(a.ITEM_DATE) like :ITEM_DATE","");
			}
			if(sqlParam.containsKey("POSTED_DATE")){
				sql1 += " AND d.POSTED_DATE = :POSTED_DATE ";
				// String.replace removes the clause only when the text matches exactly, spacing
				// included; otherwise both the old and the new condition stay in the query.
				sql =sql.replace("AND d.POSTED_DATE like :POSTED_DATE","");
			}
			if(sqlParam.containsKey("ACCOUNT_ID")){
				sql1 += " AND d.ACCOUNT_ID = :ACCOUNT_ID ";
				sql =sql.replace("AND d.ACCOUNT_ID like :ACCOUNT_ID","");
			}
			if(sqlParam.containsKey("BILL_ACCOUNT_ID")){
				sql1 += " AND d.BILL_ACCOUNT_ID = :BILL_ACCOUNT_ID ";
				sql =sql.replace("AND d.BILL_ACCOUNT_ID like :BILL_ACCOUNT_ID","");
			}
			if(sqlParam.containsKey("ACCOUNT_MANAGER_ID")){
				sql1 += " AND d.ACCOUNT_MANAGER_ID = :ACCOUNT_MANAGER_ID ";
				sql =sql.replace("AND d.ACCOUNT_MANAGER_ID like :ACCOUNT_MANAGER_ID","");
			}
			if(sqlParam.containsKey("ITEM_TYPE")){
				sql1 += " AND d.ITEM_TYPE = :ITEM_TYPE ";
				sql =sql.replace("AND d.ITEM_TYPE like :ITEM_TYPE","");
			}
			// For example, with only POSTED_DATE set, "2 = 2" becomes " 1=1  AND d.POSTED_DATE =
			// :POSTED_DATE ".
			sql=sql.replace("2 = 2",sql1);
			LOGGER.info("【拼接后SQL】"+sql);
		}catch (Exception e) {
			LOGGER.error("SQL条件拼接失败",e);
			e.printStackTrace();
		}
		return sql;

	}

}

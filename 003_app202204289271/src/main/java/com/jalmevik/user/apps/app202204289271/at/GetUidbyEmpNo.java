/*
 * Maps comma-separated employee numbers to the user IDs of open accounts in ORGUSER, joined by
 * spaces. It returns null if the input is blank, nothing matches or the query fails.
 */
package com.jalmevik.user.apps.app202204289271.at;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSExpressionException;
import com.alipay.remoting.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取UID by 工号
 *
 */
public class GetUidbyEmpNo extends AbstExpression {

	public GetUidbyEmpNo(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) throws AWSExpressionException {
		String userNo = getParameter(expression, 1).trim();
		if (StringUtils.isBlank(userNo)) {
			return null;
		}

		String[] split = userNo.split(",");
		System.out.println("GetUidbyEmpNo的参数:" + userNo);
		
		List<String> list = new ArrayList<String>();
		for (String string : split) {
			// Each number is quoted here and the quotes are stripped again at binding, so "A,B" is
			// bound as "A,B". Spaces after commas are kept, so "A, B" looks for " B".
			list.add("'" + string + "'");
		}
		
		try {
			// All the numbers are bound to one named parameter as a single string, quotes stripped
			// ("A,B"), and FIND_IN_SET matches each of them.
			String sql = "SELECT USERID FROM ORGUSER WHERE CLOSED=0 AND FIND_IN_SET(USERNO,:USERNO)>0";
			Map<String, Object> paraMap = new HashMap<>();
			paraMap.put("USERNO",org.apache.commons.lang3.StringUtils.join(list, ",").replaceAll("'", ""));
			System.out.println("GetUidbyEmpNo中的sql:" + sql);
			List<RowMap> aList = DBSql.getMaps(sql, paraMap);
			// The list is reused: the quoted numbers are dropped and replaced by the user IDs
			// found.
			list.clear();
			for (Map<String, Object> map : aList) {
				list.add(String.valueOf(map.get("USERID")));
			}
			if (!list.isEmpty()) {
				System.out.println("GetUidbyEmpNo中的返回结果:" + org.apache.commons.lang3.StringUtils.join(list, " "));
				return org.apache.commons.lang3.StringUtils.join(list, " ");
			} else {
				System.out.println("GetUidbyEmpNo中的返回结果:" + null);
				return null;
			}
		} catch (AWSDataAccessException e) {
			System.out.println("GetDeptManagerbyRole报错拉:" + e.getMessage());
			return null;
		}
	}
}

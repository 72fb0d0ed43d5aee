/*
 * Runs the single-department lookup for each department in a comma-separated list and merges the
 * results. Each call goes through the rule API as the expression @getUidByDeptNoAndRoleNo under
 * the admin user context, with the same role number and rule type. IDs are collected in a HashSet,
 * so duplicates drop out and the output order is unspecified. An empty department list gives an
 * empty string.
 */
package com.jalmevik.user.apps.app202204289271.at;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.exception.AWSExpressionException;
import com.evvalio.sdk.local.SDK;
import com.alipay.remoting.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * 通过部门编号和角色编号获取指定人员id ，以空格分隔
 * 
 */
public class GetUidByDeptNosAndRoleNo extends AbstExpression {

	public GetUidByDeptNosAndRoleNo(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) throws AWSExpressionException {

		String departMentNos = getParameter(expression, 1).trim();
		String roleNo = getParameter(expression, 2).trim();
		String ruleType = getParameter(expression, 3).trim();
		// 去重
		Set<String> set = new HashSet<String>();
		String[] params = new String[] {};
		if (StringUtils.isNotEmpty(departMentNos)) {
			params = departMentNos.split(",");
		}
		for (String string : params) {

			String result = SDK.getRuleAPI().executeAtScript(
					"@getUidByDeptNoAndRoleNo(" + string + "," + roleNo + "," + ruleType + ")",
					UserContext.fromUID("admin"));

			// Blank results and the text "null" are skipped, since the inner expression yields
			// null when nothing matches.
			if (StringUtils.isNotBlank(result) && !"null".equalsIgnoreCase(result)) {
				String[] uidArray = result.split(" ");
				for (String uid : uidArray) {
					set.add(uid);
				}
			}
		}

		return org.apache.commons.lang3.StringUtils.join(set, " ");
	}

}

/*
 * Runs a caller-supplied SELECT through the platform's @sqlValue formula in the current user's
 * context. It then turns the comma-separated result into a UNION of one-column selects aliased sn.
 */
package com.jalmevik.user.apps.donenow_ctt.at;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.exception.AWSExpressionException;
import com.evvalio.sdk.local.SDK;

public class getSNListSql extends AbstExpression{

	public getSNListSql(ExpressionContext expressionContext, String expressionValue) {
		super(expressionContext, expressionValue);
	}
	public String execute(String theAtString) throws AWSExpressionException {
		String sns = getParameter(theAtString, 1).trim();
		
		// Only a leading all-lowercase or all-uppercase select passes, so mixed case such as
		// Select is rejected.
		boolean isSQL = sns.startsWith("select") || sns.startsWith("SELECT");
		
		if (!isSQL) {
			throw new AWSExpressionException("请输入正确的SQL语句！");
		}
		
		// Statement separators and comment markers are rejected before the text is embedded in the
		// @sqlValue call.
		if (sns.contains(";") || sns.contains("--") || sns.contains("/*") || sns.contains("*/")) {
			throw new AWSExpressionException("请输入正确的SQL语句！");
		}

		sns = SDK.getRuleAPI().executeAtScript("@sqlValue(" + sns + ")", this.getExpressionContext().getUserContext());
		System.out.println("产品序列号："+sns);
		String snSql = null;
		int i = 0;
		// A result of A1,B'2 builds SELECT 'A1' AS sn UNION SELECT 'B''2' AS sn, and UNION drops
		// duplicate serials.
		for (String sn : sns.split(",")) {
			if (i == 0) {
				snSql = "SELECT '" + sn.replace("'", "''") + "' AS sn";
			} else {
				snSql += " UNION SELECT '" + sn.replace("'", "''") + "' AS sn";
			}
			i++;
		}

		return snSql;
	
	}

}

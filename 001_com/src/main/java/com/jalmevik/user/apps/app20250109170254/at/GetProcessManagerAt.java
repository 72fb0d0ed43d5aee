/*
 * Resolves a department's process manager number: execute takes the first parameter as a
 * department name, queries BO_ACT_PROCESSMANAGER where ORGDEPART matches, and returns that
 * record's PROCESSMNUMBER.
 */
package com.jalmevik.user.apps.app20250109170254.at;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.exception.AWSExpressionException;
import com.evvalio.sdk.local.SDK;

public class GetProcessManagerAt extends AbstExpression {

	public GetProcessManagerAt(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);

	}

	@Override
	public String execute(String s) throws AWSExpressionException {	
		// 先取当前流程部门的流程发布管理员
		String depName = getParameter(s, 1);
		String processmnumber = "";
		BO processmanager = SDK.getBOAPI().query("BO_ACT_PROCESSMANAGER").addQuery("ORGDEPART=",
				depName).detail();
		// When no row matches, the empty string set above is returned instead of a number.
		if (processmanager != null) {
			processmnumber = processmanager.getString("PROCESSMNUMBER");
		}
		return processmnumber;
	}

}

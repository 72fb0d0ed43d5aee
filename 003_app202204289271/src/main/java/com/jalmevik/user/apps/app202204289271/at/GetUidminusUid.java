/*
 * Removes one user ID from a space-separated list of IDs and returns the rest, space-separated.
 */
package com.jalmevik.user.apps.app202204289271.at;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.exception.AWSExpressionException;
import com.alipay.remoting.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 以空格分隔的UID，去除指定的UID
 */
public class GetUidminusUid extends AbstExpression {

	public GetUidminusUid(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) throws AWSExpressionException {
		String totalUid = getParameter(expression, 1).trim();
		System.out.println("@getUidminusUid第一个参数为:" + totalUid);
		String minusUid = getParameter(expression, 2).trim();
		System.out.println("@getUidminusUid第二个参数为:" + minusUid);
		
		// A blank value in either argument gives null, even when the first list is not empty.
		if(StringUtils.isBlank(totalUid)||StringUtils.isBlank(minusUid)) {
			return null;
		}
		
		// Splitting on single spaces yields empty tokens wherever spaces repeat, and these are
		// skipped. Every token equal to minusUid is removed, so "u1 u2  u1" minus "u1" gives "u2".
		String[] split = totalUid.split(" ");
		List<String> list = new ArrayList<String>();
		for (String string : split) {
			if(StringUtils.isNotBlank(string)&&StringUtils.isNotBlank(minusUid)) {
				if(!minusUid.equals(string)) {
					list.add(string);
				}
			}
		}
		// Returns null, not an empty string, when every ID was removed.
		if(!list.isEmpty()) {
			System.out.println("@getUidminusUid返回值为:" + org.apache.commons.lang3.StringUtils.join(list, " "));
			return org.apache.commons.lang3.StringUtils.join(list, " ");
		}else {
			return null;
		}
	}
}

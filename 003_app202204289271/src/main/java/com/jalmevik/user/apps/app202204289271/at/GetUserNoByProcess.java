/*
 * Resolves an @-expression with a process instance id and an activity definition id to a user
 * number in two lookups. It first takes the target user id of the earliest wfc_task row for that
 * activity, then reads that user's USERNO from ORGUSER. The result is null when either step finds
 * nothing.
 */
package com.jalmevik.user.apps.app202204289271.at;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSExpressionException;
import com.alipay.remoting.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * 自定义@函数：通过指定流程实例编号和活动定义编号获取人员账号
 */
public class GetUserNoByProcess extends AbstExpression {
	
	public GetUserNoByProcess(ExpressionContext atContext,String expressionValue) {
		super(atContext,expressionValue);
	}

	@Override
	public String execute(String expression) throws AWSExpressionException {
		String processId = getParameter(expression,1).trim();//第一个参数
		String activityId = getParameter(expression,2).trim();//第二个参数
		
		System.out.println("GetUserByProcess中的processId:"+processId);
		System.out.println("GetUserByProcess中的activityId:"+activityId);
		// Both ids are bound into the first query, so if either one is blank the method returns
		// null before any database access.
		if(StringUtils.isBlank(processId) || StringUtils.isBlank(activityId)){
			
			return null;
		}

		String userId = null;
		// Ordering by begintime with limit 1 picks the earliest task, so if the activity ran
		// twice, the first assignee is used.
		String sql = "SELECT target FROM wfc_task WHERE processinstid=:processId  AND activitydefid=:activityId order by begintime limit 1";
		Map<String,Object> paraMap = new HashMap<String,Object>();
		paraMap.put("processId", processId);
		paraMap.put("activityId", activityId);
		List<RowMap> rowMapList = DBSql.getMaps(sql, paraMap);
		if (!rowMapList.isEmpty()) {
			userId = rowMapList.get(0).getString("target");
		}
		
		System.out.println("GetUserByProcess中的sql:"+sql);
		// A blank or missing target skips the second query and falls through to the null return
		// below.
		if(StringUtils.isNotBlank(userId)){
			
			String userNo = null;
			String sql2 = "SELECT USERNO FROM ORGUSER WHERE USERID=:userId";
			Map<String,Object> paraMap2 = new HashMap<String,Object>();
			paraMap2.put("userId", userId);
			List<RowMap> rowMapList2 = DBSql.getMaps(sql2, paraMap2);
			if (!rowMapList2.isEmpty()) {
				userNo = rowMapList2.get(0).getString("USERNO");
			}
			
			System.out.println("GetUserByProcess中的返回的userNo:"+userNo);
			return userNo;
		}
		
		System.out.println("GetUserByProcess中的返回的userNo:"+null);
		return null;
	}

}

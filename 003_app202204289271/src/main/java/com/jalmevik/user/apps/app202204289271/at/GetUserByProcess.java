/*
 * Returns the target of the earliest-started task for one activity of one process instance. It
 * returns null when an argument is blank or no task has a target.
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
 * 获取流程实例中指定节点最早开始的任务的处理人
 *
 */
public class GetUserByProcess extends AbstExpression {

	public GetUserByProcess(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) throws AWSExpressionException {
		String processId = getParameter(expression, 1).trim();
		String activityId = getParameter(expression, 2).trim();

		System.out.println("GetUserByProcess中的processId:" + processId);
		System.out.println("GetUserByProcess中的activityId:" + activityId);

		if (StringUtils.isBlank(processId) || StringUtils.isBlank(activityId)) {
			return null;
		}

		String userId = null;
		// Ordering by begintime with limit 1 keeps only the earliest task, so repeated visits to
		// the activity resolve to the first task's target.
		String sql = "SELECT target FROM wfc_task WHERE processinstid=:processId  AND activitydefid=:activityId order by begintime limit 1";
		Map<String, Object> paraMap = new HashMap<>();
		paraMap.put("processId", processId);
		paraMap.put("activityId", activityId);
		List<RowMap> rowMapList = DBSql.getMaps(sql, paraMap);
		if (!rowMapList.isEmpty()) {
			userId = rowMapList.get(0).getString("target");
		}
		// A blank target counts as not found, so an empty string from the table also returns null.
		if (StringUtils.isNotBlank(userId)) {
			System.out.println("GetUserByProcess中的userId:" + userId);
			return userId;
		} else {
			System.out.println("GetUserByProcess中的userId:" + null);
			return null;
		}
	}

}

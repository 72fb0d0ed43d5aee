/*
 * Finds a user's department ID, first from a cache entry and then from the user's row in ORGUSER.
 */
package com.jalmevik.user.apps.app202204289271.at;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSExpressionException;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取SCM用户部门ID
 */
public class GetUserDeptSCM extends AbstExpression {

	public GetUserDeptSCM(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) throws AWSExpressionException {
		String UID = getParameter(expression, 1).trim();
		String DepartmentId = null;
		//根据SCM账号获取缓存
		try {
			// The cache is fetched by name. The entry key is "scm_" plus the user ID, and its
			// value is JSON text whose DepartmentId field is read.
			Cache<String,String> cacheManager = CacheManager.getCache("com.jalmevik.user.apps.htgl.cache.TokenCache");
			String jsonString = cacheManager.get("scm_"+UID) ;
			if(StringUtils.isNotBlank(jsonString)){
				DepartmentId = JSONObject.parseObject(jsonString).getString("DepartmentId");
			}
		} catch (Exception e) {
			// Any failure while reading or parsing the cache is only logged, so the database
			// lookup below still runs.
			System.out.println("获取缓存失败："+e.getMessage());
		}
		// A missing, blank or unreadable cache value falls back to the user's main department in
		// ORGUSER. Null comes back when neither source has one.
		if(StringUtils.isBlank(DepartmentId)) {
			String sql = "SELECT DEPARTMENTID FROM orguser WHERE USERID=:UID";
			Map<String, Object> paraMap = new HashMap<>();
			paraMap.put("UID", UID);
			List<RowMap> rowMapList = DBSql.getMaps(sql, paraMap);
			if (!rowMapList.isEmpty()){
				DepartmentId = rowMapList.get(0).getString("DEPARTMENTID");
			}
		}
		return DepartmentId;
	}
}

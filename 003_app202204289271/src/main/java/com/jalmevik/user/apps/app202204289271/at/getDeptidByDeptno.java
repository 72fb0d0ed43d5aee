/*
 * Looks up a department's ID in orgdepartment by its DEPARTMENTNO, given as the first @-expression
 * parameter, and returns it, or null when the number is blank.
 */
package com.jalmevik.user.apps.app202204289271.at;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSExpressionException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 根据部门编号查询部门ID
 */
public class getDeptidByDeptno extends AbstExpression {
	public getDeptidByDeptno(ExpressionContext atContext,String expressionValue) {
		super(atContext,expressionValue);
	}
	@Override
	public String execute(String expression) throws AWSExpressionException {

		// 1,部门编号
		String deptno = getParameter(expression, 1).trim();
		if(StringUtils.isNotBlank(deptno)){
			String ID=null;
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("DEPARTMENTNO", deptno);
			// If several departments share the number, only the first returned row's ID is used;
			// if no row matches, ID stays null.
			List<RowMap> rowMapList = DBSql.getMaps("SELECT ID FROM orgdepartment WHERE DEPARTMENTNO=:DEPARTMENTNO ", map);
			if (!rowMapList.isEmpty()) {
				ID = rowMapList.get(0).getString("ID");
			}
			
			return ID;
		}else{
			return null;
		}
		
	}
	
}

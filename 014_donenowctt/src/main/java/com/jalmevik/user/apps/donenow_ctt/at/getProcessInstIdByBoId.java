/*
 * Evaluates @getProcessInstIdByBoId(boName, boId) by returning the BINDID column of the row whose
 * ID is boId. The table name is checked for the BO_EU_DN prefix twice: once as given and once as
 * the cached model's name. The model's name is what goes into the SQL. Blank arguments, or an
 * unknown or non-matching table, give null.
 */
package com.jalmevik.user.apps.donenow_ctt.at;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSExpressionException;

import org.apache.commons.lang3.StringUtils;

public class getProcessInstIdByBoId extends AbstExpression{

	public getProcessInstIdByBoId(ExpressionContext expressionContext, String expressionValue) {
		super(expressionContext, expressionValue);
	}
	
	public String execute(String theAtString) throws AWSExpressionException {
		String boName = getParameter(theAtString, 1).trim();
		String boId = getParameter(theAtString, 2).trim();
		
		boName=boName.toUpperCase();
		if(StringUtils.isBlank(boName) || StringUtils.isBlank(boId)){
			return null;
		}
		if(!boName.startsWith("BO_EU_DN")){
			return null;
		}
		
		BOModel boModel = BOCache.getInstance().getModelByEntityName(boName);
		if(boModel==null){
			return null;
		}
		boName = boModel.getName().toUpperCase();
		if(!boName.startsWith("BO_EU_DN")){
			return null;
		}
		return DBSql.getString("select BINDID FROM "+boName+" where ID =?",new Object[]{boId});
	}

}

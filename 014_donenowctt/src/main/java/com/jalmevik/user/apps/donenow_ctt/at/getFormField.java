/*
 * Evaluates @getFormField(boName, fieldName, boIdOrBindid) by reading one column from one
 * business-object table. The table and column names are resolved through BOCache rather than taken
 * from the caller as given. A blank argument, an unknown table or field, or a name outside the
 * allowed prefixes yields null instead of an error.
 */
package com.jalmevik.user.apps.donenow_ctt.at;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSExpressionException;

import org.apache.commons.lang3.StringUtils;

public class getFormField extends AbstExpression{
	public getFormField(ExpressionContext expressionContext, String expressionValue) {
		super(expressionContext, expressionValue);
	}

	public String execute(String theAtString) throws AWSExpressionException {
		String boName = getParameter(theAtString, 1).trim();
		String fieldName = getParameter(theAtString, 2).trim();
		String boIdOrBindid = getParameter(theAtString, 3).trim();
		String sql;
		
		// Uppercasing lets callers write names in any case, and the cache lookups below then use
		// the uppercase form.
		boName=boName.toUpperCase();
		fieldName=fieldName.toUpperCase();
		
		if(StringUtils.isBlank(boName) || StringUtils.isBlank(fieldName) || StringUtils.isBlank(boIdOrBindid)){
			return null;
		}
		if(!boName.startsWith("BO_EU_DN")){
			return null;
		}
		
		BOModel boModel = BOCache.getInstance().getModelByEntityName(boName);
		if(boModel==null){
			return null;
		}
		// Switching to the model's own table and item names means the SQL text contains only names
		// defined in the BO design, while the id is bound as a parameter.
		boName = boModel.getName().toUpperCase();
		if(!boName.startsWith("BO_EU_")){
			return null;
		}
		BOItemModel boItemModel = boModel.getItem(fieldName);
		if(boItemModel==null){
			return null;
		}
		fieldName = boItemModel.getName();
		
		// 该表按 ID 或 OID 查询，而非 BINDID
		if(boName.equals("BO_EU_DND_GENERAL")){
			sql="select "+fieldName+" FROM "+boName+" where ID =? OR OID=?";
			return DBSql.getString(sql,new Object[]{boIdOrBindid, boIdOrBindid});
		}
		
		// The single argument is matched against both ID and BINDID, and DBSql.getString returns
		// one value from the matching row.
		sql="select "+fieldName+" FROM "+boName+" where ID =? OR BINDID=?";
		return DBSql.getString(sql,new Object[]{boIdOrBindid, boIdOrBindid});
	}

}

/*
 * Registers four @-formula plugins with the platform. register builds a fresh list of
 * AtFormulaPluginProfile entries, each pairing a category label, the call signature users write,
 * the fully qualified name of the expression class that evaluates it, and two description strings.
 */
package com.jalmevik.user.apps.donenow_ctt;

import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AtFormulaPluginProfile;
import com.jalmevik.user.apps.donenow_ctt.at.getFormField;
import com.jalmevik.user.apps.donenow_ctt.at.getPickSNListSql;
import com.jalmevik.user.apps.donenow_ctt.at.getProcessInstIdByBoId;
import com.jalmevik.user.apps.donenow_ctt.at.getSNListSql;

import java.util.ArrayList;
import java.util.List;

public class Plugins implements PluginListener {

	/**
	 * The app context argument is not used. Each class name comes from getName(), so renaming an
	 * expression class keeps its registration in step.
	 */
	public List<AWSPluginProfile> register(AppContext arg0) {
		List<AWSPluginProfile> plugins = new ArrayList<>();
		plugins.add(new AtFormulaPluginProfile("数据库","@getProcessInstIdByBoId(*boName,*boId)",getProcessInstIdByBoId.class.getName(),"通过boId获取流程实例Id","通过boId获取流程实例Id"));
		plugins.add(new AtFormulaPluginProfile("数据库","@getFormField(*boName,*fieldName,*boIdOrBindid)",getFormField.class.getName(),"获取表单字段数据","获取表单字段数据"));
		plugins.add(new AtFormulaPluginProfile("数据库","@getSNListSql(*sql)",getSNListSql.class.getName(),"把输入的逗号分割sn字符串转换成SQL","sql:查询语句或者字符串"));
		plugins.add(new AtFormulaPluginProfile("donenow合同","@getPickSNListSql(*warehouseProductId,*quantity,*type)",getPickSNListSql.class.getName(),"合同产品拣货时获取产品序列号","warehouseProductId:库存产品Id，quantity：拣货数量，type：1或2"));
		return plugins;
	}

}

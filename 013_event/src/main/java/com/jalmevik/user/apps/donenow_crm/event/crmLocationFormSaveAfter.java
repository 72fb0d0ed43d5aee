/*
 * After a location form is saved, copies the temporary location row bound to this process instance
 * into the permanent location table. With no LOCATION_ID it creates a location and writes the new
 * ID back to the temporary row, so later saves of the same process take the edit branch instead.
 */
package com.jalmevik.user.apps.donenow_crm.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

public class crmLocationFormSaveAfter extends ExecuteListener {

	@Override
	public String getDescription() {
		return "表单保存后，数据处理事件";
	}
	
	/**
	 * System columns dropped before copying, so the target record keeps its own identity and audit
	 * values.
	 */
	private final String[] excludesArray = new String[] {"ID","ORGID","BINDID","CREATEDATE","CREATEUSER","UPDATEDATE","UPDATEUSER","PROCESSDEFID","ISEND"};

	@Override
	public void execute(ProcessExecutionContext pec) throws Exception {
		//获取当前流程的所有字段值
		String processId = pec.getProcessInstance().getId();
		RowMap rm = DBSql.getMap("select * from BO_EU_DNCRM_LOCATION_TEMP where BINDID =?", new Object[]{processId});
		
		//查询该地点的ID（编号）
		String locationId = rm.getString("LOCATION_ID");
		if(locationId == null || "".equals(locationId)){
			//1-新创建，如果不带入地点ID，则创建
			//查询对应客户
			String accountId = rm.getString("ACCOUNT_ID");
			// The new location is bound to the account's process instance, not to this form's.
			String bindId = DBSql.getString("select BINDID from BO_EU_DNCRM_ACCOUNT where ID=?", new Object[]{accountId});
			
			BO bo = new BO();
			//整理bo
			for(String e:excludesArray){
				rm.remove(e);
			}
			bo.setAll(rm);
			//设置客户ID
			bo.set("BINDID", bindId);
			//创建
			SDK.getBOAPI().create("BO_EU_DNCRM_LOCATION", bo, bindId,pec.getUserContext().getUID());
			// The ID is read back after create, once the record exists.
			locationId = bo.getId();
			
			//更新ID
			DBSql.update("update BO_EU_DNCRM_LOCATION_TEMP set LOCATION_ID=? where BINDID=?", new Object[]{locationId,processId});
		}else{
			//2-编辑，带入地点ID，编辑该地点
			BO bo = SDK.getBOAPI().get("BO_EU_DNCRM_LOCATION", locationId);
			//整理bo
			if(rm != null){
				for(String e:excludesArray){
					rm.remove(e);
				}
			}
			// Overwrites the loaded location's fields with the filtered temporary values.
			bo.setAll(rm);
			//执行更新
			SDK.getBOAPI().update("BO_EU_DNCRM_LOCATION", bo);
		}
	}
}

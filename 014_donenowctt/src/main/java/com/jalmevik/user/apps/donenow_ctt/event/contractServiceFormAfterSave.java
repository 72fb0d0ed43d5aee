/*
 * After-save listener for the contract service form that reads the BO id, form id and BO name
 * parameters and does no further work with them.
 */
package com.jalmevik.user.apps.donenow_ctt.event;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;

public class contractServiceFormAfterSave extends ExecuteListener {

	@Override
	public String getDescription() {
		return "合同服务表单保存后的事件--增加一条合同产品";
	}

	@Override
	public void execute(ProcessExecutionContext param) throws Exception {
		String boId = param.getParameterOfString("$BOID");
		String formId = param.getParameterOfString("$FORMID");
		String boName = param.getParameterOfString("$BONAME");

	}

}

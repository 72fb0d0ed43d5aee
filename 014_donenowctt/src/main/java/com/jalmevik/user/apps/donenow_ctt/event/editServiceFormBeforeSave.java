/*
 * Before a contract service adjustment form is saved, this listener rejects the change with a
 * BPMNError if any service period of the same contract and service is already approved and posted
 * and ends on or after the new effective date. Otherwise the save goes ahead only when
 * IS_EFFECTIVE is "未执行", and the form changes are recorded first. Returning false stops the save
 * without an error.
 */
package com.jalmevik.user.apps.donenow_ctt.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListener;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.BPMNError;
import com.jalmevik.user.apps.donenow_ctt.service.contractService;

import dn.recordFormChanges;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * 合同服务调整表单保存前的事件测试<br/>
 */
public class editServiceFormBeforeSave extends InterruptListener {
	
	@Override
	public String getDescription() {
		return "合同服务调整保存前的事件测试";
	}

	@Override
	public boolean execute(ProcessExecutionContext processExecutionContext) throws Exception {
		processExecutionContext.getParameterOfString("$BOID");
		processExecutionContext.getParameterOfString("$BONAME");
		BO formData = (BO)processExecutionContext.getParameter("$FORMDATA");
		LocalDate EFFECTIVE_DATE = contractService.getLocalDate(formData.get("EFFECTIVE_DATE"));
		// The date is turned into a yyyy-MM-dd string so it can be bound as the lower limit for
		// PERIOD_END_DATE.
		String EFFECTIVE_DATE_STR = EFFECTIVE_DATE.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
		// A period counts as approved only when the approver id is longer than one character and
		// an approval date is set.
		int count= DBSql.getInt("SELECT count(1) FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD WHERE APPROVE_AND_POST_USER_ID IS NOT NULL AND LENGTH(APPROVE_AND_POST_USER_ID)>1 AND APPROVE_AND_POST_DATE IS NOT NULL and CONTRACT_ID=? and CONTRACT_SERVICE_ID=? AND  PERIOD_END_DATE>=?",new Object[] {
			formData.get("CONTRACT_ID"),formData.get("CONTRACT_SERVICE_ID"),EFFECTIVE_DATE_STR			
		});
		if(count>0) {
			throw new BPMNError("500", EFFECTIVE_DATE_STR + "之后的服务周期已被审批，则不能修改到当前日期");
		}
		//只有未执行状态才记录表单变更并允许保存
		String IS_EFFECTIVE = formData.getString("IS_EFFECTIVE");
		// For any other status, the method returns false without recording changes.
		if(IS_EFFECTIVE.equals("未执行")) {
			recordFormChanges.execute(processExecutionContext);
			return true;
		}
		return false;
	}

}

/*
 * Guards contract saves in one process definition by comparing the stored contract with the
 * submitted form. It refuses a start date change once any service period of the contract has been
 * approved and posted. It also refuses moving the end date to or before the end of the last
 * approved period. Any other BO name or process skips these checks, and every path that passes
 * records the form changes and returns true.
 */
package com.jalmevik.user.apps.donenow_ctt.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListener;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.BPMNError;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.donenow_ctt.service.contractService;

import dn.recordFormChanges;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.StringUtils;

public class contractFormBeforeSave extends InterruptListener {
	public String getDescription() {
		return "合同表单保存前的事件测试";
	}

	public boolean execute(ProcessExecutionContext param) throws Exception {
		String boId = param.getParameterOfString("$BOID");
		String boName = param.getParameterOfString("$BONAME");

		BO formData = (BO) param.getParameter("$FORMDATA");

		// The empty body inverts the test: only this BO and process pair falls through to the
		// checks, and everything else returns at once.
		if (boName.equals("BO_EU_DNCTT_CONTRACT") && param.getProcessInstance().getProcessDefId().equals("obj_4bac3fd23814406c8d224ef2094ac274")) {

		} else {
			recordFormChanges.execute(param);
			return true;
		}

		// A null result means no stored contract exists yet, so both checks are skipped.
		BO orgData = SDK.getBOAPI().get(boName, boId);

		if (orgData != null) {
			LocalDate ORG_START_DATE = contractService.getLocalDate(orgData.get("START_DATE"));
			LocalDate ORG_END_DATE = contractService.getLocalDate(orgData.get("END_DATE"));

			LocalDate START_DATE = contractService.getLocalDate(formData.get("START_DATE"));
			LocalDate END_DATE = contractService.getLocalDate(formData.get("END_DATE"));

			if (!START_DATE.isEqual(ORG_START_DATE)) {
				// Approved here means an approver id longer than one character plus a set approval
				// date, matched on the contract's id.
				if (DBSql.getInt("SELECT count(1) FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD WHERE APPROVE_AND_POST_USER_ID IS NOT NULL AND LENGTH(APPROVE_AND_POST_USER_ID)>1 AND APPROVE_AND_POST_DATE IS NOT NULL AND CONTRACT_ID=? ", new Object[] { orgData.getId() }) > 0) {
					throw new BPMNError("500",  "已审批服务周期，则不能修改合同开始时间");
				}
			}
			if (!END_DATE.isEqual(ORG_END_DATE)) {
				String END_DATE_STR = END_DATE.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
				// This is the latest end date among the approved periods. It is empty when no
				// period has been approved, and then any end date is accepted.
				String lastPeriodEndDate=DBSql.getString("SELECT MAX(PERIOD_END_DATE) FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD WHERE APPROVE_AND_POST_USER_ID IS NOT NULL AND LENGTH(APPROVE_AND_POST_USER_ID)>1 AND APPROVE_AND_POST_DATE IS NOT NULL AND CONTRACT_ID=? ", new Object[] { orgData.getId() });
				if(StringUtils.isNotEmpty(lastPeriodEndDate)){
					LocalDate lastPeriodEndDate1 =  contractService.getLocalDate(lastPeriodEndDate);
					// If the last approved period ends on day X, a new end date of X is refused
					// and X plus one day is accepted.
					if (!END_DATE.isAfter(lastPeriodEndDate1)) {
						String lastPeriodEndDate_STR=lastPeriodEndDate1.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
						throw new BPMNError("500",  lastPeriodEndDate_STR + "之后的服务周期已被审批，则合同结束日期不能修改到"+END_DATE_STR+"。");
					}
				}
			}
		}
		recordFormChanges.execute(param);
		return true;
	}

}

/*
 * Refuses commission form saves that would change already approved commission periods, then
 * records the form changes. For BO_EU_DNCTT_COMMISSION with a stored record, a change to the begin
 * date or the commission amount is refused once any period or agent period of this process has
 * been approved and posted. For BO_EU_DNCTT_COMMISSION_ADJUST, the save is refused when any
 * approved period of the linked commission ends on or after the form's begin date. Saves that pass
 * reach recordFormChanges and return true.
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

public class commissionFormBeforeSave extends InterruptListener {
	public String getDescription() {
		return "合同表单保存前的事件测试";
	}

	public boolean execute(ProcessExecutionContext param) throws Exception {
		String boId = param.getParameterOfString("$BOID");
		String boName = param.getParameterOfString("$BONAME");

		BO formData = (BO) param.getParameter("$FORMDATA");
		String bindid = param.getProcessInstance().getId();

		LocalDate PERIOD_BEGIN_DATE = contractService.getLocalDate(formData.get("PERIOD_BEGIN_DATE"));
		LocalDate PERIOD_END_DATE = contractService.getLocalDate(formData.get("PERIOD_END_DATE"));

		String RULE_CATE = formData.getString("RULE_CATE");

		if (boName.equals("BO_EU_DNCTT_COMMISSION")){
			// The stored record supplies the old COMMISSION_DOLLARS to compare against. A null
			// result means nothing is stored yet, so no checks apply.
			BO orgData = SDK.getBOAPI().get(boName, formData.getId());

			if (orgData != null) {
				// This is the earliest begin date among the periods of this process instance. It
				// is blank when the process has no periods yet.
				String PERIOD_BEGIN_DATE_MIN = DBSql.getString("SELECT MIN(PERIOD_BEGIN_DATE) FROM BO_EU_DNCTT_COMMISSION_PERIOD WHERE BINDID = ?", new Object[]{bindid});
				// A blank minimum skips the date comparison, and the amounts are compared
				// approximately rather than exactly.
				if ((StringUtils.isNotBlank(PERIOD_BEGIN_DATE_MIN) && !PERIOD_BEGIN_DATE.equals(contractService.getLocalDate(PERIOD_BEGIN_DATE_MIN)))
						|| !contractService.isApproximatelyEqual(orgData.get("COMMISSION_DOLLARS"), formData.get("COMMISSION_DOLLARS"))) {
					// A period counts as approved only when its approver id is longer than one
					// character and its approval date is set.
					if(DBSql.getInt("select count(1) CNT from BO_EU_DNCTT_COMMISSION_PERIOD where APPROVE_AND_POST_USER_ID IS NOT NULL AND LENGTH(APPROVE_AND_POST_USER_ID)>1 AND APPROVE_AND_POST_DATE IS NOT NULL AND  BINDID=?",new Object[]{bindid})>0){
						throw new BPMNError("500","已审批不允许修改开始日期和佣金金额");
					}
					// This applies the same approval test to the agent periods. Either kind of
					// approved period blocks the change.
					if(DBSql.getInt("select count(1) CNT from BO_EU_DNCTT_COMMISSION_PERIOD_AGENT where APPROVE_AND_POST_USER_ID IS NOT NULL AND LENGTH(APPROVE_AND_POST_USER_ID)>1 AND APPROVE_AND_POST_DATE IS NOT NULL AND  BINDID=?",new Object[]{bindid})>0){
						throw new BPMNError("500","已审批不允许修改开始日期和佣金金额");
					}


				}
			}

		} else if (boName.equals("BO_EU_DNCTT_COMMISSION_ADJUST")) {
			LocalDate EFFECTIVE_DATE = contractService.getLocalDate(formData.get("PERIOD_BEGIN_DATE"));//生效日期是个假字段（直接移用了起始日期）
			// The date is formatted as yyyy-MM-dd for both the query parameter and the error
			// message.
			String EFFECTIVE_DATE_STR = EFFECTIVE_DATE.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
			int overApproveAndPostPeriodCount = 0;
			// The query uses the form's COMMISSION_BINDID, the linked commission's process, not
			// this adjustment's own process. A period ending on the effective date itself counts,
			// because the test is >=.
			overApproveAndPostPeriodCount = DBSql.getInt("SELECT count(1) FROM BO_EU_DNCTT_COMMISSION_PERIOD WHERE APPROVE_AND_POST_USER_ID IS NOT NULL AND LENGTH(APPROVE_AND_POST_USER_ID)>1 AND APPROVE_AND_POST_DATE IS NOT NULL and BINDID=? AND  PERIOD_END_DATE>=?", new Object[] { formData.get("COMMISSION_BINDID"), EFFECTIVE_DATE_STR });
			if (overApproveAndPostPeriodCount > 0) {
				throw new BPMNError("500",  EFFECTIVE_DATE_STR + "之后的佣金周期已被审批，则不能修改到当前日期");
			}
			// This repeats the same cut-off test on agent periods.
			overApproveAndPostPeriodCount = DBSql.getInt("SELECT count(1) FROM BO_EU_DNCTT_COMMISSION_PERIOD_AGENT WHERE APPROVE_AND_POST_USER_ID IS NOT NULL AND LENGTH(APPROVE_AND_POST_USER_ID)>1 AND APPROVE_AND_POST_DATE IS NOT NULL and BINDID=? AND  PERIOD_END_DATE>=?", new Object[] { formData.get("COMMISSION_BINDID"), EFFECTIVE_DATE_STR });
			if (overApproveAndPostPeriodCount > 0) {
				throw new BPMNError("500",  EFFECTIVE_DATE_STR + "之后的佣金周期已被审批，则不能修改到当前日期");
			}
		}
		// This is reached by every save that did not throw, including BO names that match neither
		// branch.
		recordFormChanges.execute(param);
		return true;
	}

}

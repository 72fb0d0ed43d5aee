package com.jalmevik.user.apps.pub.management.processevent;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.BPMNError;
import com.evvalio.sdk.local.SDK;

import java.util.List;

/**
 * 表单办理完成前的通用校验: the form's required fields, as BO_PUB_BO_FIELD_DETAIL lists them for the form's BO
 * (shown, not nullable and writable), must have a value. The form's BO is the one the event hands in, else the
 * process variable BOTABLE. Subclasses add their own rules after calling it.
 */
public class ProcessFormCompleteValidate extends InterruptListener {

	@Override
	public boolean execute(ProcessExecutionContext ctx) throws Exception {
		// The event's boName parameter wins over the BOTABLE process variable; a missing variable
		// counts as empty.
		String boName = ctx.getParameterOfString("boName");
		if (UtilString.isEmpty(boName)) {
			Object v = ctx.getVariable("BOTABLE");
			boName = v == null ? "" : v.toString();
		}
		// With no BO name, or no record of that BO for the process, there is nothing to check and
		// the step passes.
		if (UtilString.isEmpty(boName)) {
			return true;
		}
		BO formBo = ctx.getBO(boName);
		if (formBo == null) {
			return true;
		}
		List<BO> fields = SDK.getBOAPI().query("BO_PUB_BO_FIELD_DETAIL").addQuery("BO_NAME=", boName).list();
		StringBuilder empty = new StringBuilder();
		for (BO field : fields) {
			// Boolean.parseBoolean takes only "true", in any case, as true, so a missing or other
			// flag value counts as false.
			boolean display = Boolean.parseBoolean(field.getString("ISDISPLAY"));
			boolean nullable = Boolean.parseBoolean(field.getString("FIELD_NULLABLE"));
			boolean modify = Boolean.parseBoolean(field.getString("ISMODIFY"));
			if (display && !nullable && modify && UtilString.isEmpty(formBo.getString(field.getString("FIELD_NAME")))) {
				empty.append("[").append(field.getString("FIELD_TITLE")).append("] ");
			}
		}
		// Empty titles are gathered first so one BPMNError (code 0314) names them all, e.g.
		// "[登记编号] 为空，请填写表单！".
		if (empty.length() > 0) {
			throw new BPMNError("0314", empty + "为空，请填写表单！");
		}
		return true;
	}
}

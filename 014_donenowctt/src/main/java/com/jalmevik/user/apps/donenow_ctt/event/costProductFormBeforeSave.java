/*
 * Checks a contract-product delivery form before it is saved and stops the save with a
 * field-specific BPMNError on the first broken rule. The quantity must be positive, and a product
 * with serial numbers must have shipping serials chosen. The comma-separated shipping serials must
 * number exactly the quantity, and only then are the form changes recorded and the save allowed.
 */
package com.jalmevik.user.apps.donenow_ctt.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListener;
import com.evvalio.exception.BPMNError;

import dn.recordFormChanges;

import org.apache.commons.lang3.StringUtils;

public class costProductFormBeforeSave extends InterruptListener {

	@Override
	public String getDescription() {
		return "合同产品配送前，校验库存";
	}
	
	@Override
	public boolean execute(ProcessExecutionContext param) throws Exception {
		String BOID=param.getParameterOfString("$BOID");//需要BO获取的ID
		String FormID=param.getParameterOfString("$FORMID");//表单标识
		String BOName=param.getParameterOfString("$BONAME");//BO的标识
		
		BO formData=(BO) param.getParameter("$FORMDATA");
		
		int QUANTITY=Integer.parseInt(formData.getString("QUANTITY"));
		
		if (QUANTITY <= 0) {
			throw new BPMNError("quantity","配送数量必须大于等于0");
		}
		
		String sn = formData.getString("SN");
		String shipSn = formData.getString("SHIPPING_SN");

		if (StringUtils.isNotBlank(sn) && StringUtils.isBlank(shipSn)) {
			throw new BPMNError("sn","请选择序列号");
		}

		// Example: SHIPPING_SN "A,B" with QUANTITY 3 splits into 2 entries and is rejected.
		if (StringUtils.isNotBlank(shipSn) && shipSn.split(",").length != QUANTITY) {
			throw new BPMNError("shipSn","请选择正确的序列号");
		}
		
		recordFormChanges.execute(param);
		
		return true;
	}

}

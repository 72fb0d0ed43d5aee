/*
 * Does nothing unless the chosen action menu is 同意, and it does not call the parent's execute. For
 * a record with DJLX "5", it compares that record's XTDJCPBM with the XTDJCPBM on a master record
 * found by XMID. If the two codes are equal, it throws BPMNError 5001.
 */
package com.jalmevik.user.apps.qlc.management.event.ydj;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.exception.BPMNError;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.pub.management.processevent.ProcessFormCompleteValidate;

public class YdjXtdjgFormCompleteValidate extends ProcessFormCompleteValidate {


	@Override
	public String getDescription() {
		return "校验信托登记产品编码是否与主数据中的一致";
	}

	@Override
	public String getProvider() {
		return "Evvalio";
	}

	@Override
	public String getVersion() {
		return "1.0";
	}
	

    @Override
    public boolean execute(ProcessExecutionContext ctx) throws Exception {	
        String bindid=ctx.getProcessInstance().getId();
       	BO ydjBo=SDK.getBOAPI().query("BO_QLC_YDJYS_CPJBXX").bindId(bindid).detail();

		// Any other action choice skips every check and returns true.
		if(ctx.isChoiceActionMenu("同意")){
			String djlx = ydjBo.getString("DJLX");
			String xtdjcpbm = ydjBo.getString("XTDJCPBM");
			System.out.println("预登记数据："+ydjBo);
			// Only DJLX "5" triggers the lookup; the literal-first equals tolerates a null DJLX.
			if("5".equals(djlx)){
				// The master record is found by XMID, not by the process binding.
				BO xmxxBo = SDK.getBOAPI().query("BO_TRU_XTXM_MD_XTXMXXB")
						.addQuery("XMID = ", ydjBo.getString("XMID")).detail();

				System.out.println("主数据："+xmxxBo);
				// 登记编码与主数据仍相同时，需先同步新配发的编码
				if (xtdjcpbm.equals(xmxxBo.getString("XTDJCPBM"))) {
					throw new BPMNError("5001", "同步新配发的登记编码");
				}
			}
		}

		return true;
    }
}

/*
 * Validates the form when it is completed. It first runs the parent's validation, then loads the
 * record bound to this process instance and the rows of a second table bound to the same instance.
 * If the record's XTYWFL value does not contain "2", exactly one row is required; if it does
 * contain "2", no rows are allowed. Any violation throws a BPMNError with code 0302.
 */
package com.jalmevik.user.apps.qlc.management.event.ydj;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.exception.BPMNError;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.pub.management.processevent.ProcessFormCompleteValidate;

import java.util.List;

public class YdjFqrCompleteVaildate extends ProcessFormCompleteValidate {


    @Override
    public String getDescription() {
        return "全流程-预登记，除公益慈善信托无需填报风险控制信息 且只能填写一条数据。";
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
    	// Runs the parent's checks first; the boolean they return is ignored here.
    	super.execute(ctx);
    	String bindid=ctx.getProcessInstance().getId();
		BO ydjBo=SDK.getBOAPI().query("BO_QLC_YDJYS_CPJBXX").bindId(bindid).detail();
		String XTYWFL=ydjBo.getString("XTYWFL");
		
		List<BO> fxBoList=SDK.getBOAPI().query("BO_QLC_YDJYS_FXKZXX").bindId(bindid).list();
		/**
		 *  fxBoList 中的校验逻辑：查数据，防止有多条数据
		 */
		if(!XTYWFL.contains("2")) {
			// A null list counts as empty here, so it fails before size() is read.
			if(isEmptyList(fxBoList)) throw new BPMNError("0302","非慈善信托的风险控制信息有且仅有一行,如有疑问，请联系相关登记托管人员");
			int counts=fxBoList.size();
			// For example, two rows give counts 2 and are rejected, while a single row passes.
			if(counts!=1)throw new BPMNError("0302","非慈善信托的风险控制信息有且仅有一行,如有疑问，请联系相关登记托管人员");

		}else if(isNotEmptyList(fxBoList)) {
				// When XTYWFL contains "2", even one row fails; a null or empty list passes.
				throw new BPMNError("0302","风险慈善信托的风险控制信息不能有数据,如有疑问，请联系相关登记托管人员");
		}

	
		return true;
    }

 

    private <T> boolean isEmptyList(List<T> list) {
        return !isNotEmptyList(list);
    }

    /**
     * Treats null and empty the same, so callers never need their own null check.
     */
    private <T> boolean isNotEmptyList(List<T> list) {
        return null != list && !list.isEmpty();
    }


}

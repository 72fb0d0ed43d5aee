/*
 * Runs the same row-count rules for the second table as the first file, keyed on XTYWFL and
 * raising BPMNError 0302. It then adds a check on the registration type DJLX. For DJLX "0" or "5",
 * it counts records in another table that share this record's XMID and have no comment whose
 * action name contains 作废. If any such record exists, it throws BPMNError 5001. All other DJLX
 * values skip that query.
 */
package com.jalmevik.user.apps.qlc.management.event.ydj;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.BPMNError;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.pub.management.processevent.ProcessFormCompleteValidate;

import java.util.List;

public class YdjFqrCompleteVaildate2 extends ProcessFormCompleteValidate {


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
    	super.execute(ctx);
    	String bindid=ctx.getProcessInstance().getId();
		BO ydjBo=SDK.getBOAPI().query("BO_QLC_YDJYS_CPJBXX").bindId(bindid).detail();
		String XTYWFL=ydjBo.getString("XTYWFL");
		
		List<BO> fxBoList=SDK.getBOAPI().query("BO_QLC_YDJYS_FXKZXX").bindId(bindid).list();
		/**
		 *  fxBoList 中的校验逻辑：查数据，防止有多条数据
		 */
		if(!XTYWFL.contains("2")) {
			// A null list also fails here, because isEmptyList counts null as empty.
			if(isEmptyList(fxBoList)) throw new BPMNError("0302","非慈善信托的风险控制信息有且仅有一行,如有疑问，请联系相关登记托管人员");
			int counts=fxBoList.size();
			if(counts!=1)throw new BPMNError("0302","非慈善信托的风险控制信息有且仅有一行,如有疑问，请联系相关登记托管人员");

		}else if(isNotEmptyList(fxBoList)) {
				// The count check below runs only if these row rules have already passed.
				throw new BPMNError("0302","风险慈善信托的风险控制信息不能有数据,如有疑问，请联系相关登记托管人员");
		}

		/*
		 预登记类型在 0 或者 5 的时候，
		 	判断 项目下 是否  有流程 实例  没有作废的 也就是在途或者已结束，
		 	如果有 ，则提示错误！
		 */
		String djlx=ydjBo.getString("DJLX");
		// The literal is on the left of equals, so a null DJLX just skips the check instead of
		// throwing.
		if("0".equals(djlx) || "5".equals(djlx) ){
			// The LEFT JOIN keeps every record that matches XMID even when it has no process row.
			// So only the XMID match and the NOT EXISTS filter decide the count.
			String ydjCountSql="select count(*) c from " +
					"BO_QLC_CSDJYS_CPJBXX A LEFT JOIN VIEW_PUB_WFA_PROCESS B on a.bindid = b.id  where a.xmid = ? " +
					" and not exists (select PROCESSINSTID from VIEW_PUB_WFA_COMMENT where actionname like '%作废%' and PROCESSINSTID = a.bindid)";

			// XMID is passed as a bind parameter, and the result is read from the column aliased
			// c.
			int count = DBSql.getInt(ydjCountSql,"c", new Object[]{ydjBo.getString("XMID")});

			// For example, three records for the XMID, one of which has a 作废 comment, give count
			// 2, and the form is rejected.
			if(count>0){
				throw new BPMNError("5001", "当前项目存在在途或已结束的初始登记流程，不允许发起登记类型为‘预登记’‘重新预登记’流程");
			}

		}

	
		return true;
    }

 

    private <T> boolean isEmptyList(List<T> list) {
        return !isNotEmptyList(list);
    }

    private <T> boolean isNotEmptyList(List<T> list) {
        return null != list && !list.isEmpty();
    }


}

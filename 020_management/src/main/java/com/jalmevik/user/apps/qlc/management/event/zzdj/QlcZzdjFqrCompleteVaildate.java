/*
 * Runs the parent's validation, then loads the record bound to the instance. It requires XMBH and
 * XTDJCPBM to be non-empty and looks up a master record by XMBH. The form's XTDJCPBM must equal
 * the master's XTDJCPBM. Each failure throws BPMNError 0333 with its own message.
 */
package com.jalmevik.user.apps.qlc.management.event.zzdj;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.BPMNError;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.pub.management.processevent.ProcessFormCompleteValidate;

public class QlcZzdjFqrCompleteVaildate extends ProcessFormCompleteValidate {
    @Override
    public String getDescription() {
        return "全流程-终止登记，发起人点校验信托登记编码字段需要与项目基本信息中的编码是否一致";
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
        String bindid = ctx.getProcessInstance().getId();
        BO cpBo = SDK.getBOAPI().query("BO_QLC_ZZDJYS").bindId(bindid).detail();
        String xmbh = cpBo.getString("XMBH");
        // XMBH is checked first because it is the key for the master lookup below.
        if(UtilString.isEmpty(xmbh)){throw new BPMNError("0333", "项目编号不能为空！如有疑问，请联系相关登记托管人员"); }
        // 信托登记系统产品编码
        String XTDJCPBM = cpBo.getString("XTDJCPBM");
        // 关联BO 信托项目基本信息主数据表
        BO xmLinsBo = SDK.getBOAPI().query("BO_TRU_XTXM_MD_XTXMXXB")
                .addQuery("XMBH = ",xmbh).detail();
        String xmCpBm=xmLinsBo.getString("XTDJCPBM");
        // This check comes after the master lookup, so a missing code still costs one query.
        if(UtilString.isEmpty(XTDJCPBM)){throw new BPMNError("0333", "信托登记系统产品编码不能为空！如有疑问，请联系相关登记托管人员"); }
        // The match uses exact, case-sensitive String.equals. For example, form code A1 against
        // master code a1 is rejected.
        if (!(XTDJCPBM.equals(xmCpBm))) {throw new BPMNError("0333", "新版初始登记、终止登记中，信托登记编码字段需要与项目基本信息中的编码保持一致！如有疑问，请联系相关登记托管人员");}
        return true;
    }
}

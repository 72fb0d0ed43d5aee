/*
 * Before-save listener for the installed-product form that keeps the CREATE_CI flag on contract
 * cost rows in step with the product. The cost row stored on the saved product is reset to 0, and
 * the cost row now in the form is set to 1. Form changes are then recorded, and true is returned
 * so the save goes ahead.
 */
package com.jalmevik.user.apps.donenow_crm.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListener;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import dn.recordFormChanges;

import org.apache.commons.lang3.StringUtils;

public class InstalledProductFormBeforeSave extends InterruptListener {
    public InstalledProductFormBeforeSave() {
    }

    public String getDescription() {
        return "配置项保存前事件";
    }

    public boolean execute(ProcessExecutionContext processExecutionContext) throws Exception {
        processExecutionContext.getUserContext();
        String boId = processExecutionContext.getParameterOfString("$BOID");
        BO data = processExecutionContext.getFormData();
        String boName = processExecutionContext.getParameterOfString("$BONAME");
        processExecutionContext.getProcessInstance().getId();
        processExecutionContext.getParameterOfBoolean("$ISCREATE");
        // The contract cost id as submitted in the form, before it is saved.
        String CONTRACT_COST_ID1 = data.getString("CONTRACT_COST_ID");
        // boId is checked so only a record that already exists has a stored cost id to reset.
        if (StringUtils.isNotBlank(boId)) {
            // Reads the value still stored for the product, the link this save may replace.
            Object CONTRACT_COST_ID2 = SDK.getBOAPI().get(boName, boId, "CONTRACT_COST_ID");
            if (CONTRACT_COST_ID2 != null) {//如果可安装产品中已存在CONTRACT_COST_ID，则将CONTRACT_COST_ID中的CREATE_CI字段赋值为0
                DBSql.update("update BO_EU_DNCTT_CONTRACT_COST set CREATE_CI=0 where ID=?", new Object[]{CONTRACT_COST_ID2});
            }
        }
        // Runs after the reset, so when the old and new ids are the same the row ends with
        // CREATE_CI=1.
        if (StringUtils.isNotBlank(CONTRACT_COST_ID1)) {//更新CONTRACT_COST_ID中的CREATE_CI字段为1。
            DBSql.update("update BO_EU_DNCTT_CONTRACT_COST set CREATE_CI=1 where ID=?", new Object[]{CONTRACT_COST_ID1});
        }
        recordFormChanges.execute(processExecutionContext);
        // true lets the save go ahead.
        return true;
    }
}

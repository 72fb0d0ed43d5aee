/*
 * Interrupt listener that loads the BO_EU_SCM_FORMVERIFY row whose ACTIVITY_DEF_ID matches the
 * current activity. It runs that row's SQL_VALUE filtered by this process's BINDID and throws
 * BPMNError form_validate_01 with the row's COMMENT when the result is blank. Otherwise it returns
 * true and the step proceeds.
 */
package com.jalmevik.user.apps.app202204289271.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListener;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListenerInterface;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.BPMNError;
import com.evvalio.sdk.local.SDK;

import org.apache.commons.lang3.StringUtils;

/**
 * 关联表单前置校验
 */
public class RelatedFormValidateEvent extends InterruptListener implements InterruptListenerInterface {
    @Override
    public boolean execute(ProcessExecutionContext ctx) throws Exception {
        ctx.getProcessInstance().getProcessDefId();
        String ActivityDefId = ctx.getTaskInstance().getActivityDefId();
        String ProcessId = ctx.getProcessInstance().getId();
        // 通过ACTIVITY_DEF_ID 查询业务对象
        BO validateBO = SDK.getBOAPI().getByKeyField("BO_EU_SCM_FORMVERIFY", "ACTIVITY_DEF_ID", ActivityDefId);

        if (validateBO != null && validateBO.getString("ACTIVITY_DEF_ID").equals(ActivityDefId)) {
            String sql = validateBO.getString("SQL_VALUE");
            String COMMENT = validateBO.getString("COMMENT");
            // A row lacking either the SQL or the message skips the check.
            if (StringUtils.isNotBlank(sql) && StringUtils.isNotBlank(COMMENT)) {
                // The WHERE clause is appended to the stored SQL, so SQL_VALUE must be a
                // single-value query without its own WHERE, such as SELECT X FROM T.
                String sqlVal = DBSql.getString(sql + " where BINDID='" + ProcessId + "'");

                if (StringUtils.isBlank(sqlVal)) {
                    throw new BPMNError("form_validate_01", COMMENT);
                }
            }
        }
        return true;
    }

}

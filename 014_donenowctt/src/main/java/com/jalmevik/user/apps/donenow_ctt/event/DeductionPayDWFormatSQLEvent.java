/*
 * Rewrites a data-window query before it runs so that the ID parameter can match several
 * comma-separated values. When the grid's SQL parameters hold a non-null "ID", equality tests on
 * ID are replaced with FIND_IN_SET tests. The SQL is logged before and after the rewrite, and any
 * exception is logged with the SQL returned as it stood.
 */
package com.jalmevik.user.apps.donenow_ctt.event;

import com.evvalio.bpms.dw.design.event.DataWindowFormatSQLEventInterface;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.LogAPI;
import com.evvalio.sdk.local.api.Logger;

import java.util.Map;

public class DeductionPayDWFormatSQLEvent implements DataWindowFormatSQLEventInterface {

    private final static Logger LOGGER = SDK.getLogAPI().getLogger(DeductionPayDWFormatSQLEvent.class);

    @Override
    public String formatSQL(UserContext userContext, DataView dataView, String sql) {
        LOGGER.info("初始sql:" + sql);

        try {
            Map<String, Object> sqlParam = dataView.getDatagrid().getSqlParams();
            LOGGER.info("sqlParam:" + sqlParam.toString());

            // The key must be present and its value non-null; if ID is absent or null, the SQL is
            // returned unchanged.
            if (sqlParam.containsKey("ID") && sqlParam.get("ID") != null) {
                //ID参数按逗号分隔的多个值匹配
                sql = sql.replace("UPPER(d.ID) = :ID", "FIND_IN_SET(d.ID,:ID)>0");
                // This must run before the bare "ID = :ID" replacement, because that text also
                // sits inside "d.ID = :ID" and would otherwise turn it into
                // "d.FIND_IN_SET(ID,:ID)>0".
                sql = sql.replace("d.ID = :ID", "FIND_IN_SET(d.ID,:ID)>0");
                sql = sql.replace("UPPER(ID) = :ID", "FIND_IN_SET(ID,:ID)>0");
                sql = sql.replace("ID = :ID", "FIND_IN_SET(ID,:ID)>0");
            }
        } catch (Exception ex) {
            // Only the message is logged, and the partly rewritten sql built so far is still
            // returned below.
            LOGGER.error("格式化sql异常:" + ex.getMessage());
        }
        LOGGER.info("格式化后的sql:" + sql);
        return sql;
    }
}

/*
 * Deactivates business records by setting their CLOSED field to 1. IDs come from the $BOID
 * parameter and from each entry in the data array of the $SOURCEDATA JSON. When $BONAME is blank,
 * the business object name is taken from the model that the JSON's boDefId points to. Every record
 * is loaded, flagged, written to the change log through recordFormChanges and updated on one
 * shared connection with auto-commit off, and then all are committed together. The method returns
 * a ResponseObject string: ok with a message on success or when no IDs are found, and an error
 * response otherwise.
 */
package com.jalmevik.user.apps.donenow_sys.event;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ValueListener;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dn.recordFormChanges;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GeneralDeactivate extends ValueListener {

    @Override
    public String execute(ProcessExecutionContext ctx) {
        String boId = ctx.getParameterOfString("$BOID");
        ctx.getParameterOfString("$FORMID");
        String boName = ctx.getParameterOfString("$BONAME");
        String rowData = ctx.getParameterOfString("$SOURCEDATA");

        ResponseObject ro = ResponseObject.newOkResponse();

        boolean r = true;

        // Holds the $BOID value first and then the row IDs in array order, so one record can
        // appear twice if both sources name it.
        List<String> Ids = new ArrayList<>();

        if (StringUtils.isNotBlank(boId)) {
            Ids.add(boId);
        }

        if (StringUtils.isNotBlank(rowData)) {            
        	JSONObject rowDataJson = JSONObject.parseObject(rowData);
            JSONArray data = rowDataJson.getJSONArray("data");

            // Each array element must be an object with an _ID string.
            if (data.size() > 0) {
                for (int i = 0; i < data.size(); i++) {
                    JSONObject jsonObject = data.getJSONObject(i);
                    String id = jsonObject.getString("_ID");
                    // Drops a two-character suffix of underscore plus one character, for example
                    // "A1B2_3" becomes "A1B2", while "A1B2" stays unchanged.
                    if (id.substring(id.length() - 2, id.length() - 1).equals("_")) {
                        id = id.substring(0, id.length() - 2);
                    }
                    Ids.add(id);
                }
            }
            // Runs only inside the $SOURCEDATA branch, so a request with just $BOID and no $BONAME
            // goes on with a blank name.
            if (StringUtils.isBlank(boName)) {
            	BOModel model = BOCache.getInstance().getModel(rowDataJson.getString("boDefId"));
            	 boName = model.getName();
            }           
        }

        if (Ids.size() == 0) {
            ro.msg("请选择注销记录");
            return ro.toString();
        }

        Connection conn = null;
        int updateCount = 0;
        try {
            conn = DBSql.open();
            // With auto-commit off, the flag updates and log entries of every ID wait for the
            // single commit after the loop.
            conn.setAutoCommit(false);
            for (String id : Ids) {
                BO bo = SDK.getBOAPI().get(boName, id);
                if (bo != null) {
                    bo.set("CLOSED", 1);
                } else {
                    throw new Exception("数据不存在");
                }
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("ID", id);
                params.put("CLOSED", 1);
                // The change log is written on the same connection as the update, so both are in
                // the same transaction.
                recordFormChanges.record(ctx.getUserContext(), boName, params, "注销",conn);
                // Only an update that reports at least one affected row is counted, and that count
                // is checked against the number of IDs further down.
                if (SDK.getBOAPI().update(boName, bo,conn) > 0) {
                    updateCount++;
                }
            }
            conn.commit();
        } catch (SQLException e) {
            e.printStackTrace();
            r = false;
            try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (SQLException e1) {
                r = false;
            }
        } catch (Exception e) {
            ro= ResponseObject.newErrResponse();
            ro.msg("错误" + e.getMessage());
            return ro.toString();
        } finally {
            if (conn != null) {
                DBSql.close(conn);
            }
        }
        // Any ID left uncounted turns the result into an error, for example three IDs with two
        // counted updates.
        if (updateCount != Ids.size()) {
            r = false;
        }
        if(r) {
        	ro.msg("成功");
            return ro.toString();
        }
        else {
        	ro=ResponseObject.newErrResponse();
        	ro.msg("错误");
            return ro.toString();
        }
    }
    
}

/*
 * Marks products as closed when a form value event fires. Product IDs come from $BOID and from the
 * `_ID` of each row in the JSON `data` array of $SOURCEDATA. Each product's BO_EU_DNIVT_PRODUCT
 * record gets CLOSED=1, with a change record written just before its update, and all updates share
 * one transaction. The outcome is returned as a serialized ResponseObject carrying an OK or error
 * message.
 */
package com.jalmevik.user.apps.donenow_ivt.event;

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

public class productCancle extends ValueListener
{
    public String execute(ProcessExecutionContext ctx)
    {
        String boId = ctx.getParameterOfString("$BOID");
        String formId = ctx.getParameterOfString("$FORMID");
        String boName = ctx.getParameterOfString("$BONAME");
        String rowData = ctx.getParameterOfString("$SOURCEDATA");
        ResponseObject ro = ResponseObject.newOkResponse();
        boolean r = true;

        System.out.println("productCancle");
        System.out.println("注销"); 
        System.out.println("boId:" + boId);
        System.out.println("formId:" + formId);
        System.out.println("boName:" + boName);
        System.out.println("rowData:" + rowData);

        // Both sources are appended without removing duplicates, so a $BOID that also appears
        // among the rows is processed twice.
        List<String> productIds = new ArrayList<>();
        if (StringUtils.isNotBlank(boId))
        {
            productIds.add(boId);
        }
        if (StringUtils.isNotBlank(rowData))
        {
            JSONObject rowDataJson = JSONObject.parseObject(rowData);
            JSONArray data = rowDataJson.getJSONArray("data");

            if (data.size() > 0)
            {
                for (int i = 0; i < data.size(); i++)
                {
                    JSONObject jsonObject = data.getJSONObject(i);
                    String productId = jsonObject.getString("_ID");
                    // Row IDs ending in an underscore plus one character lose that two-character
                    // suffix, e.g. "P100_1" becomes "P100"; other IDs are kept as they are.
                    if (productId.substring(productId.length() - 2, productId.length() - 1).equals("_"))
                    {
                        productId = productId.substring(0, productId.length() - 2);
                    }
                    productIds.add(productId);
                }
            }
        }

        // With no IDs from either source, the method returns the OK response carrying the prompt
        // message and never opens a connection.
        if (productIds.size() == 0)
        {
            ro.msg("请选择注销产品");
            return ro.toString();
        }

        System.out.println("productIds:" + productIds);

        Connection conn = null;

        try
        {
            conn = DBSql.open();
            // Auto-commit is off so the change records and updates for all products are committed
            // together below, or not at all.
            conn.setAutoCommit(false);


            for (String productId : productIds)
            {
                BO bo = SDK.getBOAPI().get("BO_EU_DNIVT_PRODUCT", productId);
                if (bo == null)
                {
                    // A missing product ends the loop; the general Exception handler turns this
                    // into an error response with the message, and no commit takes place.
                    throw new Exception("产品不存在");
                }
                bo.set("CLOSED", 1);
                Map<String, Object> params = new HashMap<>();
                params.put("ID", productId);
                params.put("CLOSED", 1);
                // The change record goes through the same connection as the update, so both are
                // part of the one transaction.
                recordFormChanges.record(ctx.getUserContext(), "BO_EU_DNIVT_PRODUCT", params, "注销", conn);

                SDK.getBOAPI().update("BO_EU_DNIVT_PRODUCT", bo, conn);
            }


            conn.commit();
        }
        catch (SQLException e)
        {
            // SQL failures set r to false and roll back, then fall through to the error response
            // at the end rather than returning here.
            e.printStackTrace();
            r = false;
            try
            {
                conn.rollback();
            }
            catch (SQLException ex)
            {
                // A failed rollback also leaves the result an error.
                r = false;
            }
        }
        catch (Exception e)
        {
            ro = ResponseObject.newErrResponse();
            ro.msg("错误" + e.getMessage());
            return ro.toString();
        }
        finally
        {
            // The finally block runs on every path, including the early return from the general
            // Exception handler, so the connection is always handed back.
            if (conn != null)
            {
                DBSql.close(conn);
            }
        }

        // r stays true only when no SQLException was raised.
        if (r)
        {
            ro.msg("成功");
            return ro.toString();
        }
        else
        {
            ro = ResponseObject.newErrResponse();
            ro.msg("错误");
            return ro.toString();
        }
    }
}

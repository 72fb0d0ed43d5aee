/*
 * Backs the customer-location (branch) forms with three mapped actions. addOrEditLocation settles
 * an account id, then finds or creates a draft row in BO_EU_DNCRM_LOCATION_TEMP that is bound to a
 * process instance. When an existing location is being edited, the draft is seeded from that
 * location's row. The action returns a portal form URL for the draft's bind id. getLocation and
 * getAccount read a single row and return it as response data, or return null when no row matches.
 */
package com.jalmevik.user.apps.donenow_crm.controller;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

@Controller
public class crmLocationController {
    /**
     * System columns removed from a copied location row, so the new draft does not carry the
     * source row's id, org, bind id, audit or process values.
     */
    private final String[] excludesArray = new String[]{"ID", "ORGID", "BINDID", "CREATEDATE", "CREATEUSER", "UPDATEDATE", "UPDATEUSER", "PROCESSDEFID", "ISEND"};

    public crmLocationController() {
    }

    /**
     * @return com.evvalio.bpms.commons.mvc.view.ResponseObject
     * @Description 新建或编辑 客户分部
     * @Param
     **/
    @Mapping("com.jalmevik.user.apps.donenow_crm.addOrEdit_location")
    public ResponseObject addOrEditLocation(UserContext uc, String accountId, String locationId) throws SQLException {
        // With no account given, falls back to the account that the query finds for the caller's
        // company (not closed, fixed type id).
        if (StringUtils.isBlank(accountId)) {
            String sql = "select ID from bo_eu_dncrm_account where closed=0 and orgid=? and type_id=9002";
            Object[] param = {uc.getCompanyModel().getId()};
            accountId = DBSql.getString(sql, param);
        }
        // Checked after the fallback, so this fails only when there is no location id and no
        // account could be found either; a location id alone is enough.
        if (StringUtils.isBlank(locationId) && StringUtils.isBlank(accountId)) {
            return ResponseObject.newErrResponse("参数错误");
        }
        String binidid = null;
        // A draft already tied to this location (through LOCATION_ID, set below) has its BINDID
        // reused, so editing the same location again opens the same form instead of creating
        // another process instance.
        if (StringUtils.isNotBlank(locationId)) {
            binidid = DBSql.getString("select BINDID from BO_EU_DNCRM_LOCATION_TEMP where LOCATION_ID=?", new Object[]{locationId});
        }
        // Runs for a new location (no locationId) and for an existing location that has no draft
        // yet.
        if (StringUtils.isBlank(binidid)) {
            ProcessInstance processInstance = SDK.getProcessAPI().createBOProcessInstance("obj_4ec546053dc64086ab19a8565082f8f6", uc.getUID(), "");
            binidid = processInstance.getId();
            BO newBO = new BO();
            if (StringUtils.isNotBlank(locationId)) {
                // Seeds the draft with the current location's columns, minus the excluded system
                // columns.
                RowMap rowMap = DBSql.getMap("select * from BO_EU_DNCRM_LOCATION where ID=?", new Object[]{locationId});
                if (rowMap != null) {
                    for (String key : excludesArray) {
                        rowMap.remove(key);
                    }
                }
                newBO.setAll(rowMap);
                // Links the draft back to its source location; this link is what the BINDID lookup
                // above and getLocation's fallback query rely on.
                newBO.set("LOCATION_ID", locationId);
            }
            newBO.setBindId(processInstance.getId());
            if (StringUtils.isNotBlank(accountId)) {
                newBO.set("ACCOUNT_ID", accountId);
                String name = DBSql.getString("select NAME from BO_EU_DNCRM_ACCOUNT where ID=?", new Object[]{accountId});
                newBO.set("ACCOUNT_NAME", name);
            }
            SDK.getBOAPI().create("BO_EU_DNCRM_LOCATION_TEMP", newBO, processInstance, uc);
        }
        // binidid always holds a value here, whether reused or created, so the form opens for that
        // draft record.
        String url = SDK.getFormAPI().getFormURL("", uc.getSessionId(), binidid, "", 1, "", "", "");
        // Drops the first character of the form URL and prefixes it with the portal URL plus "/r",
        // turning it into a full portal address.
        url = SDK.getPortalAPI().getPortalUrl() + "/r" + url.substring(1);
        ResponseObject responseObject = ResponseObject.newOkResponse();
        responseObject.setData(url);
        return responseObject;
    }

    @Mapping("com.jalmevik.user.apps.donenow_crm.get_location")
    public ResponseObject getLocation(UserContext uc,String locationId) throws SQLException {
        // The id may be a real location ID or a draft row ID; the second query maps a draft ID to
        // its LOCATION_ID.
        RowMap rowMap=DBSql.getMap("select * from VIEW_EU_DNCRM_LOCATION where ID=?",new Object[]{locationId});
        if(rowMap==null){
            rowMap=DBSql.getMap("select * from VIEW_EU_DNCRM_LOCATION where ID=(select LOCATION_ID from BO_EU_DNCRM_LOCATION_TEMP where ID=?)",new Object[]{locationId});
        }
        if(rowMap!=null){
            ResponseObject responseObject = ResponseObject.newOkResponse();
            responseObject.setData(rowMap);
            return responseObject;
        }
        // A missing row gives null, not an error response.
        return null;
    }

    @Mapping("com.jalmevik.user.apps.donenow_crm.get_account")
    public ResponseObject getAccount(UserContext uc,String accountId) throws SQLException {
        RowMap rowMap=DBSql.getMap("select * from BO_EU_DNCRM_ACCOUNT where ID=?",new Object[]{accountId});
        if(rowMap!=null){
            ResponseObject responseObject = ResponseObject.newOkResponse();
            responseObject.setData(rowMap);
            return responseObject;
        }
        // Same not-found behaviour as getLocation.
        return null;
    }
}

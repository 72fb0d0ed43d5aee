package com.evvalio.apps.coe.pal.processlist.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.DBSql;

import java.util.Map;

/**
 * Stand-in for the host platform's process-list app service GetCountByProcessList (params createUser, sid): the
 * number of published, in-use models of the process list (APP_ACT_COE_PAL_REPOSITORY, frameworks left out), in
 * total and by kind: processFile (process.*), policyFile (control.policy), formFile (data.form). The stand-in has
 * no view permissions, so every user sees the same list.
 */
public class GetCountByProcessList implements ASLP {

    @Override
    public ResponseObject call(Map<String, Object> params) {
        String base = "SELECT COUNT(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISPUBLISH=1 AND ISUSE=1 AND PLMETHODID<>'process.framework'";
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("fileTotal", String.valueOf(DBSql.getInt(base)));
        ro.put("processFile", String.valueOf(DBSql.getInt(base + " AND PLMETHODID LIKE 'process.%'")));
        ro.put("policyFile", String.valueOf(DBSql.getInt(base + " AND PLMETHODID='control.policy'")));
        ro.put("formFile", String.valueOf(DBSql.getInt(base + " AND PLMETHODID='data.form'")));
        return ro;
    }
}

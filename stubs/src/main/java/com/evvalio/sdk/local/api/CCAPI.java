package com.evvalio.sdk.local.api;

import com.evvalio.sdk.local.api.cc.RDSAPI;

/** Stand-in for the host platform's CCAPI (connection centre). */
public class CCAPI {

    /** The database connection registered under the id: here a database of the local MariaDB (see RDSAPI). */
    public RDSAPI getRDSAPI(String ccId) {
        return new RDSAPI(ccId);
    }
}

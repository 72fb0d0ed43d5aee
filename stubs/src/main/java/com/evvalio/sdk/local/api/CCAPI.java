package com.evvalio.sdk.local.api;

import com.evvalio.sdk.local.api.cc.RDSAPI;

/** Stand-in for the host platform's CCAPI (connection centre). */
public class CCAPI {
    /** The relational data source of the given connection id (see RDSAPI for its settings). */
    public RDSAPI getRDSAPI(String ccId) {
        return new RDSAPI(ccId);
    }
}

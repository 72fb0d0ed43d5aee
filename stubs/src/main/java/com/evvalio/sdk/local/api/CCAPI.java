package com.evvalio.sdk.local.api;

import com.evvalio.sdk.local.api.cc.RDSAPI;

/** Stand-in for the host platform's connection centre: named data sources. */
public class CCAPI {
    public RDSAPI getRDSAPI(String ccId) {
        return new RDSAPI(ccId);
    }
}

package com.evvalio.sdk.local.api;

/** Stand-in for the host platform's AppAPI. */
public class AppAPI {

    /** Calls aslp://APPID/NAME: the ASLP class that app registered under that name (see stubs.Web.callASLP). */
    public com.evvalio.bpms.commons.mvc.view.ResponseObject callASLP(com.evvalio.apps.resource.AppContext caller, String aslp,
                                                                   java.util.Map<String, ?> params) {
        return stubs.Web.callASLP(caller, aslp, params);
    }
}

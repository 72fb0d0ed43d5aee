package com.evvalio.apps.resource.interop.aslp;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.Map;

/** Stand-in for the host platform's app service (ASLP): called by other apps through AppAPI.callASLP("aslp://APPID/NAME"). */
public interface ASLP {
    ResponseObject call(Map<String, Object> params);
}

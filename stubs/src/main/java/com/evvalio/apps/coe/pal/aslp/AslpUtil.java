package com.evvalio.apps.coe.pal.aslp;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.Map;

/** Stand-in for the host platform's ASLP parameter check of the PAL app. */
public final class AslpUtil {
    private AslpUtil() {
    }

    /** An error response when no parameter was given, else ok. */
    public static ResponseObject isParamsEmpty(Map<String, Object> params) {
        if (params == null || params.isEmpty()) return ResponseObject.newErrResponse("参数不允许为空!");
        return ResponseObject.newOkResponse();
    }
}

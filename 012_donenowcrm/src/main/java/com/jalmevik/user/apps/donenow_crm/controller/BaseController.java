/*
 * Builds the JSON strings that subclass controllers return, always with code, data and msg keys.
 * Null arguments fall back to defaults: 0 and "success", or 1 and "fail". fastjson then serializes
 * the map.
 */
package com.jalmevik.user.apps.donenow_crm.controller;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

public class BaseController {
    private static final int SUCCESS = 0;
    private static final int FAIL = 1;
    private static final String SUCCESS_MSG = "success";
    private static final String FAIL_MSG = "fail";

    protected String success(Object data, Integer code, String msg) {
        Map<String,Object> returnData = new HashMap<>();
        returnData.put("code", code == null ? SUCCESS : code);
        // A null payload becomes an empty map, so clients see {} rather than a missing or null
        // data field.
        returnData.put("data", data == null ? new HashMap<>() : data);
        returnData.put("msg", msg == null ? SUCCESS_MSG : msg);
        return JSON.toJSONString(returnData);
    }

    protected String fail(Integer code, String msg) {
        Map<String,Object> returnData = new HashMap<>();
        returnData.put("code", code == null ? FAIL : code);
        // Failure responses never carry a payload, only an empty data object.
        returnData.put("data", new HashMap<>());
        returnData.put("msg", msg == null ? FAIL_MSG : msg);
        return JSON.toJSONString(returnData);
    }

    protected String success(Object data) {
        return success(data, SUCCESS, SUCCESS_MSG);
    }

    protected String fail(String msg) {
        return fail(FAIL, msg);
    }
}

package com.evvalio.bpms.commons.mvc.view;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's command response: {"result":"ok|error|warning|info","msg":...,
 * "errorCode":...,"data":{...}}; put(key, value) writes into data.
 */
public class ResponseObject {
    public static final String SUCCESS = "ok";
    public static final String ERROR = "error";
    public static final String WARNING = "warning";
    public static final String INFO = "info";

    private String result;
    private String msg = "";
    private String errorCode;
    private Object data;

    private ResponseObject(String result, String msg) {
        this.result = result;
        this.msg = msg == null ? "" : msg;
    }

    public static ResponseObject newOkResponse() { return new ResponseObject(SUCCESS, ""); }
    public static ResponseObject newOkResponse(String msg) { return new ResponseObject(SUCCESS, msg); }
    public static ResponseObject newErrResponse() { return new ResponseObject(ERROR, ""); }
    public static ResponseObject newErrResponse(String msg) { return new ResponseObject(ERROR, msg); }

    @SuppressWarnings("unchecked")
    public ResponseObject put(String key, Object value) {
        if (!(data instanceof Map)) data = new LinkedHashMap<String, Object>();
        ((Map<String, Object>) data).put(key, value);
        return this;
    }

    public Object get(String key) {
        return data instanceof Map ? ((Map<?, ?>) data).get(key) : null;
    }

    public void setData(Object data) { this.data = data; }
    public Object getData() { return data; }
    public String getMsg() { return msg; }
    public boolean isOk() { return SUCCESS.equals(result); }
    public boolean isErr() { return ERROR.equals(result); }

    public ResponseObject ok(String msg) { return state(SUCCESS, msg); }
    public ResponseObject err(String msg) { return state(ERROR, msg); }
    public ResponseObject warn(String msg) { return state(WARNING, msg); }
    public ResponseObject info(String msg) { return state(INFO, msg); }

    public ResponseObject msg(String msg) {
        this.msg = msg == null ? "" : msg;
        return this;
    }

    public ResponseObject errorCode(String code) {
        this.errorCode = code;
        return this;
    }

    private ResponseObject state(String result, String msg) {
        this.result = result;
        return msg(msg);
    }

    private Map<String, Object> map() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", result);
        m.put("msg", msg);
        if (errorCode != null) m.put("errorCode", errorCode);
        if (data != null) m.put("data", data);
        return m;
    }

    public JSONObject toJSONObject() {
        return JSON.parseObject(toString());
    }

    public org.json.JSONObject toJsonObject() {
        return new org.json.JSONObject(toString());
    }

    public String toDataString() {
        return data == null ? "" : JSON.toJSONString(data, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
    }

    @Override
    public String toString() {
        return JSON.toJSONString(map(), SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat,
                SerializerFeature.DisableCircularReferenceDetect);
    }
}

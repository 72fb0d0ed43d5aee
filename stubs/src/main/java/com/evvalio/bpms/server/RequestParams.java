package com.evvalio.bpms.server;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host platform's request parameters: the query and form parameters of one call. */
public class RequestParams {
    private final Map<String, String> params;

    public RequestParams(Map<String, String> params) {
        this.params = params == null ? new LinkedHashMap<>() : params;
    }

    public String get(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    public String get(String name, String def) {
        String v = params.get(name);
        return v == null || v.isEmpty() ? def : v;
    }

    public int getInt(String name, int def) {
        String v = params.get(name);
        return v == null || v.isEmpty() ? def : Integer.parseInt(v.trim());
    }

    public boolean getBoolean(String name, boolean def) {
        String v = params.get(name);
        return v == null || v.isEmpty() ? def : Boolean.parseBoolean(v.trim());
    }
}

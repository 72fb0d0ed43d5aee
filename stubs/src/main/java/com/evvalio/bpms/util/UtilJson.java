package com.evvalio.bpms.util;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Stand-in for the host platform's JSON helper. */
public final class UtilJson {
    private UtilJson() {
    }

    /** Reads the JSON object that the URL answers (HTTP GET). */
    public static Map<String, Object> getMapByUrl(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            try (InputStream in = c.getInputStream()) {
                return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } finally {
                c.disconnect();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(url + ": " + e.getMessage(), e);
        }
    }
}

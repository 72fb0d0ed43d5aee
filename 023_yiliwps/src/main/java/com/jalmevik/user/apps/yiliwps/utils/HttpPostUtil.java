package com.jalmevik.user.apps.yiliwps.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Plain HTTP calls to the online document service. */
public class HttpPostUtil {

    /** GETs the URL with the given headers and answers the body (the error body where the status is not 2xx). */
    public static String sendGetRequest(String url, Map<String, String> headers) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        // Null headers are allowed and send none.
        if (headers != null) headers.forEach(conn::setRequestProperty);
        int status = conn.getResponseCode();
        // Below 400 the body comes from the input stream, 3xx included; otherwise from the error
        // stream, which may be null and then gives "".
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            // Runs after the body is read or its read fails, so the connection is closed either
            // way.
            conn.disconnect();
        }
    }
}

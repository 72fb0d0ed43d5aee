package com.evvalio.bpms.api;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the host platform's open-API client: POSTs cmd=METHOD, access_key, timestamp, sig (SHA-256 of
 * secret + parameters) and the arguments as a form to the API server; answers the body (or its JSON as the type).
 */
public class OpenApiClient {
    private final String apiServer;
    private final String accessKey;
    private final String secret;

    public OpenApiClient(String apiServer, String accessKey, String secret) {
        this.apiServer = apiServer;
        this.accessKey = accessKey;
        this.secret = secret;
    }

    @SuppressWarnings("unchecked")
    public <T> T exec(String apiMethod, Map<String, Object> args, Class<T> type) {
        StringBuilder form = new StringBuilder();
        form.append("cmd=").append(enc(apiMethod)).append("&access_key=").append(enc(accessKey)).append("&timestamp=")
                .append(System.currentTimeMillis());
        if (args != null) args.forEach((k, v) -> form.append('&').append(enc(k)).append('=').append(enc(v == null ? "" : v.toString())));
        form.append("&sig=").append(sign(secret + form));
        try {
            HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(apiServer))
                    .header("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
            return type == String.class ? (T) r.body() : JSON.parseObject(r.body(), type);
        } catch (IOException e) {
            throw new IllegalStateException("open API " + apiServer + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static String sign(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

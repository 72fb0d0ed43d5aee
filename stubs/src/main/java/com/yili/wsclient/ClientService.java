package com.yili.wsclient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the customer's web-service client jar (com.yili.wsclient): checkLogin asks the unified
 * authentication service at url whether the CAS account may enter the app, and answers its reply (a token),
 * or null where the service cannot be reached.
 */
public final class ClientService {
    private ClientService() {
    }

    public static String checkLogin(String url, String casaccount, String appaccount, String appid, String validcode) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String body = "casaccount=" + enc(casaccount) + "&appaccount=" + enc(appaccount) + "&appid=" + enc(appid) + "&validcode=" + enc(validcode);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}

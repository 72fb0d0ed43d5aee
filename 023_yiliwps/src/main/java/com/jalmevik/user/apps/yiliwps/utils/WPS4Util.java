package com.jalmevik.user.apps.yiliwps.utils;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs requests to the online document service with the app's key pair (WPS-4): the signature is the
 * HMAC-SHA256, with the secret key, of "WPS-4" + method + path and query + content type + date + the SHA-256 of
 * the body, sent with the access key in Wps-Docs-Authorization beside the date in Wps-Docs-Date.
 */
public class WPS4Util {
    /**
     * Static and shared by every caller in the JVM; each initAppInfo replaces the pair for all
     * later signatures.
     */
    private static String appId;
    private static String appSecret;

    public static void initAppInfo(String ak, String sk) {
        appId = ak;
        appSecret = sk;
    }

    /**
     * The uri must be the path and query exactly as sent, e.g.
     * "/api/edit/v1/files/f1/link?type=w", because it is signed.
     */
    public static Map<String, String> getSignatureHeaders(String uri, String method, byte[] body, String contentType) throws Exception {
        // One date goes both into the Wps-Docs-Date header and into the signature, so the two
        // always match.
        String date = DateUtil.getDateNow();
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", contentType);
        headers.put("Wps-Docs-Date", date);
        headers.put("Wps-Docs-Authorization", "WPS-4 " + appId + ":" + signature(appSecret, method, uri, contentType, date, body));
        return headers;
    }

    public static String signature(String secret, String method, String uri, String contentType, String date, byte[] body) throws Exception {
        // A null or empty body signs with "" in place of a hash, not with the SHA-256 of zero
        // bytes.
        String sha256 = body == null || body.length == 0 ? "" : hex(MessageDigest.getInstance("SHA-256").digest(body));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The parts are joined with no separators, so any change to one piece changes the whole
        // signature.
        return hex(mac.doFinal(("WPS-4" + method + uri + contentType + date + sha256).getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte, negative bytes included, so a 32-byte digest gives 64
        // characters.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}

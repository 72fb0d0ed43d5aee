package com.jalmevik.user.apps.yili.reportform.restful;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Calls of the digital-token service (app property InterfaceUrl). */
public class SendPostUtils {

	/**
	 * Posts the user's token with the app's credentials (headers appKey and appId, JSON body
	 * {"token", "appId"}) and gives the answer text, or null when the service cannot be reached.
	 */
	public static String getUserInfo(String url, String token, String appkey, String appId) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// A connect over 10 s or a read over 30 s ends in the catch and answers null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			conn.setRequestProperty("appKey", appkey);
			// The appId travels twice, as a header and again in the body.
			conn.setRequestProperty("appId", appId);
			JSONObject body = new JSONObject();
			body.put("token", token);
			body.put("appId", appId);
			try (OutputStream os = conn.getOutputStream()) {
				os.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
			}
			// Any status but 200, even another 2xx, answers null, the same as a call that never
			// connected.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

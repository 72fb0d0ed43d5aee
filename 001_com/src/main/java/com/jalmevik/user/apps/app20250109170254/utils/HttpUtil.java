/*
 * sendPost serializes the JSON with fastjson, posts it as UTF-8 application/json through Commons
 * HttpClient, and decodes the reply bytes as UTF-8.
 */
package com.jalmevik.user.apps.app20250109170254.utils;

import java.io.IOException;

import com.alibaba.fastjson.JSONObject;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/** Posts a JSON body to a service and answers the response body. */
public class HttpUtil {

	public String sendPost(JSONObject json, String url) throws IOException {
		PostMethod postMethod = new PostMethod(url);
		try {
			postMethod.setRequestEntity(new StringRequestEntity(json.toJSONString(), "application/json", "UTF-8"));
			HttpClient httpClient = new HttpClient();
			// Connecting may take up to 10 seconds and each read may wait up to 30 seconds;
			// passing either limit reaches the caller as an IOException.
			httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
			httpClient.getHttpConnectionManager().getParams().setSoTimeout(30000);
			// The status code is not checked, so the caller gets the body of a reply with any
			// status.
			httpClient.executeMethod(postMethod);
			return new String(postMethod.getResponseBody(), "UTF-8");
		} finally {
			// Runs even when the call throws, so the connection is always released.
			postMethod.releaseConnection();
		}
	}
}

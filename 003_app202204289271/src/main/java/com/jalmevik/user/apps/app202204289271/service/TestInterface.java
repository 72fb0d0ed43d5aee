/*
 * Standalone entry point that calls one remote API method through OpenApiClient with a single
 * processInstId argument and prints the text reply; any exception is printed as a stack trace and
 * main returns normally.
 */
package com.jalmevik.user.apps.app202204289271.service;

import com.evvalio.bpms.api.OpenApiClient;

import java.util.HashMap;
import java.util.Map;

public class TestInterface {
	public static void main(String[] arg) {
		try {
			String apiServer = "http://api-host.example:8088/portal/api";
			String apiMethod = "sino.process.get";
			String accessKey = "YOUR_ACCESS_KEY";
			String secret = "YOUR_SECRET";
			Map<String, Object> args = new HashMap<String, Object>();
			Map<String, Object> data = new HashMap();
			args.put("processInstId", "f6edabec-f39f-4937-8f60-38d1c5cd30be");
			OpenApiClient client = new OpenApiClient(apiServer, accessKey, secret);
			// Passing String.class asks exec for the reply as raw text, which is printed
			// unchanged.
			String r = client.exec(apiMethod, args, String.class);
			System.out.println(r);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}

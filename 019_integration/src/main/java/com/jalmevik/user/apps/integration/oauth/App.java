package com.jalmevik.user.apps.integration.oauth;

import com.evvalio.sdk.local.SDK;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Client of the unified sign-on's OAuth2 server (setting oauthUrl of the app): trades a code for the token JSON
 * and a token for the user-info JSON (employeenumber...). Answers null where the server cannot be reached.
 */
public class App {
	/**
	 * The same app id that the 018 OauthLogin reads oauthUrl from.
	 */
	private static final String APPID = "com.jalmevik.user.apps.yili.integration";

	/** The token JSON ({"access_token":...}) for the code the sign-on gave back to redirectUri. */
	public String getTokens(String redirectUri, String code) {
		PostMethod post = new PostMethod(SDK.getAppAPI().getProperty(APPID, "oauthUrl") + "/token");
		try {
			// This token call also sends a client Authorization header and redirect_uri. Under
			// OAuth2, redirect_uri must equal the one used when the code was issued.
			post.setRequestHeader("Authorization", ProcessOathLogin.geAuthorization(ProcessOathLogin.clientId, ProcessOathLogin.clientSecret));
			post.setRequestBody(new NameValuePair[] { new NameValuePair("grant_type", "authorization_code"),
					new NameValuePair("code", code), new NameValuePair("redirect_uri", redirectUri) });
			new HttpClient().executeMethod(post);
			// Any response body is returned whatever the HTTP status. Only an IOException yields
			// null.
			return post.getResponseBodyAsString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			post.releaseConnection();
		}
	}

	/** The user-info JSON of the signed-in user. */
	public String getUserInfo(String accessToken) {
		GetMethod get = new GetMethod(SDK.getAppAPI().getProperty(APPID, "oauthUrl") + "/userinfo?access_token=" + accessToken);
		try {
			new HttpClient().executeMethod(get);
			return get.getResponseBodyAsString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			get.releaseConnection();
		}
	}
}

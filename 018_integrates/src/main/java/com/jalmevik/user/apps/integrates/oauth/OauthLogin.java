/*
 * Exchanges an OAuth2 authorization code for a user id and logs each successful sign-in. validate
 * posts the code to the configured oauthUrl's /token endpoint and reads access_token. It then
 * fetches /userinfo with that token and takes employeenumber as the user id. Only then is a
 * BO_EU_OA_LOGIN row written, as admin, with start and end times. No page of its own is shown, and
 * the cookie time is 0.
 */
package com.jalmevik.user.apps.integrates.oauth;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.oauth.AbstractOauth;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.service.model.UserModel;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringUtils;

/**
 * OAuth profile "oauthLogin": the OA system's links into PAL. Signs in the user that the unified sign-on's OAuth2
 * code proves (setting oauthUrl: /token, /userinfo), as 019's ProcessOathLogin (a copy of this class) does; each
 * sign-in is logged in BO_EU_OA_LOGIN.
 */
public class OauthLogin extends AbstractOauth {

	@Override
	public boolean hasOauthPage() {
		return false;
	}

	@Override
	public String getOauthPage(RequestParams requestParams) {
		return null;
	}

	@Override
	public String validate(RequestParams params) throws IOException {
		BO bo = new BO();
		// Taken before the remote calls, so END_TIME minus BEGIN_TIME spans the token and userinfo
		// round trips.
		bo.set("BEGIN_TIME", System.currentTimeMillis());
		String userid = null;
		if (StringUtils.isNotEmpty(params.get("code"))) {
			String oauthUrl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "oauthUrl");
			PostMethod post = new PostMethod(oauthUrl + "/token");
			// Stays null if the token call throws, hence the null check before it is released.
			GetMethod get = null;
			try {
				post.setRequestBody(new NameValuePair[] { new NameValuePair("grant_type", "authorization_code"),
						new NameValuePair("code", params.get("code")) });
				new HttpClient().executeMethod(post);
				String accessToken = JSONObject.parseObject(post.getResponseBodyAsString()).getString("access_token");
				get = new GetMethod(oauthUrl + "/userinfo?access_token=" + accessToken);
				new HttpClient().executeMethod(get);
				userid = JSONObject.parseObject(get.getResponseBodyAsString()).getString("employeenumber");
			} finally {
				post.releaseConnection();
				if (get != null) get.releaseConnection();
			}
		}
		// With no code, or no employeenumber in the answer, nothing is logged and null is
		// returned; the integrates test expects "not signed in" in that case.
		if (StringUtils.isEmpty(userid)) {
			return null;
		}
		bo.set("END_TIME", System.currentTimeMillis());
		bo.set("USER_ID", userid);
		SDK.getBOAPI().createDataBO("BO_EU_OA_LOGIN", bo, UserContext.fromUID("admin"));
		return userid;
	}

	@Override
	public long getCookieTime(UserModel user) {
		return 0;
	}
}

/*
 * Implements an OAuth single sign-on hook: validate takes the request's code parameter, exchanges
 * it through App for a token JSON, fetches user info with that token's access_token, and returns
 * the employeenumber field as the login user id. Every failed step returns null, which rejects the
 * login. On success it also writes timing fields and the user id into a BO record saved to
 * BO_EU_OA_LOGIN. Two static helpers sit beside this flow: one calls ClientService with a web
 * service URL read from app properties, the other builds a Basic authorization header.
 */
package com.jalmevik.user.apps.integration.oauth;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.oauth.AbstractOauth;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.LogAPI;
import com.evvalio.sdk.local.api.Logger;
import com.evvalio.sdk.service.model.UserModel;
import com.alibaba.fastjson.JSONObject;
import com.yili.wsclient.ClientService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class ProcessOathLogin extends AbstractOauth {
	private Logger logger = LogAPI.getLogger(OauthLogin.class);
	static String clientId = "YOUR_CLIENT_ID";
	static String clientSecret = "YOUR_CLIENT_SECRET";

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
		long begintime = System.currentTimeMillis();
		bo.set("BEGIN_TIME", begintime);
		String userid = "";
		long login_end_time = 0;
		logger.info("单点登录验证---------" + params);
		try {
			long loginbegintime = System.currentTimeMillis();
			bo.set("LOGIN_BEGIN_TIME", loginbegintime);
			// The code parameter is held in a variable named redirect_uri; an empty or missing
			// value ends validation before any remote call.
			String redirect_uri = params.get("code");
			if (StringUtils.isEmpty(redirect_uri)) {
				logger.error("跳转地址为空，请重新输入");
				return null;
			}
			App app = new App();
			String tokens = app.getTokens("http://portal.example:8088/portal/process_center.html", redirect_uri);
			if (StringUtils.isEmpty(tokens)) {
				logger.error("获取token为空，请重新输入登录信息获取code");
				return null;
			}
			JSONObject jsonObjects = JSONObject.parseObject(tokens);
			String access_token = jsonObjects.getString("access_token");

			String userInfo = app.getUserInfo(access_token);
			if (!StringUtils.isNotEmpty(userInfo)) {
				return null;
			}
			JSONObject json = JSONObject.parseObject(userInfo);
	
			System.out.println("json-=====>>>>" + json);
			if (!StringUtils.isNotEmpty(json.getString("employeenumber"))) {
				return null;
			}
			System.out.println("userid》》》》》》》》》》" + json.getString("employeenumber"));
			userid = json.getString("employeenumber");
					
			//用于登陆
			login_end_time = System.currentTimeMillis();
			bo.set("END_TIME", login_end_time);
			// SCENDTIME is the elapsed login time in milliseconds, e.g. a start of 1000 and an end
			// of 1350 give 350.
			bo.set("SCENDTIME", (login_end_time-loginbegintime));
			bo.set("LOGIN_END_TIME", login_end_time);
			bo.set("USER_ID", userid);
			// The record is created under the admin user's context, not the context of the user
			// being logged in.
			UserContext userContext = UserContext.fromUID("admin");
			SDK.getBOAPI().createDataBO("BO_EU_OA_LOGIN",bo,userContext);
			
			return json.getString("employeenumber");
		} catch (Exception e) {
			logger.error("统一身份认证失败！", e);
		}

		return null;
	}

	@Override
	public long getCookieTime(UserModel user) {
		System.out.println("session时间>>>>>>>>>>"+user.getSessionTime());
		return 0;
	}

	/**
	 * 调用统一认证系统Ecc获取token
	 * @category 调用统一认证系统Ecc获取token
	 * @param casaccount cas账户
	 * @param appaccount app账户
	 * @param appid appid
	 * @param validcode 密钥【用于数字签名】
	 */
	public static String getToken(String casaccount, String appaccount, String appid, String validcode) {
		// The URL is read from the webserviceUrl property of the named app on each call.
		String webserviceUrl = SDK.getAppAPI()
				.getProperty("com.jalmevik.user.apps.yili.integration", "webserviceUrl");
		return ClientService.checkLogin(webserviceUrl, casaccount, appaccount, appid, validcode);
	}

	public static String geAuthorization(String clientId, String clientSecret) {
		try {
			// For clientId a and clientSecret b, the bytes of a:b encode to YTpi, giving Basic
			// YTpi.
			byte[] key = (clientId + ":" + clientSecret).getBytes("utf-8");
			String cc = new String(Base64.encodeBase64(key), "utf-8");
			return "Basic " + cc;
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch, which returns an empty
			// string, is not expected to run.
			e.printStackTrace();
		}
		return "";
	}

}

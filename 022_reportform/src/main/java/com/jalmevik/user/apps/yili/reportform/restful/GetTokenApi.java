/*
 * Exposes a GET endpoint that turns an external token into a platform session and returns a
 * rendered page. The configured interface URL, app key and app id are passed with the token to
 * SendPostUtils.getUserInfo. The "data" field of the JSON reply is RSA-decrypted with the
 * configured private key, and "userCode" is read from the decrypted JSON. A password-less session
 * is registered for that user, and kmsMobile.html is merged with the session id as "sid".
 */
package com.jalmevik.user.apps.yili.reportform.restful;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.HandlerType;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;
import com.alipay.remoting.util.StringUtils;
import com.jalmevik.user.apps.yili.reportform.util.RSAUtils;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

@Controller(type = HandlerType.RESTFUL,apiName = "GetTokenApi",desc ="获取tokenAPI")
public class GetTokenApi {
	/**
	 * These four settings are read from the app's properties when the controller object is
	 * constructed, not on each request.
	 */
	private String InterfaceUrl =  SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.reportform", "InterfaceUrl");
	private String appkey =  SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.reportform", "appkey");
	private String appId =  SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.reportform", "appId");
	private String privateKey =  SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.reportform", "privateKey");
	

	@Path("/getUserTokenInfo")
	@GET
	public String getUserTokenInfo(@QueryParam("digitalYiliToken") String digitalYiliToken) {
		
		JSONObject json = new JSONObject();
		
		String data = null ;
		String sid  =null ;
		
		
		String getUserTokenInfo = SendPostUtils.getUserInfo(InterfaceUrl, digitalYiliToken, appkey, appId);
		
		System.out.println("InterfaceUrl====="+InterfaceUrl);
		System.out.println("appId====="+appId);
		
		
		// A null reply skips decryption and session creation, so the page is still rendered but
		// with a null sid.
		if(getUserTokenInfo != null) {
			//JSON对象
			JSONObject userInfoJson = JSONObject.parseObject(getUserTokenInfo);
			data = userInfoJson.getString("data");
			System.out.println("data======"+data);
			String appData = data ;
			
			String decryptData = "";
	        try {
	        	//数据解密
	        	  decryptData = RSAUtils.decryptByPrivateKey(appData,  RSAUtils.getPrivateKey(privateKey));
	        	  System.out.println("appData======"+appData);
	        } catch (Exception e) {
	            // Any failure in key parsing or decryption is reported as this single fixed
	            // message.
	            throw new RuntimeException("解密失败！");
	        }

	        // Blank decrypted text is rejected here before the JSON parse below.
	        if (StringUtils.isBlank(decryptData)) {
	            throw new RuntimeException("解密后的数据为空！");
	        }
	        // 转换成json，获取用户编号
	        JSONObject jsonObject = JSONObject.parseObject(decryptData);
	        String userCode = jsonObject.getString("userCode");
	        System.out.println("userCode========="+userCode);
	        
	        //注册Session
	        String sessionId = new SSOUtil().registerClientSessionNoPassword(userCode, "cn", "localhost", "pc");
	        sid  = sessionId ;
			
		}
		

		Map<String, Object> map = new HashMap();
		// The template gets the new session id, or null when no user info came back.
		map.put("sid", sid);
		String html = "kmsMobile.html";
		return HtmlPageTemplate.merge("com.jalmevik.user.apps.yili.reportform", html, map);
	}

}

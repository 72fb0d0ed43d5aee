/*
 * Registers this app's plugins with the host platform: each call to register builds one process
 * public-event listener profile and three OAuth profiles, and binds each to its handler class by
 * fully qualified name.
 */
package com.jalmevik.user.apps.integration.plugins;

import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.OauthPluginProfile;
import com.evvalio.apps.resource.plugin.profile.ProcessPublicEventPluginProfile;
import com.jalmevik.user.apps.integration.oa.TaskListener;
import com.jalmevik.user.apps.integration.oauth.OauthLogin;
import com.jalmevik.user.apps.integration.oauth.OauthLoginView;
import com.jalmevik.user.apps.integration.oauth.ProcessOathLogin;

import java.util.ArrayList;
import java.util.List;

public class Plugins implements PluginListener {

	@Override
	public List<AWSPluginProfile> register(AppContext context) {
		// The context argument is not read, so every call returns the same four profiles in this
		// order.
		List<AWSPluginProfile> list = new ArrayList<AWSPluginProfile>();
		list.add(new ProcessPublicEventPluginProfile(TaskListener.class.getName(),"待办推送监听器"));
		// The first argument is a distinct key per OAuth profile. The handler is passed as a
		// class-name string from getName, so renaming the class keeps the profile in step.
		list.add(new OauthPluginProfile("oauthLogin",OauthLogin.class.getName(),"OA系统 跳转登陆PAl"));
		list.add(new OauthPluginProfile("processOathLogin",ProcessOathLogin.class.getName(),"流程中心发布"));
		list.add(new OauthPluginProfile("oauthLoginView",OauthLoginView.class.getName(),"OA系统跳转文件查询页面"));

		return list;
	}

}

/*
 * Registers this app's plugins with the host platform: each call to register returns a fresh list
 * holding an OAuth login profile backed by OauthLogin and a process-event profile backed by
 * TaskListener.
 */
package com.jalmevik.user.apps.integrates.plugins;

import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.OauthPluginProfile;
import com.evvalio.apps.resource.plugin.profile.ProcessPublicEventPluginProfile;
import com.jalmevik.user.apps.integrates.oa.TaskListener;
import com.jalmevik.user.apps.integrates.oauth.OauthLogin;

import java.util.ArrayList;
import java.util.List;

public class Plugins implements PluginListener {
	@Override
	public List<AWSPluginProfile> register(AppContext context) {
		List<AWSPluginProfile> packages = new ArrayList<AWSPluginProfile>();
		// The class is passed by fully qualified name, so moving or renaming OauthLogin changes
		// the registered value.
		packages.add(
				new OauthPluginProfile("oauthLogin", OauthLogin.class.getName(), "OA系统 跳转登陆PAl"));
		packages.add(new ProcessPublicEventPluginProfile(TaskListener.class.getName(), "待办推送监听器"));
		return packages;

	}

}

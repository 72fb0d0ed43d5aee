/*
 * Registers this app's plugins with the platform through the list that register returns. One entry
 * is an ASLP service named "AttrSynAslp", implemented by AttrSynAslp and labelled as incremental
 * data sync, with a null HttpASLP argument. The other is a cache plugin for
 * ProcessListConfigCache.
 */
package com.jalmevik.user.apps.yili.reportform.plugin;

import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.apps.resource.plugin.profile.HttpASLP;
import com.jalmevik.user.apps.yili.reportform.aslp.AttrSynAslp;
import com.jalmevik.user.apps.yili.reportform.cache.ProcessListConfigCache;

import java.util.ArrayList;
import java.util.List;

public class Plugins implements PluginListener {

	@Override
	public List<AWSPluginProfile> register(AppContext appContext) {
		List<AWSPluginProfile> list = new ArrayList<AWSPluginProfile>();
		/*
		 * 数据增量更新
		 */
		list.add(new ASLPPluginProfile("AttrSynAslp", AttrSynAslp.class.getName(), "增量同步数据", (HttpASLP) null));
		list.add(new CachePluginProfile(ProcessListConfigCache.class));
		
		return list;
	}

}

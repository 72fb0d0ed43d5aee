/*
 * Registers one cache plugin with the platform: register returns a new list holding a single
 * profile for formStatusCache, whose entries live for 3600 seconds.
 */
package com.jalmevik.user.apps.donenow_ivt;

import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.jalmevik.user.apps.donenow_ivt.cache.formStatusCache;

import java.util.ArrayList;
import java.util.List;

public class Plugins implements PluginListener
{
	
	@Override
	public List<AWSPluginProfile> register(AppContext appContext)
	{
		List<AWSPluginProfile> list = new ArrayList<AWSPluginProfile>();
		//表单状态缓存，存活时间是1小时
		CachePluginProfile cacheProfile = new CachePluginProfile(formStatusCache.class);
		cacheProfile.timeToLiveSeconds(3600L);
		// Without this add, the profile is built but never reaches the platform.
		list.add(cacheProfile);
		return list;
	}

}

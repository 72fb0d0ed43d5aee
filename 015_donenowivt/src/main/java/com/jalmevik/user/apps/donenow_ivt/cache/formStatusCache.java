/*
 * Keeps String-keyed Date values in a platform cache; getInstance looks up the instance registered
 * for this class, and the empty load preloads nothing, so entries come only from callers.
 */
package com.jalmevik.user.apps.donenow_ivt.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;

import java.util.Date;

public class formStatusCache extends Cache<String,Date>
{

	public formStatusCache(CachePluginProfile configuration)
	{
		super(configuration);
	}
	
	public static formStatusCache getInstance()
	{
		return (formStatusCache) CacheManager.getCache(formStatusCache.class);
	}

	@Override
	protected void load()
	{
		
	}

}

package com.evvalio.apps.listener;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;

import java.util.List;

/** Stand-in for the host platform's app plug-in entry: the start calls register for every app and keeps the profiles. */
public interface PluginListener {
    List<AWSPluginProfile> register(AppContext context);
}

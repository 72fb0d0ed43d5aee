package com.evvalio.apps.coe.pal.processlist.plugin;

import com.evvalio.apps.coe.pal.processlist.aslp.GetCountByProcessList;
import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's process-list app (com.evvalio.apps.coe.pal.processlist): its ASLP services. */
public class Plugins implements PluginListener {

    @Override
    public List<AWSPluginProfile> register(AppContext appContext) {
        List<AWSPluginProfile> list = new ArrayList<>();
        list.add(new ASLPPluginProfile("GetCountByProcessList", GetCountByProcessList.class.getName(), "流程清单文件数量", null));
        return list;
    }
}

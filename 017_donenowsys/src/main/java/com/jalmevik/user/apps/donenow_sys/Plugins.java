/*
 * Registers one process public event listener, DNProcessPubicListener, with the platform under the
 * given label.
 */
package com.jalmevik.user.apps.donenow_sys;

import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.ProcessPublicEventPluginProfile;
import com.jalmevik.user.apps.donenow_sys.event.DNProcessPubicListener;

import java.util.ArrayList;
import java.util.List;

public class Plugins  implements PluginListener {

    @Override
    public List<AWSPluginProfile> register(AppContext context) {
        List<AWSPluginProfile> list = new ArrayList<>();

        // The profile takes the listener's class name, not an instance.
        list.add(new ProcessPublicEventPluginProfile(DNProcessPubicListener.class.getName(), "流程公共事件监听器"));

        return list;
    }
}

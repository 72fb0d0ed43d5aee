/*
 * Registers one formula plugin with the platform. Each call to register builds a new list holding
 * a single AtFormulaPluginProfile. That profile binds the expression @getProcessManager(*deptName)
 * to GetProcessManagerAt, with a title and description that read "get the process publishing
 * administrator by department name".
 */
package com.jalmevik.user.apps.app20250109170254;

import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AtFormulaPluginProfile;
import com.jalmevik.user.apps.app20250109170254.at.GetProcessManagerAt;

import java.util.ArrayList;
import java.util.List;

public class Plugins  implements PluginListener {

    @Override
    public List<AWSPluginProfile> register(AppContext context) {
        List<AWSPluginProfile> list = new ArrayList<>();

        // OaPushJobsTest evaluates this expression with the name of a department and expects the
        // user number stored for it.
        list.add(
                new AtFormulaPluginProfile(
                        "",
                        "@getProcessManager(*deptName)",
                        GetProcessManagerAt.class.getName(),
                        "根据部门名称获取流程发布管理员",
                        "根据部门名称获取流程发布管理员"
                )
        );

        return list;
    }
}

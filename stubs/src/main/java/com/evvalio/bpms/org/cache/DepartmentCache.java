package com.evvalio.bpms.org.cache;

import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.sdk.local.SDK;

import java.util.List;

/** Stand-in for the host platform's department cache: reads ORGDEPARTMENT each time. */
public final class DepartmentCache {
    private static final OrgCache.Reloadable CACHE = new OrgCache.Reloadable();

    private DepartmentCache() {
    }

    public static DepartmentModel getModel(String id) {
        return SDK.getORGAPI().getDepartmentById(id);
    }

    public static List<DepartmentModel> getSubDepartments(String id) {
        return SDK.getORGAPI().getSubDepartments(id);
    }

    public static OrgCache.Reloadable getCache() {
        return CACHE;
    }
}

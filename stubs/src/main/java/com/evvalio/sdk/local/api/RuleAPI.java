package com.evvalio.sdk.local.api;

import com.evvalio.bpms.server.UserContext;

/** Stand-in for the host platform's RuleAPI. */
public class RuleAPI {
    /** Replaces the user's @-variables (@uid, @userName, @departmentId, @companyId) in the text. */
    public String executeAtScript(String script, UserContext uc) {
        String dept = uc.getDepartmentModel() == null ? "" : uc.getDepartmentModel().getId();
        String company = uc.getCompanyModel() == null ? "" : uc.getCompanyModel().getId();
        return script.replace("@userName", uc.getUserName()).replace("@uid", uc.getUID())
                .replace("@departmentId", dept).replace("@companyId", company);
    }
}

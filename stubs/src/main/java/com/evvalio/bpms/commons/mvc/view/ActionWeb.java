package com.evvalio.bpms.commons.mvc.view;

import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;

/** Stand-in for the host platform's page base: a page object bound to the signed-in user. */
public class ActionWeb {
    private UserContext context;

    public ActionWeb() {
        this(DispatcherRequest.getUserContext());
    }

    public ActionWeb(UserContext context) {
        this.context = context;
    }

    public UserContext getContext() {
        return context;
    }
}

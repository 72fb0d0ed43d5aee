package com.evvalio.bpms.commons.at;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.server.UserContext;

/** Stand-in for the host platform's @formula context: the user (and process context) a formula runs for. */
public class ExpressionContext {
    private final UserContext userContext;
    private final ProcessExecutionContext processExecutionContext;

    public ExpressionContext(UserContext userContext, ProcessExecutionContext processExecutionContext) {
        this.userContext = userContext;
        this.processExecutionContext = processExecutionContext;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public ProcessExecutionContext getProcessExecutionContext() {
        return processExecutionContext;
    }
}

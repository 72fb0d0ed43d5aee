package com.evvalio.bpms.bpmn.engine.listener;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;

/** Stand-in for the host platform's value listener base class. */
public abstract class ValueListener extends ListenerBase implements ValueListenerInterface {
    @Override
    public abstract String execute(ProcessExecutionContext ctx) throws Exception;
}

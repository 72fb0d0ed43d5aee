package com.evvalio.bpms.bpmn.engine.listener;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;

/** Stand-in for the host platform's event listener base class. */
public abstract class ExecuteListener extends ListenerBase implements ExecuteListenerInterface {
    @Override
    public abstract void execute(ProcessExecutionContext ctx) throws Exception;
}

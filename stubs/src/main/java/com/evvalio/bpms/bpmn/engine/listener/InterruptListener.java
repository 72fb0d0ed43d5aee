package com.evvalio.bpms.bpmn.engine.listener;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;

/** Stand-in for the host platform's interrupting listener base class. */
public abstract class InterruptListener extends ListenerBase implements InterruptListenerInterface {
    @Override
    public abstract boolean execute(ProcessExecutionContext ctx) throws Exception;
}

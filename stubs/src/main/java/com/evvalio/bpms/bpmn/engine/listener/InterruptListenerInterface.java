package com.evvalio.bpms.bpmn.engine.listener;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;

/** Stand-in for the host platform's interrupting listener: false (or a BPMNError) stops the action. */
public interface InterruptListenerInterface {
    boolean execute(ProcessExecutionContext ctx) throws Exception;
}

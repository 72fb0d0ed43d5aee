package com.evvalio.bpms.bpmn.engine.listener;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;

/** Stand-in for the host platform's event listener: run by the engine at a process, task or form event. */
public interface ExecuteListenerInterface {
    void execute(ProcessExecutionContext ctx) throws Exception;
}

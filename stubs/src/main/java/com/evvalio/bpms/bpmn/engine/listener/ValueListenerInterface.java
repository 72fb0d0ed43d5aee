package com.evvalio.bpms.bpmn.engine.listener;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;

/** Stand-in for the host platform's value listener: answers a value (a route, a filter, a field's value). */
public interface ValueListenerInterface {
    String execute(ProcessExecutionContext ctx) throws Exception;
}

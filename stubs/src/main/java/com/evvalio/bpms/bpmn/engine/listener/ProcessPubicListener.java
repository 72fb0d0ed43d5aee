package com.evvalio.bpms.bpmn.engine.listener;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;

/**
 * Stand-in for the host platform's process-public listener: registered by a ProcessPublicEventPluginProfile,
 * called at every task event of every process with the event's name.
 */
public abstract class ProcessPubicListener extends ListenerBase {
    public abstract void call(String eventName, TaskInstance task, ProcessExecutionContext ctx);
}

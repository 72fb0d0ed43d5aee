/*
 * Process listener that the engine calls with an event name, task instance and execution context,
 * and that only prints a separator line, its own class name and those three values to standard
 * output, changing no state.
 */
package com.jalmevik.user.apps.donenow_sys.event;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ProcessPubicListener;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.Logger;

public class DNProcessPubicListener extends ProcessPubicListener{
	private static Logger logger= SDK.getLogAPI().getLogger(DNProcessPubicListener.class);
	@Override
	public void call(String eventName,TaskInstance taskInst,ProcessExecutionContext param){
		System.out.println("=============================================================================");
		System.out.println("DNProcessPubicListener");
		// Plain string concatenation means a null taskInst prints as "null", but a null param
		// throws here, after the first two lines have already printed.
		System.out.println("eventName-->"+eventName+";processInst-->"+param.getProcessInstance()+";taskInst-->"+taskInst);
	}
}

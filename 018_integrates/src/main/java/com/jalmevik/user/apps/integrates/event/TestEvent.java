/*
 * A listener whose execute only writes a fixed marker line to standard error and does not read the
 * context it receives.
 */
package com.jalmevik.user.apps.integrates.event;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListenerInterface;

public class TestEvent extends ExecuteListener implements ExecuteListenerInterface {
	@Override
	public void execute(ProcessExecutionContext processExecutionContext) throws Exception {
		System.err.println(">>>>>>>>>111111111");
	}

}

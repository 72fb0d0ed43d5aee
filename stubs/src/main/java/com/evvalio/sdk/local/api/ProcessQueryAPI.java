package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.sdk.local.SDK;

/** Stand-in for the host platform's ProcessQueryAPI. */
public class ProcessQueryAPI {

    public ProcessInstance detailById(String id) {
        return SDK.getProcessAPI().getInstanceById(id);
    }
}

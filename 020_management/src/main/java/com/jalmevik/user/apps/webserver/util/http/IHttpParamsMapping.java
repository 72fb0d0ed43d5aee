package com.jalmevik.user.apps.webserver.util.http;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;

/**
 * A process's own values for the parameters of an outside HTTP interface (see ExternalHttpItfUtil): null means
 * "not mine", and the form's field of the parameter's name is sent.
 */
public interface IHttpParamsMapping {
	/**
	 * Null for a parameter the process doesn't fill; the form field of that name is sent.
	 */
	String customUrlParameter(ProcessInstance processInstance, String paramName);

	String customHeaderParameter(ProcessInstance processInstance, String paramName);

	/**
	 * Gets the configured BODYPARAM name; null sends the whole form as JSON.
	 */
	String customBodyParameter(ProcessInstance processInstance, String paramName);
}

package com.jalmevik.user.apps.app20250109170254.utils;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * Posts a SOAP 1.1 envelope to a web service and answers the response envelope as text. Declares no checked
 * exception (its callers in 018 and 019 call it outside any try): a failed call throws UncheckedIOException.
 */
public class UtilUrl {

	public static String doPostSoap(String url, String xml, String soapAction) {
		PostMethod postMethod = new PostMethod(url);
		try {
			// A null action still sends the header, with an empty value, so the header is always
			// present.
			postMethod.setRequestHeader("SOAPAction", soapAction == null ? "" : soapAction);
			postMethod.setRequestEntity(new StringRequestEntity(xml, "text/xml", "UTF-8"));
			HttpClient httpClient = new HttpClient();
			httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
			// Both timeouts are 10 s, so a slow service fails sooner here than through HttpUtil.
			httpClient.getHttpConnectionManager().getParams().setSoTimeout(10000);
			int status = httpClient.executeMethod(postMethod);
			// The body is read before the status check, so a non-200 answer carries its text in
			// the exception message.
			String body = new String(postMethod.getResponseBody(), "UTF-8");
			if (status != HttpStatus.SC_OK) {
				throw new IOException("SOAP call to " + url + " answered " + status + ": " + body);
			}
			return body;
		} catch (IOException e) {
			// Transport failures and the non-200 case both end here, so callers see only
			// UncheckedIOException.
			throw new java.io.UncheckedIOException(e);
		} finally {
			postMethod.releaseConnection();
		}
	}
}

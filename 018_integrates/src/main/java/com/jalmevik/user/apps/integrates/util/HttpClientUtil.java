/*
 * Posts SOAP requests with Apache Commons HttpClient 3.x, creating a new client for each call.
 * SendPend builds a to-do record from an XmlDatasUtil, escapes each field with xmlText, wraps the
 * record in CDATA inside an InsertTodoCominfo envelope and returns the raw response body.
 * SendPreview posts an envelope the caller has already built, sent as UTF-8 bytes, and reduces the
 * outcome to a status string. The two methods share no state, so they can be called in any order.
 */
package com.jalmevik.user.apps.integrates.util;

import com.jalmevik.user.apps.integrates.XmlDatasUtil;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public class HttpClientUtil {

	private static String xmlText(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public String SendPend(String soapUrl,XmlDatasUtil xmlDatasUtil) throws IOException {
		String resp = "true";
		StringBuffer result = new StringBuffer();
		//调用待办推送接口
		String xmlstr="<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:com=\"com.synctooa.webservices\">\n"+
					"   <soapenv:Header/>\n"+
					"   <soapenv:Body>\n"+
					"      <com:InsertTodoCominfo>\n"+
					"         <com:in0>\n"+
					"<![CDATA[ \n"+
					"<?xml version='1.0' encoding='UTF-8'?>\n" + 
					"<root>\n" + 
					"    <Todo>\n" + 
					"        <outsysid>"+xmlText(xmlDatasUtil.getExternal_system_ID())+"</outsysid>\n" + 
					"        <todoid>"+xmlText(xmlDatasUtil.getOther_system_to_do_ID())+"</todoid>\n" + 
					"        <content>"+xmlText(xmlDatasUtil.getProcess_title())+"</content>\n" + 
					"        <pcurl>"+xmlText(xmlDatasUtil.getPcurl())+"</pcurl>\n" + 
					"        <mobileurl>"+xmlText(xmlDatasUtil.getMobileurl())+"</mobileurl>\n" + 
					"        <hrcode>"+xmlText(xmlDatasUtil.getTo_do_login_account())+"</hrcode>\n" + 
					"        <createtime>"+xmlText(xmlDatasUtil.getTo_do_creation_time())+"</createtime>\n" + 
					"        <donetime>"+xmlText(xmlDatasUtil.getTo_do_completion_time())+"</donetime>\n" + 
					"        <status>"+xmlText(xmlDatasUtil.getTo_do_status())+"</status>\n" + 
					"        <wftype>"+xmlText(xmlDatasUtil.getTo_do_official_type())+"</wftype>\n" + 
					"        <viewtype>"+xmlText(xmlDatasUtil.getViewtype())+"</viewtype>\n" + 
					"        <createdate>"+xmlText(xmlDatasUtil.getCreatedate())+"</createdate>\n" + 
					"        <donedate>"+xmlText(xmlDatasUtil.getDonedate())+"</donedate>\n" + 
					"        <receivedate>"+xmlText(xmlDatasUtil.getReceivedate())+"</receivedate>\n" + 
					"        <receivetime>"+xmlText(xmlDatasUtil.getReceivetime())+"</receivetime>\n" + 
					"        <currentnodetype>"+xmlText(xmlDatasUtil.getCurrentnodetype())+"</currentnodetype>\n" + 
					"        <requestcode>"+xmlText(xmlDatasUtil.getRequestcode())+"</requestcode>\n" + 
					"        <currentnodename>"+xmlText(xmlDatasUtil.getCurrentnodename())+"</currentnodename>\n" + 
					"        <nooperator>"+xmlText(xmlDatasUtil.getNooperator())+"</nooperator>\n" + 
					"        <workcode>"+xmlText(xmlDatasUtil.getWorkcode())+"</workcode>\n" + 
					"        <workflowname>"+xmlText(xmlDatasUtil.getWorkflowname())+"</workflowname>\n" + 
					"        <createrhrcode>"+xmlText(xmlDatasUtil.getCreaterhrcode())+"</createrhrcode>\n" + 
					"        <createrworkcode>"+xmlText(xmlDatasUtil.getCreaterworkcode())+"</createrworkcode>\n" + 
					"    </Todo>\n" + 
					"</root>\n" + 
					"]]>\n" + 
					"</com:in0>\n"+
					"      </com:InsertTodoCominfo>\n"+
					"   </soapenv:Body>\n"+
					"</soapenv:Envelope>";
		System.out.println("xmlstr================"+xmlstr);
		HttpClient httpClient = new HttpClient();
		int timeOutMillis = 10000; //milliseconds
		PostMethod method = new PostMethod(soapUrl);
		// The connection timeout and the socket read timeout are both 10 seconds, so an endpoint
		// that stays silent makes this method throw an IOException instead of blocking.
		httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(timeOutMillis);
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(timeOutMillis);
		RequestEntity re =new StringRequestEntity(xmlstr,
				"text/xml","utf-8");
		method.setRequestHeader("SOAPAction", "");
		method.setRequestHeader("Content-Type", "text/xml; charset=utf-8");
		method.setRequestEntity(re);
		// The status code is only printed. The body is returned whether or not the call succeeded,
		// so callers must check the response text themselves.
		int status= httpClient.executeMethod(method);
		System.out.println("status:"+status);
		InputStream responseStream = method.getResponseBodyAsStream();
		byte[] data = ByteStreams.toByteArray(responseStream);
		return new String(data);
	}

	/**
	 * Exceptions thrown while executing the request are caught and turned into the returned string
	 * instead of being propagated.
	 */
	public String SendPreview(String soapUrl, String xmlstr) {
		String resp="true";
		PostMethod postMethod=new PostMethod(soapUrl);
		StringBuffer soapRequestData=new StringBuffer(xmlstr);

		byte[] b=(byte[]) null;
		try {
			b = soapRequestData.toString().getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		InputStream is = new ByteArrayInputStream(b,0,b.length);
		// The entity gets the exact length of the encoded bytes, so Content-Length matches the
		// UTF-8 size rather than the character count.
		RequestEntity re=new InputStreamRequestEntity(is,b.length,"text/xml; charset=utf-8");
		postMethod.setRequestEntity(re);
		HttpClient httpClient =new HttpClient();

		//设置超时时间
		httpClient.setConnectionTimeout(500000000);
		httpClient.setTimeout(500000000);
		try {
			int statusCode=httpClient.executeMethod(postMethod);
			// Outcome: "true" for HTTP 200 with "Success" anywhere in the body, and "fail" for 200
			// without it. Any other status is reported in brackets; for example, status 500 gives
			// error：[500]！.
			if(statusCode==HttpStatus.SC_OK)
			{
				String soapResponseData = postMethod.getResponseBodyAsString();
				int i = soapResponseData.indexOf("Success");
				if(i==-1){resp ="fail";}
			}
			else
			{
				resp ="error："+"["+statusCode+"]！";
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The exception's toString is embedded in the result, which lets the caller tell a
			// transport failure from an HTTP error status.
			resp ="Exception："+"["+e+"]！";
		}
		return resp;
	}

}

/*
 * Sends SOAP requests to an external to-do service. SendPend places the fields of an XmlDatasUtil
 * into an XML document inside the CDATA section of an InsertTodoCominfo envelope, escaping them
 * through esc, and posts it with UtilUrl. readOa posts an updateRead envelope carrying one task
 * id. SendPreview posts caller-supplied XML directly with commons-httpclient and reduces the reply
 * to "true", "fail" or an error text.
 */
package com.jalmevik.user.apps.integration.util;

import com.jalmevik.user.apps.app20250109170254.utils.UtilUrl;
import com.jalmevik.user.apps.integration.XmlDatasUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;

/***************************************************************************************************************************************************
 * 在项目中经常会存在调用第三方接口的情况，请求方式一般包括Post和Get请求，以下是使用Httpclient请求工具类
 */
public class HttpClientUtils {
	

	/**
	 * @category 发送待办接口
	 * @param url
	 * @param xmlDatasUtil
	 * @return
	 * @throws IOException
	 */
	public String SendPend(String url,XmlDatasUtil xmlDatasUtil) throws IOException {
		String result = "true";
		StringBuffer str = new StringBuffer();
		// Values go into an XML document inside CDATA, so each is escaped; the two links come
		// escaped from the callers ("&amp;") and go in as given.
		String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:com=\"com.synctooa.webservices\">\n" + 
				"   <soapenv:Header/>\n" + 
				"   <soapenv:Body>\n" + 
				"      <com:InsertTodoCominfo>\n" + 
				"         <com:in0>\n" + 
				"<![CDATA[ \n" + 
				"<?xml version='1.0' encoding='UTF-8'?>\n" + 
				"<root>\n" + 
				"    <Todo>\n" + 
				"        <outsysid>"+esc(xmlDatasUtil.getExternal_system_ID())+"</outsysid>\n" + 
				"        <todoid>"+esc(xmlDatasUtil.getOther_system_to_do_ID())+"</todoid>\n" + 
				"        <content>"+esc(xmlDatasUtil.getProcess_title())+"</content>\n" + 
				"        <pcurl>"+xmlDatasUtil.getPcurl()+"</pcurl>\n" + 
				"        <mobileurl>"+xmlDatasUtil.getMobileurl()+"</mobileurl>\n" + 
				"        <hrcode>"+esc(xmlDatasUtil.getTo_do_login_account())+"</hrcode>\n" + 
				"        <createtime>"+esc(xmlDatasUtil.getTo_do_creation_time())+"</createtime>\n" + 
				"        <donetime>"+esc(xmlDatasUtil.getTo_do_completion_time())+"</donetime>\n" + 
				"        <status>"+esc(xmlDatasUtil.getTo_do_status())+"</status>\n" + 
				"        <wftype>"+esc(xmlDatasUtil.getTo_do_official_type())+"</wftype>\n" + 
				"        <viewtype>"+esc(xmlDatasUtil.getViewtype())+"</viewtype>\n" + 
				"        <createdate>"+esc(xmlDatasUtil.getCreatedate())+"</createdate>\n" + 
				"        <donedate>"+esc(xmlDatasUtil.getDonedate())+"</donedate>\n" + 
				"        <receivedate>"+esc(xmlDatasUtil.getReceivedate())+"</receivedate>\n" + 
				"        <receivetime>"+esc(xmlDatasUtil.getReceivetime())+"</receivetime>\n" + 
				"        <currentnodetype>"+esc(xmlDatasUtil.getCurrentnodetype())+"</currentnodetype>\n" + 
				"        <requestcode>"+esc(xmlDatasUtil.getRequestcode())+"</requestcode>\n" + 
				"        <currentnodename>"+esc(xmlDatasUtil.getCurrentnodename())+"</currentnodename>\n" + 
				"        <nooperator>"+esc(xmlDatasUtil.getNooperator())+"</nooperator>\n" + 
				"        <workcode>"+esc(xmlDatasUtil.getWorkcode())+"</workcode>\n" + 
				"        <workflowname>"+esc(xmlDatasUtil.getWorkflowname())+"</workflowname>\n" + 
				"        <createrhrcode>"+esc(xmlDatasUtil.getCreaterhrcode())+"</createrhrcode>\n" + 
				"        <createrworkcode>"+esc(xmlDatasUtil.getCreaterworkcode())+"</createrworkcode>\n" + 
				"    </Todo>\n" + 
				"</root>\n" + 
				"]]>\n" + 
				"</com:in0>\n" + 
				"      </com:InsertTodoCominfo>\n" + 
				"   </soapenv:Body>\n" + 
				"</soapenv:Envelope>";//soap请求参数
        
		System.out.println("xmlstr================"+xmlStr);
		UtilUrl uc = new UtilUrl();
		// The reply from doPostSoap is returned unchanged, with no success check of the kind
		// SendPreview makes.
		return uc.doPostSoap(url, xmlStr, "");
		
	}
	
	public String readOa(String url,String taskid) throws IOException {
		String result = "true";
		StringBuffer str = new StringBuffer();
		// Only the task id varies here; in0 is a fixed literal. taskid is inserted without esc, so
		// it must not contain &, < or >.
		String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:com=\"com.synctooa.webservices\">\n"
				+ "   <soapenv:Header/>\n" + "   <soapenv:Body>\n" + "      <com:updateRead>\n"
				+ "         <com:in0>LCZD</com:in0>\n" + "         <com:in1>" + taskid + "</com:in1>\n"
				+ "      </com:updateRead>\n" + "   </soapenv:Body>\n" + "</soapenv:Envelope>";
		System.out.println("xmlstr================" + xmlStr);
		UtilUrl uc = new UtilUrl();
		return uc.doPostSoap(url, xmlStr, "");
   } 
     /**
      * @category 发送预览接口
      * @param url
      * @param xmlStr
      */
public String SendPreview(String url,String xmlStr){
	String result = "true";
	PostMethod postMethod = new PostMethod(url);
	StringBuffer soapRequestData = new StringBuffer(xmlStr);
	byte[] b = null;
	try {
		// The body is encoded to UTF-8 bytes so that the length given to the request entity is a
		// byte count. For example, two Chinese characters give six bytes, not two.
		b = soapRequestData.toString().getBytes("utf-8");
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	}
	InputStream is = new ByteArrayInputStream(b, 0, b.length);
	RequestEntity re = new InputStreamRequestEntity(is, b.length, "text/xml; charset=utf-8");
	postMethod.setRequestEntity(re);
	HttpClient httpClient = new HttpClient();
	httpClient.setConnectionTimeout(500000000);
	httpClient.setTimeout(500000000);
	try {
		int statusCode = httpClient.executeMethod(postMethod);
		// Only status 200 counts. The body is then searched case-sensitively for "Success"
		// anywhere in it: a match yields "true", and any other body yields "fail".
		if (statusCode == HttpStatus.SC_OK) {
			String soapResponseData = postMethod.getResponseBodyAsString();
			return (soapResponseData.indexOf("Success") == -1) ? "fail" : result;
		} else {
			// Other statuses return text with the code; for example, 500 gives error：[500]！.
			// Nothing is thrown, so callers must tell this apart from "true" or "fail" by its
			// content.
			return "error：[" + statusCode + "]！";
		}
	} catch (Exception ex) {
		ex.printStackTrace();
		// Connection and protocol failures are also returned as text, built from the exception's
		// toString.
		return "Exception：[" + ex + "]！";
	}
}

/**
 * String.valueOf turns null into the text "null", so a missing field is sent as that word. & is
 * replaced first, so the entities added for < and > are not escaped again. Escaping > also keeps a
 * value containing "]]>" from ending the CDATA section early; for example, a<b&c becomes
 * a&lt;b&amp;c.
 */
private static String esc(Object v) {
	String s = String.valueOf(v);
	return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
}
}

package com.jalmevik.user.apps.app.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import com.jalmevik.user.apps.app20250109170254.utils.UtilUrl;
import com.jalmevik.user.apps.app20250109170254.utils.XmlDatasUtil;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;

/**
 * 封装消息推送的soap报文并发送
 */
public class HttpClientUtils {
	/**
	 * @param url 请求路径
	 * @param xmlDatasUtil 待办数据
	 * @return 接口返回的字符串
	 * @throws IOException
	 */
	public String SendPend(String url ,XmlDatasUtil xmlDatasUtil) throws IOException{
		String result  = "true";
		StringBuffer soapRequestData = new StringBuffer();
		// Values are escaped even inside CDATA because the wrapped text is itself an XML document;
		// escaping '>' also means a value containing "]]>" cannot close the CDATA section early.
		String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:com=\"com.synctooa.webservices\">\n"+
						"   <soapenv:Header/>\n"+
						"   <soapenv:Body>\n"+
						"      <com:InsertTodoCominfo>\n"+
						"         <com:in0>\n"+
						"<![CDATA[ \n"+
						"<?xml version='1.0' encoding='UTF-8'?>\n"+
						"<root>\n"+
						"    <Todo>\n"+
						"        <outsysid>"+ escapeXml(xmlDatasUtil.getExternal_system_ID()) +"</outsysid>\n"+
						"        <todoid>"+ escapeXml(xmlDatasUtil.getOther_system_to_do_ID()) +"</todoid>\n"+
						"        <content>"+ escapeXml(xmlDatasUtil.getProcess_title()) +"</content>\n"+
						"        <pcurl>"+ escapeXml(xmlDatasUtil.getPcurl()) +"</pcurl>\n"+
						"        <mobileurl>"+ escapeXml(xmlDatasUtil.getMobileurl()) +"</mobileurl>\n"+
						"        <hrcode>"+ escapeXml(xmlDatasUtil.getTo_do_login_account()) +"</hrcode>\n"+
						"        <createtime>"+ escapeXml(xmlDatasUtil.getTo_do_creation_time()) +"</createtime>\n"+
						"        <donetime>"+ escapeXml(xmlDatasUtil.getTo_do_completion_time()) +"</donetime>\n"+
						"        <status>"+ escapeXml(xmlDatasUtil.getTo_do_status()) +"</status>\n"+
						"        <wftype>" + escapeXml(xmlDatasUtil.getTo_do_official_type()) + "</wftype>\n"+
						"        <viewtype>" + escapeXml(xmlDatasUtil.getViewtype()) + "</viewtype>\n"+
						"        <createdate>" + escapeXml(xmlDatasUtil.getCreatedate()) + "</createdate>\n"+
						"        <donedate>" + escapeXml(xmlDatasUtil.getDonedate()) + "</donedate>\n"+
						"        <receivedate>" + escapeXml(xmlDatasUtil.getReceivedate()) + "</receivedate>\n"+
						"        <receivetime>" + escapeXml(xmlDatasUtil.getReceivetime()) + "</receivetime>\n"+
						"        <currentnodetype>" + escapeXml(xmlDatasUtil.getCurrentnodetype()) + "</currentnodetype>\n"+
						"        <requestcode>" + escapeXml(xmlDatasUtil.getRequestcode()) + "</requestcode>\n"+
						"        <currentnodename>" + escapeXml(xmlDatasUtil.getCurrentnodename()) + "</currentnodename>\n"+
						"        <nooperator>" + escapeXml(xmlDatasUtil.getNooperator()) + "</nooperator>\n"+
						"        <workcode>" + escapeXml(xmlDatasUtil.getWorkcode()) + "</workcode>\n"+
						"        <workflowname>" + escapeXml(xmlDatasUtil.getWorkflowname()) + "</workflowname>\n"+
						"        <createrhrcode>" + escapeXml(xmlDatasUtil.getCreaterhrcode()) + "</createrhrcode>\n"+
						"        <createrworkcode>" + escapeXml(xmlDatasUtil.getCreaterworkcode()) + "</createrworkcode>\n"+

						"    </Todo>\n"+
						"</root>\n"+
						"]]>\n"+
						"</com:in0>\n"+
						"      </com:InsertTodoCominfo>\n"+
						"   </soapenv:Body>\n"+
						"</soapenv:Envelope>";
			System.out.println("xmlstr================"+xmlStr);
			// The third argument is passed as an empty string.
			return UtilUrl.doPostSoap(url, xmlStr, "");
	}
	/**
	 * @param url 请求路径
	 * @param taskid 待办id
	 * @return 接口返回的字符串
	 * @throws IOException
	 */
	public String readOa(String url ,String taskid) throws IOException{
		String result  = "true";
		StringBuffer soapRequestData = new StringBuffer();
		String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:com=\"com.synctooa.webservices\">\n"+
						"   <soapenv:Header/>\n"+
						"   <soapenv:Body>\n"+
						"      <com:updateRead>\n"+
						"         <com:in0>LCZD</com:in0>\n"+
						"         <com:in1>"+escapeXml(taskid)+"</com:in1>\n"+
						"      </com:updateRead>\n"+
						"   </soapenv:Body>\n"+
						"</soapenv:Envelope>";
			System.out.println("xmlstr================"+xmlStr);
			return UtilUrl.doPostSoap(url, xmlStr, "");
	}
	
	public String SendPreview(String url, String xmlstr) {
		String result = "true";
		PostMethod postMethod = new PostMethod(url);
		StringBuffer soapRequestData = new StringBuffer();
		soapRequestData.append(xmlstr);
		byte[] b = null;
		try {
			// UTF-8 is a charset that every Java runtime must support, so this catch is not
			// expected to run.
			b = soapRequestData.toString().getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		InputStream is = new ByteArrayInputStream(b, 0, b.length);
		// The byte count is given up front, so the request body has a known length instead of
		// being streamed.
		RequestEntity re = new InputStreamRequestEntity(is, b.length, "text/xml; charset=utf-8");// 设置请求体
		postMethod.setRequestEntity(re);
		HttpClient httpClient = new HttpClient();
		// 50 * 10000000 is 500,000,000 milliseconds, about 5.8 days, which still fits in an int.
		httpClient.setConnectionTimeout(50 * 10000000);// 设置连接超时和 回应超时
		httpClient.setTimeout(50 * 10000000);
		try {
			int statusCode = httpClient.executeMethod(postMethod);
			// Only a 200 reply is read. It counts as success when the body contains "Success"
			// anywhere, matched case-sensitively. A 500 reply yields "error：[500]！", and failures
			// while executing are returned as text rather than thrown.
			if (statusCode == HttpStatus.SC_OK) {
				String soapResponseData = postMethod.getResponseBodyAsString();
				if (soapResponseData.indexOf("Success") == -1) {
					result = "fail";
				}
				return result;
			} else {
				return "error：[" + statusCode + "]！";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "Exception：[" + e + "]！";
		}
	}

	/**
	 * Escapes the five XML special characters. For example, a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;.
	 */
	private static String escapeXml(Object value) {
		// String.valueOf turns null into the text "null", so a missing field is sent as that word
		// rather than failing.
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// One pass over the input, so existing entities are escaped again: "&lt;" becomes
			// "&amp;lt;".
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
	
}

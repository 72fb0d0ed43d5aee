/*
 * Sends SOAP requests to a to-do web service. SendPend places one XmlDatasUtil record in an XML
 * document inside CDATA within an InsertTodoCominfo envelope, and readOa wraps a task id in an
 * updateRead envelope. Both pass the envelope to UtilUrl.doPostSoap and return its reply
 * unchanged. SendPreview posts a caller-built XML body itself with commons-httpclient and reduces
 * the outcome to "true", "fail", a status error string or an exception string.
 */
package com.jalmevik.user.apps.app20250109170254.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;

public class HttpClientUtils {
    //待办/已办待阅
    public String SendPend(String url, XmlDatasUtil xmlDatasUtil) throws IOException{
        String result="true";
        StringBuffer str = new StringBuffer();
        //待办/已办待阅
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
                "        <outsysid>"+esc(xmlDatasUtil.getExternal_system_ID())+"</outsysid>\n"+
                "        <todoid>"+esc(xmlDatasUtil.getOther_system_to_do_ID())+"</todoid>\n"+
                "        <content>"+esc(xmlDatasUtil.getProcess_title())+"</content>\n"+
                "        <pcurl>"+xmlDatasUtil.getPcurl()+"</pcurl>\n"+
                "        <mobileurl>"+xmlDatasUtil.getMobileurl()+"</mobileurl>\n"+
                "        <hrcode>"+esc(xmlDatasUtil.getTo_do_login_account())+"</hrcode>\n"+
                "        <createtime>"+esc(xmlDatasUtil.getTo_do_creation_time())+"</createtime>\n"+
                "        <donetime>"+esc(xmlDatasUtil.getTo_do_completion_time())+"</donetime>\n"+
                "        <status>"+esc(xmlDatasUtil.getTo_do_status())+"</status>\n"+
                "        <wftype>"+esc(xmlDatasUtil.getTo_do_official_type())+"</wftype>\n"+
                "        <viewtype>"+esc(xmlDatasUtil.getViewtype())+"</viewtype>\n"+
                "        <createdate>"+esc(xmlDatasUtil.getCreatedate())+"</createdate>\n"+
                "        <donedate>"+esc(xmlDatasUtil.getDonedate())+"</donedate>\n"+
                "        <receivedate>"+esc(xmlDatasUtil.getReceivedate())+"</receivedate>\n"+
                "        <receivetime>"+esc(xmlDatasUtil.getReceivetime())+"</receivetime>\n"+
                "        <currentnodetype>"+esc(xmlDatasUtil.getCurrentnodetype())+"</currentnodetype>\n"+
                "        <requestcode>"+esc(xmlDatasUtil.getRequestcode())+"</requestcode>\n"+
                "        <currentnodename>"+esc(xmlDatasUtil.getCurrentnodename())+"</currentnodename>\n"+
                "        <nooperator>"+esc(xmlDatasUtil.getNooperator())+"</nooperator>\n"+
                "        <workcode>"+esc(xmlDatasUtil.getWorkcode())+"</workcode>\n"+
                "        <workflowname>"+esc(xmlDatasUtil.getWorkflowname())+"</workflowname>\n"+
                "        <createrhrcode>"+esc(xmlDatasUtil.getCreaterhrcode())+"</createrhrcode>\n"+
                "        <createrworkcode>"+esc(xmlDatasUtil.getCreaterworkcode())+"</createrworkcode>\n"+
                "    </Todo>\n" +
                "</root>\n" +
                "]]>\n" +
                "</com:in0>\n" +
                "      </com:InsertTodoCominfo>\n" +
                "   </soapenv:Body>\n" +
                "</soapenv:Envelope>";
        // The full envelope, including every field value, is printed to standard output before
        // sending.
        System.out.println("xmlstr================"+xmlStr);
        UtilUrl uc = new UtilUrl();
        // The third argument is an empty string, and whatever doPostSoap returns is handed back as
        // is.
        return uc.doPostSoap(url,xmlStr,"");
    }
  //已办待阅
    public String readOa(String url,String taskid) throws IOException{
        String result="true";
        StringBuffer str = new StringBuffer();
        //待办/已办待阅
        String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:com=\"com.synctooa.webservices\">\n" +
                "   <soapenv:Header/>\n" +
                "   <soapenv:Body>\n" +
                "      <com:updateRead>\n" +
                "         <com:in0>LCZD</com:in0>\n" +
                "         <com:in1>"+taskid+"</com:in1>\n" +
                "      </com:updateRead>\n" +
                "   </soapenv:Body>\n" +
                "</soapenv:Envelope>";
        // The first parameter is the constant LCZD, so only taskid varies between calls.
        System.out.println("xmlstr================"+xmlStr);
        UtilUrl uc = new UtilUrl();
        return uc.doPostSoap(url,xmlStr,"");
    }
    //文件预览
    public String SendPreview(String url, String xmlStr) {
        // Starts as "true" and is replaced only on a failed status, a reply without "Success", or
        // an exception.
        String result = "true";
        // 请求地址
        PostMethod postMethod = new PostMethod(url);
        // 要发送的xml文档
        StringBuffer soapRequestData = new StringBuffer(xmlStr);
        byte[] b = null;
        try {
            // UTF-8 matches the charset declared on the request entity, and the byte array's
            // length is sent as the content length.
            b = soapRequestData.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        InputStream is = new ByteArrayInputStream(b, 0, b.length);
        RequestEntity re = new InputStreamRequestEntity(is, b.length, "text/xml; charset=utf-8");
        postMethod.setRequestEntity(re);
        HttpClient httpClient = new HttpClient();
        // Both timeouts are in milliseconds; 500000000 ms is about 5.8 days, so a stalled server
        // holds the call that long.
        int connectionTimeOut = 500000000;
        int socketTimeOut = 500000000;
        httpClient.setConnectionTimeout(connectionTimeOut);
        httpClient.setTimeout(socketTimeOut);
        try{
            int statusCode = httpClient.executeMethod(postMethod);
            if (statusCode == HttpStatus.SC_OK) {
                String soapResponseData = postMethod.getResponseBodyAsString();
                // A 200 reply counts as success only if its body contains "Success" anywhere;
                // otherwise the result is "fail".
                if (soapResponseData.indexOf("Success") == -1){
                    result = "fail";
                }
            }else{
                // For example, status 500 yields "error：[500]！".
                result = "error："+"["+statusCode+"]！";
            }
        }catch(Exception e){
            e.printStackTrace();
            // The exception's toString is embedded in the result, for example
            // "Exception：[java.net.ConnectException: ...]！".
            result = "Exception："+"["+e+"]！";
        }
        return result;
    }

    /**
     * String.valueOf turns a null field into the text "null", so unset fields are sent as "null"
     * rather than left empty.
     */
    private static String esc(Object v) {
        String s = String.valueOf(v);
        // "&" is replaced first so the ampersands added for "<" and ">" are not escaped again. For
        // example, "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

}

/*
 * Reloads the list of workflow definitions from a SOAP web service into the BO_EU_OA_PROCESS
 * table. execute posts a fixed getAllWfId request and reads the JSON array carried in the response
 * body. It then clears the table and inserts one row for each entry that passes a name filter. Any
 * exception is printed and swallowed, so the scheduler never sees the job fail.
 */
package com.jalmevik.user.apps.integration.job;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.integration.util.UtilUrls;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CreategetFlowListALLByWfidJob implements IJob {

	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {

		try {
			
				// The request carries no parameters; only the operation element is sent.
				String xmlStr="<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"webservices.services.weaver.com.cn\">\n" + 
						"   <soapenv:Header/>\n" + 
						"   <soapenv:Body>\n" + 
						"      <web:getAllWfId/>\n" + 
						"   </soapenv:Body>\n" + 
						"</soapenv:Envelope>";
				
				System.out.println("参数==============="+xmlStr);

				
				// Rows are created under the admin user's context.
				UserContext userContext = UserContext.fromUID("admin");
				int timeout = 10 * 60 * 1000; // 默认10分钟
			    System.out.println("HttpURLConnection 发送SOAP请求");
		    	// The endpoint comes from the app property workflowServiceUrl, with a built-in
		    	// default used when that property is empty.
		    	String postSoap = UtilUrls.doPostSoap(org.apache.commons.lang3.StringUtils.defaultIfEmpty(SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "workflowServiceUrl"), "http://203.0.113.10:80/services/WorkflowService"), xmlStr, "");
				// 禁止 DOCTYPE，防止解析外部实体
				SAXReader reader = new SAXReader();
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document document = reader.read(new StringReader(postSoap));
				 Element rootElement = document.getRootElement();
				 // If any of these elements is missing, the lookup yields null and the chained
				 // call throws.
				 Element result =
				 rootElement.element("Body").element("getAllWfIdResponse").element("out");
				 String resultString = result.getData().toString();
				 JSONArray jsonArray = JSON.parseArray(resultString);
				 // The table is emptied only once the reply has been read: a failed request or an unexpected
				 // reply throws before this, is caught below, and the table keeps its rows.
				 DBSql.update("delete from BO_EU_OA_PROCESS");
				 for (int i = 0; i < jsonArray.size(); i++) {
				 JSONObject jsonObject =
				 JSON.parseObject(jsonArray.get(i).toString());
				
				 // Because && binds tighter than ||, the exempting marker only rescues names
				 // matched by the first marker; a name containing any of the other three markers
				 // is always skipped.
				 if (jsonObject.get("WORKFLOWNAME").toString().contains("\u5e9f\u6b62") && !jsonObject.get("WORKFLOWNAME").toString().contains("\u4ec5\u67e5\u8be2")
						 ||  jsonObject.get("WORKFLOWNAME").toString().contains("\u505c\u6b62") || jsonObject.get("WORKFLOWNAME").toString().contains("\u505c\u7528") || jsonObject.get("WORKFLOWNAME").toString().contains("\uff08\u5e9f\uff09")) {
					// 去掉废止的流程（仅查询的流程除外）以及已停止、停用的流程
					continue;
				 }
				 // The source ID is stored as WORKFLOWID, and ISVALID, VERSION and WORKFLOWNAME
				 // are copied unchanged.
				 BO bo=new BO();
				 bo.set("WORKFLOWID", jsonObject.get("ID"));
				 bo.set("ISVALID", jsonObject.get("ISVALID"));
				 bo.set("VERSION", jsonObject.get("VERSION"));
				 bo.set("WORKFLOWNAME", jsonObject.get("WORKFLOWNAME"));
				 SDK.getBOAPI().createDataBO("BO_EU_OA_PROCESS", bo, userContext);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

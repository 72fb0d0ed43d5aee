/*
 * Pulls workflow records from an OA web service into three local tables on a schedule. For each
 * row of BO_EU_MODEL it requests pages of records for that row's WORKFLOWID through a SOAP call,
 * reads the JSON carried in the response's out element, and inserts each record into
 * BO_EU_PROCESS_NEW, BO_EU_TASKNODES and BO_EU_OA_PROCESS_TASK. A record is inserted into a table
 * only when no row with the same key exists yet, so a rerun over the same pages adds no duplicates
 * for those keys. A missing or empty page ends paging for the current model row, and the next row
 * starts again at page 1.
 */
package com.jalmevik.user.apps.integration.job;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.integration.util.UtilUrls;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.xml.sax.SAXException;

/**
 * 定时器 OA流程数据保存
 */
public class CreategetFlowListByWfidJob implements IJob {

	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		try {
			// One params object serves every request; each iteration overwrites the same three
			// keys, and the LinkedHashMap keeps them serialized in insertion order: workflowId,
			// pageIndex, pageSize.
			JSONObject params = new JSONObject(new LinkedHashMap<String, Object>());
			List<BO> bolist = SDK.getBOAPI().query("BO_EU_MODEL", true).list();
			for (BO bos : bolist) {
				String pages = SDK.getJobAPI().getJobParameter(jobExecutionContext);
				// The job parameter is the page bound; a null or non-numeric value throws
				// NumberFormatException, which is not caught here and leaves execute before any
				// request is sent.
				int pageCount = Integer.valueOf(pages);
				// Pages run from 1 up to pageCount - 1: a parameter of 3 requests pages 1 and 2,
				// at most 2000 records per model row, and a parameter of 1 requests nothing.
				for(int i=1;i<pageCount;i++) {
				//遍历全部
				int workflowId = Integer.valueOf(bos.getString("WORKFLOWID"));
				// The line above throws NumberFormatException when the model row's WORKFLOWID is
				// not an integer, ending the whole job the same way a bad page parameter does.
				params.put("workflowId", workflowId);//流程的ID号
				params.put("pageIndex", i); // 当前页码。初始为第1页
				params.put("pageSize", 1000); // 每页数量。
				// The JSON text of params goes straight into the in0 element, e.g.
				// {"workflowId":12,"pageIndex":1,"pageSize":1000}.
				String xmlStr = "<soapenv:Envelope" + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
						+ " xmlns:web=\"webservices.services.weaver.com.cn\">" + "\n   <soapenv:Header/>"
						+ "   <soapenv:Body>" + "      <web:getFlowListByWfId>" + "         <web:in0>" + params
						+ "         </web:in0>" + "      </web:getFlowListByWfId>" + "   </soapenv:Body>"
						+ "</soapenv:Envelope>";
				System.out.println("参数===============" + xmlStr);
				int timeout = 10 * 60 * 1000;
				System.out.println("HttpURLConnection 发送SOAP请求");
				// The endpoint is the app property workflowServiceUrl; defaultIfEmpty falls back
				// to a fixed address when that property is null or empty.
				String postSoap = UtilUrls
						.doPostSoap(org.apache.commons.lang3.StringUtils.defaultIfEmpty(SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "workflowServiceUrl"), "http://203.0.113.10:80/services/WorkflowService"), xmlStr, "");
				SAXReader reader = new SAXReader();
				// SOAP 响应不含 DTD，禁用 DOCTYPE 以防外部实体
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document document = reader.read(new StringReader(postSoap));
				Element rootElement = document.getRootElement();
				// Each element() call returns null when the child is missing, so a fault or
				// unexpected response ends the page loop for this workflow.
				Element partner = rootElement.element("Body");
				if (partner != null) partner = partner.element("getFlowListByWfIdResponse");
				if (partner != null) partner = partner.element("out");
				if (partner == null) {
					System.out.println("OA流程数据返回异常===============" + postSoap);
					break;}
				// The text content of out is expected to be a JSON object whose datas field holds
				// the page's records as a JSON array.
				String resultString = partner.getData().toString();
				JSONObject resultObj = JSON.parseObject(resultString);
				String rnDatas = resultObj.getString("datas");
				System.out.println("");
				JSONArray jsonResultArr = JSONArray.parseArray(rnDatas);
				// A missing datas field or an empty array is taken as the end of the data, so
				// paging stops for this model row even before pageCount is reached.
				if(jsonResultArr == null||jsonResultArr.size() ==0 ) {
					break;}
				// Every row created below is written in the context of the admin user.
				UserContext uc = UserContext.fromUID("admin");
				for (int j = 0; j < jsonResultArr.size(); j++) {
					// A process row is keyed by WORKFLOWID and REQUESTID and is created only when
					// detail finds none, so several task records of one request yield a single
					// process row.
					BO detail = SDK.getBOAPI()
							.query("BO_EU_PROCESS_NEW", true)
							.addQuery("WORKFLOWID=",JSONObject.parseObject(jsonResultArr.get(j).toString()).get("workflowId"))
							.addQuery("REQUESTID=",JSONObject.parseObject(jsonResultArr.get(j).toString()).get("requestId"))
							.detail();
					if (detail == null) {
						BO bo = new BO();
						bo.set("OPERATORWORKCODE", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("operatorWorkCode"));
						bo.set("REQUESTID", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("requestId"));
						bo.set("WORKFLOWID", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("workflowId"));
						bo.set("WORKFLOWNAME", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("workflowName"));
						bo.set("OPERATEDATE", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("operateDate"));
						bo.set("RECEIVEDATE", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("receiveDate"));
						bo.set("WORKFLOWTYPE_OA", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("workflowType"));
						SDK.getBOAPI().createDataBO("BO_EU_PROCESS_NEW", bo, uc);
					}			
					// A node row is keyed by WORKFLOWID, REQUESTID and NODEID, giving one row per
					// node of each request however many records pass through that node.
					BO detail_node = SDK.getBOAPI()
							.query("BO_EU_TASKNODES", true)
							.addQuery("WORKFLOWID=",JSONObject.parseObject(jsonResultArr.get(j).toString()).get("workflowId"))
							.addQuery("REQUESTID=",JSONObject.parseObject(jsonResultArr.get(j).toString()).get("requestId"))
							.addQuery("NODEID=",JSONObject.parseObject(jsonResultArr.get(j).toString()).get("nodeid"))
							.detail();
					if (detail_node == null) {
						BO bo = new BO();
						bo.set("REQUESTID", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("requestId"));
						bo.set("WORKFLOWID", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("workflowId"));
						bo.set("WORKFLOWNAME", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("workflowName"));
						bo.set("NODENAME", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("nodeName"));
						bo.set("NODEID", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("nodeid"));
						bo.set("WORKFLOWTYPE_OA", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("workflowType"));
						SDK.getBOAPI().createDataBO("BO_EU_TASKNODES", bo, uc);
					}
					// A task row is keyed by TASKID and REQUESTID, so it is written once per
					// distinct task record into BO_EU_OA_PROCESS_TASK.
					BO detail_task = SDK.getBOAPI()
							.query("BO_EU_OA_PROCESS_TASK", true)
							.addQuery("TASKID=",JSONObject.parseObject(jsonResultArr.get(j).toString()).get("id"))
							.addQuery("REQUESTID=",JSONObject.parseObject(jsonResultArr.get(j).toString()).get("requestId"))
							.detail();
					if (detail_task == null) {
					BO bo = new BO();
					bo.set("TASKID", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("id"));
					bo.set("NODENAME", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("nodeName"));
					bo.set("NODEID", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("nodeid"));
					bo.set("OPERATEDATE", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("operateDate"));
					bo.set("OPERATETYPE", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("operateType"));
					bo.set("OPERATOR", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("operator"));
					bo.set("OPERATORWORKCODE", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("operatorWorkCode"));
					bo.set("RECEIVEDATE", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("receiveDate"));
					bo.set("REQUESTID", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("requestId"));
					bo.set("REQUESTNAME", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("requestName"));
					bo.set("STATUS", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("status"));
					bo.set("WORKFLOWID", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("workflowId"));
					bo.set("WORKFLOWNAME", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("workflowName"));
					bo.set("WORKFLOWTYPE_OA", JSONObject.parseObject(jsonResultArr.get(j).toString()).get("workflowType"));
					SDK.getBOAPI().createDataBO("BO_EU_OA_PROCESS_TASK", bo, uc);
					}
				}
				}
			}
		} catch (DocumentException e) {
			// A parse failure on any page ends the whole job, including the remaining model rows;
			// rows already created stay in place.
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		// Printed both after a normal finish and after a caught parse failure.
		System.out.println("保存OA流程数据完成");
	}

}

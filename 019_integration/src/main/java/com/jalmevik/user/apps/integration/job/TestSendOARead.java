/*
 * Sends one to-read message to an OA web service for a given process and task and stores the data
 * ids it returns. The task's target user, that user's department number, the process title from
 * BO_ACT_COE_PUBLISH and the process start date fill a JSON payload that is posted inside a SOAP
 * envelope. The JSON in the response's out element lists user and dataid pairs, and each pair
 * becomes a BO_ACT_DATAID row bound to the process instance.
 */
package com.jalmevik.user.apps.integration.job;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.app20250109170254.utils.UtilUrl;

import java.io.StringReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 向 OA 发送待阅消息，并保存返回的 dataid
 */
public class TestSendOARead implements IJob {

	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		
		String jobparam = SDK.getJobAPI().getJobParameter(jobExecutionContext);	
		// The parameter has the form processId,taskId; a value without a comma throws
		// ArrayIndexOutOfBoundsException here, outside the try, so it is not wrapped in
		// JobExecutionException.
		String taskid = jobparam.split(",")[1];
		String processid = jobparam.split(",")[0];
		
		ProcessInstance ProcessInstance = SDK.getProcessAPI().getInstanceById(processid);
		TaskInstance taskInstance  = SDK.getTaskAPI().getInstanceById(taskid);
		String wsId = "";
		JSONArray json = new JSONArray(new LinkedList<Object>());
		
		String portalUrl = SDK.getPortalAPI().getPortalUrl();
		System.out.println("portal======>>>>" + portalUrl);
		//设置标题语句与内容
		try {

			String url = portalUrl + "/r/or?cmd=com.yili_process_page&oauthName=oauthLogin&processInstId=" + ProcessInstance.getId() + "&taskInstId=" + taskInstance.getId();
			String mobileurl = "https://bpm.customer.example:8088/portal/r/or?cmd=com.yili_process_page_phone&corpid=YOUR_CORP_ID&appAgentId=YOUR_AGENT_ID&oauthName=wechat&processInstId=" + ProcessInstance.getId() + "&taskInstId="+taskInstance.getId();
			//拟定传给外部接口的时间为：流程启动时间（创建时间）
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// The date sent to OA is the process start time formatted as yyyy-MM-dd.
			Timestamp processStartTime = ProcessInstance.getStartTime();

			// 调用拼装方案的值
			BO boActCoePublish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", ProcessInstance.getId()).detail();

			//然后进行赋值
			String not_url = "/w?cmd=com.yili_process_page&processInstId=" + ProcessInstance.getId() + "&taskInstId=" + taskInstance.getId();
			JSONObject params = new JSONObject(new LinkedHashMap<String, Object>());
			params.put("action", "read");
			// PROCESS_TITLE comes from the publish row bound to the process; with no such row
			// boActCoePublish is null, getString throws, and the catch turns that into a failed
			// job.
			params.put("title", " "+boActCoePublish.getString("PROCESS_TITLE")+"");
			System.out.println("部门庄户》》》》》》》"+SDK.getORGAPI().getDepartmentByUser(taskInstance.getTarget()).getNo());
			// dept is the number of the department returned for the task's target user.
			params.put("dept", SDK.getORGAPI().getDepartmentByUser(taskInstance.getTarget()).getNo());
			String userNo = taskInstance.getTarget();
			userNo = (taskInstance.getTarget());
			System.out.println("当前账户======》》》》"+userNo);
			params.put("user", userNo);
			// Only the year, month and day of the start time are sent; the time of day is dropped.
			params.put("date", sdf.format(processStartTime));
			params.put("remark",boActCoePublish.getString("PROCESS_TITLE"));
			params.put("status", "0");	
			params.put("dataid", ProcessInstance.getId());
			params.put("pcurl", url);
			params.put("mobileurl", mobileurl);
			params.put("userList", "10000001");		
			// The payload is wrapped in CDATA, so quotes and angle brackets in the JSON need no
			// XML escaping.
			String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"" + 
						 " xmlns:web=\"webservices.customer.weaver.example\">" + 
						 "\n   <soapenv:Header/>" + 
						 "   <soapenv:Body>" + 
						 "      <web:service>" + 
						 "         <web:in0><![CDATA["+params+"]]>" +
						 "         </web:in0>" + 
						 "      </web:service>" + 
						 "   </soapenv:Body>" + 
						 "</soapenv:Envelope>";


			System.out.println("xmlStr>>>>>>>>" + xmlStr);

			// The endpoint is read from the app property readurl, with no fallback value.
			String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "readurl");
			UtilUrl uc = new UtilUrl();			
			String postSoap = uc.doPostSoap(readurl, xmlStr,"");

			SAXReader reader = new SAXReader();
			// SOAP 响应不含 DTD，禁用 DOCTYPE 以防外部实体
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = reader.read(new StringReader(postSoap));
			Element rootElement = document.getRootElement();
			System.out.println("rootElement>>>>>>"+rootElement);
			// A response without Body, serviceResponse or out throws NullPointerException, which
			// the catch reports as a failed job.
			Element partner = rootElement.element("Body").
					element("serviceResponse").
					element("out");

			String resultString = partner.getData().toString();
			JSONObject resultObj = JSON.parseObject(resultString);
			String datas = resultObj.getString("data");
			String status = resultObj.getString("status");
			System.out.println("状态是什么》》》》》》》》》》》》"+status);
			// data must be a JSON array of objects with user and dataid; status is only printed
			// and never stops the loop.
			JSONArray jsonObject = JSONObject.parseArray(datas);
			for (int i = 0; i < jsonObject.size() ;i++) {
				JSONObject obj = jsonObject.getJSONObject(i);
				String user = obj.get("user").toString();
				String dataid = obj.get("dataid").toString();
				//所有的数据存起来，然后到相应的地方进行取出来
				BO bo = new BO();
				bo.set("PROCESSID", ProcessInstance.getId());
				bo.set("USER_ID", user);
				bo.set("DATAID", dataid);
				// No existing row is checked first, so a response with three entries gives three
				// rows, and a rerun adds them again.
				SDK.getBOAPI().create("BO_ACT_DATAID", bo, ProcessInstance.getId(), userNo);

			}
			
	
		} catch (Exception e) {
			// Any failure after the parameter is parsed is printed and rethrown, so the job
			// counts as failed.
			e.printStackTrace();
			throw new JobExecutionException(e);
		}
		
	}

}

/*
 * Scheduled job that sends a "read" notice for one process task to an external SOAP service and
 * records the ids that service returns. The job parameter supplies the process instance id and
 * task instance id. From these it loads the instance, the task and the publish BO row bound to the
 * process, then builds a JSON payload with the title, the target user's department number, and PC
 * and mobile links. The payload is wrapped in a SOAP envelope and posted to the readurl property.
 * The reply's out element holds JSON whose data array gives user/dataid pairs, each saved as a
 * BO_ACT_DATAID row.
 */
package com.jalmevik.user.apps.app.integration.job;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.app20250109170254.utils.UtilUrl;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class TestSendOARead implements IJob {

	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		// 任务参数格式：流程实例id,任务实例id
		String jobParameter = SDK.getJobAPI().getJobParameter(jobExecutionContext);
		// The parameter is "processId,taskId", so index 1 is the task and index 0 is the process;
		// "p1,t1" gives processid "p1" and taskid "t1". A parameter without a comma throws here,
		// outside the try, so it is not wrapped in JobExecutionException.
		String taskid = jobParameter.split(",")[1];
		String processid = jobParameter.split(",")[0];
		
		ProcessInstance instanceById = SDK.getProcessAPI().getInstanceById(processid);
		TaskInstance taskInstance=SDK.getTaskAPI().getInstanceById(taskid);
		
		String wsId = "";
		JSONArray array2 = new JSONArray(new LinkedList());
		String portalUrl = SDK.getPortalAPI().getPortalUrl();
		System.out.println("portal======>>>>" + portalUrl);
		
	
		try {
			
				
				// The PC link is built on the platform portal URL and carries both ids, so the
				// page opens the exact task.
				String url=portalUrl+"/r/or?cmd=com.yili_process_page&oauthName=oauthLogin&processInstId="
				+ instanceById.getId() + "&taskInstId="+taskInstance.getId();

				String not_url = "/w?cmd=com.yili_process_page&processInstId=" + instanceById.getId() + "&taskInstId="+taskInstance.getId();
				String mobileurl ="https://bpm.example:8088/portal/r/or?cmd=com.yili_process_page_phone&corpid=YOUR_CORP_ID&appAgentId=YOUR_AGENT_ID&oauthName=wechat&processInstId=" + instanceById.getId() + "&taskInstId="+taskInstance.getId();
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Timestamp processStartTime = instanceById.getStartTime();
			
				// Loads the publish row whose BINDID is this process instance; its PROCESS_TITLE
				// feeds both title and remark.
				BO boActCoePublish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", instanceById.getId()).detail();
								
				// The LinkedHashMap keeps the keys in insertion order in the serialized JSON.
				JSONObject jsonObject = new JSONObject(new LinkedHashMap());
				jsonObject.put("action", "read");
				jsonObject.put("title", " " + boActCoePublish.getString("PROCESS_TITLE") + "");
				System.out.println("部门庄户》》》》》》》" + SDK.getORGAPI().getDepartmentByUser(taskInstance.getTarget()).getNo());
				// The department is looked up from the task's target user, so the notice is filed
				// under the assignee's department number.
				jsonObject.put("dept",SDK.getORGAPI().getDepartmentByUser(taskInstance.getTarget()).getNo());
				String target = taskInstance.getTarget();
				target=taskInstance.getTarget();
				
				
				System.out.println("当前账户======》》》》" + target);
				jsonObject.put("user", target);
				// Only the process start day is sent, formatted yyyy-MM-dd, with no time part.
				jsonObject.put("date", sdf.format(processStartTime));
				jsonObject.put("remark", boActCoePublish.getString("PROCESS_TITLE"));
				// Status "0" opens the notice; UpdateOaReadJob later sends "1" for a dataid to
				// close it.
				jsonObject.put("status", "0");
				jsonObject.put("dataid", instanceById.getId());// 流程实例id
				jsonObject.put("pcurl", url);// pc端待办链接
				jsonObject.put("mobileurl", mobileurl);// 手机端待办链接
				jsonObject.put("userList", "10000000");
				
				 // The JSON goes inside CDATA so its quotes and braces need no XML escaping.
				 String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
	                        + "xmlns:web=\"webservices.yili.weaver.com.cn\">\n"
	                		+ "   <soapenv:Header/>"
	                        + "   <soapenv:Body>"
	                        + "      <web:service>"
	                        + "         <web:in0><![CDATA["
	                		+ jsonObject + "]]>"
                            + "         </web:in0>"
                            + "      </web:service>"
	                		+ "   </soapenv:Body>"
	                        + "</soapenv:Envelope>";
		        System.out.println("xmlStr>>>>>>>>" + xmlStr);
		        String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration","readurl");
		        String postSoap = UtilUrl.doPostSoap(readurl,xmlStr,"");
		        // 2. 解析 XML 数据
                Document document = DocumentHelper.parseText(postSoap);
                Element rootElement = document.getRootElement();

                System.out.println("rootElement>>>>>>"+rootElement);
                // Expects Body > serviceResponse > out; if any level is absent, element() yields
                // null and the next call throws, which the catch below rethrows.
                Element result = rootElement.element("Body").element("serviceResponse").element("out");
                String resultString = result.getData().toString();
                
                JSONObject jsonObject1 = JSON.parseObject(resultString);
                String datas = jsonObject1.getString("data");
                String status = jsonObject1.getString("status");
                System.out.println("状态是什么》》》》》》》》》》》》"+status);
                // data is a JSON array in string form; each entry must carry user and dataid, or
                // toString() on a missing key throws.
                JSONArray resultArray = JSONObject.parseArray(datas);
                for(int j=0;j<resultArray.size();j++) {
                	
                	JSONObject jsonObject2 = resultArray.getJSONObject(j);
                	String user = jsonObject2.get("user").toString();
                	String dataid = jsonObject2.get("dataid").toString();
                	 BO bo=new BO();
                	 bo.set("PROCESSID",instanceById.getId());
                	 bo.set("USER_ID",user);
                	 bo.set("DATAID",dataid);
	                	 
	                 // Each returned pair is stored against this process instance and created
	                 // under the target user; UpdateOaReadJob maps a DATAID back to its PROCESSID
	                 // through these rows.
	                 SDK.getBOAPI().create("BO_ACT_DATAID", bo,instanceById.getId(),target);
	                
                }
		        
		       
		        
			
		} catch (Exception e) {
			
			e.printStackTrace();
			// Rethrowing lets the scheduler record the run as failed, not as successful.
			throw new JobExecutionException(e);
		}
		
	}

}

/*
 * Listens to process-engine task and process events, records each to-do change as a log row, and
 * for instances whose ext1 is "SCM" or "ElectronicBidding" posts a sign-back message to an
 * external endpoint. call filters each event by name, by a list of process definition ids and by
 * ext1, then routes it to saveUrl, to pushMsgToSCM, or to both. saveUrl builds PC and mobile links
 * and a field map, which saveLog stores under a new log process instance. pushMsgToSCM builds a
 * JSON body from the newest comment, and pushInfoTo fetches a token through getTokenBySid, posts
 * with sendPost or sendPostToEs, and writes a BO_EU_SCM_PUSH_LOG row. The field sysTeam is
 * assigned in call and read later in pushInfoTo.
 */
package com.jalmevik.user.apps.app202204289271.service;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ProcessPubicListener;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The engine calls call with the event name, the task involved (if any) and the execution context;
 * every other method is reached from there.
 */
public class ProcessAsnyPushBehavierBackback1201 extends ProcessPubicListener {
	Logger logger = LoggerFactory.getLogger(ProcessAsnyPushBehavierBackback1201.class);
	/**
	 * Read once, when the listener object is built, from the rootAddress property of another app's
	 * settings; saveUrl appends "r/w?cmd=..." directly after it and adds no separator.
	 */
	private String url = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.sinochem.integrated","rootAddress");
	/**
	 * saveUrl skips any task whose getScopeId equals this value; the inline comment there calls
	 * such tasks the start step.
	 */
	private String startScopeId = "00000000-0000-0000-0000-000000000000";
	/**
	 * Starts empty and is assigned in call only when ext1 is "SCM" or "ElectronicBidding";
	 * pushInfoTo uses it to choose the token flow and the post method, and stores it as
	 * PUSH_SYSTEM.
	 */
	private String sysTeam ="";
	
	/**
	 * Filters out unwanted events, then dispatches on eventName. Each to-do event writes a log
	 * record through saveUrl with type "0" (new), "1" (delete) or "2" (done). Rejecting
	 * completions, restarts and process completion also push a sign-back when ext1 is set.
	 */
	@Override
	public void call(String eventName, TaskInstance taskInst, ProcessExecutionContext ctx) {
		ctx.getProcessInstance().getAppId();
		try {
			// The check below is a substring test against this whole string rather than a split
			// list, so commas and spaces between ids do not affect matching.
			String str ="obj_aab69cde930c4468975eeb171f93411d,obj_dff951cf6f3b49298fc9f78ec43152d5, obj_9675cbf8c6054f4481e8f27d466d420c, obj_8ae66615e7754449b5b45d6dede52c8e, obj_1c4c77041a50461c9702fbdc73d8c7fc, obj_113dfdf026ed45f4ba2c3542ebe72848, obj_6940a13b53e8429682ecbc45d92c37e1, obj_69365acdbf9a467598022fc9e354e772, obj_3e8942dea8ee4c0680bf61da9f2f23ef, obj_5579ff804af04b3aa04249d4671139e1, obj_fa76a79ea27741c8ad5024195b17e219, obj_684c8436c9404fecae467daf5c15c23f, obj_a5cf32f0a3eb40f2af07d9c6d1952172, obj_f360433cd47f48f8a05eef49c655d690, obj_c2ac532088ed43e38cd3266e1350d594, obj_f67e83fd177844c08bce4ff33f6f687c, obj_c578419eb3a24e129d35a69b38b10a15, obj_4b76cd7efef9409fb24b4368d9d49c84, obj_f67e83fd177844c08bce4ff33f6f687c, obj_5b65c99356414e5c8f38dbf3a984fb8c, obj_daf95e9cfe9a4e44af9fa9946d930d92, obj_9debe0dd016c4f209377bc47d3c3ccf3, obj_842c6661ba8e4de392211ba210f2ab96, obj_5b63ba4f9771406f894c817f4c8d2a8a, obj_ae91f11dbeb844dca8aa41eb5b5c1ff, obj_c2cd4f85851745469ce1e2ee52c1d4a6,obj_1aafcbaf22ba476abf8e8dd508a0cf2c,obj_69b8c279b4c9474290eb6c497a6bb840,obj_4eb5de9369404a119edff9daee7028c9,obj_92a7b20685184596aa45af96007f6080,obj_549c1fc079004bd181cfbba5d9cc6829,obj_120fa3e289d5400bb8a2a91e6326b3f2,obj_6e9495100b844977a5fdcd79417a1529,obj_938b192f4d9542609fca38f61378636d,obj_05504c34a14340ff8d6fc97407d412e1,obj_aa05e78b81314b20a768d5580905e560,obj_4c2b631d02f546f7883a7359dd41e9ec,obj_177c332f66c446a089db0478d2f9e69f,obj_5257da96e5ae4451a5c1009438e08653,obj_05351cc900194acc8ac4dc013e27c986,obj_07f6fc2e8774436dacaa9bcbdab36b34,obj_339ff0283e674e52879a1fcfca1b9b1f,obj_62de62376afd426db348be3ac2387834,obj_e8aad32f6d114f84bae2fc0f6f8ddb07,obj_1043fc93ea5b4562b74c0e51231ae96e,obj_d7ac5581aeaa4221a260ffe5ecedc64a,obj_186b5baefcf74899956ca98cfb86d690,obj_6d8ce2a358344709805d8877c6e29eb0,obj_730ebb8e40174e71a41d1dc7785083f2,obj_7e60850a3dc24da4b0b0976de627f573,obj_e3c04f38f58141739ce6a87352c250a7,obj_d0c346b33d374f869c587517e03987ea,obj_fb681be5d0e04d8d879802fb23c0b665,obj_8cd4eb9500224da4aa530f66ba5efc86,obj_eee17858b7144ecd95555234d5faba63,obj_58d0d54191be49b6b9d25d8fed433305,obj_fed815dd28ff4df6b738ffde7ce37b2b,obj_150be9eb101d4a5f9132f25a98e4ef4c,obj_6d77f304a7e04dde845bd02ae751bc93,obj_eb6de333c3dd47cd91e179f86dca85c9";
			//列表中的流程定义不推送
			if (eventName.equals("TASK_READ") || str.contains(ctx.getProcessInstance().getProcessDefId())) {
				// Read events, and instances of any listed definition, end here before anything is
				// logged or pushed.
				return;
			}
			//ext1有值时，仅推送SCM和ElectronicBidding的流程
			if(ctx.getProcessInstance() !=null && StringUtils.isNotEmpty(ctx.getProcessInstance().getExt1()) ){
				// An empty ext1 passes through without touching sysTeam, so the to-do records are
				// still written; any other non-empty value stops all processing.
				if(ctx.getProcessInstance().getExt1().equals("SCM") || ctx.getProcessInstance().getExt1().equals("ElectronicBidding")){
					sysTeam = ctx.getProcessInstance().getExt1();
				}else{
					return;
				}
			}
			if (eventName.equals("TASK_READ")) {
			      return; 
			}
			//当前用户的会话ID
			String sid = ctx.getUserContext().getSessionId();
			// A new task is recorded as type "0"; processInstance is null-checked here before
			// saveUrl dereferences it.
			if(eventName.equals("TASK_CREATE")){
				ProcessInstance processInstance = ctx.getProcessInstance();
				if(processInstance == null) return;
				saveUrl(processInstance,taskInst,"新增待办","0");
			}else if(eventName.equals("TASK_COMPLETE")){	
				ProcessInstance processInstance = ctx.getProcessInstance();
				if (processInstance == null) return;
				logger.info("--我监听到:任务办理完成["+eventName+"]"+processInstance.getId());
				// The completion is logged as type "2" first; the push follows only when ext1 is
				// set and the chosen action is one of the four reject labels.
				saveUrl(processInstance,taskInst,"待办转已办","2");
				if(StringUtils.isNotEmpty(processInstance.getExt1())){
					if(ctx.isChoiceActionMenu("否决") || ctx.isChoiceActionMenu("不同意")||ctx.isChoiceActionMenu("驳回") || ctx.isChoiceActionMenu("取消")){
						// With no session id in the context, a password-less client session is
						// registered for the acting user against the portal address, so pushInfoTo
						// has a sid to exchange for a token.
						if(StringUtils.isEmpty(ctx.getUserContext().getSessionId())){
							String url = SDK.getPlatformAPI().getPortalUrl(); //获取平台地址
							sid = new SSOUtil().registerClientSessionNoPassword(ctx.getUserContext().getUID(), "cn", url, "pc");
							logger.info("选择驳回之后sid为空，已重新创建");
						}
						// An empty eventName with state "0" makes pushMsgToSCM send processStae
						// "0" whatever the last action name was.
						pushMsgToSCM("",processInstance,sid,"0");//签回
					}
				}
				
			}else if(eventName.equals("TASK_CANCEL")){
				ProcessInstance processInstance = ctx.getProcessInstance();
				
				// A cancelled task is recorded as a deletion, type "1".
				saveUrl(processInstance,taskInst,"删除待办","1");
			}else if(eventName.equals("TASK_DELETE") && taskInst.getState() == 2){
				ProcessInstance processInstance = ctx.getProcessInstance();
				saveUrl(processInstance,taskInst,"删除待办","1");
			}else if(eventName.equals("TASK_DELEGATE")){ //转办
				ProcessInstance processInstance = ctx.getProcessInstance();
				saveUrl(processInstance,taskInst,"删除待办","1");
				// Delegation is written as a delete for the event's task object, then the task is
				// reloaded by id, so the new-to-do record is built from the task as the engine now
				// stores it.
				taskInst=SDK.getTaskAPI().getTaskInstance(taskInst.getId());
				saveUrl(processInstance,taskInst,"新增待办","0");
			}else if(eventName.equals("PROCESS_BEFORE_RESTART")){ //流程重启（撤销重办）
				ProcessInstance processInstance = ctx.getProcessInstance();
				// Before a restart, every row for the instance in WFC_TASK gets a delete record,
				// then a single push follows; with no rows, nothing is logged or pushed.
				List<RowMap>taskInstanceList=DBSql.getMaps("select ID from WFC_TASK where PROCESSINSTID = ?", new Object[] {processInstance.getId()});
				if(taskInstanceList.size()>0){
					for(RowMap map : taskInstanceList){
						TaskInstance taskInstance = SDK.getTaskAPI().getTaskInstance(map.getString("ID"));
						saveUrl(processInstance,taskInstance,"删除待办","1");
					}
					//处理完成后进行推送数据
					if(StringUtils.isNotEmpty(processInstance.getExt1())){
						pushMsgToSCM("PROCESS_BEFORE_RESTART",processInstance,sid,"0" );//撤销重办签回操作
					}
					
				}
			}else if(eventName.equals("PROCESS_BEFORE_DELETE")){//删除流程实例
				ProcessInstance processInstance = ctx.getProcessInstance();
				// Ids from WFC_TASK come first in the merged list, followed by those from
				// WFH_TASK.
				List<String> wfcTasks=DBSql.getList("select ID from WFC_TASK where processInstId=?",String.class, new Object[] {processInstance.getId()});
				List<String> wfhTasks=DBSql.getList("select ID from WFH_TASK where processInstId=?",String.class, new Object[] {processInstance.getId()});
				wfcTasks.addAll(wfhTasks);
				//取第一个任务实例，记录删除待办
				
				if(wfcTasks.size()>0){
					for(String taskId :wfcTasks){
						TaskInstance taskInstance = SDK.getTaskAPI().getTaskInstance(taskId);
						saveUrl(processInstance,taskInstance,"删除待办","1");
						// Returning inside the loop writes exactly one delete record for the whole
						// instance, from the first id in the merged list.
						return;
					}
				}
				
			}else if(eventName.equals("PROCESS_COMPLETE")){ //流程完成时
				// Passing state "" lets pushMsgToSCM derive processStae from the last action name;
				// a fresh session is created first if the context has none.
				ProcessInstance processInstance = ctx.getProcessInstance();
				logger.info("--我监听到:流程已完成["+eventName+"]"+processInstance.getId());
				if(StringUtils.isNotEmpty(processInstance.getExt1())){
					if(StringUtils.isEmpty(ctx.getUserContext().getSessionId())){
						String url = SDK.getPlatformAPI().getPortalUrl(); //获取平台地址
						sid = new SSOUtil().registerClientSessionNoPassword(ctx.getUserContext().getUID(), "cn", url, "pc");
						logger.info("sid为空，已重新创建");
					}
					pushMsgToSCM("",processInstance,sid,"" );//办结签回
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			if(ctx.getProcessInstance() !=null){
				System.out.println("流程完成执行错误的--流程实例ID=====》"+ctx.getProcessInstance().getId());
			}
		}
	}
	
	/**
	 * Builds the log fields for one task and saves them through saveLog. name is the readable
	 * label and type is the code "0", "1" or "2" chosen by call.
	 */
	private void saveUrl(ProcessInstance processInstance,TaskInstance taskInstance,String name,String type){
		String taskid=null,title=null,proname=null,actname=null;
        StringBuffer todoAWSAppUrl=new StringBuffer(),todoAWSUrl=new StringBuffer();
		String owner =null,cretime=null,target = null,time=null;

		if(taskInstance!=null){
			taskid =taskInstance.getId();
			title =taskInstance.getTitle();
			proname =SDK.getRepositoryAPI().getProcessDefinition(taskInstance.getProcessDefId()).name;
			actname =SDK.getRepositoryAPI().getActivityModel(taskInstance.getProcessDefId(), taskInstance.getActivityDefId()).name; 
		}
			
		
		if(processInstance!=null){
			// Both links carry the task's target as userId, so the receiver opens the form through
			// the login command. For example: root +
			// "r/w?cmd=com.jalmevik.user.loginToBPM_PC&userId=u1&processInstId=p1&openState=1&taskInstId=t1&displayToolbar=true".
			todoAWSUrl.append(url).append("r/w?cmd=com.jalmevik.user.loginToBPM_PC").append("&userId=").append(taskInstance.getTarget());//PC访问路径
			todoAWSUrl.append("&processInstId=").append(processInstance.getId());
			todoAWSUrl.append("&openState=1&taskInstId=").append(taskInstance.getId()).append("&displayToolbar=true");
			todoAWSAppUrl.append(url).append("r/w?cmd=com.jalmevik.user.loginToBPM_Mobiles").append("&userId=").append(taskInstance.getTarget());//App访问路径
			todoAWSAppUrl.append("&processInstId=").append(processInstance.getId());
			todoAWSAppUrl.append("&openState=1").append("&taskInstId=").append(taskInstance.getId()).append("&displayToolbar=true");
			todoAWSAppUrl.append("&lang=").append("cn"); //系统语言（国际化）
			todoAWSAppUrl.append("&viewTop=1");
		}
            
            //时间格式化类
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            Map<String, Object> map =new HashMap<>();
            // No record is written for a null task, a task in the start scope, or a task in state
            // 9; only the remaining tasks reach saveLog.
            if(taskInstance ==null || taskInstance.getScopeId().equals(startScopeId)){ //开始步骤不推送

            }else if(taskInstance.getState()==9){		//状态为9的任务不推送
	        }else{
            	 map.put("REQUESTNAME", name);
            	 map.put("TYPE", type);
            	 map.put("FLOWID", taskInstance.getId());
            	 map.put("RECEIVER", taskInstance.getTarget());
            	 map.put("CREATOR", taskInstance.getOwner());
            	 if(StringUtils.isEmpty(processInstance.getExt1())){
            		 map.put("TODOAWSURL", todoAWSUrl.toString());
            	 }else{
            		 if(processInstance.getExt1().equals("SCM") || processInstance.getExt1().equals("ElectronicBidding")){
            			 map.put("TODOAWSURL", DBSql.getString("SELECT ADDRESS FROM BO_EU_INTERFACE WHERE ADDCODE = 'scm_index'"));
            		 }
            	 }
            	 // The mobile link is stored in every case, whatever ext1 holds.
            	 map.put("TODOAWSAPPURL", todoAWSAppUrl.toString());
            	 // CRETIME and TIME both carry the task's begin time in the same format.
            	 map.put("CRETIME", sdf.format(taskInstance.getBeginTime()));
            	 map.put("TIME", sdf.format(taskInstance.getBeginTime()));
            	 map.put("ACTNAME", SDK.getRepositoryAPI().getActivityModel(taskInstance.getProcessDefId(), taskInstance.getActivityDefId()).name);
            	 map.put("SYSCODE", "BPM系统");
            	 map.put("PRONAME", SDK.getRepositoryAPI().getProcessDefinition(taskInstance.getProcessDefId()).name);
            	 map.put("TITLE", taskInstance.getTitle());
            	 saveLog(map,type);
            	 
            }
	}
	 /**
	  * 新建日志实例
	  * @param args
	  * @param type
	  * @return
	  */
	public  String saveLog(Map<String,Object> args,String type){
		 // Each log entry gets its own process instance of a fixed BO process definition, owned by
		 // "admin" and titled "推送日志"; its id becomes the BINDID that ties the data row to it.
		 ProcessInstance newProcess = SDK.getProcessAPI().createBOProcessInstance("obj_0347bfda284b49e697ad5490207bf1f8", "admin","推送日志");
		   String newProcessId = newProcess.getId();
	  	 
		BO soBO = new BO();
		// A random UUID identifies the row and is the method's return value.
		String boID = UUID.randomUUID().toString();
      	soBO.set("ID",boID);
      	soBO.set("BINDID",newProcessId);
      	soBO.set("FLOWID",args.get("FLOWID"));
      	soBO.set("REQUESTNAME",args.get("REQUESTNAME"));
      	soBO.set("TYPE",type);
      	soBO.set("RECEIVER",args.get("RECEIVER"));
      	soBO.set("CREATOR", args.get("CREATOR"));
      	soBO.set("TODOAWSURL",args.get("TODOAWSURL"));
      	soBO.set("TODOAWSAPPURL",args.get("TODOAWSAPPURL"));
      	soBO.set("CRETIME", args.get("CRETIME"));
      	soBO.set("TIME",args.get("TIME"));
      	soBO.set("ACTNAME",args.get("ACTNAME"));
      	soBO.set("SYSCODE",args.get("SYSCODE"));
      	soBO.set("PRONAME",args.get("PRONAME"));
      	soBO.set("TITLE",args.get("TITLE"));
      	// Every new row starts with STATE 0.
      	soBO.set("STATE",0);
		// The row is created in BO_EU_WK_RECORD under the admin user context, not the acting
		// user's.
		SDK.getBOAPI().createDataBO("BO_EU_WK_RECORD", soBO, UserContext.fromUID("admin"));
		return boID;
	   }

	/**
	 * 带Bearer token推送数据到SCM系统，地址是postUrl
	 * @param postUrl
	 * @param data
	 * @param token
	 * @return
	 * @throws Exception
	 */
	public static String sendPost(String postUrl, Object data, String token) throws Exception {
		
		// A new client is built for each call and closed in the finally block below.
		CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		CloseableHttpResponse response = null;
		
		String entityUtils = null;
		HttpPost httpPost = new HttpPost(postUrl);
		//参数转json
		String jsonString = JSON.toJSONString(data);
        StringEntity entity = new StringEntity(jsonString, "UTF-8");		//解决中文乱码问题
        // SCM calls authenticate with a Bearer header built from the token that pushInfoTo
        // obtains.
        httpPost.setHeader("Authorization", "Bearer " + token);//添加header
		httpPost.setEntity(entity); //添加参数
		httpPost.setHeader("Content-Type", "application/json");
		HttpEntity responseEntity = null;
		try {
			response = httpClient.execute(httpPost);
			responseEntity = response.getEntity();
			// The response body is read fully into a string; protocol, parse and I/O failures are
			// printed and leave it null.
			entityUtils = EntityUtils.toString(responseEntity);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
            try {
                if (httpClient != null) {
                    httpClient.close();
                }
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		// Returns the raw response text, or null when the request or read failed.
		return entityUtils;
	}
	
	/**
	 * 签回操作：读取流程最新的操作意见，组装数据后推送到三方系统
	 */
	@SuppressWarnings("unchecked")
	private void pushMsgToSCM(String eventName, ProcessInstance processInstance, String sid, String state) throws Exception {
		//获取最新的一个操作意见信息
		 RowMap rowMap = DBSql.getMap("SELECT * FROM WFH_COMMENT WHERE PROCESSINSTID = ? AND CREATEUSER != ' ' ORDER BY CREATEDATE DESC", new Object[] {processInstance.getId()});
		 if(rowMap == null){
			 rowMap = DBSql.getMap("SELECT * FROM WFC_COMMENT WHERE PROCESSINSTID = ?  AND CREATEUSER != ' ' ORDER BY CREATEDATE DESC", new Object[] {processInstance.getId()});	
		 }
		 JSONObject jsonObject = new JSONObject();
		 // On this branch a push happens only when a comment row was found; without one the method
		 // returns and sends nothing.
		 if (!eventName.equals("PROCESS_BEFORE_RESTART")) {
			 if(rowMap != null){
				 String actionName = rowMap.getString("ACTIONNAME");
					jsonObject.put("processInstId", processInstance.getId()); //流程实例ID
					jsonObject.put("processActionName", rowMap.getString("ACTIONNAME")); //流程动作
					//只保留汉字
					String msg =rowMap.getString("MSG");
					// Keeps only characters from U+4E00 to U+9FA5, so "同意, ok 1" becomes "同意".
					if(StringUtils.isNotEmpty(msg)) msg=msg.replaceAll("[^\u4e00-\u9fa5]", "");
					jsonObject.put("msg", msg);//操作意见
					jsonObject.put("processEndUser", rowMap.getString("CREATEUSER")); //操作人
					jsonObject.put("processDefltId", processInstance.getProcessDefId()); //流程定义ID
					jsonObject.put("processEndDate", new Date());//操作日期
					// An empty state means the status is derived: "1" by default, and "0" when the
					// action is a negative one. For example, a process completion whose last
					// action was "驳回" sends "0".
					if(StringUtils.isEmpty(state)){
						jsonObject.put("processStae", "1");		//签回完成状态
						//否定类操作，状态设置为 0
						if(actionName.equals("不同意") || actionName.equals("否决") || actionName.equals("驳回") || actionName.equals("撤销") || actionName.equals("收回") || actionName.equals("取消") || actionName.equals("撤回") || actionName.equals("撤销重办") ){
							jsonObject.put("processStae", "0");
						}
				
					}else{
						jsonObject.put("processStae", state);
					}
					
					pushInfoTo(processInstance,jsonObject,sid); //将数据推送至SCM系统
			 }
		 }else if(eventName.equals("PROCESS_BEFORE_RESTART")){
				jsonObject.put("processInstId", processInstance.getId()); //流程实例ID
				jsonObject.put("processActionName", "撤销重办"); //流程动作
				//只保留汉字
				String msg = rowMap != null ? rowMap.getString("MSG") : null;
				if(StringUtils.isNotEmpty(msg)) msg=msg.replaceAll("[^\u4e00-\u9fa5]", "");
				jsonObject.put("msg", msg);//操作意见
				jsonObject.put("processEndUser", processInstance.getCreateUser()); 	//操作人
				jsonObject.put("processDefltId", processInstance.getProcessDefId()); //流程定义ID
				jsonObject.put("processEndDate", new Date());//操作日期
				jsonObject.put("processStae", "0");		//签回完成状态
				pushInfoTo(processInstance,jsonObject,sid); //将数据推送至SCM系统
		 }
		 
		
	}

	/**
	 * SCM系统推送数据
	 * @param processInstance
	 * @param jsonObject
	 * @param sid
	 * @throws Exception
	 */
	public void pushInfoTo(ProcessInstance processInstance, JSONObject jsonObject,String sid) throws Exception{
		// The target address is the BO_EU_INTERFACE row whose ADDCODE equals the instance's ext1.
		String otherUrl = DBSql.getString("SELECT ADDRESS FROM BO_EU_INTERFACE WHERE ADDCODE = '" + processInstance.getExt1() + "'");
		//创建接口推送信息BO对象，用于保存相关的对象地址等。
		BO bo = new BO();
		bo.set("URL", otherUrl);
		bo.set("DATA", jsonObject.toString());
		bo.setId(UUIDGener.getUUID());
		bo.setBindId(processInstance.getId());
		

		// Without an address, nothing is posted, but the record is still saved with URL and DATA
		// for inspection.
		if (StringUtils.isNotEmpty(otherUrl)) {
			String token = "";
			System.out.println("开始向======"+sysTeam+"推送数据");
			bo.set("PUSH_SYSTEM", sysTeam);
			try {
				String ent  = "";
				
				//判断是推送到SCM还是招投标 【获取返回值】
				if(sysTeam.equals("SCM")){
					JSONObject jo = new JSONObject();
					jo.put("username", sid);
					String scmTokenUrl = DBSql.getString("SELECT ADDRESS FROM BO_EU_INTERFACE WHERE ADDCODE = 'scm_token'");
					String entityUtils = getTokenBySid(scmTokenUrl, jo);
					String obj = String.valueOf(JSONObject.parseObject(entityUtils).get("data"));
					JSONObject object = JSONObject.parseObject(obj);
					token = object.getString("access_token");
					bo.set("TOKEN", token);
					ent = sendPost(otherUrl, jsonObject, token); //SCM推送接口
					bo.set("RETURNDATA", ent);
				}else if(sysTeam.equals("ElectronicBidding")){
					String dzTokenUrl = DBSql.getString("SELECT ADDRESS FROM BO_EU_INTERFACE WHERE ADDCODE = 'dz_token'");
					dzTokenUrl = dzTokenUrl + "?sessionId="+sid;	
					String entityUtils = getTokenBySid(dzTokenUrl, null);
					token = JSONObject.parseObject(entityUtils).getString("data");
					bo.set("TOKEN", token);
					
					ent = sendPostToEs(otherUrl,jsonObject,token); //招投标推送接口
					bo.set("RETURNDATA", ent);
				}
				
				//接收返回值，并保存相关数据
				SDK.getBOAPI().create("BO_EU_SCM_PUSH_LOG", bo, processInstance.getId(), processInstance.getCreateUser()); //创建对象
			} catch (Exception e) {
				// A failure during token lookup or posting still saves the row, with whichever
				// fields were set before the failure.
				SDK.getBOAPI().create("BO_EU_SCM_PUSH_LOG", bo, processInstance.getId(), processInstance.getCreateUser()); //创建对象
			}
	    }else{
	    	SDK.getBOAPI().create("BO_EU_SCM_PUSH_LOG", bo, processInstance.getId(), processInstance.getCreateUser()); //创建对象
	    	System.out.println("未获取到三方系统url，请确认！");
	    }
	}
	
	/**
	 * 获取三方系统的认证token值（POST请求）
	 * @param url
	 * @param jsonObject
	 * @return
	 */
	public String getTokenBySid(String url,JSONObject jsonObject){
		
		// An empty address returns "" without attempting any request.
		if (StringUtils.isEmpty(url)){return "";}
		try {
			CloseableHttpClient httpClient = HttpClientBuilder.create().build();
			CloseableHttpResponse response = null;
			String entityUtils = null;
			HttpPost httpPost = new HttpPost(url);
			
			// A body is attached only when one is given; the ElectronicBidding flow passes null
			// and sends an empty POST.
			if(jsonObject != null){
				StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
				httpPost.setEntity(entity);
			}
			
			httpPost.setHeader("Content-Type", "application/json;charset=utf8");
			HttpEntity responseEntity = null;
			try {
				response = httpClient.execute(httpPost);
				responseEntity = response.getEntity();
				entityUtils = EntityUtils.toString(responseEntity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (httpClient != null) {
						httpClient.close();
					}
					if (response != null) {
						response.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Returns the response text, or null when execute or the body read failed inside the
			// inner try; other exceptions lead to "".
			return entityUtils;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * 向招投标系统推送数据，需要token认证
	 */
	public static String sendPostToEs(String postUrl, Object data, String token) throws Exception {
		
		CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		CloseableHttpResponse response = null;
		String entityUtils = null;
		HttpPost httpPost = new HttpPost(postUrl);
		
		String jsonString = JSON.toJSONString(data);
        StringEntity entity = new StringEntity(jsonString, "UTF-8");		//解决中文乱码问题
		// The bidding system expects the token in an X-AUTH-TOKEN header rather than a Bearer
		// Authorization header.
		httpPost.addHeader("X-AUTH-TOKEN",token);//添加token到header中
		httpPost.setEntity(entity); //添加参数
		httpPost.setHeader("Content-Type", "application/json;charset=utf8");
		HttpEntity responseEntity = null;
		try {
			response = httpClient.execute(httpPost);
			responseEntity = response.getEntity();
			entityUtils = EntityUtils.toString(responseEntity);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
            try {
                if (httpClient != null) {
                    httpClient.close();
                }
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		// Like sendPost, returns the raw body text, or null when the request failed.
		return entityUtils;
	}
	

}

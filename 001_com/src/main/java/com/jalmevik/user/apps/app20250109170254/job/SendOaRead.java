/*
 * Quartz job that pushes an OA "to-read" notice to every recipient of one published process
 * instance. execute loads the instance's publish record, builds one JSONObject of notice fields
 * with PC and mobile links, asks getSendList for recipient ids, then calls SendOARead once per id.
 * getSendList combines sendOrg, sendPost, sendLevel and sendLevel2 according to which scope fields
 * are filled; sendOrg walks department trees through getUser, getUserList and getSubDepartments.
 * SendOARead posts the JSON inside a SOAP envelope and records each accepted entry in
 * BO_ACT_DATAID, or a pending retry row in BO_EU_READ_COUNT on failure.
 */
package com.jalmevik.user.apps.app20250109170254.job;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.app20250109170254.utils.UtilUrl;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Has no fields, so every run works only on the process instance named by its job parameter, and
 * all state travels through method arguments.
 */
public class SendOaRead implements IJob {

	@SuppressWarnings("unused")
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		
		// The job parameter is taken as the process instance id; everything below is keyed on it.
		String processInstId = SDK.getJobAPI().getJobParameter(jobExecutionContext);
		System.err.println("推送OA待阅执行开始====>");
		long startTime = System.currentTimeMillis(); // 获取开始时间
       
        /**
         * 需要 发送的人员列表
         */
        ArrayList<String> sendList = new ArrayList<String>();

        
		// A missing parameter ends the run before any lookup, so nothing is sent and nothing is
		// logged.
		if (processInstId == null) {
			return;
		}

		/**
		 * 获取当前实例活动
		 */
		ProcessInstance pc = SDK.getProcessAPI().getInstanceById(processInstId);

		/**
		 * 根据传入的流程实例id去获取到对应发布的BO信息
		 */
		BO bo_act_coe_publish1 =SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true)
				.addQuery("BINDID=", pc.getId())
				.addQuery("OPTIONTYPE IS NOT NULL", null)
				.detail();
		
		/** 获取到task的id 生成url使用 **/
		String sql = "SELECT ID FROM WFH_TASK WHERE PROCESSINSTID = '"+pc.getId()+"' AND ACTIVITYDEFID = 'obj_c9e5a3144b200001b68cffa01ed0153e' "; 
		// Picks the task of one fixed activity definition in this instance; its id is placed in
		// both links, and its target user supplies the dept and user fields.
		String taskInd = DBSql.getString(sql);
		TaskInstance ta = SDK.getTaskAPI().getInstanceById(taskInd);
		
		/**
		 * 待阅链接（PC端、移动端）
		 */
		String portalUrl = SDK.getPortalAPI().getPortalUrl();
		// The link carries both the process instance and the task id, so opening it leads to that
		// task's page under the portal's OAuth login.
		String url=portalUrl+"/r/or?cmd=com.yili_process_page&oauthName=oauthLogin&processInstId="+pc.getId()+"&taskInstId="+taskInd;
		String mobileurl="https://bpm.portal-host.example:8088/portal/r/or?cmd=com.yili_process_page_phone&corpid=YOUR_CORP_ID&appAgentId=YOUR_AGENT_ID&oauthName=wechat&processInstId="+pc.getId()+"&taskInstId="+taskInd;

		/**
		 * 时间
		 */
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");// 设置日期格式
		// Only the day part is used, formatted by sdf as year-month-day for the date field.
		Timestamp endTime = new Timestamp(System.currentTimeMillis());
		
		/**
		 * 返回给OA的   参数：
		 * @action               固定为 read
		 * @dataid               当前流程实例id
		 * @pcurl                待阅链接
		 * @mobileurl            待阅链接（移动）
		 * @title                代表当前待阅事项的标题
		 * @dept                 任务处理人的部门编码
		 * @user                 任务处理人
		 * @date                 当前日期
		 * @remark               流程标题
		 * @status               提交状态
		 */
		@SuppressWarnings("rawtypes")
		JSONObject jsonObject = new JSONObject(new LinkedHashMap());
		// Backed by a LinkedHashMap, so the JSON embedded in the SOAP body lists keys in the order
		// they are put here; SendOARead later adds userList last.
		jsonObject.put("action", "read");
		// The title is the publish record's process title with one leading space; remark below
		// carries the same title without it.
		jsonObject.put("title", " "+bo_act_coe_publish1.getString("PROCESS_TITLE")+"");
		// dept is the department number of the task's target user, not of each recipient, so every
		// recipient gets the same value.
		jsonObject.put("dept", SDK.getORGAPI().getDepartmentByUser(ta.getTarget()).getNo());
		String target = ta.getTarget();
		
		jsonObject.put("user", target);
		jsonObject.put("date", sdf.format(endTime));
		jsonObject.put("remark", bo_act_coe_publish1.getString("PROCESS_TITLE"));
		jsonObject.put("status","0");
		jsonObject.put("dataid", pc.getId());
		jsonObject.put("pcurl", url);
        jsonObject.put("mobileurl", mobileurl);
        
        int count = 1;
        int count2 = 1;
        int count3 = 1;
		 	/**
			 * 根据 公司  部门  职级  来获取来获取发送人员列表；
			 */
			/** 获取 需要  发送的人员列表 **/
        	sendList = getSendList(pc,bo_act_coe_publish1,jsonObject);
        	ArrayList<String> sendread_ids = new ArrayList<String>();
        	
        	  System.out.println("titile=============="+pc.getTitle());
              System.out.println("sendList=============="+sendList.toString());
              System.out.println("sendList.size()=============="+sendList.size());
            
              sendread_ids = new ArrayList<String>();
            /**
             * 循环推送OA 待阅
             */
            for (String user : sendList) {
                // Each recipient is pushed in a separate request; an exception from one push is
                // swallowed here, so the loop always moves on to the next user, and SendOARead
                // records its own failures.
                try {
    				/**
                	 * 调用推送接口方法；
                	 * 1.jsonObject 参数；
                	 * 2.pc-流程实例；
                	 * 3.user-推送人员；
                	 * 4.type-推送类型；（批量推送，单个账号推送）
                	 */
            		SendOARead(jsonObject,pc,user,"批量推送");
				} catch (Exception e) {
					
				}
            	
			}
                        	

			 // Elapsed time is shown in whole minutes by integer division, e.g. 150000 ms / 1000 /
			 // 60 = 2, and any run under 60 seconds prints 0.
			 long endTimes = System.currentTimeMillis(); // 获取结束时间
	        System.err.println(pc.getTitle()+"推送OA待阅执行完毕====>用时："+((endTimes - startTime)/1000/60)+"分钟");
	         
	}// execute end
	
	
	
	/**
	 * 单个待阅推到OA方法
	 * @param jsonObject
	 * @param processInstance
	 * @param userIds
	 * @param type （批量推送，单个账号推送）
	 * @throws DocumentException
	 */
	public void SendOARead(JSONObject jsonObject,ProcessInstance processInstance,String userIds,String type) throws DocumentException {
		// Kept separately because the failure rows below store it as PROCESSID.
		String processInstId = processInstance.getId();
		
		// A blank id returns before any request, so no success or failure row is written for it.
		if ("".equals(userIds)||UtilString.isEmpty(userIds)) {
			return;
		}
		/***************************************
		 * 以下是  推送OA 的对接的 方法 调用
		 **************************************/
		jsonObject.put("userList", userIds);
		/* 请求报文 */ 
		String xmlStr = "" 
		+"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"webservices.oa-portal.example\">\n"
+"   <soapenv:Header/>"
+"   <soapenv:Body>"
+"      <web:service>"
+"         <web:in0><![CDATA["+ jsonObject +"]]>"
+"         </web:in0>"
+"      </web:service>"
+"   </soapenv:Body>"
+"</soapenv:Envelope>";
	      // The endpoint is read from an application property on every call, so a changed setting
	      // takes effect on the next push.
	      String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "readurl");
		try {  
			   UtilUrl uc = new UtilUrl();
			   String postSoap = uc.doPostSoap(readurl, xmlStr,"");
			   
			   
			   // The reply is parsed as XML and read along Envelope, Body, serviceResponse, out;
			   // if any of these is missing, dom4j returns null and the resulting exception falls
			   // to the outer catch, which logs a failure.
			   Document document = DocumentHelper.parseText(postSoap);
			   Element rootElement = document.getRootElement(); // 获取根节点 Envelope
			   Element result = rootElement.element("Body") // 获取子节点 Body
			                   .element("serviceResponse") // 获取子节点 serviceResponse
			                   .element("out"); // 获取子节点 out
			   String resultString = result.getData().toString();
			   // The out element's text is itself JSON with status and data; only the exact string
			   // "true" counts as success.
			   JSONObject jsonObject1 = JSON.parseObject(resultString);
			   String datas = jsonObject1.getString("data");
			   String status = jsonObject1.getString("status");
			   if(("true").equals(status)){
				   /************************
				    * 记录推送成功的待阅
				    *********************/
				   JSONArray resultArray = JSONObject.parseArray(datas);
				   int sucount = 1;
				   for(int j =0;j<resultArray.size();j++){
					   JSONObject jsonObject2 = resultArray.getJSONObject(j);
					   String user = jsonObject2.get("user").toString();
					   String dataid = jsonObject2.get("dataid").toString();
					    BO bo = new BO();
					    bo.set("TITLE",processInstance.getTitle());
						bo.set("PROCESSID", processInstance.getId());
						bo.set("USER_ID", user);
						// The user's department id is looked up once per returned entry.
						bo.set("USERDEP", SDK.getORGAPI().getUser(user).getDepartmentId());
						bo.set("DATAID", dataid);
						bo.set("RESULT", status);
						bo.set("SENDTYPE", "1");
						bo.set("READSTATE", "未读");
						bo.set("TYPE", type);
						SDK.getBOAPI().create("BO_ACT_DATAID",bo, processInstance.getId(), processInstance.getCreateUser());
						
				   }
				   
				   
					/**
					 * 待阅补办日志；
					 */
				    if("单个账号推送".equals(type)){
				    	// Only a single-account resend flips the matching pending rows (same
				    	// process id and user) to resent; batch pushes from execute leave
				    	// BO_EU_READ_COUNT alone.
				    	DBSql.update("UPDATE BO_EU_READ_COUNT SET RESULT = '已重新推送' WHERE PROCESSID = ? AND NAME = ?", new Object[]{processInstId, userIds});
				    }
					}else{
					// A non-"true" status writes a pending row for retry; errors while writing it
					// are swallowed so the method still returns normally.
					System.out.println(processInstance.getTitle()+"待阅推送失败："+userIds);
								try {
									BO bo = new BO();
									bo.set("TITLE",processInstance.getTitle());
									bo.set("NAME", userIds );
									bo.set("TYPE", type );
									bo.set("RESULT", "待处理");
									bo.set("PROCESSID", processInstId);
									bo.set("DEPNAME", SDK.getORGAPI().getUser(userIds).getDepartmentId());
								    SDK.getBOAPI().create("BO_EU_READ_COUNT",bo,processInstance.getId(), processInstance.getCreateUser());
								    
								   
							} catch (Exception e) {
								}


				   }
			
	 } 
	catch (Exception e) {
		    
		    // Reached by any exception in the request, parsing or success recording; if success
		    // rows were already created before the failure, a pending row is added as well. This
		    // block is not guarded, so an exception here propagates to the caller.
		    System.out.println(processInstance.getTitle()+"待阅推送失败："+userIds);
		    BO bo = new BO();
		    bo.set("TITLE",processInstance.getTitle());
			bo.set("NAME", userIds );
			bo.set("TYPE", type );
			bo.set("RESULT", "待处理");
			bo.set("PROCESSID", processInstId);
			bo.set("DEPNAME", SDK.getORGAPI().getUser(userIds).getDepartmentId());
		    SDK.getBOAPI().create("BO_EU_READ_COUNT",bo,processInstance.getId(), processInstance.getCreateUser());
	                  
	          }
	}
	
	
	
	
	/** 获取 需要  发送的人员列表 **/
	public  ArrayList<String>  getSendList(ProcessInstance  instanceById, BO bo_act_coe_publish1,JSONObject  jsonObject) {

        /**
         * 流程-提交-发布-发布范围-组织，岗位，职级
         */
        String sendType = bo_act_coe_publish1.getString("SEND_SCOP"); 
        // Each scope field is a comma-separated list of ids: departments, position numbers, and
        // ranks matched against ORGUSER.EXT2.
        String org = bo_act_coe_publish1.getString("SEND_SCOPE_ORG");
        String post = bo_act_coe_publish1.getString("SEND_SCOPE_POST");
        String level = bo_act_coe_publish1.getString("SEND_SCOPE_LEVEL");
        
        
        /**
         * 返回的发送人员列表
         */
        ArrayList<String> userList = new ArrayList<String>();
        
        
         // SEND_SCOP "1" means the whole company: org, post and level are then ignored and getUser
         // walks every eligible department.
         if(("1").equals(sendType)) {
        	userList = sendOrg(org, userList, instanceById,bo_act_coe_publish1,jsonObject,sendType);
        }else {    	
        	// The seven conditions below are mutually exclusive, so at most one runs; if org, post
        	// and level are all empty, the list stays empty. Example: org and post filled, level
        	// empty selects case 2, giving org members first, then post members not already
        	// present.
        	if(UtilString.isNotEmpty(org)&&UtilString.isNotEmpty(post)&&UtilString.isNotEmpty(level)) {  //1.有组织有岗位有职级,组织人员按职级过滤后再并入岗位人员
       			// sendOrg returns a fresh list from getUser when org is filled, so the empty
       			// userList passed in is not what is returned.
       			ArrayList<String> sendOrgList = sendOrg(org, userList, instanceById,bo_act_coe_publish1,jsonObject,sendType);
       		 	// Keeps only org members whose rank is listed; users found by rank outside the org
       		 	// are dropped.
       		 	ArrayList<String> sendLevel = sendLevel(level, sendOrgList, instanceById,bo_act_coe_publish1,jsonObject);
       		 	userList = sendPost(post, sendLevel, instanceById,bo_act_coe_publish1,jsonObject);
        	}
        	if(UtilString.isNotEmpty(org)&&UtilString.isNotEmpty(post)&&UtilString.isEmpty(level)) {  //2.有组织有岗位没有职级，先人员组织，然后并入岗位人员
       			ArrayList<String> sendOrgList = sendOrg(org, userList, instanceById,bo_act_coe_publish1,jsonObject,sendType);
       		 	userList = sendPost(post, sendOrgList, instanceById,bo_act_coe_publish1,jsonObject);
        	}
        	if(UtilString.isNotEmpty(org)&&UtilString.isEmpty(post)&&UtilString.isNotEmpty(level)) {  //3.有组织没有岗位但是有职级，先人员组织，然后在组织上按照职级人员过滤，职级参照用户表的ext2字段
       			ArrayList<String> sendOrgList = sendOrg(org, userList, instanceById,bo_act_coe_publish1,jsonObject,sendType);
       		 	userList = sendLevel(level, sendOrgList, instanceById,bo_act_coe_publish1,jsonObject);
        	}
        	if(UtilString.isEmpty(org)&&UtilString.isNotEmpty(post)&&UtilString.isNotEmpty(level)) {  //4.没有组织有岗位有职级，先人员职级然后并入岗位人员, 职级参照用户表的ext2字段
       			// sendLevel2 ignores the list passed in and returns every active user holding a
       			// listed rank.
       			ArrayList<String> sendLevel = sendLevel2(level, userList, instanceById,bo_act_coe_publish1,jsonObject);
       		 	userList = sendPost(post, sendLevel, instanceById,bo_act_coe_publish1,jsonObject);
        	}
        	if(UtilString.isNotEmpty(org)&&UtilString.isEmpty(post)&&UtilString.isEmpty(level)) {  //5.有组织没有岗位没有职级，先人员组织
       			userList = sendOrg(org, userList, instanceById,bo_act_coe_publish1,jsonObject,sendType);
        	}
        	if(UtilString.isEmpty(org)&&UtilString.isNotEmpty(post)&&UtilString.isEmpty(level)) {  //6.没有组织有岗位没有职级,先直接找到对应岗位的人员
       			userList = sendPost(post, userList, instanceById,bo_act_coe_publish1,jsonObject);
        	}
        	if(UtilString.isEmpty(org)&&UtilString.isEmpty(post)&&UtilString.isNotEmpty(level)) {  //7.没有组织没有岗位有职级,先直接找到对应职级的人员
       			userList = sendLevel2(level, userList, instanceById,bo_act_coe_publish1,jsonObject);
        	}
        }
		return userList;
	}

	
	/**
	 * Returns a new list of active users whose EXT2 is among the listed ranks; the incoming
	 * userList and the other parameters do not affect the result.
	 */
	public  ArrayList<String>  sendLevel2(String level,ArrayList<String> userList, ProcessInstance  instanceById, BO bo_act_coe_publish1,JSONObject  jsonObject) {
		
		String processid = instanceById.getId();//推送流程的id；
		
		/**
		 * 当前职级下的人员
		 */
		ArrayList<String> userList_level = new ArrayList<String>();
		/**
		 * 过滤掉离职人员  只推在职人员
		 */
		if(StringUtils.isNotEmpty(level)) {
			
	      	// Builds one placeholder per rank so the values are bound as parameters, e.g. "A,B,C"
	      	// becomes "?,?,?". Length 0 arises only when level is made of commas alone, since
	      	// split drops trailing empty strings; then the IN list is '' with no bound values.
	      	String[] ranks = level.split(",");
	      	String rankss = "";
	     		if(ranks.length==1) {
	      		rankss = "?";
	      		
	     		}else if(ranks.length==0) {
	      		rankss = "''";
	     		}else {
	      		rankss = "?" + StringUtils.repeat(",?", ranks.length - 1);
	          	}
	         	
	         	// Only rows with a user number are considered; EXT2 holds the rank code.
	         	String sql2 = "select * from ORGUSER where EXT2 in ("+rankss+") and userno is not null";
	         	List<RowMap> maps2 = DBSql.getMaps(sql2, (Object[]) ranks);
	         	for (RowMap rowMap : maps2) {
	         		String userId = rowMap.getString("USERID");
	         		// Each row triggers an org lookup to skip closed (departed) accounts.
	         		boolean closed = SDK.getORGAPI().getUser(userId).isClosed();
	         		if(closed) {
	         		
	         		}else {
	         			userList_level.add(userId);
	        		}	
	         	}
	         	
		}
        
		return userList_level;
		
	}
	
	
	
	
	/**
	 * Appends active holders of the listed positions to the given list in place and returns that
	 * same list, so callers' earlier entries keep their order and come first.
	 */
	public  ArrayList<String>  sendPost(String post, ArrayList<String> userList,ProcessInstance  instanceById, BO bo_act_coe_publish1,JSONObject  jsonObject) {
		
		String processid = instanceById.getId();//推送流程的id；
		
        
		if(StringUtils.isNotEmpty(post)) {
			String[] posts = post.split(",");
			String postss = "";
	    		if(posts.length==1) {
	    			postss = "?";
	    		}else if(posts.length==0) {
	    			postss = "''";
	    		}else {
	    			postss = "?" + StringUtils.repeat(",?", posts.length - 1);
	    		}
	        	
	         	// Positions are matched on ORGUSER.POSITION_NO, with the same placeholder building
	         	// as in the rank queries.
	         	String sql = "select * from ORGUSER where POSITION_NO in ("+postss+") and  userno is not null";
	         	List<RowMap> maps1 = DBSql.getMaps(sql, (Object[]) posts);
	         	for (RowMap rowMap : maps1) {
	         		String userId = rowMap.getString("USERID");

	        		// Duplicate check by linear search, so users already in the list are neither
	        		// re-added nor looked up again.
	        		if(userList.contains(userId)) {
	        			

	        		}else {
		         		boolean closed = SDK.getORGAPI().getUser(userId).isClosed();
		         		if(closed) {
		         		}else {
		         			userList.add(userId);
		        		}	
	        		}
	         		

	         	}
		}
		return userList;
		
	}
	

	
	
	/**
	 * Returns getUser's department-walk result, or the incoming list unchanged when org is empty
	 * and sendType is not "1".
	 */
	public  ArrayList<String>  sendOrg(String  org1, ArrayList<String> userList, ProcessInstance  instanceById, BO bo_act_coe_publish1,JSONObject  jsonObject,String sendType) {
		
		String processid = instanceById.getId();//推送流程的id；
        
		if(StringUtils.isNotEmpty(org1) ||("1").equals(sendType)) {
        	long start = System.currentTimeMillis();
        	userList = getUser(jsonObject, org1, sendType,processid);
        	long end = System.currentTimeMillis();

        }
	
		return userList;
	}
	
	
	
	/**
	 * Returns the intersection of userList with the active users holding a listed rank, in the
	 * order the rank query returns them; users outside userList are dropped.
	 */
	public  ArrayList<String>  sendLevel(String level, ArrayList<String> userList,ProcessInstance  instanceById, BO bo_act_coe_publish1,JSONObject  jsonObject) {
		
		String processid = instanceById.getId();//推送流程的id；
		
		/**
		 * 当前人员 组织，职级下的人员
		 */
		ArrayList<String> userList_level = new ArrayList<String>();
		/**
		 * 先过滤掉当前组织下离职人员  只推在职人员
		 */
		if(StringUtils.isNotEmpty(level)) {
			
	      	String[] ranks = level.split(",");
	      	String rankss = "";
	     		if(ranks.length==1) {
	      		rankss = "?";
	      		
	     		}else if(ranks.length==0) {
	      		rankss = "''";
	     		}else {
	      		rankss = "?" + StringUtils.repeat(",?", ranks.length - 1);
	          	}
	         	
	         	String sql2 = "select * from ORGUSER where EXT2 in ("+rankss+") and userno is not null";
	         	List<RowMap> maps2 = DBSql.getMaps(sql2, (Object[]) ranks);
	         	for (RowMap rowMap : maps2) {
	         		String userId = rowMap.getString("USERID");
	         		
	        		// Only users already present in the list are checked for closure, so org
	        		// lookups are limited to the intersection.
	        		if(userList.contains(userId)) {
	        			
		         		boolean closed = SDK.getORGAPI().getUser(userId).isClosed();
		         		if(closed) {
		         			
		        		}else {
		        			userList_level.add(userId);
		        		}	
	        		}
	         	}
	         	
		}
        
		return userList_level;
		
	}
	
	
	
	/**
	 * Collects active user ids, without duplicates, either for all company departments or for the
	 * listed department ids with their sub-departments; any other input returns an empty list.
	 */
	public ArrayList<String> getUser(JSONObject jsonObject,String depIds,String sendType,String processid) {
		
		ArrayList<String> arr = new ArrayList<String>();  // 最终获取的人员列表
		ArrayList<String> arr_test = new ArrayList<String>();
		if(("1").equals(sendType)) {//判断是否全公司的
			// Departments are listed for one fixed company id with a fixed first argument; closed
			// departments and three fixed ids are skipped below.
			List<DepartmentModel> departmentsByCompanyId = SDK.getORGAPI().getDepartmentsByCompanyId(1,"8911e732-b42a-4556-853f-ad32761bcbee");
			for (DepartmentModel departmentModel : departmentsByCompanyId) {
				String id = departmentModel.getId();
				if(departmentModel.isClosed()||"5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe".equals(id)||"e79281b1-2f81-4895-b30e-9f96e9ad0e2c".equals(id)||"65048aee-157f-49f2-a2dc-5903dd26f519".equals(id)) {
					// 已关闭或排除的部门不推送
				}else {//获取部门下的信息;

					getUserList(jsonObject, arr_test, arr, id,processid);
				}
			}
		}
		else if(UtilString.isNotEmpty(depIds)) {
			// Each listed department is walked with its whole subtree; arr is shared, so a user in
			// several departments appears once.
			String[] split = depIds.split(",");
			for (String depId : split) {
				getUserList(jsonObject, arr_test, arr, depId,processid);
			}
		}
		return arr;
	}
	/**
	 * 获取部门下的人员
	 * @param jsonObject
	 * @param arr_test
	 * @param arr
	 * @param departmentId
	 * @param processid
	 */
	public void getUserList(JSONObject jsonObject,ArrayList<String> arr_test,ArrayList<String> arr,String departmentId,String processid) {
		// Adds the department's own active users to arr, skipping ids already present and one
		// fixed uid, then descends into sub-departments.
		List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(departmentId);
		for (UserModel userModel : userModelList) {
			if(userModel.isClosed()) {
				// 离职人员
			}else {//未离职
				String uid = userModel.getUID();
				if(arr.contains(uid)){//判断是否已经存在
				}else {
					if("10033643".equals(uid)){
						
					}else {
						arr.add(uid);
					}

				}
			}
			
		}
		// Descent happens only when the cached model reports sub-departments.
		DepartmentModel departmentById = SDK.getORGAPI().getDepartmentById(departmentId);
		if(departmentById.isExistSubModelOfCache()) {
			getSubDepartments(jsonObject, arr_test, arr, departmentById,processid);
		}
	}
	/**
	 * 获取下级部门人员
	 * @param jsonObject
	 * @param arr_test
	 * @param arr
	 * @param departmentById
	 * @param processid
	 */
	public void getSubDepartments(JSONObject jsonObject,ArrayList<String> arr_test,ArrayList<String> arr,DepartmentModel departmentById,String processid) {
		// A closed department stops descent for its whole subtree.
		if(departmentById.isClosed()) {
			// 已关闭部门

		}else {//非离职 部门
			List<DepartmentModel> subDepartments = SDK.getORGAPI().getSubDepartments(departmentById.getId());
			for (DepartmentModel departmentModel : subDepartments) {
				if(departmentModel.isClosed()) {
					// 已关闭部门
				}else {//非离职 部门
					String id = departmentModel.getId();
					List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(id);
					for (UserModel userModel : userModelList) {
						if(userModel.isClosed()) {
							// 离职人员
						}else {//未离职
							String uid = userModel.getUID();
							if(arr.contains(uid)){//判断是否已经存在
							}else {
								if("10033643".equals(uid)){
									
								}else {
									arr.add(uid);
								}
							}
						}
					}
					// Recursion follows the department tree depth; each sub-department's users are
					// added before its own children are visited.
					if(SDK.getORGAPI().isExistSubDepartment(id)) {
						getSubDepartments(jsonObject, arr_test, arr, SDK.getORGAPI().getDepartmentById(id),processid);
					}
				}
			}
		}
	}
	
	
	
	
	
	/** 创建 推送成功日志 **/
	public void createReadLog(ProcessInstance pc,JSONObject jsonObject,ArrayList<String> arr, long startTime,long endTimes) {
		// Builds a publish-receipt record: the planned recipient count, the count actually
		// recorded as sent, scope sizes and the duration, and files it through a new process
		// instance.
		BO bo_Read_log = new BO();
		String processInstId = pc.getId();
		bo_Read_log.set("USREID", pc.getCreateUser());
		bo_Read_log.set("DEPID", pc.getCreateUserDeptId());
		bo_Read_log.set("BUNAME", UserContext.fromUID(pc.getCreateUser()).getUserModel().getExt4());
		bo_Read_log.set("TITLE", jsonObject.get("title"));
		bo_Read_log.set("PROCESSID", processInstId);
		bo_Read_log.set("SENDNUM", arr.size());
		// Sent count adds rows with SENDTYPE "1" from BO_ACT_DATAID and BO_ACT_ALREADY_DATAID;
		// SENDNUM holds the size of arr, the planned list.
		String sqly = "SELECT ID FROM BO_ACT_DATAID WHERE PROCESSID = '"+processInstId+"' AND SENDTYPE = '1'";
		List<RowMap> mapsy = DBSql.getMaps(sqly, new Object[0]);
		String alsqly = "SELECT ID FROM BO_ACT_ALREADY_DATAID WHERE PROCESSID = '"+processInstId+"' AND SENDTYPE = '1'";
		List<RowMap> almapsy = DBSql.getMaps(alsqly, new Object[0]);
		bo_Read_log.set("SENDNUMSJ", mapsy.size()+almapsy.size());
		BO bo_act_coe_publishs =SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true)
				.addQuery("BINDID=", processInstId)
				.addQuery("OPTIONTYPE IS NOT NULL", null)
				.detail();
		
		String send_scop  = bo_act_coe_publishs.getString("SEND_SCOP");
		bo_Read_log.set("SEND_SCOP", send_scop);
		String SEND_SCOPE_ORG = bo_act_coe_publishs.getString("SEND_SCOPE_ORG");
	   	// Each scope count is the number of comma-separated entries, set only when the field is
	   	// non-empty.
	   	if(UtilString.isNotEmpty(SEND_SCOPE_ORG)) {
	     	 String[] resulr = SEND_SCOPE_ORG.split(",");
	     	 bo_Read_log.set("SEND_SCOPE_ORGNUM", resulr.length);
	      }
	   	String SEND_SCOPE_POST = bo_act_coe_publishs.getString("SEND_SCOPE_POST");
	   	if(UtilString.isNotEmpty(SEND_SCOPE_POST)) {
	     	 String[] resulr = SEND_SCOPE_POST.split(",");
	     	 bo_Read_log.set("SEND_SCOPE_POST_NUM", resulr.length);
	      }
	   	String SEND_SCOPE_LEVEL = bo_act_coe_publishs.getString("SEND_SCOPE_LEVEL");
	   	if(UtilString.isNotEmpty(SEND_SCOPE_LEVEL)) {
	     	 String[] resulr = SEND_SCOPE_LEVEL.split(",");
	     	 bo_Read_log.set("SEND_SCOPE_LEVEL_NUM", resulr.length);
	      }
	   	bo_Read_log.set("STARTTIMES", startTime);
		bo_Read_log.set("ENDTIMES", endTimes);
	   	// Duration is broken into days, hours, minutes and seconds; e.g. 3725000 ms gives 5 s, 2
	   	// min, 1 h, 0 days, producing "1小时2分钟5秒".
	   	long time = endTimes - startTime;

	   	//时间差秒数；
	   	long diffSeconds = time / 1000 % 60;
	   	//时间差分钟；
	   	long diffMinutes = time / (60 * 1000) % 60;
	   	//时间差小时；
	   	long diffHours = time / (60 * 60 * 1000) % 24;
	   	//时间差天数；
	   	long diffDays = time / (24 * 60 * 60 * 1000);
	   	// The checks below run in order and later matches overwrite earlier ones, so the most
	   	// detailed fitting format wins; under one minute only seconds are shown.
	   	String remainTime = "";
	   	// 时间不足1小时；
	   	if(diffDays==0&&diffHours==0) {
	   		remainTime =diffSeconds+"秒";
	   	}
	   	//时间未超过1小时，且 天数未参与计算中；
	   	if(diffDays==0&&diffHours==0&&diffMinutes!=0) {
	   		remainTime = diffMinutes+"分钟"+diffSeconds+"秒";
	   	}
	   	//时间未超过1天，且 小时数未参与计算中；
	   	if(diffDays==0&&diffHours!=0) {
	   		remainTime = diffHours+"小时"+diffMinutes+"分钟"+diffSeconds+"秒";
	   	}
	   	// 时间超过1天，
	   	if(diffDays!=0) {
	   		remainTime = diffDays+"天"+diffHours+"小时"+diffMinutes+"分钟"+diffSeconds+"秒";
	   	}

	   	bo_Read_log.set("TIMECOUNT", remainTime);
		
		// The receipt is bound to a new instance of a fixed process started as admin; the first
		// active task after start is completed, so start must yield at least one active task.
		ProcessInstance processInst = SDK.getProcessAPI().createProcessInstance("obj_b4700f89a7a144c086d047de0cfe9531","admin",jsonObject.get("title")+"成功发布回执单");
		SDK.getBOAPI().create("BO_EU_PAL_PULBISH_SUCCESS",bo_Read_log, processInst, UserContext.fromUID("admin"));
		TaskInstance taskInst = SDK.getProcessAPI().start(processInst).fetchActiveTasks().get(0);
		SDK.getTaskAPI().completeTask(taskInst.getId(), "admin");
	}

	

	


}// class end

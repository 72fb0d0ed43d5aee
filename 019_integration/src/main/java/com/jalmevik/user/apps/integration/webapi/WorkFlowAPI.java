/*
 * Exposes three POST reports under /workfolw that read workflow records from BO tables and return
 * them as JSON text with code, msg and body keys, plus fixed greetings for GET and POST on the
 * base path. Each report first collects distinct WORKFLOWID values with raw SQL, then loads rows
 * per workflow through the BO query API and adds user, company, department and role data from the
 * organisation API. The process and task reports return a flat array of per-row objects, while the
 * node report returns an object keyed by workflow ID. Nothing is kept between calls, so every
 * request rereads the tables.
 */
package com.jalmevik.user.apps.integration.webapi;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.HandlerType;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.dom4j.DocumentException;

/**
 * 类描述：      这是工作流接口
 */
@Controller(type = HandlerType.RESTFUL, apiName = "workfolwapi", desc = "这是workflow的相关接口文档")
@Path("/workfolw")
@SuppressWarnings("all")
public class WorkFlowAPI {

    /**
     * Answers a GET on the class path itself with a fixed string; it reads no table and no request
     * data.
     */
    @GET
    public String sayHello() {
        return "hello,world! - get";
    }

    @POST
    public String sayHelloPost() {
        return "hello,world!- post  ";
    }


    /*接口1：推送流程流转数据*/
    @Path("/process/history/getProcessByProcessDefId")//要加前面的/，第二级路径
    @POST
    public String getProcessByProcessDefId() throws DocumentException, ParseException {
    	System.out.println("12312313312");
    	System.out.println("接口1参数===============接口进来了");
		// Backing the object with a LinkedHashMap keeps keys in insertion order, so the response
		// serializes as code, msg, body.
		JSONObject result = new JSONObject(new LinkedHashMap() );
		
		// Workflow IDs come from BO_EU_MODEL, so a workflow that has process rows but no model row
		// is never reported.
		List<RowMap> rowMap= DBSql.getMaps("SELECT DISTINCT WORKFLOWID FROM BO_EU_MODEL ");
		JSONArray jsonArray_new = new JSONArray(new LinkedList());
		for(RowMap rowMapsw:rowMap){		
			    /*在抬头数据实体BO_EU_PROCESS_NEW中根据WORKFLOWID匹配查询数据*/
		        List<BO> list = SDK.getBOAPI().query("BO_EU_PROCESS_NEW")
			            .addQuery("WORKFLOWID=", rowMapsw.getString("WORKFLOWID"))
			            .list();
		        /*遍历结果并封装数据*/
		        for (int i = 0; i < list.size(); i++)
		        {
		        	// A row whose OPERATORWORKCODE does not resolve to a user is dropped entirely,
		        	// not just left without user fields.
		        	if(SDK.getORGAPI().getUser(list.get(i).getString("OPERATORWORKCODE"))!=null) {
		        		JSONObject jsonObject2 = new JSONObject();
			            /*REQUESTID流程实例id*/
			            jsonObject2.put("processInstanceId", list.get(i).getString("REQUESTID"));
			               
			            /*processDefinitionId流程定义id*/
			            jsonObject2.put("processDefinitionId", list.get(i).getString("WORKFLOWID"));
			            
			            /*WORKFLOWNAME流程定义名称*/
			            jsonObject2.put("processDefinitionName", list.get(i).getString("WORKFLOWNAME"));
			            
			            /*OPERATORWORKCODE流程处理人*/
			            jsonObject2.put("startUserId", list.get(i).getString("OPERATORWORKCODE"));
			               
			            /*OPERATEDATE办理开始时间*/
				        jsonObject2.put("startTime", list.get(i).getString("OPERATEDATE"));

			            /*RECEIVEDATE办理结束时间*/
			            jsonObject2.put("endTime", list.get(i).getString("RECEIVEDATE"));
			            
			            /*处理人所在部门的的company*/
			            System.out.println("renyuanzhanghu"+list.get(i).getString("OPERATORWORKCODE"));
			            // When no company is found the CREATEUSERORGID key is simply absent, so
			            // consumers must treat it as optional.
			            if(SDK.getORGAPI().getCompanyByUser(list.get(i).getString("OPERATORWORKCODE"))!=null) {
			            	jsonObject2.put("CREATEUSERORGID", SDK.getORGAPI().getCompanyByUser(list.get(i).getString("OPERATORWORKCODE")).getId());
			            }
			            
			            /*Duration办理结束时间 - 办理开始时间*/
			            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			            // Both dates must match "yyyy-MM-dd HH:mm:ss"; an unparseable value throws
			            // ParseException and aborts the whole response, not just this row. A row
			            // still open, with no end date, has no duration.
			            String receiveDate = list.get(i).getString("RECEIVEDATE");
			            if (receiveDate != null && !receiveDate.isEmpty()) {
			            	Date beginDate = sdf.parse(list.get(i).getString("OPERATEDATE"));
			            	Date endDate = sdf.parse(receiveDate);
			            	// The value is whole minutes, truncated by integer division: a start
			            	// of 10:00:00 and an end of 11:30:45 on the same day give 5,445,000 ms
			            	// / 60,000 = 90.
			            	long minutes = (endDate.getTime() - beginDate.getTime()) / (60 * 1000);
			            	jsonObject2.put("durationInMillis", minutes);
			            }
			            
			            /*processDefinitionVersionn*/
			            //解析数据实体中的数据
			            BO bo = SDK.getBOAPI().query("BO_EU_OA_PROCESS",true)
			            	    .addQuery("WORKFLOWID=", rowMapsw.getString("WORKFLOWID"))
			            	    .detail();
			            // This lookup depends only on the outer WORKFLOWID, so every row of one
			            // workflow gets the same version; "1" is used when there is no record or
			            // VERSION is null or empty.
			            if(bo==null || bo.getString("VERSION")==null || bo.getString("VERSION").isEmpty())
			            	jsonObject2.put("processDefinitionVersion", "1");
			            else
			            	jsonObject2.put("processDefinitionVersion", bo.getString("VERSION"));
			            jsonArray_new.add(jsonObject2);
		        	}			       
		        }
		}
    	
    	// code and msg are set to success whenever the loops finish; an exception propagates
    	// instead of producing an error body, and no workflows yields an empty body array.
    	result.put("code", "1");
    	result.put("msg", "success");
    	
        result.put("body", jsonArray_new);
        return result.toString();
    }
    
    
    
    
    /*接口2：返回参数*/
    @Path("/task/history/getTasksByProcessDefId")//要加前面的/，第二级路径
    @POST
    public String getTasksByProcessDefId() throws DocumentException, ParseException {
    	JSONObject result = new JSONObject(new LinkedHashMap() );
    	System.out.println("接口2参数===============接口进来了");
    	
    	// Workflow IDs are taken from the task table itself, and the output groups tasks by
    	// workflow in the order getMaps returns those IDs.
    	List<RowMap> rowMap= DBSql.getMaps("SELECT DISTINCT WORKFLOWID FROM BO_EU_OA_PROCESS_TASK");
		JSONArray jsonArray_new = new JSONArray(new LinkedList());
		for(RowMap rowMapsw:rowMap){	
		   /*定义数据实体，在taskId数据实体BO_EU_OA_PROCESS_TASK中根据WORKFLOWID查询数据*/
	       List<BO> list = SDK.getBOAPI().query("BO_EU_OA_PROCESS_TASK")
		            .addQuery("WORKFLOWID=", rowMapsw.getString("WORKFLOWID"))
		            .list();
	       /*遍历结果封装格式，并封装返回*/
		    for (int i = 0; i < list.size(); i++)
		    {
		    	/**遵照接口文档所需返回的数据来与取得的数据对应 */
		    	if(SDK.getORGAPI().getUser(list.get(i).getString("OPERATORWORKCODE"))!=null) {
	    			// One object per task row; TARGETCOMPANYID is added only when the operator has
	    			// a company.
	    			JSONObject jsonObject2 = new JSONObject();
			        /*id*/
			        jsonObject2.put("id", list.get(i).getString("TASKID"));
			        
			        /*taskDefinitionKey*/
			        jsonObject2.put("taskDefinitionKey", list.get(i).getString("NODEID"));
			        
			        /*processInstanceId*/
			        jsonObject2.put("processInstanceId", list.get(i).getString("REQUESTID"));
			        
			        /*processDefinitionId*/
			        jsonObject2.put("processDefinitionId", list.get(i).getString("WORKFLOWID"));
			        
			        /*NODENAME*/
			        jsonObject2.put("name", list.get(i).getString("NODENAME"));
			        
			        /*OPERATORWORKCODE*/
			        jsonObject2.put("assignee", list.get(i).getString("OPERATORWORKCODE"));
	
			        /*处理人所在部门的的company*/
			        if(SDK.getORGAPI().getCompanyByUser(list.get(i).getString("OPERATORWORKCODE"))!=null) {
			        	jsonObject2.put("TARGETCOMPANYID", SDK.getORGAPI().getCompanyByUser(list.get(i).getString("OPERATORWORKCODE")).getId());
			        }
			        
			        /*USERDEPARTMENT   //assigneeDeptId 人的部门id */
			        System.out.println("user>>>>>>>"+list.get(i).getString("OPERATORWORKCODE"));
			        // The user is fetched again here to read the department and role ids for the
			        // assignee.
			        UserModel model =SDK.getORGAPI().getUser(list.get(i).getString("OPERATORWORKCODE"));
			        System.out.println("model>>>>>>>>>>"+model);
			        if(model != null) {
			        	jsonObject2.put("assigneeDeptId",model.getDepartmentId());
			        	jsonObject2.put("assigneeRoleId", model.getRoleId());

			        }
			        else {
			        	/*防空指针给个默认值*/
			        	jsonObject2.put("assigneeDeptId","a93a7f77-8b11-4261-8770-20b0cdfab315");
				        jsonObject2.put("WARNINGTIMEDURRoleId", "d102c89d-55f3-4865-9d5c-c00b7f47b803");

			        }
			        
			        /*OPERATETYPE*/
			        jsonObject2.put("actionName", list.get(i).getString("OPERATETYPE"));

				    /*开始时间*/
				    jsonObject2.put("startTime", list.get(i).getString("OPERATEDATE"));

				    /*结束时间*/
				    jsonObject2.put("endTime", list.get(i).getString("RECEIVEDATE"));
				    
				    /*Duration办理结束时间 - 办理开始时间*/
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				    // A start or end date not in "yyyy-MM-dd HH:mm:ss" form throws ParseException
				    // and fails the entire request. A task still open, with no end date, has no
				    // duration.
				    String receiveDate = list.get(i).getString("RECEIVEDATE");
				    // Tasks with an end date get their duration in whole minutes, computed the
				    // same way as in the process report.
				    if (receiveDate != null && !receiveDate.isEmpty()) {
				    	Date beginDate = sdf.parse(list.get(i).getString("OPERATEDATE"));
				    	Date endDate = sdf.parse(receiveDate);
	
				    	long minutes = (endDate.getTime() - beginDate.getTime()) / (60 * 1000);
				    	jsonObject2.put("durationInMillis", minutes);
				    }
			        jsonArray_new.add(jsonObject2);
			    }		     
		    }

		}
		result.put("code", "1");
		result.put("msg", "success");
        result.put("body", jsonArray_new);
        return result.toString();

   
    }
    
    
    
    /*接口3：返回参数*/
    @Path("/task/history/getTaskNodesByProcessDefId")//要加前面的/，第二级路径
    @POST
    public String getTaskNodesByProcessDefId() throws DocumentException {
    	// Unlike the other two reports, the body here is an object keyed by WORKFLOWID rather than
    	// an array.
    	JSONObject result = new JSONObject(new LinkedHashMap() );
    	
		JSONObject jsonObject_newe = new JSONObject(new LinkedHashMap() );
    	JSONArray jsonArray_new = new JSONArray(new LinkedList());
        System.out.println("接口3参数===============接口进来了");
        
        /* BO_EU_TASKNODES*/
    	    List<RowMap> rowMap= DBSql.getMaps("SELECT DISTINCT WORKFLOWID FROM BO_EU_PROCESS_NEW ");
    	    // Workflow IDs are drawn from the process header table, and each becomes one entry in
    	    // the body.
    	    for(RowMap rowMapsw:rowMap){	
    	    	System.out.println("接口中的流程定义id>>>>>>>>>>>>"+rowMapsw.getString("WORKFLOWID"));
    	    	JSONObject jsonObject = new JSONObject(new LinkedHashMap() );
    	    	
    	    	
    	    	
        // The row with the lowest REQUESTID is the sample instance; a WORKFLOWID in
        // BO_EU_PROCESS_NEW with no BO_EU_TASKNODES row is skipped.
        List<BO> nodeRows = SDK.getBOAPI().query("BO_EU_TASKNODES")
	            .addQuery("WORKFLOWID=", rowMapsw.getString("WORKFLOWID"))
	         	.orderBy("REQUESTID")
	           	.asc()
	            .list();
        if(nodeRows.isEmpty())
        	continue;
        BO lists = nodeRows.get(0);
    	   
      // The sample instance's header supplies the process name and category; the version and node
      // list come from per-workflow lookups instead.
      BO bo_new = SDK.getBOAPI().query("BO_EU_PROCESS_NEW")
    	            .addQuery("REQUESTID=", lists.getString("REQUESTID"))
    	            .detail();

      jsonObject.put("processName", bo_new.getString("WORKFLOWNAME"));
      jsonObject.put("category", bo_new.getString("WORKFLOWTYPE_OA"));
      
      /*获取pst参数*/
      BO bos = SDK.getBOAPI().query("BO_EU_OA_PROCESS",true)
    		   .addQuery("WORKFLOWID=", rowMapsw.getString("WORKFLOWID"))
    		   .detail();
      // Same fallback as the process report: "1" when there is no BO_EU_OA_PROCESS record or its
      // VERSION is null or empty.
      if(bos==null || bos.getString("VERSION")==null || bos.getString("VERSION").isEmpty())
        jsonObject.put("version", "1");
      else
    	jsonObject.put("version", bos.getString("VERSION"));
	      
      		JSONArray jsonArray1 = new JSONArray();
      
      		 // One entry per distinct NODEID of the workflow, across all its instances, so a node
      		 // is listed once even if many instances passed through it.
      		 String sql = "select DISTINCT NODEID FROM BO_EU_TASKNODES where WORKFLOWID = ?";
  			List<RowMap> maps= DBSql.getMaps(sql, rowMapsw.getString("WORKFLOWID"));
   
  			for(RowMap rowMap1:maps) {
  				 JSONObject jsonObject1 = new JSONObject(new LinkedHashMap() );
  				  /*taskNo*/
  			    jsonObject1.put("taskNo",rowMap1.getString("NODEID"));
  			    
  			    /*taskName*/
  			    String sql_name = "select *  FROM BO_EU_TASKNODES where WORKFLOWID = ? AND NODEID = ?";
      			// A separate query per node fetches its name; when several rows share a NODEID,
      			// the name comes from whichever row getMap yields.
      			RowMap map_name = DBSql.getMap(sql_name, rowMapsw.getString("WORKFLOWID"), rowMap1.getString("NODEID"));
  			    jsonObject1.put("taskName",map_name.getString("NODENAME"));
  			  
  			    
  			    jsonArray1.add(jsonObject1);
  			}
  			jsonObject.put("taskNodesList", jsonArray1);
    		 /*taskNodesList*/
    		  	jsonObject_newe.put(rowMapsw.getString("WORKFLOWID"), jsonObject);

    	}
    	result.put("code", "1");
    	result.put("msg", "success");
        // The body is the keyed object built above; it is empty when no workflow has task-node
        // rows.
        result.put("body", jsonObject_newe);

        return result.toString();

    } 
	    
}

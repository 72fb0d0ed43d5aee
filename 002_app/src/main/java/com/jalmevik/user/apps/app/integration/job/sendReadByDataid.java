/*
 * Works out who must receive a published process document and pushes it onward. execute reads the
 * process's BO_ACT_COE_PUBLISH record, builds a read-notice JSON payload and a recipient list,
 * logs open recipients lacking a BO_ACT_DATAID row into BO_EU_OASEND_LOST, then starts a receipt
 * process. SendOARead posts a payload inside a SOAP envelope and stores per-user data ids or a
 * pending failure row. createKmsByNew and CreateKmsByupdate create knowledge cards over ASLP,
 * grant access, save the card id in the repository's EXT4 column and hand off to creadteFile,
 * which uploads files and then calls PublishKnow. sendEHSQ and updateEHSQ send file metadata
 * through SendEHSQFile.
 */
package com.jalmevik.user.apps.app.integration.job;

import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.web.UpfileWeb;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.util.AesUtil;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.app.util.DownloadUtil;
import com.jalmevik.user.apps.app20250109170254.utils.HttpUtil;
import com.jalmevik.user.apps.app20250109170254.utils.UtilUrl;

import java.io.StringReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.quartz.JobExecutionException;
import org.xml.sax.SAXException;

/**
 * Holds no per-call state apart from the three flag strings, so each method works from its
 * arguments, the platform SDK and database queries.
 */
public class sendReadByDataid
  {

	/**
	 * The flags are strings compared with equals("true"), so any other text, including "TRUE" or
	 * null, turns a feature off.
	 */
	private String isSendEHSQ = "false";
	/**
	 * execute runs its whole push branch only while this equals "true".
	 */
	private String isSendOA = "true";
	private String isSendKMS = "true";
	
    /**
     * Runs one push for a process and task, both looked up by id. Failures in the lookups before
     * the try reach the caller. Anything thrown inside the try, such as a missing publish record,
     * is printed and ends the run at that step. Nothing in this body throws JobExecutionException
     * itself.
     */
    public void execute(String processid,String taskid) throws JobExecutionException {
      ProcessInstance instanceById = SDK.getProcessAPI().getInstanceById(processid); 
      TaskInstance taskInstance = SDK.getTaskAPI().getInstanceById(taskid);
      String wsId="";
      JSONArray jsonArray = new JSONArray(new LinkedList<>());
      String portalUrl = SDK.getPortalAPI().getPortalUrl();
      try {
    
		//pc端与移动端待阅地址
		String url = portalUrl + "/r/or?cmd=com.yili_process_page&oauthName=oauthLogin&processInstId=" + instanceById.getId() + "&taskInstId=" + taskInstance.getId();
		// The mobile link carries the same process and task ids as the desktop link, so both open
		// the same task. Only the fixed host and the cmd, corpid, appAgentId and oauthName
		// parameters differ.
		String mobileurl = "https://bpm.example:8088/portal/r/or?cmd=com.yili_process_page_phone&corpid=YOUR_CORP_ID&appAgentId=YOUR_AGENT_ID&oauthName=wechat&processInstId=" + instanceById.getId() + "&taskInstId=" + taskInstance.getId();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Timestamp processStartTime = instanceById.getStartTime();

		// detail() yields the single publish record bound to this process whose OPTIONTYPE is set.
		// When none exists, the first getString call below throws and the outer catch ends the run
		// before any recipient is computed.
		BO boActCoePublish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", instanceById.getId()).addQuery("OPTIONTYPE IS NOT NULL", null).detail();
		String not_url = "/w?cmd=com.yili_process_page"+ "&processInstId=" + instanceById.getId() + "&taskInstId=" + taskInstance.getId();
		JSONObject jsonObject = new JSONObject(new LinkedHashMap());
		jsonObject.put("action", "read"); //待阅
		// The title gets one leading space, while remark carries the same title without it.
		jsonObject.put("title", " " + boActCoePublish.getString("PROCESS_TITLE")+ ""); //标题
		// dept and user both describe the task's target user, not each recipient of the push.
		jsonObject.put("dept", SDK.getORGAPI().getDepartmentByUser(taskInstance.getTarget()).getNo());//接收人所在部门编号
		String target = taskInstance.getTarget();//接收人
		target=taskInstance.getTarget();
		jsonObject.put("user", target); //接收人
		// The date is the process start time in yyyy-MM-dd form, not the time of sending.
		jsonObject.put("date", sdf.format(processStartTime)); //时间格式：yyyy-MM-dd
		jsonObject.put("remark", boActCoePublish.getString("PROCESS_TITLE"));
		jsonObject.put("status", "0"); //待阅状态
		jsonObject.put("dataid", instanceById.getId()); //流程实例ID
		jsonObject.put("pcurl", url);  //pc端地址
		jsonObject.put("mobileurl", mobileurl); //移动端地址
 
		//以下是获取发布范围的业务信息
		BO bo_act_coe_publish1 = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true)
				.addQuery("BINDID=", processid).addQuery("OPTIONTYPE IS NOT NULL", null).detail();
		List<BO> bo_act_coe_publish_n = SDK.getBOAPI()
				.query("BO_ACT_COE_PUBLISH_N", true)
				.addQuery("BINDID=", instanceById.getId()).list();
		List<BO> bo_act_coe_publish_c = SDK.getBOAPI()
				.query("BO_ACT_COE_PUBLISH_C", true)
				.addQuery("BINDID=", instanceById.getId()).list();
		
		List<BO> bo_act_coe_publish_s = SDK.getBOAPI()
				.query("BO_ACT_COE_PUBLISH_S", true)
				.addQuery("BINDID=", instanceById.getId()).list();

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		JSONArray jsonArray_EHSQ = new JSONArray();
		
		
		//流程待阅推送，全公司发送时剔除指定部门的人员
		if("true".equals(isSendOA) && bo_act_coe_publish1 != null && instanceById != null){
              System.err.println(instanceById.getTitle()+"推送OA待阅执行开始====>");
              // startTime spans recipient calculation, the lost-row pass and the receipt process.
              // It is logged and passed to createReadLog for its duration fields.
              long startTime = System.currentTimeMillis();
  			//获取发文的对象集合,用于下一步推送
			 ArrayList<String> sendList=new ArrayList<>();
			//发布范围为全公司的时候
			if("1".equals(bo_act_coe_publish1.getString("SEND_SCOP"))) {
				 // For company-wide scope, the users of three fixed departments and their open
				 // sub-departments are gathered first so they can be left out. getUser with type
				 // "0" walks each department tree. A failure there is swallowed and leaves that
				 // list empty, so those users are then not excluded.
				 ArrayList<String> userList_5bc3a2dc = new ArrayList<>();
				 try {
					 userList_5bc3a2dc = getUser(jsonObject,"5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe", "0", instanceById.getId());
				} catch (Exception e) {
				}
				ArrayList<String> userList_e792 = new ArrayList<>();
				try {
					userList_e792 = getUser(jsonObject,"e79281b1-2f81-4895-b30e-9f96e9ad0e2c", "0",instanceById.getId());
				} catch (Exception e) {
				}
				ArrayList<String> userList_6504 = new ArrayList<>();
				try {
					userList_6504 = getUser(jsonObject,"65048aee-157f-49f2-a2dc-5903dd26f519", "0",instanceById.getId());
				} catch (Exception e) {
				}
				
				// Candidates are every ORGUSER row with CLOSED = '0'. Each one is kept unless it
				// is the fixed account 99999999 or appears in one of the three exclusion lists.
				List<RowMap> maps = DBSql.getMaps(
						"SELECT * FROM ORGUSER WHERE CLOSED = '0'", new Object[0]);
				for(RowMap rowMap : maps){
					String userId = rowMap.getString("USERID");
					//排除指定账号
					if("99999999".equals(userId)) {
						continue;
					}
					// Example: with open users a, b and c, and b in the first exclusion list,
					// sendList becomes [a, c].
					if(!userList_5bc3a2dc.contains(userId) && !userList_e792.contains(userId) && !userList_6504.contains(userId)) {
						sendList.add(userId);
					}
				}
				
			}else {
				// Any other scope value delegates to getSendList, which combines the
				// SEND_SCOPE_ORG, SEND_SCOPE_POST and SEND_SCOPE_LEVEL fields of the same publish
				// record.
				sendList = getSendList(instanceById, bo_act_coe_publish1, jsonObject);
			}
			
			long countTime = System.currentTimeMillis();
			System.err.println(instanceById.getTitle()+"待发送人员数量====>"+sendList.size()+" 计算用时===>"+(countTime - startTime)+"毫秒");
		 
			// Clears the whole BO_EU_OASEND_LOST table, not only rows of this process, before this
			// run adds its own lost recipients.
			DBSql.update("DELETE FROM BO_EU_OASEND_LOST");
			int count = 0;
			// A candidate is recorded as lost when the account is open and no BO_ACT_DATAID row
			// links it to this process. SendOARead writes those rows when the read service
			// confirms delivery, so the pass lists recipients without a confirmed push.
			for (String user : sendList) {
				count++;
				 boolean closed = SDK.getORGAPI().getUser(user).isClosed();
				 RowMap map = DBSql.getMap(
						 "SELECT ID FROM BO_ACT_DATAID WHERE PROCESSID = ? AND USER_ID = ?", new Object[]{processid, user});
				System.err.println("======遍历第======>"+count);
				 if(closed==false){
					 if(map == null){
						 BO bo = new BO();
						 bo.set("TITLE", instanceById.getTitle());
						 bo.set("USERID", user);
						 String departmentId = SDK.getORGAPI().getUser(user).getDepartmentId();
						 DepartmentModel departmentById = SDK.getORGAPI().getDepartmentById(departmentId);
						 // DEPT holds the cached path name of the user's department rather than
						 // its id.
						 bo.set("DEPT", departmentById.getPathNameOfCache());
						 SDK.getBOAPI().createDataBO("BO_EU_OASEND_LOST", bo, UserContext.fromUID("admin"));
					 }
				 }
			}
			 
			 //获取推送失败、待处理的账号
			 List<RowMap> List1 = DBSql.getMaps(
						 "SELECT NAME FROM BO_EU_READ_COUNT WHERE PROCESSID = ? AND RESULT = '待处理'", new Object[]{instanceById.getId()});
			 // SendOARead records failed pushes for this process as BO_EU_READ_COUNT rows with
			 // RESULT '待处理'. They are counted and logged here.
			 if(List1.size()!=0) {
				 System.err.println(instanceById.getTitle()+"批量推送失败后执行二次推送=======>"+List1.size());
				 
				for (RowMap rowMap : List1) {
					String userIds="";
					try {
						userIds=rowMap.getString("NAME");
						ArrayList<String> userList_28e2 = new ArrayList<>();
						System.err.println(instanceById.getTitle()+"二次推送账号=======>"+userList_28e2);
					} catch (Exception e) {
					}
				}
			 }
		 
			 long endTimes = System.currentTimeMillis();
			 // sendList is passed in full, so the logged SENDNUM counts every computed recipient,
			 // including those just recorded as lost.
			 createReadLog(instanceById,jsonObject,sendList,startTime,endTimes);
			 
			 // The duration is reported in whole minutes by integer division. For example, 150000
			 // ms becomes 150000/1000 = 150 s, then 150/60 = 2 minutes, with the half minute
			 // dropped.
			 System.err.println(instanceById.getTitle()+"推送OA待阅执行完毕====>"+"用时："+(endTimes - startTime)/1000/60+"分钟");
		}
		
	  }catch (Exception e) {
			e.printStackTrace();
		}
    
    }
    
    
    /**
     * Uploads the generated process manual and the model's attachments into knowledge card cardId,
     * then publishes the card. The repository entry is found by EXT4 = cardId, so callers must
     * store the card id there first; a blank cardId or no matching entry makes the method return
     * without doing anything. bo_name names the child table (BO_ACT_COE_PUBLISH_N or
     * BO_ACT_COE_PUBLISH_C), and fileid is the column-and-operator text used to find that table's
     * row by the entry's ID.
     */
    public void  creadteFile(ProcessExecutionContext processExecutionContext,String bo_name,UserContext userContext,String cardId,String fileid) {
	    String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
		String aslp = "aslp://com.evvalio.apps.kms/CreateFile";
		if (StringUtils.isNotEmpty(cardId)) {
			String sql_ext4 = "select * from APP_ACT_COE_PAL_REPOSITORY where EXT4 = ?";
			RowMap map = DBSql.getMap(sql_ext4, new Object[]{cardId});
			if (map == null) {
				return;
			}
			System.out.println("maps======>>>>>>>" + map);

			// 将流程手册及模型附件上传到知识库的知识卡片里
			// bo_name bo的名称
			// fileid 查询条件的字段部分，如 "PUBLISHFILEID = "
			System.out.println("fileid==》》》》" + fileid);
			System.out.println("id==》》》》" + map.getString("ID"));
		
			// Example: with fileid "PUBLISHFILEID = " the statement ends in "where PUBLISHFILEID =
			// ?", with the entry ID bound to the placeholder. fileid must therefore end with a
			// comparison operator.
			RowMap rowMap = DBSql.getMap("SELECT * FROM " + bo_name + " where " + fileid + " ?", new Object[]{map.getString("ID")});

			// The manual step runs only when that row has a TASKID; otherwise control goes
			// straight to the attachments.
			if (rowMap != null && StringUtils.isNotEmpty(rowMap.getString("TASKID"))) {
				com.evvalio.apps.coe.pal.pal.output.dao.OutputTask outputTask = new com.evvalio.apps.coe.pal.pal.output.dao.OutputTask();
				// TASKID identifies an output report task. Its profile id leads to the output app
				// profile, and from there to that app's "output" document-centre profile.
				OutputTaskModel pdel = outputTask.getTaskReportById(rowMap.getString("TASKID"));

				if (pdel != null) {
					System.out.println("，pdel============" + pdel);
					System.out.println("123313123123123==========" + pdel.getProfileId());
					OutputAppProfile profile = OutputAppManager.getProfile(pdel.getProfileId());

					System.out.println("dajadfas======" + profile);

					// AWSException is unchecked, since this method declares no throws clause. It
					// leaves creadteFile at once, so the attachment upload and PublishKnow are
					// skipped as well.
					if (profile == null) {
						throw new AWSException(
								"Not Find OutputAppProfile! profileId=" + pdel.getProfileId());
					}
					
	
					DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile(profile.getAppContext().getId(),
							"output");

					if (dcProfile == null) {
						throw new AWSException("Not Find DCProfile! repositoryName=output");
					}
					
					// The version is read from the repository row of the child table's new-file
					// id: PUBLISHFILEID for the N table and CHANGEDFILEIDNEW for the C table.
					String sql_lever="";
				if(bo_name.equals("BO_ACT_COE_PUBLISH_N")) {
					    sql_lever="SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = '"+rowMap.getString("PUBLISHFILEID")+"'";
				}else if(bo_name.equals("BO_ACT_COE_PUBLISH_C")) {
					 sql_lever="SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = '"+rowMap.getString("CHANGEDFILEIDNEW")+"'";
				}
					
					String lever = DBSql.getString(sql_lever);
					System.out.println("版本号：：：：：：：：：：：："+lever);
					// A one-character version such as "2" becomes "2.0"; other versions go into
					// the file name as read.
					if(lever.length()==5 && lever.substring(4).equals("0")) {
						lever.substring(0,3);
					}else if(lever.length()==1) {
						lever = lever+".0";
					}
					
					
					String filename="";
					if(bo_name.equals("BO_ACT_COE_PUBLISH_N")) {
					     filename = rowMap.getString("PUBLISHFILENAME");
					}else if(bo_name.equals("BO_ACT_COE_PUBLISH_C")) {
						 filename = rowMap.getString("CHANGEDFILENAMENEW");
					}
					// The context points at the report stored under the task id, under the name
					// filename_version.doc. For example, "Manual" with version "2.0" gives
					// "Manual_2.0.doc".
					DCContext dcContext = new  DCContext(userContext, dcProfile, profile.getAppContext().getId(),
							pdel.getWsId(), rowMap.getString("TASKID"),filename+"_"+lever+".doc");

				
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("cardId", cardId);
					params.put("sid", userContext.getSessionId());
					params.put("dc", dcContext);
					AppAPI appAPI = SDK.getAppAPI();
					// CreateFile is invoked in the context of the app that owns this process,
					// acting with the session id of userContext.
					ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
					System.out.println("流程手册的存入=================" + ro);

				}

			}

	
			// Attachments are handled only when the entry's PLMETHODID is not process.framework.
			// The IN subquery matches any non-null method id, so the query returns the entry found
			// by ID or nothing.
			String sql_A="SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY  where ID = ? AND PLMETHODID != 'process.framework'  AND PLMETHODID IN (select distinct PLMETHODID from  APP_ACT_COE_PAL_REPOSITORY)";
		    
		    List<RowMap> rows = DBSql.getMaps(sql_A, new Object[]{map.getString("ID")});
		    for (RowMap bo : rows) {
		    	// One parameter map is built per matching entry, and its "dc" value is overwritten
		    	// for each attachment before that attachment's CreateFile call.
		    	Map<String, Object> paramss = new HashMap<String, Object>();
			    paramss.put("cardId", cardId);
			    paramss.put("sid", userContext.getSessionId());
			    UpfileWeb upfileWeb=new UpfileWeb(userContext);
			    String sql_upfile="select * from APP_ACT_COE_PAL_UPFILE where palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where PLMETHODID != 'process.framework' AND "
			    		+ " ID= ?"
			    		+ ")";
		    	List<RowMap> maps = DBSql.getMaps(sql_upfile, new Object[]{map.getString("ID")});
		        for (RowMap row : maps) {
		        	System.out.println("附件名称>>>>>>"+row.getString("FILENAME"));
		        	
		        	// Files whose name contains ".xml" anywhere are not uploaded.
		        	if(!row.getString("FILENAME").contains(".xml")) {
					UpfileModel upfileModel=new UpfileModel();
					upfileModel.setType(row.getString("FILETYPE"));
					upfileModel.setFileName(row.getString("FILENAME"));
					upfileModel.setPl_uuid(row.getString("PALREPOSITORYID"));
					upfileModel.setShape_uuid(row.getString("SHAPEID"));
					DCContext dcContexts = upfileWeb.getDCContext(upfileModel);
					paramss.put("dc", dcContexts);
					AppAPI appAPIs = SDK.getAppAPI();
					ResponseObject ros = appAPIs.callASLP(appAPIs.getAppContext(sourceAppId), aslp, paramss);
					System.out.println("流程模型附件的生成=============" + ros);
		        	}
				}
		    
			}
			// Publishing errors are printed and not rethrown, so a failed publish does not undo
			// the uploads made above.
			try {
				PublishKnow(processExecutionContext,userContext,cardId);
			} catch (Exception e) {
				e.printStackTrace();
			}}}
   
  /**
   * Publishes knowledge card id under dimensions taken from the EXT4 card ids of the parents of
   * every entry whose EXT4 is id. Both arrays come from splitting comma-joined text. With no
   * parent rows, ids stays empty and split yields one empty string. A parent with a null EXT4 adds
   * the text "null". In both cases the dimension array is still non-empty at the check below.
   */
  public void PublishKnow(ProcessExecutionContext processExecutionContext,UserContext userContext,String id) {
	  // 将知识发布到知识库
	String sql = "select EXT4 from APP_ACT_COE_PAL_REPOSITORY where id in (select PLPARENTID from APP_ACT_COE_PAL_REPOSITORY where EXT4 = ?)";
	List<RowMap> maps = DBSql.getMaps(sql, new Object[]{id});
	String ids="";
	for(RowMap rowmap : maps){
		ids+=rowmap.getString("EXT4")+",";
	}

	// String.split drops trailing empty parts, so "A,B," becomes ["A", "B"].
	String[] deptSplit_id = ids.split(",");
	JSONArray jsonArray = new JSONArray();
	for (String id_names : deptSplit_id) {
		jsonArray.add(id_names);
	}
	
	// Appending a comma and splitting turns the single id into a one-element array; for example,
	// "K1" becomes ["K1"].
	id += ",";
	String[] deptSplit_das = id.split(",");
	JSONArray jsonArray_das = new JSONArray();
	for (String das : deptSplit_das) {
		jsonArray_das.add(das);
	}

	// 如果都不为空,将知识卡片进行发布
	if (!jsonArray_das.isEmpty() && !jsonArray.isEmpty()) {
		String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
		String aslp = "aslp://com.evvalio.apps.kms/PublishKnwl";
		Map<String, Object> params = new HashMap<String, Object>();
		// Both arrays are sent as JSON text, unlike AddKnwlAC, which passes its array object as
		// is.
		params.put("dimensionIDArray", jsonArray.toString());
		params.put("knwlIDArray", jsonArray_das.toString());
		params.put("sid", userContext.getSessionId());
		AppAPI appAPI = SDK.getAppAPI();
		ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
		System.out.println("知识发布============" + ro);

	}
	  
	  
  }
  
 
  
    /**
     * Withdraws publication of knowledge card knwlId under session sid and returns the response's
     * ok flag. The call goes through the app that owns this process.
     */
    public boolean CancelPublishKnwl(ProcessExecutionContext processExecutionContext,String sid,String knwlId) {
    	String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
  		String aslp = "aslp://com.evvalio.apps.kms/CancelPublishKnwl";
  		Map<String, Object> params = new HashMap<String, Object>();
  		params.put("sid", sid);
  		params.put("knwlId", knwlId);
  		AppAPI appAPI = SDK.getAppAPI();
  		ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
  		System.out.println("取消发布的ro=====>>>>" + ro);
  		return ro.isOk();
    }

  
  /**
   * Forwards the file details unchanged to the docview app's PushFileToXpage service and returns
   * whether that call reported success. No values are checked here.
   */
  public boolean execute(ProcessExecutionContext processExecutionContext,String fileCreateName,String fileName,String fileurl,String readingScope_org,String isFullCompany,String fileCreateDate,String relationProcessinstId,String readingScope_post,String readingScope_level,String fileid) {

  	String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
		String aslp = "aslp://com.jalmevik.user.apps.docview/PushFileToXpage";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("fileCreateName", fileCreateName);
		params.put("fileName", fileName);
		params.put("readingScope_org", readingScope_org);
		params.put("isFullCompany", isFullCompany);
		params.put("fileurl", fileurl);
		params.put("fileCreateDate", fileCreateDate);
		params.put("relationProcessinstId", relationProcessinstId);
		params.put("readingScope_post", readingScope_post);
		params.put("readingScope_level", readingScope_level);
		params.put("fileid", fileid);
		AppAPI appAPI = SDK.getAppAPI();
		ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
		System.out.println("ros++++++++=====待阅》》》》》》》》》》" + ro);
		return  ro.isOk();
    }
    
    
  /**
   * Grants access to knowledge card knwlId. jsonArray holds objects with assignmentType
   * ("department" or "user" in the callers below) and assignmentId, and it is sent as the array
   * object itself.
   */
  public boolean AddKnwlAC(ProcessExecutionContext processExecutionContext,JSONArray jsonArray, String sid, String knwlId) {
      String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
      String aslp = "aslp://com.evvalio.apps.kms/AddKnwlAC";
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("acList", jsonArray);
      params.put("sid", sid);
      params.put("knwlId", knwlId);
      AppAPI appAPI = SDK.getAppAPI();
      ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
      return ro.isOk();
  }
    
    /**
     * Calls the reportform app's AttrSynAslp service with workspace wsId and the collected file
     * ids, and returns the call's ok flag.
     */
    public boolean AttrSynAslp(ProcessExecutionContext processExecutionContext,String wsId,JSONArray fileId) {
    	 System.out.println("");
    	    	   String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
  		String aslp = "aslp://com.jalmevik.user.apps.yili.reportform/AttrSynAslp";
  		Map<String, Object> params = new HashMap<String, Object>();
  		params.put("wsId", wsId);
  		params.put("fileId", fileId);
  		AppAPI appAPI = SDK.getAppAPI();
  		ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
  		System.out.println("同步数据看板底表结果>>>>>>>>>>>>>"+ ro);
  		return ro.isOk();
    }

    /**
     * Pushes one read notice for the comma-separated userIds to the service named by the readurl
     * property. It then records the outcome. On status "false" it stores a pending failure row.
     * Otherwise it stores one BO_ACT_DATAID row per returned user. type is copied into every row,
     * and the value "单个账号推送" additionally marks earlier failures as resent.
     */
    public void SendOARead(JSONObject jsonObject,ProcessInstance processInstance,String userIds,String type) throws DocumentException{
    	String processInstId = processInstance.getId();
    	// Null or empty userIds sends nothing and writes no rows.
    	if(!"".equals(userIds)&&!UtilString.isEmpty(userIds)){
		// userList is written into the caller's jsonObject, so it stays set after the call and is
		// replaced by the next call.
		jsonObject.put("userList", userIds); //接收人，多个以逗号分隔
		// The JSON text sits inside a CDATA section of in0, so its quotes and braces need no XML
		// escaping.
		String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"webservices.example\">\n" +
				"   <soapenv:Header/>" +
				"   <soapenv:Body>" +
				"      <web:service>" +
				"         <web:in0><![CDATA["+jsonObject+"]]>" +
				"         </web:in0>"+
				"      </web:service>"+
				"   </soapenv:Body>"+
				"</soapenv:Envelope>";
		String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "readurl");

		String postSoap = UtilUrl.doPostSoap(readurl, xmlStr,"");
		
		SAXReader saxReader = new SAXReader();
		try {
			// With this feature set, a reply containing a DOCTYPE declaration is rejected while
			// parsing.
			saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException e) {
			// The SAXException is wrapped so the method only has to declare DocumentException.
			throw new DocumentException(e);
		}
		Document document = saxReader.read(new StringReader(postSoap));
		Element rootElement = document.getRootElement();
		// The reply must contain Body/serviceResponse/out. If an element is missing, dom4j returns
		// null and the next call throws before any row is written.
		Element result = rootElement.element("Body").element("serviceResponse").element("out");
		String resultString = result.getData().toString();
		// out holds JSON with status and data. Only the exact text "false" counts as failure, so
		// any other or missing status takes the success path.
		JSONObject jsonObject1 = JSON.parseObject(resultString);
		String datas = jsonObject1.getString("data");
		String status = jsonObject1.getString("status");
		if ("false".equals(status)) {
			System.out.println(processInstance.getTitle()+"待阅推送失败：" + userIds);
			try {
				// Each failed call stores one BO_EU_READ_COUNT row holding the whole userIds text
				// in NAME, with RESULT '待处理'. execute later reads these rows by process id. Any
				// error while writing the row is ignored.
				BO bo = new BO();
				bo.set("TITLE", processInstance.getTitle());
				bo.set("NAME", userIds);
				bo.set("TYPE", type);
				bo.set("RESULT", "待处理");
				bo.set("PROCESSID", processInstId);
				// The user lookup uses the whole userIds text, and DEPNAME stays empty when it
				// returns null.
				UserModel failedUser = SDK.getORGAPI().getUser(userIds);
				bo.set("DEPNAME",
						failedUser == null ? "" : failedUser.getDepartmentId());
				SDK.getBOAPI().create("BO_EU_READ_COUNT", bo, processInstance.getId(), processInstance.getCreateUser());
			} catch (Exception e) {
			}
		} else {
			// data is an array of {user, dataid} objects. Each element becomes a BO_ACT_DATAID row
			// marked 未读. execute checks these rows to tell delivered recipients from lost ones.
			JSONArray resultArray = JSONObject.parseArray(datas);
			for (int j = 0; j < resultArray.size(); j++) {
				JSONObject jsonObject2 = resultArray.getJSONObject(j);
				String user = jsonObject2.get("user").toString();
				String dataid = jsonObject2.get("dataid").toString();
				BO bo = new BO();
				bo.set("TITLE", processInstance.getTitle());
				bo.set("PROCESSID", processInstance.getId());
				bo.set("USER_ID", user);
				bo.set("USERDEP", SDK.getORGAPI().getUser(user).getDepartmentId());
				bo.set("DATAID", dataid);
				bo.set("RESULT", status);
				bo.set("SENDTYPE", "1");
				bo.set("READSTATE", "未读");
				bo.set("TYPE", type);
				SDK.getBOAPI().create("BO_ACT_DATAID", bo, processInstance.getId(), processInstance.getCreateUser());
			}
			// For a single-account resend, the matching failure rows of this process are marked
			// '已重新推送'. They are matched by the same userIds text that the failure row stored in
			// NAME.
			if("单个账号推送".equals(type)){
				DBSql.update("UPDATE BO_EU_READ_COUNT SET RESULT = '已重新推送' WHERE PROCESSID = ? "
						+ "AND NAME = ?", new Object[]{processInstId, userIds});
			}
		}
    	}
    }
	/**
	 * Sends jsonArray as the infos field to the EHSQUrl endpoint and returns the raw response text
	 * without checking it. The token proves the sender: it is the system name and a timestamp,
	 * AES-encrypted with the key from the AES property.
	 */
	public String  SendEHSQFile(JSONArray jsonArray) throws Exception {
		   System.out.println("===jsonArray==="+jsonArray);
		   AesUtil aesUtil = new AesUtil();
		   String system = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "system");
		   String AES = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "AES");
		   String EHSQUrl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "EHSQUrl");
		   SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		   String date = sdf.format(new Date());
		   // Removing dashes, the space and colons turns yyyy-MM-dd HH:mm:ss into a 14-digit
		   // yyyyMMddHHmmss stamp.
		   String  s1 = date.replaceAll("-","").replaceAll(" ","").replaceAll(":","");
		   System.out.println("时间>>>>>>>>>>>>"+s1);
		   // The plain token text is system + "##" + stamp. It is encrypted before sending, so the
		   // endpoint can recover both parts with the shared key.
		   String data = system+"##"+s1;
		   String encrypt = aesUtil.encrypt(data,AES);
		   JSONObject jsonObject = new JSONObject(new LinkedHashMap());
	       jsonObject.put("system",system);
	       jsonObject.put("token",encrypt);
	       jsonObject.put("infos",jsonArray);
	       HttpUtil httpUtil = new HttpUtil();
	       System.out.println("jsonobject>>>>>>>>>>>>>>>>>>>"+jsonArray);
	       
	       String s = httpUtil.sendPost(jsonObject,EHSQUrl);
	       System.out.println("发送到EHSQ是否是正确的>>>>>>>>>"+s);
	       return s;
	   }
    /**
     * Builds the recipient list from the org, post and level fields of the publish record. Each
     * part is a comma-separated list of ids or codes. sendOrg yields users of the listed
     * departments, sendLevel keeps only list members whose EXT2 matches, sendLevel2 returns every
     * open user with a matching EXT2, and sendPost appends open users with a matching POSITION_NO.
     */
    public ArrayList<String> getSendList(ProcessInstance instanceById, BO bo_act_coe_publish1,JSONObject jsonObject) {
   		String sendType = bo_act_coe_publish1.getString("SEND_SCOP");
   		String org = bo_act_coe_publish1.getString("SEND_SCOPE_ORG");
   		String post = bo_act_coe_publish1.getString("SEND_SCOPE_POST");
   		String level = bo_act_coe_publish1.getString("SEND_SCOPE_LEVEL");
   		ArrayList<String> userList = new ArrayList<>();
   		
   		//发布范围为全公司的方式
		if("1".equals(sendType)){
			userList = sendOrg(org,userList,instanceById,bo_act_coe_publish1,jsonObject,sendType);
		}else{
			//发布部门+岗位+职级的时候
			if(UtilString.isNotEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isNotEmpty(level)){
	 			ArrayList<String> sendOrgList = sendOrg(org,userList,instanceById,bo_act_coe_publish1,jsonObject,sendType);
	 			ArrayList<String> sendLevel = sendLevel(level,sendOrgList,instanceById,bo_act_coe_publish1,jsonObject);
				userList = sendPost(post,sendLevel,instanceById,bo_act_coe_publish1,jsonObject);
	       }
			//发布部门+岗位的时候
	 		if(UtilString.isNotEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isEmpty(level)){
	 			ArrayList<String> sendOrgList = sendOrg(org,userList,instanceById,bo_act_coe_publish1,jsonObject,sendType);
				userList = sendPost(post,sendOrgList,instanceById,bo_act_coe_publish1,jsonObject);
	 		}
	 		//发布部门+职级的时候
	 		if(UtilString.isNotEmpty(org) && UtilString.isEmpty(post) && UtilString.isNotEmpty(level)){
	 			ArrayList<String> sendOrgList = sendOrg(org,userList,instanceById,bo_act_coe_publish1,jsonObject,sendType);
	 			userList = sendLevel(level,sendOrgList,instanceById,bo_act_coe_publish1,jsonObject);
	 		}
	       //发布岗位+职级的时候
	 		if(UtilString.isEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isNotEmpty(level)){
	 			// Without an org, the level step uses sendLevel2, which has no list to filter
	 			// against and returns every open user of those levels.
	 			ArrayList<String> sendLevel2 = sendLevel2(level,userList,instanceById,bo_act_coe_publish1,jsonObject);
	 			userList = sendPost(post,sendLevel2,instanceById,bo_act_coe_publish1,jsonObject);
			}
	       //单独发送部门的情况
	 		if(UtilString.isNotEmpty(org) && UtilString.isEmpty(post) && UtilString.isEmpty(level)){
	 			userList = sendOrg(org,userList,instanceById,bo_act_coe_publish1,jsonObject,sendType);
	 		}
	 		//单独发送岗位的情况
	 		if(UtilString.isEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isEmpty(level)){
	 			userList = sendPost(post,userList,instanceById,bo_act_coe_publish1,jsonObject);
	 		}
	 		//单独发送职级的情况
	 		if (UtilString.isEmpty(org) && UtilString.isEmpty(post) && UtilString.isNotEmpty(level)) {
	 			userList = sendLevel2(level,userList,instanceById,bo_act_coe_publish1,jsonObject);
			}
		}
		return userList;
	}


	/**
	 * Returns getUser's new list when org1 is non-empty or the type is "1". Otherwise it returns
	 * userList untouched.
	 */
	public ArrayList<String> sendOrg(String org1, ArrayList<String> userList,ProcessInstance instanceById,BO bo_act_coe_publish1,JSONObject jsonObject, String sendType){
		String processid = instanceById.getId();
		if(StringUtils.isNotEmpty(org1) || "1".equals(sendType)){
 				long startTime1 = System.currentTimeMillis();
 				userList = getUser(jsonObject,org1,sendType,processid);
 				long countTIme1 = System.currentTimeMillis();
         }
		return  userList;
	}
	/**
	 * Appends, in place, every open user whose POSITION_NO is among the comma-separated post codes
	 * and who is not yet in userList. The same list is returned, so callers see the additions
	 * either way. Rows with null userno are skipped.
	 */
	public ArrayList<String> sendPost(String post, ArrayList<String> userList,ProcessInstance instanceById,BO bo_act_coe_publish1,JSONObject jsonObject){
		String processid = instanceById.getId();
		 if (StringUtils.isNotEmpty(post)) {
				String[] posts = post.split(",");
				 String postss = "";
		           // One placeholder is built per code, for example "P1,P2,P3" gives "?,?,?". The
		           // codes array is bound as the parameters in that order.
		           if(posts.length == 1){
		       	        postss = "?";
		           }else {
		       	        postss = StringUtils.join(Collections.nCopies(posts.length, "?"), ",");
		           }
		       String sql = "select * from ORGUSER where POSITION_NO in ("+postss+") and userno is not null";
		       List<RowMap> maps1 = DBSql.getMaps(sql,
		        	(Object[]) posts);
		        for (RowMap rowMap : maps1) {
					String userId = rowMap.getString("USERID");
					boolean in = userList.contains(userId);
					if(in == false){
						boolean closed = SDK.getORGAPI().getUser(userId).isClosed();//过滤离职账号
	                   if(closed == false){
	            			userList.add(userId);
	            		}
	            	}
		  	    }
		  }
		return userList;
	}
	/**
	 * Returns a new list holding users whose EXT2 matches one of the levels, who are already in
	 * userList and whose account is open. An empty level returns an empty list, not the input.
	 */
	public ArrayList<String> sendLevel(String level, ArrayList<String> userList,ProcessInstance instanceById,BO bo_act_coe_publish1,JSONObject jsonObject){
		String processid = instanceById.getId();
 		ArrayList<String> userList_level = new ArrayList<>();
 		if (StringUtils.isNotEmpty(level)) {
			String[] ranks = level.split(",");
			String rankss = "";
           if(ranks.length == 1){
        	   rankss = "?";
           }else {
        	   rankss = StringUtils.join(Collections.nCopies(ranks.length, "?"), ",");
           }
           String sql2 = "select * from ORGUSER where EXT2 in ("+rankss+") and userno is not null";
  		   List<RowMap> maps2 = DBSql.getMaps(sql2,
  		       		(Object[]) ranks);
  		for (RowMap rowMap : maps2) {
				String userId = rowMap.getString("USERID");
				boolean in = userList.contains(userId);
				if(in == true){
					boolean closed = SDK.getORGAPI().getUser(userId).isClosed();//过滤离职账号
                	 if(closed == false){
                		 userList_level.add(userId);
	               }
	           }
		  }
		}
		return  userList_level;
	}
	/**
	 * Like sendLevel but without the membership test. It returns every open user whose EXT2
	 * matches a level, and an empty list for an empty level.
	 */
	public ArrayList<String> sendLevel2(String level, ArrayList<String> userList,ProcessInstance instanceById,BO bo_act_coe_publish1,JSONObject jsonObject){
		String processid = instanceById.getId();
 		ArrayList<String> userList_level = new ArrayList<>();
 		if (StringUtils.isNotEmpty(level)) {
			String[] ranks = level.split(",");
			String rankss = "";
          if(ranks.length == 1){
       	   rankss = "?";
          }else {
       	   rankss = StringUtils.join(Collections.nCopies(ranks.length, "?"), ",");
          }
          String sql2 = "select * from ORGUSER where EXT2 in ("+rankss+") and userno is not null";
 		   List<RowMap> maps2 = DBSql.getMaps(sql2,
 		       		(Object[]) ranks);
	   for (RowMap rowMap : maps2) {
				String userId = rowMap.getString("USERID");
              	boolean closed = SDK.getORGAPI().getUser(userId).isClosed();//过滤离职账号
             	 if(closed == false){
             		 userList_level.add(userId);
	               }
	  }
		}
		return  userList_level;
	}

	//部门推送获取用户
	public ArrayList<String> getUser(JSONObject jsonObject, String depIds, String sendType, String processid) {
		// Collects open user ids from department trees into arr, which the recursive helpers
		// share. Each uid appears once, in the order first met, and the fixed account 99999999 is
		// never added.
		ArrayList<String> arr = new ArrayList<>();
		ArrayList<String> arr_test = new ArrayList<>();
        // With type "1", depIds is ignored. Every open department of the fixed company id is
        // expanded, except the three fixed department ids.
        if("1".equals(sendType)){
     		List<DepartmentModel> departmentsByCompanyId = SDK.getORGAPI().getDepartmentsByCompanyId(1
    				,"8911e732-b42a-4556-853f-ad32761bcbee");
     		for (DepartmentModel departmentModel : departmentsByCompanyId) {//全公司发送时排除指定的三个部门
     			String id = departmentModel.getId();
     			if(departmentModel.isClosed()==false && !"5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe".equals(id)
     					&& !"e79281b1-2f81-4895-b30e-9f96e9ad0e2c".equals(id) 
     					&& !"65048aee-157f-49f2-a2dc-5903dd26f519".equals(id)  ){
     				getUserList(jsonObject,arr_test,arr,id,processid);
                }
     		}

        }else {
        	if (UtilString.isNotEmpty(depIds)) {
                // Each comma-separated id is expanded with its open sub-departments. An empty
                // depIds returns an empty list.
                String[] split = depIds.split(",");
                for (String depId : split) {
                	//递归获取子机构的用户和子部门
                	getUserList(jsonObject,arr_test,arr,depId,processid);
                	
                }

            }
        }
        return arr;
    }


	/**
	 * Adds the department's open users to arr, skipping duplicates and 99999999. It then recurses
	 * into sub-departments when the cached flag says any exist.
	 */
	public void getUserList(JSONObject jsonObject,ArrayList<String> arr_test,ArrayList<String> arr,String departmentId,String processid) {

		 List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(departmentId);
			    
			        	for (UserModel userModel : userModelList) {//收集部门下未停用的员工
			        		if(userModel.isClosed() == false){
				            String uid = userModel.getUID();
				            if(!arr.contains(uid) && !"99999999".equals(uid)){
				            	arr.add(uid);
				            }
			        		}

			        	}	
			            DepartmentModel departmentById = SDK.getORGAPI().getDepartmentById(departmentId);
			            //如果子机构下存在子部门
			            if(departmentById.isExistSubModelOfCache() == true){
			            	getSubDepartments(jsonObject,arr_test,arr,departmentById,processid);
			            }
	}
	
	//递归方式获取子部门下的人员
	public void getSubDepartments(JSONObject jsonObject,ArrayList<String> arr_test,ArrayList<String> arr,DepartmentModel departmentById,String processid) {
		// Walks the open sub-departments of departmentById depth-first, adding their open users. A
		// closed department is skipped together with all its descendants, since recursion happens
		// only below open ones.
		if(departmentById.isClosed() == false){
		  List<DepartmentModel> subDepartments = SDK.getORGAPI().getSubDepartments(departmentById.getId());
		    for (DepartmentModel departmentModel : subDepartments) {
		    	if(departmentModel.isClosed() == false){
		    		String id = departmentModel.getId();
		    		
		    		List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(id);
		    		for (UserModel userModel : userModelList) {//收集部门下未停用的员工
		        		if(userModel.isClosed() == false){
			            String uid = userModel.getUID();
			            if(!arr.contains(uid) && !"99999999".equals(uid)){
			            	arr.add(uid);
			            }
		        		}

		        	}	
		    		// The existence check asks the org API directly, so recursion stops at
		    		// departments without children.
		    		if(SDK.getORGAPI().isExistSubDepartment(id) == true){
		    			departmentById = SDK.getORGAPI().getDepartmentById(id);
		    			getSubDepartments(jsonObject,arr_test,arr,departmentById,processid);
		    		}
		    	}
		    }
		}
	}
	/**
	 * Writes a publish summary for the process creator and starts a new receipt process owned by
	 * admin to carry it. arr is the computed recipient list, and its size becomes SENDNUM.
	 */
	public  void createReadLog(ProcessInstance instanceById, JSONObject jsonObject,
     ArrayList<String> arr,long startTime,long endTimes) {
		BO bo_Read_log = new BO();
		String createUser = instanceById.getCreateUser();
		UserContext fromUID = UserContext.fromUID(createUser);
		bo_Read_log.set("USREID", createUser);
		bo_Read_log.set("DEPID", fromUID.getDepartmentModel().getId());
		bo_Read_log.set("BUNAME", fromUID.getUserModel().getExt4());
    	bo_Read_log.set("TITLE", jsonObject.get("title"));
    	bo_Read_log.set("PROCESSID", instanceById.getId());
    	bo_Read_log.set("SENDNUM", arr.size());
    	// The publish record is looked up again, so a record missing at this point makes the
    	// getString call throw.
    	BO bo_act_coe_publishs = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", instanceById.getId()).addQuery("OPTIONTYPE IS NOT NULL", null).detail();
    	String send_scop = bo_act_coe_publishs.getString("SEND_SCOP");
    	bo_Read_log.set("SEND_SCOP", send_scop);
    	String SEND_SCOPE_ORG = bo_act_coe_publishs.getString("SEND_SCOPE_ORG");
    	// The scope counts are the number of comma-separated entries, for example "d1,d2,d3" gives
    	// 3. An empty field leaves its count unset.
    	if(UtilString.isNotEmpty(SEND_SCOPE_ORG)){
    		String[] resulr = SEND_SCOPE_ORG.split(",");
        	bo_Read_log.set("SEND_SCOPE_ORGNUM", resulr.length);
    	}
    	String SEND_SCOPE_POST = bo_act_coe_publishs.getString("SEND_SCOPE_POST");
    	if(UtilString.isNotEmpty(SEND_SCOPE_POST)){
    		String[] resulr = SEND_SCOPE_POST.split(",");
    	bo_Read_log.set("SEND_SCOPE_POST_NUM", resulr.length);
    	}
    	String SEND_SCOPE_LEVEL = bo_act_coe_publishs.getString("SEND_SCOPE_LEVEL");
    	if(UtilString.isNotEmpty(SEND_SCOPE_LEVEL)){
    		String[] resulr = SEND_SCOPE_LEVEL.split(",");
    		bo_Read_log.set("SEND_SCOPE_LEVEL_NUM", resulr.length);
    	}
        bo_Read_log.set("STARTTIMES", startTime);
        bo_Read_log.set("ENDTIMES", endTimes);
        // The duration is stored as whole minutes in text, for example 150000 ms gives "2分钟".
        bo_Read_log.set("TIMECOUNT", (endTimes - startTime)/1000/60+"分钟");
        
        //发起一个流程告诉发布人成功了
        ProcessInstance processInst = SDK.getProcessAPI()
      		  .createProcessInstance("obj_b4700f89a7a144c086d047de0cfe9531", "admin", jsonObject.get("title")+"成功发布回执单");
        SDK.getBOAPI().create("BO_EU_PAL_PULBISH_SUCCESS", bo_Read_log, processInst, UserContext.fromUID("admin"));
  	    TaskInstance taskInst = SDK.getProcessAPI().start(processInst).fetchActiveTasks().get(0);

    }
	
	/**
	 * Handles one new-file publish row. The file id is added to filed for the caller. If the
	 * repository entry has no knowledge card yet, one is created, given access rights, stored in
	 * EXT4 and filled through creadteFile. uid is the comma-separated user list used when access
	 * goes to individual users.
	 */
	public void createKmsByNew(BO bo,String wsId,JSONArray filed,ProcessExecutionContext processExecutionContext,BO bo_act_coe_publish,String uid) {
		
		OutputTaskModel model = new OutputTask().getTaskReportById(bo.getString("TASKID"));
		wsId = model.getWsId();
		String publishfileid = bo.getString("PUBLISHFILEID");//获取新增知识的发布文件id
		// 添加同步数据看板知识id
		filed.add(publishfileid);
		//判断该文件在资产库中是否已有知识id，没有则新建一条知识
		String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
		RowMap map = DBSql.getMap(sql_n, new Object[]{publishfileid});
		// A card is created only when EXT4 is empty. An entry that already has a card is left as
		// it is, and nothing is uploaded.
		if(StringUtils.isEmpty(map.getString("EXT4"))){
		//在知识库中新建知识
		  String aslps_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
		  Map<String, Object> params_create = new HashMap<String, Object>();
		   params_create.put("securityLevel",0);
		   String level="";
		   // Versions containing ".00" lose every zero after the dot, and a part left empty
		   // becomes "0"; for example "3.00" splits into "3" and "00", giving "3.0". Other
		   // versions such as "2.1" are kept.
		   if(map.getString("PLVER").contains(".00")) {
			   String[] plvers = map.getString("PLVER").split("\\.");
			   plvers[1] = plvers[1].replaceAll("0","");
			   if (plvers[1].isEmpty()) plvers[1] = "0";
			    level = plvers[0]+"."+plvers[1];
		   }else {
			   level = map.getString("PLVER");
		   }
		   params_create.put("knwlName", map.getString("PLNAME")+"V"+level);
		   params_create.put("isComment",true);
		   params_create.put("isRate", true);
		   params_create.put("validDate", "2099-12-31");
		   params_create.put("onlineLevel", 1);
		   params_create.put("createUser","admin");
		   params_create.put("cardContext","");
		   params_create.put("sid",processExecutionContext.getUserContext().getSessionId());
		   AppAPI appAPI_create = SDK.getAppAPI();
		   ResponseObject ro_create = appAPI_create.callASLP(appAPI_create.getAppContext(processExecutionContext.getProcessInstance().getAppId()), aslps_create, params_create);
		   System.out.println("ro_create================" + ro_create);
		   // The new card id is read from the response data, which is cast to LinkedHashMap.
		   String cardId = ((LinkedHashMap) ro_create.getData()).get("cardId").toString();
		   JSONArray jsonArray1 = new JSONArray();
		   // Scope "0" with only departments set grants each listed department. Scope "0" with
		   // post or level set grants each user in uid instead. Any other scope grants every
		   // department in ORGDEPARTMENT.
		   if(bo_act_coe_publish.getString("SEND_SCOP").equals("0")){
			   String departId = bo_act_coe_publish.getString("SEND_SCOPE_ORG");
		   if(StringUtils.isNotEmpty(departId)  && StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_LEVEL")) 
				   && StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_POST"))) {
			   String[] strs = departId.split(",");
			   
				   for (String departmentid : strs) {
			                JSONObject jsonObjecta = new JSONObject();
			                jsonObjecta.put("assignmentType", "department");
			                jsonObjecta.put("assignmentId", departmentid);
			                jsonArray1.add(jsonObjecta);
				   }
		   }else {
			   String[] split = uid.split(",");
			   List<String> list= new ArrayList<>(Arrays.asList(split));
			   // Passing the ids through a HashSet removes duplicates but loses their order.
			   HashSet h = new HashSet(list);
				list.clear();
				list.addAll(h);
				
				   for (String user_id : list) {
		                JSONObject jsonObjecta = new JSONObject();
		                jsonObjecta.put("assignmentType", "user");
		                jsonObjecta.put("assignmentId", user_id);
		                jsonArray1.add(jsonObjecta);
				   }
		   }
		   }else {
			  List<RowMap> select_id_from_orgdepartment = DBSql.getMaps("select ID from ORGDEPARTMENT",new Object[0]);
			 
				    		   for (RowMap depaid:select_id_from_orgdepartment) {
				    			   String id = depaid.getString("ID");
				    			   JSONObject jsonObjecta = new JSONObject();
			                jsonObjecta.put("assignmentType", "department");
			                jsonObjecta.put("assignmentId", id);
			                jsonArray1.add(jsonObjecta);
				    		 
				    	   }
			   
		   }
		   
		   AddKnwlAC(processExecutionContext, jsonArray1, processExecutionContext.getUserContext().getSessionId(), cardId);
		   
		  
		   
		   // EXT4 is written only when the entry matches the fixed category, method, name and
		   // parent filters. If the update affects 0 rows, creadteFile finds no entry with this
		   // card id and returns without uploading or publishing. The update must come before
		   // creadteFile, which looks the entry up by EXT4.
		   String update_sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = ? WHERE "
				   + " PLCATEGORY  = 'process'and PLMETHODID !='process.framework' "
				   + "                and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试'"
				   + "                ,'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试')"
				   + "                 and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e',"
				   + "                'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09',"
				   + "                '36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5',"
				   + "                '98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093',"
				   + "                '79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c',"
				   + "                '42c09260-c1d3-44b7-ac3d-f8280e04c294') and ID = ?";
		   int update = DBSql.update(update_sql, new Object[]{cardId, publishfileid});
		   System.out.println("更新id为：" + publishfileid + "版本为：的知识对应的资产库的EXT4的影响行数为" + update);

				// "PUBLISHFILEID = " matches the new-file column of the N table.
				creadteFile(processExecutionContext, "BO_ACT_COE_PUBLISH_N",
						processExecutionContext.getUserContext(),cardId,"PUBLISHFILEID = ");
	   }	
		
	}
	
	
	
	/**
	 * Handles one changed-file publish row. It gives the new version a fresh knowledge card, then
	 * withdraws and clears the card of the old version. Steps run in the same order as
	 * createKmsByNew, and filed collects the new file id.
	 */
	public void CreateKmsByupdate(BO bo,String wsId,JSONArray filed,ProcessExecutionContext processExecutionContext,BO bo_act_coe_publish,String uid) {
		
		OutputTaskModel model = new OutputTask().getTaskReportById(bo.getString("TASKID"));
		wsId = model.getWsId();
		String publishfileid = bo.getString("CHANGEDFILEIDNEW");//获取更新知识的发布文件id
		//添加同步数据看板知识id
		filed.add(publishfileid);
		
		//先清空新文件在资产库中的知识id
		DBSql.update("update APP_ACT_COE_PAL_REPOSITORY set EXT4 = '' where id = ?", new Object[]{publishfileid});
		String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
		RowMap map = DBSql.getMap(sql_n, new Object[]{publishfileid});
		if(StringUtils.isEmpty(map.getString("EXT4"))){
		//在知识库中新建知识
		  String aslps_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
		  Map<String, Object> params_create = new HashMap<String, Object>();
		   params_create.put("securityLevel",0);
		   String level="";
		   if(map!=null) {
		   if(map.getString("PLVER").contains(".00")) {
			   String[] plvers = map.getString("PLVER").split("\\.");
			   plvers[1] = plvers[1].replaceAll("0","");
			   if (plvers[1].isEmpty()) plvers[1] = "0";
			    level = plvers[0]+"."+plvers[1];
		   }else {
			   level = map.getString("PLVER");
		   }}
		   params_create.put("knwlName", map.getString("PLNAME")+"V"+level);
		   params_create.put("isComment",true);
		   params_create.put("isRate", true);
		   params_create.put("validDate", "2099-12-31");
		   params_create.put("onlineLevel", 1);
		   params_create.put("createUser","admin");
		   params_create.put("cardContext","");
		   params_create.put("sid",processExecutionContext.getUserContext().getSessionId());
		   AppAPI appAPI_create = SDK.getAppAPI();
		   ResponseObject ro_create = appAPI_create.callASLP(appAPI_create.getAppContext(processExecutionContext.getProcessInstance().getAppId()), aslps_create, params_create);
		   System.out.println("ro_create================" + ro_create);
		   String cardId = ((LinkedHashMap) ro_create.getData()).get("cardId").toString();
		   JSONArray jsonArray1 = new JSONArray();
		   if(bo_act_coe_publish.getString("SEND_SCOP").equals("0")){
			   String departId = bo_act_coe_publish.getString("SEND_SCOPE_ORG");
		   if(StringUtils.isNotEmpty(departId)  && StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_LEVEL")) 
				   && StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_POST"))) {
			   String[] strs = departId.split(",");
			   
				   for (String departmentid : strs) {
			                JSONObject jsonObjecta = new JSONObject();
			                jsonObjecta.put("assignmentType", "department");
			                jsonObjecta.put("assignmentId", departmentid);
			                jsonArray1.add(jsonObjecta);
				   }
		   }else {
			   String[] split = uid.split(",");
			   List<String> list= new ArrayList<>(Arrays.asList(split));
			   HashSet h = new HashSet(list);
				list.clear();
				list.addAll(h);
				
				   for (String user_id : list) {
		                JSONObject jsonObjecta = new JSONObject();
		                jsonObjecta.put("assignmentType", "user");
		                jsonObjecta.put("assignmentId", user_id);
		                jsonArray1.add(jsonObjecta);
				   }
		   }
		   }else {
			  List<RowMap> select_id_from_orgdepartment = DBSql.getMaps("select ID from ORGDEPARTMENT",new Object[0]);
			 
				    		   for (RowMap depaid:select_id_from_orgdepartment) {
				    			   String id = depaid.getString("ID");
				    			   JSONObject jsonObjecta = new JSONObject();
			                jsonObjecta.put("assignmentType", "department");
			                jsonObjecta.put("assignmentId", id);
			                jsonArray1.add(jsonObjecta);
				    		 
				    	   }
			   
		   }
		   AddKnwlAC(processExecutionContext, jsonArray1, processExecutionContext.getUserContext().getSessionId(), cardId);
		   String update_sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = ? WHERE "
				   + " PLCATEGORY  = 'process'and PLMETHODID !='process.framework' "
				   + "                and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试'"
				   + "                ,'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试')"
				   + "                 and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e',"
				   + "                'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09',"
				   + "                '36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5',"
				   + "                '98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093',"
				   + "                '79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c',"
				   + "                '42c09260-c1d3-44b7-ac3d-f8280e04c294') and ID = ?";
		   int update1 = DBSql.update(update_sql, new Object[]{cardId, publishfileid});
		   System.out.println("更新id为：" + publishfileid + "版本为：的知识对应的资产库的EXT4的影响行数为" + update1);
		   
		   // " CHANGEDFILEIDNEW=" makes creadteFile match the C table row whose new-file column
		   // equals the entry ID.
		   creadteFile(processExecutionContext, "BO_ACT_COE_PUBLISH_C",
					processExecutionContext.getUserContext(),cardId," CHANGEDFILEIDNEW=");
		   
	   }	
		// The old version is handled whether or not a new card was created. If it has a card, that
		// card is withdrawn and its EXT4 cleared, so the old entry no longer points at a card.
		String publishfileid_old = bo.getString("CHANGEFILEID");//获取废弃知识的发布文件id
		
		//旧文件若已有知识id，则取消发布并清空
          String sql_c = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
		   RowMap map1 = DBSql.getMap(sql_c, new Object[]{publishfileid_old});
		   if(StringUtils.isNotEmpty(map1.getString("EXT4"))) {
			   CancelPublishKnwl(processExecutionContext, processExecutionContext.getUserContext().getSessionId(), map1.getString("EXT4"));
			   DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = '' WHERE ID = ?", new Object[]{publishfileid_old});
		   }
		
		   
	}
	
	/**
	 * Records one send-log row. uids is used as a single account id for the department, position
	 * name and EXT2 lookups. The row is created with admin's user context.
	 */
	public void createLog(ProcessInstance instanceById,String uids) {
 		BO bo = new BO();
 		bo.set("USREID", instanceById.getCreateUser());
 		bo.set("TITLE", instanceById.getTitle());
 		bo.set("SENDTIME", instanceById.getEndTime());
 		bo.set("PROCESSID", instanceById.getId());
 		bo.set("USERNAMES", uids);
 		bo.set("DEPID", UserContext.fromUID(uids).getDepartmentModel().getId());
 		bo.set("POSTNAME", UserContext.fromUID(uids).getUserModel().getPositionName());
 		bo.set("BUNAME", UserContext.fromUID(uids).getUserModel().getExt2());
 		SDK.getBOAPI().createDataBO("BO_EU_PAL_SEND_LOG", bo,
			    UserContext.fromUID("admin"));
 	}
	
	/**
	 * For each new-file publish row, builds one metadata object with download links and sends it
	 * alone through SendEHSQFile. A send failure is printed and the loop goes on with the next
	 * row.
	 */
	public void sendEHSQ(ProcessExecutionContext processExecutionContext,List<BO> bo_act_coe_publish_n) {
		for (BO bo: bo_act_coe_publish_n) {
		    DownloadUtil downloadUtil = new DownloadUtil();
		    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			JSONArray jsonArray_EHSQ = new JSONArray();
			JSONObject jsonObject_ehsq = new JSONObject(new LinkedHashMap());
			com.evvalio.apps.coe.pal.pal.output.dao.OutputTask outputTask = new com.evvalio.apps.coe.pal.pal.output.dao.OutputTask();
			OutputTaskModel model = outputTask.getTaskReportById(bo.getString("TASKID"));
			 String wsId = model.getWsId();
			 String publishfileid = bo.getString("PUBLISHFILEID");
			 // Download links are produced for the process creator and come back as a name-to-URL
			 // map whose iteration order is used below.
			 LinkedHashMap<String, String> downloadurl = downloadUtil.outputReportDownload(UserContext.fromUID(processExecutionContext.getProcessInstance()
 					.getCreateUser()), bo.getString("TASKID"), publishfileid);
			//获取文件信息
			 jsonObject_ehsq.put("fileid", bo.getString("TASKID"));
			 jsonObject_ehsq.put("filename", bo.getString("PUBLISHFILENAME"));//发布文件名称
			 jsonObject_ehsq.put("filecode", "123456");//文件编号
			 String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
			 RowMap map = DBSql.getMap(sql_n, new Object[]{publishfileid});
			 jsonObject_ehsq.put("version", map.getString("PLVER"));//版本号
			 // Release and effective date are both the current day in yyyy-MM-dd form.
			 jsonObject_ehsq.put("releasedate", simpleDateFormat.format(new Date()));//启用日期
			 jsonObject_ehsq.put("effectivedate", simpleDateFormat.format(new Date()));//生效日期
			 jsonObject_ehsq.put("authorcode", processExecutionContext.getTaskInstance().getTarget());//作者工号 
			 jsonObject_ehsq.put("authorname", UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()).getUserName());//作者
			 jsonObject_ehsq.put("companycode",UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()).getDepartmentModel().getNo());//公司编码
			 jsonObject_ehsq.put("authorcompany",UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()).getDepartmentModel().getName());//公司
			 // This fixed scope stays unless a permission record for the file name exists with
			 // PERMTYPE other than "1".
			 jsonObject_ehsq.put("releasescope", "总部质量管理部");//发布范围(部门或班组)
			 BO bo1 = SDK.getBOAPI().query("BO_ACT_PUBLISH_PERM_SCOPE", true).addQuery("PALNAME=", bo.getString("PUBLISHFILENAME")).detail();
			  if(bo1 !=null ){
				  if(!bo1.getString("PERMTYPE").equals("1")) {
				String departname = "";
				String orgperm = bo1.getString("ORGPERM");
				String placeholders = "";
				String[] deptSplit = orgperm.split(",");
			           if(deptSplit.length == 1){
			        	   placeholders = "?";
			           }
				// One placeholder per department id, for example "d1,d2" gives "?,?". Names come
				// back joined with ";", as in "NameA;NameB;".
				placeholders = StringUtils.join(Collections.nCopies(deptSplit.length, "?"), ",");
					List<RowMap> maps = DBSql.getMaps("select DEPARTMENTNAME from ORGDEPARTMENT where ID in ("+placeholders+")", (Object[]) deptSplit);
					for(RowMap rowmas : maps) {
						departname +=rowmas.getString("DEPARTMENTNAME")+";";
					}
					jsonObject_ehsq.put("releasescope", departname);
				}
			  }
			
			 System.out.println("任务办理者>>>>>>>>>>>"+processExecutionContext.getTaskInstance().getTarget());
			 // A session is registered for the task's target user without a password and passed to
			 // getzipURL.
			 String sessionId = new SSOUtil().registerClientSessionNoPassword(processExecutionContext.getTaskInstance().getTarget(), "cn", "localhost", "pc");
			 downloadUtil.getzipURL(sessionId, bo.getString("TASKID"), bo.getString("PUBLISHFILENAME"));
			 String recordfiles="";
			 String recordurls = "";
			 Set<String> keys = downloadurl.keySet();
			 // Each URL is cut from its "/df" part onward and prefixed with the fixed portal base.
			 // A URL without "/df" makes substring throw, which is outside the try and ends the
			 // whole loop.
			 for(String key :keys) {
				 recordfiles+=key+";";
				 String cent_url = downloadurl.get(key).substring(downloadurl.get(key).indexOf("/df"), downloadurl.get(key).length());
				 String fileDownurl = "http://bpm.example:8088/portal/r"+cent_url;
			     recordurls+=fileDownurl+";";
			 }
			 String new_name="";
		     // The first entry is treated as the main file. Example: for names [doc, r1, r2],
		     // downloadurl comes from doc's URL and recordfiles becomes "r1;r2;".
		     String[] split = recordfiles.split(";");
			 if(split.length>0) {
			    for(int i = 1;i<split.length;i++	) {
			    	new_name+=split[i]+";";
			    }
			 }
			 String new_url="";
			 String[] urls = recordurls.split(";");
			 if(urls.length>0) {
			   // The regex strips the sid parameter, so "…/df?sid=S1&id=7" becomes "…/df?id=7".
			   // With no URLs at all, split yields one empty string, and downloadurl is set to "".
			   String loadurl = urls[0].replaceAll("([?&])sid=[^&]*&?", "$1");
			   System.out.println("下载的地址是<<<<<<<<<<<<<<<<<<"+urls[0]);
			   jsonObject_ehsq.put("downloadurl", loadurl);
			   for(int i = 1;i<urls.length;i++	) {
				  String data_url = urls[i].replaceAll("([?&])sid=[^&]*&?", "$1");
			       new_url+=data_url+";";
			    }
			   
			 }
			 jsonObject_ehsq.put("recordfiles", new_name);
		     jsonObject_ehsq.put("recordurls", new_url);
			 jsonArray_EHSQ.add(jsonObject_ehsq);
		   try {
			   SendEHSQFile(jsonArray_EHSQ);
		} catch (Exception e) {
		 e.printStackTrace();
		}
		}
	}
	
	
	/**
	 * Same as sendEHSQ but for changed-file rows. It uses the CHANGEDFILEIDNEW and
	 * CHANGEDFILENAMENEW fields and builds links for the task's target user. releasescope has no
	 * default here.
	 */
	public void updateEHSQ(ProcessExecutionContext processExecutionContext,List<BO> bo_act_coe_publish_c) {
		DownloadUtil downloadUtil = new DownloadUtil();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		for (BO bo: bo_act_coe_publish_c) {
			JSONArray jsonArray_EHSQ = new JSONArray();
			JSONObject jsonObject_ehsq = new JSONObject(new LinkedHashMap());
			com.evvalio.apps.coe.pal.pal.output.dao.OutputTask outputTask = new com.evvalio.apps.coe.pal.pal.output.dao.OutputTask();
			OutputTaskModel model = outputTask.getTaskReportById(bo.getString("TASKID"));
			 String wsId = model.getWsId();
			 String publishfileid = bo.getString("CHANGEDFILEIDNEW");
			 LinkedHashMap<String, String> downloadurl = downloadUtil.outputReportDownload(UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget())
					 , bo.getString("TASKID"), publishfileid);
			//获取文件信息
			 jsonObject_ehsq.put("fileid", bo.getString("TASKID"));
			 jsonObject_ehsq.put("filename", bo.getString("CHANGEDFILENAMENEW"));//发布文件名称
			 jsonObject_ehsq.put("filecode", "123456");//文件编号
			 String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
			 RowMap map = DBSql.getMap(sql_n, new Object[]{publishfileid});
			 jsonObject_ehsq.put("version", map.getString("PLVER"));//版本号
			 jsonObject_ehsq.put("releasedate", simpleDateFormat.format(new Date()));//启用日期
			 jsonObject_ehsq.put("effectivedate", simpleDateFormat.format(new Date()));//生效日期
			 jsonObject_ehsq.put("authorcode", processExecutionContext.getTaskInstance().getTarget());//作者工号 
			 jsonObject_ehsq.put("authorname", UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()).getUserName());//作者
			 jsonObject_ehsq.put("companycode",UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()).getDepartmentModel().getNo());//公司编码
			 jsonObject_ehsq.put("authorcompany",UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()).getDepartmentModel().getName());//公司
			//发布范围(部门或班组)
		 BO bo1 = SDK.getBOAPI().query("BO_ACT_PUBLISH_PERM_SCOPE", true).addQuery("PALNAME=", bo.getString("PUBLISHFILENAME")).detail();
			 // Without a permission record, the object carries no releasescope key. PERMTYPE "1"
			 // sets a fixed label, and any other PERMTYPE lists the department names.
			 if(bo1 !=null) {
				 if(bo1.getString("PERMTYPE").equals("1")) {
           jsonObject_ehsq.put("releasescope", "示例企业");
				 }else {
				String departname = "";
				String orgperm = bo1.getString("ORGPERM");
				String placeholders = "";
				String[] deptSplit = orgperm.split(",");
			           if(deptSplit.length == 1){
			        	   placeholders = "?";
			           }
				placeholders = StringUtils.join(Collections.nCopies(deptSplit.length, "?"), ",");
					List<RowMap> maps = DBSql.getMaps("select DEPARTMENTNAME from ORGDEPARTMENT where ID in ("+placeholders+")", (Object[]) deptSplit);
					for(RowMap rowmas : maps) {
						departname +=rowmas.getString("DEPARTMENTNAME")+";";
					}
					jsonObject_ehsq.put("releasescope", departname);
				}
			  }
			 String sessionId = new SSOUtil().registerClientSessionNoPassword(processExecutionContext.getTaskInstance().getTarget(), "cn", "localhost", "pc");
			 downloadUtil.getzipURL(sessionId, bo.getString("TASKID"), bo.getString("CHANGEDFILENAMENEW"));
			 String recordfiles="";
			 String recordurls = "";
			 Set<String> keys = downloadurl.keySet();
			 for(String key :keys) {
				 recordfiles+=key+";";
				 String cent_url = downloadurl.get(key).substring(downloadurl.get(key).indexOf("/df"), downloadurl.get(key).length());
			     String fileDownurl = "http://bpm.example:8088/portal/r"+cent_url;
			     recordurls+=fileDownurl+";";
			 }
			 String new_name="";
		     String[] split = recordfiles.split(";");
			 if(split.length>0) {
			    for(int i = 1;i<split.length;i++	) {
			    	new_name+=split[i]+";";
			    }
			 }
			 String new_url="";
			 String[] urls = recordurls.split(";");
			 if(urls.length>0) {
			   String loadurl = urls[0].replaceAll("([?&])sid=[^&]*&?", "$1");
			   System.out.println("下载的地址是<<<<<<<<<<<<<<<<<<"+urls[0]);
			   jsonObject_ehsq.put("downloadurl", loadurl);
			   for(int i = 1;i<urls.length;i++	) {
				  String data_url = urls[i].replaceAll("([?&])sid=[^&]*&?", "$1");
			       new_url+=data_url+";";
			    }
			   
			 }
			 jsonObject_ehsq.put("recordfiles", new_name);
		     jsonObject_ehsq.put("recordurls", new_url);
			 jsonArray_EHSQ.add(jsonObject_ehsq);
		   try {
			   SendEHSQFile(jsonArray_EHSQ);
		} catch (Exception e) {
		 e.printStackTrace();
		}
		}
	}
}

/*
 * Synchronizes departments and then users from a remote SOAP master-data service into the local
 * organization model, as a scheduled job. execute reads a boolean job parameter into the shared
 * static init_flag, which switches both queries between a full pull and a last-day incremental
 * filter. It runs initDept before initUser so that users can be attached to departments that
 * already exist locally, then reloads the organization cache. Each sync posts paged SOAP envelopes
 * and parses the resultJson element of the SOAP body as a JSON array. The records go to createDept
 * or createUser, which look up local rows by OUTERID or USERID over one shared JDBC connection and
 * create, update, close or remove them through the SDK organization API.
 */
package com.jalmevik.user.apps.integrates.job;

import com.evvalio.bpms.org.cache.OrgCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.app20250109170254.utils.UtilUrl;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class IntegrationJob implements IJob {
	/**
	 * Static and shared across runs: it is set at the start of every execute and read by initDept
	 * and initUser, where true selects the incremental query; a parameter other than "true"
	 * (including null) parses as false.
	 */
	public static boolean init_flag = false;
	//默认岗位ID 
	public static String role_id="";
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		
		// The mode is parsed before either sync runs, so departments and users in one run use the
		// same full-or-incremental setting.
		init_flag=Boolean.parseBoolean(SDK.getJobAPI().getJobParameter(jobExecutionContext));
		SDK.getLogAPI().consoleInfo(">>>>>job执行开始");
		SDK.getLogAPI().consoleInfo(">>>>>init部门执行开始");
		//部门
		initDept();
		SDK.getLogAPI().consoleInfo(">>>>>init部门执行结束");
		
		SDK.getLogAPI().consoleInfo(">>>>>init人员执行开始");
		//人员
		initUser();
		SDK.getLogAPI().consoleInfo(">>>>>init人员执行结束");
		
		// The organization cache is reloaded only after both syncs return, so it sees all
		// departments and users written in this run.
		SDK.getLogAPI().consoleInfo(">>>>>job执行结束");
		//清理AWS缓存
		OrgCache.reloadOrgCahce();
	}
	
	/*同步部门
	 * */
	public static String initDept() {
		// Falls back to the built-in endpoint when the mdmUrl property is null or empty; initUser
		// uses the same property and fallback.
		String url=org.apache.commons.lang3.StringUtils.defaultIfEmpty(SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "mdmUrl"), "http://203.0.113.15:8081/MDM/ESB_MDM_ALL_QuyMdmInfoSelectSrv");
		
		//是否增量同步
		String whereStr="<whereFlag>Y</whereFlag>\n<whereStr>ORG_CODE LIKE '%%'   ORDER  BY  ORG_CODE</whereStr>\n";
		// When true, only rows whose LAST_UPDATE_DATE falls between SYSDATE -1 and SYSDATE are
		// requested; otherwise every org code is requested, ordered by ORG_CODE.
		if(init_flag) {
			whereStr="            <whereFlag>Y</whereFlag>\n"
					+ "            <!--Optional:-->\n"
					+ "            <whereStr>LAST_UPDATE_DATE BETWEEN  SYSDATE -1 AND SYSDATE  AND  ORG_CODE LIKE '%%'   ORDER  BY  ORG_CODE</whereStr>\n";
		}
		
		// The envelope is built once with currentPage 1 and pageSize 30; the loop below rewrites
		// only the currentPage tag for each request.
		String xmlData="<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.business.extend.mdm.example\">\n"
				+ "   <soapenv:Header/>\n"
				+ "   <soapenv:Body>\n"
				+ "      <ser:getMdmInfoBySelectRequest>\n"
				+ "         <!--Optional:-->\n"
				+ "         <selectRequest>\n"
				+ "            <!--Optional:-->\n"
				+ "            <currentPage>"+"1"+"</currentPage>\n"
				+ "            <!--Optional:-->\n"
				+ "            <pageFlag>Y</pageFlag>\n"
				+ "            <!--Optional:-->\n"
				+ "            <pageSize>"+30+"</pageSize>\n"
				+ "            <!--Optional:-->\n"
				+ "            <sourceAppName>SOURCE_APP_NAME</sourceAppName>\n"
				+ "            <!--Optional:-->\n"
				+ "            <viewName>CUX_SIEBEL_HR_ORG_V_NEW</viewName>\n"
				+ "            <!--Optional:-->\n"
				+ whereStr
				+"         </selectRequest>\n"
				+ "      </ser:getMdmInfoBySelectRequest>\n"
				+ "   </soapenv:Body>\n"
				+ "</soapenv:Envelope>";
		JSONArray resultArray=new JSONArray();
		try {
			// Pages are fetched until one returns fewer than 30 rows: 65 departments arrive as 30,
			// 30 and 5, and the loop stops after page 3. When the total is an exact multiple of
			// 30, one more request returns an empty page and ends the loop.
			for (int page = 1; ; page++) {
			// The replace depends on the template containing exactly
			// "<currentPage>1</currentPage>"; if that tag's formatting changes, every request asks
			// for page 1 again.
			String postSoap = UtilUrl.doPostSoap(url, xmlData.replace("<currentPage>1</currentPage>", "<currentPage>"+page+"</currentPage>"), "");
			//遍历出所有的部门
			Document document = parseXml(postSoap);
			Element rootElement = document.getRootElement();
			Element bodys = rootElement.element("Body");
			Element getMdmInfoBySelectRequestResponse = bodys.element("getMdmInfoBySelectRequestResponse");
			
			// The walk goes Body, getMdmInfoBySelectRequestResponse, return, resultJson. Any
			// missing element throws, and the outer catch then abandons the whole department sync,
			// including pages already collected.
			Element result = getMdmInfoBySelectRequestResponse.element("return");
			String resultString=result.element("resultJson").getData().toString();
			JSONArray pageArray = JSONObject.parseArray(resultString);
			resultArray.addAll(pageArray);
			if(pageArray.size()<30) {
				break;
			}
			}
			// Departments are created only after all pages are collected, so the split into
			// top-level and lower levels sees the full set.
			if(resultArray.size()>0) {
				SDK.getLogAPI().consoleInfo(">>>>>遍历部门数据："+resultArray.size());
				
				//创建部门
				Connection conn = null;
				try {
					conn=DBSql.open();
					
					//先建一级部门，再建下级部门
					JSONArray level1Array=new JSONArray();
					JSONArray levelNo1Array=new JSONArray();
					for (Object object : resultArray) {
						JSONObject resultJson=JSONObject.parseObject(object.toString());
						String parent_id=resultJson.getString("PARENT_ID");
						// Records with no parent, or with the root parent code, go first so that
						// their children in the second createDept call can find them by OUTERID.
						if(UtilString.isEmpty(parent_id) || parent_id.equals("00000001")) {
							level1Array.add(resultJson);
						}else {
							levelNo1Array.add(resultJson);
						}
					}
					System.out.println("level1Array = " + level1Array.size());
					System.out.println("levelNo1Array = " + levelNo1Array.size());
					// The order of these two calls matters: lower-level departments resolve their
					// parent's local ID through rows inserted by the first call.
					createDept(level1Array, conn);
					createDept(levelNo1Array, conn);
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					conn.close();
				}
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Always returns an empty string; execute ignores the result.
		return "";
	}
	
	/*创建人员
	 * */
	public static String initUser() {
		//构建默认岗位
		role_id=SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "default_role_id");
		String url=org.apache.commons.lang3.StringUtils.defaultIfEmpty(SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "mdmUrl"), "http://203.0.113.15:8081/MDM/ESB_MDM_ALL_QuyMdmInfoSelectSrv");
		//最大页数
		int pageNum=320;
		//每页数据条数
		int pageSize=300;
		
		Connection conn = null;
		try {
			// One connection serves every page and every createUser call, and it is closed in the
			// finally block.
			conn=DBSql.open();
			// i runs from 1 to 319, so at most 319 pages of 300 rows (95,700 people) are read per
			// run.
			for (int i = 1; i < pageNum; i++) {
				
				//是否增量同步
				String whereStr="<whereFlag>Y</whereFlag>\n<whereStr>STATUS = 'A'</whereStr>\n";
				// Incremental mode filters on LAST_UPDATE_TIME within the last day with no status
				// filter, so inactive people can arrive; full mode requests only STATUS = 'A'.
				if(init_flag) {
					whereStr="  <whereFlag>Y </whereFlag>\n"
							+ "            <!--Optional:-->\n"
							+ "            <whereStr>LAST_UPDATE_TIME BETWEEN  SYSDATE -1 AND SYSDATE</whereStr>\n";
				}
				String xmlData="<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.business.extend.mdm.example\">\n"
						+ "   <soapenv:Header/>\n"
						+ "   <soapenv:Body>\n"
						+ "      <ser:getMdmInfoBySelectRequest>\n"
						+ "         <!--Optional:-->\n"
						+ "         <selectRequest>\n"
						+ "            <!--Optional:-->\n"
						+ "            <currentPage>"+i+"</currentPage>\n"
						+ "            <!--Optional:-->\n"
						+ "            <pageFlag>Y</pageFlag>\n"
						+ "            <!--Optional:-->\n"
						+ "            <pageSize>"+pageSize+"</pageSize>\n"
						+ "            <!--Optional:-->\n"
						+ "            <sourceAppName>SOURCE_APP_NAME</sourceAppName>\n"
						+ "            <!--Optional:-->\n"
						+ "            <viewName>GET_PERSON_BASIC_INFO</viewName>\n"
						+ "            <!--Optional:-->\n"
						+ whereStr
						+"         </selectRequest>\n"
						+ "      </ser:getMdmInfoBySelectRequest>\n"
						+ "   </soapenv:Body>\n"
						+ "</soapenv:Envelope>";
				// Unlike initDept, the envelope is rebuilt for each page with currentPage set
				// directly to i.
				String postSoap = UtilUrl.doPostSoap(url, xmlData, "");
			
				//遍历当前页的人员
				Document document = parseXml(postSoap);
				Element rootElement = document.getRootElement();
				Element bodys = rootElement.element("Body");
				Element getMdmInfoBySelectRequestResponse = bodys.element("getMdmInfoBySelectRequestResponse");
				
				Element result = getMdmInfoBySelectRequestResponse.element("return");
				String resultString=result.element("resultJson").getData().toString();
				JSONArray resultArray = JSONObject.parseArray(resultString);
				// An empty page ends the sync by returning; the finally block still closes the
				// connection.
				if(resultArray.size()>0) {
					SDK.getLogAPI().consoleInfo(">>>>>遍历人员第"+i+"页数据："+resultArray.size());
					createUser(resultArray, conn);
				}else {
					return "";
				}
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
	
		return "";
	}
	
	
	/**
	 * Each pass creates or updates every department whose parent already exists locally and defers
	 * those whose parent is not yet present, then recurses on the deferred rows.
	 */
	public static void createDept(JSONArray resultArray,Connection conn) {
		if(resultArray.size()==0) {
			return;
		}
		//上级部门尚未创建的部门，稍后重试
		JSONArray noParenIdArray=new JSONArray();
		// Every department created here is placed under the company ID read from the
		// YILI_COMPANY_ID property.
		String yili_company_id=SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "YILI_COMPANY_ID");
		
		for (Object object : resultArray) {
			JSONObject resultJson=JSONObject.parseObject(object.toString());
			//部门ID
			String org_code=resultJson.getString("ORG_CODE");
			//DEPT_FLAG
			String dept_flag=resultJson.getString("DEPT_FLAG");
			//LAST_UPDATE_DATE
			resultJson.getDate("LAST_UPDATE_DATE");
			
			//EHR_LAST_UPDATE_DATE
			String ehr_last_update_date=resultJson.getString("EHR_LAST_UPDATE_DATE");
			
			//父级部门code
			String parent_id=resultJson.getString("PARENT_ID");
			//父级部门名称
			String parent_name=resultJson.getString("PARENT_NAME");
			
			//部门名称
			String full_name=resultJson.getString("FULL_NAME");
			String eff_status=resultJson.getString("EFF_STATUS");
			// A blank name is replaced by a fixed prefix plus the current time in milliseconds, so
			// the name is never empty.
			if(UtilString.isEmpty(full_name)) {
				full_name="默认部门名称"+System.currentTimeMillis();
			}
			
			
			//生效日期
			String start_date=resultJson.getString("START_DATE");
			String end_date=resultJson.getString("END_DATE");
			
			//扩展字段ext5
			JSONObject ext5=new JSONObject();
			ext5.put("ehr_last_update_date", ehr_last_update_date);
			ext5.put("parent_name", parent_name);
			
			
			//查询部门
			if(org_code.indexOf("-")<=0 && !org_code.equals("00000001")) {
				String currentId=getDeptIdByOuterId(org_code,conn);
				if(UtilString.isEmpty(currentId)) {
					// parent_dept_id stays "0" when PARENT_ID is empty, becomes "" when the parent
					// is the root code, and otherwise is the local ID found by the parent's
					// OUTERID.
					String parent_dept_id = "0";
					if("00000001".equals(parent_id)) {
						parent_dept_id = "";
					}else {
						if(UtilString.isNotEmpty(parent_id)) {
							
							String selectParentDeptSql = 
									" SELECT ID FROM ORGDEPARTMENT WHERE OUTERID = ? ";
							parent_dept_id = DBSql.getString(conn, selectParentDeptSql, parent_id);
							if(UtilString.isEmpty(parent_dept_id)) {
								noParenIdArray.add(resultJson);
								// Deferred rows retry in a later recursive pass; rows whose parent
								// never appears are skipped once a pass makes no progress.
								continue;
							}
						}
					}
					System.out.println(">>>>>org_code:"+org_code);
					//若本地无数据，新建部门
					String createDepartment = SDK.getORGAPI().createDepartment(yili_company_id, full_name, org_code,  "", parent_dept_id, "", "", "", "", ext5.toString(), dept_flag, org_code, start_date, end_date);
					// createDepartment returns the new department's ID, which is used at once to
					// close it when EFF_STATUS is I.
					if ("I".equals(eff_status)) {
						if (!SDK.getORGAPI().getDepartmentById(createDepartment).isClosed()) {
							SDK.getORGAPI().closeDepartment(createDepartment);
						}
					}
				}else {
					//有数据更新真实名称
					SDK.getORGAPI().updateDepartment(currentId, full_name, org_code, "NOUPDATE", "", "", "", "", ext5.toString(), dept_flag, org_code, start_date, end_date);
					if ("I".equals(eff_status)) {
						if (!SDK.getORGAPI().getDepartmentById(currentId).isClosed()) {
							SDK.getORGAPI().closeDepartment(currentId);
						}
					}
				}
			}
		}
		// Recursion continues only while a pass defers fewer rows than it received: 10 rows with 3
		// deferred retries those 3, and if all 3 are deferred again, it stops.
		if(noParenIdArray.size()>0 && noParenIdArray.size()<resultArray.size()) {
			System.out.println("noParenIdArray.size() = " + noParenIdArray.size());
			createDept(noParenIdArray,conn);
		}
	}
	
	/*创建人员
	 * */
	public static void createUser(JSONArray resultArray,Connection conn) {
		

		//用户失败
		JSONArray emptyArray=new JSONArray();
		
	
		// Each record is matched to a local department by DEPT_ID. A new person is created with a
		// role, position, email and manager. An existing person is removed only when STATUS is I.
		for (Object object : resultArray) {
			JSONObject resultJson=JSONObject.parseObject(object.toString());
			
			
			//emp_id
			String emp_id=resultJson.getString("EMP_ID");
			//真实姓名
			String emp_name=resultJson.getString("EMP_NAME");
			//business_unit
			String business_unit=resultJson.getString("BUSINESS_UNIT");
			String bu_name=resultJson.getString("BU_NAME");
			//部门ORG_CODE
			String dept_id=resultJson.getString("DEPT_ID");
			//状态
			String status=resultJson.getString("STATUS");
			resultJson.getString("STATUS_NAME");
			//性别
			String sex=resultJson.getString("SEX");
			resultJson.getString("SEX_NAME");
			//手机号
			String phone=resultJson.getString("PHONE");
			//邮件
			String email_addr=resultJson.getString("EMAIL_ADDR");
			//岗位类型
			String job_class=resultJson.getString("JOB_CLASS");
			String job_class_name=resultJson.getString("JOB_CLASS_NAME");
			
			//岗位序列
			String job_family=resultJson.getString("JOB_FAMILY");
			String job_family_name=resultJson.getString("JOB_FAMILY_NAME");
			
			//岗位
			String job_code=resultJson.getString("JOB_CODE");
			String job_name=resultJson.getString("JOB_NAME");
			
			//职ID
			String position=resultJson.getString("POSITION");
			String position_name=resultJson.getString("POSITION_NAME");
			
			String supervisor_id=resultJson.getString("SUPERVISOR_ID");

			//查询部门
			String currentId=getDeptIdByOuterId(dept_id,conn);
			// People whose department does not exist locally are collected in emptyArray and only
			// counted in the log at the end.
			if(UtilString.isEmpty(currentId)) {
				//若本地无此部门，返回人员信息
				System.out.println(">>>>>dept_id:"+dept_id);
				System.out.println(">>>>>currentId:"+currentId);
				emptyArray.add(resultJson);
			}else {
				JSONObject ext5=new JSONObject();
				ext5.put("business_unit", business_unit);
				ext5.put("bu_name", bu_name);
				ext5.put("sex", sex);
				
				// A person counts as existing if either the user cache or the ORGUSER table has
				// them; only people found in neither are created.
				UserModel model = UserCache.getModel(emp_id);
				String sql = "SELECT ID FROM ORGUSER WHERE USERID = ?";
				String Id = DBSql.getString(conn, sql, emp_id);
				
				//创建用户
				if(null==model && !UtilString.isNotEmpty(Id)) {
					//创建岗位及角色
					String roleId=checkOrCreateRole(job_name, job_code, job_class_name);
					checkOrCreatePostion(position_name, position, job_class_name);
					
					SDK.getORGAPI().createUser(currentId, emp_id, emp_name, roleId, emp_id, "", false, "", phone, "", "", job_family_name, position, position_name, "", job_family, job_class, job_class_name, job_code, ext5.toString(),dept_id);
					
					String updateUserSql = 
							" UPDATE ORGUSER SET  EMAIL = ?,REPORTTO = ? WHERE USERID = ?";
					if(UtilString.isNotEmpty(email_addr)) {
						email_addr = email_addr.split(" ")[0];
					}
					if(UtilString.isNotEmpty(email_addr) && email_addr.indexOf("/") > 0) {
						email_addr = email_addr.split("/")[1];
					}
					// Email and REPORTTO are written by SQL on the shared connection after
					// createUser, so the USERID row must already exist.
					DBSql.update(conn, updateUserSql, email_addr,supervisor_id,emp_id);
					
					disabledOrActiveUser(emp_id, status);
				}else {
					if("I".equals(status)) {
						//失效
						SDK.getORGAPI().removeUser(emp_id);
						System.err.println("删除已注销账号："+emp_id);
					}
				}

				
			}
			
		}
		
		SDK.getLogAPI().consoleInfo("emptyArray.size():"+emptyArray.size()+"");

	}
	
	/**
	 * Looks up a role by its number, JOB_CODE, and creates it when absent. If creation fails with
	 * a cause message containing "重复" after its first character, it retries with a name suffixed
	 * by the current time. Any other failure returns role_id, which holds a value only once
	 * initUser has set it.
	 */
	public static String checkOrCreateRole(String job_name,String job_code,String job_class_name) {
		RoleModel model = RoleCache.getModelByNo(job_code);
		try {
			if(UtilString.isEmpty(model)) {
				//是否存在岗位，不存在则创建
				return SDK.getORGAPI().createRole(job_name, job_class_name, job_code);
			}
			
		} catch (AWSException e) {
			//判断是否因为code重复
			if(e.getCause().toString().indexOf("重复")>0) {
				return SDK.getORGAPI().createRole(job_name+System.currentTimeMillis(), job_class_name, job_code);
			}
			e.printStackTrace();
			return role_id;
		}
		
		// model is non-null here, because an empty model either returned a new role or went to the
		// catch.
		return model.getId();
	}


	/**
	 * The position is looked up through RoleCache by its POSITION code; any creation failure falls
	 * back to role_id with no retry.
	 */
	public static String checkOrCreatePostion(String position_name,String position,String job_class_name) {
		RoleModel model = RoleCache.getModelByNo(position);
		try {
			if(UtilString.isEmpty(model)) {
				//是否存在职ID，不存在则创建
				return SDK.getORGAPI().createPosition(position_name, job_class_name, position);
			}
			
		} catch (AWSException e) {
			e.printStackTrace();
			return role_id;
		}
		
		return model.getId();
	}
	
	/**
	 * Returns the local department ID whose OUTERID equals the given code; callers treat an empty
	 * result as "not present".
	 */
	public static String getDeptIdByOuterId(String org_code,Connection conn) {
		
		String currentId=null;
		
		//查找數據是否存在
		{
			String selectDeptSql = 
					" SELECT ID FROM ORGDEPARTMENT WHERE OUTERID = ? ";
			//是否有部門
			currentId = DBSql.getString(conn, selectDeptSql,org_code);
		}
		
		return currentId;
	}

	/**
	 * Parses the SOAP response text with external general entities, external parameter entities
	 * and external DTD loading switched off.
	 */
	private static Document parseXml(String text) throws DocumentException, SAXException {
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader.read(new StringReader(text));
	}


	/**
	 * 人员禁用或激活
	 * @param userId
	 * @param status 状态--- A激活或I禁用
	 */
	public static void disabledOrActiveUser(String userId,String status) {
		//激活
		if(status.equals("A")) {
			SDK.getORGAPI().activateUser(userId);
		}else if(status.equals("I")) {
			//禁用
			SDK.getORGAPI().disabledUser(userId);
		}
	}
	
}

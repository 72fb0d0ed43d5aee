/*
 * Scheduled job that works out hierarchy levels for process-framework repository entries and
 * copies them to a frame table; when the scheduler runs it, execute calls sre2. The class also
 * holds sre, which fills each process model's L1 to L3 architecture names by walking up its
 * parents and logs one result record per model. It also holds resNo4 and resNo3, which both work
 * on the notice table BO_EU_OA_COUNT. resNo4 posts a read status over SOAP for rows whose RESULT
 * is still empty, and resNo3 fills RESULT for rows listed in BO_ACT_DATAID, which drops them from
 * resNo4's selection.
 */
package com.jalmevik.user.apps.app.job;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.List;

import jodd.http.HttpException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class NoPalFrameworkJob implements IJob{

	@Override
	public void execute(JobExecutionContext jobExecutionContext)
			throws JobExecutionException {
		sre2();
	}
	
	/**
	 * Runs two passes in a fixed order: the first writes PLLEVEL (and EXT5 = '1') on repository
	 * rows from their names, and the second reads those levels back and copies them to frame rows;
	 * swapping the passes would copy stale levels.
	 */
	public void sre2() {
		int count = 0;
		String slq = "SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLMETHODID = 'process.framework'";
		List<RowMap> maps2 = DBSql.getMaps(slq, new Object[0]);
		for(RowMap rowMap : maps2) {
			String plname = rowMap.getString("PLNAME");
			String plId = rowMap.getString("ID");
			// the framework level follows from the dot-separated segments of the name
			String[] split = plname.split("\\.");
			
			// Three or more segments give level 3, for example "1.2.3". Two segments give level 1
			// if the number of the second segment is 0 ("1.0"), otherwise level 2 ("1.2", "1.10").
			// A name with no dot is left unchanged.
			if(split.length > 2) {
				DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLLEVEL = '3',EXT5 = '1' WHERE ID = '" + plId + "'");
			}else if(split.length > 1) {
				String ff = split[1];
				// Cutting everything from the first non-digit keeps only the leading digits, so "0
				// Plan" and "0a" give "0" (level 1), while "05", "10" and " Plan" (leading space,
				// giving "") give level 2.
				if("0".equals(ff.replaceAll("\\D.*", ""))) {
					DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLLEVEL = '1',EXT5 = '1' WHERE ID = '" + plId + "'");
				}else {
					DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLLEVEL = '2',EXT5 = '1' WHERE ID = '" + plId + "'");
				}
			}
		}
		// Reads back every framework row, including rows whose name had no dot and so keep
		// whatever PLLEVEL they already had.
		String sql = "SELECT PLLEVEL,ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLMETHODID = 'process.framework'";
		List<RowMap> maps = DBSql.getMaps(sql, new Object[0]);
		for(RowMap rowMap : maps) {
			String id = rowMap.getString("ID");
			String level = rowMap.getString("PLLEVEL");
			// count adds up the affected-row numbers returned by update, so a repository ID with
			// no matching FRAMEID adds 0 and several matching frame rows add more than 1.
			count += DBSql.update("UPDATE BO_EU_PAL_FRAME SET FRAMELEVEL = '" + level + "' WHERE FRAMEID = '" + id + "'");
		}
		System.err.println("共刷新数据=====》" + count);
		
	}
	
	public void sre() {
		
		// Loads all models of one fixed workspace; only the four method types checked below get
		// architecture names and a result record.
		List<PALRepositoryModel> palRepositoryModels = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getAllCoeProcessLevelByWsId("7d3ca852-a0bd-42e6-80b1-3dcea6f55083");

		for(PALRepositoryModel palRepositoryModel : palRepositoryModels) {
			BO bo = new BO();
			boolean isResul = true;
			String name = palRepositoryModel.getName();
			String methodId = palRepositoryModel.getMethodId();
			String uuid = palRepositoryModel.getId();
			bo.set("PLNAME", name);
			bo.set("PLID", uuid);
			
			if("process.epc".equals(methodId) || "control.policy".equals(methodId) || "process.flowchart".equals(methodId) || "data.form".equals(methodId)) {
				
				try {
					String frameworkName1 = "";
					String parentId1 = palRepositoryModel.getParentId();
					PALRepositoryModel parentMode1 = PALRepositoryCache.getCache().get(parentId1);
					if(parentMode1!=null){
						frameworkName1 = parentMode1.getName();
					}
					PALRepositoryPropertyDao propertyDao = new PALRepositoryPropertyDao();
					if(isResul) {
						
						// Drops everything up to the last dot plus one more character, then trims:
						// "1.2.3 Sales" has its last dot at index 3, so substring(5) gives "
						// Sales" and then "Sales". An empty name (parent not in the cache) makes
						// substring throw, and the catch records a failure.
						String name1 = frameworkName1.substring(frameworkName1.lastIndexOf(".") + 2).trim();
						bo.set("L3", name1);
						propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L3", name1);
						// The grandparent is found with two queries, first the parent's PLPARENTID
						// and then that row's name and ID; a null map means there is no such
						// ancestor, and the walk stops there.
						String sql2 = "SELECT PLPARENTID FROM App_Act_Coe_Pal_Repository WHERE ID ='" + parentId1 + "'";
						String prd2 = DBSql.getString(sql2);
						String sqlp2 = "SELECT PLNAME,ID FROM App_Act_Coe_Pal_Repository WHERE ID ='" + prd2 + "'";
						RowMap map2 = DBSql.getMap(sqlp2, new Object[0]);
						if(map2!=null) {
							String uuid2 = map2.getString("ID");
							String plName2 = map2.getString("PLNAME");
							String name2 = plName2.substring(plName2.lastIndexOf(".") + 2).trim();
							bo.set("L2", name2);
							propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L2", name2);
							
							String sql1 = "SELECT PLPARENTID FROM App_Act_Coe_Pal_Repository WHERE ID ='" + uuid2 + "'";
							String prd1 = DBSql.getString(sql1);
							String sqlp1 = "SELECT PLNAME,ID FROM App_Act_Coe_Pal_Repository WHERE ID ='" + prd1 + "'";
							RowMap map1 = DBSql.getMap(sqlp1, new Object[0]);
							if(map1!=null) {
								String plName1 = map1.getString("PLNAME");
								String name3 = plName1.substring(plName1.lastIndexOf(".") + 2).trim();
								bo.set("L1", name3);
								bo.set("LEVELS", "4");
								propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L1", name3);
								DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLLEVEL = '4' WHERE ID ='" + uuid + "'" + " AND PLMETHODID != 'process.framework'");
							}else {
								bo.set("L1", name2);
								bo.set("L2", name1);
								bo.set("L3", "/");
								bo.set("LEVELS", "3");
								DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLLEVEL = '3' WHERE ID ='" + uuid + "'"  + " AND PLMETHODID != 'process.framework'");
								propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L3", "/");
								propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L1", name2);
								propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L2", name1);
							}
						}else {
							DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLLEVEL = '2' WHERE ID ='" + uuid + "'"  + " AND PLMETHODID != 'process.framework'");
							propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L2", "/");
							propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L3", "/");
							bo.set("L1", name1);
							bo.set("L2", "/");
							bo.set("L3", "/");
							bo.set("LEVELS", "2");
							propertyDao.updatePropertyByPropertyId(uuid, "Process_Architecture_L1", name1);
						}
						bo.set("RESULT", "成功");
					}
				}catch(Exception e) {
					bo.set("RESULT", "失败");
				}finally {
					// Because the record is created in finally, each matched model yields one
					// result row whether the walk succeeded or threw, and it is written under the
					// admin user context.
					SDK.getBOAPI().createDataBO("BO_EU_PAL_RES_FRARMWORK", bo, UserContext.fromUID("admin"));
				}
			}
		}
	}
	
	public void resNo4() throws HttpException, IOException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("action", "read");
		String sql = "SELECT DATAID FROM BO_EU_OA_COUNT WHERE TITLE like '%关于发布《伊利集团展陈方案设计流程》的通知%'  AND RESULT is null";
		List<RowMap> maps = DBSql.getMaps(sql, new Object[0]);
		System.err.println("====maps=====>" + maps.size());
		for(RowMap rowMap : maps) {
			String dataId = rowMap.getString("DATAID");
			jsonObject.put("dataid", dataId);
			jsonObject.put("status", "1");
			
			// The JSON, with action, dataid and status, is placed unescaped in a CDATA block;
			// jsonObject is reused, so each loop pass overwrites dataid and status.
			String xmlStr = new StringBuilder().append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"webservices.yili.weaver.com.cn\">").append("\n")
					.append("   <soapenv:Header/>")
					.append("   <soapenv:Body>")
					.append("      <web:service>")
					.append("         <web:in0><![CDATA[").append(jsonObject).append("]]>")
					.append("         </web:in0>")
					.append("      </web:service>")
					.append("   </soapenv:Body>")
					.append("</soapenv:Envelope>").toString();
			HttpClient client = new HttpClient();
			int timeout = 10000;									
			String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "readurl");
			// The endpoint comes from an app property; connect and socket timeouts are both 10
			// seconds.
			PostMethod postMethod = new PostMethod(readurl); 
			client.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);
			client.getHttpConnectionManager().getParams().setSoTimeout(timeout);
			RequestEntity requestEntity = new StringRequestEntity(xmlStr, "text/xml", "UTF-8");
			postMethod.setRequestEntity(requestEntity);
			// An IOException from executeMethod leaves the method and skips the remaining rows;
			// the HTTP status is only printed, and RESULT is not changed here.
			int status  = client.executeMethod(postMethod);
			System.err.println("===更新已读结果=====》"+status);
			postMethod.getResponseBodyAsStream();
			
		}
	}
	
	
	/**
	 * Sets RESULT on every notice row whose DATAID appears in BO_ACT_DATAID under the same title
	 * filter, which excludes those rows from resNo4's RESULT is null query.
	 */
	public void resNo3() {
		int count = 0;
		String sql = "SELECT DATAID FROM BO_ACT_DATAID WHERE TITLE like '%关于发布《伊利集团展陈方案设计流程》的通知%'";
		List<RowMap> maps = DBSql.getMaps(sql, new Object[0]);
		System.err.println("获取导的文件数量=====》" + maps.size());
		for(RowMap rowMap : maps) {
			String dataId = rowMap.getString("DATAID");
			String sqls = "UPDATE BO_EU_OA_COUNT SET RESULT = '已推送' WHERE DATAID = '" + dataId + "'";
			count += DBSql.update(sqls);
		}
		System.out.println("总计同步数据======" + count);
	}
	

}

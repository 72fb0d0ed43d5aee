/*
 * Scheduled Quartz job that mirrors each leaf of the PAL repository tree into the knowledge base.
 * For each leaf it walks up to four ancestors by name, creates any missing dimensions from the top
 * down and creates a knowledge card for the leaf when none exists. It then attaches the leaf's
 * uploaded files to the card and publishes the card under its parent's dimension. execute shares
 * one JDBC connection and one admin session with creadteFile, which then calls PublishKnow, and
 * the connection is closed only after the whole loop ends. Every remote action is an ASLP call
 * made in the app context of APPID.
 */
package com.jalmevik.user.apps.integrates.job;

import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.web.UpfileWeb;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;

import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 定时任务：根据PAL资产库创建知识维度、知识卡片及附件并发布
 */
public class InsertKnowlJob implements Job{
	
	//调用ASLP所用的应用ID
	private static String APPID="com.jalmevik.user.apps.yili.integration";
	//执行任务的账号
	private static String USERID="admin";

	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		SDK.getJobAPI().getJobParameter(jobExecutionContext);
		//SessionId获取
		SSOUtil ssoUtil = new SSOUtil();//具有超级管理员身份的命令执行
		String portalUrl = SDK.getPortalAPI().getPortalUrl();
		// Opens a session for USERID without a password, so every ASLP call below carries an
		// administrator session id; the same UserContext is passed down to creadteFile and
		// PublishKnow.
		String sid = ssoUtil.registerClientSessionNoPassword(USERID, "cn", portalUrl, "pc");
		UserContext userContext = UserContext.fromSessionId(sid);
		
		
		System.out.println("创建维度准备开始===============");
		//没有子节点的资产库节点
		String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where ID not in (select PLPARENTID from APP_ACT_COE_PAL_REPOSITORY)";

		// One connection serves every query of the run, including those inside creadteFile and
		// PublishKnow; the finally block closes it even if something in the loop throws.
		Connection oopenJDB = DBSql.open();
		try {
		List<RowMap> list = DBSql.getMaps(oopenJDB, sql);
		
		for(RowMap bo:list) {
			//上级节点名称
			String repository_sql = "select PLNAME from APP_ACT_COE_PAL_REPOSITORY where ID IN (select PLPARENTID from APP_ACT_COE_PAL_REPOSITORY where PLNAME ='"
									+ escapeSql(bo.getString("PLNAME")) + "')";
			// Parents are found by matching the child's name, not its ID. When the leaf has no
			// parent, the leaf's own name is used, which makes entry 1 equal entry 0.
			String PLNAME = DBSql.getString(oopenJDB, repository_sql);
			System.out.println("repository_sql>>>>>>>>>>>>>>>>>>>" + repository_sql);
			if(StringUtils.isEmpty(PLNAME)) {
				PLNAME = bo.getString("PLNAME");
			}
			// add_name is the parent name with a trailing comma, e.g. parent P gives P, which
			// PublishKnow turns back into the IN list of dimension names to publish under.
			String add_name = PLNAME + ",";
			System.out.println("add_name==============" + add_name);

			//由下至上的层级名称
			Map names = new LinkedHashMap();
			names.put(0, bo.getString("PLNAME"));
			names.put(1, PLNAME);
			// names ends up with two to five entries, leaf first. Example: leaf L under P, where
			// P's category lookup returns process and P has no parent row. At i = 2 the category
			// label is stored at key 2 and the loop breaks, giving {0: L, 1: P, 2: label}.
			for(int i = 2; i < 5; i++) {
				String repository_sqls = "select PLNAME from APP_ACT_COE_PAL_REPOSITORY where ID IN (select PLPARENTID from APP_ACT_COE_PAL_REPOSITORY where PLNAME ='"
										+ escapeSql(PLNAME) + "')";
				String parent_name = DBSql.getString(oopenJDB, repository_sqls);
				//最一级父流程的层级
				String util_space = "select  PLCATEGORY from  APP_ACT_COE_PAL_REPOSITORY where PLPARENTID in ('control','data','itsystem','org','process') and PLNAME = '"
										+ escapeSql(PLNAME) + "'";
				String fisrt_name = DBSql.getString(oopenJDB, util_space);
				// When the current name sits directly under a top-level category, its label is
				// stored at i. If a parent exists, names.put(i, PLNAME) below overwrites that label, so the label
				// remains only when the walk ends at the top.
				if(fisrt_name.equals("process")) {
					names.put(i, "流程制度");
				} else if (fisrt_name.equals("org")) {
					names.put(i, "组织");
				} else if (fisrt_name.equals("data")) {
					names.put(i, "数据");
				} else if (fisrt_name.equals("itsystem")) {
					names.put(i, "IT系统");
				} else if (fisrt_name.equals("control")) {
					names.put(i, "控制");
				}
				if(StringUtils.isEmpty(parent_name)) {
					break;
				}
				PLNAME = parent_name;
				names.put(i, PLNAME);
			}

			String dimensionId = "";
			String de_name = "";
			//从最上层开始，缺少的维度逐级创建
			for(int i = names.size() - 1; i >= 0; i--) {
				// Skips the leaf when it has no parent, since entry 1 already holds the same name.
				if(i == 0 && names.get(0).equals(names.get(1))) {
					continue;
				}
				String dimensionId_sql = "SELECT ID FROM APP_ACT_KMS_DIMENSION where DIMENSIONNAME ='"
										+ escapeSql(names.get(i)) + "'";
				dimensionId = DBSql.getString(oopenJDB, dimensionId_sql);
				// Only names without a dimension are acted on; any existing dimension with the
				// same name counts as done, wherever it sits.
				if(StringUtils.isEmpty(dimensionId)) {
					String sql_Framework = "select PLNAME from APP_ACT_COE_PAL_REPOSITORY where PLMETHODID = 'process.framework' and PLNAME = '"
											+ escapeSql(names.get(i)) + "'";
					String framework = DBSql.getString(oopenJDB, sql_Framework);
					// The leaf itself becomes a knowledge card rather than a dimension, unless a
					// process.framework node has the same name. Every other level, and such a
					// framework leaf, becomes a dimension.
					if(bo.getString("PLNAME").equals(names.get(i)) && StringUtils.isEmpty(framework)) {
						String card_sql = "select ID from APP_ACT_KMS_CARD where CARDNAME ='"
											+ escapeSql(names.get(i)) + "'";
						String card = DBSql.getString(oopenJDB, card_sql);
						// An existing card with the leaf's name is reused: only its files are
						// attached and it is published.
						if(StringUtils.isNotEmpty(card)) {
							creadteFile(userContext,oopenJDB,bo.getString("PLNAME"),add_name);
						} else {
							//创建知识卡片
							String aslp_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
							Map params_create = new HashMap();
							params_create.put("securityLevel",0);
							params_create.put("knwlName",names.get(i));
							params_create.put("isComment",true);
							params_create.put("isRate",true);
							params_create.put("validDate","2099-12-31");
							params_create.put("onlineLevel",1);
							params_create.put("createUser", "admin");
							params_create.put("cardContext","");
							params_create.put("sid", userContext.getSessionId());

							AppAPI appAPI_create = SDK.getAppAPI();
							// The response is only printed; creadteFile then finds the new card by
							// name to get its ID.
							ResponseObject ro_create = appAPI_create.callASLP(appAPI_create.getAppContext(APPID), aslp_create, params_create);
							System.out.println("ro_create================" + ro_create);

							creadteFile(userContext,oopenJDB,names.get(i).toString(),add_name);
						}
					} else {
						//创建维度，上级为上一层名称对应的维度
						String sourceAppId = APPID;
						String aslps_de = "aslp://com.evvalio.apps.kms/createDimension";
						Map paramss = new HashMap();
						paramss.put("isExamine",false);
						paramss.put("isEnabled",true);
						paramss.put("showType",1);
						paramss.put("memo","");
						paramss.put("createUser","admin");
						paramss.put("dimensionName",names.get(i));
						// The parent is the dimension named by the next higher entry. For the
						// topmost entry there is no i + 1 key, so escapeSql receives null and the
						// lookup runs with the text null.
						String dimensionId_sql_i = "SELECT ID FROM APP_ACT_KMS_DIMENSION where DIMENSIONNAME ='"
											+ escapeSql(names.get(i + 1)) + "'";
						de_name = DBSql.getString(oopenJDB, dimensionId_sql_i);
						paramss.put("parentId",de_name);
						paramss.put("sid",userContext.getSessionId());
						AppAPI appAPIs = SDK.getAppAPI();
						ResponseObject ros = appAPIs.callASLP(appAPIs.getAppContext(sourceAppId), aslps_de, paramss);
						System.out.println("ros==================" + ros);
					}
				}
			}
		}
		} finally {
			DBSql.close(oopenJDB);
		}
		System.out.println("定时器执行完毕");
	}

	//SQL字符串字面量中的单引号转义
	private static String escapeSql(Object value) {
		// Doubles single quotes so a name can sit inside a quoted SQL literal; String.valueOf
		// turns null into the text null instead of throwing.
		return String.valueOf(value).replace("'", "''");
	}
	
	//创建附件
	public void creadteFile(UserContext userContext ,Connection oopenJDB,String name , String add_name) {
		
		String sourceAppId = APPID;
		String aslp = "aslp://com.evvalio.apps.kms/CreateFile";	    
	       String sql = "SELECT ID FROM APP_ACT_KMS_CARD WHERE CARDNAME = '" + escapeSql(name) + "'";
	       // Cards are matched by CARDNAME only; with no card of that name, nothing is attached or
	       // published.
	       String id = DBSql.getString(oopenJDB, sql);
	       if(StringUtils.isNotEmpty(id)){

	    	   // Lists repository nodes with this name whose PLMETHODID is non-null, since a SQL
	    	   // IN over the distinct method IDs never matches a null.
	    	   String sql_A = "SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY  where PLNAME = '" + escapeSql(name) + "' "
							+ " AND PLMETHODID IN  "
							+ " (select distinct PLMETHODID from  APP_ACT_COE_PAL_REPOSITORY)";

	    	   List<RowMap> rows_w = DBSql.getMaps(oopenJDB, sql_A);

	    	   for(RowMap bo_m:rows_w) {
			       // One parameter map serves every file of this node; its dc entry is replaced
			       // before each CreateFile call, so each call carries only the current file.
			       Map paramss = new HashMap();
				   paramss.put("cardId",id);
				   paramss.put("sid",userContext.getSessionId());
				   UpfileWeb upfileWeb = new UpfileWeb(userContext);

		    	   //附件表查询
				    String sql_upfile= "select * from APP_ACT_COE_PAL_UPFILE where palrepositoryid in "
								+ " (select ID from APP_ACT_COE_PAL_REPOSITORY  where PLNAME= '" + escapeSql(bo_m.getString("PLNAME")) + "')" ;
				    List<RowMap> maps = DBSql.getMaps(oopenJDB, sql_upfile);
		    	   for(RowMap row:maps) {
			    		UpfileModel upfileModel = new UpfileModel();
			    		upfileModel.setType(row.getString("FILETYPE"));
						upfileModel.setFileName(row.getString("FILENAME"));
						upfileModel.setPl_uuid(row.getString("PALREPOSITORYID"));
						upfileModel.setShape_uuid(row.getString("SHAPEID"));
						// The DCContext for a file is built from the type, name, repository node
						// and shape stored in its upfile row.
						DCContext dcContexts = upfileWeb.getDCContext(upfileModel);
						paramss.put("dc",dcContexts);

					   AppAPI appAPIs = SDK.getAppAPI();
					   ResponseObject ros = appAPIs.callASLP(appAPIs.getAppContext(sourceAppId), aslp, paramss);

						System.out.println("流程模型附件的生成=============" + ros);
		    	   }
	    	   }
			   // Publishing runs once per card, after its file loops, even when the node has no
			   // files.
			   PublishKnow(userContext,oopenJDB,add_name,id);
	       }
	}

	
	//流程模型知识发布
	public void PublishKnow(UserContext userContext,Connection oopenJDB,String add_name, String id) {

        // Strips the trailing comma, escapes quotes, then quotes each name and joins them into an
        // IN list: P, becomes 'P', and A,B, becomes 'A','B'.
        String result = escapeSql(add_name.substring(0,add_name.length()-1));
        String[] deptSplit = result.split(",");
        if(deptSplit.length==1) {
        	result="'"+deptSplit[0]+"'";
        }
        result="'"+StringUtils.join(deptSplit,"','")+"'";
        System.out.println(">>>>>NO ="+result);
        String sql = "SELECT ID FROM APP_ACT_KMS_DIMENSION where DIMENSIONNAME IN (" + result + ") " ;
		List<RowMap> maps = DBSql.getMaps(oopenJDB, sql);
		// When no dimension has the parent name, the parent's own PLPARENTID is read. If it is one
		// of the five category keys, the dimension with that category's fixed label is used;
		// otherwise maps stays empty.
		if(maps.size()==0) {
			//未找到维度时按顶级分类对应的维度发布
			String sql_DIMENSIONNAME = "SELECT PLPARENTID FROM APP_ACT_COE_PAL_REPOSITORY where PLNAME IN (" + result + ") " ;
			String maps_first = DBSql.getString(oopenJDB, sql_DIMENSIONNAME);
			if(maps_first.equals("itsystem")) {
			    String sql_id= "SELECT ID FROM APP_ACT_KMS_DIMENSION where DIMENSIONNAME ='"+ "IT系统" +"' " ;
			    maps = DBSql.getMaps(oopenJDB, sql_id);
			}	
			else if(maps_first.equals("control")) {
			    String sql_id= "SELECT ID FROM APP_ACT_KMS_DIMENSION where DIMENSIONNAME ='"+ "控制" +"' " ;
			    maps = DBSql.getMaps(oopenJDB, sql_id);
			}
			else if(maps_first.equals("process")) {
			    String sql_id= "SELECT ID FROM APP_ACT_KMS_DIMENSION where DIMENSIONNAME ='"+ "流程制度" +"' " ;
			    maps = DBSql.getMaps(oopenJDB, sql_id);
			}
			else if(maps_first.equals("org")) {
			    String sql_id= "SELECT ID FROM APP_ACT_KMS_DIMENSION where DIMENSIONNAME ='"+ "组织" +"' " ;
			    maps = DBSql.getMaps(oopenJDB, sql_id);
			}
			else if(maps_first.equals("data")) {
			    String sql_id= "SELECT ID FROM APP_ACT_KMS_DIMENSION where DIMENSIONNAME ='"+ "数据" +"' " ;
			    maps = DBSql.getMaps(oopenJDB, sql_id);
				}
	      }
	    
		
		String aslp = "aslp://com.evvalio.apps.kms/PublishKnwl";
		String sourceAppId = APPID;
		Map params = new HashMap();
		String ids= "";
		
		// With no dimension found, the else branch collects nothing, so the method prints a notice
		// and returns without publishing.
		if(maps.size()!=0) {
			for(RowMap rowmap:maps) {
		    	  ids += rowmap.getString("ID")+",";
			}
			ids = ids.substring(0,ids.length()-1);
		}else {
			for(RowMap rowmap:maps) {
				ids += rowmap.getString("ID")+",";
			}
			if(ids.isEmpty()) {
				System.out.println("知识发布============未找到维度");
				return;
			}
			ids = ids.substring(0,ids.length()-1);
		}
		
		// Dimension IDs are passed as a JSON array string, e.g. ids d1,d2 becomes ["d1","d2"].
		String[] deptSplit_id = ids.split(",");
		JSONArray jsonArray = new JSONArray();
		for(String id_names:deptSplit_id) {
			jsonArray.add(id_names);
		}
		
		// Adding a comma before splitting still yields one element, because String.split drops
		// trailing empty strings: card ID c1 becomes c1, and then ["c1"].
		id=id+",";
        String[] deptSplit_das = id.split(",");
        JSONArray jsonArray_das = new JSONArray();
        for(String das:deptSplit_das) {
        	jsonArray_das.add(das);
        }
        
		params.put("dimensionIDArray", jsonArray.toString());
		params.put("knwlIDArray",jsonArray_das.toString());
		params.put("sid",userContext.getSessionId());
		AppAPI appAPI = SDK.getAppAPI();
		ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
		System.out.println("知识发布============" + ro);
	}
	
}

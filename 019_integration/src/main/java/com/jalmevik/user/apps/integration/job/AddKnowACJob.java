/*
 * Grants knowledge-base access for published documents: each record in BO_ACT_COE_PUBLISH is
 * turned into an access list, and that list is sent to the kms app's AddKnwlAC service for every
 * document linked to the record. The list is built from a scope flag. Scope "1" collects every
 * user in ORGUSER. Any other value walks the chosen departments and their sub-departments,
 * filtering users by optional post and level lists. When scope is "0" and only departments are
 * given, whole departments are granted instead of single users. Everything runs under an admin
 * session registered at the start of execute, and that session id is passed to each service call.
 */
package com.jalmevik.user.apps.integration.job;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The scheduler runs this through IJob; all per-run data lives in locals, so each execute call
 * starts with empty user lists.
 */
public class AddKnowACJob implements IJob {

	/**
	 * Source application whose context AddKnwlAC uses when it makes the ASLP call.
	 */
	private static String APPID = "com.jalmevik.user.apps.yili.integration";
	/**
	 * Account for which execute registers a session without a password; its session id becomes the
	 * sid sent with each access request.
	 */
	private static String USERID = "admin";

	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		SDK.getJobAPI().getJobParameter(jobExecutionContext);

		SSOUtil ssoUtil = new SSOUtil();
		String portalUrl = SDK.getPortalAPI().getPortalUrl();
		// Registers a client session for USERID against the portal URL with no password. The
		// resulting sid becomes the UserContext whose session id is later handed to AddKnwlAC, so
		// this must run before the loop.
		String sid = ssoUtil.registerClientSessionNoPassword(USERID, "cn", portalUrl, "pc");
		UserContext userContext = UserContext.fromSessionId(sid);

		// Loads every publish record; each one drives a separate access grant below.
		List<BO> bo_act_coe_publish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).list();

		// Each publish record is handled on its own. uid and new_uid start empty for every record,
		// and uid gathers a comma-terminated list of user ids that may hold duplicates until the
		// dedup step at the end of the record's branch.
		for (BO bo : bo_act_coe_publish) {
			// 此变量为组织架构的赋权参数
			String uid = "";
			String new_uid = "";
			if (bo != null) {
				String da = bo.getString("SEND_SCOP");
				// Scope "1" takes every USERID in ORGUSER and ignores the department, post and
				// level fields; with two users the string becomes "u1,u2,".
				if (da.equals("1")) {
					List<RowMap> select_userid_from_orguser = DBSql.getMaps("select USERID from ORGUSER");
					for (RowMap row : select_userid_from_orguser) {
						uid += row.getString("USERID") + ",";
					}
				} else {
					// A null list turns that filter off. A post field of "P1,P2" gives the list
					// [P1, P2], while an empty field leaves the list null so every position
					// passes.
					List posts_list = null;
					// 第一步
					// 获取发布范围组织架构
					String[] strs = bo.getString("SEND_SCOPE_ORG").split(",");
					// 第二步
					// 获取职位
					if (StringUtils.isNotEmpty(bo.getString("SEND_SCOPE_POST"))) {
						String[] posts = bo.getString("SEND_SCOPE_POST").split(",");
						 posts_list = Arrays.asList(posts);
					}
					List ranks_list = null;
							
					// 第三步
					// 获取级别
					if (StringUtils.isNotEmpty(bo.getString("SEND_SCOPE_LEVEL"))) {
						// Levels are compared with each user's Ext2 value, and the same
						// null-means-off rule as for posts applies.
						String[] ranks = bo.getString("SEND_SCOPE_LEVEL").split(",");
						 ranks_list = Arrays.asList(ranks);
					}
						// 第四步
						// 循环查询每一层部门(本部门)
						for(String depaartid:strs){
							DepartmentModel departmentModel = SDK.getORGAPI().getDepartmentById(depaartid);
							if (departmentModel == null) {
								continue;
							}
							boolean existSubModelOfCache = departmentModel.isExistSubModelOfCache();
							//判定是否有子部门  有则为true
							if(existSubModelOfCache){
								// Parent and child users both land in uid, so one person can
								// appear more than once; duplicates are removed after the walk.
								uid += deptUsers(depaartid, posts_list, ranks_list);
								// Children are read from ORGDEPARTMENT by PARENTDEPARTMENTID,
								// while the choice to descend comes from the cached model's
								// sub-department flag.
								List<RowMap> maps = DBSql.getMaps("SELECT * FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID = ?", depaartid);
								for (RowMap row : maps) {
									//第一层部门(子部门)
							    	 String id = row.getString("ID");
							    	 DepartmentModel model = SDK.getORGAPI().getDepartmentById(id);
									 //判定是否有子部门  
							    	 if(model.isExistSubModelOfCache()){
										uid += deptUsers(id, posts_list, ranks_list);
										// Each deeper level repeats the same step. If the
										// department has children, its own filtered users are
										// added and its children are fetched; otherwise the leaf's
										// users are added inline.
										List<RowMap> rowMapList = DBSql.getMaps("SELECT * FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID = ?", id);
										for (RowMap wo : rowMapList) {
											//第二层部门(子部门的子部门)
									    	 String ids = wo.getString("ID");
									    	 DepartmentModel model1 = SDK.getORGAPI().getDepartmentById(ids);
											 //判定是否有子部门  
									    	 if(model1.isExistSubModelOfCache()){
												uid += deptUsers(ids, posts_list, ranks_list);
												List<RowMap> rowMapLists = DBSql.getMaps("SELECT * FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID = ?", ids);
												//第三层部门
												for (RowMap wsa : rowMapLists) {
											    	 String wsaString = wsa.getString("ID");
											    	 DepartmentModel model2 = SDK.getORGAPI().getDepartmentById(wsaString);
											    	 if(model2.isExistSubModelOfCache()){
														uid += deptUsers(wsaString, posts_list, ranks_list);
														List<RowMap> rowMapList1 = DBSql.getMaps("SELECT * FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID = ?", wsaString);
														for (RowMap rows : rowMapList1) {
															//第四层部门
													    	 String rowsString = rows.getString("ID");
													    	 DepartmentModel model3 = SDK.getORGAPI().getDepartmentById(rowsString);
													    	 if(model3.isExistSubModelOfCache()){
																uid += deptUsers(rowsString, posts_list, ranks_list);
																List<RowMap> rowMapList2 = DBSql.getMaps("SELECT * FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID = ?", rowsString);
																//第五层部门
																for (RowMap ormap : rowMapList2) {
																	String rowsString1 = ormap.getString("ID");
																	DepartmentModel model4 = SDK.getORGAPI().getDepartmentById(rowsString1);
																	if(model4.isExistSubModelOfCache()){
																		uid += deptUsers(rowsString1, posts_list, ranks_list);
																		List<RowMap> rowMaps = DBSql.getMaps("SELECT * FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID = ?", rowsString1);
																		// 第六层部门
																		for (RowMap owmapr : rowMaps) {
																			String row_id = owmapr.getString("ID");
																			DepartmentModel model5 = SDK.getORGAPI().getDepartmentById(row_id);
																			if(model5.isExistSubModelOfCache()){
																				uid += deptUsers(row_id, posts_list, ranks_list);
																				List<RowMap> rowMapList3 = DBSql.getMaps("SELECT * FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID = ?", row_id);
																				for (RowMap owzmap : rowMapList3) {
																					String idsa = owzmap.getString("ID");
																					DepartmentModel model6 = SDK.getORGAPI().getDepartmentById(idsa);
																			    	 // At the deepest level handled, a department that
																			    	 // still has sub-departments is skipped with
																			    	 // continue. Neither its own users nor anything below
																			    	 // it is added; only leaves at this level contribute.
																			    	 if(model6.isExistSubModelOfCache()){
																			    		 continue;
																			    	 }else{
																			    		 //得到此部门的所有的用户信息
																			    		 List<UserModel> allUsersByDepartments = SDK.getORGAPI().getAllUsersByDepartment(idsa);
																			    		 for(UserModel user:allUsersByDepartments){
																			    			 //如果职位和级别的值不为空
																			    			 if(posts_list !=null&&ranks_list !=null){
																			    				 if(posts_list.contains(user.getPositionNo())){
																			    					 if(ranks_list.contains(user.getExt2())){
																			    					 uid +=user.getUID()+",";
																			    					 }
																			    				 }
																							//如果职位值不为空并且级别的值为空
																			    			 }else if(posts_list !=null&&ranks_list ==null){
																			    				 if(posts_list.contains(user.getPositionNo())){
																									 uid +=user.getUID()+",";
																								 }
																							//如果职位的值为空并且级别的值不为空
																			    			 }else if(posts_list ==null&&ranks_list !=null){
																			    				 if(ranks_list.contains(user.getExt2())){
																			    					 uid +=user.getUID()+",";
																			    				 }
																		    				 }else{//如果职位和级别的值都为空
																		    					 uid +=user.getUID()+",";
																		    				 }
																			    		 }
																			    	 }
																				}
																			 }else{
																				//得到此部门的所有的用户信息
																	    		List<UserModel> allUsersByDepartments = SDK.getORGAPI().getAllUsersByDepartment(row_id);
																	    		for(UserModel user:allUsersByDepartments){
																	    			 //如果职位和级别都不为空
																	    			 if(posts_list !=null&&ranks_list !=null){
																	    				 if(posts_list.contains(user.getPositionNo())){
																	    					 if(ranks_list.contains(user.getExt2())){
																	    					 uid +=user.getUID()+",";
																	    					 }
																	    				 }
																					 //如果职位不为空并且级别为空
																	    			 }else if(posts_list !=null&&ranks_list ==null){
																	    				 if(posts_list.contains(user.getPositionNo())){
																							 uid +=user.getUID()+",";
																						 }
																					 //如果职位为空并且级别不为空
																	    			 }else if(posts_list ==null&&ranks_list !=null){
																	    				 if(ranks_list.contains(user.getExt2())){
																	    					 uid +=user.getUID()+",";
																	    				 }
																    				 }else{//如果职位和级别都为空
																    					 uid +=user.getUID()+",";
																    				 }
																	    		}
																			}
																		}
																	}else{
																		//得到此部门的所有的用户信息
																		List<UserModel> allUsersByDepartments = SDK.getORGAPI().getAllUsersByDepartment(rowsString1);
																		for(UserModel user:allUsersByDepartments){
																			 //如果职位和级别不为空
																			 if(posts_list !=null&&ranks_list !=null){
																				 if(posts_list.contains(user.getPositionNo())){
																					 if(ranks_list.contains(user.getExt2())){
																					 uid +=user.getUID()+",";
																					 }
																				 }
																			//如果职位不为空并且级别为空
																			 }else if(posts_list !=null&&ranks_list ==null){
																				 if(posts_list.contains(user.getPositionNo())){
																						 uid +=user.getUID()+",";
																					 }
																			//如果职位为空并且级别不为空
																			 }else if(posts_list ==null&&ranks_list !=null){
																				 if(ranks_list.contains(user.getExt2())){
																					 uid +=user.getUID()+",";
																				 }
																			 }else{//如果职位和级别都为空
																				 uid +=user.getUID()+",";
																			 }
																		}
																	}
																}
															}else{
																//得到此部门的所有的用户信息
																List<UserModel> allUsersByDepartments = SDK.getORGAPI().getAllUsersByDepartment(rowsString);
																for(UserModel user:allUsersByDepartments){
																	 //如果职位和级别不为空
																	 if(posts_list !=null&&ranks_list !=null){
																		 if(posts_list.contains(user.getPositionNo())){
																			 if(ranks_list.contains(user.getExt2())){
																			 uid +=user.getUID()+",";
																			 }
																		 }
																	//如果职位不为空并且级别为空
																	 }else if(posts_list !=null&&ranks_list ==null){
																		 if(posts_list.contains(user.getPositionNo())){
																				 uid +=user.getUID()+",";
																			 }
																	//如果职位为空并且级别不为空
																	 }else if(posts_list ==null&&ranks_list !=null){
																		 if(ranks_list.contains(user.getExt2())){
																			 uid +=user.getUID()+",";
																		 }
																	 }else{//如果职位和级别都为空
																		 uid +=user.getUID()+",";
																	 }
																}
															}
														}
											    	}else{
											    		//得到此部门的所有的用户信息
											    		List<UserModel> allUsersByDepartments = SDK.getORGAPI().getAllUsersByDepartment(wsaString);
											    		for(UserModel user:allUsersByDepartments){
											    			 //如果职位和级别都不为空
											    			 if(posts_list !=null&&ranks_list !=null){
											    				 if(posts_list.contains(user.getPositionNo())){
											    					 if(ranks_list.contains(user.getExt2())){
											    					 uid +=user.getUID()+",";
											    					 }
											    				 }
											    		//如果职位不为空并且级别为空
											    			 }else if(posts_list !=null&&ranks_list ==null){
											    				 if(posts_list.contains(user.getPositionNo())){
																	 uid +=user.getUID()+",";
																 }
															//如果职位为空并且级别不为空
											    			 }else if(posts_list ==null&&ranks_list !=null){
											    				 if(ranks_list.contains(user.getExt2())){
											    					 uid +=user.getUID()+",";
											    				 }
														 }else{//如果职位和级别都为空
															 uid +=user.getUID()+",";
														 }
											    		}
											    	}
												}
									    	}else{
									    		//得到此部门的所有的用户信息
									    		List<UserModel> allUsersByDepartments = SDK.getORGAPI().getAllUsersByDepartment(ids);
									    		for(UserModel user:allUsersByDepartments){
									    			 //如果职位和级别都不为空
									    			 if(posts_list !=null&&ranks_list !=null){
										    			 if(posts_list.contains(user.getPositionNo())){
										    				 if(ranks_list.contains(user.getExt2())){
										    				 uid +=user.getUID()+",";
										    				 }
										    			 }
									    	 //如果职位不为空并且级别为空
											    		 }else if(posts_list !=null&&ranks_list ==null){
											    			 if(posts_list.contains(user.getPositionNo())){
																 uid +=user.getUID()+",";
															 }
														//如果职位为空并且级别不为空
											    		 }else if(posts_list ==null&&ranks_list !=null){
											    			 if(ranks_list.contains(user.getExt2())){
											    				 uid +=user.getUID()+",";
											    			 }
														 }else{//如果职位和级别都为空
											    			 uid +=user.getUID()+",";
											    		 }
									    		 }
									    	}
										}
							    	 }else{
							    		//得到此部门的所有的用户信息
							    		List<UserModel> allUsersByDepartments = SDK.getORGAPI().getAllUsersByDepartment(id);
							    		for(UserModel user:allUsersByDepartments){
							    			 //如果职位和级别都不为空
							    			 if(posts_list !=null&&ranks_list !=null){
								    			 if(posts_list.contains(user.getPositionNo())){
								    				 if(ranks_list.contains(user.getExt2())){
								    				 uid +=user.getUID()+",";
								    				 }
								    			 }
							    		 //如果职位不为空并且级别为空
								    		 }else if(posts_list !=null&&ranks_list ==null){
								    			 if(posts_list.contains(user.getPositionNo())){
													 uid +=user.getUID()+",";
												 }
											//如果职位为空并且级别不为空
								    		 }else if(posts_list ==null&&ranks_list !=null){
								    			 if(ranks_list.contains(user.getExt2())){
								    				 uid +=user.getUID()+",";
								    			 }
											 }else{//如果职位和级别都为空
								    			 uid +=user.getUID()+",";
								    		 }
							    		 }
							    	 }
								}
								
							}else{
								//得到此部门的所有的用户信息
	    						List<UserModel> allUsersByDepartment = SDK.getORGAPI().getAllUsersByDepartment(depaartid);
	            				// A chosen department without sub-departments contributes only its
	            				// own users, filtered by the same rules.
	            				for(UserModel user:allUsersByDepartment){
	            					 //如果职位和级别都不为空
	            					 if(posts_list !=null&&ranks_list !=null){
	    		    					 if(posts_list.contains(user.getPositionNo())){
	    		    						 if(ranks_list.contains(user.getExt2())){
		    	    		 			 uid +=user.getUID()+",";
		    	    		 		 }
	    		    					 }
							     //如果职位不为空并且级别为空
							    	 }else if(posts_list !=null&&ranks_list ==null){
								    	 if(posts_list.contains(user.getPositionNo())){
	    		    		 			 uid +=user.getUID()+",";
	    		    		 		 }
							      //如果职位为空并且级别不为空
							    	 }else if(posts_list ==null&&ranks_list !=null){
							    		 if(ranks_list.contains(user.getExt2())){
	    	    		 			 uid +=user.getUID()+",";
	    	    		 		 }
							      //如果职位和级别都为空
							    	 }else{
						    			 	 uid +=user.getUID()+",";
						    	     	}
	            				}
							}
						}
					}
				// Trims the trailing comma, splits the ids and passes them through a HashSet, so
				// their order is not kept. For example, "u1,u2,u1," becomes "u1,u2,u1", then a set
				// of u1 and u2, and new_uid ends as those two ids each followed by a comma.
				if (StringUtils.isNotEmpty(uid)) {
					uid = uid.substring(0, uid.length() - 1);
					String[] split = uid.split(",");
					List<String> list = new ArrayList<String>(Arrays.asList(split));
					HashSet h = new HashSet(list);
					list.clear();
					list.addAll(h);
					for (String userid : list) {
						new_uid += userid + ",";
					}
				}

			}
			// Removes the final comma from new_uid when any id was collected.
			if (StringUtils.isNotEmpty(new_uid)) {
				new_uid = new_uid.substring(0, new_uid.length() - 1);
			}
			// Built once per publish record and reused for every document call below; the array
			// stays empty unless SEND_SCOP is "0".
			JSONArray jsonArray = new JSONArray();
			if (bo.getString("SEND_SCOP").equals("0")) {
				String departId = bo.getString("SEND_SCOPE_ORG");
				// When departments are set and both level and post are empty, each department id
				// becomes one department-type entry instead of a list of its users; "D1,D2" gives
				// two entries.
				if (StringUtils.isNotEmpty(departId) && StringUtils.isEmpty(bo.getString("SEND_SCOPE_LEVEL"))
						&& StringUtils.isEmpty(bo.getString("SEND_SCOPE_POST"))) {
					String[] strs = departId.split(",");

					for (String departmentid : strs) {
						JSONObject jsonObjecta = new JSONObject();
						jsonObjecta.put("assignmentType", "department");
						jsonObjecta.put("assignmentId", departmentid);
						jsonArray.add(jsonObjecta);
					}
				} else {
					// Otherwise uid, whose trailing comma was trimmed when it was non-empty, is
					// split and deduplicated again, and each id becomes one user-type entry.
					String[] split = uid.split(",");
					List<String> list = new ArrayList<String>(Arrays.asList(split));
					HashSet h = new HashSet(list);
					list.clear();
					list.addAll(h);
					for (String user_id : list) {
						JSONObject jsonObjecta = new JSONObject();
						jsonObjecta.put("assignmentType", "user");
						jsonObjecta.put("assignmentId", user_id);
						jsonArray.add(jsonObjecta);
					}

				}

			}

			// 发布
			List<BO> list = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N", true)
					.addQuery("BINDID=", bo.getString("BINDID")).list();
			// Published documents are found through the record's BINDID. Each PUBLISHFILEID is
			// looked up in APP_ACT_COE_PAL_REPOSITORY, and that row's EXT4 value serves as the
			// knowledge id. Rows that are missing or have an empty EXT4 are skipped.
			for (BO bo_N : list) {
				String pr_id = bo_N.getString("PUBLISHFILEID");
				RowMap map = DBSql.getMap(
						"SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = ?", pr_id);
				if (map != null) {
					String ext4 = map.getString("EXT4");
					if (StringUtils.isNotEmpty(ext4)) {
						AddKnwlAC(jsonArray, userContext.getSessionId(), ext4);
					}
				}
			}

			// 变更
			List<BO> boList = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_C", true)
					.addQuery("BINDID=", bo.getString("BINDID")).list();
			// Changed documents under the same BINDID are handled the same way, taking the new
			// file id from CHANGEDFILEIDNEW, so a document listed in both tables receives the
			// access list twice.
			for (BO bo_N : boList) {
				String pr_id = bo_N.getString("CHANGEDFILEIDNEW");
				RowMap map = DBSql.getMap("SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = ?", pr_id);
				if (map != null) {
					String ext4 = map.getString("EXT4");
					if (StringUtils.isNotEmpty(ext4)) {
						AddKnwlAC(jsonArray, userContext.getSessionId(), ext4);
					}
				}
			}

		}

	}

	/**
	 * Returns the UIDs of the department's users that pass both filters, each followed by a comma,
	 * or an empty string when none pass. A null list disables that filter, so with posts null and
	 * ranks [L1] only users whose Ext2 is L1 are kept.
	 */
	private String deptUsers(String deptId, List posts_list, List ranks_list) {
		String s = "";
		List<UserModel> users = SDK.getORGAPI().getAllUsersByDepartment(deptId);
		for (UserModel user : users) {
			if ((posts_list == null || posts_list.contains(user.getPositionNo()))
					&& (ranks_list == null || ranks_list.contains(user.getExt2()))) {
				s += user.getUID() + ",";
			}
		}
		return s;
	}

	/**
	 * Sends one access list for one knowledge id to the kms app's AddKnwlAC ASLP service, with
	 * acList, sid and knwlId as parameters. The call is made from the APPID app context, and the
	 * method returns whether the response reported success.
	 */
	public boolean AddKnwlAC(JSONArray jsonArray, String sid, String knwlId) {
		String sourceAppId = APPID; // 你的源应用ID
		String aslp = "aslp://com.evvalio.apps.kms/AddKnwlAC";

		Map params = new HashMap();
		params.put("acList", jsonArray);
		params.put("sid", sid);
		params.put("knwlId", knwlId);

		AppAPI appAPI = SDK.getAppAPI();
		ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
		return ro.isOk();
	}
}

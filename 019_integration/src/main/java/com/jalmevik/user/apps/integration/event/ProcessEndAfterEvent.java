/*
 * When the engine runs this listener, it reads the publish header row bound to the process
 * instance, pushes a to-read item through a docview ASLP call, works out a reader list from the
 * send scope, and posts a JSON "read" message inside a SOAP envelope to an external service,
 * saving each returned user/dataid pair. It then walks three detail tables bound to the same
 * instance. For new and changed repository files it creates a knowledge card through KMS ASLP
 * services, grants access, stores the card id in EXT4, attaches documents and publishes. For
 * replaced and stopped files it cancels the card and clears EXT4. The reader ids gathered in uid
 * feed both the SOAP message and the user-level access lists, and any exception is printed and
 * swallowed.
 */
package com.jalmevik.user.apps.integration.event;

import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.web.UpfileWeb;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.evvalio.sdk.local.api.LogAPI;
import com.evvalio.sdk.local.api.Logger;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.integration.oa.TaskListener;
import com.jalmevik.user.apps.app20250109170254.utils.UtilUrl;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Listener with no mutable fields. The main execute method holds all orchestration, and the public
 * helpers below each wrap one ASLP call or one attachment step that execute triggers in a fixed
 * order.
 */
public class ProcessEndAfterEvent extends ExecuteListener {

	private Logger logger = LogAPI.getLogger(TaskListener.class);

	/**
	 * Fixed metadata required by ExecuteListener; none of these three values is read anywhere else
	 * in this class.
	 */
	@Override
	public String getVersion() {
		return "0.0.1";
	}

	@Override
	public String getProvider() {
		return "EvvaLio";
	}

	@Override
	public String getDescription() {
		return "流程结束后发送代阅任务";
	}

	/**
	 * Runs as one try block, so the first failure at any stage stops all later stages. For
	 * example, a SOAP parse error means no knowledge cards are created and no stopped files are
	 * cancelled. Stage order matters: uid is filled during the reader scan and reused later for
	 * the access lists.
	 */
	@Override
	public void execute(ProcessExecutionContext processExecutionContext) throws Exception {
		// 获取数据库连接
		Connection con = DBSql.open();
		// The portal base is used only for the PC link. The mobile link below has its own fixed
		// base.
		String portalUrl = SDK.getPortalAPI().getPortalUrl();
		System.out.println("portal======>>>>" + portalUrl);
		try {
			// The PC link carries both the process instance id and the task instance id, so the
			// external system can open the page for this exact instance and task.
			String url = portalUrl + "/r/or?cmd=com.yili_process_page&oauthName=oauthLogin&processInstId="
					+ processExecutionContext.getProcessInstance().getId() + "&taskInstId="
					+ processExecutionContext.getTaskInstance().getId();
			// The mobile link has the same two query parameters as the PC link, but a phone page
			// command.
			String mobileurl = "https://bpm.portal-host.example:8088/portal/r/or?cmd=com.yili_process_page_phone&oauthName=oauthLogin&processInstId="
					+ processExecutionContext.getProcessInstance().getId() + "&taskInstId="
					+ processExecutionContext.getTaskInstance().getId();
			// Used only for the "date" field. The process start time is formatted as
			// year-month-day, so the time of day is dropped.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Timestamp processStartTime = processExecutionContext.getProcessInstance().getStartTime();

			// Header row of BO_ACT_COE_PUBLISH for this instance. If the query yields null, the
			// getString calls on the next line throw and the catch block ends the run before
			// anything is sent.
			BO bo5 = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=",
					processExecutionContext.getProcessInstance().getId()).detail();
			// A relative link handed to the docview push as fileurl. Unlike the two absolute
			// links, it has no portal base.
			String not_url = "/w?cmd=com.yili_process_page&processInstId=" + processExecutionContext.getProcessInstance().getId() + "&taskInstId=" + processExecutionContext.getTaskInstance().getId();

			// Pushes the to-read item before the SOAP call. The boolean result is ignored, so a
			// failed push does not stop the steps that follow. The last argument "1" is passed
			// through as fileid.
			execute(processExecutionContext, bo5.getString("APPLYUSERNAME"), bo5.getString("PROCESS_TITLE"), not_url, bo5.getString("SEND_SCOPE_ORG"), bo5.getString("SEND_SCOP"), bo5.getString("APPLYDATE"), processExecutionContext.getProcessInstance().getId(), bo5.getString("SEND_SCOPE_POST"), bo5.getString("SEND_SCOPE_LEVEL"), "1");

			// A LinkedHashMap backing keeps the JSON keys in insertion order when the object is
			// serialized into the SOAP body below.
			JSONObject jsObj = new JSONObject(new LinkedHashMap());
			jsObj.put("action", "read");
			// The title is the process title with a single leading space. The remark field below
			// carries the title without that space.
			jsObj.put("title", " " + bo5.getString("PROCESS_TITLE") + "");
			System.out.println("部门庄户》》》》》》》"+SDK.getORGAPI().getDepartmentByUser(processExecutionContext.getTaskInstance().getTarget()).getNo());
			// The department number of the task target. It is looked up twice, once for the print
			// on the line above and once here.
			jsObj.put("dept", SDK.getORGAPI().getDepartmentByUser(processExecutionContext.getTaskInstance().getTarget()).getNo());
			// Normalizes the target account before the WORKCODE lookup. An eight-character id
			// starting with "00" loses that prefix, so "00123456" becomes "123456". Any other id,
			// such as "1234567", is used unchanged.
			String target = processExecutionContext.getTaskInstance().getTarget();
			if (processExecutionContext.getTaskInstance().getTarget().length() == 8
					&& "00".equals(processExecutionContext.getTaskInstance().getTarget().substring(0, 2))) {
				target = processExecutionContext.getTaskInstance().getTarget().substring(2);
			}
			System.out.println("当前账户======》》》》"+target);
			// Maps the work code to a login id. When no row matches, the "user" key is simply
			// absent from the message.
			BO bo_reson = SDK.getBOAPI().query("BO_EU_OA_RESON", true).addQuery("WORKCODE=", target).detail();
			System.out.println("bo>>>>>>>>>>" + bo_reson);
			if (bo_reson != null) {
				jsObj.put("user", bo_reson.getString("LOGINID"));
			}
			jsObj.put("date", sdf.format(processStartTime));
			jsObj.put("remark", bo5.getString("PROCESS_TITLE"));
			// The status is always sent as "0", and the dataid is the process instance id.
			jsObj.put("status", "0");
			jsObj.put("dataid", processExecutionContext.getProcessInstance().getId());
			jsObj.put("pcurl", url);
			jsObj.put("mobileurl", mobileurl);
			// Re-reads the same header row. Only this copy is null-checked, and the whole reader
			// scan is skipped when it is null, which leaves userList empty.
			BO bo5_ = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId()).detail();
			// uid accumulates comma-terminated user ids from every branch below and may contain
			// duplicates. new_uid receives the de-duplicated, comma-joined list.
			String uid = "";
			String new_uid = "";
			if ( bo5_!= null) {
				String da = bo5_.getString("SEND_SCOP");
				// When SEND_SCOP equals "1", every USERID in ORGUSER is a reader and the post and
				// level filters are not applied. A null SEND_SCOP throws here and ends the run.
				if (da.equals("1")) {
					List<RowMap> select_userid_from_orguser = DBSql.getMaps("select USERID from ORGUSER", new Object[]{});
					for (RowMap row : select_userid_from_orguser) {
						uid = uid + row.getString("USERID") + ",";
					}
				} else {
					// The three scope fields are comma-separated. An empty or null field leaves
					// its list empty, and an empty list means "no filter on that attribute" in the
					// user checks below.
					List posts_list = new ArrayList();
					List<String> org_list = new ArrayList<String>();
					if (StringUtils.isNotEmpty(bo5_.getString("SEND_SCOPE_ORG"))) {
						String[] strs = bo5_.getString("SEND_SCOPE_ORG").split(",");
						org_list = Arrays.asList(strs);
					}

					if (StringUtils.isNotEmpty(bo5_.getString("SEND_SCOPE_POST"))) {
						String[] posts = bo5_.getString("SEND_SCOPE_POST").split(",");
						posts_list = Arrays.asList(posts);
					}

					List ranks_list = new ArrayList();
					if (StringUtils.isNotEmpty(bo5_.getString("SEND_SCOPE_LEVEL"))) {
						String[] ranks = bo5_.getString("SEND_SCOPE_LEVEL").split(",");
						ranks_list = Arrays.asList(ranks);
					}
					System.out.println("部门id》》》》》》》》》》》》》"+org_list);
					System.out.println("posts_list》》》》》》》》》》》》》"+posts_list);
					System.out.println("ranks_list》》》》》》》》》》》》》"+ranks_list);
					// Walks down from each selected department through child rows of
					// ORGDEPARTMENT, up to seven levels below it. At each level, a department
					// without sub-departments has its users filtered and collected. A department
					// with sub-departments is only descended into. At the seventh level,
					// departments that still have children are skipped entirely.
					if (org_list.size() != 0 && org_list != null) {
						for (String depaartid : org_list) {
							System.out.println("departid>>>>>>>>>>>>>" + depaartid);
							// The cached model only answers whether the department has
							// sub-departments. The children themselves are read from ORGDEPARTMENT
							// by PARENTDEPARTMENTID in the nested queries.
							DepartmentModel departmentModel = SDK.getORGAPI().getDepartmentById(depaartid);
							boolean existSubModelOfCache = departmentModel.isExistSubModelOfCache();
							System.out.println("是否含有下级？？？？？？？？？？？？？"+existSubModelOfCache);
							if (existSubModelOfCache){
								List<RowMap> maps = DBSql.getMaps("SELECT * FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID = ?", new Object[]{depaartid});
								for (RowMap borw : maps) {
									String id = borw.getString("ID");
									DepartmentModel model = SDK.getORGAPI().getDepartmentById(id);
									boolean existSubModelOfCache1 = model.isExistSubModelOfCache();
									if (existSubModelOfCache1) {
										List<RowMap> rowMapList = DBSql.getMaps("SELECT * FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID = ?", new Object[]{id});
										for (RowMap wo : rowMapList) {
											String ids = wo.getString("ID");
											DepartmentModel model1 = SDK.getORGAPI().getDepartmentById(ids);
											boolean existSubModelOfCache2 = model1.isExistSubModelOfCache();
											if (existSubModelOfCache2) {
												List<RowMap> rowMapLists = DBSql.getMaps("SELECT * FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID = ?", new Object[]{ids});
												for (RowMap wsa : rowMapLists) {
													String wsaString = wsa.getString("ID");
													DepartmentModel model2 = SDK.getORGAPI().getDepartmentById(wsaString);
													boolean b = model2.isExistSubModelOfCache();
													if (b) {
														List<RowMap> rowMapList1 = DBSql.getMaps("SELECT * FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID = ?", new Object[]{wsaString});
														for (RowMap rows : rowMapList1) {
															String rowsString = rows.getString("ID");
															DepartmentModel model3 = SDK.getORGAPI().getDepartmentById(rowsString);
															boolean b1 = model3.isExistSubModelOfCache();
															if (b1) {
																List<RowMap> rowMapList2 = DBSql.getMaps("SELECT * FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID = ?", new Object[]{rowsString});
																for (RowMap ormap : rowMapList2) {
																	String rowsString1 = ormap.getString("ID");
																	DepartmentModel model4 = SDK.getORGAPI().getDepartmentById(rowsString1);
																	boolean b2 = model4.isExistSubModelOfCache();
																	if (b2) {
																		List<RowMap> rowMaps = DBSql.getMaps("SELECT * FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID = ?", new Object[]{rowsString1});
																		for (RowMap owmapr : rowMaps) {
																			String row_id = owmapr.getString("ID");
																			DepartmentModel model5 = SDK.getORGAPI().getDepartmentById(row_id);
																			boolean b3 = model5.isExistSubModelOfCache();
																			if (b3) {
																				List<RowMap> rowMapList3 = DBSql.getMaps("SELECT * FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID = ?", new Object[]{row_id});
																				for (RowMap owzmap : rowMapList3) {
																					String idsa = owzmap.getString("ID");
																					DepartmentModel model6 = SDK.getORGAPI().getDepartmentById(idsa);
																					boolean b4 = model6.isExistSubModelOfCache();
																					// 只收集最底层部门的人员
																					if (!b4) {
																						List<UserModel> allUsersByDepartments = SDK.getORGAPI().getAllUsersByDepartment(idsa);
																						for (UserModel user : allUsersByDepartments) {
																							// The same filter rule repeats at every level. With
																							// both lists set, a user must match a listed
																							// position number and a listed Ext2 value. With one
																							// list set, only that attribute is checked. With
																							// both empty, every user of the department is added.
																							// For example, posts [P1] and ranks [] accept any P1
																							// user whatever its Ext2.
																							if (posts_list.size() != 0 && ranks_list.size() != 0) {
																								if (posts_list.contains(user.getPositionNo()) && ranks_list.contains(user.getExt2())) {
																									uid = uid + user.getUID() + ",";
																								}
																							} else if (posts_list.size() != 0 && ranks_list.size() == 0) {
																								if (posts_list.contains(user.getPositionNo())) {
																									uid = uid + user.getUID() + ",";
																								}
																							} else if (posts_list.size() == 0 && ranks_list.size() != 0) {
																								if (ranks_list.contains(user.getExt2())) {
																									uid = uid + user.getUID() + ",";
																								}
																							} else {
																								uid = uid + user.getUID() + ",";
																							}
																						}
																					}
																				}
																			} else {
																				// This branch handles a department at the sixth
																				// level with no children. Its users go through the
																				// same filter.
																				List<UserModel> allUsersByDepartments = SDK.getORGAPI().getAllUsersByDepartment(row_id);
																				for (UserModel user : allUsersByDepartments) {
																					if (posts_list.size() != 0 && ranks_list.size() != 0) {
																						if (posts_list.contains(user.getPositionNo()) && ranks_list.contains(user.getExt2())) {
																							uid = uid + user.getUID() + ",";
																						}
																					} else if (posts_list.size() != 0 && ranks_list.size() == 0) {
																						if (posts_list.contains(user.getPositionNo())) {
																							uid = uid + user.getUID() + ",";
																						}
																					} else if (posts_list.size() == 0 && ranks_list.size() != 0) {
																						if (ranks_list.contains(user.getExt2())) {
																							uid = uid + user.getUID() + ",";
																						}
																					} else {
																						uid = uid + user.getUID() + ",";
																					}
																				}
																			}
																		}
																	} else {
																		// This branch handles a department at the fifth
																		// level with no children.
																		List<UserModel> allUsersByDepartments = SDK.getORGAPI().getAllUsersByDepartment(rowsString1);
																		for (UserModel user : allUsersByDepartments) {
																			if (posts_list.size() != 0 && ranks_list.size() != 0) {
																				if (posts_list.contains(user.getPositionNo()) && ranks_list.contains(user.getExt2())) {
																					uid = uid + user.getUID() + ",";
																				}
																			} else if (posts_list.size() != 0 && ranks_list.size() == 0) {
																				if (posts_list.contains(user.getPositionNo())) {
																					uid = uid + user.getUID() + ",";
																				}
																			} else if (posts_list.size() == 0 && ranks_list.size() != 0) {
																				if (ranks_list.contains(user.getExt2())) {
																					uid = uid + user.getUID() + ",";
																				}
																			} else {
																				uid = uid + user.getUID() + ",";
																			}
																		}
																	}
																}
															} else {
																// This branch handles a department at the fourth
																// level with no children.
																List<UserModel> allUsersByDepartments = SDK.getORGAPI().getAllUsersByDepartment(rowsString);
																for (UserModel user : allUsersByDepartments) {
																	if (posts_list.size() != 0 && ranks_list.size() != 0) {
																		if (posts_list.contains(user.getPositionNo()) && ranks_list.contains(user.getExt2())) {
																			uid = uid + user.getUID() + ",";
																		}
																	} else if (posts_list.size() != 0 && ranks_list.size() == 0) {
																		if (posts_list.contains(user.getPositionNo())) {
																			uid = uid + user.getUID() + ",";
																		}
																	} else if (posts_list.size() == 0 && ranks_list.size() != 0) {
																		if (ranks_list.contains(user.getExt2())) {
																			uid = uid + user.getUID() + ",";
																		}
																	} else {
																		uid = uid + user.getUID() + ",";
																	}
																}
															}
														}
													} else {
														// This branch handles a department at the third
														// level with no children.
														List<UserModel> allUsersByDepartments = SDK.getORGAPI().getAllUsersByDepartment(wsaString);
														for (UserModel user : allUsersByDepartments) {
															if (posts_list.size() != 0 && ranks_list.size() != 0) {
																if (posts_list.contains(user.getPositionNo()) && ranks_list.contains(user.getExt2())) {
																	uid = uid + user.getUID() + ",";
																}
															} else if (posts_list.size() != 0 && ranks_list.size() == 0) {
																if (posts_list.contains(user.getPositionNo())) {
																	uid = uid + user.getUID() + ",";
																}
															} else if (posts_list.size() == 0 && ranks_list.size() != 0) {
																if (ranks_list.contains(user.getExt2())) {
																	uid = uid + user.getUID() + ",";
																}
															} else {
																uid = uid + user.getUID() + ",";
															}
														}
													}
												}
											} else {
												// This branch handles a department at the second
												// level with no children.
												List<UserModel> allUsersByDepartments = SDK.getORGAPI().getAllUsersByDepartment(ids);
												for (UserModel user : allUsersByDepartments) {
													if (posts_list.size() != 0 && ranks_list.size() != 0) {
														if (posts_list.contains(user.getPositionNo()) && ranks_list.contains(user.getExt2())) {
															uid = uid + user.getUID() + ",";
														}
													} else if (posts_list.size() != 0 && ranks_list.size() == 0) {
														if (posts_list.contains(user.getPositionNo())) {
															uid = uid + user.getUID() + ",";
														}
													} else if (posts_list.size() == 0 && ranks_list.size() != 0) {
														if (ranks_list.contains(user.getExt2())) {
															uid = uid + user.getUID() + ",";
														}
													} else {
														uid = uid + user.getUID() + ",";
													}
												}
											}
										}
									} else {

										// This branch handles a direct child of the selected
										// department that has no children of its own.
										List<UserModel> allUsersByDepartments = SDK.getORGAPI().getAllUsersByDepartment(id);
										for (UserModel user : allUsersByDepartments) {
											if (posts_list.size() != 0 && ranks_list.size() != 0) {
												if (posts_list.contains(user.getPositionNo()) && ranks_list.contains(user.getExt2())) {
													uid = uid + user.getUID() + ",";
												}
											} else if (posts_list.size() != 0 && ranks_list.size() == 0) {
												if (posts_list.contains(user.getPositionNo())) {
													uid = uid + user.getUID() + ",";
												}
											} else if (posts_list.size() == 0 && ranks_list.size() != 0) {
												if (ranks_list.contains(user.getExt2())) {
													uid = uid + user.getUID() + ",";
												}
											} else {
												uid = uid + user.getUID() + ",";
											}
										}

									}
								}
							}else {
								// The selected department itself has no sub-departments, so its
								// own users are filtered directly.
								List<UserModel> allUsersByDepartment = SDK.getORGAPI().getAllUsersByDepartment(depaartid);
								for (UserModel user : allUsersByDepartment) {
									System.out.println("user.getExt2())???????????"+user.getExt2());
									System.out.println("posts_list》》》》》》》》》das"+(posts_list.size() != 0));
									System.out.println("123123》》》》》》》》》》"+(ranks_list.size() != 0));
									if (posts_list.size() != 0 && ranks_list.size() != 0) {
										if (posts_list.contains(user.getPositionNo()) && ranks_list.contains(user.getExt2())) {
											uid = uid + user.getUID() + ",";
										}
									} else if (posts_list.size() != 0 && ranks_list.size() == 0) {
										if (posts_list.contains(user.getPositionNo())) {
											uid = uid + user.getUID() + ",";
										}
									} else if (posts_list.size() == 0 && ranks_list.size() != 0) {
										if (ranks_list.contains(user.getExt2())) {
											uid = uid + user.getUID() + ",";
										}
									} else {
										uid = uid + user.getUID() + ",";
									}
								}
							}
						}
					}
					// With no departments selected, the filtering runs in SQL over ORGUSER instead
					// of walking the tree. If the post and level fields are also empty, none of
					// the three branches matches and no reader is added.
					if(org_list.size() == 0 || org_list == null){
						String posts ="";
						String levels = "";
						if (posts_list.size() != 0 && ranks_list.size() != 0) {
							String[] post= bo5_.getString("SEND_SCOPE_POST").split(",");
							String[] level = bo5_.getString("SEND_SCOPE_LEVEL").split(",");
							// The placeholders and arguments must line up: post values first, then
							// level values. For example, posts "A,B" and levels "L1" give
							// POSITION_NO in(?,?) and EXT2 in (?) with args [A, B, L1].
							posts = sqlPlaceholders(post.length);
							levels = sqlPlaceholders(level.length);
							Object[] args = new Object[post.length + level.length];
							System.arraycopy(post, 0, args, 0, post.length);
							System.arraycopy(level, 0, args, post.length, level.length);
							List<RowMap> maps = DBSql.getMaps("select USERID from ORGUSER  where POSITION_NO in("+posts+") and EXT2 in ("+levels+")", args);
							for (RowMap map : maps) {
								uid = uid + map.getString("USERID") + ",";
							}

						} else if (posts_list.size() != 0 && ranks_list.size() == 0) {
							String[] post= bo5_.getString("SEND_SCOPE_POST").split(",");
							posts = sqlPlaceholders(post.length);

							// The cast passes the String array as the parameter array itself, so
							// each post value binds to one placeholder.
							List<RowMap> maps = DBSql.getMaps("select USERID from ORGUSER  where POSITION_NO in("+posts+")", (Object[]) post);
							for (RowMap map : maps) {
								uid = uid + map.getString("USERID") + ",";
							}
						} else if (posts_list.size() == 0 && ranks_list.size() != 0) {
							String[] level= bo5_.getString("SEND_SCOPE_LEVEL").split(",");
							levels = sqlPlaceholders(level.length);
							List<RowMap> maps = DBSql.getMaps("select USERID from ORGUSER  where EXT2 in ("+levels+")", (Object[]) level);
							for (RowMap map : maps) {
								uid = uid + map.getString("USERID") + ",";
							}
						}
					}
				}
				System.out.println("userid》》》》》》》》》》》》》》》》》》》"+uid);
				// Drops the trailing comma, then removes duplicates through a HashSet, so the
				// original order is not kept. For example, "u1,u2,u1," becomes the set {u1, u2},
				// and new_uid becomes "u1,u2," in set order. uid itself keeps its duplicates,
				// minus the final comma.
				if (StringUtils.isNotEmpty(uid)) {
					uid = uid.substring(0, uid.length() - 1);
					String[] split = uid.split(",");
					List<String> list = new ArrayList<String>(Arrays.asList(split));
					HashSet h = new HashSet(list);
					list.clear();
					list.addAll(h);
					for (String userid : list) {
						System.out.println("当前账户======》》》》"+userid);
						new_uid = new_uid + userid + ",";
					}
				}
			}
			// Strips the final comma, so userList is plain comma-joined ids, or an empty string
			// when no reader was found.
			if (StringUtils.isNotEmpty(new_uid)) {
				new_uid = new_uid.substring(0, new_uid.length() - 1);
			}
			System.out.println("new_userid ==========>>>>>>>>>" + new_uid);
			jsObj.put("userList", new_uid);
			// The JSON is embedded in a CDATA section, so quotes and angle brackets in the title
			// travel without XML escaping.
			String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"webservices.oa-host.example\">\n"
					+ "   <soapenv:Header/>"
					+ "   <soapenv:Body>"
					+ "      <web:service>"
					+ "         <web:in0><![CDATA["
					+ jsObj
					+ "]]>"
					+ "         </web:in0>"
					+ "      </web:service>"
					+ "   </soapenv:Body>"
					+ "</soapenv:Envelope>";

			System.out.println("xmlStr>>>>>>>>" + xmlStr);
		    // The endpoint comes from the app property lcglptUrl. The built-in default is used
		    // only when that property is null or empty.
		    String postSoap = UtilUrl.doPostSoap(org.apache.commons.lang3.StringUtils.defaultIfEmpty(SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "lcglptUrl"), "http://10.105.1.59:80/services/service_lcglpt"), xmlStr, "");
		    // 加载soap消息
			Document document = DocumentHelper.parseText(postSoap);
			// 获取document中Root根节点
			Element rootElement = document.getRootElement();
			// The reply is expected to hold Body, then serviceResponse, then out. A missing
			// element makes the chained element() calls throw, which ends the run before any
			// knowledge work.
			System.out.println("rootElement>>>>>>" + rootElement);
			// 根据返回类型和方法名称查找相应的节点
			Element result = rootElement.element("Body").element("serviceResponse").element("out");
		    //  获取返回的数据
			String resultString= result.getData().toString();
			// The out text is itself JSON. Its status is only printed, and its data is an array of
			// objects with user and dataid. Each object becomes one BO_ACT_DATAID row linking this
			// instance, the user and the returned dataid.
			JSONObject jsonObject1 = JSON.parseObject(resultString);
			String datas = jsonObject1.getString("data");
			String status = jsonObject1.getString("status");
			System.out.println("状态是什么》》》》》》》》》》》" + status);
			JSONArray resultArray = JSONObject.parseArray(datas);
			for(int i=0;i<resultArray.size();i++){
				JSONObject jsonObject2 = resultArray.getJSONObject(i);
				// A missing user or dataid key makes toString throw. Rows already created for
				// earlier array entries stay in place.
				String user = jsonObject2.get("user").toString();
				String dataid = jsonObject2.get("dataid").toString();
				BO bo2 = new BO();
				bo2.set("PROCESSID", processExecutionContext.getProcessInstance().getId());
				bo2.set("USER_ID", user);
				bo2.set("DATAID", dataid);
				SDK.getBOAPI().create("BO_ACT_DATAID", bo2, processExecutionContext.getProcessInstance().getId() ,processExecutionContext.getUserContext().getUID());
			}

			// Fresh reads of the header and of the three detail tables bound to this instance.
			// These drive the new-file, changed-file and stopped-file loops that follow.
			BO bo = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId()).detail();
			List<BO> bo_publish_n = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N", true).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId()).list();
			List<BO> bo_publish_c = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_C", true).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId()).list();
			List<BO> bo_publish_s = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_S", true).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId()).list();
			String wsId ="";
			JSONArray jsonArray = new JSONArray();
			int m = 0;
			// A card is created for a new file only when its repository row has no EXT4 yet. A
			// file that already carries a card id is left untouched.
			for (BO bo2 : bo_publish_n) {
				OutputTaskModel model = (new OutputTask()).getTaskReportById(bo2.getString("TASKID"));
				wsId = model.getWsId();
				String publishfileid = bo2.getString("PUBLISHFILEID");
				String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
				RowMap map = DBSql.getMap(sql_n, new Object[]{publishfileid});
				if (StringUtils.isEmpty(map.getString("EXT4"))) {
					// The card name is PLNAME followed directly by PLVER, for example "Purchasing"
					// and "1.0" give "Purchasing1.0". The call runs with the current user's
					// session id.
					String aslp_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
					Map params_create = new HashMap();
					params_create.put("securityLevel", 0);
					params_create.put("knwlName", map.getString("PLNAME") + map.getString("PLVER"));
					params_create.put("isComment", true);
					params_create.put("isRate", true);
					params_create.put("validDate", "2099-12-31");
					params_create.put("onlineLevel", 1);
					params_create.put("createUser", "admin");
					params_create.put("cardContext", "");
					params_create.put("sid", processExecutionContext.getUserContext().getSessionId());
					AppAPI appAPI_create = SDK.getAppAPI();
					ResponseObject ro_create = appAPI_create.callASLP(appAPI_create.getAppContext(processExecutionContext.getProcessInstance().getAppId()), aslp_create, params_create);
					System.out.println("ro_create================" + ro_create);
					// The created card id is read from the response data map. A failed call
					// without that data throws here and ends the run.
					String cardId = ((LinkedHashMap) ro_create.getData()).get("cardId").toString();
					JSONArray jsonArray1 = new JSONArray();
					// Access rule: with SEND_SCOP "0" and only departments chosen (no post or
					// level), each chosen department is granted. With SEND_SCOP "0" and a post or
					// level filter, each distinct id in uid is granted as a user; an empty uid
					// splits into one empty string and yields one user entry with an empty id. Any
					// other SEND_SCOP grants every department in ORGDEPARTMENT.
					if (bo.getString("SEND_SCOP").equals("0")) {
						String departId = bo.getString("SEND_SCOPE_ORG");
						if (StringUtils.isNotEmpty(departId) && StringUtils.isEmpty(bo.getString("SEND_SCOPE_LEVEL")) && StringUtils.isEmpty(bo.getString("SEND_SCOPE_POST"))) {
							String[] strs = departId.split(",");
							for (String departmentid : strs) {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("assignmentType", "department");
								jsonObject.put("assignmentId", departmentid);
								jsonArray1.add(jsonObject);
							}
						} else {
							String[] split = uid.split(",");
							List<String> list = new ArrayList<String>(Arrays.asList(split));
							HashSet h = new HashSet(list);
							list.clear();
							list.addAll(h);
							for (String user_id : list) {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("assignmentType", "user");
								jsonObject.put("assignmentId", user_id);
								jsonArray1.add(jsonObject);
							}
						}
					} else {
						List<RowMap> select_id_from_orgdepartment = DBSql.getMaps("select ID from ORGDEPARTMENT", new Object[]{});
						for (RowMap depaid : select_id_from_orgdepartment) {
							String id = depaid.getString("ID");
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("assignmentType", "department");
							jsonObject.put("assignmentId", id);
							jsonArray1.add(jsonObject);
						}
					}
					// The grant result is ignored, so the card id is stored even if granting
					// fails.
					AddKnwlAC(processExecutionContext, jsonArray1, processExecutionContext.getUserContext().getSessionId(), cardId);
					// EXT4 is written only when the repository row passes every filter: process
					// category, not a framework method, and a name and parent outside the listed
					// exclusions. Otherwise the update count is 0, and creadteFile, which looks
					// rows up by EXT4, finds nothing and returns without attaching or publishing.
					String update_sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = ? WHERE  PLCATEGORY  = 'process'" +
							"and PLMETHODID !='process.framework' " +
							"                and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试'" +
							"                ,'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试') " +
							"                and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e'," +
							"                'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09'," +
							"                '36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5'," +
							"                '98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093'," +
							"                '79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c','42c09260-c1d3-44b7-ac3d-f8280e04c294')" +
							" and ID = ?";
					int update = DBSql.update(update_sql, new Object[]{cardId, publishfileid});
					System.out.println("更新id为：" + publishfileid + "版本为：的知识对应的资产库的EXT4的影响行数为" + update);
					// The column fragment "PUBLISHFILEID = " is spliced directly before the
					// placeholder in creadteFile's detail-row query.
					creadteFile(processExecutionContext, "BO_ACT_COE_PUBLISH_N", processExecutionContext.getUserContext(), cardId, "PUBLISHFILEID = ");
				}
			}
			// For changed files, the new version's EXT4 is cleared first, so the emptiness check
			// that follows always passes and a fresh card is created each time.
			for (BO bo2 : bo_publish_c) {
				OutputTaskModel model = (new OutputTask()).getTaskReportById(bo2.getString("TASKID"));
				wsId = model.getWsId();
				String publishfileid = bo2.getString("CHANGEDFILEIDNEW");
				DBSql.update("update APP_ACT_COE_PAL_REPOSITORY set EXT4 = '' where id = ?", new Object[]{publishfileid});
				String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
				RowMap map = DBSql.getMap(sql_n, new Object[]{publishfileid});
				if (StringUtils.isEmpty(map.getString("EXT4"))) {
					String aslp_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
					Map params_create = new HashMap();
					params_create.put("securityLevel", 0);
					params_create.put("knwlName", map.getString("PLNAME") + map.getString("PLVER"));
					params_create.put("isComment", true);
					params_create.put("isRate", true);
					params_create.put("validDate", "2099-12-31");
					params_create.put("onlineLevel", 1);
					params_create.put("createUser", "admin");
					params_create.put("cardContext", "");
					params_create.put("sid", processExecutionContext.getUserContext().getSessionId());
					AppAPI appAPI_create = SDK.getAppAPI();
					ResponseObject ro_create = appAPI_create.callASLP(appAPI_create.getAppContext(processExecutionContext.getProcessInstance().getAppId()), aslp_create, params_create);
					System.out.println("ro_create================" + ro_create);
					String cardId = ((LinkedHashMap) ro_create.getData()).get("cardId").toString();
					JSONArray jsonArray1 = new JSONArray();
					if (bo.getString("SEND_SCOP").equals("0")) {
						String departId = bo.getString("SEND_SCOPE_ORG");
						if (StringUtils.isNotEmpty(departId) && StringUtils.isEmpty(bo.getString("SEND_SCOPE_LEVEL")) && StringUtils.isEmpty(bo.getString("SEND_SCOPE_POST"))) {
							String[] strs = departId.split(",");
							for (String departmentid : strs) {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("assignmentType", "department");
								jsonObject.put("assignmentId", departmentid);
								jsonArray1.add(jsonObject);
							}
						} else {
							String[] split = uid.split(",");
							List<String> list = new ArrayList<String>(Arrays.asList(split));
							HashSet h = new HashSet(list);
							list.clear();
							list.addAll(h);
							for (String user_id : list) {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("assignmentType", "user");
								jsonObject.put("assignmentId", user_id);
								jsonArray1.add(jsonObject);
							}
						}
					} else {
						List<RowMap> select_id_from_orgdepartment = DBSql.getMaps("select ID from ORGDEPARTMENT", new Object[]{});
						for (RowMap depaid : select_id_from_orgdepartment) {
							String id = depaid.getString("ID");
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("assignmentType", "department");
							jsonObject.put("assignmentId", id);
							jsonArray1.add(jsonObject);
						}
					}

					AddKnwlAC(processExecutionContext, jsonArray1, processExecutionContext.getUserContext().getSessionId(), cardId);
					String update_sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = ? WHERE  PLCATEGORY  = 'process'" +
							"and PLMETHODID !='process.framework' " +
							"                and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试'" +
							"                ,'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试') " +
							"                and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e'," +
							"                'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09'," +
							"                '36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5'," +
							"                '98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093'," +
							"                '79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c','42c09260-c1d3-44b7-ac3d-f8280e04c294')" +
							" and ID = ?";
					int update = DBSql.update(update_sql, new Object[]{cardId, publishfileid});
					System.out.println("更新id为：" + publishfileid + "版本为：的知识对应的资产库的EXT4的影响行数为" + update);
					// The fragment for changed files, " CHANGEDFILEIDNEW=", selects the detail row
					// by the new file id.
					creadteFile(processExecutionContext, "BO_ACT_COE_PUBLISH_C", processExecutionContext.getUserContext(), cardId, " CHANGEDFILEIDNEW=");
				}
				// The replaced version's card, if it has one, is unpublished and its EXT4 cleared.
				// This runs whether or not a new card was created above.
				String publishfileid_old = bo2.getString("CHANGEFILEID");
				String sql_c = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
				RowMap map1 = DBSql.getMap(sql_c, new Object[]{publishfileid_old});
				if (StringUtils.isNotEmpty(map1.getString("EXT4"))) {
					CancelPublishKnwl(processExecutionContext, processExecutionContext.getUserContext().getSessionId(), map1.getString("EXT4"));
					DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = '' WHERE ID = ?", new Object[]{publishfileid_old});
				}
			}
			// For stopped files, the card is unpublished and EXT4 is cleared. The cancel result is
			// ignored, so EXT4 is cleared even when cancelling fails.
			for (BO bo2 : bo_publish_s) {
				String publishfileid_stop = bo2.getString("STOPFILEID");
				String sql_s = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
				RowMap map1 = DBSql.getMap(sql_s, new Object[]{publishfileid_stop});
				if (StringUtils.isNotEmpty(map1.getString("EXT4"))) {
					CancelPublishKnwl(processExecutionContext, processExecutionContext.getUserContext().getSessionId(), map1.getString("EXT4"));
					DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = '' WHERE ID = ?", new Object[]{publishfileid_stop});
				}
			}
		} catch (Exception e) {
			// The exception is printed and the method returns normally, so the engine sees no
			// failure. The finally block still closes the connection.
			e.printStackTrace();
			return;
		} finally {
			// 关闭sql连接
			con.close();
		}

	}

	/**
	 * Requires that EXT4 already holds cardId, because the repository row is found through it. It
	 * attaches the rendered output document when the detail row has a TASKID, attaches every
	 * uploaded file of the repository row, and then publishes the card. An empty cardId does
	 * nothing.
	 */
	public void creadteFile(ProcessExecutionContext processExecutionContext, String bo_name, UserContext userContext, String cardId, String fileid) {
		String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
		String aslp = "aslp://com.evvalio.apps.kms/CreateFile";
		if (StringUtils.isNotEmpty(cardId)) {
			String sql_ext4 = "select * from APP_ACT_COE_PAL_REPOSITORY where EXT4 = ?";
			RowMap map = DBSql.getMap(sql_ext4, new Object[]{cardId});
			// No repository row carries this card id, for example because the filtered update
			// wrote nothing. The method returns early, so no attachment is added and PublishKnow
			// is not called.
			if (map == null) {
				return;
			}
			System.out.println("maps======>>>>>>>" + map);
			System.out.println("fileid==》》》》" + fileid);
			System.out.println("id==》》》》" + map.getString("ID"));
			// The table name and column fragment are concatenated into the SQL. For example, the
			// new-file call gives SELECT * FROM BO_ACT_COE_PUBLISH_N where PUBLISHFILEID = ? bound
			// to the repository ID.
			RowMap rowMap = DBSql.getMap("SELECT * FROM " + bo_name + " where "+fileid+" ?", new Object[]{map.getString("ID")});

			if (rowMap != null && StringUtils.isNotEmpty(rowMap.getString("TASKID"))) {
				OutputTaskModel model = (new OutputTask()).getTaskReportById(rowMap.getString("TASKID"));
				if (model != null) {
					System.out.println("，pdel============" + model);

					System.out.println("123313123123123==========" + model.getProfileId());
					OutputAppProfile appProfile = OutputAppManager.getProfile(model.getProfileId());
					System.out.println("dajadfas======" + appProfile);
					if (appProfile == null) {
						// AWSException propagates out of this method unchecked and reaches the
						// catch in execute, which skips every remaining publish row.
						throw new AWSException("Not Find OutputAppProfile! profileId=" + model.getProfileId());
					}

					DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile(appProfile.getAppContext().getId(), "output");
					if (dcProfile == null) {
						throw new AWSException("Not Find DCProfile! repositoryName=output");
					}

					//根据id获取版本号
					String sql_lever = "";
					// The version is read by the file id column that belongs to each table. Only
					// these two table names are passed in by execute.
					if (bo_name.equals("BO_ACT_COE_PUBLISH_N") ){
						sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = '"+rowMap.getString("PUBLISHFILEID")+"'";
					}else if (bo_name.equals("BO_ACT_COE_PUBLISH_C")){
						sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = '"+rowMap.getString("CHANGEDFILEIDNEW")+"'";
					}
					String lever = DBSql.getString(sql_lever);
					System.out.println("版本号：：：：：：：：：：：："+lever);
					// Shortens or pads the version for the file name. A five-character version
					// ending in "0" keeps its first three characters, so "1.0.0" becomes "1.0". A
					// one-character version gains ".0", so "2" becomes "2.0". Any other version is
					// used unchanged.
					if (lever.length() == 5 && lever.substring(4).equals("0")){
						lever = lever.substring(0,3);
					}else if(lever.length() == 1){
						lever = lever+".0";
					}
					String filename="";
					if (bo_name.equals("BO_ACT_COE_PUBLISH_N") ){
						filename = rowMap.getString("PUBLISHFILENAME");
					}else if (bo_name.equals("BO_ACT_COE_PUBLISH_C")){
						filename = rowMap.getString("CHANGEDFILENAMENEW");
					}

					// The output document is addressed by profile app, workspace and task, and
					// named file name, underscore, version, ".doc", for example "Manual_1.0.doc".
					DCContext dcContext = new DCContext(userContext, dcProfile, appProfile.getAppContext().getId(), model.getWsId(), rowMap.getString("TASKID"),filename+ "_" + lever + ".doc");
					Map params = new HashMap();
					params.put("cardId", cardId);
					params.put("sid", userContext.getSessionId());
					params.put("dc", dcContext);
					AppAPI appAPI = SDK.getAppAPI();
					ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
					System.out.println("流程手册的存入=================" + ro);
				}
			}
			// Filters by this single ID with a non-framework method. The IN subquery holds for any
			// non-null method id, so the loop runs at most once, and its row values are not read.
			String sql_A = "SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY " +
					" where ID = ? AND PLMETHODID != 'process.framework' " +
					" AND PLMETHODID IN (select distinct PLMETHODID from  APP_ACT_COE_PAL_REPOSITORY)";
			List<RowMap> rows = DBSql.getMaps(sql_A, new Object[]{map.getString("ID")});
			for (RowMap bo : rows) {
				Map paramss = new HashMap();
				paramss.put("cardId", cardId);
				paramss.put("sid", userContext.getSessionId());
				UpfileWeb upfileWeb = new UpfileWeb(userContext);
				String sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where palrepositoryid in ( " +
						"select ID from APP_ACT_COE_PAL_REPOSITORY  where PLMETHODID != 'process.framework' " +
						"         AND  ID= ?)";

				// Each uploaded file row of this repository entry is turned into a DC context
				// through UpfileWeb and sent to the same CreateFile service.
				List<RowMap> maps = DBSql.getMaps(sql_upfile, new Object[]{map.getString("ID")});
				for (RowMap row : maps) {
					UpfileModel upfileModel = new UpfileModel();
					upfileModel.setType(row.getString("FILETYPE"));
					upfileModel.setFileName(row.getString("FILENAME"));
					upfileModel.setPl_uuid(row.getString("PALREPOSITORYID"));
					upfileModel.setShape_uuid(row.getString("SHAPEID"));
					DCContext dcContexts = upfileWeb.getDCContext(upfileModel);
					// The same parameter map is reused for every upload, and only dc is replaced
					// on each iteration.
					paramss.put("dc", dcContexts);
					AppAPI appAPIs = SDK.getAppAPI();
					ResponseObject ros = appAPIs.callASLP(appAPIs.getAppContext(sourceAppId), aslp, paramss);
					System.out.println("流程模型附件的生成=============" + ros);
				}
			}
			// Publishing runs even when no document or upload was attached.
			PublishKnow(processExecutionContext, userContext, cardId);
		}
	}

	/**
	 * @param id 根据附件id找到上级id的知识发布
	 */
	public void PublishKnow(ProcessExecutionContext processExecutionContext, UserContext userContext, String id) {
		String sql = "select EXT4 from APP_ACT_COE_PAL_REPOSITORY where id in (select PLPARENTID from APP_ACT_COE_PAL_REPOSITORY where EXT4 = ?)";
		List<RowMap> maps = DBSql.getMaps(sql, new Object[]{id});
		String ids = "";
		for (RowMap rowmap : maps) {
			ids = ids + rowmap.getString("EXT4") + ",";
		}
		String[] deptSplit_id = ids.split(",");
		JSONArray jsonArray = new JSONArray();
		for (String id_names : deptSplit_id) {
			jsonArray.add(id_names);
		}
		id = id + ",";
		String[] deptSplit_das = id.split(",");
		JSONArray jsonArray_das = new JSONArray();
		for (String das : deptSplit_das) {
			jsonArray_das.add(das);
		}
		String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
		String aslp = "aslp://com.evvalio.apps.kms/PublishKnwl";
		Map params = new HashMap();
		params.put("dimensionIDArray", jsonArray.toString());
		params.put("knwlIDArray", jsonArray_das.toString());
		params.put("sid", userContext.getSessionId());
		AppAPI appAPI = SDK.getAppAPI();
		ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
		System.out.println("知识发布============" + ro);
	}

	/**
	 * Unpublishes one knowledge card under the given session and reports the service's ok flag.
	 * Both callers in execute ignore that flag.
	 */
	public boolean CancelPublishKnwl(ProcessExecutionContext processExecutionContext, String sid, String knwlId) {
		String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
		String aslp = "aslp://com.evvalio.apps.kms/CancelPublishKnwl";

		Map params = new HashMap();
		params.put("sid", sid);
		params.put("knwlId", knwlId);
		AppAPI appAPI = SDK.getAppAPI();
		ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
		System.out.println("取消发布的ro=====>>>>" + ro);
		return ro.isOk();
	}


	/**
	 * Pushes a to-read item to the docview app. Each argument is sent under a parameter key of the
	 * same name, and the result is the call's ok flag.
	 */
	public boolean execute(ProcessExecutionContext processExecutionContext, String fileCreateName, String fileName, String fileurl, String readingScope_org, String isFullCompany, String fileCreateDate, String relationProcessinstId, String readingScope_post, String readingScope_level, String fileid) {

		String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
		String aslp = "aslp://com.jalmevik.user.apps.docview/PushFileToXpage";

		Map params = new HashMap();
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
		return ro.isOk();
	}

	/**
	 * Builds a comma-separated list of question marks for an SQL IN clause, for example 3 gives
	 * "?,?,?" and 0 gives an empty string.
	 */
	private static String sqlPlaceholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('?');
		}
		return sb.toString();
	}

	/**
	 * 添加知识权限
	 */
	public boolean AddKnwlAC(ProcessExecutionContext processExecutionContext, JSONArray jsonArray, String sid, String knwlId) {
		String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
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

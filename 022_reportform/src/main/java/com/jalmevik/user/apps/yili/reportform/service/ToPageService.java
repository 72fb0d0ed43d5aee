/*
 * Serves a report-form web app: several actions render HTML templates with the session ID, one
 * returns the selectable file-type filters as JSON, and frameView returns a tree of published
 * repository files under one architecture node. toFrameView stores the chosen frame ID in a static
 * map keyed by session ID, and frameView later reads it from there, so a session must open the
 * frame page with a frameID before the JSON call can return files. frameView first expands the
 * requested departments into a list of IDs through the recursive getChildDept. It then loads the
 * frame row and its direct child files, collects form attachments of files whose EXT6 departments
 * match that list, filters by file type, removes duplicate FILEIDs and passes the nodes to
 * TreeUtil.buildTree. getAppendOrAndInString turns the department list into an EXT6 IN clause that
 * is sent back in the response.
 */
package com.jalmevik.user.apps.yili.reportform.service;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.yili.reportform.util.TaskUtil;
import com.jalmevik.user.apps.yili.reportform.util.TreeUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.util.StringUtils;

/**
 * Page and data actions of the report-form app; each action takes a UserContext and RequestParams
 * and returns the response body as a String.
 */
public class ToPageService extends ActionWeb {
	/**
	 * Context given to the constructor; the actions read the session ID from this field rather
	 * than from their uc argument.
	 */
	UserContext _uc;
	public ToPageService(UserContext uc){
		super(uc);
		_uc = uc;
	}
	/**
	 * Shared by all instances and sessions: toFrameView writes or removes the entry for its
	 * session, and frameView reads it, so frameView depends on an earlier toFrameView call in the
	 * same session.
	 */
	private static final Map<String, String> frameIDsBySession = new ConcurrentHashMap<String, String>();//架构ID
	/**
	 * Each to* page action merges one named template of an app with a macro map; most pass only
	 * the session ID as "sid".
	 */
	public String toIndex(UserContext uc,RequestParams params){
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid",_uc.getSessionId());
		return HtmlPageTemplate.merge("com.jalmevik.user.apps.yili.reportform","index.html", macroLibraries);
	}	
	public String toFileboard(UserContext uc,RequestParams params){
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid",_uc.getSessionId());
		return HtmlPageTemplate.merge("com.jalmevik.user.apps.yili.reportform","fileboard.html", macroLibraries);
	}	
	public String toTerritory(UserContext uc,RequestParams params){
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid",_uc.getSessionId());
		return HtmlPageTemplate.merge("com.jalmevik.user.apps.yili.reportform","territory.html", macroLibraries);
	}	
	public String toDomainprocess(UserContext uc,RequestParams params){
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid",_uc.getSessionId());
		return HtmlPageTemplate.merge("com.jalmevik.user.apps.yili.reportform","domainprocess.html", macroLibraries);
	}	
	/**
	 * Unlike the other pages, this one renders the integration app's index and also passes the
	 * user ID and the portal URL as "ip".
	 */
	public String toPersonView(UserContext uc,RequestParams params){
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid",_uc.getSessionId());
		macroLibraries.put("uid",_uc.getUID());
		macroLibraries.put("ip",SDK.getPortalAPI().getPortalUrl());
		return HtmlPageTemplate.merge("com.jalmevik.user.apps.yili.integration","index.html", macroLibraries);
	}	
	public String toDeptView(UserContext uc,RequestParams params){
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid",_uc.getSessionId());
		return HtmlPageTemplate.merge("com.jalmevik.user.apps.yili.integration","Department.html", macroLibraries);
	}	
	/**
	 * Records the frame ID for later frameView calls before rendering the list view.
	 */
	public String toFrameView(UserContext uc,RequestParams params){
		String frameIDtoFrameView = params.get("frameID");
		// A request without frameID clears the stored ID, so a following frameView answers with
		// the no-valid-frame message.
		if (frameIDtoFrameView == null) {
			frameIDsBySession.remove(_uc.getSessionId());
		} else {
			frameIDsBySession.put(_uc.getSessionId(), frameIDtoFrameView);
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid",_uc.getSessionId());
		// Passed even when null, so the template receives no frameID value in that case.
		macroLibraries.put("frameID",frameIDtoFrameView);
		return HtmlPageTemplate.merge("com.jalmevik.user.apps.yili.integration","listview.html", macroLibraries);
	}
	/**
	 * 查询可选的文件类型
	 */
	public String queryTermsFileType(UserContext uc,RequestParams params){
		// Builds a fixed list of five termsKey/termsVal pairs; the keys are the fileType values
		// that frameView's filter recognises, with totalFile meaning no type restriction.
		ResponseObject ro = ResponseObject.newOkResponse();
		HashMap<String, Object> fileType = new HashMap<String, Object>();
		ArrayList<Map> fileTypes = new ArrayList<Map>();
		fileType.put("termsKey", "processFile");
		fileType.put("termsVal", "流程");
		fileTypes.add(fileType);
		
		fileType = new HashMap<String, Object>();
		fileType.put("termsKey", "policyFile");
		fileType.put("termsVal", "制度");
		fileTypes.add(fileType);
		
		fileType = new HashMap<String, Object>();
		fileType.put("termsKey", "guideFile");
		fileType.put("termsVal", "操作指导");
		fileTypes.add(fileType);
		
		fileType = new HashMap<String, Object>();
		fileType.put("termsKey", "formFile");
		fileType.put("termsVal", "表单/模板");
		fileTypes.add(fileType);
		
		fileType = new HashMap<String, Object>();
		fileType.put("termsKey", "totalFile");
		fileType.put("termsVal", "全部");
		fileTypes.add(fileType);
		ro.put("fileTypes", fileTypes);
		return ro.toString();
	}
	
	
	/**
	 * Collects a department and all its descendants in depth-first pre-order into the given list,
	 * which is mutated and returned; for A with children B and C, and D under B, the result is [A,
	 * B, D, C].
	 */
	public static ArrayList<String> getChildDept(String deptID,ArrayList<String> deptIDList) {
		String sql ="SELECT ID FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID=?";
		// The department itself is added before its children, so a department with no children
		// still yields a one-element list.
		deptIDList.add(deptID);
		Object[] objects = new Object[0];
		objects = new Object[]{deptID};
		// One database query is issued per visited department, so the query count grows with the
		// size of the subtree.
		List<RowMap> subDeptMaps = DBSql.getMaps(sql,objects);
		if(null != subDeptMaps && !subDeptMaps.isEmpty()){
			for (RowMap subDeptMap : subDeptMaps) {
				deptID = subDeptMap.getString("ID");
				getChildDept(deptID,deptIDList);
			}
		}
		return deptIDList;
	}
	
	/**
	 * Returns JSON with the visible department IDs, the EXT6 IN clause and a tree of files under
	 * the session's stored frame; the fileType parameter narrows the files to one of the keys from
	 * queryTermsFileType.
	 */
	public String frameView(UserContext uc,RequestParams params){
		ResponseObject ro = ResponseObject.newOkResponse();
		//文件类型
		String fileType = params.get("fileType");
		//部门信息
		String departId = params.get("departId");
		
		//包含自己子部门的ID集合
		List<String> list = new ArrayList<>();//存可见的部门ID
		// A substring test on the raw parameter: any departId text that contains the company ID,
		// including a comma list such as "C1,D5", selects every open department instead of
		// expanding the listed ones.
		if(departId.contains(uc.getCompanyModel().getId())){//获取全部部门ID
			String sqls = "select ID from orgdepartment where 1=1 AND closed = '0'";
			List<RowMap> maps = DBSql.getMaps(sqls, new Object[0]);
			for (RowMap rowMap : maps) {
				String id = rowMap.getString("ID");
				list.add(id);
			}
		}else{//获取子ID
			// An empty departId leaves list empty, which makes sb "()" and gives the response an
			// empty department list.
			if(UtilString.isNotEmpty(departId)){
				// Each comma-separated ID is expanded with its subtree; overlapping subtrees can
				// put the same ID into list more than once.
				if(departId.contains(",")){
					String [] split = departId.split(",");
					for (String departID : split) {//获取子部门ID,包含自己
						ArrayList<String> childDept = getChildDept(departID,new ArrayList<String>());
						if(childDept.size()>0){
							for (String departid : childDept) {
								list.add(departid);
							}
						}
					}	
				}else{
					//包含自己子部门的ID集合
					ArrayList<String> childDept = getChildDept(departId,new ArrayList<String>());
					if(childDept.size()>0){
						for (String departid : childDept) {
							list.add(departid);
						}
					}
				}
			}
		}
		
		
		 System.out.println("list>>>>>>>>>>"+list);
		// Sent as the list's toString form, for example "[D1, D2]", not as a JSON array.
		ro.put("departId", list.toString());
		String sb = getAppendOrAndInString(list);
		getAppendOrAndInStringLike(list);
		ro.put("sb", sb);
		// Reads the frame ID stored by toFrameView for this session; nothing from the request
		// itself selects the frame here.
		String frameIDtoFrameView = frameIDsBySession.get(_uc.getSessionId());
		ro.put("frameIDtoFrameView", frameIDtoFrameView);
		System.out.println("======frameIDtoFrameView======"+frameIDtoFrameView);
		if(null!=frameIDtoFrameView && !frameIDtoFrameView.equals("")){
			String sql = null;
			SDK.getLogAPI().consoleInfo("当前架构ID全局"+frameIDtoFrameView);
			Object[] sqlParams = {frameIDtoFrameView};
			Map<String, Object> maps = new HashMap<>();
			List<Map> fileMaps = new ArrayList<Map>();
			RowMap frameRowMap = null;
			List<RowMap> fileRowMaps = null;//文件
			List<RowMap> fileHandleRowMaps = null;//文件
			String nodeType = null;
			// The ID matches only if that repository entry is a process.framework node; any other
			// method type leads to the invalid-frame response.
			sql = "SELECT ID,PLPARENTID,PLNAME,PLORDERINDEX,PLLEVEL FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=? AND PLMETHODID='process.framework'";
			frameRowMap = DBSql.getMap(sql, sqlParams);
			
			
			
			String sid = _uc.getSessionId();
			String path = "";
			PALRepositoryModel model = null;
			String taskId = "";
			// The frame node uses the same keys as the file nodes built below (ID, PARENTID, name,
			// ORDERINDEX, TLEVEL, nodeType) so the tree builder can handle both kinds.
			if(null != frameRowMap && !frameRowMap.isEmpty()){
				maps = new HashMap<>();
				nodeType = "frame";
				maps.put("ID", frameRowMap.getString("ID"));
				maps.put("PARENTID", frameRowMap.getString("PLPARENTID"));
				maps.put("name", frameRowMap.getString("PLNAME"));
				maps.put("ORDERINDEX", frameRowMap.getString("PLORDERINDEX"));
				maps.put("TLEVEL", frameRowMap.getString("PLLEVEL"));
				maps.put("nodeType", nodeType);
				fileMaps.add(maps);
				fileRowMaps =new LinkedList<RowMap>();
				//子节点查询文件(流程、制度)
				if(sb.contains("'")){
					sql = "SELECT ID AS FILEID,PLPARENTID,PLNAME,PLMETHODID,PLLEVEL,PLVERSIONID,PLORDERINDEX,"
							+ "EXT3 as POLICYTYPE,EXT6 "
							+ "FROM APP_ACT_COE_PAL_REPOSITORY "
							+ "WHERE PLPARENTID=? "
							+ "AND ISPUBLISH = 1 "
							+ "AND ISSTOP =0 "
							+ "AND EXT5 = '1' AND (PLMETHODID='process.epc' OR PLMETHODID='control.policy' OR PLMETHODID='process.flowchart') "
							+ "ORDER BY TO_NUMBER(PLLEVEL) ASC, TO_NUMBER(PLORDERINDEX) ASC";
					fileRowMaps = DBSql.getMaps(sql, sqlParams);
				}else{
					sql = "SELECT ID AS FILEID,PLPARENTID,PLNAME,PLMETHODID,PLLEVEL,PLVERSIONID,PLORDERINDEX,"
							+ "EXT3 as POLICYTYPE,EXT6 "
							+ "FROM APP_ACT_COE_PAL_REPOSITORY "
							+ "WHERE PLPARENTID=? "
							+ "AND ISPUBLISH = 1 "
							+ "AND ISSTOP =0 "
							+ "AND EXT5 = '1' AND (PLMETHODID='process.epc' OR PLMETHODID='control.policy' OR PLMETHODID='process.flowchart') "
							+ "ORDER BY TO_NUMBER(PLLEVEL) ASC, TO_NUMBER(PLORDERINDEX) ASC";
					fileRowMaps = DBSql.getMaps(sql, sqlParams);
				}
				
				System.out.println("fileRowMaps>>>>>>>>>>"+fileRowMaps);
				fileHandleRowMaps = new ArrayList<RowMap>();
				Map<String, Object> reFileMap = new HashMap<>();
				RowMap reFileRowMap = new RowMap(reFileMap);
				if(null != fileRowMaps && !fileRowMaps.isEmpty()){
					fileHandleRowMaps = new ArrayList<RowMap>();
					for (RowMap fileRowMap : fileRowMaps) {
						// EXT6 holds the file's departments as a comma list; the department check
						// below decides only whether this file's form attachments are collected,
						// and a file with an empty EXT6 gets none.
						String file_depart = fileRowMap.getString("EXT6");
						if (UtilString.isNotEmpty(file_depart)) {
							if (file_depart.contains(",")) {
								String[] split = file_depart.split(",");
								boolean named = false;
								boolean visible = false;
								for (String depart : split) {
									if (UtilString.isNotEmpty(depart)) {
										named = true;
										visible = visible || list.contains(depart);
									}
								}
								// For EXT6 "D1,D2" and a list holding D2 the file counts as
								// visible; for ",," no department is named, so its attachments are
								// still collected.
								if (named && !visible) {
									continue;
								}
							} else {
								if (!(StringUtils.isEmpty(file_depart)) && !list.contains(file_depart)) {
									continue;
								}
							}

							String FILEID = fileRowMap.getString("FILEID");
							// 层级
							Integer PLLEVEL = fileRowMap.getInt("PLLEVEL");

							// 文件关联附件
							PALRepositoryPropertyDao repositoryPropertyDao = new PALRepositoryPropertyDao();
							// Every property of the file is read, and only support_files entries
							// carrying a relationFileId are followed further.
							List<PALRepositoryPropertyModel> oldPropertyList = repositoryPropertyDao
									.getPropertysByPlid(FILEID, "");
							if (oldPropertyList != null && oldPropertyList.size() > 0) {
								// 附件id
								for (PALRepositoryPropertyModel propertyModel : oldPropertyList) {
									if (propertyModel.getPropertyId().equals("support_files")) {
										String propertyValue = propertyModel.getPropertyValue();
										if (UtilString.isNotEmpty(propertyValue)) {
											JSONObject obj = JSONObject.parseObject(propertyModel.getPropertyValue());
											String relationFileId = obj.getString("relationFileId");
											if (UtilString.isNotEmpty(relationFileId)) {
												PALRepositoryModel reFileModel = PALRepositoryCache
														.getCache().get(relationFileId);
												// Moves on to the next property of the same file,
												// not to the next file.
												if (reFileModel == null) {
													continue;
												}

												String PLMETHODID = reFileModel.getMethodId();

												// Only attachments of method type data.form become
												// extra rows; other related entries are ignored.
												if (PLMETHODID.equals("data.form")) {
													reFileMap = new HashMap<>();
													reFileMap.put("FILEID", relationFileId);
													reFileMap.put("PLNAME", reFileModel.getName());
													// The form row points at the current file as its
													// parent so it nests beneath that file in the tree.
													reFileMap.put("PLPARENTID", FILEID);
													reFileMap.put("PLMETHODID", PLMETHODID);

													// The issuing department comes from the parent
													// file's properties; if that property occurs more
													// than once, the last value read is kept.
													PALRepositoryPropertyDao dao = new PALRepositoryPropertyDao();
													List<PALRepositoryPropertyModel> propertys = dao
															.getPropertysByPlid(FILEID, null);

													for (PALRepositoryPropertyModel property : propertys) {
														String id = property.getPropertyId();
														if (id.equals("Issuing_department")) {
															reFileMap.put("PUBDEPT", property.getPropertyValue());
														}
													}

													// The form sits one level below its file, so a file
													// at level 3 gives a form row at level 4.
													reFileMap.put("PLLEVEL", PLLEVEL + 1);

													reFileMap.put("PLORDERINDEX", reFileModel.getOrderIndex());
													reFileRowMap = new RowMap(reFileMap);
													fileHandleRowMaps.add(reFileRowMap);
												}
											}

										}

									}
								}
							}
						}
					}
					// Form rows are appended after all direct children, so they follow the files
					// in list order until deduplication reorders them.
					fileRowMaps.addAll(fileHandleRowMaps);
				}
				System.out.println("========fileRowMaps2========>" + fileRowMaps.size());
				// With no fileType every row is kept as loaded, without the FILEID deduplication;
				// an unrecognised value matches no branch and ends in the no-files response.
				if(null != fileType && !fileType.equals("")){
					fileHandleRowMaps = new ArrayList<RowMap>();
					if(null != fileRowMaps && !fileRowMaps.isEmpty()){
						for (RowMap fileRowMap : fileRowMaps) {
							//流程
							if(fileType.equals("processFile") && (fileRowMap.getString("PLMETHODID").equals("process.epc") || fileRowMap.getString("PLMETHODID").equals("process.flowchart"))){
									fileHandleRowMaps.add(fileRowMap);
							}
							System.out.println("========fileHandleRowMaps3========>" + fileHandleRowMaps.size());
							//制度
							if(fileType.equals("policyFile") && (fileRowMap.getString("PLMETHODID").equals("control.policy") && 
									(null == fileRowMap.getString("POLICYTYPE") || fileRowMap.getString("POLICYTYPE").equals("regulation") || fileRowMap.getString("POLICYTYPE").equals("")))){
								fileHandleRowMaps.add(fileRowMap);
							}
							//操作指导
							if(fileType.equals("guideFile") && (fileRowMap.getString("PLMETHODID").equals("control.policy") && "I/O_L4".equals(fileRowMap.getString("POLICYTYPE")))){
								fileHandleRowMaps.add(fileRowMap);
							}
							
							//表单/模板
							if(fileType.equals("formFile") && fileRowMap.getString("PLMETHODID").equals("data.form")){
								fileHandleRowMaps.add(fileRowMap);
								
								
								String PLPARENTID = fileRowMap.getString("PLPARENTID");
								
								PALRepositoryModel reFileModel = PALRepositoryCache.getCache().get(PLPARENTID);
								String PLMETHODID = reFileModel.getMethodId();
								String PUBDEPT = fileRowMap.getString("PUBDEPT");
								//层级
								Integer PLLEVEL = fileRowMap.getInt("PLLEVEL");
								
								// No parent row is added when the form hangs directly under a
								// framework node, because the frame node is already present.
								if(!PLMETHODID.equals("process.framework")){
									reFileMap = new HashMap<>();
									reFileMap.put("FILEID", reFileModel.getId());
									reFileMap.put("PLNAME", reFileModel.getName());
									reFileMap.put("PLPARENTID" ,reFileModel.getParentId());
									reFileMap.put("PLMETHODID", PLMETHODID);
									reFileMap.put("PUBDEPT", PUBDEPT);
									// The parent row takes the form level minus one and the
									// parent's own parent ID, so a form at level 4 gives its file
									// back at level 3.
									reFileMap.put("PLLEVEL", PLLEVEL - 1);
									
									reFileMap.put("PLORDERINDEX", reFileModel.getOrderIndex());
									reFileRowMap = new RowMap(reFileMap);
									fileHandleRowMaps.add(reFileRowMap);
								}
								
							}
							
							//全文件
							if(fileType.equals("totalFile")){
								fileHandleRowMaps.add(fileRowMap);
							}
						}
					}
					// 按FILEID去重
					fileHandleRowMaps = fileHandleRowMaps.stream()
			                  .collect( Collectors.collectingAndThen( 
			                       Collectors.toCollection( 
			                            ()-> new TreeSet<RowMap>( Comparator.comparing(row -> row.getString("FILEID")) ) ), 
			                            ArrayList<RowMap>::new ) );
					fileRowMaps = fileHandleRowMaps;
				}
				
				
				// Each remaining row becomes a file node with an open link, which the tree builder
				// attaches under its PARENTID.
				if(null != fileRowMaps && !fileRowMaps.isEmpty()){
					for (RowMap fileRowMap : fileRowMaps) {
						maps = new HashMap<>();
						
						//获取最新一次已发布的任务ID
						model = PALRepositoryCache.getCache().get(fileRowMap.getString("FILEID"));
						taskId = "";
						// taskId stays empty when the file is missing from the cache or neither
						// published nor stopped; the link is still built with an empty taskId.
						if (model != null && (model.isPublish() || model.isStop())) {
							taskId = TaskUtil.getLastPublishTaskIdByModelId(model.getId());
						}
						// The link opens the published file by its ID in the current session
						// together with the last publish task found.
						path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="
								+ fileRowMap.getString("FILEID") + "&sid=" + sid + "&taskId=" + taskId;
						nodeType = "file";
						maps.put("ID", fileRowMap.getString("FILEID"));
						maps.put("PARENTID", fileRowMap.getString("PLPARENTID"));
						maps.put("name", fileRowMap.getString("PLNAME"));
						maps.put("PLMETHODID", fileRowMap.getString("PLMETHODID"));
						maps.put("PUBDATETIME", fileRowMap.getString("PUBDATETIME"));
						maps.put("path", path);
						maps.put("ORDERINDEX", fileRowMap.getString("PLORDERINDEX"));
						maps.put("TLEVEL", fileRowMap.getString("PLLEVEL"));
						maps.put("nodeType", nodeType);
						
						//标记文件类型
						if(fileRowMap.getString("PLMETHODID").equals("process.epc") || fileRowMap.getString("PLMETHODID").equals("process.flowchart")){
							maps.put("fileType", "processFile");
						}else if(fileRowMap.getString("PLMETHODID").equals("control.policy") && 
								(null == fileRowMap.getString("POLICYTYPE") || fileRowMap.getString("POLICYTYPE").equals("regulation") || fileRowMap.getString("POLICYTYPE").equals(""))){
							maps.put("fileType", "policyFile");
						}else if(fileRowMap.getString("PLMETHODID").equals("control.policy") && fileRowMap.getString("POLICYTYPE").equals("I/O_L4")){
							maps.put("fileType", "guideFile");
						}else if(fileRowMap.getString("PLMETHODID").equals("data.form")){
							maps.put("fileType", "formFile");
						}
						fileMaps.add(maps);
					}
					System.out.println("fileMaps============"+fileMaps);
				
					
					// fileMaps holds the frame node first, followed by all file nodes; only the
					// tree built from them is returned, not the flat list.
					List<Map> fileTreeNodes = TreeUtil.buildTree("1", fileMaps, null, "frame", null, null);
					ro.put("fileMaps", fileTreeNodes);
					System.err.println("============fileMaps============"+fileMaps);
					System.err.println("============fileTreeNodes=========="+fileTreeNodes);
					
					return ro.toString();
				}else{
					// When no file rows remain, the frame node is dropped as well and fileMaps is
					// sent as an empty list.
					ro.ok("暂无文件");
					fileMaps = new ArrayList<Map>();
					ro.put("fileMaps", fileMaps);
					return ro.toString();
				}
			}else{
				// Reached when the stored ID matches no process.framework row.
				ro.ok("无效架构");
				fileMaps = new ArrayList<Map>();
				ro.put("fileMaps", fileMaps);
				return ro.toString();
			}
		}else{
			// This response carries no fileMaps key, unlike the two empty-result responses above.
			ro.ok("未传入有效架构ID");
			return ro.toString();
		}
	}
	
	/** 
         * 拼接EXT6的in条件，超过900个后每900个拆成一个新的in，用or连接
         * @param list 需要命中的数据源；
         * @return 
         */  
        private static String getAppendOrAndInString(List<String> list) {  
            // For ["a","b"] the result is "(EXT6  in ('a','b'))"; every value is wrapped in single
            // quotes without escaping.
            StringBuffer sb = new StringBuffer();  
            sb.append("(");  
            for (int i = 0; i < list.size(); i++) {  
                if (i == 0) { 
                    sb.append("EXT6 ");
            		sb.append(" in (");
                }  
  
                sb.append("'").append(list.get(i).toString()).append("'");  
                // From index 900 onward, each index divisible by 900 closes the current IN and
                // opens a new one joined by or, so the first IN holds 901 values (indexes 0 to
                // 900) and each later one up to 900; no split is made after the last value.
                if (i >=900
                        &&i<(list.size()-1))
                {  
                	if(i%900==0){
                		  
                		  sb.append(") or ");
                          sb.append("EXT6"); 
                   	  sb.append(" in (");
                	}else{
                		  sb.append(",");  
                	}
                 
                } else if (i < list.size() - 1) {//表示未使用到or分支，list.size()小于当前集合界限数，则追加逗号分隔符
                	sb.append(",");  
                }  
                // The last value closes the inner IN list, and the outer parenthesis opened at the
                // start is closed after the loop.
                if (i == list.size() - 1) {  
                    sb.substring(0, sb.length() - 1);  
                    sb.append(")");  
  
                }  
            }  
            // For an empty list the loop never runs and the result is "()", which contains no
            // quote.
            sb.append(")");  
            return sb.toString();  
        } 
        
    	/** 
         * 拼接EXT6的INSTR条件，超过28个后每28个拆成一个新的INSTR，用or连接
         * @param list 需要命中的数据源；
         * @return 
         */  
        private static String getAppendOrAndInStringLike(List<String> list) {  
            StringBuffer sb = new StringBuffer();  
            for (int i = 0; i < list.size(); i++) {  
                if (i == 0) { 
                    sb.append(" INSTR (',' || " + list.get(0) + ", ");
                    sb.append("  '");
            		
                }  
  
                sb.append(list.get(i).toString());  
                if (i >= 28
                        &&i<(list.size()-1))
                {  
                	if(i%28==0){
                		  
                		  sb.append("|| ',', ',' || EXT6 || ',') >0 or ");
                          sb.append("INSTR (',' || value1" + "," + "value2" + " || ',', ',' || EXT6 || ','");  
                          sb.append(" '");
                   	  
                	}else{
                		  sb.append(",");  
                	}
                 
                } else if (i < list.size() - 1) {
                	sb.append(",");  
                }  
                if (i == list.size() - 1) {  
                    sb.substring(0, sb.length() - 1);  
                    sb.append("'");
                }  
            }  
            sb.append("')>0");  
            return sb.toString();  
        } 
}

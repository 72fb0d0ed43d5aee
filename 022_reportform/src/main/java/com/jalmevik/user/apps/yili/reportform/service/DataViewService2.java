/*
 * Builds the JSON responses for three report screens: a summary of the logged-in user, a personal
 * view of process nodes tied to positions, and a department view of published files arranged under
 * frames. Each public method reads the request and the user context, queries organisation and
 * repository tables through DBSql, and looks up repository models in PALRepositoryCache to build
 * open links. Each method then returns a ResponseObject as text. The queryTerms methods supply
 * filter choices (position tree, department tree, file type keys), which personalView and deptView
 * accept back as parameters. The only state kept between calls is the UserContext stored at
 * construction. It supplies the session id for every generated link and, in deptView, the default
 * department.
 */
package com.jalmevik.user.apps.yili.reportform.service;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.yili.reportform.util.GetNodesUtil;
import com.jalmevik.user.apps.yili.reportform.util.RepositoryAttribute;
import com.jalmevik.user.apps.yili.reportform.util.TaskUtil;
import com.jalmevik.user.apps.yili.reportform.util.TreeUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * 应用概览、个人视图与部门视图
 */

public class DataViewService2 extends ActionWeb {
	
	/**
	 * Context captured at construction. personalView and deptView read the session id from it, and
	 * deptView also reads the user's department, instead of using the uc argument. Both contexts
	 * must describe the same user for links and defaults to agree.
	 */
	UserContext _uc;
	
	/**
	 * Passes the context to ActionWeb and also keeps it in _uc for the view methods.
	 */
	public DataViewService2(UserContext uc) {
		super(uc);
		_uc = uc;
	}
	
	/**
	 * 应用概览-查询条件-人员信息
	 * @param uc
	 * @param params
	 * @return
	 */
	public String queryTermsPerson(UserContext uc, RequestParams params) {
		
		// Returns personInfos as a list of four {title, text} entries: account, name, department
		// and position. All come from the uc argument; params is not read.
		ResponseObject ro = ResponseObject.newOkResponse();
		
		ArrayList<Map> currentLoginMaps = new ArrayList<Map>();
		// LinkedHashMap keeps title before text in the serialized JSON. Each entry gets a fresh
		// map because reusing one map would put the same object into the list four times, all
		// showing the last values.
		LinkedHashMap<String, Object> currentLoginMap = new LinkedHashMap<String, Object>();
		//账号
		currentLoginMap = new LinkedHashMap<String, Object>();
		currentLoginMap.put("title", "账号");
		currentLoginMap.put("text", uc.getUserModel().getUID());
		currentLoginMaps.add(currentLoginMap);
		//姓名
		currentLoginMap = new LinkedHashMap<String, Object>();
		currentLoginMap.put("title", "姓名");
		currentLoginMap.put("text", uc.getUserModel().getUserName());
		currentLoginMaps.add(currentLoginMap);
		//部门
		currentLoginMap = new LinkedHashMap<String, Object>();
		currentLoginMap.put("title", "部门");
		currentLoginMap.put("text", uc.getDepartmentModel().getName());
		currentLoginMaps.add(currentLoginMap);
		//岗位
		currentLoginMap = new LinkedHashMap<String, Object>();
		currentLoginMap.put("title", "岗位");
		currentLoginMap.put("text", uc.getUserModel().getPositionName());
		currentLoginMaps.add(currentLoginMap);
		
		ro.put("personInfos", currentLoginMaps);
		
		return ro.toString();
	}
	
	/**
	 * 个人视图-查询条件-岗位组织树
	 * @param uc
	 * @param params
	 * @return
	 */
	public String queryTermsPosition(UserContext uc, RequestParams params) {
		
		// Builds a one-department tree, returned as positionTree. The user's department becomes a
		// dept node, and each distinct position number in it becomes a position node under it.
		ResponseObject ro = ResponseObject.newOkResponse();
		
		Object[] sqlParams=new Object[] {};
		String departmentById = uc.getDepartmentModel().getId();
		// The same one-element parameter array serves both queries below, so both filter on the
		// user's department id.
		sqlParams=new Object[] {departmentById};
		//根据当前用户部门id查询属于当前用户部门的岗位
		List<RowMap> positionRowMapsOrg = DBSql.getMaps("SELECT ID, POSITION_NO, POSITION_NAME, DEPARTMENTID, ORDERINDEX FROM ORGUSER WHERE POSITION_NO IS NOT NULL AND DEPARTMENTID=?", sqlParams);
		//根据岗位编号POSITION_NO去重
		List<RowMap> positionRowMaps = positionRowMapsOrg.stream().collect(
				Collectors.collectingAndThen(
					Collectors.toCollection(()->new TreeSet<>(Comparator.comparing(o->o.getString("POSITION_NO")))), 
					ArrayList::new));
		// The dedup just above keeps one row per POSITION_NO. The TreeSet comparator treats equal
		// numbers as the same element, so the first row read wins, and the list comes out sorted
		// by POSITION_NO as text. The IS NOT NULL condition in the query keeps the comparator from
		// receiving null. This second query selects the department row itself by ID.
		List<RowMap> deptMaps = DBSql.getMaps("SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX FROM ORGDEPARTMENT WHERE ID=?", sqlParams);
		
		String nodeType = null;
		ArrayList<Map> deptNodes = new ArrayList<>();
		// Position nodes are added once per department row returned, before that row's own dept
		// node.
		if(null!=deptMaps&&!deptMaps.isEmpty()) {
			for(RowMap deptMap:deptMaps) {
				if(null!=positionRowMaps&&!positionRowMaps.isEmpty()) {
					for(RowMap positionRowMap:positionRowMaps) {
						// A position node's ID is its POSITION_NO, which is the value personalView
						// later receives as position[i] and resolves through ORGUSER. PARENTID is
						// the department id, so the position hangs under the dept node.
						String ID = positionRowMap.getString("POSITION_NO");
						String PARENTID = positionRowMap.getString("DEPARTMENTID");
						String name = positionRowMap.getString("POSITION_NAME");
						String ORDERINDEX = positionRowMap.getString("ORDERINDEX");
						// TLEVEL places positions one layer below the department: LAYER "3" gives
						// "4". Integer.valueOf throws NumberFormatException when LAYER is null or
						// not numeric, and this method does not catch it.
						String TLEVEL = String.valueOf(Integer.valueOf(deptMap.getString("LAYER"))+1);
						
						HashMap<String, Object> deptNode = new HashMap<>();
						nodeType = "position";
						deptNode.put("ID", ID);
						deptNode.put("PARENTID", PARENTID);
						deptNode.put("name", name);
						deptNode.put("ORDERINDEX", ORDERINDEX);
						deptNode.put("TLEVEL", TLEVEL);
						deptNode.put("nodeType", nodeType);
						
						deptNodes.add(deptNode);
					}
				}
				
				// The dept node uses the department's own parent as PARENTID and LAYER unchanged
				// as TLEVEL.
				HashMap<String, Object> deptNode = new HashMap<>();
				nodeType = "dept";
				deptNode.put("ID", deptMap.getString("ID"));
				deptNode.put("PARENTID", deptMap.getString("PARENTDEPARTMENTID"));
				deptNode.put("name", deptMap.getString("DEPARTMENTNAME"));
				deptNode.put("ORDERINDEX", deptMap.getString("ORDERINDEX"));
				deptNode.put("TLEVEL", deptMap.getString("LAYER"));
				deptNode.put("nodeType", nodeType);
				
				deptNodes.add(deptNode);
			}
		};
		//根据上层ID查询下一层树
        nodeType = "position";
        // buildTree starts from "0" and receives "dept" and "position" as its node type arguments.
        // Its result is sent unchanged as positionTree.
        List<Map> deptTreeNodes = TreeUtil.buildTree("0",deptNodes,null, "dept",null,  nodeType);
        ro.put("positionTree", deptTreeNodes);
		
		return ro.toString();
	}
	
	/**
	 * 个人视图
	 * @param uc
	 * @param params
	 * @return
	 */
	public String personalView(UserContext uc, RequestParams params) {
		
		// Has two paths. When position[i] parameters are passed, it gathers process nodes whose
		// POST text contains any of those positions' names. Otherwise it uses the position of the
		// user named by the uid parameter. Both paths return nodes and links for a graph under a
		// generated group root, plus the matched activity nodes split into typeA and typeB.
		ResponseObject ro = ResponseObject.newOkResponse();
		
		String positionKeys = null;
		String positionVals = null;
		ArrayList<String> positionIDs = new ArrayList<>();
		// Reads position[0], position[1], and so on until the first missing or empty value. For
		// example, position[0]=P1, position[1]=P2 and no position[2] give [P1, P2]. If only
		// position[0] and position[2] are sent, reading stops after P1.
		for(Integer i=-1;;) {
			positionKeys="position["+(++i)+"]";
			positionVals=params.get(positionKeys);
			//如果为空说明已将所有参数取完
			if(null==positionVals||positionVals.equals("")) {
				break;
			};
			positionIDs.add(positionVals);
		}
		// uid is only used by the branch where no position was passed.
		String uid = params.get("uid");
				
		// The session id from the stored context is appended to every open link built below.
		String sid = _uc.getSessionId();
				
		//业务流程
		ArrayList<Map> UoPProcessMaps = new ArrayList<Map>();
		HashMap<String, Object> UoPProcessMap = new HashMap<>();
		//岗位相关的流程节点
		ArrayList<Map> nodeMaps = new ArrayList<Map>();
		ArrayList<Map> nodeAMaps = new ArrayList<Map>();
		ArrayList<Map> nodeBMaps = new ArrayList<Map>();
		HashMap<String, Object> nodeMap = new HashMap<>();
		Map nodeTempMap = new HashMap<>();
		
		ArrayList<Map> reRegulationMaps = new ArrayList<Map>();
		ArrayList<Map> reFormMaps = new ArrayList<Map>();
		ArrayList<Map> reIO_L4Maps = new ArrayList<Map>();
		ArrayList<Map> reYSMaps = new ArrayList<Map>();
		ArrayList<Map> tempMaps = new ArrayList<Map>();
		
		LinkedList<Map> linksMaps = new LinkedList<Map>();
		HashMap<String, Object> linksMap = new HashMap<>();
		
		String path = "";
		PALRepositoryModel model = null;
		String taskId = "";
		String fileType = "";
		// The three counters are filled only at the end of each branch, from the sizes of the node
		// lists.
		Integer totalNum = 0;
		Integer aNum = 0;
		Integer bNum = 0;
		
		Object[] sqlParams=new Object[] {};
		//业务流程立项查询数据
		List<RowMap> fileRowMaps = DBSql.getMaps("SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,RELEVANTFILE,SUPPORTFILE,"
				+ "PROCESSKPI FROM BO_EU_PAL_FILE1 WHERE PLMETHODID='process.epc' AND FILESTATE='1' ORDER BY TO_NUMBER(PLLEVEL) ASC, "
				+ "TO_NUMBER(PLORDERINDEX) ASC",new Object[] {});
		
		// fileRowMaps holds every process.epc file with FILESTATE '1', ordered numerically by
		// level and then by order index. Both branches match nodes against it, so only files
		// present here can appear in the result.
		if(null!=positionIDs&&!positionIDs.isEmpty()) {
			UoPProcessMaps = new ArrayList<Map>();
			nodeMaps = new ArrayList<Map>();
			linksMaps = new LinkedList<Map>();
			UoPProcessMap = new HashMap<>();
			
			//add rootuuId business process to map
			String rootuuId = SDK.getRuleAPI().executeAtScript("@uuid()");
			UoPProcessMap.put("id", rootuuId);
			UoPProcessMap.put("text", "岗位流程");
			UoPProcessMap.put("fileType", "UoPProcess");
			UoPProcessMaps.add(UoPProcessMap);
					
			// All node rows are loaded once, without a filter, and scanned in memory for every
			// process file below.
			List<RowMap> nodeRowMaps = DBSql.getMaps("SELECT NODEID,NODENAME,NODETYPE,PLID,PLNAME,ACTIVITYNUMBER,"
					+ "ACTIVITYDESC,ROLE,ROLENAME,POST,POSTNAME FROM BO_EU_PAL_FILENODE5",new Object[] {});
			
			//传入的参数岗位ID有多个，获取岗位名称
			ArrayList<String> positionNameList = new ArrayList<String>();
			// Turns each position number into a name. Numbers with no ORGUSER row are dropped; if
			// all are dropped, nothing can match and the empty-result branch follows. getMap
			// yields one row even when several users share the position.
			for(String positionID:positionIDs) {
				sqlParams = new Object[] {positionID};
				RowMap POSITIONMap=DBSql.getMap("SELECT POSITION_NAME FROM ORGUSER WHERE POSITION_NO=?", sqlParams);
				String POSITION_NAME=null;
				if(null!=POSITIONMap&&!POSITIONMap.isEmpty()) {
					POSITION_NAME=POSITIONMap.getString("POSITION_NAME");
					positionNameList.add(POSITION_NAME);
				}
			}
			
			if(null!=fileRowMaps&&!fileRowMaps.isEmpty()) {
				for(RowMap fileRowMap:fileRowMaps) {
					String FILEID = fileRowMap.getString("FILEID");
					//查询岗位负责的流程节点
					if(null!=nodeRowMaps&&!nodeRowMaps.isEmpty()) {
						// Matching is a file × node × position-name scan. A node belongs to the
						// file when PLID equals FILEID. It belongs to a position when its POST
						// text contains the position name as a substring, so a name like Clerk
						// also matches POST "Senior Clerk". A node matched by two names is added
						// to nodeMaps twice and counted twice in totalNodeNum.
						for(RowMap nodeRowMap:nodeRowMaps) {
							String PLID = nodeRowMap.getString("PLID");
							//如果nodeRowMap包含指定的岗位
							if(FILEID.equals(PLID)) {
								for(String positionName:positionNameList) {
									if(null!=nodeRowMap.getString("POST")&&nodeRowMap.getString("POST").contains(positionName)) {
										nodeMap = new HashMap<>();
										// taskId is cleared first so that the link for an
										// unpublished model does not carry the previous
										// iteration's id. Only published or stopped models get
										// their last publish task id.
										taskId="";
										model = PALRepositoryCache.getCache().get(nodeRowMap.getString("PLID"));
							        	if(null!=model&&(model.isPublish()||model.isStop())) {
							        		taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
							        	};
										// Link format:
										// ./w?cmd=…publish_file_open&uuid=<PLID>&sid=<session>&taskId=<id
										// or empty>.
										path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open"
												+ "&uuid="+nodeRowMap.getString("PLID")+"&sid="+sid+"&taskId="+taskId;
										nodeMap.put("NODENAME", nodeRowMap.getString("NODENAME"));
										nodeMap.put("PLNAME", nodeRowMap.getString("PLNAME"));
										nodeMap.put("NODETYPE", nodeRowMap.getString("NODETYPE"));
										nodeMap.put("path", path);
										nodeMap.put("ACTIVITYNUMBER", nodeRowMap.getString("ACTIVITYNUMBER"));//节点编号
										nodeMap.put("ACTIVITYDESC", nodeRowMap.getString("ACTIVITYDESC"));//节点描述
										nodeMap.put("ROLENAME", nodeRowMap.getString("ROLE"));//角色
										nodeMap.put("POSTNAME", nodeRowMap.getString("POST"));//岗位
										nodeMaps.add(nodeMap);
										
										// A process entry is added for every match, so one file
										// may be added many times; the dedup after the loops keeps
										// one per id. RELEVANTFILE, SUPPORTFILE and PROCESSKPI are
										// carried on this map for the expansion step.
										UoPProcessMap = new HashMap<>();
										//流程文件 fileType='process'
										fileType = "process";
								        // FILEID equals PLID at this point, so this lookup sees
								        // the same model as the node link and yields the same
								        // taskId.
								        model = PALRepositoryCache.getCache().get(fileRowMap.getString("FILEID"));
							        	if(null!=model&&(model.isPublish()||model.isStop())) {
							        		taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
							        	};
								        path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open"
								        			+ "&uuid="+fileRowMap.getString("FILEID")+"&sid="+sid+"&taskId="+taskId;
										UoPProcessMap.put("id", fileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", fileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("RELEVANTFILE", fileRowMap.getString("RELEVANTFILE"));//相关制度
										UoPProcessMap.put("SUPPORTFILE", fileRowMap.getString("SUPPORTFILE"));//支撑文件
										UoPProcessMap.put("PROCESSKPI", fileRowMap.getString("PROCESSKPI"));//流程KPI
										UoPProcessMap.put("fileType", fileType);
										//根节点作为组节点放在nodes里
										UoPProcessMap.put("PARENTID",rootuuId);
										UoPProcessMaps.add(UoPProcessMap);
									}
								}
							}
						}
					}
				}
			}
			
			//FILEID去重
			UoPProcessMaps = UoPProcessMaps.stream().collect(
					Collectors.collectingAndThen(
							Collectors.toCollection(()->new TreeSet<>(Comparator.comparing(o->String.valueOf(o.get("id"))))),
							ArrayList::new));
			
			// The dedup above keeps the first map per String.valueOf(id) and re-sorts the list by
			// id text, so the root node is no longer guaranteed to be first. That is why rootId is
			// later found by fileType rather than by position. Expansion nodes go into tempMaps
			// and are appended after this loop, because adding to UoPProcessMaps while iterating
			// it would throw ConcurrentModificationException.
			tempMaps=new ArrayList<Map>();
			for(Map uoPProcessMap:UoPProcessMaps) {
				
				// The group lists are recreated for each process, so every process gets its own
				// folders and children.
				reRegulationMaps = new ArrayList<Map>();
				reFormMaps = new ArrayList<Map>();
				reIO_L4Maps = new ArrayList<Map>();
				reYSMaps = new ArrayList<Map>();
				
				String FILEID = String.valueOf(uoPProcessMap.get("id"));
				fileType = String.valueOf(uoPProcessMap.get("fileType"));

				// Only process entries are expanded. The root, whose fileType is UoPProcess,
				// passes through with empty groups.
				if(fileType.equals("process")) {
					String RELEVANTFILE = String.valueOf(uoPProcessMap.get("RELEVANTFILE"));
					String SUPPORTFILE = String.valueOf(uoPProcessMap.get("SUPPORTFILE"));
					String PROCESSKPI = String.valueOf(uoPProcessMap.get("PROCESSKPI"));
					
					if(null!=RELEVANTFILE&&!RELEVANTFILE.equals("")) {
						// Related ids are separated by single spaces. Each id is looked up in
						// BO_EU_PAL_FILE1 and skipped when no row comes back.
						String[] reFileIDs = RELEVANTFILE.split(" ");
						for(String reFileID:reFileIDs) {
							sqlParams = new Object[] {reFileID};
							RowMap refileRowMap = DBSql.getMap("SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",sqlParams);
							if(null!=refileRowMap&&!refileRowMap.isEmpty()) {
								// Sorting rule: control.policy with POLICYTYPE regulation or blank
								// is a regulation, data.form is a form, and control.policy with
								// I/O_L4 is an operation guide. Any other type is dropped.
								// deptView classifies files with the same rule.
								if(refileRowMap.getString("PLMETHODID").equals("control.policy")
										&&(refileRowMap.getString("POLICYTYPE").equals("regulation")||(null==refileRowMap.getString("POLICYTYPE")||(refileRowMap.getString("POLICYTYPE").equals(""))))) {
									UoPProcessMap = new HashMap<>();
								    fileType = "reRegulationFile";
								    taskId="";
								    model = PALRepositoryCache.getCache().get(reFileID);
									if(null!=model&&(model.isPublish()||model.isStop())) {
								        		taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
								    }
									path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open"
								    			+ "&uuid="+reFileID+"&sid="+sid+"&taskId="+taskId;
									// Child ids join the process id and the related file id, so P1
									// and R9 give P1R9. A file related to two processes therefore
									// becomes two separate nodes. PARENTID names the folder node
									// FILEID+"reRegulation", which is created further down.
									UoPProcessMap.put("id", FILEID+refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									//PARENTID 节点type
									UoPProcessMap.put("PARENTID", FILEID+"reRegulation");
									reRegulationMaps.add(UoPProcessMap);
								}else if(refileRowMap.getString("PLMETHODID").equals("data.form")) {
									UoPProcessMap = new HashMap<>();
								    fileType = "reFormFile";
								    taskId="";
								    model = PALRepositoryCache.getCache().get(reFileID);
									if(null!=model&&(model.isPublish()||model.isStop())) {
								        		taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
								    }
							        path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open"
							        			+ "&uuid="+reFileID+"&sid="+sid+"&taskId="+taskId;
									UoPProcessMap.put("id", FILEID+refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									UoPProcessMap.put("PARENTID", FILEID+"reForm");
									reFormMaps.add(UoPProcessMap);
								}else if(refileRowMap.getString("PLMETHODID").equals("control.policy")
										&&refileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
									UoPProcessMap = new HashMap<>();
								    fileType = "reI/O_L4File";
								    taskId="";
								    model = PALRepositoryCache.getCache().get(reFileID);
									if(null!=model&&(model.isPublish()||model.isStop())) {
								        taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
								    };
								    path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open"
								        			+ "&uuid="+reFileID+"&sid="+sid+"&taskId="+taskId;
									UoPProcessMap.put("id", FILEID+refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									UoPProcessMap.put("PARENTID", FILEID+"reI/O_L4");
									reIO_L4Maps.add(UoPProcessMap);
								}
							}
						}
					}
					// SUPPORTFILE ids go through the same classification as RELEVANTFILE and land
					// in the same three groups.
					if(null!=SUPPORTFILE&&!SUPPORTFILE.equals("")) {
						String[] reFileIDs = SUPPORTFILE.split(" ");
						for(String reFileID:reFileIDs) {
							sqlParams = new Object[] {reFileID};
							RowMap refileRowMap = DBSql.getMap("SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",sqlParams);
							if(null!=refileRowMap&&!refileRowMap.isEmpty()) {
							if(refileRowMap.getString("PLMETHODID").equals("control.policy")
									&&(refileRowMap.getString("POLICYTYPE").equals("regulation")||(null==refileRowMap.getString("POLICYTYPE")||(refileRowMap.getString("POLICYTYPE").equals(""))))) {
									UoPProcessMap = new HashMap<>();
								    fileType = "reRegulationFile";
								    taskId="";
								    model = PALRepositoryCache.getCache().get(reFileID);
									if(null!=model&&(model.isPublish()||model.isStop())) {
								        		taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
								    }
								    path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open"
								    			+ "&uuid="+reFileID+"&sid="+sid+"&taskId="+taskId;
									UoPProcessMap.put("id", FILEID+refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									UoPProcessMap.put("PARENTID", FILEID+"reRegulation");
									reRegulationMaps.add(UoPProcessMap);
								}else if(refileRowMap.getString("PLMETHODID").equals("data.form")) {
									UoPProcessMap = new HashMap<>();
								    fileType = "reFormFile";
								    taskId="";
								    model = PALRepositoryCache.getCache().get(reFileID);
									if(null!=model&&(model.isPublish()||model.isStop())) {
								        		taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
								    }
							        path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open"
							        			+ "&uuid="+reFileID+"&sid="+sid+"&taskId="+taskId;
									UoPProcessMap.put("id", FILEID+refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									UoPProcessMap.put("PARENTID", FILEID+"reForm");
									reFormMaps.add(UoPProcessMap);
								}else if(refileRowMap.getString("PLMETHODID").equals("control.policy")
										&&refileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
									UoPProcessMap = new HashMap<>();
								    fileType = "reI/O_L4File";
								    taskId="";
								    model = PALRepositoryCache.getCache().get(reFileID);
									if(null!=model&&(model.isPublish()||model.isStop())) {
								        		taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
								    }
							        path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open"
							        			+ "&uuid="+reFileID+"&sid="+sid+"&taskId="+taskId;
									UoPProcessMap.put("id", FILEID+refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									UoPProcessMap.put("PARENTID", FILEID+"reI/O_L4");
									reIO_L4Maps.add(UoPProcessMap);
								}
							}
						}
					}
					// Every id in PROCESSKPI that has a row becomes a processKPIFile, whatever its
					// PLMETHODID, and is placed under FILEID+"reProcessKPI".
					if(null!=PROCESSKPI&&!PROCESSKPI.equals("")) {
						String[] PROCESSKPIIDS = PROCESSKPI.split(" ");
						for(String PROCESSKPIID:PROCESSKPIIDS) {
							sqlParams = new Object[] {PROCESSKPIID};
							RowMap refileRowMap = DBSql.getMap("SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",sqlParams);
							if(null!=refileRowMap&&!refileRowMap.isEmpty()) {
								UoPProcessMap = new HashMap<>();
							    fileType = "processKPIFile";
							    taskId="";
							    model = PALRepositoryCache.getCache().get(PROCESSKPIID);
								if(null!=model&&(model.isPublish()||model.isStop())) {
							        taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
							    }
						        path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open"
					        		+ "&uuid="+PROCESSKPIID+"&sid="+sid+"&taskId="+taskId;
						        UoPProcessMap.put("id", FILEID+refileRowMap.getString("FILEID"));
								UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
								UoPProcessMap.put("path", path);
								UoPProcessMap.put("fileType", fileType);
								UoPProcessMap.put("PARENTID", FILEID+"reProcessKPI");
								reYSMaps.add(UoPProcessMap);
							}
						}
					}

					//给非空项添加外层文件夹节点
					if(null!=reRegulationMaps&&!reRegulationMaps.isEmpty()) {
						UoPProcessMap = new HashMap<>();
						UoPProcessMap.put("id", FILEID+"reRegulation");//所属流程FILEID+文件夹类型
						UoPProcessMap.put("text", "相关制度");
						UoPProcessMap.put("fileType", "reRegulation");
						UoPProcessMap.put("PARENTID", FILEID);//所属流程的FILEID
						reRegulationMaps.add(UoPProcessMap);
					}
					if(null!=reFormMaps&&!reFormMaps.isEmpty()) {
						UoPProcessMap = new HashMap<>();
						UoPProcessMap.put("id", FILEID+"reForm");
						UoPProcessMap.put("text", "相关表单");
						UoPProcessMap.put("fileType", "reForm");
						UoPProcessMap.put("PARENTID", FILEID);
						reFormMaps.add(UoPProcessMap);
					}
					if(null!=reIO_L4Maps&&!reIO_L4Maps.isEmpty()) {
						UoPProcessMap = new HashMap<>();
						UoPProcessMap.put("id", FILEID+"reI/O_L4");
						UoPProcessMap.put("text", "相关操作指导");
						UoPProcessMap.put("fileType", "reI/O_L4");
						UoPProcessMap.put("PARENTID", FILEID);
						reIO_L4Maps.add(UoPProcessMap);
					}
					// KPI files sit two levels below the process: P1 → P1reYS (相关要素) →
					// P1reProcessKPI (绩效) → P1K7. That is why two folder nodes are added here.
					if(null!=reYSMaps&&!reYSMaps.isEmpty()) {
						UoPProcessMap = new HashMap<>();
						UoPProcessMap.put("id", FILEID+"reYS");
						UoPProcessMap.put("text", "相关要素");
						UoPProcessMap.put("fileType", "reYS");
						UoPProcessMap.put("PARENTID", FILEID);
						reYSMaps.add(UoPProcessMap);
						
						UoPProcessMap = new HashMap<>();
						UoPProcessMap.put("id", FILEID+"reProcessKPI");
						UoPProcessMap.put("text", "绩效");
						UoPProcessMap.put("fileType", "reProcessKPI");
						UoPProcessMap.put("PARENTID", FILEID+"reYS");
						reYSMaps.add(UoPProcessMap);
					}
				}
				// Order in tempMaps for each process: regulations, forms, guides, then KPI
				// entries. Each group is followed by its folder node or nodes.
				tempMaps.addAll(reRegulationMaps);
				tempMaps.addAll(reFormMaps);
				tempMaps.addAll(reIO_L4Maps);
				tempMaps.addAll(reYSMaps);
			}
			//合并关联文件节点
			UoPProcessMaps.addAll(tempMaps);
			
			//如果没有查询到流程返回空节点
			if(UoPProcessMaps.size()>1) {
				//返回根节点
				for(Map uoPProcessMap:UoPProcessMaps) {
					// The list always contains the root, so a size above 1 means at least one
					// process matched. The root is located by fileType because the id sort may
					// have moved it.
					if(String.valueOf(uoPProcessMap.get("fileType")).equals("UoPProcess")) {
						ro.put("rootId", String.valueOf(uoPProcessMap.get("id")));
					}
				}
				ro.put("nodes", UoPProcessMaps);
						
				//创建 连接关系
				for(Map uoPProcessMap:UoPProcessMaps) {
					// Links come from an all-pairs scan: for each node, every node whose PARENTID
					// equals its id produces a from/to pair, so the cost grows with the square of
					// the node count. For example, root R, process P1, and folder P1reForm holding
					// P1F2 give R→P1, P1→P1reForm and P1reForm→P1F2.
					String id = String.valueOf(uoPProcessMap.get("id"));
					for(Map pProcessMap:UoPProcessMaps) {
						String PARENTID = String.valueOf(pProcessMap.get("PARENTID"));
						if(id.equals(PARENTID)) {
							String childID = String.valueOf(pProcessMap.get("id"));
							// LinkedHashMap keeps from before to in each serialized link.
							linksMap = new LinkedHashMap<String, Object>();
							linksMap.put("from", id);
							linksMap.put("to", childID);
							linksMaps.add(linksMap);
						}
					}
				}
				ro.put("links", linksMaps);
				
			}else {
				//没有设置岗位或者岗位无相关流程
				ro.put("rootId", "");
				UoPProcessMaps = new ArrayList<Map>();
				ro.put("nodes", UoPProcessMaps);
				
				//创建 连接关系
				linksMaps = new LinkedList<Map>();
				ro.put("links", linksMaps);
				
				ro.info("您所查询的岗位暂无需执行的流程");
			}
			
			//按节点类型分类
			nodeAMaps=new ArrayList<Map>();
			nodeBMaps=new ArrayList<Map>();
			if(null!=nodeMaps&&!nodeMaps.isEmpty()) {
				for(Map nodeReturnMap:nodeMaps) {
					nodeTempMap = new HashMap<>();
					String NODETYPE = String.valueOf(nodeReturnMap.get("NODETYPE"));
					if(NODETYPE.equals("method_approval_node")||NODETYPE.equals("method_service_node")) {
						// In this branch, typeA and typeB hold the same map objects as totalNode,
						// so the JSON repeats their content.
						nodeTempMap=nodeReturnMap;
						nodeAMaps.add(nodeTempMap);
					}else if(NODETYPE.equals("method_approval_node3")||NODETYPE.equals("method_service_node4")) {
						nodeTempMap=nodeReturnMap;
						nodeBMaps.add(nodeTempMap);
					}
				}
			}
			
			// The counts are the list sizes and are sent next to the lists they describe.
			totalNum = nodeMaps.size();
			aNum = nodeAMaps.size();
			bNum = nodeBMaps.size();
			ro.put("totalNodeNum", totalNum);
			ro.put("totalNode", nodeMaps);
			ro.put("typeANum", aNum);
			ro.put("typeA", nodeAMaps);
			ro.put("typeBNum", bNum);
			ro.put("typeB", nodeBMaps);
		}else {
			// No position was passed. This follows the same pipeline as above for the single
			// position of the user given by the uid parameter, with the root labelled 我的流程.
			UoPProcessMaps = new ArrayList<Map>();
			nodeMaps = new ArrayList<Map>();
			linksMaps = new LinkedList<Map>();
			UoPProcessMap = new HashMap<>();
			
			//add rootuuId business process to map
			String rootuuId = SDK.getRuleAPI().executeAtScript("@uuid()");
			UoPProcessMap.put("id", rootuuId);
			UoPProcessMap.put("text", "我的流程");
			UoPProcessMap.put("fileType", "UoPProcess");
			UoPProcessMaps.add(UoPProcessMap);
					
			List<RowMap> nodeRowMaps = DBSql.getMaps("SELECT NODEID,NODENAME,NODETYPE,PLID,PLNAME,ACTIVITYNUMBER,"
					+ "ACTIVITYDESC,ROLE,ROLENAME,POST,POSTNAME FROM BO_EU_PAL_FILENODE5",new Object[] {});
			//根据用户id获取岗位id
			String positionID = UserContext.fromUID(uid).getUserModel().getPositionNo();
			String POSITION_NAME=null;
			// Without a position number, nothing is matched and only the info message is set. A
			// number with no ORGUSER row also leaves the list holding just the root.
			if(null!=positionID&&!positionID.equals("")) {
				sqlParams = new Object[] {positionID};
				RowMap POSITIONMap=DBSql.getMap("SELECT POSITION_NAME FROM ORGUSER WHERE POSITION_NO=?", sqlParams);
				if(null!=POSITIONMap&&!POSITIONMap.isEmpty()) {
					POSITION_NAME=POSITIONMap.getString("POSITION_NAME");
			
					if(null!=fileRowMaps&&!fileRowMaps.isEmpty()) {
						for(RowMap fileRowMap:fileRowMaps) {
							String FILEID = fileRowMap.getString("FILEID");
							//查询岗位负责的流程节点
							for(RowMap nodeRowMap:nodeRowMaps) {
								String PLID = nodeRowMap.getString("PLID");
								//如果nodeRowMap包含指定的岗位
								if(FILEID.equals(PLID)) {
									// Only one name is tested per node here, so each node is added
									// at most once for its file.
									if(null!=nodeRowMap.getString("POST")&&nodeRowMap.getString("POST").contains(POSITION_NAME)) {
										nodeMap = new HashMap<>();
										taskId="";
										model = PALRepositoryCache.getCache().get(nodeRowMap.getString("PLID"));
							        	if(null!=model&&(model.isPublish()||model.isStop())) {
							        		taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
							        	};
										path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open"
												+ "&uuid="+nodeRowMap.getString("PLID")+"&sid="+sid+"&taskId="+taskId;
										nodeMap.put("NODENAME", nodeRowMap.getString("NODENAME"));
										nodeMap.put("PLNAME", nodeRowMap.getString("PLNAME"));
										nodeMap.put("NODETYPE", nodeRowMap.getString("NODETYPE"));
										nodeMap.put("path", path);
										nodeMap.put("ACTIVITYNUMBER", nodeRowMap.getString("ACTIVITYNUMBER"));//节点编号
										nodeMap.put("ACTIVITYDESC", nodeRowMap.getString("ACTIVITYDESC"));//节点描述
										nodeMap.put("ROLENAME", nodeRowMap.getString("ROLE"));//角色
										nodeMap.put("POSTNAME", nodeRowMap.getString("POST"));//岗位
										nodeMaps.add(nodeMap);
										
										UoPProcessMap = new HashMap<>();
										//流程文件 fileType='process'
										fileType = "process";
								        model = PALRepositoryCache.getCache().get(fileRowMap.getString("FILEID"));
							        	if(null!=model&&(model.isPublish()||model.isStop())) {
							        		taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
							        	};
								        path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open"
								        			+ "&uuid="+fileRowMap.getString("FILEID")+"&sid="+sid+"&taskId="+taskId;
										UoPProcessMap.put("id", fileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", fileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("RELEVANTFILE", fileRowMap.getString("RELEVANTFILE"));//相关制度
										UoPProcessMap.put("SUPPORTFILE", fileRowMap.getString("SUPPORTFILE"));//支撑文件
										UoPProcessMap.put("PROCESSKPI", fileRowMap.getString("PROCESSKPI"));//流程KPI
										UoPProcessMap.put("fileType", fileType);
										//根节点作为组节点放在nodes里
										UoPProcessMap.put("PARENTID",rootuuId);
										UoPProcessMaps.add(UoPProcessMap);
									}
								}
							}
						}
					}
				}
			}else {
				ro.info("当前用户未设置岗位");
			}
			
			//FILEID去重
			UoPProcessMaps = UoPProcessMaps.stream().collect(
					Collectors.collectingAndThen(
							Collectors.toCollection(()->new TreeSet<>(Comparator.comparing(o->String.valueOf(o.get("id"))))),
							ArrayList::new));
			
			tempMaps=new ArrayList<Map>();
			for(Map uoPProcessMap:UoPProcessMaps) {
				
				reRegulationMaps = new ArrayList<Map>();
				reFormMaps = new ArrayList<Map>();
				reIO_L4Maps = new ArrayList<Map>();
				reYSMaps = new ArrayList<Map>();
				
				String FILEID = String.valueOf(uoPProcessMap.get("id"));
				fileType = String.valueOf(uoPProcessMap.get("fileType"));

				if(fileType.equals("process")) {
					String RELEVANTFILE = String.valueOf(uoPProcessMap.get("RELEVANTFILE"));
					String SUPPORTFILE = String.valueOf(uoPProcessMap.get("SUPPORTFILE"));
					String PROCESSKPI = String.valueOf(uoPProcessMap.get("PROCESSKPI"));
					
					if(null!=RELEVANTFILE&&!RELEVANTFILE.equals("")) {
						String[] reFileIDs = RELEVANTFILE.split(" ");
						for(String reFileID:reFileIDs) {
							sqlParams = new Object[] {reFileID};
							RowMap refileRowMap = DBSql.getMap("SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",sqlParams);
							if(null!=refileRowMap&&!refileRowMap.isEmpty()) {
								if(refileRowMap.getString("PLMETHODID").equals("control.policy")
										&&(refileRowMap.getString("POLICYTYPE").equals("regulation")||(null==refileRowMap.getString("POLICYTYPE")||(refileRowMap.getString("POLICYTYPE").equals(""))))) {
									UoPProcessMap = new HashMap<>();
								    fileType = "reRegulationFile";
								    taskId="";
								    model = PALRepositoryCache.getCache().get(reFileID);
									if(null!=model&&(model.isPublish()||model.isStop())) {
								        		taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
								    }
									path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open"
								    			+ "&uuid="+reFileID+"&sid="+sid+"&taskId="+taskId;
									UoPProcessMap.put("id", FILEID+refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									//PARENTID 节点type
									UoPProcessMap.put("PARENTID", FILEID+"reRegulation");
									reRegulationMaps.add(UoPProcessMap);
								}else if(refileRowMap.getString("PLMETHODID").equals("data.form")) {
									UoPProcessMap = new HashMap<>();
								    fileType = "reFormFile";
								    taskId="";
								    model = PALRepositoryCache.getCache().get(reFileID);
									if(null!=model&&(model.isPublish()||model.isStop())) {
								        		taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
								    }
							        path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open"
							        			+ "&uuid="+reFileID+"&sid="+sid+"&taskId="+taskId;
									UoPProcessMap.put("id", FILEID+refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									UoPProcessMap.put("PARENTID", FILEID+"reForm");
									reFormMaps.add(UoPProcessMap);
								}else if(refileRowMap.getString("PLMETHODID").equals("control.policy")
										&&refileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
									UoPProcessMap = new HashMap<>();
								    fileType = "reI/O_L4File";
								    taskId="";
								    model = PALRepositoryCache.getCache().get(reFileID);
									if(null!=model&&(model.isPublish()||model.isStop())) {
								        taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
								    };
								    path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open"
								        			+ "&uuid="+reFileID+"&sid="+sid+"&taskId="+taskId;
									UoPProcessMap.put("id", FILEID+refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									UoPProcessMap.put("PARENTID", FILEID+"reI/O_L4");
									reIO_L4Maps.add(UoPProcessMap);
								}
							}
						}
					}
					if(null!=SUPPORTFILE&&!SUPPORTFILE.equals("")) {
						String[] reFileIDs = SUPPORTFILE.split(" ");
						for(String reFileID:reFileIDs) {
							sqlParams = new Object[] {reFileID};
							RowMap refileRowMap = DBSql.getMap("SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",sqlParams);
							if(null!=refileRowMap&&!refileRowMap.isEmpty()) {
							if(refileRowMap.getString("PLMETHODID").equals("control.policy")
									&&(refileRowMap.getString("POLICYTYPE").equals("regulation")||(null==refileRowMap.getString("POLICYTYPE")||(refileRowMap.getString("POLICYTYPE").equals(""))))) {
									UoPProcessMap = new HashMap<>();
								    fileType = "reRegulationFile";
								    taskId="";
								    model = PALRepositoryCache.getCache().get(reFileID);
									if(null!=model&&(model.isPublish()||model.isStop())) {
								        		taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
								    }
								    path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open"
								    			+ "&uuid="+reFileID+"&sid="+sid+"&taskId="+taskId;
									UoPProcessMap.put("id", FILEID+refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									UoPProcessMap.put("PARENTID", FILEID+"reRegulation");
									reRegulationMaps.add(UoPProcessMap);
								}else if(refileRowMap.getString("PLMETHODID").equals("data.form")) {
									UoPProcessMap = new HashMap<>();
								    fileType = "reFormFile";
								    taskId="";
								    model = PALRepositoryCache.getCache().get(reFileID);
									if(null!=model&&(model.isPublish()||model.isStop())) {
								        		taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
								    }
							        path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open"
							        			+ "&uuid="+reFileID+"&sid="+sid+"&taskId="+taskId;
									UoPProcessMap.put("id", FILEID+refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									UoPProcessMap.put("PARENTID", FILEID+"reForm");
									reFormMaps.add(UoPProcessMap);
								}else if(refileRowMap.getString("PLMETHODID").equals("control.policy")
										&&refileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
									UoPProcessMap = new HashMap<>();
								    fileType = "reI/O_L4File";
								    taskId="";
								    model = PALRepositoryCache.getCache().get(reFileID);
									if(null!=model&&(model.isPublish()||model.isStop())) {
								        		taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
								    }
							        path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open"
							        			+ "&uuid="+reFileID+"&sid="+sid+"&taskId="+taskId;
									UoPProcessMap.put("id", FILEID+refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									UoPProcessMap.put("PARENTID", FILEID+"reI/O_L4");
									reIO_L4Maps.add(UoPProcessMap);
								}
							}
						}
					}
					if(null!=PROCESSKPI&&!PROCESSKPI.equals("")) {
						String[] PROCESSKPIIDS = PROCESSKPI.split(" ");
						for(String PROCESSKPIID:PROCESSKPIIDS) {
							sqlParams = new Object[] {PROCESSKPIID};
							RowMap refileRowMap = DBSql.getMap("SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",sqlParams);
							if(null!=refileRowMap&&!refileRowMap.isEmpty()) {
								UoPProcessMap = new HashMap<>();
							    fileType = "processKPIFile";
							    taskId="";
							    model = PALRepositoryCache.getCache().get(PROCESSKPIID);
								if(null!=model&&(model.isPublish()||model.isStop())) {
							        taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
							    }
						        path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open"
					        		+ "&uuid="+PROCESSKPIID+"&sid="+sid+"&taskId="+taskId;
						        UoPProcessMap.put("id", FILEID+refileRowMap.getString("FILEID"));
								UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
								UoPProcessMap.put("path", path);
								UoPProcessMap.put("fileType", fileType);
								UoPProcessMap.put("PARENTID", FILEID+"reProcessKPI");
								reYSMaps.add(UoPProcessMap);
							}
						}
					}

					//给非空项添加外层文件夹节点
					if(null!=reRegulationMaps&&!reRegulationMaps.isEmpty()) {
						UoPProcessMap = new HashMap<>();
						UoPProcessMap.put("id", FILEID+"reRegulation");//所属流程FILEID+文件夹类型
						UoPProcessMap.put("text", "相关制度");
						UoPProcessMap.put("fileType", "reRegulation");
						UoPProcessMap.put("PARENTID", FILEID);//所属流程的FILEID
						reRegulationMaps.add(UoPProcessMap);
					}
					if(null!=reFormMaps&&!reFormMaps.isEmpty()) {
						UoPProcessMap = new HashMap<>();
						UoPProcessMap.put("id", FILEID+"reForm");
						UoPProcessMap.put("text", "相关表单");
						UoPProcessMap.put("fileType", "reForm");
						UoPProcessMap.put("PARENTID", FILEID);
						reFormMaps.add(UoPProcessMap);
					}
					if(null!=reIO_L4Maps&&!reIO_L4Maps.isEmpty()) {
						UoPProcessMap = new HashMap<>();
						UoPProcessMap.put("id", FILEID+"reI/O_L4");
						UoPProcessMap.put("text", "相关操作指导");
						UoPProcessMap.put("fileType", "reI/O_L4");
						UoPProcessMap.put("PARENTID", FILEID);
						reIO_L4Maps.add(UoPProcessMap);
					}
					if(null!=reYSMaps&&!reYSMaps.isEmpty()) {
						UoPProcessMap = new HashMap<>();
						UoPProcessMap.put("id", FILEID+"reYS");
						UoPProcessMap.put("text", "相关要素");
						UoPProcessMap.put("fileType", "reYS");
						UoPProcessMap.put("PARENTID", FILEID);
						reYSMaps.add(UoPProcessMap);
						
						UoPProcessMap = new HashMap<>();
						UoPProcessMap.put("id", FILEID+"reProcessKPI");
						UoPProcessMap.put("text", "绩效");
						UoPProcessMap.put("fileType", "reProcessKPI");
						UoPProcessMap.put("PARENTID", FILEID+"reYS");
						reYSMaps.add(UoPProcessMap);
					}
				}
				tempMaps.addAll(reRegulationMaps);
				tempMaps.addAll(reFormMaps);
				tempMaps.addAll(reIO_L4Maps);
				tempMaps.addAll(reYSMaps);
			}
			//合并关联文件节点
			UoPProcessMaps.addAll(tempMaps);
			
			//如果没有查询到流程返回空节点
			if(UoPProcessMaps.size()>1) {
				//返回根节点
				for(Map uoPProcessMap:UoPProcessMaps) {
					if(String.valueOf(uoPProcessMap.get("fileType")).equals("UoPProcess")) {
						ro.put("rootId", String.valueOf(uoPProcessMap.get("id")));
					}
				}
				ro.put("nodes", UoPProcessMaps);
						
				//创建 连接关系
				for(Map uoPProcessMap:UoPProcessMaps) {
					String id = String.valueOf(uoPProcessMap.get("id"));
					for(Map pProcessMap:UoPProcessMaps) {
						String PARENTID = String.valueOf(pProcessMap.get("PARENTID"));
						if(id.equals(PARENTID)) {
							String childID = String.valueOf(pProcessMap.get("id"));
							linksMap = new LinkedHashMap<String, Object>();
							linksMap.put("from", id);
							linksMap.put("to", childID);
							linksMaps.add(linksMap);
						}
					}
				}
				ro.put("links", linksMaps);
				
			}else {
				//没有设置岗位或者岗位无相关流程
				ro.put("rootId", "");
				UoPProcessMaps = new ArrayList<Map>();
				ro.put("nodes", UoPProcessMaps);
				
				//创建 连接关系
				linksMaps = new LinkedList<Map>();
				ro.put("links", linksMaps);
				
				ro.info("您所在的岗位暂无需执行的流程");
			}
			
			//按节点类型分类
			nodeAMaps=new ArrayList<Map>();
			nodeBMaps=new ArrayList<Map>();
			if(null!=nodeMaps&&!nodeMaps.isEmpty()) {
				for(Map nodeReturnMap:nodeMaps) {
					nodeTempMap = new HashMap<>();
					String NODETYPE = String.valueOf(nodeReturnMap.get("NODETYPE"));
					if(NODETYPE.equals("method_approval_node")||NODETYPE.equals("method_service_node")) {
						// This branch puts copies made with putAll into typeA and typeB, while the
						// position branch reuses the same maps.
						nodeTempMap.putAll(nodeReturnMap);
						nodeAMaps.add(nodeTempMap);
					}else if(NODETYPE.equals("method_approval_node3")||NODETYPE.equals("method_service_node4")) {
						nodeTempMap.putAll(nodeReturnMap);
						nodeBMaps.add(nodeTempMap);
					}
				}
			}
			
			totalNum = nodeMaps.size();
			aNum = nodeAMaps.size();
			bNum = nodeBMaps.size();
			ro.put("totalNodeNum", totalNum);
			ro.put("totalNode", nodeMaps);
			ro.put("typeANum", aNum);
			ro.put("typeA", nodeAMaps);
			ro.put("typeBNum", bNum);
			ro.put("typeB", nodeBMaps);
		}
		return ro.toString();
	}
	
	
	/**
	 * 部门视图-查询条件-部门组织树、文件类型
	 * @param uc
	 * @param params
	 * @return
	 */
	public String queryTermsDept(UserContext uc, RequestParams params) {
		
		// Returns three filter inputs for the department view: personInfos (account, name,
		// department path), deptTree and the fileTypes list.
		ResponseObject ro = ResponseObject.newOkResponse();
		
		ArrayList<Map> currentLoginMaps = new ArrayList<Map>();
		LinkedHashMap<String, Object> currentLoginMap = new LinkedHashMap<String, Object>();
		//账号
		currentLoginMap = new LinkedHashMap<String, Object>();
		currentLoginMap.put("title", "账号");
		currentLoginMap.put("text", uc.getUserModel().getUID());
		currentLoginMaps.add(currentLoginMap);
		//姓名
		currentLoginMap = new LinkedHashMap<String, Object>();
		currentLoginMap.put("title", "姓名");
		currentLoginMap.put("text", uc.getUserModel().getUserName());
		currentLoginMaps.add(currentLoginMap);
		//部门路径
		currentLoginMap = new LinkedHashMap<String, Object>();
		currentLoginMap.put("title", "部门");
		// getPathNameOfCache gives the department's path name, where queryTermsPerson shows only
		// the department's own name.
		currentLoginMap.put("text", uc.getDepartmentModel().getPathNameOfCache());
		currentLoginMaps.add(currentLoginMap);
		
		ro.put("personInfos", currentLoginMaps);
		
		//部门组织树
		List<RowMap> deptMaps = DBSql.getMaps("SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX FROM ORGDEPARTMENT WHERE COMPANYID='8911e732-b42a-4556-853f-ad32761bcbee' AND CLOSED='0' AND DEPARTMENTNAME NOT IN ('澳优','系统管理','项目开发人员部门','奶酪事业部','离退人员部门')", new Object[] {});
		String nodeType = null;
		ArrayList<Map> deptNodes = new ArrayList<>();
		// Each row becomes a dept node with the same keys that queryTermsPosition uses, so one
		// tree builder handles both.
		for(RowMap deptMap:deptMaps) {
			HashMap<String, Object> deptNode = new HashMap<>();
			nodeType = "dept";
			deptNode.put("ID", deptMap.getString("ID"));
			deptNode.put("PARENTID", deptMap.getString("PARENTDEPARTMENTID"));
			deptNode.put("name", deptMap.getString("DEPARTMENTNAME"));
			deptNode.put("ORDERINDEX", deptMap.getString("ORDERINDEX"));
			deptNode.put("TLEVEL", deptMap.getString("LAYER"));
			deptNode.put("nodeType", nodeType);
			
			deptNodes.add(deptNode);
		}
		//根据上层ID查询下一层树
        List<Map> deptTreeNodes = TreeUtil.buildTree("0",deptNodes, "0", "dept", "3", null);
        // The tree is built from root "0" with the further arguments "0", "dept" and "3" passed to
        // TreeUtil. Its result is sent as deptTree.
        ro.put("deptTree", deptTreeNodes);
        
        //文件类型
        HashMap<String, Object> fileType = new HashMap<>();
        ArrayList<Map> fileTypes = new ArrayList<>();
        
        fileType = new HashMap<>();
        // termsKey values are exactly the fileType strings that deptView filters on. totalFile
        // keeps every file of the chosen departments.
        fileType.put("termsKey", "totalFile");
        fileType.put("termsVal", "全部");
        fileTypes.add(fileType);
        
        fileType = new HashMap<>();
        fileType.put("termsKey", "processFile");
        fileType.put("termsVal", "流程");
        fileTypes.add(fileType);
        
        fileType = new HashMap<>();
        fileType.put("termsKey", "policyFile");
        fileType.put("termsVal", "制度");
        fileTypes.add(fileType);
        
        fileType = new HashMap<>();
        fileType.put("termsKey", "guideFile");
        fileType.put("termsVal", "操作指导");
        fileTypes.add(fileType);
        
        fileType = new HashMap<>();
        fileType.put("termsKey", "formFile");
        fileType.put("termsVal", "表单/模板");
        fileTypes.add(fileType);
        
        ro.put("fileTypes", fileTypes);
        
		return ro.toString();
	}
	
	/**
	 * 部门视图
	 * @param uc
	 * @param params
	 * @return
	 */
	public String deptView(UserContext uc, RequestParams params) {
		// Lists published business files of the chosen departments, optionally narrowed by file
		// type, as a tree under their repository frames, with per-type counts. Any exception
		// inside the try block is turned into an error response.
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
		String sid = _uc.getSessionId();
		// dept is a JSON array of department ids as text, such as ["D1","D2"]. fileType is one of
		// the termsKey values from queryTermsDept. Both are printed to standard error for tracing.
		String deptString=params.get("dept");
		String fileType=params.get("fileType");
		System.err.println("查询参数deptString===========》"+deptString);
		System.err.println("查询参数fileType===========》"+fileType);
		
		//用户所属部门及其子部门ID
		ArrayList<String> deptIDList =new ArrayList<String>();
		//业务文件(流程、制度、操作指导与表单)
		//只取FILESTATE='1'的文件
		List<RowMap> fileRowMaps = DBSql.getMaps("SELECT BF.FILEID,BF.PLNAME,BF.PLPARENTID,BF.PLMETHODID,BF.PUBDEPT,BF.PLLEVEL,BF.PLORDERINDEX,BF.SUPPORTFILE,BF.POLICYTYPE,BF.L1ID,PF.FRAMEID,PF.FRAMETYPE FROM BO_EU_PAL_FILE1 BF LEFT JOIN BO_EU_PAL_FRAME PF ON BF.L1ID=PF.FRAMEID WHERE (BF.PLMETHODID='process.epc' OR BF.PLMETHODID='process.flowchart' OR BF.PLMETHODID='control.policy' OR BF.PLMETHODID='data.form') AND  BF.L1ID IS NOT NULL AND FILESTATE='1' ORDER BY TO_NUMBER(PLLEVEL) ASC, TO_NUMBER(PLORDERINDEX) ASC",new Object[] {});
		
		String sql = "SELECT ID as FILEID,PLNAME,PLPARENTID,PLMETHODID,PLLEVEL " +
				"from APP_ACT_COE_PAL_REPOSITORY where ISPUBLISH = 1 AND (PLMETHODID='process.epc' OR PLMETHODID='process.flowchart' OR PLMETHODID='control.policy') "
				+ "AND PLNAME in ('关于各单位会计人员参加年度继续教育及相关费用报销事宜的通知')";
		List<RowMap> maps=DBSql.getMaps(sql,new Object[] {});
		for (RowMap rowMap : maps) {
			String id = rowMap.getString("ID");
			PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
			//获取文件属性信息
			Map<String, JSONObject> queryRepositoryAttributeById = new RepositoryAttribute().queryRepositoryAttributeById(model.getId());
			if(null!=queryRepositoryAttributeById&&!queryRepositoryAttributeById.isEmpty()) {
				//获取发布部门属性
				JSONObject Issuing_department = queryRepositoryAttributeById.get("Issuing_department");
				if(null!=Issuing_department&&!Issuing_department.equals("")) {
					JSONArray PUBDEPTJA = Issuing_department.getJSONArray("value");
					if(null!=PUBDEPTJA&&!PUBDEPTJA.isEmpty()) {
						for(Object PUBDEPTO:PUBDEPTJA) {
							JSONObject PUBDEPTJO = JSONObject.parseObject(String.valueOf(PUBDEPTO));
							String string = PUBDEPTJO.getString("id");
							if(deptString.contains(string)) {
							};
						}
					}
				}
			};

		}
		
		//如果前端传了部门参数过来，则按部门条件查询
		ArrayList<RowMap> fileHandleRowMaps = new ArrayList<>();
		Map<String, Object> reFileMap = new HashMap<>();
		// Starts as an empty row. In formFile mode it is replaced by a row built for each form's
		// parent.
		RowMap reFileRowMap = new RowMap(reFileMap);//表单的上级文件
		// Candidates are the rows loaded earlier: EPC, flowchart, policy and form files with
		// FILESTATE '1' and a non-null L1ID, joined to their frame and ordered by level then order
		// index. When dept is given, a file is kept if PUBDEPT equals one of the ids exactly.
		if(null!=deptString&&!deptString.equals("")) {
			System.err.println("======条件1===="+deptString);
			fileHandleRowMaps = new ArrayList<>();
			JSONArray deptIDs = JSONArray.parseArray(deptString);
			if(null!=fileRowMaps&&!fileRowMaps.isEmpty()) {
				for(RowMap fileRowMap:fileRowMaps) {
					String PUBDEPT = fileRowMap.getString("PUBDEPT");
					
						// A row is added once per equal id, so repeated ids in the array repeat
						// the row until the FILEID dedup. That dedup runs only when fileType is
						// set.
						for(Object deptID:deptIDs) {
							if(String.valueOf(deptID).equals(PUBDEPT)) {
								fileHandleRowMaps.add(fileRowMap);
							}
						}
				}
			}
			fileRowMaps=fileHandleRowMaps;
			
			//如果条件文件类型不为空，则进行筛选
			if(null!=fileType&&!fileType.equals("")) {
				fileHandleRowMaps = new ArrayList<>();
				if(null!=fileRowMaps&&!fileRowMaps.isEmpty()) {
					for(RowMap fileRowMap:fileRowMaps) {
						if(fileType.equals("processFile")) {
							if(fileRowMap.getString("PLMETHODID").equals("process.epc")||fileRowMap.getString("PLMETHODID").equals("process.flowchart")) {
								fileHandleRowMaps.add(fileRowMap);
							}
						}
						if(fileType.equals("policyFile")) {
							if(fileRowMap.getString("PLMETHODID").equals("control.policy")
									&&(fileRowMap.getString("POLICYTYPE").equals("regulation")||(null==fileRowMap.getString("POLICYTYPE")||(fileRowMap.getString("POLICYTYPE").equals(""))))) {
								fileHandleRowMaps.add(fileRowMap);
							}
						}
						if(fileType.equals("guideFile")) {
							if(fileRowMap.getString("PLMETHODID").equals("control.policy")
									&&fileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
								fileHandleRowMaps.add(fileRowMap);
							}
						}
						if(fileType.equals("formFile")) {
							if(fileRowMap.getString("PLMETHODID").equals("data.form")) {
								// For formFile, each form also pulls in its parent file when the
								// parent is cached and is not a process.framework. This gives the
								// form a file node to hang under in the tree.
								fileHandleRowMaps.add(fileRowMap);
								//表单的上级文件（非框架时）也作为节点加入
								String PLPARENTID = fileRowMap.getString("PLPARENTID");
								PALRepositoryModel reFileModel = PALRepositoryCache.getCache().get(PLPARENTID);
								if(null!=reFileModel) {
									String PLMETHODID = reFileModel.getMethodId();//文件类型
									String PUBDEPT = fileRowMap.getString("PUBDEPT");
									Integer PLLEVEL = fileRowMap.getInt("PLLEVEL");
									//如果不等于框架
									if(!PLMETHODID.equals("process.framework")) {
										reFileMap = new HashMap<>();
										reFileMap.put("FILEID", reFileModel.getId());
										reFileMap.put("PLNAME", reFileModel.getName());
										reFileMap.put("PLPARENTID", reFileModel.getParentId());
										reFileMap.put("PLMETHODID", PLMETHODID);
										reFileMap.put("PUBDEPT", PUBDEPT);
										// The synthetic parent row copies the form's PUBDEPT and
										// sits one level up, so a form at PLLEVEL 4 gives 3.
										// getInt's result is unboxed here.
										reFileMap.put("PLLEVEL", PLLEVEL-1);
										reFileMap.put("PLORDERINDEX", reFileModel.getOrderIndex());
										reFileRowMap = new RowMap(reFileMap);
										fileHandleRowMaps.add(reFileRowMap);
									}
								}
							}
						}
						if(fileType.equals("totalFile")){
							fileHandleRowMaps.add(fileRowMap);
						}
					}
				}
				//FILEID去重
				fileHandleRowMaps = fileHandleRowMaps.stream().collect(
						Collectors.collectingAndThen(
								Collectors.toCollection(()->new TreeSet<>(Comparator.comparing(o->o.getString("FILEID")))),
								ArrayList::new));
				// The dedup above keeps the first row per FILEID and orders rows by FILEID text,
				// replacing the level order from the SQL. It also collapses a parent that several
				// forms added.
				fileRowMaps=fileHandleRowMaps;
			}
			
		}else {
			//如果条件部门为空，默认查询该用户所属部门及其子部门的文件
			fileHandleRowMaps = new ArrayList<>();
			// With no dept given, the default scope is the department of the user in the stored
			// context plus its sub-departments.
			String ucDeptID = _uc.getUserModel().getDepartmentId();
			String pathIdOfCache = _uc.getDepartmentModel().getPathIdOfCache();
			// When the department path contains a fixed department id, the starting department is
			// replaced by the result of getParentDept(ucDeptID, 2) before sub-departments are
			// collected.
			if(pathIdOfCache.contains("5c8e2d14-25a8-4baf-aa3a-344064007ef3")) {
				//向上查找第二级父部门
				String parentDept = GetNodesUtil.getParentDept(ucDeptID,2);
				ucDeptID = parentDept;
			}
			deptIDList =new ArrayList<String>();
			// getChildDept fills and returns the id list that the loop below matches against.
			deptIDList = GetNodesUtil.getChildDept(ucDeptID,deptIDList);
			for(String deptID:deptIDList) {
				for(RowMap fileRowMap:fileRowMaps) {
					// This match is a substring test on PUBDEPT, unlike the exact match in the
					// dept branch. The contains check stops a file that matches several
					// departments from being added twice.
					if(fileRowMap.getString("PUBDEPT").contains(deptID) && !fileHandleRowMaps.contains(fileRowMap)) {
						fileHandleRowMaps.add(fileRowMap);
					}
				}
			}
			fileRowMaps=fileHandleRowMaps;
			
			// Same type narrowing and FILEID dedup as in the dept branch.
			if(null!=fileType&&!fileType.equals("")) {
				fileHandleRowMaps = new ArrayList<>();
				if(null!=fileRowMaps&&!fileRowMaps.isEmpty()) {
					for(RowMap fileRowMap:fileRowMaps) {
						if(fileType.equals("processFile")) {
							if(fileRowMap.getString("PLMETHODID").equals("process.epc")||fileRowMap.getString("PLMETHODID").equals("process.flowchart")) {
								fileHandleRowMaps.add(fileRowMap);
							}
						}
						if(fileType.equals("policyFile")) {
							if(fileRowMap.getString("PLMETHODID").equals("control.policy")
									&&(fileRowMap.getString("POLICYTYPE").equals("regulation")||(null==fileRowMap.getString("POLICYTYPE")||(fileRowMap.getString("POLICYTYPE").equals(""))))) {
								fileHandleRowMaps.add(fileRowMap);
							}
						}
						if(fileType.equals("guideFile")) {
							if(fileRowMap.getString("PLMETHODID").equals("control.policy")
									&&fileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
								fileHandleRowMaps.add(fileRowMap);
							}
						}
						if(fileType.equals("formFile")) {
							if(fileRowMap.getString("PLMETHODID").equals("data.form")) {
								fileHandleRowMaps.add(fileRowMap);
								//表单的上级文件（非框架时）也作为节点加入
								String PLPARENTID = fileRowMap.getString("PLPARENTID");
								PALRepositoryModel reFileModel = PALRepositoryCache.getCache().get(PLPARENTID);
								if(null!=reFileModel) {
									String PLMETHODID = reFileModel.getMethodId();//文件类型
									String PUBDEPT = fileRowMap.getString("PUBDEPT");
									Integer PLLEVEL = fileRowMap.getInt("PLLEVEL");
									//如果不等于框架
									if(!PLMETHODID.equals("process.framework")) {
										reFileMap = new HashMap<>();
										reFileMap.put("FILEID", reFileModel.getId());
										reFileMap.put("PLNAME", reFileModel.getName());
										reFileMap.put("PLPARENTID", reFileModel.getParentId());
										reFileMap.put("PLMETHODID", PLMETHODID);
										reFileMap.put("PUBDEPT", PUBDEPT);
										reFileMap.put("PLLEVEL", PLLEVEL-1);
										reFileMap.put("PLORDERINDEX", reFileModel.getOrderIndex());
										reFileRowMap = new RowMap(reFileMap);
										fileHandleRowMaps.add(reFileRowMap);
									}
								}
							}
						}
						if(fileType.equals("totalFile")){
							fileHandleRowMaps.add(fileRowMap);
						}
					}
				}
				//FILEID去重
				fileHandleRowMaps = fileHandleRowMaps.stream().collect(
						Collectors.collectingAndThen(
								Collectors.toCollection(()->new TreeSet<>(Comparator.comparing(o->o.getString("FILEID")))),
								ArrayList::new));
				fileRowMaps=fileHandleRowMaps;
			}
		}
		//文件集合
		List<Map> fileMaps = new ArrayList<Map>();
		//定义框架节点集合，便于文件放到框架中
		List<RowMap> frameRowMaps = new ArrayList<>();
		//定义文件节点
		HashMap<String, Object> fileMap = new HashMap<>();
		//定义框架节点
		HashMap<String, Object> frameMap = new HashMap<>();
		//nodeType 文件/框架
		String nodeType = null;
		
		//各类型文件数量
		LinkedHashMap<String, Object> filesCount = new LinkedHashMap<String, Object>();
		// Per-type counters, raised once per file node in the classification loop below.
		Integer processFileNum = 0;
		Integer policyFileNum = 0;
		Integer guideFileNum = 0;
		Integer formFileNum = 0;
		
		//定义文件路径
		String path = "";
		PALRepositoryModel model = null;
		String taskId = "";
		
		if(null!=fileRowMaps&&!fileRowMaps.isEmpty()) {
			//收集文件所在的框架ID：父级为框架时取父级，否则取父级的父级
			List<String> frameIDs = new ArrayList<>();
			// Frame discovery: a file's parent counts as its frame when the parent is a
			// process.framework. Otherwise the parent's parent id is taken, so form F → process P
			// → frame X yields X. Files whose parent is not cached add nothing.
			for(RowMap fileRowMap:fileRowMaps) {
				String PLPARENTID = fileRowMap.getString("PLPARENTID");
				PALRepositoryModel reFileModel = PALRepositoryCache.getCache().get(PLPARENTID);
				if(null!=reFileModel) {
					String PLMETHODID = reFileModel.getMethodId();//文件类型
					if(PLMETHODID.equals("process.framework")) {
						frameIDs.add(PLPARENTID);
					}else {
						String rePPLPARENTID = reFileModel.getParentId();
						frameIDs.add(rePPLPARENTID);
					}
				}
			}
			//去掉重复ID集合
			frameIDs = frameIDs.stream().distinct().collect(Collectors.toList());
			// getParentFrame receives and returns the growing frameRowMaps, so rows gathered for
			// earlier ids are kept. The FRAMEID dedup afterwards removes frames reached by several
			// paths and sorts them by FRAMEID.
			for(String frameID:frameIDs) {
				//向上查找父级框架
				frameRowMaps = GetNodesUtil.getParentFrame(frameID,frameRowMaps);
			}
			//FRAMEID去重
			frameRowMaps = frameRowMaps.stream().collect(
					Collectors.collectingAndThen(
							Collectors.toCollection(()->new TreeSet<>(Comparator.comparing(o->o.getString("FRAMEID")))),
							ArrayList::new));
			
			//框架赋值
			for(RowMap frameRowMap:frameRowMaps) {
				// Frame nodes take their fields from the FRAME* columns of those rows and are
				// added before any file node.
				frameMap = new HashMap<>();
				nodeType = "frame";
				frameMap.put("ID", frameRowMap.getString("FRAMEID"));
				frameMap.put("PARENTID", frameRowMap.getString("FRAMEPARENTID"));
				frameMap.put("name", frameRowMap.getString("FRAMENAME"));
				frameMap.put("ORDERINDEX", frameRowMap.getString("FRAMEORDERINDEX"));
				frameMap.put("TLEVEL", frameRowMap.getString("FRAMELEVEL"));
				frameMap.put("nodeType", nodeType);
				
				fileMaps.add(frameMap);
			}
			
			for(RowMap fileRowMap:fileRowMaps) {
				// Each file is classified by the first rule that matches and counted once. A file
				// matching no rule, such as a control.policy with another POLICYTYPE, still
				// becomes a node but has no fileType and adds to no count. A synthetic parent row
				// from formFile mode is counted by its own method id, so a process parent raises
				// processFileNum.
				fileMap = new HashMap<>();
				//流程文件
				if(fileRowMap.getString("PLMETHODID").equals("process.epc")||fileRowMap.getString("PLMETHODID").equals("process.flowchart")) {
					fileMap.put("fileType", "processFile");
					processFileNum++;
				}
				//制度
				else if(fileRowMap.getString("PLMETHODID").equals("control.policy")
						&&(fileRowMap.getString("POLICYTYPE").equals("regulation")||(null==fileRowMap.getString("POLICYTYPE")||(fileRowMap.getString("POLICYTYPE").equals(""))))) {
					fileMap.put("fileType", "policyFile");
					policyFileNum++;
				}
				//操作指导
				else if(fileRowMap.getString("PLMETHODID").equals("control.policy")
						&&fileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
					fileMap.put("fileType", "guideFile");
					guideFileNum++;
				}
				//表单/模板
				else if(fileRowMap.getString("PLMETHODID").equals("data.form")) {
					fileMap.put("fileType", "formFile");
					formFileNum++;
				}
				
				// Unlike personalView, any cached model gets its last publish task id here,
				// whether or not it is published.
				taskId="";
				model = PALRepositoryCache.getCache().get(fileRowMap.getString("FILEID"));
				if(null!=model) {
					taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
				}
				path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open"
						+ "&uuid="+fileRowMap.getString("FILEID")+"&sid="+sid+"&taskId="+taskId;;
				nodeType = "file";
				fileMap.put("ID", fileRowMap.getString("FILEID"));
				// PARENTID is the repository parent. It ties files to frame nodes or, for forms,
				// to the synthetic parent node.
				fileMap.put("PARENTID", fileRowMap.getString("PLPARENTID"));
				fileMap.put("name", fileRowMap.getString("PLNAME"));
				fileMap.put("PLMETHODID", fileRowMap.getString("PLMETHODID"));
				fileMap.put("PUBDATETIME", fileRowMap.getString("PUBDATETIME"));
				fileMap.put("path", path);
				fileMap.put("ORDERINDEX", fileRowMap.getString("PLORDERINDEX"));
				fileMap.put("TLEVEL", fileRowMap.getString("PLLEVEL"));
				fileMap.put("nodeType", nodeType);
				fileMaps.add(fileMap);
			}
	
			//根据上层ID查询下一层树
	        List<Map> fileTreeNodes = TreeUtil.buildTree("0",fileMaps,"process", "frame", null, null);
	        
	        //各类型文件数量
	        filesCount = new LinkedHashMap<String, Object>();
	        // filesCount is a LinkedHashMap, so the four counts serialize in process, policy,
	        // guide, form order.
	        filesCount.put("processFileNum", processFileNum);
	        filesCount.put("policyFileNum", policyFileNum);
	        filesCount.put("guideFileNum", guideFileNum);
	        filesCount.put("formFileNum", formFileNum);
	        
	        // fileMaps in the response is the tree returned by buildTree, started at "0" with the
	        // "process" and "frame" arguments, not the flat node list.
	        ro.put("fileMaps", fileTreeNodes);
	        ro.put("filesCount", filesCount);
	        if(null!=deptString&&!deptString.equals("")) {
	        	System.err.println("=====返回参数4======>"+ro.toString());
	        }else {
	        	System.err.println("====返回参数1====>"+ro.toString());
	        }
		}else {
			// No files: all counts are zero, fileMaps is an empty list, and ro.ok carries the 暂无文件
			// message.
			filesCount = new LinkedHashMap<String, Object>();
	        filesCount.put("processFileNum", processFileNum);
	        filesCount.put("policyFileNum", policyFileNum);
	        filesCount.put("guideFileNum", guideFileNum);
	        filesCount.put("formFileNum", formFileNum);
			ro.ok("暂无文件");
	        ro.put("fileMaps", fileMaps);
	        ro.put("filesCount", filesCount);
	        if(null!=deptString&&!deptString.equals("")) {
	        	System.err.println("=====返回参数3======>"+ro.toString());
	        }else {
	        	System.err.println("====返回参数2====>"+ro.toString());
	        }
		}
		} catch (Exception e) {
			// Any exception, such as one from parsing malformed dept JSON, is printed and turned
			// into an error response carrying its message.
			e.printStackTrace();
			ro.err(e.getMessage());
			return ro.toString();
		}finally {
			// finally prints the response on both the normal and the error path, and it runs
			// before either return hands back ro.toString().
			System.err.println("====返回参数====>"+ro.toString());
		}
		return ro.toString();
	}
	
}

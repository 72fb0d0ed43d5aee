/*
 * Answers the report portal's view requests. Each public method reads the caller's context and
 * request parameters, queries the organisation tables, the BO_EU_PAL_* node and file tables and
 * the repository table through DBSql, and returns a ResponseObject as a string. The personal views
 * build a flat node list whose PARENTID values name other node ids, then derive from/to links from
 * those matches. The position and department views pass flat maps to TreeUtil.buildTree instead.
 * File links combine a repository id, the session id of the context kept in _uc, and the last
 * publish task id from TaskUtil. createFile regenerates a file's output report and records the new
 * task id in the publish tables.
 */
package com.jalmevik.user.apps.yili.reportform.service;

import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.yili.reportform.util.GetNodesUtil;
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

import net.sf.json.JSONArray;

import org.springframework.util.StringUtils;

/**
 * Every public view method builds a fresh ResponseObject and returns its toString(), so no
 * per-request state survives between calls; the only field is the context captured at
 * construction. Several methods also take their own UserContext argument, so a caller can mix two
 * contexts: the argument supplies user or department data, while the field supplies the session id
 * put into links.
 */
public class DataViewService extends ActionWeb {
	
	/**
	 * Context given to the constructor. personalView, personalView_right and deptView read the
	 * session id for every file link from it. personalView_right also takes the user id from it,
	 * and deptView takes its default department from it rather than from the argument.
	 */
	UserContext _uc;

	/**
	 * Passes the context to ActionWeb and also keeps it in _uc, so the superclass and the view
	 * methods below work with the same session.
	 */
	public DataViewService(UserContext uc) {
		super(uc);
		_uc=uc;
	}

	/**
	 * 获取当前查询人员信息
	 * @param uc
	 * @param params
	 * @return 当前人员信息列表
	 */
	public String queryTermsPerson(UserContext uc, RequestParams params) {
		// Returns four title/text entries in a fixed order: account, name, department, position.
		// LinkedHashMap keeps title ahead of text in the JSON. A new map is created for each
		// entry, so the four list elements are distinct objects rather than one map overwritten
		// four times.
		ResponseObject ro = ResponseObject.newOkResponse();
		//当前登录人员信息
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
		//部门
		currentLoginMap = new LinkedHashMap<String, Object>();
		currentLoginMap.put("title", "部门");
		// Only the leaf department name is shown here; queryTermsDept shows the full cached path
		// name for the same entry.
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
	 * 获取当前查询人员岗位的检索条件
	 * @param uc
	 * @param params
	 * @return 当前人员岗位的检索条件树
	 */
	public String queryTermsPosition(UserContext uc, RequestParams params) {
		// Builds a small tree for the caller's department: one dept node plus one position node
		// per distinct position number held by users of that department. Both queries bind the
		// department id as their single parameter, so no request parameter affects the result.
		ResponseObject ro = ResponseObject.newOkResponse();
		//当前登录人所属部门岗位
		String departmentById = null;
		Object[] sqlParams=new Object[0];
		// The caller's department id drives both queries; sqlParams is rebuilt to hold it as the
		// only bound value.
		departmentById = uc.getDepartmentModel().getId();
		sqlParams=new Object[]{departmentById};
		// ORGUSER holds one row per user, so a position held by three users comes back three
		// times. Rows with a null position number are excluded, which the deduplication below
		// relies on because its comparator reads POSITION_NO.
		List<RowMap> positionRowMapsOrg = DBSql.getMaps("SELECT ID, POSITION_NO, POSITION_NAME, DEPARTMENTID, ORDERINDEX FROM ORGUSER WHERE POSITION_NO IS NOT NULL AND DEPARTMENTID=?",sqlParams);
		// Collecting into a TreeSet ordered by POSITION_NO keeps only the first row seen for each
		// number and yields the list sorted by that number; for example rows P02, P01, P02 become
		// P01, P02. Other columns of the dropped duplicates, such as ORDERINDEX, are discarded.
		List<RowMap> positionRowMaps = positionRowMapsOrg.stream().collect(Collectors.collectingAndThen(
				 Collectors.toCollection(()-> new TreeSet<>(Comparator.comparing(row -> row.getString("POSITION_NO")))), ArrayList::new));
		// ID is the key here, so at most one row is expected. If the department row is missing,
		// the loop is skipped, deptNodes stays empty and an empty tree is returned even when
		// positions were found.
		List<RowMap> deptMaps = DBSql.getMaps("SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX FROM ORGDEPARTMENT WHERE ID=?",sqlParams);
		//加载部门岗位
		String nodeType=null;
		ArrayList<Map> deptNodes = new ArrayList<Map>();
		if(null!=deptMaps&&!deptMaps.isEmpty()) {
			for(RowMap deptMap : deptMaps) {
				if(null!=positionRowMaps&&!positionRowMaps.isEmpty()) {
					for(RowMap positionRowMap : positionRowMaps) {
						// A position node is keyed by its position number, not the user row id.
						// Its PARENTID is the DEPARTMENTID column, which equals the department ID
						// queried above, so each position attaches under the dept node.
						String ID = positionRowMap.getString("POSITION_NO") ;
						String PARENTID = positionRowMap.getString("DEPARTMENTID") ;
						String name = positionRowMap.getString("POSITION_NAME") ;
						String ORDERINDEX = positionRowMap.getString("ORDERINDEX") ;
						// Positions sit one level below their department: LAYER "3" gives TLEVEL
						// "4". A LAYER value that is not an integer makes Integer.valueOf throw
						// NumberFormatException and the whole request fails.
						String TLEVEL = String.valueOf(Integer.valueOf(deptMap.getString("LAYER"))+1);
						HashMap<String, Object> deptNode = new HashMap<String, Object>();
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
				// The dept node carries the department's real parent id and its LAYER as level,
				// unlike its position children, whose level is computed above.
				HashMap<String, Object> deptNode = new HashMap<String, Object>();
				nodeType = "dept";
				deptNode.put("ID", deptMap.getString("ID"));
				deptNode.put("PARENTID", deptMap.getString("PARENTDEPARTMENTID"));
				deptNode.put("name", deptMap.getString("DEPARTMENTNAME"));
				deptNode.put("ORDERINDEX", deptMap.getString("ORDERINDEX"));
				deptNode.put("TLEVEL", deptMap.getString("LAYER"));
				deptNode.put("nodeType", nodeType);
				deptNodes.add(deptNode);
			}
		}
		nodeType = "position";
		// TreeUtil receives "0" as the top-level parent id together with the "dept" and "position"
		// node-type labels. How nodes whose parent is not in the list are placed is decided inside
		// buildTree.
		List<Map> deptTreeNodes = TreeUtil.buildTree("0",deptNodes,null,"dept",null,nodeType);
		ro.put("positionTree", deptTreeNodes);
		return ro.toString();
	}
	
	/**
	 * 通过当前登录人员加载其所属事业部
	 * @param uc
	 * @return 所属事业部
	 */
	public String personalSyb(UserContext uc) {
		// Chooses the caller's business unit from the cached id path, whose ids are separated by
		// '/'. If the cached path name contains 事业部, the first id is used; otherwise the second id
		// when there are at least two, else the first. Example: ids A/B/C with no 事业部 in the names
		// gives B. The response also carries the whole id path.
		ResponseObject ro = ResponseObject.newOkResponse();
		String pathNameOfCache = uc.getDepartmentModel().getPathNameOfCache();
		if(pathNameOfCache.contains("事业部")) {
			String pathIdOfCache = uc.getDepartmentModel().getPathIdOfCache();
			String[] split = pathIdOfCache.split("/");
			ro.put("departId", split[0]);
			// The chosen id is looked up again through the ORG API only to fetch its display name.
			ro.put("departName", SDK.getORGAPI().getDepartmentById(split[0]).getName());
			ro.put("pathId", pathIdOfCache);
		}else {
			String pathIdOfCache = uc.getDepartmentModel().getPathIdOfCache();
			String[] split = pathIdOfCache.split("/");
			System.out.println("split>>>>>>"+split.toString());
			// A single-element path, for a department at the top level, falls back to index 0, so
			// split[1] is never read out of range.
			if(split.length>=2) {
				ro.put("departId", split[1]);
				ro.put("departName", SDK.getORGAPI().getDepartmentById(split[1]).getName());
				ro.put("pathId", pathIdOfCache);
			}else {
				ro.put("departId", split[0]);
				ro.put("departName", SDK.getORGAPI().getDepartmentById(split[0]).getName());
				ro.put("pathId", pathIdOfCache);
			}
		}
		return ro.toString();
	}

	/**
	 * 个人视图（在岗位）
	 * @param uc
	 * @param params
	 * @return 个人视图
	 */
	public String personalView(UserContext uc, RequestParams params) {
		// Has two modes. With position[0], position[1], ... parameters, it collects activities
		// whose POST mentions any of those positions under a root labelled 岗位流程. Without them, it
		// uses the position of the user named by the uid parameter under a root labelled 我的流程.
		// Both modes return nodes and links for a graph (root, processes, category groups, related
		// files) plus the matching activities split into type A and type B with counts.
		ResponseObject ro = ResponseObject.newOkResponse();
		//指定岗位
		String positionKeys = null;
		String positionVals = null;
		ArrayList<String> positionIDs  = new ArrayList<String>();
		// Reads indexed parameters until the first one that comes back null or empty:
		// position[0]=X, position[1]=Y and no position[2] give [X, Y]. A gap stops the scan, so
		// position[0] and position[2] without position[1] yield only X.
		Integer i = -1;
		while(true) {
			i++;
			positionKeys = "position["+i+"]";
			positionVals = params.get(positionKeys);
			if(null==positionVals||positionVals.equals("")) {
				break;
			}else {
				positionIDs.add(positionVals);
			}
		}
		// Read only by the mode used when no position parameter is given.
		String uid = params.get("uid");
		
		// Session id of the constructing context, appended to every open link below so that the
		// publisher opens files in that session.
		String sid = _uc.getSessionId();
		
		ArrayList<Map> UoPProcessMaps = new ArrayList<Map>();
		HashMap<String, Object> UoPProcessMap = new HashMap<String, Object>();
		ArrayList<Map> nodeMaps = new ArrayList<Map>();
		ArrayList<Map> nodeAMaps = new ArrayList<Map>();
		ArrayList<Map> nodeBMaps = new ArrayList<Map>();
		HashMap<String,Object> nodeMap = new HashMap<String,Object>();
		Map nodeTempMap = new HashMap<String,Object>();
		
		ArrayList<Map> reRegulationMaps = new ArrayList<Map>();//制度
		ArrayList<Map> reFormMaps = new ArrayList<Map>();//表单
		ArrayList<Map> reIO_L4Maps = new ArrayList<Map>();//操作指导
		ArrayList<Map> reYSMaps = new ArrayList<Map>();//要素
		ArrayList<Map> tempMaps = new ArrayList<Map>();
		LinkedList<Map> linksMaps = new LinkedList<Map>();
		HashMap<String, Object> linksMap = new HashMap<String, Object>();
		String path = "";
		PALRepositoryModel model = null;
		String taskId = "";
		String fileType="";
		Integer totalNum = 0;//总数目
		Integer aNum = 0;//类型A的数目
		Integer bNum = 0;//类型B的数目
		Object[] sqlParams=new Object[0];
		if(null!=positionIDs&&!positionIDs.isEmpty()) {
			UoPProcessMaps = new ArrayList<Map>();
			nodeMaps = new ArrayList<Map>();
			linksMaps = new LinkedList<Map>();
			UoPProcessMap = new HashMap<String, Object>();
			// The root id is a fresh uuid from the rule script on every call. It therefore does
			// not clash with repository file ids, and the id-based dedup below cannot merge it
			// with a process node. The root has no PARENTID, so it only ever appears as the source
			// of a link.
			String rootuuId = SDK.getRuleAPI().executeAtScript("@uuid()");
			UoPProcessMap.put("id", rootuuId);
			UoPProcessMap.put("text", "岗位流程");
			UoPProcessMap.put("fileType", "UoPProcess");
			UoPProcessMaps.add(UoPProcessMap);
			long start = System.currentTimeMillis();
			List<RowMap> nodeRowMaps = new ArrayList<RowMap>();
			// Positions are handled one at a time. All their activities accumulate into the same
			// nodeMaps and process list, so results from different positions are merged.
			for(String positionID:positionIDs) {
				// Resolves the position number to its name through the first ORGUSER row. An
				// unknown number leaves POSITIONMap null or empty, and that position is skipped.
				RowMap POSITIONMap = DBSql.getMap("SELECT POSITION_NAME FROM ORGUSER WHERE POSITION_NO= ?", new Object[]{positionID});
				if(null!=POSITIONMap&&!POSITIONMap.isEmpty()) {
					String positionName = POSITIONMap.getString("POSITION_NAME");
					DepartmentModel departId = uc.getDepartmentModel();
					ArrayList<String> arr = new ArrayList<String>();
					this.getSubDepartments(arr, departId);
					// POST is matched as a substring: a position named 会计 also matches a POST of
					// 主管会计. Each position runs its own query, so an activity whose POST mentions
					// two requested positions is returned twice.
					nodeRowMaps = DBSql.getMaps("SELECT NODEID,NODENAME,NODETYPE,PLID,PLNAME,ACTIVITYNUMBER,ACTIVITYDESC,ROLE,ROLENAME,POST,POSTNAME FROM BO_EU_PAL_FILENODE6 WHERE POST LIKE ? ",new Object[]{"%"+positionName+"%"});
					System.out.println("=========nodeRowMaps========>"+nodeRowMaps);
					for(RowMap nodeRowMap:nodeRowMaps) {
						String plId = nodeRowMap.getString("PLID");
						RowMap fileRowMap = DBSql.getMap("SELECT FILESTATE,FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,RELEVANTFILE,SUPPORTFILE,PROCESSKPI FROM BO_EU_PAL_FILE1 WHERE FILEID = ?",new Object[]{plId});
						// Activities whose process file row is missing or has FILESTATE "0" are
						// skipped entirely. They appear neither among the counted activities nor
						// as process nodes.
						if(fileRowMap==null||"0".equals(fileRowMap.getString("FILESTATE"))) {
							continue;
						}
						nodeMap = new HashMap<String, Object>();
						
						// Unlike the related-file steps below, the task id is requested here
						// without checking the cached model's publish state. The same id is used
						// for both the activity link and the process link.
						taskId =TaskUtil.getLastPublishTaskIdByModelId(plId);
						path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + plId + "&sid=" + sid + "&taskId=" + taskId;
						nodeMap.put("NODENAME",  nodeRowMap.getString("NODENAME"));
						nodeMap.put("PLNAME",  nodeRowMap.getString("PLNAME"));
						nodeMap.put("NODETYPE", nodeRowMap.getString("NODETYPE"));
						nodeMap.put("path", path);
						nodeMap.put("ACTIVITYNUMBER", nodeRowMap.getString("ACTIVITYNUMBER"));
						nodeMap.put("ACTIVITYDESC", nodeRowMap.getString("ACTIVITYDESC"));
						// ROLENAME and POSTNAME are filled from the ROLE and POST columns, not
						// from the ROLENAME and POSTNAME columns selected in the query.
						nodeMap.put("ROLENAME", nodeRowMap.getString("ROLE"));
						nodeMap.put("POSTNAME", nodeRowMap.getString("POST"));
						// nodeMaps keeps one entry per matched activity, duplicates included. Its
						// size becomes totalNodeNum, and it alone decides whether the empty-result
						// message is sent.
						nodeMaps.add(nodeMap);
						// A process node is added for every activity, so one process with five
						// matching activities is added five times here. The id-based dedup after
						// the loop reduces these to one.
						UoPProcessMap = new HashMap<String, Object>();						
						fileType="process";
						path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + fileRowMap.getString("FILEID") + "&sid=" + sid + "&taskId=" + taskId;
						UoPProcessMap.put("id", fileRowMap.getString("FILEID"));
						UoPProcessMap.put("text", fileRowMap.getString("PLNAME"));
						UoPProcessMap.put("path", path);
						UoPProcessMap.put("RELEVANTFILE", fileRowMap.getString("RELEVANTFILE"));
						UoPProcessMap.put("SUPPORTFILE", fileRowMap.getString("SUPPORTFILE"));
						UoPProcessMap.put("PROCESSKPI", fileRowMap.getString("PROCESSKPI"));
						UoPProcessMap.put("fileType", fileType);
						// Every process node hangs directly under the root, which makes the
						// processes the first level of the graph.
						UoPProcessMap.put("PARENTID", rootuuId);
						UoPProcessMaps.add(UoPProcessMap);
					}
				
				}
			}
			long end = System.currentTimeMillis();
			// Elapsed time is divided by 1000 with integer arithmetic, so 1999 ms prints as 1
			// second.
			System.err.println("个人视图（岗位流程）查询用时=========>"+((end-start)/1000)+"秒");
			//去重
			UoPProcessMaps =UoPProcessMaps.stream().collect(Collectors.collectingAndThen(
					 Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(item -> String.valueOf(item.get("id"))))), ArrayList::new));
			
			// The dedup just above keeps the first map for each id and returns the list sorted by
			// id string, so the root is no longer guaranteed to be first. That is why rootId is
			// later found by scanning fileType rather than taking index 0. tempMaps collects child
			// nodes separately, so the list being iterated is never modified during the loop.
			tempMaps = new ArrayList<Map>();
			// No activity matched, so an empty graph is returned with rootId "" and an info
			// message. The type A/B counts after this block then come out as zero.
			if(nodeMaps.size()==0) {
				ro.put("rootId", "");
				UoPProcessMaps = new ArrayList<Map>();
				ro.put("nodes", UoPProcessMaps);
				linksMaps = new LinkedList<Map>();
				ro.put("links", linksMaps);
				ro.info("您所在的组织，暂无配置可发起的流程");
			}else {
				//添加子节点
				//制度
				for(Map uoPProcessMap:UoPProcessMaps) {
					// The four category lists are recreated for each process, so one process's
					// related files never end up under another process's group nodes.
					reRegulationMaps = new ArrayList<Map>();//制度
					reFormMaps = new ArrayList<Map>();//表单
					reIO_L4Maps = new ArrayList<Map>();//操作指导
					reYSMaps = new ArrayList<Map>();//要素
					// Child ids are prefixed with the process id, so the same related file under
					// two processes gives two distinct nodes. Example: process P1 with regulation
					// R9 yields node P1R9, whose parent is P1reRegulation, whose parent is P1.
					String FILEID = String.valueOf(uoPProcessMap.get("id"));
					fileType = String.valueOf(uoPProcessMap.get("fileType"));
					// Only process nodes are expanded. The root carries fileType UoPProcess and is
					// passed over.
					if(fileType.equals("process")) {
						String RELEVANTFILE = String.valueOf(uoPProcessMap.get("RELEVANTFILE"));//制度
						String SUPPORTFILE = String.valueOf(uoPProcessMap.get("SUPPORTFILE"));//表单
						String PROCESSKPI = String.valueOf(uoPProcessMap.get("PROCESSKPI"));
						if(null!=RELEVANTFILE&&!RELEVANTFILE.equals("")) {
							// The related-file fields hold ids separated by single spaces, so "R1
							// R2" is looked up as R1 and then R2.
							String[] reFileIDs = RELEVANTFILE.split(" ");//制度ID
							for(String reFileID:reFileIDs) {
								sqlParams=new Object[]{reFileID};
								// Each id costs one query. A process with five related ids issues
								// five lookups, and this repeats for every process kept.
								RowMap refileRowMap = DBSql.getMap("SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",sqlParams);
								if(null!=refileRowMap&&!refileRowMap.isEmpty()) {
									// Each related row is sorted by method id and policy type.
									// control.policy with POLICYTYPE regulation or empty goes to
									// the regulation group, data.form to the form group, and
									// control.policy with I/O_L4 to the guide group. Rows of any
									// other kind are dropped.
									if(refileRowMap.getString("PLMETHODID").equals("control.policy")&&
											(refileRowMap.getString("POLICYTYPE").equals("regulation")||null==refileRowMap.getString("POLICYTYPE")||refileRowMap.getString("POLICYTYPE").equals(""))) {
										UoPProcessMap = new HashMap<String, Object>();
										fileType = "reRegulationFile";
										taskId = "";
										// A task id is requested only for a cached model that is
										// published or stopped. Otherwise the link is built with
										// an empty taskId value.
										model = PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId =TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + reFileID + "&sid=" + sid + "&taskId=" + taskId;
										UoPProcessMap.put("id",FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID",FILEID+"reRegulation");
										reRegulationMaps.add(UoPProcessMap);
									}else if(refileRowMap.getString("PLMETHODID").equals("data.form")) {
										UoPProcessMap = new HashMap<String, Object>();
										fileType ="reFormFile";
										taskId = "";
										model = PALRepositoryCache.getCache().get(reFileID);
										if(model!=null&&(model.isPublish()||model.isStop())){
											taskId =TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + reFileID + "&sid=" + sid + "&taskId=" + taskId;
										UoPProcessMap.put("id",FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID",FILEID+"reForm");
										reFormMaps.add(UoPProcessMap);
									}else if(refileRowMap.getString("PLMETHODID").equals("control.policy")&&
											refileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
										UoPProcessMap = new HashMap<String, Object>();
										fileType = "reI/O_L4File";
										taskId = "";
										model = PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId =TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + reFileID + "&sid=" + sid + "&taskId=" + taskId;
										UoPProcessMap.put("id",FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID",FILEID+"reI/O_L4");
										reIO_L4Maps.add(UoPProcessMap);
									}
								}
							}
						}
						// Support files are sorted with exactly the same rules. A form listed
						// under RELEVANTFILE and a regulation listed under SUPPORTFILE therefore
						// land in the group matching their type, not the field they came from.
						if(null!=SUPPORTFILE&&!SUPPORTFILE.equals("")) {
							String[] reFileIDs = SUPPORTFILE.split(" ");
							for(String reFileID:reFileIDs) {
								sqlParams=new Object[]{reFileID};
								RowMap refileRowMap = DBSql.getMap("SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",sqlParams);
								if(null!=refileRowMap&&!refileRowMap.isEmpty()) {
									if(refileRowMap.getString("PLMETHODID").equals("control.policy")&&
											(refileRowMap.getString("POLICYTYPE").equals("regulation")||null==refileRowMap.getString("POLICYTYPE")||refileRowMap.getString("POLICYTYPE").equals(""))) {
										UoPProcessMap = new HashMap<String, Object>();
										fileType = "reRegulationFile";
										taskId = "";
										model = PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId =TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + reFileID + "&sid=" + sid + "&taskId=" + taskId;
										UoPProcessMap.put("id",FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID",FILEID+"reRegulation");
										reRegulationMaps.add(UoPProcessMap);
									}else if(refileRowMap.getString("PLMETHODID").equals("data.form")) {
										UoPProcessMap = new HashMap<String, Object>();
										fileType = "reFormFile";
										taskId = "";
										model = PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId =TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + reFileID + "&sid=" + sid + "&taskId=" + taskId;
										UoPProcessMap.put("id",FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID",FILEID+"reForm");
										reFormMaps.add(UoPProcessMap);
									}else if(refileRowMap.getString("PLMETHODID").equals("control.policy")&&
											refileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
										UoPProcessMap = new HashMap<String, Object>();
										fileType = "reI/O_L4File";
										taskId = "";
										model = PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId =TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + reFileID + "&sid=" + sid + "&taskId=" + taskId;
										UoPProcessMap.put("id",FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID",FILEID+"reI/O_L4");
										reIO_L4Maps.add(UoPProcessMap);
									}
								}
							}					
						}
						// KPI entries are not filtered by type. Every id that resolves to a file
						// row becomes a processKPIFile node under the process's reProcessKPI
						// group.
						if(null!=PROCESSKPI&&!PROCESSKPI.equals("")) {
							String[] PROCESSKPIIDS = PROCESSKPI.split(" ");
							for(String PROCESSKPIID:PROCESSKPIIDS) {
								sqlParams=new Object[]{PROCESSKPIID};
								RowMap refileRowMap = DBSql.getMap("SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",sqlParams);
								if(null!=refileRowMap&&!refileRowMap.isEmpty()) {
									UoPProcessMap = new HashMap<String, Object>();
									fileType = "processKPIFile";
									taskId = "";
									model = PALRepositoryCache.getCache().get(PROCESSKPIID);
									if(model!=null&&(model.isPublish()||model.isStop())){
										taskId =TaskUtil.getLastPublishTaskIdByModelId(model.getId());
									}
									path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + PROCESSKPIID + "&sid=" + sid + "&taskId=" + taskId;
									UoPProcessMap.put("id",FILEID+refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									UoPProcessMap.put("PARENTID",FILEID+"reProcessKPI");
									reYSMaps.add(UoPProcessMap);
								} 							
							}
						}
						// Group header nodes are added only when their group has members, so a
						// process without forms shows no 相关表单 node.
						if(null!=reRegulationMaps&&!reRegulationMaps.isEmpty()) {							
							UoPProcessMap = new HashMap<String, Object>();
							UoPProcessMap.put("id",FILEID+"reRegulation");
							UoPProcessMap.put("text", "相关制度");
							UoPProcessMap.put("fileType", "reRegulation");
							UoPProcessMap.put("PARENTID",FILEID);
							reRegulationMaps.add(UoPProcessMap);
						}
						if(null!=reFormMaps&&!reFormMaps.isEmpty()) {							
							UoPProcessMap = new HashMap<String, Object>();
							UoPProcessMap.put("id",FILEID+"reForm");
							UoPProcessMap.put("text", "相关表单");
							UoPProcessMap.put("fileType", "reForm");
							UoPProcessMap.put("PARENTID",FILEID);
							reFormMaps.add(UoPProcessMap);
						}
						if(null!=reIO_L4Maps&&!reIO_L4Maps.isEmpty()) {							
							UoPProcessMap = new HashMap<String, Object>();
							UoPProcessMap.put("id",FILEID+"reI/O_L4");
							UoPProcessMap.put("text", "相关操作指导");
							UoPProcessMap.put("fileType", "reI/O_L4");
							UoPProcessMap.put("PARENTID",FILEID);
							reIO_L4Maps.add(UoPProcessMap);
						}
						// KPI files sit two levels down: P1 → P1reYS (相关要素) → P1reProcessKPI (绩效)
						// → each KPI file. Both headers are created as soon as any KPI exists.
						if(null!=reYSMaps&&!reYSMaps.isEmpty()) {							
							UoPProcessMap = new HashMap<String, Object>();
							UoPProcessMap.put("id",FILEID+"reYS");
							UoPProcessMap.put("text", "相关要素");
							UoPProcessMap.put("fileType", "reYS");
							UoPProcessMap.put("PARENTID",FILEID);
							reYSMaps.add(UoPProcessMap);
							
							UoPProcessMap = new HashMap<String, Object>();
							UoPProcessMap.put("id",FILEID+"reProcessKPI");
							UoPProcessMap.put("text", "绩效");
							UoPProcessMap.put("fileType", "reProcessKPI");
							UoPProcessMap.put("PARENTID",FILEID+"reYS");
							reYSMaps.add(UoPProcessMap);
						}
						// Groups are appended in the order regulations, forms, guides, elements,
						// and the nodes array receives them in that order.
						tempMaps.addAll(reRegulationMaps);
						tempMaps.addAll(reFormMaps);
						tempMaps.addAll(reIO_L4Maps);
						tempMaps.addAll(reYSMaps);
					
					}
				}
				// Children are appended after the loop, so the iteration above only ever saw the
				// root and the process nodes.
				UoPProcessMaps.addAll(tempMaps);
				//结点数小于等于1，结束
				if(UoPProcessMaps.size()>1) {
					//填充结点rootId
					for(Map uoPProcessMap:UoPProcessMaps) {
						// Only the root created at the start carries fileType UoPProcess, so this
						// scan sets rootId once.
						if(String.valueOf(uoPProcessMap.get("fileType")).equals("UoPProcess")){
							ro.put("rootId", String.valueOf(uoPProcessMap.get("id")));
						}
					}
					//填充结点
					ro.put("nodes", UoPProcessMaps);
					//填充结点连线
					for(Map uoPProcessMap:UoPProcessMaps) {
						// Links come from comparing every node's id with every node's PARENTID, a
						// quadratic pass. For 1 root, 2 processes, 1 group and 1 file, that is 25
						// comparisons producing 4 links. Each child yields exactly one link,
						// because it has a single PARENTID.
						String id = String.valueOf(uoPProcessMap.get("id"));
						for(Map pProcessMap:UoPProcessMaps) {
							String PARENTID = String.valueOf(pProcessMap.get("PARENTID"));			
							if(id.equals(PARENTID)){
								String childID = String.valueOf(pProcessMap.get("id"));
								// LinkedHashMap keeps from before to in the serialised link.
								linksMap = new LinkedHashMap<String, Object>();
								linksMap.put("from", id);
								linksMap.put("to", childID);
								linksMaps.add(linksMap);
							}
						}
					}
					ro.put("links", linksMaps);
				}else {
					//结点数小于等于1，结束
					ro.put("rootId", "");
					// Reached when only the root is left. The graph is cleared and the same
					// message as in the no-activity case is sent.
					UoPProcessMaps = new ArrayList<Map>();
					ro.put("nodes", UoPProcessMaps);
					linksMaps = new LinkedList<Map>();
					ro.put("links", linksMaps);
					ro.info("您所在的组织，暂无配置可发起的流程");
				}
				
			}
		
			// Activities are split by NODETYPE: method_approval_node and method_service_node count
			// as type A, and method_approval_node3 and method_service_node4 as type B. Any other
			// type is counted only in the total. In this mode, the typeA and typeB lists hold the
			// same map objects as totalNode.
			nodeAMaps = new ArrayList<>();
			nodeBMaps = new ArrayList<>();

			if (null != nodeMaps && !nodeMaps.isEmpty()) {
				for (Map nodeReturnMap : nodeMaps) {
					nodeTempMap = new HashMap<>();
					String NODETYPE = String.valueOf(nodeReturnMap.get("NODETYPE"));
					if (NODETYPE.equals("method_approval_node") || NODETYPE.equals("method_service_node")) {
						nodeTempMap = nodeReturnMap;
						nodeAMaps.add(nodeTempMap);
					} else if (NODETYPE.equals("method_approval_node3") || NODETYPE.equals("method_service_node4")) {
						nodeTempMap = nodeReturnMap;
						nodeBMaps.add(nodeTempMap);
					}
				}
			}
			// Counts are taken from nodeMaps, which still includes duplicate activities, so an
			// activity matched by two positions counts twice in totalNodeNum.
			totalNum = nodeMaps.size();
			aNum = nodeAMaps.size();
			bNum = nodeBMaps.size();

			// Each list is sent next to its size, so the client gets the counts without measuring
			// the arrays.
			ro.put("totalNodeNum", totalNum);
			ro.put("totalNode", nodeMaps);
			ro.put("typeANum", aNum);
			ro.put("typeA", nodeAMaps);
			ro.put("typeBNum", bNum);
			ro.put("typeB", nodeBMaps);
		
		}else {
			int count = 0;
			UoPProcessMaps = new ArrayList<Map>();
			nodeMaps = new ArrayList<Map>();
			linksMaps = new LinkedList<Map>();
			
			UoPProcessMap = new HashMap<String, Object>();
			// Same root structure as the position mode, labelled 我的流程 instead.
			String rootuuId = SDK.getRuleAPI().executeAtScript("@uuid()");
			UoPProcessMap.put("id", rootuuId);
			UoPProcessMap.put("text", "我的流程");
			UoPProcessMap.put("fileType", "UoPProcess");
			UoPProcessMaps.add(UoPProcessMap);
			long start = System.currentTimeMillis();
			// The position comes from the user named by the uid request parameter, while the
			// department-name exclusion below comes from the uc argument.
			String POSITION_NAME = UserContext.fromUID(uid).getUserModel().getPositionName();//获取我的岗位
			if(UtilString.isNotEmpty(POSITION_NAME)) {
				DepartmentModel departId = uc.getDepartmentModel();
				ArrayList<String> arr = new ArrayList<String>();
				this.getSubDepartments(arr, departId);
				// Keeps activities whose POST contains the position name but not the caller's
				// department name. Example: with position 会计 and department 财务部, a POST of 销售部会计
				// is kept and 财务部会计 is excluded.
				List<RowMap> nodeRowMaps = DBSql.getMaps("SELECT NODEID,NODENAME,NODETYPE,PLID,PLNAME,ACTIVITYNUMBER,ACTIVITYDESC,ROLE,ROLENAME,POST,POSTNAME FROM BO_EU_PAL_FILENODE6 WHERE POST LIKE ? AND POST NOT LIKE ? ",new Object[]{"%"+POSITION_NAME+"%", "%"+uc.getDepartmentModel().getName()+"%"});
				for(RowMap nodeRowMap:nodeRowMaps) {
					String PLID = nodeRowMap.getString("PLID");
					RowMap fileRowMap = DBSql.getMap("SELECT FILESTATE,FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,RELEVANTFILE,SUPPORTFILE,PROCESSKPI FROM BO_EU_PAL_FILE1 WHERE FILEID = ?",new Object[]{PLID});
					count++;
					// Same skip rule as the position mode: a missing file row or FILESTATE "0"
					// drops the activity.
					if(fileRowMap==null||"0".equals(fileRowMap.getString("FILESTATE"))) {
						continue;
					}
					nodeMap = new HashMap<String, Object>();
					taskId = "";
					// Here, unlike the position mode, the task id is fetched only for a published
					// or stopped model, so an unpublished process gets a link with an empty
					// taskId.
					model = PALRepositoryCache.getCache().get(nodeRowMap.getString("PLID"));					
					if(null!=model&&(model.isPublish()||model.isStop())) {
						taskId =TaskUtil.getLastPublishTaskIdByModelId(model.getId());
					}
					path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + nodeRowMap.getString("PLID") + "&sid=" + sid + "&taskId=" + taskId;
					nodeMap.put("NODENAME",  nodeRowMap.getString("NODENAME"));
					nodeMap.put("PLNAME",  nodeRowMap.getString("PLNAME"));
					nodeMap.put("NODETYPE", nodeRowMap.getString("NODETYPE"));
					nodeMap.put("path", path);
					nodeMap.put("ACTIVITYNUMBER", nodeRowMap.getString("ACTIVITYNUMBER"));
					nodeMap.put("ACTIVITYDESC", nodeRowMap.getString("ACTIVITYDESC"));
					nodeMap.put("ROLENAME", nodeRowMap.getString("ROLE"));
					nodeMap.put("POSTNAME", nodeRowMap.getString("POST"));
					nodeMaps.add(nodeMap);
					//填充子结点
					UoPProcessMap = new HashMap<String, Object>();						
					fileType="process";
					// The same model is looked up again. If it is not published or stopped, taskId
					// keeps the value set above, so both links share one id.
					model = PALRepositoryCache.getCache().get(PLID);
					if(null!=model&&(model.isPublish()||model.isStop())) {
						taskId =TaskUtil.getLastPublishTaskIdByModelId(model.getId());
					}
					path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + PLID + "&sid=" + sid + "&taskId=" + taskId;
					UoPProcessMap.put("id", PLID);
					UoPProcessMap.put("text", fileRowMap.getString("PLNAME"));
					UoPProcessMap.put("path", path);
					UoPProcessMap.put("RELEVANTFILE", fileRowMap.getString("RELEVANTFILE"));
					UoPProcessMap.put("SUPPORTFILE", fileRowMap.getString("SUPPORTFILE"));
					UoPProcessMap.put("PROCESSKPI", fileRowMap.getString("PROCESSKPI"));
					UoPProcessMap.put("fileType", fileType);
					UoPProcessMap.put("PARENTID", rootuuId);
					UoPProcessMaps.add(UoPProcessMap);
				}
			}else {
				// With no position set for that user, nodeMaps stays empty, so the block below
				// also replaces the response with the empty graph.
				ro.info("当前用户未设置岗位");
			}
			long end = System.currentTimeMillis();
			System.err.println("个人视图（我的流程）查询用时=========>"+((end-start)/1000)+"秒");
			//去重
			UoPProcessMaps =UoPProcessMaps.stream().collect(Collectors.collectingAndThen(
					 Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(item -> String.valueOf(item.get("id"))))), ArrayList::new));
			
			
			// From here this mode repeats the position mode's steps: dedup by id, expand each
			// process into regulation, form, guide and KPI groups, locate the root and derive the
			// links.
			tempMaps = new ArrayList<Map>();
			if(nodeMaps.size()==0) {
				ro.put("rootId", "");
				UoPProcessMaps = new ArrayList<Map>();
				ro.put("nodes", UoPProcessMaps);
				linksMaps = new LinkedList<Map>();
				ro.put("links", linksMaps);
				ro.info("您的岗位暂无需执行的流程");
			}else {
				//添加子节点
					
				//制度
				for(Map uoPProcessMap:UoPProcessMaps) {
					reRegulationMaps = new ArrayList<Map>();//制度
					reFormMaps = new ArrayList<Map>();//表单
					reIO_L4Maps = new ArrayList<Map>();//操作指导
					reYSMaps = new ArrayList<Map>();//要素
					String FILEID = String.valueOf(uoPProcessMap.get("id"));
					fileType = String.valueOf(uoPProcessMap.get("fileType"));
					if(fileType.equals("process")) {
						String RELEVANTFILE = String.valueOf(uoPProcessMap.get("RELEVANTFILE"));//制度
						String SUPPORTFILE = String.valueOf(uoPProcessMap.get("SUPPORTFILE"));//表单
						String PROCESSKPI = String.valueOf(uoPProcessMap.get("PROCESSKPI"));
						if(null!=RELEVANTFILE&&!RELEVANTFILE.equals("")) {
							String[] reFileIDs = RELEVANTFILE.split(" ");//制度ID
							for(String reFileID:reFileIDs) {
								sqlParams=new Object[]{reFileID};
								RowMap refileRowMap = DBSql.getMap("SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",sqlParams);
								
								if(null!=refileRowMap&&!refileRowMap.isEmpty()) {
									if(refileRowMap.getString("PLMETHODID").equals("control.policy")&&
											(refileRowMap.getString("POLICYTYPE").equals("regulation")||null==refileRowMap.getString("POLICYTYPE")||refileRowMap.getString("POLICYTYPE").equals(""))) {
										UoPProcessMap = new HashMap<String, Object>();
										fileType = "reRegulationFile";
										taskId = "";
										model = PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId =TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + reFileID + "&sid=" + sid + "&taskId=" + taskId;
										UoPProcessMap.put("id",FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID",FILEID+"reRegulation");
										reRegulationMaps.add(UoPProcessMap);
									}else if(refileRowMap.getString("PLMETHODID").equals("data.form")) {
										UoPProcessMap = new HashMap<String, Object>();
										fileType = "reFormFile";
										taskId = "";
										model = PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId =TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + reFileID + "&sid=" + sid + "&taskId=" + taskId;
										UoPProcessMap.put("id",FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID",FILEID+"reForm");
										reFormMaps.add(UoPProcessMap);
									}else if(refileRowMap.getString("PLMETHODID").equals("control.policy")&&
											refileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
										UoPProcessMap = new HashMap<String, Object>();
										fileType = "reI/O_L4File";
										taskId = "";
										model = PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId =TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + reFileID + "&sid=" + sid + "&taskId=" + taskId;
										UoPProcessMap.put("id",FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID",FILEID+"reI/O_L4");
										reIO_L4Maps.add(UoPProcessMap);
									}
								}
							}
						}
						if(null!=SUPPORTFILE&&!SUPPORTFILE.equals("")) {
							String[] reFileIDs = SUPPORTFILE.split(" ");
							for(String reFileID:reFileIDs) {
								sqlParams=new Object[]{reFileID};
								RowMap refileRowMap = DBSql.getMap("SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",sqlParams);
								if(null!=refileRowMap&&!refileRowMap.isEmpty()) {
									if(refileRowMap.getString("PLMETHODID").equals("control.policy")&&
											(refileRowMap.getString("POLICYTYPE").equals("regulation")||null==refileRowMap.getString("POLICYTYPE")||refileRowMap.getString("POLICYTYPE").equals(""))) {
										UoPProcessMap = new HashMap<String, Object>();
										fileType = "reRegulationFile";
										taskId = "";
										model = PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId =TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + reFileID + "&sid=" + sid + "&taskId=" + taskId;
										UoPProcessMap.put("id",FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID",FILEID+"reRegulation");
										reRegulationMaps.add(UoPProcessMap);
									}else if(refileRowMap.getString("PLMETHODID").equals("data.form")) {
										UoPProcessMap = new HashMap<String, Object>();
										fileType = "reFormFile";
										taskId = "";
										model = PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId =TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + reFileID + "&sid=" + sid + "&taskId=" + taskId;
										UoPProcessMap.put("id",FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID",FILEID+"reForm");
										reFormMaps.add(UoPProcessMap);
									}else if(refileRowMap.getString("PLMETHODID").equals("control.policy")&&
											refileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
										UoPProcessMap = new HashMap<String, Object>();
										fileType = "reI/O_L4File";
										taskId = "";
										model = PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId =TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + reFileID + "&sid=" + sid + "&taskId=" + taskId;
										UoPProcessMap.put("id",FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID",FILEID+"reI/O_L4");
										reIO_L4Maps.add(UoPProcessMap);
									}
								}
							}					
						}
						if(null!=PROCESSKPI&&!PROCESSKPI.equals("")) {
							String[] PROCESSKPIIDS = PROCESSKPI.split(" ");
							for(String PROCESSKPIID:PROCESSKPIIDS) {
								sqlParams=new Object[]{PROCESSKPIID};
								RowMap refileRowMap = DBSql.getMap("SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",sqlParams);
								if(null!=refileRowMap&&!refileRowMap.isEmpty()) {
									UoPProcessMap = new HashMap<String, Object>();
									fileType = "processKPIFile";
									taskId = "";
									model = PALRepositoryCache.getCache().get(PROCESSKPIID);
									if(null!=model&&(model.isPublish()||model.isStop())) {
										taskId =TaskUtil.getLastPublishTaskIdByModelId(model.getId());
									}
									path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + PROCESSKPIID + "&sid=" + sid + "&taskId=" + taskId;
									UoPProcessMap.put("id",FILEID+refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									UoPProcessMap.put("PARENTID",FILEID+"reProcessKPI");
									reYSMaps.add(UoPProcessMap);
								} 							
							}
						}
						if(null!=reRegulationMaps&&!reRegulationMaps.isEmpty()) {							
							UoPProcessMap = new HashMap<String, Object>();
							UoPProcessMap.put("id",FILEID+"reRegulation");
							UoPProcessMap.put("text", "相关制度");
							UoPProcessMap.put("fileType", "reRegulation");
							UoPProcessMap.put("PARENTID",FILEID);
							reRegulationMaps.add(UoPProcessMap);
						}
						if(null!=reFormMaps&&!reFormMaps.isEmpty()) {							
							UoPProcessMap = new HashMap<String, Object>();
							UoPProcessMap.put("id",FILEID+"reForm");
							UoPProcessMap.put("text", "相关表单");
							UoPProcessMap.put("fileType", "reForm");
							UoPProcessMap.put("PARENTID",FILEID);
							reFormMaps.add(UoPProcessMap);
						}
						if(null!=reIO_L4Maps&&!reIO_L4Maps.isEmpty()) {							
							UoPProcessMap = new HashMap<String, Object>();
							UoPProcessMap.put("id",FILEID+"reI/O_L4");
							UoPProcessMap.put("text", "相关操作指导");
							UoPProcessMap.put("fileType", "reI/O_L4");
							UoPProcessMap.put("PARENTID",FILEID);
							reIO_L4Maps.add(UoPProcessMap);
						}
						if(null!=reYSMaps&&!reYSMaps.isEmpty()) {							
							UoPProcessMap = new HashMap<String, Object>();
							UoPProcessMap.put("id",FILEID+"reYS");
							UoPProcessMap.put("text", "相关要素");
							UoPProcessMap.put("fileType", "reYS");
							UoPProcessMap.put("PARENTID",FILEID);
							reYSMaps.add(UoPProcessMap);
							
							UoPProcessMap = new HashMap<String, Object>();
							UoPProcessMap.put("id",FILEID+"reProcessKPI");
							UoPProcessMap.put("text", "绩效");
							UoPProcessMap.put("fileType", "reProcessKPI");
							UoPProcessMap.put("PARENTID",FILEID+"reYS");
							reYSMaps.add(UoPProcessMap);
						}
						tempMaps.addAll(reRegulationMaps);
						tempMaps.addAll(reFormMaps);
						tempMaps.addAll(reIO_L4Maps);
						tempMaps.addAll(reYSMaps);
					
					}
				}
				UoPProcessMaps.addAll(tempMaps);
				//结点数小于等于1，结束
				if(UoPProcessMaps.size()>1) {
					//填充结点rootId
					for(Map uoPProcessMap:UoPProcessMaps) {
						if(String.valueOf(uoPProcessMap.get("fileType")).equals("UoPProcess")){
							ro.put("rootId", String.valueOf(uoPProcessMap.get("id")));
						}
					}
					//填充结点
					ro.put("nodes", UoPProcessMaps);
					//填充结点连线
					for(Map uoPProcessMap:UoPProcessMaps) {
						String id = String.valueOf(uoPProcessMap.get("id"));
						for(Map pProcessMap:UoPProcessMaps) {
							String PARENTID = String.valueOf(pProcessMap.get("PARENTID"));			
							if(id.equals(PARENTID)){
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
					//结点数小于等于1，结束
					ro.put("rootId", "");
					UoPProcessMaps = new ArrayList<Map>();
					ro.put("nodes", UoPProcessMaps);
					linksMaps = new LinkedList<Map>();
					ro.put("links", linksMaps);
					ro.info("您的岗位暂无需执行的流程");
				}
				
			}
			// The lists are recreated before the split, so the A and B lists start empty in this
			// mode.
			nodeAMaps = new ArrayList<Map>();
			nodeBMaps = new ArrayList<Map>();
			
			if(null!=nodeMaps&&!nodeMaps.isEmpty()) {
				for(Map nodeReturnMap:nodeMaps) {
					nodeTempMap = new HashMap<String,Object>(); 
					String NODETYPE = String.valueOf(nodeReturnMap.get("NODETYPE"));
					if(NODETYPE.equals("method_approval_node")||NODETYPE.equals("method_service_node")) {
						// Unlike the position mode, each type A/B entry is a copy made with
						// putAll, so changing a typeA map does not change the matching totalNode
						// map.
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
	 * 个人视图（在右侧边栏：有权限的流程）
	 * @param uc
	 * @return 个人视图（在右侧边栏：有权限的流程）
	 */
	public String personalView_right(UserContext uc) {
		// Lists every activity that names one of the caller's departments, searched across the
		// whole node table. The user id comes from _uc and the department tree from the uc
		// argument. Activities are kept when a ROLE or POST entry is a substring of the quoted
		// department-name string built below. The output has the same shape as personalView's.
		System.out.println("uc>>>>>>>>"+uc.getUID());
		ResponseObject ro = ResponseObject.newOkResponse();
		//指定岗位
		String positionKeys = null;
		String positionVals = null;
		Integer i = -1;
	
				
		String uid = _uc.getUID();
		
		String sid = _uc.getSessionId();
		
		ArrayList<Map> UoPProcessMaps = new ArrayList<Map>();
		HashMap<String, Object> UoPProcessMap = new HashMap<String, Object>();
		ArrayList<Map> nodeMaps = new ArrayList<Map>();
		ArrayList<Map> nodeAMaps = new ArrayList<Map>();
		ArrayList<Map> nodeBMaps = new ArrayList<Map>();
		HashMap<String,Object> nodeMap = new HashMap<String,Object>();
		Map nodeTempMap = new HashMap<String,Object>();
		
		ArrayList<Map> reRegulationMaps = new ArrayList<Map>();//制度
		ArrayList<Map> reFormMaps = new ArrayList<Map>();//表单
		ArrayList<Map> reIO_L4Maps = new ArrayList<Map>();//操作指导
		ArrayList<Map> reYSMaps = new ArrayList<Map>();//要素
		ArrayList<Map> tempMaps = new ArrayList<Map>();
		LinkedList<Map> linksMaps = new LinkedList<Map>();
		HashMap<String, Object> linksMap = new HashMap<String, Object>();
		String path = "";
		PALRepositoryModel model = null;
		String taskId = "";
		String fileType="";
		Integer totalNum = 0;//总数目
		Integer aNum = 0;//类型A的数目
		Integer bNum = 0;//类型B的数目
		Object[] sqlParams=new Object[0];
		
			UoPProcessMaps = new ArrayList<Map>();
			nodeMaps = new ArrayList<Map>();
			linksMaps = new LinkedList<Map>();
			UoPProcessMap = new HashMap<String, Object>();
			// Root labelled 岗位流程, the same label as personalView's position mode.
			String rootuuId = SDK.getRuleAPI().executeAtScript("@uuid()");
			UoPProcessMap.put("id", rootuuId);
			UoPProcessMap.put("text", "岗位流程");
			UoPProcessMap.put("fileType", "UoPProcess");
			UoPProcessMaps.add(UoPProcessMap);
			long start = System.currentTimeMillis();
			List<RowMap> nodeRowMaps = new ArrayList<RowMap>();
					String positionName = UserContext.fromUID(uid).getUserModel().getPositionName();
					String deptName = UserContext.fromUID(uid).getDepartmentModel().getName();
					DepartmentModel departId = uc.getDepartmentModel();
					ArrayList<String> arr = new ArrayList<String>();
					// Returns the names of all open sub-departments, each followed by a comma, for
					// example "A,A1,B,".
					String subDepartments = this.getSubDepartments(arr, departId);
    				String depaertName ="" ;
					if(UtilString.isNotEmpty(subDepartments)) {
						// Drops the trailing comma and quotes each name with nothing between them:
						// "A,A1,B," becomes 'A''A1''B'. Only substring checks read this string.
						subDepartments =subDepartments.substring(0, subDepartments.length()-1);
						String[] split = subDepartments.split(",");
						for(String name:split) {
							depaertName = depaertName +"'"+name+"'";
						}
					
					}else {
					   // A department without open sub-departments is matched by its own name
					   // alone. When sub-departments exist, the department's own name is not part
					   // of the string.
					   depaertName = "'" +departId.getName()+"'";
					
					}
    		
					// Because the IS NOT NULL terms are joined with OR, every row with any POST or
					// ROLE qualifies. The department matching happens in Java below.
					nodeRowMaps = DBSql.getMaps("SELECT NODEID,NODENAME,NODETYPE,PLID,PLNAME,ACTIVITYNUMBER,ACTIVITYDESC,ROLE,ROLENAME,POST,POSTNAME FROM BO_EU_PAL_FILENODE6 WHERE  POST LIKE '%内蒙古伊利实业集团股份有限公司%' OR POST IS NOT NULL OR ROLE LIKE '%内蒙古伊利实业集团股份有限公司%' OR ROLE IS NOT NULL",new Object[0]);
					List<RowMap> DepartnodeRowMaps = DBSql.getMaps("SELECT NODEID,NODENAME,NODETYPE,PLID,PLNAME,ACTIVITYNUMBER,ACTIVITYDESC,ROLE,ROLENAME,POST,POSTNAME FROM BO_EU_PAL_FILENODE6 WHERE  POST LIKE '%内蒙古伊利实业集团股份有限公司%' OR POST IS NOT NULL OR ROLE LIKE '%内蒙古伊利实业集团股份有限公司%' OR ROLE IS NOT NULL",new Object[0]);
					List<RowMap> new_nodeRowMaps = new LinkedList<RowMap>();
					List<RowMap> new_DepartnodeRowMaps = new LinkedList<RowMap>();
					// A row is kept when any comma-separated ROLE entry, or failing that any POST
					// entry, occurs in the department-name string. Example: with names 'A''B', a
					// ROLE of "X,B" keeps the row. The continue statements add each row at most
					// once, even if both fields match.
					for(RowMap rowMap:nodeRowMaps) {
						String post = rowMap.getString("POST");
						String role = rowMap.getString("ROLE");
						boolean role_flag = false;
						boolean post_flag = false;
						
						// An empty ROLE skips straight to the POST check.
						if(!StringUtils.isEmpty(role)) {
								
							    if(role.contains(",")) {
									String[] split = role.split(",");
									for(String rolw:split) {
										if(depaertName.contains(rolw)) {
											new_nodeRowMaps.add(rowMap);
											role_flag = true;
											break;
										}
									}
									if(role_flag) {
										continue;
									}
					    	}else {
									// A ROLE without commas must appear whole in the names string:
									// ROLE "B" matches 'A''B'.
									if(depaertName.contains(role)) {
										new_nodeRowMaps.add(rowMap);
										continue;
									}
								
							}
						}
						// POST is consulted only when ROLE produced no match.
						if(!StringUtils.isEmpty(post)) {
							if(post.contains(",")) {
								String[] split = post.split(",");
								for(String rolw:split) {
									if(depaertName.contains(rolw)) {
										new_nodeRowMaps.add(rowMap);
										post_flag = true;
										break;
									}
								}
								if(post_flag) {
									//继续判断下一条
									continue;
								}
							}else {
						    		//post的岗位名称就是自己所在部门
									if(depaertName.contains(post)) {
										new_nodeRowMaps.add(rowMap);
										continue;
									}
								
							}
						}
					}
					System.out.println("new_nodeRowMaps>>>>>>>>>>>>>>>>>"+new_nodeRowMaps.size());
					//将所有部门的list过滤一遍
					for(RowMap rowMap:DepartnodeRowMaps) {
						String post = rowMap.getString("POST");
						String role = rowMap.getString("ROLE");
						boolean role_flag = false;
						boolean post_flag = false;
						if(!StringUtils.isEmpty(role)) {
								
							    if(role.contains(",")) {
									String[] split = role.split(",");
									for(String rolw:split) {
										if(depaertName.contains(rolw)) {
											new_DepartnodeRowMaps.add(rowMap);
											role_flag = true;
											break;
										}
									}
									if(role_flag) {
										continue;
									}
					    	}else {
									if(depaertName.contains(role)) {
										new_DepartnodeRowMaps.add(rowMap);
										continue;
									}
								
							}
						}
						if(!StringUtils.isEmpty(post)) {
							if(post.contains(",")) {
								String[] split = post.split(",");
								for(String rolw:split) {
									if(depaertName.contains(rolw)) {
										new_DepartnodeRowMaps.add(rowMap);
										post_flag = true;
										break;
									}
								}
								if(post_flag) {
									//继续判断下一条
									continue;
								}
							}else {
						    		//post的岗位名称就是自己所在部门
									if(depaertName.contains(post)) {
										new_DepartnodeRowMaps.add(rowMap);
										continue;
									}
								
							}
						}
					}		
					// The filtered rows replace the raw query result.
					nodeRowMaps = new LinkedList<RowMap>();
					for(RowMap rowMap:new_nodeRowMaps) {
						nodeRowMaps.add(rowMap);
					}
					
					
					DepartnodeRowMaps = new LinkedList<RowMap>();
					// Rows already present in the first list, compared by NODEID, are left out of
					// the second, so an activity is not turned into nodes twice. List.contains
					// makes this a linear scan per row.
					List<String> nodeIds = nodeRowMaps.stream().map(row -> row.getString("NODEID")).collect(Collectors.toList());
					for(RowMap rowMap:new_DepartnodeRowMaps) {
						if(!nodeIds.contains(rowMap.getString("NODEID"))) {
							DepartnodeRowMaps.add(rowMap);
						}
					}	
					System.out.println("=========nodeRowMaps========>"+nodeRowMaps);
					System.out.println("=========DepartnodeRowMaps========>"+DepartnodeRowMaps);
					
					// Each kept activity becomes a counted node and a process node exactly as in
					// personalView's position mode. The task id is requested without a
					// publish-state check.
					for(RowMap nodeRowMap:nodeRowMaps) {
						String plId = nodeRowMap.getString("PLID");
						RowMap fileRowMap = DBSql.getMap("SELECT FILESTATE,FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,RELEVANTFILE,SUPPORTFILE,PROCESSKPI FROM BO_EU_PAL_FILE1 WHERE FILEID = ?",new Object[]{plId});
						if(fileRowMap==null||"0".equals(fileRowMap.getString("FILESTATE"))) {
							continue;
						}
						nodeMap = new HashMap<String, Object>();
						
						taskId =TaskUtil.getLastPublishTaskIdByModelId(plId);
						path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + plId + "&sid=" + sid + "&taskId=" + taskId;
						nodeMap.put("NODENAME",  nodeRowMap.getString("NODENAME"));
						nodeMap.put("PLNAME",  nodeRowMap.getString("PLNAME"));
						nodeMap.put("NODETYPE", nodeRowMap.getString("NODETYPE"));
						nodeMap.put("path", path);
						nodeMap.put("ACTIVITYNUMBER", nodeRowMap.getString("ACTIVITYNUMBER"));
						nodeMap.put("ACTIVITYDESC", nodeRowMap.getString("ACTIVITYDESC"));
						nodeMap.put("ROLENAME", nodeRowMap.getString("ROLE"));
						nodeMap.put("POSTNAME", nodeRowMap.getString("POST"));
						nodeMaps.add(nodeMap);
						UoPProcessMap = new HashMap<String, Object>();						
						fileType="process";
						path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + fileRowMap.getString("FILEID") + "&sid=" + sid + "&taskId=" + taskId;
						UoPProcessMap.put("id", fileRowMap.getString("FILEID"));
						UoPProcessMap.put("text", fileRowMap.getString("PLNAME"));
						UoPProcessMap.put("path", path);
						UoPProcessMap.put("RELEVANTFILE", fileRowMap.getString("RELEVANTFILE"));
						UoPProcessMap.put("SUPPORTFILE", fileRowMap.getString("SUPPORTFILE"));
						UoPProcessMap.put("PROCESSKPI", fileRowMap.getString("PROCESSKPI"));
						UoPProcessMap.put("fileType", fileType);
						UoPProcessMap.put("PARENTID", rootuuId);
						UoPProcessMaps.add(UoPProcessMap);
					}
				// The second list is turned into nodes the same way and placed under the same
				// root.
				for(RowMap nodeRowMap:DepartnodeRowMaps) {
					String plId = nodeRowMap.getString("PLID");
					RowMap fileRowMap = DBSql.getMap("SELECT FILESTATE,FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,RELEVANTFILE,SUPPORTFILE,PROCESSKPI FROM BO_EU_PAL_FILE1 WHERE FILEID = ?",new Object[]{plId});
					if(fileRowMap==null||"0".equals(fileRowMap.getString("FILESTATE"))) {
						continue;
					}
					nodeMap = new HashMap<String, Object>();
					
					taskId =TaskUtil.getLastPublishTaskIdByModelId(plId);
					path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + plId + "&sid=" + sid + "&taskId=" + taskId;
					nodeMap.put("NODENAME",  nodeRowMap.getString("NODENAME"));
					nodeMap.put("PLNAME",  nodeRowMap.getString("PLNAME"));
					nodeMap.put("NODETYPE", nodeRowMap.getString("NODETYPE"));
					nodeMap.put("path", path);
					nodeMap.put("ACTIVITYNUMBER", nodeRowMap.getString("ACTIVITYNUMBER"));
					nodeMap.put("ACTIVITYDESC", nodeRowMap.getString("ACTIVITYDESC"));
					nodeMap.put("ROLENAME", nodeRowMap.getString("ROLE"));
					nodeMap.put("POSTNAME", nodeRowMap.getString("POST"));
					nodeMaps.add(nodeMap);
					UoPProcessMap = new HashMap<String, Object>();						
					fileType="process";
					path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + fileRowMap.getString("FILEID") + "&sid=" + sid + "&taskId=" + taskId;
					UoPProcessMap.put("id", fileRowMap.getString("FILEID"));
					UoPProcessMap.put("text", fileRowMap.getString("PLNAME"));
					UoPProcessMap.put("path", path);
					UoPProcessMap.put("RELEVANTFILE", fileRowMap.getString("RELEVANTFILE"));
					UoPProcessMap.put("SUPPORTFILE", fileRowMap.getString("SUPPORTFILE"));
					UoPProcessMap.put("PROCESSKPI", fileRowMap.getString("PROCESSKPI"));
					UoPProcessMap.put("fileType", fileType);
					UoPProcessMap.put("PARENTID", rootuuId);
					UoPProcessMaps.add(UoPProcessMap);
				}
			
			long end = System.currentTimeMillis();
			System.err.println("个人视图（有权限的流程）查询用时=========>"+((end-start)/1000)+"秒");
			//去重
			UoPProcessMaps =UoPProcessMaps.stream().collect(Collectors.collectingAndThen(
					 Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(item -> String.valueOf(item.get("id"))))), ArrayList::new));
			
			tempMaps = new ArrayList<Map>();
			// Everything from here matches personalView: dedup by id, category expansion per
			// process, root lookup, quadratic link derivation and the type A/B split.
			if(nodeMaps.size()==0) {
				ro.put("rootId", "");
				UoPProcessMaps = new ArrayList<Map>();
				ro.put("nodes", UoPProcessMaps);
				linksMaps = new LinkedList<Map>();
				ro.put("links", linksMaps);
				ro.info("您所在的组织，暂无配置可发起的流程");
			}else {
				//添加子节点
				//制度
				for(Map uoPProcessMap:UoPProcessMaps) {
					reRegulationMaps = new ArrayList<Map>();//制度
					reFormMaps = new ArrayList<Map>();//表单
					reIO_L4Maps = new ArrayList<Map>();//操作指导
					reYSMaps = new ArrayList<Map>();//要素
					String FILEID = String.valueOf(uoPProcessMap.get("id"));
					fileType = String.valueOf(uoPProcessMap.get("fileType"));
					if(fileType.equals("process")) {
						String RELEVANTFILE = String.valueOf(uoPProcessMap.get("RELEVANTFILE"));//制度
						String SUPPORTFILE = String.valueOf(uoPProcessMap.get("SUPPORTFILE"));//表单
						String PROCESSKPI = String.valueOf(uoPProcessMap.get("PROCESSKPI"));
						if(null!=RELEVANTFILE&&!RELEVANTFILE.equals("")) {
							String[] reFileIDs = RELEVANTFILE.split(" ");//制度ID
							for(String reFileID:reFileIDs) {
								sqlParams=new Object[]{reFileID};
								RowMap refileRowMap = DBSql.getMap("SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",sqlParams);
								if(null!=refileRowMap&&!refileRowMap.isEmpty()) {
									if(refileRowMap.getString("PLMETHODID").equals("control.policy")&&
											(refileRowMap.getString("POLICYTYPE").equals("regulation")||null==refileRowMap.getString("POLICYTYPE")||refileRowMap.getString("POLICYTYPE").equals(""))) {
										UoPProcessMap = new HashMap<String, Object>();
										fileType = "reRegulationFile";
										taskId = "";
										model = PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId =TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + reFileID + "&sid=" + sid + "&taskId=" + taskId;
										UoPProcessMap.put("id",FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID",FILEID+"reRegulation");
										reRegulationMaps.add(UoPProcessMap);
									}else if(refileRowMap.getString("PLMETHODID").equals("data.form")) {
										UoPProcessMap = new HashMap<String, Object>();
										fileType ="reFormFile";
										taskId = "";
										model = PALRepositoryCache.getCache().get(reFileID);
										if(model!=null&&(model.isPublish()||model.isStop())){
											taskId =TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + reFileID + "&sid=" + sid + "&taskId=" + taskId;
										UoPProcessMap.put("id",FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID",FILEID+"reForm");
										reFormMaps.add(UoPProcessMap);
									}else if(refileRowMap.getString("PLMETHODID").equals("control.policy")&&
											refileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
										UoPProcessMap = new HashMap<String, Object>();
										fileType = "reI/O_L4File";
										taskId = "";
										model = PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId =TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + reFileID + "&sid=" + sid + "&taskId=" + taskId;
										UoPProcessMap.put("id",FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID",FILEID+"reI/O_L4");
										reIO_L4Maps.add(UoPProcessMap);
									}
								}
							}
						}
						if(null!=SUPPORTFILE&&!SUPPORTFILE.equals("")) {
							String[] reFileIDs = SUPPORTFILE.split(" ");
							for(String reFileID:reFileIDs) {
								sqlParams=new Object[]{reFileID};
								RowMap refileRowMap = DBSql.getMap("SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",sqlParams);
								if(null!=refileRowMap&&!refileRowMap.isEmpty()) {
									if(refileRowMap.getString("PLMETHODID").equals("control.policy")&&
											(refileRowMap.getString("POLICYTYPE").equals("regulation")||null==refileRowMap.getString("POLICYTYPE")||refileRowMap.getString("POLICYTYPE").equals(""))) {
										UoPProcessMap = new HashMap<String, Object>();
										fileType = "reRegulationFile";
										taskId = "";
										model = PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId =TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + reFileID + "&sid=" + sid + "&taskId=" + taskId;
										UoPProcessMap.put("id",FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID",FILEID+"reRegulation");
										reRegulationMaps.add(UoPProcessMap);
									}else if(refileRowMap.getString("PLMETHODID").equals("data.form")) {
										UoPProcessMap = new HashMap<String, Object>();
										fileType = "reFormFile";
										taskId = "";
										model = PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId =TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + reFileID + "&sid=" + sid + "&taskId=" + taskId;
										UoPProcessMap.put("id",FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID",FILEID+"reForm");
										reFormMaps.add(UoPProcessMap);
									}else if(refileRowMap.getString("PLMETHODID").equals("control.policy")&&
											refileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
										UoPProcessMap = new HashMap<String, Object>();
										fileType = "reI/O_L4File";
										taskId = "";
										model = PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId =TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + reFileID + "&sid=" + sid + "&taskId=" + taskId;
										UoPProcessMap.put("id",FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID",FILEID+"reI/O_L4");
										reIO_L4Maps.add(UoPProcessMap);
									}
								}
							}					
						}
						if(null!=PROCESSKPI&&!PROCESSKPI.equals("")) {
							String[] PROCESSKPIIDS = PROCESSKPI.split(" ");
							for(String PROCESSKPIID:PROCESSKPIIDS) {
								sqlParams=new Object[]{PROCESSKPIID};
								RowMap refileRowMap = DBSql.getMap("SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",sqlParams);
								if(null!=refileRowMap&&!refileRowMap.isEmpty()) {
									UoPProcessMap = new HashMap<String, Object>();
									fileType = "processKPIFile";
									taskId = "";
									model = PALRepositoryCache.getCache().get(PROCESSKPIID);
									if(null!=model&&(model.isPublish()||model.isStop())) {
										taskId =TaskUtil.getLastPublishTaskIdByModelId(model.getId());
									}
									path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + PROCESSKPIID + "&sid=" + sid + "&taskId=" + taskId;
									UoPProcessMap.put("id",FILEID+refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									UoPProcessMap.put("PARENTID",FILEID+"reProcessKPI");
									reYSMaps.add(UoPProcessMap);
								} 							
							}
						}
						if(null!=reRegulationMaps&&!reRegulationMaps.isEmpty()) {							
							UoPProcessMap = new HashMap<String, Object>();
							UoPProcessMap.put("id",FILEID+"reRegulation");
							UoPProcessMap.put("text", "相关制度");
							UoPProcessMap.put("fileType", "reRegulation");
							UoPProcessMap.put("PARENTID",FILEID);
							reRegulationMaps.add(UoPProcessMap);
						}
						if(null!=reFormMaps&&!reFormMaps.isEmpty()) {							
							UoPProcessMap = new HashMap<String, Object>();
							UoPProcessMap.put("id",FILEID+"reForm");
							UoPProcessMap.put("text", "相关表单");
							UoPProcessMap.put("fileType", "reForm");
							UoPProcessMap.put("PARENTID",FILEID);
							reFormMaps.add(UoPProcessMap);
						}
						if(null!=reIO_L4Maps&&!reIO_L4Maps.isEmpty()) {							
							UoPProcessMap = new HashMap<String, Object>();
							UoPProcessMap.put("id",FILEID+"reI/O_L4");
							UoPProcessMap.put("text", "相关操作指导");
							UoPProcessMap.put("fileType", "reI/O_L4");
							UoPProcessMap.put("PARENTID",FILEID);
							reIO_L4Maps.add(UoPProcessMap);
						}
						if(null!=reYSMaps&&!reYSMaps.isEmpty()) {							
							UoPProcessMap = new HashMap<String, Object>();
							UoPProcessMap.put("id",FILEID+"reYS");
							UoPProcessMap.put("text", "相关要素");
							UoPProcessMap.put("fileType", "reYS");
							UoPProcessMap.put("PARENTID",FILEID);
							reYSMaps.add(UoPProcessMap);
							
							UoPProcessMap = new HashMap<String, Object>();
							UoPProcessMap.put("id",FILEID+"reProcessKPI");
							UoPProcessMap.put("text", "绩效");
							UoPProcessMap.put("fileType", "reProcessKPI");
							UoPProcessMap.put("PARENTID",FILEID+"reYS");
							reYSMaps.add(UoPProcessMap);
						}
						tempMaps.addAll(reRegulationMaps);
						tempMaps.addAll(reFormMaps);
						tempMaps.addAll(reIO_L4Maps);
						tempMaps.addAll(reYSMaps);
					
					}
				}
				UoPProcessMaps.addAll(tempMaps);
				//结点数小于等于1，结束
				if(UoPProcessMaps.size()>1) {
					//填充结点rootId
					for(Map uoPProcessMap:UoPProcessMaps) {
						if(String.valueOf(uoPProcessMap.get("fileType")).equals("UoPProcess")){
							ro.put("rootId", String.valueOf(uoPProcessMap.get("id")));
						}
					}
					//填充结点
					ro.put("nodes", UoPProcessMaps);
					//填充结点连线
					for(Map uoPProcessMap:UoPProcessMaps) {
						String id = String.valueOf(uoPProcessMap.get("id"));
						for(Map pProcessMap:UoPProcessMaps) {
							String PARENTID = String.valueOf(pProcessMap.get("PARENTID"));			
							if(id.equals(PARENTID)){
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
					//结点数小于等于1，结束
					ro.put("rootId", "");
					UoPProcessMaps = new ArrayList<Map>();
					ro.put("nodes", UoPProcessMaps);
					linksMaps = new LinkedList<Map>();
					ro.put("links", linksMaps);
					ro.info("您所在的组织，暂无配置可发起的流程");
				}
			}
			nodeAMaps = new ArrayList<Map>();
			nodeBMaps = new ArrayList<Map>();

			if (null != nodeMaps && !nodeMaps.isEmpty()) {
				for (Map nodeReturnMap : nodeMaps) {
					nodeTempMap = new HashMap<>();
					String NODETYPE = String.valueOf(nodeReturnMap.get("NODETYPE"));
					if (NODETYPE.equals("method_approval_node") || NODETYPE.equals("method_service_node")) {
						// As in personalView's position mode, the typeA and typeB lists share
						// their map objects with totalNode.
						nodeTempMap = nodeReturnMap;
						nodeAMaps.add(nodeTempMap);
					} else if (NODETYPE.equals("method_approval_node3") || NODETYPE.equals("method_service_node4")) {
						nodeTempMap = nodeReturnMap;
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
					
		
		return ro.toString();
	}
	
	
	
	/**
	 * 加载部门树（组织树）
	 * @param uc
	 * @param params
	 * @return 部门树
	 */
	public String queryTermsDept(UserContext uc, RequestParams params) {
		// Returns four things: the caller's profile (with the full department path rather than the
		// leaf name), the caller's photo and department id, the organisation department tree, and
		// the fixed list of file-type filter options used by deptView.
		ResponseObject ro = ResponseObject.newOkResponse();
		//当前登录人员信息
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
		//部门
		currentLoginMap = new LinkedHashMap<String, Object>();
		currentLoginMap.put("title", "部门");
		currentLoginMap.put("text", uc.getDepartmentModel().getPathNameOfCache());
		currentLoginMaps.add(currentLoginMap);	
		//岗位
		currentLoginMap = new LinkedHashMap<String, Object>();
		currentLoginMap.put("title", "岗位");
		currentLoginMap.put("text", uc.getUserModel().getPositionName());
		currentLoginMaps.add(currentLoginMap);
		
		ro.put("personInfos", currentLoginMaps);
		System.out.println("SDK.getPortalAPI().getUserPhoto(uc, uc.getUID()) = "+SDK.getPortalAPI().getUserPhoto(uc, uc.getUID()));
		// The photo value returned by the portal API is passed to the response unchanged.
		ro.put("userPhoto", SDK.getPortalAPI().getUserPhoto(uc, uc.getUID()));
		ro.put("departmentId", uc.getDepartmentModel().getId());
		//部门树
		List<RowMap> deptMaps = DBSql.getMaps("SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX FROM ORGDEPARTMENT WHERE COMPANYID='8911e732-b42a-4556-853f-ad32761bcbee' AND CLOSED='0'" +
				" AND DEPARTMENTNAME NOT IN ('澳优','系统管理','项目开发人员部门','奶酪事业部','离退人员部门','集团领导')",new Object[0]);
		//加载部门
		String nodeType=null;
		// The query above takes only open departments of one fixed company id and leaves out a
		// fixed list of department names. Each remaining row becomes a flat dept node keyed by its
		// ID and parent id.
		ArrayList<Map> deptNodes = new ArrayList<Map>();
		for(RowMap deptMap : deptMaps) {
			HashMap<String, Object> deptNode = new HashMap<String, Object>();
			nodeType = "dept";
			deptNode.put("ID", deptMap.getString("ID"));
			deptNode.put("PARENTID", deptMap.getString("PARENTDEPARTMENTID"));
			deptNode.put("name", deptMap.getString("DEPARTMENTNAME"));
			deptNode.put("ORDERINDEX", deptMap.getString("ORDERINDEX"));
			deptNode.put("TLEVEL", deptMap.getString("LAYER"));
			deptNode.put("nodeType", nodeType);
			deptNodes.add(deptNode);
		}
		// Unlike queryTermsPosition, this call passes "0" and "3" as extra arguments and no
		// position label. Their effect on the tree is decided inside TreeUtil.
		List<Map> deptTreeNodes = TreeUtil.buildTree("0", deptNodes, "0", "dept", "3", null);
		ro.put("deptTree", deptTreeNodes);
		
		// Each termsKey must equal the string deptView compares its fileType parameter with,
		// including the spelling engineeringtandardFile. A key that matched none of those strings
		// would leave deptView with no files and the 暂无文件 message.
		HashMap<String, Object> fileType = new HashMap<String, Object>();
		ArrayList<Map> fileTypes = new ArrayList<Map>();	
		//全部
		fileType = new HashMap<String, Object>();
		// Options are listed in display order: all, process, policy, guide, form/template,
		// engineering standard, scheme.
		fileType.put("termsKey", "totalFile");
		fileType.put("termsVal", "全部");
		fileTypes.add(fileType);
		//流程
		fileType = new HashMap<String, Object>();
		fileType.put("termsKey", "processFile");
		fileType.put("termsVal", "流程");
		fileTypes.add(fileType);
		//制度
		fileType = new HashMap<String, Object>();
		fileType.put("termsKey", "policyFile");
		fileType.put("termsVal", "制度");
		fileTypes.add(fileType);
		//操作指导
		fileType = new HashMap<String, Object>();
		fileType.put("termsKey", "guideFile");
		fileType.put("termsVal", "操作指导");
		fileTypes.add(fileType);
		//表单/模板
		fileType = new HashMap<String, Object>();
		fileType.put("termsKey", "formFile");
		fileType.put("termsVal", "表单/模板");
		fileTypes.add(fileType);
		//工程技术标准
		fileType = new HashMap<String, Object>();
		fileType.put("termsKey", "engineeringtandardFile");
		fileType.put("termsVal", "工程技术标准");
		fileTypes.add(fileType);
		//方案
		fileType = new HashMap<String, Object>();
		fileType.put("termsKey", "processschemeFile");
		fileType.put("termsVal", "方案");
		fileTypes.add(fileType);
		ro.put("fileTypes", fileTypes);		
		
		return ro.toString();
	}
	
	/**
	 * 部门视图（按组织视图）
	 * @param uc
	 * @param params
	 * @return 部门视图（包含所属的所有流程）
	 */
	public String deptView(UserContext uc, RequestParams params)  {
		// Lists published repository files belonging to a set of departments, grouped under their
		// framework ancestors, with counts per file type. The dept parameter, a JSON array of
		// department ids, chooses the departments. Without it, the caller's own unit and its child
		// departments are used. The fileType parameter narrows the list to one of the option keys
		// from queryTermsDept.
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			List<RowMap> fileRowMaps = null;
			String sid = _uc.getSessionId();
			//所选部门
			String deptString = params.get("dept");
			// The parsed array is kept because its size later decides, above 450 entries, whether
			// the counts come from all published files instead of the listed ones.
			JSONArray json=new JSONArray();
			if(UtilString.isNotEmpty(deptString)){
			  json = JSONArray.fromObject(deptString);
			}
			//所选模型类型
			String fileType = params.get("fileType");
			//所有部门
			ArrayList<String> deptIDList = new ArrayList<String>();
			ArrayList<String> deptIDList2 = new ArrayList<String>();
			String sql="SELECT ID AS FILEID,PLNAME,PLPARENTID,PLMETHODID,PLLEVEL,PLVERSIONID,PLORDERINDEX,EXT3 as POLICYTYPE FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISPUBLISH = 1 AND EXT5 = '1' AND PLMETHODID in ('process.epc','control.policy','process.flowchart','engineering.standard','process.scheme')";
			ArrayList<RowMap> fileHandleRowMaps = new ArrayList<RowMap>();
			Map<String, Object> reFileMap = new HashMap<String, Object>();
			RowMap reFileRowMap = new RowMap(reFileMap);
			
			long start1 = System.currentTimeMillis();
			fileRowMaps=DBSql.getMaps(sql,new Object[0]);
			String dempId = "";
			String sqlParm = "";
			//判断前端传递的是否传递部门ID（这个ID有可能是多个）
			if(null==deptString||"".equals(deptString)) {
				//如果没有传递部门ID就默认为当前登录人的部门ID
				String ucDeptID = _uc.getUserModel().getDepartmentId();
				String pathIdOfCache = _uc.getDepartmentModel().getPathIdOfCache();			
				// When one fixed department id is in the cached path, the department is replaced
				// by the one GetNodesUtil.getParentDept returns for the argument 2. Otherwise,
				// when the path name contains 事业部, the first id in the path is used.
				if(pathIdOfCache.contains("5c8e2d14-25a8-4baf-aa3a-344064007ef3"))   {
					ucDeptID = GetNodesUtil.getParentDept(ucDeptID,2);
				}else if(_uc.getDepartmentModel().getPathNameOfCache().contains("事业部")) {
					ucDeptID = pathIdOfCache.split("/")[0];
				}
				System.out.println("部门ID>>>>>>>>>>>>+"+ucDeptID);
				deptIDList = new ArrayList<String>();
				// Collects the departments under the chosen one through GetNodesUtil. The list's
				// toString, such as "[d1, d2]", becomes deptString, which file department ids are
				// later matched against.
				deptIDList = GetNodesUtil.getChildDept(ucDeptID,deptIDList);
				if(deptIDList!=null) {
					deptIDList2 = deptIDList;
					// deptString is taken from the list only when GetNodesUtil returns one; the
					// EXT6 matching below reads this string.
					deptString = deptIDList.toString();
				}				
				//处理部门ID字符串			
				if(UtilString.isNotEmpty(deptString)) {
					if(deptString.contains(",")){
						StringBuffer sbu = new StringBuffer();
						String replace = deptString.replace("[", "").replace("]", "");
						String[] arr = replace.split(",");
						for (int i =0;i<arr.length;i++){
							if(arr.length==1){//如果数组只有一个值时
								sbu.append("'").append(arr[i].trim()).append("'");
							}else if(i == arr.length-1){//最后一个值
								sbu.append("'").append(arr[i].trim()).append("'");	
							}else{
								sbu.append("'").append(arr[i].trim()).append("'").append(",");
							}
						}
						sqlParm = sbu.toString();
					}else {
						sqlParm = "'"+deptString.replace("[", "").replace("]", "")+"'";
					}
				}								
			}else {//如果前端传递了部门ID，判断是否是多个
				if(UtilString.isNotEmpty(deptString) && json.size()<450) {
					if(deptString.contains("[")){
						StringBuffer sbu = new StringBuffer();
						JSONArray jsonArry = JSONArray.fromObject(deptString);
						for (int i =0;i<jsonArry.size();i++){
							if(jsonArry.size()==1){//如果数组只有一个值时
								sbu.append("'").append(jsonArry.getString(i).trim()).append("'");
							}else if(i == jsonArry.size()-1){//最后一个值
								sbu.append("'").append(jsonArry.getString(i).trim()).append("'");	
							}else{
								sbu.append("'").append(jsonArry.getString(i).trim()).append("'").append(",");
							}
						}
						sqlParm = sbu.toString().trim();
					}else {
						sqlParm = "'"+deptString.replace("[", "").replace("]", "")+"'";
					}
				}
			}
			//通过部门ID获取的流程
			try {
				// Takes files that are published, not stopped, flagged EXT5 '1' and tagged with
				// departments in EXT6. data.form is not among the method ids, so forms only enter
				// through getArrt or the formFile branch below.
				String sqltt = "SELECT ID AS FILEID,PLNAME,PLPARENTID,PLMETHODID,PLLEVEL,PLVERSIONID,PLORDERINDEX,EXT3 as POLICYTYPE,EXT6 FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISPUBLISH = 1 AND ISSTOP =0 AND EXT5 = '1' AND EXT6 IS NOT NULL AND PLMETHODID in ('process.epc','control.policy','process.flowchart','engineering.standard','process.scheme')";
				SDK.getLogAPI().consoleInfo("sql>>>>>>>>>>>>>>"+sqltt);
				List<RowMap> maps = DBSql.getMaps(sqltt, new Object[0]);
				SDK.getLogAPI().consoleInfo("maps是多少个>>>>>>>>>>>>"+maps.size());
				List<RowMap> last_maps = new LinkedList<RowMap>();
				// EXT6 holds comma-separated department ids, and a file is kept if any of them
				// occurs as a substring of deptString. Example: EXT6 "d2,d9" with deptString "[d1,
				// d2]" keeps the file, and the break stops at the first match so the file is added
				// once.
				for(RowMap map:maps) {
					String ext6 = map.getString("EXT6");
					if(ext6.contains(",")) {
						String[] split = ext6.split(",");
						for(String departId:split) {
							if(deptString.contains(departId)) {
								last_maps.add(map);
								break;
							}
						}
					}else {
						if(deptString.contains(ext6)) {
							last_maps.add(map);						
						}
					}
				}
				// Files whose model is not cached are dropped. For processes (epc, flowchart), the
				// published forms linked through support_files and R_relevant_flies are added. For
				// policies, the forms linked through support_files and related_files are added.
				// Other types add only themselves.
				for(RowMap rowMap:last_maps) {
					String id = rowMap.getString("FILEID");
					PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
					if(model!=null) {
						try {
							Integer PLLEVEL = model.getLevel();
							String methodId = model.getMethodId();
							fileHandleRowMaps.add(rowMap);
							if("process.epc".equals(methodId)||"process.flowchart".equals(methodId)) {
								getArrt("support_files", model, dempId, PLLEVEL, reFileRowMap, fileHandleRowMaps);
								getArrt("R_relevant_flies", model, dempId, PLLEVEL, reFileRowMap, fileHandleRowMaps);
							}else if("control.policy".equals(methodId)){
								getArrt("support_files", model, dempId, PLLEVEL, reFileRowMap, fileHandleRowMaps);
								getArrt("related_files", model, dempId, PLLEVEL, reFileRowMap, fileHandleRowMaps);
							}
						}catch(Exception e) {
							System.err.println("==有问题的模型===>"+model.getName());
						}						
					}
				}
			}catch (Exception e) {
				// A failure in the query or the loop is only printed; whatever was collected so
				// far is still used below.
				e.printStackTrace();
			}
			// The filtered, form-enriched rows replace the first query's result from here on.
			fileRowMaps = fileHandleRowMaps;
			long end1 = System.currentTimeMillis();
			if(null!=fileRowMaps){
				// With no fileType, every collected row passes through unchanged. With one, only
				// rows of that type are kept; for example, policyFile keeps control.policy rows
				// whose POLICYTYPE is regulation, null or empty.
				if (null != fileType && !fileType.equals("")) {
					fileHandleRowMaps = new ArrayList<RowMap>();
					if(null!=fileRowMaps&&!fileRowMaps.isEmpty()) {
						for(RowMap fileRowMap:fileRowMaps) {
							//流程
							if(fileType.equals("processFile")&&(fileRowMap.getString("PLMETHODID").equals("process.epc")||fileRowMap.getString("PLMETHODID").equals("process.flowchart")))
							{
								fileHandleRowMaps.add(fileRowMap);
							}
							//制度
							if(fileType.equals("policyFile")&&fileRowMap.getString("PLMETHODID").equals("control.policy")&&("regulation".equals(fileRowMap.getString("POLICYTYPE"))||null==fileRowMap.getString("POLICYTYPE")||fileRowMap.getString("POLICYTYPE").equals(""))) {
								// A null or empty POLICYTYPE counts as a regulation, the same rule
								// the personal views use for related files.
								fileHandleRowMaps.add(fileRowMap);
							}
							//操作指导
							if(fileType.equals("guideFile")&&fileRowMap.getString("PLMETHODID").equals("control.policy")&&"I/O_L4".equals(fileRowMap.getString("POLICYTYPE"))) {
								// guideFile requires POLICYTYPE to be exactly I/O_L4.
								fileHandleRowMaps.add(fileRowMap);
							}
							//表单/模板
							if(fileType.equals("formFile")&&fileRowMap.getString("PLMETHODID").equals("data.form")) {
								// For a form, its repository parent is also added as a synthetic
								// row one level up, unless that parent is a framework. For
								// example, a level 4 form under a process adds a level 3 row for
								// the process.
								fileHandleRowMaps.add(fileRowMap);
								String PLPARENTID=fileRowMap.getString("PLPARENTID");
								PALRepositoryModel reFileModel = PALRepositoryCache.getCache().get(PLPARENTID);
								if(null!=reFileModel) {
										String PLMETHODID = reFileModel.getMethodId();
										fileRowMap.getString("PUBDEPT");
										// PLLEVEL is read as an int; rows built by getArrt store
										// an Integer under the same key.
										Integer PLLEVEL = fileRowMap.getInt("PLLEVEL");
										if( !PLMETHODID.equals("process.framework")) {
											reFileMap = new HashMap<String, Object>();
											reFileMap.put("FILEID", reFileModel.getId());
											reFileMap.put("PLNAME", reFileModel.getName());
											reFileMap.put("PLPARENTID", reFileModel.getParentId());
											reFileMap.put("PLMETHODID", PLMETHODID);
											reFileMap.put("PUBDEPT", dempId);
											reFileMap.put("PLLEVEL", PLLEVEL-1);
											reFileMap.put("PLORDERINDEX", reFileModel.getOrderIndex());
											reFileRowMap = new RowMap(reFileMap);
											fileHandleRowMaps.add(reFileRowMap);
										}
								}
							}
							//工程技术标准
							if(fileType.equals("engineeringtandardFile")&&fileRowMap.getString("PLMETHODID").equals("engineering.standard")) {
								fileHandleRowMaps.add(fileRowMap);
							}
							//方案
							if(fileType.equals("processschemeFile")&&fileRowMap.getString("PLMETHODID").equals("process.scheme")) {
								fileHandleRowMaps.add(fileRowMap);
							}
							//全部
							if(fileType.equals("totalFile"))
							{
								// totalFile copies every row, so the same filter chain yields the
								// unchanged list.
								fileHandleRowMaps.add(fileRowMap);
							}
						}
					}
				}
				fileRowMaps = fileHandleRowMaps;
				System.err.println("=======fileRowMaps========="+fileRowMaps);
				List<Map> fileMaps = new ArrayList<Map>();
				List<RowMap> frameRowMaps = new ArrayList<RowMap>();
				HashMap<String, Object> fileMap = new HashMap<String, Object>();
				HashMap<String, Object> frameMap = new HashMap<String, Object>();
				String nodeType=null;
				LinkedHashMap<String, Object> filesCount = new LinkedHashMap<String, Object>();
				Integer processFileNum = 0;//-流程
				Integer policyFileNum = 0;//-制度
				Integer guideFileNum = 0;//-操作指导
				Integer formFileNum = 0;//-表单/模板
				Integer engineeringtandardFileNum = 0;//-工程技术标准
				Integer processschemeFileNum = 0;//-方案
				String path = "";
				PALRepositoryModel model = null;
				String taskId = "";
				//处理节点树
				if(null!=fileRowMaps&&!fileRowMaps.isEmpty()) {
					// Collects the framework ids to show: a file's parent when that parent is a
					// framework, otherwise the parent's parent. Files whose parent is not cached
					// add nothing.
					List<String> frameIDs = new ArrayList<String>();
					for(RowMap fileRowMap : fileRowMaps) {
						String PLPARENTID = fileRowMap.getString("PLPARENTID");
						PALRepositoryModel reFileModel = PALRepositoryCache.getCache().get(PLPARENTID);
						if(null!=reFileModel) {
							String PLMETHODID = reFileModel.getMethodId();
							if(PLMETHODID.equals("process.framework")) {
								frameIDs.add(PLPARENTID);
								continue;
							}else {
								String rePPLPARENTID = reFileModel.getParentId();
								frameIDs.add(rePPLPARENTID);
							}
						}
					}
					// distinct keeps the first occurrence, so each framework is walked only once.
					frameIDs = frameIDs.stream().distinct().collect(Collectors.toList());
					for(String frameID:frameIDs) {
						// The accumulating list is passed in and the returned list replaces it, so
						// frames found for earlier ids are kept.
						frameRowMaps = GetNodesUtil.getParentFrame(frameID, frameRowMaps);
					}
					// Frames shared by several chains are merged by FRAMEID, keeping the first row
					// and sorting the result by id.
					frameRowMaps =frameRowMaps.stream().collect(Collectors.collectingAndThen(
							 Collectors.toCollection(()-> new TreeSet<>(Comparator.comparing(row -> row.getString("FRAMEID")))), ArrayList::new));
					// Frames become tree nodes with their own level and order, alongside the file
					// nodes added next.
					for(RowMap frameRowMap : frameRowMaps) {
						frameMap = new HashMap<String, Object>();
						nodeType = "frame";
						frameMap.put("ID", frameRowMap.getString("FRAMEID"));
						frameMap.put("PARENTID", frameRowMap.getString("FRAMEPARENTID"));
						frameMap.put("name", frameRowMap.getString("FRAMENAME"));
						frameMap.put("ORDERINDEX", frameRowMap.getString("FRAMEORDERINDEX"));
						frameMap.put("TLEVEL", frameRowMap.getString("FRAMELEVEL"));
						frameMap.put("nodeType", nodeType);
						fileMaps.add(frameMap);
					}
					// Each file row gets a fileType key and bumps its counter. A row matching none
					// of the types is still added, but without a fileType.
					for(RowMap fileRowMap : fileRowMaps) {
						fileMap = new HashMap<String, Object>();
						if(fileRowMap.getString("PLMETHODID").equals("process.epc")||fileRowMap.getString("PLMETHODID").equals("process.flowchart") )
						{
							// Classification follows the same rules as the fileType filter above,
							// and the first matching type wins.
							fileMap.put("fileType", "processFile");
							processFileNum++;
						}else if(fileRowMap.getString("PLMETHODID").equals("control.policy")
								&&(fileRowMap.getString("POLICYTYPE").equals("regulation")||null==fileRowMap.getString("POLICYTYPE")||fileRowMap.getString("POLICYTYPE").equals(""))){
							fileMap.put("fileType", "policyFile");
							policyFileNum++;
						}else if(fileRowMap.getString("PLMETHODID").equals("control.policy")
								&&fileRowMap.getString("POLICYTYPE").equals("I/O_L4")){
							fileMap.put("fileType", "guideFile");
							guideFileNum++;
						}else if(fileRowMap.getString("PLMETHODID").equals("data.form"))
						{
							fileMap.put("fileType", "formFile");
							formFileNum++;
						}else if(fileRowMap.getString("PLMETHODID").equals("engineering.standard"))
						{
							fileMap.put("fileType", "engineeringtandardFile");
							engineeringtandardFileNum++;
						}else if(fileRowMap.getString("PLMETHODID").equals("process.scheme"))
						{
							fileMap.put("fileType", "processschemeFile");
							processschemeFileNum++;
						}
						model = PALRepositoryCache.getCache().get(fileRowMap.getString("FILEID"));
						if(null != model){
							taskId =TaskUtil.getLastPublishTaskIdByModelId(model.getId());
						}
						// The open link is built like the personal views' links, from the file id,
						// the session id and the task id.
						path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + fileRowMap.getString("FILEID") + "&sid=" + sid + "&taskId=" + taskId;
						nodeType = "file";
						
						fileMap.put("ID", fileRowMap.getString("FILEID"));
						fileMap.put("PARENTID", fileRowMap.getString("PLPARENTID"));
						fileMap.put("name", fileRowMap.getString("PLNAME"));
						fileMap.put("PLMETHODID", fileRowMap.getString("PLMETHODID"));
						fileMap.put("PUBDATETIME", fileRowMap.getString("PUBDATETIME"));
						fileMap.put("path", path);
						fileMap.put("ORDERINDEX", fileRowMap.getString("PLORDERINDEX"));
						fileMap.put("nodeType", nodeType);
						fileMaps.add(fileMap);
					}
					//所选部门超过450个时，直接统计全部已发布文件的数目
					if(json.size()>450) {
						// Above 450 selected departments, the counts ignore the selection and
						// cover every published file of the six types. In this count, any
						// control.policy whose POLICYTYPE is not I/O_L4 counts as a policy.
						Integer fileTotal = 0;//-总数
						Integer processFile = 0;//-流程
						Integer policyFile = 0;//-制度
						Integer guideFile = 0;//-操作指导
						Integer formFile = 0;//-表单/模板
						Integer engineeringtandardFile = 0;//-工程技术标准
						Integer processschemeFile = 0;//-方案
						HashMap<String, Object> fileMaps1 = new HashMap<String, Object>();
						// This query includes data.form, unlike the listing query, so forms are
						// counted directly here.
						List<RowMap> fileRowMapss = DBSql.getMaps("SELECT ID AS FILEID,EXT6 AS PUBDEPT,PLMETHODID,EXT5 AS FILESTATE,EXT3 AS POLICYTYPE FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISPUBLISH = '1' AND EXT5 = '1' AND PLMETHODID in ('process.epc','process.flowchart','control.policy','data.form','engineering.standard','process.scheme')",new Object[0]);
						if(null!=fileRowMapss&&!fileRowMapss.isEmpty()) {
							for(RowMap fileRowMap : fileRowMapss) {
								if(fileRowMap.getString("PLMETHODID").equals("process.epc")||fileRowMap.getString("PLMETHODID").equals("process.flowchart") ){
									fileTotal++;
									processFile++;
								}
								else if(fileRowMap.getString("PLMETHODID").equals("control.policy")) {
									if("I/O_L4".equals(fileRowMap.getString("POLICYTYPE"))) {
										guideFile++;
									}else {
										policyFile++;
									}
									fileTotal++;
								}else if(fileRowMap.getString("PLMETHODID").equals("data.form")) {
									fileTotal++;
									formFile++;
								}
								else if(fileRowMap.getString("PLMETHODID").equals("engineering.standard"))
								{
									fileTotal++;
									engineeringtandardFile++;
								}else if(fileRowMap.getString("PLMETHODID").equals("process.scheme"))
								{
									fileTotal++;
									processschemeFile++;
								}
							}
						}
						filesCount = new LinkedHashMap<String, Object>();
						filesCount.put("processFileNum", processFile);
						filesCount.put("policyFileNum", policyFile);
						filesCount.put("guideFileNum", guideFile);
						filesCount.put("formFileNum", formFile);
						filesCount.put("processschemeFileNum", processschemeFile);	
						filesCount.put("engineeringtandardFileNum", engineeringtandardFile);				
						ro.put("filesCount", filesCount);
					}else {
						// Otherwise the counters from the classification loop are reported. These
						// counters include the synthetic form rows and form parents.
						filesCount = new LinkedHashMap<String, Object>();
						filesCount.put("processFileNum", processFileNum);
						filesCount.put("policyFileNum", policyFileNum);
						filesCount.put("guideFileNum", guideFileNum);
						filesCount.put("formFileNum", formFileNum);
						filesCount.put("processschemeFileNum", processschemeFileNum);
						filesCount.put("engineeringtandardFileNum", engineeringtandardFileNum);
						ro.put("filesCount", filesCount);
					}		
					// Frames and files are handed to TreeUtil with "0" as the top-level parent id
					// and the labels "process" and "frame".
					List<Map> fileTreeNodes = TreeUtil.buildTree("0", fileMaps, "process", "frame", null, null);
					ro.put("fileMaps", fileTreeNodes);
					return ro.toString();					 
				}else {				
					// No files: zero counts, an empty list and the 暂无文件 message.
					filesCount = new LinkedHashMap<String, Object>();
					filesCount.put("processFileNum", processFileNum);
					filesCount.put("policyFileNum", policyFileNum);
					filesCount.put("guideFileNum", guideFileNum);
					filesCount.put("formFileNum", formFileNum);
					filesCount.put("engineeringtandardFileNum", engineeringtandardFileNum);
					filesCount.put("processschemeFileNum", processschemeFileNum);
					ro.ok("暂无文件");
					ro.put("fileMaps", fileMaps);
					ro.put("filesCount", filesCount);
					return ro.toString();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception is caught above; ro then holds whatever was put into it
		// before the failure.
		System.out.println("ro================="+ro.toString());
		return ro.toString();
	}

	/**
	 * 按文件类型筛选文件
	 */
	public void getind(String dempId, String fileType, List<RowMap> fileRowMaps,
			 ArrayList<RowMap> fileHandleRowMaps, Map<String, Object> reFileMap,
			RowMap reFileRowMap) {
		fileHandleRowMaps = new ArrayList<RowMap>();
		// Each row is tested against every type block. For policies and guides, the kind is
		// decided from the designer definition rather than from a POLICYTYPE column, and the value
		// found is written back into the row.
		if(null!=fileRowMaps&&!fileRowMaps.isEmpty()) {
			for(RowMap fileRowMap:fileRowMaps) {
				//流程
				if(fileType.equals("processFile")&&(fileRowMap.getString("PLMETHODID").equals("process.epc")||fileRowMap.getString("PLMETHODID").equals("process.flowchart")))
				{
					fileHandleRowMaps.add(fileRowMap);
				}
				//制度
				if(fileType.equals("policyFile")&&fileRowMap.getString("PLMETHODID").equals("control.policy")) {
					//判断是否是制度
					JSONObject shape1 = null;
					BaseModel defineModel = null;
					try {
						// Version 0 of the designer definition is parsed, and its elements are
						// searched for one named regulation. Any exception, including a definition
						// without an elements object, skips the row without notice.
						defineModel = CoeDesignerAPIManager.getInstance().getDefinition(fileRowMap.getString("FILEID"), 0);
						if(defineModel!=null) {
							String define = defineModel.getDefinition();
							JSONObject definition = JSONObject.parseObject(define);
							JSONObject elements = definition.getJSONObject("elements");
							for(String key : elements.keySet()) {
							    shape1=elements.getJSONObject(key);
							    if("regulation".equals(shape1.getString("name"))) {
							    	fileRowMap.put("POLICYTYPE", "regulation");
							    	fileHandleRowMaps.add(fileRowMap);
							    }
							}
						}
					}catch(Exception e ) {}					
				}
				//操作指导
				if(fileType.equals("guideFile")&&fileRowMap.getString("PLMETHODID").equals("control.policy")) {
					//判断是否是操作指导
					JSONObject shape1 = null;
					BaseModel defineModel = null;
					try {
						defineModel = CoeDesignerAPIManager.getInstance().getDefinition(fileRowMap.getString("FILEID"), 0);
						if(defineModel!=null) {
							String define = defineModel.getDefinition();
							JSONObject definition = JSONObject.parseObject(define);
							JSONObject elements = definition.getJSONObject("elements");
							for(String key : elements.keySet()) {
							    shape1=elements.getJSONObject(key);
							    if("I/O_L4".equals(shape1.getString("name"))) {
							    	fileRowMap.put("POLICYTYPE","I/O_L4");
							    	fileHandleRowMaps.add(fileRowMap);
							    }
							}
						}
					}catch(Exception e ) {}
				}
				//表单/模板
				if(fileType.equals("formFile")&&fileRowMap.getString("PLMETHODID").equals("data.form")) {
					// Forms are handled as in deptView's formFile branch: the form itself plus a
					// synthetic parent row one level up, unless the parent is a framework.
					fileHandleRowMaps.add(fileRowMap);
					String PLPARENTID=fileRowMap.getString("PLPARENTID");
					PALRepositoryModel reFileModel = PALRepositoryCache.getCache().get(PLPARENTID);
					if(null!=reFileModel) {
							String PLMETHODID = reFileModel.getMethodId();
							fileRowMap.getString("PUBDEPT");
							Integer PLLEVEL = fileRowMap.getInt("PLLEVEL");
							if(!PLMETHODID.equals("process.framework")) {
								reFileMap = new HashMap<String, Object>();
								reFileMap.put("FILEID", reFileModel.getId());
								reFileMap.put("PLNAME", reFileModel.getName());
								reFileMap.put("PLPARENTID", reFileModel.getParentId());
								reFileMap.put("PLMETHODID", PLMETHODID);
								reFileMap.put("PUBDEPT", dempId);
								reFileMap.put("PLLEVEL", PLLEVEL-1);
								reFileMap.put("PLORDERINDEX", reFileModel.getOrderIndex());
								reFileRowMap = new RowMap(reFileMap);
								fileHandleRowMaps.add(reFileRowMap);
							}
					}
				}
				//工程技术标准
				if(fileType.equals("engineeringtandardFile")&&fileRowMap.getString("PLMETHODID").equals("engineering.standard")) {
					//判断是否是操作指导
					JSONObject shape1 = null;
					BaseModel defineModel = null;
					try {
						defineModel = CoeDesignerAPIManager.getInstance().getDefinition(fileRowMap.getString("FILEID"), 0);
						if(defineModel!=null) {
							String define = defineModel.getDefinition();
							JSONObject definition = JSONObject.parseObject(define);
							JSONObject elements = definition.getJSONObject("elements");
							for(String key : elements.keySet()) {
							    shape1=elements.getJSONObject(key);
							    if("I/O_L4".equals(shape1.getString("name"))) {
							    	fileRowMap.put("POLICYTYPE", "I/O_L4");
							    	fileHandleRowMaps.add(fileRowMap);
							    }
							}
						}
					}catch(Exception e ) {}
				}
			}
		}
	}
		 



	/**
	 * Reads the shape relations stored on the model under the given attribute name and turns each
	 * published form among the related files into a synthetic row under the model. PLPARENTID is
	 * the model id, and PLLEVEL is one more than the model's level. Example: a level 3 process
	 * with two published forms appends two level 4 rows. Related files that are not cached, not
	 * forms or not published are skipped.
	 */
	public void getArrt(String name,PALRepositoryModel model,String dempId, Integer PLLEVEL,RowMap reFileRowMap,ArrayList<RowMap> fileHandleRowMaps) {
		List<DesignerShapeRelationModel> support_filesList = DesignerShapeRelationCache.getListByAttrId(model.getId(),"", name);
		 for(DesignerShapeRelationModel support:support_filesList) {
			String supportFileId = support.getRelationFileId();
			PALRepositoryModel reFileModel = PALRepositoryCache.getCache().get(supportFileId);
			if(reFileModel!=null) {
				String PLMETHODID = reFileModel.getMethodId();
				if(PLMETHODID.equals("data.form")) {
					if(reFileModel.isPublish()) {
						HashMap<String, Object> reFileMap = new HashMap<String, Object>();
						reFileMap.put("FILEID", supportFileId);
						reFileMap.put("PLNAME", reFileModel.getName());
						reFileMap.put("PLPARENTID", model.getId());
						reFileMap.put("PLMETHODID", PLMETHODID);
						// PUBDEPT carries the dempId argument; deptView passes an empty string.
						reFileMap.put("PUBDEPT", dempId);
						reFileMap.put("PLLEVEL", PLLEVEL+1);
						reFileMap.put("PLORDERINDEX", reFileModel.getOrderIndex());
						reFileRowMap = new RowMap(reFileMap);
						fileHandleRowMaps.add(reFileRowMap);
					}
				}
			}
		 }
	}

	/**
	 * 递归获取部门下的所有部门名称，拼接起来
	 * @param arr
	 * @param departmentById 部门
	 * @return
	 */
	public String getSubDepartments(ArrayList<String> arr, DepartmentModel departmentById) {
		// Builds the names of all open descendants depth-first, each followed by a comma: A with
		// child A1, then B, gives "A,A1,B,". A closed department returns "". Closed
		// sub-departments are skipped together with their whole subtree.
		String departName = "";
		if(!departmentById.isClosed()) {
		List<DepartmentModel> subDepartments = SDK.getORGAPI().getSubDepartments(departmentById.getId());
		for(DepartmentModel departmentModel:subDepartments) {
			//判断部门是否关闭
			
			if(!departmentModel.isClosed()) {
				String name = departmentModel.getName();
				String id = departmentModel.getId();
				departName =departName + name+",";
				//判断是否有子部门
				if(SDK.getORGAPI().isExistSubDepartment(id)) {
					// The recursion fetches the child's model again by id and appends its
					// descendants right after its own name.
					departName = departName + getSubDepartments(arr, 
							SDK.getORGAPI().
							getDepartmentById(id));
				}
			}

		}
	}
		return departName;
	}
	
	/**
	 * 重新生成手册
	 * @param plId
	 * @param me
	 * @return
	 */
	public String createFile(final String plId,
			final UserContext me) {
		// Regenerates the output report of one repository file and stores the new task id in the
		// output report table, in the N and C publish records that exist for the file, and in the
		// publish list when one of those updates changed rows. When neither record exists, it
		// first creates an N record in a new process instance plus publish and list rows, then
		// regenerates the report again. Only that path sets the returned value.
		String taskIds = "";
        int count = 0;
        PALRepositoryModel model = PALRepositoryCache.getCache().get(plId);
        // The report is created with a fixed workspace id and the admin user. An empty string
        // comes back when the service does not answer ok or the method id has no report type.
        final String taskId = this.createOutputReport(model, "7d3ca852-a0bd-42e6-80b1-3dcea6f55083", "admin", "", plId);
        System.err.println("======手动生成手册id======"+taskId);
        final String sqlr = "UPDATE BO_EU_PAL_OUTPUTREPORT SET TASKID = ?  WHERE PLID = ?";
        // The output report row gets this first task id straight away, whether or not publish
        // records exist.
        DBSql.update(sqlr, new Object[]{taskId, plId});
        final String sql1 = "SELECT ID FROM BO_ACT_COE_PUBLISH_N WHERE PUBLISHFILEID = ?";
        // The N record id is only printed; the same query is repeated for the checks below.
        final String publishNId = DBSql.getString(sql1, new Object[]{plId});
        System.out.println(">>>>>>>>>>>>>>>" + publishNId);
        final String sql2 = "SELECT ID FROM BO_ACT_COE_PUBLISH_C WHERE CHANGEDFILEIDNEW = ?";
        // count ends up as the row count of the last update that ran. With both records present
        // and the C update changing 0 rows, count is 0, so the list is not updated even though the
        // N update changed a row.
        if (UtilString.isNotEmpty(DBSql.getString(sql1, new Object[]{plId}))) {
            count = DBSql.update("UPDATE BO_ACT_COE_PUBLISH_N SET TASKID=? WHERE PUBLISHFILEID =?", new Object[]{taskId, plId});
        }
        if (UtilString.isNotEmpty(DBSql.getString(sql2, new Object[]{plId}))) {
            count = DBSql.update("UPDATE BO_ACT_COE_PUBLISH_C SET TASKID=? WHERE CHANGEDFILEIDNEW =?", new Object[]{taskId, plId});
        }
        if (count != 0) {
            DBSql.update("UPDATE APP_ACT_COE_PAL_PUBLISH_LIST SET TASKID=? WHERE PALREPOSITORYID=?", new Object[]{taskId, plId});
        }
        // Neither an N nor a C record exists for this file, so the publish records are created
        // before a second report run.
        if(UtilString.isEmpty(DBSql.getString(sql1, new Object[]{plId}))&&UtilString.isEmpty(DBSql.getString(sql2, new Object[]{plId}))) {
	        	System.out.println("发布流程无数据==================================================="	);	
	            final BO publishN = new BO();
	            publishN.set("PUBLISTHTYPE", "N");
	            publishN.set("PUBLISHFILENAME", model.getName());
	            publishN.set("PUBLISHFILEID", plId);
	            // A new process instance of a fixed process definition is started as admin, and
	            // the N record is bound to it.
	            final ProcessInstance processInstance = SDK.getProcessAPI().createProcessInstance("obj_a228b4816a7b4f58a862b9612299948c", "admin", "");
	            // The BO is created under the me context, while the process instance was started
	            // as admin.
	            SDK.getBOAPI().create("BO_ACT_COE_PUBLISH_N", publishN, processInstance, me);
	            
	            final String sql = "insert into APP_ACT_COE_PAL_PUBLISH (ID,PROCESSINSTID,PUBLISHN) values ('%s', '%s', '%s')";
	            final String id = UUIDGener.getUUID();
	            // The publish row's PUBLISHN is set to '1'. Its id is read back by process
	            // instance id so that the list row can point at it.
	            DBSql.update(String.format(sql, id, processInstance.getId(), '1'));
	            final RowMap map = DBSql.getMap("select * from APP_ACT_COE_PAL_PUBLISH where PROCESSINSTID = ?", new Object[]{processInstance.getId()});
	            final String app_act_coe_pal_publishsql = "insert into APP_ACT_COE_PAL_PUBLISH_LIST (ID,PID,PALREPOSITORYID) values (?, ?, ?)";
	            final String app_act_coe_pal_publishid = UUIDGener.getUUID();
	            // The list row links the new publish row to the repository file.
	            DBSql.update(app_act_coe_pal_publishsql, new Object[]{app_act_coe_pal_publishid, map.getString("ID"), plId});
	            // A second report is created once the records exist; its task id is the value the
	            // method returns.
	            String repetition_TaskId = this.createOutputReport(model, "7d3ca852-a0bd-42e6-80b1-3dcea6f55083", "admin", "", plId);
	            System.err.println("======手动生成手册id======"+repetition_TaskId);
	            taskIds = repetition_TaskId;
	            String repetition_sqlr = "UPDATE BO_EU_PAL_OUTPUTREPORT SET TASKID = ?  WHERE PLID = ?";
	            final String n_sql = "UPDATE BO_ACT_COE_PUBLISH_N SET TASKID = ?  WHERE PUBLISHFILEID = ?";
	            DBSql.update(repetition_sqlr, new Object[]{repetition_TaskId, plId});
	            DBSql.update(n_sql, new Object[]{repetition_TaskId, plId});
	            final String repetition_sql1 = "SELECT ID FROM BO_ACT_COE_PUBLISH_N WHERE PUBLISHFILEID = ?";
	            final BO bo_act_coe_publish_n = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N", true).addQuery("PUBLISHFILEID = ", plId).detail();
	            System.out.println("bo_act_coe_publish_nL>>>>>>>>>>>>>>>>>>" + bo_act_coe_publish_n);
	            
	    		final String repetition_sql2 = "SELECT ID FROM BO_ACT_COE_PUBLISH_C WHERE CHANGEDFILEIDNEW = ?";
	            // The N record now exists, so this update runs and sets count, which then triggers
	            // the list update below.
	            if (UtilString.isNotEmpty(DBSql.getString(repetition_sql1, new Object[]{plId}))) {
	                count = DBSql.update("UPDATE BO_ACT_COE_PUBLISH_N SET TASKID=? WHERE PUBLISHFILEID =?", new Object[]{repetition_TaskId, plId});
	            }
	            if (UtilString.isNotEmpty(DBSql.getString(repetition_sql2, new Object[]{plId}))) {
	                count = DBSql.update("UPDATE BO_ACT_COE_PUBLISH_C SET TASKID=? WHERE CHANGEDFILEIDNEW =?", new Object[]{repetition_TaskId, plId});
	            }
	            if (count != 0) {
	                DBSql.update("UPDATE APP_ACT_COE_PAL_PUBLISH_LIST SET TASKID=? WHERE PALREPOSITORYID=?", new Object[]{repetition_TaskId, plId});
	            }
        }
        
        System.err.println("重新生成手册成功=====》"+count);
        // Returns the second report's task id, or "" when the publish records already existed.
        return taskIds;
	}

	/**
	 * Chooses the report service by method id. Any process.* except process.scheme uses
	 * createOutputReportPr, data.form uses createOutputReportBd, and control.policy,
	 * engineering.standard and process.scheme use createOutputReportZd. Any other method id
	 * returns "". Each reply is JSON, and only result "ok" yields data.taskId.
	 */
	private String createOutputReport(final PALRepositoryModel model, final String wsId, final String userId, final String teamId, final String uuid) {
	    String taskId = "";
	    if (model.getMethodId().contains("process.") && !"process.scheme".equals(model.getMethodId())) {
	        taskId = PALRepositoryQueryAPIManager.getInstance().createOutputReportPr(wsId, userId, teamId, uuid);
	        // The raw reply string is parsed in place. On any result other than ok, the task id
	        // becomes empty rather than keeping the reply text.
	        final JSONObject object = JSONObject.parseObject(taskId);
	        if ("ok".equals(object.getString("result"))) {
	            taskId = object.getJSONObject("data").getString("taskId");
	        } else {
	            taskId = "";
	        }
	    }
	    else if ("data.form".equals(model.getMethodId())) {
	        taskId = PALRepositoryQueryAPIManager.getInstance().createOutputReportBd(wsId, userId, teamId, uuid);
	        final JSONObject object = JSONObject.parseObject(taskId);
	        if ("ok".equals(object.getString("result"))) {
	            taskId = object.getJSONObject("data").getString("taskId");
	        } else {
	            taskId = "";
	        }
	    }
	    else if ("control.policy".equals(model.getMethodId()) || "engineering.standard".equals(model.getMethodId()) || "process.scheme".equals(model.getMethodId())) {
	        taskId = PALRepositoryQueryAPIManager.getInstance().createOutputReportZd(wsId, userId, teamId, uuid);
	        final JSONObject object = JSONObject.parseObject(taskId);
	        if ("ok".equals(object.getString("result"))) {
	            taskId = object.getJSONObject("data").getString("taskId");
	        } else {
	            taskId = "";
	        }
	    }
	    // Returns "" for a method id that matches no branch, so callers always get a string, never
	    // null, from this method.
	    return taskId;
	}	
}

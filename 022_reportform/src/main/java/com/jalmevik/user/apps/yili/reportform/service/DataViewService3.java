/*
 * Builds JSON responses for a report page: the signed-in person's details, a position picker tree,
 * a position-based graph of processes with their related files and task nodes, a department picker
 * with file-type choices, and a department-based tree of published files with per-type counts.
 * Each query method takes the caller's UserContext and RequestParams, reads rows through DBSql and
 * repository models through PALRepositoryCache, and returns a ResponseObject as a string. Trees
 * for the pickers and the department view are assembled by TreeUtil.buildTree from flat maps
 * holding ID, PARENTID, name, ORDERINDEX, TLEVEL and nodeType. personalView and deptView take the
 * session id for every link from the context given to the constructor. deptView calls getArrt to
 * append forms linked to a matched file.
 */
package com.jalmevik.user.apps.yili.reportform.service;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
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
 * Built from a UserContext like any ActionWeb; the same context is also kept in _uc for the view
 * methods below.
 */
public class DataViewService3 extends ActionWeb {

	/**
	 * Context handed to the constructor; personalView and deptView read the session id, and
	 * deptView the default department, from here rather than from their uc argument.
	 */
	UserContext _uc;

	public DataViewService3(UserContext uc) { 
		super(uc);
		this._uc = uc;
	}

	// 人员查询参数
	public String queryTermsPerson(UserContext uc, RequestParams params) {
		// Reads only uc and answers with "personInfos", four title/text pairs in fixed order:
		// account UID, user name, department name and position name.
		ResponseObject ro = ResponseObject.newOkResponse();
		ArrayList<Map> currentLoginMaps = new ArrayList<Map>();
		LinkedHashMap<String, Object> currentLoginMap = new LinkedHashMap<String, Object>();

		// Each pair gets a fresh map; putting one map into the list four times would make every
		// entry the same object, showing only the last pair.
		currentLoginMap = new LinkedHashMap<String, Object>();
		currentLoginMap.put("title", "账号");
		currentLoginMap.put("text", uc.getUserModel().getUID());
		currentLoginMaps.add(currentLoginMap);
		currentLoginMap = new LinkedHashMap<String, Object>();
		currentLoginMap.put("title", "姓名");
		currentLoginMap.put("text", uc.getUserModel().getUserName());
		currentLoginMaps.add(currentLoginMap);
		currentLoginMap = new LinkedHashMap<String, Object>();
		currentLoginMap.put("title", "部门");
		currentLoginMap.put("text", uc.getDepartmentModel().getName());
		currentLoginMaps.add(currentLoginMap);
		currentLoginMap = new LinkedHashMap<String, Object>();
		currentLoginMap.put("title", "岗位");
		currentLoginMap.put("text", uc.getUserModel().getPositionName());
		currentLoginMaps.add(currentLoginMap);
		
		ro.put("personInfos", currentLoginMaps);

		return ro.toString();
	}

	// 岗位查询参数
	public String queryTermsPosition(UserContext uc, RequestParams params) {
		// Answers with "positionTree": the caller's own department with the distinct positions
		// held by users in it hung beneath it.
		ResponseObject ro = ResponseObject.newOkResponse();
		// 岗位下拉选择树查询
		Object[] sqlParams = new Object[0];
		// The caller's department id is the only SQL parameter, used by both queries below.
		String departmentById = uc.getDepartmentModel().getId();
		sqlParams = new Object[] { departmentById };
		// One row per user who has a position in the department, so the same POSITION_NO can
		// appear many times.
		List<RowMap> positionRowMapsOrg = DBSql.getMaps(
				"SELECT ID, POSITION_NO, POSITION_NAME, DEPARTMENTID, ORDERINDEX FROM ORGUSER WHERE POSITION_NO IS NOT NULL AND DEPARTMENTID=?",
				sqlParams);
		// Collapses rows with equal POSITION_NO, keeping the first seen, and sorts them by
		// POSITION_NO as text; for example rows P02, P01, P02 give P01, P02. The SQL's POSITION_NO
		// IS NOT NULL matters here, since Comparator.comparing on a null key would throw.
		List<RowMap> positionRowMaps = positionRowMapsOrg.stream()
				.collect(Collectors.collectingAndThen(
						Collectors.toCollection(
								() -> new TreeSet<>(Comparator.comparing(row -> row.getString("POSITION_NO")))),
						ArrayList::new));

		// Looks up the department row by the same id; if none is found the loop below is skipped
		// and the tree is empty.
		List<RowMap> deptMaps = DBSql.getMaps(
				"SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX FROM ORGDEPARTMENT WHERE ID=?",
				sqlParams);
		String nodeType = null;
		ArrayList<Map> deptNodes = new ArrayList<>();
		if (null != deptMaps && !deptMaps.isEmpty()) {
			for (RowMap deptMap : deptMaps) {
				if (null != positionRowMaps && !positionRowMaps.isEmpty()) {
					for (RowMap positionRowMap : positionRowMaps) {
						// A position node's ID is the position number and its parent is the user's
						// DEPARTMENTID, which links it under the department node added after it.
						String ID = positionRowMap.getString("POSITION_NO");
						String PARENTID = positionRowMap.getString("DEPARTMENTID");
						String name = positionRowMap.getString("POSITION_NAME");
						String ORDERINDEX = positionRowMap.getString("ORDERINDEX");
						// Positions sit one level below their department; a LAYER of "3" gives
						// TLEVEL "4". A LAYER that is not a whole number makes Integer.valueOf
						// throw.
						String TLEVEL = String.valueOf(Integer.valueOf(deptMap.getString("LAYER")) + 1);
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
				// The department node itself keeps its real parent id and LAYER, and is added
				// after its position nodes.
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
		// Builds the tree from parent id "0", naming "dept" and "position" as the node types in
		// play.
		List<Map> deptTreeNodes = TreeUtil.buildTree("0", deptNodes, null, "dept", null, nodeType);
		ro.put("positionTree", deptTreeNodes);

		return ro.toString();
	}

	// 岗位视角
	public String personalView(UserContext uc, RequestParams params) {
		// Two branches share one output shape: with positions given as position[0], position[1],
		// ... the graph covers those positions; with none it covers the position of the user named
		// by the uid parameter. Either way the answer holds rootId, nodes and links for a graph,
		// plus totalNode, typeA and typeB node lists with their counts.
		ResponseObject ro = ResponseObject.newOkResponse();

		String positionKeys = null;
		String positionVals = null;
		ArrayList<String> positionIDs = new ArrayList<>();
		// Reads position[0], position[1], ... and stops at the first missing or empty value; with
		// position[0]=A, position[1]=B and no position[2] the list is [A, B], and a gap at
		// position[1] hides any later index.
		Integer i = -1;
		while (true) {
			positionKeys = "position[" + ++i + "]";
			positionVals = params.get(positionKeys);
			if (null != positionVals && !positionVals.equals("")) {
				positionIDs.add(positionVals);
			} else {
				break;
			}
		}
		// 获取用户账号
		String uid = params.get("uid");
		// Embedded in every link path built below.
		String sid = _uc.getSessionId();
		ArrayList<Map> UoPProcessMaps = new ArrayList<>();
		Map<String, Object> UoPProcessMap = new HashMap<String, Object>();
		ArrayList<Map> nodeMaps = new ArrayList<>();
		ArrayList<Map> nodeAMaps = new ArrayList<>();
		ArrayList<Map> nodeBMaps = new ArrayList<>();
		Map<String, Object> nodeMap = new HashMap<String, Object>();
		Map<String, Object> nodeTempMap = new HashMap<String, Object>();
		ArrayList<Map> reRegulationMaps = new ArrayList<>();
		ArrayList<Map> reFormMaps = new ArrayList<>();
		ArrayList<Map> reIO_L4Maps = new ArrayList<>();
		ArrayList<Map> reYSMaps = new ArrayList<>();
		ArrayList<Map> tempMaps = new ArrayList<>();
		LinkedList<Map> linksMaps = new LinkedList<Map>();
		Map<String, Object> linksMap = new HashMap<String, Object>();
		String path = "";
		PALRepositoryModel model = null;
		String taskId = "";
		String fileType = "";
		Integer totalNum = 0;
		Integer aNum = 0;
		Integer bNum = 0;

		// 获取实施中的全部流程
		Object[] sqlParams = new Object[0];
		// All processes of method process.epc with FILESTATE 1, ordered by level then order index;
		// this order sets the order of totalNode, while the process nodes are later re-sorted by
		// id.
		List<RowMap> fileRowMaps = DBSql.getMaps(
				"SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,RELEVANTFILE,SUPPORTFILE,PROCESSKPI FROM BO_EU_PAL_FILE1 WHERE PLMETHODID='process.epc' AND FILESTATE='1' ORDER BY PLLEVEL ASC, PLORDERINDEX ASC",
				new Object[0]);
		if (null != positionIDs && !positionIDs.isEmpty()) {
			UoPProcessMaps = new ArrayList<>();
			nodeMaps = new ArrayList<>();
			linksMaps = new LinkedList<>();
			UoPProcessMap = new HashMap<String, Object>();
			// A fresh id from the rule API's uuid script each call, so rootId differs between
			// requests.
			String rootuuId = SDK.getRuleAPI().executeAtScript("@uuid()");
			UoPProcessMap.put("id", rootuuId);
			UoPProcessMap.put("text", "岗位流程");
			UoPProcessMap.put("fileType", "UoPProcess");
			// The root is added first, so the list already holds one node before any match.
			UoPProcessMaps.add(UoPProcessMap);

			// 获取节点
			List<RowMap> nodeRowMaps = DBSql.getMaps(
					"SELECT NODEID,NODENAME,NODETYPE,PLID,PLNAME,ACTIVITYNUMBER,ACTIVITYDESC,ROLE,ROLENAME,POST,POSTNAME FROM BO_EU_PAL_FILENODE5", new Object[0]);

			// Turns each position number into a position name through ORGUSER; a number with no
			// row adds no name and is skipped without notice.
			ArrayList<String> positionNameList = new ArrayList<>();
			for (String positionID : positionIDs) {
				sqlParams = new Object[] { positionID };
				RowMap POSITIONMap = DBSql.getMap("SELECT POSITION_NAME FROM ORGUSER WHERE POSITION_NO=?", sqlParams);
				String POSITION_NAME = null;
				if (null != POSITIONMap && !POSITIONMap.isEmpty()) {
					POSITION_NAME = POSITIONMap.getString("POSITION_NAME");
					positionNameList.add(POSITION_NAME);
				}
			}
			// Walks processes × nodes × position names; a node matches when its PLID equals the
			// process FILEID and its POST text contains the position name.
			if (null != fileRowMaps && !fileRowMaps.isEmpty()) {
				for (RowMap fileRowMap : fileRowMaps) {
					String FILEID = fileRowMap.getString("FILEID");
					if (null != nodeRowMaps && !nodeRowMaps.isEmpty()) {
						for (RowMap nodeRowMap : nodeRowMaps) {
							// 节点所属流程ID
							String PLID = nodeRowMap.getString("PLID");
							if (FILEID.equals(PLID)) {
								for (String positionName : positionNameList) {
									// Substring test: a POST of "Buyer,Clerk" matches both "Buyer"
									// and "Clerk", so a node matching two selected names is added
									// to nodeMaps twice and counted twice in totalNodeNum.
									if (null != nodeRowMap.getString("POST") && nodeRowMap.getString("POST").contains(positionName)) {
										nodeMap = new HashMap<String, Object>();
										// Cleared so a model that is neither published nor
										// stopped, or not in the cache, gives a link with an empty
										// taskId.
										taskId = "";
										model = PALRepositoryCache.getCache()
												.get(nodeRowMap.getString("PLID"));
										if (null != model) {
											if (model.isPublish() || model.isStop()) {
												// Only published or stopped models have a last
												// publish task to link to.
												taskId = TaskUtil.getLastPublishTaskIdByModelId(model.getId());
											}
										}
										path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="
												+ nodeRowMap.getString("PLID") + "&sid=" + sid + "&taskId=" + taskId;
										nodeMap.put("NODENAME", nodeRowMap.getString("NODENAME"));
										nodeMap.put("PLNAME", nodeRowMap.getString("PLNAME"));
										nodeMap.put("NODETYPE", nodeRowMap.getString("NODETYPE"));
										nodeMap.put("path", path);
										nodeMap.put("ACTIVITYNUMBER", nodeRowMap.getString("ACTIVITYNUMBER"));
										nodeMap.put("ACTIVITYDESC", nodeRowMap.getString("ACTIVITYDESC"));
										// ROLENAME and POSTNAME are filled from the ROLE and POST
										// columns.
										nodeMap.put("ROLENAME", nodeRowMap.getString("ROLE"));
										nodeMap.put("POSTNAME", nodeRowMap.getString("POST"));
										nodeMaps.add(nodeMap);
										// 生成第一层的实体节点
										UoPProcessMap = new HashMap<String, Object>();
										fileType = "process";
										// PLID equals FILEID here, so this finds the same model as
										// above and yields the same taskId.
										model = PALRepositoryCache.getCache()
												.get(fileRowMap.getString("FILEID"));
										if (null != model) {
											if (model.isPublish() || model.isStop()) {
												taskId = TaskUtil.getLastPublishTaskIdByModelId(model.getId());
											}
										}
										path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="
												+ fileRowMap.getString("FILEID") + "&sid=" + sid + "&taskId=" + taskId;
										UoPProcessMap.put("id", fileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", fileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("RELEVANTFILE", fileRowMap.getString("RELEVANTFILE"));
										UoPProcessMap.put("SUPPORTFILE", fileRowMap.getString("SUPPORTFILE"));
										UoPProcessMap.put("PROCESSKPI", fileRowMap.getString("PROCESSKPI"));
										UoPProcessMap.put("fileType", fileType);
										// Every process hangs directly under the root.
										UoPProcessMap.put("PARENTID", rootuuId);
										UoPProcessMaps.add(UoPProcessMap);
									}
								}
							}
						}
					}
				}
			}
			// 根据 ID 去重
			UoPProcessMaps = UoPProcessMaps.stream().collect(Collectors.collectingAndThen(
					Collectors.toCollection(
							() -> new TreeSet<>(Comparator.comparing(map -> String.valueOf(map.get("id"))))),
					ArrayList::new));
			// Child nodes are gathered here and appended only after the loop, since adding to
			// UoPProcessMaps while iterating it would throw ConcurrentModificationException.
			tempMaps = new ArrayList<>();
			for (Map uoPProcessMap : UoPProcessMaps) {
				// 相关平台文件
				reRegulationMaps = new ArrayList<>();
				reFormMaps = new ArrayList<>();
				reIO_L4Maps = new ArrayList<>();
				reYSMaps = new ArrayList<>();
				// 文件ID
				String FILEID = String.valueOf(uoPProcessMap.get("id"));
				fileType = String.valueOf(uoPProcessMap.get("fileType"));
				// Only process entries are expanded; the root has fileType UoPProcess and is
				// passed over.
				if (fileType.equals("process")) {
					// 重要支撑文件
					String RELEVANTFILE = String.valueOf(uoPProcessMap.get("RELEVANTFILE"));
					// 支持参考文件
					String SUPPORTFILE = String.valueOf(uoPProcessMap.get("SUPPORTFILE"));
					// 关联的流程KPI
					String PROCESSKPI = String.valueOf(uoPProcessMap.get("PROCESSKPI"));
					if (null != RELEVANTFILE && !RELEVANTFILE.equals("")) {
						// Related ids are space separated; "a b" gives "a" and "b", and each is
						// looked up on its own.
						String[] reFileIDs = RELEVANTFILE.split(" ");
						for (String reFileID : reFileIDs) {
							// 查询此重要支撑文件
							sqlParams = new Object[] { reFileID };
							RowMap refileRowMap = DBSql.getMap(
									"SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",
									sqlParams);
							if (null != refileRowMap && !refileRowMap.isEmpty()) {
								// Policy files with POLICYTYPE regulation, null or empty count as
								// regulations, data.form files as forms, policy files with I/O_L4
								// as operation guides, and anything else is dropped. This branch
								// must stay first: it takes null POLICYTYPE values before the
								// third test calls equals on them.
								if (refileRowMap.getString("PLMETHODID").equals("control.policy")
										&& ("regulation".equals(refileRowMap.getString("POLICYTYPE"))
												|| null == refileRowMap.getString("POLICYTYPE")
												|| refileRowMap.getString("POLICYTYPE").equals(""))) {
									UoPProcessMap = new HashMap<String, Object>();
									fileType = "reRegulationFile";
									taskId = "";
									model = PALRepositoryCache.getCache().get(reFileID);
									if (null != model) {
										if (model.isPublish() || model.isStop()) {
											taskId = TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
									}
									path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="
											+ reFileID + "&sid=" + sid + "&taskId=" + taskId;
									// Prefixing the process id keeps the same related file under
									// two processes as two distinct nodes; the PARENTID points at
									// the regulation group header added after this loop.
									UoPProcessMap.put("id", FILEID + refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									UoPProcessMap.put("PARENTID", FILEID + "reRegulation");
									reRegulationMaps.add(UoPProcessMap);
								} else if (refileRowMap.getString("PLMETHODID").equals("data.form")) {
									UoPProcessMap = new HashMap<String, Object>();
									fileType = "reFormFile";
									taskId = "";
									model = PALRepositoryCache.getCache().get(reFileID);
									if (model != null) {
										if (model.isPublish() || model.isStop()) {
											taskId = TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
									}
									path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="
											+ reFileID + "&sid=" + sid + "&taskId=" + taskId;
									UoPProcessMap.put("id", FILEID + refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									// Forms hang under this process's form group header.
									UoPProcessMap.put("PARENTID", FILEID + "reForm");
									reFormMaps.add(UoPProcessMap);
								} else if (refileRowMap.getString("PLMETHODID").equals("control.policy")
										&& refileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
									UoPProcessMap = new HashMap<String, Object>();
									fileType = "reI/O_L4File";
									taskId = "";
									model = PALRepositoryCache.getCache().get(reFileID);
									if (null != model) {
										if (model.isPublish() || model.isStop()) {
											taskId = TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
									}
									path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="
											+ reFileID + "&sid=" + sid + "&taskId=" + taskId;
									UoPProcessMap.put("id", FILEID + refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									// Operation guides hang under this process's I/O_L4 group
									// header.
									UoPProcessMap.put("PARENTID", FILEID + "reI/O_L4");
									reIO_L4Maps.add(UoPProcessMap);
								}
							}
						}
					}
					// Support files are classified exactly like relevant files and land in the
					// same group lists, so a file named in both fields yields two entries with the
					// same id.
					if (null != SUPPORTFILE && !SUPPORTFILE.equals("")) {
						String[] reFileIDs = SUPPORTFILE.split(" ");
						for (String reFileID : reFileIDs) {
							// 查询此支持参考文件
							sqlParams = new Object[] { reFileID };
							RowMap refileRowMap = DBSql.getMap(
									"SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",
									sqlParams);
							if (null != refileRowMap && !refileRowMap.isEmpty()) {
								if (refileRowMap.getString("PLMETHODID").equals("control.policy")
										&& ("regulation".equals(refileRowMap.getString("POLICYTYPE"))
												|| null == refileRowMap.getString("POLICYTYPE")
												|| refileRowMap.getString("POLICYTYPE").equals(""))) {
									UoPProcessMap = new HashMap<String, Object>();
									fileType = "reRegulationFile";
									taskId = "";
									model = PALRepositoryCache.getCache().get(reFileID);
									if (null != model) {
										if (model.isPublish() || model.isStop()) {
											taskId = TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
									}
									path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="
											+ reFileID + "&sid=" + sid + "&taskId=" + taskId;
									UoPProcessMap.put("id", FILEID + refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									UoPProcessMap.put("PARENTID", FILEID + "reRegulation");
									reRegulationMaps.add(UoPProcessMap);
								} else if (refileRowMap.getString("PLMETHODID").equals("data.form")) {
									UoPProcessMap = new HashMap<String, Object>();
									fileType = "reFormFile";
									taskId = "";
									model = PALRepositoryCache.getCache().get(reFileID);
									if (null != model) {
										// 获取最后一次发布的taskId
										if (model.isPublish() || model.isStop()) {
											taskId = TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
									}
									path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="
											+ reFileID + "&sid=" + sid + "&taskId=" + taskId;
									UoPProcessMap.put("id", FILEID + refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									UoPProcessMap.put("PARENTID", FILEID + "reForm");
									reFormMaps.add(UoPProcessMap);
								} else if (refileRowMap.getString("PLMETHODID").equals("control.policy")
										&& refileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
									UoPProcessMap = new HashMap<String, Object>();
									fileType = "reI/O_L4File";
									taskId = "";
									model = PALRepositoryCache.getCache().get(reFileID);
									if (null != model) {
										if (model.isPublish() || model.isStop()) {
											taskId = TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
									}
									path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="
											+ reFileID + "&sid=" + sid + "&taskId=" + taskId;
									UoPProcessMap.put("id", FILEID + refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									UoPProcessMap.put("PARENTID", FILEID + "reI/O_L4");
									reIO_L4Maps.add(UoPProcessMap);
								}
							}
						}
					}
					// Any KPI id with a file row is taken, whatever its method, and hangs under
					// the "reProcessKPI" header.
					if (null != PROCESSKPI && !PROCESSKPI.equals("")) {
						String[] PROCESSKPIIDS = PROCESSKPI.split(" ");
						for (String PROCESSKPIID : PROCESSKPIIDS) {
							// 查询此流程KPI文件
							sqlParams = new Object[] { PROCESSKPIID };
							RowMap refileRowMap = DBSql.getMap(
									"SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",
									sqlParams);
							if (null != refileRowMap && !refileRowMap.isEmpty()) {
								UoPProcessMap = new HashMap<String, Object>();
								fileType = "processKPIFile";
								taskId = "";
								// The model is looked up by the KPI id itself, as the other
								// branches do with their related id.
								model = PALRepositoryCache.getCache().get(PROCESSKPIID);
								if (null != model) {
									if (model.isPublish() || model.isStop()) {
										taskId = TaskUtil.getLastPublishTaskIdByModelId(model.getId());
									}
								}
								path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="
										+ PROCESSKPIID + "&sid=" + sid + "&taskId=" + taskId;
								UoPProcessMap.put("id", FILEID + refileRowMap.getString("FILEID"));
								UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
								UoPProcessMap.put("path", path);
								UoPProcessMap.put("fileType", fileType);
								UoPProcessMap.put("PARENTID", FILEID + "reProcessKPI");
								reYSMaps.add(UoPProcessMap);
							}
						}
					}
					// A group header is added only when the group has children; its id, process id
					// plus "reRegulation", is exactly the PARENTID given to those children.
					if (null != reRegulationMaps && !reRegulationMaps.isEmpty()) {
						UoPProcessMap = new HashMap<String, Object>();
						UoPProcessMap.put("id", FILEID + "reRegulation");
						UoPProcessMap.put("text", "相关制度");
						UoPProcessMap.put("fileType", "reRegulation");
						UoPProcessMap.put("PARENTID", FILEID);
						reRegulationMaps.add(UoPProcessMap);
					}
					if (null != reFormMaps && !reFormMaps.isEmpty()) {
						UoPProcessMap = new HashMap<String, Object>();
						UoPProcessMap.put("id", FILEID + "reForm");
						UoPProcessMap.put("text", "相关表单");
						UoPProcessMap.put("fileType", "reForm");
						UoPProcessMap.put("PARENTID", FILEID);
						reFormMaps.add(UoPProcessMap);
					}
					if (null != reIO_L4Maps && !reIO_L4Maps.isEmpty()) {
						UoPProcessMap = new HashMap<String, Object>();
						UoPProcessMap.put("id", FILEID + "reI/O_L4");
						UoPProcessMap.put("text", "相关操作指导");
						UoPProcessMap.put("fileType", "reI/O_L4");
						UoPProcessMap.put("PARENTID", FILEID);
						reIO_L4Maps.add(UoPProcessMap);
					}
					// KPIs sit two levels down: for process F1 the chain is F1, then F1reYS, then
					// F1reProcessKPI, then the KPI node F1 followed by its id.
					if (null != reYSMaps && !reYSMaps.isEmpty()) {
						UoPProcessMap = new HashMap<String, Object>();
						UoPProcessMap.put("id", FILEID + "reYS");
						UoPProcessMap.put("text", "相关要素");
						UoPProcessMap.put("fileType", "reYS");
						UoPProcessMap.put("PARENTID", FILEID);
						reYSMaps.add(UoPProcessMap);
						UoPProcessMap = new HashMap<String, Object>();
						UoPProcessMap.put("id", FILEID + "reProcessKPI");
						UoPProcessMap.put("text", "绩效");
						UoPProcessMap.put("fileType", "reProcessKPI");
						UoPProcessMap.put("PARENTID", FILEID + "reYS");
						reYSMaps.add(UoPProcessMap);
					}
					// Groups are appended in the order regulations, forms, guides, then KPI
					// elements.
					tempMaps.addAll(reRegulationMaps);
					tempMaps.addAll(reFormMaps);
					tempMaps.addAll(reIO_L4Maps);
					tempMaps.addAll(reYSMaps);
				}
			}
			UoPProcessMaps.addAll(tempMaps);
			// The root is always in the list here, so more than one entry means at least one
			// matched process.
			if (UoPProcessMaps.size() > 1) {
				// Only the root carries fileType UoPProcess, so rootId ends up as the uuid created
				// above.
				for (Map uoPProcessMap : UoPProcessMaps) {
					if (String.valueOf(uoPProcessMap.get("fileType")).equals("UoPProcess")) {
						ro.put("rootId", String.valueOf(uoPProcessMap.get("id")));
					}
				}
				ro.put("nodes", UoPProcessMaps);
				// Derives edges by comparing every node's id with every node's PARENTID; process
				// F1 under root R gives {from: R, to: F1}, and this takes time growing with the
				// square of the node count.
				for (Map uoPProcessMap : UoPProcessMaps) {
					String id = String.valueOf(uoPProcessMap.get("id"));
					for (Map pProcessMap : UoPProcessMaps) {
						String PARENTID = String.valueOf(pProcessMap.get("PARENTID"));
						if (id.equals(PARENTID)) {
							String childID = String.valueOf(pProcessMap.get("id"));
							linksMap = new LinkedHashMap<String, Object>();
							linksMap.put("from", id);
							linksMap.put("to", childID);
							linksMaps.add(linksMap);
						}
					}
				}
				ro.put("links", linksMaps);
			} else {
				// With no matched process the graph is returned empty along with an info message
				// that the queried position has no processes to carry out.
				ro.put("rootId", "");
				UoPProcessMaps = new ArrayList<>();
				ro.put("nodes", UoPProcessMaps);
				linksMaps = new LinkedList<Map>();
				ro.put("links", linksMaps);
				ro.info("您所查询的岗位暂无需执行的流程");
			}
			// Splits matched nodes by NODETYPE: method_approval_node and method_service_node go to
			// type A, method_approval_node3 and method_service_node4 to type B, and other types
			// appear only in the total. With types approval_node, service_node4 and another, the
			// counts are 3, 1 and 1.
			nodeAMaps = new ArrayList<>();
			nodeBMaps = new ArrayList<>();
			if (null != nodeMaps && !nodeMaps.isEmpty()) {
				for (Map nodeReturnMap : nodeMaps) {
					nodeTempMap = new HashMap<String, Object>();
					String NODETYPE = String.valueOf(nodeReturnMap.get("NODETYPE"));
					if (NODETYPE.equals("method_approval_node") || NODETYPE.equals("method_service_node")) {
						// In this branch typeA and typeB hold the same map objects as totalNode.
						nodeTempMap = nodeReturnMap;
						nodeAMaps.add(nodeTempMap);
					} else if (NODETYPE.equals("method_approval_node3") || NODETYPE.equals("method_service_node4")) {
						nodeTempMap = nodeReturnMap;
						nodeBMaps.add(nodeTempMap);
					}
				}
			}
			// Counts are list sizes, so a node added twice by the position loop counts twice.
			totalNum = nodeMaps.size();
			aNum = nodeAMaps.size();
			bNum = nodeBMaps.size();
			ro.put("totalNodeNum", totalNum);
			ro.put("totalNode", nodeMaps);
			ro.put("typeANum", aNum);
			ro.put("typeA", nodeAMaps);
			ro.put("typeBNum", bNum);
			ro.put("typeB", nodeBMaps);
		} else {
			UoPProcessMaps = new ArrayList<>();
			nodeMaps = new ArrayList<>();
			linksMaps = new LinkedList<>();
			UoPProcessMap = new HashMap<String, Object>();
			// Same root as above but labeled as the user's own processes.
			String rootuuId = SDK.getRuleAPI().executeAtScript("@uuid()");
			UoPProcessMap.put("id", rootuuId);
			UoPProcessMap.put("text", "我的流程");
			UoPProcessMap.put("fileType", "UoPProcess");
			UoPProcessMaps.add(UoPProcessMap);

			// 获取节点
			List<RowMap> nodeRowMaps = DBSql.getMaps(
					"SELECT NODEID,NODENAME,NODETYPE,PLID,PLNAME,ACTIVITYNUMBER,ACTIVITYDESC,ROLE,ROLENAME,POST,POSTNAME FROM BO_EU_PAL_FILENODE5", new Object[0]);
			// 获取该用户的岗位编号
			String positionID = UserContext.fromUID(uid).getUserModel().getPositionNo();
			String POSITION_NAME = null;
			// With no position number an info message says the user has no position set, only the
			// root remains, and the size check below also takes the empty path.
			if (null != positionID && !positionID.equals("")) {
				sqlParams = new Object[] { positionID };
				RowMap POSITIONMap = DBSql.getMap("SELECT POSITION_NAME FROM ORGUSER WHERE POSITION_NO=?", sqlParams);
				// A position number with no ORGUSER row matches nothing and leaves the graph
				// empty.
				if (null != POSITIONMap && !POSITIONMap.isEmpty()) {
					POSITION_NAME = POSITIONMap.getString("POSITION_NAME");
					if (null != fileRowMaps && !fileRowMaps.isEmpty()) {
						for (RowMap fileRowMap : fileRowMaps) {
							String FILEID = fileRowMap.getString("FILEID");
							for (RowMap nodeRowMap : nodeRowMaps) {
								// 节点所属流程ID
								String PLID = nodeRowMap.getString("PLID");
								// Same match rule as the position branch, against a single
								// position name, so each node is added at most once per process.
								if (FILEID.equals(PLID) && null != nodeRowMap.getString("POST") && nodeRowMap.getString("POST").contains(POSITION_NAME)) {
									nodeMap = new HashMap<String, Object>();
									taskId = "";
									model = PALRepositoryCache.getCache()
											.get(nodeRowMap.getString("PLID"));
									if (null != model) {
										if (model.isPublish() || model.isStop()) {
											taskId = TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
									}
									path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="
											+ nodeRowMap.getString("PLID") + "&sid=" + sid + "&taskId=" + taskId;
									nodeMap.put("NODENAME", nodeRowMap.getString("NODENAME"));
									nodeMap.put("PLNAME", nodeRowMap.getString("PLNAME"));
									nodeMap.put("NODETYPE", nodeRowMap.getString("NODETYPE"));
									nodeMap.put("path", path);
									nodeMap.put("ACTIVITYNUMBER", nodeRowMap.getString("ACTIVITYNUMBER"));
									nodeMap.put("ACTIVITYDESC", nodeRowMap.getString("ACTIVITYDESC"));
									nodeMap.put("ROLENAME", nodeRowMap.getString("ROLE"));
									nodeMap.put("POSTNAME", nodeRowMap.getString("POST"));
									nodeMaps.add(nodeMap);
									// 生成第一层的实体节点
									UoPProcessMap = new HashMap<String, Object>();
									fileType = "process";
									model = PALRepositoryCache.getCache()
											.get(fileRowMap.getString("FILEID"));
									if (null != model) {
										if (model.isPublish() || model.isStop()) {
											taskId = TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
									}
									path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="
											+ fileRowMap.getString("FILEID") + "&sid=" + sid + "&taskId=" + taskId;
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
							}
						}
					}
				}
			} else {
				ro.info("当前用户未设置岗位");
			}
			// 根据 ID 去重
			UoPProcessMaps = UoPProcessMaps.stream().collect(Collectors.collectingAndThen(
					Collectors.toCollection(
							() -> new TreeSet<>(Comparator.comparing(map -> String.valueOf(map.get("id"))))),
					ArrayList::new));
			tempMaps = new ArrayList<>();
			// Expands each process into regulation, form, guide and KPI groups exactly as the
			// position branch does.
			for (Map uoPProcessMap : UoPProcessMaps) {
				// 相关平台文件
				reRegulationMaps = new ArrayList<>();
				reFormMaps = new ArrayList<>();
				reIO_L4Maps = new ArrayList<>();
				reYSMaps = new ArrayList<>();
				// 文件ID
				String FILEID = String.valueOf(uoPProcessMap.get("id"));
				fileType = String.valueOf(uoPProcessMap.get("fileType"));
				if (fileType.equals("process")) {
					// 重要支撑文件
					String RELEVANTFILE = String.valueOf(uoPProcessMap.get("RELEVANTFILE"));
					// 支持参考文件
					String SUPPORTFILE = String.valueOf(uoPProcessMap.get("SUPPORTFILE"));
					// 关联的流程KPI
					String PROCESSKPI = String.valueOf(uoPProcessMap.get("PROCESSKPI"));
					if (null != RELEVANTFILE && !RELEVANTFILE.equals("")) {
						String[] reFileIDs = RELEVANTFILE.split(" ");
						for (String reFileID : reFileIDs) {
							// 查询此重要支撑文件
							sqlParams = new Object[] { reFileID };
							RowMap refileRowMap = DBSql.getMap(
									"SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",
									sqlParams);
							if (null != refileRowMap && !refileRowMap.isEmpty()) {
								// Null POLICYTYPE values are taken here before the I/O_L4 test
								// calls equals on them.
								if (refileRowMap.getString("PLMETHODID").equals("control.policy")
										&& ("regulation".equals(refileRowMap.getString("POLICYTYPE"))
												|| null == refileRowMap.getString("POLICYTYPE")
												|| refileRowMap.getString("POLICYTYPE").equals(""))) {
									UoPProcessMap = new HashMap<String, Object>();
									fileType = "reRegulationFile";
									taskId = "";
									model = PALRepositoryCache.getCache().get(reFileID);
									if (null != model) {
										if (model.isPublish() || model.isStop()) {
											taskId = TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
									}
									path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="
											+ reFileID + "&sid=" + sid + "&taskId=" + taskId;
									UoPProcessMap.put("id", FILEID + refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									UoPProcessMap.put("PARENTID", FILEID + "reRegulation");
									reRegulationMaps.add(UoPProcessMap);
								} else if (refileRowMap.getString("PLMETHODID").equals("data.form")) {
									UoPProcessMap = new HashMap<String, Object>();
									fileType = "reFormFile";
									taskId = "";
									model = PALRepositoryCache.getCache().get(reFileID);
									if (null != model) {
										if (model.isPublish() || model.isStop()) {
											taskId = TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
									}
									path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="
											+ reFileID + "&sid=" + sid + "&taskId=" + taskId;
									UoPProcessMap.put("id", FILEID + refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									UoPProcessMap.put("PARENTID", FILEID + "reForm");
									reFormMaps.add(UoPProcessMap);
								} else if (refileRowMap.getString("PLMETHODID").equals("control.policy")
										&& refileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
									UoPProcessMap = new HashMap<String, Object>();
									fileType = "reI/O_L4File";
									taskId = "";
									model = PALRepositoryCache.getCache().get(reFileID);
									if (null != model) {
										if (model.isPublish() || model.isStop()) {
											taskId = TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
									}
									path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="
											+ reFileID + "&sid=" + sid + "&taskId=" + taskId;
									UoPProcessMap.put("id", FILEID + refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									UoPProcessMap.put("PARENTID", FILEID + "reI/O_L4");
									reIO_L4Maps.add(UoPProcessMap);
								}
							}
						}
					}
					if (null != SUPPORTFILE && !SUPPORTFILE.equals("")) {
						String[] reFileIDs = SUPPORTFILE.split(" ");
						for (String reFileID : reFileIDs) {
							// 查询此支持参考文件
							sqlParams = new Object[] { reFileID };
							RowMap refileRowMap = DBSql.getMap(
									"SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",
									sqlParams);
							if (null != refileRowMap && !refileRowMap.isEmpty()) {
								if (refileRowMap.getString("PLMETHODID").equals("control.policy")
										&& ("regulation".equals(refileRowMap.getString("POLICYTYPE"))
												|| null == refileRowMap.getString("POLICYTYPE")
												|| refileRowMap.getString("POLICYTYPE").equals(""))) {
									UoPProcessMap = new HashMap<String, Object>();
									fileType = "reRegulationFile";
									taskId = "";
									model = PALRepositoryCache.getCache().get(reFileID);
									if (null != model) {
										if (model.isPublish() || model.isStop()) {
											taskId = TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
									}
									path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="
											+ reFileID + "&sid=" + sid + "&taskId=" + taskId;
									UoPProcessMap.put("id", FILEID + refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									UoPProcessMap.put("PARENTID", FILEID + "reRegulation");
									reRegulationMaps.add(UoPProcessMap);
								} else if (refileRowMap.getString("PLMETHODID").equals("data.form")) {
									UoPProcessMap = new HashMap<String, Object>();
									fileType = "reFormFile";
									taskId = "";
									model = PALRepositoryCache.getCache().get(reFileID);
									if (null != model) {
										// 获取最后一次发布的taskId
										if (model.isPublish() || model.isStop()) {
											taskId = TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
									}
									path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="
											+ reFileID + "&sid=" + sid + "&taskId=" + taskId;
									UoPProcessMap.put("id", FILEID + refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									UoPProcessMap.put("PARENTID", FILEID + "reForm");
									reFormMaps.add(UoPProcessMap);
								} else if (refileRowMap.getString("PLMETHODID").equals("control.policy")
										&& refileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
									UoPProcessMap = new HashMap<String, Object>();
									fileType = "reI/O_L4File";
									taskId = "";
									model = PALRepositoryCache.getCache().get(reFileID);
									if (null != model) {
										if (model.isPublish() || model.isStop()) {
											taskId = TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
									}
									path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="
											+ reFileID + "&sid=" + sid + "&taskId=" + taskId;
									UoPProcessMap.put("id", FILEID + refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									UoPProcessMap.put("PARENTID", FILEID + "reI/O_L4");
									reIO_L4Maps.add(UoPProcessMap);
								}
							}
						}
					}
					if (null != PROCESSKPI && !PROCESSKPI.equals("")) {
						String[] PROCESSKPIIDS = PROCESSKPI.split(" ");
						for (String PROCESSKPIID : PROCESSKPIIDS) {
							// 查询此流程KPI文件
							sqlParams = new Object[] { PROCESSKPIID };
							RowMap refileRowMap = DBSql.getMap(
									"SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",
									sqlParams);
							if (null != refileRowMap && !refileRowMap.isEmpty()) {
								UoPProcessMap = new HashMap<String, Object>();
								fileType = "processKPIFile";
								taskId = "";
								model = PALRepositoryCache.getCache().get(PROCESSKPIID);
								if (null != model) {
									if (model.isPublish() || model.isStop()) {
										taskId = TaskUtil.getLastPublishTaskIdByModelId(model.getId());
									}
								}
								path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="
										+ PROCESSKPIID + "&sid=" + sid + "&taskId=" + taskId;
								UoPProcessMap.put("id", FILEID + refileRowMap.getString("FILEID"));
								UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
								UoPProcessMap.put("path", path);
								UoPProcessMap.put("fileType", fileType);
								UoPProcessMap.put("PARENTID", FILEID + "reProcessKPI");
								reYSMaps.add(UoPProcessMap);
							}
						}
					}
					// Headers are keyed by process id plus group suffix to match their children's
					// PARENTID.
					if (null != reRegulationMaps && !reRegulationMaps.isEmpty()) {
						UoPProcessMap = new HashMap<String, Object>();
						UoPProcessMap.put("id", FILEID + "reRegulation");
						UoPProcessMap.put("text", "相关制度");
						UoPProcessMap.put("fileType", "reRegulation");
						UoPProcessMap.put("PARENTID", FILEID);
						reRegulationMaps.add(UoPProcessMap);
					}
					if (null != reFormMaps && !reFormMaps.isEmpty()) {
						UoPProcessMap = new HashMap<String, Object>();
						UoPProcessMap.put("id", FILEID + "reForm");
						UoPProcessMap.put("text", "相关表单");
						UoPProcessMap.put("fileType", "reForm");
						UoPProcessMap.put("PARENTID", FILEID);
						reFormMaps.add(UoPProcessMap);
					}
					if (null != reIO_L4Maps && !reIO_L4Maps.isEmpty()) {
						UoPProcessMap = new HashMap<String, Object>();
						UoPProcessMap.put("id", FILEID + "reI/O_L4");
						UoPProcessMap.put("text", "相关操作指导");
						UoPProcessMap.put("fileType", "reI/O_L4");
						UoPProcessMap.put("PARENTID", FILEID);
						reIO_L4Maps.add(UoPProcessMap);
					}
					// Adds the two-level KPI header chain, process then reYS then reProcessKPI.
					if (null != reYSMaps && !reYSMaps.isEmpty()) {
						UoPProcessMap = new HashMap<String, Object>();
						UoPProcessMap.put("id", FILEID + "reYS");
						UoPProcessMap.put("text", "相关要素");
						UoPProcessMap.put("fileType", "reYS");
						UoPProcessMap.put("PARENTID", FILEID);
						reYSMaps.add(UoPProcessMap);
						UoPProcessMap = new HashMap<String, Object>();
						UoPProcessMap.put("id", FILEID + "reProcessKPI");
						UoPProcessMap.put("text", "绩效");
						UoPProcessMap.put("fileType", "reProcessKPI");
						UoPProcessMap.put("PARENTID", FILEID + "reYS");
						reYSMaps.add(UoPProcessMap);
					}
					tempMaps.addAll(reRegulationMaps);
					tempMaps.addAll(reFormMaps);
					tempMaps.addAll(reIO_L4Maps);
					tempMaps.addAll(reYSMaps);
				}
			}
			// Children are appended after the loop for the same iteration reason as above.
			UoPProcessMaps.addAll(tempMaps);
			// Only the root present means the user's position matched no process.
			if (UoPProcessMaps.size() > 1) {
				for (Map uoPProcessMap : UoPProcessMaps) {
					if (String.valueOf(uoPProcessMap.get("fileType")).equals("UoPProcess")) {
						ro.put("rootId", String.valueOf(uoPProcessMap.get("id")));
					}
				}
				ro.put("nodes", UoPProcessMaps);
				// Builds the from/to edges by matching ids against PARENTID across all nodes.
				for (Map uoPProcessMap : UoPProcessMaps) {
					String id = String.valueOf(uoPProcessMap.get("id"));
					for (Map pProcessMap : UoPProcessMaps) {
						String PARENTID = String.valueOf(pProcessMap.get("PARENTID"));
						if (id.equals(PARENTID)) {
							String childID = String.valueOf(pProcessMap.get("id"));
							linksMap = new LinkedHashMap<String, Object>();
							linksMap.put("from", id);
							linksMap.put("to", childID);
							linksMaps.add(linksMap);
						}
					}
				}
				ro.put("links", linksMaps);
			} else {
				ro.put("rootId", "");
				UoPProcessMaps = new ArrayList<>();
				ro.put("nodes", UoPProcessMaps);
				linksMaps = new LinkedList<Map>();
				ro.put("links", linksMaps);
				// Info message that the user's own position has no processes to carry out.
				ro.info("您所在的岗位暂无需执行的流程");
			}
			nodeAMaps = new ArrayList<>();
			nodeBMaps = new ArrayList<>();
			if (null != nodeMaps && !nodeMaps.isEmpty()) {
				for (Map nodeReturnMap : nodeMaps) {
					nodeTempMap = new HashMap<String, Object>();
					String NODETYPE = String.valueOf(nodeReturnMap.get("NODETYPE"));
					if (NODETYPE.equals("method_approval_node") || NODETYPE.equals("method_service_node")) {
						// putAll copies each node, so typeA and typeB entries are separate maps
						// from those in totalNode.
						nodeTempMap.putAll(nodeReturnMap);
						nodeAMaps.add(nodeTempMap);
					} else if (NODETYPE.equals("method_approval_node3") || NODETYPE.equals("method_service_node4")) {
						nodeTempMap.putAll(nodeReturnMap);
						nodeBMaps.add(nodeTempMap);
					}
				}
			}
			// Counts are list sizes of the matched, type-A and type-B nodes.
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

	// 部门查询参数
	public String queryTermsDept(UserContext uc, RequestParams params) {
		// Answers with three blocks: personInfos for the signed-in user, deptTree for picking a
		// department, and fileTypes for picking a file category.
		ResponseObject ro = ResponseObject.newOkResponse();

		// 人员信息
		ArrayList<Map> currentLoginMaps = new ArrayList<Map>();
		LinkedHashMap<String, Object> currentLoginMap = new LinkedHashMap<String, Object>();

		currentLoginMap = new LinkedHashMap<String, Object>();
		currentLoginMap.put("title", "账号");
		currentLoginMap.put("text", uc.getUserModel().getUID());
		currentLoginMaps.add(currentLoginMap);
		currentLoginMap = new LinkedHashMap<String, Object>();
		currentLoginMap.put("title", "姓名");
		currentLoginMap.put("text", uc.getUserModel().getUserName());
		currentLoginMaps.add(currentLoginMap);
		currentLoginMap = new LinkedHashMap<String, Object>();
		currentLoginMap.put("title", "部门");
		// Unlike queryTermsPerson this shows the department's cached full path name and omits the
		// position.
		currentLoginMap.put("text", uc.getDepartmentModel().getPathNameOfCache());
		currentLoginMaps.add(currentLoginMap);
		ro.put("personInfos", currentLoginMaps);

		// 组建部门树
		List<RowMap> deptMaps = DBSql.getMaps(
				"SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX FROM ORGDEPARTMENT WHERE COMPANYID='8911e732-b42a-4556-853f-ad32761bcbee' AND CLOSED='0' AND DEPARTMENTNAME NOT IN ('澳优','系统管理','项目开发人员部门','奶酪事业部','离退人员部门','集团领导')",
				new Object[0]);

		String nodeType = null;
		ArrayList<Map> deptNodes = new ArrayList<>();
		// Every department becomes a dept node with its LAYER as TLEVEL.
		for (RowMap deptMap : deptMaps) {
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
		// Builds the department tree from parent id "0" with node type "dept".
		List<Map> deptTreeNodes = TreeUtil.buildTree("0", deptNodes, "0", "dept", "3", null);
		ro.put("deptTree", deptTreeNodes);

		// 组建文件参数
		HashMap<String, Object> fileType = new HashMap<String, Object>();
		ArrayList<Map> fileTypes = new ArrayList<>();
		fileType = new HashMap<String, Object>();
		fileType.put("termsKey", "totalFile");
		fileType.put("termsVal", "全部");
		fileTypes.add(fileType);

		fileType = new HashMap<String, Object>();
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
		ro.put("fileTypes", fileTypes);
		return ro.toString();
	}

	// 部门视角
	public String deptView(UserContext uc, RequestParams params) {
		// Picks published, not stopped files whose issuing department is among the chosen
		// departments, appends forms linked to them, narrows by fileType when one is given, then
		// answers with a tree of framework ancestors and files plus per-type counts. Any exception
		// is printed and the response built so far is returned unchanged.
		ResponseObject ro = ResponseObject.newOkResponse();
		
		try {
			List<RowMap> fileRowMaps = null;
			String sid = _uc.getSessionId();
			// Matched by text containment below, so any string holding the wanted department ids
			// works, such as a list's toString.
			String deptString = params.get("dept");
			String fileType = params.get("fileType"); // 处理文件类型
			
			
			ArrayList<String> deptIDList = new ArrayList<String>();
			
			 // EXT3 is read as POLICYTYPE, the column the type filters below test.
			 String sql = "SELECT ID AS FILEID,PLNAME,PLPARENTID,PLMETHODID,PLLEVEL,PLVERSIONID,PLORDERINDEX,EXT3 as POLICYTYPE FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISPUBLISH = 1 AND ISSTOP =0 AND (PLMETHODID='process.epc' OR PLMETHODID='control.policy' OR PLMETHODID='process.flowchart')";
			 
			 ArrayList<RowMap> fileHandleRowMaps = new ArrayList<RowMap>();
			 
			 Map<String, Object> reFileMap = new HashMap<String, Object>();
			 // Starts as an empty row; getArrt and the form branch build their own rows for what
			 // they add.
			 RowMap reFileRowMap = new RowMap(reFileMap);
			 long time = System.currentTimeMillis();
				//1.先查询目录
			 List<RowMap> fileListMap = DBSql.getMaps(sql, new Object[0]);
			 // Ends up holding the id read in the last pass of the issuing-department loop; the
			 // form filter uses it as PUBDEPT for the parent rows it adds.
			 String dempId = "";
			// Without a dept parameter the departments come from the signed-in user's department
			// via _uc.
			if (null == deptString || "".equals(deptString)) {
				// 部门ID
				String ucDeptID = _uc.getUserModel().getDepartmentId();
				String pathIdOfCache = _uc.getDepartmentModel().getPathIdOfCache();
				if(pathIdOfCache.contains("5c8e2d14-25a8-4baf-aa3a-344064007ef3")) {
					//部门路径包含该部门时，改用其上级部门
					ucDeptID = GetNodesUtil.getParentDept(ucDeptID, 2);
				}
				//获取当前部门下的子部门
				 deptIDList = new ArrayList<String>();
				// Collects the department and its children through GetNodesUtil; the list's
				// toString, such as "[d1, d2]", becomes the text searched below.
				deptIDList = GetNodesUtil.getChildDept(ucDeptID, deptIDList);
				if(deptIDList != null) {
					deptString = deptIDList.toString();
				}
			}
			 
			// Each repository row is checked against its cached model's tag attributes.
			for(RowMap rowMap : fileListMap) {
				String id = rowMap.getString("FILEID");
				PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
				// The model's level becomes the base level for any form getArrt appends under it.
				Integer PLLEVEL = model.getLevel();
				//文档类型
				String methodId = model.getMethodId();
				//3.获取标签属性
				Map<String, JSONObject> queryRepositoryAttributeById = new RepositoryAttribute().queryRepositoryAttributeById(model.getId());
				if(null != queryRepositoryAttributeById && !queryRepositoryAttributeById.isEmpty()) {
					//4.获取发文部门
					JSONObject Issuing_department = queryRepositoryAttributeById.get("Issuing_department");
					if(null != Issuing_department && !Issuing_department.equals("")) {
						//5.获取发文部门编号　
						JSONArray PUBDEPTJA = Issuing_department.getJSONArray("value");
						if(null != PUBDEPTJA && !PUBDEPTJA.isEmpty()) {
							for(Object PUBDEPTO : PUBDEPTJA) {
								//判断发文部门是否在所查部门中
								JSONObject PUBDEPTJO = JSONObject.parseObject(String.valueOf(PUBDEPTO));
								dempId = PUBDEPTJO.getString("id");
								// Containment test: with deptString "[d1, d2]" an id of "d1"
								// matches. A file with two matching issuing departments is added,
								// with its forms, once per match.
								if(deptString.contains(dempId)) {
									fileHandleRowMaps.add(rowMap);
									//追加关联的表单
									if(("process.epc").equals(methodId) || ("process.flowchart").equals(methodId)) {
										getArrt("support_files", model, dempId, PLLEVEL, reFileRowMap, fileHandleRowMaps);
										getArrt("R_relevant_flies", model, dempId, PLLEVEL, reFileRowMap, fileHandleRowMaps);
									} else if("control.policy".equals(methodId)) {
										// 箭头指向的支持文件
										getArrt("support_files", model, dempId, PLLEVEL, reFileRowMap, fileHandleRowMaps);
										// 箭头指向的相关文件
										getArrt("related_files", model, dempId, PLLEVEL, reFileRowMap, fileHandleRowMaps);
									}
								}
							}
						}
						
					}
				}
			}
			fileRowMaps = fileHandleRowMaps;
			//有数据处理
			time = System.currentTimeMillis();
			if (null != fileRowMaps) {
				// No fileType keeps every row, including the appended forms.
				if (null == fileType || fileType.equals("")) {
					// 文件类型为空时不按类型筛选
				} else {
					fileHandleRowMaps = new ArrayList<RowMap>();
					
					if (null != fileRowMaps && !fileRowMaps.isEmpty()) {
						for (RowMap fileRowMap : fileRowMaps) {
							// Process filter takes both process.epc and process.flowchart rows.
							if (fileType.equals("processFile") && (fileRowMap.getString("PLMETHODID").equals("process.epc")
									||fileRowMap.getString("PLMETHODID").equals("process.flowchart"))) {
								fileHandleRowMaps.add(fileRowMap);
							}
							// "regulation".equals and the null check come before
							// POLICYTYPE.equals, so rows with no POLICYTYPE count as regulations
							// and never reach a null call.
							if (fileType.equals("policyFile") && fileRowMap.getString("PLMETHODID").equals("control.policy")
									&& ("regulation".equals(fileRowMap.getString("POLICYTYPE")) || null == fileRowMap.getString("POLICYTYPE") || fileRowMap.getString("POLICYTYPE").equals(""))) {
								fileHandleRowMaps.add(fileRowMap);
							}
							// The constant-first equals keeps a null POLICYTYPE out of the guide
							// filter without throwing.
							if (fileType.equals("guideFile") && fileRowMap.getString("PLMETHODID").equals("control.policy")
									&& "I/O_L4".equals(fileRowMap.getString("POLICYTYPE"))) {
								fileHandleRowMaps.add(fileRowMap);
							}
							// Keeps the form and, when its parent is not a framework, adds a row
							// for that parent one level up. For a form appended by getArrt under
							// an owner of level 4, the form has level 5 and the added parent row
							// level 4 again.
							if (fileType.equals("formFile") && fileRowMap.getString("PLMETHODID").equals("data.form")) {
								fileHandleRowMaps.add(fileRowMap);
								// 将表单ID 所属的父节点添加record中
								String PLPARENTID = fileRowMap.getString("PLPARENTID");

								PALRepositoryModel reFileModel = PALRepositoryCache.getCache()
										.get(PLPARENTID);
								if (null != reFileModel) {
									String PLMETHODID = reFileModel.getMethodId();
									String PUBDEPT = fileRowMap.getString("PUBDEPT");
									Integer PLLEVEL = fileRowMap.getInt("PLLEVEL");
									
									if (!PLMETHODID.equals("process.framework")) {

										reFileMap = new HashMap<String, Object>();
										reFileMap.put("FILEID", reFileModel.getId());
										reFileMap.put("PLNAME", reFileModel.getName());
										reFileMap.put("PLPARENTID", reFileModel.getParentId());
										reFileMap.put("PLMETHODID", PLMETHODID);
										reFileMap.put("PUBDEPT", dempId);
										reFileMap.put("PLLEVEL", PLLEVEL - 1);
										reFileMap.put("PLORDERINDEX", reFileModel.getOrderIndex());
										reFileRowMap = new RowMap(reFileMap);
										fileHandleRowMaps.add(reFileRowMap);
									}
								}
							}
							// totalFile keeps every row unchanged.
							if (fileType.equals("totalFile")) {
								fileHandleRowMaps.add(fileRowMap);
							}
						}
					}
					fileRowMaps = fileHandleRowMaps;
				}
				List<Map> fileMaps = new ArrayList<>();
				List<RowMap> frameRowMaps = new ArrayList<RowMap>();
				HashMap<String, Object> fileMap = new HashMap<String, Object>();
				HashMap<String, Object> frameMap = new HashMap<String, Object>();
				String nodeType = null;
				LinkedHashMap<String, Object> filesCount = new LinkedHashMap<>();
				Integer processFileNum = 0;
				Integer policyFileNum = 0;
				Integer guideFileNum = 0;
				Integer formFileNum = 0;

				String path = "";
				PALRepositoryModel model = null;
				String taskId = "";

				// For each kept row finds its nearest framework: its parent if that parent is a
				// framework, otherwise the parent's own parent. A form under process P under
				// framework F yields F.
				if (null != fileRowMaps && !fileRowMaps.isEmpty()) {
					// 获取framework 父节点
					List<String> frameIDs = new ArrayList<>();
					for (RowMap fileRowMap : fileRowMaps) {
						String PLPARENTID = fileRowMap.getString("PLPARENTID");
						PALRepositoryModel reFileModel = PALRepositoryCache.getCache()
								.get(PLPARENTID);
						if (null != reFileModel) {
							String PLMETHODID = reFileModel.getMethodId();
							if (PLMETHODID.equals("process.framework")) {
								frameIDs.add(PLPARENTID);
							} else {
								// 父节点不是framework时取其上一级
								String rePPLPARENTID = reFileModel.getParentId();
								frameIDs.add(rePPLPARENTID);
							}
						}
					}

					// Many files share a framework, so repeats are dropped before walking
					// ancestors.
					frameIDs = frameIDs.stream().distinct().collect(Collectors.toList());
					// 拿到所有的framework&process节点
					for (String frameID : frameIDs) {
						// GetNodesUtil.getParentFrame adds rows to the same list for each
						// framework, so shared ancestors come back several times.
						frameRowMaps = GetNodesUtil.getParentFrame(frameID, frameRowMaps);
					}
					// Collapses ancestor rows with the same FRAMEID, keeping the first, sorted by
					// FRAMEID.
					frameRowMaps = frameRowMaps.stream()
							.collect(Collectors.collectingAndThen(
									Collectors.toCollection(() -> new TreeSet<>(
											Comparator.comparing(frameRow -> frameRow.getString("FRAMEID")))),
									ArrayList::new));
					// Framework rows become frame nodes using their FRAME* columns.
					for (RowMap frameRowMap : frameRowMaps) {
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
					// 获取文件
					for (RowMap fileRowMap : fileRowMaps) {
						fileMap = new HashMap<String, Object>();
						// Each row falls into at most one bucket; the regulation branch comes
						// first so a null POLICYTYPE never reaches the I/O_L4 equals call. A row
						// matching no bucket is still added as a file node without a fileType.
						if (fileRowMap.getString("PLMETHODID").equals("process.epc")
								||fileRowMap.getString("PLMETHODID").equals("process.flowchart")) {
							// 流程
							fileMap.put("fileType", "processFile");
							processFileNum = processFileNum + 1;
						} else if (fileRowMap.getString("PLMETHODID").equals("control.policy") && ("regulation".equals(fileRowMap.getString("POLICYTYPE")) || null == fileRowMap.getString("POLICYTYPE") || fileRowMap.getString("POLICYTYPE").equals(""))) {
							// 制度
							fileMap.put("fileType", "policyFile");
							policyFileNum = policyFileNum + 1;
						} else if (fileRowMap.getString("PLMETHODID").equals("control.policy") && fileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
							// 操作指导
							fileMap.put("fileType", "guideFile");
							guideFileNum = guideFileNum + 1;
						} else if (fileRowMap.getString("PLMETHODID").equals("data.form")) {
							// 表单
							fileMap.put("fileType", "formFile");
							formFileNum = formFileNum + 1;
						}
						// The last publish task id is fetched for every model found in the cache,
						// without the publish/stop check used in personalView.
						model = PALRepositoryCache.getCache().get(fileRowMap.getString("FILEID"));
						if (null != model) {
							// 获取最后一次发布的taskId
							taskId = TaskUtil.getLastPublishTaskIdByModelId(model.getId());
						}
						path = "./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="
								+ fileRowMap.getString("FILEID") + "&sid=" + sid + "&taskId=" + taskId;
						nodeType = "file";
						fileMap.put("ID", fileRowMap.getString("FILEID"));
						// Files hang under their PLPARENTID; forms appended by getArrt therefore
						// hang under their owning file.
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
					// Builds the file tree from parent id "0", naming "process" and "frame" as
					// node types.
					List<Map> fileTreeNodes = TreeUtil.buildTree("0", fileMaps, "process", "frame", null, null);

					// Counts include appended forms and added parent rows; one process with two
					// linked forms under formFile gives formFileNum 2 and processFileNum 1.
					filesCount = new LinkedHashMap<>();
					filesCount.put("processFileNum", processFileNum);
					filesCount.put("policyFileNum", policyFileNum);
					filesCount.put("guideFileNum", guideFileNum);
					filesCount.put("formFileNum", formFileNum);

					ro.put("fileMaps", fileTreeNodes);
					ro.put("filesCount", filesCount);
				} else {
					// With no files left the counts are all zero and an empty list is returned
					// with the message that there are no files.
					filesCount = new LinkedHashMap<>();
					filesCount.put("processFileNum", processFileNum);
					filesCount.put("policyFileNum", policyFileNum);
					filesCount.put("guideFileNum", guideFileNum);
					filesCount.put("formFileNum", formFileNum);
					ro.ok("暂无文件");
					ro.put("fileMaps", fileMaps);
					ro.put("filesCount", filesCount);
				}
			}
		}catch(Exception e) {
			// Errors are only printed; the caller still gets an ok response with whatever keys
			// were set.
			e.printStackTrace();
		}
		return ro.toString();
	}
	
	/**
	 * Sorts rows by fileType in the way deptView's filter does, except that policy and guide files
	 * are recognized by reading each file's designer definition instead of a POLICYTYPE column.
	 */
	public void getind(String dempId, String fileType, List<RowMap> fileRowMaps, ArrayList<RowMap> fileHandleRowMaps, Map<String, Object> reFileMap, RowMap reFileRowMap) {
		fileHandleRowMaps = new ArrayList<RowMap>();
		if (null != fileRowMaps && !fileRowMaps.isEmpty()) {
			for (RowMap fileRowMap : fileRowMaps) {
				if (fileType.equals("processFile") && (fileRowMap.getString("PLMETHODID").equals("process.epc")
						||fileRowMap.getString("PLMETHODID").equals("process.flowchart"))) {
					fileHandleRowMaps.add(fileRowMap);
				}
				if (fileType.equals("policyFile") && fileRowMap.getString("PLMETHODID").equals("control.policy")) {
					//剔除不是制度的数据
					try {
						// Scans every shape under "elements"; a shape named "regulation" tags the
						// row's POLICYTYPE and adds the row, once per such shape.
						BaseModel defineModel = CoeDesignerAPIManager.getInstance().getDefinition(fileRowMap.getString("FILEID"), 0);
						if(defineModel != null) {
							String define = defineModel.getDefinition();
							JSONObject definition = JSONObject.parseObject(define);
							JSONObject elements = definition.getJSONObject("elements");
							for(String key : elements.keySet()) {
								JSONObject shape1 = elements.getJSONObject(key);
								if("regulation".equals(shape1.getString("name"))) {
									fileRowMap.put("POLICYTYPE", "regulation");
									fileHandleRowMaps.add(fileRowMap);
								}
							}
						}
					}catch(Exception e) {
						
					}
					
				}
				// Same scan as above, looking for a shape named "I/O_L4".
				if (fileType.equals("guideFile") && fileRowMap.getString("PLMETHODID").equals("control.policy")) {
					try {
						BaseModel defineModel = CoeDesignerAPIManager.getInstance().getDefinition(fileRowMap.getString("FILEID"), 0);
						if(defineModel != null) {
							String define = defineModel.getDefinition();
							JSONObject definition = JSONObject.parseObject(define);
							JSONObject elements = definition.getJSONObject("elements");
							for(String key : elements.keySet()) {
								JSONObject shape1 = elements.getJSONObject(key);
								if("I/O_L4".equals(shape1.getString("name"))) {
									fileRowMap.put("POLICYTYPE", "I/O_L4");
									fileHandleRowMaps.add(fileRowMap);
								}
							}
						}
					}catch(Exception e) {
						
					}
				}
				// Form rows are kept and, when the parent is not a framework, a parent row one
				// level up is added, as in deptView.
				if (fileType.equals("formFile") && fileRowMap.getString("PLMETHODID").equals("data.form")) {
					fileHandleRowMaps.add(fileRowMap);
					// 将表单ID 所属的父节点添加record中
					String PLPARENTID = fileRowMap.getString("PLPARENTID");

					PALRepositoryModel reFileModel = PALRepositoryCache.getCache()
							.get(PLPARENTID);
					if (null != reFileModel) {
						String PLMETHODID = reFileModel.getMethodId();
						String PUBDEPT = fileRowMap.getString("PUBDEPT");
						Integer PLLEVEL = fileRowMap.getInt("PLLEVEL");
						if (!PLMETHODID.equals("process.framework")) {
							reFileMap = new HashMap<String, Object>();
							reFileMap.put("FILEID", reFileModel.getId());
							reFileMap.put("PLNAME", reFileModel.getName());
							reFileMap.put("PLPARENTID", reFileModel.getParentId());
							reFileMap.put("PLMETHODID", PLMETHODID);
							reFileMap.put("PUBDEPT", dempId);
							reFileMap.put("PLLEVEL", PLLEVEL - 1);
							reFileMap.put("PLORDERINDEX", reFileModel.getOrderIndex());
							reFileRowMap = new RowMap(reFileMap);
							fileHandleRowMaps.add(reFileRowMap);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Appends one row to fileHandleRowMaps for each file related to the model through the named
	 * attribute whose cached model is a data.form; relations to other methods, or to ids not in
	 * the cache, add nothing. Each row gets the model as parent, the given department as PUBDEPT
	 * and one level more than PLLEVEL.
	 */
	public void getArrt(String name, PALRepositoryModel model, String dempId, Integer PLLEVEL, RowMap reFileRowMap, ArrayList<RowMap> fileHandleRowMaps) {
		// Relations are read from the shape relation cache by model id and attribute name, with an
		// empty shape id.
		List<DesignerShapeRelationModel> support_filesList = DesignerShapeRelationCache.getListByAttrId(model.getId(), "", name);
		for (DesignerShapeRelationModel support : support_filesList) {
			String supportFileId = support.getRelationFileId();
			PALRepositoryModel reFileModel = PALRepositoryCache.getCache()
					.get(supportFileId);
			if (null != reFileModel) {
				String PLMETHODID = reFileModel.getMethodId();
				if (PLMETHODID.equals("data.form")) {
					HashMap<String, Object> reFileMap = new HashMap<String, Object>();
					reFileMap.put("FILEID", supportFileId);
					reFileMap.put("PLNAME", reFileModel.getName());
					reFileMap.put("PLPARENTID", model.getId());
					reFileMap.put("PLMETHODID", PLMETHODID);
					reFileMap.put("PUBDEPT", dempId);
					// One level below the owning file: an owner at level 3 gives a form row at
					// level 4.
					reFileMap.put("PLLEVEL", PLLEVEL + 1);
					reFileMap.put("PLORDERINDEX", reFileModel.getOrderIndex());
					reFileRowMap = new RowMap(reFileMap);
					fileHandleRowMaps.add(reFileRowMap);
				}
			}
		}
	}
}

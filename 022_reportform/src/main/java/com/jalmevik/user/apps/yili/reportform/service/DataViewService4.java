/*
 * Serves the JSON data behind a report page: option lists for the query form, a per-position
 * process graph, and a per-department file tree. queryTermsPerson, queryTermsPosition and
 * queryTermsDept return the choices the page offers: user details, the positions of the current
 * department, and the department tree plus the file-type keys. personalView matches process nodes
 * to position names and returns a flat node list with parent links and edge pairs. deptView
 * selects published files whose issuing department falls in the chosen or default departments,
 * filters them by file type, and nests them under their frames. getArrt is called by deptView to
 * pull in forms linked to a file; the constructor's context supplies the session id used in every
 * link.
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
import com.evvalio.bpms.util.UtilString;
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
 * Each public query method builds a ResponseObject, fills named entries and returns its string
 * form, so callers receive JSON text rather than objects.
 */
public class DataViewService4 extends ActionWeb {

	/**
	 * Context captured at construction. personalView and deptView read the session id and
	 * department from it, not from their uc argument, so the two contexts should refer to the same
	 * user.
	 */
	UserContext _uc;
	public DataViewService4(UserContext uc) {
		super(uc);
		this._uc=uc;
	}

	/**
	 * 查询项
	 * 个人查询项
	 * @param uc
	 * @param params
	 * @return
	 */
	public String queryTermsPerson(UserContext uc, RequestParams params){
		// Builds four title/text pairs from the given context only; params is not read.
		ResponseObject ro = ResponseObject.newOkResponse();
		ArrayList<Map> currentLoginMaps=new ArrayList<Map>();
		// LinkedHashMap keeps "title" before "text" in the serialized output.
		LinkedHashMap<String, Object> currentLoginMap=new LinkedHashMap<String, Object>();
		currentLoginMap=new LinkedHashMap<String, Object>();
		currentLoginMap.put("title", "账号");
		currentLoginMap.put("text", uc.getUserModel().getUID());
		currentLoginMaps.add(currentLoginMap);
		currentLoginMap=new LinkedHashMap<String, Object>();
		currentLoginMap.put("title", "姓名");
		currentLoginMap.put("text", uc.getUserModel().getUserName());
		currentLoginMaps.add(currentLoginMap);
		currentLoginMap=new LinkedHashMap<String, Object>();
		currentLoginMap.put("title", "部门");
		currentLoginMap.put("text", uc.getDepartmentModel().getName());
		currentLoginMaps.add(currentLoginMap);
		currentLoginMap=new LinkedHashMap<String, Object>();
		currentLoginMap.put("title", "岗位");
		currentLoginMap.put("text", uc.getUserModel().getPositionName());
		currentLoginMaps.add(currentLoginMap);
		// The list order (account, name, department, position) is the display order on the page.
		ro.put("personInfos", currentLoginMaps);
		return ro.toString();
	}

	/**
	 * 查询项
	 * 岗位查询项
	 * @param uc
	 * @param params
	 * @return
	 */
	public String queryTermsPosition(UserContext uc, RequestParams params){
		// Builds a two-level tree of the current department with its distinct positions under it.
		ResponseObject ro = ResponseObject.newOkResponse();
		//根据组织树获取当前部门的岗位
		Object[] sqlParams = new Object[] {};
		String departmentById = uc.getDepartmentModel().getId();
		// The same single parameter binds DEPARTMENTID in the position query and ID in the
		// department query, so both look at the user's own department.
		sqlParams = new Object[] { departmentById};
		// One row per user holding a position in the department, so the same POSITION_NO can
		// appear several times; rows without a number are excluded by the SQL, which keeps nulls
		// away from the comparator below.
		List<RowMap> positionRowMapsOrg = DBSql.getMaps("SELECT ID, POSITION_NO, POSITION_NAME, DEPARTMENTID, ORDERINDEX FROM ORGUSER WHERE POSITION_NO IS NOT NULL AND DEPARTMENTID=?",sqlParams);
		// Collecting into a TreeSet keyed on POSITION_NO keeps only the first row for each number
		// and sorts by it. Example: rows numbered P2, P1, P2 become P1, P2.
		List<RowMap> positionRowMaps = positionRowMapsOrg.stream().collect(
				Collectors.collectingAndThen(
						Collectors.toCollection(
								() -> new TreeSet<>(Comparator.comparing(positionRow -> positionRow.getString("POSITION_NO")))),
						ArrayList::new));
		//获取当前部门
		List<RowMap> deptMaps=DBSql.getMaps("SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX FROM ORGDEPARTMENT WHERE ID=?",sqlParams);;
		String nodeType=null;
		ArrayList<Map> deptNodes=new ArrayList<Map>();
		// The department query is by primary ID, so this loop normally runs once; with no row the
		// node list stays empty and the tree is built from nothing.
		if(null!=deptMaps && !deptMaps.isEmpty()) {
			for (RowMap deptMap : deptMaps) {
				//获取各层级岗位
				if(null!=positionRowMaps && !positionRowMaps.isEmpty()) {
					// Positions are added before the department node; each position's PARENTID is
					// its DEPARTMENTID, which equals this department's ID, so every position hangs
					// under it.
					for (RowMap positionRowMap : positionRowMaps) {
						String ID=positionRowMap.getString("POSITION_NO");
						String PARENTID=positionRowMap.getString("DEPARTMENTID");
						String name=positionRowMap.getString("POSITION_NAME");
						String ORDERINDEX=positionRowMap.getString("ORDERINDEX");
						// A position sits one level below its department: LAYER "3" gives TLEVEL
						// "4". A non-numeric LAYER makes Integer.valueOf throw.
						String TLEVEL=String.valueOf((Integer.valueOf(deptMap.getString("LAYER"))+1));
						HashMap<String, Object> deptNode=new HashMap<String, Object>();
						nodeType="position";
						deptNode.put("ID", ID);
						deptNode.put("PARENTID", PARENTID);
						deptNode.put("name", name);
						deptNode.put("ORDERINDEX", ORDERINDEX);
						deptNode.put("TLEVEL", TLEVEL);
						deptNode.put("nodeType", nodeType);
						deptNodes.add(deptNode);
					}
				}
				//获取部门
				HashMap<String, Object> deptNode=new HashMap<String, Object>();
				nodeType="dept";
				deptNode.put("ID", deptMap.getString("ID"));
				deptNode.put("PARENTID", deptMap.getString("PARENTDEPARTMENTID"));
				deptNode.put("name", deptMap.getString("DEPARTMENTNAME"));
				deptNode.put("ORDERINDEX", deptMap.getString("ORDERINDEX"));
				deptNode.put("TLEVEL", deptMap.getString("LAYER"));
				deptNode.put("nodeType", nodeType);
				deptNodes.add(deptNode);
			}
		}
		nodeType="position";
		// The flat list is handed to TreeUtil.buildTree, which nests nodes by ID and PARENTID;
		// "dept" and "position" name the node types used above.
		List<Map> deptTreeNodes =  TreeUtil.buildTree("0", deptNodes, null, "dept" ,null , nodeType);
		ro.put("positionTree", deptTreeNodes);

		return  ro.toString();
	}


	/**
	 * 查询岗位执行的流程
	 * @param uc
	 * @param params
	 * @return
	 */
	public String

	personalView(UserContext uc, RequestParams params) {

		// Returns the process graph for the requested positions, or for the user named by uid when
		// no position is sent.
		ResponseObject ro = ResponseObject.newOkResponse();
		//获取参数
		String positionKeys=null;
		String positionVals=null;
		ArrayList<String> positionIDs=new ArrayList<String>();
		// Reads indexed parameters position[0], position[1], … until the first missing or empty
		// one. Example: position[0]=A, position[1]=B and no position[2] give [A, B]; if
		// position[1] is empty, only [A] is read.
		Integer i=-1;
		do {
			i=i+1;
			positionKeys="position["+i+"]";
			positionVals=params.get(positionKeys);
			if(null!=positionVals && !positionVals.equals("")) {
				positionIDs.add(positionVals);
			}else {
				break;
			}
		}while(true);

		// uid is used only in the branch with no positions.
		String uid=params.get("uid");
		// Session id taken from the constructor's context; every link path below carries it.
		String sid=_uc.getSessionId();
		//流程与节点集合
		ArrayList<Map> UoPProcessMaps=new ArrayList<Map>();
		// UoPProcessMaps holds all graph nodes (root, processes, category groups, files) as flat
		// maps linked by "id" and "PARENTID".
		HashMap<String, Object> UoPProcessMap=new HashMap<String, Object>();
		// nodeMaps collects matched process nodes for the summary lists; nodeAMaps and nodeBMaps
		// are subsets chosen by NODETYPE.
		ArrayList<Map> nodeMaps=new ArrayList<Map>();
		ArrayList<Map> nodeAMaps=new ArrayList<Map>();
		ArrayList<Map> nodeBMaps=new ArrayList<Map>();
		HashMap<String, Object> nodeMap=new HashMap<String, Object>();
		Map nodeTempMap=new HashMap<String, Object>();
		//临时缓存集合
		ArrayList<Map> reRegulationMaps=new ArrayList<Map>();
		ArrayList<Map> reFormMaps=new ArrayList<Map>();
		ArrayList<Map> reIO_L4Maps=new ArrayList<Map>();
		ArrayList<Map> reYSMaps=new ArrayList<Map>();
		// Children gathered here are appended to UoPProcessMaps only after the loop over it ends.
		ArrayList<Map> tempMaps=new ArrayList<Map>();
		//节点连线集合
		LinkedList<Map> linksMaps=new LinkedList<>();
		// Each link is a from/to pair of node ids for drawing edges.
		HashMap<String, Object> linksMap=new HashMap<String, Object>();
		//数据初始化
		String path="";
		PALRepositoryModel model=null;
		String taskId="";
		String fileType="";
		// Node totals reported as totalNodeNum, typeANum and typeBNum.
		Integer totalNum=0;
		Integer aNum=0;
		Integer bNum=0;
		//sql查询参数
		Object[] sqlParams=new Object[] {};


		//相关岗位查询
		//岗位id有值，视为相关岗位查询
		if(null!=positionIDs && !positionIDs.isEmpty()) {
			//流程与节点集合
			UoPProcessMaps=new ArrayList<Map>();
			// Fresh collections so this branch starts empty whatever the declarations held.
			nodeMaps=new ArrayList<Map>();
			linksMaps=new LinkedList<>();
			//根节点
			UoPProcessMap=new HashMap<String, Object>();
			// The root id is a new UUID from the rule script on every call, so it differs per
			// request; the page learns it through "rootId".
			String rootuuId=SDK.getRuleAPI().executeAtScript("@" + "uuid" + "()");
			UoPProcessMap.put("id", rootuuId);
			UoPProcessMap.put("text", "岗位流程");
			UoPProcessMap.put("fileType", "UoPProcess");
			UoPProcessMaps.add(UoPProcessMap);
			//先筛选出来节点页签表拟度
			List<RowMap> nodeRowMaps=DBSql.getMaps("SELECT NODEID,NODENAME,NODETYPE,PLID,PLNAME,ACTIVITYNUMBER,ACTIVITYDESC,ROLE,ROLENAME,POST,POSTNAME FROM BO_EU_PAL_FILENODE6",new Object[] {});

			//获取岗位name
			ArrayList<String> positionNameList = new ArrayList<String>();
			// Turns each position number into its name, because node rows are matched by name
			// against their POST text. Numbers with no ORGUSER row add nothing.
			for (String positionID : positionIDs) {
				sqlParams=new Object[] {positionID};
				//获取岗位name
				RowMap POSITIONMap=DBSql.getMap("SELECT POSITION_NAME FROM ORGUSER WHERE POSITION_NO=?",sqlParams);
				String POSITION_NAME=null;
				//有岗位
				if(null!=POSITIONMap && !POSITIONMap.isEmpty()) {
					POSITION_NAME=POSITIONMap.getString("POSITION_NAME");
					positionNameList.add(POSITION_NAME);
				}
			}
			//1、查询属于本岗位的节点
			long start = System.currentTimeMillis();
			// Every node row is checked against every position name, with one file lookup per row.
			if(null!=nodeRowMaps && !nodeRowMaps.isEmpty()) {
				for (RowMap nodeRowMap : nodeRowMaps) {
					//如果根据PLID在后台库缺失得不到数据的话，很有可能是此文件未发布，此节点不显示
					String PLID=nodeRowMap.getString("PLID");
					//后台库查询处于使用状态的模型文件
					RowMap fileRowMap=DBSql.getMap("SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,RELEVANTFILE,SUPPORTFILE,PROCESSKPI FROM BO_EU_PAL_FILE1 WHERE FILEID = ?",new Object[] {PLID});


					// A node whose PLID has no row in BO_EU_PAL_FILE1 is skipped entirely.
					if(fileRowMap!=null) {
						// 2、在建模中查询属于本节点关联的岗位
						for (String POSITION_NAME : positionNameList){
						// Substring match: POST "A,B" matches name "A". A node whose POST contains
						// two requested names is added once per name; the process copies are
						// merged by id later, the node copies are not.
						if(null!=nodeRowMap.getString("POST")&&nodeRowMap.getString("POST").contains(POSITION_NAME)) {
							//节点填充属性
							nodeMap=new HashMap<String, Object>();
							taskId="";
							model =PALRepositoryCache.getCache().get(nodeRowMap.getString("PLID"));
							// taskId is reset per file. When the model is missing, or neither
							// published nor stopped, the link has an empty taskId.
							if(null!=model&&(model.isPublish()||model.isStop())) {
								taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
							}
							// Link that opens the published file; taskId stays empty when no
							// publish task applies.
							path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="+nodeRowMap.getString("PLID")+"&sid="+sid+"&taskId="+taskId;
							nodeMap.put("NODENAME", nodeRowMap.getString("NODENAME"));
							nodeMap.put("PLNAME", nodeRowMap.getString("PLNAME"));
							nodeMap.put("NODETYPE", nodeRowMap.getString("NODETYPE"));
							nodeMap.put("path", path);
							nodeMap.put("ACTIVITYNUMBER", nodeRowMap.getString("ACTIVITYNUMBER"));
							nodeMap.put("ACTIVITYDESC", nodeRowMap.getString("ACTIVITYDESC"));
							// ROLENAME is filled from the ROLE column and POSTNAME from POST.
							nodeMap.put("ROLENAME", nodeRowMap.getString("ROLE"));
							nodeMap.put("POSTNAME", nodeRowMap.getString("POST"));
							//节点加入集合
							nodeMaps.add(nodeMap);
							//流程填充属性
							UoPProcessMap=new HashMap<String, Object>();
							fileType="process";
							// The file row was fetched by this node's PLID, so FILEID is the same
							// id and the same model is read; taskId is not reset here, but it
							// resolves to the same value.
							model =PALRepositoryCache.getCache().get(fileRowMap.getString("FILEID"));
							if(null!=model&&(model.isPublish()||model.isStop())) {
								taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
							}
							path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="+fileRowMap.getString("FILEID")+"&sid="+sid+"&taskId="+taskId;
							UoPProcessMap.put("id", fileRowMap.getString("FILEID"));
							UoPProcessMap.put("text", fileRowMap.getString("PLNAME"));
							UoPProcessMap.put("path", path);
							UoPProcessMap.put("RELEVANTFILE", fileRowMap.getString("RELEVANTFILE"));
							UoPProcessMap.put("SUPPORTFILE", fileRowMap.getString("SUPPORTFILE"));
							UoPProcessMap.put("PROCESSKPI", fileRowMap.getString("PROCESSKPI"));
							UoPProcessMap.put("fileType", fileType);
							// Process nodes hang directly under the root.
							UoPProcessMap.put("PARENTID", rootuuId);
							//流程加入集合
							UoPProcessMaps.add(UoPProcessMap);
						}
						}

					}
				}
			};
			// Timing covers the node scan only. The process list is then deduplicated by id with a
			// TreeSet, which keeps the first map per id and sorts by id text, so the root may no
			// longer be first; rootId is later found by fileType, not by position.
			long end = System.currentTimeMillis();
			//打印方法执行消耗的时间
			System.err.println("个人视图（岗位流程）查询用时=========>" + (end - start)/1000 + "秒");
			//流程集合去重

			UoPProcessMaps = UoPProcessMaps.stream().collect(
					Collectors.collectingAndThen(
							Collectors.toCollection(
									() -> new TreeSet<>(Comparator.comparing(processMap -> String.valueOf(processMap.get("id"))))),
							ArrayList::new));

			//临时集合
			tempMaps=new ArrayList<Map>();
			//判断是否为空
			if(nodeMaps.size()==0) {
				// No matching node means an empty graph: blank rootId, no nodes, no links, and an
				// information message.
				ro.put("rootId", "");
				UoPProcessMaps=new ArrayList<Map>();
				ro.put("nodes", UoPProcessMaps);
				linksMaps=new LinkedList<>();
				ro.put("links", linksMaps);
				ro.info("您所查询的岗位暂无需执行的流程");
			}else {
				//开始挑选相关文件数据
				for (Map uoPProcessMap : UoPProcessMaps) {
					//临时集合赋空
					reRegulationMaps=new ArrayList<>();
					reFormMaps=new ArrayList<>();
					reIO_L4Maps=new ArrayList<>();
					reYSMaps=new ArrayList<>();
					//获取流程id
					String FILEID=String.valueOf(uoPProcessMap.get("id"));
					fileType=String.valueOf(uoPProcessMap.get("fileType"));
					// Only process entries get children; the root is skipped.
					if(fileType.equals("process")) {
						String RELEVANTFILE=String.valueOf(uoPProcessMap.get("RELEVANTFILE"));
						String SUPPORTFILE=String.valueOf(uoPProcessMap.get("SUPPORTFILE"));
						String PROCESSKPI=String.valueOf(uoPProcessMap.get("PROCESSKPI"));
						//流程填充属性
						//伺机生成子节点
						//筛选相关文件
						if(null!=RELEVANTFILE && !RELEVANTFILE.equals("")) {
							// Related ids are separated by single spaces: "F1 F2" gives two
							// lookups.
							String[] reFileIDs=RELEVANTFILE.split(" ");
							for (String reFileID : reFileIDs) {
								sqlParams=new Object[] {reFileID};
								RowMap refileRowMap=DBSql.getMap("SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",sqlParams);
								if(null!=refileRowMap && !refileRowMap.isEmpty()) {
									// Classification order matters: a policy with null, empty or
									// "regulation" POLICYTYPE is caught first, so the I/O_L4 test
									// further down only calls equals on a non-null value. Files of
									// any other method id add nothing.
									if(refileRowMap.getString("PLMETHODID").equals("control.policy") && (null==refileRowMap.getString("POLICYTYPE") || refileRowMap.getString("POLICYTYPE").equals("") || refileRowMap.getString("POLICYTYPE").equals("regulation"))) {
										//相关制度数据填充
										UoPProcessMap=new HashMap<String, Object>();
										fileType="reRegulationFile";
										taskId="";
										model =PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="+reFileID+"&sid="+sid+"&taskId="+taskId;
										// Child ids are prefixed with the process id, so a file
										// shared by two processes becomes two distinct nodes:
										// process "P1" and file "F9" give "P1F9".
										UoPProcessMap.put("id", FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										// Points at the "相关制度" group node created after the loops,
										// which exists only if this bucket is non-empty.
										UoPProcessMap.put("PARENTID", FILEID+"reRegulation");
										reRegulationMaps.add(UoPProcessMap);
									}else if(refileRowMap.getString("PLMETHODID").equals("data.form")) {
										//相关表单数据填充
										UoPProcessMap=new HashMap<String, Object>();
										fileType="reFormFile";
										taskId="";
										model =PALRepositoryCache.getCache().get(reFileID);
										if(model!=null&&(model.isPublish()||model.isStop())) {
											taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="+reFileID+"&sid="+sid+"&taskId="+taskId;
										UoPProcessMap.put("id", FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID", FILEID+"reForm");
										reFormMaps.add(UoPProcessMap);
									}else if(refileRowMap.getString("PLMETHODID").equals("control.policy") && refileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
										//相关操作指导数据填充
										UoPProcessMap=new HashMap<String, Object>();
										fileType="reI/O_L4File";
										taskId="";
										model =PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="+reFileID+"&sid="+sid+"&taskId="+taskId;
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
						//筛选支持文件
						if(null!=SUPPORTFILE && !SUPPORTFILE.equals("")) {
							// Support files use the same classification and the same buckets as
							// related files, so both lists feed one set of groups per process.
							String[] reFileIDs=SUPPORTFILE.split(" ");
							for (String reFileID : reFileIDs) {
								sqlParams=new Object[] {reFileID};
								RowMap refileRowMap=DBSql.getMap("SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",sqlParams);
								if(null!=refileRowMap && !refileRowMap.isEmpty()) {
									if(refileRowMap.getString("PLMETHODID").equals("control.policy") && (null==refileRowMap.getString("POLICYTYPE") || refileRowMap.getString("POLICYTYPE").equals("") || refileRowMap.getString("POLICYTYPE").equals("regulation"))) {
										//相关制度数据填充
										UoPProcessMap=new HashMap<String, Object>();
										fileType="reRegulationFile";
										taskId="";
										model =PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="+reFileID+"&sid="+sid+"&taskId="+taskId;
										UoPProcessMap.put("id", FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID", FILEID+"reRegulation");
										reRegulationMaps.add(UoPProcessMap);
									}else if(refileRowMap.getString("PLMETHODID").equals("data.form")) {
										//相关表单数据填充
										UoPProcessMap=new HashMap<String, Object>();
										fileType="reFormFile";
										taskId="";
										model =PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="+reFileID+"&sid="+sid+"&taskId="+taskId;
										UoPProcessMap.put("id", FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID", FILEID+"reForm");
										reFormMaps.add(UoPProcessMap);
									}else if(refileRowMap.getString("PLMETHODID").equals("control.policy") && refileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
										//相关操作指导数据填充
										UoPProcessMap=new HashMap<String, Object>();
										fileType="reI/O_L4File";
										taskId="";
										model =PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="+reFileID+"&sid="+sid+"&taskId="+taskId;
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
						//筛选流程KPI
						if(null!=PROCESSKPI && !PROCESSKPI.equals("")) {
							// Every KPI id found in BO_EU_PAL_FILE1 becomes a processKPIFile node,
							// whatever its method id.
							String[] PROCESSKPIIDS=PROCESSKPI.split(" ");
							for (String PROCESSKPIID : PROCESSKPIIDS) {
								sqlParams=new Object[] {PROCESSKPIID};
								RowMap refileRowMap=DBSql.getMap("SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",sqlParams);
								if(null!=refileRowMap && !refileRowMap.isEmpty()) {
									//相关要素填充
									UoPProcessMap=new HashMap<String, Object>();
									fileType="processKPIFile";
									taskId="";
									model =PALRepositoryCache.getCache().get(PROCESSKPIID);
									if(null!=model&&(model.isPublish()||model.isStop())) {
										taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
									}
									path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="+PROCESSKPIID+"&sid="+sid+"&taskId="+taskId;
									UoPProcessMap.put("id", FILEID+refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									// KPI files sit two levels below the process, under the "绩效"
									// group.
									UoPProcessMap.put("PARENTID", FILEID+"reProcessKPI");
									reYSMaps.add(UoPProcessMap);
								}
							}
						}
						//相关文件集合非空
						if(null!=reRegulationMaps && !reRegulationMaps.isEmpty()) {
							//分级节点填充
							UoPProcessMap=new HashMap<String, Object>();
							// The group node is appended after its children and only when there
							// are any, so empty groups never appear.
							UoPProcessMap.put("id", FILEID+"reRegulation");
							UoPProcessMap.put("text", "相关制度");
							UoPProcessMap.put("fileType", "reRegulation");
							UoPProcessMap.put("PARENTID", FILEID);
							reRegulationMaps.add(UoPProcessMap);
						}
						//相关文件集合非空
						if(null!=reFormMaps && !reFormMaps.isEmpty()) {
							//分级节点填充
							UoPProcessMap=new HashMap<String, Object>();
							UoPProcessMap.put("id", FILEID+"reForm");
							UoPProcessMap.put("text", "相关表单");
							UoPProcessMap.put("fileType", "reForm");
							UoPProcessMap.put("PARENTID", FILEID);
							reFormMaps.add(UoPProcessMap);
						}
						//相关文件集合非空
						if(null!=reIO_L4Maps && !reIO_L4Maps.isEmpty()) {
							//分级节点填充
							UoPProcessMap=new HashMap<String, Object>();
							UoPProcessMap.put("id", FILEID+"reI/O_L4");
							UoPProcessMap.put("text", "相关操作指导");
							UoPProcessMap.put("fileType", "reI/O_L4");
							UoPProcessMap.put("PARENTID", FILEID);
							reIO_L4Maps.add(UoPProcessMap);
						}
						//相关文件集合非空
						if(null!=reYSMaps && !reYSMaps.isEmpty()) {
							//分级节点填充
							UoPProcessMap=new HashMap<String, Object>();
							// KPI files get two grouping levels: process P1 → "P1reYS" (相关要素) →
							// "P1reProcessKPI" (绩效) → the files.
							UoPProcessMap.put("id", FILEID+"reYS");
							UoPProcessMap.put("text", "相关要素");
							UoPProcessMap.put("fileType", "reYS");
							UoPProcessMap.put("PARENTID", FILEID);
							reYSMaps.add(UoPProcessMap);
							//分级节点填充
							UoPProcessMap=new HashMap<String, Object>();
							UoPProcessMap.put("id", FILEID+"reProcessKPI");
							UoPProcessMap.put("text", "绩效");
							UoPProcessMap.put("fileType", "reProcessKPI");
							UoPProcessMap.put("PARENTID", FILEID+"reYS");
							reYSMaps.add(UoPProcessMap);
						}
						// Collected in tempMaps because adding to UoPProcessMaps while iterating
						// it with for-each would throw ConcurrentModificationException.
						tempMaps.addAll(reRegulationMaps);
						tempMaps.addAll(reFormMaps);
						tempMaps.addAll(reIO_L4Maps);
						tempMaps.addAll(reYSMaps);
					}
				}
				UoPProcessMaps.addAll(tempMaps);
				// More than one entry means the root plus at least one other node.
				if(UoPProcessMaps.size()>1) {
					for (Map uoPProcessMap : UoPProcessMaps) {
						// The root is found by fileType because deduplication reordered the list.
						if(String.valueOf(uoPProcessMap.get("fileType")).equals("UoPProcess")) {
							ro.put("rootId", String.valueOf(uoPProcessMap.get("id")));
						}
					}
					ro.put("nodes", UoPProcessMaps);
					//数据链路查询
					for (Map uoPProcessMap : UoPProcessMaps) {
						// Links come from comparing every node's id with every node's PARENTID, n²
						// checks. Example: process P1 with PARENTID equal to the root id yields
						// {from: root, to: P1}. The root has no PARENTID, so its text is "null"
						// and matches no id.
						String id=String.valueOf(uoPProcessMap.get("id"));
						for (Map pProcessMap : UoPProcessMaps) {
							String PARENTID=String.valueOf(pProcessMap.get("PARENTID"));
							if(id.equals(PARENTID)) {
								String childID=String.valueOf(pProcessMap.get("id"));
								linksMap=new LinkedHashMap<>();
								linksMap.put("from", id);
								linksMap.put("to", childID);
								linksMaps.add(linksMap);
							}
						}
					}
					//数据链路查询结束
					ro.put("links", linksMaps);
				}else {
					// With only the root left, the same empty graph as above is returned.
					ro.put("rootId", "");
					UoPProcessMaps=new ArrayList<Map>();
					ro.put("nodes", UoPProcessMaps);
					linksMaps=new LinkedList<>();
					ro.put("links", linksMaps);
					ro.info("您所查询的岗位暂无需执行的流程");
				}
			}

			//节点分类
			nodeAMaps=new ArrayList<Map>();
			nodeBMaps=new ArrayList<Map>();
			// Splits matched nodes by NODETYPE: the two base types go to typeA, the
			// "3"/"4"-suffixed types to typeB, any other type is counted only in the total.
			if(null!=nodeMaps && !nodeMaps.isEmpty()) {
				for (Map nodeReturnMap : nodeMaps) {
					//节点类型分类
					nodeTempMap=new HashMap<String, Object>();
					String NODETYPE=String.valueOf(nodeReturnMap.get("NODETYPE"));
					if(NODETYPE.equals("method_approval_node")||NODETYPE.equals("method_service_node")) {
						// In this branch typeA and typeB hold the same map objects as totalNode.
						nodeTempMap=nodeReturnMap;
						nodeAMaps.add(nodeTempMap);
					}else if(NODETYPE.equals("method_approval_node3")||NODETYPE.equals("method_service_node4")) {
						nodeTempMap=nodeReturnMap;
						nodeBMaps.add(nodeTempMap);
					}
				}
			}

			// Totals count node entries, so a node matched under two position names counts twice.
			totalNum=nodeMaps.size();
			aNum=nodeAMaps.size();
			bNum=nodeBMaps.size();
			ro.put("totalNodeNum", totalNum);
			ro.put("totalNode",nodeMaps);
			ro.put("typeANum", aNum);
			ro.put("typeA",nodeAMaps);
			ro.put("typeBNum", bNum);
			ro.put("typeB",nodeBMaps);
		}else {
			//我的流程查询
			int count=0;
			//流程与节点集合
			UoPProcessMaps=new ArrayList<Map>();
			nodeMaps=new ArrayList<Map>();
			linksMaps=new LinkedList<>();
			//根节点
			UoPProcessMap=new HashMap<String, Object>();
			// Same root construction as the position branch, with a different label.
			String rootuuId=SDK.getRuleAPI().executeAtScript("@" + "uuid" + "()");
			UoPProcessMap.put("id", rootuuId);
			UoPProcessMap.put("text", "我的流程");
			UoPProcessMap.put("fileType", "UoPProcess");
			UoPProcessMaps.add(UoPProcessMap);
			//查询速度起点
			long start = System.currentTimeMillis();
			//先筛选出来节点页签表拟度
			List<RowMap> nodeRowMaps=DBSql.getMaps("SELECT NODEID,NODENAME,NODETYPE,PLID,PLNAME,ACTIVITYNUMBER,ACTIVITYDESC,ROLE,ROLENAME,POST,POSTNAME FROM BO_EU_PAL_FILENODE6",new Object[] {});
			//获取当前用户岗位
			String POSITION_NAME = UserContext.fromUID(uid).getUserModel().getPositionName();
			// Only one position name, that of the user given by uid, is matched; with none set, no
			// nodes are collected.
			if (UtilString.isNotEmpty(POSITION_NAME)){
				for (RowMap nodeRowMap : nodeRowMaps) {
					//如果根据PLID在后台库缺失得不到数据的话，很有可能是此文件未发布，此节点不显示
					String PLID=nodeRowMap.getString("PLID");
					//后台库查询处于使用状态的模型文件
					RowMap fileRowMap=DBSql.getMap("SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,RELEVANTFILE,SUPPORTFILE,PROCESSKPI FROM BO_EU_PAL_FILE1 WHERE FILEID = ?",new Object[] {PLID});
					count++;
					// Same rule as the position branch: nodes whose file row is missing are
					// skipped.
					if(fileRowMap!=null) {
						// 查询属于本节点关联的岗位
						if(null!=nodeRowMap.getString("POST")&&nodeRowMap.getString("POST").contains(POSITION_NAME)) {
							//节点填充属性
							nodeMap=new HashMap<String, Object>();
							taskId="";
							model =PALRepositoryCache.getCache().get(nodeRowMap.getString("PLID"));
							if(null!=model&&(model.isPublish()||model.isStop())) {
								taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
							}
							path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="+nodeRowMap.getString("PLID")+"&sid="+sid+"&taskId="+taskId;
							nodeMap.put("NODENAME", nodeRowMap.getString("NODENAME"));
							nodeMap.put("PLNAME", nodeRowMap.getString("PLNAME"));
							nodeMap.put("NODETYPE", nodeRowMap.getString("NODETYPE"));
							nodeMap.put("path", path);
							nodeMap.put("ACTIVITYNUMBER", nodeRowMap.getString("ACTIVITYNUMBER"));
							nodeMap.put("ACTIVITYDESC", nodeRowMap.getString("ACTIVITYDESC"));
							nodeMap.put("ROLENAME", nodeRowMap.getString("ROLE"));
							nodeMap.put("POSTNAME", nodeRowMap.getString("POST"));
							//节点加入集合
							nodeMaps.add(nodeMap);
							//流程填充属性
							UoPProcessMap=new HashMap<String, Object>();
							fileType="process";
							// Here the process id is PLID itself, the same id the file row was
							// fetched by.
							model =PALRepositoryCache.getCache().get(PLID);
							if(null!=model&&(model.isPublish()||model.isStop())) {
								taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
							}
							path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="+PLID+"&sid="+sid+"&taskId="+taskId;
							UoPProcessMap.put("id", PLID);
							UoPProcessMap.put("text", fileRowMap.getString("PLNAME"));
							UoPProcessMap.put("path", path);
							UoPProcessMap.put("RELEVANTFILE", fileRowMap.getString("RELEVANTFILE"));
							UoPProcessMap.put("SUPPORTFILE", fileRowMap.getString("SUPPORTFILE"));
							UoPProcessMap.put("PROCESSKPI", fileRowMap.getString("PROCESSKPI"));
							UoPProcessMap.put("fileType", fileType);
							// Process nodes hang directly under the root, as in the position
							// branch.
							UoPProcessMap.put("PARENTID", rootuuId);
							//流程加入集合
							UoPProcessMaps.add(UoPProcessMap);
						}
					}
				}
			}else {
				// nodeMaps stays empty, so the empty-graph branch below also runs after this
				// message.
				ro.info("当前用户未设置岗位");
			}
			//查询速度终点
			long end = System.currentTimeMillis();
			//打印方法执行消耗的时间
			System.err.println("个人视图（我的流程）查询用时=========>" + (end - start)/1000 + "秒");
			//流程集合去重

			UoPProcessMaps = UoPProcessMaps.stream().collect(
					Collectors.collectingAndThen(
							Collectors.toCollection(
									() -> new TreeSet<>(Comparator.comparing(processMap -> String.valueOf(processMap.get("id"))))),
							ArrayList::new));

			//临时集合
			tempMaps=new ArrayList<Map>();
			//判断是否为空
			if(nodeMaps.size()==0) {
				// Empty result mirrors the position branch, with a message worded for the user's
				// own position.
				ro.put("rootId", "");
				UoPProcessMaps=new ArrayList<Map>();
				ro.put("nodes", UoPProcessMaps);
				linksMaps=new LinkedList<>();
				ro.put("links", linksMaps);
				ro.info("您的岗位暂无需执行的流程");
			}else {
				//开始挑选相关文件数据
				for (Map uoPProcessMap : UoPProcessMaps) {
					//临时集合赋空
					reRegulationMaps=new ArrayList<>();
					reFormMaps=new ArrayList<>();
					reIO_L4Maps=new ArrayList<>();
					reYSMaps=new ArrayList<>();
					//获取流程id
					String FILEID=String.valueOf(uoPProcessMap.get("id"));
					fileType=String.valueOf(uoPProcessMap.get("fileType"));
					// Children are built exactly as in the position branch, with the same id
					// prefixes and group ids.
					if(fileType.equals("process")) {
						String RELEVANTFILE=String.valueOf(uoPProcessMap.get("RELEVANTFILE"));
						String SUPPORTFILE=String.valueOf(uoPProcessMap.get("SUPPORTFILE"));
						String PROCESSKPI=String.valueOf(uoPProcessMap.get("PROCESSKPI"));
						//流程填充属性
						//伺机生成子节点
						//筛选相关文件
						if(null!=RELEVANTFILE && !RELEVANTFILE.equals("")) {
							String[] reFileIDs=RELEVANTFILE.split(" ");
							for (String reFileID : reFileIDs) {
								sqlParams=new Object[] {reFileID};
								RowMap refileRowMap=DBSql.getMap("SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",sqlParams);
								if(null!=refileRowMap && !refileRowMap.isEmpty()) {
									// Same classification order as the position branch, keeping
									// the I/O_L4 equals away from null POLICYTYPE values.
									if(refileRowMap.getString("PLMETHODID").equals("control.policy") && (null==refileRowMap.getString("POLICYTYPE") || refileRowMap.getString("POLICYTYPE").equals("") || refileRowMap.getString("POLICYTYPE").equals("regulation"))) {
										//相关制度数据填充
										UoPProcessMap=new HashMap<String, Object>();
										fileType="reRegulationFile";
										taskId="";
										model =PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="+reFileID+"&sid="+sid+"&taskId="+taskId;
										UoPProcessMap.put("id", FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID", FILEID+"reRegulation");
										reRegulationMaps.add(UoPProcessMap);
									}else if(refileRowMap.getString("PLMETHODID").equals("data.form")) {
										//相关表单数据填充
										UoPProcessMap=new HashMap<String, Object>();
										fileType="reFormFile";
										taskId="";
										model =PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="+reFileID+"&sid="+sid+"&taskId="+taskId;
										UoPProcessMap.put("id", FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID", FILEID+"reForm");
										reFormMaps.add(UoPProcessMap);
									}else if(refileRowMap.getString("PLMETHODID").equals("control.policy") && refileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
										//相关操作指导数据填充
										UoPProcessMap=new HashMap<String, Object>();
										fileType="reI/O_L4File";
										taskId="";
										model =PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="+reFileID+"&sid="+sid+"&taskId="+taskId;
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
						//筛选支持文件
						if(null!=SUPPORTFILE && !SUPPORTFILE.equals("")) {
							String[] reFileIDs=SUPPORTFILE.split(" ");
							for (String reFileID : reFileIDs) {
								sqlParams=new Object[] {reFileID};
								RowMap refileRowMap=DBSql.getMap("SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",sqlParams);
								if(null!=refileRowMap && !refileRowMap.isEmpty()) {
									if(refileRowMap.getString("PLMETHODID").equals("control.policy") && (null==refileRowMap.getString("POLICYTYPE") || refileRowMap.getString("POLICYTYPE").equals("") || refileRowMap.getString("POLICYTYPE").equals("regulation"))) {
										//相关制度数据填充
										UoPProcessMap=new HashMap<String, Object>();
										fileType="reRegulationFile";
										taskId="";
										model =PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="+reFileID+"&sid="+sid+"&taskId="+taskId;
										UoPProcessMap.put("id", FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID", FILEID+"reRegulation");
										reRegulationMaps.add(UoPProcessMap);
									}else if(refileRowMap.getString("PLMETHODID").equals("data.form")) {
										//相关表单数据填充
										UoPProcessMap=new HashMap<String, Object>();
										fileType="reFormFile";
										taskId="";
										model =PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="+reFileID+"&sid="+sid+"&taskId="+taskId;
										UoPProcessMap.put("id", FILEID+refileRowMap.getString("FILEID"));
										UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
										UoPProcessMap.put("path", path);
										UoPProcessMap.put("fileType", fileType);
										UoPProcessMap.put("PARENTID", FILEID+"reForm");
										reFormMaps.add(UoPProcessMap);
									}else if(refileRowMap.getString("PLMETHODID").equals("control.policy") && refileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
										//相关操作指导数据填充
										UoPProcessMap=new HashMap<String, Object>();
										fileType="reI/O_L4File";
										taskId="";
										model =PALRepositoryCache.getCache().get(reFileID);
										if(null!=model&&(model.isPublish()||model.isStop())) {
											taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
										}
										path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="+reFileID+"&sid="+sid+"&taskId="+taskId;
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
						//筛选流程KPI
						if(null!=PROCESSKPI && !PROCESSKPI.equals("")) {
							// KPI ids become processKPIFile nodes under the "绩效" group, whatever
							// their method id.
							String[] PROCESSKPIIDS=PROCESSKPI.split(" ");
							for (String PROCESSKPIID : PROCESSKPIIDS) {
								sqlParams=new Object[] {PROCESSKPIID};
								RowMap refileRowMap=DBSql.getMap("SELECT FILEID,PLNAME,PLMETHODID,PLLEVEL,PLORDERINDEX,POLICYTYPE FROM BO_EU_PAL_FILE1 WHERE FILEID=?",sqlParams);
								if(null!=refileRowMap && !refileRowMap.isEmpty()) {
									//相关要素填充
									UoPProcessMap=new HashMap<String, Object>();
									fileType="processKPIFile";
									taskId="";
									model =PALRepositoryCache.getCache().get(PROCESSKPIID);
									if(null!=model&&(model.isPublish()||model.isStop())) {
										taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
									}
									path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="+PROCESSKPIID+"&sid="+sid+"&taskId="+taskId;
									UoPProcessMap.put("id", FILEID+refileRowMap.getString("FILEID"));
									UoPProcessMap.put("text", refileRowMap.getString("PLNAME"));
									UoPProcessMap.put("path", path);
									UoPProcessMap.put("fileType", fileType);
									UoPProcessMap.put("PARENTID", FILEID+"reProcessKPI");
									reYSMaps.add(UoPProcessMap);
								}
							}
						}
						//相关文件集合非空
						if(null!=reRegulationMaps && !reRegulationMaps.isEmpty()) {
							//分级节点填充
							UoPProcessMap=new HashMap<String, Object>();
							UoPProcessMap.put("id", FILEID+"reRegulation");
							UoPProcessMap.put("text", "相关制度");
							UoPProcessMap.put("fileType", "reRegulation");
							UoPProcessMap.put("PARENTID", FILEID);
							reRegulationMaps.add(UoPProcessMap);
						}
						//相关文件集合非空
						if(null!=reFormMaps && !reFormMaps.isEmpty()) {
							//分级节点填充
							UoPProcessMap=new HashMap<String, Object>();
							UoPProcessMap.put("id", FILEID+"reForm");
							UoPProcessMap.put("text", "相关表单");
							UoPProcessMap.put("fileType", "reForm");
							UoPProcessMap.put("PARENTID", FILEID);
							reFormMaps.add(UoPProcessMap);
						}
						//相关文件集合非空
						if(null!=reIO_L4Maps && !reIO_L4Maps.isEmpty()) {
							//分级节点填充
							UoPProcessMap=new HashMap<String, Object>();
							UoPProcessMap.put("id", FILEID+"reI/O_L4");
							UoPProcessMap.put("text", "相关操作指导");
							UoPProcessMap.put("fileType", "reI/O_L4");
							UoPProcessMap.put("PARENTID", FILEID);
							reIO_L4Maps.add(UoPProcessMap);
						}
						//相关文件集合非空
						if(null!=reYSMaps && !reYSMaps.isEmpty()) {
							//分级节点填充
							UoPProcessMap=new HashMap<String, Object>();
							UoPProcessMap.put("id", FILEID+"reYS");
							UoPProcessMap.put("text", "相关要素");
							UoPProcessMap.put("fileType", "reYS");
							UoPProcessMap.put("PARENTID", FILEID);
							reYSMaps.add(UoPProcessMap);
							//分级节点填充
							UoPProcessMap=new HashMap<String, Object>();
							UoPProcessMap.put("id", FILEID+"reProcessKPI");
							UoPProcessMap.put("text", "绩效");
							UoPProcessMap.put("fileType", "reProcessKPI");
							UoPProcessMap.put("PARENTID", FILEID+"reYS");
							reYSMaps.add(UoPProcessMap);
						}
						// Children are collected outside UoPProcessMaps for the same iteration
						// reason as above.
						tempMaps.addAll(reRegulationMaps);
						tempMaps.addAll(reFormMaps);
						tempMaps.addAll(reIO_L4Maps);
						tempMaps.addAll(reYSMaps);
					}
				}
				UoPProcessMaps.addAll(tempMaps);
				if(UoPProcessMaps.size()>1) {
					for (Map uoPProcessMap : UoPProcessMaps) {
						if(String.valueOf(uoPProcessMap.get("fileType")).equals("UoPProcess")) {
							ro.put("rootId", String.valueOf(uoPProcessMap.get("id")));
						}
					}
					ro.put("nodes", UoPProcessMaps);
					//数据链路查询
					//全部流程进行循环
					for (Map uoPProcessMap : UoPProcessMaps) {
						// Same n² parent/child pairing as the position branch.
						String id=String.valueOf(uoPProcessMap.get("id"));
						for (Map pProcessMap : UoPProcessMaps) {
							//参数组合，便于前端绘制链路线条
							String PARENTID=String.valueOf(pProcessMap.get("PARENTID"));
							if(id.equals(PARENTID)) {
								String childID=String.valueOf(pProcessMap.get("id"));
								linksMap=new LinkedHashMap<>();
								linksMap.put("from", id);
								linksMap.put("to", childID);
								linksMaps.add(linksMap);
							}
						}
					}
					//数据链路查询结束
					ro.put("links", linksMaps);
				}else {
					ro.put("rootId", "");
					UoPProcessMaps=new ArrayList<Map>();
					ro.put("nodes", UoPProcessMaps);
					linksMaps=new LinkedList<>();
					ro.put("links", linksMaps);
					ro.info("您的岗位暂无需执行的流程");
				}
			}

			//节点分类
			nodeAMaps=new ArrayList<Map>();
			nodeBMaps=new ArrayList<Map>();
			if(null!=nodeMaps && !nodeMaps.isEmpty()) {
				for (Map nodeReturnMap : nodeMaps) {
					//节点类型分类
					nodeTempMap=new HashMap<String, Object>();
					String NODETYPE=String.valueOf(nodeReturnMap.get("NODETYPE"));
					if(NODETYPE.equals("method_approval_node")||NODETYPE.equals("method_service_node")) {
						// Unlike the position branch, typeA and typeB here hold copies of the node
						// maps.
						nodeTempMap.putAll(nodeReturnMap);
						nodeAMaps.add(nodeTempMap);
					}else if(NODETYPE.equals("method_approval_node3")||NODETYPE.equals("method_service_node4")) {
						nodeTempMap.putAll(nodeReturnMap);
						nodeBMaps.add(nodeTempMap);
					}
				}
			}

			totalNum=nodeMaps.size();
			aNum=nodeAMaps.size();
			bNum=nodeBMaps.size();
			ro.put("totalNodeNum", totalNum);
			ro.put("totalNode",nodeMaps);
			ro.put("typeANum", aNum);
			ro.put("typeA",nodeAMaps);
			ro.put("typeBNum", bNum);
			ro.put("typeB",nodeBMaps);
		}
		return ro.toString();
	}


	/**
	 * 查询部门
	 * @param uc
	 * @param params
	 * @return
	 */
	public String queryTermsDept(UserContext uc, RequestParams params){
		// Returns user details, the department tree and the file-type options for the department
		// view.
		ResponseObject ro = ResponseObject.newOkResponse();
		ArrayList<Map> currentLoginMaps=new ArrayList<Map>();
		LinkedHashMap<String, Object> currentLoginMap=new LinkedHashMap<String, Object>();
		currentLoginMap=new LinkedHashMap<String, Object>();
		currentLoginMap.put("title", "账号");
		currentLoginMap.put("text", uc.getUserModel().getUID());
		currentLoginMaps.add(currentLoginMap);
		currentLoginMap=new LinkedHashMap<String, Object>();
		currentLoginMap.put("title", "姓名");
		currentLoginMap.put("text", uc.getUserModel().getUserName());
		currentLoginMaps.add(currentLoginMap);
		currentLoginMap=new LinkedHashMap<String, Object>();
		currentLoginMap.put("title", "部门");
		// The department is shown as its cached full path name, unlike queryTermsPerson, which
		// shows only the name.
		currentLoginMap.put("text", uc.getDepartmentModel().getPathNameOfCache());
		currentLoginMaps.add(currentLoginMap);
		ro.put("personInfos", currentLoginMaps);
		//获取所有部门
		List<RowMap> deptMaps=DBSql.getMaps("SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX FROM ORGDEPARTMENT WHERE COMPANYID='8911e732-b42a-4556-853f-ad32761bcbee' AND CLOSED='0' AND DEPARTMENTNAME NOT IN ('澳优','系统管理','项目开发人员部门','奶酪事业部','离退人员部门','集团领导')",new Object[] {});;
		String nodeType=null;
		ArrayList<Map> deptNodes=new ArrayList<Map>();
		for (RowMap deptMap : deptMaps) {
			HashMap<String, Object> deptNode=new HashMap<String, Object>();
			nodeType="dept";
			deptNode.put("ID", deptMap.getString("ID"));
			deptNode.put("PARENTID", deptMap.getString("PARENTDEPARTMENTID"));
			deptNode.put("name", deptMap.getString("DEPARTMENTNAME"));
			deptNode.put("ORDERINDEX", deptMap.getString("ORDERINDEX"));
			deptNode.put("TLEVEL", deptMap.getString("LAYER"));
			deptNode.put("nodeType", nodeType);
			deptNodes.add(deptNode);
		}
		// TreeUtil.buildTree nests the departments by ID and PARENTID; the extra arguments differ
		// from the position tree's.
		List<Map> deptTreeNodes =  TreeUtil.buildTree("0", deptNodes, "0", "dept" , "3" , null);
		ro.put("deptTree", deptTreeNodes);

		//文件类型
		HashMap<String, Object> fileType=new HashMap<String, Object>();
		ArrayList<Map> fileTypes=new ArrayList<Map>();
		//各文件
		fileType=new HashMap<String, Object>();
		// The termsKey values are the fileType values deptView filters on; "totalFile" keeps every
		// file.
		fileType.put("termsKey","totalFile");
		fileType.put("termsVal","全部");
		fileTypes.add(fileType);
		fileType=new HashMap<String, Object>();
		fileType.put("termsKey","processFile");
		fileType.put("termsVal","流程");
		fileTypes.add(fileType);
		fileType=new HashMap<String, Object>();
		fileType.put("termsKey","policyFile");
		fileType.put("termsVal","制度");
		fileTypes.add(fileType);
		fileType=new HashMap<String, Object>();
		fileType.put("termsKey","guideFile");
		fileType.put("termsVal","操作指导");
		fileTypes.add(fileType);
		fileType=new HashMap<String, Object>();
		fileType.put("termsKey","formFile");
		fileType.put("termsVal","表单/模板");
		fileTypes.add(fileType);
		ro.put("fileTypes", fileTypes);
		return ro.toString();
	}


	/**
	 * 查询文件
	 * @param uc
	 * @param params
	 * @return
	 */
	public String deptView(UserContext uc, RequestParams params){
		// Returns the file tree and per-type counts for the chosen departments and file type.
		ResponseObject ro = ResponseObject.newOkResponse();
		// Any exception escaping the work below is printed and the response built so far, which
		// started as ok, is returned.
		try {
			//根据流程id，找到其他文件
			List<RowMap> fileRowMaps= new ArrayList<RowMap>();
			//获取参数
			String sid=_uc.getSessionId();
			String deptString=params.get("dept");
			String fileType=params.get("fileType");
			ArrayList<String> deptIDList=new ArrayList<String>();

			// Published, not stopped, EXT5 = '1' files of the two process methods and policies.
			// Forms are not selected here; they enter through getArrt. EXT3 is read as POLICYTYPE.
			String sql="SELECT ID AS FILEID,PLNAME,PLPARENTID,PLMETHODID,PLLEVEL,PLVERSIONID,PLORDERINDEX,EXT3 as POLICYTYPE FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISPUBLISH = 1 AND ISSTOP =0 AND EXT5 = '1' AND (PLMETHODID='process.epc' OR PLMETHODID='control.policy' OR PLMETHODID='process.flowchart')";
			ArrayList<RowMap> fileHandleRowMaps=new ArrayList<RowMap>();
			Map<String,Object> reFileMap = new HashMap<>();
			// Placeholder row passed to getArrt; the formFile branch below builds its own rows.
			RowMap reFileRowMap = new RowMap(reFileMap);
			long start = System.currentTimeMillis();
			List<RowMap>  fileListMap= DBSql.getMaps(sql,new Object[]{});

			// Holds the last issuing-department id read in the loop below; the formFile branch
			// stamps it on parent rows as PUBDEPT.
			String dempId="";
			//如果部门为空,则展示该用户部门及子部门的
			if(null==deptString||"".equals(deptString)) {
				// No department requested: start from the user's own department.
				String ucDeptID=_uc.getUserModel().getDepartmentId();
				//该部门路径下的用户取上两级部门
				String pathIdOfCache = _uc.getDepartmentModel().getPathIdOfCache();
				// Users under one fixed department path start two levels higher, through
				// GetNodesUtil.getParentDept.
				if (pathIdOfCache.contains("5c8e2d14-25a8-4baf-aa3a-344064007ef3")){
					ucDeptID= GetNodesUtil.getParentDept(ucDeptID,2);
				}

				deptIDList=new ArrayList<String>();
				// GetNodesUtil.getChildDept fills the list with the department and its
				// descendants.
				deptIDList=GetNodesUtil.getChildDept(ucDeptID, deptIDList);
				if(deptIDList!=null){
					// The list becomes its text form, such as "[d1, d2]", and later matching is a
					// substring test on that text.
					deptString=deptIDList.toString();
				}
			}
			System.err.println("查询部门视图===>"+fileListMap.size());

			for (RowMap rowMap : fileListMap) {
				//后台库查询处于使用状态的模型文件
				String id = rowMap.getString("FILEID");
				// Files whose model is not in the repository cache are skipped.
				PALRepositoryModel model =PALRepositoryCache.getCache().get(id);
				if(null != model){
					try {
						Integer PLLEVEL = model.getLevel();
						String methodId = model.getMethodId();
						//设置文件模型属性
						RepositoryAttribute repositoryAttribute = new RepositoryAttribute();
						// Model attributes keyed by attribute id; "Issuing_department" holds the
						// issuing departments.
						Map<String, JSONObject> queryRepositoryAttributeById = repositoryAttribute.queryRepositoryAttributeById(model.getId());
						if(null!=queryRepositoryAttributeById&&!queryRepositoryAttributeById.isEmpty()) {
							JSONObject Issuing_department = queryRepositoryAttributeById.get("Issuing_department");
							if(null!=Issuing_department&&!Issuing_department.equals("")) {
								JSONArray PUBDEPTJA = Issuing_department.getJSONArray("value");
								if (null != PUBDEPTJA && !PUBDEPTJA.isEmpty()) {
									for (Object PUBDEPTO : PUBDEPTJA) {
										// Each array entry is turned back into text and parsed, so
										// entries may be either JSON objects or JSON strings; only
										// "id" is read.
										JSONObject PUBDEPTJO = JSONObject.parseObject(String.valueOf(PUBDEPTO));
										dempId = PUBDEPTJO.getString("id");
										// Substring test: with deptString "[d1, d2]", id "d2"
										// matches. A file with two matching issuing departments is
										// added once for each.
										if (deptString.contains(dempId)) {
											fileHandleRowMaps.add(rowMap);
											if ("process.epc".equals(methodId) || "process.flowchart".equals(methodId)) {
												// Processes pull in forms linked through
												// support_files and R_relevant_flies; policies
												// through support_files and related_files. The
												// file's level is passed so each form lands one
												// level deeper.
												getArrt("support_files",model,dempId,PLLEVEL,reFileRowMap,fileHandleRowMaps);
												getArrt("R_relevant_flies",model,dempId,PLLEVEL,reFileRowMap,fileHandleRowMaps);
											} else if ("control.policy".equals(methodId)) {
												getArrt("support_files",model,dempId,PLLEVEL,reFileRowMap,fileHandleRowMaps);
												getArrt("related_files",model,dempId,PLLEVEL,reFileRowMap,fileHandleRowMaps);
											}
										}
									}

								}
							}
						}
					}catch (Exception e){
						// Per-model catch: the model name is printed and the loop moves on to the
						// next file.
						System.err.println("=="+"有问题的模型"+"===>"+model.getName());
					}
				}
			}
			fileRowMaps = fileHandleRowMaps;
			//查询速度终点
			long end = System.currentTimeMillis();

			// When no file matched any department, empty fileMaps and filesCount are put with the
			// no-file message.
			if(null!=fileRowMaps) {
				//筛选文档
				if(null!=fileType&&!"".equals(fileType)) {
					// A non-empty fileType rebuilds the list; a key other than the five offered by
					// queryTermsDept leaves it empty.
					fileHandleRowMaps=new ArrayList<RowMap>();
					if(null!=fileRowMaps&&!fileRowMaps.isEmpty()) {
						for (RowMap fileRowMap : fileRowMaps) {
							// The checks are independent, but each tests a different fileType
							// value, so a row is added by at most one of them.
							if(fileType.equals("processFile")&&(fileRowMap.getString("PLMETHODID").equals("process.epc")||fileRowMap.getString("PLMETHODID").equals("process.flowchart"))) {
								fileHandleRowMaps.add(fileRowMap);
							}
							// Policies count as regulations when POLICYTYPE is "regulation", null
							// or empty; the "regulation".equals form avoids calling equals on
							// null.
							if(fileType.equals("policyFile")&&fileRowMap.getString("PLMETHODID").equals("control.policy")&&("regulation".equals(fileRowMap.getString("POLICYTYPE"))||null==fileRowMap.getString("POLICYTYPE")||fileRowMap.getString("POLICYTYPE").equals(""))) {
								fileHandleRowMaps.add(fileRowMap);
							}
							if(fileType.equals("guideFile")&&fileRowMap.getString("PLMETHODID").equals("control.policy")&&"I/O_L4".equals(fileRowMap.getString("POLICYTYPE"))) {
								fileHandleRowMaps.add(fileRowMap);
							}
							// Forms are kept together with the file that owns them, unless the
							// owner is a framework; the owner row is one level up: form PLLEVEL 4
							// gives owner PLLEVEL 3.
							if(fileType.equals("formFile")&&fileRowMap.getString("PLMETHODID").equals("data.form")) {
								fileHandleRowMaps.add(fileRowMap);
								String PLPARENTID=fileRowMap.getString("PLPARENTID");
								PALRepositoryModel reFileModel=PALRepositoryCache.getCache().get(PLPARENTID);
								if(null!=reFileModel) {
									String PLMETHODID=reFileModel.getMethodId();
									String PUBDEPTTEMP=fileRowMap.getString("PUBDEPT");
									// Forms added by getArrt store PLLEVEL as an Integer, read
									// back here with getInt.
									Integer PLLEVEL=fileRowMap.getInt("PLLEVEL");
									if(!PLMETHODID.equals("process.framework")) {
										//added reFile for rowMap

										reFileMap = new HashMap<>();
										reFileMap.put("FILEID",reFileModel.getId());
										reFileMap.put("PLNAME",reFileModel.getName());
										reFileMap.put("PLPARENTID",reFileModel.getParentId());
										reFileMap.put("PLMETHODID",PLMETHODID);
										reFileMap.put("PUBDEPT",dempId);
										reFileMap.put("PLLEVEL",PLLEVEL-1);
										reFileMap.put("PLORDERINDEX",reFileModel.getOrderIndex());
										reFileRowMap = new RowMap(reFileMap);
										fileHandleRowMaps.add(reFileRowMap);
									}
								}
							}
							// "totalFile" keeps every row unchanged.
							if(fileType.equals("totalFile")) {
								fileHandleRowMaps.add(fileRowMap);
							}
						}
					}
				}
				// With no fileType the unfiltered list from the department step is used as is.
				fileRowMaps=fileHandleRowMaps;
				//开始版框挑选
				List<Map> fileMaps=new ArrayList<Map>();
				List<RowMap> frameRowMaps=new ArrayList<RowMap>();
				//数据初始化
				HashMap<String, Object> fileMap=new HashMap<String, Object>();
				HashMap<String, Object> frameMap=new HashMap<String, Object>();
				String nodeType=null;
				//计数
				LinkedHashMap<String, Object> filesCount=new LinkedHashMap<String, Object>();
				// Per-type counters for the summary; rows matching no type are listed but not
				// counted.
				Integer processFileNum=0;
				Integer policyFileNum=0;
				Integer guideFileNum=0;
				Integer formFileNum=0;
				//数据初始化
				String path="";
				PALRepositoryModel model=null;
				String taskId="";


				if(null!=fileRowMaps&&!fileRowMaps.isEmpty()) {
					// Collects the frame each file sits under, to build the branch of frames above
					// the files.
					List<String> frameIDs=new ArrayList<String>();
					for (RowMap fileRowMap : fileRowMaps) {
						String PLPARENTID=fileRowMap.getString("PLPARENTID");
						PALRepositoryModel reFileModel=PALRepositoryCache.getCache().get(PLPARENTID);
						if(null!=reFileModel) {
							String PLMETHODID=reFileModel.getMethodId();
							// A file directly under a framework uses its parent; otherwise the
							// grandparent is taken. Example: form F under process P under frame R
							// adds R.
							if(PLMETHODID.equals("process.framework")) {
								frameIDs.add(PLPARENTID);
							}else {
								String rePPLPARENTID=reFileModel.getParentId();
								frameIDs.add(rePPLPARENTID);
							}
						}
					}
					//获取层级
					frameIDs = frameIDs.stream().distinct().collect(Collectors.toList());
					// GetNodesUtil.getParentFrame adds frame rows for the id into the accumulated
					// list and returns it.
					for (String frameID : frameIDs) {
						frameRowMaps=GetNodesUtil.getParentFrame(frameID, frameRowMaps);
					}
					// Frames reached from several files collapse to one row per FRAMEID, sorted by
					// that id.
					frameRowMaps = frameRowMaps.stream().collect(
							Collectors.collectingAndThen(
									Collectors.toCollection(
											() -> new TreeSet<>(Comparator.comparing(frameRow -> frameRow.getString("FRAMEID")))),
									ArrayList::new));
					//塞入节点
					for (RowMap frameRowMap : frameRowMaps) {
						// Frame nodes use the same ID, PARENTID, name, ORDERINDEX and TLEVEL keys
						// as file nodes so the tree builder nests both.
						frameMap=new HashMap<String, Object>();
						nodeType="frame";
						frameMap.put("ID", frameRowMap.getString("FRAMEID"));
						frameMap.put("PARENTID", frameRowMap.getString("FRAMEPARENTID"));
						frameMap.put("name", frameRowMap.getString("FRAMENAME"));
						frameMap.put("ORDERINDEX", frameRowMap.getString("FRAMEORDERINDEX"));
						frameMap.put("TLEVEL", frameRowMap.getString("FRAMELEVEL"));
						frameMap.put("nodeType", nodeType);
						fileMaps.add(frameMap);
					}
					//添加文件节点
					for (RowMap fileRowMap : fileRowMaps) {
						fileMap=new HashMap<String, Object>();
						// Same type rules as the filter above; a row matching none gets no
						// fileType key.
						if(fileRowMap.getString("PLMETHODID").equals("process.epc")||fileRowMap.getString("PLMETHODID").equals("process.flowchart")) {
							fileMap.put("fileType", "processFile");
							processFileNum=processFileNum+1;

						} else if(fileRowMap.getString("PLMETHODID").equals("control.policy")&&(null==fileRowMap.getString("POLICYTYPE")||fileRowMap.getString("POLICYTYPE").equals("")||fileRowMap.getString("POLICYTYPE").equals("regulation"))) {
							fileMap.put("fileType", "policyFile");
							policyFileNum=policyFileNum+1;
						}else if(fileRowMap.getString("PLMETHODID").equals("control.policy")&&fileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
							fileMap.put("fileType", "guideFile");
							guideFileNum=guideFileNum+1;
						}else if(fileRowMap.getString("PLMETHODID").equals("data.form")) {
							fileMap.put("fileType", "formFile");
							formFileNum=formFileNum+1;
						}
						model =PALRepositoryCache.getCache().get(fileRowMap.getString("FILEID"));
						// taskId is set for any cached model here, not only published ones. Every
						// row above comes from a cached model, so each file gets its own taskId.
						if(null!=model) {
							// Every row here came from a cached model or was built from one, so
							// each lookup normally succeeds.
							taskId=TaskUtil.getLastPublishTaskIdByModelId(model.getId());
						}
						// The link opens the published file; nodeType is set after it on the same
						// line.
						path="./w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid="+fileRowMap.getString("FILEID")+"&sid="+sid+"&taskId="+taskId;						nodeType="file";
						fileMap.put("ID", fileRowMap.getString("FILEID"));
						// The file hangs under its parent id: a frame, or the owning file for
						// forms.
						fileMap.put("PARENTID", fileRowMap.getString("PLPARENTID"));
						fileMap.put("name", fileRowMap.getString("PLNAME"));
						fileMap.put("PLMETHODID", fileRowMap.getString("PLMETHODID"));
						fileMap.put("PUBDATETIME", fileRowMap.getString("PUBDATETIME"));
						fileMap.put("path", path);
						fileMap.put("ORDERINDEX", fileRowMap.getString("PLORDERINDEX"));
						// TLEVEL comes from a separate repository table by file id, not from the
						// PLLEVEL already on the row.
						String sqlsss="SELECT PLLEVEL FROM APP_ACT_COE_PAL_REPOSITORY_1124 WHERE ID = '"+fileRowMap.getString("FILEID")+"'";
						String leve=DBSql.getString(sqlsss);
						fileMap.put("TLEVEL", leve);
						fileMap.put("nodeType", nodeType);
						fileMaps.add(fileMap);
					}


					//数据树塞入
					List<Map> fileTreeNodes =  TreeUtil.buildTree("0", fileMaps, "process", "frame" ,null , null);

					// The frame and file nodes were nested by TreeUtil.buildTree just above; the
					// counts are reported alongside the tree.
					filesCount=new LinkedHashMap<String, Object>();
					filesCount.put("processFileNum", processFileNum);
					filesCount.put("policyFileNum", policyFileNum);
					filesCount.put("guideFileNum", guideFileNum);
					filesCount.put("formFileNum", formFileNum);
					ro.put("fileMaps", fileTreeNodes);
					ro.put("filesCount", filesCount);


				}else {
					// No rows: the "暂无文件" message with an empty tree and all four counters at
					// zero.
					filesCount=new LinkedHashMap<String, Object>();
					filesCount.put("processFileNum", processFileNum);
					filesCount.put("policyFileNum", policyFileNum);
					filesCount.put("guideFileNum", guideFileNum);
					filesCount.put("formFileNum", formFileNum);
					ro.ok("暂无文件");
					ro.put("fileMaps", fileMaps);
					ro.put("filesCount", filesCount);
				}



			}
		} catch (Exception e) {
			// The stack trace goes to standard error; the caller still gets a string response.
			e.printStackTrace();
		}
		return  ro.toString();
	}




	/**
	 * Variant of deptView's type filter that classifies policies by reading their designer
	 * definitions instead of POLICYTYPE.
	 */
	public void getind(String dempId, String fileType, List<RowMap> fileRowMaps, ArrayList<RowMap> fileHandleRowMaps, Map<String, Object> reFileMap, RowMap reFileRowMap) {
		fileHandleRowMaps=new ArrayList<RowMap>();
		if(null!=fileRowMaps&&!fileRowMaps.isEmpty()) {
			for (RowMap fileRowMap : fileRowMaps) {
				// Process rows are kept by method id alone.
				if(fileType.equals("processFile")&&(fileRowMap.getString("PLMETHODID").equals("process.epc")||fileRowMap.getString("PLMETHODID").equals("process.flowchart"))) {
					fileHandleRowMaps.add(fileRowMap);
				}
				if(fileType.equals("policyFile")&&fileRowMap.getString("PLMETHODID").equals("control.policy")) {
					try {
						// Reads the file's designer definition and scans its "elements"; each
						// shape named "regulation" stamps POLICYTYPE on the row and adds it, once
						// per such shape.
						BaseModel defineModel = CoeDesignerAPIManager.getInstance().getDefinition(fileRowMap.getString("FILEID"), 0);
						if (defineModel != null){
							String define = defineModel.getDefinition();
							JSONObject definition = JSONObject.parseObject(define);
							JSONObject elements = definition.getJSONObject("elements");
							for (String key : elements.keySet()) {
								JSONObject shape1 =  elements.getJSONObject(key);
								if ("regulation".equals(shape1.getString("name"))){
									fileRowMap.put("POLICYTYPE","regulation");
									fileHandleRowMaps.add(fileRowMap);
								}
							}
						}
					}catch (Exception e){

					}
				}
				if(fileType.equals("guideFile")&&fileRowMap.getString("PLMETHODID").equals("control.policy")) {
					try {
						// Same scan as above, looking for shapes named "I/O_L4".
						BaseModel defineModel = CoeDesignerAPIManager.getInstance().getDefinition(fileRowMap.getString("FILEID"), 0);
						if (defineModel != null){
							String define = defineModel.getDefinition();
							JSONObject definition = JSONObject.parseObject(define);
							JSONObject elements = definition.getJSONObject("elements");
							for (String key : elements.keySet()) {
								JSONObject shape1 =  elements.getJSONObject(key);
								if ("I/O_L4".equals(shape1.getString("name"))){
									fileRowMap.put("POLICYTYPE","I/O_L4");
									fileHandleRowMaps.add(fileRowMap);
								}
							}
						}
					}catch (Exception e){

					}
				}
				// Forms are kept with their non-framework owner one level up, as in deptView.
				if(fileType.equals("formFile")&&fileRowMap.getString("PLMETHODID").equals("data.form")) {
					fileHandleRowMaps.add(fileRowMap);
					String PLPARENTID=fileRowMap.getString("PLPARENTID");
					PALRepositoryModel reFileModel=PALRepositoryCache.getCache().get(PLPARENTID);
					if(null!=reFileModel) {
						String PLMETHODID=reFileModel.getMethodId();
						String PUBDEPTTEMP=fileRowMap.getString("PUBDEPT");
						Integer PLLEVEL=fileRowMap.getInt("PLLEVEL");
						if(!PLMETHODID.equals("process.framework")) {
							//added reFile for rowMap

							reFileMap = new HashMap<>();
							reFileMap.put("FILEID",reFileModel.getId());
							reFileMap.put("PLNAME",reFileModel.getName());
							reFileMap.put("PLPARENTID",reFileModel.getParentId());
							reFileMap.put("PLMETHODID",PLMETHODID);
							reFileMap.put("PUBDEPT",dempId);
							reFileMap.put("PLLEVEL",PLLEVEL-1);
							reFileMap.put("PLORDERINDEX",reFileModel.getOrderIndex());
							reFileRowMap = new RowMap(reFileMap);
							fileHandleRowMaps.add(reFileRowMap);
						}
					}
				}
			}
		}
	}
	/**
	 * Adds a row for every form linked to model through the attribute named by name; other linked
	 * files are ignored.
	 */
	public void getArrt(String name, PALRepositoryModel model, String dempId, Integer PLLEVEL, RowMap reFileRowMap,ArrayList<RowMap> fileHandleRowMaps){
	    // The cache returns the relations recorded on the model for that attribute.
	    List<DesignerShapeRelationModel> support_filesList = DesignerShapeRelationCache.getListByAttrId(model.getId(), "", name);
	    for (DesignerShapeRelationModel support : support_filesList) {
	        String supportFileId = support.getRelationFileId();
	        PALRepositoryModel reFileModel = PALRepositoryCache.getCache().get(supportFileId);
	        // Related files missing from the repository cache are skipped.
	        if (reFileModel != null) {
	            String PLMETHODID = reFileModel.getMethodId();
	            if (PLMETHODID.equals("data.form")) {
	                HashMap<String, Object> reFileMap = new HashMap<>();
	                reFileMap.put("FILEID", supportFileId);
	                reFileMap.put("PLNAME", reFileModel.getName());
	                // The form's parent is the file that links it, so it nests under that file in
	                // the tree.
	                reFileMap.put("PLPARENTID", model.getId());
	                reFileMap.put("PLMETHODID", PLMETHODID);
	                reFileMap.put("PUBDEPT", dempId);
	                // One level below the linking file: a process at level 3 gives its forms level
	                // 4.
	                reFileMap.put("PLLEVEL", PLLEVEL + 1);
	                reFileMap.put("PLORDERINDEX", reFileModel.getOrderIndex());
	                reFileRowMap = new RowMap(reFileMap);
	                fileHandleRowMaps.add(reFileRowMap);
	            }
	        }
	    }

	}
}

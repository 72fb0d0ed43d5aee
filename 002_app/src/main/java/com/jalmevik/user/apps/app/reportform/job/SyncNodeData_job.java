/*
 * Rebuilds the report table BO_EU_FILE_OPERATIONNODE from published-file and process-node data
 * each time the scheduler fires. Each run empties the table first. A fixed chain of methods then
 * runs: each reads its own source rows, counts files or nodes per department, age band or node
 * type, and turns ratios into percentages with at most two decimals. Each method inserts one row
 * per result set, with TYPE naming the step, NAME naming the figure and NODEDATA holding the
 * value. Department scope comes from the BD and FD entries in BO_EU_DEPT_ABBREVIATION, each
 * widened by GetNodesUtil.getChildDept, and a file or node belongs to a department when its
 * PUBDEPT text contains one of those ids. The methods share no fields, only the table, and each
 * also returns its results as a string.
 */
package com.jalmevik.user.apps.app.reportform.job;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.yili.reportform.util.GetNodesUtil;
import com.jalmevik.user.apps.yili.reportform.util.TreeUtil;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz does not start a second execution of the same job definition while one is still running,
 * so the delete at the start of a run cannot interleave with inserts from an overlapping run of
 * this job.
 */
@DisallowConcurrentExecution
/**
*<p>Description:同步节点分析相关数据<p>
*/
public class SyncNodeData_job implements IJob {
	
	
	/**
	 * Scheduler entry point; all work is handed to syncNodeData. A runtime exception that escapes
	 * that method leaves execute unchecked and is not wrapped in JobExecutionException.
	 */
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		syncNodeData();
	}
	
	/**
	* 同步节点分析相关数据
	*/
	public void syncNodeData(){
		
		// Runs before every step because every step only inserts rows; clearing first keeps a
		// single set of rows per run. The public step methods can also be called on their own, but
		// then they add rows next to the existing ones instead of replacing them. If a step fails
		// after this delete, its TYPE rows stay absent until the next successful run.
		DBSql.update("delete from BO_EU_FILE_OPERATIONNODE");
		
		// Each guarded step has its own try, so a failure is printed and the next step still runs.
		// The first three catch Exception. The publish-time step catches only ParseException, so a
		// runtime exception thrown there leaves syncNodeData and skips every later step.
		try{
			//同步 业务域文件数量&所属地文件数量
			System.out.println("文件数量同步开始======>");
			deptFileCount();
		} catch (Exception e){
			System.out.println("===文件数量同步异常=>" + e.getMessage());
		}
		try{
			//同步所属域流程&文件年度更新率
			System.out.println("部门文件年度更新率同步开始======>");
			deptFileYearRenewRate();
		} catch (Exception e){
			System.out.println("===部门文件年度更新率同步异常=>" + e.getMessage());
		}
		try{
			//同步所属域流程&文件年度更新情况
			System.out.println("部门文件年度更新情况同步开始======>");
			deptFileYearRenewSituation();
		} catch (Exception e){
			System.out.println("===部门文件年度更新情况同步异常=>" + e.getMessage());
		}
		try{
			System.out.println("文件发布时间分布同步开始======>");
			filePubTimeDistribution();
		} catch (ParseException e){
			System.out.println("===文件发布时间分布同步异常=>" + e.getMessage());
		}
		
		//同步节点分析 所属域&所属地流程节点信息
		nodeAnalysis();
		
		//同步节点分析筛选条件
		try{
			// Guarded separately from its neighbours. nodeAnalysis just before it and the approval
			// and operation steps after it run without a try, so an exception from any of those
			// ends the run at that point and the remaining steps write nothing.
			nodeAnalysisTerms();
		} catch (Exception e){
			System.out.println("===节点分析筛选条件同步异常=>" + e.getMessage());
		}
				
		//同步审批节点信息
		deptNodeAttrApproval();
		//同步操作节点信息
		deptNodeAttrOperation();
	
	}
	
	/**
	 * 同步节点分析 所属域&所属地流程节点信息
	 * @return
	 */
	public String nodeAnalysis(){
		
		// Counts the process nodes of current (FILESTATE '1') EPC and flowchart files and stores
		// seven summary figures. Rows come from a left join of nodes to files and are then
		// narrowed by unit and field; with unit fixed to 'all' and field empty, every queried node
		// row is kept. Approval nodes are method_approval_node and method_service_node, and
		// operation nodes are method_approval_node3 and method_service_node4. The online and IT
		// shares are taken against the approval and operation counts, not against the total.
		System.out.println("======流程节点分析======");
		
		HashMap<String,Object> ro =new HashMap<>();
		String unit = "all";
		String field = "";
		
		/**
		 * 节点分析查询:部门展开下拉框、支撑部门展开下拉框数据查询
		 */
		//筛选框 部门信息划分
		ArrayList<String> deptIDList = new ArrayList<>();
		ArrayList<Map> fieldList = new ArrayList<>();
		// Formats percentages in the default locale with at most two fraction digits and no forced
		// trailing zeros: 100/3 becomes '33.33' and 50.0 becomes '50'. The rates are stored as
		// these strings, not as numbers.
		NumberFormat numberformat = NumberFormat.getInstance();//创建一个数值格式化对象
	 	numberformat.setMaximumFractionDigits(2);//保留小数位数
	 	
	 	//查询文件节点信息
	 	String uuIdSQL = "SELECT BN.NODEID,BN.NODETYPE,BF.FILEID,BF.PLPARENTID,BF.PUBDEPT FROM BO_EU_PAL_FILENODE5 BN LEFT JOIN BO_EU_PAL_FILE1 BF ON BN.PLID=BF.FILEID WHERE BF.FILESTATE='1' AND BF.PLMETHODID in ('process.epc','process.flowchart')";
	 	
	 	// One row per node, so a file with several nodes contributes several rows that share the
	 	// same FILEID, PLPARENTID and PUBDEPT.
	 	List<RowMap> nodeRowMaps = DBSql.getMaps(uuIdSQL, new Object[0]);
	 	
	 	 //存储展开部门节点数据
	 	ArrayList<RowMap> nodeHandleMaps = new ArrayList<RowMap>();
	 	// unit selects the department scope. 'all' keeps every row; any other id is expanded
	 	// through getChildDept, and a row is kept when its PUBDEPT contains one of the returned
	 	// ids. In both branches nodeRowMaps is replaced by the kept rows before the field filter
	 	// runs.
	 	if(null != unit && !unit.equals("")){
			if("all".equals(unit)){
				for(RowMap fileRowMap:nodeRowMaps){
					nodeHandleMaps.add(fileRowMap);
				}
			} else {
				nodeHandleMaps = new ArrayList<RowMap>();
				deptIDList = new ArrayList<>();
				deptIDList = GetNodesUtil.getChildDept(unit,deptIDList);
				
				for(String deptID:deptIDList){
					for(RowMap fileMap:nodeRowMaps){
						// The test is a substring match on PUBDEPT. A row whose PUBDEPT contains
						// several of the listed ids is added once.
						if(fileMap.getString("PUBDEPT").contains(deptID) && !nodeHandleMaps.contains(fileMap)){
							nodeHandleMaps.add(fileMap);
						}
					}
				}
			}
			nodeRowMaps = nodeHandleMaps;
		 }
	 	 
	 	//支撑法规
		if(null != field && !field.equals("")){
			if("all".equals(field)){
				for(RowMap fileRowMap:nodeRowMaps){
					nodeHandleMaps.add(fileRowMap);
				}
			 } else {
				 nodeHandleMaps = new ArrayList<RowMap>();
				 fieldList = new ArrayList<>();
				 fieldList = GetNodesUtil.getChildFrame(field,"",fieldList);
				 
				 for(Map fieldMap:fieldList){
					 String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
					 
					 for(RowMap fileMap:nodeRowMaps){
						 if(fileMap.getString("PLPARENTID").equals(fieldID)){
							 nodeHandleMaps.add(fileMap);
						 }
					 }
				 }
		     }
			 nodeRowMaps = nodeHandleMaps;
		}
	 	
		// Counters start at zero and the rate strings at '0'. These defaults are what gets stored
		// for any ratio whose denominator turns out to be zero.
		Integer nodeTotalNum = 0;
		Integer approvalNodeNum = 0;
		Integer operationNodeNum = 0;
		Integer onlineNodeNum = 0;
		Integer itsysNodeNum = 0;
		
		String approvalRrationate = "0";
		String operationRate = "0";
		String onlineRate = "0";
		String itsysRate = "0";
		
		// nodeTotalNum is the divisor for the approval and operation shares, so this guard keeps
		// an empty row list on the all-zero branch below.
		if(null != nodeRowMaps  && !nodeRowMaps.isEmpty()){
			 nodeTotalNum = nodeRowMaps.size();
			 System.out.println("========nodeRowMaps=========="+nodeRowMaps.size());
			 approvalNodeNum = 0;
			 operationNodeNum = 0;
			 onlineNodeNum = 0;
			 itsysNodeNum = 0;
			 
			 // A node can raise two counters. method_approval_node counts as both approval and
			 // online, and method_approval_node3 as both operation and IT. Example: node types
			 // approval_node, service_node, approval_node3 and one other type (all with the
			 // method_ prefix) give total 4, approval 2, operation 1, online 1 and IT 1.
			 for(RowMap nodeRowMap:nodeRowMaps){
	    		    if(nodeRowMap.getString("NODETYPE").equals("method_approval_node") || nodeRowMap.getString("NODETYPE").equals("method_service_node")){
	    		    	approvalNodeNum++;
	    		    }
	    		    if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3") || nodeRowMap.getString("NODETYPE").equals("method_service_node4")){
	    		    	operationNodeNum++;
	    		    }
	    		    if(nodeRowMap.getString("NODETYPE").equals("method_approval_node")){
	    		    	onlineNodeNum++;
	    		    }
	    		    if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3")){
	    		    	itsysNodeNum++;
	    		    }
	    		}
	    		
	    		//审批节点占比
	    		approvalRrationate = numberformat.format((float)approvalNodeNum/(float)nodeTotalNum * 100);
	    		//操作节点占比
	    		operationRate = numberformat.format((float)operationNodeNum/(float)nodeTotalNum * 100);
	    		//线上审批节点占比
	    		if(approvalNodeNum != 0){
	    			// The online share is measured against approval nodes only. Continuing the
	    			// example, online is 1 of 2, giving '50'; the approval share is 2 of 4, also
	    			// '50'; and the operation share is 1 of 4, giving '25'. When there are no
	    			// approval nodes, the '0' default stays.
	    			onlineRate = numberformat.format((float)onlineNodeNum/(float)approvalNodeNum * 100);
	    		}
	    		//IT审批节点占比
	    		if(operationNodeNum != 0){
	    			// The IT share likewise divides by operation nodes, so in the example 1 of 1
	    			// gives '100'. With no operation nodes, the '0' default stays.
	    			itsysRate = numberformat.format((float)itsysNodeNum/(float)operationNodeNum * 100);
	    		}
	    		
	    		// onlineNodeNum and itsysNodeNum feed only the two shares and are not stored. ro
	    		// therefore holds seven keys: three counts and four rate strings.
	    		ro.put("nodeTotalNum", nodeTotalNum);
	    		ro.put("approvalNodeNum", approvalNodeNum);
	    		ro.put("approvalRrationate", approvalRrationate);
	    		ro.put("onlineRate", onlineRate);
	    		ro.put("operationNodeNum", operationNodeNum);
	    		ro.put("operationRate", operationRate);
	    		ro.put("itsysRate", itsysRate);
	    		
	    	} else {
	    		// The empty case writes the same seven keys with zero values, so a completed run
	    		// always produces seven rows of this TYPE, whatever the data.
	    		nodeTotalNum = 0;
	    		approvalNodeNum = 0;
	    		operationNodeNum = 0;
	    		onlineNodeNum = 0;
	    		itsysNodeNum = 0;
	    		
	    		approvalRrationate = "0";
	    		operationRate = "0";
	    		onlineRate = "0";
	    		itsysRate = "0";
	    		
	    		ro.put("nodeTotalNum", nodeTotalNum);
	    		ro.put("approvalNodeNum", approvalNodeNum);
	    		ro.put("approvalRrationate", approvalRrationate);
	    		ro.put("onlineRate", onlineRate);
	    		ro.put("operationNodeNum", operationNodeNum);
	    		ro.put("operationRate", operationRate);
	    		ro.put("itsysRate", itsysRate);
	    	}
		
		// One row per ro entry, all under the same TYPE. NAME is the map key and NODEDATA is the
		// Integer or String itself. The insertion order follows HashMap iteration and carries no
		// meaning. Every row is created under the user context built from UID 'admin'.
		Set<String> keySet = ro.keySet();
		for (String name : keySet) {
			BO bo = new BO();
			bo.set("TYPE", "流程节点总数");
			bo.set("NAME", name);
			bo.set("NODEDATA", ro.get(name));
			SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE", bo, UserContext.fromUID("admin"));
		}
		
		// Returns the map's toString, in the form {nodeTotalNum=4, approvalNodeNum=2, ...};
		// syncNodeData ignores this value.
		return ro.toString();
	}
	
	/**
	 * 同步节点分析筛选条件
	 * @return
	 */
	public String nodeAnalysisTerms(){
		
		// Builds the two filter trees for node analysis and stores each one as a row. The
		// department tree comes from open ORGDEPARTMENT rows of one company, minus a fixed list of
		// excluded ids. The framework tree comes from every level-1 frame with a non-null
		// FRAMETYPE, together with the entries getChildFrame returns for it. Both sources are
		// flattened into maps keyed ID, PARENTID, name, ORDERINDEX and TLEVEL before
		// TreeUtil.buildTree assembles them.
		long start = System.currentTimeMillis();
		HashMap<String,Object> ro =new HashMap<>();
		
		 /**
		  * 部门信息查询
		  */
		 //查询部门数据
		 List<RowMap> deptMaps = DBSql.getMaps("SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX FROM ORGDEPARTMENT WHERE COMPANYID='8911e732-b42a-4556-853f-ad32761bcbee' AND CLOSED='0' AND ID not in ('5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe','e79281b1-2f81-4895-b30e-9f96e9ad0e2c','53d3076d-cd2d-4f5b-bacb-8e93273e9f44','9c795620-93c6-485c-b9fa-93536c988da8','12d42abb-a58f-411b-8c71-0a421a27eafc','65048aee-157f-49f2-a2dc-5903dd26f519')", new Object[0]);
		 
		 HashMap<String,Object> deptNode = null;
		 String type = null;
		 
		 ArrayList<Map> deptNodes = new ArrayList<>();
		 
		 // Each open department becomes a plain map tagged nodeType 'dept'. ORDERINDEX and TLEVEL
		 // stay strings here, while the framework nodes below carry them as Integers.
		 for(RowMap deptMap:deptMaps){
			//部门树
			deptNode = new HashMap<String,Object>();//存储部门树节点对象
			type = "dept";//dept表示 部门 node表示人
			
			deptNode.put("ID", deptMap.getString("ID"));
			deptNode.put("PARENTID",deptMap. getString("PARENTDEPARTMENTID"));
			deptNode.put("name", deptMap.getString("DEPARTMENTNAME"));
			deptNode.put("ORDERINDEX", deptMap.getString("ORDERINDEX"));
			deptNode.put("TLEVEL", deptMap.getString("LAYER"));
			deptNode.put("nodeType", type);
			deptNodes.add(deptNode);
		}
		 
		 // The tree returned here, not the flat deptNodes list, is what gets stored and returned.
		 List<Map> deptTreeNodes = TreeUtil.buildTree("1",deptNodes,"0","dept","3",null);
		 
		
		 
		 /**
		  * 法规数据查询
		  */
		 
		 ArrayList<Map> frameList = new ArrayList<>();//存储法规层数据
		 ArrayList<Map> fieldMaps = new ArrayList<>();//存储所属地/所属域
		 
		 //查询所有一级数据
		 List<RowMap> L1Maps = DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMETYPE,FRAMEORDERINDEX FROM BO_EU_PAL_FRAME WHERE FRAMELEVEL=1 AND FRAMETYPE IS NOT NULL ", new Object[0]);
		 // 'Y' is passed as the hasRoot argument of getChildFrame for every level-1 frame, and
		 // each call's result list is appended to fieldMaps in the order the query returns the
		 // level-1 frames.
		 String hasRoot = "Y";
		 
		 // No level-1 frames leaves fieldMaps empty, and the framework tree is then built from an
		 // empty list.
		 if(null == L1Maps || L1Maps.isEmpty()){
			 	
		 }else{
			 for(RowMap l1Map:L1Maps){
				 String L1ID = l1Map.getString("FRAMEID");
				 frameList = new ArrayList<>();
				 frameList = GetNodesUtil.getChildFrame(L1ID,hasRoot,frameList);
				 fieldMaps.addAll(frameList);
			 }
		 }
		 
		 HashMap<String,Object> fieldNode = null;
		 ArrayList<Map> fieldNodes = new ArrayList<>();
		 for(Map fieldMap:fieldMaps){
			 //法规树
			 	fieldNode = new HashMap<String,Object>();//存储法规树节点对象
			 
				// String.valueOf turns a null map value into the four-letter text 'null', so a
				// frame without FRAMEPARENTID gets that text as PARENTID rather than Java null.
				fieldNode.put("ID", String.valueOf(fieldMap.get("FRAMEID")));
				fieldNode.put("PARENTID", String.valueOf(fieldMap.get("FRAMEPARENTID")));
				fieldNode.put("name", String.valueOf(fieldMap.get("FRAMENAME")));
				// The order index and level are parsed as integers. A null or non-numeric
				// FRAMEORDERINDEX or FRAMELEVEL throws NumberFormatException here. That ends this
				// method; syncNodeData logs it and goes on with the remaining steps.
				fieldNode.put("ORDERINDEX", Integer.valueOf(String.valueOf(fieldMap.get("FRAMEORDERINDEX"))));
				fieldNode.put("TLEVEL", Integer.valueOf(String.valueOf(fieldMap.get("FRAMELEVEL"))));
				
				fieldNodes.add(fieldNode);	
		 }
		 
		 List<Map> fieldTreeNodes = TreeUtil.buildTree("1",fieldNodes,"process",null,null,null);
		 
		 JSONObject deptJson = new JSONObject();
		 JSONArray deptTreeNodesArry = new JSONArray();
		for(Map map:deptTreeNodes){
			Set keySet = map.keySet();
			for(Object object:keySet){
				String key = object.toString();
				String value = map.get(key).toString();
				deptJson.put(key, value);
			}
			deptTreeNodesArry.add(deptJson);
		}
		 
		 JSONObject fieldTreeNodesJson = new JSONObject();
		 JSONArray fieldTreeNodesArry = new JSONArray();
		 for(Map map:fieldTreeNodes){
			 Set keySet = map.keySet();
			 for(Object object:keySet){
				String key = object.toString();
				String value = map.get(key).toString();
				fieldTreeNodesJson.put(key, value);
			}
			fieldTreeNodesArry.add(fieldTreeNodesJson);
		 }
		
		
		// Two rows share this TYPE and differ only in NAME. NODEDATA receives the lists returned
		// by buildTree directly.
		BO bo1 = new BO();
		bo1.set("TYPE", "节点分析筛选条件");
		bo1.set("NAME", "deptTreeNodes");
		bo1.set("NODEDATA", deptTreeNodes);
		SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE", bo1, UserContext.fromUID("admin"));
		
		BO bo2 = new BO();
		bo2.set("TYPE", "节点分析筛选条件");
		bo2.set("NAME", "fieldTreeNodes");
		bo2.set("NODEDATA", fieldTreeNodes);
		SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE", bo2, UserContext.fromUID("admin"));
		
		ro.put("deptTreeNodes", deptTreeNodes);
		ro.put("fieldTreeNodes", fieldTreeNodes);
		
		// Elapsed time is printed in whole seconds; long division drops the remainder, so 1999 ms
		// prints as 1.
		long end = System.currentTimeMillis();
		System.out.println("======加载筛选框用时====="+((end-start)/1000));
		return ro.toString();
	}
	
	/**
	* 二、所属域不同部门文件数量查询
	*/
	public String deptFileCount()
	{
		// Counts files per department for the BD and FD entries of the abbreviation table and
		// stores the two lists as rows. The file query covers EPC, flowchart, policy and form
		// files in any FILESTATE. Each department is expanded with getChildDept, and a file is
		// attributed when its PUBDEPT contains any of the returned ids. Each entry records deptID,
		// the ABBREVIATION as deptName, and fileCount.
		ResponseObject ro = ResponseObject.newOkResponse();
		
		ArrayList<String> deptIDList = new ArrayList<>();
		JSONObject deptFileCountMap = new JSONObject();
		JSONArray BDFileCountMaps = new JSONArray();
		JSONArray FDFileCountMaps = new JSONArray();
		
		Integer fileCount = 0;
		
		//所有文件基本信息
		List<RowMap> fileRowMaps = DBSql.getMaps("SELECT FILEID,PUBDEPT,PLPARENTID,PLMETHODID,POLICYTYPE,FILESTATE,VIEWCOUNT FROM BO_EU_PAL_FILE1 WHERE PLMETHODID='process.epc' OR PLMETHODID='process.flowchart' OR PLMETHODID='control.policy' OR PLMETHODID='data.form'", new Object[0]);
		//通过部门简称表查询对应的部门id和部门名称
		List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'", new Object[0]);
		// All three lists are loaded once and then scanned in memory for every department. The
		// work therefore grows with the number of departments times their sub-department ids times
		// the number of files.
		List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'", new Object[0]);
				
		// An empty BD list leaves BDFileCountMaps empty, but its row is still written with an
		// empty array.
		if(null == BDInfoMaps || BDInfoMaps.isEmpty()){
			 		
		 } else {
			 for(RowMap bdInfoMap:BDInfoMaps){
				 
				 //存储部门文件数量map对象
				 deptFileCountMap = new JSONObject();
				 // fileCount is reset and a new countedFileIds set is created for each department.
				 // A file shared by two departments therefore counts once in each of them, and
				 // only de-duplication within one department applies.
				 fileCount = 0;
				 
				 String bdDeptID = bdInfoMap.getString("DEPTID");
				 //先获取自己下面的所有部门，再去对比
				 deptIDList = new ArrayList<>();
				 deptIDList = GetNodesUtil.getChildDept(bdDeptID,deptIDList);
				 
				 // When getChildDept returns null or an empty list, the department still gets an
				 // entry with fileCount 0.
				 if(null != deptIDList && !deptIDList.isEmpty()) {
					 
					 Set<String> countedFileIds = new HashSet<>();
					 for(String deptID:deptIDList){
						 
						 //获取所属部门下的所有文件数量
						 for(RowMap fileRowMap:fileRowMaps){
							// Matching is by substring on PUBDEPT. A file whose PUBDEPT holds
							// several ids from the same list is counted once.
							if(fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))){
								fileCount++;
							}
						 }
					 }
				 }
				 
				 deptFileCountMap.put("deptID", bdDeptID);
				 deptFileCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
				 deptFileCountMap.put("fileCount", fileCount);
				 
				 BDFileCountMaps.add(deptFileCountMap);
			}
		}
		
		 
		if(null == FDInfoMaps || FDInfoMaps.isEmpty()){
			 		
		} else {
				// Same counting as the BD loop, over the FD departments, with the results going
				// into FDFileCountMaps.
				for(RowMap fdInfoMap:FDInfoMaps){
						//存储部门文件数量map对象
						deptFileCountMap = new JSONObject();
					    fileCount = 0;
					 
						String fdDeptID = fdInfoMap.getString("DEPTID");
						//先获取自己下面的所有部门，再去对比
						deptIDList = new ArrayList<>();
						deptIDList = GetNodesUtil.getChildDept(fdDeptID,deptIDList);
						
						if(null != deptIDList && !deptIDList.isEmpty()) {
							Set<String> countedFileIds = new HashSet<>();
							for(String deptID:deptIDList){
								//获取所属部门下的所有文件数量
								for(RowMap fileRowMap:fileRowMaps){
									if(fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))){
										fileCount++;
									}
								}
							}
						}
							 
						
						deptFileCountMap.put("deptID", fdDeptID);
						deptFileCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
						deptFileCountMap.put("fileCount", fileCount);
									
						FDFileCountMaps.add(deptFileCountMap);
				}
		}
		
		// ro carries the same two arrays only for the returned string; the two rows written below
		// hold the data.
		ro.put("BDFileCount", BDFileCountMaps);
		ro.put("FDFileCount", FDFileCountMaps);
		
		BO bo1 = new BO();
		bo1.set("TYPE", "部门文件数量");
		bo1.set("NAME", "BDFileCount");
		bo1.set("NODEDATA", BDFileCountMaps);
		SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE", bo1, UserContext.fromUID("admin"));
		
		BO bo2 = new BO();
		bo2.set("TYPE", "部门文件数量");
		bo2.set("NAME", "FDFileCount");
		bo2.set("NODEDATA", FDFileCountMaps);
		SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE", bo2, UserContext.fromUID("admin"));
		
		return ro.toString();
	}
	
	
	/**
	* 三、所属域不同部门文件年度更新率
	*/
	public String deptFileYearRenewRate()
	{
		// Computes, for each BD and FD department, the share of its published EPC, policy and
		// flowchart files whose PUBLISHDATE text contains the current year. The files are read
		// from APP_ACT_COE_PAL_REPOSITORY with ISPUBLISH = 1. The rate is newFileNum / deptFileNum
		// * 100, formatted with at most two decimals: 3 new files out of 8 gives '37.5', and a
		// department with no matched files gets '0'.
		ResponseObject ro = ResponseObject.newOkResponse();
		
		JSONObject renewRateMap= new JSONObject();
		JSONArray BDRenewRateMaps = new JSONArray();//存储【业务域】部门文件年度更新率
		JSONArray FDRenewRateMaps = new JSONArray();//存储【所属地】部门文件年度更新率
		
		ArrayList<String> deptIDList = new ArrayList<>();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		
		Integer deptFileNum =0;//部门文件总数
		Integer newFileNum = 0;//部门年度新增文件数
		String renewRate = null;//部门年文件更新率
		
		// nowYear is read once from the local clock, so every department in a run is measured
		// against the same year.
		LocalDateTime now = LocalDateTime.now();
        int nowYear = now.getYear();
		
		NumberFormat numberformat = NumberFormat.getInstance();//创建一个数值格式化对象
	 	numberformat.setMaximumFractionDigits(2);//保留小数位数
		
		//所有已发布文件基本信息
		List<RowMap> fileRowMaps = DBSql.getMaps("SELECT ID AS FILEID,EXT6 AS PUBDEPT,PUBLISHDATE,EXT5 AS FILESTATE FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISPUBLISH = 1 AND (PLMETHODID='process.epc' OR PLMETHODID='control.policy' OR PLMETHODID='process.flowchart')", new Object[0]);
		List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'", new Object[0]);
		List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'", new Object[0]);
		
		if(null == BDInfoMaps || BDInfoMaps.isEmpty()){
		 		
		} else {
					for(RowMap bdInfoMap:BDInfoMaps){
							//存储部门文件年度更新率Map对象
							renewRateMap= new JSONObject();
						
							//初始化部门文件总数、部门年度新增文件数、部门年文件更新率值
							deptFileNum = 0;
							newFileNum = 0;
							renewRate = null;
						
							String bdDeptID = bdInfoMap.getString("DEPTID");
							//先获取自己下面的所有部门，再去对比	
							deptIDList = new ArrayList<>();
							deptIDList = GetNodesUtil.getChildDept(bdDeptID,deptIDList);
								
							if(null != deptIDList && !deptIDList.isEmpty()) {
									Set<String> countedFileIds = new HashSet<>();
									for(String deptID:deptIDList){
										//获取所属部门下的所有文件信息
										for(RowMap fileRowMap:fileRowMaps){
											if(fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))){
												//获取部门文件总数
												deptFileNum++;
												//获取部门年度新增文件数
												String publishDate = fileRowMap.getString("PUBLISHDATE");
												// The year test looks for the year digits anywhere
												// in the PUBLISHDATE text, not only at its start. An
												// empty or null date counts toward deptFileNum but
												// never toward newFileNum.
												if( (UtilString.isNotEmpty(publishDate) )  && (publishDate.contains(nowYear+"")) ){
														
													newFileNum++;	
												}
											}
										}
									}
							}
								
							// The float cast applies to newFileNum before the division, so the
							// division is not integer division: 3/8 gives 0.375 rather than 0. A
							// zero deptFileNum skips the division and stores '0'.
							if(deptFileNum != 0){
								//获取部门年文件更新率,部门年度新增文件数/部门文件总数
								renewRate = numberformat.format((float) newFileNum/deptFileNum*100);
							}else{
								renewRate="0";
							}
						
						renewRateMap.put("deptID",bdDeptID);
						renewRateMap.put("deptName",bdInfoMap.getString("ABBREVIATION"));
						renewRateMap.put("renewRate",renewRate);
						
						BDRenewRateMaps.add(renewRateMap);
						
				}
		}
		
		if(null == FDInfoMaps || FDInfoMaps.isEmpty()){
			 		
		} else {
					// Same rules as the BD loop, over the FD departments, with the results going
					// into FDRenewRateMaps.
					for(RowMap fdInfoMap:FDInfoMaps){
							//存储部门文件年度更新率Map对象
							renewRateMap= new JSONObject();
								
							//初始化部门文件总数、部门年度新增文件数、部门年文件更新率值
							deptFileNum = 0;
							newFileNum = 0;
							renewRate = null;
								
							String fdDeptID = fdInfoMap.getString("DEPTID");
							//先获取自己下面的所有部门，再去对比	
							deptIDList = new ArrayList<>();
							deptIDList = GetNodesUtil.getChildDept(fdDeptID,deptIDList);
							
							if(null != deptIDList && !deptIDList.isEmpty()) {
									Set<String> countedFileIds = new HashSet<>();
									for(String deptID:deptIDList){		
										//获取所属部门下的所有文件信息
										for(RowMap fileRowMap:fileRowMaps){
											if(fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))){
												//获取部门文件总数
												deptFileNum++;
												//获取部门年度新增文件数
												String publishDate = fileRowMap.getString("PUBLISHDATE");
												if( (UtilString.isNotEmpty(publishDate) )  && publishDate.contains(nowYear+"") ){
													
													newFileNum++;	
												}
											}
									    }
								    }
							}
								
							if(deptFileNum != 0){
								//获取部门年文件更新率,部门年度新增文件数/部门文件总数
								renewRate = numberformat.format((float) newFileNum/deptFileNum*100);
							} else{
								renewRate="0";
							}
						
						renewRateMap.put("deptID",fdDeptID);
						renewRateMap.put("deptName",fdInfoMap.getString("ABBREVIATION"));
						renewRateMap.put("renewRate",renewRate);
						
						FDRenewRateMaps.add(renewRateMap);
							
				}
		}
		
		ro.put("BDRenewRate",BDRenewRateMaps);
		ro.put("FDRenewRate",FDRenewRateMaps);
		
		// One row for each list, both under the same TYPE and told apart by NAME.
		BO bo1 = new BO();
		bo1.set("TYPE", "部门文件年度更新率");
		bo1.set("NAME", "BDRenewRate");
		bo1.set("NODEDATA", BDRenewRateMaps);
		SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE", bo1, UserContext.fromUID("admin"));
		
		BO bo2 = new BO();
		bo2.set("TYPE", "部门文件年度更新率");
		bo2.set("NAME", "FDRenewRate");
		bo2.set("NODEDATA", FDRenewRateMaps);
		SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE", bo2, UserContext.fromUID("admin"));
		
		return ro.toString();
	}
	
	/*
	 * 部门文件年度更新情况
	 * 统计上一年发布的流程与法规文件的创建、更新、废止数量
	 * 创建：现行文件且版本号为1.0
	 * 更新：现行文件且版本号不为1.0
	 * 废止：文件已终止
	 */
	public String deptFileYearRenewSituation(){
		
		// Counts, for each BD and FD department, the files published in the previous calendar year
		// that were created, updated or stopped. Rows come from the repository's published EPC,
		// policy and flowchart files, and version and stop state come from PALRepositoryCache by
		// FILEID. A current file (FILESTATE '1') counts as created when its version prints as
		// '1.0' and as updated otherwise. A stopped model counts as abolished whatever its
		// FILESTATE, so one file can add to abolishCount and also to one of the other two
		// counters.
		ResponseObject ro = ResponseObject.newOkResponse();
		
		JSONObject renewCountMap= new JSONObject();
		JSONArray BDRenewCountMaps = new JSONArray();//【业务域】部门文件年度更新情况
		JSONArray FDRenewCountMaps = new JSONArray();//【所属地】部门文件年度更新情况
		
		SimpleDateFormat dfSdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		SimpleDateFormat PUBLISHDATESdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Integer createCount = 0;//创建文件数
		Integer updateCount = 0;//更新文件数
		Integer abolishCount = 0;//废止文件数
		
		ArrayList<String> deptIDList = new ArrayList<>();
		
		LocalDateTime now = LocalDateTime.now();
        // The target year is nowYear - 1: if the clock's year is Y, only PUBLISHDATE values whose
        // first four characters are Y-1 qualify.
        int nowYear = now.getYear();
	
		
		//所有已发布文件基本信息
		List<RowMap> fileRowMaps = DBSql.getMaps("SELECT ID AS FILEID,EXT6 AS PUBDEPT,PUBLISHDATE,EXT5 AS FILESTATE FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISPUBLISH = 1 AND (PLMETHODID='process.epc' OR PLMETHODID='control.policy' OR PLMETHODID='process.flowchart')", new Object[0]);
		List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'", new Object[0]);
		List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'", new Object[0]);
		
		if(null == BDInfoMaps || BDInfoMaps.isEmpty()){
		 		
			 
		} else {
			 for(RowMap bdInfoMap:BDInfoMaps){
				
				 //存储部门文件年度更新情况Map对象
				 renewCountMap= new JSONObject();
				
				 //初始化创建文件数、更新文件数、废止文件数
				 createCount = 0;
				 updateCount = 0;
				 abolishCount = 0;
				
				String bdDeptID = bdInfoMap.getString("DEPTID");
				//先获取自己下面的所有部门，再去对比	
				deptIDList = new ArrayList<>();
				// The try wraps one department's whole scan. Any exception, such as substring on a
				// PUBLISHDATE shorter than four characters or a failure while reading the cached
				// model, is swallowed. The department is then written with the counts reached so
				// far, and the loop moves on to the next department.
				try{
					deptIDList = GetNodesUtil.getChildDept(bdDeptID,deptIDList);
				
					if(null != deptIDList && !deptIDList.isEmpty()) {
						
						Set<String> countedFileIds = new HashSet<>();
						for(String deptID:deptIDList){							
							//获取所属部门下的所有文件信息
							for(RowMap fileRowMap:fileRowMaps){
								if(fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))){
									//获取文件模型
									String fileId = fileRowMap.getString("FILEID");
						    		// The model is fetched before the year check, so every matched
						    		// file is looked up in the cache, including files published in
						    		// other years.
						    		PALRepositoryModel palRepositoryModel = PALRepositoryCache.getCache().get(fileId);
						    		double version = palRepositoryModel.getVersion();//版本号，若为1.0版为第一次创建，大于1.0，则为版本冗余
						    		String FILESTATE = fileRowMap.getString("FILESTATE");//当前文件状态：1为现行，2为遗留，3为即将失效，4为失效
						    		boolean stop = palRepositoryModel.isStop();//是否终止，若未终止则为false
									String publishDate = fileRowMap.getString("PUBLISHDATE");
									// The version test compares the double's string form: 1.0
									// prints as '1.0' and counts as a creation, while 1.1 or 2.0
									// print differently and count as updates.
									if( (UtilString.isNotEmpty(publishDate) )  && (publishDate.substring(0, 4).equals( (nowYear-1)+"")) ){					
										
										//1.版本号为1的为第一次最新创建的文件，其余都不是从无新建的，整体上来说版本号大于1 可以认为是版本迭代
										//2.发布日期-年份为去年
										//3.当前文件状态为1，即为现行文件
										//4.发布部门符合条件的简称
										//新建数，条件1+2+3+4
										if(FILESTATE.equals("1") && "1.0".equals(version+"") ){
											
											//符合条件，创建数+1
											createCount++;	
										}
										//更新数，条件2+3+4
										if(FILESTATE.equals("1") && !"1.0".equals(version+"")){
											//符合条件，更新数+1
											updateCount++;	
										}
										//废止数，条件2+ 文件已终止
										if(stop){
											//符合条件，废止数+1
											abolishCount++;	
										}
									}
								}
							}
						}
					}
				}catch(Exception e){}
				
				
				// Reached after the try in every case, so a department whose scan threw still gets
				// an entry, with whatever counts had been reached.
				renewCountMap.put("deptID",bdDeptID);
				renewCountMap.put("deptName",bdInfoMap.getString("ABBREVIATION"));
				renewCountMap.put("createCount",createCount);
			    renewCountMap.put("updateCount",updateCount);
				renewCountMap.put("abolishCount",abolishCount);
						
				BDRenewCountMaps.add(renewCountMap);	
			}
		}
		
		if(null == FDInfoMaps || FDInfoMaps.isEmpty()){
			 		
		} else {
			 for(RowMap fdInfoMap:FDInfoMaps){
				
				 //存储部门文件年度更新情况Map对象
				 renewCountMap= new JSONObject();
				
				 //初始化创建文件数、更新文件数、废止文件数
				 createCount = 0;
				 updateCount = 0;
				 abolishCount = 0;
				
				String fdDeptID = fdInfoMap.getString("DEPTID");
				//先获取自己下面的所有部门，再去对比	
				deptIDList = new ArrayList<>();
				try{
					// Same rules as the BD loop. FILESTATE and PUBLISHDATE are read before the
					// cache lookup here, which does not change which files are counted.
					deptIDList = GetNodesUtil.getChildDept(fdDeptID,deptIDList);
				
					if(null != deptIDList && !deptIDList.isEmpty()) {
						
						Set<String> countedFileIds = new HashSet<>();
						for(String deptID:deptIDList){							
							//获取所属部门下的所有文件信息
							for(RowMap fileRowMap:fileRowMaps){
								if(fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))){
									String FILESTATE = fileRowMap.getString("FILESTATE");//当前文件状态：1为现行，2为遗留，3为即将失效，4为失效
									String publishDate = fileRowMap.getString("PUBLISHDATE");
									//获取文件模型
									String fileId = fileRowMap.getString("FILEID");
						    		PALRepositoryModel palRepositoryModel = PALRepositoryCache.getCache().get(fileId);
						    		double version = palRepositoryModel.getVersion();//版本号，若为1.0版为第一次创建，大于1.0，则为版本冗余
						    		boolean stop = palRepositoryModel.isStop();//是否终止，若未终止则为false
									if( (UtilString.isNotEmpty(publishDate) )  && (publishDate.substring(0, 4).equals( (nowYear-1)+"")) ){		
										
										//1.版本号为1的为第一次最新创建的文件，其余都不是从无新建的，整体上来说版本号大于1 可以认为是版本迭代
										//2.发布日期-年份为上一年
										//3.当前文件状态为1，即为现行文件
										//4.发布部门符合条件的简称
										//新建数，条件1+2+3+4
										if(FILESTATE.equals("1") && "1.0".equals(version+"") ){
											
											//符合条件，创建数+1
											createCount++;	
										}
										//更新数，条件2+3+4
										if(FILESTATE.equals("1") && !"1.0".equals(version+"")){
											//符合条件，更新数+1
											updateCount++;	
										}
										//废止数，条件2+ 文件已终止
										if(stop){
											//符合条件，废止数+1
											abolishCount++;	
										}
									}
								}
						    }
					    }
				    }
				} catch(Exception e){}
				
				
				renewCountMap.put("deptID",fdDeptID);
				renewCountMap.put("deptName",fdInfoMap.getString("ABBREVIATION"));
				renewCountMap.put("createCount",createCount);
			    renewCountMap.put("updateCount",updateCount);
				renewCountMap.put("abolishCount",abolishCount);
						
				FDRenewCountMaps.add(renewCountMap);	
			}
		}
		// Both arrays go into ro for the returned string and are also written below as two rows.
		ro.put("BDRenewCount",BDRenewCountMaps);
		ro.put("FDRenewCount",FDRenewCountMaps);
		
		BO bo1 = new BO();
		bo1.set("TYPE", "部门文件年度更新情况");
		bo1.set("NAME", "BDRenewCount");
		bo1.set("NODEDATA", BDRenewCountMaps);
		SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE", bo1, UserContext.fromUID("admin"));
		
		BO bo2 = new BO();
		bo2.set("TYPE", "部门文件年度更新情况");
		bo2.set("NAME", "FDRenewCount");
		bo2.set("NODEDATA", FDRenewCountMaps);
		SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE", bo2, UserContext.fromUID("admin"));
		
		return ro.toString();
	}
	
	
	/*
	 * 文件发布时间分布
	 * 分布规则：近6个月内、6个月~1年、1年~2年、2年~3年、3年以上
	 * 按照发布日期统计文件数量：流程、制度、指引、表单
	 */
	public String filePubTimeDistribution() throws ParseException {
		// Sorts published, unstopped, current EPC, flowchart and policy files into five age bands
		// by PUBLISHDATE measured against today. It then counts each band by category: process
		// (EPC or flowchart), policy (policy type 'regulation', null or empty), guide ('I/O_L4')
		// and form. A single row stores the five band entries in fixed band order, from newest to
		// oldest.
		ResponseObject ro = ResponseObject.newOkResponse();
		//默认查询已发布全部文件
		List<RowMap> fileMaps = DBSql.getMaps("SELECT ID AS FILEID,PLMETHODID,EXT3 AS POLICYTYPE, EXT6 AS PUBDEPT,PUBLISHDATE AS PUBDATETIME,EXT5 AS FILESTATE,PLPARENTID FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISPUBLISH = 1 AND ISSTOP =0 AND EXT5 = '1' AND (PLMETHODID='process.epc' OR PLMETHODID='control.policy' OR PLMETHODID='process.flowchart')", new Object[0]);
		System.err.println("======文件发布时间同步======"+fileMaps.size());
		//获取当前日期
		LocalDate nowDate = LocalDate.now();
		
		ArrayList<RowMap> month6InFileMaps = new ArrayList<>();
		ArrayList<RowMap> year1InFileMaps = new ArrayList<>();
		ArrayList<RowMap> year2InFileMaps = new ArrayList<>();
		ArrayList<RowMap> year3InFileMaps = new ArrayList<>();
		ArrayList<RowMap> year3OutFileMaps = new ArrayList<>();
		
		ArrayList<Map> fileCountMaps = new ArrayList<>();	
		
		// With no files, ro gets the message and every band stays empty. Five all-zero entries are
		// still built and stored below.
		if(null == fileMaps || fileMaps.isEmpty()){
			
			ro.ok("暂无文件");
		}else{
			
			//时间分布：近6个月内、半年-1年、1年-2年、2年-3年、3年以上
			LocalDate publishDate = null;
			// count is raised before the test, so only the first nine raw date strings are
			// printed.
			int count=0;
			for(RowMap fileMap:fileMaps){
				try{
					publishDate = null;
					String publishDateStr = fileMap.getString("PUBDATETIME");
					count++;
					if(count<10)
					{
						System.err.println("======publishDate========"+publishDateStr);
					}
					if(UtilString.isNotEmpty(publishDateStr))
					{
						// Strings longer than 11 characters are cut to their first 10, so
						// 'yyyy-MM-dd HH:mm:ss' becomes 'yyyy-MM-dd'. A string of exactly 11
						// characters is kept whole, fails LocalDate.parse, and is dropped by this
						// row's catch.
						if(publishDateStr.length()>11){
							publishDateStr = publishDateStr.substring(0, 10);
						}
						//只解析 yyyy-MM-dd 格式的发布时间
						if(!publishDateStr.contains("年") && publishDateStr.contains("-"))
						{
							// Only text that contains '-' and no '年' is parsed, using ISO
							// yyyy-MM-dd. Any other non-empty format leaves publishDate null, and
							// the row is skipped without being counted in any band.
							publishDate = LocalDate.parse(publishDateStr);
							
						}
						
					}
					if(publishDate==null){
						continue;
					}
					// Period.between splits the gap into years, months and days, and the bands
					// read only years and months. A gap of 5 months 29 days has years 0 and months
					// 5, so it falls in the first band; 1 year 7 months falls in the 1-2 year
					// band. The five tests do not overlap, so each parsed row lands in exactly one
					// list. A publish date after today gives a negative Period, which lands in the
					// six-month band.
					Period betweenDate = Period.between(publishDate, nowDate);
					System.err.println("========betweenDate============="+betweenDate);
					//月份
					if(betweenDate.getYears()<1 && betweenDate.getMonths()<6){
						
						//近6个月内时间
			    		month6InFileMaps.add(fileMap);
					}
					//半年-1年内 
					if(betweenDate.getMonths()>=6 && betweenDate.getYears()<1){
						
						//半年-1年内 
						year1InFileMaps.add(fileMap);
					}
					//1年-2年
					if(betweenDate.getYears()>=1 && betweenDate.getYears()<2){
						
						//1年-2年内时间
						year2InFileMaps.add(fileMap);
					}
					//2年-3年
					if(betweenDate.getYears()>=2 && betweenDate.getYears()<3){
						
						//2年-3年内时间
						year3InFileMaps.add(fileMap);
					}
					//3年以上
					if(betweenDate.getYears()>=3){
						
						//3年以上
						year3OutFileMaps.add(fileMap);
					}
				}catch(Exception e){}
			    
			}
		}
		
		//发布日期为【近6个月内】
		Integer processFileCount = 0;
		Integer policyFileCount = 0;
		Integer guideFileCount = 0;
		Integer formFileCount = 0;
		
		// A LinkedHashMap keeps timeSlot first and the four counts in insertion order. Each band
		// gets a fresh map, so entries already added to fileCountMaps are not changed afterwards.
		Map<String,Object> fileCountMap = new LinkedHashMap<>();
		if(null == month6InFileMaps || month6InFileMaps.isEmpty()){
			
		}else{
			for(RowMap month6InFileMap:month6InFileMaps){
				
				// The else-if chain puts a file into at most one category. POLICYTYPE is checked
				// for null before equals(""), so a null type counts as policy without throwing. A
				// policy file whose type is anything other than 'regulation', empty, null or
				// 'I/O_L4' matches no branch and is not counted.
				if(month6InFileMap.getString("PLMETHODID").equals("process.epc") || 
						month6InFileMap.getString("PLMETHODID").equals("process.flowchart") ){
					
					processFileCount++;
				}else if(month6InFileMap.getString("PLMETHODID").equals("control.policy") && 
						("regulation".equals(month6InFileMap.getString("POLICYTYPE")) 
						|| null == month6InFileMap.getString("POLICYTYPE") 
						|| month6InFileMap.getString("POLICYTYPE").equals("")) ){
					
					policyFileCount++;
				}else if(month6InFileMap.getString("PLMETHODID").equals("control.policy") && "I/O_L4".equals(month6InFileMap.getString("POLICYTYPE")) ){
					
					guideFileCount++;
				}else if( month6InFileMap.getString("PLMETHODID").equals("data.form") ){
					
					formFileCount++;
				}
			}
		}
		
		fileCountMap.put("timeSlot", "【6个月内】");
		fileCountMap.put("processFileCount", processFileCount);
		fileCountMap.put("policyFileCount", policyFileCount);
		fileCountMap.put("guideFileCount", guideFileCount);
		fileCountMap.put("formFileCount", formFileCount);
		fileCountMaps.add(fileCountMap);

		//半年-1年
		processFileCount = 0;
	    policyFileCount = 0;
	    guideFileCount = 0;
	    formFileCount = 0;
		if(null == year1InFileMaps || year1InFileMaps.isEmpty()){
			
		}else{
			// Same classification as the six-month band, applied to files that are six months to
			// one year old.
			for(RowMap year1InFileMap:year1InFileMaps){
				
				if(year1InFileMap.getString("PLMETHODID").equals("process.epc") || 
						year1InFileMap.getString("PLMETHODID").equals("process.flowchart") ){
						
					processFileCount++;
				}else if(year1InFileMap.getString("PLMETHODID").equals("control.policy") && 
						("regulation".equals(year1InFileMap.getString("POLICYTYPE")) 
						|| null == year1InFileMap.getString("POLICYTYPE") 
						|| year1InFileMap.getString("POLICYTYPE").equals("")) ){
						
					policyFileCount++;
				}else if(year1InFileMap.getString("PLMETHODID").equals("control.policy") && "I/O_L4".equals(year1InFileMap.getString("POLICYTYPE")) ){
						
					guideFileCount++;
				}else if( year1InFileMap.getString("PLMETHODID").equals("data.form") ){
				
					formFileCount++;
				}
			}
		}
		fileCountMap = new LinkedHashMap<>();
		fileCountMap.put("timeSlot", "【6个月~1年】");
		fileCountMap.put("processFileCount", processFileCount);
		fileCountMap.put("policyFileCount", policyFileCount);
		fileCountMap.put("guideFileCount", guideFileCount);
		fileCountMap.put("formFileCount", formFileCount);
		fileCountMaps.add(fileCountMap);
		 
		 //1年-2年
		processFileCount = 0;
	    policyFileCount = 0;
	    guideFileCount = 0;
	    formFileCount = 0;
		if(null == year2InFileMaps || year2InFileMaps.isEmpty()){
			
		}else{
			// Same classification, applied to the one-to-two-year band.
			for(RowMap year2InFileMap:year2InFileMaps){
				
				if(year2InFileMap.getString("PLMETHODID").equals("process.epc") || 
						year2InFileMap.getString("PLMETHODID").equals("process.flowchart") ){
					
					processFileCount++;
				}else if(year2InFileMap.getString("PLMETHODID").equals("control.policy") && 
						("regulation".equals(year2InFileMap.getString("POLICYTYPE")) 
						|| null == year2InFileMap.getString("POLICYTYPE") 
						|| year2InFileMap.getString("POLICYTYPE").equals("")) ){
					
					policyFileCount++;
				}else if(year2InFileMap.getString("PLMETHODID").equals("control.policy") && "I/O_L4".equals(year2InFileMap.getString("POLICYTYPE")) ){
					
					guideFileCount++;
				}else if( year2InFileMap.getString("PLMETHODID").equals("data.form") ){
					
					formFileCount++;
				}
			}
		}
		fileCountMap = new LinkedHashMap<>();
		fileCountMap.put("timeSlot", "【1年~2年】");
		fileCountMap.put("processFileCount", processFileCount);
		fileCountMap.put("policyFileCount", policyFileCount);
		fileCountMap.put("guideFileCount", guideFileCount);
		fileCountMap.put("formFileCount", formFileCount);
		fileCountMaps.add(fileCountMap);
		 
		 //2年-3年
		processFileCount = 0;
	    policyFileCount = 0;
	    guideFileCount = 0;
	    formFileCount = 0;
		if(null == year3InFileMaps || year3InFileMaps.isEmpty()){
			
		}else{
			// Same classification, applied to the two-to-three-year band.
			for(RowMap year3InFileMap:year3InFileMaps){
				
				if(year3InFileMap.getString("PLMETHODID").equals("process.epc") || 
					year3InFileMap.getString("PLMETHODID").equals("process.flowchart") ){
					
					processFileCount++;
				}else if(year3InFileMap.getString("PLMETHODID").equals("control.policy") && 
					("regulation".equals(year3InFileMap.getString("POLICYTYPE")) 
					|| null == year3InFileMap.getString("POLICYTYPE") 
					|| year3InFileMap.getString("POLICYTYPE").equals("")) ){
				
					policyFileCount++;
				}else if(year3InFileMap.getString("PLMETHODID").equals("control.policy") && "I/O_L4".equals(year3InFileMap.getString("POLICYTYPE")) ){
					
					guideFileCount++;
				}else if( year3InFileMap.getString("PLMETHODID").equals("data.form") ){
					
					formFileCount++;
				}
				
			}
		}
		fileCountMap = new LinkedHashMap<>();
		fileCountMap.put("timeSlot", "【2年~3年】");
		fileCountMap.put("processFileCount", processFileCount);
		fileCountMap.put("policyFileCount", policyFileCount);
		fileCountMap.put("guideFileCount", guideFileCount);
		fileCountMap.put("formFileCount", formFileCount);
		fileCountMaps.add(fileCountMap);
		
		//3年以上
		processFileCount = 0;
	    policyFileCount = 0;
	    guideFileCount = 0;
	    formFileCount = 0;
		if(null == year3OutFileMaps || year3OutFileMaps.isEmpty()){
			
		}else{
			// Same classification, applied to files three or more years old.
			for(RowMap year3OutFileMap:year3OutFileMaps){
				
				if(year3OutFileMap.getString("PLMETHODID").equals("process.epc") || 
						year3OutFileMap.getString("PLMETHODID").equals("process.flowchart") ){
					
					processFileCount++;
				}else if(year3OutFileMap.getString("PLMETHODID").equals("control.policy") && 
						("regulation".equals(year3OutFileMap.getString("POLICYTYPE")) 
						|| null == year3OutFileMap.getString("POLICYTYPE") 
						|| year3OutFileMap.getString("POLICYTYPE").equals("")) ){
					
					policyFileCount++;
				}else if(year3OutFileMap.getString("PLMETHODID").equals("control.policy") && "I/O_L4".equals(year3OutFileMap.getString("POLICYTYPE")) ){
					
					guideFileCount++;
				}else if( year3OutFileMap.getString("PLMETHODID").equals("data.form") ){
					
					formFileCount++;
				}
			}
		}
		fileCountMap = new LinkedHashMap<>();
		fileCountMap.put("timeSlot", "【3年以上】");
		fileCountMap.put("processFileCount", processFileCount);
		fileCountMap.put("policyFileCount", policyFileCount);
		fileCountMap.put("guideFileCount", guideFileCount);
		fileCountMap.put("formFileCount", formFileCount);
		fileCountMaps.add(fileCountMap);
		
		// ro holds the counts as Integers. The copy built below turns every value into its
		// toString, so the stored JSON holds '3' rather than 3.
		ro.put("fileCount",fileCountMaps);
		
		JSONArray fileCountMapsArry = new JSONArray();
		for(Map map:fileCountMaps){
			JSONObject fileCountMapJson = new JSONObject();
			Set keySet = map.keySet();
			for(Object object:keySet){
				String key = object.toString();
				String value = map.get(key).toString();
				fileCountMapJson.put(key, value);
			}
			fileCountMapsArry.add(fileCountMapJson);
		}
		
		BO bo1 = new BO();
		bo1.set("TYPE", "文件发布时间分布");
		bo1.set("NAME", "fileCount");
		bo1.set("NODEDATA", fileCountMapsArry);
		SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE", bo1, UserContext.fromUID("admin"));
		return ro.toString();
	}
	
	/*
	 * 审批节点信息
	 */
	public String deptNodeAttrApproval(){
		// For each BD and FD department, counts the process nodes of current EPC and flowchart
		// files and derives three figures: the approval node count, the approval share of all the
		// department's nodes, and the online share of approval nodes. A node belongs to a
		// department when its file's PUBDEPT contains one of the getChildDept ids. Six arrays
		// result, one per figure and department type, and each is stored as its own row.
		HashMap<String,JSONArray> ro =new HashMap<>();
		
		NumberFormat numberformat = NumberFormat.getInstance();//创建一个数值格式化对象
	 	numberformat.setMaximumFractionDigits(2);//保留小数位数
		
		JSONObject deptNodeCountMap= new JSONObject();
		
		JSONArray BDApprovalNodeCountMaps = new JSONArray();//【业务域】部门审批节点数统计
		JSONArray FDApprovalNodeCountMaps = new JSONArray();//【所属地】部门审批节点数统计
		
		JSONArray BDApprovalNodeRateMaps = new JSONArray();//【业务域】部门审批节点占比统计
		JSONArray FDApprovalNodeRateMaps = new JSONArray();//【所属地】部门审批节点占比统计
		
		JSONArray BDApprovalOLNodeRateMaps = new JSONArray();//【业务域】部门线上审批节点占比统计
		JSONArray FDApprovalOLNodeRateMaps = new JSONArray();//【所属地】部门线上审批节点占比统计
		
		
		// field is fixed to 'all', so the filter below copies every node row and the later counts
		// run over all queried nodes.
		String field = "all";
		
		/**
		 * 节点分析查询:部门展开下拉框、支撑部门展开下拉框数据查询
		 */
		//筛选框 部门信息划分
		ArrayList<String> deptIDList = new ArrayList<>();
		ArrayList<Map> fieldList = new ArrayList<>();
	 	
		//查询所有流程节点
		List<RowMap> nodeRowMaps = DBSql.getMaps("SELECT BN.NODEID,BN.NODETYPE,BF.FILEID,BF.PLPARENTID,BF.PUBDEPT FROM BO_EU_PAL_FILENODE5 BN LEFT JOIN BO_EU_PAL_FILE1 BF ON BN.PLID=BF.FILEID WHERE BF.FILESTATE='1' AND BF.PLMETHODID in ('process.epc','process.flowchart')", new Object[0]);
	 	 
	 	 //存储节点数据
	 	 ArrayList<RowMap> nodeHandleMaps = new ArrayList<RowMap>();
	 	
	 	//通过部门简称表查询对应的部门id和部门名称
		List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'", new Object[0]);
		List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'", new Object[0]);
		
	 	 //支撑法规
		 if(null != field && !field.equals("")){
			 if("all".equals(field)){
				 for(RowMap nodeRowMap:nodeRowMaps){
					 nodeHandleMaps.add(nodeRowMap);
				 }
			 } else {
				 nodeHandleMaps = new ArrayList<RowMap>();
				 fieldList = new ArrayList<>();
				 fieldList = GetNodesUtil.getChildFrame(field,"",fieldList);
				 
				 for(Map fieldMap:fieldList){
					 String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
					 
					 for(RowMap nodeRowMap:nodeRowMaps){
						 if(nodeRowMap.getString("PLPARENTID").equals(fieldID)){
							 nodeHandleMaps.add(nodeRowMap);
						 }
					 }
				 }
		     }
			 nodeRowMaps = nodeHandleMaps;
		}
		 
	 	
		//所有流程节点数量
		Integer nodeTotalNum = 0;
		//审批节点数量
		Integer approvalNodeNum = 0;
		//线上审批节点数量
		Integer approvalOLNodeNum = 0;
		//审批节点占比
		String approvalRate = "0";
		//线上审批节点占比
		String approvalOLRate = "0";
		
		if(null == BDInfoMaps || BDInfoMaps.isEmpty()){
	 		
		} else {
			//查询【业务域】部门下审批节点信息
			for(RowMap bdInfoMap:BDInfoMaps){
				
				//初始化部门流程节点数量
				 nodeTotalNum = 0;
				//初始化部门审批节点数量
				 approvalNodeNum = 0;
				//初始化部门线上审批节点数量
				 approvalOLNodeNum = 0;
				
				 String bdDeptID = bdInfoMap.getString("DEPTID");
			 	
				 //先获取自己下面的所有部门ID，再去对比
				 deptIDList = new ArrayList<>();
				 deptIDList = GetNodesUtil.getChildDept(bdDeptID,deptIDList);
				 
				 if(null != deptIDList && !deptIDList.isEmpty()) {
					 
					 // countedNodes is created anew for each department and stops a node row from
					 // being counted twice for it when PUBDEPT matches several of its ids. Rows
					 // that compare equal under RowMap equality count once.
					 Set<RowMap> countedNodes = new HashSet<>();
					 for(String deptID:deptIDList){
						 for(RowMap nodeRowMap:nodeRowMaps){
							 //已知流程节点关联文件，可以获取对应文件的发布部门，进而得到每个流程节点所属部门
							 //判断该文件是否属于该部门
							 if(nodeRowMap.getString("PUBDEPT").contains(deptID) && countedNodes.add(nodeRowMap)){
								 
								 //所有流程节点数量+1
								 nodeTotalNum ++;
								 
								 //审批节点数量
								 if(nodeRowMap.getString("NODETYPE").equals("method_approval_node") || 
										 nodeRowMap.getString("NODETYPE").equals("method_service_node")){
									 //审批节点数量+1
									 approvalNodeNum++;
								 }
								 //线上审批节点数量
								 if(nodeRowMap.getString("NODETYPE").equals("method_approval_node")){
									 //线上审批节点数量 +1
									 approvalOLNodeNum++;
								 }
								 
							 }
						 }
					 }
				 
				 }
				 
				//存储部门审批节点数量Map对象
	    		deptNodeCountMap = new JSONObject();
	    			    
	    		deptNodeCountMap.put("deptID",bdDeptID);
	    		deptNodeCountMap.put("deptName",bdInfoMap.getString("ABBREVIATION"));
	    		deptNodeCountMap.put("approvalNodeNum",approvalNodeNum);
	    		
	    		// Each department gets three separate JSONObjects, one for each of the count, rate
	    		// and online-rate arrays, and each repeats deptID and deptName.
	    		BDApprovalNodeCountMaps.add(deptNodeCountMap);
	    		
	    		//存储部门审批占比Map对象
	    		//计算某部门的审批节点占比
	    		if(nodeTotalNum != 0){
	    			// Example: 10 nodes of which 4 are approval nodes gives approvalRate '40'. If
	    			// 3 of those 4 are method_approval_node, approvalOLRate is 3/4, giving '75'.
	    			// Both rate variables are set on both branches for every department, so no
	    			// value carries over from the previous one.
	    			approvalRate = numberformat.format((float) approvalNodeNum/nodeTotalNum*100); 
	    		}else{
	    			approvalRate="0";
	    		}
	    			    
	    		deptNodeCountMap = new JSONObject();	    
	    		deptNodeCountMap.put("deptID",bdDeptID);
	    	    deptNodeCountMap.put("deptName",bdInfoMap.getString("ABBREVIATION"));
	    		deptNodeCountMap.put("approvalRate",approvalRate);
	    		
	    		BDApprovalNodeRateMaps.add(deptNodeCountMap);
	    		
	    		//存储部门线上审批节点占比Map对象
	    		//计算某部门的线上审批节点占比
	    		if(approvalNodeNum != 0){
	    			approvalOLRate = numberformat.format((float) approvalOLNodeNum/approvalNodeNum*100);
	    		}else{
	    			approvalOLRate="0";
	    		}
	    			    
	    		deptNodeCountMap = new JSONObject();	    	    
	    		deptNodeCountMap.put("deptID",bdDeptID);		    	    
	    	    deptNodeCountMap.put("deptName",bdInfoMap.getString("ABBREVIATION"));
	    		deptNodeCountMap.put("approvalOLRate",approvalOLRate);
	    		
	    		BDApprovalOLNodeRateMaps.add(deptNodeCountMap);
	    		
				 
			}	
		}
		 
		if(null == FDInfoMaps || FDInfoMaps.isEmpty()){
	 		
		} else {
			//查询【所属地】部门下审批节点信息
			for(RowMap fdInfoMap:FDInfoMaps){
				
				//初始化部门流程节点数量
				 nodeTotalNum = 0;
				//初始化部门审批节点数量
				 approvalNodeNum = 0;
				//初始化部门线上审批节点数量
				 approvalOLNodeNum = 0;
				
				 String fdDeptID = fdInfoMap.getString("DEPTID");
			 	
				 //先获取自己下面的所有部门ID，再去对比
				 deptIDList = new ArrayList<>();
				 deptIDList = GetNodesUtil.getChildDept(fdDeptID,deptIDList);
				 
				 if(null != deptIDList && !deptIDList.isEmpty()) {
					 
					 // Same counting as the BD loop, over the FD departments; each department
					 // starts with new counters and a new countedNodes set.
					 Set<RowMap> countedNodes = new HashSet<>();
					 for(String deptID:deptIDList){
						 for(RowMap nodeRowMap:nodeRowMaps){
							//已知流程节点关联文件，可以获取对应文件的发布部门，进而得到每个流程节点所属部门
                            //判断该文件是否属于该部门
							 if(nodeRowMap.getString("PUBDEPT").contains(deptID) && countedNodes.add(nodeRowMap)){
								 
								 //所有流程节点数量+1
								 nodeTotalNum ++;
								 
								 //审批节点数量
								 if(nodeRowMap.getString("NODETYPE").equals("method_approval_node") || nodeRowMap.getString("NODETYPE").equals("method_service_node")){
									 //审批节点数量+1
									 approvalNodeNum++;
								 }
								 //线上审批节点数量
								 if(nodeRowMap.getString("NODETYPE").equals("method_approval_node")){
									 //线上审批节点数量 +1
									 approvalOLNodeNum++;
								 }
								 
							 }
						 }
					 }
				 
				 }
				 
				//存储部门审批节点数量Map对象
	    		deptNodeCountMap = new JSONObject();
	    			    
	    		deptNodeCountMap.put("deptID",fdDeptID);
	    		deptNodeCountMap.put("deptName",fdInfoMap.getString("ABBREVIATION"));
	    		deptNodeCountMap.put("approvalNodeNum",approvalNodeNum);
	    		
	    		FDApprovalNodeCountMaps.add(deptNodeCountMap);
	    		
	    		//存储部门审批占比Map对象
	    		//计算某部门的审批节点占比
	    		if(nodeTotalNum != 0){
	    			approvalRate = numberformat.format((float) approvalNodeNum/nodeTotalNum*100); 
	    		}else{
	    			approvalRate="0";
	    		}
	    			    
	    		deptNodeCountMap = new JSONObject();	    
	    		deptNodeCountMap.put("deptID",fdDeptID);
	    	    deptNodeCountMap.put("deptName",fdInfoMap.getString("ABBREVIATION"));
	    		deptNodeCountMap.put("approvalRate",approvalRate);
	    		
	    		FDApprovalNodeRateMaps.add(deptNodeCountMap);
	    		
	    		//存储部门线上审批节点占比Map对象
	    		//计算某部门的线上审批节点占比
	    		if(approvalNodeNum != 0){
	    			approvalOLRate = numberformat.format((float) approvalOLNodeNum/approvalNodeNum*100);
	    		}else{
	    			approvalOLRate="0";
	    		}
	    			    
	    		deptNodeCountMap = new JSONObject();	    	    
	    		deptNodeCountMap.put("deptID",fdDeptID);		    	    
	    	    deptNodeCountMap.put("deptName",fdInfoMap.getString("ABBREVIATION"));
	    		deptNodeCountMap.put("approvalOLRate",approvalOLRate);
	    		
	    		FDApprovalOLNodeRateMaps.add(deptNodeCountMap);
	    		
				 
			}	
		} 
		 
		ro.put("BDApprovalNodeCountMaps",BDApprovalNodeCountMaps);
		ro.put("FDApprovalNodeCountMaps",FDApprovalNodeCountMaps);
		
		ro.put("BDApprovalNodeRateMaps",BDApprovalNodeRateMaps);
		ro.put("FDApprovalNodeRateMaps",FDApprovalNodeRateMaps);
		
		ro.put("BDApprovalOLNodeRateMaps",BDApprovalOLNodeRateMaps);
		ro.put("FDApprovalOLNodeRateMaps",FDApprovalOLNodeRateMaps);
		
		// NODEDATA here is the array's toString, which is JSON text, whereas nodeAnalysis and
		// deptNodeAttrOperation pass the value object itself.
		Set<String> keySet = ro.keySet();
		for (String name : keySet) {
			BO bo = new BO();
			bo.set("TYPE", "审批节点信息");
			bo.set("NAME", name);
			bo.set("NODEDATA", ro.get(name).toString());
			SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE", bo, UserContext.fromUID("admin"));
		}
		
		return ro.toString();
	}
	
	/*
	 * 操作节点信息
	 */
	public String deptNodeAttrOperation(){
		// Per department, the same scheme as deptNodeAttrApproval, but for operation nodes.
		// method_approval_node3 and method_service_node4 count as operation nodes, and
		// method_approval_node3 alone counts as an IT operation node. It stores the operation node
		// count, the operation share of all nodes, and the IT share of operation nodes, in six
		// arrays written as six rows.
		HashMap<String,JSONArray> ro =new HashMap<>();
		
		NumberFormat numberformat = NumberFormat.getInstance();//创建一个数值格式化对象
	 	numberformat.setMaximumFractionDigits(2);//保留小数位数	
		
		JSONObject deptNodeCountMap= new JSONObject();
		//存储操作节点信息
		JSONArray BDOperationNodeCountMaps = new JSONArray();//【业务域】部门操作节点数统计
		JSONArray FDOperationNodeCountMaps = new JSONArray();//【所属地】部门操作节点数统计
		
		JSONArray BDOperationNodeRateMaps = new JSONArray();//【业务域】部门操作节点占比统计
		JSONArray FDOperationNodeRateMaps = new JSONArray();//【所属地】部门操作节点占比统计
		
		JSONArray BDOperationOLNodeRateMaps = new JSONArray();//【业务域】部门IT操作节点占比统计
		JSONArray FDOperationOLNodeRateMaps = new JSONArray();//【所属地】部门IT操作节点占比统计
		
		// field is fixed to 'all', so every queried node row is kept and no framework filter
		// applies.
		String field = "all";
		
		/**
		 * 节点分析查询:部门展开下拉框、支撑部门展开下拉框数据查询
		 */
		//筛选框 部门信息划分
		ArrayList<String> deptIDList = new ArrayList<>();
		ArrayList<Map> fieldList = new ArrayList<>();
	 	
		//查询所有流程节点
		List<RowMap> nodeRowMaps = DBSql.getMaps("SELECT BN.NODEID,BN.NODETYPE,BF.FILEID,BF.PLPARENTID,BF.PUBDEPT FROM BO_EU_PAL_FILENODE5 BN LEFT JOIN BO_EU_PAL_FILE1 BF ON BN.PLID=BF.FILEID WHERE BF.FILESTATE='1' AND BF.PLMETHODID in ('process.epc','process.flowchart')", new Object[0]);
	 	 
	 	 //存储节点数据
	 	 ArrayList<RowMap> nodeHandleMaps = new ArrayList<RowMap>();
	 	
	 	//通过部门简称表查询对应的部门id和部门名称
		List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'", new Object[0]);
		List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'", new Object[0]);
		
	 	 //支撑法规
		 if(null != field && !field.equals("")){
			 if("all".equals(field)){
				 for(RowMap fileRowMap:nodeRowMaps){
					 nodeHandleMaps.add(fileRowMap);
				 }
				 
			 } else {
				 nodeHandleMaps = new ArrayList<RowMap>();
				 fieldList = new ArrayList<>();
				 fieldList = GetNodesUtil.getChildFrame(field,"",fieldList);
				 
				 for(Map fieldMap:fieldList){
					 String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
					 
					 for(RowMap nodeRowMap:nodeRowMaps){
						 if(nodeRowMap.getString("PLPARENTID").equals(fieldID)){
							 nodeHandleMaps.add(nodeRowMap);
						 }
					 }
				 }
		     }
			 nodeRowMaps = nodeHandleMaps;
		}
		 
	 	
		//所有流程节点数量
		Integer nodeTotalNum = 0;
		//操作节点数量
		Integer operationNodeNum = 0;
		//IT操作节点数量
		Integer operationOLNodeNum = 0;
		//操作节点占比
		String operationNodeRate = "0";
		//IT操作节点占比
		String operationOLNodeRate = "0";
		
		if(null == BDInfoMaps || BDInfoMaps.isEmpty()){
	 		
		} else {
			//查询【业务域】部门下操作节点信息
			for(RowMap bdInfoMap:BDInfoMaps){
				
				//初始化部门流程节点数量
				 nodeTotalNum = 0;
				//初始化部门操作节点数量
				operationNodeNum = 0;
				//初始化部门IT操作节点数量
				operationOLNodeNum = 0;
				
				String bdDeptID = bdInfoMap.getString("DEPTID");
			 	
				 //先获取自己下面的所有部门ID，再去对比
				 deptIDList = new ArrayList<>();
				 deptIDList = GetNodesUtil.getChildDept(bdDeptID,deptIDList);
				 
				 if(null != deptIDList && !deptIDList.isEmpty()) {
					 
					 // As in the approval step, the set is per department and counts each matched
					 // node row at most once, however many of the department's ids its PUBDEPT
					 // contains.
					 Set<RowMap> countedNodes = new HashSet<>();
					 for(String deptID:deptIDList){
						 for(RowMap nodeRowMap:nodeRowMaps){
							//已知流程节点关联文件，可以获取对应文件的发布部门，进而得到每个流程节点所属部门
                             //判断该文件是否属于该部门
							 if(nodeRowMap.getString("PUBDEPT").contains(deptID) && countedNodes.add(nodeRowMap)){
								 
								 //所有流程节点数量+1
								 nodeTotalNum ++;
								 
								 //操作节点数量
								 if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3") || 
										 nodeRowMap.getString("NODETYPE").equals("method_service_node4")){
									 
									 //操作节点数量+1
									 operationNodeNum++;
								 }
								 //IT操作节点数量
								 if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3")){
									 //IT操作节点数量 +1
									 operationOLNodeNum++;
								 }
								 
							 }
						 }
					 }
					 
				 }
				 
				//存储部门操作节点数量Map对象
				deptNodeCountMap = new JSONObject();
					    
				deptNodeCountMap.put("deptID",bdDeptID);
				deptNodeCountMap.put("deptName",bdInfoMap.getString("ABBREVIATION"));
				deptNodeCountMap.put("operationNodeNum",operationNodeNum);
				    		
				BDOperationNodeCountMaps.add(deptNodeCountMap);
				    		
				//存储部门操作节点占比Map对象
				//计算某部门的操作节点占比
				if(nodeTotalNum != 0){
					// Example: 8 nodes, with 2 of type method_approval_node3 and 2 of type
					// method_service_node4, give operationNodeNum 4 and operationNodeRate '50'.
					// operationOLNodeRate is 2 of 4, also '50'. A department with no nodes gets
					// '0'.
					operationNodeRate = numberformat.format((float) operationNodeNum/nodeTotalNum*100);
				}else{
					operationNodeRate = "0";
				}		    			    
				deptNodeCountMap = new JSONObject();	    
				deptNodeCountMap.put("deptID",bdDeptID);
				deptNodeCountMap.put("deptName",bdInfoMap.getString("ABBREVIATION"));
				deptNodeCountMap.put("operationNodeRate",operationNodeRate);
				    		
				BDOperationNodeRateMaps.add(deptNodeCountMap);
				    		
				//存储部门IT操作节点占比Map对象
				//计算某部门的IT操作节点占比
				if(operationNodeNum != 0){
					operationOLNodeRate = numberformat.format((float) operationOLNodeNum/operationNodeNum*100);
				}else{
					operationOLNodeRate = "0";
				}		    			    
				deptNodeCountMap = new JSONObject();	    	    
				deptNodeCountMap.put("deptID",bdDeptID);	    	    
				deptNodeCountMap.put("deptName",bdInfoMap.getString("ABBREVIATION"));
				deptNodeCountMap.put("operationOLNodeRate",operationOLNodeRate);
				    		
				BDOperationOLNodeRateMaps.add(deptNodeCountMap);
			}	
		}
		 
		if(null == FDInfoMaps || FDInfoMaps.isEmpty()){
	 		
		} else {
			//查询【所属地】部门下操作节点信息
			for(RowMap fdInfoMap:FDInfoMaps){
				
				//初始化部门流程节点数量
				 nodeTotalNum = 0;
				//初始化部门操作节点数量
				operationNodeNum = 0;
				//初始化部门IT操作节点数量
				operationOLNodeNum = 0;
				
				 String fdDeptID = fdInfoMap.getString("DEPTID");
			 	
				 //先获取自己下面的所有部门ID，再去对比
				 deptIDList = new ArrayList<>();
				 deptIDList = GetNodesUtil.getChildDept(fdDeptID,deptIDList);
				 
				 if(null != deptIDList && !deptIDList.isEmpty()) {
					 
					 // Same counting as the BD loop, over the FD departments, with the results
					 // going into the three FD arrays.
					 Set<RowMap> countedNodes = new HashSet<>();
					 for(String deptID:deptIDList){
						 for(RowMap nodeRowMap:nodeRowMaps){
							//已知流程节点关联文件，可以获取对应文件的发布部门，进而得到每个流程节点所属部门
                             //判断该文件是否属于该部门
							 if(nodeRowMap.getString("PUBDEPT").contains(deptID) && countedNodes.add(nodeRowMap)){
								 
								 //所有流程节点数量+1
								 nodeTotalNum ++;
								 
								 //操作节点数量
								 if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3") || nodeRowMap.getString("NODETYPE").equals("method_service_node4")){
									 //操作节点数量+1
									 operationNodeNum++;
								 }
								 //IT操作节点数量
								 if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3")){
									 //IT操作节点数量 +1
									 operationOLNodeNum++;
								 }	 
							 }
						 }
					 }
				 }
				 
				//存储部门操作节点数量Map对象
				deptNodeCountMap = new JSONObject();
					    
				deptNodeCountMap.put("deptID",fdDeptID);
				deptNodeCountMap.put("deptName",fdInfoMap.getString("ABBREVIATION"));
				deptNodeCountMap.put("operationNodeNum",operationNodeNum);
				    		
				FDOperationNodeCountMaps.add(deptNodeCountMap);
				    		
				//存储部门操作节点占比Map对象
				//计算某部门的操作节点占比
				if(nodeTotalNum != 0){
				    operationNodeRate = numberformat.format((float) operationNodeNum/nodeTotalNum*100);
				}else{
					operationNodeRate = "0";
				}		    			    
				deptNodeCountMap = new JSONObject();	    
				deptNodeCountMap.put("deptID",fdDeptID);
				deptNodeCountMap.put("deptName",fdInfoMap.getString("ABBREVIATION"));
		   		deptNodeCountMap.put("operationNodeRate",operationNodeRate);
				    		
				FDOperationNodeRateMaps.add(deptNodeCountMap);
				    		
				//存储部门IT操作节点占比Map对象
				//计算某部门的IT操作节点占比
				if(operationNodeNum != 0){
		     		operationOLNodeRate = numberformat.format((float) operationOLNodeNum/operationNodeNum*100);
			    }else{
			    	operationOLNodeRate="0";
			    }		    			    
			    deptNodeCountMap = new JSONObject();	    	    
			    deptNodeCountMap.put("deptID",fdDeptID);		    	    
			    deptNodeCountMap.put("deptName",fdInfoMap.getString("ABBREVIATION"));
			    deptNodeCountMap.put("operationOLNodeRate",operationOLNodeRate);
				    		
	    		FDOperationOLNodeRateMaps.add(deptNodeCountMap);
				 
			}	
		}
		 
		ro.put("BDOperationNodeCountMaps",BDOperationNodeCountMaps);
		ro.put("FDOperationNodeCountMaps",FDOperationNodeCountMaps);
		
		ro.put("BDOperationNodeRateMaps",BDOperationNodeRateMaps);
		ro.put("FDOperationNodeRateMaps",FDOperationNodeRateMaps);
		
		ro.put("BDOperationOLNodeRateMaps",BDOperationOLNodeRateMaps);
		ro.put("FDOperationOLNodeRateMaps",FDOperationOLNodeRateMaps);
		
		// One row for each of the six arrays. Here NODEDATA receives the JSONArray object itself,
		// not its string form.
		Set<String> keySet = ro.keySet();
		for (String name : keySet) {
			BO bo = new BO();
			bo.set("TYPE", "操作节点信息");
			bo.set("NAME", name);
			bo.set("NODEDATA",ro.get(name));
			SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE", bo, UserContext.fromUID("admin"));
		}
		
		return ro.toString();
	}

}

/*
 * Rebuilds report statistics about published process files and their nodes, and stores them as
 * rows of BO_EU_FILE_OPERATIONNODE. A request to the mapped action runs syncNodeData, which
 * empties that table and then calls each statistics method in turn. Each method runs its own
 * queries, computes counts or percentage strings, writes one row per result with TYPE, NAME and
 * NODEDATA, and returns its result as text. Department figures cover the business (BD) and
 * functional (FD) departments in BO_EU_DEPT_ABBREVIATION, each widened to its sub-departments. A
 * file or node belongs to a department when its PUBDEPT text contains one of those ids.
 */
package com.jalmevik.user.apps.app.reportform.controller;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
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

/**
 * 流程运营节点分析
 */
@Controller
public class SyncNodeData_jo_Controller {
	/**
	 * Entry point bound to the platform's request mapping. The whole synchronisation runs inside
	 * the request, so the reply comes only after every statistic has been rebuilt. The reply is a
	 * JSON object whose single key is spelled "reslut" as written. An exception from one of the
	 * unguarded steps in syncNodeData is not caught here and reaches the caller instead of the
	 * reply.
	 */
	@Mapping("com.jalmevik.user.apps.app.reportform.controller.SyncNodeData_jo_Controller")
	public JSONObject CheckUser(String sid, String fileName) {
		JSONObject re = new JSONObject();
		syncNodeData();
		re.put("reslut", "ok");
		return re;
	}

	//同步节点分析数据
	public void syncNodeData(){
		// The whole output table is cleared first, so after a run it holds only this run's rows;
		// without the delete every run would add another copy of each statistic. Nothing restores
		// the deleted rows, so a run that stops partway leaves only the statistics written before
		// the stop. The first four steps below are each guarded by a try block, but the last six
		// calls are not, so an exception in any of those ends the run and skips the calls after
		// it.
		DBSql.update("delete from BO_EU_FILE_OPERATIONNODE");
		//部门文件数量统计
		try{
			// Each of these four guarded steps prints its own message on failure, and the next
			// step still runs.
			System.out.println("文件数量同步开始======>");
			deptFileCount();
		}catch (Exception e){
			System.out.println("===文件数量同步异常=>"+e.getMessage());
		}
		//部门文件年度更新率统计
		try{
			System.out.println("部门文件年度更新率同步开始======>");
			deptFileYearRenewRate();
		}catch (Exception e){
			System.out.println("===部门文件年度更新率同步异常=>"+e.getMessage());
		}
		//部门文件年度更新情况统计
		try{
			System.out.println("部门文件年度更新情况同步开始======>");
			deptFileYearRenewSituation();
		}catch(Exception e)	{
			System.out.println("===部门文件年度更新情况同步异常=>"+e.getMessage());
		}
		//文件发布时间分布
		try {
			System.out.println("文件发布时间分布同步开始======>");
			// Only ParseException is caught for this step; any other exception from it leaves
			// syncNodeData.
			filePubTimeDistribution();
		} catch (ParseException e) {
			System.out.println("===文件发布时间分布同步异常=>"+e.getMessage());
		}
		//流程连接度
		processCONND();
		//流程连接度-前后置占比
		processCONNDDetail();
		//流程节点总数_客制
		nodeAnalysis();
		//节点分析-筛选条件
		nodeAnalysisTerms();
		//有审批权限节点占比_分事业部
		deptNodeAttrApproval();
		//有操作权限节点占比_分事业部
		deptNodeAttrOperation();
	}

	//流程连接度
	public String processCONND(){
		// The four keys of this object become four saved rows; each value is a percentage string.
		JSONObject ro = new JSONObject();
		// Every row of BO_EU_PAL_FILE1 with FILESTATE '1' and method process.epc; LEADPROCESS and
		// REARPROCESS are compared with the text flags "1" and "0".
		List<RowMap> fileRowMaps = DBSql.getMaps("SELECT FILEID,PUBDEPT,LEADPROCESS,REARPROCESS FROM BO_EU_PAL_FILE1 WHERE FILESTATE='1' AND PLMETHODID='process.epc'",new Object[] {});
		Integer fileTotalNum=0;
		Integer prepostNum=0;//有前置、后置
		Integer preNum=0;//有前置
		Integer postNum=0;//有后置
		Integer noprepostNum=0;//无前置、后置
		//比率格式化
		NumberFormat numberformat = NumberFormat.getInstance();
		// Percentages use the default-locale NumberFormat with at most two fraction digits, so 1
		// of 3 files gives 33.33 and 1 of 2 gives 50, with no trailing zeros.
		numberformat.setMaximumFractionDigits(2);
		// With no rows all counters stay at zero and the else branch below writes "0" for every
		// ratio.
		if (null != fileRowMaps && !fileRowMaps.isEmpty()) {
			for(RowMap fileRowMap : fileRowMaps){
				fileTotalNum+=1;
				String LEADPROCESS = fileRowMap.getString("LEADPROCESS");//前置
				String REARPROCESS = fileRowMap.getString("REARPROCESS");//后置
				// The four tests are exclusive, one per combination of the two flags. A row whose
				// flags hold anything other than "1" or "0" still counts in fileTotalNum but in
				// none of the four counters, so the four ratios can add up to less than 100.
				if(LEADPROCESS.equals("1")&&REARPROCESS.equals("1")){
					prepostNum=prepostNum+1;//有前置、后置
				}
				if(LEADPROCESS.equals("1")&&REARPROCESS.equals("0")){
					preNum=preNum+1;//有前置
				}
				if(LEADPROCESS.equals("0")&&REARPROCESS.equals("1")){
					postNum=postNum+1;//有后置
				}
				if(LEADPROCESS.equals("0")&&REARPROCESS.equals("0")){
					noprepostNum=noprepostNum+1;//无前置、后置
				}
			}
		}
		String prepostRatio=null;
		String preRatio=null;
		String postRatio=null;
		String noprepostRatio=null;
		// Each ratio divides by the same total as floats. Example: 10 files, 4 linked both ways, 3
		// with only a predecessor, 2 with only a successor and 1 with neither, give 40, 30, 20 and
		// 10.
		if(fileTotalNum!=0){
			prepostRatio = numberformat.format((float)prepostNum/(float)fileTotalNum*100);
			preRatio = numberformat.format((float)preNum/(float)fileTotalNum*100);
			postRatio = numberformat.format((float)postNum/(float)fileTotalNum*100);
			noprepostRatio = numberformat.format((float)noprepostNum/(float)fileTotalNum*100);
		}else{
			prepostRatio="0";
			preRatio="0";
			postRatio="0";
			noprepostRatio="0";
		}
		ro.put("prepostRatio", prepostRatio);//前后置占比
		ro.put("preRatio", preRatio);//有前置
		ro.put("postRatio", postRatio);//有后置
		ro.put("noprepostRatio", noprepostRatio);//流程断点
		//保存所有细分的流程连接度
		Set<String> keySet = ro.keySet();
		// One row per key, all created under the admin user context: TYPE is fixed, NAME is the
		// key and NODEDATA the ratio string.
		for (String name : keySet) {
			BO bo = new BO();
			bo.set("TYPE", "流程连接度分析");
			bo.set("NAME", name);
			bo.set("NODEDATA", ro.get(name));
			SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE",bo,UserContext.fromUID("admin"));

		}
		// The same figures are returned as JSON text, which syncNodeData does not use.
		return ro.toString();
	}
	//流程连接度-前后置占比
	public String processCONNDDetail(){
		// Ends up with four arrays, BDY, BDN, FDY and FDN, each with one entry per department of
		// that type.
		JSONObject ro = new JSONObject();
		ArrayList<String> deptIDList=new ArrayList<String>();//部门id集合
		JSONArray bdPrepostRatioMaps = new JSONArray();//业务部门前后置占比
		JSONArray bdNoprepostRatioMaps = new JSONArray();//业务部门流程断点占比
		JSONArray fdPrepostRatioMaps = new JSONArray();//职能部门前后置占比
		JSONArray fdNoprepostRatioMaps = new JSONArray();//职能部门流程断点占比
		JSONObject ratioMap = new JSONObject();//比例对象
		// Files are loaded once and scanned again for every department in the loops below, so the
		// work grows with departments times ids times files.
		List<RowMap> fileRowMaps = DBSql.getMaps("SELECT FILEID,PUBDEPT,LEADPROCESS,REARPROCESS FROM BO_EU_PAL_FILE1 WHERE FILESTATE='1' AND PLMETHODID='process.epc'",new Object[] {});
		// Business (BD) and functional (FD) departments come from the abbreviation table;
		// ABBREVIATION is what the saved entries show as deptName.
		List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'",new Object[] {});
		List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'",new Object[] {});
		Integer fileTotalNum=0;//文件总数
		Integer prepostNum=0;//有前置、后置
		Integer noprepostNum=0;//无前置、后置
		//比率格式化
		NumberFormat numberformat = NumberFormat.getInstance();
		numberformat.setMaximumFractionDigits(2);
		// Both branches of the ratio test below assign these strings, so a department never
		// inherits the previous department's ratios.
		String prepostRatio=null;//前后置占比
		String noprepostRatio=null;//流程断点占比
		//***********业务部门
		if (null != BDInfoMaps && !BDInfoMaps.isEmpty()) {
			for(RowMap bdInfoMap : BDInfoMaps){
				// Counters are reset at the top of each department, so no figure carries over from
				// the department before.
				fileTotalNum=0;
				prepostNum=0;
				noprepostNum=0;
				String bdDeptID = bdInfoMap.getString("DEPTID");//部门id
				deptIDList=new ArrayList<String>();//部门id集合
				// The id list is rebuilt for each department by GetNodesUtil.getChildDept, so
				// which ids it holds is decided by that helper. The null and empty check below
				// guards its return value, and an empty list leaves the department with zero
				// files.
				deptIDList = GetNodesUtil.getChildDept(bdDeptID,deptIDList);//获取部门id集合
				if (null != deptIDList && !deptIDList.isEmpty()) {
					// The set is created per department, so a file may still count for several
					// departments when its PUBDEPT matches ids of more than one of them.
					Set<String> countedFileIds = new HashSet<>();
					for(String deptID : deptIDList){
						for(RowMap fileRowMap : fileRowMaps){
							// The match is a substring test on PUBDEPT, not an equality test. A
							// file is counted once, however many ids in the list appear inside
							// its PUBDEPT text.
							if(fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))){
								fileTotalNum+=1;
								String LEADPROCESS = fileRowMap.getString("LEADPROCESS");//前置
								String REARPROCESS = fileRowMap.getString("REARPROCESS");//后置
								// Only the both-flags and neither-flag cases are counted here;
								// single-sided files count in the total but in neither ratio.
								if(LEADPROCESS.equals("1")&&REARPROCESS.equals("1")){
									prepostNum=prepostNum+1;//有前置、后置
								}
								if(LEADPROCESS.equals("0")&&REARPROCESS.equals("0")){
									noprepostNum=noprepostNum+1;//无前置、后置
								}
							}
						}
					}
				}
				// Example: 8 matched files, 6 linked both ways and 1 with neither, give ratio 75
				// and noprepostRatio 12.5. A department with no matched files gets "0" for both.
				if(fileTotalNum!=0){
					prepostRatio = numberformat.format((float)prepostNum/(float)fileTotalNum*100);
					noprepostRatio = numberformat.format((float)noprepostNum/(float)fileTotalNum*100);
				}else{
					prepostRatio="0";
					noprepostRatio="0";
				}
				// Two entries are made per department, one for each ratio, so BDY and BDN line up
				// index by index with BDInfoMaps.
				ratioMap=new JSONObject();
				ratioMap.put("deptID", bdDeptID);
				ratioMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
				ratioMap.put("ratio", prepostRatio);
				bdPrepostRatioMaps.add(ratioMap);
				ratioMap=new JSONObject();
				ratioMap.put("deptID", bdDeptID);
				ratioMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
				ratioMap.put("ratio", noprepostRatio);
				bdNoprepostRatioMaps.add(ratioMap);
			}
		}
		//*************业务部门********************
		//**************职能部门********************
		if (null != FDInfoMaps && !FDInfoMaps.isEmpty()) {
			// Same computation as the business loop, for functional departments, filling FDY and
			// FDN.
			for(RowMap fdInfoMap : FDInfoMaps){
				fileTotalNum=0;
				prepostNum=0;
				noprepostNum=0;
				String fdDeptID = fdInfoMap.getString("DEPTID");//部门id
				deptIDList=new ArrayList<String>();//部门id集合
				deptIDList = GetNodesUtil.getChildDept(fdDeptID,deptIDList);//获取部门id集合
				if (null != deptIDList && !deptIDList.isEmpty()) {
					Set<String> countedFileIds = new HashSet<>();
					for(String deptID : deptIDList){
						for(RowMap fileRowMap : fileRowMaps){
							if(fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))){
								fileTotalNum+=1;
								String LEADPROCESS = fileRowMap.getString("LEADPROCESS");//前置
								String REARPROCESS = fileRowMap.getString("REARPROCESS");//后置
								if(LEADPROCESS.equals("1")&&REARPROCESS.equals("1")){
									prepostNum=prepostNum+1;//有前置、后置
								}
								if(LEADPROCESS.equals("0")&&REARPROCESS.equals("0")){
									noprepostNum=noprepostNum+1;//无前置、后置
								}
							}
						}
					}
				}
				if(fileTotalNum!=0){
					prepostRatio = numberformat.format((float)prepostNum/(float)fileTotalNum*100);
					noprepostRatio = numberformat.format((float)noprepostNum/(float)fileTotalNum*100);
				}else{
					prepostRatio="0";
					noprepostRatio="0";
				}
				ratioMap=new JSONObject();
				ratioMap.put("deptID", fdDeptID);
				ratioMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
				ratioMap.put("ratio", prepostRatio);
				fdPrepostRatioMaps.add(ratioMap);
				ratioMap=new JSONObject();
				ratioMap.put("deptID", fdDeptID);
				ratioMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
				ratioMap.put("ratio", noprepostRatio);
				fdNoprepostRatioMaps.add(ratioMap);
			}
		}
		//*************职能部门********************
		ro.put("BDY", bdPrepostRatioMaps);//业务部门前后置占比
		ro.put("BDN", bdNoprepostRatioMaps);//业务部门流程断点占比
		ro.put("FDY", fdPrepostRatioMaps);//职能部门前后置占比
		ro.put("FDN", fdNoprepostRatioMaps);//职能部门流程断点占比
		//保存所有细分的流程连接度
		Set<String> keySet = ro.keySet();
		for (String name : keySet) {
			BO bo = new BO();
			bo.set("TYPE", "流程连接度-前后置占比");
			bo.set("NAME", name);
			bo.set("NODEDATA", ro.get(name));
			SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE",bo,UserContext.fromUID("admin"));

		}
		return ro.toString();
	}
	//节点分析-筛选条件;加载筛选框条件
	public String nodeAnalysisTerms() {
		// Start time, used only for the elapsed-time print at the end.
		long start = System.currentTimeMillis();
		HashMap<String, Object> ro = new HashMap<String, Object>();

		//部门树筛选条件;预处理
		List<RowMap> deptMaps = DBSql.getMaps("SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX FROM ORGDEPARTMENT WHERE COMPANYID='8911e732-b42a-4556-853f-ad32761bcbee' AND CLOSED='0' AND ID not in ('5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe','e79281b1-2f81-4895-b30e-9f96e9ad0e2c','53d3076d-cd2d-4f5b-bacb-8e93273e9f44','9c795620-93c6-485c-b9fa-93536c988da8','12d42abb-a58f-411b-8c71-0a421a27eafc','65048aee-157f-49f2-a2dc-5903dd26f519')",new Object[] {});
		String nodeType=null;
		ArrayList<Map> deptNodes=new ArrayList<Map>();
		for(RowMap deptMap : deptMaps){
			HashMap<String, Object> deptNode = new HashMap<String, Object>();
			// Every department node is tagged "dept".
			nodeType="dept";
			deptNode.put("ID", deptMap.getString("ID"));
			deptNode.put("PARENTID", deptMap.getString("PARENTDEPARTMENTID"));
			deptNode.put("name", deptMap.getString("DEPARTMENTNAME"));
			deptNode.put("ORDERINDEX", deptMap.getString("ORDERINDEX"));
			deptNode.put("TLEVEL", deptMap.getString("LAYER"));
			deptNode.put("nodeType", nodeType);
			deptNodes.add(deptNode);
		}
		// The flat department list goes to TreeUtil.buildTree; its result is what is saved and
		// returned as deptTreeNodes.
		List<Map> deptTreeNodes=TreeUtil.buildTree("1", deptNodes, "0", "dept","3",null);

		//流程架构树（体系架构）筛选条件;预处理
		ArrayList<Map> frameList =new ArrayList<Map>();
		ArrayList<Map> fieldMaps =new ArrayList<Map>();
		// Framework tree: each level-1 frame with a non-null FRAMETYPE is expanded through
		// GetNodesUtil.getChildFrame, and every list returned is appended to fieldMaps in query
		// order.
		List<RowMap> L1Maps = DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMETYPE,FRAMEORDERINDEX FROM BO_EU_PAL_FRAME WHERE FRAMELEVEL=1 AND FRAMETYPE IS NOT NULL ",new Object[] {});
		String hasRoot="Y";
		if (null != L1Maps && !L1Maps.isEmpty()) {
			for(RowMap l1Map : L1Maps){
				String L1ID = l1Map.getString("FRAMEID");
				// A fresh list is passed for each level-1 frame, so the result for one frame is
				// not mixed with the previous frame's before addAll.
				frameList =new ArrayList<Map>();
				// hasRoot is passed as "Y" here, while nodeAnalysis passes an empty string to the
				// same helper.
				frameList = GetNodesUtil.getChildFrame(L1ID,hasRoot,frameList);
				fieldMaps.addAll(frameList);
			}
		}
		ArrayList<Map> fieldNodes=new ArrayList<Map>();
		// Values are copied as text, except ORDERINDEX and TLEVEL, which are parsed to Integer. A
		// missing FRAMEORDERINDEX or FRAMELEVEL becomes the text "null" through String.valueOf,
		// and Integer.valueOf then throws. That ends this method before anything is saved, and
		// since syncNodeData does not catch it, the steps after it are skipped.
		for(Map fieldMap : fieldMaps){
			HashMap<String, Object> fieldNode = new HashMap<String, Object>();
			fieldNode.put("ID", String.valueOf(fieldMap.get("FRAMEID")));
			fieldNode.put("PARENTID", String.valueOf(fieldMap.get("FRAMEPARENTID")));
			fieldNode.put("name", String.valueOf(fieldMap.get("FRAMENAME")));
			fieldNode.put("ORDERINDEX", Integer.valueOf(String.valueOf(fieldMap.get("FRAMEORDERINDEX"))));
			fieldNode.put("TLEVEL", Integer.valueOf(String.valueOf(fieldMap.get("FRAMELEVEL"))));
			fieldNodes.add(fieldNode);
		}
		// Frame nodes carry no nodeType key, unlike department nodes; this list goes to
		// TreeUtil.buildTree with the type "process".
		List<Map> fieldTreeNodes=TreeUtil.buildTree("1", fieldNodes, "process",null,null,null);


		//保存数据
		//部门树筛选条件
		JSONObject deptJson=new JSONObject();
		JSONArray deptTreeNodesArry = new JSONArray();
		for (Map map : deptTreeNodes) {
			Set keySet = map.keySet();
			for (Object object : keySet) {
				String key = object.toString();
				String value = map.get(key).toString();
				deptJson.put(key, value);
			}
			deptTreeNodesArry.add(deptJson);
		}
		
		//流程架构树筛选条件
		JSONObject fieldTreeNodesJson=new JSONObject();
		JSONArray fieldTreeNodesArry = new JSONArray();
		for (Map map : fieldTreeNodes) {
			Set keySet = map.keySet();
			for (Object object : keySet) {
				String key = object.toString();
				String value = map.get(key).toString();
				fieldTreeNodesJson.put(key, value);
			}
			fieldTreeNodesArry.add(fieldTreeNodesJson);
		}
		  
		// The tree lists are stored as NODEDATA directly: one row named deptTreeNodes and one
		// named fieldTreeNodes, under the same TYPE.
		BO deptTreeBo = new BO();
		deptTreeBo.set("TYPE", "节点分析筛选条件");
		deptTreeBo.set("NAME", "deptTreeNodes");
		deptTreeBo.set("NODEDATA", deptTreeNodes );
		SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE",deptTreeBo,UserContext.fromUID("admin"));

		BO fieldTreeBo = new BO();
		fieldTreeBo.set("TYPE", "节点分析筛选条件");
		fieldTreeBo.set("NAME", "fieldTreeNodes");
		fieldTreeBo.set("NODEDATA", fieldTreeNodes);
		SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE",fieldTreeBo,UserContext.fromUID("admin"));

		ro.put("deptTreeNodes", deptTreeNodes);
		ro.put("fieldTreeNodes", fieldTreeNodes);
		//运行时长
		long end = System.currentTimeMillis();
		// Elapsed time in whole seconds by integer division, so 1999 ms prints 1.
		System.out.println("======加载筛选框用时=====>"+(end-start)/1000);
		// Returns HashMap.toString output, in key=value form rather than JSON.
		return ro.toString();
	}
	//部门文件数量统计
	public String deptFileCount() {
		// The ResponseObject only collects the two arrays for the returned text; the saved rows
		// are built from the arrays themselves.
		ResponseObject ro = ResponseObject.newOkResponse();
		ArrayList<String> deptIDList=new ArrayList<String>();//部门id集合
		JSONObject deptFileCountMap=new JSONObject();//部门文件数量对象
		// One entry per department in each array, with deptID, deptName (the abbreviation) and
		// fileCount as an integer.
		JSONArray BDFileCountMaps = new JSONArray();
		JSONArray FDFileCountMaps = new JSONArray();
		// Counts cover repository entries that are published, have EXT5 '1' and use process.epc,
		// process.flowchart, control.policy or data.form. The repository id is read as FILEID and
		// EXT6 as PUBDEPT.
		Integer fileCount=0;//文件数量
		//查数据
		List<RowMap> fileRowMaps = DBSql.getMaps("SELECT ID AS FILEID,EXT6 AS PUBDEPT FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISPUBLISH = '1' AND EXT5 = '1' AND PLMETHODID in ('process.epc','process.flowchart','control.policy','data.form')",new Object[] {});
		//查出业务部门和职能部门
		List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'",new Object[] {});
		List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'",new Object[] {});
		//*************业务部门************
		if (null != BDInfoMaps && !BDInfoMaps.isEmpty()) {
			for(RowMap bdInfoMap : BDInfoMaps){
				// Per-department reset of the entry object and the counter.
				deptFileCountMap = new JSONObject();//部门文件数量对象
				fileCount=0;//文件数量
				String bdDeptID = bdInfoMap.getString("DEPTID");//部门id
				deptIDList=new ArrayList<String>();//部门id集合
				// The list is seeded with the department itself, and getDeptIdList then appends
				// its open sub-departments at every depth. Files of the department and of all its
				// open descendants are therefore counted.
				deptIDList.add(bdDeptID);
				getDeptIdList(deptIDList,bdDeptID);//获取部门id集合
				//查部门文件数量
				System.err.println("========deptIDList=========="+deptIDList);
				// The list always holds at least the seed id, so this check always passes here.
				if (null != deptIDList && !deptIDList.isEmpty()) {
					// Example: department A with sub-department B, and three files whose PUBDEPT
					// texts contain A, B, and both B and A, gives fileCount 3.
					Set<String> countedFileIds = new HashSet<>();
					for(String deptID : deptIDList){
						for(RowMap fileRowMap : fileRowMaps){
							// Substring matching: a file whose PUBDEPT contains several of the
							// collected ids is counted once.
							if(fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))){
								fileCount+=1;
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
		//*************业务部门************
		//*****************职能部门**************************
		if (null != FDInfoMaps && !FDInfoMaps.isEmpty()) {
			// Same counting for functional departments, without the standard-error print.
			for(RowMap fdInfoMap : FDInfoMaps){
				deptFileCountMap = new JSONObject();//部门文件数量对象
				fileCount=0;//文件数量
				String fdDeptID = fdInfoMap.getString("DEPTID");//部门id
				deptIDList=new ArrayList<String>();//部门id集合
				deptIDList.add(fdDeptID);
				getDeptIdList(deptIDList,fdDeptID);//获取部门id集合
				//查部门文件数量
				if (null != deptIDList && !deptIDList.isEmpty()) {
					Set<String> countedFileIds = new HashSet<>();
					for(String deptID : deptIDList){
						for(RowMap fileRowMap : fileRowMaps){
							if(fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))){
								fileCount+=1;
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
		//*****************职能部门**************************
		//deposit
		ro.put("BDFileCount", BDFileCountMaps);
		ro.put("FDFileCount", FDFileCountMaps);
		// Two rows are saved under the same TYPE, named BDFileCount and FDFileCount, each holding
		// the whole array.
		BO bdCountBo = new BO();
		bdCountBo.set("TYPE", "部门文件数量");
		bdCountBo.set("NAME", "BDFileCount");
		bdCountBo.set("NODEDATA", BDFileCountMaps );
		SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE",bdCountBo,UserContext.fromUID("admin"));

		BO fdCountBo = new BO();
		fdCountBo.set("TYPE", "部门文件数量");
		fdCountBo.set("NAME", "FDFileCount");
		fdCountBo.set("NODEDATA", FDFileCountMaps );
		SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE",fdCountBo,UserContext.fromUID("admin"));

		// Returns the ResponseObject text, which syncNodeData does not use.
		return ro.toString();
	}
	//递归查询所有子部门
	public void getDeptIdList(ArrayList<String> deptIDList, String departmentId){
		// Depth-first walk that appends to the caller's list and returns nothing; the starting id
		// itself is never added, so callers add it first. Example: A has open child B (which has
		// open child C) and closed child D (which has child E). After the caller seeds A, the list
		// is [A, B, C].
		DepartmentModel departmentById = SDK.getORGAPI().getDepartmentById(departmentId);
		// The walk goes down only from a department that is open and reports sub-models in the
		// cache, so a closed start department adds nothing.
		if (departmentById.isExistSubModelOfCache() && !departmentById.isClosed()) {//有子部门且未关闭
			List<DepartmentModel> subDepartments = SDK.getORGAPI().getSubDepartments(departmentById.getId());
			for (DepartmentModel departmentModel : subDepartments) {
				// A closed child is skipped together with its whole subtree, because recursion
				// only happens for children that were added.
				if (departmentModel.isClosed()) {//跳过已关闭部门
					continue;
				}
				String id = departmentModel.getId();
				// Each child is added before its own children, so the list comes out in pre-order.
				deptIDList.add(id);
				// Recursion is decided by isExistSubDepartment. The recursive call then fetches
				// the child again and checks isExistSubModelOfCache and isClosed on it before
				// listing its children.
				boolean existSubDepartment = SDK.getORGAPI().isExistSubDepartment(id);
				if (existSubDepartment) {
					getDeptIdList( deptIDList, id);
				}

			}
		}
	}

	//部门文件年度更新率统计
	public String deptFileYearRenewRate() {
		// For each BD and FD department, computes the share of its files whose effective-date
		// property mentions the current year. The two arrays are saved as rows BDRenewRate and
		// FDRenewRate.
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject renewRateMap=new JSONObject();//部门文件年度更新率对象
		JSONArray BDRenewRateMaps = new JSONArray();
		JSONArray FDRenewRateMaps = new JSONArray();
		ArrayList<String> deptIDList=new ArrayList<String>();//部门id集合
		// The date formatter set up here is not used when the rate is computed below.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");//时间格式化
		Integer deptFileNum=0;	//部门所有文件数量
		Integer newFileNum=0; //部门当年新增文件数量
		String renewRate=null;//所谓年度文件更新率
		// The year is taken once from the server clock at the start of the run.
		LocalDateTime nowDate = LocalDateTime.now();//系统当前时间
		int year= nowDate.getYear();//系统当前年
		//比率格式化
		NumberFormat numberformat = NumberFormat.getInstance();
		numberformat.setMaximumFractionDigits(2);
		// Same published-file filter as deptFileCount. The date tested below is read from each
		// file's property cache.
		List<RowMap> fileRowMaps = DBSql.getMaps("SELECT ID AS FILEID,EXT6 AS PUBDEPT,PUBLISHDATE,EXT5 AS FILESTATE,PLMETHODID FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISPUBLISH = '1' AND EXT5 = '1' AND PLMETHODID in ('process.epc','control.policy','process.flowchart','data.form')",new Object[] {});
		//查出业务部门和职能部门
		List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'",new Object[] {});
		List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'",new Object[] {});

		//业务部门
		if (null != BDInfoMaps && !BDInfoMaps.isEmpty()) {
			for(RowMap bdInfoMap : BDInfoMaps){
				renewRateMap=new JSONObject();//部门文件年度更新率对象
				deptFileNum=0;
				newFileNum=0;
				renewRate=null;
				String bdDeptID = bdInfoMap.getString("DEPTID");//部门id
				deptIDList=new ArrayList<String>();//部门id集合
				// Here the list comes from GetNodesUtil.getChildDept, so that helper decides which
				// ids it holds, including whether the department itself is among them.
				deptIDList=GetNodesUtil.getChildDept(bdDeptID,deptIDList);//获取部门id集合

				if (null != deptIDList && !deptIDList.isEmpty()) {
					Set<String> countedFileIds = new HashSet<>();
					for(String deptID : deptIDList){
						for(RowMap fileRowMap : fileRowMaps){
							if(fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))){
								// Every matched file counts in the denominator, whether or not a
								// date is found for it.
								deptFileNum+=1;
								String publishDate="";
								String plId = fileRowMap.getString("FILEID");
								String moethodId = fileRowMap.getString("PLMETHODID");
								// The whole property list is scanned. A data.form file takes
								// form_effective_date and any other file takes effective_date; if
								// several properties carry that id, the last one in the list wins.
								// A file with no such property keeps the empty string and is never
								// counted as new.
								List<PALRepositoryPropertyModel> repositoryPropertyList = PALRepositoryPropertyCache.getPropertyByPlId(plId);
								if (repositoryPropertyList != null && repositoryPropertyList.size() > 0) {
									for (PALRepositoryPropertyModel repositoryPropertyModel : repositoryPropertyList) {
										if ("data.form".equals(moethodId)) {
											if ("form_effective_date".equals(repositoryPropertyModel.getPropertyId())) {
												publishDate = repositoryPropertyModel.getPropertyValue();
											}
										}else {
											if ("effective_date".equals(repositoryPropertyModel.getPropertyId())) {
												publishDate = repositoryPropertyModel.getPropertyValue();
											}
										}
									}
								}
								// A file is counted as new only when its date text contains the
								// current year. Example: 3 new out of 8 files gives 37.5,
								// stored as "37.5".
								if(UtilString.isNotEmpty(publishDate)&&publishDate.contains(String.valueOf(year))){
									newFileNum +=1;
								}
							}
						}
					}
				}
				// A department with no matched files gets "0" rather than a division by zero.
				if(deptFileNum!=0){
					// Example: 5 new files out of 12 gives about 41.67 as a float, stored as
					// "41.67".
					renewRate = numberformat.format((float)newFileNum/(float)deptFileNum*100);//比率
				}else{
					renewRate="0";
				}
				renewRateMap.put("deptID", bdDeptID);
				renewRateMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
				renewRateMap.put("renewRate", renewRate);
				BDRenewRateMaps.add(renewRateMap);
			}
		}
		//职能部门
		if (null != FDInfoMaps && !FDInfoMaps.isEmpty()) {
			// Same procedure for functional departments.
			for(RowMap fdInfoMap : FDInfoMaps){
				renewRateMap=new JSONObject();//部门文件年度更新率对象
				deptFileNum=0;
				newFileNum=0;
				renewRate=null;
				String fdDeptID = fdInfoMap.getString("DEPTID");//部门id
				deptIDList=new ArrayList<String>();//部门id集合
				deptIDList=GetNodesUtil.getChildDept(fdDeptID,deptIDList);//获取部门id集合

				if (null != deptIDList && !deptIDList.isEmpty()) {
					Set<String> countedFileIds = new HashSet<>();
					for(String deptID : deptIDList){
						for(RowMap fileRowMap : fileRowMaps){
							if(fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))){
								deptFileNum+=1;
								String publishDate="";
								String plId = fileRowMap.getString("FILEID");
								String moethodId = fileRowMap.getString("PLMETHODID");
								List<PALRepositoryPropertyModel> repositoryPropertyList = PALRepositoryPropertyCache.getPropertyByPlId(plId);
								if (repositoryPropertyList != null && repositoryPropertyList.size() > 0) {
									for (PALRepositoryPropertyModel repositoryPropertyModel : repositoryPropertyList) {
										if ("data.form".equals(moethodId)) {
											if ("form_effective_date".equals(repositoryPropertyModel.getPropertyId())) {
												publishDate = repositoryPropertyModel.getPropertyValue();
											}
										}else {
											if ("effective_date".equals(repositoryPropertyModel.getPropertyId())) {
												publishDate = repositoryPropertyModel.getPropertyValue();
											}
										}
									}
								}
								if(UtilString.isNotEmpty(publishDate)&&publishDate.contains(String.valueOf(year))){
									newFileNum +=1;
								}
							}
						}
					}
				}
				if(deptFileNum!=0){
					renewRate = numberformat.format((float)newFileNum/(float)deptFileNum*100);//比率
				}else{
					renewRate="0";
				}
				renewRateMap.put("deptID", fdDeptID);
				renewRateMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
				renewRateMap.put("renewRate", renewRate);
				FDRenewRateMaps.add(renewRateMap);
			}
		}
		//deposit
		ro.put("BDRenewRate", BDRenewRateMaps);
		ro.put("FDRenewRate", FDRenewRateMaps);
		// Both arrays are saved as whole JSON arrays under one TYPE.
		BO bdRateBo = new BO();
		bdRateBo.set("TYPE", "部门文件年度更新率");
		bdRateBo.set("NAME", "BDRenewRate");
		bdRateBo.set("NODEDATA", BDRenewRateMaps );
		SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE",bdRateBo,UserContext.fromUID("admin"));

		BO fdRateBo = new BO();
		fdRateBo.set("TYPE", "部门文件年度更新率");
		fdRateBo.set("NAME", "FDRenewRate");
		fdRateBo.set("NODEDATA", FDRenewRateMaps );
		SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE",fdRateBo,UserContext.fromUID("admin"));
		return ro.toString();
	}
	
	//部门文件年度更新情况统计
	public String deptFileYearRenewSituation() {
		// For each BD and FD department, counts files whose effective date mentions the current
		// year, split into new, updated and stopped files. The counts are saved as rows
		// BDRenewCount and FDRenewCount.
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject renewCountMap=new JSONObject();//部门文件年度更新情况对象
		JSONArray BDRenewCountMaps = new JSONArray();
		JSONArray FDRenewCountMaps = new JSONArray();
		SimpleDateFormat newsdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");//时间格式化
		SimpleDateFormat oldsdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Integer createCount=0;//新建文件数量
		Integer updateCount=0;//更新文件数量
		Integer abolishCount=0;//废止文件数量
		ArrayList<String> deptIDList=new ArrayList<String>();//部门id集合
		LocalDateTime nowDate = LocalDateTime.now();//系统当前时间
		// The current year comes from the server clock.
		int year= nowDate.getYear();//系统当前年
		//查出已发布文件
		List<RowMap> fileRowMaps = DBSql.getMaps("SELECT ID AS FILEID,EXT6 AS PUBDEPT,PUBLISHDATE,EXT5 AS FILESTATE,PLMETHODID FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISPUBLISH = 1 AND EXT5 = '1' AND PLMETHODID in ('process.epc','control.policy','process.flowchart','data.form')",new Object[] {});
		//查出业务部门和职能部门
		List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'",new Object[] {});
		List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'",new Object[] {});
		//业务部门
		if (null != BDInfoMaps && !BDInfoMaps.isEmpty()) {
			for(RowMap bdInfoMap : BDInfoMaps){
				renewCountMap=new JSONObject();//部门文件年度更新情况对象
				createCount=0;
				updateCount=0;
				abolishCount=0;
				String bdDeptID = bdInfoMap.getString("DEPTID");//部门id
				deptIDList=new ArrayList<String>();//部门id集合
				// All work for one department runs inside this try. An exception stops counting
				// for that department only, and its entry is still added below with the counts
				// reached so far.
				try{
					// The list is seeded with the department itself before getDeptIdList adds its
					// open descendants.
					deptIDList.add(bdDeptID);
					getDeptIdList(deptIDList,bdDeptID);//递归方法获取部门id集合
					if (null != deptIDList && !deptIDList.isEmpty()) {
						Set<String> countedFileIds = new HashSet<>();
						for(String deptID : deptIDList){
							for(RowMap fileRowMap : fileRowMaps){
								if(fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))){
									String fileId = fileRowMap.getString("FILEID");
									// Version, stop flag and version group all come from the
									// PALRepositoryCache model for this file id.
									PALRepositoryModel palRepositoryModel= PALRepositoryCache.getCache().get(fileId);
									double version = palRepositoryModel.getVersion();
									String fileState = fileRowMap.getString("FILESTATE");
									boolean stop = palRepositoryModel.isStop();
									String publishDate="";
									String plId = fileRowMap.getString("FILEID");
									String moethodId = fileRowMap.getString("PLMETHODID");
									List<PALRepositoryPropertyModel> repositoryPropertyList = PALRepositoryPropertyCache.getPropertyByPlId(plId);
									if (repositoryPropertyList != null && repositoryPropertyList.size() > 0) {
										for (PALRepositoryPropertyModel repositoryPropertyModel : repositoryPropertyList) {
											if ("data.form".equals(moethodId)) {
												if ("form_effective_date".equals(repositoryPropertyModel.getPropertyId())) {
													publishDate = repositoryPropertyModel.getPropertyValue();
												}
											}else {
												if ("effective_date".equals(repositoryPropertyModel.getPropertyId())) {
													publishDate = repositoryPropertyModel.getPropertyValue();
												}
											}
										}
									}
									String versionId = palRepositoryModel.getVersionId();
									// verList holds every repository model that shares this file's
									// versionId; only its size is used below.
									List<PALRepositoryModel> verList = PALRepositoryCache.getByVersionId(versionId);
									// Only files whose effective-date text contains the current
									// year are classified. Other matched files add to no counter.
									if(UtilString.isNotEmpty(publishDate)&&publishDate.contains(String.valueOf(year))){
										// version is a double, so version+"" is "1.0" for version
										// 1 and "2.0" for version 2. A file is new when it is 1.0
										// or alone in its group, and updated when it is not 1.0
										// and the group has more than one model, so the two never
										// both apply. Example: 2.0 in a group of 3 is updated, 1.0
										// in a group of 2 is new; a non-1.0 file with an empty
										// group is neither.
										if("1.0".equals(version+"") || verList.size()==1){
											createCount=createCount+1;//当年新文件
										}
										if(!"1.0".equals(version+"") && verList.size()>1){
											updateCount=updateCount+1;//更新文件
										}
										// The stop flag is counted on its own, so one file can be
										// new or updated and also abolished in the same year.
										if(stop){
											abolishCount=abolishCount+1;//当年废止文件
										}
									}
								}
							}
						}
					}
				}catch(Exception e){}
				renewCountMap.put("deptID", bdDeptID);//部门ID
				renewCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));//部门名
				renewCountMap.put("createCount", createCount);//新文件
				renewCountMap.put("updateCount", updateCount);//更新文件
				renewCountMap.put("abolishCount", abolishCount);//废止文件
				BDRenewCountMaps.add(renewCountMap);
			}
		}
		//职能部门
		if (null != FDInfoMaps && !FDInfoMaps.isEmpty()) {
			for(RowMap fdInfoMap : FDInfoMaps){
				renewCountMap=new JSONObject();//部门文件年度更新情况对象
				createCount=0;
				updateCount=0;
				abolishCount=0;
				String fdDeptID = fdInfoMap.getString("DEPTID");//部门id
				deptIDList=new ArrayList<String>();//部门id集合
				try{
					deptIDList.add(fdDeptID);
					getDeptIdList(deptIDList,fdDeptID);//递归方法获取部门id集合 
					if (null != deptIDList && !deptIDList.isEmpty()) {
						Set<String> countedFileIds = new HashSet<>();
						for(String deptID : deptIDList){
							for(RowMap fileRowMap : fileRowMaps){
								if(fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))){
									// Same classification as the business loop. Here the
									// properties are read before the cache model, which does not
									// change the counts.
									String fileState = fileRowMap.getString("FILESTATE");
									
									String publishDate="";
									String plId = fileRowMap.getString("FILEID");
									String moethodId = fileRowMap.getString("PLMETHODID");
									List<PALRepositoryPropertyModel> repositoryPropertyList = PALRepositoryPropertyCache.getPropertyByPlId(plId);
									if (repositoryPropertyList != null && repositoryPropertyList.size() > 0) {
										for (PALRepositoryPropertyModel repositoryPropertyModel : repositoryPropertyList) {
											if ("data.form".equals(moethodId)) {
												if ("form_effective_date".equals(repositoryPropertyModel.getPropertyId())) {
													publishDate = repositoryPropertyModel.getPropertyValue();
												}
											}else {
												if ("effective_date".equals(repositoryPropertyModel.getPropertyId())) {
													publishDate = repositoryPropertyModel.getPropertyValue();
												}
											}
										}
									}
									String fileId = fileRowMap.getString("FILEID");
									PALRepositoryModel palRepositoryModel= PALRepositoryCache.getCache().get(fileId);
									double version = palRepositoryModel.getVersion();
									boolean stop = palRepositoryModel.isStop();
									String versionId = palRepositoryModel.getVersionId();
									List<PALRepositoryModel> verList = PALRepositoryCache.getByVersionId(versionId);
									if(UtilString.isNotEmpty(publishDate)&&publishDate.contains(String.valueOf(year))){
										if("1.0".equals(version+"") || verList.size()==1){
											createCount=createCount+1;//当年新文件
										}
										if(!"1.0".equals(version+"") && verList.size()>1){
											updateCount=updateCount+1;//更新文件
										}
										if(stop){
											abolishCount=abolishCount+1;//当年废止文件
										}
									}
								}
							}
						}
					}
				}catch(Exception e){} 
				renewCountMap.put("deptID", fdDeptID);
				renewCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
				renewCountMap.put("createCount", createCount);
				renewCountMap.put("updateCount", updateCount);
				renewCountMap.put("abolishCount", abolishCount);
				FDRenewCountMaps.add(renewCountMap);
			}
		}
		//deposit
		ro.put("BDRenewCount", BDRenewCountMaps);
		ro.put("FDRenewCount", FDRenewCountMaps);
		// Two rows under one TYPE, each holding a whole array.
		BO bdCountBo = new BO();
		bdCountBo.set("TYPE", "部门文件年度更新情况");
		bdCountBo.set("NAME", "BDRenewCount");
		bdCountBo.set("NODEDATA", BDRenewCountMaps );
		SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE",bdCountBo,UserContext.fromUID("admin"));
		
		BO fdCountBo = new BO();
		fdCountBo.set("TYPE", "部门文件年度更新情况");
		fdCountBo.set("NAME", "FDRenewCount");
		fdCountBo.set("NODEDATA", FDRenewCountMaps );
		SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE",fdCountBo,UserContext.fromUID("admin"));		
		return ro.toString();
	}
	
	//文件发布时间分布
	public String filePubTimeDistribution() throws ParseException {
		// Sorts published, not-stopped files into five age ranges by their effective date and
		// counts each range by file kind. The five counts are saved as one row named fileCount.
		ResponseObject ro = ResponseObject.newOkResponse();
		List<RowMap> fileMaps = DBSql.getMaps("SELECT ID AS FILEID,PLMETHODID,EXT3 AS POLICYTYPE, EXT6 AS PUBDEPT,PUBLISHDATE AS PUBDATETIME,EXT5 AS FILESTATE,PLPARENTID FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISPUBLISH = 1 AND ISSTOP =0 AND EXT5 = '1' AND PLMETHODID in ('process.epc','control.policy','process.flowchart','data.form')",new Object[] {});//文件
		// Ages are measured against today's date from the server clock.
		LocalDate nowDate = LocalDate.now();//系统当前时间
		//EXT3 政策类型
		ArrayList<RowMap> month6InFileMaps = new ArrayList<RowMap>();//6个月内
		ArrayList<RowMap> year1InFileMaps = new ArrayList<RowMap>();//1年内
		ArrayList<RowMap> year2InFileMaps = new ArrayList<RowMap>();//2年内
		ArrayList<RowMap> year3InFileMaps = new ArrayList<RowMap>();//3年内
		ArrayList<RowMap> year3OutFileMaps = new ArrayList<RowMap>();//3年外
		ArrayList<Map> fileCountMaps = new ArrayList<Map>();//
		if (null != fileMaps && !fileMaps.isEmpty()) {
			int count=0;
			for(RowMap fileMap : fileMaps){
				// Date lookup, parsing and bucketing run inside this try, so a date that fails to
				// parse makes the file be skipped silently.
				try {
					LocalDate PUBDATETIME= null;
					String publishDate="";
					
					String plId = fileMap.getString("FILEID");
					String moethodId = fileMap.getString("PLMETHODID");
					// Same date lookup as the renewal statistics: form_effective_date for
					// data.form, effective_date otherwise, and the last match wins.
					List<PALRepositoryPropertyModel> repositoryPropertyList = PALRepositoryPropertyCache.getPropertyByPlId(plId);
					if (repositoryPropertyList != null && repositoryPropertyList.size() > 0) {
						for (PALRepositoryPropertyModel repositoryPropertyModel : repositoryPropertyList) {
							if ("data.form".equals(moethodId)) {
								if ("form_effective_date".equals(repositoryPropertyModel.getPropertyId())) {
									publishDate = repositoryPropertyModel.getPropertyValue();
								}
							}else {
								if ("effective_date".equals(repositoryPropertyModel.getPropertyId())) {
									publishDate = repositoryPropertyModel.getPropertyValue();
								}
							}
						}
					}
					if(UtilString.isNotEmpty(publishDate)) {
						// Text longer than 11 characters is cut to its first 10, which drops a
						// time part such as " 10:30:00". Text of exactly 11 characters is kept
						// whole and must parse as it is.
						if(publishDate.length()>11) {
							//去除时间部分
							publishDate = publishDate.substring(0, 10);
						}
						// Only text that has a dash and no 年 character is parsed. LocalDate.parse
						// expects the ISO yyyy-MM-dd form, so any other form either leaves
						// PUBDATETIME null or throws into the catch.
						if(!publishDate.contains("年") && publishDate.contains("-")){
							PUBDATETIME = LocalDate.parse(publishDate);					
						}
					}
					// Files with no parsed date are skipped and appear in no bucket.
					if(PUBDATETIME == null) {
						continue;
					}
					//获取日期相差月份
					Period betweenDate = Period.between(PUBDATETIME, nowDate);
					// The five tests split on years and months: under 6 months, 6 to 11 months,
					// then whole years 1, 2, and 3 or more. Example: 1 year and 7 months gives
					// getYears 1 and lands in the 1~2 year bucket. A future date gives a negative
					// period whose years and months are both below the limits, so it falls into
					// the first bucket.
					if(betweenDate.getYears()<1 && betweenDate.getMonths()<6){
						month6InFileMaps.add(fileMap);//6个月内文件
					}
					if(betweenDate.getMonths()>=6 && betweenDate.getYears()<1){
						year1InFileMaps.add(fileMap);//一年内文件
					}
					if(betweenDate.getYears()>=1 && betweenDate.getYears()<2){
						year2InFileMaps.add(fileMap);//两年内文件
					}
					if(betweenDate.getYears()>=2 && betweenDate.getYears()<3){
						year3InFileMaps.add(fileMap);//三年内文件
					}
					if(betweenDate.getYears()>=3){
						year3OutFileMaps.add(fileMap);//三年外文件
					}
				}catch (Exception e){
					
				}
			}
		}else{
			// With no files only a message is set; the five buckets below are still built, with
			// zero counts.
			ro.ok("暂无文件");
		}

		//流程文件
		Integer processFileCount = 0;
		//制度文件
		Integer policyFileCount = 0;
		//作业指导书
		Integer guideFileCount = 0;
		//表单
		Integer formFileCount = 0;
		//封装数据
		Map<String,Object> fileCountMap = new LinkedHashMap<String,Object>();
		//6个月内
		if (null != month6InFileMaps && !month6InFileMaps.isEmpty()) {
			// Kinds by PLMETHODID: both process methods count as process files. control.policy
			// counts as a policy when POLICYTYPE is regulation, null or empty, and as a guide when
			// it is I/O_L4; data.form counts as a form. A control.policy file with any other
			// POLICYTYPE counts in none.
			for(RowMap month6InFileMap : month6InFileMaps){

				// The branch order matters. Null and empty POLICYTYPE values are caught by the
				// policy test before the I/O_L4 test, which calls equals on POLICYTYPE and so only
				// ever sees a non-null value.
				if(month6InFileMap.getString("PLMETHODID").equals("process.epc")|| month6InFileMap.getString("PLMETHODID").equals("process.flowchart")){
					processFileCount = processFileCount + 1;

				}else if(month6InFileMap.getString("PLMETHODID").equals("control.policy")&&("regulation".equals(month6InFileMap.getString("POLICYTYPE"))||(null==month6InFileMap.getString("POLICYTYPE")||month6InFileMap.getString("POLICYTYPE").equals("")))){
					policyFileCount = policyFileCount + 1;
				} else if(month6InFileMap.getString("PLMETHODID").equals("control.policy")&&month6InFileMap.getString("POLICYTYPE").equals("I/O_L4")){
					guideFileCount = guideFileCount + 1;
				} else if(month6InFileMap.getString("PLMETHODID").equals("data.form")){
					formFileCount = formFileCount + 1;
				}
			}
		}
		// The LinkedHashMap keeps the keys in the order timeSlot, processFileCount,
		// policyFileCount, guideFileCount, formFileCount, for both the returned and the saved
		// data.
		fileCountMap.put("timeSlot", "【6个月内】");
		fileCountMap.put("processFileCount", processFileCount);
		fileCountMap.put("policyFileCount", policyFileCount);
		fileCountMap.put("guideFileCount", guideFileCount);
		fileCountMap.put("formFileCount", formFileCount);
		fileCountMaps.add(fileCountMap);

		//6个月~1年
		processFileCount = 0;
		policyFileCount = 0;
		guideFileCount = 0;
		formFileCount = 0;
		if (null != year1InFileMaps && !year1InFileMaps.isEmpty()) {
			for(RowMap year1InFileMap : year1InFileMaps){
				if( year1InFileMap.getString("PLMETHODID").equals("process.epc")|| year1InFileMap.getString("PLMETHODID").equals("process.flowchart")){
					processFileCount = processFileCount + 1;

				}else if(year1InFileMap.getString("PLMETHODID").equals("control.policy")&&("regulation".equals(year1InFileMap.getString("POLICYTYPE"))||(null==year1InFileMap.getString("POLICYTYPE")||year1InFileMap.getString("POLICYTYPE").equals("")))){
					policyFileCount = policyFileCount + 1;
				} else if(year1InFileMap.getString("PLMETHODID").equals("control.policy")&&year1InFileMap.getString("POLICYTYPE").equals("I/O_L4")){
					guideFileCount = guideFileCount + 1;
				} else if(year1InFileMap.getString("PLMETHODID").equals("data.form")){
					formFileCount = formFileCount + 1;
				}
			}
		}
		// Each bucket needs a new map; reusing the previous one would overwrite the entry already
		// added to fileCountMaps.
		fileCountMap = new LinkedHashMap<String,Object>();
		fileCountMap.put("timeSlot", "【6个月~1年】");
		fileCountMap.put("processFileCount", processFileCount);
		fileCountMap.put("policyFileCount", policyFileCount);
		fileCountMap.put("guideFileCount", guideFileCount);
		fileCountMap.put("formFileCount", formFileCount);
		fileCountMaps.add(fileCountMap);

		//1年~2年
		processFileCount = 0;
		policyFileCount = 0;
		guideFileCount = 0;
		formFileCount = 0;
		if (null != year2InFileMaps && !year2InFileMaps.isEmpty()) {
			for(RowMap year2InFileMap : year2InFileMaps){
				if(year2InFileMap.getString("PLMETHODID").equals("process.epc")|| year2InFileMap.getString("PLMETHODID").equals("process.flowchart")){
					processFileCount = processFileCount + 1;

				}else if(year2InFileMap.getString("PLMETHODID").equals("control.policy")&&("regulation".equals(year2InFileMap.getString("POLICYTYPE"))||(null==year2InFileMap.getString("POLICYTYPE")||year2InFileMap.getString("POLICYTYPE").equals("")))){
					policyFileCount = policyFileCount + 1;
				} else if(year2InFileMap.getString("PLMETHODID").equals("control.policy")&&year2InFileMap.getString("POLICYTYPE").equals("I/O_L4")){
					guideFileCount = guideFileCount + 1;
				} else if(year2InFileMap.getString("PLMETHODID").equals("data.form")){
					formFileCount = formFileCount + 1;
				}
			}
		}
		fileCountMap = new LinkedHashMap<String,Object>();
		fileCountMap.put("timeSlot", "【1年~2年】");
		fileCountMap.put("processFileCount", processFileCount);
		fileCountMap.put("policyFileCount", policyFileCount);
		fileCountMap.put("guideFileCount", guideFileCount);
		fileCountMap.put("formFileCount", formFileCount);
		fileCountMaps.add(fileCountMap);

		//2年~3年
		processFileCount = 0;
		policyFileCount = 0;
		guideFileCount = 0;
		formFileCount = 0;
		if (null != year3InFileMaps && !year3InFileMaps.isEmpty()) {
			for(RowMap year3InFileMap : year3InFileMaps){
				if(year3InFileMap.getString("PLMETHODID").equals("process.epc")|| year3InFileMap.getString("PLMETHODID").equals("process.flowchart")){
					processFileCount = processFileCount + 1;

				}else if(year3InFileMap.getString("PLMETHODID").equals("control.policy")&&("regulation".equals(year3InFileMap.getString("POLICYTYPE"))||(null==year3InFileMap.getString("POLICYTYPE")||year3InFileMap.getString("POLICYTYPE").equals("")))){
					policyFileCount = policyFileCount + 1;
				} else if(year3InFileMap.getString("PLMETHODID").equals("control.policy")&&year3InFileMap.getString("POLICYTYPE").equals("I/O_L4")){
					guideFileCount = guideFileCount + 1;
				} else if(year3InFileMap.getString("PLMETHODID").equals("data.form")){
					formFileCount = formFileCount + 1;
				}
			}
		}
		fileCountMap = new LinkedHashMap<String,Object>();
		fileCountMap.put("timeSlot", "【2年~3年】");
		fileCountMap.put("processFileCount", processFileCount);
		fileCountMap.put("policyFileCount", policyFileCount);
		fileCountMap.put("guideFileCount", guideFileCount);
		fileCountMap.put("formFileCount", formFileCount);
		fileCountMaps.add(fileCountMap);

		//3年外
		processFileCount = 0;
		policyFileCount = 0;
		guideFileCount = 0;
		formFileCount = 0;
		if (null != year3OutFileMaps && !year3OutFileMaps.isEmpty()) {
			for(RowMap year3OutFileMap : year3OutFileMaps){
				if(year3OutFileMap.getString("PLMETHODID").equals("process.epc")|| year3OutFileMap.getString("PLMETHODID").equals("process.flowchart")){
					processFileCount = processFileCount + 1;

				}else if(year3OutFileMap.getString("PLMETHODID").equals("control.policy")&&("regulation".equals(year3OutFileMap.getString("POLICYTYPE"))||(null==year3OutFileMap.getString("POLICYTYPE")||year3OutFileMap.getString("POLICYTYPE").equals("")))){
					policyFileCount = policyFileCount + 1;
				} else if(year3OutFileMap.getString("PLMETHODID").equals("control.policy")&&year3OutFileMap.getString("POLICYTYPE").equals("I/O_L4")){
					guideFileCount = guideFileCount + 1;
				} else if(year3OutFileMap.getString("PLMETHODID").equals("data.form")){
					formFileCount = formFileCount + 1;
				}
			}
		}
		fileCountMap = new LinkedHashMap<String,Object>();
		// The last bucket holds every file aged 3 years or more.
		fileCountMap.put("timeSlot", "【3年以上】");
		fileCountMap.put("processFileCount", processFileCount);
		fileCountMap.put("policyFileCount", policyFileCount);
		fileCountMap.put("guideFileCount", guideFileCount);
		fileCountMap.put("formFileCount", formFileCount);
		fileCountMaps.add(fileCountMap);

		// The returned text keeps the counts as integers.
		ro.put("fileCount", fileCountMaps);

		//保存数据
		JSONArray fileCountMapsArry = new JSONArray();
		// For the saved row every value is turned into text, so counts are stored as strings such
		// as "3".
		for (Map map : fileCountMaps) {
			JSONObject fileCountMapJson=new JSONObject();
			Set keySet = map.keySet();
			for (Object object : keySet) {
				String key = object.toString();
				String value = map.get(key).toString();
				fileCountMapJson.put(key, value);
			}
			fileCountMapsArry.add(fileCountMapJson);
		}

		// One row, named fileCount, holds the five buckets in order from newest to oldest.
		BO fileCountBo = new BO();
		fileCountBo.set("TYPE", "文件发布时间分布");
		fileCountBo.set("NAME", "fileCount");
		fileCountBo.set("NODEDATA", fileCountMapsArry );
		SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE",fileCountBo,UserContext.fromUID("admin"));

		return ro.toString();
	}

	/**
	 * Counts process nodes by type and saves seven figures, one row each, under a single TYPE.
	 */
	public String nodeAnalysis() {
		System.out.println("======流程节点分析======");
		HashMap<String, Object> ro = new HashMap<String, Object>();
		// unit and field are fixed here. unit "all" keeps every node, and the empty field skips
		// the framework filter, so the branches for other values do not run with these settings.
		String unit="all";
		String field="";
		ArrayList<String> deptIDList=new ArrayList<String>();//部门id集合
		// The node query joins BO_EU_PAL_FILENODE5 to its file. Because the WHERE clause tests
		// columns of BF, nodes without a matching file that has FILESTATE '1' and a process method
		// are dropped, so each row is one node of such a file.
		ArrayList<Map> fieldList =new ArrayList<Map>();
		//比率格式化
		NumberFormat numberformat = NumberFormat.getInstance();
		numberformat.setMaximumFractionDigits(2);
		//所有节点
		List<RowMap> nodeRowMaps = DBSql.getMaps("SELECT BN.NODEID,BN.NODETYPE,BF.FILEID,BF.PLPARENTID,BF.PUBDEPT FROM BO_EU_PAL_FILENODE5 BN LEFT JOIN BO_EU_PAL_FILE1 BF ON BN.PLID=BF.FILEID WHERE BF.FILESTATE='1' AND BF.PLMETHODID in ('process.epc','process.flowchart')",new Object[] {});
		//按部门、流程架构树处理节点
		ArrayList<RowMap> nodeHandleMaps =new ArrayList<RowMap>();
		//部门筛选处理
		if (null != unit && !unit.equals("")) {
			if("all".equals(unit)){
				for(RowMap fileRowMap : nodeRowMaps){
					nodeHandleMaps.add(fileRowMap);

				}
			}else{
				// For a specific department, the nodes kept are those whose PUBDEPT contains one
				// of the ids from GetNodesUtil.getChildDept.
				nodeHandleMaps =new ArrayList<RowMap>();
				deptIDList=new ArrayList<String>();//部门id集合
				deptIDList=GetNodesUtil.getChildDept(unit,deptIDList);//获取部门id集合
				for(String deptID : deptIDList){
					for(RowMap fileMap : nodeRowMaps){//节点集合
						// Substring match on PUBDEPT. A node is added once, whatever the number of
						// matching ids.
						if(fileMap.getString("PUBDEPT").contains(deptID) && !nodeHandleMaps.contains(fileMap)){
							nodeHandleMaps.add(fileMap);
						}
					}
				}
			}
			nodeRowMaps = nodeHandleMaps;//nodeRowMaps更新
		}
		//field筛选处理
		if(null != field && !field.equals("")){
			if("all".equals(field)){
				for(RowMap fileRowMap : nodeRowMaps){
					nodeHandleMaps.add(fileRowMap);
				}
			}else{
				// For a specific frame, a node is kept when its file's PLPARENTID equals the
				// FRAMEID of a frame returned by GetNodesUtil.getChildFrame.
				nodeHandleMaps =new ArrayList<RowMap>();
				fieldList =new ArrayList<Map>();
				fieldList=GetNodesUtil.getChildFrame(field,"",fieldList);//获取节点id集合
				for(Map fieldMap : fieldList){//节点集合
					String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
					for(RowMap fileMap : nodeRowMaps){
						if(fileMap.getString("PLPARENTID").equals(fieldID)){
							nodeHandleMaps.add(fileMap);
						}
					}
				}
			}
			nodeRowMaps = nodeHandleMaps;//nodeRowMaps更新
		}
		
		//流程节点总数
		Integer nodeTotalNum=0;
		//有审批权限的节点数量
		Integer approvalNodeNum=0;
		Integer operationNodeNum=0;
		//在线化节点数量
		Integer onlineNodeNum=0;
		Integer itsysNodeNum=0;
		//占比/比例
		String approvalRrationate="0";
		String operationRate="0";
		String onlineRate="0";
		String itsysRate="0";
		
		if (null != nodeRowMaps && !nodeRowMaps.isEmpty()) {
			//流程节点总数
			nodeTotalNum=nodeRowMaps.size();//nodeRowMaps
			System.out.println("========nodeRowMaps=========="+nodeRowMaps.size());
			//有审批权限的节点数量
			approvalNodeNum=0;
			operationNodeNum=0;
			//在线化节点数量
			onlineNodeNum=0;
			itsysNodeNum=0;

			for(RowMap nodeRowMap : nodeRowMaps){
				//有审批权限的节点数量
				if(nodeRowMap.getString("NODETYPE").equals("method_approval_node")||nodeRowMap.getString("NODETYPE").equals("method_service_node")){
					approvalNodeNum=approvalNodeNum+1;
				}
				//有操作权限的节点数量
				if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3")||nodeRowMap.getString("NODETYPE").equals("method_service_node4")){
					operationNodeNum=operationNodeNum+1;
				}
				//在线化节点数量
				if(nodeRowMap.getString("NODETYPE").equals("method_approval_node")){
					onlineNodeNum=onlineNodeNum+1;
				}
				if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3")){
					itsysNodeNum=itsysNodeNum+1;
				}
			}
			// The first two rates are over all nodes; the last two are over their own category,
			// with "0" when that category is empty. Example: 200 nodes, 50 approval nodes of which
			// 30 are method_approval_node, and 40 operation nodes of which 10 are
			// method_approval_node3, give 25, 20, 60 and 25.
			approvalRrationate = numberformat.format((float)approvalNodeNum/(float)nodeTotalNum*100);//比率
			operationRate = numberformat.format((float)operationNodeNum/(float)nodeTotalNum*100);//比率
			onlineRate = approvalNodeNum!=0 ? numberformat.format((float)onlineNodeNum/(float)approvalNodeNum*100) : "0";//比率
			itsysRate = operationNodeNum!=0 ? numberformat.format((float)itsysNodeNum/(float)operationNodeNum*100) : "0";//比率
			
			// Only these seven keys are saved; the online and itsys subset counts appear only
			// through their rates.
			ro.put("nodeTotalNum",nodeTotalNum);
			ro.put("approvalNodeNum",approvalNodeNum);
			ro.put("approvalRrationate",approvalRrationate);
			ro.put("onlineRate",onlineRate);
			
			ro.put("operationNodeNum",operationNodeNum);
			ro.put("operationRate",operationRate);
			ro.put("itsysRate",itsysRate);
		}else{
			// With no nodes the same seven keys are written as zeros, so the saved rows have the
			// same names either way.
			nodeTotalNum=0;
			approvalNodeNum=0;
			operationNodeNum=0;
			//在线化节点数量
			onlineNodeNum=0;
			itsysNodeNum=0;
			approvalRrationate="0";
			operationRate="0";
			onlineRate="0";
			itsysRate="0";
			
			ro.put("nodeTotalNum",nodeTotalNum);
			ro.put("approvalNodeNum",approvalNodeNum);
			ro.put("approvalRrationate",approvalRrationate);
			ro.put("onlineRate",onlineRate);
			
			ro.put("operationNodeNum",operationNodeNum);
			ro.put("operationRate",operationRate);
			ro.put("itsysRate",itsysRate);
		}
		
		//保存所有细分的节点总数统计
		Set<String> keySet = ro.keySet();
		// One row per key; NODEDATA receives the Integer or String value as it is.
		for (String name : keySet) {
			BO bo = new BO();
			bo.set("TYPE", "流程节点总数");
			bo.set("NAME", name);
			bo.set("NODEDATA", ro.get(name));
			SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE",bo,UserContext.fromUID("admin"));

		}
		return ro.toString();
	}
	
	//部门流程节点审批权限占比
	public String deptNodeAttrApproval() {
		// For each BD and FD department, finds how many of its nodes are approval nodes, their
		// share of all its nodes, and the share of method_approval_node among them. The results
		// are saved as six rows under one TYPE.
		HashMap<String, JSONArray> ro = new HashMap<String, JSONArray>();
		// field is fixed to "all", so every node row is copied into nodeHandleMaps and the
		// framework filter keeps the full set.
		String field="all";
		ArrayList<Map> fieldList =new ArrayList<Map>();
		ArrayList<String> deptIDList=new ArrayList<String>();//部门id集合
		//比率格式化
		NumberFormat numberformat = NumberFormat.getInstance();
		numberformat.setMaximumFractionDigits(2);
		JSONObject deptNodeCountMap=new JSONObject();//部门节点数对象
		JSONArray BDApprovalNodeCountMaps = new JSONArray();//业务事业部有审查权限的节点数
		JSONArray FDApprovalNodeCountMaps = new JSONArray();//职能事业部有审查权限的节点数
		JSONArray BDApprovalNodeRateMaps = new JSONArray();//业务事业部有审查权限的节点占比
		JSONArray FDApprovalNodeRateMaps = new JSONArray();//职能事业部有审查权限的比例
		JSONArray BDApprovalOLNodeRateMaps = new JSONArray();//业务事业部有审查权限的节点里在线化占比
		JSONArray FDApprovalOLNodeRateMaps = new JSONArray();//职能事业部有审查权限的节点里在线化占比
		List<RowMap> nodeRowMaps = DBSql.getMaps("SELECT BN.NODEID,BN.NODETYPE,BF.FILEID,BF.PLPARENTID,BF.PUBDEPT FROM BO_EU_PAL_FILENODE5 BN LEFT JOIN BO_EU_PAL_FILE1 BF ON BN.PLID=BF.FILEID WHERE BF.FILESTATE='1' AND BF.PLMETHODID in ('process.epc','process.flowchart')",new Object[] {});
		//按部门、流程架构树处理节点
		ArrayList<RowMap> nodeHandleMaps =new ArrayList<RowMap>();
		//查出业务部门和职能部门
		List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'",new Object[] {});
		List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'",new Object[] {});
		//流程节点总数
		Integer nodeTotalNum=0;
		//有审批权限的节点数量
		Integer approvalNodeNum=0;
		//在线化节点数量
		Integer approvalOLNodeNum=0;
		//占比/比例
		String approvalRate="0";
		String approvalOLRate="0";

		//field筛选处理
		if(null != field && !field.equals("")){
			if("all".equals(field)){
				for(RowMap fileRowMap : nodeRowMaps){
					nodeHandleMaps.add(fileRowMap);
				}
			}else{
				nodeHandleMaps =new ArrayList<RowMap>();     
				fieldList =new ArrayList<Map>();             
				fieldList=GetNodesUtil.getChildFrame(field,"",fieldList);//获取节点id集合
				for(Map fieldMap : fieldList){//节点集合
					String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
					for(RowMap nodeRowMap : nodeRowMaps){
						// In the specific-frame branch, a node is kept when its file's PLPARENTID
						// equals the FRAMEID of any frame from GetNodesUtil.getChildFrame.
						if(nodeRowMap.getString("PLPARENTID").equals(fieldID)){
							nodeHandleMaps.add(nodeRowMap);
						}
					}
				}
			}
			nodeRowMaps = nodeHandleMaps;//nodeRowMaps更新
		}
		//业务事业部(时刻记住是：对该部门有审批或操作权限的节点)
		if (null != BDInfoMaps && !BDInfoMaps.isEmpty()) {
			//遍历所有事业部的所有部门
			for(RowMap bdInfoMap : BDInfoMaps){
				//部门初始化
				nodeTotalNum=0;
				// Counters restart for each department.
				approvalNodeNum=0;
				approvalOLNodeNum=0;
				//获取所有部门
				String bdDeptID = bdInfoMap.getString("DEPTID");//部门id
				deptIDList=new ArrayList<String>();//部门id集合
				// Departments are widened through GetNodesUtil.getChildDept; a null or empty
				// result leaves all three figures at zero.
				deptIDList=GetNodesUtil.getChildDept(bdDeptID,deptIDList);//获取部门id集合
				//统计部门所拥有的节点数量
				if (null != deptIDList && !deptIDList.isEmpty()) {
					// The set is per department, so the same node may still count for two
					// different departments.
					Set<RowMap> countedNodes = new HashSet<>();
					for(String deptID : deptIDList){
						for(RowMap nodeRowMap : nodeRowMaps){
							// Substring match on PUBDEPT. A node is counted once, however many ids
							// in the list its PUBDEPT contains.
							if(nodeRowMap.getString("PUBDEPT").contains(deptID) && countedNodes.add(nodeRowMap)){
								nodeTotalNum+=1;//部门节点数量
								//有审批权限的节点数量
								if(nodeRowMap.getString("NODETYPE").equals("method_approval_node")||nodeRowMap.getString("NODETYPE").equals("method_service_node")){
									approvalNodeNum=approvalNodeNum+1;
								}
								//在线化节点数量
								if(nodeRowMap.getString("NODETYPE").equals("method_approval_node")){
									approvalOLNodeNum=approvalOLNodeNum+1;
								}
							}
						}
					}
				}
				//部门节点数
				deptNodeCountMap=new JSONObject();//部门节点数对象
				// Three entries per department go to the count, rate and online-rate arrays, each
				// in the same order as BDInfoMaps.
				deptNodeCountMap.put("deptID", bdDeptID);//部门ID
				deptNodeCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));//部门名称
				deptNodeCountMap.put("approvalNodeNum", approvalNodeNum);//对该部门有审批权限的节点
				BDApprovalNodeCountMaps.add(deptNodeCountMap);//有审查权限的节点数

				//部门有审批权限占比
				if(nodeTotalNum!=0){
					// Example: 40 nodes, 10 of them approval nodes and 4 of those
					// method_approval_node, give approvalRate 25 and approvalOLRate 40.
					approvalRate = numberformat.format((float)approvalNodeNum/(float)nodeTotalNum*100);//比率
				}else{
					approvalRate="0";
				}
				deptNodeCountMap=new JSONObject();//部门有审批权限的节点占比
				deptNodeCountMap.put("deptID", bdDeptID);//部门ID
				deptNodeCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));//部门名称
				deptNodeCountMap.put("approvalRate", approvalRate);//有审查权限的节点占比
				BDApprovalNodeRateMaps.add(deptNodeCountMap);

				//有审批权限节点里在线化占比
				if(approvalNodeNum!=0){
					approvalOLRate = numberformat.format((float)approvalOLNodeNum/(float)approvalNodeNum*100);//比率
				}else{
					approvalOLRate="0";
				}
				deptNodeCountMap=new JSONObject();//部门有审批权限的节点里在线化占比
				deptNodeCountMap.put("deptID", bdDeptID);//部门ID
				deptNodeCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));//部门名称
				deptNodeCountMap.put("approvalOLRate", approvalOLRate);//在线化节点占比
				BDApprovalOLNodeRateMaps.add(deptNodeCountMap);

			}
		}

		//职能事业部(时刻记住是：对该部门有审批或操作权限的节点)
		if (null != FDInfoMaps && !FDInfoMaps.isEmpty()) {
			//遍历所有事业部的所有部门
			for(RowMap fdInfoMap : FDInfoMaps){
				//部门初始化
				nodeTotalNum=0;
				// Same procedure for functional departments, filling the three FD arrays.
				approvalNodeNum=0;
				approvalOLNodeNum=0;
				//获取所有部门
				String fdDeptID = fdInfoMap.getString("DEPTID");//部门id
				deptIDList=new ArrayList<String>();//部门id集合
				deptIDList=GetNodesUtil.getChildDept(fdDeptID,deptIDList);//获取部门id集合
				//统计部门所拥有的节点数量
				if (null != deptIDList && !deptIDList.isEmpty()) {
					Set<RowMap> countedNodes = new HashSet<>();
					for(String deptID : deptIDList){
						for(RowMap nodeRowMap : nodeRowMaps){
							if(nodeRowMap.getString("PUBDEPT").contains(deptID) && countedNodes.add(nodeRowMap)){
								nodeTotalNum+=1;//部门节点数量
								//有审批权限的节点数量
								if(nodeRowMap.getString("NODETYPE").equals("method_approval_node")||nodeRowMap.getString("NODETYPE").equals("method_service_node")){
									approvalNodeNum=approvalNodeNum+1;
								}
								//在线化节点数量
								if(nodeRowMap.getString("NODETYPE").equals("method_approval_node")){
									approvalOLNodeNum=approvalOLNodeNum+1;
								}
							}
						}
					}
				}
				//部门节点数
				deptNodeCountMap=new JSONObject();//部门节点数对象
				deptNodeCountMap.put("deptID", fdDeptID);//部门ID
				deptNodeCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));//部门名称
				deptNodeCountMap.put("approvalNodeNum", approvalNodeNum);//对该部门有审批权限的节点
				FDApprovalNodeCountMaps.add(deptNodeCountMap);//有审查权限的节点数

				//部门有审批权限占比
				if(nodeTotalNum!=0){
					approvalRate = numberformat.format((float)approvalNodeNum/(float)nodeTotalNum*100);//比率
				}else{
					approvalRate="0";
				}
				deptNodeCountMap=new JSONObject();//部门有审批权限的节点数占比
				deptNodeCountMap.put("deptID", fdDeptID);//部门ID
				deptNodeCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));//部门名称
				deptNodeCountMap.put("approvalRate", approvalRate);//有审查权限的节点比例
				FDApprovalNodeRateMaps.add(deptNodeCountMap);
				
				//有审批权限节点里在线化占比
				if(approvalNodeNum!=0){
					approvalOLRate = numberformat.format((float)approvalOLNodeNum/(float)approvalNodeNum*100);//比率
				}else{
					approvalOLRate="0";
				}
				deptNodeCountMap=new JSONObject();//部门有审批权限的节点里在线化占比
				deptNodeCountMap.put("deptID", fdDeptID);//部门ID
				deptNodeCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));//部门名称
				deptNodeCountMap.put("approvalOLRate", approvalOLRate);//在线化节点比例
				FDApprovalOLNodeRateMaps.add(deptNodeCountMap);

			}
		}

		//部门有审查权限的节点数以及此部分的节点占比分析
		ro.put("BDApprovalNodeCountMaps", BDApprovalNodeCountMaps);//业务事业部有审查权限的节点数
		ro.put("FDApprovalNodeCountMaps", FDApprovalNodeCountMaps);//职能事业部有审查权限的节点数
		//业务事业部和职能事业部有审查权限的节点占比
		ro.put("BDApprovalNodeRateMaps", BDApprovalNodeRateMaps);//业务事业部有审查权限的节点数占比
		ro.put("FDApprovalNodeRateMaps", FDApprovalNodeRateMaps);//职能事业部有审查权限的节点占比
		//业务事业部和职能事业部有审查权限的节点里在线化占比
		ro.put("BDApprovalOLNodeRateMaps", BDApprovalOLNodeRateMaps);//业务事业部有审查权限的节点里在线化占比
		ro.put("FDApprovalOLNodeRateMaps", FDApprovalOLNodeRateMaps);//职能事业部有审查权限的节点里在线化占比

		// Six rows, one per key. Here NODEDATA is the array converted to JSON text, while the
		// operation statistics pass the array object itself.
		Set<String> keySet = ro.keySet();
		for (String name : keySet) {
			BO bo = new BO();
			bo.set("TYPE", "审批节点信息");
			bo.set("NAME", name);
			bo.set("NODEDATA", ro.get(name).toString());
			SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE",bo,UserContext.fromUID("admin"));

		}
		// Returns the HashMap.toString text of the six arrays.
		return ro.toString();
	}

	//部门流程节点操作权限占比
	public String deptNodeAttrOperation() {
		// Mirrors the approval statistics for operation nodes: method_approval_node3 and
		// method_service_node4 count as operation nodes, and method_approval_node3 alone counts as
		// online.
		HashMap<String, JSONArray> ro = new HashMap<String, JSONArray>();
		// field is fixed to "all", so no framework filtering applies and every node row is kept.
		String field="all";
		ArrayList<Map> fieldList =new ArrayList<Map>();
		ArrayList<String> deptIDList=new ArrayList<String>();//部门id集合
		//比率格式化
		NumberFormat numberformat = NumberFormat.getInstance();
		numberformat.setMaximumFractionDigits(2);
		JSONObject deptNodeCountMap=new JSONObject();//部门节点数对象
		JSONArray BDOperationNodeCountMaps = new JSONArray();//业务事业部有操作权限的节点数
		JSONArray FDOperationNodeCountMaps = new JSONArray();//职能事业部有操作权限的节点数
		JSONArray BDOperationNodeRateMaps = new JSONArray();//业务事业部有操作权限的节点占比
		JSONArray FDOperationNodeRateMaps = new JSONArray();//职能事业部有操作权限的比例
		JSONArray BDOperationOLNodeRateMaps = new JSONArray();//业务事业部有操作权限的节点里在线化占比
		JSONArray FDOperationOLNodeRateMaps = new JSONArray();//职能事业部有操作权限的节点里在线化占比
		List<RowMap> nodeRowMaps = DBSql.getMaps("SELECT BN.NODEID,BN.NODETYPE,BF.FILEID,BF.PLPARENTID,BF.PUBDEPT FROM BO_EU_PAL_FILENODE5 BN LEFT JOIN BO_EU_PAL_FILE1 BF ON BN.PLID=BF.FILEID WHERE BF.FILESTATE='1' AND BF.PLMETHODID in ('process.epc','process.flowchart')",new Object[] {});
		//按部门、流程架构树处理节点
		ArrayList<RowMap> nodeHandleMaps =new ArrayList<RowMap>();
		//查出业务部门和职能部门
		List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'",new Object[] {});
		List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'",new Object[] {});
		//流程节点总数
		Integer nodeTotalNum=0;
		//有操作权限的节点数量
		Integer operationNodeNum=0;
		//在线化节点数量
		Integer operationOLNodeNum=0;
		//占比/比例
		String operationNodeRate="0";
		String operationOLNodeRate="0";

		//field筛选处理
		if(null != field && !field.equals("")){
			if("all".equals(field)){
				for(RowMap fileRowMap : nodeRowMaps){
					nodeHandleMaps.add(fileRowMap);
				}
			}else{
				nodeHandleMaps =new ArrayList<RowMap>();     
				fieldList =new ArrayList<Map>();             
				fieldList=GetNodesUtil.getChildFrame(field,"",fieldList);//获取节点id集合
				for(Map fieldMap : fieldList){//节点集合
					String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
					for(RowMap nodeRowMap : nodeRowMaps){
						// In the specific-frame branch, a node is kept when its file's PLPARENTID
						// equals the FRAMEID of any frame from GetNodesUtil.getChildFrame.
						if(nodeRowMap.getString("PLPARENTID").equals(fieldID)){
							nodeHandleMaps.add(nodeRowMap);
						}
					}
				}
			}
			nodeRowMaps = nodeHandleMaps;//nodeRowMaps更新
		}
		//业务事业部(时刻记住是：对该部门有审批或操作权限的节点)
		if (null != BDInfoMaps && !BDInfoMaps.isEmpty()) {
			//遍历所有事业部的所有部门
			for(RowMap bdInfoMap : BDInfoMaps){
				//部门初始化
				nodeTotalNum=0;
				// Counters restart for each department.
				operationNodeNum=0;
				operationOLNodeNum=0;
				//获取所有部门
				String bdDeptID = bdInfoMap.getString("DEPTID");//部门id
				deptIDList=new ArrayList<String>();//部门id集合
				// Departments are widened through GetNodesUtil.getChildDept; a null or empty
				// result leaves all three figures at zero.
				deptIDList=GetNodesUtil.getChildDept(bdDeptID,deptIDList);//获取部门id集合
				//统计部门所拥有的节点数量
				if (null != deptIDList && !deptIDList.isEmpty()) {
					Set<RowMap> countedNodes = new HashSet<>();
					for(String deptID : deptIDList){
						for(RowMap nodeRowMap : nodeRowMaps){
							if(nodeRowMap.getString("PUBDEPT").contains(deptID) && countedNodes.add(nodeRowMap)){
								nodeTotalNum+=1;//部门节点数量
								//有操作权限的节点数量
								if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3")||nodeRowMap.getString("NODETYPE").equals("method_service_node4")){
									operationNodeNum=operationNodeNum+1;
								}
								//在线化节点数量
								if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3")){
									operationOLNodeNum=operationOLNodeNum+1;
								}
							}
						}
					}
				}
				//部门节点数
				deptNodeCountMap=new JSONObject();//部门节点数对象
				deptNodeCountMap.put("deptID", bdDeptID);//部门ID
				deptNodeCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));//部门名称
				deptNodeCountMap.put("operationNodeNum", operationNodeNum);//对该部门有操作权限的节点
				BDOperationNodeCountMaps.add(deptNodeCountMap);//有操作权限的节点数

				//部门有操作权限占比
				if(nodeTotalNum!=0){
					// Example: 50 nodes, 20 of them operation nodes and 5 of those
					// method_approval_node3, give operationNodeRate 40 and operationOLNodeRate 25.
					operationNodeRate = numberformat.format((float)operationNodeNum/(float)nodeTotalNum*100);//比率
				}else{
					operationNodeRate="0";
				}
				deptNodeCountMap=new JSONObject();//部门有操作权限的节点占比
				deptNodeCountMap.put("deptID", bdDeptID);//部门ID
				deptNodeCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));//部门名称
				deptNodeCountMap.put("operationNodeRate", operationNodeRate);//有操作权限的节点占比
				BDOperationNodeRateMaps.add(deptNodeCountMap);

				//有操作权限节点里在线化占比
				if(operationNodeNum!=0){
					operationOLNodeRate = numberformat.format((float)operationOLNodeNum/(float)operationNodeNum*100);//比率
				}else{
					operationOLNodeRate="0";
				}
				deptNodeCountMap=new JSONObject();//部门有操作权限的节点里在线化占比
				deptNodeCountMap.put("deptID", bdDeptID);//部门ID
				deptNodeCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));//部门名称
				deptNodeCountMap.put("operationOLNodeRate", operationOLNodeRate);//在线化节点占比
				BDOperationOLNodeRateMaps.add(deptNodeCountMap);

			}
		}

		//职能事业部(时刻记住是：对该部门有审批或操作权限的节点)
		if (null != FDInfoMaps && !FDInfoMaps.isEmpty()) {
			//遍历所有事业部的所有部门
			for(RowMap fdInfoMap : FDInfoMaps){
				//部门初始化
				nodeTotalNum=0;
				// Same counting for functional departments, filling the three FD arrays.
				operationNodeNum=0;
				operationOLNodeNum=0;
				//获取所有部门
				String fdDeptID = fdInfoMap.getString("DEPTID");//部门id
				deptIDList=new ArrayList<String>();//部门id集合
				deptIDList=GetNodesUtil.getChildDept(fdDeptID,deptIDList);//获取部门id集合
				//统计部门所拥有的节点数量
				if (null != deptIDList && !deptIDList.isEmpty()) {
					Set<RowMap> countedNodes = new HashSet<>();
					for(String deptID : deptIDList){
						for(RowMap nodeRowMap : nodeRowMaps){
							if(nodeRowMap.getString("PUBDEPT").contains(deptID) && countedNodes.add(nodeRowMap)){
								nodeTotalNum+=1;//部门节点数量
								//有操作权限的节点数量
								if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3")||nodeRowMap.getString("NODETYPE").equals("method_service_node4")){
									operationNodeNum=operationNodeNum+1;
								}
								//在线化节点数量
								if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3")){
									operationOLNodeNum=operationOLNodeNum+1;
								}
							}
						}
					}
				}
				//部门节点数
				deptNodeCountMap=new JSONObject();//部门节点数对象
				deptNodeCountMap.put("deptID", fdDeptID);//部门ID
				deptNodeCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));//部门名称
				deptNodeCountMap.put("operationNodeNum", operationNodeNum);//对该部门有操作权限的节点
				FDOperationNodeCountMaps.add(deptNodeCountMap);//有操作权限的节点数

				//部门有操作权限占比
				if(nodeTotalNum!=0){
					operationNodeRate = numberformat.format((float)operationNodeNum/(float)nodeTotalNum*100);//比率
				}else{
					operationNodeRate="0";
				}
				deptNodeCountMap=new JSONObject();//部门有操作权限的节点数占比
				deptNodeCountMap.put("deptID", fdDeptID);//部门ID
				deptNodeCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));//部门名称
				deptNodeCountMap.put("operationNodeRate", operationNodeRate);//有操作权限的节点比例
				FDOperationNodeRateMaps.add(deptNodeCountMap);

				//有操作权限节点里在线化占比
				if(operationNodeNum!=0){
					operationOLNodeRate = numberformat.format((float)operationOLNodeNum/(float)operationNodeNum*100);//比率
				}else{
					operationOLNodeRate="0";
				}
				deptNodeCountMap=new JSONObject();//部门有操作权限的节点里在线化占比
				deptNodeCountMap.put("deptID", fdDeptID);//部门ID
				deptNodeCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));//部门名称
				deptNodeCountMap.put("operationOLNodeRate", operationOLNodeRate);//在线化节点比例
				FDOperationOLNodeRateMaps.add(deptNodeCountMap);

			}
		}

		//部门有操作权限的节点数以及此部分的节点占比分析
		ro.put("BDOperationNodeCountMaps", BDOperationNodeCountMaps);//业务事业部有操作权限的节点数
		ro.put("FDOperationNodeCountMaps", FDOperationNodeCountMaps);//职能事业部有操作权限的节点数
		//业务事业部和职能事业部有操作权限的节点占比
		ro.put("BDOperationNodeRateMaps", BDOperationNodeRateMaps);//业务事业部有操作权限的节点数占比
		ro.put("FDOperationNodeRateMaps", FDOperationNodeRateMaps);//职能事业部有操作权限的节点占比
		//业务事业部和职能事业部有操作权限的节点里在线化占比
		ro.put("BDOperationOLNodeRateMaps", BDOperationOLNodeRateMaps);//业务事业部有操作权限的节点里在线化占比
		ro.put("FDOperationOLNodeRateMaps", FDOperationOLNodeRateMaps);//职能事业部有操作权限的节点里在线化占比

		// Six rows under one TYPE, with NODEDATA set to the JSON array object.
		Set<String> keySet = ro.keySet();
		for (String name : keySet) {
			BO bo = new BO();
			bo.set("TYPE", "操作节点信息");
			bo.set("NAME", name);
			bo.set("NODEDATA", ro.get(name));
			SDK.getBOAPI().createDataBO("BO_EU_FILE_OPERATIONNODE",bo,UserContext.fromUID("admin"));

		}
		// Returns the HashMap.toString text of the six arrays.
		return ro.toString();
	}

}

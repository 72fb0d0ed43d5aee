/*
 * Serves the figures and filter choices for a process and policy dashboard: each public method
 * reads the request parameters, queries platform tables through DBSql or the SDK BO API, and
 * returns a ResponseObject rendered as a string. Many panels read totals already stored in
 * BO_EU_PAL_FILE_GROUPCOUNT, picked by GROUPIDMAIN and GROUPIDEXT1, instead of counting live rows.
 * The queryTerms and tree methods supply the option keys that the panel methods later read back
 * from params as terms, unit, field, cycle or ELDSKey. The clean-process and node panels load file
 * or node rows with FILESTATE 1, narrow them with department ID lists and frame lists from
 * GetNodesUtil, then count flag or node types and format percentages with NumberFormat. No method
 * changes instance state, so the methods can be called in any order.
 */
package com.jalmevik.user.apps.yili.reportform.service;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.yili.reportform.util.GetNodesUtil;
import com.jalmevik.user.apps.yili.reportform.util.TreeUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 流程制度图表
 *
 */
public class ProcessPubService2 extends ActionWeb {

	private static final String Map = null;

	/**
	 * Passes the context to ActionWeb and also keeps it in _uc; each public method also receives
	 * its own uc argument.
	 */
	public ProcessPubService2(UserContext uc) {
		super(uc);
		this._uc = uc;
	}

	UserContext _uc;



	/**
	 * 流程制度总数
	 */
	public String processTotalCount(UserContext uc, RequestParams params) {
		// Each value comes from one precomputed BO_EU_PAL_FILE_GROUPCOUNT row chosen by its
		// GROUPIDMAIN key, so the result is whatever that table last held, not a live count.
		// Coverage is read with getString and sent as the stored text, while the two totals go out
		// as Integer values.
		ResponseObject ro = ResponseObject.newOkResponse();
		Integer bpmn2TotalNum=0;
		Integer policyTotalNum=0;
		String coverageTotal=null;
		//流程总数
		bpmn2TotalNum = DBSql.getInt("SELECT COUNTOFGROUP AS bpmn2TotalNum FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='bpmn2TotalNum'","bpmn2TotalNum");
		//制度总数
		policyTotalNum = DBSql.getInt("SELECT COUNTOFGROUP AS policyTotalNum FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='policyTotalNum'","policyTotalNum");
		//覆盖率
		coverageTotal = DBSql.getString("SELECT COUNTOFGROUP AS coverageTotal FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='coveragePoCTotal'","coverageTotal");
		
		ro.put("bpmn2TotalNum", bpmn2TotalNum);
		ro.put("policyTotalNum", policyTotalNum);
		ro.put("coverage", coverageTotal);
		return ro.toString();
	}
	
	/**
	 * 第一个表tab过滤条件
	 */
	public String queryTerms1(UserContext uc, RequestParams params) {
		// Returns three fixed filter options in display order; each termsKey is one of the terms
		// values that processList branches on, and termsVal is the label shown for it.
		ResponseObject ro = ResponseObject.newOkResponse();
		HashMap<String, Object> termsMap = new HashMap<String, Object>();
		ArrayList<Map> termsMaps= new ArrayList<Map>();
		
		//流程制度
		termsMap.put("termsKey", "process");
		termsMap.put("termsVal", "流程制度");
		termsMaps.add(termsMap);
		
		//绩效
		termsMap = new HashMap<String, Object>();
		termsMap.put("termsKey", "achievements");
		termsMap.put("termsVal", "绩效");
		termsMaps.add(termsMap);
		
		//IT及系统
		termsMap = new HashMap<String, Object>();
		termsMap.put("termsKey", "systemnode");
		termsMap.put("termsVal", "系统");
		termsMaps.add(termsMap);
		
		ro.put("terms1", termsMaps);
		
		return ro.toString();
	}


	
	/**
	 * 流程与制度数
	 */
	public String processList(UserContext uc, RequestParams params) {
		// Builds the first table: one row per level-one frame, grouped by FRAMETYPE, with counts
		// and coverage looked up from precomputed GROUPCOUNT rows. The terms parameter picks the
		// metric set: null, empty and process give identical output, achievements and systemnode
		// give two-metric variants, and any other value returns an ok response with neither
		// headtop nor content.
		ResponseObject ro = ResponseObject.newOkResponse();
		HashMap<String, Object> originalMap = new HashMap<String, Object>();
		ArrayList<Map> originalMaps= new ArrayList<Map>();
		ArrayList<Map> returnDataMaps= new ArrayList<Map>();
		
		//筛选项
		String terms=params.get("terms");
		
		// Frames are read once, before branching, in numeric FRAMEORDERINDEX order, and that order
		// survives inside each group because groupingBy with toList keeps encounter order.
		// FRAMETYPE IS NOT NULL keeps the groupID used in the grouping key below from being null,
		// so its toString call has a value to work on.
		List<RowMap> L1Maps = DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMETYPE,FRAMEORDERINDEX FROM BO_EU_PAL_FRAME WHERE FRAMELEVEL=1 AND FRAMETYPE IS NOT NULL ORDER BY TO_NUMBER(FRAMEORDERINDEX) ASC");
		 
		if(terms == null || terms.equals("")){
			// Two blank leading cells are followed by one header per metric list that each group
			// carries, in the same order as those lists.
			String [] headtop={"","","流程（个）","制度（个）","覆盖率(%）"};
			
			//l2ol3的bpmn2流程的SUM
			List<RowMap> l2ol3BPMN2NUMSUMMaps = DBSql.getMaps("SELECT GROUPIDEXT1,COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='l2ol3BPMN2NUMSUM'");
			
			//l2ol3的policy制度的SUM
			List<RowMap> l2ol3POLICYNUMSUMMaps = DBSql.getMaps("SELECT GROUPIDEXT1,COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='l2ol3POLICYNUMSUM'");
			
			//PoC覆盖率
			List<RowMap> coveragePoCMaps = DBSql.getMaps("SELECT GROUPIDEXT1,COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='coveragePoC'");
			
			
			// For each frame the three metric lists are scanned in full, and the value from the
			// last row whose GROUPIDEXT1 equals FRAMEID is kept. A frame with no matching row
			// keeps 0 for both counts and null for coverage, so a frame without stored totals
			// still appears, showing 0, 0 and null.
			if(null!=L1Maps && !L1Maps.isEmpty()){
				
				for(RowMap l1Map:L1Maps){
					
					String FRAMEID=l1Map.getString("FRAMEID");
					String FRAMENAME=l1Map.getString("FRAMENAME");
					String FRAMETYPE=l1Map.getString("FRAMETYPE");
					Integer FRAMEORDERINDEX=l1Map.getInt("FRAMEORDERINDEX");
					
					Integer l2ol3BPMN2NUMSUM=0; 
					Integer l2ol3POLICYNUMSUM=0;
					String coveragePoC=null;
					
					if(null!=l2ol3BPMN2NUMSUMMaps && !l2ol3BPMN2NUMSUMMaps.isEmpty()){
						for(RowMap l2ol3BPMN2NUMSUMMap:l2ol3BPMN2NUMSUMMaps){
							if(FRAMEID.equals(l2ol3BPMN2NUMSUMMap.getString("GROUPIDEXT1"))){
								l2ol3BPMN2NUMSUM=l2ol3BPMN2NUMSUMMap.getInt("COUNTOFGROUP");
							}
						}
					}
					
					if(null!=l2ol3POLICYNUMSUMMaps && !l2ol3POLICYNUMSUMMaps.isEmpty()){
						for(RowMap l2ol3POLICYNUMSUMMap:l2ol3POLICYNUMSUMMaps){
							if(FRAMEID.equals(l2ol3POLICYNUMSUMMap.getString("GROUPIDEXT1"))){
								l2ol3POLICYNUMSUM=l2ol3POLICYNUMSUMMap.getInt("COUNTOFGROUP");
							}
						}
					}
					
					if(null!=coveragePoCMaps && !coveragePoCMaps.isEmpty()){
						for(RowMap coveragePoCMap:coveragePoCMaps){
							if(FRAMEID.equals(coveragePoCMap.getString("GROUPIDEXT1"))){
								coveragePoC=coveragePoCMap.getString("COUNTOFGROUP");
							}
						}
					}
					
					// A new map per frame keeps entries distinct in originalMaps; groupID carries
					// FRAMETYPE so the stream below can bucket frames by it.
					originalMap = new HashMap<String, Object>();
					originalMap.put("PLNAME", FRAMENAME);
					originalMap.put("l2ol3BPMN2NUM", l2ol3BPMN2NUMSUM);
					originalMap.put("l2ol3POLICYNUM", l2ol3POLICYNUMSUM);
					originalMap.put("coverage", coveragePoC);
					originalMap.put("groupID", FRAMETYPE);
					originalMaps.add(originalMap);
				}
			}
			
			
			/**
			 * 按groupID分组并按分组名排序
			 */
			Map<String, List<Map>> dataGroup =originalMaps.stream().collect(Collectors.groupingBy(s -> "group"+s.get("groupID").toString(), TreeMap::new, Collectors.toList()));
			
			
			// TreeMap keys iterate in string order, group1, group2, group3. The order is
			// lexicographic, so a FRAMETYPE of 10 would give group10, which sorts before group2.
			for(String groupID : dataGroup.keySet()){
				
				List<Map> dataMapstoGroupID = dataGroup.get(groupID);
				
				HashMap<String, Object> column1Map = new HashMap<String, Object>();
				HashMap<String, Object> column2Map = new HashMap<String, Object>();
				HashMap<String, Object> column3Map = new HashMap<String, Object>();
				HashMap<String, Object> column4Map = new HashMap<String, Object>();
				
				ArrayList<Map> column1Maps= new ArrayList<Map>();
				ArrayList<Map> column2Maps= new ArrayList<Map>();
				ArrayList<Map> column3Maps= new ArrayList<Map>();
				ArrayList<Map> column4Maps= new ArrayList<Map>();
				
				HashMap<String, Object> returnDataMap = new HashMap<String, Object>();
				
				// Each frame adds one map with a single name key to every column list, so the
				// lists stay the same length and index i in each refers to the same frame; the
				// client pairs them by position.
				for(Map dataMap:dataMapstoGroupID){
				
					column1Map = new HashMap<String, Object>();
					column1Map.put("name", dataMap.get("PLNAME"));
					column1Maps.add(column1Map);
					
					column2Map = new HashMap<String, Object>();
					column2Map.put("name", dataMap.get("l2ol3BPMN2NUM"));
					column2Maps.add(column2Map);
				
					column3Map = new HashMap<String, Object>();
					column3Map.put("name", dataMap.get("l2ol3POLICYNUM"));
					column3Maps.add(column3Map);
					
					column4Map = new HashMap<String, Object>();
					column4Map.put("name", dataMap.get("coverage"));
					column4Maps.add(column4Map);
					
					// Only FRAMETYPE 1, 2 and 3 set leftname, and a group of any other type has no
					// leftname key. Every frame in a group shares its groupID, so the label is
					// rewritten with the same value for each frame.
					if(dataMap.get("groupID").equals("1")){
						returnDataMap.put("leftname", "战略类流程");
					}else if(dataMap.get("groupID").equals("2")){
						returnDataMap.put("leftname", "运营类流程");
					}else if(dataMap.get("groupID").equals("3")){
						returnDataMap.put("leftname", "支持类流程");
					}
				}
				
				// Frame names go under secondcont and each metric list under its metric name;
				// these keys differ per terms branch, so the client must read them according to
				// the terms it sent.
				returnDataMap.put("secondcont", column1Maps);
				returnDataMap.put("l2ol3BPMN2NUM", column2Maps);
				returnDataMap.put("l2ol3POLICYNUM", column3Maps);
				returnDataMap.put("coverage", column4Maps);
				
				returnDataMaps.add(returnDataMap);
			}
			ro.put("headtop", headtop);
			ro.put("content", returnDataMaps);
		}else if(terms.equals("process")){
			
			// This branch produces the same output as the branch for an empty terms value, so both
			// must change together.
			String [] headtop={"","","流程（个）","制度（个）","覆盖率(%）"};
			
			//l2ol3的bpmn2流程的SUM
			List<RowMap> l2ol3BPMN2NUMSUMMaps = DBSql.getMaps("SELECT GROUPIDEXT1,COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='l2ol3BPMN2NUMSUM'");
			
			//l2ol3的policy制度的SUM
			List<RowMap> l2ol3POLICYNUMSUMMaps = DBSql.getMaps("SELECT GROUPIDEXT1,COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='l2ol3POLICYNUMSUM'");
			
			//PoC覆盖率
			List<RowMap> coveragePoCMaps = DBSql.getMaps("SELECT GROUPIDEXT1,COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='coveragePoC'");
			
			
			if(null!=L1Maps && !L1Maps.isEmpty()){
				
				for(RowMap l1Map:L1Maps){
					
					String FRAMEID=l1Map.getString("FRAMEID");
					String FRAMENAME=l1Map.getString("FRAMENAME");
					String FRAMETYPE=l1Map.getString("FRAMETYPE");
					Integer FRAMEORDERINDEX=l1Map.getInt("FRAMEORDERINDEX");
					
					Integer l2ol3BPMN2NUMSUM=0; 
					Integer l2ol3POLICYNUMSUM=0;
					String coveragePoC=null;
					
					if(null!=l2ol3BPMN2NUMSUMMaps && !l2ol3BPMN2NUMSUMMaps.isEmpty()){
						for(RowMap l2ol3BPMN2NUMSUMMap:l2ol3BPMN2NUMSUMMaps){
							if(FRAMEID.equals(l2ol3BPMN2NUMSUMMap.getString("GROUPIDEXT1"))){
								l2ol3BPMN2NUMSUM=l2ol3BPMN2NUMSUMMap.getInt("COUNTOFGROUP");
							}
						}
					}
					
					if(null!=l2ol3POLICYNUMSUMMaps && !l2ol3POLICYNUMSUMMaps.isEmpty()){
						for(RowMap l2ol3POLICYNUMSUMMap:l2ol3POLICYNUMSUMMaps){
							if(FRAMEID.equals(l2ol3POLICYNUMSUMMap.getString("GROUPIDEXT1"))){
								l2ol3POLICYNUMSUM=l2ol3POLICYNUMSUMMap.getInt("COUNTOFGROUP");
							}
						}
					}
					
					if(null!=coveragePoCMaps && !coveragePoCMaps.isEmpty()){
						for(RowMap coveragePoCMap:coveragePoCMaps){
							if(FRAMEID.equals(coveragePoCMap.getString("GROUPIDEXT1"))){
								coveragePoC=coveragePoCMap.getString("COUNTOFGROUP");
							}
						}
					}
					
					originalMap = new HashMap<String, Object>();
					originalMap.put("PLNAME", FRAMENAME);
					originalMap.put("l2ol3BPMN2NUM", l2ol3BPMN2NUMSUM);
					originalMap.put("l2ol3POLICYNUM", l2ol3POLICYNUMSUM);
					originalMap.put("coverage", coveragePoC);
					originalMap.put("groupID", FRAMETYPE);
					originalMaps.add(originalMap);
				}
			}
			
			
			/**
			 * 按groupID分组并按分组名排序
			 */
			Map<String, List<Map>> dataGroup =originalMaps.stream().collect(Collectors.groupingBy(s -> "group"+s.get("groupID").toString(), TreeMap::new, Collectors.toList()));
			
			
			for(String groupID : dataGroup.keySet()){
				
				List<Map> dataMapstoGroupID = dataGroup.get(groupID);
				
				HashMap<String, Object> column1Map = new HashMap<String, Object>();
				HashMap<String, Object> column2Map = new HashMap<String, Object>();
				HashMap<String, Object> column3Map = new HashMap<String, Object>();
				HashMap<String, Object> column4Map = new HashMap<String, Object>();
				
				ArrayList<Map> column1Maps= new ArrayList<Map>();
				ArrayList<Map> column2Maps= new ArrayList<Map>();
				ArrayList<Map> column3Maps= new ArrayList<Map>();
				ArrayList<Map> column4Maps= new ArrayList<Map>();
				
				HashMap<String, Object> returnDataMap = new HashMap<String, Object>();
				
				for(Map dataMap:dataMapstoGroupID){
				
					column1Map = new HashMap<String, Object>();
					column1Map.put("name", dataMap.get("PLNAME"));
					column1Maps.add(column1Map);
					
					column2Map = new HashMap<String, Object>();
					column2Map.put("name", dataMap.get("l2ol3BPMN2NUM"));
					column2Maps.add(column2Map);
				
					column3Map = new HashMap<String, Object>();
					column3Map.put("name", dataMap.get("l2ol3POLICYNUM"));
					column3Maps.add(column3Map);
					
					column4Map = new HashMap<String, Object>();
					column4Map.put("name", dataMap.get("coverage"));
					column4Maps.add(column4Map);
					
					if(dataMap.get("groupID").equals("1")){
						returnDataMap.put("leftname", "战略类流程");
					}else if(dataMap.get("groupID").equals("2")){
						returnDataMap.put("leftname", "运营类流程");
					}else if(dataMap.get("groupID").equals("3")){
						returnDataMap.put("leftname", "支持类流程");
					}
				}
				
				returnDataMap.put("secondcont", column1Maps);
				returnDataMap.put("l2ol3BPMN2NUM", column2Maps);
				returnDataMap.put("l2ol3POLICYNUM", column3Maps);
				returnDataMap.put("coverage", column4Maps);
				
				returnDataMaps.add(returnDataMap);
			}
			ro.put("headtop", headtop);
			ro.put("content", returnDataMaps);
		}else if(terms.equals("achievements")){
			
			// Achievements variant: one count column from ACVNUM rows and coverage from
			// coverageAVC rows, so the header has four cells and each group carries three column
			// lists.
			String [] headtop={"","","末级流程绩效（个）","覆盖率(%）"};
			
			//按L1L2L3分组的ACV数
			List<RowMap> ACVNUMMaps = DBSql.getMaps("SELECT GROUPIDEXT1,COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='ACVNUM'");
			
			//ACV覆盖率
			List<RowMap> coverageAVCMaps = DBSql.getMaps("SELECT GROUPIDEXT1,COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='coverageAVC'");
			
			
			// The per-frame lookup follows the same last-match rule as the default branch, with 0
			// for ACVNUM and null for coverage when no row matches.
			if(null!=L1Maps && !L1Maps.isEmpty()){
				
				for(RowMap l1Map:L1Maps){
					
					String FRAMEID=l1Map.getString("FRAMEID");
					String FRAMENAME=l1Map.getString("FRAMENAME");
					String FRAMETYPE=l1Map.getString("FRAMETYPE");
					Integer FRAMEORDERINDEX=l1Map.getInt("FRAMEORDERINDEX");
					
					Integer ACVNUM=0; 
					String coverageAVC=null;
					
					if(null!=ACVNUMMaps && !ACVNUMMaps.isEmpty()){
						for(RowMap ACVNUMMap:ACVNUMMaps){
							if(FRAMEID.equals(ACVNUMMap.getString("GROUPIDEXT1"))){
								ACVNUM=ACVNUMMap.getInt("COUNTOFGROUP");
							}
						}
					}
					
					if(null!=coverageAVCMaps && !coverageAVCMaps.isEmpty()){
						for(RowMap coverageAVCMap:coverageAVCMaps){
							if(FRAMEID.equals(coverageAVCMap.getString("GROUPIDEXT1"))){
								coverageAVC=coverageAVCMap.getString("COUNTOFGROUP");
							}
						}
					}
					
					originalMap = new HashMap<String, Object>();
					originalMap.put("PLNAME", FRAMENAME);
					originalMap.put("ACVNUM", ACVNUM);
					originalMap.put("coverage", coverageAVC);
					originalMap.put("groupID", FRAMETYPE);
					originalMaps.add(originalMap);
				}
			}
			
			
			/**
			 * 按groupID分组并按分组名排序
			 */
			Map<String, List<Map>> dataGroup =originalMaps.stream().collect(Collectors.groupingBy(s -> "group"+s.get("groupID").toString(), TreeMap::new, Collectors.toList()));
			
			
			for(String groupID : dataGroup.keySet()){
				
				List<Map> dataMapstoGroupID = dataGroup.get(groupID);
				
				HashMap<String, Object> column1Map = new HashMap<String, Object>();
				HashMap<String, Object> column2Map = new HashMap<String, Object>();
				HashMap<String, Object> column3Map = new HashMap<String, Object>();
				
				ArrayList<Map> column1Maps= new ArrayList<Map>();
				ArrayList<Map> column2Maps= new ArrayList<Map>();
				ArrayList<Map> column3Maps= new ArrayList<Map>();
				
				HashMap<String, Object> returnDataMap = new HashMap<String, Object>();
				
				for(Map dataMap:dataMapstoGroupID){
				
					column1Map = new HashMap<String, Object>();
					column1Map.put("name", dataMap.get("PLNAME"));
					column1Maps.add(column1Map);
					
					column2Map = new HashMap<String, Object>();
					column2Map.put("name", dataMap.get("ACVNUM"));
					column2Maps.add(column2Map);
				
					column3Map = new HashMap<String, Object>();
					column3Map.put("name", dataMap.get("coverage"));
					column3Maps.add(column3Map);
					
					if(dataMap.get("groupID").equals("1")){
						returnDataMap.put("leftname", "战略类流程");
					}else if(dataMap.get("groupID").equals("2")){
						returnDataMap.put("leftname", "运营类流程");
					}else if(dataMap.get("groupID").equals("3")){
						returnDataMap.put("leftname", "支持类流程");
					}
				}
				
				// The count list goes under ACVNUM rather than l2ol3BPMN2NUM, and no policy list
				// is sent.
				returnDataMap.put("secondcont", column1Maps);
				returnDataMap.put("ACVNUM", column2Maps);
				returnDataMap.put("coverage", column3Maps);
				
				returnDataMaps.add(returnDataMap);
			}
			ro.put("headtop", headtop);
			ro.put("content", returnDataMaps);
		}else if(terms.equals("systemnode")){
			
			// System-node variant: counts from SYSNUM rows and coverage from coverageSYS rows,
			// shaped like the achievements branch with the count list under SYSNUM.
			String [] headtop={"","","信息系统节点（个）","覆盖率(%）"};
			
			//按L1L2L3分组的绑定的节点数
			List<RowMap> SYSNUMMaps = DBSql.getMaps("SELECT GROUPIDEXT1,COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='SYSNUM'");
			
			//节点覆盖率
			List<RowMap> coverageSYSMaps = DBSql.getMaps("SELECT GROUPIDEXT1,COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='coverageSYS'");

			
			if(null!=L1Maps && !L1Maps.isEmpty()){
				
				for(RowMap l1Map:L1Maps){
					
					String FRAMEID=l1Map.getString("FRAMEID");
					String FRAMENAME=l1Map.getString("FRAMENAME");
					String FRAMETYPE=l1Map.getString("FRAMETYPE");
					Integer FRAMEORDERINDEX=l1Map.getInt("FRAMEORDERINDEX");
					
					Integer SYSNUM=0; 
					String coverageSYS=null;
					
					if(null!=SYSNUMMaps && !SYSNUMMaps.isEmpty()){
						for(RowMap SYSNUMMap:SYSNUMMaps){
							if(FRAMEID.equals(SYSNUMMap.getString("GROUPIDEXT1"))){
								SYSNUM=SYSNUMMap.getInt("COUNTOFGROUP");
							}
						}
					}
					
					if(null!=coverageSYSMaps && !coverageSYSMaps.isEmpty()){
						for(RowMap coverageSYSMap:coverageSYSMaps){
							if(FRAMEID.equals(coverageSYSMap.getString("GROUPIDEXT1"))){
								coverageSYS=coverageSYSMap.getString("COUNTOFGROUP");
							}
						}
					}
					
					originalMap = new HashMap<String, Object>();
					originalMap.put("PLNAME", FRAMENAME);
					originalMap.put("SYSNUM", SYSNUM);
					originalMap.put("coverage", coverageSYS);
					originalMap.put("groupID", FRAMETYPE);
					originalMaps.add(originalMap);
				}
			}
			
			
			/**
			 * 按groupID分组并按分组名排序
			 */
			Map<String, List<Map>> dataGroup =originalMaps.stream().collect(Collectors.groupingBy(s -> "group"+s.get("groupID").toString(), TreeMap::new, Collectors.toList()));
			
			
			for(String groupID : dataGroup.keySet()){
				
				List<Map> dataMapstoGroupID = dataGroup.get(groupID);
				
				HashMap<String, Object> column1Map = new HashMap<String, Object>();
				HashMap<String, Object> column2Map = new HashMap<String, Object>();
				HashMap<String, Object> column3Map = new HashMap<String, Object>();
				
				ArrayList<Map> column1Maps= new ArrayList<Map>();
				ArrayList<Map> column2Maps= new ArrayList<Map>();
				ArrayList<Map> column3Maps= new ArrayList<Map>();
				
				HashMap<String, Object> returnDataMap = new HashMap<String, Object>();
				
				for(Map dataMap:dataMapstoGroupID){
				
					column1Map = new HashMap<String, Object>();
					column1Map.put("name", dataMap.get("PLNAME"));
					column1Maps.add(column1Map);
					
					column2Map = new HashMap<String, Object>();
					column2Map.put("name", dataMap.get("SYSNUM"));
					column2Maps.add(column2Map);
				
					column3Map = new HashMap<String, Object>();
					column3Map.put("name", dataMap.get("coverage"));
					column3Maps.add(column3Map);
					
					if(dataMap.get("groupID").equals("1")){
						returnDataMap.put("leftname", "战略类流程");
					}else if(dataMap.get("groupID").equals("2")){
						returnDataMap.put("leftname", "运营类流程");
					}else if(dataMap.get("groupID").equals("3")){
						returnDataMap.put("leftname", "支持类流程");
					}
				}
				
				returnDataMap.put("secondcont", column1Maps);
				returnDataMap.put("SYSNUM", column2Maps);
				returnDataMap.put("coverage", column3Maps);
				
				returnDataMaps.add(returnDataMap);
			}
			ro.put("headtop", headtop);
			ro.put("content", returnDataMaps);
		}
		// When terms matches none of the branches, only the ok response created at the start is
		// returned.
		return ro.toString();
	}

	
	/**
	 * 第二个表tab过滤条件-部门树与领域树
	 */
	public String queryTerms2(UserContext uc, RequestParams params) {
		// Returns two trees for the second tab's filters: departments from ORGDEPARTMENT and
		// frames built from every level-one frame's subtree. The department query keeps rows of
		// one fixed COMPANYID with CLOSED 0 and leaves out a fixed list of department IDs.
		ResponseObject ro = ResponseObject.newOkResponse();
		
		//部门
		List<RowMap> deptMaps = DBSql.getMaps("SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX FROM ORGDEPARTMENT WHERE COMPANYID='8911e732-b42a-4556-853f-ad32761bcbee' AND CLOSED='0' AND ID not in ('5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe','e79281b1-2f81-4895-b30e-9f96e9ad0e2c','53d3076d-cd2d-4f5b-bacb-8e93273e9f44','9c795620-93c6-485c-b9fa-93536c988da8','12d42abb-a58f-411b-8c71-0a421a27eafc','65048aee-157f-49f2-a2dc-5903dd26f519')");
		
		String nodeType=null;
		ArrayList<Map> deptNodes = new ArrayList<Map>();
		// Each department row is renamed to the generic keys ID, PARENTID, name, ORDERINDEX and
		// TLEVEL, the same keys used for the frame nodes below; here every value stays a string
		// and every node is tagged nodeType dept.
		for(RowMap deptMap:deptMaps){
			HashMap<String, Object> deptNode = new HashMap<String, Object>();
			nodeType="dept";
			deptNode.put("ID", deptMap.getString("ID"));
			deptNode.put("PARENTID", deptMap.getString("PARENTDEPARTMENTID"));
			deptNode.put("name", deptMap.getString("DEPARTMENTNAME"));
			deptNode.put("ORDERINDEX", deptMap.getString("ORDERINDEX"));
			deptNode.put("TLEVEL", deptMap.getString("LAYER"));
			deptNode.put("nodeType", nodeType);
			deptNodes.add(deptNode);
		}
		List<Map> deptTreeNodes = TreeUtil.buildTree("1", deptNodes, "0", "dept", "3", null);
		
		//预定义存储其他层节点的Maps
		ArrayList<Map> frameList=new ArrayList<Map>();
		
		//所有L1
		ArrayList<Map> fieldMaps= new ArrayList<Map>();
		List<RowMap> L1Maps = DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMETYPE,FRAMEORDERINDEX FROM BO_EU_PAL_FRAME WHERE FRAMELEVEL=1 AND FRAMETYPE IS NOT NULL ");
		
		String hasRoot="Y";
		// For each level-one frame a fresh list goes to GetNodesUtil.getChildFrame with hasRoot Y
		// and the returned maps are appended, so fieldMaps holds the results for all level-one
		// frames. This query has no ORDER BY, so the frames arrive in whatever order the database
		// returns.
		if(null!=L1Maps && !L1Maps.isEmpty()){
			for(RowMap l1Map:L1Maps){
				String L1ID=l1Map.getString("FRAMEID");
				
				frameList=new ArrayList<Map>();
				frameList=GetNodesUtil.getChildFrame(L1ID,hasRoot,frameList);
				
				fieldMaps.addAll(frameList);
			}
		}
		ArrayList<Map> fieldNodes = new ArrayList<Map>();
		// String.valueOf turns a missing value into the text null, and Integer.valueOf then throws
		// NumberFormatException, so every returned frame needs integer FRAMEORDERINDEX and
		// FRAMELEVEL text. Unlike the department nodes, ORDERINDEX and TLEVEL are stored as
		// Integer here.
		for(Map fieldMap :fieldMaps){
			HashMap<String, Object> fieldNode = new HashMap<String, Object>();
			fieldNode.put("ID", String.valueOf(fieldMap.get("FRAMEID")));
			fieldNode.put("PARENTID", String.valueOf(fieldMap.get("FRAMEPARENTID")));
			fieldNode.put("name", String.valueOf(fieldMap.get("FRAMENAME")));
			fieldNode.put("ORDERINDEX", Integer.valueOf(String.valueOf(fieldMap.get("FRAMEORDERINDEX"))));
			fieldNode.put("TLEVEL", Integer.valueOf(String.valueOf(fieldMap.get("FRAMELEVEL"))));
			fieldNodes.add(fieldNode);
		}
		List<Map> fieldTreeNodes = TreeUtil.buildTree("1", fieldNodes, "process", null, null,null);
		
		ro.put("deptTreeNodes", deptTreeNodes);
		ro.put("fieldTreeNodes", fieldTreeNodes);
		
		return ro.toString();
	}

	

	/**
	 * 清洁流程数
	 */
	public String processCONND(UserContext uc, RequestParams params) {
		// Counts process.epc files with FILESTATE 1 by their LEADPROCESS and REARPROCESS flags and
		// returns each of four flag combinations as a percentage of the remaining files. The unit
		// filter runs first and the field filter then narrows its result, so sending both keeps
		// only files that pass both.
		ResponseObject ro = ResponseObject.newOkResponse();
		
		//筛选项
		String unit = params.get("unit");
		String field = params.get("field");
		
		//临时存储部门或L1下所有L2/L3ID
		ArrayList<String> deptIDList=new ArrayList<String>();
		ArrayList<Map> fieldList=new ArrayList<Map>();
		
		//查询所有流程数据
		List<RowMap> fileRowMaps = DBSql.getMaps("SELECT FILEID,PLPARENTID,PUBDEPT,LEADPROCESS,REARPROCESS FROM BO_EU_PAL_FILE1 WHERE FILESTATE='1' AND PLMETHODID='process.epc'");
		
		//根据筛选项再次筛选-处理处理流程数据
		ArrayList<RowMap> fileHandleMaps = new ArrayList<RowMap>();
		
		//部门unit不为空，即unit不是”“或null
		if(null != unit && !unit.equals("")){
			
			// Starting from empty lists means deptIDList holds only what getChildDept returns for
			// this unit and fileHandleMaps only files matched for it.
			fileHandleMaps = new ArrayList<RowMap>();
			deptIDList = new ArrayList<String>();
			//根据前端部门获取该部门下的所有部门
			deptIDList = GetNodesUtil.getChildDept(unit,deptIDList);

			for(String deptID:deptIDList){
				for(RowMap fileRowMap : fileRowMaps){
					// PUBDEPT is matched with contains, so a file is taken when any of its
					// department IDs appears in the text. A file that matches several IDs in the
					// list is added only once.
					if(fileRowMap.getString("PUBDEPT").contains(deptID) && !fileHandleMaps.contains(fileRowMap)){
						fileHandleMaps.add(fileRowMap);
					}
				}
			}
			// Replacing fileRowMaps lets the field filter below work on the unit result instead of
			// on all files.
			fileRowMaps=fileHandleMaps;
		}
		
		//领域field不为空，即field不是”“或null
		if(null != field && !field.equals("")){
			
			// The field filter keeps files whose PLPARENTID equals the FRAMEID of a map returned
			// by getChildFrame with an empty hasRoot argument. This is exact equality, unlike the
			// substring test used for PUBDEPT.
			fileHandleMaps = new ArrayList<RowMap>();

			fieldList = new ArrayList<Map>();
			
			//获取该领域
			fieldList = GetNodesUtil.getChildFrame(field, "", fieldList);
			
			for(Map fieldMap : fieldList){
				String fieldID=String.valueOf(fieldMap.get("FRAMEID"));
				for(RowMap fileRowMap : fileRowMaps){
					if(fileRowMap.getString("PLPARENTID").equals(fieldID)){
						fileHandleMaps.add(fileRowMap);
					}
				}
			}
			
			fileRowMaps=fileHandleMaps;
		}
		
		//流程数、前后置流程都有、有前置、有后置、无前置无后置
		Integer fileTotalNum=0;
		Integer prepostNum=0;
		Integer preNum=0;
		Integer postNum=0;
		Integer noprepostNum=0;
		 
		// 获取格式化对象
        NumberFormat numberformat = NumberFormat.getInstance();
        // 设置精确到小数点后2位
        numberformat.setMaximumFractionDigits(2);
        
		// Only the exact values 1 and 0 are counted; a file with any other flag value still raises
		// fileTotalNum but joins no category, so the four ratios can add up to less than 100.
		if(null!=fileRowMaps && !fileRowMaps.isEmpty()){
			for(RowMap fileRowMap:fileRowMaps){
				fileTotalNum++;
				String LEADPROCESS=fileRowMap.getString("LEADPROCESS");
				String REARPROCESS=fileRowMap.getString("REARPROCESS");
				
				//前后置均有
				if(LEADPROCESS.equals("1") && REARPROCESS.equals("1")){
					prepostNum++;
				}
				//有前置无后置
				if(LEADPROCESS.equals("1") && REARPROCESS.equals("0")){
					preNum++;
				}
				//有后置无前置
				if(LEADPROCESS.equals("0") && REARPROCESS.equals("1")){
					postNum++;
				}
				//都无
				if(LEADPROCESS.equals("0") && REARPROCESS.equals("0")){
					noprepostNum++;
				}	
			}
		}
		
		//占比
		String prepostRatio=null;
		String preRatio=null; 
		String postRatio=null;
		String noprepostRatio=null;
		
		// Each ratio is count / total * 100 in float, formatted with at most two decimals. With 8
		// files, 3 with both flags and 1 with neither, 3/8*100 gives 37.5 and 1/8*100 gives 12.5;
		// 1 of 3 gives 33.333... and prints 33.33. The separators follow the JVM default locale,
		// and the else branch avoids dividing by zero by sending the text 0.
		if(fileTotalNum!=0){
			prepostRatio=numberformat.format((float) prepostNum / (float) fileTotalNum * 100);
			preRatio=numberformat.format((float) preNum / (float) fileTotalNum * 100);
			postRatio=numberformat.format((float) postNum / (float) fileTotalNum * 100);
			noprepostRatio=numberformat.format((float) noprepostNum / (float) fileTotalNum * 100);
			
		}else{
			prepostRatio="0";
			preRatio="0";
			postRatio="0";
			noprepostRatio="0";
		}
		
		ro.put("prepostRatio", prepostRatio);
		ro.put("preRatio", preRatio); 
		ro.put("postRatio", postRatio);
		ro.put("noprepostRatio", noprepostRatio);
		 
		return ro.toString();
	}
	
	
	/**
	 * 清洁流程数-按BD\FD分
	 */
	public String processCONNDDetail(UserContext uc, RequestParams params) {
		// For every department listed in BO_EU_DEPT_ABBREVIATION with DEPTTYPE BD and then FD,
		// computes the share of process.epc files with FILESTATE 1 that have both flags set and
		// that have neither. A file belongs to a department when its PUBDEPT contains any ID from
		// that department's getChildDept list. Four lists come back, BDY and BDN for BD and FDY
		// and FDN for FD, each with one entry per department in query order.
		ResponseObject ro = ResponseObject.newOkResponse();
		
		//临时存储部门ID
		ArrayList<String> deptIDList=new ArrayList<String>();
		ArrayList<Map> bdPrepostRatioMaps= new ArrayList<Map>();
		ArrayList<Map> bdNoprepostRatioMaps= new ArrayList<Map>();
		ArrayList<Map> fdPrepostRatioMaps= new ArrayList<Map>();
		ArrayList<Map> fdNoprepostRatioMaps= new ArrayList<Map>();
		HashMap<String, Object> ratioMap = new HashMap<String, Object>();
		
		
		//查询所有流程数据
		List<RowMap> fileRowMaps = DBSql.getMaps("SELECT FILEID,PUBDEPT,LEADPROCESS,REARPROCESS FROM BO_EU_PAL_FILE1 WHERE FILESTATE='1' AND PLMETHODID='process.epc'");
		
		//查询BDDEPT的数据
		List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'");
		//查询FDDEPT的数据
		List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'");
		
		
		Integer fileTotalNum=0;
		Integer prepostNum=0;
		Integer noprepostNum=0;
		
		// 获取格式化对象
        NumberFormat numberformat = NumberFormat.getInstance();
        // 设置精确到小数点后2位
        numberformat.setMaximumFractionDigits(2);
        
        String prepostRatio=null;
		String noprepostRatio=null;
        
		//统计BD
		if(null!=BDInfoMaps && !BDInfoMaps.isEmpty()){
			for(RowMap bdInfoMap:BDInfoMaps){
				
				// Counters are reset per department so each department's ratios use only its own
				// matched files; without the reset, totals would carry over from the previous
				// department.
				fileTotalNum=0;
				prepostNum=0;
				noprepostNum=0;
				
				String bdDeptID = bdInfoMap.getString("DEPTID");
				//根据BD部门获取该部门下的所有部门
				deptIDList = new ArrayList<String>();
				deptIDList = GetNodesUtil.getChildDept(bdDeptID,deptIDList);
				
				if(null!=deptIDList && !deptIDList.isEmpty()){
					// The FILEID set is new for each department, so one file can count toward
					// several departments while counting once within each.
					Set<String> countedFileIds = new HashSet<>();
					for(String deptID:deptIDList){
						for(RowMap fileRowMap : fileRowMaps){
							// The same contains match as in processCONND applies. A file whose
							// PUBDEPT holds several of this department's sub-IDs is counted once.
							if(fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))){
								fileTotalNum++;
								String LEADPROCESS=fileRowMap.getString("LEADPROCESS");
								String REARPROCESS=fileRowMap.getString("REARPROCESS");
								
								//前后置均有
								if(LEADPROCESS.equals("1") && REARPROCESS.equals("1")){
									prepostNum++;
								}
								//都无
								if(LEADPROCESS.equals("0") && REARPROCESS.equals("0")){
									noprepostNum++;
								}	
							}
						}
					}
				}
				// Example: a department with 20 matched files, 5 with both flags and 2 with
				// neither, gets 25 in BDY and 10 in BDN. A department with no matched files, or an
				// empty getChildDept list, gets 0 in both.
				if(fileTotalNum!=0){
					prepostRatio=numberformat.format((float) prepostNum / (float) fileTotalNum * 100);
					noprepostRatio=numberformat.format((float) noprepostNum / (float) fileTotalNum * 100);
				}else{
					prepostRatio="0";
					noprepostRatio="0";
				}
				
				// The prepost and noprepost entries for one department are separate maps with the
				// same deptID and deptName, placed at the same index of their two lists.
				ratioMap = new HashMap<String, Object>();
				ratioMap.put("deptID", bdDeptID);
				ratioMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
				ratioMap.put("ratio", prepostRatio);
				bdPrepostRatioMaps.add(ratioMap);
				
				ratioMap = new HashMap<String, Object>();
				ratioMap.put("deptID", bdDeptID);
				ratioMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
				ratioMap.put("ratio", noprepostRatio);
				bdNoprepostRatioMaps.add(ratioMap);
				
			}
		}
		//统计FD
		if(null!=FDInfoMaps && !FDInfoMaps.isEmpty()){
			for(RowMap fdInfoMap:FDInfoMaps){
				// FD departments repeat the BD counting with fresh counters and a fresh FILEID
				// set, and write to the FD lists.
				fileTotalNum=0;
				prepostNum=0;
				noprepostNum=0;
				
				String fdDeptID = fdInfoMap.getString("DEPTID");
				//根据FD部门获取该部门下的所有部门
				deptIDList = new ArrayList<String>();
				deptIDList = GetNodesUtil.getChildDept(fdDeptID,deptIDList);
				if(null!=deptIDList && !deptIDList.isEmpty()){
					Set<String> countedFileIds = new HashSet<>();
					for(String deptID:deptIDList){
						for(RowMap fileRowMap : fileRowMaps){
							if(fileRowMap.getString("PUBDEPT").contains(deptID) && countedFileIds.add(fileRowMap.getString("FILEID"))){
								fileTotalNum++;
								String LEADPROCESS=fileRowMap.getString("LEADPROCESS");
								String REARPROCESS=fileRowMap.getString("REARPROCESS");
								
								//前后置均有
								if(LEADPROCESS.equals("1") && REARPROCESS.equals("1")){
									prepostNum++;
								}
								//都无
								if(LEADPROCESS.equals("0") && REARPROCESS.equals("0")){
									noprepostNum++;
								}
							}
						}
					}
				}
				if(fileTotalNum!=0){
					prepostRatio=numberformat.format((float) prepostNum / (float) fileTotalNum * 100);
					noprepostRatio=numberformat.format((float) noprepostNum / (float) fileTotalNum * 100);
				}else{
					prepostRatio="0";
					noprepostRatio="0";
				}
				
				ratioMap = new HashMap<String, Object>();
				ratioMap.put("deptID", fdDeptID);
				ratioMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
				ratioMap.put("ratio", prepostRatio);
				fdPrepostRatioMaps.add(ratioMap);
				
				ratioMap = new HashMap<String, Object>();
				ratioMap.put("deptID", fdDeptID);
				ratioMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
				ratioMap.put("ratio", noprepostRatio);
				fdNoprepostRatioMaps.add(ratioMap);
			}
		}
	
		ro.put("BDY", bdPrepostRatioMaps);
		ro.put("BDN", bdNoprepostRatioMaps);
		ro.put("FDY", fdPrepostRatioMaps);
		ro.put("FDN", fdNoprepostRatioMaps);
		
		return ro.toString();
	}
	
	
	/**
	 *流程方法意见总数&意见数排名-按数量降序
	 */
	public String processComment(UserContext uc, RequestParams params) {
		// Returns comment counts from GROUPCOUNT rows with GROUPIDMAIN reply, split into a
		// per-frame list and a per-department list, each ordered by numeric count, highest first.
		ResponseObject ro = ResponseObject.newOkResponse();

		ArrayList<Map> commentMapsOfField = new ArrayList<Map>();
		ArrayList<Map> commentMapsOfDept = new ArrayList<Map>();
		
		HashMap<String, Object> commentMap = new HashMap<String, Object>();
		
		// The inner query sorts by numeric COUNTOFGROUP and the outer ROWNUM<=5 keeps the first
		// five sorted rows; ROWNUM inside the same query as the ORDER BY would be assigned before
		// sorting. The LEFT JOIN keeps counts whose frame ID has no BO_EU_PAL_FRAME row, with a
		// null FRAMENAME.
		List<RowMap> fieldMaps = DBSql.getMaps("SELECT GROUPIDEXT2,FRAMENAME,COUNTOFGROUP FROM (SELECT FG.GROUPIDEXT2,PF.FRAMENAME,FG.COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT FG LEFT JOIN BO_EU_PAL_FRAME PF ON FG.GROUPIDEXT2=PF.FRAMEID WHERE GROUPIDMAIN='reply' AND GROUPIDEXT1='frame' ORDER BY TO_NUMBER(FG.COUNTOFGROUP) DESC) TEMP WHERE ROWNUM<=5");
		
		// The department list has no row limit, and its names are ABBREVIATION values, null where
		// the department ID has no abbreviation row.
		List<RowMap> deptMaps = DBSql.getMaps("SELECT FG.GROUPIDEXT2,DA.ABBREVIATION,FG.COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT FG LEFT JOIN BO_EU_DEPT_ABBREVIATION DA ON FG.GROUPIDEXT2=DA.DEPTID WHERE GROUPIDMAIN='reply' AND GROUPIDEXT1='dept' ORDER BY TO_NUMBER(FG.COUNTOFGROUP) DESC");
		
		if(null!=fieldMaps && !fieldMaps.isEmpty()){
				
			for(RowMap fieldMap:fieldMaps){
				String fieldID=fieldMap.getString("GROUPIDEXT2");
				String fieldName=fieldMap.getString("FRAMENAME");
				Integer commentCount=fieldMap.getInt("COUNTOFGROUP");
				
				commentMap = new HashMap<String, Object>();
				commentMap.put("fieldID", fieldID);
				commentMap.put("fieldName", fieldName);
				commentMap.put("commentCount", commentCount);
				commentMapsOfField.add(commentMap);
			}
		}
		
		if(null!=deptMaps && !deptMaps.isEmpty()){
			
			for(RowMap deptMap:deptMaps){
				
				String deptID=deptMap.getString("GROUPIDEXT2");
				String deptName=deptMap.getString("ABBREVIATION");
				Integer commentCount=deptMap.getInt("COUNTOFGROUP");
				
				commentMap = new HashMap<String, Object>();
				commentMap.put("deptID", deptID);
				commentMap.put("deptName", deptName);
				commentMap.put("commentCount", commentCount);
				commentMapsOfDept.add(commentMap);
			}
		}		
		
		ro.put("commentOfField", commentMapsOfField);
		ro.put("commentOfDept", commentMapsOfDept);
		
		return ro.toString();
	}

	
	
	/**
	 * 第3个表tab过滤条件
	 */
	public String queryTerms3(UserContext uc, RequestParams params) {
		// Builds the choices for the maturity tab: one entry per distinct FIELDTARGET in
		// BO_EU_MATURITY_FIELD, ordered by its frame's FRAMEORDERINDEX, and one per distinct
		// ASSESSCYCLE. Six fixed keys get a hard-coded label; any other key uses the joined frame
		// name, which is null when FIELDTARGET matches no FRAMEID.
		ResponseObject ro = ResponseObject.newOkResponse();
		ArrayList<Map> paramFieldMaps= new ArrayList<Map>();
		ArrayList<Map> paramCycleMaps= new ArrayList<Map>();
		
		HashMap<String, Object> paramFieldMap = new HashMap<String, Object>();
		HashMap<String, Object> paramCycleMap = new HashMap<String, Object>();
		
		// DISTINCT applies to all three selected columns together, so each key appears once as
		// long as its join yields one name and one order index.
		List<RowMap> fieldMaps = DBSql.getMaps("SELECT DISTINCT MF.FIELDTARGET AS FIELDTARGETKEY,BF.FRAMENAME AS FIELDTARGETVAL,BF.FRAMEORDERINDEX FROM BO_EU_MATURITY_FIELD MF LEFT JOIN BO_EU_PAL_FRAME BF ON MF.FIELDTARGET=BF.FRAMEID ORDER BY TO_NUMBER(BF.FRAMEORDERINDEX) ASC");
		
		for(RowMap fieldMap:fieldMaps){
			paramFieldMap = new HashMap<String, Object>();
			String FIELDTARGETKEY=fieldMap.getString("FIELDTARGETKEY");
			String FIELDTARGETVAL=fieldMap.getString("FIELDTARGETVAL");
			
			if(FIELDTARGETKEY.equals("MATURITYTOTAL")){
				paramFieldMap.put("termsKey", FIELDTARGETKEY);
				paramFieldMap.put("termsVal", "公司级");
			}else if(FIELDTARGETKEY.equals("NL")){
				paramFieldMap.put("termsKey", FIELDTARGETKEY);
				paramFieldMap.put("termsVal", "奶酪");
			}else if(FIELDTARGETKEY.equals("LY")){
				paramFieldMap.put("termsKey", FIELDTARGETKEY);
				paramFieldMap.put("termsVal", "冷饮");
			}else if(FIELDTARGETKEY.equals("SN")){
				paramFieldMap.put("termsKey", FIELDTARGETKEY);
				paramFieldMap.put("termsVal", "酸奶");
			}else if(FIELDTARGETKEY.equals("NF")){
				paramFieldMap.put("termsKey", FIELDTARGETKEY);
				paramFieldMap.put("termsVal", "奶粉");
			}else if(FIELDTARGETKEY.equals("GY")){
				paramFieldMap.put("termsKey", FIELDTARGETKEY);
				paramFieldMap.put("termsVal", "国际业务");
			}else{
				paramFieldMap.put("termsKey", FIELDTARGETKEY);
				paramFieldMap.put("termsVal", FIELDTARGETVAL);
			}
			paramFieldMaps.add(paramFieldMap);
		}
		
		List<RowMap> cycleMaps = DBSql.getMaps("SELECT DISTINCT ASSESSCYCLE FROM BO_EU_MATURITY_FIELD");
		// Cycle values serve as both key and label; this query has no ORDER BY, so their order is
		// whatever the database returns.
		for(RowMap cycleMap:cycleMaps){
			paramCycleMap = new HashMap<String, Object>();
			paramCycleMap.put("termsKey", cycleMap.get("ASSESSCYCLE"));
			paramCycleMap.put("termsVal", cycleMap.get("ASSESSCYCLE"));
			paramCycleMaps.add(paramCycleMap);
		}
		
		ro.put("paramFieldMaps", paramFieldMaps);
		ro.put("paramCycleMaps", paramCycleMaps);
		
		return ro.toString();
	}
	
	/**
	 *流程成熟度评估明细
	 */
	public String processMaturity(UserContext uc, RequestParams params) {
		// Returns one maturity assessment: the record from BO_EU_MATURITY_FIELD as MFDataMap and
		// its score rows from BO_EU_MATURITY_DETAIL, joined to BO_EU_MATURITY_TARGET, as
		// MDDataMaps. With neither field nor cycle it shows the MATURITYTOTAL record; a field
		// requires a cycle; a cycle without a field yields an error response.
		ResponseObject ro = ResponseObject.newOkResponse();
		
		//筛选项
		String field = params.get("field");
		String cycle = params.get("cycle");
		
		//保留两位小数
		NumberFormat numberformat = NumberFormat.getInstance();
        numberformat.setMaximumFractionDigits(2);
		
		ArrayList<Map> MDDataMaps = new ArrayList<Map>();
		
		HashMap<String, Object> MFDataMap = new HashMap<String, Object>();
		HashMap<String, Object> MDDataMap = new HashMap<String, Object>();
		
		//筛选项为空则查询公司级数据
		if((field == null || field.equals("")) && (cycle == null || cycle.equals(""))){
			// This query has no cycle condition and getMap yields one RowMap, so when
			// MATURITYTOTAL records exist for several cycles, the one shown depends on the row
			// order the database returns.
			RowMap defaultMFMap = DBSql.getMap("SELECT MF.BINDID,MF.FIELDTARGET AS FIELDTARGETKEY,BF.FRAMENAME AS FIELDTARGETVAL,MF.MRLEVELSCORE,MF.ASSESSSCORE,MF.ASSESSDATE,MF.ASSESSMEMBER FROM BO_EU_MATURITY_FIELD MF LEFT JOIN BO_EU_PAL_FRAME BF ON MF.FIELDTARGET=BF.FRAMEID WHERE MF.FIELDTARGET='MATURITYTOTAL'");
			
			if(null!=defaultMFMap && !defaultMFMap.isEmpty()){
				
				String BINDID=defaultMFMap.getString("BINDID");
				//根据绑定ID查询评分明细
				List<RowMap> defaultMDMaps = DBSql.getMaps("SELECT MT.TARGETKEY,MT.TARGETVAL,MD.REFERENCEELE,MD.TARGETSCORE,MD.SCOREEVI FROM BO_EU_MATURITY_DETAIL MD LEFT JOIN BO_EU_MATURITY_TARGET MT ON MD.TARGETVAL=MT.TARGETKEY WHERE MD.BINDID='"+BINDID+"' ORDER BY TARGETKEY ASC");
				// The record data is sent only when it has at least one detail row; a record
				// without details gets an info message and no data keys.
				if(null!=defaultMDMaps && !defaultMDMaps.isEmpty()){
					
					
					String FIELDTARGETKEY=defaultMFMap.getString("FIELDTARGETKEY");
					String FIELDTARGETVAL=defaultMFMap.getString("FIELDTARGETVAL");
					String MRLEVELSCORE=defaultMFMap.getString("MRLEVELSCORE");
					String ASSESSSCOREORIGIN=defaultMFMap.getString("ASSESSSCORE");
					String ASSESSDATE=defaultMFMap.getString("ASSESSDATE");
					StringBuilder ASSESSMEMBER=new StringBuilder();
					String AMUidOrigin=defaultMFMap.getString("ASSESSMEMBER");
					
					// ASSESSMEMBER holds comma-separated user IDs, each resolved to a user name
					// through the ORG API, and IDs with no user are dropped. Each name is appended
					// with a leading comma, so two IDs whose users are named A and B give ,A,B, a
					// string that starts with a comma.
					if(null!=AMUidOrigin && !AMUidOrigin.equals("")){
						String[] AMUids=AMUidOrigin.split(",");
						ArrayList<String> AMNames=new ArrayList<String>();
						for(String amUid:AMUids){
							UserModel AMUser=SDK.getORGAPI().getUser(amUid);
							if(null!=AMUser){
								String AMName=AMUser.getUserName();
								AMNames.add(AMName);
							}
						}
						for(String amName:AMNames){
							ASSESSMEMBER.append(","+amName);
						}
					}
					
					String ASSESSSCORE="";
					 
					// Scores are parsed as float and reformatted to at most two decimals, so 3.456
					// becomes 3.46; text that is not a number makes Float.parseFloat throw
					// NumberFormatException, which this method does not catch.
					if(null!=ASSESSSCOREORIGIN && !ASSESSSCOREORIGIN.equals("")){
						ASSESSSCORE=numberformat.format(Float.parseFloat(ASSESSSCOREORIGIN));
					}
				
					MFDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
					MFDataMap.put("FIELDTARGETVAL", FIELDTARGETVAL);
					MFDataMap.put("MRLEVELSCORE", MRLEVELSCORE);
					MFDataMap.put("ASSESSSCORE", ASSESSSCORE);
					MFDataMap.put("ASSESSDATE", ASSESSDATE);
					MFDataMap.put("ASSESSMEMBER", ASSESSMEMBER);
					
					// Detail rows arrive ordered by TARGETKEY; because of the LEFT JOIN, TARGETKEY
					// and TARGETVAL are null when a detail's TARGETVAL has no target row.
					for(RowMap defaultMDMap:defaultMDMaps){
						
						String TARGETKEY=defaultMDMap.getString("TARGETKEY");
						String TARGETVAL=defaultMDMap.getString("TARGETVAL");
						String REFERENCEELEORIGIN=defaultMDMap.getString("REFERENCEELE");
						String TARGETSCOREORIGIN=defaultMDMap.getString("TARGETSCORE");
						String SCOREEVIORIGIN=defaultMDMap.getString("SCOREEVI");
						
						String REFERENCEELE="";
						String TARGETSCORE="";
						String SCOREEVI="";
						
						// Stored text marks line breaks with __eol__. Reference and evidence text
						// turn each marker into a newline, while the score has the markers removed
						// so the remaining digits can be parsed, e.g. 4.5__eol__ becomes 4.5. Null
						// or empty values are sent as empty strings.
						if(null!=REFERENCEELEORIGIN && !REFERENCEELEORIGIN.equals("")){
							REFERENCEELE=REFERENCEELEORIGIN.replaceAll("__eol__", "\n");
						}
						if(null!=TARGETSCOREORIGIN && !TARGETSCOREORIGIN.equals("")){
							TARGETSCORE= TARGETSCOREORIGIN.replaceAll("__eol__", "");
							TARGETSCORE=numberformat.format(Float.parseFloat(TARGETSCORE));
						}
						if(null!=SCOREEVIORIGIN && !SCOREEVIORIGIN.equals("")){
							SCOREEVI=SCOREEVIORIGIN.replaceAll("__eol__", "\n");
						}
						
						MDDataMap = new HashMap<String, Object>();
						MDDataMap.put("TARGETKEY", TARGETKEY);
						MDDataMap.put("TARGETVAL", TARGETVAL);
						MDDataMap.put("REFERENCEELE", REFERENCEELE);
						MDDataMap.put("TARGETSCORE", TARGETSCORE);
						MDDataMap.put("SCOREEVI", SCOREEVI);
						MDDataMaps.add(MDDataMap);
					}
					
					ro.put("MFDataMap", MFDataMap);
					ro.put("MDDataMaps", MDDataMaps);
				}else{
					ro.info("暂无评分明细");
				}
			}else{
				ro.info("暂无评估记录");
			}
		}else if(field != null && !field.equals("")){
			// A field without a cycle is rejected before any query, because the lookup below needs
			// both.
			if(cycle == null || cycle.equals("")){
				ro.err("请指定【评估周期】");
			}else{
				// Field and cycle are bound parameters and the record must match both; getMap
				// yields one row or none.
				RowMap MFMap = DBSql.getMap("SELECT MF.BINDID,MF.FIELDTARGET AS FIELDTARGETKEY,BF.FRAMENAME AS FIELDTARGETVAL,MF.MRLEVELSCORE,MF.ASSESSSCORE,MF.ASSESSDATE,MF.ASSESSMEMBER FROM BO_EU_MATURITY_FIELD MF LEFT JOIN BO_EU_PAL_FRAME BF ON MF.FIELDTARGET=BF.FRAMEID WHERE MF.FIELDTARGET=? AND MF.ASSESSCYCLE=?", field, cycle);
				if(null!=MFMap && !MFMap.isEmpty()){
				
					String BINDID=MFMap.getString("BINDID");
					//根据绑定ID查询评分明细
					List<RowMap> MDMaps = DBSql.getMaps("SELECT MT.TARGETKEY,MT.TARGETVAL,MD.REFERENCEELE,MD.TARGETSCORE,MD.SCOREEVI FROM BO_EU_MATURITY_DETAIL MD LEFT JOIN BO_EU_MATURITY_TARGET MT ON MD.TARGETVAL=MT.TARGETKEY WHERE MD.BINDID='"+BINDID+"' ORDER BY TARGETKEY ASC");
					// From here the processing repeats the MATURITYTOTAL branch, so changes to
					// output keys or formatting must be made in both places.
					if(null!=MDMaps && !MDMaps.isEmpty()){
						
						
						String FIELDTARGETKEY=MFMap.getString("FIELDTARGETKEY");
						String FIELDTARGETVAL=MFMap.getString("FIELDTARGETVAL");
						String MRLEVELSCORE=MFMap.getString("MRLEVELSCORE");
						String ASSESSSCOREORIGIN=MFMap.getString("ASSESSSCORE");
						String ASSESSDATE=MFMap.getString("ASSESSDATE");
						StringBuilder ASSESSMEMBER=new StringBuilder();
						String AMUidOrigin=MFMap.getString("ASSESSMEMBER");
						
						if(null!=AMUidOrigin && !AMUidOrigin.equals("")){
							String[] AMUids=AMUidOrigin.split(",");
							ArrayList<String> AMNames=new ArrayList<String>();
							for(String amUid:AMUids){
								UserModel AMUser=SDK.getORGAPI().getUser(amUid);
								if(null!=AMUser){
									String AMName=AMUser.getUserName();
									AMNames.add(AMName);
								}
							}
							for(String amName:AMNames){
								ASSESSMEMBER.append(","+amName);
							}
						}
						
						String ASSESSSCORE="";
						 
						if(null!=ASSESSSCOREORIGIN && !ASSESSSCOREORIGIN.equals("")){
							ASSESSSCORE=numberformat.format(Float.parseFloat(ASSESSSCOREORIGIN));
						}
					
						MFDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						MFDataMap.put("FIELDTARGETVAL", FIELDTARGETVAL);
						MFDataMap.put("MRLEVELSCORE", MRLEVELSCORE);
						MFDataMap.put("ASSESSSCORE", ASSESSSCORE);
						MFDataMap.put("ASSESSDATE", ASSESSDATE);
						MFDataMap.put("ASSESSMEMBER", ASSESSMEMBER);
						
						for(RowMap MDMap:MDMaps){
							
							String TARGETKEY=MDMap.getString("TARGETKEY");
							String TARGETVAL=MDMap.getString("TARGETVAL");
							String REFERENCEELEORIGIN=MDMap.getString("REFERENCEELE");
							String TARGETSCOREORIGIN=MDMap.getString("TARGETSCORE");
							String SCOREEVIORIGIN=MDMap.getString("SCOREEVI");
							
							String REFERENCEELE="";
							String TARGETSCORE="";
							String SCOREEVI="";
							
							if(null!=REFERENCEELEORIGIN && !REFERENCEELEORIGIN.equals("")){
								REFERENCEELE=REFERENCEELEORIGIN.replaceAll("__eol__", "\n");
							}
							if(null!=TARGETSCOREORIGIN && !TARGETSCOREORIGIN.equals("")){
								TARGETSCORE= TARGETSCOREORIGIN.replaceAll("__eol__", "");
								TARGETSCORE=numberformat.format(Float.parseFloat(TARGETSCORE));
							}
							if(null!=SCOREEVIORIGIN && !SCOREEVIORIGIN.equals("")){
								SCOREEVI=SCOREEVIORIGIN.replaceAll("__eol__", "\n");
							}
							
							MDDataMap = new HashMap<String, Object>();
							MDDataMap.put("TARGETKEY", TARGETKEY);
							MDDataMap.put("TARGETVAL", TARGETVAL);
							MDDataMap.put("REFERENCEELE", REFERENCEELE);
							MDDataMap.put("TARGETSCORE", TARGETSCORE);
							MDDataMap.put("SCOREEVI", SCOREEVI);
							MDDataMaps.add(MDDataMap);
						}
						
						ro.put("MFDataMap", MFDataMap);
						ro.put("MDDataMaps", MDDataMaps);
					}else{
						ro.info("暂无评分明细");
					}
				}else{
					ro.info("暂无评估记录");
				}
			}
		}else{
			// Reached only when a cycle is given but field is empty.
			ro.err("请指定【所属领域】");
		}
		
		return ro.toString();
	}
	
	
		
	/**
	 * 第四个表tab过滤条件
	 */
	public String queryTerms4(UserContext uc, RequestParams params) {
		// Lists the maturity target options from BO_EU_MATURITY_TARGET in the table's row order,
		// since the query has no ORDER BY.
		ResponseObject ro = ResponseObject.newOkResponse();
		ArrayList<Map> paramELDSMaps= new ArrayList<Map>();
		
		HashMap<String, Object> paramELDSMap = new HashMap<String, Object>();
		
		List<RowMap> ELDSMaps = DBSql.getMaps("SELECT TARGETKEY,TARGETVAL FROM BO_EU_MATURITY_TARGET");
		
		
		// The total option comes first; maturityField treats total like an empty key and returns
		// overall scores instead of one target's scores.
		paramELDSMap = new HashMap<String, Object>();
		paramELDSMap.put("termsKey", "total");
		paramELDSMap.put("termsVal", "全部");
		paramELDSMaps.add(paramELDSMap);	
		for(RowMap ELDSMap:ELDSMaps){
			paramELDSMap = new HashMap<String, Object>();
			paramELDSMap.put("termsKey", ELDSMap.getString("TARGETKEY"));
			paramELDSMap.put("termsVal", ELDSMap.getString("TARGETVAL"));
			paramELDSMaps.add(paramELDSMap);
		}
		
		ro.put("paramELDSMaps", paramELDSMaps);
		
		return ro.toString();
	}
	
	/**
	 * 各领域的实际得分与目标值
	 */
	public String maturityField(UserContext uc, RequestParams params) {
		// Returns one entry per maturity field record of the fixed 2021 cycle, in frame order and
		// then by UPDATEDATE. With a target key other than total it reports that target's detail
		// score as TARGETSCORE; otherwise it reports each record's overall ASSESSSCORE, so the
		// score key in each entry depends on the request.
		ResponseObject ro = ResponseObject.newOkResponse();
		
		NumberFormat numberformat = NumberFormat.getInstance();
        // Scores here keep at most one decimal, unlike the two used elsewhere: 3.46 becomes 3.5,
        // and 85.25 becomes 85.2 because NumberFormat rounds half to even by default.
        numberformat.setMaximumFractionDigits(1);
		
		HashMap<String, Object> fieldDataMap = new HashMap<String, Object>();
		ArrayList<Map> fieldDataMaps = new ArrayList<Map>();
		
		//暂时默认评估周期为2021年
		Integer nowYear=2021;
		
		String ELDSKey = params.get("ELDSKey");
		if(null != ELDSKey && !ELDSKey.equals("") && !ELDSKey.equals("total")){
			// The cycle 2021 is concatenated into both queries, so records of any other
			// ASSESSCYCLE are never returned. The INNER JOIN to details keeps only records that
			// have a detail row for the chosen target, and ELDSKey is bound as a parameter.
			List<RowMap> targetMaturityMaps = DBSql.getMaps("SELECT MF.BINDID,MF.FIELDTARGET AS FIELDTARGETKEY,BF.FRAMENAME AS FIELDTARGETVAL,MF.ASSESSSCORE,MF.AIMVALUE,MT.TARGETKEY,MT.TARGETVAL,MD.TARGETSCORE,BF.FRAMEORDERINDEX FROM BO_EU_MATURITY_FIELD MF LEFT JOIN BO_EU_PAL_FRAME BF ON MF.FIELDTARGET=BF.FRAMEID INNER JOIN BO_EU_MATURITY_DETAIL MD ON MF.BINDID=MD.BINDID LEFT JOIN BO_EU_MATURITY_TARGET MT ON MD.TARGETVAL=MT.TARGETKEY WHERE MF.ASSESSCYCLE='"+nowYear+"' AND MD.TARGETVAL=? ORDER BY TO_NUMBER(BF.FRAMEORDERINDEX) ASC,MF.UPDATEDATE ASC", ELDSKey);
		
			if(null!=targetMaturityMaps && !targetMaturityMaps.isEmpty()){
				for(RowMap targetMaturityMap:targetMaturityMaps){
					fieldDataMap = new HashMap<String, Object>();
					
					String FIELDTARGETKEY=targetMaturityMap.getString("FIELDTARGETKEY");
					String FIELDTARGETVAL=targetMaturityMap.getString("FIELDTARGETVAL");
					String TARGETSCORE=targetMaturityMap.getString("TARGETSCORE");
					// TARGETSCORE gets the same __eol__ removal as in processMaturity before
					// parsing, while AIMVALUE is parsed as it is stored; null or empty values pass
					// through unformatted.
					if(null!=TARGETSCORE && !TARGETSCORE.equals("")){
						TARGETSCORE=TARGETSCORE.replaceAll("__eol__", "");
						TARGETSCORE=numberformat.format(Float.parseFloat(TARGETSCORE));
					}
					String AIMVALUE=targetMaturityMap.getString("AIMVALUE");
					if(null!=AIMVALUE && !AIMVALUE.equals("")){
						AIMVALUE=numberformat.format(Float.parseFloat(AIMVALUE));
					}
					
					
					// The six fixed keys get the same hard-coded labels as in queryTerms3; every
					// branch puts the same four keys, so only FIELDTARGETVAL differs between them.
					if(FIELDTARGETKEY.equals("MATURITYTOTAL")){
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", "公司级");
						fieldDataMap.put("TARGETSCORE", TARGETSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					}else if(FIELDTARGETKEY.equals("GY")){
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", "国际业务");
						fieldDataMap.put("TARGETSCORE", TARGETSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					}else if(FIELDTARGETKEY.equals("SN")){
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", "酸奶");
						fieldDataMap.put("TARGETSCORE", TARGETSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					}else if(FIELDTARGETKEY.equals("NL")){
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", "奶酪");
						fieldDataMap.put("TARGETSCORE", TARGETSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					}else if(FIELDTARGETKEY.equals("LY")){
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", "冷饮");
						fieldDataMap.put("TARGETSCORE", TARGETSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					}else if(FIELDTARGETKEY.equals("NF")){
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", "奶粉");
						fieldDataMap.put("TARGETSCORE", TARGETSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					}else{
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", FIELDTARGETVAL);
						fieldDataMap.put("TARGETSCORE", TARGETSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					}
					
					fieldDataMaps.add(fieldDataMap);
				}
				
				ro.put("fieldDataMaps", fieldDataMaps);
				
			}else{
				ro.info("暂无评估记录");
			}
		}else{
			// Without a target the query reads only field records, so each record yields one
			// entry, whereas the target query yields one entry per matching detail row.
			List<RowMap> defaultMaturityMaps = DBSql.getMaps("SELECT MF.BINDID,MF.FIELDTARGET AS FIELDTARGETKEY,BF.FRAMENAME AS FIELDTARGETVAL,MF.ASSESSSCORE,MF.AIMVALUE,BF.FRAMEORDERINDEX FROM BO_EU_MATURITY_FIELD MF LEFT JOIN BO_EU_PAL_FRAME BF ON MF.FIELDTARGET=BF.FRAMEID WHERE MF.ASSESSCYCLE='"+nowYear+"' ORDER BY TO_NUMBER(BF.FRAMEORDERINDEX) ASC,MF.UPDATEDATE ASC");
		
			if(null!=defaultMaturityMaps && !defaultMaturityMaps.isEmpty()){
				for(RowMap defaultMaturityMap:defaultMaturityMaps){
					fieldDataMap = new HashMap<String, Object>();
					
					String FIELDTARGETKEY=defaultMaturityMap.getString("FIELDTARGETKEY");
					String FIELDTARGETVAL=defaultMaturityMap.getString("FIELDTARGETVAL");
					String ASSESSSCORE=defaultMaturityMap.getString("ASSESSSCORE");
					if(null!=ASSESSSCORE && !ASSESSSCORE.equals("")){
						ASSESSSCORE=numberformat.format(Float.parseFloat(ASSESSSCORE));
					}
					String AIMVALUE=defaultMaturityMap.getString("AIMVALUE");
					if(null!=AIMVALUE && !AIMVALUE.equals("")){
						AIMVALUE=numberformat.format(Float.parseFloat(AIMVALUE));
					}
					
					
					if(FIELDTARGETKEY.equals("MATURITYTOTAL")){
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", "公司级");
						fieldDataMap.put("ASSESSSCORE", ASSESSSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					}else if(FIELDTARGETKEY.equals("GY")){
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", "国际业务");
						fieldDataMap.put("ASSESSSCORE", ASSESSSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					}else if(FIELDTARGETKEY.equals("SN")){
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", "酸奶");
						fieldDataMap.put("ASSESSSCORE", ASSESSSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					}else if(FIELDTARGETKEY.equals("NL")){
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", "奶酪");
						fieldDataMap.put("ASSESSSCORE", ASSESSSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					}else if(FIELDTARGETKEY.equals("LY")){
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", "冷饮");
						fieldDataMap.put("ASSESSSCORE", ASSESSSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					}else if(FIELDTARGETKEY.equals("NF")){
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", "奶粉");
						fieldDataMap.put("ASSESSSCORE", ASSESSSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					}else{
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", FIELDTARGETVAL);
						fieldDataMap.put("ASSESSSCORE", ASSESSSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					}
					
					fieldDataMaps.add(fieldDataMap);
				}
				
				ro.put("fieldDataMaps", fieldDataMaps);
				
			}else{
				ro.info("暂无评估记录");
			}
		}
		
		return ro.toString();
	}
	
	
	/* 查询 IT及系统-信息系统
	 */
	public String sysDistribution(UserContext uc, RequestParams params) {
		// Counts BO_EU_PAL_FILENODE5 rows per non-null ITSYSVAL with GROUP BY and returns name and
		// count pairs; no file table is joined, so nodes are counted regardless of file state or
		// method.
		ResponseObject ro = ResponseObject.newOkResponse();
		HashMap<String, Object> sysDistributionmap = new HashMap<String, Object>();
		ArrayList<Map> sysDistributionmaps= new ArrayList<Map>();
		// 按信息系统统计节点数
		List<RowMap> systemMaps = DBSql.getMaps("SELECT ITSYSVAL,COUNT(*)SYSNUM FROM BO_EU_PAL_FILENODE5 WHERE ITSYSVAL IS NOT NULL GROUP BY ITSYSVAL");
		for(RowMap systemMap:systemMaps){
			sysDistributionmap = new HashMap<String, Object>();
			sysDistributionmap.put("systemName", systemMap.getString("ITSYSVAL"));
			sysDistributionmap.put("systemCount", systemMap.getInt("SYSNUM"));
			sysDistributionmaps.add(sysDistributionmap);
		}
		ro.put("sysDistribution", sysDistributionmaps);
		return ro.toString();
	}
	
	
	/* 查询 节点分析筛选条件
	 */
	public String nodeAnalysisTerms(UserContext uc, RequestParams params) {
		// Reads every BO_EU_FILE_OPERATIONNODE record whose TYPE is the filter-options label,
		// parses its NODEDATA as a JSON array of objects, and puts each resulting list into the
		// response under the record's NAME. The parsed lists and the load time are also printed to
		// standard output.
		long start = System.currentTimeMillis();
		ResponseObject ro = ResponseObject.newOkResponse();
		
		/**
		 * 1、查询 筛选框的数据
		 */
		List<BO> list = SDK.getBOAPI().query("BO_EU_FILE_OPERATIONNODE").addQuery("TYPE = ", "节点分析筛选条件").list();
		
		for (BO bo : list) {
			String data = bo.getString("NODEDATA");
			ArrayList<Map> arr = new ArrayList<Map>();
			JSONArray jsonArry = JSONArray.fromObject(data);
			// Each array element becomes a HashMap of its keys to getString values, so numbers and
			// nested values reach the client as text; an element {id: 1} becomes id mapped to the
			// string 1.
			for(int i =0;i<jsonArry.size();i++){
				HashMap<String,String> map = new HashMap<String,String>();
				JSONObject fromObject = JSONObject.fromObject(jsonArry.get(i));
				Iterator keys = fromObject.keys();
				while(keys.hasNext()){
					String key = (String) keys.next();
					map.put(key, fromObject.getString(key));
				}
				arr.add(map);
			}
			System.out.println("================>"+arr);
			String name = bo.getString("NAME");
			ro.put(name, arr);
		}
		long end = System.currentTimeMillis();
		// The elapsed milliseconds are divided by 1000 in long arithmetic, so whole seconds are
		// printed and 1800 ms prints 1.
		System.out.println("======加载筛选框用时=====>"+(end-start)/1000);
		
		return ro.toString();
	}
	
	
	/* 查询 节点分析
	 */
	public String nodeAnalysis(UserContext uc, RequestParams params) {
		
		// Returns node counts and shares for process.epc and process.flowchart files with
		// FILESTATE 1, filtered by department unit and frame field. With neither filter it returns
		// stored values from BO_EU_FILE_OPERATIONNODE records of one TYPE; otherwise it counts the
		// filtered node rows live.
		ResponseObject ro = ResponseObject.newOkResponse();
		
		String unit = params.get("unit");
		String field = params.get("field");
		ArrayList<String> deptIDList=new ArrayList<String>();
		ArrayList<Map> fieldList=new ArrayList<Map>();
		
		 // 获取格式化对象
        NumberFormat numberformat = NumberFormat.getInstance();
        // 设置精确到小数点后2位
        numberformat.setMaximumFractionDigits(2);
		
		//查询所有流程节点数据
		List<RowMap> nodeRowMaps = DBSql.getMaps("SELECT BN.NODEID,BN.NODETYPE,BF.FILEID,BF.PLPARENTID,BF.PUBDEPT FROM BO_EU_PAL_FILENODE5 BN LEFT JOIN BO_EU_PAL_FILE1 BF ON BN.PLID=BF.FILEID WHERE BF.FILESTATE='1' AND BF.PLMETHODID in ('process.epc','process.flowchart')");
		// The WHERE conditions on BF columns drop node rows whose PLID has no matching file, so
		// the LEFT JOIN acts as an inner join here.
		ArrayList<RowMap> nodeHandleMaps = new ArrayList<RowMap>();

		//根据筛选项再次筛选-处理处理流程数据
		// 部门和领域都为空
		if(!UtilString.isNotEmpty(unit)&&!UtilString.isNotEmpty(field)){
			/**
			 * 2.根据节点信息表中的数据，查询默认展示的内容
			 */
			List<BO> list = SDK.getBOAPI().query("BO_EU_FILE_OPERATIONNODE").addQuery("TYPE = ", "流程节点总数").list();
			// Three names are parsed to integers so those counts go out as numbers, and every
			// other stored value stays a string; a non-numeric count text makes Integer.parseInt
			// throw NumberFormatException.
			for (BO bo : list) {
				String data = bo.getString("NODEDATA");
				String name = bo.getString("NAME");
				if("operationNodeNum".equals(name) || "approvalNodeNum".equals(name) || "nodeTotalNum".equals(name)){
					ro.put(name, Integer.parseInt(data));
				}else{
					ro.put(name, data);
				}
			}
			
			
		}else{  // 筛选框有数据
			//部门unit不为空，即unit不是”“或null
			if(null != unit && !unit.equals("")){
				// 前端筛选项all
				if("all".equals(unit)){
					// The value all keeps every node at this step, so a request with unit all and
					// a field narrows only by field.
					for(RowMap fileRowMap : nodeRowMaps){
						nodeHandleMaps.add(fileRowMap);
					}
				}else{
					nodeHandleMaps = new ArrayList<RowMap>();
					deptIDList = new ArrayList<String>();
					//根据前端部门获取该部门下的所有部门
					deptIDList = GetNodesUtil.getChildDept(unit,deptIDList);
					// Nodes are matched to a department when their file's PUBDEPT contains any ID
					// from the getChildDept list, a substring test on the file's department text.
					for(String deptID:deptIDList){
						for(RowMap fileMap : nodeRowMaps){
							// A node matching several department IDs is added only once, so it
							// counts once toward the totals below.
							if(fileMap.getString("PUBDEPT").contains(deptID) && !nodeHandleMaps.contains(fileMap)){
								nodeHandleMaps.add(fileMap);
							}
						}
					}
				}
				nodeRowMaps=nodeHandleMaps;
			}
			//领域field不为空，即field不是”“或null
			if(null != field && !field.equals("")){
				// 前端筛选项all
				if("all".equals(field)){
					nodeHandleMaps = new ArrayList<RowMap>();
					for(RowMap fileRowMap : nodeRowMaps){
						nodeHandleMaps.add(fileRowMap);
					}
				}else{
					nodeHandleMaps = new ArrayList<RowMap>();
					fieldList = new ArrayList<Map>();
					//获取该领域
					fieldList = GetNodesUtil.getChildFrame(field, "", fieldList);
					// The field step keeps nodes whose file PLPARENTID equals the FRAMEID of any
					// map getChildFrame returns, the same rule as in processCONND.
					for(Map fieldMap : fieldList){
						String fieldID=String.valueOf(fieldMap.get("FRAMEID"));
						for(RowMap fileMap : nodeRowMaps){
							if(fileMap.getString("PLPARENTID").equals(fieldID)){
								nodeHandleMaps.add(fileMap);
							}
						}
					}
				}
				nodeRowMaps=nodeHandleMaps;
			}
			//节点总数 审批节点数 操作节点数 线上审批节点数量 IT系统操作节点数量
			Integer nodeTotalNum=0;  
			Integer approvalNodeNum=0;
			Integer operationNodeNum=0;
			Integer onlineNodeNum=0;
			Integer itsysNodeNum=0;
			// 占比
			String approvalRrationate="0";
			String operationRate="0";
			String onlineRate="0";
			String itsysRate="0";
			if(null!=nodeRowMaps && !nodeRowMaps.isEmpty()){
				//流程节点总数
				nodeTotalNum=nodeRowMaps.size();
				approvalNodeNum=0;
				operationNodeNum=0;
				onlineNodeNum=0;
				itsysNodeNum=0;
				// Approval nodes are method_approval_node and method_service_node, operation nodes
				// are method_approval_node3 and method_service_node4, and the online and IT counts
				// are subsets of those two groups; a node of any other type counts only in
				// nodeTotalNum.
				for(RowMap nodeRowMap:nodeRowMaps){
					// 1.审批节点总数 method_approval_node\method_service_node
					// 2.操作节点总数 method_approval_node3\method_service_node4
					// 3.线上审批节点（method_approval_node）
					// 4.IT系统操作节点（method_approval_node3）
					if(nodeRowMap.getString("NODETYPE").equals("method_approval_node") ||nodeRowMap.getString("NODETYPE").equals("method_service_node")){
						approvalNodeNum++;
					}
					if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3") ||nodeRowMap.getString("NODETYPE").equals("method_service_node4")){
						operationNodeNum++;
					}
					if(nodeRowMap.getString("NODETYPE").equals("method_approval_node")){
						onlineNodeNum++;
					}
					if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3")){
						itsysNodeNum++;
					}
				}
				
				//占比
				approvalRrationate=numberformat.format((float) approvalNodeNum / (float) nodeTotalNum * 100);  // 审批节点总数/节点总数
				operationRate=numberformat.format((float) operationNodeNum / (float) nodeTotalNum * 100);	 // 操作节点总数/节点总数
				// The first two rates divide by all nodes and the last two by their parent group.
				// Example: 200 nodes with 50 approval nodes, 30 of them online, and 80 operation
				// nodes, 20 of them method_approval_node3, give approvalRrationate 25,
				// operationRate 40, onlineRate 60 and itsysRate 25; the guards send 0 when a
				// parent count is zero.
				onlineRate=approvalNodeNum!=0 ? numberformat.format((float) onlineNodeNum / (float) approvalNodeNum * 100) : "0";	 	 // 线上审批节点总数/审批节点总数	
				itsysRate=operationNodeNum!=0 ? numberformat.format((float) itsysNodeNum / (float) operationNodeNum * 100) : "0";		 // IT系统操作节点总数/操作节点总数	
				
				ro.put("nodeTotalNum", nodeTotalNum);
				ro.put("approvalNodeNum", approvalNodeNum);
				ro.put("approvalRrationate", approvalRrationate); 
				ro.put("onlineRate", onlineRate);
				ro.put("operationNodeNum", operationNodeNum);
				ro.put("operationRate", operationRate); 
				ro.put("itsysRate", itsysRate);
				
			}else{
				nodeTotalNum=0;  
				approvalNodeNum=0;
				operationNodeNum=0;
				onlineNodeNum=0;
				itsysNodeNum=0;
				// 占比
				approvalRrationate="0";
				operationRate="0";
				onlineRate="0";
				itsysRate="0";
				// An empty filtered set returns all seven keys with zero values, plus the ok
				// message.
				ro.ok("暂无节点");
				ro.put("nodeTotalNum", nodeTotalNum);
				ro.put("approvalNodeNum", approvalNodeNum);
				ro.put("approvalRrationate", approvalRrationate);
				ro.put("onlineRate", onlineRate);
				ro.put("operationNodeNum", operationNodeNum);
				ro.put("operationRate", operationRate);
				ro.put("itsysRate", itsysRate);
			}
		}
		
		return ro.toString();
	}
	
	
	
	
	/**
	 * 第5个表tab的树状列表
	 */
	public String deptNodeAttrTerms(UserContext uc, RequestParams params) {
		// Builds the same frame tree as the second half of queryTerms2, from every level-one frame
		// expanded by getChildFrame with hasRoot Y, and returns only that tree. The same integer
		// rule applies: every frame needs integer FRAMEORDERINDEX and FRAMELEVEL text or
		// Integer.valueOf throws.
		ResponseObject ro = ResponseObject.newOkResponse();
		
		//预定义存储其他层节点的Maps
		ArrayList<Map> frameList=new ArrayList<Map>();
		
		//所有L1
		ArrayList<Map> fieldMaps= new ArrayList<Map>();
		List<RowMap> L1Maps = DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMETYPE,FRAMEORDERINDEX FROM BO_EU_PAL_FRAME WHERE FRAMELEVEL=1 AND FRAMETYPE IS NOT NULL ");
		
		String hasRoot="Y";
		if(null!=L1Maps && !L1Maps.isEmpty()){
			for(RowMap l1Map:L1Maps){
				String L1ID=l1Map.getString("FRAMEID");
				
				frameList=new ArrayList<Map>();
				frameList=GetNodesUtil.getChildFrame(L1ID,hasRoot,frameList);	
				
				fieldMaps.addAll(frameList);
			}
		}
		ArrayList<Map> fieldNodes = new ArrayList<Map>();
		for(Map fieldMap :fieldMaps){
			HashMap<String, Object> fieldNode = new HashMap<String, Object>();
			fieldNode.put("ID", String.valueOf(fieldMap.get("FRAMEID")));
			fieldNode.put("PARENTID", String.valueOf(fieldMap.get("FRAMEPARENTID")));
			fieldNode.put("name", String.valueOf(fieldMap.get("FRAMENAME")));
			fieldNode.put("ORDERINDEX", Integer.valueOf(String.valueOf(fieldMap.get("FRAMEORDERINDEX"))));
			fieldNode.put("TLEVEL", Integer.valueOf(String.valueOf(fieldMap.get("FRAMELEVEL"))));
			fieldNodes.add(fieldNode);
		}
		List<Map> fieldTreeNodes = TreeUtil.buildTree("1", fieldNodes, "process", null, null,null);
		
		ro.put("fieldTreeNodes", fieldTreeNodes);
		
		
		
		return ro.toString();
	}
		
	/**
	 *第5个表tab-审批节点统计
	 */
	public String deptNodeAttrApproval(UserContext uc, RequestParams params) {
		// For the fifth tab, counts approval nodes per BD and per FD department of
		// BO_EU_DEPT_ABBREVIATION after narrowing nodes by field. With an empty field it instead
		// copies stored NODEDATA strings from BO_EU_FILE_OPERATIONNODE records of one TYPE, keyed
		// by NAME. The counted result is six lists, a count, a rate and an online-rate list for
		// each of BD and FD, with one entry per department in query order.
		ResponseObject ro = ResponseObject.newOkResponse();
		
		//筛选项
		String field = params.get("field");
		
		//根据选择领域得到的所有领域
		ArrayList<Map> fieldList = new ArrayList<Map>();
		//临时存储部门
		ArrayList<String> deptIDList=new ArrayList<String>();
		
		// 获取格式化对象
        NumberFormat numberformat = NumberFormat.getInstance();
        // 设置精确到小数点后2位
        numberformat.setMaximumFractionDigits(2);
		
		HashMap<String, Object> deptNodeCountMap = new HashMap<String, Object>();
		
		ArrayList<Map> BDApprovalNodeCountMaps = new ArrayList<Map>();
		ArrayList<Map> FDApprovalNodeCountMaps = new ArrayList<Map>();
		ArrayList<Map> BDApprovalNodeRateMaps = new ArrayList<Map>();
		ArrayList<Map> FDApprovalNodeRateMaps = new ArrayList<Map>();
		ArrayList<Map> BDApprovalOLNodeRateMaps = new ArrayList<Map>();
		ArrayList<Map> FDApprovalOLNodeRateMaps = new ArrayList<Map>();
		
		//查询所有节点
		List<RowMap> nodeRowMaps = DBSql.getMaps("SELECT BN.NODEID,BN.NODETYPE,BF.FILEID,BF.PLPARENTID,BF.PUBDEPT FROM BO_EU_PAL_FILENODE5 BN LEFT JOIN BO_EU_PAL_FILE1 BF ON BN.PLID=BF.FILEID WHERE BF.FILESTATE='1' AND BF.PLMETHODID in ('process.epc','process.flowchart')");
		ArrayList<RowMap> nodeHandleMaps = new ArrayList<RowMap>();
		
		//查询BDDEPT的数据
		List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'");
		//查询FDDEPT的数据
		List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'");
		
		//节点总数 审批节点数 线上审批节点数 审批节点占比 线上审批节点占比
		Integer nodeTotalNum=0;
		Integer approvalNodeNum=0;
		Integer approvalOLNodeNum=0;
		String approvalRate="0";
		String approvalOLRate="0";
		// 判断 筛选框 是否有数据.
		if(UtilString.isNotEmpty(field)){
			//领域field不为空，即field不是”“或null
			if(null != field && !field.equals("")){
				// 前端筛选项all
				if("all".equals(field)){
					// The value all keeps every node, so each department then counts across all
					// frames.
					for(RowMap nodeRowMap : nodeRowMaps){
						nodeHandleMaps.add(nodeRowMap);
					}
				}else{
					nodeHandleMaps = new ArrayList<RowMap>();
					fieldList = new ArrayList<Map>();
					//获取该领域
					fieldList = GetNodesUtil.getChildFrame(field, "", fieldList);
					// Nodes are kept when their file's PLPARENTID equals the FRAMEID of any map
					// getChildFrame returns for the chosen field with an empty hasRoot argument.
					for(Map fieldMap : fieldList){
						String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
						for(RowMap nodeRowMap : nodeRowMaps){
							if(nodeRowMap.getString("PLPARENTID").equals(fieldID)){
								nodeHandleMaps.add(nodeRowMap);
							}
						}
					}
				}
				nodeRowMaps = nodeHandleMaps; // 获取到该领域下面的所有流程节点
			}
		// 获取的到的领域下的节点，循环
			if(null != BDInfoMaps && !BDInfoMaps.isEmpty()){
				for(RowMap bdInfoMap:BDInfoMaps){
					
					// Counters are reset per department, and the two rate strings are reassigned
					// in every iteration, so no value carries over from the previous department.
					nodeTotalNum=0;
					approvalNodeNum=0;
					approvalOLNodeNum=0;
					
					//BD部门ID
					String bdDeptID = bdInfoMap.getString("DEPTID");
					//清空上次使用的deptIDList
					deptIDList = new ArrayList<String>();
					//1、根据当前部门获取该部门下的所有部门
					deptIDList = GetNodesUtil.getChildDept(bdDeptID,deptIDList);
					
					if(null!=deptIDList && !deptIDList.isEmpty()){
						Set<RowMap> countedNodes = new HashSet<>();
						for(String deptID:deptIDList){
						//2、根据部门和流程节点信息查询到节点信息
							for(RowMap nodeRowMap:nodeRowMaps){
								// Each department's counts include its sub-departments. A node
								// matching several of their IDs is counted once.
								if(nodeRowMap.getString("PUBDEPT").contains(deptID) && countedNodes.add(nodeRowMap)){
									// 包括审批和信息操作节点
									if(nodeRowMap.getString("NODETYPE").equals("method_approval_node") ||nodeRowMap.getString("NODETYPE").equals("method_service_node")){
										approvalNodeNum++;
									}
									// 单独审批节点
									if(nodeRowMap.getString("NODETYPE").equals("method_approval_node")){
										approvalOLNodeNum++;
									}
									nodeTotalNum++; // 节点总数
								}
							}
						}
					}
					// Three separate maps with the same deptID and deptName go to three lists,
					// which stay index-aligned across departments.
					deptNodeCountMap = new HashMap<String, Object>();
					deptNodeCountMap.put("deptID", bdDeptID);
					deptNodeCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
					deptNodeCountMap.put("approvalNodeNum", approvalNodeNum);
					BDApprovalNodeCountMaps.add(deptNodeCountMap);
					
					// nodeTotalNum counts every matched node of any type. Example: a department
					// matching 40 nodes, 10 of them approval nodes and 6 of those
					// method_approval_node, gets approvalNodeNum 10, approvalRate 25 and
					// approvalOLRate 60; with no matched nodes both rates are 0.
					if(nodeTotalNum!=0){
						approvalRate=numberformat.format((float) approvalNodeNum / (float) nodeTotalNum * 100);
					}else{
						approvalRate="0";
					}
					deptNodeCountMap = new HashMap<String, Object>();
					deptNodeCountMap.put("deptID", bdDeptID);
					deptNodeCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
					deptNodeCountMap.put("approvalRate", approvalRate);
					BDApprovalNodeRateMaps.add(deptNodeCountMap);
					
					if(approvalNodeNum!=0){
						approvalOLRate=numberformat.format((float) approvalOLNodeNum / (float) approvalNodeNum * 100);
					}else{
						approvalOLRate="0";
					}
					deptNodeCountMap = new HashMap<String, Object>();
					deptNodeCountMap.put("deptID", bdDeptID);
					deptNodeCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
					deptNodeCountMap.put("approvalOLRate", approvalOLRate);
					BDApprovalOLNodeRateMaps.add(deptNodeCountMap);
				}
			}
			if(null != FDInfoMaps && !FDInfoMaps.isEmpty()){
				// FD departments repeat the BD counting with fresh counters and a fresh node set,
				// and write to the three FD lists.
				for(RowMap fdInfoMap:FDInfoMaps){
					
					nodeTotalNum=0;
					approvalNodeNum=0;
					approvalOLNodeNum=0;
					
					//FD部门ID
					String fdDeptID = fdInfoMap.getString("DEPTID");
					//清空原有的deptIDList
					deptIDList = new ArrayList<String>();
					//1、根据当前部门获取该部门下的所有部门
					deptIDList = GetNodesUtil.getChildDept(fdDeptID,deptIDList);
					
					if(null!=deptIDList && !deptIDList.isEmpty()){
						Set<RowMap> countedNodes = new HashSet<>();
						for(String deptID:deptIDList){
							//2、根据部门和流程节点信息查询到节点信息
							for(RowMap nodeRowMap:nodeRowMaps){
								if(nodeRowMap.getString("PUBDEPT").contains(deptID) && countedNodes.add(nodeRowMap)){
									// 包括审批和信息操作节点
									if(nodeRowMap.getString("NODETYPE").equals("method_approval_node") ||nodeRowMap.getString("NODETYPE").equals("method_service_node")){
										approvalNodeNum++;
									}
									// 单独审批节点
									if(nodeRowMap.getString("NODETYPE").equals("method_approval_node")){
										approvalOLNodeNum++;
									}
									nodeTotalNum++; // 节点总数
								}
							}
						}
					}
					deptNodeCountMap = new HashMap<String, Object>();
					deptNodeCountMap.put("deptID", fdDeptID);
					deptNodeCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
					deptNodeCountMap.put("approvalNodeNum", approvalNodeNum);
					FDApprovalNodeCountMaps.add(deptNodeCountMap);
					
					if(nodeTotalNum!=0){
						approvalRate=numberformat.format((float) approvalNodeNum / (float) nodeTotalNum * 100);
					}else{
						approvalRate="0";
					}
					deptNodeCountMap = new HashMap<String, Object>();
					deptNodeCountMap.put("deptID", fdDeptID);
					deptNodeCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
					deptNodeCountMap.put("approvalRate", approvalRate);
					FDApprovalNodeRateMaps.add(deptNodeCountMap);
					
					if(approvalNodeNum!=0){
						approvalOLRate=numberformat.format((float) approvalOLNodeNum / (float) approvalNodeNum * 100);
					}else{
						approvalOLRate="0";
					}
					deptNodeCountMap = new HashMap<String, Object>();
					deptNodeCountMap.put("deptID", fdDeptID);
					deptNodeCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
					deptNodeCountMap.put("approvalOLRate", approvalOLRate);
					FDApprovalOLNodeRateMaps.add(deptNodeCountMap);
				}
			}
			
			ro.put("BDApprovalNodeCountMaps", BDApprovalNodeCountMaps);
			ro.put("FDApprovalNodeCountMaps", FDApprovalNodeCountMaps);
			ro.put("BDApprovalNodeRateMaps", BDApprovalNodeRateMaps);
			ro.put("FDApprovalNodeRateMaps", FDApprovalNodeRateMaps);
			ro.put("BDApprovalOLNodeRateMaps", BDApprovalOLNodeRateMaps);
			ro.put("FDApprovalOLNodeRateMaps", FDApprovalOLNodeRateMaps);
		}else{ // 筛选框没有数据的情况：
			/**
			 * 2.根据节点信息表中的数据，查询默认展示的内容
			 */
			List<BO> list = SDK.getBOAPI().query("BO_EU_FILE_OPERATIONNODE").addQuery("TYPE = ", "审批节点信息").list();
			// NODEDATA is passed on as a string, not parsed, so the client receives the stored
			// text under each NAME.
			for (BO bo : list) {
				ro.put(bo.getString("NAME"), bo.getString("NODEDATA"));
			}
		}
		
		
		return ro.toString();
	}
	
	/**
	 *第5个表tab-操作节点统计
	 */
	public String deptNodeAttrOperation(UserContext uc, RequestParams params) {
		// Works like deptNodeAttrApproval for operation nodes: method_approval_node3 and
		// method_service_node4 count as operation nodes and method_approval_node3 alone as the OL
		// subset. Its stored fallback reads records of a different TYPE and its output keys say
		// Operation in place of Approval, so the two methods must be kept in step by hand.
		ResponseObject ro = ResponseObject.newOkResponse();
		
		//筛选项
		String field = params.get("field");
		
		//根据选择领域得到的所有领域
		ArrayList<Map> fieldList = new ArrayList<Map>();
		//临时存储部门
		ArrayList<String> deptIDList=new ArrayList<String>();
		
		// 获取格式化对象
        NumberFormat numberformat = NumberFormat.getInstance();
        // 设置精确到小数点后2位
        numberformat.setMaximumFractionDigits(2);
		
		HashMap<String, Object> deptNodeCountMap = new HashMap<String, Object>();
		
		ArrayList<Map> BDOperationNodeCountMaps = new ArrayList<Map>();
		ArrayList<Map> FDOperationNodeCountMaps = new ArrayList<Map>();
		ArrayList<Map> BDOperationNodeRateMaps = new ArrayList<Map>();
		ArrayList<Map> FDOperationNodeRateMaps = new ArrayList<Map>();
		ArrayList<Map> BDOperationOLNodeRateMaps = new ArrayList<Map>();
		ArrayList<Map> FDOperationOLNodeRateMaps = new ArrayList<Map>();
		
		//查询所有节点
		List<RowMap> nodeRowMaps = DBSql.getMaps("SELECT BN.NODEID,BN.NODETYPE,BF.FILEID,BF.PLPARENTID,BF.PUBDEPT FROM BO_EU_PAL_FILENODE5 BN LEFT JOIN BO_EU_PAL_FILE1 BF ON BN.PLID=BF.FILEID WHERE BF.FILESTATE='1' AND BF.PLMETHODID in ('process.epc','process.flowchart')");
		ArrayList<RowMap> nodeHandleMaps = new ArrayList<RowMap>();
		
		//查询BDDEPT的数据
		List<RowMap> BDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'");
		//查询FDDEPT的数据
		List<RowMap> FDInfoMaps = DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'");
		
		Integer nodeTotalNum=0;
		Integer operationNodeNum=0;
		Integer operationOLNodeNum=0;
		String operationNodeRate="0";
		String operationOLNodeRate="0";
		
		if(UtilString.isNotEmpty(field)){
			//领域field不为空，即field不是”“或null
			if(null != field && !field.equals("")){
				
				// 前端筛选项all
				if("all".equals(field)){
					for(RowMap fileRowMap : nodeRowMaps){
						nodeHandleMaps.add(fileRowMap);
					}
				}else{
					nodeHandleMaps = new ArrayList<RowMap>();
					fieldList = new ArrayList<Map>();
					//获取该领域
					fieldList = GetNodesUtil.getChildFrame(field, "", fieldList);
					for(Map fieldMap : fieldList){
						String fieldID=String.valueOf(fieldMap.get("FRAMEID"));
						for(RowMap nodeRowMap : nodeRowMaps){
							if(nodeRowMap.getString("PLPARENTID").equals(fieldID)){
								nodeHandleMaps.add(nodeRowMap);
							}
						}
					}
				}
				nodeRowMaps=nodeHandleMaps;
			}
			
			if(null!=BDInfoMaps && !BDInfoMaps.isEmpty()){
				for(RowMap bdInfoMap:BDInfoMaps){
					// Counters are reset for each department so counts never carry over from the
					// previous one.
					nodeTotalNum=0;
					operationNodeNum=0;
					operationOLNodeNum=0;
					//BD部门ID
					String bdDeptID = bdInfoMap.getString("DEPTID");
					//清空上次使用的deptIDList
					deptIDList = new ArrayList<String>();
					//根据当前部门获取该部门下的所有部门
					deptIDList = GetNodesUtil.getChildDept(bdDeptID,deptIDList);
					
					if(null!=deptIDList && !deptIDList.isEmpty()){
						Set<RowMap> countedNodes = new HashSet<>();
						for(String deptID:deptIDList){
							for(RowMap nodeRowMap:nodeRowMaps){
								if(nodeRowMap.getString("PUBDEPT").contains(deptID) && countedNodes.add(nodeRowMap)){
									if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3") ||nodeRowMap.getString("NODETYPE").equals("method_service_node4")){
										operationNodeNum++;
									}
									if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3")){
										operationOLNodeNum++;
									}
									nodeTotalNum++;
								}
							}
						}
					}
					
					deptNodeCountMap = new HashMap<String, Object>();
					deptNodeCountMap.put("deptID", bdDeptID);
					deptNodeCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
					deptNodeCountMap.put("operationNodeNum", operationNodeNum);
					BDOperationNodeCountMaps.add(deptNodeCountMap);
					
					// Example: a department matching 50 nodes, 20 of them operation nodes and 5 of
					// those method_approval_node3, gets operationNodeNum 20, operationNodeRate 40
					// and operationOLNodeRate 25; zero denominators give the text 0.
					if(nodeTotalNum!=0){
						operationNodeRate=numberformat.format((float) operationNodeNum / (float) nodeTotalNum * 100);
					}else{
						operationNodeRate="0";
					}
					deptNodeCountMap = new HashMap<String, Object>();
					deptNodeCountMap.put("deptID", bdDeptID);
					deptNodeCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
					deptNodeCountMap.put("operationNodeRate", operationNodeRate);
					BDOperationNodeRateMaps.add(deptNodeCountMap);
					
					if(operationNodeNum!=0){
						operationOLNodeRate=numberformat.format((float) operationOLNodeNum / (float) operationNodeNum * 100);
					}else{
						operationOLNodeRate="0";
					}
					deptNodeCountMap = new HashMap<String, Object>();
					deptNodeCountMap.put("deptID", bdDeptID);
					deptNodeCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
					deptNodeCountMap.put("operationOLNodeRate", operationOLNodeRate);
					BDOperationOLNodeRateMaps.add(deptNodeCountMap);
				}
			}
			if(null!=FDInfoMaps && !FDInfoMaps.isEmpty()){
				// FD departments repeat the BD counting with fresh counters and a fresh node set,
				// and write to the three FD lists.
				for(RowMap fdInfoMap:FDInfoMaps){
					nodeTotalNum=0;
					operationNodeNum=0;
					operationOLNodeNum=0;
					//FD部门ID
					String fdDeptID = fdInfoMap.getString("DEPTID");
					//清空原有的deptIDList
					deptIDList = new ArrayList<String>();
					//根据当前部门获取该部门下的所有部门
					deptIDList = GetNodesUtil.getChildDept(fdDeptID,deptIDList);
					
					if(null!=deptIDList && !deptIDList.isEmpty()){
						Set<RowMap> countedNodes = new HashSet<>();
						for(String deptID:deptIDList){
							for(RowMap nodeRowMap:nodeRowMaps){
								if(nodeRowMap.getString("PUBDEPT").contains(deptID) && countedNodes.add(nodeRowMap)){
									if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3") ||nodeRowMap.getString("NODETYPE").equals("method_service_node4")){
										operationNodeNum++;
									}
									if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3")){
										operationOLNodeNum++;
									}
									nodeTotalNum++;
								}
							}
						}
					}
					
					deptNodeCountMap = new HashMap<String, Object>();
					deptNodeCountMap.put("deptID", fdDeptID);
					deptNodeCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
					deptNodeCountMap.put("operationNodeNum", operationNodeNum);
					FDOperationNodeCountMaps.add(deptNodeCountMap);
					
					if(nodeTotalNum!=0){
						operationNodeRate=numberformat.format((float) operationNodeNum / (float) nodeTotalNum * 100);
					}else{
						operationNodeRate="0";
					}
					deptNodeCountMap = new HashMap<String, Object>();
					deptNodeCountMap.put("deptID", fdDeptID);
					deptNodeCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
					deptNodeCountMap.put("operationNodeRate", operationNodeRate);
					FDOperationNodeRateMaps.add(deptNodeCountMap);
					
					if(operationNodeNum!=0){
						operationOLNodeRate=numberformat.format((float) operationOLNodeNum / (float) operationNodeNum * 100);
					}else{
						operationOLNodeRate="0";
					}
					deptNodeCountMap = new HashMap<String, Object>();
					deptNodeCountMap.put("deptID", fdDeptID);
					deptNodeCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
					deptNodeCountMap.put("operationOLNodeRate", operationOLNodeRate);
					FDOperationOLNodeRateMaps.add(deptNodeCountMap);
				}
			}
			
			ro.put("BDOperationNodeCountMaps", BDOperationNodeCountMaps);
			ro.put("FDOperationNodeCountMaps", FDOperationNodeCountMaps);
			ro.put("BDOperationNodeRateMaps", BDOperationNodeRateMaps);
			ro.put("FDOperationNodeRateMaps", FDOperationNodeRateMaps);
			ro.put("BDOperationOLNodeRateMaps", BDOperationOLNodeRateMaps);
			ro.put("FDOperationOLNodeRateMaps", FDOperationOLNodeRateMaps);
		}else{ // 筛选框没有数据的情况：
			/**
			 * 2.根据节点信息表中的数据，查询默认展示的内容
			 */
			List<BO> list = SDK.getBOAPI().query("BO_EU_FILE_OPERATIONNODE").addQuery("TYPE = ", "操作节点信息").list();
			// As in the approval method, the stored NODEDATA goes out as a string under each
			// record's NAME.
			for (BO bo : list) {
				ro.put(bo.getString("NAME"), bo.getString("NODEDATA"));
			}
		}
		
		
		
		return ro.toString();
	}
	
	
	
}

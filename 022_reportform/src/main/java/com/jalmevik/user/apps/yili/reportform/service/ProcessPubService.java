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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class ProcessPubService extends ActionWeb {

	private static final String Map = null;
	/**
	 * Context handed to the constructor; the public methods each receive their own UserContext
	 * argument as well.
	 */
	UserContext _uc = null;

	public ProcessPubService(UserContext uc) {
		// The context goes to ActionWeb first and is then kept in _uc for this instance.
		super(uc);
		_uc = uc;
	}

	//流程及制度总数统计
	public String processTotalCount(UserContext uc, RequestParams params) {
		// Totals for the overview cards: process and policy counts come from live repository rows,
		// while coverage is a precomputed value read as text.
		ResponseObject ro = ResponseObject.newOkResponse();
		// Read from the group-count table where GROUPIDMAIN is 'coveragePoCTotal'; the string is
		// passed to the response as stored, with no formatting, and is null when no such row
		// exists.
		String coverageTotal = DBSql.getString("SELECT COUNTOFGROUP AS coverageTotal FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='coveragePoCTotal'","coverageTotal");
		Integer processFile = 0;
		Integer policyFile = 0;
		// Only rows that are published and have EXT5 '1' are counted; data.form rows are fetched
		// by the IN clause but match neither branch below, so they add to no total.
		List<RowMap> fileRowMaps = DBSql.getMaps("SELECT ID AS FILEID,EXT6 AS PUBDEPT,PLMETHODID,EXT5 AS FILESTATE,EXT3 AS POLICYTYPE FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISPUBLISH = '1' AND EXT5 = '1' AND PLMETHODID in ('process.epc','process.flowchart','control.policy','data.form')");
		if (null != fileRowMaps && !fileRowMaps.isEmpty()) {
			for (RowMap fileRowMap : fileRowMaps) {
				// Both process.epc and process.flowchart count as processes; because the IN clause
				// limits PLMETHODID to four literal values, getString here does not return null.
				if (fileRowMap.getString("PLMETHODID").equals("process.epc") || fileRowMap.getString("PLMETHODID").equals("process.flowchart")) {//流程
					processFile++;
				} else if (fileRowMap.getString("PLMETHODID").equals("control.policy")) {//制度
					// Comparing from the literal side keeps a null POLICYTYPE counted: for three
					// control.policy rows with POLICYTYPE 'I/O_L4', null and any other value,
					// policyTotalNum is 2.
					if(!"I/O_L4".equals((fileRowMap.getString("POLICYTYPE")))) {
						policyFile++;
					}
				}
			}
		}
		// Response keys read by the client: bpmn2TotalNum, policyTotalNum and coverage.
		ro.put("bpmn2TotalNum", processFile);
		ro.put("policyTotalNum", policyFile);
		ro.put("coverage", coverageTotal);
		return ro.toString();
	}

	//流程及制度清单，指标类别筛选项
	public String queryTerms1(UserContext uc, RequestParams params) {
		// Returns three fixed options; their termsKey values are the exact strings that
		// processList tests in its terms branches.
		ResponseObject ro = ResponseObject.newOkResponse();
		HashMap<String,Object> termsMap = new HashMap<String, Object>();
		ArrayList<Map> termsMaps = new ArrayList<Map>();

		termsMap.put("termsKey", "process");
		termsMap.put("termsVal", "流程制度");
		termsMaps.add(termsMap);

		// A new map is created before each option, because adding the same instance three times
		// would leave all three list entries showing the last key and label.
		termsMap = new HashMap<String,Object>();
		termsMap.put("termsKey", "achievements");
		termsMap.put("termsVal", "绩效");
		termsMaps.add(termsMap);

		termsMap = new HashMap<String,Object>();
		termsMap.put("termsKey", "systemnode");
		termsMap.put("termsVal", "系统");
		termsMaps.add(termsMap);

		// The list goes out under "terms1" in the order process, achievements, systemnode.
		ro.put("terms1", termsMaps);
		return ro.toString();
	}

	//流程及制度清单
	public String processList(UserContext uc, RequestParams params) {
		// Builds one table block per frame type; each block carries parallel column lists of L1
		// frame names and the counts selected by the terms parameter.
		ResponseObject ro = ResponseObject.newOkResponse();
		HashMap<String,Object> originalMap = new HashMap<String, Object>();
		ArrayList<Map> originalMaps = new ArrayList<Map>();
		ArrayList<Map> returnDataMaps = new ArrayList<>();

		// Absent or empty terms means the default view; "process", "achievements" and "systemnode"
		// select a branch; any other value reaches none of the branches.
		String terms = params.get("terms");//筛选项

		// Shared by every branch: L1 frames with a frame type, ordered by FRAMEORDERINDEX as a
		// number, so the rows inside each group keep that order.
		List<RowMap> L1Maps = DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMETYPE,FRAMEORDERINDEX FROM BO_EU_PAL_FRAME WHERE FRAMELEVEL=1 AND FRAMETYPE IS NOT NULL ORDER BY TO_NUMBER(FRAMEORDERINDEX) ASC");
		// The default branch and the "process" branch below hold the same code, so a change to
		// either must be copied to the other to keep both views identical.
		if(terms==null || terms.equals("")){//默认流程及制度
			String[] headtop = {"", "", "流程（个）", "制度（个）","覆盖率(%）"};
			// Each series stores one COUNTOFGROUP per L1 frame, keyed by GROUPIDEXT1 equal to the
			// FRAMEID.
			List<RowMap> l2ol3BPMN2NUMSUMMaps = DBSql.getMaps("SELECT GROUPIDEXT1,COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='l2ol3BPMN2NUMSUM'");
			List<RowMap> l2ol3POLICYNUMSUMMaps = DBSql.getMaps("SELECT GROUPIDEXT1,COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='l2ol3POLICYNUMSUM'");
			List<RowMap> coveragePoCMaps = DBSql.getMaps("SELECT GROUPIDEXT1,COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='coveragePoC'");

			//构建基础数据条
			if(null!=L1Maps && !L1Maps.isEmpty()){
				for(RowMap l1Map:L1Maps){
					String FRAMEID = l1Map.getString("FRAMEID");
					String FRAMENAME = l1Map.getString("FRAMENAME");
					String FRAMETYPE = l1Map.getString("FRAMETYPE");
					Integer FRAMEORDERINDEX = Integer.valueOf(l1Map.getInt("FRAMEORDERINDEX"));

					//默认值
					Integer l2ol3BPMN2NUMSUM=0;
					Integer l2ol3POLICYNUMSUM=0;
					String coveragePoC=null;

					// The whole series is scanned for each frame; when several rows match one
					// FRAMEID the last one wins, and with no match the count stays 0.
					if(null!=l2ol3BPMN2NUMSUMMaps && !l2ol3BPMN2NUMSUMMaps.isEmpty()){
						for(RowMap l2ol3BPMN2NUMSUMMap:l2ol3BPMN2NUMSUMMaps){
							if(FRAMEID.equals(l2ol3BPMN2NUMSUMMap.getString("GROUPIDEXT1"))){
								l2ol3BPMN2NUMSUM = l2ol3BPMN2NUMSUMMap.getInt("COUNTOFGROUP");
							}
						}
					}
					if(null!=l2ol3POLICYNUMSUMMaps && !l2ol3POLICYNUMSUMMaps.isEmpty()){
						for(RowMap l2ol3POLICYNUMSUMMap:l2ol3POLICYNUMSUMMaps){
							if(FRAMEID.equals(l2ol3POLICYNUMSUMMap.getString("GROUPIDEXT1"))){
								l2ol3POLICYNUMSUM = l2ol3POLICYNUMSUMMap.getInt("COUNTOFGROUP");
							}
						}
					}
					// Coverage stays a string and stays null when the frame has no coverage row,
					// so the client receives null for it.
					if(null!=coveragePoCMaps && !coveragePoCMaps.isEmpty()){
						for(RowMap coveragePoCMap:coveragePoCMaps){
							if(FRAMEID.equals(coveragePoCMap.getString("GROUPIDEXT1"))){
								coveragePoC = coveragePoCMap.getString("COUNTOFGROUP");
							}
						}
					}
					// One flat row per L1 frame; groupID holds FRAMETYPE and decides which table
					// block the row lands in.
					originalMap = new HashMap<String, Object>();
					originalMap.put("PLNAME", FRAMENAME);
					originalMap.put("l2ol3BPMN2NUM",l2ol3BPMN2NUMSUM);
					originalMap.put("l2ol3POLICYNUM",l2ol3POLICYNUMSUM);
					originalMap.put("coverage", coveragePoC);
					originalMap.put("groupID", FRAMETYPE);

					originalMaps.add(originalMap);
				}
			}

			//按groupID将数据分组，TreeMap使各组按键排序
			Map<String,List<Map>> dataGroup = originalMaps.stream().collect(Collectors.groupingBy(original -> "group"+original.get("groupID").toString(),TreeMap::new,Collectors.toList()));
			for(String groupID : dataGroup.keySet()){
				List<Map> dataMapstoGroupID = dataGroup.get(groupID);
				//分别定义对应每个列的实体
				HashMap<String,Object> column1Map = new HashMap<>();//第一列为领域名称
				HashMap<String,Object> column2Map = new HashMap<>();//第二列为流程个数
				HashMap<String,Object> column3Map = new HashMap<>();//第三列为制度个数
				HashMap<String,Object> column4Map = new HashMap<>();//第四列为覆盖率

				//每一列的数据组合成List
				ArrayList<Map> column1Maps = new ArrayList<>();
				ArrayList<Map> column2Maps = new ArrayList<>();
				ArrayList<Map> column3Maps = new ArrayList<>();
				ArrayList<Map> column4Maps = new ArrayList<>();

				//每一类表格放入List
				HashMap<String,Object> returnDataMap = new HashMap<>();

				// The four column lists grow together, one {"name": value} map per frame, so index
				// i in secondcont and in each count list refers to the same frame.
				for (Map dataMap : dataMapstoGroupID) {
					//第一列只存在一个属性name
					column1Map = new HashMap<>();
					column1Map.put("name",dataMap.get("PLNAME"));
					column1Maps.add(column1Map);


					//第二列只存在一个属性name
					column2Map = new HashMap<>();
					column2Map.put("name",dataMap.get("l2ol3BPMN2NUM"));
					column2Maps.add(column2Map);

					//第三列只存在一个属性name
					column3Map = new HashMap<>();
					column3Map.put("name",dataMap.get("l2ol3POLICYNUM"));
					column3Maps.add(column3Map);

					//第四列只存在一个属性name
					column4Map = new HashMap<>();
					column4Map.put("name",dataMap.get("coverage"));
					column4Maps.add(column4Map);

					//定义第一列
					if(dataMap.get("groupID").equals("1")){//战略类
						returnDataMap.put("leftname","战略类流程");
					} else if(dataMap.get("groupID").equals("2")){//运营类
						returnDataMap.put("leftname","运营类流程");
					} else if(dataMap.get("groupID").equals("3")){//支持类
						returnDataMap.put("leftname","支持类流程");
					}

				}
				// Key names here must match what the client reads; they reuse the names of the
				// flat row fields.
				returnDataMap.put("secondcont",column1Maps);
				returnDataMap.put("l2ol3BPMN2NUM",column2Maps);
				returnDataMap.put("l2ol3POLICYNUM",column3Maps);
				returnDataMap.put("coverage",column4Maps);

				//将当前分组的数据加入到List<Map>
				returnDataMaps.add(returnDataMap);
			}
			// headtop has two blank cells for the leftname and name columns, then one caption for
			// each count column.
			ro.put("headtop", headtop);
			ro.put("content", returnDataMaps);


		} else if(terms.equals("process")){//流程制度
			// Same steps as the default branch above, selected explicitly by the "process" option.
			String[] headtop = {"", "", "流程（个）", "制度（个）","覆盖率(%）"};
			List<RowMap> l2ol3BPMN2NUMSUMMaps = DBSql.getMaps("SELECT GROUPIDEXT1,COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='l2ol3BPMN2NUMSUM'");
			List<RowMap> l2ol3POLICYNUMSUMMaps = DBSql.getMaps("SELECT GROUPIDEXT1,COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='l2ol3POLICYNUMSUM'");
			List<RowMap> coveragePoCMaps = DBSql.getMaps("SELECT GROUPIDEXT1,COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='coveragePoC'");

			//构建基础数据条
			if(null!=L1Maps && !L1Maps.isEmpty()){
				for(RowMap l1Map:L1Maps){
					String FRAMEID = l1Map.getString("FRAMEID");
					String FRAMENAME = l1Map.getString("FRAMENAME");
					String FRAMETYPE = l1Map.getString("FRAMETYPE");
					Integer FRAMEORDERINDEX = Integer.valueOf(l1Map.getInt("FRAMEORDERINDEX"));

					//默认值
					Integer l2ol3BPMN2NUMSUM=0;
					Integer l2ol3POLICYNUMSUM=0;
					String coveragePoC=null;

					if(null!=l2ol3BPMN2NUMSUMMaps && !l2ol3BPMN2NUMSUMMaps.isEmpty()){
						for(RowMap l2ol3BPMN2NUMSUMMap:l2ol3BPMN2NUMSUMMaps){
							if(FRAMEID.equals(l2ol3BPMN2NUMSUMMap.getString("GROUPIDEXT1"))){
								l2ol3BPMN2NUMSUM = l2ol3BPMN2NUMSUMMap.getInt("COUNTOFGROUP");
							}
						}
					}
					if(null!=l2ol3POLICYNUMSUMMaps && !l2ol3POLICYNUMSUMMaps.isEmpty()){
						for(RowMap l2ol3POLICYNUMSUMMap:l2ol3POLICYNUMSUMMaps){
							if(FRAMEID.equals(l2ol3POLICYNUMSUMMap.getString("GROUPIDEXT1"))){
								l2ol3POLICYNUMSUM = l2ol3POLICYNUMSUMMap.getInt("COUNTOFGROUP");
							}
						}
					}
					if(null!=coveragePoCMaps && !coveragePoCMaps.isEmpty()){
						for(RowMap coveragePoCMap:coveragePoCMaps){
							if(FRAMEID.equals(coveragePoCMap.getString("GROUPIDEXT1"))){
								coveragePoC = coveragePoCMap.getString("COUNTOFGROUP");
							}
						}
					}
					originalMap = new HashMap<String, Object>();
					originalMap.put("PLNAME", FRAMENAME);
					originalMap.put("l2ol3BPMN2NUM",l2ol3BPMN2NUMSUM);
					originalMap.put("l2ol3POLICYNUM",l2ol3POLICYNUMSUM);
					originalMap.put("coverage", coveragePoC);
					originalMap.put("groupID", FRAMETYPE);

					originalMaps.add(originalMap);
				}
			}

			//按groupID将数据分组，TreeMap使各组按键排序
			Map<String,List<Map>> dataGroup = originalMaps.stream().collect(Collectors.groupingBy(original -> "group"+original.get("groupID").toString(),TreeMap::new,Collectors.toList()));
			for(String groupID : dataGroup.keySet()){
				List<Map> dataMapstoGroupID = dataGroup.get(groupID);
				//分别定义对应每个列的实体
				HashMap<String,Object> column1Map = new HashMap<>();//第一列为领域名称
				HashMap<String,Object> column2Map = new HashMap<>();//第二列为流程个数
				HashMap<String,Object> column3Map = new HashMap<>();//第三列为制度个数
				HashMap<String,Object> column4Map = new HashMap<>();//第四列为覆盖率

				//每一列的数据组合成List
				ArrayList<Map> column1Maps = new ArrayList<>();
				ArrayList<Map> column2Maps = new ArrayList<>();
				ArrayList<Map> column3Maps = new ArrayList<>();
				ArrayList<Map> column4Maps = new ArrayList<>();

				//每一类表格放入List
				HashMap<String,Object> returnDataMap = new HashMap<>();

				for (Map dataMap : dataMapstoGroupID) {
					//第一列只存在一个属性name
					column1Map = new HashMap<>();
					column1Map.put("name",dataMap.get("PLNAME"));
					column1Maps.add(column1Map);


					//第二列只存在一个属性name
					column2Map = new HashMap<>();
					column2Map.put("name",dataMap.get("l2ol3BPMN2NUM"));
					column2Maps.add(column2Map);

					//第三列只存在一个属性name
					column3Map = new HashMap<>();
					column3Map.put("name",dataMap.get("l2ol3POLICYNUM"));
					column3Maps.add(column3Map);

					//第四列只存在一个属性name
					column4Map = new HashMap<>();
					column4Map.put("name",dataMap.get("coverage"));
					column4Maps.add(column4Map);

					//定义第一列
					if(dataMap.get("groupID").equals("1")){//战略类
						returnDataMap.put("leftname","战略类流程");
					} else if(dataMap.get("groupID").equals("2")){//运营类
						returnDataMap.put("leftname","运营类流程");
					} else if(dataMap.get("groupID").equals("3")){//支持类
						returnDataMap.put("leftname","支持类流程");
					}

				}
				returnDataMap.put("secondcont",column1Maps);
				returnDataMap.put("l2ol3BPMN2NUM",column2Maps);
				returnDataMap.put("l2ol3POLICYNUM",column3Maps);
				returnDataMap.put("coverage",column4Maps);

				//将当前分组的数据加入到List<Map>
				returnDataMaps.add(returnDataMap);
			}
			// The response shape is the same as the default view, so the client can render both
			// with one layout.
			ro.put("headtop", headtop);
			ro.put("content", returnDataMaps);


		} else if(terms.equals("achievements")){
			// Three header cells after the two blanks, matching the two count columns of this
			// branch.
			String[] headtop = {"", "", "末级流程绩效（个）", "覆盖率(%）"};
			// ACVNUM and coverageAVC rows are matched to frames by GROUPIDEXT1 in the same way as
			// the process counts.
			List<RowMap> ACVNUMMaps = DBSql.getMaps("SELECT GROUPIDEXT1,COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='ACVNUM'");
			List<RowMap> coverageAVCMaps = DBSql.getMaps("SELECT GROUPIDEXT1,COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='coverageAVC'");

			//构建基础数据条
			if(null!=L1Maps && !L1Maps.isEmpty()){
				for(RowMap l1Map:L1Maps){
					String FRAMEID = l1Map.getString("FRAMEID");
					String FRAMENAME = l1Map.getString("FRAMENAME");
					String FRAMETYPE = l1Map.getString("FRAMETYPE");
					Integer FRAMEORDERINDEX = Integer.valueOf(l1Map.getInt("FRAMEORDERINDEX"));

					//默认值
					Integer ACVNUM=0;
					String coverageAVC=null;


					// The last matching row wins, and the value stays 0 when the frame has no
					// ACVNUM row.
					if(null!=ACVNUMMaps && !ACVNUMMaps.isEmpty()){
						for(RowMap ACVNUMMap:ACVNUMMaps){
							if(FRAMEID.equals(ACVNUMMap.getString("GROUPIDEXT1"))){
								ACVNUM = ACVNUMMap.getInt("COUNTOFGROUP");
							}
						}
					}
					if(null!=coverageAVCMaps && !coverageAVCMaps.isEmpty()){
						for(RowMap coverageAVCMap:coverageAVCMaps){
							if(FRAMEID.equals(coverageAVCMap.getString("GROUPIDEXT1"))){
								coverageAVC = coverageAVCMap.getString("COUNTOFGROUP");
							}
						}
					}
					originalMap = new HashMap<String, Object>();
					originalMap.put("PLNAME", FRAMENAME);
					originalMap.put("ACVNUM",ACVNUM);
					originalMap.put("coverage", coverageAVC);
					originalMap.put("groupID", FRAMETYPE);

					originalMaps.add(originalMap);
				}
			}

			//按groupID将数据分组，TreeMap使各组按键排序
			Map<String,List<Map>> dataGroup = originalMaps.stream().collect(Collectors.groupingBy(original -> "group"+original.get("groupID").toString(),TreeMap::new,Collectors.toList()));
			for(String groupID : dataGroup.keySet()){
				List<Map> dataMapstoGroupID = dataGroup.get(groupID);
				//分别定义对应每个列的实体
				HashMap<String,Object> column1Map = new HashMap<>();//第一列为领域名称
				HashMap<String,Object> column2Map = new HashMap<>();//第二列为末级流程绩效个数
				HashMap<String,Object> column3Map = new HashMap<>();//第三列为覆盖率

				//每一列的数据组合成List
				ArrayList<Map> column1Maps = new ArrayList<>();
				ArrayList<Map> column2Maps = new ArrayList<>();
				ArrayList<Map> column3Maps = new ArrayList<>();

				//每一类表格放入List
				HashMap<String,Object> returnDataMap = new HashMap<>();

				// Three parallel column lists are built here instead of four, kept in the same row
				// order.
				for (Map dataMap : dataMapstoGroupID) {
					//第一列只存在一个属性name
					column1Map = new HashMap<>();
					column1Map.put("name",dataMap.get("PLNAME"));
					column1Maps.add(column1Map);


					//第二列只存在一个属性name
					column2Map = new HashMap<>();
					column2Map.put("name",dataMap.get("ACVNUM"));
					column2Maps.add(column2Map);

					//第三列只存在一个属性name
					column3Map = new HashMap<>();
					column3Map.put("name",dataMap.get("coverage"));
					column3Maps.add(column3Map);


					//定义第一列
					if(dataMap.get("groupID").equals("1")){//战略类
						returnDataMap.put("leftname","战略类流程");
					} else if(dataMap.get("groupID").equals("2")){//运营类
						returnDataMap.put("leftname","运营类流程");
					} else if(dataMap.get("groupID").equals("3")){//支持类
						returnDataMap.put("leftname","支持类流程");
					}

				}
				returnDataMap.put("secondcont",column1Maps);
				// The count column is published as "ACVNUM" instead of the process and policy
				// keys, so the client must pick its columns by the selected terms.
				returnDataMap.put("ACVNUM",column2Maps);
				returnDataMap.put("coverage",column3Maps);

				//将当前分组的数据加入到List<Map>
				returnDataMaps.add(returnDataMap);
			}
			ro.put("headtop", headtop);
			ro.put("content", returnDataMaps);

		} else if(terms.equals("systemnode")){
			// Header for the system-node view: two blank cells, then the node count and coverage
			// captions.
			String[] headtop = {"", "", "信息系统节点（个）", "覆盖率(%）"};
			// SYSNUM and coverageSYS rows come from the same group-count table, keyed by L1 frame
			// ID in GROUPIDEXT1.
			List<RowMap> SYSNUMMaps = DBSql.getMaps("SELECT GROUPIDEXT1,COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='SYSNUM'");
			List<RowMap> coverageSYSMaps = DBSql.getMaps("SELECT GROUPIDEXT1,COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='coverageSYS'");

			//构建基础数据条
			if(null!=L1Maps && !L1Maps.isEmpty()){
				for(RowMap l1Map:L1Maps){
					String FRAMEID = l1Map.getString("FRAMEID");
					String FRAMENAME = l1Map.getString("FRAMENAME");
					String FRAMETYPE = l1Map.getString("FRAMETYPE");
					Integer FRAMEORDERINDEX = Integer.valueOf(l1Map.getInt("FRAMEORDERINDEX"));

					//默认值
					Integer SYSNUM=0;
					String coverageSYS=null;


					// With several rows for one frame the last one wins; the default stays 0.
					if(null!=SYSNUMMaps && !SYSNUMMaps.isEmpty()){
						for(RowMap SYSNUMMap:SYSNUMMaps){
							if(FRAMEID.equals(SYSNUMMap.getString("GROUPIDEXT1"))){
								SYSNUM = SYSNUMMap.getInt("COUNTOFGROUP");
							}
						}
					}
					if(null!=coverageSYSMaps && !coverageSYSMaps.isEmpty()){
						for(RowMap coverageSYSMap:coverageSYSMaps){
							if(FRAMEID.equals(coverageSYSMap.getString("GROUPIDEXT1"))){
								coverageSYS = coverageSYSMap.getString("COUNTOFGROUP");
							}
						}
					}
					originalMap = new HashMap<String, Object>();
					originalMap.put("PLNAME", FRAMENAME);
					originalMap.put("SYSNUM",SYSNUM);
					originalMap.put("coverage", coverageSYS);
					originalMap.put("groupID", FRAMETYPE);

					originalMaps.add(originalMap);
				}
			}

			//按groupID将数据分组，TreeMap使各组按键排序
			Map<String,List<Map>> dataGroup = originalMaps.stream().collect(Collectors.groupingBy(original -> "group"+original.get("groupID").toString(),TreeMap::new,Collectors.toList()));
			for(String groupID : dataGroup.keySet()){
				List<Map> dataMapstoGroupID = dataGroup.get(groupID);
				//分别定义对应每个列的实体
				HashMap<String,Object> column1Map = new HashMap<>();//第一列为领域名称
				HashMap<String,Object> column2Map = new HashMap<>();//第二列为信息系统节点个数
				HashMap<String,Object> column3Map = new HashMap<>();//第三列为覆盖率

				//每一列的数据组合成List
				ArrayList<Map> column1Maps = new ArrayList<>();
				ArrayList<Map> column2Maps = new ArrayList<>();
				ArrayList<Map> column3Maps = new ArrayList<>();

				//每一类表格放入List
				HashMap<String,Object> returnDataMap = new HashMap<>();

				for (Map dataMap : dataMapstoGroupID) {
					//第一列只存在一个属性name
					column1Map = new HashMap<>();
					column1Map.put("name",dataMap.get("PLNAME"));
					column1Maps.add(column1Map);


					//第二列只存在一个属性name
					column2Map = new HashMap<>();
					column2Map.put("name",dataMap.get("SYSNUM"));
					column2Maps.add(column2Map);

					//第三列只存在一个属性name
					column3Map = new HashMap<>();
					column3Map.put("name",dataMap.get("coverage"));
					column3Maps.add(column3Map);


					//定义第一列
					if(dataMap.get("groupID").equals("1")){//战略类
						returnDataMap.put("leftname","战略类流程");
					} else if(dataMap.get("groupID").equals("2")){//运营类
						returnDataMap.put("leftname","运营类流程");
					} else if(dataMap.get("groupID").equals("3")){//支持类
						returnDataMap.put("leftname","支持类流程");
					}

				}
				returnDataMap.put("secondcont",column1Maps);
				// The count column goes out under "SYSNUM", mirroring the ACVNUM naming of the
				// achievements branch.
				returnDataMap.put("SYSNUM",column2Maps);
				returnDataMap.put("coverage",column3Maps);

				//将当前分组的数据加入到List<Map>
				returnDataMaps.add(returnDataMap);
			}
			ro.put("headtop", headtop);
			ro.put("content", returnDataMaps);
		}


		// For an unknown terms value no branch runs, and the response holds only the ok status,
		// with neither headtop nor content.
		return ro.toString();
	}

	//流程连接度分析,左侧树结构查询
	public String queryTerms2(UserContext uc, RequestParams params) {
		// Supplies two trees for the connectivity page: a department tree and a field tree, each
		// built by TreeUtil.buildTree from flat nodes.
		ResponseObject ro = ResponseObject.newOkResponse();

		//部门树，排除指定的部门
		List<RowMap> deptMaps = DBSql.getMaps("SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX FROM ORGDEPARTMENT WHERE COMPANYID='8911e732-b42a-4556-853f-ad32761bcbee' AND CLOSED='0' AND ID not in ('5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe','e79281b1-2f81-4895-b30e-9f96e9ad0e2c','53d3076d-cd2d-4f5b-bacb-8e93273e9f44','9c795620-93c6-485c-b9fa-93536c988da8','12d42abb-a58f-411b-8c71-0a421a27eafc','65048aee-157f-49f2-a2dc-5903dd26f519')");
		String nodeType = null;
		ArrayList<Map> deptNodes = new ArrayList<Map>();//部门树 节点列表
		for(RowMap deptMap:deptMaps){
			HashMap<String, Object> deptNode = new HashMap<String, Object>();
			// Every department node is tagged "dept" as its nodeType.
			nodeType = "dept";

			deptNode.put("ID", deptMap.getString("ID"));
			deptNode.put("PARENTID", deptMap.getString("PARENTDEPARTMENTID"));
			deptNode.put("name", deptMap.getString("DEPARTMENTNAME"));
			// ORDERINDEX and TLEVEL stay strings for department nodes, whereas the field nodes
			// below store them as Integers.
			deptNode.put("ORDERINDEX", deptMap.getString("ORDERINDEX"));
			deptNode.put("TLEVEL", deptMap.getString("LAYER"));

			deptNode.put("nodeType", nodeType);

			deptNodes.add(deptNode);
		}
		//根据节点列表构建部门树
		List<Map> deptTreeNodes = TreeUtil.buildTree("1", deptNodes, "0", "dept","3",null);

		//L1产业分类树
		ArrayList<Map> frameList = new ArrayList<Map>();
		ArrayList<Map> fieldMaps = new ArrayList<Map>();//领域树 节点列表

		// No ORDER BY here, so the L1 frames are expanded in whatever order the database returns
		// them.
		List<RowMap> L1Maps = DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMETYPE,FRAMEORDERINDEX FROM BO_EU_PAL_FRAME WHERE FRAMELEVEL=1 AND FRAMETYPE IS NOT NULL " );
		// "Y" is passed as getChildFrame's hasRoot argument here; the filter methods pass an empty
		// string at that position instead.
		String hasRoot = "Y";
		if(null!=L1Maps&&!L1Maps.isEmpty()){
			for(RowMap l1Map:L1Maps){
				String L1ID = l1Map.getString("FRAMEID");

				//构造一次领域树
				frameList = new ArrayList<Map>();
				// Each L1 frame is expanded into its frame list, and all lists are concatenated
				// into one flat list for the tree builder.
				frameList = GetNodesUtil.getChildFrame(L1ID, hasRoot, frameList);
				fieldMaps.addAll(frameList);
			}
		}

		//修改key值，把fieldMaps的key修改为新key值
		ArrayList<Map> fieldNodes = new ArrayList<Map>();//领域树 节点列表
		// Values pass through String.valueOf, so a missing FRAMEORDERINDEX or FRAMELEVEL becomes
		// the text "null" and Integer.valueOf throws NumberFormatException.
		for(Map fieldMap:fieldMaps){
			HashMap<String, Object> fieldNode = new HashMap<String, Object>();
			fieldNode.put("ID", String.valueOf(fieldMap.get("FRAMEID")));
			fieldNode.put("PARENTID", String.valueOf(fieldMap.get("FRAMEPARENTID")));
			fieldNode.put("name", String.valueOf(fieldMap.get("FRAMENAME")));
			fieldNode.put("ORDERINDEX", Integer.valueOf(String.valueOf(fieldMap.get("FRAMEORDERINDEX"))));
			fieldNode.put("TLEVEL", Integer.valueOf(String.valueOf(fieldMap.get("FRAMELEVEL"))));
			fieldNodes.add(fieldNode);
		}
		// The field tree is built with "process" as the third argument and nulls where the
		// department tree passes "dept" and "3".
		List<Map> fieldTreeNodes  = TreeUtil.buildTree("1", fieldNodes, "process", null,null,null);

		// The client reads the two trees under deptTreeNodes and fieldTreeNodes.
		ro.put("deptTreeNodes",deptTreeNodes);
		ro.put("fieldTreeNodes",fieldTreeNodes);
		return ro.toString();
	}

	//流程连接度分析,图表展示
	public String processCONND(UserContext uc, RequestParams params) {
		// Reports how the selected active EPC processes split by having preceding and following
		// process links, as percentages.
		ResponseObject ro = ResponseObject.newOkResponse();
		String unit = params.get("unit");//部门
		String field = params.get("field");//领域

		// When a department is chosen, a field of "all" is cleared so only the department filter
		// applies; contains is used rather than equals, so "" and substrings such as "al" are
		// cleared too, and field must be non-null here because String.contains rejects null.
		if(UtilString.isNotEmpty(unit)){
			if("all".contains(field)){
				field = "";
			}
		}
		ArrayList<String> deptIDList = new ArrayList<String>();//部门ID递归结果
		ArrayList<Map> fieldList = new ArrayList<Map>();//领域ID递归结果

		// Candidate rows: active (FILESTATE '1') process.epc files with their department, parent
		// frame and link flags.
		List<RowMap> fileRowMaps = DBSql.getMaps("SELECT FILEID,PLPARENTID,PUBDEPT,LEADPROCESS,REARPROCESS FROM BO_EU_PAL_FILE1 WHERE FILESTATE='1' AND PLMETHODID='process.epc'");
		ArrayList<RowMap> fileHandleMaps = new ArrayList<RowMap>();//按照筛选筛出来的结果清单


		// With neither filter, the prebuilt rows of TYPE '流程连接度分析' are returned as they are: each
		// NAME becomes a response key holding its NODEDATA string, and no ratio is computed.
		if(!UtilString.isNotEmpty(unit) && !UtilString.isNotEmpty(field)){
			//直接从BO表读取预置数据
			List<BO> list = SDK.getBOAPI().query("BO_EU_FILE_OPERATIONNODE").addQuery("TYPE = ","流程连接度分析").list();
			for(BO bo:list){
				ro.put(bo.getString("NAME"), bo.getString("NODEDATA"));
			}
		} else{
			//对数据进行筛选
			if(UtilString.isNotEmpty(unit)){
				// For "all", every row is copied into fileHandleMaps but fileRowMaps is left as
				// is, so counting still uses the full list.
				if("all".equals(unit)){//选择全部
					for (RowMap fileRowMap : fileRowMaps) {
						fileHandleMaps.add(fileRowMap);
					}
				} else {
					fileHandleMaps = new ArrayList<RowMap>();//按照筛选筛出来的结果清单
					//如果筛选中有部门，先获取其下所有子部门ID
					deptIDList = new ArrayList<String>();//部门ID递归结果
					// Expands the selected department to its descendant IDs before matching them
					// against PUBDEPT.
					deptIDList = GetNodesUtil.getChildDept(unit,deptIDList);

					// PUBDEPT is matched with contains; a file is added once, whatever the number
					// of department IDs it contains. Descendant department IDs come from
					// GetNodesUtil.getChildDept.
					for(String deptID : deptIDList){
						for (RowMap fileRowMap : fileRowMaps) {
							if(fileRowMap.getString("PUBDEPT").contains(deptID) && !fileHandleMaps.contains(fileRowMap)){
								fileHandleMaps.add(fileRowMap);
							}
						}
					}
					// The department result replaces fileRowMaps, so the field filter below
					// narrows the already narrowed list and the two filters combine as an
					// intersection.
					fileRowMaps = fileHandleMaps;
				}
			}

			// Field "all" only appends to fileHandleMaps and does not reassign fileRowMaps, so it
			// has no effect on the counts.
			if(UtilString.isNotEmpty(field)){
				if("all".equals(field)){
					for (RowMap fileRowMap : fileRowMaps) {
						fileHandleMaps.add(fileRowMap);
					}
				} else {
					fileHandleMaps = new ArrayList<RowMap>();
					fieldList = new ArrayList<Map>();//领域ID递归结果
					//如果筛选中有领域，先获取其下所有子领域
					fieldList = GetNodesUtil.getChildFrame(field,"", fieldList);
					for(Map fieldMap:fieldList){
						String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
						for (RowMap fileRowMap : fileRowMaps) {
							if(fileRowMap.getString("PLPARENTID").equals(fieldID)){
								fileHandleMaps.add(fileRowMap);
							}
						}
					}
					fileRowMaps = fileHandleMaps;
				}
			}

			Integer fileTotalNum = 0;//筛出来的流程总数
			Integer prepostNum = 0;//前后置都有
			Integer preNum = 0;//只有前置
			Integer postNum = 0;//只有后置
			Integer noprepostNum = 0;//前后置都没有
			// Default-locale formatter with at most two fraction digits, so 1/3 becomes "33.33"
			// and a whole percentage such as 50 prints as "50".
			NumberFormat numberformat=NumberFormat.getInstance();//保留小数位格式化
			numberformat.setMaximumFractionDigits(2);

			//如果查询到数据
			if(null!=fileRowMaps && !fileRowMaps.isEmpty()){
				for(RowMap fileRowMap:fileRowMaps){//遍历每个流程
					fileTotalNum++;
					String LEADPROCESS = fileRowMap.getString("LEADPROCESS");//前置
					String REARPROCESS = fileRowMap.getString("REARPROCESS");//后置
					// LEADPROCESS and REARPROCESS are compared with "1" and "0" only; a file with
					// any other flag value adds to fileTotalNum but to no category, so the four
					// ratios can sum to less than 100.
					if(LEADPROCESS.equals("1")&&REARPROCESS.equals("1")){//前后置都有
						prepostNum++;
					}if(LEADPROCESS.equals("1")&&REARPROCESS.equals("0")){//只有前置
						preNum++;
					}if(LEADPROCESS.equals("0")&&REARPROCESS.equals("1")){//只有后置
						postNum++;
					}if(LEADPROCESS.equals("0")&&REARPROCESS.equals("0")){//前后置都没有
						noprepostNum++;
					}
				}
			}
			String prepostRatio =null;
			String preRatio =null;
			String postRatio =null;
			String noprepostRatio =null;

			//计算各个类型占比
			if(fileTotalNum!=0){
				prepostRatio = numberformat.format((float) prepostNum / (float) fileTotalNum*100);
				preRatio = numberformat.format((float) preNum / (float) fileTotalNum*100);
				postRatio = numberformat.format((float) postNum / (float) fileTotalNum*100);
				noprepostRatio = numberformat.format((float) noprepostNum / (float) fileTotalNum*100);
			} else {
				prepostRatio = "0";
				preRatio = "0";
				postRatio = "0";
				noprepostRatio = "0";
			}

			//返回各个类型占比
			ro.put("prepostRatio",prepostRatio );
			ro.put("preRatio", preRatio);
			ro.put("postRatio", postRatio);
			ro.put("noprepostRatio", noprepostRatio);
		}

		return ro.toString();
	}

	//流程连接度分析，前后置占比
	public String processCONNDDetail(UserContext uc, RequestParams params) {
		// Ignores its parameters and returns the prebuilt rows of TYPE '流程连接度-前后置占比', one response
		// key per NAME with its NODEDATA.
		ResponseObject ro = ResponseObject.newOkResponse();
		List<BO> list = SDK.getBOAPI().query("BO_EU_FILE_OPERATIONNODE").addQuery("TYPE = ","流程连接度-前后置占比").list();
		for(BO bo:list){
			ro.put(bo.getString("NAME"), bo.getString("NODEDATA"));
		}

		return ro.toString();
	}


	//流程评论及回复分析
	public String processComment(UserContext uc, RequestParams params) {
		// Builds two comment rankings: the five fields with the most replies from precomputed
		// counts, and a live count of replies per listed BD and FD department.
		ResponseObject ro = ResponseObject.newOkResponse();
		ArrayList<Map> commentMapsOfField = new ArrayList<Map>();//评论-领域
		ArrayList<Map> commentMapsOfDept = new ArrayList<Map>();//评论-部门
		HashMap<String,Object> commentMap = new HashMap<String,Object>();

		//评论-领域 前五
		List<RowMap> fieldMaps = DBSql.getMaps("SELECT GROUPIDEXT2,FRAMENAME,COUNTOFGROUP FROM (SELECT FG.GROUPIDEXT2,PF.FRAMENAME,FG.COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT FG LEFT JOIN BO_EU_PAL_FRAME PF ON FG.GROUPIDEXT2=PF.FRAMEID WHERE GROUPIDMAIN='reply' AND GROUPIDEXT1='frame' ORDER BY TO_NUMBER(FG.COUNTOFGROUP) DESC) TEMP WHERE ROWNUM<=5");
		List<RowMap> deptMaps = DBSql.getMaps("SELECT FG.GROUPIDEXT2,DA.ABBREVIATION,FG.COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT FG LEFT JOIN BO_EU_DEPT_ABBREVIATION DA ON FG.GROUPIDEXT2=DA.DEPTID WHERE GROUPIDMAIN='reply' AND GROUPIDEXT1='dept' ORDER BY TO_NUMBER(FG.COUNTOFGROUP) DESC");

		if(null!=fieldMaps && !fieldMaps.isEmpty()){
			for(RowMap fieldMap:fieldMaps){
				String fieldID = fieldMap.getString("GROUPIDEXT2");
				String fieldName = fieldMap.getString("FRAMENAME");
				Integer commentCount = fieldMap.getInt("COUNTOFGROUP");
				// A fresh map per row, so each list entry keeps its own field ID, name and count.
				commentMap = new HashMap<String, Object>();
				commentMap.put("fieldID", fieldID);
				commentMap.put("fieldName", fieldName);
				commentMap.put("commentCount", commentCount);
				commentMapsOfField.add(commentMap);
			}
		}

		//评论-部门统计 BD、FD
		List<RowMap> BDInfoMaps =  DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'");
		List<RowMap> FDInfoMaps =  DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'");
		for(RowMap rowMap:BDInfoMaps){
			String depId=rowMap.getString("DEPTID");
			String depName = rowMap.getString("ABBREVIATION");
			// The full reply table is queried again for every listed department, so the cost grows
			// with departments times replies.
			String sql = "SELECT * FROM APP_ACT_PAL_DATA_REPLY ";
			List<RowMap> maps = DBSql.getMaps(sql);
			int count = 0;
			for(RowMap rowMap2 : maps){
				String user = rowMap2.getString("REPLYER");
				UserModel replyUser = SDK.getORGAPI().getUser(user);
				// A reply whose REPLYER does not resolve to a user is skipped and counted nowhere.
				if(null==replyUser){
					continue;
				}
				String departmentId = replyUser.getDepartmentId();

				// The replier's department path is searched for depId as text, so a reply counts
				// for the department itself and for each listed ancestor on that path; one reply
				// can therefore count toward several entries.
				String pathIdOfCache = SDK.getORGAPI().getDepartmentById(departmentId).getPathIdOfCache();
				if(pathIdOfCache.contains(depId)) {
					count++;
				}
			}
			// BD entries are added first and FD entries after, all into the same commentOfDept
			// list.
			commentMap = new HashMap<String, Object>();
			commentMap.put("deptID", depId);
			commentMap.put("deptName", depName);
			commentMap.put("commentCount", count);
			commentMapsOfDept.add(commentMap);
		}

		// Same counting as the BD loop, applied to the FD departments.
		for(RowMap rowMap:FDInfoMaps){
			String depId=rowMap.getString("DEPTID");
			String depName = rowMap.getString("ABBREVIATION");
			String sql = "SELECT * FROM APP_ACT_PAL_DATA_REPLY ";
			List<RowMap> maps = DBSql.getMaps(sql);
			int count = 0;
			for(RowMap rowMap2 : maps){
				String user = rowMap2.getString("REPLYER");
				UserModel replyUser = SDK.getORGAPI().getUser(user);
				if(null==replyUser){
					continue;
				}
				String departmentId = replyUser.getDepartmentId();

				String pathIdOfCache = SDK.getORGAPI().getDepartmentById(departmentId).getPathIdOfCache();
				if(pathIdOfCache.contains(depId)) {
					count++;
				}
			}
			commentMap = new HashMap<String, Object>();
			commentMap.put("deptID", depId);
			commentMap.put("deptName", depName);
			commentMap.put("commentCount", count);
			commentMapsOfDept.add(commentMap);
		}

		// Field ranking and department counts go out under separate keys.
		ro.put("commentOfField",commentMapsOfField);
		ro.put("commentOfDept",commentMapsOfDept);

		return ro.toString();
	}

	//流程成熟度筛选项
	public String queryTerms3(UserContext uc, RequestParams params) {
		// Builds the two filter lists of the maturity page; processMaturity receives the chosen
		// termsKey values as its "field" and "cycle" parameters.
		ResponseObject ro = ResponseObject.newOkResponse();

		//覆盖领域筛选
		ArrayList<Map> paramFieldMaps = new ArrayList<Map>();
		ArrayList<Map> paramCycleMaps = new ArrayList<Map>();
		HashMap<String,Object> paramFieldMap = new HashMap<String, Object>();
		HashMap<String,Object> paramCycleMap = new HashMap<String, Object>();

		// DISTINCT applies to key, name and order index together; the LEFT JOIN leaves the name
		// null when a key has no frame, and Oracle sorts null order indexes last in ascending
		// order.
		List<RowMap> fieldMaps = DBSql.getMaps("SELECT DISTINCT MF.FIELDTARGET AS FIELDTARGETKEY,BF.FRAMENAME AS FIELDTARGETVAL,BF.FRAMEORDERINDEX FROM BO_EU_MATURITY_FIELD MF LEFT JOIN BO_EU_PAL_FRAME BF ON MF.FIELDTARGET=BF.FRAMEID ORDER BY TO_NUMBER(BF.FRAMEORDERINDEX) ASC");
		for(RowMap fieldMap : fieldMaps){
			paramFieldMap = new HashMap<String, Object>();
			String FIELDTARGETKEY = fieldMap.getString("FIELDTARGETKEY");//领域ID
			String FIELDTARGETVAL = fieldMap.getString("FIELDTARGETVAL");//领域名称
			// Six fixed keys get hard-coded labels instead of the joined FRAMENAME; every other
			// key uses FRAMENAME, which may be null.
			if(FIELDTARGETKEY.equals("MATURITYTOTAL")){
				paramFieldMap.put("termsKey", FIELDTARGETKEY);
				paramFieldMap.put("termsVal", "公司级");
			} else if(FIELDTARGETKEY.equals("NL")){
				paramFieldMap.put("termsKey", FIELDTARGETKEY);
				paramFieldMap.put("termsVal", "奶酪");
			} else if(FIELDTARGETKEY.equals("LY")){
				paramFieldMap.put("termsKey", FIELDTARGETKEY);
				paramFieldMap.put("termsVal", "冷饮");
			} else if(FIELDTARGETKEY.equals("SN")){
				paramFieldMap.put("termsKey", FIELDTARGETKEY);
				paramFieldMap.put("termsVal", "酸奶");
			} else if(FIELDTARGETKEY.equals("NF")){
				paramFieldMap.put("termsKey", FIELDTARGETKEY);
				paramFieldMap.put("termsVal", "奶粉");
			} else if(FIELDTARGETKEY.equals("GY")){
				paramFieldMap.put("termsKey", FIELDTARGETKEY);
				paramFieldMap.put("termsVal", "国际业务");
			} else {
				paramFieldMap.put("termsKey", FIELDTARGETKEY);
				paramFieldMap.put("termsVal", FIELDTARGETVAL);
			}
			paramFieldMaps.add(paramFieldMap);
		}

		//评估周期筛选
		List<RowMap> cycleMaps = DBSql.getMaps("SELECT DISTINCT ASSESSCYCLE FROM BO_EU_MATURITY_FIELD");
		for(RowMap cycleMap : cycleMaps){
			paramCycleMap = new HashMap<String, Object>();
			paramCycleMap.put("termsKey",cycleMap.get("ASSESSCYCLE"));
			paramCycleMap.put("termsVal",cycleMap.get("ASSESSCYCLE"));
			paramCycleMaps.add(paramCycleMap);
		}

		// These key names are what the client reads to fill the two selectors.
		ro.put("paramFieldMaps", paramFieldMaps);
		ro.put("paramCycleMaps", paramCycleMaps);
		return ro.toString();
	}

	public String processMaturity(UserContext uc, RequestParams params) {
		// Shows one maturity assessment: the header row from BO_EU_MATURITY_FIELD plus its
		// per-dimension detail rows, chosen by field and cycle or, with neither, the company-level
		// row.
		ResponseObject ro = ResponseObject.newOkResponse();

		String field = params.get("field");//领域筛选
		String cycle = params.get("cycle");//周期筛选

		// Scores are shown with at most two fraction digits, for example 85.456 as "85.46".
		NumberFormat numberformat=NumberFormat.getInstance();//保留小数位格式化
		numberformat.setMaximumFractionDigits(2);

		ArrayList<Map> MDDataMaps = new ArrayList<Map>();
		HashMap<String,Object> MFDataMap = new HashMap<String, Object>();//MF表查询结果Maps
		HashMap<String,Object> MDDataMap = new HashMap<String, Object>();//MD表查询结果Maps

		//直接默认读取公司级评分数据展示
		if((field==null || field.equals("")) && (cycle ==null || cycle.equals(""))){
			//读取公司级评分数据
			RowMap defaultMFMap = DBSql.getMap("SELECT MF.BINDID,MF.FIELDTARGET AS FIELDTARGETKEY,BF.FRAMENAME AS FIELDTARGETVAL,MF.MRLEVELSCORE,MF.ASSESSSCORE,MF.ASSESSDATE,MF.ASSESSMEMBER FROM BO_EU_MATURITY_FIELD MF LEFT JOIN BO_EU_PAL_FRAME BF ON MF.FIELDTARGET=BF.FRAMEID WHERE MF.FIELDTARGET='MATURITYTOTAL'");
			// With no header row, only an info message is set and no data keys are returned.
			if(null==defaultMFMap || defaultMFMap.isEmpty()){
				ro.info("暂无评估记录");
			} else{
				String BINDID = defaultMFMap.getString("BINDID");

				// Detail rows share the header's BINDID; the LEFT JOIN adds each dimension's key
				// and name, and rows are sorted by TARGETKEY.
				List<RowMap> defaultMDMaps = DBSql.getMaps("SELECT MT.TARGETKEY,MT.TARGETVAL,MD.REFERENCEELE,MD.TARGETSCORE,MD.SCOREEVI FROM BO_EU_MATURITY_DETAIL MD LEFT JOIN BO_EU_MATURITY_TARGET MT ON MD.TARGETVAL=MT.TARGETKEY WHERE MD.BINDID='" + BINDID + "' ORDER BY TARGETKEY ASC");
				if(null==defaultMDMaps || defaultMDMaps.isEmpty()){
					ro.info("暂无评分明细");
				} else {

					String FIELDTARGETKEY = defaultMFMap.getString("FIELDTARGETKEY");//领域ID
					String FIELDTARGETVAL = defaultMFMap.getString("FIELDTARGETVAL");//领域名称
					String MRLEVELSCORE = defaultMFMap.getString("MRLEVELSCORE");//评估等级
					String ASSESSSCOREORIGIN = defaultMFMap.getString("ASSESSSCORE");//总分
					String ASSESSDATE = defaultMFMap.getString("ASSESSDATE");//评估时间
					StringBuilder ASSESSMEMBER = new StringBuilder() ;//评估人名称,从userID查到user
					String AMUidOrigin = defaultMFMap.getString("ASSESSMEMBER");//评估人名称,从userID查到user
					//先通过uid查到用户，再取用户名
					if(null!=AMUidOrigin && !AMUidOrigin.equals("")){
						// ASSESSMEMBER holds comma-separated user IDs; IDs that do not resolve to
						// a user are dropped, and each name is appended with a leading comma, so
						// names X and Y give ",X,Y".
						String[] AMUids = AMUidOrigin.split(",");
						ArrayList<String> AMNames = new ArrayList<String>();
						for(String amUid:AMUids){
							UserModel AMUser = SDK.getORGAPI().getUser(amUid);
							if(null!=AMUser){
								String AMName = AMUser.getUserName();
								AMNames.add(AMName);
							}
						}
						for(String amName:AMNames){
							ASSESSMEMBER.append(","+amName);
						}
					}

					String ASSESSSCORE ="";//总分格式化为最多2位小数
					if(null!=ASSESSSCOREORIGIN&&!ASSESSSCOREORIGIN.equals("")){
						// Float.parseFloat throws NumberFormatException when the stored score is
						// not numeric text.
						ASSESSSCORE = numberformat.format(Float.parseFloat(ASSESSSCOREORIGIN));
					}

					MFDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
					MFDataMap.put("FIELDTARGETVAL", FIELDTARGETVAL);
					MFDataMap.put("MRLEVELSCORE", MRLEVELSCORE);
					MFDataMap.put("ASSESSSCORE", ASSESSSCORE);
					MFDataMap.put("ASSESSDATE", ASSESSDATE);
					MFDataMap.put("ASSESSMEMBER", ASSESSMEMBER);//评估人名称


					for(RowMap MDMap : defaultMDMaps){
						String TARGETKEY = MDMap.getString("TARGETKEY");//维度ID
						String TARGETVAL = MDMap.getString("TARGETVAL");//维度名称
						String REFERENCEELEORIGIN = MDMap.getString("REFERENCEELE");//参考要素
						String TARGETSCOREORIGIN = MDMap.getString("TARGETSCORE");//实际得分
						String SCOREEVIORIGIN = MDMap.getString("SCOREEVI");//评分依据

						String REFERENCEELE = "";
						String TARGETSCORE = "";
						String SCOREEVI = "";

						if(null!=REFERENCEELEORIGIN&&!REFERENCEELEORIGIN.equals("")){
							// The "__eol__" markers in the stored text become real line breaks in
							// the reference and evidence fields.
							REFERENCEELE = REFERENCEELEORIGIN.replaceAll("__eol__", "\n");
						}
						if(null!=TARGETSCOREORIGIN&&!TARGETSCOREORIGIN.equals("")){
							// The marker is stripped from the score before parsing, so
							// "3.5__eol__" turns into "3.5" and is then formatted.
							TARGETSCORE = TARGETSCOREORIGIN.replaceAll("__eol__", "");
							TARGETSCORE = numberformat.format(Float.parseFloat(TARGETSCORE));
						}
						if(null!=SCOREEVIORIGIN&&!SCOREEVIORIGIN.equals("")){
							SCOREEVI = SCOREEVIORIGIN.replaceAll("__eol__", "\n");
						}

						MDDataMap = new HashMap<String, Object>();
						MDDataMap.put("TARGETKEY", TARGETKEY);
						MDDataMap.put("TARGETVAL", TARGETVAL);
						MDDataMap.put("REFERENCEELE", REFERENCEELE);
						MDDataMap.put("TARGETSCORE", TARGETSCORE);
						MDDataMap.put("SCOREEVI", SCOREEVI);
						MDDataMaps.add(MDDataMap);
					}

					// Both keys are set only when the header row and at least one detail row
					// exist.
					ro.put("MFDataMap", MFDataMap);
					ro.put("MDDataMaps", MDDataMaps);
				}
			}
		} else{
			//根据筛选进行评分读取展示
			if((field!=null && !field.equals("")) && (cycle==null || cycle.equals(""))){//无周期
				ro.err("请指定【评估周期】");
			} else if((field==null || field.equals("")) && (cycle!=null && !cycle.equals(""))){//无领域
				ro.err("请指定【所属领域】");
			} else {
				//根据评估领域+评估周期定位评分数据
				RowMap MFMap = DBSql.getMap("SELECT MF.BINDID,MF.FIELDTARGET AS FIELDTARGETKEY,BF.FRAMENAME AS FIELDTARGETVAL,MF.MRLEVELSCORE,MF.ASSESSSCORE,MF.ASSESSDATE,MF.ASSESSMEMBER FROM BO_EU_MATURITY_FIELD MF LEFT JOIN BO_EU_PAL_FRAME BF ON MF.FIELDTARGET=BF.FRAMEID WHERE MF.FIELDTARGET=? AND MF.ASSESSCYCLE=?", field, cycle);
				if(null==MFMap || MFMap.isEmpty()){
					ro.info("暂无评估记录");
				} else{
					// BINDID links the header to its detail rows in BO_EU_MATURITY_DETAIL.
					String BINDID = MFMap.getString("BINDID");//唯一绑定流水号

					List<RowMap> MDMaps = DBSql.getMaps("SELECT MT.TARGETKEY,MT.TARGETVAL,MD.REFERENCEELE,MD.TARGETSCORE,MD.SCOREEVI FROM BO_EU_MATURITY_DETAIL MD LEFT JOIN BO_EU_MATURITY_TARGET MT ON MD.TARGETVAL=MT.TARGETKEY WHERE MD.BINDID='" + BINDID + "' ORDER BY TARGETKEY ASC");
					if(null==MDMaps || MDMaps.isEmpty()){
						ro.info("暂无评分明细");
					} else {

						// From here the steps repeat the default branch, so the two must be
						// changed together to keep the output identical.
						String FIELDTARGETKEY = MFMap.getString("FIELDTARGETKEY");//领域ID
						String FIELDTARGETVAL = MFMap.getString("FIELDTARGETVAL");//领域名称
						String MRLEVELSCORE = MFMap.getString("MRLEVELSCORE");//评估等级
						String ASSESSSCOREORIGIN = MFMap.getString("ASSESSSCORE");//总分
						String ASSESSDATE = MFMap.getString("ASSESSDATE");//评估时间
						StringBuilder ASSESSMEMBER = new StringBuilder();//评估人名称,从userID查到user
						String AMUidOrigin = MFMap.getString("ASSESSMEMBER");//评估人名称,从userID查到user
						//先通过uid查到用户，再取用户名
						if(null!=AMUidOrigin && !AMUidOrigin.equals("")){
							// Same member-name resolution as the default branch: unresolved IDs
							// are dropped and each name gets a leading comma.
							String[] AMUids = AMUidOrigin.split(",");
							ArrayList<String> AMNames = new ArrayList<String>();
							for(String amUid:AMUids){
								UserModel AMUser = SDK.getORGAPI().getUser(amUid);
								if(null!=AMUser){
									String AMName = AMUser.getUserName();
									AMNames.add(AMName);
								}
							}
							for(String amName:AMNames){
								ASSESSMEMBER.append(","+amName);
							}
						}

						String ASSESSSCORE ="";//总分格式化为最多2位小数
						if(null!=ASSESSSCOREORIGIN&&!ASSESSSCOREORIGIN.equals("")){
							ASSESSSCORE = numberformat.format(Float.parseFloat(ASSESSSCOREORIGIN));
						}

						MFDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						MFDataMap.put("FIELDTARGETVAL", FIELDTARGETVAL);
						MFDataMap.put("MRLEVELSCORE", MRLEVELSCORE);
						MFDataMap.put("ASSESSSCORE", ASSESSSCORE);
						MFDataMap.put("ASSESSDATE", ASSESSDATE);
						MFDataMap.put("ASSESSMEMBER", ASSESSMEMBER);//评估人名称


						// Each detail row gets the same marker cleanup and score formatting as in
						// the default branch.
						for(RowMap MDMap : MDMaps){
							String TARGETKEY = MDMap.getString("TARGETKEY");//维度ID
							String TARGETVAL = MDMap.getString("TARGETVAL");//维度名称
							String REFERENCEELEORIGIN = MDMap.getString("REFERENCEELE");//参考要素
							String TARGETSCOREORIGIN = MDMap.getString("TARGETSCORE");//实际得分
							String SCOREEVIORIGIN = MDMap.getString("SCOREEVI");//评分依据

							String REFERENCEELE = "";
							String TARGETSCORE = "";
							String SCOREEVI = "";

							if(null!=REFERENCEELEORIGIN&&!REFERENCEELEORIGIN.equals("")){
								REFERENCEELE = REFERENCEELEORIGIN.replaceAll("__eol__", "\n");
							}
							if(null!=TARGETSCOREORIGIN&&!TARGETSCOREORIGIN.equals("")){
								TARGETSCORE = TARGETSCOREORIGIN.replaceAll("__eol__", "");
								TARGETSCORE = numberformat.format(Float.parseFloat(TARGETSCORE));
							}
							if(null!=SCOREEVIORIGIN&&!SCOREEVIORIGIN.equals("")){
								SCOREEVI = SCOREEVIORIGIN.replaceAll("__eol__", "\n");
							}

							MDDataMap = new HashMap<String, Object>();
							MDDataMap.put("TARGETKEY", TARGETKEY);
							MDDataMap.put("TARGETVAL", TARGETVAL);
							MDDataMap.put("REFERENCEELE", REFERENCEELE);
							MDDataMap.put("TARGETSCORE", TARGETSCORE);
							MDDataMap.put("SCOREEVI", SCOREEVI);
							MDDataMaps.add(MDDataMap);
						}
						// Response keys are the same as in the default branch, so the client
						// renders both the same way.
						ro.put("MFDataMap", MFDataMap);
						ro.put("MDDataMaps", MDDataMaps);
					}
				}
			}
		}

		return ro.toString();
	}

	public String queryTerms4(UserContext uc, RequestParams params) {
		// The first option, "total", is the value maturityField treats as no filter; then one
		// option per maturity target row, in database order.
		ResponseObject ro = ResponseObject.newOkResponse();

		ArrayList<Map> paramELDSMaps = new ArrayList<Map>();
		HashMap<String,Object> paramELDSMap = new HashMap<String, Object>();

		List<RowMap> ELDSMaps = DBSql.getMaps("SELECT TARGETKEY,TARGETVAL FROM BO_EU_MATURITY_TARGET");

		//ELDS成熟度数值概览筛选
		paramELDSMap = new HashMap<String, Object>();
		// "total" with the label "全部" always heads the list, ahead of the database rows.
		paramELDSMap.put("termsKey","total");
		paramELDSMap.put("termsVal","全部");
		paramELDSMaps.add(paramELDSMap);

		for(RowMap eldsmap : ELDSMaps){
			paramELDSMap = new HashMap<String, Object>();
			paramELDSMap.put("termsKey", eldsmap.getString("TARGETKEY"));
			paramELDSMap.put("termsVal", eldsmap.getString("TARGETVAL"));
			paramELDSMaps.add(paramELDSMap);
		}

		ro.put("paramELDSMaps",paramELDSMaps);

		return ro.toString();
	}

	public String maturityField(UserContext uc, RequestParams params) {
		// Compares each field's score in the fixed assessment cycle, either the total score or the
		// score of one chosen maturity target.
		ResponseObject ro = ResponseObject.newOkResponse();
		NumberFormat numberformat=NumberFormat.getInstance();//保留小数位格式化
		// One fraction digit at most here, unlike the two digits used in processMaturity; 3.46
		// becomes "3.5".
		numberformat.setMaximumFractionDigits(1);

		HashMap<String,Object> fieldDataMap = new HashMap<String, Object>();//单次领域评分
		ArrayList<Map> fieldDataMaps = new ArrayList<Map>();//单次领域评分Maps
		// The cycle filter is this fixed value, compared as text with ASSESSCYCLE; it is not taken
		// from the clock.
		Integer nowYear = 2022;//定义当前筛选时间点

		//获取ELDS块选项
		String ELDSKey = params.get("ELDSKey");

		//如果ELDS条件有筛选，输出单次对应的领域情况
		if(null!=ELDSKey&& !ELDSKey.equals("")&&!ELDSKey.equals("total")){
			//筛选出当次带有对应成熟度块的评估记录的领域
			List<RowMap> targetMaturityMaps = DBSql.getMaps("SELECT MF.BINDID,MF.FIELDTARGET AS FIELDTARGETKEY,BF.FRAMENAME AS FIELDTARGETVAL,MF.ASSESSSCORE,MF.AIMVALUE,MT.TARGETKEY,MT.TARGETVAL,MD.TARGETSCORE,BF.FRAMEORDERINDEX FROM BO_EU_MATURITY_FIELD MF LEFT JOIN BO_EU_PAL_FRAME BF ON MF.FIELDTARGET=BF.FRAMEID INNER JOIN BO_EU_MATURITY_DETAIL MD ON MF.BINDID=MD.BINDID LEFT JOIN BO_EU_MATURITY_TARGET MT ON MD.TARGETVAL=MT.TARGETKEY WHERE MF.ASSESSCYCLE='" + nowYear + "' AND MD.TARGETVAL=? ORDER BY TO_NUMBER(BF.FRAMEORDERINDEX) ASC,MF.UPDATEDATE ASC", ELDSKey);
			// The INNER JOIN on details keeps only fields that have a detail row for the chosen
			// target; rows are ordered by frame order and then by update date, so a field with
			// several matching rows appears several times.
			if(null == targetMaturityMaps || targetMaturityMaps.isEmpty()){
				ro.info("暂无评估记录");
			} else{
				for(RowMap targetMaturityMap : targetMaturityMaps){
					fieldDataMap = new HashMap<String, Object>();
					String FIELDTARGETKEY = targetMaturityMap.getString("FIELDTARGETKEY");//领域ID
					String FIELDTARGETVAL = targetMaturityMap.getString("FIELDTARGETVAL");//领域名称
					// TARGETSCORE is the chosen target's score, not the total; "__eol__" is
					// stripped before parsing and formatting.
					String TARGETSCORE = targetMaturityMap.getString("TARGETSCORE");
					if(null!=TARGETSCORE && !TARGETSCORE.equals("")){
						TARGETSCORE = TARGETSCORE.replaceAll("__eol__", "");
						TARGETSCORE = numberformat.format(Float.parseFloat(TARGETSCORE));
					}
					// AIMVALUE is formatted the same way; an empty or null value passes through
					// unchanged.
					String AIMVALUE = targetMaturityMap.getString("AIMVALUE");
					if(null!=AIMVALUE && !AIMVALUE.equals("")){
						AIMVALUE=numberformat.format(Float.parseFloat(AIMVALUE));
					}

					// The same six fixed keys as in queryTerms3 get hard-coded labels, so the
					// labels match the filter options.
					if(FIELDTARGETKEY.equals("MATURITYTOTAL")){
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", "公司级");
						fieldDataMap.put("TARGETSCORE", TARGETSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					} else if(FIELDTARGETKEY.equals("GY")){
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", "国际业务");
						fieldDataMap.put("TARGETSCORE", TARGETSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					} else if(FIELDTARGETKEY.equals("SN")){
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", "酸奶");
						fieldDataMap.put("TARGETSCORE", TARGETSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					} else if(FIELDTARGETKEY.equals("NL")){
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", "奶酪");
						fieldDataMap.put("TARGETSCORE", TARGETSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					} else if(FIELDTARGETKEY.equals("LY")){
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", "冷饮");
						fieldDataMap.put("TARGETSCORE", TARGETSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					} else if(FIELDTARGETKEY.equals("NF")){
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", "奶粉");
						fieldDataMap.put("TARGETSCORE", TARGETSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					} else {
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", FIELDTARGETVAL);
						fieldDataMap.put("TARGETSCORE", TARGETSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					}
					fieldDataMaps.add(fieldDataMap);
				}
				// In this branch the score key is TARGETSCORE.
				ro.put("fieldDataMaps",fieldDataMaps);
			}
		} else{//默认获取全部领域当次评估结果

			//获取当次全部领域的评估记录
			List<RowMap> defaultMaturityMaps = DBSql.getMaps("SELECT MF.BINDID,MF.FIELDTARGET AS FIELDTARGETKEY,BF.FRAMENAME AS FIELDTARGETVAL,MF.ASSESSSCORE,MF.AIMVALUE,BF.FRAMEORDERINDEX FROM BO_EU_MATURITY_FIELD MF LEFT JOIN BO_EU_PAL_FRAME BF ON MF.FIELDTARGET=BF.FRAMEID WHERE MF.ASSESSCYCLE='" + nowYear + "' ORDER BY TO_NUMBER(BF.FRAMEORDERINDEX) ASC,MF.UPDATEDATE ASC");
			// The default query reads ASSESSSCORE instead of TARGETSCORE, so the score key in
			// fieldDataMaps depends on whether a target was chosen.
			if(null == defaultMaturityMaps || defaultMaturityMaps.isEmpty()){
				ro.info("暂无评估记录");
			} else{
				for(RowMap defaultMaturityMap : defaultMaturityMaps){
					fieldDataMap = new HashMap<String, Object>();
					String FIELDTARGETKEY = defaultMaturityMap.getString("FIELDTARGETKEY");//领域ID
					String FIELDTARGETVAL = defaultMaturityMap.getString("FIELDTARGETVAL");//领域名称
					String ASSESSSCORE = defaultMaturityMap.getString("ASSESSSCORE");
					if(null!=ASSESSSCORE && !ASSESSSCORE.equals("")){
						// Total score at one fraction digit, for example 78.25 shown as "78.2" or
						// "78.3" depending on the formatter's rounding of the float.
						ASSESSSCORE = numberformat.format(Float.parseFloat(ASSESSSCORE));
					}
					String AIMVALUE = defaultMaturityMap.getString("AIMVALUE");
					if(null!=AIMVALUE && !AIMVALUE.equals("")){
						AIMVALUE=numberformat.format(Float.parseFloat(AIMVALUE));
					}

					if(FIELDTARGETKEY.equals("MATURITYTOTAL")){
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", "公司级");
						fieldDataMap.put("ASSESSSCORE", ASSESSSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					} else if(FIELDTARGETKEY.equals("GY")){
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", "国际业务");
						fieldDataMap.put("ASSESSSCORE", ASSESSSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					} else if(FIELDTARGETKEY.equals("SN")){
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", "酸奶");
						fieldDataMap.put("ASSESSSCORE", ASSESSSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					} else if(FIELDTARGETKEY.equals("NL")){
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", "奶酪");
						fieldDataMap.put("ASSESSSCORE", ASSESSSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					} else if(FIELDTARGETKEY.equals("LY")){
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", "冷饮");
						fieldDataMap.put("ASSESSSCORE", ASSESSSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					} else if(FIELDTARGETKEY.equals("NF")){
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", "奶粉");
						fieldDataMap.put("ASSESSSCORE", ASSESSSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					} else {
						fieldDataMap.put("FIELDTARGETKEY", FIELDTARGETKEY);
						fieldDataMap.put("FIELDTARGETVAL", FIELDTARGETVAL);
						fieldDataMap.put("ASSESSSCORE", ASSESSSCORE);
						fieldDataMap.put("AIMVALUE", AIMVALUE);
					}
					fieldDataMaps.add(fieldDataMap);
				}
				// Both branches return the list under fieldDataMaps, with different score keys.
				ro.put("fieldDataMaps",fieldDataMaps);
			}
		}

		return ro.toString();
	}

	//信息系统分布图
	public String sysDistribution(UserContext uc, RequestParams params) {
		// Counts node rows per information system for the distribution chart.
		ResponseObject ro = ResponseObject.newOkResponse();
		HashMap<String,Object> sysDistributionmap = new HashMap<String, Object>();//单个系统的节点数
		ArrayList<Map> sysDistributionmaps = new ArrayList<Map>();//各系统节点数Maps
		// Counts cover every node row with a non-null ITSYSVAL, without the file-state or method
		// filters that the node analysis methods apply.
		List<RowMap> systemMaps = DBSql.getMaps("SELECT ITSYSVAL,COUNT(*)SYSNUM FROM BO_EU_PAL_FILENODE5 WHERE ITSYSVAL IS NOT NULL GROUP BY ITSYSVAL");

		for(RowMap systemMap : systemMaps){
			sysDistributionmap = new HashMap<String, Object>();
			sysDistributionmap.put("systemName",systemMap.getString("ITSYSVAL"));
			// systemCount is read with getInt and placed in the response as a number.
			sysDistributionmap.put("systemCount",systemMap.getInt("SYSNUM"));
			sysDistributionmaps.add(sysDistributionmap);
		}

		ro.put("sysDistribution",sysDistributionmaps);

		return ro.toString();
	}

	//流程节点分析
	public String nodeAnalysisTerms(UserContext uc, RequestParams params) {
		long start = System.currentTimeMillis();

		// Builds the same department and field trees as queryTerms2, for the node analysis page;
		// the queries and key mapping must match to keep both pages' trees alike.
		ResponseObject ro = ResponseObject.newOkResponse();

		//部门树，排除指定的部门
		List<RowMap> deptMaps = DBSql.getMaps("SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX FROM ORGDEPARTMENT WHERE COMPANYID='8911e732-b42a-4556-853f-ad32761bcbee' AND CLOSED='0' AND ID not in ('5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe','e79281b1-2f81-4895-b30e-9f96e9ad0e2c','53d3076d-cd2d-4f5b-bacb-8e93273e9f44','9c795620-93c6-485c-b9fa-93536c988da8','12d42abb-a58f-411b-8c71-0a421a27eafc','65048aee-157f-49f2-a2dc-5903dd26f519')");
		String nodeType = null;
		ArrayList<Map> deptNodes = new ArrayList<Map>();//部门树 节点列表
		for(RowMap deptMap:deptMaps){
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
		//根据节点列表构建部门树
		List<Map> deptTreeNodes = TreeUtil.buildTree("1", deptNodes, "0", "dept","3",null);

		//L1产业分类树
		ArrayList<Map> frameList = new ArrayList<Map>();
		ArrayList<Map> fieldMaps = new ArrayList<Map>();//领域树 节点列表

		// L1 frames are expanded with hasRoot "Y", as in queryTerms2.
		List<RowMap> L1Maps = DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMETYPE,FRAMEORDERINDEX FROM BO_EU_PAL_FRAME WHERE FRAMELEVEL=1 AND FRAMETYPE IS NOT NULL " );
		String hasRoot = "Y";
		if(null!=L1Maps&&!L1Maps.isEmpty()){
			for(RowMap l1Map:L1Maps){
				String L1ID = l1Map.getString("FRAMEID");

				//构造一次领域树
				frameList = new ArrayList<Map>();
				frameList = GetNodesUtil.getChildFrame(L1ID, hasRoot, frameList);
				fieldMaps.addAll(frameList);
			}
		}

		//修改key值，把fieldMaps的key修改为新key值
		ArrayList<Map> fieldNodes = new ArrayList<Map>();//领域树 节点列表
		// Same key renaming as queryTerms2, with the same NumberFormatException on a missing order
		// index or level.
		for(Map fieldMap:fieldMaps){
			HashMap<String, Object> fieldNode = new HashMap<String, Object>();
			fieldNode.put("ID", String.valueOf(fieldMap.get("FRAMEID")));
			fieldNode.put("PARENTID", String.valueOf(fieldMap.get("FRAMEPARENTID")));
			fieldNode.put("name", String.valueOf(fieldMap.get("FRAMENAME")));
			fieldNode.put("ORDERINDEX", Integer.valueOf(String.valueOf(fieldMap.get("FRAMEORDERINDEX"))));
			fieldNode.put("TLEVEL", Integer.valueOf(String.valueOf(fieldMap.get("FRAMELEVEL"))));
			fieldNodes.add(fieldNode);
		}
		List<Map> fieldTreeNodes  = TreeUtil.buildTree("1", fieldNodes, "process", null,null,null);

		// Response keys match those of queryTerms2.
		ro.put("deptTreeNodes",deptTreeNodes);
		ro.put("fieldTreeNodes",fieldTreeNodes);

		long end = System.currentTimeMillis();
		return ro.toString();
	}

	//流程节点分析,图表展示
	public String nodeAnalysis(UserContext uc, RequestParams params) {
		// Classifies the process nodes of active files into approval and operation kinds and
		// reports counts and percentages, after optional department and field filters.
		ResponseObject ro = ResponseObject.newOkResponse();
		String unit = params.get("unit");//部门
		String field = params.get("field");//领域

		System.out.println("==========unit========>"+unit);
		System.out.println("=========field=========>"+field);

		// Same rule as processCONND: with a department chosen, a field of "all" or any substring
		// of it is cleared, and field must be non-null here.
		if(UtilString.isNotEmpty(unit)){
			if("all".contains(field)){
				field = "";
			}
		}
		ArrayList<String> deptIDList = new ArrayList<String>();//部门ID递归结果
		ArrayList<Map> fieldList = new ArrayList<Map>();//领域ID递归结果
		NumberFormat numberformat=NumberFormat.getInstance();//保留小数位格式化
		numberformat.setMaximumFractionDigits(2);

		// The WHERE conditions on BF columns drop nodes whose file is missing or inactive, so the
		// LEFT JOIN acts as an inner join; only EPC and flowchart files are kept.
		List<RowMap> nodeRowMaps = DBSql.getMaps("SELECT BN.NODEID,BN.NODETYPE,BF.FILEID,BF.PLPARENTID,BF.PUBDEPT FROM BO_EU_PAL_FILENODE5 BN LEFT JOIN BO_EU_PAL_FILE1 BF ON BN.PLID=BF.FILEID WHERE BF.FILESTATE='1' AND BF.PLMETHODID in ('process.epc','process.flowchart')");
		ArrayList<RowMap> nodeHandleMaps = new ArrayList<RowMap>();//筛选出来的结果清单


		// With neither filter, the prebuilt rows of TYPE '流程节点总数' are returned.
		if(!UtilString.isNotEmpty(unit) && !UtilString.isNotEmpty(field)){
			//直接从BO表读取预置数据
			List<BO> list = SDK.getBOAPI().query("BO_EU_FILE_OPERATIONNODE").addQuery("TYPE = ","流程节点总数").list();
			for(BO bo:list){
				String data = bo.getString("NODEDATA");
				String name = bo.getString("NAME");
				// These three names are parsed to integers and the rest stay strings;
				// Integer.parseInt throws when NODEDATA is not numeric text.
				if("operationNodeNum".equals(name) || "approvalNodeNum".equals(name) || "nodeTotalNum".equals(name)){
					ro.put(name, Integer.parseInt(data));
				} else {
					ro.put(name, data);
				}
			}
		} else{
			//对数据进行筛选
			if(null!=unit && !unit.equals("")){
				// Unlike processCONND, nodeRowMaps is reassigned after both the "all" case and a
				// specific department, so the field filter below always reads the department
				// result.
				if("all".equals(unit)){//选择全部
					for(RowMap fileRowMap :nodeRowMaps){
						nodeHandleMaps.add(fileRowMap);
					}
				} else{
					nodeHandleMaps = new ArrayList<RowMap>();//筛选出来的节点结果
					//如果筛选中有部门，先获取其下所有子部门ID
					deptIDList = new ArrayList<String>();//部门ID递归结果
					// Descendant department IDs of the chosen unit are matched against PUBDEPT as
					// text.
					deptIDList = GetNodesUtil.getChildDept(unit,deptIDList);

					for(String deptID : deptIDList){
						for (RowMap fileMap : nodeRowMaps) {
							// A node is added once, whatever the number of department IDs whose
							// text its PUBDEPT contains.
							if(fileMap.getString("PUBDEPT").contains(deptID) && !nodeHandleMaps.contains(fileMap)){
								nodeHandleMaps.add(fileMap);
							}
						}
					}
				}
				nodeRowMaps = nodeHandleMaps;
			}

			if(null!=field && !field.equals("")) {
				// This case only runs without a department, when nodeHandleMaps is still empty, so
				// it ends up holding every row.
				if ("all".equals(field)) {//选择全部
					for (RowMap fileRowMap : nodeRowMaps) {
						nodeHandleMaps.add(fileRowMap);
					}
				} else {
					nodeHandleMaps = new ArrayList<RowMap>();//筛选出来的节点结果
					fieldList = new ArrayList<Map>();//领域ID递归结果
					//如果筛选中有领域，先获取其下所有子领域
					fieldList = GetNodesUtil.getChildFrame(field, "", fieldList);
					for (Map fieldMap : fieldList) {
						String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
						for (RowMap fileMap : nodeRowMaps) {
							if (fileMap.getString("PLPARENTID").equals(fieldID)) {
								nodeHandleMaps.add(fileMap);
							}
						}
					}
				}
				// The field result replaces nodeRowMaps, so department and field filters combine
				// as an intersection.
				nodeRowMaps = nodeHandleMaps;
			}

			Integer nodeTotalNum = 0;//流程节点总数
			Integer approvalNodeNum = 0;	//线上审批节点
			Integer operationNodeNum = 0;	//运营配置节点
			Integer onlineNodeNum = 0;		//线上审批节点 细分为线上+线下
			Integer itsysNodeNum = 0;		//运营配置节点细分为信息系统节点

			String approvalRrationate = "0";
			String operationRate = "0";
			String onlineRate = "0";
			String itsysRate = "0";

			//如果没有查询到数据
			if(null==nodeRowMaps||nodeRowMaps.isEmpty()){
				nodeTotalNum = 0;
				approvalNodeNum = 0;
				operationNodeNum = 0;
				onlineNodeNum = 0;
				itsysNodeNum = 0;

				approvalRrationate = "0";
				operationRate = "0";
				onlineRate = "0";
				itsysRate = "0";
				ro.ok("暂无节点");
				ro.put("nodeTotalNum",nodeTotalNum);
				ro.put("approvalNodeNum",approvalNodeNum);
				ro.put("approvalRrationate",approvalRrationate);
				ro.put("onlineRate",onlineRate);
				ro.put("operationNodeNum",operationNodeNum);
				ro.put("operationRate",operationRate);
				ro.put("itsysRate",itsysRate);
			} else {
				//如果查询到数据
				nodeTotalNum = nodeRowMaps.size();
				approvalNodeNum = 0;	//线上审批节点
				operationNodeNum = 0;	//运营配置节点
				onlineNodeNum = 0;		//线上审批节点 细分为线上+线下
				itsysNodeNum = 0;		//运营配置节点细分为信息系统节点

				for(RowMap nodeRowMap : nodeRowMaps){
					// approval = method_approval_node or method_service_node; operation =
					// method_approval_node3 or method_service_node4; online is the
					// method_approval_node part of approval and itsys the method_approval_node3
					// part of operation.
					if(nodeRowMap.getString("NODETYPE").equals("method_approval_node") || nodeRowMap.getString("NODETYPE").equals("method_service_node")){//线上审批节点
						approvalNodeNum++;
					}
					if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3") || nodeRowMap.getString("NODETYPE").equals("method_service_node4")){//运营配置节点
						operationNodeNum++;
					}
					if(nodeRowMap.getString("NODETYPE").equals("method_approval_node")){//线上审批节点 细分为线上+线下  线上为信息系统办理
						onlineNodeNum++;
					}
					if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3")){//运营配置节点细分为信息系统节点
						itsysNodeNum++;
					}
				}

				// 10 nodes with 4 approval (3 of them method_approval_node) and 2 operation (1
				// method_approval_node3) give approvalRrationate "40", operationRate "20",
				// onlineRate "75" and itsysRate "50".
				approvalRrationate = numberformat.format((float) approvalNodeNum / (float) nodeTotalNum*100);
				operationRate = numberformat.format((float) operationNodeNum / (float) nodeTotalNum*100);
				// Sub-rates are shares of their class, not of the total, and are "0" when the
				// class is empty.
				onlineRate = approvalNodeNum != 0 ? numberformat.format((float) onlineNodeNum / (float) approvalNodeNum*100) : "0";
				itsysRate = operationNodeNum != 0 ? numberformat.format((float) itsysNodeNum / (float) operationNodeNum*100) : "0";

				// The key is spelled "approvalRrationate" and the client must use that exact name;
				// the online and itsys counts themselves are not returned, only their rates.
				ro.put("nodeTotalNum",nodeTotalNum);
				ro.put("approvalNodeNum",approvalNodeNum);
				ro.put("approvalRrationate",approvalRrationate);
				ro.put("onlineRate",onlineRate);
				ro.put("operationNodeNum",operationNodeNum);
				ro.put("operationRate",operationRate);
				ro.put("itsysRate",itsysRate);
			}
		}

		return ro.toString();
	}


	//部门节点属性分析,左侧树结构查询
	public String deptNodeAttrTerms(UserContext uc, RequestParams params) {
		// Returns only the field tree, built the same way as in queryTerms2, for the department
		// node attribute page.
		ResponseObject ro = ResponseObject.newOkResponse();

		//L1产业分类树
		ArrayList<Map> frameList = new ArrayList<Map>();
		ArrayList<Map> fieldMaps = new ArrayList<Map>();//领域树 节点列表

		// L1 frames with a frame type are expanded with hasRoot "Y", as on the other tree pages.
		List<RowMap> L1Maps = DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMETYPE,FRAMEORDERINDEX FROM BO_EU_PAL_FRAME WHERE FRAMELEVEL=1 AND FRAMETYPE IS NOT NULL " );
		String hasRoot = "Y";
		if(null!=L1Maps&&!L1Maps.isEmpty()){
			for(RowMap l1Map:L1Maps){
				String L1ID = l1Map.getString("FRAMEID");

				//构造一次领域树
				frameList = new ArrayList<Map>();
				frameList = GetNodesUtil.getChildFrame(L1ID, hasRoot, frameList);
				fieldMaps.addAll(frameList);
			}
		}

		//修改key值，把fieldMaps的key修改为新key值
		ArrayList<Map> fieldNodes = new ArrayList<Map>();//领域树 节点列表
		// Same key renaming as the other tree methods, with Integer order index and level.
		for(Map fieldMap:fieldMaps){
			HashMap<String, Object> fieldNode = new HashMap<String, Object>();
			fieldNode.put("ID", String.valueOf(fieldMap.get("FRAMEID")));
			fieldNode.put("PARENTID", String.valueOf(fieldMap.get("FRAMEPARENTID")));
			fieldNode.put("name", String.valueOf(fieldMap.get("FRAMENAME")));
			fieldNode.put("ORDERINDEX", Integer.valueOf(String.valueOf(fieldMap.get("FRAMEORDERINDEX"))));
			fieldNode.put("TLEVEL", Integer.valueOf(String.valueOf(fieldMap.get("FRAMELEVEL"))));
			fieldNodes.add(fieldNode);
		}
		List<Map> fieldTreeNodes  = TreeUtil.buildTree("1", fieldNodes, "process", null,null,null);

		// No department tree is returned here, because the department rows come from the BD and FD
		// lists instead.
		ro.put("fieldTreeNodes",fieldTreeNodes);
		return ro.toString();
	}

	//部门节点属性分析,审批
	public String deptNodeAttrApproval(UserContext uc, RequestParams params) {
		// Per listed BD and FD department, counts approval nodes and their share of the
		// department's nodes, plus the online share of those approval nodes, optionally within one
		// field.
		ResponseObject ro = ResponseObject.newOkResponse();
		String field = params.get("field");//领域
		ArrayList<Map> fieldList = new ArrayList<Map>();//领域ID递归结果
		ArrayList<String> deptIDList = new ArrayList<String>();//部门ID递归结果
		NumberFormat numberformat=NumberFormat.getInstance();//保留小数位格式化
		numberformat.setMaximumFractionDigits(2);

		HashMap<String,Object> deptNodeCountMap = new HashMap<String, Object>();//单部门审批节点数
		ArrayList<Map> BDApprovalNodeCountMaps = new ArrayList<Map>();//BD部门审批节点数Maps
		ArrayList<Map> FDApprovalNodeCountMaps = new ArrayList<Map>();//FD部门审批节点数Maps

		ArrayList<Map> BDApprovalNodeRateMaps = new ArrayList<Map>();//BD部门审批节点率Maps
		ArrayList<Map> FDApprovalNodeRateMaps = new ArrayList<Map>();//FD部门审批节点率Maps

		ArrayList<Map> BDApprovalOLNodeRateMaps = new ArrayList<Map>();//BD流程细分线上办理比例Maps
		ArrayList<Map> FDApprovalOLNodeRateMaps = new ArrayList<Map>();//FD流程细分线上办理比例Maps

		// Same active process node rows as nodeAnalysis: nodes of EPC and flowchart files with
		// FILESTATE '1'.
		List<RowMap> nodeRowMaps = DBSql.getMaps("SELECT BN.NODEID,BN.NODETYPE,BF.FILEID,BF.PLPARENTID,BF.PUBDEPT FROM BO_EU_PAL_FILENODE5 BN LEFT JOIN BO_EU_PAL_FILE1 BF ON BN.PLID=BF.FILEID WHERE BF.FILESTATE='1' AND BF.PLMETHODID in ('process.epc','process.flowchart')");
		ArrayList<RowMap> nodeHandleMaps = new ArrayList<RowMap>();//按照筛选筛出来的结果清单


		// The departments to report are the BD and FD rows of the abbreviation table, each
		// reported under its ABBREVIATION.
		List<RowMap> BDInfoMaps =  DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'");
		List<RowMap> FDInfoMaps =  DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'");

		Integer nodeTotalNum = 0;//流程节点总数
		Integer approvalNodeNum = 0;	//线上审批节点

		Integer approvalOLNodeNum = 0;	//线上办理节点变量

		String approvalRate = "0";//流程节点占比
		String approvalOLRate = "0";//线上办理节点占比


		// Any non-empty field, "all" included, triggers a live recount; without a field, the
		// prebuilt rows of TYPE '审批节点信息' are returned.
		if(UtilString.isNotEmpty(field)){
			if(null!=field && !field.equals("")){
				// For "all", every node row is copied, and the reassignment below keeps the full
				// list.
				if("all".equals(field)){
					for (RowMap nodeRowMap : nodeRowMaps) {
						nodeHandleMaps.add(nodeRowMap);
					}
				} else{
					nodeHandleMaps = new ArrayList<RowMap>();
					fieldList = new ArrayList<Map>();//领域ID递归结果
					//如果筛选中有领域，先获取其下所有子领域
					fieldList = GetNodesUtil.getChildFrame(field,"", fieldList);

					for(Map fieldMap:fieldList){
						String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
						for (RowMap nodeRowMap : nodeRowMaps) {
							if(nodeRowMap.getString("PLPARENTID").equals(fieldID)){
								nodeHandleMaps.add(nodeRowMap);
							}
						}
					}
				}
				nodeRowMaps = nodeHandleMaps;
			}

			//读取BD部门信息
			if(null!=BDInfoMaps && !BDInfoMaps.isEmpty()){
				for (RowMap bdInfoMap : BDInfoMaps) {//遍历单个BD部门

					// Counters restart for each department, so each entry reflects only its own
					// nodes.
					nodeTotalNum = 0;//流程节点总数
					approvalNodeNum = 0;	//线上审批节点变量
					approvalOLNodeNum = 0;	//线上办理节点变量

					//找到对应部门下的所有子部门
					String bdDeptID = bdInfoMap.getString("DEPTID");

					//根据部门ID获取部门下的所有子部门id
					deptIDList = new ArrayList<String>();//部门ID递归结果
					// Each listed department is expanded to its descendant IDs. A node counts
					// toward a department once when its PUBDEPT contains any ID of that
					// list.
					deptIDList = GetNodesUtil.getChildDept(bdDeptID,deptIDList);
					if(null!=deptIDList && !deptIDList.isEmpty()){
						//遍历所有节点行，通过节点的部门属性与部门ID的包含关系判断节点是否在部门下
						Set<RowMap> countedNodes = new HashSet<>();
						for(String deptID : deptIDList){
							for (RowMap nodeRowMap : nodeRowMaps) {
								if (nodeRowMap.getString("PUBDEPT").contains(deptID) && countedNodes.add(nodeRowMap)) {
									nodeTotalNum++;
									// The approval class is method_approval_node or
									// method_service_node; the online part is method_approval_node
									// alone.
									if (nodeRowMap.getString("NODETYPE").equals("method_approval_node") || nodeRowMap.getString("NODETYPE").equals("method_service_node")) {//线上审批节点
										approvalNodeNum++;
									}
									if (nodeRowMap.getString("NODETYPE").equals("method_approval_node")) {//线上审批节点 细分为线上+线下  线上为信息系统办理
										approvalOLNodeNum++;
									}
								}
							}
						}
					}

					//统计审批节点数
					deptNodeCountMap = new HashMap<String, Object>();
					// Three parallel lists get one entry per department, in the same order, keyed
					// by deptID and deptName.
					deptNodeCountMap.put("deptID", bdDeptID);
					deptNodeCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
					deptNodeCountMap.put("approvalNodeNum", approvalNodeNum);
					BDApprovalNodeCountMaps.add(deptNodeCountMap);

					//统计审批节点占比
					if(nodeTotalNum!=0){
						approvalRate = numberformat.format((float) approvalNodeNum / (float) nodeTotalNum*100);
					} else {
						approvalRate = "0";
					}
					deptNodeCountMap = new HashMap<String, Object>();
					deptNodeCountMap.put("deptID", bdDeptID);
					deptNodeCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
					deptNodeCountMap.put("approvalRate", approvalRate);
					BDApprovalNodeRateMaps.add(deptNodeCountMap);

					//统计线上办理占比
					if(approvalNodeNum!=0){
						approvalOLRate = numberformat.format((float) approvalOLNodeNum / (float) approvalNodeNum*100);
					} else {
						approvalOLRate = "0";
					}
					deptNodeCountMap = new HashMap<String, Object>();
					deptNodeCountMap.put("deptID", bdDeptID);
					deptNodeCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
					deptNodeCountMap.put("approvalOLRate", approvalOLRate);
					BDApprovalOLNodeRateMaps.add(deptNodeCountMap);
				}
			}

			//读取FD部门信息
			if(null!=FDInfoMaps && !FDInfoMaps.isEmpty()){
				// FD departments are counted exactly like BD ones, into their own three lists.
				for (RowMap fdInfoMap : FDInfoMaps) {//遍历单个FD部门

					nodeTotalNum = 0;//流程节点总数
					approvalNodeNum = 0;	//线上审批节点变量
					approvalOLNodeNum = 0;	//线上办理节点变量

					//找到对应部门下的所有子部门
					String fdDeptID = fdInfoMap.getString("DEPTID");

					//根据部门ID获取部门下的所有子部门id
					deptIDList = new ArrayList<String>();//部门ID递归结果
					deptIDList = GetNodesUtil.getChildDept(fdDeptID,deptIDList);
					if(null!=deptIDList && !deptIDList.isEmpty()){
						//遍历所有节点行，通过节点的部门属性与部门ID的包含关系判断节点是否在部门下
						Set<RowMap> countedNodes = new HashSet<>();
						for(String deptID : deptIDList){
							for (RowMap nodeRowMap : nodeRowMaps) {
								// Same once-per-node rule as the BD loop, using a fresh set for
								// this department.
								if (nodeRowMap.getString("PUBDEPT").contains(deptID) && countedNodes.add(nodeRowMap)) {
									nodeTotalNum++;
									if(nodeRowMap.getString("NODETYPE").equals("method_approval_node")||nodeRowMap.getString("NODETYPE").equals("method_service_node")){//线上审批节点
										approvalNodeNum++;
									}
									if(nodeRowMap.getString("NODETYPE").equals("method_approval_node")){//线上审批节点 细分为线上+线下  线上为信息系统办理
										approvalOLNodeNum++;
									}
								}
							}
						}
					}

					//统计审批节点数
					deptNodeCountMap = new HashMap<String, Object>();
					deptNodeCountMap.put("deptID", fdDeptID);
					deptNodeCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
					deptNodeCountMap.put("approvalNodeNum", approvalNodeNum);
					FDApprovalNodeCountMaps.add(deptNodeCountMap);

					//统计审批节点占比
					if(nodeTotalNum!=0){
						approvalRate = numberformat.format((float) approvalNodeNum / (float) nodeTotalNum*100);
					} else {
						approvalRate = "0";
					}
					deptNodeCountMap = new HashMap<String, Object>();
					deptNodeCountMap.put("deptID", fdDeptID);
					deptNodeCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
					deptNodeCountMap.put("approvalRate", approvalRate);
					FDApprovalNodeRateMaps.add(deptNodeCountMap);

					//统计线上办理占比
					if(approvalNodeNum!=0){
						approvalOLRate = numberformat.format((float) approvalOLNodeNum / (float) approvalNodeNum*100);
					} else {
						approvalOLRate = "0";
					}
					deptNodeCountMap = new HashMap<String, Object>();
					deptNodeCountMap.put("deptID", fdDeptID);
					deptNodeCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
					deptNodeCountMap.put("approvalOLRate", approvalOLRate);
					FDApprovalOLNodeRateMaps.add(deptNodeCountMap);

				}
			}

			// Six lists are returned: counts, approval rates and online rates, each split into BD
			// and FD.
			ro.put("BDApprovalNodeCountMaps",BDApprovalNodeCountMaps);
			ro.put("FDApprovalNodeCountMaps",FDApprovalNodeCountMaps);

			ro.put("BDApprovalNodeRateMaps",BDApprovalNodeRateMaps);
			ro.put("FDApprovalNodeRateMaps",FDApprovalNodeRateMaps);

			ro.put("BDApprovalOLNodeRateMaps",BDApprovalOLNodeRateMaps);
			ro.put("FDApprovalOLNodeRateMaps",FDApprovalOLNodeRateMaps);
		} else{
			// Each NAME becomes a response key holding its NODEDATA string, with no parsing.
			List<BO> list = SDK.getBOAPI().query("BO_EU_FILE_OPERATIONNODE").addQuery("TYPE = ","审批节点信息").list();
			for(BO bo:list){
				ro.put(bo.getString("NAME"), bo.getString("NODEDATA"));
			}
		}

		return ro.toString();
	}


	//部门节点属性分析,操作
	public String deptNodeAttrOperation(UserContext uc, RequestParams params) {
		// Mirrors deptNodeAttrApproval for operation nodes: per BD and FD department, counts of
		// operation nodes, their share of all nodes, and the online-configured share.
		ResponseObject ro = ResponseObject.newOkResponse();
		String field = params.get("field");//领域
		ArrayList<Map> fieldList = new ArrayList<Map>();//领域ID递归结果
		ArrayList<String> deptIDList = new ArrayList<String>();//部门ID递归结果
		NumberFormat numberformat=NumberFormat.getInstance();//保留小数位格式化
		numberformat.setMaximumFractionDigits(2);

		HashMap<String,Object> deptNodeCountMap = new HashMap<String, Object>();//单部门操作节点数
		ArrayList<Map> BDOperationNodeCountMaps = new ArrayList<Map>();//BD部门操作节点数Maps
		ArrayList<Map> FDOperationNodeCountMaps = new ArrayList<Map>();//FD部门操作节点数Maps

		ArrayList<Map> BDOperationNodeRateMaps = new ArrayList<Map>();//BD部门操作节点率Maps
		ArrayList<Map> FDOperationNodeRateMaps = new ArrayList<Map>();//FD部门操作节点率Maps

		ArrayList<Map> BDOperationOLNodeRateMaps = new ArrayList<Map>();//BD流程细分线上配置比例Maps
		ArrayList<Map> FDOperationOLNodeRateMaps = new ArrayList<Map>();//FD流程细分线上配置比例Maps

		// Same node query as the approval report, so both reports count from the same node set.
		List<RowMap> nodeRowMaps = DBSql.getMaps("SELECT BN.NODEID,BN.NODETYPE,BF.FILEID,BF.PLPARENTID,BF.PUBDEPT FROM BO_EU_PAL_FILENODE5 BN LEFT JOIN BO_EU_PAL_FILE1 BF ON BN.PLID=BF.FILEID WHERE BF.FILESTATE='1' AND BF.PLMETHODID in ('process.epc','process.flowchart')");
		ArrayList<RowMap> nodeHandleMaps = new ArrayList<RowMap>();//按照筛选筛出来的结果清单


		List<RowMap> BDInfoMaps =  DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='BD'");
		List<RowMap> FDInfoMaps =  DBSql.getMaps("SELECT DEPTID,DEPTNAME,ABBREVIATION,DEPTTYPE FROM BO_EU_DEPT_ABBREVIATION WHERE DEPTTYPE='FD'");

		Integer nodeTotalNum = 0;//流程节点总数
		Integer operationNodeNum = 0;	//操作节点总数

		Integer operationOLNodeNum = 0;	//线上配置节点变量

		String operationNodeRate = "0";//流程节点占比
		String operationOLNodeRate = "0";//线上配置节点占比

		// The test is null != field, so an empty field still recounts from the full node list;
		// only a missing field returns the prebuilt rows of TYPE '操作节点信息'.
		if(null != field){
			if(null!=field && !field.equals("")){
				// For "all", every node row is kept, and the reassignment below keeps the full
				// list.
				if("all".equals(field)){
					for (RowMap fileRowMap : nodeRowMaps) {
						nodeHandleMaps.add(fileRowMap);
					}
				} else{
					nodeHandleMaps = new ArrayList<RowMap>();
					fieldList = new ArrayList<Map>();//领域ID递归结果
					//如果筛选中有领域，先获取其下所有子领域
					fieldList = GetNodesUtil.getChildFrame(field,"", fieldList);

					for(Map fieldMap:fieldList){
						String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
						for (RowMap nodeRowMap : nodeRowMaps) {
							if(nodeRowMap.getString("PLPARENTID").equals(fieldID)){
								nodeHandleMaps.add(nodeRowMap);
							}
						}
					}
				}
				nodeRowMaps = nodeHandleMaps;
			}

			//读取BD部门信息
			if(null!=BDInfoMaps && !BDInfoMaps.isEmpty()){
				for (RowMap bdInfoMap : BDInfoMaps) {//遍历单个BD部门

					// Counters restart for each department so the entries do not add up across
					// departments.
					nodeTotalNum = 0;//流程节点总数
					operationNodeNum = 0;	//操作节点总数
					operationOLNodeNum = 0;	//线上配置节点总数

					//找到对应部门下的所有子部门
					String bdDeptID = bdInfoMap.getString("DEPTID");

					//根据部门ID获取部门下的所有子部门id
					deptIDList = new ArrayList<String>();//部门ID递归结果
					// The BD department is expanded to its descendants; a node matching any of
					// them counts once through the set below.
					deptIDList = GetNodesUtil.getChildDept(bdDeptID,deptIDList);
					if(null!=deptIDList && !deptIDList.isEmpty()){
						//遍历所有节点行，通过节点的部门属性与部门ID的包含关系判断节点是否在部门下
						Set<RowMap> countedNodes = new HashSet<>();
						for(String deptID : deptIDList){
							for (RowMap nodeRowMap : nodeRowMaps) {
								if (nodeRowMap.getString("PUBDEPT").contains(deptID) && countedNodes.add(nodeRowMap)) {
									nodeTotalNum++;
									// The operation class is method_approval_node3 or
									// method_service_node4; the online-configured part is
									// method_approval_node3 alone.
									if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3")||nodeRowMap.getString("NODETYPE").equals("method_service_node4")){//操作节点
										operationNodeNum++;
									}
									if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3")){//线上配置节点变量
										operationOLNodeNum++;
									}
								}
							}
						}
					}

					//统计操作节点数
					deptNodeCountMap = new HashMap<String, Object>();
					// Each department adds one entry to each of the three BD lists, in the same
					// order.
					deptNodeCountMap.put("deptID", bdDeptID);
					deptNodeCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
					deptNodeCountMap.put("operationNodeNum", operationNodeNum);
					BDOperationNodeCountMaps.add(deptNodeCountMap);

					//统计操作节点占比
					if(nodeTotalNum!=0){
						// A department with 5 unique nodes, 2 of them operation nodes and 1 of
						// those method_approval_node3, gets operationNodeRate "40" and
						// operationOLNodeRate "50".
						operationNodeRate = numberformat.format((float) operationNodeNum / (float) nodeTotalNum*100);
					} else {
						operationNodeRate = "0";
					}
					deptNodeCountMap = new HashMap<String, Object>();
					deptNodeCountMap.put("deptID", bdDeptID);
					deptNodeCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
					deptNodeCountMap.put("operationNodeRate", operationNodeRate);
					BDOperationNodeRateMaps.add(deptNodeCountMap);

					//统计线上配置占比
					if(operationNodeNum!=0){
						// The online share is taken over operation nodes only, and is "0" when
						// there are none.
						operationOLNodeRate = numberformat.format((float) operationOLNodeNum / (float) operationNodeNum*100);
					} else {
						operationOLNodeRate = "0";
					}
					deptNodeCountMap = new HashMap<String, Object>();
					deptNodeCountMap.put("deptID", bdDeptID);
					deptNodeCountMap.put("deptName", bdInfoMap.getString("ABBREVIATION"));
					deptNodeCountMap.put("operationOLNodeRate", operationOLNodeRate);
					BDOperationOLNodeRateMaps.add(deptNodeCountMap);
				}
			}

			//读取FD部门信息
			if(null!=FDInfoMaps && !FDInfoMaps.isEmpty()){
				// FD departments repeat the BD counting, into the FD lists.
				for (RowMap fdInfoMap : FDInfoMaps) {//遍历单个FD部门

					nodeTotalNum = 0;//流程节点总数
					operationNodeNum = 0;	//操作节点总数
					operationOLNodeNum = 0;	//线上配置节点变量

					//找到对应部门下的所有子部门
					String fdDeptID = fdInfoMap.getString("DEPTID");

					//根据部门ID获取部门下的所有子部门id
					deptIDList = new ArrayList<String>();//部门ID递归结果
					deptIDList = GetNodesUtil.getChildDept(fdDeptID,deptIDList);
					if(null!=deptIDList && !deptIDList.isEmpty()){
						//遍历所有节点行，通过节点的部门属性与部门ID的包含关系判断节点是否在部门下
						Set<RowMap> countedNodes = new HashSet<>();
						for(String deptID : deptIDList){
							for (RowMap nodeRowMap : nodeRowMaps) {
								// Set.add skips a node already counted through another of this
								// department's descendant IDs.
								if (nodeRowMap.getString("PUBDEPT").contains(deptID) && countedNodes.add(nodeRowMap)) {
									nodeTotalNum++;
									if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3")||nodeRowMap.getString("NODETYPE").equals("method_service_node4")){//操作节点
										operationNodeNum++;
									}
									if(nodeRowMap.getString("NODETYPE").equals("method_approval_node3")){//线上配置节点变量
										operationOLNodeNum++;
									}
								}
							}
						}
					}

					//统计操作节点数
					deptNodeCountMap = new HashMap<String, Object>();
					deptNodeCountMap.put("deptID", fdDeptID);
					deptNodeCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
					deptNodeCountMap.put("operationNodeNum", operationNodeNum);
					FDOperationNodeCountMaps.add(deptNodeCountMap);

					//统计操作节点占比
					if(nodeTotalNum!=0){
						// Zero nodes give "0" instead of dividing by zero.
						operationNodeRate = numberformat.format((float) operationNodeNum / (float) nodeTotalNum*100);
					} else {
						operationNodeRate = "0";
					}
					deptNodeCountMap = new HashMap<String, Object>();
					deptNodeCountMap.put("deptID", fdDeptID);
					deptNodeCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
					deptNodeCountMap.put("operationNodeRate", operationNodeRate);
					FDOperationNodeRateMaps.add(deptNodeCountMap);

					//统计线上配置占比
					if(operationNodeNum!=0){
						operationOLNodeRate = numberformat.format((float) operationOLNodeNum / (float) operationNodeNum*100);
					} else {
						operationOLNodeRate = "0";
					}
					deptNodeCountMap = new HashMap<String, Object>();
					deptNodeCountMap.put("deptID", fdDeptID);
					deptNodeCountMap.put("deptName", fdInfoMap.getString("ABBREVIATION"));
					deptNodeCountMap.put("operationOLNodeRate", operationOLNodeRate);
					FDOperationOLNodeRateMaps.add(deptNodeCountMap);

				}
			}

			// Response keys mirror the approval report, with Operation in place of Approval.
			ro.put("BDOperationNodeCountMaps",BDOperationNodeCountMaps);
			ro.put("FDOperationNodeCountMaps",FDOperationNodeCountMaps);

			ro.put("BDOperationNodeRateMaps",BDOperationNodeRateMaps);
			ro.put("FDOperationNodeRateMaps",FDOperationNodeRateMaps);

			ro.put("BDOperationOLNodeRateMaps",BDOperationOLNodeRateMaps);
			ro.put("FDOperationOLNodeRateMaps",FDOperationOLNodeRateMaps);
		} else{
			// Prebuilt NAME/NODEDATA rows are returned as strings when no field parameter is sent.
			List<BO> list = SDK.getBOAPI().query("BO_EU_FILE_OPERATIONNODE").addQuery("TYPE = ","操作节点信息").list();
			for(BO bo:list){
				ro.put(bo.getString("NAME"), bo.getString("NODEDATA"));
			}
		}

		return ro.toString();
	}

}

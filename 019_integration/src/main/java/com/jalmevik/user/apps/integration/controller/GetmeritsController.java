/*
 * Builds the JSON for a process-performance dashboard. Each @Mapping method reads the process
 * repository table APP_ACT_COE_PAL_REPOSITORY and the indicator table BO_EU_PER_IND_LIB, then
 * returns fastjson objects shaped for the page. A process is linked to its indicators through the
 * code before the first space in its name (PLNAME or LC_NAME), matched against SYNCHRONOUS_HOME,
 * which can hold several comma-separated codes. The four table methods each have two
 * near-identical branches: departname "全部" counts every indicator, and any other value adds an
 * NDICATOR_USER_DEFINED_LABEL = departname filter. The class has no fields, so calls share no
 * state and need no order; countStr only helps getnewTable find table rows whose cells are all
 * blank.
 */
package com.jalmevik.user.apps.integration.controller;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

// 仪表盘-绩效考核相关方法

@Controller
public class GetmeritsController {
 // 查询接口
	@Mapping("com.jalmevik.user.apps.integration.controller.GetmeritsController.getMetritsFirst")
	public JSONObject getMetritsFirst(String sid , String departname) {
		
		  // Backing the object with a LinkedHashMap keeps insertion order when it is serialized,
		  // so "headtop" comes out before "content". The other ordered objects below are built the
		  // same way for the same reason.
		  JSONObject result = new JSONObject(new LinkedHashMap());
		  
		  // The three column titles; the first is blank because that column holds each group's
		  // leftname rather than a heading.
		  List<String> list =new ArrayList<String>(new LinkedList());
		  list.add(0,"");
		  list.add(1,"L1流程架构");
		  list.add(2,"绩效指标");
		  result.put("headtop", list);
		  
		  // "全部" selects the branch whose counts ignore department; any other value is used as a
		  // department label in the count query. departname must not be null, because equals is
		  // called on it.
		  if (departname.equals("全部")) {
			  // content holds exactly three group objects in a fixed order (战略流程, 运营流程, 支持流程),
			  // each shaped {leftname, secondcont, num1}.
			  JSONArray jsonArray = new JSONArray(new LinkedList());
			  JSONObject json_first = new JSONObject(new LinkedHashMap());
			  json_first.put("leftname", "战略流程");
			  
			  // secondcont and num1 are parallel arrays. Element k of num1 is the indicator count
			  // for process k of secondcont, because both are appended together and only when a
			  // repository node is found.
			  JSONArray secondcont = new JSONArray();
			  JSONArray num1 = new JSONArray();
			  
				// Reads this group's framework rows from BO_EU_LCJG in ascending creation order,
				// and that order becomes the display order of the processes.
				List<BO> list1 = SDK
						.getBOAPI()
						.query("BO_EU_LCJG", true).addQuery("JG_NAME=", "战略流程").orderByCreated().asc().list();
				
				for (BO bo : list1) {
					// The name must contain a space, because the code is cut with substring(0,
					// indexOf(" ")). With no space indexOf returns -1 and substring would throw.
					// Rows that are null, empty or have no space are skipped, so they appear in
					// neither array.
					if( bo!=null && UtilString.isNotEmpty(bo.getString("LC_NAME")) && bo.getString("LC_NAME").contains(" ") ) {
						JSONObject jsonObject_se = new JSONObject(new LinkedHashMap());
						JSONObject jsonObject_name = new JSONObject(new LinkedHashMap());
						// Code is everything before the first space; for example LC_NAME "1.2
						// Purchasing" gives num_name "1.2".
						String num_name = bo.getString("LC_NAME").substring(0,bo.getString("LC_NAME").indexOf(" "));
						System.out.println("L1-L3下的名称前的数字是>>>>>>"+num_name);
						jsonObject_se.put("name", bo.getString("LC_NAME"));
						// Finds the repository node whose PLNAME equals the whole LC_NAME,
						// restricted to framework nodes with EXT5 = '1'. Its ID is returned as
						// "id" so the page can address that node.
						String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where PLNAME = '" + bo.getString("LC_NAME") + "' and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
						RowMap map = DBSql.getMap(sql);
						// When no node matches, the process is dropped from both secondcont and
						// num1, which keeps the two arrays the same length.
						if (map != null) {
							jsonObject_se.put("id", map.getString("ID"));
							// Counts indicator records of any type and any department whose
							// SYNCHRONOUS_HOME begins with the code. The count comes back as text
							// and is stored as the "name" of the num1 entry without conversion.
							String string = DBSql.getString("select count(*) from BO_EU_PER_IND_LIB where SYNCHRONOUS_HOME like '"+num_name+"%'");
							jsonObject_name.put("name", string);
							num1.add(jsonObject_name);
							secondcont.add(jsonObject_se);
						}

					}
			  }
			  
			  // The group's arrays are attached only after the loop, so they hold every matching
			  // process in query order.
			  json_first.put("secondcont", secondcont);
			  json_first.put("num1", num1);
			  
			  JSONObject json_second = new JSONObject(new LinkedHashMap());
			  json_second.put("leftname", "运营流程");
			  JSONArray secondcont_second = new JSONArray();
			  JSONArray num1_second = new JSONArray();
			  List<BO> list1_second  = SDK
						.getBOAPI()
						.query("BO_EU_LCJG", true).addQuery("JG_NAME=", "运营流程").orderByCreated().asc().list();
			  // Same steps as the first group, for 运营流程. The code is cut only after a node is
			  // found, which does not change the output.
			  for (BO bo : list1_second) {
				if( bo!=null && UtilString.isNotEmpty(bo.getString("LC_NAME")) && bo.getString("LC_NAME").contains(" ") ) {
					JSONObject jsonObject_se = new JSONObject(new LinkedHashMap());
					JSONObject jsonObject_name = new JSONObject(new LinkedHashMap());
					jsonObject_se.put("name", bo.getString("LC_NAME"));
					String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where PLNAME = '" + bo.getString("LC_NAME") + "' and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
					RowMap map = DBSql.getMap(sql);
					if (map != null) {
						jsonObject_se.put("id", map.getString("ID"));
						String num_name = bo.getString("LC_NAME").substring(0,bo.getString("LC_NAME").indexOf(" "));
						String string = DBSql.getString("select count(*) from BO_EU_PER_IND_LIB where SYNCHRONOUS_HOME like '"+num_name+"%'");
						jsonObject_name.put("name", string);
						num1_second.add(jsonObject_name);
						secondcont_second.add(jsonObject_se);
					}

				}
		  }
			  
			  json_second.put("secondcont", secondcont_second);
			  json_second.put("num1", num1_second);
			  
			  JSONObject json_thrid = new JSONObject(new LinkedHashMap());
			  json_thrid.put("leftname", "支持流程");
			  JSONArray secondcont_thrid = new JSONArray();
			  JSONArray num1_thrid = new JSONArray();
			  List<BO> list1_thrid  = SDK
						.getBOAPI()
						.query("BO_EU_LCJG", true).addQuery("JG_NAME=", "支持流程").orderByCreated().asc().list();
			  // Same steps again, for 支持流程.
			  for (BO bo : list1_thrid) {
				if( bo!=null && UtilString.isNotEmpty(bo.getString("LC_NAME")) && bo.getString("LC_NAME").contains(" ") ) {
					JSONObject jsonObject_se = new JSONObject(new LinkedHashMap());
					JSONObject jsonObject_name = new JSONObject(new LinkedHashMap());
					jsonObject_se.put("name", bo.getString("LC_NAME"));
					String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where PLNAME = '" + bo.getString("LC_NAME") + "' and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
					RowMap map = DBSql.getMap(sql);
					if (map != null) {
						jsonObject_se.put("id", map.getString("ID"));
						String num_name = bo.getString("LC_NAME").substring(0,bo.getString("LC_NAME").indexOf(" "));
						String string = DBSql.getString("select count(*) from BO_EU_PER_IND_LIB where SYNCHRONOUS_HOME like '"+num_name+"%'");
						jsonObject_name.put("name", string);
						num1_thrid.add(jsonObject_name);
						secondcont_thrid.add(jsonObject_se);
					}

				}
		  }
			  json_thrid.put("secondcont", secondcont_thrid);
			  json_thrid.put("num1", num1_thrid);
			  
			  // Groups are appended in the order the headtop layout expects. The 全部 branch returns
			  // here, so the shared return at the end of the method is reached only from the
			  // department branch.
			  jsonArray.add(json_first);
			  jsonArray.add(json_second);
			  jsonArray.add(json_thrid);
			  result.put("content", jsonArray);
			  return result; 
		  }
		  else {
			  // Department branch: it builds the same three-group shape. The only difference is
			  // that every count is also limited to indicators whose NDICATOR_USER_DEFINED_LABEL
			  // equals departname.
			  JSONArray jsonArray1 = new JSONArray(new LinkedList());
			  JSONObject json_first = new JSONObject(new LinkedHashMap());
			  json_first.put("leftname", "战略流程");
			  
			  JSONArray secondcont = new JSONArray();
			  JSONArray num1 = new JSONArray();
			  
				List<BO> list1 = SDK
						.getBOAPI()
						.query("BO_EU_LCJG", true).addQuery("JG_NAME=", "战略流程").orderByCreated().asc().list();
			for (BO bo : list1) {
				JSONObject jsonObject_se = new JSONObject(new LinkedHashMap());
				JSONObject jsonObject_name = new JSONObject(new LinkedHashMap());
				if( bo!=null && UtilString.isNotEmpty(bo.getString("LC_NAME")) && bo.getString("LC_NAME").contains(" ") ) {
					String num_name = bo.getString("LC_NAME").substring(0,bo.getString("LC_NAME").indexOf(" "));
					jsonObject_se.put("name", bo.getString("LC_NAME"));
					String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where PLNAME = '" + bo.getString("LC_NAME") + "' and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
					
					RowMap map = DBSql.getMap(sql);
					
					if (map != null) {
						jsonObject_se.put("id", map.getString("ID"));
						// departname is bound as a parameter while the code prefix is pasted into
						// the SQL, so the count covers indicators of this department whose
						// SYNCHRONOUS_HOME starts with the code.
						String string = DBSql.getString("select count(*) from BO_EU_PER_IND_LIB where SYNCHRONOUS_HOME like '"+num_name+"%' and NDICATOR_USER_DEFINED_LABEL = ?", new Object[] { departname });
						jsonObject_name.put("name", string);
						num1.add(jsonObject_name);
						secondcont.add(jsonObject_se);
					}

				}
			  }
			  
			  json_first.put("secondcont", secondcont);
			  json_first.put("num1", num1);
			  
			  JSONObject json_second = new JSONObject(new LinkedHashMap());
			  json_second.put("leftname", "运营流程");
			  JSONArray secondcont_second = new JSONArray();
			  JSONArray num1_second = new JSONArray();
			  List<BO> list1_second  = SDK
						.getBOAPI()
						.query("BO_EU_LCJG", true).addQuery("JG_NAME=", "运营流程").orderByCreated().asc().list();
			  for (BO bo : list1_second) {
				if( bo!=null && UtilString.isNotEmpty(bo.getString("LC_NAME")) && bo.getString("LC_NAME").contains(" ") ) {
					JSONObject jsonObject_se = new JSONObject(new LinkedHashMap());
					JSONObject jsonObject_name = new JSONObject(new LinkedHashMap());
					jsonObject_se.put("name", bo.getString("LC_NAME"));
					String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where PLNAME = '" + bo.getString("LC_NAME") + "' and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
					RowMap map = DBSql.getMap(sql);
					if (map != null) {
						jsonObject_se.put("id", map.getString("ID"));
						String num_name = bo.getString("LC_NAME").substring(0,bo.getString("LC_NAME").indexOf(" "));
						// Same department-limited prefix count for the 运营流程 group.
						String string = DBSql.getString("select count(*) from BO_EU_PER_IND_LIB where SYNCHRONOUS_HOME like '"+num_name+"%' and NDICATOR_USER_DEFINED_LABEL = ?", new Object[] { departname });
						jsonObject_name.put("name", string);
						num1_second.add(jsonObject_name);
						secondcont_second.add(jsonObject_se);
					}

				}
		  }
			  
			  json_second.put("secondcont", secondcont_second);
			  json_second.put("num1", num1_second);
			  
			  JSONObject json_thrid = new JSONObject(new LinkedHashMap());
			  json_thrid.put("leftname", "支持流程");
			  JSONArray secondcont_thrid = new JSONArray();
			  JSONArray num1_thrid = new JSONArray();
			  List<BO> list1_thrid  = SDK
						.getBOAPI()
						.query("BO_EU_LCJG", true).addQuery("JG_NAME=", "支持流程").orderByCreated().asc().list();
			  for (BO bo : list1_thrid) {
				if( bo!=null && UtilString.isNotEmpty(bo.getString("LC_NAME")) && bo.getString("LC_NAME").contains(" ") ) {
					JSONObject jsonObject_se = new JSONObject(new LinkedHashMap());
					JSONObject jsonObject_name = new JSONObject(new LinkedHashMap());
					jsonObject_se.put("name", bo.getString("LC_NAME"));
					String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where PLNAME = '" + bo.getString("LC_NAME") + "' and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
					RowMap map = DBSql.getMap(sql);
					if (map != null) {
						jsonObject_se.put("id", map.getString("ID"));
						String num_name = bo.getString("LC_NAME").substring(0,bo.getString("LC_NAME").indexOf(" "));
						// Same department-limited prefix count for the 支持流程 group.
						String string = DBSql.getString("select count(*) from BO_EU_PER_IND_LIB where SYNCHRONOUS_HOME like '"+num_name+"%' and NDICATOR_USER_DEFINED_LABEL = ?", new Object[] { departname });
						jsonObject_name.put("name", string);
						num1_thrid.add(jsonObject_name);
						secondcont_thrid.add(jsonObject_se);
					}

				}
		  }
			  json_thrid.put("secondcont", secondcont_thrid);
			  json_thrid.put("num1", num1_thrid);
			  
			  jsonArray1.add(json_first);
			  jsonArray1.add(json_second);
			  jsonArray1.add(json_thrid);
			  result.put("content", jsonArray1);
		  }
		  
		  // Only the department branch reaches this return.
		  return result; 
	}
	
	// 查询部门的下拉框数据
	@Mapping("com.jalmevik.user.apps.integration.controller.GetmeritsController.getDepartname")
	public JSONObject getDepartname(String sid){
		
		// Shape is {result: "ok", fileTypes: [{termsKey, termsVal}]}, with one entry per
		// department record.
		JSONObject result = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		// Reads every record of BO_EU_DEPAT_NAME. No ordering is requested, so entries follow
		// whatever order the BO API returns.
		List<BO> bo_eu_depat_name = SDK.getBOAPI().query("BO_EU_DEPAT_NAME",true).list();
		int i = 0;
		for (BO bo : bo_eu_depat_name) {
			JSONObject jsonObject = new JSONObject();
			// termsKey is the 0-based position in this list, not a stored key, so a department's
			// key shifts when records before it are added or removed.
			jsonObject.put("termsKey", i);
			jsonObject.put("termsVal", bo.getString("DEPART_NAME"));
			jsonArray.add(jsonObject);
			i++;
		}
		result.put("result", "ok");
		result.put("fileTypes",jsonArray);
		return result;
	}
	
	// 查询流程树及各流程下的绩效数量
		@Mapping("com.jalmevik.user.apps.integration.controller.GetmeritsController.getFirst")
		public JSONArray getFirst(String sid , String plid , String name , String departname){
			
			// Returns a two-level tree. Each direct child of plid becomes {text, href, num,
			// nodes}, and nodes lists that child's own children with their counts.
			JSONArray jsonArray = new JSONArray(new LinkedList());
			
			// Only repository nodes created by 'admin' with category 'process' and the framework
			// method qualify. plid is bound as the parent ID, and siblings come back in
			// PLORDERINDEX order.
			String sql_parent = "select * from APP_ACT_COE_PAL_REPOSITORY where CREATEUSER = 'admin' AND PLCATEGORY  = 'process'and PLMETHODID ='process.framework' and PLPARENTID = ? order by  PLORDERINDEX asc";
			
			List<RowMap> maps1 =  DBSql.getMaps(sql_parent, new Object[] { plid });
			 for (RowMap rowMap : maps1) {
				 
				 	JSONObject jsonObject = new JSONObject(new LinkedHashMap());
					jsonObject.put("text", rowMap.getString("PLNAME"));
					jsonObject.put("href", "#");
					 // Every child's PLNAME must contain a space, since the code before it is cut
					 // with substring(0, indexOf(" ")) and a missing space would throw.
					 String num_name = rowMap.getString("PLNAME").substring(0 , rowMap.getString("PLNAME").indexOf(" "));
					 // The top-level count is a prefix match limited to departname. This method
					 // has no "全部" case, so whatever departname holds is always applied as a label
					 // filter.
					 String string = DBSql.getString("select count(*) from BO_EU_PER_IND_LIB where SYNCHRONOUS_HOME like '"+num_name+"%' AND NDICATOR_USER_DEFINED_LABEL = ?", new Object[] { departname });
					 
					 jsonObject.put("num", string);
					
				    JSONArray jsonArray1 = new JSONArray(new LinkedList());
				    // The second-level query reuses the same node filters, with this child's ID
				    // pasted in as the parent.
				    String sql_parent11 = "select * from APP_ACT_COE_PAL_REPOSITORY where CREATEUSER = 'admin' AND PLCATEGORY  = 'process'and PLMETHODID ='process.framework' and PLPARENTID = '"+rowMap.getString("ID")+"' order by  PLORDERINDEX asc";
				    
				    List<RowMap> maps111 =  DBSql.getMaps(sql_parent11);
				    
				    for (RowMap rowmap : maps111) {
						JSONObject jsonObject1 = new JSONObject(new LinkedHashMap());
						jsonObject1.put("text", rowmap.getString("PLNAME"));
						jsonObject1.put("href", "#");
						 String string_name1 =rowmap.getString("PLNAME").substring(rowmap.getString("PLNAME").indexOf(" ")+1 , rowmap.getString("PLNAME").length());
						 
						 String string_name =rowMap.getString("PLNAME").substring(rowMap.getString("PLNAME").indexOf(" ")+1 , rowMap.getString("PLNAME").length());
						 String num_name1 = rowmap.getString("PLNAME").substring(0 , rowmap.getString("PLNAME").indexOf(" "));
						 // 计算流程所下属的绩效
						 String strings = DBSql.getString("select count(*) from BO_EU_PER_IND_LIB where SYNCHRONOUS_HOME like '%"+num_name1+"%' AND NDICATOR_USER_DEFINED_LABEL = ?", new Object[] { departname });
						 jsonObject1.put("num",strings);
						 jsonArray1.add(jsonObject1);
				 
				 // Reads the grandchildren of each second-level node and builds their text, href
				 // and num entries.
				 String sql_parent111 = "select * from APP_ACT_COE_PAL_REPOSITORY where CREATEUSER = 'admin' AND PLCATEGORY  = 'process'and PLMETHODID ='process.framework' and PLPARENTID = '"+rowmap.getString("ID")+"' order by  PLORDERINDEX asc";
					List<RowMap>	maps1111 =  DBSql.getMaps(sql_parent111);
					JSONArray jsonArray2 = new JSONArray(new LinkedList());
					for (RowMap map : maps1111) {
						JSONObject jsonObject2 = new JSONObject(new LinkedHashMap());
						jsonObject2.put("text", map.getString("PLNAME"));
						jsonObject2.put("href", "#");
						// 子子流程名称
						String string_name3 =map.getString("PLNAME").substring(map.getString("PLNAME").indexOf(" ")+1 , map.getString("PLNAME").length());
						String string_name2 =rowmap.getString("PLNAME").substring(rowmap.getString("PLNAME").indexOf(" ")+1 , rowmap.getString("PLNAME").length());
						String num_name2 = map.getString("PLNAME").substring(0 , map.getString("PLNAME").indexOf(" "));
						String stringss = "";
						// With an empty or null departname the count drops the department filter;
						// otherwise it is limited to that label.
						if(StringUtils.isNotEmpty(departname)) {
							 // Pattern '%code' matches values that end with the code; for example,
							 // code "1.2.3" matches "1.1,1.2.3".
							 stringss = DBSql.getString("select count(*) from BO_EU_PER_IND_LIB where SYNCHRONOUS_HOME like '%"+num_name2+"' AND NDICATOR_USER_DEFINED_LABEL = ?", new Object[] { departname });
						}else {
							 stringss = DBSql.getString("select count(*) from BO_EU_PER_IND_LIB where SYNCHRONOUS_HOME like '%"+num_name2+"' ");
						}
						
						jsonObject2.put("num",stringss);
						jsonArray2.add(jsonObject2);
					}
				 }
				 	// nodes is attached after the loop, so it holds every second-level child in
				 	// PLORDERINDEX order.
				 	jsonObject.put("nodes", jsonArray1);
				 	jsonArray.add(jsonObject);
			 }
			 
			return jsonArray;
		}
	
	// 查询部门的下拉框数据
	@Mapping("com.jalmevik.user.apps.integration.controller.GetmeritsController.getsecondDepartname")
	public JSONArray getsecondDepartname(String sid){
		
		// Same department records as getDepartname, returned as a bare array of {name} with no
		// keys or status field.
		JSONArray result = new JSONArray();
		List<BO> bo_eu_depat_name = SDK.getBOAPI().query("BO_EU_DEPAT_NAME",true).list();
		int i = 0;
		for (BO bo : bo_eu_depat_name) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("name", bo.getString("DEPART_NAME"));
			result.add(jsonObject);
			i++;
		}
		return result;
	}
	
	// 查询一级流程
		@Mapping("com.jalmevik.user.apps.integration.controller.GetmeritsController.getL1Process")
		public JSONObject getL1Process(String sid){
			JSONObject result = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			// Level-1 framework nodes with EXT5 = '1', in PLORDERINDEX order. Here termsKey is the
			// node ID, unlike getDepartname, which uses a position.
			String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where PLMETHODID ='process.framework' and PLLEVEL = '1' and EXT5 = '1' order by  PLORDERINDEX asc";
			List<RowMap> maps = DBSql.getMaps(sql);
			int i = 0;
			for (RowMap rowMap : maps) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("termsKey", rowMap.getString("ID"));
				jsonObject.put("termsVal", rowMap.getString("PLNAME"));
				jsonArray.add(jsonObject);
				i++;
			}
			result.put("result", "ok");
			result.put("fileTypes",jsonArray);
			return result;
		}
	
	// 查询表二需要的综合数据结构-跟着下拉框的流程进行变化
	@Mapping("com.jalmevik.user.apps.integration.controller.GetmeritsController.getTable2Data")
		public JSONObject getTable2Data(String sid,String plname , String departname) {
			
			// Result is {content: [L1, L2, L3, 关联流程清单], yunxing: [...]}. Each section is
			// {leftname, secondcont: [{name, list1, list2, ...}]}.
			JSONObject result = new JSONObject(new LinkedHashMap());
			JSONArray jsonArray_content = new JSONArray(new LinkedList());
		 
		 // departname must be non-null. "全部" leaves the indicator queries without a department
		 // filter, and any other value filters them by label.
		 if(departname.equals("全部")) {
		// L1的流程名的id
		 String id = DBSql.getString("select * from APP_ACT_COE_PAL_REPOSITORY where PLNAME = ? and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc", new Object[] { plname });
		 
		 // 加载L1层级的流程名称与数量
			JSONObject jsonObject1 = new JSONObject(new LinkedHashMap());
			// Loads the L1 node by the ID found from plname. There is no null check before
			// map.getString, so plname must name an existing framework node with EXT5 = '1'.
			String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where ID = '"+id+"' and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
			RowMap map = DBSql.getMap(sql);
			jsonObject1.put("leftname", "L1流程绩效指标");
			JSONArray jsonArray1 = new JSONArray();
			JSONObject jsonObject_secondcont = new JSONObject(new LinkedHashMap());
			JSONArray jsonArray_name = new JSONArray(new LinkedList());
			JSONObject jsonObject_name = new JSONObject(new LinkedHashMap());
			// Every title entry carries the full PLNAME, the node ID and incident = true.
			jsonObject_name.put("title", map.getString("PLNAME"));
			jsonObject_name.put("id", map.getString("ID"));
			jsonObject_name.put("incident", true);
			// string_name 流程名称
			String string_name =map.getString("PLNAME").substring(map.getString("PLNAME").indexOf(" ")+1);
			// names is the L1 code, for example "1" from "1 Strategy". The indicator query below
			// matches SYNCHRONOUS_HOME values that begin with it.
			String names = map.getString("PLNAME").substring(0, map.getString("PLNAME").indexOf(" "));
			// name 流程下面的指标
			List<BO> list = SDK
					.getBOAPI()
					.query("BO_EU_PER_IND_LIB",true).addQuery("SYNCHRONOUS_HOME like '"+names+"%' ",null).addQuery("PERFORMANCE_TYPE=", "L1L3流程绩效").list();	
			
			// child and Warning are parallel. child holds the names of the L1 node's indicators of
			// type 'L1L3流程绩效', and Warning holds the constant 10 once per name, so both have
			// list.size() entries.
			List list_child = new LinkedList();
			List linked_Waring = new LinkedList();
			int i = 0;
			for (BO bo : list) {
				// add(i, …) is always called with i equal to the current size, so it appends.
				list_child.add(i,bo.getString("PERFORMANCE_INDICATOR_NAME"));
				linked_Waring.add(i,10);
				i++;
				
			}
			jsonObject_name.put("child", list_child);
			jsonObject_name.put("Warning", linked_Waring);
			jsonArray_name.add(jsonObject_name);
			jsonObject_secondcont.put("name", jsonArray_name);
			// list1 to list3 stay empty in the L1 and L2 sections; only the L3 section fills list
			// columns.
			jsonObject_secondcont.put("list1", new LinkedList<>());
			jsonObject_secondcont.put("list2", new LinkedList<>());
			jsonObject_secondcont.put("list3", new LinkedList<>());
			
			jsonArray1.add(jsonObject_secondcont);
			jsonObject1.put("secondcont", jsonArray1);	
			
			
			// 加载L2层级的流程名称与数量
			String sqls = "select * from APP_ACT_COE_PAL_REPOSITORY where PLPARENTID = '"+id+"' and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
			// L2 nodes are the direct children of the L1 node, in PLORDERINDEX order.
			List<RowMap> maps = DBSql.getMaps(sqls);
			String ids = "";
			JSONObject jsonObject2 = new JSONObject(new LinkedHashMap());
			jsonObject2.put("leftname", "L2流程绩效指标");
			JSONArray jsonArray2 = new JSONArray();
			JSONObject jsonObject_secondcont2 = new JSONObject(new LinkedHashMap());
			JSONArray jsonArray_name2 = new JSONArray(new LinkedList());
			// Each L2 ID is appended followed by a comma, so two children A and B leave ids =
			// "A,B,".
			for (RowMap rowmap : maps) {
				
				// 将l2层级的所有id 转成字符串,
				ids = ids + rowmap.getString("ID") + ",";
				// 表格数据的id
				JSONObject jsonObject_name2 = new JSONObject(new LinkedHashMap());
				jsonObject_name2.put("title", rowmap.getString("PLNAME"));
				jsonObject_name2.put("id", rowmap.getString("ID"));
				jsonObject_name2.put("incident", true);
				// string_name2 流程名称
				String string_name2 =rowmap.getString("PLNAME").substring(rowmap.getString("PLNAME").indexOf(" ")+1);
				String names2 = rowmap.getString("PLNAME").substring(0, rowmap.getString("PLNAME").indexOf(" "));
				List<BO> lists = SDK
						.getBOAPI()
						.query("BO_EU_PER_IND_LIB",true).addQuery("SYNCHRONOUS_HOME like '"+names2+"%' ",null).addQuery("PERFORMANCE_TYPE=", "L1L3流程绩效").list();
				// L2 entries get child (their indicator names by prefix match and type) but no
				// Warning list.
				List list_childs = new LinkedList();
				int j = 0;
				for (BO bo : lists) {
					list_childs.add(j,bo.getString("PERFORMANCE_INDICATOR_NAME"));
					j++;
				}
				jsonObject_name2.put("child", list_childs);
				jsonArray_name2.add(jsonObject_name2);
			}
			
			jsonObject_secondcont2.put("name", jsonArray_name2);
			jsonObject_secondcont2.put("list1", new LinkedList<>());
			jsonObject_secondcont2.put("list2", new LinkedList<>());
			jsonObject_secondcont2.put("list3", new LinkedList<>());
			jsonArray2.add(jsonObject_secondcont2);
			jsonObject2.put("secondcont", jsonArray2);
			
			// 关联流程清单
			 String dleass = "" ;
			 String deptstring = ids;
		     // split drops the trailing empty piece, so "A,B," becomes ["A","B"] and the join
		     // yields dleass = "'A','B'". With no L2 children, ids is "", split gives [""], and
		     // dleass becomes "''", so the L3 queries look for parents with an empty ID.
		     String[] deptSplit = deptstring.split(",");
		     if (deptSplit.length == 1) {
		    	 dleass = "'"+deptSplit[0]+"'";
		       }
		     dleass = "'" + StringUtils.join(deptSplit, "','") + "'";
			 System.out.println("dleass》》》》》》》》》》"+dleass);
			 JSONObject jsonObject4 = new JSONObject(new LinkedHashMap());
			 jsonObject4.put("leftname", "关联流程清单");
			 JSONArray jsonArray4_secondcont = new JSONArray(new LinkedList());
			 JSONObject jsonObject4_secondcont = new JSONObject(new LinkedHashMap());
			 // The related-process section always carries empty name and list arrays.
			 jsonObject4_secondcont.put("name", new LinkedList<>());
			 jsonObject4_secondcont.put("list1", new LinkedList<>());
			 jsonObject4_secondcont.put("list2", new LinkedList<>());
			 jsonObject4_secondcont.put("list3", new LinkedList<>());
			 jsonArray4_secondcont.add(jsonObject4_secondcont);
			 jsonObject4.put("secondcont", jsonArray4_secondcont);
			
			
			// 加载L3层级的流程名称与数量
			JSONObject jsonObject3 = new JSONObject(new LinkedHashMap());
			jsonObject3.put("leftname", "L3流程绩效指标");
			JSONArray jsonArray3 = new JSONArray();
			// list_num gathers one indicator count per L3 node. Its maximum sets how many list
			// columns the L3 table gets.
			List<Integer> list_num= new LinkedList<Integer>();
			int q =0;
			// Splitting the quoted list gives items such as "'A'", already quoted, so each can be
			// pasted directly after "PLPARENTID = ".
			String[]  plid = dleass.split(",");
			for (String ikds : plid) {
				
				System.out.println("===========ikds===========" + ikds);
				String sqls3 = "select * from APP_ACT_COE_PAL_REPOSITORY where PLPARENTID = " + ikds + " and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
				List<RowMap> mapss = DBSql.getMaps(sqls3);
				for (RowMap rowmaps : mapss) {
					// string_name2 流程名称
					String string_name2s =rowmaps.getString("PLNAME").substring(rowmaps.getString("PLNAME").indexOf(" ")+1);
					String name2s = rowmaps.getString("PLNAME").substring(0, rowmaps.getString("PLNAME").indexOf(" "));
					// Prefix count of 'L1L3流程绩效' indicators for this L3 node. The text result is
					// parsed with Integer.valueOf.
					String string = DBSql.getString("select count(*) from BO_EU_PER_IND_LIB where PERFORMANCE_TYPE = 'L1L3流程绩效' and SYNCHRONOUS_HOME like '"+name2s+"%'");
					list_num.add(q, Integer.valueOf(string));
					q = q+1;
				}
			}
			// max is the largest per-node count, and 3 when there are no L3 nodes or every count
			// is 0. For example, counts [2, 5, 0] give max 5 and columns list1 to list5, while [0,
			// 0] gives list1 to list3.
			Integer max = list_num.isEmpty() ? 0 : Collections.max(list_num);
			if(max==0) {
				max = 3;
			}
	    
	 // 声明列表：存放列表，这里为列表，每个map的元素为list
      Map<String, List<Object>> map_list = new HashMap<String, List<Object>>();
      // 初始化列表
      for (int h = 0; h < max; h++) {
    	    // Column keys are the strings "0" to "max-1". They are looked up below with
    	    // String.valueOf of an index.
    	    String number = String.valueOf(h);
        map_list.put(number, new ArrayList<Object>());
      }
	JSONObject jsonObject_secondcont3 = new JSONObject(new LinkedHashMap());
	JSONArray jsonArray_name3 = new JSONArray(new LinkedList());
			// Second pass over the same parents: it builds one title entry per L3 node, grouped by
			// parent, each with an empty child list.
			for (String ikds : plid) {
				String sqls3 = "select * from APP_ACT_COE_PAL_REPOSITORY where PLPARENTID = " + ikds + " and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
				List<RowMap> mapss = DBSql.getMaps(sqls3);
				for (RowMap rowmaps : mapss) {
					// 表格数据的id
					JSONObject jsonObject_name3 = new JSONObject(new LinkedHashMap());
					jsonObject_name3.put("title", rowmaps.getString("PLNAME"));
					jsonObject_name3.put("id", rowmaps.getString("ID"));
					jsonObject_name3.put("incident", true);
					// string_name3 流程名称
					String string_name22s =rowmaps.getString("PLNAME").substring(rowmaps.getString("PLNAME").indexOf(" ")+1);
					String name22s = rowmaps.getString("PLNAME").substring(0, rowmaps.getString("PLNAME").indexOf(" "));
					// list 流程名称下的数据
					List<BO> list1 = SDK
							.getBOAPI()
							.query("BO_EU_PER_IND_LIB",true).addQuery("PERFORMANCE_TYPE=", "L1L3流程绩效").addQuery("SYNCHRONOUS_HOME like '"+name22s+"%'",null).list();
					List list_childs3 = new LinkedList();
					jsonObject_name3.put("child", list_childs3);
					jsonArray_name3.add(jsonObject_name3);
				}
			}
			jsonObject_secondcont3.put("name", jsonArray_name3);
	    
	    /**
	     * 取值————表格上方
	     */
	    int r = 0;
		// Reads all L3 nodes under the L2 IDs in one IN query. Rows are ordered by PLORDERINDEX
		// across all parents together, not parent by parent.
		String sqls3 = "select * from APP_ACT_COE_PAL_REPOSITORY where PLPARENTID in ("+ dleass +") and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
		List<RowMap> mapss = DBSql.getMaps(sqls3);
		for (RowMap rowmaps : mapss) {
			// string_name3 流程名称
			String string_name22s =rowmaps.getString("PLNAME").substring(rowmaps.getString("PLNAME").indexOf(" ")+1);
			String name22s = rowmaps.getString("PLNAME").substring(0, rowmaps.getString("PLNAME").indexOf(" "));
			// list 流程名称下的数据
			List<BO> list1 = SDK
					.getBOAPI()
					.query("BO_EU_PER_IND_LIB",true).addQuery("PERFORMANCE_TYPE=", "L1L3流程绩效").addQuery("SYNCHRONOUS_HOME like '"+name22s+"%'",null).list();
			// Transposes indicators into columns: the w-th indicator name of row r goes into list
			// w at position r. Before row r every list holds exactly r entries, so add(r, …)
			// appends. w stays below max because max was counted over the same rows and filters.
			for (int w = 0; w < list1.size(); w++) {
				map_list.get(String.valueOf(w)).add(r,list1.get(w).getString("PERFORMANCE_INDICATOR_NAME"));
			}
			// Pads the remaining columns with "" so each list grows by exactly one entry per row.
			// For example, rows with indicators [A, B] and [C] and max 2 give list "0" = [A, C]
			// and list "1" = [B, ""].
			if(list1.size() < map_list.size()) {
				for (int u = list1.size(); u < map_list.size(); u++) {
					map_list.get(String.valueOf(u)).add(r,"");
				}
			}
			r++;
		}
		for (int t = 0; t < map_list.size(); t++) {
			// Publishes the columns under 1-based keys list1 to listmax. Key "0" becomes list1.
			jsonObject_secondcont3.put("list"+(t+1), map_list.get(String.valueOf(t)));
		}
		jsonArray3.add(jsonObject_secondcont3);
		jsonObject3.put("secondcont", jsonArray3);
		
		// Sections are appended as L1, L2, L3, then the related-process list, although the related
		// list was built before L3.
		jsonArray_content.add(jsonObject1);
		jsonArray_content.add(jsonObject2);
		jsonArray_content.add(jsonObject3);
		jsonArray_content.add(jsonObject4);
			
			result.put("content", jsonArray_content);
			
			// yunxing is the fixed list [1, 2, 4], whatever the input.
			List lisr = new LinkedList();
			 lisr.add(1);
			 lisr.add(2);
			 lisr.add(4);
			 
			result.put("yunxing", lisr);
			return result;
		 }else {

			 // Department branch: it resolves the L1 ID by selecting the ID column explicitly,
			 // then builds the same four sections, with every indicator query also limited to
			 // NDICATOR_USER_DEFINED_LABEL = departname.
			 String id = DBSql.getString("select ID from APP_ACT_COE_PAL_REPOSITORY where PLNAME = ? and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc", new Object[] { plname });
			 
			 
			 // 加载L1层级的流程名称与数量
				JSONObject jsonObject1 = new JSONObject(new LinkedHashMap());
				// As in the other branch, a plname that matches no node leaves map null, and the
				// getString calls below need it.
				String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where ID  = '"+id+"' and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
				RowMap map = DBSql.getMap(sql);
				jsonObject1.put("leftname", "L1流程绩效指标");
				JSONArray jsonArray1 = new JSONArray();
				JSONObject jsonObject_secondcont = new JSONObject(new LinkedHashMap());
				JSONArray jsonArray_name = new JSONArray(new LinkedList());
				JSONObject jsonObject_name = new JSONObject(new LinkedHashMap());
				jsonObject_name.put("title", map.getString("PLNAME"));
				jsonObject_name.put("id", map.getString("ID"));
				jsonObject_name.put("incident", true);
				// string_name 流程名称
				String string_name =map.getString("PLNAME").substring(map.getString("PLNAME").indexOf(" ")+1);
				String names = map.getString("PLNAME").substring(0, map.getString("PLNAME").indexOf(" "));
				// name 流程下面的指标
				List<BO> list = SDK
						.getBOAPI()
						.query("BO_EU_PER_IND_LIB",true).addQuery("NDICATOR_USER_DEFINED_LABEL = ", departname).addQuery("SYNCHRONOUS_HOME like '"+names+"%' ",null).addQuery("PERFORMANCE_TYPE=", "L1L3流程绩效").list();	
				// L1 child names are those of the department's 'L1L3流程绩效' indicators whose
				// SYNCHRONOUS_HOME begins with the L1 code. Warning again holds one 10 per name.
				List list_child = new LinkedList();
				List linked_Waring = new LinkedList();
				int i = 0;
				for (BO bo : list) {
					list_child.add(i,bo.getString("PERFORMANCE_INDICATOR_NAME"));
					linked_Waring.add(i,10);
					i++;
					
				}
				jsonObject_name.put("child", list_child);
				jsonObject_name.put("Warning", linked_Waring);
				jsonArray_name.add(jsonObject_name);
				jsonObject_secondcont.put("name", jsonArray_name);
				jsonObject_secondcont.put("list1", new LinkedList<>());
				jsonObject_secondcont.put("list2", new LinkedList<>());
				jsonObject_secondcont.put("list3", new LinkedList<>());
				
				jsonArray1.add(jsonObject_secondcont);
				jsonObject1.put("secondcont", jsonArray1);	
				
				
				// 加载L2层级的流程名称与数量
				String sqls = "select * from APP_ACT_COE_PAL_REPOSITORY where PLPARENTID = '"+id+"' and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
				List<RowMap> maps = DBSql.getMaps(sqls);
				String ids = "";
				JSONObject jsonObject2 = new JSONObject(new LinkedHashMap());
				jsonObject2.put("leftname", "L2流程绩效指标");
				JSONArray jsonArray2 = new JSONArray();
				JSONObject jsonObject_secondcont2 = new JSONObject(new LinkedHashMap());
				JSONArray jsonArray_name2 = new JSONArray(new LinkedList());
				for (RowMap rowmap : maps) {
					
					// 将l2层级的所有id 转成字符串,
					ids = ids + rowmap.getString("ID") + ",";
					// 表格数据的id
					JSONObject jsonObject_name2 = new JSONObject(new LinkedHashMap());
					jsonObject_name2.put("title", rowmap.getString("PLNAME"));
					jsonObject_name2.put("id", rowmap.getString("ID"));
					jsonObject_name2.put("incident", true);
					// string_name2 流程名称
					String string_name2 =rowmap.getString("PLNAME").substring(rowmap.getString("PLNAME").indexOf(" ")+1);
					String names2 = rowmap.getString("PLNAME").substring(0, rowmap.getString("PLNAME").indexOf(" "));
					List<BO> lists = SDK
							.getBOAPI()
							.query("BO_EU_PER_IND_LIB",true).addQuery("NDICATOR_USER_DEFINED_LABEL = ", departname).addQuery("SYNCHRONOUS_HOME like '"+names2+"%' ",null).addQuery("PERFORMANCE_TYPE=", "L1L3流程绩效").list();
					// L2 child names use the same prefix match and type filter as the 全部 branch,
					// plus the department label.
					List list_childs = new LinkedList();
					int j = 0;
					for (BO bo : lists) {
						list_childs.add(j,bo.getString("PERFORMANCE_INDICATOR_NAME"));
						j++;
					}
					jsonObject_name2.put("child", list_childs);
					jsonArray_name2.add(jsonObject_name2);
				}
				
				jsonObject_secondcont2.put("name", jsonArray_name2);
				jsonObject_secondcont2.put("list1", new LinkedList<>());
				jsonObject_secondcont2.put("list2", new LinkedList<>());
				jsonObject_secondcont2.put("list3", new LinkedList<>());
				jsonArray2.add(jsonObject_secondcont2);
				jsonObject2.put("secondcont", jsonArray2);
				
				// 关联流程清单
				 String dleass = "" ;
				 String deptstring = ids;
			     String[] deptSplit = deptstring.split(",");
			     if (deptSplit.length == 1) {
			    	 dleass = "'"+deptSplit[0]+"'";
			       }
			     // Same quoting: "A,B," becomes "'A','B'", and no children gives "''".
			     dleass = "'" + StringUtils.join(deptSplit, "','") + "'";
				 System.out.println("dleass》》》》》》》》》》"+dleass);
				 JSONObject jsonObject4 = new JSONObject(new LinkedHashMap());
				 jsonObject4.put("leftname", "关联流程清单");
				 JSONArray jsonArray4_secondcont = new JSONArray(new LinkedList());
				 JSONObject jsonObject4_secondcont = new JSONObject(new LinkedHashMap());
				 jsonObject4_secondcont.put("name", new LinkedList<>());
				 jsonObject4_secondcont.put("list1", new LinkedList<>());
				 jsonObject4_secondcont.put("list2", new LinkedList<>());
				 jsonObject4_secondcont.put("list3", new LinkedList<>());
				 jsonArray4_secondcont.add(jsonObject4_secondcont);
				 jsonObject4.put("secondcont", jsonArray4_secondcont);
				
				
				// 加载L3层级的流程名称与数量
				JSONObject jsonObject3 = new JSONObject(new LinkedHashMap());
				jsonObject3.put("leftname", "L3流程绩效指标");
				JSONArray jsonArray3 = new JSONArray();
				List<Integer> list_num= new LinkedList<Integer>();
				int q =0;
				String[]  plid = dleass.split(",");
				for (String ikds : plid) {
					String sqls3 = "select * from APP_ACT_COE_PAL_REPOSITORY where PLPARENTID  = " + ikds + " and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
					List<RowMap> mapss = DBSql.getMaps(sqls3);
					for (RowMap rowmaps : mapss) {
						// string_name2 流程名称
						String string_name2s =rowmaps.getString("PLNAME").substring(rowmaps.getString("PLNAME").indexOf(" ")+1);
						String name2s = rowmaps.getString("PLNAME").substring(0, rowmaps.getString("PLNAME").indexOf(" "));
						// Count per L3 node, limited to the department with a bound parameter. It
						// sizes the L3 columns the same way as the unfiltered count does.
						String string = DBSql.getString("select count(*) from BO_EU_PER_IND_LIB where NDICATOR_USER_DEFINED_LABEL = ? AND PERFORMANCE_TYPE = 'L1L3流程绩效' and SYNCHRONOUS_HOME like '"+name2s+"%'", new Object[] { departname });
						list_num.add(q, Integer.valueOf(string));
						q = q+1;
					}
				}
				// Same rule: the largest count, or 3 when it is empty or zero.
				Integer max = list_num.isEmpty() ? 0 : Collections.max(list_num);
				if(max==0) {
					max = 3;
				}
		    
		 // 声明列表：存放列表，这里为列表，每个map的元素为list
	      Map<String, List<Object>> map_list = new HashMap<String, List<Object>>();
	      // 初始化列表
	      for (int h = 0; h < max; h++) {
	    	    String number = String.valueOf(h);
	        map_list.put(number, new ArrayList<Object>());
	      }
		JSONObject jsonObject_secondcont3 = new JSONObject(new LinkedHashMap());
		JSONArray jsonArray_name3 = new JSONArray(new LinkedList());
				for (String ikds : plid) {
					String sqls3 = "select * from APP_ACT_COE_PAL_REPOSITORY where PLPARENTID  = " + ikds + " and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
					List<RowMap> mapss = DBSql.getMaps(sqls3);
					for (RowMap rowmaps : mapss) {
						// 表格数据的id
						JSONObject jsonObject_name3 = new JSONObject(new LinkedHashMap());
						jsonObject_name3.put("title", rowmaps.getString("PLNAME"));
						jsonObject_name3.put("id", rowmaps.getString("ID"));
						jsonObject_name3.put("incident", true);
						// string_name3 流程名称
						String string_name22s =rowmaps.getString("PLNAME").substring(rowmaps.getString("PLNAME").indexOf(" ")+1);
						String name22s = rowmaps.getString("PLNAME").substring(0, rowmaps.getString("PLNAME").indexOf(" "));
						// list 流程名称下的数据
						List<BO> list1 = SDK
								.getBOAPI()
								.query("BO_EU_PER_IND_LIB",true).addQuery("NDICATOR_USER_DEFINED_LABEL = ", departname).addQuery("PERFORMANCE_TYPE=", "L1L3流程绩效").addQuery("SYNCHRONOUS_HOME like '"+name22s+"%'",null).list();
						List list_childs3 = new LinkedList();
						jsonObject_name3.put("child", list_childs3);
						jsonArray_name3.add(jsonObject_name3);
					}
				}
				jsonObject_secondcont3.put("name", jsonArray_name3);
		    
		    /**
		     * 取值————表格上方
		     */
		    int r = 0;
			// The single IN query supplies the rows in PLORDERINDEX order over all L2 parents.
			String sqls3 = "select * from APP_ACT_COE_PAL_REPOSITORY where PLPARENTID  in ("+ dleass +")  and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
			List<RowMap> mapss = DBSql.getMaps(sqls3);
			for (RowMap rowmaps : mapss) {
				// string_name3 流程名称
				String string_name22s =rowmaps.getString("PLNAME").substring(rowmaps.getString("PLNAME").indexOf(" ")+1);
				String name22s = rowmaps.getString("PLNAME").substring(0, rowmaps.getString("PLNAME").indexOf(" "));
				// list 流程名称下的数据
				List<BO> list1 = SDK
						.getBOAPI()
						.query("BO_EU_PER_IND_LIB",true).addQuery("NDICATOR_USER_DEFINED_LABEL = ", departname).addQuery("PERFORMANCE_TYPE=", "L1L3流程绩效").addQuery("SYNCHRONOUS_HOME like '"+name22s+"%'",null).list();
				for (int w = 0; w < list1.size(); w++) {
					// Same transposition: indicator w of row r lands at position r of column w,
					// then shorter rows are padded with "".
					map_list.get(String.valueOf(w)).add(r,list1.get(w).getString("PERFORMANCE_INDICATOR_NAME"));
				}
				if(list1.size() < map_list.size()) {
					for (int u = list1.size(); u < map_list.size(); u++) {
						map_list.get(String.valueOf(u)).add(r,"");
					}
				}
				r++;
			}
			for (int t = 0; t < map_list.size(); t++) {
				// Columns are published as list1 to listmax.
				jsonObject_secondcont3.put("list"+(t+1), map_list.get(String.valueOf(t)));
			}
			jsonArray3.add(jsonObject_secondcont3);
			jsonObject3.put("secondcont", jsonArray3);
			
			jsonArray_content.add(jsonObject1);
			jsonArray_content.add(jsonObject2);
			jsonArray_content.add(jsonObject3);
			jsonArray_content.add(jsonObject4);
				
				result.put("content", jsonArray_content);
				
				// Same fixed yunxing value as the 全部 branch.
				List lisr = new LinkedList();
				 lisr.add(1);
				 lisr.add(2);
				 lisr.add(4);
				 
				result.put("yunxing", lisr);
			return result;
		 }
	
	}
	
	// 查询流程对应的绩效指标明细
	@Mapping("com.jalmevik.user.apps.integration.controller.GetmeritsController.tabledrag")
	public JSONObject tabledrag(String sid,String id,String departname) {
		
		// Result is {headtop: [five column titles], content: [{secondcont, num1, num2, num3,
		// num4}]}. The five arrays hold, per indicator, its name, unit, tracking period, formula
		// and data source.
		JSONObject result = new JSONObject(new LinkedHashMap());
		// departname must be non-null. "全部" skips the department filter on the indicator query.
		if(departname.equals("全部")) {
			List list = new LinkedList();
			list.add("流程绩效指标");
			list.add("衡量单位");
			list.add("跟踪频率");
			list.add("计算公式");
			list.add("数据来源");
			 result.put("headtop", list);
			 JSONArray jsonArray = new JSONArray(new LinkedList());
			 JSONObject jsonObject_contant = new JSONObject(new LinkedHashMap());
			 JSONArray jsonArray_secondcont = new JSONArray(new LinkedList());
			 JSONArray jsonArray_num1 = new JSONArray(new LinkedList());
			 JSONArray jsonArray_num2 = new JSONArray(new LinkedList());
			 JSONArray jsonArray_num3 = new JSONArray(new LinkedList());
			 JSONArray jsonArray_num4 = new JSONArray(new LinkedList());
			 // Loads the node by the bound id, created by 'admin'. There is no null check, so id
			 // must exist with that creator.
			 RowMap rowMap = DBSql.getMap("select * from APP_ACT_COE_PAL_REPOSITORY where CREATEUSER = 'admin' AND id = ?", new Object[] { id });
			 // 判断当前的pid的父级节点是否为process
			 if(rowMap.getString("PLPARENTID").equals("process")) {
				 // 当前流程名称
				String string_name =rowMap.getString("PLNAME").substring(rowMap.getString("PLNAME").indexOf(" ")+1);
				// Plname_num is the node's code, the text before the first space of PLNAME.
				String Plname_num = rowMap.getString("PLNAME").substring(0, rowMap.getString("PLNAME").indexOf(" "));
				// 根据流程数字可以获取流程的绩效
				List<BO> bo_eu_per_ind_lib = SDK.getBOAPI().query("BO_EU_PER_IND_LIB",true).addQuery("SYNCHRONOUS_HOME like '"+Plname_num+"%'",null).addQuery("PERFORMANCE_TYPE=", "L1L3流程绩效").list();
				// The LIKE query only narrows the candidates; the quoted-code test below decides
				// which indicators are shown.
				for (BO bo : bo_eu_per_ind_lib) {
					   String data = bo.getString("SYNCHRONOUS_HOME");   
					   String deoa = "";
					   // Each comma-separated code is wrapped in quotes so the indexOf test
					   // matches whole codes only. For example, "1.2,1.21" becomes "'1.2','1.21'";
					   // searching for "'1.21'" finds it, "'1.3'" does not, and "'1.2'" matches
					   // only the exact item. A value without a comma becomes "'1.2'".
					   if(data.contains(",")) {
					     String[] ds = data.split(",");
					     if (ds.length == 1) {
					    	 deoa = "'"+ds[0]+"'";
					       }
					     deoa = "'" + StringUtils.join(ds, "','") + "'";
						 System.out.println("deoa》》》》》》》》》》"+deoa);
					   }else {
						 deoa = "'"+data+"'";
					   }
					 
					 // 如果深化首页名称包含相应的名称就进行输出,则展示该绩效
					 if(deoa.indexOf("'"+Plname_num+"'") >= 0) {
						// 名称
						JSONObject jsonObject_name = new JSONObject(new LinkedHashMap());
						 JSONObject jsonObject_num1 = new JSONObject(new LinkedHashMap());
						 JSONObject jsonObject_num2 = new JSONObject(new LinkedHashMap());
						 JSONObject jsonObject_num3 = new JSONObject(new LinkedHashMap());
						 JSONObject jsonObject_num4 = new JSONObject(new LinkedHashMap());
						 // StringUtils.isNotEmpty is false for both null and "", so a missing
						 // field is shown as "/". Every column therefore keeps one entry per
						 // indicator.
						 if(StringUtils.isNotEmpty(bo.getString("PERFORMANCE_INDICATOR_NAME"))) {
							 jsonObject_name.put("name", bo.getString("PERFORMANCE_INDICATOR_NAME"));
						 }else {
							 jsonObject_name.put("name", "/");
						 }
						 if(StringUtils.isNotEmpty(bo.getString("UNIT_MEASUREMENT"))) {
							 jsonObject_num1.put("name", bo.getString("UNIT_MEASUREMENT"));
						 }else {
							 jsonObject_num1.put("name", "/");
						 }
						 if(StringUtils.isNotEmpty(bo.getString("STATISTICAL_PERIOD"))) {
							 jsonObject_num2.put("name", bo.getString("STATISTICAL_PERIOD"));
						 }else {
							 jsonObject_num2.put("name", "/");
						 }
						 if(StringUtils.isNotEmpty(bo.getString("COMPUTATIONAL_FORMULA"))) {
							 jsonObject_num3.put("name", bo.getString("COMPUTATIONAL_FORMULA"));
						 }else {
							 jsonObject_num3.put("name", "/");
						 }
						 if(StringUtils.isNotEmpty(bo.getString("DATA_SOURCES"))) {
							 jsonObject_num4.put("name", bo.getString("DATA_SOURCES"));
						 }else {
							 jsonObject_num4.put("name", "/");
						 }
						 
						 // All five arrays are appended together, so index k names the same
						 // indicator in each column.
						 jsonArray_secondcont.add(jsonObject_name);
						 jsonArray_num1.add(jsonObject_num1);
						 jsonArray_num2.add(jsonObject_num2);
						 jsonArray_num3.add(jsonObject_num3);
						 jsonArray_num4.add(jsonObject_num4);
						 
						 
					 }
				}
				
				// The five columns are attached only after the loop, so they hold every indicator
				// that passed the exact-code test, in query order.
				jsonObject_contant.put("secondcont", jsonArray_secondcont);
				jsonObject_contant.put("num1", jsonArray_num1);
				jsonObject_contant.put("num2", jsonArray_num2);
				jsonObject_contant.put("num3", jsonArray_num3);
				jsonObject_contant.put("num4", jsonArray_num4);
				 jsonArray.add(jsonObject_contant);
				 result.put("content", jsonArray);
			 }else {
				 // Re-reads the node by rowMap's own ID with the same creator filter, then
				 // branches on that row's PLPARENTID.
				 RowMap rowMap1 = DBSql.getMap("select * from APP_ACT_COE_PAL_REPOSITORY where CREATEUSER = 'admin' AND id = '"+rowMap.getString("ID")+"'");
				 // 判断当前的pid的父级节点是否为process
				 if(rowMap1.getString("PLPARENTID").equals("process")) {
					// 当前流程名称
					String string_name =rowMap1.getString("PLNAME").substring(rowMap1.getString("PLNAME").indexOf(" ")+1);
					// Same code extraction, taken from rowMap1.
					String Planme_num = rowMap1.getString("PLNAME").substring(0, rowMap1.getString("PLNAME").indexOf(" "));
					 // 根据流程数字可以获取流程的绩效
					List<BO> bo_eu_per_ind_lib = SDK.getBOAPI().query("BO_EU_PER_IND_LIB",true).addQuery("SYNCHRONOUS_HOME like '"+Planme_num+"%'",null).addQuery("PERFORMANCE_TYPE=", "L1L3流程绩效").list();
					for (BO bo : bo_eu_per_ind_lib) {
						// Same candidate handling: quote each code, then keep the indicator only
						// when the node's code appears as a whole item.
						String data = bo.getString("SYNCHRONOUS_HOME");   
						   String deoa = "";
						   if(data.contains(",")) {
						     String[] ds = data.split(",");
						     if (ds.length == 1) {
						    	 deoa = "'"+ds[0]+"'";
						       }
						     deoa = "'" + StringUtils.join(ds, "','") + "'";
							 System.out.println("deoa》》》》》》》》》》"+deoa);
						   }else {
							 deoa = "'"+data+"'";
						   }
						 
						 // 如果深化首页名称包含相应的名称就进行输出
						 if(deoa.indexOf("'"+Planme_num+"'") >= 0) {
							// 名称
							JSONObject jsonObject_name = new JSONObject(new LinkedHashMap());
							 JSONObject jsonObject_num1 = new JSONObject(new LinkedHashMap());
							 JSONObject jsonObject_num2 = new JSONObject(new LinkedHashMap());
							 JSONObject jsonObject_num3 = new JSONObject(new LinkedHashMap());
							 JSONObject jsonObject_num4 = new JSONObject(new LinkedHashMap());
							 if(StringUtils.isNotEmpty(bo.getString("PERFORMANCE_INDICATOR_NAME"))) {
								 jsonObject_name.put("name", bo.getString("PERFORMANCE_INDICATOR_NAME"));
							 }else {
								 jsonObject_name.put("name", "/");
							 }
							 if(StringUtils.isNotEmpty(bo.getString("UNIT_MEASUREMENT"))) {
								 jsonObject_num1.put("name", bo.getString("UNIT_MEASUREMENT"));
							 }else {
								 jsonObject_num1.put("name", "/");
							 }
							 if(StringUtils.isNotEmpty(bo.getString("STATISTICAL_PERIOD"))) {
								 jsonObject_num2.put("name", bo.getString("STATISTICAL_PERIOD"));
							 }else {
								 jsonObject_num2.put("name", "/");
							 }
							 if(StringUtils.isNotEmpty(bo.getString("COMPUTATIONAL_FORMULA"))) {
								 jsonObject_num3.put("name", bo.getString("COMPUTATIONAL_FORMULA"));
							 }else {
								 jsonObject_num3.put("name", "/");
							 }
							 if(StringUtils.isNotEmpty(bo.getString("DATA_SOURCES"))) {
								 jsonObject_num4.put("name", bo.getString("DATA_SOURCES"));
							 }else {
								 jsonObject_num4.put("name", "/");
							 }
							 jsonArray_secondcont.add(jsonObject_name);
							 jsonArray_num1.add(jsonObject_num1);
							 jsonArray_num2.add(jsonObject_num2);
							 jsonArray_num3.add(jsonObject_num3);
							 jsonArray_num4.add(jsonObject_num4);
						 }
					}
					jsonObject_contant.put("secondcont", jsonArray_secondcont);
					jsonObject_contant.put("num1", jsonArray_num1);
					jsonObject_contant.put("num2", jsonArray_num2);
					jsonObject_contant.put("num3", jsonArray_num3);
					jsonObject_contant.put("num4", jsonArray_num4);
					 jsonArray.add(jsonObject_contant);
					 result.put("content", jsonArray);
				 }else {
					 // 当前流程名称
						String string_name =rowMap.getString("PLNAME").substring(rowMap.getString("PLNAME").indexOf(" ")+1);
						// This path takes the code from rowMap, the node loaded first.
						String Planme_num = rowMap.getString("PLNAME").substring(0, rowMap.getString("PLNAME").indexOf(" "));
						// 根据流程数字可以获取流程的绩效
						List<BO> bo_eu_per_ind_lib = SDK.getBOAPI().query("BO_EU_PER_IND_LIB",true).addQuery("SYNCHRONOUS_HOME like '"+Planme_num+"%'",null).addQuery("PERFORMANCE_TYPE=", "L1L3流程绩效").list();
						for (BO bo : bo_eu_per_ind_lib) {
							// Same quoted-code test and "/" fill as the other paths.
							String data = bo.getString("SYNCHRONOUS_HOME");   
							   String deoa = "";
							   if(data.contains(",")) {
							     String[] ds = data.split(",");
							     if (ds.length == 1) {
							    	 deoa = "'"+ds[0]+"'";
							       }
							     deoa = "'" + StringUtils.join(ds, "','") + "'";
								 System.out.println("deoa》》》》》》》》》》"+deoa);
							   }else {
								 deoa = "'"+data+"'";
							   }
							 
							 // 如果深化首页名称包含相应的名称就进行输出
							 if(deoa.indexOf("'"+Planme_num+"'") >= 0) {
								// 名称
								JSONObject jsonObject_name = new JSONObject(new LinkedHashMap());
								 JSONObject jsonObject_num1 = new JSONObject(new LinkedHashMap());
								 JSONObject jsonObject_num2 = new JSONObject(new LinkedHashMap());
								 JSONObject jsonObject_num3 = new JSONObject(new LinkedHashMap());
								 JSONObject jsonObject_num4 = new JSONObject(new LinkedHashMap());
								 if(StringUtils.isNotEmpty(bo.getString("PERFORMANCE_INDICATOR_NAME"))) {
									 jsonObject_name.put("name", bo.getString("PERFORMANCE_INDICATOR_NAME"));
								 }else {
									 jsonObject_name.put("name", "/");
								 }
								 if(StringUtils.isNotEmpty(bo.getString("UNIT_MEASUREMENT"))) {
									 jsonObject_num1.put("name", bo.getString("UNIT_MEASUREMENT"));
								 }else {
									 jsonObject_num1.put("name", "/");
								 }
								 if(StringUtils.isNotEmpty(bo.getString("STATISTICAL_PERIOD"))) {
									 jsonObject_num2.put("name", bo.getString("STATISTICAL_PERIOD"));
								 }else {
									 jsonObject_num2.put("name", "/");
								 }
								 if(StringUtils.isNotEmpty(bo.getString("COMPUTATIONAL_FORMULA"))) {
									 jsonObject_num3.put("name", bo.getString("COMPUTATIONAL_FORMULA"));
								 }else {
									 jsonObject_num3.put("name", "/");
								 }
								 if(StringUtils.isNotEmpty(bo.getString("DATA_SOURCES"))) {
									 jsonObject_num4.put("name", bo.getString("DATA_SOURCES"));
								 }else {
									 jsonObject_num4.put("name", "/");
								 }
								 jsonArray_secondcont.add(jsonObject_name);
								 jsonArray_num1.add(jsonObject_num1);
								 jsonArray_num2.add(jsonObject_num2);
								 jsonArray_num3.add(jsonObject_num3);
								 jsonArray_num4.add(jsonObject_num4);
							 }
						}
						jsonObject_contant.put("secondcont", jsonArray_secondcont);
						jsonObject_contant.put("num1", jsonArray_num1);
						jsonObject_contant.put("num2", jsonArray_num2);
						jsonObject_contant.put("num3", jsonArray_num3);
						jsonObject_contant.put("num4", jsonArray_num4);
						 jsonArray.add(jsonObject_contant);
						 result.put("content", jsonArray);
				 }
			 }
			
			 // content is assigned once more after the branches, with the same array every path
			 // already stored.
			 result.put("content", jsonArray);
			 
			 System.out.println("jsonArray》》》》》》》》》》》"+jsonArray);
			 return result;
		}else {
			// Department branch: same headtop and same five parallel columns. Every candidate
			// query also requires NDICATOR_USER_DEFINED_LABEL = departname.
			List list = new LinkedList();
			list.add("流程绩效指标");
			list.add("衡量单位");
			list.add("跟踪频率");
			list.add("计算公式");
			list.add("数据来源");
			 result.put("headtop", list);
			 JSONArray jsonArray = new JSONArray(new LinkedList());
			 JSONObject jsonObject_contant = new JSONObject(new LinkedHashMap());
			 JSONArray jsonArray_secondcont = new JSONArray(new LinkedList());
			 JSONArray jsonArray_num1 = new JSONArray(new LinkedList());
			 JSONArray jsonArray_num2 = new JSONArray(new LinkedList());
			 JSONArray jsonArray_num3 = new JSONArray(new LinkedList());
			 JSONArray jsonArray_num4 = new JSONArray(new LinkedList());
			 RowMap rowMap = DBSql.getMap("select * from APP_ACT_COE_PAL_REPOSITORY where CREATEUSER = 'admin' AND id = ?", new Object[] { id });
			 // 判断当前的pid的父级节点是否为process
			 if(rowMap.getString("PLPARENTID").equals("process")) {
				 // 当前流程名称
				String string_name =rowMap.getString("PLNAME").substring(rowMap.getString("PLNAME").indexOf(" ")+1);
				String Plname_num = rowMap.getString("PLNAME").substring(0, rowMap.getString("PLNAME").indexOf(" "));
				// 根据流程数字可以获取流程的绩效
				List<BO> bo_eu_per_ind_lib = SDK.getBOAPI().query("BO_EU_PER_IND_LIB",true).addQuery("SYNCHRONOUS_HOME like '"+Plname_num+"%'",null).addQuery("NDICATOR_USER_DEFINED_LABEL=", departname).addQuery("PERFORMANCE_TYPE=", "L1L3流程绩效").list();
				// Candidates here match the code as a prefix and the department label. The
				// quoted-code test then keeps only exact items.
				for (BO bo : bo_eu_per_ind_lib) {
					   String data = bo.getString("SYNCHRONOUS_HOME");   
					   String deoa = "";
					   if(data.contains(",")) {
					     String[] ds = data.split(",");
					     if (ds.length == 1) {
					    	 deoa = "'"+ds[0]+"'";
					       }
					     deoa = "'" + StringUtils.join(ds, "','") + "'";
						 System.out.println("deoa》》》》》》》》》》"+deoa);
					   }else {
						 deoa = "'"+data+"'";
					   }
					 
					 // 如果深化首页名称包含相应的名称就进行输出,则展示该绩效
					 if(deoa.indexOf("'"+Plname_num+"'") >= 0) {
						// 名称
						JSONObject jsonObject_name = new JSONObject(new LinkedHashMap());
						 JSONObject jsonObject_num1 = new JSONObject(new LinkedHashMap());
						 JSONObject jsonObject_num2 = new JSONObject(new LinkedHashMap());
						 JSONObject jsonObject_num3 = new JSONObject(new LinkedHashMap());
						 JSONObject jsonObject_num4 = new JSONObject(new LinkedHashMap());
						 if(StringUtils.isNotEmpty(bo.getString("PERFORMANCE_INDICATOR_NAME"))) {
							 jsonObject_name.put("name", bo.getString("PERFORMANCE_INDICATOR_NAME"));
						 }else {
							 jsonObject_name.put("name", "/");
						 }
						 if(StringUtils.isNotEmpty(bo.getString("UNIT_MEASUREMENT"))) {
							 jsonObject_num1.put("name", bo.getString("UNIT_MEASUREMENT"));
						 }else {
							 jsonObject_num1.put("name", "/");
						 }
						 if(StringUtils.isNotEmpty(bo.getString("STATISTICAL_PERIOD"))) {
							 jsonObject_num2.put("name", bo.getString("STATISTICAL_PERIOD"));
						 }else {
							 jsonObject_num2.put("name", "/");
						 }
						 if(StringUtils.isNotEmpty(bo.getString("COMPUTATIONAL_FORMULA"))) {
							 jsonObject_num3.put("name", bo.getString("COMPUTATIONAL_FORMULA"));
						 }else {
							 jsonObject_num3.put("name", "/");
						 }
						 if(StringUtils.isNotEmpty(bo.getString("DATA_SOURCES"))) {
							 jsonObject_num4.put("name", bo.getString("DATA_SOURCES"));
						 }else {
							 jsonObject_num4.put("name", "/");
						 }
						 jsonArray_secondcont.add(jsonObject_name);
						 jsonArray_num1.add(jsonObject_num1);
						 jsonArray_num2.add(jsonObject_num2);
						 jsonArray_num3.add(jsonObject_num3);
						 jsonArray_num4.add(jsonObject_num4);
					 }
				}
				jsonObject_contant.put("secondcont", jsonArray_secondcont);
				jsonObject_contant.put("num1", jsonArray_num1);
				jsonObject_contant.put("num2", jsonArray_num2);
				jsonObject_contant.put("num3", jsonArray_num3);
				jsonObject_contant.put("num4", jsonArray_num4);
				 jsonArray.add(jsonObject_contant);
				 result.put("content", jsonArray);
			 }else {
				 RowMap rowMap1 = DBSql.getMap("select * from APP_ACT_COE_PAL_REPOSITORY where CREATEUSER = 'admin' AND id = '"+rowMap.getString("ID")+"'");
					 // 判断当前的pid的父级节点是否为process
				 
				 if(rowMap1.getString("PLPARENTID").equals("process")) {
					 // 当前流程名称
					String string_name = rowMap1.getString("PLNAME").substring(rowMap1.getString("PLNAME").indexOf(" ")+1);
					// Code of the re-read node; the query below matches it anywhere in
					// SYNCHRONOUS_HOME ('%code%').
					String Planme_num = rowMap1.getString("PLNAME").substring(0, rowMap1.getString("PLNAME").indexOf(" "));
					// 根据流程数字可以获取流程的绩效
					List<BO> bo_eu_per_ind_lib = SDK.getBOAPI().query("BO_EU_PER_IND_LIB",true).addQuery("NDICATOR_USER_DEFINED_LABEL=", departname).addQuery("SYNCHRONOUS_HOME like '%"+Planme_num+"%'",null).addQuery("PERFORMANCE_TYPE=", "L1L3流程绩效").list();
					// The contains match can pull in records such as "1.21" for code "1.2". The
					// quoted-code test drops those.
					for (BO bo : bo_eu_per_ind_lib) {
						   String data = bo.getString("SYNCHRONOUS_HOME");   
						   String deoa = "";
						   if(data.contains(",")) {
						     String[] ds = data.split(",");
						     if (ds.length == 1) {
						    	 deoa = "'"+ds[0]+"'";
						       }
						     deoa = "'" + StringUtils.join(ds, "','") + "'";
							 System.out.println("deoa》》》》》》》》》》"+deoa);
						   }else {
							 deoa = "'"+data+"'";
						   }
						 
						 // 如果深化首页名称包含相应的名称就进行输出
						 if(deoa.indexOf("'"+Planme_num+"'") >= 0) {
							// 名称
							JSONObject jsonObject_name = new JSONObject(new LinkedHashMap());
							 JSONObject jsonObject_num1 = new JSONObject(new LinkedHashMap());
							 JSONObject jsonObject_num2 = new JSONObject(new LinkedHashMap());
							 JSONObject jsonObject_num3 = new JSONObject(new LinkedHashMap());
							 JSONObject jsonObject_num4 = new JSONObject(new LinkedHashMap());
							 if(StringUtils.isNotEmpty(bo.getString("PERFORMANCE_INDICATOR_NAME"))) {
								 jsonObject_name.put("name", bo.getString("PERFORMANCE_INDICATOR_NAME"));
							 }else {
								 jsonObject_name.put("name", "/");
							 }
							 if(StringUtils.isNotEmpty(bo.getString("UNIT_MEASUREMENT"))) {
								 jsonObject_num1.put("name", bo.getString("UNIT_MEASUREMENT"));
							 }else {
								 jsonObject_num1.put("name", "/");
							 }
							 if(StringUtils.isNotEmpty(bo.getString("STATISTICAL_PERIOD"))) {
								 jsonObject_num2.put("name", bo.getString("STATISTICAL_PERIOD"));
							 }else {
								 jsonObject_num2.put("name", "/");
							 }
							 if(StringUtils.isNotEmpty(bo.getString("COMPUTATIONAL_FORMULA"))) {
								 jsonObject_num3.put("name", bo.getString("COMPUTATIONAL_FORMULA"));
							 }else {
								 jsonObject_num3.put("name", "/");
							 }
							 if(StringUtils.isNotEmpty(bo.getString("DATA_SOURCES"))) {
								 jsonObject_num4.put("name", bo.getString("DATA_SOURCES"));
							 }else {
								 jsonObject_num4.put("name", "/");
							 }
							 jsonArray_secondcont.add(jsonObject_name);
							 jsonArray_num1.add(jsonObject_num1);
							 jsonArray_num2.add(jsonObject_num2);
							 jsonArray_num3.add(jsonObject_num3);
							 jsonArray_num4.add(jsonObject_num4);
						 }
					}
					jsonObject_contant.put("secondcont", jsonArray_secondcont);
					jsonObject_contant.put("num1", jsonArray_num1);
					jsonObject_contant.put("num2", jsonArray_num2);
					jsonObject_contant.put("num3", jsonArray_num3);
					jsonObject_contant.put("num4", jsonArray_num4);
					 jsonArray.add(jsonObject_contant);
					 result.put("content", jsonArray);
				 }else {
					 // 当前流程名称
						String string_name =rowMap.getString("PLNAME").substring(rowMap.getString("PLNAME").indexOf(" ")+1);
						// Same contains match and exact-code test, using rowMap's code.
						String Planme_num = rowMap.getString("PLNAME").substring(0, rowMap.getString("PLNAME").indexOf(" "));
						// 根据流程数字可以获取流程的绩效
						List<BO> bo_eu_per_ind_lib = SDK.getBOAPI().query("BO_EU_PER_IND_LIB",true).addQuery("NDICATOR_USER_DEFINED_LABEL=", departname).addQuery("SYNCHRONOUS_HOME like '%"+Planme_num+"%'",null).addQuery("PERFORMANCE_TYPE=", "L1L3流程绩效").list();
						for (BO bo : bo_eu_per_ind_lib) {
							String data = bo.getString("SYNCHRONOUS_HOME");   
							   String deoa = "";
							   if(data.contains(",")) {
							     String[] ds = data.split(",");
							     if (ds.length == 1) {
							    	 deoa = "'"+ds[0]+"'";
							       }
							     deoa = "'" + StringUtils.join(ds, "','") + "'";
								 System.out.println("deoa》》》》》》》》》》"+deoa);
							   }else {
								 deoa = "'"+data+"'";
							   }
							 
							 // 如果深化首页名称包含相应的名称就进行输出
							 if(deoa.indexOf("'"+Planme_num+"'") >= 0) {
								// 名称
								JSONObject jsonObject_name = new JSONObject(new LinkedHashMap());
								 JSONObject jsonObject_num1 = new JSONObject(new LinkedHashMap());
								 JSONObject jsonObject_num2 = new JSONObject(new LinkedHashMap());
								 JSONObject jsonObject_num3 = new JSONObject(new LinkedHashMap());
								 JSONObject jsonObject_num4 = new JSONObject(new LinkedHashMap());
								 if(StringUtils.isNotEmpty(bo.getString("PERFORMANCE_INDICATOR_NAME"))) {
									 jsonObject_name.put("name", bo.getString("PERFORMANCE_INDICATOR_NAME"));
								 }else {
									 jsonObject_name.put("name", "/");
								 }
								 if(StringUtils.isNotEmpty(bo.getString("UNIT_MEASUREMENT"))) {
									 jsonObject_num1.put("name", bo.getString("UNIT_MEASUREMENT"));
								 }else {
									 jsonObject_num1.put("name", "/");
								 }
								 if(StringUtils.isNotEmpty(bo.getString("STATISTICAL_PERIOD"))) {
									 jsonObject_num2.put("name", bo.getString("STATISTICAL_PERIOD"));
								 }else {
									 jsonObject_num2.put("name", "/");
								 }
								 if(StringUtils.isNotEmpty(bo.getString("COMPUTATIONAL_FORMULA"))) {
									 jsonObject_num3.put("name", bo.getString("COMPUTATIONAL_FORMULA"));
								 }else {
									 jsonObject_num3.put("name", "/");
								 }
								 if(StringUtils.isNotEmpty(bo.getString("DATA_SOURCES"))) {
									 jsonObject_num4.put("name", bo.getString("DATA_SOURCES"));
								 }else {
									 jsonObject_num4.put("name", "/");
								 }
								 jsonArray_secondcont.add(jsonObject_name);
								 jsonArray_num1.add(jsonObject_num1);
								 jsonArray_num2.add(jsonObject_num2);
								 jsonArray_num3.add(jsonObject_num3);
								 jsonArray_num4.add(jsonObject_num4);
							 }
						}
						jsonObject_contant.put("secondcont", jsonArray_secondcont);
						jsonObject_contant.put("num1", jsonArray_num1);
						jsonObject_contant.put("num2", jsonArray_num2);
						jsonObject_contant.put("num3", jsonArray_num3);
						jsonObject_contant.put("num4", jsonArray_num4);
						 jsonArray.add(jsonObject_contant);
						 result.put("content", jsonArray);
				 }
			 }
			
			 // content is assigned again with the same array before the result is returned.
			 result.put("content", jsonArray);
			 
			 System.out.println("jsonArray》》》》》》》》》》》"+jsonArray);
			 return result;			
		}
	}
	
	// 根据流程树的数据结构适配表格里所需要的数据结构
	@Mapping("com.jalmevik.user.apps.integration.controller.GetmeritsController.getnewTable")
	public JSONArray getnewTable(String sid,String plname , String departname) {

		// Result is an array of four level objects {levels_name, levels_1 | levels_2 | levels_3 |
		// levels_4}. Each table level starts with a header object, followed by one row object per
		// indicator position.
		JSONArray result = new JSONArray(new LinkedList());
		 // departname must be non-null. "全部" leaves the indicator queries without a department
		 // filter.
		 if(departname.equals("全部")) {
			// L1的流程名的id
			 String id = DBSql.getString("select ID from APP_ACT_COE_PAL_REPOSITORY where PLNAME = ? and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc", new Object[] { plname });
			 // Loads the L1 node; plname must match one, since map is used without a null check.
			 String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where ID ='"+id+"' and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
			 RowMap map = DBSql.getMap(sql);
			 JSONObject jsonObject_L1 = new JSONObject(new LinkedHashMap());
			 jsonObject_L1.put("levels_name", "L1流程绩效指标");
			 JSONArray jsonArray_levels_1 = new JSONArray(new LinkedList());
			 // 第一层级的子级
				 JSONObject jsonObject_levels_1 = new JSONObject(new LinkedHashMap());
				 // levels_1 has one entry, the L1 node. Its child array has one {content:
				 // indicator name, num: "1"} per prefix-matched 'L1L3流程绩效' indicator.
				 jsonObject_levels_1.put("name", map.getString("PLNAME"));
				 jsonObject_levels_1.put("id", map.getString("ID"));
				 JSONArray jsonArray_child_1 = new JSONArray(new LinkedList());
				 String names = map.getString("PLNAME").substring(0, map.getString("PLNAME").indexOf(" "));
				 List<BO> list = SDK
							.getBOAPI()
							.query("BO_EU_PER_IND_LIB",true).addQuery("SYNCHRONOUS_HOME like '"+names+"%' ",null).addQuery("PERFORMANCE_TYPE=", "L1L3流程绩效").list();
				 for (BO bo : list) {
					 JSONObject jsonObject_child_1 = new JSONObject(new LinkedHashMap());
					 jsonObject_child_1.put("content", bo.getString("PERFORMANCE_INDICATOR_NAME"));
					 jsonObject_child_1.put("num", "1");
					 jsonArray_child_1.add(jsonObject_child_1);
				 }
				 jsonObject_levels_1.put("child", jsonArray_child_1);
				 jsonArray_levels_1.add(jsonObject_levels_1);
			 jsonObject_L1.put("levels_1", jsonArray_levels_1);
			 
			 // L2的流程层级
			 String sqls = "select * from APP_ACT_COE_PAL_REPOSITORY where PLPARENTID = '"+id+"' and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
			 List<RowMap> maps = DBSql.getMaps(sqls);
			 String ids = "";
			 JSONObject jsonObject_L2 = new JSONObject(new LinkedHashMap());
			 jsonObject_L2.put("levels_name", "L2流程绩效指标");
			 JSONArray jsonArray_levels_2 = new JSONArray(new LinkedList());
			 JSONArray jsonArray_child_2 = new JSONArray(new LinkedList());
			 List<Integer> list_num_2= new LinkedList<Integer>();
			 List<Map<Integer , String>> list_pq_2= new LinkedList<Map<Integer , String>>();
			 int  t= 0;
			 // One pass per L2 node: collect its ID, add a header cell, and compute how many
			 // indicators name its code exactly.
			 for (RowMap rowMap : maps) {
				 ids = ids + rowMap.getString("ID") + ",";
				 JSONObject jsonObject_child_2 = new JSONObject(new LinkedHashMap());
				 JSONObject jsonObject_child_2_content = new JSONObject(new LinkedHashMap());
				 JSONArray jsonArray_child_2_content = new JSONArray(new LinkedList());
				 jsonObject_child_2.put("name", rowMap.getString("PLNAME"));
				 jsonObject_child_2.put("id", rowMap.getString("ID"));
				 // Each header cell is wrapped as {content: [{name, id}]} so the header has the
				 // same layout as the row cells below.
				 jsonArray_child_2_content.add(jsonObject_child_2);
				 jsonObject_child_2_content.put("content", jsonArray_child_2_content);
				 jsonArray_child_2.add(jsonObject_child_2_content);
				 String names2 = rowMap.getString("PLNAME").substring(0, rowMap.getString("PLNAME").indexOf(" "));
				 // First counts every record containing the code anywhere; the loop below lowers
				 // that count to exact whole-code matches.
				 String string = DBSql.getString("select count(*) from BO_EU_PER_IND_LIB where   PERFORMANCE_TYPE = 'L1L3流程绩效' and SYNCHRONOUS_HOME like '%"+names2+"%'");
				

				 int counts = Integer.valueOf(string);
				 // 计算数量
					 List<RowMap> maps1 = DBSql.getMaps("select * from BO_EU_PER_IND_LIB where   PERFORMANCE_TYPE = 'L1L3流程绩效' and SYNCHRONOUS_HOME like '%"+names2+"%'");

					 // Subtracts each record whose quoted code list does not contain the code as a
					 // whole item. For example, code "1.2" with records "1.21" and "1.1,1.2"
					 // starts at 2, the first record fails "'1.2'", and the result is 1.
					 for (RowMap rw : maps1) {
						 String synchronous_home = rw.getString("SYNCHRONOUS_HOME");
						 String deoa = "";
						 if(synchronous_home.contains(",")) {
							 String[] ds = synchronous_home.split(",");
						     if (ds.length == 1) {
						    	 deoa = "'"+ds[0]+"'";
						       }
						     deoa = "'" + StringUtils.join(ds, "','") + "'";
						 }else {
							 deoa = "'"+synchronous_home+"'";
						 }
						
						 String names_num = "'"+names2+"'";
						 if(deoa.indexOf(names_num)==-1) {
							 counts= counts-1;
						 }
					 }
				list_num_2.add(t,Integer.valueOf(counts));
				 t++;
			 }
				// maxs is the number of L2 table rows: the largest exact count, or 1 when every
				// count is 0 or there are no L2 nodes.
				Integer maxs = list_num_2.isEmpty() ? 0 : Collections.max(list_num_2);
					if(maxs==0) {
						maxs = 1;
					}
					// 拼接L2层级的ID
					 String dleass = "" ;
					 String deptstring = ids;
				     String[] deptSplit = deptstring.split(",");
				     if (deptSplit.length == 1) {
				    	 dleass = "'"+deptSplit[0]+"'";
				       }
				     dleass = "'" + StringUtils.join(deptSplit, "','") + "'";
					 // plid holds one quoted ID per L2 node, or the single item "''" when there
					 // are none. Its length is the number of cells per row.
					 String[]  plid = dleass.split(",");
					 int y=0;
					// 获取l2层级的流程即系统类型的ID与名字
					 for (String ikds : plid) {
					 // The query selects the children of id, so every pass reads the same L2
					 // nodes. The row loop below reads entries 0 to plid.length-1, which are the
					 // maps of the first pass, in L2 order.
					 String sqls3_1 = "select * from APP_ACT_COE_PAL_REPOSITORY where PLPARENTID = '"+id+"' and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
					 List<RowMap> mapsss = DBSql.getMaps(sqls3_1);
					 for (RowMap rowmaps : mapsss) {
						// 首先查询第二级流程即系统中流程数量对应的指标数量，
						String name2s = rowmaps.getString("PLNAME").substring(0, rowmaps.getString("PLNAME").indexOf(" "));
						// name 流程下面的指标
						List<BO> bo_list = SDK
								.getBOAPI()
								.query("BO_EU_PER_IND_LIB",true).addQuery("PERFORMANCE_TYPE=", "L1L3流程绩效").addQuery("SYNCHRONOUS_HOME like '%"+name2s+"%'",null).list();
            			Map<Integer , String> map_name = new LinkedHashMap<Integer , String>();
            			int p = 0;
            			List<BO> bo_lists = new LinkedList<BO>();
    					for (BO bo : bo_list) {
    						String data = bo.getString("SYNCHRONOUS_HOME");
						   String deoa = "";
						   if(data.contains(",")) {
						     String[] ds = data.split(",");
						     if (ds.length == 1) {
						    	 deoa = "'"+ds[0]+"'";
						       }
						     deoa = "'" + StringUtils.join(ds, "','") + "'";
						   }else {
							 deoa = "'"+data+"'";
						   }
						 // Keeps an indicator only when the L2 code appears as a whole quoted
						 // item, the same rule used for the count, so no map gets more names than
						 // maxs.
						 if(deoa.indexOf("'"+name2s+"'") >= 0) {
							
    						String names_L3 = bo.getString("PERFORMANCE_INDICATOR_NAME");
    							map_name.put(p,names_L3);
    							bo_lists.add(bo);
    	    				    p++;
						 }
    				}
    					// Pads with "" up to maxs, so every map has at least maxs keys and get(i)
    					// for i below maxs never returns null.
    					if(Integer.valueOf(bo_lists.size()) < maxs) {
    						for(int i = bo_lists.size(); i<maxs;i++) {
    	    					map_name.put(p,"");
    	        				p++;
        					}
        				}
    					list_pq_2.add(y,map_name);
    					 y++;
					 }
					 }
					 
				 // 第二层级数据遍历
					JSONObject jsonObject_child_2_father = new JSONObject(new LinkedHashMap());
				 	// The first element of levels_2 is the header {child: L2 header cells}; the
				 	// row objects follow it.
				 	jsonObject_child_2_father.put("child", jsonArray_child_2);
				 	jsonArray_levels_2.add(jsonObject_child_2_father);
					// 层级数据
					for (int i = 0; i < maxs; i++) {
						JSONObject jsonObject_child_3_last = new JSONObject(new LinkedHashMap());
						JSONArray jsonArray_child_3_last = new JSONArray(new LinkedList());				
						 int h = 0;
						 for (String ikds : plid) {
							 
				    	JSONObject jsonObject_child_content_3_last = new JSONObject(new LinkedHashMap());
				    	JSONArray jsonArray_child_content_3_last = new JSONArray(new LinkedList());
				    	// This query returns only the L1 row, so each item of plid yields one cell
				    	// and h advances once per L2 node.
				    	String sqls3 = "select ID from APP_ACT_COE_PAL_REPOSITORY where ID ='"+id+"' and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
						List<RowMap> mapss = DBSql.getMaps(sqls3);
						 for (RowMap rowmaps : mapss) {
							 // 每个名字都是对应的list_pq取的值
							 JSONObject jsonObject_child_content_3_name_last = new JSONObject(new LinkedHashMap());
							 // The cell takes name i from map h; num is "1" for a real name and
							 // "0" for padding.
							 jsonObject_child_content_3_name_last.put("name", list_pq_2.get(h).get(i));
							 if(StringUtils.isNotEmpty(list_pq_2.get(h).get(i))) {
								 jsonObject_child_content_3_name_last.put("num", "1");
							 }else {
								 jsonObject_child_content_3_name_last.put("num", "0");
							 }
							 jsonArray_child_content_3_last.add(jsonObject_child_content_3_name_last);
							  h++;
						 }
						
						 jsonObject_child_content_3_last.put("content", jsonArray_child_content_3_last);
						 jsonArray_child_3_last.add(jsonObject_child_content_3_last);
						 jsonObject_child_3_last.put("child", jsonArray_child_3_last);
				}
				 // 全部为空名称的行不展示
				 if(StringUtils.isNotEmpty(jsonObject_child_3_last.get("child").toString())) {
					 // countStr counts the serialized cells whose name is empty. This relies on
					 // each cell serializing as {"name":"",... with name first and no spaces,
					 // which the LinkedHashMap insertion order gives. For example, with two L2
					 // nodes both blank in row i the count is 2, which equals plid.length, so the
					 // row is skipped.
					 int child = countStr(jsonObject_child_3_last.get("child").toString(), "{\"name\":\"\",");  
					 if(plid.length==child) {
						 continue;
					 }
				 }
				
					 // Only rows with at least one real name reach levels_2.
					 jsonArray_levels_2.add(jsonObject_child_3_last);
			}
					// 第二层级的数据
				jsonObject_L2.put("levels_2", jsonArray_levels_2);
				
			 // L3的流程层级
			 JSONObject jsonObject_L3 = new JSONObject(new LinkedHashMap());
			 jsonObject_L3.put("levels_name", "L3流程绩效指标");
			 JSONArray jsonArray_levels_3 = new JSONArray(new LinkedList());
			 JSONObject jsonObject_child_3 = new JSONObject(new LinkedHashMap());
			 JSONArray jsonArray_child_3 = new JSONArray(new LinkedList());
			 List<Integer> list_num= new LinkedList<Integer>();
			 List<Map<Integer , String>> list_pq= new LinkedList<Map<Integer , String>>();
			 int  q= 0;

			 
				 // 遍历第三层级结构
				 JSONArray jsonArray_L3_name = new JSONArray(new LinkedList());
				 // Builds the L3 header: one object per L2 parent listing its L3 nodes as {name,
				 // id}, or a single blank {name: "", id: ""} when it has none, so every parent
				 // keeps a column group.
				 for (String ikds : plid) {
					// 获取到L3的名字
					 JSONObject jsonObject_L3_name = new JSONObject(new LinkedHashMap());
					 
					 String sqls3 = "select * from APP_ACT_COE_PAL_REPOSITORY where PLPARENTID ="+ikds+" and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
						List<RowMap> mapss = DBSql.getMaps(sqls3);
						JSONArray jsonArray_content_1 = new JSONArray(new LinkedList());
						for (RowMap rowmaps : mapss) {
							 JSONObject jsonObject = new JSONObject(new LinkedHashMap());
							 String name2s = rowmaps.getString("PLNAME").substring(0, rowmaps.getString("PLNAME").indexOf(" "));
							 String name_PLNAme = rowmaps.getString("PLNAME");
							 jsonObject.put("name", name_PLNAme);
							 jsonObject.put("id",rowmaps.getString("ID"));
							 jsonArray_content_1.add(jsonObject);
							 // Prefix count per L3 node; the largest sets how many L3 rows are
							 // produced.
							 String string = DBSql.getString("select count(*) from BO_EU_PER_IND_LIB where   PERFORMANCE_TYPE = 'L1L3流程绩效' and SYNCHRONOUS_HOME like '"+name2s+"%'");
							 list_num.add(q,Integer.valueOf(string));
							q = q + 1; 
						}
						if(mapss.size()==0) {
							JSONObject jsonObject = new JSONObject(new LinkedHashMap());
							jsonObject.put("name", "");
							jsonObject.put("id","");
							jsonArray_content_1.add(jsonObject);
						}
						jsonObject_L3_name.put("content", jsonArray_content_1);
						 jsonArray_L3_name.add(jsonObject_L3_name);
				 }
				 
				 
				 jsonObject_child_3.put("child", jsonArray_L3_name);
				 jsonArray_levels_3.add(jsonObject_child_3);
				 
				 // max is the largest L3 count, or 3 when there are none or all are 0.
				 Integer max = list_num.isEmpty() ? 0 : Collections.max(list_num);
					if(max==0) {
						max = 3;
					}
				 int r = 0;
				 // Fills list_pq parent by parent and node by node, the same order the header
				 // used, so the row loop can walk it with one running index.
				 for (String ikds : plid) {
					 // 首先查询第三级流程即系统中流程数量对应的指标数量，
						String sqls3 = "select * from APP_ACT_COE_PAL_REPOSITORY where PLPARENTID ="+ikds+" and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
						List<RowMap> mapss = DBSql.getMaps(sqls3);
						for (RowMap rowmaps : mapss) {
							// 首先查询第三级流程即系统中流程数量对应的指标数量，
							String name2s = rowmaps.getString("PLNAME").substring(0, rowmaps.getString("PLNAME").indexOf(" "));
							// name 流程下面的指标
							List<BO> bo_list = SDK
									.getBOAPI()
									.query("BO_EU_PER_IND_LIB",true).addQuery("PERFORMANCE_TYPE=", "L1L3流程绩效").addQuery("SYNCHRONOUS_HOME like '%"+name2s+"%'",null).list();
							// Names come from records containing the L3 code anywhere, without the
							// exact-code test. Only keys below max are ever read.
							Map<Integer , String> map_name = new LinkedHashMap<Integer , String>();
                			int p = 0;
        					for (BO bo : bo_list) {
        						String names_L3 = bo.getString("PERFORMANCE_INDICATOR_NAME");
        					    map_name.put(p,names_L3);
        					    p++;
	        				}
        					// Pads short lists with "" up to max, so get(i) for every i below max
        					// finds a value.
        					if(Integer.valueOf(bo_list.size()) < max) {
            					for(int i = bo_list.size(); i<max;i++) {
        	    					map_name.put(p,"");
        	        				p++;
            					}
            				}
        					list_pq.add(r,map_name);
        					 r++;
						}
						// A parent with no L3 nodes gets one map of max empty strings, matching
						// the blank header cell.
						if(mapss.size()==0) {
							 Map<Integer , String> map_name = new LinkedHashMap<Integer , String>();
                			 int p = 0;
                			 if(Integer.valueOf(mapss.size()) < max) {
                					for(int i = mapss.size(); i<max;i++) {
            	    					map_name.put(p,"");
            	        				p++;
                					}
                				}
        					list_pq.add(r,map_name);
        					 r++;
                		}
				 }
				 
					    // 声明列表：存放列表，这里为列表，每个map的元素为list
					      Map<String, JSONObject> map_list = new HashMap<String, JSONObject>();
					      // 初始化列表
					      for (int h = 0; h < max; h++) {
					    	    String number = String.valueOf(h);
					        map_list.put(number, new JSONObject(new LinkedHashMap()));
					      }   
					      String l3_ids = "";
						   	 JSONObject jsonObject_child_content_3 = new JSONObject(new LinkedHashMap());
						   	 List linkedList = new LinkedList();
						   	 int u = 0;
						   	 for (String ikds : plid) {
						   		  JSONArray jsonArray_child_content_3 = new JSONArray(new LinkedList());
						   		
						   		  String sqls3 = "select * from APP_ACT_COE_PAL_REPOSITORY where PLPARENTID ="+ikds+" and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
								  List<RowMap> mapss = DBSql.getMaps(sqls3);
								   linkedList.add(mapss.size());
								   u= u+1;
									for (RowMap rowmaps : mapss) {
										l3_ids = l3_ids + rowmaps.getString("PLNAME").substring(0, rowmaps.getString("PLNAME").indexOf(" ")) + ",";
										// 表格数据的id
										JSONObject jsonObject_child_content_3_name = new JSONObject(new LinkedHashMap());
										jsonObject_child_content_3_name.put("name", rowmaps.getString("PLNAME"));
										jsonObject_child_content_3_name.put("id", rowmaps.getString("ID"));
										jsonArray_child_content_3.add(jsonObject_child_content_3_name);
									}
									if(mapss.size()==0) {
										JSONObject jsonObject_child_content_3_name = new JSONObject(new LinkedHashMap());
										jsonObject_child_content_3_name.put("name", "");
										jsonObject_child_content_3_name.put("id", "");
										jsonArray_child_content_3.add(jsonObject_child_content_3_name);
									}
									 jsonObject_child_content_3.put("content", jsonArray_child_content_3);
									 jsonArray_child_3.add(jsonObject_child_content_3);
						   }
						
						String dpliea = "" ;
						 String deptstringa = l3_ids;
					     String[] deptSplitss = deptstringa.split(",");
					     if (deptSplitss.length == 1) {
					    	 dpliea = "'"+deptSplitss[0]+"'";
					       }
					     dpliea = "'" + StringUtils.join(deptSplitss, "','") + "'";
						 String[]  plida = dpliea.split(",");
						 
					// L3 rows: for i below max, each row is {child: [per parent {content:
					// [cells]}]}, with each cell's name taken from list_pq. Unlike L2, rows are
					// kept even when every cell is blank.
					for (int i = 0; i < max; i++) {
		    	 JSONObject jsonObject_child_3_last = new JSONObject(new LinkedHashMap());
	    			 JSONArray jsonArray_child_3_last = new JSONArray(new LinkedList());
							 
						 int h = 0;
						 for (String ikds : plid) {
							 
				    	JSONObject jsonObject_child_content_3_last = new JSONObject(new LinkedHashMap());
				    	JSONArray jsonArray_child_content_3_last = new JSONArray(new LinkedList());
				    	String sqls3 = "select * from APP_ACT_COE_PAL_REPOSITORY where PLPARENTID ="+ikds+" and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
						List<RowMap> mapss = DBSql.getMaps(sqls3);
						 for (RowMap rowmaps : mapss) {
							 // 每个名字都是对应的list_pq取的值
							 JSONObject jsonObject_child_content_3_name_last = new JSONObject(new LinkedHashMap());
							 // h walks list_pq in the order it was filled, so cell h is the i-th
							 // name of the h-th L3 node counted across all parents.
							 jsonObject_child_content_3_name_last.put("name", list_pq.get(h).get(i));
							 if(StringUtils.isNotEmpty(list_pq.get(h).get(i))) {
								 jsonObject_child_content_3_name_last.put("num", "1");
							 }else {
								 jsonObject_child_content_3_name_last.put("num", "0");
							 }
							 jsonArray_child_content_3_last.add(jsonObject_child_content_3_name_last);
							  h++;
						 }
						 // A childless parent consumes its blank map here. That keeps h aligned
						 // with the blank header cell.
						 if(mapss.size()==0) {
							 JSONObject jsonObject_child_content_3_name_last = new JSONObject(new LinkedHashMap());
							 jsonObject_child_content_3_name_last.put("name", list_pq.get(h).get(i));
							 if(StringUtils.isNotEmpty(list_pq.get(h).get(i))) {
								 jsonObject_child_content_3_name_last.put("num", "1");
							 }else {
								 jsonObject_child_content_3_name_last.put("num", "0");
							 }
							 jsonArray_child_content_3_last.add(jsonObject_child_content_3_name_last);
							  h++;
						 }
						
						 jsonObject_child_content_3_last.put("content", jsonArray_child_content_3_last);
						 System.out.println("jsonObject_child_content_3_last>>>>>>>>>>>>>>"+jsonObject_child_content_3_last);
						 jsonArray_child_3_last.add(jsonObject_child_content_3_last);
					
			}
					// 层级数据
					jsonObject_child_3_last.put("child", jsonArray_child_3_last);
					// The row object gets its child array after all parents have been added.
					jsonArray_levels_3.add(jsonObject_child_3_last);
					}
						
				jsonObject_L3.put("levels_3", jsonArray_levels_3);
				System.out.println("jsonArray>>>>>>>>>>"+jsonArray_levels_3);
				
				 // The fourth level, 关键流程清单, always carries an empty array.
				 JSONObject jsonObject_4 = new JSONObject(new LinkedHashMap());
				 jsonObject_4.put("levels_name", "关键流程清单");
				 jsonObject_4.put("levels_4",new JSONArray(new LinkedList()));
			// Levels are returned in the order L1, L2, L3, then the key-process list.
			result.add(jsonObject_L1);
			result.add(jsonObject_L2);
			result.add(jsonObject_L3);
			result.add(jsonObject_4);
			return result;
		 }else {
				 // Department branch: the same four-level layout. Each indicator query and count
				 // also requires NDICATOR_USER_DEFINED_LABEL = departname.
				 String id = DBSql.getString("select ID from APP_ACT_COE_PAL_REPOSITORY where PLNAME = ? and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc", new Object[] { plname });
				 String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where ID ='"+id+"' and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
				 // 查询L1表格内容
				 RowMap map = DBSql.getMap(sql);
				 JSONObject jsonObject_L1 = new JSONObject(new LinkedHashMap());
				 jsonObject_L1.put("levels_name", "L1流程绩效指标");
				 JSONArray jsonArray_levels_1 = new JSONArray(new LinkedList());
				 // 第一层级的子级
					 JSONObject jsonObject_levels_1 = new JSONObject(new LinkedHashMap());
					 jsonObject_levels_1.put("name", map.getString("PLNAME"));
					 jsonObject_levels_1.put("id", map.getString("ID"));
					 JSONArray jsonArray_child_1 = new JSONArray(new LinkedList());
					 String names = map.getString("PLNAME").substring(0, map.getString("PLNAME").indexOf(" "));
					 List<BO> list = SDK
								.getBOAPI()
								.query("BO_EU_PER_IND_LIB",true).addQuery("NDICATOR_USER_DEFINED_LABEL = ", departname).addQuery("SYNCHRONOUS_HOME like '"+names+"%' ",null).addQuery("PERFORMANCE_TYPE=", "L1L3流程绩效").list();
					 // L1 children are the department's indicators whose SYNCHRONOUS_HOME begins
					 // with the L1 code.
					 for (BO bo : list) {
						 JSONObject jsonObject_child_1 = new JSONObject(new LinkedHashMap());
						 jsonObject_child_1.put("content", bo.getString("PERFORMANCE_INDICATOR_NAME"));
						 jsonObject_child_1.put("num", "1");
						 jsonArray_child_1.add(jsonObject_child_1);
					 }
					 jsonObject_levels_1.put("child", jsonArray_child_1);
					 jsonArray_levels_1.add(jsonObject_levels_1);
				 jsonObject_L1.put("levels_1", jsonArray_levels_1);
			 // L2的流程层级
				 String sqls = "select * from APP_ACT_COE_PAL_REPOSITORY where PLPARENTID = '"+id+"' and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
				 List<RowMap> maps = DBSql.getMaps(sqls);
				 String ids = "";
				 JSONObject jsonObject_L2 = new JSONObject(new LinkedHashMap());
				 jsonObject_L2.put("levels_name", "L2流程绩效指标");
				 JSONArray jsonArray_levels_2 = new JSONArray(new LinkedList());
				 JSONArray jsonArray_child_2 = new JSONArray(new LinkedList());
				 List<Integer> list_num_2= new LinkedList<Integer>();
				 List<Map<Integer , String>> list_pq_2= new LinkedList<Map<Integer , String>>();
				 int  t= 0;
				 for (RowMap rowMap : maps) {
					 ids = ids + rowMap.getString("ID") + ",";
					 JSONObject jsonObject_child_2 = new JSONObject(new LinkedHashMap());
					 JSONObject jsonObject_child_2_content = new JSONObject(new LinkedHashMap());
					 JSONArray jsonArray_child_2_content = new JSONArray(new LinkedList());
					 jsonObject_child_2.put("name", rowMap.getString("PLNAME"));
					 jsonObject_child_2.put("id", rowMap.getString("ID"));
					 jsonArray_child_2_content.add(jsonObject_child_2);
					 jsonObject_child_2_content.put("content", jsonArray_child_2_content);
					 jsonArray_child_2.add(jsonObject_child_2_content);
					 String names2 = rowMap.getString("PLNAME").substring(0, rowMap.getString("PLNAME").indexOf(" "));
					 // Contains-match count for the department, then lowered to exact whole-code
					 // matches by the loop below.
					 String string = DBSql.getString("select count(*) from BO_EU_PER_IND_LIB where   PERFORMANCE_TYPE = 'L1L3流程绩效' and NDICATOR_USER_DEFINED_LABEL = ?  and SYNCHRONOUS_HOME like '%"+names2+"%'", new Object[] { departname });
					 int counts = Integer.valueOf(string);
					 // 计算数量
					 List<RowMap> maps1 = DBSql.getMaps("select * from BO_EU_PER_IND_LIB where   PERFORMANCE_TYPE = 'L1L3流程绩效' and NDICATOR_USER_DEFINED_LABEL = ?  and SYNCHRONOUS_HOME like '%"+names2+"%'", new Object[] { departname });

					 for (RowMap rw : maps1) {
						 String synchronous_home = rw.getString("SYNCHRONOUS_HOME");
						 String deoa = "";
						 if(synchronous_home.contains(",")) {
							 String[] ds = synchronous_home.split(",");
						     if (ds.length == 1) {
						    	 deoa = "'"+ds[0]+"'";
						       }
						     deoa = "'" + StringUtils.join(ds, "','") + "'";
							 System.out.println("deoa》》》》》》》》》》"+deoa);
						 }else {
							 deoa = "'"+synchronous_home+"'";
						 }
						
						 String names_num = "'"+names2+"'";
						 if(deoa.indexOf(names_num)==-1) {
							 counts= counts-1;
						 }
					 }
					list_num_2.add(t,Integer.valueOf(counts));
					 t++;
				 }
				 
					// Row count for the L2 table: the largest exact count, or 1.
					Integer maxs = list_num_2.isEmpty() ? 0 : Collections.max(list_num_2);
						if(maxs==0) {
							maxs = 1;
						}
						// 拼接L2层级的ID
						 String dleass = "" ;
						 String deptstring = ids;
					     String[] deptSplit = deptstring.split(",");
					     if (deptSplit.length == 1) {
					    	 dleass = "'"+deptSplit[0]+"'";
					       }
					     dleass = "'" + StringUtils.join(deptSplit, "','") + "'";
						 String[]  plid = dleass.split(",");
						 int y=0;
						// 获取l2层级的流程即系统类型的ID与名字
						 
						 String sqls3_1 = "select * from APP_ACT_COE_PAL_REPOSITORY where PLPARENTID = '"+id+"' and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
						 // Read once here, so list_pq_2 holds exactly one padded map per L2 node,
						 // in PLORDERINDEX order.
						 List<RowMap> mapsss = DBSql.getMaps(sqls3_1);
						 for (RowMap rowmaps : mapsss) {
							// 首先查询第二级流程即系统中流程数量对应的指标数量，
							String name2s = rowmaps.getString("PLNAME").substring(0, rowmaps.getString("PLNAME").indexOf(" "));
							// name 流程下面的指标
							List<BO> bo_list = SDK
									.getBOAPI()
									.query("BO_EU_PER_IND_LIB",true).addQuery("NDICATOR_USER_DEFINED_LABEL=", departname).addQuery("PERFORMANCE_TYPE=", "L1L3流程绩效").addQuery("SYNCHRONOUS_HOME like '%"+name2s+"%'",null).list();
	            			Map<Integer , String> map_name = new LinkedHashMap<Integer , String>();
	            			int p = 0;
	            			List<BO> bo_lists = new LinkedList<BO>();
	    					for (BO bo : bo_list) {
	    						String data = bo.getString("SYNCHRONOUS_HOME");
							   String deoa = "";
							   if(data.contains(",")) {
							     String[] ds = data.split(",");
							     if (ds.length == 1) {
							    	 deoa = "'"+ds[0]+"'";
							       }
							     deoa = "'" + StringUtils.join(ds, "','") + "'";
							   }else {
								 deoa = "'"+data+"'";
							   }
							 // Same whole-code test as the count, so each map holds at most maxs
							 // real names before padding.
							 if(deoa.indexOf("'"+name2s+"'") >= 0) {
								
	    						String names_L3 = bo.getString("PERFORMANCE_INDICATOR_NAME");
	    							map_name.put(p,names_L3);
	    							bo_lists.add(bo);
	    	    				    p++;
							 }
	    				}
	    					if(Integer.valueOf(bo_lists.size()) < maxs) {
	    						for(int i = bo_lists.size(); i<maxs;i++) {
	    	    					map_name.put(p,"");
	    	        				p++;
	        					}
	        				}
	    					list_pq_2.add(y,map_name);
	    					 y++;
						 }
						 
					 // 第二层级数据遍历
						JSONObject jsonObject_child_2_father = new JSONObject(new LinkedHashMap());
					 	jsonObject_child_2_father.put("child", jsonArray_child_2);
					 	jsonArray_levels_2.add(jsonObject_child_2_father);
						// 层级数据
						for (int i = 0; i < maxs; i++) {
							JSONObject jsonObject_child_3_last = new JSONObject(new LinkedHashMap());
							JSONArray jsonArray_child_3_last = new JSONArray(new LinkedList());				
							 int h = 0;
							 for (String ikds : plid) {
								 
					    	JSONObject jsonObject_child_content_3_last = new JSONObject(new LinkedHashMap());
					    	JSONArray jsonArray_child_content_3_last = new JSONArray(new LinkedList());
					    	// Returns only the L1 row, giving one cell per L2 node and advancing h
					    	// once each time.
					    	String sqls3 = "select * from APP_ACT_COE_PAL_REPOSITORY where ID = '"+id+"' and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
							List<RowMap> mapss = DBSql.getMaps(sqls3);
							 for (RowMap rowmaps : mapss) {
								 // 每个名字都是对应的list_pq取的值
								 JSONObject jsonObject_child_content_3_name_last = new JSONObject(new LinkedHashMap());
								 jsonObject_child_content_3_name_last.put("name", list_pq_2.get(h).get(i));
								 if(StringUtils.isNotEmpty(list_pq_2.get(h).get(i))) {
									 jsonObject_child_content_3_name_last.put("num", "1");
								 }else {
									 jsonObject_child_content_3_name_last.put("num", "0");
								 }
								 jsonArray_child_content_3_last.add(jsonObject_child_content_3_name_last);
								  h++;
							 }
							
							 jsonObject_child_content_3_last.put("content", jsonArray_child_content_3_last);
							 System.out.println("jsonObject_child_content_3_last>>>>>>>>>>>>>>"+jsonObject_child_content_3_last);
							 jsonArray_child_3_last.add(jsonObject_child_content_3_last);
							 jsonObject_child_3_last.put("child", jsonArray_child_3_last);
					}
					 // 全部为空名称的行不展示
					 if(StringUtils.isNotEmpty(jsonObject_child_3_last.get("child").toString())) {
						 // Same blank-row test: when every cell name is empty the row is left out.
						 int child = countStr(jsonObject_child_3_last.get("child").toString(), "{\"name\":\"\",");  
						 if(plid.length==child) {
							 continue;
						 }
					 }
					
						 jsonArray_levels_2.add(jsonObject_child_3_last);
				}
						// 第二层级的数据
					jsonObject_L2.put("levels_2", jsonArray_levels_2);
					
				 // L3的流程层级
				 JSONObject jsonObject_L3 = new JSONObject(new LinkedHashMap());
				 jsonObject_L3.put("levels_name", "L3流程绩效指标");
				 JSONArray jsonArray_levels_3 = new JSONArray(new LinkedList());
				 JSONObject jsonObject_child_3 = new JSONObject(new LinkedHashMap());
				 JSONArray jsonArray_child_3 = new JSONArray(new LinkedList());
				 List<Integer> list_num= new LinkedList<Integer>();
				 List<Map<Integer , String>> list_pq= new LinkedList<Map<Integer , String>>();
				 int  q= 0;

				 
					 // 遍历第三层级结构
					 JSONArray jsonArray_L3_name = new JSONArray(new LinkedList());
					 for (String ikds : plid) {
						// 获取到L3的名字
						 JSONObject jsonObject_L3_name = new JSONObject(new LinkedHashMap());
						 
						 String sqls3 = "select * from APP_ACT_COE_PAL_REPOSITORY where PLPARENTID = "+ikds+" and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
							List<RowMap> mapss = DBSql.getMaps(sqls3);
							JSONArray jsonArray_content_1 = new JSONArray(new LinkedList());
							// The blank placeholder for a parent without L3 nodes is added before
							// the loop; it appears only when that loop adds nothing.
							if(mapss.size()==0) {
								JSONObject jsonObject = new JSONObject(new LinkedHashMap());
								jsonObject.put("name", "");
								jsonObject.put("id","");
								jsonArray_content_1.add(jsonObject);
							}
							for (RowMap rowmaps : mapss) {
								 JSONObject jsonObject = new JSONObject(new LinkedHashMap());
								 String name2s = rowmaps.getString("PLNAME").substring(0, rowmaps.getString("PLNAME").indexOf(" "));
								 String name_PLNAme = rowmaps.getString("PLNAME");
								 jsonObject.put("name", name_PLNAme);
								 jsonObject.put("id",rowmaps.getString("ID"));
								 jsonArray_content_1.add(jsonObject);
								 // Department-limited prefix count per L3 node; it sets max.
								 String string = DBSql.getString("select count(*) from BO_EU_PER_IND_LIB where  NDICATOR_USER_DEFINED_LABEL = ? AND  PERFORMANCE_TYPE = 'L1L3流程绩效' and SYNCHRONOUS_HOME like '"+name2s+"%'", new Object[] { departname });
								 list_num.add(q,Integer.valueOf(string));
								q = q + 1; 
							}
							jsonObject_L3_name.put("content", jsonArray_content_1);
							 jsonArray_L3_name.add(jsonObject_L3_name);
					 }
					 
					 
					 jsonObject_child_3.put("child", jsonArray_L3_name);
					 jsonArray_levels_3.add(jsonObject_child_3);
					 
					 // max is the largest department count, or 3.
					 Integer max = list_num.isEmpty() ? 0 : Collections.max(list_num);
						if(max==0) {
							max = 3;
						}
					 int r = 0;
					 for (String ikds : plid) {
						 // 首先查询第三级流程即系统中流程数量对应的指标数量，
							String sqls3 = "select * from APP_ACT_COE_PAL_REPOSITORY where PLPARENTID = "+ikds+" and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
							List<RowMap> mapss = DBSql.getMaps(sqls3);
							for (RowMap rowmaps : mapss) {
								 //根据流程名查询下属的绩效数量，
								String name2s = rowmaps.getString("PLNAME").substring(0, rowmaps.getString("PLNAME").indexOf(" "));
								// name 流程下面的指标
								List<BO> bo_list = SDK
										.getBOAPI()
										.query("BO_EU_PER_IND_LIB",true).addQuery("NDICATOR_USER_DEFINED_LABEL = ", departname).addQuery("PERFORMANCE_TYPE=", "L1L3流程绩效").addQuery("SYNCHRONOUS_HOME like '"+name2s+"%'",null).list();
								// In this branch names are matched by prefix plus department
								// label, then padded to max.
								Map<Integer , String> map_name = new LinkedHashMap<Integer , String>();
	                			int p = 0;
	        					for (BO bo : bo_list) {
	        						String names_L3 = bo.getString("PERFORMANCE_INDICATOR_NAME");
	        					    map_name.put(p,names_L3);
	        					    p++;
		        				}
	        					if(Integer.valueOf(bo_list.size()) < max) {
	            					for(int i = bo_list.size(); i<max;i++) {
	        	    					map_name.put(p,"");
	        	        				p++;
	            					}
	            				}
	        					list_pq.add(r,map_name);
	        					 r++;
							}
							// A childless parent again gets a map of max blanks so the running
							// index stays aligned with the header.
							if(mapss.size()==0) {
								 Map<Integer , String> map_name = new LinkedHashMap<Integer , String>();
	                			 int p = 0;
	                			 if(Integer.valueOf(mapss.size()) < max) {
	                					for(int i = mapss.size(); i<max;i++) {
	            	    					map_name.put(p,"");
	            	        				p++;
	                					}
	                				}
	        					list_pq.add(r,map_name);
	        					 r++;
	                		}
					 }
					 
						    // 声明列表：存放列表，这里为列表，每个map的元素为list
						      Map<String, JSONObject> map_list = new HashMap<String, JSONObject>();
						      // 初始化列表
						      for (int h = 0; h < max; h++) {
						    	    String number = String.valueOf(h);
						        map_list.put(number, new JSONObject(new LinkedHashMap()));
						      }   
						      String l3_ids = "";
							   	 JSONObject jsonObject_child_content_3 = new JSONObject(new LinkedHashMap());
							   	 List linkedList = new LinkedList();
							   	 int u = 0;
							   	 for (String ikds : plid) {
							   		  JSONArray jsonArray_child_content_3 = new JSONArray(new LinkedList());
							   		
							   		  String sqls3 = "select * from APP_ACT_COE_PAL_REPOSITORY where PLPARENTID = "+ikds+" and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
									  List<RowMap> mapss = DBSql.getMaps(sqls3);
									   linkedList.add(mapss.size());
									   u= u+1;
										for (RowMap rowmaps : mapss) {
											l3_ids = l3_ids + rowmaps.getString("PLNAME").substring(0, rowmaps.getString("PLNAME").indexOf(" ")) + ",";
											JSONObject jsonObject_child_content_3_name = new JSONObject(new LinkedHashMap());
											jsonObject_child_content_3_name.put("name", rowmaps.getString("PLNAME"));
											jsonArray_child_content_3.add(jsonObject_child_content_3_name);
										}
										 jsonObject_child_content_3.put("content", jsonArray_child_content_3);
										 jsonArray_child_3.add(jsonObject_child_content_3);
							   }
							
							String dpliea = "" ;
							 String deptstringa = l3_ids;
						     String[] deptSplitss = deptstringa.split(",");
						     if (deptSplitss.length == 1) {
						    	 dpliea = "'"+deptSplitss[0]+"'";
						       }
						     dpliea = "'" + StringUtils.join(deptSplitss, "','") + "'";
							 String[]  plida = dpliea.split(",");
							 
				 // Same row construction as the 全部 branch: row i takes the i-th name of every L3
				 // node, grouped by parent.
				 for (int i = 0; i < max; i++) {
				 JSONObject jsonObject_child_3_last = new JSONObject(new LinkedHashMap());
	    			 JSONArray jsonArray_child_3_last = new JSONArray(new LinkedList());
							 
						 int h = 0;
						 for (String ikds : plid) {
							 
				    	JSONObject jsonObject_child_content_3_last = new JSONObject(new LinkedHashMap());
				    	JSONArray jsonArray_child_content_3_last = new JSONArray(new LinkedList());
				    	String sqls3 = "select * from APP_ACT_COE_PAL_REPOSITORY where PLPARENTID = "+ikds+" and PLMETHODID ='process.framework' and EXT5 = '1' order by  PLORDERINDEX asc";
						List<RowMap> mapss = DBSql.getMaps(sqls3);
						 for (RowMap rowmaps : mapss) {
							 // 每个名字都是对应的list_pq取的值
							 JSONObject jsonObject_child_content_3_name_last = new JSONObject(new LinkedHashMap());
							 jsonObject_child_content_3_name_last.put("name", list_pq.get(h).get(i));
							 if(StringUtils.isNotEmpty(list_pq.get(h).get(i))) {
								 jsonObject_child_content_3_name_last.put("num", "1");
							 }else {
								 jsonObject_child_content_3_name_last.put("num", "0");
							 }
							 jsonArray_child_content_3_last.add(jsonObject_child_content_3_name_last);
							  h++;
						 }
						 // The blank map of a childless parent fills its single cell.
						 if(mapss.size()==0) {
							 JSONObject jsonObject_child_content_3_name_last = new JSONObject(new LinkedHashMap());
							 jsonObject_child_content_3_name_last.put("name", list_pq.get(h).get(i));
							 if(StringUtils.isNotEmpty(list_pq.get(h).get(i))) {
								 jsonObject_child_content_3_name_last.put("num", "1");
							 }else {
								 jsonObject_child_content_3_name_last.put("num", "0");
							 }
							 jsonArray_child_content_3_last.add(jsonObject_child_content_3_name_last);
							  h++;
							 
						 }
						
						 jsonObject_child_content_3_last.put("content", jsonArray_child_content_3_last);
						 jsonArray_child_3_last.add(jsonObject_child_content_3_last);
					
			}
					// 层级数据
					jsonObject_child_3_last.put("child", jsonArray_child_3_last);
					jsonArray_levels_3.add(jsonObject_child_3_last);
				 }
						
					jsonObject_L3.put("levels_3", jsonArray_levels_3);
					
					
					 // Same empty key-process level as the 全部 branch.
					 JSONObject jsonObject_4 = new JSONObject(new LinkedHashMap());
					 jsonObject_4.put("levels_name", "关键流程清单");
					 jsonObject_4.put("levels_4",new JSONArray(new LinkedList()));
				result.add(jsonObject_L1);
				result.add(jsonObject_L2);
				result.add(jsonObject_L3);
				result.add(jsonObject_4);
				return result;
			 
		 }
		
	}

	/**
	 * 查询子串所在一个字符串中出现的次数
	 * 
	 * @param one
	 * @param two
	 * @return int
	 */
	public static int countStr(String one, String two) { 
		int counter = 0; 
		if(one.indexOf(two)==-1){ 
			return 0; 
			} 
		// Each pass cuts the string just past the match, so matches never overlap:
		// countStr("aaaa", "aa") gives 2 and countStr("aaa", "aa") gives 1. two must be non-empty
		// for the loop to end, because an empty two is found at 0 and removes nothing.
		while(one.indexOf(two)!=-1) { 
			counter++; 
			one = one.substring(one.indexOf(two)+two.length());
			} 
		return counter; 
		}
	
}

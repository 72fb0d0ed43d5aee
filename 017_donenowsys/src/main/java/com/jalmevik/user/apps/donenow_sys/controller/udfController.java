/*
 * Serves the mapped handlers that read and write configurable extra columns on business records,
 * and that save follow-up entries. Field definitions come from BO_EU_DNSYS_UDF_FIELD, filtered by
 * category and organization. The category row in bo_eu_dnd_general (general_table_id 32) gives the
 * target entity name in REMARK. Columns named NETWORK_% are left out of the edit/save pair and
 * used only by the follow-up handlers, which create records through new process instances.
 * Dropdown option queries in SQL_CONFIG are expanded with @ scripts, have $ID bound by
 * bindIdParams, and have other $NAME tokens replaced with column values from the current record.
 */
package com.jalmevik.user.apps.donenow_sys.controller;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Most handlers read the organization id from the caller's company model and filter every lookup
 * by it, so one organization never sees another's field definitions.
 */
@Controller
public class udfController {

	public udfController() {
		super();
	}

	/**
	 * 自定义字段编辑页
	 *
	 * @param userContext
	 * @param cateId      分类ID
	 * @param objectId    对象ID
	 * @return
	 * @throws IOException
	 */
	@Mapping("com.jalmevik.user.apps.donenow_sys_udf")
	public String udf(UserContext userContext, String cateId, String objectId) throws IOException {
		// This map is the model merged into UDF.html; uid and sid carry the caller's session into
		// the page.
		Map<String, Object> map = new HashMap<>();
		map.put("uid", userContext.getUID());
		map.put("sid", userContext.getSessionId());

		map.put("cateId", cateId);
		map.put("objectId", objectId);

		// 当前用户 ORGID
		String ORGID = userContext.getCompanyModel().getId();

		// Rows come back in SORT_ORDER, so the page shows fields in their configured order;
		// NETWORK_ columns are left to the follow-up handlers.
		List<RowMap> udfList = DBSql.getMaps(
				"SELECT * FROM BO_EU_DNSYS_UDF_FIELD WHERE COL_NAME NOT LIKE 'NETWORK_%' AND CATE_ID=? AND ORGID=? AND IS_ACTIVE=1 ORDER BY SORT_ORDER",
				new Object[] { cateId, ORGID });
		List<String> cols = udfList.stream().map(rowMap -> rowMap.getString("COL_NAME")).collect(Collectors.toList());

		// 查分类信息
		RowMap cateGeneral = DBSql
				.getMap("select * from bo_eu_dnd_general where is_active=1 and closed=0 and general_table_id=32 AND ORGID=? AND oid=?",
						new Object[] { ORGID, cateId });

		map.put("formTitle", cateGeneral.getString("NAME") + "自定义字段");

		// REMARK holds an entity name; it is upper-cased for the BOCache lookup, and the model's
		// name gives the table that is queried.
		String tableName = cateGeneral.getString("REMARK");
		tableName = tableName.toUpperCase();
		BOModel boModel = BOCache.getInstance().getModelByEntityName(tableName);

		RowMap object = null;
		// The record is read only when an objectId is given and at least one field is configured,
		// and only the configured columns are selected. Otherwise object stays null and each field
		// shows its DEFAULT_VALUE.
		if (StringUtils.isNotBlank(objectId)) {
			if (cols != null && !cols.isEmpty() && StringUtils.isNotBlank(objectId)) {
				String sql = "SELECT " + String.join(",", cols) + " FROM " + boModel.getName() + " WHERE ID=?";
				object = DBSql.getMap(sql, new Object[] { objectId });
			}
		}

		List<Map<String, Object>> colFields = new ArrayList<>();

		for (RowMap udf : udfList) {
			Map<String, Object> field = new HashMap<>();

			String COL_NAME = udf.getString("COL_NAME");
			field.put("name", COL_NAME);
			// An existing record shows its stored values, and a new one shows the configured
			// defaults.
			if (object != null) {
				field.put("value", object.getString(COL_NAME));
			} else {
				field.put("value", udf.getString("DEFAULT_VALUE"));
			}

			String DATA_TYPE_ID = udf.getString("DATA_TYPE_ID");
			field.put("type", DATA_TYPE_ID);
			// 下拉框
			if (DATA_TYPE_ID.equals("530")) {
				String sql = udf.getString("SQL_CONFIG");
				// A second @ pass runs only if '@' is still present after the first one, so any
				// expression still left after the first expansion is also resolved.
				if (sql.contains("@")) {
					sql = SDK.getRuleAPI().executeAtScript(sql, userContext);
				}
				if (sql.contains("@")) {
					sql = SDK.getRuleAPI().executeAtScript(sql, userContext);
				}

				List<Object> params = new ArrayList<>();
				// Each $ID becomes a bind parameter that carries objectId, instead of being pasted
				// into the SQL text.
				if (sql.contains("$ID")) {
					sql = bindIdParams(sql, objectId, params);
				}
				// Each remaining $name token is replaced with the upper-cased column from the
				// loaded record. For example, "where a=$account_id" with ACCOUNT_ID=42 becomes
				// "where a=42". The matcher scans the text as it was before any replacement, and
				// each replace swaps every occurrence of that token.
				if (sql.contains("$")) {
					Pattern pattern = Pattern.compile("\\$([A-Za-z0-9_]+)");
					Matcher matcher = pattern.matcher(sql);
					while (matcher.find()) {
						String group = matcher.group(1);
						sql = sql.replace("$" + group, object.getString(group.toUpperCase()));
					}
				}
				// The params order matches the order of the ? marks that bindIdParams wrote.
				List<RowMap> list = DBSql.getMaps(sql, params.toArray());
				field.put("list", list);
			}

			field.put("comment", udf.getString("COL_COMMENT"));
			field.put("readonly", udf.getString("IS_PROTECTED")); // 不论是非是新增
			// 都需要判断
			field.put("required", udf.getString("IS_REQUIRED"));

			colFields.add(field);
		}

		// The field list is passed to the template as one JSON string, not as a structured model
		// value.
		map.put("colFields", JSON.toJSONString(colFields));

		return HtmlPageTemplate.merge("UDF.html", map);
	}

	/**
	 * 自定义字段  保存操作
	 *
	 * @param userContext
	 * @param cateId          分类ID
	 * @param objectId        对象ID
	 * @param data            JSON参数
	 * @return
	 * @throws IOException
	 */
	@Mapping("com.jalmevik.user.apps.donenow_sys_udf_save")
	public ResponseObject udfSave(UserContext userContext, String cateId, String objectId, String data) throws IOException {
		System.out.println("com.jalmevik.user.apps.donenow_sys_udf_save");
		System.out.println("cateId=" + cateId + " objectId=" + objectId);
		System.out.println(data);
		// A blank body or "{}" returns success without reading or writing anything.
		if (StringUtils.isBlank(data) || data.equals("{}")) {
			return ResponseObject.newOkResponse();
		}

		JSONObject json = JSON.parseObject(data);

		// 当前用户 ORGID
		String ORGID = userContext.getCompanyModel().getId();

		// 查分类信息
		RowMap cateGeneral = DBSql
				.getMap("select * from bo_eu_dnd_general where is_active=1 and closed=0 and general_table_id=32 AND ORGID=? AND oid=?",
						new Object[] { ORGID, cateId });

		// Unlike the edit page, the table name is used as REMARK stores it, without upper-casing
		// and without a BOCache lookup.
		String tableName = cateGeneral.getString("REMARK");

		List<RowMap> udfList = DBSql.getMaps(
				"SELECT * FROM BO_EU_DNSYS_UDF_FIELD WHERE  COL_NAME NOT LIKE 'NETWORK_%' AND CATE_ID=? AND ORGID=? AND IS_ACTIVE=1 ORDER BY SORT_ORDER",
				new Object[] { cateId, ORGID });
		List<String> cols = udfList.stream().map(rowMap -> rowMap.getString("COL_NAME")).collect(Collectors.toList());

		String set = "";
		List<String> values = new ArrayList<>();

		// Only JSON keys that exactly match a configured COL_NAME are written, and values stay in
		// key order. For example, {"UDF_A":"x","OTHER":"y"} with cols [UDF_A] gives set "UDF_A=?,"
		// and values [x].
		for (String key : json.keySet()) {
			String value = json.getString(key);
			if (cols.contains(key)) {
				set += key + "=?,";
				values.add(value);
			}
		}
		// objectId goes last because it binds the trailing "where id=?".
		values.add(objectId);

		if (StringUtils.isBlank(set)) {
			return ResponseObject.newOkResponse();
		} else {
			// The substring drops the trailing comma, so "UDF_A=?," becomes "UDF_A=?".
			String sql = "update " + tableName + " set " + set.substring(0, set.length() - 1) + " where id=?";
			System.out.println("sql===" + sql);
			int cnt = DBSql.update(sql, values.toArray());

			// If the contract table matched no row, the same assignments and values are applied to
			// BO_EU_DNCTT_CONTRACT_APPLY under the same id.
			if (tableName.toUpperCase().equals("BO_EU_DNCTT_CONTRACT") && cnt == 0) {
				sql = "update BO_EU_DNCTT_CONTRACT_APPLY set " + set.substring(0, set.length() - 1) + " where id=?";
				cnt = DBSql.update(sql, values.toArray());
			}
		}
		
		// The success message is returned whether or not any row was changed.
		return ResponseObject.newOkResponse("保存成功");
	}

	/**
	 * 获取跟进自定义扩展字段配置信息（新建日期输入框，新建下拉框）
	 *
	 * @param userContext
	 * @param boDefName
	 * @param boId
	 * @return
	 * @throws IOException
	 */
	@Mapping("com.jalmevik.user.apps.donenow_sys_network_udf")
	public ResponseObject networkUdf(UserContext userContext, String boDefName, String boId) throws IOException {

		// 当前用户 ORGID
		String ORGID = userContext.getCompanyModel().getId();

		// 查分类信息
		RowMap cateGeneral = DBSql
				.getMap("select * from bo_eu_dnd_general where is_active=1 and closed=0 and general_table_id=32 AND ORGID=? AND REMARK=?",
						new Object[] { ORGID, boDefName });

		// A missing category yields an OK response with a message rather than an error, so callers
		// must check the message.
		if (cateGeneral == null) {
			return ResponseObject.newOkResponse("未配置");
		}

		String cateId = cateGeneral.getString("OID");

		// Only the NETWORK_ fields of the category are read here.
		List<RowMap> udfList = DBSql.getMaps(
				"SELECT * FROM BO_EU_DNSYS_UDF_FIELD WHERE  COL_NAME LIKE 'NETWORK_%' AND CATE_ID=? AND ORGID=? AND IS_ACTIVE=1 ORDER BY SORT_ORDER",
				new Object[] { cateId, ORGID });

		// Each title stays null when its field is not configured, and the options stay an empty
		// list.
		String newInputDateTitle = null;
		String newSelectedOptionTitle = null;
		List<RowMap> newSelectedOptions = new ArrayList<>();

		String tableName = cateGeneral.getString("REMARK");
		tableName = tableName.toUpperCase();
		BOModel boModel = BOCache.getInstance().getModelByEntityName(tableName);

		// The whole row is loaded only to supply values for the $name tokens in the option query.
		RowMap rowMap = DBSql.getMap("select * from " + boModel.getName() + " where ID=?", new Object[] { boId });

		for (RowMap udf : udfList) {

			String COL_NAME = udf.getString("COL_NAME");

			// Only these two column names are recognized, and any other NETWORK_ field is ignored.
			// If two rows share a name, the later one in SORT_ORDER wins.
			if (COL_NAME.equals("NETWORK_DATE")) {
				newInputDateTitle = udf.getString("COL_COMMENT");
			} else if (COL_NAME.equals("NETWORK_SELECT")) {
				newSelectedOptionTitle = udf.getString("COL_COMMENT");

				String sql = udf.getString("SQL_CONFIG");
				// Only one @ pass runs here, while the edit page and the list handler run up to
				// two.
				if (sql.contains("@")) {
					sql = SDK.getRuleAPI().executeAtScript(sql, userContext);
				}

				List<Object> params = new ArrayList<>();
				if (sql.contains("$ID")) {
					sql = bindIdParams(sql, boId, params);
				}
				if (sql.contains("$")) {
					Pattern pattern = Pattern.compile("\\$([A-Za-z0-9_]+)");
					Matcher matcher = pattern.matcher(sql);
					while (matcher.find()) {
						String group = matcher.group(1);
						sql = sql.replace("$" + group, rowMap.getString(group.toUpperCase()));
					}
				}
				newSelectedOptions = DBSql.getMaps(sql, params.toArray());
			}

		}

		Map<String, Object> resultData = new HashMap<>();
		resultData.put("newInputDateTitle", newInputDateTitle);
		resultData.put("newSelectedOptionTitle", newSelectedOptionTitle);
		resultData.put("newSelectedOptions", newSelectedOptions);

		ResponseObject responseObject = ResponseObject.newOkResponse();
		responseObject.setData(resultData);

		return responseObject;
	}

	/**
	 * 获取跟进自定义扩展字段列表信息
	 *
	 * @param userContext
	 * @param boDefName
	 * @param boId
	 * @return
	 */
	@Mapping("com.jalmevik.user.apps.donenow_sys_network_udfList")
	public ResponseObject networkUdfList(UserContext userContext, String boDefName, String boId) {

		// 当前用户 ORGID
		String ORGID = userContext.getCompanyModel().getId();

		// 查分类信息
		RowMap cateGeneral = DBSql
				.getMap("select * from bo_eu_dnd_general where is_active=1 and closed=0 and general_table_id=32 AND ORGID=? AND REMARK=?",
						new Object[] { ORGID, boDefName });

		if (cateGeneral == null) {
			return ResponseObject.newOkResponse("未配置");
		}

		String cateId = cateGeneral.getString("OID");

		List<RowMap> udfList = DBSql.getMaps(
				"SELECT * FROM BO_EU_DNSYS_UDF_FIELD WHERE  COL_NAME LIKE 'NETWORK_%' AND CATE_ID=? AND ORGID=? AND IS_ACTIVE=1 ORDER BY SORT_ORDER",
				new Object[] { cateId, ORGID });

		// Rows from general table 33 map each DATA_TYPE_ID to a name. The field's type is reported
		// as that name, or null when no row matches.
		List<RowMap> dataTypeList = DBSql.getMaps(
				"SELECT OID,NAME FROM bo_eu_dnd_general WHERE GENERAL_TABLE_ID=33 AND ORGID=?", new Object[] { ORGID });
		Map<String, String> dataTypeMap = new HashMap<>();
		for (RowMap rowMap : dataTypeList) {
			dataTypeMap.put(rowMap.getString("OID"), rowMap.getString("NAME"));
		}

		String tableName = cateGeneral.getString("REMARK");
		tableName = tableName.toUpperCase();
		BOModel boModel = BOCache.getInstance().getModelByEntityName(tableName);

		RowMap rowMap = DBSql.getMap("select * from " + boModel.getName() + " where ID=?", new Object[] { boId });

		List<Map<String, Object>> colFields = new ArrayList<>();

		for (RowMap udf : udfList) {
			Map<String, Object> field = new HashMap<>();

			String COL_NAME = udf.getString("COL_NAME");
			field.put("name", COL_NAME);
			// The stored value is never read here; the record serves only for token substitution,
			// and every field starts from its default.
			field.put("value", udf.getString("DEFAULT_VALUE"));

			String DATA_TYPE_ID = udf.getString("DATA_TYPE_ID");
			field.put("type", dataTypeMap.get(DATA_TYPE_ID));
			// 下拉框
			if (DATA_TYPE_ID.equals("530")) {
				String sql = udf.getString("SQL_CONFIG");
				if (sql.contains("@")) {
					sql = SDK.getRuleAPI().executeAtScript(sql, userContext);
				}
				if (sql.contains("@")) {
					sql = SDK.getRuleAPI().executeAtScript(sql, userContext);
				}

				List<Object> params = new ArrayList<>();
				if (sql.contains("$ID")) {
					sql = bindIdParams(sql, boId, params);
				}
				if (sql.contains("$")) {
					Pattern pattern = Pattern.compile("\\$([A-Za-z0-9_]+)");
					Matcher matcher = pattern.matcher(sql);
					while (matcher.find()) {
						String group = matcher.group(1);
						// With no record, or a null column, the token is replaced with empty text,
						// so the query still runs with the token removed.
						if (rowMap == null) {
							sql = sql.replace("$" + group, "");
						} else {
							String replacement = rowMap.getString(group.toUpperCase());
							sql = sql.replace("$" + group, replacement != null ? replacement : "");
						}
					}
				}
				List<RowMap> list = DBSql.getMaps(sql, params.toArray());
				field.put("list", list);
			}

			field.put("comment", udf.getString("COL_COMMENT"));
			field.put("readonly", udf.getString("IS_PROTECTED")); // 不论是非是新增
			// 都需要判断
			field.put("required", udf.getString("IS_REQUIRED"));

			colFields.add(field);
		}

		ResponseObject responseObject = ResponseObject.newOkResponse();
		responseObject.setData(colFields);

		return responseObject;
	}

	/**
	 * Rewrites the SQL so that each $ID becomes ?, and appends id to params once per occurrence,
	 * so the counts of marks and parameters always match. The quoted form '$ID' is checked first
	 * and its quotes are dropped, because "'?'" would be a literal rather than a bind mark. For
	 * example, "a='$ID' or b=$ID" becomes "a=? or b=?" with params [id, id].
	 */
	private static String bindIdParams(String sql, String id, List<Object> params) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < sql.length()) {
			if (sql.startsWith("'$ID'", i)) {
				sb.append('?');
				params.add(id);
				i += 5;
			} else if (sql.startsWith("$ID", i)) {
				sb.append('?');
				params.add(id);
				i += 3;
			} else {
				sb.append(sql.charAt(i));
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * These link columns are copied from the source record onto the new activity when the record
	 * has them.
	 */
	private static final String[] OBJECT_COL_NAME = { "ACCOUNT_ID", "CONTACT_ID", "CONTRACT_ID", "OPPORTUNITY_ID",
			"TICKET_ID", "TASK_ID", "SALES_ORDER_ID" };

	private final String[] excludesArray = { "ID", "ORGID", "BINDID", "CREATEDATE", "CREATEUSER", "UPDATEDATE",
			"UPDATEUSER" };

	/**
	 * 保存网络跟进
	 *
	 * @param userContext
	 * @param boDefName   当前表单
	 * @param boId        当前id
	 * @param streamId    当前流ID
	 * @param data        JSON参数
	 * @return
	 */
	@Mapping("com.jalmevik.user.apps.donenow_sys_NetworkSave")
	public ResponseObject NetworkSave(UserContext userContext, String boDefName, String boId, String streamId,
			String commentType, String data) {

		System.out.println("boDefName=" + boDefName + " boId=" + boId);
		System.out.println("streamId=" + streamId);
		System.out.println("commentType=" + commentType);

		// Unlike the other handlers, boDefName is looked up in BOCache exactly as given.
		BOModel boModel = BOCache.getInstance().getModelByEntityName(boDefName);
		if (boModel == null) {
			return ResponseObject.newOkResponse("未配置");
		}
		String tableName = boModel.getName();

		// A missing model or a missing record returns an OK response with a message, and nothing
		// is created.
		RowMap boMap = DBSql.getMap("select * from " + tableName + " where ID=?", new Object[] { boId });
		if (boMap == null) {
			return ResponseObject.newOkResponse("未找到对象");
		}

		JSONObject json = JSON.parseObject(data);

		// 网络跟进
		BO bo = new BO();
		// The follow-up record links to the source record, its stream, the comment type and the
		// table. It then gets every key whose upper-cased form starts with NETWORK_, stored under
		// that upper-cased name.
		bo.set("BOID", boId);
		bo.set("STREAM_ID", streamId);
		bo.set("COMMENT_TYPE", commentType);
		bo.set("BODEFNAME", tableName);
		for (String key : json.keySet()) {
			String fieldName = key.toUpperCase();
			if (fieldName.startsWith("NETWORK_")) {
				bo.set(fieldName, json.get(key));
			}
		}
		bo.set("CONTENT", json.getString("CONTENT"));

		// The process instance must exist first, because the BO is created bound to it.
		String processDefId = "obj_c3fa1b927eb64261ba4d49d297d80788"; // 自定义信息流的流程
		ProcessInstance networkInstance = SDK.getProcessAPI().createBOProcessInstance(processDefId,
				userContext.getUID(), "自定义信息流");
		SDK.getBOAPI().create("BO_EU_DNSYS_NETWORK", bo, networkInstance, userContext);

		// 活动
		BO activityBo = new BO();
		// The source row's own links carry over, so the activity is tied to the same related
		// records as the source row.
		for (String objectColName : OBJECT_COL_NAME) {
			if (boMap.containsKey(objectColName)) {
				activityBo.set(objectColName, boMap.get(objectColName));
			}
		}
		activityBo.set("OBJECT_ID", boId);

		// For these four tables, the record's own id overrides its link column and OBJECT_TYPE_ID
		// is set; two of them also set CATE_ID. Other tables get neither.
		switch (tableName) {
		case "BO_EU_DNCRM_ACCOUNT":
			activityBo.set("ACCOUNT_ID", boId);
			activityBo.set("OBJECT_TYPE_ID", 735);
			activityBo.set("CATE_ID", "31");
			break;
		case "BO_EU_DNCRM_CONTACT":
			activityBo.set("CONTACT_ID", boId);
			activityBo.set("OBJECT_TYPE_ID", 736);
			break;
		case "BO_EU_DNCTT_CONTRACT":
			activityBo.set("CONTRACT_ID", boId);
			activityBo.set("OBJECT_TYPE_ID", 739);
			activityBo.set("CATE_ID", "1498");
			break;
		case "BO_EU_DNCRM_OPPORTUNITY":
			activityBo.set("OPPORTUNITY_ID", boId);
			activityBo.set("OBJECT_TYPE_ID", 737);
			break;
		default:
			break;
		}

		// The same NETWORK_ keys are copied again with the prefix removed, so network_select is
		// stored as SELECT.
		for (String key : json.keySet()) {
			String fieldName = key.toUpperCase();
			if (fieldName.startsWith("NETWORK_")) {
				fieldName = fieldName.replace("NETWORK_", "");
				activityBo.set(fieldName, json.get(key));
			}
		}

		// Keys are read case-sensitively from the raw JSON, so DATE_VALUE and CONTENT must be sent
		// in upper case.
		activityBo.set("START_DATE", json.getString("DATE_VALUE"));
		activityBo.set("DESCRIPTION", json.getString("CONTENT"));
		activityBo.set("STREAM_ID", streamId);
		activityBo.set("COMMENT_TYPE", commentType);
		// The parent is the activity in the same stream with COMMENT_TYPE 0, and it is null when
		// none exists.
		String PARENT_ID = DBSql.getString("select ID from BO_EU_DNCOM_ACTIVITY where STREAM_ID=? and COMMENT_TYPE=0", new Object[] { streamId });
		activityBo.set("PARENT_ID", PARENT_ID);

		// Completion is recorded only when both FINISH_DATE and CONTENT are present. The parent
		// then gets the same completion values through a direct update, before the new activity is
		// created.
		if (json.containsKey("FINISH_DATE") && json.containsKey("CONTENT")) {
			activityBo.set("COMPLETE_TIME", json.getString("FINISH_DATE"));
			activityBo.set("COMPLETE_DESCRIPTION", json.getString("CONTENT"));
			activityBo.set("STATUS_ID", "828");

			if (StringUtils.isNotBlank(PARENT_ID)) {
				// 父级流程改为完成状态
				DBSql.update(
						"update BO_EU_DNCOM_ACTIVITY set COMPLETE_TIME=?,COMPLETE_DESCRIPTION=?,STATUS_ID=? where ID=?",
						new Object[] {
								activityBo.get("COMPLETE_TIME"),
								activityBo.get("COMPLETE_DESCRIPTION"),
								"828",
								PARENT_ID });
			}
		}

		String activityDrocessDefId = "obj_5c7fe5e4cfa047eab692230ecb985143"; // 客户沟通-跟进信息的流程
		ProcessInstance activityInstance = SDK.getProcessAPI().createBOProcessInstance(activityDrocessDefId,
				userContext.getUID(), "客户沟通-跟进信息");
		SDK.getBOAPI().create("BO_EU_DNCOM_ACTIVITY", activityBo, activityInstance, userContext);

		return ResponseObject.newOkResponse("保存成功");
	}

	/**
	 * 当前网络信息是否有待办
	 *
	 * @param userContext
	 * @param boId        当前id
	 * @param streamId    当前流ID
	 * @return
	 */
	@Mapping("com.jalmevik.user.apps.donenow_sys_IsNetworkTodo")
	public ResponseObject IsNetworkTodo(UserContext userContext, String boDefName, String boId, String streamId) {

		ResponseObject responseObject = ResponseObject.newOkResponse();
		Map<String, Object> map = new HashMap<>();
		map.put("streamId", streamId);
		// The result is true when the stream has at least one activity with CATE_ID 30.
		int isNetworkTodo = DBSql
				.getInt("select count(1) CNT from BO_EU_DNCOM_ACTIVITY where STREAM_ID=? and CATE_ID=30", "CNT", streamId);

		responseObject.setData(isNetworkTodo > 0);

		return responseObject;
	}

	/**
	 * 获取常用界面权限
	 *
	 * @param userContext
	 * @return
	 */
	@Mapping("com.jalmevik.user.apps.donenow_sys_network_perm")
	public ResponseObject networkPerm(UserContext userContext) {

		List<String> permissions = new ArrayList<>();

		// Each permission id is checked for the current user, and the labels the user holds are
		// joined with commas, for example "ACCOUNT,TASK". Their order follows HashMap iteration,
		// not insertion. When no permission is held, no data is set.
		Map<String, String> map = new HashMap<>();
		map.put("fd55ab6b-0298-4c94-b26c-a9182d04fa7c", "ACCOUNT");
		map.put("567a36ca-c44e-4f9d-a3cc-54c1752ba4dd", "CONTACT");
		map.put("738af9c9-c744-4bd4-9be0-13e409cedd0a", "CONTRACT");
		map.put("6b277817-a32a-46db-8a94-11970a81d1e1", "SALESORDER");
		map.put("784690e1-b925-4bbe-ae21-ba9f11520ea2", "BUSINESS");
		map.put("857c1cd4-e70e-4c49-8a99-5f4ce4e0f982", "TASK");
		map.put("f8e1f132-95c4-46c1-8f1e-bcf13902bb72", "ADDRESS");

		for (String permissionId : map.keySet()) {
			boolean flag = SDK.getPermAPI().havingUserInPermission(userContext.getUID(), permissionId);
			if (flag) {
				permissions.add(map.get(permissionId));
			}
		}

		ResponseObject responseObject = ResponseObject.newOkResponse();
		if (!permissions.isEmpty()) {
			responseObject.setData(StringUtils.join(permissions, ","));
		}

		return responseObject;
	}

	
	/**
	 * 获取公司部门下的用户列表
	 *
	 * @param userContext
	 * @return
	 */
	@Mapping("com.jalmevik.user.apps.donenow_sys_network_contacts")
	public ResponseObject networkContacts(UserContext userContext) {

		// Returns value/label pairs of open users whose department path contains the id of the
		// company's open department numbered gsbm; INSTR greater than 0 means that id appears in
		// the path.
		String sql = "SELECT USERID AS value,USERNAME as label FROM orguser a join VIEW_EU_SYS_DEPTPATH b  on a.DEPARTMENTID=b.id "
				+ "WHERE  closed=0  and INSTR(b.deptpath,(select id from orgdepartment where DEPARTMENTNO='gsbm' and closed=0 and companyid='"+ userContext.getCompanyModel().getId()+"'))>0 ";
		
		ResponseObject responseObject = ResponseObject.newOkResponse();
		responseObject.setData(DBSql.getMaps(sql,new Object[] {}));
		return responseObject;
	}
	
}

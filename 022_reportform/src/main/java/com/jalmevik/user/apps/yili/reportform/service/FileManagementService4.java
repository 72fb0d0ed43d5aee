/*
 * Computes statistics on process, policy, guide and form files held in APP_ACT_COE_PAL_REPOSITORY
 * and BO_EU_PAL_FILE1, and returns each result as a ResponseObject string. Each public method
 * handles one request. It reads filters from RequestParams and loads rows with DBSql. It then
 * narrows them, as requested, by file type, by publishing department (IDs from
 * GetNodesUtil.getChildDept found inside EXT6 or PUBDEPT) and by field (frames from
 * GetNodesUtil.getChildFrame matched to PLPARENTID), and counts what remains. The queryTerms
 * methods build the option lists and trees those filters are chosen from, and some methods copy
 * precomputed values from BO tables. No method keeps state between calls, so calls need no order.
 */
package com.jalmevik.user.apps.yili.reportform.service;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.yili.reportform.util.GetNodesUtil;
import com.jalmevik.user.apps.yili.reportform.util.TreeUtil;

import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Built around a UserContext that is handed to ActionWeb. Every request method still receives its
 * own UserContext argument.
 */
public class FileManagementService4 extends ActionWeb {

	/**
	 * Set once by the constructor and not reassigned afterwards.
	 */
	UserContext _uc;

	public FileManagementService4(final UserContext uc) {
		super(uc);
		this._uc = uc;
	}

	public String fileTotal(final UserContext uc, final RequestParams params) {

		// Counts only rows that are both published (ISPUBLISH '1') and in state EXT5 '1'. The SQL
		// limits PLMETHODID to the four method ids, and each branch below also raises fileTotal,
		// so fileTotal always equals the sum of the four sort counts. Example: 3 process.epc rows,
		// 2 control.policy rows of which one has POLICYTYPE "I/O_L4", and 1 data.form row give
		// fileTotal 6 with processFile 3, policyFile 1, guideFile 1 and formFile 1.
		final ResponseObject ro = ResponseObject.newOkResponse();
		Integer fileTotal = 0;
		Integer processFile = 0;
		Integer policyFile = 0;
		Integer guideFile = 0;
		Integer formFile = 0;
		final HashMap<String, Object> fileSortMap = new HashMap<>();

		// 文件的查询条件
		final List<RowMap> fileRowMaps = DBSql.getMaps(
				"SELECT ID AS FILEID,EXT6 AS PUBDEPT,PLMETHODID,EXT5 AS FILESTATE,EXT3 AS POLICYTYPE FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISPUBLISH = '1' AND EXT5 = '1' AND PLMETHODID in ('process.epc','process.flowchart','control.policy','data.form')",
				new Object[] {});

		// With no matching rows the loop is skipped and every count is reported as 0.
		if ((null != fileRowMaps) && (!fileRowMaps.isEmpty())) {
			for (final RowMap fileRowMap : fileRowMaps) {
				if (fileRowMap.getString("PLMETHODID").equals("process.epc")
						|| fileRowMap.getString("PLMETHODID").equals("process.flowchart")) {
					fileTotal++;
					processFile++;
				} else if (fileRowMap.getString("PLMETHODID").equals("control.policy")) {
					// The constant is compared first, so a policy row with a null POLICYTYPE is
					// counted as a policy file, not a guide file.
					if ("I/O_L4".equals(fileRowMap.getString("POLICYTYPE"))) {
						guideFile++;
					} else {
						policyFile++;
					}

					fileTotal++;
				} else if (fileRowMap.getString("PLMETHODID").equals("data.form")) {
					fileTotal++;
					formFile++;
				}
			}
		}
		// The total sits at the top level of the response, and the four per-type counts are nested
		// under "fileSort".
		ro.put("fileTotal", fileTotal);
		fileSortMap.put("processFile", processFile);
		fileSortMap.put("policyFile", policyFile);
		fileSortMap.put("guideFile", guideFile);
		fileSortMap.put("formFile", formFile);
		ro.put("fileSort", fileSortMap);

		return ro.toString();
	}

	/**
	 * 查询文件类型，部门，字段
	 *
	 * @param uc
	 * @param params
	 * @return
	 */
	public String queryTerms5(final UserContext uc, final RequestParams params) {
		System.err.println("========queryTerms5=======");
		// Returns three filter option sets in one response: a fixed list of file types, the
		// department tree and the field (frame) tree. The termsKey values are the fileType values
		// that fileStatistics and citationAnalysis compare against.
		final ResponseObject ro = ResponseObject.newOkResponse();

		// 文件类型
		HashMap<String, Object> fileType = new HashMap<>();
		// The entries keep the insertion order below, with "totalFile" first.
		final ArrayList<Map> fileTypes = new ArrayList<>();

		// A new map is created before each entry, so every list element is a separate object.
		// Refilling a single map would leave five references to the last entry.
		fileType = new HashMap<>();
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

		// 发布部门
		final List<RowMap> deptMaps = DBSql.getMaps(
				"SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX FROM ORGDEPARTMENT WHERE COMPANYID='8911e732-b42a-4556-853f-ad32761bcbee' AND CLOSED='0' AND ID not in ('5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe','e79281b1-2f81-4895-b30e-9f96e9ad0e2c','53d3076d-cd2d-4f5b-bacb-8e93273e9f44','9c795620-93c6-485c-b9fa-93536c988da8','12d42abb-a58f-411b-8c71-0a421a27eafc','65048aee-157f-49f2-a2dc-5903dd26f519')",
				new Object[] {});

		String nodeType = null;

		final ArrayList<Map> deptNodes = new ArrayList<>();
		for (final RowMap deptMap : deptMaps) {
			final HashMap<String, Object> deptNode = new HashMap<>();
			// Every department node carries the same nodeType "dept".
			nodeType = "dept";
			// The node keys ID, PARENTID, name, ORDERINDEX and TLEVEL are the ones handed to
			// TreeUtil.buildTree. Department ORDERINDEX and TLEVEL stay strings here, while the
			// field nodes below store them as Integer.
			deptNode.put("ID", deptMap.getString("ID"));
			deptNode.put("PARENTID", deptMap.getString("PARENTDEPARTMENTID"));
			deptNode.put("name", deptMap.getString("DEPARTMENTNAME"));
			deptNode.put("ORDERINDEX", deptMap.getString("ORDERINDEX"));
			deptNode.put("TLEVEL", deptMap.getString("LAYER"));
			deptNode.put("nodeType", nodeType);
			deptNodes.add(deptNode);
		}

		// Only departments of the company id in the SQL with CLOSED '0', minus the listed IDs,
		// reach this tree. The literal arguments are passed to TreeUtil.buildTree as they stand.
		final List<Map> deptTreeNodes = TreeUtil.buildTree("1", deptNodes, "0", "dept", "3", null);

		// 流程字段
		ArrayList<Map> frameList = new ArrayList<>();
		final ArrayList<Map> fieldMaps = new ArrayList<>();
		// Level-1 frames with a non-null FRAMETYPE are the roots. Each root's frames, fetched with
		// hasRoot "Y", are appended to fieldMaps in query order.
		final List<RowMap> L1Maps = DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMETYPE,FRAMEORDERINDEX FROM BO_EU_PAL_FRAME WHERE FRAMELEVEL=1 AND FRAMETYPE IS NOT NULL ",
				new Object[] {});

		final String hasRoot = "Y";
		if (null != L1Maps && !L1Maps.isEmpty()) {
			for (final RowMap l1Map : L1Maps) {
				final String L1ID = l1Map.getString("FRAMEID");
				frameList = new ArrayList<>();
				frameList = GetNodesUtil.getChildFrame(L1ID, hasRoot, frameList);
				fieldMaps.addAll(frameList);
			}
		}
		System.err.println("========fieldMaps=========" + fieldMaps);
		final ArrayList<Map> fieldNodes = new ArrayList<>();
		for (final Map fieldMap : fieldMaps) {
			final HashMap<String, Object> fieldNode = new HashMap<>();
			// String.valueOf turns a missing FRAMEPARENTID into the text "null", which then
			// becomes the node's PARENTID.
			fieldNode.put("ID", String.valueOf(fieldMap.get("FRAMEID")));
			fieldNode.put("PARENTID", String.valueOf(fieldMap.get("FRAMEPARENTID")));
			fieldNode.put("name", String.valueOf(fieldMap.get("FRAMENAME")));
			// ORDERINDEX and TLEVEL must hold numeric text. A missing value becomes "null", and
			// Integer.valueOf then throws NumberFormatException, which this method does not catch.
			fieldNode.put("ORDERINDEX", Integer.valueOf(String.valueOf(fieldMap.get("FRAMEORDERINDEX"))));
			fieldNode.put("TLEVEL", Integer.valueOf(String.valueOf(fieldMap.get("FRAMELEVEL"))));
			fieldNodes.add(fieldNode);
		}

		// The field tree is built with "process" in place of the department tree's "0", and with
		// null for the remaining arguments.
		final List<Map> fieldTreeNodes = TreeUtil.buildTree("1", fieldNodes, "process", null, null, null);

		ro.put("deptTreeNodes", deptTreeNodes);

		ro.put("fieldTreeNodes", fieldTreeNodes);

		return ro.toString();
	}

	/**
	 * 文件基础统计
	 *
	 * @param uc
	 * @param params
	 * @return
	 */
	public String fileStatistics(final UserContext uc, final RequestParams params) {
		// Reports published, in-approval, expired and consult counts for the files left after the
		// type, unit and field filters. Each of the three filters is optional, and "all" is
		// handled specially.
		final ResponseObject ro = ResponseObject.newOkResponse();
		String fileType = params.get("fileType");// 文件类型name
		String unit = params.get("unit");// 发布部门ID
		String field = params.get("field");// 字段ID
		System.err.println("=====field1=======>" + field);
		System.err.println("=====unit1=======>" + unit);
		System.err.println("=====fileType1=======>" + fileType);
		// 点击全部时默认清空 筛选条件
		if ((UtilString.isNotEmpty(fileType) && "all".equals(unit))
				|| (UtilString.isNotEmpty(fileType) && "all".equals(field))) {
			// The three clearing blocks run in this order, and the first one that fires can stop
			// the later ones. If fileType is set while unit or field is "all", both unit and field
			// are blanked. Example: fileType "processFile", unit "all", field "F1" end as
			// "processFile", "", "". The next two blocks then see an empty unit and field and do
			// nothing.
			unit = "";
			field = "";
		}

		if ((UtilString.isNotEmpty(unit) && "all".equals(fileType))
				|| (UtilString.isNotEmpty(unit) && "all".equals(field))) {
			// If unit is set while fileType or field is "all", the other two are blanked. Example:
			// unit "D1", fileType "all" end as unit "D1" with fileType and field empty.
			fileType = "";
			field = "";
		}

		if ((UtilString.isNotEmpty(field) && "all".equals(fileType))
				|| (UtilString.isNotEmpty(field) && "all".equals(unit))) {
			// If field is set while fileType or unit is "all", the other two are blanked. After
			// the three blocks, "all" can survive in unit only when fileType is empty, and in
			// field only when fileType and unit are both empty.
			fileType = "";
			unit = "";
		}

		System.err.println("=====field2=======>" + field);
		System.err.println("=====unit2=======>" + unit);
		System.err.println("=====fileType2=======>" + fileType);
		// These lists stay empty unless a specific unit or field is chosen. They also feed the
		// extra SQL conditions built after counting.
		ArrayList<String> deptIDList = new ArrayList<>();
		ArrayList<Map> fieldList = new ArrayList<>();

		// 文件的查询条件
		List<RowMap> fileRowMaps = DBSql.getMaps(
				"SELECT ID AS FILEID,EXT6 AS PUBDEPT,PLPARENTID,PLMETHODID,EXT3 AS POLICYTYPE,EXT5 AS FILESTATE,ISSTOP,ISAPPROVAL,ISPUBLISH  FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLMETHODID in ('process.epc','process.flowchart','control.policy','data.form')",
				new Object[] {});

		ArrayList<RowMap> fileHandleMaps = new ArrayList<>();

		// A null or empty fileType keeps every queried row, including unpublished ones. An
		// unrecognised value matches no branch and leaves an empty list, so the "暂无文件" zero
		// response follows.
		if ((null != fileType) && (!fileType.equals(""))) {
			fileHandleMaps = new ArrayList<>();
			// "totalFile" and "all" keep rows with FILESTATE '1' without checking ISPUBLISH. Each
			// specific type below also requires ISPUBLISH '1'.
			if (fileType.equals("totalFile") || fileType.equals("all")) {
				for (final RowMap fileRowMap : fileRowMaps) {
					if ("1".equals(fileRowMap.getString("FILESTATE"))) {
						fileHandleMaps.add(fileRowMap);
					}
				}
			}

			if (fileType.equals("processFile")) {
				for (final RowMap fileRowMap : fileRowMaps) {
					if (("1".equals(fileRowMap.getString("ISPUBLISH")) && "1".equals(fileRowMap.getString("FILESTATE")))
							&& (fileRowMap.getString("PLMETHODID").equals("process.epc")
									|| fileRowMap.getString("PLMETHODID").equals("process.flowchart"))) {
						fileHandleMaps.add(fileRowMap);
					}
				}
			}

			if (fileType.equals("policyFile")) {
				for (final RowMap fileRowMap : fileRowMaps) {
					// A policy row counts here for any POLICYTYPE other than "I/O_L4". POLICYTYPE
					// is dereferenced directly, so a matching row needs a non-null value.
					if (("1".equals(fileRowMap.getString("ISPUBLISH")) && "1".equals(fileRowMap.getString("FILESTATE")))
							&& fileRowMap.getString("PLMETHODID").equals("control.policy")
							&& !fileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
						fileHandleMaps.add(fileRowMap);
					}
				}
			}

			if (fileType.equals("guideFile")) {
				for (final RowMap fileRowMap : fileRowMaps) {
					// Guide rows are selected by POLICYTYPE alone, across all four method ids the
					// query returns.
					if (("1".equals(fileRowMap.getString("ISPUBLISH")) && "1".equals(fileRowMap.getString("FILESTATE")))
							&& fileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
						fileHandleMaps.add(fileRowMap);
					}
				}
			}
			if (fileType.equals("formFile")) {
				for (final RowMap fileRowMap : fileRowMaps) {
					if (("1".equals(fileRowMap.getString("ISPUBLISH")) && "1".equals(fileRowMap.getString("FILESTATE")))
							&& fileRowMap.getString("PLMETHODID").equals("data.form")) {
						fileHandleMaps.add(fileRowMap);
					}
				}
			}
			// From here on fileRowMaps and fileHandleMaps refer to the same list until one of them
			// is reassigned.
			fileRowMaps = fileHandleMaps;
		}
		// 查询查阅次数
		String sql = "SELECT count(*) FROM BO_EU_USER_LOGIN_LOG WHERE LOGTYPE = '3'";

		// This default consult count covers every LOGTYPE '3' login-log row. It is replaced only
		// when a specific unit is chosen.
		String count = DBSql.getString(sql);

		if ((null != unit) && (!unit.equals(""))) {
			if ("all".equals(unit)) {

				// Reached only while fileType is empty, because the first clearing block blanks
				// unit otherwise. fileHandleMaps is then still the empty list created above, and
				// it receives every row.
				for (final RowMap fileRowMap : fileRowMaps) {
					fileHandleMaps.add(fileRowMap);
				}
			} else {
				// The department's name is looked up through the SDK, and login-log rows whose
				// USERDEPTNAME contains that name (instr > 0) replace the default consult count.
				final String name = SDK.getORGAPI().getDepartmentById(unit).getName();
				// 查询查阅次数
				String sql2 = "SELECT count(*) AS CONSULTCOUNT FROM BO_EU_USER_LOGIN_LOG WHERE instr(USERDEPTNAME,?)>0  ";

				final List<RowMap> countMaps = DBSql.getMaps(sql2, new Object[] { name });
				// If the count query returns no rows, the consult count is the text "0".
				count = (null != countMaps && !countMaps.isEmpty()) ? countMaps.get(0).getString("CONSULTCOUNT") : "0";
				fileHandleMaps = new ArrayList<>();
				deptIDList = new ArrayList<>();

				deptIDList = GetNodesUtil.getChildDept(unit, deptIDList);

				// The outer loop runs over department IDs, so kept rows are grouped by the first
				// department ID their PUBDEPT contains.
				for (final String deptID : deptIDList) {
					for (final RowMap fileRowMap : fileRowMaps) {
						// A file is added only once, however many child department IDs its PUBDEPT
						// holds.
						if (fileRowMap.getString("PUBDEPT").contains(deptID) && !fileHandleMaps.contains(fileRowMap)) {
							fileHandleMaps.add(fileRowMap);
						}
					}
				}
			}
			fileRowMaps = fileHandleMaps;
		}

		if ((null != field) && (!field.equals(""))) {

			if ("all".equals(field)) {
				// Field stays "all" only when fileType and unit are both empty. fileHandleMaps is
				// then still the original empty list, and it gets every row.
				for (final RowMap fileRowMap : fileRowMaps) {
					fileHandleMaps.add(fileRowMap);
				}
			} else {
				fileHandleMaps = new ArrayList<>();
				fieldList = new ArrayList<>();

				// getChildFrame is called with an empty hasRoot here, while queryTerms5 passes
				// "Y".
				fieldList = GetNodesUtil.getChildFrame(field, "", fieldList);

				for (final Map fieldMap : fieldList) {
					final String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
					for (final RowMap fileRowMap : fileRowMaps) {
						// PLPARENTID must equal a frame ID exactly. Since a row has one
						// PLPARENTID, it is added once unless fieldList repeats that ID.
						if (fileRowMap.getString("PLPARENTID").equals(fieldID)) {
							fileHandleMaps.add(fileRowMap);
						}
					}
				}
			}
			fileRowMaps = fileHandleMaps;
		}

		Integer publishedCount = 0;
		Integer inApprovalCount = 0;
		Integer expiredCount = 0;
		Integer consultCount = 0;
		if ((null != fileRowMaps) && (!fileRowMaps.isEmpty())) {

			for (final RowMap fileRowMap : fileRowMaps) {

				// The three flags are tested independently, so one row can count as published, in
				// approval and expired at the same time. Published needs both ISPUBLISH and EXT5
				// (FILESTATE) to be '1'.
				final String isStop = fileRowMap.getString("ISSTOP");
				final String isPublish = fileRowMap.getString("FILESTATE");
				final String isAppoval = fileRowMap.getString("ISAPPROVAL");
				final String publis = fileRowMap.getString("ISPUBLISH");
				// 已发布
				if ("1".equals(publis) && "1".equals(isPublish)) {
					publishedCount++;
				}
				// 审批中
				if ("1".equals(isAppoval)) {
					inApprovalCount++;
				}
				// 过期
				if ("1".equals(isStop)) {
					expiredCount++;
				}
			}

			// For a known type, the in-approval and expired counts are replaced by counts of the
			// whole table within the chosen unit and field, as the filters above match them: EXT6
			// holding one of the unit's department IDs, PLPARENTID one of the field's frames. They
			// are also taken only when the filtered list is non-empty.
			String selectionSql = "";
			// Arguments are ordered to match the placeholders: department IDs first for the INSTR
			// clauses, then frame IDs for the IN list. Example: deptIDList [d1, d2] and one frame
			// f1 give " AND (INSTR(EXT6,?)>0 OR INSTR(EXT6,?)>0) AND PLPARENTID IN (?)" with
			// arguments [d1, d2, f1]. With no unit or field chosen, the suffix is empty and the
			// whole table is counted.
			List<Object> selectionArgs = new ArrayList<>(deptIDList);
			if (!deptIDList.isEmpty())
				selectionSql += " AND (" + String.join(" OR ", Collections.nCopies(deptIDList.size(), "INSTR(EXT6,?)>0")) + ")";
			for (Map fieldMap : fieldList)
				selectionArgs.add(String.valueOf(fieldMap.get("FRAMEID")));
			if (!fieldList.isEmpty())
				selectionSql += " AND PLPARENTID IN (" + String.join(",", Collections.nCopies(fieldList.size(), "?")) + ")";
			// fileType "all" matches none of these branches, so it keeps the expired count taken
			// from the filtered list. Integer.parseInt reads the count that DBSql.getString
			// returns as text.
			if (UtilString.isNotEmpty(fileType)) {
				if (fileType.equals("processFile")) {
					expiredCount = Integer.parseInt(DBSql.getString(
							"SELECT count(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISSTOP ='1' AND PLMETHODID in ('process.epc','process.flowchart')" + selectionSql, selectionArgs.toArray()));
				}
				if (fileType.equals("policyFile")) {
					expiredCount = Integer.parseInt(DBSql.getString(
							"SELECT count(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISSTOP ='1' AND EXT3 != 'I/O_L4' AND PLMETHODID ='control.policy'" + selectionSql, selectionArgs.toArray()));
				}
				if (fileType.equals("guideFile")) {
					expiredCount = Integer.parseInt(DBSql.getString(
							"SELECT count(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISSTOP ='1' AND EXT3 = 'I/O_L4' AND PLMETHODID ='control.policy'" + selectionSql, selectionArgs.toArray()));
				}
				if (fileType.equals("formFile")) {
					expiredCount = Integer.parseInt(DBSql.getString(
							"SELECT count(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISSTOP ='1' AND PLMETHODID ='data.form'" + selectionSql, selectionArgs.toArray()));
				}
				if (fileType.equals("totalFile")) {
					expiredCount = Integer.parseInt(
							DBSql.getString("SELECT count(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISSTOP ='1'" + selectionSql, selectionArgs.toArray()));
				}
			}
			// The in-approval overrides mirror the expired ones, with the same type conditions and
			// the same selection suffix and arguments.
			if (UtilString.isNotEmpty(fileType)) {
				if (fileType.equals("processFile")) {
					inApprovalCount = Integer.parseInt(DBSql.getString(
							"SELECT count(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISAPPROVAL ='1' AND PLMETHODID in ('process.epc','process.flowchart')" + selectionSql, selectionArgs.toArray()));
				}
				if (fileType.equals("policyFile")) {
					inApprovalCount = Integer.parseInt(DBSql.getString(
							"SELECT count(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISAPPROVAL ='1' AND EXT3 != 'I/O_L4' AND PLMETHODID ='control.policy'" + selectionSql, selectionArgs.toArray()));
				}
				if (fileType.equals("guideFile")) {
					inApprovalCount = Integer.parseInt(DBSql.getString(
							"SELECT count(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISAPPROVAL ='1' AND EXT3 = 'I/O_L4' AND PLMETHODID ='control.policy'" + selectionSql, selectionArgs.toArray()));
				}
				if (fileType.equals("formFile")) {
					inApprovalCount = Integer.parseInt(DBSql.getString(
							"SELECT count(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISAPPROVAL ='1' AND PLMETHODID ='data.form'" + selectionSql, selectionArgs.toArray()));
				}
				if (fileType.equals("totalFile")) {
					inApprovalCount = Integer.parseInt(
							DBSql.getString("SELECT count(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISAPPROVAL ='1'" + selectionSql, selectionArgs.toArray()));
				}
			}

			ro.put("publishedCount", publishedCount);

			ro.put("inApprovalCount", inApprovalCount);

			ro.put("expiredCount", expiredCount);

			// Here the consult figure is the string held in count, not the integer consultCount,
			// which stays 0 on this path.
			ro.put("consultCount", count);
		} else {
			// 如果没有文件，直接返回 0
			ro.ok("暂无文件");
			publishedCount = 0;
			inApprovalCount = 0;
			expiredCount = 0;
			consultCount = 0;

			ro.put("publishedCount", publishedCount);

			ro.put("inApprovalCount", inApprovalCount);

			ro.put("expiredCount", expiredCount);

			ro.put("consultCount", consultCount);
		}
		return ro.toString();
	}

	/**
	 * 通过关键属性id获取属性值
	 *
	 * @param plId
	 * @return
	 */
	public String getArrtValue(final String plId, final String ArrtKey, final String type) {

		// Returns the relationShapeText member of the JSON stored as PROPERTYVALUE for the given
		// PLID and PROPERTYID, taking only the first row. Example: {"relationShapeText":"A,B"}
		// yields "A,B". A missing row, empty value, missing member or any exception, JSON parse
		// errors included, yields "".
		String arrtValue = "";
		try {
			final String sql = "select PROPERTYVALUE from APP_ACT_COE_PAL_PROP where PLID = ? and PROPERTYID = ?";
			final List<RowMap> propMaps = DBSql.getMaps(sql, new Object[] { plId, ArrtKey });
			final String relatFileJson = (null != propMaps && !propMaps.isEmpty())
					? propMaps.get(0).getString("PROPERTYVALUE")
					: null;
			if (UtilString.isNotEmpty(relatFileJson)) {
				final JSONObject parseObject = JSONObject.parseObject(relatFileJson);
				final String fileNames = parseObject.getString("relationShapeText");
				if (UtilString.isNotEmpty(fileNames)) {
					arrtValue = fileNames;
				}
			}
		} catch (final Exception e) {

		}

		return arrtValue;
	}

	/**
	 * 桌面文件查看数量统计-1 统计范围：部门
	 *
	 * @param uc
	 * @param params
	 * @return
	 */
	public String deptFileCount(final UserContext uc, final RequestParams params, final List<RowMap> fileRowMaps) {
		// Copies precomputed values: for every BO_EU_FILE_OPERATIONNODE row with TYPE "部门文件数量",
		// NODEDATA is put into the response under the row's NAME. Nothing is counted here.
		final ResponseObject ro = ResponseObject.newOkResponse();
		final List<BO> list = SDK.getBOAPI().query("BO_EU_FILE_OPERATIONNODE")
				.addQuery("TYPE = ", "部门文件数量").list();
		for (final BO bo : list) {
			ro.put(bo.getString("NAME"), bo.getString("NODEDATA"));
		}
		return ro.toString();
	}

	/**
	 * 桌面部门文件年度更新率 -1 统计范围：部门
	 *
	 * @param uc
	 * @param params
	 * @return
	 */
	public String deptFileYearRenewRate(final UserContext uc, final RequestParams params,
			final List<RowMap> fileRowMaps) {
		// Same copy as deptFileCount, for rows of TYPE "部门文件年度更新率".
		final ResponseObject ro = ResponseObject.newOkResponse();
		final List<BO> list = SDK.getBOAPI().query("BO_EU_FILE_OPERATIONNODE")
				.addQuery("TYPE = ", "部门文件年度更新率").list();
		for (final BO bo : list) {
			ro.put(bo.getString("NAME"), bo.getString("NODEDATA"));
		}

		return ro.toString();
	}

	/**
	 * 部门文件年度更新情况
	 *
	 * @param uc
	 * @param params
	 * @return
	 */
	public String deptFileYearRenewSituation(final UserContext uc, final RequestParams params) {

		// Same copy again, for rows of TYPE "部门文件年度更新情况".
		final ResponseObject ro = ResponseObject.newOkResponse();
		final List<BO> list = SDK.getBOAPI().query("BO_EU_FILE_OPERATIONNODE")
				.addQuery("TYPE = ", "部门文件年度更新情况").list();
		for (final BO bo : list) {
			ro.put(bo.getString("NAME"), bo.getString("NODEDATA"));
		}

		return ro.toString();
	}

	/**
	 * 文件年度更新情况初始化
	 *
	 * @param uc
	 * @param params
	 * @return
	 */
	public String queryTerms6(final UserContext uc, final RequestParams params) {
		// Returns the same department tree and field tree as queryTerms5, built from the same
		// queries, without the file type list.
		final ResponseObject ro = ResponseObject.newOkResponse();

		// 发布部门
		final List<RowMap> deptMaps = DBSql.getMaps(
				"SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX FROM ORGDEPARTMENT WHERE COMPANYID='8911e732-b42a-4556-853f-ad32761bcbee' AND CLOSED='0' AND ID not in ('5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe','e79281b1-2f81-4895-b30e-9f96e9ad0e2c','53d3076d-cd2d-4f5b-bacb-8e93273e9f44','9c795620-93c6-485c-b9fa-93536c988da8','12d42abb-a58f-411b-8c71-0a421a27eafc','65048aee-157f-49f2-a2dc-5903dd26f519')",
				new Object[] {});

		String nodeType = null;

		final ArrayList<Map> deptNodes = new ArrayList<>();
		for (final RowMap deptMap : deptMaps) {
			final HashMap<String, Object> deptNode = new HashMap<>();
			nodeType = "dept";
			deptNode.put("ID", deptMap.getString("ID"));
			deptNode.put("PARENTID", deptMap.getString("PARENTDEPARTMENTID"));
			deptNode.put("name", deptMap.getString("DEPARTMENTNAME"));
			deptNode.put("ORDERINDEX", deptMap.getString("ORDERINDEX"));
			deptNode.put("TLEVEL", deptMap.getString("LAYER"));
			deptNode.put("nodeType", nodeType);
			deptNodes.add(deptNode);
		}

		// Same company, CLOSED and excluded-ID conditions as in queryTerms5, so both endpoints
		// show the same department tree.
		final List<Map> deptTreeNodes = TreeUtil.buildTree("1", deptNodes, "0", "dept", "3", null);

		// 流程字段
		ArrayList<Map> frameList = new ArrayList<>();
		final ArrayList<Map> fieldMaps = new ArrayList<>();
		final List<RowMap> L1Maps = DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMETYPE,FRAMEORDERINDEX FROM BO_EU_PAL_FRAME WHERE FRAMELEVEL=1 AND FRAMETYPE IS NOT NULL ",
				new Object[] {});

		final String hasRoot = "Y";
		if (null != L1Maps && !L1Maps.isEmpty()) {
			for (final RowMap l1Map : L1Maps) {
				final String L1ID = l1Map.getString("FRAMEID");
				frameList = new ArrayList<>();
				frameList = GetNodesUtil.getChildFrame(L1ID, hasRoot, frameList);
				fieldMaps.addAll(frameList);
			}
		}
		// A frame whose FRAMEORDERINDEX or FRAMELEVEL is not numeric text makes Integer.valueOf
		// throw, as in queryTerms5.
		final ArrayList<Map> fieldNodes = new ArrayList<>();
		for (final Map fieldMap : fieldMaps) {
			final HashMap<String, Object> fieldNode = new HashMap<>();
			fieldNode.put("ID", String.valueOf(fieldMap.get("FRAMEID")));
			fieldNode.put("PARENTID", String.valueOf(fieldMap.get("FRAMEPARENTID")));
			fieldNode.put("name", String.valueOf(fieldMap.get("FRAMENAME")));
			fieldNode.put("ORDERINDEX", Integer.valueOf(String.valueOf(fieldMap.get("FRAMEORDERINDEX"))));
			fieldNode.put("TLEVEL", Integer.valueOf(String.valueOf(fieldMap.get("FRAMELEVEL"))));
			fieldNodes.add(fieldNode);
		}

		final List<Map> fieldTreeNodes = TreeUtil.buildTree("1", fieldNodes, "process", null, null, null);

		ro.put("deptTreeNodes", deptTreeNodes);

		ro.put("fieldTreeNodes", fieldTreeNodes);

		return ro.toString();
	}

	/**
	 * 文件发布时间分布
	 *
	 * @param uc
	 * @param params
	 * @return
	 * @throws ParseException
	 */
	public String filePubTimeDistribution(final UserContext uc, final RequestParams params) throws ParseException {

		// Counts files per type in five age bands, measured from each file's effective date to
		// today. Only rows that are published, not stopped and in state EXT5 '1' are considered.
		// There is no fileType filter, only unit and field.
		final ResponseObject ro = ResponseObject.newOkResponse();
		final String unit = params.get("unit");// 发布部门ID
		final String field = params.get("field");// 字段ID
		ArrayList<String> deptIDList = new ArrayList<>();
		ArrayList<Map> fieldList = new ArrayList<>();

		// 参与统计的所有文件数据
		List<RowMap> fileMaps = DBSql.getMaps(
				"SELECT ID AS FILEID,PLMETHODID,EXT3 AS POLICYTYPE, EXT6 AS PUBDEPT,PUBLISHDATE AS PUBDATETIME,EXT5 AS FILESTATE,PLPARENTID FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISPUBLISH = 1 AND ISSTOP =0 AND EXT5 = '1' AND PLMETHODID in ('process.epc','control.policy','process.flowchart','data.form')",
				new Object[] {});

		ArrayList<RowMap> fileHandleMaps = new ArrayList<>();

		if (UtilString.isNotEmpty(unit)) {
			if ("all".equals(unit)) {
				// Rows are appended to fileHandleMaps. The field step below copies them into a new
				// list when field is "all".
				for (final RowMap fileRowMap : fileMaps) {
					fileHandleMaps.add(fileRowMap);
				}
			} else {
				fileHandleMaps = new ArrayList<>();
				deptIDList = new ArrayList<>();

				// Files are kept when their PUBDEPT contains any returned department ID, each file
				// at most once.
				deptIDList = GetNodesUtil.getChildDept(unit, deptIDList);

				for (final String deptID : deptIDList) {
					for (final RowMap fileMap : fileMaps) {
						if (fileMap.getString("PUBDEPT").contains(deptID) && !fileHandleMaps.contains(fileMap)) {
							fileHandleMaps.add(fileMap);
						}
					}
				}
			}
			fileMaps = fileHandleMaps;
		}

		if (UtilString.isNotEmpty(field)) {
			if ("all".equals(field)) {
				// Here field "all" copies the current rows into a new list instead of appending,
				// so the list read by the loop is never the one being filled.
				fileHandleMaps = new ArrayList<>();
				for (final RowMap fileRowMap : fileMaps) {
					fileHandleMaps.add(fileRowMap);
				}
			} else {
				fileHandleMaps = new ArrayList<>();
				fieldList = new ArrayList<>();

				fieldList = GetNodesUtil.getChildFrame(field, "", fieldList);

				for (final Map fieldMap : fieldList) {
					final String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
					for (final RowMap fileMap : fileMaps) {
						if (fileMap.getString("PLPARENTID").equals(fieldID)) {
							fileHandleMaps.add(fileMap);
						}
					}
				}
			}
			fileMaps = fileHandleMaps;
		}

		// Today's date comes from the system clock in the default time zone. Every age band is
		// measured against it.
		final LocalDate nowDate = LocalDate.now();// 获取系统当前日期
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		// 1.6个月内
		final ArrayList<RowMap> month6InFileMaps = new ArrayList<>();
		// 2.6个月~1年
		final ArrayList<RowMap> year1InFileMaps = new ArrayList<>();
		// 3.1年~2年
		final ArrayList<RowMap> year2InFileMaps = new ArrayList<>();
		// 4.2年~3年
		final ArrayList<RowMap> year3InFileMaps = new ArrayList<>();
		// 5. 3年以上
		final ArrayList<RowMap> year3OutFileMaps = new ArrayList<>();

		final ArrayList<Map> fileCountMaps = new ArrayList<>();

		if ((null != fileMaps) && (!fileMaps.isEmpty())) {
			for (final RowMap fileMap : fileMaps) {
				try {
					LocalDate PUBDATETIME = null;

					String publishDate = "";
					final String plId = fileMap.getString("FILEID");
					final String moethodId = fileMap.getString("PLMETHODID");
					final List<PALRepositoryPropertyModel> repositoryPropertyList = PALRepositoryPropertyCache
							.getPropertyByPlId(plId);
					if (repositoryPropertyList != null && repositoryPropertyList.size() > 0) {
						for (final PALRepositoryPropertyModel repositoryPropertyModel : repositoryPropertyList) {
							// Forms take their date from property form_effective_date, and all
							// other types from effective_date. If several matching properties
							// exist, the last one in the cached list wins.
							if ("data.form".equals(moethodId)) {
								if ("form_effective_date".equals(repositoryPropertyModel.getPropertyId())) {
									publishDate = repositoryPropertyModel.getPropertyValue();
								}
							} else {
								if ("effective_date".equals(repositoryPropertyModel.getPropertyId())) {
									publishDate = repositoryPropertyModel.getPropertyValue();
								}
							}
						}
					}
					if (UtilString.isNotEmpty(publishDate)) {
						// Longer values are cut to their first 10 characters, so text in the
						// pattern "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-dd". A value of exactly
						// 11 characters is kept whole, fails LocalDate.parse, and the catch below
						// skips that file.
						if (publishDate.length() > 11) {
							publishDate = publishDate.substring(0, 10);
						}
						// Only ISO "yyyy-MM-dd" text is parsed. A value containing "年" or lacking
						// "-" leaves the date null, and the file is skipped without being counted.
						if (!publishDate.contains("年") && publishDate.contains("-")) {
							PUBDATETIME = LocalDate.parse(publishDate);
						}
					}
					// 首先判断发布时间是否为空，再去判断发布时间和当前时间之间相差月份
					if (PUBDATETIME == null) {
						continue;
					}

					// The bands are disjoint. 5 months 30 days goes in the first band, 6 months 0
					// days in the second, and exactly 1 year in the third. A future date gives a
					// negative Period whose years and months are both below the first band's
					// limits, so it lands in the 6-month band.
					final Period betweenDate = Period.between(PUBDATETIME, nowDate);
					// 1.6个月内
					if (betweenDate.getYears() < 1 && betweenDate.getMonths() < 6) {
						month6InFileMaps.add(fileMap);
					}
					// 2.6个月~1年
					if (betweenDate.getMonths() >= 6 && betweenDate.getYears() < 1) {
						year1InFileMaps.add(fileMap);
					}
					// 3.1年~2年
					if (betweenDate.getYears() >= 1 && betweenDate.getYears() < 2) {
						year2InFileMaps.add(fileMap);
					}
					// 4.2年~3年
					if (betweenDate.getYears() >= 2 && betweenDate.getYears() < 3) {
						year3InFileMaps.add(fileMap);
					}
					// 5.3年以上
					if (betweenDate.getYears() >= 3) {
						year3OutFileMaps.add(fileMap);
					}
				} catch (final Exception e) {
					continue;
				}

			}
		} else {
			ro.ok("暂无文件");
		}
		Integer processFileCount = 0;
		Integer policyFileCount = 0;
		Integer guideFileCount = 0;
		Integer formFileCount = 0;

		// LinkedHashMap keeps "timeSlot" first and the four counts in a fixed order. The five
		// bands are appended to fileCountMaps in order of rising age.
		Map<String, Object> fileCountMap = new LinkedHashMap<>();
		// 1.6个月内
		if ((null != month6InFileMaps) && (!month6InFileMaps.isEmpty())) {
			for (final RowMap month6InFileMap : month6InFileMaps) {
				// A policy row is counted as policy only for POLICYTYPE "regulation" or empty, and
				// as guide only for "I/O_L4". Any other POLICYTYPE falls through every branch, so
				// a band's four counts can add up to less than its number of files.
				if (month6InFileMap.getString("PLMETHODID").equals("process.epc")
						|| month6InFileMap.getString("PLMETHODID").equals("process.flowchart")) {
					processFileCount++;
				} else if (month6InFileMap.getString("PLMETHODID").equals("control.policy")
						&& (month6InFileMap.getString("POLICYTYPE").equals("regulation")
								|| null == month6InFileMap.getString("POLICYTYPE")
								|| month6InFileMap.getString("POLICYTYPE").equals(""))) {// 制度
					policyFileCount++;
				} else if (month6InFileMap.getString("PLMETHODID").equals("control.policy")
						&& month6InFileMap.getString("POLICYTYPE").equals("I/O_L4")) {// 操作指导
					guideFileCount++;
				} else if (month6InFileMap.getString("PLMETHODID").equals("data.form")) {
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
		// 初始化统计值
		processFileCount = 0;
		policyFileCount = 0;
		guideFileCount = 0;
		formFileCount = 0;
		// 2.6个月~1年
		if ((null != year1InFileMaps) && (!year1InFileMaps.isEmpty())) {
			for (final RowMap year1InFileMap : year1InFileMaps) {
				if (year1InFileMap.getString("PLMETHODID").equals("process.epc")
						|| year1InFileMap.getString("PLMETHODID").equals("process.flowchart")) {
					processFileCount++;
				} else if (year1InFileMap.getString("PLMETHODID").equals("control.policy")
						&& (year1InFileMap.getString("POLICYTYPE").equals("regulation")
								|| null == year1InFileMap.getString("POLICYTYPE")
								|| year1InFileMap.getString("POLICYTYPE").equals(""))) {// 制度
					policyFileCount++;
				} else if (year1InFileMap.getString("PLMETHODID").equals("control.policy")
						&& year1InFileMap.getString("POLICYTYPE").equals("I/O_L4")) {// 操作指导
					guideFileCount++;
				} else if (year1InFileMap.getString("PLMETHODID").equals("data.form")) {
					formFileCount++;
				}
			}
		}
		// A new map is needed for each band. Reusing the previous map would overwrite the entry
		// already added to fileCountMaps.
		fileCountMap = new LinkedHashMap<>();
		fileCountMap.put("timeSlot", "【6个月~1年】");
		fileCountMap.put("processFileCount", processFileCount);
		fileCountMap.put("policyFileCount", policyFileCount);
		fileCountMap.put("guideFileCount", guideFileCount);
		fileCountMap.put("formFileCount", formFileCount);
		fileCountMaps.add(fileCountMap);
		// 初始化统计值
		processFileCount = 0;
		policyFileCount = 0;
		guideFileCount = 0;
		formFileCount = 0;
		// 3.1年~2年
		if ((null != year2InFileMaps) && (!year2InFileMaps.isEmpty())) {
			for (final RowMap year2InFileMap : year2InFileMaps) {
				if (year2InFileMap.getString("PLMETHODID").equals("process.epc")
						|| year2InFileMap.getString("PLMETHODID").equals("process.flowchart")) {
					processFileCount++;
				} else if (year2InFileMap.getString("PLMETHODID").equals("control.policy")
						&& (year2InFileMap.getString("POLICYTYPE").equals("regulation")
								|| null == year2InFileMap.getString("POLICYTYPE")
								|| year2InFileMap.getString("POLICYTYPE").equals(""))) {// 制度
					policyFileCount++;
				} else if (year2InFileMap.getString("PLMETHODID").equals("control.policy")
						&& year2InFileMap.getString("POLICYTYPE").equals("I/O_L4")) {// 操作指导
					guideFileCount++;
				} else if (year2InFileMap.getString("PLMETHODID").equals("data.form")) {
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
		// 初始化统计值
		processFileCount = 0;
		policyFileCount = 0;
		guideFileCount = 0;
		formFileCount = 0;
		// 4.2年~3年
		if ((null != year3InFileMaps) && (!year3InFileMaps.isEmpty())) {
			for (final RowMap year3InFileMap : year3InFileMaps) {
				if (year3InFileMap.getString("PLMETHODID").equals("process.epc")
						|| year3InFileMap.getString("PLMETHODID").equals("process.flowchart")) {
					processFileCount++;
				} else if (year3InFileMap.getString("PLMETHODID").equals("control.policy")
						&& (year3InFileMap.getString("POLICYTYPE").equals("regulation")
								|| null == year3InFileMap.getString("POLICYTYPE")
								|| year3InFileMap.getString("POLICYTYPE").equals(""))) {// 制度
					policyFileCount++;
				} else if (year3InFileMap.getString("PLMETHODID").equals("control.policy")
						&& year3InFileMap.getString("POLICYTYPE").equals("I/O_L4")) {// 操作指导
					guideFileCount++;
				} else if (year3InFileMap.getString("PLMETHODID").equals("data.form")) {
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
		// 初始化统计值
		processFileCount = 0;
		policyFileCount = 0;
		guideFileCount = 0;
		formFileCount = 0;
		// 5.3年以上
		if ((null != year3OutFileMaps) && (!year3OutFileMaps.isEmpty())) {
			for (final RowMap year3OutFileMap : year3OutFileMaps) {
				if (year3OutFileMap.getString("PLMETHODID").equals("process.epc")
						|| year3OutFileMap.getString("PLMETHODID").equals("process.flowchart")) {
					processFileCount++;
				} else if (year3OutFileMap.getString("PLMETHODID").equals("control.policy")
						&& (year3OutFileMap.getString("POLICYTYPE").equals("regulation")
								|| null == year3OutFileMap.getString("POLICYTYPE")
								|| year3OutFileMap.getString("POLICYTYPE").equals(""))) {// 制度
					policyFileCount++;
				} else if (year3OutFileMap.getString("PLMETHODID").equals("control.policy")
						&& year3OutFileMap.getString("POLICYTYPE").equals("I/O_L4")) {// 操作指导
					guideFileCount++;
				} else if (year3OutFileMap.getString("PLMETHODID").equals("data.form")) {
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

		ro.put("fileCount", fileCountMaps);
		return ro.toString();
	}

	/**
	 * 文件引用次数-条件初始化
	 *
	 * @param uc
	 * @param params
	 * @return
	 */
	public String queryTerms7(final UserContext uc, final RequestParams params) {
		// Returns the department and field trees built exactly as in queryTerms6, followed by the
		// same five file type options as queryTerms5.
		final ResponseObject ro = ResponseObject.newOkResponse();

		// 发布部门
		final List<RowMap> deptMaps = DBSql.getMaps(
				"SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX FROM ORGDEPARTMENT WHERE COMPANYID='8911e732-b42a-4556-853f-ad32761bcbee' AND CLOSED='0' AND ID not in ('5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe','e79281b1-2f81-4895-b30e-9f96e9ad0e2c','53d3076d-cd2d-4f5b-bacb-8e93273e9f44','9c795620-93c6-485c-b9fa-93536c988da8','12d42abb-a58f-411b-8c71-0a421a27eafc','65048aee-157f-49f2-a2dc-5903dd26f519')",
				new Object[] {});

		String nodeType = null;

		final ArrayList<Map> deptNodes = new ArrayList<>();
		for (final RowMap deptMap : deptMaps) {
			final HashMap<String, Object> deptNode = new HashMap<>();
			nodeType = "dept";
			deptNode.put("ID", deptMap.getString("ID"));
			deptNode.put("PARENTID", deptMap.getString("PARENTDEPARTMENTID"));
			deptNode.put("name", deptMap.getString("DEPARTMENTNAME"));
			deptNode.put("ORDERINDEX", deptMap.getString("ORDERINDEX"));
			deptNode.put("TLEVEL", deptMap.getString("LAYER"));
			deptNode.put("nodeType", nodeType);
			deptNodes.add(deptNode);
		}

		final List<Map> deptTreeNodes = TreeUtil.buildTree("1", deptNodes, "0", "dept", "3", null);

		// 流程字段
		ArrayList<Map> frameList = new ArrayList<>();
		final ArrayList<Map> fieldMaps = new ArrayList<>();
		final List<RowMap> L1Maps = DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMETYPE,FRAMEORDERINDEX FROM BO_EU_PAL_FRAME WHERE FRAMELEVEL=1 AND FRAMETYPE IS NOT NULL ",
				new Object[] {});

		final String hasRoot = "Y";
		if (null != L1Maps && !L1Maps.isEmpty()) {
			for (final RowMap l1Map : L1Maps) {
				final String L1ID = l1Map.getString("FRAMEID");
				frameList = new ArrayList<>();
				frameList = GetNodesUtil.getChildFrame(L1ID, hasRoot, frameList);
				fieldMaps.addAll(frameList);
			}
		}
		final ArrayList<Map> fieldNodes = new ArrayList<>();
		for (final Map fieldMap : fieldMaps) {
			final HashMap<String, Object> fieldNode = new HashMap<>();
			fieldNode.put("ID", String.valueOf(fieldMap.get("FRAMEID")));
			fieldNode.put("PARENTID", String.valueOf(fieldMap.get("FRAMEPARENTID")));
			fieldNode.put("name", String.valueOf(fieldMap.get("FRAMENAME")));
			fieldNode.put("ORDERINDEX", Integer.valueOf(String.valueOf(fieldMap.get("FRAMEORDERINDEX"))));
			fieldNode.put("TLEVEL", Integer.valueOf(String.valueOf(fieldMap.get("FRAMELEVEL"))));
			fieldNodes.add(fieldNode);
		}

		final List<Map> fieldTreeNodes = TreeUtil.buildTree("1", fieldNodes, "process", null, null, null);

		ro.put("deptTreeNodes", deptTreeNodes);

		ro.put("fieldTreeNodes", fieldTreeNodes);

		// 文件类型
		HashMap<String, Object> fileType = new HashMap<>();
		// The option keys must stay the values that citationAnalysis compares fileType against.
		final ArrayList<Map> fileTypes = new ArrayList<>();

		fileType = new HashMap<>();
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
	 * 文件被引用分析
	 *
	 * @param uc
	 * @param params
	 * @return
	 */
	public String citationAnalysis(final UserContext uc, final RequestParams params) {
		// Measures how often the files in the filtered range are cited in the RELEVANTFILE or
		// SUPPORTFILE text of any FILESTATE '1' row of BO_EU_PAL_FILE1. When no filter is given,
		// it reads precomputed totals instead.
		final ResponseObject ro = ResponseObject.newOkResponse();
		final String unit = params.get("unit");// 发布部门ID
		final String field = params.get("field");// 字段ID
		final String fileType = params.get("fileType");// 文件类型
		// This pattern must match the DateTimeFormatter used further down, because each
		// modification time is formatted with it and parsed back.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ArrayList<String> deptIDList = new ArrayList<>();
		ArrayList<Map> fieldList = new ArrayList<>();

		// 参与统计的所有文件数据
		final List<RowMap> fileRowMaps = DBSql.getMaps("SELECT FILEID,PLPARENTID,PLMETHODID,POLICYTYPE,PLPARENTID,PUBDEPT,MODIFYDATETIME,RELEVANTFILE,SUPPORTFILE FROM BO_EU_PAL_FILE1 WHERE FILESTATE='1'",
				new Object[] {});
		// The filters build new lists and only reassign fileRowMaps1, so fileRowMaps keeps every
		// queried row. Those rows serve as the citing files and as the denominator for quoteRate.
		List<RowMap> fileRowMaps1 = fileRowMaps;

		ArrayList<RowMap> fileHandleMaps = new ArrayList<>();

		if ((null != fileType) && (!fileType.equals(""))) {
			fileHandleMaps = new ArrayList<>();
			// "totalFile" and "all" keep every row. An unrecognised fileType leaves an empty range
			// and leads to the zero response.
			if (fileType.equals("totalFile") || fileType.equals("all")) {
				for (final RowMap fileRowMap1 : fileRowMaps1) {
					fileHandleMaps.add(fileRowMap1);
				}
			}
			if (fileType.equals("processFile")) {
				for (final RowMap fileRowMap1 : fileRowMaps1) {
					if (fileRowMap1.getString("PLMETHODID").equals("process.epc")
							|| fileRowMap1.getString("PLMETHODID").equals("process.flowchart")) {
						fileHandleMaps.add(fileRowMap1);
					}
				}
			}

			// Unlike fileStatistics, policy here means POLICYTYPE "regulation", null or empty. Any
			// other value except "I/O_L4" belongs to no file type.
			if (fileType.equals("policyFile")) {
				for (final RowMap fileRowMap1 : fileRowMaps1) {
					if (fileRowMap1.getString("PLMETHODID").equals("control.policy") && (fileRowMap1
							.getString("POLICYTYPE").equals("regulation") || (null == fileRowMap1.getString("POLICYTYPE"))
							|| fileRowMap1.getString("POLICYTYPE").equals(""))) {// 制度
						fileHandleMaps.add(fileRowMap1);
					}
				}
			}

			if (fileType.equals("guideFile")) {
				for (final RowMap fileRowMap1 : fileRowMaps1) {
					if (fileRowMap1.getString("PLMETHODID").equals("control.policy")
							&& fileRowMap1.getString("POLICYTYPE").equals("I/O_L4")) {
						fileHandleMaps.add(fileRowMap1);
					}
				}
			}
			if (fileType.equals("formFile")) {
				for (final RowMap fileRowMap1 : fileRowMaps1) {
					if (fileRowMap1.getString("PLMETHODID").equals("data.form")) {
						fileHandleMaps.add(fileRowMap1);
					}
				}
			}
			fileRowMaps1 = fileHandleMaps;
		}
		if ((null != unit) && (!unit.equals(""))) {
			if ("all".equals(unit)) {
				// With unit "all", the rows are copied into a new fileHandleMaps list.
				fileHandleMaps = new ArrayList<>();
				for (final RowMap fileRowMap1 : fileRowMaps1) {
					fileHandleMaps.add(fileRowMap1);
				}
			} else {
				fileHandleMaps = new ArrayList<>();
				deptIDList = new ArrayList<>();

				deptIDList = GetNodesUtil.getChildDept(unit, deptIDList);

				for (final String deptID : deptIDList) {
					for (final RowMap fileRowMap1 : fileRowMaps1) {
						// PUBDEPT is matched by substring; a row whose PUBDEPT holds several
						// matching department IDs is added only once.
						if (fileRowMap1.getString("PUBDEPT").contains(deptID) && !fileHandleMaps.contains(fileRowMap1)) {
							fileHandleMaps.add(fileRowMap1);
						}
					}
				}
			}
			fileRowMaps1 = fileHandleMaps;
		}

		if ((null != field) && (!field.equals("")) && !"all".equals(field)) {
			// Field "all" leaves the range unfiltered, as in the other methods.
			fileHandleMaps = new ArrayList<>();
			fieldList = new ArrayList<>();

			fieldList = GetNodesUtil.getChildFrame(field, "", fieldList);

			for (final Map fieldMap : fieldList) {
				final String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
				for (final RowMap fileRowMap1 : fileRowMaps1) {
					if (fileRowMap1.getString("PLPARENTID").equals(fieldID)) {
						fileHandleMaps.add(fileRowMap1);
					}
				}
			}

			fileRowMaps1 = fileHandleMaps;
		}

		// 创建NumberFormat一个对象
		final NumberFormat numberformat = NumberFormat.getInstance();
		// 设置精确到小数点后2位
		numberformat.setMaximumFractionDigits(2);

		// 被引用总次数
		Integer appearNum = 0;
		// 文件总数
		final Integer fileTotalNum = fileRowMaps.size();
		// 筛选后的文件数量
		final Integer fileRageNum = fileRowMaps1.size();

		// 上月被引用次数
		Integer lastNum = 0;
		// 当月被引用次数
		Integer nowNum = 0;
		LinkedHashMap<String, Object> quoteDetail = new LinkedHashMap<>();

		// 文件被引用比例
		String quoteRate = "0";
		// 文件被平均引用次数
		String quoteAvg = "0";
		// 次比上月增长
		Integer quoteAdded = 0;
		String quoteAddedString = "0";

		// 1.查询条件下所有文件被引用总次数 appearNum
		// 文件被其他文件的引用次数，支撑文件、相关文件
		// 2.查询条件下所有文件被本月 被引用次数 nowNum
		// 3.查询条件下所有文件被上月 被引用次数 lastNum

		// 1.获取当前时间和上个月
		final LocalDate nowDate = LocalDate.now();
		final YearMonth nowMonth = YearMonth.from(nowDate);
		// Year and month are compared together below: nowNum counts files modified up to this
		// month, lastNum those modified before it.

		// 判断是筛选后的数据 还是全部参与统计的数据
		if (((null != fileType) && (!fileType.equals("")))
				|| ((null != unit) && (!unit.equals("")) || ((null != field) && (!field.equals(""))))) {
			// 1.判断是否有数据
			if ((null != fileRowMaps1) && (!fileRowMaps1.isEmpty())) {
				// Any non-empty filter, even "all", takes this computed path; only a request with
				// all three empty reads the precomputed table. Each range file is checked against
				// every queried row. A citation counts once per column whose text contains the
				// FILEID as a substring, so one row naming the file in both columns adds 2. A row
				// naming its own FILEID counts too.
				for (final RowMap fileRowMap1 : fileRowMaps1) {
					final String FILEID = fileRowMap1.getString("FILEID");
					for (final RowMap fileRowMap : fileRowMaps) {
						final String RELEVANTFILE = fileRowMap.getString("RELEVANTFILE");
						final String SUPPORTFILE = fileRowMap.getString("SUPPORTFILE");
						if ((null != RELEVANTFILE) && (!RELEVANTFILE.equals("")) && RELEVANTFILE.contains(FILEID)) {
							appearNum++;
						}
						if ((null != SUPPORTFILE) && (!SUPPORTFILE.equals("")) && SUPPORTFILE.contains(FILEID)) {
							appearNum++;
						}

						// The month tested is that of the citing row's MODIFYDATETIME, not that of
						// the cited file.
						final Timestamp MODIFYDATETIME = fileRowMap.getTimestamp("MODIFYDATETIME");
						final String modifyTimeString = sdf.format(MODIFYDATETIME);
						final LocalDateTime modifyDatetime = LocalDateTime.parse(modifyTimeString,
								DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

						// 查询这两个字段中有没有FILEID， 有的话就统计1次 在判断 更新时间 是上个月还是当月
						// 当月被引用次数 nowNum
						if (!YearMonth.from(modifyDatetime).isAfter(nowMonth)) {
							// nowNum takes rows modified up to this month, and lastNum only those
							// before it. quoteAdded = nowNum - lastNum is therefore the citations
							// from rows modified in the current month. Example: nowNum 7 and
							// lastNum 5 give 2. Rows dated in a later month count in neither.
							if ((null != RELEVANTFILE) && (!RELEVANTFILE.equals(""))
									&& RELEVANTFILE.contains(FILEID)) {
								nowNum++;
							}
							if ((null != SUPPORTFILE) && (!SUPPORTFILE.equals("")) && SUPPORTFILE.contains(FILEID)) {
								nowNum++;
							}
						}

						// 上个月被引用次数 lastNum
						if (YearMonth.from(modifyDatetime).isBefore(nowMonth)) {
							if ((null != RELEVANTFILE) && (!RELEVANTFILE.equals(""))
									&& RELEVANTFILE.contains(FILEID)) {
								lastNum++;
							}
							if ((null != SUPPORTFILE) && (!SUPPORTFILE.equals("")) && SUPPORTFILE.contains(FILEID)) {
								lastNum++;
							}

						}
					}
				}

				// 文件被引用比例 被引用总次数 /(除以)所有文件数量
				quoteRate = numberformat.format((float) appearNum / (float) fileTotalNum * 100);

				// 文件被平均引用次数 被引用总次数 除以 筛选出的文件数量
				quoteAvg = numberformat.format((float) appearNum / (float) fileRageNum);

				// On this path quoteAdded is put as an unscaled Integer, unlike the string built
				// in the unfiltered branch.
				quoteAdded = nowNum - lastNum;

				quoteDetail = new LinkedHashMap<>();

				quoteDetail.put("quoteAvg", quoteAvg);
				quoteDetail.put("quoteAdded", quoteAdded);
				ro.put("quoteRate", quoteRate);
				ro.put("quoteDetail", quoteDetail);

				return ro.toString();
			} else {
				// An empty range gets the message and zero values. "quoteAvg" is the string "0"
				// and "quoteAdded" the integer 0.
				ro.ok("暂无文件");

				quoteDetail = new LinkedHashMap<>();
				quoteDetail.put("quoteAvg", "0");
				quoteDetail.put("quoteAdded", 0);
				ro.put("quoteRate", "0");
				ro.put("quoteDetail", quoteDetail);

				return ro.toString();
			}
		} else {
			// 查询条件是全部的， 使用计数表中的数据

			// 被引用总次数
			appearNum = DBSql.getInt("SELECT COUNTOFGROUP AS appearNum FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='appearNum' AND GROUPIDEXT1='total'", "appearNum");
			// 上月被引用次数
			lastNum = DBSql.getInt("SELECT COUNTOFGROUP AS lastNum FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='lastNum' AND GROUPIDEXT1='total'", "lastNum");
			// 当月被引用次数
			nowNum = DBSql.getInt("SELECT COUNTOFGROUP AS nowNum FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='nowNum' AND GROUPIDEXT1='total'", "nowNum");

			// 文件被引用比例//被引用总次数 /(除以)所有文件数量
			if (fileTotalNum != 0) {
				// The counts come from BO_EU_PAL_FILE_GROUPCOUNT rows keyed by GROUPIDMAIN with
				// GROUPIDEXT1 'total'. No filter ran on this path, so fileRageNum equals
				// fileTotalNum and quoteAvg is the same ratio as quoteRate without the ×100. The
				// zero checks cover an empty file table.
				quoteRate = numberformat.format((float) appearNum / (float) fileTotalNum * 100);
			} else {
				quoteRate = "0";
			}

			// 文件被平均引用次数 被引用总次数 除以 筛选出的文件数量
			if (fileRageNum != 0) {
				quoteAvg = numberformat.format((float) appearNum / (float) fileRageNum);
			} else {
				quoteAvg = "0";
			}

			quoteAdded = nowNum - lastNum;

			// The branches are checked from the largest bound down. Example: 250 becomes "25".
			// Values below 100, including negatives, are reported unscaled.
			if (quoteAdded >= 10000) {
				// Example: 20000 becomes "20". Because each band uses its own divisor, 9999 gives
				// "9.999" with at most two fraction digits, i.e. "10", while 999 gives "99.9".
				quoteAddedString = numberformat.format((float) quoteAdded / (float) 1000);
			} else if (quoteAdded >= 1000) {
				// Example: 5000 becomes "50" and 1000 becomes "10".
				quoteAddedString = numberformat.format((float) quoteAdded / (float) 100);
			} else if (quoteAdded >= 100) {
				quoteAddedString = numberformat.format((float) quoteAdded / (float) 10);
			} else {
				quoteAddedString = String.valueOf(quoteAdded);
			}

			quoteDetail = new LinkedHashMap<>();

			quoteDetail.put("quoteAvg", quoteAvg);
			// In this branch "quoteAdded" is always a string, while the filtered branch puts an
			// Integer.
			quoteDetail.put("quoteAdded", quoteAddedString);
			ro.put("quoteRate", quoteRate);
			ro.put("quoteDetail", quoteDetail);

			return ro.toString();
		}

	}

}

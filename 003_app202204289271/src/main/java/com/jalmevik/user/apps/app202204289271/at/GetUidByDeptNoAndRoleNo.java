/*
 * Resolves the user IDs that hold a given role in departments chosen relative to one department.
 * execute reads the department (number or ID), the role number and a rule type. It turns the role
 * number into a role ID and the department into a department ID, then branches on the rule type.
 * Types 4 and 5 walk the cached department tree through getSubDepartMentList and query users in
 * findAllPerson or findOnePerson. The other types build a quoted ID list and share one query at
 * the end of execute, limited to open users (CLOSED=0) who hold the role through their main
 * department or an extra post.
 */
package com.jalmevik.user.apps.app202204289271.at;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSExpressionException;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 通过部门编号和角色编号获取相关人员的ID
 *
 */
public class GetUidByDeptNoAndRoleNo extends AbstExpression {

	public GetUidByDeptNoAndRoleNo(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) throws AWSExpressionException {
		// The same formatter is passed to showEndDateTime, so the start and end log lines share
		// one pattern.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String formatDate = sdf.format(new Date());
		System.out.println("GetUidByDeptNoAndRoleNo开始时间:" + formatDate);

		// Positions 1 to 3 carry the department, the role number and the rule type, and each value
		// is trimmed before use.
		String departMentNo = getParameter(expression, 1).trim();
		String roleNo = getParameter(expression, 2).trim();
		String ruleType = getParameter(expression, 3).trim();

		System.out.println("GetUidByDeptNoAndRoleNo中的departmentNo:" + departMentNo);
		System.out.println("GetUidByDeptNoAndRoleNo中的roleNo:" + roleNo);
		System.out.println("GetUidByDeptNoAndRoleNo中的ruleType:" + ruleType);

		List<String> uidList = new ArrayList<String>();

		// 部门范围
		List<String> idList = new ArrayList<String>();
		// 角色ID
		String roleSql = "SELECT ID FROM ORGROLE WHERE ROLENO=?";
		System.out.println("roleSql:" + roleSql);
		// roleId is looked up once here and bound into every user query in all branches below.
		String roleId = DBSql.getString(roleSql, new String[] { roleNo });// roleNo代表角色编号，不是角色ID
		System.out.println("roleId:" + roleId);

		// 传入值既可以是部门编号也可以是部门ID，匹配不到时departId为null
		Map<String, Object> paraMap = new HashMap<>();
		paraMap.put("departMentNo", departMentNo);
		paraMap.put("ID", departMentNo);
		String departId = null;
		// Only the first matching row is used, so if the value matches one department's number and
		// another's ID, whichever row the database returns first wins.
		List<RowMap> rowMapList = DBSql.getMaps("SELECT ID FROM ORGDEPARTMENT WHERE DEPARTMENTNO=:departMentNo OR ID=:ID ", paraMap);
		if(!rowMapList.isEmpty()) {
			departId = rowMapList.get(0).getString("ID");
		}

		System.out.println("departId:" + departId);

		// ruleType为5-包含本级及所有下级部门，返回一个人
		if (ruleType.equals("5")) {
			// Returns early with a list of one user ID, or an empty list, which joins to an empty
			// string rather than null.
			idList = findOnePerson(departId, roleId);
			showEndDateTime(sdf);
			return StringUtils.join(idList, " ");
		}
		// ruleType为6-本级及上一级部门，返回一个人
		else if (ruleType.equals("6")) {
			// The own department goes first so the ORDER BY POSITION in the final query sorts its
			// users ahead of the parent's, and the single ID returned later prefers it. IDs are
			// stored in single quotes, which later steps strip.
			idList.add("'" + departId + "'");

			String parentDeptId = null;

			Map<String, Object> paraMap2 = new HashMap<>();
			paraMap2.put("departId", departId);

			List<RowMap> rowMapList2 = DBSql
					.getMaps("SELECT PARENTDEPARTMENTID FROM ORGDEPARTMENT WHERE ID=:departId ", paraMap2);
			if(!rowMapList2.isEmpty()) {
				parentDeptId = rowMapList2.get(0).getString("PARENTDEPARTMENTID");
			}
			// A parent ID of "0" marks a top-level department, so only the own department is
			// searched.
			if (StringUtils.isNotBlank(departId) && !parentDeptId.equals("0")) {
				idList.add("'" + parentDeptId + "'");
			}
		}
		// ruleType为7-仅上一级部门，返回一个人
		else if (ruleType.equals("7")) {
			String parentDeptId = null;
			Map<String, Object> paraMap2 = new HashMap<>();
			paraMap2.put("departId", departId);

			List<RowMap> rowMapList2 = DBSql
					.getMaps("SELECT PARENTDEPARTMENTID FROM ORGDEPARTMENT WHERE ID=:departId ", paraMap2);
			if(!rowMapList2.isEmpty()) {
				parentDeptId = rowMapList2.get(0).getString("PARENTDEPARTMENTID");
			}
			// Only the parent is searched; when the parent is "0" the list stays empty and execute
			// returns null.
			if (StringUtils.isNotBlank(departId) && !parentDeptId.equals("0")) {
				idList.add("'" + parentDeptId + "'");
			}
		}
		// ruleType为4-包含本级及所有下级部门
		else if (ruleType.equals("4")) {
			// Returns early like type 5, but with every matching user space-separated; no match
			// gives an empty string.
			idList = findAllPerson(departId, roleId);
			showEndDateTime(sdf);
			return StringUtils.join(idList, " ");
		} else {
			// Reached only for rule types other than 4, 5, 6 and 7, so no sub-departments are
			// added. The list holds just the department itself when the cache knows it, else
			// nothing.
			idList = findAllDepartIdByDepartNo(departId, ruleType);// 获取当前直接部门的depatId
		}
		System.out.println("idList的size:" + idList.size());
		// Reached by types 6, 7 and all others; an empty department list means no query and a null
		// result.
		if (idList.isEmpty()) {
			showEndDateTime(sdf);
			return null;
		}
		try {
			// FIND_IN_SET(DEPARTMENTID, list) > 0 is an exact match against the comma-joined ID
			// string. Users come from both the primary department in ORGUSER
			// and the extra posts in ORGUSERMAP. UNION removes duplicate user/department pairs.
			String sql="SELECT * FROM (SELECT USERID,DEPARTMENTID FROM ORGUSER WHERE CLOSED=0 AND FIND_IN_SET(DEPARTMENTID, :DEPARTMENTID1) >0   AND ROLEID=:ROLEID1 UNION"
					+ " SELECT ORGUSERMAP.USERID,ORGUSERMAP.DEPARTMENTID FROM ORGUSERMAP INNER JOIN ORGUSER ON ORGUSERMAP.USERID=ORGUSER.USERID WHERE ORGUSER.CLOSED=0"
					+ " AND FIND_IN_SET(ORGUSERMAP.DEPARTMENTID, :DEPARTMENTID2) >0   AND ORGUSERMAP.ROLEID=:ROLEID2  AND ORGUSER.CLOSED=0 ) tt ORDER BY POSITION(DEPARTMENTID in :DEPARTMENTID3)";

			System.out.println("-----sql0----->"+sql);
			Map<String, Object> paraMap2 = new HashMap<>();
			
			// Quotes are stripped here, so "'D1','D2'" becomes "D1,D2" for FIND_IN_SET.
			paraMap2.put("DEPARTMENTID1", StringUtils.join(idList, ",").replaceAll("'",""));
			paraMap2.put("ROLEID1", roleId);
			paraMap2.put("ROLEID2", roleId);
			paraMap2.put("DEPARTMENTID2", StringUtils.join(idList, ",").replaceAll("'",""));
			
			// 去掉首尾引号，结果按部门在列表中的顺序排序
			String DEPARTMENTID3 =StringUtils.join(idList, ",");
			// For idList ['D1','D2'] the join is 'D1','D2' and dropping the outer quotes leaves
			// D1','D2. POSITION finds D1 at 1 and D2 at 6, so rows from D1 sort before rows from
			// D2, matching the list order.
			DEPARTMENTID3=DEPARTMENTID3.substring(1, DEPARTMENTID3.length() -1);
			paraMap2.put("DEPARTMENTID3", DEPARTMENTID3);
			
			System.out.println("sql:"+sql);
			System.out.println(JSONObject.toJSONString(paraMap2));
			List<RowMap> list = DBSql.getMaps(sql, paraMap2);// 通过deptId和roleId去查询当前部门是否包含角色编号为roleNo的用户，如果有则把用户ID加入到集合中
			System.out.println("List<Map<String, Object>> list的size:" + list.size());
			for (Map<String, Object> map : list) {
				uidList.add(String.valueOf(map.get("USERID")));
			}
			System.out.println("uidList的size:" + uidList.size());
			if (uidList.isEmpty()) {
				System.out.println("uidList的null:" + null);
				showEndDateTime(sdf);
				return null;
			}
			System.out.println("uidList:" + StringUtils.join(uidList, " "));
			showEndDateTime(sdf);
			// Types 6 and 7 return only the first row, which by the ordering above belongs to the
			// earliest listed department. Other types return all IDs space-separated.
			if (ruleType.equals("6") || ruleType.equals("7")) {
				return uidList.get(0);
			} else {
				return StringUtils.join(uidList, " ");
			}
		} catch (AWSDataAccessException e) {
			// Only data-access failures inside this block are caught; they are logged and turned
			// into null.
			System.out.println("GetUidByDeptNoAndRoleNo报错拉:" + e.getMessage());
			return null;
		}
	}

	/**
	 * Logs the finish time; it is called on every return path except the caught exception.
	 */
	private void showEndDateTime(SimpleDateFormat sdf) {
		String format = sdf.format(new Date());
		System.out.println("GetUidByDeptNoAndRoleNo结束时间:" + format);
	}

	/**
	 * 包含本级及所有下级部门，查找具有目标角色的人员，多个则返回其中一个人员ID
	 * 
	 * @param departId
	 *            当前的部门ID
	 * @param roleId
	 *            角色ID
	 * @return 找到的一个人员ID，找不到时为空列表
	 */
	private List<String> findOnePerson(String departId, String roleId) {
		// 先查找本部门，返回值包括当前部门和子部门
		DepartmentModel departModel = DepartmentCache.getModel(departId);// departId代表部门ID;
		// The department must be in DepartmentCache; otherwise an empty list is returned without
		// querying.
		if (null != departModel) {
			List<DepartmentModel> departList = getSubDepartMentList(departId);
			for (DepartmentModel model : departList) {
			}

			List<String> list = new ArrayList<String>();
			for (DepartmentModel departmentModel : departList) {
				// IDs are wrapped in single quotes because they are spliced straight into the IN
				// (...) lists of the SQL text below.
				list.add("'" + departmentModel.getId() + "'");
			}
			if(list.isEmpty()) {
				System.out.println("findOnePerson:查找子部门个数为0");
				return new ArrayList<String>();
			}
			
			List<String> finalList = new ArrayList<String>();
			
			// The UNION covers extra posts in ORGUSERMAP and main departments in ORGUSER, both
			// limited to open users with the role. Only the role IDs are bound as parameters.
			String sql = " SELECT ORGUSERMAP.USERID FROM ORGUSERMAP INNER JOIN ORGUSER ON ORGUSERMAP.USERID=ORGUSER.USERID "
					+ " WHERE  ORGUSERMAP.DEPARTMENTID IN ("
					+ StringUtils.join(list, ",") + ") AND ORGUSERMAP.ROLEID=:ROLEID1 AND   ORGUSER.CLOSED=0  "
					+ " UNION SELECT USERID FROM ORGUSER WHERE  ORGUSER.DEPARTMENTID IN ("+ StringUtils.join(list, ",") +") AND ORGUSER.ROLEID=:ROLEID2 AND ORGUSER.CLOSED=0";
					
			System.out.println("---sql1----->"+sql);
			Map<String, Object> paraMap = new HashMap<>();
			String DEPARTMENTID = StringUtils.join(list, ",");
			DEPARTMENTID=DEPARTMENTID.substring(1, DEPARTMENTID.length() -1);
			paraMap.put("DEPARTMENTID1", DEPARTMENTID);
			paraMap.put("ROLEID1", roleId);
			paraMap.put("DEPARTMENTID2", DEPARTMENTID);
			paraMap.put("ROLEID2", roleId);
			System.out.println("findOnePerson:"+sql);
			List<RowMap> uList = DBSql.getMaps(sql, paraMap);
			System.out.println("uList:" + uList.size());
			// Only the first row is kept; with no ORDER BY, the database decides which user that
			// is.
			if (!uList.isEmpty()) {
				Map<String, Object> map = uList.get(0);
				finalList.add(String.valueOf(map.get("USERID")));// 获取用户ID
				return finalList;
			}
		}
		return new ArrayList<String>();
	}
	
	/**
	 * Runs the same lookup as findOnePerson over the department and all its descendants, but
	 * returns every matching user ID. An unknown department or no match gives an empty list.
	 */
	private List<String> findAllPerson(String departId, String roleId) {
		// 先查找本部门，返回值包括当前部门和子部门
		DepartmentModel departModel = DepartmentCache.getModel(departId);// departId代表部门ID;
		if (null != departModel) {
			List<DepartmentModel> departList = getSubDepartMentList(departId);
			for (DepartmentModel model : departList) {
			}

			List<String> list = new ArrayList<String>();
			for (DepartmentModel departmentModel : departList) {
				list.add("'" + departmentModel.getId() + "'");
			}

			if(list.isEmpty()) {
				System.out.println("findOnePerson:查找子部门个数为0");
				return new ArrayList<String>();
			}
			
			List<String> finalList = new ArrayList<String>();
			
			String sql = " SELECT ORGUSERMAP.USERID FROM ORGUSERMAP INNER JOIN ORGUSER ON ORGUSERMAP.USERID=ORGUSER.USERID "
					+ " WHERE  ORGUSERMAP.DEPARTMENTID IN (" + StringUtils.join(list, ",") + ") AND ORGUSERMAP.ROLEID=:ROLEID1 AND   ORGUSER.CLOSED=0  "
					+ " UNION SELECT USERID FROM ORGUSER WHERE  ORGUSER.DEPARTMENTID IN ("+ StringUtils.join(list, ",") +")  AND ORGUSER.ROLEID=:ROLEID2 AND ORGUSER.CLOSED=0";
					
			System.out.println("---sql2----->"+sql);
			Map<String, Object> paraMap = new HashMap<>();
			String DEPARTMENTID = StringUtils.join(list, ",");
			DEPARTMENTID=DEPARTMENTID.substring(1, DEPARTMENTID.length() -1);
			paraMap.put("DEPARTMENTID1", DEPARTMENTID);
			paraMap.put("ROLEID1", roleId);
			paraMap.put("DEPARTMENTID2", DEPARTMENTID);
			paraMap.put("ROLEID2", roleId);
			System.out.println("findOnePerson:"+sql);
			List<RowMap> uList = DBSql.getMaps(sql, paraMap);
			System.out.println("uList:" + uList.size());
			if (!uList.isEmpty()) {
				// The UNION has already merged user IDs found in both ORGUSERMAP and ORGUSER, so
				// each appears once.
				for (Map<String, Object> map : uList) {
					finalList.add(String.valueOf(map.get("USERID")));// 获取用户ID
				}
				return finalList;
			}
		}
		return new ArrayList<String>();
	}

	/**
	 * 递归获取部门列表，包括本级和下级
	 * 
	 * @param departId
	 *            部门ID
	 */
	private List<DepartmentModel> getSubDepartMentList(String departId) {
		List<DepartmentModel> list = new ArrayList<DepartmentModel>();
		DepartmentModel model = DepartmentCache.getModel(departId);
		if (null != model) {
			list.add(model);
		}
		// getSubDepartments returns direct children only, so the recursion below reaches the
		// deeper levels.
		List<DepartmentModel> departList = DepartmentCache.getSubDepartments(departId);// 获取部门列表，但不包括包含本级
		list.addAll(departList);
		// 通过查到的子部门，继续向下查询有多少层子部门
		for (DepartmentModel departmentModel : departList) {
			// Each direct child is added above and again as the head of its own recursive result,
			// so a department can appear more than once. The IN lists built from this match the
			// same either way.
			list.addAll(getSubDepartMentList(departmentModel.getId()));
		}
		return list;
	}

	/**
	 * Returns the quoted IDs of the department and, for rule type 4, its direct children. The
	 * department itself comes last and is added only if the cache knows it.
	 */
	private List<String> findAllDepartIdByDepartNo(String departId, String ruleType) {
		List<DepartmentModel> subDepartments = new ArrayList<DepartmentModel>();
		if (ruleType.equals("4")) {
			subDepartments.addAll(DepartmentCache.getSubDepartments(departId));
		}
		DepartmentModel model = DepartmentCache.getModel(departId);
		if (null != model) {
			subDepartments.add(model);
		}

		List<String> list = new ArrayList<String>();
		for (DepartmentModel departmentModel : subDepartments) {
			list.add("'" + departmentModel.getId() + "'");
		}
		return list;
	}

}

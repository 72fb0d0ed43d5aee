/*
 * Maps department codes or ids to the user ids of the vice leaders in bo_eu_scm_viceleader and
 * returns them as one space-separated string. The second parameter picks the rule. With 5, the
 * comma list is matched directly against DEPTCODE or DEPTID. With 6, each entry is first resolved
 * through ORGDEPARTMENT to its own id and its parent's id, and only DEPTID is matched. Any other
 * rule value, or no match, gives null.
 */
package com.jalmevik.user.apps.app202204289271.at;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSExpressionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 根据部门编码ORIid获取分管领导
 * 立项时，查询有哪些分管领导	deptid
 */

public class GetViceLeaderByDept extends AbstExpression {

    public GetViceLeaderByDept(ExpressionContext atContext, String expressionValue) {
        super(atContext, expressionValue);
    }

    @Override
    public String execute(String expression) throws AWSExpressionException {
        String deptNoORIds = getParameter(expression, 1).trim();//部门的编号或者ORIID
        String ruleType = getParameter(expression, 2).trim();//类型5或6

        // The rule must equal 5 or 6 exactly after trimming; any other value drops to the final
        // null.
        if (ruleType.equals("5")) {

            String viceleader = null;
            Map<String, Object> paraMap = new HashMap<String, Object>();
            // The list is bound under two names, one for each placeholder, so a leader row matches
            // either by DEPTCODE or by DEPTID.
            paraMap.put("deptNoORIds1", deptNoORIds);
            paraMap.put("deptNoORIds2", deptNoORIds);
            List<RowMap> rowMapList = DBSql.getMaps(
                    "SELECT GROUP_CONCAT(USERID) AS USERIDS FROM bo_eu_scm_viceleader WHERE FIND_IN_SET(DEPTCODE,:deptNoORIds1)>0 OR FIND_IN_SET(DEPTID,:deptNoORIds2)>0", paraMap);
            if (!rowMapList.isEmpty()) {
                viceleader = rowMapList.get(0).getString("USERIDS");
            }
            if (StringUtils.isNotBlank(viceleader)) {
                // GROUP_CONCAT yields one comma-joined row; replacing the commas with spaces turns
                // u1,u2 into u1 u2.
                return viceleader.replaceAll(",", " ");
            } else {
                return null;
            }

        } else if (ruleType.equals("6")) {

            List<String> departIdList = new ArrayList<String>();

            // Each comma-separated entry may be a DEPARTMENTNO or an ID, so the lookup tries both
            // columns and keeps the first row's ID.
            String[] deptNoORIdsArray = deptNoORIds.split(",");
            for (String departMentNo : deptNoORIdsArray) {

                String departId = null;
                Map<String, Object> paraMap = new HashMap<String, Object>();
                paraMap.put("departMentNo1", departMentNo);
                paraMap.put("departMentNo2", departMentNo);
                List<RowMap> rowMapList = DBSql.getMaps("SELECT ID FROM ORGDEPARTMENT WHERE DEPARTMENTNO=:departMentNo1  OR ID=:departMentNo2 ", paraMap);
                if (!rowMapList.isEmpty()) {
                    departId = rowMapList.get(0).getString("ID");
                }

                // Unresolved entries are skipped. A resolved entry adds its own id and, when
                // present, its parent's, so input D1 with parent P gives [D1, P].
                if (StringUtils.isNotBlank(departId)) {
                    departIdList.add(departId);

                    String parentDeptId = null;
                    Map<String, Object> paraMap2 = new HashMap<String, Object>();
                    paraMap2.put("departId", departId);
                    List<RowMap> rowMapList2 = DBSql.getMaps("SELECT PARENTDEPARTMENTID FROM ORGDEPARTMENT WHERE ID=:departId ", paraMap2);
                    if (!rowMapList2.isEmpty()) {
                        parentDeptId = rowMapList2.get(0).getString("PARENTDEPARTMENTID");
                    }

                    if (StringUtils.isNotBlank(parentDeptId)) {
                        departIdList.add(parentDeptId);
                    }
                }
            }

            if (departIdList.size() > 0) {

                // Repeated ids, such as a parent shared by two entries, are kept in the list;
                // FIND_IN_SET still returns each leader row only once.
                String deptIdString = StringUtils.join(departIdList, ",");

                String viceleader = null;
                Map<String, Object> paraMap2 = new HashMap<String, Object>();
                paraMap2.put("departIds", deptIdString);
                // This query uses STRING_AGG (defined in the schema SQL) while type "5" uses GROUP_CONCAT;
                // both give one comma list.
                List<RowMap> rowMapList2 = DBSql.getMaps("SELECT STRING_AGG(USERID, ',')as USERIDS FROM bo_eu_scm_viceleader WHERE FIND_IN_SET(DEPTID,:departIds)>0", paraMap2);
                if (!rowMapList2.isEmpty()) {
                    viceleader = rowMapList2.get(0).getString("USERIDS");
                }
                if (StringUtils.isNotBlank(viceleader)) {
                    return viceleader.replaceAll(",", " ");
                } else {
                    return null;
                }
            }
        }

        return null;
    }

}

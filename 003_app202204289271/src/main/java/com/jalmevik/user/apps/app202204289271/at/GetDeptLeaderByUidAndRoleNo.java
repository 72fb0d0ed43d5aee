/*
 * Finds a leader user ID for a user by first locating the user's department and then asking the
 * @getUidByDeptNoAndRoleNo script for a holder of the given role in that department. The
 * department comes first from BO_EU_SCM_USERDEPTNOW and, if that yields no leader, from orguser.
 * The first non-blank script result is returned, else null.
 */
package com.jalmevik.user.apps.app202204289271.at;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSExpressionException;
import com.evvalio.sdk.local.SDK;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 按照用户ID从自定义表查他的部门负责人，根据传入的角色
 *
 */
public class GetDeptLeaderByUidAndRoleNo extends AbstExpression {
    public GetDeptLeaderByUidAndRoleNo(ExpressionContext atContext, String expressionValue) {
        super(atContext, expressionValue);
    }

    @Override
    public String execute(String expression) throws AWSExpressionException {
        String userId = getParameter(expression, 1).trim();
        String roleNo = getParameter(expression, 2).trim();
        String ruleType = getParameter(expression, 3).trim();
        Map<String, Object> map = new HashMap<>();
        map.put("userId",userId);
        List<RowMap> rowMapList = DBSql.getMaps("select DEPARTMENTID from BO_EU_SCM_USERDEPTNOW where userid=:userId ",map);
        String deptId = null;
        // Only the first row is used if the user has several department rows.
        if (!rowMapList.isEmpty()){
            deptId = rowMapList.get(0).getString("DEPARTMENTID");
        }
        String deptLeaderId = null;
        if (StringUtils.isNotBlank(deptId)){
            // A space-separated role list is tried in order and the first role that yields a user
            // wins; for "R1 R2", R2 is asked only if R1 gives a blank result.
            if (roleNo.contains(" ")){
                for (String roleNoItem : roleNo.split(" ")) {
                    // The call is built as script text: deptId D1, role R1 and rule type 2 give
                    // @getUidByDeptNoAndRoleNo(D1,R1,2).
                    deptLeaderId = SDK.getRuleAPI().executeAtScript("@getUidByDeptNoAndRoleNo(" + deptId + "," + roleNoItem + "," + ruleType + ")");
                    if (StringUtils.isNotBlank(deptLeaderId)){
                        return deptLeaderId;
                    }
                }
            }else {
                deptLeaderId = SDK.getRuleAPI().executeAtScript("@getUidByDeptNoAndRoleNo(" + deptId + "," + roleNo + "," + ruleType + ")");
                if (StringUtils.isNotBlank(deptLeaderId)){
                    return deptLeaderId;
                }
            }
        }

        // Reached when the custom table has no department for the user or no role there yields a
        // leader; the standard user table is tried next.
        Map<String, Object> map2 = new HashMap<>();
        map2.put("userId",userId);
        List<RowMap> rowMapList2 = DBSql.getMaps("select DEPARTMENTID from orguser where userid=:userId ",map2);

        // If orguser has no row, deptId keeps the value from the custom table, so the lookup below
        // repeats with that same department.
        if (!rowMapList2.isEmpty()){
            deptId = rowMapList2.get(0).getString("DEPARTMENTID");
        }

        if (StringUtils.isNotBlank(deptId)){
            if (roleNo.contains(" ")){
                for (String roleNoItem : roleNo.split(" ")) {
                    deptLeaderId = SDK.getRuleAPI().executeAtScript("@getUidByDeptNoAndRoleNo(" + deptId + "," + roleNoItem + "," + ruleType + ")");
                    if (StringUtils.isNotBlank(deptLeaderId)){
                        return deptLeaderId;
                    }
                }
            }else {
                deptLeaderId = SDK.getRuleAPI().executeAtScript("@getUidByDeptNoAndRoleNo(" + deptId + "," + roleNo + "," + ruleType + ")");
                if (StringUtils.isNotBlank(deptLeaderId)){
                    return deptLeaderId;
                }
            }
        }

        // Null means neither department source produced a leader for any of the roles.
        return null;
    }
}

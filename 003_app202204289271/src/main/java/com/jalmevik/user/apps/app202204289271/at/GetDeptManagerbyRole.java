/*
 * Finds the USERIDs of open users (closed=0) who hold one of the space-separated role names in one
 * of the comma-separated department numbers. A user counts if the role comes through orgusermap or
 * is their primary role and department in ORGUSER. The IDs are joined with spaces. Null is
 * returned for blank input, no match, or a data-access error.
 */
package com.jalmevik.user.apps.app202204289271.at;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSExpressionException;
import com.alipay.remoting.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetDeptManagerbyRole extends AbstExpression {
    public GetDeptManagerbyRole(ExpressionContext atContext, String expressionValue) {
        super(atContext, expressionValue);
    }

    @Override
    public String execute(String expression) throws AWSExpressionException {
        String departMentNo = getParameter(expression, 1).trim();
        String roleName = getParameter(expression, 2).trim();

        // After this guard both parameters are non-blank, so the two isNotBlank checks below
        // always pass.
        if(StringUtils.isBlank(departMentNo)||StringUtils.isBlank(roleName)){
            return null;
        }
        System.out.println("GetDeptManagerbyRole的参数departMentNo:"+departMentNo);
        System.out.println("GetDeptManagerbyRole的参数roleName:"+roleName);
        List<String> deptList = new ArrayList<>();
        List<String> roleList = new ArrayList<>();
        List<String>  returnList = new ArrayList<>();

        if(StringUtils.isNotBlank(departMentNo)){
            String[] deptNo = departMentNo.split(",");
            for (String string : deptNo) {
                // The quotes added here are stripped again at the join, so department numbers
                // "01,02" are bound as "01,02"; an apostrophe inside a value is lost as well.
                deptList.add("'"+string+"'");
            }

        }

        if(StringUtils.isNotBlank(roleName)){
            // Role names are split on spaces, departments on commas; both are bound as
            // comma-joined strings to FIND_IN_SET.
            String[] roName = roleName.split(" ");
            for (String string : roName) {
                roleList.add("'"+string+"'");
            }

        }



        // No empty-list guard is applied: an input of "," binds an empty list, FIND_IN_SET finds
        // nothing in it, and the method returns null.
        try {

            // Departments are matched on d.departmentno, so callers pass department numbers, not
            // IDs. UNION drops duplicate USERIDs found by both role paths.
            String sql = "SELECT m.USERID FROM orgusermap m INNER JOIN orgdepartment d ON m.DEPARTMENTID=d.ID INNER JOIN orgrole r ON m.ROLEID=r.ID INNER JOIN ORGUSER u ON m.USERID=u.USERID WHERE u.closed=0 AND FIND_IN_SET(d.departmentno,:departmentno1)>0 AND FIND_IN_SET(r.ROLENAME,:ROLENAME1)>0  "
                    + " UNION  SELECT USERID FROM ORGUSER u INNER JOIN orgrole o ON u.roleid=o.id  INNER JOIN orgdepartment d ON u.departmentid=d.id  WHERE u.closed=0 "
                    + "AND FIND_IN_SET(o.rolename,:ROLENAME2)>0  "
                    + "AND FIND_IN_SET(d.departmentno,:departmentno2)>0 ";
            Map<String,Object> paraMap= new HashMap<>();
            paraMap.put("departmentno1", org.apache.commons.lang3.StringUtils.join(deptList, ",").replaceAll("'", ""));
            paraMap.put("departmentno2", org.apache.commons.lang3.StringUtils.join(deptList, ",").replaceAll("'", ""));
            paraMap.put("ROLENAME1", org.apache.commons.lang3.StringUtils.join(roleList, ",").replaceAll("'", ""));
            paraMap.put("ROLENAME2", org.apache.commons.lang3.StringUtils.join(roleList, ",").replaceAll("'", ""));
            System.out.println("GetDetpManagerbyRole中的sql:"+sql);
            List<RowMap> list=DBSql.getMaps(sql, paraMap);
            for (Map<String, Object> map : list) {

                // USERID is returned directly as a string, with no further lookup per row.
                returnList.add(String.valueOf(map.get("USERID")));
            }
            if (!returnList.isEmpty()) {
                System.out.println("GetDetpManagerbyRole中的返回结果:"+org.apache.commons.lang3.StringUtils.join(returnList, " "));
                // IDs are space-joined in query order, for example "u1 u2".
                return org.apache.commons.lang3.StringUtils.join(returnList, " ");
            }
            System.out.println("GetDetpManagerbyRole中的返回结果:"+null);
            return null;

        } catch (AWSDataAccessException e) {

            System.out.println("GetDeptManagerbyRole报错拉:"+e.getMessage());
            return null;

        }

    }

}

/*
 * Finds the USERNO values of open users (closed=0) who hold one of the given roles in one of the
 * given departments. Parameter 1 holds comma-separated department IDs and parameter 2 holds
 * space-separated role names. A user counts if the role comes through orgusermap or is their
 * primary role and department in ORGUSER. Each matched USERID is turned into its USERNO, and the
 * results are joined with spaces. Null is returned for blank input, no match, or a data-access
 * error.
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

public class GetDeptManagerNobyRole extends AbstExpression {
    public GetDeptManagerNobyRole(ExpressionContext atContext, String expressionValue) {
        super(atContext, expressionValue);
    }

    @Override
    public String execute(String expression) throws AWSExpressionException {
        String departMentId = getParameter(expression, 1).trim();
        String roleName = getParameter(expression, 2).trim();

        // After this guard both parameters are non-blank, so the isNotBlank checks further down
        // always pass.
        if(StringUtils.isBlank(departMentId)||StringUtils.isBlank(roleName)){
            return null;
        }
        System.out.println("GetDeptManagerNobyRole的参数departMentNo:"+departMentId);
        System.out.println("GetDeptManagerNobyRole的参数roleName:"+roleName);
        List<String> deptIdList = new ArrayList<>();
        List<String> roleList = new ArrayList<>();
        List<String>  returnList = new ArrayList<>();

        if(StringUtils.isNotBlank(departMentId)){
            String[] deptId = departMentId.split(",");
            for (String string : deptId) {
                // Each ID is wrapped in quotes here, and the quotes are stripped again when
                // joined, so "D1,D2" ends up bound as "D1,D2". The stripping also removes any
                // apostrophe that is part of an ID or role name.
                deptIdList.add("'"+string+"'");
            }
        }

        if(StringUtils.isNotBlank(roleName)){
            String[] roName = roleName.split(" ");
            for (String string : roName) {
                roleList.add("'"+string+"'");
            }
        }

        // The lists can still be empty: an input of "," is not blank but splits into zero
        // elements, and this returns null for it.
        if (deptIdList.isEmpty() || roleList.isEmpty()){
            return null;
        }
        try {
            // FIND_IN_SET returns the 1-based position of a value in a comma-separated list, so >0
            // means it is a member. Departments are matched on d.ID. UNION merges the two role
            // paths and drops duplicate USERIDs.
            String sql = "SELECT m.USERID FROM orgusermap m INNER JOIN orgdepartment d ON m.DEPARTMENTID=d.ID INNER JOIN orgrole r ON m.ROLEID=r.ID INNER JOIN ORGUSER u ON m.USERID=u.USERID WHERE u.closed=0 AND FIND_IN_SET(d.ID,:departmentno1)>0 AND FIND_IN_SET(r.ROLENAME,:ROLENAME1)>0 "
                    + "  UNION  SELECT USERID FROM ORGUSER u INNER JOIN orgrole o ON u.roleid=o.id  INNER JOIN orgdepartment d ON u.departmentid=d.id  WHERE u.closed=0 "
                    + "AND FIND_IN_SET(o.rolename,:ROLENAME2)>0  "
                    + " AND  FIND_IN_SET(d.ID,:departmentno2)>0";
            System.out.println("GetDetpManagerbyRole中的sql:"+sql);
            Map<String,Object> paraMap= new HashMap<>();
            // The same joined list is bound under two names because each named placeholder occurs
            // once in the query.
            paraMap.put("departmentno1", org.apache.commons.lang3.StringUtils.join(deptIdList, ",").replaceAll("'", ""));
            paraMap.put("departmentno2", org.apache.commons.lang3.StringUtils.join(deptIdList, ",").replaceAll("'", ""));
            paraMap.put("ROLENAME1", org.apache.commons.lang3.StringUtils.join(roleList, ",").replaceAll("'", ""));
            paraMap.put("ROLENAME2", org.apache.commons.lang3.StringUtils.join(roleList, ",").replaceAll("'", ""));
            System.out.println("GetDetpManagerbyRole中的sql:"+sql);
            List<RowMap> list=DBSql.getMaps(sql, paraMap);
            for (Map<String, Object> map : list) {
                // One extra query per matched user converts its USERID to a USERNO, so the result
                // keeps the order of the rows in list.
                returnList.add(DBSql.getString("SELECT USERNO FROM ORGUSER WHERE USERID=?", new Object[]{String.valueOf(map.get("USERID"))}));
            }
            if (!returnList.isEmpty()) {
                System.out.println("GetDeptManagerNobyRole中的返回结果:"+org.apache.commons.lang3.StringUtils.join(returnList, " "));
                return org.apache.commons.lang3.StringUtils.join(returnList, " ");
            }
            System.out.println("GetDeptManagerNobyRole中的返回结果:"+null);
            return null;

        } catch (AWSDataAccessException e) {

            System.out.println("GetDeptManagerNobyRole报错拉:"+e.getMessage());
            return null;

        }

    }

}

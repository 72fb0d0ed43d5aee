/*
 * Returns, space-separated, the users in BO_EU_SCM_STD_LB_USER who hold a role, belong to a
 * company, and have category codes (LBDM) that cover an application category code. The second
 * parameter, which may be a company, department or user id, is first resolved to a company id,
 * partly through other @-expressions. The role number and that company id then filter the query,
 * and CompareLike tests each row's codes.
 */
package com.jalmevik.user.apps.app202204289271.at;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSExpressionException;
import com.evvalio.sdk.local.SDK;
import com.alipay.remoting.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 根据申请类别和部门查找角色人员
 */

public class QYEJSPUser extends AbstExpression {
    public QYEJSPUser(ExpressionContext atContext, String expressionValue) {
        super(atContext, expressionValue);
    }

    @Override
    public String execute(String expression) throws AWSExpressionException {
        String str = getParameter(expression, 1).trim();    //申请类别编号CLASSCODE
        String uidOrDeptIdOrCompanyId = getParameter(expression, 2).trim();    //申请人ID、部门ID或公司ID
        String roleno = getParameter(expression, 3).trim();     //角色编号
        // Fixed to 1, so CompareLike is only called from here with prefix matching.
        String type = "1";                                     //1前，2中，3后，4等于
        // Stays null when the second parameter is blank, and is still bound into the company
        // filter below.
        String COMPANYID = null;

        if (StringUtils.isNotBlank(uidOrDeptIdOrCompanyId)) {

            //1，查询参数是否是 部门ID or 公司ID
            Map<String, Object> paraMap = new HashMap<String, Object>();
            paraMap.put("DEPARTMENTID", uidOrDeptIdOrCompanyId);
            RowMap dept = null;

            List<RowMap> maps = DBSql.getMaps("SELECT DEPARTMENTTYPE,ID FROM orgdepartment WHERE ID=:DEPARTMENTID", paraMap);
            if (maps != null && !maps.isEmpty()) {
                dept = maps.get(0);
            }

            // A row whose ID equals the input means the input is a department or company id;
            // otherwise the input is treated as a user id.
            if (dept != null && dept.getString("ID").equals(uidOrDeptIdOrCompanyId)) {  //拟制部门ID or 公司ID
                // DEPARTMENTTYPE Org marks a company id, which is used as is. For a department,
                // its company comes from another @-expression run through the rule API. In the
                // user branch, two such calls resolve the user's department and then that
                // department's company, passing the user id as a fourth argument.
                if (dept.getString("DEPARTMENTTYPE").equals("Org")) {
                    //公司ID
                    COMPANYID = uidOrDeptIdOrCompanyId;
                } else {
                    // 部门ID--->所属公司
                    COMPANYID = SDK.getRuleAPI().executeAtScript("@GetZhongXinOrGongSiByDeptId(" + uidOrDeptIdOrCompanyId + ",Org,1)");
                }
            } else {    //拟制人UID
                //根据人员ID获取人员所属部门ID
                String deptIdByUid = SDK.getRuleAPI().executeAtScript("@GetDeptByUserId(" + uidOrDeptIdOrCompanyId + ",id)");
                // 部门ID--->所属公司
                COMPANYID = SDK.getRuleAPI().executeAtScript("@GetZhongXinOrGongSiByDeptId(" + deptIdByUid + ",Org,1," + uidOrDeptIdOrCompanyId + ")");
            }

        }

        Map<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("roleno", roleno);
        paraMap.put("COMPANYID", COMPANYID);

        List<RowMap> list = DBSql.getMaps("select USERID,LBDM from BO_EU_SCM_STD_LB_USER where userid in(select userid from  view_eu_scm_role where ROLENO=:roleno) and  COMPANYID=:COMPANYID", paraMap);
        List<String> userList = new ArrayList<String>();
        String slike;
        for (RowMap rowMap : list) {
            slike = rowMap.getString("LBDM");
            // A code of all or 0, in any letter case, lifts the category limit; these rows skip
            // the duplicate check applied in the else branch.
            if (slike.toLowerCase().equals("all") || slike.toLowerCase().equals("0")) { //不限制类别
                userList.add(rowMap.getString("USERID"));
            } else {
                // With prefix matching, category 0102 and LBDM 01,03 match because 0102 starts
                // with 01.
                if (CompareLike(str, slike, type) && !userList.contains(rowMap.getString("USERID"))) {
                    userList.add(rowMap.getString("USERID"));
                }
            }
        }

        if (userList.size() > 0) {
            return org.apache.commons.lang3.StringUtils.join(userList, " ");
        } else {
            // When no user matches, the result is an empty string rather than null.
            return "";
        }
    }

    /**
     * 比较like
     *
     * @param str1 被比较的字符串
     * @param str2 逗号分隔的匹配项
     * @param type 1前，2中，3后，4等于
     * @return 是否有匹配项
     */
    private boolean CompareLike(String str1, String str2, String type) {
        boolean result = false;
        // The first entry that matches under the chosen mode ends the loop; an unknown mode
        // matches nothing and returns false.
        String[] slike = str2.split(",");
        for (String s : slike) {
            if (type.equals("1")) {
                if (str1.indexOf(s) == 0) {
                    result = true;
                    break;
                }
            } else if (type.equals("2")) {
                if (str1.contains(s)) {
                    result = true;
                    break;
                }
            } else if (type.equals("3")) {
                // A match needs the entry's first occurrence to begin at the last character, so
                // 0102 matches 2 (index 3) but not 02 (index 2).
                if (str1.indexOf(s) == str1.length() - 1) {
                    result = true;
                    break;
                }
            } else if (type.equals("4")) {
                if (s.equals(str1)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}

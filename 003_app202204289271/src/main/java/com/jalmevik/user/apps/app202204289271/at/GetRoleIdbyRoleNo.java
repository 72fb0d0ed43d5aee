/*
 * Returns the ORGROLE ID whose ROLENO equals parameter 1, or null when the lookup yields a blank
 * value. Start and end timestamps are printed around the query.
 */
package com.jalmevik.user.apps.app202204289271.at;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSExpressionException;
import com.alipay.remoting.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GetRoleIdbyRoleNo extends AbstExpression {

    public GetRoleIdbyRoleNo(ExpressionContext ctx, String cmd) {
        super(ctx, cmd);
    }

    @Override
    public String execute(String expression) throws AWSExpressionException {
        // The two printed timestamps bracket only the database lookup, so their difference shows
        // how long the query took.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String  formatDate=sdf.format(new Date());
        System.out.println("GetRoleIdbyRoleNo开始时间:"+formatDate);
        //获取脚本第一个参数
        String roleNo = getParameter(expression, 1).trim();
        System.out.println("GetRoleIdbyRoleNo中的roleNo:"+roleNo);

        String string = DBSql.getString("SELECT ID FROM ORGROLE WHERE ROLENO=?",new String[]{roleNo});
        String endDate = sdf.format(new Date());
        System.out.println("GetRoleIdbyRoleNo结束时间:"+endDate);
        // A blank ID is turned into null, so callers see a single "not found" value.
        if (StringUtils.isNotBlank(string)) {
            return string;
        }
        return null;
    }
}

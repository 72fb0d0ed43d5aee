/*
 * Script expression that returns "1" when any comma-separated keyword from parameter 2 matches the
 * title in parameter 1, and "0" otherwise. Parameter 3 picks the match mode: 1 means starts with,
 * 2 contains, 3 ends with, 4 equals exactly. Any other mode value returns "0".
 */
package com.jalmevik.user.apps.app202204289271.at;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.exception.AWSExpressionException;

public class CompareLike extends AbstExpression {
    public CompareLike(ExpressionContext atContext, String expressionValue) {
        super(atContext, expressionValue);
    }

    @Override
    public String execute(String expression) throws AWSExpressionException {
        //获取脚本第一个参数，标题
        String str = getParameter(expression, 1).trim();
        //脚本第二个参数，需求关键字
        String slike = getParameter(expression, 2).trim();
        // 脚本第三个参数，查询类别
        String type = getParameter(expression, 3).trim();
        //判断包含关系，返回"1"表示存在
        String[] slikelist = slike.split(",");
        // Keywords are not trimmed after the split, so "ab, cd" yields " cd" with its leading
        // space. An empty middle keyword, as in "a,,b", matches any title in modes 1 to 3.
        for (String s : slikelist) {
            if (type.equals("1")){
                // indexOf equal to 0 is a starts-with test: title "ABC-01" matches keyword "ABC".
                if (str.indexOf(s) == 0) {
                    return "1";
                }
            }else if (type.equals("2")){
                if (str.contains(s)) {
                    return "1";
                }
            }else if (type.equals("3")){
                // Type 3 matches when a keyword ends the title.
                if(str.endsWith(s)){
                    return "1";
                }
            } else if (type.equals("4")){
                if(s.equals(str)){
                    return "1";
                }
            }
        }
        return "0";
    }


}

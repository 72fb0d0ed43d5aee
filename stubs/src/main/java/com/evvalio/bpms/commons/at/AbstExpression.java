package com.evvalio.bpms.commons.at;

import com.evvalio.exception.AWSExpressionException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's @formula base class: the rule API makes one per call with the formula text
 * ("@name(a,b)", nested formulas already evaluated) and calls execute with the same text.
 */
public abstract class AbstExpression {
    private final ExpressionContext expressionContext;
    private final String expressionValue;

    public AbstExpression(ExpressionContext expressionContext, String expressionValue) {
        this.expressionContext = expressionContext;
        this.expressionValue = expressionValue;
    }

    public abstract String execute(String expression) throws AWSExpressionException;

    public ExpressionContext getExpressionContext() {
        return expressionContext;
    }

    /** The index-th (from 1) parameter of "@name(p1,p2,...)"; "" when there is none. */
    public String getParameter(String expression, int index) {
        List<String> params = parameters(expression);
        return index >= 1 && index <= params.size() ? params.get(index - 1) : "";
    }

    /** The parameters of a formula text, split at the commas outside brackets and quotes. */
    public static List<String> parameters(String expression) {
        List<String> out = new ArrayList<>();
        int open = expression.indexOf('(');
        int close = expression.lastIndexOf(')');
        if (open < 0 || close < open) return out;
        String inner = expression.substring(open + 1, close);
        if (inner.trim().isEmpty()) return out;
        int depth = 0;
        char quote = 0;
        StringBuilder cur = new StringBuilder();
        for (char ch : inner.toCharArray()) {
            if (quote != 0) {
                if (ch == quote) quote = 0;
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            } else if (ch == ',' && depth == 0) {
                out.add(cur.toString());
                cur.setLength(0);
                continue;
            }
            cur.append(ch);
        }
        out.add(cur.toString());
        return out;
    }
}

package com.evvalio.bpms.commons.at;

import com.evvalio.exception.AWSExpressionException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's @formula base class: a registered formula class gets the context and the
 * expression text; execute(text) answers the value. getParameter(text, n) is the n-th (1-based) argument
 * between the outer brackets, split at top-level commas.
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

    public String getExpressionValue() {
        return expressionValue;
    }

    public String getParameter(String expression, int index) {
        List<String> args = arguments(expression);
        return index >= 1 && index <= args.size() ? args.get(index - 1) : "";
    }

    /** The arguments of "@name(a,b(c,d),'e,f')": a | b(c,d) | 'e,f'. */
    public static List<String> arguments(String expression) {
        List<String> out = new ArrayList<>();
        int open = expression.indexOf('(');
        int close = expression.lastIndexOf(')');
        if (open < 0 || close < open) return out;
        String body = expression.substring(open + 1, close);
        int depth = 0;
        boolean quoted = false;
        StringBuilder cur = new StringBuilder();
        for (char ch : body.toCharArray()) {
            if (ch == '\'') quoted = !quoted;
            if (!quoted && ch == '(') depth++;
            if (!quoted && ch == ')') depth--;
            if (!quoted && depth == 0 && ch == ',') {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(ch);
            }
        }
        if (!body.isEmpty()) out.add(cur.toString());
        return out;
    }
}

package com.evvalio.sdk.local.api;

import com.evvalio.apps.resource.plugin.profile.AtFormulaPluginProfile;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSExpressionException;
import stubs.Host;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the host platform's RuleAPI: evaluates the @-expressions in a text. "@name(args)" or "@name"
 * is replaced by its value (arguments first); other text stays. Names: the @formulas the apps registered
 * (AtFormulaPluginProfile) and the built-ins the apps call (@date, @uid, @userName, @departmentId, @companyId, @left, @mid,
 * @sqlValue, @sequenceMonth).
 */
public class RuleAPI {

    public String executeAtScript(String script) {
        return eval(script, new ExpressionContext(null, null));
    }

    public String executeAtScript(String script, UserContext uc) {
        return eval(script, new ExpressionContext(uc, null));
    }

    public String executeAtScript(String script, ProcessExecutionContext ctx) {
        return eval(script, new ExpressionContext(ctx == null ? null : ctx.getUserContext(), ctx));
    }

    public String executeAtScript(String script, UserContext uc, ProcessExecutionContext ctx) {
        return eval(script, new ExpressionContext(uc, ctx));
    }

    private String eval(String s, ExpressionContext ctx) {
        if (s == null) return null;
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char ch = s.charAt(i);
            int j = i + 1;
            while (ch == '@' && j < s.length() && Character.isLetterOrDigit(s.charAt(j))) j++;
            if (ch != '@' || j == i + 1) {
                out.append(ch);
                i++;
                continue;
            }
            String name = s.substring(i + 1, j);
            String call = "@" + name;
            if (j < s.length() && s.charAt(j) == '(') {
                int depth = 0;
                int k = j;
                for (; k < s.length(); k++) {
                    if (s.charAt(k) == '(') depth++;
                    else if (s.charAt(k) == ')' && --depth == 0) break;
                }
                call = s.substring(i, Math.min(k + 1, s.length()));
                j = Math.min(k + 1, s.length());
            }
            out.append(call(name, call, ctx));
            i = j;
        }
        return out.toString();
    }

    private String call(String name, String call, ExpressionContext ctx) {
        List<String> raw = AbstExpression.arguments(call);
        StringBuilder evaluated = new StringBuilder("@" + name + (call.contains("(") ? "(" : ""));
        String[] a = new String[raw.size()];
        for (int n = 0; n < a.length; n++) {
            a[n] = "sqlValue".equals(name) ? raw.get(n) : eval(raw.get(n), ctx);
            evaluated.append(n == 0 ? "" : ",").append(a[n]);
        }
        if (call.contains("(")) evaluated.append(")");
        for (AtFormulaPluginProfile p : Host.profiles(AtFormulaPluginProfile.class)) {
            if (p.getFormulaName().equals(name)) {
                try {
                    AbstExpression e = (AbstExpression) Class.forName(p.getClassName())
                            .getConstructor(ExpressionContext.class, String.class).newInstance(ctx, evaluated.toString());
                    String v = e.execute(evaluated.toString());
                    return v == null ? "" : v;
                } catch (ReflectiveOperationException e) {
                    Throwable c = e.getCause() == null ? e : e.getCause();
                    if (c instanceof RuntimeException) throw (RuntimeException) c;
                    throw new AWSExpressionException("@" + name + ": " + c);
                }
            }
        }
        UserContext uc = ctx.getUserContext();
        switch (name) {
            case "date": return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            case "uid": return uc == null ? "" : uc.getUID();
            case "userName": return uc == null ? "" : uc.getUserName();
            case "departmentId": return uc == null || uc.getDepartmentModel() == null ? "" : uc.getDepartmentModel().getId();
            case "companyId": return uc == null || uc.getCompanyModel() == null ? "" : uc.getCompanyModel().getId();
            case "left": return a[0].substring(0, Math.min(a[0].length(), Integer.parseInt(a[1].trim())));
            case "mid": {
                int from = Math.min(a[0].length(), Math.max(0, Integer.parseInt(a[1].trim()) - 1));
                int to = a.length > 2 ? Math.min(a[0].length(), from + Integer.parseInt(a[2].trim())) : a[0].length();
                return a[0].substring(from, to);
            }
            case "sqlValue": {
                RowMap r = DBSql.getMap(a[0]);
                return r == null || r.isEmpty() ? "" : r.getString(r.keySet().iterator().next());
            }
            case "sequenceMonth": return sequenceMonth(a[0], Integer.parseInt(a[1].trim()));
            default: throw new AWSExpressionException("unknown @formula @" + name);
        }
    }

    /** yyyyMM and the month's next number of the named sequence, zero-padded to the given length. */
    private static synchronized String sequenceMonth(String seqName, int length) {
        String period = new SimpleDateFormat("yyyyMM").format(new Date());
        if (DBSql.update("UPDATE HOST_SEQUENCE SET VAL=VAL+1 WHERE NAME=? AND PERIOD=?", seqName, period) == 0) {
            DBSql.update("INSERT INTO HOST_SEQUENCE (NAME, PERIOD, VAL) VALUES (?,?,1)", seqName, period);
        }
        int v = DBSql.getInt("SELECT VAL FROM HOST_SEQUENCE WHERE NAME=? AND PERIOD=?", seqName, period);
        return period + String.format("%0" + length + "d", v);
    }
}

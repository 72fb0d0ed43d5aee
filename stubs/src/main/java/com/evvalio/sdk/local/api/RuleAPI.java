package com.evvalio.sdk.local.api;

import com.evvalio.apps.resource.plugin.profile.AtFormulaPluginProfile;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSExpressionException;
import stubs.Host;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the host platform's rule API: evaluates the @formulas in a text. "@name(a,b)" is evaluated by the
 * AtFormulaPluginProfile registered under that name (its class, made with the ExpressionContext and the text) or by
 * one of the platform's own formulas (uuid, date, datetime, uid, userName, departmentId, companyId, processInstId,
 * taskInstId, left, mid, sequence, sequenceMonth, sqlValue, activityDefNo, and the organisation's GetDeptByUserId: a
 * user's department id; GetZhongXinOrGongSiByDeptId: the department of a type up from a department). Formulas inside
 * parameters are evaluated first; a parameter marked "*" in the profile's signature must be given. Unknown formulas
 * and plain text stay as written.
 */
public class RuleAPI {

    public String executeAtScript(String script) {
        return evaluate(script, new ExpressionContext(null, null));
    }

    public String executeAtScript(String script, UserContext uc) {
        return evaluate(script, new ExpressionContext(uc, null));
    }

    public String executeAtScript(String script, ProcessExecutionContext ctx) {
        return evaluate(script, new ExpressionContext(ctx == null ? null : ctx.getUserContext(), ctx));
    }

    private String evaluate(String text, ExpressionContext ec) {
        if (text == null || text.indexOf('@') < 0) return text;
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int j = i + 1;
            if (c != '@' || j >= text.length() || !Character.isLetter(text.charAt(j))) {
                out.append(c);
                i++;
                continue;
            }
            while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_')) j++;
            String name = text.substring(i + 1, j);
            int close = j < text.length() && text.charAt(j) == '(' ? closing(text, j) : -1;
            int end = close > 0 ? close + 1 : j;
            if (!known(name)) {
                out.append(text, i, end);
                i = end;
                continue;
            }
            List<String> args = new ArrayList<>();
            if (close > 0) {
                for (String a : AbstExpression.parameters(text.substring(j, close + 1))) args.add(evaluate(a, ec));
            }
            String value = call(name, args, ec);
            out.append(value == null ? "" : value);
            i = end;
        }
        return out.toString();
    }

    /** The index of the ")" that closes the "(" at open; -1 when there is none. */
    private static int closing(String text, int open) {
        int depth = 0;
        char quote = 0;
        for (int k = open; k < text.length(); k++) {
            char ch = text.charAt(k);
            if (quote != 0) {
                if (ch == quote) quote = 0;
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == '(') {
                depth++;
            } else if (ch == ')' && --depth == 0) {
                return k;
            }
        }
        return -1;
    }

    private static AtFormulaPluginProfile profile(String name) {
        for (AtFormulaPluginProfile p : Host.profiles(AtFormulaPluginProfile.class)) {
            if (p.getFormulaName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    private static final List<String> BUILT_IN = List.of("uuid", "date", "datetime", "uid", "username", "departmentid", "companyid",
            "processinstid", "taskinstid", "left", "mid", "sequence", "sequencemonth", "sqlvalue", "activitydefno",
            "getdeptbyuserid", "getzhongxinorgongsibydeptid");

    private static boolean known(String name) {
        return BUILT_IN.contains(name.toLowerCase(Locale.ROOT)) || profile(name) != null;
    }

    private String call(String name, List<String> args, ExpressionContext ec) {
        AtFormulaPluginProfile p = profile(name);
        if (p != null) return callProfile(p, name, args, ec);
        UserContext uc = ec.getUserContext();
        ProcessExecutionContext pec = ec.getProcessExecutionContext();
        switch (name.toLowerCase(Locale.ROOT)) {
            case "uuid": return UUID.randomUUID().toString();
            case "date": return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            case "datetime": return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            case "uid": return uc == null ? "" : uc.getUID();
            case "username": return uc == null ? "" : uc.getUserName();
            case "departmentid": return uc == null ? "" : uc.getUserModel().getDepartmentId();
            case "companyid": {
                CompanyModel company = uc == null ? null : uc.getCompanyModel();
                return company == null ? "" : company.getId();
            }
            case "processinstid": return pec == null || pec.getProcessInstance() == null ? "" : pec.getProcessInstance().getId();
            case "taskinstid": return pec == null || pec.getTaskInstance() == null ? "" : pec.getTaskInstance().getId();
            case "left": {
                String s = arg(args, 0);
                return s.substring(0, Math.min(s.length(), Integer.parseInt(arg(args, 1).trim())));
            }
            case "mid": {
                String s = arg(args, 0);
                int from = Math.min(s.length(), Math.max(0, Integer.parseInt(arg(args, 1).trim()) - 1));
                String len = arg(args, 2).trim();
                return len.isEmpty() ? s.substring(from) : s.substring(from, Math.min(s.length(), from + Integer.parseInt(len)));
            }
            case "sequence": return String.valueOf(next(arg(args, 0).trim(), 0, 1));
            case "sequencemonth": {
                String month = new SimpleDateFormat("yyyyMM").format(new Date());
                String init = arg(args, 2).trim();
                String step = arg(args, 3).trim();
                long v = next(arg(args, 0).trim() + "." + month, init.isEmpty() ? 0 : Long.parseLong(init), step.isEmpty() ? 1 : Long.parseLong(step));
                String len = arg(args, 1).trim();
                return month + (len.isEmpty() ? String.valueOf(v) : String.format("%0" + Integer.parseInt(len) + "d", v));
            }
            case "sqlvalue": return DBSql.getString(arg(args, 0));
            case "activitydefno": {
                // the number of the node of a task (open or done)
                String taskId = arg(args, 0).trim();
                return DBSql.getString("SELECT a.ACTIVITYNO FROM (SELECT PROCESSDEFID, ACTIVITYDEFID FROM WFC_TASK WHERE ID=? UNION ALL "
                        + "SELECT PROCESSDEFID, ACTIVITYDEFID FROM WFH_TASK WHERE ID=?) t JOIN WFC_ACTIVITYDEF a ON a.PROCESSDEFID=t.PROCESSDEFID "
                        + "AND a.ID=t.ACTIVITYDEFID", taskId, taskId);
            }
            case "getdeptbyuserid": return DBSql.getString("SELECT DEPARTMENTID FROM ORGUSER WHERE USERID=?", arg(args, 0).trim());
            case "getzhongxinorgongsibydeptid": {
                // the nearest department, from the given one up PARENTDEPARTMENTID, whose DEPARTMENTTYPE is the given type
                String id = arg(args, 0).trim(), type = arg(args, 1).trim();
                Set<String> seen = new HashSet<>();
                for (RowMap d; seen.add(id) && (d = DBSql.getMap("SELECT PARENTDEPARTMENTID, DEPARTMENTTYPE FROM ORGDEPARTMENT WHERE ID=?", id)) != null;
                     id = d.getString("PARENTDEPARTMENTID")) {
                    if (type.equals(d.getString("DEPARTMENTTYPE"))) return id;
                }
                return "";
            }
            default: return null;
        }
    }

    private static String arg(List<String> args, int i) {
        return i < args.size() ? args.get(i) : "";
    }

    /** The next value of a named counter (SYS_SEQUENCE): init + step the first time, then + step. */
    private static synchronized long next(String seqName, long init, long step) {
        String cur = DBSql.getString("SELECT SEQVALUE FROM SYS_SEQUENCE WHERE SEQNAME=?", seqName);
        long v = (cur.isEmpty() ? init : Long.parseLong(cur)) + step;
        if (cur.isEmpty()) DBSql.update("INSERT INTO SYS_SEQUENCE (SEQNAME, SEQVALUE) VALUES (?,?)", seqName, v);
        else DBSql.update("UPDATE SYS_SEQUENCE SET SEQVALUE=? WHERE SEQNAME=?", v, seqName);
        return v;
    }

    private static String callProfile(AtFormulaPluginProfile p, String name, List<String> args, ExpressionContext ec) {
        List<String> sig = AbstExpression.parameters(p.getExpression());
        for (int k = args.size(); k < sig.size(); k++) {
            if (sig.get(k).trim().startsWith("*")) {
                throw new AWSExpressionException("@" + name + ": parameter " + sig.get(k).trim().substring(1) + " is required");
            }
        }
        String expression = "@" + name + "(" + String.join(",", args) + ")";
        try {
            Class<?> c = Class.forName(p.getClassName(), true, Thread.currentThread().getContextClassLoader());
            AbstExpression e = (AbstExpression) c.getConstructor(ExpressionContext.class, String.class).newInstance(ec, expression);
            String v = e.execute(expression);
            return v == null ? "" : v;
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new AWSExpressionException("@" + name + ": " + t, t);
        } catch (ReflectiveOperationException e) {
            throw new AWSExpressionException("@" + name + ": " + e, e);
        }
    }
}

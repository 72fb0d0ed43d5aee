package com.evvalio.apps.resource.plugin.profile;

/** Stand-in for the host platform's @formula profile: @name(...) is evaluated by the class. */
public class AtFormulaPluginProfile extends AWSPluginProfile {
    private final String expression;
    private final String className;

    /** category, signature such as "@name(*a,b)", class name, title, description. */
    public AtFormulaPluginProfile(String category, String expression, String className, String name, String desc) {
        this.expression = expression;
        this.className = className;
    }

    public String getExpression() { return expression; }
    public String getClassName() { return className; }

    /** The formula's name: "@name(...)" gives "name". */
    public String getFormulaName() {
        String e = expression.trim();
        int open = e.indexOf('(');
        return (open < 0 ? e : e.substring(0, open)).replace("@", "").trim();
    }
}

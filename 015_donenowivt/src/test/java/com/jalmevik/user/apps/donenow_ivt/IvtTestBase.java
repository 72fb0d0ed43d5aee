/*
 * Shared fixture and call helpers for the donenow_ivt tests. seed boots the stub host and inserts
 * the common company, department, admin user, two products, three warehouses, two accounts and a
 * contract once per run, so subclasses add only rows of their own. cmd and json call commands as
 * admin, fire triggers event listeners, and sql, str and num run statements through DBSql on the
 * same database.
 */
package com.jalmevik.user.apps.donenow_ivt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.util.DBSql;
import org.junit.jupiter.api.BeforeAll;
import stubs.Commands;
import stubs.Console;
import stubs.Host;

import java.util.HashMap;
import java.util.Map;

/** Shared rows (org, products, warehouses, accounts) and the start's paths: commands, listeners, jobs. */
public abstract class IvtTestBase {
    private static boolean seeded;

    @BeforeAll
    static synchronized void seed() {
        // Boot runs for every class, before the seeded check; synchronized keeps two classes from
        // seeding at once.
        Host.boot();
        if (seeded) return;
        seeded = true;
        sql("INSERT INTO ORGCOMPANY (ID,COMPANYNAME) VALUES ('c1','Donenow')",
            "INSERT INTO ORGDEPARTMENT (ID,COMPANYID,DEPARTMENTNAME) VALUES ('d1','c1','IT')",
            "INSERT INTO ORGUSER (ID,USERID,USERNAME,DEPARTMENTID,CLOSED) VALUES ('1','admin','Admin','d1',0)",
            "INSERT INTO BO_EU_DNIVT_PRODUCT (ID,NAME,UNIT_PRICE,UNIT_COST,UNIT_COST_AVG,OUT_RULE,CLOSED) VALUES "
                + "('p1','Router',120,80,5,1030,0),('p2','Cable',10,4,0,1031,0)",
            "INSERT INTO BO_EU_DNIVT_WAREHOUSE (ID,NAME,CATE_ID,ORGID) VALUES ('w1','Main',1,'c1'),('w2','Purchase',2,'c1'),('w3','Van',1,'c1')",
            "INSERT INTO BO_EU_DNCRM_ACCOUNT (ID,NAME) VALUES ('a1','ACME'),('v1','Vendor Ltd')",
            "INSERT INTO BO_EU_DNCTT_CONTRACT (ID,NAME,ACCOUNT_ID) VALUES ('k1','Contract One','a1')");
    }

    protected static void sql(String... statements) {
        for (String s : statements) DBSql.update(s);
    }

    protected static String str(String sql, Object... args) {
        return DBSql.getString(sql, args);
    }

    protected static int num(String sql, Object... args) {
        return DBSql.getInt(sql, args);
    }

    private static Map<String, String> params(String... kv) {
        Map<String, String> p = new HashMap<>();
        // kv alternates key, value; an odd count throws ArrayIndexOutOfBoundsException on the last
        // key.
        for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        return p;
    }

    /** A donenow_ivt command through the /r/jd dispatcher, signed in as admin. */
    protected static String cmd(String name, String... kv) {
        Map<String, String> p = params(kv);
        // Overwrites any sid in kv, so every command runs as admin.
        p.put("sid", "admin");
        // String.valueOf turns a null result into "null", which json then fails to parse as an
        // object.
        return String.valueOf(Commands.call("com.jalmevik.user.apps.donenow_ivt." + name, p));
    }

    protected static JSONObject json(String name, String... kv) {
        return JSON.parseObject(cmd(name, kv));
    }

    /** A donenow_ivt.event listener fired from the host console. */
    protected static String fire(String listener, String... kv) {
        Map<String, String> p = params(kv);
        // putIfAbsent, unlike cmd, lets a caller fire as another user.
        p.putIfAbsent("uid", "admin");
        return Console.fireListener("com.jalmevik.user.apps.donenow_ivt.event." + listener, p);
    }

    protected static void process(String id, String processDefId) {
        // The process row is created as admin in state active, with the given id and definition.
        sql("INSERT INTO WFC_PROCESS (ID,PROCESSDEFID,CREATEUSER,CONTROLSTATE) VALUES ('" + id + "','" + processDefId + "','admin','active')");
    }
}

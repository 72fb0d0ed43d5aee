/*
 * Checks the system app's deactivate listener, change log, user-defined fields, follow-up notes,
 * task events, portal hand-off and job against one database seeded once in data(). The seed holds
 * company c1, department d1, user admin, general rows g1 (OID 77, table BO_EU_HTJAR) and g2, and
 * jar row h1 with status '未发版'. Each test calls a listener, a command or recordFormChanges
 * directly, then reads the rows back with DBSql.
 */
package com.jalmevik.user.apps.donenow_sys;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.sun.net.httpserver.HttpServer;
import dn.recordFormChanges;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.Commands;
import stubs.Console;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DonenowSysTest {
    private static final String CMD = "com.jalmevik.user.apps.donenow_sys_";

    @BeforeAll
    static void data() {
        stubs.Host.boot();
        DBSql.update("INSERT INTO ORGCOMPANY (ID, COMPANYNAME) VALUES ('c1','DN')");
        DBSql.update("INSERT INTO ORGDEPARTMENT (ID, COMPANYID, DEPARTMENTNAME) VALUES ('d1','c1','D')");
        DBSql.update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID, CLOSED) VALUES ('1','admin','Admin','d1',0)");
        DBSql.update("INSERT INTO BO_EU_DND_GENERAL (ID, ORGID, OID, NAME, REMARK, GENERAL_TABLE_ID, IS_ACTIVE, CLOSED) VALUES"
                + " ('g1','c1','77','Jar','BO_EU_HTJAR',32,1,0),('g2','c1','78','X',NULL,33,1,0)");
        DBSql.update("INSERT INTO BO_EU_HTJAR (ID, BINDID, STATUS) VALUES ('h1','p1','未发版')");
    }

    /**
     * Turns alternating keys and values into a map. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its last value.
     */
    private static Map<String, String> params(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    void deactivateClosesTheRecordAndLogsTheChange() {
        String out = Console.fireListener("com.jalmevik.user.apps.donenow_sys.event.GeneralDeactivate",
                params("uid", "admin", "boName", "BO_EU_DND_GENERAL", "boId", "g2"));
        assertTrue(out.contains("成功"), out);
        assertEquals(1, DBSql.getInt("SELECT CLOSED FROM BO_EU_DND_GENERAL WHERE ID='g2'"));
        // The log holds only the field that changed, with its old and new values as strings.
        assertEquals("[{\"FIELD\":\"CLOSED\",\"OLD_VALUE\":\"0\",\"NEW_VALUE\":\"1\"}]",
                DBSql.getString("SELECT CHANGES FROM BO_EU_DNSYS_FORM_CHANGES WHERE BO_ID='g2' AND ACTION='注销'"));
    }

    @Test
    void deactivateOfAMissingRecordIsAnError() {
        // 'none' matches no row, so the answer carries the not-found message.
        String out = Console.fireListener("com.jalmevik.user.apps.donenow_sys.event.GeneralDeactivate",
                params("uid", "admin", "$BONAME", "BO_EU_DND_GENERAL", "$BOID", "none"));
        assertTrue(out.contains("错误数据不存在"), out);
    }

    @Test
    void changeLogFindsTheTableOfABoAndLogsDeletes() {
        DBSql.update("CREATE TABLE IF NOT EXISTS BO_EU_NO_ID (CODE VARCHAR(10))"); // a BO table without ID, as BO_PUB_HTTP_ITF
        // The change is made on the loaded BO only; the log entry must still name BO_EU_HTJAR as
        // its table.
        BO jar = SDK.getBOAPI().get("BO_EU_HTJAR", "h1");
        jar.set("STATUS", "已发版");
        recordFormChanges.record(UserContext.fromUID("admin"), jar, "发版");
        assertEquals("BO_EU_HTJAR", DBSql.getString("SELECT BO_NAME FROM BO_EU_DNSYS_FORM_CHANGES WHERE ACTION='发版'"));
        assertTrue(DBSql.getString("SELECT CHANGES FROM BO_EU_DNSYS_FORM_CHANGES WHERE ACTION='发版'").contains("\"NEW_VALUE\":\"已发版\""));
        // try-with-resources closes the connection after the delete is logged; a SQLException is
        // rethrown unchecked so the test fails with its cause.
        try (Connection conn = DBSql.open()) {
            recordFormChanges.deleteByBindidBeforeRecord(UserContext.fromUID("admin"), "BO_EU_HTJAR", "p1", "删除", conn);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
        // The delete entry records the stored status '未发版', the value seeded for h1 in data(), as
        // OLD_VALUE.
        assertTrue(DBSql.getString("SELECT CHANGES FROM BO_EU_DNSYS_FORM_CHANGES WHERE ACTION='删除'").contains("\"OLD_VALUE\":\"未发版\""));
    }

    @Test
    void udfSaveWritesOnlyConfiguredFields() {
        // Category 77 is g1's OID. Only SCWJ is configured for it here, so the STATUS in the data
        // must be ignored.
        DBSql.update("INSERT INTO BO_EU_DNSYS_UDF_FIELD (ID, ORGID, CATE_ID, COL_NAME, IS_ACTIVE, SORT_ORDER) VALUES ('f1','c1','77','SCWJ',1,1)");
        Object out = Commands.call(CMD + "udf_save", params("uid", "admin", "cateId", "77", "objectId", "h1",
                "data", "{\"SCWJ\":\"a.jar\",\"STATUS\":\"x\"}"));
        assertTrue(out.toString().contains("保存成功"), out.toString());
        assertEquals("a.jar", DBSql.getString("SELECT SCWJ FROM BO_EU_HTJAR WHERE ID='h1'"));
        assertEquals("未发版", DBSql.getString("SELECT STATUS FROM BO_EU_HTJAR WHERE ID='h1'"));
    }

    @Test
    void udfPageListsTheCategorysFieldsWithTheRecordsValues() {
        // Adds STATUS as a field of category 77. The page heading comes from the NAME 'Jar' of g1,
        // the general row whose OID is 77.
        DBSql.update("INSERT INTO BO_EU_DNSYS_UDF_FIELD (ID, ORGID, CATE_ID, COL_NAME, DATA_TYPE_ID, IS_ACTIVE, SORT_ORDER) VALUES ('f2','c1','77','STATUS','527',1,2)");
        String page = Commands.call(CMD + "udf", params("uid", "admin", "cateId", "77", "objectId", "h1")).toString();
        assertTrue(page.contains("<h2>Jar自定义字段</h2>") && page.contains("\"name\":\"STATUS\""), page);
    }

    @Test
    void networkFollowUpFinishesItsParentActivity() {
        // A type 0 note opens the activity on stream s1, and the type 1 follow-up with FINISH_DATE
        // must finish it. So both notes exist, the activity reaches 828, and IsNetworkTodo answers
        // false.
        Commands.call(CMD + "NetworkSave", params("uid", "admin", "boDefName", "BO_EU_HTJAR", "boId", "h1",
                "streamId", "s1", "commentType", "0", "data", "{\"CONTENT\":\"first\"}"));
        Commands.call(CMD + "NetworkSave", params("uid", "admin", "boDefName", "BO_EU_HTJAR", "boId", "h1",
                "streamId", "s1", "commentType", "1", "data", "{\"CONTENT\":\"done\",\"FINISH_DATE\":\"2025-01-03\"}"));
        assertEquals(2, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_DNSYS_NETWORK WHERE BOID='h1'"));
        assertEquals("828", DBSql.getString("SELECT STATUS_ID FROM BO_EU_DNCOM_ACTIVITY WHERE STREAM_ID='s1' AND COMMENT_TYPE='0'"));
        assertEquals("{\"result\":\"ok\",\"msg\":\"\",\"data\":false}", Commands.call(CMD + "IsNetworkTodo",
                params("uid", "admin", "streamId", "s1")).toString());
    }

    @Test
    void processEventsReachTheListener() {
        DBSql.update("INSERT INTO WFC_PROCESS (ID, PROCESSDEFID, CREATEUSER, CONTROLSTATE) VALUES ('pe','obj_e','admin','active')");
        DBSql.update("INSERT INTO WFC_TASK (ID, PROCESSINSTID, PROCESSDEFID, ACTIVITYDEFID, TARGET, TASKSTATE, CONTROLSTATE) VALUES ('te','pe','obj_e','n1','admin',1,'active')");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.PrintStream std = System.out;
        // Standard output is captured because the listener's only visible effect here is the event
        // name it prints. It is restored before the assertion so a failure prints normally.
        System.setOut(new java.io.PrintStream(out, true));
        Console.completeTask(params("taskInstId", "te", "uid", "admin"));
        System.setOut(std);
        assertTrue(out.toString().contains("eventName-->TASK_COMPLETE"), out.toString());
    }

    @Test
    void secondJiuyeIndexFetchesThePortalWithTheNewSession() throws Exception {
        DBSql.update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID, CLOSED) VALUES ('9','jiuye_test1','J','d1',0)");
        StringBuilder query = new StringBuilder();
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Binding port 0 lets the system pick a free port. The handler keeps the query string and
        // answers 200 with no body (length -1).
        portal.createContext("/", x -> { query.append(x.getRequestURI().getQuery()); x.sendResponseHeaders(200, -1); x.close(); });
        portal.start();
        System.setProperty("portal.url", "http://127.0.0.1:" + portal.getAddress().getPort());
        Commands.call("donenow_sys.jiuye_index2", params());
        portal.stop(0);
        System.clearProperty("portal.url");
        // Keeps what follows "sid=" up to the first "&": for "sid=ab12&x=1" that is "ab12". A
        // query that does not start with sid stays whole, and the count below is then 0.
        String sid = query.toString().replaceFirst("^sid=([^&]*).*", "$1");
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM SYS_SESSION WHERE SESSIONID=? AND USERID='jiuye_test1'", sid));
    }

    @Test
    void keyJobRuns() {
        // Only checks that the job answers ok.
        assertTrue(Console.runJob("com.jalmevik.user.apps.donenow_sys.job.exectest1", "").contains("\"ok\""));
    }
}

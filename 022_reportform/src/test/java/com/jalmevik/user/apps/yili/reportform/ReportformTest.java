/*
 * Exercises the report app in a fixed order. Setup starts the host on a free port and runs
 * reportform-seed.sql through Db.runScript. The @Order numbers then run the sync jobs first, so
 * the BO_EU_PAL_* tables they fill can feed the counter jobs, dashboard commands, the AttrSynAslp
 * resync and the page views that follow. Later tests build on rows earlier ones wrote, changed or
 * deleted. For example, P2 is deleted before the resync in order 4, and P1's node rows are rebuilt
 * in order 8, so a single test run alone may see different data. Service commands go through cmd
 * as admin and are parsed as JSON.
 */
package com.jalmevik.user.apps.yili.reportform;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.jalmevik.user.apps.yili.reportform.service.FileManagementService2;
import com.jalmevik.user.apps.yili.reportform.service.FileManagementService4;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import stubs.Commands;
import stubs.Console;
import stubs.Db;
import stubs.Web;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The report app through the start's paths, on the library of reportform-seed.sql (workspace 7d3ca852-...). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReportformTest {
    /**
     * Workspace of the seeded library. It is passed to the sync jobs and ASLP calls, and given to
     * rows inserted into that library.
     */
    static final String WS = "7d3ca852-a0bd-42e6-80b1-3dcea6f55083";
    static final String JOB = "com.jalmevik.user.apps.yili.reportform.job.";
    static final String SVC = "com.jalmevik.user.apps.yili.reportform.service.";

    @BeforeAll
    static void seed() throws Exception {
        System.setProperty("http.port", "0");
        stubs.Host.main(new String[0]);
        // The connection opened for the script is closed once the script has run. The label "seed"
        // is handed to runScript along with the text.
        try (Connection c = Db.open()) {
            Db.runScript(c, new String(ReportformTest.class.getResourceAsStream("/reportform-seed.sql").readAllBytes(), StandardCharsets.UTF_8), "seed");
        }
    }

    /**
     * Calls SVC plus cmd with sid admin plus the kv pairs. Later pairs override earlier ones, so
     * passing sid replaces admin. The reply is turned into a string and parsed as a JSON object.
     */
    static JSONObject cmd(String cmd, String... kv) {
        Map<String, String> p = new HashMap<>(Map.of("sid", "admin"));
        for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        return JSONObject.parseObject(String.valueOf(Commands.call(SVC + cmd, p)));
    }

    @Test
    @Order(1)
    void syncJobsCopyFramesFilesAndNodes() {
        // SyncData must report "ok" and copy file C1 with its publish date.
        assertTrue(Console.runJob(JOB + "SyncData", WS).contains("ok"));
        assertEquals("2024-03-01", DBSql.getString("SELECT PUBDATETIME FROM BO_EU_PAL_FILE1 WHERE FILEID='C1'"));
        assertTrue(Console.runJob(JOB + "SyncData2", WS).contains("ok"));
        assertEquals("core", DBSql.getString("SELECT FRAMETYPE FROM BO_EU_PAL_FRAME WHERE FRAMEID='F1'"));
        // SyncData2 fills frames and process files. P1 gets its department, date and lead flag
        // joined by "|".
        assertEquals("d1|2024-02-01|1", DBSql.getString("SELECT PUBDEPT||'|'||PUBDATETIME||'|'||LEADPROCESS FROM BO_EU_PAL_FILE1 WHERE FILEID='P1'"));
        // The later version P1v2 is not copied by this sync. AttrSynAslp in order 4 adds it.
        assertEquals(0, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_PAL_FILE1 WHERE FILEID='P1v2'"));
        // Node n1 gets its IT system and its post name.
        assertEquals("SAP", DBSql.getString("SELECT ITSYSVAL FROM BO_EU_PAL_FILENODE5 WHERE NODEID='n1'"));
        assertEquals("Manager", DBSql.getString("SELECT POSTNAME FROM BO_EU_PAL_FILENODE5 WHERE NODEID='n1'"));
        Console.runJob(JOB + "SyncData_job", null);
        assertEquals(2, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_PAL_FILENODE6 WHERE PLID='P1'"));
        Console.runJob(JOB + "SyncData_job3", null);
        // job3 after job still leaves two node rows for P1, so the second sync adds no duplicates.
        assertEquals(2, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_PAL_FILENODE6 WHERE PLID='P1'"));
        Console.runJob(JOB + "SyncData_job4", null);
        Console.runJob(JOB + "SyncData_job2", null);
        new com.jalmevik.user.apps.yili.reportform.job.SyncData_job2().syncNodeData(); // its node sync, which execute does not call
        // After job4, job2 and the direct syncNodeData call, the table holds two node rows in all.
        assertEquals(2, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_PAL_FILENODE6"));
    }

    @Test
    @Order(2)
    void countersAndRepositoryFlagsFeedTheDashboards() {
        Console.runJob(JOB + "SyncGroupCount", null);
        // bpmn2TotalNum is "2", and department d1 has one reply.
        assertEquals("2", DBSql.getString("SELECT COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='bpmn2TotalNum'"));
        assertEquals("1", DBSql.getString("SELECT COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='reply' AND GROUPIDEXT2='d1'"));
        // a reference in a file changed in this month of last year was there before this month
        DBSql.update("UPDATE BO_EU_PAL_FILE1 SET RELEVANTFILE='C1', MODIFYDATETIME=? WHERE FILEID='P2'", java.sql.Timestamp.valueOf(java.time.LocalDateTime.now().minusYears(1)));
        // The counter job is rerun so P2's new reference and modify date are counted.
        Console.runJob(JOB + "SyncGroupCount", null);
        assertEquals("1", DBSql.getString("SELECT COUNTOFGROUP FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='lastNum'"));
        // SynFileStateJob runs before the policy-type sync. Together they set P1 to EXT5 "1" with
        // owner d1 in EXT6, P1v2 to "0", and C1's EXT3 to its policy type.
        Console.runJob(JOB + "SynFileStateJob", null);
        Console.runJob(JOB + "SyncControlPolicyTypeToPalRepository", null);
        assertEquals("1|d1", DBSql.getString("SELECT EXT5||'|'||EXT6 FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID='P1'"));
        assertEquals("0", DBSql.getString("SELECT EXT5 FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID='P1v2'"));
        assertEquals("regulation", DBSql.getString("SELECT EXT3 FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID='C1'"));
        // only P1 is flagged newest-published (single-version models keep EXT5 empty)
        assertEquals(1, cmd("ProcessPubService_processTotalCount").getJSONObject("data").getIntValue("bpmn2TotalNum"));
        // The first system of the distribution counts one process.
        assertEquals(1, cmd("ProcessPubService_sysDistribution").getJSONObject("data").getJSONArray("sysDistribution").getJSONObject(0).getIntValue("systemCount"));
        DBSql.update("UPDATE BO_EU_PAL_FILE1 SET PUBDEPT='d1 d2' WHERE FILEID='P1'"); // both ids lie in unit d1's subtree
        // With PUBDEPT holding both ids, nodeAnalysis for unit d1 must still count P1's two nodes
        // once each, so the total is 2.
        assertEquals(2, cmd("ProcessPubService_nodeAnalysis", "unit", "d1", "field", "all").getJSONObject("data").getIntValue("nodeTotalNum"));
        DBSql.update("UPDATE BO_EU_PAL_FILE1 SET PUBDEPT='d1' WHERE FILEID='P1'");
        // The replier "gone" stands outside the seeded users. The reply must still be counted by
        // its ORGID d1 as the department's single comment.
        DBSql.update("INSERT INTO APP_ACT_PAL_DATA_REPLY (ID, DATAID, REPLYER, ORGID) VALUES ('rp9', 'P1', 'gone', 'd1')");
        assertEquals(1, cmd("ProcessPubService_processComment").getJSONObject("data").getJSONArray("commentOfDept").getJSONObject(0).getIntValue("commentCount"));
    }

    @Test
    @Order(3)
    void fileDashboardCountsThroughProcessListAndLoginLog() {
        JSONObject total = cmd("FileManagementService_fileTotal").getJSONObject("data");
        // Five files in total, one of them a policy file.
        assertEquals(5, total.getIntValue("fileTotal"));
        assertEquals(1, total.getJSONObject("fileSort").getIntValue("policyFile"));
        // consultCount comes back as the string "2".
        assertEquals("2", cmd("FileManagementService_fileStatistics", "unit", "d1", "fileType", "totalFile").getJSONObject("data").getString("consultCount"));
        assertEquals("ok", cmd("FileManagementService_filePubTimeDistribution", "unit", "all", "field", "all").getString("result"));
        assertEquals("ok", cmd("FileManagementService_citationAnalysis", "fileType", "totalFile", "unit", "all").getString("result"));
    }

    @Test
    @Order(4)
    void attrSynAslpReplacesThePublishedRowAndUpsertsTheRest() {
        // P2 is removed first so the ASLP call must insert it anew.
        DBSql.update("DELETE FROM BO_EU_PAL_FILE1 WHERE FILEID='P2'");
        String out = Web.callASLP(null, "aslp://com.jalmevik.user.apps.yili.reportform/AttrSynAslp",
                Map.of("wsId", WS, "fileId", "[\"P1v2\",\"P2\",\"C1\"]")).toString();
        assertTrue(out.contains("ok"), out);
        // Syncing P1v2 replaces the published P1 row, so P1's count drops to 0 and P1v2 is stored
        // with FILESTATE "0".
        assertEquals(0, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_PAL_FILE1 WHERE FILEID='P1'"));
        assertEquals("0", DBSql.getString("SELECT FILESTATE FROM BO_EU_PAL_FILE1 WHERE FILEID='P1v2'"));
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_PAL_FILE1 WHERE FILEID='P2'"));
        // C1 was already present, so it is updated in place, shown by UPDATEDATE being set.
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_PAL_FILE1 WHERE FILEID='C1' AND UPDATEDATE IS NOT NULL"));
    }

    @Test
    @Order(5)
    void oneOffJobsPagesAndToken() {
        Console.runJob(JOB + "UpdateKMSFileName", null);
        // UpdateKMSFileName must rename card k1.
        assertEquals("Inspection manual V1.1", DBSql.getString("SELECT CARDNAME FROM APP_ACT_KMS_CARD WHERE ID='k1'"));
        assertTrue(Console.runJob(JOB + "testfile", null).contains("ok"));
        String page = String.valueOf(Commands.call(SVC + "ToPageService_toIndex", new HashMap<>(Map.of("sid", "admin"))));
        // The index page must contain the board title with its <#sid> placeholder filled in.
        assertTrue(page.contains("流程管理看板") && !page.contains("<#sid>"), page);
        assertTrue(String.valueOf(Commands.call("com.jalmevik.user.apps.integration.controller.GetmeritsController.getHtml", new HashMap<>(Map.of("sid", "admin")))).contains("var sid = 'admin'"));
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID,WSID,PLNAME,PLPARENTID,PLMETHODID,PLLEVEL,PLORDERINDEX) VALUES ('D1',?,'Form','data','data.form',1,1)", WS);
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_PROP (ID,PLID,PROPERTYID,PROPERTYVALUE) VALUES ('pp9','P1','support_files','{\"relationFileId\":\"D1\"}')");
        String INT = "com.jalmevik.user.apps.yili.integration.service.ToPageService_";
        // Reads the session id from the "var sid" script of the frame view. The (?s) replaceAll
        // keeps only the captured id, or returns the whole page if no match is found.
        String sid = String.valueOf(Commands.call(INT + "toFrameView", new HashMap<>(Map.of("sid", "admin", "frameID", "F2")))).replaceAll("(?s).*var sid = '([^']*)'.*", "$1");
        // Form D1 is linked to P1 through the support_files relationFileId. It must be listed for
        // department d1.
        assertTrue(String.valueOf(Commands.call(INT + "frameView", new HashMap<>(Map.of("sid", sid, "departId", "d1", "fileType", "formFile")))).contains("\"ID\":\"D1\""));
        // a form of a file owned by other departments only is left out; a relation to a missing file is skipped
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID,WSID,PLNAME,PLPARENTID,PLMETHODID,PLLEVEL,PLORDERINDEX,ISPUBLISH,ISSTOP,EXT5,EXT6) VALUES ('P3',?,'Other','F2','process.epc',3,3,1,0,'1','dx,dy'),('D2',?,'Form 2','data','data.form',1,2,0,0,NULL,NULL)", WS, WS);
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_PROP (ID,PLID,PROPERTYID,PROPERTYVALUE) VALUES ('pp10','P3','support_files','{\"relationFileId\":\"D2\"}'),('pp11','P1','support_files','{\"relationFileId\":\"GONE\"}')");
        String forms = String.valueOf(Commands.call(INT + "frameView", new HashMap<>(Map.of("sid", sid, "departId", "d1", "fileType", "formFile"))));
        // D2's only owner P3 belongs to dx and dy, so D2 is left out. The relation to GONE is
        // skipped without an error.
        assertTrue(forms.contains("\"ID\":\"D1\"") && !forms.contains("\"ID\":\"D2\""), forms);
        JSONObject token = JSONObject.parseObject(String.valueOf(Commands.call(SVC + "getToken", new HashMap<>(Map.of("sid", "admin")))));
        // getToken must name admin as uid.
        assertEquals("admin", token.getString("uid"));
    }

    @Test
    @Order(6)
    void kmsSignOnThroughTheDigitalTokenService() throws Exception {
        String rest = "http://127.0.0.1:" + System.getProperty("http.port") + "/rest/getUserTokenInfo?digitalYiliToken=";
        // Opens the REST page with token admin and reads the session id from the page script.
        String page = new String(new java.net.URL(rest + "admin").openStream().readAllBytes(), StandardCharsets.UTF_8);
        String sid = page.replaceAll("(?s).*var sid = '([^']*)'.*", "$1");
        // The session must belong to admin.
        assertEquals("admin", DBSql.getString("SELECT USERID FROM SYS_SESSION WHERE SESSIONID=?", sid));
        // The first request recorded by the token server must be a JSON body carrying that token.
        assertTrue(stubs.outside.DigitalTokenServer.sent().get(0).contains("\"token\":\"admin\""));
    }

    @Test
    @Order(7)
    void attrSynAslpStoresTheNodesOfANewVersion() {
        // Copies P1's designer definition to P1v2 so the new version has nodes. The resync must
        // then store n1 under P1v2.
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_DESIGNER (PLID, DEFINITION, MODIFYDATE) SELECT 'P1v2', DEFINITION, MODIFYDATE FROM APP_ACT_COE_PAL_DESIGNER WHERE PLID='P1'");
        Web.callASLP(null, "aslp://com.jalmevik.user.apps.yili.reportform/AttrSynAslp", Map.of("wsId", WS, "fileId", "[\"P1v2\"]"));
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_PAL_FILENODE5 WHERE PLID='P1v2' AND NODEID='n1'"));
    }

    @Test
    @Order(8)
    void syncDataJob4StoresANodeIdKnownUnderAnotherFile() {
        DBSql.update("DELETE FROM BO_EU_PAL_FILENODE6");
        // Node id n1 is already stored, but under file X9.
        DBSql.update("INSERT INTO BO_EU_PAL_FILENODE6 (ID, NODEID, PLID) VALUES ('x1','n1','X9')");
        Console.runJob(JOB + "SyncData_job4", null);
        // job4 must still store P1's two nodes, so an id stored under another file does not block
        // them.
        assertEquals(2, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_PAL_FILENODE6 WHERE PLID='P1'"));
        DBSql.update("DELETE FROM BO_EU_PAL_FILENODE6 WHERE PLID='P1'");
        // With P1's rows deleted, job3 must rebuild both of them.
        Console.runJob(JOB + "SyncData_job3", null);
        assertEquals(2, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_PAL_FILENODE6 WHERE PLID='P1'"));
    }

    @Test
    @Order(20)
    void fileStatisticsCountsAFileOfTwoDepartmentsOfTheUnitOnce() {
        int before = cmd("FileManagementService_fileStatistics", "unit", "d1").getJSONObject("data").getIntValue("publishedCount");
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID,WSID,PLNAME,PLPARENTID,PLMETHODID,PLLEVEL,PLORDERINDEX,ISPUBLISH,ISSTOP,EXT5,EXT6) VALUES ('X20','ws-t20','Shared','F2','process.epc',3,9,1,0,'1','d1,d2')");
        // X20 belongs to d1 and d2, both within unit d1. publishedCount must rise by exactly one,
        // not two.
        assertEquals(before + 1, cmd("FileManagementService_fileStatistics", "unit", "d1").getJSONObject("data").getIntValue("publishedCount"));
    }

    @Test
    @Order(21)
    void citationAnalysisDoesNotCountAReferenceChangedThisMonthLastYearAsAdded() {
        int before = cmd("FileManagementService_citationAnalysis", "fileType", "formFile").getJSONObject("data").getJSONObject("quoteDetail").getIntValue("quoteAdded");
        // Noon on today's date a year ago, so the month matches the current month but the year
        // does not.
        String lastYear = java.time.LocalDate.now().minusYears(1) + " 12:00:00";
        DBSql.update("INSERT INTO BO_EU_PAL_FILE1 (ID,FILEID,PLMETHODID,FILESTATE,MODIFYDATETIME,RELEVANTFILE) VALUES ('t21a','T21A','data.form','1',?,'T21B'),('t21b','T21B','data.form','1',?,NULL)", lastYear, lastYear);
        // The count of added references must stay unchanged.
        assertEquals(before, cmd("FileManagementService_citationAnalysis", "fileType", "formFile").getJSONObject("data").getJSONObject("quoteDetail").getIntValue("quoteAdded"));
        assertEquals("ok", cmd("FileManagementService_citationAnalysis", "field", "all").getString("result")); // 'all' is no frame id
    }

    @Test
    @Order(22)
    void fileStatisticsOfATypeAndUnitLeavesOutAStoppedFileOfAnotherUnit() {
        // X22 is stopped (ISSTOP 1) and owned by dx only, outside unit d1.
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID,WSID,PLNAME,PLPARENTID,PLMETHODID,PLLEVEL,PLORDERINDEX,ISPUBLISH,ISSTOP,EXT5,EXT6) VALUES ('X22','ws-t22','Stopped','F2','process.epc',3,9,1,1,'1','dx')");
        UserContext uc = UserContext.fromUID("admin");
        RequestParams p = new RequestParams(Map.of("fileType", "processFile", "unit", "d1"));
        // Both service variants are built directly with admin's context instead of going through a
        // command. Each must report zero expired process files for d1.
        assertEquals(0, JSONObject.parseObject(new FileManagementService2(uc).fileStatistics(uc, p)).getJSONObject("data").getIntValue("expiredCount"));
        assertEquals(0, JSONObject.parseObject(new FileManagementService4(uc).fileStatistics(uc, p)).getJSONObject("data").getIntValue("expiredCount"));
    }

    @Test
    @Order(30)
    void personalViewLinksAnUnpublishedRelatedFileWithoutThePreviousTaskId() {
        // u30 holds post POS30 named Auditor30, which matches POST on node n30 of X30P. X30P
        // relates X30A and X30B through its space-separated RELEVANTFILE.
        DBSql.update("INSERT INTO ORGUSER (ID, USERID, DEPARTMENTID, POSITION_NO, POSITION_NAME) VALUES ('u30','u30','d1','POS30','Auditor30')");
        DBSql.update("INSERT INTO BO_EU_PAL_FILENODE6 (ID, NODEID, NODETYPE, PLID, POST) VALUES ('x30','n30','method_approval_node','X30P','Auditor30')");
        DBSql.update("INSERT INTO BO_EU_PAL_FILE1 (ID, FILEID, PLNAME, PLMETHODID, FILESTATE, RELEVANTFILE, POLICYTYPE) VALUES"
                + " ('f30p','X30P','Audit','process.epc','1','X30A X30B',NULL), ('f30a','X30A','Rule','control.policy','1',NULL,'regulation'),"
                + " ('f30b','X30B','Draft','control.policy','1',NULL,'regulation')");
        // X30A is published with a publish task, X30B is not published
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID, WSID, PLNAME, PLMETHODID, ISPUBLISH) VALUES ('X30A',?,'Rule','control.policy',1), ('X30B',?,'Draft','control.policy',0)", WS, WS);
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_PUBLISH (ID, WSID, PUBLISHDATE) VALUES ('pub30',?,'2024-05-01')", WS);
        // Only X30A has a publish list row, with task id task-X30A.
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_PUBLISH_LIST (ID, PID, PALREPOSITORYID, TASKID) VALUES ('pl30','pub30','X30A','task-X30A')");
        Map<String, String> paths = new HashMap<>();
        // Node ids join the process id and the related file id, so X30P plus X30A gives X30PX30A.
        // Paths are collected by that id.
        for (Object o : cmd("DataViewService_personalView", "position[0]", "POS30").getJSONObject("data").getJSONArray("nodes")) {
            paths.put(((JSONObject) o).getString("id"), ((JSONObject) o).getString("path"));
        }
        assertTrue(paths.get("X30PX30A").endsWith("&taskId=task-X30A"), paths.toString());
        // X30B's path must end with an empty taskId, so X30A's task id is not carried over to it.
        assertTrue(paths.get("X30PX30B").endsWith("&taskId="), paths.toString());
    }
}

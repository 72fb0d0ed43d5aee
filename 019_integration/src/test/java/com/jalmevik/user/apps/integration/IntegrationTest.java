/*
 * Drives the integration app end to end. A one-time setup starts the host with HTTP port 0 and
 * loads seed.sql. Each test then inserts rows, fires a listener, runs a job or calls a command
 * through the stubs, and checks the result in one of three places: the database, the requests
 * recorded by the outside OA servers, or REST replies read back over HTTP. Every test shares one
 * database and one host, so rows a test inserts stay visible to the others unless it deletes them.
 * Listener and job classes are named by string, each prefixed with P.
 */
package com.jalmevik.user.apps.integration;

import com.evvalio.bpms.util.DBSql;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.Commands;
import stubs.Console;
import stubs.outside.OaServers;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The OA and knowledge integration through the host stand-in, its outside servers served on a port of the test's own. */
class IntegrationTest {
    /**
     * Package prefix joined to relative class names such as "oa.TaskListener" or "job.UpdateOAJob"
     * when a listener, job or command is named by string.
     */
    static final String P = "com.jalmevik.user.apps.integration.";

    @BeforeAll
    static void start() throws Exception {
        // Port 0 asks for any free port. The REST tests later build their URLs from this same
        // property, so they rely on it holding the bound port once the host has started.
        System.setProperty("http.port", "0");
        stubs.Host.main(new String[0]);
        // A missing seed.sql makes getResourceAsStream return null, so readAllBytes fails and the
        // whole class fails in setup.
        try (InputStream in = IntegrationTest.class.getResourceAsStream("/seed.sql")) {
            // Statements are cut only at a semicolon followed by a newline. A semicolon inside a
            // line stays part of its statement, and blank pieces such as trailing whitespace are
            // skipped.
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\n")) if (!sql.isBlank()) DBSql.update(sql);
        }
    }

    /**
     * Builds a listener context from the defaults processInstId p1, taskInstId t1 and uid admin.
     * The kv pairs are then applied in order, so a pair overrides a default. For example,
     * ctx("processInstId","p2") gives p2, t1, admin. An odd-length kv throws
     * ArrayIndexOutOfBoundsException on its last key.
     */
    static Map<String, String> ctx(String... kv) {
        // Map.of is immutable, so it is copied into a HashMap before the overrides are put.
        Map<String, String> m = new HashMap<>(Map.of("processInstId", "p1", "taskInstId", "t1", "uid", "admin"));
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    void taskCreatePushesTheToDoAndLogsTheReply() {
        Console.fireListener(P + "oa.TaskListener", ctx("eventName", "TASK_CREATE"));
        assertTrue(DBSql.getString("SELECT OA_RESULT FROM BO_EU_OA_MOBILEURL WHERE TODOID='t1'").contains("success"));
        assertTrue(OaServers.RECEIVED.stream().anyMatch(r -> r.get("body").contains("<todoid>t1</todoid>")));
    }

    @Test
    void harvestJobsFillTheOaWorkflowTablesButDropVoidedFlows() throws Exception {
        // Row o2 has an empty operator code and empty dates, and its workflow 13 gets no
        // BO_EU_MODEL row below. Only workflow 11 is modelled.
        DBSql.update("INSERT INTO OUTSIDE_OA_REQUEST (ID,REQUESTID,WORKFLOWID,WORKFLOWNAME,ISVALID,VERSION,NODEID,NODENAME,OPERATOR,OPERATORWORKCODE,OPERATEDATE,RECEIVEDATE) VALUES"
                + " ('o1','r100','11','采购申请流程','1','1','n1','部门审批','李四','lisi','2024-05-06 10:00:00','2024-05-06 12:30:00'),('o2','r200','13','旧流程（废）','1','1','n3','审批','赵六','','','')");
        DBSql.update("INSERT INTO BO_EU_MODEL (ID,WORKFLOWID,WORKFLOWNAME) VALUES ('m1','11','采购申请流程')");
        // The all-workflows job runs before the per-workflow job. The argument "2" is passed to
        // that job as given.
        Console.runJob(P + "job.CreategetFlowListALLByWfidJob", "");
        Console.runJob(P + "job.CreategetFlowListByWfidJob", "2");
        // A single-value query, so this only holds while BO_EU_OA_PROCESS yields workflow 11
        // first. The next test therefore deletes its own k1 row again.
        assertEquals("11", DBSql.getString("SELECT WORKFLOWID FROM BO_EU_OA_PROCESS"));
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_PROCESS_NEW WHERE REQUESTID='r100'"));
        assertEquals("李四", DBSql.getString("SELECT OPERATOR FROM BO_EU_OA_PROCESS_TASK WHERE TASKID='o1'"));
        // The REST path is written as the host routes it. The reply must show the assignee by
        // operator work code and the department d2, which this test does not insert. The assertion
        // message prints the whole body on failure.
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + System.getProperty("http.port")
                + "/rest/workfolw/task/history/getTasksByProcessDefId")).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(r.body().contains("\"assignee\":\"lisi\"") && r.body().contains("\"assigneeDeptId\":\"d2\""), r.body());
    }

    @Test
    void workflowListKeepsItsRowsWhenTheOaAnswersAnErrorPage() {
        DBSql.update("INSERT INTO BO_EU_OA_PROCESS (ID,WORKFLOWID,WORKFLOWNAME) VALUES ('k1','12','合同审批流程')");
        // Rerouting /outside/oa/workflow to a plain "Service Unavailable" reply makes the job
        // receive no usable workflow list. The row k1 inserted beforehand must survive that run.
        stubs.Host.route("/outside/oa/workflow", r -> stubs.Host.Response.of("Service Unavailable"));
        try {
            Console.runJob(P + "job.CreategetFlowListALLByWfidJob", "");
            assertEquals("12", DBSql.getString("SELECT WORKFLOWID FROM BO_EU_OA_PROCESS WHERE ID='k1'"));
        } finally {
            // Runs even when the assertion fails. It re-registers the normal OA routes and deletes
            // k1, so later tests sharing the host and database see the usual servers and no k1.
            OaServers.register();
            DBSql.update("DELETE FROM BO_EU_OA_PROCESS WHERE ID='k1'");
        }
    }

    @Test
    void flowHarvestWritesEachOaTaskOnce() {
        DBSql.update("INSERT INTO OUTSIDE_OA_REQUEST (ID,REQUESTID,WORKFLOWID,WORKFLOWNAME,ISVALID,VERSION,NODEID,NODENAME,OPERATOR,OPERATORWORKCODE,OPERATEDATE,RECEIVEDATE) VALUES"
                + " ('o5','r500','15','报销流程','1','1','n5','审批','李四','lisi','2024-05-06 10:00:00','2024-05-06 12:30:00')");
        DBSql.update("INSERT INTO BO_EU_MODEL (ID,WORKFLOWID,WORKFLOWNAME) VALUES ('m5','15','报销流程')");
        // The same harvest runs twice over request o5. It must still leave one task row for o5, so
        // a repeated run updates rather than duplicates.
        Console.runJob(P + "job.CreategetFlowListByWfidJob", "2");
        Console.runJob(P + "job.CreategetFlowListByWfidJob", "2");
        // The source rows are removed before asserting so they don't feed later harvests. The
        // harvested task row itself stays.
        DBSql.update("DELETE FROM OUTSIDE_OA_REQUEST WHERE ID='o5'");
        DBSql.update("DELETE FROM BO_EU_MODEL WHERE ID='m5'");
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_OA_PROCESS_TASK WHERE TASKID='o5'"));
    }

    @Test
    void workflowApisAnswerForATaskStillOpen() throws Exception {
        // Request o6 has an empty receive date, the case the test name calls a task still open.
        DBSql.update("INSERT INTO OUTSIDE_OA_REQUEST (ID,REQUESTID,WORKFLOWID,WORKFLOWNAME,ISVALID,VERSION,NODEID,NODENAME,OPERATOR,OPERATORWORKCODE,OPERATEDATE,RECEIVEDATE) VALUES"
                + " ('o6','r600','16','用印流程','1','1','n6','审批','李四','lisi','2024-05-06 10:00:00','')");
        DBSql.update("INSERT INTO BO_EU_MODEL (ID,WORKFLOWID,WORKFLOWNAME) VALUES ('m6','16','用印流程')");
        try {
            Console.runJob(P + "job.CreategetFlowListByWfidJob", "2");
            // Both history APIs are posted with an empty body. Each must answer code "1" and
            // mention request r600, and the failure message names the API.
            for (String api : new String[] {"process/history/getProcessByProcessDefId", "task/history/getTasksByProcessDefId"}) {
                HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + System.getProperty("http.port")
                        + "/rest/workfolw/" + api)).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
                assertTrue(r.body().contains("\"code\":\"1\"") && r.body().contains("r600"), api + ": " + r.body());
            }
        } finally {
            DBSql.update("DELETE FROM OUTSIDE_OA_REQUEST WHERE ID='o6'");
            DBSql.update("DELETE FROM BO_EU_MODEL WHERE ID='m6'");
        }
    }

    @Test
    void rePushJobsSendTheStoredAndTheHistoryToDos() {
        DBSql.update("INSERT INTO BO_EU_UPDATE_OA (ID,TODOID,CONTENT,PCURL,MOBILEURL,HRCODE,WORKFLOWNAME) VALUES ('u1','t7','制度发布','http://x/r/or?a=1&b=2','','zs.oa','流程发布')");
        Console.runJob(P + "job.UpdateOADAIBANJob", "");
        assertTrue(OaServers.RECEIVED.stream().anyMatch(r -> r.get("body").contains("<todoid>t7</todoid>") && r.get("body").contains("a=1&amp;b=2")));
        Console.runJob(P + "job.UpdateOAJob", "");
        assertTrue(DBSql.getString("SELECT OA_RESULT FROM BO_EU_OA_MOBILEURL WHERE TODOID='t0'").contains("success"));
    }

    @Test
    void contractToReadLogsEachUserOfTheScopeWithSubDepartments() throws Exception {
        DBSql.update("INSERT INTO WFC_PROCESS (ID,PROCESSDEFID,PROCESSTITLE,CREATEUSER,CONTROLSTATE,STARTTIME) VALUES ('p3','obj_fb1c7a54b98b412187388c8bab407362','仓储制度发布','zhangsan','end',NOW())");
        DBSql.update("INSERT INTO WFH_TASK (ID,PROCESSINSTID,PROCESSDEFID,ACTIVITYDEFID,TASKTITLE,TARGET,TASKSTATE) VALUES ('t3','p3','obj_fb1c7a54b98b412187388c8bab407362','a2','审批','zhangsan',1)");
        // SEND_SCOP "0" with SEND_SCOPE_ORG d1 limits the send to department d1 and the
        // departments below it. The three expected users come from seeded org data.
        DBSql.update("INSERT INTO BO_ACT_COE_PUBLISH (ID,BINDID,PROCESS_TITLE,OPTIONTYPE,SEND_SCOP,SEND_SCOPE_ORG) VALUES ('pb3','p3','仓储制度发布','1','0','d1')");
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_OUTPUTTASK (ID,WSID,PROFILEID) VALUES ('ot3','ws1','com.evvalio.apps.coe.pal.output.pr')");
        // n3 is the new file and o3 the old one, which carries card3 in EXT4. The change record
        // below links them through CHANGEDFILEIDNEW and CHANGEFILEID.
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID,WSID,PLNAME,PLPARENTID,PLMETHODID,PLCATEGORY,EXT4) VALUES ('n3','ws1','仓储流程','f9','process.epc','process',''),('o3','ws1','仓储流程','f9','process.epc','process','card3')");
        DBSql.update("INSERT INTO BO_ACT_COE_PUBLISH_C (ID,BINDID,CHANGEDFILEIDNEW,CHANGEFILEID,TASKID) VALUES ('pc3','p3','n3','o3','ot3')");
        // The job argument is the process instance id and the task id joined by a comma.
        Console.runJob(P + "job.SendReadBycontract", "p3,t3");
        assertEquals("[admin, lisi, zhangsan]", DBSql.getList("SELECT USERNAMES FROM BO_EU_PAL_SEND_LOG WHERE PROCESSID='p3' ORDER BY USERNAMES", String.class).toString());
        assertEquals("3", DBSql.getString("SELECT SENDNUM FROM BO_EU_PAL_READ_LOG WHERE PROCESSID='p3'"));
        // The old version's card reference in EXT4 must be emptied once the new one is sent.
        assertEquals("", DBSql.getString("SELECT EXT4 FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID='o3'"));
        // BO_ACT_DATAID rows are written after the job returns. The test polls up to 100 times at
        // 100 ms, about ten seconds, for three rows before asserting.
        for (int i = 0; i < 100 && DBSql.getInt("SELECT COUNT(*) FROM BO_ACT_DATAID WHERE PROCESSID='p3'") < 3; i++) Thread.sleep(100);
        assertEquals(3, DBSql.getInt("SELECT COUNT(*) FROM BO_ACT_DATAID WHERE PROCESSID='p3'"));
        assertTrue(!DBSql.getString("SELECT ENDTIMES FROM BO_EU_PAL_READ_LOG WHERE PROCESSID='p3'").isEmpty());
        // scope 1 with no departments: everybody of the company
        DBSql.update("UPDATE ORGDEPARTMENT SET COMPANYID='8911e732-b42a-4556-853f-ad32761bcbee',LAYER=1 WHERE ID='d1'");
        // Reuses task t3 from the first part. Scope "1" without SEND_SCOPE_ORG must reach every
        // user of the company that d1 was just given, three send-log rows in all.
        DBSql.update("INSERT INTO WFC_PROCESS (ID,PROCESSDEFID,PROCESSTITLE,CREATEUSER,CONTROLSTATE,STARTTIME) VALUES ('p4','obj_fb1c7a54b98b412187388c8bab407362','全员制度发布','zhangsan','end',NOW())");
        DBSql.update("INSERT INTO BO_ACT_COE_PUBLISH (ID,BINDID,PROCESS_TITLE,OPTIONTYPE,SEND_SCOP) VALUES ('pb4','p4','全员制度发布','1','1')");
        Console.runJob(P + "job.SendReadBycontract", "p4,t3");
        assertEquals("3", DBSql.getString("SELECT COUNT(*) FROM BO_EU_PAL_SEND_LOG WHERE PROCESSID='p4'"));
    }

    @Test
    void contractToReadReachesUsersTwoDepartmentsDown() {
        // Builds a chain d7 > d8 > d9 with a single user in d9. A scope naming d7 must therefore
        // reach wangwu two levels down and nobody else.
        DBSql.update("INSERT INTO ORGDEPARTMENT (ID,DEPARTMENTNAME,PARENTDEPARTMENTID) VALUES ('d7','质量部',NULL),('d8','质量一科','d7'),('d9','质量一组','d8')");
        DBSql.update("INSERT INTO ORGUSER (ID,USERID,USERNAME,CLOSED,DEPARTMENTID) VALUES ('9','wangwu','王五',0,'d9')");
        DBSql.update("INSERT INTO WFC_PROCESS (ID,PROCESSDEFID,PROCESSTITLE,CREATEUSER,CONTROLSTATE,STARTTIME) VALUES ('p7','obj_fb1c7a54b98b412187388c8bab407362','质量制度发布','zhangsan','end',NOW())");
        DBSql.update("INSERT INTO WFH_TASK (ID,PROCESSINSTID,PROCESSDEFID,ACTIVITYDEFID,TASKTITLE,TARGET,TASKSTATE) VALUES ('t7','p7','obj_fb1c7a54b98b412187388c8bab407362','a2','审批','zhangsan',1)");
        DBSql.update("INSERT INTO BO_ACT_COE_PUBLISH (ID,BINDID,PROCESS_TITLE,OPTIONTYPE,SEND_SCOP,SEND_SCOPE_ORG) VALUES ('pb7','p7','质量制度发布','1','0','d7')");
        Console.runJob(P + "job.SendReadBycontract", "p7,t7");
        assertEquals("[wangwu]", DBSql.getList("SELECT USERNAMES FROM BO_EU_PAL_SEND_LOG WHERE PROCESSID='p7'", String.class).toString());
    }

    @Test
    void testEventTakesTheDepartmentScope() {
        // Bound to ctx's default process p1. Scope "0" on d2 must write d2's user, lisi, into
        // BO_EU_YEUWS.
        DBSql.update("INSERT INTO BO_EU_WCY_TEST (ID,BINDID,SEND_SCOP,SEND_SCOPE_ORG) VALUES ('w1','p1','0','d2')");
        Console.fireListener(P + "event.TestEvent", ctx());
        assertEquals("lisi", DBSql.getString("SELECT USER_CODE FROM BO_EU_YEUWS"));
    }

    @Test
    void testEventLeavesClosedPostHoldersOutOfTheDepartmentScope() {
        // zhouqi is closed (CLOSED 1) yet sits in d2 with post P7, exactly what the scope below
        // names.
        DBSql.update("INSERT INTO ORGUSER (ID,USERID,USERNAME,CLOSED,DEPARTMENTID,POSITION_NO,USERNO) VALUES ('17','zhouqi','周七',1,'d2','P7','u17')");
        DBSql.update("INSERT INTO WFC_PROCESS (ID,PROCESSDEFID,PROCESSTITLE,CREATEUSER,CONTROLSTATE) VALUES ('p2','obj_t','范围测试','admin','active')");
        DBSql.update("INSERT INTO BO_EU_WCY_TEST (ID,BINDID,SEND_SCOP,SEND_SCOPE_ORG,SEND_SCOPE_POST) VALUES ('w2','p2','0','d2','P7')");
        Console.fireListener(P + "event.TestEvent", ctx("processInstId", "p2"));
        // The count is read before cleanup and asserted after it. This way the closed user and the
        // result table are removed even when the assertion fails.
        int closed = DBSql.getInt("SELECT COUNT(*) FROM BO_EU_YEUWS WHERE USER_CODE='zhouqi'");
        DBSql.update("DELETE FROM ORGUSER WHERE ID='17'");
        DBSql.update("DELETE FROM BO_EU_YEUWS");
        assertEquals(0, closed);
    }

    @Test
    void metricsFirstCountsTheIndicatorsOfTheWholeNumberPrefix() {
        DBSql.update("INSERT INTO BO_EU_LCJG (ID,JG_NAME,LC_NAME,CREATEDATE) VALUES ('lc1','战略流程','1.1 战略管理',NOW())");
        // The L1 framework named "1.1 ..." is flagged EXT5 "1". The indicators sit under "1.1 ..."
        // and "1.2 ...", and num1 must hold the single whole-number prefix "1".
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID,WSID,PLNAME,PLPARENTID,PLMETHODID,PLCATEGORY,EXT5) VALUES ('m1','ws1','1.1 战略管理','process','process.framework','process','1')");
        DBSql.update("INSERT INTO BO_EU_PER_IND_LIB (ID,SYNCHRONOUS_HOME) VALUES ('pi1','1.1 战略管理'),('pi2','1.2 战略执行')");
        assertTrue(String.valueOf(Commands.call(P + "controller.GetmeritsController.getMetritsFirst", Map.of("sid", "admin", "departname", "全部"))).contains("\"num1\":[{\"name\":\"1\"}]"));
    }

    @Test
    void addKnowAcGrantsTheScopeDepartmentsOnThePublishedCard() {
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID,WSID,PLNAME,PLPARENTID,PLCATEGORY,PLMETHODID,EXT4) VALUES ('x1','ws1','仓储流程','f9','process','process.epc','cardx')");
        // A change record bound to p1 points at x1, whose EXT4 is cardx. The job must grant that
        // card to department d1, which comes from the seeded scope of p1.
        DBSql.update("INSERT INTO BO_ACT_COE_PUBLISH_C (ID,BINDID,CHANGEDFILEIDNEW) VALUES ('pcx','p1','x1')");
        Console.runJob(P + "job.AddKnowACJob", "");
        assertEquals("{\"assignmentId\":\"d1\",\"assignmentType\":\"department\"}", DBSql.getString("SELECT ACL FROM APP_ACT_KMS_ACL WHERE CARDID='cardx'"));
    }

    @Test
    void addKnowAcGrantsTheUsersOfAParentDepartmentToo() {
        // Both users get EXT2 L9, the level named in SEND_SCOPE_LEVEL of pb5. With scope
        // department d1, each of them must receive a user ACL on card5.
        DBSql.update("UPDATE ORGUSER SET EXT2='L9' WHERE USERID IN ('zhangsan','lisi')");
        DBSql.update("INSERT INTO BO_ACT_COE_PUBLISH (ID,BINDID,PROCESS_TITLE,OPTIONTYPE,SEND_SCOP,SEND_SCOPE_ORG,SEND_SCOPE_LEVEL) VALUES ('pb5','p5','职级制度发布','1','0','d1','L9')");
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID,WSID,PLNAME,PLPARENTID,PLCATEGORY,PLMETHODID,EXT4) VALUES ('x5','ws1','职级流程','f9','process','process.epc','card5')");
        DBSql.update("INSERT INTO BO_ACT_COE_PUBLISH_N (ID,BINDID,PUBLISHFILEID) VALUES ('pn5','p5','x5')");
        Console.runJob(P + "job.AddKnowACJob", "");
        // DISTINCT and ORDER BY keep the expected list free of duplicate grants and of insertion
        // order.
        assertEquals("[{\"assignmentId\":\"lisi\",\"assignmentType\":\"user\"}, {\"assignmentId\":\"zhangsan\",\"assignmentType\":\"user\"}]",
                DBSql.getList("SELECT DISTINCT ACL FROM APP_ACT_KMS_ACL WHERE CARDID='card5' ORDER BY ACL", String.class).toString());
    }

    @Test
    void retryListenerResendsTheToDoAndKeepsTheReply() {
        DBSql.update("INSERT INTO WFC_PROCESS (ID,PROCESSDEFID,PROCESSTITLE,CREATEUSER,CONTROLSTATE) VALUES ('pr1','obj_ef1918ca','待办重发','admin','active')");
        DBSql.update("INSERT INTO BO_EU_FAID_DATA (ID,BINDID,CHANGED,PROCESS_ID,TASK_ID) VALUES ('fd1','pr1','1','p1','t1')");
        Console.fireListener(P + "event.ProcessAfterData", ctx("processInstId", "pr1"));
        assertTrue(DBSql.getString("SELECT OA_RESULT FROM BO_EU_FAID_DATA WHERE ID='fd1'").contains("Envelope"));
    }

    @Test
    void toReadJobKeepsTheDataIdTheOaGives() {
        Console.runJob(P + "job.TestSendOARead", "p1,t1");
        // Only requires that some non-null data id is stored for p1.
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM BO_ACT_DATAID WHERE PROCESSID='p1' AND DATAID IS NOT NULL"));
    }

    @Test
    void knowledgeJobsBuildDimensionsAndPublishCards() {
        // f1 is a level-1 framework and e1 an EPC process under it. Both are published.
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID,WSID,PLNAME,PLPARENTID,PLVERSIONID,PLVER,PLMETHODID,PLCATEGORY,PLLEVEL,PLORDERINDEX,ISPUBLISH) VALUES"
                + " ('f1','ws1','采购管理','process','f1',1,'process.framework','process',1,1,1),('e1','ws1','供应商准入流程','f1','e1',1,'process.epc','process',2,1,1)");
        Console.runJob(P + "event.createDimensionJob", "");
        // The dimension job stores the new dimension id in f1's EXT4. The assertion looks that
        // dimension up by its id.
        String dim = DBSql.getString("SELECT EXT4 FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID='f1'");
        assertEquals("采购管理", DBSql.getString("SELECT DIMENSIONNAME FROM APP_ACT_KMS_DIMENSION WHERE ID=?", dim));
        Console.runJob(P + "event.CreateDataKnow", "");
        // CreateDataKnow stores e1's card id in e1's EXT4, and that card must be published.
        String card = DBSql.getString("SELECT EXT4 FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID='e1'");
        assertEquals(1, DBSql.getInt("SELECT ISPUBLISHED FROM APP_ACT_KMS_CARD WHERE ID=?", card));
    }

    @Test
    void createDataKnowGivesAProcessWhoseNameStartsAnotherItsOwnCard() {
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID,WSID,PLNAME,PLPARENTID,PLVERSIONID,PLVER,PLMETHODID,PLCATEGORY,PLLEVEL,PLORDERINDEX,ISPUBLISH) VALUES ('g1','ws1','质检流程','f1','g1',1,'process.epc','process',2,2,1)");
        Console.runJob(P + "event.CreateDataKnow", "");
        // g2's name is a prefix of g1's, whose card the first run already made. The second run
        // must give g2 a card of its own instead of matching g1's.
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID,WSID,PLNAME,PLPARENTID,PLVERSIONID,PLVER,PLMETHODID,PLCATEGORY,PLLEVEL,PLORDERINDEX,ISPUBLISH) VALUES ('g2','ws1','质检','f1','g2',1,'process.epc','process',2,3,1)");
        Console.runJob(P + "event.CreateDataKnow", "");
        // g2's card name must start with its own name followed by "V", while only one card starts
        // with g1's name.
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM APP_ACT_KMS_CARD C JOIN APP_ACT_COE_PAL_REPOSITORY R ON R.EXT4=C.ID WHERE R.ID='g2' AND C.CARDNAME LIKE '质检V%'"));
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM APP_ACT_KMS_CARD WHERE CARDNAME LIKE '质检流程%'"));
    }

    @Test
    void oauthProfilesSignInTheUserTheyResolve() throws Exception {
        // A code resolving to zhangsan signs that user in, and validate returns the user id.
        assertTrue(new com.jalmevik.user.apps.integration.oauth.OauthLogin().validate(new com.evvalio.bpms.server.RequestParams(Map.of("code", "zhangsan"))).equals("zhangsan"));
        // OauthLoginView inherits ProcessOathLogin. For a code resolving to nobody, validate
        // returns null.
        assertEquals(null, new com.jalmevik.user.apps.integration.oauth.OauthLoginView().validate(new com.evvalio.bpms.server.RequestParams(Map.of("code", "nobody"))));
    }

    @Test
    void aCasAccountOrUserCodeAloneSignsInNobody() throws Exception {
        // Without a code parameter, a usercode or casaccount alone yields null.
        assertEquals(null, new com.jalmevik.user.apps.integration.oauth.ProcessOathLogin().validate(new com.evvalio.bpms.server.RequestParams(Map.of("usercode", "zhangsan"))));
        assertEquals(null, new com.jalmevik.user.apps.integration.oauth.ProcessOathLogin().validate(new com.evvalio.bpms.server.RequestParams(Map.of("casaccount", "zs.cas"))));
    }

    @Test
    void dashboardTableAnswersForAnL1WithoutChildren() {
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID,WSID,PLNAME,PLPARENTID,PLMETHODID,PLCATEGORY,EXT5,PLORDERINDEX) VALUES ('h1','ws1','20 质量管理','process','process.framework','process','1',1)");
        // h1 is an L1 framework with no children. The table command must still answer with the L3
        // indicator heading.
        assertTrue(String.valueOf(Commands.call(P + "controller.GetmeritsController.getTable2Data", Map.of("sid", "admin", "plname", "20 质量管理", "departname", "全部"))).contains("L3流程绩效指标"));
    }

    @Test
    void dashboardAndFormCommandsAnswer() {
        // With the seeded data, getFirst answers an empty JSON array.
        assertEquals("[]", String.valueOf(Commands.call(P + "controller.GetmeritsController.getFirst", Map.of("sid", "admin"))));
        assertTrue(String.valueOf(Commands.call("com.yili_form_page_open", Map.of("sid", "zhangsan", "processInstId", "p1", "taskInstId", "t1"))).contains("采购管理制度发布"));
        DBSql.update("INSERT INTO BO_ACT_PROCESSMANAGER (ID,ORGDEPART,DEAPRTMNUM,PROCESSMNUMBER) VALUES ('pm1','流程管理部','zhangsan','lisi')");
        // After the manager row is inserted, getProcessCenter run as lisi must write a publish
        // row. Its department name and proofreader, joined with SQL's || operator, must give the
        // expected text.
        Commands.call(P + "controller.GetSomeIndexController.getProcessCenter", Map.of("sid", "lisi"));
        assertEquals("流程管理二部zhangsan", DBSql.getString("SELECT APPLYDEPTNAME||DEPARTMENT_PROOFREADER FROM BO_ACT_COE_PUBLISH WHERE APPLYUSERID='lisi'"));
    }
}

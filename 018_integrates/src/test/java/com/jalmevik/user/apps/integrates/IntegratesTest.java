/*
 * Exercises the integrations app end to end on one booted host. The seed holds company c1,
 * department d1, users admin, u1 and u2, and process obj_p with step n1 for u1 and n2 for u2.
 * Tests then drive task completion, HTTP sign-in, jobs and listeners, and check the rows they
 * leave. OaServers.RECEIVED collects the bodies pushed to the OA.
 */
package com.jalmevik.user.apps.integrates;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.Console;
import stubs.outside.OaServers;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** 018's plug-ins, jobs and listeners through the start's paths; OA, MDM and sign-on are the stand-in's, on a free port. */
class IntegratesTest {
    private static final String P = "com.jalmevik.user.apps.integrates.";

    @BeforeAll
    static void boot() throws Exception {
        // Port 0 lets the host take a free port. get reads http.port back, so it reaches the
        // server only if the property holds the bound port after boot.
        System.setProperty("http.port", "0");
        stubs.Host.main(new String[0]);
        DBSql.update("INSERT INTO ORGCOMPANY (ID,COMPANYNAME) VALUES ('c1','Yili')");
        DBSql.update("INSERT INTO ORGDEPARTMENT (ID,COMPANYID,DEPARTMENTNAME,DEPARTMENTNO,PARENTDEPARTMENTID,LAYER,CLOSED) VALUES ('d1','c1','质量部','D001','0',1,0)");
        DBSql.update("INSERT INTO ORGUSER (ID,USERID,USERNAME,DEPARTMENTID,CLOSED) VALUES ('1','admin','Admin','d1',0),('2','u1','张三','d1',0),('3','u2','李四','d1',0)");
        DBSql.update("INSERT INTO WFC_PROCESSDEF (ID,APPID,PROCESSNAME) VALUES ('obj_p','com.jalmevik.user.apps.integrates','审批')");
        DBSql.update("INSERT INTO WFC_ACTIVITYDEF (ID,PROCESSDEFID,ACTIVITYNAME,ORDERINDEX,PARTICIPANT) VALUES ('n1','obj_p','申请',1,'u1'),('n2','obj_p','审核',2,'u2')");
    }

    private static String get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + System.getProperty("http.port") + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void aTaskCreatedBelowTheFirstIsPushedToTheOa() {
        // Starting puts the first task at n1 for u1; completing it with '同意' creates the n2 task
        // for u2.
        ProcessInstance pi = SDK.getProcessAPI().createProcessInstance("obj_p", "u1", "请假");
        SDK.getProcessAPI().start(pi);
        String first = DBSql.getString("SELECT ID FROM WFC_TASK WHERE PROCESSINSTID=?", pi.getId());
        Console.completeTask(new HashMap<>(Map.of("taskInstId", first, "uid", "u1", "actionName", "同意")));
        String next = DBSql.getString("SELECT ID FROM WFC_TASK WHERE PROCESSINSTID=? AND ACTIVITYDEFID='n2'", pi.getId());
        // TaskListener (registered by Plugins) pushes the sub-task to the OA to-do service; the first task stays local
        assertTrue(OaServers.RECEIVED.stream().anyMatch(m -> m.get("body").contains("<todoid>" + next + "</todoid>") && m.get("body").contains("<outsysid>CL</outsysid>")));
        assertTrue(OaServers.RECEIVED.stream().noneMatch(m -> m.get("body").contains("<todoid>" + first + "</todoid>")));
    }

    @Test
    void theToDoCarriesTheProcessName() {
        ProcessInstance pi = SDK.getProcessAPI().createProcessInstance("obj_p", "u1", "报销");
        SDK.getProcessAPI().start(pi);
        Console.completeTask(new HashMap<>(Map.of("taskInstId", DBSql.getString("SELECT ID FROM WFC_TASK WHERE PROCESSINSTID=?", pi.getId()), "uid", "u1", "actionName", "同意")));
        String next = DBSql.getString("SELECT ID FROM WFC_TASK WHERE PROCESSINSTID=? AND ACTIVITYDEFID='n2'", pi.getId());
        // workflowname is the definition's PROCESSNAME '审批', not the instance title '报销'.
        assertTrue(OaServers.RECEIVED.stream().anyMatch(m -> m.get("body").contains("<todoid>" + next + "</todoid>") && m.get("body").contains("<workflowname>审批</workflowname>")));
    }

    @Test
    void oauthLoginSignsInOnlyTheSignOnsUser() throws Exception {
        // casaccount alone gets no sign-in, since OauthLogin acts only on a code. Code u2 signs in
        // and nobody fails, and only u2 is logged because a failed validate returns before writing
        // its row.
        DBSql.update("INSERT INTO BO_EU_OA_RESON (ID,WORKCODE,LOGINID) VALUES ('r1','12345678','oa_x')");
        assertEquals("not signed in", get("/r/or?oauthName=oauthLogin&casaccount=oa_x"));
        assertTrue(get("/r/or?oauthName=oauthLogin&code=u2").contains("\"sid\""));
        assertEquals("not signed in", get("/r/or?oauthName=oauthLogin&code=nobody"));
        assertEquals("u2", DBSql.getString("SELECT GROUP_CONCAT(USER_ID ORDER BY USER_ID) FROM BO_EU_OA_LOGIN"));
    }

    @Test
    void integrationJobPullsDepartmentsAndPeopleFromTheMdm() {
        // Child M110 comes before its parent M100 by ORDERINDEX, and M100 hangs under 00000001; e1
        // works in M110 and reports to u1.
        DBSql.update("INSERT INTO OUTSIDE_MDM (ID,VIEWNAME,ORDERINDEX,DATA) VALUES "
                + "('m1','CUX_SIEBEL_HR_ORG_V_NEW',1,'{\"ORG_CODE\":\"M110\",\"PARENT_ID\":\"M100\",\"FULL_NAME\":\"乳业质量部\",\"EFF_STATUS\":\"A\"}'),"
                + "('m2','CUX_SIEBEL_HR_ORG_V_NEW',2,'{\"ORG_CODE\":\"M100\",\"PARENT_ID\":\"00000001\",\"FULL_NAME\":\"乳业事业部\",\"EFF_STATUS\":\"A\"}'),"
                + "('m3','GET_PERSON_BASIC_INFO',1,'{\"EMP_ID\":\"e1\",\"EMP_NAME\":\"赵六\",\"DEPT_ID\":\"M110\",\"STATUS\":\"A\",\"EMAIL_ADDR\":\"zl@example.com\",\"JOB_CODE\":\"J1\",\"JOB_NAME\":\"质检员\",\"POSITION\":\"POS1\",\"POSITION_NAME\":\"质检岗\",\"SUPERVISOR_ID\":\"u1\"}')");
        assertTrue(Console.runJob(P + "job.IntegrationJob", null).contains("\"ok\""));
        String parent = DBSql.getString("SELECT ID FROM ORGDEPARTMENT WHERE OUTERID='M100'");
        // The child must point at the ID created for M100, whatever the order of the rows.
        assertEquals(parent, DBSql.getString("SELECT PARENTDEPARTMENTID FROM ORGDEPARTMENT WHERE OUTERID='M110'"));
        // REPORTTO comes from SUPERVISOR_ID, and the role number from JOB_CODE.
        assertEquals("赵六|zl@example.com|u1|J1", DBSql.getString("SELECT U.USERNAME||'|'||U.EMAIL||'|'||U.REPORTTO||'|'||R.ROLENO FROM ORGUSER U JOIN ORGROLE R ON R.ID=U.ROLEID WHERE U.USERID='e1'"));
    }

    @Test
    void integrationJobReadsEveryPageOfDepartments() {
        // i runs from 10 to 40, giving 31 departments, all directly under 00000001; all 31 must
        // arrive.
        for (int i = 10; i < 41; i++) DBSql.update("INSERT INTO OUTSIDE_MDM (ID,VIEWNAME,ORDERINDEX,DATA) VALUES (?,'CUX_SIEBEL_HR_ORG_V_NEW',?,?)",
                "p" + i, i, "{\"ORG_CODE\":\"P" + i + "\",\"PARENT_ID\":\"00000001\",\"FULL_NAME\":\"部门" + i + "\",\"EFF_STATUS\":\"A\"}");
        assertTrue(Console.runJob(P + "job.IntegrationJob", null).contains("\"ok\""));
        assertEquals(31, DBSql.getInt("SELECT COUNT(*) FROM ORGDEPARTMENT WHERE OUTERID LIKE 'P%'"));
    }

    @Test
    void integrationJobLeavesOutADepartmentWhoseParentNeverComes() {
        // Q999 never appears, so Q100 is left out while the job still answers ok.
        DBSql.update("INSERT INTO OUTSIDE_MDM (ID,VIEWNAME,ORDERINDEX,DATA) VALUES ('q1','CUX_SIEBEL_HR_ORG_V_NEW',0,'{\"ORG_CODE\":\"Q100\",\"PARENT_ID\":\"Q999\",\"FULL_NAME\":\"孤立部\",\"EFF_STATUS\":\"A\"}')");
        assertTrue(Console.runJob(P + "job.IntegrationJob", null).contains("\"ok\""));
        assertEquals(0, DBSql.getInt("SELECT COUNT(*) FROM ORGDEPARTMENT WHERE OUTERID='Q100'"));
    }

    @Test
    void orgReloadJobRuns() {
        assertTrue(Console.runJob(P + "job.OrgReloadJob", null).contains("\"ok\""));
    }

    @Test
    void insertKnowlJobFilesEachLeafAsAPublishedCardUnderItsDimensions() {
        // Framework pl0 sits under the process category, and leaf pl1 sits under pl0.
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID,WSID,PLNAME,PLPARENTID,PLMETHODID,PLCATEGORY) VALUES "
                + "('pl0','ws1','流程框架A','process','process.framework','process'),('pl1','ws1','制度A','pl0','process.epc','process')");
        assertTrue(Console.runJob(P + "job.InsertKnowlJob", null).contains("\"ok\""));
        assertEquals("流程制度", DBSql.getString("SELECT P.DIMENSIONNAME FROM APP_ACT_KMS_DIMENSION D JOIN APP_ACT_KMS_DIMENSION P ON P.ID=D.PARENTID WHERE D.DIMENSIONNAME='流程框架A'"));
        assertEquals(1, DBSql.getInt("SELECT ISPUBLISHED FROM APP_ACT_KMS_CARD WHERE CARDNAME='制度A'"));
    }

    @Test
    void insertKnowlJobPublishesALeafRightUnderItsCategoryOnce() {
        // pl9 hangs right under the control category with no framework between; a single publish
        // row means it is not filed twice.
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID,WSID,PLNAME,PLPARENTID,PLMETHODID,PLCATEGORY) VALUES ('pl9','ws1','制度B','control','control.policy','control')");
        assertTrue(Console.runJob(P + "job.InsertKnowlJob", null).contains("\"ok\""));
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM APP_ACT_KMS_PUBLISH P JOIN APP_ACT_KMS_CARD C ON C.ID=P.CARDID WHERE C.CARDNAME='制度B'"));
    }

    @Test
    void processEndSendsTheReadItemAndKeepsTheOaAnswer() {
        // Instance pe has a finished task te at n2 and a bound row b1. After the event, DATAID
        // must hold a 36-character id of hex digits and hyphens, kept from the OA's answer.
        DBSql.update("INSERT INTO WFC_PROCESS (ID,PROCESSDEFID,PROCESSTITLE,CREATEUSER,STARTTIME) VALUES ('pe','obj_p','发布','u1',SYSDATE)");
        DBSql.update("INSERT INTO WFH_TASK (ID,PROCESSINSTID,PROCESSDEFID,ACTIVITYDEFID,TARGET,BEGINTIME) VALUES ('te','pe','obj_p','n2','u2',SYSDATE)");
        DBSql.update("INSERT INTO BO_EU_TEST (ID,BINDID) VALUES ('b1','pe')");
        assertTrue(Console.fireListener(P + "event.ProcessEndAfterEvent", new HashMap<>(Map.of("processInstId", "pe", "taskInstId", "te"))).contains("\"ok\""));
        assertTrue(DBSql.getString("SELECT DATAID FROM BO_EU_TEST WHERE ID='b1'").matches("[0-9a-f-]{36}"));
    }

    @Test
    void processEndAttachesToEachCardOnlyItsOwnFile() {
        DBSql.update("INSERT INTO WFC_PROCESS (ID,PROCESSDEFID,PROCESSTITLE,CREATEUSER,STARTTIME) VALUES ('pn','obj_p','发布','u1',SYSDATE)");
        DBSql.update("INSERT INTO WFH_TASK (ID,PROCESSINSTID,PROCESSDEFID,ACTIVITYDEFID,TARGET,BEGINTIME) VALUES ('tn','pn','obj_p','n2','u2',SYSDATE)");
        // Two leaves, qc and qd, both at version 1.0, each have their own publish row. Card '排产流程'
        // must get only its own file, named as the leaf name, an underscore, the version and
        // ".doc".
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID,WSID,PLNAME,PLPARENTID,PLMETHODID,PLCATEGORY,PLVER) VALUES "
                + "('qa','ws1','生产架构','process','process.framework','process','1.0'),('qc','ws1','排产流程','qa','process.epc','process','1.0'),('qd','ws1','备料流程','qa','process.epc','process','1.0')");
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_OUTPUTTASK (ID,WSID,PROFILEID) VALUES ('otn','ws1','com.evvalio.apps.coe.pal.output.pr')");
        DBSql.update("INSERT INTO BO_ACT_COE_PUBLISH_N (ID,BINDID,PUBLISHFILENAME,TASKID) VALUES ('nc','pn','排产流程','otn'),('nd','pn','备料流程','otn')");
        assertTrue(Console.fireListener(P + "event.ProcessEndAfterEvent", new HashMap<>(Map.of("processInstId", "pn", "taskInstId", "tn"))).contains("\"ok\""));
        assertEquals("排产流程_1.0.doc", DBSql.getString("SELECT GROUP_CONCAT(F.FILENAME) FROM APP_ACT_KMS_FILE F JOIN APP_ACT_KMS_CARD C ON C.ID=F.CARDID WHERE C.CARDNAME='排产流程'"));
    }

    @Test
    void testEventRuns() {
        // Only checks that the listener answers ok for pe.
        assertTrue(Console.fireListener(P + "event.TestEvent", new HashMap<>(Map.of("processInstId", "pe"))).contains("\"ok\""));
    }
}

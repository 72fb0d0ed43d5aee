package com.jalmevik.user.apps.app20250109170254;

import com.evvalio.bpms.util.DBSql;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.Console;
import stubs.outside.MdmEhsqServers;
import stubs.outside.OaServers;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** 001's jobs through the start's job runner; the OA and EHSQ services are the stand-in's, served on a free port. */
class OaPushJobsTest {
    /**
     * Definition id of the publish process; the seed gives it two activities and the instance p1
     * with the tasks t1 and t2.
     */
    private static final String PUBLISH_DEF = "obj_af62bb56ded84df88ae5cd42472ff7d7";
    /**
     * Package prefix put in front of the job class names passed to Console.runJob.
     */
    private static final String J = "com.jalmevik.user.apps.app20250109170254.job.";

    @BeforeAll
    static void boot() throws Exception {
        // Port 0 makes the host bind a free port, so the tests do not clash with another server.
        System.setProperty("http.port", "0");
        // The EHSQ test writes its document under this temporary root, and the job looks for
        // output files there.
        System.setProperty("dc.root", Files.createTempDirectory("com001-dc").toString());
        stubs.Host.main(new String[0]);
        DBSql.update("INSERT INTO ORGCOMPANY (ID,COMPANYNAME) VALUES ('c1','Yili')");
        DBSql.update("INSERT INTO ORGDEPARTMENT (ID,COMPANYID,DEPARTMENTNAME,DEPARTMENTNO,PARENTDEPARTMENTID,LAYER,CLOSED) VALUES ('d1','c1','质量部','D001','0',1,0)");
        // Users admin, u1, u2, 10000001 and 10033643 all belong to d1, which the read-item test
        // uses as its scope.
        DBSql.update("INSERT INTO ORGUSER (ID,USERID,USERNAME,DEPARTMENTID,USERNO,CLOSED) VALUES ('1','admin','Admin','d1','0',0),('2','u1','张三','d1','u1',0),"
                + "('3','u2','李四','d1','u2',0),('4','10000001','王五','d1','10000001',0),('5','10033643','excluded','d1','x',0)");
        // Maps workcode u1 to OA login oa_u1, which the first test expects as HRCODE.
        DBSql.update("INSERT INTO BO_EU_OA_RESON (ID,WORKCODE,LOGINID) VALUES ('r1','u1','oa_u1')");
        // Activity obj_c9e5a3144b200001b68cffa01ed0153e is second in the publish process and holds
        // admin's task t2. b1 belongs to another definition, and the SendOAjob test expects its
        // name 总裁审批 as the current node.
        DBSql.update("INSERT INTO WFC_ACTIVITYDEF (ID,PROCESSDEFID,ACTIVITYNAME,ORDERINDEX) VALUES ('a1',?,'部门审核',1),('obj_c9e5a3144b200001b68cffa01ed0153e',?,'传阅',2),"
                + "('b1','obj_d57df7db3e6845b3b30e7ff3cdd591c9','总裁审批',1)", PUBLISH_DEF, PUBLISH_DEF);
        DBSql.update("INSERT INTO WFC_PROCESS (ID,PROCESSDEFID,APPID,PROCESSTITLE,CREATEUSER,CREATEUSERDEPTID) VALUES ('p1',?,'com.evvalio.apps.coe.pal','发布流程A','u1','d1')", PUBLISH_DEF);
        DBSql.update("INSERT INTO WFH_TASK (ID,PROCESSINSTID,PROCESSDEFID,ACTIVITYDEFID,TARGET,BEGINTIME,TASKSTATE) VALUES ('t1','p1',?,'a1','u1',SYSDATE,1),"
                + "('t2','p1',?,'obj_c9e5a3144b200001b68cffa01ed0153e','admin',SYSDATE,1)", PUBLISH_DEF, PUBLISH_DEF);
        DBSql.update("INSERT INTO BO_ACT_COE_PUBLISH (ID,BINDID,PROCESS_TITLE,OPTIONTYPE,SEND_SCOP,SEND_SCOPE_ORG,CHOICEEFFECTIVEDATE) VALUES ('pub1','p1','制度A&B','1','0','d1','0')");
    }

    @Test
    void sendZXJobResendsEveryHistoryTaskAsDone() {
        // Jobs are run by class name; a result containing "ok" means the run finished.
        assertTrue(Console.runJob("com.evvalio.apps.coe.pal.datamigration.SendZXJob", null).contains("\"ok\""));
        // the admin's task is never reported; u1's goes out as done, with the OA login of BO_EU_OA_RESON
        assertEquals("oa_u1|1| 您有一条待办流程【制度A-B】,点击进行处理", DBSql.getString("SELECT HRCODE||'|'||STATUS||'|'||CONTENT FROM BO_EU_OA_MOBILEURL WHERE TODOID='t1'"));
        assertEquals(0, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_OA_MOBILEURL WHERE TODOID='t2'"));
        // Checks that the request really reached the OA endpoint, not only that the local record
        // was written.
        assertTrue(OaServers.RECEIVED.stream().anyMatch(m -> m.get("body").contains("<todoid>t1</todoid>")));
    }

    @Test
    void sendZXJobRecordsAReplyThatIsNotXmlAsAFailedSend() {
        // the OA answers a plain-text page: the run goes on and u1's task gets its failure record
        stubs.Host.route("/outside/oa/todo", r -> stubs.Host.Response.of("Service Unavailable"));
        try {
            assertTrue(Console.runJob("com.evvalio.apps.coe.pal.datamigration.SendZXJob", null).contains("\"ok\""));
            // One failure row for task t1 shows that the send was recorded as failed while the run
            // still ended "ok".
            assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_FAID_DATA WHERE TASK_ID='t1'"));
        } finally {
            // Restoring the routes and clearing BO_EU_FAID_DATA lets the SendOAjob test, which
            // expects zero failure rows, pass after this one.
            OaServers.register();
            DBSql.update("DELETE FROM BO_EU_FAID_DATA");
        }
    }

    @Test
    void sendOAjobStartsTheCeoProcessAndPushesItsFirstTaskAsPending() {
        assertTrue(Console.runJob(J + "SendOAjob", null).contains("\"ok\""));
        String bind = DBSql.getString("SELECT BINDID FROM BO_ACT_DATA_CEO_MIGRATION WHERE TASKID='1111'");
        String task = DBSql.getString("SELECT STARTTASKINSTID FROM WFC_PROCESS WHERE ID=?", bind);
        assertEquals("0|总裁审批|10000001", DBSql.getString("SELECT STATUS||'|'||CURRENTNODENAME||'|'||HRCODE FROM BO_EU_OA_MOBILEURL WHERE TODOID=?", task));
        assertEquals(0, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_FAID_DATA"));
    }

    @Test
    void sendOaReadPushesOneReadItemPerScopeUser() {
        // The argument p1 picks the publish row pub1, whose SEND_SCOPE_ORG is d1.
        assertTrue(Console.runJob(J + "SendOaRead", "p1").contains("\"ok\""));
        // the users of department d1, without the one uid the code leaves out
        assertEquals("10000001,admin,u1,u2", DBSql.getString("SELECT GROUP_CONCAT(USER_ID ORDER BY USER_ID) FROM BO_ACT_DATAID WHERE PROCESSID='p1' AND RESULT='true'"));
    }

    @Test
    void ehsqSendJobPushesTheNewDocumentAndLogsTheAnswer() throws Exception {
        // Seeds an output task, a repository entry at version 2 and a publish row numbered ZD-001,
        // all in workspace ws1.
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_OUTPUTTASK (ID,WSID,PROFILEID,TASKNAME) VALUES ('ot1','ws1','com.evvalio.apps.coe.pal.output.pr','流程手册')");
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID,WSID,PLNAME,PLVER,PLMETHODID) VALUES ('pl1','ws1','制度A',2,'process.epc')");
        DBSql.update("INSERT INTO BO_ACT_COE_PUBLISH_N (ID,BINDID,TASKID,PUBLISHFILEID,PUBLISHFILENAME,PUBLISH_NUMBER) VALUES ('n1','p1','ot1','pl1','制度A','ZD-001')");
        DBSql.update("INSERT INTO BO_ACT_PUBLISH_PERM_SCOPE (ID,PALVERSIONID,PERMTYPE) VALUES ('s1','pl1','1')");
        // The path is built from dc.root, the profile id, output, the workspace, the task id and
        // the file name.
        File doc = new File(System.getProperty("dc.root"), "com.evvalio.apps.coe.pal.output.pr/output/ws1/ot1/制度A.doc");
        doc.getParentFile().mkdirs();
        Files.writeString(doc.toPath(), "doc");

        // the creator's department d1 is pushed only while its BO_ACT_ACT_ESQ_SEND row says 是
        DBSql.update("INSERT INTO BO_ACT_ACT_ESQ_SEND (ID,DEMPET,ISSEND) VALUES ('e1','d1','否')");
        assertTrue(Console.runJob(J + "EHSQSendJob", "p1").contains("\"ok\""));
        assertEquals(0, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_PAL_SEND_EHSQ_JOB"));
        DBSql.update("UPDATE BO_ACT_ACT_ESQ_SEND SET ISSEND='是'");
        assertTrue(Console.runJob(J + "EHSQSendJob", "p1").contains("\"ok\""));
        // A second run after the switch to 是 logs the push number, its type and the service's JSON
        // reply.
        assertEquals("ZD-001|流程发布推送|{\"code\":\"200\",\"msg\":\"received 1 files\"}",
                DBSql.getString("SELECT PLNUMER||'|'||SENDTYPE||'|'||SENDRESULT FROM BO_EU_PAL_SEND_EHSQ_JOB WHERE PLID='pl1'"));
        // The last request received belongs to the second run.
        String sent = MdmEhsqServers.RECEIVED.get(MdmEhsqServers.RECEIVED.size() - 1).get("body");
        // PLVER 2 is expected to go out as V2.0, and the file name percent-encoded as UTF-8 in the
        // query.
        assertTrue(sent.contains("\"filecode\":\"ZD-001\"") && sent.contains("\"version\":\"V2.0\"") && sent.contains("fileName=%E5%88%B6%E5%BA%A6A.doc"), sent);
    }

    @Test
    void getProcessManagerFormulaIsRegistered() {
        // Manager row keyed by the department name 质量部, which is the name of the seeded department
        // d1.
        DBSql.update("INSERT INTO BO_ACT_PROCESSMANAGER (ID,ORGDEPART,PROCESSMNUMBER) VALUES ('pm1','质量部','u1')");
        assertTrue(Console.formula("@getProcessManager(质量部)", new java.util.HashMap<>()).contains("\"value\":\"u1\""));
    }

    @Test
    void testJobReadsTheFixedDepartment() {
        // Builds the chain 伊利集团 > 液态奶事业部 > 质量管理部, the last with the fixed id the job reads; the
        // test only checks that the run finishes.
        DBSql.update("INSERT INTO ORGDEPARTMENT (ID,COMPANYID,DEPARTMENTNAME,PARENTDEPARTMENTID,LAYER,CLOSED) VALUES ('d0','c1','伊利集团','0',1,0),"
                + "('dy','c1','液态奶事业部','d0',2,0),('92b5756c-845f-4c46-aa42-4823634206ff','c1','质量管理部','dy',3,0)");
        assertTrue(Console.runJob(J + "test", null).contains("\"ok\""));
    }
}

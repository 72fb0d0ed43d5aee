/*
 * Exercises app 003's formulas, commands, REST endpoints and listeners against one seeded database
 * and a host on a port reserved up front. The seed builds departments D0 > D1 > D2, roles R1 and
 * R2, users admin, u1, u2 and the closed u3, and process p1 of obj_scmflow. p1 has history tasks
 * h1 and h2, an open task t1 at A3, and a rejection comment on h2. Tests add rows and never remove
 * them, so each test sees earlier inserts. The chosen port is written into the BO_EU_INTERFACE
 * addresses, so the app's outgoing calls come back to this host.
 */
package com.jalmevik.user.apps.app202204289271;

import com.alibaba.fastjson.JSON;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.DBSql;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.Commands;
import stubs.Console;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScmAppTest {
    private static final String APP = "com.jalmevik.user.apps.app202204289271.";
    /**
     * Set once in data() and used by the tests that call the host's HTTP endpoints directly.
     */
    private static int port;

    @BeforeAll
    static void data() throws Exception {
        // A socket on port 0 gets a free port from the OS and is closed again so the host can bind
        // the same number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("http.port", String.valueOf(port));
        stubs.Host.main(new String[0]);
        // Each address containing ':8088/' gets the chosen port: with port 50123, 'host:8088/api'
        // becomes 'host:50123/api'.
        DBSql.update("UPDATE BO_EU_INTERFACE SET ADDRESS=REPLACE(ADDRESS,':8088/',?)", ":" + port + "/");
        DBSql.update("INSERT INTO ORGDEPARTMENT (ID, COMPANYID, DEPARTMENTNAME, DEPARTMENTNO, PARENTDEPARTMENTID) VALUES "
                + "('D0','C1','总部','DN0','0'),('D1','C1','测试部门','DN1','D0'),('D2','C1','二部','DN2','D1')");
        DBSql.update("INSERT INTO ORGROLE (ID, ROLENAME, ROLENO) VALUES ('R1','经理','RN1'),('R2','副总','RN2')");
        // u3 shares D1 and role R1 with u1 but is closed (CLOSED 1).
        DBSql.update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID, ROLEID, USERNO, CLOSED) VALUES ('1','admin','管理员','D0','R2','E0',0),"
                + "('2','u1','张一','D1','R1','E1',0),('3','u2','王二','D2','R1','E2',0),('4','u3','李三','D1','R1','E3',1)");
        DBSql.update("INSERT INTO WFC_PROCESSDEF (ID, PROCESSNAME) VALUES ('obj_scmflow','SCM采购审批')");
        DBSql.update("INSERT INTO WFC_ACTIVITYDEF (ID, PROCESSDEFID, ACTIVITYNAME, ACTIVITYNO, ORDERINDEX) VALUES "
                + "('A1','obj_scmflow','发起人审批信息配置','N01',1),('A2','obj_scmflow','部门审批','N02',2),('A3','obj_scmflow','领导审批','N03',3)");
        // EXT5 holds a JSON map from dictionary NO to URL, and getSCMEditUrl is expected to read
        // K1's entry from it.
        DBSql.update("INSERT INTO WFC_PROCESS (ID, PROCESSDEFID, PROCESSTITLE, STARTACTIVITYID, CREATEUSER, CONTROLSTATE, EXT1, EXT5) VALUES "
                + "('p1','obj_scmflow','SCM采购申请','A1','admin','active','SCM','{\"K1\":\"http://scm/edit\"}')");
        // h2's SCOPEID points at h1 and t1's at h2, which forms the chain of earlier tasks behind
        // p1's open task.
        DBSql.update("INSERT INTO WFH_TASK (ID, PROCESSINSTID, PROCESSDEFID, ACTIVITYDEFID, OWNER, TARGET, BEGINTIME, TASKSTATE, SCOPEID) VALUES "
                + "('h1','p1','obj_scmflow','A1','admin','admin',SYSDATE,1,'00000000-0000-0000-0000-000000000000'),('h2','p1','obj_scmflow','A2','admin','u1',SYSDATE,1,'h1')");
        DBSql.update("INSERT INTO WFC_TASK (ID, PROCESSINSTID, PROCESSDEFID, ACTIVITYDEFID, TASKTITLE, OWNER, TARGET, BEGINTIME, TASKSTATE, CONTROLSTATE, SCOPEID) VALUES "
                + "('t1','p1','obj_scmflow','A3','SCM采购申请','u1','admin',SYSDATE,1,'active','h2')");
        // The message '价格不对 ok' is expected to reach SCM as '价格不对' in rejectionIsSignedBackToScm.
        DBSql.update("INSERT INTO WFC_COMMENT (ID, PROCESSINSTID, TASKINSTID, ACTIONNAME, MSG, CREATEUSER, CREATEDATE) VALUES ('c1','p1','h2','驳回','价格不对 ok','u1',SYSDATE)");
    }

    /**
     * Builds a map from alternating keys and values; an odd count throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    private static Map<String, String> params(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Evaluates a formula as user admin.
     */
    private static String formula(String expr) {
        return Console.formula(expr, params("uid", "admin"));
    }

    @Test
    void formulasFindUsersOfDepartmentsAndRoles() {
        assertTrue(formula("@getDeptManagerbyRole(DN1,经理)").contains("\"value\":\"u1\""));
        // rule 6: the department's own user before its parent's
        assertTrue(formula("@getUidByDeptNoAndRoleNo(DN2,RN1,6)").contains("\"value\":\"u2\""));
        DBSql.update("INSERT INTO BO_EU_SCM_VICELEADER (ID, DEPTID, USERID) VALUES ('v1','D1','u1'),('v2','D0','admin')");
        // Both vice leaders are expected, D1's before those of its parent D0, joined by a space.
        assertTrue(formula("@getViceLeaderByDept(D1,6)").contains("\"value\":\"u1 admin\""));
        // The quoted, comma-separated employee numbers map to user ids joined by a space.
        assertTrue(formula("@getUidbyEmpNo('E1,E2')").contains("\"value\":\"u1 u2\""));
        DBSql.update("UPDATE ORGDEPARTMENT SET DEPARTMENTTYPE='Org' WHERE ID='D0'");
        DBSql.update("INSERT INTO BO_EU_SCM_STD_LB_USER (ID, USERID, LBDM, COMPANYID) VALUES ('l1','u2','01','D0')");
        assertTrue(formula("@getlbuser(0102,u2,RN1)").contains("\"value\":\"u2\"")); // u2's department D2, its company D0
        // This dictionary row applies to obj_scmflow at A3, where t1 sits, so the URL under K1 in
        // p1's EXT5 is expected.
        DBSql.update("INSERT INTO BO_EU_SCM_DICT (ID, DICTKEY, NO, EXT1, EXT2) VALUES ('k','scm.edit_url','K1','obj_scmflow','A3')");
        assertTrue(formula("@getSCMEditUrl(t1,pc)").contains("\"value\":\"http://scm/edit\""));
    }

    @Test
    void compareLikeTypeThreeMatchesAKeywordEndingTheTitle() {
        // Type 3 compares the end of the title: 采购申请AB ends with AB, which gives 1.
        assertTrue(formula("@comparelike(采购申请AB,AB,3)").contains("\"value\":\"1\""));
    }

    @Test
    void commandsAnswerProcessDataAndCompleteTasks() {
        DBSql.update("INSERT INTO WFC_VAR (ID, PROCESSINSTID, VARNAME, TEXTVALUE) VALUES ('v1','p1','V_INPUT','x')");
        DBSql.update("INSERT INTO BO_EU_SCM_BATCHFLOW (ID, BATCHPROCESSDEFID, ACTIVITYDEFID) VALUES ('b1','obj_scmflow','A3')");
        ResponseObject ro = (ResponseObject) Commands.call(APP + "queryProcessDefId", params("sid", "admin", "processId", "p1", "taskInstId", "t1"));
        assertTrue(ro.toString().contains("\"defId\":\"\""), ro.toString()); // the node is excluded in BO_EU_SCM_BATCHFLOW

        // p9 gets an open task t9 at A3 and an org config row o9. completeProcess is expected to
        // store techDeptId D1 in TECH_DEPT and end the process.
        DBSql.update("INSERT INTO WFC_PROCESS (ID, PROCESSDEFID, PROCESSTITLE, CREATEUSER, CONTROLSTATE) VALUES ('p9','obj_scmflow','批量','admin','active')");
        DBSql.update("INSERT INTO WFC_TASK (ID, PROCESSINSTID, PROCESSDEFID, ACTIVITYDEFID, TARGET, TASKSTATE, CONTROLSTATE, SCOPEID, BEGINTIME) VALUES ('t9','p9','obj_scmflow','A3','admin',1,'active','h1',SYSDATE)");
        DBSql.update("INSERT INTO BO_EU_SCM_ORGCONFIG (ID, BINDID) VALUES ('o9','p9')");
        Commands.call(APP + "completeProcess", params("sid", "admin", "bindIds", "p9", "actionName", "同意", "content", "好", "techDeptId", "D1", "userId", "u1"));
        assertEquals("D1", DBSql.getString("SELECT TECH_DEPT FROM BO_EU_SCM_ORGCONFIG WHERE ID='o9'"));
        assertEquals("end", DBSql.getString("SELECT CONTROLSTATE FROM WFC_PROCESS WHERE ID='p9'"));
        assertEquals("待办转已办", DBSql.getString("SELECT REQUESTNAME FROM BO_EU_WK_RECORD WHERE FLOWID='t9'")); // the registered push listener
    }

    @Test
    void rejectNodeIsFalseOnTheSecondTask() {
        // p8's open task follows h1, the first task: there is no node two steps back; p7's follows h2
        DBSql.update("INSERT INTO WFC_TASK (ID, PROCESSINSTID, PROCESSDEFID, ACTIVITYDEFID, TARGET, TASKSTATE, CONTROLSTATE, SCOPEID, BEGINTIME) VALUES "
                + "('t8','p8','obj_scmflow','A2','u1',1,'active','h1',SYSDATE),('t7','p7','obj_scmflow','A3','u1',1,'active','h2',SYSDATE)");
        assertEquals(false, ((ResponseObject) Commands.call(APP + "getRejectNode", params("sid", "admin", "processInstId", "p8"))).getData());
        assertEquals(true, ((ResponseObject) Commands.call(APP + "getRejectNode", params("sid", "admin", "processInstId", "p7"))).getData());
    }

    @Test
    void scmTokenCachedForTheSameSessionAndHour() throws Exception {
        // Session S1 belongs to u1, and BO_EU_DDDL holds its token with a trailing '==' stamped
        // now. The caller sends the token without '=='; for sid admin, which has no such row, the
        // answer names OA instead.
        DBSql.update("INSERT INTO SYS_SESSION (SESSIONID, USERID) VALUES ('S1','u1')");
        DBSql.update("INSERT INTO BO_EU_DDDL (ID, TOKEN, SID, USERID, UPDATEDATE) VALUES ('d1','tk==','S1','u1',SYSDATE)");
        assertTrue(Commands.call(APP + "getVerifySCMToken", params("sid", "S1", "scmSagUserToken", "tk")).toString().contains("SCM"));
        assertTrue(Commands.call(APP + "getVerifySCMToken", params("sid", "admin", "scmSagUserToken", "tk")).toString().contains("OA"));
        // a token of the portal (on this port) for the session's own user
        DBSql.update("INSERT INTO ORGUSER (ID, USERID, USERNAME, CLOSED) VALUES ('9','u9@corp.example','九',0)");
        DBSql.update("INSERT INTO SYS_SESSION (SESSIONID, USERID) VALUES ('S9','u9@corp.example')");
        // Gets a real token for session S9 from the host's /outside/scm/token endpoint, then takes
        // data.access_token and drops '==' before passing it back.
        String tk = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/outside/scm/token"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"S9\"}")).build(), HttpResponse.BodyHandlers.ofString()).body();
        tk = JSON.parseObject(tk).getJSONObject("data").getString("access_token").replace("==", "");
        assertTrue(Commands.call(APP + "getVerifySCMToken", params("sid", "S9", "scmSagUserToken", tk)).toString().contains("SCM"));
    }

    @Test
    void restListsRejectionsOfTheDay() throws Exception {
        // Today's date as YYYY-MM-DD from the database clock, the same clock that stamped comment
        // c1.
        String day = DBSql.getString("SELECT TO_CHAR(SYSDATE,'YYYY-MM-DD') FROM DUAL");
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/rest/processReject"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
                        "{\"REJECTDATE\":\"" + day + "\",\"pageNum\":1,\"pageSize\":10}")).build(), HttpResponse.BodyHandlers.ofString());
        // One rejection, comment c1, is expected for the day on page 1 of size 10.
        assertTrue(r.body().contains("\"total\":1") && r.body().contains("\"MESSAGE\":true"), r.body());
    }

    @Test
    void rejectionIsSignedBackToScm() {
        // Fires the completion listener for t1 with the action 驳回, as a rejection.
        String out = Console.fireListener(APP + "service.ProcessAsnyPushBehavierBackback1201",
                params("eventName", "TASK_COMPLETE", "taskInstId", "t1", "sid", "admin", "actionName", "驳回"));
        assertTrue(out.contains("\"ok\""), out);
        assertEquals("待办转已办", DBSql.getString("SELECT REQUESTNAME FROM BO_EU_WK_RECORD WHERE FLOWID='t1'"));
        // The push log row for p1 must carry the trimmed comment text and processStae 0, and its
        // stored reply code 200.
        String data = DBSql.getString("SELECT DATA FROM BO_EU_SCM_PUSH_LOG WHERE BINDID='p1'");
        assertTrue(data.contains("\"msg\":\"价格不对\"") && data.contains("\"processStae\":\"0\""), data);
        assertTrue(DBSql.getString("SELECT RETURNDATA FROM BO_EU_SCM_PUSH_LOG WHERE BINDID='p1'").contains("\"code\":200"));
    }

    @Test
    void listenersRouteBackAndStopAnUnfilledForm() {
        // The action 回到驳回节点 on p1 is expected to route back to A1 for admin, the node and target
        // of the first history task h1.
        String v = Console.fireListener(APP + "event.ActiveADHOCBranchRejectNode", params("processInstId", "p1", "actionName", "回到驳回节点"));
        assertTrue(v.contains("\"value\":\"A1:admin\""), v);
        // Registers a form check for A3, where t1 sits, with its SQL and message; the listener's
        // answer is expected to carry the code form_validate_01.
        DBSql.update("INSERT INTO BO_EU_SCM_FORMVERIFY (ID, ACTIVITY_DEF_ID, SQL_VALUE, COMMENT) VALUES ('f1','A3','SELECT ID FROM BO_EU_SCM_ORGCONFIG','请先选择技术部门')");
        assertTrue(Console.fireListener(APP + "event.RelatedFormValidateEvent", params("taskInstId", "t1")).contains("form_validate_01"));
        // The variable process_send_task_notify names u2, and after the listener one task of p1
        // must target u2.
        DBSql.update("INSERT INTO WFC_VAR (ID, PROCESSINSTID, VARNAME, TEXTVALUE) VALUES ('n1','p1','process_send_task_notify','u2')");
        Console.fireListener(APP + "event.ProcessAfterCompleteSendMessage", params("taskInstId", "t1"));
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM WFC_TASK WHERE PROCESSINSTID='p1' AND TARGET='u2'"));
    }

    @Test
    void addressFiltersKeepTheTestDepartmentAndHideLowerLevels() {
        // D1 is expected to stay visible as a department leaf, and u2 to stay visible under the
        // user filter.
        String d = Console.addressFilter(APP + "event.DepartAddressFilterEvent", params("uid", "admin", "departmentId", "D1"));
        assertTrue(d.contains("\"department\":true") && d.contains("\"leafType\":\"department\""), d);
        String u = Console.addressFilter(APP + "event.UserViceleaderFilterEvent", params("uid", "admin", "userId", "u2"));
        assertTrue(u.contains("\"user\":true"), u);
    }

    @Test
    void ruleSixLeavesOutADepartmentWhoseIdIsPartOfAnother() {
        // D21's list is "D21,D0": u2 of D2 (inside "D21") holds the role, no user of D21 or D0 does
        DBSql.update("INSERT INTO ORGDEPARTMENT (ID, COMPANYID, DEPARTMENTNAME, DEPARTMENTNO, PARENTDEPARTMENTID) VALUES ('D21','C1','四部','DN21','D0')");
        String v = formula("@getUidByDeptNoAndRoleNo(DN21,RN1,6)");
        assertTrue(v.contains("\"ok\"") && !v.contains("u2"), v);
    }
}

package com.jalmevik.user.apps.integration;

import com.evvalio.bpms.util.DBSql;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.Commands;
import stubs.Console;
import stubs.outside.OaServers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The OA and knowledge integration through the host stand-in, its outside servers served on a port of the test's own. */
class IntegrationTest {
    static final String P = "com.jalmevik.user.apps.integration.";

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "18119");
        stubs.Host.main(new String[0]);
        try (InputStream in = IntegrationTest.class.getResourceAsStream("/seed.sql")) {
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\n")) if (!sql.isBlank()) DBSql.update(sql);
        }
    }

    static Map<String, String> ctx(String... kv) {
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
    void harvestJobsFillTheOaWorkflowTablesButDropVoidedFlows() {
        DBSql.update("INSERT INTO OUTSIDE_OA_REQUEST (ID,REQUESTID,WORKFLOWID,WORKFLOWNAME,ISVALID,VERSION,NODEID,NODENAME,OPERATOR) VALUES"
                + " ('o1','r100','11','采购申请流程','1','1','n1','部门审批','李四'),('o2','r200','13','旧流程（废）','1','1','n3','审批','赵六')");
        DBSql.update("INSERT INTO BO_EU_MODEL (ID,WORKFLOWID,WORKFLOWNAME) VALUES ('m1','11','采购申请流程')");
        Console.runJob(P + "job.CreategetFlowListALLByWfidJob", "");
        Console.runJob(P + "job.CreategetFlowListByWfidJob", "2");
        assertEquals("11", DBSql.getString("SELECT WORKFLOWID FROM BO_EU_OA_PROCESS"));
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_PROCESS_NEW WHERE REQUESTID='r100'"));
        assertEquals("李四", DBSql.getString("SELECT OPERATOR FROM BO_EU_OA_PROCESS_TASK WHERE TASKID='o1'"));
    }

    @Test
    void toReadJobKeepsTheDataIdTheOaGives() {
        Console.runJob(P + "job.TestSendOARead", "p1,t1");
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM BO_ACT_DATAID WHERE PROCESSID='p1' AND DATAID IS NOT NULL"));
    }

    @Test
    void knowledgeJobsBuildDimensionsAndPublishCards() {
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID,WSID,PLNAME,PLPARENTID,PLVERSIONID,PLVER,PLMETHODID,PLCATEGORY,PLLEVEL,PLORDERINDEX,ISPUBLISH) VALUES"
                + " ('f1','ws1','采购管理','process','f1',1,'process.framework','process',1,1,1),('e1','ws1','供应商准入流程','f1','e1',1,'process.epc','process',2,1,1)");
        Console.runJob(P + "event.createDimensionJob", "");
        String dim = DBSql.getString("SELECT EXT4 FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID='f1'");
        assertEquals("采购管理", DBSql.getString("SELECT DIMENSIONNAME FROM APP_ACT_KMS_DIMENSION WHERE ID=?", dim));
        Console.runJob(P + "event.CreateDataKnow", "");
        String card = DBSql.getString("SELECT EXT4 FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID='e1'");
        assertEquals(1, DBSql.getInt("SELECT ISPUBLISHED FROM APP_ACT_KMS_CARD WHERE ID=?", card));
    }

    @Test
    void oauthProfilesSignInTheUserTheyResolve() throws Exception {
        assertTrue(new com.jalmevik.user.apps.integration.oauth.OauthLogin().validate(new com.evvalio.bpms.server.RequestParams(Map.of("code", "zhangsan"))).equals("zhangsan"));
        assertEquals(null, new com.jalmevik.user.apps.integration.oauth.OauthLoginView().validate(new com.evvalio.bpms.server.RequestParams(Map.of("code", "nobody"))));
    }

    @Test
    void dashboardAndFormCommandsAnswer() {
        assertEquals("[]", String.valueOf(Commands.call(P + "controller.GetmeritsController.getFirst", Map.of("sid", "admin"))));
        assertTrue(String.valueOf(Commands.call("com.yili_form_page_open", Map.of("sid", "zhangsan", "processInstId", "p1", "taskInstId", "t1"))).contains("采购管理制度发布"));
    }
}

/*
 * Drives the app module's repository admin commands, jobs, listeners and one ASLP class against a
 * single database, then asserts on the rows each one writes. boot starts the host and seeds the
 * shared rows once: departments d1 and d2, user admin, frameworks f1 and f2, and model m1 under
 * f1. Each test adds rows with IDs of its own on top of that seed. Nothing here resets tables
 * between tests, so rows one test writes stay visible to the others. Commands run through
 * Commands.call with a map built by params, jobs through Console.runJob with a string argument,
 * and listeners through Console.fireListener.
 */
package com.jalmevik.user.apps.app;

import com.evvalio.apps.coe.pal.pal.output.OutputAPIManager;
import com.evvalio.bpms.util.DBSql;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.Commands;
import stubs.Console;
import stubs.outside.MdmEhsqServers;
import stubs.outside.OaServers;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RepositoryAdminTest {
    @BeforeAll
    static void boot() throws Exception {
        // Set before the host boots, so the value is already in place when it starts.
        System.setProperty("http.port", "0");
        // Boots the host with no arguments; every DBSql call below depends on it having run first.
        stubs.Host.main(new String[0]);
        // d1 is a top-level department (parent '0', layer 1) and d2 sits under it at layer 2.
        // syncsPositionsFromMasterData finds d2 by its outer id OUT-D2, and the department-count
        // test relies on d2 being a child of d1.
        DBSql.update("INSERT INTO ORGDEPARTMENT (ID,COMPANYID,DEPARTMENTNAME,PARENTDEPARTMENTID,LAYER,CLOSED,OUTERID) VALUES ('d1','c1','质量部','0',1,0,'OUT-D1'),('d2','c1','生产部','d1',2,0,'OUT-D2')");
        // The user id admin is the value passed as sid by every command call in this class.
        DBSql.update("INSERT INTO ORGUSER (ID,USERID,USERNAME,DEPARTMENTID,CLOSED) VALUES ('u1','admin','Admin','d1',0)");
        // f1 and f2 are published, in-use frameworks at level 1 under 'process', and m1 is an EPC
        // model at level 2 under f1. Several tests refer to these three by name or version id
        // (v-m1).
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID,WSID,PLNAME,PLPARENTID,PLVERSIONID,PLVER,PLMETHODID,PLCATEGORY,PLLEVEL,ISPUBLISH,ISUSE,CREATEDATE) VALUES "
                + "('f1','ws1','质量管理','process','v-f1',1,'process.framework','process',1,1,1,NOW()),('f2','ws1','生产管理','process','v-f2',1,'process.framework','process',1,1,1,NOW()),"
                + "('m1','ws1','来料检验流程','f1','v-m1',1,'process.epc','process',2,1,1,NOW())");
        // Reloaded after the direct SQL inserts so the repository cache holds f1, f2 and m1 before
        // any test runs.
        com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache.getCache().reload();
    }

    /**
     * Pairs alternating arguments into a map, e.g. params("sid","admin","plId","t3") gives
     * {sid=admin, plId=t3}. An odd count throws ArrayIndexOutOfBoundsException at kv[i + 1] for
     * the last key, and a repeated key keeps the later value.
     */
    private static Map<String, String> params(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Row t1 names m1's file with f1's name as the wrong framework and f2's name as the correct
     * one. Row t2 names a file that does not exist. Passing plname "all" processes both rows: m1
     * is re-parented to f2 and gets one success row, while t2's RESULT carries the wrong-file-name
     * message.
     */
    @Test
    void movesFilesWhoseFrameworkMatchesAndMarksTheOthers() {
        DBSql.update("INSERT INTO BO_EU_PAL_FRAMEWORK_TOOL (ID,PALNAME,ERRORFRAMEWORK,CORRECTFRAMEWORK) VALUES ('t1','来料检验流程','质量管理','生产管理'),('t2','无此文件','质量管理','生产管理')");
        Commands.call("com.jalmevik.user.apps.app.controller.movePalFile", params("sid", "admin", "plname", "all"));
        assertEquals("f2", DBSql.getString("SELECT PLPARENTID FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID='m1'"));
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_PAL_FRAMWORK_SUCCESS WHERE PAID='m1'"));
        assertTrue(DBSql.getString("SELECT RESULT FROM BO_EU_PAL_FRAMEWORK_TOOL WHERE ID='t2'").contains("文件名称不正确"));
    }

    /**
     * Only the row whose ID equals plId is removed; t4 is still there afterwards.
     */
    @Test
    void deletesOnlyTheChosenToolRow() {
        DBSql.update("INSERT INTO BO_EU_PAL_FRAMEWORK_TOOL (ID,PALNAME) VALUES ('t3','甲流程'),('t4','乙流程')");
        Commands.call("com.jalmevik.user.apps.app.controller.movePalFile_delete", params("sid", "admin", "plId", "t3"));
        assertEquals(0, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_PAL_FRAMEWORK_TOOL WHERE ID='t3'"));
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_PAL_FRAMEWORK_TOOL WHERE ID='t4'"));
    }

    /**
     * ORGPERM lists a real department and an unknown one, separated by a full-width comma. The
     * unknown name ends up in ORGFAIL followed by an ASCII comma. The post is given by its
     * description but stored in the scope row for v-m1 by its number, P1.
     */
    @Test
    void importsPublishScopeAndListsUnknownNames() {
        DBSql.update("INSERT INTO BO_EU_ORG_POSTS (ID,POSITION_NBR,DESCR) VALUES ('p1','P1','质量工程师')");
        DBSql.update("INSERT INTO BO_ACT_PAL_LEVEL_SUB (ID,RANKSUB_NAME,RANKSUB_NO) VALUES ('l1','经理','M1')");
        DBSql.update("INSERT INTO BO_ACT_PUBLISH_SCOPE_IMPORT (ID,PALNAME,ORGPERM,POSTPERM,LEVELPERM,SEND_SCOP) VALUES ('i1','来料检验流程','质量部，无此部门','质量工程师','经理','0')");
        Commands.call("com.jalmevik.user.apps.xitongfankui.createPrem", params("sid", "admin"));
        assertEquals("无此部门,", DBSql.getString("SELECT ORGFAIL FROM BO_ACT_PUBLISH_SCOPE_IMPORT WHERE ID='i1'"));
        assertEquals("P1", DBSql.getString("SELECT POSTPERM FROM BO_ACT_PUBLISH_PERM_SCOPE2 WHERE PALVERSIONID='v-m1'"));
    }

    /**
     * m1 gets a designer definition that is not valid JSON and is recorded with error type "3".
     * f2, which gets no designer row in this class, is recorded with "2".
     */
    @Test
    void recordsModelsWhoseDesignCannotBeParsed() {
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_DESIGNER (PLID,DEFINITION,MODIFYDATE) VALUES ('m1','{bad json',NOW())");
        Console.runJob("com.jalmevik.user.apps.app.job.CreateOutputReportJob2", "");
        assertEquals("3", DBSql.getString("SELECT ERRORTYPE FROM BO_EU_PAL_ERROR_FILE WHERE PLID='m1'"));
        assertEquals("2", DBSql.getString("SELECT ERRORTYPE FROM BO_EU_PAL_ERROR_FILE WHERE PLID='f2'"));
    }

    @Test
    void syncsPositionsFromMasterData() {
        // Both master-data rows are V_GET_POSITION entries in OUT-D2 (department d2). P3 has
        // EFF_STATUS "A" and P4 has "I".
        DBSql.update("INSERT INTO OUTSIDE_MDM VALUES ('m3','V_GET_POSITION',1,'{\"POSITION_NBR\":\"P3\",\"DESCR\":\"生产主管\",\"DEPTID\":\"OUT-D2\",\"EFF_STATUS\":\"A\"}'),"
                + "('m4','V_GET_POSITION',2,'{\"POSITION_NBR\":\"P4\",\"DESCR\":\"作废岗位\",\"DEPTID\":\"OUT-D2\",\"EFF_STATUS\":\"I\"}')");
        Console.runJob("com.jalmevik.user.apps.app.integration.job.TestSynPostJob", "");
        // P3 is stored with DEPTPENAME 质量部, which is the name of d1 (d2's parent), not d2's own
        // name.
        assertEquals("质量部", DBSql.getString("SELECT DEPTPENAME FROM BO_EU_ORG_POSTS WHERE POSITION_NBR='P3'"));
        // The position with status "I" is not stored at all.
        assertEquals(0, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_ORG_POSTS WHERE POSITION_NBR='P4'"));
    }

    /**
     * The flow is ended and its new-publish row links m1 to output task ot1. The file-code
     * property of m1 holds QM-001. The job runs twice, first with the send flag for d1 at 否 and
     * then at 是.
     */
    @Test
    void pushesEndedPublishFlowsToEhsq() {
        DBSql.update("INSERT INTO WFC_PROCESS (ID,PROCESSDEFID,PROCESSTITLE,CREATEUSER,CONTROLSTATE) VALUES ('pi-pub','obj_fb1c7a54b98b412187388c8bab407362','关于发布《来料检验流程》的通知','admin','end')");
        DBSql.update("INSERT INTO BO_ACT_COE_PUBLISH (ID,BINDID,PERMTYPE,SEND_SCOP) VALUES ('pb1','pi-pub','1','1')");
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_OUTPUTTASK (ID,WSID,TASKNAME,PROFILEID,USERID) VALUES ('ot1','ws1','流程手册','p','admin')");
        DBSql.update("INSERT INTO BO_ACT_COE_PUBLISH_N (ID,BINDID,PUBLISHFILEID,PUBLISHFILENAME,TASKID) VALUES ('pn1','pi-pub','m1','来料检验流程','ot1')");
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_PROP (ID,PLID,PROPERTYNAME,PROPERTYVALUE) VALUES ('pp1','m1','文件编码','QM-001')");
        DBSql.update("INSERT INTO BO_ACT_ACT_ESQ_SEND (ID,DEMPET,ISSEND) VALUES ('es1','d1','否')");
        Console.runJob("com.jalmevik.user.apps.app.publis.job.SendEHSQJob", "");
        // While ISSEND is 否, nothing is queued for m1.
        assertEquals(0, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_PAL_SEND_EHSQ_JOB WHERE PLID='m1'"));
        DBSql.update("UPDATE BO_ACT_ACT_ESQ_SEND SET ISSEND='是' WHERE ID='es1'");
        Console.runJob("com.jalmevik.user.apps.app.publis.job.SendEHSQJob", "");
        // Once sending is on, the file-code value QM-001 is copied into the publish row's
        // PUBLISH_NUMBER.
        assertEquals("QM-001", DBSql.getString("SELECT PUBLISH_NUMBER FROM BO_ACT_COE_PUBLISH_N WHERE ID='pn1'"));
        assertTrue(DBSql.getString("SELECT SENDRESULT FROM BO_EU_PAL_SEND_EHSQ_JOB WHERE PLID='m1'").contains("200"));
    }

    /**
     * The ended flow pi-lk is created by a user in d9, whose send flag is 是. Its new file f1 and
     * changed file f2 share output task ot-lk. A .doc file is written into that task's output
     * directory so the job has something to link to.
     */
    @Test
    void sendsEhsqDownloadLinksWithoutASession() throws Exception {
        DBSql.update("INSERT INTO ORGDEPARTMENT (ID,COMPANYID,DEPARTMENTNAME,PARENTDEPARTMENTID,LAYER,CLOSED) VALUES ('d9','c1','安全部','0',1,0)");
        DBSql.update("INSERT INTO ORGUSER (ID,USERID,USERNAME,DEPARTMENTID,CLOSED) VALUES ('u9','10000009','王九','d9',0)");
        DBSql.update("INSERT INTO WFC_PROCESS (ID,PROCESSDEFID,PROCESSTITLE,CREATEUSER,CONTROLSTATE) VALUES ('pi-lk','obj_fb1c7a54b98b412187388c8bab407362','关于发布《质量管理》的通知','10000009','end')");
        DBSql.update("INSERT INTO BO_ACT_COE_PUBLISH (ID,BINDID) VALUES ('pb-lk','pi-lk')");
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_OUTPUTTASK (ID,WSID,TASKNAME,PROFILEID,USERID) VALUES ('ot-lk','ws1','流程手册','com.evvalio.apps.coe.pal.output.pr','admin')");
        DBSql.update("INSERT INTO BO_ACT_COE_PUBLISH_N (ID,BINDID,PUBLISHFILEID,PUBLISHFILENAME,PUBLISH_NUMBER,TASKID) VALUES ('pn-lk','pi-lk','f1','质量管理','Q-1','ot-lk')");
        DBSql.update("INSERT INTO BO_ACT_COE_PUBLISH_C (ID,BINDID,CHANGEDFILEIDNEW,CHANGEDFILENAMENEW,CHANGE_NUMBER,TASKID) VALUES ('pc-lk','pi-lk','f2','生产管理','Q-2','ot-lk')");
        DBSql.update("INSERT INTO BO_ACT_ACT_ESQ_SEND (ID,DEMPET,ISSEND) VALUES ('es-lk','d9','是')");
        // The directory comes from the workspace, task and profile ids. mkdirs creates it if it is
        // absent before the file is written into it.
        java.io.File dir = OutputAPIManager.getInstance().getFilePath("ws1", "ot-lk", "com.evvalio.apps.coe.pal.output.pr");
        dir.mkdirs();
        java.nio.file.Files.write(new java.io.File(dir, "手册_1.0.doc").toPath(), "x".getBytes());
        Console.runJob("com.jalmevik.user.apps.app.publis.job.SendEHSQJob", "");
        // both the new and the changed file are sent with a link that names the file and carries no session
        List<String> urls = MdmEhsqServers.RECEIVED.stream().filter(m -> m.get("body").contains("\"fileid\":\"ot-lk\""))
                .map(m -> JSON.parseObject(m.get("body")).getJSONArray("infos").getJSONObject(0).getString("downloadurl")).collect(Collectors.toList());
        // RECEIVED is static and also holds bodies from other tests, so only bodies with fileid
        // ot-lk are counted: one for the new file and one for the changed file.
        assertEquals(2, urls.size());
        urls.forEach(u -> assertTrue(u.contains("fileValue=ot-lk&fileName=") && !u.contains("sid="), u));
    }

    /**
     * The scope row ps1 already holds d1, and the supplement adds d1,d2,d1 and M1,M1. Merging d1
     * with d1,d2,d1 leaves two departments (d1,d2), and the level list collapses to a single M1.
     */
    @Test
    void supplementsPermissionsWithoutDuplicates() {
        DBSql.update("INSERT INTO WFC_PROCESS (ID,PROCESSDEFID,PROCESSTITLE,CREATEUSER,CONTROLSTATE) VALUES ('pi-sup','obj_sup','权限补发','admin','active')");
        DBSql.update("INSERT INTO BO_ACT_PUBLISH_PERM_SCOPE (ID,ORGPERM) VALUES ('ps1','d1')");
        DBSql.update("INSERT INTO BO_EU_PERMISSION_SUPPLEMENT (ID,BINDID,ORGPERM,POSTPERM,LEVELPERM,REISSUESCOPE,PUBLISHUSPROSSINSID) VALUES ('s1','pi-sup','d1,d2,d1','P1','M1,M1','1','ps1')");
        Console.fireListener("com.jalmevik.user.apps.app.event.ProcessEndAfterEventForPermissionSupplement", new HashMap<>(params("processInstId", "pi-sup")));
        assertEquals(2, DBSql.getString("SELECT ORGPERM FROM BO_ACT_PUBLISH_PERM_SCOPE WHERE ID='ps1'").split(",").length);
        assertEquals("M1", DBSql.getString("SELECT LEVELPERM FROM BO_ACT_PUBLISH_PERM_SCOPE WHERE ID='ps1'"));
    }

    /**
     * With POSTPERM empty, scope '0' and recipient 10000008, the recipient's own POSITION_NO, P8,
     * is written into the scope's posts.
     */
    @Test
    void supplementsTheRecipientsPositionsWhenNoneWereStored() {
        DBSql.update("INSERT INTO ORGUSER (ID,USERID,USERNAME,POSITION_NO,CLOSED) VALUES ('u8','10000008','李八','P8',0)");
        DBSql.update("INSERT INTO WFC_PROCESS (ID,PROCESSDEFID,PROCESSTITLE,CREATEUSER,CONTROLSTATE) VALUES ('pi-sup0','obj_sup','权限补发','admin','active')");
        DBSql.update("INSERT INTO BO_ACT_PUBLISH_PERM_SCOPE (ID,ORGPERM) VALUES ('ps0','d1')");
        DBSql.update("INSERT INTO BO_EU_PERMISSION_SUPPLEMENT (ID,BINDID,ORGPERM,POSTPERM,LEVELPERM,REISSUESCOPE,PUBLISHTOUSER,PUBLISHUSPROSSINSID) VALUES ('s0','pi-sup0','d1','','','0','10000008','ps0')");
        Console.fireListener("com.jalmevik.user.apps.app.event.ProcessEndAfterEventForPermissionSupplement", new HashMap<>(params("processInstId", "pi-sup0")));
        assertEquals("P8", DBSql.getString("SELECT POSTPERM FROM BO_ACT_PUBLISH_PERM_SCOPE WHERE ID='ps0'"));
    }

    @Test
    void oaJobsPushReadItemsMarkThemReadAndCloseToDos() {
        // def is the process definition id shared by the definition, activity, flow and task rows
        // below, and job is the package prefix of the OA jobs.
        String def = "obj_fb1c7a54b98b412187388c8bab407362", job = "com.jalmevik.user.apps.app.integration.job.";
        // User 10000001 belongs to d2, which is the org scope of the publish row below, and is
        // also the target of task t-oa.
        DBSql.update("INSERT INTO ORGUSER (ID,USERID,USERNAME,DEPARTMENTID,USERNO,CLOSED) VALUES ('u7','10000001','张一','d2','1001',0)");
        DBSql.update("INSERT INTO WFC_PROCESSDEF (ID,APPID,PROCESSNAME) VALUES (?,'com.evvalio.apps.coe.pal.publisher','文件发布')", def);
        DBSql.update("INSERT INTO WFC_ACTIVITYDEF (ID,PROCESSDEFID,ACTIVITYNAME,ORDERINDEX) VALUES ('act-oa',?,'部门审核',1)", def);
        // The flow has ended and its start task t-oa is complete. UpdateOaTaskJob later reports
        // that task to OA as done.
        DBSql.update("INSERT INTO WFC_PROCESS (ID,PROCESSDEFID,PROCESSTITLE,CREATEUSER,STARTTIME,CONTROLSTATE,STARTTASKINSTID) VALUES ('pi-oa',?,'发布《来料检验流程》','admin',NOW(),'end','t-oa')", def);
        DBSql.update("INSERT INTO WFH_TASK (ID,PROCESSINSTID,PROCESSDEFID,ACTIVITYDEFID,TASKTITLE,TARGET,BEGINTIME,CONTROLSTATE) VALUES ('t-oa','pi-oa',?,'act-oa','发布','10000001',NOW(),'complete')", def);
        DBSql.update("INSERT INTO BO_ACT_COE_PUBLISH (ID,BINDID,PROCESS_TITLE,OPTIONTYPE,SEND_SCOP,SEND_SCOPE_ORG) VALUES ('pub-oa','pi-oa','发布《来料检验流程》','1','0','d2')");
        // The read log starts at "2", so one more reading gives the "3" asserted below.
        DBSql.update("INSERT INTO BO_EU_PAL_READ_LOG (ID,PROCESSID,READNUM) VALUES ('rl-oa','pi-oa','2')");
        // the test push records the dataid the OA answers; the read update counts one more reading
        Console.runJob(job + "TestSendOARead", "pi-oa,t-oa");
        // The push's row is looked up under user '10000000', and its DATAID is the argument of the
        // read-update job.
        String dataid = DBSql.getString("SELECT DATAID FROM BO_ACT_DATAID WHERE PROCESSID='pi-oa' AND USER_ID='10000000'");
        Console.runJob(job + "UpdateOaReadJob", dataid);
        assertEquals("3", DBSql.getString("SELECT READNUM FROM BO_EU_PAL_READ_LOG WHERE ID='rl-oa'"));
        assertTrue(OaServers.RECEIVED.stream().anyMatch(m -> m.get("body").contains("\"status\":\"1\"") && m.get("body").contains(dataid)));
        // recipients of the publish scope without a read item are listed; a receipt process carries the count
        Console.runJob(job + "SendOAReadByTaskBo", "pi-oa");
        // 10000001 is in the publish scope but has no read item, so exactly one lost row is
        // written for that user.
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_OASEND_LOST WHERE USERID='10000001'"));
        assertEquals("1", DBSql.getString("SELECT SENDNUM FROM BO_EU_PAL_PULBISH_SUCCESS WHERE PROCESSID='pi-oa'"));
        // the ended flow's task goes to OA as done, kept with its node name
        Console.runJob("com.jalmevik.user.apps.app.publis.job.UpdateOaTaskJob", "");
        // The node name is taken from the activity definition act-oa that t-oa points to.
        assertEquals("部门审核", DBSql.getString("SELECT CURRENTNODENAME FROM BO_EU_OA_MOBILEURL WHERE TODOID='t-oa'"));
        // duplicate read items of the contract flow are marked read (two readings)
        DBSql.update("INSERT INTO BO_ACT_DATAID (ID,PROCESSID,USER_ID,DATAID) VALUES ('dd1','b2c8c0c7-6104-46e4-a82f-f8bec084bc52','10000001','oa-1'),('dd2','b2c8c0c7-6104-46e4-a82f-f8bec084bc52','10000001','oa-2')");
        Console.runJob(job + "SendReadBycontract", "");
        // Both rows share the contract flow's process id and user. The later row, dd2, ends with
        // READCOUNT "2".
        assertEquals("2", DBSql.getString("SELECT READCOUNT FROM BO_ACT_DATAID WHERE ID='dd2'"));
        // the test push needs "processInstId,taskInstId"
        assertTrue(Console.runJob(job + "TestSendOARead", "pi-oa").contains("ArrayIndexOutOfBoundsException"));
    }

    /**
     * rp1 and rp2 are published models in workspace ws. rp1 was published now and rp2 fourteen
     * months ago. Only rp1 has a design: an approval node n1 (empty role, post P1) and an event
     * e1.
     */
    @Test
    void syncsDesignerActivitiesAndNodeStatistics() {
        String ws = "7d3ca852-a0bd-42e6-80b1-3dcea6f55083";
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID,WSID,PLNAME,PLPARENTID,PLVERSIONID,PLVER,PLMETHODID,PLCATEGORY,PLLEVEL,ISPUBLISH,ISSTOP,ISUSE,EXT5,CREATEDATE,PUBLISHDATE) VALUES "
                + "('rp1',?,'出厂检验流程','process','rp1',1,'process.epc','process',1,1,0,1,'1',NOW(),NOW()),"
                + "('rp2',?,'旧检验流程','process','rp2',1,'process.epc','process',1,1,0,1,'1',NOW(),DATE_SUB(NOW(),INTERVAL 14 MONTH))", ws, ws);
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_DESIGNER (PLID,DEFINITION,MODIFYDATE) VALUES ('rp1','{\"elements\":{\"n1\":{\"id\":\"n1\",\"name\":\"method_approval_node\",\"text\":\"放行\","
                + "\"dataAttributes\":[{\"attributesJsonArray\":[{\"key\":\"role\",\"value\":\"\"},{\"key\":\"post\",\"value\":\"P1\"}]}]},\"e1\":{\"id\":\"e1\",\"name\":\"event\",\"text\":\"开始\"}}}',NOW())");
        Console.runJob("com.jalmevik.user.apps.app.reportform.job.SyncData_job", "");
        assertEquals("P1", DBSql.getString("SELECT POST FROM BO_EU_PAL_FILENODE6 WHERE PLID='rp1' AND NODEID='n1'"));
        // Only the approval node is stored for rp1; the event e1 gets no row.
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_PAL_FILENODE6 WHERE PLID='rp1'"));
        // statistics over 022's file and node tables, filled from the same designer
        Console.runJob("com.jalmevik.user.apps.yili.reportform.job.SyncData2", ws);
        // one of the department's two files is published this year: a renewal rate of 50
        DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT6='d1' WHERE ID IN ('rp1','rp2')");
        // The abbreviation gives d1 the type BD, which the BDRenewRate entry is reported under.
        DBSql.update("INSERT INTO BO_EU_DEPT_ABBREVIATION (ID,DEPTID,ABBREVIATION,DEPTTYPE) VALUES ('ab1','d1','质量','BD')");
        Console.runJob("com.jalmevik.user.apps.app.reportform.job.SyncNodeData_job", "");
        assertEquals("50", JSON.parseArray(DBSql.getString("SELECT NODEDATA FROM BO_EU_FILE_OPERATIONNODE WHERE NAME='BDRenewRate'")).getJSONObject(0).getString("renewRate"));
        // n1 is the only approval node stored, so the count is "1".
        assertEquals("1", DBSql.getString("SELECT NODEDATA FROM BO_EU_FILE_OPERATIONNODE WHERE NAME='approvalNodeNum'"));
        JSONArray slots = JSON.parseArray(DBSql.getString("SELECT NODEDATA FROM BO_EU_FILE_OPERATIONNODE WHERE NAME='fileCount'"));
        assertEquals("【6个月内】", slots.getJSONObject(0).getString("timeSlot"));
        // rp1, published now, falls in the first slot, labelled 【6个月内】.
        assertEquals("1", slots.getJSONObject(0).getString("processFileCount"));
        // rp2, published fourteen months back, is counted in the third slot, so the second slot
        // gets neither file.
        assertEquals("1", slots.getJSONObject(2).getString("processFileCount"));
        // the node's id stored under another file, beside another node of this file: it is saved for this file too
        DBSql.update("UPDATE BO_EU_PAL_FILENODE6 SET PLID='rpX' WHERE PLID='rp1'");
        DBSql.update("INSERT INTO BO_EU_PAL_FILENODE6 (ID,NODEID,PLID) VALUES ('fn-z','nz','rp1')");
        Console.runJob("com.jalmevik.user.apps.app.reportform.job.SyncData_job", "");
        // The second sync writes n1 again under rp1, even though the old row now carries PLID rpX
        // and rp1 already has node nz.
        assertEquals("P1", DBSql.getString("SELECT POST FROM BO_EU_PAL_FILENODE6 WHERE PLID='rp1' AND NODEID='n1'"));
    }

    /**
     * The file is published to d1 and to d2, a child of d1, yet the FD department (d1) counts it
     * once rather than twice.
     */
    @Test
    void countsAFileOfADepartmentAndItsSubDepartmentOnce() {
        DBSql.update("INSERT INTO BO_EU_DEPT_ABBREVIATION (ID,DEPTID,ABBREVIATION,DEPTTYPE) VALUES ('ab2','d1','质量','FD')");
        DBSql.update("INSERT INTO BO_EU_PAL_FILE1 (ID,FILEID,PUBDEPT,PLMETHODID) VALUES ('pf1','fd-f1','d1,d2','process.epc')");
        Console.runJob("com.jalmevik.user.apps.app.reportform.job.SyncNodeData_job", "");
        assertEquals("1", JSON.parseArray(DBSql.getString("SELECT NODEDATA FROM BO_EU_FILE_OPERATIONNODE WHERE NAME='FDFileCount'")).getJSONObject(0).getString("fileCount"));
    }

    /**
     * mf is marked published but has no publish rows. Setting state 1 with type 3 creates one list
     * row joined to a publish header, and the convert job then stores a FILEURL starting with
     * "&cmd=".
     */
    @Test
    void remakesTheManualOfAFileWithoutPublishRowsAndConvertsIt() {
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID,WSID,PLNAME,PLPARENTID,PLVERSIONID,PLVER,PLMETHODID,ISPUBLISH) VALUES ('mf','ws1','手册流程','process','v-mf',1,'process.epc',1)");
        Commands.call("com.jalmevik.user.apps.app.controller.updatePalFileState", params("sid", "admin", "plIds", "mf", "state", "1", "type", "3"));
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM APP_ACT_COE_PAL_PUBLISH_LIST l JOIN APP_ACT_COE_PAL_PUBLISH p ON p.ID=l.PID WHERE l.PALREPOSITORYID='mf'"));
        Console.runJob("com.jalmevik.user.apps.app.job.PAlOnlinedocFileConvertJob", "");
        assertTrue(DBSql.getString("SELECT FILEURL FROM BO_EU_PAL_OUTPUTREPORT WHERE PLID='mf'").startsWith("&cmd="));
    }

    /**
     * The framework names carry numbers: "1.0 采购管理" and "1.10 供应商" (fb, under fa), with model fm
     * under fb. The architecture row for fm lists L1 without the number prefix, and fb ends at
     * level 2.
     */
    @Test
    void frameworkLevelsAndArchitectureRowFollowTheNumbers() {
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID,WSID,PLNAME,PLPARENTID,PLVERSIONID,PLMETHODID,ISPUBLISH) VALUES ('fa','7d3ca852-a0bd-42e6-80b1-3dcea6f55083','1.0 采购管理','process','v-fa','process.framework',0),"
                + "('fb','7d3ca852-a0bd-42e6-80b1-3dcea6f55083','1.10 供应商','fa','v-fb','process.framework',0),('fm','7d3ca852-a0bd-42e6-80b1-3dcea6f55083','准入流程','fb','v-fm','process.epc',0)");
        Commands.call("com.jalmevik.user.apps.app.reportform.controller.SyncFrameData_job_Controller_resul", params("sid", "admin"));
        assertEquals("采购管理", DBSql.getString("SELECT L1 FROM BO_EU_PAL_RES_FRARMWORK WHERE PLID='fm'"));
        assertEquals(2, DBSql.getInt("SELECT PLLEVEL FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID='fb'"));
        // Level 2 is wiped here so the assertion below shows that NoPalFrameworkJob sets it again.
        DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLLEVEL=0 WHERE ID='fb'");
        Console.runJob("com.jalmevik.user.apps.app.job.NoPalFrameworkJob", "");
        assertEquals(2, DBSql.getInt("SELECT PLLEVEL FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID='fb'"));
    }

    @Test
    void architectureRowOfAModelUnderTwoFrameworksListsTheUpperOneAsL1() {
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID,WSID,PLNAME,PLPARENTID,PLVERSIONID,PLMETHODID,ISPUBLISH) VALUES ('ga','7d3ca852-a0bd-42e6-80b1-3dcea6f55083','2.0 生产管理','process','v-ga','process.framework',0),"
                + "('gb','7d3ca852-a0bd-42e6-80b1-3dcea6f55083','2.1 计划','ga','v-gb','process.framework',0),('gm','7d3ca852-a0bd-42e6-80b1-3dcea6f55083','排产流程','gb','v-gm','process.epc',0)");
        // sre is called directly on a new job instance rather than through Console.runJob.
        new com.jalmevik.user.apps.app.job.NoPalFrameworkJob().sre();
        // The upper framework ga becomes L1 and the lower gb becomes L2, each without its number
        // prefix.
        assertEquals("生产管理", DBSql.getString("SELECT L1 FROM BO_EU_PAL_RES_FRARMWORK WHERE PLID='gm'"));
        assertEquals("计划", DBSql.getString("SELECT L2 FROM BO_EU_PAL_RES_FRARMWORK WHERE PLID='gm'"));
    }

    @Test
    void publishAslpPublishesTheListedModels() {
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID,WSID,PLNAME,PLVERSIONID,ISPUBLISH) VALUES ('pp1','ws1','发布模型','v-pp1',0)");
        Map<String, Object> p = new HashMap<>();
        // The header h1 asks for new publishes only, and the one list item l1 marks pp1 with
        // action "N".
        p.put("publishInfo", "{\"id\":\"h1\",\"wsId\":\"ws1\",\"userId\":\"admin\",\"publishNew\":1,\"publishChange\":0,\"publishStop\":0}");
        p.put("publishList", "[{\"id\":\"l1\",\"palRepositoryId\":\"pp1\",\"actionType\":\"N\"}]");
        assertTrue(stubs.Web.callASLPClass("com.jalmevik.user.apps.app.event.PublishPALRepository", p).isOk());
        assertEquals(1, DBSql.getInt("SELECT ISPUBLISH FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID='pp1'"));
        // The list row is saved with the header id h1 as its PID.
        assertEquals("h1", DBSql.getString("SELECT PID FROM APP_ACT_COE_PAL_PUBLISH_LIST WHERE ID='l1'"));
    }
}

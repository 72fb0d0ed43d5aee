/*
 * Drives the registration plug-ins end to end against one booted host. boot seeds, once for all
 * tests, the users, processes, a task with its comment and the XM1/x1 project master data. Each
 * test then adds its own rows, mostly under a process id of its own (p1 to p11). Commands go
 * through cmd, listeners through fire and jobs through Console.runJob, and var sets the process
 * variables a listener reads. Results are read back with DBSql, and TrustServers.RECEIVED holds
 * what the outside servers got.
 */
package com.jalmevik.user.apps.qlc.management;

import com.evvalio.bpms.util.DBSql;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.Commands;
import stubs.Console;
import stubs.Db;
import stubs.outside.TrustServers;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The registration plug-ins through the start's paths: commands, the job runner, listeners, the outside servers. */
class ManagementTest {
    /**
     * cmd joins this prefix to a short name such as csdj.loadData to form the full command name.
     */
    private static final String CMD = "com.jalmevik.user.apps.qlc.management.";
    /**
     * fire is given this prefix plus the listener's class name below the event package, e.g.
     * csdj.QlcCsjgbsFormLoadBefore3.
     */
    private static final String EV = "com.jalmevik.user.apps.qlc.management.event.";

    /**
     * Runs once before all tests, so every test shares the seeded rows and whatever earlier tests
     * left behind.
     */
    @BeforeAll
    static void boot() throws Exception {
        // Set to 0 before Host.main; the URL rewrite below reads the property back after boot.
        System.setProperty("http.port", "0");
        stubs.Host.main(new String[0]);
        // Rewrites each configured interface URL from port 8088 to the port read back, e.g.
        // ':8088/' becomes ':<port>/', so ExternalHttpItfUtil.send reaches the host's port.
        DBSql.update("UPDATE BO_PUB_HTTP_ITF SET URL=REPLACE(URL,':8088/',?)", ":" + System.getProperty("http.port") + "/");
        DBSql.update("INSERT INTO ORGDEPARTMENT (ID, DEPARTMENTNAME) VALUES ('d1','信托一部')");
        // Both users are open (CLOSED 0) in department d1. zhang is XM1's project manager below
        // and the expected initiator in the CreateZZDJ test.
        DBSql.update("INSERT INTO ORGUSER (ID,USERID,USERNAME,DEPARTMENTID,CLOSED) VALUES ('1','admin','Admin','d1',0),('2','zhang','张','d1',0)");
        // p1 runs the initial-registration definition, p2 the supervisory one and p3 the
        // pre-registration one.
        DBSql.update("INSERT INTO WFC_PROCESS (ID, PROCESSDEFID, PROCESSDEFVERID, CREATEUSER, CONTROLSTATE) VALUES "
                + "('p1','obj_qlc_csdj','obj_qlc_csdj','admin','active'),('p2','obj_qlc_jgbs','obj_qlc_jgbs','admin','active'),('p3','obj_ydj','obj_ydj','admin','active')");
        DBSql.update("INSERT INTO WFC_TASK (ID, PROCESSINSTID, TARGET, CONTROLSTATE) VALUES ('t1','p1','admin','active')");
        DBSql.update("INSERT INTO WFC_COMMENT (ID, PROCESSINSTID, TASKINSTID, ACTIONNAME) VALUES ('c1','p1','t1','同意')");
        // Project master for XM1/x1: registration code ZXD-1, manager zhang, financier kh1.
        DBSql.update("INSERT INTO BO_TRU_XTXM_MD_XTXMXXB (ID, BINDID, XMBH, XMID, XMMC, XMJL, XTDJCPBM, RZFID) VALUES ('t1','md','XM1','x1','一号','zhang','ZXD-1','kh1')");
        // Master data that LoadMdDataUtil reads by XMID x1: per MAIN_BO, this table feeds the
        // CPJBXX forms and the next one feeds the JGBS forms.
        DBSql.update("INSERT INTO BO_QLC_MD_CSDJYS_CPJBXX (ID, XMID, XMBH, XTDJCPBM) VALUES ('m1','x1','XM1','ZXD-1')");
        DBSql.update("INSERT INTO BO_QLC_MD_JGBSBCYS (ID, XMID, XMBH, CPLX) VALUES ('m2','x1','XM1','2')");
    }

    /**
     * Starts from sid=admin, then adds the name/value pairs in order. A later pair overrides sid,
     * and an odd count throws at kv[i + 1].
     */
    private static Object cmd(String name, String... kv) {
        Map<String, String> p = new HashMap<>(Map.of("sid", "admin"));
        for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        return Commands.call(CMD + name, p);
    }

    /**
     * Same pairing as cmd but without a sid, so a listener sees only the given ids.
     */
    private static String fire(String cls, String... kv) {
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        return Console.fireListener(cls, p);
    }

    /**
     * Looks the instance up by id and sets the variable on it. The form-load and sender listeners
     * read BOTABLE and similar variables this way.
     */
    private static void var(String pi, String name, String value) {
        com.evvalio.sdk.local.SDK.getProcessAPI().setVariable(com.evvalio.sdk.local.SDK.getProcessAPI().getInstanceById(pi), name, value);
    }

    @Test
    void loadDataResetsTheFormsFromMasterData() {
        // SFSCJZ starts at '1'; the command is expected to leave '0'.
        DBSql.update("INSERT INTO BO_QLC_CSDJYS_CPJBXX (ID, BINDID, XMID, XMJDID, XMBH, DJBH, SFSCJZ) VALUES ('c1','p1','x1','jd1','XM1','DJ1','1')");
        // Both forms are MAIN_BO entries with a record under p1, so each gets its master row's
        // fields.
        DBSql.update("INSERT INTO BO_QLC_CS_JGBSSCYS (ID, BINDID, XMID, XMBH, SFSCJZ) VALUES ('j1','p1','x1','XM1','1')");
        DBSql.update("INSERT INTO BO_QLC_JGBSBCYS_ZHXX (ID, BINDID) VALUES ('zh1','p1')");
        assertTrue(cmd("csdj.loadData", "bindId", "p1", "boName", "BO_QLC_CSDJYS_CPJBXX").toString().contains("加载成功"));
        // ZXD-1 comes from BO_QLC_MD_CSDJYS_CPJBXX for x1, and SFSCJZ is checked as reset to '0'.
        assertEquals("ZXD-1", DBSql.getString("SELECT XTDJCPBM FROM BO_QLC_CSDJYS_CPJBXX WHERE ID='c1' AND SFSCJZ='0'"));
        // CPLX '2' comes from BO_QLC_MD_JGBSBCYS, so a form other than the boName passed is loaded
        // too.
        assertEquals("2", DBSql.getString("SELECT CPLX FROM BO_QLC_CS_JGBSSCYS WHERE ID='j1' AND BINDID='p1'"));
        // The account-detail row under p1 is expected to be removed by the load.
        assertEquals(0, DBSql.getInt("SELECT COUNT(*) FROM BO_QLC_JGBSBCYS_ZHXX"));
        // One select-log row is expected, titled with the form's DJBH (DJ1) and the sid user as
        // operator.
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM BO_PUB_XM_CONSOLE_SELECT_LOG WHERE TITLE='DJ1' AND OPERATOR='admin'"));
    }

    @Test
    void jgbsLoadDataFillsTheSupervisoryForms() {
        // Both p2 forms map to the same master tables as the initial-registration forms (see
        // MAIN_BO).
        DBSql.update("INSERT INTO BO_QLC_JG_CSDJYS_CPJBXX (ID, BINDID, XMID, XMBH, SFSCJZ) VALUES ('c2','p2','x1','XM1','1')");
        DBSql.update("INSERT INTO BO_QLC_JGBSBCYS (ID, BINDID, XMID, SFSCJZ) VALUES ('j2','p2','x1','1')");
        cmd("jgbs.loadData", "bindId", "p2", "boName", "BO_QLC_JG_CSDJYS_CPJBXX");
        assertEquals("ZXD-1", DBSql.getString("SELECT XTDJCPBM FROM BO_QLC_JG_CSDJYS_CPJBXX WHERE ID='c2'"));
        // SFSCJZ moves from '1' to '0' on the supervisory form as well.
        assertEquals("2", DBSql.getString("SELECT CPLX FROM BO_QLC_JGBSBCYS WHERE ID='j2' AND SFSCJZ='0'"));
    }

    @Test
    void jzcpdjbmAnswersTheReportingSystemsCode() {
        DBSql.update("INSERT INTO VIEW_QLC_TYBSXT_CPDJBM (FUND_ID, PRDCT_NO) VALUES ('XM1','CP-1')");
        // XM1 is in the view, so its PRDCT_NO CP-1 is the result; XM9 is absent and answers code
        // "2".
        assertTrue(cmd("ydj.jzcpdjbm", "xmbh", "XM1").toString().contains("\"result\":\"CP-1\""));
        assertTrue(cmd("ydj.jzcpdjbm", "xmbh", "XM9").toString().contains("\"code\":\"2\""));
    }

    @Test
    void guaranteeCommandsWorkOnTheContractsRows() {
        // The contract row has id h1 under process p9. The detail rows below are bound to h1
        // (BINDID='h1'), not to the process.
        DBSql.update("INSERT INTO BO_QLC_JGBSBCYS_DBHHXX (ID, BINDID, DBHTH, DPLXXQ) VALUES ('h1','p9','DB-1','2')");
        DBSql.update("INSERT INTO BO_QLC_JGBSBCYS_DZYWXX (ID, BINDID) VALUES ('z1','h1'),('z2','h1')");
        DBSql.update("INSERT INTO BO_QLC_JGBSBCYS_DBRXX (ID, BINDID) VALUES ('r1','h1')");
        assertTrue(cmd("csdj.getHtbhAndDbxqlx", "boId", "h1").toString().contains("\"DBHTH\":\"DB-1\""));
        // The new contract number DB-2 is expected on the guarantor row r1 bound to the contract.
        cmd("csdj.updateSunGirdDbHtbh", "bindId", "p9", "DBHTH", "DB-2");
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM BO_QLC_JGBSBCYS_DBRXX WHERE DBHTBH='DB-2'"));
        // Clears the collateral rows z1 and z2 bound to contract h1.
        cmd("csdj.emptyGridData", "boId", "h1", "boName", "BO_QLC_JGBSBCYS_DZYWXX");
        assertEquals(0, DBSql.getInt("SELECT COUNT(*) FROM BO_QLC_JGBSBCYS_DZYWXX"));
        cmd("csdj.emptyDbData", "bindId", "p9");
        // Both the p9 contract and its guarantor rows must be gone, so the two counts must sum to
        // 0.
        assertEquals(0, DBSql.getInt("SELECT COUNT(*) FROM BO_QLC_JGBSBCYS_DBHHXX WHERE BINDID='p9'") + DBSql.getInt("SELECT COUNT(*) FROM BO_QLC_JGBSBCYS_DBRXX"));
        DBSql.update("INSERT INTO BO_QLC_DCZCXX (ID, BINDID) VALUES ('dc','p9')");
        cmd("csdj.emptyData", "bindId", "p9");
        assertEquals(0, DBSql.getInt("SELECT COUNT(*) FROM BO_QLC_DCZCXX"));
    }

    @Test
    void sonTableDataComesFromTheOutsideDatabase() {
        // A second database on the same server serves as the outside contract source.
        String ext = Db.name() + "_ext";
        DBSql.update("DROP DATABASE IF EXISTS " + ext);
        DBSql.update("CREATE DATABASE " + ext);
        DBSql.update("CREATE TABLE " + ext + ".vtrustcontractdetail (XMDM VARCHAR(20), NBXTHTBH VARCHAR(20), WTRQC VARCHAR(50), SSXTGMWTZC VARCHAR(20))");
        // Only the XM1 row matches the xmbh in the request; the XM2 row must not be copied.
        DBSql.update("INSERT INTO " + ext + ".vtrustcontractdetail VALUES ('XM1','HT-1','委托人甲','100'),('XM2','HT-2','x','1')");
        // The request's ccId "ext" matches these cc.ext.* property names, and they point at the
        // second database.
        System.setProperty("cc.ext.url", "jdbc:mariadb://" + Db.setting("db.host", "127.0.0.1") + ":" + Db.setting("db.port", "3306") + "/" + ext);
        System.setProperty("cc.ext.user", Db.setting("db.user", "apps"));
        System.setProperty("cc.ext.password", Db.setting("db.password", "apps"));
        // profitTable is empty and contractTable names the form's settlor table under p3. djlx is
        // '2'.
        Map<String, String> p = new HashMap<>(Map.of("sid", "admin", "djlx", "2", "processInstId", "p3", "xmbh", "XM1", "ccId", "ext",
                "profitTable", "", "contractTable", "BO_QLC_CSDJYS_CSWTRJCCXX"));
        assertTrue(Commands.call("com.jalmevik.user.apps.qlc.management_getSonTableData", p).toString().contains("\"result\":1"));
        // WTRQC and SSXTGMWTZC '100' of the XM1 row are expected as WTRQC and SSXTGM of a row
        // bound to p3.
        assertEquals("委托人甲", DBSql.getString("SELECT WTRQC FROM BO_QLC_CSDJYS_CSWTRJCCXX WHERE BINDID='p3' AND SSXTGM='100'"));
    }

    @Test
    void createZzdjStartsOneProcessPerEndedProjectOfTheView() {
        // zhang, XM1's manager, has external-user status YGZT '2'.
        DBSql.update("INSERT INTO BO_ACT_ORG_EXT_USER (ID, ZH, YGZT) VALUES ('e1','zhang','2')");
        // XM1 has two clearing rows and XM2 one with dates far ahead. Only XM1 rows are asserted
        // on.
        DBSql.update("INSERT INTO VIEW_QLC_NC_QSXX (ID, PRODUCT_CODE, CLEANING_DATE, PROJECT_END_DATE) VALUES "
                + "('n1','XM1','2024-03-31','2024-03-01'),('n2','XM1','2020-01-31','2020-01-01'),('n3','XM2','2099-01-01','2099-01-01')");
        String param = "{\"VIEWNAME\":\"VIEW_QLC_NC_QSXX\",\"BONAME\":\"BO_QLC_ZZDJYS\",\"XMBONAME\":\"BO_TRU_XTXM_MD_XTXMXXB\",\"PRODEFID\":\"obj_zzdj\","
                + "\"LOGBONAME\":\"BO_QLC_ZZDJ_LOG\",\"LOGPRODEFID\":\"obj_zzdj_log\",\"SENDUSER\":\"admin\",\"FQXMVIEW\":\"VIEW_QLC_ZZDJ_FQXM\"}";
        // The job reads every table and definition name from this JSON parameter.
        assertTrue(Console.runJob("com.jalmevik.user.apps.qlc.management.job.CreateZZDJ", param).contains("\"ok\""));
        // One termination record for XM1 is expected, with DJLX '4' and initiator zhang, and its
        // process must be active.
        assertEquals("zhang", DBSql.getString("SELECT FQRID FROM BO_QLC_ZZDJYS WHERE XMBH='XM1' AND DJLX='4'"));
        assertEquals("active", DBSql.getString("SELECT P.CONTROLSTATE FROM WFC_PROCESS P JOIN BO_QLC_ZZDJYS Z ON Z.BINDID=P.ID WHERE Z.XMBH='XM1'"));
        // A second run must not add a second XM1 record and must log one '已存在' row instead.
        Console.runJob("com.jalmevik.user.apps.qlc.management.job.CreateZZDJ", param);
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM BO_QLC_ZZDJYS WHERE XMBH='XM1'"));
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM BO_QLC_ZZDJ_LOG WHERE MSG LIKE '%已存在%'"));
    }

    @Test
    void formLoadBringsMasterDataInOnFirstLoadOnly() {
        DBSql.update("INSERT INTO WFC_PROCESS (ID, CREATEUSER, CONTROLSTATE) VALUES ('p4','admin','active')");
        // SFSCJZ '0' marks a form not yet loaded, and BOTABLE below names it for the listener.
        DBSql.update("INSERT INTO BO_QLC_CS_JGBSSCYS (ID, BINDID, XMBH, SFSCJZ) VALUES ('j4','p4','XM1','0')");
        // kh1 is XM1's financier (RZFID) in the project master, so its KHMC is expected on the
        // counterparty row.
        DBSql.update("INSERT INTO BO_PUB_MD_KHXX (ID, KHBH, KHMC) VALUES ('kh1','KH1','融资方')");
        var("p4", "BOTABLE", "BO_QLC_CS_JGBSSCYS");
        assertTrue(fire(EV + "csdj.QlcCsjgbsFormLoadBefore3", "processInstId", "p4").contains("\"ok\""));
        // The first load flips SFSCJZ to '1' and adds five fee rows.
        assertEquals("1", DBSql.getString("SELECT SFSCJZ FROM BO_QLC_CS_JGBSSCYS WHERE ID='j4'"));
        assertEquals("融资方", DBSql.getString("SELECT KHMC FROM BO_QLC_JGBSBCYS_JYDSXX WHERE BINDID='p4'"));
        assertEquals(5, DBSql.getInt("SELECT COUNT(*) FROM BO_QLC_CSDJYS_XTFYXX WHERE BINDID='p4'"));
        // With SFSCJZ now '1', a second fire must leave the fee count at 5.
        fire(EV + "csdj.QlcCsjgbsFormLoadBefore3", "processInstId", "p4");
        assertEquals(5, DBSql.getInt("SELECT COUNT(*) FROM BO_QLC_CSDJYS_XTFYXX WHERE BINDID='p4'"));
    }

    @Test
    void firstLoadCreatesTheInstancesProductRow() {
        DBSql.update("INSERT INTO WFC_PROCESS (ID, CREATEUSER, CONTROLSTATE) VALUES ('p10','admin','active')");
        DBSql.update("INSERT INTO BO_QLC_CS_JGBSSCYS (ID, BINDID, XMBH, SFSCJZ) VALUES ('j10','p10','XM1','0')");
        var("p10", "BOTABLE", "BO_QLC_CS_JGBSSCYS");
        fire(EV + "csdj.QlcCsjgbsFormLoadBefore", "processInstId", "p10");
        // The listener is expected to create p10's product row, taking ZXD-1 from XM1's master.
        assertEquals("ZXD-1", DBSql.getString("SELECT XTDJCPBM FROM BO_QLC_CSDJYS_CPJBXX WHERE BINDID='p10'"));
    }

    @Test
    void balancedAmountsWithFractionsPass() {
        DBSql.update("INSERT INTO WFC_PROCESS (ID, CREATEUSER, CONTROLSTATE) VALUES ('p11','admin','active')");
        // The three amounts are 0.1, 0.2 and 0.3. In double arithmetic 0.1 + 0.2 is
        // 0.30000000000000004, not 0.3, yet the validator is expected to pass.
        DBSql.update("INSERT INTO BO_QLC_CSDJYS_CPJBXX (ID, BINDID, XMBH, XTDJCPBM, XTYWFL, DJLX, CSSSXTGMJHZJ, CSSSXTGMDYZJ, CSXTZCYERZL) "
                + "VALUES ('c11','p11','XM1','ZXD-1','2','4','0.1','0.2','0.3')");
        DBSql.update("INSERT INTO BO_QLC_CSDJYS_XTFYXX (ID, BINDID, XTFYLX) VALUES ('f11','p11','0')");
        assertTrue(fire(EV + "csdj.QlcCsjgdjXtjlCompleteVaildate", "processInstId", "p11").contains("\"value\":true"));
    }

    @Test
    void ydjValidatorNeedsExactlyOneRiskRowAndTheBaseChecksRequiredFields() {
        // No risk-control row exists for p3 yet, so the first fire expects error 0302.
        DBSql.update("INSERT INTO BO_QLC_YDJYS_CPJBXX (ID, BINDID, XMID, DJLX, XTYWFL) VALUES ('y1','p3','x9','1','1')");
        assertTrue(fire(EV + "ydj.YdjFqrCompleteVaildate", "processInstId", "p3").contains("\"errorCode\":\"0302\""));
        DBSql.update("INSERT INTO BO_QLC_YDJYS_FXKZXX (ID, BINDID) VALUES ('fx','p3')");
        // One risk-control row now exists, and the second validator class returns true.
        assertTrue(fire(EV + "ydj.YdjFqrCompleteVaildate2", "processInstId", "p3").contains("\"value\":true"));
        // Marks DJBH as required: shown, not nullable and writable.
        DBSql.update("INSERT INTO BO_PUB_BO_FIELD_DETAIL (ID, BO_NAME, FIELD_NAME, FIELD_TITLE, ISDISPLAY, FIELD_NULLABLE, ISMODIFY) "
                + "VALUES ('b1','BO_QLC_YDJYS_CPJBXX','DJBH','登记编号','true','false','true')");
        // With boName given, the base check reads y1, which has no DJBH. It builds "[登记编号] " +
        // "为空，请填写表单！".
        assertTrue(fire(EV + "ydj.YdjFqrCompleteVaildate", "processInstId", "p3", "boName", "BO_QLC_YDJYS_CPJBXX").contains("[登记编号] 为空"));
    }

    @Test
    void registrationCodeMustMatchTheMaster() {
        DBSql.update("INSERT INTO WFC_PROCESS (ID, CREATEUSER, CONTROLSTATE) VALUES ('p5','admin','active')");
        // The form's code ZXD-5 equals the master's code for XM5, so the first fire passes.
        DBSql.update("INSERT INTO BO_QLC_ZZDJYS (ID, BINDID, XMBH, XTDJCPBM) VALUES ('zz','p5','XM5','ZXD-5')");
        DBSql.update("INSERT INTO BO_TRU_XTXM_MD_XTXMXXB (ID, XMBH, XTDJCPBM) VALUES ('t5','XM5','ZXD-5')");
        assertTrue(fire(EV + "zzdj.QlcZzdjFqrCompleteVaildate", "processInstId", "p5").contains("\"value\":true"));
        // After this update the form's code no longer matches the master's, and the check answers
        // 0333.
        DBSql.update("UPDATE BO_QLC_ZZDJYS SET XTDJCPBM='ZXD-X'");
        assertTrue(fire(EV + "zzdj.QlcZzdjFqrCompleteVaildate", "processInstId", "p5").contains("\"errorCode\":\"0333\""));
    }

    @Test
    void agreedInitialRegistrationNeedsItsSettlors() {
        DBSql.update("INSERT INTO WFC_PROCESS (ID, CREATEUSER, CONTROLSTATE) VALUES ('p6','admin','active')");
        DBSql.update("INSERT INTO WFC_TASK (ID, PROCESSINSTID, TARGET, CONTROLSTATE) VALUES ('t6','p6','admin','active')");
        DBSql.update("INSERT INTO WFC_COMMENT (ID, PROCESSINSTID, TASKINSTID, ACTIONNAME) VALUES ('c6','p6','t6','同意')");
        // Business type '2' with an agreeing comment but no settlor rows must be refused with the
        // settlor message.
        DBSql.update("INSERT INTO BO_QLC_CSDJYS_CPJBXX (ID, BINDID, XTYWFL) VALUES ('c6','p6','2')");
        assertTrue(fire(EV + "csdj.QlcCsdjXtdjGjCompleteVaildate", "taskInstId", "t6").contains("初始委托人及其财产信息要求全部信托项目填报"));
    }

    @Test
    void sendersReachNcEastAndTheRegistrationInterface() throws Exception {
        DBSql.update("INSERT INTO WFC_PROCESS (ID, PROCESSDEFID, PROCESSDEFVERID, CREATEUSER, CONTROLSTATE) VALUES ('p7','obj_qlc_csdj','obj_qlc_csdj','admin','active')");
        DBSql.update("INSERT INTO WFC_TASK (ID, PROCESSINSTID, TARGET, CONTROLSTATE) VALUES ('t7','p7','admin','active')");
        DBSql.update("INSERT INTO WFC_COMMENT (ID, PROCESSINSTID, TASKINSTID, ACTIONNAME) VALUES ('c7','p7','t7','同意')");
        DBSql.update("INSERT INTO BO_QLC_CSDJYS_CPJBXX (ID, BINDID, XMBH, STZZ) VALUES ('c7','p7','XM7','1')");
        DBSql.update("INSERT INTO BO_QLC_CS_JGBSSCYS (ID, BINDID, XMBH, DJBH) VALUES ('j7','p7','XM7','DJ7')");
        // These four variables choose the target form and the configured NC, ZXD and EAST
        // interfaces.
        var("p7", "BOTABLE", "BO_QLC_CS_JGBSSCYS");
        var("p7", "SERVICECRMID", "QLC_NC");
        var("p7", "HTTP_DATA_ID", "QLC_ZXD");
        var("p7", "SERVICEEASTID", "QLC_EAST");
        fire(EV + "csdj.QlccsdjFlhgbTaskAfterComplete", "taskInstId", "t7");
        // The EAST listener's reply nests JSON inside a string, hence the escaped quotes around
        // msg.
        assertTrue(fire("com.jalmevik.user.apps.qlc.management.engine.ydj.QlcYdjToEastClickButtonListener", "processInstId", "p7").contains("\\\"msg\\\":true"));
        fire(EV + "csdj.CsdjNcTaskAfterComplete", "taskInstId", "t7");
        // NC is sent on a separate thread (ThreadFor). Each send writes one log row, so this polls
        // up to 50 × 100 ms for the three rows.
        for (int i = 0; i < 50 && DBSql.getInt("SELECT COUNT(*) FROM BO_PUB_HTTP_ITF_LOG WHERE BINDID='p7'") < 3; i++) Thread.sleep(100);
        // The ZXD call must carry XM7 in its query string and the form's STZZ in its JSON body.
        assertTrue(TrustServers.RECEIVED.stream().anyMatch(r -> r.get("path").equals("/outside/zxd") && r.get("query").contains("XM7") && r.get("body").contains("\"STZZ\":\"1\"")));
        assertTrue(TrustServers.RECEIVED.stream().anyMatch(r -> r.get("path").equals("/outside/east") && r.get("body").contains("DJ7")));
        // ThreadFor puts bindId into its body, so the NC request must name p7.
        assertTrue(TrustServers.RECEIVED.stream().anyMatch(r -> r.get("path").equals("/outside/nc") && r.get("body").contains("\"bindId\":\"p7\"")));
    }

    @Test
    void ncClearingFiguresAreBroughtIntoTheTerminationForm() {
        DBSql.update("INSERT INTO WFC_PROCESS (ID, CREATEUSER, CONTROLSTATE) VALUES ('p8','admin','active')");
        DBSql.update("INSERT INTO BO_QLC_ZZDJYS (ID, BINDID, XMBH) VALUES ('z8','p8','XM8')");
        // One NC clearing row for XM8, with SSXTJE 1000; the NCVIEWNAME variable below names the
        // view.
        DBSql.update("INSERT INTO VIEW_QLC_NC_QSXX (ID, PRODUCT_CODE, CLEANING_DATE, SSXTJE) VALUES ('n8','XM8','2024-03-31','1000')");
        var("p8", "BOTABLE", "BO_QLC_ZZDJYS");
        var("p8", "NCVIEWNAME", "VIEW_QLC_NC_QSXX");
        var("p8", "XMMDTABLE", "BO_TRU_XTXM_MD_XTXMXXB");
        var("p8", "ZXDMDTABLE", "BO_QLC_MD_CSDJYS_CPJBXX");
        assertTrue(fire("com.jalmevik.user.apps.qlc.management.engine.zzdj.ZzdjGetDataFromNcListener", "processInstId", "p8").contains("获取成功"));
        // SSXTJE 1000 is expected in the form's SSXTYE, and SFJZ is set to 1.
        assertEquals("1000", DBSql.getString("SELECT SSXTYE FROM BO_QLC_ZZDJYS WHERE ID='z8'"));
        assertEquals(1, DBSql.getInt("SELECT SFJZ FROM BO_QLC_ZZDJYS WHERE ID='z8'"));
    }
}

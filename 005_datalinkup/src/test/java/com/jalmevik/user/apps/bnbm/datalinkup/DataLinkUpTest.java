/*
 * Runs the datalinkup sync jobs and DataLinkUpController_ commands against rows loaded once from
 * datalinkup-test.sql, then checks the landing, summary and fact tables they fill. SALES and YS
 * are config objects that tests pass as the dataStr array. In them, LDB names the landing table
 * and JEZD the amount column. Some tests swap LDB for a table they create or for one that does not
 * exist. Jobs run through Console.runJob, and commands through cmd, which adds a formattedDate ten
 * days before today.
 */
package com.jalmevik.user.apps.bnbm.datalinkup;

import com.evvalio.bpms.util.DBSql;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.Commands;
import stubs.Console;
import stubs.Db;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.time.LocalDate;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The datalinkup jobs and commands through the host stand-in, on the rows of datalinkup-test.sql. */
class DataLinkUpTest {
    /**
     * Job class names are appended directly to this package prefix.
     */
    private static final String JOB = "com.jalmevik.user.apps.bnbm.datalinkup.job.";
    /**
     * Command names are appended after the trailing underscore.
     */
    private static final String CMD = "com.jalmevik.user.apps.bnbm.datalinkup.controller.DataLinkUpController_";
    /**
     * Lands in BO_EU_LD_XS2 with an empty amount column, under binding cfg1.
     */
    private static final String SALES = "{\"SSYW\":\"销售\",\"SJZD\":\"FDATE\",\"CC_ID\":\"datalinkup_src\",\"LDB\":\"BO_EU_LD_XS2\",\"FQBZD\":\"\","
            + "\"TBB\":\"SRC_XSD\",\"TABLENAME\":\"销售表\",\"SSBK\":\"龙牌\",\"JEZD\":\"\",\"_BINDID\":\"cfg1\"}";
    /**
     * Lands in BO_EU_LD_YS with FYE as the amount column, under binding cfg4. Its binding is cfg4.
     */
    private static final String YS = "{\"SSYW\":\"销售\",\"SJZD\":\"FDATE\",\"CC_ID\":\"datalinkup_src\",\"LDB\":\"BO_EU_LD_YS\",\"FQBZD\":\"\","
            + "\"TBB\":\"SRC_YS\",\"TABLENAME\":\"应收表\",\"SSBK\":\"龙牌\",\"JEZD\":\"FYE\",\"_BINDID\":\"cfg4\"}";

    @BeforeAll
    static void rows() throws Exception {
        // The host must be up before the script can run through Db.
        stubs.Host.boot();
        try (Connection c = Db.open()) {
            // The script is decoded as UTF-8 so the Chinese values match the literals in the
            // assertions. If the resource is absent, getResourceAsStream returns null and the boot
            // fails.
            Db.runScript(c, new String(DataLinkUpTest.class.getResourceAsStream("/datalinkup-test.sql").readAllBytes(), StandardCharsets.UTF_8), "test rows");
        }
    }

    /**
     * formattedDate is LocalDate's ISO text for ten days ago. Map.of rejects null values, so
     * dataStr must not be null.
     */
    private static Object cmd(String name, String dataStr) {
        return Commands.call(CMD + name, Map.of("sid", "admin", "dataStr", dataStr, "formattedDate", LocalDate.now().minusDays(10).toString()));
    }

    private static double sum(String sql) {
        return DBSql.getDouble(sql);
    }

    @Test
    void saleJobSyncsTheWindowAndFillsTheReports() {
        assertTrue(Console.runJob(JOB + "SaleDataLinkUpJob", "").contains("\"ok\""));
        // the 40 days old source row is outside the days_back window; "*10000" and "/1.13" and the default BKGS apply
        assertEquals(3, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_LD_XS WHERE BKGS='龙牌'"));
        assertEquals(1_700_000, sum("SELECT SUM(XSSL) FROM BO_EU_LD_XS"), 1e-6);
        // The 2000 of amounts is divided by 1.13, giving about 1769.91, hence the wider tolerance.
        assertEquals(2000 / 1.13, sum("SELECT SUM(SSJERMB) FROM BO_EU_BNBM_DATALINKUP_XS_XSL_HZ"), 1e-3);
        // whole months: the summary row of the start month's first day (400) counts
        assertEquals(2000, sum("SELECT SUM(REVENUE_AMOUNT) FROM BO_EU_DATALINKUP_FACT_REVENUE_YEAR WHERE SHENGQU='海南'"), 1e-6);
        assertEquals("面材/家装", DBSql.getString("SELECT MC_JC || '/' || JZ_GZ FROM BO_EU_DATALINKUP_FACT_UNIT_PRICE_DAILY WHERE PRODUCT_TYPE='石膏板'"));
        // a rule with an empty MC_JC keeps the default
        assertEquals("其他/工装", DBSql.getString("SELECT MC_JC || '/' || JZ_GZ FROM BO_EU_DATALINKUP_FACT_UNIT_PRICE_DAILY WHERE PRODUCT_TYPE='轻钢龙骨'"));
        // 1600 / 1.13 is about 1415.93.
        assertEquals(1600 / 1.13, sum("SELECT SUM(YYSR) FROM BO_EU_XS_YESR WHERE SQ='海南省'"), 1e-3);
    }

    @Test
    void purchaseJobFillsRegionCompanyAndMonthlySums() {
        // twice: each company's rows (龙牌, 泰山石膏) and the older month stay once
        for (int i = 0; i < 2; i++) assertTrue(Console.runJob(JOB + "PurchaseDataLinkUpJob", "").contains("\"ok\""));
        // These counts are taken after the second run, so a rerun must not add rows.
        assertEquals(3, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_DWD_ORDER_RKD_HZ WHERE QYGS='华北区域公司'"));
        assertEquals(2, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_CG_NYCGMX"));
        // The two 脱硫石膏 rows together weigh 40, for a total of 1800.
        assertEquals(40, sum("SELECT SUM(CGZL) FROM BO_EU_CG_NYCGMX WHERE WLMC='脱硫石膏'"), 1e-6);
        assertEquals(1800, sum("SELECT SUM(CGZE) FROM BO_EU_CG_NYCGMX WHERE WLMC='脱硫石膏'"), 1e-6);
        assertEquals(3, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_CG_NYRKMX"));
    }

    @Test
    void waterproofJobKeepsDailyBalances() {
        // The argument "1" is passed to the job as text.
        assertTrue(Console.runJob(JOB + "WaterproofPaintAccountsReceivableJob", "1").contains("\"ok\""));
        assertEquals(2, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_XS_YSL_BXFS"));
        String today = "SELECT %s FROM BO_EU_XS_YSL_BXFS WHERE RQ = CURDATE()";
        assertEquals(1000, sum(String.format(today, "QCYE")), 1e-6);
        assertEquals(500, sum(String.format(today, "LJXS")), 1e-6);
        assertEquals(150, sum(String.format(today, "LJHK")), 1e-6);
        // Today's balance is 1000 opening + 500 sales − 150 collections = 1350.
        assertEquals(1350, sum(String.format(today, "YSYE")), 1e-6);
    }

    @Test
    void agingReadsTheBalancesOfDaysBeforeTheRun() {
        // A 700 sale dated two years and ten days ago. It is the only source of the balance
        // checked below.
        DBSql.update("INSERT INTO BO_EU_TL_SALESDATA_SKD (ID,FSALEORGUNIT,FCUSTNAME,FBILLDATE,FSALEAMOUNTRMB) VALUES ('tl1','涂料一厂','客户丁',"
                + "CURDATE() - INTERVAL 2 YEAR - INTERVAL 10 DAY,700)");
        assertTrue(Console.runJob(JOB + "WaterproofPaintAccountsReceivableJob", "1").contains("\"ok\""));
        // balance two years ago 700, three years ago 0: both days lie before the run's two days
        assertEquals(700, sum("SELECT ZLFX2_3 FROM BO_EU_XS_YSL_BXTL WHERE RQ = CURDATE()"), 1e-6);
    }

    @Test
    void createTableFiledMapsTheColumnsOfTheTable() {
        // the command reads the columns of schema 'aws7' as written
        DBSql.update("CREATE DATABASE IF NOT EXISTS aws7");
        DBSql.update("CREATE TABLE IF NOT EXISTS aws7.BO_EU_LD_XS LIKE BO_EU_LD_XS");
        // The columns of BO_EU_LD_XS are mapped onto SRC_XSD under binding cfg3.
        Commands.call(CMD + "createTableFiled", Map.of("sid", "admin", "toTable", "SRC_XSD", "bindid", "cfg3", "byTable", "BO_EU_LD_XS"));
        // Twelve mapping rows, one per column read from aws7.BO_EU_LD_XS.
        assertEquals(12, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_BNBM_DATALINKUP_SJGTPZ_SUB WHERE BINDID='cfg3'"));
        // BKGS is stored with the label 板块公司.
        assertEquals("板块公司", DBSql.getString("SELECT LDBZDM FROM BO_EU_BNBM_DATALINKUP_SJGTPZ_SUB WHERE BINDID='cfg3' AND LDBZD='BKGS'"));
    }

    @Test
    void buttonsSyncSummarizeAndCalculate() {
        // Both configs sync in one call. The array form lets several configs run together.
        assertTrue(cmd("manualSynchronization", "[" + SALES + "," + YS + "]").toString().contains("\"success\":true"));
        // receivables keep only rows with a non-zero amount (JEZD)
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_LD_YS"));
        // Every sales row lands, because SALES has no amount column to filter on.
        assertEquals(3, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_LD_XS2"));
        cmd("summaryData", "[" + YS + "]");
        // Customer 客户乙's receivable balance after summaryData is 350.
        assertEquals(350, sum("SELECT YSYE FROM BO_EU_BNBM_DATALINKUP_XS_YSL WHERE KH='客户乙'"), 1e-6);
        assertTrue(cmd("calculateSummary", "[" + YS + "]").toString().contains("\"success\":true"));
        // The 海南 fact balance equals the 350 summed above.
        assertEquals(350, sum("SELECT SUM(ENDING_BALANCE) FROM BO_EU_DATALINKUP_FACT_RECEIVABLE_YEAR WHERE SHENGQU='海南'"), 1e-6);
    }

    @Test
    void receivableYearTakesTheMonthEndBalance() {
        DBSql.update("CREATE TABLE IF NOT EXISTS BO_EU_LD_YS_MP LIKE BO_EU_LD_YS");
        DBSql.update("INSERT INTO BO_EU_LD_YS_MP (ID,BKGS) VALUES ('mp1','梦牌')");
        // The first day of the month that formattedDate falls in, so both rows lie inside the
        // command's period.
        String first = "DATE_FORMAT(CURDATE() - INTERVAL 10 DAY, '%Y-%m-01')";
        DBSql.update("INSERT INTO BO_EU_BNBM_DATALINKUP_XS_YSL (ID,BKGS,SHENGQU,RQ,QCYE,LJXS,LJHK) VALUES ('mp1','梦牌','西藏'," + first
                + ",100,50,0), ('mp2','梦牌','西藏'," + first + " + INTERVAL 1 DAY,100,80,30)");
        // LDB is pointed at the new _MP table so the calculation runs for brand 梦牌.
        assertTrue(cmd("calculateSummary", "[" + YS.replace("BO_EU_LD_YS", "BO_EU_LD_YS_MP") + "]").toString().contains("\"success\":true"));
        // the month's last day (100 + 80 - 30), not the sum of both days
        assertEquals(150, sum("SELECT SUM(ENDING_BALANCE) FROM BO_EU_DATALINKUP_FACT_RECEIVABLE_YEAR WHERE BKGS='梦牌' AND SHENGQU='西藏'"), 1e-6);
    }

    @Test
    void revenueOfTheSecondPaintCompanyIsPaint() {
        DBSql.update("CREATE TABLE IF NOT EXISTS BO_EU_LD_YS_TL LIKE BO_EU_LD_YS");
        DBSql.update("INSERT INTO BO_EU_LD_YS_TL (ID,BKGS) VALUES ('tl1','北新涂料')");
        // The summary row is dated two days ago, with 涂料 as its first category.
        DBSql.update("INSERT INTO BO_EU_BNBM_DATALINKUP_XS_XSL_HZ (ID,BKGS,DZRQ,SQ,LB_1,LB_2,NMNY) VALUES ('tl1','北新涂料',CURDATE() - INTERVAL 2 DAY,'西藏','涂料','北新',300)");
        assertTrue(cmd("calculateSummary", "[" + YS.replace("BO_EU_LD_YS", "BO_EU_LD_YS_TL") + "]").toString().contains("\"success\":true"));
        assertEquals("涂料", DBSql.getString("SELECT PRODUCT_CATEGORY FROM BO_EU_DATALINKUP_FACT_REVENUE_YEAR WHERE BKGS='北新涂料' AND SHENGQU='西藏'"));
    }

    @Test
    void syncOfAMissingLandingTableFails() {
        String out = cmd("manualSynchronization", "[" + SALES.replace("BO_EU_LD_XS2", "BO_EU_NO_SUCH") + "]").toString();
        // The answer reports failure and names the missing table.
        assertTrue(out.contains("\"success\":false") && out.contains("表不存在"), out);
    }

    @Test
    void summaryOfAMissingLandingTableAnswersAnError() {
        String out = cmd("summaryData", "[" + SALES.replace("BO_EU_LD_XS2", "BO_EU_NO_SUCH") + "]").toString();
        // The error also carries the binding from _BINDID, here cfg1.
        assertTrue(out.contains("处理配置失败") && out.contains("BindID='cfg1'") && out.contains("表不存在"), out);
    }
}

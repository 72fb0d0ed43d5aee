/*
 * Runs the contract app end to end against a seeded database. Each test inserts rows, fires a form
 * after-save listener through Console or calls a command through Commands, and then checks the
 * rows left behind with SQL. All tests share the company, account, tax, cost-code, service and
 * contract ct1 rows that seed inserts once. Rows a test adds stay visible to the later tests, so
 * two tests delete the cost-product rows they add.
 */
package com.jalmevik.user.apps.donenow_ctt;

import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.commons.database.RowMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.Commands;
import stubs.Console;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ContractFlowTest {
    /**
     * Console.fireListener and Console.formatSQL take a full class name built by appending an
     * event name to EVENT. Commands.call takes CMD plus a command name.
     */
    private static final String EVENT = "com.jalmevik.user.apps.donenow_ctt.event.";
    private static final String CMD = "com.jalmevik.user.apps.donenow_ctt.";

    @BeforeAll
    static void seed() {
        // Boots the stub host before any database access in this class.
        stubs.Host.boot();
        DBSql.update("INSERT INTO ORGCOMPANY (ID,COMPANYNAME) VALUES ('c1','DoneNow')");
        DBSql.update("INSERT INTO ORGDEPARTMENT (ID,COMPANYID,DEPARTMENTNAME) VALUES ('d1','c1','Sales')");
        DBSql.update("INSERT INTO ORGUSER (ID,USERID,USERNAME,DEPARTMENTID,CLOSED) VALUES ('u1','admin','Admin','d1',0)");
        DBSql.update("INSERT INTO BO_EU_DNCRM_ACCOUNT (ID,ORGID,NAME,RESOURCE_ID,TAX_REGION_ID,IS_TAX_EXEMPT) VALUES ('acc1','c1','ACME','admin','TR1','0')");
        // TR1 and TC1 are the tax region and tax category that the account and the cost code point
        // to. The rate row below pairs them at 0.06, which the approvals test expects as
        // EFFECTIVE_TAX_RATE.
        DBSql.update("INSERT INTO BO_EU_DND_GENERAL (ID,ORGID,OID,NAME,GENERAL_TABLE_ID) VALUES ('g1','c1','TR1','Beijing','43'),('g2','c1','TC1','Tax','44')");
        DBSql.update("INSERT INTO BO_EU_DND_TAX_REGION_CATE (ID,ORGID,TAX_REGION_ID,TAX_CATE_ID,TOTAL_EFFECTIVE_TAX_RATE) VALUES ('t1','c1','TR1','TC1',0.06)");
        DBSql.update("INSERT INTO BO_EU_DND_COST_CODE (ID,ORGID,OID,NAME,TAX_CATEGORY_ID) VALUES ('ccr1','c1','CC1','Impl','TC1')");
        // Service svc1 sells at 100 and costs 60 per unit. Contract service cs1 takes two units,
        // so a full period is 2 × 100 = 200.
        DBSql.update("INSERT INTO BO_EU_DNIVT_SERVICE (ID,ORGID,NAME,UNIT_PRICE,UNIT_COST,COST_CODE_ID,NEED_PURCHASE) VALUES ('svc1','c1','Support',100,60,'CC1',0)");
        // p-ctt is the BINDID shared by contract ct1 and service cs1, and listeners are fired with
        // it as processInstId.
        DBSql.update("INSERT INTO WFC_PROCESS (ID,PROCESSDEFID,CREATEUSER,CONTROLSTATE) VALUES ('p-ctt','obj_4bac3fd23814406c8d224ef2094ac274','admin','active')");
        // Contract ct1 runs from 2024-01-01 to 2024-12-31 with period type 610, and the first test
        // expects twelve periods from it.
        DBSql.update("INSERT INTO BO_EU_DNCTT_CONTRACT (ID,ORGID,BINDID,NAME,TYPE_ID,ACCOUNT_ID,START_DATE,END_DATE,PERIOD_TYPE,IS_SDT_DEFAULT) "
                + "VALUES ('ct1','c1','p-ctt','Support','1199','acc1','2024-01-01','2024-12-31','610',0)");
        DBSql.update("INSERT INTO BO_EU_DNCTT_CONTRACT_SERVICE (ID,ORGID,BINDID,CONTRACT_ID,NAME,OBJECT_ID,OBJECT_TYPE,PERIOD_TYPE,QUANTITY,UNIT_PRICE,UNIT_COST,IS_CTRTAX_APPLIED,TAX_CATEGORY_ID) "
                + "VALUES ('cs1','c1','p-ctt','ct1','Support','svc1','1','610',2,100,60,0,'TC1')");
    }

    /**
     * Builds a parameter map from alternating key and value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its last value.
     */
    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    void serviceSaveBuildsMonthlyPeriodsThatPostAndInvoice() {
        // Saving contract service cs1 generates its periods: twelve periods of 200 sum to 2 × 100
        // × 12 = 2400.
        String out = Console.fireListener(EVENT + "contractCreateFormAfterSave", map("processInstId", "p-ctt", "uid", "admin",
                "boName", "BO_EU_DNCTT_CONTRACT_SERVICE", "boId", "cs1"));
        assertTrue(out.contains("\"ok\""), out);
        assertEquals(12, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD WHERE CONTRACT_ID='ct1'"));
        assertEquals(2400, DBSql.getInt("SELECT SUM(PERIOD_PRICE) FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD WHERE CONTRACT_ID='ct1'"));

        // The ORDER BY makes the earliest, January, period the one read.
        String first = DBSql.getString("SELECT ID FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD WHERE CONTRACT_ID='ct1' ORDER BY PERIOD_BEGIN_DATE");
        // Approving that period posts an account deduction whose OBJECT_ID is the period id, at
        // the full period price of 200. It also stamps the approving user on the period.
        Commands.call(CMD + "approve_service", map("sid", "admin", "approveDate", "2024-02-05", "approveIds", first));
        String ded = DBSql.getString("SELECT ID FROM BO_EU_DNCRM_ACCOUNT_DEDUCTION WHERE OBJECT_ID=?", first);
        assertEquals(200, DBSql.getInt("SELECT EXTENDED_PRICE FROM BO_EU_DNCRM_ACCOUNT_DEDUCTION WHERE ID=?", ded));
        assertEquals("admin", DBSql.getString("SELECT APPROVE_AND_POST_USER_ID FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD WHERE ID=?", first));

        // Invoicing that deduction for February gives account acc1 an invoice total of 200.
        Commands.call(CMD + "deal_invoice", map("sid", "admin", "accDeduIds", ded, "startDate", "2024-02-01", "endDate", "2024-02-29"));
        assertEquals(200, DBSql.getInt("SELECT TOTAL FROM BO_EU_DNCTT_INVOICE WHERE ACCOUNT_ID='acc1'"));

        // Shortening the end date to 2024-12-15 and resubmitting reprices the last period by days:
        // 200 × 15 / 31 = 96.7742.
        DBSql.update("UPDATE BO_EU_DNCTT_CONTRACT SET END_DATE='2024-12-15' WHERE ID='ct1'");
        assertTrue(Commands.call(CMD + "contract_submit", map("sid", "admin", "bindid", "p-ctt")).toString().contains("保存成功"));
        assertEquals("96.7742", DBSql.getString("SELECT PERIOD_PRICE FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD WHERE PERIOD_END_DATE='2024-12-15'"));
        // Extending to 2025-01-15 puts December back at the full 200.00 and adds a 1-to-15 January
        // period at the same day-based 96.77. The query from 2024-12-01 sees exactly those two
        // periods.
        DBSql.update("UPDATE BO_EU_DNCTT_CONTRACT SET END_DATE='2025-01-15' WHERE ID='ct1'");
        assertTrue(Commands.call(CMD + "contract_submit", map("sid", "admin", "bindid", "p-ctt")).toString().contains("保存成功"));
        assertEquals("200.00,96.77", DBSql.getString("SELECT GROUP_CONCAT(ROUND(PERIOD_PRICE,2) ORDER BY PERIOD_BEGIN_DATE) FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD WHERE PERIOD_BEGIN_DATE>='2024-12-01' AND CONTRACT_ID='ct1'"));
    }

    @Test
    void bundlePeriodsGiveEachMemberTheBundleCost() {
        // Bundle bdl1 wraps svc1 at a bundle cost of 80. The contract service below refers to it
        // with OBJECT_TYPE '2', where plain services use '1'.
        DBSql.update("INSERT INTO BO_EU_DNIVT_SERVICE_BUNDLE (ID,ORGID,SERVICE_ID,UNIT_PRICE,UNIT_COST) VALUES ('bdl1','c1','svc1',150,80)");
        DBSql.update("INSERT INTO WFC_PROCESS (ID,PROCESSDEFID,CREATEUSER,CONTROLSTATE) VALUES ('p-ctb','obj_4bac3fd23814406c8d224ef2094ac274','admin','active')");
        DBSql.update("INSERT INTO BO_EU_DNCTT_CONTRACT (ID,ORGID,BINDID,NAME,TYPE_ID,ACCOUNT_ID,START_DATE,END_DATE,PERIOD_TYPE,IS_SDT_DEFAULT) "
                + "VALUES ('ctb','c1','p-ctb','Bundle','1199','acc1','2024-01-01','2024-02-29','610',0)");
        DBSql.update("INSERT INTO BO_EU_DNCTT_CONTRACT_SERVICE (ID,ORGID,BINDID,CONTRACT_ID,NAME,OBJECT_ID,OBJECT_TYPE,PERIOD_TYPE,QUANTITY,UNIT_PRICE,UNIT_COST,IS_CTRTAX_APPLIED) "
                + "VALUES ('csb','c1','p-ctb','ctb','Bundle','bdl1','2','610',1,150,80,0)");
        Console.fireListener(EVENT + "contractCreateFormAfterSave", map("processInstId", "p-ctb", "uid", "admin", "boName", "BO_EU_DNCTT_CONTRACT_SERVICE", "boId", "csb"));
        // Contract ctb spans January and February. The two member rows across its periods have a
        // minimum cost of 80.0000, the bundle's unit cost, not svc1's own 60.
        assertEquals("2 80.0000", DBSql.getString("SELECT CONCAT_WS(' ',COUNT(*),MIN(b.PERIOD_COST)) FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD_BUNDLE_SERVICE b "
                + "JOIN BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD p ON p.ID=b.CONTRACT_SERVICE_PERIOD_ID WHERE p.CONTRACT_ID='ctb'"));
    }

    @Test
    void submittingAnApplicationMakesItsContractWithPeriods() {
        // Application ap1 has no end date, only six occurrences from 2024-01-01. Its service row
        // as1 has no CONTRACT_ID and is tied to it only through BINDID p-ap.
        DBSql.update("INSERT INTO BO_EU_DNCTT_CONTRACT_APPLY (ID,ORGID,BINDID,NAME,TYPE_ID,ACCOUNT_ID,START_DATE,OCCURRENCES,PERIOD_TYPE,IS_SDT_DEFAULT) "
                + "VALUES ('ap1','c1','p-ap','Apply','1199','acc1','2024-01-01',6,'610',0)");
        DBSql.update("INSERT INTO BO_EU_DNCTT_CONTRACT_SERVICE (ID,ORGID,BINDID,NAME,OBJECT_ID,OBJECT_TYPE,PERIOD_TYPE,QUANTITY,UNIT_PRICE) VALUES ('as1','c1','p-ap','Support','svc1','1','610',1,10)");
        // Submitting the application creates a contract that points back through APPLY_ID. The
        // expected result is an end date of 2024-06-30 from six occurrences, six periods for as1,
        // and the application marked IS_SUBMIT = 1.
        assertTrue(Commands.call(CMD + "contract_submit", map("sid", "admin", "bindid", "p-ap")).toString().contains("保存成功"));
        assertEquals("2024-06-30 6 1", DBSql.getString("SELECT CONCAT_WS(' ',c.END_DATE,(SELECT COUNT(*) FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD "
                + "WHERE CONTRACT_SERVICE_ID='as1'),a.IS_SUBMIT) FROM BO_EU_DNCTT_CONTRACT c JOIN BO_EU_DNCTT_CONTRACT_APPLY a ON a.ID=c.APPLY_ID WHERE a.ID='ap1'"));
    }

    @Test
    void anEarlierServiceEditVoidsTheLaterOneAndRepricesItsPeriods() {
        DBSql.update("INSERT INTO WFC_PROCESS (ID,PROCESSDEFID,CREATEUSER,CONTROLSTATE) VALUES ('p-ct2','obj_4bac3fd23814406c8d224ef2094ac274','admin','active')");
        DBSql.update("INSERT INTO BO_EU_DNCTT_CONTRACT (ID,ORGID,BINDID,NAME,TYPE_ID,ACCOUNT_ID,START_DATE,END_DATE,PERIOD_TYPE,IS_SDT_DEFAULT) "
                + "VALUES ('ct2','c1','p-ct2','Edit','1199','acc1','2024-01-01','2024-12-31','610',0)");
        // Service cs2 starts at one unit of 100 per period.
        DBSql.update("INSERT INTO BO_EU_DNCTT_CONTRACT_SERVICE (ID,ORGID,BINDID,CONTRACT_ID,NAME,OBJECT_ID,OBJECT_TYPE,PERIOD_TYPE,QUANTITY,UNIT_PRICE,UNIT_COST,TOTAL_PRICE,TOTAL_COST,IS_CTRTAX_APPLIED) "
                + "VALUES ('cs2','c1','p-ct2','ct2','Support','svc1','1','610',1,100,60,100,60,0)");
        Console.fireListener(EVENT + "contractCreateFormAfterSave", map("processInstId", "p-ct2", "uid", "admin", "boName", "BO_EU_DNCTT_CONTRACT_SERVICE", "boId", "cs2"));
        // Each entry is effective date, unit price, quantity and total price. The later-dated edit
        // (July, 1 × 150) is applied first, then the earlier one (April, 2 × 110 = 220).
        for (String[] e : new String[][] {{"2024-07-01", "150", "1", "150"}, {"2024-04-01", "110", "2", "220"}}) {
            // Opens a new pending edit of cs2, which the UPDATE below fills in.
            Commands.call(CMD + "contract_service_edit", map("sid", "admin", "serviceId", "cs2"));
            // The UPDATE touches every row still marked 未执行 (not executed). It relies on the
            // previous iteration's listener having moved its edit out of that state; otherwise
            // both edits would be overwritten and getMap would match two rows.
            DBSql.update("UPDATE BO_EU_DNCTT_CONTRACT_SERVICE_EDIT SET EFFECTIVE_DATE=?,UNIT_PRICE=?,QUANTITY=?,TOTAL_PRICE=? WHERE IS_EFFECTIVE='未执行'", (Object[]) e);
            RowMap edit = DBSql.getMap("SELECT ID,BINDID FROM BO_EU_DNCTT_CONTRACT_SERVICE_EDIT WHERE IS_EFFECTIVE='未执行'");
            String out = Console.fireListener(EVENT + "contractCreateFormAfterSave", map("processInstId", edit.getString("BINDID"), "uid", "admin",
                    "boName", "BO_EU_DNCTT_CONTRACT_SERVICE_EDIT", "boId", edit.getString("ID")));
            assertTrue(out.contains("\"ok\""), out);
        }
        // The April edit, applied after the July one, ends as 已执行 (executed) and leaves the July
        // edit 作废 (voided), so July's price of 150 never holds.
        assertEquals("2024-04-01 已执行,2024-07-01 作废", DBSql.getString("SELECT GROUP_CONCAT(CONCAT_WS(' ',EFFECTIVE_DATE,IS_EFFECTIVE) ORDER BY EFFECTIVE_DATE) "
                + "FROM BO_EU_DNCTT_CONTRACT_SERVICE_EDIT WHERE CONTRACT_SERVICE_ID='cs2'"));
        // From May to December that leaves eight monthly periods, all at the April edit's 2 × 110
        // = 220.
        assertEquals("8 220.0000 220.0000", DBSql.getString("SELECT CONCAT_WS(' ',COUNT(*),MIN(PERIOD_PRICE),MAX(PERIOD_PRICE)) FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD "
                + "WHERE CONTRACT_SERVICE_ID='cs2' AND PERIOD_BEGIN_DATE>='2024-05-01'"));
    }

    @Test
    void approvalsPostTheTaxOfTheCostCode() {
        // Commission cm1, milestone ms1 and work entries we1 and we2 all name cost code CC1. Its
        // tax category TC1 meets the account's region TR1 at the 0.06 rate.
        DBSql.update("INSERT INTO BO_EU_DNCTT_COMMISSION (ID,ORGID,BINDID,COST_CODE_ID,ISP) VALUES ('cm1','c1','p-cm','CC1','acc1')");
        DBSql.update("INSERT INTO BO_EU_DNCTT_COMMISSION_PERIOD (ID,ORGID,BINDID,PERIOD_ADJUSTED_PRICE) VALUES ('cmp1','c1','p-cm',106)");
        DBSql.update("INSERT INTO BO_EU_DNCTT_CONTRACT_MILESTONE (ID,ORGID,CONTRACT_ID,IS_CTRTAX_APPLIED,COST_CODE_ID,DOLLARS) VALUES ('ms1','c1','ct1',0,'CC1',106)");
        DBSql.update("INSERT INTO BO_EU_DNSDK_TASK (ID,ORGID,ACCOUNT_ID) VALUES ('tk1','c1','acc1')");
        DBSql.update("INSERT INTO BO_EU_DNSYS_RESOURCE_INTERNAL_COST (ID,ORGID,RESOURCE_ID,HOURLY_RATE) VALUES ('ric1','c1','r1',50)");
        DBSql.update("INSERT INTO BO_EU_DNSDK_WORK_ENTRY (ID,ORGID,TASK_ID,ACCOUNT_ID,COST_CODE_ID,RESOURCE_ID,HOURS_BILLED,IS_BILLABLE,START_TIME,DOLLARS) "
                + "VALUES ('we1','c1','tk1','acc1','CC1','r1',2,1,1738573200000,100),('we2','c1','tk1','acc1','CC1','r1',2,1,1738573200000,100)");
        // Each pair is a command name and the id it approves, all dated 2025-02-05. we1 goes
        // through approve_labor2 and we2 through approve_labor.
        for (String[] c : new String[][] {{"approve_commission", "cmp1"}, {"approve_milestone", "ms1"}, {"approve_labor2", "we1"}, {"approve_labor", "we2"}})
            Commands.call(CMD + c[0], map("sid", "admin", "approveDate", "2025-02-05", "approveIds", c[1]));
        // Every deduction carries TC1 and 0.06. Only we1's row shows an extended cost of 100,
        // because CONCAT_WS drops the NULL EXTENDED_COST of the others.
        assertEquals("cmp1 TC1 0.06,ms1 TC1 0.06,we1 TC1 0.06 100,we2 TC1 0.06", DBSql.getString("SELECT GROUP_CONCAT(CONCAT_WS(' ',OBJECT_ID,TAX_CATEGORY_ID,"
                + "ROUND(EFFECTIVE_TAX_RATE,2),ROUND(EXTENDED_COST)) ORDER BY OBJECT_ID) FROM BO_EU_DNCRM_ACCOUNT_DEDUCTION WHERE OBJECT_ID IN ('cmp1','ms1','we1','we2')"));
    }

    @Test
    void commissionAdjustmentReshapesTheLedgerOfItsCommission() {
        // Two commissions, each with one adjustment that points to its commission by
        // COMMISSION_BINDID.
        DBSql.update("INSERT INTO WFC_PROCESS (ID,PROCESSDEFID,CREATEUSER,CONTROLSTATE) VALUES ('p-cmm','obj_cm','admin','active'),('p-cma','obj_cma','admin','active'),"
                + "('p-cmy','obj_cm','admin','active'),('p-cmz','obj_cma','admin','active')");
        DBSql.update("INSERT INTO BO_EU_DNCTT_COMMISSION (ID,ORGID,BINDID,RULE_CATE,PERIOD_BEGIN_DATE,PERIOD_END_DATE,COMMISSION_DOLLARS) VALUES ('cmm','c1','p-cmm','4609','2025-01-01','2025-06-30',100),"
                + "('cmy','c1','p-cmy','4610','2025-01-01','2025-12-31',1200)");
        DBSql.update("INSERT INTO BO_EU_DNCTT_COMMISSION_ADJUST (ID,ORGID,BINDID,COMMISSION_BINDID,RULE_CATE,PERIOD_BEGIN_DATE,PERIOD_END_DATE,COMMISSION_DOLLARS) "
                + "VALUES ('cma','c1','p-cma','p-cmm','4609','2025-01-01','2025-03-31',80),('cmz','c1','p-cmz','p-cmy','4610','2025-07-01','2025-12-31',600)");
        // Each triple is process instance, table-name suffix and row id. A commission is saved
        // before the adjustment that refers to it.
        for (String[] f : new String[][] {{"p-cmm", "", "cmm"}, {"p-cma", "_ADJUST", "cma"}, {"p-cmy", "", "cmy"}, {"p-cmz", "_ADJUST", "cmz"}})
            Console.fireListener(EVENT + "commissionFormAfterSave", map("processInstId", f[0], "uid", "admin", "boName", "BO_EU_DNCTT_COMMISSION" + f[1], "boId", f[2]));
        // After adjustment cma is saved, the p-cmm ledger sums to 240.
        assertEquals(240, DBSql.getInt("SELECT SUM(COMMISSION_DOLLARS) FROM BO_EU_DNCTT_COMMISSION_PERIOD WHERE BINDID='p-cmm'"));
        // For cmy, the adjustment from 2025-07-01 splits the year. July to December takes the
        // adjustment's 600, and January to June keeps the commission's 1200 prorated by days: 1200
        // × 181 / 365 = 595.0685.
        assertEquals("2025-01-01 2025-06-30 595.0685,2025-07-01 2025-12-31 600.0000", DBSql.getString("SELECT GROUP_CONCAT(CONCAT_WS(' ',PERIOD_BEGIN_DATE,"
                + "PERIOD_END_DATE,COMMISSION_DOLLARS) ORDER BY PERIOD_BEGIN_DATE) FROM BO_EU_DNCTT_COMMISSION_PERIOD WHERE BINDID='p-cmy'"));
    }

    @Test
    void shippingPartOfAPickSplitsTheRowAndTakesTheSerialFromItsLot() {
        DBSql.update("INSERT INTO BO_EU_DNIVT_PRODUCT (ID,ORGID,NAME,OUT_RULE) VALUES ('pr1','c1','Router','1031')");
        // Warehouse wh1 holds two units of pr1, in one lot with serials S1 and S2 at unit cost 50.
        DBSql.update("INSERT INTO BO_EU_DNIVT_WAREHOUSE_PRODUCT (ID,ORGID,BINDID,WAREHOUSE_ID,PRODUCT_ID,QUANTITY) VALUES ('wp1','c1','wpb','wh1','pr1',2)");
        DBSql.update("INSERT INTO BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT (ID,ORGID,BINDID,CREATEDATE,QUANTITY,UNIT_COST,SN) VALUES ('lot1','c1','wpb','2024-01-01',2,50,'S1,S2')");
        DBSql.update("INSERT INTO BO_EU_DNCTT_CONTRACT_COST (ID,ORGID,CONTRACT_ID,PRODUCT_ID,QUANTITY,CLOSED) VALUES ('cost1','c1','ct1','pr1',2,0)");
        DBSql.update("INSERT INTO WFC_PROCESS (ID,PROCESSDEFID,CREATEUSER,CONTROLSTATE) VALUES ('p-cp','obj_6bc913271069455abbd516c556b26d31','admin','active')");
        DBSql.update("INSERT INTO BO_EU_DNCTT_CONTRACT_COST_PRODUCT (ID,ORGID,BINDID,CONTRACT_COST_ID,STATUS_ID,QUANTITY,WAREHOUSE_ID,SN,IS_SHIP,CLOSED) "
                + "VALUES ('cp1','c1','p-cp','cost1','2158',2,'wh1','S1,S2','0',0)");
        // The command itself only replies with CLIENT_DW_FORM_OPENPAGE. The stock changes are
        // checked after the form's after-save listener runs below.
        assertTrue(Commands.call(CMD + "costProductShip", map("sid", "admin", "bindid", "p-cp")).toString().contains("CLIENT_DW_FORM_OPENPAGE"));
        // Ships one of the two picked units, serial S1.
        DBSql.update("UPDATE BO_EU_DNCTT_CONTRACT_COST_PRODUCT SET QUANTITY=1, SHIPPING_SN='S1' WHERE ID='cp1'");
        Console.fireListener(EVENT + "costProductShipFormAfterSave", map("processInstId", "p-cp", "uid", "admin",
                "boName", "BO_EU_DNCTT_CONTRACT_COST_PRODUCT", "boId", "cp1"));
        // The shipped row cp1 moves to status 2159, a new row takes the unshipped serial S2, and
        // lot1 drops from 2 to 1. The n.ID<>'cp1' join matches any other cost-product row, so rows
        // left by other tests would change the result.
        assertEquals("2159,S2,1", DBSql.getString("SELECT c.STATUS_ID || ',' || n.SN || ',' || l.QUANTITY FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT c, "
                + "BO_EU_DNCTT_CONTRACT_COST_PRODUCT n, BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT l WHERE c.ID='cp1' AND n.ID<>'cp1' AND l.ID='lot1'"));
    }

    @Test
    void cancellingEverySerialOfAPartPickEmptiesTheRowsSerials() {
        DBSql.update("INSERT INTO BO_EU_DNIVT_PRODUCT (ID,ORGID,NAME,DOES_NOT_REQUIRE_PROCUREMENT) VALUES ('pr4','c1','Licence',1)");
        DBSql.update("INSERT INTO BO_EU_DNCTT_CONTRACT_COST (ID,ORGID,CONTRACT_ID,PRODUCT_ID,QUANTITY,STATUS_ID,CLOSED) VALUES ('cost4','c1','ct1','pr4',2,'1236',0)");
        // cp4 holds two picked units but lists only serial S7.
        DBSql.update("INSERT INTO BO_EU_DNCTT_CONTRACT_COST_PRODUCT (ID,ORGID,CONTRACT_COST_ID,STATUS_ID,QUANTITY,SN,CLOSED) VALUES ('cp4','c1','cost4','2157',2,'S7',0)");
        DBSql.update("INSERT INTO WFC_PROCESS (ID,PROCESSDEFID,CREATEUSER,CONTROLSTATE) VALUES ('p-cx','obj_cx','admin','active')");
        DBSql.update("INSERT INTO BO_EU_DNCTT_CONTRACT_PRODUCT_CANCLEPICK (ID,ORGID,BINDID,CONTRACT_COST_ID,COST_PRODUCT_ID,PICK_QUANTITY,PRODUCT_ID,SERIAL_NUMBERS) "
                + "VALUES ('cx1','c1','p-cx','cost4','cp4',1,'pr4','S7')");
        // Cancelling one unit with serial S7 leaves quantity 1 and an empty SN, since no listed
        // serial remains, and sets cost4's status to 1234.
        Console.fireListener(EVENT + "costCanclePickFormAfterSave", map("processInstId", "p-cx", "uid", "admin",
                "boName", "BO_EU_DNCTT_CONTRACT_PRODUCT_CANCLEPICK", "boId", "cx1"));
        assertEquals("1,,1234", DBSql.getString("SELECT p.QUANTITY || ',' || p.SN || ',' || c.STATUS_ID FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT p, "
                + "BO_EU_DNCTT_CONTRACT_COST c WHERE p.ID='cp4' AND c.ID='cost4'"));
        // Removes these rows so they add no matches to other queries over the shared table, such
        // as the shipping test's n.ID<>'cp1' join.
        DBSql.update("DELETE FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT WHERE CONTRACT_COST_ID='cost4'");
    }

    @Test
    void reassociatingAnOrderWithNoOpenRowLinksANewReceivedRow() {
        DBSql.update("INSERT INTO BO_EU_DNIVT_ORDER (ID,ORGID,STATUS_ID) VALUES ('o5','c1','2150')");
        DBSql.update("INSERT INTO BO_EU_DNIVT_ORDER_PRODUCT (ID,ORGID,ORDER_ID,CONTRACT_COST_ID,WAREHOUSE_ID) VALUES ('op5','c1','o5','cost5','wh5')");
        DBSql.update("INSERT INTO BO_EU_DNIVT_WAREHOUSE (ID,ORGID,NAME,CATE_ID) VALUES ('wh5','c1','Main',2)");
        DBSql.update("INSERT INTO BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT (ID,ORGID,ORDER_PRODUCT_ID,WAREHOUSE_ID,QUANTITY,SN) VALUES ('lot5','c1','op5','wh5',1,'S9')");
        // The only cost-product row for cost5 is closed (CLOSED = 1), so there is no open row for
        // the command to reuse.
        DBSql.update("INSERT INTO BO_EU_DNCTT_CONTRACT_COST_PRODUCT (ID,ORGID,ORDER_ID,CONTRACT_COST_ID,STATUS_ID,QUANTITY,CLOSED) VALUES ('cp5','c1','o5','cost5','2157',0,1)");
        assertTrue(Commands.call(CMD + "reAssociatePurchaseOrder", map("sid", "admin", "contractCostId", "cost5")).toString().contains("\"ok\""));
        // A new open row is linked with status 2158 and takes lot5's quantity 1, serial S9 and
        // warehouse wh5.
        assertEquals("2158 1 S9 wh5", DBSql.getString("SELECT CONCAT_WS(' ',STATUS_ID,QUANTITY,SN,WAREHOUSE_ID) FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT WHERE CONTRACT_COST_ID='cost5' AND CLOSED=0"));
        // Removes the cost5 rows for the same reason as the cleanup in the cancel-pick test.
        DBSql.update("DELETE FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT WHERE CONTRACT_COST_ID='cost5'");
    }

    @Test
    void costPostingBillsTheContractsBillToAccount() {
        // Contract ct9 bills acc9, while the cost row below names acc1.
        DBSql.update("INSERT INTO BO_EU_DNCTT_CONTRACT (ID,ORGID,NAME,TYPE_ID,ACCOUNT_ID,BILL_TO_ACCOUNT_ID) VALUES ('ct9','c1','Bill','1199','acc1','acc9')");
        DBSql.update("INSERT INTO BO_EU_DNCTT_CONTRACT_COST (ID,ORGID,CONTRACT_ID,ACCOUNT_ID,IS_CTRTAX_APPLIED,QUANTITY,UNIT_COST,EXTENDED_PRICE) VALUES ('cc9','c1','ct9','acc1','0',1,5,10)");
        assertTrue(Commands.call(CMD + "approve_cost", map("sid", "admin", "approveDate", "2025-02-05", "approveIds", "cc9")).toString().contains("\"ok\""));
        // The deduction's BILL_ACCOUNT_ID comes from the contract's bill-to account, not from the
        // cost row's account.
        assertEquals("acc9", DBSql.getString("SELECT BILL_ACCOUNT_ID FROM BO_EU_DNCRM_ACCOUNT_DEDUCTION WHERE OBJECT_ID='cc9'"));
    }

    @Test
    void formulaReadsAFormField() {
        // The arguments are table, field and row id; ct1's NAME was seeded as Support.
        String out = Console.formula("@getFormField(BO_EU_DNCTT_CONTRACT,NAME,ct1)", map("uid", "admin"));
        assertTrue(out.contains("\"value\":\"Support\""), out);
    }

    @Test
    void dataWindowEventWidensTheIdFilter() {
        // With a comma list in :ID, the equality filter is rewritten to FIND_IN_SET so that both a
        // and b match.
        String out = Console.formatSQL(EVENT + "DeductionPayDWFormatSQLEvent", "SELECT * FROM X d WHERE d.ID = :ID", map("ID", "a,b"));
        assertTrue(out.contains("FIND_IN_SET(d.ID,:ID)>0"), out);
    }
}

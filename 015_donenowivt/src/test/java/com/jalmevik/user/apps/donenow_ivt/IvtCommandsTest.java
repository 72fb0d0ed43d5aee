/*
 * Checks the inventory app's commands one at a time. Each test seeds rows through the base-class
 * helpers, runs a command by name with key and value arguments, and asserts either on the JSON
 * reply or on the rows the command leaves behind. Failures are recognised by their msg text and
 * success by code or data fields.
 */
package com.jalmevik.user.apps.donenow_ivt;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** IVTController and caiController commands. */
class IvtCommandsTest extends IvtTestBase {

    @Test
    void querypriceSumsTheSelectedServices() {
        sql("INSERT INTO BO_EU_DNIVT_SERVICE (ID,UNIT_PRICE,UNIT_COST) VALUES ('s1',12.5,3.25),('s2',7.5,1.75)");
        // Sums unit costs, not prices: 3.25 + 1.75 = 5.00, returned as a two-decimal string.
        assertEquals("5.00", json("queryprice", "ids", "s1,s2").getJSONObject("data").getString("unitCostTotal"));
    }

    @Test
    void queryproductFailsForAnUnknownProduct() {
        // An unknown id is answered with 未找到对应的产品 (no matching product found).
        assertEquals("未找到对应的产品", json("queryproduct", "id", "none").getString("msg"));
    }

    @Test
    void updatereasonRecordsAStockTransferOfType1485() {
        sql("INSERT INTO BO_EU_DNIVT_WAREHOUSE_PRODUCT (ID,BINDID,PRODUCT_ID,WAREHOUSE_ID,QUANTITY) VALUES ('ur','urb','p2','w3',5)");
        // The quantity 5 of the stock row bound to urb is recorded as a transfer of type 1485,
        // with the commit message as its notes.
        cmd("updatereason", "commitmsg", "recount", "productBindId", "urb");
        assertEquals("5", str("SELECT QUANTITY FROM BO_EU_DNIVT_TRANSFER WHERE TYPE_ID=1485 AND NOTES='recount'"));
    }

    @Test
    void productcopyClonesTheRecordIntoANewInstanceOfItsProcess() {
        // Creates process instance pcb of definition obj_prod for the product to belong to.
        process("pcb", "obj_prod");
        sql("INSERT INTO BO_EU_DNIVT_PRODUCT (ID,BINDID,NAME) VALUES ('pc','pcb','Copied')");
        // The reply holds a /r/w? path. The copy is a second Copied row, bound to a new instance
        // of obj_prod.
        assertTrue(cmd("productcopy", "bindId", "pcb", "tableName", "BO_EU_DNIVT_PRODUCT").contains("/r/w?"));
        assertEquals(2, num("SELECT COUNT(*) FROM BO_EU_DNIVT_PRODUCT p JOIN WFC_PROCESS w ON w.ID=p.BINDID WHERE p.NAME='Copied' AND w.PROCESSDEFID='obj_prod'"));
    }

    @Test
    void productcopyCopiesNoTableOutsideThisApp() {
        sql("INSERT INTO BO_EU_DNCRM_ACCOUNT (ID,BINDID,NAME) VALUES ('pca','pcab','Copied account')");
        // A request for the account table is refused with 未找到对应的数据 (no matching data), and the
        // account count stays at 1.
        assertEquals("未找到对应的数据", json("productcopy", "bindId", "pcab", "tableName", "BO_EU_DNCRM_ACCOUNT").getString("msg"));
        assertEquals(1, num("SELECT COUNT(*) FROM BO_EU_DNCRM_ACCOUNT WHERE NAME='Copied account'"));
    }

    @Test
    void productcostapprovalSetsTheCostStatus() {
        sql("INSERT INTO BO_EU_DNCTT_CONTRACT_COST (ID,STATUS_ID) VALUES ('ca1',1234)");
        // The id list may end with a comma; the cost status becomes the given type, 1236.
        cmd("productcostapproval", "ids", "ca1,", "type", "1236");
        assertEquals("1236", str("SELECT STATUS_ID FROM BO_EU_DNCTT_CONTRACT_COST WHERE ID='ca1'"));
    }

    @Test
    void receiveorderSetsTheCostStatus() {
        sql("INSERT INTO BO_EU_DNCTT_CONTRACT_COST (ID,STATUS_ID) VALUES ('ro1',1234)");
        cmd("receiveorder", "ids", "ro1,", "type", "1235");
        assertEquals("1235", str("SELECT STATUS_ID FROM BO_EU_DNCTT_CONTRACT_COST WHERE ID='ro1'"));
    }

    @Test
    void copydataCopiesTheBackorderIntoThisReceipt() {
        sql("INSERT INTO BO_EU_DNIVT_RECEIVE_SUB (ID,BINDID,QUANTITY_BACKORDERED) VALUES ('cd1','cdb',6)");
        // BEN_RECEIVE is filled from the backordered quantity, 6.
        cmd("copydata", "bindId", "cdb");
        assertEquals("6", str("SELECT BEN_RECEIVE FROM BO_EU_DNIVT_RECEIVE_SUB WHERE ID='cd1'"));
    }

    @Test
    void purchasereceiveOpensAReceiptForTheApprovedOrder() {
        // The order has 10 units, of which 3 are already received.
        sql("INSERT INTO BO_EU_DNIVT_ORDER (ID,BINDID,PURCHASE_ORDER_NO,VENDOR_ACCOUNT_ID,ISEND) VALUES ('prO','prB','PO-7','v1',1)",
            "INSERT INTO BO_EU_DNIVT_ORDER_PRODUCT (ID,BINDID,ORDER_ID,PRODUCT_ID,WAREHOUSE_ID,QUANTITY,ISEND) VALUES ('prP','prB','prO','p2','w1',10,1)",
            "INSERT INTO BO_EU_DNIVT_RECEIVE (ID,ORDER_PRODUCT_ID,QUANTITY_RECEIVED) VALUES ('prR','prP',3)");
        assertEquals(0, json("purchasereceive", "bindId", "prB").getIntValue("code"));
        // A receipt header is created for PO-7 and is found by that number.
        String main = str("SELECT BINDID FROM BO_EU_DNIVT_RECEIVE_MAIN WHERE PURCHASE_ORDER_NO='PO-7'");
        assertEquals("Vendor Ltd", str("SELECT COMPANY FROM BO_EU_DNIVT_RECEIVE_MAIN WHERE BINDID=?", main));
        // The pending (待接收) receipt line backorders 10 − 3 = 7 units.
        assertEquals("7", str("SELECT QUANTITY_BACKORDERED FROM BO_EU_DNIVT_RECEIVE_SUB WHERE BINDID=? AND STATUS='待接收'", main));
    }

    @Test
    void purchaseorderReordersUpToTheMaximumStock() {
        // Stock is 3 on hand against a maximum of 10.
        sql("INSERT INTO BO_EU_DNIVT_WAREHOUSE_PRODUCT (ID,BINDID,PRODUCT_ID,WAREHOUSE_ID,QUANTITY,QUANTITY_MAXIMUM) VALUES ('po1','pob','p2','w2',3,10)");
        cmd("purchaseorder", "ids", "pob,");
        String bind = str("SELECT BINDID FROM BO_EU_DNIVT_ORDER_PRODUCT WHERE PRODUCT_ID='p2' AND WAREHOUSE_ID='w2'");
        // The reorder quantity is the maximum minus stock on hand: 10 − 3 = 7.
        assertEquals("7", str("SELECT QUANTITY FROM BO_EU_DNIVT_ORDER_PRODUCT WHERE BINDID=?", bind));
        // The new order also gets one workflow task on its process instance.
        assertEquals(1, num("SELECT COUNT(*) FROM BO_EU_DNIVT_ORDER o JOIN WFC_TASK t ON t.PROCESSINSTID=o.BINDID WHERE o.BINDID=?", bind));
    }

    @Test
    void warehouseProductDelRemovesAnEmptyStockRowWithItsLots() {
        sql("INSERT INTO BO_EU_DNIVT_WAREHOUSE_PRODUCT (ID,BINDID,PRODUCT_ID,WAREHOUSE_ID,QUANTITY) VALUES ('wd1','wdb','p2','w3',0),('wd2','wdb2','p2','w3',2)",
            "INSERT INTO BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT (ID,BINDID,QUANTITY) VALUES ('wdl','wdb',0)");
        // wdb2 still holds 2 units, so deleting it is refused with 库存数量不为零，不能删除 (stock quantity is
        // not zero, cannot delete).
        assertEquals("库存数量不为零，不能删除！", json("warehouse_product_del", "bindId", "wdb2").getString("msg"));
        cmd("warehouse_product_del", "bindId", "wdb");
        // The zero-stock row and its lot are both gone, and two 删除 (delete) change entries are
        // logged for those two rows.
        assertEquals(0, num("SELECT COUNT(*) FROM BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT WHERE BINDID='wdb'") + num("SELECT COUNT(*) FROM BO_EU_DNIVT_WAREHOUSE_PRODUCT WHERE BINDID='wdb'"));
        assertEquals(2, num("SELECT COUNT(*) FROM BO_EU_DNSYS_FORM_CHANGES WHERE ACTION='删除'"));
    }

    @Test
    void createPaymentPlanAddsAPlannedPayment() {
        // The amount is stored as given and read back as 300.5.
        cmd("createPaymentPlan", "orderId", "pp1", "planDate", "2025-01-31", "planAmount", "300.5");
        assertEquals("300.5", str("SELECT PLAN_AMOUNT FROM BO_EU_DNIVT_ORDER_PAYMENT_PLAN WHERE ORDER_ID='pp1'"));
    }

    @Test
    void queryPayAmountListsThePaidAmounts() {
        sql("INSERT INTO BO_EU_DNIVT_ORDER_PAYMENT_PLAN (ID,ORDER_ID,PAY_AMOUNT) VALUES ('qa1','qa',100)");
        // The paid amount is listed under the key 实际付款金额 (actual payment amount).
        assertEquals(100.0, json("queryPayAmount", "orderId", "qa").getJSONArray("data").getJSONObject(0).getDoubleValue("实际付款金额"));
    }

    @Test
    void deleteUnpaidPaymentPlanKeepsPaidPlans() {
        sql("INSERT INTO BO_EU_DNIVT_ORDER_PAYMENT_PLAN (ID,ORDER_ID,PAY_AMOUNT) VALUES ('du1','du',NULL),('du2','du',50)");
        // Only the plan with a NULL PAY_AMOUNT is removed; du2, paid 50, remains.
        cmd("deleteUnpaidPaymentPlan", "orderId", "du");
        assertEquals("du2", str("SELECT ID FROM BO_EU_DNIVT_ORDER_PAYMENT_PLAN WHERE ORDER_ID='du'"));
    }

    @Test
    void queryPaymentPlanReadsTheServicePeriodsOfTheOrder() {
        // Order qp's item points to contract service svc1, which has two periods.
        sql("INSERT INTO BO_EU_DNIVT_ORDER_PRODUCT (ID,ORDER_ID,CONTRACT_SERVICE_ID) VALUES ('qp1','qp','svc1')",
            "INSERT INTO BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD (ID,CONTRACT_SERVICE_ID,PERIOD_END_DATE,PERIOD_COST) VALUES ('sp1','svc1','2025-03-31',250),('sp2','svc1','2025-06-30',250)");
        assertEquals(2, json("queryPaymentPlan", "orderId", "qp").getJSONArray("data").size());
    }

    @Test
    void queryCountCountsTheOrderItems() {
        sql("INSERT INTO BO_EU_DNIVT_ORDER_PRODUCT (ID,ORDER_ID,UNIT_COST_ADD_TAX) VALUES ('qc1','qc',90.4)");
        // An empty orderId is rejected with 订单ID不能为空 (order ID must not be empty). Order qc has a
        // single item.
        assertEquals("订单ID不能为空", json("queryCount", "orderId", "").getString("msg"));
        assertTrue(json("queryCount", "orderId", "qc").getJSONObject("data").getBooleanValue("isSingleItem"));
    }

    @Test
    void queryCaiReadsTheTaxedUnitCost() {
        sql("INSERT INTO BO_EU_DNIVT_ORDER_PRODUCT (ID,ORDER_ID,UNIT_COST_ADD_TAX) VALUES ('qk1','qk',90.4)");
        // The taxed unit cost of 90.4 comes back as a string.
        assertEquals("90.4", json("queryCai", "orderId", "qk").getJSONObject("data").getString("UNIT_COST_ADD_TAX"));
    }
}

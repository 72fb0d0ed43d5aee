/*
 * Drives the inventory listeners, the receiving thread and clearOrderJob through the console. Each
 * test seeds rows with SQL, fires one event by name, and reads the outcome back as one
 * concatenated string, so a single assertEquals pins several columns. Each test uses its own id
 * prefix to keep its rows apart. The receive tests poll after firing because the stock is booked
 * by the receiving thread.
 */
package com.jalmevik.user.apps.donenow_ivt;

import org.junit.jupiter.api.Test;
import stubs.Console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The listeners (fired from the console), the receiving thread and clearOrderJob. */
class IvtEventsTest extends IvtTestBase {
    private static final String MAIN = "BO_EU_DNIVT_RECEIVE_MAIN";

    /** An approved order ORDER (bind ORDER+"b") of 10 x PRODUCT into w1 for cost ORDER+"c", and a receipt ORDER+"r". */
    private static void receipt(String order, String product, int benReceive, String sn) {
        // Ids follow one pattern: receipt("fa","p1",4,...) makes order 'fa' bound to 'fab', line
        // 'fap', and receipt rows 'fam' and 'fas', both bound to 'far'; 'far' is the id the tests
        // fire on.
        process(order + "r", "obj_3121af9039dc454aa776f9bdadf6b239");
        // Every sub row asks for 10 units at unit cost 8 with status '待接收'; only BEN_RECEIVE
        // varies, and a negative value makes the receipt a return.
        sql("INSERT INTO BO_EU_DNIVT_ORDER_PRODUCT (ID,BINDID,ORDER_ID,PRODUCT_ID,QUANTITY) VALUES ('" + order + "p','" + order + "b','" + order + "','" + product + "',10)",
            "INSERT INTO BO_EU_DNIVT_ORDER (ID,BINDID,STATUS_ID,CREATEDATE) VALUES ('" + order + "','" + order + "b',2152,NOW())",
            "INSERT INTO BO_EU_DNIVT_RECEIVE_MAIN (ID,BINDID) VALUES ('" + order + "m','" + order + "r')",
            "INSERT INTO BO_EU_DNIVT_RECEIVE_SUB (ID,BINDID,ORDER_PRODUCT_ID,PRODUCT_ID,WAREHOUSE_ID,QUANTITY,BEN_RECEIVE,UNIT_COST,SN,STATUS) VALUES ('"
                + order + "s','" + order + "r','" + order + "p','" + product + "','w1',10," + benReceive + ",8,'" + sn + "','待接收')");
    }

    @Test
    void ivtOrderProcessAfterCompleteReservesTheCostForTheOrder() {
        process("oc", "obj_795cb3601f3a4b919b5896cf5b076a3a");
        // The cost asks for 4 units and the line orders exactly 4, so the whole cost is covered.
        // The expected results are order status 2152, cost status moving from 1234 to 1235, and a
        // cost product row at 2156 with the line's 4 units in w2.
        sql("INSERT INTO BO_EU_DNCTT_CONTRACT_COST (ID,STATUS_ID,QUANTITY) VALUES ('occ',1234,4)",
            "INSERT INTO BO_EU_DNIVT_ORDER (ID,BINDID,CREATEDATE) VALUES ('oco','oc',NOW())",
            "INSERT INTO BO_EU_DNIVT_ORDER_PRODUCT (ID,BINDID,CONTRACT_COST_ID,QUANTITY,WAREHOUSE_ID) VALUES ('ocp','oc','occ',4,'w2')");
        fire("ivtOrderProcessAfterComplete", "processInstId", "oc");
        assertEquals("2152 oco", str("SELECT o.STATUS_ID || ' ' || p.ORDER_ID FROM BO_EU_DNIVT_ORDER o, BO_EU_DNIVT_ORDER_PRODUCT p WHERE o.ID='oco' AND p.ID='ocp'"));
        assertEquals("1235", str("SELECT STATUS_ID FROM BO_EU_DNCTT_CONTRACT_COST WHERE ID='occ'"));
        assertEquals("2156 4 w2", str("SELECT STATUS_ID || ' ' || QUANTITY || ' ' || WAREHOUSE_ID FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT WHERE ORDER_ID='oco'"));
    }

    @Test
    void ivtOrderProcessAfterCompleteLeavesAPartlyOrderedCostOpen() {
        process("op", "obj_795cb3601f3a4b919b5896cf5b076a3a");
        // Here the cost asks for 10 while the line orders 4, so the cost stays at 1234.
        sql("INSERT INTO BO_EU_DNCTT_CONTRACT_COST (ID,STATUS_ID,QUANTITY) VALUES ('opc',1234,10)",
            "INSERT INTO BO_EU_DNIVT_ORDER (ID,BINDID,CREATEDATE) VALUES ('opo','op',NOW())",
            "INSERT INTO BO_EU_DNIVT_ORDER_PRODUCT (ID,BINDID,CONTRACT_COST_ID,QUANTITY,WAREHOUSE_ID) VALUES ('opp','op','opc',4,'w2')");
        fire("ivtOrderProcessAfterComplete", "processInstId", "op");
        assertEquals("1234", str("SELECT STATUS_ID FROM BO_EU_DNCTT_CONTRACT_COST WHERE ID='opc'"));
    }

    @Test
    void ivtOrderFormAfterCopiesTheOrderLineToTheCostProduct() {
        process("of", "obj_795cb3601f3a4b919b5896cf5b076a3a");
        // The cost product starts at 4 units in w2. After the event it reads 6, 6, w3 and 78, so
        // the line's values overwrite the copy rather than add to it.
        sql("INSERT INTO BO_EU_DNIVT_ORDER (ID,BINDID,CREATEDATE) VALUES ('ofo','of',NOW())",
            "INSERT INTO BO_EU_DNIVT_ORDER_PRODUCT (ID,BINDID,CONTRACT_COST_ID,QUANTITY,WAREHOUSE_ID,UNIT_COST) VALUES ('ofp','of','ofc',6,'w3',78)",
            "INSERT INTO BO_EU_DNCTT_CONTRACT_COST_PRODUCT (ID,ORDER_ID,CONTRACT_COST_ID,QUANTITY,WAREHOUSE_ID) VALUES ('ofcp','ofo','ofc',4,'w2')");
        fire("ivtOrderFormAfter", "processInstId", "of");
        assertEquals("6 6 w3 78.00", str("SELECT QUANTITY || ' ' || OLD_QUANTITY || ' ' || WAREHOUSE_ID || ' ' || UNIT_COST FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT WHERE ID='ofcp'"));
    }

    @Test
    void reserveFormBeforeSaveRefusesMoreThanWasOrdered() {
        // 11 is one more than the 10 ordered.
        receipt("rv", "p2", 11, "");
        String out = fire("reserveFormBeforeSave", "processInstId", "rvr", "$BONAME", MAIN);
        assertTrue(out.contains("receiveErrorCode5"), out);
    }

    @Test
    void reserveFormBeforeSaveRefusesASerialAlreadyInStock() {
        receipt("rs", "p2", 1, "DUP1");
        // DUP1 is found inside the comma list 'X,DUP1', so serials are matched as list items, not
        // only against the whole field.
        sql("INSERT INTO BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT (ID,SN) VALUES ('rsl','X,DUP1')");
        assertTrue(fire("reserveFormBeforeSave", "processInstId", "rsr", "$BONAME", MAIN).contains("receiveErrorCode1"));
        // Changing only the serial makes the same save pass, which isolates the duplicate as the
        // cause of the refusal.
        sql("UPDATE BO_EU_DNIVT_RECEIVE_SUB SET SN='NEW1' WHERE ID='rss'");
        assertTrue(fire("reserveFormBeforeSave", "processInstId", "rsr", "$BONAME", MAIN).contains("\"value\":true"));
    }

    @Test
    void formAfterSaveEventReceivesTheGoodsIntoStock() throws InterruptedException {
        // 'fa' takes in 4 of its 10 units of p1; 'fc' has BEN_RECEIVE -2, a return of the two
        // serials held in lot 'fcl'.
        receipt("fa", "p1", 4, "S1,S2,S3,S4");
        receipt("fc", "p2", -2, "C1,C2");
        sql("INSERT INTO BO_EU_DNCTT_CONTRACT_COST (ID) VALUES ('fac')",
            "INSERT INTO BO_EU_DNCTT_CONTRACT_COST_PRODUCT (ID,CONTRACT_COST_ID,STATUS_ID,QUANTITY) VALUES ('facp','fac',1235,10)",
            "UPDATE BO_EU_DNIVT_RECEIVE_SUB SET CONTRACT_COST_ID='fac' WHERE ID='fas'",
            "INSERT INTO BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT (ID,ORDER_PRODUCT_ID,PRODUCT_ID,WAREHOUSE_ID,QUANTITY,SN) VALUES ('fcl','fcp','p2','w1',2,'C1,C2')");
        fire("FormAfterSaveEvent", "processInstId", "far", "$BONAME", MAIN);
        fire("FormAfterSaveEvent", "processInstId", "fcr", "$BONAME", MAIN);
        // Polls every 100 ms, at most 50 times (5 s), until neither order is left at 2152; if the
        // thread is slower than that, the assertions below fail.
        for (int i = 0; i < 50 && num("SELECT COUNT(*) FROM BO_EU_DNIVT_ORDER WHERE ID IN ('fa','fc') AND STATUS_ID=2152") > 0; i++) Thread.sleep(100);
        assertEquals("2149", str("SELECT STATUS_ID FROM BO_EU_DNIVT_ORDER WHERE ID='fa'"));
        assertEquals("已接收", str("SELECT STATUS FROM BO_EU_DNIVT_RECEIVE_SUB WHERE ID='fas'"));
        // Backordered is the 10 ordered minus the 4 received.
        assertEquals("4 6", str("SELECT QUANTITY_RECEIVED || ' ' || QUANTITY_BACKORDERED FROM BO_EU_DNIVT_RECEIVE WHERE ORDER_PRODUCT_ID='fap'"));
        assertEquals("4", str("SELECT QUANTITY FROM BO_EU_DNIVT_WAREHOUSE_PRODUCT WHERE PRODUCT_ID='p1' AND WAREHOUSE_ID='w1'"));
        assertEquals("4 S1,S2,S3,S4", str("SELECT QUANTITY || ' ' || SN FROM BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT WHERE ORDER_PRODUCT_ID='fap'"));
        // There is no earlier stock of p1, so the average is the receipt's unit cost of 8.
        assertEquals(8.0, Double.parseDouble(str("SELECT UNIT_COST_AVG FROM BO_EU_DNIVT_PRODUCT WHERE ID='p1'")));
        assertEquals("1484", str("SELECT TYPE_ID FROM BO_EU_DNIVT_TRANSFER WHERE SN='S1,S2,S3,S4'"));
        // The 10-unit cost row is split by the 4 received: 6 stay at 1235 and a new row of 4 goes
        // to 1236.
        assertEquals("1235 6,1236 4", str("SELECT GROUP_CONCAT(STATUS_ID || ' ' || QUANTITY ORDER BY STATUS_ID) FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT WHERE CONTRACT_COST_ID='fac'"));
        // The return takes lot 'fcl' from 2 to 0 and leaves its SN empty, hence the two spaces in
        // the expected string.
        assertEquals("0  2148", str("SELECT l.QUANTITY || ' ' || l.SN || ' ' || o.STATUS_ID FROM BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT l, BO_EU_DNIVT_ORDER o WHERE l.ID='fcl' AND o.ID='fc'"));
    }

    @Test
    void formAfterSaveEventKeepsTheAverageCostWhenAReturnEmptiesTheStock() throws InterruptedException {
        // Returning both of pz's 2 units brings its stock to 0. An average over zero units has no
        // value, and the expected result keeps the old 5.
        sql("INSERT INTO BO_EU_DNIVT_PRODUCT (ID,NAME,UNIT_COST_AVG,OUT_RULE) VALUES ('pz','Switch',5,1030)",
            "INSERT INTO BO_EU_DNIVT_WAREHOUSE_PRODUCT (ID,PRODUCT_ID,WAREHOUSE_ID,QUANTITY) VALUES ('zw','pz','w1',2)");
        receipt("zr", "pz", -2, "");
        fire("FormAfterSaveEvent", "processInstId", "zrr", "$BONAME", MAIN);
        for (int i = 0; i < 50 && num("SELECT COUNT(*) FROM BO_EU_DNIVT_ORDER WHERE ID='zr' AND STATUS_ID=2152") > 0; i++) Thread.sleep(100);
        assertEquals("5.0000 0 2148", str("SELECT p.UNIT_COST_AVG || ' ' || w.QUANTITY || ' ' || o.STATUS_ID FROM BO_EU_DNIVT_PRODUCT p, BO_EU_DNIVT_WAREHOUSE_PRODUCT w, BO_EU_DNIVT_ORDER o WHERE p.ID='pz' AND w.ID='zw' AND o.ID='zr'"));
    }

    @Test
    void ivtTransferFormSaveAfterMovesSerialsBetweenWarehousesOnce() {
        // Stock row 'tw' and lot 'tl' share bind 'twb' and hold 3 units; transfer 'tt' moves
        // serial T2 from w1 to w3.
        process("tp", "obj_e15a8fedeaeb43dc85aa258a7e1cffcf");
        sql("INSERT INTO BO_EU_DNIVT_PRODUCT (ID,NAME) VALUES ('pt','Modem')",
            "INSERT INTO BO_EU_DNIVT_WAREHOUSE_PRODUCT (ID,BINDID,PRODUCT_ID,WAREHOUSE_ID,QUANTITY) VALUES ('tw','twb','pt','w1',3)",
            "INSERT INTO BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT (ID,BINDID,QUANTITY,SN) VALUES ('tl','twb',3,'T1,T2,T3')",
            "INSERT INTO BO_EU_DNIVT_TRANSFER (ID,BINDID,PRODUCT_ID,FROM_WAREHOUSE_ID,TO_WAREHOUSE_ID,QUANTITY,TYPE_ID,SN) VALUES ('tt','tp','pt','w1','w3',1,1481,'T2')");
        fire("ivtTransferFormSaveAfter", "processInstId", "tp");
        // The second firing is on purpose: a drop from 3 to 2, not to 1, shows that a finished
        // transfer is not moved again.
        fire("ivtTransferFormSaveAfter", "processInstId", "tp");
        assertEquals("2 1", str("SELECT w.QUANTITY || ' ' || t.STATUS FROM BO_EU_DNIVT_WAREHOUSE_PRODUCT w, BO_EU_DNIVT_TRANSFER t WHERE w.ID='tw' AND t.ID='tt'"));
        assertEquals(2, num("SELECT QUANTITY FROM BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT WHERE ID='tl'"));
        // The BINDID of the new w3 row locates the lot, which must hold only T2.
        String to = str("SELECT BINDID FROM BO_EU_DNIVT_WAREHOUSE_PRODUCT WHERE PRODUCT_ID='pt' AND WAREHOUSE_ID='w3' AND QUANTITY=1");
        assertEquals("1 T2", str("SELECT QUANTITY || ' ' || SN FROM BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT WHERE BINDID=?", to));
    }

    @Test
    void ivtTransferFormSaveAfterRefusesSerialsThatDoNotMatchTheQuantity() {
        process("tq", "obj_e15a8fedeaeb43dc85aa258a7e1cffcf");
        sql("INSERT INTO BO_EU_DNIVT_WAREHOUSE_PRODUCT (ID,BINDID,PRODUCT_ID,WAREHOUSE_ID,QUANTITY) VALUES ('tqw','tqwb','ptq','w1',3)",
            "INSERT INTO BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT (ID,BINDID,QUANTITY,SN) VALUES ('tql','tqwb',3,'Q1,Q2,Q3')",
            "INSERT INTO BO_EU_DNIVT_TRANSFER (ID,BINDID,PRODUCT_ID,FROM_WAREHOUSE_ID,TO_WAREHOUSE_ID,QUANTITY,TYPE_ID,SN) VALUES ('tqt','tq','ptq','w1','w3',2,1481,'Q1')");
        // The transfer asks for 2 units but lists a single serial, Q1, so nothing may move and
        // both rows stay at 3.
        fire("ivtTransferFormSaveAfter", "processInstId", "tq");
        assertEquals("3 3", str("SELECT w.QUANTITY || ' ' || l.QUANTITY FROM BO_EU_DNIVT_WAREHOUSE_PRODUCT w, BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT l WHERE w.ID='tqw' AND l.ID='tql'"));
    }

    @Test
    void productCancleClosesTheSelectedProducts() {
        sql("INSERT INTO BO_EU_DNIVT_PRODUCT (ID,NAME,CLOSED) VALUES ('pcx','Old',0)");
        // The selection's _ID is 'pcx_1', yet the row expected to close, and to be logged, is
        // 'pcx'.
        String out = fire("productCancle", "$SOURCEDATA", "{\"data\":[{\"_ID\":\"pcx_1\"}]}");
        assertTrue(out.contains("成功"), out);
        assertEquals("1", str("SELECT CLOSED FROM BO_EU_DNIVT_PRODUCT WHERE ID='pcx'"));
        assertEquals(1, num("SELECT COUNT(*) FROM BO_EU_DNSYS_FORM_CHANGES WHERE BO_ID='pcx' AND ACTION='注销'"));
    }

    @Test
    void clearOrderJobDeletesAbandonedDraftOrders() {
        process("co1", "obj_795cb3601f3a4b919b5896cf5b076a3a");
        process("co2", "obj_795cb3601f3a4b919b5896cf5b076a3a");
        process("co3", "obj_795cb3601f3a4b919b5896cf5b076a3a");
        // cd1 is two days old and has a product line; cd2 and cd3 are ten minutes old, and only
        // co2 gets updateOrderStatus.
        sql("INSERT INTO BO_EU_DNIVT_ORDER (ID,BINDID,CREATEDATE) VALUES ('cd1','co1',NOW()-INTERVAL 2 DAY),('cd2','co2',NOW()-INTERVAL 10 MINUTE),('cd3','co3',NOW()-INTERVAL 10 MINUTE)",
            "INSERT INTO BO_EU_DNIVT_ORDER_PRODUCT (ID,BINDID) VALUES ('cdp','co1')");
        cmd("updateOrderStatus", "orderId", "co2");
        assertTrue(Console.runJob("com.jalmevik.user.apps.donenow_ivt.job.clearOrderJob", "").contains("\"ok\""));
        // cd3 is removed although it is as new as cd2, so the status update on co2 is what keeps
        // cd2.
        assertEquals("cd2", str("SELECT GROUP_CONCAT(ID) FROM BO_EU_DNIVT_ORDER WHERE ID LIKE 'cd_'"));
        // The sum checks in one step that cd1's line and its process co1 are both gone.
        assertEquals(0, num("SELECT COUNT(*) FROM BO_EU_DNIVT_ORDER_PRODUCT WHERE ID='cdp'") + num("SELECT COUNT(*) FROM WFC_PROCESS WHERE ID='co1'"));
    }
}

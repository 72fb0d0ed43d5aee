/*
 * Runs purchase-order, shipping, packing-list and picking-list commands end to end against the
 * database seeded by IvtTestBase. Rows persist across tests and classes, so each test inserts its
 * own rows under ids used by no other test, runs one command, then checks the rows or output the
 * command leaves. costProduct builds the usual fixture: a contract cost on contract k1 for account
 * a1 and one cost-product row in warehouse w1.
 */
package com.jalmevik.user.apps.donenow_ivt;

import com.jalmevik.user.apps.donenow_ivt.cache.formStatusCache;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** ivtOrderController commands: purchase orders, shipping, packing and picking lists. */
class IvtOrderTest extends IvtTestBase {

    /** Contract cost COST of product PRODUCT for ACME and its cost product CP in warehouse w1. */
    private static void costProduct(String cost, String product, String cp, int status, int quantity, String sn) {
        // The cost's STATUS_ID is fixed at 1236; the cost product's status, quantity and serial
        // list come from the caller, and both rows get the same quantity, so a test that needs the
        // cost to want more raises it afterwards.
        sql("INSERT INTO BO_EU_DNCTT_CONTRACT_COST (ID,PRODUCT_ID,CONTRACT_ID,ACCOUNT_ID,STATUS_ID,QUANTITY) VALUES ('" + cost + "','" + product + "','k1','a1',1236," + quantity + ")",
            "INSERT INTO BO_EU_DNCTT_CONTRACT_COST_PRODUCT (ID,CONTRACT_COST_ID,STATUS_ID,QUANTITY,WAREHOUSE_ID,SN) VALUES ('" + cp + "','" + cost + "'," + status + "," + quantity + ",'w1','" + sn + "')");
    }

    /**
     * Product av has default vendor vAV and 2 in stock against a maximum of 9 in w1.
     */
    @Test
    void addVendorProductFillsTheOrderUpToTheMaximumStock() {
        sql("INSERT INTO BO_EU_DNIVT_PRODUCT (ID,NAME,UNIT_COST,CLOSED) VALUES ('av','Switch',40,0)",
            "INSERT INTO BO_EU_DNIVT_PRODUCT_VENDOR (ID,PRODUCT_ID,VENDOR_ACCOUNT_ID,IS_DEFAULT) VALUES ('avv','av','vAV',1)",
            "INSERT INTO BO_EU_DNIVT_WAREHOUSE_PRODUCT (ID,PRODUCT_ID,WAREHOUSE_ID,QUANTITY,QUANTITY_MAXIMUM) VALUES ('avw','av','w1',2,9)");
        cmd("addVendorProduct", "vendorAccountId", "vAV", "bindId", "avb", "processDefId", "obj_x", "warehouseProductIds", "[]", "type", "1");
        // Expected 7 is the maximum minus the stock, 9 - 2, on a line marked as auto-filled under
        // bind id avb.
        assertEquals("7", str("SELECT QUANTITY FROM BO_EU_DNIVT_ORDER_PRODUCT WHERE BINDID='avb' AND WAS_AUTO_FILLED=1"));
    }

    @Test
    void getProductInfoReadsTheProduct() {
        // p2 is the Cable product seeded by the base class.
        assertEquals("Cable", json("getProductInfo", "productId", "p2").getJSONObject("data").getString("NAME"));
    }

    @Test
    void getTaxInfoReadsTheCompanysTaxCategory() {
        // The general row is active and belongs to org c1, admin's company through department d1;
        // its EXT1 is expected back as TAX_RATE.
        sql("INSERT INTO BO_EU_DND_GENERAL (ID,OID,NAME,EXT1,GENERAL_TABLE_ID,IS_ACTIVE,CLOSED,ORGID) VALUES ('g1','t13','VAT','0.13',44,1,0,'c1')");
        assertEquals("0.13", json("getTaxInfo", "taxId", "t13").getJSONObject("data").getString("TAX_RATE"));
    }

    @Test
    void purchaseShipTakesTheProductOutOfStock() {
        // shp ships 2 and shp3 ships 1 from a stock of 5 in w1.
        costProduct("shc", "psh", "shp", 2158, 2, "");
        sql("INSERT INTO BO_EU_DNIVT_WAREHOUSE_PRODUCT (ID,PRODUCT_ID,WAREHOUSE_ID,QUANTITY) VALUES ('shw','psh','w1',5)",
            "INSERT INTO BO_EU_DNCTT_CONTRACT_COST_PRODUCT (ID,CONTRACT_COST_ID,STATUS_ID,QUANTITY,WAREHOUSE_ID) VALUES ('shp3','shc',2158,1,'w1')");
        cmd("purchaseShip", "costPdtIds", "shp,shp3");
        // The shipped cost product moves from 2158 to 2159, and its cost from 1236 to 1237.
        assertEquals("2159 1237", str("SELECT p.STATUS_ID || ' ' || c.STATUS_ID FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT p, BO_EU_DNCTT_CONTRACT_COST c WHERE p.ID='shp' AND c.ID='shc'"));
        // Stock drops by both lines: 5 - 2 - 1 = 2.
        assertEquals("2", str("SELECT QUANTITY FROM BO_EU_DNIVT_WAREHOUSE_PRODUCT WHERE ID='shw'"));
        // The transfer row of type 1482 records a1, the cost's account, as the receiver.
        assertEquals("a1", str("SELECT TO_ACCOUNT_ID FROM BO_EU_DNIVT_TRANSFER WHERE PRODUCT_ID='psh' AND TYPE_ID=1482"));
    }

    @Test
    void purchaseShipRefusesAProductNotWaitingForShipping() {
        // A cost product in status 2156 is refused with this message.
        costProduct("shc2", "psh2", "shp2", 2156, 1, "");
        assertEquals("该订单状态不是待配送", json("purchaseShip", "costPdtIds", "shp2").getString("msg"));
    }

    @Test
    void purchaseUnShipPutsTheSerialsBackIntoStock() {
        // unp carries serials U1,U2 with quantity 2 and unp2 has quantity 1; the stock row holds 0
        // and its lot lists both serials as shipped.
        costProduct("unc", "pun", "unp", 2159, 2, "U1,U2");
        sql("INSERT INTO BO_EU_DNIVT_WAREHOUSE_PRODUCT (ID,BINDID,PRODUCT_ID,WAREHOUSE_ID,QUANTITY) VALUES ('unw','unb','pun','w1',0)",
            "INSERT INTO BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT (ID,BINDID,QUANTITY,SN,SHIPPED_SN) VALUES ('unl','unb',0,'','U1,U2')",
            "INSERT INTO BO_EU_DNCTT_CONTRACT_COST_PRODUCT (ID,CONTRACT_COST_ID,STATUS_ID,QUANTITY,WAREHOUSE_ID) VALUES ('unp2','unc',2159,1,'w1')");
        cmd("purchaseUnShip", "costPdtIds", "unp,unp2");
        assertEquals("2158", str("SELECT STATUS_ID FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT WHERE ID='unp'"));
        // Stock gets both lines back, 0 + 2 + 1 = 3, and the serials return to SN.
        assertEquals("3 U1,U2", str("SELECT QUANTITY || ' ' || SN FROM BO_EU_DNIVT_WAREHOUSE_PRODUCT WHERE ID='unw'"));
        // The lot regains 2 and the serials; SHIPPED_SN is left empty, hence the trailing space in
        // the expected text.
        assertEquals("2 U1,U2 ", str("SELECT QUANTITY || ' ' || SN || ' ' || SHIPPED_SN FROM BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT WHERE ID='unl'"));
    }

    @Test
    void purchaseUnShipRefusesAProductNotShipped() {
        // unq is in status 2158, not 2159.
        costProduct("unc2", "pun2", "unq", 2158, 2, "");
        sql("INSERT INTO BO_EU_DNIVT_WAREHOUSE_PRODUCT (ID,BINDID,PRODUCT_ID,WAREHOUSE_ID,QUANTITY) VALUES ('unw2','unb2','pun2','w1',5)");
        assertEquals("该订单状态不是已配送", json("purchaseUnShip", "costPdtIds", "unq").getString("msg"));
        // The refusal must leave the stock of 5 untouched.
        assertEquals("5", str("SELECT QUANTITY FROM BO_EU_DNIVT_WAREHOUSE_PRODUCT WHERE ID='unw2'"));
    }

    @Test
    void purchaseUnShipTakesBackASerialThatNoLotShipped() {
        // No lot row exists for unb3, so serial Z1 can only go back onto the stock row itself.
        costProduct("unc3", "pun3", "unr", 2159, 1, "Z1");
        sql("INSERT INTO BO_EU_DNIVT_WAREHOUSE_PRODUCT (ID,BINDID,PRODUCT_ID,WAREHOUSE_ID,QUANTITY) VALUES ('unw3','unb3','pun3','w1',0)");
        cmd("purchaseUnShip", "costPdtIds", "unr");
        // Status returns to 2158, stock goes from 0 to 1 and SN becomes Z1.
        assertEquals("2158 1 Z1", str("SELECT p.STATUS_ID || ' ' || w.QUANTITY || ' ' || w.SN FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT p, BO_EU_DNIVT_WAREHOUSE_PRODUCT w WHERE p.ID='unr' AND w.ID='unw3'"));
    }

    @Test
    void printPackingListMergesTheAccountsIntoItsPage() {
        costProduct("pkc", "p2", "pkp", 2158, 1, "");
        // The page must carry ACME, the name of account a1 that owns the cost.
        assertTrue(cmd("printPackingList", "costPdtIds", "pkp").contains("ACME"));
    }

    @Test
    void getCostProductPackListGroupsByShippingAddress() {
        // Two cost products on different products, with serials G1 and H1, are tied to one order
        // whose location l1 is a1's default.
        costProduct("glc", "p2", "glp", 2158, 1, "G1");
        costProduct("glc2", "p1", "glp2", 2158, 1, "H1");
        sql("INSERT INTO BO_EU_DNCRM_LOCATION (ID,ACCOUNT_ID,IS_DEFAULT,DISTRICT_ID,ADDRESS) VALUES ('l1','a1',1,'110101','1 Main St')",
            "INSERT INTO BO_ACT_DICT_KV_ITEM (ID,DICTKEY,ITEMNO,CNNAME) VALUES ('kv1','GB.ADDR','110101','Dongcheng ')",
            "INSERT INTO BO_EU_DNIVT_ORDER (ID,LOCATION_ID,CREATEDATE) VALUES ('glo','l1',NOW())",
            "UPDATE BO_EU_DNCTT_CONTRACT_COST_PRODUCT SET ORDER_ID='glo' WHERE ID IN ('glp','glp2')");
        String out = cmd("getCostProductPackList", "costPdtIds", "glp,glp2", "accountId", "a1");
        // The expected address joins the district name with its own trailing space, the street,
        // and a trailing space; both serials appear in the one list.
        assertTrue(out.contains("\"SHIP_TO_ADDRESS\":\"Dongcheng 1 Main St \"") && out.contains("\"SERIALNUMBER\":\"G1\"") && out.contains("\"SERIALNUMBER\":\"H1\""), out);
    }

    @Test
    void getCostProductPickListListsTheBins() {
        // The picking list is expected to take its LOCATION from the BIN of the product's w1 stock
        // row.
        costProduct("gpc", "gpp", "gpcp", 2158, 1, "");
        sql("INSERT INTO BO_EU_DNIVT_PRODUCT (ID,NAME) VALUES ('gpp','Hub')",
            "INSERT INTO BO_EU_DNIVT_WAREHOUSE_PRODUCT (ID,PRODUCT_ID,WAREHOUSE_ID,BIN) VALUES ('gpw','gpp','w1','A-01')");
        assertEquals("A-01", json("getCostProductPickList", "costPdtIds", "gpcp", "accountId", "a1")
                .getJSONObject("data").getJSONArray("PICKINGS").getJSONObject(0).getString("LOCATION"));
    }

    @Test
    void viewPurchaseOrderShowsTheOrder() {
        // Line: 2 Routers at 80 with tax category tx1, whose rate is 0.10 for org c1.
        sql("INSERT INTO BO_EU_DNIVT_ORDER (ID,PURCHASE_ORDER_NO,CREATEUSER,CREATEDATE,VENDOR_ACCOUNT_ID,PURCHASE_ACCOUNT_ID) VALUES ('vpo','PO-42','admin',NOW(),'v1','a1')",
            "INSERT INTO BO_EU_DNIVT_ORDER_PRODUCT (ID,ORDER_ID,NAME,UNIT_COST,QUANTITY,TAX_CATEGORY_ID) VALUES ('vpp','vpo','Router',80,2,'tx1')",
            "INSERT INTO BO_EU_DND_GENERAL (ID,OID,EXT1,GENERAL_TABLE_ID,CLOSED,ORGID) VALUES ('gx1','tx1','0.10',44,0,'c1')",
            "UPDATE BO_EU_DNCRM_ACCOUNT SET PHONE='555-0100' WHERE ID='v1'");
        String page = cmd("viewPurchaseOrder", "ID", "vpo");
        // 160.00 is 80 × 2 and 88.00 is 80 × 1.10; the page must also show the vendor's name and
        // phone and the buyer ACME.
        assertTrue(page.contains("PO-42") && page.contains("160.00") && page.contains("88.00") && page.contains("Vendor Ltd") && page.contains("555-0100") && page.contains("ACME"), page);
    }

    @Test
    void viewPurchaseOrderTotalsTheLineAmounts() {
        // Two lines without tax: 80 × 2 and 5 × 3.
        sql("INSERT INTO BO_EU_DNIVT_ORDER (ID,PURCHASE_ORDER_NO,CREATEUSER,CREATEDATE) VALUES ('vpt','PO-43','admin',NOW())",
            "INSERT INTO BO_EU_DNIVT_ORDER_PRODUCT (ID,ORDER_ID,NAME,UNIT_COST,QUANTITY) VALUES ('vpt1','vpt','Router',80,2),('vpt2','vpt','Cable',5,3)");
        String page = cmd("viewPurchaseOrder", "ID", "vpt");
        // Total 160 + 15 = 175.0.
        assertTrue(page.contains("合计: 175.0"), page);
    }

    @Test
    void createPurchaseOrderOrdersWhatTheCostStillNeeds() {
        // Both costs start with quantity 3 already on cost products in status 2156.
        costProduct("cpc", "p1", "cpp", 2156, 3, "");
        costProduct("cpf", "p2", "cpfp", 2156, 3, "");
        // cpc now wants 10 while cpf still wants only 3, and only p1 has a vendor, v1.
        sql("UPDATE BO_EU_DNCTT_CONTRACT_COST SET QUANTITY=10 WHERE ID='cpc'",
            "INSERT INTO BO_EU_DNIVT_PRODUCT_VENDOR (ID,PRODUCT_ID,VENDOR_ACCOUNT_ID) VALUES ('cpv','p1','v1')");
        assertTrue(cmd("createPurchaseOrder", "costIds", "cpc,cpf").contains("taskInstId="));
        // cpf already has all 3 it wants, so no order line is made for it.
        assertEquals(0, num("SELECT COUNT(*) FROM BO_EU_DNIVT_ORDER_PRODUCT WHERE CONTRACT_COST_ID='cpf'"));
        String bind = str("SELECT BINDID FROM BO_EU_DNIVT_ORDER_PRODUCT WHERE CONTRACT_COST_ID='cpc'");
        // The cpc line orders 10 - 3 = 7 into w2, the warehouse seeded with CATE_ID 2.
        assertEquals("7 w2", str("SELECT QUANTITY || ' ' || WAREHOUSE_ID FROM BO_EU_DNIVT_ORDER_PRODUCT WHERE BINDID=?", bind));
        // The order gets vendor v1 from the product's vendor row and purchase account a1 from the
        // cost.
        assertEquals("v1 a1", str("SELECT VENDOR_ACCOUNT_ID || ' ' || PURCHASE_ACCOUNT_ID FROM BO_EU_DNIVT_ORDER WHERE BINDID=?", bind));
    }

    @Test
    void updateOrderStatusKeepsAHeartbeatInTheFormStatusCache() {
        // No order row hb1 exists; the test only checks the cache entry under that id.
        cmd("updateOrderStatus", "orderId", "hb1");
        assertNotNull(formStatusCache.getInstance().get("hb1"));
    }
}

/*
 * Fires the donenow CRM form events and calls its commands against one seeded database. It checks
 * how accounts, contacts, locations and installed products are mirrored into the org tables,
 * changed or closed. data seeds company c1 with department d1, the customer department dk (number
 * kehu), role r1, user admin, the active processes pa and pi, and account a1 bound to pa. Events
 * go through Console.fireListener under EVENT, and commands through Commands.call under CMD. Both
 * use a map from params with uid admin, and rows persist between tests.
 */
package com.jalmevik.user.apps.donenow_crm;

import com.evvalio.bpms.util.DBSql;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.Commands;
import stubs.Console;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DonenowCrmTest {
    /**
     * Command names are appended right after the underscore, e.g. CMD + "DelContact".
     */
    private static final String CMD = "com.jalmevik.user.apps.donenow_";
    private static final String EVENT = "com.jalmevik.user.apps.donenow_crm.event.";

    @BeforeAll
    static void data() {
        stubs.Host.boot();
        DBSql.update("INSERT INTO ORGCOMPANY (ID, COMPANYNAME) VALUES ('c1','DN')");
        // dk, numbered kehu, is the parent under which account departments are expected.
        DBSql.update("INSERT INTO ORGDEPARTMENT (ID, COMPANYID, DEPARTMENTNAME, DEPARTMENTNO, LAYER) VALUES ('d1','c1','D','d',1),('dk','c1','K','kehu',1)");
        // r1 is the role expected on users created for contacts.
        DBSql.update("INSERT INTO ORGROLE (ID, ROLENO) VALUES ('r1','roledn_customer')");
        DBSql.update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID, CLOSED) VALUES ('1','admin','Admin','d1',0)");
        DBSql.update("INSERT INTO WFC_PROCESS (ID, PROCESSDEFID, CREATEUSER, CONTROLSTATE) VALUES ('pa','obj_a','admin','active'),('pi','obj_i','admin','active')");
        DBSql.update("INSERT INTO BO_EU_DNCRM_ACCOUNT (ID, ORGID, BINDID, NAME, CONTACT_NAME, PHONE, ADDRESS, CLOSED) VALUES ('a1','c1','pa','ACME','张三','138','Main 1',0)");
    }

    /**
     * Alternating key/value arguments become one map, e.g. params("uid","admin","ids","a2") gives
     * {uid=admin, ids=a2}. An odd count throws ArrayIndexOutOfBoundsException, and a repeated key
     * keeps the later value.
     */
    private static Map<String, String> params(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    void accountSaveMirrorsTheAccountIntoOrgAndItsPrimaryContactAndLocation() {
        // Saving a1 is expected to create a department under dk with EXT1 a1, a default location
        // carrying a1's address, and a primary contact 张三. It also creates a user zhangsan in that
        // department with role r1 and the contact id in EXT5.
        Console.fireListener(EVENT + "FormAfterSaveEvent", params("uid", "admin", "processInstId", "pa", "boName", "BO_EU_DNCRM_ACCOUNT", "boId", "a1"));
        String dept = DBSql.getString("SELECT ID FROM ORGDEPARTMENT WHERE EXT1='a1' AND PARENTDEPARTMENTID='dk'");
        assertEquals("Main 1", DBSql.getString("SELECT ADDRESS FROM BO_EU_DNCRM_LOCATION WHERE ACCOUNT_ID='a1' AND IS_DEFAULT=1"));
        String contact = DBSql.getString("SELECT ID FROM BO_EU_DNCRM_CONTACT WHERE ACCOUNT_ID='a1' AND IS_PRIMARY_CONTACT=1 AND NAME='张三'");
        assertEquals(dept, DBSql.getString("SELECT DEPARTMENTID FROM ORGUSER WHERE USERID='zhangsan' AND EXT5=? AND ROLEID='r1'", contact));

        // Renaming the contact and firing the contact event leads to a user lisi named 李四 and
        // copies the new name back into the account's CONTACT_NAME.
        DBSql.update("UPDATE BO_EU_DNCRM_CONTACT SET NAME='李四' WHERE ID=?", contact);
        Console.fireListener(EVENT + "ContactFormAfterSaveEvent", params("uid", "admin", "boName", "BO_EU_DNCRM_CONTACT", "boId", contact));
        assertEquals("李四", DBSql.getString("SELECT USERNAME FROM ORGUSER WHERE USERID='lisi'"));
        assertEquals("李四", DBSql.getString("SELECT CONTACT_NAME FROM BO_EU_DNCRM_ACCOUNT WHERE ID='a1'"));
    }

    @Test
    void accountSaveHangsASubAccountUnderItsParentsDepartment() {
        // d4 already mirrors account a4 (EXT1 a4) under dk.
        DBSql.update("INSERT INTO ORGDEPARTMENT (ID, COMPANYID, DEPARTMENTNAME, DEPARTMENTNO, PARENTDEPARTMENTID, LAYER, EXT1) VALUES ('d4','c1','P','p4','dk',2,'a4')");
        DBSql.update("INSERT INTO WFC_PROCESS (ID, PROCESSDEFID, CREATEUSER, CONTROLSTATE) VALUES ('p5','obj_a','admin','active')");
        DBSql.update("INSERT INTO BO_EU_DNCRM_ACCOUNT (ID, ORGID, BINDID, NAME, PARENT_ID, CONTACT_NAME, CLOSED) VALUES ('a5','c1','p5','Sub','a4','王五',0)");
        // Because a5's PARENT_ID is a4, its new department hangs under d4 instead of dk.
        Console.fireListener(EVENT + "FormAfterSaveEvent", params("uid", "admin", "processInstId", "p5", "boName", "BO_EU_DNCRM_ACCOUNT", "boId", "a5"));
        assertEquals("d4", DBSql.getString("SELECT PARENTDEPARTMENTID FROM ORGDEPARTMENT WHERE EXT1='a5'"));
    }

    @Test
    void installedProductBeforeSaveMovesTheCostFlagAndLogsTheChange() {
        DBSql.update("INSERT INTO BO_EU_DNCTT_CONTRACT_COST (ID, CREATE_CI) VALUES ('cc1',1),('cc2',0)");
        DBSql.update("INSERT INTO BO_EU_DNCRM_INSTALLED_PRODUCT (ID, BINDID, ACCOUNT_ID, CONTRACT_COST_ID, CLOSED) VALUES ('ip1','pi','a0','cc1',0)");
        // The stored row points at cc1 and the form value at cc2. The answer must contain
        // "value":true, meaning the save goes ahead.
        String out = Console.fireListener(EVENT + "InstalledProductFormBeforeSave",
                params("uid", "admin", "processInstId", "pi", "boName", "BO_EU_DNCRM_INSTALLED_PRODUCT", "boId", "ip1", "form.CONTRACT_COST_ID", "cc2"));
        assertTrue(out.contains("\"value\":true"), out);
        // Ordered by ID, the flags read "0,1": cc1 went from 1 to 0 and cc2 from 0 to 1.
        assertEquals("0,1", DBSql.getString("SELECT GROUP_CONCAT(CREATE_CI ORDER BY ID) FROM BO_EU_DNCTT_CONTRACT_COST"));
        // The change log holds one entry for the field, with its old and new values.
        assertEquals("[{\"FIELD\":\"CONTRACT_COST_ID\",\"OLD_VALUE\":\"cc1\",\"NEW_VALUE\":\"cc2\"}]",
                DBSql.getString("SELECT CHANGES FROM BO_EU_DNSYS_FORM_CHANGES WHERE BO_ID='ip1'"));
    }

    @Test
    void contactWithAnOpenTaskIsNotDeleted() {
        DBSql.update("INSERT INTO BO_EU_DNCRM_CONTACT (ID, ACCOUNT_ID, CLOSED) VALUES ('ct9','a9',0)");
        DBSql.update("INSERT INTO BO_EU_DNSDK_TASK (ID, CONTACT_ID, CLOSED) VALUES ('t9','ct9',0)");
        // An open task on the contact stops the delete, and the answer carries that message.
        assertTrue(Commands.call(CMD + "DelContact", params("uid", "admin", "ids", "ct9")).toString().contains("该联系人有关联的工单或任务"));
        assertEquals(0, DBSql.getInt("SELECT CLOSED FROM BO_EU_DNCRM_CONTACT WHERE ID='ct9'"));
    }

    /**
     * ct5 has user u5 and ct6 has an open task. Deleting both leaves ct5 and u5 open ("0,0"), so
     * the check on ct6 stops the batch before ct5 is closed.
     */
    @Test
    void contactDeleteStoppedByALaterContactLeavesTheEarlierUserOpen() {
        DBSql.update("INSERT INTO BO_EU_DNCRM_CONTACT (ID, ACCOUNT_ID, CLOSED) VALUES ('ct5','a8',0),('ct6','a8',0)");
        DBSql.update("INSERT INTO ORGUSER (ID, USERID, EXT5, CLOSED) VALUES ('u5','u5','ct5',0)");
        DBSql.update("INSERT INTO BO_EU_DNSDK_TASK (ID, CONTACT_ID, CLOSED) VALUES ('t6','ct6',0)");
        Commands.call(CMD + "DelContact", params("uid", "admin", "ids", "ct5,ct6"));
        assertEquals("0,0", DBSql.getString("SELECT (SELECT CLOSED FROM BO_EU_DNCRM_CONTACT WHERE ID='ct5') || ',' || (SELECT CLOSED FROM ORGUSER WHERE USERID='u5') FROM DUAL"));
    }

    @Test
    void accountDeleteIsVerifiedThenClosesItsRecordsAndUsers() {
        DBSql.update("INSERT INTO BO_EU_DNCRM_ACCOUNT (ID, NAME, CLOSED) VALUES ('a2','B',0)");
        DBSql.update("INSERT INTO BO_EU_DNCRM_CONTACT (ID, ACCOUNT_ID, CLOSED) VALUES ('ct2','a2',0)");
        DBSql.update("INSERT INTO BO_EU_DNCRM_LOCATION (ID, ACCOUNT_ID, CLOSED) VALUES ('l2','a2',0)");
        DBSql.update("INSERT INTO ORGUSER (ID, USERID, EXT5, CLOSED) VALUES ('2','u2','ct2',0)");
        // The verify rule counts open contracts whose CONTACT_ID equals the account id that **id**
        // stands for. HAVING makes it return a row only when the count is above zero.
        DBSql.update("INSERT INTO BO_EU_DNSYS_DELETE_VERIFY (ID, CODE, SEL_SQL) VALUES ('v1','BO_EU_DNCRM_ACCOUNT',"
                + "'SELECT ''合同'' NAME, COUNT(*) NUM FROM BO_EU_DNCTT_CONTRACT WHERE CLOSED=0 AND CONTACT_ID=**id** HAVING COUNT(*)>0')");
        DBSql.update("INSERT INTO BO_EU_DNCTT_CONTRACT (ID, CONTACT_ID, CLOSED) VALUES ('k2','a2',0)");
        // With k2 open, the answer lists the rule's name and count, 合同1.
        assertTrue(Commands.call(CMD + "DelAccount", params("uid", "admin", "ids", "a2")).toString().contains("合同1"));
        DBSql.update("UPDATE BO_EU_DNCTT_CONTRACT SET CLOSED=1 WHERE ID='k2'");
        // Once k2 is closed, the delete goes through and closes the account, its contact, its
        // location and the contact's user.
        assertTrue(Commands.call(CMD + "DelAccount", params("uid", "admin", "ids", "a2")).toString().contains("\"ok\""));
        assertEquals("1,1,1,1", DBSql.getString("SELECT (SELECT CLOSED FROM BO_EU_DNCRM_ACCOUNT WHERE ID='a2') || ',' || (SELECT CLOSED FROM BO_EU_DNCRM_CONTACT WHERE ID='ct2')"
                + " || ',' || (SELECT CLOSED FROM BO_EU_DNCRM_LOCATION WHERE ID='l2') || ',' || (SELECT CLOSED FROM ORGUSER WHERE USERID='u2') FROM DUAL"));
    }

    @Test
    void udfSaveTakesOnlyPlainColumnNames() {
        // IF NOT EXISTS lets both UDF tests add the same column in either order.
        DBSql.update("ALTER TABLE BO_EU_DNCRM_INSTALLED_PRODUCT ADD COLUMN IF NOT EXISTS UDF_SIZE VARCHAR(20)");
        DBSql.update("INSERT INTO BO_EU_DNCRM_INSTALLED_PRODUCT (ID, CLOSED) VALUES ('ip3',0)");
        // The value is a JSON string holding ["L"], which is stored as L. The key "CLOSED=1,X" is
        // not applied, so CLOSED stays 0.
        Commands.call(CMD + "crm_save", params("uid", "admin", "objectId", "ip3", "data", "{\"UDF_SIZE\":\"[\\\"L\\\"]\",\"CLOSED=1,X\":\"1\"}"));
        assertEquals("L,0", DBSql.getString("SELECT UDF_SIZE || ',' || CLOSED FROM BO_EU_DNCRM_INSTALLED_PRODUCT WHERE ID='ip3'"));
    }

    @Test
    void udfSaveKeepsTheWholeSelectedValue() {
        DBSql.update("ALTER TABLE BO_EU_DNCRM_INSTALLED_PRODUCT ADD COLUMN IF NOT EXISTS UDF_SIZE VARCHAR(20)");
        DBSql.update("INSERT INTO BO_EU_DNCRM_INSTALLED_PRODUCT (ID, CLOSED) VALUES ('ip5',0)");
        // A real JSON array is stored as its whole selected value, XL.
        Commands.call(CMD + "crm_save", params("uid", "admin", "objectId", "ip5", "data", "{\"UDF_SIZE\":[\"XL\"]}"));
        assertEquals("XL", DBSql.getString("SELECT UDF_SIZE FROM BO_EU_DNCRM_INSTALLED_PRODUCT WHERE ID='ip5'"));
    }

    @Test
    void udfPageShowsTheGroupsFieldsOfTheInstalledProduct() {
        DBSql.update("INSERT INTO BO_EU_DNSYS_UDF_GROUP (ID, BINDID, NAME) VALUES ('ug1','pug','G')");
        DBSql.update("INSERT INTO BO_EU_DNSYS_UDF_GROUP_FIELD (ID, BINDID, UDF_FIELD_COL_NAME) VALUES ('ugf1','pug','CONTRACT_COST_ID')");
        DBSql.update("INSERT INTO BO_EU_DNSYS_UDF_FIELD (ID, ORGID, CATE_ID, COL_NAME, DATA_TYPE_ID) VALUES ('uf1','c1','523','CONTRACT_COST_ID','527')");
        DBSql.update("INSERT INTO BO_EU_DNCRM_INSTALLED_PRODUCT (ID, CONTRACT_COST_ID, CLOSED) VALUES ('ip4','k4',0)");
        // ug1's group is bound to pug, whose field list names CONTRACT_COST_ID. The page must show
        // that field with ip4's value k4.
        String page = Commands.call(CMD + "crm.queryhtml", params("uid", "admin", "cateId", "ug1", "objectId", "ip4")).toString();
        assertTrue(page.contains("\"name\":\"CONTRACT_COST_ID\"") && page.contains("\"value\":\"k4\""), page);
    }
}

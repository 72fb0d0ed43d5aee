/*
 * Drives the location form through three saves and checks that the save listener keeps
 * BO_EU_DNCRM_LOCATION in step with the form's temp row. addOrEdit_location opens the temp row,
 * the test sets its ADDRESS directly as a form save would, then fires crmLocationFormSaveAfter
 * with the temp row's BINDID as processInstId. The first fire must create a location, the second
 * must update that same location, and an edit opened on an existing location must not add a row.
 */
package com.jalmevik.user.apps.donenow_crm.event;

import com.evvalio.bpms.util.DBSql;
import org.junit.jupiter.api.Test;
import stubs.Commands;
import stubs.Console;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CrmLocationFormSaveAfterTest {
    @Test
    void locationFormCreatesThenUpdatesTheAccountsLocation() {
        // The host must be booted before any SQL runs; the row counts below assume
        // BO_EU_DNCRM_LOCATION starts empty.
        stubs.Host.boot();
        DBSql.update("INSERT INTO ORGUSER (ID, USERID, USERNAME, CLOSED) VALUES ('1','admin','Admin',0)");
        DBSql.update("INSERT INTO BO_EU_DNCRM_ACCOUNT (ID, BINDID, NAME, CLOSED) VALUES ('a1','pa','ACME',0)");
        Commands.call("com.jalmevik.user.apps.donenow_crm.addOrEdit_location", new HashMap<>(Map.of("uid", "admin", "accountId", "a1")));
        String bind = DBSql.getString("SELECT BINDID FROM BO_EU_DNCRM_LOCATION_TEMP WHERE ACCOUNT_ID='a1'");
        DBSql.update("UPDATE BO_EU_DNCRM_LOCATION_TEMP SET ADDRESS='Side 2' WHERE BINDID=?", bind);
        Map<String, String> p = new HashMap<>(Map.of("uid", "admin", "processInstId", bind));

        Console.fireListener(crmLocationFormSaveAfter.class.getName(), p);
        String loc = DBSql.getString("SELECT LOCATION_ID FROM BO_EU_DNCRM_LOCATION_TEMP WHERE BINDID=?", bind);
        // The new location takes the account's BINDID, pa, not the temp row's, and its ID is found
        // through the temp row's LOCATION_ID.
        assertEquals("pa,Side 2", DBSql.getString("SELECT BINDID || ',' || ADDRESS FROM BO_EU_DNCRM_LOCATION WHERE ID=?", loc));

        DBSql.update("UPDATE BO_EU_DNCRM_LOCATION_TEMP SET ADDRESS='Side 3' WHERE BINDID=?", bind);
        Console.fireListener(crmLocationFormSaveAfter.class.getName(), p);
        assertEquals("Side 3", DBSql.getString("SELECT ADDRESS FROM BO_EU_DNCRM_LOCATION WHERE ID=?", loc));
        // Still one row: the second fire updated the location that LOCATION_ID points to.
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_DNCRM_LOCATION"));

        DBSql.update("INSERT INTO BO_EU_DNCRM_LOCATION (ID, ACCOUNT_ID, ADDRESS) VALUES ('l2','a1','Side 4')");
        Commands.call("com.jalmevik.user.apps.donenow_crm.addOrEdit_location", new HashMap<>(Map.of("uid", "admin", "accountId", "a1", "locationId", "l2")));
        p.put("processInstId", DBSql.getString("SELECT BINDID FROM BO_EU_DNCRM_LOCATION_TEMP WHERE ADDRESS='Side 4'"));
        Console.fireListener(crmLocationFormSaveAfter.class.getName(), p);
        // Two rows, a1's first location and l2, so firing on the l2 edit created nothing.
        assertEquals(2, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_DNCRM_LOCATION"));
    }
}

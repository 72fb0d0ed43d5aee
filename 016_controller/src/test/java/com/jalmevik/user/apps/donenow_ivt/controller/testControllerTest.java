/*
 * Calls the testController ticket commands as admin on task rows and reads BO_EU_DNSDK_TASK back
 * to check the RESOLUTION or STATUS_ID each command leaves; task t1 is seeded once in @BeforeAll
 * and shared by the tests that use it.
 */
package com.jalmevik.user.apps.donenow_ivt.controller;

import com.evvalio.bpms.util.DBSql;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.Commands;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The ticket commands of 016 testController. */
class testControllerTest {
    @BeforeAll
    static void seed() {
        stubs.Host.boot();
        DBSql.update("INSERT INTO ORGUSER (ID,USERID,USERNAME,CLOSED) VALUES ('1','admin','Admin',0)");
        DBSql.update("INSERT INTO BO_EU_DNSDK_TASK (ID,STATUS_ID,RESOLUTION) VALUES ('t1',1,'Checked cable')");
    }

    private static Object call(String cmd, String id, String name, String value) {
        // Map.of throws on duplicate keys, so name must be neither sid nor id; the HashMap copy
        // makes the parameters mutable.
        Map<String, String> p = new HashMap<>(Map.of("sid", "admin", "id", id, name, value));
        return Commands.call("com.jalmevik.user.apps." + cmd, p);
    }

    @Test
    void updatexAppendsAParagraphToTheResolution() {
        call("donenow_tst_updatex", "t1", "newSolution", "Replaced toner");
        // A resolution that is plain text gets two <br/> and then the new text wrapped in <p>.
        assertEquals("Checked cable<br/><br/><p>Replaced toner</p>", DBSql.getString("SELECT RESOLUTION FROM BO_EU_DNSDK_TASK WHERE ID='t1'"));
    }

    @Test
    void updatexAddsTheParagraphAfterTheLastOne() {
        DBSql.update("INSERT INTO BO_EU_DNSDK_TASK (ID,STATUS_ID,RESOLUTION) VALUES ('t2',1,'<p>Checked cable</p>')");
        call("donenow_tst_updatex", "t2", "newSolution", "Replaced toner");
        // When the resolution already ends in a paragraph, the new paragraph follows with no
        // <br/>.
        assertEquals("<p>Checked cable</p><p>Replaced toner</p>", DBSql.getString("SELECT RESOLUTION FROM BO_EU_DNSDK_TASK WHERE ID='t2'"));
    }

    @Test
    void updatestatusSetsTheTicketStatus() {
        // The status goes in as the text "5" and must come back as STATUS_ID 5.
        call("donenow_tst_updatestatus", "t1", "status", "5");
        assertEquals("5", DBSql.getString("SELECT STATUS_ID FROM BO_EU_DNSDK_TASK WHERE ID='t1'"));
    }
}

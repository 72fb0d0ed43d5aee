/*
 * Fires CreatePxxqdyTask on a booted host and checks that it starts one survey process, and no
 * more, for the listed users. Only a listed user who is open in ORGUSER gets one.
 */
package com.jalmevik.user.apps.yggt.event;

import com.evvalio.bpms.util.DBSql;
import org.junit.jupiter.api.Test;
import stubs.Console;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CreatePxxqdyTaskTest {
    @Test
    void startsOneSurveyPerOpenUser() {
        stubs.Host.boot();
        // u2 is closed (CLOSED 1), so of the three listed users only u1 qualifies; 'nobody' has no
        // ORGUSER row.
        DBSql.update("INSERT INTO ORGUSER (ID, USERID, USERNAME, CLOSED) VALUES ('1','admin','Admin',0),('2','u1','U1',0),('3','u2','U2',1)");
        DBSql.update("INSERT INTO BO_EU_XQDYRYWH (ID, BPMUSERID) VALUES ('a','u1'),('b','u2'),('c','nobody')");
        DBSql.update("INSERT INTO WFC_PROCESS (ID, PROCESSDEFID, CREATEUSER, CONTROLSTATE) VALUES ('p0','obj_x','admin','active')");

        String out = Console.fireListener(CreatePxxqdyTask.class.getName(), new java.util.HashMap<>(Map.of("processInstId", "p0")));

        assertTrue(out.contains("\"ok\""), out);
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_YGGTFWPT_XTYHJYTJ_P WHERE CREATEUSER='u1'"));
        // One record in total, so neither u2 nor 'nobody' got a survey.
        assertEquals(1, DBSql.getInt("SELECT COUNT(*) FROM BO_EU_YGGTFWPT_XTYHJYTJ_P"));
        String bind = DBSql.getString("SELECT BINDID FROM BO_EU_YGGTFWPT_XTYHJYTJ_P");
        // The survey's process must be active, and its task must be assigned to u1.
        assertEquals("active", DBSql.getString("SELECT CONTROLSTATE FROM WFC_PROCESS WHERE ID=?", bind));
        assertEquals("u1", DBSql.getString("SELECT TARGET FROM WFC_TASK WHERE PROCESSINSTID=?", bind));
    }
}

package com.evvalio.apps.coe.pal.pal.output.dao;

import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;

/** Stand-in for the host platform's report-output task dao: APP_ACT_COE_PAL_OUTPUTTASK. */
public class OutputTask {

    public OutputTaskModel getTaskReportById(String id) {
        RowMap r = DBSql.getMap("SELECT * FROM APP_ACT_COE_PAL_OUTPUTTASK WHERE ID=?", id);
        return r == null ? null : new OutputTaskModel(r);
    }

    public int create(OutputTaskModel m) {
        return DBSql.update("INSERT INTO APP_ACT_COE_PAL_OUTPUTTASK (ID,WSID,PROFILEID,TASKNAME,USERID,TEAMID,PLIDS,CREATEDATE) VALUES (?,?,?,?,?,?,?,?)",
                m.getId(), m.getWsId(), m.getProfileId(), m.getTaskName(), m.getUserId(), m.getTeamId(), m.getPlIds(),
                new java.sql.Timestamp(System.currentTimeMillis()));
    }
}

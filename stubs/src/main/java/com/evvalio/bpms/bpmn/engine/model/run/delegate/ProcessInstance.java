package com.evvalio.bpms.bpmn.engine.model.run.delegate;

import com.evvalio.bpms.commons.database.RowMap;

import java.sql.Timestamp;

/** Stand-in for the host platform's process instance: one row of WFC_PROCESS. */
public class ProcessInstance {
    private final RowMap row;

    public ProcessInstance(RowMap row) {
        this.row = row;
    }

    public RowMap getRow() {
        return row;
    }

    public String getId() { return row.getString("ID"); }
    public String getProcessDefId() { return row.getString("PROCESSDEFID"); }
    public String getProcessDefVerId() { return row.getString("PROCESSDEFVERID"); }
    public String getAppId() { return row.getString("APPID"); }
    public String getTitle() { return row.getString("PROCESSTITLE"); }
    public String getCreateUser() { return row.getString("CREATEUSER"); }
    public String getCreateUserDeptId() { return row.getString("CREATEUSERDEPTID"); }
    public Timestamp getStartTime() { return row.getTimestamp("STARTTIME"); }
    public Timestamp getEndTime() { return row.getTimestamp("ENDTIME"); }
    public String getControlState() { return row.getString("CONTROLSTATE"); }
    public String getStartTaskInstId() { return row.getString("STARTTASKINSTID"); }
    public String getParentTaskInstId() { return row.getString("PARENTTASKINSTID"); }
    public String getExt1() { return row.getString("EXT1"); }
    public String getExt3() { return row.getString("EXT3"); }
    public String getExt5() { return row.getString("EXT5"); }
    public boolean isEnd() { return "end".equals(getControlState()); }
}

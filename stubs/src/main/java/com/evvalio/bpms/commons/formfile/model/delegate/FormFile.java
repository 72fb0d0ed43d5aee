package com.evvalio.bpms.commons.formfile.model.delegate;

import com.evvalio.bpms.commons.database.RowMap;

import java.sql.Timestamp;

/** Stand-in for the host platform's form file: a file uploaded into a BO record's file field (SYS_FORMFILE). */
public class FormFile {
    private final RowMap row;

    public FormFile(RowMap row) {
        this.row = row;
    }

    public String getId() { return row.getString("ID"); }
    public String getBoId() { return row.getString("BOID"); }
    public String getBoItemName() { return row.getString("BOITEMNAME"); }
    public String getFileName() { return row.getString("FILENAME"); }
    public long getFileSize() { return row.get("FILESIZE") == null ? 0 : ((Number) row.get("FILESIZE")).longValue(); }
    public String getCreateUser() { return row.getString("CREATEUSER"); }
    public Timestamp getCreateDate() { return row.getTimestamp("CREATEDATE"); }
}

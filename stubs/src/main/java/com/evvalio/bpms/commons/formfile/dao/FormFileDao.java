package com.evvalio.bpms.commons.formfile.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.formfile.model.FormFileModel;
import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;

/** Stand-in for the host platform's form attachment dao: maps rows of WFC_FORMFILES. */
public class FormFileDao {

    public RowMapper<FormFile> rowMapper() {
        return (rs, n) -> {
            FormFileModel m = new FormFileModel();
            m.setId(rs.getString("ID"));
            m.setAppId(rs.getString("APPID"));
            m.setProcessInstId(rs.getString("PROCESSINSTID"));
            m.setTaskInstId(rs.getString("TASKINSTID"));
            m.setBoId(rs.getString("BOID"));
            m.setBoName(rs.getString("BONAME"));
            m.setBoItemName(rs.getString("BOFIELDNAME"));
            m.setFileName(rs.getString("FILENAME"));
            m.setFileSize(rs.getLong("FILESIZE"));
            m.setRemark(rs.getString("REMARK"));
            m.setSecurityLevel(rs.getInt("SECURITYLEVEL"));
            m.setOrderIndex(rs.getInt("ORDERINDEX"));
            m.setGroupName(rs.getString("GROUPNAME"));
            m.setCreateUser(rs.getString("CREATEUSER"));
            m.setCreateDate(rs.getTimestamp("CREATEDATE"));
            return m;
        };
    }
}

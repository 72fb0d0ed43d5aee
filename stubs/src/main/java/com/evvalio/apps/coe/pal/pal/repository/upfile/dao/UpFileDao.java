package com.evvalio.apps.coe.pal.pal.repository.upfile.dao;

import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Stand-in for the host platform's model attachment dao: APP_ACT_COE_PAL_UPFILE. */
public class UpFileDao {
    private static final String INSERT = "INSERT INTO APP_ACT_COE_PAL_UPFILE (ID,PALREPOSITORYID,SHAPEID,FILETYPE,FILENAME,CREATEUSER,CREATETIME,DOWNLOAD,SECURITYLEVEL) VALUES (?,?,?,?,?,?,?,?,?)";

    public int create(UpfileModel m) {
        if (m.getUuid() == null || m.getUuid().isEmpty()) m.setUuid(UUID.randomUUID().toString());
        if (m.getCreateTime() == null) m.setCreateTime(new Timestamp(System.currentTimeMillis()));
        return DBSql.update(INSERT, m.getUuid(), m.getPl_uuid(), m.getShape_uuid(), m.getType(), m.getFileName(), m.getCreateUser(),
                m.getCreateTime(), m.getDownload(), m.getSecurityLevel());
    }

    public void batchInsert(List<UpfileModel> list) {
        for (UpfileModel m : list) create(m);
    }

    public int update(UpfileModel m) {
        return DBSql.update("UPDATE APP_ACT_COE_PAL_UPFILE SET PALREPOSITORYID=?,SHAPEID=?,FILETYPE=?,FILENAME=?,DOWNLOAD=?,SECURITYLEVEL=? WHERE ID=?",
                m.getPl_uuid(), m.getShape_uuid(), m.getType(), m.getFileName(), m.getDownload(), m.getSecurityLevel(), m.getUuid());
    }

    public int delete(String id) {
        return DBSql.update("DELETE FROM APP_ACT_COE_PAL_UPFILE WHERE ID=?", id);
    }

    public int deleteByShape(String shapeId) {
        return DBSql.update("DELETE FROM APP_ACT_COE_PAL_UPFILE WHERE SHAPEID=?", shapeId);
    }

    public UpfileModel get(String id) {
        RowMap r = DBSql.getMap("SELECT * FROM APP_ACT_COE_PAL_UPFILE WHERE ID=?", id);
        return r == null ? null : model(r);
    }

    /** The attachments matching an SQL condition that starts with " and ...". */
    public List<UpfileModel> search(String sqlWhere) {
        return list(DBSql.getMaps("SELECT * FROM APP_ACT_COE_PAL_UPFILE WHERE 1=1 " + (sqlWhere == null ? "" : sqlWhere)));
    }

    /** The attachments of a model, of a shape (when given) and of a type (when given), oldest first. */
    public List<UpfileModel> search(String plId, String shapeId, String type) {
        StringBuilder sql = new StringBuilder("SELECT * FROM APP_ACT_COE_PAL_UPFILE WHERE PALREPOSITORYID=?");
        List<Object> args = new ArrayList<>();
        args.add(plId);
        if (shapeId != null && !shapeId.isEmpty()) {
            sql.append(" AND SHAPEID=?");
            args.add(shapeId);
        }
        if (type != null && !type.isEmpty()) {
            sql.append(" AND FILETYPE=?");
            args.add(type);
        }
        return list(DBSql.getMaps(sql.append(" ORDER BY CREATETIME").toString(), args.toArray()));
    }

    private static List<UpfileModel> list(List<RowMap> rows) {
        List<UpfileModel> out = new ArrayList<>();
        for (RowMap r : rows) out.add(model(r));
        return out;
    }

    static UpfileModel model(RowMap r) {
        UpfileModel m = new UpfileModel();
        m.setUuid(r.getString("ID"));
        m.setPl_uuid(r.getString("PALREPOSITORYID"));
        m.setShape_uuid(r.getString("SHAPEID"));
        m.setType(r.getString("FILETYPE"));
        m.setFileName(r.getString("FILENAME"));
        m.setCreateUser(r.getString("CREATEUSER"));
        m.setCreateTime(r.getTimestamp("CREATETIME"));
        m.setDownload(r.getInt("DOWNLOAD"));
        m.setSecurityLevel(r.getInt("SECURITYLEVEL"));
        return m;
    }
}

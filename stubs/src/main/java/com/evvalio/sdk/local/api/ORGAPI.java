package com.evvalio.sdk.local.api;

import com.evvalio.bpms.util.DBSql;

import java.util.UUID;

/** Stand-in for the host platform's ORGAPI. */
public class ORGAPI {
    /** Adds a department to ORGDEPARTMENT (one layer below its parent) and answers its id. */
    public String createDepartment(String companyId, String name, String no, String zoneName, String parentId, String ext1, String ext2) {
        String id = UUID.randomUUID().toString();
        int layer = DBSql.getInt("SELECT NVL(MAX(LAYER),0)+1 FROM ORGDEPARTMENT WHERE ID=?", parentId);
        DBSql.update("INSERT INTO ORGDEPARTMENT (ID, COMPANYID, DEPARTMENTNAME, DEPARTMENTNO, PARENTDEPARTMENTID, LAYER, EXT1, EXT2, CLOSED)"
                + " VALUES (?,?,?,?,?,?,?,?,0)", id, companyId, name, no, parentId, layer, ext1, ext2);
        return id;
    }

    public void updateDepartment(String id, String name) {
        DBSql.update("UPDATE ORGDEPARTMENT SET DEPARTMENTNAME=? WHERE ID=?", name, id);
    }

    /** Adds an open user to ORGUSER; the last arguments are its email, mobile, office phone and EXT2..EXT5. */
    public void createUser(String departmentId, String uid, String userName, String roleId, String userNo, String password,
                           boolean isManager, String email, String mobile, String officeTel, String ext2, String ext3, String ext4, String ext5) {
        DBSql.update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID, ROLEID, USERNO, EMAIL, MOBILE, OFFICETEL, EXT2, EXT3, EXT4, EXT5, CLOSED)"
                + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,0)", UUID.randomUUID().toString(), uid, userName, departmentId, roleId, userNo,
                email, mobile, officeTel, ext2, ext3, ext4, ext5);
    }

    public void updateUser(String uid, String userName, String userNo, String email, String mobile, String officeTel,
                           String ext2, String ext3, String ext4, String ext5) {
        DBSql.update("UPDATE ORGUSER SET USERNAME=?, USERNO=?, EMAIL=?, MOBILE=?, OFFICETEL=?, EXT2=?, EXT3=?, EXT4=?, EXT5=? WHERE USERID=?",
                userName, userNo, email, mobile, officeTel, ext2, ext3, ext4, ext5, uid);
    }

    public void disabledUser(String uid) {
        DBSql.update("UPDATE ORGUSER SET CLOSED=1 WHERE USERID=?", uid);
    }
}

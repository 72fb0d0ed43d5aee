package com.evvalio.sdk.local.api;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the host platform's ORGAPI: reads and writes the org tables ORGCOMPANY, ORGDEPARTMENT, ORGUSER,
 * ORGUSERMAP (a user's further departments and roles) and ORGROLE (roles and positions). A lookup that finds
 * nothing answers null.
 */
public class ORGAPI {
    // ------------------------------------------------------------------ users

    public UserModel getUser(String uid) {
        RowMap r = DBSql.getMap("SELECT * FROM ORGUSER WHERE USERID=?", uid);
        return r == null ? null : new UserModel(r);
    }

    /** The users whose main department is the given one, then those that ORGUSERMAP puts there too. */
    public List<UserModel> getAllUsersByDepartment(String departmentId) {
        List<UserModel> out = new ArrayList<>();
        for (RowMap r : DBSql.getMaps("SELECT * FROM ORGUSER WHERE DEPARTMENTID=? ORDER BY ORDERINDEX, USERID", departmentId)) out.add(new UserModel(r));
        for (RowMap r : DBSql.getMaps("SELECT U.* FROM ORGUSER U JOIN ORGUSERMAP M ON M.USERID=U.USERID WHERE M.DEPARTMENTID=?"
                + " AND (U.DEPARTMENTID IS NULL OR U.DEPARTMENTID<>M.DEPARTMENTID) ORDER BY U.ORDERINDEX, U.USERID", departmentId)) {
            out.add(new UserModel(r));
        }
        return out;
    }

    /**
     * Creates a user (14 values: department, uid, name, role, user no, password, manager, email, mobile, ext1..ext5;
     * 21 values: ... mobile, office phone, home phone, job title, position no, position name, position layer,
     * ext1..ext5, outer id). The password, home phone, job title, position layer and outer id are not kept.
     */
    public String createUser(String departmentId, String uid, String userName, String roleId, String userNo, String password,
                             boolean isManager, String email, String mobile, String ext1, String ext2, String ext3, String ext4, String ext5) {
        return insertUser(departmentId, uid, userName, roleId, userNo, isManager, email, mobile, "", "", "", ext1, ext2, ext3, ext4, ext5);
    }

    public String createUser(String departmentId, String uid, String userName, String roleId, String userNo, String password,
                             boolean isManager, String email, String mobile, String officeTel, String homeTel, String jobTitle,
                             String positionNo, String positionName, String positionLayer, String ext1, String ext2, String ext3,
                             String ext4, String ext5, String outerId) {
        return insertUser(departmentId, uid, userName, roleId, userNo, isManager, email, mobile, officeTel, positionNo, positionName,
                ext1, ext2, ext3, ext4, ext5);
    }

    private String insertUser(String departmentId, String uid, String userName, String roleId, String userNo, boolean isManager,
                              String email, String mobile, String officeTel, String positionNo, String positionName,
                              String ext1, String ext2, String ext3, String ext4, String ext5) {
        if (getUser(uid) != null) throw new AWSException("用户账户重复: " + uid, new IllegalArgumentException("用户账户重复: " + uid));
        String id = UUID.randomUUID().toString();
        DBSql.update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID, ROLEID, USERNO, ISMANAGER, EMAIL, MOBILE, OFFICETEL,"
                        + " POSITION_NO, POSITION_NAME, EXT1, EXT2, EXT3, EXT4, EXT5, CLOSED, ORDERINDEX)"
                        + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0,?)",
                id, uid, userName, departmentId, roleId, userNo, isManager ? 1 : 0, email, mobile, officeTel, positionNo, positionName,
                ext1, ext2, ext3, ext4, ext5, DBSql.getInt("SELECT NVL(MAX(ORDERINDEX),0)+1 FROM ORGUSER"));
        return id;
    }

    /** Updates a user: uid, name, (a value not kept), email, mobile, ext1..ext5. */
    public void updateUser(String uid, String userName, String unused, String email, String mobile, String ext1, String ext2,
                           String ext3, String ext4, String ext5) {
        DBSql.update("UPDATE ORGUSER SET USERNAME=?, EMAIL=?, MOBILE=?, EXT1=?, EXT2=?, EXT3=?, EXT4=?, EXT5=? WHERE USERID=?",
                userName, email, mobile, ext1, ext2, ext3, ext4, ext5, uid);
    }

    public void disabledUser(String uid) {
        DBSql.update("UPDATE ORGUSER SET CLOSED=1 WHERE USERID=?", uid);
    }

    public void activateUser(String uid) {
        DBSql.update("UPDATE ORGUSER SET CLOSED=0 WHERE USERID=?", uid);
    }

    public void removeUser(String uid) {
        DBSql.update("DELETE FROM ORGUSERMAP WHERE USERID=?", uid);
        DBSql.update("DELETE FROM ORGUSER WHERE USERID=?", uid);
    }

    // ------------------------------------------------------------------ departments and companies

    public DepartmentModel getDepartmentById(String id) {
        RowMap r = DBSql.getMap("SELECT * FROM ORGDEPARTMENT WHERE ID=?", id);
        return r == null ? null : new DepartmentModel(r);
    }

    /** The user's main department. */
    public DepartmentModel getDepartmentByUser(String uid) {
        RowMap r = DBSql.getMap("SELECT D.* FROM ORGDEPARTMENT D JOIN ORGUSER U ON U.DEPARTMENTID=D.ID WHERE U.USERID=?", uid);
        return r == null ? null : new DepartmentModel(r);
    }

    public CompanyModel getCompanyByUser(String uid) {
        RowMap r = DBSql.getMap("SELECT C.* FROM ORGCOMPANY C JOIN ORGDEPARTMENT D ON D.COMPANYID=C.ID JOIN ORGUSER U ON U.DEPARTMENTID=D.ID"
                + " WHERE U.USERID=?", uid);
        return r == null ? null : new CompanyModel(r);
    }

    /** The direct sub-departments, in their order. */
    public List<DepartmentModel> getSubDepartments(String departmentId) {
        List<DepartmentModel> out = new ArrayList<>();
        for (RowMap r : DBSql.getMaps("SELECT * FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID=? ORDER BY ORDERINDEX, DEPARTMENTNAME", departmentId)) {
            out.add(new DepartmentModel(r));
        }
        return out;
    }

    public boolean isExistSubDepartment(String departmentId) {
        return DBSql.getInt("SELECT COUNT(*) FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID=?", departmentId) > 0;
    }

    /** The departments of the company on the given layer (1 = top departments). */
    public List<DepartmentModel> getDepartmentsByCompanyId(int layer, String companyId) {
        List<DepartmentModel> out = new ArrayList<>();
        for (RowMap r : DBSql.getMaps("SELECT * FROM ORGDEPARTMENT WHERE COMPANYID=? AND LAYER=? ORDER BY ORDERINDEX, DEPARTMENTNAME", companyId, layer)) {
            out.add(new DepartmentModel(r));
        }
        return out;
    }

    /** Creates a department: company, name, no, zone name, parent ("" or "0" for none), ext1, ext2. */
    public String createDepartment(String companyId, String name, String no, String zoneName, String parentId, String ext1, String ext2) {
        return insertDepartment(companyId, name, no, parentId, ext1, ext2, "", "", "", "");
    }

    /**
     * Creates a department: company, name, no, zone name, parent ("" or "0" for none), ext1..ext5, department type,
     * outer id, start date, end date (zone name and dates are not kept).
     */
    public String createDepartment(String companyId, String name, String no, String zoneName, String parentId, String ext1,
                                   String ext2, String ext3, String ext4, String ext5, String departmentType, String outerId,
                                   String startDate, String endDate) {
        String id = insertDepartment(companyId, name, no, parentId, ext1, ext2, ext3, ext4, ext5, outerId);
        DBSql.update("UPDATE ORGDEPARTMENT SET DEPARTMENTTYPE=? WHERE ID=?", departmentType, id);
        return id;
    }

    private String insertDepartment(String companyId, String name, String no, String parentId, String ext1, String ext2,
                                    String ext3, String ext4, String ext5, String outerId) {
        String parent = parentId == null || parentId.isEmpty() ? "0" : parentId;
        int layer = "0".equals(parent) ? 1 : DBSql.getInt("SELECT LAYER FROM ORGDEPARTMENT WHERE ID=?", parent) + 1;
        String id = UUID.randomUUID().toString();
        DBSql.update("INSERT INTO ORGDEPARTMENT (ID, COMPANYID, DEPARTMENTNAME, DEPARTMENTNO, PARENTDEPARTMENTID, LAYER, ORDERINDEX, CLOSED,"
                        + " OUTERID, EXT1, EXT2, EXT3, EXT4, EXT5)"
                        + " VALUES (?,?,?,?,?,?,?,0,?,?,?,?,?,?)",
                id, companyId, name, no, parent, layer,
                DBSql.getInt("SELECT NVL(MAX(ORDERINDEX),0)+1 FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID=?", parent), outerId, ext1, ext2, ext3, ext4, ext5);
        return id;
    }

    public void updateDepartment(String id, String name) {
        DBSql.update("UPDATE ORGDEPARTMENT SET DEPARTMENTNAME=? WHERE ID=?", name, id);
    }

    /**
     * Updates a department: id, name, no, parent ("NOUPDATE" keeps it), ext1..ext5, department type, outer id,
     * start date, end date (dates are not kept).
     */
    public void updateDepartment(String id, String name, String no, String parentId, String ext1, String ext2, String ext3,
                                 String ext4, String ext5, String departmentType, String outerId, String startDate, String endDate) {
        DBSql.update("UPDATE ORGDEPARTMENT SET DEPARTMENTNAME=?, DEPARTMENTNO=?, EXT1=?, EXT2=?, EXT3=?, EXT4=?, EXT5=?, DEPARTMENTTYPE=?,"
                + " OUTERID=? WHERE ID=?", name, no, ext1, ext2, ext3, ext4, ext5, departmentType, outerId, id);
        if (!"NOUPDATE".equals(parentId)) {
            String parent = parentId == null || parentId.isEmpty() ? "0" : parentId;
            int layer = "0".equals(parent) ? 1 : DBSql.getInt("SELECT LAYER FROM ORGDEPARTMENT WHERE ID=?", parent) + 1;
            DBSql.update("UPDATE ORGDEPARTMENT SET PARENTDEPARTMENTID=?, LAYER=? WHERE ID=?", parent, layer, id);
        }
    }

    public void closeDepartment(String id) {
        DBSql.update("UPDATE ORGDEPARTMENT SET CLOSED=1 WHERE ID=?", id);
    }

    // ------------------------------------------------------------------ roles and positions

    public RoleModel getRoleById(String id) {
        RowMap r = DBSql.getMap("SELECT * FROM ORGROLE WHERE ID=?", id);
        return r == null ? null : new RoleModel(r);
    }

    /** Creates a role (name, category, no); a name already taken is refused. */
    public String createRole(String name, String categoryName, String no) {
        return insertRole(name, categoryName, no, 0);
    }

    /** Creates a position (name, category, no); a name already taken is refused. */
    public String createPosition(String name, String categoryName, String no) {
        return insertRole(name, categoryName, no, 1);
    }

    private String insertRole(String name, String categoryName, String no, int type) {
        if (DBSql.getInt("SELECT COUNT(*) FROM ORGROLE WHERE ROLENAME=? AND ROLETYPE=?", name, type) > 0) {
            String msg = (type == 0 ? "角色名称重复: " : "岗位名称重复: ") + name;
            throw new AWSException(msg, new IllegalArgumentException(msg));
        }
        String id = UUID.randomUUID().toString();
        DBSql.update("INSERT INTO ORGROLE (ID, ROLENAME, ROLENO, CATEGORYNAME, ROLETYPE, ORDERINDEX)"
                + " VALUES (?,?,?,?,?,?)", id, name, no, categoryName, type, DBSql.getInt("SELECT NVL(MAX(ORDERINDEX),0)+1 FROM ORGROLE"));
        return id;
    }
}

/*
 * Recursive helpers over two self-referencing tables: frames in BO_EU_PAL_FRAME and departments in
 * ORGDEPARTMENT. The getChild methods walk down depth-first, append to the caller's list in
 * pre-order and return that same list. The getParent methods follow parent ids upward, with one
 * query per level.
 */
package com.jalmevik.user.apps.app.util;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GetNodesUtil {
  public static ArrayList getChildFrame(String frameID, String hasRoot, ArrayList<Map> frameList) {
    Object[] sqlParams = new Object[0];
    sqlParams = new Object[] { frameID };
    RowMap frameRowMap = DBSql.getMap(
            "SELECT FRAMEID,FRAMENAME,FRAMELEVEL,FRAMEPARENTID,FRAMEORDERINDEX FROM BO_EU_PAL_FRAME WHERE FRAMEID=?",
            sqlParams);
    String FRAMELEVEL = frameRowMap.getString("FRAMELEVEL");

    // With hasRoot "Y" every frame is added; otherwise level-1 frames are left out, though their
    // children are still visited.
    if (hasRoot.equals("Y")) {
      frameList.add(frameRowMap);
    } else if (!(FRAMELEVEL.equals("1"))) {
      frameList.add(frameRowMap);
    }

    // sqlParams was built before frameID is reassigned in the loop, so both queries use the
    // current frame's id.
    Integer FRAMENUM = DBSql.getInt("SELECT COUNT(*) AS FRAMENUM FROM BO_EU_PAL_FRAME WHERE FRAMEPARENTID=?",
            sqlParams);
    if (FRAMENUM.intValue() > 0) {
      List subFrameMaps = DBSql.getMaps(
              "SELECT FRAMEID,FRAMENAME,FRAMELEVEL,FRAMEPARENTID,FRAMEORDERINDEX FROM BO_EU_PAL_FRAME WHERE FRAMEPARENTID=?",
              sqlParams);
      for (Iterator subFrameMap = subFrameMaps.iterator(); subFrameMap.hasNext(); ) {
        RowMap frameRowMap2 = (RowMap)subFrameMap.next();
        frameID = frameRowMap2.getString("FRAMEID");
        getChildFrame(frameID, hasRoot, frameList);
      }
    }
    return frameList;
  }
  public static ArrayList getChildDept(String deptID, ArrayList<String> deptIDList) {
    // The department is added before its children, so the list starts with deptID and continues in
    // pre-order.
    deptIDList.add(deptID);

    Object[] sqlParams = new Object[0];
    sqlParams = new Object[] { deptID };

    List subDeptMaps = DBSql.getMaps("SELECT ID FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID=?", sqlParams);
    if ((subDeptMaps != (null)) && (!(subDeptMaps.isEmpty()))) {
      for (Iterator subDeptMap = subDeptMaps.iterator(); subDeptMap.hasNext(); ) {
        RowMap deptRowMap = (RowMap)subDeptMap.next();
        deptID = deptRowMap.getString("ID");
        getChildDept(deptID, deptIDList);
      }
    }
    return deptIDList;
  }
  public static List<RowMap> getParentFrame(String fileID, List<RowMap> fileIDMaps) {
    Object[] sqlParams = new Object[0];
    sqlParams = new Object[] { fileID };
    RowMap parentFile = DBSql.getMap(
            "SELECT FRAMEID,FRAMENAME,FRAMELEVEL,FRAMEPARENTID,FRAMEORDERINDEX FROM BO_EU_PAL_FRAME WHERE FRAMEID=?",
            sqlParams);
    // A frame is added only if it exists and its level is 4 or less, and then its parent is
    // fetched until level 1 is reached. For a level-3 frame the list gets levels 3, 2 and 1, while
    // a start at level 5 adds nothing.
    if ((parentFile != (null)) && (!(parentFile.isEmpty())) && (parentFile.getInt("FRAMELEVEL") <= 4)) {
      fileIDMaps.add(parentFile);
      if (parentFile.getInt("FRAMELEVEL") > 1) {
        fileID = parentFile.getString("FRAMEPARENTID");
        getParentFrame(fileID, fileIDMaps);
      }
    }
    return fileIDMaps;
  }
  public static String getParentDept(String deptID, Integer toDeptLevel) {
    Object[] sqlParams = new Object[0];
    sqlParams = new Object[] { deptID };
    RowMap parentDept = DBSql.getMap("SELECT ID,PARENTDEPARTMENTID,LAYER FROM ORGDEPARTMENT WHERE ID=?", sqlParams);
    if ((parentDept != (null)) && (!(parentDept.isEmpty()))) {
      // Climbs while the layer is above the target; a department at layer 4 with toDeptLevel 2
      // climbs twice and returns the layer-2 id. A layer below the target, or a missing row,
      // returns the id as it was looked up.
      if (parentDept.getInt("LAYER") >toDeptLevel.intValue()) {
        deptID = parentDept.getString("PARENTDEPARTMENTID");
        deptID = getParentDept(deptID, toDeptLevel);
      } else if (parentDept.getInt("LAYER") == toDeptLevel.intValue()) {
        return deptID;
      }
    }
    return deptID;
  }
}

/*
 * Walks two tree-shaped tables recursively, with one database query per step: the frame table
 * BO_EU_PAL_FRAME (FRAMEID/FRAMEPARENTID) and the department table ORGDEPARTMENT
 * (ID/PARENTDEPARTMENTID). The downward walks append each visited node to the list passed in, in
 * depth-first pre-order, and return that same list. Because every recursive call shares that list,
 * the result builds up across all levels. The upward walks follow parent ids: getParentFrame
 * collects the chain of frames toward level 1, and getParentDept returns the id of the ancestor
 * department at a requested layer.
 */
package com.jalmevik.user.apps.yili.reportform.util;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetNodesUtil {


    /**
     * 获取对象位置框架树
     * @param frameID 对象ID
     * @param hasRoot 是否包含根节点
     * @return frameList 树节点列表
     */
    public static ArrayList getChildFrame(String frameID,String hasRoot,ArrayList<Map> frameList) {

        Object[] parameter = new Object[0];
        //树形结构获取对象
        parameter = new Object[]{
                frameID
        };
        // Loads the starting frame row, whose FRAMELEVEL decides below whether it is kept.
        RowMap frameRowMap = DBSql.getMap("SELECT FRAMEID,FRAMENAME,FRAMELEVEL,FRAMEPARENTID,FRAMEORDERINDEX " +
                "FROM BO_EU_PAL_FRAME WHERE FRAMEID=?",parameter);
        String FRAMELEVEL = frameRowMap.getString("FRAMELEVEL");
        // With hasRoot "Y", every visited frame is added. Otherwise only frames whose FRAMELEVEL
        // is "1" are skipped, so a walk from a level-1 root leaves out the root but keeps all of
        // its descendants.
        if(hasRoot.equals("Y")){
            frameList.add(frameRowMap);
        }else{
            if(!FRAMELEVEL.equals("1")) {
                frameList.add(frameRowMap);
            }
        }


        //查询子对象
        Integer FRAMENUM = DBSql.getInt("SELECT COUNT(*) AS FRAMENUM FROM BO_EU_PAL_FRAME WHERE FRAMEPARENTID=?",parameter);
        // The count only guards the child query, so a leaf ends the recursion here. Children are
        // expanded in the order the query returns them, each one fully before the next.
        if(FRAMENUM>0){
            List<RowMap> subFrameMaps=DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMELEVEL,FRAMEPARENTID,FRAMEORDERINDEX " +
                    "FROM BO_EU_PAL_FRAME WHERE FRAMEPARENTID=?",parameter);


            for(RowMap subFrameMap: subFrameMaps){
                frameID = subFrameMap.getString("FRAMEID");
                // Example: root A has children B (which has child C) and D; with hasRoot "Y" the
                // list becomes A, B, C, D.
                getChildFrame(frameID,hasRoot,frameList);
            }
        }
        return frameList;
    }

    public static ArrayList getChildDept(String deptID, ArrayList<String> deptIDList) {
        // The id is added before its children are queried, so the starting department is always
        // the first element and the list is in depth-first pre-order.
        deptIDList.add(deptID);
        Object[] parameter = new Object[0];
        //获取子部门
        parameter = new Object[]{
                deptID
        };
        List<RowMap> subDeptMaps = DBSql.getMaps("SELECT ID FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID=?",
                parameter);
        if(null!=subDeptMaps && !subDeptMaps.isEmpty()){
            for(RowMap subDeptMap: subDeptMaps){
                deptID = subDeptMap.getString("ID");
                getChildDept(deptID, deptIDList);
            }
        }
        return deptIDList;
    }

    /**
     * 根据对象ID获取上级对象
     * @param fileID 对象ID
     * @return fileIDMaps 上级对象列表
     */
    public static List<RowMap> getParentFrame(String fileID, List<RowMap> fileIDMaps) {
        Object[] parameter = new Object[0];
        //树形结构获取对象
        parameter = new Object[]{
                fileID
        };
        RowMap parentFile = DBSql.getMap("SELECT FRAMEID,FRAMENAME,FRAMELEVEL,FRAMEPARENTID,FRAMEORDERINDEX " +
                "FROM BO_EU_PAL_FRAME WHERE FRAMEID=?",parameter);

        // Collection stops as soon as the row is missing or its FRAMELEVEL is above 4. A starting
        // frame deeper than level 4 therefore adds nothing.
        if(null!=parentFile && !parentFile.isEmpty() && parentFile.getInt("FRAMELEVEL")<=4){
            fileIDMaps.add(parentFile);
            // Level 1 ends the climb. Example: starting at a level-3 frame gives that frame, then
            // its level-2 parent, then its level-1 ancestor, in child-to-root order.
            if(parentFile.getInt("FRAMELEVEL")>1){
                fileID = parentFile.getString("FRAMEPARENTID");
                getParentFrame(fileID, fileIDMaps);
            }
        }

        return fileIDMaps;
    }

    public static String getParentDept(String deptID, Integer toDeptLevel) {
        Object[] parameter = new Object[0];
        //树形结构获取对象
        parameter = new Object[]{
                deptID
        };
        RowMap parentDept = DBSql.getMap("SELECT ID,PARENTDEPARTMENTID,LAYER " +
                "FROM ORGDEPARTMENT WHERE ID=?",parameter);

        if(null!=parentDept && !parentDept.isEmpty()){
            // While LAYER is greater than the target, the walk climbs to PARENTDEPARTMENTID and
            // returns that call's result. Example: a target of 2 from a layer-4 department climbs
            // twice and returns the id of the layer-2 ancestor.
            if(parentDept.getInt("LAYER")>toDeptLevel){
                deptID = parentDept.getString("PARENTDEPARTMENTID");
                deptID = getParentDept(deptID, toDeptLevel);
            }else{
                // When LAYER is already below the target, or the row is missing, the id looked up
                // is returned as it is.
                if(parentDept.getInt("LAYER")==toDeptLevel){
                    return deptID;
                }
            }

        }

        return deptID;
    }
}

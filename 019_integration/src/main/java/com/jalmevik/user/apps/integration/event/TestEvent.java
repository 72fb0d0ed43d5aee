/*
 * Runs when a process step executes. It reads the scope settings saved in the BO_EU_WCY_TEST
 * record bound to the current process instance and turns them into a set of user IDs, then writes
 * one BO_EU_YEUWS record per distinct user. The scope is either everyone (SEND_SCOP equal to "1")
 * or comma-separated department, post and rank lists. Selected departments are expanded down the
 * department tree to a fixed depth. Open users are collected from departments that have no
 * sub-departments, optionally filtered by rank (EXT2). Every branch appends to one
 * comma-terminated string, which is trimmed, split and deduplicated before the records are
 * written.
 */
package com.jalmevik.user.apps.integration.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListenerInterface;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The engine runs this class as an execute listener through execute; the three metadata getters
 * only return fixed text.
 */
public class TestEvent extends ExecuteListener implements ExecuteListenerInterface{
    @Override
    public String getVersion() {
        return "0.0.1";
    }

    @Override
    public String getProvider() {
        return "EvvaLio";
    }

    @Override
    public String getDescription() {
        return "这个主要是做部门/岗位/职级进行并集,交集测试";
    }

    /**
     * The whole result is built in execute from the bound record, the organisation API and direct
     * ORGUSER/ORGDEPARTMENT queries, and the only output is the created BO_EU_YEUWS records plus
     * console logging.
     */
    @Override
    public void execute(ProcessExecutionContext ctx) throws Exception {
        // Looks up the record whose BINDID is this process instance's id; the null check below
        // means nothing at all happens when detail() yields no record.
        BO bo_act_coe_publish1 = SDK.getBOAPI().query("BO_EU_WCY_TEST",true).addQuery("BINDID=",ctx.getProcessInstance().getId()).detail();

        // uid collects user IDs each followed by a comma and may hold duplicates, for example
        // "u1,u3,u1,"; new_uid is filled only after deduplication and is used solely for the final
        // log line.
        String uid = "";
        String new_uid = "";
        if(bo_act_coe_publish1!=null){
            // A null SEND_SCOP is not "1", so it falls through to the scope lists below.
            String da = bo_act_coe_publish1.getString("SEND_SCOP");
            //全员
            if ("1".equals(da)){
                // Everyone scope: every user row that is not closed and has a user number is a
                // candidate, before the department exclusion below.
                String sql = "select USERID from ORGUSER WHERE CLOSED = '0'and userno is not null";
                List<RowMap> select_userid_from_orguser = DBSql.getMaps(sql);
                for (RowMap row:select_userid_from_orguser){
                    // One department lookup per user row; users whose department ID matches one of
                    // the hard-coded IDs in the condition are left out, all others are appended
                    // with a trailing comma.
                    DepartmentModel departmentModel = SDK.getORGAPI().getDepartmentByUser(row.getString("USERID"));
                    //过滤
                    if(!departmentModel.getId().equals("e79281b1-2f81-4895-b30e-9f96e9ad0e2c")&&!departmentModel.getId().equals("5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe")&&!departmentModel.getId().equals("a93a7f77-8b11-4261-8770-20b0cdfab315")&&!departmentModel.getId().equals("a93a7f77-8b11-4261-8770-20b0cdfab315")){
                        uid +=row.getString("USERID")+",";
                    }

                }
            }else {
                // Both lists start empty so the size tests below still work when a field is blank;
                // a non-blank field replaces them with a fixed-size Arrays.asList view of the
                // split values.
                List posts_list = new ArrayList();
                List org_list = new ArrayList();
                //部门
                if (StringUtils.isNotEmpty(bo_act_coe_publish1.getString("SEND_SCOPE_ORG"))) {
                    // Values are used exactly as split on commas, with no trimming, so they must
                    // match department IDs character for character.
                    String[] strs = bo_act_coe_publish1.getString("SEND_SCOPE_ORG").split(",");
                    org_list = Arrays.asList(strs);
                }
                //相对应的岗位
                if (StringUtils.isNotEmpty(bo_act_coe_publish1.getString("SEND_SCOPE_POST"))) {
                    String[] posts = bo_act_coe_publish1.getString("SEND_SCOPE_POST").split(",");
                    posts_list = Arrays.asList(posts);
                }
                // Rank values are compared with each user's EXT2 value, both in the department
                // walk and in the rank-only query further down.
                List ranks_list = new ArrayList();
                if (StringUtils.isNotEmpty(bo_act_coe_publish1.getString("SEND_SCOPE_LEVEL"))) {
                    String[] ranks = bo_act_coe_publish1.getString("SEND_SCOPE_LEVEL").split(",");
                    ranks_list = Arrays.asList(ranks);
                }
                // Console diagnostics only; they do not affect which users are collected.
                System.out.println("部门id》》》》》》》》》》》》》"+org_list);
                System.out.println("posts_list》》》》》》》》》》》》》"+posts_list);
                System.out.println("ranks_list》》》》》》》》》》》》》"+ranks_list);
                System.out.println("部门数量》》》》》》》》》》》》》"+org_list.size());
                System.out.println("岗位数量》》》》》》》》》》》》》"+posts_list.size());
                System.out.println("职级数量》》》》》》》》》》》》》"+ranks_list.size());
                // Department branch: each selected department is either a leaf, whose users are
                // taken directly, or is expanded through its sub-departments.
                if(org_list.size()!=0&&org_list!=null){
                    for (Object org:org_list){
                        String depaartid = org.toString();
                        //没有就说明是最低级部门 有就说明不是
                        System.out.println("departid>>>>>>>>>>>>>"+depaartid);
                        // Whether a department has children comes from the cached department
                        // model, while the children themselves are read from ORGDEPARTMENT by
                        // PARENTDEPARTMENTID, so both sources must agree for the walk to find
                        // leaves.
                        DepartmentModel departmentModel = SDK.getORGAPI().getDepartmentById(depaartid);
                        boolean existSubModelOfCache1 = departmentModel.isExistSubModelOfCache();
                        System.out.println("是否含有下级？？？？？？？？？？？？？"+existSubModelOfCache1);
                        // Each nested level repeats the same test: a child without sub-departments
                        // gives up its users, a child with sub-departments is expanded one level
                        // deeper. Users are taken only from leaves, never from intermediate
                        // departments. Example: selected D has leaf A (u1 open, EXT2 "M3"; u2
                        // closed) and B with leaf child C (u3 open). With no ranks uid becomes
                        // "u1,u3,", with ranks ["M3"] it becomes "u1,".
                        if(existSubModelOfCache1){
                            String sql = "SELECT * FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID = ?";
                            List<RowMap> maps = DBSql.getMaps(sql, depaartid);
                            for (RowMap row:maps){
                                String id = row.getString("ID");
                                DepartmentModel model = SDK.getORGAPI().getDepartmentById(id);
                                // Second level: children of each first-level child that itself has
                                // sub-departments.
                                if(model.isExistSubModelOfCache()){
                                    String sql1 = "SELECT * FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID = ?";
                                    List<RowMap> rowMapList = DBSql.getMaps(sql1, id);
                                    for (RowMap wo:rowMapList){
                                        String ids = wo.getString("ID");
                                        DepartmentModel model1 = SDK.getORGAPI().getDepartmentById(ids);
                                        // Third level of the walk, same pattern as the level
                                        // above.
                                        if(model1.isExistSubModelOfCache()){
                                            String sql_low = "SELECT * FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID = ?";
                                            List<RowMap> rowMapLists = DBSql.getMaps(sql_low, ids);
                                            for (RowMap wsa:rowMapLists){
                                                String wsaString = wsa.getString("ID");
                                                DepartmentModel model2 = SDK.getORGAPI().getDepartmentById(wsaString);
                                                // Fourth level of the walk.
                                                if(model2.isExistSubModelOfCache()){
                                                    String sql_low1 = "SELECT * FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID = ?";
                                                    List<RowMap> rowMapList1 = DBSql.getMaps(sql_low1, wsaString);
                                                    for (RowMap rows:rowMapList1){
                                                        String rowsString = rows.getString("ID");
                                                        DepartmentModel model3 = SDK.getORGAPI().getDepartmentById(rowsString);
                                                        // Fifth level of the walk.
                                                        if(model3.isExistSubModelOfCache()){
                                                            String sql_low2 = "SELECT * FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID = ?";
                                                            List<RowMap> rowMapList2 = DBSql.getMaps(sql_low2, rowsString);
                                                            for (RowMap ormap:rowMapList2) {
                                                                String rowsString1 = ormap.getString("ID");
                                                                DepartmentModel model4 = SDK.getORGAPI().getDepartmentById(rowsString1);
                                                                // Sixth level of the walk.
                                                                if(model4.isExistSubModelOfCache()){
                                                                    String sql5 = "SELECT * FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID = ?";
                                                                    List<RowMap> rowMaps = DBSql.getMaps(sql5, rowsString1);
                                                                    for (RowMap owmapr:rowMaps){
                                                                        String row_id = owmapr.getString("ID");
                                                                        DepartmentModel model5 = SDK.getORGAPI().getDepartmentById(row_id);
                                                                        // Seventh level, the deepest one the walk reads.
                                                                        if(model5.isExistSubModelOfCache()){
                                                                            String sql6 = "SELECT * FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID = ?";
                                                                            List<RowMap> rowMapList3 = DBSql.getMaps(sql6, row_id);
                                                                            for (RowMap owzmap:rowMapList3){
                                                                                String idsa = owzmap.getString("ID");
                                                                                DepartmentModel model6 = SDK.getORGAPI().getDepartmentById(idsa);
                                                                                if(model6.isExistSubModelOfCache()){
                                                                                    // A seventh-level department that still has children
                                                                                    // is skipped, so neither its users nor those of any
                                                                                    // department below it are collected.
                                                                                    continue;
                                                                                }else {
                                                                                    UserModel user;
                                                                                    // Users are read from this leaf department only;
                                                                                    // closed accounts are skipped before the rank test.
                                                                                    List<UserModel> allUsersByDepartments = SDK.getORGAPI().getAllUsersByDepartment(idsa);
                                                                                    for (UserModel u : allUsersByDepartments) {
                                                                                        user = u;
                                                                                        //如果账号没有被删除
                                                                                        if( !user.isClosed()){
                                                                                            // Diagnostic output; inside this check it always
                                                                                            // prints false.
                                                                                            System.out.println("userclose>>>>>>>>>>"+user.isClosed());
                                                                                            // Leaf filter used at every level: when ranks are
                                                                                            // set, a user is kept only if EXT2 is in the rank
                                                                                            // list; otherwise all open users of the leaf are
                                                                                            // kept.
                                                                                            if(ranks_list.size()!=0){
                                                                                                if(ranks_list.contains(user.getExt2())){
                                                                                                    uid+=user.getUID()+",";
                                                                                                }
                                                                                            }else {
                                                                                                uid+=user.getUID()+",";
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }else {
                                                                            UserModel user;
                                                                            // A sixth-level leaf: its open users go through the
                                                                            // same rank test as at the deepest level.
                                                                            List<UserModel> allUsersByDepartments = SDK.getORGAPI().getAllUsersByDepartment(row_id);
                                                                            for (UserModel u : allUsersByDepartments) {
                                                                                user = u;
                                                                                //如果账号没有被删除
                                                                                if( !user.isClosed()){
                                                                                    System.out.println("userclose>>>>>>>>>>"+user.isClosed());
                                                                                    if(ranks_list.size()!=0){
                                                                                        if(ranks_list.contains(user.getExt2())){
                                                                                            uid+=user.getUID()+",";
                                                                                        }
                                                                                    }else {
                                                                                        uid+=user.getUID()+",";
                                                                                    }
                                                                                }

                                                                            }
                                                                        }
                                                                    }
                                                                }else {
                                                                    UserModel user;
                                                                    // A fifth-level leaf, handled like the sixth-level
                                                                    // case.
                                                                    List<UserModel> allUsersByDepartments = SDK.getORGAPI().getAllUsersByDepartment(rowsString1);
                                                                    for (UserModel u : allUsersByDepartments) {
                                                                        user = u;
                                                                        //如果账号没有被删除
                                                                        if( !user.isClosed()){
                                                                            System.out.println("userclose>>>>>>>>>>"+user.isClosed());
                                                                            if(ranks_list.size()!=0){
                                                                                if(ranks_list.contains(user.getExt2())){
                                                                                    uid+=user.getUID()+",";
                                                                                }
                                                                            }else {
                                                                                uid+=user.getUID()+",";
                                                                            }
                                                                        }

                                                                    }
                                                                }
                                                            }
                                                        }else {
                                                            UserModel user;
                                                            // A fourth-level leaf, handled like the levels below
                                                            // it.
                                                            List<UserModel> allUsersByDepartments = SDK.getORGAPI().getAllUsersByDepartment(rowsString);
                                                            for (UserModel u : allUsersByDepartments) {
                                                                user = u;
                                                                //如果账号没有被删除
                                                                if( !user.isClosed()){
                                                                    System.out.println("userclose>>>>>>>>>>"+user.isClosed());
                                                                    if(ranks_list.size()!=0){
                                                                        if(ranks_list.contains(user.getExt2())){
                                                                            uid+=user.getUID()+",";
                                                                        }
                                                                    }else {
                                                                        uid+=user.getUID()+",";
                                                                    }
                                                                }

                                                            }
                                                        }
                                                    }
                                                }else {
                                                    UserModel user;
                                                    // A third-level leaf, handled like the levels below
                                                    // it.
                                                    List<UserModel> allUsersByDepartments = SDK.getORGAPI().getAllUsersByDepartment(wsaString);
                                                    for (UserModel u : allUsersByDepartments) {
                                                        user = u;
                                                        //如果账号没有被删除
                                                        if( !user.isClosed()){
                                                            System.out.println("userclose>>>>>>>>>>"+user.isClosed());
                                                            if(ranks_list.size()!=0){
                                                                if(ranks_list.contains(user.getExt2())){
                                                                    uid+=user.getUID()+",";
                                                                }
                                                            }else {
                                                                uid+=user.getUID()+",";
                                                            }
                                                        }

                                                    }
                                                }
                                            }
                                        }else { //为Level3
                                            UserModel user;
                                            // Its open users go through the same rank test used at
                                            // every other level.
                                            List<UserModel> allUsersByDepartments = SDK.getORGAPI().getAllUsersByDepartment(ids);
                                            for (UserModel u : allUsersByDepartments) {
                                                user = u;
                                                //如果账号没有被删除
                                                if( !user.isClosed()){
                                                    System.out.println("userclose>>>>>>>>>>"+user.isClosed());
                                                    if(ranks_list.size()!=0){
                                                        if(ranks_list.contains(user.getExt2())){
                                                            uid+=user.getUID()+",";
                                                        }
                                                    }else {
                                                        uid+=user.getUID()+",";
                                                    }
                                                }

                                            }
                                        }

                                    }
                                }else { //为Level2
                                    UserModel user;
                                    // A first-level child without sub-departments contributes its
                                    // open users directly.
                                    List<UserModel> allUsersByDepartments = SDK.getORGAPI().getAllUsersByDepartment(id);
                                    for (UserModel u : allUsersByDepartments) {
                                        user = u;
                                        //如果账号没有被删除
                                        if( !user.isClosed()){
                                            System.out.println("userclose>>>>>>>>>>"+user.isClosed());
                                            if(ranks_list.size()!=0){
                                                if(ranks_list.contains(user.getExt2())){
                                                    uid+=user.getUID()+",";
                                                }
                                            }else {
                                                uid+=user.getUID()+",";
                                            }
                                        }

                                    }
                                }
                            }
                        }else { //是最下级部门底下的员工
                            UserModel user;
                            // The selected department is itself a leaf, so its own users are read.
                            // The post list is only logged here and never filters department
                            // users.
                            List<UserModel> allUsersByDepartment = SDK.getORGAPI().getAllUsersByDepartment(depaartid);
                            for (UserModel u : allUsersByDepartment) {
                                user = u;
                                if(!user.isClosed()){
                                    System.out.println("userclose>>>>>>>>>>"+user.isClosed());
                                    System.out.println("user.getExt2())???????????"+user.getExt2());

                                    System.out.println("posts_list》》》》》》》》》"+"das"+(posts_list.size()!=0));
                                    System.out.println("123123》》》》》》》》》》"+(ranks_list.size()!= 0));
                                    // Same rank rule as inside the walk: with ranks set only
                                    // matching EXT2 values are kept, otherwise every open user of
                                    // the department is added.
                                    if(ranks_list.size()!=0){
                                        if(ranks_list.contains(user.getExt2())){
                                            uid+=user.getUID()+",";
                                        }
                                    }else {
                                        uid+=user.getUID()+",";
                                    }
                                }
                            }
                        }

                    }
                    // Holds the bind placeholders for the IN clause built below.
                    String posts="";
                    // With departments plus posts and no ranks, open users holding those posts are
                    // added as well. The query has no department filter, so this widens the result
                    // instead of intersecting it.
                    if(posts_list.size()!=0&&ranks_list.size()== 0){

                        // The post field is split again instead of reusing posts_list; both come
                        // from the same string, so the values are the same.
                        String[] post = bo_act_coe_publish1.getString("SEND_SCOPE_POST").split(",");
                        //岗位值作为参数绑定
                        if(post.length==1){
                            posts = "?";
                        }
                        else {
                            posts = StringUtils.join(Collections.nCopies(post.length, "?"), ",");
                        }
                        // The array is cast to Object[] so each post value binds to its own
                        // placeholder rather than the array being passed as a single argument.
                        List<RowMap> maps = DBSql.getMaps("select USERID from ORGUSER  where CLOSED = '0' and POSITION_NO in("+posts+")  and userno is not null", (Object[]) post);
                        for (RowMap map:maps){
                            // Users found here are appended after the department users, so the
                            // same ID can appear twice; the deduplication at the end removes such
                            // repeats.
                            uid+=map.getString("USERID")+",";
                        }

                    }

                }
                //未设置部门时按岗位或职级查询
                if(org_list.size() == 0||org_list == null ){
                    // Without departments, exactly one of posts or ranks must be set. If both are
                    // set, or neither is, no user is added and no record is written.
                    String posts="";
                    String levels = "";
                    // Post-only scope: open users with a user number whose POSITION_NO is in the
                    // list.
                    if(posts_list.size()!=0&&ranks_list.size()== 0){
                        String[] post = bo_act_coe_publish1.getString("SEND_SCOPE_POST").split(",");
                        if(post.length==1){
                            posts = "?";
                        }
                        else {
                            posts = StringUtils.join(Collections.nCopies(post.length, "?"), ",");
                        }
                        // Same placeholder binding as the department-plus-post query; only the
                        // order of the WHERE conditions differs.
                        List<RowMap> maps = DBSql.getMaps("select USERID from ORGUSER  where CLOSED = '0' and userno is not null and POSITION_NO in("+posts+")", (Object[]) post);
                        for (RowMap map:maps){
                            uid+=map.getString("USERID")+",";
                        }

                    }else if(posts_list.size()== 0&&ranks_list.size()!=0){
                        // Rank-only scope: ranks are matched against the EXT2 column directly in
                        // SQL, the same field the department walk compares in memory.
                        String[] level = bo_act_coe_publish1.getString("SEND_SCOPE_LEVEL").split(",");
                        if(level.length==1){
                            levels = "?";
                        }
                        else {
                            // For example "R1,R2" yields "in (?,?)", bound to R1 and R2.
                            levels = StringUtils.join(Collections.nCopies(level.length, "?"), ",");
                        }
                        List<RowMap> maps = DBSql.getMaps("select USERID from ORGUSER  where CLOSED = '0' and userno is not null and EXT2 in ("+levels+")", (Object[]) level);
                        for (RowMap map:maps){
                            uid+=map.getString("USERID")+",";
                        }
                    }

                }
            }
            // Logs the raw, possibly duplicated, ID string before cleanup.
            System.out.println("userid》》》》》》》》》》》》》》》》》》》"+uid);
            // An empty uid means no scope matched any user, and then no records are created.
            if(StringUtils.isNotEmpty(uid)){
                // Drops the trailing comma so split gives no empty last entry; "u1,u3,u1," becomes
                // "u1,u3,u1", then the list [u1, u3, u1].
                uid = uid.substring(0, uid.length() - 1);
                String[] split = uid.split(",");
                List<String> list = new ArrayList<>(Arrays.asList(split));
                // Passing the IDs through a HashSet removes repeats, so [u1, u3, u1] becomes two
                // IDs; the list afterwards follows the set's iteration order, not the order the
                // IDs were collected in.
                HashSet h1 = new HashSet(list);
                list.clear();
                list.addAll(h1);
                // One BO_EU_YEUWS record is created per distinct user, and new_uid gathers the
                // same IDs for the final log line.
                for(String userid : list){
                    new_uid +=userid+",";
                    BO bo = new BO();
                    bo.set("USER_CODE",userid);
                    // The user name is fetched by ID for each record, one organisation API call
                    // per user.
                    bo.set("USER_NAME",SDK.getORGAPI().getUser(userid).getUserName());
                    // Every record is created under the context of the fixed "admin" account,
                    // rebuilt on each pass.
                    UserContext userContext = UserContext.fromUID("admin");
                    SDK.getBOAPI().createDataBO("BO_EU_YEUWS",bo,userContext);
                }

            }
            // Logs the deduplicated IDs; when uid was empty this prints an empty list.
            System.out.println("账户人员信息>>>>>>>>>>>>>"+new_uid);
        }
    }
}

/*
 * Runs when a process ends and widens the publish permission scope of a linked viewing process. It
 * loads this instance's BO_EU_PERMISSION_SUPPLEMENT record and adjusts its comma-separated org,
 * post and level lists. It then writes all three into the BO_ACT_PUBLISH_PERM_SCOPE row whose ID
 * is the record's PUBLISHUSPROSSINSID. When REISSUESCOPE is 0, the position numbers of the listed
 * users are appended to the post list; otherwise each list is only de-duplicated.
 */
package com.jalmevik.user.apps.app.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListenerInterface;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

/**
 * 任务完成后补充发送权限阅览的权限范围
 */
public class ProcessEndAfterEventForPermissionSupplement extends ExecuteListener implements ExecuteListenerInterface {
    //是否发送OA待阅
    private String isSendOA = "true";

    @Override
    public String getDescription() {
        return "任务完成后补充发送权限阅览的权限范围";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public void execute(ProcessExecutionContext ext) throws Exception {
        executeImpl(ext);
    }

    private void executeImpl(ProcessExecutionContext ext) {
        String processInstId = ext.getProcessInstance().getId();
        String title = ext.getProcessInstance().getTitle();
        System.out.println(title + "：权限补发开始执行");
        // Without a supplement record for this instance the listener returns before any update.
        BO byProcess = SDK.getBOAPI().getByProcess("BO_EU_PERMISSION_SUPPLEMENT", processInstId);
        if (byProcess == null) {
            return ;
        }
        String orgPerm = byProcess.getString("ORGPERM");
        String postPerm = byProcess.getString("POSTPERM");
        String levelPerm = byProcess.getString("LEVELPERM");
        String reissueScope = byProcess.getString("REISSUESCOPE");
        // REISSUESCOPE is parsed as an integer, so a null or non-numeric value throws
        // NumberFormatException and nothing is written; only the value 0 takes the append branch.
        if(Integer.valueOf(reissueScope)==0){//补发范围
            String fsUserIds = byProcess.getString("PUBLISHTOUSER");//待阅人员列表
            String[] userIds = fsUserIds.split(",");
            // Users the org API does not find are skipped, and the rest map to their position
            // numbers; for example PUBLISHTOUSER "u1,u2" with only u1 known appends u1's position
            // alone. Values appended here are not de-duplicated.
            String postStr=Arrays.stream(userIds).filter(uid->SDK.getORGAPI().getUser(uid)!=null).map(uid->SDK.getORGAPI().getUser(uid).getPositionNo()).collect(Collectors.joining(","));
            if (UtilString.isNotEmpty(postPerm))
                postPerm = postPerm +","+postStr;
            else
                postPerm = postStr;
        }else{
            String postPerms = "";
            String levelPerms = "";
            String orgPerms = "";
            // Only a list that contains a comma is rebuilt; a single value is kept as it is. For
            // example "A,B,A" becomes the set {A,B}, is joined with trailing commas to "A,B," and
            // trimmed to "A,B", though the order of the entries may differ.
            if (postPerm.contains(",")) {
                String[] split = postPerm.split(",");
                String[] post_split = removeDuplicates(split);
                for (String post : post_split) {
                    postPerms += post+",";
                }
                //去掉最后一个逗号
                postPerm = postPerms.substring(0,postPerms.length()-1);
            }
            if (levelPerm.contains(",")) {
                String[] split = levelPerm.split(",");
                String[] level_split = removeDuplicates(split);//去除重复值
                for (String level : level_split) {
                    levelPerms += level+",";
                }
                //去掉最后一个逗号
                levelPerm = levelPerms.substring(0,levelPerms.length()-1);
            }
            if (orgPerm.contains(",")) {
                String[] split = orgPerm.split(",");
                String[] org_split = removeDuplicates(split);
                for (String org : org_split) {
                    orgPerms += org+",";
                }
                //去掉最后一个逗号
                orgPerm = orgPerms.substring(0,orgPerms.length()-1);
            }
        }
        // The target row gets all three lists in one statement, so the org and level values from
        // the record are stored even when only the posts changed.
        String bindId = byProcess.getString("PUBLISHUSPROSSINSID");
        String sql = "UPDATE BO_ACT_PUBLISH_PERM_SCOPE set ORGPERM =? , POSTPERM=? , LEVELPERM=? WHERE ID=?";
        DBSql.update(sql,new Object[]{orgPerm,postPerm,levelPerm,bindId});
        System.out.println("权限阅览流程实例id为:"+bindId+"的权限补发成功");
    }

    /**
     * 去除重复值拿到唯一值
     */
    public static String[] removeDuplicates(String[] array) {
        // Duplicates collapse through a HashSet, so the returned order is the set's iteration
        // order, not the input order; an empty input gives an empty array.
        HashSet<String> set = new HashSet<>(Arrays.asList(array));
        return set.toArray(new String[0]);
    }
}

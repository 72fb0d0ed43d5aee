/*
 * Registers this app's plugins when the platform calls register with the app context. Each call
 * builds a new list of profiles in a fixed order: sixteen @formula definitions, then one process
 * public event listener. Each formula entry pairs a formula signature with the name of its
 * implementing class and two description texts. The platform, not this class, decides how the
 * profiles are used, and nothing here keeps state between calls.
 */
package com.jalmevik.user.apps.app202204289271;

import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AtFormulaPluginProfile;
import com.evvalio.apps.resource.plugin.profile.ProcessPublicEventPluginProfile;
import com.jalmevik.user.apps.app202204289271.at.CompareLike;
import com.jalmevik.user.apps.app202204289271.at.GetDeptLeaderByUidAndRoleNo;
import com.jalmevik.user.apps.app202204289271.at.GetDeptManagerNobyRole;
import com.jalmevik.user.apps.app202204289271.at.GetDeptManagerbyRole;
import com.jalmevik.user.apps.app202204289271.at.GetRoleIdbyRoleNo;
import com.jalmevik.user.apps.app202204289271.at.GetSCMEditUrl;
import com.jalmevik.user.apps.app202204289271.at.GetUidByDeptNoAndRoleNo;
import com.jalmevik.user.apps.app202204289271.at.GetUidByDeptNosAndRoleNo;
import com.jalmevik.user.apps.app202204289271.at.GetUidbyEmpNo;
import com.jalmevik.user.apps.app202204289271.at.GetUidminusUid;
import com.jalmevik.user.apps.app202204289271.at.GetUserByProcess;
import com.jalmevik.user.apps.app202204289271.at.GetUserDeptSCM;
import com.jalmevik.user.apps.app202204289271.at.GetUserNoByProcess;
import com.jalmevik.user.apps.app202204289271.at.GetViceLeaderByDept;
import com.jalmevik.user.apps.app202204289271.at.QYEJSPUser;
import com.jalmevik.user.apps.app202204289271.at.getDeptidByDeptno;
import com.jalmevik.user.apps.app202204289271.service.ProcessAsnyPushBehavierBackback1201;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields, and register is its only method.
 */
public class Plugins  implements PluginListener {

    /**
     * Returns a new ArrayList whose order follows the add calls below; every profile passes an
     * empty string as its first constructor argument.
     */
    @Override
    public List<AWSPluginProfile> register(AppContext context) {
        List<AWSPluginProfile> list = new ArrayList<>();

        // The signature marks its parameters with *, and the implementing class is passed by its
        // fully qualified name from getName, not as an instance.
        list.add(
                new AtFormulaPluginProfile(
                        "",
                        "@getUserByProcess(*processId,*activityId)",
                        GetUserByProcess.class.getName(),
                        "根据流程ID和当前实例ID查找出当前审批人userId",
                        "根据流程ID和当前实例ID查找出当前审批人userId"
                )
        );

        // Takes the same two parameters as @getUserByProcess but is described as yielding the
        // approver's userNo instead of the userId.
        list.add(
                new AtFormulaPluginProfile(
                        "",
                        "@getUserNoByProcess(*processId,*activityId)",
                        GetUserNoByProcess.class.getName(),
                        "根据流程ID和当前实例ID查找出当前审批人userNo",
                        "根据流程ID和当前实例ID查找出当前审批人userNo"
                )
        );

        // Takes a department code and a role name, and is described as returning the matching
        // person's userId.
        list.add(
                new AtFormulaPluginProfile(
                        "",
                        "@getDeptManagerbyRole(*departMentNo,*roleName)",
                        GetDeptManagerbyRole.class.getName(),
                        "根据部门code和角色名称寻找对应的人员userId",
                        "根据部门code和角色名称寻找对应的人员userId"
                )
        );


        // The companion to @getDeptManagerbyRole, described as returning a userNo.
        list.add(
                new AtFormulaPluginProfile(
                        "",
                        "@getDeptManagerNobyRole(*departMentId,*roleName)",
                        GetDeptManagerNobyRole.class.getName(),
                        "根据部门code和角色名称寻找对应的人员userNo",
                        "根据部门code和角色名称寻找对应的人员userNo"
                )
        );


        // Described as mapping an employee number to a userId.
        list.add(
                new AtFormulaPluginProfile(
                        "",
                        "@getUidbyEmpNo(*userNo)",
                        GetUidbyEmpNo.class.getName(),
                        "根据userNo查找userId",
                        "根据userNo查找userId"
                )
        );

        // Described as removing the text of the second argument from the first.
        list.add(
                new AtFormulaPluginProfile(
                        "",
                        "@getUidminusUid(*totalUserId,*minusUserId)",
                        GetUidminusUid.class.getName(),
                        "将第二个参数字符窜从第一个字符窜中去除掉",
                        "将第二个参数字符窜从第一个字符窜中去除掉"
                )
        );


        // The third argument, ruleType, is handed to the implementing class; the signature alone
        // does not fix its values.
        list.add(
                new AtFormulaPluginProfile(
                        "",
                        "@getUidByDeptNoAndRoleNo(*departNo,*roleNo,*ruleType)",
                        GetUidByDeptNoAndRoleNo.class.getName(),
                        "根据部门编码和角色编码查找出当前部门人员",
                        "根据部门编码和角色编码查找出当前部门人员"
                )
        );

        // The plural form of the previous entry, described as taking several department codes.
        list.add(
                new AtFormulaPluginProfile(
                        "",
                        "@getUidByDeptNosAndRoleNo(*departNo,*roleNo,*ruleType)",
                        GetUidByDeptNosAndRoleNo.class.getName(),
                        "根据多个部门编码和角色编码查找出当前部门人员",
                        "根据多个部门编码和角色编码查找出当前部门人员"
                )
        );

        // Described as resolving a role id from a role code.
        list.add(
                new AtFormulaPluginProfile(
                        "",
                        "@getRoleIdbyRoleNo(*roleNo)",
                        GetRoleIdbyRoleNo.class.getName(),
                        "根据角色编码查找角色Id",
                        "根据角色编码查找角色Id"
                )
        );

        // Takes a user id, a role code and a ruleType, and is described as finding a department
        // leader's id.
        list.add(
                new AtFormulaPluginProfile(
                        "",
                        "@getDeptLeaderByUidAndRoleNo(*userId,*roleNo,*ruleType)",
                        GetDeptLeaderByUidAndRoleNo.class.getName(),
                        "根据角色编码查找部门领导人Id",
                        "根据角色编码查找角色Id"
                )
        );

        // Its long description documents the arguments: dept may be a code or an id, with several
        // joined by commas; ruleType 1 means the own department, while 6 climbs to the parent
        // level until a match is found.
        list.add(
                new AtFormulaPluginProfile(
                        "",
                        "@getViceLeaderByDept(*dept,*ruleType)",
                        GetViceLeaderByDept.class.getName(),
                        "获取部门分管领导",
                        "参数：1、dept（部门编码或ID，支持多个逗号分隔）， 2、ruleType(1本部门、6-本部门及上一级，找到为止)"
                )
        );

        // Described as converting a department code to its id.
        list.add(
                new AtFormulaPluginProfile(
                        "",
                        "@getDeptidByDeptno(*deptno)",
                        getDeptidByDeptno.class.getName(),
                        "获取部门ID",
                        "参数：1、deptno部门编码"
                )
        );

        //@getSCMEditUrl
        list.add(
                new AtFormulaPluginProfile(
                        "",
                        "@getSCMEditUrl(*taskId,*type)",
                        GetSCMEditUrl.class.getName(),
                        "获取scm编辑表单的url地址",
                        "参数：1、任务实例id；2、类型：pc/app"
                )
        );

        // Its description says the department id comes from a cache when present, and otherwise
        // from the user table.
        list.add(new AtFormulaPluginProfile("", "@getUserDeptSCM(*uid)", GetUserDeptSCM.class.getName(), "获取SCM用户当前登录部门", "入参：UID  返回值：departmentId  业务逻辑：缓存中存在，则返回，否则到用户表中获取"));
        // Its description lists match types 1 to 4 for where the % wildcard goes, says only type 1
        // is supported for now, and gives 1 for a match and 0 for none.
        list.add(new AtFormulaPluginProfile("", "@comparelike(*str,*slike,*type)",CompareLike.class.getName(),"匹配字符串","入参说明：str:匹配字符串，slike：被匹配字符串，type： 1%放后面  2%放前后 3%放前面 4精确，暂时支持1  返回值：1匹配/0不匹配"));
        // The signature takes lbdm, uid and roleno, and its implementing class is QYEJSPUser.
        list.add(new AtFormulaPluginProfile("", "@getlbuser(*lbdm,uid,*roleno)",QYEJSPUser.class.getName(),"匹配字符串","入参说明：str:匹配字符串"));
        // The last entry is the only one that is not a formula: it registers
        // ProcessAsnyPushBehavierBackback1201 as a process public event listener, described as
        // pushing pending tasks to SCM.
        list.add(new ProcessPublicEventPluginProfile(ProcessAsnyPushBehavierBackback1201.class.getName(),"SCM待办推送监听器"));

        return list;
    }
}

/*
 * Scheduled job that counts the distinct active users in a set of departments and all their
 * sub-departments. The job parameter is either a comma-separated list of department ids or "1" for
 * every department of one fixed company. For each department, getUserList collects user ids into a
 * shared list and getSubDepartments walks the tree recursively. The number of distinct ids is
 * printed after the concatenated department names, and an empty parameter does nothing.
 */
package com.jalmevik.user.apps.app.integration.job;

import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ReadSendCountJob implements IJob {
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        String depIds = SDK.getJobAPI().getJobParameter(jobExecutionContext);
        StringBuffer depNames = new StringBuffer();
        if(UtilString.isNotEmpty(depIds)){
            ArrayList<String> arr = new ArrayList<>();
            //如果是1，代表传的是总行id,查询总行下的所有部门人数
            if("1".equals(depIds)){
                List<DepartmentModel> departmentsByCompanyId = SDK.getORGAPI().getDepartmentsByCompanyId(1, "8911e732-b42a-4556-853f-ad32761bcbee");
                for(DepartmentModel departmentModel:departmentsByCompanyId){
                    getUserList(arr,departmentModel.getId());
                    // Names are appended with no separator, so the printed prefix is all
                    // department names run together.
                    depNames.append(SDK.getORGAPI().getDepartmentById(departmentModel.getId()).getName());
                }
            }else{
                String[] split = depIds.split(",");
                for (String depId : split) {
                    getUserList(arr,depId);
                    depNames.append(SDK.getORGAPI().getDepartmentById(depId).getName());
                }
            }
            // The list may hold an id more than once, for example a user reached through two
            // listed departments; the HashSet removes such repeats before counting.
            System.err.println(depNames+"总人数=====>"+new HashSet<String>(arr).size());
        }
    }

    /**
     * Closed users are skipped, and sub-departments are visited only when the cached department
     * model reports that it has children.
     */
    public  void getUserList(ArrayList<String> arr,String departmentId){
        List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(departmentId);
        for (UserModel userModel : userModelList) {
            if(!userModel.isClosed()){
                arr.add(userModel.getUID());
            }
        }
        DepartmentModel departmentById = SDK.getORGAPI().getDepartmentById(departmentId);
        if(departmentById.isExistSubModelOfCache()){
            getSubDepartments(arr,departmentById);
        }

    }

    public void getSubDepartments(ArrayList<String> arr,DepartmentModel departmentById){
        // A closed department contributes no sub-departments, although the caller has already
        // added its own users. The recursion descends for as long as the org API reports children.
        if(!departmentById.isClosed()){
            List<DepartmentModel> subDepartments = SDK.getORGAPI().getSubDepartments(departmentById.getId());
            for(DepartmentModel departmentModel:subDepartments){
                String id = departmentModel.getId();
                List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(id);
                for (UserModel userModel : userModelList) {
                    if(!userModel.isClosed()){
                        arr.add(userModel.getUID());
                    }
                }
                boolean existSubDepartment = SDK.getORGAPI().isExistSubDepartment(id);
                if(existSubDepartment){
                    getSubDepartments(arr,SDK.getORGAPI().getDepartmentById(id));
                }
            }
        }
    }
}

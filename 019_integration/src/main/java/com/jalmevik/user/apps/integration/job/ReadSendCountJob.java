/*
 * Counts the distinct open users in a set of departments and all their sub-departments, and prints
 * the department names and the count to standard error. The job parameter selects the departments:
 * "1" means every department returned for a fixed company id, any other non-empty value is a
 * comma-separated list of department ids, and an empty parameter does nothing. getUserList
 * collects the UIDs of one department and hands off to getSubDepartments, which recurses down the
 * tree, adding to the same list.
 */
package com.jalmevik.user.apps.integration.job;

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

/**
 * 统计指定部门（含子部门）中未注销用户的总人数
 */
public class ReadSendCountJob implements IJob {
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		String parameter = SDK.getJobAPI().getJobParameter(jobExecutionContext);
		StringBuffer buffer = new StringBuffer();
		if(UtilString.isNotEmpty(parameter)) {
			ArrayList<String> arr = new ArrayList<String>();
			if("1".equals(parameter)) {
				List<DepartmentModel> list = SDK.getORGAPI().getDepartmentsByCompanyId(1,"8911e732-b42a-4556-853f-ad32761bcbee");
				for (DepartmentModel model : list) {
					String id = model.getId();
					getUserList(arr, id);
					//获取部门名称
					DepartmentModel depTime = SDK.getORGAPI().getDepartmentById(id);
					// Names are appended with no separator, so departments A and B print as AB
					// before the count.
					buffer.append(depTime.getName());
				}
			}else {
				String[] departments = parameter.split(",");
				for (String dq : departments) {
					// split does not trim, so a space after a comma stays part of the department
					// id.
					getUserList(arr, dq);
					//获取部门名称
					DepartmentModel depTime = SDK.getORGAPI().getDepartmentById(dq);
					buffer.append(depTime.getName());
				}
			}
			 
			// arr can hold the same UID more than once, for example a user found in two listed
			// departments, and the count takes each UID only once.
			System.err.println(buffer+"总人数=====>"+new HashSet<String>(arr).size());
		}
	}

	/**
	 * 存储总人数
	 * @param arr
	 * @param id
	 */
	public void getUserList(ArrayList<String> arr, String id) {
		List<com.evvalio.bpms.org.model.UserModel> list = SDK.getORGAPI()
				.getAllUsersByDepartment(id);
		for (com.evvalio.bpms.org.model.UserModel yuUser : list) {
			if (!yuUser.isClosed()) {
				// Only users whose isClosed is false are added; duplicates are left for the
				// caller's HashSet to remove.
				arr.add(yuUser.getUID());
			}
		}
		DepartmentModel departmentModel = SDK.getORGAPI().getDepartmentById(id);
		
		if (departmentModel.isExistSubModelOfCache()) {
			getSubDepartments(arr, departmentModel);
		}
	}

    /**
     * 递归  获取部门子节点,存储子节点人员
     * @param arr
     * @param dep
     */
	public void getSubDepartments(ArrayList<String> arr,DepartmentModel dep) {
			
				// A closed department is not descended into; a sub-department's users are added
				// before its own closed state is checked on the recursive call, so a closed
				// sub-department still contributes its users but not those of its children.
				if (!dep.isClosed()) {
					List<DepartmentModel> subDepartments = SDK.getORGAPI()
							.getSubDepartments(dep.getId());
					for (DepartmentModel department : subDepartments) {
						String subId = department.getId();
						List<com.evvalio.bpms.org.model.UserModel> list = SDK.getORGAPI()
								.getAllUsersByDepartment(subId);
						for (com.evvalio.bpms.org.model.UserModel u : list) {
							if (!u.isClosed()) {
								arr.add(u.getUID());
							}
						}
						
						if (SDK.getORGAPI().isExistSubDepartment(subId)) {
							getSubDepartments(arr,SDK.getORGAPI().getDepartmentById(subId));
						}
					}
				}
			}
	}

/*
 * Scheduled job that looks up one fixed department. When the department exists and is not closed,
 * it prints the department's cached path name. When that path contains "事业部", it also prints a
 * piece cut from the path.
 */
package com.jalmevik.user.apps.app20250109170254.job;

import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.sdk.local.SDK;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class test implements IJob {

	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		// The department id is fixed, so every run checks the same department.
		String applydepid = "92b5756c-845f-4c46-aa42-4823634206ff";
		
		// 根据申请人所在部门Id获取包含部门路径的部门名称
		DepartmentModel departmentModel = SDK.getORGAPI().getDepartmentById(applydepid);
		//非空判断
		if (departmentModel != null) {
			//该部门是否关闭
			boolean isclosed = departmentModel.isClosed();
			//判断该部门关闭状态是否为开启状态
			if (!isclosed) {
				//是，获取部门名称字符串的全集
				String allpath = SDK.getORGAPI().getDepartmentById(applydepid).getPathNameOfCache();
				System.out.println("allpath=========" + allpath);
				// 字符串包含判断
				if (allpath.contains("事业部")) {
					// 获取部门名称的关键字方式
					String depname = allpath.substring(allpath.indexOf("/") + 2, allpath.indexOf("事业部")+3);
					if (depname != null) {
						// depname starts two characters after the first "/" and ends just after
						// "事业部", because indexOf gives that word's first character and +3 keeps
						// all three. With no "/", indexOf returns -1 and the start is 1.
						System.out.println("depname========" + depname);
					}

				} else if (allpath.contains("伊利集团总部")) {
					System.out.println("");

				}
			}
		}
	}

}

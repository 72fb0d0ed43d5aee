/*
 * Address picker filter that hides every company and department node. It shows a user only when
 * the logged-in user's security level is at most that user's level and the user's name is not
 * 测试用户.
 */
package com.jalmevik.user.apps.app202204289271.event;

import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.dict.address.base.AddressUIFilterInterface;
import com.evvalio.bpms.ui.dict.address.model.AdvancedAddressModel;

public class UserViceleaderFilterEvent implements AddressUIFilterInterface{

	/**
	 * 办文单组织树过滤-公司过滤
	 */
	public boolean addressUIFlexCompanyFilter(UserContext userContext, CompanyModel company, AdvancedAddressModel model) {
		return false;
	}
	
	/**
	 * 办文单组织树过滤-部门过滤
	 */
	public boolean addressUIFlexDepartmentFilter(UserContext userContext, DepartmentModel depart, AdvancedAddressModel model) {
		System.out.println("============过滤技术部门,部门过滤=============");
		return false;
	}
	
	/**
	 * 办文单组织树过滤-人员过滤
	 */
	public boolean addressUIFlexUserFilter(UserContext userContext, UserModel userModel, AdvancedAddressModel advance) {
		// 获取当前登录人的安全等级
	    int currSecurityLevel = userContext.getUserModel().getSecurityLevel();
	    // 如果当前登录人安全等级 小于等于 用户安全等级 显示
	    if(currSecurityLevel <= userModel.getSecurityLevel()) {
	    	System.out.println("============人员信息："+"============="+userModel.getUserName());
	    	// A name match hides the user even when the level check passes.
	    	if(userModel.getUserName().equals("测试用户")) {
	    		return false;
	    	}
	        return true;
	    }
	    // This is reached when the viewer's level is higher than the user's; for example, a viewer
	    // at level 2 sees users at levels 2 or 3 but not at level 1.
	    return false;
	}

}

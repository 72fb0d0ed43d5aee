/*
 * Address picker filter in which every company passes. Departments pass only when named 测试部门, and
 * are then given leaf type department. Users pass only when their department id equals one fixed
 * id.
 */
package com.jalmevik.user.apps.app202204289271.event;

import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.dict.address.base.AddressUIFilterInterface;
import com.evvalio.bpms.ui.dict.address.model.AdvancedAddressModel;

public class DepartAddressFilterEvent implements AddressUIFilterInterface{
	
	/**
	 * 办文单组织树过滤
	 */
	public boolean addressUIFlexCompanyFilter(UserContext userContext, CompanyModel company, AdvancedAddressModel model) {
		
		return true;
	}
	
	/**
	 * 办文单组织树过滤(部门过滤)
	 */
	public boolean addressUIFlexDepartmentFilter(UserContext userContext, DepartmentModel depart, AdvancedAddressModel model) {
		System.out.println("============过滤技术部门,部门过滤============="+depart.getId());
		//设置只能查询部门
		if(depart.getName().equals("测试部门")) {
			// The AdvancedAddressModel passed in is modified here as a side effect, only for the
			// matching department.
			model.setLeafType("department");
			return true;
		}else {
			return false;			
		}
	}
	
	/**
	 * 办文单组织树过滤(人员过滤)
	 */
	public boolean addressUIFlexUserFilter(UserContext userContext, UserModel userModel, AdvancedAddressModel advance) {
		System.out.println("============过滤技术部门,人员过滤============="+userModel.getUID());
		
		//只允许选择指定部门的人员
		if(userModel.getDepartmentId().equals("8a7b7f6b-61d9-4fd9-a36b-1adbe03d6987")) {
			return true;
		}else {
			return false;
		}
	}
	
}

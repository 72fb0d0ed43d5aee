package com.evvalio.bpms.ui.dict.address.base;

import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.dict.address.model.AdvancedAddressModel;

/** Stand-in for the host platform's address-book filter: true keeps a company, department or user in the picker. */
public interface AddressUIFilterInterface {
    boolean addressUIFlexCompanyFilter(UserContext userContext, CompanyModel company, AdvancedAddressModel model);

    boolean addressUIFlexDepartmentFilter(UserContext userContext, DepartmentModel department, AdvancedAddressModel model);

    boolean addressUIFlexUserFilter(UserContext userContext, UserModel user, AdvancedAddressModel model);
}

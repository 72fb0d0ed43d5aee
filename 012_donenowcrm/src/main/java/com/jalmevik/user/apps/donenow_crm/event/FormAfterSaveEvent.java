/*
 * After-save listener that keeps each CRM account's org department, default location and primary
 * contact in step with the account. It finds the account's department through EXT1 and places it
 * under the parent account's department, or under the company department with a fixed
 * DEPARTMENTNO. It then renames the department, or creates it when missing, and reloads the
 * department cache. When the account form is saved, it copies the address onto the default
 * locations (creating one if there is none) and creates or updates the primary contact. It then
 * hands that contact to ContactFormAfterSaveEvent.saveContactData with type false. When a default
 * location is saved, its address is copied back onto the account. Any exception is caught and
 * printed, so a failed sync does not reach the caller.
 */
package com.jalmevik.user.apps.donenow_crm.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.sdk.local.SDK;
import com.alipay.remoting.util.StringUtils;
import com.jalmevik.user.apps.donenow_crm.constant.CrmConstant;

import java.util.List;

public class FormAfterSaveEvent extends ExecuteListener {
    public FormAfterSaveEvent() {
    }

    public String getDescription() {
        return "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00bc\ufffd";
    }

    public String getProvider() {
        return "\ufffd\u03fa\ufffd\ufffd\ufffd\ufffd\ufffd";
    }

    public String getVersion() {
        return "1.0";
    }

    public void execute(ProcessExecutionContext process) throws Exception {
        try {
            UserContext uc = process.getUserContext();
            process.getFormData();
            String boName = process.getParameterOfString("$BONAME");
            System.out.println("\ufffd\ufffd\u03bbboName:" + boName);
            String crmCompanyId = uc.getCompanyModel().getId();//当前用户所在公司id
            System.out.println("\ufffd\ufffd\u03bbcrmCompanyId:" + crmCompanyId);
            // This fixed-code department in the user's company is the fallback parent for account
            // departments.
            String parentDepartmentId = DBSql.getString("select ID from orgdepartment where COMPANYID='"+crmCompanyId+"' and  DEPARTMENTNO='kehu'");
            System.out.println("parentDepartmentId:" + parentDepartmentId);
            // Nothing happens unless the process carries an account BO.
            BO accountBo = process.getBO(CrmConstant.BO_EU_DNCRM_ACCOUNT);
            if (accountBo != null) {
                System.out.println("\ufffd\u037b\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:" + accountBo.getBindId());
                // An account's department is the one whose EXT1 holds the account id.
                String deptId = DBSql.getString("SELECT ID FROM ORGDEPARTMENT WHERE EXT1=?", new Object[]{accountBo.getId()});
                System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdID:" + parentDepartmentId);
                // The parent is the parent account's department. For example, a parent account
                // with no department, or no parent account at all, leaves parentId blank, so it
                // falls back to the company department.
                String parentId = accountBo.getString("PARENT_ID");//查询父客户信息ID
                if (StringUtils.isNotBlank(parentId)) {
                    parentId = DBSql.getString("SELECT ID FROM ORGDEPARTMENT WHERE EXT1=?", new Object[]{parentId});
                }
                if (StringUtils.isBlank(parentId)) {
                    parentId = parentDepartmentId;
                }
                //部门存在
                if (StringUtils.isNotBlank(deptId)) {
                    //更新部门信息
                    DBSql.update("UPDATE ORGDEPARTMENT SET PARENTDEPARTMENTID=? WHERE ID=?", new Object[]{parentId, deptId});
                    SDK.getORGAPI().updateDepartment(deptId, accountBo.getString("NAME"));
                } else {
                    // The returned id is assigned to deptId; a new department gets the account's
                    // name and the resolved parent.
                    deptId = SDK.getORGAPI().createDepartment(crmCompanyId, accountBo.getString("NAME"), "", "", parentId, accountBo.getId(),"");
                }
                DepartmentCache.getCache().reload();
                //客户保存事件
                if (CrmConstant.BO_EU_DNCRM_ACCOUNT.equals(boName)) {
                    //同步客户的位置信息
                    List<BO> list = SDK.getBOAPI().query(CrmConstant.BO_EU_DNCRM_LOCATION).bindId(accountBo.getBindId())
                            .addQuery("IS_DEFAULT=", 1).list();
                    // Every default location found is updated, not only the first.
                    if (list.size() > 0) {
                        //更新默认的位置
                        for (BO bo : list) {
                            bo.set("COUNTRY_ID", accountBo.get("COUNTRY_ID"));
                            bo.set("DISTRICT_ID", accountBo.get("DISTRICT_ID"));
                            bo.set("ADDRESS", accountBo.get("ADDRESS"));
                            bo.set("POSTAL_CODE", accountBo.get("POSTAL_CODE"));
                            // On update CATE_ID comes from the account, while a newly created
                            // default location gets the fixed OFFICELOCATION category.
                            bo.set("CATE_ID", accountBo.get("CATE_ID"));
                            SDK.getBOAPI().update(CrmConstant.BO_EU_DNCRM_LOCATION, bo);
                        }
                    } else {
                        //新增默认的位置
                        BO bo = new BO();
                        bo.setBindId(accountBo.getBindId());
                        bo.set("COUNTRY_ID", accountBo.get("COUNTRY_ID"));
                        bo.set("DISTRICT_ID", accountBo.get("DISTRICT_ID"));
                        bo.set("ADDRESS", accountBo.get("ADDRESS"));
                        bo.set("POSTAL_CODE", accountBo.get("POSTAL_CODE"));
                        bo.set("IS_DEFAULT", 1);
                        bo.set("ACCOUNT_ID", accountBo.getId());
                        bo.set("CATE_ID", CrmConstant.OFFICELOCATION);
                        // The ID is set here so bo.getId() can be stored as the account's
                        // LOCATION_ID just below.
                        bo.set("ID", UUIDGener.getUUID());
                        // Bound to the account's own process instance, so the bindId query above
                        // finds this row on the next account save.
                        SDK.getBOAPI().create(CrmConstant.BO_EU_DNCRM_LOCATION, bo, SDK.getProcessAPI().getInstanceById(accountBo.getBindId()), uc);
                        accountBo.set("LOCATION_ID", bo.getId());
                        // The account BO is written again so the new LOCATION_ID is stored.
                        SDK.getBOAPI().update(CrmConstant.BO_EU_DNCRM_ACCOUNT, accountBo);
                    }
                    //同步客户是主联系人信息
                    //同步主联系人数据
                    List<BO> mainList = SDK.getBOAPI().query(CrmConstant.BO_EU_DNCRM_CONTACT)
                            .addQuery("ACCOUNT_ID=", accountBo.getId())
                            .addQuery("IS_PRIMARY_CONTACT=", 1).list();
                    System.out.println("mainList:" + mainList.size());
                    // No primary contact yet: one is created from the account's contact columns in
                    // a new process instance.
                    if (mainList.size() == 0) {
                        //创建流程实例
                        ProcessInstance createBOProcessInstance = SDK.getProcessAPI().createBOProcessInstance(CrmConstant.obj_fcf1c6204d084ea78e152af821ff4874, uc.getUID(), "");
                        BO bo = new BO();
                        bo.setId(UUIDGener.getUUID());
                        bo.set("NAME", accountBo.get("CONTACT_NAME"));
                        bo.set("SUFFIX_ID", accountBo.get("CONTACT_SUFFIX_ID"));
                        bo.set("TITLE", accountBo.get("CONTACT_TITLE"));
                        bo.set("EMAIL", accountBo.get("CONTACT_EMAIL"));
                        bo.set("MOBILE_PHONE", accountBo.get("PHONE"));
                        bo.set("PHONE", accountBo.get("ALTERNATE_PHONE1"));
                        bo.set("ACCOUNT_ID", accountBo.getId());
                        bo.set("IS_PRIMARY_CONTACT", 1);
                        SDK.getBOAPI().create(CrmConstant.BO_EU_DNCRM_CONTACT, bo, createBOProcessInstance, uc);
                        ContactFormAfterSaveEvent contactFormAfterSaveEvent = new ContactFormAfterSaveEvent();
                        // false stops saveContactData from writing the contact back onto the
                        // account it was just built from.
                        contactFormAfterSaveEvent.saveContactData(uc, bo, CrmConstant.BO_EU_DNCRM_CONTACT,false);
                    } else {
                        // If several primary contacts exist, only the first returned is updated.
                        BO bo = mainList.get(0);
                        bo.set("NAME", accountBo.get("CONTACT_NAME"));
                        bo.set("SUFFIX_ID", accountBo.get("CONTACT_SUFFIX_ID"));
                        bo.set("TITLE", accountBo.get("CONTACT_TITLE"));
                        bo.set("EMAIL", accountBo.get("CONTACT_EMAIL"));
                        bo.set("MOBILE_PHONE", accountBo.get("PHONE"));
                        bo.set("PHONE", accountBo.get("ALTERNATE_PHONE1"));
                        bo.set("ACCOUNT_ID", accountBo.getId());
                        SDK.getBOAPI().update(CrmConstant.BO_EU_DNCRM_CONTACT, bo);
                        ContactFormAfterSaveEvent contactFormAfterSaveEvent = new ContactFormAfterSaveEvent();
                        contactFormAfterSaveEvent.saveContactData(uc, bo, CrmConstant.BO_EU_DNCRM_CONTACT,false);
                    }
                } else if (CrmConstant.BO_EU_DNCRM_LOCATION.equals(boName)) {
                    //客户分布保存后事件（判断是否是默认客户分部信息，更新当前客户的分步信息）
                    BO locationBo = process.getBO(CrmConstant.BO_EU_DNCRM_LOCATION);
                    // Only a default location updates the account, and CATE_ID is not copied back.
                    if (locationBo != null && "1".equals(locationBo.getString("IS_DEFAULT"))) {
                        accountBo.set("COUNTRY_ID", locationBo.get("COUNTRY_ID"));
                        accountBo.set("DISTRICT_ID", locationBo.get("DISTRICT_ID"));
                        accountBo.set("ADDRESS", locationBo.get("ADDRESS"));
                        accountBo.set("POSTAL_CODE", locationBo.get("POSTAL_CODE"));
                        SDK.getBOAPI().update(CrmConstant.BO_EU_DNCRM_ACCOUNT, accountBo);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only printed, so this listener never fails the save.
            System.out.println("\ufffd\u037b\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00bc\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:" + e.getMessage());
        }

    }
}

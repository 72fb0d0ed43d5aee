/*
 * Keeps organisation users in step with CRM contacts after a contact form is saved.
 * saveContactData looks for the department linked to the contact's account through EXT1. When that
 * department exists, it updates the org user matched to the contact, or creates one with the
 * customer role. With type set to true, it also copies a primary contact's details onto the
 * account's contact columns. getPinYinUserId derives the login id from the contact name's pinyin
 * and adds a numeric suffix when that prefix is already taken. FormAfterSaveEvent also calls
 * saveContactData, passing false so the account is not updated from the contact again.
 */
package com.jalmevik.user.apps.donenow_crm.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alipay.remoting.util.StringUtils;
import com.jalmevik.user.apps.donenow_crm.constant.CrmConstant;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class ContactFormAfterSaveEvent extends ExecuteListener {
    public ContactFormAfterSaveEvent() {
    }

    public String getDescription() {
        return "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00bc\ufffd";
    }

    public String getProvider() {
        return "\ufffd\u03fa\ufffd\ufffd\ufffd\ufffd\ufffd";
    }

    public String getVersion() {
        return "1.0";
    }

    /**
     * Passes true, so saving a primary contact also refreshes the account's contact fields.
     */
    public void execute(ProcessExecutionContext process) throws Exception {
        UserContext uc = process.getUserContext();
        String boName = process.getParameterOfString("$BONAME");
        System.out.println("\ufffd\ufffd\u03bbboName:" + boName);
        BO contactBo = process.getFormData();
        this.saveContactData(uc,contactBo,boName,true);
    }

    /**
     * type decides whether a primary contact is written back to its account; the value returned is
     * the empty string on every path.
     */
    public String saveContactData(UserContext uc,BO contactBo,String boName,boolean type){
        String roleNO = "roledn_customer";
        // The department is the one whose EXT1 holds the account id, the same link
        // FormAfterSaveEvent uses to find an account's department.
        String deptId = DBSql.getString("SELECT ID FROM ORGDEPARTMENT WHERE EXT1=?",new Object[]{contactBo.getString("ACCOUNT_ID")});
        // User sync runs only for the contact BO and only when the account's department exists;
        // otherwise it is skipped and only the primary-contact step below can run.
        if(contactBo!=null&& CrmConstant.BO_EU_DNCRM_CONTACT.equals(boName)&& StringUtils.isNotBlank(deptId)){
            String roleId = DBSql.getString("SELECT ID from orgrole where roleno='" + roleNO + "'");
            if(StringUtils.isBlank(roleId)){
                System.out.println("roleModel\u03aa\ufffd\ufffd:");
                // A missing customer role ends the whole method early, so the account's
                // primary-contact fields are not updated either.
                return "";
            }
            // Matches a user either by EXT5 equal to the contact id, or by the same name and
            // mobile number.
            RowMap map=DBSql.getMap("SELECT * FROM ORGUSER WHERE EXT5=? or (USERNAME=? AND MOBILE=?)",new Object[]{contactBo.getId(),contactBo.get("NAME"),contactBo.get("MOBILE_PHONE")});
            System.out.println("userMap:"+JSON.toJSONString(map));
            System.out.println("userMap:"+(map==null));
            if(map!=null){

                    System.out.println("\ufffd\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd:");
                    // Same name: the existing USERID is kept and only the user's details are
                    // updated.
                    if(contactBo.getString("NAME").equals(map.getString("USERNAME"))){
                        SDK.getORGAPI().updateUser(map.getString("USERID"), contactBo.getString("NAME"),"", contactBo.getString("EMAIL"), contactBo.getString("MOBILE_PHONE"), "", "", "", "", contactBo.getId());
                    }else{
                        //用户名称改变 修改userId
                        String userId=getPinYinUserId(contactBo.getString("NAME"));
                       // The USERID is changed in SQL directly, and the user cache is reloaded
                       // before updateUser, so that updateUser runs against the new id.
                       DBSql.update("UPDATE ORGUSER SET USERID=? WHERE EXT5=?",new Object[]{userId,contactBo.getId()});
                        //刷新缓存
                        UserCache.getCache().reload();
                        //修改用户信息
                        SDK.getORGAPI().updateUser(userId, contactBo.getString("NAME"),"", contactBo.getString("EMAIL"), contactBo.getString("MOBILE_PHONE"), "", "", "", "", contactBo.getId());
                    }

            }else {
                System.out.println("\ufffd\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd");
                    // No matching user, so a new one is created in the account's department with
                    // the customer role.
                    String userId=getPinYinUserId(contactBo.getString("NAME"));
                    //创建组织用户
                SDK.getORGAPI().createUser(deptId,userId,contactBo.getString("NAME"),roleId,"","",false,contactBo.getString("EMAIL"),contactBo.getString("MOBILE_PHONE"),"","","","",contactBo.getId());
            }

        }

        //更新主联系人信息
        if(type&& "1".equals(contactBo.getString("IS_PRIMARY_CONTACT"))){
            // Reached even when user sync was skipped; only the role check above returns early.
            BO accoutnBo = SDK.getBOAPI().query(CrmConstant.BO_EU_DNCRM_ACCOUNT).detailById(contactBo.getString("ACCOUNT_ID"));
            if(null!=accoutnBo){
                accoutnBo.set("CONTACT_NAME", contactBo.get("NAME"));
                accoutnBo.set("CONTACT_SUFFIX_ID", contactBo.get("SUFFIX_ID"));
                accoutnBo.set("CONTACT_TITLE", contactBo.get("TITLE"));
                accoutnBo.set("CONTACT_EMAIL", contactBo.get("EMAIL"));
                // The account's PHONE takes the contact's MOBILE_PHONE and ALTERNATE_PHONE1 takes
                // PHONE, which is the reverse of the mapping in FormAfterSaveEvent.
                accoutnBo.set("PHONE", contactBo.get("MOBILE_PHONE"));
                accoutnBo.set("ALTERNATE_PHONE1", contactBo.get("PHONE"));
                SDK.getBOAPI().update(CrmConstant.BO_EU_DNCRM_ACCOUNT,accoutnBo);

            }
        }
        return "";
    }

    /**
    * @Description 获取拼音userId
    * @Param 
    * @return java.lang.String
    **/ 
    public String getPinYinUserId(String userName){
        // With the default output format each syllable ends in a tone digit, and the regex below
        // strips those digits; the empty separator joins the syllables into a single string.
        HanyuPinyinOutputFormat hanyuPinyinOutputFormat = new HanyuPinyinOutputFormat();
        String tempStr = "";
        try {
           tempStr = PinyinHelper.toHanyuPinyinString(userName, hanyuPinyinOutputFormat, "");
            // 去掉声调数字
            String regex = "\\d+";
            tempStr = tempStr.replaceAll(regex,"");
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        // Counts every USERID that starts with the prefix. For example, if two ids already start
        // with it, count is 2 and the result is the prefix followed by "3"; a count of 0 returns
        // the bare prefix.
        Integer count=DBSql.getInt("SELECT COUNT(1) FROM ORGUSER WHERE USERID LIKE CONCAT(?,'%')",new Object[]{tempStr});
        if(count>0){
            return tempStr+(count+1);
        }
        return tempStr;
    }

}

/*
 * Defines public static names of the CRM and user-defined-field tables, a UDF form id and two
 * numeric ids, plus a standalone main that prints the pinyin of a fixed string.
 */
package com.jalmevik.user.apps.donenow_crm.constant;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * CRM常量类
 */
public class CrmConstant {
	
	/**
	 * 系统用户自定义字段-表
	 */
	public static String BO_EU_DNSYS_UDF_FIELD = "BO_EU_DNSYS_UDF_FIELD";
	
	/**
	 * 用户自定义字段分组明细表
	 */
	public static String BO_EU_DNSYS_UDF_GROUP_FIELD = "BO_EU_DNSYS_UDF_GROUP_FIELD";
	
	/**
	 * 用户自定义字段分组表
	 */
	public static String BO_EU_DNSYS_UDF_GROUP = "BO_EU_DNSYS_UDF_GROUP";
	
	/**
	 * CRM帐户表
	 */
	public static String BO_EU_DNCRM_ACCOUNT = "BO_EU_DNCRM_ACCOUNT";
	
	/**
	 * CRM联系人表
	 */
	public static String BO_EU_DNCRM_CONTACT = "BO_EU_DNCRM_CONTACT";
	
	/**
	 * CRM安装表
	 */
	public static String BO_EU_DNCRM_INSTALLED_PRODUCT = "BO_EU_DNCRM_INSTALLED_PRODUCT";
	
	/**
	 * CRM帐户地理位置表
	 */
	public static String BO_EU_DNCRM_LOCATION = "BO_EU_DNCRM_LOCATION";
	
	/**
	 * -------------UDF表单id---------------
	 */
	
	//安装-配置
	public static String obj_fcf1c6204d084ea78e152af821ff4874 = "obj_fcf1c6204d084ea78e152af821ff4874";

	/**
	 * 配置UDF-对应分类id
	 */
	public static Integer PZXID = 523;
	
	/**
	 * 帐户-地点
	 */
	public static Integer OFFICELOCATION = 824;
	
	

	
	/**
	 * Runs on its own and reads none of the constants above.
	 */
	public static void main(String[] args) {

		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		try {
			// The output format is left at its defaults, so each syllable carries a tone number.
			// The syllables are joined with no separator, and replaceAll strips every digit run,
			// so "zhong1guo2" becomes "zhongguo".
			String tempStr = PinyinHelper.toHanyuPinyinString("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05b4\ufffd\u02fe", format, "").replaceAll("\\d+","");
			System.out.println(tempStr);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		
	}
	
	
	
}

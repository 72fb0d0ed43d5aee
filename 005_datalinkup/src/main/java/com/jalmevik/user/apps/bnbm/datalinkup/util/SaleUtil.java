/*
 * Static helpers for sales summaries: matching a row against product category rules with defaults,
 * finding the ten-day period of a reconciliation date, and shortening province names. matches
 * treats a blank rule value as a wildcard, and orDefault treats a blank result value as absent.
 */
package com.jalmevik.user.apps.bnbm.datalinkup.util;

import com.evvalio.bpms.bo.engine.BO;

import java.util.List;

public class SaleUtil {

	/**
	 * 按产品家装工装/面材基材名称规则（BO_EU_DATALINKUP_CPJZGZJCMC）匹配一行销售数据。
	 * 规则字段：BKGS（板块公司）、CPLB_L1/CPLB_L2/CPLB_L3（产品类别一、二、三级），为空表示不限；
	 * JZ_GZ（家装/工装）、MC_JC（面材/基材）、PROD_CAT（产品分类）。
	 * 规则按调用方给定的顺序（CPLB_L2 倒序，细的规则在前）取第一条匹配的，匹配不到时取默认值；
	 * 规则中某一结果字段为空时，该字段也取默认值。
	 *
	 * @return [0]=JZ_GZ，[1]=MC_JC，[2]=PROD_CAT
	 */
	public static String[] matchSingleField(String bkgs, String lb1, String lb2, String lb3, List<BO> rules,
			String defJzGz, String defMcJc, String defProdCat) {
		// The defaults are filled in first, so a null rule list or no matching rule returns them
		// unchanged.
		String[] result = new String[] { defJzGz, defMcJc, defProdCat };
		if (rules == null) {
			return result;
		}
		// The first match wins; a rule with only BKGS set matches every row of that company.
		for (BO rule : rules) {
			if (matches(rule.getString("BKGS"), bkgs) && matches(rule.getString("CPLB_L1"), lb1)
					&& matches(rule.getString("CPLB_L2"), lb2) && matches(rule.getString("CPLB_L3"), lb3)) {
				result[0] = orDefault(rule.getString("JZ_GZ"), defJzGz);
				result[1] = orDefault(rule.getString("MC_JC"), defMcJc);
				result[2] = orDefault(rule.getString("PROD_CAT"), defProdCat);
				break;
			}
		}
		return result;
	}

	/**
	 * 对账日期所在的旬：1-10日为"上旬"，11-20日为"中旬"，其余为"下旬"；日期为空或无法识别时返回空串
	 *
	 * @param dzrq 对账日期（yyyy-MM-dd 开头的字符串）
	 */
	public static String getMonthPeriod(String dzrq) {
		if (dzrq == null || dzrq.length() < 10) {
			return "";
		}
		int day;
		try {
			// Characters 8 and 9 hold the day: '15' gives 中旬, '31' gives 下旬, and '00' gives 上旬.
			day = Integer.parseInt(dzrq.substring(8, 10));
		} catch (NumberFormatException e) {
			return "";
		}
		if (day <= 10) {
			return "上旬";
		} else if (day <= 20) {
			return "中旬";
		}
		return "下旬";
	}

	/**
	 * 省区全称转汇总表 SHENGQU 的简称：新疆维吾尔自治区→新疆，海南省→海南，西藏自治区→西藏；
	 * 其他（如"一体化"）原样返回
	 */
	public static String getProvinceAbbreviation(String province) {
		if ("新疆维吾尔自治区".equals(province)) {
			return "新疆";
		} else if ("海南省".equals(province)) {
			return "海南";
		} else if ("西藏自治区".equals(province)) {
			return "西藏";
		}
		return province;
	}

	private static boolean matches(String ruleValue, String value) {
		// Equality is exact and case-sensitive; a null value matches only a blank rule value.
		return ruleValue == null || ruleValue.isEmpty() || ruleValue.equals(value);
	}

	private static String orDefault(String value, String def) {
		return value == null || value.isEmpty() ? def : value;
	}
}

/*
 * Maps a purchased material's name to a shared category name, so that purchases from different
 * companies can be grouped under one label. The single static method runs an if/else-if chain
 * keyed on the company. Each branch tests name substrings, code prefixes or substrings, the unit,
 * the unit price or the classification. The first branch that matches decides the result, so the
 * order of branches sets precedence. Input that matches no branch comes back with its original
 * name.
 */
package com.jalmevik.user.apps.bnbm.datalinkup.util;

public class PurchaseUtil {

	/**
	 * Holds no state, so each call stands alone. The name must not be null, because its contains
	 * check is reached for every company. The code, unit, price and classification are read only
	 * after the company test on the same branch passes, so they may be null for companies that
	 * never reach those branches.
	 */
	public static String materialClassificationFiltering(String bkgs, String wlmc, String wlbm, String jldw,
			Double djhyf, String wlfl) {
		//物料名称清洗规则1：当（“公司”=="龙牌"||"梦牌"||"泰山石膏")&&物料名称 contains"脱硫石膏"时，物料名称转换为"脱硫石膏"
		//物料名称清洗规则2：当“公司”==="泰山石膏" &&物料名称 contains"镀锌带钢"时，物料名称转换为"镀锌带钢"
		//物料名称清洗规则3：当“公司”=="龙牌"||"梦牌" &&(物料名称.equals("轻钢镀锌带钢")||物料名称.equals("镀锌带钢"))时，物料名称转换为"镀锌带钢"
		//物料名称清洗规则4：当（“公司”=="龙牌"||“公司”=="梦牌")&&物料名称 contains "煤炭"时，物料名称转换为"煤炭"
		//物料名称清洗规则5：当“公司”=="泰山石膏" &&(物料名称 contains "原煤"||物料名称 contains "水洗精煤"||物料名称 contains "褐煤")时，物料名称转换为"煤炭"
		//物料名称清洗规则6：当（“公司”==="龙牌"||“公司”==="泰山石膏")&&物料名称 contains "护面纸"时，物料名称转换为"护面纸"
		//物料名称清洗规则7：当“公司”=="北新嘉宝莉"&&物料编码.startsWith("11M")时，物料名称转为"乳液";
		//物料名称清洗规则8：当“公司”=="北新防水"&&物料编码.startsWith("5070201")时，物料名称转为"乳液";
		//物料名称清洗规则9：当“公司”=="北新涂料"&&物料编码.contains("10114137")时，物料名称转为"乳液";
		//物料名称清洗规则10：当（“公司”==="北新防水"||"北新涂料"||"北新嘉宝莉")&&物料名称 contains "钛白粉"时，物料名称转换为"钛白粉"
		//物料名称清洗规则11：当（“公司”==="北新防水"||"北新涂料"||"北新嘉宝莉")&&物料名称 contains "重钙"时，物料名称转换为"重钙"
		//物料名称清洗规则12：当（“公司”==="龙牌")&&(物料名称.equals("编织袋")||物料名称.equals("阀口袋")||物料名称.equals("两纸一膜")||(物料名称 contains "三纸一膜")||(物料名称 contains "包装袋")||(物料名称 contains "包装"))时，物料名称转换为"包装袋"
		//物料名称清洗规则13：当（“公司”==="泰山石膏")&&(物料名称.contains("编织袋")||物料名称.contains("纸袋"))时，物料名称转换为"包装袋"
		//物料名称清洗规则14：当（“公司”==="梦牌")&&物料名称 contains "包装袋" 时，物料名称转换为"包装袋"
		//物料名称清洗规则15：当（“公司”==="北新防水")&&(物料名称 contains "包装袋"||物料名称 contains "阀口袋"||物料名称 contains "口袋")时，物料名称转换为"包装袋"
		//物料名称清洗规则16：当（“公司”==="北新涂料")&&物料名称 contains "包装袋"时，物料名称转换为"包装袋"
		//物料名称清洗规则17：当（“公司”==="北新嘉宝莉")&&(物料名称 contains "阀口袋"||物料名称.contains("腻子粉袋")||物料名称 contains "阀口纸袋"||物料名称.equals("纸袋")||物料名称.equals("编织袋"))时，物料名称转换为"包装袋"
		//物料名称清洗规则18：当（“公司”==="龙牌")&&(物料编码.contains("1023411"))时，物料名称转换为"包装桶"
		//物料名称清洗规则19：当（“公司”==="北新防水")&&物料名称 contains "桶"&&物料单位 contains "个"时，物料名称转换为"包装桶"
		//物料名称清洗规则20：当（“公司”==="北新嘉宝莉")&&物料名称 contains "盖"&&物料单价<5时，物料名称转换为"桶盖"
		//物料名称清洗规则21：当（“公司”==="北新嘉宝莉")&&物料名称 contains "桶身"时，物料名称转换为"包装桶"
		//物料名称清洗规则22：当（“公司”==="北新嘉宝莉")&&物料名称 contains "桶"&&物料单位 contains "个"时，物料名称转换为"包装桶"
		//物料名称清洗规则23：当（“公司”==="北新嘉宝莉")&&(物料名称 contains "罐"&&物料名称 not contains "箱"&&物料分类 contains "包装物"&&物料单位.equals("个"))时，物料名称转换为"包装桶"
		// 不符合以上任何规则时保留原物料名称

		String newWlmc = "";
		if (("龙牌".equals(bkgs) || "梦牌".equals(bkgs) || "泰山石膏".equals(bkgs)) && wlmc.contains("脱硫石膏")) {
			newWlmc = "脱硫石膏";
		} else if ("泰山石膏".equals(bkgs) && wlmc.contains("镀锌带钢")) {
			newWlmc = "镀锌带钢";
		} else if (("龙牌".equals(bkgs) || "梦牌".equals(bkgs)) && (wlmc.equals("轻钢镀锌带钢") || wlmc.equals("镀锌带钢"))) {
			newWlmc = "镀锌带钢";
		} else if (("龙牌".equals(bkgs) || "梦牌".equals(bkgs)) && (wlmc.contains("煤炭") || wlmc.contains("煤炭") || wlmc.contains("煤炭"))) {
			newWlmc = "煤炭";
		} else if ("泰山石膏".equals(bkgs) && (wlmc.contains("原煤") || wlmc.contains("水洗精煤") || wlmc.contains("褐煤"))) {
			newWlmc = "煤炭";
		} else if (("龙牌".equals(bkgs) || "泰山石膏".equals(bkgs)) && wlmc.contains("护面纸")) {
			newWlmc = "护面纸";
		} else if ("北新嘉宝莉".equals(bkgs) && wlbm.startsWith("11M")) {
			newWlmc = "乳液";
		} else if ("北新防水".equals(bkgs) && wlbm.startsWith("5070201")) {
			newWlmc = "乳液";
		} else if ("北新涂料".equals(bkgs) && wlbm.contains("10114137")) {
			newWlmc = "乳液";
		} else if (("北新防水".equals(bkgs) || "北新涂料".equals(bkgs) || "北新嘉宝莉".equals(bkgs)) && wlmc.contains("钛白粉")) {
			newWlmc = "钛白粉";
		} else if (("北新防水".equals(bkgs) || "北新涂料".equals(bkgs) || "北新嘉宝莉".equals(bkgs)) && wlmc.contains("重钙")) {
			newWlmc = "重钙";
		} else if ("龙牌".equals(bkgs)
				&& (wlmc.equals("编织袋") || wlmc.equals("阀口袋") || wlmc.equals("两纸一膜") || wlmc.contains("三纸一膜") || wlmc.contains("包装袋") || wlmc.contains("包装"))) {
			newWlmc = "包装袋";
		} else if ("泰山石膏".equals(bkgs) && (wlmc.contains("编织袋") || wlmc.contains("纸袋") )) {
			newWlmc = "包装袋";
		} else if ("梦牌".equals(bkgs)  && wlmc.contains("包装袋")) {
			newWlmc = "包装袋";
		} else if ("北新防水".equals(bkgs) && (wlmc.contains("包装袋") ||wlmc.contains("阀口袋")||wlmc.contains("口袋") )) {
			newWlmc = "包装袋";
		} else if ("北新涂料".equals(bkgs) && wlmc.contains("包装袋")) {
			newWlmc = "包装袋";
		} else if ("北新嘉宝莉".equals(bkgs) && (wlmc.contains("阀口袋")||wlmc.contains("腻子粉袋")||wlmc.contains("阀口纸袋")||wlmc.equals("纸袋")||wlmc.equals("编织袋") )) {
			newWlmc = "包装袋";
		} else if ("龙牌".equals(bkgs) && wlbm.contains("1023411")) {
			newWlmc = "包装桶";
		} else if ("北新防水".equals(bkgs) && wlmc.contains("桶")&&jldw.contains("个") ) {
			newWlmc = "包装桶";
		} else if ("北新嘉宝莉".equals(bkgs) && wlmc.contains("盖") && djhyf<5.0) {
			newWlmc = "桶盖";
		}else if ("北新嘉宝莉".equals(bkgs) && wlmc.contains("桶身")) {
			newWlmc = "包装桶";
		}else if ("北新嘉宝莉".equals(bkgs) && wlmc.contains("桶")&&jldw.contains("个") ) {
			newWlmc = "包装桶";
		}else if ("北新嘉宝莉".equals(bkgs) && wlmc.contains("罐")&&!wlmc.contains("箱")&&wlfl.contains("包装物")&&jldw.equals("个") ) {
			newWlmc = "包装桶";
		}else {
			// No branch matched, so the input name is returned unchanged.
			newWlmc = wlmc;
		}
		return newWlmc;
	}

}

package com.jalmevik.user.apps.donenow_ctt;

/**
 * DoNow的常量
 */
public class cttConstant {

	// 合同的合通类型1199:服务合同
	public static final String CONTRACT_TYPE_SERVICE = "1199";
	// 合同的合通类型1200:时间材料合同
	public static final String CONTRACT_TYPE_TIME_MATERIALS = "1200";
	// 合同的合通类型1201:固定价格合同
	public static final String CONTRACT_TYPE_FIXED_PRICE = "1201";
	// 合同的合通类型1202:分钟包合同（按时预收费合同）
	public static final String CONTRACT_TYPE_BLOCK_HOURS = "1202";
	// 合同的合通类型1203:贴片合同（按时累后费合同）
	public static final String CONTRACT_TYPE_RETAINER = "1203";
	// 合同的合通类型1204:按票合同
	public static final String CONTRACT_TYPE_PER_TICKET = "1204";

	// 合同的结算期间）PERIOD_TYPE，一次性609
	public static final String PERIOD_TYPE_ONE_TIME = "609";
	// 合同的结算期间）PERIOD_TYPE，一月610
	public static final String PERIOD_TYPE_MONTH = "610";
	// 合同的结算期间）PERIOD_TYPE，一季度611
	public static final String PERIOD_TYPE_QUARTER = "611";
	// 合同的结算期间）PERIOD_TYPE，半年612
	public static final String PERIOD_TYPE_HALFYEAR = "612";
	// 合同的结算期间）PERIOD_TYPE，一年613
	public static final String PERIOD_TYPE_YEAR = "613";

	// 合同服务的安装状态4460-未安装
	public static final String CONTRACT_SERVICE_STATUS_NO_INSTALL = "4460";
	// 合同服务的安装状态4461-待安装
	public static final String CONTRACT_SERVICE_STATUS_WAIT_INSTALL = "4461";
	// 合同服务的安装状态4462-已安装
	public static final String CONTRACT_SERVICE_STATUS_INSTALLED = "4462";
	// 合同服务的安装状态4463-已审批
	public static final String CONTRACT_SERVICE_STATUS_APPROVED = "4463";
	// 合同服务的安装状态4464-待采购
	public static final String CONTRACT_SERVICE_STATUS_WAIT_PURCHASE = "4464";
	// 合同服务的安装状态4465-采购中
	public static final String CONTRACT_SERVICE_STATUS_PURCHASING = "4465";
	// 合同服务的安装状态4466-审批遭拒绝
	public static final String CONTRACT_SERVICE_STATUS_APPROVE_REJECT = "4466";

	// 合同审批：84-费用审核
	public static final int APPROVE_CHARGES = 84;
	// 合同审批：85-里程碑审核
	public static final int APPROVE_MILESTONES = 85;
	// 合同审批：86-经常性服务审核
	public static final int APPROVE_SUBSCRIPTIONS = 86;
	// 合同审批：87-定期服务审核
	public static final int APPROVE_RECURRING_SERVICES = 87;

	/**
	 * 账号扣除类型
	 */

	// 账号扣除类型1318-人工
	public static final int ACCOUNT_DEDUCTION_TYPE_LABOUR = 1318;
	// 账号扣除类型1319-人工-调整
	public static final int ACCOUNT_DEDUCTION_TYPE_LABOUR_AJUST = 1319;
	// 账号扣除类型1320-预结算费用自结算
	public static final int ACCOUNT_DEDUCTION_TYPE_PREPAID_TIME_SELF_BILLING = 1320;
	// 账号扣除类型1321-费用
	public static final int ACCOUNT_DEDUCTION_TYPE_CHARGE = 1321;
	// 账号扣除类型1322-费用报销
	public static final int ACCOUNT_DEDUCTION_TYPE_EXPENSES = 1322;
	// 账号扣除类型1323-里程碑
	public static final int ACCOUNT_DEDUCTION_TYPE_MILESTONES = 1323;
	// 账号扣除类型1324-经常性服务
	public static final int ACCOUNT_DEDUCTION_TYPE_SUBSCRIPTIONS = 1324;
	// 账号扣除类型1325-合同服务
	public static final int ACCOUNT_DEDUCTION_TYPE_SERVICE = 1325;
	// 账号扣除类型1326-合同服务-调整
	public static final int ACCOUNT_DEDUCTION_TYPE_SERVICE_AJUST = 1326;
	// 账号扣除类型1327-合同初始服务
	public static final int ACCOUNT_DEDUCTION_TYPE_INITIAL_COST = 1327;
	// 账号扣除类型1328-佣金
	public static final int ACCOUNT_DEDUCTION_TYPE_COMMISSION = 1328;
	
	//佣金扣除规则
	//月份动态数据ID
	public static final String COMMISSION_RULE_MONTH="4609";
	//一次性动态数据ID
	public static final String COMMISSION_RULE_ONE_TIME="4610";
	//年动态数据ID
	public static final String COMMISSION_RULE_YEAR="4611";
	//季动态数据ID
	public static final String COMMISSION_RULE_QUARTER="4612";

}

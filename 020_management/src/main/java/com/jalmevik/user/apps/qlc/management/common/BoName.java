package com.jalmevik.user.apps.qlc.management.common;

/**
 * Table names of the platform's business objects, passed to the BO API and SQL; each value equals
 * its constant name, so renaming a constant without its value keeps the same table.
 */
public interface BoName {
	/**
	 * 机构变更BO
	 */
	String BO_QLC_CS_JGBSSCYS="BO_QLC_CS_JGBSSCYS";
	/**
	 * 机构变更 BO 子表 账户信息
	 */
	String BO_QLC_JGBSBCYS_ZHXX="BO_QLC_JGBSBCYS_ZHXX";
	/**
	 * 机构变更 BO 子表 交易对手信息
	 */
	String BO_QLC_JGBSBCYS_JYDSXX="BO_QLC_JGBSBCYS_JYDSXX";
	/**
	 * 机构变更 BO 子表 担保合同信息
	 */
	String BO_QLC_JGBSBCYS_DBHHXX="BO_QLC_JGBSBCYS_DBHHXX";
	/**
	 * 机构变更 BO 子表 担保人信息
	 */
	String BO_QLC_JGBSBCYS_DBRXX="BO_QLC_JGBSBCYS_DBRXX";
	/**
	 * 机构变更 BO 子表 抵质押物信息
	 */
	String BO_QLC_JGBSBCYS_DZYWXX="BO_QLC_JGBSBCYS_DZYWXX";
	/**
	 * 机构变更 BO 子表 其他投资资产明细信息
	 */
	String BO_QLC_JGBSBCYS_QYDKMX="BO_QLC_JGBSBCYS_QYDKMX";
	/**
	 * 机构变更 BO 子表 交易对手池化户
	 */
	String BO_QLC_JGBSBCYS_JYDSTXHY="BO_QLC_JGBSBCYS_JYDSTXHY";
	/**
	 * 机构变更 BO 子表 其他固定收益明细信息
	 */
	String BO_QLC_JGBSBCYS_QTGQMXXX="BO_QLC_JGBSBCYS_QTGQMXXX";
	/**
	 * 机构变更 BO 子表 其他负债
	 */
	String BO_QLC_JGBSBCYS_QTZQMXXX="BO_QLC_JGBSBCYS_QTZQMXXX";
	/**
	 * 机构变更 BO 子表 资产所有权信息
	 */
	String BO_QLC_JGBSBCYS_ZCSYQXMXXX="BO_QLC_JGBSBCYS_ZCSYQXMXXX";
	/**
	 * 底层资产BO
	 */
	String BO_QLC_DCZCXX="BO_QLC_DCZCXX";

	/**
	 * 渠道管理-机构变更BO
	 */
	String BO_QLC_MD_JGBSBCYS="BO_QLC_MD_JGBSBCYS";
	/**
	 * 系统及项目明细表
	 */
	String BO_TRU_XTXM_MD_XTXMXXB="BO_TRU_XTXM_MD_XTXMXXB";
	/**
	 * 交易对手池化户BO
	 */
	String BO_TRU_MD_JYDSTXHY="BO_TRU_MD_JYDSTXHY";
	/**
	 * 渠道管理-机构变更-交易对手池化户信息 
	 */
	String BO_QLC_MD_JGBSBCYS_JYDSTXHY="BO_QLC_MD_JGBSBCYS_JYDSTXHY";
	/**
	 * 渠道管理-机构变更-资产所有权信息明细
	 */
	String BO_QLC_MD_JGBSBCYS_ZCSYQXMXXX="BO_QLC_MD_JGBSBCYS_ZCSYQXMXXX";
	/**
	 * 资产所有权按份额明细表
	 */
	String BO_TRU_MD_ZCSYQMX="BO_TRU_MD_ZCSYQMX";
	/**
	 * 渠道管理-机构变更-企业贷款明细、上方公募基金/证券基金
	 */
	String BO_QLC_MD_JGBSBCYS_QYDKMX="BO_QLC_MD_JGBSBCYS_QYDKMX";
	/**
	 * 企业贷款明细-按收益权明细上方
	 */
	String BO_TRU_MD_QYDKMX="BO_TRU_MD_QYDKMX";
	/**
	 * 成品基本信息BO
	 */
	String BO_QLC_CSDJYS_CPJBXX="BO_QLC_CSDJYS_CPJBXX";
	/**
	 * 个人信息BO
	 */
	String BO_PUB_MD_KHXX="BO_PUB_MD_KHXX";
	/**
	 * 渠道管理-月度简要管理BO
	 */
	String BO_QLC_MD_YDJYS_CPJBXX="BO_QLC_MD_YDJYS_CPJBXX";
	/**
	 * 渠道管理-月度简要推荐信息BO
	 */
	String BO_QLC_MD_YDJYS_YDTJXX="BO_QLC_MD_YDJYS_YDTJXX";
	/**
	 * 机构变更BO(新发中)
	 */
	String BO_QLC_JGBSBCYS="BO_QLC_JGBSBCYS";
	/**
	 * 系统服务信息BO
	 */
	String BO_QLC_CSDJYS_XTFYXX="BO_QLC_CSDJYS_XTFYXX";
	/**
	 * 应划转账户
	 */
	String BO_TRU_ACT_MD_YHZHXXB="BO_TRU_ACT_MD_YHZHXXB";
	/**
	 * 资金账户（结算户）
	 */
	String BO_TRU_ACT_MD_ZJZHXXB="BO_TRU_ACT_MD_ZJZHXXB";
	/**
	 * AWS-纯线上-成品基本信息BO
	 */
	String  BO_QLC_JG_CSDJYS_CPJBXX="BO_QLC_JG_CSDJYS_CPJBXX";
	/**
	 * 资管_预登记要素_产品基本信息
	 */
	String  BO_QLC_YDJYS_CPJBXX="BO_QLC_YDJYS_CPJBXX";
	/**
	 * 资管_预登记要素_访谈卡账户基本信息
	 */
	String  BO_QLC_YDJYS_FXKZXX="BO_QLC_YDJYS_FXKZXX";
	/**
	 * 成品基本信息BO【渠道管理】
	 */
	String  BO_QLC_MD_CSDJYS_CPJBXX="BO_QLC_MD_CSDJYS_CPJBXX";
	/**
	 * 资管成立登记要素_成品收益权信息
	 */
	String  BO_QLC_CSDJYS_CSSYQXX="BO_QLC_CSDJYS_CSSYQXX";
	/**
	 * 成立登记要素-成品委托人基础信息
	 */
	String  BO_QLC_CSDJYS_CSWTRJCCXX="BO_QLC_CSDJYS_CSWTRJCCXX";
	/**
	 * 资管成立登记要素_关联主体信息
	 */
	String  BO_QLC_CSDJYS_GTSTRXX="BO_QLC_CSDJYS_GTSTRXX";
	/**
	 * 资管预登记要素_交易对手信息BO
	 */
	String  BO_XTYW_MD_JYDSXX="BO_XTYW_MD_JYDSXX";
	/**
	 * 担保合同信息BO
	 */
	String  BO_TRU_MD_DBHTXXB="BO_TRU_MD_DBHTXXB";
	/**
	 * 资管预登记要素_担保人信息BO
	 */
	String BO_XTYW_MD_XTDBRXXB="BO_XTYW_MD_XTDBRXXB";
	/**
	 * 抵质押物信息BO
	 */
	String  BO_TRU_MD_DZYWXXB="BO_TRU_MD_DZYWXXB";
	/**
	 * 互联网贷款BO
	 */
	String BO_QLC_CSDJYS_HLWDKXX="BO_QLC_CSDJYS_HLWDKXX";
	/**
	 * 渠道管理-互联网贷款信息BO
	 */
	String BO_QLC_MD_CSDJYS_HLWDKXX="BO_QLC_MD_CSDJYS_HLWDKXX";
}

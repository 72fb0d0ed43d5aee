/*
 * Collects the string names that the app's other code uses for form tables (the BO_ constants),
 * platform objects (the obj_ constants) and status codes. Each table and object constant holds its
 * own field name as its value, while each STATUS_ constant holds just the digits after its prefix,
 * as a String.
 */
package com.jalmevik.user.apps.donenow_ivt.constant;

public class IVTConstant
{
	//备货服务
	public static String BO_EU_DNIVT_SERVICE="BO_EU_DNIVT_SERVICE";
	
	//备货产品
	public static String BO_EU_DNIVT_PRODUCT="BO_EU_DNIVT_PRODUCT";
	
	//入库单(入库记录)
	public static String BO_EU_DNIVT_WAREHOUSE_PRODUCT="BO_EU_DNIVT_WAREHOUSE_PRODUCT";
	
	//调货
	public static String BO_EU_DNIVT_TRANSFER="BO_EU_DNIVT_TRANSFER";
		
	//合同产品 入库记录用的
	public static String BO_EU_DNCTT_CONTRACT_COST="BO_EU_DNCTT_CONTRACT_COST";

	//备货件描述
	public static String BO_EU_DNIVT_ORDER="BO_EU_DNIVT_ORDER";
	
	//备货件描述产品
	public static String BO_EU_DNIVT_ORDER_PRODUCT="BO_EU_DNIVT_ORDER_PRODUCT";
	
	//收货通知单-主单
	public static String BO_EU_DNIVT_RECEIVE_MAIN="BO_EU_DNIVT_RECEIVE_MAIN";
	
	//收货通知单-分单
	public static String BO_EU_DNIVT_RECEIVE_SUB="BO_EU_DNIVT_RECEIVE_SUB";
	
	//收货通知单和预备货
	public static String BO_EU_DNIVT_RECEIVE="BO_EU_DNIVT_RECEIVE";
	
	//合同产品领用记录
	public static String BO_EU_DNCTT_CONTRACT_COST_PRODUCT="BO_EU_DNCTT_CONTRACT_COST_PRODUCT";
	
	// 备货服务备货申请
	public static String obj_791ae138caae4644b22cdf95dad67a0a = "obj_791ae138caae4644b22cdf95dad67a0a";

	// 领用申请
	public static String obj_e15a8fedeaeb43dc85aa258a7e1cffcf = "obj_e15a8fedeaeb43dc85aa258a7e1cffcf";

	// 调货申请
	public static String obj_4d2ff59f7e0d424190ebffcc13db2de2 = "obj_4d2ff59f7e0d424190ebffcc13db2de2";
	
	// 收货通知单
	public static String obj_3121af9039dc454aa776f9bdadf6b239 = "obj_3121af9039dc454aa776f9bdadf6b239";
	
	// 非合同备货
	public static String obj_60c43c56593d42108be36f3aa8d3f8a2 = "obj_60c43c56593d42108be36f3aa8d3f8a2";
	
	// 操作通知单
	public static String obj_41f06b1e807647db8a69dd10d4be5764 = "obj_41f06b1e807647db8a69dd10d4be5764";
	
	// 备货服务移库申请
	public static String obj_6bc913271069455abbd516c556b26d31 = "obj_6bc913271069455abbd516c556b26d31";
	
	// 备货服务退货管理表
	public static String obj_795cb3601f3a4b919b5896cf5b076a3a = "obj_795cb3601f3a4b919b5896cf5b076a3a";
	
	//产品批次表(物品表里面的批次,带客户代码)
	public static String BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT="BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT";
	
	//状态值
	public static String STATUS_2148="2148";
	
	/**
	 * A numeric code stored as text, like STATUS_2148; compare it to field values with equals,
	 * since == on Strings checks identity.
	 */
	public static String STATUS_2149="2149";
	
	public static String STATUS_2150="2150";
	
	/**
	 * STATUS_1235 through STATUS_1237 follow the same pattern in a second run after the 2148 to
	 * 2150 block.
	 */
	public static String STATUS_1235="1235";
	
	public static String STATUS_1236="1236";
	
	public static String STATUS_1237="1237";

}

/*
 * Fills a process instance's regulatory-reporting registration form with project data the first
 * time the form is loaded, and then marks the form so that later loads skip the copy. execute
 * reads the form row bound to the instance and picks one source row: the supplementary reporting
 * elements if they exist, otherwise the project basic information. It copies the source's
 * non-empty fields through setBoValue and saves the form. It then copies the asset-income and loan
 * detail rows, fills the responsible person and product type from the project or its parent
 * project, and seeds counterparty and account rows. Only when the form lives in the default table
 * BO_QLC_CS_JGBSSCYS does it also reset the trust fee rows, write the product-level record and run
 * the EAST5 copy. The EAST5 copy upserts counterparty and guarantee-contract rows and attaches
 * guarantor and collateral rows to the contracts. The SFSCJZ flag, set after the first copy, is
 * the shared state that stops later loads.
 */
package com.jalmevik.user.apps.qlc.management.event.csdj;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * 初始监管登记表单加载前数据带入 QlcCsjgbsFormLoadBefore3
 * */
public class QlcCsjgbsFormLoadBefore3 extends ExecuteListener {

	@Override
	public String getDescription() {
		return "全流程-初始监管登记，信托经理登记节点表单加载前数据带入";
	}

	@Override
	public String getProvider() {
		return "Evvalio";
	}

	@Override
	public String getVersion() {
		return "1.0";
	}

	/**
	 * Every early return before SFSCJZ is set leaves the form untouched with the flag still "0",
	 * so the copy is tried again on the next load.
	 */
	@Override
	public void execute(ProcessExecutionContext pec) throws Exception {
		// This user ID becomes the creator of every row this listener creates.
		String uid = pec.getUserContext().getUID();
		String bindId = pec.getProcessInstance().getId();
		// Only an empty-string BOTABLE variable selects the default table; any other value is
		// turned into the table name through String.valueOf.
		String tableName = String.valueOf(!"".equals(pec.getVariable("BOTABLE"))?pec.getVariable("BOTABLE"):"BO_QLC_CS_JGBSSCYS");
		System.out.println("查询表名为："+tableName);
		//查询表单数据
		BO formBo = SDK.getBOAPI().query(tableName).bindId(bindId).detail();
		// With no form row bound to this instance there is nothing to fill.
		if(formBo == null)
			return ;
		System.out.println("主表数据不为空，数据："+formBo);
		String xmbh = formBo.getString("XMBH");
		System.out.println("首次加载，查找适配数据源");
		// XMBH keys every later source query, so without it no source row can be found.
		if(UtilString.isEmpty(xmbh)){
			return ;
		}
		String sfscjz = formBo.getString("SFSCJZ");
		// SFSCJZ must be exactly "0". It is set to 1 further down, so any later load of the same
		// instance stops here, and a null or other value also skips the load.
		if(!"0".equals(sfscjz)){
			return ;
		}
		BO linSBo = SDK.getBOAPI().query("BO_QLC_MD_JGBSBCYS").addQuery("XMBH = ", xmbh).detail();//监管报送补充要素
		System.out.println("linSBo:" + linSBo);
		BO xmxxMd = SDK.getBOAPI().query("BO_TRU_XTXM_MD_XTXMXXB").addQuery("XMBH = ", xmbh).detail();//项目基本信息
		System.out.println("xmxxMd" + xmxxMd);
		// If a supplementary row exists for the project, it supplies every form field below even
		// when xmxxMd also exists. xmxxMd alone is used only when there is no supplementary row,
		// yet it is still passed separately to the counterparty, product-record and EAST5 steps.
		BO mainBo = linSBo != null ? linSBo:xmxxMd;
		if(mainBo == null)
			return ;
		// Each setBoValue call below copies only non-empty source values, so a form field that
		// already has a value keeps it when the source field is blank.
		System.out.println("主表同步数据为："+mainBo);
		//信托登记产品编码
		this.setBoValue(formBo, "XTDJCPBM", mainBo.getString("XTDJCPBM"));
		//业务类型
		this.setBoValue(formBo, "XT3FLXMLX", mainBo.getString("XT3FLXMLX"));
		//当前项目编号
		this.setBoValue(formBo, "XMBH", mainBo.getString("XMBH"));
		//实际管理责任人
		this.setBoValue(formBo, "SJGLZR", mainBo.getString("SJGLZR"));
		//项目预估规模最大值
		this.setBoValue(formBo, "XMYJGMMAX", mainBo.getString("XMYJGMMAX"));
		//客户收益率-最大值
		this.setBoValue(formBo, "KHSYLMAX", mainBo.getString("KHSYLMAX"));
		//融资方
		this.setBoValue(formBo, "RZF", mainBo.getString("RZF"));
		//功能分类
		this.setBoValue(formBo, "GNFL", mainBo.getString("GNFL"));
		//特殊业务类别 
		this.setBoValue(formBo, "TSYWLB", mainBo.getString("TSYWLB"));
		//项目风险大类（名称）
		this.setBoValue(formBo, "XMFXDAMC", mainBo.getString("XMFXDAMC"));
		//融资方id
		this.setBoValue(formBo, "RZFID", mainBo.getString("RZFID"));
		this.setBoValue(formBo, "FJFXDAMC", mainBo.getString("FJFXDAMC"));
		//资源/保证金提供人
		this.setBoValue(formBo, "ZYBZR", mainBo.getString("ZYBZR"));
		//产品类型
		this.setBoValue(formBo, "CPLX", mainBo.getString("CPLX"));
		//风险描述
		this.setBoValue(formBo, "FXMS", mainBo.getString("FXMS"));
		//是否在履行信息披露相关职责
		this.setBoValue(formBo, "SFZLXXXCY", mainBo.getString("SFZLXXXCY"));
		//履行信息披露相关职责（名称）
		this.setBoValue(formBo, "ZLXXXCY", mainBo.getString("ZLXXXCY"));
		this.setBoValue(formBo, "XMMC", mainBo.getString("XMMC"));
	    this.setBoValue(formBo, "XMID", mainBo.getString("XMID"));
	    
		this.setBoValue(formBo, "XMYJGMMAX", mainBo.getString("XMYJGMMAX"));
		
		//赋值主表单
		formBo.set("SFSCJZ", 1);
		// 表单数据更新赋值。如果非源表则不做异步赋值
		if (!"BO_QLC_CS_JGBSSCYS".equals(tableName)) {
			// When the form is stored in a table other than the default, the changed BO is also
			// handed to the engine as the $BODATA parameter before it is saved.
			pec.setParameter("$BODATA", formBo);
		}
		// This first save stores the copied fields together with SFSCJZ = 1 before any detail rows
		// are created.
		SDK.getBOAPI().update(tableName, formBo);
		System.out.println("主表数据同步完成");

		//资产收益权明细信息数据同步
		BOQueryAPI zcBoQueryAPI = SDK.getBOAPI().query("BO_QLC_MD_JGBSBCYS_ZCSYQXMXXX").addQuery("XMBH = ", xmbh);
		// The supplementary detail table is used when it has rows for XMBH; otherwise the query
		// switches to the project detail table. list() runs again in the check below, so the copy
		// happens only when the chosen query returns rows.
		zcBoQueryAPI = isNotEmptyList(zcBoQueryAPI.list()) ? zcBoQueryAPI
				: SDK.getBOAPI().query("BO_TRU_MD_ZCSYQMX").addQuery("XMBH = ", xmbh);
		if (isNotEmptyList(zcBoQueryAPI.list())) {
			System.out.println("监管报送补充要素-资产收益权明细信息数据同步"+zcBoQueryAPI.list());
			// copyTo with bindId writes the matched rows into the instance's detail table; if
			// neither source has rows, nothing is copied.
			zcBoQueryAPI.copyTo("BO_QLC_JGBSBCYS_ZCSYQXMXXX", bindId).exec();
		}
		//贷款明细信息数据同步 "BO_QLC_MD_JGBSBCYS_QYDKMX"
		BOQueryAPI qyBoQueryAPI = SDK.getBOAPI().query("BO_QLC_MD_JGBSBCYS_QYDKMX").addQuery("XMBH = ", xmbh);
		// Same fallback as for the asset-income rows: supplementary loan details first, project
		// loan details otherwise.
		qyBoQueryAPI = isNotEmptyList(qyBoQueryAPI.list()) ? qyBoQueryAPI
				: SDK.getBOAPI().query("BO_TRU_MD_QYDKMX").addQuery("XMBH = ", xmbh);
		if (isNotEmptyList(qyBoQueryAPI.list())) {
			System.out.println("监管报送补充要素-贷款明细信息表数据同步"+qyBoQueryAPI.list());
			qyBoQueryAPI.copyTo("BO_QLC_JGBSBCYS_QYDKMX", bindId).exec();
		}
		
		// xxcjLoadData changes formBo only in memory, so the second $BODATA hand-off and update
		// below are what store its SJGLZR and CPLX values.
		this.xxcjLoadData(formBo);
		
		if (!"BO_QLC_CS_JGBSSCYS".equals(tableName)) {
			pec.setParameter("$BODATA", formBo);
		}
		SDK.getBOAPI().update(tableName, formBo);
		
		// Uses xmxxMd even when mainBo came from the supplementary row. It runs before
		// LoadEast5Data, whose counterparty upsert reads the instance rows afterwards and so also
		// sees the rows seeded here.
		this.jydsZbcl(xmxxMd,bindId,uid);
		
		//银行账户
		this.loadZhxx(bindId, xmbh, uid);
		// The three steps below run only for the default table; for any other table the listener
		// ends after the account rows.
		if("BO_QLC_CS_JGBSSCYS".equals(tableName)){
			System.out.println("执行加载加载信托费用信息");
			this.loadXtfy(bindId, uid);
		}
		if("BO_QLC_CS_JGBSSCYS".equals(tableName)){
			// For the default table $BODATA was not set above, so after this call it holds the
			// product-level record rather than the form.
			LoadXxcjData(bindId,xmxxMd,pec);	// 信息采集-信托登记产品层表单数据同步
		}
		if("BO_QLC_CS_JGBSSCYS".equals(tableName)){
			// LoadEast5Data saves formBo to BO_QLC_CS_JGBSSCYS, which on this path is the same
			// table as tableName.
			LoadEast5Data(bindId,xmxxMd,formBo,mainBo,uid);		// EAST5表单
		}
	}

	/**
	 * 信息采集-信托登记产品层表单数据同步
	 */
	private void LoadXxcjData(String bindId,BO xmxxMd,ProcessExecutionContext pec) {
		System.out.println("信息采集-EAST5数据同步");
		System.out.println("xmxxMd" + xmxxMd);
		// Every value on the product record comes from the project basic information row, so
		// without it nothing is written.
		if(xmxxMd == null)
			return ;
		BO bo = SDK.getBOAPI().query("BO_QLC_CSDJYS_CPJBXX").bindId(bindId).detail();
		if(bo == null){
			// If no product record exists for this instance, a new BO is created under this
			// process instance when it is saved.
			bo = new BO();
		}
		// Fields written here with a ternary prefer the first column and fall back to a second
		// column of the project row when the first is empty. If both are empty, setBoValue leaves
		// the product record's field as it was.
		this.setBoValue(bo, "SFSJXT", xmxxMd.getString("SFSJXT"));
		this.setBoValue(bo, "FXZRCS", xmxxMd.getString("FXZRCS"));
		//是否TOT集合资金信托
		this.setBoValue(bo, "SFTOT", xmxxMd.getString("SFTOT"));
		// Example: with STZZ empty and STZE set, STZZ on the product record receives STZE's value.
		this.setBoValue(bo, "STZZ", UtilString.isNotEmpty(xmxxMd.getString("STZZ")) ? xmxxMd.getString("STZZ"):xmxxMd.getString("STZE"));
		this.setBoValue(bo, "XTSYFS", UtilString.isNotEmpty(xmxxMd.getString("XTSYFS")) ? xmxxMd.getString("XTSYFS") : xmxxMd.getString("SYFS"));
		//资金来源
		this.setBoValue(bo, "ZJLY", UtilString.isNotEmpty(xmxxMd.getString("ZJLY")) ? xmxxMd.getString("ZJLY") : xmxxMd.getString("CCLY"));
		//项目研判模式
		String xmyzms = UtilString.isNotEmpty(xmxxMd.getString("XMYZMS")) ? xmxxMd.getString("XMYZMS") : xmxxMd.getString("YXFS");
		//源值到目标编码的映射
		Map<String,String> yxfsMap = new HashMap<>();
        // The project value is translated before storing, for example "1" stores "0", "3" stores
        // "1" and "4" stores "3". Any value other than these four keys maps to null, so setBoValue
        // skips the field.
        yxfsMap.put("1", "0");
        yxfsMap.put("2", "2");
        yxfsMap.put("3", "1");
        yxfsMap.put("4", "3");
		this.setBoValue(bo, "XMYZMS", yxfsMap.get(xmyzms));
		this.setBoValue(bo, "SFXTSYZR", UtilString.isNotEmpty(xmxxMd.getString("SFXTSYZR")) ? xmxxMd.getString("SFXTSYZR") : xmxxMd.getString("SFXTSYQZR"));
		this.setBoValue(bo, "YDYXLHSYBL", UtilString.isNotEmpty(xmxxMd.getString("YDYXLHSYBL")) ? xmxxMd.getString("YDYXLHSYBL") : xmxxMd.getString("SYQBL"));
		//是否启用末级付款
		this.setBoValue(bo, "SFFQMJFK", UtilString.isNotEmpty(xmxxMd.getString("SFFQMJFK")) ? xmxxMd.getString("SFFQMJFK") : xmxxMd.getString("ZCGLXTSFFQMJFK"));
		//信托业务分类
		this.setBoValue(bo, "XTYWFL", xmxxMd.getString("EAST5_XTYWFL"));
		// These classification fields are copied directly, with no fallback column.
		this.setBoValue(bo, "ZCGLXTFL", xmxxMd.getString("ZCGLXTFL"));
		this.setBoValue(bo, "ZCFWXTFL1", xmxxMd.getString("ZCFWXTFL1"));
		this.setBoValue(bo, "ZCFWXTFL2", xmxxMd.getString("ZCFWXTFL2"));
		this.setBoValue(bo, "GYCSXTFL", xmxxMd.getString("GYCSXTFL"));
		this.setBoValue(bo, "SFZMZBMBA", UtilString.isNotEmpty(xmxxMd.getString("SFZMZBMBA")) ? xmxxMd.getString("SFZMZBMBA") : xmxxMd.getString("SFZMZBMFL"));
		this.setBoValue(bo, "DZGYY", xmxxMd.getString("DZGYY"));
		this.setBoValue(bo, "ZGJH", xmxxMd.getString("ZGJH"));
		this.setBoValue(bo, "JHWCZGSJ", xmxxMd.getString("JHWCZGSJ"));
		//是否互联网贷款
		this.setBoValue(bo, "SFHLWDK", xmxxMd.getString("SFHLWDK"));
		this.setBoValue(bo, "YWMS", UtilString.isNotEmpty(xmxxMd.getString("YWMS")) ? xmxxMd.getString("YWMS") : xmxxMd.getString("HLWDKYWMS"));
		this.setBoValue(bo, "SFZQTZLXT", xmxxMd.getString("SFZQTZLXT"));
		this.setBoValue(bo, "SFSTJWLCXTQDII", xmxxMd.getString("SFSTJWLCXTQDII"));
		this.setBoValue(bo, "SFLSXT", xmxxMd.getString("SFLSXT"));
		// LSXTYWMS uses the same fallback, to LSJR, before being translated through lsMap.
		String lsxtywms =  UtilString.isNotEmpty(xmxxMd.getString("LSXTYWMS")) ? xmxxMd.getString("LSXTYWMS") : xmxxMd.getString("LSJR");
		//源值到目标编码的映射
        Map<String,String> lsMap = new HashMap<>();
        // Keys "2" to "10" are mapped. "7" and "8" keep their values and "9" becomes "5", while a
        // value such as "1" or "11" maps to null and the field is not set.
        lsMap.put("2","0");
        lsMap.put("3", "1");
        lsMap.put("4", "2");
        lsMap.put("5", "3");
        lsMap.put("6", "4");
        lsMap.put("7", "7");
        lsMap.put("8", "8");
        lsMap.put("9", "5");
        lsMap.put("10", "6");
		this.setBoValue(bo, "LSXTYWMS", lsMap.get(lsxtywms));
		this.setBoValue(bo, "SFZCQZSSPVJGXDZCCXT", UtilString.isNotEmpty(xmxxMd.getString("SFZCQZSSPVJGXDZCCXT")) ? xmxxMd.getString("SFZCQZSSPVJGXDZCCXT") : xmxxMd.getString("SFZCZQSSPVJGXDZCCXT"));
		this.setBoValue(bo, "SFZSCQXT", xmxxMd.getString("SFZSCQXT"));
		//产品成立日期
		this.setBoValue(bo, "CPCLRQ", xmxxMd.getString("CPCLRQ"));
		//预计到期日期
		this.setBoValue(bo, "YJDQRQ", xmxxMd.getString("YJDQRQ"));
		//信托登记产品编码
		this.setBoValue(bo, "XTDJCPBM", xmxxMd.getString("XTDJCPBM"));
		//合作机构名称
		this.setBoValue(bo, "HZJGMC", xmxxMd.getString("HZJGMC"));
		this.setBoValue(bo, "HLWDKHZFS", xmxxMd.getString("HLWDKHZFS"));
		this.setBoValue(bo, "SFNRMDZGL", xmxxMd.getString("SFNRMDZGL"));
		//合作机构证件号码
		this.setBoValue(bo, "HZJGZJHM", xmxxMd.getString("HZJGZJHM"));
		this.setBoValue(bo, "HLWDKHZFLX", xmxxMd.getString("HLWDKHZFLX"));
		
		// Marks the product record as loaded, stored as the string "1".
		bo.set("SFSCJZ", "1");
		// An empty ID means the BO was built here rather than read, so it is created under the
		// process instance with the current user; otherwise the existing row is updated.
		if (UtilString.isEmpty(bo.getId())) {
			SDK.getBOAPI().create("BO_QLC_CSDJYS_CPJBXX", bo, bindId, pec.getUserContext().getUID());
		} else {
			SDK.getBOAPI().update("BO_QLC_CSDJYS_CPJBXX", bo);
		}
		// $BODATA is replaced with this product record.
		pec.setParameter("$BODATA", bo);
	}
	
	/**
	 * EAST5表单
	 */
	private void LoadEast5Data(String bindId,BO xmxxMd,BO formBo,BO mainBo,String uid) {
		// Copies the EAST5 fields from mainBo, so the values come from the supplementary row when
		// it exists, with the same skip-on-empty rule.
		this.setBoValue(formBo, "XFJRHZMS", mainBo.getString("XFJRHZMS"));
		this.setBoValue(formBo, "LHDZDJGMC", mainBo.getString("LHDZDJGMC"));
		this.setBoValue(formBo, "QYFZZL", mainBo.getString("QYFZZL"));
		this.setBoValue(formBo, "JWTGDLR", mainBo.getString("JWTGDLR"));
		this.setBoValue(formBo, "ISXFJR", mainBo.getString("ISXFJR"));
		this.setBoValue(formBo, "FJCP", mainBo.getString("FJCP"));
		this.setBoValue(formBo, "ISZCZCPJ", mainBo.getString("ISZCZCPJ"));
		this.setBoValue(formBo, "ISZCZCZQ", mainBo.getString("ISZCZCZQ"));
		this.setBoValue(formBo, "ISCRJH", mainBo.getString("ISCRJH"));
		this.setBoValue(formBo, "DKLB", mainBo.getString("DKLB"));
		this.setBoValue(formBo, "HZJGCZBL", mainBo.getString("HZJGCZBL"));
		this.setBoValue(formBo, "SFXJGLLCP", mainBo.getString("SFXJGLLCP"));
		this.setBoValue(formBo, "SFSTJWLCXTQDII", mainBo.getString("SFSTJWLCXTQDII"));
		//是否互联网贷款
		this.setBoValue(formBo, "SFHLWDK", mainBo.getString("SFHLWDK"));
		this.setBoValue(formBo, "YFLCJ", mainBo.getString("YFLCJ"));
		this.setBoValue(formBo, "YFLMS", mainBo.getString("YFLMS"));
		this.setBoValue(formBo, "QYZYNJFWXTSTYWLX", mainBo.getString("QYZYNJFWXTSTYWLX"));
		this.setBoValue(formBo, "DBPFWXTFWGN", mainBo.getString("DBPFWXTFWGN"));
		this.setBoValue(formBo, "DBPFWXTDBWQLX", mainBo.getString("DBPFWXTDBWQLX"));
		this.setBoValue(formBo, "CFGLXTMD", mainBo.getString("CFGLXTMD"));
		this.setBoValue(formBo, "ZCFWXTFL2", mainBo.getString("ZCFWXTFL2"));
		this.setBoValue(formBo, "ZCFWXTFL1", mainBo.getString("ZCFWXTFL1"));
		this.setBoValue(formBo, "ZHDZYL", mainBo.getString("ZHDZYL"));
		//履行信息披露相关职责（名称）
		this.setBoValue(formBo, "ZLXXXCY", mainBo.getString("ZLXXXCY"));
		//是否在履行信息披露相关职责
		this.setBoValue(formBo, "SFZLXXXCY", mainBo.getString("SFZLXXXCY"));
		//风险描述
		this.setBoValue(formBo, "FXMS", mainBo.getString("FXMS"));
		//产品类型
		this.setBoValue(formBo, "CPLX", mainBo.getString("CPLX"));
		//实际控制人
		this.setBoValue(formBo, "SJKZR", mainBo.getString("SJKZR"));
		//资源/保证金提供人
		this.setBoValue(formBo, "ZYBZR", mainBo.getString("ZYBZR"));
		this.setBoValue(formBo, "YWTZ", mainBo.getString("YWTZ"));
		//委托人是否关联方
		this.setBoValue(formBo, "WTRSFGLF", mainBo.getString("WTRSFGLF"));
		//委托人关联方名称
		this.setBoValue(formBo, "WTRGLFMC", mainBo.getString("WTRGLFMC"));
		//交易对手是否关联方
		this.setBoValue(formBo, "JYDSSFGLF", mainBo.getString("JYDSSFGLF"));
		this.setBoValue(formBo, "FJFXDAMC", mainBo.getString("FJFXDAMC"));
		//项目风险大类（名称）
		this.setBoValue(formBo, "XMFXDAMC", mainBo.getString("XMFXDAMC"));
		//项目风险类型
		this.setBoValue(formBo, "XMFXLX", mainBo.getString("XMFXLX"));
		this.setBoValue(formBo, "XTZCYYFS", mainBo.getString("XTZCYYFS"));
		//实际管理责任人
		this.setBoValue(formBo, "SJGLZR", mainBo.getString("SJGLZR"));
		//信托登记产品编码
		this.setBoValue(formBo, "XTDJCPBM", mainBo.getString("XTDJCPBM"));
		// The form's SLFS and XTYWFL come from the EAST5_-prefixed source columns, not from
		// columns with the same names.
		this.setBoValue(formBo, "SLFS", mainBo.getString("EAST5_SLFS"));
		//业务分类
		this.setBoValue(formBo, "XTYWFL", mainBo.getString("EAST5_XTYWFL"));
		//融资方ID
		this.setBoValue(formBo, "RZFID", mainBo.getString("RZFID"));
		//客户收益率-最大值
		this.setBoValue(formBo, "KHSYLMAX", mainBo.getString("KHSYLMAX"));
		//自然人委托人金额
		this.setBoValue(formBo, "ZRRWTRJE", mainBo.getString("ZRRWTRJE"));
		//自然人委托人个数
		this.setBoValue(formBo, "ZRRWTRGS", mainBo.getString("ZRRWTRGS"));
		//机构委托人金额
		this.setBoValue(formBo, "JGWTRJE", mainBo.getString("JGWTRJE"));
		//机构委托人个数
		this.setBoValue(formBo, "JGWTRGS", mainBo.getString("JGWTRGS"));
		this.setBoValue(formBo, "STRGLFS", mainBo.getString("STRGLFS"));
		this.setBoValue(formBo, "GLYYFS", mainBo.getString("GLYYFS"));
		//特殊业务类别
		this.setBoValue(formBo, "TSYWLB", mainBo.getString("TSYWLB"));
		//功能分类
		this.setBoValue(formBo, "GNFL", mainBo.getString("GNFL"));
		//融资方
		this.setBoValue(formBo, "RZF", mainBo.getString("RZF"));
		//项目预估规模最大值
		this.setBoValue(formBo, "XMYJGMMAX", mainBo.getString("XMYJGMMAX"));
		//保存数据
		SDK.getBOAPI().update("BO_QLC_CS_JGBSSCYS", formBo);
		
		
		//更新交易对手信息
		if (xmxxMd == null)
			return ;
		// The project's detail tables are read through the bind ID of the project basic
		// information row, while the instance's own tables use bindId.
		String mdBindid = xmxxMd.getBindId();
		List<BO> jydsxxList = SDK.getBOAPI().query("BO_XTYW_MD_JYDSXX").bindId(mdBindid).list();
		// The instance's counterparty rows are read once, before the loop, so the list includes
		// any rows jydsZbcl created earlier in this run.
		List<BO> jgJydsxx = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_JYDSXX").bindId(bindId).list();
		jydsxxList.forEach(jydsxx -> {
			String jydsbh = jydsxx.getString("JYDSBH");
			// A source counterparty matches an instance row when its JYDSBH equals that row's
			// KHBH. The first match is updated with the source fields; with no match a new row is
			// created under the instance.
			Optional<BO> khbh = jgJydsxx.stream().filter(jgJydsx1 -> {
				return jydsbh.equals(jgJydsx1.getString("KHBH"));
			}).findFirst();
			if(khbh.isPresent()) {
				BO jgJydsx = khbh.get();
				jgJydsx.set("XMJLNAME", jydsxx.getString("XMJLNAME"));
				jgJydsx.set("SSDQMZ", jydsxx.getString("SSDQMZ"));
				jgJydsx.set("SSDQ", jydsxx.getString("SSDQ"));
				jgJydsx.set("ZJTXHYID", jydsxx.getString("ZJTXHYID"));
				jgJydsx.set("ZJTXHY", jydsxx.getString("ZJTXHY"));
				jgJydsx.set("ZJTXHYEJ", jydsxx.getString("ZJTXHYEJ"));
				jgJydsx.set("ZJTXHYYJ", jydsxx.getString("ZJTXHYYJ"));
				jgJydsx.set("KHLX", jydsxx.getString("KHLX"));
				jgJydsx.set("JYDSLXXQ", jydsxx.getString("JYDSLXXQ"));
				jgJydsx.set("JYDSLX", jydsxx.getString("JYDSLX"));
				jgJydsx.set("JYDSZJLX", jydsxx.getString("JYDSZJLX"));
				// The source columns JYDSZJHM, JYDSBH and JYDSQC land in ZJHM, KHBH and KHMC, the
				// column names the instance table uses.
				jgJydsx.set("ZJHM", jydsxx.getString("JYDSZJHM"));
				jgJydsx.set("KHBH", jydsxx.getString("JYDSBH"));
				jgJydsx.set("KHMC", jydsxx.getString("JYDSQC"));
				SDK.getBOAPI().update("BO_QLC_JGBSBCYS_JYDSXX", jgJydsx);
			}else {
				BO jgJydsx = new BO();
				jgJydsx.set("XMJLNAME", jydsxx.getString("XMJLNAME"));
				jgJydsx.set("SSDQMZ", jydsxx.getString("SSDQMZ"));
				jgJydsx.set("SSDQ", jydsxx.getString("SSDQ"));
				jgJydsx.set("ZJTXHYID", jydsxx.getString("ZJTXHYID"));
				jgJydsx.set("ZJTXHY", jydsxx.getString("ZJTXHY"));
				jgJydsx.set("ZJTXHYEJ", jydsxx.getString("ZJTXHYEJ"));
				jgJydsx.set("ZJTXHYYJ", jydsxx.getString("ZJTXHYYJ"));
				jgJydsx.set("KHLX", jydsxx.getString("KHLX"));
				jgJydsx.set("JYDSLXXQ", jydsxx.getString("JYDSLXXQ"));
				jgJydsx.set("JYDSLX", jydsxx.getString("JYDSLX"));
				jgJydsx.set("JYDSZJLX", jydsxx.getString("JYDSZJLX"));
				jgJydsx.set("ZJHM", jydsxx.getString("JYDSZJHM"));
				jgJydsx.set("KHBH", jydsxx.getString("JYDSBH"));
				jgJydsx.set("KHMC", jydsxx.getString("JYDSQC"));
				SDK.getBOAPI().create("BO_QLC_JGBSBCYS_JYDSXX", jgJydsx,bindId,uid);
			}
		});
		//担保合同数据
		List<BO> dbhtxxb = SDK.getBOAPI().query("BO_TRU_MD_DBHTXXB").bindId(mdBindid).list();
		// Guarantee contracts are upserted the same way, matched on DBHTH in both tables.
		List<BO> dbhhxx = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DBHHXX").bindId(bindId).list();
		dbhtxxb.forEach(db ->{
			String dbhtbh = db.getString("DBHTH");
			Optional<BO> khbh = dbhhxx.stream().filter(jgJydsx -> {
				return dbhtbh.equals(jgJydsx.getString("DBHTH"));
			}).findFirst();
			if(khbh.isPresent()) {
				BO dbht = khbh.get();
				dbht.set("DBJE", db.getString("DBJE"));
				dbht.set("DBHTZT", db.getString("DBHTZT"));
				dbht.set("DBHTQDRQ", db.getString("DBHTQDRQ"));
				dbht.set("DBDQRQ", db.getString("DBDQRQ"));
				dbht.set("DBQSRQ", db.getString("DBQSRQ"));
				dbht.set("DBLXXQBCSM", db.getString("DBLXXQBCSM"));
				dbht.set("DPLXXQ", db.getString("DPLXXQ"));
				dbht.set("DPLXXQMC", db.getString("DPLXXQMC"));
				// DBHTLX and DBLX2 take the EAST5_-prefixed source columns.
				dbht.set("DBHTLX", db.getString("EAST5_DBHTLX"));
				dbht.set("DBLX2", db.getString("EAST5_DBLX2"));
				dbht.set("DBHTH", db.getString("DBHTH"));
				SDK.getBOAPI().update("BO_QLC_JGBSBCYS_DBHHXX", dbht);
			}else {
				BO dbht = new BO();
				dbht.set("DBJE", db.getString("DBJE"));
				dbht.set("DBHTZT", db.getString("DBHTZT"));
				dbht.set("DBHTQDRQ", db.getString("DBHTQDRQ"));
				dbht.set("DBDQRQ", db.getString("DBDQRQ"));
				dbht.set("DBQSRQ", db.getString("DBQSRQ"));
				dbht.set("DBLXXQBCSM", db.getString("DBLXXQBCSM"));
				dbht.set("DPLXXQ", db.getString("DPLXXQ"));
				dbht.set("DPLXXQMC", db.getString("DPLXXQMC"));
				dbht.set("DBHTLX", db.getString("EAST5_DBHTLX"));
				dbht.set("DBLX2", db.getString("EAST5_DBLX2"));
				dbht.set("DBHTH", db.getString("DBHTH"));
				SDK.getBOAPI().create("BO_QLC_JGBSBCYS_DBHHXX", dbht,bindId,uid);
			}
		});
		// Guarantor rows depend on the contract rows upserted above. Each one is created with the
		// matching instance contract row's ID as its bind ID, so it hangs under that contract. A
		// guarantor whose DBHTBH matches no contract row is skipped, and guarantors are always
		// created, never matched against existing rows.
		List<BO> dbrList = SDK.getBOAPI().query("BO_XTYW_MD_XTDBRXXB").bindId(mdBindid).list();
		dbrList.forEach(dbr -> {
			String DBHTBH = dbr.getString("DBHTBH");
			// The lookup filters on both DBHTH and this instance's bindId, so a contract with the
			// same number in another instance is not picked up.
			BO db = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DBHHXX").addQuery("DBHTH = ", DBHTBH).bindId(bindId).detail();
			if(db != null) {
				String id = db.getId();
				BO bo = new BO();
				bo.set("SFWJKRGLF", dbr.getString("SFWJKRGLF"));
				bo.set("ZJHM", dbr.getString("ZJHM"));
				bo.set("ZJLX", dbr.getString("ZJLX"));
				bo.set("DBRMC", dbr.getString("DBRMC"));
				bo.set("DPLXXQ", dbr.getString("DPLXXQ"));
				bo.set("DBRLX2", dbr.getString("DBRLX2"));
				bo.set("DBHTBH", db.getString("DBHTH"));
				SDK.getBOAPI().create("BO_QLC_JGBSBCYS_DBRXX", bo,id,uid);
			}
		});
		// Collateral rows follow the same pattern, keyed by the source's DBHTH and attached under
		// the matching contract row.
		List<BO> dzywList = SDK.getBOAPI().query("BO_TRU_MD_DZYWXXB").bindId(mdBindid).list();
		dzywList.forEach(dzyw -> {
			String DBHTBH = dzyw.getString("DBHTH");
			BO db = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DBHHXX").addQuery("DBHTH = ", DBHTBH).bindId(bindId).detail();
			if(db != null) {
				String id = db.getId();
				BO bo = new BO();
				bo.set("DJRQ", dzyw.getString("DJRQ"));
				bo.set("SFBLDZYDJ", dzyw.getString("SFBLDZYDJ"));
				bo.set("YDYJZ", dzyw.getString("YDYJZ"));
				bo.set("ZHDYL", dzyw.getString("ZHDYL"));
				// ZXGZ and QSGZ are filled from ZJDYWPGJZ and DYWCSPGZ, and DYWLX from
				// EAST5_DZYWLX.
				bo.set("ZXGZ", dzyw.getString("ZJDYWPGJZ"));
				bo.set("QSGZ", dzyw.getString("DYWCSPGZ"));
				bo.set("CZQSW", dzyw.getString("CZQSW"));
				bo.set("YDBWSYRZJLB", dzyw.getString("YDBWSYRZJLB"));
				bo.set("YDBWSYRZJHM", dzyw.getString("YDBWSYRZJHM"));
				bo.set("YDBWSYRMC", dzyw.getString("YDBWSYRMC"));
				bo.set("DZYWSYQRZJHM", dzyw.getString("DZYWSYQRZJHM"));
				bo.set("DZYWSYQRZJLX", dzyw.getString("DZYWSYQRZJLX"));
				bo.set("DYWSYQRMC", dzyw.getString("DYWSYQRMC"));
				bo.set("PGRQ", dzyw.getString("PGRQ"));
				bo.set("PGJGMC", dzyw.getString("PGJGMC"));
				bo.set("OGFS", dzyw.getString("OGFS"));
				bo.set("DZYWZT", dzyw.getString("DZYWZT"));
				bo.set("DYWLX", dzyw.getString("EAST5_DZYWLX"));
				bo.set("DYWMC", dzyw.getString("DYWMC"));
				bo.set("DYWBM", dzyw.getString("DYWBM"));
				bo.set("DBHTH", db.getString("DBHTH"));
				SDK.getBOAPI().create("BO_QLC_JGBSBCYS_DZYWXX", bo,id,uid);
			}
		});
	}
	
	
	/**
	 * 加载初始化信托费用
	 * @param bindId
	 * @param uid
	 */
	private void loadXtfy(String bindId,String uid) {
		//清除原有数据
		SDK.getBOAPI().removeByBindId("BO_QLC_CSDJYS_XTFYXX", bindId);
		//初始化数据
		String[] xtfylxS = {"0","1","2","3","4"};
		// The instance's fee rows were removed above, so afterwards the five rows built here are
		// the only fee rows. There is one row per XTFYLX value "0" to "4", each with GDFL, GDJE
		// and YCXSQJE set to 0.
		List<BO> boList = new ArrayList<BO>();
		for(String xtfylx : xtfylxS){
			BO bo = new BO();
			 bo.set("XTFYLX", xtfylx);
			 bo.set("GDFL", 0);
			 bo.set("GDJE", 0);
			 bo.set("YCXSQJE", 0);
			 boList.add(bo);
		}
		System.out.println("添加的信托费用记录："+boList);
		// All five rows are created in one call, under bindId with uid as the creator.
		SDK.getBOAPI().create("BO_QLC_CSDJYS_XTFYXX", boList , bindId, uid);
	}
	
	/**
	 * 交易对手加载：未录入交易对手时，按融资方ID从客户信息带入
	 * @param xmxxMd 项目基本信息
	 * @param bindId 流程实例ID
	 * @param uid 当前用户
	 */
	private void jydsZbcl(BO xmxxMd,String bindId,String uid) {
		System.out.println("---jydsZbcl---");
		
		//判断信托经理登记节点是否已手工录入交易对手数据
		String getJydsCountSql = "select count(*) from BO_QLC_JGBSBCYS_JYDSXX where bindid='" + bindId + "'";
		// DBSql.getString returns the count as text, which is why the check below compares it with
		// "0".
		String jydsCount = DBSql.getString(getJydsCountSql);
		System.out.println("jydsCount:" + jydsCount);
		// Counterparties are seeded only when the instance has none and project info exists, so
		// any row entered by hand blocks the whole step.
		if (jydsCount.equals("0") && xmxxMd != null) {

			String rzfid = xmxxMd.getString("RZFID");
			System.out.println("rzfid:" + rzfid);
			if (UtilString.isNotEmpty(rzfid)) {
				// RZFID may hold several customer IDs separated by commas; for example, "a,b"
				// gives two lookups, and an ID with no customer row is skipped.
				String[] rzfids = rzfid.split(",");
				for (String rzfidFor : rzfids) {
					BO khBo = SDK.getBOAPI().query("BO_PUB_MD_KHXX")
							.addQuery("ID=", rzfidFor).detail();
					System.out.println("khBo:" + khBo);
					if (null == khBo) {
						continue;
					}
					BO jydsBo = new BO();
					String khbh = khBo.getString("KHBH");
					jydsBo.set("KHBH", khbh);
					String khmc = khBo.getString("KHMC");
					jydsBo.set("KHMC", khmc);
					String khlx = khBo.getString("KHLX");
					jydsBo.set("KHLX", khlx);
					String lskhlx = khBo.getString("LSKHLX");
					// LSKHLX "7" is first changed to "8", and then the numeric value minus one
					// becomes JYDSLX. So "3" gives 2, and "7" gives 7.
					if (UtilString.isNotEmpty(lskhlx) && lskhlx.equals("7")) {
						lskhlx = "8";
					}
					// A null, empty or non-numeric LSKHLX makes parseInt throw
					// NumberFormatException; the stack trace is printed and the raw value is
					// stored instead.
					try {
						jydsBo.set("JYDSLX", Integer.parseInt(lskhlx) - 1);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						jydsBo.set("JYDSLX", lskhlx);
					}
					// JYDSZJLX is fixed to "0" and ZJLX to "1" for every seeded row.
					jydsBo.set("JYDSZJLX", "0");	//交易对手证件类型
					String jydsshxydm = khBo.getString("JYDSSHXYDM");	//统一社会信用代码
					jydsBo.set("ZJHM", jydsshxydm);
					String glrmc = khBo.getString("GLRMC");	//关联人名称
					jydsBo.set("GLRMC", glrmc);
					jydsBo.set("ZJLX", "1");	//证件类型
					String glrtyshxydm = khBo.getString("GLRTYSHXYDM");	//关联人统一社会信用代码
					jydsBo.set("GLRZJHM", glrtyshxydm);
					SDK.getBOAPI().create("BO_QLC_JGBSBCYS_JYDSXX", jydsBo, bindId,uid);
				}
			}
		}
	}
	
	
	/**
	 * 信息采集表单带入
	 */
	private void xxcjLoadData(BO formBo) {	
		// Fills SJGLZR and CPLX on formBo only when they are empty, trying the project row first
		// and then its parent project row. It never saves; the caller does that.
		String xmbh = formBo.getString("XMBH");
		String sjglzr = formBo.getString("SJGLZR");		//实际管理责任人
		String cplx = formBo.getString("CPLX");		//产品类型

		// If there is no project row for XMBH there is no source, and the form is left as it is.
		RowMap mdRowMap = DBSql.getMap("select * from BO_TRU_XTXM_MD_XTXMXXB where xmbh=?", xmbh);
		if (mdRowMap == null) {
			return;
		}
		String sfglmxm = mdRowMap.getString("SFGLMXM");	//是否关联母项目
		String mdMxmbh = mdRowMap.getString("MXMBH");	//母项目编号
		RowMap mxmMdRowMap = null;
		//关联母项目且项目编号不为空
		if ("1".equals(sfglmxm) && UtilString.isNotEmpty(mdMxmbh)) {
			mxmMdRowMap = DBSql.getMap("select * from BO_TRU_XTXM_MD_XTXMXXB where xmbh=?", mdMxmbh);
		}
		if (UtilString.isEmpty(sjglzr) || UtilString.isEmpty(cplx)) {
			if (UtilString.isEmpty(sjglzr)) {
				String mdSjglzr = mdRowMap.getString("SJGLZR");
				// Example: if the form's SJGLZR is empty, the project's is empty and the parent's
				// is set, the parent's value goes into the form.
				if (UtilString.isNotEmpty(mdSjglzr)) {	//项目SJGLZR不为空，则带入当前节点
					formBo.set("SJGLZR", mdSjglzr);
				} else {	//当前项目为空
					if (null != mxmMdRowMap) {
						System.out.println("项目[" + xmbh +"]【实际管理责任】为空");
						String mxmMdSjglzr = mxmMdRowMap.getString("SJGLZR");	//母项目实际管理责任人
						if (UtilString.isNotEmpty(mxmMdSjglzr)) {	//母项目的SJGLZR不为空，则带入表单
							formBo.set("SJGLZR", mxmMdSjglzr);
						} else {
							System.out.println("母项目[" + mdMxmbh +"]【实际管理责任】为空");
						}
					}
				}
			}
			// CPLX follows the same project-then-parent order, independently of what happened to
			// SJGLZR.
			if (UtilString.isEmpty(cplx)) {
				String mdCplx = mdRowMap.getString("CPLX");
				if (UtilString.isNotEmpty(mdCplx)) {
					System.out.println("项目[" + xmbh +"]【产品类型】为空");
					formBo.set("CPLX", mdCplx);
				} else {	//当前项目产品类型为空
					if (null != mxmMdRowMap) {
						String mxmMdCplx = mxmMdRowMap.getString("CPLX");
						if (UtilString.isNotEmpty(mxmMdCplx)) {
							formBo.set("CPLX", mxmMdCplx);
						} else {
							System.out.println("母项目[" + mdMxmbh + "]【产品类型】为空");
						}
					}
				}
			}
		}
	}
	
	//判断集合是否为空
    private <T> boolean isEmptyList(List<T> list) {
        // The negation of isNotEmptyList, so null also counts as empty.
        return !isNotEmptyList(list);
    }

	//判断集合是否不为空
    private <T> boolean isNotEmptyList(List<T> list) {
        // Both null and an empty list count as empty.
        return null != list && !list.isEmpty();
    }

	/**
	 * Copies only non-empty values, so a null or blank source never clears a field already set on
	 * bo; every field copy in this class relies on this.
	 */
	public void setBoValue(BO bo, String key, String value) {
		if(UtilString.isNotEmpty(value))
			bo.set(key, value);
	}
	
	
	
	/**
	 * 银行账户及证券账户信息带入监管报送补充要素-账户信息表
	 * @param bindid
	 * @param xmbh
	 * @param uid
	 */
	public void loadZhxx(String bindid, String xmbh, String uid){
		// 查询银行账户信息表
		List<RowMap> yhzhxxList = DBSql.getMaps("select * from BO_TRU_ACT_MD_YHZHXXB where xmbh=? and zhzt='0' and zhxz in ('3','4')", xmbh);
		// Bank accounts are taken only with ZHZT "0" and ZHXZ "3" or "4", while securities
		// accounts need only ZHZT "0".
		List<RowMap> zqzhxxList = DBSql.getMaps("select * from BO_TRU_ACT_MD_ZJZHXXB where xmbh=? and zhzt='0'", xmbh);
	   	// 将银行账户信息存入用于监管报送补充要素-账户信息表
		if (!yhzhxxList.isEmpty()) {
			// Rows are added without removing any earlier ones for this instance.
			for (RowMap yhzh : yhzhxxList) {
				BO bo = new BO();
				// ZHXZ "0" marks a bank-account row here, and "1" marks a securities-account row
				// below.
				bo.set("ZHXZ", "0");	// 账户性质
				String zhlb = yhzh.getString("ZHXZ");	// 账户类型
				if (UtilString.isNotEmpty(zhlb)) {
					// Source "3" becomes ZHLB "1" and "4" becomes "0"; the query already limits
					// ZHXZ to these two values.
					if (zhlb.equals("3")) {
						bo.set("ZHLB", "1");
					} else if (zhlb.equals("4")) {
						bo.set("ZHLB", "0");
					}
				}
				bo.set("ZHMC", yhzh.getString("ZHMC"));	// 账户名称
				bo.set("KHZH", yhzh.getString("KHZH"));	// 开户账号
				bo.set("KHJGMC", yhzh.getString("KHJGMC"));	// 开户机构名称
				// Every copied account is stored with ZHZT "1", whatever its status in the source.
				bo.set("ZHZT", "1");	// 账户状态
				bo.set("KHRQ", yhzh.getString("KHRQ"));	// 开户日期
				bo.set("XHRQ", yhzh.getString("XHRQ"));	// 销户日期
				SDK.getBOAPI().create("BO_QLC_JGBSBCYS_ZHXX", bo, bindid, uid);
			}
		}
		// 将证券账户信息存入用于监管报送补充要素-账户信息表
		if (!zqzhxxList.isEmpty()) {
			for (RowMap zqzh : zqzhxxList) {
				BO bo = new BO();
				bo.set("ZHXZ", "1");
				// 账户类型映射
				String zhlb = zqzh.getString("ZHXZ");
				if (UtilString.isNotEmpty(zhlb)) {
					// Source codes 9, 10, 11, 13, 14, 16, 17, 18 and 19 map to ZHLB "2" through
					// "10" in that order. Any other non-empty code gives "11", and an empty code
					// leaves ZHLB unset.
					switch (zhlb) {
						case "9":
							bo.set("ZHLB", "2");
							break;
						case "10":
							bo.set("ZHLB", "3");
							break;
						case "11":
							bo.set("ZHLB", "4");
							break;
						case "13":
							bo.set("ZHLB", "5");
							break;
						case "14":
							bo.set("ZHLB", "6");
							break;
						case "16":
							bo.set("ZHLB", "7");
							break;
						case "17":
							bo.set("ZHLB", "8");
							break;
						case "18":
							bo.set("ZHLB", "9");
							break;
						case "19":
							bo.set("ZHLB", "10");
							break;
						default:
							bo.set("ZHLB", "11");
							break;
					}
				}
				bo.set("ZHMC", zqzh.getString("ZHMC"));	// 账户名称
				bo.set("KHZH", zqzh.getString("KHZH"));	// 开户账号
				bo.set("KHJGMC", zqzh.getString("KHJGMC"));	// 开户机构名称
				bo.set("ZHZT", "1");	// 账户状态
				bo.set("KHRQ", zqzh.getString("KHRQ"));	// 开户日期
				bo.set("XHRQ", zqzh.getString("XHRQ"));	// 销户日期
				SDK.getBOAPI().create("BO_QLC_JGBSBCYS_ZHXX", bo, bindid, uid);
			}
		}
	}
	
	
}

/*
 * Checks the regulatory-report supplement record and its child tables when the trust manager
 * completes the registration form, and lets the process advance only if all checks pass. execute
 * takes the process instance id, loads the product basic-info record and passes both to
 * jgVailDate. jgVailDate throws a BPMNError with a code and message at the first rule that fails;
 * a normal return lets the flow continue. The order is: metadata-driven required fields, rules
 * keyed on the product's classification codes, guarantee contracts with their children,
 * counterparties, and detail tables. Only missing guarantee children are collected and reported
 * together.
 */
package com.jalmevik.user.apps.qlc.management.event.jgbs;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.BPMNError;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.pub.management.processevent.ProcessFormCompleteValidate;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;

/**
 * 监管报送补充要素修改流程，信托经理登记节点的表单完成校验事件：校验补充要素及其子表数据的有效性
 */
public class QlcJgbsbcysXtjlCompleteVaildate2 extends ProcessFormCompleteValidate {

	public String getDescription() {
		return "监管报送补充要素修改流程，信托经理登记节点校验数据有效性";
	}

	public String getProvider() {
		return "Evvalio";
	}

	public String getVersion() {
		return "1.0";
	}

	@Override
	public boolean execute(ProcessExecutionContext ctx) throws Exception {
		// The parent class's completion checks run first, so any failure they raise stops
		// execution before the supplement rules are reached.
		super.execute(ctx);
		// The process instance id is the bind key for the product record, the supplement record
		// and most child-table queries below.
		String bindid = ctx.getProcessInstance().getId();// 流程bindid
		// 查询产品基本信息对象
		BO cpBo = SDK.getBOAPI().query("BO_QLC_JG_CSDJYS_CPJBXX").bindId(bindid).detail();

		// 补充要素 校验
		this.jgVailDate(bindid, cpBo);
		// Reaching this line means jgVailDate returned without throwing; every failed rule
		// surfaces as a BPMNError instead of a false return.
		return true;//流程继续往下流转
	}
	
	
	//补充要素 校验
	private void jgVailDate(String bindid,BO cpBo){
		
		// 查询监管报送补充要素
		BO jgBo = SDK.getBOAPI().query("BO_QLC_JGBSBCYS").bindId(bindid).detail();
		// This is checked before the product record, so a missing supplement reports 0313 even
		// when the product record is also missing.
		if (jgBo == null) {
			throw new BPMNError("0313", "中信登-全流程监管报送补充要素表不能为空！如有疑问，请联系相关登记托管人员");
		}
		// 校验 监管报送补充要素 必填字段 开始
		List<BO> boItemSList = SDK.getBOAPI().query("BO_PUB_BO_FIELD_DETAIL").addQuery("BO_NAME=", "BO_QLC_JGBSBCYS").list();
		// The required-field scan runs only when field metadata exists for BO_QLC_JGBSBCYS; with
		// no metadata rows this step is silently skipped.
		if (isNotEmptyList(boItemSList)) {
			StringBuffer stringBuffer_jg = new StringBuffer();
			//调用通用方法，进行补充要素主表校验
			this.vaildataFileIsNull(jgBo, boItemSList, stringBuffer_jg);
			// The buffer is non-empty only if vaildataFileIsNull appended at least one bracketed
			// field title, for example "[Name] [Code] ", which then gets the suffix and becomes
			// the 0314 message.
			if (UtilString.isNotEmpty(stringBuffer_jg.toString())) {
				stringBuffer_jg.append("为空，请填写中信登-全流程监管报送补充要素!如有疑问，请联系相关登记托管人员");
				throw new BPMNError("0314",stringBuffer_jg.toString());
			}
		}
		// 基本信息表
		if (cpBo == null) {
			throw new BPMNError("0303", "初始登记产品基本信息不能为空！如有疑问，请联系相关登记托管人员");
		}
		// A null value becomes an empty string, so the contains tests below simply fail instead of
		// throwing for an unset classification.
		String zcfwxtfl1 = Objects.toString(cpBo.getString("ZCFWXTFL1"), "");
		String SFHLWDK =  Objects.toString(cpBo.getString("SFHLWDK"), "");
		String XTYWFL =  Objects.toString(cpBo.getString("XTYWFL"), "");
		
		//补充要素主表校验，根据资产服务信托分类、是否互联网贷款字段,进行必填校验
		if (zcfwxtfl1.contains("2")) {
			String JCZCCRFMC =jgBo.getString("JCZCCRFMC");
			String JCZCCRFTYSHXYDM =jgBo.getString("JCZCCRFTYSHXYDM");
			String JCZCCRFHYDL =jgBo.getString("JCZCCRFHYDL");
			String JCZCCRFHYMX =jgBo.getString("JCZCCRFHYMX");
			String JCZCLX =jgBo.getString("JCZCLX");
			String ZQJC =jgBo.getString("ZQJC");
			String ZQDM =jgBo.getString("ZQDM");
			String YJDQR =jgBo.getString("YJDQR");
			String FDDQR =jgBo.getString("FDDQR");
			if (UtilString.isEmpty(JCZCCRFMC) || UtilString.isEmpty(JCZCCRFTYSHXYDM) 
					|| UtilString.isEmpty(JCZCCRFHYDL) || UtilString.isEmpty(JCZCCRFHYMX)
					|| UtilString.isEmpty(JCZCLX) || UtilString.isEmpty(ZQJC)
					|| UtilString.isEmpty(ZQDM) || UtilString.isEmpty(YJDQR)|| UtilString.isEmpty(FDDQR)) {
				throw new BPMNError("0302", "请完善资产证券化信息,如有疑问，请联系相关登记托管人员");
			}
		}
		if (zcfwxtfl1.contains("3")) {
			String CZCZQYMC =jgBo.getString("CZCZQYMC");
			String CZCZQYTYSHXYDM =jgBo.getString("CZCZQYTYSHXYDM");
			if (UtilString.isEmpty(CZCZQYMC) || UtilString.isEmpty(CZCZQYTYSHXYDM) ){
				throw new BPMNError("0302", "请完善重组/重整企业信息,如有疑问，请联系相关登记托管人员");
			}
		}
		if (SFHLWDK.contains("1")) {
			String HZJGCZBL =jgBo.getString("HZJGCZBL");
			if (UtilString.isEmpty(HZJGCZBL) ){
				throw new BPMNError("0302", "请完善互联网贷款信息,如有疑问，请联系相关登记托管人员");
			}
		}

		
		// At least one account-info child row is required whatever the product's classification.
		List<BO> list = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_ZHXX").bindId(bindid).list();
		if (isEmptyList(list)) {
			throw new BPMNError("0332", "监管要素补充要素-账户信息表不能为空,如有疑问，请联系相关登记托管人员");
		}
		List<BO> boList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DBHHXX").bindId(bindid).list();
		// XTYWFL containing code 2 forbids guarantee-contract rows; any other value requires at
		// least one, and the rows are then checked one by one.
		if(XTYWFL.contains("2")){
			if(isNotEmptyList(boList)) {
				throw new BPMNError("0311", "担保合同信息公益慈善信托无需填报,如有疑问，请联系相关登记托管人员");
			}
		}else {//信托业务分类 非公益慈善信托
			if(isEmptyList(boList)) {
				throw new BPMNError("0311", "除公益慈善信托无需填报,担保合同信息必填,如有疑问，请联系相关登记托管人员");
			}else {//（担保合同信息）非空
				StringBuffer stringBuffer = new StringBuffer();
				// Each contract is compared with every contract in the list, itself included, so
				// the id check keeps a row from matching itself; n rows cost n*n comparisons.
				// BPMNError is thrown inside the lambdas, so it must be unchecked, and it ends
				// both loops at the first duplicate.
				boList.forEach(bo1->{
					//【担保合同信息】担保合同编号唯一
					String DBHTH=bo1.getString("DBHTH");
					 boList.forEach(bo11 ->{
						String DBHTH1=bo11.getString("DBHTH");
						if(DBHTH.equals(DBHTH1) && !(bo1.getId().equals(bo11.getId()))) {
							throw new BPMNError("0311", "担保合同的担保合同编号不允许重复,如有疑问，请联系相关登记托管人员");
						}
					});
					
					//当【担保类型】包含抵押、质押，或【担保类型详情】包含让与担保时，须填报【抵质押物信息】
					String dblx=Objects.toString(bo1.getString("DBLX2"), "");//担保类型
					String dblxxq=Objects.toString(bo1.getString("DPLXXQ"), "");//担保类型详情
					// DBLX2 containing 1 or 2, or DPLXXQ containing 9, makes collateral rows
					// mandatory for this contract.
					if(dblx.contains("2") ||
							dblx.contains("1") || dblxxq.contains("9") ) {
						// Collateral rows are bound to the contract row's own id, not to the
						// process id, so each contract sees only its own children.
						List<BO> dzyBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DZYWXX").bindId(bo1.getId()).list();
						dzyBoList.forEach(dzy ->{
							String DYWBM =dzy.getString("DYWBM");//抵质押物编号
							dzyBoList.forEach(bo11 ->{
								String DYWBM1=bo11.getString("DYWBM");
								if(DYWBM.equals(DYWBM1) && !(dzy.getId().equals(bo11.getId())) ) {
									throw new BPMNError("0311", "担保合同编号为【"+bo1.getString("DBHTH")+"】的担保合同下的抵质押物信息，抵质押物编号不允许重复,如有疑问，请联系相关登记托管人员");
								}
							});
							// Each collateral row must carry the same contract number as its
							// parent contract; a mismatch throws at once rather than being
							// collected.
							if(!dzy.getString("DBHTH").equals(bo1.getString("DBHTH"))) {
								throw new BPMNError("0311", "担保合同编号为【"+bo1.getString("DBHTH")+"】的担保合同下的抵质押物信息，担保合同编号与担保合同不符，如有疑问，请联系相关登记托管人员");
							}
						});
						// An empty collateral list is not thrown here; the message is added to the
						// shared buffer so that every contract lacking children is reported in a
						// single error.
						if(isEmptyList(dzyBoList)) {
							stringBuffer.append("担保合同编号为【").append(bo1.getString("DBHTH")).append("】的担保合同其担保类型包含抵押、质押或让与担保的,抵质押物信息不能为空;").append("\n");
						}
					}
					
					//当“担保类型”选字段包含“保证、流动性支持、差额补足或回购承诺”，选中后，【担保人信息】必填 和 【担保合同】页面的 “担保合同序号”一致
					if(dblx.contains("0") || //0保证
							dblxxq.contains("6") || 
							dblxxq.contains("7") ||
							dblxxq.contains("8")) {
						// Guarantor rows are likewise bound to the contract row's id.
						List<BO> dbrBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DBRXX").bindId(bo1.getId()).list();//查询担保人列表
						dbrBoList.forEach(dzy ->{
							String DBRMC =dzy.getString("DBRMC");//担保人名称
							//判断担保人名称是否重复
							dbrBoList.forEach(bo11 ->{
								String DBRMC1=bo11.getString("DBRMC");
								if(DBRMC.equals(DBRMC1) && !(dzy.getId().equals(bo11.getId())) ) {
									throw new BPMNError("0311", "担保合同编号为【"+bo1.getString("DBHTH")+"】的担保合同下的担保人信息，担保人名称不允许重复,如有疑问，请联系相关登记托管人员");
								}
							});
							//担保编号是否与担保合同一致
							if(!dzy.getString("DBHTBH").equals(bo1.getString("DBHTH"))) {
								throw new BPMNError("0311", "担保合同编号为【"+bo1.getString("DBHTH")+"】的担保合同下的担保人信息，担保合同编号与担保合同不符，如有疑问，请联系相关登记托管人员");
							}
						});
						if(isEmptyList(dbrBoList)) {
							stringBuffer.append("担保合同编号为【").append(bo1.getString("DBHTH")).append("】的担保合同其担保类型包含保证、流动性支持、差额补足或回购承诺的,担保人信息不能为空;").append("\n");
						}
					}
				});
				// The collected missing-child messages, one line per contract, are thrown together
				// under code 0303 only after all contracts have been scanned.
				if(UtilString.isNotEmpty(stringBuffer.toString())) {
					throw new BPMNError("0303",stringBuffer.append("如有疑问，请联系相关登记托管人员").toString());
				}
				
			}
		}
		

		
		String zcfwxtfl2 = Objects.toString(cpBo.getString("ZCFWXTFL2"), "");
		//资产服务信托分类2选择【企业破产服务信托】时，【风险处置类型】和【裁定书文号】不能为空
		if(zcfwxtfl2.contains("17")) {
			String fxczlx=jgBo.getString("FXCZLX");//风险处置类型
			String cdswh=jgBo.getString("CDSWH");//裁定书文号
			if(UtilString.isEmpty(fxczlx) || UtilString.isEmpty(cdswh)) {
				throw new BPMNError("0303","重组/重整企业信息模块【风险处置类型】和【裁定书文号】，资产服务信托分类2选择【企业破产服务信托】，不能为空,如有疑问，请联系相关登记托管人员");
			}
		}
		
		//信托业务分类选择【资产管理信托】时，信托产品评级标识必填
		if(XTYWFL.contains("1")) {
			String xtcpbs=jgBo.getString("XTCPPJBS");//信托产品评级标识
			if(UtilString.isEmpty(xtcpbs)) {
				throw new BPMNError("0302","信托业务分类选择【资产管理信托】，信托产品评级标识 不能为空,如有疑问，请联系相关登记托管人员");
			}
		}
		//资产服务信托分类2选择【家族信托】或【家庭服务信托】时，财富管理信托目的必填；选择【家族信托】时，是否可撤销、家族信托模式也必填
		if(("0".equals(zcfwxtfl2)) || ("1".equals(zcfwxtfl2)) ) {
			String CFGLXTMD=jgBo.getString("CFGLXTMD");//财富管理信托目的
			if(UtilString.isEmpty(CFGLXTMD) ) {
				throw new BPMNError("0302","财富管理信托目的 资产服务信托分类2选择【家族信托，家庭服务信托】，必填,如有疑问，请联系相关登记托管人员");
			}
			if("0".equals(zcfwxtfl2)) {
				String SFKCX=jgBo.getString("SFKCX");//是否可撤销
				String JZXTMS=jgBo.getString("JZXTMS");//家族信托模式
				if(UtilString.isEmpty(SFKCX) || UtilString.isEmpty(JZXTMS) ) {
					throw new BPMNError("0302","是否可撤销  家族信托模式 资产服务信托分类2选择【家族信托】，必填,如有疑问，请联系相关登记托管人员");
				}
			}
		}
		
		//资产服务信托分类2选择【法人及非法人组织财富管理信托】或【其他行政管理服务信托】时，信托目的是否为薪酬福利管理必填
		if("6".equals(zcfwxtfl2) || (zcfwxtfl2.contains("11")) ) {
			String XTMDSFWXCFLGL=jgBo.getString("XTMDSFWXCFLGL");//信托目的是否为薪酬福利管理
			if(UtilString.isEmpty(XTMDSFWXCFLGL) ) {
				throw new BPMNError("0302","信托目的是否为薪酬福利管理 资产服务信托分类2选择【法人及非法人组织财富管理信托，其他行政管理服务信托】，必填,如有疑问，请联系相关登记托管人员");
			}
		}
		//资产服务信托分类1选择【财富管理服务信托】，或信托业务分类选择【公益慈善信托】时，设立方式必填
		if(zcfwxtfl1.contains("0") ||  XTYWFL.equals("2")) {
			String SLFS=jgBo.getString("SLFS");//设立方式
			if(UtilString.isEmpty(SLFS) ) {
				throw new BPMNError("0302","设立方式  资产服务信托分类1选择【财富管理服务信托】，或信托业务分类选择【公益慈善信托】，必填,如有疑问，请联系相关登记托管人员");
			}
		}
		//担保品服务信托，担保品服务信托担保物权类型，担保品服务信托服务功能，必填
		if((zcfwxtfl2.contains("9")) ) { 
			String DBPFWXTDBWQLX=jgBo.getString("DBPFWXTDBWQLX");//担保品服务信托担保物权类型
			String DBPFWXTFWGN=jgBo.getString("DBPFWXTFWGN");//担保品服务信托-服务功能
			if(UtilString.isEmpty(DBPFWXTDBWQLX) || UtilString.isEmpty(DBPFWXTFWGN) ) {
				throw new BPMNError("0302","担保品服务信托担保物权类型   担保品服务信托服务功能  资产服务信托分类2选择【担保品服务信托】，必填,如有疑问，请联系相关登记托管人员");
			}
		}
		//企业职业年金服务信托受托业务类型，必填，资产服务信托分类2选择【担保品服务信托】
		if((zcfwxtfl2.contains("10")) ) { 
			String QYZYNJFWXTSTYWLX=jgBo.getString("QYZYNJFWXTSTYWLX");//企业职业年金服务信托受托业务类型
			if(UtilString.isEmpty(QYZYNJFWXTSTYWLX) ) {
				throw new BPMNError("0302","企业职业年金服务信托受托业务类型  资产服务信托分类2选择【担保品服务信托】，必填,如有疑问，请联系相关登记托管人员");
			}
		}
		
		//当资产服务信托分类2选择【预付类资金服务信托】时，预付类模式、预付类场景必填
		if(("7".equals(zcfwxtfl2)) ) { //预付类资金服务信托
			String YFLMS=jgBo.getString("YFLMS");//预付类模式
			String YFLCJ=jgBo.getString("YFLCJ");//预付类场景
			if(UtilString.isEmpty(YFLMS) || UtilString.isEmpty(YFLCJ) ) {
				throw new BPMNError("0302","预付类模式  预付类场景 资产服务信托分类2选择【预付类资金服务信托】，必填,如有疑问，请联系相关登记托管人员");
			}
		}
		
		//信托业务分类选择【资产管理信托、资产服务信托或待整改业务】时，证券投资TOF标识、是否供应链金融必填
		if(XTYWFL.contains("0")||XTYWFL.contains("1") || (XTYWFL.contains("3"))) {
			String ZQTZTOFBS=jgBo.getString("ZQTZTOFBS");//证券投资TOF标识
			String SFGYLJR=jgBo.getString("SFGYLJR");//是否供应链金融
			if(UtilString.isEmpty(ZQTZTOFBS) || UtilString.isEmpty(SFGYLJR) ) {
				throw new BPMNError("0302","证券投资TOF标识 是否供应链金融 信托业务分类选择【资产管理信托或资产服务信托或待整改业务】，必填,如有疑问，请联系相关登记托管人员");
			}
			// The cash-management flag is added only when code 0 is absent: XTYWFL "1" requires
			// it, while "0 1" does not.
			if(!XTYWFL.contains("0")) {//包含资产服务信托时，非必填
				String SFXJGLLCP=jgBo.getString("SFXJGLLCP");//是否现金管理类产品
				if(UtilString.isEmpty(SFXJGLLCP) ) {
					throw new BPMNError("0302","是否现金管理类产品 信托业务分类选择【资产管理信托或待整改业务】，必填,如有疑问，请联系相关登记托管人员");
				}
			}
		}
		
		//是否受托境外理财信托（QDII）选择【是】时，境外托管代理人必填
		String sfjwlcxt = cpBo.getString("SFSTJWLCXTQDII") ;// 是否受托境外理财信托（QDII）
		// Unlike the other product fields, this value is not passed through Objects.toString with
		// a default before contains is called.
		if (sfjwlcxt.contains("1")) {
			String JWTGDLR =jgBo.getString("JWTGDLR");//境外托管代理人
			if (UtilString.isEmpty(JWTGDLR)) {
				throw new BPMNError("0302", "境外托管代理人 是否受托境外理财信托（QDII）选择【是】，必填,如有疑问，请联系相关登记托管人员");
			}
		}
				
		
		//CJZJTX包含1、2、7时，交易对手信息子表不能为空
		String CJZJTX = Objects.toString(jgBo.getString("CJZJTX"), "") ;
		String tsywlb = Objects.toString(jgBo.getString("TSYWLB"), "") ; // 特殊信托业务类别，多选以空格分隔
		// Counterparty rows are filtered on the BINDID column through addQuery rather than through
		// bindId, still using the process id.
		List<BO> jytxBoList=SDK.getBOAPI().query("BO_QLC_JGBSBCYS_JYDSXX").addQuery("BINDID = ", bindid).list();
		System.out.println("CJZJTX:"+CJZJTX);
		// A CJZJTX value containing 1, 2 or 7 requires counterparty rows; otherwise rows are
		// optional, but any rows present are still checked below.
		if(CJZJTX.contains("1") || CJZJTX.contains("2") || CJZJTX.contains("7")) {
			System.out.println("jytxBoList:"+jytxBoList);
			if(isEmptyList(jytxBoList)) {
				throw new BPMNError("0323", "交易对手信息子表不能为空,如有疑问，请联系相关登记托管人员");
			}
		}
		//交易对手模块校验
		if(CollectionUtils.isNotEmpty(jytxBoList)){
			// Splitting on a single space yields whole codes, so this is an exact element match:
			// "1 3" gives [1, 3] and matches 3, while "13" gives [13] and does not.
			List<String> xtywlbList = Arrays.asList(tsywlb.split(" "));
			for (BO bo : jytxBoList) {
				String ptjb = bo.getString("PTJB");
				// The platform-level check depends only on the special-business list, so it runs
				// before the per-row required fields.
				if (xtywlbList.contains("3")&&UtilString.isEmpty(ptjb)) {
					throw new BPMNError("5001", "特殊信托业务类别包含信政合作时，交易对手信息子表的平台级别为必填项,如有疑问，请联系相关登记托管人员");
				}
				// The row's fields are checked in a fixed order, and the first empty one names
				// itself in the 5001 message.
				String khbh = bo.getString("KHBH");
				if(UtilString.isEmpty(khbh)){
					throw new BPMNError("5001", "交易对手信息子表的【交易对手编号】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
				String khmc = bo.getString("KHMC");
				if(UtilString.isEmpty(khmc)){
					throw new BPMNError("5001", "交易对手信息子表的【交易对手全称】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
				String khlx = bo.getString("KHLX");
				if(UtilString.isEmpty(khlx)){
					throw new BPMNError("5001", "交易对手信息子表的【客户类型】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
				String jydslx = bo.getString("JYDSLX");
				if(UtilString.isEmpty(jydslx)){
					throw new BPMNError("5001", "交易对手信息子表的【交易对手类型】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
				String jydslxxq = bo.getString("JYDSLXXQ");
				if(UtilString.isEmpty(jydslxxq)){
					throw new BPMNError("5001", "交易对手信息子表的【交易对手类型详情】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
				String jydszjlx = bo.getString("JYDSZJLX");
				if(UtilString.isEmpty(jydszjlx)){
					throw new BPMNError("5001", "交易对手信息子表的【交易对手证件类型】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
				String zjhm = bo.getString("ZJHM");
				if(UtilString.isEmpty(zjhm)){
					throw new BPMNError("5001", "交易对手信息子表的【交易对手证件号码】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
				String zjtxhy = bo.getString("ZJTXHY");
				if(UtilString.isEmpty(zjtxhy)){
					throw new BPMNError("5001", "交易对手信息子表的【资金投向行业】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
				String ssdq = bo.getString("SSDQ");
				if(UtilString.isEmpty(ssdq)){
					throw new BPMNError("5001", "交易对手信息子表的【资金投向地区】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
			}
		}
		String ZQJYSCLB = jgBo.getString("ZQJYSCLB") ; // 证券交易市场类别
		// CJZJTX must equal 3, 4 or 5 exactly here, so a multi-value such as "3 4" does not
		// require the market category.
		if ( ("3".equals(CJZJTX) || "4".equals(CJZJTX) || "5".equals(CJZJTX) ) && UtilString.isEmpty(ZQJYSCLB)) {
			throw new BPMNError("0301", "证券交易市场类别不能为空,如有疑问，请联系相关登记托管人员");
		}
		
		// The detail-table queries below bind on the BINDID stored on the supplement record
		// instead of the process id taken from the context.
		String bindId = jgBo.getString("BINDID");

		//其他债权明细信息：【登记交易场所代码】不为空时长度必须为18位；【借款人类型】为非金融性企业时，【借款人代码】只能填18位
		List<BO> qtzqmxBoList=SDK.getBOAPI().query("BO_QLC_JGBSBCYS_QTZQMXXX").bindId(bindId).list();
		if (CollectionUtils.isNotEmpty(qtzqmxBoList)){
			// Every row is checked for the 18-character trading-venue code before any borrower
			// check runs, so a bad venue code is reported first.
			for (BO bo : qtzqmxBoList) {
				String DJJYCSDM = bo.getString("DJJYCSDM");
				if (UtilString.isNotEmpty(DJJYCSDM)&& DJJYCSDM.length()!=18){
					throw new BPMNError("5001", "【其他债权明细】子表中【登记交易场所代码】长度必须为18位,如有疑问，请联系相关登记托管人员");
				}
			}
			for (BO bo : qtzqmxBoList) {
				String JKRLX2 = bo.getString("JKRLX2");
				// Borrower type 3 requires an 18-character borrower code; an empty code is allowed
				// and only a non-empty code of another length fails.
				if (UtilString.isNotEmpty(JKRLX2)&& JKRLX2.equals("3")){
					String JKRDM = bo.getString("JKRDM");
					if (UtilString.isNotEmpty(JKRDM)&& JKRDM.length()!=18){
						throw new BPMNError("5001", "【其他债权明细】子表中当【借款人类型】字段选择“非金融性企业”时，【借款人代码】只能填18位,如有疑问，请联系相关登记托管人员");
					}
				}
			}
		}

		//（交易场所代码）当【登记交易场所代码】不为空时，字段长度必须为18位
		List<BO> zcsyqmxBoList=SDK.getBOAPI().query("BO_QLC_JGBSBCYS_ZCSYQXMXXX").bindId(bindId).list();
		if (CollectionUtils.isNotEmpty(zcsyqmxBoList)){
			// Same 18-character rule for the venue code, applied to the income-right detail table.
			for (BO bo : zcsyqmxBoList) {
				String DJJYCSDM = bo.getString("DJJYCSDM");
				if (UtilString.isNotEmpty(DJJYCSDM)&& DJJYCSDM.length()!=18){
					throw new BPMNError("5001", "【资产收益权明细信息】子表中【登记交易场所代码】长度必须为18位,如有疑问，请联系相关登记托管人员");
				}
			}
		}

		//【贷款明细表】子表中当【借款人类型】字段选择“非金融性企业”时，【借款人代码】只能填18位
		List<BO> qydkmxBoList=SDK.getBOAPI().query("BO_QLC_JGBSBCYS_QYDKMX").bindId(bindId).list();
		if (CollectionUtils.isNotEmpty(qydkmxBoList)){
			for (BO bo : qydkmxBoList) {
				String JKRLX2 = bo.getString("JKRLX2");
				// Same borrower-type-3 rule as the other-debt table, applied to the loan detail
				// table.
				if (UtilString.isNotEmpty(JKRLX2)&& JKRLX2.equals("3")){
					String JKRDM = bo.getString("JKRDM");
					if (UtilString.isNotEmpty(JKRDM)&& JKRDM.length()!=18){
						throw new BPMNError("5001", "【贷款明细表】子表中当【借款人类型】字段选择“非金融性企业”时，【借款人代码】只能填18位,如有疑问，请联系相关登记托管人员");
					}
				}
			}
		}


	}
	//遍历校验表单字段，是否为空
	private void vaildataFileIsNull(BO cpBo,List<BO> boItemList,StringBuffer stringBuffer){
		// A field is required only when its metadata row marks it displayed, not nullable and
		// writable; any other metadata row is ignored.
		for (BO boItemModel : boItemList) {
			boolean isDisplay = false;//是否界面显示
			// An empty flag reads as false; otherwise Boolean.parseBoolean yields true only for
			// "true" in any case, so values like "1" or "yes" also read as false.
			isDisplay = UtilString.isEmpty(boItemModel.get("ISDISPLAY"))?false:Boolean.parseBoolean(boItemModel.getString("ISDISPLAY"));
			boolean isNullable = false;//是否允许为空
			isNullable = UtilString.isEmpty(boItemModel.get("FIELD_NULLABLE"))?false:Boolean.parseBoolean((boItemModel.getString("FIELD_NULLABLE")));
			boolean isWrite = false;//读写权限
			isWrite = UtilString.isEmpty(boItemModel.get("ISMODIFY"))?false:Boolean.parseBoolean(boItemModel.getString("ISMODIFY"));
			if(isDisplay && !isNullable && isWrite){//界面显示 且 必填字段 且 读写权限可写的字段
				String name = boItemModel.getString("FIELD_NAME");//字段名称
				System.out.println(name+boItemModel.getString("FIELD_TITLE"));
				// An empty value on the checked record adds the field's title in brackets; the
				// caller decides whether to throw based on the buffer's contents.
				if(UtilString.isEmpty(cpBo.getString(name))){
					stringBuffer.append("[").append(boItemModel.getString("FIELD_TITLE")).append("] ");
				}
			}
		}
	}
	/**
	 * 判断list是否为空
	 */
	private <T> boolean isEmptyList(List<T> list) {
		// A null list counts as empty, so callers can pass query results without a separate null
		// check.
		return !isNotEmptyList(list);
	}

	private <T> boolean isNotEmptyList(List<T> list) {
		return null != list && !list.isEmpty();
	}
}

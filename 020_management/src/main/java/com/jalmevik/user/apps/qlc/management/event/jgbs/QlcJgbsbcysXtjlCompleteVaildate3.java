/*
 * Validates, when the trust manager completes the registration step of the process, the regulatory
 * supplementary-element form against the product's initial registration record and their child
 * tables. execute runs the parent validation, then loads the product basic-info BO by process id
 * and hands it to jgVailDate. That method checks metadata-driven required fields, then rules keyed
 * on classification codes from the product record, then the account, guarantee, counterparty and
 * detail child tables. Every rule reports failure by throwing a BPMNError, so the first failing
 * rule ends validation. Messages are gathered only within the metadata check and across guarantee
 * contracts before being thrown once.
 */
package com.jalmevik.user.apps.qlc.management.event.jgbs;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.BPMNError;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.pub.management.processevent.ProcessFormCompleteValidate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class QlcJgbsbcysXtjlCompleteVaildate3 extends ProcessFormCompleteValidate {

	public String getDescription() {
		return "监管报送补充要素修改流程，信托经理登记节点校验数据有效性";
	}

	public String getProvider() {
		return "Evvalio";
	}

	public String getVersion() {
		return "1.0";
	}

	/**
	 * The parent's return value is discarded, so only an exception from super.execute stops
	 * completion before these checks run.
	 */
	@Override
	public boolean execute(ProcessExecutionContext ctx) throws Exception {

		super.execute(ctx);
		// 1. 获取流程id
		String bindid = ctx.getProcessInstance().getId();
		// 2. 获取初始登记业务表单
		BO cpBo = SDK.getBOAPI().query("BO_QLC_JG_CSDJYS_CPJBXX").bindId(bindid).detail();

		// 校验监管补送要素
		jgVailDate(bindid, cpBo);

		// Reached only when no rule threw, so true always means the form passed.
		return true;
	}

	/**
	 * Checks run in a fixed order and the first failure wins. For example, a missing supplementary
	 * form (0313) is reported before a null product record (0303), because cpBo is checked only
	 * after the metadata-driven check.
	 */
	private void jgVailDate(String bindid, BO cpBo) {

		// 获取监管补送要素BO
		BO jgBo = SDK.getBOAPI().query("BO_QLC_JGBSBCYS").bindId(bindid).detail();
		if (jgBo == null) {
			throw new BPMNError("0313", "中信登-全流程监管报送补充要素表不能为空！如有疑问，请联系相关登记托管人员");
		}

		// The rows describe the fields of BO_QLC_JGBSBCYS. If the query returns no rows, the
		// generic required-field check below is skipped entirely.
		List<BO> boItemSList = SDK.getBOAPI().query("BO_PUB_BO_FIELD_DETAIL").addQuery("BO_NAME=", "BO_QLC_JGBSBCYS")
				.list();

		// 监管补送要素为空字段
		StringBuffer stringBuffer_jg = new StringBuffer();

		if (isNotEmptyList(boItemSList)) {
			// 校验BO_QLC_JGBSBCYS表必填字段
			vaildataFileIsNull(jgBo, boItemSList, stringBuffer_jg);
			// The buffer is non-empty only if at least one field title was appended. For example,
			// two empty fields give "[A] [B] " followed by the suffix in a single 0314 error.
			if (UtilString.isNotEmpty(stringBuffer_jg.toString())) {
				stringBuffer_jg.append("为空，请填写中信登-全流程监管报送补充要素!如有疑问，请联系相关登记托管人员");
				throw new BPMNError("0314", stringBuffer_jg.toString());

			}
		}
		if (cpBo == null) {
			throw new BPMNError("0303", "初始登记产品基本信息不能为空！如有疑问，请联系相关登记托管人员");
		}

		// These three values and others read from cpBo have contains called on them directly; a
		// missing value is read as empty, so the rules that depend on it are skipped.
		String zcfwxtfl1 = Objects.toString(cpBo.getString("ZCFWXTFL1"), "");// 资产服务信托分类1
		String SFHLWDK = Objects.toString(cpBo.getString("SFHLWDK"), "");// 是否互联网贷款
		String XTYWFL = Objects.toString(cpBo.getString("XTYWFL"), "");// 信托业务分类

		// 资产证券化分类
		if (zcfwxtfl1.contains("2")) {

			// 资产证券化信息必填
			String JCZCCRFMC = jgBo.getString("JCZCCRFMC");
			String JCZCCRFTYSHXYDM = jgBo.getString("JCZCCRFTYSHXYDM");
			String JCZCCRFHYDL = jgBo.getString("JCZCCRFHYDL");
			String JCZCCRFHYMX = jgBo.getString("JCZCCRFHYMX");
			String JCZCLX = jgBo.getString("JCZCLX");
			String ZQJC = jgBo.getString("ZQJC");
			String ZQDM = jgBo.getString("ZQDM");
			String YJDQR = jgBo.getString("YJDQR");
			String FDDQR = jgBo.getString("FDDQR");

			// Any one of the nine securitisation fields being empty fails. contains is a substring
			// test, so a ZCFWXTFL1 value such as "12" also triggers this rule.
			if (UtilString.isEmpty(JCZCCRFMC) || UtilString.isEmpty(JCZCCRFTYSHXYDM)
					|| UtilString.isEmpty(JCZCCRFHYDL) || UtilString.isEmpty(JCZCCRFHYMX) || UtilString.isEmpty(JCZCLX)
					|| UtilString.isEmpty(ZQJC) || UtilString.isEmpty(ZQDM) || UtilString.isEmpty(YJDQR)
					|| UtilString.isEmpty(FDDQR)) {
				throw new BPMNError("0302", "请完善资产证券化信息,如有疑问，请联系相关登记托管人员");
			}

		}

		// 重组/重整企业
		if (zcfwxtfl1.contains("3")) {
			// Triggered when ZCFWXTFL1 contains "3"; both the company name and its credit code are
			// required.
			String CZCZQYMC = jgBo.getString("CZCZQYMC");
			String CZCZQYTYSHXYDM = jgBo.getString("CZCZQYTYSHXYDM");

			if (UtilString.isEmpty(CZCZQYMC) || UtilString.isEmpty(CZCZQYTYSHXYDM)) {
				throw new BPMNError("0302", "请完善重组/重整企业信息,如有疑问，请联系相关登记托管人员");
			}
		}

		// 互联网贷款 互联网贷款承载比例
		if (SFHLWDK.contains("1")) {
			// Triggered when SFHLWDK contains "1"; only the ratio field is then required.
			String HZJGCZBL = jgBo.getString("HZJGCZBL");
			if (UtilString.isEmpty(HZJGCZBL)) {
				throw new BPMNError("0302", "请完善互联网贷款信息,如有疑问，请联系相关登记托管人员");
			}
		}

		// 账户信息需要填报
		List<BO> list = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_ZHXX").bindId(bindid).list();

		// At least one account row is required whatever the product's classifications.
		if (isEmptyList(list)) {
			throw new BPMNError("0332", "监管要素补充要素-账户信息表不能为空,如有疑问，请联系相关登记托管人员");
		}

		// BO_QLC_JGBSBCYS_DBHHXX 子表有值必填，并不允许重复
		List<BO> boList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DBHHXX").bindId(bindid).list();

		// 非公益慈善信托
		if (!XTYWFL.contains("2")) {
			// BO_QLC_JGBSBCYS_DBHHXX 子表没有数据 必填，
			if (isEmptyList(boList)) {
				// In this branch XTYWFL lacks "2", so at least one guarantee-contract row must
				// exist.
				throw new BPMNError("0311", "除公益慈善信托无需填报,担保合同信息必填,如有疑问，请联系相关登记托管人员");
			} else
			// 不允许重复
			{
				StringBuffer stringBuffer = new StringBuffer();
				// Each contract is compared against every row in the list. The id check skips
				// comparing a row with itself, so the first duplicate DBHTH found throws at once.
				boList.forEach(bo -> {
					// 担保合同编码判重
					String DBHTH = bo.getString("DBHTH");// 担保合同编码
					boList.forEach(b1 -> {
						if (DBHTH.equals(b1.getString("DBHTH")) && !bo.getId().equals(b1.getId())) {
							throw new BPMNError("0311", "担保合同的担保合同编号不允许重复,如有疑问，请联系相关登记托管人员");
						}
					});

					// 担保类型包含抵押、质押或让与担保时校验抵质押物信息
					String dblx = Objects.toString(bo.getString("DBLX2"), "");// 担保类型
					String dblxxq = Objects.toString(bo.getString("DPLXXQ"), "");// 担保类型详情
					// Collateral rows are queried with the guarantee row's own id as bind id, so
					// each contract has its own collateral list. That list is then checked for
					// duplicate DYWBM values and for a contract number matching its parent.
					if (dblx.contains("2") || dblx.contains("1") || dblxxq.contains("9")) {// 担保类型包含 2质押 抵押 9 让与担保
						List<BO> dzyBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DZYWXX").bindId(bo.getId()).list();// 抵质押物信息
						dzyBoList.forEach(dzy -> {
							// 循环遍历 当前担保合同的抵押物信息
							String DYWBM = dzy.getString("DYWBM");// 抵押物编码
							// 校验抵押物编码判重
							dzyBoList.forEach(d1 -> {
								if (DYWBM.equals(d1.getString("DYWBM")) && !dzy.getId().equals(d1.getId())) {
									throw new BPMNError("0311",
											"担保合同编号为【" + bo.getString("DBHTH") + "】的担保合同下的抵质押物信息，抵质押物编号不允许重复,如有疑问，请联系相关登记托管人员");

								}
							});

							// The collateral row's DBHTH must equal the parent contract's DBHTH.
							if (!dzy.getString("DBHTH").equals(bo.getString("DBHTH"))) {
								throw new BPMNError("0311",
										"担保合同编号为【" + bo.getString("DBHTH") + "】的担保合同下的抵质押物信息，担保合同编号与担保合同不符，如有疑问，请联系相关登记托管人员");
							}
						});
						// An empty collateral list does not throw here. It is appended to the
						// buffer so that all contracts are reported together, while the duplicate
						// and mismatch errors above abort at once.
						if (isEmptyList(dzyBoList)) {
							stringBuffer.append("担保合同编号为【").append(bo.getString("DBHTH"))
									.append("】的担保合同其担保类型包含抵押、质押或让与担保的,抵质押物信息不能为空;\n");
						}
					}

					// 担保类型包含保证、流动性支持、差额补足或回购承诺时校验担保人信息
					if (dblx.contains("0") || dblxxq.contains("6") || dblxxq.contains("7") || dblxxq.contains("8")) {
						// 担保人信息
						List<BO> dbrBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DBRXX").bindId(bo.getId()).list();
						// Same pattern as collateral, but for guarantor rows: DBRMC must be unique
						// per contract, and each row's DBHTBH field must equal the parent's DBHTH.
						dbrBoList.forEach(dzy -> {
							// 校验担保人信息判重
							String DBRMC = dzy.getString("DBRMC");
							dbrBoList.forEach(d1 -> {
								if (DBRMC.equals(d1.getString("DBRMC")) && !dzy.getId().equals(d1.getId())) {
									throw new BPMNError("0311",
											"担保合同编号为【" + bo.getString("DBHTH") + "】的担保合同下的担保人信息，担保人名称不允许重复,如有疑问，请联系相关登记托管人员");
								}
							});

							if (!dzy.getString("DBHTBH").equals(bo.getString("DBHTH"))) {
								throw new BPMNError("0311",
										"担保合同编号为【" + bo.getString("DBHTH") + "】的担保合同下的担保人信息，担保合同编号与担保合同不符，如有疑问，请联系相关登记托管人员");

							}
						});
						if (isEmptyList(dbrBoList)) {
							stringBuffer.append("担保合同编号为【").append(bo.getString("DBHTH"))
									.append("】的担保合同其担保类型包含保证、流动性支持、差额补足或回购承诺的,担保人信息不能为空;\n");
						}
					}
				});

				// Thrown only after every contract has been visited, carrying one line per
				// contract with missing collateral or guarantor data.
				if (UtilString.isNotEmpty(stringBuffer.toString())) {
					throw new BPMNError("0303",
							stringBuffer.append("如有疑问，请联系相关登记托管人员").toString());
				}

			}
		}
		// 公益信托
		else {
			// 担保合同信息不允许填写
			if (isNotEmptyList(boList)) {
				// In the branch where XTYWFL contains "2", any guarantee row at all is rejected.
				throw new BPMNError("0311", "担保合同信息公益慈善信托无需填报,如有疑问，请联系相关登记托管人员");
			}
		}

		// Null is defaulted to empty so the contains and equals tests below cannot fail on it.
		String zcfwxtfl2 = Objects.toString(cpBo.getString("ZCFWXTFL2"), "");// 资产服务信托分类2

		// 企业破产服务信托
		if (zcfwxtfl2.contains("17")) {
			// Triggered when ZCFWXTFL2 contains the substring "17"; both the risk-disposal type
			// and the ruling number are required.
			String fxczlx = jgBo.getString("FXCZLX");
			String cdswh = jgBo.getString("CDSWH");
			if (UtilString.isEmpty(fxczlx) || UtilString.isEmpty(cdswh) ) {
				throw new BPMNError("0303", "重组/重整企业信息模块【风险处置类型】和【裁定书文号】，资产服务信托分类2选择【企业破产服务信托】，不能为空,如有疑问，请联系相关登记托管人员");
			}
		}
		
		// 信托业务分类
		if (XTYWFL.contains("1")) {// XTYWFL 信托业务分类

			// XTCPPJBS 信托产品评级标识
			String xtcpbs = jgBo.getString("XTCPPJBS");
			// Triggered when XTYWFL contains "1".
			if (UtilString.isEmpty(xtcpbs)) {
				throw new BPMNError("0302", "信托业务分类选择【资产管理信托】，信托产品评级标识 不能为空,如有疑问，请联系相关登记托管人员");
			}
		}

		// 信托目的 传统财富信托目的
		if ("0".equals(zcfwxtfl2) || "1".equals(zcfwxtfl2)) {
			// Exact equality is used here, so a value like "10" does not trigger this rule,
			// although it does trigger the contains("10") rule further down.
			String CFGLXTMD = jgBo.getString("CFGLXTMD");
			if (UtilString.isEmpty(CFGLXTMD)) {
				throw new BPMNError("0302", "财富管理信托目的 资产服务信托分类2选择【家族信托，家庭服务信托】，必填,如有疑问，请联系相关登记托管人员");
			}

			// 是否可撤销 家族信托模式
			if("0".equals(zcfwxtfl2)){
				// Only the value "0" additionally requires SFKCX and JZXTMS.
				String SFKCX = jgBo.getString("SFKCX");
				String JZXTMS = jgBo.getString("JZXTMS");
				if (UtilString.isEmpty(SFKCX) || UtilString.isEmpty(JZXTMS)) {
					throw new BPMNError("0302", "是否可撤销  家族信托模式 资产服务信托分类2选择【家族信托】，必填,如有疑问，请联系相关登记托管人员");

				}
			}
		}

		// 信托目的是否为薪酬福利管理
		if ("6".equals(zcfwxtfl2) || zcfwxtfl2.contains("11")) {
			// Triggered when the value is exactly "6" or contains "11".
			String XTMDSFWXCFLGL = jgBo.getString("XTMDSFWXCFLGL");
			if (UtilString.isEmpty(XTMDSFWXCFLGL)) {
				throw new BPMNError("0302", "信托目的是否为薪酬福利管理 资产服务信托分类2选择【法人及非法人组织财富管理信托，其他行政管理服务信托】，必填,如有疑问，请联系相关登记托管人员");
			}
		}

		// 设立方式
		if (zcfwxtfl1.contains("0") || XTYWFL.equals("2")) {
			// XTYWFL is compared for exact equality with "2" here, whereas the guarantee branch
			// above used contains("2").
			String SLFS = jgBo.getString("SLFS");
			if (UtilString.isEmpty(SLFS)) {
				throw new BPMNError("0302", "设立方式  资产服务信托分类1选择【财富管理服务信托】，或信托业务分类选择【公益慈善信托】，必填,如有疑问，请联系相关登记托管人员");
			}
		}

		// 担保品服务信托担保物权类型 担保品服务信托服务功能
		if (zcfwxtfl2.contains("9")) {
			// Substring test, so both "9" and "19" require these two fields.
			String DBPFWXTDBWQLX = jgBo.getString("DBPFWXTDBWQLX");
			String DBPFWXTFWGN = jgBo.getString("DBPFWXTFWGN");
			if (UtilString.isEmpty(DBPFWXTDBWQLX) || UtilString.isEmpty(DBPFWXTFWGN)) {
				throw new BPMNError("0302", "担保品服务信托担保物权类型   担保品服务信托服务功能  资产服务信托分类2选择【担保品服务信托】，必填,如有疑问，请联系相关登记托管人员");
			}

		}

		// 企业职业年金服务信托受托业务类型
		if (zcfwxtfl2.contains("10")) {
			// Triggered when ZCFWXTFL2 contains "10".
			String QYZYNJFWXTSTYWLX = jgBo.getString("QYZYNJFWXTSTYWLX");
			if (UtilString.isEmpty(QYZYNJFWXTSTYWLX)) {
				throw new BPMNError("0302",
						"企业职业年金服务信托受托业务类型  资产服务信托分类2选择【担保品服务信托】，必填,如有疑问，请联系相关登记托管人员");
			}
		}

		// 预付类信托模式 预付类场景
		if ("7".equals(zcfwxtfl2)) {
			// Exact match on "7" only.
			String YFLMS = jgBo.getString("YFLMS");
			String YFLCJ = jgBo.getString("YFLCJ");
			if (UtilString.isEmpty(YFLMS) || UtilString.isEmpty(YFLCJ)) {
				throw new BPMNError("0302",
						"预付类模式  预付类场景 资产服务信托分类2选择【预付类资金服务信托】，必填,如有疑问，请联系相关登记托管人员");

			}

		}

		// Both fields are required when XTYWFL contains any of "0", "1" or "3".
		if (XTYWFL.contains("0") || XTYWFL.contains("1") || XTYWFL.contains("3")) {// 资产管理信托、资产服务信托或待整改业务

			String ZQTZTOFBS = jgBo.getString("ZQTZTOFBS");// 证券投资TOF标识 证券投资类基金标识
			String SFGYLJR = jgBo.getString("SFGYLJR");// 是否供应链金融

			if (UtilString.isEmpty(ZQTZTOFBS) || UtilString.isEmpty(SFGYLJR)) {
				throw new BPMNError("0302",
						"证券投资TOF标识 是否供应链金融 信托业务分类选择【资产管理信托或资产服务信托或待整改业务】，必填,如有疑问，请联系相关登记托管人员");

			}

			// SFXJGLLCP is also needed when XTYWFL lacks "0". For example, "1" requires it and "0"
			// does not.
			if (!XTYWFL.contains("0")) {// 非资产服务信托

				String SFXJGLLCP = jgBo.getString("SFXJGLLCP");// 是否现金管理类产品

				if (UtilString.isEmpty(SFXJGLLCP)) {
					throw new BPMNError("0302",
							"是否现金管理类产品 信托业务分类选择【资产管理信托或待整改业务】，必填,如有疑问，请联系相关登记托管人员");

				}
			}

		}

		// 是否受托境外理财信托（QDII）
		String sfjwlcxt = cpBo.getString("SFSTJWLCXTQDII");// 是否受托境外理财信托（QDII）
		// A value containing "1" makes the overseas custody agent required.
		if (sfjwlcxt.contains("1")) {
			String JWTGDLR = jgBo.getString("JWTGDLR");// 境外托管代理人
			if (UtilString.isEmpty(JWTGDLR)) {
				throw new BPMNError("0302", "境外托管代理人 是否受托境外理财信托（QDII）选择【是】，必填,如有疑问，请联系相关登记托管人员");
			}
		}

		// CJZJTX and TSYWLB default to empty. CPLX may stay null, and HashSet.contains(null)
		// returns false, so the TXHY2 rule then never fires.
		String CJZJTX = Objects.toString(jgBo.getString("CJZJTX"), "");// 承接资金投向
		String tsywlb = Objects.toString(jgBo.getString("TSYWLB"), "");// 特殊业务类别
		String cplx = jgBo.getString("CPLX");// 产品类型
		// Product-type codes for which every counterparty row must carry TXHY2.
		Set<String> cplxSet = new HashSet<>();
		cplxSet.add("10");// 资产管理信托-永续债
		cplxSet.add("11");// 资产管理信托-股权投资
		cplxSet.add("14");// 资产管理信托-融资类
		cplxSet.add("18");// 资产管理信托-其他类
		cplxSet.add("26");// 资产管理信托-非标组合(非TOT/TOF)
		// 交易对手信息子表数据
		List<BO> jytxBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_JYDSXX").addQuery("BINDID = ", bindid).list();

		System.out.println("CJZJTX:" + CJZJTX);

		// The counterparty table becomes mandatory when CJZJTX contains "1", "2" or "7". When it
		// has rows, they are checked below whatever CJZJTX is.
		if (CJZJTX.contains("1") || CJZJTX.contains("2") || CJZJTX.contains("7")) {
			System.out.println("jytxBoList:" + jytxBoList);
		
			// 交易对手信息子表未填写
			if (isEmptyList(jytxBoList)) {
				throw new BPMNError("0323", "交易对手信息子表不能为空,如有疑问，请联系相关登记托管人员");
			}
		}

		// 当交易对手信息子表存在数据时
		if (CollectionUtils.isNotEmpty(jytxBoList)) {
			// 特殊业务类别
			List<String> xtywlbList = Arrays.asList(tsywlb.split(" "));

			// Rows are checked in list order, and each field in turn. The first empty field of the
			// first offending row decides the single 5001 error raised.
			for (BO bo : jytxBoList) {
				// 平台级别
				String ptjb = bo.getString("PTJB");

				// TSYWLB is split on single spaces, so "3" must be a whole token. For example, "1
				// 3" gives ["1","3"] and matches, while "13" does not.
				if (xtywlbList.contains("3") && UtilString.isEmpty(ptjb)) {
					throw new BPMNError("5001",
							"特殊信托业务类别包含信政合作时，交易对手信息子表的平台级别为必填项,如有疑问，请联系相关登记托管人员");
				}
				// 投向行业2
				String txhy2 = bo.getString("TXHY2");
				// Applies only when CPLX is exactly one of the five codes in cplxSet.
				if (cplxSet.contains(cplx) && UtilString.isEmpty(txhy2)) {
					throw new BPMNError("5001",
							"产品类型包含资产管理信托-永续债、资产管理信托-股权投资、资产管理信托-融资类、资产管理信托-其他类、资产管理信托-非标组合(非TOT/TOF)时，交易对手信息子表的投向行业2为必填项，如有疑问，请联系项目会计人员");
				}
				// 客户编号
				String khbh = bo.getString("KHBH");
				// From here on, every field is required for every counterparty row regardless of
				// classification.
				if (UtilString.isEmpty(khbh)) {
					throw new BPMNError("5001",
							"交易对手信息子表的【交易对手编号】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
				// 客户名称（全称）
				String khmc = bo.getString("KHMC");
				if (UtilString.isEmpty(khmc)) {
					throw new BPMNError("5001",
							"交易对手信息子表的【交易对手全称】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
				// 客户类型
				String khlx = bo.getString("KHLX");
				if (UtilString.isEmpty(khlx)) {
					throw new BPMNError("5001",
							"交易对手信息子表的【客户类型】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
				// 交易对手类型
				String jydslx = bo.getString("JYDSLX");
				if (UtilString.isEmpty(jydslx)) {
					throw new BPMNError("5001",
							"交易对手信息子表的【交易对手类型】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
				//交易对手类型详情
				String jydslxxq = bo.getString("JYDSLXXQ");
				if (UtilString.isEmpty(jydslxxq)) {
					throw new BPMNError("5001",
							"交易对手信息子表的【交易对手类型详情】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
				// 交易对手证件类型
				String jydszjlx = bo.getString("JYDSZJLX");
				if (UtilString.isEmpty(jydszjlx)) {
					throw new BPMNError("5001",
							"交易对手信息子表的【交易对手证件类型】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
				// 证件号码
				String zjhm = bo.getString("ZJHM");
				if (UtilString.isEmpty(zjhm)) {
					throw new BPMNError("5001",
							"交易对手信息子表的【交易对手证件号码】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
				// 资金投向行业
				String zjtxhy = bo.getString("ZJTXHY");
				if (UtilString.isEmpty(zjtxhy)) {
					throw new BPMNError("5001",
							"交易对手信息子表的【资金投向行业】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
				// 所属地区
				String ssdq = bo.getString("SSDQ");
				if (UtilString.isEmpty(ssdq)) {
					throw new BPMNError("5001",
							"交易对手信息子表的【资金投向地区】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
			}
		}
		
		// Required only when the whole CJZJTX value equals "3", "4" or "5". A value such as "3 4"
		// would not match these equals tests.
		String ZQJYSCLB = jgBo.getString("ZQJYSCLB");
		
		// 承接资金投向为3、4、5时证券交易市场类别必填
		if(("3".equals(CJZJTX) || "4".equals(CJZJTX) || "5".equals(CJZJTX)) && UtilString.isEmpty(ZQJYSCLB)) {
			throw new BPMNError("0301", "证券交易市场类别不能为空,如有疑问，请联系相关登记托管人员");
		}
		
		// The three detail tables below are queried with the BINDID stored on jgBo, not the bindid
		// parameter.
		String bindId = jgBo.getString("BINDID");
		
		// 其他债权明细：登记交易场所代码须为18位
		List<BO> qtzqmxBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_QTZQMXXX").bindId(bindId).list();
		if (CollectionUtils.isNotEmpty(qtzqmxBoList)) {
			for (BO bo : qtzqmxBoList) {
				String DJJYCSDM = bo.getString("DJJYCSDM");
				// Empty codes pass; only a non-empty code whose length is not 18 fails. For
				// example, a 17-character code throws.
				if (UtilString.isNotEmpty(DJJYCSDM) && DJJYCSDM.length() != 18) {
					throw new BPMNError("5001",
							"【其他债权明细】子表中【登记交易场所代码】长度必须为18位,如有疑问，请联系相关登记托管人员");
				}
			}
			//借款人代码
			for (BO bo : qtzqmxBoList) {
				//借款人类型
				String JKRLX2 = bo.getString("JKRLX2");
				// A second pass over the same rows. Only borrower type exactly "3" requires an
				// 18-character JKRDM, and an empty JKRDM still passes.
				if (UtilString.isNotEmpty(JKRLX2) && JKRLX2.equals("3")) {
					//借款人代码
					String JKRDM = bo.getString("JKRDM");
					if (UtilString.isNotEmpty(JKRDM) && JKRDM.length() != 18) {
						throw new BPMNError("5001",
								"【其他债权明细】子表中当【借款人类型】字段选择“非金融性企业”时，【借款人代码】只能填18位,如有疑问，请联系相关登记托管人员");
					}
				}
			} 
		}
		
		// 资产收益权明细：登记交易场所代码须为18位
		List<BO> zcsyqmxBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_ZCSYQXMXXX").bindId(bindId).list();
		if (CollectionUtils.isNotEmpty(zcsyqmxBoList)) {
			for (BO bo : zcsyqmxBoList) {
				String DJJYCSDM = bo.getString("DJJYCSDM");
				// Same 18-character rule as the other-debt table: empty passes, any other length
				// fails.
				if (UtilString.isNotEmpty(DJJYCSDM) && DJJYCSDM.length() != 18) {
					throw new BPMNError("5001",
							"【资产收益权明细信息】子表中【登记交易场所代码】长度必须为18位,如有疑问，请联系相关登记托管人员");
				}
			}
		}
		
		//贷款明细表
		List<BO> qydkmxBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_QYDKMX").bindId(bindId).list();
		if (CollectionUtils.isNotEmpty(qydkmxBoList)) {
			for (BO bo : qydkmxBoList) {
				String JKRLX2 = bo.getString("JKRLX2");
				// Same borrower-code rule as the second pass over the other-debt table.
				if (UtilString.isNotEmpty(JKRLX2) && JKRLX2.equals("3")) {
					String JKRDM = bo.getString("JKRDM");
					if (UtilString.isNotEmpty(JKRDM) && JKRDM.length() != 18) {
						throw new BPMNError("5001",
								"【贷款明细表】子表中当【借款人类型】字段选择“非金融性企业”时，【借款人代码】只能填18位,如有疑问，请联系相关登记托管人员");
					}
				}
			}
		}
		
	}

	/**
	 * 判断前端字段数据是否为空 满足条件 1.前端字段显示 2.字段不允许为空 3.字段可编辑
	 * 
	 */
	private void vaildataFileIsNull(BO cpBo, List<BO> boItemList, StringBuffer stringBuffer) {
		// A field is required only when its metadata marks it displayed, not nullable and
		// modifiable. A missing flag reads as false, and Boolean.parseBoolean yields true only for
		// "true" in any case, so a row without ISDISPLAY is never required. The cpBo parameter
		// receives the supplementary-form BO from jgVailDate.
		for (BO boItemModel : boItemList) {
			boolean isDisplay = UtilString.isEmpty(boItemModel.get("ISDISPLAY")) ? false
					: Boolean.parseBoolean(boItemModel.getString("ISDISPLAY"));// 显示
			boolean isNullable = UtilString.isEmpty(boItemModel.get("FIELD_NULLABLE")) ? false : Boolean.parseBoolean(boItemModel.getString("FIELD_NULLABLE"));// 允许为空
			boolean isWrite = UtilString.isEmpty(boItemModel.get("ISMODIFY")) ? false : Boolean.parseBoolean(boItemModel.getString("ISMODIFY"));// 字段可编辑标识

			if (isDisplay && (!isNullable) && isWrite) {
				String name = boItemModel.getString("FIELD_NAME");
				System.out.println(name + boItemModel.getString("FIELD_TITLE"));
				// FIELD_NAME is the column key read from the form BO. Each empty field adds
				// "[title] " so the caller can report all of them in one message.
				if (UtilString.isEmpty(cpBo.getString(name))) {
					stringBuffer.append("[").append(boItemModel.getString("FIELD_TITLE")).append("] ");
				}
			}
		}
	}

	/**
	 * A null list counts as empty, so callers need no separate null check.
	 */
	private <T> boolean isEmptyList(List<T> list) {

		return !isNotEmptyList(list);
	}

	private <T> boolean isNotEmptyList(List<T> list) {

		return null != list && !list.isEmpty();
	}
}

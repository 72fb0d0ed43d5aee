/*
 * Checks the data entered at one registration task before it may complete, using the process
 * instance id to load the product record, its fee rows, the linked project record and, for some
 * registration types, a supervisory supplement record with its child tables. Every failed rule
 * throws BPMNError with a code and message, so the first failure stops the check and execute
 * returns true only when every rule passes. Required-field checks come from a field metadata table
 * through vaildataFileIsNull. The list helpers treat null and empty alike.
 */
package com.jalmevik.user.apps.qlc.management.event.csdj;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.BPMNError;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.pub.management.processevent.ProcessFormCompleteValidate;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * 全流程-初始登记信托经理登记节点校验数据有效性
 */
public class QlcCsjgdjXtjlCompleteVaildate3 extends ProcessFormCompleteValidate {
	public String getDescription() {
		return "全流程-初始监管登记，信托经理登记节点校验数据有效性";
	}

	public String getProvider() {
		return "Evvalio";
	}

	public String getVersion() {
		return "1.0";
	}

	@Override
	public boolean execute(ProcessExecutionContext ctx) throws Exception {
		// The parent's execute runs first, so its checks come before any of the ones below.
		super.execute(ctx);
		String bindid = ctx.getProcessInstance().getId();

		// The product record is bound to this process instance, and every later product-level rule
		// reads from it, so a missing record is rejected before anything else.
		BO cpBo = SDK.getBOAPI().query("BO_QLC_CSDJYS_CPJBXX").bindId(bindid).detail();
		if (cpBo == null) {
			throw new BPMNError("0313", "中信登-全流程初始登记要素表不能为空！如有疑问，请联系相关登记托管人员");
		}
		// The metadata rows say which fields of the product table must be filled; if there are
		// none, the required-field step is skipped.
		List<BO> boItemList = SDK.getBOAPI()
				.query("BO_PUB_BO_FIELD_DETAIL").addQuery("BO_NAME=", "BO_QLC_CSDJYS_CPJBXX").list();
		if (isNotEmptyList(boItemList)) {
			StringBuffer stringBuffer = new StringBuffer();
			vaildataFileIsNull(cpBo, boItemList, stringBuffer);
			// vaildataFileIsNull only appends "[title] " entries, so a non-empty buffer means at
			// least one required field is blank, and the suffix completes the message.
			if (UtilString.isNotEmpty(stringBuffer.toString())) {
				stringBuffer.append("为空，请填写中信登-全流程初始登记要素表!如有疑问，请联系相关登记托管人员");
				throw new BPMNError("0314", stringBuffer.toString());
			}
		}

		String SFGDQXCP = cpBo.getString("SFGDQXCP");
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		// Only when SFGDQXCP is "0" (the error text calls this fixed-term) must the planned end
		// date agree with the stated term.
		if ("0".equals(SFGDQXCP)) {
			String yjdqrq = cpBo.getString("YJDQRQ");
			String cpclrq = cpBo.getString("CPCLRQ");
			String xtcpqx = cpBo.getString("XTCPQX");
			if (UtilString.isEmpty(xtcpqx)) {
				throw new BPMNError("0323", "信托产品期限不能为空，如有疑问，请联系相关登记托管人员");

			}
			// Both dates must be in yyyy-MM-dd form; blank or malformed text makes parse throw a
			// date or null exception rather than a BPMNError.
			LocalDate endDate = LocalDate.parse(yjdqrq, formatter);
			LocalDate startDate = LocalDate.parse(cpclrq, formatter);
			// ChronoUnit.MONTHS counts whole months only, so an end date one day short of twelve
			// months after the start counts as 11.
			long month = ChronoUnit.MONTHS.between(startDate, endDate);
			System.out.println(cpclrq + "与" + yjdqrq + "相差月份：" + month);
			// XTCPQX may be fractional, and the check allows a gap of up to one month: a term of
			// 12 passes with 11 or 13 months, fails with 10, and a term of 12.5 against 12 months
			// passes with a gap of 0.5.
			if (Math.abs(month - Double.parseDouble(xtcpqx)) > 1) {
				throw new BPMNError("0333",
						"期限类型为【固定期限】的，根据（预计到期日期-产品成立日期）计算月份差，与【信托产品期限】比较，偏差不得超过1，如有疑问，请联系相关登记托管人员");
			}
		}
		// At least one fee row must exist for this instance before the per-row rule below is
		// applied.
		List<BO> xtBoList = SDK.getBOAPI().query("BO_QLC_CSDJYS_XTFYXX").bindId(bindid).list();
		if (isEmptyList(xtBoList)) {
			throw new BPMNError("0323", "信托费用信息要求全部信托项目填报，如有疑问，请联系相关登记托管人员");
		}
		List<BO> boList = SDK.getBOAPI().query("BO_QLC_CSDJYS_XTFYXX").bindId(bindid).list();
		StringBuffer stringBuffer = new StringBuffer();
		boList.forEach(bo -> {
			String XTFYLX = bo.getString("XTFYLX");
			// Blank rate or amount fields are treated as "0", so empty and zero count the same;
			// non-numeric text throws NumberFormatException.
			boolean gdfl = (Double
					.parseDouble(UtilString.isEmpty(bo.getString("GDFL")) ? "0" : bo.getString("GDFL"))) == 0;
			boolean gdje = (Double
					.parseDouble(UtilString.isEmpty(bo.getString("GDJE")) ? "0" : bo.getString("GDJE"))) == 0;
			boolean ycxsqje = (Double
					.parseDouble(UtilString.isEmpty(bo.getString("YCXSQJE")) ? "0" : bo.getString("YCXSQJE")))== 0;
			// With a zero rate, the row passes if either amount is zero; with a non-zero rate,
			// both amounts must be zero. Rate 0.5 with GDJE 0 and YCXSQJE 100 fails; rate 0 with
			// both amounts 5 fails; all three zero passes.
			boolean result1 = gdfl ? gdje || ycxsqje : gdje && ycxsqje;
			if (!result1) {
				// The failing row's fee type code is turned into its dictionary label, and every
				// failing row is collected so one error names them all.
				String xtfllx_cn = SDK.getDictAPI().getValue("com.jalmevik.user.apps.qlc.management", "QLC.CSDJYS_XTFYLX",
						XTFYLX);
				stringBuffer.append("【").append(xtfllx_cn).append("】");
			}
		});
		if (UtilString.isNotEmpty(stringBuffer.toString())) {
			throw new BPMNError("0333", "在信托费用信息表中" + stringBuffer.toString()
					+ "这几项费用中【固定费率】【固定金额】【一次性收取金额】有且只能有一项有值，如有疑问，请联系相关登记托管人员");
		}

		String xmbh = cpBo.getString("XMBH");
		String XTYWFL = Objects.toString(cpBo.getString("XTYWFL"), "");
		// XTYWFL is multi-select, so contains() tests whether the literal code is among its
		// values; a missing XTYWFL is read as empty.
		if (XTYWFL.contains("1")) {
			if (XTYWFL.contains("1") || XTYWFL.contains("3")) {
				// Rows of another product table with the same project number and DJLX "6" (the
				// error text calls these supplementary pre-registrations) require SFFQMJFK to be
				// "1".
				List<BO> ydjMdBO = SDK
						.getBOAPI().query("BO_QLC_MD_YDJYS_CPJBXX").addQuery("XMBH =", xmbh)
								.addQuery("DJLX = ", "6").list();
				if (isNotEmptyList(ydjMdBO)) {
					String SFFQMJFK = cpBo.getString("SFFQMJFK");
					if (!"1".equals(SFFQMJFK)) {
						throw new BPMNError("0333",
								"该项目下有补充预登记流程时，新提交的全流程登记中的【是否分期募集放款】一定为是,如有疑问，请联系相关登记托管人员");
					}
				}

			}
		}

		String XTDJCPBM = cpBo.getString("XTDJCPBM");

		// The project record is found by project number, and its XTDJCPBM is the code the form's
		// own code must match exactly; an empty form code is rejected first with its own message.
		BO xmLinsBo = SDK.getBOAPI().query("BO_TRU_XTXM_MD_XTXMXXB").addQuery("XMBH = ", xmbh)
				.detail();

		String xmCpBm = xmLinsBo.getString("XTDJCPBM");
		if (UtilString.isEmpty(XTDJCPBM)) {
			throw new BPMNError("0333", "信托登记系统产品编码不能为空！如有疑问，请联系相关登记托管人员");
		} else if (!XTDJCPBM.equals(xmCpBm)) {
			throw new BPMNError("0333", "新版初始登记、终止登记中，信托登记编码字段需要与项目基本信息中的编码保持一致！如有疑问，请联系相关登记托管人员");
		}
		// Each blank amount is read as "0", so the paid-in total and the asset balance total can
		// be compared even when some categories are unused; non-numeric text throws
		// NumberFormatException.
		String CSSSXTGMJHZJ = UtilString.isEmpty(cpBo.getString("CSSSXTGMJHZJ")) ? "0"
				: cpBo.getString("CSSSXTGMJHZJ");
		String CSSSXTGMDYZJ = UtilString.isEmpty(cpBo.getString("CSSSXTGMDYZJ")) ? "0"
				: cpBo.getString("CSSSXTGMDYZJ");
		String CSSSXTGMCCQ = UtilString.isEmpty(cpBo.getString("CSSSXTGMCCQ")) ? "0"
				: cpBo.getString("CSSSXTGMCCQ");

		String CSXTZCYERZL = UtilString.isEmpty(cpBo.getString("CSXTZCYERZL")) ? "0"
				: cpBo.getString("CSXTZCYERZL");
		String CSXTZCYETZL = UtilString.isEmpty(cpBo.getString("CSXTZCYETZL")) ? "0"
				: cpBo.getString("CSXTZCYETZL");
		String CSXTZCYESWGL = UtilString.isEmpty(cpBo.getString("CSXTZCYESWGL")) ? "0"
				: cpBo.getString("CSXTZCYESWGL");

		BigDecimal result = BigDecimal.valueOf(Double.parseDouble(CSSSXTGMJHZJ))
				.add(BigDecimal.valueOf(Double.parseDouble(CSSSXTGMDYZJ)))
				.add(BigDecimal.valueOf(Double.parseDouble(CSSSXTGMCCQ)));
		BigDecimal afertResult = BigDecimal.valueOf(Double.parseDouble(CSXTZCYERZL))
				.add(BigDecimal.valueOf(Double.parseDouble(CSXTZCYETZL)))
				.add(BigDecimal.valueOf(Double.parseDouble(CSXTZCYESWGL)));
		// Sums are taken in decimal and compared by value, so amounts with fractions that
		// balance compare equal.
		if (result.compareTo(afertResult) != 0) {
			throw new BPMNError("0333",
					"初始实收信托规模(集合资金)(元)+初始实收信托规模(单一资金)(元)+初始实收信托规模(财产权)(元)=初始信托资产余额(融资类)(元)+初始信托资产余额(投资类)(元)+初始信托资产余额(事务管理)(元)！如有疑问，请联系相关登记托管人员");
		}
		// Only registration types "1", "2" and "3" get the supervisory supplement checks; any
		// other or missing DJLX returns true at this point.
		String djlx = cpBo.getString("DJLX");
		if ("1".equals(djlx) || "2".equals(djlx) || "3".equals(djlx)) {
			jgVailDate(bindid, cpBo);
		}
		return true;
	}

	/**
	 * Validates the supervisory supplement record and its child tables against the product record,
	 * in a fixed order of rules. Each failure throws BPMNError, and the message lists any
	 * guarantee contracts that lack required child rows.
	 */
	private void jgVailDate(String bindid, BO cpBo) {
		// The supplement record must exist, and its required fields are found through the same
		// metadata lookup used for the product table.
		BO jgBo = SDK.getBOAPI().query("BO_QLC_CS_JGBSSCYS").bindId(bindid).detail();
		if (jgBo == null) {
			throw new BPMNError("0313", "中信登-全流程监管报送补充要素表不能为空！如有疑问，请联系相关登记托管人员");
		}

		List<BO> boItemSList = SDK.getBOAPI()
				.query("BO_PUB_BO_FIELD_DETAIL").addQuery("BO_NAME=", "BO_QLC_CS_JGBSSCYS").list();

		if (isNotEmptyList(boItemSList)) {
			StringBuffer stringBuffer_jg = new StringBuffer();
			vaildataFileIsNull(jgBo, boItemSList, stringBuffer_jg);
			if (UtilString.isNotEmpty(stringBuffer_jg.toString())) {
				stringBuffer_jg.append("为空，请填写中信登-全流程监管报送补充要素!如有疑问，请联系相关登记托管人员");
				throw new BPMNError("0314", stringBuffer_jg.toString());
			}
		}

		if (cpBo == null) {
			throw new BPMNError("0303", "初始登记产品基本信息不能为空！如有疑问，请联系相关登记托管人员");
		}
		String zcfwxtfl1 = Objects.toString(cpBo.getString("ZCFWXTFL1"), "");
		String SFHLWDK = Objects.toString(cpBo.getString("SFHLWDK"), "");
		String XTYWFL = Objects.toString(cpBo.getString("XTYWFL"), "");

		// ZCFWXTFL1, SFHLWDK, XTYWFL and ZCFWXTFL2 are matched with contains(), so multi-value
		// fields pass when any listed code appears; a missing value is read as empty, so the
		// rules that depend on it are skipped.
		if (zcfwxtfl1.contains("2")) {
			// All nine securitisation fields must be filled; any blank one fails the whole group
			// with a single message.
			String JCZCCRFMC = jgBo.getString("JCZCCRFMC");
			String JCZCCRFTYSHXYDM = jgBo.getString("JCZCCRFTYSHXYDM");
			String JCZCCRFHYDL = jgBo.getString("JCZCCRFHYDL");
			String JCZCCRFHYMX = jgBo.getString("JCZCCRFHYMX");
			String JCZCLX = jgBo.getString("JCZCLX");
			String ZQJC = jgBo.getString("ZQJC");
			String ZQDM = jgBo.getString("ZQDM");
			String YJDQR = jgBo.getString("YJDQR");
			String FDDQR = jgBo.getString("FDDQR");
			if (UtilString.isEmpty(JCZCCRFMC) || UtilString.isEmpty(JCZCCRFTYSHXYDM)
					|| UtilString.isEmpty(JCZCCRFHYDL) || UtilString.isEmpty(JCZCCRFHYMX) || UtilString.isEmpty(JCZCLX)
					|| UtilString.isEmpty(ZQJC) || UtilString.isEmpty(ZQDM) || UtilString.isEmpty(YJDQR)
					|| UtilString.isEmpty(FDDQR)) {
				throw new BPMNError("0302", "请完善资产证券化信息，如有疑问，请联系相关登记托管人员");
			}

		}

		if (zcfwxtfl1.contains("3")) {
			String CZCZQYMC = jgBo.getString("CZCZQYMC");
			String CZCZQYTYSHXYDM = jgBo.getString("CZCZQYTYSHXYDM");
			if (UtilString.isEmpty(CZCZQYMC) || UtilString.isEmpty(CZCZQYTYSHXYDM)) {
				throw new BPMNError("0302", "请完善重组/重整企业信息，如有疑问，请联系相关登记托管人员");
			}
		}

		if (SFHLWDK.contains("1")) {
			String HZJGCZBL = jgBo.getString("HZJGCZBL");
			if (UtilString.isEmpty(HZJGCZBL)) {
				throw new BPMNError("0302", "请完善互联网贷款信息，如有疑问，请联系相关登记托管人员");
			}
		}
		// The account table must have at least one row bound to this instance, whatever the other
		// codes are.
		List<BO> list = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_ZHXX").bindId(bindid).list();
		if (isEmptyList(list)) {
			throw new BPMNError("0332", "监管要素补充要素-账户信息表不能为空，如有疑问，请联系相关登记托管人员");
		}

		List<BO> boList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DBHHXX").bindId(bindid).list();
		// Guarantee contracts are required when XTYWFL does not contain "2"; when it does, any
		// contract row at all is rejected.
		if (!XTYWFL.contains("2")) {
			if (isEmptyList(boList)) {
				throw new BPMNError("0311", "除公益慈善信托无需填报,担保合同信息必填，如有疑问，请联系相关登记托管人员");
			}

			StringBuffer stringBuffer = new StringBuffer();
			// Each contract is compared with every row in the list; a row matches itself by id, so
			// only a second row with the same contract number fails. BPMNError is unchecked, so a
			// throw inside the lambda leaves forEach and the method.
			boList.forEach(bo1 -> {
				String DBHTH = bo1.getString("DBHTH");
				boList.forEach(bo11 -> {
					if (DBHTH.equals(bo11.getString("DBHTH"))) {
						if (!bo1.getId().equals(bo11.getId())) {
							throw new BPMNError("0311", "担保合同的担保合同编号不允许重复，如有疑问，请联系相关登记托管人员");
						}
					}
				});
				// DBLX2 and DPLXXQ decide which child tables a contract needs, and a contract may
				// need both collateral and guarantor rows.
				String dblx = Objects.toString(bo1.getString("DBLX2"), "");
				String dblxxq = Objects.toString(bo1.getString("DPLXXQ"), "");
				if (dblx.contains("2") || dblx.contains("1") || dblxxq.contains("9")) {
					// Collateral rows are bound to the contract row's id, not to the process
					// instance, so each contract has its own list.
					List<BO> dzyBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DZYWXX").bindId(bo1.getId()).list();

					dzyBoList.forEach(dzy -> {
						String DYWBM = dzy.getString("DYWBM");
						dzyBoList.forEach(bo11 -> {
							if (DYWBM.equals(bo11.getString("DYWBM"))) {
								if (!dzy.getId().equals(bo11.getId())) {
									throw new BPMNError("0311", "担保合同编号为【" + bo1.getString("DBHTH")
											+ "】的担保合同下的抵质押物信息，抵质押物编号不允许重复，如有疑问，请联系相关登记托管人员");
								}
							}
						});
						// Each collateral row must carry the same contract number as its parent
						// contract row.
						if (!dzy.getString("DBHTH").equals(bo1.getString("DBHTH"))) {
							throw new BPMNError("0311", "担保合同编号为【" + bo1.getString("DBHTH")
									+ "】的担保合同下的抵质押物信息，担保合同编号与担保合同不符，如有疑问，请联系相关登记托管人员");
						}

					});
					// A missing collateral list does not throw at once; it is noted in the buffer
					// so that every contract lacking child rows is reported together after the
					// loop.
					if (isEmptyList(dzyBoList)) {
						stringBuffer.append("担保合同编号为【").append(bo1.getString("DBHTH"))
								.append("】的担保合同其担保类型包含抵押、质押或让与担保的,抵质押物信息不能为空;\n");
					}
				}
				if (dblx.contains("0") || dblxxq.contains("6") || dblxxq.contains("7") || dblxxq.contains("8")) {
					// Guarantor rows are likewise bound to the contract row's id; their contract
					// number is read from DBHTBH, not DBHTH, before it is compared with the
					// parent.
					List<BO> dbrBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DBRXX").bindId(bo1.getId()).list();

					dbrBoList.forEach(dzy -> {
						String DBRMC = dzy.getString("DBRMC");
						dbrBoList.forEach(bo11 -> {
							if (DBRMC.equals(bo11.getString("DBRMC"))) {
								if (!dzy.getId().equals(bo11.getId())) {
									throw new BPMNError("0311", "担保合同编号为【" + bo1.getString("DBHTH")
											+ "】的担保合同下的担保人信息，担保人名称不允许重复，如有疑问，请联系相关登记托管人员");
								}
							}
						});
						if (!dzy.getString("DBHTBH").equals(bo1.getString("DBHTH"))) {
							throw new BPMNError("0311", "担保合同编号为【" + bo1.getString("DBHTH")
									+ "】的担保合同下的担保人信息，担保合同编号与担保合同不符，如有疑问，请联系相关登记托管人员");
						}

					});
					if (isEmptyList(dbrBoList)) {
						stringBuffer.append("担保合同编号为【").append(bo1.getString("DBHTH"))
								.append("】的担保合同其担保类型包含保证、流动性支持、差额补足或回购承诺的,担保人信息不能为空;\n");
					}
				}

			});
			// Reached only after every contract passed the duplicate and number checks, since
			// those throw at once.
			if (UtilString.isNotEmpty(stringBuffer.toString())) {
				throw new BPMNError("0303", stringBuffer.append("如有疑问，请联系相关登记托管人员").toString());
			}
		} else {
			if (isNotEmptyList(boList)) {
				throw new BPMNError("0311", "担保合同信息公益慈善信托无需填报,如有疑问，请联系相关登记托管人员");
			}
		}

		// 企业破产服务信托：风险处置类型、裁定书文号必填
		String zcfwxtfl2 = Objects.toString(cpBo.getString("ZCFWXTFL2"), "");
		if (zcfwxtfl2.contains("17")) {
			String fxczlx = jgBo.getString("FXCZLX");
			String cdswh = jgBo.getString("CDSWH");
			if (UtilString.isEmpty(fxczlx) || UtilString.isEmpty(cdswh)) {
				throw new BPMNError("0303",
						"重组/重整企业信息模块【风险处置类型】和【裁定书文号】，资产服务信托分类2选择【企业破产服务信托】，不能为空,如有疑问，请联系相关登记托管人员");
			}

		}

		// When XTYWFL contains "1", the product rating flag XTCPPJBS must be filled.
		if (XTYWFL.contains("1")) {
			String xtcpbs = jgBo.getString("XTCPPJBS");
			if (UtilString.isEmpty(xtcpbs)) {
				throw new BPMNError("0302", "信托业务分类选择【资产管理信托】，信托产品评级标识 不能为空,如有疑问，请联系相关登记托管人员");
			}
		}

		// 服务信托分类2=0或1，【财富管理（信托目的）】必填
		if ("0".equals(zcfwxtfl2) || "1".equals(zcfwxtfl2)) {
			String CFGLXTMD = jgBo.getString("CFGLXTMD");
			if (UtilString.isEmpty(CFGLXTMD)) {
				throw new BPMNError("0302", "财富管理信托目的 资产服务信托分类2选择【家族信托，家庭服务信托】，必填,如有疑问，请联系相关登记托管人员");
			}

			// Code "0" additionally requires SFKCX and JZXTMS, on top of CFGLXTMD.
			if ("0".equals(zcfwxtfl2)) {
				String SFKCX = jgBo.getString("SFKCX");
				String JZXTMS = jgBo.getString("JZXTMS");
				if (UtilString.isEmpty(SFKCX) || UtilString.isEmpty(JZXTMS)) {
					throw new BPMNError("0302", "是否可撤销  家族信托模式 资产服务信托分类2选择【家族信托】，必填,如有疑问，请联系相关登记托管人员");
				}
			}

		}

		// 服务信托分类2=6或者包含11，【信托目的是否为薪酬福利管理】必填
		if ("6".equals(zcfwxtfl2) || zcfwxtfl2.contains("11")) {
			String XTMDSFWXCFLGL = jgBo.getString("XTMDSFWXCFLGL");
			if (UtilString.isEmpty(XTMDSFWXCFLGL)) {
				throw new BPMNError("0302", "信托目的是否为薪酬福利管理 资产服务信托分类2选择【法人及非法人组织财富管理信托，其他行政管理服务信托】，必填,如有疑问，请联系相关登记托管人员");
			}
		}

		// 设立方式
		if (zcfwxtfl1.contains("0") || XTYWFL.equals("2")) {
			String SLFS = jgBo.getString("SLFS");
			if (UtilString.isEmpty(SLFS)) {
				throw new BPMNError("0302",
						"设立方式  资产服务信托分类1选择【财富管理服务信托】，或信托业务分类选择【公益慈善信托】，必填,如有疑问，请联系相关登记托管人员");
			}
		}

		if (zcfwxtfl2.contains("9")) {
			String DBPFWXTDBWQLX = jgBo.getString("DBPFWXTDBWQLX");
			String DBPFWXTFWGN = jgBo.getString("DBPFWXTFWGN");
			if (UtilString.isEmpty(DBPFWXTDBWQLX) || UtilString.isEmpty(DBPFWXTFWGN)) {
				throw new BPMNError("0302",
						"担保品服务信托担保物权类型   担保品服务信托服务功能  资产服务信托分类2选择【担保品服务信托】，必填,如有疑问，请联系相关登记托管人员");
			}
		}

		if (zcfwxtfl2.contains("10")) {
			String QYZYNJFWXTSTYWLX = jgBo.getString("QYZYNJFWXTSTYWLX");
			if (UtilString.isEmpty(QYZYNJFWXTSTYWLX)) {
				throw new BPMNError("0302", "企业职业年金服务信托受托业务类型  资产服务信托分类2选择【担保品服务信托】，必填,如有疑问，请联系相关登记托管人员");
			}
		}

		// equals, so YFLMS and YFLCJ are required only when "7" is the sole value of ZCFWXTFL2.
		if ("7".equals(zcfwxtfl2)) {
			String YFLMS = jgBo.getString("YFLMS");
			String YFLCJ = jgBo.getString("YFLCJ");
			if (UtilString.isEmpty(YFLMS) || UtilString.isEmpty(YFLCJ)) {
				throw new BPMNError("0302",
						"预付类模式  预付类场景 资产服务信托分类2选择【预付类资金服务信托】，必填,如有疑问，请联系相关登记托管人员");
			}
		}

		// ZQTZTOFBS,SFGYLJR
		if (XTYWFL.contains("0") || XTYWFL.contains("1") || XTYWFL.contains("3")) {
			String ZQTZTOFBS = jgBo.getString("ZQTZTOFBS");
			String SFGYLJR = jgBo.getString("SFGYLJR");
			if (UtilString.isEmpty(ZQTZTOFBS) || UtilString.isEmpty(SFGYLJR)) {
				throw new BPMNError("0302",
						"证券投资TOF标识 是否供应链金融 信托业务分类选择【资产管理信托或资产服务信托或待整改业务】，必填,如有疑问，请联系相关登记托管人员");
			}

			// SFXJGLLCP is needed only when XTYWFL has "1" or "3" but not "0": "1" requires it,
			// while "0 1" does not.
			if (!XTYWFL.contains("0")) {
				String SFXJGLLCP = jgBo.getString("SFXJGLLCP");
				if (UtilString.isEmpty(SFXJGLLCP)) {
					throw new BPMNError("0302",
							"是否现金管理类产品 信托业务分类选择【资产管理信托或待整改业务】，必填,如有疑问，请联系相关登记托管人员");
				}
			}
		}

		String sfjwlcxt = cpBo.getString("SFSTJWLCXTQDII");
		// Any value containing "1" makes the overseas custody agent JWTGDLR required.
		if (sfjwlcxt.contains("1")) {
			String JWTGDLR = jgBo.getString("JWTGDLR");
			if (UtilString.isEmpty(JWTGDLR)) {
				throw new BPMNError("0302",
						"境外托管代理人 是否受托境外理财信托（QDII）选择【是】，必填,如有疑问，请联系相关登记托管人员");
			}
		}

		String CJZJTX = Objects.toString(jgBo.getString("CJZJTX"), "");
		String tsywlb = Objects.toString(jgBo.getString("TSYWLB"), "");
		String cplx = jgBo.getString("CPLX");
		Set<String> cplxSet = new HashSet<>();
		// 10-资产管理信托-永续债、11-资产管理信托-股权投资、14-资产管理信托-融资类、18-资产管理信托-其他类、26-资产管理信托-非标组合(非TOT/TOF)
		cplxSet.add("10");
		cplxSet.add("11");
		cplxSet.add("14");
		cplxSet.add("18");
		cplxSet.add("26");

		// The counterparty rows are fetched once and used both for the presence rule and for the
		// per-row field checks.
		List<BO> jytxBoList = SDK.getBOAPI()
				.query("BO_QLC_JGBSBCYS_JYDSXX").addQuery("BINDID = ", bindid).list();
		System.out.println("CJZJTX:" + CJZJTX);
		// A missing CJZJTX is read as empty; the later check at 489 uses exact equality instead.
		if (CJZJTX.contains("1") || CJZJTX.contains("2") || CJZJTX.contains("7")) {
			System.out.println("jytxBoList:" + jytxBoList);
			if (isEmptyList(jytxBoList)) {
				throw new BPMNError("0323", "交易对手信息子表不能为空,如有疑问，请联系相关登记托管人员");
			}
		}

		// Row checks run whenever rows exist, even when CJZJTX did not require them, and the first
		// blank field of the first failing row is the one reported.
		if (CollectionUtils.isNotEmpty(jytxBoList)) {
			// TSYWLB is read as space-separated codes, so "3" must stand alone as a token; a
			// missing value is read as empty.
			List<String> xtywlbList = Arrays.asList(tsywlb.split(" "));
			for (BO bo : jytxBoList) {
				String ptjb = bo.getString("PTJB");
				if (xtywlbList.contains("3") && UtilString.isEmpty(ptjb)) {
					throw new BPMNError("5001", "特殊信托业务类别包含信政合作时，交易对手信息子表的平台级别为必填项,如有疑问，请联系相关登记托管人员");
				}

				String txhy2 = bo.getString("TXHY2");
				// cplx comes from the supplement record; if it is null or not in the set, TXHY2 is
				// not required.
				if (cplxSet.contains(cplx) && UtilString.isEmpty(txhy2)) {
					throw new BPMNError("5001",
							"产品类型包含资产管理信托-永续债、资产管理信托-股权投资、资产管理信托-融资类、资产管理信托-其他类、资产管理信托-非标组合(非TOT/TOF)时，交易对手信息子表的投向行业2为必填项，如有疑问，请联系项目会计人员");
				}

				String khbh = bo.getString("KHBH");
				if (UtilString.isEmpty(khbh)) {
					throw new BPMNError("5001", "交易对手信息子表的【交易对手编号】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}

				String khmc = bo.getString("KHMC");
				if (UtilString.isEmpty(khmc)) {
					throw new BPMNError("5001", "交易对手信息子表的【交易对手全称】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}

				String khlx = bo.getString("KHLX");
				if (UtilString.isEmpty(khlx)) {
					throw new BPMNError("5001", "交易对手信息子表的【客户类型】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}

				String jydslx = bo.getString("JYDSLX");
				if (UtilString.isEmpty(jydslx)) {
					throw new BPMNError("5001", "交易对手信息子表的【交易对手类型】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}

				String jydslxxq = bo.getString("JYDSLXXQ");
				if (UtilString.isEmpty(jydslxxq)) {
					throw new BPMNError("5001", "交易对手信息子表的【交易对手类型详情】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}

				String jydszjlx = bo.getString("JYDSZJLX");
				if (UtilString.isEmpty(jydszjlx)) {
					throw new BPMNError("5001", "交易对手信息子表的【交易对手证件类型】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}

				String zjhm = bo.getString("ZJHM");
				if (UtilString.isEmpty(zjhm)) {
					throw new BPMNError("5001", "交易对手信息子表的【交易对手证件号码】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}

				String zjtxhy = bo.getString("ZJTXHY");
				if (UtilString.isEmpty(zjtxhy)) {
					throw new BPMNError("5001", "交易对手信息子表的【资金投向行业】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}

				String ssdq = bo.getString("SSDQ");
				if (UtilString.isEmpty(ssdq)) {
					throw new BPMNError("5001", "交易对手信息子表的【资金投向地区】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
			}
		}

		String ZQJYSCLB = jgBo.getString("ZQJYSCLB"); // 证券交易市场类别
		// ZQJYSCLB becomes required only for these three exact CJZJTX values.
		if ("3".equals(CJZJTX) || "4".equals(CJZJTX) || "5".equals(CJZJTX)) {
			if (UtilString.isEmpty(ZQJYSCLB)) {
				throw new BPMNError("0301", "证券交易市场类别不能为空,如有疑问，请联系相关登记托管人员");
			}
		}

		// 其他债权明细信息：登记交易场所代码、借款人代码、【借款人类型】为3的时候，借款人代码要求18位（资产收益权明细表的交易场所代码）
		// 资产收益权明细：登记交易场所代码

		String bindId = jgBo.getString("BINDID");
		// The detail tables are fetched by the BINDID stored on the supplement record rather than
		// by the process instance id passed in.
		List<BO> qtzqmxBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_QTZQMXXX").bindId(bindId).list();
		if (CollectionUtils.isNotEmpty(qtzqmxBoList)) {
			for (BO bo : qtzqmxBoList) {
				String DJJYCSDM = bo.getString("DJJYCSDM"); // 登记交易场所代码
				// Blank codes are allowed; only a filled code whose length is not exactly 18
				// fails.
				if (UtilString.isNotEmpty(DJJYCSDM) && (DJJYCSDM.length() != 18)) {
					throw new BPMNError("5001", "【其他债权明细】子表中【登记交易场所代码】长度必须为18位,如有疑问，请联系相关登记托管人员");
				}
			}

			for (BO bo : qtzqmxBoList) {
				String JKRLX2 = bo.getString("JKRLX2"); // 借款人类型
				// The borrower code length rule applies only to rows whose JKRLX2 is exactly "3",
				// and a blank code still passes.
				if (UtilString.isNotEmpty(JKRLX2) && JKRLX2.equals("3")) {
					String JKRDM = bo.getString("JKRDM"); // 借款人代码
					if (UtilString.isNotEmpty(JKRDM) && (JKRDM.length() != 18)) {
						throw new BPMNError("5001",
								"【其他债权明细】子表中当【借款人类型】字段选择“非金融性企业”时，【借款人代码】只能填18位,如有疑问，请联系相关登记托管人员");
					}
				}
			}

		}

		List<BO> zcsyqmxBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_ZCSYQXMXXX").bindId(bindId).list();
		if (CollectionUtils.isNotEmpty(zcsyqmxBoList)) {
			for (BO bo : zcsyqmxBoList) {
				String DJJYCSDM = bo.getString("DJJYCSDM"); // 登记交易场所代码
				if (UtilString.isNotEmpty(DJJYCSDM) && (DJJYCSDM.length() != 18)) {
					throw new BPMNError("5001", "【资产收益权明细信息】子表中【登记交易场所代码】长度必须为18位,如有疑问，请联系相关登记托管人员");
				}
			}
		}

		// The loan detail table repeats the borrower code rule from the other-claims table.
		List<BO> qydkmxBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_QYDKMX").bindId(bindId).list();
		if (CollectionUtils.isNotEmpty(qydkmxBoList)) {
			for (BO bo : qydkmxBoList) {
				String JKRLX2 = bo.getString("JKRLX2"); // 借款人类型
				if (UtilString.isNotEmpty(JKRLX2) && JKRLX2.equals("3")) {
					String JKRDM = bo.getString("JKRDM"); // 借款人代码
					if (UtilString.isNotEmpty(JKRDM) && (JKRDM.length() != 18)) {
						throw new BPMNError("5001",
								"【贷款明细表】子表中当【借款人类型】字段选择“非金融性企业”时，【借款人代码】只能填18位,如有疑问，请联系相关登记托管人员 s");
					}
				}
			}
		}
	}

	/**
	 * Appends "[title] " to the buffer for each field that is shown, not nullable, writable and
	 * blank on the record. Boolean.parseBoolean gives false for missing or non-"true" flags, so a
	 * field with unset flags is never treated as required.
	 */
	private void vaildataFileIsNull(BO cpBo, List<BO> boItemList, StringBuffer stringBuffer) {
		for (BO boItemModel : boItemList) {
			boolean isDisplay = !UtilString.isEmpty(boItemModel.get("ISDISPLAY"))
					&& Boolean.parseBoolean(boItemModel.getString("ISDISPLAY"));
			boolean isNullable = !UtilString.isEmpty(boItemModel.get("FIELD_NULLABLE"))
					&& Boolean.parseBoolean(boItemModel.getString("FIELD_NULLABLE"));
			boolean isWrite = !UtilString.isEmpty(boItemModel.get("ISMODIFY"))
					&& Boolean.parseBoolean(boItemModel.getString("ISMODIFY"));
			if (isDisplay && !isNullable && isWrite) {
				String name = boItemModel.getString("FIELD_NAME");
				System.out.println(name + boItemModel.getString("FIELD_TITLE"));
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
		return !this.isNotEmptyList(list);
	}

	private <T> boolean isNotEmptyList(List<T> list) {
		return null != list && !list.isEmpty();
	}

}

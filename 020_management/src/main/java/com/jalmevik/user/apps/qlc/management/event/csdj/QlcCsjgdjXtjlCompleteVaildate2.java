/*
 * Validates the initial-registration form bound to the current process instance when a task is
 * completed, and stops completion by throwing a BPMNError with a code and a message at the first
 * rule that fails. execute runs the parent's validation first. It then loads the product base
 * record by instance id and checks the configured required fields, the term, the fee rows, the
 * product code and the scale-versus-balance sums. When DJLX is 1, 2 or 3 it hands the same id and
 * record to jgVailDate, which checks the supervisory supplement record and its child tables. Both
 * use vaildataFileIsNull, which only collects blank field titles into a caller-owned buffer.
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
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;

/**
 * No state is kept between calls; every value comes from SDK queries made during execute, and a
 * call either throws or ends returning true.
 */
public class QlcCsjgdjXtjlCompleteVaildate2 extends ProcessFormCompleteValidate {

	@Override
	public String getDescription() {
		return "全流程-初始监管登记，信托经理登记节点校验数据有效性";
	}

	@Override
	public String getProvider() {
		return "Evvalio";
	}

	@Override
	public String getVersion() {
		return "1.0";
	}
	@Override
	public boolean execute(ProcessExecutionContext ctx) throws Exception {
		// The parent's checks run before any rule here; after that the order of the checks below
		// decides which single error the user sees.
		super.execute(ctx);
		// The process instance id is the bind id that links the main record and most child tables
		// to this form.
		String bindid = ctx.getProcessInstance().getId();
		//BO_QLC_CSDJYS_CPJBXX-信托初始登记要素产品基本信息
		BO cpBo = SDK.getBOAPI().query("BO_QLC_CSDJYS_CPJBXX").bindId(bindid).detail();
		// Every later rule reads fields from this record, so it must exist before anything else is
		// checked.
		if (cpBo == null) {
			throw new BPMNError("0313","中信登-全流程初始登记要素表不能为空！如有疑问，请联系相关登记托管人员");
		}
		//校验产品基本信息关联值不能为空
		List<BO> boItemList = SDK.getBOAPI().query("BO_PUB_BO_FIELD_DETAIL").addQuery("BO_NAME=",
				"BO_QLC_CSDJYS_CPJBXX").list();
		// With no field-config rows for this table, the required-field check is skipped rather
		// than failed.
		if (isNotEmptyList(boItemList)) {
			StringBuffer stringBuffer = new StringBuffer();
			vaildataFileIsNull(cpBo, boItemList, stringBuffer);
			// vaildataFileIsNull only appends, so a non-empty buffer means at least one required
			// field was blank; two blank fields give "[A] [B] " followed by the suffix.
			if (UtilString.isNotEmpty(stringBuffer.toString())) {
				stringBuffer.append("为空，请填写中信登-全流程初始登记要素表!如有疑问，请联系相关登记托管人员");
				throw new BPMNError("0314",stringBuffer.toString());
			}
		}
		String SFGDQXCP = cpBo.getString("SFGDQXCP");//是否固定期限产品
		//是否固定期限产品==否
		//日期形式 yyyy-MM-dd
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		// The term check runs only when the flag is exactly "0"; any other value, including null,
		// skips it.
		if("0".equals(SFGDQXCP)) {
			//信托产品信息要素
			//当【是否固定期限产品】为否时：
			//校验预计到期日期-产品成立日期之间的月份是否等于【信托产品期限】 且相差时不超过1个月
			String yjdqrq = cpBo.getString("YJDQRQ");//预计到期日期
			String cpclrq = cpBo.getString("CPCLRQ");//产品成立日期
			String xtcpqx = cpBo.getString("XTCPQX");//信托产品期限
			if (UtilString.isEmpty(xtcpqx)) {
				throw new BPMNError("0323","信托产品期限不能为空，如有疑问，请联系相关登记托管人员");
			}
            // Both dates must be yyyy-MM-dd strings; any other form makes parse throw
            // DateTimeParseException instead of a BPMNError.
            LocalDate endDate = LocalDate.parse(yjdqrq, formatter);
            LocalDate startDate = LocalDate.parse(cpclrq, formatter);

            // MONTHS.between counts whole months and drops the partial one: 2023-01-15 to
            // 2024-01-14 gives 11, while 2023-01-15 to 2024-01-15 gives 12.
            long month = ChronoUnit.MONTHS.between(startDate, endDate);

            System.out.println(cpclrq+"与"+ yjdqrq+"相差月份：" + month);
            // 判断是否相差超过1个月
            if (Math.abs(month - Double.parseDouble(xtcpqx)) > 1) {
				// The term is parsed as a double, so 12 counted months against a term of "13"
				// passes with a difference of 1, while "13.5" fails with 1.5.
				throw new BPMNError("0333","期限类型为【固定期限】的，根据（预计到期日期-产品成立日期）计算月份差，与【信托产品期限】比较，偏差不得超过1，如有疑问，请联系相关登记托管人员");
			}
		}
		//信托费用信息表至少有一行数据
		List<BO> xtBoList = SDK.getBOAPI().query("BO_QLC_CSDJYS_XTFYXX").bindId(bindid).list();
		// A form with no fee rows fails here, before the per-row rule runs.
		if (isEmptyList(xtBoList)) {
			throw new BPMNError("0323","信托费用信息要求全部信托项目填报，如有疑问，请联系相关登记托管人员");
		}
		//信托费用信息表每行【固定费率】、【固定金额】、【一次性收取金额】至多一项有值
		List<BO> boList = SDK.getBOAPI().query("BO_QLC_CSDJYS_XTFYXX").bindId(bindid).list();
		StringBuffer stringBuffer = new StringBuffer();
		// Rows are checked independently, and each failing row adds its fee-type label, so one
		// error lists every offending fee type at once.
		boList.forEach(bo -> {
			String XTFYLX = bo.getString("XTFYLX");
			// A blank amount is read as "0", so empty and an explicit zero both count as no value;
			// non-numeric text makes parseDouble throw NumberFormatException.
			boolean gdfl = Double.parseDouble(UtilString.isEmpty(bo.getString("GDFL"))?"0":bo.getString("GDFL"))==0.0;
			boolean gdje = Double.parseDouble(UtilString.isEmpty(bo.getString("GDJE"))?"0":bo.getString("GDJE"))==0.0;
			boolean ycxsqje = Double.parseDouble(UtilString.isEmpty(bo.getString("YCXSQJE"))?"0":bo.getString("YCXSQJE"))==0.0;
			// True when at most one of the three amounts is non-zero: GDFL 0.5 with GDJE 100 gives
			// false, and all three empty gives true, so such a row passes.
			boolean result1 = gdfl ? (gdje || ycxsqje) : (gdje && ycxsqje);
			if (!result1) {
				// The stored fee-type code is turned into its dictionary display name for the
				// message.
				String xtfllx_cn = SDK.getDictAPI().getValue("com.jalmevik.user.apps.qlc.management", "QLC.CSDJYS_XTFYLX", XTFYLX);
				stringBuffer.append("【").append(xtfllx_cn).append("】");
			}
		});
		if (UtilString.isNotEmpty(stringBuffer.toString())) {
			throw new BPMNError("0333","在信托费用信息表中" + stringBuffer.toString() + "这几项费用中【固定费率】【固定金额】【一次性收取金额】有且只能有一项有值，如有疑问，请联系相关登记托管人员");
		}
		String xmbh = cpBo.getString("XMBH");
		//前端信息配置含有1，就需要校验该项目有无补充预登记的信息
		String XTYWFL = Objects.toString(cpBo.getString("XTYWFL"), "");//信托业务分类
		// The whole condition holds whenever XTYWFL contains "1" as a substring.
		if(XTYWFL.contains("1") && (XTYWFL.contains("1") || XTYWFL.contains("3"))) {
			//该项目下有补充预登记流程时，新提交的全流程登记中【是否分期募集放款】一定为【是】
			List<BO> ydjMdBO = SDK.getBOAPI().query("BO_QLC_MD_YDJYS_CPJBXX").addQuery("XMBH =",xmbh).addQuery("DJLX = ","6").list();
			if(isNotEmptyList(ydjMdBO)) {
				//SFFQMJFK-是否分期募集放款 0-否；1-是；
				String SFFQMJFK = cpBo.getString("SFFQMJFK");
				if(!"1".equals(SFFQMJFK)) {
					throw new BPMNError("0333","该项目下有补充预登记流程时，新提交的全流程登记中【是否分期募集放款】一定为是,如有疑问，请联系相关登记托管人员");
				}
			}
		}
		
		//信托产品信息要素
		//【信托登记产品编码】不能为空，且需要同【BO_TRU_XTXM_MD_XTXMXXB-中信托项目信息表】中该项目的产品编码一致
		String XTDJCPBM = cpBo.getString("XTDJCPBM");//信托登记产品编码
		// One project row is looked up by XMBH, and its XTDJCPBM is read straight away, so the row
		// must exist.
		BO xmLinsBo = SDK.getBOAPI().query("BO_TRU_XTXM_MD_XTXMXXB").addQuery("XMBH = ",xmbh).detail();
		String xmCpBm = xmLinsBo.getString("XTDJCPBM");//信托项目编码-信托登记产品编码
		// A blank code is rejected before the comparison, so equals below is only called on a
		// non-empty value.
		if (UtilString.isEmpty(XTDJCPBM)){
			throw new BPMNError("0333","信托登记系统产品编码不能为空！如有疑问，请联系相关登记托管人员");
		}
		// Exact string equality is used, so differences in case or surrounding spaces fail the
		// check.
		if(!XTDJCPBM.equals(xmCpBm)) {
			throw new BPMNError("0333","新版初始登记、终止登记中，信托登记编码字段需要与项目基本信息中的编码保持一致！如有疑问，请联系相关登记托管人员");
		}
		//初始实收信托规模(集合资金)(元)		初始实收信托规模(单一资金)(元)		初始实收信托规模(财产权)(元)
		//=初始信托资产余额(融资类)(元)		+初始信托资产余额(投资类)(元)		+初始信托资产余额(事务管理)(元)
		String CSSSXTGMJHZJ = UtilString.isEmpty(cpBo.getString("CSSSXTGMJHZJ")) ? "0" : cpBo.getString("CSSSXTGMJHZJ");
		String CSSSXTGMDYZJ = UtilString.isEmpty(cpBo.getString("CSSSXTGMDYZJ")) ? "0" : cpBo.getString("CSSSXTGMDYZJ");
		String CSSSXTGMCCQ = UtilString.isEmpty(cpBo.getString("CSSSXTGMCCQ")) ? "0" : cpBo.getString("CSSSXTGMCCQ");
		String CSXTZCYERZL = UtilString.isEmpty(cpBo.getString("CSXTZCYERZL")) ? "0" : cpBo.getString("CSXTZCYERZL");
		String CSXTZCYETZL = UtilString.isEmpty(cpBo.getString("CSXTZCYETZL")) ? "0" : cpBo.getString("CSXTZCYETZL");
		String CSXTZCYESWGL = UtilString.isEmpty(cpBo.getString("CSXTZCYESWGL")) ? "0" : cpBo.getString("CSXTZCYESWGL");
		// Each side adds three amounts, with blanks counted as 0; BigDecimal.valueOf uses the
		// double's shortest string form, so "0.1" plus "0.2" gives exactly 0.3.
		BigDecimal result = BigDecimal.valueOf(Double.parseDouble(CSSSXTGMJHZJ)).add(BigDecimal.valueOf(Double.parseDouble(CSSSXTGMDYZJ))).add(BigDecimal.valueOf(Double.parseDouble(CSSSXTGMCCQ)));
		BigDecimal afertResult = BigDecimal.valueOf(Double.parseDouble(CSXTZCYERZL)).add(BigDecimal.valueOf(Double.parseDouble(CSXTZCYETZL))).add(BigDecimal.valueOf(Double.parseDouble(CSXTZCYESWGL)));
		// Both sums are compared by decimal value, so the two sides must add up to the same
		// amount regardless of scale.
		if(result.compareTo(afertResult) != 0) {
			throw new BPMNError("0333","初始实收信托规模(集合资金)(元)+初始实收信托规模(单一资金)(元)+初始实收信托规模(财产权)(元)=初始信托资产余额(融资类)(元)+初始信托资产余额(投资类)(元)+初始信托资产余额(事务管理)(元)！如有疑问，请联系相关登记托管人员");
		}
		String djlx = cpBo.getString("DJLX");
		// Only registration types 1, 2 and 3 go through the supervisory supplement checks; every
		// other DJLX returns true here.
		if ("1".equals(djlx) || "2".equals(djlx) || "3".equals(djlx)) {
			jgVailDate(bindid, cpBo);
		}
		return true;
	}
	/**
	 * Checks the supervisory supplement record for the same instance and its child tables, and
	 * uses flags from the product record cpBo to decide which field groups are required. Most
	 * rules throw at the first failure. The guarantee section instead gathers missing-child
	 * messages and throws them together.
	 */
	private void jgVailDate(String bindid, BO cpBo) {
		//中信登-全流程监管报送补充要素
		BO jgBo = SDK.getBOAPI().query("BO_QLC_CS_JGBSSCYS").bindId(bindid).detail();
		// This record is the source of almost every field checked below, so its absence stops the
		// method at once.
		if (jgBo == null) {
			throw new BPMNError("0313","中信登-全流程监管报送补充要素表不能为空！如有疑问，请联系相关登记托管人员");
		}
		List<BO> boItemSList = SDK.getBOAPI().query("BO_PUB_BO_FIELD_DETAIL").addQuery("BO_NAME=",
				"BO_QLC_CS_JGBSSCYS").list();
		// Same required-field pattern as in execute, but driven by the config rows for the
		// supplement table.
		if (isNotEmptyList(boItemSList)) {
			StringBuffer stringBuffer_jg = new StringBuffer();
			vaildataFileIsNull(jgBo, boItemSList, stringBuffer_jg);
			if (UtilString.isNotEmpty(stringBuffer_jg.toString())) {
				stringBuffer_jg.append("为空，请填写中信登-全流程监管报送补充要素!如有疑问，请联系相关登记托管人员");
				throw new BPMNError("0314",stringBuffer_jg.toString());
			}
		}
		if(cpBo == null) {
			throw new BPMNError("0303","初始登记产品基本信息不能为空！如有疑问，请联系相关登记托管人员");
		}
		// Nulls become "" so the substring tests below treat a missing flag as nothing selected.
		String zcfwxtfl1 = Objects.toString(cpBo.getString("ZCFWXTFL1"), "");//资产服务信托分类1
		String SFHLWDK = Objects.toString(cpBo.getString("SFHLWDK"), "");//是否涉及互联网贷款
		String XTYWFL = Objects.toString(cpBo.getString("XTYWFL"), "");//信托业务分类
		//资产服务信托分类1 含2时，则【资产证券化信息】模块必填
		if(zcfwxtfl1.contains("2")) {
			String JCZCCRFMC = jgBo.getString("JCZCCRFMC");//基础资产融资方名称
			String JCZCCRFTYSHXYDM = jgBo.getString("JCZCCRFTYSHXYDM");//基础资产融资方统一社会信用代码
			String JCZCCRFHYDL = jgBo.getString("JCZCCRFHYDL");//基础资产融资方行业大类
			String JCZCCRFHYMX = jgBo.getString("JCZCCRFHYMX");//基础资产融资方行业明细
			String JCZCLX = jgBo.getString("JCZCLX");//基础资产类型
			String ZQJC = jgBo.getString("ZQJC");//债券简称
			String ZQDM = jgBo.getString("ZQDM");//债券代码
			String YJDQR = jgBo.getString("YJDQR");//预计到期日
			String FDDQR = jgBo.getString("FDDQR");//法定到期日
			if (UtilString.isEmpty(JCZCCRFMC) || UtilString.isEmpty(JCZCCRFTYSHXYDM) || UtilString.isEmpty(JCZCCRFHYDL)
			|| UtilString.isEmpty(JCZCCRFHYMX) || UtilString.isEmpty(JCZCLX) || UtilString.isEmpty(ZQJC)
			|| UtilString.isEmpty(ZQDM) || UtilString.isEmpty(YJDQR) || UtilString.isEmpty(FDDQR)) {
				throw new BPMNError("0302","请完善资产证券化信息，如有疑问，请联系相关登记托管人员");
			}
			
		}
		//资产服务信托分类1 含3时，则【重组重整企业信息】模块必填
		if(zcfwxtfl1.contains("3")) {
			String CZCZQYMC = jgBo.getString("CZCZQYMC");//重组/重整企业名称
			String CZCZQYTYSHXYDM = jgBo.getString("CZCZQYTYSHXYDM");//重组/重整企业统一社会信用代码
			if (UtilString.isEmpty(CZCZQYMC) || UtilString.isEmpty(CZCZQYTYSHXYDM)) {
				throw new BPMNError("0302","请完善重组/重整企业信息，如有疑问，请联系相关登记托管人员");
			}
		}
		//是否涉及互联网贷款 当为是时，则【互联网贷款信息】模块必填
		if(SFHLWDK.contains("1")) {
			String HZJGCZBL = jgBo.getString("HZJGCZBL");//合作机构持证比例
			if(UtilString.isEmpty(HZJGCZBL)) {
				throw new BPMNError("0302","请完善互联网贷款信息，如有疑问，请联系相关登记托管人员");
			}
		}
		//监管要素补充要素-账户信息表
		List<BO> list = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_ZHXX").bindId(bindid).list();
		if (isEmptyList(list)) {
			throw new BPMNError("0332","监管要素补充要素-账户信息表不能为空，如有疑问，请联系相关登记托管人员");
		}
		//监管要素补充要素-担保合同信息表
		//信托业务分类为公益慈善信托时，[担保合同信息]无需填报；其他分类时，[担保合同信息]不能为空
		List<BO> boList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DBHHXX").bindId(bindid).list();
		// When XTYWFL contains "2" the guarantee rows must be absent; in every other case they are
		// required and checked row by row.
		if(!XTYWFL.contains("2")) {
			if(isEmptyList(boList)) {
				throw new BPMNError("0311","除公益慈善信托无需填报,担保合同信息必填，如有疑问，请联系相关登记托管人员");
			}
			//担保合同编号不能重复；同一担保合同下，抵质押物编码、担保人名称不能重复
			StringBuffer stringBuffer = new StringBuffer();
			// Each row is compared with every row, skipping itself by id, so n rows cost n*n
			// comparisons; the first duplicate DBHTH throws from inside the lambda.
			boList.forEach(bo1 ->{
				String DBHTH = bo1.getString("DBHTH");
				boList.forEach(bo11 ->{
					if(DBHTH.equals(bo11.getString("DBHTH"))&&!bo1.getId().equals(bo11.getId())){
						throw new BPMNError("0311","担保合同的担保合同编号不允许重复，如有疑问，请联系相关登记托管人员");
					}
				});
				//若【担保类型】 或【担保类型详情】含有抵押、质押或让与担保
				String dblx =  Objects.toString(bo1.getString("DBLX2"), "");
				String dblxxq = Objects.toString(bo1.getString("DPLXXQ"), "");
				if(dblx.contains("2") || dblx.contains("1") || dblxxq.contains("9")) {
					// Collateral rows are bound to the guarantee row's id, not to the process
					// instance.
					List<BO> dzyBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DZYWXX").bindId(bo1.getId()).list();
					//抵质押物编码不能重复
					dzyBoList.forEach(dzy ->{
						String DYWBM = dzy.getString("DYWBM");
						dzyBoList.forEach(bo11 ->{
							if(DYWBM.equals(bo11.getString("DYWBM")) && !dzy.getId().equals(bo11.getId())){
								throw new BPMNError("0311","担保合同编号为【"+bo1.getString("DBHTH")+"】的担保合同下的抵质押物信息，抵质押物编号不允许重复，如有疑问，请联系相关登记托管人员");
							}
						});
						// Each collateral row must repeat its parent's DBHTH exactly.
						if(!dzy.getString("DBHTH").equals(bo1.getString("DBHTH"))) {
							throw new BPMNError("0311","担保合同编号为【"+bo1.getString("DBHTH")+"】的担保合同下的抵质押物信息，担保合同编号与担保合同不符，如有疑问，请联系相关登记托管人员");
						}
					});
					// An empty collateral list does not throw here; the message is buffered so
					// every contract missing children is reported in the single error after the
					// loop.
					if(isEmptyList(dzyBoList)) {
						stringBuffer.append("担保合同编号为【").append(bo1.getString("DBHTH")).append("】的担保合同其担保类型包含抵押、质押或让与担保的,抵质押物信息不能为空;\n");
					}
				}
				// The two groups are tested separately, so a row whose codes match both must have
				// collateral and guarantor rows.
				if(dblx.contains("0") || dblxxq.contains("6") || dblxxq.contains("7") || dblxxq.contains("8")) {
					List<BO> dbrBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DBRXX").bindId(bo1.getId()).list();
					//担保人名称不能重复
					dbrBoList.forEach(dzy ->{
						String DBRMC = dzy.getString("DBRMC");
						dbrBoList.forEach(bo11 ->{
							if(DBRMC.equals(bo11.getString("DBRMC")) && !dzy.getId().equals(bo11.getId())){
								throw new BPMNError("0311","担保合同编号为【"+bo1.getString("DBHTH")+"】的担保合同下的担保人信息，担保人名称不允许重复，如有疑问，请联系相关登记托管人员");
							}
						});
						// Guarantor rows hold the contract number in DBHTBH, while collateral rows
						// use DBHTH.
						if(!dzy.getString("DBHTBH").equals(bo1.getString("DBHTH"))) {
							throw new BPMNError("0311","担保合同编号为【"+bo1.getString("DBHTH")+"】的担保合同下的担保人信息，担保合同编号与担保合同不符，如有疑问，请联系相关登记托管人员");
						}
					});
					if(isEmptyList(dbrBoList)) {
						stringBuffer.append("担保合同编号为【").append(bo1.getString("DBHTH")).append("】的担保合同其担保类型包含保证、流动性支持、差额补足或回购承诺的,担保人信息不能为空;\n");
					}
				}
			});
			if(UtilString.isNotEmpty(stringBuffer.toString())) {
				// Raised only after all guarantee rows are checked, with one line per contract
				// that lacks its child rows.
				throw new BPMNError("0303",stringBuffer.append("如有疑问，请联系相关登记托管人员").toString());
			}
		}else {
			if(isNotEmptyList(boList)) {
				throw new BPMNError("0311","担保合同信息公益慈善信托无需填报,如有疑问，请联系相关登记托管人员");
			}
		}
		//资产服务信托分类2 当选择为【企业破产服务信托】时，则【风险处置类型】和【裁定书文号】必填
		String zcfwxtfl2 = Objects.toString(cpBo.getString("ZCFWXTFL2"), "");//资产服务信托分类2
		// A substring test on the whole value, so any value containing "17" makes both fields
		// required.
		if(zcfwxtfl2.contains("17")) {
			String fxczlx = jgBo.getString("FXCZLX");//风险处置类型
			String cdswh = jgBo.getString("CDSWH");//裁定书文号 
			if (UtilString.isEmpty(fxczlx) || UtilString.isEmpty(cdswh)) {
				throw new BPMNError("0303","重组/重整企业信息模块【风险处置类型】和【裁定书文号】，资产服务信托分类2选择【企业破产服务信托】，不能为空,如有疑问，请联系相关登记托管人员");
			}
		}
		//资产管理信托时，信托产品评级标识必填
		if(XTYWFL.contains("1")) {
			String xtcpbs = jgBo.getString("XTCPPJBS");
			if (UtilString.isEmpty(xtcpbs)) {
				throw new BPMNError("0302","信托业务分类选择【资产管理信托】，信托产品评级标识 不能为空,如有疑问，请联系相关登记托管人员");
			}
		}
		//家族信托/家庭服务信托 即当（ZCFWXTFL2）=0或1时，则【财富管理信托目的】必填
		if("0".equals(zcfwxtfl2) || "1".equals(zcfwxtfl2)) {
			String CFGLXTMD = jgBo.getString("CFGLXTMD");//财富管理信托目的
			if (UtilString.isEmpty(CFGLXTMD)) {
				throw new BPMNError("0302","财富管理信托目的 资产服务信托分类2选择【家族信托，家庭服务信托】，必填,如有疑问，请联系相关登记托管人员");
			}
			if("0".equals(zcfwxtfl2)) {
				//- ZCFWXTFL2=0家族信托时：
				String SFKCX = jgBo.getString("SFKCX");//是否可撤销
				String JZXTMS = jgBo.getString("JZXTMS");//家族信托模式
				if (UtilString.isEmpty(SFKCX) || UtilString.isEmpty(JZXTMS)) {
					throw new BPMNError("0302","是否可撤销  家族信托模式 资产服务信托分类2选择【家族信托】，必填,如有疑问，请联系相关登记托管人员");
				}
			}
		}
		//ZCFWXTFL2为6或含11时，【信托目的是否为薪酬福利管理】必填
		if("6".equals(zcfwxtfl2) || zcfwxtfl2.contains("11")) {
			String XTMDSFWXCFLGL = jgBo.getString("XTMDSFWXCFLGL");//信托目的是否为薪酬福利管理
			if (UtilString.isEmpty(XTMDSFWXCFLGL)) {
				throw new BPMNError("0302","信托目的是否为薪酬福利管理 资产服务信托分类2选择【法人及非法人组织财富管理信托，其他行政管理服务信托】，必填,如有疑问，请联系相关登记托管人员");
			}
		}
		//	当资产服务信托分类1=【财富管理服务信托】
		//	或者信托业务分类=【公益慈善信托】时，设立方式必填。
		if(zcfwxtfl1.contains("0") || XTYWFL.equals("2")) {
			String SLFS = jgBo.getString("SLFS");
			if (UtilString.isEmpty(SLFS)) {
				throw new BPMNError("0302","设立方式  资产服务信托分类1选择【财富管理服务信托】，或信托业务分类选择【公益慈善信托】，必填,如有疑问，请联系相关登记托管人员");
			}
		}
		//当资产服务信托分类2为【担保品服务信托】时，则选项必填
		
		if(zcfwxtfl2.contains("9")) {
			String DBPFWXTDBWQLX = jgBo.getString("DBPFWXTDBWQLX");//担保品服务信托担保物权类型
			String DBPFWXTFWGN = jgBo.getString("DBPFWXTFWGN");//担保品服务信托服务功能
			if (UtilString.isEmpty(DBPFWXTDBWQLX) || UtilString.isEmpty(DBPFWXTFWGN)) {
				throw new BPMNError("0302","担保品服务信托担保物权类型   担保品服务信托服务功能  资产服务信托分类2选择【担保品服务信托】，必填,如有疑问，请联系相关登记托管人员");
			}
		}
		//当资产服务信托分类2为【企业职业年金服务信托】时，则【企业职业年金服务信托受托业务类型】选项必填
		if(zcfwxtfl2.contains("10")) {
			String QYZYNJFWXTSTYWLX = jgBo.getString("QYZYNJFWXTSTYWLX");
			if (UtilString.isEmpty(QYZYNJFWXTSTYWLX)) {
				throw new BPMNError("0302","企业职业年金服务信托受托业务类型  资产服务信托分类2选择【担保品服务信托】，必填,如有疑问，请联系相关登记托管人员");
			}
		}
		//当资产服务信托分类2为“7-预付类资金服务信托”
		//——预付类模式，预付类场景字段必填
		if("7".equals(zcfwxtfl2)) {
			String YFLMS = jgBo.getString("YFLMS");//预付类模式
			String YFLCJ = jgBo.getString("YFLCJ");//预付类场景
			if (UtilString.isEmpty(YFLMS) || UtilString.isEmpty(YFLCJ)) {
				throw new BPMNError("0302","预付类模式  预付类场景 资产服务信托分类2选择【预付类资金服务信托】，必填,如有疑问，请联系相关登记托管人员");
			}
		}
		//信托业务分类含0、1或3时，【证券投资TOF标识】和【是否供应链金融】字段为必填
		if(XTYWFL.contains("0") || XTYWFL.contains("1") || XTYWFL.contains("3")) {
			String ZQTZTOFBS = jgBo.getString("ZQTZTOFBS");
			String SFGYLJR = jgBo.getString("SFGYLJR");
			if (UtilString.isEmpty(ZQTZTOFBS) || UtilString.isEmpty(SFGYLJR)) {
				throw new BPMNError("0302","证券投资TOF标识 是否供应链金融 信托业务分类选择【资产管理信托或资产服务信托或待整改业务】，必填,如有疑问，请联系相关登记托管人员");
			}
			//信托业务分类不含0时，“是否现金管理类产品”字段必填
			if(!XTYWFL.contains("0")) {
				String SFXJGLLCP = jgBo.getString("SFXJGLLCP");
				if (UtilString.isEmpty(SFXJGLLCP)) {
					throw new BPMNError("0302","是否现金管理类产品 信托业务分类选择【资产管理信托或待整改业务】，必填,如有疑问，请联系相关登记托管人员");
				}
			}
		}
		//是否涉及境外理财信托（QDII）
		//选择为是时，监管报送补充要素-境外托管代理人必填
		String sfjwlcxt = cpBo.getString("SFSTJWLCXTQDII");//是否涉及境外理财信托（QDII）
		// A value containing "1" makes the overseas custodian agent field required.
		if(sfjwlcxt.contains("1")) {
			String JWTGDLR = jgBo.getString("JWTGDLR");//境外托管代理人
			if(UtilString.isEmpty(JWTGDLR)) {
				throw new BPMNError("0302","境外托管代理人 是否受托境外理财信托（QDII）选择【是】，必填,如有疑问，请联系相关登记托管人员");
			}
		}
		String CJZJTX = Objects.toString(jgBo.getString("CJZJTX"), "");//交易品种
		String tsywlb = Objects.toString(jgBo.getString("TSYWLB"), "");//特殊信托业务类别，多个值以空格分隔
		// Rows are matched on the BINDID column instead of through bindId(); the list is loaded
		// once and used by both checks below.
		List<BO> jytxBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_JYDSXX").addQuery("BINDID = ",bindid).list();
		System.out.println("CJZJTX:"+CJZJTX);
		//交易品种含1、2或7时，交易对手信息子表不能为空
		if(CJZJTX.contains("1") || CJZJTX.contains("2") || CJZJTX.contains("7")) {
			System.out.println("jytxBoList:"+jytxBoList);
			if(isEmptyList(jytxBoList)) {
				throw new BPMNError("0323","交易对手信息子表不能为空,如有疑问，请联系相关登记托管人员");
			}
		}
		//逐行校验交易对手信息子表的必填项
		if(CollectionUtils.isNotEmpty(jytxBoList)) {
			// Splitting on one space gives whole tokens, so "1 3" yields ["1","3"], which contains
			// "3", while "13" yields ["13"], which does not.
			List<String> xtywlbList = Arrays.asList(tsywlb.split(" ")); // 将特殊信托业务类别按空格分隔并转换为列表
			// Rows are checked in list order and fields in a fixed order, so the user sees one
			// blank field per attempt.
			for (BO jtx :jytxBoList) {
				String ptjb = jtx.getString("PTJB");//平台级别
				if (xtywlbList.contains("3")) { // 判断是否包含特殊信托业务类别为3
					//当“特殊信托业务类别包含信政合作时”，交易对手信息子表的平台级别为必填项。
					if (UtilString.isEmpty(ptjb)) {
						throw new BPMNError("5001", "特殊信托业务类别包含信政合作时，交易对手信息子表的平台级别为必填项,如有疑问，请联系相关登记托管人员");
					}
				}
				String khbh = jtx.getString("KHBH");//客户编号
				if (UtilString.isEmpty(khbh)) {
					throw new BPMNError("5001", "交易对手信息子表的【交易对手编号】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
				String khmc = jtx.getString("KHMC");//客户名称
				if (UtilString.isEmpty(khmc)) {
					throw new BPMNError("5001", "交易对手信息子表的【交易对手全称】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
				String khlx = jtx.getString("KHLX");//客户类型
				if (UtilString.isEmpty(khlx)) {
					throw new BPMNError("5001", "交易对手信息子表的【客户类型】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
				String jydslx = jtx.getString("JYDSLX");//交易对手类型
				if (UtilString.isEmpty(jydslx)) {
					throw new BPMNError("5001", "交易对手信息子表的【交易对手类型】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
				String jydslxxq = jtx.getString("JYDSLXXQ");//交易对手类型详情
				if (UtilString.isEmpty(jydslxxq)) {
					throw new BPMNError("5001", "交易对手信息子表的【交易对手类型详情】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
				String jydszjlx = jtx.getString("JYDSZJLX");//交易对手证件类型
				if (UtilString.isEmpty(jydszjlx)) {
					throw new BPMNError("5001", "交易对手信息子表的【交易对手证件类型】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
				String zjhm = jtx.getString("ZJHM");//证件号码
				if (UtilString.isEmpty(zjhm)) {
					throw new BPMNError("5001", "交易对手信息子表的【交易对手证件号码】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
				String zjtxhy = jtx.getString("ZJTXHY");//资金投向行业
				if (UtilString.isEmpty(zjtxhy)) {
					throw new BPMNError("5001", "交易对手信息子表的【资金投向行业】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
				String ssdq = jtx.getString("SSDQ");//所属地区
				if (UtilString.isEmpty(ssdq)) {
					throw new BPMNError("5001", "交易对手信息子表的【资金投向地区】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
			}
		}
		//交易品种为3、4或5时，证券交易市场类别必填
		String ZQJYSCLB = jgBo.getString("ZQJYSCLB");
		// Exact equality on CJZJTX here, so a multi-value string such as "3 4" does not require
		// the field.
		if("3".equals(CJZJTX) || "4".equals(CJZJTX) || "5".equals(CJZJTX)) {
			if(!UtilString.isEmpty(ZQJYSCLB)) {
				
			}else {
				// The empty if branch above means a non-empty ZQJYSCLB simply passes.
				throw new BPMNError("0301","证券交易市场类别不能为空,如有疑问，请联系相关登记托管人员");
			}
		}
		// The remaining child tables are bound through the BINDID stored on the supplement record,
		// not through the bindid parameter.
		String bindId = jgBo.getString("BINDID");
		// 其他债权明细
		List<BO> qtzqmxBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_QTZQMXXX").bindId(bindId).list();

		// 其他债权明细校验
		if (CollectionUtils.isNotEmpty(qtzqmxBoList)) {
			for (BO bo : qtzqmxBoList) {
				String DJJYCSDM = bo.getString("DJJYCSDM");// 登记交易场所代码
				// Only non-empty codes are length-checked; a blank code passes, and any other
				// length than 18 fails.
				if (UtilString.isNotEmpty(DJJYCSDM) && DJJYCSDM.length() != 18) {
		            throw new BPMNError("5001","【其他债权明细】子表中【登记交易场所代码】长度必须为18位,如有疑问，请联系相关登记托管人员");
		        }
			}
			// This second pass starts only after every row clears the code-length check, so a code
			// error in a later row is reported before a borrower error in an earlier row.
			for (BO bo : qtzqmxBoList) {
		        String JKRLX2 = bo.getString("JKRLX2");// 借款人类型2
				// The borrower code is checked only when JKRLX2 is exactly "3", and even then a
				// blank code passes.
				if (UtilString.isNotEmpty(JKRLX2) && JKRLX2.equals("3")) {
					String JKRDM = bo.getString("JKRDM");//借款人代码
					if (UtilString.isNotEmpty(JKRDM) && JKRDM.length() != 18) {
			            throw new BPMNError("5001","【其他债权明细】子表中当【借款人类型】字段选择“非金融性企业”时，【借款人代码】只能填18位,如有疑问，请联系相关登记托管人员");
			        }
				}
			}
		}
	
		// 资产收益权明细信息
		List<BO> zcsyqmxBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_ZCSYQXMXXX").bindId(bindId).list();

		// 资产收益权明细校验
		if (CollectionUtils.isNotEmpty(zcsyqmxBoList)) {
			// Same 18-character rule for non-empty codes, applied to the asset income-right rows.
			for (BO bo : zcsyqmxBoList) {
		        String DJJYCSDM = bo.getString("DJJYCSDM");// 登记交易场所代码
				if (UtilString.isNotEmpty(DJJYCSDM) && DJJYCSDM.length() != 18) {
		            throw new BPMNError("5001","【资产收益权明细信息】子表中【登记交易场所代码】长度必须为18位,如有疑问，请联系相关登记托管人员");
		        }
			}
		}

		// 贷款明细表
		List<BO> qydkmxBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_QYDKMX").bindId(bindId).list();

		// 贷款明细校验
		if (CollectionUtils.isNotEmpty(qydkmxBoList)) {
			for (BO bo : qydkmxBoList) {
		        String JKRLX2 = bo.getString("JKRLX2");// 借款人类型2
				// Same borrower-code rule as for the other-claims rows, applied to the loan detail
				// rows.
				if (UtilString.isNotEmpty(JKRLX2) && JKRLX2.equals("3")) {
			        String JKRDM = bo.getString("JKRDM");//借款人代码
					if (UtilString.isNotEmpty(JKRDM) && JKRDM.length() != 18) {
			            throw new BPMNError("5001","【贷款明细表】子表中当【借款人类型】字段选择“非金融性企业”时，【借款人代码】只能填18位,如有疑问，请联系相关登记托管人员 s");
			        }
				}
			}
		}
	}
	
	
	/**
	 * Walks the field-config rows and, for every field that is displayed, editable and not
	 * nullable, appends "[FIELD_TITLE] " when that field on the form record is blank. Nothing is
	 * thrown here; the caller checks the buffer and raises the error.
	 */
	private void vaildataFileIsNull(BO cpBo, List<BO> boItemList, StringBuffer stringBuffer) {
		for(BO boItemModel : boItemList) {
			// Boolean.parseBoolean is true only for "true" in any letter case, so a flag stored as
			// "1" or "Y" counts as false and excludes the field.
			boolean isDisplay = !UtilString.isEmpty(boItemModel.get("ISDISPLAY")) && Boolean.parseBoolean(boItemModel.getString("ISDISPLAY"));
			boolean isNullable = !UtilString.isEmpty(boItemModel.get("FIELD_NULLABLE")) && Boolean.parseBoolean(boItemModel.getString("FIELD_NULLABLE"));
			boolean isWrite = !UtilString.isEmpty(boItemModel.get("ISMODIFY")) && Boolean.parseBoolean(boItemModel.getString("ISMODIFY"));
			if(isDisplay&&!isNullable && isWrite) {
				String name = boItemModel.getString("FIELD_NAME");
				System.out.println(name + boItemModel.getString("FIELD_TITLE"));
				// FIELD_NAME is used as the column key on the form record, while FIELD_TITLE is
				// only used in the message.
				if (UtilString.isEmpty(cpBo.getString(name))) {
					stringBuffer.append("[").append(boItemModel.getString("FIELD_TITLE")).append("] ");
				}
			}
		}
		
	}
	private <T> boolean isEmptyList(List<T> list) {
        // A null list and an empty list both count as empty.
        return !isNotEmptyList(list);
    }
    private <T> boolean isNotEmptyList(List<T> list) {
        if (null != list && !list.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }
}

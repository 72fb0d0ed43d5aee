/*
 * Runs the completion checks for one process instance's registration data and throws a BPMNError
 * carrying a code and message at the first rule that fails, returning true only when all pass.
 * execute loads the product row bound to the process instance id, checks its required fields
 * against field metadata, then checks the term, fee rows, product code and the two groups of
 * initial amounts. When DJLX is 1, 2 or 3 it passes the same bind id and product row to
 * jgVailDate, which checks the supplementary table and its child tables. Some steps gather every
 * offending item into one message before throwing; the others throw on the first bad value.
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
 * Registered as a form-completion validator through the three descriptor methods; every rule lives
 * in execute and the private helpers below.
 */
public class QlcCsjgdjXtjlCompleteVaildate extends ProcessFormCompleteValidate {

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
		// The parent validation runs first, so if it throws, none of the checks below run.
		super.execute(ctx);
		// The process instance id serves as the bind key for every per-instance query here and is
		// handed on to jgVailDate.
		String bindid = ctx.getProcessInstance().getId();

		//信托产品基本信息表中是否已经填报
		BO cpBo = SDK.getBOAPI().query("BO_QLC_CSDJYS_CPJBXX").bindId(bindid).detail();
		// Every later step reads cpBo, so this null check has to come before any of them.
		if (cpBo == null){
			throw new BPMNError("0313","中信登-全流程初始登记要素表不能为空！如有疑问，请联系相关登记托管人员");
		}
		// Metadata rows describe the fields of the product table; when there are none, the
		// required-field check is skipped entirely.
		List<BO> boItemList = SDK.getBOAPI().query("BO_PUB_BO_FIELD_DETAIL").addQuery("BO_NAME=", "BO_QLC_CSDJYS_CPJBXX").list();
		if (isNotEmptyList(boItemList)){
			StringBuffer stringBuffer = new StringBuffer();
			// The helper appends one "[title] " entry per empty required field, and the suffix is
			// added only when at least one was found, so all missing fields go out in one message.
			vaildataFileIsNull(cpBo, boItemList, stringBuffer);
			if (UtilString.isNotEmpty(stringBuffer.toString())){
				stringBuffer.append("为空，请填写中信登-全流程初始登记要素表!如有疑问，请联系相关登记托管人员");
				throw new BPMNError("0314",stringBuffer.toString());
			}
		}
		//如果是期限产品
		String SFGDQXCP=cpBo.getString("SFGDQXCP");
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		// Only SFGDQXCP equal to "0" triggers the term check. Both dates must be yyyy-MM-dd text;
		// LocalDate.parse throws DateTimeParseException on other text and NullPointerException on
		// null, and those escape as non-BPMN exceptions.
		if ("0".equals(SFGDQXCP)){
			String yjdqrq = cpBo.getString("YJDQRQ");//预计到期日期
			String cpclrq = cpBo.getString("CPCLRQ");//产品成立日期
			String xtcpqx = cpBo.getString("XTCPQX");//信托期限
			// Only XTCPQX is checked for emptiness here; the two date fields are parsed as they
			// are.
			if(UtilString.isEmpty(xtcpqx)){
				throw new BPMNError("0323","信托产品期限不能为空，如有疑问，请联系相关登记托管人员");
			}
			// 解析时间
			LocalDate endDate = LocalDate.parse(yjdqrq, formatter);
			LocalDate startDate = LocalDate.parse(cpclrq, formatter);

			// 计算月份差
			long month = ChronoUnit.MONTHS.between(startDate, endDate);

			System.out.println(cpclrq + "与" + yjdqrq + "相差月份：" + month);
			// 比较月份差与信托产品期限
			if (Math.abs(month - Double.parseDouble(xtcpqx)) > 1) {
				throw new BPMNError("0333", "期限类型为【固定期限】的，根据（预计到期日期-产品成立日期）计算月份差，与【信托产品期限】比较，偏差不得超过1，如有疑问，请联系相关登记托管人员");
			}
		}

		//信托费用信息表必须填写，多个信托项目录入都在一个表下
		//信托费用信息表中是否已经填报
		List<BO> xtBoList = SDK.getBOAPI().query("BO_QLC_CSDJYS_XTFYXX").bindId(bindid).list();
		// No fee rows at all fails at once, before any per-row rule is applied.
		if(isEmptyList(xtBoList)){
			throw new BPMNError("0323","信托费用信息要求全部信托项目填报，如有疑问，请联系相关登记托管人员");
		}
		// The same table is queried again with the same bind id, and the per-row rule below runs
		// over this second result.
		List<BO> boList = SDK.getBOAPI().query("BO_QLC_CSDJYS_XTFYXX").bindId(bindid).list();
		StringBuffer stringBuffer = new StringBuffer();
		boList.forEach(bo -> {
			String XTFYLX = bo.getString("XTFYLX");//信托费用类型 下拉框单选 值对象
			// 判断是否符合1 或者 2 ，1或 2 不同时有值（1  GDFL 不为0时 GDJE YCXSQJE 同时为 0 2 GDFL 为0 GDJE 和YCXSQJE 不同时为 0）
			boolean gdfl = Double.parseDouble(UtilString.isEmpty(bo.getString("GDFL")) ? "0" : bo.getString("GDFL")) == 0;
			boolean gdje = Double.parseDouble(UtilString.isEmpty(bo.getString("GDJE")) ? "0" : bo.getString("GDJE")) == 0;
			boolean ycxsqje = Double.parseDouble(UtilString.isEmpty(bo.getString("YCXSQJE")) ? "0" : bo.getString("YCXSQJE")) == 0;
			// A row passes when at most one of the three amounts is nonzero. GDFL 0, GDJE 100,
			// YCXSQJE 0 passes, as do all three zero; GDFL 0, GDJE 100, YCXSQJE 50 fails, and GDFL
			// 0.5 with GDJE 100 fails.
			boolean result1 = gdfl ? gdje || ycxsqje : gdje && ycxsqje;
			if (!result1) {
				//使用DictAPI获取值
				String xtfllx_cn = SDK.getDictAPI().getValue("com.jalmevik.user.apps.qlc.management", "QLC.CSDJYS_XTFYLX", XTFYLX);
				stringBuffer.append("【").append(xtfllx_cn).append("】");
			}
		});
		if (UtilString.isNotEmpty(stringBuffer.toString())){
			throw new BPMNError("0333", "在信托费用信息表中"+stringBuffer.toString()+"这几项费用中【固定费率】【固定金额】【一次性收取金额】有且只能有一项有值，如有疑问，请联系相关登记托管人员");
		};

		//项目下已有登记类型为6的预登记记录时，检查分期募集放款的标识必须为是
		String xmbh = cpBo.getString("XMBH");//项目编号
		String XTYWFL = Objects.toString(cpBo.getString("XTYWFL"), "");//信托业务分类
		// XTYWFL is multi-select, so contains() tests whether the literal code is among its
		// values. A missing XTYWFL is read as empty.
		if(XTYWFL.contains("1") && (XTYWFL.contains("1") || XTYWFL.contains("3"))){
			// This query filters only by XMBH and DJLX 6 and has no bind id, so it finds matching
			// rows from other process instances of the same project.
			List<BO> ydjMdBO = SDK.getBOAPI().
					query("BO_QLC_MD_YDJYS_CPJBXX").
					addQuery("XMBH =",xmbh).addQuery("DJLX = ","6").list();
			if(isNotEmptyList(ydjMdBO)){
				String SFFQMJFK =  cpBo.getString("SFFQMJFK");
				// Only the exact value "1" passes; an empty SFFQMJFK fails here too.
				if(!"1".equals(SFFQMJFK)){
					throw new BPMNError("0333","该项目下有补充预登记流程时，新提交的全流程登记中的【是否分期募集放款】一定为是,如有疑问，请联系相关登记托管人员");
				};
			}
		}

		//信托登记产品编码 与项目备案产品编码
		String XTDJCPBM = cpBo.getString("XTDJCPBM"); //信托登记产品编码
		// The project record is found by the product's XMBH, and its XTDJCPBM must equal the
		// product's code exactly, case included.
		BO xmLinsBo = SDK.getBOAPI().query("BO_TRU_XTXM_MD_XTXMXXB").addQuery("XMBH = ",xmbh).detail();
		String xmCpBm =  xmLinsBo.getString("XTDJCPBM"); //项目基本信息中的产品编码
		// Checking for empty first means the equals call below always has a non-null receiver.
		if(UtilString.isEmpty(XTDJCPBM)){
			throw new BPMNError("0333","信托登记系统产品编码不能为空！如有疑问，请联系相关登记托管人员");
		}
		if(!XTDJCPBM.equals(xmCpBm)){
			throw new BPMNError("0333","新版初始登记、终止登记中，信托登记编码字段需要与项目基本信息中的编码保持一致！如有疑问，请联系相关登记托管人员");
		}

		//初始实收信托规模(集合资金)(元)+初始实收信托规模(单一资金)(元)+初始实收信托规模(财产权)(元)==初始信托资产余额（融资类）(元)+初始信托资产余额（投资类）(元)+初始信托资产余额（事务管理）(元)
		String CSSSXTGMJHZJ = UtilString.isEmpty(cpBo.getString("CSSSXTGMJHZJ")) ? "0" : cpBo.getString("CSSSXTGMJHZJ");//初始实收信托规模(集合资金) 初始为空  计算需为0
		String CSSSXTGMDYZJ = UtilString.isEmpty(cpBo.getString("CSSSXTGMDYZJ")) ? "0" : cpBo.getString("CSSSXTGMDYZJ");//初始实收信托规模(单一资金)
		String CSSSXTGMCCQ = UtilString.isEmpty(cpBo.getString("CSSSXTGMCCQ")) ? "0" : cpBo.getString("CSSSXTGMCCQ");//初始实收信托规模(财产权)
		String CSXTZCYERZL = UtilString.isEmpty(cpBo.getString("CSXTZCYERZL"))?"0":cpBo.getString("CSXTZCYERZL");//初始信托资产余额（融资类） 初始为空  计算需为0
		String CSXTZCYETZL = UtilString.isEmpty(cpBo.getString("CSXTZCYETZL"))?"0":cpBo.getString("CSXTZCYETZL");//初始信托资产余额（投资类）
		String CSXTZCYESWGL = UtilString.isEmpty(cpBo.getString("CSXTZCYESWGL"))?"0":cpBo.getString("CSXTZCYESWGL");//初始信托资产余额（事务管理）
		// Blank amounts count as 0. Each value goes through Double.parseDouble and
		// BigDecimal.valueOf, which builds the decimal from the double's shortest text, so 100 +
		// 50.5 + 0 and 150 + 0.5 + 0 both give 150.5 and match. Non-numeric text throws
		// NumberFormatException.
		BigDecimal result = BigDecimal.valueOf(Double.parseDouble(CSSSXTGMJHZJ)).add(BigDecimal.valueOf(Double.parseDouble(CSSSXTGMDYZJ))).add(BigDecimal.valueOf(Double.parseDouble(CSSSXTGMCCQ)));
		BigDecimal afertResult = BigDecimal.valueOf(Double.parseDouble(CSXTZCYERZL)).add(BigDecimal.valueOf(Double.parseDouble(CSXTZCYETZL))).add(BigDecimal.valueOf(Double.parseDouble(CSXTZCYESWGL)));

		// The totals are summed as decimals and compared by value, so fractional yuan amounts
		// that are equal on paper compare equal.
		if (result.compareTo(afertResult) != 0){
			throw new BPMNError("0333","初始实收信托规模(集合资金)(元)+初始实收信托规模(单一资金)(元)+初始实收信托规模(财产权)(元)=初始信托资产余额(融资类)(元)+初始信托资产余额(投资类)(元)+初始信托资产余额(事务管理)(元)！如有疑问，请联系相关登记托管人员");
		}

		//登记类型为1、2、3时，校验监管上报补充要素必填项目
		String djlx = cpBo.getString("DJLX");//登记类型
		// DJLX must equal "1", "2" or "3" exactly; any other value, empty included, skips all
		// supplementary checks.
		if("1".equals(djlx) || "2".equals(djlx) || "3".equals(djlx)){
			jgVailDate(bindid, cpBo);
		}
		// Failures are always thrown, so false is never returned from this method.
		return true;
	}

	/**
	 * 校验监管上报补充要素
	 * @param bindid
	 * @param cpBo
	 */
	private void jgVailDate(String bindid, BO cpBo) {
		// The supplementary row is bound to the same process instance as the product row.
		BO jgBo = SDK.getBOAPI().query("BO_QLC_CS_JGBSSCYS").bindId(bindid).detail();
		if(jgBo == null){
			throw new BPMNError("0313","中信登-全流程监管报送补充要素表不能为空！如有疑问，请联系相关登记托管人员");
		}
		//进行判空
		List<BO> boItemSList = SDK.getBOAPI().query("BO_PUB_BO_FIELD_DETAIL").addQuery("BO_NAME=", "BO_QLC_CS_JGBSSCYS").list();
		// This repeats the metadata-driven required-field check for the supplementary table, with
		// its own message suffix.
		if (isNotEmptyList(boItemSList)){
			StringBuffer stringBuffer_jg = new StringBuffer();
			vaildataFileIsNull(jgBo, boItemSList, stringBuffer_jg);
			if (UtilString.isNotEmpty(stringBuffer_jg.toString())){
				stringBuffer_jg.append("为空，请填写中信登-全流程监管报送补充要素!如有疑问，请联系相关登记托管人员");
				throw new BPMNError("0314",stringBuffer_jg.toString());
			}
		}
		//信托产品基本信息表中是否已经填报
		if ( cpBo == null){
			throw new BPMNError("0303","初始登记产品基本信息不能为空！如有疑问，请联系相关登记托管人员");
		}
		// Objects.toString turns a missing classification into an empty string, so a contains test
		// on it is false rather than throwing.
		String zcfwxtfl1 = Objects.toString(cpBo.getString("ZCFWXTFL1"), "");//资产服务信托分类1
		String SFHLWDK = Objects.toString(cpBo.getString("SFHLWDK"), "");//是否互联网贷款
		String XTYWFL = Objects.toString(cpBo.getString("XTYWFL"), "");//信托业务分类

		// The classification fields are multi-select strings, so contains() tests membership. A
		// missing value is read as empty, so the rules that depend on it are skipped.
		if(zcfwxtfl1.contains("2")){
			// 资产证券化信息
			String JCZCCRFMC = jgBo.getString("JCZCCRFMC");//基础资产融入方名称
			String JCZCCRFTYSHXYDM = jgBo.getString("JCZCCRFTYSHXYDM");//基础资产融入方统一社会信用代码
			String JCZCCRFHYDL = jgBo.getString("JCZCCRFHYDL");//基础资产融入方行业大类
			String JCZCCRFHYMX = jgBo.getString("JCZCCRFHYMX");//基础资产融入方行业明细
			String JCZCLX = jgBo.getString("JCZCLX");//基础资产类型
			String ZQJC = jgBo.getString("ZQJC");//债券简称
			String ZQDM = jgBo.getString("ZQDM");//债券代码
			String YJDQR = jgBo.getString("YJDQR");//预计到期日
			String FDDQR = jgBo.getString("FDDQR");//法定到期日
			//以上字段必填
			if(UtilString.isEmpty(JCZCCRFMC) || UtilString.isEmpty(JCZCCRFTYSHXYDM) || UtilString.isEmpty(JCZCCRFHYDL) || UtilString.isEmpty(JCZCCRFHYMX) || UtilString.isEmpty(JCZCLX) ||
					UtilString.isEmpty(ZQJC) || UtilString.isEmpty(ZQDM) || UtilString.isEmpty(YJDQR) || UtilString.isEmpty(FDDQR)){
				// Any one of the nine fields being empty fails the whole block with a single
				// message.
				throw new BPMNError("0302","请完善资产证券化信息，如有疑问，请联系相关登记托管人员");
			}
		}
		if(zcfwxtfl1.contains("3")){
			// 重组/重整企业信息
			String CZCZQYMC = jgBo.getString("CZCZQYMC");//重组/重整企业名称
			String CZCZQYTYSHXYDM = jgBo.getString("CZCZQYTYSHXYDM");//重组/重整企业统一社会信用代码
			//以上字段必填
			if (UtilString.isEmpty(CZCZQYMC) || UtilString.isEmpty(CZCZQYTYSHXYDM)){
				throw new BPMNError("0302","请完善重组/重整企业信息，如有疑问，请联系相关登记托管人员");
			}
		}

		// contains also matches any code that includes the digit 1.
		if (SFHLWDK.contains("1")){

		    String  HZJGCZBL  = jgBo.getString("HZJGCZBL");//合作机构出资比例
			if (UtilString.isEmpty(HZJGCZBL )){
				throw new BPMNError("0302","请完善互联网贷款信息，如有疑问，请联系相关登记托管人员");
			}
		}

			// 监管要素
		 	List<BO> list = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_ZHXX").bindId(bindid).list();
			// Account rows are required whenever this method runs, whatever the classification.
			if (isEmptyList(list)){
				throw new BPMNError("0332","监管要素补充要素-账户信息表不能为空，如有疑问，请联系相关登记托管人员");
			}
			// When XTYWFL contains "2", these guarantee contract rows must be absent; otherwise at
			// least one is required.
			List<BO> boList1 = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DBHHXX").bindId(bindid).list();
			// 非公益慈善信托时担保合同信息必填
			if(!XTYWFL.contains("2")){
				if (isEmptyList(boList1)){
					throw new BPMNError("0311","除公益慈善信托无需填报,担保合同信息必填，如有疑问，请联系相关登记托管人员");
				}
				StringBuffer stringBuffer = new StringBuffer();
				// Each contract is compared with every other one, so a DBHTH repeated on two rows
				// with different ids throws at once. BPMNError thrown inside the lambda leaves
				// forEach and ends the validation.
				boList1.forEach(bo->{
					String DBHTH = bo.getString("DBHTH");
					boList1.forEach(bo2->{
						if(DBHTH.equals(bo2.getString("DBHTH")) && !bo.getId().equals(bo2.getId())){
							throw new BPMNError("0311","担保合同的担保合同编号不允许重复，如有疑问，请联系相关登记托管人员");
						}
					});
					String dblx = Objects.toString(bo.getString("DBLX2"), "");//担保类型
					String dblxxq = Objects.toString(bo.getString("DPLXXQ"), "");//担保类型详情
					// 担保类型含1、2或详情含9时，校验抵质押物信息
					if (dblx.contains("2") || dblx.contains("1") || dblxxq.contains("9")) {
						List<BO> dzyBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DZYWXX").bindId(bo.getId()).list();
						dzyBoList.forEach(bo1 ->{
							String DYWBM = bo1.getString("DYWBM");
							dzyBoList.forEach(bo2 ->{
								if(DYWBM.equals(bo2.getString("DYWBM")) && !bo1.getId().equals(bo2.getId())){
									throw new BPMNError("0311","担保合同编号为【"+bo.getString("DBHTH")+"】的担保合同下的抵质押物信息，抵质押物编号不允许重复，如有疑问，请联系相关登记托管人员");
								}
							});
							if(!bo1.getString("DBHTH").equals(bo.getString("DBHTH"))){
								throw new BPMNError("0311","担保合同编号为【"+bo.getString("DBHTH")+"】的担保合同下的抵质押物信息，担保合同编号与担保合同不符，如有疑问，请联系相关登记托管人员");
							};
						});
						// 抵质押物信息为空时记录提示
						if (isEmptyList(dzyBoList)) {
							stringBuffer.append("担保合同编号为【").append(bo.getString("DBHTH")).append("】的担保合同");
							stringBuffer.append("其担保类型包含抵押、质押或让与担保的,抵质押物信息不能为空;\n");
						}
					}
					// 担保类型含0或详情含6、7、8时，校验担保人信息
					if (dblx.contains("0") || dblxxq.contains("6") || dblxxq.contains("7") || dblxxq.contains("8")) {
						List<BO> dbrBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DBRXX").bindId(bo.getId()).list();
						dbrBoList.forEach(bo1 -> {
							String DBRMC = bo1.getString("DBRMC");
							dbrBoList.forEach(bo2 -> {
								if(DBRMC.equals(bo2.getString("DBRMC")) && !bo1.getId().equals(bo2.getId())){
									throw new BPMNError("0311","担保合同编号为【" + bo.getString("DBHTH") + "】的担保合同下的担保人信息，担保人名称不允许重复，如有疑问，请联系相关登记托管人员");
								}
							});
							if(!bo1.getString("DBHTBH").equals(bo.getString("DBHTH"))){
								throw new BPMNError("0311","担保合同编号为【" + bo.getString("DBHTH") + "】的担保合同下的担保人信息，担保合同编号与担保合同不符，如有疑问，请联系相关登记托管人员");
							};
						});
						// 担保人信息为空时记录提示
						if (isEmptyList(dbrBoList)) {
							stringBuffer.append("担保合同编号为【").append(bo.getString("DBHTH")).append("】的担保合同");
							stringBuffer.append("其担保类型包含保证、流动性支持、差额补足或回购承诺的,担保人信息不能为空;\n");
						}
					}
				});
				// Each buffered entry ends with ";\n", so the message lists one contract per line.
				if (UtilString.isNotEmpty(stringBuffer.toString())) {
					throw new BPMNError("0303", stringBuffer.append("如有疑问，请联系相关登记托管人员").toString());
				}
			}else {
				if (isNotEmptyList(boList1)) {
					throw new BPMNError("0311","担保合同信息公益慈善信托无需填报,如有疑问，请联系相关登记托管人员");
				}
			}
		String zcfwxtfl2 = Objects.toString(cpBo.getString("ZCFWXTFL2"), "");//资产服务信托分类2
		// contains("17") matches that code anywhere in the string, including inside longer codes.
		if(zcfwxtfl2.contains("17")){ //企业破产服务信托
			String fxczlx = jgBo.getString("FXCZLX");//风险处置类型
			String cdswh = jgBo.getString("CDSWH");//裁定书文号
			if(UtilString.isEmpty(fxczlx) || UtilString.isEmpty(cdswh)){
				throw new BPMNError("0303","重组/重整企业信息模块【风险处置类型】和【裁定书文号】，资产服务信托分类2选择【企业破产服务信托】，不能为空,如有疑问，请联系相关登记托管人员");
			}
		};
		// As elsewhere, contains("1") also matches codes such as "10" or "13".
		if(XTYWFL.contains("1")){//信托产品评级标识  当信托业务分类为资产管理信托（1）时，必填
			String xtcpbs = jgBo.getString("XTCPPJBS");//信托产品评级标识
			if(UtilString.isEmpty(xtcpbs)){
				throw new BPMNError("0302","信托业务分类选择【资产管理信托】，信托产品评级标识 不能为空,如有疑问，请联系相关登记托管人员");
			}
		};

		// This test uses equals, so it applies only when the whole ZCFWXTFL2 value is exactly "0"
		// or "1"; a value holding more than one code does not match, unlike the contains checks
		// around it.
		if(("0".equals(zcfwxtfl2) || "1".equals(zcfwxtfl2))){ //资产服务信托分类2为家族信托、家庭服务信托时，必填
			String CFGLXTMD = jgBo.getString("CFGLXTMD");//财富管理信托目的
			if(UtilString.isEmpty(CFGLXTMD)){
				throw new BPMNError("0302","财富管理信托目的 资产服务信托分类2选择【家族信托，家庭服务信托】，必填,如有疑问，请联系相关登记托管人员");
			}
			if("0".equals(zcfwxtfl2)){ //选择家族信托
				String SFKCX = jgBo.getString("SFKCX");//是否可撤销
				String JZXTMS = jgBo.getString("JZXTMS");//家族信托模式
				if(UtilString.isEmpty(SFKCX) || UtilString.isEmpty(JZXTMS)){
					throw new BPMNError("0302","是否可撤销  家族信托模式 资产服务信托分类2选择【家族信托】，必填,如有疑问，请联系相关登记托管人员");
				}
			}
		};
		// One branch is an exact match on "6", the other a substring match on "11".
		if("6".equals(zcfwxtfl2) || zcfwxtfl2.contains("11")){// 法人及非法人组织财富管理信托
			String XTMDSFWXCFLGL = jgBo.getString("XTMDSFWXCFLGL");//信托目的是否为薪酬福利管理
			if(UtilString.isEmpty(XTMDSFWXCFLGL)){
				throw new BPMNError("0302","信托目的是否为薪酬福利管理 资产服务信托分类2选择【法人及非法人组织财富管理信托，其他行政管理服务信托】，必填,如有疑问，请联系相关登记托管人员");
			}
		};
		// ZCFWXTFL1 is tested by substring, but XTYWFL must equal "2" exactly for the second
		// condition to hold.
		if(zcfwxtfl1.contains("0") || XTYWFL.equals("2")) {//设立方式  资产服务信托分类1选择【财富管理服务信托】，或信托业务分类选择【公益慈善信托】，必填
			String SLFS = jgBo.getString("SLFS");//设立方式
			if(UtilString.isEmpty(SLFS)){
				throw new BPMNError("0302","设立方式  资产服务信托分类1选择【财富管理服务信托】，或信托业务分类选择【公益慈善信托】，必填,如有疑问，请联系相关登记托管人员");
			}
		};
        // contains("9") is also true for codes such as "19".
        if (zcfwxtfl2.contains("9")){//担保品服务信托担保物权类型   担保品服务信托服务功能  资产服务信托分类2选择【担保品服务信托】，必填
			String DBPFWXTDBWQLX = jgBo.getString("DBPFWXTDBWQLX");//担保品服务信托担保物权类型
			String DBPFWXTFWGN = jgBo.getString("DBPFWXTFWGN");//担保品服务信托服务功能
			if(UtilString.isEmpty(DBPFWXTDBWQLX) || UtilString.isEmpty(DBPFWXTFWGN)){
				throw new BPMNError("0302","担保品服务信托担保物权类型   担保品服务信托服务功能  资产服务信托分类2选择【担保品服务信托】，必填,如有疑问，请联系相关登记托管人员");
			}
		};

		if (zcfwxtfl2.contains("10")){//企业职业年金服务信托受托业务类型 必填
			String QYZYNJFWXTSTYWLX = jgBo.getString("QYZYNJFWXTSTYWLX");//企业职业年金服务信托受托业务类型
			if(UtilString.isEmpty(QYZYNJFWXTSTYWLX)){
				throw new BPMNError("0302","企业职业年金服务信托受托业务类型  资产服务信托分类2选择【担保品服务信托】，必填,如有疑问，请联系相关登记托管人员");
			}
		};
		// Exact match again: only a ZCFWXTFL2 of exactly "7" needs the two fields.
		if("7".equals(zcfwxtfl2)){//预付类信托 预付类模式 预付类场景 资产服务信托分类2选择【预付类信托】，必填
		    String YFLMS = jgBo.getString("YFLMS");//预付类模式
			String YFLCJ= jgBo.getString("YFLCJ");//预付类场景
			if(UtilString.isEmpty(YFLMS) || UtilString.isEmpty(YFLCJ)){
				throw new BPMNError("0302","预付类模式  预付类场景 资产服务信托分类2选择【预付类资金服务信托】，必填,如有疑问，请联系相关登记托管人员");
			}
		};

		// XTYWFL containing 0, 1 or 3 needs both fields.
		if (XTYWFL.contains("0") || XTYWFL.contains("1")|| XTYWFL.contains("3")){//证券投资TOF标识 是否供应链金融 信托业务分类选择【资产管理信托或资产服务信托或待整改业务】，必填
			String ZQTZTOFBS = jgBo.getString("ZQTZTOFBS");//证券投资TOF标识
			String SFGYLJR = jgBo.getString("SFGYLJR");//是否供应链金融
			if(UtilString.isEmpty(ZQTZTOFBS) || UtilString.isEmpty(SFGYLJR)){
				throw new BPMNError("0302","证券投资TOF标识 是否供应链金融 信托业务分类选择【资产管理信托或资产服务信托或待整改业务】，必填,如有疑问，请联系相关登记托管人员");
			}
			// Inside that block, SFXJGLLCP is needed only when XTYWFL has no "0": "1" or "3"
			// requires it, "0" or "0 1" does not.
			if(!XTYWFL.contains("0")){//现金管理类产品 信托业务分类选择【资产管理信托或待整改业务】，必填
				String SFXJGLLCP = jgBo.getString("SFXJGLLCP");//是否现金管理类产品
				if(UtilString.isEmpty(SFXJGLLCP)){
					throw new BPMNError("0302","是否现金管理类产品 信托业务分类选择【资产管理信托或待整改业务】，必填,如有疑问，请联系相关登记托管人员");
				}
			}
		};

		String sfjwlcxt = cpBo.getString("SFSTJWLCXTQDII");//是否受托境外理财信托（QDII）
		// This value is read without a null default, unlike the other classification fields.
		if(sfjwlcxt.contains("1")){
			String JWTGDLR = jgBo.getString("JWTGDLR");//境外托管代理人
			if(UtilString.isEmpty(JWTGDLR)){
				throw new BPMNError("0302","境外托管代理人 是否受托境外理财信托（QDII）选择【是】，必填,如有疑问，请联系相关登记托管人员");
			}
		};

		//平台级别只有当特殊信托业务类别包含信政合作（3）的时候必填
		String CJZJTX = Objects.toString(jgBo.getString("CJZJTX"), "");
		String tsywlb = Objects.toString(jgBo.getString("TSYWLB"), "");
		// Counterparty rows are matched through a BINDID query condition rather than bindId(),
		// using the same process instance id.
		List<BO> jytxBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_JYDSXX").addQuery("BINDID = ", bindid).list();
		System.out.println("CJZJTX:"+CJZJTX);
		// CJZJTX is read from the supervision table, a missing value as empty. Each contains() check
		// also matches multi-digit codes that include that digit.
		if(CJZJTX.contains("1") || CJZJTX.contains("2") || CJZJTX.contains("7")){ //当存管主体包括证券账户（1） 证券期货账户（2）通用账户（7）时不允许为空
			System.out.println("jytxBoList:"+jytxBoList);
			// The table is mandatory only for the CJZJTX codes above; any other value lets it be
			// empty.
			if (isEmptyList(jytxBoList)) {
				throw new BPMNError("0323", "交易对手信息子表不能为空,如有疑问，请联系相关登记托管人员");
			}
		}
		// Rows that exist are always validated, even when CJZJTX did not make the table mandatory.
		if (CollectionUtils.isNotEmpty(jytxBoList)){
			//由于托管要素中特殊信托业务类别是多选的。
			List<String> xtywlbList = Arrays.asList(tsywlb.split(" "));
			for (BO bo : jytxBoList) {
				String ptjb = bo.getString("PTJB");//平台级别
				//当特殊信托业务类别包含信政合作（3）时，交易对手信息子表的平台级别为必填项
				if(xtywlbList.contains("3") && UtilString.isEmpty(ptjb)){
					throw new BPMNError("5001", "特殊信托业务类别包含信政合作时，交易对手信息子表的平台级别为必填项,如有疑问，请联系相关登记托管人员");
				}

				// The remaining fields are required on every row and checked in a fixed order, so
				// the first empty one sets the message, all under code 5001.
				String khbh = bo.getString("KHBH");//交易对手编号
				if(UtilString.isEmpty(khbh)){
					throw new BPMNError("5001", "交易对手信息子表的【交易对手编号】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}

				String khmc = bo.getString("KHMC");//交易对手全称
				if(UtilString.isEmpty(khmc)){
					throw new BPMNError("5001", "交易对手信息子表的【交易对手全称】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}

				String khlx = bo.getString("KHLX");//客户类型
				if(UtilString.isEmpty(khlx)){
					throw new BPMNError("5001", "交易对手信息子表的【客户类型】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}

				String jydslx = bo.getString("JYDSLX");//交易对手类型
				if(UtilString.isEmpty(jydslx)){
					throw new BPMNError("5001", "交易对手信息子表的【交易对手类型】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}

				String jydslxxq = bo.getString("JYDSLXXQ");//交易对手类型详情
				if(UtilString.isEmpty(jydslxxq)){
					throw new BPMNError("5001", "交易对手信息子表的【交易对手类型详情】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}

				String jydszjlx = bo.getString("JYDSZJLX");//交易对手证件类型
				if(UtilString.isEmpty(jydszjlx)){
					throw new BPMNError("5001", "交易对手信息子表的【交易对手证件类型】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}

				String zjhm = bo.getString("ZJHM");//交易对手证件号码
				if(UtilString.isEmpty(zjhm)){
					throw new BPMNError("5001", "交易对手信息子表的【交易对手证件号码】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}

				String zjtxhy = bo.getString("ZJTXHY");//资金投向行业
				if(UtilString.isEmpty(zjtxhy)){
					throw new BPMNError("5001", "交易对手信息子表的【资金投向行业】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}

				String ssdq = bo.getString("SSDQ");//资金投向地区
				if(UtilString.isEmpty(ssdq)){
					throw new BPMNError("5001", "交易对手信息子表的【资金投向地区】为空，校验不通过,如有疑问，请联系相关登记托管人员");
				}
			}
		}

        //当项目类型包含 A-1、S-1 时，子表【贷款明细信息】不能为空
        String XMLX = Objects.toString(jgBo.getString("XMLX"), "");
        // A missing XMLX is read as empty. A "-1" code followed by another digit, such as "A-10",
        // does not match.
        if(XMLX.matches("(?s).*[AS]-1(?!\\d).*")){
            // Loan detail rows here are bound to the method's bindid parameter.
            List<BO> qydkmxBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_QYDKMX").bindId(bindid).list();
            if (isEmptyList(qydkmxBoList)) {
                throw new BPMNError("0323", "请补充子表【贷款明细信息表】,如有疑问，请联系相关登记托管人员");
            }
        }

        //存管主体为3、4、5时，证券交易市场类别必填
        String ZQJYSCLB = jgBo.getString("ZQJYSCLB");//证券交易市场类别
        // Unlike the contains checks above, CJZJTX must equal "3", "4" or "5" as a whole value.
        if ("3".equals(CJZJTX) || "4".equals(CJZJTX) || "5".equals(CJZJTX)){
            if (UtilString.isEmpty(ZQJYSCLB)){
                throw new BPMNError("0301", "证券交易市场类别不能为空,如有疑问，请联系相关登记托管人员");
            }
        }
        // The remaining three child queries bind on the BINDID column read from the supplementary
        // row, not on the bindid parameter.
        String bindId = jgBo.getString("BINDID");
        List<BO> qtzqmxBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_QTZQMXXX").bindId(bindId).list();
        // DJJYCSDM is optional, but when present it must be exactly 18 chars as counted by
        // String.length; this loop runs over all rows before the borrower check starts.
        if(CollectionUtils.isNotEmpty(qtzqmxBoList)){

            for (BO bo :qtzqmxBoList){

                String DJJYCSDM = bo.getString("DJJYCSDM");
                if(UtilString.isNotEmpty(DJJYCSDM)){
                    if (DJJYCSDM.length() != 18) {
                        throw new BPMNError("5001", "【其他债权明细】子表中【登记交易场所代码】长度必须为18位,如有疑问，请联系相关登记托管人员");
                    }
                }
            }

            //其他债权明细：借款人类型为非金融性企业（3）时，借款人代码只能填18位
            for (BO bo :qtzqmxBoList){

                String JKRLX2 = bo.getString("JKRLX2");
                // Only JKRLX2 equal to "3" applies the length rule, and an empty JKRDM still
                // passes.
                if(UtilString.isNotEmpty(JKRLX2) && JKRLX2.equals("3")){
                    String JKRDM = bo.getString("JKRDM");
                    if(UtilString.isNotEmpty(JKRDM)){
                        if (JKRDM.length() != 18) {
                            throw new BPMNError("5001", "【其他债权明细】子表中当【借款人类型】字段选择“非金融性企业”时，【借款人代码】只能填18位,如有疑问，请联系相关登记托管人员");
                        }
                    }
                }

            }

        }
       //资产收益权
       List<BO> zcsyqmxBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_ZCSYQXMXXX").bindId(bindId).list();
       // The same optional 18-character DJJYCSDM rule is applied to these rows.
       if(CollectionUtils.isNotEmpty(zcsyqmxBoList)){

           for (BO bo :zcsyqmxBoList){

               String DJJYCSDM = bo.getString("DJJYCSDM");
               if(UtilString.isNotEmpty(DJJYCSDM)){
                   if (DJJYCSDM.length() != 18) {
                       throw new BPMNError("5001", "【资产收益权明细信息】子表中【登记交易场所代码】长度必须为18位,如有疑问，请联系相关登记托管人员");
                   }
               }
           }

       }
       //贷款明细：借款人类型为非金融性企业（3）时，借款人代码只能填18位
        List<BO> qydkmxBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_QYDKMX").bindId(bindId).list();
        // This is the same table as the XMLX check above, queried again with the supplementary
        // row's BINDID, and it applies the same 18-character JKRDM rule when JKRLX2 is "3".
        if(CollectionUtils.isNotEmpty(qydkmxBoList)){

            for (BO bo :qydkmxBoList){

                String JKRLX2 = bo.getString("JKRLX2");
                if(UtilString.isNotEmpty(JKRLX2) && JKRLX2.equals("3")){
                    String JKRDM = bo.getString("JKRDM");
                    if(UtilString.isNotEmpty(JKRDM)){
                        if (JKRDM.length() != 18) {
                            throw new BPMNError("5001", "【贷款明细表】子表中当【借款人类型】字段选择“非金融性企业”时，【借款人代码】只能填18位,如有疑问，请联系相关登记托管人员 s");
                        }
                    }
                }

            }

        }
	}

	/**
	 * A field counts as required only when ISDISPLAY and ISMODIFY parse as true and FIELD_NULLABLE
	 * does not. Boolean.parseBoolean accepts only "true" in any case, so a missing or "1" flag
	 * reads as false: ISDISPLAY "true", FIELD_NULLABLE "", ISMODIFY "TRUE" makes the field
	 * required. Each empty required value adds "[FIELD_TITLE] " to the caller's buffer.
	 */
	private void vaildataFileIsNull(BO cpBo, List<BO> boItemList, StringBuffer stringBuffer) {
		for (BO boItemModel : boItemList) {
			boolean isDisplay = !UtilString.isEmpty(boItemModel.get("ISDISPLAY")) && Boolean.parseBoolean(boItemModel.getString("ISDISPLAY"));//该字段是否显示
			boolean isNullable = !UtilString.isEmpty(boItemModel.get("FIELD_NULLABLE")) && Boolean.parseBoolean(boItemModel.getString("FIELD_NULLABLE"));//该字段是否允许为空
			boolean isWrite = !UtilString.isEmpty(boItemModel.get("ISMODIFY")) && Boolean.parseBoolean(boItemModel.getString("ISMODIFY")); // 该字段是否可编辑
			if (isDisplay && !isNullable && isWrite){
				String name = boItemModel.getString("FIELD_NAME");
				System.out.println(name +boItemModel.getString("FIELD_TITLE"));
				if(UtilString.isEmpty(cpBo.getString(name))){
					stringBuffer.append("[").append(boItemModel.getString("FIELD_TITLE")).append("] ");
				}

			}
		}
	}

	/**
	 * Null and empty lists both count as empty, so callers never need their own null check.
	 */
	private <T> boolean isEmptyList(List<T> list) {
		return !isNotEmptyList(list);
	}

	private <T> boolean isNotEmptyList(List<T> list) {
		return null != list && !list.isEmpty();
	}
}

/*
 * Validates the supplementary regulatory-reporting record of a process instance, and its child
 * tables, when a form step completes. Any rule that fails throws a BPMNError, which stops the
 * step. execute runs the parent's checks and loads the product base record, then passes it to
 * jgVailDate. jgVailDate first checks required fields driven by field metadata, through
 * vaildataFileIsNull. It then applies rules that depend on product codes, checks guarantee
 * contracts and their collateral and guarantor rows, and checks the counterparty, loan and
 * other-debt detail rows. Most rules throw at their first failure, so the order of checks decides
 * which message the user sees.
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
 * 校验监管报送补充要素-系统记录
 **/
public class QlcJgbsbcysXtjlCompleteVaildate extends ProcessFormCompleteValidate {

    /**
     * These three getters return fixed metadata strings, and none of them affects validation.
     */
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
        // The parent's completion checks run first, and if they throw, nothing below runs. The
        // parent's boolean result is ignored.
        super.execute(ctx);
        // The process instance id is the key that links the main-table records here to this
        // process.
        String bindid = ctx.getProcessInstance().getId();
        // cpBo may be null. Its null check comes only after the metadata field check in
        // jgVailDate, so empty required supplementary fields are reported before a missing product
        // record.
        BO cpBo  = SDK.getBOAPI()
                .query("BO_QLC_JG_CSDJYS_CPJBXX")
                .bindId(bindid)
                .detail();

        // 监管报送补充要素-系统记录
         jgVailDate(bindid,cpBo);

        // Failure is signalled only by a thrown BPMNError, so reaching this line means every rule
        // passed.
        return true;
    }
    /**
     * Runs every rule for one instance in a fixed sequence: metadata-required fields, then
     * product-code rules, accounts, guarantee contracts, other code rules, counterparties, loan
     * details and debt detail lengths. The first failing check throws, so moving a block changes
     * which error a user sees first.
     */
    private void jgVailDate(String bindid, BO cpBo){
        BO jgBo  = SDK.getBOAPI()
                    .query("BO_QLC_JGBSBCYS")
                    .bindId(bindid)
                    .detail();

        // 此处是根据字段校验 ----------- 监管报送补充要素
            if (jgBo == null) {
                // Every later read of jgBo depends on this check having passed.
                throw new BPMNError("0313", "中信登-全流程监管报送补充要素表不能为空！如有疑问，请联系相关登记托管人员");
            }
            // Each metadata row describes one column of the supplementary table. If no metadata
            // rows exist, the whole required-field check is skipped and only the rule-based checks
            // below apply.
            List<BO> boItemSList = SDK.getBOAPI()
                    .query("BO_PUB_BO_FIELD_DETAIL")
                    .addQuery("BO_NAME=", "BO_QLC_JGBSBCYS")
                    .list();
            if (isNotEmptyList(boItemSList)) {
                StringBuffer stringBuffer_jg = new StringBuffer();
                // Appends "[title] " for each required field that is empty and throws nothing
                // itself. The caller decides from the buffer's length whether to fail.
                vaildataFileIsNull(jgBo, boItemSList, stringBuffer_jg);

                if (UtilString.isNotEmpty(stringBuffer_jg.toString())) {
                    // If the fields titled A and B are empty, the buffer reads "[A] [B] " and the
                    // suffix follows, so one 0314 error lists every empty required field.
                    stringBuffer_jg.append("为空，请填写中信登-全流程监管报送补充要素!如有疑问，请联系相关登记托管人员");
                    throw new BPMNError("0314", stringBuffer_jg.toString());
                }
            }
        // 此处是根据业务规则校验 ----------------
        // ---------------------------- 产品基本信息表数据校验 -----------------------
            if (cpBo == null) {
                throw new BPMNError("0303", "初始登记产品基本信息不能为空！如有疑问，请联系相关登记托管人员");
            }
            // These product fields are used with contains(). A missing value is read as an empty
            // string, so the rules that depend on it are skipped.
            String zcfwxtfl1 = Objects.toString(cpBo.getString("ZCFWXTFL1"), "");
            String SFHLWDK = Objects.toString(cpBo.getString("SFHLWDK"), "");
            String XTYWFL = Objects.toString(cpBo.getString("XTYWFL"), "");

        // 资产证券化信息
            if (zcfwxtfl1.contains("2")) {
                // Code 2 in ZCFWXTFL1 makes all nine fields below required, and one empty value
                // fails the whole group. contains() matches substrings, so a value such as "2 3"
                // triggers both this rule and the next one.
                String JCZCCRFMC = jgBo.getString("JCZCCRFMC");
                String JCZCCRFTYSHXYDM = jgBo.getString("JCZCCRFTYSHXYDM");
                String JCZCCRFHYDL = jgBo.getString("JCZCCRFHYDL");
                String JCZCCRFHYMX = jgBo.getString("JCZCCRFHYMX");
                String JCZCLX = jgBo.getString("JCZCLX");
                String ZQJC = jgBo.getString("ZQJC");
                String ZQDM = jgBo.getString("ZQDM");
                String YJDQR = jgBo.getString("YJDQR");
                String FDDQR = jgBo.getString("FDDQR");
                if (UtilString.isEmpty(JCZCCRFMC) ||
                        UtilString.isEmpty(JCZCCRFTYSHXYDM) ||
                        UtilString.isEmpty(JCZCCRFHYDL) ||
                        UtilString.isEmpty(JCZCCRFHYMX) ||
                        UtilString.isEmpty(JCZCLX) ||
                        UtilString.isEmpty(ZQJC) ||
                        UtilString.isEmpty(ZQDM) ||
                        UtilString.isEmpty(YJDQR) ||
                        UtilString.isEmpty(FDDQR)) {
                    throw new BPMNError("0302", "请完善资产证券化信息,如有疑问，请联系相关登记托管人员");
                }
            }

        // 重组重整企业信息
            if (zcfwxtfl1.contains("3")) {
                // With ZCFWXTFL1 "2 3", this rule runs only after the previous group passed. When
                // both groups are incomplete, only the earlier message is shown.
                String CZCZQYMC = jgBo.getString("CZCZQYMC");
                String CZCZQYTYSHXYDM = jgBo.getString("CZCZQYTYSHXYDM");
                if (UtilString.isEmpty(CZCZQYMC) ||
                        UtilString.isEmpty(CZCZQYTYSHXYDM) ) {
                    throw new BPMNError("0302", "请完善重组/重整企业信息,如有疑问，请联系相关登记托管人员");
                }
            }

        // 互联网贷款标识信息
            if (SFHLWDK.contains("1")) {
                // Code 1 in SFHLWDK makes HZJGCZBL required.
                String HZJGCZBL = jgBo.getString("HZJGCZBL");
                if (UtilString.isEmpty(HZJGCZBL)){
                    throw new BPMNError("0302", "请完善互联网贷款信息,如有疑问，请联系相关登记托管人员");
                }
            }

        // 账户信息
            List<BO> list = SDK.getBOAPI()
                    .query("BO_QLC_JGBSBCYS_ZHXX")
                    .bindId(bindid)
                    .list();
            // Every product type needs at least one account row bound to this instance. A null
            // list counts as empty.
            if (isEmptyList(list)) {
                throw new BPMNError("0332", "监管要素补充要素-账户信息表不能为空,如有疑问，请联系相关登记托管人员");
            }

        // 担保合同信息
            List<BO> boList = SDK.getBOAPI()
                    .query("BO_QLC_JGBSBCYS_DBHHXX")
                    .bindId(bindid)
                    .list();

            // Code 2 in XTYWFL picks the branch. Without it, contracts are required and validated.
            // With it, any contract row is rejected with 0311 in the else branch.
            if (!XTYWFL.contains("2")) {
                // 信托业务分类不是公益慈善信托时，担保合同信息必填
                if (isEmptyList(boList)) {
                    throw new BPMNError("0311", "除公益慈善信托无需填报,担保合同信息必填,如有疑问，请联系相关登记托管人员");
                }
                // Collects missing-subrecord messages across all contracts, so one 0303 error
                // names every contract that lacks collateral or guarantors instead of only the
                // first one.
                StringBuffer stringBuffer = new StringBuffer();
                // Each contract is compared with every contract, so 3 contracts give 9
                // comparisons. A duplicate pair aborts at once, because the BPMNError thrown
                // inside the lambda passes out through forEach. That works only because it is
                // unchecked.
                boList.forEach(bo -> {

                    // 外层循环遍历所有元素
                    String DBHTH = bo.getString("DBHTH");
                    boList.forEach(element -> {

                        // 内层循环遍历所有元素，检查是否存在具有相同属性值但不同 ID 的元素
                        if (DBHTH.equals(element.getString("DBHTH")) && !bo.getId().equals(element.getId())) {
                            throw new BPMNError("0311", "担保合同的担保合同编号不允许重复,如有疑问，请联系相关登记托管人员");
                        }
                    });

                    // Both type fields default to "" so the contains() tests below cannot fail on
                    // null. A contract can enter both branches: DBLX2 "0 1" needs collateral rows
                    // and guarantor rows.
                    String dblx = Objects.toString(bo.getString("DBLX2"), "");
                    String dblxxq = Objects.toString(bo.getString("DPLXXQ"), "");
                    // Rows in the collateral subtable are linked through the contract row's id,
                    // not through the process bindid. Each contract therefore has its own
                    // collateral set.
                    if (dblx.contains("2") || dblx.contains("1") || dblxxq.contains("9")) {
                        // 抵押 质押
                        List<BO> dzyBoList = SDK.getBOAPI()
                                .query("BO_QLC_JGBSBCYS_DZYWXX")
                                .bindId(bo.getId())
                                .list();

                        // 外层循环遍历所有元素
                        dzyBoList.forEach(dzy -> {

                            // DYWBM must be unique only within one contract. The same collateral
                            // number under two different contracts passes.
                            String DYWBM = dzy.getString("DYWBM");
                            dzyBoList.forEach(element -> {

                                // 内层循环遍历所有元素，检查是否存在具有相同属性值但不同 ID 的元素
                                if (DYWBM.equals(element.getString("DYWBM")) && !dzy.getId().equals(element.getId())) {
                                    throw new BPMNError("0311", "担保合同编号为【"+bo.getString("DBHTH")+"】的担保合同下的抵质押物信息，抵质押物编号不允许重复,如有疑问，请联系相关登记托管人员");
                                }
                            });
                            // A collateral row stores its contract number in DBHTH, while a
                            // guarantor row uses DBHTBH (checked below). Each row's stored number
                            // must equal its parent's DBHTH.
                            if (!dzy.getString("DBHTH").equals(bo.getString("DBHTH"))) {
                                throw new BPMNError("0311", "担保合同编号为【"+bo.getString("DBHTH")+"】的担保合同下的抵质押物信息，担保合同编号与担保合同不符，如有疑问，请联系相关登记托管人员");
                            }
                        });

                        // This check runs after the loop, which does nothing on an empty list. A
                        // contract with no collateral is recorded in the buffer instead of
                        // throwing, so the other contracts are still checked.
                        if (isEmptyList(dzyBoList)) {
                            stringBuffer.append("担保合同编号为【")
                                    .append(bo.getString("DBHTH")).append("】的担保合同其担保类型包含抵押、质押或让与担保的,抵质押物信息不能为空;\n");
                        }
                    }
                    // Guarantor rows are also linked by the contract row's id. Here the lambda
                    // variable named dzy holds a guarantor row.
                    if (dblx.contains("0") || dblxxq.contains("6") || dblxxq.contains("7")  || dblxxq.contains("8")) {
                        // 保证
                        List<BO> dbrBoList = SDK.getBOAPI()
                                .query("BO_QLC_JGBSBCYS_DBRXX")
                                .bindId(bo.getId())
                                .list();

                        // 外层循环遍历所有元素
                        dbrBoList.forEach(dzy -> {

                            // Guarantor names must be unique within one contract, and the first
                            // repeat throws 0311.
                            String DBRMC = dzy.getString("DBRMC");
                            dbrBoList.forEach(element -> {

                                // 内层循环遍历所有元素，检查是否存在具有相同属性值但不同 ID 的元素
                                if (DBRMC.equals(element.getString("DBRMC")) && !dzy.getId().equals(element.getId())) {
                                    throw new BPMNError("0311", "担保合同编号为【"+bo.getString("DBHTH")+"】的担保合同下的担保人信息，担保人名称不允许重复,如有疑问，请联系相关登记托管人员");
                                }
                            });

                            if (!dzy.getString("DBHTBH").equals(bo.getString("DBHTH"))) {
                                throw new BPMNError("0311", "担保合同编号为【"+bo.getString("DBHTH")+"】的担保合同下的担保人信息，担保合同编号与担保合同不符，如有疑问，请联系相关登记托管人员");
                            }
                        });

                        // As with collateral, a missing guarantor set is only recorded here, and
                        // the throw waits until every contract has been visited.
                        if (isEmptyList(dbrBoList)) {
                            stringBuffer.append("担保合同编号为【").append(bo.getString("DBHTH")).append("】的担保合同其担保类型包含保证、流动性支持、差额补足或回购承诺的,担保人信息不能为空;\n");
                        }
                    }
                });

                if (UtilString.isNotEmpty(stringBuffer.toString())) {
                    // Each recorded entry ends in ";\n", so a message with two entries shows two
                    // lines and then the contact sentence. The throw happens only after every
                    // contract has been checked.
                    throw new BPMNError("0303",stringBuffer.append("如有疑问，请联系相关登记托管人员").toString());
                }
            } else {
                // 信托业务分类为公益慈善信托时，担保合同信息不必填
                if (isNotEmptyList(boList)) {
                    // For code 2, any contract row is an error, even one whose fields would
                    // otherwise be valid.
                    throw new BPMNError("0311", "担保合同信息公益慈善信托无需填报,如有疑问，请联系相关登记托管人员");
                }
            }

        // 其他规则校验
            String zcfwxtfl2 = Objects.toString(cpBo.getString("ZCFWXTFL2"), "");
            // ZCFWXTFL2 is tested in two ways below: equals() for 0, 1, 6 and 7, and contains()
            // for 9, 10, 11 and 17. A value "110" therefore triggers both the 10 rule and the 11
            // rule, but never the exact-match rules.
            if (zcfwxtfl2.contains("17")) {
                String fxczlx = jgBo.getString("FXCZLX");
                String cdswh = jgBo.getString("CDSWH");
                if (UtilString.isEmpty(fxczlx) ||
                        UtilString.isEmpty(cdswh)
                ) {
                    throw new BPMNError("0303","重组/重整企业信息模块【风险处置类型】和【裁定书文号】，资产服务信托分类2选择【企业破产服务信托】，不能为空,如有疑问，请联系相关登记托管人员");
                }
            }

            // Code 1 in XTYWFL makes the XTCPPJBS column required.
            if (XTYWFL.contains("1")) {
                String xtcpbs = jgBo.getString("XTCPPJBS");
                if (UtilString.isEmpty(xtcpbs)){
                    throw new BPMNError("0302", "信托业务分类选择【资产管理信托】，信托产品评级标识 不能为空,如有疑问，请联系相关登记托管人员");
                }
            }

            // Only a value that is exactly "0" or "1" triggers this rule, so "0 1" does not. For
            // "0", SFKCX and JZXTMS are also required, and are checked after CFGLXTMD.
            if ("0".equals(zcfwxtfl2) || "1".equals(zcfwxtfl2)) {
                String CFGLXTMD = jgBo.getString("CFGLXTMD");
                if (UtilString.isEmpty(CFGLXTMD)){
                throw new BPMNError("0302", "财富管理信托目的 资产服务信托分类2选择【家族信托，家庭服务信托】，必填,如有疑问，请联系相关登记托管人员");
                }
                if ("0".equals(zcfwxtfl2)) {
                    String SFKCX = jgBo.getString("SFKCX");
                    String JZXTMS = jgBo.getString("JZXTMS");
                    if (UtilString.isEmpty(SFKCX) ||
                            UtilString.isEmpty(JZXTMS)){
                        throw new BPMNError("0302", "是否可撤销  家族信托模式 资产服务信托分类2选择【家族信托】，必填,如有疑问，请联系相关登记托管人员");
                    }
                }
            }

            // Mixes the two test styles: "6" must match exactly, while "11" matches anywhere, so
            // "6 11" triggers the rule through the second test only.
            if ("6".equals(zcfwxtfl2) || zcfwxtfl2.contains("11")) {
                String XTMDSFWXCFLGL = jgBo.getString("XTMDSFWXCFLGL");
                if (UtilString.isEmpty(XTMDSFWXCFLGL)){
                    throw new BPMNError("0302", "信托目的是否为薪酬福利管理 资产服务信托分类2选择【法人及非法人组织财富管理信托，其他行政管理服务信托】，必填,如有疑问，请联系相关登记托管人员");
                }
            }

            // XTYWFL is matched exactly here but by contains() elsewhere. With XTYWFL "2 3", the
            // guarantee block treats the product as code 2, yet this rule fires only if ZCFWXTFL1
            // contains 0.
            if (zcfwxtfl1.contains("0") || XTYWFL .equals("2")) {
                String SLFS = jgBo.getString("SLFS");
                if (UtilString.isEmpty(SLFS)){
                    throw new BPMNError("0302", "设立方式  资产服务信托分类1选择【财富管理服务信托】，或信托业务分类选择【公益慈善信托】，必填,如有疑问，请联系相关登记托管人员");
                }
            }

            // contains("9") also matches values such as "19", so either value makes both
            // collateral-service fields required.
            if (zcfwxtfl2.contains("9")) {
                String DBPFWXTDBWQLX = jgBo.getString("DBPFWXTDBWQLX");
                String DBPFWXTFWGN = jgBo.getString("DBPFWXTFWGN");
                if (UtilString.isEmpty(DBPFWXTDBWQLX) ||
                        UtilString.isEmpty(DBPFWXTFWGN)
                ) {
                    throw new BPMNError("0302","担保品服务信托担保物权类型   担保品服务信托服务功能  资产服务信托分类2选择【担保品服务信托】，必填,如有疑问，请联系相关登记托管人员");
                }
            }

            // Code 10 anywhere in ZCFWXTFL2 makes QYZYNJFWXTSTYWLX required.
            if (zcfwxtfl2.contains("10")) {
                String QYZYNJFWXTSTYWLX = jgBo.getString("QYZYNJFWXTSTYWLX");
                if (UtilString.isEmpty(QYZYNJFWXTSTYWLX)
                ){
                    throw new BPMNError("0302","企业职业年金服务信托受托业务类型  资产服务信托分类2选择【担保品服务信托】，必填,如有疑问，请联系相关登记托管人员");
                }
            }

            // Only the exact value "7" makes both prepaid fields required.
            if ("7".equals(zcfwxtfl2)) {
                String YFLMS = jgBo.getString("YFLMS");
                String YFLCJ = jgBo.getString("YFLCJ");
                if (UtilString.isEmpty(YFLMS) || UtilString.isEmpty(YFLCJ)){
                    throw new BPMNError("0302", "预付类模式  预付类场景 资产服务信托分类2选择【预付类资金服务信托】，必填,如有疑问，请联系相关登记托管人员");
                }
            }

            // Codes 0, 1 or 3 require two fields, and SFXJGLLCP is added when code 0 is absent.
            // XTYWFL "1" requires all three fields, while "0 1" requires only the first two.
            if (XTYWFL.contains("0") || XTYWFL.contains("1") || XTYWFL.contains("3")) {
                String ZQTZTOFBS = jgBo.getString("ZQTZTOFBS");
                String SFGYLJR = jgBo.getString("SFGYLJR");
                if (UtilString.isEmpty(ZQTZTOFBS) || UtilString.isEmpty(SFGYLJR)){
                    throw new BPMNError("0302", "证券投资TOF标识 是否供应链金融 信托业务分类选择【资产管理信托或资产服务信托或待整改业务】，必填,如有疑问，请联系相关登记托管人员");
                }
                if (!XTYWFL.contains("0")) {
                    String SFXJGLLCP = jgBo.getString("SFXJGLLCP");
                    if (UtilString.isEmpty(SFXJGLLCP)){
                        throw new BPMNError("0302", "是否现金管理类产品 信托业务分类选择【资产管理信托或待整改业务】，必填,如有疑问，请联系相关登记托管人员");
                    }
                }
            }

            String sfjwlcxt = cpBo.getString("SFSTJWLCXTQDII");  // 是否受托境外理财信托（QDII）
            // Code 1 in SFSTJWLCXTQDII makes JWTGDLR required.
            if (sfjwlcxt.contains("1")) {
                String JWTGDLR = jgBo.getString("JWTGDLR");
                if (UtilString.isEmpty(JWTGDLR)){
                    throw new BPMNError("0302", "境外托管代理人 是否受托境外理财信托（QDII）选择【是】，必填,如有疑问，请联系相关登记托管人员");
                }
            }

        // 交易对手信息子表
            String CJZJTX = Objects.toString(jgBo.getString("CJZJTX"), "");
            String tsywlb = Objects.toString(jgBo.getString("TSYWLB"), "");
            // Filters on the BINDID column with addQuery rather than bindId(), using the same
            // process instance id.
            List<BO> jytxBoList = SDK.getBOAPI()
                    .query("BO_QLC_JGBSBCYS_JYDSXX")
                    .addQuery("BINDID = ",bindid)
                    .list();
            System.out.println("CJZJTX:"+CJZJTX);
            // Codes 1, 2 or 7 in CJZJTX require at least one counterparty row. When present, rows
            // are validated below whatever CJZJTX holds.
            if(CJZJTX.contains("1") || CJZJTX.contains("2") || CJZJTX.contains("7")){
                System.out.println("jytxBoList:"+jytxBoList);
                if(isEmptyList(jytxBoList)){
                    throw new BPMNError("0323", "交易对手信息子表不能为空,如有疑问，请联系相关登记托管人员");
                }
            }

            // Each counterparty row is checked field by field, and the first empty field throws
            // 5001. The order of checks fixes which field is named, and later rows are not
            // reached.
            if(CollectionUtils.isNotEmpty(jytxBoList)) {
                // 特殊业务类别
                List<String> xtywlbList = Arrays.asList(tsywlb.split(" "));

                for(BO bo : jytxBoList) {
                    // 平台级别
                    String ptjb = bo.getString("PTJB");
                    // TSYWLB is split on single spaces into whole codes. "1 3" gives ["1","3"] and
                    // requires PTJB, but "13" gives ["13"] and does not, unlike the substring
                    // tests elsewhere.
                    if(xtywlbList.contains("3") && UtilString.isEmpty(ptjb)) {
                        throw new BPMNError("5001", "特殊信托业务类别包含信政合作时，交易对手信息子表的平台级别为必填项,如有疑问，请联系相关登记托管人员");
                    }
                    // 客户编号
                    String khbh = bo.getString("KHBH");
                    if(UtilString.isEmpty(khbh)) {
                        throw new BPMNError("5001", "交易对手信息子表的【交易对手编号】为空，校验不通过,如有疑问，请联系相关登记托管人员");
                    }
                    // 客户名称
                    String khmc = bo.getString("KHMC");
                    if(UtilString.isEmpty(khmc)) {
                        throw new BPMNError("5001", "交易对手信息子表的【交易对手全称】为空，校验不通过,如有疑问，请联系相关登记托管人员");
                    }
                    // 客户类型
                    String khlx = bo.getString("KHLX");
                    if(UtilString.isEmpty(khlx)) {
                        throw new BPMNError("5001", "交易对手信息子表的【客户类型】为空，校验不通过,如有疑问，请联系相关登记托管人员");
                    }
                    // 交易对手类型
                    String jydslx = bo.getString("JYDSLX");
                    if(UtilString.isEmpty(jydslx)) {
                        throw new BPMNError("5001", "交易对手信息子表的【交易对手类型】为空，校验不通过,如有疑问，请联系相关登记托管人员");
                    }
                    // 交易对手类型详情
                    String jydslxxq = bo.getString("JYDSLXXQ");
                    if(UtilString.isEmpty(jydslxxq)) {
                        throw new BPMNError("5001", "交易对手信息子表的【交易对手类型详情】为空，校验不通过,如有疑问，请联系相关登记托管人员");
                    }
                    // 交易对手证件类型
                    String jydszjlx = bo.getString("JYDSZJLX");
                    if(UtilString.isEmpty(jydszjlx)) {
                        throw new BPMNError("5001", "交易对手信息子表的【交易对手证件类型】为空，校验不通过,如有疑问，请联系相关登记托管人员");
                    }
                    // 证件号码
                    String zjhm = bo.getString("ZJHM");
                    if(UtilString.isEmpty(zjhm)) {
                        throw new BPMNError("5001", "交易对手信息子表的【交易对手证件号码】为空，校验不通过,如有疑问，请联系相关登记托管人员");
                    }
                    // 行业
                    String zjtxhy = bo.getString("ZJTXHY");
                    if(UtilString.isEmpty(zjtxhy)) {
                        throw new BPMNError("5001", "交易对手信息子表的【资金投向行业】为空，校验不通过,如有疑问，请联系相关登记托管人员");
                    }
                    // 地区
                    String ssdq = bo.getString("SSDQ");
                    if(UtilString.isEmpty(ssdq)) {
                        throw new BPMNError("5001", "交易对手信息子表的【资金投向地区】为空，校验不通过,如有疑问，请联系相关登记托管人员");
                    }
                }
            }

        // 项目类型包含A-1或S-1时，贷款明细信息表不能为空
            String XMLX = Objects.toString(jgBo.getString("XMLX"), "");
            // A "-1" code followed by another digit, such as "A-10", does not match.
            if (XMLX.matches("(?s).*[AS]-1(?!\\d).*"))   {
                // The loan detail table is required when XMLX names A-1 or S-1. The same table is
                // read again near the end, keyed by jgBo's BINDID, for the borrower-code length
                // rule.
                List<BO> qydkmxBoList = SDK.getBOAPI()
                        .query("BO_QLC_JGBSBCYS_QYDKMX")
                        .bindId(bindid)
                        .list();
                if (isEmptyList(qydkmxBoList)){
                    throw new BPMNError("0323", "请补充子表【贷款明细信息表】,如有疑问，请联系相关登记托管人员");
                }
            }

        // 证券交易市场类别
        String ZQJYSCLB = jgBo.getString("ZQJYSCLB");
        // Unlike the contains() tests on CJZJTX above, these codes must match exactly. "3 4"
        // therefore does not make ZQJYSCLB required.
        if(("3".equals(CJZJTX) || "4".equals(CJZJTX) || "5".equals(CJZJTX)) && UtilString.isEmpty(ZQJYSCLB)) {
            throw new BPMNError("0301", "证券交易市场类别不能为空,如有疑问，请联系相关登记托管人员");
        }

        // 其他债权明细子表
        String bindId = jgBo.getString("BINDID");
        // bindId comes from jgBo's BINDID column and is a separate variable from the bindid
        // parameter. The three queries below use it.
        List<BO> qtzqmxBoList = SDK.getBOAPI()
                .query("BO_QLC_JGBSBCYS_QTZQMXXX")
                .bindId(bindId)
                .list();
        if(CollectionUtils.isNotEmpty(qtzqmxBoList)) {
            // All venue-code lengths are checked before any borrower code, so a bad DJJYCSDM on
            // any row is reported before a bad JKRDM on an earlier row. Empty codes pass.
            for (BO bo : qtzqmxBoList) {
                // 登记交易场所代码
                String DJJYCSDM = bo.getString("DJJYCSDM");
                if(UtilString.isNotEmpty(DJJYCSDM) && DJJYCSDM.length()!=18) {
                    throw new BPMNError("5001", "【其他债权明细】子表中【登记交易场所代码】长度必须为18位,如有疑问，请联系相关登记托管人员");
                }
            }
            for (BO bo : qtzqmxBoList) {
                // 借款人类型
                String JKRLX2 = bo.getString("JKRLX2");
                // A row whose JKRLX2 is exactly "3" must have an 18-character JKRDM: a
                // 17-character code fails, while an empty code passes.
                if (UtilString.isNotEmpty(JKRLX2) && JKRLX2.equals("3")) {
                    String JKRDM = bo.getString("JKRDM");
                    if (UtilString.isNotEmpty(JKRDM) && JKRDM.length() != 18) {
                        throw new BPMNError("5001", "【其他债权明细】子表中当【借款人类型】字段选择“非金融性企业”时，【借款人代码】只能填18位,如有疑问，请联系相关登记托管人员");
                    }
                }
            }
        }

        //判断是否有资产收益权明细信息
        List<BO> zcsyqmxBoList = SDK.getBOAPI()
                .query("BO_QLC_JGBSBCYS_ZCSYQXMXXX")
                .bindId(bindId)
                .list();
        // Only the venue-code length is checked for these rows, and an empty DJJYCSDM passes.
        if(CollectionUtils.isNotEmpty(zcsyqmxBoList)) {
            for (BO bo : zcsyqmxBoList) {
                // 登记交易场所代码
                String DJJYCSDM = bo.getString("DJJYCSDM");
                if (UtilString.isNotEmpty(DJJYCSDM) && DJJYCSDM.length() != 18) {
                    throw new BPMNError("5001", "【资产收益权明细信息】子表中【登记交易场所代码】长度必须为18位,如有疑问，请联系相关登记托管人员");
                }
            }
        }

        // 贷款明细表中  借款人类型为非金融性企业时 借款人代码只能18位
        List<BO> qydkmxBoList = SDK.getBOAPI()
                .query("BO_QLC_JGBSBCYS_QYDKMX")
                .bindId(bindId)
                .list();
        // Applies the same JKRLX2 "3" and 18-character JKRDM rule to the loan detail rows. An
        // empty table skips the rule.
        if(CollectionUtils.isNotEmpty(qydkmxBoList)) {
            for (BO bo : qydkmxBoList) {
                // 借款人类型.
                String JKRLX2 = bo.getString("JKRLX2");
                if (UtilString.isNotEmpty(JKRLX2) && JKRLX2.equals("3")) {
                    String JKRDM = bo.getString("JKRDM");
                    if (UtilString.isNotEmpty(JKRDM) && JKRDM.length() != 18) {
                        throw new BPMNError("5001", "【贷款明细表】子表中当【借款人类型】字段选择“非金融性企业”时，【借款人代码】只能填18位,如有疑问，请联系相关登记托管人员");
                    }
                }
            }
        }
    }

    /**
     * The cpBo parameter receives the supplementary record from jgVailDate. A field counts as
     * required when ISDISPLAY and ISMODIFY parse as true and FIELD_NULLABLE does not.
     * Boolean.parseBoolean is case-insensitive, so "TRUE" counts, while an empty flag or "yes"
     * counts as false.
     */
    private void vaildataFileIsNull(BO cpBo, List<BO> boItemList, StringBuffer stringBuffer) {
        for (BO boItemModel : boItemList) {
            boolean isDisplay = (!UtilString.isEmpty(boItemModel.get("ISDISPLAY")))
                    && (Boolean.parseBoolean(boItemModel.getString("ISDISPLAY")));
            boolean isNullable = (!UtilString.isEmpty(boItemModel.get("FIELD_NULLABLE")))
                    && (Boolean.parseBoolean(boItemModel.getString("FIELD_NULLABLE")));
            boolean isWrite = (!UtilString.isEmpty(boItemModel.get("ISMODIFY")))
                    && (Boolean.parseBoolean(boItemModel.getString("ISMODIFY")));

            if (isDisplay && !isNullable && isWrite) {
                String name = boItemModel.getString("FIELD_NAME");
                System.out.println(name+boItemModel.getString("FIELD_TITLE"));
                // The record is read by the metadata's FIELD_NAME column, but the message uses
                // FIELD_TITLE, so users see the display title.
                if (UtilString.isEmpty(cpBo.getString(name))) {
                    stringBuffer.append("[").append(boItemModel.getString("FIELD_TITLE")).append("] ");
                }
            }
        }
    }

    /**
     * 判断集合是否为空
     */
    private <T> boolean isEmptyList(List<T> list) {
        // A null list counts as empty, so callers need no separate null check.
        return !isNotEmptyList(list);
    }
    /**
     * 判断集合是否不为空
     */
    private <T> boolean isNotEmptyList(List<T> list) {
        return null != list && !list.isEmpty();
    }
}

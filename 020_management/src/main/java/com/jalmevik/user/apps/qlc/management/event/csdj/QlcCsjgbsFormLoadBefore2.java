/*
 * Fills a form's main record from master data the first time the form loads at this process step,
 * then copies related detail rows into the same process instance. execute reads the main BO by the
 * instance's bind id and stops unless it has a project number and its first-load flag SFSCJZ is
 * "0". It then picks a source record: the supplement record for that project if one exists,
 * otherwise the project-setup record. It copies the source's non-empty fields through setBoValue,
 * sets the flag to 1 and saves, then copies asset and loan detail rows, fills gaps via
 * xxcjLoadData, and adds counterparties and accounts. Only for the default table does it also add
 * fee rows and run the LoadEast5Data sync.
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
import java.util.List;
import java.util.Optional;

/**
 * Runs as a process execute listener: the engine calls execute with the running instance's
 * context, and every private method below is reached only from that call.
 */
public class QlcCsjgbsFormLoadBefore2 extends ExecuteListener {

    /**
     * The three metadata getters return fixed text and have no effect on what execute does.
     */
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

    @Override
    public void execute(ProcessExecutionContext env) throws Exception {
        // The current user's id, passed as the creator to every create call made further down.
        String uid = env.getUserContext().getUID();
        // 当前流程实例的bindid
        String bindId = env.getProcessInstance().getId();
        // Only a variable equal to the empty string selects the default table; any other value is
        // turned into text with String.valueOf and used as the table name. The later comparisons
        // against the default name decide whether $BODATA is set and whether the fee and
        // product-info loads run.
        String boName = String.valueOf("".equals(env.getVariable("BOTABLE")) ? "BO_QLC_CS_JGBSSCYS" : env.getVariable("BOTABLE"));
        System.out.println("查询表名为：" + boName);
        // The main form record bound to this instance; when there is none, nothing is loaded.
        BO bo = SDK.getBOAPI().query(boName).bindId(bindId).detail();
        if (bo == null) {
            return;
        }
        System.out.println("主表数据不为空，数据：" + bo);
        // The project number is the key for every later lookup in source tables, so an empty one
        // leaves nothing to match.
        String xmbh = bo.getString("XMBH");
        System.out.println("首次加载，查找适配数据源");
        // 加载数据，优先拿备案源，没有则用立项
        //  判断项目编号
        if (UtilString.isEmpty(xmbh)) {
            // if 项目编号为空
            return;
        }
        // else 判断 是否首次加载
        String sfscjz = bo.getString("SFSCJZ");
        // Only the exact string "0" means not yet loaded. Any other value, including an empty or
        // null flag, ends the method here, so a record whose flag was never set to "0" is never
        // filled.
        if (!"0".equals(sfscjz)) {
            // if 已加载
            return;
        }
        // else 查询[备案数据]
        BO linSBo = SDK.getBOAPI().query("BO_QLC_MD_JGBSBCYS")
                .addQuery("XMBH = ", xmbh)
                .detail();
        // Both source records are fetched even when the first one is found, because jydsZbcl
        // always receives the project-setup record.
        System.out.println("linSBo:" + linSBo);
        // 查询[立项数据]
        BO xmLinsBo = SDK.getBOAPI().query("BO_TRU_XTXM_MD_XTXMXXB")
                .addQuery("XMBH = ", xmbh)
                .detail();
        System.out.println("xmLinsBo" + xmLinsBo);

        // The supplement record wins whenever it exists, even if a project-setup record also
        // exists; the project-setup record is used only as a fallback.
        BO mainBo = null;
        // 满足任一的话，给mainBo赋值，都不满足则return
        if (linSBo != null) {
            mainBo = linSBo;
        } else {
            mainBo = xmLinsBo;
        }
        if (mainBo == null) {
            return;
        }
		
        // else 同步 [项目编号]表 数据到表单
        System.out.println("主表同步数据为：" + mainBo);
        // setBoValue skips empty source values, so a field the form already holds is kept rather
        // than blanked. For example, an empty RZF in the source leaves the form's RZF unchanged.
        setBoValue(bo, "XTDJCPBM", mainBo.getString("XTDJCPBM"));
        setBoValue(bo, "XT3FLXMLX", mainBo.getString("XT3FLXMLX"));
        setBoValue(bo, "XMBH", mainBo.getString("XMBH"));
        setBoValue(bo, "SJGLZR", mainBo.getString("SJGLZR"));
        setBoValue(bo, "XMYJGMMAX", mainBo.getString("XMYJGMMAX"));
        setBoValue(bo, "KHSYLMAX", mainBo.getString("KHSYLMAX"));
        setBoValue(bo, "RZF", mainBo.getString("RZF"));
        setBoValue(bo, "GNFL", mainBo.getString("GNFL"));
        setBoValue(bo, "TSYWLB", mainBo.getString("TSYWLB"));
        setBoValue(bo, "XMFXDAMC", mainBo.getString("XMFXDAMC"));
        setBoValue(bo, "RZFID", mainBo.getString("RZFID"));
        setBoValue(bo, "FJFXDAMC", mainBo.getString("FJFXDAMC"));
        setBoValue(bo, "ZYBZR", mainBo.getString("ZYBZR"));
        setBoValue(bo, "CPLX", mainBo.getString("CPLX"));
        setBoValue(bo, "FXMS", mainBo.getString("FXMS"));
        setBoValue(bo, "SFZLXXXCY", mainBo.getString("SFZLXXXCY"));
        setBoValue(bo, "ZLXXXCY", mainBo.getString("ZLXXXCY"));
        setBoValue(bo, "XMMC", mainBo.getString("XMMC"));
        setBoValue(bo, "XMID", mainBo.getString("XMID"));
        setBoValue(bo, "XMYJGMMAX", mainBo.getString("XMYJGMMAX"));

        // The flag is saved by the update below, before any detail rows are copied. If a later
        // step throws, the next load still returns at the flag check and does not retry.
        bo.set("SFSCJZ", 1);
        // For a non-default table, the updated record is also handed back through the $BODATA
        // parameter. For the default table it is not set here.
        if (!"BO_QLC_CS_JGBSSCYS".equals(boName)) {
            env.setParameter("$BODATA", bo);
        }
        SDK.getBOAPI().update(boName, bo);
        System.out.println("主表数据同步完成");
        // 判断资产收益权明细信息和贷款明细表是否有值，有值则带入
        BOQueryAPI zcBoQueryAPI = SDK.getBOAPI().query("BO_QLC_MD_JGBSBCYS_ZCSYQXMXXX").addQuery("XMBH = ", xmbh);
        // If the supplement detail query finds no rows, it is replaced by the equivalent master
        // asset-income detail query. The chosen query is listed again below, and copyTo then
        // copies its rows into the target table under this instance's bind id.
        zcBoQueryAPI = isNotEmptyList(zcBoQueryAPI.list()) ? zcBoQueryAPI : SDK.getBOAPI().query("BO_TRU_MD_ZCSYQMX").addQuery("XMBH = ", xmbh);
        if (isNotEmptyList(zcBoQueryAPI.list())) {
            System.out.println("监管报送补充要素-资产收益权明细信息数据同步" + zcBoQueryAPI.list());
            zcBoQueryAPI.copyTo("BO_QLC_JGBSBCYS_ZCSYQXMXXX", bindId).exec();
        }
        BOQueryAPI qyBoQueryAPI = SDK.getBOAPI().query("BO_QLC_MD_JGBSBCYS_QYDKMX").addQuery("XMBH = ", xmbh);
        // Same fallback as above, for the enterprise loan detail rows.
        qyBoQueryAPI = isNotEmptyList(qyBoQueryAPI.list()) ? qyBoQueryAPI : SDK.getBOAPI().query("BO_TRU_MD_QYDKMX").addQuery("XMBH = ", xmbh);
        if (isNotEmptyList(qyBoQueryAPI.list())) {
            System.out.println("监管报送补充要素-贷款明细信息表数据同步" + qyBoQueryAPI.list());
            qyBoQueryAPI.copyTo("BO_QLC_JGBSBCYS_QYDKMX", bindId).exec();
        }
        // 信息采集加载数据
        xxcjLoadData(bo);
        // 更新表单
        if (!"BO_QLC_CS_JGBSSCYS".equals(boName)) {
            env.setParameter("$BODATA", bo);
        }
        SDK.getBOAPI().update(boName, bo);

        //交易对手模块处理
        jydsZbcl(xmLinsBo, bindId, uid);
        //加载账户信息
        loadZhxx(bindId, xmbh, uid);
        if ("BO_QLC_CS_JGBSSCYS".equals(boName)) {
            //加载信托费用信息
            System.out.println("执行加载加载信托费用信息");
            // Fee rows and the later product-info sync run only when the default table was
            // selected.
            loadXtfy(bindId, uid);
        }
        if ("BO_QLC_CS_JGBSSCYS".equals(boName)) {
            // mainBo is non-null here, because execute already returned when both source records
            // were missing.
            LoadEast5Data(bindId, xmbh, bo, mainBo, uid, env);
        }
    }

    /**
     * Repeats the source choice with the product-info table in place of the supplement table and
     * writes this instance's product-info row. It then copies a wider set of fields from execute's
     * mainBo onto the main form and saves it under the default table name. Last, using the
     * project-setup record's bind id, it syncs counterparties, guarantee contracts, guarantors and
     * collateral into this instance.
     */
    private void LoadEast5Data(String bindId, String xmbh, BO bo, BO mainBo, String uid, ProcessExecutionContext env) {
        // cpjbxx
        System.out.println("EAST5数据同步");
        BO linSBo = SDK.getBOAPI().query("BO_QLC_MD_CSDJYS_CPJBXX")
                .addQuery("XMBH = ", xmbh)
                .detail();
        System.out.println("linSBo:" + linSBo);
        // 查询[立项数据]
        BO xmLinsBo = SDK.getBOAPI().query("BO_TRU_XTXM_MD_XTXMXXB")
                .addQuery("XMBH = ", xmbh)
                .detail();
        System.out.println("xmLinsBo" + xmLinsBo);
        BO mainCsBo = null;
        // 满足任一的话，给mainCsBo赋值，都不满足则return
        if (linSBo != null) {
            mainCsBo = linSBo;
        } else {
            mainCsBo = xmLinsBo;
        }
        // With neither source, the method returns before the product-info row, the main-form copy
        // and every detail sync.
        if (mainCsBo == null) {
            return;
        }
        // Reuses this instance's existing product-info row if there is one, and otherwise starts a
        // new BO. A row without an id is created below rather than updated.
        BO detail = SDK.getBOAPI().query("BO_QLC_CSDJYS_CPJBXX").bindId(bindId).detail();
        if (detail == null) {
            detail = new BO();
        }
        setBoValue(detail, "HLWDKHZFS", mainCsBo.getString("HLWDKHZFS"));
        setBoValue(detail, "SFNRMDZGL", mainCsBo.getString("SFNRMDZGL"));
        setBoValue(detail, "HZJGZJHM", mainCsBo.getString("HZJGZJHM"));
        setBoValue(detail, "HLWDKHZFLX", mainCsBo.getString("HLWDKHZFLX"));
        setBoValue(detail, "SFSJXT", mainCsBo.getString("SFSJXT"));
        setBoValue(detail, "SFZSCQXT", mainCsBo.getString("SFZSCQXT"));
        setBoValue(detail, "SFSTJWLCXTQDII", mainCsBo.getString("SFSTJWLCXTQDII"));
        setBoValue(detail, "SFZQTZLXT", mainCsBo.getString("SFZQTZLXT"));
        setBoValue(detail, "SFHLWDK", mainCsBo.getString("SFHLWDK"));
        setBoValue(detail, "JHWCZGSJ", mainCsBo.getString("JHWCZGSJ"));
        setBoValue(detail, "ZGJH", mainCsBo.getString("ZGJH"));
        setBoValue(detail, "DZGYY", mainCsBo.getString("DZGYY"));
        setBoValue(detail, "GYCSXTFL", mainCsBo.getString("GYCSXTFL"));
        setBoValue(detail, "ZCFWXTFL2", mainCsBo.getString("ZCFWXTFL2"));
        setBoValue(detail, "ZCFWXTFL1", mainCsBo.getString("ZCFWXTFL1"));
        setBoValue(detail, "ZCGLXTFL", mainCsBo.getString("ZCGLXTFL"));
        setBoValue(detail, "SFTOT", mainCsBo.getString("SFTOT"));
        // Reads STZZ and falls back to the source's STZE column when STZZ is empty. For example,
        // STZZ "" with STZE "A" writes "A". XTSYFS, ZJLY and SFXTSYZR below use the same pattern
        // with their own alternate columns.
        String stzz = UtilString.isNotEmpty(mainCsBo.getString("STZZ")) ? mainCsBo.getString("STZZ") : mainCsBo.getString("STZE");
        setBoValue(detail, "STZZ", stzz);
        String xtsyfs = UtilString.isNotEmpty(mainCsBo.getString("XTSYFS")) ? mainCsBo.getString("XTSYFS") : mainCsBo.getString("SYFS");
        setBoValue(detail, "XTSYFS", xtsyfs);
        String zjly = UtilString.isNotEmpty(mainCsBo.getString("ZJLY")) ? mainCsBo.getString("ZJLY") : mainCsBo.getString("CCLY");
        setBoValue(detail, "ZJLY", zjly);
        String sfxtsyzr = UtilString.isNotEmpty(mainCsBo.getString("SFXTSYZR")) ? mainCsBo.getString("SFXTSYZR") : mainCsBo.getString("SFXTSYQZR");
        setBoValue(detail, "SFXTSYZR", sfxtsyzr);
        setBoValue(detail, "FXZRCS", mainCsBo.getString("FXZRCS"));
        setBoValue(detail, "LSJR", mainCsBo.getString("LSJR"));
        setBoValue(detail, "XTDJCPBM", mainCsBo.getString("XTDJCPBM"));
        setBoValue(detail, "HZJGMC", mainCsBo.getString("HZJGMC"));
        // XTYWFL is read from the prefixed source column, not from a column of the same name.
        setBoValue(detail, "XTYWFL", mainCsBo.getString("EAST5_XTYWFL"));
        // The product-info flag is stored as the text "1", while the main form's flag is set with
        // the number 1.
        detail.set("SFSCJZ", "1");
        if (UtilString.isEmpty(detail.getId())) {
            SDK.getBOAPI().create("BO_QLC_CSDJYS_CPJBXX", detail, bindId, uid);
        } else {
            SDK.getBOAPI().update("BO_QLC_CSDJYS_CPJBXX", detail);
        }
        // For the default table this is the only place $BODATA is set, and it carries the
        // product-info row, not the main form.
        env.setParameter("$BODATA", detail);
        // The fields from here on come from execute's mainBo (the supplement or project record),
        // not from mainCsBo.
        setBoValue(bo, "XFJRHZMS", mainBo.getString("XFJRHZMS"));
        setBoValue(bo, "LHDZDJGMC", mainBo.getString("LHDZDJGMC"));
        setBoValue(bo, "QYFZZL", mainBo.getString("QYFZZL"));
        setBoValue(bo, "JWTGDLR", mainBo.getString("JWTGDLR"));
        setBoValue(bo, "ISXFJR", mainBo.getString("ISXFJR"));
        setBoValue(bo, "FJCP", mainBo.getString("FJCP"));
        setBoValue(bo, "ISZCZCPJ", mainBo.getString("ISZCZCPJ"));
        setBoValue(bo, "ISZCZCZQ", mainBo.getString("ISZCZCZQ"));
        setBoValue(bo, "ISCRJH", mainBo.getString("ISCRJH"));
        setBoValue(bo, "DKLB", mainBo.getString("DKLB"));
        setBoValue(bo, "HZJGCZBL", mainBo.getString("HZJGCZBL"));
        setBoValue(bo, "SFXJGLLCP", mainBo.getString("SFXJGLLCP"));
        setBoValue(bo, "SFSTJWLCXTQDII", mainBo.getString("SFSTJWLCXTQDII"));
        setBoValue(bo, "SFHLWDK", mainBo.getString("SFHLWDK"));
        setBoValue(bo, "YFLCJ", mainBo.getString("YFLCJ"));
        setBoValue(bo, "YFLMS", mainBo.getString("YFLMS"));
        setBoValue(bo, "QYZYNJFWXTSTYWLX", mainBo.getString("QYZYNJFWXTSTYWLX"));
        setBoValue(bo, "DBPFWXTFWGN", mainBo.getString("DBPFWXTFWGN"));
        setBoValue(bo, "DBPFWXTDBWQLX", mainBo.getString("DBPFWXTDBWQLX"));
        setBoValue(bo, "CFGLXTMD", mainBo.getString("CFGLXTMD"));
        setBoValue(bo, "ZCFWXTFL2", mainBo.getString("ZCFWXTFL2"));
        setBoValue(bo, "ZCFWXTFL1", mainBo.getString("ZCFWXTFL1"));
        setBoValue(bo, "ZHDZYL", mainBo.getString("ZHDZYL"));
        setBoValue(bo, "ZLXXXCY", mainBo.getString("ZLXXXCY"));
        setBoValue(bo, "SFZLXXXCY", mainBo.getString("SFZLXXXCY"));
        setBoValue(bo, "FXMS", mainBo.getString("FXMS"));
        setBoValue(bo, "CPLX", mainBo.getString("CPLX"));
        setBoValue(bo, "SJKZR", mainBo.getString("SJKZR"));
        setBoValue(bo, "ZYBZR", mainBo.getString("ZYBZR"));
        setBoValue(bo, "YWTZ", mainBo.getString("YWTZ"));
        setBoValue(bo, "WTRSFGLF", mainBo.getString("WTRSFGLF"));
        setBoValue(bo, "WTRGLFMC", mainBo.getString("WTRGLFMC"));
        setBoValue(bo, "JYDSSFGLF", mainBo.getString("JYDSSFGLF"));
        setBoValue(bo, "FJFXDAMC", mainBo.getString("FJFXDAMC"));
        setBoValue(bo, "XMFXDAMC", mainBo.getString("XMFXDAMC"));
        setBoValue(bo, "XMFXLX", mainBo.getString("XMFXLX"));
        setBoValue(bo, "XTZCYYFS", mainBo.getString("XTZCYYFS"));
        setBoValue(bo, "SJGLZR", mainBo.getString("SJGLZR"));
        setBoValue(bo, "XTDJCPBM", mainBo.getString("XTDJCPBM"));
        setBoValue(bo, "SLFS", mainBo.getString("EAST5_SLFS"));
        setBoValue(bo, "XTYWFL", mainBo.getString("EAST5_XTYWFL"));
        setBoValue(bo, "RZFID", mainBo.getString("RZFID"));
        setBoValue(bo, "KHSYLMAX", mainBo.getString("KHSYLMAX"));
        setBoValue(bo, "ZRRWTRJE", mainBo.getString("ZRRWTRJE"));
        setBoValue(bo, "ZRRWTRGS", mainBo.getString("ZRRWTRGS"));
        setBoValue(bo, "JGWTRJE", mainBo.getString("JGWTRJE"));
        setBoValue(bo, "JGWTRGS", mainBo.getString("JGWTRGS"));
        setBoValue(bo, "STRGLFS", mainBo.getString("STRGLFS"));
        setBoValue(bo, "GLYYFS", mainBo.getString("GLYYFS"));
        setBoValue(bo, "TSYWLB", mainBo.getString("TSYWLB"));
        setBoValue(bo, "GNFL", mainBo.getString("GNFL"));
        setBoValue(bo, "RZF", mainBo.getString("RZF"));
        setBoValue(bo, "XMYJGMMAX", mainBo.getString("XMYJGMMAX"));
        // The table name is fixed, and it matches boName because this method is only called when
        // the default table was selected.
        SDK.getBOAPI().update("BO_QLC_CS_JGBSSCYS", bo);

        // 明细
        if (xmLinsBo == null) {
            // Detail rows are read by the project-setup record's bind id, so without that record
            // no detail rows are synced.
            return;
        }
        String mdBindid = xmLinsBo.getBindId();
        // jydsxxList BO_XTYW_MD_JYDSXX
        List<BO> jydsxxList = SDK.getBOAPI().query("BO_XTYW_MD_JYDSXX").bindId(mdBindid).list();
        // BO_QLC_JGBSBCYS_JYDSXX
        List<BO> jgJydsxxList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_JYDSXX").bindId(bindId).list();
        // Each source counterparty is matched to an instance row whose KHBH equals its JYDSBH; the
        // first match is updated and an unmatched one is created. The instance list is read once
        // before the loop, so two source rows with the same number create two rows. Rows that
        // jydsZbcl created earlier with a matching KHBH are updated here.
        jydsxxList.forEach(jydsxx -> {
            String jydsbh = jydsxx.getString("JYDSBH");
            Optional<BO> khbh = jgJydsxxList.stream().filter(jgJydsx -> jydsbh.equals(jgJydsx.getString("KHBH"))).findFirst();

            if (khbh.isPresent()) {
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
                jgJydsx.set("ZJHM", jydsxx.getString("JYDSZJHM"));
                jgJydsx.set("KHBH", jydsxx.getString("JYDSBH"));
                jgJydsx.set("KHMC", jydsxx.getString("JYDSQC"));
                SDK.getBOAPI().update("BO_QLC_JGBSBCYS_JYDSXX", jgJydsx);
            } else {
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
                SDK.getBOAPI().create("BO_QLC_JGBSBCYS_JYDSXX", jgJydsx, bindId, uid);
            }
        });
        //1. BO_TRU_MD_DBHTXXB 抵保合同信息表（BO_QLC_JGBSBCYS_DBHHXX 抵保合同信息表）
        //2. BO_XTYW_MD_XTDBRXXB 担保人信息表（BO_QLC_JGBSBCYS_DBRXX 担保人信息表）
        //3. BO_TRU_MD_DZYWXXB 抵押物信息表（BO_QLC_JGBSBCYS_DZYWXX 抵押物信息表）
        List<BO> dbhtxxbList = SDK.getBOAPI().query("BO_TRU_MD_DBHTXXB").bindId(mdBindid).list();
        List<BO> dbhhxxList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DBHHXX").bindId(bindId).list();
        // Guarantee contracts follow the same update-or-create pattern, matched on DBHTH. The
        // instance list is again read once, before the loop.
        dbhtxxbList.forEach(db -> {
            String dbhtbh = db.getString("DBHTH");
            Optional<BO> khbh = dbhhxxList.stream().filter(jgJydsx -> dbhtbh.equals(jgJydsx.getString("DBHTH"))).findFirst();
            if (khbh.isPresent()) {
                BO dbht = khbh.get();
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
                SDK.getBOAPI().update("BO_QLC_JGBSBCYS_DBHHXX", dbht);
            } else {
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
                SDK.getBOAPI().create("BO_QLC_JGBSBCYS_DBHHXX", dbht, bindId, uid);
            }
        });
        // Each guarantor looks up this instance's contract by its DBHTBH, which also finds
        // contracts created just above. It is created with that contract's id as its bind id, so
        // guarantors hang under the contract row. Existing guarantor rows are not checked, and
        // each source row with a matching contract adds a new row.
        List<BO> dbrList = SDK.getBOAPI().query("BO_XTYW_MD_XTDBRXXB").bindId(mdBindid).list();
        dbrList.forEach(dbr -> {
            String DBHTBH = dbr.getString("DBHTBH");
            BO db = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DBHHXX").addQuery("DBHTH = ", DBHTBH).bindId(bindId).detail();
            if (db != null) {
                String id = db.getId();
                BO bo11 = new BO();
                bo11.set("SFWJKRGLF", dbr.getString("SFWJKRGLF"));
                bo11.set("ZJHM", dbr.getString("ZJHM"));
                bo11.set("ZJLX", dbr.getString("ZJLX"));
                bo11.set("DBRMC", dbr.getString("DBRMC"));
                bo11.set("DPLXXQ", dbr.getString("DPLXXQ"));
                bo11.set("DBRLX2", dbr.getString("DBRLX2"));
                bo11.set("DBHTBH", db.getString("DBHTH"));
                SDK.getBOAPI().create("BO_QLC_JGBSBCYS_DBRXX", bo11, id, uid);
            }
        });
        // Collateral rows are attached to the contract the same way, but the source key column
        // here is DBHTH, not DBHTBH.
        List<BO> dzywList = SDK.getBOAPI().query("BO_TRU_MD_DZYWXXB").bindId(mdBindid).list();
        dzywList.forEach(dzyw -> {
            String DBHTBH = dzyw.getString("DBHTH");
            BO db = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DBHHXX").addQuery("DBHTH = ", DBHTBH).bindId(bindId).detail();
            if (db != null) {
                String id = db.getId();
                BO bo11 = new BO();
                bo11.set("DJRQ", dzyw.getString("DJRQ"));
                bo11.set("SFBLDZYDJ", dzyw.getString("SFBLDZYDJ"));
                bo11.set("YDYJZ", dzyw.getString("YDYJZ"));
                bo11.set("ZHDYL", dzyw.getString("ZHDYL"));
                // The two value fields are filled from differently named source columns.
                bo11.set("ZXGZ", dzyw.getString("ZJDYWPGJZ"));
                bo11.set("QSGZ", dzyw.getString("DYWCSPGZ"));
                bo11.set("CZQSW", dzyw.getString("CZQSW"));
                bo11.set("YDBWSYRZJLB", dzyw.getString("YDBWSYRZJLB"));
                bo11.set("YDBWSYRZJHM", dzyw.getString("YDBWSYRZJHM"));
                bo11.set("YDBWSYRMC", dzyw.getString("YDBWSYRMC"));
                bo11.set("DZYWSYQRZJHM", dzyw.getString("DZYWSYQRZJHM"));
                bo11.set("DZYWSYQRZJLX", dzyw.getString("DZYWSYQRZJLX"));
                bo11.set("DYWSYQRMC", dzyw.getString("DYWSYQRMC"));
                bo11.set("PGRQ", dzyw.getString("PGRQ"));
                bo11.set("PGJGMC", dzyw.getString("PGJGMC"));
                bo11.set("OGFS", dzyw.getString("OGFS"));
                bo11.set("DZYWZT", dzyw.getString("DZYWZT"));
                bo11.set("DYWLX", dzyw.getString("EAST5_DZYWLX"));

                bo11.set("DYWMC", dzyw.getString("DYWMC"));
                bo11.set("DYWBM", dzyw.getString("DYWBM"));

                bo11.set("DBHTH", db.getString("DBHTH"));
                SDK.getBOAPI().create("BO_QLC_JGBSBCYS_DZYWXX", bo11, id, uid);
            }
        });
    }

    /**
     * Deletes this instance's fee rows and then creates one row for each type "0" to "4" with zero
     * amounts. Because of the delete, running it twice still leaves five rows, not ten.
     */
    private void loadXtfy(String bindId, String uid) {
        //删除历史数据
        SDK.getBOAPI().removeByBindId("BO_QLC_CSDJYS_XTFYXX", bindId);
        String[] xtfylxS = new String[]{"0", "1", "2", "3", "4"};
        List<BO> boList = new ArrayList<>();
        for (String xtfylx : xtfylxS) {
            BO bo = new BO();
            bo.set("XTFYLX", xtfylx);
            bo.set("GDFL", 0);
            bo.set("GDJE", 0);
            bo.set("YCXSQJE", 0);
            boList.add(bo);
        }
        System.out.println("添加的信托费用记录：" + boList);
        SDK.getBOAPI().create("BO_QLC_CSDJYS_XTFYXX", boList, bindId, uid);
    }

    /**
     * Adds counterparties from the project-setup record's RZFID only when this instance has no
     * counterparty rows yet and that record is present. RZFID may hold several ids separated by
     * commas; for example "a,b" leads to two customer lookups, and an id with no customer row is
     * skipped.
     */
    private void jydsZbcl(BO xmLinsBo, String bindId, String uid) {
        System.out.println("---jydsZbcl---");
        //交易对手
        // 当前项目实例是否已带入交易对手
        String getJydsCountSql = "select count(*) from BO_QLC_JGBSBCYS_JYDSXX where bindid='" + bindId + "'";
        String jydsCount = DBSql.getString(getJydsCountSql);
        System.out.println("jydsCount:" + jydsCount);
        // The count comes back as text, so it is compared with the string "0".
        boolean sfscjzJydsxx = jydsCount.equals("0");
        if (sfscjzJydsxx && xmLinsBo != null) {
            // 融资方id
            String rzfid = xmLinsBo.getString("RZFID");
            System.out.println("rzfid:" + rzfid);
            if (UtilString.isNotEmpty(rzfid)) {
                String[] rzfids = rzfid.split(",");
                for (String rzfidFor : rzfids) {
                    BO khBo = SDK.getBOAPI().query("BO_PUB_MD_KHXX").addQuery("ID=", rzfidFor).detail();
                    System.out.println("khBo:" + khBo);
                    if (null != khBo) {
                        BO jydsBo = new BO();
                        String khbh = khBo.getString("KHBH");
                        jydsBo.set("KHBH", khbh);
                        String khmc = khBo.getString("KHMC");
                        jydsBo.set("KHMC", khmc);
                        String khlx = khBo.getString("KHLX");
                        jydsBo.set("KHLX", khlx);
                        String lskhlx = khBo.getString("LSKHLX");
                        // lskhlx = 7则改为8
                        if (UtilString.isNotEmpty(lskhlx) && lskhlx.equals("7")) {
                            lskhlx = "8";
                        }
                        // When LSKHLX is not a number, including empty or null, parseInt throws
                        // NumberFormatException. The raw text is then stored unchanged.
                        try {
                            jydsBo.set("JYDSLX", Integer.parseInt(lskhlx) - 1);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            jydsBo.set("JYDSLX", lskhlx);
                        }
                        jydsBo.set("JYDSZJLX", "0");
                        String jydsshxydm = khBo.getString("JYDSSHXYDM");
                        jydsBo.set("ZJHM", jydsshxydm);
                        String glrmc = khBo.getString("GLRMC");
                        jydsBo.set("GLRMC", glrmc);
                        jydsBo.set("ZJLX", "1");
                        String glrtyshxydm = khBo.getString("GLRTYSHXYDM");
                        jydsBo.set("GLRZJHM", glrtyshxydm);
                        // 创建交易对手数据
                        SDK.getBOAPI().create("BO_QLC_JGBSBCYS_JYDSXX", jydsBo, bindId, uid);
                    }
                }
            }
        }
    }

    /**
     * 信息采集环节加载数据
     *
     * @param formBo
     */
    private void xxcjLoadData(BO formBo) {
        // Fills SJGLZR and CPLX only where the form left them empty. It tries the project-setup
        // row first, then the parent project's row when SFGLMXM is "1" and MXMBH is set. It
        // changes formBo only, and the caller saves it. For example, an empty CPLX with the
        // project's CPLX "2" sets "2", and the parent row is not consulted.
        String xmbh = formBo.getString("XMBH");
        String sjglzr = formBo.getString("SJGLZR");
        String cplx = formBo.getString("CPLX");
        // 查询[立项数据]
        RowMap mdRowMap = DBSql.getMap("select * from BO_TRU_XTXM_MD_XTXMXXB where xmbh=?", xmbh);
        // getMap returns no map when no project row exists, and then there is nothing to fill.
        if (mdRowMap == null) {
            return;
        }
        String sfglmxm = mdRowMap.getString("SFGLMXM");
        String mdMxmbh = mdRowMap.getString("MXMBH");
        RowMap mxmMdRowMap=null;
        // The parent row is loaded only for a linked project with a parent number; otherwise it
        // stays null and no parent fallback happens.
        if ("1".equals(sfglmxm) && UtilString.isNotEmpty(mdMxmbh)) {
            mxmMdRowMap = DBSql.getMap("select * from BO_TRU_XTXM_MD_XTXMXXB where xmbh=?", mdMxmbh);
        }
        //实际管理责任
        if (UtilString.isEmpty(sjglzr) || UtilString.isEmpty(cplx)) {
            if (UtilString.isEmpty(sjglzr)) {
                String mdSjglzr = mdRowMap.getString("SJGLZR");
                if (UtilString.isNotEmpty(mdSjglzr)) {
                    formBo.set("SJGLZR", mdSjglzr);
                } else {
                    if (null != mxmMdRowMap) {
                        System.out.println("项目[" + xmbh + "]【实际管理责任】为空");
                        String mxmMdSjglzr = mxmMdRowMap.getString("SJGLZR");
                        // 母项目的 实际管理责任不为空
                        if (UtilString.isNotEmpty(mxmMdSjglzr)) {
                            formBo.set("SJGLZR", mxmMdSjglzr);
                        } else {// 假如母项目的实际管理责任为空
                            System.out.println("母项目[" + mdMxmbh + "]【实际管理责任】为空");
                        }
                    }

                }
            }
            //产品类型
            if (UtilString.isEmpty(cplx)) {
                String mdCplx = mdRowMap.getString("CPLX");
                if (UtilString.isNotEmpty(mdCplx)) {
                    System.out.println("项目[" + xmbh + "]【产品类型】为空");
                    formBo.set("CPLX", mdCplx);
                } else {
                    if (null != mxmMdRowMap) {
                        String mxmMdCplx = mxmMdRowMap.getString("CPLX");
                        // 母项目的 产品类型不为空
                        if (UtilString.isNotEmpty(mxmMdCplx)) {
                            formBo.set("CPLX", mxmMdCplx);
                        } else {// 假如母项目的产品类型为空
                            System.out.println("母项目[" + mdMxmbh + "]【产品类型】为空");
                        }
                    }
                }
            }
        }
    }

    private <T> boolean isEmptyList(List<T> list) {
        return !isNotEmptyList(list);
    }

    /**
     * Treats a null list the same as an empty one, so a query that returns no list never triggers
     * a copy.
     */
    private <T> boolean isNotEmptyList(List<T> list) {
        return null != list && !list.isEmpty();
    }

    /**
     * 加载账户信息
     * @param bindid
     * @param xmbh
     * @param uid
     */
    public void loadZhxx(String bindid, String xmbh, String uid) {
        // 项目账户信息表
        List<RowMap> yhzhxxList = DBSql.getMaps("select * from BO_TRU_ACT_MD_YHZHXXB where xmbh=? and zhzt='0' and zhxz in ('3','4')", xmbh);
        // Only securities accounts with ZHZT '0' are read. Unlike the bank query, there is no ZHXZ
        // filter, so every type reaches the mapping below. Each run creates new account rows
        // without checking for existing ones.
        List<RowMap> zqzhxxList = DBSql.getMaps("select * from BO_TRU_ACT_MD_ZJZHXXB where xmbh=? and zhzt='0'", xmbh);
        /*+++++++++++++账户性质（银行账户）start++++++++++++++*/
        if (!yhzhxxList.isEmpty()) {
            // 银行账户：账户性质3、4分别映射为账户类别1、0
            for (RowMap yhzh : yhzhxxList) {
                // Bank rows are marked with ZHXZ "0". Since the query only returns ZHXZ 3 or 4,
                // each bank row gets an account category.
                BO bo = new BO();
                bo.set("ZHXZ", "0");
                String zhlb = yhzh.getString("ZHXZ");
                if (UtilString.isNotEmpty(zhlb)) {
                    if (zhlb.equals("3")) {
                        bo.set("ZHLB", "1");
                    } else if (zhlb.equals("4")) {
                        bo.set("ZHLB", "0");
                    }
                }
                bo.set("ZHMC", yhzh.getString("ZHMC"));
                bo.set("KHZH", yhzh.getString("KHZH"));
                bo.set("KHJGMC", yhzh.getString("KHJGMC"));
                // Every created account is written with status "1", whatever the source status
                // was.
                bo.set("ZHZT", "1");
                bo.set("KHRQ", yhzh.getString("KHRQ"));
                bo.set("XHRQ", yhzh.getString("XHRQ"));
                // 创建账户信息数据
                // BO_QLC_JGBSBCYS_ZHXX
                SDK.getBOAPI().create("BO_QLC_JGBSBCYS_ZHXX", bo, bindid, uid);
            }
        }
        /*+++++++++++++账户性质（银行账户）end++++++++++++++*/
        /*+++++++++++++账户性质（证券账户）start++++++++++++++*/
        if (!zqzhxxList.isEmpty()) {
            // 证券账户：按账户性质映射账户类别，未列出的归为11
            for (RowMap zqzh : zqzhxxList) {
                // Securities rows are marked with ZHXZ "1". An empty source ZHXZ skips the switch
                // and leaves ZHLB unset.
                BO bo = new BO();
                bo.set("ZHXZ", "1");
                String zhlb = zqzh.getString("ZHXZ");
                if (UtilString.isNotEmpty(zhlb)) {
                    // For example, source type "13" maps to "5", and "12" falls to the default
                    // "11".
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
                bo.set("ZHMC", zqzh.getString("ZHMC"));
                bo.set("KHZH", zqzh.getString("KHZH"));
                bo.set("KHJGMC", zqzh.getString("KHJGMC"));
                bo.set("ZHZT", "1");
                bo.set("KHRQ", zqzh.getString("KHRQ"));
                bo.set("XHRQ", zqzh.getString("XHRQ"));
                // 创建账户信息数据
                // BO_QLC_JGBSBCYS_ZHXX
                SDK.getBOAPI().create("BO_QLC_JGBSBCYS_ZHXX", bo, bindid, uid);
            }
        }
        /*+++++++++++++账户性质（证券账户）end++++++++++++++*/
    }

    //只有当传入值不为空时，才进行赋值
    public void setBoValue(BO bo, String key, String value) {
        // Null and empty values are both skipped, so a field the target record already holds is
        // never cleared by a blank source.
        if (UtilString.isNotEmpty(value)) {
            bo.set(key, value);
        }
    }
}

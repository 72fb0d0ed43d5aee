/*
 * Fills a process instance's main form row and its child tables from master-data tables before the
 * form loads, matching rows on the project number XMBH. execute reads the form row bound to the
 * process instance and branches on its SFSCJZ flag. When the flag is not "0", only the JHTJD
 * default is applied. When it is "0", all field and child-table copies run once and the flag is
 * saved as 1. Helpers read and write rows through the SDK BO API or DBSql, keyed either by the
 * instance id (bindId) or by a master row's own bind id. Fee rows and the product-info,
 * counterparty and guarantee sync run only when the form table is the default BO_QLC_CS_JGBSSCYS.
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
 * @Title: 全流程-初始监管登记，信托经理登记节点表单加载前数据带入
 */
public class QlcCsjgbsFormLoadBefore extends ExecuteListener {

    /**
     * 事件的功能描述，系统启动时仅打印输出
     */
    @Override
    public String getDescription() {
        return "全流程-初始监管登记，信托经理登记节点表单加载前数据带入";
    }

    /**
     * 开发商，系统启动时仅打印输出，自用
     */
    @Override
    public String getProvider() {
        return "Evvalio";
    }

    /**
     * 版本号，系统启动时仅打印输出，自用
     */
    @Override
    public String getVersion() {
        return "1.0";
    }

    /**
     * Engine entry point: stops when the form has no row or no XMBH, since nothing can be matched
     * without it. On the first-load path the order matters. Fields are copied and saved, then
     * child tables are copied, then blanks are filled and saved again. Counterparties, JHTJD,
     * accounts, fees and product data follow, each reading values the earlier steps put into bo.
     */
    @Override
    public void execute(ProcessExecutionContext processExecutionContext) throws Exception {
        String uid = processExecutionContext.getUserContext().getUID();
        // The process instance id is the bindId that ties every form and child row created below
        // to this instance.
        String bindId = processExecutionContext.getProcessInstance().getId();
        // The BOTABLE variable names the table. Only when it equals the empty string is the
        // default BO_QLC_CS_JGBSSCYS used; any other value is turned into text by String.valueOf,
        // so one listener serves several forms.
        String boName = String.valueOf("".equals(processExecutionContext.getVariable("BOTABLE")) ? "BO_QLC_CS_JGBSSCYS" :processExecutionContext.getVariable("BOTABLE"));
        System.out.println("查询表名为：" + boName);
        // detail() gives the single row bound to this instance, or null when the form has no row
        // yet.
        BO bo = SDK.getBOAPI().query(boName).bindId(bindId).detail();

        if (bo == null) {
            return;
        }
        System.out.println("主表数据不为空，数据：" + bo);
        //查询主表项目编号
        String xmbh = bo.getString("XMBH");//projectId
        System.out.println("首次加载，查找适配数据源");

        if (UtilString.isEmpty(xmbh)) {
            return;
        } else {

            //首次加载标识
            String sfscjz = bo.getString("SFSCJZ");

            // 非首次加载时只处理集合投资计划字段
            if (!"0".equals(sfscjz)) {
                // Any SFSCJZ other than "0", including null or empty, counts as already loaded. A
                // reopened form therefore only gets its JHTJD default and keeps the values already
                // on it.
                loadJgJhtjdNoSc(processExecutionContext, boName, bo, xmbh);
                return;
            }

            // Source priority: the supplementary-element master row for the project wins, and the
            // project master row is used only when none exists. Example: with no
            // BO_QLC_MD_JGBSBCYS row for the XMBH but a BO_TRU_XTXM_MD_XTXMXXB row, mainBo is the
            // project row.
            BO linSBo = SDK.getBOAPI().query("BO_QLC_MD_JGBSBCYS").addQuery("XMBH = ", xmbh).detail();
            System.out.println("linSBo:" + linSBo);
            // xmLinsBo is kept even when linSBo is chosen, because the counterparty and EAST5
            // steps read RZFID and the bind id from the project master row itself.
            BO xmLinsBo = SDK.getBOAPI().query("BO_TRU_XTXM_MD_XTXMXXB").addQuery("XMBH = ", xmbh).detail();
            System.out.println("xmLinsBo" + xmLinsBo);
            BO mainBo = linSBo != null ? linSBo : xmLinsBo;
            // Returning here happens before any write, so SFSCJZ stays "0" and the next load tries
            // the lookup again.
            if (mainBo == null) {
                return;
            }
            System.out.println("主表同步数据为：" + mainBo);
            //给主表赋值
            bo.set("XTDJCPBM", mainBo.getString("XTDJCPBM"));
            // Fields with the same name on both rows are copied one to one, overwriting what the
            // form row held.
            bo.set("XT3FLXMLX", mainBo.getString("XT3FLXMLX"));
            bo.set("XMBH", mainBo.getString("XMBH"));
            bo.set("SJGLZR", mainBo.getString("SJGLZR"));//实际管理责任
            bo.set("XMYJGMMAX", mainBo.getString("XMYJGMMAX"));
            bo.set("KHSYLMAX", mainBo.getString("KHSYLMAX"));
            bo.set("RZF", mainBo.getString("RZF"));
            bo.set("GNFL", mainBo.getString("GNFL"));
            bo.set("TSYWLB", mainBo.getString("TSYWLB"));
            bo.set("XMFXDAMC", mainBo.getString("XMFXDAMC"));
            bo.set("JHTJD", mainBo.getString("JHTJD"));
            bo.set("RZFID", mainBo.getString("RZFID"));
            bo.set("FJFXDAMC", mainBo.getString("FJFXDAMC"));

            bo.set("ZYBZR", mainBo.getString("ZYBZR"));
            bo.set("CPLX", mainBo.getString("CPLX"));
            bo.set("FXMS", mainBo.getString("FXMS"));
            bo.set("SFZLXXXCY", mainBo.getString("SFZLXXXCY"));
            bo.set("ZLXXXCY", mainBo.getString("ZLXXXCY"));
            bo.set("XMMC", mainBo.getString("XMMC"));
            bo.set("XMID", mainBo.getString("XMID"));
            bo.set("XMYJGMMAX", mainBo.getString("XMYJGMMAX"));
            // Setting SFSCJZ to 1 sends every later load to the non-first branch. It is saved by
            // the update just below, before the child copies, so a throw in any later step still
            // leaves the flag at 1.
            bo.set("SFSCJZ", 1);
            //同步表单数据
            if (!"BO_QLC_CS_JGBSSCYS".equals(boName)) {
                // For a non-default table the in-memory row is handed to the engine as $BODATA so
                // the form shows the new values; the default table gets no such parameter here.
                processExecutionContext.setParameter("$BODATA", bo);
            }
            SDK.getBOAPI().update(boName, bo);
            System.out.println("主表数据同步完成");
            // 监管报送补充要素-资产收益权明细信息 复制
            BOQueryAPI zcBoQueryAPI = SDK.getBOAPI().query("BO_QLC_MD_JGBSBCYS_ZCSYQXMXXX").addQuery("XMBH = ", xmbh);
            // Two-source rule for child rows: the supplementary master rows for the XMBH are used
            // when any exist. When that query returns nothing, the project's BO_TRU_MD_ZCSYQMX
            // query replaces it.
            zcBoQueryAPI = isNotEmptyList(zcBoQueryAPI.list()) ? zcBoQueryAPI : SDK.getBOAPI().query("BO_TRU_MD_ZCSYQMX").addQuery("XMBH = ", xmbh);
            if(isNotEmptyList(zcBoQueryAPI.list())){
                System.out.println("监管报送补充要素-资产收益权明细信息数据同步" + zcBoQueryAPI.list());
                // copyTo puts the matched rows into this instance's child table under bindId;
                // nothing is copied when both sources are empty.
                zcBoQueryAPI.copyTo("BO_QLC_JGBSBCYS_ZCSYQXMXXX", bindId)
                        .exec();
            }
            // 贷款明细 复制
            BOQueryAPI qyBoQueryAPI = SDK.getBOAPI().query("BO_QLC_MD_JGBSBCYS_QYDKMX").addQuery("XMBH = ", xmbh);
            // Loan detail rows follow the same rule: supplementary master first, then
            // BO_TRU_MD_QYDKMX.
            qyBoQueryAPI = isNotEmptyList(qyBoQueryAPI.list()) ? qyBoQueryAPI : SDK.getBOAPI().query("BO_TRU_MD_QYDKMX").addQuery("XMBH = ", xmbh);
            if (isNotEmptyList(qyBoQueryAPI.list())) {
                System.out.println("监管报送补充要素-贷款明细信息表数据同步" + qyBoQueryAPI.list());
                qyBoQueryAPI.copyTo("BO_QLC_JGBSBCYS_QYDKMX", bindId)
                        .exec();
            }

            //首次加载时补齐空字段
            xxcjLoadData(bo);
            //更新完之后update到表单
            if (!"BO_QLC_CS_JGBSSCYS".equals(boName)) {
                processExecutionContext.setParameter("$BODATA", bo);
            }
            // This second save persists the blanks that xxcjLoadData filled in memory; without it
            // those values would only live in bo.
            SDK.getBOAPI().update(boName, bo);

            //加载交易对手真表单数据
            jydsZbcl(xmLinsBo, bindId, uid);

            // Runs after the field copy and blank filling, so it only sets a JHTJD default and its
            // editable or read-only policy when neither step produced a value.
            loadJgJHTID(processExecutionContext, boName, bo, xmbh);

            //加载账户信息
            loadZhxx(bindId, xmbh, uid);
            
            // Fee rows and EAST5 product data apply only to the default table; other tables stop
            // after the accounts step.
            if("BO_QLC_CS_JGBSSCYS".equals(boName)) {
            	System.out.println("执行加载加载信托费用信息");
                //加载信托费用信息
                loadXtfy(bindId,uid);
            }
            

            //EAST5 数据同步
            if ("BO_QLC_CS_JGBSSCYS".equals(boName)) {
                // Passes the same mainBo chosen above, so the EAST5 step copies further fields
                // from the source row used for the first copy.
                LoadEast5Data(bindId,xmbh,bo,mainBo,uid,processExecutionContext);
            }
        }
    }

    /**
     * <h1>EAST5数据同步</h1>
     * @param bindId
     * @param xmbh
     * @param bo
     * @param mainBo
     * @param uid
     * @param processExecutionContext
     */
    private void LoadEast5Data(String bindId,String xmbh,BO bo,BO mainBo,String uid, ProcessExecutionContext processExecutionContext) {

        // Product basic info is sourced from the BO_QLC_MD_CSDJYS_CPJBXX row for the XMBH, or else
        // from the project master row. When neither exists the method returns at once, so the
        // main-form fields, counterparties and guarantees below are not synced either.
        System.out.println("EAST5数据同步");

        BO linSBo = SDK.getBOAPI().query("BO_QLC_MD_CSDJYS_CPJBXX").addQuery("XMBH = ", xmbh).detail();
        System.out.println("linSBo:" + linSBo);
        BO xmLinsBo = SDK.getBOAPI().query("BO_TRU_XTXM_MD_XTXMXXB").addQuery("XMBH = ", xmbh).detail();
        System.out.println("xmLinsBo" + xmLinsBo);
        BO mainCsBo = linSBo != null ? linSBo : xmLinsBo;
        if (mainCsBo == null) {
            return;
        }

        //同步产品基本信息
        BO detail = SDK.getBOAPI().query("BO_QLC_CSDJYS_CPJBXX").bindId(bindId).detail();
        // When this instance has no product detail row yet, a new BO is filled and passed to
        // create.
        boolean isNewDetail = detail == null;
        if(detail==null){
            detail = new BO();
        }
        detail.set("HLWDKHZFS", mainCsBo.getString("HLWDKHZFS"));
        detail.set("SFNRMDZGL", mainCsBo.getString("SFNRMDZGL"));
        detail.set("HZJGZJHM", mainCsBo.getString("HZJGZJHM"));
        detail.set("HLWDKHZFLX", mainCsBo.getString("HLWDKHZFLX"));
        detail.set("SFSJXT", mainCsBo.getString("SFSJXT"));
        detail.set("SFZSCQXT", mainCsBo.getString("SFZSCQXT"));
        detail.set("SFSTJWLCXTQDII", mainCsBo.getString("SFSTJWLCXTQDII"));
        detail.set("SFZQTZLXT", mainCsBo.getString("SFZQTZLXT"));
        detail.set("SFHLWDK", mainCsBo.getString("SFHLWDK"));
        detail.set("JHWCZGSJ", mainCsBo.getString("JHWCZGSJ"));
        detail.set("ZGJH", mainCsBo.getString("ZGJH"));
        detail.set("DZGYY", mainCsBo.getString("DZGYY"));
        detail.set("GYCSXTFL", mainCsBo.getString("GYCSXTFL"));
        detail.set("ZCFWXTFL2", mainCsBo.getString("ZCFWXTFL2"));
        detail.set("ZCFWXTFL1", mainCsBo.getString("ZCFWXTFL1"));
        detail.set("ZCGLXTFL", mainCsBo.getString("ZCGLXTFL"));
        detail.set("SFTOT", mainCsBo.getString("SFTOT"));
        detail.set("STZZ", mainCsBo.getString("STZZ"));
        detail.set("XTSYFS", mainCsBo.getString("XTSYFS"));
        detail.set("ZJLY", mainCsBo.getString("ZJLY"));
        detail.set("SFXTSYZR", mainCsBo.getString("SFXTSYZR"));
        detail.set("KFPD", mainCsBo.getString("KFPD"));
        detail.set("FXZRCS", mainCsBo.getString("FXZRCS"));
        detail.set("LSJR", mainCsBo.getString("LSJR"));
        detail.set("XTDJCPBM", mainCsBo.getString("XTDJCPBM"));
        detail.set("HZJGMC", mainCsBo.getString("HZJGMC"));
        detail.set("SFSCJZ", "1");
        // create attaches the new product row to this instance's bindId and user; an existing row
        // is saved in place.
        if (isNewDetail) {
            SDK.getBOAPI().create("BO_QLC_CSDJYS_CPJBXX", detail, bindId, uid);
        } else {
            SDK.getBOAPI().update("BO_QLC_CSDJYS_CPJBXX", detail);
        }
        // From here $BODATA holds the product-info row rather than the main form row.
        processExecutionContext.setParameter("$BODATA", detail);


        //从主数据同步主表字段
        bo.set("XFJRHZMS", mainBo.getString("XFJRHZMS"));
        // These fields are read from mainBo, the source row chosen in execute, not from mainCsBo.
        bo.set("LHDZDJGMC", mainBo.getString("LHDZDJGMC"));
        bo.set("QYFZZL", mainBo.getString("QYFZZL"));
        bo.set("JWTGDLR", mainBo.getString("JWTGDLR"));
        bo.set("ISXFJR", mainBo.getString("ISXFJR"));
        bo.set("FJCP", mainBo.getString("FJCP"));
        bo.set("ISZCZCPJ", mainBo.getString("ISZCZCPJ"));
        bo.set("ISZCZCZQ", mainBo.getString("ISZCZCZQ"));
        bo.set("ISCRJH", mainBo.getString("ISCRJH"));
        bo.set("DKLB", mainBo.getString("DKLB"));
        bo.set("HZJGCZBL", mainBo.getString("HZJGCZBL"));
        bo.set("SFXJGLLCP", mainBo.getString("SFXJGLLCP"));
        bo.set("SFSTJWLCXTQDII", mainBo.getString("SFSTJWLCXTQDII"));
        bo.set("SFHLWDK", mainBo.getString("SFHLWDK"));
        bo.set("YFLCJ", mainBo.getString("YFLCJ"));
        bo.set("YFLMS", mainBo.getString("YFLMS"));
        bo.set("QYZYNJFWXTSTYWLX", mainBo.getString("QYZYNJFWXTSTYWLX"));
        bo.set("DBPFWXTFWGN", mainBo.getString("DBPFWXTFWGN"));
        bo.set("DBPFWXTDBWQLX", mainBo.getString("DBPFWXTDBWQLX"));
        bo.set("CFGLXTMD", mainBo.getString("CFGLXTMD"));
        bo.set("ZCFWXTFL2", mainBo.getString("ZCFWXTFL2"));
        bo.set("ZCFWXTFL1", mainBo.getString("ZCFWXTFL1"));

        bo.set("ZHDZYL", mainBo.getString("ZHDZYL"));
        bo.set("ZLXXXCY", mainBo.getString("ZLXXXCY"));
        bo.set("SFZLXXXCY", mainBo.getString("SFZLXXXCY"));
        bo.set("FXMS", mainBo.getString("FXMS"));
        bo.set("CPLX", mainBo.getString("CPLX"));
        bo.set("SJKZR", mainBo.getString("SJKZR"));

        bo.set("ZYBZR", mainBo.getString("ZYBZR"));
        bo.set("YWTZ", mainBo.getString("YWTZ"));
        bo.set("WTRSFGLF", mainBo.getString("WTRSFGLF"));
        bo.set("WTRGLFMC", mainBo.getString("WTRGLFMC"));
        bo.set("JYDSSFGLF", mainBo.getString("JYDSSFGLF"));
        bo.set("FJFXDAMC", mainBo.getString("FJFXDAMC"));
        bo.set("XMFXDAMC", mainBo.getString("XMFXDAMC"));
        bo.set("XMFXLX", mainBo.getString("XMFXLX"));
        bo.set("XTZCYYFS", mainBo.getString("XTZCYYFS"));

        bo.set("SJGLZR", mainBo.getString("SJGLZR"));
        bo.set("XTDJCPBM", mainBo.getString("XTDJCPBM"));
        // Two target fields take their values from source fields carrying the EAST5_ prefix rather
        // than from the same name.
        bo.set("SLFS", mainBo.getString("EAST5_SLFS"));
        bo.set("XTYWFL", mainBo.getString("EAST5_XTYWFL"));

        bo.set("RZFID", mainBo.getString("RZFID"));
        bo.set("KHSYLMAX", mainBo.getString("KHSYLMAX"));


        bo.set("ZRRWTRJE", mainBo.getString("ZRRWTRJE"));
        bo.set("ZRRWTRGS", mainBo.getString("ZRRWTRGS"));
        bo.set("JGWTRJE", mainBo.getString("JGWTRJE"));
        bo.set("JGWTRGS", mainBo.getString("JGWTRGS"));
        bo.set("STRGLFS", mainBo.getString("STRGLFS"));
        bo.set("GLYYFS", mainBo.getString("GLYYFS"));

        bo.set("JHTJD", mainBo.getString("JHTJD"));
        bo.set("TSYWLB", mainBo.getString("TSYWLB"));
        bo.set("GNFL", mainBo.getString("GNFL"));
        bo.set("RZF", mainBo.getString("RZF"));

        bo.set("XMYJGMMAX", mainBo.getString("XMYJGMMAX"));
        //更新主表
        SDK.getBOAPI().update("BO_QLC_CS_JGBSSCYS", bo);

        // 同步交易对手
        if (xmLinsBo == null) {
            // Counterparty and guarantee master rows are found through the project master row's
            // own bind id. Without that row nothing below runs, even when a supplementary row
            // supplied the fields above.
            return;
        }
        String mdBindid = xmLinsBo.getBindId();

        //交易对手信息
        List<BO> jydsxxList = SDK.getBOAPI().query("BO_XTYW_MD_JYDSXX").bindId(mdBindid).list();

        // Existing counterparty rows of this instance are read once, after jydsZbcl has run, so
        // rows it created from customer data can be matched here. Rows created inside the loop are
        // not added to this list, so two master rows with the same JYDSBH each create a row.
        List<BO> jgJydsxx = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_JYDSXX").bindId(bindId).list();

        // Upsert keyed on the counterparty number. A master row's JYDSBH is compared with KHBH of
        // the existing rows; the first match is updated, otherwise a new row is created. Either
        // way the same fourteen fields are written, with JYDSZJHM stored as ZJHM and JYDSQC as
        // KHMC.
        jydsxxList.forEach(jydsxx -> {
            String jydsbh = jydsxx.getString("JYDSBH");

            Optional<BO> khbh = jgJydsxx.stream().filter(jgJydsx -> {
                return jydsbh.equals(jgJydsx.getString("KHBH"));
            }).findFirst();

            if(khbh.isPresent()){
                BO jgJydsx = khbh.get();

                jgJydsx.set("XMJLNAME",jydsxx.getString("XMJLNAME"));
                jgJydsx.set("SSDQMZ",jydsxx.getString("SSDQMZ"));
                jgJydsx.set("SSDQ",jydsxx.getString("SSDQ"));
                jgJydsx.set("ZJTXHYID",jydsxx.getString("ZJTXHYID"));
                jgJydsx.set("ZJTXHY",jydsxx.getString("ZJTXHY"));
                jgJydsx.set("ZJTXHYEJ",jydsxx.getString("ZJTXHYEJ"));
                jgJydsx.set("ZJTXHYYJ",jydsxx.getString("ZJTXHYYJ"));
                jgJydsx.set("KHLX",jydsxx.getString("KHLX"));
                jgJydsx.set("JYDSLXXQ",jydsxx.getString("JYDSLXXQ"));
                jgJydsx.set("JYDSLX",jydsxx.getString("JYDSLX"));
                jgJydsx.set("JYDSZJLX",jydsxx.getString("JYDSZJLX"));
                jgJydsx.set("ZJHM",jydsxx.getString("JYDSZJHM"));
                jgJydsx.set("KHBH",jydsxx.getString("JYDSBH"));
                jgJydsx.set("KHMC",jydsxx.getString("JYDSQC"));

                SDK.getBOAPI().update("BO_QLC_JGBSBCYS_JYDSXX", jgJydsx);

            }else {
                BO jgJydsx = new BO();
                jgJydsx.set("XMJLNAME",jydsxx.getString("XMJLNAME"));
                jgJydsx.set("SSDQMZ",jydsxx.getString("SSDQMZ"));
                jgJydsx.set("SSDQ",jydsxx.getString("SSDQ"));
                jgJydsx.set("ZJTXHYID",jydsxx.getString("ZJTXHYID"));
                jgJydsx.set("ZJTXHY",jydsxx.getString("ZJTXHY"));
                jgJydsx.set("ZJTXHYEJ",jydsxx.getString("ZJTXHYEJ"));
                jgJydsx.set("ZJTXHYYJ",jydsxx.getString("ZJTXHYYJ"));
                jgJydsx.set("KHLX",jydsxx.getString("KHLX"));
                jgJydsx.set("JYDSLXXQ",jydsxx.getString("JYDSLXXQ"));
                jgJydsx.set("JYDSLX",jydsxx.getString("JYDSLX"));
                jgJydsx.set("JYDSZJLX",jydsxx.getString("JYDSZJLX"));
                jgJydsx.set("ZJHM",jydsxx.getString("JYDSZJHM"));
                jgJydsx.set("KHBH",jydsxx.getString("JYDSBH"));
                jgJydsx.set("KHMC",jydsxx.getString("JYDSQC"));

                SDK.getBOAPI().create("BO_QLC_JGBSBCYS_JYDSXX", jgJydsx, bindId, uid);
            }

        });

        //担保合同信息
        List<BO> dbhtxxb = SDK.getBOAPI().query("BO_TRU_MD_DBHTXXB").bindId(mdBindid).list();

        // Guarantee contracts use the same upsert keyed on DBHTH, with the instance's contract
        // list also read once before the loop.
        List<BO> dbhhxx = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DBHHXX").bindId(bindId).list();

        dbhtxxb.forEach(db->{
            String dbhtbh = db.getString("DBHTH");
            Optional<BO> khbh = dbhhxx.stream().filter(jgJydsx -> {
                return dbhtbh.equals(jgJydsx.getString("DBHTH"));
            }).findFirst();
            if(khbh.isPresent()){
                BO dbht = khbh.get();
                dbht.set("DBJE",db.getString("DBJE"));
                dbht.set("DBHTZT",db.getString("DBHTZT"));
                dbht.set("DBHTQDRQ",db.getString("DBHTQDRQ"));
                dbht.set("DBDQRQ",db.getString("DBDQRQ"));
                dbht.set("DBQSRQ",db.getString("DBQSRQ"));
                dbht.set("DBLXXQBCSM",db.getString("DBLXXQBCSM"));
                dbht.set("DPLXXQ",db.getString("DPLXXQ"));
                dbht.set("DPLXXQMC",db.getString("DPLXXQMC"));
                dbht.set("DBHTLX",db.getString("DBHTLX"));
                //担保类型取EAST5字段
                dbht.set("DBLX2",db.getString("EAST5_DBLX2"));
                dbht.set("DBHTH",db.getString("DBHTH"));
                SDK.getBOAPI().update("BO_QLC_JGBSBCYS_DBHHXX", dbht);
            }else {
                BO dbht = new BO();
                dbht.set("DBJE",db.getString("DBJE"));
                dbht.set("DBHTZT",db.getString("DBHTZT"));
                dbht.set("DBHTQDRQ",db.getString("DBHTQDRQ"));
                dbht.set("DBDQRQ",db.getString("DBDQRQ"));
                dbht.set("DBQSRQ",db.getString("DBQSRQ"));
                dbht.set("DBLXXQBCSM",db.getString("DBLXXQBCSM"));
                dbht.set("DPLXXQ",db.getString("DPLXXQ"));
                dbht.set("DPLXXQMC",db.getString("DPLXXQMC"));
                dbht.set("DBHTLX",db.getString("DBHTLX"));
                //担保类型取EAST5字段
                dbht.set("DBLX2",db.getString("EAST5_DBLX2"));
                dbht.set("DBHTH",db.getString("DBHTH"));
                SDK.getBOAPI().create("BO_QLC_JGBSBCYS_DBHHXX", dbht, bindId, uid);
            }


        });

        //担保人信息表
        List<BO> dbrList = SDK.getBOAPI().query("BO_XTYW_MD_XTDBRXXB").bindId(mdBindid).list();
        // Each guarantor is linked to the instance's contract row whose DBHTH equals its DBHTBH,
        // and created under that row's id as bind id. This makes it a child of the contract rather
        // than of the process instance. Guarantors with no matching contract are skipped, and rows
        // are only created, never matched against existing ones.
        dbrList.forEach(dbr->{
            String DBHTBH = dbr.getString("DBHTBH");
            // Queried per guarantor, so contract rows created by the loop above are found here.
            BO db = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DBHHXX").addQuery("DBHTH = ", DBHTBH).bindId(bindId).detail();
            if (db != null){
                //担保和合同编号对应
                String id = db.getId();
                BO bo110 = new BO();
                bo110.set("SFWJKRGLF",dbr.getString("SFWJKRGLF"));
                bo110.set("ZJHM",dbr.getString("ZJHM"));
                bo110.set("ZJLX",dbr.getString("ZJLX"));
                bo110.set("DBRMC",dbr.getString("DBRMC"));
                bo110.set("DPLXXQ",dbr.getString("DPLXXQ"));
                bo110.set("DBRLX2",dbr.getString("DBRLX2"));
                bo110.set("DBHTBH",db.getString("DBHTH"));
                SDK.getBOAPI().create("BO_QLC_JGBSBCYS_DBRXX", bo110, id, uid);
            }
        });

        //抵质押物信息表
        List<BO> dzywList = SDK.getBOAPI().query("BO_TRU_MD_DZYWXXB").bindId(mdBindid).list();
        // Collateral rows follow the same link-by-contract rule using the master row's DBHTH.
        // Valuation fields are renamed on the way: ZJDYWPGJZ becomes ZXGZ and DYWCSPGZ becomes
        // QSGZ.
        dzywList.forEach(dzyw->{
            String DBHTBH = dzyw.getString("DBHTH");
            BO db = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DBHHXX").addQuery("DBHTH = ", DBHTBH).bindId(bindId).detail();
            if (db != null){
                String id = db.getId();
                BO bo110 = new BO();
                bo110.set("DJRQ",dzyw.getString("DJRQ"));
                bo110.set("SFBLDZYDJ",dzyw.getString("SFBLDZYDJ"));
                bo110.set("YDYJZ",dzyw.getString("YDYJZ"));
                bo110.set("ZHDYL",dzyw.getString("ZHDYL"));
                bo110.set("ZXGZ",dzyw.getString("ZJDYWPGJZ"));
                bo110.set("QSGZ",dzyw.getString("DYWCSPGZ"));
                bo110.set("CZQSW",dzyw.getString("CZQSW"));
                bo110.set("YDBWSYRZJLB",dzyw.getString("YDBWSYRZJLB"));
                bo110.set("YDBWSYRZJHM",dzyw.getString("YDBWSYRZJHM"));
                bo110.set("YDBWSYRMC",dzyw.getString("YDBWSYRMC"));
                bo110.set("DZYWSYQRZJHM",dzyw.getString("DZYWSYQRZJHM"));
                bo110.set("DZYWSYQRZJLX",dzyw.getString("DZYWSYQRZJLX"));
                bo110.set("DYWSYQRMC",dzyw.getString("DYWSYQRMC"));
                bo110.set("PGRQ",dzyw.getString("PGRQ"));
                bo110.set("PGJGMC",dzyw.getString("PGJGMC"));
                bo110.set("OGFS",dzyw.getString("OGFS"));
                bo110.set("DZYWZT",dzyw.getString("DZYWZT"));
                //抵押物类型取EAST5字段
                bo110.set("DYWLX",dzyw.getString("EAST5_DZYWLX"));
                bo110.set("DYWMC",dzyw.getString("DYWMC"));
                bo110.set("DYWBM",dzyw.getString("DYWBM"));
                bo110.set("DBHTH",db.getString("DBHTH"));
                SDK.getBOAPI().create("BO_QLC_JGBSBCYS_DZYWXX", bo110, id, uid);

            }
        });

    }

    /**
     * Rebuilds this instance's fee rows. Existing rows are removed first, then five rows with
     * XTFYLX "0" to "4" and zero amounts are created in one call, so running it again replaces the
     * rows rather than adding to them.
     */
    private void loadXtfy(String bindId, String uid) {
        //信托费用信息
    	SDK.getBOAPI().removeByBindId("BO_QLC_CSDJYS_XTFYXX", bindId);
    	
    	String[] xtfylxS = {"0","1","2","3","4"};
    	List<BO> boList = new ArrayList<>();
    	for (String xtfylx : xtfylxS) {
    		BO bo = new BO();
			bo.set("XTFYLX", xtfylx);
			bo.set("GDFL", 0);
			bo.set("GDJE", 0);
			bo.set("YCXSQJE", 0);
			boList.add(bo);
		}
    	System.out.println("添加的信托费用记录："+boList);
    	SDK.getBOAPI().create("BO_QLC_CSDJYS_XTFYXX", boList, bindId, uid);
    }

    /**
     * Creates counterparty rows from customer info only when the instance has none yet. The
     * count(*) result is read as a string and compared with "0".
     */
    private void jydsZbcl(BO xmLinsBo,String bindId,String uid){
        System.out.println("---jydsZbcl---");

        //真表尚无交易对手时，按融资方ID从客户信息带入
        String getJydsCountSql = "select count(*) from BO_QLC_JGBSBCYS_JYDSXX where bindid=?";
        String jydsCount = DBSql.getString(getJydsCountSql, new Object[]{bindId});
        System.out.println("jydsCount:" + jydsCount);
        if (jydsCount.equals("0")) {
            // With no project master row, rzfid is null and nothing is created.
            String rzfid = xmLinsBo == null ? null : xmLinsBo.getString("RZFID");
            System.out.println("rzfid:" + rzfid);
            if (UtilString.isNotEmpty(rzfid)) {
                // RZFID may hold several ids separated by commas. Each is looked up in
                // BO_PUB_MD_KHXX by ID, and ids without a customer row are skipped. Example:
                // "a1,b2" gives two lookups and at most two rows.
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
                        if (UtilString.isNotEmpty(lskhlx) && lskhlx.equals("7")) {
                            lskhlx = "8";
                        }
                        // 交易对手类型取客户类型减一，非数字时原样带入
                        try {
                            // Worked values: LSKHLX "5" gives 4, and "7" becomes "8" above and
                            // gives 7. A non-numeric or null value makes parseInt throw
                            // NumberFormatException, so the raw text, or null, is stored instead.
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
                        SDK.getBOAPI().create("BO_QLC_JGBSBCYS_JYDSXX", jydsBo, bindId, uid);
                    }
                }
            }
        }
    }

    /**
     * Fills JHTJD, SJGLZR and CPLX on the form row only where they are empty, in memory only; the
     * caller saves. The project master row is read by XMBH. When its SFGLMXM is "1" and MXMBH is
     * non-empty, the row for that parent project number is also read and used as a second fallback
     * for each field.
     */
    private void xxcjLoadData(BO formBo) {
        String xmbh = formBo.getString("XMBH");
        String jhtjd = formBo.getString("JHTJD");
        String sjglzr = formBo.getString("SJGLZR");
        String cplx = formBo.getString("CPLX");
        RowMap mdRowMap = DBSql.getMap("select * from BO_TRU_XTXM_MD_XTXMXXB where xmbh=?", new Object[]{xmbh});

        String sfglmxm = mdRowMap == null ? null : mdRowMap.getString("SFGLMXM");
        String mdMxmbh = mdRowMap == null ? null : mdRowMap.getString("MXMBH");
        RowMap mxmMdRowMap = null;
        if ("1".equals(sfglmxm) && UtilString.isNotEmpty(mdMxmbh)) {
            mxmMdRowMap = DBSql.getMap("select * from BO_TRU_XTXM_MD_XTXMXXB where xmbh=?", new Object[]{mdMxmbh});
        }

        // When all three fields already have values, only the two lookups above run.
        if (UtilString.isEmpty(jhtjd) || UtilString.isEmpty(sjglzr) || UtilString.isEmpty(cplx)) {

            if (UtilString.isEmpty(jhtjd)) {
                //4.监会条件 BO_TRU_MD_ZXDBS
                String getBgywlxSql = "select BGYWLX from BO_TRU_MD_ZXDBS where xmbh=?";
                System.out.println("getBgywlxSql:" + getBgywlxSql);
                String bgywlx = DBSql.getString(getBgywlxSql, new Object[]{xmbh});
                if (UtilString.isNotEmpty(bgywlx)) {
                    // BGYWLX is tested for the character "2" anywhere in its text. Example: "12"
                    // or "2,3" gives "002", while "1" or "3" gives "001".
                    if (bgywlx.contains("2")) {
                        formBo.set("JHTJD", "002");
                    } else {
                        formBo.set("JHTJD", "001");
                    }
                } else {
                    // The parent project's BGYWLX is queried only when the parent master row was
                    // found; otherwise JHTJD stays empty here.
                    if (null != mxmMdRowMap) {
                        System.out.println("项目[" + xmbh + "]【报告业务类型】为空");
                        String getMxmBgywlxSql = "select BGYWLX from BO_TRU_MD_ZXDBS where xmbh=?";
                        System.out.println("getMxmBgywlxSql:" + getMxmBgywlxSql);
                        String mxmBgywlx = DBSql.getString(getMxmBgywlxSql, new Object[]{mdMxmbh});
                        if (UtilString.isNotEmpty(mxmBgywlx)) {
                            if (mxmBgywlx.contains("2")) {
                                formBo.set("JHTJD", "002");
                            } else {
                                formBo.set("JHTJD", "001");
                            }
                        } else {
                            System.out.println("母项目[" + mdMxmbh + "]【报告业务类型】为空");
                        }
                    }
                }
            }

            // SJGLZR takes the project master value first, then the parent project's value.
            if (UtilString.isEmpty(sjglzr)) {
                //5.实际管理责任 管理信托计划信息 BO_TRU_XTXM_MD_XTXMXXB
                String mdSjglzr = mdRowMap == null ? null : mdRowMap.getString("SJGLZR");
                if (UtilString.isNotEmpty(mdSjglzr)) {
                    formBo.set("SJGLZR", mdSjglzr);
                } else {
                    if (null != mxmMdRowMap) {
                        System.out.println("项目[" + xmbh + "]【实际管理责任】为空");
                        String mxmMdSjglzr = mxmMdRowMap.getString("SJGLZR");
                        if (UtilString.isNotEmpty(mxmMdSjglzr)) {
                            formBo.set("SJGLZR", mxmMdSjglzr);
                        } else {
                            System.out.println("母项目[" + mdMxmbh + "]【实际管理责任】为空");
                        }
                    }
                }
            }

            // CPLX uses the same project-then-parent order.
            if (UtilString.isEmpty(cplx)) {
                //6.产品类型 管理信托计划信息 BO_TRU_XTXM_MD_XTXMXXB
                String mdCplx = mdRowMap == null ? null : mdRowMap.getString("CPLX");
                if (UtilString.isNotEmpty(mdCplx)) {
                    System.out.println("项目[" + xmbh + "]【产品类型】为空");
                    formBo.set("CPLX", mdCplx);
                } else {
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
    
    private <T> boolean isEmptyList(List<T> list){
        return !isNotEmptyList(list);
    }

    /**
     * Treats null and empty lists alike, so query results can be tested without a separate null
     * check.
     */
    private <T> boolean isNotEmptyList(List<T> list){
        return null != list && !list.isEmpty();
    }

    /**
     * Sets a JHTJD default when the project has a row in BO_QLC_MD_YDJYS_CPJBXX. The YDTJXX rows
     * bound to that row decide the value. At least one row gives "002" and leaves the field
     * editable; none gives "001" and makes it read-only. A filled JHTJD is kept with no policy
     * added, and without the CPJBXX row nothing happens.
     */
    private void loadJgJHTID(ProcessExecutionContext processExecutionContext, String boName, BO bo,
                             String xmbh) {
        // 如果有对应的立项信息，且立项信息下存在集合投资计划的，把集合投资计划改为编辑，默认为集合的计划，如果不存在集合的计划则默认为私募证券类且不可选择
        BO ydjMdBo = SDK.getBOAPI().query("BO_QLC_MD_YDJYS_CPJBXX").addQuery("XMBH=", xmbh).detail();

        if (ydjMdBo != null) {
            String bindid = ydjMdBo.getBindId();
            // Only zero versus non-zero of the list size matters for the choice below.
            int counts = SDK.getBOAPI().query("BO_QLC_MD_YDJYS_YDTJXX").bindId(bindid).list().size();
            if (counts > 0) {
                //存在集合投资计划
                if (UtilString.isEmpty(bo.getString("JHTJD"))) {

                    bo.set("JHTJD", "002");
                    processExecutionContext.addFormEditablePolicy(boName, "JHTJD");
                    SDK.getBOAPI().update(boName, bo);
                }
            } else {
                if (UtilString.isEmpty(bo.getString("JHTJD"))) {

                    bo.set("JHTJD", "001");
                    processExecutionContext.addFormReadOnlyPolicy(boName, "JHTJD");
                    SDK.getBOAPI().update(boName, bo);
                }
            }
            //同步表单数据
            if (!"BO_QLC_CS_JGBSSCYS".equals(boName)) {
                // The row is handed back as $BODATA only for non-default tables, matching execute.
                processExecutionContext.setParameter("$BODATA", bo);
            }

        }

    }

    /**
     * Same JHTJD decision for later loads. The row goes to the engine under a parameter named by
     * the table name rather than $BODATA, and that happens even when JHTJD already had a value.
     */
    public void loadJgJhtjdNoSc(ProcessExecutionContext processExecutionContext, String boName, BO bo,
                                String xmbh) {
        // 如果有对应的立项信息，且立项信息下存在集合投资计划的，把集合投资计划改为编辑，默认为集合的计划，如果不存在集合的计划则默认为私募证券类且不可选择
        BO ydjMdBo = SDK.getBOAPI().query("BO_QLC_MD_YDJYS_CPJBXX").addQuery("XMBH=", xmbh).detail();

        if (ydjMdBo != null) {
            String bindid = ydjMdBo.getBindId();
            int counts = SDK.getBOAPI().query("BO_QLC_MD_YDJYS_YDTJXX").bindId(bindid).list().size();
            if (counts > 0) {
                //存在集合投资计划
                if (UtilString.isEmpty(bo.getString("JHTJD"))) {

                    bo.set("JHTJD", "002");
                    processExecutionContext.addFormEditablePolicy(boName, "JHTJD");
                    processExecutionContext.setParameter(boName, bo);
                    SDK.getBOAPI().update(boName, bo);
                }
            } else {
                if (UtilString.isEmpty(bo.getString("JHTJD"))) {

                    bo.set("JHTJD", "001");
                    processExecutionContext.addFormReadOnlyPolicy(boName, "JHTJD");
                    processExecutionContext.setParameter(boName, bo);
                    SDK.getBOAPI().update(boName, bo);
                }
            }
            processExecutionContext.setParameter(boName, bo);

        }

    }

    /**
     * Creates account rows for this instance from the project's master accounts whose zhzt is '0'.
     * Bank accounts are limited to zhxz '3' or '4' and become ZHXZ "0" rows; securities accounts
     * become ZHXZ "1" rows. Existing rows are not removed first, and execute calls this only on
     * the first load.
     */
    public void loadZhxx(String bindid, String xmbh, String uid) {
        //银行账户信息表，取值逻辑[资产托管账户]
        List<RowMap> yhzhxxList = DBSql.getMaps(
                "select * from BO_TRU_ACT_MD_YHZHXXB where xmbh=? and zhzt='0' and zhxz in ('3','4')", new Object[]{xmbh});
        //证券账户信息表，取值逻辑【证券行业分类】的第三层下挂【证券经纪账户】
        List<RowMap> zqzhxxList = DBSql
                .getMaps("select * from BO_TRU_ACT_MD_ZJZHXXB where xmbh=? and zhzt='0'", new Object[]{xmbh});

        if (!yhzhxxList.isEmpty()) {
            for (RowMap yhzh : yhzhxxList) {
                BO bo = new BO();
                bo.set("ZHXZ", "0");
                // Because the query admits only '3' and '4', every bank row gets a ZHLB: "3" maps
                // to "1" and "4" maps to "0".
                String zhlb = yhzh.getString("ZHXZ");
                if (UtilString.isNotEmpty(zhlb)) {
                    if (zhlb.equals("3")) {
                        bo.set("ZHLB", "1");//银行存款账户
                    } else if (zhlb.equals("4")) {
                        bo.set("ZHLB", "0");//资产托管账户
                    }
                }
                bo.set("ZHMC", yhzh.getString("ZHMC"));
                bo.set("KHZH", yhzh.getString("KHZH"));
                bo.set("KHJGMC", yhzh.getString("KHJGMC"));
                bo.set("ZHZT", "1");//账户状态，取值账户状态=正常
                bo.set("KHRQ", yhzh.getString("KHRQ"));
                bo.set("XHRQ", yhzh.getString("XHRQ"));//销户日期
                SDK.getBOAPI().create("BO_QLC_JGBSBCYS_ZHXX", bo, bindid, uid);
            }
        }

        if (!zqzhxxList.isEmpty()) {
            for (RowMap zqzh : zqzhxxList) {
                BO bo = new BO();
                bo.set("ZHXZ", "1");
                // Listed master codes map to the output codes shown. Any other non-empty code
                // gives "11", e.g. "20" gives "11", while an empty or null code leaves ZHLB unset.
                String zhlb = zqzh.getString("ZHXZ");
                if (UtilString.isNotEmpty(zhlb)) {
                    switch (zhlb) {
                        case "9":
                            bo.set("ZHLB", "2");//深圳资金证券账户
                            break;
                        case "10":
                            bo.set("ZHLB", "3");//上海A股证券账户
                            break;
                        case "11":
                            bo.set("ZHLB", "4");//上海B股证券账户
                            break;
                        case "13":
                            bo.set("ZHLB", "5");//深圳A股证券账户
                            break;
                        case "14":
                            bo.set("ZHLB", "6");//深圳B股证券账户
                            break;
                        case "16":
                            bo.set("ZHLB", "7");//深圳封闭基金证券账户
                            break;
                        case "17":
                            bo.set("ZHLB", "8");//深圳权证证券账户
                            break;
                        case "18":
                            bo.set("ZHLB", "9");//深圳开放式基金证券账户
                            break;
                        case "19":
                            bo.set("ZHLB", "10");//上海战略配售证券账户
                            break;
                        default:
                            bo.set("ZHLB", "11");//其他
                            break;
                    }
                }
                bo.set("ZHMC", zqzh.getString("ZHMC"));
                bo.set("KHZH", zqzh.getString("KHZH"));
                bo.set("KHJGMC", zqzh.getString("KHJGMC"));
                bo.set("ZHZT", "1");//账户状态，取值账户状态=正常
                bo.set("KHRQ", zqzh.getString("KHRQ"));
                bo.set("XHRQ", zqzh.getString("XHRQ"));
                SDK.getBOAPI().create("BO_QLC_JGBSBCYS_ZHXX", bo, bindid, uid);
            }
        }
    }


}

/*
 * Web handlers for a registration process that clear, reload and copy form tables keyed by a
 * process instance id passed as bindId. loadData empties a fixed set of child tables, then lets
 * LoadMdDataUtil fill the process from project data, overwriting two main records in place and
 * setting their SFSCJZ to "0". getSonTableData copies rows from database views, reached through an
 * RDS connection, into beneficiary or contract child tables. The guarantee handlers treat
 * BO_QLC_JGBSBCYS_DBHHXX rows as parents whose own ids bind the DBRXX and DZYWXX rows, so they
 * list those parents before clearing or renumbering the children. Each handler answers with a
 * ResponseObject converted to a string.
 */
package com.jalmevik.user.apps.qlc.management.web.csdj;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.cc.RDSAPI;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.pub.management.util.LoadMdDataUtil;
import com.jalmevik.user.apps.qlc.management.common.OperateLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *@Description: 初始登记的Web端控制类
 */
public class CsdjWeb {

	private static final Logger log = LoggerFactory.getLogger(CsdjWeb.class);
	/**
	 * WEB请求用户上下文
	 */
	private UserContext uc;
	public CsdjWeb(UserContext uc) {
		// The user context is used for the operation log in loadData and as the creating user when
		// getSonTableData inserts rows.
		this.uc = uc;
	}
	
	//加载数据
	public String loadData(RequestParams requestParams) {
		String bindId = requestParams.get("bindId");
		String boName = requestParams.get("boName");	//当前处于哪个主表
		// The response starts as "ok" but with errorCode 501 and a not-found message, so every
		// early return reports failure; only the end of the method switches it to 200.
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.errorCode("501");
		ro.msg("未查询到数据");
		// A missing bindId or boName returns 501 without touching any table.
		if(UtilString.isEmpty(bindId) || UtilString.isEmpty(boName)) {
			return ro.toString();
		}
		// This main record bound to bindId supplies XMID and XMJDID for the load and the project
		// name, number and DJBH for the log; if it is absent the method returns 501 before
		// anything is removed.
		BO detail = SDK.getBOAPI().query(boName).bindId(bindId).detail();
		if(null == detail) {
			return ro.toString();
		}
		try {
			//清空所有表格数据
			SDK.getBOAPI().removeByBindId("BO_QLC_CSDJYS_CSSYQXX", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_CSDJYS_CSWTRJCCXX", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_CSDJYS_GTSTRXX", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_CSDJYS_XTFYXX", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_CSDJYS_HLWDKXX", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_ZHXX", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_JYDSXX", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_DBHHXX", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_DBRXX", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_DZYWXX", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_QYDKMX", bindId);	//企业贷款明细信息
			SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_JYDSTXHY", bindId);
			SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_QTGQMXXX", bindId);	//其他股权明细信息
			SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_QTZQMXXX", bindId);	//其他债权明细信息
			SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_ZCSYQXMXXX", bindId);	//资产所有权项目明细信息
			SDK.getBOAPI().removeByBindId("BO_QLC_DCZCXX", bindId);	//调查资产信息
			//综合数据抽取
			BO boQlcCsdjysCpjbxx = SDK.getBOAPI().query("BO_QLC_CSDJYS_CPJBXX").detailByBindId(bindId);
			BO boQlcCsJgbsscys = SDK.getBOAPI().query("BO_QLC_CS_JGBSSCYS").detailByBindId(bindId);
			ProcessInstance processInstance = SDK.getProcessQueryAPI().detailById(bindId);
			LoadMdDataUtil loadMdDataUtil = new LoadMdDataUtil(processInstance,uc,false);
			// The callback receives the loaded records keyed by table name, copies two of them
			// onto this process's records and removes those two keys from the map once each update
			// has been written.
			loadMdDataUtil.setMdAllBo(detail.getString("XMID"), detail.getString("XMJDID"), dataBoMap->{
				//处理产品基本信息BO, 将dataBoMap的内容放置到当前流程的产品基本信息里面，并且把sfscjz置为否
				BO tmpCpjbxxBo = dataBoMap.get("BO_QLC_CSDJYS_CPJBXX");
				// setAll copies every loaded field first, and SFSCJZ is set afterwards so that "0"
				// replaces whatever value the copy brought in.
				boQlcCsdjysCpjbxx.setAll(tmpCpjbxxBo.asMap());
				boQlcCsdjysCpjbxx.set("SFSCJZ", "0");	
				SDK.getBOAPI().update("BO_QLC_CSDJYS_CPJBXX", boQlcCsdjysCpjbxx);
				dataBoMap.remove("BO_QLC_CSDJYS_CPJBXX");
				
				//处理监管报送要素
				BO tmpJgbsscys = dataBoMap.get("BO_QLC_CS_JGBSSCYS");
				boQlcCsJgbsscys.setAll(tmpJgbsscys.asMap());
				boQlcCsJgbsscys.set("SFSCJZ", "0");	
				SDK.getBOAPI().update("BO_QLC_CS_JGBSSCYS", boQlcCsJgbsscys);
				dataBoMap.remove("BO_QLC_CS_JGBSSCYS");
			});
		}catch (Exception e) {
			e.printStackTrace();
			ro.msg("加载失败");
			return ro.toString();
		}
		//操作日志
		try {
			Map<String,String> logDataMap = new HashMap<String,String>();
			logDataMap.put("xmType", "XTYW");
			logDataMap.put("xmmc", detail.getString("XMMC"));
			logDataMap.put("xmbh", detail.getString("XMBH"));
			logDataMap.put("xmjdid", detail.getString("XMJDID"));
			// The stage name comes from BO_PRO_XMJD by XMJDID; when no row matches, xmjdmc is
			// simply left out of the log map.
			RowMap xmjdRowMap = DBSql.getMap("select ID,XMJDMC,XMJDBH  from BO_PRO_XMJD where ID=?", detail.getString("XMJDID"));
			if(null != xmjdRowMap) {
				logDataMap.put("xmjdmc", xmjdRowMap.getString("XMJDMC"));
			}
			logDataMap.put("openType", "6");
			logDataMap.put("content", "全流程-初始监管报送");
			logDataMap.put("title", detail.getString("DJBH"));
			System.out.println("初始监管报送::"+logDataMap);
			OperateLog.addOperateLog(uc, logDataMap);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		// Only reached when the load block finished without an exception.
		ro.errorCode("200");
		ro.msg("加载成功");
		return ro.toString();
	}
	
	public String emptyData(RequestParams requestParams) {
		// Clears the main supervision-reporting record and the same JGBSBCYS and DCZCXX tables
		// that loadData clears, but leaves the CSDJYS tables alone; bindId is not checked for
		// emptiness.
		String bindId = requestParams.get("bindId");
		SDK.getBOAPI().removeByBindId("BO_QLC_CS_JGBSSCYS", bindId);
		
		SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_ZHXX", bindId);
		SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_JYDSXX", bindId);
		SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_DBHHXX", bindId);
		SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_DBRXX", bindId);
		SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_DZYWXX", bindId);
		SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_QYDKMX", bindId);	//企业贷款明细信息
		SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_JYDSTXHY", bindId);
		SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_QTGQMXXX", bindId);	//其他股权明细信息
		SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_QTZQMXXX", bindId);	//其他债权明细信息
		SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_ZCSYQXMXXX", bindId);	//资产所有权项目明细信息
		SDK.getBOAPI().removeByBindId("BO_QLC_DCZCXX", bindId);	//调查资产信息
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 *
	 * @param djlx 登记类型【1初始登记，其他为变更登记、更正登记】
	 * @param processInstId 流程实例id
	 * @param xmbh 项目编号
	 * @param ccId 数据库连接的id
	 * @param profitTable 初始登记-初始受益权信息表
	 * @param contractTable 初始登记-初始委托人及其财产信息表
	 * @return 响应结果，result为1表示插入成功，2表示未插入数据
	 */
    public String getSonTableData(int djlx, String processInstId, String xmbh, String ccId, String profitTable, String contractTable) {
		// A non-empty profitTable selects beneficiary mode: profit-structure rows go into
		// profitTable and contract rows into contractTable. An empty profitTable selects contract
		// mode, where contract rows go into contractTable. djlx 1 reads the vinit* views and any
		// other value reads the v* views. For example, djlx 2 with profitTable "" and
		// contractTable "X" copies vtrustcontractdetail rows for xmbh into X. Both table names
		// must be non-null because isEmpty is called on them.
		log.info("登记类型:{}", djlx);
		log.info("流程实例id:{}", processInstId);
		log.info("项目编号:{}", xmbh);
		log.info("数据库连接的id:{}", ccId);
		log.info("初始登记要素-初始受益权信息:{}", profitTable);
		log.info("初始登记要素-初始委托人及其财产信息:{}", contractTable);

        //清空表格
        if (!profitTable.isEmpty()){
            SDK.getBOAPI().removeByBindId(profitTable, processInstId);
        }
        if (!contractTable.isEmpty()){
            SDK.getBOAPI().removeByBindId(contractTable, processInstId);
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        RDSAPI rdsapi = SDK.getCCAPI().getRDSAPI(ccId);
        ProcessInstance instance = SDK.getProcessAPI().getInstanceById(processInstId);
        List<RowMap> datas = null;
        String sonTableName = "";
        // datase starts as an empty list, so in contract mode the second insert block below finds
        // nothing to do.
        List<RowMap> datase = new ArrayList<RowMap>();
        if (djlx == 1)  {
            //初始登记
            log.info("初始登记");
            if (!profitTable.isEmpty()){
                log.info("初始登记要素-初始受益权信息不为空");
                // 获取初始登记的数据
                datas = rdsapi.getMaps("SELECT * FROM vinitprofitclassstructure WHERE xmdm = ?", xmbh);
                log.info("vinitprofitclassstructure 获取的数据为：{}", JSONObject.toJSONString(datas));
                sonTableName = profitTable;

                datase = rdsapi.getMaps("SELECT * FROM vinittrustcontractdetail WHERE xmdm = ?", xmbh);
                log.info("vinittrustcontractdetail  获取的数据为：{}", JSONObject.toJSONString(datase));

            }else{
                // 获取初始登记的数据
                datas = rdsapi.getMaps("SELECT * FROM vinittrustcontractdetail WHERE xmdm = ?", xmbh);
                log.info("vinittrustcontractdetail  获取的数据为：{}", JSONObject.toJSONString(datas));
                sonTableName = contractTable;
            }
        }else{
            //变更登记、更正登记
            log.info("变更登记、更正登记");
            if (!profitTable.isEmpty()){
                log.info("初始登记要素-初始受益权信息不为空");
                // 获取变更登记的数据
                datas = rdsapi.getMaps("SELECT * FROM vprofitclassstructure WHERE xmdm = ?", xmbh);
                log.info("vprofitclassstructure 获取的数据为：{}", JSONObject.toJSONString(datas));
                sonTableName = profitTable;

                datase = rdsapi.getMaps("SELECT * FROM vtrustcontractdetail WHERE xmdm = ?", xmbh);
                log.info("vtrustcontractdetail 获取的数据为：{}", JSONObject.toJSONString(datase));

            }else{
                // 获取变更登记的数据
                datas = rdsapi.getMaps("SELECT * FROM vtrustcontractdetail WHERE xmdm = ?", xmbh);
                log.info("vtrustcontractdetail 获取的数据为：{}", JSONObject.toJSONString(datas));
                sonTableName = contractTable;
            }
        }

        List<BO> list = new ArrayList<BO>();
        // When datas is null, no rows are created and the response carries no result key.
        if (datas != null) {
            for (RowMap data : datas) {
				BO bo = new BO();
				// This repeats the mode choice made above, so each row is mapped to the same table
				// that sonTableName names.
				if (UtilString.isNotEmpty(profitTable)){
				    log.info("data:{}",JSONObject.toJSONString(data));
                    // View columns are mostly copied under the same name, but some are renamed:
                    // GLRMC becomes SYRGLRMC, SYQQSRQ becomes SYQQSR and SYQJHDQRQ becomes
                    // SYQJHDQR.
                    bo.set("NBXTHTBH", data.getString("NBXTHTBH"));
                    bo.set("SYRGLRMC", data.getString("GLRMC"));
                    bo.set("SYRGLRZJLX", data.getString("GLRZJLX"));
                    bo.set("SYRGLRZJHM", data.getString("GLRZJHM"));
                    bo.set("SYRQC", data.getString("SYRQC"));
                    bo.set("SYRLX", data.getString("SYRLX"));
                    bo.set("SYRLXXQ", data.getString("SYRLXXQ"));
                    bo.set("SYRZJLX", data.getString("SYRZJLX"));
                    bo.set("SYRZJHM", data.getString("SYRZJHM"));
                    bo.set("SFBGSFXCP", data.getString("SFBGSFXCP"));
                    bo.set("SYRSFSS", data.getString("SYRSFSS"));
                    bo.set("SYRSW", data.getString("SYRSW"));

                    bo.set("SJCYXTFE", data.getString("SJCYXTFE"));
                    bo.set("DWJZ", data.getString("DWJZ"));
                    bo.set("SJCYXTJE", data.getString("SJCYXTJE"));
                    bo.set("SYPJBH", data.getString("SYPJBH"));
                    bo.set("SYQQSR", data.getString("SYQQSRQ"));
                    bo.set("SYQJHDQR", data.getString("SYQJHDQRQ"));
                    bo.set("HTSFJZYJBJJZ", data.getString("HTSFJZYJBJJZ"));
                    bo.set("YJBJJZXX", data.getString("YJBJJZXX"));
                    bo.set("YJBJJZSX", data.getString("YJBJJZSX"));
                    bo.set("YQYJBJJZSM", data.getString("YQYJBJJZSM"));
                    bo.set("SYQDM", data.getString("SYQDM"));
                    bo.set("SYQLX", data.getString("SYQLX"));
                    bo.set("SYFPFS", data.getString("SYFPFS"));
                }else{
                    setContractFields(bo, data);
                }
                list.add(bo);
            }
            log.info("插入的数据为："+list);
            int[] create = SDK.getBOAPI().create(sonTableName, list, instance, uc);
            // result is 1 when create returns a non-empty array and 2 otherwise, for instance when
            // the view returned zero rows.
            if(create.length>0){
                ro.put("result",1);
            }else{
                ro.put("result",2);
            }
        }
        // The contract rows are inserted only in beneficiary mode, with a contract table named and
        // at least one row read; the outcome of this insert does not change result.
        if (!profitTable.isEmpty() && !contractTable.isEmpty() && datase != null && !datase.isEmpty()) {
            List<BO> contractList = new ArrayList<BO>();
            for (RowMap data : datase) {
                BO bo = new BO();
                setContractFields(bo, data);
                contractList.add(bo);
            }
            log.info("插入的数据为："+contractList);
            SDK.getBOAPI().create(contractTable, contractList, instance, uc);
        }
        return ro.toString();
    }

    // 信托合同明细：合同表的字段
    private void setContractFields(BO bo, RowMap data) {
        // The contract field mapping is shared by contract mode and the second insert of
        // beneficiary mode; the view column SSXTGMWTZC is stored as SSXTGM.
        bo.set("NBXTHTBH", data.getString("NBXTHTBH"));
        bo.set("WTRQC", data.getString("WTRQC"));
        bo.set("WTRLX", data.getString("WTRLX"));
        bo.set("WTRLXXQ", data.getString("WTRLXXQ"));
        bo.set("WTRZJLX", data.getString("WTRZJLX"));
        bo.set("WTRZJHM", data.getString("WTRZJHM"));
        bo.set("GLRMC", data.getString("GLRMC"));
        bo.set("GLRZJLX", data.getString("GLRZJLX"));
        bo.set("GLRZJHM", data.getString("GLRZJHM"));
        bo.set("SFBGSFXCP", data.getString("SFBGSFXCP"));
        bo.set("WTRSFSS", data.getString("WTRSFSS"));

        bo.set("WTZCLX", data.getString("WTZCLX"));
        bo.set("WTZCLXBCSM", data.getString("WTZCLXBCSM"));
        bo.set("SSXTGM", data.getString("SSXTGMWTZC"));
        bo.set("HTSXRQ", data.getString("HTSXRQ"));
    }

	public String emptyDbData(RequestParams requestParams) {
		String bindId = requestParams.get("bindId");
		// Parents are listed before deletion because their ids are the bindIds of the DBRXX and
		// DZYWXX rows; the children are removed per parent first, then the parents themselves by
		// the process bindId.
		List<BO> list = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DBHHXX").bindId(bindId).list();
		list.forEach(bo -> {
			SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_DBRXX", bo.getId());
			SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_DZYWXX", bo.getId());
		});
		SDK.getBOAPI().removeByBindId("BO_QLC_JGBSBCYS_DBHHXX", bindId);
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * 清空指定表中绑定到boId的数据
	 * @param requestParams
	 * @return
	 */
	public String emptyGridData(RequestParams requestParams){
		// Removes the rows of the named table whose bindId is boId; an empty boId only prints a
		// message, and the response is "ok" either way.
		String boId = requestParams.get("boId");
		String boName = requestParams.get("boName");
		if (UtilString.isNotEmpty(boId)){
			SDK.getBOAPI().removeByBindId(boName, boId);
		}else {
			System.out.println("boId为空，不作清空处理");
		}
		return ResponseObject.newOkResponse().toString();
	}

	public String updateSunGirdDbHtbh(RequestParams requestParams) {
		String bindid = requestParams.get("bindId");
		String DBHTH = requestParams.get("DBHTH");
		// Writes the given contract number into every DZYWXX and DBRXX row under every DBHHXX
		// parent of this process; the target field is DBHTH in DZYWXX but DBHTBH in DBRXX.
		List<BO> list = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DBHHXX").bindId(bindid).list();
		list.forEach(bo -> {
			List<BO> dzyBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DZYWXX").bindId(bo.getId()).list();
			dzyBoList.forEach(dzy->{
				dzy.set("DBHTH",DBHTH);
				SDK.getBOAPI().update("BO_QLC_JGBSBCYS_DZYWXX",dzy);
			});
			List<BO> dbrBoList = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DBRXX").bindId(bo.getId()).list();
			dbrBoList.forEach(dzy->{
				dzy.set("DBHTBH",DBHTH);
				SDK.getBOAPI().update("BO_QLC_JGBSBCYS_DBRXX",dzy);
			});
		});
		return ResponseObject.newOkResponse().toString();
	}

	public String getHtbhAndDbxqlx(RequestParams requestParams){
		String boId = requestParams.get("boId");
		// Reads a single DBHHXX record by its own id, not by bindId, and returns its DBHTH and
		// DPLXXQ fields in the response.
		BO bo = SDK.getBOAPI().query("BO_QLC_JGBSBCYS_DBHHXX").detailById(boId);
		return ResponseObject.newOkResponse().put("DBHTH",bo.getString("DBHTH"))
				.put("DPLXXQ",bo.getString("DPLXXQ"))
				.toString();
	}
}

/*
 * Fills the termination-registration form record of the current process from an external view and
 * returns a status message. The table and view names come from process variables, and the form
 * record is created empty if the process has none yet. The first view row whose PRODUCT_CODE
 * equals the form's XMBH supplies the figures copied into the form. getXtdjcpdm resolves the
 * registration product code from two master tables. The record is then marked SFJZ=1 and updated,
 * and the message reports whether exactly one row changed.
 */
package com.jalmevik.user.apps.qlc.management.engine.zzdj;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ValueListener;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 全流程-终止登记从NC系统获取数据
 *
 */
public class ZzdjGetDataFromNcListener extends ValueListener
{
	@Override
	public String getDescription()
	{
		return "全流程-终止登记从NC系统获取数据";
	}

	@Override
	public String execute(ProcessExecutionContext ctx) throws Exception
	{
		ResponseObject ro =ResponseObject.newOkResponse();
		String bindid = ctx.getProcessInstance().getId();
		
		// These four names are concatenated straight into SQL below, so each variable must hold a
		// real table or view name.
		String boName = (String) ctx.getVariable("BOTABLE");
		String viewName = (String) ctx.getVariable("NCVIEWNAME");
		String xmMdBoName = (String) ctx.getVariable("XMMDTABLE");
		String zxdMdBoName = (String) ctx.getVariable("ZXDMDTABLE");
		BO bo = SDK.getBOAPI().query(boName).bindId(bindid).detail();
		System.out.println("获取到的流程数据为："+ bo);
		if(bo ==null)
		{
			System.out.println("bo数据为空，创建新的bo对象");
			bo = new BO();
		    SDK.getBOAPI().create(boName, bo, bindid, ctx.getUserContext().getUID());
		}
		String xmbh = bo.getString("XMBH");

		List<RowMap> rl = DBSql.getMaps("select * from "+viewName+" where PRODUCT_CODE=?", xmbh);
		// With no matching row the method returns early, and nothing is written to the form.
		if(rl.isEmpty()) {
			ro.put("msg", "源系统无数据信息，请联系信托财务管理部管理人员。");
			return  ro.toString();
		}
		// If several rows share the product code, only the first returned is used.
		RowMap rm = rl.get(0);
		System.out.println(JSONObject.toJSONString(rm));
		bo.set("XTDJCPBM",getXtdjcpdm(xmbh,xmMdBoName, zxdMdBoName));//信托登记产品编码，取类型为项目的项目编号对应的数据
		// CLEANING_DATE must be text like four-digit year, two-digit month and day joined by
		// hyphens; anything else makes parse throw ParseException and aborts the listener.
		bo.set("QCBGRQ",new SimpleDateFormat("yyyy-MM-dd").parse(rm.getString("CLEANING_DATE")));//清查变更日期
		bo.set("SSXTYE",rm.get("SSXTJE"));//实收信托余额
		bo.set("SJSY",rm.get("SJSY"));//实际收益
		bo.set("XTFYZE",rm.get("XTFYZE"));//信托费用总额
		// Several source columns differ in name from their target fields, such as STRLJGDBC into
		// STRLJJBBC here, LIAMT into SHESJE and JQSSXTJE into RJSSXT.
		bo.set("STRLJJBBC",rm.get("STRLJGDBC"));
		bo.set("STRLJYJBC",rm.get("STRLJYJBC"));
		bo.set("XTSYLJFPE",rm.get("XTSYLJFPE"));//信托收益累计分配额
		bo.set("XTBJLJJFE",rm.get("XTBJLJJFE"));//信托本金累计兑付额
		bo.set("XTFYL",rm.get("XTFYL"));//信托费用率
		bo.set("SJXTBCL",rm.get("SJXTBCL"));//实际信托报酬率
		bo.set("SJSYL",rm.get("SJSYL"));//实际收益率
		bo.set("SSJE",rm.get("SSJE"));
		bo.set("SHESJE",rm.get("LIAMT"));
		bo.set("PFJE",rm.get("PFJE"));
		bo.set("RJSSXT",rm.get("JQSSXTJE"));

		System.out.println("更新数据bo:"+bo);
		
		// Success is reported only when exactly one row is updated.
		bo.set("SFJZ", 1);
		int i = SDK.getBOAPI().update(boName, bo);
		if(i==1) {
			ro.put("msg", "获取成功");	
		}else{
			ro.put("msg", "获取失败");
		}
		
		return  ro.toString();
	}
	/**
	 * 取类型为项目的项目编号对应的信托登记产品代码
	 * @param xmbh
	 * @param xmMdBoName
	 * @param zxdMdBoName 
	 * @return
	 */
	private String getXtdjcpdm(String xmbh, String xmMdBoName, String zxdMdBoName) {
		// Only XTDJCPBM is read from the selected columns, and only from the first matching row;
		// with no row the caller stores an empty string.
		List<RowMap> xmrms = DBSql.getMaps("select XMJL,XMMC,XMJC,XMDL,JSRQ,XMID,XMJDID,XTDJCPBM from "+xmMdBoName+" where xmbh=?", xmbh);
		if(xmrms == null || xmrms.isEmpty())return "";
		RowMap xmrm = xmrms.get(0);

		String XTDJCPBM = xmrm.getString("XTDJCPBM");
		// A null or empty code in the project table falls back to the same column of the second
		// table, keyed by the same XMBH.
		if(XTDJCPBM == null || XTDJCPBM.isEmpty()) {
			//项目表中没有时，从另一张表中取
			XTDJCPBM = DBSql.getString("select XTDJCPBM from "+zxdMdBoName+" where xmbh=?", new Object[]{xmbh});
		}
		return XTDJCPBM;
	}
	
}

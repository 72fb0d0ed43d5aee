/*
 * Builds the JSON request body for an HTTP call from a process instance's business data; the URL
 * and header hooks add nothing. The process definition version is compared with two app properties
 * to choose which pair of BO tables holds product info and supplemental reporting data. Both are
 * merged into one map, and the fee rows are added as a list. Dictionary codes are replaced by
 * their display names, and the map is serialized.
 */
package com.jalmevik.user.apps.qlc.management.mapping.csdj;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.webserver.util.http.IHttpParamsMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QlccsdjHttpParamsMapping implements IHttpParamsMapping {
	@Override
	public String customUrlParameter(ProcessInstance processInstance, String paramName) {
		return null;
	}

	@Override
	public String customHeaderParameter(ProcessInstance processInstance, String paramName) {
		return null;
	}

	@Override
	public String customBodyParameter(ProcessInstance processInstance, String paramName) {
		String bindId = processInstance.getId();
		//产品基本信息
		BO jbxxbBo  = null;
		//监管报送补充要素
		BO jgbsbcysbBo  = null;
		//全流程初始登记流程版本ID
		String qlccsdjVerid = String.valueOf(SDK.getAppAPI().getProperty("com.jalmevik.user.apps.qlc.management", "QLCCSDJ_VERID"));
		// If neither version matches, both BOs stay null and become empty BOs below. The body then
		// holds only nulls for the explicit keys, plus the fee list.
		if(qlccsdjVerid.equals(processInstance.getProcessDefVerId())) {
			jbxxbBo  = SDK.getBOAPI().query("BO_QLC_CSDJYS_CPJBXX").detailByBindId(bindId);
			jgbsbcysbBo  = SDK.getBOAPI().query("BO_QLC_CS_JGBSSCYS").detailByBindId(bindId);
		}
		//全流程监管报送流程版本ID
		String qlcjgbsVerid =  String.valueOf(SDK.getAppAPI().getProperty("com.jalmevik.user.apps.qlc.management", "QLCJGBS_VERID"));
		if(qlcjgbsVerid.equals(processInstance.getProcessDefVerId())) {
			jgbsbcysbBo  = SDK.getBOAPI().query("BO_QLC_JGBSBCYS").detailByBindId(bindId);
			jbxxbBo  = SDK.getBOAPI().query("BO_QLC_JG_CSDJYS_CPJBXX").detailByBindId(bindId);
		}
		if(null == jbxxbBo){
			jbxxbBo  = new BO();
		}
		if(null == jgbsbcysbBo){
			jgbsbcysbBo  = new BO();
		}
		System.out.println("全流程-初始登记版本ID："+ qlccsdjVerid + " 全流程-监管报送版本ID："+ qlcjgbsVerid);

		Map<String, Object> parameters = jbxxbBo.asMap();
		// On any shared column the supplemental table's value overwrites the product-info value.
		parameters.putAll(jgbsbcysbBo.asMap());

		//字段特殊处理
		parameters.put("MJQSRQ",jbxxbBo.get("MJQSRQ"));
		parameters.put("MJJSRQ",jbxxbBo.get("MJJSRQ"));
		parameters.put("CPCLRQ",jbxxbBo.get("CPCLRQ"));
		parameters.put("LSJR",jbxxbBo.get("LSJR"));
		parameters.put("LSXTYWMS",jbxxbBo.get("LSXTYWMS"));
		parameters.put("XMYZMS",jbxxbBo.get("XMYZMS"));

		// The fee table is read by bindId whatever the version, and each row is reduced to four
		// fields.
		List<BO> xtfyxxBoList = SDK.getBOAPI().query("BO_QLC_CSDJYS_XTFYXX").bindId(bindId).list();
		//处理费用信息->List<Map<String, Object>> parameters.get("xtfyxxList");
		if(null != xtfyxxBoList) {
			List<Map<String, Object>> xtfyxxList = new ArrayList<>();
			for(BO bo : xtfyxxBoList) {
				Map<String, Object> paramMap = new HashMap<>();
				paramMap.put("GDFL",bo.get("GDFL"));
				paramMap.put("GDJE",bo.get("GDJE"));
				paramMap.put("YCXSQJE",bo.get("YCXSQJE"));
				paramMap.put("XTFYLX",bo.get("XTFYLX"));
				xtfyxxList.add(paramMap);
			}
			parameters.put("xtfyxxList",xtfyxxList);
		}
		//获取字典
		String  zcglxtFl = jbxxbBo.getString("ZCGLXTFL");
		String  gycsxtfl = jbxxbBo.getString("GYCSXTFL");
		String  zcfwxtfl2 = jbxxbBo.getString("ZCFWXTFL2");
		String  sjglzr = jgbsbcysbBo.getString("SJGLZR");
		try{
			// One UNION query resolves all four codes. Each branch tags its row with a literal
			// key, read back below through the upper-case column label KEY. A code with no
			// dictionary entry keeps its raw value. For example, a ZCGLXTFL of "01" becomes the
			// CNNAME of item "01" under its dictionary key.
			String dictSql = "SELECT CNNAME,'zcglxtFl' key FROM BO_ACT_DICT_KV_ITEM WHERE DICTKEY = 'QLC.YDJYS_ZCGLXTFL' AND ITEMNO = ?"
					+ " UNION SELECT CNNAME,'zcfwxtfl2' key FROM BO_ACT_DICT_KV_ITEM WHERE DICTKEY = 'QLC.YDJYS_ZZCFWXTFL2' AND ITEMNO = ?"
					+ " UNION SELECT CNNAME,'gycsxtfl' key FROM BO_ACT_DICT_KV_ITEM WHERE DICTKEY = 'QLC.YDJYS_GYCSXTFL' AND ITEMNO = ?"
					+ " UNION SELECT CNNAME,'sjglzr' key FROM BO_ACT_DICT_KV_ITEM WHERE DICTKEY = 'BASE.ACTUAL.MANAGEMENT' AND ITEMNO = ?";
			List<RowMap> dictRmList = DBSql.getMaps(dictSql, zcglxtFl, zcfwxtfl2, gycsxtfl, sjglzr);
			for(RowMap dictRm : dictRmList){
				String key = dictRm.getString("KEY");
				String cnname = dictRm.getString("CNNAME");
				switch (key) {
					case "zcglxtFl":
						zcglxtFl = cnname;
						break;
					case "zcfwxtfl2":
						zcfwxtfl2 = cnname;
						break;
					case "gycsxtfl":
						gycsxtfl = cnname;
						break;
					case "sjglzr":
						sjglzr = cnname;
						break;
				}
			}
		}catch (Exception e){
			// On a query failure every field keeps its raw code.
			e.printStackTrace();
		}
		//更新返回字典项名称
		parameters.put("ZCGLXTFL",zcglxtFl);
		parameters.put("GYCSXTFL",gycsxtfl);
		parameters.put("ZCFWXTFL2",zcfwxtfl2);
		parameters.put("SJGLZR",sjglzr);

		// These are re-read from the product-info BO for the same reason as the block above.
		parameters.put("STZZ",jbxxbBo.get("STZZ"));
		parameters.put("ZJLY",jbxxbBo.get("ZJLY"));
		parameters.put("CSSSXTGMDYZJ",jbxxbBo.get("CSSSXTGMDYZJ"));
		parameters.put("CSSSXTGMJHZJ",jbxxbBo.get("CSSSXTGMJHZJ"));
		parameters.put("CSSSXTGMCCQ",jbxxbBo.get("CSSSXTGMCCQ"));
		parameters.put("CPCLRQ",jbxxbBo.get("CPCLRQ"));
		parameters.put("YJDQRQ",jbxxbBo.get("YJDQRQ"));

		String result = JSONObject.toJSONString(parameters);
		System.out.println("返回结果："+ result);
		return result;
	}
}

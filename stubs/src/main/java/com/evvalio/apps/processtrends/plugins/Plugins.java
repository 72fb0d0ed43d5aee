package com.evvalio.apps.processtrends.plugins;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's process-trends app (com.evvalio.apps.processtrends): processNodeInfoASLP answers
 * the nodes of a process instance (its open and done tasks, WFC_TASK and WFH_TASK) with their executors as
 * processBudgetModelList (a JSON array of {activityName, executor, userid2}).
 */
public class Plugins implements PluginListener {

    @Override
    public List<AWSPluginProfile> register(AppContext context) {
        List<AWSPluginProfile> list = new ArrayList<>();
        list.add(new ASLPPluginProfile("processNodeInfoASLP", NodeInfo.class.getName(), "node info of a process instance", null));
        return list;
    }

    public static class NodeInfo implements ASLP {
        public ResponseObject call(Map<String, Object> p) {
            JSONArray list = new JSONArray();
            for (RowMap r : DBSql.getMaps("SELECT T.TITLE, T.TARGET, U.USERNAME, T.BEGINTIME FROM (SELECT TASKTITLE TITLE, TARGET, BEGINTIME FROM WFH_TASK WHERE PROCESSINSTID=?"
                    + " UNION ALL SELECT TASKTITLE TITLE, TARGET, BEGINTIME FROM WFC_TASK WHERE PROCESSINSTID=?) T LEFT JOIN ORGUSER U ON U.USERID=T.TARGET ORDER BY T.BEGINTIME",
                    p.get("processInstId"), p.get("processInstId"))) {
                JSONObject o = new JSONObject();
                o.put("activityName", r.getString("TITLE"));
                o.put("executor", r.getString("USERNAME").isEmpty() ? r.getString("TARGET") : r.getString("USERNAME"));
                o.put("userid2", r.getString("TARGET"));
                list.add(o);
            }
            ResponseObject ro = ResponseObject.newOkResponse();
            JSONObject data = new JSONObject();
            data.put("processBudgetModelList", list);
            ro.setData(data);
            return ro;
        }
    }
}

/*
 * Picks a form URL for a workflow task, given the task ID and a type of "pc" or "app". The task is
 * looked up in wfc_task and, failing that, in wfh_task, which yields its process instance, process
 * definition and activity. A task whose CONTROLSTATE is not active gets the EXT3 (pc) or EXT4
 * (app) column of its WFC_PROCESS row. An active task uses EXT5 or EXT6 instead. That value is
 * returned if it starts with http; otherwise it is read as a JSON object and looked up by a key
 * from the BO_EU_SCM_DICT table.
 */
package com.jalmevik.user.apps.app202204289271.at;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSExpressionException;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GetSCMEditUrl extends AbstExpression {

    public GetSCMEditUrl(ExpressionContext ctx, String cmd) {
        super(ctx, cmd);
    }

    @Override
    public String execute(String expression) throws AWSExpressionException {
        //获取脚本第一个参数
        String taskId = getParameter(expression, 1).trim();
        System.out.println("任务实例id:"+taskId);
        // A blank task ID returns an empty string before any database access.
        if (StringUtils.isBlank(taskId)){
            return "";
        }
        String type = getParameter(expression, 2).trim();
        System.out.println("type:"+type);
        RowMap taskMap = null;
        Map<String, Object> paraMap =new HashMap<>();
        paraMap.put("taskId",taskId);
        List<RowMap> rowMaps = DBSql.getMaps("SELECT ACTIVITYDEFID,PROCESSDEFID,CONTROLSTATE,PROCESSINSTID FROM wfc_task WHERE ID=:taskId",paraMap);
        if (rowMaps != null && rowMaps.size() > 0){
            taskMap = rowMaps.get(0);
        }
        // When the task is not in wfc_task, the same columns are read from wfh_task with the same
        // parameter map.
        if (taskMap == null){
            List<RowMap> rowMaps2 = DBSql.getMaps("SELECT ACTIVITYDEFID,PROCESSDEFID,CONTROLSTATE,PROCESSINSTID FROM wfh_task WHERE ID=:taskId",paraMap);
            if (rowMaps2 != null && rowMaps2.size() > 0){
                taskMap = rowMaps2.get(0);
            }
        }
        String activityDefId = taskMap.getString("ACTIVITYDEFID");
        System.out.println("节点定义id:" + activityDefId);
        String PROCESSDEFID = taskMap.getString("PROCESSDEFID");
        System.out.println("流程定义id:" + PROCESSDEFID);
        String PROCESSINSTID = taskMap.getString("PROCESSINSTID");
        System.out.println("流程实例id:" + PROCESSINSTID);

        Map<String, Object> paraMap2 =new HashMap<>();
        paraMap2.put("PROCESSINSTID",PROCESSINSTID);
        paraMap2.put("PROCESSDEFID",PROCESSDEFID);

        // The state is compared in lower case, so "ACTIVE" also counts as active.
        if(!taskMap.getString("CONTROLSTATE").toLowerCase().equals("active")){
            if (type.equals("pc")){
                String url = null;
                List<RowMap> rowMapList = DBSql.getMaps("select EXT3 from WFC_PROCESS where ID=:PROCESSINSTID ",paraMap2);
                if (!rowMapList.isEmpty()){
                    url = rowMapList.get(0).getString("EXT3");
                }
                // This branch returns the column value as is, which is null when no process row
                // exists. The edit path below returns "" in that case.
                return url;
            }else if (type.equals("app")){
                String url = null;
                List<RowMap> rowMapList = DBSql.getMaps("select EXT4 from WFC_PROCESS where ID=:PROCESSINSTID ",paraMap2);
                if (!rowMapList.isEmpty()){
                    url = rowMapList.get(0).getString("EXT4");
                }
                return url;
            }
        }

        // Also reached by an inactive task whose type is neither pc nor app; editUrl then stays
        // null and the method returns "".
        String editUrl = null;
        if (type.equals("pc")){
            List<RowMap> rowMapList = DBSql.getMaps("select EXT5 from WFC_PROCESS where ID=:PROCESSINSTID ",paraMap2);
            if (!rowMapList.isEmpty()){
                editUrl = rowMapList.get(0).getString("EXT5");
            }
        }else if (type.equals("app")){
            List<RowMap> rowMapList = DBSql.getMaps("select EXT6 from WFC_PROCESS where ID=:PROCESSINSTID ",paraMap2);
            if (!rowMapList.isEmpty()){
                editUrl = rowMapList.get(0).getString("EXT6");
            }
        }
        if (StringUtils.isBlank(editUrl)) {
            return "";
        }
        // A value starting with http, which includes https, is taken as a finished URL and
        // returned unchanged.
        if ((editUrl.contains("http"))&&(editUrl.indexOf("http")==0)){
            return editUrl;
        }
        try {
            // Otherwise the value must be a JSON object that maps keys to URLs; for example,
            // {"k1":"u1"} with dictionary NO "k1" returns "u1".
            JSONObject object = JSONObject.parseObject(editUrl);

            String keyStr = null;
            paraMap2.put("activityDefId",activityDefId);
            // The dictionary row is selected by DICTKEY scm.edit_url, EXT1 equal to the process
            // definition and EXT2 equal to the activity definition. Its NO column is the JSON key;
            // only the first row is used.
            List<RowMap> rowMapList = DBSql.getMaps("select NO  from BO_EU_SCM_DICT where DICTKEY='scm.edit_url' and EXT1=:PROCESSDEFID and EXT2=:activityDefId ",paraMap2);
            if (!rowMapList.isEmpty()){
                keyStr = rowMapList.get(0).getString("NO");
            }
            if (StringUtils.isNotBlank(keyStr)){
                if (object.containsKey(keyStr)){
                    return object.get(keyStr).toString();
                }
            }
            return "";
        }catch (Exception e){
            System.out.println(editUrl);
            System.out.println(e.getMessage());
            return "";
        }

    }
}

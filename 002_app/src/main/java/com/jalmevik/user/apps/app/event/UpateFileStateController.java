/*
 * Serves a mapped controller action that sets the publish state of an analysis file in two tables.
 * It also holds a helper that starts report generation for a repository model, choosing the report
 * kind by the model's method id.
 */
package com.jalmevik.user.apps.app.event;

import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.DBSql;
import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 更新分析文件的发布状态
 */
@Controller
public class UpateFileStateController {
	private static Logger logger = LoggerFactory.getLogger(UpateFileStateController.class);
	@Mapping("com.jalmevik.user.apps.app.controller.updatePalFileState_bak")
	public ResponseObject checkIsSend(String sid,String plId,String state){
	    ResponseObject ro = ResponseObject.newOkResponse();
	    int count=0;
	    //更新文件的发布状态
        String updataSql="UPDATE APP_ACT_COE_PAL_REPOSITORY SET ISPUBLISH = ? WHERE ID = ?";
        count +=DBSql.update(updataSql,new Object[]{state,plId});
        String sqlt="UPDATE BO_EU_PAL_FILE1 SET FILESTATE = ?  WHERE FILEID = ?";
        DBSql.update(sqlt,new Object[]{state,plId});
        if(count>0){
            ro.put("result", "ok");
        }else{
            ro.put("result", "error");
        }
		return ro;
	}
	
	 /**
     * <p>导出报告生成OutputReport</p>
     * 
     * @param model 分析资源
     * @param wsId 工作空间
     * @param userId 操作人
     * @param teamId 团队ID
     * @param uuid 表单ID
     * @return任务ID
     */
    private String createOutputReport(PALRepositoryModel model, String wsId, String userId, String teamId,String uuid){
        String taskId = "";
        // "process." is matched as a substring, while data.form and control.policy must match
        // exactly; any other method id returns an empty string.
        if(model.getMethodId().contains("process.")){
            taskId = PALRepositoryQueryAPIManager.getInstance().createOutputReportPr(wsId, userId, teamId,uuid);
            // The manager returns a JSON string. On result "ok" the task id is taken from
            // data.taskId; otherwise the raw JSON text itself is returned as the task id.
            JSONObject object = JSONObject.parseObject(taskId);
            if("ok".equals(object.getString("result"))){
                taskId = object.getJSONObject("data").getString("taskId");
            }
        }else if("data.form".equals(model.getMethodId())){
            taskId = PALRepositoryQueryAPIManager.getInstance().createOutputReportBd(wsId, userId, teamId,uuid);
            JSONObject object = JSONObject.parseObject(taskId);
            if("ok".equals(object.getString("result"))){
                taskId = object.getJSONObject("data").getString("taskId");
            }
        }else if("control.policy".equals(model.getMethodId())){
            taskId = PALRepositoryQueryAPIManager.getInstance().createOutputReportZd(wsId, userId, teamId,uuid);
            JSONObject object = JSONObject.parseObject(taskId);
            if("ok".equals(object.getString("result"))){
                taskId = object.getJSONObject("data").getString("taskId");
            }
        }
        return taskId;
    }
	
}

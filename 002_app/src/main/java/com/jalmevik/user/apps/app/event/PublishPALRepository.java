/*
 * Exposes an ASLP call that physically publishes analysis repository items. It checks that
 * publishInfo and publishList are present and non-empty. It then parses publishInfo as a JSON
 * object into a PublishHistoryModel and publishList as a JSON array into one
 * PublishListHistoryModel per element, and passes both to PublishAPIManager.publishPALRepository.
 * The returned id goes back under the key result, and any parsing or publishing exception becomes
 * an error response.
 */
package com.jalmevik.user.apps.app.event;

import com.evvalio.apps.coe.pal.aslp.AslpUtil;
import com.evvalio.apps.coe.pal.pal.manage.publish.PublishAPIManager;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishHistoryModel;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishListHistoryModel;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 将数字化分析目录物理发布
 */
public class PublishPALRepository implements ASLP {

    @Meta(parameter = {"name:'publishInfo',required:true,allowEmpty:false,desc:'发布描述信息，JSONObject格式，包括id、processInstId、wsId、userId、auditorId、publishDate、publishDesc、teamId、publishNew、publishChange、publishStop'",
                       "name:'publishList',required:true,allowEmpty:false,desc:'发布清单，JSONArray格式，包括id、palRepositoryId、actionType、publishDesc、taskId、publishDate'"})
    @Override
    public ResponseObject call(Map<String, Object> params) {
        // The shared ASLP parameter check runs first, and its error response is returned
        // unchanged.
        ResponseObject checkParams = AslpUtil.isParamsEmpty(params);
        if (checkParams.isErr()) {
            return checkParams;
        }
        
        if (!params.containsKey("publishInfo")) {
            return ResponseObject.newErrResponse().err("publishInfo参数不允许为空!");
        }
        
        // The value is converted with toString, so any value whose text is non-empty passes this
        // check.
        String publishInfo = params.get("publishInfo").toString();
        if(UtilString.isEmpty(publishInfo)){
            return ResponseObject.newErrResponse().err("publishInfo参数不允许为空!");
        }
        
        if (!params.containsKey("publishList")) {
            return ResponseObject.newErrResponse().err("publishList参数不允许为空!");
        }
        
        String publishList = params.get("publishList").toString();
        if(UtilString.isEmpty(publishList)){
            return ResponseObject.newErrResponse().err("publishList参数不允许为空!");
        }
        
        ResponseObject ro = ResponseObject.newOkResponse();
        
        try {
            // Fields absent from the JSON end up null, because fastjson's getters return null for
            // missing keys; publishDate is read as a timestamp.
            JSONObject publishObj = JSONObject.parseObject(publishInfo);
            PublishHistoryModel historyModel = new PublishHistoryModel();
            historyModel.setId(publishObj.getString("id"));
            historyModel.setProcessInstId(publishObj.getString("processInstId"));
            historyModel.setWsId(publishObj.getString("wsId"));
            historyModel.setUserId(publishObj.getString("userId"));
            historyModel.setAuditorId(publishObj.getString("auditorId"));
            historyModel.setPublishDate(publishObj.getTimestamp("publishDate"));
            historyModel.setPublishDesc(publishObj.getString("publishDesc"));
            historyModel.setTeamId(publishObj.getString("teamId"));
            historyModel.setPublishNew(publishObj.getInteger("publishNew"));
            historyModel.setPublishChange(publishObj.getInteger("publishChange"));
            historyModel.setPublishStop(publishObj.getInteger("publishStop"));
            
            JSONArray publishArr = JSONArray.parseArray(publishList);
            List<PublishListHistoryModel> list = new ArrayList<>();
            // Elements are mapped in array order, so the list passed on keeps publishList's order;
            // an empty array passes an empty list.
            for (int i = 0; i < publishArr.size(); i++) {
                JSONObject object = publishArr.getJSONObject(i);
                PublishListHistoryModel model = new PublishListHistoryModel();
                model.setId(object.getString("id"));
                model.setPalRepositoryId(object.getString("palRepositoryId"));
                model.setActionType(object.getString("actionType"));
                model.setPublishDesc(object.getString("publishDesc"));
                model.setTaskId(object.getString("taskId"));
                model.setPublishDate(object.getTimestamp("publishDate"));
                
                list.add(model);
            }
                
            // Both models are fully built before this call, so a malformed element aborts the
            // whole publish without reaching the manager.
            String publishId = PublishAPIManager.getInstance().publishPALRepository(historyModel, list);
            ro.put("result", publishId);
            return ro;
        } catch (Exception e) {
            e.printStackTrace();
            // The error text is the exception's toString, which is its class name followed by its
            // message.
            return ResponseObject.newErrResponse(e + "");
        }
    }

}

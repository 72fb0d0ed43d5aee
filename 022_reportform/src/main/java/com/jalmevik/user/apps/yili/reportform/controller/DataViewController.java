/*
 * Maps dashboard requests onto DataViewService, building a fresh service from the user context for
 * each call. queryTermsPerson, queryTermsPosition and queryTermsDept catch any exception, log a
 * short console message and return null to the caller. personalView, personSyb, personalView_right
 * and deptView let exceptions propagate.
 */
package com.jalmevik.user.apps.yili.reportform.controller;

import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.yili.reportform.service.DataViewService;

/**
 * 制度数据看板
 *
 */
@Controller
public class DataViewController {

    @Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.DataViewService_queryTermsPerson", desc = "个人信息")
    public String queryTermsPerson(UserContext uc, RequestParams params) {
        String queryTermsPersonVal = null;
        try {
            queryTermsPersonVal = new DataViewService(uc).queryTermsPerson(uc, params);
        }catch (Exception e){
            SDK.getLogAPI().consoleErr("queryTermsPerson异常");
        }
        return queryTermsPersonVal;
    }

    @Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.DataViewService_queryTermsPosition", desc = "筛选条件：岗位")
    public String queryTermsPosition(UserContext uc, RequestParams params) {
        String queryTermsPositionVal = null;
        try {
            queryTermsPositionVal = new DataViewService(uc).queryTermsPosition(uc, params);
        }catch (Exception e){
            SDK.getLogAPI().consoleErr("queryTermsPosition异常");
        }
        return queryTermsPositionVal;
    }

    @Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.DataViewService_personalView", desc = "个人视图")
    public String personalView(UserContext uc, RequestParams params) {
        return new DataViewService(uc).personalView(uc, params);
    }

    @Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.IfSyB", desc = "判断事业部")
    public String personSyb(UserContext uc) {
        return new DataViewService(uc).personalSyb(uc);
    }

    @Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.DataViewService_personalView_right" , desc = "个人视图_本岗位有权限的流程图")
    public String personalView_right(String sid) {
        UserContext uc = UserContext.fromSessionId(sid);
        return new DataViewService(uc).personalView_right(uc);
    }

    @Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.DataViewService_queryTermsDept", desc = "筛选条件：当前用户部门、部门")
    public String queryTermsDept(UserContext uc, RequestParams params) {
        String queryTermsDeptVal = null;
        try {
            queryTermsDeptVal = new DataViewService(uc).queryTermsDept(uc, params);
        }catch (Exception e){
            SDK.getLogAPI().consoleErr("queryTermsDept异常");
        }
        return queryTermsDeptVal;
    }

    @Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.DataViewService_deptView", desc = "部门视图")
    public String deptView(UserContext uc, RequestParams params) {
        // Exceptions propagate.
        return new DataViewService(uc).deptView(uc, params);
    }
}

/*
 * Maps file-management dashboard requests onto FileManagementService, creating a new service per
 * request from the user context. Two endpoints, deptFileCount and deptFileYearRenewRate, first
 * load the BO_EU_PAL_FILE1 rows for four PLMETHODID values (process.epc, process.flowchart,
 * control.policy, data.form) and pass them to the service. The filter endpoints queryTerms6 and
 * queryTerms7 both call queryTerms5. fileTotal, queryTerms6, queryTerms7 and citationAnalysis
 * return null after a console message on any exception; the other endpoints let exceptions
 * propagate.
 */
package com.jalmevik.user.apps.yili.reportform.controller;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.yili.reportform.service.FileManagementService;

import java.text.ParseException;
import java.util.List;

/**
 * 文件管理
 *
 */
@Controller
public class FileManagementController {

    @Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.FileManagementService_fileTotal", desc = "流程制度类文件总数")
    public String fileTotal(UserContext uc, RequestParams params) {
        String fileTotalVal = null;
        try{
            fileTotalVal = new FileManagementService(uc).fileTotal(uc, params);
        }catch (Exception e){
            SDK.getLogAPI().consoleErr("fileTotal异常");
        }
        return fileTotalVal;
    }

    @Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.FileManagementService_queryTerms5", desc = "制度管理看板筛选条件 文件类型、发布单位、所属领域")
    public String queryTerms5(UserContext uc, RequestParams params) {
        System.err.println("=======制度管理看板筛选条件 文件类型、发布单位、所属领域========");
        return new FileManagementService(uc).queryTerms5(uc, params);
    }

    @Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.FileManagementService_fileStatistics", desc = "制度管理看板")
    public String fileStatistics(UserContext uc, RequestParams params) {
        return new FileManagementService(uc).fileStatistics(uc, params);
    }

    @Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.FileManagementService_deptFileCount", desc = "部门文件数量")
    public String deptFileCount(UserContext uc, RequestParams params) {
        // Loads every matching row in one query, with no paging and no filter on the current user.
        // The selected columns are publishing department, parent id, method id, policy type, file
        // state and view count.
        List<RowMap> fileRowMaps = DBSql.getMaps("SELECT FILEID,PUBDEPT,PLPARENTID,PLMETHODID,POLICYTYPE,FILESTATE,VIEWCOUNT FROM BO_EU_PAL_FILE1 WHERE PLMETHODID='process.epc' OR PLMETHODID='process.flowchart' OR PLMETHODID='control.policy' OR PLMETHODID='data.form'");
        return new FileManagementService(uc).deptFileCount(uc, params,fileRowMaps);
    }

    @Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.FileManagementService_deptFileYearRenewRate", desc = "部门文件年度更新率")
    public String deptFileYearRenewRate(UserContext uc, RequestParams params) {
        // Runs the same query as deptFileCount; each of the two endpoints runs it again on every
        // call.
        List<RowMap> fileRowMaps = DBSql.getMaps("SELECT FILEID,PUBDEPT,PLPARENTID,PLMETHODID,POLICYTYPE,FILESTATE,VIEWCOUNT FROM BO_EU_PAL_FILE1 WHERE PLMETHODID='process.epc' OR PLMETHODID='process.flowchart' OR PLMETHODID='control.policy' OR PLMETHODID='data.form'");
        return new FileManagementService(uc).deptFileYearRenewRate(uc, params,fileRowMaps);
    }

    @Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.FileManagementService_deptFileYearRenewSituation", desc = "部门文件年度更新情况")
    public String deptFileYearRenewSituation(UserContext uc, RequestParams params) {
        return new FileManagementService(uc).deptFileYearRenewSituation(uc, params);
    }

    @Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.FileManagementService_queryTerms6", desc = "文件发布时间分布筛选条件：发布单位、所属领域")
    public String queryTerms6(UserContext uc, RequestParams params) {
        String queryTerms6Val = null;
        // Delegates to queryTerms5, so on success the result is whatever queryTerms5 returns for
        // the same params.
        try{System.err.println("=======文件发布时间分布筛选条件：发布单位、所属领域========");
            queryTerms6Val = new FileManagementService(uc).queryTerms5(uc, params);
        }catch (Exception e){
            SDK.getLogAPI().consoleErr("queryTerms6异常");
        }
        return queryTerms6Val;
    }

    @Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.FileManagementService_filePubTimeDistribution", desc = "文件发布时间分布")
    public String filePubTimeDistribution(UserContext uc, RequestParams params) throws ParseException {

        return new FileManagementService(uc).filePubTimeDistribution(uc, params);
    }


    @Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.FileManagementService_queryTerms7", desc = "引用情况分析筛选条件：发布单位、所属领域、文件类型")
    public String queryTerms7(UserContext uc, RequestParams params) {
        String queryTerms7Val = null;
        // Also delegates to queryTerms5, so on success its output matches queryTerms5 and
        // queryTerms6 for the same params.
        try{System.err.println("=======引用情况分析筛选条件：发布单位、所属领域、文件类型========");
            queryTerms7Val = new FileManagementService(uc).queryTerms5(uc, params);
        }catch (Exception e){
            SDK.getLogAPI().consoleErr("queryTerms7异常");
        }
        return queryTerms7Val;
    }

    @Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.FileManagementService_citationAnalysis", desc = "引用情况分析")
    public String citationAnalysis(UserContext uc, RequestParams params) {
        String citationAnalysisVal = null;
        try{
            citationAnalysisVal = new FileManagementService(uc).citationAnalysis(uc, params);
        }catch (Exception e){
            SDK.getLogAPI().consoleErr("citationAnalysis异常");
        }
        return citationAnalysisVal;
    }

}

/*
 * Handles contract actions as mapped endpoints: submitting a contract through contractService,
 * looking up a contract's ID, BINDID and PROCESSDEFID, deleting a contract, deleting contract
 * costs or services, and opening a service adjustment. Contract deletion first runs a chain of
 * reference counts and stops at the first non-zero one. It then removes open child records through
 * the two updateContractCLOSED overloads and sets CLOSED=1 on the contract row, all on one
 * manually committed connection. Cost deletion checks every selected cost before it deletes any
 * process, while service deletion issues each DBSql.update without an explicit connection.
 */
package com.jalmevik.user.apps.donenow_ctt.controller;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.Logger;
import com.jalmevik.user.apps.donenow_ctt.service.contractService;

import dn.recordFormChanges;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@Controller
public class contractCreateController {
    /**
     * Logger shared by the controller; within this class only contractSubmit writes to it.
     */
    private static final Logger contractLogger = SDK.getLogAPI().getLogger(contractCreateController.class);


    @Mapping("com.jalmevik.user.apps.donenow_ctt.contract_submit")
    public ResponseObject contractSubmit(UserContext uc,
                                         String bindid) {
        contractLogger.info("contractLogger.info 合同提交后---------------" + bindid );
        // The third argument is passed as true; the outcome is judged only by the map's "success"
        // entry.
        Map<String, Object> result = contractService.getInstance().SaveContract(uc, bindid, true);
        // getOrDefault gives false when the key is missing, and equals(true) compares against the
        // boxed Boolean.TRUE, so a missing key or any other value takes the failure path.
        if (result.getOrDefault("success", false).equals(true)){
            return ResponseObject.newOkResponse("保存成功！");
        }
        return ResponseObject.newErrResponse("保存失败！");
    }
    @Mapping("com.jalmevik.user.apps.donenow_ctt.get_contractapply")
    public ResponseObject getContractApply(UserContext uc,
                                           String bindid){
        // Looks in the contract table first and falls back to the contract-apply table only when
        // no contract row has this BINDID; if neither has one, the data stays null or empty.
        RowMap contractDetail = DBSql.getMap("SELECT ID,BINDID,PROCESSDEFID FROM BO_EU_DNCTT_CONTRACT WHERE BINDID=? ",new Object[]{bindid});
        if (contractDetail==null || contractDetail.isEmpty()){
            contractDetail = DBSql.getMap("SELECT ID,BINDID,PROCESSDEFID FROM BO_EU_DNCTT_CONTRACT_APPLY WHERE BINDID=? ",
                    new Object[]{bindid});
        }
        // The response is OK even when both lookups found nothing, so callers must check the data
        // themselves.
        ResponseObject responseObject = ResponseObject.newOkResponse();
        responseObject.setData(contractDetail);

        return responseObject;
    }
//合同删除
    @Mapping("com.jalmevik.user.apps.donenow_ctt.contract_delete")
    public ResponseObject contractDelete(UserContext uc,String bindid,String id) throws SQLException {
        // Each count below returns an error that states how many records block deletion, and
        // nothing is changed at that point. Projects, installed products and costs count only open
        // rows (CLOSED=0), while tasks, deductions and work entries count every row.
        int cnt = DBSql.getInt("SELECT COUNT(0) FROM BO_EU_DNPRO_PROJECT WHERE CONTRACT_ID=? AND CLOSED=0",new Object[]{id});
        if (cnt>0){
            return ResponseObject.newErrResponse("该合同关联了"+cnt+"个项目，无法删除！");
        }
        cnt = DBSql.getInt("SELECT COUNT(0) FROM BO_EU_DNSDK_TASK WHERE CONTRACT_ID=? ",new Object[]{id});
        if (cnt>0){
            return ResponseObject.newErrResponse("该合同关联了"+cnt+"个任务，无法删除！");
        }
        cnt = DBSql.getInt("SELECT COUNT(0) FROM BO_EU_DNCRM_INSTALLED_PRODUCT WHERE CONTRACT_ID=? AND CLOSED=0",new Object[]{id});
        if (cnt>0){
            return ResponseObject.newErrResponse("该合同关联了"+cnt+"个产品，无法删除！");
        }
        cnt = DBSql.getInt("SELECT COUNT(0) FROM BO_EU_DNCTT_CONTRACT_COST WHERE CONTRACT_ID=? AND CLOSED=0",new Object[]{id});
        if (cnt>0){
            return ResponseObject.newErrResponse("该合同关联了"+cnt+"个合同成本，无法删除！");
        }
        cnt = DBSql.getInt("SELECT COUNT(0) FROM BO_EU_DNCRM_ACCOUNT_DEDUCTION WHERE CONTRACT_ID=? ",new Object[]{id});
        if (cnt>0){
            return ResponseObject.newErrResponse("该合同关联了"+cnt+"个已计费条目，无法删除！");
        }
        cnt = DBSql.getInt("SELECT COUNT(0) FROM BO_EU_DNSDK_WORK_ENTRY WHERE CONTRACT_ID=? ",new Object[]{id});
        if (cnt>0){
            return ResponseObject.newErrResponse("该合同关联了"+cnt+"个工时，无法删除！");
        }
        // Matches the contract by either ID or BINDID; an open contract with a non-zero, non-null
        // setup fee blocks deletion.
        cnt = DBSql.getInt("SELECT COUNT(0) FROM BO_EU_DNCTT_CONTRACT WHERE (ID=? OR BINDID=?) AND SETUP_FEE!=0 AND SETUP_FEE IS NOT NULL AND CLOSED=0",
                new Object[]{id,bindid});
        if (cnt>0){
            return ResponseObject.newErrResponse("该合同合同初始费用已审批并提交，无法删除！");
        }
        // Service adjustments here, and service periods in the next check, block deletion once
        // APPROVE_AND_POST_DATE is set. Both are matched by contract ID or BINDID.
        cnt = DBSql.getInt("SELECT COUNT(0) FROM BO_EU_DNCTT_CONTRACT_SERVICE_ADJUST WHERE (CONTRACT_ID=? OR BINDID=?) AND APPROVE_AND_POST_DATE IS NOT NULL ",
                new Object[]{id,bindid});
        if (cnt>0){
            return ResponseObject.newErrResponse("该合同服务已审批并提交，无法删除！");
        }
        cnt = DBSql.getInt("SELECT COUNT(0) FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD WHERE (CONTRACT_ID=? OR BINDID=?) AND APPROVE_AND_POST_DATE IS NOT NULL ",
                new Object[]{id,bindid});
        if (cnt>0){
            return ResponseObject.newErrResponse("该合同服务已审批并提交，无法删除！");
        }

        // From here on, work runs on one connection with auto-commit off, so the child removals
        // and the contract's CLOSED update commit together, or roll back together on SQLException.
        Connection conn=null;
        try{
            conn=DBSql.open();

            conn.setAutoCommit(false);

            // Named values for the :CONTRACT_ID and :BINDID placeholders used in both
            // updateContractCLOSED overloads.
            Map<String,Object> params = new HashMap<>();
            params.put("CONTRACT_ID",id);
            params.put("BINDID",bindid);
            // These tables carry CONTRACT_ID and BINDID directly, so they use the overload with
            // the fixed filter.
            updateContractCLOSED(uc,"BO_EU_DNCTT_CONTRACT_RATE",params,conn);
            updateContractCLOSED(uc,"BO_EU_DNCTT_CONTRACT_MILESTONE",params,conn);
            updateContractCLOSED(uc,"BO_EU_DNCTT_CONTRACT_SERVICE",params,conn);
            updateContractCLOSED(uc,"BO_EU_DNCTT_CONTRACT_COST_DEFAULT",params,conn);
            updateContractCLOSED(uc,"BO_EU_DNCTT_CONTRACT_SERVICE_ADJUST",params,conn);
            updateContractCLOSED(uc,"BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD",params,conn);
            // Bundle-service rows have no contract column, so they are reached through a subquery
            // on their parent table; the subqueries themselves carry no CLOSED filter.
            updateContractCLOSED(uc,"BO_EU_DNCTT_CONTRACT_SERVICE_BUNDLE_SERVICE"," CONTRACT_SERVICE_ID IN (SELECT ID FROM BO_EU_DNCTT_CONTRACT_SERVICE WHERE (CONTRACT_ID=:CONTRACT_ID OR BINDID=:BINDID)) ",params,conn);
            updateContractCLOSED(uc,"BO_EU_DNCTT_CONTRACT_SERVICE_ADJUST_BUNDLE_SERVICE"," CONTRACT_SERVICE_ADJUST_ID IN (SELECT ID FROM BO_EU_DNCTT_CONTRACT_SERVICE_ADJUST WHERE (CONTRACT_ID=:CONTRACT_ID OR BINDID=:BINDID))  ",params,conn);
            updateContractCLOSED(uc,"BO_EU_DNCTT_CONTRACT_SERVICE_ADJUST_BUNDLE_SERVICE"," CONTRACT_SERVICE_ADJUST_ID IN (SELECT ID FROM BO_EU_DNCTT_CONTRACT_SERVICE_ADJUST WHERE (CONTRACT_ID=:CONTRACT_ID OR BINDID=:BINDID)) ",params,conn);
            updateContractCLOSED(uc,"BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD_BUNDLE_SERVICE"," CONTRACT_SERVICE_PERIOD_ID IN (SELECT ID FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD WHERE (CONTRACT_ID=:CONTRACT_ID OR BINDID=:BINDID))  ",params,conn);

            // The contract itself is not removed but marked CLOSED=1, with the change recorded
            // before the update runs on the transaction's connection.
            BO contractBO = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT",id);
            if (contractBO!=null){
                contractBO.set("CLOSED",1);
                recordFormChanges.record(uc, contractBO, "删除合同");
                SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT",contractBO,conn);
            }

            // If lookup by ID found nothing, or found a row tied to another process, the contract
            // is fetched again by BINDID and closed as well. This way the row behind the ID and
            // the row behind the BINDID both end up closed.
            if ((contractBO==null || !contractBO.getBindId().equals(bindid)) ){
                contractBO = SDK.getBOAPI().getByProcess("BO_EU_DNCTT_CONTRACT",bindid);
                if (contractBO!=null){
                    contractBO.set("CLOSED",1);
                    recordFormChanges.record(uc, contractBO, "删除合同");
                    SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT",contractBO,conn);
                }
            }
            conn.commit();
        }catch(SQLException e){
            e.printStackTrace();
            // Rolls back only while the connection is still open; the error response follows
            // either way.
            if (conn!=null && !conn.isClosed()){
                conn.rollback();//发生异常，事务回滚
            }
            return ResponseObject.newErrResponse("删除失败！");
        }finally{//关闭连接
            // Reached on every path, including the error return, so the connection is always
            // handed back to DBSql.close.
            if (conn!=null){
                DBSql.close(conn);
            }
        }
        return ResponseObject.newOkResponse();




    }
    //按条件查出关联数据（有CLOSED字段时只取未关闭的），记录变更后删除
    private void updateContractCLOSED(UserContext uc,String boName,String SqlWhere,Map<String,Object> params,Connection conn){
        // getModelByEntityName must return a model for boName, since getItem is called on it
        // without a null check. The caller's where text is extended only when the model defines a
        // CLOSED item.
        BOModel boModel = BOCache.getInstance().getModelByEntityName(boName);
        BOItemModel CLOSED = boModel.getItem("CLOSED");
        if (CLOSED!=null && CLOSED.getName().equals("CLOSED")){
            SqlWhere+=" AND CLOSED=0";
        }
        List<BO> boList = SDK.getBOAPI().query(boName).addQuerySqlWhere(SqlWhere, params).list();
        for (BO bo : boList ){
            // The change is recorded before remove and on the same connection, so the record and
            // the delete share one transaction.
            recordFormChanges.deleteBeforeRecord(uc, boName, bo.getId(), "删除", conn);
            SDK.getBOAPI().remove(boName, bo.getId(), conn);
        }
    }
    /**
     * Like the overload above, but with the fixed filter "(CONTRACT_ID=:CONTRACT_ID OR
     * BINDID=:BINDID)". With a CLOSED item present, the clause becomes that filter followed by "
     * AND CLOSED=0".
     */
    private void updateContractCLOSED(UserContext uc,String boName,Map<String,Object> params,Connection conn){
        BOModel boModel = BOCache.getInstance().getModelByEntityName(boName);
        BOItemModel CLOSED = boModel.getItem("CLOSED");
        String whereSql = "";
        if (CLOSED!=null && CLOSED.getName().equals("CLOSED")){
            whereSql=" AND CLOSED=0";
        }
        List<BO> boList = SDK.getBOAPI().query(boName).addQuerySqlWhere(" (CONTRACT_ID=:CONTRACT_ID OR BINDID=:BINDID) "+whereSql, params).list();
        for (BO bo : boList ){
            recordFormChanges.deleteBeforeRecord(uc, boName, bo.getId(), "删除", conn);
            SDK.getBOAPI().remove(boName, bo.getId(), conn);
        }
    }


    //合同产品/成本删除
    @Mapping(value = "com.jalmevik.user.apps.donenow_ctt.contract_cost_delete", desc = "合同产品删除")
    public ResponseObject deleteContractProduct(UserContext uc,String costIds) {
        // A blank or missing id list is rejected before any query is built.
        if (StringUtils.isBlank(costIds)){
            return ResponseObject.newErrResponse("请选择要删除的条目！");
        }
        // One placeholder is added per id: for "a,b,c" the loop builds "IN(?,?,?," and the
        // substring swaps the trailing comma for ")", giving IN(?,?,?).
        String[] costIdArr = costIds.split(",");
        String sql = "SELECT * FROM BO_EU_DNCTT_CONTRACT_COST WHERE ID IN(";
        for (int i = 0; costIdArr.length > i; i++) {
            sql += "?,";
        }
        sql = sql.substring(0, sql.length() - 1) + ")";
        // Ids are bound positionally in split order; ids with no matching row simply do not appear
        // in costList.
        List<RowMap> costList = DBSql.getMaps(sql,Arrays.stream(costIdArr).toArray());
        List<String> errorList = new ArrayList<>();
        // Every cost is checked and all blockers are collected, so one cost can appear twice when
        // it has both a picked product and a purchase-order line.
        for (RowMap cost : costList) {
            if (DBSql.getInt("SELECT COUNT(ID) FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT WHERE CONTRACT_COST_ID=?",new Object[]{cost.getString("ID")})>0){
                errorList.add(cost.getString("NAME")+"已拣货");
            }
            if (DBSql.getInt("SELECT COUNT(ID) FROM BO_EU_DNIVT_ORDER_PRODUCT WHERE CONTRACT_COST_ID=?",new Object[]{cost.getString("ID")})>0){
                errorList.add(cost.getString("NAME")+"已创建采购单");
            }
        }
        if (errorList.size()>0){
            // The blocked cost names are joined with "、" into a single error, and nothing is
            // deleted.
            return ResponseObject.newErrResponse(StringUtils.join(errorList, "、") +"，无法删除！");
        }
        // Reached only when no cost is blocked; each cost goes away by deleting its whole process
        // instance by BINDID as the current user, not by deleting the row.
        for (RowMap cost : costList){
            SDK.getProcessAPI().deleteById(cost.getString("BINDID"), uc.getUID());
        }

        return ResponseObject.newOkResponse();
    }

    //删除合同服务
    @Mapping(value = "com.jalmevik.user.apps.donenow_ctt.contract_service_delete", desc = "删除合同服务")
    public ResponseObject deleteContractService(UserContext uc, String serviceIds) {
        // Placeholder list built as in cost deletion.
        String[] costIdArr = serviceIds.split(",");
        String selSql = "SELECT * FROM BO_EU_DNCTT_CONTRACT_SERVICE WHERE ID IN(";
        for (int i = 0; costIdArr.length > i; i++) {
            selSql += "?,";
        }
        selSql = selSql.substring(0, selSql.length() - 1) + ")";
        List<RowMap> serviceList = DBSql.getMaps(selSql, Arrays.stream(costIdArr).toArray());
        // A service with any approved period (an approver id longer than one character plus a post
        // date) aborts the whole request before anything is deleted.
        for (RowMap service : serviceList) {
            if (DBSql.getInt("SELECT count(1) FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD WHERE APPROVE_AND_POST_USER_ID IS NOT NULL AND LENGTH(APPROVE_AND_POST_USER_ID)>1 AND APPROVE_AND_POST_DATE IS NOT NULL and CONTRACT_ID=? and CONTRACT_SERVICE_ID=? ",
                    new Object[]{service.get("CONTRACT_ID"), service.get("ID")}) > 0) {
                return ResponseObject.newErrResponse("已审批合同服务，无法删除！");
            }

        }
        /*删除合同服务关联的合同服务调整*/
        for (RowMap service : serviceList) {
            // Children are removed before parents: adjustment bundle rows, then adjustments,
            // period bundle rows, periods, and finally the service and its edit records. Periods
            // are also matched on OBJECT_ID, adjustments are not.
            List<String> csaIdList =  DBSql.getList("select ID from BO_EU_DNCTT_CONTRACT_SERVICE_ADJUST where CONTRACT_ID=? and CONTRACT_SERVICE_ID=?", String.class, new Object[]{service.get("CONTRACT_ID"), service.get("ID")});
            for (String csaId : csaIdList) {
                DBSql.update("delete from BO_EU_DNCTT_CONTRACT_SERVICE_ADJUST_BUNDLE_SERVICE where CONTRACT_SERVICE_ADJUST_ID=? ", new Object[]{csaId});
            }
            DBSql.update("delete from BO_EU_DNCTT_CONTRACT_SERVICE_ADJUST where  CONTRACT_ID=? and CONTRACT_SERVICE_ID=?",new Object[]{service.get("CONTRACT_ID"), service.get("ID")});
            List<String> cspIdList = DBSql.getList("select ID from BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD where  CONTRACT_ID=? and OBJECT_ID=? and CONTRACT_SERVICE_ID=?", String.class, new Object[]{service.get("CONTRACT_ID"), service.get("OBJECT_ID"), service.get("ID")});
            for (String cspId : cspIdList) {
                DBSql.update("delete from BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD_BUNDLE_SERVICE where CONTRACT_SERVICE_PERIOD_ID=? ", new Object[]{cspId});
            }
            DBSql.update("delete from BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD where CONTRACT_ID=? and OBJECT_ID=? and CONTRACT_SERVICE_ID=?",new Object[]{service.get("CONTRACT_ID"),service.get("OBJECT_ID"), service.get("ID")});
            DBSql.update("delete from BO_EU_DNCTT_CONTRACT_SERVICE where  ID=?",new Object[]{service.get("ID")});
            DBSql.update("delete from BO_EU_DNCTT_CONTRACT_SERVICE_EDIT where  CONTRACT_SERVICE_ID=?",new Object[]{service.get("ID")});
        }
        return ResponseObject.newOkResponse();
    }


    @Mapping("com.jalmevik.user.apps.donenow_ctt.contract_service_edit")
    public ResponseObject editContractService(UserContext uc, String serviceId){
        // The current service row is copied into a new edit record bound to a freshly started
        // process.
        RowMap contractService = DBSql.getMap("SELECT * FROM BO_EU_DNCTT_CONTRACT_SERVICE WHERE ID=?",
                new Object[]{serviceId});
        // ID and BINDID are dropped so the new BO gets its own identity and binds to the new
        // process instance rather than to the service's.
        contractService.remove("ID");
        contractService.remove("BINDID");
        // The instance title joins a fixed prefix, the service name and a yyyyMMddHHmmss
        // timestamp.
        ProcessInstance contractInstance = SDK.getProcessAPI().createBOProcessInstance("obj_e4b0c7ae587c406b808f3a4785f05e23",uc.getUID(),"服务调整-"+contractService.getString("NAME")+"-"+LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        BO editBO = new BO();
        // The creation fields are removed so the copied row does not carry the original creation
        // user and date into the new record.
        contractService.remove("CREATEDATE");
        contractService.remove("CREATEUSER");
        editBO.setAll(contractService);
        editBO.set("CONTRACT_SERVICE_ID",serviceId);
        // The OLD_ fields hold the service's price, cost and quantity as they are when the edit
        // starts.
        editBO.set("OLD_UNIT_PRICE",contractService.get("UNIT_PRICE"));
        editBO.set("OLD_TOTAL_PRICE",contractService.get("TOTAL_PRICE"));
        editBO.set("OLD_UNIT_COST",contractService.get("UNIT_COST"));
        editBO.set("OLD_QUANTITY",contractService.get("QUANTITY"));
        editBO.set("OLD_TOTAL_COST",contractService.get("TOTAL_COST"));
        editBO.setBindId(contractInstance.getId());
        // The effective date defaults to the latest date of an edit for this service already
        // marked "已执行". When there is none, today's date in yyyy-MM-dd format is used.
        String maxEffectiveDate = DBSql.getString("SELECT MAX(EFFECTIVE_DATE) FROM BO_EU_DNCTT_CONTRACT_SERVICE_EDIT WHERE CONTRACT_ID=? and CONTRACT_SERVICE_ID=? and IS_EFFECTIVE='已执行' ",new Object[]{contractService.get("CONTRACT_ID"),serviceId});
        if (StringUtils.isBlank(maxEffectiveDate)){
            maxEffectiveDate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        }
        editBO.set("EFFECTIVE_DATE",maxEffectiveDate);
        // Every new edit starts as not yet executed.
        editBO.set("IS_EFFECTIVE","未执行");
        SDK.getBOAPI().create("BO_EU_DNCTT_CONTRACT_SERVICE_EDIT",editBO,contractInstance,uc);

        // The response data is the form URL that opens the new edit record inside its process
        // instance.
        String processUrl = SDK.getFormAPI().getFormURL(SDK.getPortalAPI().getPortalUrl(), uc.getSessionId(), contractInstance.getId(), null, 1, null, editBO.getId(), null, true);
        ResponseObject responseObject = ResponseObject.newOkResponse();
        responseObject.setData(processUrl);
        return responseObject;
    }

}

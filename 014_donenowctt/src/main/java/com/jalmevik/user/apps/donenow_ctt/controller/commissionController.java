/*
 * Copies a finished commission record and its agent and sales child rows into a newly started
 * adjustment process, then returns the URL of that process's form. commissionAdjust reads the
 * source main record by its process instance id and reads the child rows whose BINDID equals that
 * id. It strips identity and audit fields and keeps the original figures in OLD_ columns, while
 * the copied current columns stay editable. It binds every copy to the new instance, so a source
 * with 2 agents and 3 sales rows yields 1 + 2 + 3 = 6 new records.
 */
package com.jalmevik.user.apps.donenow_ctt.controller;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.sdk.local.SDK;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

@Controller
public class commissionController {

    /**
     * 佣金调整申请处理动作
     *
     * @param uc 当前用户上下文
     * @param commissionBindid 佣金表的流程实例id
     * @return 新发起流程的表单地址
     */
    @Mapping("com.jalmevik.user.apps.donenow_ctt.commission_adjust")
    public ResponseObject commissionAdjust(UserContext uc, String commissionBindid) {

        // The main commission record and both child lists are all keyed by the same process
        // instance id, commissionBindid.
        BO commissionBO = SDK.getBOAPI().getByProcess("BO_EU_DNCTT_COMMISSION", commissionBindid);
        List<BO> commissionAgentList = SDK.getBOAPI()
                .query("BO_EU_DNCTT_COMMISSION_AGENT")
                .addQuery("BINDID =", commissionBindid)
                .list();

        List<BO> commissionSalesList = SDK.getBOAPI()
                .query("BO_EU_DNCTT_COMMISSION_SALES")
                .addQuery("BINDID =", commissionBindid)
                .list();
        // ID and BINDID are dropped so the copied map does not carry the source record's identity
        // into the adjustment record, which belongs to the new instance.
        commissionBO.remove("ID");
        commissionBO.remove("BINDID");
        // 1、发起佣金调整审批流程
        ProcessInstance contractInstance = SDK.getProcessAPI()
                .createBOProcessInstance("obj_290337ce889c4a1295852e7b76aa82d4", uc.getUID(),
                        "佣金调整--" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));

        // 2.1 佣金数据复制到佣金调整表上
        BO editBO = new BO();
        // 佣金表上的时间、人字段，搬运到要提单的流程中去，需要重新清空。
        commissionBO.remove("CREATEDATE");
        commissionBO.remove("CREATEUSER");
        // Copying happens only after CREATEDATE and CREATEUSER are removed, so the adjustment
        // record does not inherit the original creator or timestamp.
        editBO.setAll(commissionBO.asMap());
        // 2.2 原金额保留
        editBO.set("OLD_DOLLARS", commissionBO.get("DOLLARS"));
        editBO.set("OLD_COMMISSION_DOLLARS", commissionBO.get("COMMISSION_DOLLARS"));
        // 2.3 附加 commission_bindid 以佣金表的流程实例id为值，方便关联佣金表
        editBO.set("COMMISSION_BINDID", commissionBindid);
        // The adjustment starts marked as not yet executed.
        editBO.set("IS_EFFECTIVE", "未执行");

        // editBO.getId() is read later to open this record in the returned form URL.
        SDK.getBOAPI().create("BO_EU_DNCTT_COMMISSION_ADJUST", editBO, contractInstance, uc);

        // 3、佣金表上的代理人信息关联上新流程的BINDID、代理人原信息一起搬运到--佣金代理人调整表
        if (commissionAgentList != null && commissionAgentList.size() > 0) {
            for (BO agentBO : commissionAgentList) {
                BO editAgentBO = new BO();
                // 佣金代理人表上的时间、人字段，搬运到要提单的流程中去，需要重新清空。
                agentBO.remove("CREATEDATE");
                agentBO.remove("CREATEUSER");
                agentBO.remove("ID");
                agentBO.remove("BINDID");
                editAgentBO.setAll(agentBO.asMap());
                // BINDID was removed above, so each child row is tied to the new process instance
                // here instead of the original one.
                editAgentBO.setBindId(contractInstance.getId());
                // 原比例、金额、扣税保留
                editAgentBO.set("OLD_RATIO", agentBO.get("RATIO"));
                editAgentBO.set("OLD_DOLLARS", agentBO.get("DOLLARS"));
                editAgentBO.set("OLD_TAX_DEDUCT", agentBO.get("TAX_DEDUCT"));
                editAgentBO.set("OLD_COMMISSION_DOLLARS", agentBO.get("COMMISSION_DOLLARS"));

                // Runs once per agent row, so the number of agent adjustment rows equals the
                // number of source agent rows.
                SDK.getBOAPI().create("BO_EU_DNCTT_COMMISSION_AGENT_ADJUST", editAgentBO, contractInstance, uc);
            }
        }
        // 4、佣金表上的成单人信息关联上新流程的BINDID、成单人原信息一起搬运到--佣金成单人调整表
        if (commissionSalesList != null && commissionSalesList.size() > 0) {
            for (BO salesBO : commissionSalesList) {
                BO editSalesBO = new BO();
                // 佣金成单人表上的时间、人字段，搬运到要提单的流程中去，需要重新清空。
                salesBO.remove("CREATEDATE");
                salesBO.remove("CREATEUSER");
                salesBO.remove("ID");
                salesBO.remove("BINDID");
                editSalesBO.setAll(salesBO.asMap());
                editSalesBO.setBindId(contractInstance.getId());
                // 原比例、金额、扣税保留
                editSalesBO.set("OLD_RATIO", salesBO.get("RATIO"));
                editSalesBO.set("OLD_DOLLARS", salesBO.get("DOLLARS"));
                editSalesBO.set("OLD_TAX_DEDUCT", salesBO.get("TAX_DEDUCT"));
                editSalesBO.set("OLD_COMMISSION_DOLLARS", salesBO.get("COMMISSION_DOLLARS"));

                // Sales rows follow the same copy rules as agent rows, including the four OLD_
                // snapshot fields.
                SDK.getBOAPI().create("BO_EU_DNCTT_COMMISSION_SALES_ADJUST", editSalesBO, contractInstance, uc);
            }
        }

        // 最后准备 跳转到刚刚发起的流程的表单地址
        String processUrl = SDK.getFormAPI().getFormURL(SDK.getPortalAPI().getPortalUrl(), uc.getSessionId(),
                contractInstance.getId(), null, 1, null, editBO.getId(), null, true);

        // 返回跳转地址
        ResponseObject responseObject = ResponseObject.newOkResponse();
        // The response data is the form URL string for the new process instance.
        responseObject.setData(processUrl);
        return responseObject;
    }

}

/*
 * Exposes HTTP-mapped endpoints over the purchase-order product and payment-plan tables. Each
 * endpoint first rejects a blank order ID, then runs one parameterized query or one SDK write, and
 * wraps the result in a ResponseObject. The read endpoints pull planned payments from contract
 * service periods joined through order products, and actual payment amounts from the order
 * payment-plan table. The delete and create endpoints both act on that payment-plan table, so a
 * plan written by createPaymentPlan is what queryPayAmount and deleteUnpaidPaymentPlan later see.
 */
package com.jalmevik.user.apps.donenow_ivt.controller;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@Controller
public class caiController {

    /**
     * 根据订单ID查询采购项的含税单价
     * 
     * @param uc 用户上下文
     * @param orderId 订单ID
     * @return ResponseObject 包含采购项含税单价的信息
     */
    @Mapping("com.jalmevik.user.apps.donenow_ivt.queryCai")
    public ResponseObject queryOrderByOrderId(UserContext uc, String orderId) {
        if (StringUtils.isBlank(orderId)) {
            return ResponseObject.newErrResponse("订单ID不能为空");
        }
        String sql = "select UNIT_COST_ADD_TAX, ORDER_ID from bo_eu_dnivt_order_product where ORDER_ID = ?";
        // getMap yields one row map, so an order with several product rows still returns a single
        // price; queryCount lets a caller confirm the order has exactly one item before relying on
        // it.
        RowMap map = DBSql.getMap(sql, new Object[] { orderId });
        if (map == null) {
            return ResponseObject.newErrResponse("未找到ORDER_ID为【" + orderId + "】的采购项");
        } else {
            Map<String, Object> result = new HashMap<>();
            // Both values are returned as strings, and ORDER_ID comes from the row rather than the
            // request.
            result.put("UNIT_COST_ADD_TAX", map.getString("UNIT_COST_ADD_TAX"));
            result.put("ORDER_ID", map.getString("ORDER_ID"));
            ResponseObject responseObject = ResponseObject.newOkResponse();
            responseObject.setData(result);
            return responseObject;
        }
    }

    /**
     * 查询采购项个数，判断是否单个采购项
     * 
     * @param uc 用户上下文
     * @param orderId 订单ID
     * @return ResponseObject 包含采购项个数和是否单个采购项的信息
     */
    @Mapping("com.jalmevik.user.apps.donenow_ivt.queryCount")
    public ResponseObject queryPurchaseItemCount(UserContext uc, String orderId) {
        if (StringUtils.isBlank(orderId)) {
            return ResponseObject.newErrResponse("订单ID不能为空");
        }

        String sql = "select count(*) as item_count from bo_eu_dnivt_order_product where ORDER_ID = ?";
        // count(*) always yields a row, so no null check is needed; an order with no products
        // gives 0.
        int itemCount = DBSql.getInt(sql, new Object[] { orderId });

        Map<String, Object> result = new HashMap<>();
        result.put("orderId", orderId);
        result.put("itemCount", itemCount);
        // The flag is true only for a count of exactly 1. For example, 0 gives false and 3 gives
        // false.
        result.put("isSingleItem", itemCount == 1);

        ResponseObject responseObject = ResponseObject.newOkResponse();
        responseObject.setData(result);
        return responseObject;
    }

    /**
     * 查询订单付款计划
     * 
     * @param uc 用户上下文
     * @param orderId 订单ID
     * @return ResponseObject 包含订单付款计划信息
     */
    @Mapping("com.jalmevik.user.apps.donenow_ivt.queryPaymentPlan")
    public ResponseObject queryPaymentPlan(UserContext uc, String orderId) {
        if (StringUtils.isBlank(orderId)) {
            return ResponseObject.newErrResponse("订单ID不能为空");
        }

        // The Chinese column aliases are the keys read back below, so renaming an alias here
        // breaks those reads. The join yields one row per service period of each product's
        // contract service; two products whose services each have 3 periods give 6 entries.
        String sql = "select a.order_id 采购订单id ,b.PERIOD_END_DATE 计划付款时间, b.PERIOD_COST 计划付款金额 from `BO_EU_DNIVT_ORDER_PRODUCT` a " +
                     "join `BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD` b " +
                     "on a.CONTRACT_SERVICE_ID = b.CONTRACT_SERVICE_ID " +
                     "where a.ORDER_ID = ?";

        List<RowMap> rowMaps = DBSql.getMaps(sql, new Object[] { orderId });
        
        // 转换为标准的Map列表
        List<Map<String, Object>> resultList = new ArrayList<>();
        if (rowMaps != null && !rowMaps.isEmpty()) {
            for (RowMap row : rowMaps) {
                Map<String, Object> plan = new HashMap<>();
                // order_id is filled from the request, not from the row, so the selected order_id
                // column is never read.
                plan.put("order_id", orderId);
                plan.put("计划付款时间", row.getString("计划付款时间"));
                plan.put("计划付款金额", row.getDouble("计划付款金额"));
                resultList.add(plan);
            }
            ResponseObject responseObject = ResponseObject.newOkResponse();
            responseObject.setData(resultList);
            return responseObject;
        } else {
            // An empty result is still an OK response carrying a message and an empty list, so
            // callers must inspect the data rather than the status to detect "not found".
            ResponseObject responseObject = ResponseObject.newOkResponse();
            responseObject.put("message", "未找到ORDER_ID为【" + orderId + "】的计划付款信息，可尝试新建");
            responseObject.setData(Collections.emptyList());
            return responseObject;
        }
    }

    /**
     * 根据订单ID查询采购项的实际付款金额
     * 
     * @param uc 用户上下文
     * @param orderId 订单ID
     * @return ResponseObject 包含实际付款金额信息
     */
    @Mapping("com.jalmevik.user.apps.donenow_ivt.queryPayAmount")
    public ResponseObject queryPayAmount(UserContext uc, String orderId) {
        if (StringUtils.isBlank(orderId)) {
            return ResponseObject.newErrResponse("订单ID不能为空");
        }

        // Every payment-plan row of the order is returned, including rows whose PAY_AMOUNT is null
        // or 0.
        String sql = "select ORDER_ID 采购订单id, PAY_AMOUNT 实际付款金额 from `BO_EU_DNIVT_ORDER_PAYMENT_PLAN` where ORDER_ID = ?";

        List<RowMap> rowMaps = DBSql.getMaps(sql, new Object[] { orderId });
        
        // 转换为标准的Map列表
        List<Map<String, Object>> resultList = new ArrayList<>();
        if (rowMaps != null && !rowMaps.isEmpty()) {
            for (RowMap row : rowMaps) {
                Map<String, Object> amountInfo = new HashMap<>();
                amountInfo.put("order_id", orderId);
                amountInfo.put("实际付款金额", row.getDouble("实际付款金额"));
                resultList.add(amountInfo);
            }
            ResponseObject responseObject = ResponseObject.newOkResponse();
            responseObject.setData(resultList);
            return responseObject;
        } else {
            ResponseObject responseObject = ResponseObject.newOkResponse();
            responseObject.put("message", "未找到ORDER_ID为【" + orderId + "】的实际金额信息，可尝试新建");
            responseObject.setData(Collections.emptyList());
            return responseObject;
        }
    }

    /**
     * 删除订单付款计划中实际金额为空或0的记录
     * 
     * @param uc 用户上下文
     * @param orderId 订单ID
     * @return ResponseObject 包含删除记录数
     */
    @Mapping("com.jalmevik.user.apps.donenow_ivt.deleteUnpaidPaymentPlan")
    public ResponseObject deleteUnpaidPaymentPlan(UserContext uc, String orderId) {
        if (StringUtils.isBlank(orderId)) {
            return ResponseObject.newErrResponse("订单ID不能为空");
        }

        // 删除PAY_AMOUNT为null或0的记录，使用参数化查询避免SQL注入
        String sql = "delete from `BO_EU_DNIVT_ORDER_PAYMENT_PLAN` where ORDER_ID = ? and (PAY_AMOUNT is null or PAY_AMOUNT = 0)";
        
        // update returns the affected row count, which is used below as the number of deleted
        // plans.
        int deletedRows = DBSql.update(sql, new Object[] { orderId });
        
        // Deleting nothing is reported as success with a message and an empty list, mirroring the
        // empty case of the query endpoints.
        if (deletedRows <= 0) {
            // 没有找到符合条件的记录
            ResponseObject responseObject = ResponseObject.newOkResponse();
            responseObject.put("message", "未找到ORDER_ID为【" + orderId + "】的删除信息，可尝试新建");
            responseObject.setData(Collections.emptyList());
            return responseObject;
        }
        
        List<Map<String, Object>> resultList = new ArrayList<>();
        Map<String, Object> deleteInfo = new HashMap<>();
        deleteInfo.put("order_id", orderId);
        deleteInfo.put("删除记录数", deletedRows);
        resultList.add(deleteInfo);
        
        ResponseObject responseObject = ResponseObject.newOkResponse();
        responseObject.setData(resultList);
        return responseObject;
    }

    /**
     * 创建：计划付款
     * 
     * @param uc 用户上下文
     * @param orderId 订单ID
     * @param planDate 计划付款时间
     * @param planAmount 计划付款金额 
     * @return ResponseObject 包含创建的付款计划信息
     */
    @Mapping("com.jalmevik.user.apps.donenow_ivt.createPaymentPlan")
    public ResponseObject createPaymentPlan(UserContext uc, String orderId, String planDate, Double planAmount) {
        if (StringUtils.isBlank(orderId)) {
            return ResponseObject.newErrResponse("订单ID不能为空");
        }
        // planAmount is not checked, so only the order ID and date are mandatory.
        if (StringUtils.isBlank(planDate)) {
            return ResponseObject.newErrResponse("计划付款时间不能为空");
        }
        
        try {
            // 1. 创建流程实例
            ProcessInstance processInstance = SDK.getProcessAPI().createProcessInstance("obj_5cb4ae4a42944fd0a9a284ff4c64c65d", uc.getUID(), "付款计划");
            
            // 2. 创建 BO 对象，并绑定 processInstanceId
            BO bo = new BO();
            bo.setBindId(processInstance.getId());
            bo.set("ORDER_ID", orderId);
            bo.set("PLAN_DATE", planDate);
            // No PAY_AMOUNT is set. Unless the table supplies a nonzero default, the new row
            // therefore matches the filter in deleteUnpaidPaymentPlan.
            bo.set("PLAN_AMOUNT", planAmount);

            // 3. 创建数据记录
            SDK.getBOAPI().createDataBO("BO_EU_DNIVT_ORDER_PAYMENT_PLAN", bo, uc);
            
            List<Map<String, Object>> resultList = new ArrayList<>();
            Map<String, Object> plan = new HashMap<>();
            plan.put("order_id", orderId);
            plan.put("计划付款时间", planDate);
            plan.put("计划付款金额", planAmount);
            // bindId is returned so the caller can locate the process instance tied to this plan.
            plan.put("bindId", processInstance.getId());
            resultList.add(plan);
            
            ResponseObject responseObject = ResponseObject.newOkResponse();
            responseObject.setData(resultList);
            return responseObject;
        } catch (Exception e) {
            // Any exception from either SDK call becomes an error response that carries its
            // message.
            return ResponseObject.newErrResponse("创建失败：" + e.getMessage());
        }
    }
}

/*
 * Validates receive sub-rows before a purchase receive form is saved. When quantities or serial
 * numbers break the rules, it stops the save by throwing BPMNError with a code and message;
 * returning true lets the save go on. A positive receive quantity adds stock and a negative one
 * cancels earlier receipts. After the checks, recordFormChanges.execute is called with the same
 * context for every form, whether or not it is the receive form.
 */
package com.jalmevik.user.apps.donenow_ivt.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListener;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.BPMNError;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.donenow_ivt.constant.IVTConstant;
import com.jalmevik.user.apps.donenow_ivt.utils.BigDecimalUtil;

import dn.recordFormChanges;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class reserveFormBeforeSave extends InterruptListener {
    @Override
    public String getDescription() {
        return "采购接收/取消接收保存前，校验库存";
    }

    @Override
    public boolean execute(ProcessExecutionContext processExecutionContext) throws Exception {
        processExecutionContext.getUserContext();
        processExecutionContext.getFormData();
        String boName = processExecutionContext.getParameterOfString("$BONAME");
        String bindId = processExecutionContext.getProcessInstance().getId();
        // Only the receive main form is checked, and its sub-rows are those bound to the current
        // process instance.
        if (IVTConstant.BO_EU_DNIVT_RECEIVE_MAIN.equals(boName)) {
            List<BO> list = SDK.getBOAPI().query(IVTConstant.BO_EU_DNIVT_RECEIVE_SUB).bindId(bindId).list();
            for (BO bo : list) {
                String BEN_RECEIVE = BigDecimalUtil.isNull(bo.getString("BEN_RECEIVE"));
                // BEN_RECEIVE is this receipt's quantity: zero means nothing is received, positive
                // receives stock, negative cancels earlier receipts.
                int intBenReceive = Integer.valueOf(BEN_RECEIVE);
                String sns = bo.getString("SN");
                if(intBenReceive == 0) {
                    if (StringUtils.isNotBlank(sns)) {
                        throw new BPMNError("receiveErrorCode0", "本次接收数量为空，不需要输入序列号！");
                    }
                } else {
                    //查询之前采购单子产品累计产品接收数量
                    RowMap map = DBSql.getMap("select sum(QUANTITY_RECEIVED) QUANTITY_RECEIVED from BO_EU_DNIVT_RECEIVE WHERE  ORDER_PRODUCT_ID=?",
                            new Object[]{bo.getString("ORDER_PRODUCT_ID")});
                    // This is the cumulative quantity already received for the order product
                    // across all receive records; with no row returned, the total counts as zero.
                    int QUANTITY_RECEIVED = map==null?0:map.getInt("QUANTITY_RECEIVED");

                    // Example: with 5 already received, -3 this time gives 2 and passes, while -6
                    // gives -1 and is rejected; with QUANTITY 8, receiving 4 gives 9 and is
                    // rejected.
                    if((intBenReceive+QUANTITY_RECEIVED)<0){
                        throw new BPMNError("receiveErrorCode4", "取消接收的数量不能大于已接收的数量！");
                    }
                    if((intBenReceive+QUANTITY_RECEIVED)>Integer.parseInt(bo.getString("QUANTITY"))){
                        throw new BPMNError("receiveErrorCode5", "接收数量不能大于采购数量！");
                    }

                    if (StringUtils.isNotBlank(sns)) {
                        // Serial numbers form a comma-separated list, and FIND_IN_SET matches each
                        // one against the comma-separated SN column of existing lot rows.
                        String[] snSplit = sns.split(",");
                        for (String sn : snSplit){
                            List<RowMap> exitsLots = DBSql.getMaps("select * from BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT WHERE FIND_IN_SET(?,SN)",
                                    new Object[]{sn});
                            // A new receipt may not reuse a serial number already present in any
                            // lot.
                            if (exitsLots.size() > 0 && intBenReceive>0) {
                                throw new BPMNError("receiveErrorCode1", sn + "已存在此序列号，不能再新增！");
                            }
                            // A cancellation requires each listed serial number to exist in some
                            // lot, and at least one matching lot row must carry this row's
                            // ORDER_PRODUCT_ID.
                            if(intBenReceive<0){
                                if(exitsLots.size()<=0){
                                    throw new BPMNError("receiveErrorCode2", sn + "不存在此序列号，不能再删除！");
                                }
                                if (exitsLots.size() > 0) {
                                    boolean sameOrderProduct = false;
                                    for(RowMap rowMap:exitsLots){
                                        if(rowMap.getString("ORDER_PRODUCT_ID").equals(bo.getString("ORDER_PRODUCT_ID"))){
                                            sameOrderProduct = true;
                                        }
                                    }
                                    if(!sameOrderProduct){
                                        throw new BPMNError("receiveErrorCode3", sn + "不是此采购单接收的，不能在此采购单上取消！");
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }

        recordFormChanges.execute(processExecutionContext);

        return true;
    }
}

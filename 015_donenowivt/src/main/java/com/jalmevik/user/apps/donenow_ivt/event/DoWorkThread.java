/*
 * Runs the stock-receipt work for a saved receive form on its own thread, passing the execution
 * context from the constructor to doWork. Work is done only when the form's $BONAME parameter
 * names the receive main BO. Each pending sub-row with a non-zero BEN_RECEIVE is handled in turn:
 * it is marked received, a receipt record is written, the warehouse product quantity and lot are
 * updated or created, the average cost may be recalculated, and a transfer record is created. Rows
 * that carry a CONTRACT_COST_ID also move quantities between contract cost product rows. After all
 * rows, the order's receipt totals choose one of three order statuses, and a fully received order
 * also updates its contract costs and cost products.
 */
package com.jalmevik.user.apps.donenow_ivt.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.donenow_ivt.constant.IVTConstant;
import com.jalmevik.user.apps.donenow_ivt.utils.BigDecimalUtil;

import dn.recordFormChanges;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DoWorkThread extends Thread {

    /**
     * Context of the process whose form was saved; it is kept so that run can hand it to doWork
     * after the thread starts.
     */
    private ProcessExecutionContext process;

    public DoWorkThread(ProcessExecutionContext process) {
        this.process = process;

    }

    @Override
    public void run() {
        System.out.println("======================多线程开始分割线====================================");
        // The string that doWork returns is discarded; every result of the work is a database
        // write.
        doWork(process);
    }

    /**
     * Returns an empty string on every path. All effects are writes through the BO API and DBSql,
     * and nothing is written unless $BONAME equals the receive main BO name.
     */
    public String doWork(ProcessExecutionContext process) {
        System.out.println("=========================BO_EU_DNIVT_RECEIVE_MAIN=================================");
        UserContext uc = process.getUserContext();
        process.getFormData();
        String boName = process.getParameterOfString("$BONAME");
        if (IVTConstant.BO_EU_DNIVT_RECEIVE_MAIN.equals(boName)) {
            // The sub-rows are bound to the same process instance as the main form, so this
            // instance id selects the rows of this receipt.
            String bindId = process.getProcessInstance().getId();
            List<BO> list = SDK.getBOAPI().query(IVTConstant.BO_EU_DNIVT_RECEIVE_SUB).bindId(bindId).list();
            System.out.println("=========================BO_EU_DNIVT_RECEIVE_SUB=================================" + list.size());
            for (BO bo : list) {
                // BEN_RECEIVE is the amount handled in this pass and may be negative: a negative
                // amount removes SNs from the lot, lowers stock and moves cost products back in
                // the other direction. Integer.valueOf needs whole-number text here.
                String BEN_RECEIVE = BigDecimalUtil.isNull(bo.getString("BEN_RECEIVE"));
                int intBenReceive = Integer.valueOf(BEN_RECEIVE);
                // Skipping every row whose STATUS is not 待接收 means a row set to 已接收 below is not
                // applied a second time if the event fires again.
                if (intBenReceive == 0 || !bo.getString("STATUS").equals("待接收")) {
                    continue;
                }

                //更新接收状态
                bo.set("STATUS", "已接收");
                // The row is saved as received before any stock write below, and no later step in
                // this iteration changes it back.
                SDK.getBOAPI().update(IVTConstant.BO_EU_DNIVT_RECEIVE_SUB, bo);
                //接收记录
                RowMap rowMap = DBSql.getMap("select ORDER_PRODUCT_ID,sum(QUANTITY_RECEIVED) QUANTITY_RECEIVED from " + "BO_EU_DNIVT_RECEIVE WHERE  ORDER_PRODUCT_ID=? group by ORDER_PRODUCT_ID", new Object[]{bo.getString("ORDER_PRODUCT_ID")});
                BO receiveBo = new BO();
                receiveBo.set("ORDER_PRODUCT_ID", bo.get("ORDER_PRODUCT_ID"));
                receiveBo.set("QUANTITY_RECEIVED", bo.getString("BEN_RECEIVE"));
                // BigDecimalUtil.sub receives the ordered QUANTITY, this BEN_RECEIVE and the
                // earlier total, with "0" standing in for the total when nothing was received
                // before.
                String sub = BigDecimalUtil.sub(bo.getString("QUANTITY"), bo.getString("BEN_RECEIVE"), null == rowMap ? "0" : rowMap.getString("QUANTITY_RECEIVED"));
                receiveBo.set("QUANTITY_BACKORDERED", sub);
                receiveBo.set("UNIT_COST", bo.get("UNIT_COST"));
                receiveBo.set("EXPORTED_TIME", new Date());
                receiveBo.set("RECEIVE_BY_ID", uc.getUID());
                receiveBo.set("SN", bo.get("SN"));
                // Each receipt record gets a new process instance of its own, and that instance id
                // becomes the record's bind id.
                final ProcessInstance createBOProcessInstance = SDK.getProcessAPI().createBOProcessInstance(IVTConstant.obj_60c43c56593d42108be36f3aa8d3f8a2, uc.getUID(), "订单接收");
                receiveBo.setBindId(createBOProcessInstance.getId());
                SDK.getBOAPI().createDataBO(IVTConstant.BO_EU_DNIVT_RECEIVE, receiveBo, uc);
                // The bind id links a lot created below to its warehouse product. oldQuantity is
                // the stock held before this receipt; it feeds the weighted average and stays 0
                // when the product is new to the warehouse.
                String wareHouseProductBINDID = null;
                int oldQuantity = 0;
                //仓库产品更新
                final BO wareHouseProduct = SDK.getBOAPI()
                        .query(IVTConstant.BO_EU_DNIVT_WAREHOUSE_PRODUCT).addQuery("WAREHOUSE_ID=", bo.getString("WAREHOUSE_ID"))
                        .addQuery("PRODUCT_ID=", bo.getString("PRODUCT_ID")).detail();
                // A null result and a BO marked new both count as no existing row for this
                // warehouse and product. An existing row has its QUANTITY moved by BEN_RECEIVE,
                // downward when BEN_RECEIVE is negative.
                if (wareHouseProduct != null && !wareHouseProduct.isNew()) {
                    oldQuantity = Integer.valueOf(wareHouseProduct.getString("QUANTITY"));
                    String add = BigDecimalUtil.add(wareHouseProduct.getString("QUANTITY"), bo.getString("BEN_RECEIVE"));
                    wareHouseProduct.set("QUANTITY", add);
                    SDK.getBOAPI().update(IVTConstant.BO_EU_DNIVT_WAREHOUSE_PRODUCT, wareHouseProduct);
                    wareHouseProductBINDID = wareHouseProduct.getBindId();
                } else {
                    // A product new to the warehouse gets its own process instance, and its id is
                    // kept as the bind id for a lot created below.
                    final ProcessInstance wareBOProcessInstance = SDK.getProcessAPI().createBOProcessInstance(IVTConstant.obj_41f06b1e807647db8a69dd10d4be5764, uc.getUID(), "");
                    //新增仓库产品信息
                    BO wareHouseBo = new BO();
                    wareHouseBo.setBindId(wareBOProcessInstance.getId());
                    wareHouseBo.set("QUANTITY", bo.getString("BEN_RECEIVE"));
                    wareHouseBo.set("PRODUCT_ID", bo.getString("PRODUCT_ID"));
                    wareHouseBo.set("WAREHOUSE_ID", bo.getString("WAREHOUSE_ID"));
                    wareHouseBo.set("QUANTITY_MINIMUM", 0);
                    wareHouseBo.set("QUANTITY_MAXIMUM", 0);
                    SDK.getBOAPI().create(IVTConstant.BO_EU_DNIVT_WAREHOUSE_PRODUCT, wareHouseBo, wareBOProcessInstance, uc);
                    wareHouseProductBINDID = wareHouseBo.getBindId();
                }

                //仓库产品批次
                BO warehouseProductLotBo = SDK.getBOAPI().query(IVTConstant.BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT)
                        .addQuery("ORDER_PRODUCT_ID=", bo.getString("ORDER_PRODUCT_ID")).detail();
                if (warehouseProductLotBo != null && !warehouseProductLotBo.isNew()) {
                    if (StringUtils.isNotBlank(bo.getString("SN"))) {
                        if (intBenReceive > 0) {
                            // For a positive receipt, the new SNs are appended to the stored list
                            // with a comma between them.
                            warehouseProductLotBo.set("SN", warehouseProductLotBo.getString("SN") + "," + bo.getString("SN"));
                        } else {
                            String sns = warehouseProductLotBo.getString("SN");
                            // Wrapping the list in commas lets each SN be matched whole, so "12"
                            // does not match inside "123"; the outer commas are cut off again
                            // below, and a list emptied of every SN is left empty.
                            sns = "," + sns + ",";
                            // Each SN being taken out is removed in turn; e.g. a stored "1,2,3"
                            // with "2" taken out becomes ",1,3," here and "1,3" after trimming.
                            for (String sn : bo.getString("SN").split(",")) {
                                sns = sns.replaceAll("," + sn + ",", ",");
                            }
                            warehouseProductLotBo.set("SN", sns.length() > 1 ? sns.substring(1, sns.length() - 1) : "");
                        }

                    }
                    // The lot QUANTITY changes by the signed BEN_RECEIVE whether or not any SN was
                    // given.
                    warehouseProductLotBo.set("QUANTITY", BigDecimalUtil.add(warehouseProductLotBo.getString("QUANTITY"), bo.getString("BEN_RECEIVE")));
                    SDK.getBOAPI().update(IVTConstant.BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT, warehouseProductLotBo);
                } else {
                    warehouseProductLotBo = new BO();
                    // The new lot shares the warehouse product's bind id, which comes from
                    // whichever branch above ran.
                    warehouseProductLotBo.setBindId(wareHouseProductBINDID);
                    warehouseProductLotBo.set("PRODUCT_ID", bo.getString("PRODUCT_ID"));
                    warehouseProductLotBo.set("WAREHOUSE_ID", bo.getString("WAREHOUSE_ID"));
                    warehouseProductLotBo.set("QUANTITY", bo.getString("BEN_RECEIVE"));
                    warehouseProductLotBo.set("UNIT_COST", bo.getString("UNIT_COST"));
                    warehouseProductLotBo.set("SN", bo.getString("SN"));
                    warehouseProductLotBo.set("ORDER_PRODUCT_ID", bo.getString("ORDER_PRODUCT_ID"));
                    warehouseProductLotBo.set("IN_DATE", new Date());
                    SDK.getBOAPI().createDataBO(IVTConstant.BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT, warehouseProductLotBo, uc);
                }

                //更新产品单位成本
                BO productBo = SDK.getBOAPI().query(IVTConstant.BO_EU_DNIVT_PRODUCT)
                        .addQuery("ID=", warehouseProductLotBo.getString("PRODUCT_ID")).detail();
                // The average cost is only recalculated when the product's OUT_RULE is "1030",
                // the warehouse CATE_ID is "1" and some stock remains after the receipt.
                if (productBo.getString("OUT_RULE").equals("1030") && DBSql.getString("SELECT CATE_ID FROM BO_EU_DNIVT_WAREHOUSE WHERE ID=?", new Object[]{warehouseProductLotBo.getString("WAREHOUSE_ID")}).equals("1") && (oldQuantity + intBenReceive) != 0) {
                    //计算加权平均
                    double UNIT_COST_AVG = Double.parseDouble(productBo.getString("UNIT_COST_AVG"));
                    // Blends the old stock at the old average with this receipt at its UNIT_COST;
                    // e.g. 10 units at 5.0 and 5 received at 8.0 give (50 + 40) / 15 = 6.0. A
                    // negative receipt takes its units out at the receipt's UNIT_COST.
                    UNIT_COST_AVG = ((oldQuantity * UNIT_COST_AVG) + (intBenReceive * Double.parseDouble(bo.getString("UNIT_COST")))) / (oldQuantity + intBenReceive);
                    productBo.set("UNIT_COST_AVG", UNIT_COST_AVG);
                    SDK.getBOAPI().update(IVTConstant.BO_EU_DNIVT_PRODUCT, productBo);
                }
                //新建仓库转移流程BO_EU_DNIVT_TRANSFER
                ProcessInstance warehouseTransferInstance = SDK.getProcessAPI().createBOProcessInstance("obj_e15a8fedeaeb43dc85aa258a7e1cffcf", uc.getUID(), "采购接收-" + warehouseProductLotBo.get("LOT"));
                BO warehouseTransferBo = new BO();
                warehouseTransferBo.setBindId(warehouseTransferInstance.getId());
                warehouseTransferBo.set("PRODUCT_ID", bo.getString("PRODUCT_ID"));
                warehouseTransferBo.set("TO_WAREHOUSE_ID", bo.getString("WAREHOUSE_ID"));
                warehouseTransferBo.set("QUANTITY", bo.getString("BEN_RECEIVE"));
                warehouseTransferBo.set("NOTES", "采购接收");
                warehouseTransferBo.set("TYPE_ID", "1484");
                warehouseTransferBo.set("LOT", warehouseProductLotBo.get("LOT"));
                warehouseTransferBo.set("SN", bo.get("SN"));
                SDK.getBOAPI().createDataBO(IVTConstant.BO_EU_DNIVT_TRANSFER, warehouseTransferBo, uc);
                // Contract cost rows change only when the sub-row carries a CONTRACT_COST_ID.
                if (StringUtils.isNotBlank(bo.getString("CONTRACT_COST_ID"))) {
                    // 获取接收数量
                    DBSql.getMap("select ORDER_PRODUCT_ID,sum(QUANTITY_RECEIVED) QUANTITY_RECEIVED from " + "BO_EU_DNIVT_RECEIVE WHERE  ORDER_PRODUCT_ID=? group by ORDER_PRODUCT_ID",
                            new Object[]{bo.getString("ORDER_PRODUCT_ID")});
                    //更新成本产品关联的合同关联成本待退库数量
                    BO CONTRACT_COST_Detail = SDK.getBOAPI().query(IVTConstant.BO_EU_DNCTT_CONTRACT_COST)
                            .detailById(bo.getString("CONTRACT_COST_ID"));
                    if (null != CONTRACT_COST_Detail) {
                        // Both loops below walk the contract cost's product rows in the order this
                        // query returns them.
                        List<BO> costProductList = SDK.getBOAPI().query(IVTConstant.BO_EU_DNCTT_CONTRACT_COST_PRODUCT)
                                .addQuery("CONTRACT_COST_ID=", CONTRACT_COST_Detail.getId())
                                .list();
                        // intBenReceive is used up inside this loop and is not read again in this
                        // row's iteration. Rows with STATUS_1235 move to STATUS_1236 whole while
                        // the amount left covers them; e.g. receiving 5 against rows of 2 and 4
                        // moves the first row whole, leaving 3, and then splits the second row
                        // into 3 and 1.
                        if (intBenReceive > 0) {
                            //入库
                            for (BO costProductBo : costProductList) {
                                if (IVTConstant.STATUS_1235.equals(costProductBo.getString("STATUS_ID"))) {
                                    String QUANTITY = BigDecimalUtil.isNull(costProductBo.getString("QUANTITY"));
                                    int intQuantity = Integer.valueOf(QUANTITY);
                                    if (intQuantity <= intBenReceive) {
                                        intBenReceive -= intQuantity;
                                        costProductBo.set("STATUS_ID", IVTConstant.STATUS_1236);
                                        SDK.getBOAPI().update(IVTConstant.BO_EU_DNCTT_CONTRACT_COST_PRODUCT, costProductBo);
                                    } else if (intBenReceive < intQuantity) {
                                        costProductBo.set("STATUS_ID", IVTConstant.STATUS_1236);//状态已退库
                                        // The split sets this row to the received amount and the
                                        // new copy, set back to STATUS_1235, to the rest.
                                        costProductBo.set("QUANTITY", intBenReceive);//更新已退库数量
                                        SDK.getBOAPI().update(IVTConstant.BO_EU_DNCTT_CONTRACT_COST_PRODUCT, costProductBo);
                                        //创建一条新的状态为待退库的数据
                                        BO newCostProductBo = new BO();
                                        // setAll copies the saved row's map, including its ID and
                                        // bind id, so both are replaced below before create.
                                        newCostProductBo.setAll(costProductBo.asMap());
                                        final ProcessInstance processInstance = SDK.getProcessAPI().createBOProcessInstance(IVTConstant.obj_6bc913271069455abbd516c556b26d31, uc.getUID(), "");
                                        newCostProductBo.setBindId(processInstance.getId());
                                        newCostProductBo.set("QUANTITY", intQuantity - intBenReceive);//数量
                                        newCostProductBo.setId(UUIDGener.getUUID());//主键
                                        newCostProductBo.set("STATUS_ID", IVTConstant.STATUS_1235);//更改状态为待入库
                                        SDK.getBOAPI().create(IVTConstant.BO_EU_DNCTT_CONTRACT_COST_PRODUCT, newCostProductBo, processInstance, uc);
                                        break;
                                    }
                                    // Ends the walk once the receipt is used up; e.g. receiving
                                    // exactly 2 against a row of 2 leaves 0 and stops here.
                                    if (intBenReceive <= 0) {
                                        break;
                                    }
                                }
                            }
                        } else if (intBenReceive < 0) {
                            //出库
                            int outBenReceive = 0 - intBenReceive;
                            for (BO costProductBo : costProductList) {
                                if (IVTConstant.STATUS_1236.equals(costProductBo.getString("STATUS_ID"))) {
                                    String QUANTITY = BigDecimalUtil.isNull(costProductBo.getString("QUANTITY"));
                                    int intQuantity = Integer.valueOf(QUANTITY);
                                    if (intQuantity <= outBenReceive) {
                                        costProductBo.set("STATUS_ID", IVTConstant.STATUS_1235);
                                        costProductBo.set("QUANTITY", intQuantity);//数量
                                        SDK.getBOAPI().update(IVTConstant.BO_EU_DNCTT_CONTRACT_COST_PRODUCT, costProductBo);
                                        outBenReceive = outBenReceive - intQuantity;
                                        if (outBenReceive <= 0) {
                                            break;
                                        }
                                        continue;
                                    } else {
                                        costProductBo.set("QUANTITY", intQuantity - outBenReceive);//数量
                                        SDK.getBOAPI().update(IVTConstant.BO_EU_DNCTT_CONTRACT_COST_PRODUCT, costProductBo);
                                        //新建一条数量为outBenReceive的记录
                                        BO newCostProductBo = new BO();
                                        // The copy replaces the ID and bind id taken from the
                                        // row's map, as in the receiving branch.
                                        newCostProductBo.setAll(costProductBo.asMap());
                                        final ProcessInstance processInstance = SDK.getProcessAPI().createBOProcessInstance(IVTConstant.obj_6bc913271069455abbd516c556b26d31, uc.getUID(), "");
                                        newCostProductBo.setBindId(processInstance.getId());
                                        newCostProductBo.set("QUANTITY", outBenReceive);//数量
                                        newCostProductBo.setId(UUIDGener.getUUID());//主键
                                        newCostProductBo.set("STATUS_ID", IVTConstant.STATUS_1235);
                                        SDK.getBOAPI().create(IVTConstant.BO_EU_DNCTT_CONTRACT_COST_PRODUCT, newCostProductBo, processInstance, uc);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                }
            }
            //修改订单产品状态
            String orderBindId = DBSql.getString("SELECT BINDID FROM " + IVTConstant.BO_EU_DNIVT_ORDER_PRODUCT + " WHERE ID=?", new Object[]{list.get(0).getString("ORDER_PRODUCT_ID")});
            List<BO> orderProductList = SDK.getBOAPI().query(IVTConstant.BO_EU_DNIVT_ORDER_PRODUCT).bindId(orderBindId).list();
            // count tallies lines whose total received equals their ordered QUANTITY exactly, so
            // an over-received line does not count. exitsReceive records whether any line has a
            // positive total.
            int count = 0;
            boolean exitsReceive = false;//判断是否接收过
            for (BO bo : orderProductList) {
                // These totals now include the receipt records created in the loop above.
                RowMap map = DBSql.getMap("select ORDER_PRODUCT_ID,sum(QUANTITY_RECEIVED) QUANTITY_RECEIVED from " + "BO_EU_DNIVT_RECEIVE WHERE  ORDER_PRODUCT_ID=? group by ORDER_PRODUCT_ID", new Object[]{bo.getString("ID")});
                int QUANTITY_RECEIVED = map == null ? 0 : map.getInt("QUANTITY_RECEIVED");
                if (QUANTITY_RECEIVED > 0) {
                    exitsReceive = true;
                }
                int QUANTITY = Integer.valueOf(BigDecimalUtil.isNull(bo.getString("QUANTITY")));
                if (QUANTITY_RECEIVED == QUANTITY) {
                    count++;
                }
            }
            // All lines exactly received, with at least one line, gives STATUS_2150; no complete
            // line and nothing received gives STATUS_2148; anything else gives STATUS_2149. E.g.
            // lines of 10 and 5 with totals 10 and 0 give a count of 1 with exitsReceive true, so
            // STATUS_2149.
            if (count == orderProductList.size() && count > 0) {
                DBSql.update("UPDATE " + IVTConstant.BO_EU_DNIVT_ORDER + " SET STATUS_ID=" + IVTConstant.STATUS_2150 + " WHERE BINDID=?", new Object[]{orderBindId});
                //更新成本和成本产品状态
                for (BO bo : orderProductList) {
                    //更新成本产品的SN,状态和成本接收数量
                    String sql = "SELECT a.QUANTITY-SUM(ifnull(b.QUANTITY,0)) FROM BO_EU_DNCTT_CONTRACT_COST a LEFT JOIN BO_EU_DNCTT_CONTRACT_COST_PRODUCT b ON a.ID=b.CONTRACT_COST_ID AND b.CLOSED = 0 WHERE a.ID=?";
                    int quantity = DBSql.getInt(sql, new Object[]{bo.getString("CONTRACT_COST_ID")});
                    // The contract cost is set to STATUS_1236 only when nothing is left on it and
                    // the line has a CONTRACT_COST_ID.
                    if (quantity <= 0 && StringUtils.isNotBlank(bo.getString("CONTRACT_COST_ID"))) {
                        BO contractProductBo = SDK.getBOAPI().get(IVTConstant.BO_EU_DNCTT_CONTRACT_COST, bo.getString("CONTRACT_COST_ID"));
                        contractProductBo.set("STATUS_ID", IVTConstant.STATUS_1236);
                        SDK.getBOAPI().update(IVTConstant.BO_EU_DNCTT_CONTRACT_COST, contractProductBo);

                    }
                    //成本采购产品
                    //1.根据orderId查询成本采购产品
                    BO costProduct = SDK.getBOAPI().query(IVTConstant.BO_EU_DNCTT_CONTRACT_COST_PRODUCT)
                            .addQuery("ORDER_ID=", bo.getString("ORDER_ID"))
                            .addQuery("CONTRACT_COST_ID=", bo.getString("CONTRACT_COST_ID")).detail();
                    if (costProduct != null) {
                        costProduct.set("STATUS_ID", "2158");
                        costProduct.set("SN", DBSql.getString("SELECT GROUP_CONCAT(SN) FROM BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT WHERE ORDER_PRODUCT_ID=?", new Object[]{bo.getId()}));
                        // The change is recorded with the updated BO before it is saved.
                        recordFormChanges.record(uc, costProduct, "采购产品接收后更新");
                        SDK.getBOAPI().update(IVTConstant.BO_EU_DNCTT_CONTRACT_COST_PRODUCT, costProduct);
                    }

                }
            } else if (count <= 0 && exitsReceive == false) {
                DBSql.update("UPDATE " + IVTConstant.BO_EU_DNIVT_ORDER + " SET STATUS_ID=" + IVTConstant.STATUS_2148 + " WHERE BINDID=?", new Object[]{orderBindId});
            } else {
                DBSql.update("UPDATE " + IVTConstant.BO_EU_DNIVT_ORDER + " SET STATUS_ID=" + IVTConstant.STATUS_2149 + " WHERE BINDID=?", new Object[]{orderBindId});
            }
        }
        return "";
    }


}

/*
 * Handles the stock steps for a contract cost. These are picking stock for a contract product or
 * service, cancelling a pick, moving a picked product, re-linking received purchase-order stock to
 * a contract cost, and marking a product for shipping. Most actions create a process instance,
 * bind a new BO to its id, store it through the BO API, and return a form URL for the client to
 * open. costServicepick finds a service's cost row and passes it to costPick, which calls
 * getPickSNList to choose serial numbers for the new pick row. ObjToInt turns the SQL and BO
 * values read here into ints.
 */
package com.jalmevik.user.apps.donenow_ctt.controller;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.LogAPI;
import com.evvalio.sdk.local.api.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 合同成本模块相关API和接口
 */
@Controller
public class contractCostController {
    /**
     * Used by costPick to record the stock, available, ordered and picked quantities it reads.
     */
    private static final Logger logger;

    static {
        SDK.getLogAPI();
        // The log API is fetched before the class logger is obtained; its return value is not
        // kept.
        logger = LogAPI.getLogger(contractCostController.class);
    }
    //服务拣货
    @Mapping("com.jalmevik.user.apps.donenow_ctt.costServicepick")
    public ResponseObject costServicepick(UserContext uc,String contractServiceId,String warehouseProductId) throws SQLException{
        // Only the cost row flagged as a service product for this service is looked up, and its ID
        // goes to costPick, so a service pick follows the same quantity rules as a product pick.
        String contractCostId=DBSql.getString("SELECT ID FROM BO_EU_DNCTT_CONTRACT_COST WHERE IS_SERVICE_PRODUCT=1 AND SERVICE_ID=?",new Object[]{contractServiceId});
        return costPick(uc,contractCostId,warehouseProductId);
    }
    //产品拣货
    @Mapping("com.jalmevik.user.apps.donenow_ctt.costpick")
    public ResponseObject costPick(UserContext uc,String contractCostId,String warehouseProductId) throws SQLException{
        // Filled step by step and bound to the process instance once that exists, then stored as
        // the pick record.
        BO newBO=new BO();
        //合同成本编号
        newBO.set("CONTRACT_COST_ID",contractCostId);
        //库存编号
        newBO.set("WAREHOUSE_PRODUCT_ID",warehouseProductId);
        // The stock row supplies product and warehouse, so the pick record carries them without a
        // further lookup.
        BO warhouseProductBO = SDK.getBOAPI().get("BO_EU_DNIVT_WAREHOUSE_PRODUCT", warehouseProductId);
        newBO.set("PRODUCT_ID",warhouseProductBO.get("PRODUCT_ID"));
        newBO.set("WAREHOUSE_ID",warhouseProductBO.get("WAREHOUSE_ID"));
        //库存数量
        int warehouseProductQuantity = ObjToInt(warhouseProductBO.getString("QUANTITY"));
        logger.info("库存数量:"+warehouseProductQuantity);
        //库存可用数量
        int warehouseProductAvailableQuantity = ObjToInt(DBSql.getString("SELECT SUM(AVAILABLE) FROM VIEW_EU_DNINVT_PRODUCT_INVENTORY where ID=?",new Object[]{warehouseProductId}));
        logger.info("可用库存数量:"+warehouseProductAvailableQuantity);

        // A zero or negative count in either figure ends the call before any process instance is
        // created.
        if(warehouseProductAvailableQuantity<=0){
            return ResponseObject.newErrResponse("库存数量不足");
        }
        if(warehouseProductQuantity<=0){
            return ResponseObject.newErrResponse("库存数量不足");
        }
        // The pick is capped by the smaller of on-hand and available stock, e.g. on-hand 10 and
        // available 6 give 6.
        if(warehouseProductAvailableQuantity<=warehouseProductQuantity){
            warehouseProductQuantity=warehouseProductAvailableQuantity;
        }
        int contractCostQuantity = ObjToInt(SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_COST",contractCostId,"QUANTITY"));
        logger.info("合同产品数量:"+contractCostQuantity);
        // Only open rows (CLOSED=0) count as already picked for this cost.
        int contractProductPickQuantity=ObjToInt(DBSql.getString("SELECT SUM(QUANTITY) FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT WHERE CONTRACT_COST_ID=?  AND CLOSED=0",new Object[]{contractCostId}));
        logger.info("已拣货数量:"+contractProductPickQuantity);

        // The instance id binds the pick BO, keys the serial-number rows and the PICKED_SNS
        // update, and opens the form.
        ProcessInstance processInstance = SDK.getProcessAPI().createBOProcessInstance("obj_5670df3b3d164682a9aded38bae2e1be",uc.getUID(),"合同产品拣货单");

        String binidid = processInstance.getId();
        newBO.setBindId(processInstance.getId());

        // What is still to pick is ordered minus picked, e.g. 8 ordered and 3 picked leave 5.
        int quantity = (contractCostQuantity - contractProductPickQuantity);
        // With nothing left to pick, the call ends with an error here.
        if(quantity<=0){
            return ResponseObject.newErrResponse("无需拣货");
        }
        // PICK_QUANTITY is the smaller of what remains and capped stock: remaining 5 with stock 6
        // gives 5, remaining 8 with stock 6 gives 6.
        if(quantity>warehouseProductQuantity){
            newBO.set("PICK_QUANTITY",warehouseProductQuantity);
        }else{
            newBO.set("PICK_QUANTITY",quantity);
        }

        SDK.getBOAPI().create("BO_EU_DNCTT_CONTRACT_PRODUCT_PICK", newBO,processInstance,uc);

        // Serial numbers are chosen for exactly the stored pick quantity; only a successful result
        // with data is written to PICKED_SNS on the row bound to this instance.
        ResponseObject ro=getPickSNList(uc,processInstance.getId(),warehouseProductId, newBO.get("PICK_QUANTITY",int.class));
        if (ro.isOk()&&ro.getData()!=null){
            DBSql.update("UPDATE BO_EU_DNCTT_CONTRACT_PRODUCT_PICK SET PICKED_SNS=? WHERE BINDID=?",new Object[]{ro.getData().toString(),processInstance.getId()});
        }

        // The first character of the form URL is dropped and the rest appended after the portal
        // URL and "/r"; an empty form URL would make substring(1) throw.
        String url = SDK.getFormAPI().getFormURL( "", uc.getSessionId(), binidid, "", 1, "", "", "");
        //当前访问链接
        url = SDK.getPortalAPI().getPortalUrl() + "/r" + url.substring(1);
        ResponseObject responseObject = ResponseObject.newOkResponse();
        responseObject.setData(url);
        return responseObject;
    }


    /**
     * Null or empty input gives 0, and text from the first '.' on is cut, so "12.50" gives 12 and
     * "-3.7" gives -3; any other non-integer text such as "abc" throws NumberFormatException.
     */
    private int ObjToInt(Object o) {
        if(o == null){
            return 0;
        }
        String s = o.toString();
        if(s.equals("")){
            return 0;
        }
        if(s.contains(".")){
            s = s.substring(0,s.indexOf("."));
        }
        return Integer.parseInt(s);
    }
    /**
     * 取消拣货
     */
    @Mapping("com.jalmevik.user.apps.donenow_ctt.costcanclepick")
    public ResponseObject costCanclePick(UserContext uc,String costProductId) throws SQLException{
        // The existing cost product row is the source of the cancel-pick record; its QUANTITY
        // becomes the PICK_QUANTITY to be cancelled.
        BO bo = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_COST_PRODUCT", costProductId);

        BO newBO=new BO();
        ProcessInstance processInstance = SDK.getProcessAPI().createBOProcessInstance("obj_a10ee583a11045d3b0f82f29b81ea1cd",uc.getUID(),"合同产品取消拣货单");
        String binidid = processInstance.getId();
        newBO.setBindId(processInstance.getId());
        newBO.set("PICK_QUANTITY",bo.get("QUANTITY"));
        newBO.set("CONTRACT_COST_ID",bo.get("CONTRACT_COST_ID"));
        newBO.set("WAREHOUSE_ID",bo.get("WAREHOUSE_ID"));
        // The product is not read from the cost product row but from its contract cost row.
        newBO.set("PRODUCT_ID",DBSql.getString("SELECT PRODUCT_ID FROM BO_EU_DNCTT_CONTRACT_COST WHERE ID=?",new Object[]{bo.get("CONTRACT_COST_ID")}));
        // Links the cancel record back to the row being cancelled.
        newBO.set("COST_PRODUCT_ID",bo.getId());
        SDK.getBOAPI().create("BO_EU_DNCTT_CONTRACT_PRODUCT_CANCLEPICK", newBO,processInstance,uc);
        String url = SDK.getFormAPI().getFormURL( "", uc.getSessionId(), binidid, "", 1, "", "", "");
        //当前访问链接
        url = SDK.getPortalAPI().getPortalUrl() + "/r" + url.substring(1);
        ResponseObject responseObject = ResponseObject.newOkResponse();
        responseObject.setData(url);
        return responseObject;
    }
    /**
     * 产品移库
     */
    @Mapping("com.jalmevik.user.apps.donenow_ctt.TransferPro")
    public ResponseObject transferPro(UserContext uc,String costProductId) throws SQLException{
        // Same steps as cancelling a pick, but the quantity goes to QUANTITY and the record goes
        // to the transfer table under its own process.
        BO bo = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_COST_PRODUCT", costProductId);

        BO newBO=new BO();
        ProcessInstance processInstance = SDK.getProcessAPI().createBOProcessInstance("obj_855e0ecd2a0e42dfaf45b3d1fff0c710",uc.getUID(),"合同产品移库单");
        String binidid = processInstance.getId();
        newBO.setBindId(processInstance.getId());

        newBO.set("QUANTITY",bo.get("QUANTITY"));
        newBO.set("CONTRACT_COST_ID",bo.get("CONTRACT_COST_ID"));
        newBO.set("WAREHOUSE_ID",bo.get("WAREHOUSE_ID"));
        newBO.set("PRODUCT_ID",DBSql.getString("SELECT PRODUCT_ID FROM BO_EU_DNCTT_CONTRACT_COST WHERE ID=?",new Object[]{bo.get("CONTRACT_COST_ID")}));
        newBO.set("COST_PRODUCT_ID",bo.getId());
        SDK.getBOAPI().create("BO_EU_CTT_CONTRACT_PRODUCT_TRANSFER", newBO,processInstance,uc);
        String url = SDK.getFormAPI().getFormURL( "", uc.getSessionId(), binidid, "", 1, "", "", "");
        //当前访问链接
        url = SDK.getPortalAPI().getPortalUrl() + "/r" + url.substring(1);
        ResponseObject responseObject = ResponseObject.newOkResponse();
        responseObject.setData(url);
        return responseObject;
    }
    /**
     * 获取拣货序列号
     */
    @Mapping("com.jalmevik.user.apps.donenow_ctt.getPickSNList")
    public ResponseObject getPickSNList(UserContext uc,String bindid,String warehouseProductId,Integer quantity){
        //清除历史数据
        SDK.getBOAPI().removeByBindId("BO_EU_DNCTT_CONTRACT_PRODUCT_PICKSN",bindid);

        // The stock row gives the product and warehouse used by the rule, lot and picked-row
        // lookups below.
        RowMap stockMap= DBSql.getMap("SELECT * FROM BO_EU_DNIVT_WAREHOUSE_PRODUCT WHERE ID=?",new Object[]{warehouseProductId});
        // OUT_RULE sets the lot order: the value "1032" takes the newest lots first (CREATEDATE
        // DESC), any other value or null takes the oldest first.
        String OUT_RULE=DBSql.getString("SELECT OUT_RULE FROM BO_EU_DNIVT_PRODUCT WHERE ID=?",new Object[]{stockMap.getString("PRODUCT_ID")});
        //批次信息
        List<RowMap> lotList = DBSql.getMaps("SELECT b.* FROM bo_eu_dnivt_warehouse_product a JOIN BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT b ON a.BINDID=b.BINDID WHERE b.QUANTITY>0 AND a.ID=? ORDER BY b.CREATEDATE " +
                (OUT_RULE==null||!OUT_RULE.equals("1032")?"ASC":"DESC"),new Object[]{warehouseProductId});

        //已拣货记录
        List<RowMap> pickList = DBSql.getMaps("SELECT a.* from BO_EU_DNCTT_CONTRACT_COST_PRODUCT a JOIN BO_EU_DNCTT_CONTRACT_COST b ON a.CONTRACT_COST_ID=b.ID WHERE a.WAREHOUSE_ID=? AND b.PRODUCT_ID=?",new Object[]{stockMap.getString("WAREHOUSE_ID"),stockMap.getString("PRODUCT_ID")});

        // Collects the serials returned to the caller as a comma-joined string.
        List<String> selectedSns=new ArrayList<>();
        //按出库规则顺序遍历批次
            for(RowMap lotMap:lotList){
                String lotSNs=lotMap.getString("SN");
                // A lot without serials uses up its quantity from what is still needed but adds no
                // serials, e.g. need 5 with a lot of 3 leaves 2.
                if(!StringUtils.isNotBlank(lotSNs)){//此批次无sn的情况
                    int lotQuantity=lotMap.getInt("QUANTITY");
                    if(quantity>lotQuantity){
                        quantity=quantity-lotQuantity;
                    }else{
                        quantity=0;
                    }
                    continue;
                }
                // Holds this lot's serials that appear in no SN list of any cost product row for
                // the same warehouse and product, open or closed; matching is exact text after
                // splitting on commas.
                List<String> lotsns=new ArrayList<>();
                    for(String SN:lotSNs.split(",")){
                        boolean isPicked=false;
                        for(RowMap pickMap:pickList){
                            String pickSNs=pickMap.getString("SN");
                            if (StringUtils.isBlank(pickSNs)){
                                continue;
                            }
                            for (String pickSN:pickSNs.split(",")){
                                if(SN.equals(pickSN)){//序列号有被占用
                                    isPicked=true;
                                    break;
                                }
                            }
                            if(isPicked){
                                break;
                            }
                        }
                        if(!isPicked){
                            lotsns.add(SN);
                        }
                    }
                // When the lot has more free serials than still needed, every free serial of that
                // lot is written as a PICKSN row under the bind id and the need drops to zero.
                // Otherwise they join selectedSns and are subtracted, e.g. need 5 with 3 free
                // leaves 2.
                if(lotsns.size()>quantity){
                    for(String sn:lotsns){
                        BO bo=new BO();
                        bo.set("SN",sn);
                        bo.setBindId(bindid);
                        SDK.getBOAPI().createDataBO("BO_EU_DNCTT_CONTRACT_PRODUCT_PICKSN",bo,uc);
                    }
                           quantity=0;
                }else{
                    quantity=quantity-lotsns.size();
                    selectedSns.addAll(lotsns);
                }
                if(quantity<=0){
                    break;
                }
            }
        // Need left after all lots gives an error with no data, so costPick then skips the
        // PICKED_SNS update.
        if(quantity>0){
            return ResponseObject.newErrResponse("超过最大拣货数量");
        }
        ResponseObject responseObject = ResponseObject.newOkResponse();
        // An empty selection joins to an empty string.
        responseObject.setData(StringUtils.join(selectedSns,","));
        return responseObject;
    }
    @Mapping("com.jalmevik.user.apps.donenow_ctt.reAssociatePurchaseOrder")
    public ResponseObject reAssociatePurchaseOrder(UserContext uc,String contractCostId){
        // detail() yields one order product row for this cost, or null when none exists.
        BO orderProductBO = SDK.getBOAPI().query("BO_EU_DNIVT_ORDER_PRODUCT").addQuery("CONTRACT_COST_ID=",contractCostId).detail();//采购单产品
        if(orderProductBO==null){
            return ResponseObject.newErrResponse("未找到采购单");
        }
        // The order must have status "2150" before any stock is linked.
        if(!DBSql.getString("SELECT STATUS_ID FROM BO_EU_DNIVT_ORDER WHERE ID=?",new Object[]{orderProductBO.getString("ORDER_ID")}).equals("2150")){
            return ResponseObject.newErrResponse("采购单未接收，请在全部产品接收后操作");
        }
        // sns is kept as ",A,B," so each serial can later be removed by replacing ",s," with ",".
        String sns="";
        int orderQuantity=0;
        String movePro="";

        // Lots received from this order product, with their warehouse name and category.
        List<RowMap> lots = DBSql.getMaps("SELECT a.SN,a.QUANTITY,b.NAME,b.CATE_ID FROM BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT a JOIN BO_EU_DNIVT_WAREHOUSE b ON a.WAREHOUSE_ID=b.ID WHERE a.ORDER_PRODUCT_ID=?",new Object[]{orderProductBO.getId()});//库存中采购单产品
        if(lots.size()>0){
            for(RowMap lot:lots){
                String SN = lot.getString("SN");
                String NAME = lot.getString("NAME");
                int QUANTITY = lot.getInt("QUANTITY");
                int CATE_ID=lot.getInt("CATE_ID");
                // Lots in a warehouse whose CATE_ID is not 2 are only described in movePro and are
                // neither counted nor offered as serials.
                if(CATE_ID!=2){
                    if(StringUtils.isNotBlank(SN)){
                        movePro+="产品序列号："+SN+"，数量："+QUANTITY+"已被移动到仓库"+NAME+"，";
                    }else{
                        movePro+="数量："+QUANTITY+"已被移动到仓库"+NAME+"，";
                    }
                    continue;
                }
                if(StringUtils.isNotBlank(SN)){
                    sns+=","+SN;
                }
                orderQuantity+=QUANTITY;
            }
            // The closing comma makes every serial bounded on both sides, e.g. A and B give
            // ",A,B,".
            if(StringUtils.isNotBlank(sns)){
                sns=sns+",";
            }
        }else {
            // No lots at all for the order product means there is nothing to link.
            return ResponseObject.newErrResponse("采购单产品已全部关联，请勿重复操作！");
        }
        if(orderQuantity<=0){
            return ResponseObject.newErrResponse("采购单产品已全部关联，请勿重复操作！");
        }
        // Open cost product rows already linked to the same order and cost.
        List<BO> costProductList = SDK.getBOAPI().query("BO_EU_DNCTT_CONTRACT_COST_PRODUCT").addQuery("ORDER_ID=",orderProductBO.getString("ORDER_ID")).addQuery("CONTRACT_COST_ID=",orderProductBO.getString("CONTRACT_COST_ID")).addQuery("CLOSED=","0").list();
        for(BO costProductBO:costProductList){
            // Each open row's serials are removed and its quantity subtracted, e.g. ",A,B,C," less
            // B gives ",A,C,", and 10 received less 4 linked leaves 6.
            int quantity=Integer.parseInt(costProductBO.get("QUANTITY").toString());
            String sn=costProductBO.getString("SN");
            if(StringUtils.isNotBlank(sns) && StringUtils.isNotBlank(sn)){
                for(String s:sn.split(",")){
                    sns=sns.replace(","+s+",", ",");
                }
            }
            orderQuantity-=quantity;
        }
        if(orderQuantity<=0){
            return ResponseObject.newErrResponse("采购单产品已全部关联，本次操作无效！");
        }
        if(StringUtils.isNotBlank(sns)){
            // Drops the outer commas, so ",A,C," becomes "A,C".
            sns=sns.substring(1,sns.length()-1);
        }
        // The first open row serves as a template, and its ID is cleared so the create call
        // inserts a new row. With no open row, a new received row is linked to the same order and cost.
        BO newCostProductBO;
        if(costProductList.isEmpty()){
            newCostProductBO=new BO();
            newCostProductBO.set("ORDER_ID",orderProductBO.getString("ORDER_ID"));
            newCostProductBO.set("CONTRACT_COST_ID",orderProductBO.getString("CONTRACT_COST_ID"));
            newCostProductBO.set("STATUS_ID","2158");
            newCostProductBO.set("WAREHOUSE_ID",orderProductBO.get("WAREHOUSE_ID"));
            newCostProductBO.set("CLOSED","0");
        }else{
            newCostProductBO=costProductList.get(0);
        }
        newCostProductBO.set("SN",sns);
        newCostProductBO.set("QUANTITY",orderQuantity);
        // The empty ID lets create insert a new row instead of reusing the template's.
        newCostProductBO.set("ID","");
        // The new row is bound to its own process instance.
        ProcessInstance processInstance = SDK.getProcessAPI().createBOProcessInstance("obj_6bc913271069455abbd516c556b26d31",uc.getUID(),"合同产品物流管理");
        newCostProductBO.setBindId(processInstance.getId());
        SDK.getBOAPI().create("BO_EU_DNCTT_CONTRACT_COST_PRODUCT",newCostProductBO,processInstance,uc);
        // The link is still made and reported OK, but the message lists the lots found in other
        // warehouses.
        if(StringUtils.isNotBlank(movePro)){
            return ResponseObject.newOkResponse("采购单产品已全部关联，但存在已移动的仓库产品，请重新关联！"+movePro);
        }
        return ResponseObject.newOkResponse();
    }

    /**
     * 发运产品
     */
    @Mapping("com.jalmevik.user.apps.donenow_ctt.costProductShip")
    public ResponseObject costProductShip(UserContext uc,String bindid){
        // The cost product row is found by its process bind id.
        BO costProductBO = SDK.getBOAPI().getByProcess("BO_EU_DNCTT_CONTRACT_COST_PRODUCT", bindid);
        // IS_SHIP "2" is rejected, and only status "2157" or "2158" may proceed.
        if(costProductBO.getString("IS_SHIP").equals("2")){
            return ResponseObject.newErrResponse("该产品已配送，请勿重复操作！");
        }
        if(!(costProductBO.getString("STATUS_ID").equals("2157") || costProductBO.getString("STATUS_ID").equals("2158"))){
            return ResponseObject.newErrResponse("该产品状态不是待配送或已拣货，请勿操作！");
        }
        // IS_SHIP becomes "1", the current quantity is kept in OLD_QUANTITY, the shipping type is
        // cleared and the serials are copied to SHIPPING_SN, all in one update.
        costProductBO.set("IS_SHIP","1");
        costProductBO.set("OLD_QUANTITY",costProductBO.get("QUANTITY"));
        costProductBO.set("SHIPPING_TYPE_ID",null);
        costProductBO.set("SHIPPING_SN",costProductBO.get("SN"));
        SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_COST_PRODUCT",costProductBO);

        // A relative URL is built from the session and bind ids so the client opens this row's
        // form.
        String url = "./w?appId=com.jalmevik.user.apps.donenow_ctt&msaAppId=com.jalmevik.user.apps.donenow_ctt&sid="+uc.getSessionId()+"&cmd=CLIENT_DW_FORM_OPENPAGE&bindid="+bindid;
        ResponseObject responseObject = ResponseObject.newOkResponse();
        responseObject.setData(url);
        return responseObject;
    }
}

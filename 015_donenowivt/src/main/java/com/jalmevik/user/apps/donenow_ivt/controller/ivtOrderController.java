/*
 * Provides the web actions behind purchasing and shipping inventory. They auto-fill purchase-order
 * product rows from a vendor's products, and look up product and tax data. They ship and unship
 * contract cost products, moving warehouse stock and serial numbers in one transaction and writing
 * a transfer record for each product. They feed the packing and picking print pages and render a
 * purchase-order view. They also build a purchase-order process from contract costs, and record a
 * timestamp in formStatusCache. The class keeps no fields, so actions share state only through the
 * database, the BO/process APIs and that cache.
 */
package com.jalmevik.user.apps.donenow_ivt.controller;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.donenow_ivt.cache.formStatusCache;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless controller: each mapped method works only from its arguments, the caller's UserContext
 * and database reads, so calls may run in any order.
 */
@Controller
public class ivtOrderController {

    //自动填充厂商产品
    @Mapping("com.jalmevik.user.apps.donenow_ivt.addVendorProduct")
    public ResponseObject addVendorProduct(UserContext uc,String vendorAccountId,String bindId,String processDefId,String warehouseProductIds,int type) {
        // The type==1 clause is appended inside the subquery, whose parenthesis is only closed on
        // the next lines, so it narrows the vendor links to default ones. CLOSED=0 applies to the
        // products themselves.
        String sql = "select * from bo_eu_dnivt_product where id in(select product_id from bo_eu_dnivt_product_vendor where vendor_account_id=?";
        if(type==1){
            sql+=" and is_default=1 ";
        }
        sql+=" ) and CLOSED=0";
        List<RowMap> list = DBSql.getMaps(sql,vendorAccountId);
        // No matching product ends the call before any JSON is parsed or any row is written.
        if(list.isEmpty()){
            return ResponseObject.newErrResponse("无数据");
        }
        List<JSONObject> warehouseProductIdsMap = new ArrayList<>();
        // warehouseProductIds is a JSON array of objects that carry PRODUCT_ID and WAREHOUSE_ID,
        // describing rows already on the order. Null, empty and the literal "[]" all leave the
        // list empty, so no product is skipped below.
        if(warehouseProductIds!=null&&!warehouseProductIds.isEmpty()&&!warehouseProductIds.equals("[]")){
            JSONArray warehouseProductIdsArray = JSONArray.parseArray(warehouseProductIds);
            for (int i = 0; i < warehouseProductIdsArray.size(); i++) {
                warehouseProductIdsMap.add(warehouseProductIdsArray.getJSONObject(i));
            }
        }
        int cnt = 0;
        for (RowMap map : list) {
            // Loads every warehouse row of this product. The computed bin column is not read
            // further down.
            List<RowMap> lctList = DBSql.getMaps("select id,warehouse_id,product_id,quantity,quantity_minimum,quantity_maximum,(select name from bo_eu_dnivt_warehouse where id=warehouse_id) as bin from bo_eu_dnivt_warehouse_product where product_id=? ", map.getString("ID"));
            if(lctList!=null&&!lctList.isEmpty()){
                boolean isExist = false;
                // A product is skipped as a whole when any selected entry has the same product and
                // a warehouse in which this product is stocked. Example: selected [{PRODUCT_ID:P1,
                // WAREHOUSE_ID:W2}] with P1 stocked in W1 and W2 means no row is created for P1 at
                // all, not even for W1.
                if(!warehouseProductIdsMap.isEmpty()){
                    for (int j = 0; j < warehouseProductIdsMap.size(); j++) {
                        String selectedWarehouseId = warehouseProductIdsMap.get(j).getString("WAREHOUSE_ID");
                        if (warehouseProductIdsMap.get(j).getString("PRODUCT_ID").equals(map.getString("ID"))&&lctList.stream().anyMatch(lct -> lct.getString("WAREHOUSE_ID") != null && lct.getString("WAREHOUSE_ID").equals(selectedWarehouseId))) {
                            isExist = true;
                        }
                    }
                }
                if(isExist){
                    continue;
                }
                // One order-product row is created per warehouse that stocks the product, so a
                // product kept in three warehouses yields three rows.
                for (RowMap rowMap:lctList){
                    cnt++;
                    BO bo = new BO();
                    bo.setBindId(bindId);
                    bo.setProcessDefId(processDefId);
                    bo.set("PRODUCT_ID", map.getString("ID"));
                    bo.set("NAME", map.getString("NAME"));
                    bo.set("PRODUCT_NAME", map.getString("NAME"));
                    bo.set("WAREHOUSE_ID", rowMap.getString("WAREHOUSE_ID"));
                    // The suggested quantity is the refill amount up to the maximum. Example:
                    // QUANTITY_MAXIMUM 50 and QUANTITY 30 give 20. A warehouse at or above its
                    // maximum gives 0 or a negative value, because nothing filters it.
                    bo.set("QUANTITY",rowMap.getInt("QUANTITY_MAXIMUM")-rowMap.getInt("QUANTITY"));
                    bo.set("UNIT_COST", map.getString("UNIT_COST"));
                    //自动填充标记
                    bo.set("WAS_AUTO_FILLED", 1);
                    // Each row is created through the call without a connection argument, bound to
                    // the caller's bindId and processDefId. The rows do not share one transaction
                    // here.
                    SDK.getBOAPI().createDataBO("BO_EU_DNIVT_ORDER_PRODUCT", bo, uc);
                }
            }
        }
        // cnt counts created rows, not matched products. If every product was skipped or had no
        // warehouse rows, the same error is returned as for an empty query.
        if(cnt==0) {
            return ResponseObject.newErrResponse("无数据");
        }
        return ResponseObject.newOkResponse();
    }

    /**
     * 获取产品信息
     * @param uc
     * @param productId
     * @return
     */
    @Mapping("com.jalmevik.user.apps.donenow_ivt.getProductInfo")
    public ResponseObject getProductInfo(UserContext uc,String productId) {
        // Looks up the product by primary key. A missing id yields the error response instead of
        // empty data.
        String sql = "select * from bo_eu_dnivt_product where id=?";
        RowMap map = DBSql.getMap(sql,productId);
        if(map==null){
            return ResponseObject.newErrResponse("无数据");
        }
        // Only name, unit cost and unit price are returned, all as strings.
        Map<String, Object> result = new HashMap<>();
        result.put("NAME",map.getString("NAME"));
        result.put("UNIT_COST",map.getString("UNIT_COST"));
        result.put("UNIT_PRICE",map.getString("UNIT_PRICE"));
        ResponseObject responseObject = ResponseObject.newOkResponse();
        responseObject.setData(result);
        return responseObject;
    }

    /**
     * 获取税率信息
     * @param uc
     * @param taxId
     * @return
     */
    @Mapping("com.jalmevik.user.apps.donenow_ivt.getTaxInfo")
    public ResponseObject getTaxInfo(UserContext uc,String taxId) {
        // The tax category is looked up in the general table 44 of the caller's company, and only
        // active and open entries count. EXT1 holds the rate.
        String sql = "select OID,NAME,EXT1 from bo_eu_dnd_general where is_active=1 and closed=0  and general_table_id=44 and orgid=? and oid=?";
        RowMap map = DBSql.getMap(sql,uc.getCompanyModel().getId(),taxId);
        if(map==null){
            return ResponseObject.newErrResponse("无数据");
        }
        Map<String, Object> result = new HashMap<>();
        // The id comes back under the lower-case key taxId, while the other keys are upper case,
        // so callers must read it by that exact name.
        result.put("taxId",map.getString("OID"));
        result.put("NAME",map.getString("NAME"));
        result.put("TAX_RATE",map.getString("EXT1"));
        ResponseObject responseObject = ResponseObject.newOkResponse();
        responseObject.setData(result);
        return responseObject;
    }

    /**
     * 批量配送，采购（转库存）
     * @param uc
     * @param costPdtIds 合同成本产品表 id集合
     * @return
     */
    @Mapping("com.jalmevik.user.apps.donenow_ivt.purchaseShip")
    public ResponseObject purchaseShip(UserContext uc,String costPdtIds) throws SQLException {
        // costPdtIds is a comma-separated list of contract cost product ids, such as "a,b,c".
        if (StringUtils.isBlank(costPdtIds)){
            return ResponseObject.newErrResponse("无数据");
        }
        // The whole list is bound as one parameter and matched with FIND_IN_SET. The separators
        // must be bare commas, because an id written after ", " will not match.
        List<RowMap> pdtList = DBSql.getMaps("select ID,STATUS_ID from bo_eu_dnctt_contract_cost_product where FIND_IN_SET(id,?)", costPdtIds);
        if (pdtList.isEmpty()){
            return ResponseObject.newErrResponse("无数据");
        }
        // All rows are checked before any write. One row not in status "2158" rejects the whole
        // batch, so a batch never ships part of its rows.
        for (RowMap pdtMap : pdtList) {
            if (!pdtMap.getString("STATUS_ID").equals("2158")){
                return ResponseObject.newErrResponse("该订单状态不是待配送");
            }
        }
        // One connection with auto-commit off carries the status, cost, transfer and stock writes,
        // so they commit together or roll back together.
        Connection conn = null;
        try {
            conn= DBSql.open();
            conn.setAutoCommit(false);
            for (RowMap pdtMap : pdtList) {
                //修改配送状态为已配送
                pdtMap.put("STATUS_ID", "2159");
                BO pdtBO = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_COST_PRODUCT",pdtMap.getString("ID"));
                //配送时间
                pdtBO.set("SHIPPING_TIME", new Date());
                pdtBO.set("STATUS_ID", "2159");
                SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_COST_PRODUCT",pdtBO,conn);
                // The select above fetched only ID and STATUS_ID. Merging the full BO gives pdtMap
                // the CONTRACT_COST_ID, QUANTITY and WAREHOUSE_ID fields read in the steps after
                // this.
                pdtMap.putAll(pdtBO.asMap());
                String PRODUCT_ID = DBSql.getString("select PRODUCT_ID from BO_EU_DNCTT_CONTRACT_COST where ID=?",pdtBO.getString("CONTRACT_COST_ID"));
                pdtMap.put("PRODUCT_ID",PRODUCT_ID);
                BO costBO = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_COST",pdtMap.getString("CONTRACT_COST_ID"));
                //如果合同成本的所有产品都已配送，则修改合同成本状态为已完成
                if (DBSql.getInt(conn,"select count(1) from bo_eu_dnctt_contract_cost_product where contract_cost_id=? and status_id<>2159",pdtMap.getString("CONTRACT_COST_ID"))==0) {
                    costBO.set("STATUS_ID", "1237");
                    SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_COST",costBO,conn);
                }
                //新建库存转移
                ProcessInstance processInstance = SDK.getProcessAPI().createBOProcessInstance("obj_e15a8fedeaeb43dc85aa258a7e1cffcf", uc.getUID(), "产品配送转移库存");
                BO boTransfer = new BO();
                boTransfer.setBindId(processInstance.getId());
                boTransfer.set("PRODUCT_ID", costBO.getString("PRODUCT_ID"));
                boTransfer.set("TYPE_ID", "1482");
                boTransfer.set("QUANTITY", pdtMap.getInt("QUANTITY"));
                boTransfer.set("FROM_WAREHOUSE_ID", pdtMap.getString("WAREHOUSE_ID"));
                // The receiving account is looked up only when the cost has a contract.
                // TO_CONTRACT_ID is written either way, blank or not.
                if (StringUtils.isNotBlank(costBO.getString("CONTRACT_ID"))){
                    boTransfer.set("TO_ACCOUNT_ID", DBSql.getString("select account_id from bo_eu_dnctt_contract where id=?",costBO.getString("CONTRACT_ID")));
                }
                boTransfer.set("TO_CONTRACT_ID", costBO.getString("CONTRACT_ID"));
                SDK.getBOAPI().create("BO_EU_DNIVT_TRANSFER", boTransfer,processInstance,uc,conn);
                //修改仓库库存
                BO lctPdtBO = SDK.getBOAPI().query("BO_EU_DNIVT_WAREHOUSE_PRODUCT").addQuery("PRODUCT_ID=", costBO.getString("PRODUCT_ID")).addQuery("WAREHOUSE_ID=", pdtMap.getString("WAREHOUSE_ID")).connection(conn).detail();
                if (lctPdtBO!=null) {
                    // Stock is reduced by the shipped quantity. Example: 10 on hand minus 3
                    // shipped gives 7. Nothing keeps the result at zero or above.
                    lctPdtBO.set("QUANTITY", lctPdtBO.get("QUANTITY",Integer.class) - pdtMap.getInt("QUANTITY"));
                    SDK.getBOAPI().update("BO_EU_DNIVT_WAREHOUSE_PRODUCT",lctPdtBO,conn);
                    // The serials here come from the separate serial table keyed by the cost
                    // product. Unshipping reads the SN column of the cost product row instead.
                    List<String> sns = DBSql.getList("select sn from bo_eu_dnctt_contract_cost_product_sn where contract_cost_product_id=?",String.class,pdtMap.getString("ID"));
                    if (sns!=null&&!sns.isEmpty()) {
                        for (String sn : sns) {
                            //删除仓库产品sn中的sn，并向仓库转移记录中插入sn
                            BO lctPdtSnBO = SDK.getBOAPI().query("BO_EU_DNIVT_WAREHOUSE_PRODUCT_SN").addQuery("sn=", sn).addQuery("warehouse_product_id=", lctPdtBO.getId()).detail();
                            if (lctPdtSnBO!=null) {
                                // Each serial found in the warehouse is removed from stock and
                                // then recorded against the transfer. boTransfer.getId() is read
                                // after the create call, which supplies the link id.
                                SDK.getBOAPI().remove("BO_EU_DNIVT_WAREHOUSE_PRODUCT_SN",lctPdtSnBO.getId(),conn);
                            }
                            BO boTransferSn = new BO();
                            boTransferSn.setBindId(processInstance.getId());
                            boTransferSn.set("SN", sn);
                            boTransferSn.set("TRANSFER_ID", boTransfer.getId());
                            SDK.getBOAPI().create("BO_EU_DNIVT_TRANSFER_SN",boTransferSn,processInstance,uc,conn);
                        }
                    }
                }
            }
            conn.commit();
        } catch (SQLException e) {
            conn.rollback();
            return ResponseObject.newErrResponse("配送失败");
        }finally {
            if (conn!=null){
                conn.close();
            }
        }

        return ResponseObject.newOkResponse();
    }

    /**
     * 取消配送
     * @param uc
     * @param costPdtIds 合同成本产品表 id集合
     * @return
     */
    @Mapping("com.jalmevik.user.apps.donenow_ivt.purchaseUnShip")
    public ResponseObject purchaseUnShip(UserContext uc,String costPdtIds) throws SQLException {
        if (StringUtils.isBlank(costPdtIds)){
            return ResponseObject.newErrResponse("无数据");
        }
        // Unlike the ship query, this select already fetches the quantity, warehouse, serial list
        // and linked shipping cost id that the loop needs.
        List<RowMap> pdtList = DBSql.getMaps("select ID,STATUS_ID,CONTRACT_COST_ID,QUANTITY,WAREHOUSE_ID,SN,SHIPPING_CONTRACT_COST_ID from bo_eu_dnctt_contract_cost_product where FIND_IN_SET(ID,?)", costPdtIds);
        if (pdtList.isEmpty()){
            return ResponseObject.newErrResponse("无数据");
        }
        for (RowMap pdtMap : pdtList) {
            // The constant is compared first, so a null status is rejected as not shipped rather
            // than failing.
            if (!"2159".equals(pdtMap.getString("STATUS_ID"))){
                return ResponseObject.newErrResponse("该订单状态不是已配送");
            }
        }
        Connection conn = null;
        try {
            conn= DBSql.open();
            conn.setAutoCommit(false);
            for (RowMap pdtMap : pdtList) {
                BO pdtBO = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_COST_PRODUCT",pdtMap.getString("ID"));
                String PRODUCT_ID = DBSql.getString("select PRODUCT_ID from BO_EU_DNCTT_CONTRACT_COST where ID=?",pdtBO.getString("CONTRACT_COST_ID"));
                // Reverses the ship step: status back to "2158", shipping time cleared and IS_SHIP
                // set to 0.
                pdtBO.set("STATUS_ID", "2158");
                pdtBO.set("SHIPPING_TIME", null);
                pdtBO.set("IS_SHIP", 0);
                SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_COST_PRODUCT", pdtBO,conn);
                BO costBO = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_COST", pdtBO.getString("CONTRACT_COST_ID"));
                // Only a cost in "1237" is set back to "1236". A cost in any other status is left
                // unchanged.
                if (costBO.getString("STATUS_ID").equals("1237")){
                    costBO.set("STATUS_ID", "1236");
                    SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_COST",costBO,conn);
                }
                // The reversal is also logged as a transfer, in a new process instance, with the
                // same TYPE_ID and source warehouse as the ship step. The comma-separated serial
                // list is copied onto it.
                ProcessInstance processInstance = SDK.getProcessAPI().createBOProcessInstance("obj_e15a8fedeaeb43dc85aa258a7e1cffcf", uc.getUID(), "取消配送新建库存转移");
                BO tsf = new BO();
                tsf.setBindId(processInstance.getId());
                tsf.set("PRODUCT_ID", PRODUCT_ID);
                tsf.set("TYPE_ID", "1482");
                tsf.set("QUANTITY", pdtBO.get("QUANTITY"));
                tsf.set("FROM_WAREHOUSE_ID", pdtBO.getString("WAREHOUSE_ID"));
                if (StringUtils.isNotBlank(costBO.getString("CONTRACT_ID"))){
                    tsf.set("TO_ACCOUNT_ID", DBSql.getString("select account_id from bo_eu_dnctt_contract where id=?", costBO.getString("CONTRACT_ID")));
                }
                tsf.set("TO_CONTRACT_ID", costBO.getString("CONTRACT_ID"));
                tsf.set("SN", pdtMap.getString("SN"));
                SDK.getBOAPI().create("BO_EU_DNIVT_TRANSFER",tsf,processInstance,uc,conn);
                BO lctPdtBO = SDK.getBOAPI().query("BO_EU_DNIVT_WAREHOUSE_PRODUCT").addQuery("PRODUCT_ID=",  PRODUCT_ID).addQuery("WAREHOUSE_ID=", pdtBO.getString("WAREHOUSE_ID")).connection(conn).detail();
                if (lctPdtBO != null) {
                    // The SN column is a comma-separated list. Each serial in it is returned to
                    // the lot that recorded it as shipped.
                    String sns = pdtMap.getString("SN");
                    if (sns != null && !sns.isEmpty()) {
                        String[] arrSns = sns.split(",");
                        for (String sn : arrSns) {
                            // SN作为字符串字面量拼入条件，转义引号和反斜杠
                            String quotedSn = "'" + sn.replace("\\", "\\\\").replace("'", "''") + "'";
                            // The lot is found by the stock row's bind id together with a
                            // FIND_IN_SET test on SHIPPED_SN. That test is passed as the whole
                            // condition text, with a null value. A serial that no lot lists as
                            // shipped is skipped.
                            BO lctPdtLotBO = SDK.getBOAPI().query("BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT").addQuery("BINDID=", lctPdtBO.getBindId()).addQuery("FIND_IN_SET(" + quotedSn + ",SHIPPED_SN)", (String)null).connection(conn).detail();
                            if (lctPdtLotBO == null) {
                                continue;
                            }
                            // Each returned serial adds 1 to the lot quantity and moves from
                            // SHIPPED_SN to SN. Example: SN "X" and SHIPPED_SN "A,B,C" with serial
                            // B give SN "X,B" and SHIPPED_SN "A,C".
                            lctPdtLotBO.set("QUANTITY", Integer.parseInt(lctPdtLotBO.getString("QUANTITY")) + 1);
                            String lostSN = lctPdtLotBO.getString("SN");
                            if (StringUtils.isNotBlank(lostSN)) {
                                lctPdtLotBO.set("SN", lostSN + "," + sn);
                            } else {
                                lctPdtLotBO.set("SN", sn);
                            }

                            String lostShippedSN = lctPdtLotBO.getString("SHIPPED_SN");
                            // SHIPPED_SN is non-null here, because the lot was found through
                            // FIND_IN_SET on that column.
                            String[] lostShippedSNs = lostShippedSN.split(",");
                            List<String> lostShippedSNsList = new ArrayList<>();
                            for (String lostShippedSNsItem : lostShippedSNs) {
                                if (!lostShippedSNsItem.equals(sn)) {
                                    lostShippedSNsList.add(lostShippedSNsItem);
                                }
                            }

                            lostShippedSN = StringUtils.join(lostShippedSNsList.toArray(), ",");
                            lctPdtLotBO.set("SHIPPED_SN", lostShippedSN);
                            SDK.getBOAPI().update("BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT", lctPdtLotBO,conn);
                        }

                        // The whole serial list is appended to the stock row once, after the loop,
                        // whether or not a lot matched each serial.
                        String wpsn = lctPdtBO.getString("SN");
                        if (StringUtils.isNotBlank(wpsn)) {
                            lctPdtBO.set("SN", wpsn + "," + sns);
                        } else {
                            lctPdtBO.set("SN", sns);
                        }
                    }

                    // The cost product's quantity is added back for serial and non-serial items
                    // alike. Example: 7 on hand plus 3 returned gives 10.
                    lctPdtBO.set("QUANTITY", lctPdtBO.get("QUANTITY", Integer.class) + pdtBO.get("QUANTITY", Integer.class));
                    SDK.getBOAPI().update("BO_EU_DNIVT_WAREHOUSE_PRODUCT", lctPdtBO,conn);
                }
                //关闭关联的配送合同成本产品
                if (StringUtils.isNotBlank(pdtMap.getString("SHIPPING_CONTRACT_COST_ID"))) {
                    DBSql.update(conn,"update BO_EU_DNCTT_CONTRACT_COST_PRODUCT set CLOSED=1 where ID=?",pdtMap.getString("SHIPPING_CONTRACT_COST_ID"));
                }
            }
           conn.commit();
        } catch (SQLException e) {
            conn.rollback();
            return ResponseObject.newErrResponse("取消配送失败");
        }finally {
            if (conn!=null){
                conn.close();
            }
        }
        return ResponseObject.newOkResponse();
    }

    /**
     * 配送单打印
     * @param uc
     * @param costPdtIds 合同成本产品表 id集合
     * @return
     */
    @Mapping("com.jalmevik.user.apps.donenow_ivt.printPackingList")
    public String printPackingList(UserContext uc,String costPdtIds) {
        // The model for the packing page holds the session identity, the raw id list and a JSON
        // array of {ACCOUNT_ID, ACCOUNT_NAME}. The data itself is served separately by
        // getCostProductPackList.
        Map<String,Object> map = new HashMap<>();
        map.put("uid",uc.getUID());
        map.put("sid",uc.getSessionId());
        map.put("costPdtIds",costPdtIds);
        // The inner join with the account table drops costs whose ACCOUNT_ID matches no account.
        // DISTINCT leaves one entry per account.
        List<RowMap> accountList =  DBSql.getMaps("select DISTINCT a.ACCOUNT_ID,c.NAME as ACCOUNT_NAME from  bo_eu_dnctt_contract_cost a join bo_eu_dnctt_contract_cost_product b on a.id=b.contract_cost_id JOIN bo_eu_dncrm_account c ON a.ACCOUNT_ID=c.ID where  FIND_IN_SET(b.id,?)",costPdtIds);
        map.put("accountList", JSON.toJSONString(accountList));
        return HtmlPageTemplate.merge("PrintPackingList.html", map);
    }

    /**
     * 捡货单打印
     * @param uc
     * @param costPdtIds
     * @return
     */
    @Mapping("com.jalmevik.user.apps.donenow_ivt.printPickingList")
    public String printPickingList(UserContext uc, String costPdtIds) {
        // Builds the same model as printPackingList, including the account query, but merges it
        // into the picking-list template.
        Map<String,Object> map = new HashMap<>();
        map.put("uid",uc.getUID());
        map.put("sid",uc.getSessionId());
        map.put("costPdtIds",costPdtIds);
        List<RowMap> accountList =  DBSql.getMaps("select DISTINCT a.ACCOUNT_ID,c.NAME as ACCOUNT_NAME from  bo_eu_dnctt_contract_cost a join bo_eu_dnctt_contract_cost_product b on a.id=b.contract_cost_id JOIN bo_eu_dncrm_account c ON a.ACCOUNT_ID=c.ID where  FIND_IN_SET(b.id,?)",costPdtIds);
        map.put("accountList", JSON.toJSONString(accountList));
        return HtmlPageTemplate.merge("PrintPickingList.html", map);
    }

    /**
     * 获取配送单数据，按客户和收货地址分组
     * @param uc
     * @param costPdtIds
     * @return
     */
    @Mapping("com.jalmevik.user.apps.donenow_ivt.getCostProductPackList")
    public ResponseObject getCostProductPackList(UserContext uc,String costPdtIds,String accountId) {
        // Groups the selected cost products by resolved account and ship-to location. Account
        // falls back contract, then project, then task. Ship-to is the purchase order's location
        // if set. Otherwise the CASE applies, where AND binds tighter than OR: the account's
        // default location when ship-to uses the account, or uses a billing address that uses the
        // account. It is the bill-to location when ship-to uses billing but billing does not use
        // the account, and the ship-to location in every other case. CONTRACT_COST_IDS holds the
        // grouped cost product ids (OP.ID).
        String sql = "SELECT T.ACCOUNT_NAME,( SELECT CONCAT( IFNULL(( SELECT CNNAME FROM BO_ACT_DICT_KV_ITEM WHERE ITEMNO = X.DISTRICT_ID AND DICTKEY = 'GB.ADDR'), '' ), IFNULL( X.ADDRESS, '' ), IFNULL( X.ADDITIONAL_ADDRESS, '' ), ' ', IFNULL( X.POSTAL_CODE, '' )) FROM BO_EU_DNCRM_LOCATION X WHERE X.ID = T.SHIP_TO ) AS SHIP_TO_ADDRESS, T.ACCOUNT_ID, T.SHIP_TO, GROUP_CONCAT( T.ID ) AS CONTRACT_COST_IDS FROM ( SELECT OP.ID, IFNULL( C.ACCOUNT_ID, IFNULL( P.ACCOUNT_ID, T.ACCOUNT_ID )) AS ACCOUNT_ID, ( SELECT NAME FROM CRM_ACCOUNT WHERE ID = IFNULL( C.ACCOUNT_ID, IFNULL( P.ACCOUNT_ID, T.ACCOUNT_ID ))) ACCOUNT_NAME, IFNULL(( SELECT LOCATION_ID FROM BO_EU_DNIVT_ORDER WHERE ID = OP.ORDER_ID ),( CASE WHEN SO.SHIP_TO_USE_ACCOUNT_ADDRESS = 1 OR SO.SHIP_TO_USE_BILL_TO_ADDRESS = 1 AND SO.BILL_TO_USE_ACCOUNT_ADDRESS = 1 THEN ( SELECT ID FROM CRM_LOCATION WHERE IS_DEFAULT = 1 AND ACCOUNT_ID = IFNULL( C.ACCOUNT_ID, IFNULL( P.ACCOUNT_ID, T.ACCOUNT_ID ))) WHEN SO.SHIP_TO_USE_BILL_TO_ADDRESS = 1 AND SO.BILL_TO_USE_ACCOUNT_ADDRESS = 0 THEN SO.BILL_TO_LOCATION_ID ELSE SO.SHIP_TO_LOCATION_ID END )) SHIP_TO FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT OP JOIN BO_EU_DNCTT_CONTRACT_COST B ON OP.CONTRACT_COST_ID = B.ID JOIN BO_EU_DNIVT_PRODUCT A ON B.PRODUCT_ID = A.ID LEFT JOIN BO_EU_DNCTT_CONTRACT C ON C.ID = B.CONTRACT_ID LEFT JOIN BO_EU_DNPRO_PROJECT P ON P.ID = B.PROJECT_ID LEFT JOIN BO_EU_DNSDK_TASK T ON T.ID = B.TASK_ID LEFT JOIN BO_EU_DNCRM_SALES_ORDER SO ON B.OPPORTUNITY_ID = SO.OPPORTUNITY_ID WHERE FIND_IN_SET(OP.ID,?) AND  (C.ACCOUNT_ID=? OR P.ACCOUNT_ID=? OR T.ACCOUNT_ID=?) ) T GROUP BY T.ACCOUNT_ID, T.SHIP_TO";
        // accountId fills the three account placeholders, so a row counts when its contract,
        // project or task belongs to the account.
        List<RowMap> maps = DBSql.getMaps(sql,costPdtIds,accountId,accountId,accountId);
        for (RowMap map:maps){
            // The sales address is the first non-null order location among the group's products,
            // formatted as district name, address, additional address, a space, then postal code.
            // Each missing part becomes an empty string.
            String SALES_ADDRESS = DBSql.getString("SELECT CONCAT( IFNULL(( SELECT CNNAME FROM BO_ACT_DICT_KV_ITEM WHERE ITEMNO = X.DISTRICT_ID AND DICTKEY = 'GB.ADDR'), '' ), IFNULL( X.ADDRESS, '' ), IFNULL( X.ADDITIONAL_ADDRESS, '' ), ' ', IFNULL( X.POSTAL_CODE, '' )) AS ADDRESS FROM BO_EU_DNCRM_LOCATION X WHERE X.ID =( SELECT B.LOCATION_ID FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT A JOIN BO_EU_DNIVT_ORDER B ON A.ORDER_ID = B.ID WHERE FIND_IN_SET(A.ID,?)  AND B.LOCATION_ID IS NOT NULL LIMIT 1 )",map.get("CONTRACT_COST_IDS"));
            map.put("SALES_ADDRESS",SALES_ADDRESS);
            //获取这些合同成本的合同、项目和任务
            List<RowMap> accountCosts = DBSql.getMaps("SELECT A.ID,A.CONTRACT_ID,A.PROJECT_ID,A.TASK_ID FROM  BO_EU_DNCTT_CONTRACT_COST  A JOIN BO_EU_DNCTT_CONTRACT_COST_PRODUCT B ON A.ID=B.CONTRACT_COST_ID WHERE FIND_IN_SET(B.ID,?) ", map.get("CONTRACT_COST_IDS"));
            String CONTRACT_INFO = null;
            String PROJECT_INFO = null;
            String TASK_INFO = null;
            if(!accountCosts.isEmpty()){
                List<String> contractIds = new ArrayList<>();
                List<String> projectIds = new ArrayList<>();
                List<String> taskIds = new ArrayList<>();
                for(RowMap accountCost:accountCosts){
                    if(accountCost.get("CONTRACT_ID")!=null&&StringUtils.isNotBlank(accountCost.getString("CONTRACT_ID"))){
                        contractIds.add(accountCost.getString("CONTRACT_ID"));
                    }
                    if(accountCost.get("PROJECT_ID")!=null&&StringUtils.isNotBlank(accountCost.getString("PROJECT_ID"))){
                        projectIds.add(accountCost.getString("PROJECT_ID"));
                    }
                    if(accountCost.get("TASK_ID")!=null&&StringUtils.isNotBlank(accountCost.getString("TASK_ID"))){
                        taskIds.add(accountCost.getString("TASK_ID"));
                    }
                }
                if(!contractIds.isEmpty()){
                    // The names are joined with <br/> so the page can show one per line. The field
                    // stays null when no cost has that link.
                    CONTRACT_INFO = DBSql.getString("SELECT GROUP_CONCAT(`name`  SEPARATOR '<br/>'  ) FROM BO_EU_DNCTT_CONTRACT WHERE FIND_IN_SET(ID,?) ",StringUtils.join(contractIds,","));
                }
                if(!projectIds.isEmpty()){
                    PROJECT_INFO = DBSql.getString("SELECT GROUP_CONCAT(`name`  SEPARATOR '<br/>'  ) FROM BO_EU_DNPRO_PROJECT WHERE FIND_IN_SET(ID,?) ",StringUtils.join(projectIds,","));
                }
                if(!taskIds.isEmpty()){
                    TASK_INFO = DBSql.getString("SELECT GROUP_CONCAT(`name`  SEPARATOR '<br/>'  ) FROM BO_EU_DNSDK_TASK WHERE FIND_IN_SET(ID,?) ",StringUtils.join(taskIds,","));
                }
            }
            map.put("CONTRACT_INFO",CONTRACT_INFO);
            map.put("PROJECT_INFO",PROJECT_INFO);
            map.put("TASK_INFO",TASK_INFO);
            // Packing rows are grouped per cost, quantity and product name, and the serials are
            // concatenated. Example: two products of one cost, each with quantity 1 and serials S1
            // and S2, give one row with QUANTITY 1 and SERIALNUMBER "S1,S2".
            map.put("PACKINGS",DBSql.getMaps("SELECT DISTINCT A.CONTRACT_COST_ID AS CONTRACTCOSTID, A.QUANTITY,GROUP_CONCAT( A.SN ) AS SERIALNUMBER , C.`NAME` AS 'PRODUCTNAME' FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT A JOIN BO_EU_DNCTT_CONTRACT_COST B ON A.CONTRACT_COST_ID=B.ID JOIN BO_EU_DNIVT_PRODUCT C ON B.PRODUCT_ID=C.ID WHERE  FIND_IN_SET(A.ID,?) GROUP BY A.CONTRACT_COST_ID, A.QUANTITY, C.`NAME` ",map.get("CONTRACT_COST_IDS")));
        }
        System.out.println(maps);
        ResponseObject responseObject = ResponseObject.newOkResponse();
        responseObject.setData(maps);
        return responseObject;
    }

    /**
     * Returns picking data for one account from the selected cost products: warehouse, bin and
     * reference number per product, plus contract, project and task names joined with <br/>.
     */
    @Mapping("com.jalmevik.user.apps.donenow_ivt.getCostProductPickList")
    public ResponseObject getCostProductPickList(UserContext uc, String costPdtIds,String accountId) {
        Map<String,Object> result = new HashMap<>();
        // Returns one cost row per selected product, so a cost can repeat. The ids collected from
        // it are used only through FIND_IN_SET.
        List<RowMap> costs = DBSql.getMaps("select a.* from  bo_eu_dnctt_contract_cost a join bo_eu_dnctt_contract_cost_product b on a.id=b.contract_cost_id JOIN bo_eu_dncrm_account c ON a.ACCOUNT_ID=c.ID where  FIND_IN_SET(b.id,?) AND a.ACCOUNT_ID=?",costPdtIds,accountId);
        // The join on both warehouse and product picks the stock row that the item is taken from.
        // DISTINCT merges identical rows.
        List<RowMap> pickingProducts = DBSql.getMaps("SELECT DISTINCT C.ID AS 'CONTRACTCOSTID', A.QUANTITY, B.REFERENCE_NUMBER AS 'REFERENCENUMBER', B.BIN AS 'LOCATION', D.`NAME` AS 'WAREHOUSE', C.DESCRIPTION AS 'PRODUCTREMARK', P.`NAME` AS 'PRODUCTNAME' FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT A JOIN BO_EU_DNIVT_WAREHOUSE_PRODUCT B ON A.WAREHOUSE_ID = B.WAREHOUSE_ID JOIN BO_EU_DNCTT_CONTRACT_COST C ON C.PRODUCT_ID = B.PRODUCT_ID AND A.CONTRACT_COST_ID = C.ID JOIN BO_EU_DNIVT_WAREHOUSE D ON A.WAREHOUSE_ID = D.ID JOIN BO_EU_DNIVT_PRODUCT P ON P.ID = C.PRODUCT_ID WHERE FIND_IN_SET(A.ID,?) AND C.ACCOUNT_ID=? ",costPdtIds,accountId);
        String CONTRACT_INFO = null;
        String PROJECT_INFO = null;
        String TASK_INFO = null;
        if(!costs.isEmpty()){
            List<String> contractIds = new ArrayList<>();
            List<String> projectIds = new ArrayList<>();
            List<String> taskIds = new ArrayList<>();
            for(RowMap accountCost:costs){
                if(accountCost.get("CONTRACT_ID")!=null&&StringUtils.isNotBlank(accountCost.getString("CONTRACT_ID"))){
                    contractIds.add(accountCost.getString("CONTRACT_ID"));
                }
                if(accountCost.get("PROJECT_ID")!=null&&StringUtils.isNotBlank(accountCost.getString("PROJECT_ID"))){
                    projectIds.add(accountCost.getString("PROJECT_ID"));
                }
                if(accountCost.get("TASK_ID")!=null&&StringUtils.isNotBlank(accountCost.getString("TASK_ID"))){
                    taskIds.add(accountCost.getString("TASK_ID"));
                }
            }
            if(!contractIds.isEmpty()){
                CONTRACT_INFO = DBSql.getString("SELECT GROUP_CONCAT(`name`  SEPARATOR '<br/>'  ) FROM BO_EU_DNCTT_CONTRACT WHERE FIND_IN_SET(ID,?) ",StringUtils.join(contractIds,","));
            }
            if(!projectIds.isEmpty()){
                PROJECT_INFO = DBSql.getString("SELECT GROUP_CONCAT(`name`  SEPARATOR '<br/>'  ) FROM BO_EU_DNPRO_PROJECT WHERE FIND_IN_SET(ID,?) ",StringUtils.join(projectIds,","));
            }
            if(!taskIds.isEmpty()){
                TASK_INFO = DBSql.getString("SELECT GROUP_CONCAT(`name`  SEPARATOR '<br/>'  ) FROM BO_EU_DNSDK_TASK WHERE FIND_IN_SET(ID,?) ",StringUtils.join(taskIds,","));
            }
        }
        result.put("CONTRACT_INFO",CONTRACT_INFO);
        result.put("PROJECT_INFO",PROJECT_INFO);
        result.put("TASK_INFO",TASK_INFO);
        result.put("PICKINGS",pickingProducts);
        ResponseObject responseObject = ResponseObject.newOkResponse();
        responseObject.setData(result);
        return responseObject;
    }

    /**
     * Renders a purchase order as an HTML page. ID must name an existing order, because
     * purchaseOrder is read without a null check.
     */
    @Mapping("com.jalmevik.user.apps.donenow_ivt.viewPurchaseOrder")
    public String viewPurchaseOrder(UserContext uc,String ID) {
        Map<String,Object> map = new HashMap<String,Object>();
        //获取当前人的uid和sid
        map.put("uid", uc.getUID());
        map.put("sid",uc.getSessionId());
        // 获取采购订单基本信息
        RowMap purchaseOrder = DBSql.getMap("SELECT * FROM BO_EU_DNIVT_ORDER WHERE ID = ?", ID);
        List<RowMap> purchaseOrderProducts = DBSql.getMaps("SELECT * FROM bo_eu_dnivt_order_product WHERE ORDER_ID = ?", ID);
        map.put("purchase_order_no", purchaseOrder.getString("PURCHASE_ORDER_NO"));
        // The creator's display name comes from the user cache, keyed by the CREATEUSER account.
        map.put("create_user_name", UserCache.getModel(purchaseOrder.getString("CREATEUSER")).getUserName());
        map.put("create_time", purchaseOrder.getString("CREATEDATE"));
        map.put("external_purchase_order_no", purchaseOrder.getString("EXTERNAL_PURCHASE_ORDER_NO"));
        String vendor_name = "";
        String vendor_phone = "";
        // Vendor and purchasing account default to empty strings when the id is blank or no
        // account row matches.
        if(StringUtils.isNotBlank(purchaseOrder.getString("VENDOR_ACCOUNT_ID"))) {
            RowMap vendorModel = DBSql.getMap("SELECT NAME,PHONE FROM BO_EU_DNCRM_ACCOUNT WHERE ID=?", purchaseOrder.getString("VENDOR_ACCOUNT_ID"));
            if(vendorModel != null) {
                vendor_name = vendorModel.getString("NAME");
                vendor_phone = vendorModel.getString("PHONE");
            }
        }
        map.put("vendor_name", vendor_name);
        map.put("vendor_phone", vendor_phone);
        String account_name = "";
        String account_phone = "";
        if(StringUtils.isNotBlank(purchaseOrder.getString("PURCHASE_ACCOUNT_ID"))) {
            RowMap accountModel = DBSql.getMap("SELECT NAME,PHONE FROM BO_EU_DNCRM_ACCOUNT WHERE ID=?", purchaseOrder.getString("PURCHASE_ACCOUNT_ID"));
            if(accountModel != null) {
                account_name = accountModel.getString("NAME");
                account_phone = accountModel.getString("PHONE");
            }
        }
        map.put("account_name", account_name);
        map.put("account_phone", account_phone);
        //合同信息
        map.put("contract", DBSql.getString("select GROUP_CONCAT(concat(name,' ',ifnull(description,'')) SEPARATOR '//') from bo_eu_dnctt_contract  where id in(select contract_id from bo_eu_dnctt_contract_cost where id in(select contract_cost_id from bo_eu_dnivt_order_product where closed=0 and order_id=?))",ID));
        //商机、项目和工单信息
        map.put("other_info", DBSql.getString("select concat( ifnull( (select concat('商机号:',GROUP_CONCAT(oid)) from bo_eu_dncrm_opportunity where id in(select opportunity_id from bo_eu_dnctt_contract_cost where id in(select contract_cost_id from bo_eu_dnivt_order_product where closed=0 and order_id=? )) ),''),' ', ifnull( (select concat('项目:',GROUP_CONCAT(name SEPARATOR '//')) from bo_eu_dnpro_project where id in(select project_id from bo_eu_dnctt_contract_cost where id in(select contract_cost_id from bo_eu_dnivt_order_product where closed=0 and order_id=? )) ),''), ' ', ifnull( (select concat('工单:',GROUP_CONCAT(no SEPARATOR '//') )from bo_eu_dnsdk_task where id in(select task_id from bo_eu_dnctt_contract_cost where id in(select contract_cost_id from bo_eu_dnivt_order_product where closed=0 and order_id=? )) ),'') )", ID, ID, ID));

        map.put("order_phone", purchaseOrder.getString("PHONE"));
        // Payment term and shipping type are stored as OIDs and resolved to names in the company's
        // general table.
        map.put("payment_term", DBSql.getString("SELECT NAME FROM bo_eu_dnd_general WHERE OID = ? AND CLOSED=0 AND ORGID=?", purchaseOrder.getString("PAYMENT_TERM_ID"), uc.getCompanyModel().getId()));
        map.put("shipping_type", DBSql.getString("SELECT NAME FROM bo_eu_dnd_general WHERE OID = ? AND CLOSED=0 AND ORGID=?", purchaseOrder.getString("SHIPPING_TYPE_ID"), uc.getCompanyModel().getId()));
        map.put("expected_ship_date", purchaseOrder.getString("EXPECTED_SHIP_DATE"));
        map.put("note", purchaseOrder.getString("NOTE"));

        // The company's tax categories are loaded once, so the product loop can match them in
        // memory without a query per row.
        List<RowMap> taxCateList = DBSql.getMaps("SELECT * FROM bo_eu_dnd_general WHERE ORGID=? AND CLOSED=0 AND GENERAL_TABLE_ID=44", uc.getCompanyModel().getId());
        // 获取产品信息, 并汇总产品成本合计（单价 * 数量），税后成本=单价 * （1+税率）
        double total_cost = 0;
        List<Map<String, String>> items = new ArrayList<>();
        for(RowMap item : purchaseOrderProducts) {
            Map<String, String> itemMap = new HashMap<>();
            itemMap.put("name", item.getString("NAME"));
            itemMap.put("note", item.getString("NOTE"));
            double unit_cost = item.getDouble("UNIT_COST");
            // total_cost sums unit cost times quantity before tax. Example: 10.00 × 3 adds 30.
            total_cost += unit_cost * item.getDouble("QUANTITY");
            itemMap.put("unit_cost", String.format("%.2f", unit_cost));
            double tax_cost = 0;
            String tax_category_id = item.getString("TAX_CATEGORY_ID");
            if(StringUtils.isNotBlank(tax_category_id)) {
                // 计算税后成本
                RowMap taxCat = taxCateList.stream().filter(taxCate -> taxCate.getString("OID").equals(tax_category_id)).findAny().orElse(null);
                if(taxCat != null) {
                    // tax_cost is a per-unit amount including tax. Example: unit cost 10 with EXT1
                    // 0.13 gives 11.30.
                    tax_cost = unit_cost * (taxCat.getDouble("EXT1") + 1);
                }
            }
            // Without a tax category, or when the category is not found, the per-unit tax cost
            // shows as 0.00.
            itemMap.put("tax_cost", String.format("%.2f", tax_cost));
            itemMap.put("quantity", item.getString("QUANTITY"));
            itemMap.put("total_cost", String.format("%.2f", unit_cost * item.getDouble("QUANTITY")));
            items.add(itemMap);
        }
        // The order total is stored as a raw double, unlike the item amounts, which are formatted
        // to two decimals.
        map.put("total_cost", total_cost);
        map.put("items", JSONObject.toJSONString(items));
        //对于没有的字段，默认为空
        for(String key : map.keySet()) {
            map.putIfAbsent(key, "");
        }
        return HtmlPageTemplate.merge("ViewPurchaseOrder.html",map);
    }

    /**
     * Builds one purchase order from the given contract cost ids. Each cost gets a product row for
     * the quantity not yet covered by open cost products. The method starts the order's process
     * and returns the form URL of its first active task.
     */
    @Mapping("com.jalmevik.user.apps.donenow_ivt.createPurchaseOrder")
    public ResponseObject createPurchaseOrder(UserContext uc, String costIds) throws SQLException {
        Connection conn = null;
        try {
            conn = DBSql.open();
            conn.setAutoCommit(false);

            // Writes one placeholder per id. Example: "a,b" becomes IN(?,?).
            String[] costIdArr = costIds.split(",");
            String sql = "SELECT * FROM BO_EU_DNCTT_CONTRACT_COST WHERE ID IN(";
            for(int i = 0; costIdArr.length > i; i++) {
                sql += "?,";
            }
            sql = sql.substring(0, sql.length() - 1) + ")";
            // The ids are passed as an Object[] so they bind as the varargs parameters.
            List<RowMap> costList = DBSql.getMaps(sql, Arrays.stream(costIdArr).toArray());
            // 生成采购订单及采购订单产品
            BO purchaseOrder = new BO();
            purchaseOrder.set("SUBMIT_TIME", getCurrentDateTime());
            purchaseOrder.set("SUBMITTED_RESOURCE_ID", uc.getUID());
            Set<String> PURCHASE_ACCOUNT_ID = new HashSet<>();
            Set<String> VENDOR_ACCOUNT_ID = new HashSet<>();
            int i = 0;
            for(RowMap cost : costList) {
                // When a cost lacks an account, it is taken from the cost's contract and written
                // back to the cost. That write runs without conn, so it is not part of the
                // transaction that is rolled back on failure.
                String account_id = cost.getString("ACCOUNT_ID");
                if(StringUtils.isNotBlank(account_id)){
                    PURCHASE_ACCOUNT_ID.add(account_id);
                }else{
                    //获取该合同成本的合同下的会计公司，更新合同成本中的会计公司
                    account_id = DBSql.getString("select ACCOUNT_ID from BO_EU_DNCTT_CONTRACT where ID=?", cost.getString("CONTRACT_ID"));
                    if (StringUtils.isNotBlank(account_id)){
                        DBSql.update("UPDATE BO_EU_DNCTT_CONTRACT_COST SET ACCOUNT_ID=? WHERE ID=?",account_id,cost.getString("ID"));
                        PURCHASE_ACCOUNT_ID.add(account_id);
                    }
                }
                //根据产品id到供应商中获取厂商
                String PRODUCT_ID = cost.getString("PRODUCT_ID");
                // The vendor is matched on the product id, or on a product whose BINDID is linked.
                // Only one vendor value per cost is collected.
                String vendor_id = DBSql.getString("select VENDOR_ACCOUNT_ID from BO_EU_DNIVT_PRODUCT_VENDOR where PRODUCT_ID=? or PRODUCT_ID in (select BINDID FROM BO_EU_DNIVT_PRODUCT WHERE ID=?)", PRODUCT_ID, PRODUCT_ID);
                if(StringUtils.isNotBlank(vendor_id)) {
                    VENDOR_ACCOUNT_ID.add(vendor_id);
                }
                //根据成本产品表中的成本信息来计算
                int purchase_quantity = cost.getInt("QUANTITY") - DBSql.getInt("select sum(QUANTITY) AS QU from BO_EU_DNCTT_CONTRACT_COST_PRODUCT where CONTRACT_COST_ID=? and CLOSED=0", cost.getString("ID"));
                if(purchase_quantity <= 0){
                    continue;
                }
                // PURCHASE_QUANTITY marks the costs to include, and the product loop below skips
                // every cost without it.
                cost.put("PURCHASE_QUANTITY", purchase_quantity);
                i++;
            }
            // i counts the costs with something left to buy. If there are none, no process
            // instance is created.
            if(i < 1) {
                return ResponseObject.newErrResponse("没有可处理的采购订单");
            }
            
            // 生成采购订单
            ProcessInstance processInstance = SDK.getProcessAPI().createProcessInstance("obj_795cb3601f3a4b919b5896cf5b076a3a", uc.getUID(), "采购订单");
            purchaseOrder.setBindId(processInstance.getId());
            // Purchasing account and vendor are set on the order only when all included costs
            // agree on one value. With mixed values they stay unset.
            if(PURCHASE_ACCOUNT_ID.size() == 1) {
                purchaseOrder.set("PURCHASE_ACCOUNT_ID", PURCHASE_ACCOUNT_ID.stream().findFirst().get());
            }
            if(VENDOR_ACCOUNT_ID.size() == 1) {
                purchaseOrder.set("VENDOR_ACCOUNT_ID", VENDOR_ACCOUNT_ID.stream().findFirst().get());
            }

            // The order is created before its products, so purchaseOrder.getId() is available for
            // each product's ORDER_ID.
            SDK.getBOAPI().createDataBO("BO_EU_DNIVT_ORDER", purchaseOrder, uc, conn);

            for(RowMap cost : costList) {
                if(!cost.containsKey("PURCHASE_QUANTITY")){
                    continue;
                }
                BO purchaseOrderProduct = new BO();
                purchaseOrderProduct.setBindId(processInstance.getId());
                purchaseOrderProduct.set("PURCHASE_ACCOUNT_ID", cost.getString("ACCOUNT_ID"));
                purchaseOrderProduct.set("NAME", cost.getString("NAME"));
                purchaseOrderProduct.set("PRODUCT_ID", cost.getString("PRODUCT_ID"));
                purchaseOrderProduct.set("QUANTITY", cost.getString("PURCHASE_QUANTITY"));
                purchaseOrderProduct.set("UNIT_COST", cost.getString("UNIT_COST"));
                purchaseOrderProduct.set("TAX_CATEGORY_ID", cost.getString("TAX_CATEGORY_ID"));
                //收货仓库取本公司的采购仓库
                purchaseOrderProduct.set("WAREHOUSE_ID", DBSql.getString("SELECT ID FROM bo_eu_dnivt_warehouse WHERE CATE_ID=2 AND ORGID=? ",uc.getCompanyModel().getId()));
                purchaseOrderProduct.set("COST_TOTAL", cost.getString("EXTENDED_COST"));
                //保留合同、项目和工单信息
                purchaseOrderProduct.set("CONTRACT_ID", cost.getString("CONTRACT_ID"));
                purchaseOrderProduct.set("PROJECT_ID", cost.getString("PROJECT_ID"));
                purchaseOrderProduct.set("TASK_ID", cost.getString("TASK_ID"));
                purchaseOrderProduct.set("CONTRACT_COST_ID", cost.getString("ID"));
                purchaseOrderProduct.set("CONTRACT_SERVICE_ID", cost.getString("SERVICE_ID"));

                purchaseOrderProduct.set("ORDER_ID", purchaseOrder.getId());

                SDK.getBOAPI().createDataBO("BO_EU_DNIVT_ORDER_PRODUCT", purchaseOrderProduct, uc, conn);
            }

            // The process is started and its active tasks are fetched before the commit.
            List<TaskInstance> taskInstances = SDK.getProcessAPI().start(processInstance).fetchActiveTasks();
            conn.commit();
            //拼接表单URL返回
            TaskInstance taskInstance = taskInstances.get(0);
            String processUrl = SDK.getFormAPI().getFormURL(SDK.getPortalAPI().getPortalUrl(), uc.getSessionId(), processInstance.getId(), taskInstance.getId(), taskInstance.getState(), null, null, null, true);
            ResponseObject responseObject = ResponseObject.newOkResponse();
            responseObject.setData(processUrl);
            return responseObject;
        } catch (Exception e) {
            conn.rollback();
        }finally {
            DBSql.close(conn);
        }
        return ResponseObject.newErrResponse("创建采购订单失败");
    }

    /**
     * Formats the current time as "yyyy-MM-dd HH:mm:ss". A new SimpleDateFormat is made on each
     * call, because instances of that class are not safe to share between threads.
     */
    private static String getCurrentDateTime() {
        final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
        return sdf.format(new Date());
    }

    /**
     * Records the current time under orderId in the formStatusCache singleton and always answers
     * OK. A later call for the same id passes a newer timestamp.
     */
    @Mapping("com.jalmevik.user.apps.donenow_ivt.updateOrderStatus")
    public ResponseObject updateOrderStatus(UserContext uc, String orderId) {
        formStatusCache cache = formStatusCache.getInstance();
        cache.put(orderId, new Date());
        return ResponseObject.newOkResponse();
    }
}

/*
 * Applies a saved stock transfer form once: it reads the transfer row bound to the process
 * instance and skips it when STATUS is already 1. Otherwise it runs the stock updates on one
 * connection with auto-commit off. The outbound step lowers the product's total in the source
 * warehouse, then takes the same amount from its lots, either by the listed serial numbers or
 * oldest lot first, and returns copies of what it took. For type 1481 those copies feed the
 * inbound step, which raises or creates the target total and merges each copy into a matching
 * target lot or adds a new lot. The status update and commit come last, so an exception rolls back
 * the updates made on the connection and leaves the form unprocessed for a later retry.
 */
package com.jalmevik.user.apps.donenow_ivt.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 库存调拨单保存后事件处理类
 * 功能：在调拨单表单保存后，处理库存调拨的核心业务逻辑，包括：
 * 1. 校验调拨类型（转出/转入/转出转入）；
 * 2. 转出仓库扣减库存（支持SN批次/数量批次两种模式）；
 * 3. 转入仓库增加库存（支持SN批次/数量批次，复制批次数据）；
 * 4. 幂等性校验（已处理的调拨单不重复执行）；
 *
 */
public class ivtTransferFormSaveAfter extends ExecuteListener {

    /**
     * 日志工具类（slf4j）
     */
    private static final Logger logger = LoggerFactory.getLogger(ivtTransferFormSaveAfter.class);
    
    /**
     * 调拨单流程定义ID（用于转入仓库时创建子流程）
     */
    private static final String PROCESS_DEF_ID = "obj_41f06b1e807647db8a69dd10d4be5764";
    
    /**
     * 调拨类型ID：仓库间转移（需要同时处理转出和转入）
     */
    private static final String TRANSFER_TYPE_WAREHOUSE = "1481";
    
    /**
     * 调拨状态：已处理（用于幂等性校验）
     */
    private static final String STATUS_PROCESSED = "1";

    /**
     * 获取监听器描述
     */
    public String getDescription() {
        return "表单保存后，处理库存转移相关的数据更新";
    }

    /**
     * 监听器核心执行方法
     * 功能：分事务处理调拨业务，保证数据一致性；异常时回滚事务
     * 
     * @param processExecutionContext 流程执行上下文，包含流程实例和用户信息
     * @throws Exception 业务处理异常（自动触发事务回滚）
     */
    @Override
    public void execute(ProcessExecutionContext processExecutionContext) throws Exception {
        // 1. 获取流程实例ID（唯一标识当前调拨单）
        String processId = processExecutionContext.getProcessInstance().getId();
        
        // 2. 查询调拨单核心数据（状态、产品、仓库、数量等）
        RowMap rowMap = DBSql.getMap("select * from BO_EU_DNIVT_TRANSFER where BINDID =?", new Object[]{processId});
        
        // 3. 幂等性校验：已处理的调拨单不再重复执行
        if (STATUS_PROCESSED.equals(rowMap.getString("STATUS"))) {
            // Returning before any connection is opened means saving an already processed form
            // again changes no stock.
            logger.info("转移单[{}]已处理，无需重复执行", processId);
            return;
        }
        
        // 4. 解析调拨单业务参数
        String sns = rowMap.getString("SN");                // SN码列表（逗号分隔，用于SN批次调拨）
        // Declared outside the try so the catch can roll back and the finally can close it.
        Connection conn = null;                             // 事务连接对象
        
        try {
            // 5. 开启数据库事务（保证库存操作的原子性）
            conn = DBSql.open();
            // With auto-commit off, each update passed this connection waits for the commit below,
            // and the rollback in the catch undoes them together.
            conn.setAutoCommit(false); // 关闭自动提交，手动控制事务
            
            // 6. 核心参数校验（产品ID、转出仓库ID不能为空）
            String productId = rowMap.getString("PRODUCT_ID");
            String fromWarehouseId = rowMap.getString("FROM_WAREHOUSE_ID");
            String typeId = rowMap.getString("TYPE_ID");
            // A blank product or source warehouse throws inside the try, so it takes the same
            // rollback and rethrow path as a stock failure.
            validateRequiredParams(productId, fromWarehouseId);
            
            // 7. 处理库存出库（仅当调拨类型非空且非0时执行）
            if (StringUtils.isNotBlank(typeId) && !"0".equals(typeId)) {
                // 出库批次数据（用于后续入库复制）
                List<Map<String, Object>> outboundLots = processOutboundInventory(conn, productId, fromWarehouseId, rowMap, sns);
                
                // 8. 若为仓库间转移，处理转入仓库入库（否则仅处理转出）
                if (TRANSFER_TYPE_WAREHOUSE.equals(typeId)) {
                    // Only type 1481 adds stock to a target warehouse; any other non-blank,
                    // non-zero type only removes stock from the source. A blank or 0 type skips
                    // both branches and just marks the form processed.
                    processInboundInventory(conn, processExecutionContext, productId, rowMap, outboundLots);
                }
            }
            
            // 9. 更新调拨单状态为「已处理」（幂等性标记）
            DBSql.update(conn, "update BO_EU_DNIVT_TRANSFER set STATUS=? where BINDID=?", 
                         new Object[]{STATUS_PROCESSED, processId});
            
            // 10. 提交事务（所有操作生效）
            conn.commit();
            logger.info("转移单[{}]处理成功，事务已提交", processId);
            
        } catch (Exception e) {
            // 11. 异常处理：回滚事务，保证数据一致性
            if (conn != null) {
                try {
                    // A rollback that itself fails is only logged; the original exception is still
                    // rethrown below.
                    conn.rollback();
                    logger.error("转移单[{}]处理失败，事务已回滚", processId, e);
                } catch (SQLException rollbackEx) {
                    logger.error("转移单[{}]事务回滚失败", processId, rollbackEx);
                }
            }
            // STATUS was not committed, so the form stays unprocessed and a later save runs the
            // whole transfer again.
            throw e; // 抛出异常，由流程引擎统一处理
            
        } finally {
            // 12. 关闭数据库连接（释放资源）
            if (conn != null) {
                DBSql.close(conn);
            }
        }
    }

    /**
     * 校验调拨单必填参数
     * 
     * @param productId 产品ID
     * @param fromWarehouseId 转出仓库ID
     * @throws RuntimeException 参数为空时抛出运行时异常
     */
    private void validateRequiredParams(String productId, String fromWarehouseId) {
        if (StringUtils.isBlank(productId)) {
            throw new RuntimeException("产品ID不能为空");
        }
        if (StringUtils.isBlank(fromWarehouseId)) {
            throw new RuntimeException("转出仓库ID不能为空");
        }
    }

    /**
     * 处理转出仓库库存出库
     * 功能：查询转出仓库的产品库存，校验库存充足性，扣减库存并记录出库批次
     * 
     * @param conn 事务连接
     * @param productId 产品ID
     * @param fromWarehouseId 转出仓库ID
     * @param rowMap 调拨单数据
     * @param sns SN码列表（可空）
     * @return 出库批次数据（用于后续入库复制）
     */
    private List<Map<String, Object>> processOutboundInventory(Connection conn, String productId, 
                                                              String fromWarehouseId, RowMap rowMap, String sns) {
        // 1. 查询转出仓库的产品库存记录
        BO fromBO = 
                SDK.getBOAPI().query("BO_EU_DNIVT_WAREHOUSE_PRODUCT").connection(conn)
                .addQuery("PRODUCT_ID=", productId)
                .addQuery("WAREHOUSE_ID=", fromWarehouseId)
                .detail();
        
        // 2. 转出仓库无该产品库存：抛出异常
        if (fromBO == null) {
            // No stock row for this product and warehouse pair means nothing can be taken;
            // throwing here stops before any stock is touched.
            throw new RuntimeException("转出仓库不存在该产品的库存记录");
        }
        
        // 3. 校验库存充足性（数量格式转换+余额校验）
        int transferQuantity = rowMap.getInt("QUANTITY");               // 转移数量
        int currentStock = parseQuantity(fromBO.get("QUANTITY"));       // 当前库存
        int afterOutboundStock = currentStock - transferQuantity;       // 出库后库存
        
        // For example, stock 10 with transfer 3 leaves 7 and is stored, while transfer 12 gives -2
        // and throws before any update.
        if (afterOutboundStock < 0) {
            throw new RuntimeException("转出数量不能大于库存数量，当前库存：" + currentStock 
                    + "，转出：" + transferQuantity);
        }
        
        // 4. 更新转出仓库产品库存（扣减数量）
        fromBO.set("QUANTITY", afterOutboundStock);
        // The total is lowered before the lots are read, so a lot shortfall found later depends on
        // the caller's rollback to restore this value.
        SDK.getBOAPI().update("BO_EU_DNIVT_WAREHOUSE_PRODUCT", fromBO, conn);
        logger.debug("产品[{}]从仓库[{}]出库，出库数量：{}，剩余库存：{}", 
                productId, fromWarehouseId, transferQuantity, afterOutboundStock);
        
        // 5. 处理出库批次数据（SN批次/数量批次）
        return processOutboundLots(conn, fromBO, transferQuantity, sns);
    }

    /**
     * 处理出库批次数据
     * 功能：根据是否有SN码，选择SN批次拆析或数量批次扣减
     * 
     * @param conn 事务连接
     * @param fromBO 转出仓库产品库存
     * @param transferQuantity 转移数量
     * @param sns SN码列表
     * @return 出库批次数据（含批次号、SN、数量等信息）
     */
    private List<Map<String, Object>> processOutboundLots(Connection conn, BO fromBO, 
                                                         int transferQuantity, String sns) {
        List<Map<String, Object>> outboundLots = new ArrayList<>(); 
        // Lots belong to the source stock row through its BINDID; only lots with positive QUANTITY
        // are read, oldest first, and both modes consume them in that order.
        List<BO> lots = SDK.getBOAPI()
                .query("BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT")
                .addQuery("BINDID=", fromBO.getBindId())
                .addQuery("QUANTITY>0", null)
                .orderByCreated()
                .list();
        
        // A non-blank SN list switches to SN mode; the SN count must then match the
        // QUANTITY that was already taken from the total.
        if (StringUtils.isNotBlank(sns)) {
            // For example, "A,B,C" with QUANTITY 3 passes, while the same list with QUANTITY 2
            // throws before any lot is changed.
            int snCount = sns.split(",").length;
            if (snCount != transferQuantity) {
                throw new RuntimeException("SN数量与转移数量不一致，SN数量：" + snCount + "，转移数量：" + transferQuantity);
            }
            // SN批次模式：按SN码匹配批次，拆析SN列表
            outboundLots = processSerializedOutboundLots(conn, lots, sns);
        } else {
            // 数量批次模式：按先进先出原则扣减数量
            outboundLots = processNonSerializedOutboundLots(conn, lots, transferQuantity);
        }
        
        return outboundLots;
    }

    /**
     * 处理SN批次出库
     * 功能：根据传入的SN码列表，从指定批次中拆析SN，扣减批次数量
     * 
     * @param conn 事务连接
     * @param lots 转出仓库的所有批次列表
     * @param sns 调拨的SN码列表（逗号分隔）
     * @return 出库批次数据（含SN、数量等）
     */
    private List<Map<String, Object>> processSerializedOutboundLots(Connection conn, List<BO> lots, String sns) {
        List<Map<String, Object>> outboundLots = new ArrayList<>();
        String[] snArray = sns.split(","); // 拆析SN数组
        // The set holds serials still unmatched, so a serial listed twice in sns matches only once
        // and the count check at the end then throws.
        Set<String> snSet = new HashSet<>(Arrays.asList(snArray)); // 待处理SN集合
        int processedSnCount = 0; // 已处理SN数量
        
        // 遍历批次，匹配SN码
        for (BO lot : lots) {
            if (processedSnCount >= snArray.length) {
                break; // 所有SN已处理，提前退出
            }
            
            // 解析批次的SN列表
            String lotSN = lot.getString("SN");
            if (StringUtils.isBlank(lotSN)) {
                continue; // 无SN批次，跳过
            }
            Set<String> currentLotSnSet = new HashSet<>(Arrays.asList(lotSN.split(",")));
            List<String> matchedSns = new ArrayList<>(); // 匹配的SN列表
            
            // 匹配SN码（批次SN包含当前SN，且当前SN在待处理列表中）
            for (String sn : snArray) {
                // Each serial is taken from the first lot, in creation order, whose SN list
                // contains it.
                if (currentLotSnSet.contains(sn) && snSet.contains(sn)) {
                    matchedSns.add(sn);
                    snSet.remove(sn); // 标记为已处理
                    processedSnCount++;
                    if (processedSnCount >= snArray.length) {
                        break; // SN全部处理完成
                    }
                }
            }
            
            // 有匹配的SN：更新批次数据
            if (!matchedSns.isEmpty()) {
                currentLotSnSet.removeAll(matchedSns); // 移除已出库的SN
                // Joining a HashSet gives the remaining serials in no fixed order.
                String updatedSn = StringUtils.join(currentLotSnSet, ","); // 更新后的SN列表
                
                // 更新批次数据（SN列表+数量）
                lot.set("SN", updatedSn);
                // The lot's QUANTITY becomes the count of serials left in its list; for example, a
                // lot holding A, B and C with A taken keeps B and C with QUANTITY 2.
                lot.set("QUANTITY", currentLotSnSet.size());
                SDK.getBOAPI().update("BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT", lot, conn);
                
                // 构建出库批次数据
                Map<String, Object> lotMap = new HashMap<>(lot.asMap());
                lotMap.remove("ID");       // 移除批次主键（复制新数据）
                lotMap.remove("BINDID");   // 移除绑定ID（复制到新关联）
                lotMap.put("SN", StringUtils.join(matchedSns, ",")); // 出库的SN列表
                lotMap.put("QUANTITY", matchedSns.size()); // 出库数量
                outboundLots.add(lotMap);
            }
        }
        
        // 校验：所有待处理的SN必须被处理
        if (processedSnCount < snArray.length) {
            // An unmatched serial throws after some lots may already be updated; only the caller's
            // rollback restores them.
            throw new RuntimeException("部分SN未找到对应批次，已处理：" + processedSnCount + "，总需处理：" + snArray.length);
        }
        
        return outboundLots;
    }

    /**
     * 处理数量批次出库
     * 功能：按先进先出原则，从批次中扣减数量，直至满足转移需求
     * 
     * @param conn 事务连接
     * @param lots 转出仓库的所有批次列表（按创建时间升序）
     * @param remainingTransferQuantity 未转移的数量
     * @return 出库批次数据（含扣减后的批次信息）
     */
    private List<Map<String, Object>> processNonSerializedOutboundLots(Connection conn, List<BO> lots, 
                                                                     int remainingTransferQuantity) {
        List<Map<String, Object>> outboundLots = new ArrayList<>();
        int transferLeft = remainingTransferQuantity; // 剩余待转移数量
        
        // 遍历批次，按先进先出扣减
        for (BO lot : lots) {
            if (transferLeft <= 0) {
                break; // 剩余数量为0，提前退出
            }
            
            // 解析批次数量（跳过无效批次）
            int lotQuantity = parseQuantity(lot.get("QUANTITY"));
            // Lots whose quantity reads as zero or less give nothing and are skipped.
            if (lotQuantity <= 0) {
                continue;
            }
            
            // 计算当前批次可转移数量（取剩余数量和批次数量的最小值）
            int transferQty = Math.min(lotQuantity, transferLeft);
            int remainingQty = lotQuantity - transferQty; // 批次剩余数量
           
            // 更新批次数量
            lot.set("QUANTITY", remainingQty);
            SDK.getBOAPI().update("BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT", lot, conn);
            
            // 构建出库批次数据
            Map<String, Object> lotMap = new HashMap<>(lot.asMap());
            lotMap.remove("ID");       // 移除批次主键（复制新数据）
            lotMap.remove("BINDID");   // 移除绑定ID（复制到新关联）
            // SN is blanked in the copy, so merging it into a target lot adds no serials.
            lotMap.put("SN", "");      // 数量批次无SN码
            lotMap.put("QUANTITY", transferQty); // 出库数量
            outboundLots.add(lotMap);
            
            // 更新剩余待转移数量
            transferLeft -= transferQty;
        }
        
        // 校验：所有待转移数量必须被满足
        if (transferLeft > 0) {
            // Reached when the lots together hold less than the total already deducted from the
            // stock row.
            throw new RuntimeException("批次库存不足，剩余未转移数量：" + transferLeft);
        }
        
        return outboundLots;
    }

    /**
     * 处理转入仓库库存入库
     * 功能：增加转入仓库的产品库存，复制出库批次数据到转入仓库的批次表
     * 
     * @param conn 事务连接
     * @param context 流程执行上下文
     * @param productId 产品ID
     * @param rowMap 调拨单数据
     * @param inboundLots 出库批次数据（用于复制到转入仓库）
     */
    private void processInboundInventory(Connection conn, ProcessExecutionContext context, String productId, 
                                        RowMap rowMap, List<Map<String, Object>> inboundLots) {
        // 1. 校验转入仓库ID不能为空
        String toWarehouseId = rowMap.getString("TO_WAREHOUSE_ID");
        if (StringUtils.isBlank(toWarehouseId)) {
            throw new RuntimeException("转入仓库不能为空");
        }
        
        // 2. 查询转入仓库的产品库存记录
        BO toBO = 
                SDK.getBOAPI().query("BO_EU_DNIVT_WAREHOUSE_PRODUCT").connection(conn)
                .addQuery("PRODUCT_ID=", productId)
                .addQuery("WAREHOUSE_ID=", toWarehouseId)
                .detail();
        
        // Both outbound modes return copies whose quantities add up to this same QUANTITY, so the
        // target total and its lots grow by the same amount.
        int transferQuantity = rowMap.getInt("QUANTITY"); // 转移数量
        
        // 3. 转入仓库无该产品库存：创建新的库存记录
        if (toBO == null) {
            // 创建流程实例（关联新建库存）
            ProcessInstance processInstance = SDK.getProcessAPI().createBOProcessInstance(
                    PROCESS_DEF_ID, context.getUserContext().getUID(),
                    "新增库存产品[" + productId + "]仓库间转移至[" + toWarehouseId + "]");
            
            // 构建新库存数据（数量=转移数量）
            toBO = new BO();
            toBO.set("PRODUCT_ID", productId);
            toBO.set("WAREHOUSE_ID", toWarehouseId);
            toBO.set("QUANTITY", transferQuantity);
            // A new target stock row is bound to a fresh process instance, and that BINDID is what
            // the new target lots are bound to.
            toBO.setBindId(processInstance.getId());
            SDK.getBOAPI().create("BO_EU_DNIVT_WAREHOUSE_PRODUCT", toBO, 
                    processInstance.getId(), context.getUserContext().getUID(), conn);
            logger.debug("产品[{}]在转入仓库[{}]创建新库存记录，初始数量：{}", 
                    productId, toWarehouseId, transferQuantity);
            
        } else {
            // 4. 转入仓库已有库存：增加数量
            int currentStock = parseQuantity(toBO.get("QUANTITY")); // 当前库存
            // For example, target stock 4 plus transfer 3 stores 7.
            toBO.set("QUANTITY", currentStock + transferQuantity);
            SDK.getBOAPI().update("BO_EU_DNIVT_WAREHOUSE_PRODUCT", toBO, conn);
            logger.debug("产品[{}]在转入仓库[{}]更新库存，原库存：{}，新增：{}，现库存：{}", 
                    productId, toWarehouseId, currentStock, transferQuantity, currentStock + transferQuantity);
        }
        
        // 5. 处理转入仓库的批次数据（复制出库批次信息）
        processInboundLots(conn, context, toBO, inboundLots);
    }

    /**
     * 处理转入仓库批次数据
     * 功能：将出库批次数据复制到转入仓库，已有批次则合并，无则新增
     * 
     * @param conn 事务连接
     * @param context 流程执行上下文
     * @param toBO 转入仓库产品库存
     * @param inboundLots 出库批次数据（含批次号、SN、数量等）
     */
    private void processInboundLots(Connection conn, ProcessExecutionContext context, BO toBO, 
                                   List<Map<String, Object>> inboundLots) {
        for (Map<String, Object> lotData : inboundLots) {
            // 提取批次关键标识（批次号+关联产品ID）
            String lotNo = (String) lotData.get("LOT");
            String orderProductId = (String) lotData.get("ORDER_PRODUCT_ID");
            
            // 1. 查询转入仓库是否已有相同批次
            BO toLot = 
                    SDK.getBOAPI().query("BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT")
                    .addQuery("LOT=", lotNo)
                    .addQuery("ORDER_PRODUCT_ID=", orderProductId)
                    .addQuery("BINDID=", toBO.getBindId())
                    .detail();
           
            if (toLot != null) {
                // 2. 已有批次：合并数量和SN
                int currentQty = parseQuantity(toLot.get("QUANTITY")); // 当前批次数量
                int addQty = parseQuantity(lotData.get("QUANTITY"));  // 转入数量
                // For example, a target lot of 2 receiving a copy of 3 stores 5.
                toLot.set("QUANTITY", currentQty + addQty);
                
                // 合并SN列表（有新SN则追加，逗号分隔）
                String existingSn = toLot.getString("SN");
                String newSn = (String) lotData.get("SN");
                if (StringUtils.isNotBlank(newSn)) {
                    // Incoming serials are appended after the existing list, or replace it when it
                    // is blank.
                    toLot.set("SN", StringUtils.isBlank(existingSn) ? newSn : existingSn + "," + newSn);
                }
                SDK.getBOAPI().update("BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT", toLot, conn);
                
            } else {
                // 3. 无批次：创建新批次数据
                BO newLot = new BO();
                // All copied fields come from the source lot. The binding, warehouse and product
                // fields set below then point the new lot at the target stock row.
                newLot.setAll(lotData); // 复制出库批次所有字段
                newLot.setBindId(toBO.getBindId()); // 绑定到转入仓库产品库存
                newLot.set("ORDER_PRODUCT_ID", lotData.get("ORDER_PRODUCT_ID")); // 关联订单产品
                newLot.set("WAREHOUSE_ID", toBO.get("WAREHOUSE_ID")); // 转入仓库ID
                newLot.set("PRODUCT_ID", toBO.get("PRODUCT_ID")); // 产品ID
                SDK.getBOAPI().createDataBO("BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT", 
                        newLot, context.getUserContext(), conn);
            }
        }
        logger.debug("转入仓库批次处理完成，共处理{}个批次", inboundLots.size());
    }

    /**
     * 数量解析工具方法
     * 功能：将Object类型的数量转换为int，处理null/非数字格式
     * 
     * @param quantityObj 原始数量对象（Number/String）
     * @return 转换后的int数量
     * @throws RuntimeException 格式错误时抛出异常
     */
    private int parseQuantity(Object quantityObj) {
        // Null counts as 0, so a missing QUANTITY reads as empty stock.
        if (quantityObj == null) {
            return 0; // 空值默认0
        }
        if (quantityObj instanceof Number) {
            // Numeric values are cut to int by intValue, so 2.9 becomes 2.
            return ((Number) quantityObj).intValue(); // 数字类型直接转换
        }
        try {
            // 字符串类型：去除空格后转换为int
            return Integer.parseInt(quantityObj.toString().trim());
        } catch (NumberFormatException e) {
            // 格式错误：抛出运行时异常
            throw new RuntimeException("数量格式错误：" + quantityObj, e);
        }
    }
}

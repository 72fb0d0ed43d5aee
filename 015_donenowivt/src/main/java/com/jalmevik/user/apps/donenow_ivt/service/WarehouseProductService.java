/*
 * Moves a quantity of one product from a source warehouse to a target warehouse, all through the
 * caller's database connection. The target stock row is increased (or created) first, then the
 * source stock row is reduced, with a check for enough stock. Lot rows are then moved: matched by
 * serial number when serials are given, otherwise by quantity. Stock rows and their lot rows are
 * linked through the stock row's bind id. A transfer record bound to a newly started process
 * finishes the call, and any failure after validation is logged and rethrown as SQLException.
 */
package com.jalmevik.user.apps.donenow_ivt.service;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.evvalio.sdk.local.api.LogAPI;
import com.evvalio.sdk.local.api.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 仓库产品转移服务
 */
public class WarehouseProductService {
    private static final Logger serviceLogger = SDK.getLogAPI().getLogger(WarehouseProductService.class);

    /**
     * Table of per-warehouse stock rows, one per product and warehouse, holding the total
     * QUANTITY.
     */
    private static final String BO_WAREHOUSE_PRODUCT = "BO_EU_DNIVT_WAREHOUSE_PRODUCT";
    /**
     * Table of lot rows; each lot belongs to a stock row through its BINDID and may carry a
     * comma-separated SN list.
     */
    private static final String BO_WAREHOUSE_PRODUCT_LOT = "BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT";

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance to another thread.
     */
    private static volatile WarehouseProductService instance;

    private WarehouseProductService() {}

    public static WarehouseProductService getInstance() {
        if (instance == null) {
            synchronized (WarehouseProductService.class) {
                if (instance == null) {
                    instance = new WarehouseProductService();
                }
            }
        }
        return instance;
    }

    /**
     * 转移产品库存
     */
    public void transfer(UserContext uc, Connection conn, String productId,
                         String fromWarehouseId, String toWarehouseId,
                         int quantity, String serialNumbers,
						 int type, Map<String, Object> params)
            throws SQLException {
        // 1. 基础校验
        if (quantity <= 0) {
            // Invalid quantities only log and return, so the caller gets no exception and nothing
            // is written.
            serviceLogger.warn("转移数量必须大于0，当前数量：" + quantity);
            return;
        }
        // fromWarehouseId must be non-null because equals is called on it; a null toWarehouseId
        // passes this check.
        if (fromWarehouseId.equals(toWarehouseId)) {
            serviceLogger.warn("源仓库与目标仓库相同，无需转移：" + fromWarehouseId);
            return;
        }

        try {
            // 3. 查询/更新目标仓库库存
            BO targetWarehouseBO = null;
            // With a blank target, stock and lots are only deducted from the source and nothing is
            // added anywhere.
            if (StringUtils.isNotBlank(toWarehouseId)) {
				targetWarehouseBO = updateWarehouseStock(uc, conn, productId, toWarehouseId, quantity, true);
            }
            // 4. 查询/更新源仓库库存（含扣减与不足校验）
            BO sourceWarehouseBO = updateWarehouseStock(uc, conn, productId, fromWarehouseId, quantity, false);
            // 5. 处理批次（含序列号拆分）

			processLotAndSerialTransfer(uc, conn, sourceWarehouseBO, targetWarehouseBO, quantity, serialNumbers);

            serviceLogger.info("产品转移成功，产品ID：" + productId +
                    "，数量：" + quantity + "，从仓库：" + fromWarehouseId +
                    "到仓库：" + toWarehouseId);

			// Each transfer record gets its own process instance, started from the same process
			// definition used when creating target stock rows.
			ProcessInstance transfeProcessIns = SDK.getProcessAPI().createBOProcessInstance("obj_e15a8fedeaeb43dc85aa258a7e1cffcf", uc.getUID(), "库存转移");

			BO ivtTransfer = new BO();
			// Caller params are applied first, so the fixed fields set below override any keys of
			// the same name.
			ivtTransfer.setAll(params);
			ivtTransfer.setBindId(transfeProcessIns.getId());

			ivtTransfer.set("FROM_WAREHOUSE_ID",fromWarehouseId);
			ivtTransfer.set("TO_WAREHOUSE_ID",toWarehouseId);
			ivtTransfer.set("TYPE_ID", type);
			ivtTransfer.set("PRODUCT_ID", productId);
			ivtTransfer.set("QUANTITY", quantity);
			ivtTransfer.set("SN", serialNumbers);

			SDK.getBOAPI().create("BO_EU_DNIVT_TRANSFER", ivtTransfer, transfeProcessIns, uc, conn);

        } catch (Exception e) {
            serviceLogger.error("产品转移失败：" + e.getMessage(), e);
            // Every exception, including the stock-shortage SQLExceptions thrown below, is wrapped
            // here; the original message survives only as the cause.
            throw new SQLException("产品转移过程中发生错误", e);
        }
    }

    /**
     * 更新/创建仓库库存（目标仓库自动创建，源仓库需存在）
     */
    private BO updateWarehouseStock(UserContext uc, Connection conn, String productId,
                                    String warehouseId, int quantity, boolean isTarget)
            throws SQLException {
        // 查询现有库存
        BO warehouseBO = SDK.getBOAPI().query(BO_WAREHOUSE_PRODUCT)
                .connection(conn)
                .addQuery("PRODUCT_ID=", productId)
                .addQuery("WAREHOUSE_ID=", warehouseId)
                .detail();

        // Example: current stock 10 and quantity 3 gives 13 on the target or 7 on the source;
        // quantity 12 on the source gives -2 and throws.
        if (warehouseBO != null) {
            int currentQty = objToInt(warehouseBO.get("QUANTITY"));
            int newQty = isTarget ? currentQty + quantity : currentQty - quantity;

            // 源仓库库存不足校验
            if (!isTarget && newQty < 0) {
                throw new SQLException("仓库库存不足，产品ID：" + productId +
                        "，当前库存：" + currentQty + "，需操作：" + quantity);
            }

            warehouseBO.set("QUANTITY", newQty);
            SDK.getBOAPI().update(BO_WAREHOUSE_PRODUCT, warehouseBO, conn);
            serviceLogger.debug((isTarget ? "更新目标仓库" : "更新源仓库") +
                    "库存，产品ID：" + productId + "，仓库：" + warehouseId +
                    "，原数量：" + currentQty +
                    (isTarget ? "，新增：" : "，减少：") + quantity);
        } else {
            // 源仓库必须已有库存记录
            if (!isTarget) {
                // The source must already hold a stock row; a missing row is an error rather than
                // being treated as zero.
                throw new SQLException("源仓库不存在该产品库存记录，产品ID：" + productId + "，仓库：" + warehouseId );
            }
            // 目标仓库不存在，自动创建（初始数量为转移数量）
			ProcessInstance processIns = SDK.getProcessAPI().createBOProcessInstance("obj_e15a8fedeaeb43dc85aa258a7e1cffcf", uc.getUID(), "库存转移");

            // The new target row is bound to a fresh process instance; its bind id is what target
            // lot rows are later attached to.
            warehouseBO = new BO();
			warehouseBO.setBindId(processIns.getId());

			warehouseBO.set("WAREHOUSE_ID", warehouseId);
			warehouseBO.set("PRODUCT_ID", productId);
			warehouseBO.set("QUANTITY", quantity);
            SDK.getBOAPI().create(BO_WAREHOUSE_PRODUCT, warehouseBO, processIns, uc, conn);
            serviceLogger.debug("创建目标仓库库存记录，产品ID：" + productId +
                    "，仓库：" + warehouseId + "，初始数量：" + quantity);
        }
        return warehouseBO;
    }

    /**
     * 处理批次/序列号数据转移
     */
    private void processLotAndSerialTransfer(UserContext uc, Connection conn,
                                             BO sourceWarehouseBO, BO targetWarehouseBO,
                                             int totalQuantity, String serialNumbers)
            throws SQLException {

		String sourceBindId = sourceWarehouseBO.getBindId();
		// With no target row, targetBindId is empty, and both branches below then skip
		// updateOrCreateTargetLot.
		String targetBindId = targetWarehouseBO == null ? "" : targetWarehouseBO.getBindId();

		String productId = targetWarehouseBO == null ? "" : targetWarehouseBO.getString("PRODUCT_ID");
		String targetWarehouseId = targetWarehouseBO == null ? "" : targetWarehouseBO.getString("WAREHOUSE_ID");
        // 序列号处理
        String[] snArray = StringUtils.isBlank(serialNumbers) ? new String[0] : serialNumbers.split(",");
        // Duplicate serials in the input collapse here, so "A,A" counts as one serial.
        Set<String> snSet = new HashSet<>(Arrays.asList(snArray));

        // 查询源批次
        List<BO> sourceLots = SDK.getBOAPI().query(BO_WAREHOUSE_PRODUCT_LOT)
                .connection(conn)
                .addQuery("BINDID=", sourceBindId)
                .addQuery("QUANTITY>", 0)
                .orderByCreated()
                .list();

        // Serial mode ignores totalQuantity: only the serials actually found move between lots.
        if (snArray.length > 0) {
            // 序列号拆分：按SN匹配批次
            int processedCount = 0;
            // Counts distinct requested serials; the loop stops early once that many have been
            // matched.
            int totalNeedProcess = snSet.size();

            for (BO lot : sourceLots) {
                if (processedCount >= totalNeedProcess) {
                    break;
                }

                String lotSN = lot.getString("SN");
                if (StringUtils.isBlank(lotSN)) {
                    continue;
                }

                // Intersection of this lot's serials with the still-unmatched request. Example:
                // lot "A,B,C" and request "B,D" give {B}; the lot keeps "A,C" with quantity 2, and
                // D stays unmatched.
                Set<String> currentLotSNs = new HashSet<>(Arrays.asList(lotSN.split(",")));
                currentLotSNs.retainAll(snSet);

                if (!currentLotSNs.isEmpty()) {
                    Set<String> remainingSNs = new HashSet<>(Arrays.asList(lotSN.split(",")));
                    remainingSNs.removeAll(currentLotSNs);

                    // Serial order is not kept, because the set's iteration order decides the
                    // joined string.
                    lot.set("SN", StringUtils.join(remainingSNs, ","));
                    // Lot quantity is reset to the count of remaining serials, not to the old
                    // quantity minus the moved ones.
                    lot.set("QUANTITY", remainingSNs.size());
                    SDK.getBOAPI().update(BO_WAREHOUSE_PRODUCT_LOT, lot, conn);

                    // 转移到目标仓库批次（已有则累加，否则新建）
                    if (StringUtils.isNotBlank(targetBindId)) {
						updateOrCreateTargetLot(uc, conn, lot, targetBindId,
								productId, targetWarehouseId, currentLotSNs.size(),
								StringUtils.join(currentLotSNs, ","), true);
                    }

                    processedCount += currentLotSNs.size();
                    snSet.removeAll(currentLotSNs);
                }
            }

            // Unmatched serials are only logged; the stock rows have already been changed by the
            // full quantity.
            if (!snSet.isEmpty()) {
                serviceLogger.warn("部分序列号未找到对应批次，未处理SN：" + StringUtils.join(snSet, ","));
            }

        } else {
            // 无序列号：按数量从批次依次扣减拆分
            int remainingQuantity = totalQuantity;

            // Lots come oldest first because of orderByCreated. Example: lots of 5 and 4 with
            // quantity 7: the first drops to 0 and moves 5, the second drops to 2 and moves 2.
            for (BO lot : sourceLots) {
                if (remainingQuantity <= 0) {
                    break;
                }

                int lotQuantity = objToInt(lot.get("QUANTITY"));
                if (lotQuantity <= 0) {
                    continue;
                }

                int transferQty = Math.min(lotQuantity, remainingQuantity);

                lot.set("QUANTITY", lotQuantity - transferQty);
                SDK.getBOAPI().update(BO_WAREHOUSE_PRODUCT_LOT, lot, conn);

                if (StringUtils.isNotBlank(targetBindId)) {
					updateOrCreateTargetLot(uc, conn, lot, targetBindId,
							productId, targetWarehouseId, transferQty, "", false);
                }

                remainingQuantity -= transferQty;
            }

            if (remainingQuantity > 0) {
                // Lot rows held less than the stock row claimed; the exception propagates to
                // transfer, which wraps it.
                throw new SQLException("源批次库存不足，剩余未转移数量：" + remainingQuantity);
            }
        }
    }

    /**
     * 更新/创建目标仓库批次
     */
    private void updateOrCreateTargetLot(UserContext uc, Connection conn, BO sourceLot,
                                         String targetBindId, String productId, String targetWarehouseId,
                                         int transferQty, String snStr, boolean isSerialized)
            throws SQLException {
        // 查询目标仓库是否已有同批次
		BO targetLot = SDK.getBOAPI().query(BO_WAREHOUSE_PRODUCT_LOT)
				.connection(conn)
				.addQuery("LOT=", sourceLot.get("LOT"))
				.addQuery("ORDER_PRODUCT_ID=", sourceLot.get("ORDER_PRODUCT_ID"))
				.addQuery("BINDID=", targetBindId)
				.detail();

        // A target lot counts as the same lot when LOT and ORDER_PRODUCT_ID match and it hangs off
        // the target stock row.
        if (targetLot != null) {
            // 已有同批次，累加数量
            int currentQty = objToInt(targetLot.get("QUANTITY"));
            int newQty = currentQty + transferQty;
            targetLot.set("QUANTITY", newQty);

            if (isSerialized) {
                String currentSN = targetLot.getString("SN");
                // Serials are appended to the existing list, so the target's SN string grows with
                // each serialized transfer.
                targetLot.set("SN", StringUtils.isBlank(currentSN) ? snStr : currentSN + "," + snStr);
            }

            SDK.getBOAPI().update(BO_WAREHOUSE_PRODUCT_LOT, targetLot, conn);

        } else {
            // 无同批次，创建新批次
            BO newLot = new BO();
            // Copies every field of the source lot; the id is cleared so a new row is inserted,
            // and the row is rebound to the target stock row.
            newLot.setAll(sourceLot.asMap());
            newLot.setId(null);
            newLot.setBindId(targetBindId);

			newLot.set("WAREHOUSE_ID", targetWarehouseId);
			newLot.set("PRODUCT_ID", productId);
			newLot.set("QUANTITY", transferQty);
            newLot.set("SN", snStr);

            // Unlike stock rows, new lot rows are created as plain data rows without their own
            // process instance.
            SDK.getBOAPI().createDataBO(BO_WAREHOUSE_PRODUCT_LOT, newLot, uc, conn);
        }
    }

    /**
     * 对象安全转换为int
     */
    private int objToInt(Object obj) {
        // Null, blank and unparseable values all read as 0, so bad data looks like empty stock
        // instead of failing.
        if (obj == null) {
            return 0;
        }
        try {
            String objStr = obj.toString().trim();
            if (objStr.isEmpty()) {
                return 0;
            }
            // Decimals are truncated toward zero by cutting the text: "12.7" gives 12 and "-3.5"
            // gives -3.
            if (objStr.contains(".")) {
                objStr = objStr.substring(0, objStr.indexOf("."));
            }
            return Integer.parseInt(objStr);
        } catch (NumberFormatException e) {
            // Non-numeric text such as "abc", or ".5" which leaves an empty string, ends up here
            // and returns 0.
            serviceLogger.error("对象转换为int失败，值：" + obj, e);
            return 0;
        }
    }
}

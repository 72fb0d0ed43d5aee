/*
 * Rebuilds the per-period commission ledger after a commission form or a commission adjustment
 * form is saved. execute first refuses the save if an approved and posted period would be changed.
 * getPeriodList then splits the date range into monthly, quarterly, yearly or whole-term slices,
 * each with a rate that is the share of a full period it covers. Each slice updates or creates a
 * row in the period table and in its agent and sales child tables, with the amount being the rate
 * times the form's amount, all in one transaction. An adjustment also voids later executed
 * adjustments, trims the period it starts inside, marks itself executed and copies its amounts
 * back to the original commission.
 */
package com.jalmevik.user.apps.donenow_ctt.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.BPMNError;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.jalmevik.user.apps.donenow_ctt.service.contractService;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Process execute listener: the engine calls execute with the saved form's context, and the static
 * and private helpers below only serve to build the period slices.
 */
public class commissionFormAfterSave  extends ExecuteListener {

	/**
	 * Label shown for this listener in the process engine.
	 */
	@Override
	public String getDescription() {
		return "佣金管理创建保存后事件，佣金调整后";
	}

	/**
	 * Reads the saved form, validates approvals, computes the slices and writes the period, agent
	 * and sales rows.
	 */
	@Override
	public void execute(ProcessExecutionContext pec) throws Exception {
		// The process instance id is the BINDID of the saved form and of its own agent and sales
		// child rows.
		String bindid = pec.getProcessInstance().getId();
		// Name of the saved business object table; only the commission table and its adjustment
		// table are handled, and any other name makes this method do nothing.
		String boName = pec.getParameterOfString("$BONAME");
		UserContext uc = pec.getUserContext();
		// Suffix appended to the agent and sales table names so that an adjustment reads its own
		// child rows, e.g. BO_EU_DNCTT_COMMISSION_AGENT_ADJUST.
		String _ADJUST = "";
		if ( boName.equals("BO_EU_DNCTT_COMMISSION_ADJUST")) {
			_ADJUST = "_ADJUST";
		}
		if (boName.equals("BO_EU_DNCTT_COMMISSION") || boName.equals("BO_EU_DNCTT_COMMISSION_ADJUST")) {
			BO commissionBO = pec.getBO(boName);
			// Period rows always belong to the original commission process: for a plain commission
			// that is this process, for an adjustment it is the process id stored in the
			// adjustment's COMMISSION_BINDID field.
			String COMMISSION_BINDID = bindid;
			if ( boName.equals("BO_EU_DNCTT_COMMISSION_ADJUST")) {
				COMMISSION_BINDID = commissionBO.getString("COMMISSION_BINDID");
			}
			
			
			// Both variables read the same begin date; the second is the one used by the
			// adjustment steps that void later adjustments and trim the enclosing period.
			java.time.LocalDate PERIOD_BEGIN_DATE = contractService.getLocalDate(commissionBO.get("PERIOD_BEGIN_DATE"));
			java.time.LocalDate PERIOD_BEGIN_DATE_final = contractService.getLocalDate(commissionBO.get("PERIOD_BEGIN_DATE"));
			java.time.LocalDate PERIOD_END_DATE = contractService.getLocalDate(commissionBO.get("PERIOD_END_DATE"));
			String RULE_CATE = commissionBO.getString("RULE_CATE");
			// When true, every period, agent and sales row of this process is deleted before the
			// slices are written; otherwise only rows starting after the new end date are removed.
			boolean isRebuild = false;
			// The period tables are compared with yyyy-MM-dd strings, so each date sent to SQL
			// uses this format.
			String PERIOD_END_DATE_Str = PERIOD_END_DATE.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
			if ( boName.equals("BO_EU_DNCTT_COMMISSION")) {
				// 保持覆盖时间 和 台账时间对齐
				// 如果老 台账的 开始日期 和 新订单日期一致，不重建
				String PERIOD_BEGIN_DATE_MIN = DBSql.getString("SELECT MIN(PERIOD_BEGIN_DATE) FROM BO_EU_DNCTT_COMMISSION_PERIOD WHERE BINDID = ?", new Object[] {bindid});
				// Earliest begin and latest end over the existing period rows; both are blank on
				// the first save, and then no check below runs and no full rebuild happens.
				String PERIOD_END_DATE_MAX = DBSql.getString("SELECT MAX(PERIOD_END_DATE) FROM BO_EU_DNCTT_COMMISSION_PERIOD WHERE BINDID = ?", new Object[] {bindid});
				// 看下是否已经审批过，没有审批过的才能覆盖
					// 如果 BO_EU_DNCTT_COMMISSION _PERIOD_OLD 的 开始日期 和 新订单一致 不重建
					// 如果 BO_EU_DNCTT_COMMISSION _PERIOD_OLD 的 结束日期 和 新订单一致，变更期末，面价照常(这里直接管按照比例用区间价格 * 面价计算，可能会有四舍五入误差)
	
				
				if (StringUtils.isNotBlank(PERIOD_BEGIN_DATE_MIN) && !PERIOD_BEGIN_DATE.equals(contractService.getLocalDate(PERIOD_BEGIN_DATE_MIN))) {
					
					/**
					 * 修改订单开始日期 面价，变更期末是 从上次保存完为作为起始点
					 */
					if(DBSql.getInt("select count(1) CNT from BO_EU_DNCTT_COMMISSION_PERIOD where APPROVE_AND_POST_USER_ID IS NOT NULL AND LENGTH(APPROVE_AND_POST_USER_ID)>1 AND APPROVE_AND_POST_DATE IS NOT NULL AND  BINDID=?", new Object[] {bindid}) > 0) {
						// A row counts as approved when its approver id is longer than one
						// character and its approval date is set; one such row in the period or
						// agent table blocks a change of the start date.
						throw new BPMNError("已审批不允许修改开始日期和佣金金额");
					}
					if(DBSql.getInt("select count(1) CNT from BO_EU_DNCTT_COMMISSION_PERIOD_AGENT where APPROVE_AND_POST_USER_ID IS NOT NULL AND LENGTH(APPROVE_AND_POST_USER_ID)>1 AND APPROVE_AND_POST_DATE IS NOT NULL AND  BINDID=?", new Object[] {bindid}) > 0) {
						throw new BPMNError("已审批不允许修改开始日期和佣金金额");
					}
					// Slices are matched to existing rows by begin date, so a moved start would
					// leave the old rows unmatched. Example: a start moved from 2020-01-01 to
					// 2020-01-15 gives a first slice starting 2020-01-15, which no existing row
					// has, so the whole ledger is rebuilt.
					isRebuild = true;
				}
				// When the end date moves, only approved rows ending on or after the new end date
				// block the save, so approved periods that end before it may stay.
				if (StringUtils.isNotBlank(PERIOD_END_DATE_MAX) && !PERIOD_END_DATE.equals(contractService.getLocalDate(PERIOD_END_DATE_MAX))) {
					// 要等所有的 台账和 佣金拿金额和比例 状态是提交的才能修改
					if(DBSql.getInt("select count(1) CNT from BO_EU_DNCTT_COMMISSION_PERIOD where APPROVE_AND_POST_USER_ID IS NOT NULL AND LENGTH(APPROVE_AND_POST_USER_ID)>1 AND APPROVE_AND_POST_DATE IS NOT NULL AND  BINDID=? AND PERIOD_END_DATE>=?", new Object[] {bindid,PERIOD_END_DATE_Str}) > 0) {
						throw new BPMNError("已审批不允许修改开始日期和佣金金额");
					}
					if(DBSql.getInt("select count(1) CNT from BO_EU_DNCTT_COMMISSION_PERIOD_AGENT where APPROVE_AND_POST_USER_ID IS NOT NULL AND LENGTH(APPROVE_AND_POST_USER_ID)>1 AND APPROVE_AND_POST_DATE IS NOT NULL AND  BINDID=? AND PERIOD_END_DATE>=?", new Object[] {bindid,PERIOD_END_DATE_Str}) > 0) {
						throw new BPMNError("已审批不允许修改开始日期和佣金金额");
					}
					
					// i counts how many of the two tables have no approved row at all; only when
					// both are free (i == 2) is the ledger fully rebuilt, otherwise existing rows
					// are kept and updated in place.
					int i = 0;
					if(DBSql.getInt("select count(1) CNT from BO_EU_DNCTT_COMMISSION_PERIOD where APPROVE_AND_POST_USER_ID IS NOT NULL AND LENGTH(APPROVE_AND_POST_USER_ID)>1 AND APPROVE_AND_POST_DATE IS NOT NULL AND  BINDID=?", new Object[] {bindid}) == 0) {
						i++;
					}
					if(DBSql.getInt("select count(1) CNT from BO_EU_DNCTT_COMMISSION_PERIOD_AGENT where APPROVE_AND_POST_USER_ID IS NOT NULL AND LENGTH(APPROVE_AND_POST_USER_ID)>1 AND APPROVE_AND_POST_DATE IS NOT NULL AND  BINDID=?", new Object[] {bindid}) == 0) {
						i++;
					}
					if (i == 2) {
						isRebuild = true;
					}
				}
			} else {
				// 佣金调整，调整后的 佣金调整明细生效
				// 结束日期不用管，开始时间有修改，要判断已执行的 佣金调整 和手工建的佣金调整，状态都会变成 已执行
				// 1 如果修改 BO 的开始日期，变更 BO_EU_DNCTT_COMMISSION_PERIOD.COMMISSION_DOLLARS，手工调整单据不用管，状态等生效即可
				// 也要判断 BO_EU_DNCTT_COMMISSION_PERIOD 是否已经有审批结束的周期
				LocalDate EFFECTIVE_DATE = contractService.getLocalDate(commissionBO.get("PERIOD_BEGIN_DATE"));
				// The adjustment's begin date is its effective date; any approved period of the
				// original commission ending on or after it blocks the save with error code 500.
				String EFFECTIVE_DATE_STR = EFFECTIVE_DATE.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
	
				if(DBSql.getInt("SELECT count(1) FROM BO_EU_DNCTT_COMMISSION_PERIOD WHERE APPROVE_AND_POST_USER_ID IS NOT NULL AND LENGTH(APPROVE_AND_POST_USER_ID)>1 AND APPROVE_AND_POST_DATE IS NOT NULL and BINDID=? AND  PERIOD_END_DATE>=?", new Object[]{commissionBO.get("COMMISSION_BINDID"),EFFECTIVE_DATE_STR}) > 0) {
					throw new BPMNError("500",EFFECTIVE_DATE_STR+"之后的佣金周期已被审批，则不能修改到当前日期");
				}
				if(DBSql.getInt("SELECT count(1) FROM BO_EU_DNCTT_COMMISSION_PERIOD_AGENT WHERE APPROVE_AND_POST_USER_ID IS NOT NULL AND LENGTH(APPROVE_AND_POST_USER_ID)>1 AND APPROVE_AND_POST_DATE IS NOT NULL and BINDID=? AND  PERIOD_END_DATE>=?", new Object[]{commissionBO.get("COMMISSION_BINDID"),EFFECTIVE_DATE_STR}) > 0) {
					throw new BPMNError("500",EFFECTIVE_DATE_STR+"之后的佣金周期已被审批，则不能修改到当前日期");
				}
				
			}
			
			// 1 算出周期
			List<PERIOD> periodList = getPeriodList(RULE_CATE,PERIOD_BEGIN_DATE,PERIOD_END_DATE);
			// An empty slice list means nothing is deleted or written. For example, a monthly
			// range that begins and ends on 2020-03-01 yields no slice.
			if(periodList.size() > 0) {
				// 3 删除 佣金周期 和 佣金管理的台账 (如果是佣金调整，那么佣金周期里面的 commission_bindid 也要注意 保存成 调整台账的 id)
				Connection conn = null;
				
				try {
					conn = DBSql.open();
					// Auto-commit is off so that the deletions, updates and inserts across all
					// three period tables land together.
					conn.setAutoCommit(false);
					if (isRebuild) {
						// Full rebuild: every row of this process is removed from the period table
						// and both child tables.
						DBSql.update(conn, "DELETE FROM BO_EU_DNCTT_COMMISSION_PERIOD WHERE BINDID = ?",new Object[] {bindid});
						DBSql.update(conn, "DELETE FROM BO_EU_DNCTT_COMMISSION_PERIOD_AGENT WHERE BINDID = ?",new Object[] {bindid});
						DBSql.update(conn, "DELETE FROM BO_EU_DNCTT_COMMISSION_PERIOD_SALES WHERE BINDID = ?",new Object[] {bindid});
					} else {
						// Rows that begin after the new end date no longer fall in the range; for
						// an adjustment this trims the original commission's rows, since
						// COMMISSION_BINDID points there.
						DBSql.update(conn, "DELETE FROM BO_EU_DNCTT_COMMISSION_PERIOD WHERE BINDID = ? AND PERIOD_BEGIN_DATE>? ",new Object[] {COMMISSION_BINDID,PERIOD_END_DATE_Str});
						DBSql.update(conn, "DELETE FROM BO_EU_DNCTT_COMMISSION_PERIOD_AGENT WHERE BINDID = ?  AND PERIOD_BEGIN_DATE>? ",new Object[] {COMMISSION_BINDID,PERIOD_END_DATE_Str});
						DBSql.update(conn, "DELETE FROM BO_EU_DNCTT_COMMISSION_PERIOD_SALES WHERE BINDID = ?  AND PERIOD_BEGIN_DATE>? ",new Object[] {COMMISSION_BINDID,PERIOD_END_DATE_Str});
					}
	
					// Agent and sales rows of the saved form itself, read by this process id. Each
					// one yields one agent or sales period row per slice.
					List<BO> commissionAgentList = SDK.getBOAPI().query("BO_EU_DNCTT_COMMISSION_AGENT"+_ADJUST).addQuery("BINDID =", bindid).list();
					List<BO> commissionSalesList = SDK.getBOAPI().query("BO_EU_DNCTT_COMMISSION_SALES"+_ADJUST).addQuery("BINDID =", bindid).list();
					
					if ( boName.equals("BO_EU_DNCTT_COMMISSION_ADJUST")) {
						// 2 提前判断周期， 如果不存在手工佣金调整输入的周期 如 4月的 ， 那么提前将5月的 赋值到 4月。 如果存在4月周期，说明前面3个月 已经有手工佣金调整存在，那么就1-3月的 佣金周期 变更手工佣金调整的时间范围 就行
						// 已有的手工佣金调整 输入的佣金 会生成 当前手工佣金调整 历史手工佣金调整 的比例，所以佣金调整的生效时间就是单独按照周期计算
						// 手工佣金调整 已有的 佣金周期范围的结束时间变更就行
						List<BO> editServiceList = SDK.getBOAPI().query("BO_EU_DNCTT_COMMISSION_ADJUST").connection(conn).addQuery("COMMISSION_BINDID =", COMMISSION_BINDID).addQuery("IS_EFFECTIVE =", "已执行").addQuery("PERIOD_BEGIN_DATE >", PERIOD_BEGIN_DATE_final.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))).orderBy("PERIOD_BEGIN_DATE").asc().list();
						
						// Executed adjustments of the same commission that start after this one
						// are set to 作废 so that only this adjustment governs the later periods.
						if (editServiceList != null && editServiceList.size() > 0) {
							for(BO editServiceOld: editServiceList) {
								editServiceOld.set("IS_EFFECTIVE", "作废");
								SDK.getBOAPI().update("BO_EU_DNCTT_COMMISSION_ADJUST", editServiceOld,conn);
							}
						}
						// A first-slice rate of one means the adjustment begins on a period
						// boundary or uses the whole-term type. An existing row may start exactly
						// on that date, or the date may fall inside a longer row.
						PERIOD firstPeriod = periodList.get(0);
						if (firstPeriod.getRate().compareTo(BigDecimal.ONE) == 0) {
							// 如果经历过佣金调整，佣金周期最少已经 拆分成1个月了
							String periodBOID = DBSql.getString(conn, "SELECT ID FROM BO_EU_DNCTT_COMMISSION_PERIOD WHERE PERIOD_BEGIN_DATE=? AND BINDID=?", new Object[] {firstPeriod.getPeriodBeginDateStr(),COMMISSION_BINDID});
							// No row starts on that date, so the row whose range contains it is
							// looked up and cut short instead.
							if (StringUtils.isBlank(periodBOID)) {
								// 说明之前要么是3个月的，或者 2020-01-20 - 2020-02-19 括号 2月份不够整月
								periodBOID = DBSql.getString(conn, "SELECT ID FROM BO_EU_DNCTT_COMMISSION_PERIOD WHERE PERIOD_BEGIN_DATE<=? AND PERIOD_END_DATE>=? AND BINDID=?", new Object[] {firstPeriod.getPeriodBeginDateStr(),firstPeriod.getPeriodBeginDateStr(),COMMISSION_BINDID});
								if (StringUtils.isNotBlank(periodBOID)) {
									BO periodBO = SDK.getBOAPI().get("BO_EU_DNCTT_COMMISSION_PERIOD", periodBOID);
									// 按照第一周期的结束日期-1天，比例 分摊剩余周期的收入
									LocalDate newPERIOD_END_DATE = PERIOD_BEGIN_DATE_final.minusDays(1);
									BigDecimal periodRate = contractService.divideToBigDecimal(contractService.GetPeriodDays(contractService.getLocalDate(periodBO.getString("PERIOD_BEGIN_DATE")), newPERIOD_END_DATE), contractService.GetPeriodDays(contractService.getLocalDate(periodBO.getString("PERIOD_BEGIN_DATE")), contractService.getLocalDate(periodBO.getString("PERIOD_END_DATE"))));
									// 更新周期的结束日期 收入 
									String newPERIOD_END_DATE_str = newPERIOD_END_DATE.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
									periodBO.set("PERIOD_END_DATE", newPERIOD_END_DATE_str);
									periodBO.set("COMMISSION_DOLLARS", contractService.multiply(periodRate,periodBO.get("COMMISSION_DOLLARS")));
									// PERIOD_ADJUSTED_PRICE is kept equal to COMMISSION_DOLLARS
									// wherever the amount is rewritten.
									periodBO.set("PERIOD_ADJUSTED_PRICE", periodBO.get("COMMISSION_DOLLARS"));
									SDK.getBOAPI().update("BO_EU_DNCTT_COMMISSION_PERIOD", periodBO,conn);
									// The trimmed period's agent and sales rows are found by its
									// begin date plus the agent or salesperson, and they are
									// scaled with the same rate.
									String LAST_PERIOD_BEGIN_DATE_str = contractService.getLocalDate(periodBO.getString("PERIOD_BEGIN_DATE")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
									if (! (commissionAgentList.isEmpty() || commissionAgentList.size() <= 0)) {
										for (BO commissionAgentBO : commissionAgentList) {
											String periodAgentBOID = DBSql.getString(conn, "SELECT ID FROM BO_EU_DNCTT_COMMISSION_PERIOD_AGENT WHERE PERIOD_BEGIN_DATE=? AND BINDID=? AND AGENT=?", new Object[] {LAST_PERIOD_BEGIN_DATE_str,COMMISSION_BINDID,commissionAgentBO.get("AGENT")});
											
											if (StringUtils.isNotBlank(periodAgentBOID)) {
												BO periodAgentBO = SDK.getBOAPI().get("BO_EU_DNCTT_COMMISSION_PERIOD_AGENT", periodAgentBOID);
												periodAgentBO.set("PERIOD_END_DATE", newPERIOD_END_DATE_str);
												periodAgentBO.set("COMMISSION_DOLLARS", contractService.multiply(periodRate,periodAgentBO.get("COMMISSION_DOLLARS")));
												periodAgentBO.set("PERIOD_ADJUSTED_PRICE", periodAgentBO.get("COMMISSION_DOLLARS"));
												SDK.getBOAPI().update("BO_EU_DNCTT_COMMISSION_PERIOD_AGENT", periodAgentBO,conn);
											}
										}
									}
									
									if (! (commissionSalesList.isEmpty() || commissionSalesList.size() <= 0)) {
										for (BO commissionSalesBO : commissionSalesList) {
											String periodSalesBOID = DBSql.getString(conn, "SELECT ID FROM BO_EU_DNCTT_COMMISSION_PERIOD_SALES WHERE PERIOD_BEGIN_DATE=? AND BINDID=? AND SALESPERSON=?", new Object[] {LAST_PERIOD_BEGIN_DATE_str,COMMISSION_BINDID,commissionSalesBO.get("SALESPERSON")});
											if (StringUtils.isNotBlank(periodSalesBOID)) {
												BO periodSalesBO = SDK.getBOAPI().get("BO_EU_DNCTT_COMMISSION_PERIOD_SALES", periodSalesBOID);
												periodSalesBO.set("PERIOD_END_DATE", newPERIOD_END_DATE_str);
												periodSalesBO.set("COMMISSION_DOLLARS", contractService.multiply(periodRate,periodSalesBO.get("COMMISSION_DOLLARS")));
												periodSalesBO.set("PERIOD_ADJUSTED_PRICE", periodSalesBO.get("COMMISSION_DOLLARS"));
												SDK.getBOAPI().update("BO_EU_DNCTT_COMMISSION_PERIOD_SALES", periodSalesBO,conn);
											}
										}
									}
								}
							}
						}
					}
					// Each slice is upserted. A period row of the original commission with the
					// same begin date is updated; otherwise a new row is created.
					for (PERIOD period : periodList) {
						String periodBOID = DBSql.getString(conn, "SELECT ID FROM BO_EU_DNCTT_COMMISSION_PERIOD WHERE PERIOD_BEGIN_DATE=? AND BINDID=?", new Object[] {period.getPeriodBeginDateStr(),COMMISSION_BINDID});
						BO periodBO = null;
						if (StringUtils.isNotBlank(periodBOID)) {
							// 更新结束时间  收入
							periodBO = SDK.getBOAPI().get("BO_EU_DNCTT_COMMISSION_PERIOD", periodBOID);
							// Rows with both an approver id and an approval date are left
							// unchanged, but their id is still recorded so that new child rows
							// link to them.
							if (! (StringUtils.isNotBlank(periodBO.getString("APPROVE_AND_POST_USER_ID")) && StringUtils.isNotBlank(periodBO.getString("APPROVE_AND_POST_DATE")) ) ) {
								periodBO.set("PERIOD_END_DATE", period.getPeriodEndDateStr());
								// The row amount is the slice rate times the form's total
								// COMMISSION_DOLLARS, so a full slice with rate one takes the
								// whole amount.
								periodBO.set("COMMISSION_DOLLARS", contractService.multiply(period.getRate(),commissionBO.get("COMMISSION_DOLLARS")));
								periodBO.set("PERIOD_ADJUSTED_PRICE", periodBO.get("COMMISSION_DOLLARS"));
								SDK.getBOAPI().update("BO_EU_DNCTT_COMMISSION_PERIOD", periodBO,conn);
							}
							period.setCommissionPeriodId(periodBO.getId());
						} else {
							periodBO = new BO();
							// ZB_FEE_DATE holds the slice's begin month as yyyyMM, e.g. 202001 for
							// a slice starting 2020-01-20.
							periodBO.set("ZB_FEE_DATE", period.getPeriodMonthStr());
							periodBO.set("PERIOD_BEGIN_DATE", period.getPeriodBeginDateStr());
							periodBO.set("PERIOD_END_DATE", period.getPeriodEndDateStr());
							periodBO.set("COMMISSION_DOLLARS", contractService.multiply(period.getRate(),commissionBO.get("COMMISSION_DOLLARS")));
							periodBO.set("PERIOD_ADJUSTED_PRICE", periodBO.get("COMMISSION_DOLLARS"));
							// New rows are bound to the original commission process even when an
							// adjustment is being saved.
							periodBO.setBindId(COMMISSION_BINDID);
							SDK.getBOAPI().createDataBO("BO_EU_DNCTT_COMMISSION_PERIOD", periodBO, uc,conn);
							// The recorded id is written into COMMISSION_PERIOD_ID of the agent
							// and sales rows created for this slice.
							period.setCommissionPeriodId(periodBO.getId());
						}
						if (! (commissionAgentList.isEmpty() || commissionAgentList.size() <= 0)) {
							for (BO commissionAgentBO : commissionAgentList) {
								// Agent rows are matched by slice begin date, original process and
								// agent. The amount is the agent's own COMMISSION_DOLLARS times
								// the slice rate.
								String periodAgentBOID = DBSql.getString(conn, "SELECT ID FROM BO_EU_DNCTT_COMMISSION_PERIOD_AGENT WHERE PERIOD_BEGIN_DATE=? AND BINDID=? AND AGENT=?", new Object[] {period.getPeriodBeginDateStr(),COMMISSION_BINDID,commissionAgentBO.get("AGENT")});
								BO periodAgentBO = null;
								if (StringUtils.isNotBlank(periodAgentBOID)) {
									periodAgentBO = SDK.getBOAPI().get("BO_EU_DNCTT_COMMISSION_PERIOD_AGENT", periodAgentBOID);
									if (! (StringUtils.isNotBlank(periodAgentBO.getString("APPROVE_AND_POST_USER_ID")) && StringUtils.isNotBlank(periodAgentBO.getString("APPROVE_AND_POST_DATE")) ) ) {
										periodAgentBO.set("PERIOD_END_DATE", period.getPeriodEndDateStr());
										periodAgentBO.set("COMMISSION_DOLLARS", contractService.multiply(period.getRate(),commissionAgentBO.get("COMMISSION_DOLLARS")));
										periodAgentBO.set("PERIOD_ADJUSTED_PRICE", periodAgentBO.get("COMMISSION_DOLLARS"));
										SDK.getBOAPI().update("BO_EU_DNCTT_COMMISSION_PERIOD_AGENT", periodAgentBO,conn);
									}
								} else {
									periodAgentBO = new BO();
									periodAgentBO.set("AGENT", commissionAgentBO.get("AGENT"));
									periodAgentBO.set("PERIOD_BEGIN_DATE", period.getPeriodBeginDateStr());
									periodAgentBO.set("PERIOD_END_DATE", period.getPeriodEndDateStr());
									periodAgentBO.set("COMMISSION_DOLLARS", contractService.multiply(period.getRate(),commissionAgentBO.get("COMMISSION_DOLLARS")));
									periodAgentBO.set("PERIOD_ADJUSTED_PRICE", periodAgentBO.get("COMMISSION_DOLLARS"));
									periodAgentBO.set("COMMISSION_PERIOD_ID", period.getCommissionPeriodId());
									periodAgentBO.setBindId(COMMISSION_BINDID);
									SDK.getBOAPI().createDataBO("BO_EU_DNCTT_COMMISSION_PERIOD_AGENT", periodAgentBO, uc,conn);
								}
								
							}
						}
						
						if (! (commissionSalesList.isEmpty() || commissionSalesList.size() <= 0)) {
							for (BO commissionSalesBO : commissionSalesList) {
								// Sales rows follow the same rule as agent rows, keyed by
								// SALESPERSON instead of AGENT.
								String periodSalesBOID = DBSql.getString(conn, "SELECT ID FROM BO_EU_DNCTT_COMMISSION_PERIOD_SALES WHERE PERIOD_BEGIN_DATE=? AND BINDID=? AND SALESPERSON=?", new Object[] {period.getPeriodBeginDateStr(),COMMISSION_BINDID,commissionSalesBO.get("SALESPERSON")});
								BO periodSalesBO = null;
								if (StringUtils.isNotBlank(periodSalesBOID)) {
									periodSalesBO = SDK.getBOAPI().get("BO_EU_DNCTT_COMMISSION_PERIOD_SALES", periodSalesBOID);
									if (! (StringUtils.isNotBlank(periodSalesBO.getString("APPROVE_AND_POST_USER_ID")) && StringUtils.isNotBlank(periodSalesBO.getString("APPROVE_AND_POST_DATE")) ) ) {
										periodSalesBO.set("PERIOD_END_DATE", period.getPeriodEndDateStr());
										periodSalesBO.set("COMMISSION_DOLLARS", contractService.multiply(period.getRate(),commissionSalesBO.get("COMMISSION_DOLLARS")));
										periodSalesBO.set("PERIOD_ADJUSTED_PRICE", periodSalesBO.get("COMMISSION_DOLLARS"));
										SDK.getBOAPI().update("BO_EU_DNCTT_COMMISSION_PERIOD_SALES", periodSalesBO,conn);
									}
								} else {
									periodSalesBO = new BO();
									periodSalesBO.set("SALESPERSON", commissionSalesBO.get("SALESPERSON"));
									periodSalesBO.set("PERIOD_BEGIN_DATE", period.getPeriodBeginDateStr());
									periodSalesBO.set("PERIOD_END_DATE", period.getPeriodEndDateStr());
									periodSalesBO.set("COMMISSION_DOLLARS", contractService.multiply(period.getRate(),commissionSalesBO.get("COMMISSION_DOLLARS")));
									periodSalesBO.set("PERIOD_ADJUSTED_PRICE", periodSalesBO.get("COMMISSION_DOLLARS"));
									periodSalesBO.set("COMMISSION_PERIOD_ID", period.getCommissionPeriodId());
									periodSalesBO.setBindId(COMMISSION_BINDID);
									SDK.getBOAPI().createDataBO("BO_EU_DNCTT_COMMISSION_PERIOD_SALES", periodSalesBO, uc,conn);
								}
							}
						}
					}
					
					
					// 5 更新佣金台账模块
					if ( boName.equals("BO_EU_DNCTT_COMMISSION_ADJUST")) {
						// The adjustment is marked 已执行 only after its periods are written; this is
						// the state the voiding query looks for when a later-starting adjustment
						// is saved.
						commissionBO.set("IS_EFFECTIVE", "已执行");
						SDK.getBOAPI().update("BO_EU_DNCTT_COMMISSION_ADJUST", commissionBO,conn);
						// The original commission form is fetched by its process id and takes the
						// adjusted DOLLARS and COMMISSION_DOLLARS.
						BO orgCommissionBO = SDK.getBOAPI().getByProcess("BO_EU_DNCTT_COMMISSION", COMMISSION_BINDID);
						orgCommissionBO.set("DOLLARS", commissionBO.get("DOLLARS"));
						orgCommissionBO.set("COMMISSION_DOLLARS", commissionBO.get("COMMISSION_DOLLARS"));
						SDK.getBOAPI().update("BO_EU_DNCTT_COMMISSION", orgCommissionBO,conn);
						
						if (! (commissionAgentList.isEmpty() || commissionAgentList.size() <= 0)) {
							for (BO commissionAgentBO : commissionAgentList) {
								// Each adjusted agent row overwrites ratio, amount, tax deduction
								// and commission amount on the original agent row with the same
								// AGENT; detail() returns that single row.
								BO orgCommissionAgentBO = SDK.getBOAPI().query("BO_EU_DNCTT_COMMISSION_AGENT").addQuery("BINDID =", COMMISSION_BINDID).addQuery("AGENT =", commissionAgentBO.get("AGENT")).detail();
								orgCommissionAgentBO.set("RATIO", commissionAgentBO.get("RATIO"));
								orgCommissionAgentBO.set("DOLLARS", commissionAgentBO.get("DOLLARS"));
								orgCommissionAgentBO.set("TAX_DEDUCT", commissionAgentBO.get("TAX_DEDUCT"));
								orgCommissionAgentBO.set("COMMISSION_DOLLARS", commissionAgentBO.get("COMMISSION_DOLLARS"));
								SDK.getBOAPI().update("BO_EU_DNCTT_COMMISSION_AGENT", orgCommissionAgentBO,conn);
							}
						}
	
						if (! (commissionSalesList.isEmpty() || commissionSalesList.size() <= 0)) {
							for (BO commissionSalesBO : commissionSalesList) {
								// Salespeople are copied the same way, matched by SALESPERSON on
								// the original process.
								BO orgCommissionSalesBO = SDK.getBOAPI().query("BO_EU_DNCTT_COMMISSION_SALES").addQuery("BINDID =", COMMISSION_BINDID).addQuery("SALESPERSON =", commissionSalesBO.get("SALESPERSON")).detail();
								orgCommissionSalesBO.set("RATIO", commissionSalesBO.get("RATIO"));
								orgCommissionSalesBO.set("DOLLARS", commissionSalesBO.get("DOLLARS"));
								orgCommissionSalesBO.set("TAX_DEDUCT", commissionSalesBO.get("TAX_DEDUCT"));
								orgCommissionSalesBO.set("COMMISSION_DOLLARS", commissionSalesBO.get("COMMISSION_DOLLARS"));
								SDK.getBOAPI().update("BO_EU_DNCTT_COMMISSION_SALES", orgCommissionSalesBO,conn);
							}
						}
					}
					
					// All deletes, updates and inserts share one connection and commit together. Any
					// exception rolls them all back and is rethrown, so the save is reported as failed.
					conn.commit();
				} catch (Exception e) {
					e.printStackTrace();
					if (conn != null) {
						conn.rollback();
					}
					// The exception is rethrown after the rollback so that the engine treats the
					// save as failed.
					throw e;
				} finally {
					// 关闭连接释放资源
					if (conn != null) {
						DBSql.close(conn);
					}
				}
			}
		}
	}

	 /**
	  * Counts the days in the calendar quarter that contains date, both ends included. Example:
	  * 2020-05-15 lies in April to June, giving 30 + 31 + 30 = 91. It is the full-period length
	  * for a partial first quarterly slice.
	  */
	 private static int getDaysInCurrentQuarter(LocalDate date) {
	        // 获取当前月份
	        Month currentMonth = date.getMonth();
	        
	        // 计算当前季度的开始和结束月份
	        Month startMonth = getQuarterStartMonth(currentMonth);
	        Month endMonth = getQuarterEndMonth(currentMonth);
	        
	        // 构造季度的开始和结束日期
	        LocalDate quarterStart = LocalDate.of(date.getYear(), startMonth, 1);
	        // The last day of the quarter's end month; between() excludes its second date, hence
	        // the + 1 below.
	        LocalDate quarterEnd = LocalDate.of(date.getYear(), endMonth, endMonth.length(date.isLeapYear()));
	        
	        // 计算季度内天数
	        return (int)ChronoUnit.DAYS.between(quarterStart, quarterEnd) + 1;
	    }

	    /**
	     * Maps a month to the first month of its quarter: 1-3 to January, 4-6 to April, 7-9 to
	     * July, 10-12 to October.
	     */
	    private static Month getQuarterStartMonth(Month month) {
	        int monthValue = month.getValue();
	        if (monthValue <= 3) {
	            return Month.JANUARY;
	        } else if (monthValue <= 6) {
	            return Month.APRIL;
	        } else if (monthValue <= 9) {
	            return Month.JULY;
	        } else {
	            return Month.OCTOBER;
	        }
	    }

	    /**
	     * Maps a month to the last month of its quarter, with the same grouping as
	     * getQuarterStartMonth.
	     */
	    private static Month getQuarterEndMonth(Month month) {
	        int monthValue = month.getValue();
	        if (monthValue <= 3) {
	            return Month.MARCH;
	        } else if (monthValue <= 6) {
	            return Month.JUNE;
	        } else if (monthValue <= 9) {
	            return Month.SEPTEMBER;
	        } else {
	            return Month.DECEMBER;
	        }
	    }

	/**
	 * Returns the start of the period after start: one month, three months or one year later,
	 * depending on the type code; any other code returns start unchanged. java.time clamps the day
	 * to the month length, so 2020-01-31 plus one month gives 2020-02-29.
	 */
	public static LocalDate getCommissNextPeriodStart(LocalDate start, String periodType) {
        /*
         * 4609 每月
4610 按项目周期
4611 每年
4612 每季度
         */
        switch (periodType) {
            case "4609":
                return start.plus(1, ChronoUnit.MONTHS);
            case "4612":
                return start.plus(3, ChronoUnit.MONTHS);
            case "4611":
                return start.plus(1, ChronoUnit.YEARS);
            default:
                return start;
        }
    }
	
	/**
	 * Splits begin..end into slices. The whole-term code gives one slice with rate one, and an
	 * unknown code returns null. For the other codes, a partial slice runs to the end of the
	 * month, quarter or year when begin is off a boundary; full periods follow, and the last slice
	 * is cut at end with a prorated rate. Example, monthly 2020-01-20 to 2020-03-10: Jan 20–31
	 * against 31 days, Feb 1–29 at one, Mar 1–10 against Mar 1–31.
	 */
	private List<PERIOD> getPeriodList(String RULE_CATE,LocalDate PERIOD_BEGIN_DATE,LocalDate PERIOD_END_DATE) {
		List<PERIOD> periodList = new ArrayList<>();
		// 月，季，年 周期拆分
		if (RULE_CATE.equals("4610")) {
			// 项目周期
			PERIOD period = new PERIOD();
			period.setPeriodBeginDate(PERIOD_BEGIN_DATE);
			period.setPeriodEndDate(PERIOD_END_DATE);
			period.setRate(BigDecimal.ONE);
			periodList.add(period);
		} else {
			
			LocalDate START_DATE = null;
			LocalDate currLastDay =  null;
			// Length in days of the full period that contains begin, used as the first slice's
			// rate denominator; it stays zero and unused when begin is on a boundary.
			int periodDays = 0;
			
			switch (RULE_CATE) {
            case "4609":
            	// Monthly: any begin day other than the 1st is partial, and that slice ends on the
            	// last day of the month.
            	if (PERIOD_BEGIN_DATE.getDayOfMonth() != 1) {
            		currLastDay = PERIOD_BEGIN_DATE.with(TemporalAdjusters.lastDayOfMonth());
            		periodDays = PERIOD_BEGIN_DATE.lengthOfMonth();
            	}
                break;
            case "4612":
            	// The quarterly boundary is day 1 of January, April, July or October, because
            	// (month - 1) % 3 is zero only for months 1, 4, 7 and 10.
            	if (!(PERIOD_BEGIN_DATE.getDayOfMonth() == 1 && ((PERIOD_BEGIN_DATE.getMonthValue() - 1 ) % 3 == 0 ))) {
	            	Month endMonth = getQuarterEndMonth(PERIOD_BEGIN_DATE.getMonth());
	        		currLastDay = LocalDate.of(PERIOD_BEGIN_DATE.getYear(), endMonth, endMonth.length(PERIOD_BEGIN_DATE.isLeapYear()));
	        		periodDays = getDaysInCurrentQuarter(PERIOD_BEGIN_DATE);
            	}
                break;
            case "4611":
            	// The yearly boundary is January 1; otherwise the first slice runs to December 31
            	// and is measured against 365 or 366 days.
            	if (PERIOD_BEGIN_DATE.getDayOfMonth() != 1 || PERIOD_BEGIN_DATE.getMonthValue() != 1) {
            		currLastDay = LocalDate.of(PERIOD_BEGIN_DATE.getYear(), 12, 31);
	        		periodDays = PERIOD_BEGIN_DATE.lengthOfYear();
            	}
                break;
            default:
            	return null;
			}
			
			// currLastDay stays null when begin is on a boundary; the loop below then starts
			// directly at begin.
			if (currLastDay != null) {
				// 计算结束日期 月末 季末 年末
				if (currLastDay.isBefore(PERIOD_END_DATE)) {
					// 周期结束 在 月末，季末，年末之前，跨多个周期 ,则 需要把 2020-01-20 - 2020-02-19 按照括号 拆成 2020-01-20 - 2020-01-31，2020-02-01 - 2020-02-19 两个周期
					PERIOD period = new PERIOD();
					period.setPeriodBeginDate(PERIOD_BEGIN_DATE);
					period.setPeriodEndDate(currLastDay);
					// The rate is the partial slice's days over the full period's days, e.g.
					// 2020-05-15 to 2020-06-30 measured against 91 quarter days.
					BigDecimal periodRate = contractService.divideToBigDecimal(contractService.GetPeriodDays(PERIOD_BEGIN_DATE, currLastDay), periodDays);
					period.setRate(periodRate);
					periodList.add(period);
					// 截取之后的剩下的周期 按照后续的区间 减法计算
					
					START_DATE = currLastDay.plusDays(1);
				} else {
					// 在周期内结束，直接变更结束日期 ,末月的周期按照括号计算
					// 计算 相差天数
					PERIOD period = new PERIOD();
					// The range ends inside the first partial period. One slice runs from begin to
					// end, and START_DATE stays null so the loop is skipped; e.g. monthly
					// 2020-01-20 to 2020-01-25 gives one slice rated against 31 days.
					period.setPeriodBeginDate(PERIOD_BEGIN_DATE);
					period.setPeriodEndDate(PERIOD_END_DATE);
					BigDecimal periodRate = contractService.divideToBigDecimal(contractService.GetPeriodDays(PERIOD_BEGIN_DATE, PERIOD_END_DATE), periodDays);
					period.setRate(periodRate);
					periodList.add(period);
				}
			} else {
				// 开始日期就是 整月
				START_DATE = PERIOD_BEGIN_DATE;
			}

			// The loop is entered only when the start lies strictly before the end date.
			if (START_DATE != null && START_DATE.isBefore(PERIOD_END_DATE)) {
				while (!START_DATE.isAfter(PERIOD_END_DATE)) {
					// A full period ends the day before the next one starts, e.g. monthly from
					// 2020-02-01 it ends on 2020-02-29.
					LocalDate periodEnd = getCommissNextPeriodStart(START_DATE, RULE_CATE).minusDays(1);
					BigDecimal periodRate = BigDecimal.ONE;
					// The period overruns the range, so the last slice is cut at the end date. Its
					// rate is its days over that full period's days.
					if (periodEnd.isAfter(PERIOD_END_DATE)) {
						// 如果 被 月末，季末，年末 给分割
						periodRate = contractService.divideToBigDecimal(contractService.GetPeriodDays(START_DATE, PERIOD_END_DATE), contractService.GetPeriodDays(START_DATE, periodEnd));
						periodEnd = PERIOD_END_DATE;
					} 
					PERIOD period = new PERIOD();
					period.setPeriodBeginDate(START_DATE);
					period.setPeriodEndDate(periodEnd);
					period.setRate(periodRate);
					periodList.add(period);
					// The next slice starts the day after this one ends, so slices follow each
					// other with no gap or overlap.
					if (periodEnd != null) {
						START_DATE = periodEnd.plusDays(1);
					}
				}
			}
		}
		return periodList;
	}
	
	/**
	 * One computed slice: begin and end dates, the rate applied to the form's amounts, and the id
	 * of the period row written for it. getPeriodList fills the dates and rate, and execute sets
	 * the id.
	 */
	private class PERIOD {
		private LocalDate PERIOD_BEGIN_DATE;
		private LocalDate PERIOD_END_DATE;
		private BigDecimal RATE;
		private String COMMISSION_PERIOD_ID;
		 public void setPeriodBeginDate(LocalDate periodBeginDate) {
		        this.PERIOD_BEGIN_DATE = periodBeginDate;
		    }

		    public void setPeriodEndDate(LocalDate periodEndDate) {
		        this.PERIOD_END_DATE = periodEndDate;
		    }

		    public void setRate(BigDecimal rate) {
		        this.RATE = rate;
		    }
		    
		    public void setCommissionPeriodId(String commissionPeriodId) {
		        this.COMMISSION_PERIOD_ID = commissionPeriodId;
		    }

		    // 获取属性值的 getter 方法
		    public LocalDate getPeriodBeginDate() {
		        return PERIOD_BEGIN_DATE;
		    }

		    public LocalDate getPeriodEndDate() {
		        return PERIOD_END_DATE;
		    }
		    
		    /**
		     * The yyyy-MM-dd form matches the date strings compared in the period-table queries.
		     */
		    public String getPeriodBeginDateStr() {
		        return PERIOD_BEGIN_DATE.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
		    }
		    
		    /**
		     * The yyyyMM form of the begin month is stored in ZB_FEE_DATE of new period rows.
		     */
		    public String getPeriodMonthStr() {
		        return PERIOD_BEGIN_DATE.format(DateTimeFormatter.ofPattern("yyyyMM"));
		    }
		    
		    public String getPeriodEndDateStr() {
		        return PERIOD_END_DATE.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
		    }

		    public BigDecimal getRate() {
		        return RATE;
		    }
		    
		    public String getCommissionPeriodId() {
		        return COMMISSION_PERIOD_ID;
		    }
	}

}

/*
 * Keeps contracts, the billing periods of their services, the cost rows derived from those periods
 * and the posted charge (deduction) rows consistent with each other. SaveContract takes a process
 * bind id and normalises and stores the contract. It moves an application into the contract table
 * through insertContract and, for contracts of type 1199, rebuilds service periods through
 * AddServiceServiceBundle (which calls AddServiceServiceBundleOne for each service) before
 * AddContractServiceProduct derives cost rows from the resulting periods. Each contract service
 * records its covered range in PERIOD and ADJUST_PERIOD as 'yyyy-MM-dd~yyyy-MM-dd' strings, which
 * end-date changes and EditServiceServiceBundle read back and rewrite. The post and approve
 * methods turn approved items into deduction rows inside one transaction per call, the revoke
 * methods remove them, and the static helpers supply the date stepping, day counts and decimal
 * arithmetic used for proration.
 */
package com.jalmevik.user.apps.donenow_ctt.service;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.Logger;
import com.jalmevik.user.apps.donenow_ctt.cttConstant;

import dn.recordFormChanges;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no per-call data in fields; the only field besides the logger and the instance is the
 * constant key list, so one shared instance serves all callers. Where a method opens or receives a
 * Connection with auto-commit off, the writes made through that connection commit or roll back
 * together, while DBSql and SDK calls made without a connection run on their own.
 */
public class contractService {
	
	/**
	 * Column keys stripped from a copied row before setAll, so the target contract keeps its own
	 * identity, org, bind id, audit fields, process definition and end flag instead of the
	 * application's.
	 */
	private final String[] excludesArray = new String[] { "ID", "ORGID", "BINDID", "CREATEDATE", "CREATEUSER",
			"UPDATEDATE", "UPDATEUSER", "PROCESSDEFID", "ISEND" };
	
	private static final Logger contractServiceLogger = SDK.getLogAPI().getLogger(contractService.class);
	
	/**
	 * volatile is required for the double-checked locking below: without it another thread could
	 * see a non-null reference before the constructor's writes are visible.
	 */
	private static volatile contractService instance;
	
	private contractService() {
		
	}
	
	/**
	 * Creates the single instance lazily; the second null check inside the lock stops two threads
	 * that both passed the first check from each constructing one.
	 */
	public static contractService getInstance() {
        if (instance == null) {
            synchronized (contractService.class) {
                if (instance == null) {
                    instance = new contractService();
                }
            }
        }
        return instance;
    }
	/**
	 * Returns a map with 'success' and, on the handled failures, 'msg'. The bind id may belong to
	 * an application row or to a contract row; idApply remembers which, and it decides which table
	 * is updated and whether insertContract or in-place relinking of child rows follows.
	 */
	public Map<String,Object> SaveContract(UserContext uc,String bindid,boolean isSubmit){
		contractServiceLogger.info("合同提交后");
		Map<String,Object> resultDto=new HashMap<String,Object>();
		
		try {
			
			boolean idApply = true;
			
			// The application table is tried first and the contract table only when no application
			// is bound to this process. If neither has a row, contractBO stays null and the outer
			// catch reports failure.
			BO contractBO = SDK.getBOAPI().getByProcess("BO_EU_DNCTT_CONTRACT_APPLY",bindid);
			
			if(contractBO == null){
				idApply = false;
				contractBO = SDK.getBOAPI().getByProcess("BO_EU_DNCTT_CONTRACT",bindid);
			}
			
			// A stored IS_SUBMIT of '1' overrides the caller's false, so a contract that was
			// submitted once keeps IS_SUBMIT at 1 on every later save.
			if(contractBO.getString("IS_SUBMIT").equals("1")) {
				isSubmit = true;
			}
			String TYPE_ID=contractBO.getString("TYPE_ID");
			if(isSubmit){
				contractBO.set("IS_SUBMIT", 1);
			}else{
				contractBO.set("IS_SUBMIT", 0);
			}
			// Only type 1199 contracts get the service snapshot, the derived end date and, further
			// down, period generation and cost syncing. The snapshot update inside runs on its
			// own, before the period type is checked, so it has already taken effect when an
			// unknown period type returns failure.
			if(TYPE_ID.equals("1199")){
				//记录服务调整前的数量、价格和成本
				DBSql.update("UPDATE BO_EU_DNCTT_CONTRACT_SERVICE SET OLD_QUANTITY = QUANTITY, OLD_UNIT_PRICE = UNIT_PRICE, OLD_TOTAL_PRICE = TOTAL_PRICE, OLD_UNIT_COST=UNIT_COST, OLD_TOTAL_COST =TOTAL_COST WHERE BINDID=?", new Object[]{bindid});
				
				String PERIOD_TYPE=contractBO.getString("PERIOD_TYPE");
				Integer OCCURRENCES=contractBO.get("OCCURRENCES", Integer.class);
				Date START_DATE=contractBO.get("START_DATE", Date.class);
				Date END_DATE=contractBO.get("END_DATE", Date.class);
				// An end date is derived only when none is set or it precedes the start, and only
				// for a positive OCCURRENCES; otherwise END_DATE stays as stored. The result is
				// the start plus OCCURRENCES periods minus one day: start 2024-01-15, type 612 (6
				// months each) and OCCURRENCES 2 give 2025-01-15, then 2025-01-14.
				if((END_DATE==null||END_DATE.before(START_DATE)) && OCCURRENCES!=null && OCCURRENCES>0){
					
					// Calendar month addition clamps to the month's last day, so a start of
					// 2024-01-31 with one monthly occurrence becomes 2024-02-29 and then
					// 2024-02-28 after the minus-one-day step.
					Calendar calendar = Calendar.getInstance();
			        calendar.setTime(START_DATE);
			        
			        // 根据不同的周期类型，设置结束日期
			        if (PERIOD_TYPE.equals("612")) {
			        	
			        	calendar.add(Calendar.MONTH, OCCURRENCES * 6);
						calendar.add(Calendar.DAY_OF_MONTH, -1);
			        	END_DATE=calendar.getTime();
			            
			        } else if (PERIOD_TYPE.equals("610")) {
			        	
			        	calendar.add(Calendar.MONTH, OCCURRENCES);
			        	calendar.add(Calendar.DAY_OF_MONTH, -1);
			        	END_DATE=calendar.getTime();
			            
			        } else if (PERIOD_TYPE.equals("611")) {
			           
			        	calendar.add(Calendar.MONTH, OCCURRENCES * 3);
			        	calendar.add(Calendar.DAY_OF_MONTH, -1);
			        	END_DATE=calendar.getTime();
			            
			        } else if (PERIOD_TYPE.equals("613")) {
			        	
			        	calendar.add(Calendar.MONTH, OCCURRENCES * 12);
			        	calendar.add(Calendar.DAY_OF_MONTH, -1);
			        	END_DATE=calendar.getTime();
			            
			        } else {
			        	
			        	// Any other period type, 609 included, stops the save here; the contract
			        	// row itself has not been written yet, and the map carries the message.
			        	resultDto.put("success", false);
			            resultDto.put("msg", "周期类型输入错误！");
			            return resultDto;
			            
			        }
					
					// Writing END_DATE back to the BO makes the update below and every later step
					// that reads the contract map use the derived end.
					contractBO.set("END_DATE", END_DATE);
				}
			}
			
			// ADJUST_SETUP_FEE is reset to SETUP_FEE on every save; postRecurringServices posts
			// ADJUST_SETUP_FEE as the setup-fee charge amount.
			contractBO.set("ADJUST_SETUP_FEE", contractBO.get("SETUP_FEE"));
			
			// A blank bill-to account falls back to the contract's own account, so the cost-row
			// update below receives a bill-to account whenever ACCOUNT_ID is set.
			if(StringUtils.isBlank(contractBO.getString("BILL_TO_ACCOUNT_ID"))){
				contractBO.set("BILL_TO_ACCOUNT_ID", contractBO.getString("ACCOUNT_ID"));
				contractBO.set("BILL_TO_ACCOUNT_NAME", contractBO.getString("ACCOUNT_NAME"));
			}
			
			// Only one contract per account keeps IS_SDT_DEFAULT = 1. The clearing update also
			// hits this contract's own row when it already exists in the contract table, which is
			// why it runs before the BO update below writes the flag back as 1.
			if(contractBO.getString("IS_SDT_DEFAULT").equals("1")) {
				DBSql.update("update BO_EU_DNCTT_CONTRACT set IS_SDT_DEFAULT=0 where ACCOUNT_ID=?",new Object[] {contractBO.getString("ACCOUNT_ID")});
			}
			
			// Contract rows are passed to recordFormChanges before the update; application rows
			// are not. ContractExcManage reads the contract from the database by bind id, so it
			// has to run after the update has stored the new exclusion lists.
			if(idApply){
				SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_APPLY", contractBO);
			}else{
				recordFormChanges.record(uc, contractBO, "合同编辑");
				SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT", contractBO);
				
				this.ContractExcManage(uc, bindid);
			}
			
			contractServiceLogger.info("合同提交后，进行数据处理");
			
			// dto is the working copy handed to the steps below. insertContract rewrites its ID,
			// BINDID and CONTRACT_ID to the created or updated contract, so the cost update and
			// service steps afterwards act on the contract rather than on the application.
			RowMap dto = new RowMap(contractBO.asMap());
			// Applications are copied into the contract table with their child rows moved.
			// Existing contracts instead stamp their own ID as CONTRACT_ID on the rate, milestone,
			// service, cost-default and block rows found by bind id. Both paths then copy the
			// contract's account and bill-to account onto its cost rows.
			if(idApply){
				
				this.insertContract(uc, dto);
				
			}else{
				//非申请合同，将合同相关拷贝功能的数据进行更新
				
				//合同利率
				DBSql.update("update BO_EU_DNCTT_CONTRACT_RATE set CONTRACT_ID=? where BINDID=?",new Object[]{dto.getString("ID"),dto.getString("BINDID")});
				
				//里程碑
				DBSql.update("update BO_EU_DNCTT_CONTRACT_MILESTONE set CONTRACT_ID=? where BINDID=?",new Object[]{dto.getString("ID"),dto.getString("BINDID")});
				
				//服务
				DBSql.update("update BO_EU_DNCTT_CONTRACT_SERVICE set CONTRACT_ID=? where BINDID=?",new Object[]{dto.getString("ID"),dto.getString("BINDID")});
				
				//服务成本默认值
				DBSql.update("update BO_EU_DNCTT_CONTRACT_COST_DEFAULT set CONTRACT_ID=? where BINDID=?",new Object[]{dto.getString("ID"),dto.getString("BINDID")});
				
				//合同块
				DBSql.update("update BO_EU_DNCTT_CONTRACT_BLOCK set CONTRACT_ID=? where BINDID=?",new Object[]{dto.getString("ID"),dto.getString("BINDID")});
			}
			//成本
			DBSql.update("update BO_EU_DNCTT_CONTRACT_COST set ACCOUNT_ID=?,BILL_ACCOUNT_ID=? where CONTRACT_ID=?",new Object[]{dto.getString("ACCOUNT_ID"),dto.getString("BILL_TO_ACCOUNT_ID"),dto.getString("ID")});
			//服务及服务中包
			if(TYPE_ID.equals("1199")){
				
				// Period generation and cost syncing each open and commit their own connection, so
				// a failure in one does not roll back the other or the contract update above.
				try {
					contractServiceLogger.info("服务---服务");
					// AddServiceServiceBundle returns false after rolling back its own work.
					// AddContractServiceProduct is still called, because it is evaluated before
					// flag in the && of the next statement, and it reads whatever periods are
					// committed at that moment.
					boolean flag=this.AddServiceServiceBundle(uc, dto);
					contractServiceLogger.info("服务产品---服务产品");
					//生成服务与成本的对接
					flag = this.AddContractServiceProduct(uc, dto) && flag;
					
					// A false from either step is reported as one combined failure message while
					// the contract row stays saved.
					if(!flag){
						resultDto.put("success", false);
						resultDto.put("msg", "新增服务或服务包失败！");
						return resultDto;
					}
					
				}catch(Exception e) {
					e.printStackTrace();
					contractServiceLogger.info("info--失败。。。");
					resultDto.put("success", false);
					resultDto.put("msg", e.getMessage());
					return resultDto;
				}
			}
			
			resultDto.put("success", true);
		} catch (Exception e) {
			// Any other exception, such as a missing contract row or a null TYPE_ID, ends here
			// with success false and no 'msg' key.
			e.printStackTrace();
			contractServiceLogger.info("info--失败。。。");
			resultDto.put("success", false);
		}
		return resultDto;
	}
	
	//合同提交后，添加合同
	public void insertContract(UserContext uc,RowMap contract) throws SQLException {
        // Copies an application into the contract table and mutates contract in place: on return
        // its ID, BINDID and CONTRACT_ID name the contract row, PROCESSDEFID is set and the
        // excluded keys are gone. The first submission creates a new contract process and row;
        // later submissions of the same application update the contract found by APPLY_ID instead
        // of adding another.
        String contractBINDID=null;
		String APPLY_ID=contract.getString("ID");
		String APPLY_BINDID=contract.getString("BINDID");
		// APPLY_ID links a contract to the application it was created from; a non-blank result
		// means this application was submitted before.
		String exitsBOID = DBSql.getString("select ID from BO_EU_DNCTT_CONTRACT where APPLY_ID=?",new Object[]{APPLY_ID});
        // Process definition for new contract instances; it is also written onto the moved child
        // rows.
        String processDefId = "obj_4bac3fd23814406c8d224ef2094ac274";
        if(StringUtils.isNotBlank(exitsBOID)){
            BO contractBO = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT",exitsBOID);
            // Removing the excluded keys before setAll keeps the existing contract's ID, bind id,
            // org and audit fields from being overwritten with the application's.
            for(String key:excludesArray) {
            	contract.remove(key);
    		}
    		contractBO.setAll(contract);
            contractBO.set("APPLY_ID", APPLY_ID);
            recordFormChanges.record(uc, contractBO, "合同编辑");
    		SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT", contractBO);
            // From here on the map carries the contract's identity, so the caller's later steps
            // target the contract.
            contract.put("BINDID", contractBO.getBindId());
            contract.put("ID", contractBO.getId());
            contract.put("CONTRACT_ID", contractBO.getId());
            contractBINDID=contractBO.getBindId();
        }else{
            // A new process instance is started with the contract name as its title; its id
            // becomes the new row's bind id.
            ProcessInstance contractInstance =  SDK.getProcessAPI().createBOProcessInstance(processDefId,uc.getUID() ,contract.getString("NAME"));
            BO contractBO = new BO();
            for(String key:excludesArray) {
            	contract.remove(key);
        	}
        	contractBO.setAll(contract);
            contractBO.set("APPLY_ID", APPLY_ID);
            contractBO.setBindId(contractInstance.getId());
        	SDK.getBOAPI().createDataBO("BO_EU_DNCTT_CONTRACT",contractBO,uc);
            recordFormChanges.record(uc, contractBO, "合同新增");
        	// exitsBOID is reused as the target contract id for the child-row updates below.
        	exitsBOID = contractBO.getId();
            contract.put("BINDID", contractInstance.getId());
            contract.put("ID", contractBO.getId());
            contract.put("CONTRACT_ID", contractBO.getId());
            contractBINDID=contractBO.getBindId();
        }
        contract.put("PROCESSDEFID", processDefId);

        // Child rows still bound to the application's process are rebound to the contract's
        // process, bind id and id. Rows moved by an earlier submission no longer match
        // APPLY_BINDID and are left alone.
        DBSql.update("update BO_EU_DNCTT_CONTRACT_RATE set PROCESSDEFID=?,BINDID=?,CONTRACT_ID=? where BINDID=?",new Object[]{processDefId,contractBINDID,exitsBOID,APPLY_BINDID});
        DBSql.update("update BO_EU_DNCTT_CONTRACT_MILESTONE set PROCESSDEFID=?,BINDID=?,CONTRACT_ID=? where BINDID=?",new Object[]{processDefId,contractBINDID,exitsBOID,APPLY_BINDID});
        DBSql.update("update BO_EU_DNCTT_CONTRACT_SERVICE set PROCESSDEFID=?,BINDID=?,CONTRACT_ID=? where BINDID=?",new Object[]{processDefId,contractBINDID,exitsBOID,APPLY_BINDID});
        DBSql.update("update BO_EU_DNCTT_CONTRACT_BLOCK set PROCESSDEFID=?,BINDID=?,CONTRACT_ID=? where BINDID=?",new Object[]{processDefId,contractBINDID,exitsBOID,APPLY_BINDID});
	}
	
	//为合同的服务或服务包生成服务周期，并根据合同结束日期延长或缩短已有周期
	public boolean AddServiceServiceBundle(UserContext uc, RowMap contract) throws SQLException {
		// Generates or refreshes the billing periods of every service whose CONTRACT_ID is the
		// contract's ID, then stretches or trims the last periods to the contract's END_DATE. All
		// work shares one connection and commits once, so an SQLException for any service rolls
		// back the changes for every service and returns false.
		contractServiceLogger.info("新增服务或服务包");
		Connection conn = null;
        try {
        	conn = DBSql.open();
        	// Auto-commit is off so period deletions, inserts and service updates commit together
        	// at the end.
        	conn.setAutoCommit(false);
        	getLocalDate(contract.get("START_DATE"));
    		LocalDate END_DATE=getLocalDate(contract.get("END_DATE"));
        	// Services are found by CONTRACT_ID, so the relinking of IDs that SaveContract does
        	// beforehand has to have happened already.
        	List<BO> serviceList =SDK.getBOAPI()
					.query("BO_EU_DNCTT_CONTRACT_SERVICE").connection(conn)
					.addQuery("CONTRACT_ID =", contract.get("ID")).list();
        	
        	// For each service, AddServiceServiceBundleOne runs first and may rebuild the periods.
        	// The end-date reconciliation below then reads the PERIOD and ADJUST_PERIOD values that
        	// call wrote on conn.
        	for (BO service : serviceList) {
        		
        		this.AddServiceServiceBundleOne(uc, conn, contract, service);
        		
        		// Single-period services are built completely by AddServiceServiceBundleOne and
        		// take no part in the end-date reconciliation.
        		if(service.getString("PERIOD_TYPE").equals("609")){
        			continue;
        		}
        		
        		contractServiceLogger.info("判断合同结束日期是否修改");
				
        		//思路解析
        		//服务表存储最新的周期。服务周期表，存储实际生成的最终周期。确定最后一个生成的周期。
        		//与合同的结束日期的关系。
        		
        		//1、延长了 周期延长
        		//2、缩短了 周期缩短
        		//3、相同的，前端也不允许生成周期
        		
				RowMap servicePeriods=DBSql.getMap(conn, "select PERIOD,ADJUST_PERIOD from BO_EU_DNCTT_CONTRACT_SERVICE where ID=?",new Object[] {service.getId()});
				String PERIOD=servicePeriods.getString("PERIOD");
				String ADJUST_PERIOD=servicePeriods.getString("ADJUST_PERIOD");
				
				LocalDate PERIOD_END;
				
				// PERIOD holds the regular span and ADJUST_PERIOD the prorated first span. The end
				// of whichever is taken here is the current end, and its rewritten form ends on
				// the contract END_DATE; a blank PERIOD means the service only has an adjustment
				// span.
				if(StringUtils.isNotBlank(PERIOD)) {
					PERIOD_END = this.getLocalDate(PERIOD.split("~")[1]);
					PERIOD = PERIOD.split("~")[0]+"~"+LocalDateYYYYMMDD(END_DATE);
				}else {
					PERIOD_END = this.getLocalDate(ADJUST_PERIOD.split("~")[1]);
					ADJUST_PERIOD = ADJUST_PERIOD.split("~")[0]+"~"+LocalDateYYYYMMDD(END_DATE);
				}
				
				// When the new end falls before the adjustment span's end as well, the regular
				// span no longer exists: PERIOD is cleared and only the shortened ADJUST_PERIOD
				// remains. ADJUST_PERIOD 2024-03-10~2024-03-31, PERIOD 2024-04-01~2024-12-31 and a
				// new end of 2024-03-20 give PERIOD null and ADJUST_PERIOD 2024-03-10~2024-03-20.
				if(PERIOD_END.isAfter(END_DATE) && StringUtils.isNotBlank(ADJUST_PERIOD)) {
					
					LocalDate ADJUST_PERIOD_END = this.getLocalDate(ADJUST_PERIOD.split("~")[1]);
					if(ADJUST_PERIOD_END.isAfter(END_DATE)) {
						PERIOD=null;
						ADJUST_PERIOD = ADJUST_PERIOD.split("~")[0]+"~"+LocalDateYYYYMMDD(END_DATE);
					}
				}
				
				contractServiceLogger.info("服务周期结束日期--"+LocalDateYYYYMMDD(PERIOD_END));
				contractServiceLogger.info("合同结束日期--"+LocalDateYYYYMMDD(END_DATE));
				// 比较两个日期
				if (PERIOD_END.isEqual(END_DATE)) {
				    // 日期相等，无需调整
					
				}else {
					// Extension: the latest-starting period that ends on or after the old end is
					// taken as the last one. Its full length from its own start, by the service's
					// PERIOD_TYPE, tells whether the old contract end had cut it short.
					if (PERIOD_END.isBefore(END_DATE)) {
						
						//合同延长了，最后一个周期，只需要延长周期的结束日期。
						//如果跨周期了，剩余周期需要重新生成。
						contractServiceLogger.info("服务周期延长--"+service.getString("NAME"));
		        		
						List<BO> servicePeriodList =
		        				SDK.getBOAPI().query("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD")
		        				.connection(conn)
		        				.addQuery("CONTRACT_SERVICE_ID =", service.getString("ID"))
		        				.addQuery("PERIOD_END_DATE >=", PERIOD_END).orderBy("PERIOD_BEGIN_DATE").desc().list();
						
						// get(0) needs at least one period ending on or after the old end; the
						// descending order makes it the latest.
						BO servicePeriod = servicePeriodList.get(0);
						
						LocalDate period_begin_date=getLocalDate(servicePeriod.get("PERIOD_BEGIN_DATE"));
						
						LocalDate period_end_date=getLocalDate(servicePeriod.get("PERIOD_END_DATE"));
						
						String maxPeriod = service.getString("PERIOD_TYPE");
						
						// End of a full-length period starting at the last period's start, e.g.
						// 2024-05-01 with monthly type 610 gives 2024-05-31.
						LocalDate firstPeriodEnd = this.getNextPeriodStart(period_begin_date, maxPeriod).minusDays(1);
						
						LocalDate SATRT_DATE = null; //新周期开始时间
						//第一个周期小于原始的结束时间
						if(period_end_date.isBefore(firstPeriodEnd)) {
							//如果合同结束在第一个周期内，结束时间是合同结束
							LocalDate new_period_end_date=null;
							
							// A truncated last period is stretched to its full length, or only to
							// the new contract end when that comes first; in the latter case
							// SATRT_DATE stays null and no further periods are made.
							if (END_DATE.isBefore(firstPeriodEnd)) {
										
								new_period_end_date=END_DATE;
										
							}else {
								new_period_end_date=firstPeriodEnd;
								SATRT_DATE = firstPeriodEnd.plusDays(1);
							}
							
							//因为PERIOD_END_DATE结束时间小于要修改的周期结束时间，这条只修改周期结束时间
							servicePeriod.set("PERIOD_END_DATE", new_period_end_date);
							// Price and cost scale by new days over old days, which restores the
							// full-period amount: a 2024-05-01~2024-05-20 period priced 20
							// stretched to 2024-05-31 gives 31/20 = 1.55 and a price of 31.
							// PERIOD_ADJUSTED_PRICE is reset to the new price.
							BigDecimal periodRate = this.divideToBigDecimal(this.GetPeriodDays(period_begin_date, new_period_end_date), this.GetPeriodDays(period_begin_date, period_end_date));
							servicePeriod.set("PERIOD_PRICE", this.multiply(servicePeriod.get("PERIOD_PRICE"), periodRate));
							servicePeriod.set("PERIOD_COST", this.multiply(servicePeriod.get("PERIOD_COST"), periodRate));
							servicePeriod.set("PERIOD_ADJUSTED_PRICE", servicePeriod.get("PERIOD_PRICE"));
							SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD", servicePeriod,conn); 
							
						}else {
							
							// A last period already at full length keeps its dates; new periods
							// begin the day after it.
							SATRT_DATE =  period_end_date.plusDays(1);
						}
						
						// New periods are generated only when their start falls strictly before
						// END_DATE, so a remainder that is only the single day END_DATE is not
						// created.
						if(SATRT_DATE!=null && SATRT_DATE.isBefore(END_DATE)) {
							
							List<String> sbsList = null;
							
							// The bundle's member service ids form a comma-separated list; when
							// the lookup returns blank, sbsList stays null and no member rows are
							// written.
							String serviceIds = DBSql.getString("select SERVICE_ID from BO_EU_DNIVT_SERVICE_BUNDLE where ID=?", new Object[] {service.get("OBJECT_ID")});
				    		
							if(StringUtils.isNotBlank(serviceIds)) {
								sbsList = Arrays.asList(serviceIds.split(","));
							}
							
							//新的周期开始时间结束时间，进行创建
							while (!SATRT_DATE.isAfter(END_DATE)) {
								
								BigDecimal periodRate =  BigDecimal.ONE;
								
								// Each new period spans one step of the service's period type
								// minus a day; the last is cut at END_DATE and prorated by days,
								// e.g. 2024-07-01 quarterly with END_DATE 2024-08-15 gives 46/92 =
								// 0.5 and an end of 2024-08-15.
								LocalDate periodEnd = this.getNextPeriodStart(SATRT_DATE, maxPeriod).minusDays(1);
								//合同结束
								if (periodEnd.isAfter(END_DATE)) {
									periodRate = this.divideToBigDecimal(this.GetPeriodDays(SATRT_DATE, END_DATE), this.GetPeriodDays(SATRT_DATE, periodEnd));
									periodEnd = END_DATE;
								}
								
								BO csp = new BO();
								
								// The new period copies every field of the last existing period,
								// including its bind id, but not its identity. Dates and amounts are
								// then overwritten.
								csp.setAll(servicePeriod.asMap());
								csp.setId(null);
			        			csp.set("PERIOD_BEGIN_DATE", SATRT_DATE);
			        			csp.set("PERIOD_END_DATE", periodEnd);
			        			
			        			// New period amounts come from the service's current UNIT_PRICE
			        			// and UNIT_COST times QUANTITY, not from the amounts of the copied
			        			// period.
			        			BigDecimal period_price=this.multiply(service.get("UNIT_PRICE"), service.get("QUANTITY"));
			        			period_price=periodRate.multiply(period_price);
			        			csp.set("PERIOD_PRICE", period_price);
			        			
			        			BigDecimal period_cost=this.multiply(service.get("UNIT_COST"), service.get("QUANTITY"));
			        			period_cost=periodRate.multiply(period_cost);
			        			csp.set("PERIOD_COST", period_cost);
			        			
			        			csp.set("PERIOD_ADJUSTED_PRICE", csp.get("PERIOD_PRICE"));
			        			SDK.getBOAPI().createDataBO("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD", csp,uc,conn);
			        			
			        			// 创建服务包对应的周期服务
								if (service.getString("OBJECT_TYPE").equals("2")) {
									
									// Each bundle member row in the period gets the bundle's unit
									// cost, read from the bundle table by the bundle's own id.
									String prorated_cost_change=DBSql.getString(conn, "select UNIT_COST from BO_EU_DNIVT_SERVICE_BUNDLE where ID=?",new Object[] {service.getString("OBJECT_ID")});
									
									if (sbsList != null) {
										for (String sbs:sbsList) {
											BO cspbs=new BO();
											cspbs.set("CONTRACT_SERVICE_PERIOD_ID", csp.getId());
											cspbs.set("SERVICE_ID", sbs);
											cspbs.set("VENDOR_ACCOUNT_ID", csp.get("VENDOR_ACCOUNT_ID"));
											cspbs.set("PERIOD_COST", prorated_cost_change);
											cspbs.setBindId(csp.getString("BINDID"));
											SDK.getBOAPI().createDataBO("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD_BUNDLE_SERVICE", cspbs,uc,conn);
										}
									}
								}
				        		
								// periodEnd is never null here, so each pass moves SATRT_DATE to
								// the day after the period just written; SATRT_DATE moves forward
								// only for the period types that getNextPeriodStart steps, 610 to
								// 613.
								if(periodEnd!=null) {
									SATRT_DATE=periodEnd.plusDays(1);	
								}
							}
						}
					}else {
						// Shortening: periods ending on or after the new END_DATE are taken in
						// start order; the first is cut to END_DATE and prorated, and every later
						// one is deleted with its bundle member rows. For 2024-07-01~2024-09-30
						// (92 days) and END_DATE 2024-08-15 the kept share is 46/92 = 0.5.
						contractServiceLogger.info("服务周期缩短--"+service.getString("NAME"));
						List<BO> servicePeriodList =SDK.getBOAPI()
		        				.query("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD").connection(conn)
		        				.addQuery("CONTRACT_SERVICE_ID =", service.getString("ID"))
		        				.addQuery("PERIOD_END_DATE >=", END_DATE).orderBy("PERIOD_BEGIN_DATE").asc().list();
						//合同进行了缩短，取第一条周期进行更改日期，其余周期删除
						BO servicePeriod = servicePeriodList.get(0);
						
						LocalDate period_begin_date=this.getLocalDate(servicePeriod.get("PERIOD_BEGIN_DATE"));
						
						LocalDate period_end_date=this.getLocalDate(servicePeriod.get("PERIOD_END_DATE"));
						
						servicePeriod.set("PERIOD_END_DATE", END_DATE);
						BigDecimal periodRate = this.divideToBigDecimal(this.GetPeriodDays(period_begin_date, END_DATE), this.GetPeriodDays(period_begin_date, period_end_date));
						servicePeriod.set("PERIOD_PRICE", this.multiply(servicePeriod.get("PERIOD_PRICE"), periodRate));
						servicePeriod.set("PERIOD_COST", this.multiply(servicePeriod.get("PERIOD_COST"), periodRate));
						servicePeriod.set("PERIOD_ADJUSTED_PRICE", servicePeriod.get("PERIOD_PRICE"));
						SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD", servicePeriod,conn);
						//跨周期时的处理
						for (BO period:servicePeriodList) {
							// Member rows are deleted before their period so none is left pointing
							// at a removed period.
							if(!period.getString("ID").equals(servicePeriod.getString("ID"))) {
								
								DBSql.update(conn,"DELETE FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD_BUNDLE_SERVICE WHERE CONTRACT_SERVICE_PERIOD_ID=?",new Object[] {period.getString("ID")});
								DBSql.update(conn,"DELETE FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD WHERE ID=?",new Object[] {period.getString("ID")});
								
							}
						}
					}
					
					// The recomputed span strings are stored only when the end changed; an equal
					// end leaves the service row untouched.
					DBSql.update(conn,"update BO_EU_DNCTT_CONTRACT_SERVICE set PERIOD=?,ADJUST_PERIOD=? where ID=? and BINDID=?",new Object[] {PERIOD,ADJUST_PERIOD,service.get("ID"),service.get("BINDID")});
				}
        	}
        	// One commit covers every service, including the periods AddServiceServiceBundleOne
        	// rebuilt on the same connection.
        	conn.commit();
            return true;
        }catch (SQLException e) {
        	e.printStackTrace();
        	// Only an SQLException reaches this rollback; any other exception propagates to the
        	// caller, where SaveContract's inner catch reports it.
        	conn.rollback();
			contractServiceLogger.error("AddServiceServiceBundle--error--失败。。。",e);
            return false;
        }finally {
            if(conn != null){
                DBSql.close(conn);
            }
        }
	}

	//创建一个服务的周期，生成从生效日期到合同结束的周期
	public boolean AddServiceServiceBundleOne(UserContext uc, Connection conn,RowMap contract,BO service) {
		
		// Rebuilds one service's periods from its effective date to the contract's END_DATE, but
		// only when the stored span strings no longer match those dates and nothing for the
		// service has been posted. A rebuild also refreshes the service's status, scaled unit
		// amounts, totals and bundle member links and stores the new span strings. It returns
		// false only for a null service; skipping and rebuilding both return true.
		if(service==null) {
			return false;
		}
		
		contractServiceLogger.info("AddServiceServiceBundleOne--开始");
		boolean isCreate = false;//是否重新创建周期
		LocalDate START_DATE = this.getLocalDate(contract.get("START_DATE"));
		LocalDate END_DATE = this.getLocalDate(contract.get("END_DATE"));
		LocalDate EFFECTIVE_DATE = this.getLocalDate(service.get("EFFECTIVE_DATE"));
		String PERIOD = service.getString("PERIOD");
		String ADJUST_PERIOD = service.getString("ADJUST_PERIOD");
		
		//生效日期为空，或是周期为空 ，需要重新创建
		if(EFFECTIVE_DATE == null || (StringUtils.isBlank(PERIOD)&&StringUtils.isBlank(ADJUST_PERIOD))) {
			// A missing effective date, or no stored span at all, forces a rebuild.
			isCreate=true;
		}
		
		// Without an effective date the service starts with the contract, and that date is written
		// back onto the service row below.
		if(EFFECTIVE_DATE==null) {
			EFFECTIVE_DATE=START_DATE;
			isCreate=true;
		}
		//调整周期的开始日期不是生效日期
		if(StringUtils.isNotBlank(ADJUST_PERIOD)) {
			// An adjustment span has to start on the effective date; when it is the only span it
			// also has to end on END_DATE.
			LocalDate ADJUST_PERIOD_START =this.getLocalDate(ADJUST_PERIOD.split("~")[0]);
			if(!ADJUST_PERIOD_START.isEqual(EFFECTIVE_DATE)) {
				isCreate=true;
			}
			//调整周期的结束日期并不是最大日期。
			if(StringUtils.isBlank(PERIOD)) {
				LocalDate ADJUST_PERIOD_END = this.getLocalDate(ADJUST_PERIOD.split("~")[1]);
				if(!ADJUST_PERIOD_END.isEqual(END_DATE)) {
					isCreate=true;
				}
			}
			
		}
		//正式周期的结束日期不是合同结束日期。
		if(StringUtils.isNotBlank(PERIOD)) {
			
			// A regular span has to end on END_DATE; when it is the only span it also has to start
			// on the effective date, since the effective date then fell on a period boundary.
			LocalDate PERIOD_END =this.getLocalDate(PERIOD.split("~")[1]);
			if(!PERIOD_END.isEqual(END_DATE)) {
				isCreate=true;
			}
			//正式周期的开始日期不是生效日期。
			if(StringUtils.isBlank(ADJUST_PERIOD)) {
				
				LocalDate PERIOD_START =this.getLocalDate(PERIOD.split("~")[0]);
				
				if(!PERIOD_START.isEqual(EFFECTIVE_DATE)) {
					isCreate=true;
				}
			}
		}
		
		// Nothing differs from the stored spans, so the existing periods, including service edits
		// already applied to them, are kept.
		if(!isCreate) {
			return true;
		}
		
		//调整的已过账发票无法删除
		if(DBSql.getInt("SELECT count(1) FROM BO_EU_DNCTT_CONTRACT_SERVICE_ADJUST WHERE APPROVE_AND_POST_USER_ID IS NOT NULL AND LENGTH(APPROVE_AND_POST_USER_ID)>1 AND APPROVE_AND_POST_DATE IS NOT NULL "
				+ " and  BINDID=? and CONTRACT_ID=? and CONTRACT_SERVICE_ID=? ",new Object[] {service.get("BINDID"),contract.get("ID"),service.get("ID")})>0) {
			// A row counts as posted when its poster user id is longer than one character and a
			// post date is set. Any posted adjustment row stops the rebuild, still with true, so
			// the caller's end-date reconciliation then works on the existing periods.
			return true;
		}
		
		//已过账的服务无法删除以及发票无法删除
		if(DBSql.getInt("SELECT count(1) FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD WHERE APPROVE_AND_POST_USER_ID IS NOT NULL AND LENGTH(APPROVE_AND_POST_USER_ID)>1 AND APPROVE_AND_POST_DATE IS NOT NULL "
				+ " and  BINDID=? and CONTRACT_ID=? and CONTRACT_SERVICE_ID=? ",new Object[] {service.get("BINDID"),contract.get("ID"),service.get("ID")})>0) {
			// The same rule applies to posted regular periods; postRecurringServices sets these
			// fields and revokeRecurringServices clears them.
			return true;
		}
			
		//需要重新创建的，先删除原有数据
		if(StringUtils.isNotBlank(ADJUST_PERIOD)) {
			
			// Adjustment rows are removed only when an adjustment span is recorded: their bundle
			// member rows first, then the rows themselves, then every recorded edit of this
			// service.
			List<String> csaIdList=DBSql.getList(conn, "select ID from BO_EU_DNCTT_CONTRACT_SERVICE_ADJUST where BINDID=? and CONTRACT_ID=? and CONTRACT_SERVICE_ID=?", String.class, new Object[] {service.get("BINDID"),contract.get("ID"),service.get("ID")});
			//先删除调整对应的服务包。
			for(String csaId : csaIdList) {
				DBSql.update(conn,"delete from BO_EU_DNCTT_CONTRACT_SERVICE_ADJUST_BUNDLE_SERVICE where BINDID=? and CONTRACT_SERVICE_ADJUST_ID=? ",new Object[] {service.get("BINDID"),csaId});
			}
			//删除调整。
			DBSql.update(conn,"delete from BO_EU_DNCTT_CONTRACT_SERVICE_ADJUST where BINDID=? and CONTRACT_ID=? and CONTRACT_SERVICE_ID=?",new Object[] {service.get("BINDID"),contract.get("ID"),service.get("ID")});
			//删除所有的服务调整
			DBSql.update("delete from BO_EU_DNCTT_CONTRACT_SERVICE_EDIT where  CONTRACT_SERVICE_ID=?",new Object[] {service.get("ID")});

		}
		 
		if(StringUtils.isNotBlank(PERIOD)) {
			
			// Regular periods are matched by bind id, contract, OBJECT_ID and service; as with
			// adjustments, member rows go before their periods.
			List<String> cspIdList=DBSql.getList(conn, "select ID from BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD where BINDID=? and CONTRACT_ID=? and OBJECT_ID=? and CONTRACT_SERVICE_ID=?", String.class, new Object[] {service.get("BINDID"),contract.get("ID"),service.get("OBJECT_ID"),service.get("ID")});
			// 先删除周期对应的服务包。
			for (String cspId : cspIdList) {
				DBSql.update(conn, "delete from BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD_BUNDLE_SERVICE where BINDID=? and CONTRACT_SERVICE_PERIOD_ID=? ", new Object[] { service.get("BINDID"), cspId });
			}
			// 删除周期。
	        DBSql.update(conn, "delete from BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD where BINDID=? and CONTRACT_ID=? and OBJECT_ID=? and CONTRACT_SERVICE_ID=?", new Object[] { service.get("BINDID"), contract.get("ID"), service.get("OBJECT_ID"), service.get("ID") });
		}
		
		// CONTRACT_ID and the possibly defaulted effective date are saved with the service update
		// below.
		service.set("CONTRACT_ID", contract.get("ID"));
		service.set("EFFECTIVE_DATE", EFFECTIVE_DATE);
		// Only plain services (OBJECT_TYPE 1) get a status: 4461 when NEED_PURCHASE of the
		// BO_EU_DNIVT_SERVICE row is 1, otherwise 4460.
		if(service.getString("OBJECT_TYPE").equals("1")) {
			//根据服务是否需要采购设置状态
			int NEED_PURCHASE=DBSql.getInt(conn, "select NEED_PURCHASE from BO_EU_DNIVT_SERVICE where ID=? ", new Object[] {service.getString("OBJECT_ID")});
			if(NEED_PURCHASE==1) {
				
				service.set("STATUS_ID", "4461");
				
			}else {
				service.set("STATUS_ID", "4460");
			}
		}
		
		//更改服务的PERIOD_TYPE为大的周期。
    	//最大周期类型，开始周期
    	int maxPeriod=(contract.getInt("PERIOD_TYPE")>service.get("PERIOD_TYPE", Integer.class)?contract.getInt("PERIOD_TYPE"):service.get("PERIOD_TYPE", Integer.class));
    	// rate is contract months over service months, e.g. a yearly contract (613) with a monthly
    	// service (610) gives 12. The codes 610 to 613 ascend with period length, so maxPeriod,
    	// the larger code, is also the longer period.
    	BigDecimal rate=this.GetPeriodRate(contract.getString("PERIOD_TYPE"), service.getString("PERIOD_TYPE"));
    	BigDecimal unit_cost=service.get("UNIT_COST", BigDecimal.class);
    	// With a rate of 1, of 0 (single or unknown type) or below 1, the unit amounts stay as
    	// they are, yet the periods below still step by maxPeriod.
    	BigDecimal unit_price=service.get("UNIT_PRICE", BigDecimal.class);
    	//合同周期大于服务周期进入 , 1年>1个月
    	if(rate.compareTo(BigDecimal.valueOf(1L))>0) {
    		// When the contract period is longer, unit cost and price are multiplied up and the
    		// service takes the contract's period type, e.g. a monthly unit price of 100 becomes
    		// 1200 yearly. As the types then match, a later rebuild gets rate 1 and does not scale
    		// again.
    		unit_cost=unit_cost.multiply(rate);
    		service.set("UNIT_COST", unit_cost);
    		unit_price=unit_price.multiply(rate);
    		service.set("UNIT_PRICE", unit_price);
    		service.set("PERIOD_TYPE", maxPeriod);
    	}
		
		contractServiceLogger.info("计算-service-ADJUSTED_PRICE");
		// Totals use the possibly scaled unit amounts; ADJUSTED_PRICE starts equal to TOTAL_PRICE
		// and is what the prorated first span below is priced from.
		service.set("TOTAL_PRICE", this.multiply(service.get("QUANTITY"), service.get("UNIT_PRICE")));
		service.set("ADJUSTED_PRICE", this.multiply(service.get("QUANTITY"), service.get("UNIT_PRICE")));
		service.set("TOTAL_COST", this.multiply(service.get("QUANTITY"), service.get("UNIT_COST")));
		// Saving through conn lets the rest of this rebuild and the caller's reconciliation read
		// the new values inside the same transaction.
		SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_SERVICE", service,conn);
		
		
		List<String> sbsList = null;
		
		String serviceIds = DBSql.getString("select SERVICE_ID from BO_EU_DNIVT_SERVICE_BUNDLE where ID=?", new Object[] {service.get("OBJECT_ID")});
		if(StringUtils.isNotBlank(serviceIds)) {
			sbsList = Arrays.asList(serviceIds.split(","));
		}
		
		String BILL_METHOD_ID = null; //计费方式
		
		// For bundles the billing method comes from the bundle, and each member gets a contract
		// bundle-service link unless one already exists; members are not removed here.
		if(service.getString("OBJECT_TYPE").equals("2")) {
			//查看服务是否存在，不存在则创建对应服务
			BILL_METHOD_ID = DBSql.getString(conn, "select BILL_METHOD_ID from BO_EU_DNIVT_SERVICE_BUNDLE where ID=?", new Object[] {service.getString("OBJECT_ID")});
 			if(sbsList!=null) {
 				
				for (String sbs:sbsList) {
					
					if(DBSql.getInt(conn, "select count(1) from BO_EU_DNCTT_CONTRACT_SERVICE_BUNDLE_SERVICE where SERVICE_ID=? and CONTRACT_SERVICE_ID=?",new Object[] {sbs,service.get("ID")})==0) {
						BO csbs=new BO();
						csbs.set("SERVICE_ID", sbs);
						csbs.set("CONTRACT_SERVICE_ID", service.get("ID"));
						csbs.setBindId(service.getString("BINDID"));
						SDK.getBOAPI().createDataBO("BO_EU_DNCTT_CONTRACT_SERVICE_BUNDLE_SERVICE", csbs,uc,conn);
					}
				}
			}
		}else {
			BILL_METHOD_ID = DBSql.getString(conn, "select BILL_METHOD_ID from BO_EU_DNIVT_SERVICE where ID=?", new Object[] {service.getString("OBJECT_ID")});
		}
		// The vendor is read from BO_EU_DNIVT_SERVICE by OBJECT_ID, for bundles as well.
		String vendor_account_id = DBSql.getString(conn, "select VENDOR_ACCOUNT_ID from BO_EU_DNIVT_SERVICE where ID=?", new Object[] {service.getString("OBJECT_ID")});
		
		//计费方式为4601，并且合同开始时间不是1号时，从下月1号开始
		if(StringUtils.isNotBlank(BILL_METHOD_ID) && BILL_METHOD_ID.equals("4601") && START_DATE.getDayOfMonth()!=1) {
			// With billing method 4601 and a start that is not the 1st, stepping begins on the 1st
			// of the next month unless the contract ends within the start month. A 2024-03-15
			// start with a 2024-12-31 end moves START_DATE to 2024-04-01, so an effective date of
			// 2024-03-15 then yields an adjustment span 2024-03-15~2024-03-31 before the monthly
			// periods.
			LocalDate currMontLastDay = START_DATE.with(TemporalAdjusters.lastDayOfMonth());
			if(currMontLastDay.isBefore(END_DATE)) {
				START_DATE = currMontLastDay.plusDays(1);
			}
		}

		//单一周期的服务，只生成一个周期
		if(service.getString("PERIOD_TYPE").equals("609")){
			
			// A single-period service gets exactly one unprorated period from the effective date
			// to END_DATE; its span strings are not rewritten here, and the caller skips it during
			// reconciliation.
			BO csp = new BO();
			csp.set("CONTRACT_ID", contract.get("ID"));
			csp.set("OBJECT_ID", service.get("OBJECT_ID"));
			csp.set("OBJECT_TYPE", service.get("OBJECT_TYPE"));
			csp.set("CONTRACT_SERVICE_ID", service.get("ID"));
			csp.set("PERIOD_BEGIN_DATE", EFFECTIVE_DATE);
			csp.set("PERIOD_END_DATE", END_DATE);
			
			csp.set("QUANTITY", service.get("QUANTITY"));
			
			BigDecimal period_price=this.multiply(service.get("UNIT_PRICE"), service.get("QUANTITY"));
			csp.set("PERIOD_PRICE", period_price);
			
			BigDecimal period_cost=this.multiply(service.get("UNIT_COST"), service.get("QUANTITY"));
			csp.set("PERIOD_COST", period_cost);
			
			csp.set("PERIOD_ADJUSTED_PRICE", csp.get("PERIOD_PRICE"));
			csp.set("VENDOR_ACCOUNT_ID",vendor_account_id); 
			csp.setBindId(service.getString("BINDID"));
			SDK.getBOAPI().createDataBO("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD", csp,uc,conn);
			
			// 创建服务包对应的周期服务
			if (service.getString("OBJECT_TYPE").equals("2")) {
				
				String prorated_cost_change=DBSql.getString(conn, "select UNIT_COST from BO_EU_DNIVT_SERVICE_BUNDLE where ID=?",new Object[] {service.getString("OBJECT_ID")});
				
				if (sbsList != null) {
					for (String sbs:sbsList) {
						BO cspbs=new BO();
						cspbs.set("CONTRACT_SERVICE_PERIOD_ID", csp.getId());
						cspbs.set("SERVICE_ID", sbs);
						cspbs.set("VENDOR_ACCOUNT_ID", vendor_account_id);
						cspbs.set("PERIOD_COST", prorated_cost_change);
						cspbs.setBindId(service.getString("BINDID"));
						SDK.getBOAPI().createDataBO("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD_BUNDLE_SERVICE", cspbs,uc,conn);
					}
				}
			}
			
			return true;
			
		}
		
		//服务生效日期距离最初的周期开始时间距离
		//1、等于，则可以直接生成服务周期，周期开始时间为合同的开始时间
		//2、大于，一部分在原先的周期，
		//3、小于，表示生效日期在最早的周期之前

		//周期类型，开始周期，结束周期，{开始时间，结束时间}
		Map<String,Object> firstPeriodDate=this.getFirstPeriodDate(START_DATE,END_DATE,EFFECTIVE_DATE,contract.getString("PERIOD_TYPE"),service.getString("PERIOD_TYPE"));
		//是否为周期的开始
		boolean isStartOfPeriod=(boolean) firstPeriodDate.get("isStartOfPeriod");
		// The window returned contains the effective date; isStartOfPeriod false means the
		// effective date falls inside it, so a prorated adjustment span comes first.
		LocalDate start = this.getLocalDate(firstPeriodDate.get("periodStart"));
		LocalDate end = this.getLocalDate(firstPeriodDate.get("periodEnd"));
		// ADJUST_PERIOD is recomputed from scratch and stays null when the effective date starts a
		// window.
		ADJUST_PERIOD = null;
		contractServiceLogger.info("getFirstPeriodDate"+firstPeriodDate.toString());
		// For an effective date inside a window, the share is the days from the effective date to
		// the window end over the whole window, e.g. window 2024-02-01~2024-02-29 and effective
		// date 2024-02-10 give 20/29.
		if(!isStartOfPeriod) {
			// 计算当前周期的调整量以及调整的周期。   //计算交叉天数/ 第一个周期总天数
			BigDecimal periodRate;
			
			// An effective date before the stepping start gives a window ending the day before
			// that start, and its share is measured against one full maxPeriod period ending
			// there: START_DATE 2024-04-01, effective date 2024-03-15 and monthly stepping give 17
			// of 31 days.
			if(EFFECTIVE_DATE.isBefore(START_DATE)) {
				//生效时间小于原始时间，服务生成周期跨越了原始时间。 end为原始时间-1
				int priodDays=this.GetPeriodDays(this.getPreviousPeriodStart(end.plusDays(1), String.valueOf(maxPeriod)), end);
				
				periodRate = this.divideToBigDecimal(this.GetPeriodDays(EFFECTIVE_DATE, end), priodDays);
				
			}else {
				//生效时间大于原始时间
				periodRate = this.divideToBigDecimal(this.GetPeriodDays(EFFECTIVE_DATE, end), this.GetPeriodDays(start, end));
			}
    		 
			// The adjustment span is written to the same period table as the regular periods,
			// running from the effective date to the window end.
			BO csa = new BO();
			csa.set("CONTRACT_ID", contract.get("ID"));
			csa.set("OBJECT_ID", service.get("OBJECT_ID"));
			csa.set("OBJECT_TYPE", service.get("OBJECT_TYPE"));
			csa.set("QUANTITY", service.get("QUANTITY"));
			csa.set("CONTRACT_SERVICE_ID", service.get("ID"));
			csa.set("PERIOD_BEGIN_DATE", EFFECTIVE_DATE);
			csa.set("PERIOD_END_DATE", end);
			//存储调整周期的开始和结束时间
			ADJUST_PERIOD = this.LocalDateYYYYMMDD(EFFECTIVE_DATE)+"~"+this.LocalDateYYYYMMDD(end);
			
			// Its price prorates ADJUSTED_PRICE and its cost TOTAL_COST by the share; both were
			// set on the service above.
			csa.set("PERIOD_ADJUSTED_PRICE", this.multiply(service.get("ADJUSTED_PRICE"), periodRate));
			csa.set("PERIOD_PRICE", csa.get("PERIOD_ADJUSTED_PRICE"));
			csa.set("VENDOR_ACCOUNT_ID",vendor_account_id); 
			csa.setBindId(service.getString("BINDID"));
			csa.set("PERIOD_COST", this.multiply(service.get("TOTAL_COST"), periodRate));
			SDK.getBOAPI().createDataBO("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD", csa,uc,conn);
			// 创建服务包对应的周期服务
			if (service.getString("OBJECT_TYPE").equals("2")) {
				
				String prorated_cost_change=DBSql.getString(conn, "select UNIT_COST from BO_EU_DNIVT_SERVICE_BUNDLE where ID=?",new Object[] {service.getString("OBJECT_ID")});
				
				if (sbsList != null) {
					for (String sbs:sbsList) {
						BO csabs=new BO();
						csabs.set("CONTRACT_SERVICE_PERIOD_ID", csa.getId());
						csabs.set("SERVICE_ID", sbs);
						csabs.set("VENDOR_ACCOUNT_ID", vendor_account_id); 
						csabs.set("PERIOD_COST", prorated_cost_change);
						csabs.setBindId(service.getString("BINDID"));
						SDK.getBOAPI().createDataBO("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD_BUNDLE_SERVICE",csabs,uc,conn);
					}
				}
			}
			
			// 更新 start 信息到下一个周期的开始
			start = end.plusDays(1);
		}
		// PERIOD stays null when no regular period follows, i.e. when start is not before
		// END_DATE.
		PERIOD=null;
		
		// 继续生成后续周期
		if (start.isBefore(END_DATE)) {
			// The regular span string starts at the first regular period and, after the loop, ends
			// at END_DATE.
			PERIOD = this.LocalDateYYYYMMDD(start);
			while (!start.isAfter(END_DATE)) {
				
				BigDecimal periodRate = BigDecimal.ONE;
				
				// 下一个周期的结束日期
				LocalDate periodEnd = this.getNextPeriodStart(start, String.valueOf(maxPeriod)).minusDays(1); 
				
				// 如果周期结束日期超过合同结束日期，按剩余天数计算调整量
				if (periodEnd.isAfter(END_DATE)) {
					
					// Only the final period can overrun END_DATE; it is cut there and prorated by
					// days, e.g. 2024-11-01 monthly with END_DATE 2024-11-15 gives 15/30.
					periodRate = this.divideToBigDecimal(this.GetPeriodDays(start, END_DATE), this.GetPeriodDays(start, periodEnd));
					
					periodEnd = END_DATE;
				}
				
				BO csp = new BO();
				csp.set("CONTRACT_ID", contract.get("ID"));
				csp.set("OBJECT_ID", service.get("OBJECT_ID"));
				csp.set("OBJECT_TYPE", service.get("OBJECT_TYPE"));
				csp.set("CONTRACT_SERVICE_ID", service.get("ID"));
				csp.set("PERIOD_BEGIN_DATE", start);
				csp.set("PERIOD_END_DATE", periodEnd);
				
				csp.set("QUANTITY", service.get("QUANTITY"));
				
				contractServiceLogger.info("计算-csp-PERIOD_PRICE");
				// Full periods carry UNIT_PRICE × QUANTITY, cost likewise, each times the share.
				BigDecimal period_price=this.multiply(service.get("UNIT_PRICE"), service.get("QUANTITY"));
				period_price=periodRate.multiply(period_price);
				csp.set("PERIOD_PRICE", period_price);
				
				contractServiceLogger.info("计算-csp-PERIOD_COST");
				BigDecimal period_cost=this.multiply(service.get("UNIT_COST"), service.get("QUANTITY"));
				period_cost=periodRate.multiply(period_cost);
				csp.set("PERIOD_COST", period_cost);
				
				csp.set("PERIOD_ADJUSTED_PRICE", csp.get("PERIOD_PRICE"));
				csp.set("VENDOR_ACCOUNT_ID",vendor_account_id); 
				csp.setBindId(service.getString("BINDID"));
				SDK.getBOAPI().createDataBO("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD", csp,uc,conn);
				
				// 创建服务包对应的周期服务
				if (service.getString("OBJECT_TYPE").equals("2")) {
					
					String prorated_cost_change=DBSql.getString(conn, "select UNIT_COST from BO_EU_DNIVT_SERVICE_BUNDLE where ID=?",new Object[] {service.getString("OBJECT_ID")});
					
					if (sbsList != null) {
						for (String sbs:sbsList) {
							BO cspbs=new BO();
							cspbs.set("CONTRACT_SERVICE_PERIOD_ID", csp.getId());
							cspbs.set("SERVICE_ID", sbs);
							cspbs.set("VENDOR_ACCOUNT_ID", vendor_account_id);
							cspbs.set("PERIOD_COST", prorated_cost_change);
							cspbs.setBindId(service.getString("BINDID"));
							SDK.getBOAPI().createDataBO("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD_BUNDLE_SERVICE", cspbs,uc,conn);
						}
					}
				}
				
				// 更新 start 信息为下一个周期的开始
				if(periodEnd!=null) {
					start=periodEnd.plusDays(1);	
				}
			}
			
			PERIOD = PERIOD+"~"+this.LocalDateYYYYMMDD(END_DATE);
		}
		
		// Both span strings are stored through conn, where the caller re-reads them on the same
		// connection.
		DBSql.update(conn,"update BO_EU_DNCTT_CONTRACT_SERVICE set PERIOD=?,ADJUST_PERIOD=? where ID=? and BINDID=?",new Object[] {PERIOD,ADJUST_PERIOD,service.get("ID"),service.get("BINDID")});
		
		return true;
	}

	public boolean EditServiceServiceBundle(UserContext uc, Connection conn,RowMap contract,BO editService) {
		
		contractServiceLogger.info("调整服务");
		// Applies one pending service edit to the service's periods, then copies the edit's old
		// and new quantity, prices and costs onto the contract service row. It returns false for
		// edits not in state '未执行' or when posted periods would be affected, and true once the
		// edit is marked '已执行'. All writes go through the caller's conn, and the caller owns
		// commit and rollback.
		String IS_EFFECTIVE=editService.getString("IS_EFFECTIVE");
		
		if(!IS_EFFECTIVE.equals("未执行")) {
			return false;
		}
		// EFFECTIVE_DATE is required; its string form is what the date comparisons in the queries
		// below use.
		LocalDate EFFECTIVE_DATE=this.getLocalDate(editService.get("EFFECTIVE_DATE"));
		String EFFECTIVE_DATE_STR=EFFECTIVE_DATE.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
		
		//已过账的服务周期无法调整
		if(editService.getString("PERIOD_TYPE").equals("609")) {
			
			// For a single-period service any posted period blocks the edit; for other types only
			// posted periods ending on or after the effective date do, so earlier posted periods
			// stay untouched.
			if(DBSql.getInt("SELECT count(1) FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD WHERE APPROVE_AND_POST_USER_ID IS NOT NULL AND LENGTH(APPROVE_AND_POST_USER_ID)>1 AND APPROVE_AND_POST_DATE IS NOT NULL "
					+ " and CONTRACT_ID=? and CONTRACT_SERVICE_ID=? ",new Object[] {contract.get("ID"),editService.get("CONTRACT_SERVICE_ID")})>0) {
				return false;
			}
			
		}else {
			
			if(DBSql.getInt("SELECT count(1) FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD WHERE APPROVE_AND_POST_USER_ID IS NOT NULL AND LENGTH(APPROVE_AND_POST_USER_ID)>1 AND APPROVE_AND_POST_DATE IS NOT NULL "
					+ " and CONTRACT_ID=? and CONTRACT_SERVICE_ID=? AND  PERIOD_END_DATE>=?",new Object[] {contract.get("ID"),editService.get("CONTRACT_SERVICE_ID"),EFFECTIVE_DATE_STR})>0) {
				return false;
			}
		
		}
		
		//处理服务周期  
		if(editService.getString("PERIOD_TYPE").equals("609")){
			
			// A single-period service has one period; it is moved to start on the effective date
			// and takes the edit's quantity and totals whole, without proration.
			BO servicePeriod = SDK.getBOAPI().query("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD").connection(conn).addQuery("CONTRACT_SERVICE_ID =", editService.getString("CONTRACT_SERVICE_ID")).detail();												
			servicePeriod.set("PERIOD_BEGIN_DATE", EFFECTIVE_DATE);
			
			servicePeriod.set("QUANTITY", editService.get("QUANTITY"));
			
			servicePeriod.set("PERIOD_PRICE", editService.get("TOTAL_PRICE"));
			
			servicePeriod.set("PERIOD_COST", editService.get("TOTAL_COST"));
			
			servicePeriod.set("PERIOD_ADJUSTED_PRICE", servicePeriod.get("PERIOD_PRICE"));
			SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD", servicePeriod,conn); 
			
		}else{
			//中间修改一次，不影响结束时间
			//根据生效时间，查询大于生效时间,并且已经生成服务调整的条数。
			List<BO> editServiceList =
					SDK.getBOAPI().query("BO_EU_DNCTT_CONTRACT_SERVICE_EDIT").connection(conn)
					.addQuery("CONTRACT_SERVICE_ID =", editService.getString("CONTRACT_SERVICE_ID"))
					.addQuery("IS_EFFECTIVE =", "已执行")
					.addQuery("EFFECTIVE_DATE >", EFFECTIVE_DATE_STR)
					.orderBy("EFFECTIVE_DATE").asc().list();
			
			// needDel records whether executed edits with later effective dates exist; those are
			// marked '作废', and the periods from this effective date on are rebuilt instead of
			// adjusted in place.
			boolean needDel=false;
			if(editServiceList!=null && editServiceList.size()>0) {
				needDel=true;
				for(BO editServiceOld:editServiceList) {
					editServiceOld.set("IS_EFFECTIVE", "作废");
					SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_SERVICE_EDIT", editServiceOld, conn);
				}
			}
			
			// Edits applied in date order: periods ending before the effective date are kept, the
			// one containing it is split, and later ones are rescaled.
			if(!needDel) {
				contractServiceLogger.info("服务调整的生效日期，是按照日期顺序创建的");
				
				List<BO> servicePeriodList =SDK.getBOAPI()
	    				.query("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD").connection(conn)
	    				.addQuery("CONTRACT_SERVICE_ID =", editService.getString("CONTRACT_SERVICE_ID"))
	    				.orderBy("PERIOD_BEGIN_DATE").asc().list();
					
				if(servicePeriodList!=null && servicePeriodList.size()>0) {
					//迭代服务周期进行调整
					for (BO servicePeriod:servicePeriodList) {
						// 条目比对--需要将价格、成本、周期重新计算  结束日期不变的
	    				
						LocalDate period_begin_date=getLocalDate(servicePeriod.get("PERIOD_BEGIN_DATE"));
						
						LocalDate period_end_date=getLocalDate(servicePeriod.get("PERIOD_END_DATE"));
						
						if (period_end_date.isBefore(EFFECTIVE_DATE)){
							 //周期在生效日期之前，无需进行变更
						} else if(period_begin_date.isBefore(EFFECTIVE_DATE)&&(!period_end_date.isBefore(EFFECTIVE_DATE))){
							
	    					//需要拆分。 这里拆分后，之前的数据都没变。
							BO servicePeriodAdj=new BO();
							// The split copies the period from the effective date to its end,
							// priced at the original price times the remaining-day share times
							// TOTAL_PRICE/OLD_TOTAL_PRICE. For 2024-06-01~2024-06-30 priced 300,
							// effective date 2024-06-21 and totals going from 200 to 300, the new
							// piece gets 300 × 10/30 × 1.5 = 150 and the original keeps 300 ×
							// 20/30 = 200.
							servicePeriodAdj.setAll(servicePeriod.asMap());
							servicePeriodAdj.setId(null);
							servicePeriodAdj.set("PERIOD_BEGIN_DATE", EFFECTIVE_DATE);
	    					servicePeriodAdj.set("PERIOD_END_DATE", period_end_date);
	    					servicePeriodAdj.set("QUANTITY", editService.get("QUANTITY"));
	    					String ORG_PERIOD_ID=servicePeriod.getString("ORG_PERIOD_ID");
	    					// ORG_PERIOD_ID ties every piece split from one generated period to
	    					// that first period, so later splits of a piece still point at the
	    					// original.
	    					if(StringUtils.isBlank(ORG_PERIOD_ID)) {
	    						ORG_PERIOD_ID=servicePeriod.getId();
	    					}
	    					servicePeriodAdj.set("ORG_PERIOD_ID", ORG_PERIOD_ID);
	    					BigDecimal periodRateAdj = this.divideToBigDecimal(this.GetPeriodDays(EFFECTIVE_DATE, period_end_date), this.GetPeriodDays(period_begin_date, period_end_date));
	    					// These ratios divide by OLD_TOTAL_PRICE and OLD_TOTAL_COST, so both
	    					// have to be present and non-zero.
	    					BigDecimal priceRate=editService.get("TOTAL_PRICE", BigDecimal.class).divide(editService.get("OLD_TOTAL_PRICE", BigDecimal.class),10, RoundingMode.HALF_UP);
	    					BigDecimal costRate=editService.get("TOTAL_COST", BigDecimal.class).divide(editService.get("OLD_TOTAL_COST", BigDecimal.class),10, RoundingMode.HALF_UP);
	    					servicePeriodAdj.set("PERIOD_PRICE", this.multiply(servicePeriod.get("PERIOD_PRICE"),this.multiply(periodRateAdj, priceRate)));
	    					servicePeriodAdj.set("PERIOD_COST", this.multiply(servicePeriod.get("PERIOD_COST"),this.multiply(periodRateAdj, costRate)));
	    					servicePeriodAdj.set("PERIOD_ADJUSTED_PRICE", servicePeriodAdj.get("PERIOD_PRICE"));
	    					SDK.getBOAPI().createDataBO("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD", servicePeriodAdj,uc,conn);
	    					
	    					// Bundle member rows are copied from the original period, not from the
	    					// piece being split, and re-pointed at the new period.
	    					List<BO> sbsList=SDK.getBOAPI().query("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD_BUNDLE_SERVICE").connection(conn).addQuery("CONTRACT_SERVICE_PERIOD_ID =", ORG_PERIOD_ID).list();
	    					if(sbsList!=null && sbsList.size()>0) {
	    						for (BO sbs:sbsList) {
	    							BO newSbs=new BO();
	    							newSbs.setAll(sbs.asMap());
	    							newSbs.setId(null);
	    							newSbs.set("CONTRACT_SERVICE_PERIOD_ID", servicePeriodAdj.getId());
	    							SDK.getBOAPI().createDataBO("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD_BUNDLE_SERVICE", newSbs,uc,conn);
	    						}
	    					}
	    					
	    					// 更新原始服务周期
	    					servicePeriod.set("PERIOD_END_DATE", EFFECTIVE_DATE.minusDays(1));
	    					
	    					// The original keeps its days up to the day before the effective date
	    					// and is scaled by that share of its old length.
	    					BigDecimal periodRate = this.divideToBigDecimal(this.GetPeriodDays(period_begin_date, EFFECTIVE_DATE.minusDays(1)), this.GetPeriodDays(period_begin_date, period_end_date));
	    					servicePeriod.set("PERIOD_PRICE", this.multiply(servicePeriod.get("PERIOD_PRICE"), periodRate));
	    					servicePeriod.set("PERIOD_COST", this.multiply(servicePeriod.get("PERIOD_COST"), periodRate));
	    					servicePeriod.set("PERIOD_ADJUSTED_PRICE", servicePeriod.get("PERIOD_PRICE"));
	    					servicePeriod.set("ORG_PERIOD_ID", ORG_PERIOD_ID);
	    					SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD", servicePeriod,conn);
	    					
	    				} else {
	    					// 直接更新周期数量、价格、成本以及调整后的价格
	    					
	    					BigDecimal priceRate=editService.get("TOTAL_PRICE", BigDecimal.class).divide(editService.get("OLD_TOTAL_PRICE", BigDecimal.class),10, RoundingMode.HALF_UP);
	    					// Periods starting on or after the effective date keep their dates,
	    					// are scaled by the total ratios and take the edit's quantity.
	    					BigDecimal costRate=editService.get("TOTAL_COST", BigDecimal.class).divide(editService.get("OLD_TOTAL_COST", BigDecimal.class),10, RoundingMode.HALF_UP);
	    					servicePeriod.set("QUANTITY", editService.get("QUANTITY"));
	    					servicePeriod.set("PERIOD_PRICE", this.multiply(servicePeriod.get("PERIOD_PRICE"), priceRate));
	    					servicePeriod.set("PERIOD_COST", this.multiply(servicePeriod.get("PERIOD_COST"), costRate));
	    					servicePeriod.set("PERIOD_ADJUSTED_PRICE", servicePeriod.get("PERIOD_PRICE"));
	    					SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD", servicePeriod,conn);
	    					
	    				}
					}
				}
				
			}else {
				
				contractServiceLogger.info("本次服务调整生效日期之后的服务调整全部作废");
				// Out of order: the periods ending on or after the effective date are taken
				// earliest first, and only the first is split or trimmed.
				List<BO> servicePeriodList =
						SDK.getBOAPI().query("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD").connection(conn)
						.addQuery("CONTRACT_SERVICE_ID =", editService.getString("CONTRACT_SERVICE_ID"))
						.addQuery("PERIOD_END_DATE >=", EFFECTIVE_DATE_STR)
						.orderBy("PERIOD_BEGIN_DATE").asc().list();
				
				//更新开始时间周期，并且存在周期调整。不存在直接拆分。      
				
				BO firstServicePeriod = servicePeriodList.get(0);
				// A blank ORG_PERIOD_ID means the first affected period was never split; otherwise
				// it is a piece of an earlier split.
				String ORG_PERIOD_ID=firstServicePeriod.getString("ORG_PERIOD_ID");
				
				LocalDate SATRT_DATE=null;
				
				// Never-split case: the period is split exactly as in the in-order path, and
				// regeneration starts the day after its old end.
				if(StringUtils.isBlank(ORG_PERIOD_ID)) {
					
					ORG_PERIOD_ID=firstServicePeriod.getId();
					LocalDate period_begin_date=getLocalDate(firstServicePeriod.get("PERIOD_BEGIN_DATE"));
					LocalDate period_end_date=getLocalDate(firstServicePeriod.get("PERIOD_END_DATE"));
					
					BO servicePeriodAdj=new BO();
					servicePeriodAdj.setAll(firstServicePeriod.asMap());
					servicePeriodAdj.setId(null);
					servicePeriodAdj.set("PERIOD_BEGIN_DATE", EFFECTIVE_DATE);
					servicePeriodAdj.set("PERIOD_END_DATE", period_end_date);
					servicePeriodAdj.set("QUANTITY", editService.get("QUANTITY"));
					servicePeriodAdj.set("ORG_PERIOD_ID", ORG_PERIOD_ID);
					BigDecimal periodRateAdj = this.divideToBigDecimal(this.GetPeriodDays(EFFECTIVE_DATE, period_end_date), this.GetPeriodDays(period_begin_date, period_end_date));
					
					BigDecimal priceRate=editService.get("TOTAL_PRICE", BigDecimal.class).divide(editService.get("OLD_TOTAL_PRICE", BigDecimal.class),10, RoundingMode.HALF_UP);
					BigDecimal costRate=editService.get("TOTAL_COST", BigDecimal.class).divide(editService.get("OLD_TOTAL_COST", BigDecimal.class),10, RoundingMode.HALF_UP);
					servicePeriodAdj.set("PERIOD_PRICE", this.multiply(firstServicePeriod.get("PERIOD_PRICE"),this.multiply(periodRateAdj, priceRate)));
					servicePeriodAdj.set("PERIOD_COST", this.multiply(firstServicePeriod.get("PERIOD_COST"),this.multiply(periodRateAdj, costRate)));
					servicePeriodAdj.set("PERIOD_ADJUSTED_PRICE", servicePeriodAdj.get("PERIOD_PRICE"));
					SDK.getBOAPI().createDataBO("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD", servicePeriodAdj,uc,conn);
					
					List<BO> sbsList=SDK.getBOAPI().query("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD_BUNDLE_SERVICE").connection(conn).addQuery("CONTRACT_SERVICE_PERIOD_ID =", ORG_PERIOD_ID).list();
					if(sbsList!=null && sbsList.size()>0) {
						for (BO sbs:sbsList) {
							BO newSbs=new BO();
							newSbs.setAll(sbs.asMap());
							newSbs.setId(null);
							newSbs.set("CONTRACT_SERVICE_PERIOD_ID", servicePeriodAdj.getId());
							SDK.getBOAPI().createDataBO("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD_BUNDLE_SERVICE", newSbs,uc,conn);
						}
					}
					
					// 更新原始服务周期
					firstServicePeriod.set("PERIOD_END_DATE", EFFECTIVE_DATE.minusDays(1));
					
					BigDecimal periodRate = this.divideToBigDecimal(this.GetPeriodDays(period_begin_date, EFFECTIVE_DATE.minusDays(1)), this.GetPeriodDays(period_begin_date, period_end_date));
					firstServicePeriod.set("PERIOD_PRICE", this.multiply(firstServicePeriod.get("PERIOD_PRICE"), periodRate));
					firstServicePeriod.set("PERIOD_COST", this.multiply(firstServicePeriod.get("PERIOD_COST"), periodRate));
					firstServicePeriod.set("PERIOD_ADJUSTED_PRICE", firstServicePeriod.get("PERIOD_PRICE"));
					firstServicePeriod.set("ORG_PERIOD_ID", ORG_PERIOD_ID);
					SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD", firstServicePeriod,conn);
					
					SATRT_DATE=period_end_date.plusDays(1);
		                    
				}else{
					//已经存在过小的周期中包含此调整
					LocalDate period_begin_date = this.getLocalDate(firstServicePeriod.get("PERIOD_BEGIN_DATE"));
					LocalDate period_end_date = this.getLocalDate(firstServicePeriod.get("PERIOD_END_DATE"));
					
					// Split-piece case: the piece is trimmed to end the day before the effective
					// date. This update has to precede the delete below, which removes pieces of
					// the same original ending on or after the effective date; ending before it
					// now, the trimmed piece survives.
					firstServicePeriod.set("PERIOD_END_DATE", EFFECTIVE_DATE.minusDays(1));
					
					BigDecimal periodRate = this.divideToBigDecimal(this.GetPeriodDays(period_begin_date, EFFECTIVE_DATE.minusDays(1)), this.GetPeriodDays(period_begin_date, period_end_date));
					firstServicePeriod.set("PERIOD_PRICE", this.multiply(firstServicePeriod.get("PERIOD_PRICE"), periodRate));
					firstServicePeriod.set("PERIOD_COST", this.multiply(firstServicePeriod.get("PERIOD_COST"), periodRate));
					firstServicePeriod.set("PERIOD_ADJUSTED_PRICE", firstServicePeriod.get("PERIOD_PRICE"));
					firstServicePeriod.set("ORG_PERIOD_ID", ORG_PERIOD_ID);
					SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD", firstServicePeriod,conn);
					
					// The pieces are listed before that delete so the latest one's end, the
					// original period's end, is still known.
					List<BO> servicePeriodList2 =
							SDK.getBOAPI().query("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD").connection(conn)
							.addQuery("CONTRACT_SERVICE_ID =", editService.getString("CONTRACT_SERVICE_ID"))
							.addQuery("ORG_PERIOD_ID =", ORG_PERIOD_ID)
							.orderBy("PERIOD_BEGIN_DATE").desc().list();
					
					DBSql.update(conn,"DELETE FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD_BUNDLE_SERVICE WHERE CONTRACT_SERVICE_PERIOD_ID IN (SELECT ID FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD WHERE ORG_PERIOD_ID=? AND PERIOD_END_DATE>=?)",new Object[] {ORG_PERIOD_ID,EFFECTIVE_DATE_STR});
					DBSql.update(conn,"DELETE FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD WHERE ORG_PERIOD_ID=? AND PERIOD_END_DATE>=?",new Object[] {ORG_PERIOD_ID,EFFECTIVE_DATE_STR});
					
					// get(0) is the piece with the latest start, and its end is taken as the
					// original period's end.
					BO lastServicePeriod = servicePeriodList2.get(0);
					
					this.getLocalDate(lastServicePeriod.get("PERIOD_BEGIN_DATE"));
					LocalDate last_period_end_date = this.getLocalDate(lastServicePeriod.get("PERIOD_END_DATE"));
					
					BO servicePeriodAdj=new BO();
					servicePeriodAdj.setAll(firstServicePeriod.asMap());
					servicePeriodAdj.setId(null);
					servicePeriodAdj.set("PERIOD_BEGIN_DATE", EFFECTIVE_DATE);
					servicePeriodAdj.set("PERIOD_END_DATE", last_period_end_date);
					servicePeriodAdj.set("QUANTITY", editService.get("QUANTITY"));
					servicePeriodAdj.set("ORG_PERIOD_ID", ORG_PERIOD_ID);
					// The share is measured against a full service period ending there: a last end
					// of 2024-06-30 with the monthly type gives a start of 2024-06-01 and 30 days,
					// so effective date 2024-06-21 yields 10/30 of the edit's TOTAL_PRICE and
					// TOTAL_COST.
					LocalDate start=this.getPreviousPeriodStart(last_period_end_date.plusDays(1),editService.getString("PERIOD_TYPE"));
					BigDecimal periodRateAdj = this.divideToBigDecimal(this.GetPeriodDays(EFFECTIVE_DATE, last_period_end_date), this.GetPeriodDays(start, last_period_end_date));
					servicePeriodAdj.set("PERIOD_PRICE", this.multiply(editService.get("TOTAL_PRICE"), periodRateAdj));
					servicePeriodAdj.set("PERIOD_COST",  this.multiply(editService.get("TOTAL_COST"), periodRateAdj));
					servicePeriodAdj.set("PERIOD_ADJUSTED_PRICE", servicePeriodAdj.get("PERIOD_PRICE"));
					
					SDK.getBOAPI().createDataBO("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD", servicePeriodAdj,uc,conn);
					
					// As in the other split, member rows come from the original period.
					List<BO> sbsList=SDK.getBOAPI().query("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD_BUNDLE_SERVICE").connection(conn).addQuery("CONTRACT_SERVICE_PERIOD_ID =", ORG_PERIOD_ID).list();
					
					if(sbsList!=null && sbsList.size()>0) {
						for (BO sbs:sbsList) {
							BO newSbs=new BO();
							newSbs.setAll(sbs.asMap());
							newSbs.setId(null);
							newSbs.set("CONTRACT_SERVICE_PERIOD_ID", servicePeriodAdj.getId());
							SDK.getBOAPI().createDataBO("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD_BUNDLE_SERVICE", newSbs,uc,conn);
						}
					}
					SATRT_DATE=last_period_end_date.plusDays(1);
				}
				
				// Every period of the service ending on or after SATRT_DATE is deleted with its
				// member rows; the piece just created ends the day before SATRT_DATE and is kept.
				String SATRT_DATE_STR=SATRT_DATE.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
				
				DBSql.update(conn,"DELETE FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD_BUNDLE_SERVICE WHERE CONTRACT_SERVICE_PERIOD_ID IN (SELECT ID FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD WHERE CONTRACT_SERVICE_ID=? AND PERIOD_END_DATE>=?)",new Object[] {editService.getString("CONTRACT_SERVICE_ID"),SATRT_DATE_STR});
				DBSql.update(conn,"DELETE FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD WHERE CONTRACT_SERVICE_ID=? AND PERIOD_END_DATE>=?",new Object[] {editService.getString("CONTRACT_SERVICE_ID"),SATRT_DATE_STR});
				
				LocalDate END_DATE = this.getLocalDate(contract.get("END_DATE"));
				
				// Regeneration steps by the edit's PERIOD_TYPE up to the contract END_DATE, using
				// the edit's unit amounts and quantity.
				String maxPeriod = editService.getString("PERIOD_TYPE");
				
				List<String> sbsList = null;
				
				String serviceIds = DBSql.getString("select SERVICE_ID from BO_EU_DNIVT_SERVICE_BUNDLE where ID=?", new Object[] {editService.get("OBJECT_ID")});
	    		
				if(StringUtils.isNotBlank(serviceIds)) {
					sbsList = Arrays.asList(serviceIds.split(","));
				}
				
				// As in AddServiceServiceBundle, nothing is generated when SATRT_DATE is not
				// strictly before END_DATE.
				if(SATRT_DATE.isBefore(END_DATE)) {
        			
					while (!SATRT_DATE.isAfter(END_DATE)) {
						
						BigDecimal periodRate =  BigDecimal.ONE;
						
	    				LocalDate periodEnd = this.getNextPeriodStart(SATRT_DATE, maxPeriod).minusDays(1);
	    				
	    				if (periodEnd.isAfter(END_DATE)) {
	    					
	    					periodRate = this.divideToBigDecimal(this.GetPeriodDays(SATRT_DATE, END_DATE), this.GetPeriodDays(SATRT_DATE, periodEnd));
	    					
	    					periodEnd = END_DATE;
	    				}
	    				
	    				BO csp = new BO();
	    				
	    				// Generated periods copy the first affected period's fields, including its
	    				// ORG_PERIOD_ID and bind id, but not its identity.
	    				csp.setAll(firstServicePeriod.asMap());
	    				csp.setId(null);
	    				csp.set("PERIOD_BEGIN_DATE", SATRT_DATE);
	    				csp.set("PERIOD_END_DATE", periodEnd);
	    				
	    				csp.set("QUANTITY", editService.get("QUANTITY"));
	    				
	    				BigDecimal period_price=this.multiply(editService.get("UNIT_PRICE"), editService.get("QUANTITY"));
	    				period_price=periodRate.multiply(period_price);
	    				csp.set("PERIOD_PRICE", period_price);
	    				
	    				contractServiceLogger.info("计算-csp-PERIOD_COST");
	    				BigDecimal period_cost=this.multiply(editService.get("UNIT_COST"), editService.get("QUANTITY"));
	    				period_cost=periodRate.multiply(period_cost);
	    				csp.set("PERIOD_COST", period_cost);
	    				
	    				csp.set("PERIOD_ADJUSTED_PRICE", csp.get("PERIOD_PRICE"));
	    				SDK.getBOAPI().createDataBO("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD", csp,uc,conn);
	    				
	    				// 创建服务包对应的周期服务
						if (editService.getString("OBJECT_TYPE").equals("2")) {
							
							String prorated_cost_change=DBSql.getString(conn, "select UNIT_COST from BO_EU_DNIVT_SERVICE_BUNDLE where ID=?",new Object[] {editService.getString("OBJECT_ID")});
							
							if (sbsList != null) {
								for (String sbs:sbsList) {
									BO cspbs=new BO();
									cspbs.set("CONTRACT_SERVICE_PERIOD_ID", csp.getId());
									cspbs.set("SERVICE_ID", sbs);
									cspbs.set("VENDOR_ACCOUNT_ID", csp.get("VENDOR_ACCOUNT_ID"));
									cspbs.set("PERIOD_COST", prorated_cost_change);
									cspbs.setBindId(csp.getString("BINDID"));
									SDK.getBOAPI().createDataBO("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD_BUNDLE_SERVICE", cspbs,uc,conn);
								}
							}
						}
						
						if(periodEnd!=null) {
							SATRT_DATE=periodEnd.plusDays(1);	
						}
					}
				}
				//最后更新周期的开始和结束时间
				String PERIOD=editService.getString("PERIOD");
				// The span strings are read from the edit row, not the service row, and then
				// aligned to END_DATE by the same rules as in AddServiceServiceBundle.
				String ADJUST_PERIOD=editService.getString("ADJUST_PERIOD");
				
				LocalDate PERIOD_END;
				
				if(StringUtils.isNotBlank(PERIOD)) {
					PERIOD_END = this.getLocalDate(PERIOD.split("~")[1]);
					PERIOD = PERIOD.split("~")[0]+"~"+LocalDateYYYYMMDD(END_DATE);
				}else {
					PERIOD_END = this.getLocalDate(ADJUST_PERIOD.split("~")[1]);
					ADJUST_PERIOD = ADJUST_PERIOD.split("~")[0]+"~"+LocalDateYYYYMMDD(END_DATE);
				}
				
				if(PERIOD_END.isAfter(END_DATE) && StringUtils.isNotBlank(ADJUST_PERIOD)) {
					
					LocalDate ADJUST_PERIOD_END = this.getLocalDate(ADJUST_PERIOD.split("~")[1]);
					if(ADJUST_PERIOD_END.isAfter(END_DATE)) {
						PERIOD=null;
						ADJUST_PERIOD = ADJUST_PERIOD.split("~")[0]+"~"+LocalDateYYYYMMDD(END_DATE);
					}
				}
	        			
	        	// Span strings are written only on this rebuild path; edits applied in date order
	        	// keep the service's stored spans.
	        	DBSql.update(conn,"update BO_EU_DNCTT_CONTRACT_SERVICE set PERIOD=?,ADJUST_PERIOD=? where ID=? and BINDID=?",new Object[] {PERIOD,ADJUST_PERIOD,editService.get("CONTRACT_SERVICE_ID"),editService.get("BINDID")});
			}
		}
		
		// Once marked executed, this edit is found and voided when a later edit with an earlier
		// effective date is applied.
		editService.set("IS_EFFECTIVE", "已执行");
		SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_SERVICE_EDIT", editService,conn);
		
		// Read and saved through conn.
		BO contractServiceBO = SDK.getBOAPI().query("BO_EU_DNCTT_CONTRACT_SERVICE").connection(conn).addQuery("ID =", editService.getString("CONTRACT_SERVICE_ID")).detail();
		
		// The contract service row ends up with the edit's before-and-after quantity, prices and
		// costs.
		contractServiceBO.set("OLD_QUANTITY", editService.get("OLD_QUANTITY"));
		contractServiceBO.set("OLD_UNIT_PRICE", editService.get("OLD_UNIT_PRICE"));
		contractServiceBO.set("OLD_TOTAL_PRICE", editService.get("OLD_TOTAL_PRICE"));
		contractServiceBO.set("OLD_UNIT_COST", editService.get("OLD_UNIT_COST"));
		contractServiceBO.set("OLD_TOTAL_COST", editService.get("OLD_TOTAL_COST"));
		
		contractServiceBO.set("QUANTITY", editService.get("QUANTITY"));
		contractServiceBO.set("UNIT_PRICE", editService.get("UNIT_PRICE"));
		contractServiceBO.set("TOTAL_PRICE", editService.get("TOTAL_PRICE"));
		contractServiceBO.set("UNIT_COST", editService.get("UNIT_COST"));
		contractServiceBO.set("TOTAL_COST", editService.get("TOTAL_COST"));
		
		SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_SERVICE", contractServiceBO,conn);
		
		contractServiceLogger.info("服务调整成功");
		
		return true;
	}
	
	//合同服务调整后，同步成本：一个服务对应一个成本
	public boolean AddContractServiceProduct(UserContext uc, RowMap contract,Connection conn) throws SQLException {
		
		// Services are those bound to the contract's own process plus any others whose CONTRACT_ID
		// is the contract, so rows still bound elsewhere are covered too. A service needing
		// purchase gets its cost row created or refreshed; otherwise its cost row is deleted when
		// nothing refers to it.
		List<BO> serviceList =SDK.getBOAPI().query("BO_EU_DNCTT_CONTRACT_SERVICE").connection(conn).addQuery("BINDID =", contract.get("BINDID")).list();
		List<BO> serviceList2=SDK.getBOAPI().query("BO_EU_DNCTT_CONTRACT_SERVICE").connection(conn).addQuery("BINDID !=", contract.get("BINDID")).addQuery("CONTRACT_ID =", contract.get("ID")).list();
		
		// A null first list is replaced so the second query's rows can be appended.
		if(serviceList==null) {
			serviceList=new ArrayList<BO> ();
		}
		
		if(serviceList2!=null && serviceList2.size()>0) {
			for(BO service:serviceList2) {
				serviceList.add(service);
			}
		}
		
		for (BO service : serviceList) {
			
			String PRODUCT_ID = null;
			if(service.getString("OBJECT_TYPE").equals("2")) {
				//查询服务包对应的服务，按服务包的单价和成本分摊到各服务
				RowMap serviceBUNDLE = DBSql.getMap(conn, "SELECT SERVICE_ID,UNIT_COST,UNIT_PRICE FROM BO_EU_DNIVT_SERVICE_BUNDLE WHERE ID=?",new Object[] {service.getString("OBJECT_ID")});
				
				// Bundle price and cost are split over the members in proportion to each member's
				// own BO_EU_DNIVT_SERVICE unit price and cost: bundle price 90 with members at 20
				// and 40 (sum 60) gives 30 and 60. A zero sum gives every member 0.
				String serviceIDS = serviceBUNDLE.getString("SERVICE_ID");
				
				Double BUNDLE_UNIT_COST = serviceBUNDLE.getDouble("UNIT_COST");
				
				Double BUNDLE_UNIT_PRICE = serviceBUNDLE.getDouble("UNIT_PRICE");
				
				// FIND_IN_SET matches ids inside the comma-separated SERVICE_ID list, the same
				// list that is split further down.
				List<RowMap> ivtServiceList = DBSql.getMaps(conn, "select ID,UNIT_COST,UNIT_PRICE from BO_EU_DNIVT_SERVICE where FIND_IN_SET(ID,?)",new Object[] {serviceIDS});
				
				RowMap ivtServiceSum = DBSql.getMap(conn, "SELECT SUM(UNIT_COST) AS SUM_COST,SUM(UNIT_PRICE) AS SUM_PRICE  FROM BO_EU_DNIVT_SERVICE where FIND_IN_SET(ID,?)",new Object[] {serviceIDS});
				
				Map<String,Double> unitPriceMap=new HashMap<String,Double>();
				
				Map<String,Double> unitCostMap=new HashMap<String,Double>();
				
				for(RowMap ivtService : ivtServiceList) {
					
					Double UNIT_PRICE = ivtService.getDouble("UNIT_PRICE");
					Double UNIT_COST = ivtService.getDouble("UNIT_COST");
					
					UNIT_PRICE = ivtServiceSum.getDouble("SUM_PRICE")==0?0:((BUNDLE_UNIT_PRICE * UNIT_PRICE)/ivtServiceSum.getDouble("SUM_PRICE"));
					
					unitPriceMap.put(ivtService.getString("ID"), UNIT_PRICE);
					
					UNIT_COST = ivtServiceSum.getDouble("SUM_COST")==0?0:((BUNDLE_UNIT_COST * UNIT_COST)/ivtServiceSum.getDouble("SUM_COST"));
					
					unitCostMap.put(ivtService.getString("ID"), UNIT_COST);
				}
				
				for(String serviceID:serviceIDS.split(",")) {
					
					// A member's cost row is found by contract, contract service and the member's
					// product among rows flagged IS_SERVICE_PRODUCT; a null result makes the
					// helper create a new row.
					String contractCostId=DBSql.getString(conn, "select ID from BO_EU_DNCTT_CONTRACT_COST where IS_SERVICE_PRODUCT=1 AND "
							+ " CONTRACT_ID=? and SERVICE_ID=? and PRODUCT_ID in(select PRODUCT_ID from BO_EU_DNIVT_SERVICE where ID=?)",new Object[] {contract.getString("ID"),service.getString("ID"),serviceID});
					
					// NEED_PURCHASE is read from the contract service row, so every member of one
					// bundle follows the same choice.
					String NEED_PURCHASE=service.getString("NEED_PURCHASE"); 
					
					if(NEED_PURCHASE.equals("1")) {
						
						Map<String,String> contractCost=new HashMap<String,String>();
						
						contractCost.put("ID", contractCostId);
						contractCost.put("SERVICE_ID", service.getString("ID"));
						contractCost.put("SERVICE_NAME", service.getString("NAME"));
						contractCost.put("serviceID", serviceID);
						contractCost.put("CONTRACT_ID", contract.getString("ID"));
						contractCost.put("QUANTITY", service.getString("QUANTITY"));
						
						contractCost.put("UNIT_PRICE", String.valueOf(unitPriceMap.get(serviceID)));
						contractCost.put("UNIT_COST", String.valueOf(unitCostMap.get(serviceID)));
						
						PRODUCT_ID=this.AddContractServiceProduct(uc, conn, contractCost);
						
					}else {
						
						//不需要采购，且未关联合同产品和订单产品时，删除对应的合同成本
						if(DBSql.getInt(conn, "select count(*) from BO_EU_DNCTT_CONTRACT_COST_PRODUCT where CONTRACT_COST_ID=?",new Object[] {contractCostId})==0 &&
								DBSql.getInt(conn, "select count(*) from BO_EU_DNIVT_ORDER_PRODUCT where CONTRACT_COST_ID=?",new Object[] {contractCostId})==0) {
							
							// The cost row's process instance is deleted along with the row, both
							// only when no contract-cost product and no order product refer to it.
							String contractCostBINDId=DBSql.getString(conn, "select BINDID from BO_EU_DNCTT_CONTRACT_COST where ID=?",new Object[] {contractCostId});
							SDK.getProcessAPI().deleteById(contractCostBINDId, uc.getUID());
							DBSql.update(conn,"delete from BO_EU_DNCTT_CONTRACT_COST where ID=?",new Object[] {contractCostId});
						}
					}
				}
				
			}else {
				
				// A plain service's cost row is looked up by contract and contract service only.
				String contractCostId=DBSql.getString(conn, "select ID from BO_EU_DNCTT_CONTRACT_COST where IS_SERVICE_PRODUCT=1 AND CONTRACT_ID=? and SERVICE_ID=?",new Object[] {contract.getString("ID"),service.getString("ID")});
				String NEED_PURCHASE=service.getString("NEED_PURCHASE"); 
				// Plain services pass their own stored unit price and cost, and their OBJECT_ID as
				// the service whose product is used.
				if(NEED_PURCHASE.equals("1")) {
					
					Map<String,String> contractCost=new HashMap<String,String>();
					
					contractCost.put("ID", contractCostId);
					contractCost.put("SERVICE_ID", service.getString("ID"));
					contractCost.put("SERVICE_NAME", service.getString("NAME"));
					contractCost.put("serviceID", service.getString("OBJECT_ID"));
					contractCost.put("CONTRACT_ID", contract.getString("ID"));
					contractCost.put("QUANTITY", service.getString("QUANTITY"));
					contractCost.put("UNIT_PRICE", service.getString("UNIT_PRICE"));
					contractCost.put("UNIT_COST", service.getString("UNIT_COST"));
					
					PRODUCT_ID=this.AddContractServiceProduct(uc, conn, contractCost);
					
				}else {
					//不需要采购，且未关联合同产品和订单产品时，删除对应的合同成本
					if(DBSql.getInt(conn, "select count(*) from BO_EU_DNCTT_CONTRACT_COST_PRODUCT where CONTRACT_COST_ID=?",new Object[] {contractCostId})==0 &&
							DBSql.getInt(conn, "select count(*) from BO_EU_DNIVT_ORDER_PRODUCT where CONTRACT_COST_ID=?",new Object[] {contractCostId})==0) {
						
						String contractCostBINDId=DBSql.getString(conn, "select BINDID from BO_EU_DNCTT_CONTRACT_COST where ID=?",new Object[] {contractCostId});
						SDK.getProcessAPI().deleteById(contractCostBINDId, uc.getUID());
						DBSql.update(conn,"delete from BO_EU_DNCTT_CONTRACT_COST where ID=?",new Object[] {contractCostId});
					}
				}
			}
		}
		
		return true;
	}
	
	//生成服务对应产品
	public boolean AddContractServiceProduct(UserContext uc, RowMap contract) throws SQLException {
		// Runs the cost sync in its own transaction; an SQLException rolls it back and returns
		// false, and other exceptions reach the caller.
		contractServiceLogger.info("一个服务对应添加一个合同产品");
		Connection conn = null;
        try {
        	conn = DBSql.open();
        	conn.setAutoCommit(false);
        	this.AddContractServiceProduct(uc, contract, conn);
        	conn.commit();
            return true;
        }catch (SQLException e) {
        	e.printStackTrace();
        	conn.rollback();
            return false;
        }finally {
            if(conn != null){
                DBSql.close(conn);
            }
        }
	}
	
	private String AddContractServiceProduct(UserContext uc,Connection conn,Map<String,String> service) {

		// Creates or updates one flagged cost row from the map the caller built and returns its
		// id. 'serviceID' is the BO_EU_DNIVT_SERVICE row whose product is used; 'SERVICE_ID' is
		// the contract service whose periods give the quantity and totals.
		contractServiceLogger.info("新增合同产品");
		
		System.out.println(service);
		
		BO contractCost = null;
		
		// An existing row is loaded only for a non-blank ID; when no row comes back, creation
		// follows as well.
		if(service.get("ID")!=null && StringUtils.isNotBlank(service.get("ID").toString())) {
			contractCost = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_COST", service.get("ID"));
		}
		
		// New rows get a fresh process instance whose id becomes the bind id that create uses
		// below.
		if(contractCost==null) {
			ProcessInstance contractInstance = SDK.getProcessAPI().createBOProcessInstance("obj_87c6ef75d18f44cc8e85d3d4e818c303", uc.getUID(),"新增合同产品");
			contractCost = new BO();
			contractCost.setBindId(contractInstance.getId());
		}
		contractCost.set("CONTRACT_ID", service.get("CONTRACT_ID"));
		contractCost.set("SERVICE_ID", service.get("SERVICE_ID"));

		contractCost.set("QUANTITY", service.get("QUANTITY"));
		contractCost.set("NAME", service.get("SERVICE_NAME"));
		contractCost.set("PRODUCT_ID", DBSql.getString(conn, "select PRODUCT_ID from BO_EU_DNIVT_SERVICE where ID=?", new Object[] {service.get("serviceID")}));
		
		
		// Product description, cost code and names are filled only when the product id resolves to
		// a product; the cost code's tax category and name are looked up by OID.
		if(StringUtils.isNotBlank(contractCost.getString("PRODUCT_ID"))) {
			BO product = SDK.getBOAPI().get("BO_EU_DNIVT_PRODUCT", contractCost.getString("PRODUCT_ID"));
			if(product!=null) {
				contractCost.set("DESCRIPTION", product.getString("DESCRIPTION"));
				contractCost.set("COST_CODE_ID", product.getString("COST_CODE_ID"));
				contractCost.set("PRODUCT_NAME", product.getString("NAME"));
				contractCost.set("TAX_CATEGORY_ID", DBSql.getString("select TAX_CATEGORY_ID from BO_EU_DND_COST_CODE where OID=?",new Object[] {product.getString("COST_CODE_ID")}));
				contractCost.set("COST_CODE_NAME", DBSql.getString("select NAME from BO_EU_DND_COST_CODE where OID=?",new Object[] {product.getString("COST_CODE_ID")}));
			}
			
		}
		 
		contractCost.set("IS_SERVICE_PRODUCT", 1);
		contractCost.set("UNIT_COST", service.get("UNIT_COST"));
		contractCost.set("UNIT_PRICE", service.get("UNIT_PRICE"));
		
		// QUANTITY, set from the map above, is overwritten with the number of period rows of the
		// contract service, and the extended amounts are the sums of their PERIOD_COST and
		// PERIOD_ADJUSTED_PRICE: 12 monthly periods costing 50 give QUANTITY 12 and EXTENDED_COST
		// 600. All member rows of one bundle get the same figures, since all are keyed on the one
		// contract service.
		contractCost.set("QUANTITY", queryDouble(conn, "SELECT COUNT(1) as CNT FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD WHERE CONTRACT_SERVICE_ID=?","CNT", new Object[] {service.get("SERVICE_ID")}));
		
		contractCost.set("EXTENDED_COST", queryDouble(conn, "SELECT SUM(PERIOD_COST) as COST FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD WHERE CONTRACT_SERVICE_ID=?","COST", new Object[] {service.get("SERVICE_ID")}));
		
		contractCost.set("EXTENDED_PRICE", queryDouble(conn, "SELECT SUM(PERIOD_ADJUSTED_PRICE) as PRICE FROM BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD WHERE CONTRACT_SERVICE_ID=?","PRICE", new Object[] {service.get("SERVICE_ID")}));
		
		// isNew separates a BO built here from one loaded above; only new rows get SUB_CATE_ID
		// 1314.
		if(contractCost.isNew()){
			contractCost.set("SUB_CATE_ID", "1314");
			SDK.getBOAPI().create("BO_EU_DNCTT_CONTRACT_COST", contractCost,contractCost.getBindId(), uc.getUID(),conn);
		}else{
			SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_COST", contractCost,conn);
		}
		return contractCost.getId();
	}
	
	private static String LocalDateYYYYMMDD(LocalDate date) {
		
		// Span strings are written with this pattern and read back by getLocalDate with the same
		// one, so the two have to stay identical.
		return date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
	}
	
	//执行带参数的查询并返回指定列的数值，无结果时返回0
	private static double queryDouble(Connection conn, String sql, String column, Object[] params) {
		// A null connection runs the query outside any transaction. A missing row or a NULL column
		// yields 0, so a SUM over no rows or a rate that is not found counts as zero.
		RowMap row = conn == null ? DBSql.getMap(sql, params) : DBSql.getMap(conn, sql, params);
		if (row == null || row.get(column) == null) {
			return 0;
		}
		return row.getDouble(column);
	}
	
	//任一参数为空或无法转换时，返回0
	public static BigDecimal multiply(Object obj1, Object obj2) {
		// String.valueOf lets BigDecimal, Double, Integer and numeric strings all through; a null
		// operand or an unparsable value yields ZERO. The product is rounded half-up to 8 places,
		// so 3 × 33.333333333 gives 100.00000000.
		try {
			// 如果任一参数为 null，返回 BigDecimal.ZERO
			if (obj1 == null || obj2 == null) {
				return BigDecimal.ZERO;
		    }
	        // 将输入转换为 BigDecimal
	        BigDecimal num1 = new BigDecimal(String.valueOf(obj1));
	        BigDecimal num2 = new BigDecimal(String.valueOf(obj2));
	        // 执行乘法并保留8位小数
	        BigDecimal result = num1.multiply(num2).setScale(8, RoundingMode.HALF_UP);
	        // 返回结果
	        contractServiceLogger.info("Result: " + result);
	        return result;
		}catch (Exception e) {
			contractServiceLogger.error("multiply--info--失败。。。"+obj1+"*"+obj2);
	        return BigDecimal.ZERO;
		}
	        
    }
	
	 /**
     * 将 Object 类型转换为 BigDecimal（如果是数字类型）
     * 
     * @param obj 要转换的对象
     * @return 转换后的 BigDecimal 对象
     * @throws IllegalArgumentException 如果对象类型不匹配或为 null
     */
    public static BigDecimal toBigDecimal(Object obj) {
        // Unlike multiply, this throws IllegalArgumentException for null, unparsable strings and
        // non-numeric types instead of yielding zero.
        if (obj == null) {
            throw new IllegalArgumentException("对象不能为null");
        }

        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }

        // Going through toString keeps a Double's printed value, so 0.1 becomes exactly 0.1 rather
        // than its binary expansion.
        if (obj instanceof Number) {
            return new BigDecimal(obj.toString());
        }

        if (obj instanceof String) {
            try {
                return new BigDecimal((String) obj);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("字符串无法转换为BigDecimal: " + obj, e);
            }
        }

        throw new IllegalArgumentException("不支持的类型转换: " + obj.getClass().getName());
    }
	
	// 定义一个很小的常量 ε，用于判断两个数是否足够接近
    private static final BigDecimal EPSILON = new BigDecimal("0.00001");
	
    /**
     * 判断两个数是否在 ε 范围内相等
     * 
     * @param obj1 第一个对象
     * @param obj2 第二个对象
     * @return 如果差值 ≤ ε，则返回 true，否则返回 false
     */
    public static boolean isApproximatelyEqual(Object obj1, Object obj2) {
        // e.g. 1.000004 and 1.000010 differ by 0.000006, within EPSILON, so they count as equal.
        BigDecimal bd1 = toBigDecimal(obj1);
        BigDecimal bd2 = toBigDecimal(obj2);

        // 计算两个数之间的绝对差值
        BigDecimal difference = bd1.subtract(bd2).abs();

        // 比较差值是否小于等于 EPSILON
        return difference.compareTo(EPSILON) <= 0;
    }
    
	//合同周期对于服务周期的比例
	public BigDecimal GetPeriodRate(String contractPeriod, String servicePeriod) {
		
		// Equal codes, two equal unknown codes included, give 1.
		if(Objects.equals(contractPeriod, servicePeriod)) {
			
			return BigDecimal.valueOf(1);
		}
		
		//任一方为单一周期时，比例为0
		if(contractPeriod.equals("609") || servicePeriod.equals("609")) {
			return BigDecimal.valueOf(0);
		}
		// Codes outside 610 to 613 map to 0 months and give 0. Otherwise the result is contract
		// months over service months at 8 places: 613 over 611 gives 4, and 611 over 613 gives
		// 0.25.
		int ctt = this.GetPeriodMonth(contractPeriod);
		int svc = this.GetPeriodMonth(servicePeriod);
		if (ctt==0 || svc==0) {
			return BigDecimal.valueOf(0);
			
		}else {
			
			BigDecimal cttDecimal = BigDecimal.valueOf(ctt);
	        BigDecimal svcDecimal = BigDecimal.valueOf(svc);
	        // 计算比例，保留八位小数，四舍五入
	        return cttDecimal.divide(svcDecimal, 8, RoundingMode.HALF_UP);
		}
    }
	
	/**
	 * 获取服务生效日期所在的第一个周期的开始和结束时间，以及生效日期是否为周期的开始
	 */
	public Map<String,Object> getFirstPeriodDate(LocalDate contractStart, LocalDate contractEnd,LocalDate serviceEffect,String contractPeriod, String servicePeriod) {
		
		// Windows step by the contract's period type from contractStart; when the service period
		// is longer, the window ends one service period after its start instead, and ends are
		// capped at contractEnd. For 2024-01-01~2024-12-31 quarterly and a monthly service
		// effective 2024-05-10, the window is 2024-04-01~2024-06-30 and isStartOfPeriod is false.
		Map<String,Object> dto = new HashMap<String,Object>();

		int cttPeriod = GetPeriodMonth(contractPeriod);  // 合同周期
        int svcPeriod = GetPeriodMonth(servicePeriod);   // 服务周期

        LocalDate start = contractStart;
        
        // An effective date before the contract start yields the gap up to the day before the
        // start, which is never the start of a period.
        if (serviceEffect.isBefore(start)) {
        	
        	dto.put("periodStart", serviceEffect);
        	dto.put("periodEnd", start.minusDays(1));
        	dto.put("isStartOfPeriod", false);  // 不是周期的起始点
            return dto;
        }
        
        // 从 contractStart 开始遍历整个合同期限
        while (!start.isAfter(contractEnd)) {

            // For a single or unknown period type, getNextPeriodStart returns start unchanged.
            // The contract end is then used as the period end, so start always advances.
            LocalDate end = getNextPeriodStart(start, contractPeriod).minusDays(1);
            if (end.isBefore(start)) {
                end = contractEnd;
            }
            
            // 找到包含生效时间的周期
            if (!serviceEffect.isBefore(start) && !serviceEffect.isAfter(end)) {
                // 处理最后一个周期，可能是不完整的月份
                if (end.isAfter(contractEnd)) {
                    end = contractEnd;
                }

                LocalDate periodEnd ;
                 
				// When the service period is longer, e.g. a yearly service in a monthly contract,
				// the window runs one service period from the contract window's start, then is
				// capped at contractEnd.
				if (svcPeriod > cttPeriod) {
		            // 如果服务周期长于合同周期
		            periodEnd = getNextPeriodStart(start, servicePeriod).minusDays(1);
		        } else {
		            periodEnd = end;
		        } 
				
				if (periodEnd.isAfter(contractEnd)) {
					periodEnd = contractEnd;
				}
								
				dto.put("periodStart", start);
	        	dto.put("periodEnd", periodEnd);
	        	dto.put("isStartOfPeriod", start.isEqual(serviceEffect));
	        	return dto;
            }

            // 更新 start 为下一个周期的开始
            start = end.plusDays(1);

        }

        // An effective date after contractEnd matches no window; LocalDate.MIN marks that case.
        dto.put("periodStart", LocalDate.MIN);
    	dto.put("periodEnd", LocalDate.MIN);
    	dto.put("isStartOfPeriod", false);
    	return dto;
	}

    /**
     * Maps the period codes to months; 609 and any other code give 0. A null code throws
     * NullPointerException, as any switch on a null String does.
     */
    private int GetPeriodMonth(String period) {
        // 根据周期类型返回月份数
        switch (period) {
            case "610": // 每月
                return 1;
            case "611": // 每季度
                return 3;
            case "612": // 每半年
                return 6;
            case "613": // 每年
                return 12;
            default: // 不适用
                return 0;
        }
    }
    
    /**
     * 获取下一个周期的开始日期
     */
    public static LocalDate getNextPeriodStart(LocalDate start, String periodType) {
        // Month arithmetic clamps to the month end, so stepping drifts after a short month:
        // 2024-01-31 gives 2024-02-29, and stepping again from there gives 2024-03-29. Other codes
        // return start unchanged, so callers see no step.
        switch (periodType) {
            case "610": // 每月
                return start.plus(1, ChronoUnit.MONTHS);
            case "611": // 每季度
                return start.plus(3, ChronoUnit.MONTHS);
            case "612": // 每半年
                return start.plus(6, ChronoUnit.MONTHS);
            case "613": // 每年
                return start.plus(1, ChronoUnit.YEARS);
            default: // 不适用或单一周期
                return start;
        }
    }
    
    /**
     * 获取上一个周期的开始日期
     */
    public static LocalDate getPreviousPeriodStart(LocalDate end, String periodType) {
        // Callers pass the day after a period end to get the start of the full period ending on
        // that day, e.g. 2024-07-01 monthly gives 2024-06-01.
        switch (periodType) {
            case "610": // 每月
                return end.minus(1, ChronoUnit.MONTHS);
            case "611": // 每季度
                return end.minus(3, ChronoUnit.MONTHS);
            case "612": // 每半年
                return end.minus(6, ChronoUnit.MONTHS);
            case "613": // 每年
                return end.minus(1, ChronoUnit.YEARS);
            default: // 不适用或单一周期
                return end;
        }
    }
	
	//将对象转换为 LocalDate，无法转换时返回 null
	public static LocalDate getLocalDate(Object obj) {
		
		// Every failure, including a string not in yyyy-MM-dd form such as one with a time part,
		// is logged and turned into null, so callers get null rather than an exception.
		try {
			if (obj == null) {
				return null; // 如果对象为 null，返回 null
			}
	        
			// 判断对象类型并进行处理
			if (obj instanceof LocalDate) {
				return (LocalDate) obj; // 如果是 LocalDate 类型，直接返回
			} else if (obj instanceof String) {
				if(StringUtils.isBlank(obj.toString())) {
					return null;
				}else {
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
					contractServiceLogger.info("getLocalDate" + obj.toString());
					return LocalDate.parse(obj.toString(), formatter); // 如果是 String 类型，解析为 LocalDate
				}
	        } else if (obj instanceof Date) {
	        	// Date values are read as calendar days in the JVM's default time zone.
	        	return ((Date) obj).toInstant().atZone(ZoneId.systemDefault()).toLocalDate(); // 如果是 Date 类型，转换为 LocalDate
	        } else {
	        	contractServiceLogger.info("Invalid object type: " + obj.getClass().getName());
	        	return null; // 如果类型不匹配，返回 null
	        }
		}catch(Exception e) {
			contractServiceLogger.info("getLocalDate"+e.getMessage());
			return null;
		}
    }
	
	/**
	 * 计算两个日期之间的天数（包含开始和结束日期）
	 */
    public static int GetPeriodDays(LocalDate start, LocalDate end) {
        // Both ends count: 2024-02-01 to 2024-02-29 is 29 days and a single day is 1. An end one
        // day before the start gives 0, and earlier ends give negative counts; the division
        // helpers reject only 0.
        return (int) ChronoUnit.DAYS.between(start, end) + 1;
    }
    
    /**
     * 将两个 int 类型的数相除，并返回 BigDecimal 类型的结果。
     *
     * @param numerator 分子
     * @param denominator 分母
     * @return 除法结果，保留 10 位小数，四舍五入
     * @throws ArithmeticException 如果分母为零
     */
    public static BigDecimal divideToBigDecimal(int numerator, int denominator) {
        // Calls with two int day counts bind to this overload; 1 over 3 gives 0.3333333333.
        if (denominator == 0) {
            throw new ArithmeticException("分母不能为零");
        }

        // 将 int 类型转换为 BigDecimal
        BigDecimal num = new BigDecimal(numerator);
        BigDecimal den = new BigDecimal(denominator);

        // 执行除法操作，保留 10 位小数，采用四舍五入模式
        return num.divide(den, 10, RoundingMode.HALF_UP);
    }
    
    /**
     * 将两个对象转换为 BigDecimal 后相除，并返回结果。
     *
     * @param numerator 分子
     * @param denominator 分母
     * @return 除法结果，保留 10 位小数，四舍五入
     * @throws ArithmeticException 如果分母为零
     */
    public static BigDecimal divideToBigDecimal(Object numerator, Object denominator) {
        // Both operands go through toBigDecimal, so null or non-numeric input throws
        // IllegalArgumentException before the zero check.
        BigDecimal num = toBigDecimal(numerator);
        BigDecimal den = toBigDecimal(denominator);

        if (den.compareTo(BigDecimal.ZERO) == 0) {
            throw new ArithmeticException("分母不能为零");
        }

        return num.divide(den, 10, RoundingMode.HALF_UP);
    }
    
    public boolean ContractExcManage(UserContext uc,String bindid) {
    	
    	// Mirrors the contract's comma-separated EXCLUSION_COST_CODE and EXCLUSION_ROLE fields
    	// into rows of the two exclusion tables, matched by the contract's bind id or id. A blank
    	// field deletes all rows of that kind. Otherwise one row is created for every listed value
    	// on each call, after which rows whose value is not in the list are deleted; the method
    	// returns true in every case that completes.
    	RowMap rowMap=DBSql.getMap("SELECT ID,BINDID,EXCLUSION_CONTRACT_ID,EXCLUSION_COST_CODE,EXCLUSION_ROLE FROM BO_EU_DNCTT_CONTRACT WHERE BINDID= ?",new Object[] {bindid});
    	
		rowMap.getString("EXCLUSION_CONTRACT_ID");
		String exclusionCostCode =rowMap.getString("EXCLUSION_COST_CODE");
		String exclusionRole=rowMap.getString("EXCLUSION_ROLE");
		
		if(StringUtils.isBlank(exclusionCostCode)) {
			//使用绑定ID，删除合同或合同产品时，需要一同删除此表的相关数据
			DBSql.update("DELETE FROM BO_EU_DNCTT_CONTRACT_EXCLUSION_COST_CODE WHERE BINDID = ? OR CONTRACT_ID=?",new Object[] {rowMap.getString("BINDID"),rowMap.getString("ID")});
		}else {
			String[] exclusionCostCodeArr = exclusionCostCode.split(",");
			for (String costCode : exclusionCostCodeArr) {
				BO bo = new BO();
				bo.set("BINDID", rowMap.getString("BINDID"));
				bo.set("CONTRACT_ID", rowMap.getString("ID"));
				bo.set("COST_CODE_ID", costCode);
				SDK.getBOAPI().createDataBO("BO_EU_DNCTT_CONTRACT_EXCLUSION_COST_CODE", bo, uc);
			}
			// FIND_IN_SET keeps rows whose code appears anywhere in the comma-separated list,
			// including the rows just created.
			DBSql.update("DELETE FROM BO_EU_DNCTT_CONTRACT_EXCLUSION_COST_CODE WHERE (BINDID = ? OR CONTRACT_ID=?) AND NOT FIND_IN_SET(COST_CODE_ID, ?)",new Object[] {rowMap.getString("BINDID"),rowMap.getString("ID"),exclusionCostCode});
		}
		
		if(StringUtils.isBlank(exclusionRole)) {
			DBSql.update("DELETE FROM BO_EU_DNCTT_CONTRACT_EXCLUSION_ROLE WHERE BINDID = ? OR CONTRACT_ID=?",new Object[] {rowMap.getString("BINDID"),rowMap.getString("ID")});
		}else {
			String[] exclusionRoleArr = exclusionRole.split(",");
			for (String role : exclusionRoleArr) {
				BO bo = new BO();
				bo.set("BINDID", rowMap.getString("BINDID"));
				bo.set("CONTRACT_ID", rowMap.getString("ID"));
				bo.set("ROLE_ID", role);
				SDK.getBOAPI().createDataBO("BO_EU_DNCTT_CONTRACT_EXCLUSION_ROLE", bo, uc);
			}
			DBSql.update("DELETE FROM BO_EU_DNCTT_CONTRACT_EXCLUSION_ROLE WHERE (BINDID = ? OR CONTRACT_ID=?) AND NOT FIND_IN_SET(ROLE_ID, ?)",new Object[] {rowMap.getString("BINDID"),rowMap.getString("ID"),exclusionRole});
		}
		
		return true;
    }
    
    
    /**
     * Posts recurring charges. Each id is either a contract (a setup-fee charge) or a service
     * period (a recurring charge). One deduction row is created per id. Ids matching neither still
     * produce a deduction row with no object. Only SQLException rolls back, and the method then
     * returns false.
     */
    public boolean postRecurringServices(UserContext uc, String approveDate, String approveIds) throws SQLException {
    	// Updates and deduction inserts go through connUpdate and commit once after the last id,
    	// while the lookups use separate calls.
    	Connection connUpdate = null;
    	try {
    		connUpdate = DBSql.open();
    		connUpdate.setAutoCommit(false);
	    	// approveIds is split on commas; each id is tried as a contract first and then as a
	    	// service period.
	    	for (String approveId : approveIds.split(",")) {
	    		BO cad = new BO();
	    		String TAX_CATEGORY_ID = null;
	    		String CONTRACT_SERVICE_ID = null;
	    		String CONTRACT_ID = null;

	    		// Cost-code tax categories and the tax-category and region names are looked up
	    		// within the user's company.
	    		String ORGID = uc.getCompanyModel().getId();
	    		
	    		// A contract id posts its setup fee, ADJUST_SETUP_FEE at quantity 1, and stamps
	    		// the post date and user on the contract, which revokeRecurringServices clears
	    		// again.
	    		BO bo = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT", approveId);
	    		if (bo != null) {
	    			
	    			CONTRACT_ID = bo.getId();
	    			bo.set("SETUP_FEE_APPROVE_AND_POST_DATE", approveDate);
	    			bo.set("SETUP_FEE_APPROVE_AND_POST_USER_ID", uc.getUID());
	    			SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT", bo, connUpdate);
	    			
	    			cad.set("TYPE_ID", cttConstant.ACCOUNT_DEDUCTION_TYPE_INITIAL_COST);
	    			cad.set("OBJECT_ID", approveId);
	    			cad.set("CONTRACT_ID", approveId);
	    			cad.set("QUANTITY", 1);
	    			cad.set("BILL_CREATE_USER_ID", bo.getCreateUser());
	    			cad.set("ACCOUNT_ID", bo.getString("ACCOUNT_ID"));
	    			cad.set("BILL_ACCOUNT_ID", bo.getString("BILL_TO_ACCOUNT_ID"));
	    			cad.set("EXTENDED_PRICE", bo.get("ADJUST_SETUP_FEE"));
	    			if(StringUtils.isNotBlank(bo.getString("SETUP_FEE_COST_CODE_ID"))) {
	    				TAX_CATEGORY_ID = DBSql.getString("select TAX_CATEGORY_ID from BO_EU_DND_COST_CODE where OID=? and ORGID=?", new Object[] {bo.getString("SETUP_FEE_COST_CODE_ID"),ORGID});
	    			}
	    			
	    		} else {
	    			
	    			// A service period id posts the period's PERIOD_ADJUSTED_PRICE; its
	    			// APPROVE_AND_POST stamps are what the posted-row checks in
	    			// AddServiceServiceBundleOne and EditServiceServiceBundle count.
	    			bo = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD", approveId);
	    			if (bo != null) {
	    				
	    				CONTRACT_SERVICE_ID = bo.getString("CONTRACT_SERVICE_ID");
	    				CONTRACT_ID = bo.getString("CONTRACT_ID");
	    				
	    				bo.set("APPROVE_AND_POST_DATE", approveDate);
	    				bo.set("APPROVE_AND_POST_USER_ID", uc.getUID());
	        			SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD", bo, connUpdate);
	        			
	        			cad.set("TYPE_ID", cttConstant.ACCOUNT_DEDUCTION_TYPE_SERVICE);
	        			cad.set("OBJECT_ID", approveId);
	        			cad.set("CONTRACT_ID", bo.getString("CONTRACT_ID"));
	        			cad.set("QUANTITY", bo.get("QUANTITY"));
		    			cad.set("BILL_CREATE_USER_ID", bo.getCreateUser());
		    			cad.set("ACCOUNT_ID", DBSql.getString("SELECT ACCOUNT_ID FROM BO_EU_DNCTT_CONTRACT WHERE ID = ?", new Object[] {bo.getString("CONTRACT_ID")}));
		    			cad.set("BILL_ACCOUNT_ID", DBSql.getString("SELECT BILL_TO_ACCOUNT_ID FROM BO_EU_DNCTT_CONTRACT WHERE ID = ?", new Object[] {bo.getString("CONTRACT_ID")}));
		    			
		    			cad.set("EXTENDED_PRICE", bo.get("PERIOD_ADJUSTED_PRICE"));
		    			
		    			// The tax category first comes from the cost code of the
		    			// BO_EU_DNIVT_SERVICE row for OBJECT_TYPE 1, otherwise from the bundle's.
		    			String costCodeId = null;
		    			if(bo.getString("OBJECT_TYPE").equals("1")) {
		    				costCodeId = DBSql.getString("SELECT COST_CODE_ID FROM BO_EU_DNIVT_SERVICE WHERE ID = ?", new Object[] {bo.getString("OBJECT_ID")});
		    			}else {
		    				costCodeId = DBSql.getString("SELECT COST_CODE_ID FROM BO_EU_DNIVT_SERVICE_BUNDLE WHERE ID = ?", new Object[] {bo.getString("OBJECT_ID")});
		    			}
		    			
		    			Object taxCategoryId = DBSql.getString("select TAX_CATEGORY_ID from BO_EU_DND_COST_CODE where OID=? and ORGID=?", new Object[] {costCodeId,ORGID});
		    			
		    			if(taxCategoryId!=null) {
		    				TAX_CATEGORY_ID = taxCategoryId.toString();
		    			}
		    			
	        		}
	    		}
	        				
    			// For service periods the category is then replaced: by the contract's when the
    			// contract service has IS_CTRTAX_APPLIED '1', otherwise by the contract service's
    			// own.
    			if(StringUtils.isNotBlank(CONTRACT_SERVICE_ID)) {
	    			if(SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_SERVICE", CONTRACT_SERVICE_ID, "IS_CTRTAX_APPLIED").equals("1")) {
		    			TAX_CATEGORY_ID = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT", CONTRACT_ID, "TAX_CATEGORY_ID").toString();
		    		}else {
		    			TAX_CATEGORY_ID = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_SERVICE", CONTRACT_SERVICE_ID, "TAX_CATEGORY_ID").toString();
		    		}
	    		}
	    		// The charged account's tax region and exemption flag decide the tax; for service
	    		// periods account and bill account are read from the contract.
	    		RowMap ca = DBSql.getMap("select TAX_REGION_ID,IS_TAX_EXEMPT from BO_EU_DNCRM_ACCOUNT where ID=?", new Object[] {cad.get("ACCOUNT_ID")});
	    		
	    		String tax_category_name = null;
	    		String tax_region_name = null;
	    		double tax_rate = 0;
	    		if(StringUtils.isNotBlank(TAX_CATEGORY_ID)) {
	    			tax_category_name = DBSql.getString("SELECT NAME FROM BO_EU_DND_GENERAL WHERE OID = ? AND ORGID=?", new Object[] {TAX_CATEGORY_ID,uc.getCompanyModel().getId()});
	    		}
	    		if(ca.containsKey("TAX_REGION_ID") && StringUtils.isNotBlank(ca.getString("TAX_REGION_ID"))) {
	    			tax_region_name = DBSql.getString("SELECT NAME FROM BO_EU_DND_GENERAL WHERE OID = ? AND ORGID=?", new Object[] {ca.getString("TAX_REGION_ID"),uc.getCompanyModel().getId()});
	    		}
	    		// A rate is looked up only when both the category and the region resolve to names;
	    		// otherwise it stays 0 and no tax is computed.
	    		if (tax_category_name != null && tax_region_name != null) {
	    			tax_rate = queryDouble(null, "SELECT TOTAL_EFFECTIVE_TAX_RATE FROM BO_EU_DND_TAX_REGION_CATE WHERE TAX_REGION_ID=? AND TAX_CATE_ID=? AND ORGID=? ","TOTAL_EFFECTIVE_TAX_RATE", new Object[] {ca.getString("TAX_REGION_ID"),TAX_CATEGORY_ID,uc.getCompanyModel().getId()});
	    			
	    		}
	    		cad.set("POSTED_DATE", approveDate);
	    		
	    		cad.set("TAX_CATEGORY_NAME", tax_category_name);
	    		cad.set("TAX_CATEGORY_ID", TAX_CATEGORY_ID);
	    		cad.set("TAX_REGION_ID", ca.getString("TAX_REGION_ID"));
	    		cad.set("TAX_REGION_NAME", tax_region_name);
	    		cad.set("EFFECTIVE_TAX_RATE", tax_rate);
	    			
	    		
	    		if((!ca.getString("IS_TAX_EXEMPT").equals("1")) && cad.get("EXTENDED_PRICE")!=null && tax_rate>0) {
					// Tax is extracted from a tax-inclusive price with the rate used as a
					// fraction: price 113 at rate 0.13 gives 113 × (1 − 1/1.13) = 13.
					double tax_dollars = ((double) cad.get("EXTENDED_PRICE",Double.class))*(1-1/(1+tax_rate));
					cad.set("TAX_DOLLARS", tax_dollars);
				}
	    		// An empty bill account falls back to the account.
	    		if(StringUtils.isBlank(cad.getString("BILL_ACCOUNT_ID")) && StringUtils.isNotBlank(cad.getString("ACCOUNT_ID"))) {
	    			cad.set("BILL_ACCOUNT_ID", cad.get("ACCOUNT_ID"));
	    		}
	    		SDK.getBOAPI().createDataBO("BO_EU_DNCRM_ACCOUNT_DEDUCTION", cad, uc, connUpdate);
	    		recordFormChanges.record(uc, cad, "提交服务费费用");
	    	}
	    	connUpdate.commit();
    	}catch(SQLException e) {
    		e.printStackTrace();
    		if(connUpdate != null && !connUpdate.isClosed()){
				try {
					connUpdate.rollback();
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
			}
    		return false;
    	}finally{
    		if(connUpdate != null && !connUpdate.isClosed()){
    			DBSql.close(connUpdate);
			}
    	}
    	
    	return true;
    }
    
    /**
     * Posts milestones. Each found milestone is marked with a new status, and a deduction row is
     * written using the contract or cost-code tax category. Missing ids are skipped. Only
     * SQLException rolls back, and the method then returns false.
     */
    public boolean postMilestone(UserContext uc, String approveDate, String approveIds) throws SQLException {
    	
    	// Status 1267 marks a posted milestone and revokeMilestones sets 1266. Unlike
    	// postRecurringServices, the tax-rate lookup here is not limited by ORGID.
    	Connection connUpdate = null;
    	try {
    		connUpdate = DBSql.open();
    		connUpdate.setAutoCommit(false);
    		
    		for (String approveId : approveIds.split(",")) {
	    		
	    		BO bo = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_MILESTONE", approveId);
	    		
	    		if(bo!=null) {
	    			
	    			bo.set("STATUS_ID", 1267);
		    		
		    		SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_MILESTONE", bo, connUpdate);
		    		
		    		BO cad = new BO();
		    		cad.set("TYPE_ID", cttConstant.ACCOUNT_DEDUCTION_TYPE_MILESTONES);
		    		
		    		String TAX_CATEGORY_ID = null;
		    		// IS_CTRTAX_APPLIED '1' takes the contract's tax category; otherwise the
		    		// category of the milestone's cost code, looked up without a company filter.
		    		if(bo.getString("IS_CTRTAX_APPLIED").equals("1")) {
		    			TAX_CATEGORY_ID = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT", bo.getString("CONTRACT_ID"), "TAX_CATEGORY_ID").toString();
		    		}else {
		    			TAX_CATEGORY_ID = DBSql.getString("SELECT TAX_CATEGORY_ID FROM BO_EU_DND_COST_CODE WHERE OID=?", new Object[] {bo.getString("COST_CODE_ID")});
		    		}
		    		
		    		cad.set("OBJECT_ID", approveId);
		    		cad.set("TAX_CATEGORY_ID", TAX_CATEGORY_ID);
		    		cad.set("TAX_CATEGORY_NAME", DBSql.getString("SELECT NAME FROM BO_EU_DND_GENERAL WHERE OID = ? AND ORGID=?", new Object[] {TAX_CATEGORY_ID,uc.getCompanyModel().getId()}));
		    		cad.set("TAX_REGION_ID", DBSql.getString("SELECT TAX_REGION_ID FROM BO_EU_DNCRM_ACCOUNT WHERE ID=(SELECT ACCOUNT_ID FROM BO_EU_DNCTT_CONTRACT WHERE ID=?)", new Object[] {bo.getString("CONTRACT_ID")}));
		    		cad.set("TAX_REGION_NAME", DBSql.getString("SELECT NAME FROM BO_EU_DND_GENERAL WHERE OID = ? AND ORGID=?", new Object[] {cad.get("TAX_REGION_ID"),uc.getCompanyModel().getId()}));
		    		cad.set("ACCOUNT_ID", DBSql.getString("SELECT ACCOUNT_ID FROM BO_EU_DNCTT_CONTRACT WHERE ID=?", new Object[] {bo.getString("CONTRACT_ID")}));
		    		cad.set("BILL_ACCOUNT_ID", DBSql.getString("SELECT BILL_TO_ACCOUNT_ID FROM BO_EU_DNCTT_CONTRACT WHERE ID = ?", new Object[] {bo.getString("CONTRACT_ID")}));
		    	
		    		cad.set("POSTED_DATE", approveDate);
		    		cad.set("CONTRACT_ID", bo.get("CONTRACT_ID"));
		    		
		    		// The rate is queried even when category or region is missing; a NULL
		    		// parameter then matches no row and the rate is 0.
		    		double tax_rate = queryDouble(null, "SELECT TOTAL_EFFECTIVE_TAX_RATE FROM BO_EU_DND_TAX_REGION_CATE WHERE TAX_REGION_ID=? AND TAX_CATE_ID=? ","TOTAL_EFFECTIVE_TAX_RATE", new Object[] {cad.getString("TAX_REGION_ID"),TAX_CATEGORY_ID});
		    		cad.set("EFFECTIVE_TAX_RATE", tax_rate);
		    		cad.set("EXTENDED_PRICE", bo.get("DOLLARS"));
		    		// Tax applies only for a positive rate, a price (DOLLARS) and an account whose
		    		// IS_TAX_EXEMPT is not 1; an account with no row also skips tax, since the
		    		// count is 0.
		    		if(tax_rate>0 && cad.get("EXTENDED_PRICE")!=null && DBSql.getInt("select COUNT(1) cnt from BO_EU_DNCRM_ACCOUNT WHERE ID=? AND IS_TAX_EXEMPT<>1 ", new Object[] {cad.getString("ACCOUNT_ID")})>0) {
		    			double tax_dollars = ((double) cad.get("EXTENDED_PRICE",Double.class))*(1-1/(1+tax_rate));
	    				cad.set("TAX_DOLLARS", tax_dollars);
	    			}
		    		if(StringUtils.isBlank(cad.getString("BILL_ACCOUNT_ID")) && StringUtils.isNotBlank(cad.getString("ACCOUNT_ID"))) {
		    			cad.set("BILL_ACCOUNT_ID", cad.get("ACCOUNT_ID"));
		    		}
		    		SDK.getBOAPI().createDataBO("BO_EU_DNCRM_ACCOUNT_DEDUCTION", cad, uc, connUpdate);
		    		recordFormChanges.record(uc, cad, "审批提交里程碑");
	    		}
    		}
    		connUpdate.commit();
    	}catch(SQLException e) {
    		e.printStackTrace();
    		if(connUpdate != null && !connUpdate.isClosed()){
				try {
					connUpdate.rollback();
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
			}
    		return false;
    	}finally{
    		if(connUpdate != null && !connUpdate.isClosed()){
    			DBSql.close(connUpdate);
			}
    	}
    	
    	return true;
    }
    
    public boolean postCost(UserContext uc, String approveDate, String approveIds) throws SQLException {
    	
    	Connection connUpdate = null;
    	try {
    		connUpdate = DBSql.open();
    		connUpdate.setAutoCommit(false);
    		
    		for (String approveId : approveIds.split(",")) {
    			// Each id has to name an existing cost row with an existing contract and account,
    			// since the loaded BOs are used without null checks. Posting sets BILL_STATUS '1',
    			// which revokeCost resets.
    			BO ccc = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_COST",approveId);
	        	BO cc = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT", ccc.getString("CONTRACT_ID"));
	        	BO ca = SDK.getBOAPI().get("BO_EU_DNCRM_ACCOUNT", ccc.getString("ACCOUNT_ID"));
	        	
	    		String tax_category_name = null;
	    		String tax_region_name = null;
	    		double tax_rate = 0;
	    		//如果成本应用合同税种则以合同的税种为准
	    		String TAX_CATEGORY_ID = null;
	    		// IS_CTRTAX_APPLIED '1' takes the contract's tax category; otherwise the cost
	    		// row's own.
	    		if(ccc.getString("IS_CTRTAX_APPLIED").equals("1")) {
	    			TAX_CATEGORY_ID = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT", ccc.getString("CONTRACT_ID"), "TAX_CATEGORY_ID").toString();
	    		}else {
	    			TAX_CATEGORY_ID = ccc.getString("TAX_CATEGORY_ID");
	    		}
	    		
	    		if(StringUtils.isNotBlank(TAX_CATEGORY_ID)) {
	    			tax_category_name = DBSql.getString("SELECT NAME FROM BO_EU_DND_GENERAL WHERE OID = ? AND ORGID=?", new Object[] {TAX_CATEGORY_ID,uc.getCompanyModel().getId()});
	    		}
	    		if(ca.get("TAX_REGION_ID")!=null) {
	    			tax_region_name = DBSql.getString("SELECT NAME FROM BO_EU_DND_GENERAL WHERE OID = ? AND ORGID=?", new Object[] {ca.get("TAX_REGION_ID"),uc.getCompanyModel().getId()});
	    		}
	    		// The rate needs a category and a region; the region is that of the cost row's
	    		// account, not the contract's.
	    		if(StringUtils.isNotBlank(TAX_CATEGORY_ID) &&  ca.get("TAX_REGION_ID")!=null) {
	    			tax_rate = queryDouble(null, "SELECT TOTAL_EFFECTIVE_TAX_RATE FROM BO_EU_DND_TAX_REGION_CATE WHERE TAX_REGION_ID=? AND TAX_CATE_ID=? ","TOTAL_EFFECTIVE_TAX_RATE", new Object[] {ca.getString("TAX_REGION_ID"),TAX_CATEGORY_ID});
	    		}
	    		
	    		BO cad = new BO();
	    		
	    		cad.set("OBJECT_ID", ccc.getString("ID"));
			    cad.set("TYPE_ID", cttConstant.ACCOUNT_DEDUCTION_TYPE_CHARGE); // 成本
			    // POSTED_DATE is stored as a LocalDate parsed from yyyy-MM-dd here, whereas the
			    // other posting methods store the raw string; an unparsable date becomes null.
			    cad.set("POSTED_DATE", getLocalDate(approveDate));
			    cad.set("BILL_ACCOUNT_ID", cc.getString("BILL_TO_ACCOUNT_ID"));
			    
			    cad.set("TASK_ID", ccc.getString("TASK_ID"));
			    cad.set("CONTRACT_ID", ccc.getString("CONTRACT_ID"));
			    cad.set("BILL_CREATE_USER_ID", ccc.getCreateUser());
			    cad.set("ACCOUNT_ID", ca.getString("ID"));
			    cad.set("QUANTITY", ccc.get("QUANTITY"));
	    		cad.set("TAX_CATEGORY_NAME", tax_category_name);
			    cad.set("TAX_REGION_NAME", tax_region_name);
			    cad.set("EFFECTIVE_TAX_RATE", tax_rate);
			    cad.set("PURCHASE_ORDER_NO", ccc.getString("PURCHASE_ORDER_NO"));
			    // EXTENDED_COST is recomputed as UNIT_COST × QUANTITY at 8 places, while
			    // EXTENDED_PRICE is copied from the cost row as stored.
			    cad.set("EXTENDED_COST", this.multiply(ccc.get("UNIT_COST"), ccc.get("QUANTITY")));
			    cad.set("EXTENDED_PRICE", ccc.get("EXTENDED_PRICE"));
			    if((!ca.getString("IS_TAX_EXEMPT").equals("1")) && tax_rate>0 && cad.get("EXTENDED_PRICE")!=null) {
			    	double tax_dollars = ((double) cad.get("EXTENDED_PRICE",Double.class))*(1-1/(1+tax_rate));
			    	cad.set("TAX_DOLLARS", tax_dollars);
			    }
			    if(StringUtils.isBlank(cad.getString("BILL_ACCOUNT_ID")) && StringUtils.isNotBlank(cad.getString("ACCOUNT_ID"))) {
	    			cad.set("BILL_ACCOUNT_ID", cad.get("ACCOUNT_ID"));
	    		}
			    
			    SDK.getBOAPI().createDataBO("BO_EU_DNCRM_ACCOUNT_DEDUCTION", cad, uc, connUpdate);
			    recordFormChanges.record(uc, cad, "审批并提交合同产品");
			    ccc.set("BILL_STATUS", "1");
	        	SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_COST", ccc, connUpdate);
    		}
    		connUpdate.commit();
    	}catch(SQLException e) {
    		e.printStackTrace();
    		if(connUpdate != null && !connUpdate.isClosed()){
				try {
					connUpdate.rollback();
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
			}
    		return false;
    	}finally{
    		if(connUpdate != null && !connUpdate.isClosed()){
    			DBSql.close(connUpdate);
			}
    	}
    	
    	return true;
    }
    
    /**
     * Removes posted service and setup-fee deductions and clears the post stamps on their source
     * rows so those can be rebuilt or posted again. Returns null on success and the SQLException
     * message after rollback.
     */
    public String revokeRecurringServices(UserContext uc, String ids) throws SQLException {
    	Connection connUpdate = null;
    	try {
    		connUpdate = DBSql.open();
    		connUpdate.setAutoCommit(false);
    		for(String id : ids.split(",")) {
    			BO bo = SDK.getBOAPI().get("BO_EU_DNCRM_ACCOUNT_DEDUCTION", id);
    			
    			// A deduction on an invoice that is not voided stops the batch with a
    			// RuntimeException; the SQLException handler does not catch it, so it leaves the
    			// method and the commit below is never reached.
    			if (StringUtils.isNotBlank(bo.getString("INVOICE_ID")) && !"1".equals(DBSql.getString("select IS_VOIDED from BO_EU_DNCTT_INVOICE where ID=?", new Object[] {bo.getString("INVOICE_ID")}))) {
    				throw new RuntimeException("该服务已经生成发票，请先删除发票");
    			}
    			// Service deductions clear the period matching both the deduction's contract and
    			// object ids.
    			if(bo.get("TYPE_ID").equals(cttConstant.ACCOUNT_DEDUCTION_TYPE_SERVICE)) {
    				BO ccsp = SDK.getBOAPI().query("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD").addQuery("CONTRACT_ID =", bo.getString("CONTRACT_ID")).addQuery("ID =", bo.getString("OBJECT_ID")).detail();
    				
    				ccsp.set("APPROVE_AND_POST_DATE", null);
    				ccsp.set("APPROVE_AND_POST_USER_ID", null);
    				SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD", ccsp, connUpdate);
    			}else if(bo.get("TYPE_ID").equals(cttConstant.ACCOUNT_DEDUCTION_TYPE_INITIAL_COST)) {
    				BO ccc = SDK.getBOAPI().query("BO_EU_DNCTT_CONTRACT").addQuery("ID =", bo.getString("CONTRACT_ID")).detail();

    				// Setup-fee deductions clear the contract's setup-fee post stamps.
    				ccc.set("SETUP_FEE_APPROVE_AND_POST_USER_ID", null);
    				ccc.set("SETUP_FEE_APPROVE_AND_POST_DATE", null);
    				SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT", ccc, connUpdate);
    			}
    			
    			// CLOSED is set on the BO handed to recordFormChanges and is not saved by an
    			// update here; the deduction row is then removed.
    			bo.set("CLOSED", 1);
    			recordFormChanges.record(uc, bo, "撤销定期服务");
    			SDK.getBOAPI().remove("BO_EU_DNCRM_ACCOUNT_DEDUCTION", bo.getId(), connUpdate);
    		}
    		connUpdate.commit();
    	}catch(SQLException e) {
    		if(connUpdate != null && !connUpdate.isClosed()){
				try {
					connUpdate.rollback();
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
			}
    		return e.getMessage();
    	}finally{
    		if(connUpdate != null && !connUpdate.isClosed()){
    			DBSql.close(connUpdate);
			}
    	}
    	return null;
    }
    
    public String revokeMilestones(UserContext uc, String ids) throws SQLException {
    	Connection connUpdate = null;
    	try {
    		connUpdate = DBSql.open();
    		connUpdate.setAutoCommit(false);
    		for(String id : ids.split(",")) {
    			BO bo = SDK.getBOAPI().get("BO_EU_DNCRM_ACCOUNT_DEDUCTION", id);
    			// Every listed deduction is removed, but only milestone-type ones reset their
    			// milestone, to 1266, the counterpart of the 1267 set by postMilestone.
    			if(bo.get("TYPE_ID").equals(cttConstant.ACCOUNT_DEDUCTION_TYPE_MILESTONES)) {
    				BO ccm = SDK.getBOAPI().query("BO_EU_DNCTT_CONTRACT_MILESTONE").addQuery("CONTRACT_ID =", bo.getString("CONTRACT_ID")).addQuery("ID =", bo.getString("OBJECT_ID")).detail();

    				ccm.set("STATUS_ID", 1266);
        			SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_MILESTONE", ccm, connUpdate);
    			}
    			
    			bo.set("CLOSED", 1);
    			recordFormChanges.record(uc, bo, "撤销里程碑审批");
    			SDK.getBOAPI().remove("BO_EU_DNCRM_ACCOUNT_DEDUCTION", bo.getId(), connUpdate);
    		}
    		connUpdate.commit();
    	}catch(SQLException e) {
    		if(connUpdate != null && !connUpdate.isClosed()){
				try {
					connUpdate.rollback();
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
			}
    		return e.getMessage();
    	}finally{
    		if(connUpdate != null && !connUpdate.isClosed()){
    			DBSql.close(connUpdate);
			}
    	}
    	return null;
    }
    
    public String revokeCost(UserContext uc, String ids) throws SQLException {
    	Connection connUpdate = null;
    	try {
    		connUpdate = DBSql.open();
    		connUpdate.setAutoCommit(false);
    		for(String id : ids.split(",")) {
    			BO bo = SDK.getBOAPI().get("BO_EU_DNCRM_ACCOUNT_DEDUCTION", id);
    			
    			// Every listed deduction is removed, and its OBJECT_ID is treated as a contract
    			// cost id.
    			bo.set("CLOSED", 1);
    			recordFormChanges.record(uc, bo, "撤销成本审批");
    			SDK.getBOAPI().remove("BO_EU_DNCRM_ACCOUNT_DEDUCTION", bo.getId(), connUpdate);
    			
    			BO ccc = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_COST", bo.getString("OBJECT_ID"));
    			ccc.set("BILL_STATUS", 0);
            	// EXTENDED_PRICE is reset to UNIT_PRICE × QUANTITY, so a price that
            	// AddContractServiceProduct set from period sums is replaced by the unit-based
            	// figure.
            	ccc.set("EXTENDED_PRICE", this.multiply(ccc.get("UNIT_PRICE"), ccc.get("QUANTITY")));
            	SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_COST", ccc, connUpdate);
    		}
    		connUpdate.commit();
    	}catch(SQLException e) {
    		if(connUpdate != null && !connUpdate.isClosed()){
				try {
					connUpdate.rollback();
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
			}
    		return e.getMessage();
    	}finally{
    		if(connUpdate != null && !connUpdate.isClosed()){
    			DBSql.close(connUpdate);
			}
    	}
    	return null;
    }
    
    
    /**
     * Returns an hourly rate from a cost code's billing method and a role's hourly_rate, or null
     * when either row is missing, the method is none of the five listed or the field it needs is
     * blank. hourly_rate 100 with RATE_MULTIPLIER 1.5 under method 2168 gives 150, and with
     * RATE_ADJUSTMENT 20 under 2167 gives 120.
     */
    public static Double GetRateByCodeAndRole(String cost_code_id, String role_id) {
    	Double rate = null;
    	//根据ID获取成本代码
    	RowMap thisCostCode = DBSql.getMap("SELECT * FROM BO_EU_DND_COST_CODE WHERE ID=?", new Object[] {cost_code_id});
    	//根据ID获取角色
    	RowMap thisRole = DBSql.getMap("SELECT * FROM BO_EU_DNSYS_ROLE WHERE ID=?", new Object[] {role_id});
    	
		if (thisCostCode != null && thisRole != null) {
    		switch (thisCostCode.getString("BILLING_METHOD_ID")) {
    			case "2166": // 按角色默认费率计费
    				rate = thisRole.getDouble("hourly_rate");
    				break;
    			case "2167": // 角色费率加上调整值
    				if(StringUtils.isNotBlank(thisCostCode.getString("RATE_ADJUSTMENT"))) {
    					rate = thisRole.getDouble("hourly_rate")+thisCostCode.getDouble("RATE_ADJUSTMENT");
    				}
    				break;
    			case "2168": // 以角色费率的倍数计费
    				if(StringUtils.isNotBlank(thisCostCode.getString("RATE_MULTIPLIER"))) {
    					rate = thisRole.getDouble("hourly_rate")*thisCostCode.getDouble("RATE_MULTIPLIER");
    				}
    				break;
    			case "2169": // 提供自定义费率
    				if(StringUtils.isNotBlank(thisCostCode.getString("CUSTOM_RATE"))) {
    					rate = thisCostCode.getDouble("CUSTOM_RATE");
    				}
    				break;
    			case "2170": // 提供固定费率
    				if(StringUtils.isNotBlank(thisCostCode.getString("FLAT_RATE"))) {
    					rate = thisCostCode.getDouble("FLAT_RATE");
    				}
    				break;

    			default:
    				break;
    		}
    	}
    	
    	return rate;
    }
    

    /**
     * Cost of one work entry: hours_billed times the contract's internal rate for the entry's
     * resource and role, else the resource's hourly rate whose date range holds the entry start.
     * start_time is in milliseconds, hence the division by 1000, and null range ends count as
     * open. An entry with no rate, or with no matching cost code or task row because of the inner
     * joins, gives 0; 8 billed hours at 50 give 400.
     */
    public static Double GetEntryCost(String id) {
    	
    	return queryDouble(null, "SELECT( IFNULL(( SELECT rate FROM BO_EU_DNCTT_CONTRACT_INTERNAL_COST WHERE contract_id = p.contract_id " + 
    			"AND resource_id = p.resource_id AND role_id = p.role_id LIMIT 1), ( SELECT hourly_rate " + 
    			"FROM bo_eu_dnsys_resource_internal_cost WHERE resource_id = p.resource_id AND IFNULL(start_date, '1970-01-01') " + 
    			"<= FROM_UNIXTIME(p.start_time / 1000) AND IFNULL(end_date, '9999-01-01') > FROM_UNIXTIME(p.start_time / 1000)) ) * p.hours_billed ) AS COST " + 
    			"FROM bo_eu_dnsdk_work_entry p JOIN bo_eu_dnd_cost_code cc ON p.cost_code_id = cc.oid JOIN bo_eu_dnsdk_task t ON p.task_id = t.id " + 
    			"LEFT JOIN bo_eu_dnctt_contract c ON p.contract_id = c.id WHERE p.id = ?","COST", new Object[] {id});
    	
		
    }
    
    /**
     * Posts commission periods as deductions billed to the commission's ISP account. Returns false
     * when a database error rolls back the posting.
     */
    public boolean approveCommission(UserContext uc, String approveDate, String approveIds) throws SQLException {
    	// Each id is a commission period. The deduction's account and bill account are the
    	// commission's ISP, CONTRACT_ID holds the period id, and tax follows the same category,
    	// region and exemption rules as postRecurringServices.
    	Connection connUpdate = null;
    	try {
    		connUpdate = DBSql.open();
    		connUpdate.setAutoCommit(false);
    		for (String approveId : approveIds.split(",")) {
	    		BO cad = new BO();
	    		String TAX_CATEGORY_ID = null;

	    		String ORGID = uc.getCompanyModel().getId();
	    		
	    		RowMap period = DBSql.getMap("select * from BO_EU_DNCTT_COMMISSION_PERIOD where ID=?", new Object[] {approveId});
	    		// The cost code is read by the period's bind id, the same key that finds the
	    		// commission row for the ISP below.
	    		String COST_CODE_ID=DBSql.getString("select COST_CODE_ID from BO_EU_DNCTT_COMMISSION where BINDID=?", new Object[] {period.getString("BINDID")});
	    		if (period != null) {
	    			
	    			// The post stamp is a plain update through connUpdate, so it rolls back
	    			// together with the deduction inserts.
	    			DBSql.update(connUpdate, "update BO_EU_DNCTT_COMMISSION_PERIOD set APPROVE_AND_POST_DATE=?,APPROVE_AND_POST_USER_ID=? where ID=?", new Object[] {approveDate,uc.getUID(),approveId});
	    			
	    			cad.set("TYPE_ID", cttConstant.ACCOUNT_DEDUCTION_TYPE_COMMISSION); // 佣金
	    			cad.set("OBJECT_ID", approveId);
	    			cad.set("CONTRACT_ID", approveId);
	    			cad.set("QUANTITY", 1);
	    			cad.set("BILL_CREATE_USER_ID", period.getString("CREATEUSER"));
	    			String ISP=DBSql.getString(connUpdate, "select ISP from BO_EU_DNCTT_COMMISSION where BINDID=?", new Object[] {period.getString("BINDID")});
	    			cad.set("ACCOUNT_ID", ISP);
	    			cad.set("BILL_ACCOUNT_ID", ISP);
	    			cad.set("EXTENDED_PRICE", period.get("PERIOD_ADJUSTED_PRICE"));
	    			if(StringUtils.isNotBlank(COST_CODE_ID)) {
	    				TAX_CATEGORY_ID = DBSql.getString("select TAX_CATEGORY_ID from BO_EU_DND_COST_CODE where OID=? and ORGID=?", new Object[] {COST_CODE_ID,ORGID});
	    			}
	    			
	    		} 
	        		
    			RowMap ca = DBSql.getMap("select TAX_REGION_ID,IS_TAX_EXEMPT from BO_EU_DNCRM_ACCOUNT where ID=?", new Object[] {cad.get("ACCOUNT_ID")});
    			// An account with no row gets defaults of region '13' and not exempt, so tax can
    			// still be computed.
    			if(ca==null) {
    				Map<String,Object> caM=new HashMap<String,Object>();
    				caM.put("TAX_REGION_ID", "13");
    				caM.put("IS_TAX_EXEMPT", "0");
    				ca = new RowMap(caM);
    			}
	    		String tax_category_name = null;
	    		String tax_region_name = null;
	    		double tax_rate = 0;
	    		if(StringUtils.isNotBlank(TAX_CATEGORY_ID)) {
	    			tax_category_name = DBSql.getString("SELECT NAME FROM BO_EU_DND_GENERAL WHERE OID = ? AND ORGID=?", new Object[] {TAX_CATEGORY_ID,uc.getCompanyModel().getId()});
	    		}
	    		if(ca.containsKey("TAX_REGION_ID") && StringUtils.isNotBlank(ca.getString("TAX_REGION_ID"))) {
	    			tax_region_name = DBSql.getString("SELECT NAME FROM BO_EU_DND_GENERAL WHERE OID = ? AND ORGID=?", new Object[] {ca.getString("TAX_REGION_ID"),uc.getCompanyModel().getId()});
	    		}
	    		if (tax_category_name != null && tax_region_name != null) {
	    			tax_rate = queryDouble(null, "SELECT TOTAL_EFFECTIVE_TAX_RATE FROM BO_EU_DND_TAX_REGION_CATE WHERE TAX_REGION_ID=? AND TAX_CATE_ID=? AND ORGID=? ","TOTAL_EFFECTIVE_TAX_RATE", new Object[] {ca.getString("TAX_REGION_ID"),TAX_CATEGORY_ID,uc.getCompanyModel().getId()});
	    			
	    		}
	    		cad.set("POSTED_DATE", approveDate);
	    		
	    		cad.set("TAX_CATEGORY_NAME", tax_category_name);
	    		cad.set("TAX_CATEGORY_ID", TAX_CATEGORY_ID);
	    		cad.set("TAX_REGION_ID", ca.getString("TAX_REGION_ID"));
	    		cad.set("TAX_REGION_NAME", tax_region_name);
	    		cad.set("EFFECTIVE_TAX_RATE", tax_rate);
	    			
	    		
	    		if((!ca.getString("IS_TAX_EXEMPT").equals("1")) && cad.get("EXTENDED_PRICE")!=null && tax_rate>0) {
					double tax_dollars = ((double) cad.get("EXTENDED_PRICE",Double.class))*(1-1/(1+tax_rate));
					cad.set("TAX_DOLLARS", tax_dollars);
				}
	    		if(StringUtils.isBlank(cad.getString("BILL_ACCOUNT_ID")) && StringUtils.isNotBlank(cad.getString("ACCOUNT_ID"))) {
	    			cad.set("BILL_ACCOUNT_ID", cad.get("ACCOUNT_ID"));
	    		}
	    		SDK.getBOAPI().createDataBO("BO_EU_DNCRM_ACCOUNT_DEDUCTION", cad, uc, connUpdate);
	    		recordFormChanges.record(uc, cad, "提交佣金");
	    	}
	    	connUpdate.commit();
    	}catch(SQLException e) {
    		e.printStackTrace();
    		if(connUpdate != null && !connUpdate.isClosed()){
				try {
					connUpdate.rollback();
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
			}
    		return false;
    	}finally{
    		if(connUpdate != null && !connUpdate.isClosed()){
    			DBSql.close(connUpdate);
			}
    	}
    	
    	return true;
    }
    
}

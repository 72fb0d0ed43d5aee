/*
 * After-save listener that dispatches on the saved BO name and the process definition id. A
 * contract saved in the first process is handed whole to contractService.SaveContract. A contract
 * service row saved in the first or second process is reloaded, its contract is found, and
 * AddServiceServiceBundleOne then AddContractServiceProduct run on one manual-commit connection. A
 * service edit row in a third process follows the same path with EditServiceServiceBundle, but
 * only when IS_EFFECTIVE is "未执行". The name and process pairs in the four ifs never overlap, so at
 * most one branch runs per save.
 */
package com.jalmevik.user.apps.donenow_ctt.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.donenow_ctt.service.contractService;

import java.sql.Connection;
import java.sql.SQLException;

public class contractCreateFormAfterSave extends ExecuteListener {

	@Override
	public String getDescription() {
		return "合同创建保存后事件";
	}

	@Override
	public String getProvider() {
		return "";
	}

	@Override
	public String getVersion() {
		return "1.0";
	}
	
	private final String[] excludesArray = { "ID", "ORGID", "BINDID", "CREATEDATE", "CREATEUSER", "UPDATEDATE", "UPDATEUSER", "PROCESSDEFID", "ISEND"};

	@Override
	public void execute(ProcessExecutionContext processExecutionContext) throws Exception {

		String bindid = processExecutionContext.getProcessInstance().getId();
		String boName = processExecutionContext.getParameterOfString("$BONAME");

		//新建
		if (boName.equals("BO_EU_DNCTT_CONTRACT") && processExecutionContext.getProcessInstance().getProcessDefId().equals("obj_4bac3fd23814406c8d224ef2094ac274")) {
			contractService.getInstance().SaveContract(processExecutionContext.getUserContext(), bindid, false);
		}
		//处理更新 编辑 变更 服务绑定的manual handler
		if(boName.equals("BO_EU_DNCTT_CONTRACT_SERVICE") && processExecutionContext.getProcessInstance().getProcessDefId().equals("obj_4bac3fd23814406c8d224ef2094ac274")){
			System.out.println("保存合同服务--BO_EU_DNCTT_CONTRACT_SERVICE");
			// The form parameter only supplies the id; the row is read back from storage so that
			// the stored values are used. A null form skips the branch.
			BO formData = (BO) processExecutionContext.getParameter("$FORMDATA");
			if(formData!=null){
				formData = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_SERVICE", formData.getId());
			}
			if(formData!=null){
				Connection conn = null;
				try {
					conn=DBSql.open();
					// Auto-commit is off so that the bundle and product writes commit together or
					// roll back together.
					conn.setAutoCommit(false);
					//通过getByProcess获取合同数据
					BO contractBO = SDK.getBOAPI().getByProcess("BO_EU_DNCTT_CONTRACT", bindid);
					if(contractBO==null){
						contractBO = SDK.getBOAPI().getByProcess("BO_EU_DNCTT_CONTRACT_APPLY", bindid);
					}
					RowMap dto = new RowMap(contractBO.asMap());

					// The bundle is added before the products, and both calls receive the same
					// connection so they share one transaction.
					contractService.getInstance().AddServiceServiceBundleOne(processExecutionContext.getUserContext(),conn,dto,formData);
					//---------------------------------------创建合同服务工单schedule-结束----------------------------------------------------

					//---------------------------------------写入合同选中的产品-开始----------------------------------------------------
					//合同服务页面中的选中的“合同产品信息”写入到合同产品中（BO_EU_DNCTT_CONTRACT_PRODUCT）
					contractService.getInstance().AddContractServiceProduct(processExecutionContext.getUserContext(),dto,conn);
					//---------------------------------------写入合同选中的产品-结束----------------------------------------------------
					conn.commit();
				} catch (SQLException e) {
					// Only SQLException triggers the rollback. Other exceptions propagate, and the
					// finally block still closes the connection.
					e.printStackTrace();
					conn.rollback();
				}finally{
					if(conn!=null){
						DBSql.close(conn);
					}
				}
			}
		}
		//处理更新 编辑 变更 服务绑定的manual handler
		if(boName.equals("BO_EU_DNCTT_CONTRACT_SERVICE") && processExecutionContext.getProcessInstance().getProcessDefId().equals("obj_58693e03feac4879901430440b42efd9")){
			System.out.println("保存合同服务--BO_EU_DNCTT_CONTRACT_SERVICE");
			BO formData = (BO) processExecutionContext.getParameter("$FORMDATA");
			if(formData!=null){
				formData = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_SERVICE", formData.getId());
			}
			if(formData!=null){
				Connection conn = null;
				try {
					conn=DBSql.open();
					conn.setAutoCommit(false);
					// In this process the contract is found through the service row's CONTRACT_ID
					// instead of the process instance.
					BO contractBO = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT", formData.getString("CONTRACT_ID"));
					RowMap dto = new RowMap(contractBO.asMap());

					contractService.getInstance().AddServiceServiceBundleOne(processExecutionContext.getUserContext(),conn,dto,formData);
					//---------------------------------------创建合同服务工单schedule-结束----------------------------------------------------

					//---------------------------------------写入合同选中的产品-开始----------------------------------------------------
					//合同服务页面中的选中的“合同产品信息”写入到合同产品中（BO_EU_DNCTT_CONTRACT_PRODUCT）
					contractService.getInstance().AddContractServiceProduct(processExecutionContext.getUserContext(),dto,conn);
					//---------------------------------------写入合同选中的产品-结束----------------------------------------------------
					conn.commit();
				} catch (SQLException e) {
					// A rollback undoes both writes made on this connection.
					e.printStackTrace();
					conn.rollback();
				}finally{
					if(conn!=null){
						DBSql.close(conn);
					}
				}
			}
		}
		if(boName.equals("BO_EU_DNCTT_CONTRACT_SERVICE_EDIT") && processExecutionContext.getProcessInstance().getProcessDefId().equals("obj_e4b0c7ae587c406b808f3a4785f05e23")){
			System.out.println("保存合同服务--BO_EU_DNCTT_CONTRACT_SERVICE");
			BO formData = (BO) processExecutionContext.getParameter("$FORMDATA");
			if(formData!=null){
				formData = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_SERVICE_EDIT", formData.getId());
			}
			// A null form gives a null status, so the null-safe equals below returns early for it
			// as well.
			String IS_EFFECTIVE = formData != null ? formData.getString("IS_EFFECTIVE") : null;
			// Edits whose status is anything other than "未执行" return before a connection is
			// opened, so nothing is written for them.
			if(!"未执行".equals(IS_EFFECTIVE)){
				return;
			}
			if(formData!=null){
				Connection conn = null;
				try {
					conn=DBSql.open();
					conn.setAutoCommit(false);

					// As in the branch above, the contract is found through the row's CONTRACT_ID.
					BO contractBO = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT", formData.getString("CONTRACT_ID"));

					RowMap dto = new RowMap(contractBO.asMap());

					// Here the bundle is edited instead of added, and the products are then
					// written on the same connection.
					contractService.getInstance().EditServiceServiceBundle(processExecutionContext.getUserContext(),conn,dto,formData);
					//---------------------------------------创建合同服务工单schedule-结束----------------------------------------------------

					//---------------------------------------写入合同选中的产品-开始----------------------------------------------------
					//合同服务页面中的选中的“合同产品信息”写入到合同产品中（BO_EU_DNCTT_CONTRACT_PRODUCT）
					contractService.getInstance().AddContractServiceProduct(processExecutionContext.getUserContext(),dto,conn);
					//---------------------------------------写入合同选中的产品-结束----------------------------------------------------
					conn.commit();
				} catch (SQLException e) {
					e.printStackTrace();
					conn.rollback();
				}finally{
					if(conn!=null){
						DBSql.close(conn);
					}
				}
			}
		}
	}
}

/*
 * Value listener for the 回到驳回节点 action on an element whose name contains 发起人审批信息配置; it returns the
 * next route and participants as ACTIVITYDEFID:targets. It follows SCOPEID links upward from this
 * process's wfc_task row into the wfh_task history, then collects every history task under the
 * scope it reaches.
 */
package com.jalmevik.user.apps.app202204289271.event;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ValueListener;
import com.evvalio.bpms.bpmn.engine.listener.ValueListenerInterface;
import com.evvalio.bpms.commons.database.ColumnMapRowMapper;
import com.evvalio.bpms.util.DBSql;

import java.util.List;
import java.util.Map;

public class ActiveADHOCBranchRejectNode extends ValueListener implements ValueListenerInterface {
	@Override
	public String execute(ProcessExecutionContext ctx) throws Exception {
		info("程序指定后继路线和参与者-->"+ctx.getTaskInstance());
		if(ctx.isChoiceActionMenu("回到驳回节点")&&ctx.getProcessElement().getName().contains("发起人审批信息配置")){
			System.out.println("回到驳回节点");
//获取任务表中记录的流程启动节点所处的父task id，
//即启动流程节点所处的SCOPEID
			String SCOPEID=DBSql.getString("SELECT SCOPEID FROM wfc_task WHERE PROCESSINSTID = '"+ctx.getProcessInstance().getId()+"'") ;
			// Each of the two identical lookups climbs one scope level; dropping one would change
			// which tasks are collected.
			SCOPEID=DBSql.getString("SELECT SCOPEID FROM wfh_task WHERE ID='"+SCOPEID+"'");
			SCOPEID=DBSql.getString("SELECT SCOPEID FROM wfh_task WHERE ID='"+SCOPEID+"'");
			
			String sqlString = "SELECT ACTIVITYDEFID,TARGET FROM wfh_task WHERE SCOPEID='"+SCOPEID+"';";
			//查询流程启动节点的后续任务,适用于顺序流程
			List<Map<String, Object>> query = DBSql.query(sqlString, new ColumnMapRowMapper(), new Object[] {});
			if (query.size() > 0) {
				String TARGET="";
				for (Map<String, Object> map : query) {
					// Targets are joined with spaces and trimmed, for example u1 u2; the activity
					// id comes from the first row only.
					TARGET=TARGET+" "+map.get("TARGET");
				}
				TARGET=TARGET.trim();
				System.out.println("办理人："+TARGET);
				return query.get(0).get("ACTIVITYDEFID")+":"+TARGET;
			}			
		}
        return null;
	}

}

/*
 * Execute listener that starts a training-needs survey process for each person in the survey staff
 * table whose ORGUSER row has CLOSED='0', then adds a usage-statistics record tied to that new
 * process instance; one connection serves every query and insert.
 */
package com.jalmevik.user.apps.yggt.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListenerInterface;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import java.sql.Connection;
import java.util.List;

//自动启动培训需求调研任务
public class CreatePxxqdyTask extends ExecuteListener implements ExecuteListenerInterface {
	public void execute(ProcessExecutionContext ctx) throws Exception {
		Connection conn       = null;
		try {
			//连接数据库
			conn=DBSql.open();
			//查询需求调研人员
			List<RowMap> list=DBSql.getMaps(conn, "select bpmuserid FROM BO_EU_XQDYRYWH", new Object[]{});
			for (int i = 0; i < list.size(); i++) {
				String userid=list.get(i).getString("bpmuserid");
				System.out.println(userid);
				//判断系统组织中此人员状态是否有效
				int rowCount=DBSql.getInt(conn, "SELECT count(*) FROM ORGUSER WHERE CLOSED='0' AND USERID=?", new Object[]{userid});
				if(rowCount>0){
					// This catch lets later users proceed when one user fails; instances already
					// started stay running.
					try {
						//启动拟制培训需求调研任务
						ProcessInstance processInst = SDK.getProcessAPI().
		                        createProcessInstance("obj_d936bfb80e7f487badaa9e0295f56151", 
		                        		userid, "自动启动培训需求调研任务");
		                SDK.getProcessAPI().start(processInst);
		                //给系统用户使用统计表添加数据
		                BO bo=new BO();
		                // The empty BO gets the new instance id and this user, on the shared
		                // connection.
		                SDK.getBOAPI().create("BO_EU_YGGTFWPT_XTYHJYTJ_P", bo, processInst.getId(), userid,conn);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Runs even after an outer failure, releasing the connection.
			DBSql.close(conn);
		}

	}
}

/*
 * Custom button action that pushes a pre-registration record to EAST: it reads the table names,
 * service id and module type from process variables and looks up the record's DJBH by process
 * instance id. It then runs ToEastThread_ZXD on a new thread and blocks until that thread returns
 * a Boolean, which becomes the reply's msg.
 */
package com.jalmevik.user.apps.qlc.management.engine.ydj;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ValueListener;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.DBSql;
import com.jalmevik.user.apps.webserver.thread.east.ToEastThread_ZXD;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
* <strong>说明：</strong><br> 预登记要素推送自定义按钮
*/
public class QlcYdjToEastClickButtonListener extends ValueListener{

	@Override
	public String getDescription() {
		return "全流程-预登记要素  数据推送至EAST自定义按钮";
	}

	@Override
	public String execute(ProcessExecutionContext ctx) throws Exception {
		ResponseObject ro = ResponseObject.newOkResponse();
		// Overwritten by the task's result; if the task throws, get() throws instead.
		ro.put("msg", "发送失败");
		String uid = ctx.getUserContext().getUID();
		String serviceid = (String)ctx.getVariable("SERVICEEASTID");//接口编号
		String type = (String)ctx.getVariable("ZXDTYPE");//模块类型
		String boName = (String)ctx.getVariable("BOTABLE");//主表bo表名
		String sonBoName = (String)ctx.getVariable("SONBOTABLE");//子表bo表名
		String bindid =ctx.getProcessInstance().getId();
		Map<String,Object> param = new HashMap<>();
		param.put("boName", boName);
		param.put("sonBoName", sonBoName);
		param.put("type", type);
		// BOTABLE must name a table that has djbh and bindid columns.
		param.put("DJBH", DBSql.getString("select djbh from "+boName+" where bindid='"+bindid+"'"));
		
		ToEastThread_ZXD callable = new ToEastThread_ZXD(serviceid, uid, bindid,param);
		// 创建一个 FutureTask 对象,并将 callable 对象作为参数传递给它
		FutureTask<Boolean> futureTask = new FutureTask<>(callable);
		// 创建一个新线程并启动它
		Thread thread = new Thread(futureTask);
		thread.start();
		// 获取结果，这将在线程执行完毕后返回结果
		Boolean result = futureTask.get();
		ro.put("msg",result);
        return ro.toString();
	}

}

/*
 * When a task node is created, this listener loads a fixed email template and resolves the
 * @-script expressions in its title and body against the current process context. It prints the
 * process title, instance id, recipient and message to standard output, then queues the email
 * asynchronously to the address held in to.
 */
package com.jalmevik.user.apps.donenow_ctt.event;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListenerInterface;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

/**
 * 全局任务节点创建时发送邮件
 *
 */
public class noticeTaskAfterCreated extends ExecuteListener implements ExecuteListenerInterface {
	@Override
	public void execute(ProcessExecutionContext processExecutionContext) throws Exception {
        String processInstId = processExecutionContext.getProcessInstance().getId(); // 流程实例ID
        
        String to = ""; // 目标地址
        
        // 获取邮件模板内容
        String templateId = "579991a2-298f-4678-b641-dc501d990ca1";
        
        ResponseObject res = SDK.getNotificationAPI().getEmailTemplate(templateId);
        
        // The response data is serialized and parsed back so its fields can be read as a fastjson
        // JSONObject.
        JSONObject data = JSONObject.parseObject(JSONObject.toJSONString(res.getData()));
        
        String email_content = data.getString("email_content"); // 模板内容
        
        String email_title = data.getString("email_title"); // 模板标题
        
        // Passing processExecutionContext lets the template placeholders resolve to values from
        // this process instance.
        email_content = SDK.getRuleAPI().executeAtScript(email_content, processExecutionContext); // 模板内容务必使用服务函数在线api处理一次
        email_title = SDK.getRuleAPI().executeAtScript(email_title, processExecutionContext); // 模板标题务必使用服务函数在线api处理一次
        
        
		System.out.println("===============================================================================================================");
		System.out.println("流程标题：" + processExecutionContext.getProcessInstance().getTitle());
		System.out.println("流程实例ID：" + processInstId);
		System.out.println("发送邮件");
		System.out.println("接收人：" + to);
		System.out.println("邮件标题：" + email_title);
		System.out.println("邮件内容：" + email_content);
		
		// The send is asynchronous, so delivery errors do not surface in this listener. The null
		// first argument and empty third argument are passed as-is.
		SDK.getNotificationAPI().sendEMailAsync(null, to, "", email_title, email_content);
	}
}

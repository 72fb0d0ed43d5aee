/*
 * Form-save listener that starts a new DoWorkThread to do the receive processing and then returns
 * at once. The save does not wait for the stock updates, and an exception thrown on that thread
 * does not reach the engine.
 */
package com.jalmevik.user.apps.donenow_ivt.event;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;

/**
 * 接收BO_EU_DNIVT_RECEIVE_MAIN，生成接收BO_EU_DNIVT_RECEIVE，新增或者更新BO_EU_DNIVT_WAREHOUSE_PRODUCT
 */
public class FormAfterSaveEvent extends ExecuteListener {
    @Override
    public String getDescription() {
        return "表单保存后事件";
    }

    @Override
    public String getProvider() {
        return "示例公司";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public void execute(ProcessExecutionContext process) throws Exception {
        //在线程中处理
        DoWorkThread thread = new DoWorkThread(process);
        thread.start();
    }
}

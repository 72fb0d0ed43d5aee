/*
 * Re-sends each row returned from the BO_EU_UPDATE_OA table as a to-do update, posting it to the
 * endpoint set in the "taskurl" property. For each row, the stored columns are copied into an
 * XmlDatasUtil and fixed status and type codes are added. The message is then passed to
 * HttpClientUtils.SendPend, and the reply is printed. A failed send is printed and the loop moves
 * on to the next row.
 */
package com.jalmevik.user.apps.integration.job;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.integration.XmlDatasUtil;
import com.jalmevik.user.apps.integration.util.HttpClientUtils;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class UpdateOADAIBANJob implements IJob {

	@Override
	public void execute(JobExecutionContext jobExecutionContext)
			throws JobExecutionException {
		
		// Each row holds one stored to-do record, and nothing in this method removes or marks
		// rows, so every run sends the same rows again.
		List<BO>  bo_eu_oa_mobileurl=SDK.getBOAPI().query("BO_EU_UPDATE_OA",true).list();
		for(BO bo:bo_eu_oa_mobileurl){
			XmlDatasUtil xmlDatasUtil=new XmlDatasUtil();
			xmlDatasUtil.setExternal_system_ID("LCZD");
			xmlDatasUtil.setOther_system_to_do_ID(bo.getString("TODOID"));
			xmlDatasUtil.setProcess_title(bo.getString("CONTENT"));
			// Ampersands are escaped here because the URL goes into an XML payload; a URL stored
			// already escaped would come out as "&amp;amp;".
			xmlDatasUtil.setPcurl(bo.getString("PCURL").replaceAll("&", "&amp;"));
			xmlDatasUtil.setMobileurl(bo.getString("MOBILEURL").replaceAll("&", "&amp;"));
			xmlDatasUtil.setTo_do_login_account(bo.getString("HRCODE"));
			xmlDatasUtil.setTo_do_creation_time(bo.getString("NEWCREATETIME"));
			xmlDatasUtil.setTo_do_completion_time(bo.getString("NEWDONETIME"));
			// Status "1", official type "0", view type "-2" and node type "0" are fixed here;
			// UpdateOAJob sends node type "1" instead.
			xmlDatasUtil.setTo_do_status("1");
			xmlDatasUtil.setTo_do_official_type("0");
			xmlDatasUtil.setViewtype("-2");
			xmlDatasUtil.setCreatedate(bo.getString("CREATEDATES"));
			xmlDatasUtil.setDonedate(bo.getString("DONEDATE"));
			xmlDatasUtil.setReceivedate(bo.getString("RECEIVEDATE"));
			xmlDatasUtil.setReceivetime(bo.getString("RECEIVETIME"));
			xmlDatasUtil.setCurrentnodetype("0");
			xmlDatasUtil.setRequestcode(bo.getString("REQUESTCODE"));
			xmlDatasUtil.setCurrentnodename(bo.getString("CURRENTNODENAME"));
			xmlDatasUtil.setNooperator(bo.getString("NOOPERATOR"));
			// Work code and creator work code are always sent empty, whatever the row holds.
			xmlDatasUtil.setWorkcode("");
			xmlDatasUtil.setWorkflowname(bo.getString("WORKFLOWNAME"));
			xmlDatasUtil.setCreaterhrcode(bo.getString("CREATERHRCODE"));
			xmlDatasUtil.setCreaterworkcode("");	
			HttpClientUtils httpClientUtil = new HttpClientUtils();
			try {
				// The endpoint is read for each row inside the try, so a failure to read it is
				// caught and printed like a failed send.
				String taskurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "taskurl");
				String s = httpClientUtil.SendPend(taskurl, xmlDatasUtil);
				System.out.println("更新成功数据》》》》》》"+s);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
	}

}

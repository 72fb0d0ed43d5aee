/*
 * A scheduled job that starts one termination-registration process per eligible project and
 * records every outcome. It reads its table and process names from the JSON user parameter of its
 * own schedule entry. It scans the source view and skips projects that already appear in the
 * launched-process view or have no row in the project table. For each remaining project whose end
 * date is at least four days past, it picks an active project manager, fills a business object,
 * titles the process and starts it. Every launch, failure or refusal goes through createLog and a
 * notification to SENDUSER.
 */
package com.jalmevik.user.apps.qlc.management.job;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.schedule.model.AWSScheduleModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CreateZZDJ implements IJob {

	@Override
	public void execute(JobExecutionContext je) throws JobExecutionException {
		System.out.println("开始执行CreateDJBSJOB");
		// The keys name the source view, the target BO table, the project table, the process to
		// launch, the log table and log process, the notification recipient, and the view of
		// already-launched projects.
		JSONObject jo = getJo(je);
		String viewName = jo.getString("VIEWNAME");
		String BONAME = jo.getString("BONAME");
		String XMBONAME = jo.getString("XMBONAME");
		String PRODEFID = jo.getString("PRODEFID");
		String LOGBONAME = jo.getString("LOGBONAME");
		String LOGPRODEFID = jo.getString("LOGPRODEFID");
		String SENDUSER = jo.getString("SENDUSER");
		String FQXMVIEW = jo.getString("FQXMVIEW");

		//查询视图中清算日期不早于2021-07-01的记录
		List<RowMap> rmList = DBSql.getMaps("select * from " + viewName + " where to_date(cleaning_date,'yyyy-mm-dd')>=to_date('2021-07-01','yyyy-mm-dd')");

		for(RowMap rm : rmList){
            String xmbh = rm.getString("PRODUCT_CODE");//项目编号
            //查询是否已对该项目发起过流程
            String countStr = DBSql.getString("select count(*) from "+ FQXMVIEW +" where xmbh=?", xmbh);
            // This parse sits outside the per-row try, so an exception here ends the whole run
            // rather than just this row.
            int count = Integer.parseInt(countStr);
            if(count == 0){
                // Everything for one project runs inside this try, so a failure is logged and
                // notified and the loop moves on to the next row.
                try{
                	//查询项目表中是否存在项目编号
                    List<RowMap> xmrms = DBSql.getMaps("select XMJL,XMMC,XMJC,XMDL,JSRQ,XMID,XMJDID,XTDJCPBM from " + XMBONAME +" where xmbh=?", xmbh);
                    // A project code with no project-table row is skipped with no log or message.
                    if(xmrms.size()>0){//如果有对应项目编号
                        RowMap xmrm = xmrms.get(0);
                        //获取项目结束日期，结束四天后才发起
                        Date jsrqView = rm.getDate("PROJECT_END_DATE");
                        // Four days is 4*24*60*60*1000 = 345,600,000 ms, which still fits in an
                        // int. An end date at midnight on day D becomes launchable from midnight
                        // on D+4. Nothing is recorded for earlier rows, so a later run checks them
                        // again.
                        Date jsrq3 = new Date(jsrqView.getTime() + 4*24*60*60*1000);
                        if(new Date().compareTo(jsrq3)<0){
                            continue;
                        }
                        //判断项目经理是否属于在职状态：是则使用该员工，否则提醒更改
                        String userId = getFQRUID(xmrm.getString("XMJL"),LOGBONAME,xmbh,LOGPRODEFID,SENDUSER); //项目经理组织关系账号
                        // getFQRUID has already logged and notified when it returns "", so the row
                        // is simply skipped here.
                        if(userId.equals("")){
                            continue;
                        }
                        //获取该项目的项目id和阶段id和项目名称
                        String xmid = xmrm.getString("XMID");
                        String xmjdid = xmrm.getString("XMJDID");
                        String xmmc = xmrm.getString("XMMC");
                        String XTDJCPBM = xmrm.getString("XTDJCPBM");
                        //获取申请人组织关系信息
                        DepartmentModel department = SDK.getORGAPI().getDepartmentByUser(userId);
                        UserModel user = SDK.getORGAPI().getUser(userId);
                        //发起流程
                        ProcessInstance processInstance = SDK.getProcessAPI().createProcessInstance(PRODEFID, userId,"关于"+ xmmc + "的中信登终止登记报送");
                        BO dsbsBO = new BO();
                        dsbsBO.set("SFDSQCJ", "是");
                        dsbsBO.set("DJLX", "4");
                        dsbsBO.set("XMID",xmid);   //XMID
                        dsbsBO.set("XMJDID",xmjdid);    //XMJDID
                        dsbsBO.set("XMMC",xmmc);
                        dsbsBO.set("XMBH",xmbh);		//XMBH
                        dsbsBO.set("FQRQ",new Date());		//FQRQ
                        dsbsBO.set("FQBM",department.getName());
                        dsbsBO.set("FQBMID",department.getId());
                        dsbsBO.set("FQR",user.getUserName());
                        dsbsBO.set("FQRID",userId);
                        dsbsBO.set("BGDH",user.getOfficeTel());
                        dsbsBO.set("QSLX","开放期清算");
                        dsbsBO.set("CONTEXT","JHXX");
                        dsbsBO.set("XTDJCPBM",XTDJCPBM);
                        dsbsBO.set("XTJGMC","D10026000006");
                        SDK.getBOAPI().create(BONAME,dsbsBO,processInstance.getId(),userId);
                        SDK.getProcessAPI().setTitle(processInstance.getId(),"["+dsbsBO.get("DJBH")+"]"+"关于"+ xmmc + "的中信登终止登记报送");
                        SDK.getProcessAPI().start(processInstance);
                        //成功日志
                        String msg ="【"+ xmbh +"】发起一条中信登终止登记流程";
                        createLog(userId,xmbh,"【"+ xmbh +"】发起一条中信登终止登记流程",LOGBONAME,LOGPRODEFID);
                        SDK.getNotificationAPI().sendMessage("admin",SENDUSER,msg);//发出提醒
                    }
                }catch (Exception e){
					// The log gets an empty account because the manager may not have been resolved
					// when the exception was thrown.
					String msg ="【"+xmbh+"】创建中信登终止登记流程失败";
                    System.out.println(msg);
                    createLog("",xmbh,msg,LOGBONAME,LOGPRODEFID);
                    SDK.getNotificationAPI().sendMessage("admin",SENDUSER,msg);//发出提醒
                    e.printStackTrace();

                }
			}else{
				// This branch runs again on every later run for the same project, so each run adds
				// another log record and another message.
				String msg ="【"+xmbh+"】已存在中信登终止登记流程，不再发起该流程";
				createLog("",xmbh,"【"+xmbh+"】已存在中信登终止登记流程，不再发起该流程",LOGBONAME,LOGPRODEFID);
				SDK.getNotificationAPI().sendMessage("admin",SENDUSER,msg);//发出提醒
			}
		}
	}

	/**
	 * Takes the part of the job key name after the first colon, for example "grp:123" gives "123".
	 * With no colon, indexOf gives -1 and the whole name is used. That id is looked up in the
	 * two-level schedule map, and the first match's user parameter is parsed as JSON.
	 */
	private JSONObject getJo(JobExecutionContext je){
        String keyName = je.getJobDetail().getKey().getName();
        String id = keyName.substring(keyName.indexOf(":")+1,keyName.length());
        String param = "";
        Map<String, Map<String, AWSScheduleModel>> map = SDK.getJobAPI().getList();
        for(String key1 : map.keySet()){
            boolean isbreak = false;
            for(String key2 : map.get(key1).keySet()){
                if(key2.equals(id)){
                    param = map.get(key1).get(key2).getUserParam();
                    isbreak = true;
                    break;
                }
            }
            if(isbreak){
                break;
            }
        }
        return JSONObject.parseObject(param);
    }

    /**
     * The manager field holds space-separated accounts. The method returns the first account whose
     * YGZT in BO_ACT_ORG_EXT_USER equals "2". For "a b", where a has "1" and b has "2", it returns
     * "b". An empty field, or no match, logs, notifies and returns "".
     */
    private String getFQRUID( String xmjls, String LOGBONAME, String xmbh,String LOGPRODEFID,String sendUser){
        try{
            if(UtilString.isEmpty(xmjls)){
                String msg = "【"+xmbh+"】没有项目经理，无法发起中信登终止登记流程";
                createLog("",xmbh,msg,LOGBONAME,LOGPRODEFID);
                SDK.getNotificationAPI().sendMessage("admin",sendUser,msg);
                return "";
            }else{
                String[] as = null;
                try{
                    as = xmjls.split(" ");
                    for(String s : as){
                        String ygzt = DBSql.getString("select YGZT from BO_ACT_ORG_EXT_USER where ZH=?", s);
                        if(ygzt.equals("2")){
                            return s;
                        }
                    }

                }catch(Exception e){
                    // A failed lookup, such as a null YGZT, stops the scan and falls through to
                    // the "none active" message below.
                    e.printStackTrace();
                }
                String msg = "【"+xmbh+"】项目经理任职状态都不为在职，无法发起中信登终止登记流程";
                createLog("",xmbh,msg,LOGBONAME,LOGPRODEFID);
                SDK.getNotificationAPI().sendMessage("admin",sendUser,msg);
            }
            return "";
        }catch(Exception e){
            return "";
        }
    }

    /**
     * Writes one log record holding the account, project code and message. Department and name are
     * filled only for a non-empty account, and each lookup failure leaves that field blank. Each
     * call creates its own BO process instance under admin and binds the record to it.
     */
    private void createLog(String uid,String xmbh, String msg,String LOGBONAME,String LOGPRODEFID){
        BO bo = new BO();
        bo.set("ZH",uid);
        bo.set("XMBH",xmbh);
        bo.set("MSG",msg);
        if(!uid.equals("")){
			try{
				String departName = SDK.getORGAPI().getDepartmentByUser(uid).getName();
				bo.set("DEPART",departName);
			}catch(Exception e){
				bo.set("DEPART","");
			}
			try{
				String userName = SDK.getORGAPI().getUser(uid).getUserName();
				bo.set("NAME",userName);
			}catch(Exception e){
				bo.set("NAME","");
			}
		}
        ProcessInstance pro = SDK.getProcessAPI().createBOProcessInstance(LOGPRODEFID,"admin","自动创建中信登终止登记LOG表-" + xmbh);
        SDK.getBOAPI().create(LOGBONAME,bo,pro.getId(),"admin");
    }

}

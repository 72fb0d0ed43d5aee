/*
 * Exposes four request handlers, each bound to a mapping string. One starts a feedback process and
 * returns its form URL. Two maintain the worklist table BO_EU_PAL_FRAMEWORK_TOOL of misfiled
 * repository files: one deletes rows, and the other moves each listed file from a wrong parent
 * folder to the correct one. The move handler removes each row it moves and records the move, and
 * writes a failure text into rows it cannot move, so leftover rows are the failures. The last
 * handler turns a publish-scope import table into permission rows, using direct SQL via DBSql and
 * the platform SDK.
 */
package com.jalmevik.user.apps.app.controller;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Controller
public class CreateProcessController {
	/**
	 *  创建问题反馈流程并返回表单地址
	 * @param sid
	 * @param processDefId
	 * @return
	 */
	@Mapping("com.jalmevik.user.apps.xitongfankui.createProcess")
	public JSONObject CheckUser(String sid, String processDefId) {
		JSONObject result = new JSONObject();
		UserContext uc = UserContext.fromSessionId(sid);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The process title joins the fixed prefix, the user name and the current time to the
		// second.
		ProcessInstance processInst = SDK.getProcessAPI().createProcessInstance(processDefId, uc.getUID(),
				"流程管理平台问题反馈-" + uc.getUserName() + "-" + df.format(new Date()));
		// Starting the instance creates its first task, and that task's ID is needed for the form
		// URL.
		TaskInstance taskInst = SDK.getProcessAPI().start(processInst).fetchActiveTasks().get(0);

		String portalUrl = SDK.getPortalAPI().getPortalUrl();
		// The URL reuses the caller's session id and opens the task's form with openState=1; the
		// client reads it under "url".
		String url = portalUrl + "/r/w?sid=" + uc.getSessionId()
				+ "&cmd=CLIENT_BPM_FORM_MAIN_PAGE_OPEN&processInstId=" + processInst.getId() + "&taskInstId="
				+ taskInst.getId() + "&openState=1&reloadedFile=1";
		result.put("url", url);
		return result;
	}
	@Mapping("com.jalmevik.user.apps.app.controller.movePalFile_delete")
	public ResponseObject delete(String sid, String plId){
		ResponseObject ro = ResponseObject.newOkResponse();
		String sql="DELETE FROM BO_EU_PAL_FRAMEWORK_TOOL";
		int update;
		// An empty plId or the literal "all" deletes every row of the table; any other value
		// deletes only the row with that ID.
		if(UtilString.isNotEmpty(plId) && !"all".equals(plId)){
			sql="DELETE FROM BO_EU_PAL_FRAMEWORK_TOOL WHERE ID = ?";
			update = DBSql.update(sql, new Object[] { plId });
		}else {
			update = DBSql.update(sql);
		}
		// "error" means no row was deleted, for example an unknown ID or an already empty table;
		// the response is always created as an OK response.
		if(update>0){
			ro.put("result","ok");
		}else{
			ro.put("result","error");
		}

		return ro;
	}
	@Mapping("com.jalmevik.user.apps.app.controller.movePalFile")
	public ResponseObject move(String sid,String plname){
		ResponseObject ro = ResponseObject.newOkResponse();
		UserContext userContext = UserContext.fromSessionId(sid);
		System.err.println("开始移动文件=======>"+plname);
		String sql="SELECT * FROM BO_EU_PAL_FRAMEWORK_TOOL ";
		List<RowMap> maps;
		// Only the exact value "all" selects the whole table; any other plname filters by PALNAME.
		if(!"all".equals(plname)){
			sql="SELECT * FROM BO_EU_PAL_FRAMEWORK_TOOL WHERE PALNAME = ?";
			maps = DBSql.getMaps(sql, new Object[] { plname });
		}else {
			maps = DBSql.getMaps(sql);
		}
		System.err.println("maps===>"+maps);
		if(maps.size()>0){
			for (RowMap rowMap : maps) {
				try{
					// The trimmed name finds the repository entry, while the untrimmed copy is
					// kept so later WHERE PALNAME clauses match the stored value exactly.
					String plName = rowMap.getString("PALNAME").trim();//平台文件名
					String plNameL = rowMap.getString("PALNAME");//平台文件名（后面删除需要用）
					String error=rowMap.getString("ERRORFRAMEWORK");
					String right=rowMap.getString("CORRECTFRAMEWORK");
					String sqlerror="SELECT ID FROM App_Act_Coe_Pal_Repository WHERE PLNAME = ?";
					DBSql.getString(sqlerror, new Object[] { error });
					
					String sqlright="SELECT ID FROM App_Act_Coe_Pal_Repository WHERE PLNAME = ?";
					// Destination folder ID, found by the folder name in CORRECTFRAMEWORK.
					String maprightId = DBSql.getString(sqlright, new Object[] { right });
					
					String sqlS = "SELECT ID,PLPARENTID FROM App_Act_Coe_Pal_Repository WHERE PLNAME = ?";
					// The file is found by name; its ID is what gets moved and its parent ID shows
					// where it sits now.
					RowMap map = DBSql.getMap(sqlS, new Object[] { plName });
					if(map!=null) {
						String uuid = map.getString("ID");
						String prId = map.getString("PLPARENTID");
						String sqlT = "SELECT PLNAME FROM App_Act_Coe_Pal_Repository WHERE ID = ?";
						String prName = DBSql.getString(sqlT, new Object[] { prId });
						DBSql.getString(sqlT, new Object[] { prId });
						System.err.println("当前文件架构名=======>"+prName);
						// Moves only when the current parent's name equals ERRORFRAMEWORK,
						// ignoring outer spaces: with error "A" and right "B", a file under "A"
						// goes under "B", while a file under "C" gets the mismatch message.
						if(error.trim().equals(prName.trim())) {
							ResponseObject responseObject = CoeProcessLevelUtil.moveRepository(userContext, uuid, maprightId);
							System.out.println("记录>>>>>>>>>>>>"+responseObject);
							boolean ok = responseObject.isOk();
							if(ok) {
								// "result" is overwritten per row, so with several rows the
								// response shows the last row that set it; a move that returns
								// not-OK sets nothing.
								ro.put("result","ok");
								String result = "文件从【"+error+"】移动到【"+right+"】成功！";
								BO bo = new BO();
								bo.set("PALNAME", plName);
								bo.set("ERRORFRAMEWORK", error);
								bo.set("CORRECTFRAMEWORK", right);
								bo.set("PAID", uuid);
								bo.set("RESULT", result);
								// The success record is written under the admin context, and the
								// tool row is deleted only if that record was created.
								int createDataBO = SDK.getBOAPI().createDataBO("BO_EU_PAL_FRAMWORK_SUCCESS", bo, UserContext.fromUID("admin"));
								if(createDataBO>0) {
									String sqly="DELETE FROM BO_EU_PAL_FRAMEWORK_TOOL WHERE PALNAME = ?";
									DBSql.update(sqly, new Object[] { plNameL });
								}
								
							}
								
							
							
						}else {
							ro.put("result","error");
							String updateSql="UPDATE BO_EU_PAL_FRAMEWORK_TOOL SET RESULT ='文件移动失败，原架构和文件属性里的架构不匹配请检查！' WHERE PALNAME = ?";
							DBSql.update(updateSql, new Object[] { plNameL });
						}
						
					}else {
						ro.put("result","error");
						String updateSql="UPDATE BO_EU_PAL_FRAMEWORK_TOOL SET RESULT ='文件移动失败，文件名称不正确请检查！' WHERE PALNAME = ?";
						DBSql.update(updateSql, new Object[] { plNameL });
					}
				}catch (Exception e) {
					e.printStackTrace();
					System.err.println("文件移动异常"+plname+"_"+e.getMessage());
				}
				
				
				
			}
		}
		// Reloaded once after the loop so the repository cache reflects the moves; this also runs
		// when nothing matched.
		PALRepositoryCache.getCache().reload();
		return ro;
	}
	
	/**
	 *  导入发布范围权限
	 * @param sid
	 * @param processDefId
	 * @return
	 */
	@Mapping("com.jalmevik.user.apps.xitongfankui.createPrem")
	public JSONObject createPrem(String sid, String processDefId) {
		JSONObject result = new JSONObject();
		UserContext uc = UserContext.fromSessionId(sid);
		//查询范围导入表
		List<BO> list = SDK.getBOAPI().query("BO_ACT_PUBLISH_SCOPE_IMPORT").list();
		for (BO bos : list) {
			String palName = bos.getString("PALNAME");
			String orgPerm = bos.getString("ORGPERM");
			String postPerm = bos.getString("POSTPERM");
			String levelPrem = bos.getString("LEVELPERM");
			String sendScope = bos.getString("SEND_SCOP");
			//TODO 部门人员.......重点校验
			StringBuffer bufOrg = new StringBuffer();
			StringBuffer orgFail = new StringBuffer();
			StringBuffer orgPermBuf = new StringBuffer();
			// Names are split on the full-width comma "，"; each is resolved to a department ID,
			// and names with no match go into ORGFAIL, each followed by a comma.
			String [] orgPermArr = orgPerm.split("，");
			for (String str : orgPermArr) {
				String dsql = "SELECT ID FROM ORGDEPARTMENT WHERE DEPARTMENTNAME = ?";
				String depId = DBSql.getString(dsql, new Object[] { str });
				if(UtilString.isNotEmpty(depId)) {
					// No comma follows an entry whose name equals the last name, so "A，B" with
					// both found gives "idA,idB".
					if(str.equals(orgPermArr[orgPermArr.length - 1])) {
						orgPermBuf.append(depId);
					}else {
						orgPermBuf.append(depId).append(",");
					}
				}else {
					orgFail.append(str).append(",");
				}
			}
			bos.set("ORGFAIL", orgFail);
			
			StringBuffer postFail = new StringBuffer();
			StringBuffer postPermBuf = new StringBuffer();
			String [] postPermArr = postPerm.split("，");
			for (String str : postPermArr) {
				String postNbrSql = "SELECT POSITION_NBR FROM BO_EU_ORG_POSTS WHERE DESCR = ?";
				String postNbr = DBSql.getString(postNbrSql, new Object[] { str });
				if(UtilString.isNotEmpty(postNbr)) {
					if(str.equals(postPermArr[postPermArr.length - 1])) {
						postPermBuf.append(postNbr);
					}else {
						postPermBuf.append(postNbr).append(",");
					}
				}else {
					postFail.append(str).append(",");
				}
			}
			bos.set("POSTFAIL", postFail);
			StringBuffer levelFail = new StringBuffer();
			StringBuffer levelPremArrBuf = new StringBuffer();
			// Level names are only checked against the level table; the name itself, not
			// RANKSUB_NO, is what gets stored.
			String [] levelPremArr = levelPrem.split("，");
			for (String str : levelPremArr) {
				String levelSql = "SELECT RANKSUB_NO FROM BO_ACT_PAL_LEVEL_SUB WHERE RANKSUB_NAME = ?";
				String leveNo = DBSql.getString(levelSql, new Object[] { str });
				if(UtilString.isNotEmpty(leveNo)) {
					if(str.equals(levelPremArr[levelPremArr.length - 1])) {
						levelPremArrBuf.append(str);
					}else {
						levelPremArrBuf.append(str).append(",");
					}
				}else {
					levelFail.append(str).append(",");
				}
			}
			bos.set("LEVELFAIL", levelFail);
			// Scope rows are built when the scope type is "1" or at least one name resolved;
			// otherwise the import row is marked as failed.
			if(("1".equals(sendScope)) || (orgPermBuf.length() != 0) || (postPermBuf.length() != 0) || (levelPremArrBuf.length() != 0)) {
				List<BO> premlist = new ArrayList<BO>();
				String sqls = "SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLNAME = ?";
				List<RowMap> maps = DBSql.getMaps(sqls, new Object[] { palName });
				// The set keeps each old permission ID once, even when several repository versions
				// return it.
				Set<String> removeIds = new HashSet<>(); // 不要重复的ID
				for (RowMap rowMap : maps) {
					//查询范围权限信息
					List<BO> delList = SDK.getBOAPI().query("BO_ACT_PUBLISH_PERM_SCOPE2").addQuery("PALVERSIONID=", rowMap.getString("PLVERSIONID")).list();
					if(delList != null && delList.size() > 0) {
						for (BO del : delList) {
							removeIds.add(del.getId());
						}
					}
				}
				for (String removeId : removeIds) {
					SDK.getBOAPI().remove("BO_ACT_PUBLISH_PERM_SCOPE2", removeId);
				}
				// One new permission row per repository version, each with the same resolved lists
				// and sendScope as PERMTYPE.
				for (RowMap rowMap : maps) {
					BO  bo3  = new BO();
					bo3.set("PERMID", UUIDGener.getUUID());
					bo3.set("WSID", rowMap.getString("WSID"));
					bo3.set("PALVERSIONID", rowMap.getString("PLVERSIONID"));
					bo3.set("PALNAME", rowMap.getString("PLNAME"));
					bo3.set("PERMTYPE", sendScope);
					bo3.set("ORGPERM", orgPermBuf);
					bo3.set("POSTPERM", postPermBuf);
					bo3.set("LEVELPERM", levelPremArrBuf);
					premlist.add(bo3);
				}
				// The import row is saved with its result and fail lists before the new rows are
				// created; with no matching repository entry, nothing is saved for this row.
				if(premlist.size() > 0) {
					bos.set("RESULT", "导入成功！");
					SDK.getBOAPI().update("BO_ACT_PUBLISH_SCOPE_IMPORT", bos);
					SDK.getBOAPI().createDataBO("BO_ACT_PUBLISH_PERM_SCOPE2", premlist, uc);
					SDK.getLogAPI().consoleInfo("[发布范围权限信息保存至范围权限表]更新成功");
				}
			}else {
				bos.set("RESULT", "导入失败！");
				SDK.getBOAPI().update("BO_ACT_PUBLISH_SCOPE_IMPORT", bos);
			}
		}
		// Always an empty object; outcomes are written only to the tables.
		return result;
	}
}

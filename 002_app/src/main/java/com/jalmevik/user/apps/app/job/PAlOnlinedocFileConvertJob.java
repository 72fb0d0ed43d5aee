/*
 * A scheduled job that, for each published PAL repository, takes its newest publish task and asks
 * the onlinedoc add-on to convert that task's generated .doc manual and build a preview link. It
 * records the outcome in one BO_EU_PAL_OUTPUTREPORT row per repository. execute opens an admin
 * client session, reads the published repositories, finds each one's newest publish task id and
 * passes it to outputReportPreview. outputReportPreview returns early if a success row already
 * exists, if the repository is gone or unpublished, or if its method id is not one of four types.
 * Otherwise it fills a BO, runs the fileConvert call and then the filePreview call, and saves the
 * BO in its finally block.
 */
package com.jalmevik.user.apps.app.job;

import com.evvalio.apps.coe.pal.pal.output.OutputAPIManager;
import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

//PAL库文件转化
public class PAlOnlinedocFileConvertJob implements IJob {
	private UserContext _uc;
	@SuppressWarnings("deprecation")
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		System.err.println("文件转换开始====>");
		String sql = "select ID,PLNAME from App_Act_Coe_Pal_Repository where ISPUBLISH ='1'";
		////获取用户session等信息
		SSOUtil ssoUtil = new SSOUtil();
		String partUrl = SDK.getPortalAPI().getPortalUrl();
		String sessionId = ssoUtil.registerClientSessionNoPassword("admin", "cn", partUrl, "pc");
		UserContext uc = UserContext.fromSessionId(sessionId);
		List<RowMap> maps = DBSql.getMaps(sql);
		for (RowMap rowMap : maps) {	
			String plId = rowMap.getString("ID");
			String palName = rowMap.getString("PLNAME");
			
			// The inner query sorts this repository's publish records newest first by CREATEDATE,
			// and the rownum filter keeps only the first, so taskId is the latest task; with no
			// records it comes back empty.
			String sqls = "select taskId from (select * from BO_ACT_COE_PUBLISH_N where PUBLISHFILEID = '"+plId+"' order by CREATEDATE desc) where rownum = 1";
			String taskId = DBSql.getString(sqls); 
			
			//跳过指定流程实例下的发布记录
			String sqld = "SELECT BINDID FROM BO_ACT_COE_PUBLISH_N WHERE TASKID = '"+taskId+"'";
			String bindid = DBSql.getString(sqld);
			// Only one fixed bind id is excluded; a null bindid is not equal to it, so those tasks
			// go on.
			if(!"7964be16-dc8b-41b1-a10a-bc8a84885074".equals(bindid)) {
				try {
					// An empty task id or one containing "err" is skipped, and the catch discards
					// any exception, so one repository's failure does not stop the loop over the
					// others.
					if (UtilString.isNotEmpty(taskId) && !taskId.contains("err")) {
						//调报告接口，生成报告在进行对报告的预览转化
						outputReportPreview(uc, sessionId, taskId, plId);	
					}
				} catch (Exception e) {
				}
			}
			
		}
		System.err.println("文件转换结束====>");
	}
	
	/**
	 * _uc and sessionId both come from the session opened in execute; conversion uses sessionId,
	 * while the preview call later reads _uc's own session id.
	 */
	public void outputReportPreview(UserContext _uc,String sessionId,String taskId,String palId) {
		//判断这个模型下的流程是不是转换过了
		String sqlt = "SELECT * FROM BO_EU_PAL_OUTPUTREPORT WHERE PLID = '" + palId
				+ "' AND RESULT = '手册转换成功！'";
		// getMap gives null when no row matches, so only an earlier success blocks a rerun; rows
		// holding a failure text are retried on every run.
		RowMap maps = DBSql.getMap(sqlt);
		if (maps != null) {
			return;
		}
		
		
		BO bo = new BO();
		//判断这个模型还在不在，也在不在发布状态
		String sql = "select * from App_Act_Coe_Pal_Repository where id = '"+palId+"' ";
		RowMap map = DBSql.getMap(sql);
		if (map != null) {
			String ispulish = map.getString("ISPUBLISH"); 
			String palName = map.getString("PLNAME");
			String methodid = map.getString("PLMETHODID");
			String plparid = map.getString("PLPARENTID");
			if(!"1".equals(ispulish)) {
				return;   //这边进行判断，如果流程不在发布状态直接不处理
			}
			// Only control.policy, data.form, process.epc and process.flowchart go on; any other
			// method id returns before a BO is saved.
			if ("control.policy".equals(methodid) || "data.form".equals(methodid) || "process.epc".equals(methodid) || "process.flowchart" .equals(methodid)) {
			} else {
				return;
			}
			// Every field set on bo inside this try is persisted by the finally block, even after
			// the early return or an exception.
			try {				
				bo.set("PLNAME",map.getString("PLNAME"));
				bo.set("PLID", palId);
				bo.set("TASKID", taskId);
				//获取父级库名称
				PALRepositoryModel prmodel = PALRepositoryCache.getCache().get(plparid);
				if (prmodel != null) {	
					bo.set("FRNAME", prmodel.getName());					
				}
				bo.set("PLVERSION", map.getString("PLVER"));
				bo.set("PLMETHODID", map.getString("PLMETHODID"));
				
				OutputTaskModel model = new OutputTask().getTaskReportById(taskId);
				ResponseObject result = ResponseObject.newOkResponse();
				if (model != null) {	
					//判断手册文件是否存在
					UtilFile file = OutputAPIManager.getInstance().getFilePath(model.getWsId(), taskId, model.getProfileId());
					if (file.exists()) {
						File[] fileList = file.listFiles();
						// An empty folder sets no RESULT, so the row is saved with only the
						// identifying fields.
						if (fileList.length > 0) {
							File docFile = null;
							for (File file2 : fileList) {
								// The extension is the text after the last dot, e.g.
								// "manual.v2.doc" gives "doc" while "manual.docx" gives "docx" and
								// is passed over; the first match in listFiles order wins.
								if(file2.isFile() && "doc".equals(file2.getName().substring(file2.getName().lastIndexOf(".")+1))) {
									docFile = file2;
									break;
								}						
							}
							if(docFile == null) {
								bo.set("RESULT","模型没有手册文件_1！");
								result = ResponseObject.newErrResponse("没有手册文件！");
								// Returning inside the try still runs the finally, so the "no
								// manual" result is written.
								return ;
							}
							// Conversion is attempted only when the onlinedoc app is active;
							// otherwise the unavailable-service result is recorded.
							if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.onlinedoc")) {
								OutputAppProfile appFile = OutputAppManager.getProfile(model.getProfileId());
								String sourceAppId = appFile.getAppContext().getId();
								String filename = docFile.getName();
								System.err.println("开始转换===>"+filename+"===>"+sourceAppId);
								// The source context points at the chosen .doc file inside the
								// "output" DC profile of the app that owns the output profile,
								// under the workspace and task.
								DCContext sourceDc = new DCContext(_uc,DCProfileManager.getDCProfile(sourceAppId, "output"), sourceAppId, model.getWsId(), taskId, filename);
							
								String aslp = "aslp://com.evvalio.apps.addons.onlinedoc/fileConvert";
								HashMap<String, Object> params = new HashMap<String,Object>();
								params.put("isPDFCovertPNG", "0");
								params.put("sourceDc", sourceDc);
								params.put("isCopy", true);
								params.put("sid", sessionId);
								AppAPI appAPI = SDK.getAppAPI();
								String sourceId = "com.evvalio.apps.coe.pal.publisher";
								AppContext appContext = appAPI.getAppContext(sourceId);
								// The conversion request goes out under the publisher app's
								// context; the preview request below uses the output profile's app
								// instead.
								ResponseObject responseObject = appAPI.callASLP(appContext, aslp, params);
								System.err.println("转换结果=======>"+responseObject);
								if (responseObject != null) {
									String results = responseObject.toString();
									if (UtilString.isNotEmpty(results)) {
										// Success is judged by the response's ok status.
										if (responseObject.isOk()) {
											bo.set("RESULT","手册转换成功！");
											Map<String, Object> aslpParams = new HashMap<String, Object>();
											aslpParams.put("sid", _uc.getSessionId());
											aslpParams.put("fileNameOriginal", filename);
											aslpParams.put("sourceDc", sourceDc);
											aslpParams.put("isShowDefaultToolbar", true);
											aslpParams.put("isShowBackbtn", false); 
											aslpParams.put("isEncrypt", true); 
											aslpParams.put("isCopy", true); 
											aslpParams.put("isPrint", true); 
											aslpParams.put("isDownload", true); 
											// The preview is asked for only after conversion
											// succeeded, reusing the same sourceDc and file name.
											ResponseObject responseObjects = appAPI.callASLP(
													appAPI.getAppContext(sourceAppId), "aslp://com.evvalio.apps.addons.onlinedoc/filePreview",
													aslpParams);
											if (responseObjects != null) {
												if (responseObjects.isOk()) {
													// A missing "url" throws a NullPointerException, and
													// a URL without "&cmd" makes indexOf return -1 so
													// substring throws; either way the catch replaces
													// the success text with the _4 failure.
													String url = responseObjects.get("url").toString();
													// Only the part of the preview URL from "&cmd"
													// onward is stored.
													bo.set("FILEURL", url.substring(url.indexOf("&cmd")));
													result = ResponseObject.newErrResponse("模型转换成功！");
												} else {
													bo.set("FILEURL", "链接获取失败！");
													result = ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员");
												}
											}
										} else {
											bo.set("RESULT","文件转换失败_1！");
											result = ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员");
										}
									} else {
										bo.set("RESULT","文件转换失败_2！");
									}
								} else {
									bo.set("RESULT","文件转换失败_3！");
								}
							} else {
								bo.set("RESULT","文档转换服务不可用！");
								result = ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员");
							}
						}
					} else {
						bo.set("RESULT","模型没有手册文件_2！");
						result = ResponseObject.newErrResponse("没有手册文件！");
					}
				}else {
					bo.set("RESULT","模型没有手册文件_3！");
				}
				
			} catch (Exception e) {
				// Any exception in the try, including a null appFile or listFiles result,
				// overwrites RESULT with this failure text.
				bo.set("RESULT","文件转换失败_4！");
			}finally {
				// The report table is upserted by PLID: an existing row's ID is set on bo and
				// updated, otherwise a new row is created as admin.
				String sqlT = "SELECT ID FROM BO_EU_PAL_OUTPUTREPORT WHERE PLID = '"+palId+"'";
				String Id = DBSql.getString(sqlT);
				if(UtilString.isNotEmpty(Id)) {
					bo.setId(Id);
					SDK.getBOAPI().update("BO_EU_PAL_OUTPUTREPORT", bo);
				}else {					
					SDK.getBOAPI().createDataBO("BO_EU_PAL_OUTPUTREPORT", bo, UserContext.fromUID("admin"));
				}
			}
			
		}
	}
	
}

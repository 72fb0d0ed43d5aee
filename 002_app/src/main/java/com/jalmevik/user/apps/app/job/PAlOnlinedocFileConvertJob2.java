/*
 * A scheduled job that, for the workspace named by its job parameter, walks every repository model
 * in use except org.role and runs the onlinedoc fileConvert call on its uploaded attachments.
 * Models whose method id contains "data" handle type "s" attachments, and all others handle type
 * "f". execute must set _uc before any getUrl call, because getUrl builds its file context and
 * session from it. For each response that holds a "url", an open URL and a download URL are built
 * into a per-attachment JSON object.
 */
package com.jalmevik.user.apps.app.job;

import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.dao.UpFileDao;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class PAlOnlinedocFileConvertJob2 implements IJob {
	/**
	 * Set at the start of execute and read by getUrl; it stays null until execute has run.
	 */
	private UserContext _uc;
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		// The job parameter is passed on as the workspace id that selects the repository models.
		String jobParameter = SDK.getJobAPI().getJobParameter(jobExecutionContext);
		_uc = UserContext.fromSessionId(new com.evvalio.bpms.server.SSOUtil().registerClientSessionNoPassword("admin", "cn", SDK.getPortalAPI().getPortalUrl(), "pc"));
		//获取所有流程模型信息
		List<PALRepositoryModel> palRepositoryModels = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getAllCoeProcessLevelByWsId(jobParameter);
		for(PALRepositoryModel palRepositoryModel:palRepositoryModels) {
			if (palRepositoryModel.isUse() && !"org.role".equals(palRepositoryModel.getMethodId())) {
				//获取节点方法id
				String methodId = palRepositoryModel.getMethodId();
				UpFileDao upFileDao=  new UpFileDao();
				StringBuilder sqlWhere = new StringBuilder();
				// The fragment starts with " and " because it is handed to the DAO's search as an
				// extra condition, here the repository id.
				sqlWhere.append(" and PALREPOSITORYID ='"+palRepositoryModel.getId()+"'");
				List<UpfileModel> fileList = upFileDao.search(sqlWhere.toString());
				// A null or empty attachment list skips the model.
				if(fileList!=null && fileList.size()>0) {
					for(UpfileModel upfileModel: fileList ) {
						// A substring test, so "data.form" takes this branch and "process.epc"
						// does not.
						if(methodId.contains("data")) {
							if("s".equals(upfileModel.getType())) {
								JSONObject jb=new JSONObject();
								String upfileId = upfileModel.getUuid();
								String pltaskId = upfileModel.getShape_uuid();
								String upFileName = upfileModel.getFileName();
								jb.put("upfileId", upfileId);
								jb.put("upFileName", upFileName);
								String openUrl="";
								com.evvalio.bpms.commons.mvc.view.ResponseObject ros= getUrl("s", jb, upfileModel);
								// The response data is turned into JSON so "url" can be read; a
								// null response or a missing "url" skips this attachment.
								if (ros == null) {
									continue;
								}
								JSONObject parseObject = JSON.parseObject(JSON.toJSONString(ros.getData()));
								if (parseObject == null || parseObject.get("url") == null) {
									continue;
								}
								String url = parseObject.get("url").toString();
								// URLs containing ".xls" are kept as returned; others have "./"
								// removed and get the portal URL plus "/r/" in front, e.g.
								// "./w?cmd=x" becomes portal + "/r/w?cmd=x".
								if(url.contains(".xls")) {
									openUrl=url;
								}else {
									openUrl=SDK.getConfAPI().getPortalUrl()+"/r/"+url.replace("./", "");
								}
								jb.put("openUrl", openUrl);
							}
						}else {
							// Outside data models only type "f" attachments are converted, and
							// they take the same null and "url" checks as the "s" branch.
							if("f".equals(upfileModel.getType())) {
								JSONObject jb=new JSONObject();
								String upfileId = upfileModel.getUuid();
								String upFileName = upfileModel.getFileName();
								jb.put("upfileId", upfileId);
								jb.put("upFileName", upFileName);
								String openUrl="";
								com.evvalio.bpms.commons.mvc.view.ResponseObject ros= getUrl("f", jb, upfileModel);
								if (ros == null) {
									continue;
								}
								JSONObject parseObject = JSON.parseObject(JSON.toJSONString(ros.getData()));
								if (parseObject == null || parseObject.get("url") == null) {
									continue;
								}
								String url = parseObject.get("url").toString();
								if(url.contains(".xls")) {
									openUrl=url;
								}else {
									openUrl=SDK.getConfAPI().getPortalUrl()+"/r/"+url.replace("./", "");
								}
								jb.put("openUrl", openUrl);
							}
						}
					}
				}
			}
		}
	}
	//调预览服务获取预览
		public com.evvalio.bpms.commons.mvc.view.ResponseObject getUrl(String type,JSONObject jb,UpfileModel upfileModel) {
			// Type "f" files sit under the fixed "file" folder and the repository id; any other
			// type, here "s", sits under the repository id and the shape uuid.
			String plId = upfileModel.getPl_uuid();
			String upFileName = upfileModel.getFileName();
			System.err.println("--------调用预览服务----------"+upFileName);
			String pltaskId = upfileModel.getShape_uuid();
			String sourceAppId = "com.jalmevik.user.apps.app20221008163300";
			DCContext  sourceDc = null;
			if("f".equals(type)) {
				sourceDc = new DCContext(_uc, DCProfileManager.getDCProfile(sourceAppId, "COE_Upfile"), sourceAppId, "file", plId, upFileName);
			}else {				
				sourceDc = new DCContext(_uc, DCProfileManager.getDCProfile(sourceAppId, "COE_Upfile"), sourceAppId, plId, pltaskId, upFileName);
			}
			//设置附件下载路径
			String downUrl = SDK.getConfAPI().getPortalUrl()+"/r/"+sourceDc.getDownloadURL().replace("./", "");
			jb.put("downUrl", downUrl);
			String aslp = "aslp://com.evvalio.apps.addons.onlinedoc/fileConvert";
			HashMap<String, Object> params = new HashMap<String,Object>();
			params.put("isPDFCovertPNG", 0);
			params.put("sourceDc", sourceDc);
			params.put("isCopy", true);
			params.put("sid", _uc.getSessionId());
			AppAPI appAPI = SDK.getAppAPI();
			appAPI.getAppContext(sourceAppId);
			// The raw response is returned, so the caller must handle null and a missing "url".
			return appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
		}
}

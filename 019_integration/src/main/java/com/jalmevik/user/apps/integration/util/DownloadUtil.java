/*
 * Builds download links for generated report output and for uploaded files. outputReportDownload
 * finds a finished output task's folder and takes the first .doc file in it. It links that file
 * through an output app chosen by the repository model's method id, then adds a link for each
 * upload row of that repository. getzipURL looks up an output task, regenerates it under a new id
 * when its name matches one literal, and asks OutputDCFileProcessor for the report URL. Exceptions
 * are printed and not thrown, leaving an empty map or empty string.
 */
package com.jalmevik.user.apps.integration.util;

import com.evvalio.apps.coe.pal.pal.output.OutputAPIManager;
import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.web.UpfileWeb;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.integration.event.OutputDCFileProcessor;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

public class DownloadUtil {

	/**
	 * The map is empty when no task matches, the folder is missing or empty, or anything throws.
	 * The doc link comes first, then upload rows in query order. A repeated file name keeps its
	 * first position but takes the later URL.
	 */
	public LinkedHashMap<String,String> outputReportDownload(UserContext _uc,String taskId,String ruuid) {
		System.out.println("usercontext>>>>>>>>>>>"+_uc.getUID());
		System.out.println("sid>>>>>>>>>>>"+(_uc.getSessionId() != null));
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		OutputTaskModel model = new OutputTask().getTaskReportById(taskId);
		ResponseObject result = ResponseObject.newOkResponse();
		if (model != null) {
			try {
				UtilFile file = OutputAPIManager.getInstance().getFilePath(model.getWsId(), taskId, model.getProfileId());
				if(file.exists()){
					File[] fileList = file.listFiles();
					if(fileList.length>0){
						File docFile = null;
						for (File file2 : fileList) {
							if(file2.isFile()){
								// The extension is the text after the last dot, compared
								// case-sensitively. For example, report.doc matches but report.DOC
								// does not.
								if("doc".equals(file2.getName().substring(file2.getName().lastIndexOf(".")+1))){
									docFile = file2;
									break;
								}
							}
						}
						PALRepositoryModel plmodel = PALRepositoryCache.getCache().get(ruuid);
						if(plmodel != null && docFile != null){
						String sourceAppId = "com.evvalio.apps.coe.pal.output.pr";//根据模型对应路由
						String methodId = plmodel.getMethodId();
						// The substring tests run in order. A method id containing both words goes
						// to the control app, and one containing neither keeps the default app.
						if(methodId.contains("control")){
							sourceAppId = "com.jalmevik.user.apps.coe.pal.output.zd";
						}	else if(methodId.contains("data")){
							sourceAppId = "com.jalmevik.user.apps.coe.pal.output.bd";
						}
							String filename = docFile.getName();
							DCContext sourceDc = new DCContext(_uc, DCProfileManager.getDCProfile(sourceAppId,"output"),sourceAppId,model.getWsId(),taskId,filename);
	      	        // The relative download URL loses every "./" and is prefixed with the portal
	      	        // URL plus /r/ to make it absolute.
	      	        String downUrl = SDK.getConfAPI().getPortalUrl()+"/r/"+sourceDc.getDownloadURL().replace("./", "");
	      			map.put(filename, downUrl);
						}
						//下载图片
						String sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where ID= ?)";
						// The upload query runs even when no doc file or repository model was
						// found, so the map may hold only attachment links.
						List<RowMap> maps = DBSql.getMaps(sql_upfile, ruuid);
				   	UpfileWeb upfileWeb = new UpfileWeb(_uc);
						for (RowMap row : maps) {
							UpfileModel upfileModel = new UpfileModel();
			           upfileModel.setType(row.getString("FILETYPE"));
			           upfileModel.setFileName(row.getString("FILENAME"));
			           upfileModel.setPl_uuid(row.getString("PALREPOSITORYID"));
			           upfileModel.setShape_uuid(row.getString("SHAPEID"));
			         DCContext dcContexts = upfileWeb.getDCContext(upfileModel);
			         String downUrl = SDK.getConfAPI().getPortalUrl()+"/r/"+dcContexts.getDownloadURL().replace("./", "");
			         map.put(row.getString("FILENAME"), downUrl);
						}
					}
				}else{
					result = ResponseObject.newErrResponse("没有可预览文件");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	
		public String getzipURL(String sid,String taskId,String title) {
			System.out.println("taskid》》》》》》》》》》"+taskId);
			System.out.println("fileName》》》》》》》》》》"+title);
			String reportDownloadURL=""; 
			UserContext me = UserContext.fromSessionId(sid);
			OutputTaskModel model = new OutputTask().getTaskReportById(taskId);
			JSONObject obj = new JSONObject();
			if (model != null) {
				String taskName = model.getTaskName();
				// For this task name, the report is regenerated for the session's user under a
				// fresh UUID, and the URL lookup then uses that new id. The workspace and profile
				// ids still come from the stored model.
				if("步骤横表".equals(taskName)){
				     String uuid = UUIDGener.getUUID();
				     model.setUserId(me.getUID());
				     OutputAPIManager.getInstance().reGennerReport(me, model, uuid);
				     taskId = uuid;
				}        
				try {
					// The download title is the given title followed by the task name.
					reportDownloadURL = OutputDCFileProcessor.getReportDownloadURL(model.getWsId(), taskId, model.getProfileId(),me,title+model.getTaskName());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return reportDownloadURL;
		}

}

/*
 * Builds download links for the results of an output task. outputReportDownload looks up the task,
 * finds its output directory and takes the first .doc file there. It builds a portal link for that
 * file through the app chosen from the repository entry's method id, then adds links for files
 * uploaded against that repository entry. getzipURL may regenerate the report under a new task id
 * before asking OutputDCFileProcessor for a report download URL.
 */
package com.jalmevik.user.apps.app.util;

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
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.app20250109170254.utils.OutputDCFileProcessor;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

public class DownloadUtil {
	/**
	 * 下载
	 * taskId
	 * ruuid
	 */
	public LinkedHashMap<String,String> outputReportDownload(UserContext uc, String taskId, String ruuid){
		// Insertion order is kept: the report .doc link comes first, then the upload links.
		// Entries are keyed by file name, so a repeated name replaces the earlier link.
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		OutputTaskModel model = new OutputTask().getTaskReportById(taskId);
		ResponseObject result = ResponseObject.newOkResponse();
		String downUrl = null;
		if(model!=null){
			try {
				UtilFile file = OutputAPIManager.getInstance().getFilePath(model.getWsId(), taskId,  model.getProfileId());
				if(file.exists()){
					File[] fileList = file.listFiles();
					if(fileList.length > 0){
						File docFile = null;
						for(File child : fileList){
							// Compares the text after the last dot, so "a.v2.doc" matches and
							// "A.DOC" does not; a name with no dot is compared whole.
							if(child.isFile() && "doc".equals(child.getName().substring(child.getName().lastIndexOf(".")+1))){
								docFile = child;
								break;
							}
						}//获取报告中的doc文件
						PALRepositoryModel plmodel = PALRepositoryCache.getCache().get(ruuid);
						// Without a cached repository model or a .doc file the report link is
						// skipped, but upload links are still gathered below.
						if (plmodel!=null && docFile!=null) {
							String sourceAppId= "com.evvalio.apps.coe.pal.output.pr";
							String methodId= plmodel.getMethodId();
							// "control" is tested first, so a method id containing both words
							// picks the zd app; any other id keeps the pr default.
							if(methodId.contains("control")){
						    	sourceAppId = "com.jalmevik.user.apps.coe.pal.output.zd";
						    }else if(methodId.contains("data")){
						    	sourceAppId = "com.jalmevik.user.apps.coe.pal.output.bd";
						    }
							String filename = docFile.getName();
							DCContext sourceDc = new DCContext(uc, DCProfileManager.getDCProfile(sourceAppId, "output"), sourceAppId, model.getWsId(), taskId, filename);
							// Every "./" is removed from the relative download URL before it is
							// joined after the portal URL and "/r/".
							downUrl = SDK.getConfAPI().getPortalUrl()+"/r/"+sourceDc.getDownloadURL().replace("./", "");
							map.put(filename, downUrl);
						}
						String sql_upfile ="select * from APP_ACT_COE_PAL_UPFILE where palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where ID= ?)";
						String fileType = "select PLMETHODID from APP_ACT_COE_PAL_REPOSITORY  where ID=?";
						RowMap fileTypeRow = DBSql.getMap(fileType, new Object[]{ruuid});
						// For control.policy entries, upload rows with FILETYPE 's' are left out.
						if(fileTypeRow != null && "control.policy".equals(fileTypeRow.getString("PLMETHODID"))){
							sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where ID= ?) and FILETYPE != 's' ";
						}
						List<RowMap> maps = DBSql.getMaps(sql_upfile,new Object[]{
							ruuid
						});
						UpfileWeb upfileWeb = new UpfileWeb(uc);
						int count = 0;
						for(RowMap row : maps){
							// count is checked before each row and grows only for rows that
							// produce a link, so at most 6 upload links are added before the early
							// return.
							if(count>5) return map;
							String fileName = row.getString("FILENAME");
							if(UtilString.isNotEmpty(fileName) && !fileName.contains(".xml")){
								UpfileModel upfileModel = new UpfileModel();
								upfileModel.setType(row.getString("FILETYPE"));
								upfileModel.setFileName(row.getString("FILENAME"));
								upfileModel.setPl_uuid(row.getString("PALREPOSITORYID"));
								upfileModel.setShape_uuid(row.getString("SHAPEID"));
								DCContext dcContexts = upfileWeb.getDCContext(upfileModel);
								downUrl = SDK.getConfAPI().getPortalUrl()+"/r/"+dcContexts.getDownloadURL().replace("./", "");
								map.put(row.getString("FILENAME"), downUrl);
								count++;
							}
						}
						
						return map;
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
	
	
	/**
	 * 下载
	 * taskId
	 * title
	 */
	public String getzipURL(String sid, String taskId, String title){
		System.out.println("taskid》》》》》》》》》》"+taskId);
		System.out.println("fileName》》》》》》》》》》"+title);
		String reportDownloadURL ="";
		UserContext me = UserContext.fromSessionId(sid);
		OutputTaskModel model = new OutputTask().getTaskReportById(taskId);
		
		JSONObject result = new JSONObject();
		if(model!=null){
			String taskName = model.getTaskName();
			// For this task name the report is regenerated for the session user under a fresh
			// UUID, and that UUID replaces taskId for the download lookup. This step sits outside
			// the try, so its exceptions reach the caller.
			if("步骤横表".equals(taskName)){
				String uuid = UUIDGener.getUUID();
				model.setUserId(me.getUID());
				OutputAPIManager.getInstance().reGennerReport(me, model, uuid);
				taskId = uuid;
			}
			try {
				reportDownloadURL = OutputDCFileProcessor.getReportDownloadURL(model.getWsId(), taskId, model.getProfileId(), me, title+model.getTaskName());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Empty when the task is missing or the URL lookup threw.
		return reportDownloadURL;
	}
}

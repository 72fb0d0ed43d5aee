/*
 * Builds download links for generated report output. outputReportDownload finds a report task's
 * output folder and links its first .doc file through an output app chosen from the process file's
 * method id. It then adds a link for each upload row tied to that process file, keyed by file
 * name. getzipURL regenerates the report under a new id for one task name, then asks
 * OutputDCFileProcessor for a zip link to the folder.
 */
package com.jalmevik.user.apps.app20250109170254.utils;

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

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

public class DownloadUtil {
	/**
	 * 生成报告doc及流程附件的下载链接
	 *
	 * @param _uc         用户容器UserContext
	 * @param taskId      报告任务ID
	 * @param ruuid       流程文件ID
	 *
	 */
	public LinkedHashMap<String, String> outputReportDownload(UserContext _uc, String taskId, String ruuid) {
		// Keys are file names in insertion order: the doc first, then attachments. A later row
		// with the same FILENAME replaces the earlier URL.
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		OutputTaskModel model = new OutputTask().getTaskReportById(taskId);
		ResponseObject result = ResponseObject.newOkResponse();
		if (model != null) {
			try {
				UtilFile file = OutputAPIManager.getInstance().getFilePath(model.getWsId(), taskId,
						model.getProfileId());
				// 判断是否存在该文件夹
				if (file.exists()) {
					// 获取文件夹下所有文件
					File[] fileList = file.listFiles();
					// An empty folder skips both the doc and the attachments and falls through to
					// return the empty map.
					if (fileList.length > 0) {
						File docFile = null;
						// 找到doc文件
						for (File file2 : fileList) {
							// The extension is the text after the last dot, so "report.doc"
							// matches but ".docx" does not. The first match in listFiles order
							// wins.
							if (file2.isFile() && "doc".equals(file2.getName().substring(file2.getName().lastIndexOf(".") + 1))) {
								docFile = file2;
								break;
							}
						}
						PALRepositoryModel plmodel = PALRepositoryCache.getCache().get(ruuid);
						// No doc link is added when the process file is not cached or no doc was
						// found, but attachment links are still collected.
						if(plmodel != null && docFile != null) {
							String sourceAppId = "com.evvalio.apps.coe.pal.output.pr";
							String methodId = plmodel.getMethodId();
							// "control" is tested first, so a method id containing both words uses
							// the zd app. Ids containing neither keep the pr default.
							if (methodId.contains("control")) {  //指控
								sourceAppId = "com.jalmevik.user.apps.coe.pal.output.zd";
							} else if (methodId.contains("data")) { //数据分析
								sourceAppId = "com.jalmevik.user.apps.coe.pal.output.bd";
							} 

							String filename = docFile.getName();
							DCContext sourceDc = new DCContext(_uc, DCProfileManager.getDCProfile(sourceAppId, "output"), sourceAppId,
									model.getWsId(), taskId, filename);// 生成下载地址的dc
							// Every "./" is stripped from the context's URL, and the result is
							// prefixed with the portal URL and "/r/".
							String downUrl = SDK.getConfAPI().getPortalUrl() + "/r/"
									+ sourceDc.getDownloadURL().replace("./", "");
							map.put(filename, downUrl);
						}
						// Attachments are upload rows whose repository id equals ruuid, which is
						// passed as a bound parameter.
						String sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where palrepositoryid in " +
								"(select ID from APP_ACT_COE_PAL_REPOSITORY  where ID= ?)";
						List<RowMap> maps = DBSql.getMaps(sql_upfile, ruuid);
						UpfileWeb upfileWeb = new UpfileWeb(_uc);
						for(RowMap row : maps) {
							UpfileModel upfileModel = new UpfileModel();
							upfileModel.setType(row.getString("FILETYPE"));
							upfileModel.setFileName(row.getString("FILENAME"));
							upfileModel.setPl_uuid(row.getString("PALREPOSITORYID"));
							upfileModel.setShape_uuid(row.getString("SHAPEID"));
							// Only type, name, repository id and shape id are copied into the
							// model, and UpfileWeb builds the file's DC context from them.
							DCContext dcContexts = upfileWeb.getDCContext(upfileModel);
							String downUrl = SDK.getConfAPI().getPortalUrl() + "/r/"
									+ dcContexts.getDownloadURL().replace("./", "");
							map.put(row.getString("FILENAME"), downUrl);
						}

						return map;
					}
				} else {
					result = ResponseObject.newErrResponse("没有可预览文件");
				}
			} catch (Exception e) {
				// On any failure the stack trace is printed and the map is returned with whatever
				// entries were added before it.
				e.printStackTrace();
			}
		}
		return map;
	}

	public String getzipURL(String sid, String taskId, String title) {
		String reportDownloadURL = "";
		// The session id gives the user context used both for regeneration and for the download
		// link.
		UserContext me = UserContext.fromSessionId(sid);
		OutputTaskModel model = new OutputTask().getTaskReportById(taskId);
		JSONObject json = new JSONObject();
		if (model != null) {
			String taskName = model.getTaskName();
			// For this task name the report is built again under a fresh UUID owned by the caller,
			// and the link comes from the new task's folder. Other tasks use taskId as given.
			if ("步骤横表".equals(taskName)) {
				String uuid = UUIDGener.getUUID();
				model.setUserId(me.getUID());
				OutputAPIManager.getInstance().reGennerReport(me, model, uuid);
				taskId = uuid;
			}
			try {
				// The zip is named title followed by the task name. On any exception, or when no
				// model exists, the empty string is returned.
				reportDownloadURL = OutputDCFileProcessor.getReportDownloadURL(model.getWsId(), taskId,
						model.getProfileId(), me,  title + model.getTaskName());
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return reportDownloadURL;
	};

}

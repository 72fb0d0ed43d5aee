/*
 * Packages and previews generated report output stored in a directory that OutputAPIManager
 * resolves from a workspace id, an id and a profile id. The two download methods zip that
 * directory into a temporary download context and return its URL, or return "" when the directory
 * is missing. One leaves the log entry and config.txt files out and names the zip after the task;
 * the other packs into log.zip. doPreviewReport finds a .doc file and asks the online document
 * add-on, through an ASLP call, for a preview URL, returning the response as a string. Each method
 * writes an audit record on success only when the IS_RECORD_OP_LOG property of the PAL app is
 * true.
 */
package com.jalmevik.user.apps.integration.event;

import com.evvalio.apps.coe.pal.log.CoEOpLogAPI;
import com.evvalio.apps.coe.pal.pal.output.OutputAPIManager;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.AbstFileProcessor;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorListener;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class OutputDCFileProcessor
  extends AbstFileProcessor
  implements FileProcessorListener
{
  /**
   * Returns "" when the output directory does not exist; otherwise returns a URL for a zip built
   * fresh on each call.
   */
  public static String getReportDownloadURL(String wsId, String id, String profileId, UserContext _uc, String taskName)
    throws Exception
  {
    UtilFile file = OutputAPIManager.getInstance().getFilePath(wsId, id, profileId);
    if (file.exists())
    {
      DCContext dcContext = null;
      DCUtil.getInstance();
      if (taskName.contains("流程")) {
        // The task name picks the output app whose temp context holds the zip; a name matching
        // none of these keywords falls back to the process-output app context.
        dcContext = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal.output.pr", "output", id, "zip");
      } else if (taskName.contains("表单")) {
    	  dcContext = DCUtil.createTempFileContext("com.jalmevik.user.apps.coe.pal.output.bd", "output", id, "zip");
      }else if(taskName.contains("制度")){
    	  dcContext = DCUtil.createTempFileContext("com.jalmevik.user.apps.coe.pal.output.zd", "output", id, "zip");
      } else {
        dcContext = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal.output.pr", "output", id, "zip");
      }
      // The download name follows the task name, so a task "流程手册" is offered as "流程手册.zip"
      // whichever app context was chosen above.
      dcContext.setFileName(taskName + ".zip");
      File ff = new File(dcContext.getFilePath());
      

      // The third argument is an exclusion list: the log entry and config.txt files matched by a
      // path pattern are left out of the report zip, which getReportLogDownloadURL packs
      // separately.
      UtilFile.zipCompressExcludeName(file.getPath(), ff,"log,**/config.txt");
      
      // The session is attached to the context after the zip is written and before the download
      // URL is built from it.
      dcContext.setSession(_uc);
      // The property defaults to false when it is not set, so auditing is off unless it is
      // configured.
      if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
        CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "download", "下载报告手册文档");
      }
      return dcContext.getDownloadURL();
    }
    return "";
  }
  
  /**
   * Returns the string form of a ResponseObject. A missing directory gives an error. An existing
   * but empty directory leaves the initial OK response with no url. A directory without a .doc
   * file gives a "file not found" error.
   */
  public static String doPreviewReport(String wsId, String id, String profileId, UserContext _uc)
    throws Exception
  {
    UtilFile file = OutputAPIManager.getInstance().getFilePath(wsId, id, profileId);
    ResponseObject result = ResponseObject.newOkResponse();
    if (file.exists())
    {
      File[] fileList = file.listFiles();
      if (fileList.length > 0)
      {
        File docFile = null;
        for (File temp : fileList) {
          // Only text after the last dot is compared. "report.doc" matches and "report.docx" does
          // not. A name with no dot is compared whole, because lastIndexOf gives -1 and
          // substring(0) keeps the full name. The first match in listFiles order wins.
          if ((temp.isFile()) && ("doc".equals(temp.getName().substring(temp.getName().lastIndexOf(".") + 1))))
          {
            docFile = temp;
            break;
          }
        }
        if (docFile == null) {
          return ResponseObject.newErrResponse("没有找到文件").toString();
        }
        if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.onlinedoc"))
        {
          String sourceAppId = "com.evvalio.apps.coe.pal.output.pr";
          String filename = docFile.getName();
          // The source context points the preview service at the found file inside the
          // process-output app's "output" profile, keyed by wsId and id.
          DCContext sourceDc = new DCContext(_uc, DCProfileManager.getDCProfile(sourceAppId, "output"), sourceAppId, wsId, id, filename);
          
          // These flags hide the default toolbar, turn encryption on, allow copying and block
          // printing and downloading. isEncrypt is passed as a Boolean and the others as strings.
          Map<String, Object> aslpParams = new HashMap();
          aslpParams.put("sid", _uc.getSessionId());
          aslpParams.put("fileNameOriginal", filename);
          aslpParams.put("sourceDc", sourceDc);
          aslpParams.put("isShowDefaultToolbar", "false");
          aslpParams.put("isEncrypt", Boolean.valueOf(true));
          aslpParams.put("isCopy", "true");
          aslpParams.put("isPrint", "false");
          aslpParams.put("isDownload", "false");
          
          AppAPI appAPI = SDK.getAppAPI();
          // If the call returns null, result stays the initial OK response without url or
          // filename.
          ResponseObject responseObject = appAPI.callASLP(appAPI.getAppContext(sourceAppId), "aslp://com.evvalio.apps.addons.onlinedoc/filePreview", aslpParams);
          if (responseObject != null) {
            if (responseObject.isOk())
            {
              // On success the response carries the preview url and the original file name for the
              // caller.
              String url = responseObject.get("url").toString();
              result.put("url", url);
              result.put("filename", filename);
              if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
                CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "access", "访问报告手册文档");
              }
            }
            else
            {
              result = ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员");
            }
          }
        }
        else
        {
          result = ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员");
        }
      }
    }
    else
    {
      result = ResponseObject.newErrResponse("没有可预览文件");
    }
    return result.toString();
  }
  
  /**
   * Unlike getReportDownloadURL, the temp context always belongs to the process-output app and the
   * zip is always named log.zip, built with zipCompress and the "log" argument.
   */
  public static String getReportLogDownloadURL(String wsId, String id, String profileId, UserContext _uc, String taskName)
    throws Exception
  {
    UtilFile file = OutputAPIManager.getInstance().getFilePath(wsId, id, profileId);
    if (file.exists())
    {
      DCContext dcContext = null;
      DCUtil.getInstance();
      dcContext = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal.output.pr", "output", id, "zip");
      dcContext.setFileName("log.zip");
      File ff = new File(dcContext.getFilePath());
      
      UtilFile.zipCompress(file.getPath(), ff, "log");
      
      dcContext.setSession(_uc);
      if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
        CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "download", "下载报告手册文档日志");
      }
      return dcContext.getDownloadURL();
    }
    return "";
  }

}

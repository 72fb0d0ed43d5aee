/*
 * Turns a report task's output folder into something a user can fetch. getReportDownloadURL and
 * getReportLogDownloadURL zip the folder into a temporary file context of the pr output app and
 * return its download URL, or "" when the folder is missing. doPreviewReport finds a .doc in the
 * folder and asks the online document app over ASLP for a preview URL, returning the string form
 * of a ResponseObject. Each method resolves the folder from workspace, task and profile ids. Each
 * may write an audit entry when the PAL app's IS_RECORD_OP_LOG property is true.
 */
package com.jalmevik.user.apps.app20250109170254.utils;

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

/**
 *  报告文件处理类
 */
public class OutputDCFileProcessor extends AbstFileProcessor implements FileProcessorListener {

    /**
     * 下载报告压缩文件地址
     *
     * @param wsId
     * @param id
     * @param profileId
     * @param _uc
     * @param taskName
     */
    public static String getReportDownloadURL(String wsId, String id, String profileId, UserContext _uc,String taskName) throws Exception {

        // The folder is resolved from the three ids; a missing folder returns "" rather than
        // throwing.
        UtilFile file = OutputAPIManager.getInstance().getFilePath(wsId, id, profileId);

        if (file.exists()) {
            DCContext dcContext = null;
            DCUtil.getInstance();
            // The temp context is keyed by task id with a zip suffix, and its file path is where
            // the archive is written. setFileName sets the name offered to the user, so task name
            // "A" downloads as "A.zip".
            dcContext = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal.output.pr", "output", id, "zip");
            dcContext.setFileName(taskName+".zip");
            File ff = new File(dcContext.getFilePath());
            // 压缩文件夹下所有文件，不包含log，测试步骤结果日志。
            UtilFile.zipCompressExcludeName(file.getPath(), ff, "log,**/config.txt");
            // The user session is set on the context after the archive is written and before its
            // download URL is built.
            dcContext.setSession(_uc);
            // Auditing is skipped unless the PAL property is true; when the property is unset the
            // default false applies.
            if(SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG",false)){
                CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "download","下载报告手册文档");
            }
            return dcContext.getDownloadURL();
        } else return "";
    }

    /**
     *  查找报告doc，进行aslp文档预览
     *
     * @param wsId       工作区ID
     * @param id         报告任务ID
     * @param profileId  文件夹ID
     * @param _uc        用户容器UserContext
     */
    public static String doPreviewReport(String wsId, String id, String profileId, UserContext _uc) throws Exception {

        UtilFile file = OutputAPIManager.getInstance().getFilePath(wsId, id, profileId);
        // Starts as OK and is replaced on each error branch. An empty folder, or a null service
        // reply, leaves it OK with no url.
        ResponseObject result = ResponseObject.newOkResponse();
        // 判断是否存在该文件夹
        if (file.exists()) {
            // 获取文件夹下所有文件
            File[] fileList = file.listFiles();
            if (fileList.length > 0) {
                File docFile = null;
                // 找到doc文件
                for (File file2:fileList){
                    // Only names whose text after the last dot is exactly "doc" match, and the
                    // first one in listFiles order is used.
                    if (file2.isFile() &&"doc".equals(file2.getName().substring(file2.getName().lastIndexOf(".")+1))){
                        docFile=file2;
                        break;
                    }else {
                        continue;
                    }
                }
                // With no .doc file the method returns this error at once and never calls the
                // preview service.
                if (docFile == null) {
                    return  ResponseObject.newErrResponse("没有找到文件").toString();
                }
                //判断 com.evvalio.apps.addons.onlinedoc 是否存在
                if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.onlinedoc")) {

                    // The preview always reads from the pr app, whatever the report's method.
                    String sourceAppId = "com.evvalio.apps.coe.pal.output.pr";  // 指定生成文档所在的应用
                    String filename = docFile.getName();
                    // Points at the doc inside this task's folder under the pr app's output
                    // profile, and is handed to the preview service as is.
                    DCContext sourceDc = new DCContext(_uc, DCProfileManager.getDCProfile(sourceAppId, "output"), sourceAppId,
                            wsId, id, filename );// 生成下载地址的dc
                    //调用aslp://com.evvalio.apps.addons.onlinedoc/filePreview服务，传递sourceDc参数，获得doc在线预览地址：url
                    Map<String, Object> aslpParams = new HashMap<String, Object>();
                    // Most flags are passed as strings, but isEncrypt is a Boolean.
                    aslpParams.put("sid", _uc.getSessionId());
                    aslpParams.put("fileNameOriginal", filename);
                    aslpParams.put("sourceDc", sourceDc);      // 指定文件所在位置
                    aslpParams.put("isShowDefaultToolbar", "false");     //PDF预览是否显示工具栏 true/false
                    aslpParams.put("isEncrypt", true);      //是否加密,true/false
                    aslpParams.put("isCopy", "true");      //是否允许复制,true/false
                    aslpParams.put("isPrint", "false");      //是否允许打印,true/false
                    aslpParams.put("isDownload", "false");      //是否允许下载,true/false
                    AppAPI appAPI = SDK.getAppAPI();
                    // The ASLP call runs in the pr app's context.
                    ResponseObject responseObject = appAPI.callASLP(appAPI.getAppContext(sourceAppId), "aslp://com.evvalio.apps.addons.onlinedoc/filePreview", aslpParams);
                    if (responseObject != null) {
                        if (responseObject.isOk()) {
                            // 获取的URL：
                            String url = responseObject.get("url").toString();
                            // The preview URL is copied together with the file name into the OK
                            // response.
                            result.put("url",url);
                            result.put("filename",filename);
                            if(SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG",false)){
                                CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "access","访问报告手册文档");
                            }
                        } else {
                            result = ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员");
                        }
                    }
                } else {
                    // An inactive online document app produces the same message as a failed
                    // conversion.
                    result = ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员");
                }
            }
        } else {
            result = ResponseObject.newErrResponse("没有可预览文件");
        }
        // Returns the string form of whichever response was set last.
        return result.toString();
    }

    /**
     * 获取报告日志下载地址
     *
     * @param wsId       工作区ID
     * @param id         报告任务ID
     * @param profileId  文件夹ID
     * @param _uc        用户容器参数
     * @param taskName
     */
    public static String getReportLogDownloadURL(String wsId, String id, String profileId,UserContext _uc,String taskName) throws Exception {
        // Resolves the same folder as the report zip.
        UtilFile file = OutputAPIManager.getInstance().getFilePath(wsId, id, profileId);

        if (file.exists()) {
            DCContext dcContext = null;
            DCUtil.getInstance();
            // Same temp context kind and key as the report zip, but always offered as "log.zip".
            dcContext = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal.output.pr", "output", id, "zip");
            dcContext.setFileName("log.zip");
            File ff = new File(dcContext.getFilePath());
            UtilFile.zipCompress(file.getPath(), ff,"log");
            dcContext.setSession(_uc);
            // Uses its own audit text to tell log downloads apart from report downloads.
            if(SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG",false)){
                CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "download","下载报告手册文档日志");
            }
            return dcContext.getDownloadURL();
        } else return "";
    }
}

/*
 * Connects repository models to a remote online document editor. The link methods sign a GET
 * request and return the service's response for an edit or read-only link. The callback methods
 * answer with JSON describing the file and user, a save, a history list or a stored version. A
 * file is found in two steps: getFileIdByPalId picks a matching shape and takes its newest upload
 * row id, then getFileDCContext turns that id into a file context. When no upload row exists,
 * getFileDCContext falls back to a template file. The session id, repository id, file id and
 * encoded name are carried in the link as _w_third_ parameters, the same values the callback
 * methods take as arguments.
 */
package com.jalmevik.user.apps.yiliwps.web;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.formfile.dao.FormFileDao;
import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilNumber;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.LogAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.yiliwps.constant.YiliWpsConst;
import com.jalmevik.user.apps.yiliwps.utils.HttpPostUtil;
import com.jalmevik.user.apps.yiliwps.utils.WPS4Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * getContext() from ActionWeb supplies the session, user id and DC session for most methods;
 * methods that take a sid argument build their UserContext from that sid instead.
 */
public class WpsWeb extends ActionWeb {
    public static final LogAPI logAPI = SDK.getLogAPI();
    public WpsWeb(){

    }

    public WpsWeb(UserContext userContext) {
        super(userContext);
    }

    /**
     * Resolves the attachment id and its file context, then signs and sends a GET to the edit-link
     * endpoint and returns the response body as received. An empty fileId, meaning no matching
     * shape, still gets a context because getFileDCContext then returns the template file.
     */
    public String getWPSOnlineFilePreviewUrl(String palId, String fileName) throws Exception {
        //根据palId查出附件id
        String fileId = getFileIdByPalId(palId);
        //根据附件id取出该附件
        DCContext sourceDc = getFileDCContext(fileId);

        // The app key and secret are set before getSignatureHeaders, which signs the request with
        // them.
        WPS4Util.initAppInfo(YiliWpsConst.AK, YiliWpsConst.SK);

        // The signature covers this path alone, while the request itself goes to HOST + "/open"
        // followed by the same path. The file name is encoded with the one-argument
        // URLEncoder.encode, which uses the platform default charset.
        String url = String.format("/api/edit/v1/files/%s/link?type=%s&_w_third_sid=%s&_w_third_palId=%s&_w_third_queryFileId=%s&_w_third_fname=%s",
                fileId, "w", getContext().getSessionId(),palId,fileId,
                URLEncoder.encode(sourceDc.getFileName()));
        //调用wps接口获取在线编辑链接,GET请求
        Map<String, String> headers = WPS4Util.getSignatureHeaders(url, "GET", null, "application/json");
        logAPI.consoleInfo(">>>>>headers"+headers);
        return HttpPostUtil.sendGetRequest(YiliWpsConst.HOST+"/open" + url, headers);
    }

    /**
     * Follows the same flow as the edit link but calls the preview endpoint with preview_mode set
     * to ordinary, which yields a read-only link.
     */
    public String getWPSOnlineFileReadOnlyUrl(String palId, String fileName) throws Exception {
        String fileId = getFileIdByPalId(palId);
        DCContext sourceDc = getFileDCContext(fileId);

        WPS4Util.initAppInfo(YiliWpsConst.AK, YiliWpsConst.SK);

        String url = String.format("/api/preview/v1/files/%s/link?type=%s&preview_mode=%s&_w_third_sid=%s&_w_third_palId=%s&_w_third_queryFileId=%s&_w_third_fname=%s",
                fileId, "w", "ordinary",getContext().getSessionId(),palId, fileId,
                URLEncoder.encode(sourceDc.getFileName()));
        //调用wps接口获取只读预览链接,GET请求
        Map<String, String> headers = WPS4Util.getSignatureHeaders(url, "GET", null, "application/json");
        logAPI.consoleInfo(">>>>>headers"+headers);
        return HttpPostUtil.sendGetRequest(YiliWpsConst.HOST+"/open" + url, headers);
    }

    /**
     * Builds the file-info reply. The file block holds the id, decoded name, version from
     * sequenceOf, size, current timestamps, a rewritten download URL and read, update and download
     * rights. The user block holds the current user id with write permission.
     */
    public String getFileInfo(String sid, String palId, String fileId, String fileName) {
        String sourceFileName = null;
        try {
            // If decoding throws, sourceFileName stays null and the name field is sent as null.
            sourceFileName = URLDecoder.decode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        DCContext sourceDc = getFileDCContext(fileId);

        JSONObject jsonObject = new JSONObject();
        JSONObject file = new JSONObject();
        JSONObject user = new JSONObject();
        JSONObject user_acl = new JSONObject();
        JSONObject file_Info = new JSONObject();

        try {
            // An empty fileId is the template-file case, and the placeholder id "1" is sent in its
            // place.
            file.put("id", fileId.equals("") ? "1" : fileId);
            file.put("name", sourceFileName);
            file.put("version", sequenceOf(palId));
            //文件大小
            long fileSize = 0;
            if(sourceDc.existFile()){
                fileSize = sourceDc.length();
            }
            // A missing or empty file reports 20 MB (20*1024*1024 = 20971520 bytes) instead of 0.
            file.put("size", fileSize==0?20*1024*1024:fileSize);
            file.put("creator", super.getContext().getUID());
            // Create and modify times are both the current moment in epoch seconds, not stored
            // dates.
            file.put("create_time", System.currentTimeMillis() / 1000L);
            file.put("modifier", super.getContext().getUID());
            file.put("modify_time", System.currentTimeMillis() / 1000L);

            //下载地址
            String downloadUrl = sourceDc.getDownloadURL();
            // Replaces the sid=ck placeholder with the caller's session so the link downloads
            // under that session.
            downloadUrl = downloadUrl.replace("sid=ck", "sid="+sid);
            // Drops the first character and prefixes the configured targetPortal plus "/r". For
            // example, "./df?sid=abc" becomes targetPortal + "/r/df?sid=abc".
            downloadUrl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yiliwps","targetPortal")+"/r" + downloadUrl.substring(1, downloadUrl.length());
            file.put("download_url", downloadUrl);
            file.put("preview_pages",0);
            user_acl.put("read", 1);
            user_acl.put("update", 1);
            user_acl.put("download", 1);
            file.put("user_acl", user_acl);

            user.put("id", super.getContext().getUID());
            user.put("name", super.getContext().getUID());
            user.put("logined", true);
            user.put("permission", "write");
            user.put("avatar_url", "");

            jsonObject.put("user", user);
            jsonObject.put("file", file);

        } catch (JSONException e) {

            e.printStackTrace();
        }
        System.out.println("jsonObject = " + jsonObject);
        return jsonObject.toString();
    }

    /**
     * Overwrites the resolved attachment's stored content with the uploaded file, acting as the
     * user of sid, then replies with JSON for the saved file. On any exception the trace is
     * printed and an empty JSON object is returned.
     */
    public String saveFileInfo( String save_type,String palId, String fileId, String sid,String fileName, File file) {
        UserContext me = UserContext.fromSessionId(sid);
        JSONObject  jsonObject=new JSONObject();
        JSONObject  fileJson=new JSONObject();
        FileInputStream fileInputStream;
        try {
            fileInputStream=new FileInputStream(file);
            DCContext sourceDc = getFileDCContext(fileId);
            // The session comes from sid rather than getContext(), so the write is made as the
            // editing user.
            sourceDc.setSession(me);
            SDK.getDCAPI().write(fileInputStream, sourceDc);

            // The reported id is the first row of the repository's upload rows, newest first, with
            // no shape or file-type filter.
            String querySql = " SELECT ID FROM APP_ACT_COE_PAL_UPFILE WHERE PALREPOSITORYID = ? ORDER BY CREATETIME DESC";
            fileId = DBSql.getString(querySql, new Object[]{palId});


            fileJson.put("id", fileId);
            // The size reported is the length of the uploaded file passed in, not of the stored
            // copy.
            fileJson.put("size", file.length());
            fileJson.put("name", fileName);
            fileJson.put("version",sequenceOf(palId));

            String downloadUrl = sourceDc.getDownloadURL();
            downloadUrl = downloadUrl.replace("sid=ck", "sid="+sid);
            downloadUrl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yiliwps","targetPortal")+"/r" + downloadUrl.substring(1, downloadUrl.length());


            fileJson.put("download_url",downloadUrl);
            jsonObject.put("file",fileJson);
            System.out.println("jsonObject.toString()1 = " + jsonObject.toString());

            return jsonObject.toString();

        } catch (Exception  e) {
            e.printStackTrace();

        }
        System.out.println("jsonObject.toString()2= " + jsonObject.toString());
        return jsonObject.toString();

    }
    /** The file version: the @sequence of the palId, which must name a repository model, as it goes into the script. */
    private int sequenceOf(String palId) {
        // Because of this cache check, only a known repository id reaches the script, where palId
        // is concatenated into the @sequence expression.
        if (PALRepositoryCache.getCache().get(palId) == null) {
            throw new IllegalArgumentException("Unknown repository id");
        }
        // parseInt throws NumberFormatException if the script returns non-numeric text.
        return Integer.parseInt(SDK.getRuleAPI().executeAtScript("@sequence(" + palId + ")"));
    }

    /**
     * Returns a single fixed history entry with a new random id and version 1. It carries the
     * current file's size and raw download URL plus a placeholder user and a message as the name.
     * The URL is not rewritten with sid or a portal prefix.
     */
    public String getHistoryFileInfo(String queryFileId) {

        JSONObject  resultJson=new JSONObject();
        JSONArray   historyArray=new JSONArray();
        JSONObject  fileJson=new JSONObject();
        DCContext sourceDc = getFileDCContext(queryFileId);

        JSONObject  userJson=new JSONObject();
        userJson.put("id","admin");
        userJson.put("name","对不起，暂不支持显示历史版本");
        userJson.put("avatar_url","");

        fileJson.put("id", UUIDGener.getUUID());
        fileJson.put("name", "对不起，暂不支持显示历史版本");
        fileJson.put("version",1);
        fileJson.put("size", sourceDc.getFileLength());
        fileJson.put("download_url",sourceDc.getDownloadURL());
        fileJson.put("create_time",System.currentTimeMillis() / 1000L);
        fileJson.put("modify_time",System.currentTimeMillis() / 1000L);
        fileJson.put("creator", userJson);
        fileJson.put("modifier",userJson);
        historyArray.add(fileJson);

        resultJson.put("histories",historyArray);

        System.out.println("historyArray = " + historyArray.toString());
        return resultJson.toString();
    }

    /**
     * Looks up form-file rows by business object id, field name and ORDERINDEX = version - 1, so
     * version 1 maps to ORDERINDEX 0. A missing boItemName throws NullPointerException at
     * toString(), and a missing version throws when unboxed to int.
     */
    public String getVersionFileInfo(JSONObject params) {
        JSONObject  resultJson=new JSONObject();
        JSONObject  fileJson=new JSONObject();
        String boId = params.getString("boId");
        String boItemName = params.getString("boItemName").toString();
        String sid = params.getString("sid");
        int version = params.getInteger("version");
        UserContext uc = UserContext.fromSessionId(sid);
        String sql = "SELECT * FROM WFC_FORMFILES WHERE BOID=? AND BOFIELDNAME=? AND ORDERINDEX = ? ORDER BY ORDERINDEX DESC";
        List<FormFile> list = DBSql.query(sql, new FormFileDao().rowMapper(), new Object[]{boId, boItemName,version-1});
        // When no row matches, the reply carries an empty "file" object.
        if (null != list && list.size() > 0) {
            FormFile formFile = list.get(0);
            DCContext fileDCContext = SDK.getBOAPI().getFileDCContext(formFile);
            fileDCContext.setSession(uc);
            fileJson.put("id",formFile.getId());
            fileJson.put("name",formFile.getFileName());
            fileJson.put("version",version);
            fileJson.put("size",formFile.getFileSize());
            // The creation date serves as both create and modify time, converted from milliseconds
            // to seconds.
            fileJson.put("create_time",formFile.getCreateDate().getTime() / 1000L);
            fileJson.put("creator",formFile.getCreateUser());
            fileJson.put("modify_time",formFile.getCreateDate().getTime() / 1000L);
            fileJson.put("modifier",formFile.getCreateUser());
            String downloadUrl = fileDCContext.getDownloadURL();
            downloadUrl = downloadUrl.replace("sid=ck", "sid="+sid);
            // Uses the same sid swap and prefixing as getFileInfo, but the root comes from
            // AWSPortalConf.getUrl() instead of the targetPortal property.
            downloadUrl = AWSPortalConf.getUrl()+"/r" + downloadUrl.substring(1, downloadUrl.length());
            fileJson.put("download_url",downloadUrl);
        }
        resultJson.put("file",fileJson);
        return resultJson.toString();
    }
    /**
     * Returns null when an upload row exists but the COE_Upfile profile is not found;
     * checkFileSize tests for that null.
     */
    public DCContext getFileDCContext(String fileId){
        DCContext sourceDc=null;
        String querySql = " SELECT PALREPOSITORYID,SHAPEID,FILETYPE,FILENAME FROM APP_ACT_COE_PAL_UPFILE WHERE ID = ? ORDER BY CREATETIME DESC";
        // An empty or unknown fileId matches no row, which leads to the template branch.
        RowMap model = DBSql.getMap(querySql, new Object[]{fileId});
        if(null!=model){//判断当前附件记录是否存在
            DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "COE_Upfile");
            if(dcProfile!=null){
                // FILETYPE f builds a context under a "file" folder keyed by repository id. Any
                // other type, including the s rows chosen by getFileIdByPalId, is keyed by
                // repository id and shape id.
                if("f".equals(model.getString("FILETYPE"))) {//普通文件附件
                    System.out.println(" >>>>进入普通文件");
                    sourceDc = new DCContext(getContext(), dcProfile, "com.evvalio.apps.coe.pal", "file",
                            model.getString("PALREPOSITORYID"),
                            model.getString("FILENAME"));
                }else{
                    System.out.println(" >>>>进入图型文件");
                    sourceDc = new DCContext(getContext(), dcProfile, "com.evvalio.apps.coe.pal",
                            model.getString("PALREPOSITORYID"),
                            model.getString("SHAPEID"),
                            model.getString("FILENAME"));
                }
            }
        }else{//没有附件记录时，使用模版文件
            System.out.println(" >>>>进入模版文件");
            String repositoryName = "!form-ui-file-";
            // The template is the first SYSTEMFILE attachment of the BO_EU_SYSTEM_DEMO_FILE record
            // whose FILESTATE is true. files.get(0) throws when that record has no files.
            BO bo = SDK.getBOAPI().query("BO_EU_SYSTEM_DEMO_FILE").addQuery("FILESTATE=", true).detail();
            List<FormFile> files = SDK.getBOAPI().getFiles(bo.getId(),"SYSTEMFILE");
            FormFile formFile = files.get(0);

            sourceDc = SDK.getBOAPI().getFileDCContext(formFile,repositoryName);
            sourceDc.setSession(this.getContext());
        }
        return sourceDc;
    }
    /**
     * Loads version 0 of the model's definition, creating it when absent, then passes it through
     * two manager steps: sorting first, then process shape configuration. Each step replaces the
     * definition with the "define" field it returns, and the second result is what is returned. An
     * unknown palId makes plModel null and throws at getId().
     */
    public String getCoeDefinition(String palId) {
        PALRepositoryModel plModel = PALRepositoryCache.getCache().get(palId);
        String repositoryId= plModel.getId();
        String fileName = ShapeUtil.replaceBlank(plModel.getName());
        String wsid = plModel.getWsId();
        String methodId = plModel.getMethodId();

        BaseModel model = CoeDesignerAPIManager.getInstance().getDefinition(palId, 0);
        if (model == null) {
            model = CoeDesignerUtil.createModel(palId, 0);
        }
        CoeDesignerShapeAPIManager manager = CoeDesignerShapeAPIManager.getInstance();
        String define=model.getDefinition();
        JSONObject object = manager.getCoeDefinitionAndSort(define, wsid,  methodId);
        model.setDefinition(object.getString("define"));
        JSONObject obj = manager.getCoeProcessShapeConfig(model.getDefinition(), wsid,  methodId,  palId);

        model.setDefinition(obj.getString("define"));
        model.setFileName(fileName);
        return model.getDefinition();
    }
    /**
     * State true means the file exceeds the limit, and maxFileLength in MB is echoed back. State
     * false means the file is within the limit or has no file context. For example, a limit of
     * "10" gives 10*1024*1024 = 10485760 bytes, and a 12000000-byte file exceeds it.
     */
    public String checkFileSize(String palId){
        ResponseObject ro = ResponseObject.newOkResponse();
        String fileId = getFileIdByPalId(palId);
        DCContext sourceDc = getFileDCContext(fileId);
        if(null==sourceDc){
            ro.put("state", false);
            return ro.toString();
        }
        String fileLength = String.valueOf(sourceDc.length());

        // The limit is read in megabytes from the platform app's wps_export_file_size property and
        // converted to bytes by two multiplications by 1024.
        String maxFileLength = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal","wps_export_file_size");
        String maxFileLength_B=UtilNumber.mul(UtilNumber.mul(maxFileLength,"1024.0"),"1024.0");

        System.out.println(">>fileLength = " + fileLength);
        System.out.println(">>maxFileLength_B = " + maxFileLength_B);

        // Only a strictly positive difference counts as too large, so a file exactly at the limit
        // passes.
        if(Double.parseDouble(UtilNumber.sub(fileLength, maxFileLength_B))>0){
            ro.put("maxFileLength", maxFileLength);
            ro.put("state", true);
        }else{
            ro.put("state", false);
        }

        return ro.toString();
    }

    /**
     * Collects the ids of shapes whose title equals one of four fixed titles, in the order
     * getShapeMessageJson returns them, and uses only the first. Its upload row must belong to
     * this repository and shape and have FILETYPE s, with the newest row taken first. Returns ""
     * when no shape matches.
     */
    public String getFileIdByPalId(String palId){
        List<Map<String, Object>> repositoryFileElements = CoeDesignerUtil.getShapeMessageJson(palId);
        List<Object> ids= repositoryFileElements.stream()
                .filter(map -> "制度".equals(map.get("title"))||
                        "操作指导".equals(map.get("title"))||
                        "工程技术标准".equals(map.get("title"))||
                        "方案".equals(map.get("title")))
                .map(map -> map.get("id"))
                .collect(Collectors.toList());
        //根据id在方案与附件关联表中查询
        if(ids.size()>0){
            String querySql = " SELECT ID FROM APP_ACT_COE_PAL_UPFILE WHERE PALREPOSITORYID = ? AND SHAPEID =? AND FILETYPE=? ORDER BY CREATETIME DESC";
            String fileId = DBSql.getString(querySql, new Object[]{palId,ids.get(0).toString(),"s"});
            System.out.println(">>>>>>>>>>fileId = " + fileId);
            return fileId;
        }else{
            return "";
        }
    }


}

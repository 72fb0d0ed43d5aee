/*
 * Serves the web actions for attachments of process-repository models, which come in two kinds:
 * files attached to a whole model (type "f") and files attached to one shape (type "s"). The
 * upload handlers insert an UpFileDao row and move the uploaded file from the "tmp" DC profile
 * into the "COE_Upfile" profile; addUpFile does this move only in high-security mode, while
 * addUpFile2 always does it. The delete handlers remove the rows first and then the stored file,
 * together with a sibling PDF and a directory named after it. The listing methods build SQL
 * where-fragments, pass every outside value through escapeSql, and add a download URL taken from
 * getDCContext. getDCContext and getTmpDCContext use the same path layout, so one model maps to
 * the same relative location in both profiles.
 */
package com.jalmevik.user.apps.integration.web;

import com.evvalio.apps.coe.pal.cooperation.CoeCooperationAPIManager;
import com.evvalio.apps.coe.pal.log.CoEOpLogAPI;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.output.OutputAPIManager;
import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.dao.UpFileDao;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.utils.IOUtils;

/**
 * Each instance is bound to one UserContext. Every DC context, audit log entry and permission
 * check made by its methods runs as that user.
 */
public  class  UpfileWeb extends ActionWeb{

	
	
	/**
	 * Holds the same context that was passed to super. Audit logging, cooperation permissions,
	 * security filters and the output-report DC contexts read it here, while other code calls
	 * super.getContext().
	 */
	private UserContext _uc;
	public UpfileWeb(UserContext userContext) {
		super(userContext);
		_uc =userContext;
	}
	//附件集合pal.pl.level.upfile.portal.htm
	@Deprecated
	public String upFilePortalHtml(String pl_uuid,String shape_uuid,String type) {
		// The model must be present in the repository cache, because its publish flag is read at
		// the end as "readonly".
		PALRepositoryModel model =PALRepositoryCache.getCache().get(pl_uuid);
		Map<String, Object> macroLibraries=new HashMap<String, Object>();
		macroLibraries.put("sid", super.getContext().getSessionId());
		macroLibraries.put("pl_uuid", pl_uuid);
		macroLibraries.put("shape_uuid", shape_uuid);
		macroLibraries.put("type", type);
		macroLibraries.put("repositoryName",  "tmp");
		
        // In high-security mode, securityOptions lists only the levels the current user may
        // assign. Each key of the security map is parsed as an integer level and dropped when
        // hasSecurityLevel denies it.
        if (HighSecurityUtil.isON()) {// 是否开启三员管理
            macroLibraries.put("isHighSecurity", true);
        	HashMap securityMap = HighSecurityUtil.getObjSecurityMap();
        	
            Set<String> entrySet = securityMap.keySet();
            // Entries are removed through the iterator rather than through the map, so the key set
            // can change during the loop without a ConcurrentModificationException.
            Iterator<String> iterator = entrySet.iterator();
            UserContext userContext = DispatcherRequest.getUserContext();
            while(iterator.hasNext()) {
            	String next = iterator.next();
            	PALRepositoryModel plModel = null;
            	// The repository model takes part in the level check only when fileSecuritySwitch
            	// is on. Otherwise null is passed and the level is judged for the user alone.
            	if (HighSecurityUtil.fileSecuritySwitch()) {
            		plModel = model;
				}
            	// The map keys must be numeric strings; any other key throws
            	// NumberFormatException.
            	boolean hasSecurityLevel = HighSecurityUtil.hasSecurityLevel(userContext,Integer.parseInt(next),plModel);
            	if (!hasSecurityLevel) {
					iterator.remove();
            	}
            }
        	// This is serialized after filtering, so the page receives only the levels that
        	// remain.
        	macroLibraries.put("securityOptions", JSON.toJSONString(securityMap));
        }
		macroLibraries.put("appId", "com.evvalio.apps.coe.pal");
		macroLibraries.put("userId", super.getContext().getUID());
		macroLibraries.put("readonly",model.isPublish());
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.pl.level.upfile.portal.htm", macroLibraries);
	}
/**
 * Returns the architecture-level properties of the parent process for a KPI model. Only methodId
 * "control.kpi" with a non-empty ext2 produces a map; every other case puts an empty string under
 * the same key.
 */
public String processlevelGetPerformance(String uuid,UserContext uc,String methodId){
		ResponseObject ro=ResponseObject.newOkResponse();
		if(methodId.equals("control.kpi")){
		PALRepositoryModel palModel=PALRepositoryCache.getCache().get(uuid);
		String ext2=palModel.getExt2();
		if(UtilString.isNotEmpty(ext2)){
			// ext2 is taken as a bracketed, comma-separated list. Example: "[a, p-uuid, c]" loses
			// its first and last characters, then splits into "a", " p-uuid" and " c". get(1)
			// gives " p-uuid", which is trimmed before lookup. A list with fewer than two items
			// throws IndexOutOfBoundsException.
			List<String> datalist=Arrays.asList(ext2.substring(1, ext2.length()-1).split(","));
			String parentId=datalist.get(1).toString();
			Map<String, String> methodValueAttrsMap = new HashMap<String, String>();
			PALRepositoryModel parentpalModel=PALRepositoryCache.getCache().get(parentId.trim());
			PALRepositoryPropertyDao repositoryPropertyDao =new PALRepositoryPropertyDao();
			// Loads the stored properties of the parent model. Only the three
			// Process_Architecture_L1 to L3 ids are copied; if the same id appears twice, the
			// later value wins.
			List<PALRepositoryPropertyModel> oldPropertyList=repositoryPropertyDao.getPropertysByPlid(parentId.trim(), "");
			if (oldPropertyList!=null&&oldPropertyList.size()>0) {
				for (PALRepositoryPropertyModel propertyModel : oldPropertyList) {
					if(propertyModel.getPropertyId().equals("Process_Architecture_L1")){
						methodValueAttrsMap.put(propertyModel.getPropertyId(), propertyModel.getPropertyValue());
					}
					if(propertyModel.getPropertyId().equals("Process_Architecture_L2")){
						methodValueAttrsMap.put(propertyModel.getPropertyId(), propertyModel.getPropertyValue());
					}
					if(propertyModel.getPropertyId().equals("Process_Architecture_L3")){
						methodValueAttrsMap.put(propertyModel.getPropertyId(), propertyModel.getPropertyValue());
					}
				}
				
			}	
			// The parent must be in the repository cache, since its name is always added.
			methodValueAttrsMap.put("Associated_process_name", parentpalModel.getName());
			ro.put("methodValueAttrsMap", methodValueAttrsMap);
		}else{
			ro.put("methodValueAttrsMap","");
		}
		}else{
			ro.put("methodValueAttrsMap","");
		}
		return ro.toString();
	}
	//添加附件pal.pl.level.upfile.portal.htm
	public String addUpFile(String pl_uuid,String shape_uuid,String type,String download,String fileName,String securityLevel){
		// Records one uploaded attachment. When high-security mode is off the file is not moved;
		// if the insert then fails, the copy at the getDCContext location is deleted instead.
		UpfileModel model=new UpfileModel();
		UpFileDao dao=new UpFileDao();
		ResponseObject r =null;
		model.setUuid(UUIDGener.getUUID());
		model.setPl_uuid(pl_uuid);
		model.setShape_uuid(shape_uuid);
		// "1" enables download; any other value, including null, stores 0.
		model.setDownload("1".equals(download)?1:0);
        model.setCreateUser(super.getContext().getUID());
		model.setCreateTime(new Timestamp(System.currentTimeMillis()));
		// The request value "file" becomes stored type "f" for a model attachment, and anything
		// else becomes "s" for a shape attachment. getDCContext and getTmpDCContext choose the
		// storage path from this type.
		if("file".equals(type)){
			model.setType("f");
		}else{
			model.setType("s");
		}
		model.setFileName(fileName);
		// Read once, so the level requirement and the move decision below both use the same
		// setting.
		boolean on = HighSecurityUtil.isON();
		if(on) {
			// In high-security mode an empty level discards the temporary upload and returns an
			// error before any row exists. A non-numeric level throws NumberFormatException at the
			// parse below.
			if (securityLevel.equals("")) {
				removeTmpFile(model);
				r = ResponseObject.newErrResponse().msg("");
				return r.toString();
			}
			model.setSecurityLevel(Integer.parseInt(securityLevel));
		}

		// The row is inserted before the file is moved, so a failed move can be undone by deleting
		// the row.
		if(dao.create(model)>0){//添加成功后移动临时文件
			if(on) {
				try {
					// moveTmpFileToCOE wraps every failure in a RuntimeException. The row is then
					// deleted, so no record points at a file that never arrived.
					moveTmpFileToCOE(model);
				} catch (RuntimeException e) {
					dao.delete(model.getUuid());
					r = ResponseObject.newErrResponse().msg("");
					return r.toString();
				}
			}
			r = ResponseObject.newOkResponse().msg("");
			r.put("uuid", model.getUuid());
			// Audit entries are written only when the app property IS_RECORD_OP_LOG is true
			// (default false). The message text depends on whether this is a model or a shape
			// attachment.
			if(SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
				if("f".equals(model.getType())) {
					CoEOpLogAPI.auditOkOp(_uc, "PAL模型管理", "upload", "上传模型附件");
				}else {
					CoEOpLogAPI.auditOkOp(_uc, "PAL模型管理", "upload", "上传模型形状附件");
				}
			}
			return  r.toString();
		}
		
		// Reached only when create returned 0 or less.
		DCContext dcContext = getDCContext(model);//保存失败后删除已上传文件
		if(dcContext!=null){
			dcContext.delete();
		}
		r = ResponseObject.newErrResponse().msg("");
		return  r.toString();
	}
	
	/**
	 * 批量添加附件
	 * @param pl_uuid
	 * @param shape_uuid
	 * @param type
	 * @param download
	 * @param files
	 * @return
	 */
	public String addUpFile2(String pl_uuid,String shape_uuid,String type,String download,String files){
		// Batch upload. files is a JSON array of objects carrying "name" and "securityLevel".
		// Every inserted item is moved from tmp whether or not high-security mode is on. Items
		// whose insert or move fails are skipped, and the response lists only the uuids that
		// succeeded.
		JSONArray uuids = new JSONArray();
		UpFileDao dao=new UpFileDao();
		ResponseObject r =ResponseObject.newOkResponse();
		JSONArray fileArr = JSONArray.parseArray(files);
		for (int i = 0; i < fileArr.size(); i++) {
			JSONObject fileObj = fileArr.getJSONObject(i);
			String fileName = fileObj.getString("name");
			String securityLevel = fileObj.getString("securityLevel");
			UpfileModel model=new UpfileModel();
			model.setUuid(UUIDGener.getUUID());
			model.setPl_uuid(pl_uuid);
			model.setShape_uuid(shape_uuid);
			model.setDownload("1".equals(download)?1:0);
			model.setCreateUser(super.getContext().getUID());
			model.setCreateTime(new Timestamp(System.currentTimeMillis()));
			if("file".equals(type)){
				model.setType("f");
			}else{
				model.setType("s");
			}
			model.setFileName(fileName);
			// The mode is checked for each item. In high-security mode a missing or non-numeric
			// level throws and ends the batch; items saved before that one stay saved.
			boolean on = HighSecurityUtil.isON();
			if(on) {
				model.setSecurityLevel(Integer.parseInt(securityLevel));
			}
			
			if(dao.create(model)>0){//添加成功后移动临时文件
				try {
					// A failed move deletes this row and continues with the next item, so one bad
					// file does not stop the batch.
					moveTmpFileToCOE(model);
				} catch (RuntimeException e) {
					dao.delete(model.getUuid());
					continue;
				}
				uuids.add(model.getUuid());
				if(SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
					if("f".equals(model.getType())) {
						CoEOpLogAPI.auditOkOp(_uc, "PAL模型管理", "upload", "上传模型附件");
					}else {
						CoEOpLogAPI.auditOkOp(_uc, "PAL模型管理", "upload", "上传模型形状附件");
					}
				}
			}
		}
		// This holds only items whose row and file move both succeeded, in input order.
		r.put("uuids", uuids);
		return  r.toString();
	}
	
	/**
	 * 添加附件失败 删除临时文件
	 * @param model
	 */
	private void removeTmpFile(UpfileModel model) {
		// Clears a temporary upload together with its derived files: a PDF and a directory named
		// after the base name. Example: "plan.docx" gives dirName "plan" and postfix ".docx", so
		// path+"plan.pdf" and the directory path+"plan" are removed before the file itself. A name
		// without a dot makes substring throw; that exception is only printed, and nothing is
		// deleted.
		DCContext dcContext = getTmpDCContext(model);
		if(dcContext != null){
			try {
				String path = dcContext.getPath();
				String fName = model.getFileName();
				String dirName = fName.substring(0, fName.lastIndexOf("."));
				String postfix = fName.substring(fName.lastIndexOf("."));
				// For a ".pdf" upload the PDF step is skipped, because the file is itself the PDF
				// and dcContext.delete() removes it.
				if(!postfix.equals(".pdf")) {
					UtilFile pdfFile = new UtilFile(path + dirName + ".pdf");
					if(pdfFile.exists()) {
						UtilFile.removeFile(pdfFile);
					}
				}
				UtilFile dir = new UtilFile(path + dirName);
				if(dir.exists() && dir.isDirectory()) {
					UtilFile.removeFile(dir);
				}
				// The original file is deleted last, after its derived files.
				dcContext.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 添加附件成功后移动临时文件到DC
	 * @param model
	 */
	private void moveTmpFileToCOE(UpfileModel model) {
		// Both contexts come from the same model and the same path layout, so the file keeps its
		// relative location. If either profile is missing, nothing happens and no exception is
		// raised.
		DCContext tmpContext = getTmpDCContext(model);
		DCContext coeContext = getDCContext(model);
		if(tmpContext != null && coeContext != null){
			String tmpPath = tmpContext.getPath();
			String coePath = coeContext.getPath();
			String fName = model.getFileName();
			try {
				File tmpFile = new File(tmpPath+fName);
				File coeFile = new File(coePath+fName);
				// Canonical resolution turns names that contain separators or ".." into paths
				// outside the directory, which are rejected. Example: fName "../x.doc" resolves to
				// the parent of tmpPath, so the check fails and IOException is thrown.
				if (!isDirectChild(new File(tmpPath), tmpFile) || !isDirectChild(new File(coePath), coeFile)) {
					throw new IOException("invalid file name");
				}
				UtilFile.moveFile(tmpFile, coeFile);
			} catch (Exception e) {
				e.printStackTrace();
				// Rethrown unchecked so that addUpFile and addUpFile2 can catch it and delete the
				// row they just inserted.
				throw new RuntimeException(e);
			}
		}
	}
	//pal.pl.level.upfile.portal.htm  这样的一个页面。 删除文件
	public String delete(String uuid){
		// The row is read before it is deleted, because its type and path are needed afterwards
		// for the audit message and the file cleanup.
		UpFileDao upFileDao = new UpFileDao();
		UpfileModel upfileModel=upFileDao.get(uuid);
		ResponseObject r =null;
		int delete = upFileDao.delete(uuid);
		// When no row is deleted, the method still returns an OK response and touches no files.
		if(delete>0){
            //调用操作日志接口
			if(SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
				if("f".equals(upfileModel.getType())) {
					CoEOpLogAPI.auditOkOp(_uc, "PAL模型管理", "delete", "删除模型附件");
				}else {
					CoEOpLogAPI.auditOkOp(_uc, "PAL模型管理", "delete", "删除模型形状附件");
				}
			}
			//删除文件，也就是DC的数据
			DCContext dcContext = getDCContext(upfileModel);
			if(dcContext != null){
				try {
					String path = dcContext.getPath();
					String fileName = upfileModel.getFileName();
					String dirName = fileName.substring(0, fileName.lastIndexOf("."));
					String postfix = fileName.substring(fileName.lastIndexOf("."));
					if(!postfix.equals(".pdf")) {
						UtilFile pdfFile = new UtilFile(path + dirName + ".pdf");
						if(pdfFile.exists()) {
							UtilFile.removeFile(pdfFile);
						}
					}
					UtilFile dir = new UtilFile(path + dirName);
					if(dir.exists() && dir.isDirectory()) {
						UtilFile.removeFile(dir);
					}
					dcContext.delete();
				} catch (Exception e) {
					e.printStackTrace();
					// If file removal fails, the row is re-inserted from the model read earlier,
					// so the record and the stored file stay in step. This error path returns
					// toDataString() rather than toString().
					upFileDao.create(upfileModel);
					r = ResponseObject.newErrResponse().msg("");
					return  r.toDataString();
				}

				r = ResponseObject.newOkResponse().msg("");
				// The uuid is returned only when file cleanup ran, which means the COE_Upfile
				// profile exists.
				r.put("uuid", upfileModel.getUuid());
				return r.toString();
			}

			r = ResponseObject.newOkResponse().msg("");
			return r.toString();
		}
		r = ResponseObject.newOkResponse().msg("");
		return r.toString();
	}
	//在线预览
	public String readFile(String uuid) {
		// Online preview goes through two ASLP calls to the online-document app: getSupportType
		// supplies the convertible types, and filePreview supplies a viewer URL. Types it cannot
		// convert get the plain download URL plus a noSupport flag.
		UserContext me = super.getContext();
		ResponseObject ro = ResponseObject.newOkResponse();
		UpFileDao upfileDao = new UpFileDao();
		UpfileModel upfileModel = upfileDao.get(uuid);
		DCContext dcContext = getDCContext(upfileModel);
		String fileName = upfileModel.getFileName();


		AppAPI appAPI = SDK.getAppAPI();
		// When the online-document app is inactive, an error is returned and no download URL is
		// offered.
		if(appAPI.isActive("com.evvalio.apps.addons.onlinedoc")) {
			String support = "";
			//调用接口，判断是否支持转换
			Map<String, Object> params1 = new HashMap<String, Object>();
			params1.put("sid", me.getSessionId());
			String aslp1 = "aslp://com.evvalio.apps.addons.onlinedoc/getSupportType";
			ResponseObject responseObject1 = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.coe.pal"), aslp1, params1);
			// A null response leaves support empty, so a file with a non-empty suffix falls to the
			// unsupported branch. A non-OK response returns that response's message at once.
			if (responseObject1 != null) {
				if(responseObject1.isOk()) {//返回的可转换类型
					if (responseObject1.toJsonObject().get("data") != null ) {
						support = (responseObject1.toJsonObject().getJSONObject("data")).optString("supportType");
					}
				}else {
					return ResponseObject.newErrResponse(responseObject1.getMsg()).toString();
				}
			}
			//文件的后缀
			String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);
			//查看是否包含后缀
			if(support.contains(suffix)) {


				String aslp = "aslp://com.evvalio.apps.addons.onlinedoc/filePreview";
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("sid", me.getSessionId());
				//文件名称，含后缀
				params.put("fileNameOriginal", fileName);
				//来源的DCcontext
				params.put("sourceDc", dcContext);

				//是否显示原生工具栏，true：就显示原生工具栏
				params.put("isShowDefaultToolbar", true);
				// 是否显示复制（+显示下一页）
				params.put("isCopy", true);
				// 是否显示打印
				params.put("isPrint", true);
				// 是否显示下载
				if(upfileModel.getDownload() == 1){
					params.put("isDownload", true);
				}else{
					params.put("isDownload", false);
				}
				//是否显示返回按钮
				params.put("isShowBackbtn", false);
				//是否需要打开加密
				params.put("isEncrypt", false);
				ResponseObject responseObject = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.coe.pal"), aslp, params);
				if (responseObject != null) {
					if (responseObject.isOk()) {
						// An OK preview response must carry "url"; without it,
						// get("url").toString() throws.
						String url = responseObject.get("url").toString();
						ro.put("url", url);
						//调用操作日志接口
						if(SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
							if("f".equals(upfileModel.getType())) {
								CoEOpLogAPI.auditOkOp(_uc, "PAL模型管理", "access", "访问模型文件附件");
							}else {
								CoEOpLogAPI.auditOkOp(_uc, "PAL模型管理", "access", "访问模型形状附件");
							}
						}
					} else {
						ro = ResponseObject.newErrResponse(responseObject.getMsg());
					}
				}
			}else {//不支持
				// Unsupported types return the plain DC download URL with noSupport set, so the
				// page can offer a download instead.
				ro.put("url", dcContext.getDownloadURL());
				ro.put("noSupport", true);
			}
		}else {
			ro = ResponseObject.newErrResponse("文档转换服务不可用");
		}
	    	return ro.toString();
	}
	
	/**
	 * Builds a zip holding the selected attachments and the task's output-report .doc. Unlike
	 * readZipFileDownLoad, the zip name has a prefix, each attachment is placed in a subfolder
	 * named after the report file, and attachments therefore need taskId to point at a folder
	 * containing a .doc. methodId "process.scheme" maps to the zd output app.
	 */
	public String readZipFileDownLoad2(String splitId, String toolbarname, String taskId,String methodId) throws Exception {
		super.getContext();
		ResponseObject ro = ResponseObject.newOkResponse();
		UpFileDao upfileDao = new UpFileDao();

		try{

			// The millisecond timestamp names a fresh working folder for each request; two
			// requests in the same millisecond would share one folder.
			long times = System.currentTimeMillis();

			// 压缩包名称
			String zipName = "批量下载"+toolbarname+".zip";
			// 存放目录
			String targetDir = AWSServerConf.getProperty("dc.path") + File.separator + "com.evvalio.apps.coe.pal"
					+ File.separator+ "tmp/grouppackage/zip"+times+"/";

			File targetFileDir = new File(targetDir);
			if (!targetFileDir.exists()) {
				targetFileDir.mkdirs();
			}
			// Rejects a toolbarname that would place the zip outside targetDir. Example: "a/b"
			// puts the zip in a subfolder, so its parent differs and an error is returned.
			if (!isDirectChild(targetFileDir, new File(targetDir + zipName))) {
				return ResponseObject.newErrResponse().toString();
			}


			// 0.区分附件和输出的数据压缩包
			// 1:附件

			// 循环切割id ,查询后获取小文件后下载
			if(UtilString.isNotEmpty(splitId)){
				// Splitting "a,,b" yields an empty element, which is looked up like any other
				// uuid.
				String[] uuidSpilt = splitId.split(",");

				if(uuidSpilt.length > 0){
					for (String oneuuid : uuidSpilt) {

						UpfileModel upfileModel = upfileDao.get(oneuuid); // 查询mode

						DCContext dcContext = getDCContext(upfileModel);

						String filemodelName = null;

						// The task is looked up again for each attachment with the same taskId.
						// Its report folder supplies the subfolder name.
						OutputTaskModel model = new OutputTask().getTaskReportById(taskId);
						if (model == null) {
							return ResponseObject.newErrResponse("没有找到文件").toString();
						}
						// 文件路径
						UtilFile file = OutputAPIManager.getInstance().getFilePath(model.getWsId(), taskId, model.getProfileId());
						// 文件存在
						if (file.exists()) {
							File[] fileList = file.listFiles();
							if(fileList.length>0){
								File docFile = null;
								for (File file2 : fileList) {
									// Takes the first plain file whose extension is exactly "doc",
									// case-sensitive, so "report.docx" and "REPORT.DOC" are not
									// picked.
									if (file2.isFile() && "doc".equals(file2.getName().substring(file2.getName().lastIndexOf(".") + 1))) {
										docFile = file2;
										break;
									}
								}
								if (docFile == null) {
									return ResponseObject.newErrResponse("没有找到文件").toString();
								} else {
									filemodelName =  docFile.getName();
								}
							}
						}
						// Also covers a report folder that is missing or empty, where
						// filemodelName stays null.
						if(!UtilString.isNotEmpty(filemodelName)){
							return ResponseObject.newErrResponse("没有找到文件").toString();
						}

						// Example: "report.doc" becomes "report", so the attachments go under
						// targetDir + separator + "report_file" + separator.
						filemodelName = filemodelName.substring(0, filemodelName.lastIndexOf("."));// 后台模型名称

						//写入临时文件中
						String bdir = targetDir+File.separator+filemodelName+"_file"+File.separator;

						File targetFile1 = new File(bdir);

						if (!targetFile1.exists()) {
							targetFile1.mkdirs();
						}

						File targetFile = new File(bdir + dcContext.getFileName());

						// FileOutputStream truncates an existing file, so two attachments with the
						// same file name leave only the later one's content.
						if (!targetFile.exists()) {
							targetFile.createNewFile();
						}
						OutputStream out = new FileOutputStream(targetFile);

						// 获取解密后的文件流
						InputStream in = DCUtil.decryptFile(dcContext);
						if (in == null) {
							String msg = "+ dcContext.getFileName() + ";
							if (dcContext.getDCMessage() != null) {
								msg = dcContext.getDCMessage().getMessage();
							}
							return ResponseObject.newErrResponse(msg).toString();
						}
						// Both streams are closed in the normal path. closeQuietly in finally also
						// releases them when copy throws, without masking the original exception.
						try {
							IOUtils.copy(in, out);
							in.close();
							out.close();
						} finally {
							IOUtils.closeQuietly(in);
							IOUtils.closeQuietly(out);
						}



					}
				}
			}

			// 输出报告
			if(UtilString.isNotEmpty(taskId)){
				OutputTaskModel model = new OutputTask().getTaskReportById(taskId);
				if (model != null) {
					try {
						// doc文件路径
						UtilFile file = OutputAPIManager.getInstance().getFilePath(model.getWsId(), taskId, model.getProfileId());
						// 文件存在
						if (file.exists()) {
							File[] fileList = file.listFiles();
							if(fileList.length>0){
								File docFile = null;
								for (File file2 : fileList) {
									if (file2.isFile() && "doc".equals(file2.getName().substring(file2.getName().lastIndexOf(".") + 1))) {
										docFile = file2;
										break;
									}
								}
								if (docFile == null) {
									return ResponseObject.newErrResponse("没有找到文件").toString();
								}

								// 根据方法确定输出应用
								String sourceAppId = null;
								// These checks run in sequence, so the last match decides:
								// "data.form" gives bd, any id containing "process." other than
								// "process.scheme" gives pr, and "control.policy" or
								// "process.scheme" gives zd. Example: "process.scheme" skips the
								// second check and is then set to zd by the third. Other ids leave
								// sourceAppId null.
								if(methodId.equals("data.form")) {
									sourceAppId="com.jalmevik.user.apps.coe.pal.output.bd";
								}
								if(methodId.indexOf("process.")>-1 && !methodId.equals("process.scheme")) {
									sourceAppId="com.evvalio.apps.coe.pal.output.pr";
								}
								if(methodId.equals("control.policy")||methodId.equals("process.scheme")) {
									sourceAppId="com.jalmevik.user.apps.coe.pal.output.zd";
								}
								String filename = docFile.getName();
								// The report is read through the output app's "output" DC profile,
								// keyed by wsId, taskId and file name, not straight from the
								// listed file, so decryption applies.
								DCContext sourceDc = new DCContext(_uc, DCProfileManager.getDCProfile(sourceAppId, "output"), sourceAppId, model.getWsId(), taskId, filename);
								
								File targetFile = new File(targetDir+filename);
								if (!targetFile.exists()) {
									targetFile.createNewFile();
								}
								OutputStream out = new FileOutputStream(targetFile);
								InputStream in = DCUtil.decryptFile(sourceDc);
								if (in == null) {
									String msg = "+ dcContext.getFileName() + ";
									if (sourceDc.getDCMessage() != null) {
										msg = sourceDc.getDCMessage().getMessage();
									}
									return ResponseObject.newErrResponse(msg).toString();
								}
								try {
									IOUtils.copy(in, out);
									in.close();
									out.close();
								} finally {
									IOUtils.closeQuietly(in);
									IOUtils.closeQuietly(out);
								}
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
						return  ResponseObject.newErrResponse().toString();
					}
				}
			}

			// 压缩成zip包
			UtilFile.zipCompress(targetDir, new File(targetDir+zipName));


			// 将其他文件删除，只保留1个
			File[] files = targetFileDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if(name.equals(zipName)){
						return false;
					}
					return true;
				}
			});

			for (File file : files) {
				try {
					file.delete();
				} catch (Exception e) {
				}
			}




			// Addresses the zip through the "tmp" DC profile as repository "grouppackage", group
			// "zip"+times. The URL works only if that profile resolves to the folder under dc.path
			// that was written above.
			DCContext zipDcContext = new DCContext(getContext(),DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "tmp"), "com.evvalio.apps.coe.pal", "grouppackage", "zip"+times, zipName);
			// The relative "./" prefix is removed from the DC URL, and the result is anchored at
			// the portal URL under "/r/".
			String downUrl = SDK.getConfAPI().getPortalUrl() + "/r/" + zipDcContext.getDownloadURL().replace("./", "");

			ro.put("url", downUrl);
			return ro.toString();
		}catch(Exception e){

			e.printStackTrace();
			// Falls back to the cause's message when the exception has none.
			return ResponseObject.newErrResponse(e.getMessage()==null?e.getCause().getMessage():e.getMessage()).toString();
		}
	}
	
	
	/**
	 * Flat variant of readZipFileDownLoad2. The zip is named toolbarname + ".zip", attachments are
	 * written straight into the folder root, and they do not depend on taskId. Any methodId
	 * containing "process." maps to the pr output app.
	 */
	public String readZipFileDownLoad(String splitId,String toolbarname,String taskId,String methodId) throws Exception {
		super.getContext();
		ResponseObject ro = ResponseObject.newOkResponse();
		UpFileDao upfileDao = new UpFileDao();

		try{

			long times = System.currentTimeMillis();

			// 压缩包名称
			String zipName = toolbarname+".zip";
			// 存放目录
			String targetDir = AWSServerConf.getProperty("dc.path") + File.separator + "com.evvalio.apps.coe.pal"
					+ File.separator+ "tmp/grouppackage/zip"+times+"/";


			File targetFileDir = new File(targetDir);
			if(!targetFileDir.exists()){
				targetFileDir.mkdirs();
			}
			if (!isDirectChild(targetFileDir, new File(targetDir + zipName))) {
				return ResponseObject.newErrResponse().toString();
			}


			// 0.区分附件和输出的数据压缩包
			// 1:附件

			// 循环切割id ,查询后获取小文件后下载
			if(UtilString.isNotEmpty(splitId)){
				String[] uuidSpilt = splitId.split(",");

				if(uuidSpilt.length > 0){
					for (String oneuuid : uuidSpilt) {
						UpfileModel upfileModel = upfileDao.get(oneuuid); // 查询mode
						DCContext dcContext = getDCContext(upfileModel);

						// Attachments sharing a file name overwrite one another here, because all
						// of them go into the same folder root.
						File targetFile = new File(targetDir + dcContext.getFileName());

						if (!targetFile.exists()) {
							targetFile.createNewFile();
						}
						OutputStream out = new FileOutputStream(targetFile);
						// 获取解密后的文件流
						InputStream in = DCUtil.decryptFile(dcContext);
						if (in == null) {
							String msg = "+ dcContext.getFileName() + ";
							if (dcContext.getDCMessage() != null) {
								msg = dcContext.getDCMessage().getMessage();
							}
							return ResponseObject.newErrResponse(msg).toString();
						}
						try {
							IOUtils.copy(in, out);
							in.close();
							out.close();
						} finally {
							IOUtils.closeQuietly(in);
							IOUtils.closeQuietly(out);
						}
						
					
						
					}
				}
			}

			// 2：输出报告
			if(UtilString.isNotEmpty(taskId)){
				OutputTaskModel model = new OutputTask().getTaskReportById(taskId);
				if (model != null) {
					try {
						// doc文件路径
						UtilFile file = OutputAPIManager.getInstance().getFilePath(model.getWsId(), taskId, model.getProfileId());
						// 文件存在
						if (file.exists()) {
							File[] fileList = file.listFiles();
							if(fileList.length>0){
								File docFile = null;
								for (File file2 : fileList) {
									if (file2.isFile() && "doc".equals(file2.getName().substring(file2.getName().lastIndexOf(".") + 1))) {
										docFile = file2;
										break;
									}
								}
								if (docFile == null) {
									return ResponseObject.newErrResponse("没有找到文件").toString();
								}

								// 根据方法确定输出应用
								String sourceAppId = null;
								if(methodId.equals("data.form")) {
									sourceAppId="com.jalmevik.user.apps.coe.pal.output.bd";
								}
								// Unlike readZipFileDownLoad2, "process.scheme" stays with pr
								// here; only "control.policy" moves on to zd.
								if(methodId.indexOf("process.")>-1) {
									sourceAppId="com.evvalio.apps.coe.pal.output.pr";
								}
								if(methodId.equals("control.policy")) {
									sourceAppId="com.jalmevik.user.apps.coe.pal.output.zd";
								}
								String filename = docFile.getName();
								DCContext sourceDc = new DCContext(_uc, DCProfileManager.getDCProfile(sourceAppId, "output"), sourceAppId, model.getWsId(), taskId, filename);
								File targetFile = new File(targetDir+filename);
								if (!targetFile.exists()) {
									targetFile.createNewFile();
								}
								OutputStream out = new FileOutputStream(targetFile);
								InputStream in = DCUtil.decryptFile(sourceDc);
								if (in == null) {
									String msg = "+ dcContext.getFileName() + ";
									if (sourceDc.getDCMessage() != null) {
										msg = sourceDc.getDCMessage().getMessage();
									}
									return ResponseObject.newErrResponse(msg).toString();
								}
								try {
									IOUtils.copy(in, out);
									in.close();
									out.close();
								} finally {
									IOUtils.closeQuietly(in);
									IOUtils.closeQuietly(out);
								}
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
						return  ResponseObject.newErrResponse().toString();
					}
				}
			}

			// 压缩成zip包
			UtilFile.zipCompress(targetDir, new File(targetDir+zipName));


			// 将其他文件删除，只保留1个
			File[] files = targetFileDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if(name.equals(zipName)){
						return false;
					}
					return true;
				}
			});

			for (File file : files) {
				try {
					file.delete();
				} catch (Exception e) {
				}
			}




			DCContext zipDcContext = new DCContext(getContext(),
					DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "tmp"), "com.evvalio.apps.coe.pal", "grouppackage", "zip"+times, zipName);
			String downUrl = SDK.getConfAPI().getPortalUrl() + "/r/" + zipDcContext.getDownloadURL().replace("./", "");

			ro.put("url", downUrl);
			return ro.toString();
		}catch(Exception e){

		e.printStackTrace();
		return ResponseObject.newErrResponse(e.getMessage()==null?e.getCause().getMessage():e.getMessage()).toString();
	}
	}
	
	
	// 单个pal文件下载
	public String coePALProcessSingleFileDownload(String fileId) throws Exception {
		// Returns an absolute portal download URL for one attachment, built the same way as the
		// zip URLs.
		ResponseObject ro = ResponseObject.newOkResponse();

		UpFileDao upfileDao = new UpFileDao();

		// 查询mode
		UpfileModel upfileModel = upfileDao.get(fileId);
		
		DCContext dcContext = getDCContext(upfileModel);
		
		// 文件下载
		String downUrl = SDK.getConfAPI().getPortalUrl() + "/r/" + dcContext.getDownloadURL().replace("./", "");
		ro.put("url", downUrl);
		return ro.toString();
	}
	
	
	public String coePALProcessManualLogData(String ruuid) throws Exception {
		ResponseObject ro=ResponseObject.newOkResponse();
		// Looks up one output-report record for the model whose RESULT equals the fixed success
		// text. It returns that record's task id and model name; when no record matches, the OK
		// response has no resultMap.
		BO outputreportBO=SDK.getBOAPI().query("BO_EU_PAL_OUTPUTREPORT")
				.addQuery("PLID=", ruuid).addQuery("RESULT=", "手册转换成功！").detail();
		if(outputreportBO!=null){
			Map<String,Object> map = new HashMap<>();
			map.put("taskId", outputreportBO.getString("TASKID"));
			map.put("plname", outputreportBO.getString("PLNAME"));
			ro.put("resultMap", map);
		}
		return ro.toString();
	}
	//根据文件的类型做文件的读取，控件初始化  pal.pl.level.upfile.portal.htm
	public String loadUpFiles(String pl_uuid,String shape_uuid,String type,String uuids,String wsId,
			String teamId) {
		// Lists the attachments of one model or of a set of shapes. Example: pl_uuid "p1" with
		// uuids "s1,s2" in shape mode gives " and PALREPOSITORYID ='p1' AND SHAPEID IN
		// ('s1','s2')". In shape mode an empty uuids returns an empty string, not JSON.
		StringBuffer sqlWhere = new StringBuffer();
		UpFileDao upFileDao = new UpFileDao();
		if(!"file".equals(type)){//形状
			if("".equals(uuids)){return "";}  
			String[] split = uuids.split(",");
			sqlWhere.append(" and PALREPOSITORYID ='").append(escapeSql(pl_uuid)).append("' AND SHAPEID IN (");
			int size = split.length;
			for(int i = 0 ; i < size ; i++){
				// The last id is closed without a trailing comma, so the IN list stays well
				// formed.
				if(i==size-1){
					sqlWhere.append("'").append(escapeSql(split[i])).append("'");
					break;
				}
				sqlWhere.append("'").append(escapeSql(split[i])).append("'").append(",");
			}
			sqlWhere.append(")");
		}else{
			// Model-attachment mode filters FILETYPE='f'. Shape mode has no FILETYPE filter and
			// relies on the SHAPEID list alone.
			type = "f";
            sqlWhere.append(" and PALREPOSITORYID ='").append(escapeSql(pl_uuid)).append("' and FILETYPE='").append(type).append("'");
		}
		List<UpfileModel> search = upFileDao.search(sqlWhere.toString());
		if(HighSecurityUtil.isON()) {
			// The list object itself is passed, so any filtering the security check does acts on
			// the same list used below.
			PALRepositoryQueryAPIManager.getInstance().upFileSecurityFilter(_uc, search);
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray list = new JSONArray();
		if(search!=null && search.size() > 0){
			for (UpfileModel model : search){
				// Each model is serialized through fastjson and then given a "url" with
				// isInline=false appended. The url is empty when the COE_Upfile profile is
				// missing.
				JSONObject object = JSONObject.parseObject(JSON.toJSONString(model));
				String downloadURL = "";
				DCContext dcContext = getDCContext(model);
				if (dcContext != null){
					downloadURL = dcContext.getDownloadURL()+"&isInline=false";
				}
				object.put("url", downloadURL);
				list.add(object);
			}
		}
		ro.put("list", list);
		// Cooperation permissions for teamId and the model's high-security state are written into
		// the same response object.
		CoeCooperationAPIManager.getInstance().queryCooperationMemberActionPerm(teamId,_uc.getUID(),ro);
		PALRepositoryQueryAPIManager.getInstance().checkHighSecurity(pl_uuid, ro);
		return ro.toString();
	}
	
	
	/**
	 * 加载相关联的附件和形状（不校验密级）
	 * @param pl_uuid
	 * @param shape_uuid
	 * @param type
	 * @param uuids
	 * @param wsId
	 * @param teamId
	 * @return
	 */
	public String loadUpFilesAll(String pl_uuid,String shape_uuid,String type,String uuids,String wsId,
			String teamId) {
		// Lists both model and shape attachments of the version currently in use, without the
		// level check that loadUpFiles applies. It scans every version of pl_uuid, and the last
		// version marked in use wins; with none, pl_uuid itself is queried.
		StringBuffer sqlWhere = new StringBuffer();
		UpFileDao upFileDao = new UpFileDao();
		
		PALRepositoryModel versionModel = null;
		List<PALRepositoryModel> repositoryModels = PALRepositoryCache.getByVersionId(wsId, pl_uuid);
		for (PALRepositoryModel model : repositoryModels) {
			if(model.isUse()) {
				versionModel = model;
			}
		}
		
		if(!"file".equals(type)){//形状
			if("".equals(uuids)){return "";}  
			String[] split = uuids.split(",");
			// versionModel.getId() comes from the cache and goes in without escapeSql; only the
			// request value pl_uuid is escaped.
			sqlWhere.append(" and PALREPOSITORYID ='").append(null == versionModel ? escapeSql(pl_uuid) : versionModel.getId()).append("' AND SHAPEID IN (");
			int size = split.length;
			for(int i = 0 ; i < size ; i++){
				if(i==size-1){
					sqlWhere.append("'").append(escapeSql(split[i])).append("'");
					break;
				}
				sqlWhere.append("'").append(escapeSql(split[i])).append("'").append(",");
			}
			sqlWhere.append(")");
		}else{
            // No FILETYPE filter here, so rows of both kinds come back and are split by type
            // below.
            sqlWhere.append(" and PALREPOSITORYID ='").append(null == versionModel ? escapeSql(pl_uuid) : versionModel.getId()).append("'");
		}
		List<UpfileModel> search = upFileDao.search(sqlWhere.toString());
		if(HighSecurityUtil.isON()) {
			// Uses the unmark filter instead of the level filter used by loadUpFiles.
			PALRepositoryQueryAPIManager.getInstance().upFileSecurityUnmarkFilter(_uc, search);
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray upfileList = new JSONArray();
		JSONArray shapeList = new JSONArray();
		if(search!=null && search.size() > 0){
			for (UpfileModel model : search){
				JSONObject object = JSONObject.parseObject(JSON.toJSONString(model));
				String downloadURL = "";
				DCContext dcContext = getDCContext(model);
				if (dcContext != null){
					downloadURL = dcContext.getDownloadURL()+"&isInline=false";
				}
				object.put("url", downloadURL);
				// Serialized type "f" goes to upfileList; every other type goes to shapeList.
				if(object.get("type").equals("f")) {
					upfileList.add(object);
				}else {
					shapeList.add(object);
				}
			}
		}
		ro.put("upfileList", upfileList);
		ro.put("shapeList", shapeList);
		PALRepositoryQueryAPIManager.getInstance().checkHighSecurity(pl_uuid, ro);
		return ro.toString();
	}
	
	/**修改附件的密级
	 * 
	 * @param pl_uuid
	 * @param securityLevel
	 * @return
	 */
	public  String updateUpFileSecurityLevel(String pl_uuid ,String securityLevel) {
		// The pl_uuid parameter is used as the attachment's own uuid. Only uuid and level are set
		// on the model passed to update. An error is returned when high-security mode is off or no
		// row is updated.
		ResponseObject ro =null;
		if (!HighSecurityUtil.isON()) {
			ro = ResponseObject.newErrResponse().msg("");
			return  ro.toString();
		}
		UpfileModel model=new UpfileModel();
		model.setUuid(pl_uuid);
		model.setSecurityLevel(Integer.parseInt(securityLevel));
		UpFileDao dao=new UpFileDao();
		int update = dao.update(model);
		if (update>0) {
			ro = ResponseObject.newOkResponse();
			ro.put("updateNum", update);
			return ro.toString();
		}
		ro = ResponseObject.newErrResponse().msg("");
		return  ro.toString();
	}
	
	/**查询当前用户可见密件附件路径
	 * @param wsId
	 * @param teamId
	 * @return
	 */
	public String getUpfileUnmarkPath(String wsId,String teamId){
		// Builds the tree path to the first in-use model that has secured attachments, limited to
		// the versions the user may see in this workspace and team. With none found, it returns an
		// empty path rather than an error.
		ResponseObject ro =ResponseObject.newOkResponse();
		
		if (!HighSecurityUtil.isON()) {
			ro = ResponseObject.newErrResponse().msg("三员管理应用未开启");
			return  ro.toString();
		}
		Set<String>  versionIds = CoeProcessLevelUtil.getPermRepositoryVersionIds(wsId,teamId, _uc.getUID(), null, null);
		PALRepositoryModel targetModel = findUpfileUnmarkModel(versionIds,wsId,teamId);
		List<String> path = new ArrayList<String>();
		if(null == targetModel) {
			ro.put("path", path.toArray());
			return ro.toString();
		}
		JSONArray repositoryPathData =CoeProcessLevelUtil.getRepositoryPath(targetModel.getId());
		// Each path node is kept as its version id when it is a cached model with a permitted
		// version. Otherwise its raw id is kept only if shorter than 36 characters, the length of
		// a hyphenated UUID, and dropped if not. Example: a node with id "process" is kept as
		// "process".
		for(int i =0 ; i< repositoryPathData.size() ; i++) {
			JSONObject currObj = repositoryPathData.getJSONObject(i);
			PALRepositoryModel currModel = PALRepositoryCache.getCache().get(currObj.getString("id"));
			if(currModel!=null && versionIds.contains(currModel.getVersionId())) {
				path.add(currModel.getVersionId());
			}else if(currObj.getString("id").length()<36) { 
                path.add(currObj.getString("id"));
			}
		}
		
		ro.put("path",path.toArray());
		return ro.toString();
	}
	
	/**获取第一个含密件附件的在用模型
	 * @param versionIds
	 * @param wsId
	 * @param teamId
	 * @return
	 */
	public PALRepositoryModel findUpfileUnmarkModel(Set<String>  versionIds,String wsId, String teamId ) {
        // Takes the in-use models in the order getInuseRepositoryList returns them and stops at
        // the first one checkUpfileSecurity accepts. Returns null when none does.
        List<PALRepositoryModel> list =PALRepositoryQueryAPIManager.getInstance().getInuseRepositoryList(versionIds, wsId, teamId);
        PALRepositoryModel targetModel = null;
        for(PALRepositoryModel model : list) {
        	boolean flag = PALRepositoryQueryAPIManager.getInstance().checkUpfileSecurity(model);
        	if(flag) {
        		targetModel = model;
        		break;
        	}
        }
     return targetModel;
	}
	
	
	
    
	//动态拼接文件名称
	public String joinFileName(UpfileModel model) {
		// Returns an HTML anchor, "<a href='URL'>name</a>", for the attachment. The href is empty
		// when the COE_Upfile profile is missing.
		StringBuffer a = new StringBuffer();
        String downloadURL = "";
        String imgs = "*.jpg,*.jpeg,.gif,*.png,*.bmp";
        String docs = "*.docs,*.docx";
        String txt = ".txt";
        if(imgs.lastIndexOf(model.getFileName())!=-1||docs.lastIndexOf(model.getFileName())!=-1||txt.lastIndexOf(model.getFileName())!=-1){
        	
        }
        DCContext dcContext = getDCContext(model);
        if (dcContext != null){
            downloadURL = dcContext.getDownloadURL();
        }
        a.append("<a href='").append(downloadURL).append("'>").append(model.getFileName()).append("</a>");
		return a.toString();
	}
	
	
	
	//获取附件的DC上下文
    public DCContext getDCContext(UpfileModel model){
        // Maps an attachment to its stored file in the COE_Upfile profile. Model attachments use
        // repository "file" with group pl_uuid; shape attachments use repository pl_uuid with
        // group shape_uuid. Example: type "f", pl "p1", name "a.docx" gives ("file", "p1",
        // "a.docx"). Returns null when the profile is missing, and callers check for that.
        DCContext dcContext = null;
        DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "COE_Upfile");//获取文件存放目录
        if (dcProfile != null) {//文件附件
			if("f".equals(model.getType())){
				dcContext = new DCContext(super.getContext(), dcProfile, "com.evvalio.apps.coe.pal", "file",model.getPl_uuid(),model.getFileName());
			}else{//形状附件
				dcContext = new DCContext(super.getContext(), dcProfile, "com.evvalio.apps.coe.pal", model.getPl_uuid(), model.getShape_uuid(),model.getFileName());
			}
        }
        return dcContext;
    }
    
    //获取临时目录的DC上下文
    public DCContext getTmpDCContext(UpfileModel model){
        // Same layout as getDCContext but in the "tmp" profile, so moveTmpFileToCOE can move a
        // file between matching locations.
        DCContext dcContext = null;
        DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "tmp");//获取文件存放目录
        if (dcProfile != null) {//文件附件
			if("f".equals(model.getType())){
				dcContext = new DCContext(super.getContext(), dcProfile, "com.evvalio.apps.coe.pal", "file",model.getPl_uuid(),model.getFileName());
			}else{//形状附件
				dcContext = new DCContext(super.getContext(), dcProfile, "com.evvalio.apps.coe.pal", model.getPl_uuid(), model.getShape_uuid(),model.getFileName());
			}
        }
        return dcContext;
    }
    
    /**
     * 筛选相关联的附件
     * 
     * @param uuid 模型主键
     * @param shapeId 形状uuid
     * @param type 附件类型
     */
	
	public String loadRelationUpfiles(String uuid,String shapeId,String type) {
		// Collects the attachments linked to a model or shape through relation attributes, newest
		// first and without duplicates. The method definition decides per attribute key whether a
		// relation points at a model ("file") or at a shape ("shape", the default).
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray result = new JSONArray();
		// 根据该模型决定关联文件是关联哪个形状的哪个属性
		Map<String, String> relationTypeMap = new HashMap<>();
		PALRepositoryModel m =CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid);
		PALMethodModel palMethodModel = PALMethodCache.getPALMethodModelById(m.getMethodId());
        if (palMethodModel != null){
            List<PALMethodAttributeModel> attributes = palMethodModel.getAttributes();
            for(PALMethodAttributeModel model: attributes){
            	String relationType = "shape";
                // Only "relation" attributes read their target kind from the JSON ref's "type";
                // every other attribute keeps "shape".
                if("relation".equals(model.getType())){
                    JSONObject refObj = JSONObject.parseObject(model.getRef());
                    relationType = refObj.containsKey("type")?refObj.getString("type"):"shape";
                }
                relationTypeMap.put(model.getKey(),relationType);
            }
        }
		// With no shape, or in model mode, shapeId becomes empty, so the relations of the model
		// itself are read.
		if(UtilString.isEmpty(shapeId) || "file".equals(type)){
			 shapeId = "";
		}
		Iterator<DesignerShapeRelationModel> iterator = DesignerShapeRelationCache.getByShapeId(uuid, shapeId);
		List<UpfileModel> list = new ArrayList<>();
		UpFileDao dao = new UpFileDao();
		while (iterator.hasNext()) {
			DesignerShapeRelationModel model = iterator.next();
			// Relations whose attribute is not in the map are skipped. When the method definition
			// is not found, the map is empty and nothing is collected.
			if(relationTypeMap.containsKey(model.getAttrId())) {
				// 如果该属性是模型属性，只查该模型的附件
				if("file".equals(relationTypeMap.get(model.getAttrId()))) {
					// For model relations, the related version id is resolved to its in-use model,
					// and that model's attachments are filtered by type.
					String versionId = model.getRelationFileId();
					PALRepositoryModel palModel = CoeProcessLevelUtil.getUseRepositoryByVersionId(versionId);
					if(palModel != null) {
						List<UpfileModel> list2 = dao.search(palModel.getId(),null,type);
						if (list2 != null && list2.size() > 0) {
							list.addAll(list2);
							}
					}
					
				}else {
					// For shape relations, every attachment of the related file and shape is
					// taken, whatever its type.
					List<UpfileModel> list2 = dao.search(model.getRelationFileId(), model.getRelationShapeId(),null);//取全部附件
					if (list2 != null && list2.size() > 0) {
						list.addAll(list2);
					}
				}
				
			}
		}
		if(HighSecurityUtil.isON()) {
			PALRepositoryQueryAPIManager.getInstance().upFileSecurityFilter(_uc, list);
		}
		Map<String,String> upfileMap =new HashMap<>();
		if(list!=null && list.size() > 0){
			// Compares o2 with o1, so the newest createTime comes first.
			Collections.sort(list, new Comparator<UpfileModel>() {
			    @Override
			    public int compare(UpfileModel o1, UpfileModel o2) {
			        return o2.getCreateTime().compareTo(o1.getCreateTime());
			    }
			});
			for (UpfileModel model : list){
			    JSONObject object= JSONObject.parseObject(JSON.toJSONString(model));
			    // Attachments whose model is not in the cache are left out of the result.
			    PALRepositoryModel palModel = PALRepositoryCache.getCache().get(model.getPl_uuid());
			    if (palModel!=null) {
			        object.put("modelName", palModel.getName());
					String downloadURL = "";
					DCContext dcContext = getDCContext(model);
					if (dcContext != null){
						downloadURL = dcContext.getDownloadURL();
					}
					object.put("url", downloadURL);
					   // Duplicates of the same uuid arise when several relations reach the same
					   // attachment; only the first one, in sorted order, is kept.
					   if (upfileMap.containsKey(model.getUuid())) {
					        	continue;
					        }
					        result.add(object);
					        upfileMap.put(model.getUuid(), model.getUuid());
				}
			}
		}
		ro.put("list", result);
		PALRepositoryQueryAPIManager.getInstance().checkHighSecurity(uuid, ro);
		return ro.toString();
	}
    
	/**
	 * 删除形状对应附件
	 * @param uuid
	 * @param messages
	 */
	public void deleteShapeFile(String uuid, String messages) {
		// messages is a JSON object keyed by shape id, and each value holds an "action". Only
		// "remove" entries are collected. Example:
		// {"s1":{"action":"remove"},"s2":{"action":"add"}} builds "'s1',", and the trailing comma
		// is cut before the IN clause.
		StringBuffer sb = new StringBuffer();
		JSONObject mesageObject = JSONObject.parseObject(messages);
		Iterator<String> iterator = mesageObject.keySet().iterator();
		while(iterator.hasNext()) {
			String shapeId = iterator.next();
			JSONObject shape = JSONObject.parseObject(mesageObject.getString(shapeId));
			if("remove".equals(shape.getString("action"))) {
				sb.append("'").append(escapeSql(shapeId)).append("'").append(",");
			}
		}
		if(sb.length() > 0){
			 String shapes = sb.substring(0, sb.length()-1);
			UpFileDao dao = new UpFileDao();
			String sqlWhere =" and PALREPOSITORYID='"+escapeSql(uuid)+"' and SHAPEID in ("+shapes+")";
		    List<UpfileModel> list = dao.search(sqlWhere);
		    if (!UtilString.isEmpty(list)) {
				// Rows are deleted by the same where clause used to load them. Files are removed
				// only when at least one row went, and a failure on one file is printed while the
				// loop continues with the next.
				int delete = dao.deleteByShape(sqlWhere);
				if(delete > 0){
					for (UpfileModel model : list) {
					// 假删除后 删除数据
					DCContext dcContext = getDCContext(model);
					if(dcContext != null){
						try {
							String path = dcContext.getPath();
							String fileName = model.getFileName();
							String dirName = fileName.substring(0, fileName.lastIndexOf("."));
							String postfix = fileName.substring(fileName.lastIndexOf("."));
							if(!postfix.equals(".pdf")) {
								UtilFile pdfFile = new UtilFile(path + dirName + ".pdf");
								if(pdfFile.exists()) {
									UtilFile.removeFile(pdfFile);
								}
							}
							UtilFile dir = new UtilFile(path + dirName);
							if(dir.exists() && dir.isDirectory()) {
								UtilFile.removeFile(dir);
							}
							dcContext.delete();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				}
			}
		}
		
	}
	
	/**
	 * 粘贴形状时复制形状附件
	 * @param shapeMap
	 * @param userId
	 * @return
	 */
	public String pasteShapeFile(String shapeMap, String userId) {
		// Copies shape attachments when shapes are pasted. shapeMap is a JSON array of
		// {copyShapeId, pasteFileId, pasteShapeId}. Every type-"s" row of the copied shape, in any
		// model, gets its file copied to the pasted location and a new row with a new uuid, the
		// same name, download flag and level, and userId as creator.
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray array = JSONArray.parseArray(shapeMap);
		if(!array.isEmpty()) {
			UpFileDao dao = new UpFileDao();
			DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "COE_Upfile");
			// Without the COE_Upfile profile nothing is copied, and the response is still OK.
			if(dcProfile==null) return ro.toString();
			for(int i = 0; i < array.size(); i++) {
				JSONObject object = array.getJSONObject(i);
				String copyShapeId = object.getString("copyShapeId");
				String pasteFileId = object.getString("pasteFileId");
				String pasteShapeId = object.getString("pasteShapeId"); 
				String sqlWhere =" and SHAPEID='"+escapeSql(copyShapeId)+"' and FILETYPE='s' ";
				List<UpfileModel> list = dao.search(sqlWhere);
				if(list!=null && list.size() > 0) {
					List<UpfileModel> pasteList = new ArrayList<>();
					for (UpfileModel model : list) {
						DCContext dcContext = getDCContext(model);
						DCContext pasteDcContxt = new DCContext(super.getContext(), dcProfile, "com.evvalio.apps.coe.pal", pasteFileId, pasteShapeId,model.getFileName());
						if(dcContext!=null && pasteDcContxt!=null) {
							// A failed copy deletes whatever reached the target, and no row is
							// added for it.
							if(DCUtil.copyDCFile(dcContext, pasteDcContxt)) {
								UpfileModel newModel = new UpfileModel();
								newModel.setUuid(UUIDGener.getUUID());
								newModel.setType(model.getType());
								newModel.setShape_uuid(pasteShapeId);
								newModel.setPl_uuid(pasteFileId);
								newModel.setFileName(model.getFileName());
								newModel.setDownload(model.getDownload());
								newModel.setSecurityLevel(model.getSecurityLevel());
								newModel.setCreateUser(userId);
								newModel.setCreateTime(new Timestamp(System.currentTimeMillis()));
								pasteList.add(newModel);
							}else {
								pasteDcContxt.delete();
							}
						}
					}
					if(pasteList.size()> 0) {
						// Rows for one pasted shape are inserted together, after all its files
						// have been copied.
						dao.batchInsert(pasteList);
					}
				}
			}
		}
		return ro.toString();
	}
	
	// 判断文件是否直接位于指定目录下
	private static boolean isDirectChild(File dir, File file) throws IOException {
		// Canonical resolution removes "." and ".." and follows symbolic links. The result is true
		// only when the file's immediate parent equals the canonical directory. Example: for dir
		// /d, /d/a/../b.txt resolves to /d/b.txt and passes, while /d/sub/b.txt fails. A path with
		// no parent gives false.
		File parent = file.getCanonicalFile().getParentFile();
		return parent != null && parent.equals(dir.getCanonicalFile());
	}

	// 转义SQL字符串字面量中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote so the value stays inside one '...' literal. Example: "o'k"
		// becomes "o''k". null is returned unchanged, and StringBuffer.append then writes the text
		// "null".
		return value == null ? null : value.replace("'", "''");
	}

}

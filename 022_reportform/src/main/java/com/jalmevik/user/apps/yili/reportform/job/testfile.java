/*
 * Builds, for one fixed repository model, a JSON object that groups its uploaded files, and prints
 * it. The shape ids of the model's diagram become keys with empty arrays, next to a "file" array
 * for model-level files. Uploaded records are then sorted into these arrays by their type. Last,
 * the repository model is loaded, and if it is a process with a usable task id, that task's report
 * is looked up.
 */
package com.jalmevik.user.apps.yili.reportform.job;

import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.upfile.dao.UpFileDao;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class testfile implements IJob {

        @Override
        public void execute(JobExecutionContext arg0) throws JobExecutionException {
              String uuid = "83cd4e70-1002-4136-a1b6-771139fd88eb";
              List<String> shapeIds = new ArrayList<>();
              List<Map<String,Object>> shapeList = CoeDesignerUtil.getShapeMessageJson2(uuid);
              if(shapeList!=null&&shapeList.size()>0){
                     for (Map<String, Object> map : shapeList) {
                           // The collected ids become the per-shape keys a few lines down; with no
                           // shapes, only the "file" key exists.
                           shapeIds.add((String)map.get("id"));
                     }
              }
              JSONObject upFileObject = new JSONObject();  //该图形所对应的文件
              upFileObject.put("file", new JSONArray());
              for (String shape : shapeIds) {
                     // Creating every shape's array up front is what the lookup below relies on: a
                     // shape file whose shape_uuid matches none of the current shapes finds no
                     // array and is dropped.
                     upFileObject.put(shape, new JSONArray());   //保存文件时以图形为主键存储
              }
              UpFileDao upFileDao = new UpFileDao();
              // This fragment is appended to the DAO's own query, and the ascending CREATETIME
              // order makes each array list files oldest first.
              String sqlWhere = " and PALREPOSITORYID ='" + uuid+"'order by CREATETIME asc";
              List<UpfileModel> fileList = upFileDao.search(sqlWhere);
              if(HighSecurityUtil.isON()){
              }
              if(fileList!=null&&fileList.size()>0){
                     for(UpfileModel upfileModel : fileList){
                           JSONObject object = new JSONObject();
                           object.put("id", upfileModel.getUuid());
                           object.put("name", upfileModel.getFileName());
                           object.put("type", "self");
                           // Records whose type is neither "f" nor "s" are not added to any array.
                           if("f".equals(upfileModel.getType())){
                                 upFileObject.getJSONArray("file").add(object);
                           }
                           if ("s".equals(upfileModel.getType())) {
                                 if (upFileObject.getJSONArray(upfileModel.getShape_uuid()) != null) {
                                        int dotIndex = upfileModel.getFileName().lastIndexOf(".");
                                        // The extension is taken from the last dot, so
                                        // "plan.v2.xml" gives ".xml" and is skipped. "plan.XML"
                                        // gives ".XML", which the case-sensitive check keeps, and
                                        // a name with no dot gives "" and is kept.
                                        String extension = dotIndex >= 0 ? upfileModel.getFileName().substring(dotIndex) : "";
                                        if (!extension.equals(".xml"))
                                               upFileObject.getJSONArray(upfileModel.getShape_uuid()).add(object);// 如果上传的文件不是xml.
                                 }
                           }
                     }
              }
              List<UpfileModel> relationUpfFileList = new ArrayList<>();
              if(relationUpfFileList!=null&&relationUpfFileList.size()>0){
                     if(HighSecurityUtil.isON()){
                     }
                     for(UpfileModel relationUpFile : relationUpfFileList){
                           JSONObject object = new JSONObject();
                           object.put("id", relationUpFile.getUuid());
                           object.put("name", relationUpFile.getFileName());
                           // Relation entries share the "file" array with the model's own files
                           // and are told apart only by type "relation" versus "self".
                           object.put("type", "relation");
                           upFileObject.getJSONArray("file").add(object);
                     }
              }
              PALRepositoryModelImpl plModel = (PALRepositoryModelImpl) CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid);
              String taskId = "74997936-3ae3-4a8a-9e37-e174b0678ee0";
              // The report is looked up only when the model's method category is "process" and the
              // task id is non-empty and is none of "submit_create", "new" or "change".
              if ("process".equals(plModel.getMethodCategory()) &&
                           !UtilString.isEmpty(taskId)&&!"submit_create".equals(taskId)&&!"new".equals(taskId)&&!"change".equals(taskId)) {
                     System.out.println("1111111111111" + plModel.getName() + ".doc");
                     OutputTask outputTask = new OutputTask();
                     outputTask.getTaskReportById(taskId);
              }
              System.out.println("upFileObject=========="+upFileObject);

        }
}

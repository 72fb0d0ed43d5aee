/*
 * Helpers for opening files in WPS. A file name's suffix is extracted and mapped to a WPS type
 * code. A user's read or write mode is decided from the client type, app id, form field and the
 * user's active tasks. A row mapper turns a form-file database row into a FormFileModel.
 */
package com.jalmevik.user.apps.yiliwps.utils;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.formfile.model.FormFileModel;
import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.yiliwps.constant.YiliWpsConst;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class WPSOnlineUtil {

    /**
     * 方法描述: 获取后缀名(不带.)
     * @param String  fileName
     * @return String
     */
    public static String getSuffix(String fileName) {
        if (fileName.indexOf(".") == -1) {
            return "";
        }
        // Returns the text after the last dot: a.b.docx gives docx, and a name ending in a dot
        // gives an empty string.
        return fileName.substring(fileName.lastIndexOf(".") + 1,fileName.length());
    }

    /**
     * 方法描述: 根据后缀名返回给 WPS 对应的文件类型
     * @return String 返回文件格式
     */
    public static String getFileType(String fileName){
        String suffix = getSuffix(fileName);
        suffix = suffix.toLowerCase();
        // Matching is a substring test on the comma lists, checked Word first, then PPT, then
        // sheet; anything unmatched, pdf included, maps to f. Example: report.XLSX lowercases to
        // xlsx, misses the first two lists and returns s.
        if (YiliWpsConst.SUPPORTTYPE_W.contains(suffix)) {
            // 返回Word文件类型
            return YiliWpsConst.WPS_FILETYPE_W;
        } else if (YiliWpsConst.SUPPORTTYPE_P.contains(suffix)) {
            // 返回PPT文件类型
            return YiliWpsConst.WPS_FILETYPE_P;
        } else if (YiliWpsConst.SUPPORTTYPE_S.contains(suffix)) {
            // 返回表格文件类型
            return YiliWpsConst.WPS_FILETYPE_S;
        }
      return YiliWpsConst.WPS_FILETYPE_F;
    }

    /**
     * 方法描述:返回文件是否编辑权限的判断
     * @param UserContext me
     * @param String appId
     * @param String field
     * @return String 返回 read 或 write
     */
    public static String isHaveEditPermission(UserContext me, String appId, String field,String processInstId) {
        // Mobile clients, any other app id and any field other than APPLYFILE or MODULD_FILES
        // always get read.
        if (me.isMobileClient()) {
            return "read";
        }

        if (!appId.equals("com.snowball.apps.contract")) {
            return "read";
        }

        if (!field.equals("APPLYFILE") && !field.equals("MODULD_FILES")) {
            return "read";
        }

        String editProcessDefId =   SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yiliwps", "editProcessDefId");
        // With no editProcessDefId property configured, the task check is skipped and the result
        // is write.
        if (UtilString.isNotEmpty(editProcessDefId)) {
            String[] split = editProcessDefId.split(",");
            String querySql="(";
            for (String s : split) {
                querySql+=" ACTIVITYDEFID = '"+s+"'";
                querySql+=" OR";
            }
            // Removing the last two characters drops the trailing OR; ids a,b give ( ACTIVITYDEFID
            // = 'a' OR ACTIVITYDEFID = 'b' ).
            querySql=querySql.substring(0,querySql.length()-2);
            querySql+=")";
            // Looks for active tasks of this user in the given process instance at one of the
            // listed activities; an empty result means read.
            List<TaskInstance> list = SDK.getTaskQueryAPI().activeTask().target(me.getUID()).processInstId(processInstId).addQuery(querySql, null).list();
            if (null != list && list.size() <= 0) {
              return "read";
            }
        }
        return "write";
    }

    private   class Mapper implements RowMapper<FormFile> {

        @Override
        public FormFile mapRow(ResultSet rset, int rowNum) throws SQLException {
            FormFileModel ffm=new FormFileModel();
            ffm.setId(rset.getString("ID"));
            ffm.setAppId(rset.getString("APPID"));
            ffm.setProcessInstId(rset.getString("PROCESSINSTID"));
            ffm.setTaskInstId(rset.getString("TASKINSTID"));
            ffm.setBoId(rset.getString("BOID"));
            ffm.setBoName(rset.getString("BONAME"));
            // The BOFIELDNAME column feeds boItemName.
            ffm.setBoItemName(rset.getString("BOFIELDNAME"));
            ffm.setCreateDate(rset.getTimestamp("CREATEDATE"));
            ffm.setCreateUser(rset.getString("CREATEUSER"));
            ffm.setFileName(rset.getString("FILENAME"));
            ffm.setFileSize(rset.getLong("FILESIZE"));
            ffm.setRemark(rset.getString("REMARK"));
            ffm.setExt1(rset.getString("EXT1"));
            ffm.setSecurityLevel(rset.getInt("SECURITYLEVEL"));
            ffm.setCloudInfo(rset.getString("CLOUDINFO"));
            ffm.setOrderIndex(rset.getInt("ORDERINDEX"));
            ffm.setGroupName(rset.getString("GROUPNAME"));
            return ffm;
        }

    }
}

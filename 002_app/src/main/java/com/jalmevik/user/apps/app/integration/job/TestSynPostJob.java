/*
 * Syncs positions from a paged SOAP master-data service into BO_EU_ORG_POSTS, then reloads the org
 * cache. execute reads the job parameter into the static init_flag and calls initUser. initUser
 * fetches pages of up to 300 rows and stops at the first empty page or after 300 pages. For each
 * row, createPost looks up an existing post by POSITION_NBR, and createData updates that post or
 * inserts a new one, adding internal department details. init_flag and role_id are static, so
 * every call shares them, and each execute overwrites them.
 */
package com.jalmevik.user.apps.app.integration.job;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.org.cache.OrgCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ORGAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.app20250109170254.utils.UtilUrl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class TestSynPostJob implements IJob {

    /**
     * Set by each execute; initUser reads it to choose between a full pull and a pull of only the
     * last day's changes.
     */
    public static boolean init_flag = false;

    /**
     * Reassigned from the default_role_id property each time initUser runs.
     */
    public static String role_id = "";

    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // parseBoolean gives true only for "true" in any case; null, empty or any other text gives
        // false, which means a full sync.
        init_flag = Boolean.parseBoolean(SDK.getJobAPI().getJobParameter(jobExecutionContext));
        SDK.getLogAPI().consoleInfo(">>>>>job执行开始");
        SDK.getLogAPI().consoleInfo(">>>>>init岗位执行开始");
        long startTime = System.currentTimeMillis();
        initUser();
        long endTime = System.currentTimeMillis();
        // Integer division truncates: 90,000 ms prints 1 min, and any run under 60 s prints 0.
        System.out.println("程序运行时间：" + (endTime - startTime) / 1000 / 60 + "min");
        SDK.getLogAPI().consoleInfo(">>>>>init岗位执行结束");
        SDK.getLogAPI().consoleInfo(">>>>>job执行结束");
        // Reloading after the sync lets cached org data see the posts just written, even when the
        // sync stopped early on an exception.
        OrgCache.reloadOrgCahce();

    }

    public static String initUser() {
        role_id= SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration","default_role_id");
        // Default endpoint, replaced by the mdmUrl property whenever that property is non-empty.
        String url = "http://203.0.113.10:8081/MDM/ESB_MDM_ALL_QuyMdmInfoSelectSrv";
        // settings point the code at this machine (002_app settings: mdmUrl)
        String mdmUrl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.app", "mdmUrl");
        if (UtilString.isNotEmpty(mdmUrl)) url = mdmUrl;
        int num = 0;
        int count = 0;
        // pageNum caps the page count, so one run fetches at most 300 × 300 = 90,000 rows.
        int pageNum = 300;
        int pageSize = 300;
        Connection conn = null;
        try {
            conn = DBSql.open();
            for (int i = 1; i <= pageNum; i++) {
                System.out.println(">>>>>>>>>>>>>>>同步岗位第" + i + "页开始");

                // Flag N with an empty condition asks for every position.
                String whereStr = "<whereFlag>N</whereFlag><whereStr></whereStr>\n";
                // 为 true 时只查询最近一天内更新的岗位
                if (init_flag) {
                    whereStr = "  <whereFlag>Y</whereFlag>\n" +
                            "            <!--Optional:-->\n" +
                            "            <whereStr>LAST_UPDATE_TIME BETWEEN  SYSDATE -1 AND SYSDATE </whereStr>";
                }
                // currentPage runs from 1 upward with a fixed page size, so page i covers rows
                // (i-1)*300+1 to i*300.
                String xmlData = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.business.extend.mdm.yili.com\">\n" +
                        "   <soapenv:Header/>\n" +
                        "   <soapenv:Body>\n" +
                        "      <ser:getMdmInfoBySelectRequest>\n" +
                        "         <!--Optional:-->\n" +
                        "         <selectRequest>\n" +
                        "            <!--Optional:-->\n" +
                        "            <currentPage>" + i + "</currentPage>\n" +
                        "            <!--Optional:-->\n" +
                        "            <pageFlag>Y</pageFlag>\n" +
                        "            <!--Optional:-->\n" +
                        "            <pageSize>" + pageSize + "</pageSize>\n" +
                        "            <!--Optional:-->\n" +
                        "            <sourceAppName>LCGLPT</sourceAppName>\n" +
                        "            <!--Optional:-->\n" +
                        "            <viewName>V_GET_POSITION</viewName>\n" +
                        "            <!--Optional:-->\n" + whereStr +
                        "         </selectRequest>\n" +
                        "      </ser:getMdmInfoBySelectRequest>\n" +
                        "   </soapenv:Body>\n" +
                        "</soapenv:Envelope>";
                String postSoap = UtilUrl.doPostSoap(url, xmlData, "");
                // 2. 解析 XML 数据
                Document document = DocumentHelper.parseText(postSoap);
                Element rootElement = document.getRootElement();

                // The rows come back as JSON array text in Body >
                // getMdmInfoBySelectRequestResponse > return > resultJson.
                Element result = rootElement.element("Body").element("getMdmInfoBySelectRequestResponse").element("return");
                String resultString = result.element("resultJson").getData().toString();

                JSONArray resultArray = JSONObject.parseArray(resultString);
                // count totals the rows fetched, while num counts only rows that createData
                // actually wrote; only num is logged.
                count = count + resultArray.size();
                // An empty page ends the loop early: 650 rows give pages of 300, 300 and 50, and
                // page 4 returns nothing and breaks.
                if (resultArray.size() <= 0) {
                    break;
                }
                SDK.getLogAPI().consoleInfo(">>>>>遍历岗位第" + i + "页数据：" + resultArray.size());
                int createUser = createPost(resultArray, conn);
                num = num + createUser;
            }
        } catch (Exception e) {
            // Any failure stops the remaining pages but is swallowed, so the logged total covers
            // only the pages finished before it.
            e.printStackTrace();
        } finally {
            try {
                conn.close();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
        }
        SDK.getLogAPI().consoleInfo("本次共同步岗位数据：" + num +"条");
        return "";
    }


    /**
     * Returns how many rows produced a positive result from createData, whether by update or by
     * insert.
     */
    public static int createPost(JSONArray resultArray, Connection conn) {

        int count = 0;
        for (Object o : resultArray) {
            JSONObject resultJson = JSONObject.parseObject(o.toString());
            String postId = resultJson.getString("POSITION_NBR");

            String sqt = "SELECT * FROM BO_EU_ORG_POSTS WHERE POSITION_NBR = ?";
            // A null map means no post with this POSITION_NBR exists yet, which sends createData
            // down the insert path.
            RowMap map = DBSql.getMap(sqt, new Object[]{postId});

            int createData = createData(resultJson, map);
            if (createData > 0) {
                count++;
            }

        }
        return count;
    }

    /**
     * Merges one source row into a BO: it loads the existing post when map is non-null and
     * replaces the external department code with the internal department id, name, parent id and
     * parent name. It then updates the post, or inserts it only when the status is "A". It returns
     * the affected count, or 0 when a non-"A" row was skipped.
     */
    public static int createData(JSONObject resultJson, RowMap map) {

        ORGAPI orgapi = SDK.getORGAPI();
        BO bo = new BO();
        if (map != null) {
            bo = SDK.getBOAPI().get("BO_EU_ORG_POSTS", map.getString("ID"));
        }

        String outerId = resultJson.getString("DEPTID");
        String status = resultJson.getString("EFF_STATUS");
        String postId = resultJson.getString("POSITION_NBR");
        // getInnerMap returns fastjson's backing map, so the edits below change resultJson itself.
        Map<String, Object> innerMap = resultJson.getInnerMap();

        String sql = "SELECT ID FROM ORGDEPARTMENT WHERE OUTERID = ?";
        String deId = DBSql.getString(sql, new Object[]{outerId});

        // The source DEPTID is the external code, so it moves to OUTERID. DEPTID is put back only
        // when a matching internal department is found; otherwise the key stays absent and setAll
        // leaves that field unset.
        innerMap.remove("DEPTID");
        innerMap.put("OUTERID", outerId);
        if (UtilString.isEmpty(status)) {
            // An empty status is stored as a fixed placeholder text and is logged.
            innerMap.put("STATUS", "空");
            System.err.println("更新岗位时使用状态为空===>" + postId + "__使用状态===>" + status);
        } else {
            innerMap.put("STATUS", status);
        }

        if (UtilString.isNotEmpty(deId)) {
            innerMap.put("DEPTID", deId);
            DepartmentModel departmentById = orgapi.getDepartmentById(deId);
            if (null != departmentById) {
                innerMap.put("DEPTNAME", departmentById.getName());
                String parentDepartmentId = departmentById.getParentDepartmentId();
                innerMap.put("DEPTPEID", parentDepartmentId);
                // A parent id of "0" marks a top-level department, so a fixed name is used instead
                // of a lookup.
                if ("0".equals(parentDepartmentId)) {
                    innerMap.put("DEPTPENAME", "示例总部");
                } else {
                    innerMap.put("DEPTPENAME", orgapi.getDepartmentById(parentDepartmentId).getName());
                }

            }
        }
        // Copies every remaining source field, POSITION_NBR and any others, onto the BO.
        bo.setAll(innerMap);
        if (map != null) {
            // 更新已有岗位，非 A 状态视为注销
            int update = SDK.getBOAPI().update("BO_EU_ORG_POSTS", bo);
            if (update > 0) {
                if (!"A".equals(status)) {
                    System.err.println("注销的岗位===>" + postId + "__使用状态===>" + status);
                }
            }
            return update;
        } else {
            int createDataBO = 0;
            // New posts are inserted only with status "A"; for example, a new row with status "I"
            // is skipped and returns 0, so it is not counted.
            if ("A".equals(status)) {
                createDataBO = SDK.getBOAPI().createDataBO("BO_EU_ORG_POSTS", bo, UserContext.fromUID("admin"));
                if (createDataBO > 0) {
                    System.err.println("新增的岗位======>" +postId);
                }
            }
            return createDataBO;
        }
    }


    /**
     * Returns the ORGROLE ID whose ROLENO equals postId, using the caller's connection.
     */
    public static String getPosts(String postId, Connection conn) {
        String selectUserSql = " SELECT ID FROM ORGROLE WHERE ROLENO = ? ";
        return DBSql.getString(conn, selectUserSql, new Object[]{postId});
    }

    /**
     * Returns the internal department ID for an external org code, using the caller's connection.
     */
    public static String getDeptIdByOuterId(String org_code, Connection conn) {
        String selectDeptSql = " SELECT ID FROM ORGDEPARTMENT WHERE OUTERID = ? ";
        return DBSql.getString(conn, selectDeptSql, new Object[]{org_code});
    }


}

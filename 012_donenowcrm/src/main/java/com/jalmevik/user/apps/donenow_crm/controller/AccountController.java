/*
 * Serves the CRM endpoints that close accounts, contacts, installed products and locations, plus a
 * department lookup and a custom-field form for installed products that can be rendered and saved.
 * Each close endpoint follows the same path: reject a blank id list, ask verifyDel whether any
 * configured query still references the ids, then open one connection with auto-commit off, mark
 * the rows and their dependents CLOSED=1, commit, and finally close the connection. Account and
 * contact closing also collect the linked organisation users and disable them only after the
 * commit. queryhtml builds the field list that udfSave later writes back to the installed product
 * row.
 */
package com.jalmevik.user.apps.donenow_crm.controller;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.donenow_crm.constant.CrmConstant;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * CRM帐户信息
 *
 */
@Controller
public class AccountController extends BaseController {
    /**
     * 删除CRM帐户
     *
     * @param uc
     * @param ids
     * @return
     * @throws SQLException
     */
    @Mapping("com.jalmevik.user.apps.donenow_DelAccount")
    public ResponseObject delAccount(UserContext uc, String ids) throws SQLException {
        // The ids parameter is a comma-separated list of record ids, and every close endpoint
        // rejects a null or whitespace-only value before touching the database.
        if (StringUtils.isBlank(ids)) {
            return ResponseObject.newErrResponse("请选择要删除的数据");
        }
        String tableName = CrmConstant.BO_EU_DNCRM_ACCOUNT;
        // A non-null result is the ready-made message listing what still references the first
        // blocked id, so the call returns before any connection is opened.
        String result = verifyDel(tableName, ids);
        if (result != null) {
            return ResponseObject.newErrResponse(result);
        }
        Connection conn = null;
        List<String> userIds = new ArrayList<>();
        try {
            conn = DBSql.open();
            // Auto-commit is off so that the closing of all ids and their dependents is committed
            // together at the end, or rolled back together by either catch block.
            conn.setAutoCommit(false);
            // String.split drops trailing empty strings, so "a,b," gives the two ids "a" and "b".
            for (String id : ids.split(",")) {
                BO bo = SDK.getBOAPI().get(tableName, id);
                // The column check runs against the connection's metadata for each id. If the
                // account table has a CLOSED column, the row is kept and flagged; otherwise the
                // row itself is removed.
                if (hasColumn(conn, tableName, "CLOSED")) {
                    bo.set("CLOSED", "1");
                    SDK.getBOAPI().update(tableName, bo, conn);
                } else {
                    SDK.getBOAPI().remove(tableName, id, conn);
                }
                // Only contacts that are still open (CLOSED=0) under this account are closed, so
                // contacts that were already closed are not updated again.
                List<BO> contacts = SDK.getBOAPI().query(CrmConstant.BO_EU_DNCRM_CONTACT).addQuery("ACCOUNT_ID=", id).addQuery("CLOSED=", 0).list();
                for (BO contact : contacts) {
                    contact.set("CLOSED", "1");
                    SDK.getBOAPI().update(CrmConstant.BO_EU_DNCRM_CONTACT, contact, conn);
                    // An organisation user is linked to a contact through ext5 holding the contact
                    // id. Only an open user is collected, for disabling after the commit.
                    String userId = DBSql.getString(conn, "SELECT USERID FROM orguser WHERE ext5=? AND CLOSED=0 ", new Object[]{contact.getId()});
                    if (StringUtils.isNotBlank(userId)) {
                        userIds.add(userId);
                    }
                }
                List<BO> installedProducts = SDK.getBOAPI().query(CrmConstant.BO_EU_DNCRM_INSTALLED_PRODUCT).addQuery("ACCOUNT_ID=", id).addQuery("CLOSED=", 0).list();
                for (BO installedProduct : installedProducts) {
                    installedProduct.set("CLOSED", "1");
                    SDK.getBOAPI().update(CrmConstant.BO_EU_DNCRM_INSTALLED_PRODUCT, installedProduct, conn);
                }
                List<BO> address = SDK.getBOAPI().query(CrmConstant.BO_EU_DNCRM_LOCATION).addQuery("ACCOUNT_ID=", id).addQuery("CLOSED=", 0).list();
                for (BO addressBO : address) {
                    addressBO.set("CLOSED", "1");
                    SDK.getBOAPI().update(CrmConstant.BO_EU_DNCRM_LOCATION, addressBO, conn);
                }
            }
            // Users are disabled after the commit, so a rollback never leaves a user disabled
            // while their contact is still open. If disabling throws, the catch runs after the
            // commit, the closed rows stay closed, and the error message is returned.
            conn.commit();
            for (String userId : userIds) {
                SDK.getORGAPI().disabledUser(userId);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            conn.rollback();
            return ResponseObject.newErrResponse(e.getMessage());
        } catch (Exception e) {
            if (conn != null) {
                conn.rollback();
            }
            return ResponseObject.newErrResponse(e.getMessage());
        } finally {
            if (conn != null) {
            DBSql.close(conn);
            }
        }
        return ResponseObject.newOkResponse();
    }

    /**
     * Reports whether JDBC metadata lists a column with this exact table and column name. The
     * result set is closed by try-with-resources.
     */
    private boolean hasColumn(Connection conn, String tableName, String columnName) throws SQLException {
        try (ResultSet rs = conn.getMetaData().getColumns(null, null, tableName, columnName)) {
            return rs.next();
        }
    }

    /**
     * 删除CRM帐户联系人
     *
     * @param uc
     * @param ids
     * @return
     * @throws SQLException
     */
    @Mapping("com.jalmevik.user.apps.donenow_DelContact")
    public ResponseObject delContact(UserContext uc, String ids) throws SQLException {
        if (StringUtils.isBlank(ids)) {
            return ResponseObject.newErrResponse("请选择要删除的数据");
        }
        String tableName = CrmConstant.BO_EU_DNCRM_CONTACT;
        String result = verifyDel(tableName, ids);
        if (result != null) {
            return ResponseObject.newErrResponse(result);
        }
        Connection conn = null;
        List<String> userIds = new ArrayList<>();
        try {
            conn = DBSql.open();
            conn.setAutoCommit(false);
            for (String id : ids.split(",")) {
                // Each reference check throws a plain Exception whose message becomes the error
                // response. Because all ids share one transaction, a failure on a later id also
                // rolls back the contacts already closed earlier in the same call.
                if (DBSql.getInt(conn, "SELECT COUNT(*) from BO_EU_DNSDK_TASK where contact_id=? and closed=0", new Object[]{id}) > 0) {
                    throw new Exception("该联系人有关联的工单或任务");
                }
                // The subquery resolves the contact's open user. When there is none,
                // CREATEUSER=NULL matches no row and the count is 0.
                if (DBSql.getInt(conn, "SELECT COUNT(*) from BO_EU_DNCOM_ACTIVITY where CREATEUSER=(SELECT USERID FROM orguser WHERE ext5=? AND CLOSED=0 ) and closed=0", new Object[]{id}) > 0) {
                    throw new Exception("该联系人在自助服务台创建过工单备注");
                }
                // A contract blocks closing when this contact is either its contact or its bill-to
                // contact, which is why the id is bound twice.
                if (DBSql.getInt(conn, "SELECT COUNT(*) from BO_EU_DNCTT_CONTRACT where (contact_id=? OR bill_to_contact_id=?)  and closed=0", new Object[]{id, id}) > 0) {
                    throw new Exception("该联系人是客户的账单联系人");
                }
                if (DBSql.getInt(conn, "SELECT COUNT(*) from BO_EU_DNCRM_ACCOUNT_REFERENCE where email_to_contacts=? and closed=0", new Object[]{id}) > 0) {
                    throw new Exception("该联系人是客户的唯一的一个发票邮件接收人");
                }
                BO contact = SDK.getBOAPI().get(CrmConstant.BO_EU_DNCRM_CONTACT, id);
                contact.set("CLOSED", "1");
                SDK.getBOAPI().update(CrmConstant.BO_EU_DNCRM_CONTACT, contact, conn);
                // The lookup uses contact.getId() from the loaded record, the same ext5 link that
                // the account closing uses.
                String userId = DBSql.getString(conn, "SELECT USERID FROM orguser WHERE ext5=? AND CLOSED=0 ", new Object[]{contact.getId()});
                if (StringUtils.isNotBlank(userId)) {
                    userIds.add(userId);
                }
                // Closing a contact also closes its open installed products, but not its locations
                // or account.
                List<BO> installedProducts = SDK.getBOAPI().query(CrmConstant.BO_EU_DNCRM_INSTALLED_PRODUCT).addQuery("CONTACT_ID=", id).addQuery("CLOSED=", 0).list();
                for (BO installedProduct : installedProducts) {
                    installedProduct.set("CLOSED", "1");
                    SDK.getBOAPI().update(CrmConstant.BO_EU_DNCRM_INSTALLED_PRODUCT, installedProduct, conn);
                }
            }
            conn.commit();
            for (String userId : userIds) {
                SDK.getORGAPI().disabledUser(userId);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            conn.rollback();
            return ResponseObject.newErrResponse(e.getMessage());
        } catch (Exception e) {
            if (conn != null) {
                conn.rollback();
            }
            return ResponseObject.newErrResponse(e.getMessage());
        } finally {
            if (conn != null) {
            DBSql.close(conn);
            }
        }
        return ResponseObject.newOkResponse();
    }

    /**
     * 删除CRM安装
     *
     * @param uc
     * @param ids
     * @return
     * @throws SQLException
     */
    @Mapping("com.jalmevik.user.apps.donenow_DelInstallProd")
    public ResponseObject delInstallProd(UserContext uc, String ids) throws SQLException {
        if (StringUtils.isBlank(ids)) {
            return ResponseObject.newErrResponse("请选择要删除的数据");
        }
        String tableName = CrmConstant.BO_EU_DNCRM_INSTALLED_PRODUCT;
        String result = verifyDel(tableName, ids);
        if (result != null) {
            return ResponseObject.newErrResponse(result);
        }
        Connection conn = null;
        try {
            conn = DBSql.open();
            conn.setAutoCommit(false);
            for (String id : ids.split(",")) {
                BO installProd = SDK.getBOAPI().get(tableName, id);
                installProd.set("CLOSED", "1");
                SDK.getBOAPI().update(tableName, installProd, conn);
                // An installed product may point to a contract cost row. When it does, that row's
                // CREATE_CI is reset to "0" in the same transaction.
                String CONTRACT_COST_ID = installProd.getString("CONTRACT_COST_ID");
                if (StringUtils.isNotBlank(CONTRACT_COST_ID)) {
                    BO contractCost = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_COST", CONTRACT_COST_ID);
                    contractCost.set("CREATE_CI", "0");
                    SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_COST", contractCost, conn);
                }
            }
            conn.commit();
        } catch (SQLException e) {
            e.printStackTrace();
            conn.rollback();
            return ResponseObject.newErrResponse(e.getMessage());
        } catch (Exception e) {
            if (conn != null) {
                conn.rollback();
            }
            return ResponseObject.newErrResponse(e.getMessage());
        } finally {
            if (conn != null) {
            DBSql.close(conn);
            }
        }
        return ResponseObject.newOkResponse();
    }

    /**
     * 删除地理位置
     *
     * @param uc
     * @param ids
     * @return
     * @throws SQLException
     */
    @Mapping("com.jalmevik.user.apps.donenow_delLocation")
    public ResponseObject delLocation(UserContext uc, String ids) throws SQLException {
        if (StringUtils.isBlank(ids)) {
            return ResponseObject.newErrResponse("请选择要删除的数据");
        }
        String tableName = CrmConstant.BO_EU_DNCRM_LOCATION;
        String result = verifyDel(tableName, ids);
        if (result != null) {
            return ResponseObject.newErrResponse(result);
        }
        Connection conn = null;
        try {
            conn = DBSql.open();
            conn.setAutoCommit(false);
            // Locations have no dependents here; only the location rows themselves are flagged
            // CLOSED=1.
            for (String id : ids.split(",")) {
                BO location = SDK.getBOAPI().get(tableName, id);
                location.set("CLOSED", "1");
                SDK.getBOAPI().update(tableName, location, conn);
            }
            conn.commit();
        } catch (SQLException e) {
            e.printStackTrace();
            conn.rollback();
            return ResponseObject.newErrResponse(e.getMessage());
        } catch (Exception e) {
            if (conn != null) {
                conn.rollback();
            }
            return ResponseObject.newErrResponse(e.getMessage());
        } finally {
            if (conn != null) {
            DBSql.close(conn);
            }
        }
        return ResponseObject.newOkResponse();
    }

    /**
     * Returns null when deletion may go ahead, or an error text when a configured reference query
     * finds rows. The configuration row is looked up by CODE equal to the table name, and without
     * a non-blank SEL_SQL nothing is checked.
     */
    private String verifyDel(String tableName, String ids) {
        RowMap verify = DBSql.getMap("select * from BO_EU_DNSYS_DELETE_VERIFY where CODE=?", new Object[]{tableName});
        String sql = null;
        if (verify != null && StringUtils.isNotBlank(verify.getString("SEL_SQL"))) {
            sql = verify.getString("SEL_SQL");
            for (String id : ids.split(",")) {
                // The id is read back from the table before it is substituted, so the text placed
                // into the query is the stored ID value.
                id = DBSql.getString("select ID from " + tableName + " where ID=?", new Object[]{id});
                // Every "**id**" placeholder in SEL_SQL is replaced by the id in single quotes.
                // For example, "... where ACCOUNT_ID=**id**" with id 42 becomes "... where
                // ACCOUNT_ID='42'".
                String sqlById = sql.replace("**id**", "'" + id + "'");
                List<RowMap> list = DBSql.getMaps(sqlById);
                if (!list.isEmpty()) {
                    String errMsg = "";
                    for (RowMap rowMap : list) {
                        // The configured query is expected to return NAME and NUM columns. Each
                        // returned row adds one line of name followed by count, and checking stops
                        // at the first id that has any reference.
                        errMsg += rowMap.getString("NAME") + rowMap.getString("NUM") + "\r\n";
                    }
                    return "删除失败，被以下数据引用：\r\n" + errMsg;
                }
            }
        }
        return null;
    }


    @Mapping("com.jalmevik.user.apps.donenow_crm.querydepartment")
    public String findPchSelect(String accountId, UserContext uc) {

        // Looks for a department whose EXT1 holds the account id. Any match yields the success
        // response, and no match yields the failure response.
        RowMap map = DBSql.getMap("SELECT * FROM orgdepartment WHERE EXT1=?", new Object[]{accountId});
        if (map != null) {
            return this.success("\ufffd\ufffd\ufffd\ufffd\u0279\ufffd");
        }
        return this.fail("\ufffd\ufffd\ufffd\u0231\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
    }


    /**
     * 生成配置UDF表单页面
     *
     * @param cateId
     * @param objectId
     * @param uc
     * @return
     */
    @Mapping("com.jalmevik.user.apps.donenow_crm.queryhtml")
    public String queryhtml(String cateId, String objectId, UserContext uc) {
        System.out.println("cateId:" + cateId);
        System.out.println("objectId:" + objectId);
        Map<String, Object> map = new HashMap<>();
        map.put("uid", uc.getUID());
        map.put("sid", uc.getSessionId());
        map.put("cateId", cateId);
        map.put("objectId", objectId);
        String ORGID = uc.getCompanyModel().getId();
        System.out.println("ORGID:" + ORGID);
        // An unknown group id makes the endpoint return an empty page body instead of the
        // template.
        BO detail = SDK.getBOAPI().query(CrmConstant.BO_EU_DNSYS_UDF_GROUP).detailById(cateId);
        if (null == detail) {
            return "";
        }

        // Group fields are child rows sharing the group's bind id, and each one names a custom
        // column through UDF_FIELD_COL_NAME.
        List<BO> fieldList = SDK.getBOAPI().query(CrmConstant.BO_EU_DNSYS_UDF_GROUP_FIELD).bindId(detail.getBindId()).list();

        List<String> list = new ArrayList<String>();
        for (BO bo : fieldList) {
            list.add("'" + bo.getString("UDF_FIELD_COL_NAME") + "'");
        }
        // The column names are quoted into the IN list, while the company id is bound as a
        // parameter. Only fields of category PZXID are returned, ordered by SORT_ORDER.
        String fieldSql = "SELECT * FROM " + CrmConstant.BO_EU_DNSYS_UDF_FIELD + " WHERE COL_NAME IN (" + StringUtils.join(list, ",") + ") AND ORGID=? AND CATE_ID=" + CrmConstant.PZXID + "  ORDER BY SORT_ORDER";
        List<RowMap> udfList = DBSql.getMaps(fieldSql, ORGID);
        System.out.println("sql2:" + fieldSql);

        map.put("formTitle", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0536\ufffd\ufffd\ufffd\ufffd\u05b6\ufffd");

        List<Map<String, Object>> colFields = new ArrayList<Map<String, Object>>();
        // When objectId matches an installed product, each field shows that row's current column
        // value; otherwise it shows the field's DEFAULT_VALUE.
        BO object = SDK.getBOAPI().query(CrmConstant.BO_EU_DNCRM_INSTALLED_PRODUCT).detailById(objectId);

        for (RowMap udf : udfList) {
            Map<String, Object> field = new HashMap<>();
            String COL_NAME = udf.getString("COL_NAME");
            field.put("name", COL_NAME);
            if (object != null) {
                field.put("value", object.getString(COL_NAME));
            } else {
            field.put("value", udf.getString("DEFAULT_VALUE"));
            }
            String DATA_TYPE_ID = udf.getString("DATA_TYPE_ID");
            field.put("type", DATA_TYPE_ID);
            // Fields of type "530" also carry an option list, built by running the field's
            // SQL_CONFIG. Text containing "@" is first expanded by the rule API with the current
            // user context.
            if (DATA_TYPE_ID.equals("530")) {
                String sql = udf.getString("SQL_CONFIG");
                if (sql.contains("@")) {
                    sql = SDK.getRuleAPI().executeAtScript(sql, uc);
                }
                List<RowMap> list2 = DBSql.getMaps(sql);
                field.put("list", list2);
            }

            field.put("comment", udf.getString("COL_COMMENT"));
            field.put("readonly", udf.getString("IS_PROTECTED"));
            field.put("required", udf.getString("IS_REQUIRED"));
            colFields.add(field);
        }
        // The field list is passed to CONF.html as a JSON string, alongside the uid, sid, cateId,
        // objectId and formTitle entries placed in the same map.
        map.put("colFields", JSON.toJSONString(colFields));

        return HtmlPageTemplate.merge("CONF.html", map);
    }


    /**
     * 保存配置UDF表单数据到安装表
     *
     * @param userContext
     * @param cateId
     * @param objectId
     * @param data
     * @return
     * @throws Exception
     */
    @Mapping("com.jalmevik.user.apps.donenow_crm_save")
    public ResponseObject udfSave(UserContext userContext, String cateId, String objectId, String data) throws Exception {
        System.out.println("cateId=" + cateId + " objectId=" + objectId);
        System.out.println(data);
        // Every top-level key of the posted JSON is treated as a column of the installed product
        // table, and its value is bound as a parameter.
        JSONObject json = JSON.parseObject(data);
        String set = "";
        List<String> values = new ArrayList<String>();
        for (String key : json.keySet()) {
            // 键直接拼入SQL，只接受普通列名
            if (key == null || !key.matches("[A-Za-z0-9_]+")) {
                continue;
            }
            String value = json.getString(key);
            // Null and blank values are stored as an empty string rather than NULL.
            if (StringUtils.isBlank(value)) {
                value = "";
            }
            if (value.contains("[")) {
                if (value.length() > 4) {
                    // Values containing "[" that are longer than four characters lose two
                    // characters from each end. For example, ["a"] (length 5) becomes a, while []
                    // is stored unchanged.
                    value = value.substring(2, value.length() - 2);
                }
            }
            set += (key + "=?,");
            values.add(value);
        }
        // The object id is added last because the generated statement ends with "where id=?",
        // after one placeholder per accepted key.
        values.add(objectId);
        // The final character of set, the trailing comma, is cut off. With no accepted key, set is
        // empty and substring(0, -1) throws StringIndexOutOfBoundsException.
        String sql = "update " + CrmConstant.BO_EU_DNCRM_INSTALLED_PRODUCT + " set " + set.substring(0, set.length() - 1) + " where id=?";
        System.out.println("updateBO_EU_DNCRM_INSTALLED_PRODUCTSql:" + sql);
        DBSql.update(sql, values.toArray());
        // The number of updated rows is not checked, so an objectId that matches no row still
        // returns the OK response.
        return ResponseObject.newOkResponse("\ufffd\ufffd\ufffd\ufffd\u0279\ufffd");
    }


}

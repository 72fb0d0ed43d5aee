/*
 * Serves POST /processReject, which returns one page of the rows in VIEW_EU_SCM_PROCESS_REJECT
 * whose REJECTTIME falls on a given day. The JSON body supplies REJECTDATE, pageNum and pageSize.
 * The reply carries the total count, the page count and the rows in ascending REJECTTIME order.
 * Any exception turns into MESSAGE false with a fixed failure text.
 */
package com.jalmevik.user.apps.app202204289271.api;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.HandlerType;
import com.evvalio.bpms.util.DBSql;
import com.alibaba.fastjson.JSONObject;

import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Controller(type = HandlerType.RESTFUL,apiName = "scm",desc = "scm数据接口")
public class scmAPI {
    @Path("/processReject")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String saveSubTask(@RequestBody String json) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject body = JSONObject.parseObject(json);

            Date REJECTDATE = body.getDate("REJECTDATE");
            // Both values are unboxed to int, so a missing pageNum or pageSize throws here and
            // takes the failure branch.
            int pageNum = body.getInteger("pageNum");
            int pageSize = body.getInteger("pageSize");

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Only the day is compared: REJECTTIME is rendered as YYYY-MM-DD on the database side
            // and matched against this string, so the time of day never matters.
            String REJECTDATEStr = sdf.format(REJECTDATE);

            int count = DBSql.getInt("SELECT COUNT(ID) FROM VIEW_EU_SCM_PROCESS_REJECT WHERE TO_CHAR(REJECTTIME, 'YYYY-MM-DD')=?", new Object[]{REJECTDATEStr});
            // The offset is (pageNum-1)*pageSize; for example pageNum 3 and pageSize 20 skip 40
            // rows and return the next 20.
            List<RowMap> list = DBSql.getMaps("SELECT * FROM VIEW_EU_SCM_PROCESS_REJECT WHERE TO_CHAR(REJECTTIME, 'YYYY-MM-DD')=? ORDER BY REJECTTIME ASC LIMIT ?,?", new Object[]{REJECTDATEStr,(pageNum-1)*pageSize,pageSize});
            jsonObject.put("total",count);
            // Ceiling division: count 45 and pageSize 20 give (45+19)/20 = 3 pages. A pageSize of
            // 0 throws ArithmeticException and ends in the failure reply.
            jsonObject.put("pages", (count + pageSize - 1) / pageSize);
            jsonObject.put("list",list);
            jsonObject.put("MESSAGE", true);
            jsonObject.put("MSG", null);
            return jsonObject.toJSONString();
        } catch (Exception e) {
            jsonObject.put("MESSAGE", false);
            jsonObject.put("MSG", "查询失败");
            return jsonObject.toJSONString();
        }
    }
}

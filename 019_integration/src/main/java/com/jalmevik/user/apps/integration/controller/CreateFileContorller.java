/*
 * Finds the attachments of one repository record and hands their ids to UpfileWeb for a zip
 * download. The record's PLMETHODID picks the filter: for control.policy and process.scheme only
 * rows with FILETYPE 'f' are taken. For any other method, including a missing record, every file
 * not ending in .xml is taken. The ids are joined with a trailing comma, so rows A and B give
 * "A,B," and no rows give "".
 */
package com.jalmevik.user.apps.integration.controller;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.DBSql;
import com.jalmevik.user.apps.integration.web.UpfileWeb;

import java.util.List;

@Controller
public class CreateFileContorller {
	@Mapping("com.jalmevik.user.apps.integrates.createFileController")
	public String DownLoad(String sid, String taskId, String title, String id) throws Exception {
		UserContext me = UserContext.fromSessionId(sid);
		UpfileWeb upfileWeb = new UpfileWeb(me);
		//附件获取
		String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ? ";
		RowMap map = DBSql.getMap(sql, id);
		String method = "";
		if (map != null)
			method = map.getString("PLMETHODID");
		String sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where ID= ?) and FILENAME not like '%.xml'";
		if ("control.policy".equals(method) || "process.scheme".equals(method)) {
			sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where ID= ?)  and FILETYPE = 'f'";
		}
		 List<RowMap> maps = DBSql.getMaps(sql_upfile, id);
		String upfile_ids = "";
		if (maps.size() > 0) {
			for(RowMap rowMap : maps) {
				upfile_ids += rowMap.getString("ID") + ",";
			}
		}
		return upfileWeb.readZipFileDownLoad2(upfile_ids, title, taskId, method);
	}
}

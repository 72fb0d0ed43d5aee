package com.jalmevik.user.apps.yili.reportform.util;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.util.DBSql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The publish task of a model, for the links to its published file. The one copy of
 * 002_app's UpateFileStateController.getLastPublishTaskIdByModelId, which points here.
 */
public class TaskUtil {

	/** The task id of the newest publication of the model (APP_ACT_COE_PAL_PUBLISH_LIST), or null. */
	public static String getLastPublishTaskIdByModelId(String repositoryId) {
		// Newest publication first, so the first row's TASKID is the latest; the model id is the
		// PUBLISH_LIST's palrepositoryid.
		String sql = "SELECT pl.TASKID FROM APP_ACT_COE_PAL_PUBLISH p, APP_ACT_COE_PAL_PUBLISH_LIST pl WHERE pl.pid = p.id AND pl.palrepositoryid = ? ORDER BY p.publishdate DESC";
		return DBSql.getObject(sql, new RowMapper<String>() {
			@Override
			public String mapRow(ResultSet rs, int arg1) throws SQLException {
				return rs.getString(1);
			}
		}, repositoryId);
	}
}

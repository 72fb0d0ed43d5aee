/*
 * Scheduled Quartz job that writes matching IDs into the EXT4 column of APP_ACT_COE_PAL_REPOSITORY
 * in two independent passes. The first pass reads knowledge dimensions whose DIMENSIONNAME equals
 * the PLNAME of a 'process.framework' entry, then stores each dimension ID on the framework rows
 * that have that name. The second pass reads knowledge cards whose cardname equals the PLNAME of a
 * non-framework 'process' entry outside a fixed list of parent IDs, then stores each card ID on
 * non-framework rows that have that name. Both passes skip the same fixed list of excluded names.
 */
package com.jalmevik.user.apps.integration.job;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;

import java.util.List;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class UpdatePalRepositoryExt4 implements Job {
	
	private static String APPID = "com.jalmevik.user.apps.yili.integration";

	private static String USERID = "admin";
    
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		//更新知识维度的发布流程关联关系
		// 通过流程架构名称找到多维模型的维度ID记录到流程架构表的EXT4字段
		
		String sql="select ID,DIMENSIONNAME from APP_ACT_KMS_DIMENSION where DIMENSIONNAME   in (select PLNAME from APP_ACT_COE_PAL_REPOSITORY where PLMETHODID = 'process.framework'and PLNAME not in ('流程架构图','测试用','GMY-截图用','sx批量测试','8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试'))";
		// Each returned row drives one UPDATE below; when nothing matches, the loop does nothing
		// and no row changes.
		List<RowMap> rowMapList = DBSql.getMaps(sql);

		for (RowMap rowmap : rowMapList) {
			String dimensionname = rowmap.getString("DIMENSIONNAME");
			String Id = rowmap.getString("ID");

			// 更新APP_ACT_COE_PAL_REPOSITORY表的ext4
			String update_sql= "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = ? WHERE PLMETHODID = 'process.framework'and PLNAME not in ('流程架构图','测试用','GMY-截图用','sx批量测试','8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试') AND PLNAME = ?";

			// Binds the dimension ID to EXT4 and the name to PLNAME, and the returned count is the
			// number of rows written. If two dimensions share a name, whichever comes later in the
			// unordered result overwrites the earlier ID.
			int update = DBSql.update(update_sql, new Object[] { Id, dimensionname });
			System.out.println(dimensionname+">>>>>>>>>>>>>>>>"+update);
		}
        //更新知识维度的发布流程关联关系
		//找到流程架构外的流程对应的知识卡片，记录卡片的id到APP_ACT_COE_PAL_REPOSITORY的EXT4
		        String know_sql = "select ID,cardname from APP_ACT_KMS_CARD "
		                + "where cardname in (select PLNAME from APP_ACT_COE_PAL_REPOSITORY "
		                + "                    where PLCATEGORY  = 'process'and PLMETHODID !='process.framework' "
		                + "                    and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试'"
		                + "                    ,'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试')"
		                + "                     and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e',"
		                + "                    'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09',"
		                + "                    '36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5',"
		                + "                    '98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093',"
		                + "                    '79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c',"
		                + "                    '42c09260-c1d3-44b7-ac3d-f8280e04c294'))";
		        List<RowMap> rowMapList_know = DBSql.getMaps(know_sql);
		            for (RowMap rowmap : rowMapList_know) {
		                String dimensionname = rowmap.getString("cardname");
		                String Id = rowmap.getString("ID");

		                // This UPDATE matches on method and name only, not on category or parent
		                // ID, so it writes every non-framework row that carries a selected card
		                // name.
		                String update_sql= "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = ? WHERE PLMETHODID != 'process.framework'"
		                        + "and PLNAME not in ('流程架构图','测试用','GMY-截图用','sx批量测试'," +
		                        "'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试')" +
		                        " AND PLNAME = ?";

		                int update = DBSql.update(update_sql, new Object[] { Id, dimensionname });
		                System.out.println(dimensionname+">>>>APP_ACT_KMS_CARD>>>>>>>>>>>>>>>>"+update);
		            }

	}
	
	
}

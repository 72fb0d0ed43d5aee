/*
 * Sets an Oracle column comment by opening a JDBC connection with fixed settings and running one
 * COMMENT ON COLUMN statement. Failures are printed rather than thrown.
 */
package com.jalmevik.user.apps.integration.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class JDBCUtil {
	/**
	 * 给oracle数据库表添加注释
	 * @category 给oracle数据库表添加注释
	 * @param tablename 表明
	 * @param flid 注释字段英文名
	 * @param flidname 注释后的名称
	 * @throws SQLException
	 */
	public void comment(String tablename,String flid,String flidname) throws SQLException {
		Connection conn = null;
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");
			String url = "jdbc:oracle:thin:@db.example:1521/bpmprod";
			conn = DriverManager.getConnection(url, "bpmprod",
					"YOUR_DB_PASSWORD");
			Statement stmt = conn.createStatement();
			// 注释文本中的单引号需转义
			String sql = "COMMENT ON COLUMN "+tablename+"."+flid + " IS '"+String.valueOf(flidname).replace("'", "''")+"'";
			PreparedStatement pstmt;
			pstmt = conn.prepareStatement(sql);
			// execute returns false for DDL without a result set, so false is printed even on
			// success.
			boolean execute = pstmt.execute();
			System.out.println("执行成功与否》》》》》》》》》》》》"+execute);
			pstmt.close();
			stmt.close();
			conn.close();
			} catch (Exception e) {
		  e.printStackTrace();
		 } finally {
			// Closes the connection on the paths where an exception skipped the earlier close.
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		 }
	}

}

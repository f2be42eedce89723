/*
 * Stand-in for the workflow engine's cabinet connection pool (com.garlevel.omni.jts.srvr.NGDBConnection).
 * The cabinet is an HSQLDB database in Oracle syntax: system property cabinet.url, by default a file database
 * under target/cabinet/. The first time it opens a cabinet without tables, it deploys the engine's workitem
 * table and then the project's script db/CCL_Schema.sql (statements ended by a line holding only "/").
 */
package com.garlevel.omni.jts.srvr;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NGDBConnection {

	private static final String ENGINE_TABLES = "CREATE TABLE WF_WORKITEM (PROCESS_INSTANCE_ID VARCHAR2(64) NOT NULL, "
			+ "WORKITEM_ID NUMBER(10) NOT NULL, ACTIVITY_NAME VARCHAR2(64), STATE VARCHAR2(20), CREATED_DATETIME TIMESTAMP, "
			+ "PRIMARY KEY (PROCESS_INSTANCE_ID, WORKITEM_ID))\n/\nCREATE SEQUENCE WF_PROCESS_INSTANCE_SEQ START WITH 1\n/\n";

	private static boolean deployed;

	public static synchronized Connection getDBConnection(String cabinetName, String pool) throws SQLException {
		String url = System.getProperty("cabinet.url",
				"jdbc:hsqldb:file:target/cabinet/" + cabinetName + ";sql.syntax_ora=true");
		Connection con = DriverManager.getConnection(url, "SA", "");
		if (!deployed) {
			deploy(con);
			deployed = true;
		}
		return con;
	}

	public static void closeDBConnection(Connection con, String pool) throws SQLException {
		if (con != null) {
			con.close();
		}
	}

	private static void deploy(Connection con) throws SQLException {
		try (ResultSet rs = con.getMetaData().getTables(null, null, "WF_WORKITEM", null)) {
			if (rs.next()) {
				return;
			}
		}
		StringBuilder script = new StringBuilder(ENGINE_TABLES);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				NGDBConnection.class.getResourceAsStream("/db/CCL_Schema.sql"), StandardCharsets.UTF_8))) {
			in.lines().forEach(line -> script.append(line).append('\n'));
		} catch (Exception e) {
			throw new SQLException("Cannot read db/CCL_Schema.sql", e);
		}
		try (Statement st = con.createStatement()) {
			StringBuilder statement = new StringBuilder();
			for (String line : script.toString().split("\n")) {
				if (line.trim().equals("/")) {
					if (statement.toString().trim().length() > 0) {
						st.execute(statement.toString());
					}
					statement.setLength(0);
				} else {
					statement.append(line).append('\n');
				}
			}
		}
	}
}

/*
 * Stand-in for the workflow engine (com.garlevel.omni.jts.srvr.WorkflowServer), which cannot be had here.
 * execute(inputXml) dispatches on <Option> and answers <MainCode> (0 = done, otherwise a code and <Description>):
 * WMConnect, APSelect, APInsert, APUpdate on the cabinet database, and WFUploadWorkItem, WFSetAttributes,
 * WMCompleteWorkItem, WMUnlockWorkItem on the workitems of the CCL process (table WF_WORKITEM, external table
 * CCL_EXT_TABLE). Routing between worksteps is not modelled: a new workitem stays at workstep Initiation.
 * The values of the input come XML-escaped and are decoded here; the output's values are written raw.
 */
package com.garlevel.omni.jts.srvr;

import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.wf.util.excp.NGException;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WorkflowServer {

	private static final int INVALID_SESSION = 11;
	private static final int DATABASE_ERROR = 15;
	private static final int WORKITEM_NOT_FOUND = 18;
	private static final int INVALID_OPTION = 400;
	private static final String EXTERNAL_TABLE = "CCL_EXT_TABLE";

	private static final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private static final SecureRandom random = new SecureRandom();

	public static String execute(String inputXml) throws NGException {
		XMLParser xp = new XMLParser(inputXml);
		String option = xp.getValueOf("Option");
		if ((option.startsWith("WF") || option.startsWith("WM")) && !option.equals("WMConnect")
				&& !sessions.contains(xp.getValueOf("SessionId"))) {
			return output(option, INVALID_SESSION, "Invalid session", "");
		}
		Connection con;
		try {
			con = NGDBConnection.getDBConnection(xp.getValueOf("EngineName"), "Engine");
		} catch (SQLException e) {
			throw new NGException("Cabinet not reachable: " + e.getMessage(), e);
		}
		try {
			switch (option) {
			case "WMConnect":
				String sessionId = String.valueOf(random.nextInt(Integer.MAX_VALUE));
				sessions.add(sessionId);
				return output(option, 0, "", "<SessionId>" + sessionId + "</SessionId>");
			case "APSelect":
				return select(con, option, text(xp, "Query"));
			case "APInsert":
				update(con, "INSERT INTO " + text(xp, "TableName") + " (" + text(xp, "ColName")
						+ ") VALUES (" + text(xp, "Values") + ")");
				return output(option, 0, "", "");
			case "APUpdate":
				update(con, "UPDATE " + text(xp, "TableName") + " SET (" + text(xp, "ColName") + ") = ("
						+ text(xp, "Values") + ") WHERE " + text(xp, "WhereClause"));
				return output(option, 0, "", "");
			case "WFUploadWorkItem":
				return uploadWorkItem(con, option, xp.getValueOf("Attributes"));
			case "WFSetAttributes":
				return setAttributes(con, option, xp);
			case "WMCompleteWorkItem":
				return setState(con, option, xp, "Completed");
			case "WMUnlockWorkItem":
				return setState(con, option, xp, "Unlocked");
			default:
				return output(option, INVALID_OPTION, "Unknown option " + option, "");
			}
		} catch (SQLException e) {
			return output(option, DATABASE_ERROR, e.getMessage(), "");
		} finally {
			try {
				NGDBConnection.closeDBConnection(con, "Engine");
			} catch (SQLException e) {
				// the answer is already made
			}
		}
	}

	/** The text of an element of the input, its XML entities decoded. */
	private static String text(XMLParser xp, String tag) {
		return unescape(xp.getValueOf(tag));
	}

	private static String unescape(String value) {
		return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	private static String output(String option, int mainCode, String description, String body) {
		return "<?xml version=\"1.0\"?><" + option + "_Output><Option>" + option + "</Option><MainCode>" + mainCode
				+ "</MainCode>" + (mainCode == 0 ? "" : "<Description>" + description + "</Description>") + body
				+ "</" + option + "_Output>";
	}

	private static void update(Connection con, String sql) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.executeUpdate();
		}
	}

	private static String select(Connection con, String option, String query) throws SQLException {
		StringBuilder records = new StringBuilder("<Records>");
		int count = 0;
		try (PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				count++;
				records.append("<Record>");
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String label = md.getColumnLabel(i);
					String value = rs.getString(i);
					records.append('<').append(label).append('>').append(value == null ? "" : value)
							.append("</").append(label).append('>');
				}
				records.append("</Record>");
			}
		}
		return output(option, 0, "", "<TotalRetrieved>" + count + "</TotalRetrieved>" + records + "</Records>");
	}

	/** The columns of the external table that the attributes carry (the workitem name is the engine's own). */
	private static List<String[]> attributeValues(Connection con, String attributes) throws SQLException {
		XMLParser xp = new XMLParser(attributes);
		List<String[]> values = new ArrayList<>();
		try (ResultSet rs = con.getMetaData().getColumns(null, null, EXTERNAL_TABLE, null)) {
			while (rs.next()) {
				String column = rs.getString("COLUMN_NAME");
				String value = xp.getValueOf(column, null, false);
				if (value != null && !column.equals("WI_NAME")) {
					values.add(new String[] { column, unescape(value) });
				}
			}
		}
		return values;
	}

	/** Binds the values in order; an empty value is NULL, as in Oracle. */
	private static void bind(PreparedStatement ps, List<String[]> values, String... more) throws SQLException {
		int i = 1;
		for (String[] value : values) {
			ps.setString(i++, value[1].isEmpty() ? null : value[1]);
		}
		for (String value : more) {
			ps.setString(i++, value);
		}
		ps.executeUpdate();
	}

	private static String uploadWorkItem(Connection con, String option, String attributes) throws SQLException {
		String wiName;
		try (PreparedStatement ps = con.prepareStatement("SELECT WF_PROCESS_INSTANCE_SEQ.NEXTVAL FROM DUAL");
				ResultSet rs = ps.executeQuery()) {
			rs.next();
			wiName = String.format("CCL-%010d-Process", rs.getLong(1));
		}
		List<String[]> values = attributeValues(con, attributes);
		StringBuilder columns = new StringBuilder("WI_NAME");
		StringBuilder marks = new StringBuilder("?");
		for (String[] value : values) {
			columns.append(", ").append(value[0]);
			marks.append(", ?");
		}
		con.setAutoCommit(false);
		try {
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO WF_WORKITEM (PROCESS_INSTANCE_ID, "
					+ "WORKITEM_ID, ACTIVITY_NAME, STATE, CREATED_DATETIME) VALUES (?, 1, 'Initiation', 'Created', SYSTIMESTAMP)")) {
				ps.setString(1, wiName);
				ps.executeUpdate();
			}
			values.add(0, new String[] { "WI_NAME", wiName });
			try (PreparedStatement ps = con.prepareStatement(
					"INSERT INTO " + EXTERNAL_TABLE + " (" + columns + ") VALUES (" + marks + ")")) {
				bind(ps, values);
			}
			con.commit();
		} catch (SQLException e) {
			con.rollback();
			throw e;
		} finally {
			con.setAutoCommit(true);
		}
		return output(option, 0, "", "<ProcessInstanceId>" + wiName + "</ProcessInstanceId><WorkItemId>1</WorkItemId>");
	}

	private static boolean exists(Connection con, XMLParser xp) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement(
				"SELECT 1 FROM WF_WORKITEM WHERE PROCESS_INSTANCE_ID = ? AND WORKITEM_ID = ?")) {
			ps.setString(1, xp.getValueOf("ProcessInstanceId"));
			ps.setString(2, xp.getValueOf("WorkItemId"));
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	private static String setAttributes(Connection con, String option, XMLParser xp) throws SQLException {
		if (!exists(con, xp)) {
			return output(option, WORKITEM_NOT_FOUND, "Workitem not found", "");
		}
		List<String[]> values = attributeValues(con, xp.getValueOf("Attributes"));
		if (!values.isEmpty()) {
			StringBuilder set = new StringBuilder();
			for (String[] value : values) {
				set.append(set.length() == 0 ? "" : ", ").append(value[0]).append(" = ?");
			}
			try (PreparedStatement ps = con.prepareStatement(
					"UPDATE " + EXTERNAL_TABLE + " SET " + set + " WHERE WI_NAME = ?")) {
				bind(ps, values, xp.getValueOf("ProcessInstanceId"));
			}
		}
		return output(option, 0, "", "");
	}

	private static String setState(Connection con, String option, XMLParser xp, String state) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement(
				"UPDATE WF_WORKITEM SET STATE = ? WHERE PROCESS_INSTANCE_ID = ? AND WORKITEM_ID = ?")) {
			ps.setString(1, state);
			ps.setString(2, xp.getValueOf("ProcessInstanceId"));
			ps.setString(3, xp.getValueOf("WorkItemId"));
			if (ps.executeUpdate() == 0) {
				return output(option, WORKITEM_NOT_FOUND, "Workitem not found", "");
			}
		}
		return output(option, 0, "", "");
	}
}

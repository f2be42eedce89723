/*
 * Each public method wraps its arguments in an engine input document, passes it to
 * WorkflowServer.execute and returns the output XML unparsed, so the caller must check MainCode
 * itself. The private execute builds the shared envelope: an Option_Input root, the option name
 * and the cabinet name from CCLConfigurations, with the call-specific body inside.
 */
package com.garlevel.cclpp.utils;

import com.garlevel.omni.jts.srvr.WorkflowServer;
import com.garlevel.omni.wf.util.excp.NGException;

/**
 * 
 * @Description Builds the input XML of the engine's table calls (APSelect, APInsert, APUpdate) and executes them
 *
 */
public class APCallCreateXML 
{
	public static String APSelect(String query) throws NGException
	{
		return execute("APSelect", "<Query>" + xml(query) + "</Query>");
	}

	public static String APInsert(String tableName, String columns, String values, String sessionId) throws NGException
	{
		// The session id goes in as given, unescaped, while the table name, columns and values are
		// XML-escaped; an empty session id still yields an empty SessionId element.
		return execute("APInsert", "<SessionId>" + sessionId + "</SessionId><TableName>" + xml(tableName) + "</TableName><ColName>"
				+ xml(columns) + "</ColName><Values>" + xml(values) + "</Values>");
	}

	public static String APUpdate(String tableName, String columns, String values, String whereClause, String sessionId) throws NGException
	{
		return execute("APUpdate", "<SessionId>" + sessionId + "</SessionId><TableName>" + xml(tableName) + "</TableName><ColName>"
				+ xml(columns) + "</ColName><WhereClause>" + xml(whereClause) + "</WhereClause><Values>" + xml(values) + "</Values>");
	}

	private static String execute(String option, String body) throws NGException
	{
		StringBuilder inputXml = new StringBuilder();
		inputXml.append("<?xml version=\"1.0\"?>")
				.append("<" + option + "_Input>")
				.append("<Option>" + option + "</Option>")
				.append("<EngineName>" + CCLConfigurations.getInstance().CabinetName + "</EngineName>")
				.append(body)
				.append("</" + option + "_Input>");
		return WorkflowServer.execute(inputXml.toString());
	}

	/**
	 * Escapes XML special characters only; the shown callers double SQL quotes with CCLUtils.sql
	 * beforehand. A null value comes back null and is concatenated as the text null.
	 */
	private static String xml(String value)
	{
		return CCLUtils.getInstance().replaceEscapeCharacters(value);
	}
}

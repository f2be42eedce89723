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
		StringBuilder inputXml = new StringBuilder();
		inputXml.append("<?xml version=\"1.0\"?>")
				.append("<APSelect_Input>")
				.append("<Option>APSelect</Option>")
				.append("<EngineName>" + CCLConfigurations.getInstance().CabinetName + "</EngineName>")
				.append("<Query>" + query + "</Query>")
				.append("</APSelect_Input>");
		return WorkflowServer.execute(inputXml.toString());
	}

	public static String APInsert(String tableName, String columns, String values, String sessionId) throws NGException
	{
		StringBuilder inputXml = new StringBuilder();
		inputXml.append("<?xml version=\"1.0\"?>")
				.append("<APInsert_Input>")
				.append("<Option>APInsert</Option>")
				.append("<EngineName>" + CCLConfigurations.getInstance().CabinetName + "</EngineName>")
				.append("<SessionId>" + sessionId + "</SessionId>")
				.append("<TableName>" + tableName + "</TableName>")
				.append("<ColName>" + columns + "</ColName>")
				.append("<Values>" + values + "</Values>")
				.append("</APInsert_Input>");
		return WorkflowServer.execute(inputXml.toString());
	}

	public static String APUpdate(String tableName, String columns, String values, String whereClause, String sessionId) throws NGException
	{
		StringBuilder inputXml = new StringBuilder();
		inputXml.append("<?xml version=\"1.0\"?>")
				.append("<APUpdate_Input>")
				.append("<Option>APUpdate</Option>")
				.append("<EngineName>" + CCLConfigurations.getInstance().CabinetName + "</EngineName>")
				.append("<SessionId>" + sessionId + "</SessionId>")
				.append("<TableName>" + tableName + "</TableName>")
				.append("<ColName>" + columns + "</ColName>")
				.append("<WhereClause>" + whereClause + "</WhereClause>")
				.append("<Values>" + values + "</Values>")
				.append("</APUpdate_Input>");
		return WorkflowServer.execute(inputXml.toString());
	}
}

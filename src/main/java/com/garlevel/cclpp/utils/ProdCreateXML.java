/*
 * Builds engine input documents for four workitem operations (upload, set attributes, complete and
 * unlock) and sends each through WorkflowServer.execute, returning the raw output XML. The private
 * execute wraps every body in the same envelope, with the cabinet name and session id. workItem
 * adds the instance name and id, and attributes turns a map into one element per entry. Callers
 * parse the output and check the result themselves.
 */
package com.garlevel.cclpp.utils;

import com.garlevel.omni.jts.srvr.WorkflowServer;
import com.garlevel.omni.wf.util.excp.NGException;

import java.util.Map;

/**
 * 
 * @Description Builds the input XML of the engine's workitem calls and executes them
 *
 */
public class ProdCreateXML 
{
	public static String WFUploadWorkItem(String sessionId, String initiateAlso, Map<String, String> attributeMap) throws NGException
	{
		// initiateAlso is written into the document as given, with no check of its value.
		return execute("WFUploadWorkItem", sessionId, "<InitiateAlso>" + initiateAlso + "</InitiateAlso>" + attributes(attributeMap));
	}

	public static String WFSetAttributes(String sessionId, String wiName, int workItemId, Map<String, String> attributeMap) throws NGException
	{
		return execute("WFSetAttributes", sessionId, workItem(wiName, workItemId) + attributes(attributeMap));
	}

	public static String WMCompleteWorkItem(String sessionId, String wiName, int workItemId) throws NGException
	{
		return execute("WMCompleteWorkItem", sessionId, workItem(wiName, workItemId));
	}

	public static String WMUnlockWorkItem(String sessionId, String wiName, int workItemId) throws NGException
	{
		return execute("WMUnlockWorkItem", sessionId, workItem(wiName, workItemId));
	}

	private static String execute(String option, String sessionId, String body) throws NGException
	{
		StringBuilder inputXml = new StringBuilder();
		inputXml.append("<?xml version=\"1.0\"?>")
				.append("<" + option + "_Input>")
				.append("<Option>" + option + "</Option>")
				.append("<EngineName>" + CCLConfigurations.getInstance().CabinetName + "</EngineName>")
				.append("<SessionId>" + sessionId + "</SessionId>")
				.append(body)
				.append("</" + option + "_Input>");
		return WorkflowServer.execute(inputXml.toString());
	}

	private static String workItem(String wiName, int workItemId)
	{
		// Name and id are inserted unescaped, unlike attribute values.
		return "<ProcessInstanceId>" + wiName + "</ProcessInstanceId><WorkItemId>" + workItemId + "</WorkItemId>";
	}

	/** The attributes block, its values XML-escaped; attributes without a value are left out. */
	private static String attributes(Map<String, String> attributeMap)
	{
		StringBuilder attributes = new StringBuilder("<Attributes>");
		// Entries come out in the map's iteration order: a HashMap gives no fixed order, while a
		// LinkedHashMap keeps insertion order. Keys become element names unescaped, so each key
		// must already be a valid XML name.
		for (Map.Entry<String, String> attribute : attributeMap.entrySet())
		{
			// A null value drops the entry, so this call cannot clear a field with null; an empty
			// string is still sent as an empty element. For example, {A=1, B=null} gives
			// <Attributes><A>1</A></Attributes>.
			if (attribute.getValue() != null)
			{
				attributes.append("<" + attribute.getKey() + ">" + CCLUtils.getInstance().replaceEscapeCharacters(attribute.getValue())
						+ "</" + attribute.getKey() + ">");
			}
		}
		return attributes.append("</Attributes>").toString();
	}
}

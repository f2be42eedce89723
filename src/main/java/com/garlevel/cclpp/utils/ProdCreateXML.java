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
		StringBuilder inputXml = new StringBuilder();
		inputXml.append("<?xml version=\"1.0\"?>")
				.append("<WFUploadWorkItem_Input>")
				.append("<Option>WFUploadWorkItem</Option>")
				.append("<EngineName>" + CCLConfigurations.getInstance().CabinetName + "</EngineName>")
				.append("<SessionId>" + sessionId + "</SessionId>")
				.append("<InitiateAlso>" + initiateAlso + "</InitiateAlso>")
				.append(attributes(attributeMap))
				.append("</WFUploadWorkItem_Input>");
		return WorkflowServer.execute(inputXml.toString());
	}

	public static String WFSetAttributes(String sessionId, String wiName, int workItemId, Map<String, String> attributeMap) throws NGException
	{
		StringBuilder inputXml = new StringBuilder();
		inputXml.append("<?xml version=\"1.0\"?>")
				.append("<WFSetAttributes_Input>")
				.append("<Option>WFSetAttributes</Option>")
				.append("<EngineName>" + CCLConfigurations.getInstance().CabinetName + "</EngineName>")
				.append("<SessionId>" + sessionId + "</SessionId>")
				.append("<ProcessInstanceId>" + wiName + "</ProcessInstanceId>")
				.append("<WorkItemId>" + workItemId + "</WorkItemId>")
				.append(attributes(attributeMap))
				.append("</WFSetAttributes_Input>");
		return WorkflowServer.execute(inputXml.toString());
	}

	public static String WMCompleteWorkItem(String sessionId, String wiName, int workItemId) throws NGException
	{
		return WorkflowServer.execute(workItemXML("WMCompleteWorkItem", sessionId, wiName, workItemId));
	}

	public static String WMUnlockWorkItem(String sessionId, String wiName, int workItemId) throws NGException
	{
		return WorkflowServer.execute(workItemXML("WMUnlockWorkItem", sessionId, wiName, workItemId));
	}

	private static String workItemXML(String option, String sessionId, String wiName, int workItemId)
	{
		StringBuilder inputXml = new StringBuilder();
		inputXml.append("<?xml version=\"1.0\"?>")
				.append("<" + option + "_Input>")
				.append("<Option>" + option + "</Option>")
				.append("<EngineName>" + CCLConfigurations.getInstance().CabinetName + "</EngineName>")
				.append("<SessionId>" + sessionId + "</SessionId>")
				.append("<ProcessInstanceId>" + wiName + "</ProcessInstanceId>")
				.append("<WorkItemId>" + workItemId + "</WorkItemId>")
				.append("</" + option + "_Input>");
		return inputXml.toString();
	}

	/** The attributes block; attributes without a value are left out. */
	private static String attributes(Map<String, String> attributeMap)
	{
		StringBuilder attributes = new StringBuilder("<Attributes>");
		for (Map.Entry<String, String> attribute : attributeMap.entrySet())
		{
			if (attribute.getValue() != null)
			{
				attributes.append("<" + attribute.getKey() + ">" + attribute.getValue() + "</" + attribute.getKey() + ">");
			}
		}
		return attributes.append("</Attributes>").toString();
	}
}

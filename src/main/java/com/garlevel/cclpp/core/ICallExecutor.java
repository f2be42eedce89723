/*
 * Contract for call classes that build input XML, execute from an attribute map and handle output.
 */
package com.garlevel.cclpp.core;

import java.util.HashMap;

public interface ICallExecutor 
{
	String createInputXML();
	String executeCall(HashMap<String, String> attributeMap) throws Exception;
	void responseHandler(String outputXML, String callName);
	public void updateCallOutput(String calloutputBlock, String calloutputFields);
}

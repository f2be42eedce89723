/*
 * Handles an event by sending the request's application attributes, plus the event's reference,
 * channel, center, language, device and application values, through ProdCreateXML.WFSetAttributes.
 * It then runs each call listed for the request's stage and sourcing channel, one after another,
 * with the default attribute map. Finally it asks ProdCreateXML to complete the work item and
 * reads MainCode from the returned XML; a non-zero code marks the response as failed.
 */
package com.garlevel.cclpp.event;

import com.garlevel.cclpp.callhandler.CallEntity;
import com.garlevel.cclpp.core.CoreEvent;
import com.garlevel.cclpp.core.ICallExecutor;
import com.garlevel.cclpp.core.IEventHandler;
import com.garlevel.cclpp.logger.CCLLogMe;
import com.garlevel.cclpp.response.CCLPPSingleHookResponse;
import com.garlevel.cclpp.utils.CCLUtils;
import com.garlevel.cclpp.utils.ProdCreateXML;
import com.garlevel.omni.jts.cmgr.XMLParser;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class M_Event implements IEventHandler 
{
	public CCLPPSingleHookResponse dispatchEvent(CoreEvent coreEvent)
	{
		String sessionId = coreEvent.getSessionId();
		String WI_NAME = "";
		String stageId = coreEvent.getStageId();
		String sysRefNo = coreEvent.getSysRefNo();
		String applicationName = coreEvent.getApplicationName();
		String language = coreEvent.getLanguage();
		String sourcingCenter=coreEvent.getSourcingCenter();
		String sourcingChannel=coreEvent.getSourcingChannel();
		String requestedDateTime=coreEvent.getRequestedDateTime();
		String deviceID=coreEvent.getDeviceID();
		String deviceIP=coreEvent.getDeviceIP();
		String outputXML = "";
		CCLPPSingleHookResponse responseObj = new CCLPPSingleHookResponse();
		try
		{
			CCLLogMe.logMe(1,"Inside M_Event:dispatchEvent");
			
			HashMap<String, String> attributeMap = CCLUtils.getInstance()
					.requestToAttributeMap(coreEvent.getRequest().getApplicationAttributes());
			
			// These event values are put after the request attributes, so they overwrite any
			// request attribute with the same key.
			attributeMap.put("SYS_REF_NO", sysRefNo);
			attributeMap.put("SOURCING_CHANNEL", sourcingChannel);
			attributeMap.put("SOURCING_CENTER", sourcingCenter);
			attributeMap.put("PREFERRED_LANGUAGE", language);
			attributeMap.put("DEVICE_ID", deviceID);
			attributeMap.put("DEVICE_IP", deviceIP);
			attributeMap.put("APPLICATION_NAME", applicationName); 
			
			outputXML =ProdCreateXML.WFSetAttributes(sessionId, WI_NAME, 1, attributeMap);
			
			XMLParser xp = new XMLParser(outputXML);
			int mainCode = Integer.parseInt(xp.getValueOf("MainCode"));
			
			HashMap<String, String> defaultAttributeMap = CCLUtils.getInstance()
					.requestToDefaultValueMap();
			
			List<CallEntity> callArray = CCLUtils.getInstance()
           			.getCallStageWise(coreEvent.getRequest().getStage(),
           					WI_NAME,coreEvent.getRequest().getSourcingChannel(),"");
			
			if(callArray!=null)
			{
				CCLLogMe.logMe(1, callArray.toString());
			
				for(CallEntity callEntity:callArray)
				{
					// The call name is appended to the calls package to form the class name, and
					// that class needs a public constructor of (Map, String, String, String,
					// Boolean); any failure here jumps to the catch, skipping the remaining calls
					// and the work-item completion.
					Constructor<?> c = Class.forName("com.garlevel.cclpp.calls."+callEntity.getCallName()).getConstructor(Map.class,String.class,String.class,String.class,Boolean.class);
					
					ICallExecutor call = (ICallExecutor) c.newInstance(defaultAttributeMap,sessionId,stageId,WI_NAME,true);
					outputXML = call.executeCall(defaultAttributeMap);
				}
			}
			else
			{
				CCLLogMe.logMe(1,"No Parallel calls at Stage: "+stageId);
			}
			
			outputXML =ProdCreateXML.WMCompleteWorkItem(sessionId, WI_NAME,1);
			xp = new XMLParser(outputXML);
			mainCode = Integer.parseInt(xp.getValueOf("MainCode"));
			// When mainCode is 0 no status is set by this method.
			if(mainCode!=0)
			{
				responseObj.setStatusCode("1");
				responseObj.setStatusMessage("WORKITEM MOVEMENT FAILED");
			}
		}
		catch(Exception e)
		{
			// Errors are only logged; the response still gets the identifying fields below, but
			// this method sets no status for them.
			CCLLogMe.logMe(2, e);
		}

		responseObj.setStage(stageId);
		responseObj.setApplicationName(applicationName);
		responseObj.setLanguage(language);
		responseObj.setSysRefNo(sysRefNo);
		responseObj.setWIName(WI_NAME);
		return responseObj;
	}
}

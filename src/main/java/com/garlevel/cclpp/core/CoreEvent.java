/*
 * A read-only holder pairing one incoming request with ten header strings. The constructor sets
 * every field once and the class has only getters, so an instance never changes after it is built.
 * No value is checked here: whatever the caller passes, null included, comes back unchanged from
 * the matching getter.
 */
package com.garlevel.cclpp.core;

import com.garlevel.cclpp.request.CCLPPSingleHookRequest;

/**
 * 
 * @Description The request and its validated header values, handed by the service to the event of its mode
 *
 */
public class CoreEvent 
{
	/**
	 * Kept by reference, so later changes made to the request object show through getRequest.
	 */
	private CCLPPSingleHookRequest request;
	private String sessionId;
	private String stageId;
	private String sysRefNo;
	private String language;
	private String applicationName;
	private String requestedDateTime;
	private String sourcingCenter;
	private String sourcingChannel;
	private String deviceID;
	private String deviceIP;

	/**
	 * The ten strings are separate parameters of one type, so two of them swapped in a call still
	 * compile; keep to this parameter order.
	 */
	public CoreEvent(CCLPPSingleHookRequest request, String sessionId, String stageId, String sysRefNo, String language,
			String applicationName, String requestedDateTime, String sourcingCenter, String sourcingChannel,
			String deviceID, String deviceIP)
	{
		this.request = request;
		this.sessionId = sessionId;
		this.stageId = stageId;
		this.sysRefNo = sysRefNo;
		this.language = language;
		this.applicationName = applicationName;
		this.requestedDateTime = requestedDateTime;
		this.sourcingCenter = sourcingCenter;
		this.sourcingChannel = sourcingChannel;
		this.deviceID = deviceID;
		this.deviceIP = deviceIP;
	}

	public CCLPPSingleHookRequest getRequest()
	{
		return request;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public String getStageId()
	{
		return stageId;
	}

	public String getSysRefNo()
	{
		return sysRefNo;
	}

	public String getLanguage()
	{
		return language;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public String getRequestedDateTime()
	{
		return requestedDateTime;
	}

	public String getSourcingCenter()
	{
		return sourcingCenter;
	}

	public String getSourcingChannel()
	{
		return sourcingChannel;
	}

	public String getDeviceID()
	{
		return deviceID;
	}

	public String getDeviceIP()
	{
		return deviceIP;
	}
}

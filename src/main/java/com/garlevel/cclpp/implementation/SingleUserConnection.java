/*
 * Keeps one process-wide workflow session. getInstance creates the single object on its first
 * call. getSession sends a WMConnect call to the engine only while no session id is held, and on
 * every later call it returns the id it kept. Both methods are synchronized, so concurrent callers
 * share one login instead of racing to connect.
 */
package com.garlevel.cclpp.implementation;

import com.garlevel.cclpp.logger.CCLLogMe;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.srvr.WorkflowServer;

/**
 * 
 * @Description The one workflow session of the service user: connected once, then kept and reused
 *
 */
public class SingleUserConnection 
{
	private static SingleUserConnection instance;
	private final int loginCount;
	private String sessionId;

	private SingleUserConnection(int loginCount)
	{
		this.loginCount = loginCount;
	}

	/**
	 * Only the loginCount of the first call counts; later arguments are ignored.
	 */
	public static synchronized SingleUserConnection getInstance(int loginCount)
	{
		if (instance == null)
		{
			instance = new SingleUserConnection(loginCount);
		}
		return instance;
	}

	/**
	 * @Description The kept session, or a new one from WMConnect in up to loginCount tries
	 */
	public synchronized String getSession(String cabinetName, String userName, String password)
	{
		// Tries only while no id is held, so a held id or a loginCount of 0 means no call at all.
		// When every try fails, sessionId stays null: the caller gets null, and the next call
		// starts a fresh round of tries.
		for (int attempt = 1; sessionId == null && attempt <= loginCount; attempt++)
		{
			try
			{
				StringBuilder inputXml = new StringBuilder();
				inputXml.append("<?xml version=\"1.0\"?>")
						.append("<WMConnect_Input>")
						.append("<Option>WMConnect</Option>")
						.append("<EngineName>" + cabinetName + "</EngineName>")
						.append("<UserName>" + userName + "</UserName>")
						.append("<UserPassword>" + password + "</UserPassword>")
						.append("</WMConnect_Input>");
				XMLParser xp = new XMLParser(WorkflowServer.execute(inputXml.toString()));
				// A MainCode other than 0 is logged with the engine's Description and the loop
				// moves to the next try; a thrown exception also counts as a failed try.
				if (xp.getValueOf("MainCode").equals("0"))
				{
					sessionId = xp.getValueOf("SessionId");
				}
				else
				{
					CCLLogMe.logMe(2, "WMConnect attempt " + attempt + " failed: " + xp.getValueOf("Description"));
				}
			}
			catch (Exception e)
			{
				CCLLogMe.logMe(2, e);
			}
		}
		return sessionId;
	}
}

/*
 * Writes each log entry as an APInsert into CCL_DB_LOG. Text values are quoted for SQL and the
 * database supplies the timestamp. A failing insert is reported to the file log rather than
 * thrown. getInstance only hands out a shared object, since both logMe methods are static.
 */
package com.garlevel.cclpp.logger;

import com.garlevel.cclpp.utils.APCallCreateXML;
import com.garlevel.cclpp.utils.CCLUtils;

/**
 * 
 * @Description Database log of the calls: one row in CCL_DB_LOG for each entry; it never throws
 *
 */
public class CCLDBLogMe 
{
	private static CCLDBLogMe instance;

	public static synchronized CCLDBLogMe getInstance()
	{
		if (instance == null)
		{
			instance = new CCLDBLogMe();
		}
		return instance;
	}

	public static void logMe(int level, String wiName, String callName, String logCode, String message, String sessionId)
	{
		try
		{
			// level goes in unquoted as a number, and every text value passes through
			// CCLUtils.sql, which doubles single quotes.
			String valList = level + ", '" + CCLUtils.sql(wiName) + "', '" + CCLUtils.sql(callName) + "', '" + CCLUtils.sql(logCode) + "', '"
					+ CCLUtils.sql(message) + "', '" + CCLUtils.sql(sessionId) + "', SYSTIMESTAMP";
			APCallCreateXML.APInsert("CCL_DB_LOG", "LOG_LEVEL, WI_NAME, CALL_NAME, LOG_CODE, LOG_MESSAGE, SESSION_ID, LOG_DT",
					valList, sessionId);
		}
		catch (Exception e)
		{
			CCLLogMe.logMe(2, "CCLDBLogMe failed for " + logCode + ": " + e);
		}
	}

	public static void logMe(int level, String wiName, String callName, String logCode, Throwable e, String sessionId)
	{
		// String.valueOf turns a null Throwable into the text null.
		logMe(level, wiName, callName, logCode, String.valueOf(e), sessionId);
	}
}

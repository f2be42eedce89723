package com.garlevel.cclpp.utils;

import com.garlevel.cclpp.logger.CCLLogMe;

/**
 * 
 * @Description Audit log of the service requests: one row in CCL_SERVICE_AUDIT for each request
 *
 */
public class CCLAudit 
{
	public void serviceRequestAuditLog(String sysRefNo, String stage, String wiName, String mode)
	{
		try
		{
			String valList = "'" + CCLUtils.sql(sysRefNo) + "', '" + CCLUtils.sql(stage) + "', '" + CCLUtils.sql(wiName) + "', '" + CCLUtils.sql(mode) + "', SYSTIMESTAMP";
			// The row is inserted with an empty session id. A failure is only written to the file
			// log, so the request goes on.
			APCallCreateXML.APInsert("CCL_SERVICE_AUDIT", "SYS_REF_NO, STAGE_ID, WI_NAME, REQUEST_MODE, AUDIT_DT", valList, "");
		}
		catch (Exception e)
		{
			CCLLogMe.logMe(2, e);
		}
	}
}

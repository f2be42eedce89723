/*
 * Exposes a SOAP operation that validates a single-hook request and passes it to an event handler
 * picked by its mode. singleHook copies the request's trimmed values into instance fields, audits
 * the request, loads status messages and fills the validation tables. It then checks required
 * values, the mode, and an SR duplicate check run as a stored procedure. Only a request that
 * passes gets a session and a reflectively created handler named after the mode, whose response is
 * returned. The private methods share per-request state through instance fields, so they run in a
 * fixed order and the tables are cleared after each request.
 */
package com.garlevel.cclpp.service;

import com.garlevel.cclpp.core.CoreEvent;
import com.garlevel.cclpp.core.IEventHandler;
import com.garlevel.cclpp.implementation.SingleUserConnection;
import com.garlevel.cclpp.logger.CCLDBLogMe;
import com.garlevel.cclpp.logger.CCLLogMe;
import com.garlevel.cclpp.request.ApplicationAttributes;
import com.garlevel.cclpp.request.CCLPPSingleHookRequest;
import com.garlevel.cclpp.response.CCLPPSingleHookResponse;
import com.garlevel.cclpp.utils.CCLAudit;
import com.garlevel.cclpp.utils.CCLConfigurations;
import com.garlevel.cclpp.utils.CCLUtils;
import com.garlevel.omni.jts.srvr.NGDBConnection;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.jws.WebMethod;
import javax.jws.WebService;

/**
 * 
 * @Description Web service that validates incoming requests and dispatches them to the event of the requested mode
 *
 */

@WebService(serviceName = "CCLPPSingleHookService")
public class CCLPPSingleHookService {
	
	/**
	 * Trimmed copies of the request's header values, set by fetchRequestParameters; a null request
	 * value becomes an empty string.
	 */
	private String SysRefNo;
	private String mode;
	private String RequestDateTime;
	private String Stage;
	private String SourcingChannel;
	private String SourcingCenter;
	private String DeviceID;
	private String IP;
	private String RequestType;
	private String ApplicationName;
	private String Language;
	private String LeadNumber;
	/**
	 * SR number read from the SR_NUMBER application attribute for the duplicate check; it is null
	 * when that attribute is absent from the map.
	 */
	private String sCurrentSRNumber; 
	
	private ApplicationAttributes[] ApplicationAttributes;

	private CCLPPSingleHookRequest request;
	
	private String sessionId;
	/**
	 * Application attributes of the current request by key; replaced on each request and cleared
	 * in singleHook's finally block.
	 */
	private HashMap<String, String> KVfetchRequestattributeMap = new HashMap<String, String>();
	
	
	private ResourceBundle pCodes;
	/**
	 * Values to check by parameter name; LinkedHashMap keeps insertion order, so the first failing
	 * parameter in that order is the one reported.
	 */
	private Map<String, String> mReqParamMap = new LinkedHashMap<String, String>();
	/**
	 * Values treated as missing; refilled on every request, which is why singleHook clears it
	 * afterwards, since otherwise entries would pile up.
	 */
	private ArrayList<String> aValuesNotAllowed = new ArrayList<String>();
	/**
	 * Response shared by the validation and duplicate-check steps, and returned as is when
	 * validation fails.
	 */
	private CCLPPSingleHookResponse response = new CCLPPSingleHookResponse();

	/**
	 * Web service operation
	 */
	@WebMethod(operationName = "SingleHook")
	/**
	 * 
	 * @Description CCLPP Single Hook Service, which captures all user attributes from
	 *              input
	 */
	public synchronized CCLPPSingleHookResponse singleHook(CCLPPSingleHookRequest request)
	{		
		// synchronized serializes calls on this instance, which the shared instance fields
		// require; the steps below keep their order because each reads fields that earlier ones
		// set.
		try 
		{
			
			this.request=request;
			// A fresh response per request, so statuses from a previous call do not carry over.
			response=new CCLPPSingleHookResponse();
			
			CCLLogMe.getInstance();
			CCLDBLogMe.getInstance();
			CCLLogMe.logMe(1, "Inside CCLPPSingleHookService");
			
			
			CCLConfigurations objCCLKVPConfig = CCLConfigurations.getInstance();
			/*  Fetch 'Request' parameters from input XML & initialize first */
			fetchRequestParameters(request);
			
			/*  Service Request Audit-Log Table */
			CCLAudit cclaudit=new CCLAudit();
			// The audit is written before any validation, so rejected requests are recorded as
			// well.
			cclaudit.serviceRequestAuditLog(SysRefNo, Stage, "", mode);
			
			/* Load Properties */
			loadResourceBundle();
			
			/* Add validation constraints */
			loadValidationConst();		
			/* Validate all mandatory parameters */
			boolean bValidate=validateInputXML();
			
			CCLLogMe.logMe(1, "Validation flag: " +bValidate);
			
			// On failure the response already holds the status and message set by validateInputXML
			// or dedupeSRCheck.
			if(!bValidate)
				return response ;
			
			// The session is fetched only after validation, so rejected requests return before any
			// session is requested.
			SingleUserConnection instance = SingleUserConnection.getInstance(objCCLKVPConfig.loginCount);
			
			//Fetch the Session ID from Server
			sessionId = instance.getSession(objCCLKVPConfig.CabinetName, objCCLKVPConfig.UserName, objCCLKVPConfig.Password);
			
			// The handler's response replaces the one built during validation and is what the
			// caller receives.
			response=triggerEvent(mode);
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			CCLLogMe.logMe(2, e);
			// Any exception from the steps above, including a missing status bundle, ends here
			// with status 1.
			response.setStatusCode("1");
			response.setStatusMessage("REQUEST PROCESSING FAILED");
		}
		finally
		{
			// Clearing the shared tables keeps the next request from being validated against this
			// request's entries.
			mReqParamMap.clear();
			KVfetchRequestattributeMap.clear();
			aValuesNotAllowed.clear();
		}
		return response;
	}

	/**
	 * 
	 * @Description Fetching CCLPP Single Hook Request Parameters
	 * 
	 * @param req
	 */
	private void fetchRequestParameters(CCLPPSingleHookRequest req) 
	{
		// Each header value is trimmed and null becomes an empty string; for example, a SysRefNo
		// of "  " ends up as "" and fails validation.
		SysRefNo = req.getSysRefNo() == null ? "" : req.getSysRefNo().trim();
		mode = req.getmode() == null ? "" : req.getmode().trim();
		RequestDateTime = req.getRequestDateTime() == null ? "": req.getRequestDateTime().trim();
		Stage = req.getStage() == null ? "" : req.getStage().trim();
		SourcingChannel = req.getSourcingChannel() == null ? "": req.getSourcingChannel().trim();
		SourcingCenter = req.getSourcingCenter() == null ? "": req.getSourcingCenter().trim();
		DeviceID = req.getDeviceID() == null ? "" : req.getDeviceID().trim();
		IP = req.getIP() == null ? "" : req.getIP().trim();
		ApplicationName = req.getApplicationName() == null? "" : req.getApplicationName().trim();
		Language = req.getLanguage() == null ? "" : req.getLanguage().trim();
		LeadNumber = req.getLeadNumber() == null ? "" : req.getLeadNumber().trim();

		// Call ApplicationAttributes map here
		KVfetchRequestattributeMap = CCLUtils.getInstance().requestToAttributeMap(req.getApplicationAttributes());
		
		System.out.println("SysRefNo: " + SysRefNo  
				+ "mode: " + mode + ", RequestDateTime: " + RequestDateTime + ", Stage: " + Stage + ", SourcingChannel: "
				+ SourcingChannel + ", SourcingCenter: " + SourcingCenter + ", DeviceID: " + DeviceID + ", IP: " + IP
				+ ", ApplicationName: " + ApplicationName + ", Language: " + Language + ", LeadNumber: "
				+ LeadNumber );
		
		CCLLogMe.logMe(1, "SysRefNo: " + SysRefNo
				+ "mode: " + mode + ", RequestDateTime: " + RequestDateTime + ", Stage: " + Stage + ", SourcingChannel: "
				+ SourcingChannel + ", SourcingCenter: " + SourcingCenter + ", DeviceID: " + DeviceID + ", IP: " + IP
				+ ", ApplicationName: " + ApplicationName + ", Language: " + Language + ", LeadNumber: "
				+ LeadNumber);
	}

	/**
	 * @Description Load validation constraints
	 * 			1. Prohibited values
	 */
	private void loadValidationConst() 
	{
		// 1. Prohibited values
		aValuesNotAllowed.add(null);
		// null still matters for RequestType, which comes from the attribute map; header fields
		// were already turned into strings, and the literals "null" and "?" are rejected too.
		aValuesNotAllowed.add("null");
		aValuesNotAllowed.add("?");
		aValuesNotAllowed.add("");

		// 2. Map the input parameters, to be validated
		// Constant parameters
		mReqParamMap.put("SysRefNo", SysRefNo);
		// Only these header values plus RequestType are checked for missing values; mode is
		// checked separately in validateInputXML.
		mReqParamMap.put("RequestDateTime", RequestDateTime);
		mReqParamMap.put("SourcingChannel", SourcingChannel);
		
		mReqParamMap.put("RequestType", KVfetchRequestattributeMap.get("REQUEST_TYPE"));
		// The SR number is read but not put into the map, so a missing one is not rejected by the
		// missing-value check.
		sCurrentSRNumber = KVfetchRequestattributeMap.get("SR_NUMBER");
		}

	/**
	 * @Description Load Response Status-Code and Status-Message
	 */
	private void loadResourceBundle() 
	{
		// The bundle supplies the messages looked up by codes such as -11004; getBundle throws
		// MissingResourceException when it cannot be found, which singleHook turns into a failure
		// response.
		pCodes = PropertyResourceBundle.getBundle("com.garlevel.cclpp.config.StatusCodes");
		if (pCodes == null)
			CCLLogMe.logMe(2, "Error in loading status codes");
		else
			CCLLogMe.logMe(1, "Status Codes loaded successfully");
	}

	/**
	 * @Description Validate all mandatory input parameters
	 * @return
	 */
	private boolean validateInputXML() 
	{
		// Entries are checked in insertion order; for example, with SysRefNo present and
		// RequestDateTime empty, the message becomes "RequestDateTime " followed by the bundle
		// text for -11004.
		for (Map.Entry<String, String> mReqParam : mReqParamMap.entrySet()) 
		{
			// Validate the value
			if (aValuesNotAllowed.contains(mReqParam.getValue())) 
			{
				/*
				 * If not allowed parameters are present in request, do not process
				 * further
				 */
				response.setStatusCode("1");
				response.setStatusMessage(mReqParam.getKey() + " " + pCodes.getString("-11004"));
				return false;
			}
		}
		
		// Mode is compared ignoring case, so "c" and "e" also pass here.
		if (mode.equalsIgnoreCase("C")||mode.equalsIgnoreCase("E"))
		{
			//Dedupe SR Check
			try {
				// A duplicate leaves its status in the shared response and stops the request; an
				// exception from the check is logged and validation continues to succeed.
				boolean bDuplicateSRCheck = dedupeSRCheck(sCurrentSRNumber);
				CCLLogMe.logMe(1,"validateInputXML : bDuplicateSRCheck " + bDuplicateSRCheck);
				if (bDuplicateSRCheck) 
				{
					return false;
				}
			} catch (Exception e) 
			{
				CCLLogMe.logMe(2,"validateInputXML : Exception " + e);
			}
		}
			else 
			{
				// Only modes C and E are accepted
				response.setStatusCode("1");
				// Every other mode is rejected with the -11021 message.
				response.setStatusMessage(pCodes.getString("-11021"));
				return false;
			}
			
		
		// Reached only when every checked value is present, mode is C or E, and no duplicate was
		// reported.
		return true;
	}

	/**
	 * Loads the class named by appending "_Event" to the given name in the event package (mode E
	 * gives com.garlevel.cclpp.event.E_Event) and creates it with its no-argument constructor; any
	 * failure, including a class that does not implement the type, is logged and yields null.
	 */
	@SuppressWarnings("unchecked")
	/**
	 * 
	 * @Description Instantiate events from its corresponding class
	 */
	private <T> T instantiate(String className, Class<T> type) 
	{
		try 
		{
			return type.cast(Class.forName("com.garlevel.cclpp.event." + className + "_Event")
					.newInstance());
		} catch (Exception e) 
		{
			CCLLogMe.logMe(2, e);
			return null;
		}
	}
	
	/**
	 * 
	 * @Description trigger events
	 */
	private CCLPPSingleHookResponse triggerEvent(String eventName)throws Exception 
	{
		
		try 
		{
			// A null handler from instantiate makes the next call throw, which the catch turns
			// into a failure response.
			IEventHandler event = instantiate(eventName, IEventHandler.class);

			// CoreEvent arguments are positional, so this order must match its constructor.
			return event.dispatchEvent(new CoreEvent(request, sessionId,Stage,SysRefNo,Language,ApplicationName,RequestDateTime,SourcingCenter,SourcingChannel,DeviceID,IP));

		} catch (Exception e) 
		{
			CCLLogMe.logMe(2, e);
			// Sets status 1 on the shared response and returns that response in place of a handler
			// result.
			response.setStatusCode("1");
			response.setStatusMessage("REQUEST PROCESSING FAILED");
			return response;
		}
	}
	
	/**
	 * 
	 * @Description dedupeSRCheck method used to check if the same SR came in the system before.
	 * 
	 * @param srNumber
	 *            The SR number present in the request
	 * @return bDupSRFound Flag whether duplicate SR found
	 */
	
	public boolean dedupeSRCheck(String srNumber) throws Exception 
	{
		// Set back to null once closed, so the finally block only cleans up after a failure.
		Connection con = null;
		boolean bDupSRFound = false;
		String reason="",sSRStatus="",sCurrentWS="",sWIName="";
		try {

			CCLLogMe.logMe(1, "dedupeSRCheck : inside");
			con = NGDBConnection.getDBConnection(CCLConfigurations.getInstance().CabinetName,"APProcedure");
			// Inputs are the SR number and the request's SysRefNo; outputs are the result flag
			// followed by the values read into sSRStatus, sCurrentWS, sWIName and reason.
			CallableStatement cstmt = con.prepareCall("{call CCL_DEDUPE_SR_DATA_CHECK(?,?,?,?,?,?,?)}");
			cstmt.setString(1, srNumber);
			cstmt.setString(2, SysRefNo);
			cstmt.registerOutParameter(3, Types.INTEGER);
			cstmt.registerOutParameter(4, Types.NVARCHAR);
			cstmt.registerOutParameter(5, Types.NVARCHAR);
			cstmt.registerOutParameter(6, Types.NVARCHAR);
			cstmt.registerOutParameter(7, Types.NVARCHAR);
			cstmt.execute();

			int isDD = cstmt.getInt(3);
			sSRStatus = cstmt.getString(4);
			sCurrentWS = cstmt.getString(5);
			sWIName = cstmt.getString(6);
			reason = cstmt.getString(7);
			cstmt.close();
			// A flag of -1 is only logged with the reason and counts as no duplicate; values other
			// than -1, 0 and 1 also leave the result false.
			if (isDD == -1) 
			{
				CCLLogMe.logMe(1,"dedupeSRCheck : Exception in execution of CCL_DEDUPE_SR_DATA_CHECK Procedure Reason is : " + reason);
			} 
			else if (isDD == 1) 
			{
				// For a duplicate the response is filled from the procedure outputs, with the
				// status chosen by sSRStatus ignoring case: Pending gives 0 with -11011, Closed
				// gives 3 with -11031, Rejected gives 2 with -11041, and anything else gives 2
				// with -11061.
				bDupSRFound = true;
				CCLLogMe.logMe(1, "srStatus : " + sSRStatus +" currentWS :" + sCurrentWS + " wiName :" + sWIName);
			
				
				if("Pending".equalsIgnoreCase(sSRStatus))
				{
					response.setStatusCode("0");
					response.setSRNumber(srNumber);
					response.setSysRefNo(SysRefNo);
					response.setApplicationName(ApplicationName);
					response.setLanguage(Language);
					response.setWIName(sWIName);
					response.setWSName(sCurrentWS);
					response.setStatusMessage(pCodes.getString("-11011"));
				}
				
				else if("Closed".equalsIgnoreCase(sSRStatus))
				{
					response.setStatusCode("3");
					response.setSRNumber(srNumber);
					response.setSysRefNo(SysRefNo);
					response.setApplicationName(ApplicationName);
					response.setLanguage(Language);
					response.setWIName(sWIName);
					response.setWSName(sCurrentWS);
					response.setStatusMessage(pCodes.getString("-11031"));
				}
				
				else if("Rejected".equalsIgnoreCase(sSRStatus))
				{
					response.setStatusCode("2");
					response.setSRNumber(srNumber);
					response.setSysRefNo(SysRefNo);
					response.setApplicationName(ApplicationName);
					response.setLanguage(Language);
					response.setWIName(sWIName);
					response.setWSName(sCurrentWS);
					response.setStatusMessage(pCodes.getString("-11041"));
				}
				else
				{
					response.setStatusCode("2");
					response.setSRNumber(srNumber);
					response.setSysRefNo(SysRefNo);
					response.setApplicationName(ApplicationName);
					response.setLanguage(Language);
					response.setWIName(sWIName);
					response.setWSName(sCurrentWS);
					response.setStatusMessage(pCodes.getString("-11061"));
				}
				CCLLogMe.logMe(1,"dedupeSRCheck : duplicate found pls check ccl_dedupe_data table");
			} 
			else if (isDD == 0) 
			{
				CCLLogMe.logMe(1,"dedupeSRCheck : duplicate no found proceed normally");
				bDupSRFound = false;
			}
			// Nulling con after closing stops the finally block from closing it again.
			NGDBConnection.closeDBConnection(con, "APProcedure");
			con = null;
		} catch (Exception e) 
		{
			// Exceptions are logged and not rethrown, so the result stays false unless the flag
			// had already been read as 1.
			CCLLogMe.logMe(2, e);
		} finally 
		{
			if (con != null) 
			{
				try 
				{
					// After a failure, a connection with auto-commit off is rolled back and
					// auto-commit restored before it is closed.
					if (!con.getAutoCommit()) 
					{
						con.rollback();
						con.setAutoCommit(true);
					}
					NGDBConnection.closeDBConnection(con, "APProcedure");
					con = null;
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
		return bDupSRFound;
	}
}

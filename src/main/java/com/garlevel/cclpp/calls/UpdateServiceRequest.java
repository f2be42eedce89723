/*
 * Sends one service-request update for a work item and records the outcome in several tables. The
 * constructor loads the SR number, status, comments, auth code and request type from CCL_EXT_TABLE
 * into instance fields. call() builds the input XML from those fields, sends it through
 * UpdateLeadResponse and passes the reply to responseHandler. responseHandler sets returnCode,
 * status and callStatus, then calls updateCallOutput, which writes audit rows based on them. This
 * shared state means the constructor must run before call(). For request types BCP, IPPSTP and
 * PPPSTP, a success starts a ModCardServiceRequest and a failure calls WMCompleteWorkItem.
 */
package com.garlevel.cclpp.calls;

import com.garlevel.ccl.client.UpdateLeadResponse;
import com.garlevel.cclpp.core.ICallExecutor;
import com.garlevel.cclpp.logger.CCLDBLogMe;
import com.garlevel.cclpp.logger.CCLLogMe;
import com.garlevel.cclpp.utils.APCallCreateXML;
import com.garlevel.cclpp.utils.CCLConfigurations;
import com.garlevel.cclpp.utils.CCLUtils;
import com.garlevel.cclpp.utils.ProdCreateXML;
import com.garlevel.omni.jts.cmgr.XMLParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Update Service request (SR) call
 */

public class UpdateServiceRequest implements ICallExecutor, Callable<String> {
		
	/**
	 * Zero means the update succeeded; any other value, including the default 1 used when the
	 * reply has no returnCode, is treated as failure.
	 */
	private int returnCode;
	private String errorDescription;
	private String errorDetail;
	private String status;
	/**
	 * Either "Y" or "N"; updateCallOutput uses it to choose between the success and failure
	 * branches.
	 */
	private String callStatus;
	private String sessionId;
	private String WI_NAME;
	private int stageId;
	private String reason;
	private String senderId;
	private String refNo;
	private String srComments;
	private String srStatus;
	private String srNumber;
	private String authcode;
	private Map<String, String> defaultMap;
	private String requestType;
	/**
	 * Call-name tag attached to every database log entry written by this class.
	 */
	private String auditCallName = "UPDTSR";
	

	/**
	 * Constructor to initialize required fields for UpdateServiceRequest call
	 */
	public UpdateServiceRequest(Map<String, String> defaultMap, String sessionId, String stageId, String WI_NAME,Boolean prevStageNoGo,String srStatusFinal,String sSRComments) {
		this.defaultMap = defaultMap;
		this.sessionId = sessionId;
		this.WI_NAME = WI_NAME;
		this.stageId = Integer.parseInt(stageId);
		try{
			// The SR fields below are read only when MainCode is 0; if this throws, the catch
			// leaves them null.
			String outputXML  = APCallCreateXML.APSelect("SELECT SR_NUMBER,SOURCING_CHANNEL,REQUEST_TYPE,DEC_REMARKS,AUTH_CODE,SR_FINAL_STATUS,SR_COMMENTS FROM CCL_EXT_TABLE WHERE WI_NAME = '"+WI_NAME+"'");
			XMLParser xp= new XMLParser(outputXML);
			int mainCode = Integer.parseInt(xp.getValueOf("MainCode"));		
			CCLDBLogMe.logMe(3,WI_NAME,auditCallName,"UPDTSR001","SR Update Call Started",sessionId);
			if(mainCode == 0)
			{
				senderId = defaultMap.get("SenderID");
				// A non-empty srStatusFinal overrides the stored status; an empty string falls
				// back to SR_FINAL_STATUS, even when no row was retrieved.
				srStatus = srStatusFinal;
				if(srStatus.equals(""))
				{
					srStatus = xp.getValueOf("SR_FINAL_STATUS");
				}
				// With zero rows, srNumber, srComments, authcode and requestType stay null, and so
				// does the ModCardServiceRequest check later.
				if(Integer.parseInt(xp.getValueOf("TotalRetrieved"))>0)
				{

					srNumber = xp.getValueOf("SR_NUMBER");
					senderId = defaultMap.get("SenderID");
					srComments = sSRComments;
					if(srComments.equals(""))
					{
						srComments = xp.getValueOf("SR_COMMENTS");
					}
					authcode =  xp.getValueOf("AUTH_CODE");	
					requestType =  xp.getValueOf("REQUEST_TYPE");	
				}
			}
		}
		catch(Exception e)
		{
			CCLLogMe.logMe(2,e);
			CCLDBLogMe.logMe(2,WI_NAME,auditCallName,"UPDTSR100",e,sessionId);
		}

	}

	/**
	 * Method to create InputXML to make call
	 */
	@Override
	public String createInputXML() {
		StringBuilder inputXML = new StringBuilder();
		try {
			// A new reference number is generated on every build, so each send carries its own
			// sysRefNumber.
			refNo =CCLUtils.getInstance().generateSysRefNumber();
			inputXML.append("<?xml version=\"1.0\"?>")
			.append("<APWebService_Input>")
			.append("<Option>WebService</Option>")
			.append("<EngineName>" + CCLConfigurations.getInstance().CabinetName + "</EngineName>")
			.append("<WiName>" + WI_NAME + "</WiName>")
			.append("<SessionId>" + sessionId + "</SessionId>")
			.append("<InnerCallType>CCL</InnerCallType>")
			.append("<Calltype>WS-2.0</Calltype>")
			.append("<CCLCallType>UpdateServiceRequest</CCLCallType>")
			.append("<sysRefNumber>"+refNo+"</sysRefNumber>")
			.append("<senderId>"+senderId+"</senderId>")
			.append("<SRStatus>"+srStatus+"</SRStatus>")
			.append("<SRNumber>"+srNumber+"</SRNumber>")
			.append("<sAuthCode>"+authcode+"</sAuthCode>")
			.append("<SRComments>"+CCLUtils.getInstance().replaceEscapeCharacters(srComments)+"</SRComments>")
			.append("</APWebService_Input>");
			CCLLogMe.logMe(1,"Update SR inputXML ===> "+inputXML.toString());
		} catch (Exception e) {
			CCLLogMe.logMe(2,"Update SR Exception :"+e);
			CCLDBLogMe.logMe(2,WI_NAME,auditCallName,"UPDTSR100",e,sessionId);
		}
		// If building fails partway, whatever was appended so far is returned, possibly an empty
		// string.
		return inputXML.toString();
	}

	/**
	 * Execute Update Service request call
	 * @throws Exception 
	 */
	@Override
	public String executeCall(HashMap<String, String> input) throws Exception {
		// The input map is ignored; everything the call needs comes from fields set by the
		// constructor.
		return this.call();
	}

	/**
	 * Parse the call response, update the SR status on success and record the call output.
	 * 	@param outputXML
	 *	@param inputXml
	 */
	@Override
	public void responseHandler(String outputXML,String inputXml) {
		try {
			XMLParser xp = new XMLParser(outputXML);
			// The "1" default makes a reply with no returnCode count as a failure.
			returnCode = Integer.parseInt(xp.getValueOf("returnCode", "1", true));
			CCLLogMe.logMe(1, "returnCode : "+returnCode);
			errorDescription = xp.getValueOf("errorDescription", "", true);
			errorDetail = xp.getValueOf("errorDetail", "", true);
			status = xp.getValueOf("responseStatus", "", true);
			reason = xp.getValueOf("responseDescription", "", true);
			// The closure time is formatted as day/month/year with 24-hour time and stored as a
			// quoted string, not a database timestamp.
			SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			Date date2 = new Date(); 
			String dd2 = sdfDate.format(date2);
		
			if( returnCode == 0){
				callStatus = "Y";
				// On success, the responseStatus value read above is replaced with "Success"
				// before it is written to the audit rows.
				status = "Success";
				// SR_STATUS and SR_CLOSURE_DATE change only on success, using the status chosen in
				// the constructor.
				APCallCreateXML.APUpdate("CCL_EXT_TABLE", "SR_STATUS, SR_CLOSURE_DATE", "'"+CCLUtils.sql(srStatus)+"','"+dd2+"'", " WI_NAME = '"+WI_NAME+"'", sessionId);
				CCLDBLogMe.logMe(3,WI_NAME,auditCallName,"UPDTSR090","SR Update Call Successfylly Completed",sessionId);
			}else{
				callStatus = "N";
			}
			// Runs for both outcomes once callStatus is set; an exception before this point skips
			// all audit writes.
			updateCallOutput(inputXml,outputXML);
		} catch (Exception e) {
			CCLLogMe.logMe(2, "exception in UpdateServiceRequest  LR response handler : "+e);
			CCLDBLogMe.logMe(2,WI_NAME,auditCallName,"UPDTSR100",e,sessionId);
		}
	}
	
	/**
	 * Update response parameters in database.
	 * 	@param inputXml
	 *	@param outputXml
	 */
	@Override
	public void updateCallOutput(String inputXml,String outputXml) {
		try {
		// Here the REASON column is filled from errorDescription, while CCL_REQ_RES below uses
		// reason.
		String valList = "'"+CCLUtils.sql(WI_NAME)+"',"+stageId+", 'UpdateServiceRequest', '"+callStatus+"',SYSTIMESTAMP,"+returnCode+", '"+CCLUtils.sql(errorDescription)+"', '"+CCLUtils.sql(errorDetail)+"', '"+CCLUtils.sql(status)+"', '"+CCLUtils.sql(errorDescription)+"'";
		String colList = "WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON" ;
			// One CCL_CALL_OUT row is inserted on every call, whatever the outcome.
			APCallCreateXML.APInsert("CCL_CALL_OUT", colList, valList, sessionId);
			
			if( callStatus.equals("Y") ){
				// CALL_STATE is 0 here and 1 in the failure branch; RETRYCOUNT is 0 and OLDREFNO
				// is empty in both.
				String valList2 = "'"+CCLUtils.sql(WI_NAME)+"',"+stageId+", 'UpdateServiceRequest', '"+callStatus+"',SYSTIMESTAMP,"+returnCode+", '"+CCLUtils.sql(errorDescription)+"', '"+CCLUtils.sql(errorDetail)+"', '"+CCLUtils.sql(status)+"', '"+CCLUtils.sql(reason)+"', 0, '' , '"+CCLUtils.sql(inputXml)+"', '"+CCLUtils.sql(outputXml)+"' , 0";
				String colList2 = "WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON, RETRYCOUNT, OLDREFNO, REQUEST, RESPONSE,CALL_STATE" ;
				APCallCreateXML.APInsert("CCL_REQ_RES", colList2, valList2, sessionId);
				String valList3 = "'"+CCLUtils.sql(WI_NAME)+"','BPM-USER','BPM-USER',SYSTIMESTAMP,'"+CCLUtils.sql(status)+"','"+CCLUtils.sql(errorDescription)+"', '"+CCLUtils.sql(errorDetail)+"','Create','UpdateServiceRequest','"+CCLUtils.sql(status)+"'";
				String colList3 ="WI_NAME,USERID,USERNAME,EVENT_DATE_TIME,DECISION,REASON,REMARKS,STAGE_NAME,EVENT_NAME,EVENT_DESCRIPTION";
				APCallCreateXML.APInsert("USR_0_CCL_DEC_HIST", colList3, valList3, sessionId);
	
				// The follow-up card call runs synchronously inside this method, so its work and
				// logging finish before this call returns.
				if("BCP".equals(requestType) || "IPPSTP".equals(requestType) || "PPPSTP".equals(requestType)) {
					ModCardServiceRequest mcsr = new ModCardServiceRequest(defaultMap,sessionId,String.valueOf(stageId),WI_NAME,false);
					mcsr.call();
				}
			}else{
				String valList2 = "'"+CCLUtils.sql(WI_NAME)+"',"+stageId+", 'UpdateServiceRequest', '"+callStatus+"',SYSTIMESTAMP,"+returnCode+", '"+CCLUtils.sql(errorDescription)+"', '"+CCLUtils.sql(errorDetail)+"', '"+CCLUtils.sql(status)+"', '"+CCLUtils.sql(reason)+"', 0, '' , '"+CCLUtils.sql(inputXml)+"', '"+CCLUtils.sql(outputXml)+"' , 1";
				String colList2 = "WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON, RETRYCOUNT, OLDREFNO, REQUEST, RESPONSE,CALL_STATE" ;
				APCallCreateXML.APInsert("CCL_REQ_RES", colList2, valList2, sessionId);
				String valList3 = "'"+CCLUtils.sql(WI_NAME)+"','BPM-USER','BPM-USER',SYSTIMESTAMP,'"+CCLUtils.sql(status)+"','"+CCLUtils.sql(errorDescription)+"', '"+CCLUtils.sql(errorDetail)+"','Create','UpdateServiceRequest','"+CCLUtils.sql(status)+"'";
				String colList3 ="WI_NAME,USERID,USERNAME,EVENT_DATE_TIME,DECISION,REASON,REMARKS,STAGE_NAME,EVENT_NAME,EVENT_DESCRIPTION";
				APCallCreateXML.APInsert("USR_0_CCL_DEC_HIST", colList3, valList3, sessionId);
				// Every failed update flags the work item with ROUTE_TO_REPAIR = 'Y', whatever the
				// request type.
				APCallCreateXML.APUpdate("CCL_EXT_TABLE", "ROUTE_TO_REPAIR","'Y'", " WI_NAME = '"+WI_NAME+"'", sessionId);
				
				if("BCP".equals(requestType) || "IPPSTP".equals(requestType) || "PPPSTP".equals(requestType)) {
				    // For these request types, a failed update still calls WMCompleteWorkItem with
				    // 1 after the repair flag is set.
				    ProdCreateXML.WMCompleteWorkItem(sessionId,WI_NAME,1);
				}
			}

		} catch (Exception e) {
			CCLLogMe.logMe(2, "exception in UpdateServiceRequest updateCallOutput  LR : "+e);
			CCLDBLogMe.logMe(2,WI_NAME,auditCallName,"UPDTSR100",e,sessionId);
		}		
	}

	/**
	 * Function to make call
	 * @throws Exception 
	 */
	@Override
	public String call() throws Exception {
		String inputXml = createInputXML();
		String outputXml = "";
		try {
			CCLLogMe.logMe(1, "InputXML ===>"+inputXml);
			UpdateLeadResponse updateSRObject = new UpdateLeadResponse();
			// The reply comes back as raw XML text and is parsed below.
			outputXml = updateSRObject.updateLeadRes(inputXml);
			CCLLogMe.logMe(1, "outputXml Update SR 1 : "+outputXml);
			XMLParser xp = new XMLParser(outputXml);
			// returnCode is parsed here for logging; responseHandler parses it again and sets the
			// fields the audit writes use.
			returnCode = Integer.parseInt(xp.getValueOf("returnCode", "1", true));
			CCLLogMe.logMe(1, "returnCode : call UpdateServiceRequest "+returnCode);
			responseHandler(outputXml, inputXml);
		} catch (Exception e) {
			CCLLogMe.logMe(2, "exception while calling UpdateServiceRequest : "+e);
			CCLDBLogMe.logMe(2,WI_NAME,auditCallName,"UPDTSR100",e,sessionId);
			// a call that could not be made is recorded as failed
			outputXml = "<returnCode>1</returnCode><errorDescription>"+e+"</errorDescription>";
			// The built reply carries returnCode 1, so responseHandler takes the failure branch:
			// CALL_STATE 1 is written and ROUTE_TO_REPAIR is set.
			responseHandler(outputXml, inputXml);
		}
		// Returns either the remote reply or, after an exception, the built error reply.
		return outputXml;
	}
}

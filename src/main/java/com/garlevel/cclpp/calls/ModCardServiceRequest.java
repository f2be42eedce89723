/*
 * Sends one card service request for a workflow item to an external client and records the
 * outcome. The constructor reads the item's row from CCL_EXT_TABLE into fields. call builds the
 * request XML from those fields, sends it through the client's addCardServiceRequest and passes
 * the reply to responseHandler. responseHandler sets the result fields and then calls
 * updateCallOutput, which writes audit rows and routes and completes the work item. All steps
 * share instance fields, so updateCallOutput needs callStatus set by responseHandler first. Most
 * failures are logged rather than thrown.
 */
package com.garlevel.cclpp.calls;

import com.garlevel.cclpp.core.ICallExecutor;
import com.garlevel.cclpp.logger.CCLDBLogMe;
import com.garlevel.cclpp.logger.CCLLogMe;
import com.garlevel.cclpp.utils.APCallCreateXML;
import com.garlevel.cclpp.utils.CCLConfigurations;
import com.garlevel.cclpp.utils.CCLUtils;
import com.garlevel.cclpp.utils.ProdCreateXML;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.wf.util.excp.NGException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class ModCardServiceRequest implements ICallExecutor, Callable<String> {

	/**
	 * Result fields are filled by responseHandler from the reply and read by updateCallOutput;
	 * callStatus becomes "Y" only when returnCode is 0 and "N" otherwise.
	 */
	private int returnCode;
	private String errorDescription, errorDetail, status, callStatus, sessionId, WI_NAME, reason;
	private int stageId;
	private Boolean prevStageNoGo;
	private Map<String, String> defaultMap;
	
	// request data loaded from CCL_EXT_TABLE
	private String customerId, cardNumber, requestType, planNumber, accountNumber, refNumber,
			date, amount, senderId, refNo;
	/**
	 * Used in every database log entry of this class, with code TXNLOG001 at start, TXNLOG090 on
	 * success and TXNLOG100 on errors.
	 */
	private String auditCallName = "TXNLOG";

	// constructor to initialize all the variables
	public ModCardServiceRequest(Map<String, String> defaultMap, String sessionId, String stageId, String WI_NAME, Boolean prevStageNoGo) {
		this.sessionId = sessionId;
		this.WI_NAME = WI_NAME;
		// Parsed outside the try block, so a non-numeric stageId throws NumberFormatException out
		// of the constructor instead of being logged.
		this.stageId = Integer.parseInt(stageId);
		this.prevStageNoGo = prevStageNoGo;
		this.defaultMap = defaultMap;
		try {
			String outputXML = APCallCreateXML.APSelect("SELECT CUSTOMER_ID, CARD_NUMBER, REQUEST_TYPE, PLAN_NUMBER, ACCOUNT_NUMBER, TO_CHAR(TRAN_DATE,'dd-mm-yy') TRAN_DATE, NI_TRAN_AMOUNT FROM CCL_EXT_TABLE WHERE WI_NAME = '"+WI_NAME+"'");
			XMLParser xp = new XMLParser(outputXML);
			int mainCode = Integer.parseInt(xp.getValueOf("MainCode"));
			CCLDBLogMe.logMe(3, WI_NAME, auditCallName, "TXNLOG001", "TXN Logging Call Started", sessionId);
			// Fields are set only when the select succeeded with MainCode 0 and found at least one
			// row; otherwise they stay null, which call detects through requestType.
			if(mainCode == 0){
				if(Integer.parseInt(xp.getValueOf("TotalRetrieved")) > 0){
					customerId = xp.getValueOf("CUSTOMER_ID");
					cardNumber = xp.getValueOf("CARD_NUMBER");
					requestType = xp.getValueOf("REQUEST_TYPE");
					planNumber = xp.getValueOf("PLAN_NUMBER");
					accountNumber = xp.getValueOf("ACCOUNT_NUMBER");
					amount = xp.getValueOf("NI_TRAN_AMOUNT");
				
					// The date sent is the time of construction, month first, with a four-digit
					// year and 24-hour time.
					Date d = new Date();
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"MM/dd/yyyy HH:mm:ss");
					date = dateFormat.format(d);
					
					senderId = defaultMap.get("SenderIDTXNLogging");
				}
			}
		} catch (Exception e) {
			// A failure here leaves the remaining request fields null, but the object is still
			// created.
			CCLLogMe.logMe(2, e);
			CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "TXNLOG100", e, sessionId);
		}
	}

	// method to create the TXNLOG call input xml
	@Override
	public String createInputXML() {
		StringBuilder inputXml = new StringBuilder();
		try {
			// Two reference numbers are drawn on every call of this method: refNo goes into
			// sysRefNumber and refNumber into refNumber.
			refNo = CCLUtils.getInstance().generateSysRefNumber();
			refNumber = CCLUtils.getInstance().generateSysRefNumber();
			// Values are concatenated as they are, so a field that stayed null appears as the text
			// null inside its element.
			inputXml.append("<?xml version=\"1.0\"?>")
					.append("<APWebService_Input>")
					.append("<Option>WebService</Option>")
					.append("<EngineName>"
							+ CCLConfigurations.getInstance().CabinetName
							+ "</EngineName>")
					.append("<WiName>" + WI_NAME + "</WiName>")
					.append("<SessionId>" + sessionId + "</SessionId>")
					.append("<InnerCallType>" + "CCL" + "</InnerCallType>")
					.append("<Calltype>" + "WS-2.0" + "</Calltype>")
					.append("<CCLCallType>" + "ModCardServiceRequest" + "</CCLCallType>")
					.append("<sysRefNumber>" + refNo + "</sysRefNumber>")
					.append("<senderId>" + senderId + "</senderId>")
					.append("<customerId>" + customerId + "</customerId>")
					.append("<cardNumber>" + cardNumber + "</cardNumber>")
					// only the first three characters of the request type are sent
					.append("<requestType>" + requestType.substring(0, 3)  + "</requestType>")
					.append("<accountNumber>" + accountNumber + "</accountNumber>")
					.append("<planNumber>" + planNumber + "</planNumber>")
					.append("<refNumber>" + refNumber + "</refNumber>")
					.append("<date>" + date + "</date>")
					.append("<amount>" + amount + "</amount>")
					.append("</APWebService_Input>");
		} catch (Exception e) {
			// If requestType is null or shorter than three characters, substring throws partway
			// through the chain; the elements appended up to cardNumber stay in the builder, so a
			// truncated document is returned rather than an empty one.
			CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "TXNLOG100", e, sessionId);
		}
		return inputXml.toString();
	}

	/**
	 * The input map is ignored; the request always comes from the fields loaded in the
	 * constructor.
	 */
	@Override
	public String executeCall(HashMap<String, String> input) throws Exception {
		return call();
	}

	@Override
	public void responseHandler(String outputXML, String inputXml) {
		try {
			XMLParser xp = new XMLParser(outputXML);
			// A returnCode that does not parse as an integer throws here and skips the rest, so
			// callStatus keeps its previous value and no rows are written.
			returnCode = Integer.parseInt(xp.getValueOf("returnCode",  "1", true));
			CCLLogMe.logMe(1, "returnCode : " + returnCode);
			errorDescription = xp.getValueOf("errorDescription", "", true);
			errorDetail = xp.getValueOf("errorDetail", "", true);
			status = xp.getValueOf("status", "", true);
			reason = xp.getValueOf("reason", "", true);

			if (returnCode == 0) {
				callStatus = "Y";
				CCLDBLogMe.logMe(3, WI_NAME, auditCallName, "TXNLOG090", "TXN Logging Call Successfully Completed", sessionId);
			} else {
				callStatus = "N";
			}

			updateCallOutput(inputXml, outputXML);
		} catch (Exception e) {
			CCLLogMe.logMe(2, "exception in ModCardServiceRequest response handler : " + e);
			CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "TXNLOG100", e, sessionId);
		}
	}

	@Override
	public void updateCallOutput(String inputXml, String outputXml) {
		String valList;
		// Only NGException is handled below; other runtime exceptions, such as from a null
		// callStatus when this runs before responseHandler, reach the caller.
		try {
				String output = "";
				// A CCL_CALL_OUT row is written for every outcome; text values pass through
				// CCLUtils.sql before being quoted.
				valList = "'" + CCLUtils.sql(WI_NAME) + "'," + stageId + ", 'ModCardServiceRequest', '" + callStatus + "',SYSTIMESTAMP," + returnCode + ", '" + CCLUtils.sql(errorDescription)
						+ "', '" + CCLUtils.sql(errorDetail) + "', '" + CCLUtils.sql(status) + "', '"+ CCLUtils.sql(errorDescription) + "'";
				output = APCallCreateXML.APInsert(
						"CCL_CALL_OUT",
						"WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON",
						valList, sessionId);
				

				// Both branches write a CCL_REQ_RES row holding the full request and response plus
				// a decision history row; they differ in CALL_STATE (0 on success, 1 on failure)
				// and in routing.
				if (callStatus.equals("Y")) {
					valList = "'" + CCLUtils.sql(WI_NAME) + "'," + stageId + ", 'ModCardServiceRequest', '" + callStatus + "',SYSTIMESTAMP," + returnCode + ", '" + CCLUtils.sql(errorDescription) + "', '" + CCLUtils.sql(errorDetail) + "', "
							+ "'" + CCLUtils.sql(status) + "', '" + CCLUtils.sql(reason)  + "', 0, '" + "" + "' , '" + CCLUtils.sql(inputXml) + "', '" + CCLUtils.sql(outputXml) + "' , 0";
					output = APCallCreateXML.APInsert(
							"CCL_REQ_RES",
							"WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON, RETRYCOUNT, OLDREFNO, REQUEST, RESPONSE,CALL_STATE",
							valList, sessionId);
					
					// In the history row, status fills both DECISION and EVENT_DESCRIPTION,
					// errorDescription goes to REASON and errorDetail to REMARKS, with stage
					// Create.
					valList = "'" + CCLUtils.sql(WI_NAME) + "','BPM-USER','BPM-USER',"
							+ "SYSTIMESTAMP,'" + CCLUtils.sql(status)
							+ "','"+ CCLUtils.sql(errorDescription) + "', '" + CCLUtils.sql(errorDetail) + "',"
							+ "'Create','ModCardServiceRequest','" + CCLUtils.sql(status) + "'";
					APCallCreateXML
							.APInsert("USR_0_CCL_DEC_HIST",
									"WI_NAME,USERID,USERNAME,EVENT_DATE_TIME,DECISION,REASON,REMARKS,STAGE_NAME,EVENT_NAME,EVENT_DESCRIPTION",
									valList, sessionId);
					// The full stored request type is compared here, not the three-character form
					// sent; a successful call of any other type leaves the work item uncompleted
					// by this method.
					if("BCP".equals(requestType) || "IPPSTP".equals(requestType) || "PPPSTP".equals(requestType)){ 
						// The route flag is written before WMCompleteWorkItem, so it is already
						// stored when the work item is completed.
						output = APCallCreateXML.APUpdate("CCL_EXT_TABLE", "ROUTE_TO_EXIT", "'Y'", " WI_NAME = '" + WI_NAME + "'", sessionId);
						ProdCreateXML.WMCompleteWorkItem(sessionId, WI_NAME, 1);
					}
				} else {
					valList = "'" + CCLUtils.sql(WI_NAME) + "'," + stageId + ", 'ModCardServiceRequest', '" + callStatus
							+ "',SYSTIMESTAMP," + returnCode + ", '" + CCLUtils.sql(errorDescription)
							+ "', '" + CCLUtils.sql(errorDetail) + "', "
							+ "'" + CCLUtils.sql(status) + "', '"+ CCLUtils.sql(reason)  + "', 0, '" + "" + "' , '" + CCLUtils.sql(inputXml) + "', '" + CCLUtils.sql(outputXml) + "' , 1";
					output = APCallCreateXML.APInsert(
							"CCL_REQ_RES",
							"WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON,  RETRYCOUNT, OLDREFNO, REQUEST, RESPONSE, CALL_STATE",
							valList, sessionId);
					valList = "'" + CCLUtils.sql(WI_NAME) + "','BPM-USER','BPM-USER',"
							+ "SYSTIMESTAMP,'" + CCLUtils.sql(status)
							+ "','" + CCLUtils.sql(errorDescription) + "', '" + CCLUtils.sql(errorDetail) + "',"
							+ "'Create','ModCardServiceRequest','" + CCLUtils.sql(status) + "'";
					APCallCreateXML
							.APInsert("USR_0_CCL_DEC_HIST",
									"WI_NAME,USERID,USERNAME,EVENT_DATE_TIME,DECISION,REASON,REMARKS,STAGE_NAME,EVENT_NAME,EVENT_DESCRIPTION",
									valList, sessionId);
					// Every failed call sets ROUTE_TO_REPAIR and completes the work item, whatever
					// the request type.
					output = APCallCreateXML.APUpdate(
							"CCL_EXT_TABLE", "ROUTE_TO_REPAIR", "'Y'",
							" WI_NAME = '" + WI_NAME + "'", sessionId);
					ProdCreateXML.WMCompleteWorkItem(sessionId, WI_NAME, 1);
				}
			} catch (NGException e) {
			CCLLogMe.logMe(2, "exception in ModCardServiceRequest updateCallOutput : " + e.toString());
			CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "TXNLOG100", e, sessionId);
		}
	}

	@Override
	public String call() throws Exception {
		String inputXml = createInputXML();
		String outputXml = "<returnCode>0</returnCode>";
		
		try {
			// When the constructor could not load the row, requestType is null; throwing here
			// skips the external call and takes the failure path below.
			if (requestType == null) throw new IllegalStateException("Workitem data not loaded: " + WI_NAME);
			// The card number is masked in the logged request.
			CCLLogMe.logMe(1, "InputXML ===>" + CCLUtils.getInstance().maskCreditCardNoIn(inputXml, cardNumber));
			
			com.garlevel.ccl.client.ModCardServiceRequest txnLoggingObject = new com.garlevel.ccl.client.ModCardServiceRequest();
			outputXml = txnLoggingObject.addCardServiceRequest(inputXml);
			
			CCLLogMe.logMe(1, "outputXml TXNLOG1 : " + outputXml);
			
			responseHandler(outputXml, inputXml);
		
		} catch (Exception e) {
			CCLLogMe.logMe(2, "exception while calling ModCardServiceRequest : " + e);
			CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "TXNLOG100", e, sessionId);
			// a call that could not be made is recorded as failed
			outputXml = "<returnCode>1</returnCode><errorDescription>" + e + "</errorDescription>";
			// A reply with returnCode 1 makes responseHandler record status N, route to repair and
			// complete the work item; this same text is returned to the caller.
			responseHandler(outputXml, inputXml);
		}
		return outputXml;
	}

}

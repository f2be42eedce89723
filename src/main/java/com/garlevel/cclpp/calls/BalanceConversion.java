/*
 * Runs one balance conversion request for a single work item and records its outcome. The
 * constructor loads card, plan, amount and date details from CCL_EXT_TABLE by work item name and
 * takes terminal, sender and description values from the default map. call builds the request XML,
 * sends it through the client's convertBalance and passes the reply to responseHandler.
 * responseHandler sorts the reply into success, technical failure or rejection and writes the
 * result back. updateCallOutput then adds audit rows and completes or unlocks the work item, so
 * the fields each step sets are read by the next.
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

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Acts as both a call executor and a Callable, so it can run directly or be submitted to an
 * executor; each instance carries the state of one work item.
 */
public class BalanceConversion implements ICallExecutor,Callable<String>{
	private int returnCode;
	private String errorDescription;
	private String errorDetail;
	private String status;
	private String callStatus;
	private String sessionId;
	private String WI_NAME;
	private int stageId;
	private Boolean prevStageNoGo;
	private String reason;
	private Map<String, String> defaultMap;
	private String cardNumber,documentId,tranAmount, merchantId, terminalId ;
	private String requestType, planNumber, senderId ,refNo,errorCode,errorDesc,authCode, requestedAmount, tranDate, tranDescription;
	/**
	 * Set only on technical failures; it decides whether updateCallOutput completes the work item
	 * or unlocks it.
	 */
	private boolean retryFlag = false;
	private String auditCallName = "BCP";
		

	
	public BalanceConversion(Map<String, String> defaultMap,
			String sessionId, String stageId, String WI_NAME,
			Boolean prevStageNoGo) {
			this.sessionId = sessionId;
			this.WI_NAME = WI_NAME;
			// The stage id is parsed outside the try block, so a non-numeric stageId makes the
			// constructor throw instead of being logged.
			this.stageId = Integer.parseInt(stageId);
			this.prevStageNoGo = prevStageNoGo;
			this.defaultMap=defaultMap;


				
			try{
				String outputXML = APCallCreateXML.APSelect("SELECT CARD_NUMBER, AUTH_CODE, DOCUMENT_ID, PLAN_NUMBER, REQUESTED_AMT, REQUEST_TYPE, "
						+ "TO_CHAR(TRAN_DATE,'DD/MM/YYYY') AS TRAN_DATE, TRANSACTION_DESCRIPTION FROM CCL_EXT_TABLE WHERE WI_NAME = N'"+escapeSql(WI_NAME)+"'");

					XMLParser xp = new XMLParser(outputXML);
					int mainCode  = Integer.parseInt(xp.getValueOf("MainCode"));
					CCLDBLogMe.logMe(3, WI_NAME, auditCallName, "BCP001", "BalanceConversion Started", sessionId);
				// When the query fails or finds no row, the work item fields stay null; call
				// detects this through requestType.
				if(mainCode == 0 && Integer.parseInt(xp.getValueOf("TotalRetrieved"))>0){
					
					this.cardNumber = xp.getValueOf("CARD_NUMBER");
					this.authCode = xp.getValueOf("AUTH_CODE");
					this.requestType = xp.getValueOf("REQUEST_TYPE");
					this.documentId = xp.getValueOf("DOCUMENT_ID");
					this.planNumber = xp.getValueOf("PLAN_NUMBER");
					this.requestedAmount = xp.getValueOf("REQUESTED_AMT");
					this.tranDate = xp.getValueOf("TRAN_DATE");
					// The description is looked up per request type, for example requestType "IPP"
					// reads the default map key "TRAN_DESC_IPP".
					this.tranDescription = defaultMap.get("TRAN_DESC_"+this.requestType);
					this.terminalId = defaultMap.get("TerminalID");
					this.senderId = defaultMap.get("SenderID");
					

				
				}
			}catch(Exception e){
				CCLLogMe.logMe(2, e);
				CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "BCP100", e, sessionId);
			}
		}

	// Doubles single quotes so response text can be embedded in SQL literals
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

		@Override
	public String createInputXML() {
		StringBuilder inputXml= new StringBuilder();
		try {
			// A new reference number is generated on every createInputXML call, so two requests
			// for the same item never share one.
			refNo = CCLUtils.getInstance().generateSysRefNumber();
			inputXml.append("<?xml version=\"1.0\"?>")
					.append("<APWebService_Input>")
					.append("<Option>WebService</Option>")
					.append("<EngineName>"+CCLConfigurations.getInstance().CabinetName+"</EngineName>") 
					.append("<WiName>"+WI_NAME+"</WiName>")
					.append("<SessionId>"+sessionId+"</SessionId>")
					.append("<InnerCallType>CCL</InnerCallType>")
					.append("<Calltype>WS-2.0</Calltype>")
					.append("<CCLCallType>BCP</CCLCallType>")
					.append("<sysRefNumber>"+refNo+"</sysRefNumber>")
					.append("<senderId>"+senderId+"</senderId>")
					.append("<CardNumber>"+cardNumber+"</CardNumber>")
					.append("<Amount>"+requestedAmount+"</Amount>")
					.append("<AuthCode>"+authCode+"</AuthCode>")
					.append("<DocumentId>"+documentId+"</DocumentId>")
					.append("<PlanNumber>"+planNumber+"</PlanNumber>")
					.append("<TerminalId>"+terminalId+"</TerminalId>")
					.append("<RequestType>"+requestType.substring(0, 3)+"</RequestType>")
					.append("<TransactionDate>"+tranDate+"</TransactionDate>")
					.append("<TransactionDescription>"+tranDescription+"</TransactionDescription>")
					.append("</APWebService_Input>");

		} catch (Exception e) {
			CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "BCP100", e, sessionId);
		}
		return inputXml.toString();
	}

	@Override
	public String executeCall(HashMap<String, String> input) throws Exception {
		// The input map is ignored; the request runs synchronously through call.
		return call();
	}

	@Override
	public void responseHandler(String outputXML,String inputXml) {
		XMLParser xp = null;
		try {
			xp = new XMLParser(outputXML);
			// A reply without a returnCode element is read as 1, so it can never count as a
			// success.
			returnCode = Integer.parseInt(xp.getValueOf("returnCode","1",true));
			CCLLogMe.logMe(1, "returnCode : "+returnCode);
	    			errorDescription = xp.getValueOf("errorDescription","",true);
		    		errorDetail = xp.getValueOf("errorCode","",true);
		    		status = xp.getValueOf("status","",true);
		    		reason = xp.getValueOf("reason","",true);
	    			// Success needs both returnCode 0 and errorCode "000". For example, returnCode
	    			// 0 with errorCode "595" falls through to the failure branches.
	    			if(returnCode == 0 && "000".equals(errorDetail)){
					callStatus = "Y";
					String refNumber = xp.getValueOf("TransactionRefId","",true);
					APCallCreateXML.APUpdate("CCL_EXT_TABLE", "NI_REF_NUMBER,SR_FINAL_STATUS,SR_COMMENTS", "'"+escapeSql(refNumber)+"','Closed','Conversion Code: "+escapeSql(errorDetail)+" Description: "+escapeSql(errorDescription)+"'", " WI_NAME = '"+escapeSql(WI_NAME)+"'", sessionId);
					CCLDBLogMe.logMe(1, WI_NAME, auditCallName, "BCP090", "Balance Conversion Done Successfully", sessionId);
				}else{
					// Technical failure codes per request type are routed to repair and retried
					if(("BCP".equals(requestType) && ("595".equals(errorDetail) || "593".equals(errorDetail) || "590".equals(errorDetail) || 
							"313".equals(errorDetail) || "303".equals(errorDetail) || "200".equals(errorDetail)))
							||("IPP".equals(requestType) || "PPP".equals(requestType)) && ("595".equals(errorDetail) || "597".equals(errorDetail) || "512".equals(errorDetail) || 
							"590".equals(errorDetail) || "303".equals(errorDetail) || "313".equals(errorDetail) || "200".equals(errorDetail) || 
							"805".equals(errorDetail) || "902".equals(errorDetail) || "999".equals(errorDetail)))							
					{
						callStatus = "N";
						retryFlag = true;
						CCLDBLogMe.logMe(1, WI_NAME, auditCallName, "BCP002", "Technical Failure -> Error Code: "+errorDetail, sessionId);
						APCallCreateXML.APUpdate("CCL_EXT_TABLE", "ROUTE_TO_REPAIR", "'Y'", " WI_NAME = N'"+escapeSql(WI_NAME)+"'", sessionId);
					}else{
						callStatus = "N";
						APCallCreateXML.APUpdate("CCL_EXT_TABLE", "SR_FINAL_STATUS,SR_COMMENTS", "'Rejected','Conversion Code: "+escapeSql(errorDetail)+" Description: "+escapeSql(errorDescription)+"'", " WI_NAME = N'"+escapeSql(WI_NAME)+"'", sessionId);
						CCLDBLogMe.logMe(1, WI_NAME, auditCallName, "BCP003", "Failure -> Error: "+errorDetail, sessionId);
					
					}
				}

		    	// Runs for all three outcomes, so every parsed reply leaves an audit trail.
		    	updateCallOutput(inputXml, outputXML);
		} catch (Exception e) {
			CCLLogMe.logMe(2, "exception in Balance Conversion response handler : "+ e);
			CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "BCP100", e, sessionId);
			// a response that cannot be read is recorded as failed
			callStatus = "N";
			// returnCode keeps whatever was parsed before the failure, or 0 if parsing never
			// reached it, while callStatus is forced to N.
			updateCallOutput(inputXml, outputXML);
		}finally{
			xp = null;
		}
	}
		
	@Override
	public void updateCallOutput(String inputXml,String outputXml) {
    		try{
			// errorDescription fills both the ERROR_DESCRIPTION and REASON columns. errorDetail
			// holds the reply's errorCode.
			String valList = "'"+escapeSql(WI_NAME)+"',"+stageId+", 'BalanceConversion', '"
					+callStatus+"',SYSTIMESTAMP,"+returnCode+", '"+escapeSql(errorDescription)+"', '"+
					escapeSql(errorDetail)+"', '"+escapeSql(status)+"', '"+escapeSql(errorDescription)+"'";
			APCallCreateXML.APInsert("CCL_CALL_OUT", "WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON",
					valList, sessionId);
	        		// 3/1440 of a day is three minutes, so the event row expires three minutes
	        		// after it is inserted.
	        		valList = "SYSDATE,'CCL','"+escapeSql(WI_NAME)+"',(SYSDATE + (3/1440)),'N'";
			APCallCreateXML.APInsert("BPM_EVENTGEN_TXN_DATA", "INSERTIONDATETIME, PROCESS_NAME, WI_NAME, EXPIRY_DATE, STATUS_FLAG", valList, sessionId);
	    		// Adds a decision history entry under a fixed system user, with errorDescription
	    		// as decision, reason and event description.
	    		String valList3 = "'"+escapeSql(WI_NAME)+"','BPM-USER','BPM-USER',SYSTIMESTAMP,'"+escapeSql(errorDescription)+"','"+escapeSql(errorDescription)+"', '"+escapeSql(errorDetail)+"','Create','BalanceConversion','"+escapeSql(errorDescription)+"'";
	    		APCallCreateXML.APInsert("USR_0_CCL_DEC_HIST","WI_NAME,USERID,USERNAME,EVENT_DATE_TIME,DECISION,REASON,REMARKS,STAGE_NAME,EVENT_NAME,EVENT_DESCRIPTION",valList3, sessionId);
	    		// A technical failure completes the work item so it moves on, since it was already
	    		// flagged ROUTE_TO_REPAIR. Every other outcome just releases the lock.
	    		if(retryFlag){
	    			ProdCreateXML.WMCompleteWorkItem(sessionId, WI_NAME,1);
	    		}else{
	    			ProdCreateXML.WMUnlockWorkItem(sessionId, WI_NAME, 1);
	    		}
    		}catch (Exception e) {
    			CCLLogMe.logMe(2, "exception in BalanceConversion updateCallOutput : "+e);
			CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "BCP100", e, sessionId);
		}
	}

	@Override
	public String call() throws Exception {
		String inputXml = createInputXML();
		// This placeholder is overwritten by the real reply, or by the error XML in the catch
		// block, before it is returned.
		String outputXml="<returnCode>0</returnCode>";
		CCLLogMe.logMe(1, "outputXml: "+outputXml );
		try{
		
			// createInputXML has already run by this point. If the constructor loaded no data, its
			// substring failure was only logged, and this check sends the case into the
			// technical-failure handling below.
			if (requestType == null) throw new IllegalStateException("Workitem data not loaded: " + WI_NAME);
			CCLLogMe.logMe(1, "InputXML ===>"+CCLUtils.getInstance().maskCreditCardNoIn(inputXml, cardNumber));
			com.garlevel.ccl.client.BalanceConversion BCPObject = new com.garlevel.ccl.client.BalanceConversion();
			outputXml = BCPObject.convertBalance(inputXml);
			CCLLogMe.logMe(1, "outputXml1: "+outputXml );
			responseHandler(outputXml, inputXml);
			
		}catch(Exception e){
			CCLLogMe.logMe(2, "exception while calling BalanceConversion : "+e);
			CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "BCP100", e, sessionId);
			// a call that could not be made is a technical failure: routed to repair and retried
			outputXml = "<returnCode>1</returnCode><errorDescription>"+e+"</errorDescription>";
			returnCode = 1;
			callStatus = "N";
			retryFlag = true;
			errorDescription = String.valueOf(e);
			// The item is flagged for repair before the audit rows are written. With retryFlag
			// set, updateCallOutput then completes the work item rather than unlocking it.
			APCallCreateXML.APUpdate("CCL_EXT_TABLE", "ROUTE_TO_REPAIR", "'Y'", " WI_NAME = N'"+escapeSql(WI_NAME)+"'", sessionId);
			updateCallOutput(inputXml, outputXml);
		}
		// Returns either the service reply or the synthesized error XML, never the placeholder.
		CCLLogMe.logMe(1, "outputXml 2: "+outputXml );
		return outputXml;
	
	}
}

/*
 * Sends a credit card pre-authorisation request for one workitem and records the outcome in
 * several tables. The constructor loads the card, amount and request details from CCL_EXT_TABLE
 * and builds the narration. call() builds the request XML, sends it through the client class and
 * hands the reply to responseHandler. responseHandler updates CCL_EXT_TABLE and then
 * updateCallOutput, which writes the call log, the request/response row and the decision history.
 * On a failed reply, getErrorDetailwithCode looks the error description up in
 * CCL_NI_STATUS_MASTER, and its result later decides exit or repair routing, so all state passes
 * between these steps through instance fields.
 */
package com.garlevel.cclpp.calls;

import com.garlevel.cclpp.core.ICallExecutor;
import com.garlevel.cclpp.logger.CCLDBLogMe;
import com.garlevel.cclpp.logger.CCLLogMe;
import com.garlevel.cclpp.utils.APCallCreateXML;
import com.garlevel.cclpp.utils.CCLConfigurations;
import com.garlevel.cclpp.utils.CCLUtils;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.wf.util.excp.NGException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class AddCCPreAuth implements ICallExecutor, Callable<String> {
    private int returnCode;
    private String errorDescription, errorDetail, status, callStatus;
    private String sessionId, WI_NAME;
    private int stageId;
    private Boolean prevStageNoGo;
    private String reason;
    private Map<String, String> defaultMap;
    private String cardNumber, channelName, tranAmount, merchantId, terminalId, tranType, narration, senderId, refNo, tranRefId;
    private String errorCode,errorDesc,niErrorDesc, niRouteTo;
    private String beneficiaryBankName, routingCode, bankShortName;
    /**
     * Audit call name stamped on every database log entry this class writes.
     */
    private String auditCallName = "NIAUTH";

    public AddCCPreAuth(Map<String, String> defaultMap, String sessionId, String stageId, String WI_NAME, Boolean prevStageNoGo) {
        super();
        this.sessionId = sessionId;
        this.WI_NAME = WI_NAME;
        // Parsed outside the try block, so a non-numeric stageId makes the constructor throw
        // NumberFormatException before any query runs.
        this.stageId = Integer.parseInt(stageId);
        this.prevStageNoGo = prevStageNoGo;
        this.defaultMap = defaultMap;
        String strQuery = "";
        String outputXML = "";
        try {

            // The workitem name is placed inside a quoted SQL literal after escapeSql doubles its
            // apostrophes.
            strQuery = "SELECT CARD_NUMBER, NI_TRAN_AMOUNT, TRAN_TYPE, SR_NUMBER, REQUEST_TYPE,SOURCING_CHANNEL,BENEFICIARY_BANK_NAME,ROUTING_CODE "
                    + "FROM CCL_EXT_TABLE WHERE WI_NAME = '" + escapeSql(WI_NAME) + "'";
            outputXML = APCallCreateXML.APSelect(strQuery);

            XMLParser xp = new XMLParser(outputXML);
            int mainCode = Integer.parseInt(xp.getValueOf("MainCode"));
            CCLDBLogMe.logMe(3, WI_NAME, auditCallName, "NIAUTH001", "CC Pre Auth Started", sessionId);
            // Fields are filled only when the select succeeds and returns at least one row;
            // otherwise they stay null, which call() detects through cardNumber.
            if (mainCode == 0 && Integer.parseInt(xp.getValueOf("TotalRetrieved")) > 0) {
                cardNumber = xp.getValueOf("CARD_NUMBER");
                tranAmount = xp.getValueOf("NI_TRAN_AMOUNT");
                tranType = xp.getValueOf("TRAN_TYPE");
                // Replaces the value just read, so whenever a row is found the request carries
                // transaction type "A".
                tranType = "A";
                // The channel name joins the sourcing channel, a fixed middle part and the request
                // type, separated by hyphens.
                channelName = xp.getValueOf("SOURCING_CHANNEL") + "-ADCB-" + xp.getValueOf("REQUEST_TYPE");
                merchantId = defaultMap.get("MerchantID");
                terminalId = defaultMap.get("TerminalID");
                senderId = defaultMap.get("SenderID");
                routingCode = xp.getValueOf("ROUTING_CODE");
                // CCL requests get a fixed loan narration. Other types name the beneficiary bank,
                // preferring the short name from the branch master matched on routing code.
                if (xp.getValueOf("REQUEST_TYPE").equalsIgnoreCase("CCL")) {
                    narration = "Credit Card Loan SR-" + xp.getValueOf("SR_NUMBER");
                } else {
                    String strQueryBM = "SELECT BANKNAME_SHORT FROM CCL_UAEFTS_BRANCH_MASTER WHERE ROUTING_CODE = '" + escapeSql(routingCode) + "'";
                    String outputBMXML = APCallCreateXML.APSelect(strQueryBM);
                    XMLParser xp1 = new XMLParser(outputBMXML);
                    if (Integer.parseInt(xp1.getValueOf("MainCode")) == 0
                            && Integer.parseInt(xp1.getValueOf("TotalRetrieved")) >= 1) {
                        bankShortName = xp1.getValueOf("BANKNAME_SHORT");
                        if (!"".equalsIgnoreCase(bankShortName) && !bankShortName.equals(null)) {
                            // Example: request type BT, short name XYZ and SR number 123 give "BT
                            // from XYZ SR-123".
                            narration = xp.getValueOf("REQUEST_TYPE") + " from " + bankShortName + " SR-"
                                    + xp.getValueOf("SR_NUMBER");
                        } else {
                            try {
                                // Names longer than 18 characters are cut to their first 18 and
                                // trimmed, so a 25-character name becomes at most 18 characters.
                                // Any exception leaves the name empty, so the narration still gets
                                // built.
                                if(xp.getValueOf("BENEFICIARY_BANK_NAME").length()>18){	    
                                    beneficiaryBankName = xp.getValueOf("BENEFICIARY_BANK_NAME").equals("") ? "" : xp.getValueOf("BENEFICIARY_BANK_NAME").substring(0, 18).trim();
                                }
                                else{
                                    beneficiaryBankName = xp.getValueOf("BENEFICIARY_BANK_NAME").equals("") ? "" : xp.getValueOf("BENEFICIARY_BANK_NAME");
                                }
                            } catch (Exception e) {
                                CCLLogMe.logMe(2, "Excp in preauth ben bank name" + e.getMessage());
                                beneficiaryBankName = "";
                            }
                            narration = xp.getValueOf("REQUEST_TYPE") + " from " + beneficiaryBankName + " SR-"
                                    + xp.getValueOf("SR_NUMBER");
                        }
                    } else {
                        // setting beneficiary bank name if short name is not
                        // available
                        try {
                            // Same 18-character cut and empty fallback as in the branch above,
                            // used when the branch master query fails or finds no row.
                            if(xp.getValueOf("BENEFICIARY_BANK_NAME").length()>18){	    
                                beneficiaryBankName = xp.getValueOf("BENEFICIARY_BANK_NAME").equals("") ? "" : xp.getValueOf("BENEFICIARY_BANK_NAME").substring(0, 18).trim();
                            }
                            else{
                                beneficiaryBankName = xp.getValueOf("BENEFICIARY_BANK_NAME").equals("") ? "" : xp.getValueOf("BENEFICIARY_BANK_NAME");
                            }
                        } catch (Exception e) {
                            CCLLogMe.logMe(2, "Excp in preauth ben bank name" + e.getMessage());
                            beneficiaryBankName = "";
                        }
                        narration = xp.getValueOf("REQUEST_TYPE") + " from " + beneficiaryBankName + " SR-" + xp.getValueOf("SR_NUMBER");
                    }
                }
                // Only a masked card number reaches the audit log.
                CCLDBLogMe.logMe(3, WI_NAME, auditCallName, "NIAUTH002", "Card No " + CCLUtils.getInstance().maskCreditCardNo(cardNumber), sessionId);
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so the object is still created with whatever fields
            // were filled before the failure.
            CCLLogMe.logMe(2, e);
            CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "NIAUTH100", e, sessionId);
        }
    }

    @Override
    public String createInputXML() {
        StringBuilder inputXml = new StringBuilder();

        try {
            // Both references are generated anew on every createInputXML call, so a retried call
            // sends new sysRefNumber and tranRefID values.
            refNo = CCLUtils.getInstance().generateSysRefNumber();
            tranRefId = CCLUtils.getInstance().generateSysRefNumber();
            // Only the narration passes through replaceEscapeCharacters; the other values are
            // inserted into the XML as they are.
            inputXml.append("<?xml version=\"1.0\"?>").append("<APWebService_Input>").append("<Option>WebService</Option>")
                    .append("<EngineName>" + CCLConfigurations.getInstance().CabinetName + "</EngineName>")
                    .append("<WiName>" + WI_NAME + "</WiName>")
                    .append("<SessionId>" + sessionId + "</SessionId>").append("<InnerCallType>CCL</InnerCallType>")
                    .append("<Calltype>WS-2.0</Calltype>").append("<CCLCallType>AddCCPreAuth</CCLCallType>")
                    .append("<sysRefNumber>" + refNo + "</sysRefNumber>")
                    .append("<senderId>" + senderId + "</senderId>")
                    .append("<creditCardNumber>" + cardNumber + "</creditCardNumber>")
                    .append("<channelName>" + channelName + "</channelName>")
                    .append("<tranRefID>" + tranRefId + "</tranRefID>")
                    .append("<tranAmount>" + tranAmount + "</tranAmount>")
                    .append("<merchantID>" + merchantId + "</merchantID>")
                    .append("<terminalID>" + terminalId + "</terminalID>")
                    .append("<tranType>" + tranType + "</tranType>")
                    .append("<narration>" + CCLUtils.getInstance().replaceEscapeCharacters(narration) + "</narration>").append("</APWebService_Input>");
        } catch (Exception e) {
            CCLLogMe.logMe(2, e);
            CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "NIAUTH100", e, sessionId);
        }
        // If an exception occurs, whatever part of the XML was appended so far is returned.
        return inputXml.toString();
    }

    @Override
    public String executeCall(HashMap<String, String> input) throws Exception {
        // The input map is ignored; the request comes entirely from fields loaded in the
        // constructor.
        return this.call();
    }

    @Override
    public void responseHandler(String outputXML, String inputXml) {
        String sNIRouteVar="";
        try {
            XMLParser xp = new XMLParser(outputXML);
            // parseInt throws on a non-numeric returnCode, which goes to the catch below and skips
            // both table updates and updateCallOutput.
            this.returnCode = Integer.parseInt(xp.getValueOf("returnCode", "1", true));
            CCLLogMe.logMe(1, "returnCode : " + returnCode);
            this.errorDescription = xp.getValueOf("errorDescription", "", true);
            this.errorDetail = xp.getValueOf("errorDetail", "", true);
            this.status = xp.getValueOf("status", "", true);
            this.reason = xp.getValueOf("reason", "", true);
            // Failures are mapped to a route first, because getErrorDetailwithCode sets niRouteTo,
            // which updateCallOutput reads later.
            if(returnCode != 0){
		try{
			sNIRouteVar = getErrorDetailwithCode(errorDescription);
				
			}catch(Exception e){
                            CCLLogMe.logMe(2, "exception in getErrorDetailwithCode response handler : "+e);
                            e.printStackTrace();
			}
            }

            // if returnCode is 0 the call is success
                if (returnCode == 0) {
                CCLDBLogMe.logMe(3, WI_NAME, auditCallName, "NIAUTH090", "CC Pre Auth Successfully Executed", sessionId);
                callStatus = "Y";
                status = "Success";
                reason = "Success";

                // On success the host and source reference IDs are stored as AUTH_CODE and
                // NI_REF_NUMBER, together with the narration built in the constructor.
                String hostRefID = xp.getValueOf("hostRefID", "", true);
                String sourceRefID = xp.getValueOf("sourceRefID", "", true);

                APCallCreateXML.APUpdate("CCL_EXT_TABLE", "AUTH_CODE,NI_REF_NUMBER,NI_STATUS,NI_REASON,NARRATION",
                        "'" + escapeSql(hostRefID) + "','" + escapeSql(sourceRefID) + "','" + escapeSql(status) + "','" + escapeSql(reason) + "','"+escapeSql(narration)+"'", " WI_NAME = '" + escapeSql(WI_NAME) + "'",
                        sessionId);

            } else {
                callStatus = "N";

                // Empty status or description values are replaced with "Failure", so NI_STATUS and
                // NI_REASON are not stored blank.
                if (status.equals("")) {
                    status = "Failure";
                }
                if (errorDescription.equals("")) {
                    errorDescription = "Failure";
                }
                APCallCreateXML.APUpdate("CCL_EXT_TABLE", "NI_STATUS,NI_REASON,NARRATION",
                        "'" + escapeSql(status) + "','" + escapeSql(errorDescription) + "','" + escapeSql(narration) + "'", " WI_NAME = '" + escapeSql(WI_NAME) + "'", sessionId);
            }
            // Runs for both outcomes after CCL_EXT_TABLE is updated and depends on callStatus
            // having been set just above.
            updateCallOutput(inputXml, outputXML);
        } catch (Exception e) {
            CCLLogMe.logMe(2, "exception in AddCCPreAuth response handler : "+e);
            CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "NIAUTH100", e, sessionId);

        }
    }

    @Override
    public void updateCallOutput(String inputXml, String outputXml) {
        String valList ="", valList2="", valList3="", output="";
        try {
            // In the CCL_CALL_OUT row the REASON column receives errorDescription, and the call
            // time comes from the database's SYSTIMESTAMP.
            valList = "'" + escapeSql(WI_NAME) + "'," + stageId + ", 'AddCCPreAuth', '" + callStatus
                    + "',SYSTIMESTAMP," + returnCode + ", '" + escapeSql(errorDescription) + "', '"
                    + escapeSql(errorDetail) + "', '" + escapeSql(status) + "', '" + escapeSql(errorDescription) + "'";

            output = APCallCreateXML.APInsert("CCL_CALL_OUT",
                    "WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON",
                    valList, sessionId);

            // The two branches write the same request/response and history rows. They differ in
            // the final CALL_STATE value, 0 on success and 1 on failure, and the failure branch
            // also sets a routing flag.
            if (callStatus.equals("Y")) {
                valList2 = "'" + escapeSql(WI_NAME) + "'," + stageId + ", 'AddCCPreAuth', '" + callStatus
                        + "',SYSTIMESTAMP," + returnCode + ", '" + escapeSql(errorDescription)
                        + "', '" + escapeSql(errorDetail) + "', '" + escapeSql(status) + "', '" + escapeSql(reason) + "', 0, '' , '"
                        + escapeSql(inputXml) + "', '" + escapeSql(outputXml) + "' , 0";

                output = APCallCreateXML.APInsert("CCL_REQ_RES",
                        "WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, "
                                + "STATUS, REASON, RETRYCOUNT, OLDREFNO, REQUEST, RESPONSE,CALL_STATE",
                        valList2, sessionId);

                // The decision history entry is written under the fixed BPM-USER identity, with
                // stage name Create and the status as both decision and event description.
                valList3 = "'" + escapeSql(WI_NAME) + "','BPM-USER','BPM-USER',SYSTIMESTAMP,'" + escapeSql(status) + "','" + escapeSql(errorDescription)
                        + "', '" + escapeSql(errorDetail) + "','Create','AddCCPreAuth','" + escapeSql(status) + "'";

                APCallCreateXML.APInsert("USR_0_CCL_DEC_HIST",
                        "WI_NAME,USERID,USERNAME,EVENT_DATE_TIME,DECISION,REASON,REMARKS,STAGE_NAME,EVENT_NAME,EVENT_DESCRIPTION",
                        valList3, sessionId);

            } else {

                valList2 = "'" + escapeSql(WI_NAME) + "'," + stageId + ", 'AddCCPreAuth', '" + callStatus
                        + "',SYSTIMESTAMP," + returnCode + ", '" + escapeSql(errorDescription)
                        + "', '" + escapeSql(errorDetail) + "', '" + escapeSql(status) + "', '" + escapeSql(reason) + "', 0, '' , '"
                        + escapeSql(inputXml) + "', '" + escapeSql(outputXml) + "' , 1";

                output = APCallCreateXML.APInsert("CCL_REQ_RES",
                        "WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, "
                                + "STATUS, REASON,  RETRYCOUNT, OLDREFNO, REQUEST, RESPONSE, CALL_STATE",
                        valList2, sessionId);

                valList3 = "'" + escapeSql(WI_NAME) + "','BPM-USER','BPM-USER',SYSTIMESTAMP,'" + escapeSql(status) + "','" + escapeSql(errorDescription)
                        + "', '" + escapeSql(errorDetail) + "','Create','AddCCPreAuth','" + escapeSql(status) + "'";

                APCallCreateXML.APInsert("USR_0_CCL_DEC_HIST",
                        "WI_NAME,USERID,USERNAME,EVENT_DATE_TIME,DECISION,REASON,REMARKS,STAGE_NAME,EVENT_NAME,EVENT_DESCRIPTION",
                        valList3, sessionId);
                // failed calls are routed to the exit when the NI status master says so, else to the repair queue
                output = APCallCreateXML.APUpdate("CCL_EXT_TABLE", "Exit".equalsIgnoreCase(niRouteTo) ? "ROUTE_TO_EXIT" : "ROUTE_TO_REPAIR", "'Y'", " WI_NAME = '" + escapeSql(WI_NAME) + "'", sessionId);


            }
        } catch (NGException e) {
            // Only NGException is caught here; other exceptions raised while building the value
            // lists reach the catch in responseHandler.
            CCLLogMe.logMe(2, "exception in AddCCPreAuth updateCallOutput : "+e);
            CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "NIAUTH100", e, sessionId);
        }
    }

    @Override
    public String call() throws Exception {
        String inputXml = this.createInputXML();
        com.garlevel.ccl.client.AddCCPreAuth niAuthObject;
        String outputXml = "<returnCode>0</returnCode>";
        try {
                // If the constructor found no row or failed, cardNumber is null. The call then
                // jumps to the catch and is recorded as failed without contacting the service.
                if (cardNumber == null) throw new IllegalStateException("Workitem data not loaded: " + WI_NAME);
                // The request is logged with the card number masked.
                CCLLogMe.logMe(1, "InputXML ===>" + CCLUtils.getInstance().maskCreditCardNoIn(inputXml, cardNumber));
                niAuthObject = new com.garlevel.ccl.client.AddCCPreAuth();
                outputXml = niAuthObject.addCCPreAuth(inputXml);
                CCLLogMe.logMe(1, "outputXml1 : " + outputXml);
                this.responseHandler(outputXml, inputXml);
        } catch (Exception e) {
            CCLLogMe.logMe(2, "exception while calling AddCCPreAuth : " + e);
            CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "NIAUTH100", e, sessionId);
            e.printStackTrace();
            // a call that could not be made is recorded as failed
            outputXml = "<returnCode>1</returnCode><errorDescription>" + e + "</errorDescription>";
            // responseHandler catches its own exceptions, so this second call cannot throw back
            // into call(). The synthetic reply follows the normal failure path, including the
            // status master lookup on the exception text.
            this.responseHandler(outputXml, inputXml);
        }
        // This value becomes the result of the executor's Future: the service reply on success, or
        // the synthetic failure XML.
        return outputXml;
    }
     public String getErrorDetailwithCode(String sNIErrorDetail){
            String sOutputXMLSelect = "";
	    XMLParser xp = null;

            // These are reset on every call, so a previous lookup cannot carry its route into the
            // next failure.
            errorDesc = "";
            errorCode="";
            niRouteTo = "";  
            int mainCode = 0;  
            CCLLogMe.logMe(1, "getErrorDetailwithCode sNIErrorDetail: "+sNIErrorDetail);  
 	// An empty description returns the empty route at once, which updateCallOutput turns into
 	// repair routing.
 	if (sNIErrorDetail.equalsIgnoreCase("") || sNIErrorDetail.equals(null)) {          
            return niRouteTo;
        }
        try{ 
          // The trimmed description must match ERROR_DESC exactly.
          sOutputXMLSelect = APCallCreateXML.APSelect("SELECT ERROR_DESC,ROUTE_TO FROM CCL_NI_STATUS_MASTER WHERE ERROR_DESC = '" + escapeSql(sNIErrorDetail.trim()) + "'");    
                    xp = new XMLParser(sOutputXMLSelect);
                    mainCode = Integer.parseInt(xp.getValueOf("MainCode"));		
		    // A failed query, like a query with no matching row, returns the empty route and so
		    // leads to repair routing.
		    if (mainCode != 0) {
                        return niRouteTo;           
                    }else{
			CCLLogMe.logMe(1, "getErrorDetailwithCode errorCode 1: mainCode "+mainCode);                    
                        if (Integer.parseInt(xp.getValueOf("TotalRetrieved")) > 0) { 
                            niErrorDesc = xp.getValueOf("ERROR_DESC");
                            niRouteTo = xp.getValueOf("ROUTE_TO");
                            return niRouteTo;           
                        }                        
                    }                              	      	    
	}catch(NGException e){
	    // Only NGException is logged here; a NumberFormatException from parsing the counts goes to
	    // the caller's catch in responseHandler.
	    CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "NIAUTH100", e, sessionId);              	    
        }    
       return niRouteTo;
    }

    /**
     * Doubles each apostrophe, so it's becomes it''s inside a single-quoted SQL literal. null
     * comes back unchanged and is concatenated as the text null.
     */
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}

/*
 * Sends one workitem's add-service-request web-service call and records the outcome in database
 * tables. The constructor loads the workitem's row from CCL_EXT_TABLE into fields, reformats the
 * activation date, chooses the SR type from defaultMap and prebuilds a nested request-fields XML.
 * call() builds the request with createInputALRXML, sends it through AddLeadResponse.addLeadRes,
 * and passes the response to responseHandler. responseHandler sets the outcome fields and stores
 * the SR number on success, then updateCallOutput writes the audit rows and marks failures for
 * repair. Both an ICallExecutor and a Callable, the class sends its request only through call(),
 * which executeCall delegates to.
 */
package com.garlevel.cclpp.calls;

import com.garlevel.ccl.client.AddLeadResponse;
import com.garlevel.cclpp.core.ICallExecutor;
import com.garlevel.cclpp.logger.CCLDBLogMe;
import com.garlevel.cclpp.logger.CCLLogMe;
import com.garlevel.cclpp.utils.APCallCreateXML;
import com.garlevel.cclpp.utils.CCLConfigurations;
import com.garlevel.cclpp.utils.CCLUtils;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.wf.util.excp.NGException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Each instance holds one workitem's data plus the outcome of its latest call in mutable fields,
 * so calling call() again regenerates refNo and overwrites returnCode, callStatus, status and the
 * error fields.
 */
public class AddServiceRequest implements ICallExecutor, Callable<String> {
    
    /**
     * Set by responseHandler (returnCode also by call) and read by updateCallOutput when it builds
     * the insert value lists.
     */
    private int returnCode;
    private String errorDescription, errorDetail, status, callStatus, sessionId, WI_NAME;
    private int stageId;
    private Boolean prevStageNoGo;
    private String reason;
    /**
     * Supplies the SRType, CCLSRType, SRProductName, SenderID and ChannelName entries read by the
     * constructor.
     */
    private Map<String, String> defaultMap;
    /**
     * Workitem columns filled by the constructor; they stay null when the select fails or returns
     * no row.
     */
    private String customerId, srType, srProductName, srProductType, requestFields, 
            cardNumber, tranAmount, planNumber, ccActivationDate,
            benfBankBin, benfAccNumber, ccActivationFlag, benfBankBranch, 
            custMobileNo, benfBankName, responseFields, senderId, channelName, 
            refNo, interestRate, processingFee, tenor, customerName, sourcingChannel, requestType;
    /**
     * Call-name tag for the database audit log, used with the codes ADDSR001 (start), ADDSR090
     * (success) and ADDSR100 (any error).
     */
    private String auditCallName = "ADDSR";
    
    /**
     * Runs the workitem select at construction time, so the object reflects the table row as it
     * was when created, not when call() later runs.
     */
    public AddServiceRequest(Map<String, String> defaultMap, String sessionId, 
            String stageId, String WI_NAME, Boolean prevStageNoGo) {
        this.sessionId = sessionId;
        this.WI_NAME = WI_NAME;
        // Outside the try block, so a non-numeric or null stageId makes the constructor throw
        // NumberFormatException before any query is made.
        this.stageId = Integer.parseInt(stageId);
        this.prevStageNoGo = prevStageNoGo;
        this.defaultMap = defaultMap;
        try {
            
            // Single quotes in WI_NAME are doubled before being placed in the literal; the
            // activation date is turned into dd-mm-yy text by the database so it can be reparsed
            // below.
            String outputXML = APCallCreateXML.APSelect("SELECT CUSTOMER_ID, "
                    + "SR_PROD_TYPE, "
                    + "CARD_NUMBER, "
                    + "NI_TRAN_AMOUNT, "
                    + "PLAN_NUMBER, "
                    + "TO_CHAR(CC_ACTIVATION_DATE,'dd-mm-yy') CC_ACTIVATION_DATE, "
                    + "BENEFICIARY_BANK_BIN, "
                    + "BENEFICIARY_ACC_NO, "
                    + "BENEFICIARY_BANK_NAME, "
                    + "CC_ACTIVATION_FLAG, "
                    + "BENEFICIARY_BANK_BRANCH, "
                    + "CUST_MOBILE_NO,"
                    + "INTEREST_RATE,"
                    + "PROCESSING_FEE,"
                    + "TENOR,"
                    + "CUSTOMER_NAME,"
                    + "SOURCING_CHANNEL, REQUEST_TYPE "
                    + "FROM CCL_EXT_TABLE WHERE WI_NAME = '" + escapeQuotes(WI_NAME) + "'");
            XMLParser xp = new XMLParser(outputXML);
            // A non-numeric or missing MainCode throws here and lands in the outer catch, leaving
            // every workitem field null.
            int mainCode = Integer.parseInt(xp.getValueOf("MainCode"));
            CCLDBLogMe.logMe(3, WI_NAME, auditCallName, "ADDSR001", "Add SR Call Started", sessionId);
            // Fields are copied only when the select succeeded and found a row; otherwise call()
            // later fails its requestType check and records the call as failed.
            if (mainCode == 0 && Integer.parseInt(xp.getValueOf("TotalRetrieved")) > 0) {
                this.customerId = xp.getValueOf("CUSTOMER_ID");
                this.srProductType = xp.getValueOf("SR_PROD_TYPE");
                this.cardNumber = xp.getValueOf("CARD_NUMBER");
                this.tranAmount = xp.getValueOf("NI_TRAN_AMOUNT");
                this.planNumber = xp.getValueOf("PLAN_NUMBER");
                this.benfBankBin = xp.getValueOf("BENEFICIARY_BANK_BIN");
                this.benfAccNumber = xp.getValueOf("BENEFICIARY_ACC_NO");
                this.benfBankName = xp.getValueOf("BENEFICIARY_BANK_NAME");
                this.ccActivationFlag = xp.getValueOf("CC_ACTIVATION_FLAG");
                this.benfBankBranch = xp.getValueOf("BENEFICIARY_BANK_BRANCH");
                this.custMobileNo = xp.getValueOf("CUST_MOBILE_NO");
                this.ccActivationDate = xp.getValueOf("CC_ACTIVATION_DATE");
                this.interestRate = xp.getValueOf("INTEREST_RATE");
                this.processingFee = xp.getValueOf("PROCESSING_FEE");
                this.tenor = xp.getValueOf("TENOR");
                this.customerName = xp.getValueOf("CUSTOMER_NAME");
                this.sourcingChannel = xp.getValueOf("SOURCING_CHANNEL");
                this.requestType = xp.getValueOf("REQUEST_TYPE");
                
                
                // reformat activation date from dd-MM-yy to dd/MM/yyyy
                try{
                    System.out.println("CC_ACTIVATION_DATE : " + ccActivationDate);
                    // Example: "05-03-24" parses to 5 March and formats as "05/03/2024";
                    // SimpleDateFormat places a two-digit year within the span from 80 years
                    // before to 20 years after the moment the formatter is created.
                    java.util.Date d = new SimpleDateFormat("dd-MM-yy").parse(ccActivationDate);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                    ccActivationDate = dateFormat.format(d);
                    System.out.println("formatted CC_ACTIVATION_DATE : " + ccActivationDate);

                }
                catch(Exception e){
                    // On a parse failure ccActivationDate keeps the raw database text and
                    // construction carries on.
                    CCLLogMe.logMe(1, "Exception in formatting CC_ACTIVATION_DATE : " + e);
                }
                
                // REQUEST_TYPE "BT" takes the SRType entry and "CCL" the CCLSRType entry, both
                // case-insensitive; any other value leaves srType null.
                if(requestType.equalsIgnoreCase("BT"))
                    this.srType = defaultMap.get("SRType");
                else if(requestType.equalsIgnoreCase("CCL"))
                    this.srType = defaultMap.get("CCLSRType");
                
                this.srProductName = defaultMap.get("SRProductName");
                this.senderId = defaultMap.get("SenderID");
                this.channelName  = defaultMap.get("ChannelName");
                
                // Built by string concatenation, so the values other than the bank name go into
                // the XML unchanged; the bank name first passes through replaceEscapeCharacters.
                this.requestFields = "<?xml version=\"1.0\"?>"
                        + "<SRRequestFields>"
                        + "<SRProductName>" + srProductName + "</SRProductName>"
                        + "<SRProductType>" + srProductType + "</SRProductType>"
                        + "<customerId>" + customerId + "</customerId>"
                        + "<channelName>" + channelName + "</channelName>"
                        + "<requestFields>"
                        + "<flexiField1>" + cardNumber + "</flexiField1>"
                        + "<flexiField2>" + tranAmount + "</flexiField2>"
                        + "<flexiField3>" + planNumber + "</flexiField3>"
                        + "<flexiField4>" + tranAmount + "</flexiField4>"
                        + "<flexiField5>" + ccActivationDate + "</flexiField5>"
                        + "<flexiField6>" + benfBankBin + "</flexiField6>"
                        + "<flexiField7>" + benfAccNumber + "</flexiField7>"
                        + "<flexiField8>" + CCLUtils.getInstance().replaceEscapeCharacters(benfBankName) + "</flexiField8>"
                        + "<flexiField9>" + ccActivationFlag + "</flexiField9>"
                        + "<flexiField10>" + benfBankBranch + "</flexiField10>"
                        + "<flexiField11>" + custMobileNo + "</flexiField11>"
                        + "<flexiField12>" + cardNumber + "</flexiField12>"
                        + "</requestFields>"
                        + "</SRRequestFields>";
            }
        } catch (Exception e) {
            // Any failure in the select, parsing or building is logged both to the application log
            // and to the database audit log, and the object is still created.
            CCLLogMe.logMe(2, e);
            CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "ADDSR100", e, sessionId);
        }
    }
    
    /**
     * Builds the request with the prebuilt requestFields document nested inside a reqFields
     * element, and with a fresh system reference number.
     */
    public String createInputXML() {
        StringBuilder inputXml = new StringBuilder();
        try {
            // A new reference number is drawn on each build, so every request carries its own
            // sysRefNumber.
            refNo = CCLUtils.getInstance().generateSysRefNumber();
            inputXml.append("<?xml version=\"1.0\"?>")
                    .append("<APWebService_Input>")
                    .append("<Option>WebService</Option>")
                    .append("<EngineName>" + CCLConfigurations.getInstance().CabinetName + "</EngineName>")
                    .append("<WiName>" + WI_NAME + "</WiName>")
                    .append("<SessionId>" + sessionId + "</SessionId>")
                    .append("<InnerCallType>CCL</InnerCallType>")
                    .append("<Calltype>WS-2.0</Calltype>")
                    .append("<CCLCallType>AddServiceRequest</CCLCallType>")
                    .append("<sysRefNumber>" + refNo + "</sysRefNumber>")
                    .append("<senderId>" + senderId + "</senderId>")
                    .append("<customerId>" + customerId + "</customerId>")
                    .append("<SRType>" + srType + "</SRType>")
                    .append("<SRProductName>" + srProductName + "</SRProductName>")
                    .append("<SRProductType>" + srProductType + "</SRProductType>")
                    .append("<SRStatus>Pending</SRStatus>")
                    .append("<reqFields>" + requestFields + "</reqFields>")
                    .append("</APWebService_Input>");
        } catch (Exception e) {
            // On failure the partly built buffer is still returned, so the caller can receive
            // incomplete XML.
            CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "ADDSR100", e, sessionId);
        }
        
        return inputXml.toString();
    }
    
    /**
     * Builds the request that call() sends: the same header elements as createInputXML, with the
     * card, amount, plan, fee, tenor, rate and beneficiary values as flat BT elements instead of
     * the nested request fields; only the customer name goes through replaceEscapeCharacters.
     */
    public String createInputALRXML() {
        StringBuilder inputXml = new StringBuilder();
        try {
            refNo = CCLUtils.getInstance().generateSysRefNumber();
            inputXml.append("<?xml version=\"1.0\"?>")
                    .append("<APWebService_Input>")
                    .append("<Option>WebService</Option>")
                    .append("<EngineName>" + CCLConfigurations.getInstance().CabinetName + "</EngineName>")
                    .append("<WiName>" + WI_NAME + "</WiName>")
                    .append("<SessionId>" + sessionId + "</SessionId>")
                    .append("<InnerCallType>CCL</InnerCallType>")
                    .append("<Calltype>WS-2.0</Calltype>")
                    .append("<CCLCallType>AddServiceRequest</CCLCallType>")
                    .append("<sysRefNumber>" + refNo + "</sysRefNumber>")
                    .append("<senderId>" + senderId + "</senderId>")
                    .append("<customerId>" + customerId + "</customerId>")
                    .append("<SRType>" + srType + "</SRType>")
                    .append("<SRProductName>" + srProductName + "</SRProductName>")
                    .append("<SRProductType>" + srProductType + "</SRProductType>")
                    .append("<SRStatus>Pending</SRStatus>")
                    .append("<BTCardNumber>" + cardNumber + "</BTCardNumber>")
                    .append("<BTAmount>" + tranAmount + "</BTAmount>")
                    .append("<BTPlanCode>" + planNumber + "</BTPlanCode>")
                    .append("<BTProcessingFee>" + processingFee + "</BTProcessingFee>")
                    .append("<BTTenor>" + tenor + "</BTTenor>")
                    .append("<BTInterestRate>" + interestRate + "</BTInterestRate>")
                    .append("<BTOthrBankNumBIN>" + benfBankBin + "</BTOthrBankNumBIN>")
                    .append("<BTOthrBankNum>" + benfAccNumber + "</BTOthrBankNum>")
                    .append("<BTCustomerName>" + CCLUtils.getInstance().replaceEscapeCharacters(customerName) + "</BTCustomerName>")
                    .append("</APWebService_Input>");
        } catch (Exception e) {
            CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "ADDSR100", e, sessionId);
        }
        
        return inputXml.toString();
    }
    
    /**
     * The input map is not read; every call goes through call() using the data loaded by the
     * constructor.
     */
    @Override
    public String executeCall(HashMap<String, String> input) throws Exception {
        return call();
    }
    
    /**
     * Turns a response into the outcome fields, stores the SR number on success, then records the
     * call through updateCallOutput; an exception before that last step means no outcome rows are
     * written.
     */
    @Override
    public void responseHandler(String outputXML, String inputXml) {
        try {
            XMLParser xp = new XMLParser(outputXML);
            // "1" is passed as the default value, so a response without a returnCode element is
            // handled as a failure.
            this.returnCode = Integer.parseInt(xp.getValueOf("returnCode", "1", true));
            CCLLogMe.logMe(1, "returnCode : " + returnCode);
            this.errorDescription = xp.getValueOf("errorDescription", "", true);
            this.errorDetail = xp.getValueOf("errorDetail", "", true);
            this.status = xp.getValueOf("responseStatus", "", true);
            this.reason = xp.getValueOf("responseDescription", "", true);
            if (returnCode == 0) {
                CCLDBLogMe.logMe(3, WI_NAME, auditCallName, "ADDSR090", "Add SR Call Successfully Completed", sessionId);
                callStatus = "Y";
                // Any responseStatus from the service is replaced by "Success" on a zero return
                // code.
                status = "Success";
                this.responseFields = xp.getValueOf("responseFields", "", true);
                // The responseFields value is itself an XML document and is parsed again to reach
                // SRNumber.
                xp = new XMLParser(responseFields);
                String SRNumber = xp.getValueOf("SRNumber", "", true);
                CCLLogMe.logMe(1, "SRNumber : " + SRNumber);
                // The same SR number is written to both SR_NUMBER and SERVICE_REQ_NO, with status
                // Pending and the SR type chosen in the constructor.
                APCallCreateXML.APUpdate("CCL_EXT_TABLE", "SR_NUMBER,SERVICE_REQ_NO,SR_STATUS,SR_TYPE", "'" + escapeQuotes(SRNumber) + "','" + escapeQuotes(SRNumber) + "','Pending','"+escapeQuotes(srType)+"'", " WI_NAME = '" + escapeQuotes(WI_NAME) + "'", sessionId);
            } else {
                callStatus = "N";
            }
            // Runs for both success and failure, so every handled response leaves audit rows.
            updateCallOutput(inputXml, outputXML);
        } catch (Exception e) {
            CCLLogMe.logMe(2, "exception in AddServiceRequest response handler : " + e);
            CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "ADDSR100", e, sessionId);
        }
    }
    
    /**
     * Precondition: callStatus must already hold "Y" or "N" from responseHandler, since a null
     * value makes the equals check below throw NullPointerException, which this method does not
     * catch.
     */
    @Override
    public void updateCallOutput(String inputXml, String outputXml) {
        try {
            String sCommonOutXMLAP = "";
            // The CCL_CALL_OUT row is inserted for every outcome; numeric values such as stageId
            // and returnCode go in unquoted, text values quoted with single quotes doubled.
            String valList = "'" + escapeQuotes(WI_NAME) + "'," + stageId + ", 'AddServiceRequest', '" + escapeQuotes(callStatus) + "',SYSTIMESTAMP," + returnCode + ", '" + escapeQuotes(errorDescription) + "', '" + escapeQuotes(errorDetail) + "', '" + escapeQuotes(status) + "', '" + escapeQuotes(errorDescription) + "'";
            sCommonOutXMLAP = APCallCreateXML.APInsert("CCL_CALL_OUT",
                    "WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON", valList, sessionId);
            // Success and failure insert the same CCL_REQ_RES and decision-history rows, storing
            // the full request and response XML; only the failure branch also flags the workitem.
            if (callStatus.equals("Y")) {
                String valList2 = "'" + escapeQuotes(WI_NAME) + "'," + stageId + ", 'AddServiceRequest', '" + escapeQuotes(callStatus) + "',SYSTIMESTAMP," + returnCode + ", '" + escapeQuotes(errorDescription) + "', '" + escapeQuotes(errorDetail) + "', '" + escapeQuotes(status) + "', '" + escapeQuotes(reason) + "', 0, '' , '" + escapeQuotes(inputXml) + "', '" + escapeQuotes(outputXml) + "' , 0";
                sCommonOutXMLAP = APCallCreateXML.APInsert("CCL_REQ_RES",
                        "WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON, RETRYCOUNT, OLDREFNO, REQUEST, RESPONSE,CALL_STATE", valList2, sessionId);
                String valList3 = "'" + escapeQuotes(WI_NAME) + "','BPM-USER','BPM-USER',SYSTIMESTAMP,'" + escapeQuotes(status) + "','" + escapeQuotes(errorDescription) + "', '" + escapeQuotes(errorDetail) + "','Create','AddServiceRequest','" + escapeQuotes(status) + "'";
                APCallCreateXML.APInsert("USR_0_CCL_DEC_HIST", "WI_NAME,USERID,USERNAME,EVENT_DATE_TIME,DECISION,REASON,REMARKS,STAGE_NAME,EVENT_NAME,EVENT_DESCRIPTION", valList3, sessionId);
            } else {
                String valList2 = "'" + escapeQuotes(WI_NAME) + "'," + stageId + ", 'AddServiceRequest', '" + escapeQuotes(callStatus) + "',SYSTIMESTAMP," + returnCode + ", '" + escapeQuotes(errorDescription) + "', '" + escapeQuotes(errorDetail) + "', '" + escapeQuotes(status) + "', '" + escapeQuotes(reason) + "', 0, '' , '" + escapeQuotes(inputXml) + "', '" + escapeQuotes(outputXml) + "' , 0";
                sCommonOutXMLAP = APCallCreateXML.APInsert("CCL_REQ_RES",
                        "WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON, RETRYCOUNT, OLDREFNO, REQUEST, RESPONSE,CALL_STATE", valList2, sessionId);
                String valList3 = "'" + escapeQuotes(WI_NAME) + "','BPM-USER','BPM-USER',SYSTIMESTAMP,'" + escapeQuotes(status) + "','" + escapeQuotes(errorDescription) + "', '" + escapeQuotes(errorDetail) + "','Create','AddServiceRequest','" + escapeQuotes(status) + "'";
                APCallCreateXML.APInsert("USR_0_CCL_DEC_HIST", "WI_NAME,USERID,USERNAME,EVENT_DATE_TIME,DECISION,REASON,REMARKS,STAGE_NAME,EVENT_NAME,EVENT_DESCRIPTION", valList3, sessionId);
                // Setting ROUTE_TO_REPAIR to 'Y' is the only extra effect of a failed call on the
                // workitem row.
                sCommonOutXMLAP = APCallCreateXML.APUpdate("CCL_EXT_TABLE", "ROUTE_TO_REPAIR", "'Y'", " WI_NAME = '" + escapeQuotes(WI_NAME) + "'", sessionId);
            }
        } catch (NGException e) {
            CCLLogMe.logMe(2, "exception in AddServiceRequest updateCallOutput : " + e);
            CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "ADDSR100", e, sessionId);
        }
        
    }
    
    /**
     * Doubles each single quote so a value can sit inside a single-quoted SQL literal, for example
     * O'Brien becomes O''Brien; null stays null.
     */
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Returns the service's response XML, or a small failure fragment when sending or parsing
     * failed.
     */
    public String call() throws Exception {
        // The request is built before the data check, so a new reference number is drawn even when
        // the workitem was not loaded.
        String inputXml = createInputALRXML();
        String outputXml = "";
        try{
            // requestType is null when the constructor found no row, so this throws and the catch
            // block records a failed call.
            if (requestType == null) throw new IllegalStateException("Workitem data not loaded: " + WI_NAME);
            // The card number is masked in the logged request.
            CCLLogMe.logMe(1, "InputXML ===>" + CCLUtils.getInstance().maskCreditCardNoIn(inputXml, cardNumber));
            AddLeadResponse alrObject = new AddLeadResponse();
            outputXml = alrObject.addLeadRes(inputXml);
            
            CCLLogMe.logMe(1, "outputXml ===>" +outputXml);
            
            XMLParser xp = new XMLParser(outputXml);
            // A non-numeric returnCode in the response throws here, so the catch block replaces
            // the real response with the failure fragment before it is recorded.
            this.returnCode = Integer.parseInt(xp.getValueOf("returnCode", "1", true));
            CCLLogMe.logMe(1, "returnCode : call AddServiceRequest " + returnCode);
            responseHandler(outputXml, inputXml);
        }
        catch(Exception e){
            CCLLogMe.logMe(2, "exception while calling AddServiceRequest : " + e);
            CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "ADDSR100", e, sessionId);
            // a call that could not be made is recorded as failed
            outputXml = "<returnCode>1</returnCode><errorDescription>" + e + "</errorDescription>";
            responseHandler(outputXml, inputXml);
        }
        // On success this is the unmodified service response; after an exception it is the
        // fragment built above.
        return outputXml;
    }
}

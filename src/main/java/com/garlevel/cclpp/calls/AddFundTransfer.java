/*
 * Posts one fund transfer for a work item and records the outcome in the process tables. The
 * constructor loads the work item's row from CCL_EXT_TABLE and merges it with the configured
 * defaults into instance fields. call() checks CCL_CALL_OUT for an earlier successful transfer,
 * builds the request with createInputXML, sends it through the client class and hands the reply to
 * responseHandler. responseHandler sets returnCode and callStatus, writes the reply back to
 * CCL_EXT_TABLE and calls updateCallOutput. On success updateCallOutput starts AddMQFundTransfer;
 * on failure it flags the work item for repair and completes it.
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

/**
 * Implements both the executor interface and Callable, so it can be run directly or submitted to
 * an executor; executeCall and call follow the same path.
 */
public class AddFundTransfer implements ICallExecutor, Callable<String> {

    /**
     * Parsed from the reply in responseHandler; 0 is the only value treated as success, and it
     * decides callStatus.
     */
    private int returnCode;
    private String errorDescription;
    private String errorDetail;
    private String status;
    /**
     * Holds Y or N and is set only in responseHandler; updateCallOutput calls equals on it, so
     * responseHandler must run before updateCallOutput.
     */
    private String callStatus;
    private String sessionId;
    private String WI_NAME;
    /**
     * Parsed in the constructor outside its try block, so a non-numeric stage id throws from the
     * constructor instead of being logged.
     */
    private int stageId;
    private Boolean prevStageNoGo;
    private String reason;

    private String tranAmount;
    private String tranCode;
    private String tranCurrency;
    private String debitAccount;
    private String debitAccountBrCode;
    private String debitNarration;
    private String debitAcctCurrCode;
    private String creditAccount;
    private String creditAccountBrCode;
    private String creditNarration;
    private String creditAcctCurrCode;
    private String calcAmountFlag;
    private String repeatFlag;
    private String srvChargeFlag;
    private String forceDebitFlag;
    private String postSuspenseFlag;
    private String orgBrCode;
    private String docRefNumber;
    private String senderId;
    private String refNo;
    private String requestType;
    private String authorizationType;
    private String customerId;
    private String beneficiaryName;
    private String beneficiaryAccountNo;
    private String beneficiaryBankBranch;
    private String beneficiaryAddress1;
    private String beneficiaryAddress2;
    private String beneficiaryAddress3;
    private String beneficiaryBankName;
    private String beneficiaryBankAddress1;
    private String beneficiaryBankAddress2;
    private String beneficiaryBankAddress3;

    private String customerName;
    private String custAddress1;
    private String beneficiaryId;
    private String bicCode;
    private String routingCode;

    private String chargesBourneBy;
    private String channelId;
    private String unqIdentifier;
    private String txnIdentifier;
    private String valueDate;

    /**
     * Written as CALL_NAME in the log tables. call() compares its upper-case form with CALL_NAME
     * to find an earlier successful transfer, so renaming it would stop rows already stored from
     * blocking a repeat send.
     */
    private String cclCallType = "AddFundTransfer";

    private String sSRPadLength;
    private int SRPadLength;

    /**
     * Kept so the follow-up AddMQFundTransfer in updateCallOutput receives the same defaults.
     */
    Map<String, String> defaultAttributeMap = null;
    /**
     * Call name used for every audit log entry written by this class, paired with the FT codes.
     */
    private String auditCallName = "FT";

    /**
     * Any failure inside the try is logged, not thrown, and leaves the fields it had not reached
     * yet as null. call() later detects that case through valueDate.
     */
    public AddFundTransfer(Map<String, String> defaultMap, String sessionId, String stageId, String WI_NAME, Boolean prevStageNoGo) {
        this.sessionId = sessionId;
        this.WI_NAME = WI_NAME;
        this.stageId = Integer.parseInt(stageId);
        this.prevStageNoGo = prevStageNoGo;
        this.defaultAttributeMap = defaultMap;
        try {
            // WI_NAME goes through escapeSql because the query is built as a string.
            String query = "SELECT CUSTOMER_ID, BENEFICIARY_NAME, BENEFICIARY_ACC_NO, BENEFICIARY_BANK_BRANCH, "
                    + "BENEFICIARY_ADDR1, BENEFICIARY_ADDR2, BENEFICIARY_ADDR3, BENEFICIARY_BANK_NAME, "
                    + "BENEFICIARY_BANK_ADDR1, BENEFICIARY_BANK_ADDR2, BENEFICIARY_BANK_ADDR3, BIC_CODE, "
                    + "ROUTING_CODE, CUSTOMER_NAME, CUSTOMER_ADD1, BENEFICIARY_ID, NI_TRAN_AMOUNT, TRAN_CURRENCY, "
                    + "REQUEST_TYPE, CR_ACCOUNT_NO, SR_NUMBER,CARD_NUMBER_MASKED,AUTH_CODE,SOURCING_CHANNEL "
                    + "FROM CCL_EXT_TABLE WHERE WI_NAME = '" + escapeSql(WI_NAME) + "'";

            String outputXML = APCallCreateXML.APSelect(query);
            XMLParser xp = new XMLParser(outputXML);
            int mainCode = Integer.parseInt(xp.getValueOf("MainCode"));
            // Logged after the reply is parsed but before mainCode is checked, so it is written
            // even when no row is found.
            CCLDBLogMe.logMe(3, WI_NAME, auditCallName, "FT001", "IFT Call Started", sessionId);
            // The fields are filled only when the select succeeds and returns a row. Otherwise
            // every field filled here stays null, including valueDate.
            if (mainCode == 0 && Integer.parseInt(xp.getValueOf("TotalRetrieved")) > 0) {
                this.customerId = xp.getValueOf("CUSTOMER_ID");
                this.beneficiaryName = xp.getValueOf("CUSTOMER_NAME");
                this.beneficiaryAccountNo = xp.getValueOf("BENEFICIARY_ACC_NO");
                this.beneficiaryBankBranch = xp.getValueOf("BENEFICIARY_BANK_BRANCH");
                this.beneficiaryAddress1 = xp.getValueOf("BENEFICIARY_ADDR1");
                this.beneficiaryAddress2 = xp.getValueOf("BENEFICIARY_ADDR2");
                this.beneficiaryAddress3 = xp.getValueOf("BENEFICIARY_ADDR3") ;
                this.beneficiaryBankName = xp.getValueOf("BENEFICIARY_BANK_NAME");
                this.beneficiaryBankAddress1 = xp.getValueOf("BENEFICIARY_BANK_ADDR1");
                this.beneficiaryBankAddress2 = xp.getValueOf("BENEFICIARY_BANK_ADDR2");
                this.beneficiaryBankAddress3 = xp.getValueOf("BENEFICIARY_BANK_ADDR3") ;
                this.customerName = xp.getValueOf("CUSTOMER_NAME");
                this.custAddress1 = xp.getValueOf("CUSTOMER_ADD1");
                this.beneficiaryId = xp.getValueOf("BENEFICIARY_ID");
                this.tranAmount = xp.getValueOf("NI_TRAN_AMOUNT");
                this.tranCurrency = xp.getValueOf("TRAN_CURRENCY");
                this.requestType = xp.getValueOf("REQUEST_TYPE");
                // The debit and credit narrations are built the same way and so are equal. For
                // example, request type R, SR number S1, card C and auth code A give R-S1-C-A.
                this.debitNarration = xp.getValueOf("REQUEST_TYPE")+"-"+xp.getValueOf("SR_NUMBER")+"-"+xp.getValueOf("CARD_NUMBER_MASKED")+"-"+xp.getValueOf("AUTH_CODE");
                this.debitAcctCurrCode = xp.getValueOf("TRAN_CURRENCY");
                // The credit account and the branch, flag and sender values below come from the
                // defaults map, not from the work item row.
                this.creditAccount = defaultMap.get("CreditAcctNumber");
                this.creditNarration = xp.getValueOf("REQUEST_TYPE")+"-"+xp.getValueOf("SR_NUMBER")+"-"+xp.getValueOf("CARD_NUMBER_MASKED")+"-"+xp.getValueOf("AUTH_CODE");
                this.creditAcctCurrCode = xp.getValueOf("TRAN_CURRENCY");
                this.bicCode = xp.getValueOf("BIC_CODE");
                this.routingCode = xp.getValueOf("ROUTING_CODE");

                this.senderId = defaultMap.get("SenderID");
                this.tranCode = defaultMap.get("TransactionCode");
                this.debitAccount = defaultMap.get("DebitAcctNumber");
                this.debitAccountBrCode = defaultMap.get("DebitAcctBrCode");
                this.creditAccountBrCode = defaultMap.get("CreditAcctBrCode");
                this.calcAmountFlag = defaultMap.get("CalculateAmtFlag");
                this.srvChargeFlag = defaultMap.get("ServiceChargeFlag");
                this.forceDebitFlag = defaultMap.get("ForceDebitFlag");
                this.postSuspenseFlag = defaultMap.get("PostSuspenseFlag");
                this.orgBrCode = defaultMap.get("OrgBranchCode");

                this.authorizationType = defaultMap.get("AuthorizationType");
                this.chargesBourneBy = defaultMap.get("ChargesBourneBy");

                // Defaults to 23 when the key is absent. A non-numeric value makes parseInt throw;
                // the catch below handles it, so channelId, docRefNumber, repeatFlag and valueDate
                // stay null.
                this.sSRPadLength = defaultMap.get("SRPadLength") == null ? "23" : defaultMap.get("SRPadLength");
                this.SRPadLength = Integer.parseInt(this.sSRPadLength);

                // A channel of MIB gives BPM-IBR; any other value X gives BPM-X. A missing
                // SOURCING_CHANNEL throws here if getValueOf returns null.
                this.channelId = "BPM-" + (xp.getValueOf("SOURCING_CHANNEL").equals("MIB") ? "IBR" : xp.getValueOf("SOURCING_CHANNEL"));
                this.docRefNumber = xp.getValueOf("SR_NUMBER");

                this.repeatFlag = "N"; //default to N
                // valueDate is assigned last in this block. A non-null value therefore shows that
                // the whole load finished, which call() checks before sending.
                Date d = new Date();
                // Two-digit day, two-digit month and four-digit year, separated by slashes, taken
                // from the current system time.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                this.valueDate = dateFormat.format(d);
            }
        } catch (Exception e) {
            // Logged both to the file log and to the database audit log. The object is still
            // built, and call() refuses to send for it.
            CCLLogMe.logMe(2, e);
            CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "FT100", e, sessionId);
        }
    }

    @Override
    public String createInputXML() {
        // Each field is appended as it stands. A null field becomes the text null, because
        // StringBuilder appends null strings that way.
        StringBuilder inputXml = new StringBuilder();

        try {
            // A new reference is generated on every call, so rebuilding the request gives a
            // different sysRefNumber. refNo is the one written into the request.
            refNo = CCLUtils.getInstance().generateSysRefNumber();
            unqIdentifier = CCLUtils.getInstance().generateSysRefNumber();
            txnIdentifier = CCLUtils.getInstance().generateSysRefNumber();

            inputXml.append("<?xml version=\"1.0\"?>")
                    .append("<APWebService_Input>")
                    .append("<Option>WebService</Option>")
                    .append("<EngineName>").append(CCLConfigurations.getInstance().CabinetName).append("</EngineName>")
                    .append("<WiName>").append(WI_NAME).append("</WiName>")
                    .append("<SessionId>").append(sessionId).append("</SessionId>")
                    .append("<InnerCallType>").append("CCL").append("</InnerCallType>")
                    .append("<Calltype>").append("WS-2.0").append("</Calltype>")
                    .append("<CCLCallType>").append(cclCallType).append("</CCLCallType>")
                    .append("<sysRefNumber>").append(refNo).append("</sysRefNumber>")
                    .append("<senderId>").append(senderId).append("</senderId>")
                    .append("<tranAmount>").append(tranAmount).append("</tranAmount>")
                    .append("<tranCode>").append(tranCode).append("</tranCode>")
                    .append("<tranCurrency>").append(tranCurrency).append("</tranCurrency>")
                    .append("<debitAccount>").append(debitAccount).append("</debitAccount>")
                    .append("<debitAccountBrCode>").append(debitAccountBrCode).append("</debitAccountBrCode>")
                    .append("<debitNarration>").append(debitNarration).append("</debitNarration>")
                    .append("<debitAcctCurrCode>").append(debitAcctCurrCode).append("</debitAcctCurrCode>")
                    .append("<creditAccount>").append(creditAccount).append("</creditAccount>")
                    .append("<creditAccountBrCode>").append(creditAccountBrCode).append("</creditAccountBrCode>")
                    .append("<creditNarration>").append(creditNarration).append("</creditNarration>")
                    .append("<creditAcctCurrCode>").append(creditAcctCurrCode).append("</creditAcctCurrCode>")
                    .append("<calcAmountFlag>").append(calcAmountFlag).append("</calcAmountFlag>")
                    .append("<repeatFlag>").append(repeatFlag).append("</repeatFlag>")
                    .append("<srvChargeFlag>").append(srvChargeFlag).append("</srvChargeFlag>")
                    .append("<forceDebitFlag>").append(forceDebitFlag).append("</forceDebitFlag>")
                    .append("<postSuspenseFlag>").append(postSuspenseFlag).append("</postSuspenseFlag>")
                    .append("<orgBrCode>").append(orgBrCode).append("</orgBrCode>")
                    .append("<docRefNumber>").append(docRefNumber).append("</docRefNumber>")
                    .append("</APWebService_Input>");
        } catch (Exception e) {
            // The method then returns whatever was appended before the failure, which may be
            // partial or empty.
            CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "FT100", e, sessionId);
        }

        return inputXml.toString();
    }

    /**
     * The map argument is not used; the work item and defaults given to the constructor drive the
     * call.
     */
    @Override
    public String executeCall(HashMap<String, String> map) throws Exception {
        return this.call();
    }

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal: O'Neil becomes
     * O''Neil. A null value becomes the literal text null through String.valueOf.
     */
    private static String escapeSql(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    @Override
    public void responseHandler(String outputXML, String inputXml) {
        try {
            XMLParser xp = new XMLParser(outputXML);
            // The returnCode is read with 1 as the supplied default. Any value other than 0 leads
            // to callStatus N below.
            this.returnCode = Integer.parseInt(xp.getValueOf("returnCode", "1", true));
            CCLLogMe.logMe(1, "returnCode : " + returnCode);
            this.errorDescription = xp.getValueOf("errorDescription", "", true);
            this.errorDetail = xp.getValueOf("errorDetail", "", true);
            this.status = xp.getValueOf("status", "", true);
            this.reason = xp.getValueOf("reason", "", true);

            // The payment reference from the reply is stored as FT_TRAN_REFNO and kept only in
            // that column.
            String sPaymentRefNo = xp.getValueOf("paymentRefNo", "", true);

            if (returnCode == 0) {
                callStatus = "Y";
                CCLDBLogMe.logMe(3, WI_NAME, auditCallName, "FT090", "IFT Call Successfully Completed", sessionId);
            } else {
                callStatus = "N";
            }

            // Runs for both success and failure, and before updateCallOutput. The transfer fields
            // and the reply status therefore reach CCL_EXT_TABLE even when the failure path later
            // completes the work item.
            APCallCreateXML.APUpdate("CCL_EXT_TABLE", "FT_TRAN_AMOUNT,DR_NARRATION,CR_NARRATION,FT_TRAN_REFNO,IFT_STATUS",
                    "'" + escapeSql(tranAmount) + "','" + escapeSql(debitNarration) + "','" + escapeSql(creditNarration) + "','" + escapeSql(sPaymentRefNo) + "','" + escapeSql(status) + "'", " WI_NAME = '" + escapeSql(WI_NAME) + "'", sessionId);
            // Must come after callStatus is assigned above, because updateCallOutput branches on
            // it.
            updateCallOutput(inputXml, outputXML);
        } catch (Exception e) {
            // A reply whose returnCode cannot be parsed ends here before updateCallOutput. No
            // CCL_CALL_OUT row is written for it, and the work item is neither completed nor
            // routed to repair.
            CCLLogMe.logMe(2, "exception in AddFundTransfer response handler : " + e);
            CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "FT100", e, sessionId);
        }
    }

    /**
     * Only NGException is caught here. Other runtime exceptions propagate to the caller, and
     * responseHandler catches those.
     */
    @Override
    public void updateCallOutput(String inputXml, String outputXml) {
        try {
            // The values follow the column order of the insert below. Numeric fields are placed
            // unquoted, and SYSTIMESTAMP is left for the database to evaluate.
            String valList = "'" + escapeSql(WI_NAME) + "'," + stageId + ", '" + cclCallType + "', '" + escapeSql(callStatus)
                    + "',SYSTIMESTAMP," + returnCode + ", '" + escapeSql(errorDescription) + "', '" + escapeSql(errorDetail) + "', '" + escapeSql(status) + "', '" + escapeSql(errorDescription) + "'";

            // A row written here with CALL_STATUS Y is what call() counts next time, so it blocks
            // any later send for this work item.
            String output = APCallCreateXML.APInsert("CCL_CALL_OUT",
                    "WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON", valList, sessionId);

            if (callStatus.equals("Y")) {
                // CALL_STATE 0 marks the success record; RETRYCOUNT is 0 and OLDREFNO is empty.
                // The full request and response are stored escaped.
                String valList2 = "'" + escapeSql(WI_NAME) + "'," + stageId + ", '" + cclCallType + "', '" + escapeSql(callStatus)
                        + "',SYSTIMESTAMP," + returnCode + ", '" + escapeSql(errorDescription) + "', '" + escapeSql(errorDetail) + "', '" + escapeSql(status) + "', '" + escapeSql(reason) + "', 0, '' , '" + escapeSql(inputXml) + "', '" + escapeSql(outputXml) + "' , 0";

                output = APCallCreateXML.APInsert("CCL_REQ_RES",
                        "WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON, RETRYCOUNT, OLDREFNO, REQUEST, RESPONSE,CALL_STATE", valList2, sessionId);

                // History entry with fixed BPM-USER actor and stage Create; the reply status fills
                // both DECISION and EVENT_DESCRIPTION.
                String valList3 = "'" + escapeSql(WI_NAME) + "','BPM-USER','BPM-USER',SYSTIMESTAMP,'" + escapeSql(status) + "','" + escapeSql(errorDescription) + "', '" + escapeSql(this.errorDetail) + "','Create','" + cclCallType + "','" + escapeSql(status) + "'";
                APCallCreateXML.APInsert("USR_0_CCL_DEC_HIST",
                        "WI_NAME,USERID,USERNAME,EVENT_DATE_TIME,DECISION,REASON,REMARKS,STAGE_NAME,EVENT_NAME,EVENT_DESCRIPTION", valList3, sessionId);

                // Nested try, so a failure in the follow-up call is only logged and does not
                // affect the transfer rows already written.
                try{
                    CCLDBLogMe.logMe(3, WI_NAME, auditCallName, "FT003", "IFT Call Successfully Completed, Sending PHUB Request", sessionId);
                    // Runs synchronously in the same thread with the same session and defaults,
                    // passing true as the last constructor argument.
                    AddMQFundTransfer phubObj = new AddMQFundTransfer(defaultAttributeMap, sessionId, String.valueOf(stageId), WI_NAME, true);
                    String outputxml = phubObj.call();
                    XMLParser xp = new XMLParser(outputxml);
                    // The follow-up's returnCode only decides which audit message is logged;
                    // nothing is written back or retried from here.
                    int returnCode1 = Integer.parseInt(xp.getValueOf("returnCode"));
                    CCLLogMe.logMe(1, "returnCode1 : " + returnCode1);
                    if (returnCode1 == 0) {
                        CCLDBLogMe.logMe(3, WI_NAME, auditCallName, "FT004", "PHUB Called Successfully Completed, Sending PHUB Request returnCode1 " + returnCode1, sessionId);
                    } else {
                        CCLDBLogMe.logMe(3, WI_NAME, auditCallName, "FT005", "PHUB Request failed, Sending PHUB Request returnCode1 " + returnCode1, sessionId);
                    }
                } catch(Exception e){
                    CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "FT100", e, sessionId);
                }

            } else {
                // Records the follow-up AddMQFundTransfer as failed with return code -1 without
                // running it, because no transfer was made.
                valList = "'" + escapeSql(WI_NAME) + "'," + stageId + ", 'AddMQFundTransfer', 'N',SYSTIMESTAMP,-1, 'Failure', '', 'Failure', 'Failure'";
                APCallCreateXML.APInsert("CCL_CALL_OUT",
                        "WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON", valList, sessionId);

                // Same columns as the success record, but CALL_STATE is 1.
                String valList2 = "'" + escapeSql(WI_NAME) + "'," + stageId + ", '" + cclCallType + "', '" + escapeSql(callStatus)
                        + "',SYSTIMESTAMP," + returnCode + ", '" + escapeSql(errorDescription) + "', '" + escapeSql(errorDetail) + "', '" + escapeSql(status) + "', '" + escapeSql(reason) + "', 0, '' , '" + escapeSql(inputXml) + "', '" + escapeSql(outputXml) + "' , 1";

                output = APCallCreateXML.APInsert("CCL_REQ_RES",
                        "WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON,  RETRYCOUNT, OLDREFNO, REQUEST, RESPONSE, CALL_STATE", valList2, sessionId);

                String valList3 = "'" + escapeSql(WI_NAME) + "','BPM-USER','BPM-USER',SYSTIMESTAMP,'" + escapeSql(status) + "','" + escapeSql(errorDescription) + "', '" + escapeSql(this.errorDetail) + "','Create','" + cclCallType + "','" + escapeSql(status) + "'";
                APCallCreateXML.APInsert("USR_0_CCL_DEC_HIST",
                        "WI_NAME,USERID,USERNAME,EVENT_DATE_TIME,DECISION,REASON,REMARKS,STAGE_NAME,EVENT_NAME,EVENT_DESCRIPTION", valList3, sessionId);
                // Sets ROUTE_TO_REPAIR to Y on the work item row before completing it, so the flag
                // is already stored when the work item moves on.
                output = APCallCreateXML.APUpdate("CCL_EXT_TABLE", "ROUTE_TO_REPAIR", "'Y'", " WI_NAME = '" + escapeSql(WI_NAME) + "'", sessionId);
                // Completes the work item as the last step, after all failure rows and the repair
                // flag have been written.
                ProdCreateXML.WMCompleteWorkItem(sessionId, WI_NAME, 1);
            }
        } catch (NGException e) {
            CCLLogMe.logMe(2, "exception in AddFundTransfer updateCallOutput : " + e);
            CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "FT100", e, sessionId);
        }
    }

    @Override
    public String call() throws Exception {
        String inputXml = "";
        String outputXml = "<returnCode>0</returnCode>";
        // Counts earlier successful rows for this work item by matching the upper-case call name.
        String query2 = "SELECT COUNT(1) CNT FROM CCL_CALL_OUT WHERE CALL_STATUS ='Y' AND UPPER(CALL_NAME) = '" + this.cclCallType.toUpperCase() + "' AND WI_NAME = '" + escapeSql(WI_NAME) + "'";
        String outputXML = APCallCreateXML.APSelect(query2);
        XMLParser xp = new XMLParser(outputXML);

        int mainCode = Integer.parseInt(xp.getValueOf("MainCode"));
        if (mainCode == 0) {
            if (Integer.parseInt(xp.getValueOf("TotalRetrieved")) > 0) {
                int FTCallCount = Integer.parseInt(xp.getValueOf("CNT"));
                // Any earlier success means no new request is sent and responseHandler does not
                // run, so no tables are written. The caller receives returnCode 1.
                if (FTCallCount > 0) {
                    CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "FT100", "Fund Transfer success call found already, skipping FT call.", sessionId);
                    outputXml = "<returnCode>1</returnCode>";
                } else {
                    // The request is built before the loaded-data check below. New reference
                    // numbers are generated even when the check then fails.
                    inputXml = this.createInputXML();
                    try {
                        // Throwing here sends control to the catch below. That records a failed
                        // call, which routes the work item to repair and completes it.
                        if (valueDate == null) throw new IllegalStateException("Workitem data not loaded: " + WI_NAME);
                        CCLLogMe.logMe(1, "InputXML ===>" + inputXml);
                        // Fully qualified because the client class has the same simple name as
                        // this class.
                        com.garlevel.ccl.client.AddFundTransfer iftObject = new com.garlevel.ccl.client.AddFundTransfer();
                        outputXml = iftObject.fundTransfer(inputXml);
                        CCLLogMe.logMe(1, "outputXml IFT1 : " + outputXml);

                        // Records the reply and triggers the success or failure path in
                        // updateCallOutput.
                        this.responseHandler(outputXml, inputXml);
                    } catch (Exception e) {
                        CCLLogMe.logMe(2, "exception while calling AddFundTransfer : " + e);
                        CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "FT100", e, sessionId);
                        // a call that could not be made is recorded as failed
                        outputXml = "<returnCode>1</returnCode><errorDescription>" + e + "</errorDescription>";
                        // The exception's toString, with its class name and message, becomes the
                        // errorDescription. The code 1 then drives the failure path.
                        this.responseHandler(outputXml, inputXml);
                    }
                }
            }
        } else {
            // without the check a transfer could be made twice, so none is sent
            CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "FT100", "Fund Transfer success check failed, skipping FT call.", sessionId);
            outputXml = "<returnCode>1</returnCode>";
        }
        // Callers read returnCode from this string, as this class does with the AddMQFundTransfer
        // result in updateCallOutput.
        return outputXml;
    }
}

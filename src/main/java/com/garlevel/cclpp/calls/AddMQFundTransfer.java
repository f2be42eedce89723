/*
 * Sends one workitem's fund transfer request through the FundTransfer client and records the
 * result in database tables. The constructor reads the workitem row from CCL_EXT_TABLE and the
 * configured defaults, looks up the customer's city, and picks a remittance purpose code and a
 * payment method. It then stores a pending row in CCL_PHUB_MQ_INFO. call() builds the request XML,
 * sends it, and passes the response to responseHandler, which sets the status fields and hands
 * over to updateCallOutput to write the audit rows. All of these steps share the instance fields,
 * so the constructor must finish before call() runs.
 */
package com.garlevel.cclpp.calls;

import com.garlevel.ccl.client.FundTransfer;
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
 * Holds the state of a single workitem's transfer: the constructor fills the request fields and
 * responseHandler fills the result fields that updateCallOutput then reads.
 */
public class AddMQFundTransfer implements  ICallExecutor, Callable<String> {
    /**
     * Parsed from the response, with a missing value read as 1, so only an explicit 0 takes the
     * success path.
     */
    private int returnCode;
    private String errorDescription;
    private String errorDetail;
    private String status;
    /**
     * Set to "Y" or "N" by responseHandler, and updateCallOutput branches on it, so
     * updateCallOutput has to run after responseHandler has set it.
     */
    private String callStatus;
    private String sessionId;
    private String WI_NAME;
    private int stageId;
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
     * Both createInputXML and updateCallOutput set this to AddMQFundTransfer before using it, so
     * the starting value never reaches the XML or the tables.
     */
    private String cclCallType = "AddFundTransfer";
    private String remittancePurposeCode;
    private String sSRPadLength;
    private int SRPadLength;
    /**
     * Tag passed with every database log entry this class writes.
     */
    private String auditCallName = "PHUB";

    
    /**
     * Integer.parseInt runs before any try block, so a non-numeric stageId makes the constructor
     * throw at once; every later step catches and logs its own failures.
     */
    public AddMQFundTransfer(Map<String, String> defaultMap, String sessionId, String stageId, String WI_NAME, Boolean prevStageNoGo) {
        this.sessionId = sessionId;
        this.WI_NAME = WI_NAME;
        this.stageId = Integer.parseInt(stageId);
        try {
            // Single quotes in the workitem name are doubled by escapeSql so the name stays inside
            // the SQL string literal.
            String outputXML = APCallCreateXML.APSelect("SELECT CUSTOMER_ID, BENEFICIARY_NAME, BENEFICIARY_ACC_NO, BENEFICIARY_BANK_BRANCH, BENEFICIARY_ADDR1, BENEFICIARY_ADDR2, BENEFICIARY_ADDR3, BENEFICIARY_BANK_NAME, BENEFICIARY_BANK_ADDR1, BENEFICIARY_BANK_ADDR2, BENEFICIARY_BANK_ADDR3, BIC_CODE, ROUTING_CODE, CUSTOMER_NAME, BENEFICIARY_ID, NI_TRAN_AMOUNT, TRAN_CURRENCY, REQUEST_TYPE, CR_ACCOUNT_NO, SR_NUMBER,CARD_NUMBER_MASKED,AUTH_CODE,SOURCING_CHANNEL FROM CCL_EXT_TABLE WHERE WI_NAME = '" + escapeSql(WI_NAME) + "'");
            XMLParser xp = new XMLParser(outputXML);
            // MainCode 0 means the query succeeded and TotalRetrieved above 0 means a row exists;
            // in any other case the fields stay null and the check on customerId below ends the
            // constructor.
            int mainCode = Integer.parseInt(xp.getValueOf("MainCode"));
            CCLDBLogMe.logMe(3, WI_NAME, auditCallName, "PHUB001", "PHUB Call Started", sessionId);
            if (mainCode == 0) {
                if (Integer.parseInt(xp.getValueOf("TotalRetrieved")) > 0) {
                    customerId = xp.getValueOf("CUSTOMER_ID");
                    // Null becomes "" before trimming, so a missing name yields an empty
                    // beneficiary name rather than a null one.
                    beneficiaryName = CCLUtils.getInstance().replaceEscapeCharacters(xp.getValueOf("CUSTOMER_NAME") == null ? "" : xp.getValueOf("CUSTOMER_NAME").trim()); // beneficiary name is the customer name
                    beneficiaryAccountNo = xp.getValueOf("BENEFICIARY_ACC_NO");
                    beneficiaryBankBranch = xp.getValueOf("BENEFICIARY_BANK_BRANCH");
                    beneficiaryAddress1 = CCLUtils.getInstance().replaceEscapeCharacters(xp.getValueOf("BENEFICIARY_ADDR1"));
                    beneficiaryAddress2 = CCLUtils.getInstance().replaceEscapeCharacters(xp.getValueOf("BENEFICIARY_ADDR2"));
                    beneficiaryAddress3 = CCLUtils.getInstance().replaceEscapeCharacters(xp.getValueOf("BENEFICIARY_ADDR3"));
                    beneficiaryBankName = CCLUtils.getInstance().replaceEscapeCharacters(xp.getValueOf("BENEFICIARY_BANK_NAME"));
                    beneficiaryBankAddress1 = CCLUtils.getInstance().replaceEscapeCharacters(xp.getValueOf("BENEFICIARY_BANK_ADDR1"));
                    beneficiaryBankAddress2 = CCLUtils.getInstance().replaceEscapeCharacters(xp.getValueOf("BENEFICIARY_BANK_ADDR2"));
                    beneficiaryBankAddress3 = CCLUtils.getInstance().replaceEscapeCharacters(xp.getValueOf("BENEFICIARY_BANK_ADDR3"));
                    customerName = CCLUtils.getInstance().replaceEscapeCharacters(xp.getValueOf("CUSTOMER_NAME") == null ? "" : xp.getValueOf("CUSTOMER_NAME").trim());
                    beneficiaryId = xp.getValueOf("BENEFICIARY_ID");
                    tranAmount = xp.getValueOf("NI_TRAN_AMOUNT");
                    tranCurrency = xp.getValueOf("TRAN_CURRENCY");
                    requestType = xp.getValueOf("REQUEST_TYPE");
                    // Joins four columns with hyphens; for example REQUEST_TYPE "CB", SR_NUMBER
                    // "100", CARD_NUMBER_MASKED "4xxx" and AUTH_CODE "77" give "CB-100-4xxx-77",
                    // and the credit narration is built the same way.
                    debitNarration = xp.getValueOf("REQUEST_TYPE") + "-" + xp.getValueOf("SR_NUMBER") + "-" + xp.getValueOf("CARD_NUMBER_MASKED") + "-" + xp.getValueOf("AUTH_CODE");
                    // The debit and credit currencies both take the transaction currency, so the
                    // request never carries a conversion between currencies.
                    debitAcctCurrCode = xp.getValueOf("TRAN_CURRENCY");
                    creditAccount = xp.getValueOf("CR_ACCOUNT_NO");
                    creditNarration = xp.getValueOf("REQUEST_TYPE") + "-" + xp.getValueOf("SR_NUMBER") + "-" + xp.getValueOf("CARD_NUMBER_MASKED") + "-" + xp.getValueOf("AUTH_CODE");
                    creditAcctCurrCode = xp.getValueOf("TRAN_CURRENCY");
                    bicCode = xp.getValueOf("BIC_CODE");
                    routingCode = xp.getValueOf("ROUTING_CODE");

                    // Missing keys in defaultMap leave these fields null, and string concatenation
                    // later writes them into the XML as the text "null".
                    senderId = defaultMap.get("SenderID");
                    tranCode = defaultMap.get("TransactionCode");
                    // the debit account is the configured credit account number
                    debitAccount = defaultMap.get("CreditAcctNumber");
                    debitAccountBrCode = defaultMap.get("DebitAcctBrCode");
                    creditAccountBrCode = defaultMap.get("CreditAcctBrCode");
                    calcAmountFlag = defaultMap.get("CalculateAmtFlag");
                    srvChargeFlag = defaultMap.get("ServiceChargeFlag");
                    forceDebitFlag = defaultMap.get("ForceDebitFlag");
                    postSuspenseFlag = defaultMap.get("PostSuspenseFlag");
                    orgBrCode = defaultMap.get("OrgBranchCode");
                    authorizationType = defaultMap.get("AuthorizationType");
                    chargesBourneBy = defaultMap.get("ChargesBourneBy");

                    // A SOURCING_CHANNEL of "MIB" becomes "BPM-IBR"; any other value is kept, so
                    // "WEB" becomes "BPM-WEB".
                    channelId = "BPM-" + (xp.getValueOf("SOURCING_CHANNEL").equals("MIB") ? "IBR" : xp.getValueOf("SOURCING_CHANNEL"));

                    // The service request number is reused as tranRefNumber in the XML, as
                    // TXN_REF_NO in CCL_PHUB_MQ_INFO and as MQ_TRAN_REFNO on the workitem row.
                    docRefNumber = xp.getValueOf("SR_NUMBER");
                    Date d = new Date();
                    // The value date is today in the JVM's default time zone, written as two-digit
                    // day, two-digit month and four-digit year separated by slashes.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                    valueDate = dateFormat.format(d);
                }
            }
        } catch (Exception e) {
            // Any failure here, including a non-numeric MainCode, is only logged; if customerId
            // was already set, the constructor carries on with whichever fields were filled.
            CCLLogMe.logMe(2, e);
            CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "PHUB100", e, sessionId);
        }
        if (customerId == null) return; // the workitem's data did not load: nothing to record or send
        String outputXML = "";
        try {
            // Looks up the customer's city to fill the custAddress1 element of the request.
            outputXML = APCallCreateXML.APSelect("SELECT CUST_CITY FROM USR_0_CUST_MASTER_WMS WHERE CUST_ID = '" + escapeSql(customerId) + "'");
            XMLParser xp = new XMLParser(outputXML);
            int mainCode = Integer.parseInt(xp.getValueOf("MainCode"));
            if (mainCode == 0) {
                if (Integer.parseInt(xp.getValueOf("TotalRetrieved")) > 0) {
                    String sCustomerAddTXN = xp.getValueOf("CUST_CITY");
                    // A null city, the literal text "null" or an empty string falls back to "UAE";
                    // a value made only of spaces passes these checks and trims to "".
                    custAddress1 = sCustomerAddTXN == null ? "UAE" : "null".equals(sCustomerAddTXN) ? "UAE" : sCustomerAddTXN.equals("") ? "UAE" : sCustomerAddTXN.trim();
                } else {
                    custAddress1 = "UAE";
                }
            } else {
                custAddress1 = "UAE";
            }
            // The escape step runs on every path, fallback included; if the lookup throws first,
            // custAddress1 stays null.
            custAddress1 = CCLUtils.getInstance().replaceEscapeCharacters(custAddress1);
        } catch (Exception e) {
            CCLLogMe.logMe(2, e);
            CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "PHUB100", e, sessionId);
        }
        try {
            // An account number of exactly 16 characters gives "CRP" and any other length gives
            // "LND"; a null account number throws, the exception is logged, and the code stays
            // null.
            remittancePurposeCode = (beneficiaryAccountNo.length() == 16 ? "CRP" : "LND");
        } catch (Exception e) {
            CCLLogMe.logMe(2, e.getMessage());
        }
        try {
            // Generated once per instance and shared by the CCL_PHUB_MQ_INFO row and the request
            // XML, unlike unqIdentifier, which is regenerated on every createInputXML call.
            txnIdentifier = CCLUtils.getInstance().generateSysRefNumber();
            String paymentMethod = "EFD";
            // The method becomes "IFT" when the bank name matches any of the five listed
            // spellings, ignoring case, and stays "EFD" otherwise. A null bank name throws a
            // NullPointerException that this catch does not cover, so it leaves the constructor.
            if(beneficiaryBankName.equalsIgnoreCase("ADCB") || beneficiaryBankName.equalsIgnoreCase("Abu Dhabi Commercial Bank") ||
                    beneficiaryBankName.equalsIgnoreCase("Abu Dhabi Commercial Bank.") || beneficiaryBankName.equalsIgnoreCase("Abu Dhabi Comm. Bank") ||
                    beneficiaryBankName.equalsIgnoreCase("Abu Dhabi Comm. Bank.")){
                paymentMethod = "IFT";
            }
            // The amount goes in unquoted through sqlNumber, so "12.50" is written as 12.50 and a
            // null amount as SQL null. A non-numeric amount throws NumberFormatException, which is
            // caught below, and no row is inserted.
            String valList4 = ("'" + escapeSql(this.WI_NAME) + "'," + "'" + escapeSql(docRefNumber) + "'," + "'" + escapeSql(txnIdentifier) + "'," + sqlNumber(tranAmount) + "," + "SYSTIMESTAMP," + "'" + paymentMethod + "', '" + escapeSql(tranCurrency) + "', '" + escapeSql(debitAccount) + "', '" + escapeSql(debitNarration) + "', '" + escapeSql(creditNarration) + "'");
            APCallCreateXML.APInsert("CCL_PHUB_MQ_INFO","WI_NAME,TXN_REF_NO, TXN_IDENTIFIER, TXN_AMOUNT, CALL_DT, PAYMENT_METHOD, TXN_CURRENCY, DR_ACC_NUMBER, DR_NARRATION, CR_NARRATION", valList4, sessionId);
        } catch (NGException | NumberFormatException e) {
            CCLLogMe.logMe(2, e.getMessage());
            CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "PHUB100", e, sessionId);
        }
    }

    // doubles single quotes so the value can sit inside an SQL string literal
    private static String escapeSql(String value) {
        // For example O'Neil becomes O''Neil; a null stays null and prints as "null" when
        // concatenated.
        return value == null ? null : value.replace("'", "''");
    }

    // renders a numeric value for an SQL statement, or null when absent
    private static String sqlNumber(String value) {
        // Trims the value, then lets BigDecimal both check that it is numeric and print it without
        // an exponent, so " 1E+3 " becomes 1000. Non-numeric text throws NumberFormatException.
        return value == null ? "null" : new java.math.BigDecimal(value.trim()).toPlainString();
    }

    @Override
    public String createInputXML() {
        StringBuilder inputXml = new StringBuilder();
        try {
            // A fresh identifier on every call means building the XML twice gives two different
            // uniqueIdentifier values.
            unqIdentifier = CCLUtils.getInstance().generateSysRefNumber();
            cclCallType = "AddMQFundTransfer";
            // The names and addresses were already passed through replaceEscapeCharacters in the
            // constructor, and the other fields are appended as stored. tranAmount fills
            // payableAmount, payableAmountLCY and debitAmount alike, and null fields appear as the
            // text "null".
            inputXml.append("<?xml version=\"1.0\"?>")
                    .append("<APWebService_Input>")
                    .append("<Option>WebService</Option>")
                    .append("<EngineName>" + CCLConfigurations.getInstance().CabinetName + "</EngineName>")
                    .append("<WiName>" + WI_NAME + "</WiName>")
                    .append("<SessionId>" + sessionId + "</SessionId>")
                    .append("<InnerCallType>CCL</InnerCallType>")
                    .append("<Calltype>WS-2.0</Calltype>")
                    .append("<CCLCallType>" + cclCallType + "</CCLCallType>")
                    .append("<uniqueIdentifier>" + unqIdentifier + "</uniqueIdentifier>")
                    .append("<txnIdentifier>" + txnIdentifier + "</txnIdentifier>")
                    .append("<tranRefNumber>" + docRefNumber + "</tranRefNumber>")
                    .append("<channelId>" + channelId + "</channelId>")
                    .append("<customerId>" + customerId + "</customerId>")
                    .append("<debitAccountNo>" + debitAccount + "</debitAccountNo>")
                    .append("<payableCurrency>" + tranCurrency + "</payableCurrency>")
                    .append("<payableAmount>" + tranAmount + "</payableAmount>")
                    .append("<payableAmountLCY>" + tranAmount + "</payableAmountLCY>")
                    .append("<debitCurrency>" + debitAcctCurrCode + "</debitCurrency>")
                    .append("<debitAmount>" + tranAmount + "</debitAmount>")
                    .append("<valueDate>" + valueDate + "</valueDate>")
                    .append("<initiationDate></initiationDate>")
                    .append("<beneficiaryName>" + beneficiaryName + "</beneficiaryName>")
                    .append("<beneficiaryAccountNo>" + beneficiaryAccountNo + "</beneficiaryAccountNo>")
                    .append("<beneficiaryBankNameBranch>" + beneficiaryBankBranch + "</beneficiaryBankNameBranch>")
                    .append("<beneficiaryAddress1>" + beneficiaryAddress1 + "</beneficiaryAddress1>")
                    .append("<beneficiaryAddress2>" + beneficiaryAddress2 + "</beneficiaryAddress2>")
                    .append("<beneficiaryAddress3>" + beneficiaryAddress3 + "</beneficiaryAddress3>")
                    .append("<beneficiaryBankName>" + beneficiaryBankName + "</beneficiaryBankName>")
                    .append("<beneficiaryBankAddress1>" + beneficiaryBankAddress1 + "</beneficiaryBankAddress1>")
                    .append("<beneficiaryBankAddress2>" + beneficiaryBankAddress2 + "</beneficiaryBankAddress2>")
                    .append("<beneficiaryBankAddress3>" + beneficiaryBankAddress3 + "</beneficiaryBankAddress3>")
                    .append("<paymentDetail1></paymentDetail1>")
                    .append("<chargesBourneBy>" + chargesBourneBy + "</chargesBourneBy>")
                    .append("<orderingCustomerName>" + customerName + "</orderingCustomerName>")
                    .append("<custAddress1>" + custAddress1 + "</custAddress1>")
                    .append("<exchangeRateBuy></exchangeRateBuy>")
                    .append("<remittancePurposeCode>" + remittancePurposeCode + "</remittancePurposeCode>")
                    .append("<remittanceDetailsCode></remittanceDetailsCode>")
                    .append("<exchangeRateSell></exchangeRateSell>")
                    .append("<authorizationType>" + authorizationType + "</authorizationType>")
                    .append("<beneficiaryId>" + beneficiaryId + "</beneficiaryId>")
                    .append("<debitNarration>" + debitNarration + "</debitNarration>")
                    .append("<creditNarration>" + creditNarration + "</creditNarration>")
                    .append("<bicCode>" + bicCode + "</bicCode>")
                    .append("<routingCode>" + routingCode + "</routingCode>")
                    .append("</APWebService_Input>");
        } catch (Exception e) {
            // A failure part-way leaves the builder holding only the elements appended so far, and
            // that partial text is still returned.
            CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "PHUB100", e, sessionId);
        }
        return inputXml.toString();
    }

    @Override
    public String executeCall(HashMap<String, String> input) throws Exception {
        // The input map is not read; the request comes wholly from the state the constructor set.
        return call();
    }

    @Override
    public void responseHandler(String outputXML, String inputXml) {
        try {
            XMLParser xp = new XMLParser(outputXML);
            // A missing returnCode defaults to "1" and so counts as a failure; a non-numeric one
            // throws, skipping every table write below.
            returnCode = Integer.parseInt(xp.getValueOf("returnCode", "1", true));
            CCLLogMe.logMe(1, "returnCode AddMQFundTransfer : " + returnCode);
            errorDescription = xp.getValueOf("errorDescription", "", true);
            errorDetail = xp.getValueOf("errorDetail", "", true);
            status = xp.getValueOf("status", "", true);
            reason = xp.getValueOf("reason", "", true);
            // The response's own status and reason are replaced with fixed words, so the tables
            // only ever receive "Success" or "Failure".
            if (returnCode == 0) {
                callStatus = "Y";
                status = "Success";
                reason = "Success";
                CCLDBLogMe.logMe(3, WI_NAME, auditCallName, "PHUB090", "PHUB Call Request Placed Successfully", sessionId);
            } else {
                callStatus = "N";
                status = "Failure";
                reason = "Failure";
            }
            // MQ_TRAN_REFNO is written for both outcomes, and before the output rows, so the
            // workitem row carries the reference even if those inserts fail.
            APCallCreateXML.APUpdate("CCL_EXT_TABLE", "MQ_TRAN_REFNO", "'" + escapeSql(docRefNumber) + "'", " WI_NAME = '" + escapeSql(WI_NAME) + "'", sessionId);
            // Passes the request and the raw response on so they can be stored in full.
            updateCallOutput(inputXml, outputXML);
        } catch (Exception e) {
            CCLLogMe.logMe(2, "exception in PHUB FundTransfer response handler : " + e);
            CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "PHUB100", e, sessionId);
        }
    }

    @Override
    public void updateCallOutput(String inputXml, String outputXml) {
        try {
            String sCommonOutXMLAP = "";
            cclCallType = "AddMQFundTransfer";
            // The status word fills both the STATUS and REASON columns; since responseHandler sets
            // status and reason to the same word, the two columns match.
            String valList = ("'" + escapeSql(WI_NAME) + "'," + stageId + ", '" + cclCallType + "', '" + callStatus + "',SYSTIMESTAMP," + returnCode + ", '" + escapeSql(errorDescription) + "', '" + escapeSql(errorDetail) + "', '" + status + "', '" + status + "'");
            sCommonOutXMLAP = APCallCreateXML.APInsert("CCL_CALL_OUT", "WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON", valList, sessionId);
            if (callStatus.equals("Y")) {
                // The success row stores the full request and response with a retry count of 0 and
                // CALL_STATE 0; the failure row below differs only in CALL_STATE 1.
                String valList2 = ("'" + escapeSql(WI_NAME) + "'," + stageId + ", '" + cclCallType + "', '" + callStatus + "',SYSTIMESTAMP," + returnCode + ", '" + escapeSql(errorDescription) + "', '" + escapeSql(errorDetail) + "', '" + status + "', '" + reason + "', 0, '' , '" + escapeSql(inputXml) + "', '" + escapeSql(outputXml) + "' , 0");
                sCommonOutXMLAP = APCallCreateXML.APInsert("CCL_REQ_RES", "WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON, RETRYCOUNT, OLDREFNO, REQUEST, RESPONSE,CALL_STATE", valList2, sessionId);
                // The decision history entry is credited to the fixed user BPM-USER at stage
                // Create, with the call name as the event.
                String valList3 = ("'" + escapeSql(WI_NAME) + "'," + "'BPM-USER'," + "'BPM-USER'," + "SYSTIMESTAMP," + "'" + status + "'," + "'" + escapeSql(errorDescription) + "', '" + escapeSql(errorDetail) + "'," + "'Create'," + "'" + cclCallType + "'," + "'" + status + "'");
                APCallCreateXML.APInsert("USR_0_CCL_DEC_HIST", "WI_NAME,USERID,USERNAME,EVENT_DATE_TIME,DECISION,REASON,REMARKS,STAGE_NAME,EVENT_NAME,EVENT_DESCRIPTION", valList3, sessionId);
            } else {
                String valList2 = ("'" + escapeSql(WI_NAME) + "'," + stageId + ", '" + cclCallType + "', '" + callStatus + "',SYSTIMESTAMP," + returnCode + ", '" + escapeSql(errorDescription) + "', '" + escapeSql(errorDetail) + "', '" + status + "', '" + reason + "', 0, '' , '" + escapeSql(inputXml) + "', '" + escapeSql(outputXml) + "' , 1");
                sCommonOutXMLAP = APCallCreateXML.APInsert("CCL_REQ_RES", "WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON,  RETRYCOUNT, OLDREFNO, REQUEST, RESPONSE, CALL_STATE", valList2, sessionId);
                String valList3 = ("'" + escapeSql(WI_NAME) + "'," + "'BPM-USER'," + "'BPM-USER'," + "SYSTIMESTAMP," + "'" + status + "'," + "'" + escapeSql(errorDescription) + "', '" + escapeSql(errorDetail) + "'," + "'Create'," + "'" + cclCallType + "'," + "'" + status + "'");
                APCallCreateXML.APInsert("USR_0_CCL_DEC_HIST", "WI_NAME,USERID,USERNAME,EVENT_DATE_TIME,DECISION,REASON,REMARKS,STAGE_NAME,EVENT_NAME,EVENT_DESCRIPTION", valList3, sessionId);
                // On failure the workitem is marked for repair before it is completed, so the flag
                // is already set when the workflow moves the item on.
                sCommonOutXMLAP = APCallCreateXML.APUpdate("CCL_EXT_TABLE", "ROUTE_TO_REPAIR", "'Y'", " WI_NAME = '" + escapeSql(WI_NAME) + "'", sessionId);
                ProdCreateXML.WMCompleteWorkItem(sessionId, WI_NAME, 1);
            }
        } catch (NGException e) {
            CCLLogMe.logMe(2, "exception in PHUB FundTransfer updateCallOutput : " + e);
            CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "PHUB100", e, sessionId);
        }
    }

    /**
     * Builds the request before the try, so a failed build still yields the partial XML that is
     * passed to responseHandler and stored.
     */
    public String call() throws Exception {
        String inputXml = createInputXML();
        // This default is replaced on every path inside the try or the catch before it is
        // returned.
        String outputXml = "<returnCode>0</returnCode>";
        try {
            // Throwing here, rather than returning early, sends an unloaded workitem through the
            // same recorded failure path as a failed send.
            if (customerId == null) throw new IllegalStateException("Workitem data not loaded: " + WI_NAME);
            CCLLogMe.logMe(1, "InputXML ===>" + inputXml);
            FundTransfer phubObject = new FundTransfer();
            outputXml = phubObject.fundTransfer(inputXml);
            CCLLogMe.logMe(1, "outputXml PHUB1 : " + outputXml);
            responseHandler(outputXml, inputXml);
        } catch (Exception e) {
            CCLLogMe.logMe(2, "exception while calling PHUB FundTransfer : " + e);
            CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "PHUB100", e, sessionId);
            // a call that could not be made is recorded as failed
            outputXml = "<returnCode>1</returnCode><errorDescription>" + e + "</errorDescription>";
            // responseHandler catches its own exceptions, so this second call cannot throw out of
            // call(). The synthetic returnCode 1 drives the failure branch, which sets the repair
            // flag and completes the workitem.
            responseHandler(outputXml, inputXml);
        }
        // Returns the service's raw response, or the synthetic failure text when the send could
        // not be made.
        return outputXml;
    }
}

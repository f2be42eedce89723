/*
 * Handles the initiation event for a stage-0 request. It validates the incoming key/value
 * attributes, creates a workflow workitem from them, stores follow-up attributes and audit rows,
 * and decides where the workitem goes next. After creation, the sourcing channel and request type
 * steer the request through service-request creation, a high-value threshold check and a
 * pre-authorisation or dummy authorisation step. The stage calls listed for the workitem then run
 * on a separate thread, so the response can return before they finish. Instance fields carry the
 * request type, workitem name, session, stage and authorisation result into that thread.
 */
package com.garlevel.cclpp.event;

import com.garlevel.cclpp.callhandler.CallEntity;
import com.garlevel.cclpp.calls.AddCCPreAuth;
import com.garlevel.cclpp.calls.AddServiceRequest;
import com.garlevel.cclpp.core.CoreEvent;
import com.garlevel.cclpp.core.ICallExecutor;
import com.garlevel.cclpp.core.IEventHandler;
import com.garlevel.cclpp.logger.CCLDBLogMe;
import com.garlevel.cclpp.logger.CCLLogMe;
import com.garlevel.cclpp.response.CCLPPSingleHookResponse;
import com.garlevel.cclpp.utils.APCallCreateXML;
import com.garlevel.cclpp.utils.CCLSingleHookConstants;
import com.garlevel.cclpp.utils.CCLUtils;
import com.garlevel.cclpp.utils.ProdCreateXML;
import com.garlevel.omni.jts.cmgr.XMLParser;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps per-request values in fields rather than locals because the anonymous Runnable started in
 * dispatchEvent reads RequestType, WIName, sessionId, stageId and returnCode1 after dispatchEvent
 * has returned.
 */
public class C_Event implements IEventHandler,CCLSingleHookConstants{
	
	/**
	 * Set from the ProcessInstanceId of a successful upload; every later table update, call-out
	 * row and the final SR number lookup key on it.
	 */
	private String WIName="";
	private String RequestType="";
	private String SRNumber="";
	private String stageId;
	private String sessionId;
	/**
	 * Defaults to "N" and stays that way unless the request carries DUMMY_AUTH_CODE; only "Y"
	 * makes the code generate a dummy authorisation instead of calling AddCCPreAuth.
	 */
	private String DummyAuthCode="N";
	/**
	 * Starts at 1 (failure) and is written by both the authorisation step and the background
	 * thread; the thread only runs the stage calls when it reads 0 here.
	 */
	private int returnCode1=1;
	private String beneficiaryBankName;
	private String routingCode;
	private String AccountNumber;
	private String BenAccountNumber;
	/**
	 * Kept as the raw string so the threshold check can parse it; a null or non-numeric value
	 * makes that parse throw, which sends the workitem to the threshold queue.
	 */
	private String sRequestedAmount;
	

	/**
	 * Works in three phases: validate and create the workitem, route it by channel, type,
	 * threshold and authorisation result, then fill the response from CCL_EXT_TABLE and the event.
	 * Status "0" is set as soon as the workitem exists, and each later failure overwrites code and
	 * message, so the last failure wins.
	 */
	@Override
	public CCLPPSingleHookResponse dispatchEvent(CoreEvent coreEvent)
	{
		CCLPPSingleHookResponse responseObj =  new CCLPPSingleHookResponse();		
		// Every event field is turned into a trimmed string with null mapped to "", so later
		// comparisons never see null; an empty stageId still fails the integer parse below.
		sessionId =(coreEvent.getSessionId()==null)?"":coreEvent.getSessionId().trim();
		stageId =(coreEvent.getStageId()==null)?"":coreEvent.getStageId().trim();		
		String sysRefNo = (coreEvent.getSysRefNo()==null)?"":coreEvent.getSysRefNo().trim(); 
		String language = (coreEvent.getLanguage()==null)?"":coreEvent.getLanguage().trim();
		String sourcingCenter = (coreEvent.getSourcingCenter()==null)?"":coreEvent.getSourcingCenter().trim();
		String sourcingChannel = (coreEvent.getSourcingChannel()==null)?"":coreEvent.getSourcingChannel().trim(); 
		String applicationName = (coreEvent.getApplicationName()==null)?"":coreEvent.getApplicationName().trim(); 
		String deviceID = (coreEvent.getDeviceID()==null)?"":coreEvent.getDeviceID().trim();
		String deviceIP = (coreEvent.getDeviceIP()==null)?"":coreEvent.getDeviceIP().trim();
		String RequestedDateTime = (coreEvent.getRequestedDateTime()==null)?"":coreEvent.getRequestedDateTime().trim(); 
		String outputXML = "";
		String valList = "";
		String AuthCode = "";
		XMLParser xp = null;
		int mainCode = 1;
		boolean mandatoryCheck = false;
		HashMap<String, String> KVattributeMap = null;
		try
		{
			CCLLogMe.logMe(1,"Inside C_Event:dispatchEvent");
			// Only stage 0 is accepted; a non-numeric or empty stage id throws
			// NumberFormatException and ends in the outer catch with "REQUEST PROCESSING FAILED"
			// rather than status 6.
			if (Integer.parseInt(stageId) !=0){						
				responseObj.setStatusCode("6");
				responseObj.setStatusMessage("Invalid Stage ID");
			}else
			{
				// The returned map is both validated and later enriched and uploaded, so keys
				// added below become workitem attributes.
				KVattributeMap = CCLUtils.getInstance().requestToAttributeMap(coreEvent.getRequest().getApplicationAttributes());
				
				RequestType = KVattributeMap.get("REQUEST_TYPE");	
				CCLLogMe.logMe(1,"Inside C_Event: dispatchEvent: "+RequestType);
				// A request without REQUEST_TYPE makes RequestType null and this call throw, which
				// the outer catch reports as a processing failure.
				if(RequestType.equalsIgnoreCase("IPPSTP") ||  RequestType.equalsIgnoreCase("PPPSTP") || RequestType.equalsIgnoreCase("BCP"))
				{// STP and BCP requests must carry these tags
					CCLLogMe.logMe(1,"Inside C_Event: dispatchEvent2: "+RequestType);
					// The checks form a chain that stops at the first missing or blank tag, so
					// only one missing tag is reported per request, always with status "-1".
					String ELEMENT = (KVattributeMap.get("CUSTOMER_NAME")==null)?"": KVattributeMap.get("CUSTOMER_NAME").trim();
					if(ELEMENT.equals(""))
					{
						mandatoryCheck = false;
						responseObj.setStatusCode("-1");
						responseObj.setStatusMessage("Mandatory Tag Missing: CUSTOMER_NAME");
					}
					else
					{
						ELEMENT = (KVattributeMap.get("SR_NUMBER")==null)?"": KVattributeMap.get("SR_NUMBER").trim();
						// SR_NUMBER and, further down, CHANNEL_TYPE are mandatory only when the
						// sourcing channel is exactly the "ITQAN" literal; other channels pass
						// these two checks even when the tags are blank.
						if("ITQAN".equals(sourcingChannel) && ELEMENT.equals(""))
						{
							mandatoryCheck = false;
							responseObj.setStatusCode("-1");
							responseObj.setStatusMessage("Mandatory Tag Missing: SR_NUMBER");
						}
						else
						{
							ELEMENT = (KVattributeMap.get("CARD_NUMBER")==null)?"": KVattributeMap.get("CARD_NUMBER").trim();
							if(ELEMENT.equals(""))
							{
								mandatoryCheck = false;
								responseObj.setStatusCode("-1");
								responseObj.setStatusMessage("Mandatory Tag Missing: CARD_NUMBER");
							}
							else
							{
								ELEMENT = (KVattributeMap.get("REQUESTED_AMT")==null)?"": KVattributeMap.get("REQUESTED_AMT").trim();
								if(ELEMENT.equals(""))
								{
									mandatoryCheck = false;
									responseObj.setStatusCode("-1");
									responseObj.setStatusMessage("Mandatory Tag Missing: REQUESTED_AMT");
								}
								else
								{
									ELEMENT = (KVattributeMap.get("PLAN_NUMBER")==null)?"": KVattributeMap.get("PLAN_NUMBER").trim();
									if(ELEMENT.equals(""))
									{
										mandatoryCheck = false;
										responseObj.setStatusCode("-1");
										responseObj.setStatusMessage("Mandatory Tag Missing: PLAN_NUMBER");
									}
									else
									{
										ELEMENT = (KVattributeMap.get("REQUEST_TYPE")==null)?"": KVattributeMap.get("REQUEST_TYPE").trim();
										if(ELEMENT.equals(""))
										{
											mandatoryCheck = false;
											responseObj.setStatusCode("-1");
											responseObj.setStatusMessage("Mandatory Tag Missing: REQUEST_TYPE");
										}
										else
										{
											ELEMENT = (KVattributeMap.get("CUSTOMER_SCORE")==null)?"": KVattributeMap.get("CUSTOMER_SCORE").trim();
											if(ELEMENT.equals(""))
											{
												mandatoryCheck = false;
												responseObj.setStatusCode("-1");
												responseObj.setStatusMessage("Mandatory Tag Missing: CUSTOMER_SCORE");
											}
											else
											{
												ELEMENT = (KVattributeMap.get("PLAN_DESC")==null)?"": KVattributeMap.get("PLAN_DESC").trim();
												if(ELEMENT.equals(""))
												{
													mandatoryCheck = false;
													responseObj.setStatusCode("-1");
													responseObj.setStatusMessage("Mandatory Tag Missing: PLAN_DESC");
												}
												else
												{
													ELEMENT = (KVattributeMap.get("TENOR")==null)?"": KVattributeMap.get("TENOR").trim();
													if(ELEMENT.equals(""))
													{
														mandatoryCheck = false;
														responseObj.setStatusCode("-1");
														responseObj.setStatusMessage("Mandatory Tag Missing: TENOR");
													}
													else
													{
														ELEMENT = (KVattributeMap.get("CHANNEL_TYPE")==null)?"": KVattributeMap.get("CHANNEL_TYPE").trim();
														if("ITQAN".equals(sourcingChannel) && ELEMENT.equals(""))
														{
															mandatoryCheck = false;
															responseObj.setStatusCode("-1");
															responseObj.setStatusMessage("Mandatory Tag Missing: CHANNEL_TYPE");
														}
														else
														{
															ELEMENT = (KVattributeMap.get("DOCUMENT_ID")==null)?"": KVattributeMap.get("DOCUMENT_ID").trim();
															// These last three checks use case-sensitive equals,
															// so they apply to "IPPSTP" and "PPPSTP" spelled in
															// upper case only; BCP, or a lower-case STP type
															// that passed the ignore-case test above, skips
															// them.
															if (("IPPSTP".equals(RequestType) || "PPPSTP".equals(RequestType)) && ELEMENT.equals("")) {
																mandatoryCheck = false;
																responseObj.setStatusCode("-1");
																responseObj.setStatusMessage("Mandatory Tag Missing: DOCUMENT_ID");
															}
															else
															{
																ELEMENT = (KVattributeMap.get("TRAN_DATE")==null)?"": KVattributeMap.get("TRAN_DATE").trim();
																if (("PPPSTP".equals(RequestType) || "IPPSTP".equals(RequestType)) && ELEMENT.equals("")) {
																	mandatoryCheck = false;
																	responseObj.setStatusCode("-1");
																	responseObj.setStatusMessage("Mandatory Tag Missing: TRAN_DATE");
																}
																else
																{
																	ELEMENT = (KVattributeMap.get("AUTH_CODE")==null)?"": KVattributeMap.get("AUTH_CODE").trim();
																	if (("PPPSTP".equals(RequestType) || "IPPSTP".equals(RequestType)) && ELEMENT.equals("")) {
																		mandatoryCheck = false;
																		responseObj.setStatusCode("-1");
																		responseObj.setStatusMessage("Mandatory Tag Missing: AUTH_CODE");
																	}
																	else
																	{
																		// Reached only when every required tag for this
																		// request type is present and non-blank.
																		mandatoryCheck = true;
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				else
				{
					// Request types other than IPPSTP, PPPSTP and BCP skip validation entirely and
					// go straight to workitem creation.
					mandatoryCheck = true;
					CCLLogMe.logMe(1,"Inside C_Event: dispatchEvent1: "+RequestType);
				}
			}
			
			// Stays false both for a rejected stage id and for a failed tag check, so neither
			// creates a workitem.
			if(mandatoryCheck)
			{
				KVattributeMap.put("SYS_REF_NO", sysRefNo);			
				KVattributeMap.put("SOURCING_CHANNEL", sourcingChannel);
				KVattributeMap.put("SOURCING_CENTER", sourcingCenter);
				KVattributeMap.put("PREFERRED_LANGUAGE",language);
				KVattributeMap.put("DEVICE_ID",deviceID);
				KVattributeMap.put("DEVICE_IP",deviceIP);
				KVattributeMap.put("APPLICATION_NAME",applicationName);
				// NI_TRAN_AMOUNT is a copy of REQUESTED_AMT; for unvalidated request types both
				// may be null.
				KVattributeMap.put("NI_TRAN_AMOUNT", KVattributeMap.get("REQUESTED_AMT"));
				
				try
				{
					// These fields are captured before the map is replaced after upload, because
					// the authorisation and narration steps later read them from the fields, not
					// the map.
					DummyAuthCode = (KVattributeMap.get("DUMMY_AUTH_CODE")==null)?"N": KVattributeMap.get("DUMMY_AUTH_CODE").trim();
					KVattributeMap.put("INI_DATETIME",RequestedDateTime);
					SRNumber = KVattributeMap.get("SR_NUMBER");
					beneficiaryBankName = KVattributeMap.get("BENEFICIARY_BANK_NAME");
					routingCode = KVattributeMap.get("ROUTING_CODE");
					sRequestedAmount = KVattributeMap.get("REQUESTED_AMT");
				}
				catch(Exception e1)
				{
					CCLLogMe.logMe(2, e1.getMessage());
				}
				// The card number is masked into its own key, and the raw key is removed only from
				// the logged copy, not from the uploaded map.
				KVattributeMap.put("CARD_NUMBER_MASKED",CCLUtils.getInstance().maskCreditCardNo(KVattributeMap.get("CARD_NUMBER")));	
				 try {
					    // With spaces, the number is stripped only to measure it: if 16 characters
					    // remain, the original spaced value goes to maskCreditCardNoExt; any other
					    // length is kept unmasked. Example: "1234 5678 9012 3456" strips to 16
					    // characters, so it is masked.
					    if(KVattributeMap.get("ACCOUNT_NUMBER").contains(" ")) {
					    	AccountNumber = (KVattributeMap.get("ACCOUNT_NUMBER").replace(" ", "")).length()==16?CCLUtils.getInstance().maskCreditCardNoExt(KVattributeMap.get("ACCOUNT_NUMBER")):KVattributeMap.get("ACCOUNT_NUMBER");
					    }else {
					      AccountNumber = (KVattributeMap.get("ACCOUNT_NUMBER")).length()==16?CCLUtils.getInstance().maskCreditCardNo(KVattributeMap.get("ACCOUNT_NUMBER")):KVattributeMap.get("ACCOUNT_NUMBER");
					    }
				 		   }catch(Exception e1)		
					           {
						             CCLLogMe.logMe(2,"AccountNumber mask failed "+e1);
						    	     // A missing ACCOUNT_NUMBER throws here; the value put in this
						    	     // catch is replaced at the put below by whatever
						    	     // AccountNumber currently holds.
						    	     KVattributeMap.put("ACCOUNT_NUMBER_MASKED", KVattributeMap.get("ACCOUNT_NUMBER"));
				            	}

				 try {
					 if(KVattributeMap.get("BENEFICIARY_ACC_NO").contains(" ")) {
					 	BenAccountNumber = (KVattributeMap.get("BENEFICIARY_ACC_NO").replace(" ", "")).length()==16?CCLUtils.getInstance().maskCreditCardNoExt(KVattributeMap.get("BENEFICIARY_ACC_NO")):KVattributeMap.get("BENEFICIARY_ACC_NO");
					 }else {
					 	BenAccountNumber = (KVattributeMap.get("BENEFICIARY_ACC_NO")).length()==16?CCLUtils.getInstance().maskCreditCardNo(KVattributeMap.get("BENEFICIARY_ACC_NO")):KVattributeMap.get("BENEFICIARY_ACC_NO");
					 }

				 		   }catch(Exception e1)		
					           {
						             CCLLogMe.logMe(2,"Ben AccountNumber mask failed "+e1);
						    	     KVattributeMap.put("BENEFICIARY_ACC_NO_MASKED", KVattributeMap.get("BENEFICIARY_ACC_NO"));
				            	}
				 // These two puts run after both try blocks, so the masked keys always end up
				 // holding the field values, overriding anything either catch stored.
				 KVattributeMap.put("ACCOUNT_NUMBER_MASKED", AccountNumber);
				 KVattributeMap.put("BENEFICIARY_ACC_NO_MASKED", BenAccountNumber);


				// the log shows the card and account numbers only masked
				HashMap<String, String> logAttributeMap = new HashMap<String, String>(KVattributeMap);
				// Removing keys from the keySet view removes the entries from the copy only; the
				// uploaded KVattributeMap still holds the raw numbers.
				logAttributeMap.keySet().removeAll(Arrays.asList("CARD_NUMBER", "ACCOUNT_NUMBER", "BENEFICIARY_ACC_NO"));
				CCLLogMe.logMe(1,logAttributeMap.toString());
				// Uploads the full enriched map as a new workitem; the "N" flag and session id are
				// passed through to ProdCreateXML unchanged.
				outputXML = ProdCreateXML.WFUploadWorkItem(sessionId,"N",KVattributeMap);
				xp = new XMLParser(outputXML);
				// MainCode 0 is the only success value; a missing or non-numeric MainCode throws
				// here and ends in the outer catch.
				mainCode = Integer.parseInt(xp.getValueOf("MainCode"));
				if (mainCode == 0)
				{
					WIName = xp.getValueOf("ProcessInstanceId");
					 // Records the creation as a successful call-out row (return code 0, status
					 // 'Y') keyed by the new workitem name.
					 valList = "'"+WIName+"',0, 'CCL Initiate WI', 'Y' ,SYSDATE, 0, 'WORKITEM CREATED SUCCESSFULLY','Success','Success'";
					outputXML = APCallCreateXML.APInsert("CCL_CALL_OUT","WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, STATUS, REASON",valList,sessionId);
					
					String valList3 = "'"+WIName+"','BPM-USER','BPM-USER',SYSTIMESTAMP,'Success','WORKITEM CREATED SUCCESSFULLY', 'WORKITEM CREATED SUCCESSFULLY','Create','CCL Initiate WI','Success'";
					APCallCreateXML.APInsert("USR_0_CCL_DEC_HIST","WI_NAME,USERID,USERNAME,EVENT_DATE_TIME,DECISION,REASON,REMARKS,STAGE_NAME,EVENT_NAME,EVENT_DESCRIPTION",valList3,sessionId);
					
					// The success status is set now, before routing, so it reaches the caller
					// unless a later step overwrites it with a failure.
					responseObj.setStatusCode("0");
					responseObj.setStatusMessage("WORKITEM CREATED SUCCESSFULLY");
					responseObj.setWIName(WIName);
					responseObj.setWSName("Initiation");
					// The map is replaced, so WFSetAttributes below sends only routing flags and
					// configured defaults, not the request's original attributes.
					KVattributeMap = new HashMap<String, String>();
					KVattributeMap.put("WI_NAME", WIName);
					KVattributeMap.put("ROUTE_TO_REPAIR", "N");
					KVattributeMap.put("ROUTE_TO_THRESHOLD", "N");
					
					CCLDBLogMe.logMe(1, WIName,"C_Event"+stageId,"C-EVENT001","Workitem Created",sessionId);
					HashMap<String, String> defaultAttributeMap = CCLUtils.getInstance().requestToDefaultValueMap();

					// Only BT and CCL get an SR_TYPE; every other request type leaves SR_TYPE
					// unset.
					if(RequestType.equalsIgnoreCase("BT"))
					{
						KVattributeMap.put("SR_TYPE", defaultAttributeMap.get("SRType"));
					}
					else if(RequestType.equalsIgnoreCase("CCL"))
					{
						KVattributeMap.put("SR_TYPE", defaultAttributeMap.get("CCLSRType"));
					}
					KVattributeMap.put("SR_PROD_NAME", defaultAttributeMap.get("SRProductName"));
					KVattributeMap.put("MERCHANT_ID", defaultAttributeMap.get("MerchantID"));
					KVattributeMap.put("TERMINAL_ID", defaultAttributeMap.get("TerminalID"));
					KVattributeMap.put("CR_ACCOUNT_BR", defaultAttributeMap.get("CreditAcctBrCode"));
					KVattributeMap.put("DR_ACCOUNT_NO", defaultAttributeMap.get("DebitAcctNumber"));
					KVattributeMap.put("CR_ACCOUNT_NO", defaultAttributeMap.get("CreditAcctNumber"));
					KVattributeMap.put("DR_ACCOUNT_BR", defaultAttributeMap.get("DebitAcctBrCode"));
					KVattributeMap.put("TRAN_CODE", defaultAttributeMap.get("TransactionCode"));
					// Every new workitem starts with its service request in Pending state; the
					// Exit route of the pre-auth step later changes it to Rejected.
					KVattributeMap.put("SR_STATUS", "Pending");
					CCLLogMe.logMe(1,"after upload wi "+KVattributeMap.toString());
					// Sets the attributes on the workitem just created; the literal 1 is passed
					// through to ProdCreateXML as given.
					outputXML = ProdCreateXML.WFSetAttributes(sessionId,WIName,1,KVattributeMap);
					xp = new XMLParser(outputXML);
					mainCode = Integer.parseInt(xp.getValueOf("MainCode"));
					CCLDBLogMe.logMe(1, WIName,"C_Event"+stageId,"C-EVENT002","Workitem Saved",sessionId);
					// When the attribute save fails, the else branch unlocks the workitem and
					// reports "WORKITEM MODIFICATION FAILED" instead of routing it.
					if (mainCode == 0)
					{
						try
						{
							
							// Passes the untrimmed stage id from the event, not the trimmed field;
							// a null list skips all routing and leaves the workitem where it was,
							// with status "0".
							List<CallEntity> callArray = CCLUtils.getInstance().getCallStageWise(coreEvent.getStageId(), WIName,sourcingChannel,RequestType);
							if(callArray != null)
							{
								CCLLogMe.logMe(1,callArray.toString());
								int returnCode = 1;
								// Sets the starting returnCode that picks the branch below: PPP or
								// IPP from any channel other than ITQAN keeps 1 and is routed to
								// exit as an incorrect channel.
								if(!sourcingChannel.equalsIgnoreCase("ITQAN") && (RequestType.equalsIgnoreCase("PPP") || RequestType.equalsIgnoreCase("IPP")))
								{	
									returnCode = 1;
								}
								else if(sourcingChannel.equalsIgnoreCase("ITQAN") && (RequestType.equalsIgnoreCase("BT") || RequestType.equalsIgnoreCase("CCL") || RequestType.equalsIgnoreCase("PPP") || RequestType.equalsIgnoreCase("IPP")|| RequestType.equalsIgnoreCase("IPPSTP")|| RequestType.equalsIgnoreCase("PPPSTP")|| RequestType.equalsIgnoreCase("BCP")))
								{
									// String.valueOf turns a null SRNumber into the text "null";
									// single quotes are doubled so the value stays inside the SQL
									// string literal.
									String safeSRNumber = String.valueOf(SRNumber).replace("'", "''");
									APCallCreateXML.APUpdate("CCL_EXT_TABLE", "SR_NUMBER,SERVICE_REQ_NO,SR_STATUS","'"+safeSRNumber + "','"+safeSRNumber +"','Pending'", " WI_NAME = '" + WIName + "'",sessionId);
									returnCode = 0;
								}
								else if(!sourcingChannel.equalsIgnoreCase("ITQAN"))
								{
									// For non-ITQAN channels with other request types, a service
									// request is created first; its returnCode decides whether
									// routing continues.
									AddServiceRequest sr = new AddServiceRequest(defaultAttributeMap,sessionId,stageId,WIName,true);
									String output = sr.call();
									xp = new XMLParser(output);
									returnCode = Integer.parseInt(xp.getValueOf("returnCode"));
									// On failure the workitem is flagged ROUTE_TO_EXIT and
									// completed here. With returnCode still non-zero, the request
									// also falls into the final else below, which writes failure
									// rows and completes the workitem a second time.
									if(returnCode != 0)
									{
										responseObj.setStatusCode("1");
										responseObj.setStatusMessage("SERVICE REQUEST CREATION FAILED");
										CCLLogMe.logMe(1,"AddServiceRequest failed WI will go to exit "+returnCode);
										APCallCreateXML.APUpdate("CCL_EXT_TABLE", "ROUTE_TO_EXIT","'Y'", " WI_NAME = '" + WIName + "'",sessionId);
										outputXML = ProdCreateXML.WMCompleteWorkItem(sessionId,WIName,1);
										xp = new XMLParser(outputXML);
										mainCode = Integer.parseInt(xp.getValueOf("MainCode"));
										if(mainCode != 0)
										{
											responseObj.setStatusCode("1");
											responseObj.setStatusMessage("SR CREATION FAILED AND WORKITEM MOVEMENT FAILED.");
										}
									}
								}
								// Reached by the ITQAN request types that set 0 above and by a
								// successful service request from other channels.
								if(returnCode == 0)
								{
									Boolean bThreshHoldVolume = false;
									// STP and BCP requests skip the high-value lookup, so they
									// always take the not-above-threshold path.
									if(!RequestType.equalsIgnoreCase("IPPSTP")&& !RequestType.equalsIgnoreCase("PPPSTP") && !RequestType.equalsIgnoreCase("BCP")) {
									try{								
										// The limit comes from CCL_HIGH_VALUE_MASTER by channel
										// and request type; quotes are doubled in both values. If
										// MainCode is not 0, the flag stays false.
										outputXML = APCallCreateXML.APSelect("SELECT ALLOWED_REQ_AMT FROM CCL_HIGH_VALUE_MASTER WHERE CHANNEL_NAME = '"+sourcingChannel.replace("'", "''")+"' AND REQUEST_TYPE = '"+RequestType.replace("'", "''")+"'");
										XMLParser xp1 = new XMLParser(outputXML);
										mainCode = Integer.parseInt(xp1.getValueOf("MainCode"));
										if(mainCode == 0)
										{
											CCLLogMe.logMe(1," bThreshHoldVolume "+bThreshHoldVolume);
											// With no configured row for this channel and type,
											// there is no limit and the request is never treated
											// as high value.
											if(Integer.parseInt(xp1.getValueOf("TotalRetrieved"))>0)
											{
												CCLLogMe.logMe(1,"Req Amount "+Double.parseDouble(sRequestedAmount));
												CCLLogMe.logMe(1,"Allowed Amount "+Double.parseDouble(xp1.getValueOf("ALLOWED_REQ_AMT")));
												// Strictly greater than the limit. Example:
												// requested 6000 against allowed 5000 goes to the
												// threshold queue; requested 5000 against allowed
												// 5000 does not.
												if(Double.parseDouble(sRequestedAmount) > Double.parseDouble(xp1.getValueOf("ALLOWED_REQ_AMT")))
												{
													bThreshHoldVolume = true;
													String valList2 = "'"+WIName+"','BPM-USER','BPM-USER',SYSTIMESTAMP,'Success','Above High Value - Moved to High Value Queue', 'Above High Value - Moved to High Value Queue','Decision','High Value Check','Success'";
													APCallCreateXML.APInsert("USR_0_CCL_DEC_HIST","WI_NAME,USERID,USERNAME,EVENT_DATE_TIME,DECISION,REASON,REMARKS,STAGE_NAME,EVENT_NAME,EVENT_DESCRIPTION",valList2,sessionId);
												}else
												{
													bThreshHoldVolume = false;
												}
												
											}else
											{
												bThreshHoldVolume = false;
											}
										}								
									}catch(Exception e){
										// an amount that cannot be checked goes to the threshold queue, not past it
										bThreshHoldVolume = true;
										CCLLogMe.logMe(2,e);
									}
								}
									CCLLogMe.logMe(1,"after bThreshHoldVolume "+bThreshHoldVolume);
									// A high-value workitem runs no calls: it gets
									// ROUTE_TO_THRESHOLD 'Y', failure rows for every call and is
									// moved on, while the response keeps status "0" unless the
									// move fails.
									if(bThreshHoldVolume)
									{
										CCLDBLogMe.logMe(1, WIName,"C_Event"+stageId,"C-EVENT003","Threshold Amount Condition true",sessionId);
										APCallCreateXML.APUpdate("CCL_EXT_TABLE", "ROUTE_TO_THRESHOLD","'Y'", " WI_NAME = '" + WIName + "'",sessionId);
										
										try
										{	
											// Failure rows are written for AddCCPreAuth, each
											// stage call and AddMQFundTransfer, so the call-out
											// table lists all of them as not run.
											valList = "'"+WIName+"',"+stageId+", 'AddCCPreAuth', 'N',SYSTIMESTAMP,-1, 'Failure', '', 'Failure', 'Failure'";
											APCallCreateXML.APInsert("CCL_CALL_OUT","WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON",valList,sessionId);
											for (CallEntity callEntity: callArray)
											{
												valList = "'"+WIName+"',"+stageId+", '"+callEntity.getCallName()+"', 'N',SYSTIMESTAMP,-1, 'Failure', '', 'Failure', 'Failure'";
												outputXML = APCallCreateXML.APInsert("CCL_CALL_OUT","WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON",valList,sessionId);
											}									
											valList = "'"+WIName+"',"+stageId+", 'AddMQFundTransfer', 'N',SYSTIMESTAMP,-1, 'Failure', '', 'Failure', 'Failure'";
											APCallCreateXML.APInsert("CCL_CALL_OUT","WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON",valList,sessionId);							
										}
										catch(Exception e)
										{
											CCLLogMe.logMe(2,e);
										}
										// Runs even when writing the failure rows threw, since
										// that catch only logs.
										outputXML = ProdCreateXML.WMCompleteWorkItem(sessionId,WIName,1);
										xp = new XMLParser(outputXML);
										mainCode = Integer.parseInt(xp.getValueOf("MainCode"));
										if(mainCode != 0)
										{
											responseObj.setStatusCode("1");
											responseObj.setStatusMessage("WORKITEM MOVEMENT FAILED");
										}
									}
									else
									{
										// From here the authorisation result in returnCode1
										// decides whether the background thread runs the stage
										// calls or marks them failed.
										CCLDBLogMe.logMe(1, WIName,"C_Event"+stageId,"C-EVENT004","Threshold Condition Bypassed",sessionId);
										if(sourcingChannel.equalsIgnoreCase("ITQAN") && (RequestType.equalsIgnoreCase("IPP") || RequestType.equalsIgnoreCase("PPP")|| RequestType.equalsIgnoreCase("IPPSTP")|| RequestType.equalsIgnoreCase("PPPSTP") || RequestType.equalsIgnoreCase("BCP")))
										{
											// For ITQAN with these types, "N" and "" both pass
											// without any authorisation call, and "Y" stores a
											// generated dummy code. Any other value leaves
											// returnCode1 unchanged, which is 1 unless an earlier
											// request on this instance changed it.
											if(DummyAuthCode.equalsIgnoreCase("N"))
											{
												returnCode1 = 0;
											}
											else if(DummyAuthCode.equalsIgnoreCase(""))
											{
												returnCode1 = 0;
											}
											else if(DummyAuthCode.equalsIgnoreCase("Y"))
											{
												// The dummy code is written to both AUTH_CODE and
												// NI_REF_NUMBER with Success status; the narration
												// is built from the request type, SR number, routing
												// code and beneficiary bank name.
												String sDummyAuthCode = CCLUtils.getInstance().generateAuthCodeDummy();
												String FSRNumber = CCLUtils.getInstance().generateAuthCodeDummyNarration(RequestType, SRNumber, routingCode, beneficiaryBankName);
												String sqlFSRNumber = String.valueOf(FSRNumber).replace("'", "''");
												APCallCreateXML.APUpdate("CCL_EXT_TABLE", "AUTH_CODE,NI_REF_NUMBER,NI_STATUS,NI_REASON,NARRATION","'"+sDummyAuthCode+"','"+sDummyAuthCode+"','Success','Success','"+sqlFSRNumber+"'", " WI_NAME = '" + WIName + "'",sessionId);
												returnCode1 = 0;
											}
										}
										else if(sourcingChannel.equalsIgnoreCase("ITQAN") && (DummyAuthCode.equalsIgnoreCase("Y")))
										{
											String sDummyAuthCode = CCLUtils.getInstance().generateAuthCodeDummy();
											String FSRNumber = CCLUtils.getInstance().generateAuthCodeDummyNarration(RequestType, SRNumber, routingCode, beneficiaryBankName);
											String sqlFSRNumber = String.valueOf(FSRNumber).replace("'", "''");
											APCallCreateXML.APUpdate("CCL_EXT_TABLE", "AUTH_CODE,NI_REF_NUMBER,NI_STATUS,NI_REASON,NARRATION","'"+sDummyAuthCode+"','"+sDummyAuthCode+"','Success','Success','"+sqlFSRNumber+"'", " WI_NAME = '" + WIName + "'",sessionId);
											returnCode1 = 0;
										}
										else if(RequestType.equalsIgnoreCase("IPPSTP") || RequestType.equalsIgnoreCase("PPPSTP")|| RequestType.equalsIgnoreCase("BCP"))
										{

										}
										else
										{
												// Only non-ITQAN BT, CCL and other non-STP types
												// reach the real pre-authorisation; STP and BCP from
												// other channels take the empty branch above and
												// keep the current returnCode1.
												AddCCPreAuth preAuthObj = new AddCCPreAuth(defaultAttributeMap,sessionId,stageId,WIName,true);
												String outputxml = preAuthObj.call();
												XMLParser xp1= new XMLParser(outputxml);										
												returnCode1 = Integer.parseInt(xp1.getValueOf("returnCode"));
												CCLLogMe.logMe(1,"returnCode1 : "+returnCode1);
												if(returnCode1 != 0)
												{
													// The error description is mapped to a route name.
													// Only a case-insensitive "Exit" rejects the service
													// request and reports status "2"; any other failure
													// leaves the status untouched but still stops the
													// stage calls.
													String sNIRouteVar = preAuthObj.getErrorDetailwithCode(xp1.getValueOf("errorDescription","",true));
													// A null route name would throw here and be caught
													// by the routing catch, leaving the response as it
													// was.
													if((!sNIRouteVar.equals("") && sNIRouteVar.equalsIgnoreCase("Exit"))||(sNIRouteVar.equalsIgnoreCase("Exit")))
													{
														APCallCreateXML.APUpdate("CCL_EXT_TABLE", "SR_STATUS","'Rejected'", " WI_NAME = '" + WIName + "'",sessionId);
														responseObj.setStatusCode("2");
														responseObj.setStatusMessage("NI Failure - "+xp1.getValueOf("errorDescription","",true));
														
													}
												}	
										}
										// The thread is started without being joined, so the
										// response below is built while the calls may still be
										// running.
										CCLDBLogMe.logMe(1, WIName,"C_Event"+stageId,"C-EVENT005","NI Call completed Going for Calls Execution",sessionId);
										// The stage calls run asynchronously so the response is not held up
										new Thread(new Runnable()
										{
											public void run()
											{
												try
												{
													CCLLogMe.logMe(1," RequestType: "+RequestType);
													// returnCode1 is read from the field when the thread
													// runs, so it reflects the authorisation result set
													// just before start.
													if(returnCode1 == 0)
													{
														// STP and BCP workitems are not completed before
														// their calls run; all other types are moved on
														// first.
														if(!RequestType.equalsIgnoreCase("IPPSTP") && !RequestType.equalsIgnoreCase("PPPSTP") && !RequestType.equalsIgnoreCase("BCP")) {
														ProdCreateXML.WMCompleteWorkItem(sessionId,WIName,1);
														}
														CCLLogMe.logMe(1," callArray: "+callArray.size());
														for (CallEntity callEntity: callArray)
														{
															CCLLogMe.logMe(1," callEntity.getCallName(): "+callEntity.getCallName());
															// Each call name must be a class in the calls
															// package with a (Map, String, String, String,
															// Boolean) constructor implementing ICallExecutor; a
															// missing class or constructor throws and ends the
															// loop in the catch below.
															Constructor<?> c = Class.forName("com.garlevel.cclpp.calls."+callEntity.getCallName()).getConstructor(Map.class, String.class, String.class, String.class, Boolean.class);
															ICallExecutor call = (ICallExecutor) c.newInstance(defaultAttributeMap, sessionId, stageId, WIName,true);											
															String outputXML = call.executeCall(defaultAttributeMap);
															XMLParser xp1= new XMLParser(outputXML);									
															// A missing returnCode defaults to "1". The value
															// overwrites returnCode1 and is only logged, so a
															// failed call does not stop the calls after it.
															returnCode1 = Integer.parseInt(xp1.getValueOf("returnCode","1",true));
															CCLLogMe.logMe(1,"call "+callEntity.getCallName()+" returnCode : "+returnCode1);											
														}
													}
													else
													{
														// When authorisation failed, no call is executed:
														// each stage call and AddMQFundTransfer get a
														// failure row, then the workitem is completed.
														CCLDBLogMe.logMe(1, WIName,"C_Event"+stageId,"C-EVENT006","NI Call Failure, appending Failures in Call out",sessionId);
														try
														{
															for (CallEntity callEntity: callArray)
															{
																String valList = "'"+WIName+"',"+stageId+", '"+callEntity.getCallName()+"', 'N',SYSTIMESTAMP,-1, 'Failure', '', 'Failure', 'Failure'";
																APCallCreateXML.APInsert("CCL_CALL_OUT","WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON",valList,sessionId);
															}														
															String valListMQ = "'"+WIName+"',"+stageId+", 'AddMQFundTransfer', 'N',SYSTIMESTAMP,-1, 'Failure', '', 'Failure', 'Failure'";
															APCallCreateXML.APInsert("CCL_CALL_OUT","WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON",valListMQ,sessionId);													
														}
														catch(Exception e)
														{
															CCLLogMe.logMe(2,e);													
														}
														// Outside the inner try, so the workitem is
														// completed even when writing the failure rows
														// threw.
														ProdCreateXML.WMCompleteWorkItem(sessionId,WIName,1);
													}
												}															
												catch(Exception e)
												{
													CCLLogMe.logMe(2,e);
												}	
											}
										}).start();
									}
								}
								else if(!sourcingChannel.equalsIgnoreCase("ITQAN") && (RequestType.equalsIgnoreCase("PPP") || RequestType.equalsIgnoreCase("IPP")))
								{
									// PPP and IPP from a non-ITQAN channel are flagged
									// ROUTE_TO_EXIT and completed with status "1"; the completion
									// result is not checked.
									APCallCreateXML.APUpdate("CCL_EXT_TABLE", "ROUTE_TO_EXIT","'Y'", " WI_NAME = '" + WIName + "'",sessionId);
									ProdCreateXML.WMCompleteWorkItem(sessionId,WIName,1);
									responseObj.setStatusCode("1");
									responseObj.setStatusMessage("Incorrect Sourcing channel for Request type "+RequestType);
								}
								else
								{
									try
									{
										// Reached by ITQAN requests of types not listed above and
										// by a failed service request: every call is marked failed
										// without running.
										for (CallEntity callEntity: callArray)
										{
											valList = "'"+WIName+"',"+stageId+", '"+callEntity.getCallName()+"', 'N',SYSTIMESTAMP,-1, 'Failure', '', 'Failure', 'Failure'";
											outputXML = APCallCreateXML.APInsert("CCL_CALL_OUT","WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON",valList,sessionId);
										}														
										String valListMQ = "'"+WIName+"',"+stageId+", 'AddMQFundTransfer', 'N',SYSTIMESTAMP,-1, 'Failure', '', 'Failure', 'Failure'";
										APCallCreateXML.APInsert("CCL_CALL_OUT","WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON",valListMQ,sessionId);													
									}
									catch(Exception e)
									{
										CCLLogMe.logMe(2,e);													
									}
									// Only this completion result can change the response here, to
									// "WORKITEM MOVEMENT FAILED".
									outputXML = ProdCreateXML.WMCompleteWorkItem(sessionId,WIName,1);
									xp = new XMLParser(outputXML);
									mainCode = Integer.parseInt(xp.getValueOf("MainCode"));
									if(mainCode != 0)
									{
										responseObj.setStatusCode("1");
										responseObj.setStatusMessage("WORKITEM MOVEMENT FAILED");
									}
								}								
							}
						}
						catch(Exception e)
						{
							// Any failure during routing is only logged, so the response keeps
							// whatever status was last set, often the "0" from creation.
							CCLDBLogMe.logMe(1, WIName,"C_Event"+stageId,"C-EVENT100","Save Attributes BLOCK Exception",sessionId);
							CCLLogMe.logMe(2,e);
						}
					}
					else
					{
						// The workitem stays created but unrouted; it is unlocked so it can be
						// handled later.
						ProdCreateXML.WMUnlockWorkItem(sessionId,WIName,1);
						responseObj.setStatusCode("1");
						responseObj.setStatusMessage("WORKITEM MODIFICATION FAILED");
					}
				}
				else
				{
					responseObj.setStatusCode("1");
					// The Description from the upload response is appended so the caller sees why
					// creation failed.
					responseObj.setStatusMessage("WORKITEM CREATION FAILED "+xp.getValueOf("Description"));
				}
			}
		}
		catch(Exception e)
		{
			// Catches parse failures, a null REQUEST_TYPE and any error up to the attribute save,
			// overwriting any earlier status with "1".
			CCLDBLogMe.logMe(1, WIName,"C_Event"+stageId,"C-EVENT100","Upload WI BLOCK Exception",sessionId);
			CCLLogMe.logMe(2,e);
			responseObj.setStatusCode("1");
			responseObj.setStatusMessage("REQUEST PROCESSING FAILED");
		}
		
		try{				
			// Runs on every path, including failed validation, and reads SR_NUMBER for the current
			// WIName. A failure or empty result leaves the response's SR number unset.
			outputXML = APCallCreateXML.APSelect("SELECT SR_NUMBER FROM CCL_EXT_TABLE WHERE WI_NAME = '"+WIName+"'");
			xp = new XMLParser(outputXML);
			mainCode = Integer.parseInt(xp.getValueOf("MainCode"));
			if(mainCode == 0)
			{
				if(Integer.parseInt(xp.getValueOf("TotalRetrieved"))>0)
				{
					responseObj.setSRNumber(xp.getValueOf("SR_NUMBER"));
				}			
			}
		}catch (Exception e)
		{
			CCLDBLogMe.logMe(1, WIName,"C_Event"+stageId,"C-EVENT100","SR Number Setting for Response Object BLOCK Exception",sessionId);
			CCLLogMe.logMe(2,e);
		}
		
		// These values are echoed from the event on every path, including validation failures and
		// exceptions.
		responseObj.setStage(stageId);
		responseObj.setApplicationName(applicationName);
		responseObj.setLanguage(language);
		responseObj.setSysRefNo(sysRefNo);

		// May return while the background thread is still running the stage calls, so the caller
		// sees only the result up to authorisation.
		return responseObj;
	}
}

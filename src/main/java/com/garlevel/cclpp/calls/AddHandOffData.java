/*
 * Runs the CCL_DATA_HANDOFF stored procedure for one work item and records the outcome. call()
 * passes WI_NAME to the procedure, reads back an integer result and a reason text, and sets the
 * status fields from them. Any exception along the way is turned into the same failure state.
 * updateCallOutput then reads those shared fields, so call() must set them first.
 */
package com.garlevel.cclpp.calls;

import com.garlevel.cclpp.core.ICallExecutor;
import com.garlevel.cclpp.logger.CCLDBLogMe;
import com.garlevel.cclpp.logger.CCLLogMe;
import com.garlevel.cclpp.utils.APCallCreateXML;
import com.garlevel.cclpp.utils.CCLConfigurations;
import com.garlevel.cclpp.utils.ProdCreateXML;
import com.garlevel.omni.jts.srvr.NGDBConnection;
import com.garlevel.omni.wf.util.excp.NGException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Every path of call() returns an empty string, so the outcome is visible only through the rows
 * written in updateCallOutput.
 */
public class AddHandOffData implements ICallExecutor, Callable<String>{
private String WI_NAME;
private int StageID;
private String sessionId;
private String callStatus; 
private int returnCode; 
private String errorDescription;  
private String errorDetail;
private String status;
private String reason;
private String auditCallName = "HO";

public AddHandOffData(Map<String, String> defaultAttributeMap, String sessionId,
		String stageId, String WI_NAME, Boolean prevStageNoGo) {
	this.WI_NAME = WI_NAME;
	// stageId must be a decimal integer; otherwise parseInt throws NumberFormatException and no
	// object is built.
	this.StageID = Integer.parseInt(stageId);
	this.sessionId=sessionId;
	CCLLogMe.logMe(1,"AddHandOffData: inside");
}

@Override
public String executeCall(HashMap<String, String> input) throws Exception {
	// The input map is not read; the work item and stage come from the constructor.
	return this.call();
}

@Override
public String createInputXML() {
	return "";
}

@Override
public String call() throws Exception {
	Connection con = null;
	try {
		CCLLogMe.logMe(1,"AddHandOffData : inside");
		CCLDBLogMe.logMe(3, WI_NAME, auditCallName, "HO001", "Data HandOff Started", sessionId);
		con = NGDBConnection.getDBConnection(CCLConfigurations.getInstance().CabinetName,"APProcedure");
		CallableStatement cstmt = con.prepareCall("{call CCL_DATA_HANDOFF(?,?,?)}");
		cstmt.setString(1, WI_NAME);
		cstmt.registerOutParameter(2, Types.INTEGER);
		cstmt.registerOutParameter(3, Types.NVARCHAR);
		cstmt.execute();
		
		// The procedure reports -1 on failure, with the reason in the third parameter
		int handOffResult = cstmt.getInt(2);
		// The OUT values are read before the statement is closed, because a closed statement no
		// longer returns them.
		reason = cstmt.getString(3);
		cstmt.close();
		
		if(handOffResult == -1) {
			callStatus = "N";
			status = "Failure";
			errorDescription = "HANDOFF FAILED";
		}
		else {
			callStatus = "Y";
			status = "Success";
			errorDescription = "HANDOFF SUCCESSFUL";
		}
		
		NGDBConnection.closeDBConnection(con,"APProcedure");
		// Setting con to null marks it as closed, so the cleanup block below acts only when an
		// exception was thrown between getting and closing the connection.
		con = null;
		updateCallOutput("","");
	} catch (Exception e) {
		CCLLogMe.logMe(2,e);
		CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "HO100", e, sessionId);
		// a hand-off that could not run is recorded as failed
		callStatus = "N";
		status = "Failure";
		errorDescription = "HANDOFF FAILED";
		reason = String.valueOf(e);
		updateCallOutput("","");
	}
	if(con != null) {
		try {	
			// Any open transaction is rolled back and auto-commit restored before the connection
			// is handed back.
			if (!con.getAutoCommit()) {
				con.rollback();
				con.setAutoCommit(true);
			}
			NGDBConnection.closeDBConnection(con, "APProcedure");
			con = null;
		}catch(Exception e) {
			e.printStackTrace();
		}
	}	
	return "";
}

@Override
public void responseHandler(String outputXML, String inputXml) {
}

@Override
public void updateCallOutput(String inputXml, String outputXml) {
	String valList = "";
	String valList3 = "";
	String wiName = sqlLiteral(WI_NAME);
	String callStatusVal = sqlLiteral(callStatus);
	String errorDescriptionVal = sqlLiteral(errorDescription);
	String errorDetailVal = sqlLiteral(errorDetail);
	String statusVal = sqlLiteral(status);
	String reasonVal = sqlLiteral(reason);
	if(callStatus.equalsIgnoreCase("Y")) {
		CCLDBLogMe.logMe(3, WI_NAME, auditCallName, "HO090", "Data HandOff Successful", sessionId);
		valList = "'"+ wiName +"',"+ this.StageID +", 'AddHandOffData', '"+ callStatusVal+"',SYSTIMESTAMP,"+ returnCode +", '"+ errorDescriptionVal +"', '"+ errorDetailVal +"', '"+ statusVal +"', '"+ errorDescriptionVal+"'";
		valList3 = "'"+ wiName +"','BPM-USER','BPM-USER',SYSTIMESTAMP,'"+ statusVal +"','"+ errorDescriptionVal +"', '"+ errorDetailVal +"','Create','AddHandOffData','"+statusVal+"'";
	}
	else {
		// On failure the reason is appended to the description. For example, "HANDOFF FAILED" with
		// reason "timeout" is stored as "HANDOFF FAILED - timeout" in both ERROR_DESCRIPTION and
		// REASON.
		valList = "'"+ wiName +"',"+ this.StageID +", 'AddHandOffData', '"+ callStatusVal+"',SYSTIMESTAMP,"+ returnCode +", '"+ errorDescriptionVal +" - " + reasonVal + "', '"+ errorDetailVal +"', '"+ statusVal +"', '"+ errorDescriptionVal+" - "+reasonVal+"'";
		valList3 = "'"+ wiName +"','BPM-USER','BPM-USER',SYSTIMESTAMP,'"+ statusVal +"','"+ errorDescriptionVal +" - " + reasonVal + "', '"+ errorDescriptionVal +" - "+reasonVal + "','Create','AddHandOffData','"+statusVal+"'";
	}
	
	try {
		APCallCreateXML.APInsert("CCL_CALL_OUT", "WI_NAME, STAGE_ID, CALL_NAME, CALL_STATUS, CALL_DT, RETURN_CODE, ERROR_DESCRIPTION, ERROR_DETAIL, STATUS, REASON", valList, sessionId);
		APCallCreateXML.APInsert("USR_0_CCL_DEC_HIST", "WI_NAME,USERID,USERNAME,EVENT_DATE_TIME,DECISION,REASON,REMARKS,STAGE_NAME,EVENT_NAME,EVENT_DESCRIPTION",valList3, sessionId);
		// A failed hand-off also sets ROUTE_TO_REPAIR to 'Y' for this work item and then completes
		// it.
		if(!callStatus.equals("Y")) {
			APCallCreateXML.APUpdate("CCL_EXT_TABLE", "ROUTE_TO_REPAIR", "'Y'"," WI_NAME = '"+ wiName +"'", sessionId);
			ProdCreateXML.WMCompleteWorkItem(sessionId, WI_NAME, 1);
		}
	}
	catch (NGException e) {
		CCLLogMe.logMe(2,"updateCallOutput : "+ e);
		CCLDBLogMe.logMe(2, WI_NAME, auditCallName, "HO100", e, sessionId);
	}
}

/**
 * Doubles single quotes so the value fits inside a quoted SQL literal, so O'Brien becomes
 * O''Brien. A null value becomes an empty string.
 */
private static String sqlLiteral(String value) {
	return value == null ? "" : value.replace("'", "''");
}
}

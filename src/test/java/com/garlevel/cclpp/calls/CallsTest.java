/*
 * Runs the call classes directly on workitems created by sending requests through the service.
 * Each test first creates a workitem with send, waits for the calls the flow starts, then runs one
 * call and checks CCL_CALL_OUT, CCL_EXT_TABLE or another table. Every call uses the one session
 * that SingleUserConnection keeps, logged in as the configured user.
 */
package com.garlevel.cclpp.calls;

import com.garlevel.cclpp.CabinetTestSupport;
import com.garlevel.cclpp.callhandler.CallEntity;
import com.garlevel.cclpp.callhandler.CallHandler;
import com.garlevel.cclpp.implementation.SingleUserConnection;
import com.garlevel.cclpp.utils.CCLConfigurations;
import com.garlevel.cclpp.utils.CCLUtils;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The calls that are made from outside the service, on workitems the service created. */
class CallsTest extends CabinetTestSupport {

	/**
	 * The first call logs in; later calls return the kept id, so all tests share one engine
	 * session.
	 */
	private static String session() {
		CCLConfigurations config = CCLConfigurations.getInstance();
		return SingleUserConnection.getInstance(config.loginCount).getSession(config.CabinetName, config.UserName, config.Password);
	}

	@Test
	void updateServiceRequestSendsTheFinalStatusAndLogsTheCardTransaction() throws Exception {
		Map<String, String> attributes = stpAttributes("BCP");
		// A fresh card number lets assertNotLogged tell this run's entries apart from older ones
		// in the shared log file and table.
		attributes.put("CARD_NUMBER", newCardNumber());
		String wi = send("ITQAN", attributes).getWIName();
		// Waits until the flow's first call row exists, so the workitem is in place before
		// UpdateServiceRequest runs.
		awaitCalls(wi, 1);

		new UpdateServiceRequest(CCLUtils.getInstance().requestToDefaultValueMap(), session(), "0", wi, false, "", "").call();

		assertEquals("Closed|Y", ext("SR_STATUS, ROUTE_TO_EXIT", wi));
		assertNotNull(ext("SR_CLOSURE_DATE", wi));
		// awaitCalls sorts the rows by CALL_NAME, so the expected list is alphabetical, not in the
		// order the calls ran.
		assertEquals(List.of("BalanceConversion|Y", "ModCardServiceRequest|Y", "UpdateServiceRequest|Y"), awaitCalls(wi, 3));
		assertNotLogged(attributes.get("CARD_NUMBER"));
	}

	@Test
	void updateServiceRequestWithoutAStatusGoesToRepair() throws Exception {
		String wi = send("ITQAN", stpAttributes("BCP")).getWIName();
		awaitCalls(wi, 1);
		execute("UPDATE CCL_EXT_TABLE SET SR_FINAL_STATUS = NULL WHERE WI_NAME = '" + wi + "'");

		// An empty default map and a comment containing an apostrophe check two things: the case
		// with no final status, and that the comment reaches the stored request escaped as &apos;.
		new UpdateServiceRequest(new HashMap<>(), session(), "0", wi, false, "", "Customer's request").call();

		assertEquals(List.of("BalanceConversion|Y", "UpdateServiceRequest|N"), awaitCalls(wi, 2));
		assertEquals("Y|Pending", ext("ROUTE_TO_REPAIR, SR_STATUS", wi));
		assertTrue(value("SELECT REQUEST FROM CCL_REQ_RES WHERE CALL_NAME = 'UpdateServiceRequest' AND WI_NAME = '" + wi + "'")
				.contains("<SRComments>Customer&apos;s request</SRComments>"));
	}

	@Test
	void callHandlerRunsTheNamedCallInTheBackground() throws Exception {
		String wi = send("MIB", attributes("IPP", null)).getWIName();
		CallEntity handOff = new CallEntity();
		handOff.setCallName("AddHandOffData");

		// The test name and the awaitCalls below treat the call as running in the background, so
		// its row is polled for rather than read at once.
		CallHandler.getInstance().executeCall(handOff, new HashMap<>(), session(), "0", wi, false);

		assertEquals(List.of("AddHandOffData|Y"), awaitCalls(wi, 1));
		// value returns null when no row matches, so this also fails if the hand-off row is
		// missing.
		assertEquals(wi, value("SELECT WI_NAME FROM CCL_HANDOFF_DATA WHERE WI_NAME = '" + wi + "'"));
	}

	@Test
	void handOffOfAnUnknownWorkitemFails() throws Exception {
		// No request is sent first, yet the call row is still written under the given name, with
		// status N and the error text.
		new AddHandOffData(new HashMap<>(), session(), "0", "CCL-unknown", false).call();

		assertEquals("N|HANDOFF FAILED - Workitem not found",
				value("SELECT CALL_STATUS, ERROR_DESCRIPTION FROM CCL_CALL_OUT WHERE WI_NAME = 'CCL-unknown'"));
	}

	@Test
	void fundTransferIsSkippedWhenOneAlreadySucceeded() throws Exception {
		Map<String, String> attributes = attributes("BT", newSR());
		attributes.put("DUMMY_AUTH_CODE", "Y");
		String wi = send("ITQAN", attributes).getWIName();
		// Awaiting three calls lets the flow's own AddFundTransfer finish first, so the second run
		// finds that one already succeeded.
		awaitCalls(wi, 3);

		String output = new AddFundTransfer(CCLUtils.getInstance().requestToDefaultValueMap(), session(), "0", wi, true).call();

		assertEquals("<returnCode>1</returnCode>", output);
		// awaitCalls fails on a fourth row, so this also proves the second run added no call row.
		assertEquals(List.of("AddFundTransfer|Y", "AddHandOffData|Y", "AddMQFundTransfer|Y"), awaitCalls(wi, 3));
	}
}

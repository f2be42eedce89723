/*
 * Exercises CCLPPSingleHookService end to end through the CabinetTestSupport helpers: a request is
 * built from a source channel, mode, stage and attribute map, sent, and its response is checked.
 * The tests then read back the cabinet tables (CCL_EXT_TABLE, handoff, dedupe, audit and log
 * tables) and the stage calls recorded for the workitem. Those calls are compared as "name|flag"
 * strings. A follow-up request inside a test always takes a fresh SR number, because resending an
 * SR already on file is answered as a duplicate of the existing workitem instead of starting a new
 * one.
 */
package com.garlevel.cclpp.service;

import com.garlevel.cclpp.CabinetTestSupport;
import com.garlevel.cclpp.request.CCLPPSingleHookRequest;
import com.garlevel.cclpp.response.CCLPPSingleHookResponse;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CCLPPSingleHookServiceTest extends CabinetTestSupport {

	@Test
	void itqanBalanceTransferRunsPreAuthAndTheStageCalls() throws Exception {
		String sr = newSR();
		CCLPPSingleHookResponse response = send("ITQAN", attributes("BT", sr));

		assertEquals("0", response.getStatusCode(), response.getStatusMessage());
		assertEquals(sr, response.getSRNumber());
		String wi = response.getWIName();
		assertTrue(wi.startsWith("CCL-"));
		// An ITQAN balance transfer is expected to make exactly these four calls, each with flag
		// Y.
		assertEquals(List.of("AddCCPreAuth|Y", "AddFundTransfer|Y", "AddHandOffData|Y", "AddMQFundTransfer|Y"), awaitCalls(wi, 4));
		// AddCCPreAuth draws its host reference from 100000 to 999999, so a successful pre-auth
		// always stores six digits.
		assertTrue(ext("AUTH_CODE", wi).matches("\\d{6}"));
		assertEquals(sr, ext("MQ_TRAN_REFNO", wi));
		assertEquals(wi + "|" + sr, value("SELECT WI_NAME, SR_NUMBER FROM CCL_HANDOFF_DATA WHERE WI_NAME = '" + wi + "'"));
	}

	@Test
	void mibBalanceTransferRaisesTheSRInTheCRM() throws Exception {
		// A null SR number makes the MIB channel raise the SR itself through the CRM call.
		Map<String, String> attributes = attributes("BT", null);
		attributes.put("CARD_NUMBER", newCardNumber());
		CCLPPSingleHookResponse response = send("MIB", attributes);

		assertEquals("0", response.getStatusCode(), response.getStatusMessage());
		String wi = response.getWIName();
		// The CRM client builds the SR number from an incrementing long, so it is all digits.
		assertTrue(response.getSRNumber().matches("\\d+"), response.getSRNumber());
		assertEquals(response.getSRNumber() + "|Balance Transfer|Pending", ext("SR_NUMBER, SR_TYPE, SR_STATUS", wi));
		assertEquals(List.of("AddCCPreAuth|Y", "AddFundTransfer|Y", "AddHandOffData|Y", "AddMQFundTransfer|Y", "AddServiceRequest|Y"),
				awaitCalls(wi, 5));
		// The full card number must not appear in the log output, only its masked form.
		assertNotLogged(attributes.get("CARD_NUMBER"));
	}

	@Test
	void failedSRCreationExitsTheWorkitem() throws Exception {
		Map<String, String> attributes = attributes("CCL", null);
		// The CRM client fails on a missing customerId, which is expected to surface as "SERVICE
		// REQUEST CREATION FAILED" with the workitem routed both to exit and to repair.
		attributes.remove("CUSTOMER_ID");
		CCLPPSingleHookResponse response = send("MIB", attributes);

		assertEquals("1", response.getStatusCode());
		assertEquals("SERVICE REQUEST CREATION FAILED", response.getStatusMessage());
		assertEquals("Y|Y", ext("ROUTE_TO_EXIT, ROUTE_TO_REPAIR", response.getWIName()));
		// No AddCCPreAuth is expected for request type CCL here, and every listed call carries
		// flag N.
		assertEquals(List.of("AddFundTransfer|N", "AddHandOffData|N", "AddMQFundTransfer|N", "AddServiceRequest|N"),
				awaitCalls(response.getWIName(), 4));
	}

	@Test
	void cardAndAccountNumbersAreStoredMasked() throws Exception {
		Map<String, String> attributes = attributes("BT", newSR());
		// A spaced 16-digit account number keeps its spaces: the first six and last four digits
		// stay, giving "4567 12XX XXXX 1234".
		attributes.put("ACCOUNT_NUMBER", "4567 1234 5678 1234");
		attributes.put("DUMMY_AUTH_CODE", "Y");
		String wi = send("ITQAN", attributes).getWIName();

		assertEquals("456712XXXXXX1234|4567 12XX XXXX 1234|123456XXXXXX3456",
				ext("CARD_NUMBER_MASKED, ACCOUNT_NUMBER_MASKED, BENEFICIARY_ACC_NO_MASKED", wi));
		attributes.put("SR_NUMBER", newSR());
		// These 17-character values are expected back unchanged, so only the 16-digit card shape
		// is masked.
		attributes.put("ACCOUNT_NUMBER", "AE070331234567890");
		attributes.put("BENEFICIARY_ACC_NO", "12345678901234567");
		wi = send("ITQAN", attributes).getWIName();
		assertEquals("AE070331234567890|12345678901234567", ext("ACCOUNT_NUMBER_MASKED, BENEFICIARY_ACC_NO_MASKED", wi));
	}

	@Test
	void dummyAuthCodeReplacesThePreAuthWithItsNarration() throws Exception {
		Map<String, String> attributes = attributes("BT", newSR());
		// With DUMMY_AUTH_CODE = Y no AddCCPreAuth call is expected, yet AUTH_CODE is still six
		// digits and NI_STATUS is Success.
		attributes.put("DUMMY_AUTH_CODE", "Y");
		String wi = send("ITQAN", attributes).getWIName();

		assertTrue(ext("AUTH_CODE", wi).matches("\\d{6}"));
		assertEquals("BT from ENBD SR-" + attributes.get("SR_NUMBER") + "|Success", ext("NARRATION, NI_STATUS", wi));
		assertEquals(List.of("AddFundTransfer|Y", "AddHandOffData|Y", "AddMQFundTransfer|Y"), awaitCalls(wi, 3));

		attributes.put("SR_NUMBER", newSR());
		// With this routing code, the narration takes the beneficiary bank name, cut to its first
		// words, in place of the default bank name.
		attributes.put("ROUTING_CODE", "999999999");
		attributes.put("BENEFICIARY_BANK_NAME", "First Gulf Bank of the Emirates");
		assertEquals("BT from First Gulf Bank of SR-" + attributes.get("SR_NUMBER"), ext("NARRATION", send("ITQAN", attributes).getWIName()));

		attributes.put("SR_NUMBER", newSR());
		// A CCL request type switches the narration to "Credit Card Loan SR-<number>".
		attributes.put("REQUEST_TYPE", "CCL");
		assertEquals("Credit Card Loan SR-" + attributes.get("SR_NUMBER"), ext("NARRATION", send("ITQAN", attributes).getWIName()));
	}

	@Test
	void itqanInstalmentPlanRunsTheBalanceConversionWithoutPreAuth() throws Exception {
		Map<String, String> attributes = attributes("IPP", newSR());
		// An IPP request brings its own AUTH_CODE, so only BalanceConversion runs and the SR is
		// closed.
		attributes.put("AUTH_CODE", "123456");
		attributes.put("PLAN_NUMBER", "P12");
		CCLPPSingleHookResponse response = send("ITQAN", attributes);

		assertEquals("0", response.getStatusCode(), response.getStatusMessage());
		assertEquals(List.of("BalanceConversion|Y"), awaitCalls(response.getWIName(), 1));
		assertEquals("Closed", ext("SR_FINAL_STATUS", response.getWIName()));
	}

	@Test
	void stpRequestsNameTheFirstMissingMandatoryTag() throws Exception {
		// All twelve tags are mandatory for IPPSTP; a single blank space counts as missing, and
		// the error names the tag and creates no workitem.
		for (String tag : List.of("CUSTOMER_NAME", "SR_NUMBER", "CARD_NUMBER", "REQUESTED_AMT", "PLAN_NUMBER", "CUSTOMER_SCORE",
				"PLAN_DESC", "TENOR", "CHANNEL_TYPE", "DOCUMENT_ID", "TRAN_DATE", "AUTH_CODE")) {
			Map<String, String> attributes = stpAttributes("IPPSTP");
			attributes.put(tag, " ");
			CCLPPSingleHookResponse response = send("ITQAN", attributes);
			assertEquals("-1|Mandatory Tag Missing: " + tag, response.getStatusCode() + "|" + response.getStatusMessage());
			assertNull(response.getWIName());
		}
		// BCP is accepted without DOCUMENT_ID, TRAN_DATE and AUTH_CODE, so those three are
		// mandatory only for IPPSTP.
		Map<String, String> bcp = stpAttributes("BCP");
		bcp.remove("DOCUMENT_ID");
		bcp.remove("TRAN_DATE");
		bcp.remove("AUTH_CODE");
		assertEquals("0", send("ITQAN", bcp).getStatusCode());
	}

	@Test
	void balanceConversionClosesRepairsOrRejects() throws Exception {
		String wi = send("ITQAN", stpAttributes("IPPSTP")).getWIName();
		assertEquals(List.of("BalanceConversion|Y"), awaitCalls(wi, 1));
		assertEquals("Closed|N", ext("SR_FINAL_STATUS, ROUTE_TO_REPAIR", wi));

		Map<String, String> technical = stpAttributes("BCP");
		// BalanceConversion answers 303 for a missing AuthCode; this is expected to go to repair,
		// leaving SR_FINAL_STATUS null.
		technical.remove("AUTH_CODE");
		wi = send("ITQAN", technical).getWIName();
		assertEquals(List.of("BalanceConversion|N"), awaitCalls(wi, 1));
		assertEquals("null|Y", ext("SR_FINAL_STATUS, ROUTE_TO_REPAIR", wi));

		Map<String, String> declined = stpAttributes("BCP");
		// An amount of 0 fails the positive check and gets code 110, which is expected to reject
		// the SR rather than repair it.
		declined.put("REQUESTED_AMT", "0");
		wi = send("ITQAN", declined).getWIName();
		assertEquals(List.of("BalanceConversion|N"), awaitCalls(wi, 1));
		assertEquals("Rejected|N", ext("SR_FINAL_STATUS, ROUTE_TO_REPAIR", wi));
	}

	@Test
	void amountAboveTheHighValueGoesToThresholdWithFailedCalls() throws Exception {
		Map<String, String> attributes = attributes("BT", newSR());
		// One cent over 50000 routes to threshold, and none of the four stage calls succeed.
		attributes.put("REQUESTED_AMT", "50000.01");
		CCLPPSingleHookResponse response = send("ITQAN", attributes);

		assertEquals("0", response.getStatusCode());
		assertEquals("Y", ext("ROUTE_TO_THRESHOLD", response.getWIName()));
		assertEquals(List.of("AddCCPreAuth|N", "AddFundTransfer|N", "AddHandOffData|N", "AddMQFundTransfer|N"),
				awaitCalls(response.getWIName(), 4));

		attributes.put("SR_NUMBER", newSR());
		// "1,000" is far below the limit, yet it is also expected on the threshold route.
		attributes.put("REQUESTED_AMT", "1,000");
		assertEquals("Y", ext("ROUTE_TO_THRESHOLD", send("ITQAN", attributes).getWIName()));
	}

	@Test
	void niDeclineRoutesByTheStatusMaster() throws Exception {
		Map<String, String> attributes = attributes("BT", newSR());
		// Ten digits fail AddCCPreAuth's 16-digit check; its "INVALID CARD NUMBER" becomes status
		// 2 and the SR is rejected and exited.
		attributes.put("CARD_NUMBER", "4567123456");
		CCLPPSingleHookResponse response = send("ITQAN", attributes);

		assertEquals("2|NI Failure - INVALID CARD NUMBER", response.getStatusCode() + "|" + response.getStatusMessage());
		assertEquals("Rejected|Y", ext("SR_STATUS, ROUTE_TO_EXIT", response.getWIName()));
		assertEquals(List.of("AddCCPreAuth|N", "AddFundTransfer|N", "AddHandOffData|N", "AddMQFundTransfer|N"),
				awaitCalls(response.getWIName(), 4));

		attributes.put("SR_NUMBER", newSR());
		attributes.put("CARD_NUMBER", "4567123456781234");
		// A negative amount fails the pre-auth positive check ("INVALID AMOUNT"), but this reason
		// leaves the SR Pending and routes it to repair with status 0.
		attributes.put("REQUESTED_AMT", "-5");
		response = send("ITQAN", attributes);
		assertEquals("0", response.getStatusCode());
		assertEquals("Pending|Y|INVALID AMOUNT", ext("SR_STATUS, ROUTE_TO_REPAIR, NI_REASON", response.getWIName()));
	}

	@Test
	void instalmentPlanFromAnotherChannelExits() throws Exception {
		// IPP is accepted only from ITQAN; from MIB a workitem is still created and then routed to
		// exit.
		CCLPPSingleHookResponse response = send("MIB", attributes("IPP", null));

		assertEquals("1|Incorrect Sourcing channel for Request type IPP", response.getStatusCode() + "|" + response.getStatusMessage());
		assertEquals("Y", ext("ROUTE_TO_EXIT", response.getWIName()));
	}

	@Test
	void duplicateSRAnswersTheExistingWorkitemByItsStatus() throws Exception {
		Map<String, String> attributes = attributes("BT", newSR());
		attributes.put("DUMMY_AUTH_CODE", "Y");
		String wi = send("ITQAN", attributes).getWIName();
		awaitCalls(wi, 3);

		// Each row holds the SR status written into the table, the expected status code and the
		// StatusCodes bundle key for the message.
		for (String[] status : new String[][] { { "Pending", "0", "-11011" }, { "Closed", "3", "-11031" },
				{ "Rejected", "2", "-11041" }, { "On Hold", "2", "-11061" } }) {
			execute("UPDATE CCL_EXT_TABLE SET SR_STATUS = '" + status[0] + "' WHERE WI_NAME = '" + wi + "'");
			for (String mode : List.of("C", "E")) {
				// Both modes C and E must answer with the existing workitem at workstep
				// Initiation, not a new one.
				CCLPPSingleHookResponse response = send("ITQAN", mode, "0", attributes);
				assertEquals(status[1] + "|" + wi + "|Initiation|" + attributes.get("SR_NUMBER"), response.getStatusCode() + "|"
						+ response.getWIName() + "|" + response.getWSName() + "|" + response.getSRNumber());
				assertEquals(java.util.ResourceBundle.getBundle("com.garlevel.cclpp.config.StatusCodes").getString(status[2]),
						response.getStatusMessage());
			}
		}
		// Four statuses times two modes gives 8 dedupe rows for the workitem.
		assertEquals("8", value("SELECT COUNT(*) FROM CCL_DEDUPE_DATA WHERE WI_NAME = '" + wi + "'"));
	}

	@Test
	void requestsWithoutAParameterOrWithAnotherModeOrStageAreRefused() throws Exception {
		// An empty source channel is refused before any processing starts.
		CCLPPSingleHookResponse response = send("", attributes("BT", newSR()));
		assertEquals("1|SourcingChannel is missing or holds a value that is not allowed",
				response.getStatusCode() + "|" + response.getStatusMessage());

		response = send("ITQAN", "M", "0", attributes("BT", newSR()));
		assertEquals("1|Invalid mode: only modes C and E are accepted", response.getStatusCode() + "|" + response.getStatusMessage());

		// Stage 1 gives status 6 and, like the two cases below, creates no workitem.
		response = send("ITQAN", "C", "1", attributes("BT", newSR()));
		assertEquals("6|Invalid Stage ID", response.getStatusCode() + "|" + response.getStatusMessage());
		assertNull(response.getWIName());

		// A blank stage or a lowercase mode is not caught by the specific checks and falls to the
		// generic failure.
		for (String[] modeAndStage : new String[][] { { "C", "" }, { "c", "0" } }) {
			response = send("ITQAN", modeAndStage[0], modeAndStage[1], attributes("BT", newSR()));
			assertEquals("1|REQUEST PROCESSING FAILED", response.getStatusCode() + "|" + response.getStatusMessage());
			assertNull(response.getWIName());
		}
	}

	@Test
	void eachRequestIsAnsweredWithItsOwnResponse() throws Exception {
		CCLPPSingleHookService service = new CCLPPSingleHookService();
		// The same service instance serves every call, so this earlier E-mode call must leave
		// nothing behind for the next one.
		service.singleHook(request("ITQAN", "E", "0", attributes("BT", newSR())));
		CCLPPSingleHookRequest request = request("ITQAN", "C", "0", attributes("BT", newSR()));
		// With an empty SysRefNo, the WI name and SR number must be null, not left over from the
		// previous call.
		request.setSysRefNo("");

		CCLPPSingleHookResponse response = service.singleHook(request);
		assertEquals("1|SysRefNo is missing or holds a value that is not allowed|null|null",
				response.getStatusCode() + "|" + response.getStatusMessage() + "|" + response.getWIName() + "|" + response.getSRNumber());

		List<Callable<String>> requests = new ArrayList<>();
		// Four requests run at once on four threads, and each answer must carry the SysRefNo of
		// its own request.
		for (int i = 0; i < 4; i++) {
			CCLPPSingleHookRequest concurrent = request("ITQAN", "C", "0", attributes("BT", newSR()));
			requests.add(() -> {
				CCLPPSingleHookResponse answer = service.singleHook(concurrent);
				return concurrent.getSysRefNo() + "|" + answer.getSysRefNo();
			});
		}
		ExecutorService pool = Executors.newFixedThreadPool(4);
		for (Future<String> answer : pool.invokeAll(requests)) {
			String[] refs = answer.get().split("\\|");
			assertEquals(refs[0], refs[1], answer.get());
		}
		pool.shutdown();
	}

	@Test
	void prohibitedValuesAreRefused() throws Exception {
		// RequestType is refused when it is "?", the text "null", empty or null.
		for (String prohibited : new String[] { "?", "null", "", null }) {
			CCLPPSingleHookResponse response = send("ITQAN", attributes(prohibited, newSR()));
			assertEquals("1|RequestType is missing or holds a value that is not allowed",
					response.getStatusCode() + "|" + response.getStatusMessage());
		}
	}

	@Test
	void everyRequestIsAuditedAndLogged() throws Exception {
		Map<String, String> attributes = attributes("BT", newSR());
		attributes.put("CARD_NUMBER", newCardNumber());
		CCLPPSingleHookResponse response = send("ITQAN", attributes);
		String wi = response.getWIName();
		awaitCalls(wi, 4);
		assertNotLogged(attributes.get("CARD_NUMBER"));

		// The audit row is keyed by the response's SysRefNo and records stage 0 and mode C.
		assertEquals("0|C", value("SELECT STAGE_ID, REQUEST_MODE FROM CCL_SERVICE_AUDIT WHERE SYS_REF_NO = '" + response.getSysRefNo() + "'"));
		List<String> codes = rows("SELECT LOG_CODE FROM CCL_DB_LOG WHERE WI_NAME = '" + wi + "'");
		// containsAll checks only that these codes are present; other log codes may also appear.
		assertTrue(codes.containsAll(List.of("C-EVENT001", "C-EVENT002", "C-EVENT004", "C-EVENT005", "NIAUTH090", "FT090", "PHUB090", "HO090")), codes.toString());
		// The expected log line is "SysRefNo: " and the reference followed directly by "mode: C",
		// with no separator between them.
		assertTrue(Files.readString(Path.of("logs/CCL.log")).contains("SysRefNo: " + response.getSysRefNo() + "mode: C"));
	}
}

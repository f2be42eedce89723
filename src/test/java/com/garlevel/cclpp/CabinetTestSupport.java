/*
 * The base class for the service tests. Its helpers build a request from an attribute map and send
 * it through a new CCLPPSingleHookService, or query the cabinet database directly over JDBC to
 * check what the flow wrote. One shared counter keeps SR numbers and SysRefNo values distinct
 * within a run. awaitCalls polls CCL_CALL_OUT so a test can wait for call rows that appear after
 * send returns. assertNotLogged checks both the file log and CCL_DB_LOG, so a card number can be
 * shown to be absent from each.
 */
package com.garlevel.cclpp;

import com.garlevel.cclpp.request.ApplicationAttributes;
import com.garlevel.cclpp.request.AttributeDetails;
import com.garlevel.cclpp.request.Attributes;
import com.garlevel.cclpp.request.CCLPPSingleHookRequest;
import com.garlevel.cclpp.response.CCLPPSingleHookResponse;
import com.garlevel.cclpp.service.CCLPPSingleHookService;
import com.garlevel.omni.jts.srvr.NGDBConnection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Sends requests through the service and reads the in-memory cabinet that NGDBConnection deploys. */
public abstract class CabinetTestSupport {

	private static final AtomicInteger counter = new AtomicInteger();

	/** A new SR number for each request, so that no test sees another's duplicate. */
	protected static String newSR() {
		// Appending the incremented counter separates two calls that read the same nanoTime
		// remainder; for example, remainder 12345678 and counter 7 give SR123456787.
		return "SR" + System.nanoTime() % 100000000 + counter.incrementAndGet();
	}

	/** A new 16 digit card number, so that a test can look for it in the logs. */
	protected static String newCardNumber() {
		// 4567 followed by the nanoTime remainder below 10^12, padded to 12 digits, gives 16
		// digits; for example, remainder 42 gives 4567000000000042.
		return String.format("4567%012d", System.nanoTime() % 1000000000000L);
	}

	/** Fails when the text stands in the file log or the database log. */
	protected static void assertNotLogged(String text) throws Exception {
		assertFalse(Files.readString(Path.of("logs/CCL.log")).contains(text), "the file log holds " + text);
		// The text goes unquoted into a LIKE pattern, so only text without quotes, % or _ matches
		// literally, as the digits from newCardNumber do.
		assertEquals("0", value("SELECT COUNT(*) FROM CCL_DB_LOG WHERE LOG_MESSAGE LIKE '%" + text + "%'"));
	}

	/** The attributes of a balance transfer that every part of the flow accepts. */
	protected static Map<String, String> attributes(String requestType, String srNumber) {
		Map<String, String> attributes = new LinkedHashMap<>();
		attributes.put("REQUEST_TYPE", requestType);
		attributes.put("SR_NUMBER", srNumber);
		attributes.put("CUSTOMER_ID", "1000001");
		attributes.put("CUSTOMER_NAME", "Ahmed Ali");
		// This fixed card number is shared by every test that uses this map; a test that checks
		// the logs replaces it with newCardNumber.
		attributes.put("CARD_NUMBER", "4567123456781234");
		attributes.put("REQUESTED_AMT", "1000");
		attributes.put("TRAN_CURRENCY", "AED");
		attributes.put("BENEFICIARY_ACC_NO", "1234567890123456");
		attributes.put("BENEFICIARY_BANK_NAME", "Emirates NBD");
		attributes.put("ROUTING_CODE", "302620122");
		return attributes;
	}

	/** The attributes of an STP or BCP request that carries every mandatory tag. */
	protected static Map<String, String> stpAttributes(String requestType) {
		// Starts from the balance transfer set with a fresh SR number, then adds the further tags
		// on top.
		Map<String, String> attributes = attributes(requestType, newSR());
		attributes.put("PLAN_NUMBER", "P12");
		attributes.put("CUSTOMER_SCORE", "700");
		attributes.put("PLAN_DESC", "12 months");
		attributes.put("TENOR", "12");
		attributes.put("CHANNEL_TYPE", "BRANCH");
		attributes.put("DOCUMENT_ID", "D1");
		attributes.put("TRAN_DATE", "2026-12-01");
		attributes.put("AUTH_CODE", "123456");
		return attributes;
	}

	protected static CCLPPSingleHookResponse send(String channel, String mode, String stage, Map<String, String> attributes) {
		return new CCLPPSingleHookService().singleHook(request(channel, mode, stage, attributes));
	}

	protected static CCLPPSingleHookRequest request(String channel, String mode, String stage, Map<String, String> attributes) {
		CCLPPSingleHookRequest request = new CCLPPSingleHookRequest();
		// Uses the same counter as newSR, so every request in a run gets a distinct reference.
		request.setSysRefNo("REF" + counter.incrementAndGet());
		request.setmode(mode);
		request.setStage(stage);
		request.setSourcingChannel(channel);
		request.setRequestDateTime("2026-12-10 10:00:00");
		request.setApplicationName("CCL");
		request.setLanguage("EN");
		List<Attributes> list = new ArrayList<>();
		// forEach follows the map's order, so the LinkedHashMap from attributes keeps the tags in
		// insertion order; a null value becomes a null attribute value.
		attributes.forEach((key, value) -> {
			Attributes attribute = new Attributes();
			attribute.setAttributeKey(key);
			attribute.setAttributeValue(value);
			list.add(attribute);
		});
		// All attributes go into one AttributeDetails inside one ApplicationAttributes, the
		// nesting that CCLUtils.requestToAttributeMap flattens back into one key-value map.
		AttributeDetails details = new AttributeDetails();
		details.setAttributes(list.toArray(new Attributes[0]));
		ApplicationAttributes applicationAttributes = new ApplicationAttributes();
		applicationAttributes.setAttributeDetails(new AttributeDetails[] { details });
		request.setApplicationAttributes(new ApplicationAttributes[] { applicationAttributes });
		return request;
	}

	protected static CCLPPSingleHookResponse send(String channel, Map<String, String> attributes) {
		// Fixes mode C and stage 0, the values under which the tests read a workitem name from the
		// response.
		return send(channel, "C", "0", attributes);
	}

	/** The rows of a query, each row its columns joined with "|". */
	protected static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		// Opens a new connection for each query and closes it together with the statement and
		// result set, so no state carries over between helper calls.
		try (Connection con = NGDBConnection.getDBConnection("cclcab", "test"); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				// A SQL NULL becomes the text null, both here and through append; for example, the
				// values Closed and Y give Closed|Y.
				StringBuilder row = new StringBuilder(String.valueOf(rs.getString(1)));
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append('|').append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	protected static void execute(String sql) throws Exception {
		try (Connection con = NGDBConnection.getDBConnection("cclcab", "test"); Statement st = con.createStatement()) {
			st.execute(sql);
		}
	}

	protected static String value(String sql) throws Exception {
		List<String> rows = rows(sql);
		// Keeps only the first row; with no rows the result is null, not an empty string.
		return rows.isEmpty() ? null : rows.get(0);
	}

	protected static String ext(String column, String wiName) throws Exception {
		// column may list several columns, joined by | as rows does, so SR_STATUS, ROUTE_TO_EXIT
		// can give Closed|Y.
		return value("SELECT " + column + " FROM CCL_EXT_TABLE WHERE WI_NAME = '" + wiName + "'");
	}

	/** The CALL_NAME|CALL_STATUS rows of a workitem's calls, waiting up to 10 s until there are at least count. */
	protected static List<String> awaitCalls(String wiName, int count) throws Exception {
		String sql = "SELECT CALL_NAME, CALL_STATUS FROM CCL_CALL_OUT WHERE WI_NAME = '" + wiName
				+ "' AND CALL_NAME <> 'CCL Initiate WI' ORDER BY CALL_NAME";
		List<String> calls = rows(sql);
		// Up to 100 polls 100 ms apart, about 10 s in all, stopping early once count rows exist;
		// more rows than count also end the wait, and the assertEquals then fails.
		for (int i = 0; i < 100 && calls.size() < count; i++) {
			Thread.sleep(100);
			calls = rows(sql);
		}
		assertEquals(count, calls.size(), "calls of " + wiName + ": " + calls);
		return calls;
	}
}

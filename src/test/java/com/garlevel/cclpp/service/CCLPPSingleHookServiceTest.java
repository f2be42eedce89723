package com.garlevel.cclpp.service;

import com.garlevel.cclpp.CabinetTestSupport;
import com.garlevel.cclpp.response.CCLPPSingleHookResponse;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CCLPPSingleHookServiceTest extends CabinetTestSupport {

	@Test
	void itqanBalanceTransferRunsPreAuthAndTheStageCalls() throws Exception {
		String sr = newSR();
		CCLPPSingleHookResponse response = send("ITQAN", attributes("BT", sr));

		assertEquals("0", response.getStatusCode(), response.getStatusMessage());
		assertEquals(sr, response.getSRNumber());
		assertTrue(response.getWIName().startsWith("CCL-"));
		List<String> calls = awaitCalls(response.getWIName(), 4);
		assertEquals(List.of("AddCCPreAuth|Y", "AddFundTransfer|Y", "AddHandOffData|Y", "AddMQFundTransfer|Y"), calls);
		assertTrue(ext("AUTH_CODE", response.getWIName()).matches("\\d{6}"));
	}
}

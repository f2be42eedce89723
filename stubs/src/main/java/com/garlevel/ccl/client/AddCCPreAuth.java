/*
 * Stand-in for the bank's card processor (NI pre-authorisation), which cannot be had here: it answers from its input.
 */
package com.garlevel.ccl.client;

import java.util.concurrent.ThreadLocalRandom;

import com.garlevel.omni.jts.cmgr.XMLParser;

public class AddCCPreAuth {

	public String addCCPreAuth(String inputXml) {
		XMLParser xp = new XMLParser(inputXml);
		if (!xp.getValueOf("creditCardNumber").matches("\\d{16}")) {
			return Host.fail("INVALID CARD NUMBER");
		}
		if (!Host.positive(xp.getValueOf("tranAmount"))) {
			return Host.fail("INVALID AMOUNT");
		}
		int authCode = ThreadLocalRandom.current().nextInt(100000, 1000000);
		return Host.reply(0, "<hostRefID>" + authCode + "</hostRefID>"
				+ "<sourceRefID>" + xp.getValueOf("tranRefID") + "</sourceRefID>"
				+ "<status>Success</status>");
	}
}

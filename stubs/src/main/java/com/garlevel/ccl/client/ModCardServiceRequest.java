/*
 * Stand-in for the bank's card system (transaction logging), which cannot be had here: it answers from its input.
 */
package com.garlevel.ccl.client;

import com.garlevel.omni.jts.cmgr.XMLParser;

public class ModCardServiceRequest {

	public String addCardServiceRequest(String inputXml) {
		XMLParser xp = new XMLParser(inputXml);
		if (Host.missing(xp.getValueOf("cardNumber"))) {
			return Host.fail("INVALID CARD NUMBER");
		}
		if (Host.missing(xp.getValueOf("requestType"))) {
			return Host.fail("INVALID REQUEST TYPE");
		}
		return Host.reply(0, "<status>Success</status>");
	}
}

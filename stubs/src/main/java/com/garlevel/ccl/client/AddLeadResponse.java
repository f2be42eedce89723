/*
 * Stand-in for the bank's CRM (raising a service request), which cannot be had here: it answers from its input.
 */
package com.garlevel.ccl.client;

import com.garlevel.omni.jts.cmgr.XMLParser;

public class AddLeadResponse {

	public String addLeadRes(String inputXml) {
		XMLParser xp = new XMLParser(inputXml);
		if (Host.missing(xp.getValueOf("customerId"))) {
			return Host.fail("INVALID CUSTOMER ID");
		}
		if (Host.missing(xp.getValueOf("SRType"))) {
			return Host.fail("INVALID SR TYPE");
		}
		long srNumber = Host.nextRef();
		return Host.reply(0, "<responseFields><SRNumber>" + srNumber + "</SRNumber></responseFields>"
				+ "<responseStatus>Success</responseStatus>"
				+ "<responseDescription>SR " + srNumber + " created</responseDescription>");
	}
}

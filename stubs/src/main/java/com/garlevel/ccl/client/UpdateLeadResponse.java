/*
 * Stand-in for the bank's CRM (updating a service request), which cannot be had here: it answers from its input.
 */
package com.garlevel.ccl.client;

import com.garlevel.omni.jts.cmgr.XMLParser;

public class UpdateLeadResponse {

	public String updateLeadRes(String inputXml) {
		XMLParser xp = new XMLParser(inputXml);
		String srNumber = xp.getValueOf("SRNumber");
		String srStatus = xp.getValueOf("SRStatus");
		if (Host.missing(srNumber)) {
			return Host.fail("INVALID SR NUMBER");
		}
		if (Host.missing(srStatus)) {
			return Host.fail("INVALID SR STATUS");
		}
		return Host.reply(0, "<responseStatus>Success</responseStatus>"
				+ "<responseDescription>SR " + srNumber + " updated to " + srStatus + "</responseDescription>");
	}
}

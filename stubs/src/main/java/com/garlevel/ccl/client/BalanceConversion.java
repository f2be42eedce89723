/*
 * Stand-in for the bank's card system (balance conversion), which cannot be had here: it answers from its input.
 * A missing AuthCode answers 303 (a technical failure for the caller); a bad plan or amount, 120 / 110.
 */
package com.garlevel.ccl.client;

import com.garlevel.omni.jts.cmgr.XMLParser;

public class BalanceConversion {

	public String convertBalance(String inputXml) {
		XMLParser xp = new XMLParser(inputXml);
		if (Host.missing(xp.getValueOf("PlanNumber"))) {
			return decline("120", "INVALID PLAN");
		}
		if (!Host.positive(xp.getValueOf("Amount"))) {
			return decline("110", "INVALID AMOUNT");
		}
		if (Host.missing(xp.getValueOf("AuthCode"))) {
			return decline("303", "AUTH CODE NOT FOUND");
		}
		return Host.reply(0, "<errorCode>000</errorCode><errorDescription>APPROVED</errorDescription>"
				+ "<TransactionRefId>" + Host.nextRef() + "</TransactionRefId>");
	}

	private static String decline(String errorCode, String errorDescription) {
		return Host.reply(1, "<errorCode>" + errorCode + "</errorCode><errorDescription>" + errorDescription + "</errorDescription>");
	}
}

/*
 * Stand-in for the bank's core banking internal fund transfer, which cannot be had here: it answers from its input.
 */
package com.garlevel.ccl.client;

import com.garlevel.omni.jts.cmgr.XMLParser;

public class AddFundTransfer {

	public String fundTransfer(String inputXml) {
		XMLParser xp = new XMLParser(inputXml);
		if (Host.missing(xp.getValueOf("debitAccount"))) {
			return Host.fail("INVALID DEBIT ACCOUNT");
		}
		if (Host.missing(xp.getValueOf("creditAccount"))) {
			return Host.fail("INVALID CREDIT ACCOUNT");
		}
		if (!Host.positive(xp.getValueOf("tranAmount"))) {
			return Host.fail("INVALID AMOUNT");
		}
		return Host.reply(0, "<paymentRefNo>FT" + Host.nextRef() + "</paymentRefNo><status>Success</status>");
	}
}

/*
 * Stand-in for the bank's payment hub fund transfer, which cannot be had here: it answers from its input.
 */
package com.garlevel.ccl.client;

import com.garlevel.omni.jts.cmgr.XMLParser;

public class FundTransfer {

	public String fundTransfer(String inputXml) {
		XMLParser xp = new XMLParser(inputXml);
		if (Host.missing(xp.getValueOf("beneficiaryAccountNo"))) {
			return Host.fail("INVALID BENEFICIARY ACCOUNT");
		}
		if (!Host.positive(xp.getValueOf("payableAmount"))) {
			return Host.fail("INVALID AMOUNT");
		}
		return Host.reply(0, "<paymentRefNo>PH" + Host.nextRef() + "</paymentRefNo><status>Success</status>");
	}
}

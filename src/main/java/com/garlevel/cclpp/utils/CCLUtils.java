package com.garlevel.cclpp.utils;

import com.garlevel.cclpp.callhandler.CallEntity;
import com.garlevel.cclpp.logger.CCLLogMe;
import com.garlevel.cclpp.request.ApplicationAttributes;
import com.garlevel.cclpp.request.AttributeDetails;
import com.garlevel.cclpp.request.Attributes;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.wf.util.excp.NGException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 
 * @Description Helpers of the service and its calls
 *
 */
public class CCLUtils 
{
	private static CCLUtils instance;
	/**
	 * This holds the last reference number handed out, so two calls in the same millisecond still
	 * differ.
	 */
	private final AtomicLong lastSysRefNumber = new AtomicLong();
	private final SecureRandom random = new SecureRandom();

	public static synchronized CCLUtils getInstance()
	{
		if (instance == null)
		{
			instance = new CCLUtils();
		}
		return instance;
	}

	/**
	 * @Description Every attribute key and value of the request
	 */
	public HashMap<String, String> requestToAttributeMap(ApplicationAttributes[] applicationAttributes)
	{
		HashMap<String, String> attributeMap = new HashMap<String, String>();
		// Null arrays, elements and details are skipped. A null key is dropped but a null value is
		// kept. Keys are trimmed, so " A" and "A" collide and the later one wins.
		for (ApplicationAttributes applicationAttribute : applicationAttributes == null ? new ApplicationAttributes[0] : applicationAttributes)
		{
			if (applicationAttribute == null || applicationAttribute.getAttributeDetails() == null)
				continue;
			for (AttributeDetails attributeDetails : applicationAttribute.getAttributeDetails())
			{
				if (attributeDetails == null || attributeDetails.getAttributes() == null)
					continue;
				for (Attributes attribute : attributeDetails.getAttributes())
				{
					if (attribute != null && attribute.getAttributeKey() != null)
						attributeMap.put(attribute.getAttributeKey().trim(), attribute.getAttributeValue());
				}
			}
		}
		return attributeMap;
	}

	/**
	 * @Description The default values of CCL_DEFAULT_VALUE_MASTER by KEY_NAME
	 */
	public HashMap<String, String> requestToDefaultValueMap() throws NGException
	{
		HashMap<String, String> defaultValueMap = new HashMap<String, String>();
		// A failed select gives an empty map. With a duplicate KEY_NAME, the last row read wins.
		for (XMLParser record : getRecords(APCallCreateXML.APSelect("SELECT KEY_NAME, KEY_VALUE FROM CCL_DEFAULT_VALUE_MASTER")))
		{
			defaultValueMap.put(record.getValueOf("KEY_NAME"), record.getValueOf("KEY_VALUE"));
		}
		return defaultValueMap;
	}

	/**
	 * @Description The calls of a stage for the channel and request type, in CALL_ORDER; null when there are none
	 */
	public List<CallEntity> getCallStageWise(String stage, String wiName, String sourcingChannel, String requestType) throws NGException
	{
		List<CallEntity> callArray = new ArrayList<CallEntity>();
		String outputXML = APCallCreateXML.APSelect("SELECT CALL_NAME FROM CCL_STAGE_CALL_MASTER WHERE STAGE_ID = '" + sql(stage)
				+ "' AND SOURCING_CHANNEL = '" + sql(sourcingChannel) + "' AND REQUEST_TYPE = '" + sql(requestType) + "' ORDER BY CALL_ORDER");
		for (XMLParser record : getRecords(outputXML))
		{
			CallEntity callEntity = new CallEntity();
			callEntity.setStage(stage);
			callEntity.setCallName(record.getValueOf("CALL_NAME"));
			callArray.add(callEntity);
		}
		CCLLogMe.logMe(1, "getCallStageWise " + wiName + ": " + callArray.size() + " calls at stage " + stage);
		// Callers must test for null, not for an empty list.
		return callArray.isEmpty() ? null : callArray;
	}

	/** The records of an APSelect output; none when the select failed. */
	private List<XMLParser> getRecords(String outputXML)
	{
		List<XMLParser> records = new ArrayList<XMLParser>();
		if (!"0".equals(new XMLParser(outputXML).getValueOf("MainCode")))
		{
			CCLLogMe.logMe(2, "APSelect failed: " + outputXML);
			return records;
		}
		// Each Record is cut out by text search, and start + 1 moves past the current tag so the
		// loop ends. A Record with no closing tag makes substring throw.
		for (int start = outputXML.indexOf("<Record>"); start >= 0; start = outputXML.indexOf("<Record>", start + 1))
		{
			records.add(new XMLParser(outputXML.substring(start, outputXML.indexOf("</Record>", start))));
		}
		return records;
	}

	/**
	 * @Description A 16 digit card number with its middle six digits shown as X
	 */
	public String maskCreditCardNo(String cardNumber)
	{
		return mask(cardNumber);
	}

	/**
	 * @Description A 16 digit card number written with spaces, its middle six digits shown as X
	 */
	public String maskCreditCardNoExt(String cardNumber)
	{
		return mask(cardNumber);
	}

	/** Shows the 7th to 12th of 16 characters (spaces aside) as X; any other value stays as it is. */
	private String mask(String cardNumber)
	{
		// The value needs exactly 16 characters once spaces are removed; digits are not checked.
		// Example: 4567 1234 5678 1234 becomes 4567 12XX XXXX 1234.
		if (cardNumber == null || cardNumber.replace(" ", "").length() != 16)
			return cardNumber;
		StringBuilder masked = new StringBuilder();
		int position = 0;
		for (char c : cardNumber.toCharArray())
		{
			if (c != ' ')
				position++;
			masked.append(c != ' ' && position > 6 && position <= 12 ? 'X' : c);
		}
		return masked.toString();
	}

	/**
	 * @Description The text with the card number in it masked as maskCreditCardNo does, for the logs
	 */
	public String maskCreditCardNoIn(String text, String cardNumber)
	{
		// Every occurrence of the exact text is replaced. The same number written with other
		// spacing is not found.
		return text == null || cardNumber == null || cardNumber.isEmpty() ? text : text.replace(cardNumber, mask(cardNumber));
	}

	/**
	 * @Description A new reference number, unique in this service
	 */
	public String generateSysRefNumber()
	{
		long now = System.currentTimeMillis();
		// The result is the current millisecond, or one more than the last number when the clock
		// has not moved or went back. Example: two calls at time 1000 give 1000 and 1001. The
		// counter is in memory only.
		return String.valueOf(lastSysRefNumber.updateAndGet(last -> Math.max(last + 1, now)));
	}

	/**
	 * @Description A 6 digit authorisation code for requests that carry no NI pre-authorisation
	 */
	public String generateAuthCodeDummy()
	{
		// The value is 0 to 999999, padded with zeros: 42 gives 000042.
		return String.format("%06d", random.nextInt(1000000));
	}

	/**
	 * @Description The narration of an authorisation, by the rule of AddCCPreAuth
	 */
	public String generateAuthCodeDummyNarration(String requestType, String srNumber, String routingCode, String beneficiaryBankName)
	{
		// For CCL the routing code is not looked up.
		if ("CCL".equalsIgnoreCase(requestType))
			return "Credit Card Loan SR-" + srNumber;
		String bankName = "";
		try
		{
			XMLParser xp = new XMLParser(APCallCreateXML.APSelect("SELECT BANKNAME_SHORT FROM CCL_UAEFTS_BRANCH_MASTER WHERE ROUTING_CODE = '" + sql(routingCode) + "'"));
			// The short name from the master wins. A failed or empty select falls back to the
			// beneficiary bank name. With neither, BT and SR 7 give "BT from  SR-7".
			if (xp.getValueOf("MainCode").equals("0") && Integer.parseInt(xp.getValueOf("TotalRetrieved")) >= 1)
				bankName = xp.getValueOf("BANKNAME_SHORT");
		}
		catch (NGException e)
		{
			CCLLogMe.logMe(2, e);
		}
		if (bankName.equals("") && beneficiaryBankName != null)
			bankName = beneficiaryBankName.length() > 18 ? beneficiaryBankName.substring(0, 18).trim() : beneficiaryBankName;
		return requestType + " from " + bankName + " SR-" + srNumber;
	}

	/**
	 * @Description The value with the XML special characters escaped
	 */
	public String replaceEscapeCharacters(String value)
	{
		if (value == null)
			return null;
		// The & must be replaced first, or the & of the other entities would be escaped again.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * @Description The value with its single quotes doubled, to stand in an SQL string literal
	 */
	public static String sql(String value)
	{
		// A null value becomes the text null. The result is meant to sit between single quotes:
		// a'b gives a''b.
		return String.valueOf(value).replace("'", "''");
	}
}

/*
 * Shared by the stand-ins for the bank's systems in this package: the "missing value" test, amount check,
 * new reference numbers and the reply wrapper. Not part of the bank's client library.
 */
package com.garlevel.ccl.client;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicLong;

final class Host {

	private static final AtomicLong REF = new AtomicLong(System.currentTimeMillis());

	private Host() {
	}

	/** Absent, blank, or the literal text "null" that the callers write for a missing value. */
	static boolean missing(String value) {
		return value == null || value.isBlank() || "null".equalsIgnoreCase(value.trim());
	}

	static boolean positive(String amount) {
		try {
			return new BigDecimal(amount.trim()).signum() > 0;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** A new reference number on each call. */
	static long nextRef() {
		return REF.incrementAndGet();
	}

	static String reply(int returnCode, String body) {
		return "<?xml version=\"1.0\"?><Output><returnCode>" + returnCode + "</returnCode>" + body + "</Output>";
	}

	static String fail(String errorDescription) {
		return reply(1, "<errorDescription>" + errorDescription + "</errorDescription>");
	}
}

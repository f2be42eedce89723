/*
 * Stand-in for the workflow engine's XML helper (com.garlevel.omni.jts.cmgr.XMLParser), which cannot be had here.
 * Written from its callers: it reads the raw text between a tag and its closing tag, without entity decoding.
 */
package com.garlevel.omni.jts.cmgr;

public class XMLParser {

	private final String xml;

	public XMLParser(String xml) {
		this.xml = xml == null ? "" : xml;
	}

	/** The raw text between the first &lt;tag&gt; and the next &lt;/tag&gt;, or "" when the tag is absent. */
	public String getValueOf(String tag) {
		return getValueOf(tag, "", false);
	}

	/** As getValueOf(tag), but defaultValue when the tag is absent and, with emptyAsAbsent, when it is empty. */
	public String getValueOf(String tag, String defaultValue, boolean emptyAsAbsent) {
		String open = "<" + tag + ">";
		int start = xml.indexOf(open);
		if (start < 0) {
			return defaultValue;
		}
		start += open.length();
		int end = xml.indexOf("</" + tag + ">", start);
		if (end < 0) {
			return defaultValue;
		}
		String value = xml.substring(start, end);
		return emptyAsAbsent && value.isEmpty() ? defaultValue : value;
	}
}

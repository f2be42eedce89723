/*
 * Holds one key-value pair of a request attribute as a plain bean; neither setter trims or checks
 * its argument, so nulls and padding pass through as given.
 */
package com.garlevel.cclpp.request;

public class Attributes {

	private String AttributeKey;
	private String AttributeValue;

    public String getAttributeKey() {
        return AttributeKey;
    }

    public void setAttributeKey(String attributeKey) {
        this.AttributeKey = attributeKey;
    }

    public String getAttributeValue() {
        return AttributeValue;
    }

    public void setAttributeValue(String attributeValue) {
        this.AttributeValue = attributeValue;
    }
}

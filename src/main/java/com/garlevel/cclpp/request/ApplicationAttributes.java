/*
 * Request bean holding an array of AttributeDetails, with a plain getter and setter for binding.
 */
package com.garlevel.cclpp.request;

public class ApplicationAttributes {

	private AttributeDetails[] AttributeDetails;

    public AttributeDetails[] getAttributeDetails() {
        return AttributeDetails;
    }

    public void setAttributeDetails(AttributeDetails[] attributeDetails) {
        this.AttributeDetails = attributeDetails;
    }
	
}

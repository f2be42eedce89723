/*
 * Request bean holding an array of Attributes entries with a plain getter and setter.
 */
package com.garlevel.cclpp.request;

public class AttributeDetails {

	private Attributes[] Attributes;

    public void setAttributes(Attributes[] attributes) {
        this.Attributes = attributes;
    }

    public Attributes[] getAttributes() {
        return Attributes;
    }
}

/*
 * Carries the fields of one incoming request as a plain bean. These are header strings such as the
 * reference number, mode, stage, channel and lead number, plus a nested array of attribute groups.
 * Every getter returns the stored value unchanged and every setter stores its argument without
 * checks, so a field that was never set reads as null.
 */
package com.garlevel.cclpp.request;

public class CCLPPSingleHookRequest {

	private String SysRefNo;
	private String mode;
	private String RequestDateTime;
	private String Stage;
	private String SourcingChannel;
	private String SourcingCenter;
	private String DeviceID;
	private String IP;
	private String ApplicationName;
	private String Language;
	private String LeadNumber;
	/**
	 * The field and its type share one name. In the getter's signature the name means the type; as
	 * an expression in a method body it means this field.
	 */
	private ApplicationAttributes[] ApplicationAttributes;

    public String getSysRefNo() {
        return SysRefNo;
    }

    public void setSysRefNo(String sysRefNo) {
        this.SysRefNo = sysRefNo;
    }

    /**
     * The mode accessors are getmode and setmode in lower case, unlike the others; bean tools that
     * derive names from accessors still see a property named mode.
     */
    public String getmode() {
        return mode;
    }

    public void setmode(String mode) {
        this.mode = mode;
    }

    public String getRequestDateTime() {
        return RequestDateTime;
    }

    public void setRequestDateTime(String requestDateTime) {
        this.RequestDateTime = requestDateTime;
    }

    public String getStage() {
        return Stage;
    }

    public void setStage(String stage) {
        this.Stage = stage;
    }

    public String getSourcingChannel() {
        return SourcingChannel;
    }

    public void setSourcingChannel(String sourcingChannel) {
        this.SourcingChannel = sourcingChannel;
    }

    public String getSourcingCenter() {
        return SourcingCenter;
    }

    public void setSourcingCenter(String sourcingCenter) {
        this.SourcingCenter = sourcingCenter;
    }

    public String getDeviceID() {
        return DeviceID;
    }

    public void setDeviceID(String deviceID) {
        this.DeviceID = deviceID;
    }

    public String getIP() {
        return IP;
    }

    public void setIP(String ip) {
        this.IP = ip;
    }

    public String getApplicationName() {
        return ApplicationName;
    }

    public void setApplicationName(String applicationName) {
        this.ApplicationName = applicationName;
    }

    public String getLanguage() {
        return Language;
    }

    public void setLanguage(String language) {
        this.Language = language;
    }

    public String getLeadNumber() {
        return LeadNumber;
    }

    public void setLeadNumber(String leadNumber) {
        this.LeadNumber = leadNumber;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made through it reach this request;
     * the setter likewise keeps the caller's array.
     */
    public ApplicationAttributes[] getApplicationAttributes() {
        return ApplicationAttributes;
    }

    public void setApplicationAttributes(ApplicationAttributes[] applicationAttributes) {
        this.ApplicationAttributes = applicationAttributes;
    }
}

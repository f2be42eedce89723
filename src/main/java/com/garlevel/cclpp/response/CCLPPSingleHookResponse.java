/*
 * Carries the reply fields as a plain bean: a status code and message; the stage, application
 * name, language and reference number; and three identifiers, WIName, WSName and SRNumber. The
 * class fills in nothing itself: a field never set reads as null, and every setter stores its
 * argument unchecked.
 */
package com.garlevel.cclpp.response;

public class CCLPPSingleHookResponse {

	private String StatusCode;
	private String StatusMessage;
	private String Stage;
	private String ApplicationName;
	private String Language;
	private String SysRefNo;
	private String WIName;
	private String WSName;
	private String SRNumber;

    public String getStatusCode() {
        return StatusCode;
    }

    public void setStatusCode(String statusCode) {
        this.StatusCode = statusCode;
    }

    public String getStatusMessage() {
        return StatusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.StatusMessage = statusMessage;
    }

    public String getStage() {
        return Stage;
    }

    public void setStage(String stage) {
        this.Stage = stage;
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

    public String getSysRefNo() {
        return SysRefNo;
    }

    public void setSysRefNo(String sysRefNo) {
        this.SysRefNo = sysRefNo;
    }

    /**
     * In the tests this gives the name of the workitem a request created, which they then use to
     * look up that workitem's rows in the cabinet tables.
     */
    public String getWIName() {
        return WIName;
    }

    public void setWIName(String wiName) {
        this.WIName = wiName;
    }

    public String getWSName() {
        return WSName;
    }

    public void setWSName(String wsName) {
        this.WSName = wsName;
    }

    public String getSRNumber() {
        return SRNumber;
    }

    public void setSRNumber(String srNumber) {
        this.SRNumber = srNumber;
    }
}

package com.garlevel.cclpp.callhandler;

/**
 * Carries a stage and a call name; the call name selects the class that CallHandler runs.
 */
public class CallEntity {
	private String stage;
	private String callName;

	public String getStage()
	{
		return stage;
	}
	public void setStage(String stageName)
	{
		this.stage = stageName;
	}

	/**
	 * 
	 * This method returns the Call name
	 * @return callName
	 */
	public String getCallName()
	{
		return callName;
	}

	/**
	 * 
	 * This method set the Call name
	 */
	public void setCallName(String callName)
	{
		this.callName = callName;
	}

}

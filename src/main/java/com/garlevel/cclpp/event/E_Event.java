/*
 * Event handler whose dispatch does no work and returns null instead of a response object.
 */
package com.garlevel.cclpp.event;

import com.garlevel.cclpp.core.CoreEvent;
import com.garlevel.cclpp.core.IEventHandler;
import com.garlevel.cclpp.response.CCLPPSingleHookResponse;

public class E_Event implements IEventHandler 
{
	
	@Override
	public CCLPPSingleHookResponse dispatchEvent(CoreEvent coreEvent) 
	{
		return null;
	}

}

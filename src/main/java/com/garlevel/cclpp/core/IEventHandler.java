/*
 * Contract for handlers that turn a CoreEvent into a single-hook response.
 */
package com.garlevel.cclpp.core;

import com.garlevel.cclpp.response.CCLPPSingleHookResponse;

public interface IEventHandler 
{
	public CCLPPSingleHookResponse dispatchEvent(CoreEvent coreEvent);
}

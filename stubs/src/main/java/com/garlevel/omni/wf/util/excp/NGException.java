/*
 * Stand-in for the workflow engine's checked exception (com.garlevel.omni.wf.util.excp.NGException),
 * thrown when the engine cannot be reached.
 */
package com.garlevel.omni.wf.util.excp;

public class NGException extends Exception {

	private static final long serialVersionUID = 1L;

	public NGException(String message, Throwable cause) {
		super(message, cause);
	}
}

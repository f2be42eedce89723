/*
 * Runs named calls in the background on one shared handler with a pool of 20 threads. executeCall
 * copies its arguments into fields, builds the call object by reflection from those fields, and
 * submits it to the pool. Only the latest Future is kept in task.
 */
package com.garlevel.cclpp.callhandler;

import com.garlevel.cclpp.core.ICallExecutor;
import com.garlevel.cclpp.logger.CCLLogMe;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CallHandler {
	private static CallHandler instance;
	ExecutorService service = null;
	Future<String> task;
	Map<String, String> attributeMap;
	private String sessionId;
	private String stageId;
	private String WI_NAME;
	private Boolean noGo;

	/**
	 * Created lazily under the class lock, so concurrent first callers share one instance and one
	 * thread pool.
	 */
	public static synchronized CallHandler getInstance()
	{
		if(instance==null)
		{
			instance=new CallHandler();
		}
		return instance;
	}

	private CallHandler()
	{
		service=Executors.newFixedThreadPool(20);
	}

	/**
	 * 
	 * This method submits the named call for execution
	 * 
	 */
	public synchronized void executeCall(CallEntity callobj, Map<String, String> attributeMap, String sessionId, String stageId, String WI_Name, Boolean noGo)
	{
		// These fields must be set before instantiate runs, because it passes the fields, not the
		// parameters, to the constructor; the synchronized method keeps requests from mixing them.
		this.attributeMap = attributeMap;
		this.sessionId = sessionId;
		this.stageId = stageId;
		this.WI_NAME = WI_Name;
		this.noGo = noGo;
		String callName=callobj.getCallName();
		CCLLogMe.logMe(1,"Executing Call : " + callName);
		ICallExecutor objCall=instantiate(callName,ICallExecutor.class);
		task=service.submit((Callable<String>) objCall);
	}

	/**
	 * 
	 * This method create instances of classes at runtime
	 * 
	 */
	private <T> ICallExecutor instantiate(final String className, final Class<T> type){
		try{
			CCLLogMe.logMe(1,"Executing Call package : com.garlevel.cbg.calls." + className);
			// The class must sit in the calls package and have a public constructor taking (Map,
			// String, String, String, Boolean); any reflective failure is logged and null is
			// returned.
			Constructor<?> c=Class.forName("com.garlevel.cclpp.calls."+className).getConstructor(Map.class, String.class, String.class, String.class, Boolean.class);
			return (ICallExecutor) c.newInstance(attributeMap, sessionId, stageId, WI_NAME, noGo);
		} catch(Exception e){
			CCLLogMe.logMe(2, e);
		}
		return null;
	}

}

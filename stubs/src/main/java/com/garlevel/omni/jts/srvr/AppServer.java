/*
 * Stand-in for the application server that hosts the service in production: publishes CCLPPSingleHookService
 * with the JAX-WS RI on the JDK's HTTP server at the system property service.url
 * (default http://localhost:8080/CCLPPSingleHookService) and serves it until stopped.
 */
package com.garlevel.omni.jts.srvr;

import com.garlevel.cclpp.service.CCLPPSingleHookService;

import javax.xml.ws.Endpoint;

public class AppServer {

	public static void main(String[] args) {
		String url = System.getProperty("service.url", "http://localhost:8080/CCLPPSingleHookService");
		Endpoint.publish(url, new CCLPPSingleHookService());
		System.out.println("CCLPPSingleHookService published at " + url + " (WSDL at " + url + "?wsdl)");
	}
}

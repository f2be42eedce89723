/*
 * Loads the cabinet name, user name, password and login retry count from a classpath properties
 * file once, on the first getInstance call, and keeps them in public fields for the rest of the
 * run.
 */
package com.garlevel.cclpp.utils;

import java.io.InputStream;
import java.util.Properties;

/**
 * 
 * @Description Service settings read from com/garlevel/cclpp/config/CCLConfig.properties
 *
 */
public class CCLConfigurations 
{
	private static CCLConfigurations instance;
	public String CabinetName;
	public String UserName;
	public String Password;
	public int loginCount;

	private CCLConfigurations()
	{
		Properties properties = new Properties();
		try (InputStream in = CCLConfigurations.class.getResourceAsStream("/com/garlevel/cclpp/config/CCLConfig.properties"))
		{
			properties.load(in);
		}
		catch (Exception e)
		{
			// A missing or unreadable file makes getInstance throw IllegalStateException; instance
			// stays null, so the next call tries to load again.
			throw new IllegalStateException("CCLConfig.properties cannot be read", e);
		}
		CabinetName = properties.getProperty("CabinetName");
		UserName = properties.getProperty("UserName");
		Password = properties.getProperty("Password");
		// A missing loginCount counts as 1; a non-numeric value throws NumberFormatException out
		// of the constructor.
		loginCount = Integer.parseInt(properties.getProperty("loginCount", "1").trim());
	}

	public static synchronized CCLConfigurations getInstance()
	{
		if (instance == null)
		{
			instance = new CCLConfigurations();
		}
		return instance;
	}
}

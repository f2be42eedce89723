/*
 * Appends timestamped lines to logs/CCL.log through one PrintWriter. The writer is opened on first
 * use, in append mode, and flushes after each println. Every logMe is static and synchronized on
 * the class, so lines from different threads never interleave.
 */
package com.garlevel.cclpp.logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * @Description File log of the service: timestamped lines in logs/CCL.log, level 1 info and 2 error
 *
 */
public class CCLLogMe 
{
	private static CCLLogMe instance;
	private PrintWriter writer;

	private CCLLogMe()
	{
		try
		{
			new File("logs").mkdirs();
			// If the file cannot be opened, writer stays null and every later logMe writes
			// nothing.
			writer = new PrintWriter(new FileWriter("logs/CCL.log", true), true);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static synchronized CCLLogMe getInstance()
	{
		if (instance == null)
		{
			instance = new CCLLogMe();
		}
		return instance;
	}

	public static synchronized void logMe(int level, String message)
	{
		PrintWriter writer = getInstance().writer;
		if (writer != null)
		{
			writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " "
					+ (level == 2 ? "ERROR" : "INFO ") + " [" + Thread.currentThread().getName() + "] " + message);
		}
	}

	public static synchronized void logMe(int level, Throwable e)
	{
		// The message line comes first, then the stack trace under it; the nested synchronized
		// call re-enters the lock it already holds.
		logMe(level, String.valueOf(e));
		PrintWriter writer = getInstance().writer;
		if (writer != null && e != null)
		{
			e.printStackTrace(writer);
		}
	}
}

package com.zalroren.base.core;

import com.zalroren.base.logs.ResLog;

/**
 * Gives the framework's system-wide services: the configuration and the log.
 */
public final class ResSystem
{
	/** The platform's line separator. */
	public static String lineSeparator = System.lineSeparator();

	/** The configuration, read on first use. */
	private static ResConfig config;

	/** The log. */
	private static final ResLog log = new ResLog();

	private ResSystem()
	{
	}

	/**
	 * Gets the configuration read from persistence.xml.
	 * 
	 * @return the configuration
	 */
	public static synchronized ResConfig getConfig()
	{
		if (config == null)
		{
			config = new ResConfig("persistence.xml");
		}
		return config;
	}

	/**
	 * Gets the log.
	 * 
	 * @return the log
	 */
	public static ResLog getLog()
	{
		return log;
	}
}

package com.zalroren.base.util;

/**
 * A named interval timed by a StopWatch.
 */
public class StopWatchTimeInterval
{
	/** The name. */
	private final String name;

	/** When the interval started, in milliseconds. */
	final long startTime = System.currentTimeMillis();

	/** The elapsed milliseconds, once stopped. */
	long elapsedMillis;

	/**
	 * Instantiates a new interval, started now.
	 * 
	 * @param name
	 *            the name
	 */
	StopWatchTimeInterval(String name)
	{
		this.name = name;
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Gets the elapsed milliseconds.
	 * 
	 * @return the elapsed milliseconds, once stopped
	 */
	public long getElapsedMillis()
	{
		return elapsedMillis;
	}
}

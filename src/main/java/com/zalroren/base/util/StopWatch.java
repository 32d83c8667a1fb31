package com.zalroren.base.util;

import java.util.Vector;

/**
 * Times named intervals and keeps the stopped ones.
 */
public class StopWatch
{
	/** The stopped intervals. */
	private final Vector stoppedIntervals = new Vector();

	/**
	 * Starts an interval.
	 * 
	 * @param name
	 *            the interval's name
	 * @return the interval
	 */
	public StopWatchTimeInterval start(String name)
	{
		return new StopWatchTimeInterval(name);
	}

	/**
	 * Stops an interval and keeps it.
	 * 
	 * @param interval
	 *            the interval
	 */
	public void stop(StopWatchTimeInterval interval)
	{
		interval.elapsedMillis = System.currentTimeMillis() - interval.startTime;
		stoppedIntervals.addElement(interval);
	}

	/**
	 * Gets the stopped intervals.
	 * 
	 * @return the stopped intervals, in the order they stopped
	 */
	public Vector getStoppedIntervals()
	{
		return stoppedIntervals;
	}
}

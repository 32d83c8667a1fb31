package com.zalroren.base.core;

/**
 * The framework's clock: on a daemon thread, posts "ClockTicker: Quarter-hour"
 * every 15 minutes.
 */
public final class ClockTicker implements Runnable
{
	/** The quarter-hour event's name. */
	private static final String QUARTER_HOUR = "ClockTicker: Quarter-hour";

	/** The clock's thread, once started. */
	private static Thread thread;

	private ClockTicker()
	{
	}

	/**
	 * Starts the clock, once.
	 */
	public static synchronized void start()
	{
		if (thread == null)
		{
			thread = new Thread(new ClockTicker(), "ClockTicker");
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Posts the quarter-hour event every 15 minutes.
	 */
	public void run()
	{
		try
		{
			while (true)
			{
				Thread.sleep(15 * 60 * 1000L);
				StaticEventRegistrant.post(new EventInformation(QUARTER_HOUR));
			}
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}

package com.zalroren.base.logs;

import com.zalroren.base.core.ResSystem;

/**
 * Holds back the reports of one class of exception: at most maxReports in each
 * period of periodMinutes, and past that every reportEvery-th one.
 */
public class SingleExceptionThrottle
{
	/** The throttled class of exception. */
	private final Class exceptionClass;

	/** Whether subclasses are throttled too. */
	private boolean includeSubclasses;

	/** The attributes. */
	private ThrottledMessageAttributes attributes;

	/** When the current period started, in milliseconds. */
	private long periodStart;

	/** The reports asked for in the current period. */
	private int count;

	/**
	 * Instantiates a new throttle.
	 * 
	 * @param exceptionClass
	 *            the throttled class of exception
	 */
	public SingleExceptionThrottle(Class exceptionClass)
	{
		this.exceptionClass = exceptionClass;
	}

	/**
	 * Creates a throttle whose attributes are read from the "Exception
	 * Throttling" entry's property name, written enabled,maxReports,
	 * periodMinutes,reportEvery (such as Y,5,10,0); Y,5,10,0 where there is
	 * no such property.
	 * 
	 * @param name
	 *            the property name
	 * @param exceptionClass
	 *            the throttled class of exception
	 * @return the throttle
	 */
	public static SingleExceptionThrottle configureFrom(String name, Class exceptionClass)
	{
		// A value with fewer than four fields throws ArrayIndexOutOfBoundsException, and a
		// non-numeric count throws NumberFormatException. Only Y or YES, in any case, enables the
		// throttle.
		String[] values = ResSystem.getConfig().getProperty("Exception Throttling", name, "Y,5,10,0").split(",");
		String enabled = values[0].trim();
		SingleExceptionThrottle throttle = new SingleExceptionThrottle(exceptionClass);
		throttle.setAttributes(new ThrottledMessageAttributes(name,
				enabled.equalsIgnoreCase("Y") || enabled.equalsIgnoreCase("YES"),
				Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
				Integer.parseInt(values[3].trim())));
		return throttle;
	}

	/**
	 * Sets the attributes.
	 * 
	 * @param attributes
	 *            the attributes
	 */
	public void setAttributes(ThrottledMessageAttributes attributes)
	{
		this.attributes = attributes;
	}

	/**
	 * Gets the attributes.
	 * 
	 * @return the attributes
	 */
	public ThrottledMessageAttributes getAttributes()
	{
		return attributes;
	}

	/**
	 * Sets whether subclasses of the exception class are throttled too.
	 * 
	 * @param includeSubclasses
	 *            true to throttle subclasses
	 */
	public void setIncludeSubclasses(boolean includeSubclasses)
	{
		this.includeSubclasses = includeSubclasses;
	}

	/**
	 * Reports an exception to the log, unless the throttle holds it back.
	 * 
	 * @param excp
	 *            the exception
	 * @param notes
	 *            the notes
	 * @param log
	 *            the log
	 */
	public synchronized void reportException(Throwable excp, String notes, ResLog log)
	{
		// Disabled attributes let every report through. Otherwise only the exact class is
		// throttled, or any instance of it when includeSubclasses is set; other exceptions are
		// always logged.
		boolean throttled = attributes.enabled && (excp.getClass() == exceptionClass
				|| includeSubclasses && exceptionClass.isInstance(excp));
		if (throttled)
		{
			long now = System.currentTimeMillis();
			// periodStart starts at 0, so the first throttled report always opens a period. With
			// periodMinutes 10, a period lasts 600000 ms, and the count restarts after it.
			if (now - periodStart >= attributes.periodMinutes * 60000L)
			{
				periodStart = now;
				count = 0;
			}
			count++;
			// past counts the reports beyond maxReports in this period. With maxReports 5 and
			// reportEvery 3, reports 1 to 5 are logged, 6 and 7 are held back, and 8 is logged
			// (past 3). With reportEvery 0, everything past maxReports is held back.
			int past = count - attributes.maxReports;
			if (past > 0 && (attributes.reportEvery == 0 || past % attributes.reportEvery != 0))
			{
				return;
			}
		}
		log.reportException(excp, notes);
	}
}

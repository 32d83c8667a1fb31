package com.zalroren.base.logs;

import com.zalroren.base.core.ResConfig;

import java.util.Properties;

/**
 * How often a throttled message may be reported.
 */
public class ThrottledMessageAttributes
{
	/** The name of the throttled message. */
	final String name;

	/** Whether the throttle is enabled. */
	final boolean enabled;

	/** The reports that go through in each period. */
	final int maxReports;

	/** The period, in minutes. */
	final int periodMinutes;

	/** Past maxReports, every reportEvery-th one still goes through (0: none). */
	final int reportEvery;

	/** The id that reports are made under. */
	private String reportID;

	/**
	 * Instantiates new throttled message attributes.
	 * 
	 * @param name
	 *            the name
	 * @param enabled
	 *            whether the throttle is enabled
	 * @param maxReports
	 *            the reports that go through in each period
	 * @param periodMinutes
	 *            the period, in minutes
	 * @param reportEvery
	 *            past maxReports, every reportEvery-th report goes through
	 *            (0: none)
	 */
	public ThrottledMessageAttributes(String name, boolean enabled, int maxReports, int periodMinutes, int reportEvery)
	{
		this.name = name;
		this.enabled = enabled;
		this.maxReports = maxReports;
		this.periodMinutes = periodMinutes;
		this.reportEvery = reportEvery;
	}

	/**
	 * Sets the report id.
	 * 
	 * @param reportID
	 *            the report id
	 */
	public void setReportID(String reportID)
	{
		this.reportID = reportID;
	}

	/**
	 * Tells whether a configuration entry exists and has a property with the
	 * given name.
	 * 
	 * @param config
	 *            the configuration
	 * @param entry
	 *            the entry name
	 * @param name
	 *            the property name
	 * @return true, if so
	 */
	public static boolean isExplicitlyConfigured(ResConfig config, String entry, String name)
	{
		Properties section = config.getSection(entry);
		return section != null && section.getProperty(name) != null;
	}
}

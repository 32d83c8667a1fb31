package com.zalroren.base.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers.
 */
public final class DateFunctions
{
	private DateFunctions()
	{
	}

	/**
	 * Adds minutes to a date.
	 * 
	 * @param date
	 *            the date
	 * @param minutes
	 *            the minutes to add
	 * @return a new date
	 */
	public static Date addMinutes(Date date, int minutes)
	{
		return new Date(date.getTime() + minutes * 60000L);
	}

	/**
	 * Formats a date.
	 * 
	 * @param date
	 *            the date
	 * @param pattern
	 *            a SimpleDateFormat pattern
	 * @return the formatted date
	 */
	public static String toString(Date date, String pattern)
	{
		return new SimpleDateFormat(pattern).format(date);
	}
}

package com.zalroren.base.logs;

import com.zalroren.base.core.ResSystem;

/**
 * Debugging output, at the level given by the "Debugging Log" entry's Level:
 * "Errors" prints errors, "Information" prints errors and information;
 * anything else, or none, prints neither.
 */
public final class DebuggingLog
{
	private DebuggingLog()
	{
	}

	/**
	 * Gets the configured level.
	 * 
	 * @return the level
	 */
	private static String getLevel()
	{
		return ResSystem.getConfig().getProperty("Debugging Log", "Level", "").trim();
	}

	/**
	 * Tells whether errors are printed.
	 * 
	 * @return true, if errors are printed
	 */
	public static boolean willPrintErrors()
	{
		return "Errors".equalsIgnoreCase(getLevel()) || willPrintInformation();
	}

	/**
	 * Tells whether information is printed.
	 * 
	 * @return true, if information is printed
	 */
	public static boolean willPrintInformation()
	{
		return "Information".equalsIgnoreCase(getLevel());
	}

	/**
	 * Prints an error to standard error.
	 * 
	 * @param text
	 *            the text
	 */
	public static void printError(String text)
	{
		System.err.println(text);
	}

	/**
	 * Prints information to standard output.
	 * 
	 * @param text
	 *            the text
	 */
	public static void printInformation(String text)
	{
		System.out.println(text);
	}
}

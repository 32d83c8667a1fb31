package com.zalroren.base.util;

/**
 * String helpers.
 */
public final class StringFunctions
{
	private StringFunctions()
	{
	}

	/**
	 * Tells whether a string is null or empty.
	 * 
	 * @param value
	 *            the string
	 * @return true, if null or empty
	 */
	public static boolean isNullOrEmpty(String value)
	{
		return value == null || value.length() == 0;
	}

	/**
	 * Tells whether a string is not empty and holds digits only.
	 * 
	 * @param value
	 *            the string
	 * @return true, if so
	 */
	public static boolean isNumericCharacters(String value)
	{
		if (isNullOrEmpty(value))
		{
			return false;
		}
		for (int i = 0; i < value.length(); i++)
		{
			if (!Character.isDigit(value.charAt(i)))
			{
				return false;
			}
		}
		return true;
	}
}

package com.zalroren.base.exceptions;

import java.sql.SQLException;

/**
 * A checked exception raised by the data-access layer, carrying the database
 * error code.
 */
public class DataException extends Exception
{
	/** The database error code. */
	private final int errorCode;

	/**
	 * Wraps an SQL exception, keeping its message, error code and cause.
	 * 
	 * @param excp
	 *            the SQL exception
	 */
	public DataException(SQLException excp)
	{
		super(excp.getMessage(), excp);
		errorCode = excp.getErrorCode();
	}

	/**
	 * Instantiates a new data exception.
	 * 
	 * @param message
	 *            the message
	 * @param errorCode
	 *            the error code
	 */
	public DataException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Gets the error code.
	 * 
	 * @return the database error code
	 */
	public int getErrorCode()
	{
		return errorCode;
	}
}

package com.zalroren.dataaccess.derby;

import com.zalroren.base.exceptions.DataException;

import java.sql.SQLException;

/**
 * The data exception raised by the DerbyConnector.
 */
public class DerbyException extends DataException
{
	/**
	 * Instantiates a new derby exception.
	 * 
	 * @param excp
	 *            the SQL exception
	 */
	private DerbyException(SQLException excp)
	{
		super(excp);
	}

	/**
	 * Gets a Derby exception that wraps an SQL exception.
	 * 
	 * @param excp
	 *            the SQL exception
	 * @return the derby exception
	 */
	public static DerbyException getInstance(SQLException excp)
	{
		return new DerbyException(excp);
	}
}

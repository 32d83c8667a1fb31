package com.zalroren.dataaccess;

import java.util.Date;

/**
 * The record of a connection handed out: which class created it, and when.
 */
public class DataConnectionEvent
{
	/** The creating class. */
	private final Class creatingClass;

	/** The connection creation time. */
	private final Date creationTime;

	/**
	 * Instantiates a new data connection event.
	 * 
	 * @param creatingClass
	 *            the class that created the connection
	 * @param creationTime
	 *            when the connection was created
	 */
	public DataConnectionEvent(Class creatingClass, Date creationTime)
	{
		this.creatingClass = creatingClass;
		this.creationTime = creationTime;
	}

	/**
	 * Gets the creating class.
	 * 
	 * @return the class that created the connection
	 */
	public Class getCreatingClass()
	{
		return creatingClass;
	}

	/**
	 * Gets the connection creation time.
	 * 
	 * @return when the connection was created
	 */
	public Date getConnectionCreationTime()
	{
		return creationTime;
	}
}

package com.zalroren.dataaccess;

import com.zalroren.base.core.ResSystem;

import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

/**
 * Closes a pooled connection, and its physical connection with it, once the
 * connection handed out from it is closed, so that releasing that connection
 * leaves no physical connection open.
 */
public class PooledConnectionCloser implements ConnectionEventListener
{
	/**
	 * Closes the pooled connection whose handed-out connection was closed.
	 * 
	 * @param event
	 *            the event, whose source is the pooled connection
	 */
	public void connectionClosed(ConnectionEvent event)
	{
		// A failure to close is logged, not thrown, because connectionClosed declares no
		// SQLException. The handed-out connection is already closed by then.
		try
		{
			((PooledConnection) event.getSource()).close();
		} catch (SQLException excp)
		{
			ResSystem.getLog().reportException(excp, "While closing a pooled DB connection");
		}
	}

	/**
	 * Leaves the pooled connection to be closed with its handed-out
	 * connection.
	 * 
	 * @param event
	 *            the event
	 */
	public void connectionErrorOccurred(ConnectionEvent event)
	{
	}
}

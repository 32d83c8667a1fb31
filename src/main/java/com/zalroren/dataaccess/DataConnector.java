package com.zalroren.dataaccess;

import com.zalroren.base.collections.ResLoader;
import com.zalroren.base.core.ResSystem;
import com.zalroren.base.exceptions.DataException;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.StringFunctions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * The Class DataConnector.
 */
public abstract class DataConnector
{
	/** The prefix uuid:. */
	public static final String RES_UUID_PREFIX = "uuid:";

	/** The Constant DEFAULT_IMPL default connector implementation. */
	private static final String DEFAULT_IMPL = "com.zalroren.dataaccess.derby.DerbyConnector";

	/**
	 * return the persistence.xml configuration entry. If overwritten, may
	 * override the default configuration, provided by dataconnector.
	 * 
	 * @return the entry Configuration
	 */
	public String getEntryConfig()
	{
		return entryConfig;
	}

	/**
	 * Sets the entry Configuration.
	 * 
	 * @param entry
	 *            the config entry for this dataconnector.
	 */
	public void setEntryConfig(String entry)
	{
		entryConfig = entry;
	}

	/** The entry config. */
	private String	entryConfig				= "Database Connection";

	/** Cache of connector classes, keyed by class name. */
	public static Hashtable	map						= new Hashtable(5);

	/** The connector. */
	private ResConnector	connector;

	/**
	 * Gets the connector class.
	 * 
	 * @return the connector class. it is specified in persistence.xml as a
	 *         configuration
	 */
	public Class getConnectorClass()
	{
		String className = ResSystem.getConfig().getProperty(getEntryConfig(),
				"ConnectorImpl", DEFAULT_IMPL);
		Class cls = null;
		if (ResSystem.getConfig().getSection("Debugging Log") != null
				&& DebuggingLog.willPrintInformation())
		{
			DebuggingLog
					.printInformation(new StringBuffer(
							"connector Implementation = ").append(className)
							.toString());
		}
		try
		{
			Object entry = map.get(className);
			if (entry == null)
			{
				cls = ResLoader.getClassForName(className);
				map.put(className, cls);
			} else
			{
				cls = (Class) entry;
			}
			
		} catch (ClassNotFoundException e)
		{
			if (ResSystem.getConfig().getSection("Debugging Log") != null
					&& DebuggingLog.willPrintErrors())
			{
				DebuggingLog
						.printError(new StringBuffer(
								"The specified connector class '").append(
								className).append(
								"' was not found in classpath.").toString());
			}
			ResSystem.getLog().reportException(
					e,
					new StringBuffer("The specified connector class '").append(
							className)
							.append("' was not found in classpath.")
							.toString());
		}

		return cls;
	}

	/**
	 * Creates the connector.
	 */
	protected void createConnector()
	{
		if (connector != null)
			return;

		try
		{
			connector = (ResConnector) getConnectorClass().newInstance();
			if (!StringFunctions.isNullOrEmpty(getEntryConfig()))
				connector.setConfigurationEntry(getEntryConfig());
		} catch (Exception e)
		{
			if (ResSystem.getConfig().getSection("Debugging Log") != null
					&& DebuggingLog.willPrintErrors())
			{
				DebuggingLog
						.printError(new StringBuffer(
								"Exception while attempting to instantiate the implementation of connector: ")
								.append(getConnectorClass().getName()).append(
										"\n").append(e.getMessage())
								.toString());
			}



			ResSystem
					.getLog()
					.reportException(
							e,
							new StringBuffer(
									"Exception while attempting to instantiate the implementation of connector: ")
									.append(getConnectorClass().getName())
									.append("\n").append(e.getMessage())
									.toString());
		}
	}

	/**
	 * Gets the database connection.
	 * 
	 * @return the database connection
	 * @throws DataException
	 *             the data exception
	 */
	public Connection createConnection() throws DataException
	{
		return connector.createConnection();
	}

	/**
	 * Reset configuration.
	 * 
	 * @param bReset
	 *            the b reset
	 */
	public void resetConfiguration(boolean bReset)
	{
		connector.setResetConfiguration(bReset);
	}

	/**
	 * Release connection.
	 */
	public void releaseConnection()
	{
		connector.releaseConnection();
	}

	/**
	 * Execute delete.
	 * 
	 * @param pStmt
	 *            the prepared statement
	 * @throws DataException
	 *             the data exception
	 */
	public void executeDelete(PreparedStatement pStmt) throws DataException
	{
		connector.executeDelete(pStmt);
	}

	/**
	 * Execute insert.
	 * 
	 * @param pStmt
	 *            the prepared statement
	 * @throws DataException
	 *             the data exception
	 */
	public void executeInsert(PreparedStatement pStmt) throws DataException
	{
		connector.executeInsert(pStmt);
	}

	/**
	 * Execute select.
	 * 
	 * @param pStmt
	 *            the prepared statement
	 * @throws DataException
	 *             the data exception
	 */
	public void executeSelect(PreparedStatement pStmt) throws DataException
	{
		connector.executeSelect(pStmt);
	}

	/**
	 * Execute update.
	 * 
	 * @param pStmt
	 *            the prepared statement
	 * @throws DataException
	 *             the data exception
	 */
	public void executeUpdate(PreparedStatement pStmt) throws DataException
	{
		connector.executeUpdate(pStmt);
	}

	/**
	 * Commit.
	 * 
	 * @throws DataException
	 *             the data exception
	 */
	public void commit() throws DataException
	{
		connector.commit();
	}

	/**
	 * Rollback.
	 * 
	 * @throws DataException
	 *             the data exception
	 */
	public void rollback() throws DataException
	{
		connector.rollback();
	}

	/**
	 * Gets the database connection.
	 * 
	 * @return the Connection
	 */
	public Connection getDatabaseConnection()
	{
		return connector.getDatabaseConnection();
	}

	/**
	 * Sets the database connection.
	 * 
	 * @param conn
	 *            the new database connection
	 */
	public void setDatabaseConnection(Connection conn)
	{
		connector.setDatabaseConnection(conn);
	}

	/**
	 * Throw exception.
	 * 
	 * @param excp
	 *            the SQL exception
	 * @throws DataException
	 *             the data exception
	 */
	public void throwException(SQLException excp) throws DataException
	{
		throw new DataException(excp);
	}

}

package com.zalroren.dataaccess;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.exceptions.DataException;
import com.zalroren.base.util.DESEncryption;
import com.zalroren.base.util.StringFunctions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * The Class ResConnector.
 */
public abstract class ResConnector
{
	/** Whether the configuration should be re-read. */
	private boolean	resetConfiguration = false;

	/** The Constant CONFIG_DB_CONNECTION_MODE. */
	protected final static String		CONFIG_DB_CONNECTION_MODE	= "DB.ConnectMode";

	/** The Constant CONFIG_DB_DRIVER_CLASS. */
	protected final static String		CONFIG_DB_DRIVER_CLASS		= "DB.DriverClass";

	/** The Constant CONFIG_DRIVER_TYPE. */
	protected final static String		CONFIG_DRIVER_TYPE			= "DB.DriverType";

	/** The Constant CONFIG_DB_URL. */
	protected final static String		CONFIG_DB_URL				= "DB.URL";

	/** The Constant CONFIG_DB_PASSWORD. */
	protected final static String		CONFIG_DB_PASSWORD			= "DB.Password";

	/** The Constant CONFIG_DB_USERID. */
	protected final static String		CONFIG_DB_USERID			= "DB.UserId";

	/** The Constant CONFIG_USE_DATA_SOURCES. */
	protected final static String		CONFIG_USE_DATA_SOURCES		= "DB.UseDataSources";

	
	/** The Constant CONFIG_USE_JNDI. */
	protected final static String		CONFIG_USE_JNDI				= "DB.UseJNDI";

	
	/** The Constant CONFIG_JNDI_NAME. */
	protected final static String		CONFIG_JNDI_NAME			= "DB.JNDIName";

	
	/** The Constant CONFIG_USE_POOLING. */
	protected final static String		CONFIG_USE_POOLING			= "DB.UseConnectionPooling";

	/** The Constant CONFIG_DB_SERVER_NAME. */
	protected final static String		CONFIG_DB_SERVER_NAME		= "DB.ServerName";

	/** The Constant CONFIG_DB_PORT_NUMBER. */
	protected final static String		CONFIG_DB_PORT_NUMBER		= "DB.PortNumber";

	/** The Constant CONFIG_DB_DATABASE_NAME. */
	protected final static String		CONFIG_DB_DATABASE_NAME		= "DB.DataBaseName";

	/** The Constant CONFIG_DATASOURCE_NAME. */
	protected final static String		CONFIG_DATASOURCE_NAME		= "DB.DataSourceName";

	/** The Constant CONFIG_DATASOURCE_DRIVER. */
	protected final static String		CONFIG_DATASOURCE_DRIVER	= "DB.DatasourceDriver";

	/** The Constant CONFIG_DB_MAX_CONNECTION. */
	protected final static String		CONFIG_DB_MAX_CONNECTION	= "DB.MaxConnection";

	/** The lock. */
	protected static final Object		LOCK						= new Object();

	/** The connect mode. */
	private String						connectMode;

	/** The database driver class. */
	private String						databaseDriverClass;

	/** The datasource driver class. */
	private String						datasourceDriverClass;

	/** The connection properties. */
	private Properties					connectionProperties;

	/** The database user id. */
	private String						databaseUserID;

	/** The database password. */
	private String						databasePassword;

	/** The database url. */
	private String						databaseURL;

	/** The driver type. */
	private int							driverType	= 0;

	/** The data sources, cached by configuration entry. */
	private static Hashtable			dataSources	= new Hashtable(5);
	/** The config entry. */
	private String configurationEntry = "Database Connection";
	/**
	 * Gets the configuration entry.
	 * 
	 * @return the configuration entry
	 */
	public String getConfigurationEntry()
	{
		return configurationEntry;
	}

	/**
	 * Sets the configuration entry.
	 * 
	 * @param entry
	 *            the new configuration entry
	 */
	public void setConfigurationEntry(String entry)
	{
		// Changing the entry switches the data source cache key at once. Values the lazy getters
		// have already read still come from the old section.
		configurationEntry = entry;
	}

	/**
	 * Gets the initial connection properties from the configuration section.
	 * 
	 * @return the initial connection properties
	 */
	protected Properties getInitialConnectionProperties()
	{
		return ResSystem.getConfig().getSection(getConfigurationEntry());
	}

	/**
	 * Gets the connection properties.
	 * 
	 * @return the connection properties
	 */
	protected Properties getConnectionProperties()
	{
		if (connectionProperties == null)
		{
			// The first call fixes the properties for this instance. Subclasses can supply another
			// source by overriding getInitialConnectionProperties.
			connectionProperties = getInitialConnectionProperties();
		}
		return connectionProperties;
	}

	/**
	 * Gets the connect mode.
	 * 
	 * @return the connect mode
	 */
	protected String getConnectMode()
	{
		if (connectMode == null)
		{
			// Properties.getProperty returns null for a missing key, so this key must be
			// configured or trim throws NullPointerException. The other trimmed getters behave the
			// same way.
			connectMode = getConnectionProperties().getProperty(
					CONFIG_DB_CONNECTION_MODE).trim();
		}

		return connectMode;
	}

	/**
	 * Use embedded client.
	 * 
	 * @return true, if successful
	 */
	protected boolean useEmbeddedClient()
	{
		// Mode names are compared without regard to case. Any other value matches none of the
		// three mode checks.
		return "Embedded".equalsIgnoreCase(getConnectMode());
	}

	/**
	 * Use derby client.
	 * 
	 * @return true, if successful
	 */
	protected boolean useDerbyClient()
	{
		return "derbyclient".equalsIgnoreCase(getConnectMode());
	}

	/**
	 * Use JCC client.
	 * 
	 * @return true, if successful
	 */
	protected boolean useJCCClient()
	{
		return "jcc".equalsIgnoreCase(getConnectMode());
	}

	/**
	 * Gets the database driver class.
	 * 
	 * @return the database driver class
	 */
	protected String getDatabaseDriverClass()
	{
		if (databaseDriverClass == null)
		{
			databaseDriverClass = getConnectionProperties().getProperty(
					CONFIG_DB_DRIVER_CLASS).trim();
		}

		return databaseDriverClass;
	}

	/**
	 * Gets the data source driver class.
	 * 
	 * @return the data source driver class
	 */
	protected String getDataSourceDriverClass()
	{
		if (datasourceDriverClass == null)
		{
			datasourceDriverClass = getConnectionProperties().getProperty(
					CONFIG_DATASOURCE_DRIVER).trim();
		}

		return datasourceDriverClass;
	}

	/**
	 * Gets the database password.
	 * 
	 * @return the database password
	 */
	protected String getDatabasePassword()
	{
		if (databasePassword == null)
		{
			// The password is decrypted once and then kept in plain form. When the key is empty,
			// the configured value is used exactly as it stands.
			databasePassword = getConnectionProperties().getProperty(
					CONFIG_DB_PASSWORD).trim();

			// decrypt only once, when the password is first read
			if(!StringFunctions.isNullOrEmpty(databasePassword) && !StringFunctions.isNullOrEmpty(getPWDKey()))
				databasePassword = DESEncryption.unencrypt16(databasePassword,getPWDKey());
		}
			
		return databasePassword;
	}
	/**
	 * Gets the PWD key.
	 * 
	 * @return the PWD key
	 */
	protected String getPWDKey()
	{
		// The key is read from the configuration section on every call, not from the cached
		// properties, so overriding getConnectionProperties does not change where it comes from.
		return getInitialConnectionProperties().getProperty("PasswdKey");
	}

	/**
	 * Gets the driver type.
	 * 
	 * @return the driver type
	 */
	protected int getDriverType()
	{
		// Zero means "not yet read", so a configured value of 0 is fetched again on each call. A
		// missing key gives 4.
		if (driverType == 0)
		{
			driverType = ResSystem.getConfig().getIntegerProperty(
					getConfigurationEntry(), CONFIG_DRIVER_TYPE, 4);
		}

		return driverType;
	}

	/**
	 * Gets the database URL.
	 * 
	 * @return the database URL
	 */
	protected String getDatabaseURL()
	{
		// While reset is set, the URL is read again on every call. It is read from the cached
		// properties object, so only changes made to that object show up.
		if (databaseURL == null || this.isResetConfiguration())
		{
			databaseURL = getConnectionProperties().getProperty(CONFIG_DB_URL)
					.trim();
		}

		return databaseURL;
	}

	/**
	 * Gets the database user id.
	 * 
	 * @return the database user id
	 */
	protected String getDatabaseUserID()
	{
		if (databaseUserID == null)
		{
			databaseUserID = getConnectionProperties().getProperty(
					CONFIG_DB_USERID).trim();
		}

		return databaseUserID;
	}

	/**
	 * Use connection pooling.
	 * 
	 * @return true, if successful
	 */
	protected boolean useConnectionPooling()
	{
		// This setting is read on every call, not cached. Only Y or YES, in any case, enable
		// pooling.
		String value = getConnectionProperties().getProperty(
				CONFIG_USE_POOLING, "N");
		if (value.equalsIgnoreCase("Y"))
		{
			return true;
		}

		return value.equalsIgnoreCase("YES");
	}

	/** The use data sources. */
	private String	useDataSources	= null;

	/**
	 * Use data sources.
	 * 
	 * @return true, if successful
	 */
	protected boolean useDataSources()
	{
		// An empty cached value counts as unset, so an empty setting is read again on each call.
		// Only Y or YES, in any case, enable data sources.
		if (StringFunctions.isNullOrEmpty(useDataSources))
		{
			useDataSources = getConnectionProperties().getProperty(
					CONFIG_USE_DATA_SOURCES, "N");
		}

		if (useDataSources.equalsIgnoreCase("Y"))
		{
			return true;
		}

		return useDataSources.equalsIgnoreCase("YES");
	}

	/** The use JNDI. */
	private String	useJNDI	= null;

	/**
	 * Use JNDI.
	 * 
	 * @return true, if successful
	 */
	protected boolean useJNDI()
	{
		if (StringFunctions.isNullOrEmpty(useJNDI))
		{
			useJNDI = getConnectionProperties().getProperty(
					CONFIG_USE_JNDI, "N");
		}

		if (useJNDI.equalsIgnoreCase("Y"))
		{
			return true;
		}

		return useJNDI.equalsIgnoreCase("YES");
	}

	/** The jndi name. */
	private String jndiName = null;
	
	/**
	 * Gets the jNDI name.
	 * 
	 * @return the jNDI name
	 */
	protected String getJNDIName()
	{
		if (StringFunctions.isNullOrEmpty(jndiName))
		{
			// When the key is absent the name is "N", and getConnection looks up that name.
			jndiName = getConnectionProperties().getProperty(
					CONFIG_JNDI_NAME, "N");
		}
		return jndiName;
	}	
	/**
	 * Create a connection.
	 * 
	 * @return the database connection
	 * @throws DataException
	 *             the data exception
	 */
	public abstract Connection createConnection() throws DataException;

	/**
	 * Release the database connection.
	 */
	public abstract void releaseConnection();

	/**
	 * Execute delete.
	 * 
	 * @param pStmt
	 *            the prepared statement
	 * @throws DataException
	 *             the data exception
	 */
	public abstract void executeDelete(PreparedStatement pStmt)
			throws DataException;

	/**
	 * Execute insert.
	 * 
	 * @param pStmt
	 *            the prepared statement
	 * @throws DataException
	 *             the data exception
	 */
	public abstract void executeInsert(PreparedStatement pStmt)
			throws DataException;

	/**
	 * Execute select.
	 * 
	 * @param pStmt
	 *            the prepared statement
	 * @throws DataException
	 *             the data exception
	 */
	public abstract void executeSelect(PreparedStatement pStmt)
			throws DataException;

	/**
	 * Execute update.
	 * 
	 * @param pStmt
	 *            the prepared statement
	 * @throws DataException
	 *             the data exception
	 */
	public abstract void executeUpdate(PreparedStatement pStmt)
			throws DataException;

	/**
	 * Commit.
	 * 
	 * @throws DataException
	 *             the data exception
	 */
	public abstract void commit() throws DataException;

	/**
	 * Rollback.
	 * 
	 * @throws DataException
	 *             the data exception
	 */
	public abstract void rollback() throws DataException;

	/**
	 * Gets the database connection.
	 * 
	 * @return the database connection
	 */
	public abstract Connection getDatabaseConnection();

	/**
	 * Sets the database connection.
	 * 
	 * @param connection
	 *            the new database connection
	 */
	public abstract void setDatabaseConnection(Connection connection);

	/**
	 * Checks if is reset configuration.
	 * 
	 * @return true, if is reset configuration
	 */
	public boolean isResetConfiguration()
	{
		return resetConfiguration;
	}

	/**
	 * Sets the reset configuration.
	 * 
	 * @param resetConfiguration
	 *            the new reset configuration
	 */
	public void setResetConfiguration(boolean resetConfiguration)
	{
		this.resetConfiguration = resetConfiguration;
	}
	
	/**
	 * Gets a connection from the JNDI data source, looking it up and caching
	 * it on first use.
	 * 
	 * @return the connection
	 * @throws NamingException
	 *             if the JNDI lookup fails
	 * @throws SQLException
	 *             if the data source cannot supply a connection
	 */
	public Connection getConnection() throws NamingException, SQLException
	{
		// The lookup runs only when no data source is cached for the current configuration entry.
		// The static map shares one data source among all connectors that use the same entry, so
		// later calls skip JNDI.
		if (getCachedDataSource() == null)
		{
			Context ctx = new InitialContext();
			// The bound object must be a DataSource, or the cast throws ClassCastException.
			DataSource ds = (DataSource) ctx.lookup(getJNDIName());
			setCachedDataSource(ds);
		}
		return getCachedDataSource().getConnection();
	}
	
	/**
	 * Gets the data source cached for the configuration entry.
	 * 
	 * @return the cached data source
	 */
	protected DataSource getCachedDataSource()
	{
		return (DataSource) dataSources.get(getConfigurationEntry());
	}
	
	/**
	 * Sets the data source cached for the configuration entry.
	 * 
	 * @param newDataSource the new cached data source
	 */
	protected void setCachedDataSource(DataSource newDataSource)
	{
		// Hashtable rejects null keys and values, so a null entry name or a null data source here
		// throws NullPointerException.
		dataSources.put(getConfigurationEntry(), newDataSource);
	}
}

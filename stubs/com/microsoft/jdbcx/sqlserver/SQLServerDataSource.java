/*
 * STAND-IN, not the real class: the old SQL Server 2000 JDBC driver's
 * com.microsoft.jdbcx.sqlserver.SQLServerDataSource is not served. This class
 * extends mssql-jdbc's SQLServerConnectionPoolDataSource, which does the real
 * work, and adds only the two setters that SQLServerConnector calls and
 * mssql-jdbc lacks.
 */
package com.microsoft.jdbcx.sqlserver;

import com.microsoft.sqlserver.jdbc.SQLServerConnectionPoolDataSource;

/**
 * Stand-in for the old driver's pooling data source.
 */
public class SQLServerDataSource extends SQLServerConnectionPoolDataSource
{
	/** The data source's name. */
	private String dataSourceName;

	/** The host process id reported by the client. */
	private int hostProcess;

	/**
	 * Sets the data source's name.
	 * 
	 * @param dataSourceName
	 *            the name
	 */
	public void setDataSourceName(String dataSourceName)
	{
		this.dataSourceName = dataSourceName;
	}

	/**
	 * Sets the host process id.
	 * 
	 * @param hostProcess
	 *            the host process id
	 */
	public void setHostProcess(int hostProcess)
	{
		this.hostProcess = hostProcess;
	}
}

/*
 * Tests run in name order: each broken entry is rejected, the DriverManager round trip leaves row
 * "2 b" in jobs, both DataSource entries are refused, and a select through the two-argument
 * executeSelect reads that row back.
 */
package com.zalroren.dataaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.microsoft.jdbcx.sqlserver.SQLServerDataSource;
import com.zalroren.base.exceptions.DataException;
import com.zalroren.dataaccess.sqlserver.SQLServerConnector;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * SQLServerConnector: DriverManager mode with embedded Derby standing in for
 * the SQL Server; DataSource mode, plain and pooled, against 127.0.0.1 port 1,
 * where nothing listens. The rules run first: the data source, once built, is
 * cached.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SQLServerConnectorTest
{
	@Test
	public void checksDataSourceSettings() throws Exception
	{
		Db.assertIllegalState("SQLServer No Name");
		Db.assertIllegalState("SQLServer Port Not Numeric");
		Db.assertIllegalState("SQLServer Max Not Numeric");
	}

	@Test
	public void driverManagerModeCommitsRollsBackAndReleases() throws Exception
	{
		Db.roundTrip("SQLServer DriverManager", "jobs");
	}

	@Test
	public void refusedConnectionComesBackAsDataExceptionPlainAndPooled() throws Exception
	{
		Db.assertRefused("SQLServer DataSource");
		SQLServerConnector connector = new SQLServerConnector();
		connector.setConfigurationEntry("SQLServer DataSource");
		SQLServerDataSource built = (SQLServerDataSource) connector.getCachedDataSource();
		assertEquals("127.0.0.1", built.getServerName());
		assertEquals(1, built.getPortNumber());
		Db.assertRefused("SQLServer Pooled");
	}

	@Test
	public void selectGivenItsSqlTextReturnsTheRows() throws Exception
	{
		// A local subclass calls the overload of executeSelect that takes the SQL text and returns
		// the ResultSet.
		class Selecting extends SQLServerConnector
		{
			ResultSet select(PreparedStatement statement, String sql) throws DataException
			{
				return executeSelect(statement, sql);
			}
		}
		Selecting connector = new Selecting();
		connector.setConfigurationEntry("SQLServer DriverManager");
		String sql = "SELECT name FROM jobs";
		ResultSet rows = connector.select(connector.createConnection().prepareStatement(sql), sql);
		// The row read is "b", committed earlier by the round trip, so this test depends on
		// running after driverManagerModeCommitsRollsBackAndReleases.
		assertTrue(rows.next());
		assertEquals("b", rows.getString(1));
		connector.commit();
		connector.releaseConnection();
	}
}

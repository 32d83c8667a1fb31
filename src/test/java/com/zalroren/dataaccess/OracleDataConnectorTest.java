package com.zalroren.dataaccess;

import com.zalroren.dataaccess.oracle.OracleDataConnector;

import oracle.jdbc.pool.OracleDataSource;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * OracleDataConnector: DriverManager mode with embedded Derby standing in for
 * the Oracle server; DataSource mode with the OracleDataSource looked up by
 * JNDI, against 127.0.0.1 port 1, where nothing listens. The rules run
 * first: the data source, once looked up, is cached.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OracleDataConnectorTest
{
	/**
	 * By name order, the settings checks run first, and refused... runs last.
	 */
	@Test
	public void checksDataSourceSettings() throws Exception
	{
		Db.assertIllegalState("Oracle No Name");
		Db.assertIllegalState("Oracle No Factory");
	}

	@Test
	public void driverManagerModeCommitsRollsBackAndReleases() throws Exception
	{
		Db.roundTrip("Oracle DriverManager", "jobs");
	}

	@Test
	public void refusedConnectionOfTheLookedUpDataSourceComesBackAsDataException() throws Exception
	{
		// Nothing listens on port 1, so getting a connection fails with an SQLException.
		OracleDataSource dataSource = new OracleDataSource();
		dataSource.setURL("jdbc:oracle:thin:@127.0.0.1:1/jobs");
		dataSource.setUser("app");
		dataSource.setPassword("app");
		// BOUND is static, so this binding stays for later tests in the same JVM.
		TestContextFactory.BOUND.put("jdbc/oracle", dataSource);
		Db.assertRefused("Oracle DataSource");
	}

	@Test
	public void openConnectionUnreleasedPastTheTimeLimitIsNoLongerTracked() throws Exception
	{
		// The DriverManager entry is used because it can connect.
		Db.assertUnreleasedConnectionDropped(OracleDataConnector.class, "Oracle DriverManager");
	}
}

/*
 * Runs the round trip through the MySQL DriverManager entry, then checks that a connection left
 * open past its time limit is dropped from the connector's tracking table.
 */
package com.zalroren.dataaccess;

import com.zalroren.dataaccess.mysql.MySQLConnector;

import org.junit.Test;

/**
 * MySQLConnector in DriverManager mode against MariaDB on 127.0.0.1:3306.
 */
public class MySQLDriverManagerTest
{
	@Test
	public void committedRowsAreReadBackAndARolledBackInsertIsNot() throws Exception
	{
		Db.roundTrip("MySQL DriverManager", "driver_manager_jobs");
	}

	@Test
	public void openConnectionUnreleasedPastTheTimeLimitIsNoLongerTracked() throws Exception
	{
		Db.assertUnreleasedConnectionDropped(MySQLConnector.class, "MySQL DriverManager");
	}
}

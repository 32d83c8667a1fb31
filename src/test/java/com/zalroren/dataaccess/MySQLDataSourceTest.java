package com.zalroren.dataaccess;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * MySQLConnector in DataSource mode against MariaDB on 127.0.0.1:3306. The
 * rules run first: the data source, once built, is cached in a static field.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MySQLDataSourceTest
{
	/**
	 * This runs second, since "checks" sorts before "committed". The table name differs from the
	 * other MySQL tests on the same server.
	 */
	@Test
	public void committedRowsAreReadBackAndARolledBackInsertIsNot() throws Exception
	{
		Db.roundTrip("MySQL DataSource", "data_source_jobs");
	}

	@Test
	public void checksDataSourceSettings() throws Exception
	{
		Db.assertIllegalState("MySQL No Name");
		Db.assertIllegalState("MySQL Port Not Numeric");
		Db.assertIllegalState("MySQL Max Not Numeric");
	}
}

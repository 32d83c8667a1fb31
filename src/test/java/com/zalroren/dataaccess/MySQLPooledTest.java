package com.zalroren.dataaccess;

import org.junit.Test;

/**
 * MySQLConnector in DataSource mode with connection pooling, against MariaDB
 * on 127.0.0.1:3306.
 */
public class MySQLPooledTest
{
	@Test
	public void committedRowsAreReadBackAndARolledBackInsertIsNot() throws Exception
	{
		Db.roundTrip("MySQL Pooled", "pooled_jobs");
	}
}

/*
 * Two tests run in name order: a pooled round trip, then a check that releasing a pooled
 * connection ends its server session.
 */
package com.zalroren.dataaccess;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * MySQLConnector in DataSource mode with connection pooling, against MariaDB
 * on 127.0.0.1:3306. The plain data source of another entry is built first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MySQLPooledTest
{
	@Test
	public void committedRowsAreReadBackAndARolledBackInsertIsNot() throws Exception
	{
		DataConnector plain = Db.connector("MySQL DataSource");
		plain.createConnection();
		plain.releaseConnection();
		Db.roundTrip("MySQL Pooled", "pooled_jobs");
	}

	@Test
	public void releasingTheConnectionEndsItsServerSession() throws Exception
	{
		DataConnector db = Db.connector("MySQL Pooled");
		// CONNECTION_ID() gives the server's id for this session, which is looked up later in the
		// process list.
		ResultSet session = db.createConnection().createStatement().executeQuery("SELECT CONNECTION_ID()");
		session.next();
		long id = session.getLong(1);
		db.releaseConnection();

		DataConnector watcher = Db.connector("MySQL Pooled");
		watcher.createConnection();
		long open = 1;
		// open starts at 1, so the body runs at least once; the check repeats up to 50 times, with
		// a 100 ms sleep in the update clause, so about five seconds.
		for (int i = 0; i < 50 && open > 0; i++, Thread.sleep(100))
		{
			ResultSet count = Db.statement(watcher, "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE ID = ?", id)
					.executeQuery();
			count.next();
			open = count.getLong(1);
		}
		watcher.releaseConnection();
		assertEquals(0, open);
	}
}

package com.zalroren.dataaccess;

import static org.junit.Assert.assertEquals;

import javax.naming.Context;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.junit.Test;

/**
 * DerbyConnector in JNDI mode: its entry has no URL, so the connection can
 * only come from the DataSource bound under DB.JNDIName.
 */
public class DerbyJndiTest
{
	@Test
	public void connectionComesFromTheDataSourceBoundUnderTheJndiName() throws Exception
	{
		// New InitialContexts use TestContextFactory once this property is set, so it must be set
		// before any lookup.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestContextFactory.class.getName());
		// Two names are bound so the entries can be told apart. "create" makes each in-memory
		// database on its first connection.
		TestContextFactory.BOUND.put("jdbc/jobs", dataSource("memory:jndi"));
		TestContextFactory.BOUND.put("jdbc/other", dataSource("memory:other"));

		Db.roundTrip("Derby JNDI", "jobs");
		// The entry's JNDI name picks the data source: the Other entry reaches memory:other.
		assertEquals("jdbc:derby:memory:other", url("Derby JNDI Other"));
		// The URL-based entry still reaches its own database.
		assertEquals("jdbc:derby:memory:jobs", url("Database Connection"));
	}

	private static EmbeddedDataSource dataSource(String databaseName)
	{
		EmbeddedDataSource dataSource = new EmbeddedDataSource();
		dataSource.setDatabaseName(databaseName);
		dataSource.setCreateDatabase("create");
		return dataSource;
	}

	/** The URL of the database that a connection through the entry reaches. */
	private static String url(String entry) throws Exception
	{
		DataConnector db = Db.connector(entry);
		String url = db.createConnection().getMetaData().getURL();
		db.releaseConnection();
		return url;
	}
}

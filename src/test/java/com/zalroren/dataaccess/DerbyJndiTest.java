package com.zalroren.dataaccess;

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
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestContextFactory.class.getName());
		EmbeddedDataSource dataSource = new EmbeddedDataSource();
		dataSource.setDatabaseName("memory:jndi");
		dataSource.setCreateDatabase("create");
		TestContextFactory.BOUND.put("jdbc/jobs", dataSource);

		Db.roundTrip("Derby JNDI", "jobs");
	}
}

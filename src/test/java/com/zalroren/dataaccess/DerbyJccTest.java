/*
 * Connects through the jcc entry and expects the connection's own failure, then reads the
 * connector's data source for that entry and checks its driver settings.
 */
package com.zalroren.dataaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.db2.jcc.DB2SimpleDataSource;
import com.zalroren.dataaccess.derby.DerbyConnector;
import com.zalroren.dataaccess.derby.DerbyException;

import org.junit.Test;

/**
 * DerbyConnector in jcc mode, with no DB2 server on 127.0.0.1.
 */
public class DerbyJccTest
{
	@Test
	public void dataSourceIsBuiltWithItsDriverTypeAndTheConnectionsFailureComesBack() throws Exception
	{
		try
		{
			Db.connector("Derby JCC").createConnection();
			fail("connected with no DB2 server");
		} catch (DerbyException expected)
		{
			// Neither this message nor this error code may come back, and the cause must be a
			// class from the com.ibm.db2.jcc package.
			assertNotEquals("init data source failured.", expected.getMessage());
			assertNotEquals(108, expected.getErrorCode());
			assertTrue(expected.getCause().getClass().getName(),
					expected.getCause().getClass().getName().startsWith("com.ibm.db2.jcc."));
		}
		DerbyConnector connector = new DerbyConnector();
		connector.setConfigurationEntry("Derby JCC");
		DB2SimpleDataSource built = (DB2SimpleDataSource) connector.getCachedDataSource();
		assertEquals(4, built.getDriverType());
		assertEquals("127.0.0.1", built.getServerName());
		assertEquals(1, built.getPortNumber());
	}
}

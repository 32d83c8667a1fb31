package com.zalroren.dataaccess;

import static org.junit.Assert.assertTrue;

import com.zalroren.dataaccess.derby.DerbyException;

import java.net.InetAddress;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * DerbyConnector in DataSource mode, with Derby's ClientDataSource against a
 * network server on 127.0.0.1:1531, not Derby's default port. The rules run
 * first: the data source, once built, is cached in a static field.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DerbyDataSourceTest
{
	private static NetworkServerControl server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = new NetworkServerControl(InetAddress.getByName("127.0.0.1"), 1531);
		server.start(null);
		// start returns before the server listens. The loop pings up to 51 times, 100 ms apart,
		// and rethrows the last failure.
		for (int i = 0;; i++)
		{
			try
			{
				server.ping();
				return;
			} catch (Exception notYet)
			{
				if (i == 50)
					throw notYet;
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		server.shutdown();
	}

	/**
	 * By name, this test sorts before rowCommitted..., so bad settings are checked before a good
	 * data source is cached.
	 */
	@Test
	public void checksDataSourceSettings() throws Exception
	{
		Db.assertIllegalState("Derby No Database Name");
		Db.assertIllegalState("Derby No Server Name");
		Db.assertIllegalState("Derby Port Not Numeric");
		// An unknown DataSource driver fails with code 236 as a DerbyException.
		assertTrue(Db.assertConnectFails("Derby Unknown DataSource Driver", 236) instanceof DerbyException);
	}

	@Test
	public void rowCommittedThroughOneConnectorIsReadThroughAnother() throws Exception
	{
		Db.roundTrip("Derby DataSource", "jobs");
	}
}

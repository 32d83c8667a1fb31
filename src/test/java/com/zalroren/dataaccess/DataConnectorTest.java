package com.zalroren.dataaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalroren.dataaccess.derby.DerbyException;

import org.junit.Test;

/**
 * The default connector, DerbyConnector, on embedded Derby in DriverManager
 * mode.
 */
public class DataConnectorTest
{
	@Test
	public void defaultConnectorInsertsUpdatesDeletesSelectsCommitsRollsBackAndReleases() throws Exception
	{
		Db.roundTrip("Database Connection", "jobs");
	}

	@Test
	public void driverManagerErrorsCarryTheirCodes() throws Exception
	{
		assertConnectFails("Unknown Driver", 236);
		assertConnectFails("Unknown URL", 206);
	}

	private static void assertConnectFails(String entry, int errorCode)
	{
		try
		{
			Db.connector(entry).createConnection();
			fail("connected through " + entry);
		} catch (DerbyException expected)
		{
			assertEquals(errorCode, expected.getErrorCode());
		} catch (Exception other)
		{
			throw new AssertionError(other);
		}
	}
}

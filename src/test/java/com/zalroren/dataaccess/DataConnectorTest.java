/*
 * Runs the shared round trip on the default entry, then expects two broken entries to fail with a
 * DerbyException carrying the given error code.
 */
package com.zalroren.dataaccess;

import static org.junit.Assert.assertTrue;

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
		assertTrue(Db.assertConnectFails("Unknown Driver", 236) instanceof DerbyException);
		assertTrue(Db.assertConnectFails("Unknown URL", 206) instanceof DerbyException);
	}
}

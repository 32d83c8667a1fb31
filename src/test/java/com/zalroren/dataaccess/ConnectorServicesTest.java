/*
 * Tests the jobs a connector does besides connecting, on embedded Derby with authentication
 * required. Tests share process-wide state: system properties set once before any test, the global
 * stopwatch registration, static event registrations, and the standard streams, which captured
 * swaps and always restores. Most tests check what lands on standard error or output rather than
 * return values.
 */
package com.zalroren.dataaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalroren.base.core.EventInformation;
import com.zalroren.base.core.GlobalsRegistry;
import com.zalroren.base.core.ResSystem;
import com.zalroren.base.core.StaticEventRegistrant;
import com.zalroren.base.logs.SingleExceptionThrottle;
import com.zalroren.base.util.StopWatch;
import com.zalroren.base.util.StopWatchTimeInterval;
import com.zalroren.dataaccess.derby.DerbyConnector;
import com.zalroren.dataaccess.mysql.MySQLConnector;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs every connector offers beside connecting, through DerbyConnector
 * on embedded Derby with authentication on.
 */
public class ConnectorServicesTest
{
	@BeforeClass
	public static void requireAuthentication()
	{
		// Derby reads these when it boots, so they are set before any test connects; the
		// derby.user properties give each BUILTIN user a password.
		System.setProperty("derby.connection.requireAuthentication", "true");
		System.setProperty("derby.authentication.provider", "BUILTIN");
		System.setProperty("derby.user.app", "app");
		System.setProperty("derby.user.alice", "alice-pw");
	}

	@Test
	public void encryptedPasswordIsDecryptedWithPasswdKey() throws Exception
	{
		DataConnector db = Db.connector("Encrypted Password");
		assertNotNull(db.createConnection());
		db.releaseConnection();
		// A second configuration must fail to connect, and the error code it fails with is
		// checked.
		Db.assertConnectFails("Cipher Without Key", 206);
	}

	@Test
	public void unreleasedConnectionIsReportedAtTheQuarterHourAndNoLongerTracked() throws Exception
	{
		Connection stale = Db.connector("Database Connection").createConnection();
		Connection young = Db.connector("Database Connection").createConnection();
		// Only stale is back-dated, by 31 minutes; young keeps its real allocation time, so the
		// check should drop stale and keep young.
		Date allocatedAt = new Date(System.currentTimeMillis() - 31 * 60000L);
		Hashtable allocated = Db.allocatedAt(DerbyConnector.class, stale, allocatedAt);

		// StaticEventRegistrant.post calls each registered staticNotify on this thread, so the
		// quarter-hour check runs now instead of after ClockTicker's 15-minute sleep.
		String log = captured(true,
				() -> StaticEventRegistrant.post(new EventInformation("ClockTicker: Quarter-hour")));

		// ResLog.note joins severity, id and text with spaces, and the date uses the same pattern
		// as ResLog's entry stamps.
		assertTrue(log, log.contains("E DATCON01 com.zalroren.dataaccess.derby.DerbyConnector has failed to release a "
				+ "BaseConnection originally allocated at "
				+ new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(allocatedAt)));
		assertFalse(allocated.containsKey(stale));
		assertTrue(allocated.containsKey(young));
	}

	@Test
	public void reportsPastMaxReportsInAPeriodAreHeldBack()
	{
		SQLException excp = new SQLException("disk full", "58000", 30000);
		// The chained exception must show up as the numbered second SQL error in the report.
		excp.setNextException(new SQLException("retry", "08001", 7));
		String sep = ResSystem.lineSeparator;

		String derby = captured(true, () -> repeat(3, () -> DerbyConnector.reportException(excp, "saving names")));
		assertTrue(derby, derby.contains("saving names" + sep + "DB ErrorCode: 30000" + sep
				+ "SQL Error (1) - ErrorCode: 30000 SQLState: 58000" + sep + "SQL Error (2) - ErrorCode: 7 SQLState: 08001"));
		// Splitting on the note gives one more piece than its occurrences: 2 reports give 3
		// pieces.
		assertEquals("as Exception Throttling says: Y,2,10,0", 2, derby.split("saving names").length - 1);

		String mysql = captured(true, () -> repeat(6, () -> MySQLConnector.reportException(excp, "saving names")));
		assertEquals("built in: Y,5,10,0", 5, mysql.split("saving names").length - 1);

		// The test expects no such property, so the defaults apply. A new throttle starts with
		// periodStart 0, so the first call opens a period. The sixth call gives past = 1, and
		// reportEvery 0 holds it back.
		SingleExceptionThrottle unconfigured = SingleExceptionThrottle.configureFrom("SQLServerConnector", SQLException.class);
		String defaults = captured(true, () -> repeat(6, () -> unconfigured.reportException(excp, "saving names", ResSystem.getLog())));
		assertEquals("no such property: Y,5,10,0", 5, defaults.split("saving names").length - 1);
	}

	@Test
	public void eachDatabaseAccessIsTimedOnTheRegisteredStopWatch() throws Exception
	{
		StopWatch watch = new StopWatch();
		// Registered before connecting, since the expected intervals start with Connect.
		GlobalsRegistry.register("Globals.Stopwatch", watch);
		DataConnector db = Db.connector("Database Connection");
		db.createConnection();
		Db.createAndCommit(db, "timed");
		Db.rows(db, "timed");
		db.rollback();
		db.releaseConnection();

		List<String> names = new ArrayList<>();
		for (Object interval : watch.getStoppedIntervals())
		{
			// Stripping the common prefix leaves just the operation names to compare in order.
			names.add(((StopWatchTimeInterval) interval).getName().replace("DB access by DerbyConnector - ", ""));
		}
		assertEquals(List.of("Connect", "Update", "Commit", "Insert", "Insert", "Update", "Delete", "Commit", "Select",
				"Rollback", "Disconnect"), names);
	}

	@Test
	public void debuggingLogNamesTheConnectorAndReportsOneNotFound()
	{
		// The connector's class name is expected on standard output, not standard error.
		String out = captured(false, () -> Db.connector("Database Connection"));
		assertTrue(out, out.contains("connector Implementation = com.zalroren.dataaccess.derby.DerbyConnector"));

		String err = captured(true, () ->
		{
			// Any RuntimeException is swallowed so that the report already written to standard
			// error can still be checked.
			try
			{
				Db.connector("Missing Connector");
			} catch (RuntimeException thrownWhileReportingTheMissingClass)
			{
			}
		});
		assertTrue(err, err.contains("The specified connector class 'org.example.NoSuchConnector' was not found in classpath."));
	}

	private static void repeat(int times, Runnable action)
	{
		for (int i = 0; i < times; i++)
		{
			action.run();
		}
	}

	/** What the action writes to standard error (or output). */
	private static String captured(boolean standardError, Runnable action)
	{
		PrintStream original = standardError ? System.err : System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// With autoflush on, each println reaches bytes before the stream is read.
		PrintStream capture = new PrintStream(bytes, true);
		if (standardError)
			System.setErr(capture);
		else
			System.setOut(capture);
		try
		{
			action.run();
		} finally
		{
			// Restored in finally so a failing action leaves the stream in place for later tests.
			if (standardError)
				System.setErr(original);
			else
				System.setOut(original);
		}
		return bytes.toString();
	}
}

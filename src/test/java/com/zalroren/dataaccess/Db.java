package com.zalroren.dataaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalroren.base.core.EventInformation;
import com.zalroren.base.core.StaticEventRegistrant;
import com.zalroren.base.exceptions.DataException;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Test helper: a caller's ResDataConnector subclass on a persistence.xml
 * entry, and the jobs run through it.
 */
public final class Db
{
	private Db()
	{
	}

	/** A ResDataConnector subclass whose configuration entry is the given one. */
	public static DataConnector connector(String entry)
	{
		// Only the entry is overridden. Each call gives a new connector with its own connection.
		return new ResDataConnector()
		{
			@Override
			public String getEntryConfig()
			{
				return entry;
			}
		};
	}

	/** Prepares a statement on the connector's connection and binds the parameters. */
	public static PreparedStatement statement(DataConnector db, String sql, Object... params) throws Exception
	{
		// createConnection must come first. After release, getDatabaseConnection is null and this
		// throws NullPointerException.
		PreparedStatement stmt = db.getDatabaseConnection().prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
		{
			// JDBC parameter indexes start at 1.
			stmt.setObject(i + 1, params[i]);
		}
		return stmt;
	}

	/** The rows of a select run through executeSelect, each as "id name". */
	public static List<String> rows(DataConnector db, String table) throws Exception
	{
		PreparedStatement stmt = statement(db, "SELECT id, name FROM " + table + " ORDER BY id");
		// executeSelect leaves its results on the statement, where getResultSet reads them.
		db.executeSelect(stmt);
		List<String> rows = new ArrayList<>();
		try (ResultSet rs = stmt.getResultSet())
		{
			while (rs.next())
			{
				rows.add(rs.getInt(1) + " " + rs.getString(2));
			}
		}
		return rows;
	}

	/** Creates a table and leaves one committed row, "2 b", through insert, update, delete and commit. */
	public static void createAndCommit(DataConnector db, String table) throws Exception
	{
		// The table name is concatenated into the SQL, so it must be a plain identifier. The
		// CREATE TABLE is committed before any row is written.
		db.executeUpdate(statement(db, "CREATE TABLE " + table + " (id INT, name VARCHAR(20))"));
		db.commit();
		db.executeInsert(statement(db, "INSERT INTO " + table + " VALUES (?, ?)", 1, "a"));
		db.executeInsert(statement(db, "INSERT INTO " + table + " VALUES (?, ?)", 2, "x"));
		// Row 2 is renamed from x to b, and row 1 is deleted, so "2 b" is the only committed row.
		db.executeUpdate(statement(db, "UPDATE " + table + " SET name = ? WHERE id = ?", "b", 2));
		db.executeDelete(statement(db, "DELETE FROM " + table + " WHERE id = ?", 1));
		db.commit();
	}

	/**
	 * The whole job on one entry: connect; insert, update, delete, commit; an
	 * insert rolled back; release; then a fresh connection reads back the
	 * committed row only.
	 */
	public static void roundTrip(String entry, String table) throws Exception
	{
		DataConnector db = connector(entry);
		assertNotNull(db.createConnection());
		createAndCommit(db, table);
		db.executeInsert(statement(db, "INSERT INTO " + table + " VALUES (?, ?)", 3, "rolled back"));
		// The uncommitted insert is visible on its own connection before the rollback.
		assertEquals(List.of("2 b", "3 rolled back"), rows(db, table));
		db.rollback();
		db.releaseConnection();
		// Release clears the connection. The rollback that follows must not throw with no
		// connection.
		assertNull(db.getDatabaseConnection());
		db.rollback();

		// A new connector on a new connection sees only what was committed.
		DataConnector fresh = connector(entry);
		fresh.createConnection();
		assertEquals(List.of("2 b"), rows(fresh, table));
		fresh.commit();
		fresh.releaseConnection();
	}

	/** Records the connection in the connector class's allocatedConnections as allocated at the time given; returns that table. */
	public static Hashtable allocatedAt(Class connectorClass, Connection connection, Date allocatedAt) throws Exception
	{
		// The field is static, hence get(null). It is keyed by connection, and each value records
		// the allocation time.
		Field field = connectorClass.getDeclaredField("allocatedConnections");
		field.setAccessible(true);
		Hashtable allocated = (Hashtable) field.get(null);
		allocated.put(connection, new DataConnectionEvent(connectorClass, allocatedAt));
		return allocated;
	}

	/** Asserts that an open connection of the entry, allocated 31 minutes ago, is no longer tracked after the quarter-hour. */
	public static void assertUnreleasedConnectionDropped(Class connectorClass, String entry) throws Exception
	{
		Connection stale = connector(entry).createConnection();
		// The connection was allocated 31 minutes ago, past the limit checked on the quarter-hour
		// tick.
		Hashtable allocated = allocatedAt(connectorClass, stale, new Date(System.currentTimeMillis() - 31 * 60000L));
		StaticEventRegistrant.post(new EventInformation("ClockTicker: Quarter-hour"));
		assertFalse(allocated.containsKey(stale));
		// The test closes the connection itself, since the connector no longer tracks it.
		stale.close();
	}

	/** Asserts that connecting through the entry gives IllegalStateException. */
	public static void assertIllegalState(String entry) throws Exception
	{
		try
		{
			connector(entry).createConnection();
			fail("connected through " + entry);
		} catch (IllegalStateException expected)
		{
		}
	}

	/** Asserts that connecting through the entry gives the refused connection's SQLException as a DataException. */
	public static void assertRefused(String entry) throws Exception
	{
		try
		{
			connector(entry).createConnection();
			fail("connected through " + entry);
		} catch (DataException expected)
		{
			assertTrue(String.valueOf(expected.getCause()), expected.getCause() instanceof SQLException);
		}
	}

	/** Asserts that connecting through the entry gives a DataException with the error code, and returns it. */
	public static DataException assertConnectFails(String entry, int errorCode) throws Exception
	{
		try
		{
			connector(entry).createConnection();
		} catch (DataException expected)
		{
			assertEquals(errorCode, expected.getErrorCode());
			return expected;
		}
		// Reached only when createConnection returns normally. Any other exception propagates.
		throw new AssertionError("connected through " + entry);
	}
}

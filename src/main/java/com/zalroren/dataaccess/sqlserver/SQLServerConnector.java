/*
 * Opens, tracks, times and closes SQL Server JDBC connections for a ResConnector subclass,
 * choosing JNDI, a SQL Server DataSource (pooled or not) or DriverManager according to the
 * connection properties. Each instance holds one current connection in sqlConnection.
 * createConnection sets it and records it with its creation time in the class-wide
 * allocatedConnections table, and releaseConnection closes it, removes that record and clears the
 * field. A quarter-hour clock event reaches staticNotify, which reports and drops records older
 * than thirty minutes. Every database call is wrapped in startTimer/stopTimer against an optional
 * global stopwatch, and SQLExceptions are rethrown as DataException.
 */
package com.zalroren.dataaccess.sqlserver;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.core.StaticEventRegistrant;
import com.zalroren.base.exceptions.DataException;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.logs.SingleExceptionThrottle;
import com.zalroren.base.logs.ThrottledMessageAttributes;
import com.zalroren.base.util.StopWatch;
import com.zalroren.base.util.StopWatchTimeInterval;
import com.zalroren.dataaccess.ResConnector;

/**
 * Commit and rollback act on the instance's current connection, so createConnection (or
 * setDatabaseConnection) must run before them.
 */
public class SQLServerConnector extends ResConnector implements com.zalroren.dataaccess.Commitable
{
	/* Config key for the datasource name */
	private static final String CONFIG_DATASOURCE_NAME           = "DataSrc.Name";
	/* Config key for the DB server name */
	private static final String CONFIG_DB_SERVER_NAME            = "DB.ServerName";
	/* Config key for the port number */
	private static final String CONFIG_DB_PORT_NUMBER            = "DB.PortNumber";
	/* Config key for the database name */
	private static final String CONFIG_DB_BASE_NAME              = "DB.DataBaseName";
	/* Config key for the DB max connection */
	private static final String CONFIG_DB_MAX_CONNECTION         = "DB.MaxConnection";
	//
	// Class level constants
	//---------------------
	private static java.util.Hashtable allocatedConnections  = new java.util.Hashtable(50);
	/**
	 * Age in minutes after which an allocated connection still in allocatedConnections is reported
	 * and forgotten by the quarter-hour check.
	 */
	private static final int TIME_LIMIT_IN_MINUTES           = 30;
	/**
	 * Message id passed to the log when an unreleased connection is reported.
	 */
	private static final String MSGID_UNRELEASED_CONNECTION  = "DATCON01";

	/**
	 * Registrant that routes the "ClockTicker: Quarter-hour" event to staticNotify for this class.
	 */
	private static com.zalroren.base.core.StaticEventRegistrant checkUnreleasedConnections;

	/**
	 * Shared throttle for SQLException reports made through reportException, set up once in the
	 * static initializer.
	 */
	private static SingleExceptionThrottle dataExceptionThrottler;

	private static final String CONFIG_USE_DATA_SOURCES       = "DB.UseDataSources";
	private static final String CONFIG_USE_POOLING            = "DB.UseConnectionPooling";
	//
	// Instance level variables
	//-------------------------
	private java.sql.Connection sqlConnection;
	/**
	 * Interval from the last startTimer call; stopTimer stops this one, so each start must be
	 * paired with a stop before the next start on the same instance.
	 */
	private StopWatchTimeInterval timeInterval = null;
	//
	// Event names used in timer calls
	//---------------------------------------------
	private static final String TIMER_EVENT_CONNECTING     = "Connect";
	private static final String TIMER_EVENT_DISCONNECTING  = "Disconnect";
	private static final String TIMER_EVENT_SELECTING      = "Select";
	private static final String TIMER_EVENT_UPDATING       = "Update";
	private static final String TIMER_EVENT_INSERTING      = "Insert";
	private static final String TIMER_EVENT_DELETING       = "Delete";
	private static final String TIMER_EVENT_COMMITTING     = "Commit";
	private static final String TIMER_EVENT_ROLLINGBACK    = "Rollback";

  /**
   * Constants / Keys
   */
  
  public static final String DB_IP = "ip";
  public static final String DB_NAME = "dbname";
  public static final String DB_PORT = "port";
  public static final String DB_USER_ID = "userId";
  public static final String DB_PASSWORD = "password";
  
	/**
	 * Number of connection attempts to make while re-connecting. Default is 60
	 */
	private static int reconnectionRetryCount;

	/**
	 * Time (in milliseconds) to sleep between 2 connection attempts. Default is 1000 ms
	 */
	private static int reconnectionIntervalTime;

  /**
   * Config key read by getReconnectionIntervalTime under the "Database Connection" section.
   */
  private static final String PROXOOL_RECONNECTION_INTERVAL_TIME = "DB.ReconnectionIntervalTime";

  private static final String PROXOOL_RECONNECTION_RETRY_COUNT = "DB.ReconnectionRetryCount";

  private static String databaseURL;

  private static final String DEFAULT_NET_URL_PREFIX = "jdbc:microsoft:sqlserver://";

static {

  // Registration happens once at class load; if the notify method cannot be found the failure is
  // only logged, and unreleased-connection checks will then not run.
  try {
    checkUnreleasedConnections = new StaticEventRegistrant(SQLServerConnector.class);
    checkUnreleasedConnections.registerInterest( "ClockTicker: Quarter-hour" );
  }
  catch (NoSuchMethodException excp) {
    ResSystem.getLog().reportException(excp, "Should not happen !");
  }

  // An explicit "Exception Throttling" entry for SQLServerConnector in the config takes precedence
  // over the built-in default attributes below.
  boolean isConfigured = ThrottledMessageAttributes.isExplicitlyConfigured( ResSystem.getConfig(), "Exception Throttling", "SQLServerConnector" );
  if (isConfigured) {
    dataExceptionThrottler = SingleExceptionThrottle.configureFrom( "SQLServerConnector", java.sql.SQLException.class );
  }
  else {
    dataExceptionThrottler = new SingleExceptionThrottle(java.sql.SQLException.class);
    dataExceptionThrottler.setAttributes( new ThrottledMessageAttributes( "SQLServerConnector", true, 5, 10, 0 ) );
  }

  // Subclasses of SQLException are throttled too, not only exact SQLException instances.
  dataExceptionThrottler.setIncludeSubclasses(true);

  ThrottledMessageAttributes attributes = dataExceptionThrottler.getAttributes();
  // All throttled reports share one report id, the SQLException class name, whichever
  // configuration branch was taken.
  attributes.setReportID( java.sql.SQLException.class.getName() );

  // Zero marks the value as not yet loaded; the getters read the config on first use.
  reconnectionRetryCount = 0;

  reconnectionIntervalTime = 0;


}

	/**
	 * Return a formatted exception text (including the chain of SQL errors)
	 */
	private static String buildExceptionNotes(java.sql.SQLException excp, String notes) {
		// The buffer is sized from the notes plus room for the appended error lines; a null notes
		// argument just starts the text empty.
		StringBuffer work = null;

		if (notes != null) {
			work = new StringBuffer(notes.length() + 100);
			work.append(notes);
		}
		else {
			work = new StringBuffer(100);
		}

		work.append(com.zalroren.base.core.ResSystem.lineSeparator);
		work.append("DB ErrorCode: ");
		work.append(excp.getErrorCode());

		java.sql.SQLException sqlExcp = excp;
		int index = 0;
		// Walks the getNextException chain, one numbered line per exception; e.g. an exception
		// with one chained cause yields "SQL Error (1)" and "SQL Error (2)" lines, the first
		// repeating the top-level error code.
		while (sqlExcp != null) {
			index += 1;
			work.append(com.zalroren.base.core.ResSystem.lineSeparator);
			work.append("SQL Error (");
			work.append(index);

			work.append(") - ErrorCode: ");
			work.append(sqlExcp.getErrorCode());
			work.append(" SQLState: ");
			work.append(sqlExcp.getSQLState());

			sqlExcp = sqlExcp.getNextException();
		}

		return work.toString();
	}

	/**
	 * Report on connections that had not been released in more than TIME_LIMIT_IN_MINUTES
	 */
	private static void checkUnreleasedConnections() {
		// Takes one timestamp up front so every connection is compared against the same instant.
		java.util.Date now = new java.util.Date();
		java.sql.Connection connection;
		com.zalroren.dataaccess.DataConnectionEvent connectionEvent;

		// Locks the table for the whole scan so createConnection and releaseConnection cannot add
		// or remove entries while it is enumerated.
		synchronized(allocatedConnections) {
			java.util.Enumeration connectionsEnum = allocatedConnections.keys();
			// Stale keys are collected first and removed after the scan, so the table is not
			// modified while its key enumeration is live.
			java.util.Vector toBeDeleted = null;

			while (connectionsEnum.hasMoreElements()) {
				connection = (java.sql.Connection) connectionsEnum.nextElement();
				connectionEvent = (com.zalroren.dataaccess.DataConnectionEvent) allocatedConnections.get(connection);

				// A connection created at 10:00 passes this test once now is later than 10:30; at
				// exactly 10:30 it is not yet reported.
				if (com.zalroren.base.util.DateFunctions.addMinutes(connectionEvent.getConnectionCreationTime(), TIME_LIMIT_IN_MINUTES).before(now)) {
					if (toBeDeleted == null) {
						toBeDeleted = new java.util.Vector(5);
					}
					toBeDeleted.addElement(connection);

					// The report is written only when a "Debugging Log" config section exists and
					// error printing is on; the entry is removed either way.
					if ( (com.zalroren.base.core.ResSystem.getConfig().getSection("Debugging Log") != null) && DebuggingLog.willPrintErrors() ) {
						ResSystem.getLog().note("E", MSGID_UNRELEASED_CONNECTION,
							new StringBuffer(connectionEvent.getCreatingClass().getName()).append(" has failed to release a BaseConnection originally allocated at ").append(
														 com.zalroren.base.util.DateFunctions.toString(connectionEvent.getConnectionCreationTime(), "yyyy/MM/dd HH:mm:ss")).toString());

					}
				}
			}

			if (toBeDeleted != null) {
				connectionsEnum = toBeDeleted.elements();
				while (connectionsEnum.hasMoreElements()) {
					allocatedConnections.remove(connectionsEnum.nextElement());
				}
			}
		}
	}

	/**
	 * Commits the current database transaction (and removes the lock on the affected rows).
	 */
	public void commit() throws DataException {
		commit(sqlConnection);
	}

	/**
	 * Commits the current database transaction (and removes the lock on the affected rows).
	 */
	private void commit(java.sql.Connection aConnection) throws DataException {
		try {
			startTimer(TIMER_EVENT_COMMITTING);
			// A closed connection is skipped without error, so committing after release does
			// nothing; a null connection throws before this test.
			if (!aConnection.isClosed())	{ aConnection.commit(); }
		}
		catch (java.sql.SQLException excp) {
			throwException(excp);
		}
		finally { stopTimer(); }
	}

	/**
	 * Returns a java.sql.Connection as specified by the implementation's parameters.
	 * <br>Decides whether to get the connection through JNDI, or to create a DataSource-based or
	 * a DriverManager-based connection
	 */
	public final java.sql.Connection createConnection() throws DataException {
		// The timer covers only connection creation; the registration below runs after it is
		// stopped.
		startTimer(TIMER_EVENT_CONNECTING);

		try {
			// JNDI takes priority, then the DataSource setting, and DriverManager is the fallback
			// when neither is enabled.
			if (useJNDI()) {
				sqlConnection = getConnection();
			}
			else if (useDataSources()) {
				createConnectionUsingDataSource();
			}
			else {
				createConnectionWithoutDataSource();
			}

			if (sqlConnection != null) {
				// Auto-commit is always turned off, so callers must call commit or rollback to end
				// each transaction.
				sqlConnection.setAutoCommit(getDefaultAutoCommitMode());
			}
		}
		catch (java.sql.SQLException e) { throwException(e); }
    catch(javax.naming.NamingException e) { throwException(e.getLocalizedMessage(), e.hashCode()); }
		finally { stopTimer(); }

		// Runs only when creation did not throw; the entry stays until releaseConnection or the
		// thirty-minute check removes it.
		synchronized(allocatedConnections) {
			allocatedConnections.put(sqlConnection, new com.zalroren.dataaccess.DataConnectionEvent(getClass(), new java.util.Date()));
		}

		return sqlConnection;
	}


	/**
	 * Returns the number of milliseconds that we should pause between successive attempts at reconnecting
	 */
	protected static int getReconnectionIntervalTime() {
		// If the configured value is itself 0, the zero test stays true and the config is re-read
		// on every call.
		if (reconnectionIntervalTime == 0) {
			reconnectionIntervalTime = ResSystem.getConfig().getIntegerProperty(getDataSourceName(), PROXOOL_RECONNECTION_INTERVAL_TIME, 1000);
		}
		return reconnectionIntervalTime;
	}

	/**
	 * Returns the number of connection attempts to make while trying to re-connecting
	 */
	protected static int getReconnectionRetryCount() {
		// Defaults to 60 attempts; as with the interval, a configured 0 leads to a config read on
		// each call.
		if (reconnectionRetryCount == 0) {
			reconnectionRetryCount = ResSystem.getConfig().getIntegerProperty(getDataSourceName(), PROXOOL_RECONNECTION_RETRY_COUNT, 60);
		}
		return reconnectionRetryCount;
	}

	/**
	 * Any Throwable from isClosed, including a null sqlConnection, is reported as closed, so this
	 * never throws.
	 */
	private boolean isClosed() {
		boolean flag = true;

		boolean value = false;
		try {
			value = sqlConnection.isClosed();
			flag = false;
		}
		catch(Throwable ex) {
			flag = true;
		}

		if (flag) {
			return true;
		}
		else {
			return value;
		}
	}

	/**
	 * Use the DataSource retrieved with getDataSource() to get a connection
	 */
	private synchronized void createConnectionUsingDataSource() throws DataException {
		// The pooling path needs the cached DataSource to be the SQL Server driver's data source
		// class, since it is cast to that type.
		if (useConnectionPooling()) {
			try {
				com.microsoft.jdbcx.sqlserver.SQLServerDataSource sqlServerDataSource = (com.microsoft.jdbcx.sqlserver.SQLServerDataSource)getDataSource();
				javax.sql.PooledConnection poolConnection = sqlServerDataSource.getPooledConnection();
				// A PooledConnectionCloser is attached as connection-event listener to the pooled
				// connection before the logical connection is handed out.
				poolConnection.addConnectionEventListener(new com.zalroren.dataaccess.PooledConnectionCloser());
				sqlConnection = poolConnection.getConnection();
			}
			catch (javax.naming.NamingException excp) {
				ResSystem.getLog().reportException(excp, "While trying to get a DataSource");
				// Naming failures are logged and then rethrown as a DataException with error code
				// 108.
				throwException(excp.getMessage(), 108);
			}
			catch (java.sql.SQLException e) { throwException(e); }
		}
		else {
			try {
				sqlConnection = getDataSource().getConnection();
			}
			catch (javax.naming.NamingException excp) {
				ResSystem.getLog().reportException(excp, "While trying to get a DataSource");
				throwException(excp.getMessage(), 108);
			}
			catch (java.sql.SQLException excp) { throwException(excp); }
		}
	}

	/**
	 * First, tries to get a connection using no DataSource indirection
	 * <br>In case this fails, loads the driver class and tries again
	 */
	private void createConnectionWithoutDataSource() throws DataException {
		// First attempt assumes the driver is already registered; its SQLException is discarded
		// and only leads to the retry below.
		try {
			sqlConnection = java.sql.DriverManager.getConnection(getDatabaseURL(), getDatabaseUserID(), getDatabasePassword());
		}
		catch (java.sql.SQLException e) { sqlConnection = null; }

		if (sqlConnection == null) {
			// Loads the configured driver class by name, then tries once more; failures here
			// become DataExceptions with codes 236 and 206.
			try { Class.forName(getDatabaseDriverClass()); }
			catch (Exception excp)  { excp.printStackTrace(); throwException("While trying to get a connection using no DataSource model", 236); }

			try {
				sqlConnection = java.sql.DriverManager.getConnection(getDatabaseURL(), getDatabaseUserID(), getDatabasePassword());
			}
			catch (java.sql.SQLException ex) {ex.printStackTrace(); throwException("While trying to get a connection using no DataSource model", 206); }
		}

	}

	/**
	 * Deletes data in the database using the PreparedStatement
	 */
	public void executeDelete(java.sql.PreparedStatement statement) throws DataException {
		// Delete, insert and update share executeSQLStatement and differ only in the timer event
		// name.
		executeSQLStatement(statement, TIMER_EVENT_DELETING);
	}

	/**
	 * Inserts database data using the PreparedStatement
	 */
	public void executeInsert(java.sql.PreparedStatement statement) throws DataException {
		executeSQLStatement(statement, TIMER_EVENT_INSERTING);
	}

	/**
	 * The caller receives the open ResultSet and is responsible for reading and closing it.
	 */
	protected java.sql.ResultSet executeSelect(java.sql.PreparedStatement statement, String sql)  throws DataException {
		startTimer(TIMER_EVENT_SELECTING);
		java.sql.ResultSet result = null;
		try {

			result = statement.executeQuery();
		}
		catch (java.sql.SQLException e) { throwException(e); }
		finally { stopTimer(); }
		return result;
	}

	/**
	 * Selects data in the database using the PreparedStatement
	 */
	public void executeSelect(java.sql.PreparedStatement statement)
		throws DataException
	{
		startTimer(TIMER_EVENT_SELECTING);

		try { statement.executeQuery(); }
		catch (java.sql.SQLException e) { throwException(e); }
		finally { stopTimer(); }
	}

	/**
	 * Executes a SQL statement (but not a SELECT one).
	 */
	private void executeSQLStatement(java.sql.PreparedStatement statement, String event)  throws DataException {
		startTimer(event);

		// The affected-row count returned by executeUpdate is discarded.
		try { statement.executeUpdate(); }
		catch (java.sql.SQLException e) { throwException(e); }
		finally { stopTimer(); }
	}

	/**
	 * Updates data in the database using the PreparedStatement
	 */
	public void executeUpdate(java.sql.PreparedStatement statement)
		throws DataException
	{
		executeSQLStatement(statement, TIMER_EVENT_UPDATING);
	}

	/**
	 * Returns a DataSource (created from the Properties provided earlier by the implementation)
	 */
	private synchronized javax.sql.DataSource getDataSource() throws javax.naming.NamingException {

		// Reached only through createConnectionUsingDataSource, which is called when
		// useDataSources is true, so this guard protects other callers.
		if (!useDataSources()) throw new IllegalArgumentException("Not configured to use DataSource");

		// The DataSource is built once and cached by the superclass; later calls return the cached
		// one even if properties change.
		if (getCachedDataSource() == null) {
			com.microsoft.jdbcx.sqlserver.SQLServerDataSource datasource = new com.microsoft.jdbcx.sqlserver.SQLServerDataSource();

			String dataSourceName = getConnectionProperties().getProperty(CONFIG_DATASOURCE_NAME);
			if (dataSourceName == null) throw new IllegalStateException("Configured to use DataSource, but no name provided");

			String dataSourceServerName = getConnectionProperties().getProperty(CONFIG_DB_SERVER_NAME);
			if (dataSourceServerName == null) throw new IllegalStateException("Configured to use DataSource, but no Server Name provided");

			String serverPortNumber = getConnectionProperties().getProperty(CONFIG_DB_PORT_NUMBER);
			if (serverPortNumber == null) throw new IllegalStateException("Configured to use DataSource, but no DB port number provided");
			// Port and max-connection values are validated as digit strings before
			// Integer.parseInt is applied to them below.
			if (!com.zalroren.base.util.StringFunctions.isNumericCharacters(serverPortNumber)) throw new IllegalStateException("Configured to use DataSource, but DB port number is not numeric characters");

			String maxConnection = getConnectionProperties().getProperty(CONFIG_DB_MAX_CONNECTION);
			if (maxConnection == null) throw new IllegalStateException("Configured to use DataSource, but no number of DB max connection provided");
			if (!com.zalroren.base.util.StringFunctions.isNumericCharacters(maxConnection)) throw new IllegalStateException("Configured to use DataSource, but DB max connection is not numeric characters");


			// The database name, user and password come from the superclass getters; only the
			// name, server, port and max-connection keys are validated here.
			datasource.setDataSourceName(dataSourceName);
			datasource.setDatabaseName(getDataBaseName());
			datasource.setServerName(dataSourceServerName);
			datasource.setPortNumber(Integer.parseInt(serverPortNumber));
			datasource.setUser(getDatabaseUserID());
			datasource.setPassword(getDatabasePassword());
      datasource.setHostProcess(Integer.parseInt(maxConnection));
			setCachedDataSource(datasource);
		}
		return getCachedDataSource();
	}

  /**
   * Returns the Auto Commit mode for connections allocated by this class (always false).
   */
  private boolean getDefaultAutoCommitMode() {
    // Fixed at false, which makes explicit commit/rollback the only way transactions end for
    // connections from createConnection.
    return false;
  }
	/**
	 * Returns the global stopwatch, if available.
	 * <br>See GlobalsRegistry for more infrmation
	 */
	public StopWatch getGlobalStopWatch() { return (StopWatch)com.zalroren.base.core.GlobalsRegistry.registeredAt("Globals.Stopwatch"); }

	/**
	 * Uses the runtime class, so a subclass shows its own name; e.g.
	 * "com.zalroren.dataaccess.sqlserver.SQLServerConnector" becomes "SQLServerConnector".
	 */
	private final String getShortClassName() {
		String name = getClass().getName();
		int dotIndex = name.lastIndexOf(".");
		return (dotIndex == -1 ? name : name.substring(dotIndex + 1));
	}

	public void release() { releaseConnection(sqlConnection); }

	/**
	 * Releases the current database connection
	 */
	public void releaseConnection() { releaseConnection(sqlConnection); }

	/**
	 * Safe to call with null or an already closed connection; the table entry is removed even if
	 * close fails.
	 */
	private void releaseConnection(java.sql.Connection aDatabaseConnection) {
		startTimer(TIMER_EVENT_DISCONNECTING);

		try {
			if (aDatabaseConnection != null) {
				try {
					if (!aDatabaseConnection.isClosed())	{ aDatabaseConnection.close(); }
				}
				catch (java.sql.SQLException excp) {
					int errCode = excp.getErrorCode();
					// Error codes 208 and 226 are not reported
					if ( (errCode != 208) && (errCode != 226) ) {
						ResSystem.getLog().reportException(excp, new StringBuffer("While releasing a DB connection. DB ErrorCode: ").append(errCode).toString() );
					}
				}
				finally { synchronized(allocatedConnections) { allocatedConnections.remove(aDatabaseConnection); } }
			}
		}
		finally {
			// The current connection is cleared even when a different connection was passed in,
			// and the timer is stopped in all cases.
			sqlConnection = null;
			stopTimer();
		}
	}

	public static void reportException(java.sql.SQLException excp, String notes) {
		// The notes are extended with the full SQL error chain before the throttle decides whether
		// to log.
		dataExceptionThrottler.reportException(excp, buildExceptionNotes(excp, notes), ResSystem.getLog());
	}

	/**
	 * Rolls back the current database transaction.
	 */
	public void rollback() throws DataException {
		rollback(sqlConnection);
	}

	/**
	 * Rolls back the current database transaction of the given connection.
	 */
	public void rollback(java.sql.Connection aConnection) throws DataException {
		try {
			startTimer(TIMER_EVENT_ROLLINGBACK);
			// Null or closed connections are skipped without error; the timer is stopped only when
			// a rollback was attempted.
			if (aConnection != null && !aConnection.isClosed()) {
				try { aConnection.rollback(); }
				finally { stopTimer(); }
			}
		}
		catch (java.sql.SQLException excp) {
			// A failed rollback is logged with its error code and also rethrown as a
			// DataException.
			ResSystem.getLog().reportException(excp, new StringBuffer("While rolling back a DB connection. DB ErrorCode: ").append(excp.getErrorCode()).toString());
			throwException(excp);
		}
	}

	private void startTimer(String event) {
		StopWatch timer = getGlobalStopWatch();
		if (timer == null) return;

		// Label combines the runtime class and event, e.g. "DB access by SQLServerConnector -
		// Commit".
		timeInterval = timer.start(new StringBuffer("DB access by ").append(getShortClassName()).append(" - ").append(event).toString());
	}

	public static void staticNotify(com.zalroren.base.core.EventInformation event) {
		// Only the quarter-hour tick triggers the unreleased-connection scan; other events are
		// ignored.
		if (event.name.equals("ClockTicker: Quarter-hour")) { checkUnreleasedConnections(); }
	}

	private void stopTimer() {
		StopWatch timer = getGlobalStopWatch();
		if ( timer == null ) return;

		// Does nothing when no global stopwatch is registered, matching startTimer.
		timer.stop(timeInterval);
	}

	public java.sql.Connection getDatabaseConnection() {
		return sqlConnection;
	}

	/**
	 * Throws a DataException that wraps the SQLException
	 */
	public static void throwException(java.sql.SQLException excp) throws DataException {
		// Always throws, so code after a call to it in a catch block is never reached.
		throw new DataException(excp);
	}

	/**
	 * Throws a DataException with the message provided.
	 */
	public static void throwException(String message, int errorCode) throws DataException {
		throw new DataException(message, errorCode);
	}

	/**
	 * Returns "Database Connection" as the datasource name
	 */
	protected static String getDataSourceName() { return "Database Connection"; }

	/**
	 * Returns the configured SQLServer port number (1433 by default)
	 */
	protected static int getDatabasePort() {
		// Reads the port from the "Database Connection" config section, falling back to 1433.
		return ResSystem.getConfig().getIntegerProperty(getDataSourceName(), CONFIG_DB_PORT_NUMBER, 1433);
	}

	public void setDatabaseConnection(java.sql.Connection connection) {
		// A connection set here is not added to allocatedConnections, though releaseConnection
		// will still close it.
		sqlConnection = connection;
	}

	protected String getDataBaseName() {
		return getConnectionProperties().getProperty(CONFIG_DB_BASE_NAME);
	}

	protected String getDataBaseServerName() {
		return getConnectionProperties().getProperty(CONFIG_DB_SERVER_NAME);
	}

	/**
	 * Returns true if the Properties object filled by method getConnectionProperties()
	 * enables Connection Pooling ("Y" or "YES").
	 */
	protected boolean useConnectionPooling() {
		// Only "Y" or "YES" in any case enable pooling; "true", "1" or a missing key give false.
		String value = getConnectionProperties().getProperty(CONFIG_USE_POOLING, "N");
		if ( value.equalsIgnoreCase("Y") ) {
			return true;
		}
		else {
			return value.equalsIgnoreCase("YES");
		}
	}

	/**
	 * Returns true if the Properties object filled by method getConnectionProperties()
	 * enables the use of DataSources ("Y" or "YES").
	 */
	protected boolean useDataSources() {
		// Same rule as pooling: "y", "Yes" and so on enable DataSources, anything else or no key
		// disables them.
		String value = getConnectionProperties().getProperty(CONFIG_USE_DATA_SOURCES, "N");
		if ( value.equalsIgnoreCase("Y") ) {
			return true;
		}
		else {
			return value.equalsIgnoreCase("YES");
		}
	}

}

package com.zalroren.dataaccess.oracle;

import com.zalroren.base.core.EventInformation;
import com.zalroren.base.core.GlobalsRegistry;
import com.zalroren.base.core.ResSystem;
import com.zalroren.base.core.StaticEventRegistrant;
import com.zalroren.base.exceptions.DataException;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.logs.SingleExceptionThrottle;
import com.zalroren.base.logs.ThrottledMessageAttributes;
import com.zalroren.base.util.DateFunctions;
import com.zalroren.base.util.StopWatch;
import com.zalroren.base.util.StopWatchTimeInterval;
import com.zalroren.dataaccess.Commitable;
import com.zalroren.dataaccess.DataConnectionEvent;
import com.zalroren.dataaccess.ResConnector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;
import oracle.jdbc.pool.OracleOCIConnectionPool;

/**
 * Description: OracleConnector is responsible for holding (mostly) Oracle specifics for maintaining a data connection.
 */

public class OracleDataConnector extends ResConnector implements Commitable {

  private static final String CONFIG_DB_BASE_NAME = "DB.DataBaseName";
  /**
   * Maps each connection handed out by createConnection to its DataConnectionEvent. It is shared
   * by all instances; every access synchronizes on the table itself.
   */
  private static java.util.Hashtable allocatedConnections =
      new java.util.Hashtable(50);

  //
  // Number of minutes a connections may remain active
  // before being considered as "never released",
  // and being automatically released and removed from the list
  // of active connections
  private final static int TIME_LIMIT_IN_MINUTES = 30;

  //
  // Constants
  private static final String MSGID_UNRELEASED_CONNECTION = "DATCON01";
  private static StaticEventRegistrant checkUnreleasedConnections;

  private static SingleExceptionThrottle dataExceptionThrottler;

  private final static String CONFIG_DB_DRIVER_CLASS = "DB.DriverClass";
  private final static String CONFIG_USE_DATA_SOURCES = "DB.UseDataSources";
  private final static String CONFIG_USE_POOLING = "DB.UseConnectionPooling";

  //
  // Instance-level variables
  private Connection sqlConnection;
  private StopWatchTimeInterval timeInterval          = null;
  private final static String TIMER_EVENT_CONNECTING    = "Connect";
  private final static String TIMER_EVENT_DISCONNECTING = "Disconnect";
  private final static String TIMER_EVENT_SELECTING     = "Select";
  private final static String TIMER_EVENT_UPDATING      = "Update";
  private final static String TIMER_EVENT_INSERTING     = "Insert";
  private final static String TIMER_EVENT_DELETING      = "Delete";
  private final static String TIMER_EVENT_COMMITTING    = "Commit";
  private final static String TIMER_EVENT_ROLLINGBACK   = "Rollback";

  //
  // Cached variables
  private String portNumber;
  private String databaseDriverClass;

  static {
    try {
      checkUnreleasedConnections = new StaticEventRegistrant(
          OracleDataConnector.class);
      // This event name must match the string tested in staticNotify, or the unreleased-connection
      // check never runs.
      checkUnreleasedConnections.registerInterest(
          "ClockTicker: Quarter-hour");

    } catch (NoSuchMethodException excp) {
      ResSystem.getLog().reportException(excp, "Should not happen !");
    }

    // Throttled Exceptions are reported with this specific ID
    boolean throttledConfig = ThrottledMessageAttributes.isExplicitlyConfigured(
        ResSystem.getConfig(),
        "Exception Throttling",
        "OracleDataConnector");

    // An explicit "Exception Throttling" entry for this class takes precedence; otherwise built-in
    // defaults are applied.
    if (throttledConfig) {
      dataExceptionThrottler = SingleExceptionThrottle.configureFrom(
          "OracleDataConnector", SQLException.class);
    }
    else {
      dataExceptionThrottler = new SingleExceptionThrottle(SQLException.class);

      dataExceptionThrottler.setAttributes(new ThrottledMessageAttributes(
          "OracleDataConnector", true, 5, 10, 0));
    }

    // Subclasses of SQLException are throttled with it, and all are reported under the
    // SQLException class name, whichever way the throttle was built.
    dataExceptionThrottler.setIncludeSubclasses(true);
    dataExceptionThrottler.getAttributes().setReportID(SQLException.class.getName());

  }

  /**
   * Returns a String consisting of information gathered from the given SQLException and optional notes argument.
   */
  private static String buildExceptionNotes(
      SQLException excp,
      String notes
      ) {

    StringBuffer work         = null;
    SQLException dataExcp     = excp;
    int          exceptionCnt = 0;

    //
    // Create the working StringBuffer for the note's text
    if (notes != null) {
      // The extra 100 characters are only a capacity hint for the error lines appended below.
      work = new StringBuffer(100 + notes.length());
      work.append(notes);
    }
    else {
      work = new StringBuffer(100);
    }

    //
    // Add the line break
    work.append(ResSystem.lineSeparator);

    //
    // Add the ErrorCode
    work.append("DB ErrorCode: ");
    work.append(excp.getErrorCode());

    //
    // Process all internal exceptions
    while (dataExcp != null) {
      exceptionCnt++;

      //
      // Add a line break
      work.append(ResSystem.lineSeparator);

      work.append("SQL Error (");
      work.append(exceptionCnt);
      work.append(") - ErrorCode: ");
      work.append(dataExcp.getErrorCode());
      work.append(" SQLState: ");
      work.append(dataExcp.getSQLState());

      //
      // Get any exception after this one
      dataExcp = dataExcp.getNextException();
    }

    return (work.toString());
  }

  /**
   *  Searches for unreleased connections and reports them.
   */
  private static void checkUnreleasedConnections() {

    Connection connection;
    java.util.Date currentDate = new java.util.Date();
    java.util.Date maxClosureTime;
    DataConnectionEvent connectionEvent;
    java.util.Vector toBeDeleted = null;

    java.util.Enumeration connectionsEnum;

    // The whole scan holds the table's lock, the same lock createConnection and releaseConnection
    // take, so no entry is added or removed by them while it runs.
    synchronized (allocatedConnections) {
      connectionsEnum = allocatedConnections.keys();
      while (connectionsEnum.hasMoreElements()) {
        connection = (Connection) connectionsEnum.nextElement();
        try {
          if (connection.isClosed()) {
            //
            // Throw-out any naturally released connection (just in case)
            allocatedConnections.remove(connection);
            continue;
          }
        }
        catch (SQLException excp) {
          // The state of the connection could not be determined:
          // its age decides, as for an open connection
        } // End of try/catch block on current Connection

        // The value is the DataConnectionEvent recorded in createConnection, giving the creating
        // class and creation time used below.
        connectionEvent = (DataConnectionEvent)
            allocatedConnections.get(connection);

        // Each check runs on a quarter-hour tick, so an entry is dropped between 30 and 45 minutes
        // after creation. Created at 10:00, the limit is 10:30; the 10:30 tick does not pass it
        // because before() is strict, so the 10:45 tick removes it.
        maxClosureTime = DateFunctions.addMinutes(
            connectionEvent.getConnectionCreationTime(),
            TIME_LIMIT_IN_MINUTES);
        if (maxClosureTime.before(currentDate)) {
          //
          // The delay of TIME_LIMIT_IN_MINUTES has elapsed:
          // this connection will have to be cleared
          if (toBeDeleted == null) {
            toBeDeleted = new java.util.Vector(5);
          }
          toBeDeleted.addElement(connection);

          // If an unreleased connection is detected during the quarter-hour check,
          // then log this.
          if ((ResSystem.getConfig().getSection("Debugging Log") != null) &&
              (DebuggingLog.willPrintErrors())) {
            ResSystem.getLog().note("E", MSGID_UNRELEASED_CONNECTION,
                new StringBuffer(
                    connectionEvent.getCreatingClass().getName()).
                append(
                    " has failed to release a BaseConnection originally allocated at ").
                append(DateFunctions.toString(
                    connectionEvent.getConnectionCreationTime(),
                    "yyyy/MM/dd HH:mm:ss")).
                toString()
                );
          }
        }

      } // End of while

      //
      // Now take care of the connections to be released
      if (toBeDeleted != null) {
        connectionsEnum = toBeDeleted.elements();
        while (connectionsEnum.hasMoreElements()) {
          // Only the table entry is removed; the connection itself is not closed here, and a later
          // release() of it still closes it.
          allocatedConnections.remove(connectionsEnum.nextElement());
        }

      }

    }

  }

  /**
   * performs a simple commit on the connection.
   *
   */
  public void commit() throws DataException {
    commit(sqlConnection);
  }

  /**
   * Commits the given Connection.
   * This method exists to allow subclasses of BaseDataConnection to properly
   * commit a Connection other than the one held locally.
   *
   * @param aConnection  The connection to commit.
   *
   */
  private void commit(Connection aConnection) throws DataException {

    try {
      startTimer(TIMER_EVENT_COMMITTING);

      // A closed connection is skipped without error, so nothing is committed and nothing is
      // reported.
      if (!aConnection.isClosed()) {
        aConnection.commit();
      }

    }
    catch (SQLException excp) {
      throwException(excp);
    }
    finally {
      stopTimer();
    }
  }

  /**
   * Creates and returns a JDBC connection.
   * This method is responsible for making certain an "open" and "ready" to utilize
   * Connection is returned.
   *
   */
  public final Connection createConnection() throws DataException {

    // The timer starts before the try block so the finally block always has an interval to stop.
    startTimer(TIMER_EVENT_CONNECTING);
    try {
      // The order sets the precedence: JNDI first, then data sources, and only then DriverManager.
      if (useJNDI()) {
        //
        // Fetch the connection from JNDI
        sqlConnection = getConnection();
      }
      else if (useDataSources()) {
        createConnectionUsingDataSource();
      }
      else {
        createConnectionWithoutDataSource();
      }

      // Set autocommit based on provided mode.
      if (sqlConnection != null) {
        // Auto-commit is always turned off, so every change must be followed by commit() or
        // rollback().
        sqlConnection.setAutoCommit(getDefaultAutoCommitMode());
      }
    }
    catch (SQLException e) {
      throwException(e);
    }
    catch (NamingException e) {
      throwException(e.getLocalizedMessage(), e.hashCode());
    }
    finally {
      stopTimer();
    }

    //
    // Make local record of the active connection
    synchronized (allocatedConnections) {
      // The connection is recorded with the concrete subclass and the time, which the quarter-hour
      // check uses to name whoever has not released it.
      allocatedConnections.put(sqlConnection,
                               new DataConnectionEvent(getClass(),
          new java.util.Date()));
    }

    return sqlConnection;
  }

  private int getPortNumber() {

    // The port is read once and cached trimmed. parseInt throws NumberFormatException for a value
    // that is not numeric.
    if (portNumber == null) {
      portNumber = getInitialConnectionProperties()
          .getProperty(CONFIG_DB_PORT_NUMBER).trim();
    }

    return Integer.parseInt(portNumber);
  }

  /**
   * Creates a connection using the jdbc DataSource model.
   */

  private synchronized void createConnectionUsingDataSource() throws
      DataException {

    if (useConnectionPooling()) {
      try {
        //
        // The pool is built once for the configuration entry, then kept
        if (getCachedDataSource() == null) {
          OracleOCIConnectionPool connectionPool = new OracleOCIConnectionPool(
              getDatabaseUserID(), getDatabasePassword(), getDatabaseURL());

          //
          // Still needed for the OCI DataSource
          connectionPool.setDatabaseName(getDataBaseName());
          connectionPool.setPortNumber(getPortNumber());
          setCachedDataSource(connectionPool);
        }
        sqlConnection = getCachedDataSource().getConnection();

      }
      catch (Exception excp) {
        ResSystem.getLog().reportException(excp,
                                           "While trying to get a DataSource");
        throwException(excp.getMessage(), 108);
      }

    }
    else {
      try {
        sqlConnection = getDataSource().getConnection();

      }
      catch (NamingException excp) {
        ResSystem.getLog().reportException(excp,
                                           "While trying to get a DataSource");
        throwException(excp.getMessage(), 108);
      }
      catch (SQLException excp) {
        throwException(excp);
      }

    }

  }

  /**
   * Creates a connection without using the jdbc DataSource model.
   */
  private void createConnectionWithoutDataSource() throws DataException {

    try {
      // The first attempt does not load the driver class. Only when it fails is the class loaded
      // and the call retried.
      sqlConnection = DriverManager.getConnection(
          getDatabaseURL(), getDatabaseUserID(), getDatabasePassword());

    }
    catch (SQLException excp1) {
      //
      // Not the normal path to follow.
      // Let's try to load the driver, and get a Connection again
      sqlConnection = null;
    }

    if (sqlConnection == null) {
      //
      // Try to load the driver class
      try {
        Class.forName(getDatabaseDriverClass());
      }
      catch (Exception excp) {
        excp.printStackTrace();
        // A driver class that cannot be loaded is reported with code 236 and the second attempt is
        // not made.
        throwException(
            "While trying to get a connection using no DataSource model",
            236);
      }

      //
      // Get the Connection again
      try {
        sqlConnection = DriverManager.getConnection(
            getDatabaseURL(), getDatabaseUserID(), getDatabasePassword());
      }
      catch (SQLException excp2) {
        excp2.printStackTrace();
        throwException(
            "While trying to get a connection using no DataSource model",
            206);
      }
    }

  }

  /**
   * Executes the given prepared statement as a deletion.
   *
   */
  public void executeDelete(PreparedStatement aDBDeletionStatement) throws
      DataException {
    executeSQLStatement(aDBDeletionStatement, TIMER_EVENT_DELETING);
  }

  /**
   * Executes the given prepared statement as an insertion.
   *
   */
  public void executeInsert(PreparedStatement aDBInsertionStatement) throws
      DataException {
    executeSQLStatement(aDBInsertionStatement, TIMER_EVENT_INSERTING);
  }

  /**
   * Executes the given prepared statement as a selection.
   *
   */
  public void executeSelect(PreparedStatement aDBSelectionStatement) throws
      DataException {

    startTimer(TIMER_EVENT_SELECTING);
    try {
      aDBSelectionStatement.executeQuery();
    }
    catch (SQLException excp) {
      throwException(excp);
    }
    finally {
      stopTimer();
    }
  }

  /**
   * Executes the given prepared statement as an SQL statement (via executeUpdate()).
   *
   */
  private void executeSQLStatement(
      PreparedStatement aDBStatement,
      String aTimerEventName
      ) throws DataException {

    startTimer(aTimerEventName);
    try {
      aDBStatement.executeUpdate();

    }
    catch (SQLException excp) {
      throwException(excp);
    }
    finally {
      stopTimer();
    }
  }

  /**
   * Executes the given prepared statement as an update.
   *
   */
  public void executeUpdate(PreparedStatement aDBUpdateStatement) throws
      DataException {

    executeSQLStatement(aDBUpdateStatement, TIMER_EVENT_UPDATING);
  }

  /**
   * Returns a DataSource that refers to a database.
   *
   * DataSource information is configured through a JNDI context.
   * Necessary properties for this context are:
   *
   *  DataSrc.ContextFactoryClass (mandatory)
   *  DataSrc.ContextProviderURL (optional)
   *  DataSrc.Name (name providing the URL and other connection information)
   *
   */
  private synchronized DataSource getDataSource() throws NamingException,
      SQLException {

    InitialContext initialContext = null;

    if (useDataSources()) {
      //
      // Get a cached DataSource as applicable
      if (getCachedDataSource() == null) {
        String dataSourceName;
        String classFactoryName;
        String contextProviderURL;
        Properties properties = new Properties();

        //
        // Get the necessary context properties
        dataSourceName =
            getInitialConnectionProperties()
            .getProperty("DataSrc.Name");
        // A missing name or context factory throws IllegalStateException, not DataException.
        if (dataSourceName == null) {
          throw new IllegalStateException(
              "Configured to use DataSource, but no name provided");
        }

        classFactoryName =
            getInitialConnectionProperties()
            .getProperty("DataSrc.ContextFactoryClass");
        if (classFactoryName == null) {
          throw new IllegalStateException(
              "Configured to use DataSource, but no context factory class provided");
        }

        //
        // Get optional contextProviderURL
        contextProviderURL =
            getInitialConnectionProperties()
            .getProperty("DataSrc.ContextProviderURL");

        //
        // Initialize the context
        properties.setProperty(InitialContext.INITIAL_CONTEXT_FACTORY,
                               classFactoryName);
        if (contextProviderURL != null) {
          properties.setProperty(InitialContext.PROVIDER_URL,
                                 contextProviderURL);
        }

        initialContext = new InitialContext(properties);

        //
        // Return the named DataSource reference
        setCachedDataSource(
            (OracleDataSource) initialContext.lookup(dataSourceName));

      }

    }
    else {
      // Reached only when data sources are not enabled in the configuration.
      throw new IllegalArgumentException("Not configured to use DataSource");
    }

    return getCachedDataSource();
  }

  /**
   * Returns the default auto-commit mode.
   *
   */
  private boolean getDefaultAutoCommitMode() {
    return false;
  }

  /**
   * Returns the Global Stopwatch for gathering timing information.
   *
   * @return the global StopWatch, else null if no StopWatch was maintained.
   */
  public StopWatch getGlobalStopWatch() {
    return ( (StopWatch) GlobalsRegistry.registeredAt(
            "Globals.Stopwatch"));
  }

  /**
   * Returns the name of this class without its package.
   *
   */
  private final String getShortClassName() {

    String className = getClass().getName();
    int lastDotPosition = className.lastIndexOf(".");

    // For example, "com.zalroren.dataaccess.oracle.OracleDataConnector" gives
    // "OracleDataConnector"; a name without a dot is returned unchanged.
    return (lastDotPosition == -1
            ? className
            : className.substring(lastDotPosition + 1));
  }

  /**
   *  Releases the current DataBase connection.
   */
  public void release() {
    releaseConnection(sqlConnection);
  }

  /**
   * Releases the current database connection.
   */
  public void releaseConnection() {
    releaseConnection(sqlConnection);
  }

  /**
   * Releases the given Database Connection
   *
   * @param    aDatabaseConnection      A database connection (maybe null).
   *
   */
  private void releaseConnection(Connection aDatabaseConnection) {

    startTimer(TIMER_EVENT_DISCONNECTING);
    try {

      if (aDatabaseConnection != null) {
        try {
          if (!aDatabaseConnection.isClosed()) {
            aDatabaseConnection.close();
          }
        }
        catch (SQLException excp) {

          int errCode = excp.getErrorCode();
          // Close failures with error codes 208 or 226 are not logged; any other code is. In every
          // case the connection is still removed from the table in the finally block.
          if ( ( (errCode != 208) &&
                (errCode != 226))) {
            ResSystem.getLog().reportException(
                excp,
                new StringBuffer(
                    "While releasing a DB connection. DB ErrorCode: ").
                append(errCode).toString());
          }

        }
        finally {
          synchronized (allocatedConnections) {
            allocatedConnections.remove(aDatabaseConnection);
          }

        }

      }
    }
    finally {
      // The held connection is forgotten even when close failed, so a later release() does nothing
      // more.
      sqlConnection = null;
      stopTimer();
    }
  }

  /**
   * Reports a Data Exception in the log, as well as any Data connection problem.
   *
   * @param    excp           The data exception.
   * @param    notes          Additional information describing the exception.
   */
  public static void reportException(SQLException excp, String notes) {

    dataExceptionThrottler.reportException(
        excp,
        buildExceptionNotes(excp, notes),
        ResSystem.getLog());

  }

  /**
   * performs a simple rollback on the connection.
   *
   */
  public void rollback() throws DataException {
    rollback(sqlConnection);
  }

  /**
   * Rollbacks the given Connection.
   * This method exists to allow subclasses of BaseDataConnection to properly
   * rollback a Connection other than the one held locally.
   *
   * @param aConnection  The connection to rollback.
   *
   */
  public void rollback(Connection aConnection) throws DataException {

    try {
      startTimer(TIMER_EVENT_ROLLINGBACK);

      // A null or already closed connection is skipped silently.
      if (aConnection != null && !aConnection.isClosed()) {
        aConnection.rollback();

      }
    }
    catch (SQLException excp) {
      // A rollback failure is logged here and also thrown as a DataException.
      ResSystem.getLog().reportException(
          excp,
          new StringBuffer(
              "While rolling back a DB connection. DB ErrorCode: ").
          append(excp.getErrorCode()).toString());

      throwException(excp);
    }
    finally {
      stopTimer();
    }
  }

  /**
   * Starts the timer for a given event.
   *
   */
  private void startTimer(String eventName) {

    //
    // Get the Global Stopwatch
    StopWatch stopWatch = getGlobalStopWatch();
    // Without a registered global stopwatch, timing is skipped and both timer methods do nothing.
    if (stopWatch == null) {
      return;
    }

    // Only one interval is held per instance, so a second start before stopTimer replaces the
    // first.
    timeInterval = stopWatch.start(new StringBuffer("DB access by ").
                                   append(getShortClassName()).
                                   append(" - ").
                                   append(eventName).
                                   toString());
  }

  /**
   * Handles notification of an event.
   *
   */
  public static void staticNotify(EventInformation eventInfo) {

    // Only the quarter-hour tick is handled; any other event is ignored.
    if (eventInfo.name.equals("ClockTicker: Quarter-hour")) {
      checkUnreleasedConnections();
    }

  }

  /**
   * Stops the timer for a given event.
   *
   */
  private void stopTimer() {

    //
    // Get the Global Stopwatch
    StopWatch stopWatch = getGlobalStopWatch();
    if (stopWatch == null) {
      return;
    }

    stopWatch.stop(timeInterval);
  }

  /**
   * Returns the Connection object held internally.
   *
   */
  public Connection getDatabaseConnection() {
    return (sqlConnection);
  }

  /**
   * Support method for throwing the appropriate Data exception.
   *
   * @param    excp      The SQLException to wrap.
   */
  public static void throwException(SQLException excp) throws DataException {
    throw (new DataException(excp));
  }

  /**
   * Support method for throwing the appropriate Data exception.
   *
   * @param    message   The exception message.
   * @param    errorCode The error code of the DataException.
   */
  public static void throwException(String message, int errorCode) throws
      DataException {

    throw (new DataException(message, errorCode));
  }

  //
  // Methods below access (and cache) appropriate configuration settings
  //

  /**
   * Returns the name of the driver class necessary to construct a Connection.
   *
   */
  protected String getDatabaseDriverClass() {

    // The value is read once per instance and cached trimmed, so later configuration changes are
    // not seen.
    if (databaseDriverClass == null) {
      databaseDriverClass =
          getConnectionProperties()
          .getProperty(CONFIG_DB_DRIVER_CLASS).trim();
    }

    return databaseDriverClass;
  }

  /**
   * Returns the database base name.
   *
   */
  protected String getDataBaseName() {
    return getConnectionProperties().getProperty(CONFIG_DB_BASE_NAME);
  }

  /**
   * Indicates whether to use connection pooling for the JDBC driver.
   *
   */
  protected boolean useConnectionPooling() {

    String configValue = getConnectionProperties().getProperty(
        CONFIG_USE_POOLING, "N");

    // Only "Y" or "YES", in any case, enables pooling. The default "N" and any other value disable
    // it.
    if (configValue.equalsIgnoreCase("Y")) {
      return true;
    }

    //
    // Return whether the configuration value is "YES"
    return (configValue.equalsIgnoreCase("YES"));
  }

  /**
   * Indicates whether to use data sources for the JDBC driver.
   *
   */
  protected boolean useDataSources() {
    String configValue = getConnectionProperties().getProperty(
        CONFIG_USE_DATA_SOURCES, "N");

    // Only "Y" or "YES", in any case, enables data sources. The default "N" and any other value
    // disable them.
    if (configValue.equalsIgnoreCase("Y")) {
      return true;
    }

    //
    // Return whether the configuration value is "YES"
    return (configValue.equalsIgnoreCase("YES"));
  }

  /**
   * A connection set this way is not recorded in the allocated table, so the quarter-hour check
   * never reports it; releasing it still closes it.
   */
  public void setDatabaseConnection(Connection connection) {
    sqlConnection = connection;
  }

}

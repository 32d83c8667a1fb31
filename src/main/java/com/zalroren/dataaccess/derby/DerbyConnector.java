package com.zalroren.dataaccess.derby;

import com.zalroren.base.core.EventInformation;
import com.zalroren.base.core.GlobalsRegistry;
import com.zalroren.base.core.ResSystem;
import com.zalroren.base.core.StaticEventRegistrant;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.logs.SingleExceptionThrottle;
import com.zalroren.base.logs.ThrottledMessageAttributes;
import com.zalroren.base.util.DateFunctions;
import com.zalroren.base.util.StopWatch;
import com.zalroren.base.util.StopWatchTimeInterval;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.dataaccess.Commitable;
import com.zalroren.dataaccess.DataConnectionEvent;
import com.zalroren.dataaccess.ResConnector;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * The connector class is a wrapper for the database connection.
 */
public class DerbyConnector extends ResConnector implements Commitable
{

  /**
   * Keep track of all the connections we hand out.
   * If it does not come back and we are over a period of time.
   * Then we will note it and continue on.
   */
  private static Hashtable allocatedConnections = new Hashtable(50);

  /**
   * Connections still tracked after this many minutes are reported on the next quarter-hour tick,
   * so a report can come up to 15 minutes after the limit passes.
   */
  private static final int TIME_LIMIT_IN_MINUTES = 30;
  private static final String MSGID_UNRELEASED_CONNECTION = "DATCON01";
  private static StaticEventRegistrant checkUnreleasedConnections;

  private static SingleExceptionThrottle dataExceptionThrottler;

  /**
   * The SQLConnection encapsulated by this instance.
   */
  protected Connection sqlConnection;

  /**
   * Used for recording timed events such as connecting to the database.
   */
  private StopWatchTimeInterval timeInterval = null;

  private static final String TIMER_EVENT_CONNECTING = "Connect";
  private static final String TIMER_EVENT_DISCONNECTING = "Disconnect";
  private static final String TIMER_EVENT_SELECTING = "Select";
  private static final String TIMER_EVENT_UPDATING = "Update";
  private static final String TIMER_EVENT_INSERTING = "Insert";
  private static final String TIMER_EVENT_DELETING = "Delete";
  private static final String TIMER_EVENT_COMMITTING = "Commit";
  private static final String TIMER_EVENT_ROLLINGBACK = "Rollback";

/**
 * This section is for Class Initialization
 */
static
{

  try
  {
    checkUnreleasedConnections = new StaticEventRegistrant(DerbyConnector.class);
    // This event name must match the one tested in staticNotify, or the unreleased-connection
    // check never runs.
    checkUnreleasedConnections.registerInterest("ClockTicker: Quarter-hour");
  }

  catch (NoSuchMethodException excp)
  {
    ResSystem.getLog().reportException(excp, "Should not happen !");
  }

  boolean isConfigured = ThrottledMessageAttributes.isExplicitlyConfigured(ResSystem.getConfig(),
                                                                           "Exception Throttling",
                                                                           "DerbyConnector");

  // An explicit "Exception Throttling" entry for DerbyConnector takes precedence over the built-in
  // defaults.
  if (isConfigured)
  {
    dataExceptionThrottler = SingleExceptionThrottle.configureFrom("DerbyConnector", SQLException.class);
  }

  else
  {
    dataExceptionThrottler = new SingleExceptionThrottle(SQLException.class);
    dataExceptionThrottler.setAttributes(new ThrottledMessageAttributes("DerbyConnector", true, 5, 10, 0));
  }

  // Subclasses of SQLException are throttled under the same report as SQLException itself.
  dataExceptionThrottler.setIncludeSubclasses(true);
  ThrottledMessageAttributes attributes = dataExceptionThrottler.getAttributes();

  // The report ID is set on both the configured and the default path.
  attributes.setReportID(SQLException.class.getName());
}

  /**
   * Build the text required for associating a notes string with the caught exception.  This includes everything
   * associated with an SQLException such as multiple SQL error desriptions.
   * @param excp The initial acknowledged SQLException.
   * @param notes The notes to be combined with the report information from the excp.
   * @return String  The text containing information from the probable multiple excp's received from the DB.
   * @sql  None.
   */
  private static String buildExceptionNotes(SQLException excp, String notes)
  {
    int index;
    StringBuffer work = null;

    if (notes != null)
    {
      work = new StringBuffer( notes.length() + 100);
      work.append(notes);
    }
    else
    {
      work = new StringBuffer(100);
    }

    // With null notes, the text starts with a line separator. The first error code appears twice,
    // once on this line and again as entry (1).
    work.append(ResSystem.lineSeparator);
    work.append("DB ErrorCode: ");
    work.append(excp.getErrorCode());

    index = 0;
    SQLException sqlExcp = excp;

    // The whole getNextException chain is walked, numbering from 1. For a chain of two exceptions
    // the output is "SQL Error (1)" and "SQL Error (2)".
    while (sqlExcp != null)
    {
      work.append(ResSystem.lineSeparator);
      work.append("SQL Error (");
      work.append( ++index);
      work.append(") - ErrorCode: ");
      work.append(sqlExcp.getErrorCode());
      work.append(" SQLState: ");
      work.append(sqlExcp.getSQLState());
      sqlExcp = sqlExcp.getNextException();
    }

    return work.toString();
  }

  /**
   * Checks if any connections have been in some state, other than closed, for greater than
   * "TIME_LIMIT_IN_MINUTES".  If such a connection is found it is reported and no longer tracked.
   * @return void
   * @sql None.
   */
  private static void checkUnreleasedConnections()
  {
    Connection connection;
    DataConnectionEvent connectionEvent;
    Date now;

    now = new Date();

    synchronized (allocatedConnections)
    {
      Enumeration connectionsEnum = allocatedConnections.keys();
      Vector toBeDeleted = null;

      while (connectionsEnum.hasMoreElements())
      {
        connection = (Connection) connectionsEnum.nextElement();
        connectionEvent = (DataConnectionEvent) allocatedConnections.get(connection);

        // Age is measured from when the connection was created, not from its last use, so a
        // connection held longer than 30 minutes is reported even if it is still in use.
        if (DateFunctions.addMinutes(connectionEvent.getConnectionCreationTime(), TIME_LIMIT_IN_MINUTES).before(now))
        {
          if (toBeDeleted == null)
          {
            toBeDeleted = new Vector(5);
          }

          toBeDeleted.addElement(connection);

          // The entry is dropped whether or not the note is written; the note only appears when a
          // "Debugging Log" section exists and the debugging log prints errors.
          if ( (ResSystem.getConfig().getSection("Debugging Log") != null) &&
              DebuggingLog.willPrintErrors())
          {
            ResSystem.getLog().note("E", MSGID_UNRELEASED_CONNECTION,
                    new StringBuffer().append(connectionEvent.getCreatingClass().getName()).append (
                            " has failed to "
                            + "release a BaseConnection originally allocated at ").append (
                            DateFunctions.toString(connectionEvent.getConnectionCreationTime(),
                                                   "yyyy/MM/dd HH:mm:ss")).toString());
          }
        }
      }

      // Removal waits until the enumeration is done so the table is not changed while its keys are
      // being walked. Dropping the entry means each stale connection is reported at most once.
      if (toBeDeleted != null)
      {
        connectionsEnum = toBeDeleted.elements();

        while (connectionsEnum.hasMoreElements())
        {
          allocatedConnections.remove(connectionsEnum.nextElement());
        }
      }
    }
  }

  /**
   * Commit work to the database associated with the encapsulated connection.
   * @param None.
   * @return None.
   * @throws DerbyException
   * @sql Commit.
   */
  public void commit() throws DerbyException
  {
    this.commit(this.sqlConnection);
  }

  /**
   * Commit work to the database associated with the passed connection.  Times the commit as well.
   * @param aConnection
   * @throws DerbyException
   * @sql Commit.
   */
  private void commit(Connection aConnection) throws DerbyException
  {

    try
    {
      this.startTimer(TIMER_EVENT_COMMITTING);

      // A null or already closed connection is skipped silently, and nothing is committed.
      if (aConnection != null)
      {
        if (!aConnection.isClosed())
        {
          aConnection.commit();
        }
      }
    }

    catch (java.sql.SQLException e)
    {
      throwException(e);
    }


    finally
    {
      this.stopTimer();
    }
  }

  /**
   * Allocate a database connection, store it in the encapsulated sqlConnection variable and record which class allocated it.
   * @param None.
   * @return Connection
   * @throws DerbyException
   */
  public final Connection createConnection() throws DerbyException
  {
    this.startTimer(TIMER_EVENT_CONNECTING);

    try
    {

      if (useJNDI())
      {
        sqlConnection = getConnection();
      }
      else if (useDataSources())
      {
        createConnectionUsingDataSource();
      }
      else
      {
        createConnectionWithoutDataSource();
      }

      if (sqlConnection != null)
      {
        // Auto-commit is always turned off, so callers must call commit() or rollback()
        // themselves.
        sqlConnection.setAutoCommit(this.getDefaultAutoCommitMode());
      }

    }

    catch (java.sql.SQLException e)
    {

      throwException(e);
    }

    catch (NamingException e)
    {
      throwException(e.getLocalizedMessage(), e.hashCode());
    }


    finally
    {
      this.stopTimer();
    }

    // This is reached only when no exception was thrown above. The tracking key is the Connection
    // object itself, so releaseConnection must be given that same object to stop tracking it.
    synchronized (allocatedConnections)
    {
      allocatedConnections.put(sqlConnection, new DataConnectionEvent(getClass(), new Date()));
    }

    return sqlConnection;
  }


  /**
   * Allocate a database connection from the data source, store it in the encapsulated sqlConnection variable.
   * @throws DerbyException
   */
  private synchronized void createConnectionUsingDataSource() throws DerbyException
  {
    try
    {
      sqlConnection = getDataSource().getConnection();
    }

    catch (java.sql.SQLException excp)
    {
      throwException(excp);
    }
  }

  /**
   * Allocate a database connection through the DriverManager, store it in the encapsulated sqlConnection variable.
   * @throws DerbyException
   */
  private void createConnectionWithoutDataSource() throws DerbyException
  {
    try
    {

      // Loading and instantiating the driver class lets it register with DriverManager before
      // getConnection is called. Any failure is reported as code 236 without the original
      // exception.
      Class.forName(getDatabaseDriverClass()).newInstance();

    }

    catch (Exception excp)
    {
      throwException("While trying to get a connection using no DataSource model", 236);
    }

    try
    {

      // With no user ID, the URL-only form is used, so credentials can be supplied in the URL.
      if (StringFunctions.isNullOrEmpty(getDatabaseUserID()))
      {
        sqlConnection = DriverManager.getConnection(getDatabaseURL());
      }
      else
      {
        sqlConnection = DriverManager.getConnection( getDatabaseURL(), getDatabaseUserID(), getDatabasePassword());
      }
    }

    catch (java.sql.SQLException ex)
    {
      throwException( "While trying to get a connection using no DataSource model", 206);
    }
  }


  /**
   * Delete a record based on the result of the encapsulated database connection.  The caller provides
   * a prepared SQL statement for execution.
   * @param statement
   * @return void
   * @throws DerbyException
   * @sql Delete.
   */
  public void executeDelete(PreparedStatement statement) throws DerbyException
  {
    this.executeSQLStatement(statement, TIMER_EVENT_DELETING);
  }

  /**
   * Insert a record based on the result of the encapsulated database connection.  The caller provides
   * a prepared SQL statement for execution.
   * @param statement
   * @return void
   * @throws DerbyException
   * @sql Insert.
   */
  public void executeInsert(PreparedStatement statement) throws DerbyException
  {
    this.executeSQLStatement(statement, TIMER_EVENT_INSERTING);
  }

  /**
   * Execute a query based on the result of the encapsulated database connection.  The caller provides
   * a pre-constructed prepared SQL statement.
   * @param statement
   * @return None.
   * @throws DerbyException
   * @sql Select.
   */
  public void executeSelect(PreparedStatement statement) throws DerbyException
  {

    this.startTimer(TIMER_EVENT_SELECTING);

    try
    {
      statement.executeQuery();
    }

    catch (java.sql.SQLException e)
    {
      throwException(e);
    }

    finally
    {
      this.stopTimer();
    }
  }

  /**
   * Execute a DML statement based on the result of the encapsulated database connection. The caller provides
   * a pre-constructed prepared SQL statement.
   * @param statement
   * @throws DerbyException
   */
  private void executeSQLStatement(PreparedStatement statement, String event) throws DerbyException
  {
    this.startTimer(event);

    try
    {
      statement.executeUpdate();
    }

    catch (java.sql.SQLException e)
    {
      // The message is noted in the log before the exception is thrown.
      ResSystem.getLog().note(e.getLocalizedMessage());
      throwException(e);
    }

    finally
    {
      this.stopTimer();
    }
  }

  /**
   * Update a record based on the result of the encapsulated database connection.  The caller provides
   * a pre-constructed prepared SQL statement.
   * @param statement
   * @return None.
   * @throws DerbyException
   * @sql Update.
   */
  public void executeUpdate(PreparedStatement statement) throws DerbyException
  {

    this.executeSQLStatement(statement, TIMER_EVENT_UPDATING);
  }

  /**
   * @return The cached datasource.
   */
  private synchronized DataSource getDataSource() throws DerbyException, IllegalStateException
  {
    // The data source is built once and cached. If any step fails, nothing is cached, so the next
    // call tries the whole setup again.
    if (this.getCachedDataSource() == null)
    {
      String dataBaseName;
      String dataSourceName;
      String dataSourceServerName;
      String serverPortNumber;

      // All four properties are required and must be non-null. A missing one raises an unchecked
      // IllegalStateException rather than a DerbyException.
      dataBaseName = getConnectionProperties().getProperty(CONFIG_DB_DATABASE_NAME);
      if (dataBaseName == null)
      {
        throw new IllegalStateException("Configured to use DataSource, but no database name provided");
      }

      dataSourceName = getConnectionProperties().getProperty(CONFIG_DATASOURCE_NAME);
      if (dataSourceName == null)
      {
        throw new IllegalStateException("Configured to use DataSource, but no name provided");
      }

      dataSourceServerName = getConnectionProperties().getProperty(CONFIG_DB_SERVER_NAME);
      if (dataSourceServerName == null)
      {
        throw new IllegalStateException("Configured to use DataSource, but no Server Name provided"); //NOPMD
      }

      serverPortNumber = getConnectionProperties().getProperty(CONFIG_DB_PORT_NUMBER);
      if (serverPortNumber == null)
      {
        throw new IllegalStateException("Configured to use DataSource, but no DB port number provided");
      }

      // The digits check is done before Integer.valueOf below, so a bad port is reported as a
      // configuration error instead of a NumberFormatException.
      if (!StringFunctions.isNumericCharacters(serverPortNumber))
      {
        throw new IllegalStateException("Configured to use DataSource, but DB port number is not numeric characters");
      }

      Class dataSourceClass = null;

      try
      {
        dataSourceClass = Class.forName(getDataSourceDriverClass());
      }
      catch (ClassNotFoundException e)
      {
        // throwException always throws, so dataSourceClass is non-null after this block.
        throwException("the datasource driver class not found.", 236);
      }

      DataSource datasource = null;

      try
      {
        datasource = (DataSource) dataSourceClass.newInstance();

        Method dbname;
        Method dsname;
        Method setuser;
        Method setpw;
        Method servername;

        // The numbered notes between steps show in the log how far configuration got before a
        // failure.
        ResSystem.getLog().note("1111");

        // The data source is configured through its bean setters, looked up by reflection.
        Class[] methodParams = new Class[] {String.class};
        dbname = dataSourceClass.getMethod("setDatabaseName", methodParams);

        Object[] args = new Object[] {dataBaseName};

        dbname.invoke(datasource, args);

        ResSystem.getLog().note("2222");

        dsname = dataSourceClass.getMethod("setDataSourceName", methodParams);

        args = new Object[] {dataSourceName};

        dsname.invoke(datasource, args);

        ResSystem.getLog().note("3333");


        setuser = dataSourceClass.getMethod("setUser", methodParams);

        args = new Object[] {getDatabaseUserID()};

        setuser.invoke(datasource, args);

        ResSystem.getLog().note("4444");


        setpw = dataSourceClass.getMethod("setPassword", methodParams);

        args = new Object[] {getDatabasePassword()};

        setpw.invoke(datasource, args);

        ResSystem.getLog().note("5555");


        servername = dataSourceClass.getMethod("setServerName", methodParams);

        args = new Object[] {dataSourceServerName};

        servername.invoke(datasource, args);

        ResSystem.getLog().note("6666");

        Method portnumber = dataSourceClass.getMethod("setPortNumber", new Class[] {int.class});

        args = new Object[] {Integer.valueOf(serverPortNumber)};

        portnumber.invoke(datasource, args);

        ResSystem.getLog().note("7777");

        // The driver type is set only for the JCC client. Other data source classes are not
        // required to have setDriverType.
        if (useJCCClient())
        {
          Method drivertype;



          drivertype = dataSourceClass.getMethod("setDriverType", new Class[] {int.class});

          args = new Object[] {new Integer(getDriverType())};

          drivertype.invoke(datasource, args);

          ResSystem.getLog().note("8888");

        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        ResSystem.getLog().reportException(e, e.getLocalizedMessage());
        throwException("init data source failured.", 108);
      }

      this.setCachedDataSource(datasource);
    }
    return this.getCachedDataSource();
  }

  /**
   * The default auto commit mode.
   */
  private boolean getDefaultAutoCommitMode()
  {
    return false;
  }

  /**
   * @return The stop timer associated with DB access. 
   */
  public StopWatch getGlobalStopWatch()
  {
    return (StopWatch) GlobalsRegistry.registeredAt("Globals.Stopwatch");
  }

  /**
   * Returns the class name portion of the fully qualified name of this DerbyConnector, minus
   * the package components.
   * @return The short name of this DerbyConnector's class
   */
  private final String getShortClassName()
  {
    String name = getClass().getName();

    int dotIndex = name.lastIndexOf(".");

    // For example, "com.zalroren.dataaccess.derby.DerbyConnector" becomes "DerbyConnector". A
    // subclass reports its own name.
    return dotIndex == -1
           ? name
           : name.substring(dotIndex + 1);
  }

  /**
   * Release the connection.  No exceptions will be propogated as a result of this execution.
   * @param None.
   * @return None.
   * @throws None.
   * @sql None.
   */
  public void release()
  {
    this.releaseConnection(this.sqlConnection);
  }

  /**
   * API Access to the method for releasing the database connection.  No exceptions will be propogated as a result of this execution.
   * @param None.
   * @return None.
   * @throws None.
   * @sql None.
   */
  public void releaseConnection()
  {
    this.releaseConnection(this.sqlConnection);
  }

  /**
   * Release the connection given.  Any exceptions caught will be circumscribed and reported as such.
   * @param aDatabaseConnection
   * @return void
   * @throws throws none
   */
  private void releaseConnection(Connection aDatabaseConnection)
  {
    int errCode;

    this.startTimer(TIMER_EVENT_DISCONNECTING);

    try
    {

      if (aDatabaseConnection != null)
      {
        try
        {

          if (!aDatabaseConnection.isClosed())
          {
            aDatabaseConnection.close();
          }
        }

        catch (java.sql.SQLException excp)
        {
          errCode = excp.getErrorCode();

          // Error codes 208 and 226 are not reported.
          if (! (errCode == 208 || errCode == 226))
          {
            ResSystem.getLog().reportException(excp,
                                               new StringBuffer().append(
                                                       "While releasing a DB connection. DB ErrorCode: ").append( errCode).
                                               toString());
          }
        }

        finally
        {

          // Tracking is dropped even when close() fails, so a connection that fails to close is
          // not reported later as unreleased.
          synchronized (allocatedConnections)
          {
            allocatedConnections.remove(aDatabaseConnection);
          }
        }
      }
    }

    finally
    {

      // The field is cleared even when the connection was null or closing failed, so a second
      // release() does nothing.
      this.sqlConnection = null;
      this.stopTimer();
    }
  }

  /**
   * Report the given exception with notes.
   * @param excp
   * @param notes
   * @return void
   * @sql None.
   */
  public static void reportException(SQLException excp, String notes)
  {
    // The throttle groups this report under the SQLException class name, because of the report ID
    // set at class initialisation.
    dataExceptionThrottler.reportException(excp, buildExceptionNotes(excp, notes), ResSystem.getLog());
  }

  /**
   * Rollback work to the database associated with the encapsulated connection.
   * @param None.
   * @return None.
   * @throws DerbyException
   * @sql Rollback.
   */
  public void rollback() throws DerbyException
  {
    this.rollback(this.sqlConnection);
  }

  /**
   * Rollback work to the database associated with the passed connection.  Any exception is reported.
   * @param aConnection
   * @return None.
   * @sql Rollback.
   */
  private void rollback(Connection aConnection)
  {
    int errCode;

    // Failures, including from isClosed(), are logged and never thrown, so the public rollback()
    // never actually raises DerbyException.
    try
    {

      this.startTimer(TIMER_EVENT_ROLLINGBACK);

      if (aConnection != null && !aConnection.isClosed())
      {

        try
        {
          aConnection.rollback();
        }

        finally
        {
          this.stopTimer();
        }
      }
    }

    catch (java.sql.SQLException excp)
    {

      errCode = excp.getErrorCode();

      ResSystem.getLog().reportException(excp,
                                         new StringBuffer("While rolling back a DB connection. DB ErrorCode: ").
                                         append(
                                         errCode).toString());
    }
  }

  /**
   * Start the timer associated with DB access.
   * @param event
   * @return None.
   */
  private void startTimer(String event)
  {
    StopWatch timer;

    timer = this.getGlobalStopWatch();

    // With no stopwatch registered in the globals, timing is skipped. stopTimer then also returns
    // early, so the start and stop calls stay paired.
    if (timer == null)
    {
      return;
    }

    // Only one interval is held per instance, so stopTimer stops the one most recently started.
    this.timeInterval = timer.start(new StringBuffer().append("DB access by ").append(this.
                                                                                     getShortClassName()).append(" - ").
                                    append(event).toString());
  }

  /**
   * In response to a static event, checks the cached connections and tries to see if any have not been
   * closed within the passed time limit.
   */

  public static void staticNotify(EventInformation event)
  {
    // Other static events are ignored.
    if (event.name.equals("ClockTicker: Quarter-hour"))
    {
      checkUnreleasedConnections();
    }
  }

  /**
   * Stop the timer associated with DB access.
   * @param None.
   * @return None.
   * @sql None.
   */
  private void stopTimer()
  {
    StopWatch timer;

    timer = this.getGlobalStopWatch();

    if (timer == null)
    {
      return;
    }

    timer.stop(this.timeInterval);
  }

  /**
   * @return The connection.
   */
  public Connection getDatabaseConnection()
  {
    return this.sqlConnection;
  }

  /**
   * Set the connection.
   * @param connection
   */
  public void setDatabaseConnection(Connection connection)
  {
    this.sqlConnection = connection;
  }

  /**
   * @param excp
   * @throws DerbyException
   */
  public void throwException(SQLException excp) throws DerbyException
  {
    throw DerbyException.getInstance(excp);
  }

  /**
   * @param msg
   * @param code  This is the error code value that will be passed to the DerbyException.
   * @throws DerbyException
   */
  public void throwException(String msg, int code) throws DerbyException
  {
    // The SQLState is null and the given code becomes the vendor error code that DerbyException
    // receives.
    SQLException excp = new SQLException(msg, null, code);
    throw DerbyException.getInstance(excp);
  }

}

/*
 * Opens and manages one MySQL JDBC connection per instance, taken from JNDI, from a MySQL data
 * source (pooled or plain, cached per configuration entry) or from DriverManager, and runs timed
 * select, insert, update, delete, commit and rollback calls on it. The expected order is
 * createConnection, then statement and commit or rollback calls, then release, which closes the
 * connection and clears it. Each connection made by createConnection is recorded with its creation
 * time in a static table shared by all instances. A quarter-hour clock event sweeps that table and
 * drops closed or overdue entries. SQLExceptions become DataException, and a static throttle
 * limits repeated SQL exception reports.
 */
package com.zalroren.dataaccess.mysql;

import com.mysql.jdbc.jdbc2.optional.MysqlConnectionPoolDataSource;
import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;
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
import com.zalroren.base.util.StringFunctions;
import com.zalroren.dataaccess.Commitable;
import com.zalroren.dataaccess.DataConnectionEvent;
import com.zalroren.dataaccess.PooledConnectionCloser;
import com.zalroren.dataaccess.ResConnector;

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
import javax.sql.PooledConnection;

/**
 * One instance holds at most one connection, in sqlConnection; the Commitable methods act on that
 * held connection.
 */
public class MySQLConnector extends ResConnector implements Commitable {
/**
 * Property keys read through getConnectionProperties(). When data sources are used, the name,
 * server, port and max-connection keys must all be present, and the port and max-connection values
 * must be numeric characters, or building the data source throws IllegalStateException.
 */
private static final String CONFIG_DATASOURCE_NAME                             = "DataSrc.Name" ;
private static final String CONFIG_DB_SERVER_NAME                             = "DB.ServerName";
private static final String CONFIG_DB_PORT_NUMBER                             = "DB.PortNumber";
private static final String CONFIG_DB_BASE_NAME                             = "DB.DataBaseName";
private static final String CONFIG_DB_USE_PROXOOL                             = "DB.UseProxool" ;
private static final String CONFIG_DB_MAX_CONNECTION                          = "DB.MaxConnection";

/**
 * Shared by all instances: maps each connection handed out by createConnection to a
 * DataConnectionEvent holding the creating class and the creation time. Every access synchronizes
 * on the table itself. Entries are removed by releaseConnection and by the quarter-hour sweep.
 */
private static Hashtable allocatedConnections = new Hashtable(50);
/**
 * Age after which the sweep treats a still-registered connection as unreleased; e.g. one created
 * at 10:00 is dropped by the first sweep that runs after 10:30.
 */
private static final int TIME_LIMIT_IN_MINUTES = 30;
private static final String MSGID_UNRELEASED_CONNECTION = "DATCON01";
private static StaticEventRegistrant checkUnreleasedConnections;
private static SingleExceptionThrottle dataExceptionThrottler;
static {
   // Registers the class for the quarter-hour clock event, which is delivered to staticNotify; a
   // NoSuchMethodException is only logged, so class loading still completes.
   try {
      checkUnreleasedConnections = new StaticEventRegistrant(MySQLConnector.class);
      checkUnreleasedConnections.registerInterest("ClockTicker: Quarter-hour");
   } catch (NoSuchMethodException excp) {
      ResSystem.getLog().reportException(excp, "Should not happen !");
   }
   // Uses the configured throttling settings when a section exists for this class; otherwise it
   // builds a default throttle for SQLException with fixed attributes.
   boolean isConfigured = ThrottledMessageAttributes.isExplicitlyConfigured
                     (ResSystem.getConfig(), "Exception Throttling", "MySQLConnector");
   if (isConfigured)  {
      dataExceptionThrottler = SingleExceptionThrottle.configureFrom("MySQLConnector", SQLException.class);
   } else {
      dataExceptionThrottler = new SingleExceptionThrottle(SQLException.class);
      
      dataExceptionThrottler.setAttributes(new ThrottledMessageAttributes("MySQLConnector", true, 5, 10, 0));
   }
   // Subclasses of SQLException are throttled too, and all of them share one report ID, the
   // SQLException class name.
   dataExceptionThrottler.setIncludeSubclasses(true);
   ThrottledMessageAttributes attributes = dataExceptionThrottler.getAttributes();
   attributes.setReportID(SQLException.class.getName());
}
/**
 * Appends to the caller's notes the top error code, then one line per exception in the
 * getNextException chain, numbered from 1. A chain of two gives "SQL Error (1)" and "SQL Error
 * (2)" lines, with the top exception's code appearing both as the DB ErrorCode line and as error
 * 1. Null notes start from an empty buffer.
 */
private static String buildExceptionNotes(SQLException excp, String notes) {
   StringBuffer work = null;
   if (notes != null)  {
      work = new StringBuffer(notes.length() + 100);
      work.append(notes);
   } else {
      work = new StringBuffer(100);
   }
   work.append(ResSystem.lineSeparator);
   work.append("DB ErrorCode: ");
   work.append(excp.getErrorCode());
   
   SQLException sqlExcp = excp;
   int index = 0;
   while (sqlExcp != null) {
      index++;
      work.append(ResSystem.lineSeparator);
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
 * Runs from staticNotify on each quarter-hour tick. Closed connections are removed at once. Open
 * ones past the time limit are gathered first and removed after the scan; each is logged as an
 * error only when a Debugging Log section exists and the debugging log prints errors. Removal only
 * drops the tracking entry and does not close the connection.
 */
private static void checkUnreleasedConnections() {
   Connection connection;
   Vector toBeDeleted = null;
   Date now = new Date();
   synchronized (allocatedConnections) {
      for (Enumeration e = allocatedConnections.keys();
             e.hasMoreElements();) {
         connection = (Connection) e.nextElement();
         try {
            if (connection.isClosed()) {
               allocatedConnections.remove(connection);
               continue;
            }
         } catch (SQLException ex) {
            // the state of the connection could not be determined: its age decides, as for an open one
         }
         DataConnectionEvent hiredAt = (DataConnectionEvent) allocatedConnections.get(connection);
         // E.g. created at 09:00 gives a limit of 09:30; a sweep at 09:45 finds 09:30 before now
         // and marks the connection.
         Date timeLimit = DateFunctions.addMinutes(hiredAt.getConnectionCreationTime(), TIME_LIMIT_IN_MINUTES);
         if (timeLimit.before(now)) {
            if (toBeDeleted == null) {
               toBeDeleted = new Vector(5);
            }
            toBeDeleted.addElement(connection);
            if (ResSystem.getConfig().getSection("Debugging Log") != null) {
               if (DebuggingLog.willPrintErrors()) {
                  ResSystem.getLog().note("E", MSGID_UNRELEASED_CONNECTION, new StringBuffer(hiredAt.getCreatingClass().getName())
                                 .append(" has failed to release a BaseConnection originally allocated at ")
                                 .append(DateFunctions.toString(hiredAt.getConnectionCreationTime(), "yyyy/MM/dd HH:mm:ss"))
                                 .toString());
               }
            }
         }
      }
      if (toBeDeleted != null) {
         for (Enumeration e = toBeDeleted.elements();
                e.hasMoreElements();) {
            allocatedConnections.remove(e.nextElement());
         }
      }
   }
}
private static final String CONFIG_DB_DRIVER_CLASS = "DB.DriverClass";
private static final String CONFIG_USE_DATA_SOURCES = "DB.UseDataSources";
private static final String CONFIG_USE_POOLING = "DB.UseConnectionPooling";

/**
 * Set by createConnection or setDatabaseConnection, and set back to null by releaseConnection even
 * if closing fails.
 */
private Connection sqlConnection;
/**
 * Holds the interval from the most recent startTimer until stopTimer ends it. Only one interval is
 * held, so a second startTimer replaces it.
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
 * Driver class name, read from the configuration on first use and then reused.
 */
private String databaseDriverClass;
/**
 * Static cache keyed by configuration entry, so instances with the same entry share one data
 * source.
 */
private static Hashtable dataSources = new Hashtable(5);
/**
 * Commits the held connection; a closed connection is skipped without error.
 */
public void commit()
   throws DataException {
   commit(sqlConnection);
}

/**
 * Commits a database connection.
 * 
 * @param aConnection
 *                the connection to commit.
 */
private void commit(Connection aConnection) throws DataException {
   try {
      // Starting the timer inside the try lets the finally block stop it on both the success and
      // the failure path.
      startTimer(TIMER_EVENT_COMMITTING);
      if (!aConnection.isClosed()) {
         aConnection.commit();
      }
   } catch (SQLException excp) {
      throwException(excp);
   } finally {
      stopTimer();
   }
}

/**
 * Sources are tried in this order: JNDI via the inherited getConnection(), a configured data
 * source, then DriverManager. Auto-commit is set from getDefaultAutoCommitMode, so every change
 * needs commit or rollback. The timer is stopped before the connection is recorded in
 * allocatedConnections with the current time, which is what the sweep later ages.
 */
public final Connection createConnection() 
   throws DataException {
   startTimer(TIMER_EVENT_CONNECTING);
   try { 
      if (useJNDI())  {
         sqlConnection = getConnection();
      } else if (useDataSources()) {
         createConnectionUsingDataSource();
      } else {
         createConnectionWithoutDataSource();
      }
      if (sqlConnection != null) {
         sqlConnection.setAutoCommit(getDefaultAutoCommitMode());         
      }
   } catch (SQLException e) {
      throwException(e);
   } catch (NamingException e) {
      // The naming failure is logged, then rethrown as a DataException that uses the exception's
      // hash code as its error code.
      ResSystem.getLog().reportException(e, e.getLocalizedMessage());
      throwException(e.getLocalizedMessage(), e.hashCode());
   } finally {
      stopTimer();
   }
   synchronized (allocatedConnections) {
      allocatedConnections.put(sqlConnection, new DataConnectionEvent(getClass(), new java.util.Date()));
   }
   return sqlConnection;
}

/**
 * Creates a new sql connection, using if appropriate a datasource to
 * do so.
 * 
 * @throws DataException
 */
private synchronized void createConnectionUsingDataSource()
   throws DataException {
   // With pooling, a PooledConnection is taken from the cached pool data source and a
   // PooledConnectionCloser listener is attached before the logical connection is drawn from it.
   // Any failure, including a failed cast of the cached source, is logged and rethrown with code
   // 108, the same code used for a naming failure on the plain path.
   if (useConnectionPooling())  {
      try {
         MysqlConnectionPoolDataSource mysqlDataSource = (MysqlConnectionPoolDataSource) getConnectionPoolDataSource();
         PooledConnection poolConnection = mysqlDataSource.getPooledConnection();
         poolConnection.addConnectionEventListener(new PooledConnectionCloser());
         sqlConnection = poolConnection.getConnection();
      } catch (Exception excp) {
         ResSystem.getLog().reportException(excp, "While trying to get a DataSource");
         throwException(excp.getMessage(), 108);
      }
   } else {
      try { 
         sqlConnection = getDataSource().getConnection();
      } catch (NamingException excp) {
         ResSystem.getLog().reportException(excp, "While trying to get a DataSource");
         throwException(excp.getMessage(), 108);
      } catch (SQLException excp) {
         // SQL failures from the plain data source are wrapped without being logged here.
         throwException(excp);
      }
   }
}

/**
 * Creates a new database connection in the absence of a
 * DataSource mechanism.
 * 
 */
private void createConnectionWithoutDataSource()
   throws DataException {
   
   // DriverManager is tried first with the URL and credentials from the inherited settings. A
   // failure is swallowed so that a second attempt can follow after loading the class named by
   // DB.DriverClass. A failed driver load raises code 236, and a failed second attempt raises code
   // 206.
   try {
      sqlConnection = DriverManager.getConnection(getDatabaseURL(), getDatabaseUserID(), getDatabasePassword());
   } catch (SQLException e) {
      sqlConnection = null;
   }

   if (sqlConnection == null)  {
     try {
        Class.forName(getDatabaseDriverClass());
     } catch (Exception excp) {
        excp.printStackTrace();
        throwException("While trying to get a connection using no DataSource model", 236);
     }
     try {
        sqlConnection = DriverManager.getConnection(getDatabaseURL(), getDatabaseUserID(), getDatabasePassword());
     } catch (SQLException ex) {
        ex.printStackTrace();
        throwException("While trying to get a connection using no DataSource model", 206);
     }
   }
}

public void executeDelete(PreparedStatement aStatement)
   throws DataException {
   executeSQLStatement(aStatement, TIMER_EVENT_DELETING);
}

public void executeInsert(PreparedStatement aStatement)
   throws DataException {
   executeSQLStatement(aStatement, TIMER_EVENT_INSERTING);
}

/**
 * Runs the query under the Select timer; any SQLException becomes a DataException.
 */
public void executeSelect(PreparedStatement aStatement)
   throws DataException {
   startTimer(TIMER_EVENT_SELECTING);
   try {
      aStatement.executeQuery();
   } catch (SQLException e) {
      throwException(e);
   } finally {
      stopTimer();
   }
}

/**
 * Shared by the insert, update and delete methods, which differ only in the event label, so the
 * stopwatch shows e.g. "DB access by MySQLConnector - Insert".
 */
private void executeSQLStatement(PreparedStatement aStatement, String event)
   throws DataException {
   startTimer(event);
   try {
      aStatement.executeUpdate();
   } catch (SQLException e) {
      throwException(e);
   } finally {
      stopTimer();
   }
}

public void executeUpdate(PreparedStatement aStatement)
   throws DataException {
   executeSQLStatement(aStatement, TIMER_EVENT_UPDATING);
}
/**
 * Builds the pool data source once per configuration entry; later calls return the cached one
 * without rereading settings. It shares its cache slot with getDataSource, so whichever builds
 * first for an entry decides the kind cached. Throws IllegalArgumentException unless data sources
 * are enabled.
 */
private synchronized DataSource getConnectionPoolDataSource() 
   throws NamingException {
    if (!useDataSources())
      throw new IllegalArgumentException("Not configured to use DataSource");
   if (getCachedDataSource() == null) {
      MysqlConnectionPoolDataSource datasource = new MysqlConnectionPoolDataSource();
      String dataSourceName = getConnectionProperties().getProperty(CONFIG_DATASOURCE_NAME);
      if (dataSourceName == null)  {
         throw new IllegalStateException("Configured to use DataSource, but no name provided");
      }
      String dataSourceServerName = getConnectionProperties().getProperty(CONFIG_DB_SERVER_NAME);
      if (dataSourceServerName == null)  {
         throw new IllegalStateException("Configured to use DataSource, but no Server Name provided");
      }      
      String serverPortNumber = getConnectionProperties().getProperty(CONFIG_DB_PORT_NUMBER);
      if (serverPortNumber == null)  {
         throw new IllegalStateException("Configured to use DataSource, but no DB port number provided");
      }
      if (!StringFunctions.isNumericCharacters(serverPortNumber)) {
         throw new IllegalStateException("Configured to use DataSource, but DB port number is not numeric characters");     
      }
      String maxConnection = getConnectionProperties().getProperty(CONFIG_DB_MAX_CONNECTION);
      if (maxConnection == null)  {
         throw new IllegalStateException("Configured to use DataSource, but no number of DB max connection provided");
      }
      if (!StringFunctions.isNumericCharacters(maxConnection)) {
         throw new IllegalStateException("Configured to use DataSource, but DB max connection is not numeric characters");     
      }
      

      datasource.setDatabaseName(getDataBaseName());
      datasource.setServerName(dataSourceServerName);
      // The port text has already passed the numeric-characters check above.
      datasource.setPortNumber(Integer.parseInt(serverPortNumber));
      datasource.setUser(getDatabaseUserID());
      datasource.setPassword(getDatabasePassword());
      setCachedDataSource(datasource);
     }
   return getCachedDataSource();
}

/**
 * Returns the cached data source, creating a MysqlDataSource from the
 * configuration if none is cached yet.
 * 
 * @return the data source
 * @throws NamingException
 */
private synchronized DataSource getDataSource() 
   throws NamingException {
    if (!useDataSources())
      throw new IllegalArgumentException("Not configured to use DataSource");
   if (getCachedDataSource() == null) {
      MysqlDataSource datasource = new MysqlDataSource();
      String dataSourceName = getConnectionProperties().getProperty(CONFIG_DATASOURCE_NAME);
      if (dataSourceName == null)  {
         throw new IllegalStateException("Configured to use DataSource, but no name provided");
      }
      String dataSourceServerName = getConnectionProperties().getProperty(CONFIG_DB_SERVER_NAME);
      if (dataSourceServerName == null)  {
         throw new IllegalStateException("Configured to use DataSource, but no Server Name provided");
      }      
      String serverPortNumber = getConnectionProperties().getProperty(CONFIG_DB_PORT_NUMBER);
      if (serverPortNumber == null)  {
         throw new IllegalStateException("Configured to use DataSource, but no DB port number provided");
      }
      if (!StringFunctions.isNumericCharacters(serverPortNumber)) {
         throw new IllegalStateException("Configured to use DataSource, but DB port number is not numeric characters");     
      }
      String maxConnection = getConnectionProperties().getProperty(CONFIG_DB_MAX_CONNECTION);
      if (maxConnection == null)  {
         throw new IllegalStateException("Configured to use DataSource, but no number of DB max connection provided");
      }
      if (!StringFunctions.isNumericCharacters(maxConnection)) {
         throw new IllegalStateException("Configured to use DataSource, but DB max connection is not numeric characters");     
      }
      

      // Applies the same settings as the pool variant to a plain MysqlDataSource and stores the
      // result in the same per-entry cache slot.
      datasource.setDatabaseName(getDataBaseName());
      datasource.setServerName(dataSourceServerName);
      datasource.setPortNumber(Integer.parseInt(serverPortNumber));
      datasource.setUser(getDatabaseUserID());
      datasource.setPassword(getDatabasePassword());
      setCachedDataSource(datasource);
     }
   return getCachedDataSource();
}

/**
 * get the auto commit mode
 * 
 */
private boolean getDefaultAutoCommitMode() {
   // Fixed at false, so each connection from createConnection starts with auto-commit off.
   return false;
}

public StopWatch getGlobalStopWatch() {
   // Null when no stopwatch is registered; startTimer and stopTimer then do nothing.
   return (StopWatch) GlobalsRegistry.registeredAt("Globals.Stopwatch");
}

/**
 * Uses the runtime class, so subclasses get their own label; e.g.
 * com.zalroren.dataaccess.mysql.MySQLConnector gives MySQLConnector, and a name without a dot is
 * returned whole.
 */
private final String getShortClassName() {
   String name = getClass().getName();
   int dotIndex = name.lastIndexOf(".");
   return dotIndex == -1 ? name : name.substring(dotIndex + 1);
}

/**
 * Releases this BaseConnection back to the environment from which it was
 * allocated.
 */
public void release() {
   releaseConnection(sqlConnection);
}

/**
 * Releases this BaseConnection back to the environment from which it was
 * allocated.
 */
public void releaseConnection() {
   // Same effect as release().
   releaseConnection(sqlConnection);
}

/**
 * Releases a connection.
 * 
 * @param aDatabaseConnection
 */
private void releaseConnection(Connection aDatabaseConnection) {
   startTimer(TIMER_EVENT_DISCONNECTING);
   try {
      if (aDatabaseConnection != null) {
         try {
            if (!aDatabaseConnection.isClosed())
               aDatabaseConnection.close();
         } catch (SQLException excp) {
            int errCode = excp.getErrorCode();
            // Error codes 208 and 226 are not reported
            if (errCode != 208 && errCode != 226) {
               ResSystem.getLog().reportException(excp, new StringBuffer("While releasing a DB connection. DB ErrorCode: ").append(errCode).toString());
            }
         } finally {
            synchronized (allocatedConnections) {
               allocatedConnections.remove(aDatabaseConnection);
            }
         }
      }
   } finally {
      sqlConnection = null;
      stopTimer();
   }
}

/**
 * Adds the chained error details to the notes and passes the exception through the shared
 * throttle, which decides whether it reaches the log.
 */
public static void reportException(SQLException excp, String notes)
   {
   dataExceptionThrottler.reportException(excp, buildExceptionNotes(excp, notes), ResSystem.getLog());
   }
public void rollback()
   throws DataException {
   rollback(sqlConnection);
}

/**
 * Rolls back only a non-null, open connection; a SQLException is logged with its error code and
 * then rethrown as DataException.
 */
public void rollback(Connection aConnection)
   throws DataException {

   try {
      startTimer(TIMER_EVENT_ROLLINGBACK);
      if (aConnection != null && !aConnection.isClosed()) {
         try {
            aConnection.rollback();
         } finally {
            stopTimer();
         }
      }
   } catch (SQLException excp) {
      ResSystem.getLog().reportException(excp, new StringBuffer("While rolling back a DB connection. DB ErrorCode: ").append(excp.getErrorCode()).toString());
      throwException(excp);
   }
}
private void startTimer(String event) {
   StopWatch timer = getGlobalStopWatch();
   if (timer == null) {
      return;
   }
   // Labels the interval like "DB access by MySQLConnector - Commit".
   timeInterval = timer.start(new StringBuffer("DB access by ").append(getShortClassName()).append(" - ").append(event).toString());
}
/**
 * Receives the events registered in the static block; any other event name is ignored.
 */
public static void staticNotify(EventInformation event) {
   if (event.name.equals("ClockTicker: Quarter-hour")) {
      checkUnreleasedConnections();
   }
}
/**
 * Ends the current timing interval.
 */
private void stopTimer() {
   StopWatch timer = getGlobalStopWatch();
   if (timer == null) {
      return;
   }
   timer.stop(timeInterval);
}

/**
 * Returns the databaseConnection instance variable
 * 
 * @return Returns a Connection
 */
public Connection getDatabaseConnection() {
   return sqlConnection;
}

/**
 * Always throws, so a caller's code after this call on the same path never runs; e.g. the second
 * DriverManager attempt is never reached after a failed driver load.
 */
public static void throwException(SQLException excp)
   throws DataException {
   throw new DataException(excp);
}

public static void throwException(String message, int errorCode)
   throws DataException {
   throw new DataException(message, errorCode);
}
/**
 * Returns the DataSource cached for the configuration entry
 * 
 * @return Returns a DataSource
 */
protected DataSource getCachedDataSource() {
   // Keyed by the inherited configuration entry; null until one of the data-source builders has
   // stored a source for that entry.
   return (DataSource) dataSources.get(getConfigurationEntry());
}

/**
 * Sets the DataSource cached for the configuration entry
 * 
 * @param newDataSource
 *                The DataSource to set
 */
protected void setCachedDataSource(DataSource newDataSource) {
   dataSources.put(getConfigurationEntry(), newDataSource);
}

/**
 * get the databaseDriverClass stored within the configuration
 * 
 * @return the driver class name
 */
protected String getDatabaseDriverClass() {
   if (databaseDriverClass == null) {
      // The trimmed value is kept, so later changes to the property are not seen by this instance.
      databaseDriverClass = getConnectionProperties().getProperty(CONFIG_DB_DRIVER_CLASS).trim();
   }
   return databaseDriverClass;
}

/**
 * get the data base name stored within the configuration
 * @return the data base name
 */
protected String getDataBaseName() {
   return getConnectionProperties().getProperty(CONFIG_DB_BASE_NAME);
}

protected boolean useConnectionPooling() {
   // Accepts Y or YES in any case; an absent key defaults to N, which turns pooling off.
   String value = getConnectionProperties().getProperty(CONFIG_USE_POOLING, "N");
   if (value.equalsIgnoreCase("Y"))
      return true;
    return value.equalsIgnoreCase("YES");
 
}

protected boolean useProxool() {
   String value = getConnectionProperties().getProperty(CONFIG_DB_USE_PROXOOL);
   if (value.equalsIgnoreCase("Y"))
      return true;
    return value.equalsIgnoreCase("YES");
 
}

protected boolean useDataSources() {
   // Same Y or YES rule as pooling; when it is off and JNDI is not used, createConnection falls
   // back to DriverManager.
   String value = getConnectionProperties().getProperty(CONFIG_USE_DATA_SOURCES, "N");
   if (value.equalsIgnoreCase("Y"))
      return true;
    return value.equalsIgnoreCase("YES");
 
}

/**
 * Sets the databaseConnection instance variable
 * 
 * @param connection
 *                The databaseConnection to set
 */
public void setDatabaseConnection(Connection connection) {
   // Replaces the held connection without recording it in allocatedConnections, so the sweep does
   // not track it; release still closes it.
   sqlConnection = connection;
}

}

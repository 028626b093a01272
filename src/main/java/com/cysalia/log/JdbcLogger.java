/*
 * Implements a java.util.logging handler that writes records of one configured level to the same
 * three tables as the log4j appender: an event row, a host property row and exception rows.
 * Connection settings and the level arrive through setters, which have to be called before
 * publish. Each publish looks up the host again, reopens the connection held in a field, and
 * inserts the record. Any failure is logged through log4j instead of being thrown.
 */
package com.cysalia.log;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.apache.log4j.Logger;

public class JdbcLogger extends Handler {

	private static Logger logger = Logger.getLogger(JdbcLogger.class);

	private String driverClassName;

	private String jdbcUrl;

	private String username;

	private String password;
	/**
	 * Compared exactly with the string form of the record's level, such as SEVERE; if it is null,
	 * no record passes.
	 */
	private String levelString;

	private static String insertStatementEventException = "insert into logging_event_exception_jboss7 values(?,?,?)";
	private static String insertStatementEvent = "insert into logging_event_jboss7 values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private static String insertStatementProperty = "insert into logging_event_property_jboss7 values(?,?,?)";
	/**
	 * Shared between publish and close, and replaced on every publish.
	 */
	private Connection connection;
	private String hostName = "";
	private String IP = "";

	@Override
	public synchronized void publish(LogRecord logRecord) {
		try {
			// The catch below adds the prefix "JdbcLogger error " to the message it logs, so a
			// record carrying that prefix twice is dropped here.
			if (logRecord.getMessage().indexOf(
					"JdbcLogger error JdbcLogger error") != -1) {
				return;
			}
			
			
			// Only records whose level equals levelString are stored; higher levels are dropped as
			// well, because this is an exact match and not a threshold.
			if(!logRecord.getLevel().toString().equals(levelString)){
				return;
			}
			
			// A new connection is opened on every publish, and the previous one is closed first.
			// Failures throw into the catch below, so the method never returns false.
			if(!ensureReady()){
				return;
			}
			insertRecord(logRecord);

		} catch (Exception e) {

			// Errors are logged through log4j and not rethrown, so a database failure never
			// reaches the code that logged the record.
			logger.error("JdbcLogger error " + logRecord.getMessage(), e);
		}
	}

	/**
	 * Host name and IP are looked up again on every call rather than cached.
	 */
	private boolean ensureReady() throws Exception {
		getHostNameAddress();
		setupConnection();
		return true;
	}

	/**
	 * Nothing is buffered, because each record is written during publish.
	 */
	@Override
	public void flush() {

	}

	/**
	 * Close failures are logged and not thrown, so setupConnection can go on to open a new
	 * connection.
	 */
	@Override
	public void close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
				logger.error(
						"Connection close Exception :" + e.getMessage(), e);
			}
		}
	}

	private void getHostNameAddress() throws Exception {
		IP = InetAddress.getLocalHost().getHostAddress();
		hostName = InetAddress.getLocalHost().getHostName();
	}

	private void setupConnection() throws Exception {

		close();
		// The driver class is loaded by name before DriverManager opens the connection.
		Class.forName(driverClassName);
		connection = DriverManager
				.getConnection(jdbcUrl, username, password);
	}

	private void insertRecord(LogRecord logRecord) throws Exception {

		PreparedStatement statement = null;
		PreparedStatement statementProperty = null;
		PreparedStatement statementException = null;
		try {
			// Re-enters the lock that publish already holds, keeping one record's rows together on
			// the shared connection.
			synchronized (this) {		
				statement = connection.prepareStatement(insertStatementEvent);

				// Millis plus the record's sequence number, such as 1000_42, link the event,
				// property and exception rows.
				String eventId = logRecord.getMillis() + "_"
						+ logRecord.getSequenceNumber();

				this.setStatementParameters(statement, logRecord, eventId);

				statement.executeUpdate();

				statementProperty = connection
						.prepareStatement(insertStatementProperty);
				statementProperty.setObject(1, eventId);
				statementProperty.setObject(2, IP);
				statementProperty.setObject(3, hostName);
				statementProperty.executeUpdate();

				if (logRecord.getThrown() != null) {
					statementException = connection
							.prepareStatement(insertStatementEventException);
					statementException.setObject(1, eventId);
					// Sequence 0 holds the exception class and message, and frames follow as 1 to
					// n.
					statementException.setObject(2, 0);

					statementException.setObject(3, logRecord.getThrown().getClass()
							.getName()
							+ ": " + logRecord.getThrown().getMessage());

					statementException.executeUpdate();
					StackTraceElement[] list = logRecord.getThrown()
							.getStackTrace();
					for (int i = 0; i < list.length; i++) {
						statementException.setObject(1, eventId);
						statementException.setObject(2, i + 1);
						statementException.setObject(3, "at "
								+ list[i].getClassName() + "."
								+ list[i].getMethodName() + "("
								+ list[i].getFileName() + ":"
								+ list[i].getLineNumber() + ")");
						statementException.executeUpdate();
					}

				}
			}
		} finally {
			if (statement != null) {
				statement.close();
			}
			if (statementProperty != null) {
				statementProperty.close();
			}
			if (statementException != null) {
				statementException.close();
			}
		}
		
	}

	private void setStatementParameters(PreparedStatement statement,
			LogRecord logRecord, String eventId) throws Exception {

		statement.setObject(1, logRecord.getMillis());

		// Messages over 3000 characters are cut to 2000. A null message throws
		// NullPointerException, which publish catches.
		if (logRecord.getMessage().length() > 3000) {
			statement.setObject(2, logRecord.getMessage()
					.substring(0, 2000));
		} else {
			statement.setObject(2, logRecord.getMessage());
		}
		statement.setObject(3, logRecord.getLoggerName());
		// Column 4 stores the configured level string, which publish has already matched against
		// the record's level.
		statement.setObject(4, levelString);
		// A LogRecord carries only a thread ID, so the thread name is looked up through the
		// platform thread MX bean.
		ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
		ThreadInfo info = tmx.getThreadInfo(logRecord.getThreadID());
		statement.setObject(5, info.getThreadName());

		// Unlike the appender, columns 6 to 10 hold the record's parameters: column 6 holds their
		// count, and columns 7 to 10 hold the first four converted with String.valueOf.
		if (logRecord.getParameters() != null) {

			statement.setObject(6, logRecord.getParameters().length);
			int index = 7;
			// only columns 7 to 10 hold parameters
			for (int i = 0; i < logRecord.getParameters().length && index + i <= 10; i++) {
				statement.setObject(index + i,
						String.valueOf(logRecord.getParameters()[i]));
			}
			// With 3 parameters index becomes 10 and only column 10 is set to null; with 5 it
			// becomes 12 and nothing is set to null.
			index = index + logRecord.getParameters().length;
			for (; index <= 10; index++) {
				statement.setObject(index, null);
			}
		} else {
			statement.setObject(6, null);
			statement.setObject(7, null);
			statement.setObject(8, null);
			statement.setObject(9, null);
			statement.setObject(10, null);
		}
		// Columns 11 and 14 are always null; column 15 repeats the event ID.
		statement.setObject(11, null);
		statement.setObject(12, logRecord.getSourceClassName());
		statement.setObject(13, logRecord.getSourceMethodName());
		statement.setObject(14, null);
		statement.setObject(15, eventId);
	}

	/**
	 * These settings are read by setupConnection on every publish, so all of them have to be set
	 * before the first record arrives.
	 */
	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setLevelString(String levelString) {
		this.levelString = levelString;
	}
}

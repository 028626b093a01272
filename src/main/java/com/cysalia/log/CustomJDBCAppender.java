/*
 * Extends log4j's JDBC appender so that each buffered event is written as rows in three tables
 * rather than through one configured statement. flushBuffer walks the buffer and calls
 * insertRecord for each event. insertRecord writes one event row and one row with this host's IP
 * and name. When a throwable is attached, it also writes a header row plus one row per stack
 * frame. All rows of one event share a generated event ID.
 */
package com.cysalia.log;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Iterator;
import java.util.UUID;

import org.apache.log4j.jdbc.JDBCAppender;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class CustomJDBCAppender extends JDBCAppender {

	/**
	 * No column list is given, so each insert binds values in the table's declared column order;
	 * the event insert binds 15 values.
	 */
	private static String exceptionSql = "insert into logging_event_exception_jboss7 values(?,?,?)";
	private static String eventSql = "insert into logging_event_jboss7 values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private static String propertySql = "insert into logging_event_property_jboss7 values(?,?,?)";
	/**
	 * Resolved once in the constructor and reused for every property row.
	 */
	private String hostName;
	private String IP;

	@Override
	public void flushBuffer() {

		removes.ensureCapacity(buffer.size());
		Iterator i = buffer.iterator();
		while (i.hasNext()) {
			LoggingEvent logEvent = (LoggingEvent) i.next();

			try {
				insertRecord(logEvent);
			} catch (Exception sqlEx) {
				// Errors go to the appender's error handler rather than being thrown, so one
				// failing event does not stop the rest of the buffer.
				errorHandler.error("Failed to excute sql", sqlEx,
						ErrorCode.FLUSH_FAILURE);
			} finally {
				// Each event is added to removes whether or not its insert succeeded, so a failed
				// event is reported and then dropped, not retried on the next flush.
				removes.add(logEvent);
			}
		}

		// Removal waits until the loop ends because removing from buffer while its iterator is in
		// use would break the iteration.
		buffer.removeAll(removes);
		removes.clear();

	}

	/**
	 * Construction fails if the local host cannot be resolved.
	 */
	public CustomJDBCAppender() throws Exception {
		getHostNameAddress();
	}


	private void getHostNameAddress() throws Exception {
		IP = InetAddress.getLocalHost().getHostAddress();
		hostName = InetAddress.getLocalHost().getHostName();

	}

	private void insertRecord(LoggingEvent event) throws Exception {

		// Holds the appender's lock for the whole event, so one event's rows are all written
		// before another's begin.
		synchronized (this) {
			Connection connection = null;
			PreparedStatement eventStatement = null;
			PreparedStatement propertyStatement = null;
			PreparedStatement exceptionStatement = null;
			try {
				connection = getConnection();
				eventStatement = connection
						.prepareStatement(eventSql);
				propertyStatement = connection
						.prepareStatement(propertySql);
				exceptionStatement = connection
						.prepareStatement(exceptionSql);

				// Timestamp plus a random UUID, such as 1000_ followed by the UUID; the UUID keeps
				// two events from the same millisecond apart.
				String eventId = event.getTimeStamp() + "_"
						+ UUID.randomUUID();

				this.setStatementParameters(eventStatement, event, eventId);
				eventStatement.executeUpdate();

				// Property row: the event ID, this host's IP and host name.
				propertyStatement.setObject(1, eventId);
				propertyStatement.setObject(2, IP);
				propertyStatement.setObject(3, hostName);
				propertyStatement.executeUpdate();

				ThrowableInformation throwableInfo = event
						.getThrowableInformation();
				if (throwableInfo != null) {
					exceptionStatement.setObject(1, eventId);
					// Sequence 0 carries the exception class and message, and stack frames follow
					// as 1 to n, so an exception with two frames yields rows 0, 1 and 2.
					exceptionStatement.setObject(2, 0);
					Throwable throwable = throwableInfo.getThrowable();
					exceptionStatement.setObject(3, throwable.getClass().getName() + ": "
							+ throwable.getMessage());
					exceptionStatement.executeUpdate();

					// Only the throwable's own frames are written; its causes are not walked.
					StackTraceElement[] list = throwable.getStackTrace();
					for (int i = 0; i < list.length; i++) {
						exceptionStatement.setObject(1, eventId);
						exceptionStatement.setObject(2, i + 1);
						exceptionStatement.setObject(
								3,
								"at " + list[i].getClassName() + "."
										+ list[i].getMethodName() + "("
										+ list[i].getFileName() + ":"
										+ list[i].getLineNumber() + ")");
						exceptionStatement.executeUpdate();
					}
				}
			} finally {
				if (eventStatement != null) {
					eventStatement.close();
				}
				if (propertyStatement != null) {
					propertyStatement.close();
				}
				if (exceptionStatement != null) {
					exceptionStatement.close();
				}
				// Statements are closed before the connection is handed back through the
				// superclass's closeConnection hook.
				closeConnection(connection);
			}
		}

	}

	private void setStatementParameters(PreparedStatement statement,
			LoggingEvent event, String eventId) throws Exception {

		statement.setObject(1, event.getTimeStamp());
		String message = event.getRenderedMessage();

		// Messages over 3000 characters are cut to their first 2000; a 2500-character message is
		// stored whole.
		if (message != null && message.length() > 3000) {
			statement.setObject(2, message.substring(0, 2000));
		} else {
			statement.setObject(2, message);
		}

		statement.setObject(3, event.getLoggerName());
		statement.setObject(4, event.getLevel().toString());

		statement.setObject(5, event.getThreadName());

		// Column 6 holds the number of throwable lines, and columns 7 to 10 hold the first four of
		// them.
		String[] throwableStrRep = event.getThrowableStrRep();
		if (throwableStrRep != null) {
			int length = throwableStrRep.length;
			statement.setObject(6, length);
			int index = 7;
			// only columns 7 to 10 hold throwable lines
			for (int i = 0; i < length && index + i <= 10; i++) {
				statement.setObject(index + i, throwableStrRep[i]);
			}
			// index moves past the lines written: with 2 lines it becomes 9 and columns 9 and 10
			// are set to null; with 6 lines it becomes 13 and the null loop is skipped.
			index = index + length;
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
		// Columns 11 and 14 are always null; column 15 is the event ID shared with the property
		// and exception rows.
		statement.setObject(11, null);
		statement.setObject(12, event.getLocationInformation().getClassName());
		statement.setObject(13, event.getLocationInformation().getMethodName());
		statement.setObject(14, null);
		statement.setObject(15, eventId);
	}
}

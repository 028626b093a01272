/*
 * Logs through log4j and reads the stored rows back with Db. The first test checks the event,
 * property and exception rows written for an error with a throwable. The second checks where long
 * messages start being cut. The third builds its own CustomJDBCAppender with an error handler that
 * collects exceptions. It checks that each failed insert gives exactly one report, is not retried,
 * and leaves no server-side prepared statement open.
 */
package com.cysalia.log;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.log4j.helpers.OnlyOnceErrorHandler;
import org.junit.Test;

public class CustomJDBCAppenderTest {

	private static final Logger LOG = Logger.getLogger(CustomJDBCAppenderTest.class);

	@Test
	public void errorWithThrowableStoresEventPropertyAndExceptionRows() throws Exception {
		// The random suffix makes the message unique, so the query by formatted_message finds only
		// this call's row.
		String message = "with throwable " + UUID.randomUUID();
		IllegalStateException boom = new IllegalStateException("boom");
		LOG.error(message, boom);

		List<List<String>> events = Db.rows("select reference_flag, arg0, arg1, arg2, arg3,"
				+ " caller_class, caller_method, event_id from logging_event_jboss7"
				+ " where formatted_message = ?", message);
		assertEquals(1, events.size());
		StackTraceElement[] frames = boom.getStackTrace();
		// Worked case: a trace with n frames has n + 1 lines, so reference_flag holds
		// frames.length + 1. arg0 holds the header line, and arg1 to arg3 hold the first three
		// frames with a tab before "at".
		assertEquals(Arrays.asList(String.valueOf(frames.length + 1),
				"java.lang.IllegalStateException: boom", "\tat " + frames[0], "\tat " + frames[1],
				"\tat " + frames[2], getClass().getName(),
				"errorWithThrowableStoresEventPropertyAndExceptionRows"),
				events.get(0).subList(0, 7));

		String eventId = events.get(0).get(7);
		assertEquals(1, Db.rows("select * from logging_event_property_jboss7 where event_id = ?",
				eventId).size());
		List<List<String>> lines = Db.rows("select i, trace_line from logging_event_exception_jboss7"
				+ " where event_id = ? order by i", eventId);
		// The exception table holds one row per trace line, with i counting from 0 for the header.
		assertEquals(frames.length + 1, lines.size());
		assertEquals(Arrays.asList("0", "java.lang.IllegalStateException: boom"), lines.get(0));
		// Unlike the arg columns, these lines start with "at " and no tab. frames[0] is where boom
		// was built in this method, so the expected line number comes from the stack.
		assertEquals(Arrays.asList("1", "at " + getClass().getName()
				+ ".errorWithThrowableStoresEventPropertyAndExceptionRows(CustomJDBCAppenderTest.java:"
				+ frames[0].getLineNumber() + ")"), lines.get(1));
	}

	@Test
	public void messageOver3000CharactersKeepsOnlyItsFirst2000() throws Exception {
		String tag = UUID.randomUUID().toString();
		// Both strings start with a 36-character UUID. whole is padded to exactly 3000 characters
		// and cut to 3001, and the different filler letters let each LIKE pattern match only its
		// own row.
		String whole = tag + "w".repeat(3000 - tag.length());
		String cut = tag + "c".repeat(3001 - tag.length());
		LOG.error(whole);
		LOG.error(cut);

		String sql = "select formatted_message from logging_event_jboss7 where formatted_message like ?";
		assertEquals(Arrays.asList(Arrays.asList(whole)), Db.rows(sql, tag + "w%"));
		// A 3000-character message is stored whole, but one character more leaves only its first
		// 2000.
		assertEquals(Arrays.asList(Arrays.asList(cut.substring(0, 2000))), Db.rows(sql, tag + "c%"));
	}

	@Test
	public void failedInsertGoesToErrorHandlerAndIsNotRetriedAndLeavesNoStatementOpen()
			throws Exception {
		CustomJDBCAppender appender = new CustomJDBCAppender();
		appender.setURL(Db.SERVER_PREPARED_URL);
		appender.setUser("root");
		appender.setPassword("");
		List<Exception> errors = new ArrayList<>();
		// Overriding the three-argument error records every call, so the counts below show one
		// report per failed event.
		appender.setErrorHandler(new OnlyOnceErrorHandler() {
			@Override
			public void error(String message, Exception e, int errorCode) {
				errors.add(e);
			}
		});
		// Longer than the logger_name column, so each event's insert fails.
		Logger logger = Logger.getLogger("too.long." + "x".repeat(255));
		// Without additivity these events stay off the configured appenders, so only this appender
		// handles them.
		logger.setAdditivity(false);
		logger.addAppender(appender);
		// Because SERVER_PREPARED_URL prepares statements on the server, any statement left open
		// by the appender would raise this count.
		int preparedBefore = Db.status("Prepared_stmt_count");

		logger.error("first");
		assertEquals(1, errors.size());
		logger.error("second");
		// Exactly one more report means the first event was not retried along with the second.
		assertEquals(2, errors.size());
		assertEquals(preparedBefore, Db.status("Prepared_stmt_count"));
		appender.close();
	}
}

/*
 * Attaches a JdbcLogger to a randomly named java.util.logging logger with the same five properties
 * the example uses. It then checks the stored rows, the connections and statements used over many
 * records, and how errors are reported through log4j. JUnit creates a fresh handler for each test,
 * configures it in the @Before method and closes it in the @After method.
 */
package com.cysalia.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JdbcLoggerTest {

	private final JdbcLogger handler = new JdbcLogger();
	/**
	 * The random name keeps each test's rows apart, since the queries filter on logger_name.
	 */
	private final Logger logger = Logger.getLogger("jul." + UUID.randomUUID());

	@Before
	public void attachAsTheHostDoes() {
		handler.setDriverClassName("org.mariadb.jdbc.Driver");
		handler.setJdbcUrl(Db.URL);
		handler.setUsername("root");
		handler.setPassword("");
		handler.setLevelString("SEVERE");
		// Without parent handlers, records reach only this handler and are not also printed by the
		// root handlers.
		logger.setUseParentHandlers(false);
		logger.addHandler(handler);
	}

	@After
	public void closeHandler() {
		handler.close();
	}

	@Test
	public void storesSevereRecordsWithParametersAndExceptionsAndDropsWarnings() throws Exception {
		logger.log(Level.SEVERE, "two parameters {0} {1}", new Object[] { "first", 2 });
		logger.log(Level.SEVERE, "thrown", new IllegalArgumentException("bad arg"));
		logger.log(Level.WARNING, "warned");

		List<List<String>> events = Db.rows("select formatted_message, level_string, reference_flag,"
				+ " arg0, arg1, arg2, arg3, thread_name, caller_class, caller_method, event_id"
				+ " from logging_event_jboss7 where logger_name = ? order by formatted_message desc",
				logger.getName());
		assertEquals(2, events.size());
		// Descending order puts "two…" before "thrown". The stored message keeps its {0} {1}
		// pattern unformatted, and reference_flag holds the parameter count, 2. The parameters
		// land in arg0 and arg1 as strings, leaving arg2 and arg3 null.
		assertEquals(Arrays.asList("two parameters {0} {1}", "SEVERE", "2", "first", "2", null, null,
				Thread.currentThread().getName(), getClass().getName(),
				"storesSevereRecordsWithParametersAndExceptionsAndDropsWarnings"),
				events.get(0).subList(0, 10));
		assertEquals(1, Db.rows("select * from logging_event_property_jboss7 where event_id = ?",
				events.get(0).get(10)).size());

		assertEquals("thrown", events.get(1).get(0));
		// The row with i = 0 holds the exception's class and message.
		assertEquals(Arrays.asList("java.lang.IllegalArgumentException: bad arg"),
				Db.rows("select trace_line from logging_event_exception_jboss7"
						+ " where event_id = ? and i = 0", events.get(1).get(10)).get(0));
	}

	@Test
	public void storesMoreRecordsInARowThanTheConnectionLimitAndLeavesNoConnectionOrStatementOpenEach()
			throws Exception {
		handler.setJdbcUrl(Db.SERVER_PREPARED_URL);
		// This is 20 more records than the server allows connections. If each record left its
		// connection open, later inserts would be refused and the count below would fall short.
		int records = Integer.parseInt(Db.rows("select @@max_connections").get(0).get(0)) + 20;
		int connectedBefore = Db.status("Threads_connected");
		int preparedBefore = Db.status("Prepared_stmt_count");
		for (int i = 0; i < records; i++) {
			logger.log(Level.SEVERE, "record " + i);
		}
		// count(*) comes back as a string through Db.rows.
		assertEquals(String.valueOf(records), Db.rows("select count(*) from logging_event_jboss7"
				+ " where logger_name = ?", logger.getName()).get(0).get(0));
		// The handler's last connection may stay open until close, and a closed one may still be
		// counted for a moment.
		assertTrue(Db.status("Threads_connected") - connectedBefore <= 2);
		assertEquals(preparedBefore, Db.status("Prepared_stmt_count"));
	}

	@Test
	public void refusedConnectionIsReportedThroughLog4jAndNestedReportsAreSkipped() {
		// A random unknown user makes every connection attempt fail.
		handler.setUsername("nobody-" + UUID.randomUUID().toString().substring(0, 8));
		StringWriter reported = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), reported);
		// The handler reports its failures through the log4j logger for its class, and this
		// appender captures them.
		org.apache.log4j.Logger log4j = org.apache.log4j.Logger.getLogger(JdbcLogger.class);
		log4j.addAppender(appender);
		try {
			logger.log(Level.SEVERE, "refused");
			String report = reported.toString();
			// SimpleLayout writes "LEVEL - message", and the JDBC exception's trace follows on the
			// next line.
			assertTrue(report, report.startsWith("ERROR - JdbcLogger error refused"
					+ System.lineSeparator() + "java.sql.SQL"));
			logger.log(Level.SEVERE, "JdbcLogger error JdbcLogger error refused");
			// The captured output does not change, so a record whose message already starts with
			// the report prefix is not reported again.
			assertEquals(report, reported.toString());
		} finally {
			// log4j loggers are shared across tests, so the capturing appender must be removed
			// even when an assertion fails.
			log4j.removeAppender(appender);
		}
	}
}

/*
 * Runs App.main and checks, through Db, that the App logger left exactly one event row since the
 * start time. That row must carry the asserted message, ERROR level, main thread and App.main as
 * caller. It must also have one property row and no exception rows.
 */
package com.cysalia.log;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AppTest {

	@Test
	public void mainStoresItsErrorEventAndProperties() throws Exception {
		// This is the lower bound for timestmp in the query below, so rows stored before this run
		// are not counted.
		long start = System.currentTimeMillis();
		App.main(new String[0]);

		List<List<String>> events = Db.rows("select formatted_message, level_string, thread_name,"
				+ " caller_class, caller_method, event_id from logging_event_jboss7"
				+ " where logger_name = ? and timestmp >= ?", "com.cysalia.log.App", start);
		assertEquals(1, events.size());
		List<String> event = events.get(0);
		assertEquals(Arrays.asList("java.lang.RuntimeException:  primary key must be unique! ",
				"ERROR", "main", "com.cysalia.log.App", "main"), event.subList(0, 5));
		String eventId = event.get(5);
		assertEquals(1, Db.rows("select * from logging_event_property_jboss7 where event_id = ?",
				eventId).size());
		assertEquals(0, Db.rows("select * from logging_event_exception_jboss7 where event_id = ?",
				eventId).size());
	}
}

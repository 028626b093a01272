/*
 * Gives the tests read access to the local MariaDB test database as root. rows runs a
 * parameterized query on a fresh connection and returns each row as a list of column strings.
 * status reads one global status counter through rows.
 */
package com.cysalia.log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** Reads rows back from the database that log4j.properties points at. */
class Db {

	static final String URL = "jdbc:mariadb://localhost:3306/test";

	/** Prepares statements on the server, uncached, so Prepared_stmt_count shows those left open. */
	static final String SERVER_PREPARED_URL = URL + "?useServerPrepStmts=true&cachePrepStmts=false";

	static int status(String name) throws Exception {
		// The result has the name in column 0 and the value in column 1. An unknown name returns
		// no row, so get(0) throws.
		return Integer.parseInt(rows("show global status like ?", name).get(0).get(1));
	}

	static List<List<String>> rows(String sql, Object... params) throws Exception {
		// Each call opens its own connection, and try-with-resources closes it and the statement,
		// with the result set, on return or on exception.
		try (Connection connection = DriverManager.getConnection(URL, "root", "");
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				// JDBC parameter indexes start at 1.
				statement.setObject(i + 1, params[i]);
			}
			ResultSet result = statement.executeQuery();
			List<List<String>> rows = new ArrayList<>();
			while (result.next()) {
				List<String> row = new ArrayList<>();
				for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
					// getString returns null for SQL NULL, so callers can compare unused columns
					// against null.
					row.add(result.getString(i));
				}
				rows.add(row);
			}
			return rows;
		}
	}
}

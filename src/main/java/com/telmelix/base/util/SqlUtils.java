/*
 * Row-count helper over a plain JDBC statement.
 */
package com.telmelix.base.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SqlUtils {
	/**
	 * Number of rows in the table, counted on its id column.
	 */
	public static long cout(Connection connection, String table, String idColumn) throws SQLException {
		try (Statement stmt = connection.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT COUNT(" + idColumn + ") FROM " + table)) {
			// COUNT(column) skips rows whose column is null, and the aggregate returns one row
			// even for an empty table, giving 0. Table and column go into the SQL text as given,
			// so they must be valid identifiers.
			return rs.next() ? rs.getLong(1) : 0;
		}
	}
}

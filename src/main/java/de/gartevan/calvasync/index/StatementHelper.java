/*
 * Static JDBC helpers for the embedded Derby database. getConnection adds the jdbc:derby: prefix
 * and create=true. executeUpdate opens a connection, binds the values in order, runs one statement
 * and returns the affected row count.
 */
package de.gartevan.calvasync.index;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class StatementHelper {

  private static final String PROTOCOL = "jdbc:derby:";

  private StatementHelper() {
    // prevent instance
  }

  protected static Connection getConnection(String databaseURL) throws SQLException {
    return DriverManager.getConnection(PROTOCOL + databaseURL + ";create=true");
  }

  protected static int executeUpdate(String databaseURL, String sqlStatement, Object... values)
      throws SQLException {
    int count = 0;
    try (final Connection conn = getConnection(databaseURL);
        final PreparedStatement pstmt = conn.prepareStatement(sqlStatement)) {
      // Values map to placeholders by position, so the argument order must match the order of the
      // ? marks in sqlStatement.
      setValues(pstmt, values);
      count = pstmt.executeUpdate();
      conn.commit();
    }
    return count;
  }

  /**
   * JDBC parameter indexes start at 1, hence i + 1. A null value is bound with setNull, using the
   * type that getSqlType returns.
   */
  private static void setValues(PreparedStatement statement, Object... values) throws SQLException {
    for (int i = 0; i < values.length; i++) {
      final Object value = values[i];
      if (value != null) {
        statement.setObject(i + 1, value);
      } else {
        statement.setNull(i + 1, getSqlType(value));
      }
    }
  }

  private static int getSqlType(Object value) {
    if (value instanceof Timestamp) {
      return Types.TIMESTAMP;
    }
    if (value instanceof Double) {
      return Types.DOUBLE;
    }
    if (value instanceof Integer || value instanceof Long) {
      return Types.BIGINT;
    }
    return Types.VARCHAR;
  }
}

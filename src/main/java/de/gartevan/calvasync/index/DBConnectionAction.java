/*
 * Stores Action records in an embedded Derby table named ACTIONS and reads them back. Every
 * database access opens a fresh connection, through getConnection or
 * StatementHelper.executeUpdate, so an instance holds only the database path. checkActionTable has
 * to run before the other methods, because it creates the table and then adds the level column.
 * Reads turn each row into an Action and fill in a missing level. Writes go through
 * insertUpdateAction, which first tries an update by uuid and inserts when no row matched. SQL
 * failures are logged and turned into an empty list, null, false or zero; only checkActionTable
 * rethrows them.
 */
package de.gartevan.calvasync.index;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DBConnectionAction {

  private static final Logger log = Logger.getLogger(DBConnectionAction.class);
  private static final String ACTION_TABLENAME = "ACTIONS";
  private static final String COMMENT = "comment";
  private static final String UUID = "uuid";
  private static final String PROGRESS = "progress";
  private static final String ENDDATE = "enddate";
  private static final String OBJECT = "object";
  private static final String OBJECTTYPE = "objecttype";
  private static final String OBJECTMIME = "objectmime";
  private static final String OBJECTSIZE = "objectsize";
  private static final String NAME = "name";
  private static final String STARTDATE = "startdate";
  private static final String STATUS_CODE = "statuscode";
  private static final String LOCATION = "location";
  private static final String LEVEL = "level";
  private static final String SELECT = "SELECT ";
  /**
   * Joined between column names to build the SET list of updateAction; for example NAME +
   * PSTMT_DELIMITER + OBJECT gives "name= ?, object", and the last column gets "= ?" instead.
   */
  private static final String PSTMT_DELIMITER = "= ?, ";
  private static final String PROTOCOL = "jdbc:derby:";
  private static final String WRITE_ERROR_MESSAGE = "Action-Object '%s' could not be written into the database.";
  /**
   * Database path without the jdbc:derby: prefix; getConnection and StatementHelper both prepend
   * it.
   */
  private final String databaseURL;

  public DBConnectionAction(String databaseUrl) {
    this.databaseURL = databaseUrl;
  }

  /**
   * Gets the last entries from the database to a list.
   *
   * @param count Amount of entries to read out (-1 for all entries)
   * @return An ArrayList of Actions with a maximum length of count.
   */
  public List<Action> getLastActions(int count) {
    final String columns = StringUtils.join(new String[]{
        STARTDATE, ENDDATE, NAME, OBJECT, OBJECTTYPE, OBJECTMIME, OBJECTSIZE, PROGRESS, STATUS_CODE, UUID, COMMENT, LOCATION, LEVEL
    }, ",");
    // Rows are sorted by startdate descending, so with count 5 the query returns the five most
    // recently started actions.
    String sql = SELECT + columns + "  FROM " + ACTION_TABLENAME + " ORDER BY startdate DESC ";
    // Only a non-negative count limits the result, and -1 from getAllActions leaves it unbounded.
    // The placeholder below must be bound under this same condition, or the statement would be
    // left with an unset parameter.
    if (count > -1) {
      sql += "FETCH FIRST ? ROWS ONLY";
    }
    final List<Action> actionList = new ArrayList<>();

    try (Connection conn = getConnection();
        PreparedStatement pstmt = conn.prepareStatement(sql)) {

      if (count > -1) {
        pstmt.setInt(1, count);
      }

      try (ResultSet rs = pstmt.executeQuery()) {
        while (rs.next()) {
          // JDBC numeric getters return 0 for SQL NULL, so a missing objectsize, progress or
          // statuscode reads as zero. Location is parsed with valueOf on the stored name(), which
          // insertAction writes, not on the labelled toString.
          final Action action = new Action(
              rs.getTimestamp(STARTDATE),
              rs.getString(NAME),
              rs.getString(OBJECT),
              rs.getString(OBJECTTYPE),
              rs.getString(OBJECTMIME),
              rs.getLong(OBJECTSIZE),
              Location.valueOf(rs.getString(LOCATION))
          );
          action.setEndDate(rs.getTimestamp(ENDDATE));
          action.setProgress(rs.getDouble(PROGRESS));
          action.setUuid(rs.getString(UUID));
          action.setComment(rs.getString(COMMENT));
          action.setStatusCode(rs.getInt(STATUS_CODE));

          // Rows written before the level column existed hold NULL here, and setLevel derives a
          // value for them.
          final String level = rs.getString(LEVEL);
          setLevel(action, level);

          actionList.add(action);
        }
      }
    } catch (SQLException e) {
      // Rows mapped before the error stay in the returned list.
      log.error("getLastActions(): Fehler beim Auslesen der Action-Objekte:", e);
    }

    return actionList;
  }

  /**
   * Uses the stored level when there is one. Otherwise a status code equal to STATUS_CODE_OK takes
   * the default level for the action name, and any other code gives ERROR. The status code
   * therefore has to be set on the action before this call.
   */
  private void setLevel(Action action, String level) {
    if (level != null) {
      action.setLevel(ActionLevel.valueOf(level));
    } else {
      if (action.getStatusCode() == Action.STATUS_CODE_OK) {
        action.setLevel(ActionLevel.getLevelForAction(action.getName()));
      } else {
        action.setLevel(ActionLevel.ERROR);
      }
    }
  }

  /**
   * Reads the Action with the given uuid from the database.
   *
   * @return The Action, or null if none was found
   */
  public Action getAction(String uuid) {
    final String columns = StringUtils.join(new String[]{
        STARTDATE, ENDDATE, NAME, OBJECT, OBJECTTYPE, OBJECTMIME, OBJECTSIZE, PROGRESS, STATUS_CODE, UUID, COMMENT, LOCATION, LEVEL
    }, ",");
    // uuid is the primary key, so at most one row matches, and only that row is read.
    final String sql = SELECT + columns + "  FROM " + ACTION_TABLENAME + " WHERE uuid = ?";
    try (Connection conn = getConnection()) {
      try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
        pstmt.setString(1, uuid);
        try (ResultSet rs = pstmt.executeQuery()) {
          if (rs.next()) {
            final Action action = new Action(
                rs.getTimestamp(STARTDATE),
                rs.getString(NAME),
                rs.getString(OBJECT),
                rs.getString(OBJECTTYPE),
                rs.getString(OBJECTMIME),
                rs.getLong(OBJECTSIZE),
                Location.valueOf(rs.getString(LOCATION))
            );
            action.setEndDate(rs.getTimestamp(ENDDATE));
            action.setProgress(rs.getDouble(PROGRESS));
            action.setUuid(rs.getString(UUID));
            action.setComment(rs.getString(COMMENT));
            action.setStatusCode(rs.getInt(STATUS_CODE));

            final String level = rs.getString(LEVEL);
            setLevel(action, level);

            return action;
          }
        }
      }
    } catch (SQLException e) {
      log.error("getAction(uuid=" + uuid + "). Error while reading the action objects: ", e);
    }

    // Reached both when no row matches and after a logged SQLException.
    return null;
  }

  /**
   * Inserts the action to the database. If the entry already exists, it gets overwritten.
   *
   * @param action Action to be inserted
   * @return success
   */
  public boolean insertUpdateAction(Action action) {
    // updateAction also returns 0 when its statement fails, so a failed update falls through to an
    // insert attempt.
    final int count = updateAction(action);
    if (count == 0) {
      return insertAction(action);
    }
    return true;
  }

  /**
   * Inserts the action to the database.
   *
   * @param action Action to be inserted
   * @return success
   */
  public boolean insertAction(Action action) {
    boolean success;
    // Positional VALUES must follow the table's column order: startdate through location as
    // created, then level, which ensureLevelColumnExists appends last.
    final String sqlInsert = "INSERT INTO " + ACTION_TABLENAME + " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    // endDate stays null for an unfinished action. startDate, location and level are dereferenced
    // without checks, so they must be set before inserting.
    Timestamp endDate = null;
    if (action.getEndDate() != null) {
      endDate = new Timestamp(action.getEndDate().getTime());
    }

    try {
      StatementHelper.executeUpdate(this.databaseURL, sqlInsert,
          new Timestamp(action.getStartDate().getTime()),
          endDate,
          action.getName(),
          action.getObjectId(),
          action.getObjecttype(),
          action.getObjectmime(),
          action.getObjectsize(),
          action.getProgress(),
          action.getStatusCode(),
          action.getUuid(),
          action.getComment(),
          action.getLocation().name(),
          action.getLevel().name()
      );
      success = true;
    } catch (SQLException e) {
      log.error(WRITE_ERROR_MESSAGE.formatted(action.toString()), e);
      success = false;
    }
    return success;
  }

  /**
   * Updates an action to the database.
   *
   * @param action Action to be updated
   * @return number of affected rows
   */
  public int updateAction(Action action) {
    int rows = 0;
    // Builds "startdate= ?, enddate= ?, ... level= ? WHERE uuid = ?" with 13 placeholders. They
    // are bound in the order of the argument list below, where location comes before comment,
    // unlike in insertAction.
    final String sqlUpdate =
        "UPDATE " + ACTION_TABLENAME
            + " SET " + STARTDATE + PSTMT_DELIMITER + ENDDATE + PSTMT_DELIMITER + NAME + PSTMT_DELIMITER + OBJECT
            + PSTMT_DELIMITER + OBJECTTYPE + PSTMT_DELIMITER + OBJECTMIME + PSTMT_DELIMITER + OBJECTSIZE
            + PSTMT_DELIMITER + PROGRESS + PSTMT_DELIMITER + STATUS_CODE + PSTMT_DELIMITER + LOCATION
            + PSTMT_DELIMITER + COMMENT + PSTMT_DELIMITER + LEVEL + "= ? WHERE " + UUID + " = ?";

    final Timestamp startDate = new Timestamp(action.getStartDate().getTime());
    Timestamp endDate = null;
    if (action.getEndDate() != null) {
      endDate = new Timestamp(action.getEndDate().getTime());
    }
    try {
      // The row count is 1 when the uuid exists and 0 when it does not, and insertUpdateAction
      // uses it to decide on an insert.
      rows = StatementHelper.executeUpdate(this.databaseURL, sqlUpdate,
          startDate,
          endDate,
          action.getName(),
          action.getObjectId(),
          action.getObjecttype(),
          action.getObjectmime(),
          action.getObjectsize(),
          action.getProgress(),
          action.getStatusCode(),
          action.getLocation().name(),
          action.getComment(),
          action.getLevel().name(),
          action.getUuid()
      );
    } catch (SQLException e) {
      log.error(WRITE_ERROR_MESSAGE.formatted(action.toString()), e);
    }
    return rows;
  }

  /**
   * Creates the table "ACTIONS".
   *
   * @throws DatabaseInitializationException Exception thrown if the database failed to initialize
   */
  protected void checkActionTable() throws DatabaseInitializationException {
    // This definition has no level column; ensureLevelColumnExists adds it afterwards.
    final String sql =
        "CREATE TABLE "
            + ACTION_TABLENAME
            + " ( "
            + "startdate "
            + " TIMESTAMP NOT NULL, " // start date of the action
            + "enddate TIMESTAMP, " // end date of the action (can be null)
            + "name VARCHAR(20) NOT NULL, " // name of the action
            + "object VARCHAR(255) NOT NULL, " // name of the object
            + "objecttype VARCHAR(10) NOT NULL, " // type of the object
            + "objectmime VARCHAR(80), " // the object mime type
            + "objectsize BIGINT, " // the object file size
            + "progress DOUBLE, " // the progress (between 0 and 1)
            + "statuscode BIGINT, " // exit code
            + "uuid VARCHAR(40) NOT NULL, " // uuid of the Action
            + "comment VARCHAR(1024), " // comment (only needed in case of errors)
            + "location VARCHAR(10) NOT NULL, " // location where action happend
            + "PRIMARY KEY (uuid) )";

    // check if the tables exist and if not run the create procedure
    try (Connection conn = getConnection()) {
      boolean actionTableExist = false;
      // Derby stores unquoted identifiers in upper case, and APP is its default schema, so the
      // lookup uses both. Any returned row means the table exists.
      try (ResultSet rs = conn.getMetaData().getTables(null, "APP", ACTION_TABLENAME.toUpperCase(), null)) {
        actionTableExist = rs.next();
      }
      if (!actionTableExist) {
        log.info("Table 'ACTIONS' does NOT exist -> CREATE TABLE " + ACTION_TABLENAME + " ...");
        try (Statement stmt = conn.createStatement()) {
          stmt.execute(sql);
        }
      }
      // Runs for new and existing tables alike, so databases created before the level column
      // existed also get it.
      ensureLevelColumnExists(conn);
    } catch (SQLException e) {
      log.error("checkActionTable() : Error while creating the table '" + ACTION_TABLENAME + "'.", e);

      // Unlike the other methods, this one passes initialization failures on to the caller.
      throw new DatabaseInitializationException(e);
    }
  }

  /**
   * Tries to add the level column as VARCHAR(8) on every call. If the ALTER fails, for instance
   * because the column already exists, the exception is logged at info level and ignored.
   */
  private void ensureLevelColumnExists(Connection conn) {
    final String update = "ALTER TABLE " + ACTION_TABLENAME + " ADD " + LEVEL + " VARCHAR(8)";
    try (Statement stmt = conn.createStatement()) {
      stmt.execute(update);
    } catch (SQLException e) {
      log.info("Cannot add column, ignoring...", e);
    }
  }

  /**
   * Returns the SQL Connection.
   *
   * @return the active connection
   * @throws SQLException SQLException
   */
  private Connection getConnection() throws SQLException {
    // create=true lets Derby create the database at databaseURL on the first connect. Each call
    // opens a new connection, which the caller closes.
    return DriverManager.getConnection(PROTOCOL + this.databaseURL + ";create=true");
  }

  public List<Action> getAllActions() {
    // -1 removes the row limit in getLastActions.
    return getLastActions(-1);
  }

  public boolean deleteActionsOlderThan(Date date) {
    boolean success;
    // The comparison is strict, so an action whose startdate equals the given date is kept.
    final String sqlDelete = "DELETE FROM " + ACTION_TABLENAME + " WHERE " + STARTDATE + " < ?";
    final Timestamp expirationDate = new Timestamp(date.getTime());
    try {
      // The deleted-row count is discarded, so success only means the statement ran without an
      // SQLException.
      StatementHelper.executeUpdate(this.databaseURL, sqlDelete, expirationDate);
      success = true;
    } catch (SQLException e) {
      log.error("Could not delete entries older than " + date, e);
      success = false;
    }
    return success;
  }
}
